/*
 * Keeps one boolean and draws it. performClick is the only path that calls the listener, so code
 * that uses setChecked to show a stored value does not set off the change it is reacting to.
 */
package com.ralvavel.doorbell.screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a rounded track with a round knob, green and knob right when on, grey and
 * knob left when off. A tap flips it and tells the listener; setChecked changes it silently.
 */
public class SlipButton extends View {
	private static final int COLOR_ON = 0xff2e7d32;
	private static final int COLOR_OFF = 0xff9e9e9e;

	private boolean mChecked;
	private OnChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			invalidate();
		}
	}

	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mListener != null) {
			mListener.OnChanged(this, mChecked);
		}
		// Flips the state and notifies the listener before super.performClick, so click listeners
		// already see the new state.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 52 x 28 dp; resolveSize yields to EXACTLY specs and caps the size at
		// AT_MOST specs.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		mPaint.setColor(mChecked ? COLOR_ON : COLOR_OFF);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's radius is half the height minus 3 px, so it sits inside the track; its centre
		// is r from the left edge when off and w - r when on.
		canvas.drawCircle(mChecked ? w - r : r, r, r - 3, mPaint);
	}
}
