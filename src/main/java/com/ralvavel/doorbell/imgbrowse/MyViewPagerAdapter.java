/*
 * Makes one ImageView page per name in the list. Each photo is decoded from PHOTO_DIR at a
 * power-of-two sample size chosen against the screen width, and the view is removed when the pager
 * drops its page.
 */
package com.ralvavel.doorbell.imgbrowse;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;

/**
 * One page per photo name; each page shows PHOTO_DIR/<name>, scaled down to about the screen's
 * width when it is decoded.
 */
public class MyViewPagerAdapter extends PagerAdapter {
	private final Context mContext;
	private final List<String> mNames;

	public MyViewPagerAdapter(Context context, List<String> names) {
		mContext = context;
		mNames = names;
	}

	@Override
	public int getCount() {
		return mNames.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object that instantiateItem returns is the ImageView itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String path = NgnConfigurationEntry.PHOTO_DIR + File.separator + mNames.get(position);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the size into outWidth and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		options.inSampleSize = 1;
		// Doubles the sample size while one more halving would still leave the width at or above
		// the screen's. For example, 4000 px on a 1080 px screen: 2000 is at least 1080, giving 2;
		// 1000 is below 1080, so it stops and decodes at 2000 px. A zero screen width ends the
		// loop at once.
		while (screenWidth > 0 && options.outWidth / (options.inSampleSize * 2) >= screenWidth) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;

		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(BitmapFactory.decodeFile(path, options));
		container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
