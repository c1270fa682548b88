package com.lantavel.rickrossbestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the colours the screens take from the theme and from the style that its toolbar_theme names. */
public class ThemeAttrs {

	private static final int[] STYLE_COLORS = { android.R.attr.textColor, R.attr.colorAccent };

	/** The resource id the theme attribute points at, 0 when the theme has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour the theme attribute holds, -1 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}

	/** The style's colours; read it with getColorFromStyle or getTextColorFromStyle, once. */
	public static TypedArray obtainStyle(Context context, int styleRes) {
		return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
	}

	/** The style's accent colour, -1 when it has none. */
	public static int getColorFromStyle(TypedArray style) {
		int color = style.getColor(1, -1);
		style.recycle();
		return color;
	}

	public static int getTextColorFromStyle(TypedArray style, int fallback) {
		int color = style.getColor(0, fallback);
		style.recycle();
		return color;
	}
}
