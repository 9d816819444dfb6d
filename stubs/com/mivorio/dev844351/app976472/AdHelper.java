/*
 * Static-only ad calls that never fetch ads; loadAd ignores its activity argument.
 */
package com.mivorio.dev844351.app976472;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: ads are not rebuilt. This plain stand-in takes the place of the ad loader the screens
 * call; it shows no ad and leaves the ad container hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load an ad into container; here it hides the container (which may be null).
     */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would let the next loadAd fetch a fresh ad; there is none here.
     */
    public static void resetAds() {
    }
}
