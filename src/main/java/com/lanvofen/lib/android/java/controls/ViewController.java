package com.lanvofen.lib.android.java.controls;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * One view in a stack of views shown on top of each other. The first controller (the root) owns
 * the stack's frame; controllers pushed on it are laid over its view. Popping a controller removes
 * every controller above it, so it is shown again, and tells its navigateTo listeners.
 */
public class ViewController {

	public interface OnNavigateToListener {
		void onNavigateTo(ViewController vc);
	}

	public final ArrayList<OnNavigateToListener> navigateTo = new ArrayList<OnNavigateToListener>();

	private final View mView;
	private ViewController mRoot = this;
	private FrameLayout mViewStack;
	private ViewController mPrevious;
	private ViewController mNext;

	public ViewController(View view) {
		mView = view;
	}

	public View getViewStack() {
		if (mRoot.mViewStack == null) {
			mRoot.mViewStack = new FrameLayout(mRoot.mView.getContext());
			mRoot.mViewStack.addView(mRoot.mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return mRoot.mViewStack;
	}

	public ViewController getTopViewController() {
		ViewController c = this;
		while (c.mNext != null) {
			c = c.mNext;
		}
		return c;
	}

	public ViewController getPrevious() {
		return mPrevious;
	}

	/** Lays c over the current top of this stack; animated slides it in from the right. */
	public void pushViewController(ViewController c, boolean animated) {
		ViewController top = getTopViewController();
		top.mNext = c;
		c.mPrevious = top;
		c.mRoot = mRoot;
		((ViewGroup) getViewStack()).addView(c.mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (animated) {
			Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			in.setDuration(300);
			c.mView.startAnimation(in);
		}
	}

	/** Removes every controller above this one at once, then tells the navigateTo listeners. */
	public void popViewController(boolean animated) {
		ViewGroup stack = (ViewGroup) getViewStack();
		ViewController c = mNext;
		while (c != null) {
			stack.removeView(c.mView);
			ViewController next = c.mNext;
			c.mPrevious = null;
			c.mNext = null;
			c = next;
		}
		mNext = null;
		for (OnNavigateToListener listener : navigateTo) {
			listener.onNavigateTo(this);
		}
	}
}
