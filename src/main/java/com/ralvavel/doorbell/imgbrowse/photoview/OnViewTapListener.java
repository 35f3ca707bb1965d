package com.ralvavel.doorbell.imgbrowse.photoview;

import android.view.View;

/**
 * A callback to be invoked when the ImageView is tapped with a single tap.
 */
public interface OnViewTapListener {
	/**
	 * x and y are the tap coordinates within the tapped view.
	 */
	void onViewTap(View view, float x, float y);
}
