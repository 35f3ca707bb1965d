/*
 * Loads a drawable resource and casts it to BitmapDrawable to get its Bitmap; other drawable kinds
 * throw ClassCastException.
 */
package com.lanvofen.filebrowser.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ResTool {
	public static Bitmap getBitmap(Context mContext, int id) {
		Drawable drawable = mContext.getResources().getDrawable(id);
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap;
	}
}
