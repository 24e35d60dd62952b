/*
 * Draws one of two images as an on/off switch and flips its state on each click, giving a
 * registered listener the new state before the normal click handling runs. SetChecked redraws the
 * view without calling the listener.
 */
package com.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evrovik.R;

/**
 * 设置页面的开关按钮, 点一下切换开/关并通知监听器。
 */
public class SlipButton extends View {

	private boolean m_isChecked = false;
	private OnChangedListener m_ChangedListener = null;
	private Drawable m_OnDrawable = null;
	private Drawable m_OffDrawable = null;

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_OnDrawable = context.getResources().getDrawable(R.drawable.on_btn);
		m_OffDrawable = context.getResources().getDrawable(R.drawable.off_btn);
		// Without this, touches would not lead to performClick.
		setClickable(true);
	}

	public void SetChecked(boolean isChecked) {
		m_isChecked = isChecked;
		invalidate();
	}

	public boolean GetChecked() {
		return m_isChecked;
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		m_ChangedListener = listener;
	}

	// 点击时切换状态
	@Override
	public boolean performClick() {
		m_isChecked = !m_isChecked;
		invalidate();
		if (m_ChangedListener != null) {
			// The listener gets the state after the flip.
			m_ChangedListener.OnChanged(m_isChecked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored: the view always takes the on image's natural size, and
		// the off image is stretched to that box.
		setMeasuredDimension(m_OnDrawable.getIntrinsicWidth(), m_OnDrawable.getIntrinsicHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = m_isChecked ? m_OnDrawable : m_OffDrawable;
		drawable.setBounds(0, 0, getWidth(), getHeight());
		drawable.draw(canvas);
	}
}
