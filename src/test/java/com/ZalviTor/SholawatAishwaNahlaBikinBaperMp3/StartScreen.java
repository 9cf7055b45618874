/*
 * Builds a launcher intent for one screen activity and registers the app's two services before
 * creating it. It then polls with TestServer.await, calling Services.drive on each round so that
 * started services run, until the screen's RecyclerView holds rows. Each row is created and bound
 * directly through the adapter, and its first TextView is read as the row title. The services are
 * closed at the end.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the suite: the README's start command. It starts the screen named by -Dscreen as the launcher does and
 * prints its title and the titles of its track rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	@Test
	public void start() throws Exception {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setComponent(new ComponentName(packageName, packageName + "." + System.getProperty("screen", "Audio509855")));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// As the system does: the screen's binds connect to AudioService and AudioCacheService (the cache first, which
		// AudioService binds as it starts), and the services it starts run.
		TestServer.Services services = new TestServer.Services();
		services.bind(AudioCacheService.class, new Intent(packageName + ".AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class));
		services.bind(AudioService.class, new Intent(packageName + ".audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class));
		// setup() takes the activity through create, start and resume, so it shows its layout
		// before the search below.
		Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
		// The RecyclerView must already be in the layout after setup. If it is missing, list is
		// null and the wait's condition throws.
		RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
		TestServer.await(() -> {
			services.drive();
			return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
		});
		Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
		// Prints the toolbar's title when the layout has a Toolbar, and the activity title
		// otherwise.
		System.out.println(toolbar != null ? toolbar.getTitle() : activity.getTitle());
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			// Each row is created and bound outside of layout, so every index is read even when it
			// would be off-screen.
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			TextView title = find(row.itemView, TextView.class);
			System.out.println("  " + (i + 1) + ". " + (title != null ? title.getText() : ""));
		}
		services.close();
	}

	/**
	 * Depth-first pre-order search: returns the view itself if it matches, otherwise the first
	 * match among its children in child order, or null when nothing matches.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
