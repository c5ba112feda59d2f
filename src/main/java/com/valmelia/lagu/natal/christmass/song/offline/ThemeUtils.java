/*
 * Resolves colours for the views. getThemeResourceId finds an overlay such as the toolbar's, and
 * getThemeAttributes reads its two text colours into a TypedArray. The two getters then pick the
 * primary or secondary colour from that array, and getColor resolves a single attribute directly.
 * The TypedArray is the caller's to recycle.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours from the theme, and from the toolbar's theme overlay (attribute toolbar_theme).
 */
public class ThemeUtils
{
    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    /**
     * The resource an attribute of the theme points at, or 0.
     */
    public static int getThemeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Because resolveRefs is true, chained references are followed to the final resource.
        if(!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /**
     * The text colours of a theme (overlay) resource.
     */
    public static TypedArray getThemeAttributes(Context context, int themeRes)
    {
        // Index 0 holds the primary and index 1 the secondary text colour, in TEXT_COLORS order.
        return context.obtainStyledAttributes(themeRes, TEXT_COLORS);
    }

    public static int getPrimaryTextColor(TypedArray attributes)
    {
        // White when the overlay sets no primary text colour.
        return attributes.getColor(0, Color.WHITE);
    }

    /**
     * The secondary text colour, or the active colour when the theme has none.
     */
    public static int getInactiveColor(TypedArray attributes, int active)
    {
        return attributes.getColor(1, active);
    }

    public static int getColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if(!context.getTheme().resolveAttribute(attr, value, true)) return Color.WHITE;
        // A colour written inline in the theme is returned as its value.
        if(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        // Otherwise the attribute must point at a colour resource, which is looked up; anything
        // else gives white.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : Color.WHITE;
    }
}
