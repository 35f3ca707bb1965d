package com.ralvavel.doorbell.imgbrowse.photoview;

import android.widget.ImageView;

/**
 * Interface definition for a callback to be invoked when the Photo is tapped with a single tap.
 */
public interface OnPhotoTapListener {
	/**
	 * view is the ImageView that shows the tapped photo.
	 */
	void onPhotoTap(ImageView view, float x, float y);
}
