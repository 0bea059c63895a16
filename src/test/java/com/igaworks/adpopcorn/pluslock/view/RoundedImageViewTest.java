/*
 * Checks under Robolectric that RoundedImageView turns every image, whether set as a bitmap,
 * drawable, resource or URI, into a RoundedDrawable carrying the radius and border from its
 * constructor. It also checks that a scale type set on the view reaches that drawable while the
 * view's own mScaleType field holds FIT_XY, with MATRIX as the exception.
 */
package com.igaworks.adpopcorn.pluslock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView.ScaleType;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RoundedImageViewTest {
	Context context;
	RoundedImageView view;
	Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Radius 12, a red border and border width 3 are the exact values assertRounded expects,
		// compared with a delta of 0.
		view = new RoundedImageView(context, 12f, ColorStateList.valueOf(Color.RED), 3f);
	}

	void assertRounded() {
		Drawable drawable = view.getDrawable();
		assertTrue(drawable instanceof RoundedDrawable);
		RoundedDrawable rounded = (RoundedDrawable) drawable;
		assertEquals(12f, rounded.getCornerRadius(), 0f);
		assertEquals(3f, rounded.getBorderWidth(), 0f);
		assertEquals(Color.RED, rounded.getBorderColor());
	}

	@Test
	public void everyImageIsRounded() {
		view.setImageBitmap(bitmap);
		assertRounded();

		view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
		assertRounded();

		view.setImageResource(android.R.drawable.ic_delete);
		assertRounded();

		// The android.resource URI names the package and a resource's numeric ID, so the image
		// comes from a resource rather than a file.
		view.setImageURI(Uri.parse("android.resource://com.evvolia.rush/" + android.R.drawable.ic_menu_add));
		assertRounded();
	}

	@Test
	public void scaleTypeGoesToTheDrawableWhileTheViewStretches() {
		view.setImageBitmap(bitmap);

		view.setScaleType(ScaleType.CENTER_CROP);
		assertEquals(ScaleType.CENTER_CROP, view.getScaleType());
		assertEquals(ScaleType.CENTER_CROP, ((RoundedDrawable) view.getDrawable()).getScaleType());
		// The field is read by reflection because getScaleType, asserted just above, reports
		// CENTER_CROP rather than the stored FIT_XY.
		assertEquals(ScaleType.FIT_XY, ReflectionHelpers.getField(view, "mScaleType"));

		view.setScaleType(ScaleType.MATRIX);
		assertEquals(ScaleType.MATRIX, ReflectionHelpers.getField(view, "mScaleType"));
	}
}
