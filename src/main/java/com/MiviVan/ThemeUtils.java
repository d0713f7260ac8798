/*
 * Looks up one theme attribute at a time: each helper obtains a one-entry TypedArray from the
 * context, reads index 0 with a default and recycles the array whatever happens.
 */
package com.MiviVan;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme, for the screens' control tints.
 */
public class ThemeUtils
{
    /**
     * The colour a theme attribute holds; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr)
    {
        return color(context, attr, 0);
    }

    /**
     * The resource id a theme attribute holds; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // The finally block runs after the return value is read, so the array is recycled on every
        // path, including a throwing read.
        try
        {
            return values.getResourceId(0, 0);
        }
        finally
        {
            values.recycle();
        }
    }

    /**
     * The context's theme with the style applied over it.
     */
    public static Context resolveTheme(Context context, int styleRes)
    {
        // Returns a new wrapper on every call and leaves the given context itself unchanged.
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The same lookup as resolveColor with the fixed attribute android.R.attr.textColorPrimary, so
     * 0 when the theme lacks it.
     */
    public static int getPrimaryColor(Context context)
    {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or baseColor when the theme does not set one.
     */
    public static int getSecondaryColor(Context context, int baseColor)
    {
        return color(context, android.R.attr.textColorSecondary, baseColor);
    }

    // A colour state list attribute gives its default colour.
    private static int color(Context context, int attr, int fallback)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            values.recycle();
        }
    }
}
