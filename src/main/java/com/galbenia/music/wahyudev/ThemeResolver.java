package com.galbenia.music.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: the style a theme attribute names, colours, and a context carrying a
 * theme overlay such as the one R.attr.toolbar_theme names.
 */
final class ThemeResolver {
    private ThemeResolver() {
    }

    /**
     * The resource id (e.g. a style) the attribute names in the context's theme; 0 when the theme
     * does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the theme laid over its own, so attributes read through it follow that
     * theme.
     */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary).
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * activeColor dimmed by the theme's android:disabledAlpha, for controls that are switched off.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) || value.type != TypedValue.TYPE_FLOAT) {
            return activeColor;
        }
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * value.getFloat()));
    }

    /**
     * The colour a colour attribute has in the context's theme (a colour state list gives its
     * default colour); 0 when the theme does not set it.
     */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
