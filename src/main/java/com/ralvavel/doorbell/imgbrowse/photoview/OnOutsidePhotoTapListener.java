/*
 * Callback given the ImageView when a tap lands outside the photo.
 */
package com.ralvavel.doorbell.imgbrowse.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
	void onOutsidePhotoTap(ImageView imageView);
}
