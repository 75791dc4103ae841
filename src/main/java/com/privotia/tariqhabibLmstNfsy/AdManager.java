package com.privotia.tariqhabibLmstNfsy;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is loaded, the banner slot stays empty, and an action
 * waiting for an interstitial runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.removeAllViews();
    }

    public static void resetInterstitial() {
    }

    public static void runAfterInterstitial(Activity activity, Runnable action) {
        action.run();
    }
}
