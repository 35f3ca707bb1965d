/*
 * Shows a small count badge over a corner of an existing view by rewrapping that view at
 * construction. The target leaves its parent and is replaced, at the same index and with the same
 * layout params, by a FrameLayout holding the target and then the badge. The badge starts hidden;
 * callers set its text, colours and gravity, then call show() or hide().
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A round count badge over a corner of another view. The target is moved into a FrameLayout,
 * in its old place, that also holds the badge.
 */
public class RedPointView extends TextView {
	/**
	 * Oval background; setColorBg changes its paint colour in place, hence the invalidate there.
	 */
	private final ShapeDrawable mBg = new ShapeDrawable(new OvalShape());
	/**
	 * The constructor and setPosition share these params, so a position change edits and reapplies
	 * the same object; the default corner is top right.
	 */
	private final FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.RIGHT | Gravity.TOP);

	public RedPointView(Context context, View target) {
		super(context);
		setGravity(Gravity.CENTER);
		float density = getResources().getDisplayMetrics().density;
		// 4dp side padding and a 16dp minimum in both directions keep a one-digit count round,
		// while longer counts stretch into an oval.
		setPadding((int) (4 * density), 0, (int) (4 * density), 0);
		setMinWidth((int) (16 * density));
		setMinHeight((int) (16 * density));
		setBackgroundDrawable(mBg);
		setVisibility(View.GONE);

		// The target must already sit in a ViewGroup parent when the badge is made.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so the badge draws on top of it.
		container.addView(this, mParams);
	}

	public void setContent(int count) {
		setText(String.valueOf(count));
	}

	public void setSizeContent(int sp) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}

	public void setColorContent(int color) {
		setTextColor(color);
	}

	public void setColorBg(int color) {
		mBg.getPaint().setColor(color);
		invalidate();
	}

	/** Gravity of the badge in the target's frame, e.g. Gravity.RIGHT and Gravity.TOP. */
	public void setPosition(int horizontal, int vertical) {
		mParams.gravity = horizontal | vertical;
		setLayoutParams(mParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
