/*
 * Callback receiving horizontal and vertical drag distances as float deltas.
 */
package com.ralvavel.doorbell.imgbrowse.photoview;

public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}
