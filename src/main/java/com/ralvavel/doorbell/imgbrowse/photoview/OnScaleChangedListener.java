package com.ralvavel.doorbell.imgbrowse.photoview;

/**
 * Interface definition for callback to be invoked when attached ImageView scale changes
 */
public interface OnScaleChangedListener {

	/**
	 * scaleFactor is the change just applied around focus point focusX, focusY.
	 */
	void onScaleChange(float scaleFactor, float focusX, float focusY);
}
