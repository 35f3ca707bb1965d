/*
 * Gesture callbacks: drag deltas, fling start point and velocities, and a scale factor about a
 * focus point.
 */
package com.ralvavel.doorbell.imgbrowse.photoview;

interface OnGestureListener {

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX,
				 float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);

}
