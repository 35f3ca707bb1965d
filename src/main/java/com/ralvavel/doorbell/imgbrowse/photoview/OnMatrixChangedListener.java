package com.ralvavel.doorbell.imgbrowse.photoview;

import android.graphics.RectF;

/**
 * Callback invoked when the displayed rectangle changes.
 */
public interface OnMatrixChangedListener {
	/**
	 * rect holds the displayed bounds after each change of the matrix.
	 */
	void onMatrixChanged(RectF rect);
}
