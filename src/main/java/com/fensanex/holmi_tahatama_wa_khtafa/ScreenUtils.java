/*
 * Reads colours and resource ids from the current theme and the display width, returning a
 * fallback or 0 when the theme lacks the attribute.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and screen helpers.
 */
public class ScreenUtils {

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // recycle in finally hands the TypedArray back even when getColor throws.
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    public static int getAttrColor(Context context, int attr) {
        // With fallback 0 a missing attribute gives fully transparent black.
        return getAttrColor(context, attr, 0);
    }

    /**
     * @return The theme resource an attribute points to, or 0 when the theme has none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute pointing at another attribute still
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return The theme's secondary text colour, or fallback when the theme has none.
     */
    public static int getSecondaryColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Grid columns follow the screen width whenever the width is known.
     */
    public static boolean shouldAdjustColumns(Context context) {
        return getScreenWidth(context) > 0;
    }

    public static int getScreenWidth(Context context) {
        // Width in physical pixels for the current orientation, not in dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
