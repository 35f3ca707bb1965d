package com.ralvavel.doorbell.screen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of ready views. The list is the caller's own: updateViewPagerItem replaces
 * an entry in it, so the caller sees the new view too.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private final List<View> mViews;

	public ViewPagerAdapter(List<View> views, Context context) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** Pages no longer in the list are rebuilt, so a replaced page shows its new view. */
	@Override
	public int getItemPosition(Object object) {
		int index = mViews.indexOf(object);
		return index >= 0 ? index : POSITION_NONE;
	}

	public void updateViewPagerItem(View view, int position) {
		mViews.set(position, view);
		notifyDataSetChanged();
	}
}
