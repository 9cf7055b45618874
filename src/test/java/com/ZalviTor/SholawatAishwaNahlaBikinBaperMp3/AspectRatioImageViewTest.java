/*
 * Checks that an image view with both aspect flags shrinks to fit an AT_MOST bound while keeping
 * the drawable's proportions.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void bothFlagsFitTheDrawableInsideTheBound() {
		Application app = RuntimeEnvironment.getApplication();
		// The single value "width|height" sets both flags in one attribute.
		AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioEnabled, "width|height").build());
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
		int bound = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		// Width is capped at 300, and height follows the 600x400 ratio: 300 × 400 / 600 = 200,
		// which also fits under the 300 bound.
		view.measure(bound, bound);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
