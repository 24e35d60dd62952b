package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the GifView library (com.ant.liao), which no package registry serves. It shows the
 * given image resource (a GIF shows its first frame), sized as setShowDimension asks; it does not
 * animate.
 */
public class GifView extends View {

	public enum GifImageType {
		COVER
	}

	private Drawable m_Drawable = null;
	private int m_iShowWidth = -1;
	private int m_iShowHeight = -1;
	private GifImageType m_ImageType = GifImageType.COVER;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		m_Drawable = getResources().getDrawable(resId);
		requestLayout();
		invalidate();
	}

	public void setShowDimension(int width, int height) {
		m_iShowWidth = width;
		m_iShowHeight = height;
		requestLayout();
	}

	public void setGifImageType(GifImageType type) {
		m_ImageType = type;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_iShowWidth > 0 && m_iShowHeight > 0) {
			setMeasuredDimension(m_iShowWidth, m_iShowHeight);
		} else if (m_Drawable != null) {
			setMeasuredDimension(m_Drawable.getIntrinsicWidth(), m_Drawable.getIntrinsicHeight());
		} else {
			setMeasuredDimension(0, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_Drawable != null) {
			m_Drawable.setBounds(0, 0, getWidth(), getHeight());
			m_Drawable.draw(canvas);
		}
	}
}
