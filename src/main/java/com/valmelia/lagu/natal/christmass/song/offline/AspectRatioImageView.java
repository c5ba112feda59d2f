package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can size itself from its drawable's aspect ratio and can cap its size at a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth, adjustHeight;
	private final double widthRatio, heightRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);		
		// adjust is a bit mask: bit 1 sets adjustWidth, bit 2 sets adjustHeight, and 3 sets
		// both.
		adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID means no ancestor, which turns off the size cap.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// These exclude padding and go negative when the padding is larger than the measured size.
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		double maxWidth, maxHeight;

		// check the parent size and adjust the image size if necessary
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams(); 
					if (layoutParams != null) {
						if (layoutParams.width > 0) // fixed size
							maxWidth = layoutParams.width * widthRatio - horizontalPadding;
						else // match parent or wrap content
							maxWidth = parent.getMeasuredWidth() * widthRatio - horizontalPadding;					
						if (layoutParams.height > 0) // fixed size
							maxHeight = layoutParams.height * heightRatio - verticalPadding;
						else // match parent or wrap content
							maxHeight = parent.getMeasuredHeight() * heightRatio - verticalPadding;

						// The cap only shrinks the size, never grows it; a non-positive cap, e.g.
						// when padding exceeds the scaled size, is ignored.
						if (maxWidth > 0 && width > maxWidth)
							width = maxWidth;
						if (maxHeight > 0 && height > maxHeight)
							height = maxHeight;
					}
					break;
				}
				// The walk ends at the root, whose parent is not a view.
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double origW = d.getIntrinsicWidth();
				final double origH = d.getIntrinsicHeight();
				if (origW > 0 && origH > 0) {
					// Fits the drawable inside the space. For example, 300x200 of space and a
					// 100x50 drawable give min(3, 4) = 3, so 300x150. abs() guards against
					// negative sizes.
					final double ratio = Math.min(Math.abs(width / origW), Math.abs(height / origH));
					width = origW * ratio;
					height = origH * ratio;
					// Adding 0.5 rounds to the nearest pixel, and the padding removed earlier is
					// added back.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int)(height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustWidth) {
				final double origW = d.getIntrinsicWidth();
				if (origW > 0) {					
					// Width comes from the spec, capped as above, and height follows from it. For
					// example, width 200 and a 400x300 drawable give a height of 150.
					final double ratio = d.getIntrinsicHeight() / origW;									
					final double h = width * ratio;					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)Math.min(widthSize, width + horizontalPadding + 0.5), widthMode), MeasureSpec.makeMeasureSpec((int)(h + 0.5) + verticalPadding, MeasureSpec.EXACTLY) );
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight) {
				final double origH = d.getIntrinsicHeight();
				if (origH > 0) {
					// Height comes from the spec, capped as above, and width follows from it, the
					// reverse of the branch above.
					final double ratio = d.getIntrinsicWidth() / origH;
					final double w = height * ratio;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)Math.min(heightSize, height + verticalPadding + 0.5), heightMode));
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
