/*
 * An ImageView that resizes itself during measurement so its drawable keeps its own
 * width-to-height ratio. The constructor reads adjust flags, an optional ancestor id and two
 * ratios from styled attributes. onMeasure first limits the available content space to a fraction
 * of that ancestor's size. Then, depending on the flags, it replaces one or both incoming measure
 * specs with EXACTLY sizes worked out from the drawable's intrinsic size, and hands them to
 * ImageView.
 */
package com.ellavo.mp3suaratokek;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 0x1 of aspectAdjust: derive the height from the width. When both flags are set, the
	 * image is scaled to fit both dimensions.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 0x2 of aspectAdjust: derive the width from the height.
	 */
	private final boolean adjustHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from one attribute value; for example 3 sets both bits, and the default
		// 0 sets neither.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x1) == 0x1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x2) == 0x2;
		// View.NO_ID means no ancestor is used for relative sizing, and onMeasure tests for exactly
		// this value.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_aspectAncestor, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor search in onMeasure runs only when at least
		// one of them differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		// The TypedArray must be recycled after its values are read; the fields above already hold
		// copies.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int widthPaddings = getPaddingLeft() + getPaddingRight();
		final int heightPaddings = getPaddingTop() + getPaddingBottom();
		
		// Content space from the spec sizes; it can be negative when padding exceeds the spec
		// size.
		double parentWidth = widthSpecSize - widthPaddings;
		double parentHeight = heightSpecSize - heightPaddings;
		
		// get matching parent for relative sizing
		if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain to the first ancestor whose id matches, and stops at the
			// first parent that is not a View.
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == relativeToId) {
					double w = 0.0D;
					double h = 0.0D;
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					
					if (lp != null) {
						// A positive lp.width is a fixed size, while MATCH_PARENT and WRAP_CONTENT
						// are negative and fall back to the measured width; e.g. lp.width 400,
						// widthRatio 0.5, paddings 20 gives w = 180.
						if (lp.width > 0) {
							w = lp.width*widthRatio - widthPaddings;
						} else {
							w = parent.getMeasuredWidth() * widthRatio - widthPaddings;
						}
						if (lp.height > 0) {
							h = lp.height*heightRatio - heightPaddings;
						} else {
							h = parent.getMeasuredHeight() * heightRatio - heightPaddings;
						}
					}
					// The ancestor can only shrink the space, never grow it; a non-positive result
					// (null layout params or an unmeasured ancestor) keeps the spec-derived value.
					parentHeight = (h > 0.0 && parentHeight > h) ? h : parentHeight;
					parentWidth = (w > 0.0 && parentWidth > w) ? w : parentWidth;
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			} 
		}
		
		// Get the drawable (could be an image)
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Get the width and height of the drawable
			if (adjustWidth && adjustHeight) {
				// calculate from original image size
				final double w = drawable.getIntrinsicWidth();
				final double h = drawable.getIntrinsicHeight();
				if (w > 0.0 && h > 0.0) {
					// The smaller scale keeps the image inside both limits; e.g. space 300x400 and
					// drawable 100x200 give min(3, 2) = 2, so 200x400 plus padding.
					final double ratio = Math.min(Math.abs(parentWidth/w), Math.abs(parentHeight/h));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					widthSpecSize = (int)(w*ratio + 0.5)+widthPaddings;
					widthSpecMode = MeasureSpec.EXACTLY;
					heightSpecSize = (int)(h*ratio + 0.5)+heightPaddings;
					heightSpecMode = MeasureSpec.EXACTLY;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode), 
							MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
				} else {
					// A Drawable without an intrinsic size reports -1, so normal ImageView
					// measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double w = drawable.getIntrinsicWidth();
				if (w > 0.0) {
					final double h = drawable.getIntrinsicHeight();
					// Only the height is forced, and the width spec passes through unchanged; e.g.
					// width 300 with a 100x50 drawable gives 150 plus vertical padding.
					heightSpecSize = (int)(parentWidth*h/w + 0.5) + heightPaddings;
					heightSpecMode = MeasureSpec.EXACTLY;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double h = drawable.getIntrinsicHeight();
				if (h > 0.0) {
					final double w = drawable.getIntrinsicWidth();
					// Mirror of the width case: the width comes from the height, and the height
					// spec is kept.
					widthSpecSize = (int)(parentHeight*w/h + 0.5) + widthPaddings;
					widthSpecMode = MeasureSpec.EXACTLY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode), heightMeasureSpec);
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
