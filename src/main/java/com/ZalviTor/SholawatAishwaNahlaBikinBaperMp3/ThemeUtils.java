/*
 * Turns theme attributes into colours and resource ids. The light-or-dark int from getStyle is the
 * value that getTextColor and getTintColor take. A caller first resolves the toolbar theme with
 * resolveAttribute, then reads its style, then asks for colours.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the screen's theme and from the toolbar theme (R.attr.toolbar_theme). A
 * toolbar theme is summed up as a style, light or dark, which gives the colour of text on the
 * toolbar and of the dimmer tint derived from it.
 */
public final class ThemeUtils {
	/** Dark text on a light toolbar. */
	private static final int STYLE_LIGHT = 0;
	/** Light text on a dark toolbar. */
	private static final int STYLE_DARK = 1;

	private ThemeUtils() {
	}

	/** The colour the theme attribute attr holds, or 0 when it has none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, 0);
		} finally {
			// Recycling in finally hands the array back even if getColor throws.
			a.recycle();
		}
	}

	/** The resource (such as a style) the theme attribute attr refers to, or 0 when unresolved. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a chain of attribute references is followed to its end, so
		// resourceId is the final resource.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The style of the theme themeRes: light unless its isLightTheme is false. */
	public static int getStyle(Context context, int themeRes) {
		TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{R.attr.isLightTheme});
		try {
			// A theme without isLightTheme gets the default true and so counts as light.
			return a.getBoolean(0, true) ? STYLE_LIGHT : STYLE_DARK;
		} finally {
			a.recycle();
		}
	}

	/** Text colour on a toolbar of the given style: white on dark, near-black on light. */
	public static int getTextColor(int style) {
		return style == STYLE_DARK ? Color.WHITE : 0xDE000000;
	}

	/** The accent colour dimmed for inactive controls: 70 % opaque on dark, 54 % on light. */
	public static int getTintColor(int style, int accentColor) {
		// Only the alpha byte is replaced: accent 0xFF3F51B5 on a dark toolbar becomes 0xB33F51B5.
		return (accentColor & 0x00FFFFFF) | (style == STYLE_DARK ? 0xB3000000 : 0x8A000000);
	}
}
