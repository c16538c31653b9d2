package com.mivorio.dev452380.app471218;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, and colours of a theme overlay such as the toolbar's.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource (e.g. a style) an attribute of the context's theme names; 0 if none. */
    public static int resolveResourceId(Context context, int attr) {
        // Resolved against the context's theme. The array must be recycled, so this happens in
        // finally.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context themed with a style applied over the context's own theme. */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour a themed context draws icons and text in (its primary text colour). */
    public static int getIconColor(Context themed) {
        // For a colour state list, such as textColorPrimary usually is, getColor returns its
        // default colour.
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of inactive icons (the secondary text colour), or the fallback if none. */
    public static int getInactiveColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme; 0 if none. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /**
     * The fallback covers only an attribute the theme leaves unset.
     */
    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
