package com.zalvolor.kalilhusarymp3;

import android.content.Context;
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
		return value.data;
	}
}
