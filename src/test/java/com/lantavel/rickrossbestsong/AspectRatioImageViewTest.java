package com.lantavel.rickrossbestsong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** A 200x100 image in a view with the given attributes, inside a 400x400 frame with the given id. */
	private AspectRatioImageView view(String basis, String widthRatio, String relativeTo, int frameId) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.basis, basis)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, widthRatio)
				.addAttribute(R.attr.relativeTo, relativeTo)
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		view.setImageDrawable(image);
		FrameLayout frame = new FrameLayout(activity);
		frame.setId(frameId);
		frame.addView(view);
		activity.setContentView(frame, new FrameLayout.LayoutParams(400, 400));
		view.measure(MeasureSpec.makeMeasureSpec(image.getIntrinsicWidth() * 3 / 2, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(image.getIntrinsicWidth() * 3 / 2, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void sizesItselfFromItsRatioAttributes() {
		// Height from width: the image's 2:1 shape at the given width.
		AspectRatioImageView view = view("heightFromWidth", "1", "@+id/title", 0);
		assertEquals(view.getMeasuredWidth() / 2, view.getMeasuredHeight());

		// Fit inside both limits, the width capped at half of the 400px ancestor.
		view = view("heightFromWidth|widthFromHeight", "0.5", "@android:id/content", android.R.id.content);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// An id that no ancestor has leaves the limits as the measure specs gave them.
		view = view("heightFromWidth|widthFromHeight", "0.5", "@android:id/icon", 0);
		assertEquals(view.getMeasuredWidth() / 2, view.getMeasuredHeight());
	}
}
