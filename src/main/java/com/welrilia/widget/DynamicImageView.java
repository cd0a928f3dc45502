/*
 * Takes the width its parent offers and sets its height from the drawable's aspect ratio. Until a
 * drawable with a known width is set, it measures like a plain ImageView.
 */
package com.welrilia.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

// 가로 폭을 채우고 그림의 비율대로 높이를 맞추는 ImageView (하단 광고 띠)
public class DynamicImageView extends ImageView {
	public DynamicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// The width check also guards the division below against zero.
		if (d != null && d.getIntrinsicWidth() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Example: a 300x100 drawable in a 1080 px slot measures 1080x360; integer division
			// rounds down.
			setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
