/*
 * Measures an ImageView so that its size follows the drawable's intrinsic aspect ratio, using
 * settings read once in the constructor. onMeasure first takes a content-area limit from the
 * incoming measure specs minus padding. It can then tighten that limit against a scaled size of a
 * chosen ancestor. Then, per the basis flags, it fixes the height from the width, the width from
 * the height, or fits both inside the limit, and hands the resulting specs to ImageView.
 */
package com.lantavel.rickrossbestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set by bit 0x01 of the basis attribute, while bit 0x02 sets widthFromHeight; with both bits
	 * set (basis 3) the image is fitted inside both limits.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of the ancestor whose size, scaled by the ratios below, caps the measured content; it is
	 * -1 when the attribute is absent, which turns that cap off.
	 */
	final private int parentId;
	final private double widthRatio;
	final private double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// attribute indices: 0 = basis flags, 1 = height ratio, 2 = relative-to id, 3 = width ratio
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_basis,
				0) & 0x01) == 0x01;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_basis,
				0) & 0x02) == 0x02;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = (double)a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every value has already been copied into final fields, so the TypedArray can be released
		// here.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content-area limits; the spec size is used as is, whatever its mode.
		double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)paddingWidth;
		double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)paddingHeight;

		// The ancestor cap only applies when at least one ratio differs from 1; with both ratios
		// at 1 the relativeTo attribute has no effect.
		if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
			double w, h;
			View parent = getParent() instanceof View ? (View)getParent() : null;
			// Walks up the view hierarchy and stops at the first ancestor whose id matches, even
			// when that ancestor's layout params are null.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layout = parent.getLayoutParams();
					if (layout != null) {
						// A positive layout size wins over the measured size, so MATCH_PARENT and
						// WRAP_CONTENT (negative constants) fall back to the ancestor's last
						// measurement; e.g. an ancestor 400 wide with widthRatio 0.5 and 20 px of
						// padding gives w = 180.
						w = (layout.width > 0 ? layout.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth;
						h = (layout.height > 0 ? layout.height : parent.getMeasuredHeight()) * heightRatio - paddingHeight;
						// The cap can only shrink the limit, and a result of zero or less is
						// ignored.
						if (w > 0d && maxWidth>w) {
							maxWidth = w;
						}
						if (h > 0d && maxHeight>h) {
							maxHeight = h;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		Drawable image = getDrawable();
		if (image != null) {
			if (heightFromWidth && widthFromHeight) {
				double w = (double)image.getIntrinsicWidth();
				double h = (double)image.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// Scales by the smaller factor so the image fits both limits: a 200x100
					// drawable in a 300x100 area gives factors 1.5 and 1.0, so it is measured at
					// 200x100 plus padding, with both specs EXACTLY.
					double widthRatio = Math.abs(maxWidth / w);
					double heightRatio = Math.abs(maxHeight / h);
					double changeRatio = Math.min(widthRatio, heightRatio);
					int width = (int)(w * changeRatio + 0.5);
					int height = (int)(h * changeRatio + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width + paddingWidth,MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height + paddingHeight,MeasureSpec.EXACTLY)
							);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double w = (double)image.getIntrinsicWidth();
				// Drawable reports -1 when it has no intrinsic size, and such drawables fall back
				// to ordinary ImageView measuring.
				if (w > 0) {
					double h = (double)image.getIntrinsicHeight();
					// The height follows the width limit: a 300-wide area and a 200x100 drawable
					// give (int)(300*100/200 + 0.5) = 150, to which padding is added, while the
					// width spec passes through unchanged.
					int height = (int)(maxWidth * h / w + 0.5);
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height + paddingHeight,MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double h = (double)image.getIntrinsicHeight();
				if (h > 0) {
					double w = (double)image.getIntrinsicWidth();
					// Mirror of the branch above: the width follows the height limit, and the
					// height spec is kept as given.
					int width = (int)(maxHeight * w / h + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width + paddingWidth,MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
