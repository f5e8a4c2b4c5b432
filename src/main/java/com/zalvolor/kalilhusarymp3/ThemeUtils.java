/*
 * Reads theme values: booleans and sizes from resources, and colours and resource ids by resolving
 * attributes against a context's theme or one derived from it. getThemeStyle with getTextColor
 * gives the title colour of a toolbar styled over the context's theme. Missing attributes yield 0
 * or the caller's fallback rather than an exception.
 */
package com.zalvolor.kalilhusarymp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and grid sizes of the app's theme. */
public class ThemeUtils {

	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/** The width in pixels at which the grid shows its initial column count. */
	public static int getReferenceGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
	}

	public static int getPrimaryColor(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		// With resolveRefs true, references are followed to the final colour; if the attribute is
		// unset, data stays 0.
		return value.data;
	}

	/** The resource a theme attribute points at (a style, for R.attr.toolbar_theme); 0 if unset. */
	public static int getThemeAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with that style over it. */
	public static Resources.Theme getThemeStyle(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// The context theme is copied first, so the style is layered over it; force true lets the
		// style replace attributes that are already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour: the colour of a toolbar's title in that theme. */
	public static int getTextColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or fallbackColor. */
	public static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
		return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour a theme attribute of the context gives, e.g. R.attr.colorPrimary; 0 if unset. */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
		// A one-attribute array; recycling it in finally returns it even if getColor throws.
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		try {
			// getColor returns fallbackColor when the theme leaves the attribute undefined.
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}
}
