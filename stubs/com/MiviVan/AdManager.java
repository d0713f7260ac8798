package com.MiviVan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app here has no ad network, so no ad is loaded and the ad
 * layout stays empty.
 */
public class AdManager
{
    /**
     * Loads no ad; the layout, which may be null, is left as it is.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Nothing to refresh without an ad.
     */
    public static void refresh()
    {
    }
}
