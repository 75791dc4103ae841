package com.privotia.tariqhabibLmstNfsy;

import android.content.Context;

public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The entry of activity_000_classes at index, or "" when index names none (e.g. -1).
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return (index >= 0 && index < names.length) ? names[index] : "";
    }
}
