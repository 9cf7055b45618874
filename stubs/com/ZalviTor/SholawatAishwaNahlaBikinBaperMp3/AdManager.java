// Stand-in for the ad service (the content ads the screens load into R.id.contentAdLayout).
// It shows no ad: the layout is left empty, and refresh does nothing.
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	public static void refresh() {
	}
}
