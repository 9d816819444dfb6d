/*
 * Static helpers around Resources.Theme. resolveAttribute looks up a reference without following
 * it, and getThemeResource builds a derived theme while leaving the context's own theme untouched.
 * The colour getters all read one attribute through getThemeColor, with a fallback.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource (for example a style) a theme attribute of the context's theme refers to, or 0
     * when the attribute is not set.
     */
    public static int resolveAttribute(Context context, int attrRes) {
        final TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference attribute stays a reference and its target id is in
        // data; for any other value resourceId is used, which is 0 for an inline value.
        if (!context.getTheme().resolveAttribute(attrRes, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * The context's theme with the given style (for example a theme overlay) applied on top.
     */
    public static Resources.Theme getThemeResource(Context context, int styleRes) {
        // A new theme copied from the context's, so applyStyle changes only the copy.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the style override attributes the context's theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * android:textColorPrimary of the theme; black when the theme has none.
     */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * android:textColorSecondary of the theme, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Colour value of a theme attribute of the context's theme (0 when not set).
     */
    public static int getColor(Context context, int attrRes) {
        return getThemeColor(context.getTheme(), attrRes, 0);
    }

    private static int getThemeColor(Resources.Theme theme, int attrRes, int fallback) {
        // A one-attribute array, so the value sits at index 0.
        final TypedArray a = theme.obtainStyledAttributes(new int[] {attrRes});
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled; recycle hands this one back even when getColor throws.
            a.recycle();
        }
    }
}
