/*
 * Static helpers that return the manifest label's resource id and resolve a resource id to its
 * text. The class holds no state.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;

/**
 * The app's name: its resource id (the manifest label), and its text, which the screens use as the
 * share text when nothing is playing.
 */
public final class AppInfo {
	private AppInfo() {
	}

	public static int getResourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
