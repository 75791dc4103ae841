package com.privotia.tariqhabibLmstNfsy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The activity's own theme when it names one, otherwise the application's.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) return theme;
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application theme
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's title, used where a share text needs the station name.
     */
    public static String getTitle(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The resource the theme attribute points to, or 0 when the theme lacks it.
     */
    public static int findThemeAttribute(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, true)) return value.resourceId;
        return 0;
    }

    /**
     * The primary text colour of the given theme (e.g. a toolbar theme overlay), or null.
     */
    public static ColorStateList resolveThemeColorRef(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        try {
            return array.getColorStateList(0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour's default state; white when there is none.
     */
    public static int toColorInt(ColorStateList colors) {
        return colors != null ? colors.getDefaultColor() : Color.WHITE;
    }
}
