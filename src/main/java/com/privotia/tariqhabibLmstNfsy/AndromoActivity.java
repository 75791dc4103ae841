package com.privotia.tariqhabibLmstNfsy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook,
 * makes R.id.toolbar the action bar when the toolbar is enabled, and shows the up arrow when a
 * parent screen is reachable. Up opens that parent. Analytics screen tracking runs from onStart to
 * onStop.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Entries of getParentClassNamesArray() are class names relative to the app's package. A
     * screen is reachable when an entry names a screen other than the asking one.
     */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String key) {
            return findParentClassName(activity) != null;
        }

        static String findParentClassName(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) return null;
            String own = activity.getClass().getName();
            String prefix = activity.getClass().getPackage().getName() + ".";
            for (String name : names) {
                if (name == null || name.length() == 0) continue;
                String className = name.indexOf('.') > 0 ? name : prefix + name;
                if (!className.equals(own)) return className;
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * -1 stands for "no swatch" in either argument.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int statusbarColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(stringResId);
    }

    /**
     * The subclass has already inflated its menu; showMenu decides whether it is displayed.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startScreen(this, getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
        AnalyticsTracker.stopScreen(this);
    }
}
