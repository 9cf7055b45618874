/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView() hook, then
 * installs the layout's toolbar as the action bar and turns on Up when a parent class name is
 * available. onPostCreate reads the toolbar's background colour and passes it to
 * onToolbarSwatchReady, which subclasses override to colour their own views. The Up button
 * restarts the first class named by getParentClassNamesArray with CLEAR_TOP and finishes this
 * screen, but only when isParentReachable allows it.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the playlist screens. onCreate sets the subclass's layout through the setContentView()
 * hook, so the subclass can look its views up right after super.onCreate; the layout's toolbar
 * (R.id.toolbar) becomes the action bar when isToolbarEnabled().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the screen's theme is the named one, by the theme's resource name.
	 */
	public static class ThemeChecker {
		public ThemeChecker() {
		}

		public boolean hasTheme(Context context, String theme) {
			// Starts from the application's theme and replaces it with the activity's own theme
			// when the context is an activity.
			int themeRes = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				try {
					// ActivityInfo.getThemeResource falls back to the application theme when the
					// activity declares none of its own.
					themeRes = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					// keeps the application's theme
				}
			}
			// A theme id of 0 means there is no theme, and the answer is false. Only the entry
			// name is lowercased, not the argument, so the argument has to be given in lowercase
			// to match. Example: "material" matches any entry name containing "Material".
			return themeRes != 0 && context.getResources().getResourceEntryName(themeRes).toLowerCase(Locale.US).contains(theme);
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the platform onCreate and before the toolbar lookup, because the toolbar
		// lives in the layout that this hook sets.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// getParentClassName is null when the parent is unreachable or none is listed. In
				// that case no Up arrow appears, and onOptionsItemSelected also ignores the home
				// item.
				if (actionBar != null && getParentClassName() != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * The toolbar colours are known once the subclass has built its views. There is no image
	 * palette here, so the swatch is the toolbar's own background, and the foreground is left to
	 * the toolbar theme (-1).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int background = -1;
		// Same lookup as in onCreate. It is skipped when the toolbar is disabled, and the
		// background then stays -1.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			Drawable drawable = toolbar.getBackground();
			// Only a plain colour background yields a value. A gradient or image background leaves
			// -1.
			if (drawable instanceof ColorDrawable) {
				background = ((ColorDrawable) drawable).getColor();
			}
		}
		onToolbarSwatchReady(background, -1);
	}

	/**
	 * Called once the toolbar colours are known; -1 means none for either colour.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/**
	 * Hook for loading ads after the screen is up. The ad service is a stand-in (AdManager), so
	 * nothing is delayed here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		// Without an action bar, the window title is set instead.
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * Ends the subclasses' onCreateOptionsMenu once they have inflated their own menu. Every screen
	 * passes false as the flag; nothing is added to the menu here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = getParentClassName();
		if (item.getItemId() == android.R.id.home && parent != null) {
			Intent intent = new Intent();
			// The parent screen is started by class name within this package.
			intent.setClassName(this, parent);
			// CLEAR_TOP reuses a parent already in the task and drops the screens above it.
			// finish() then removes this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent screen, or null when the parent is not reachable or there is none. */
	private String getParentClassName() {
		// An unreachable parent turns off both the Up arrow and the home handling.
		if (!isParentReachable()) {
			return null;
		}
		String[] parents = getParentClassNamesArray();
		return parents != null && parents.length > 0 ? parents[0] : null;
	}
}
