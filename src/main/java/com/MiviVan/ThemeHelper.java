/*
 * Gives the screens the theme's primary colour, resolved through ThemeUtils, and the app's label,
 * which ignores the colour passed back in.
 */
package com.MiviVan;

import android.content.Context;

/**
 * The app's theme colour and display name. The screens resolve the colour once and pass it back
 * when they ask for the name, which the share text falls back to.
 */
public class ThemeHelper
{
    /**
     * The app theme's primary colour.
     */
    public static int getThemeColor(Context context)
    {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label. One name serves every theme colour, so the colour does not change it.
     */
    public static String getDisplayName(Context context, int themeColor)
    {
        // themeColor is never read; the label is loaded from the application info through the
        // package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
