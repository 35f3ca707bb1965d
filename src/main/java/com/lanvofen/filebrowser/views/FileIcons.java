/*
 * Chooses an icon bitmap for a file-list entry. Anything that is not a plain file gets the
 * directory icon. Otherwise the extension from getFileType is compared in turn against lowercase
 * names, and unmatched types get the generic file icon. Several types share one icon: swf, ppt,
 * pptx, mp3, png and apk all use the png drawable, and mp4 and jpg/jpeg use idle_icon.
 */
package com.lanvofen.filebrowser.views;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanvofen.filebrowser.tools.ResTool;
import com.calvetro.call.R;

public class FileIcons {

	public static Bitmap getFileIcon(Context mContext, FileListCellData data) {
		// Directories and paths that do not exist both fail isFile, so both get the directory
		// icon.
		if (!data.getFile().isFile()) {
			return ResTool.getBitmap(mContext, R.drawable.dir);
		} else if (data.getFileType().equals("swf")) {
			return ResTool.getBitmap(mContext, R.drawable.png);
		} else if (data.getFileType().equals("doc")
				|| data.getFileType().equals("docx")) {
			return ResTool.getBitmap(mContext, R.drawable.word);
		} else if (data.getFileType().equals("xls")
				|| data.getFileType().equals("xlsx")) {
			return ResTool.getBitmap(mContext, R.drawable.xlsx);
		} else if (data.getFileType().equals("ppt")
				|| data.getFileType().equals("pptx")) {
			return ResTool.getBitmap(mContext, R.drawable.png);
		} else if (data.getFileType().equals("mp3")) {
			return ResTool.getBitmap(mContext, R.drawable.png);
		} else if (data.getFileType().equals("mp4")) {
			return ResTool.getBitmap(mContext, R.drawable.idle_icon);
		} else if (data.getFileType().equals("jpg")
				|| data.getFileType().equals("jpeg")) {
			return ResTool.getBitmap(mContext, R.drawable.idle_icon);
		} else if (data.getFileType().equals("png")) {
			return ResTool.getBitmap(mContext, R.drawable.png);
		} else if (data.getFileType().equals("pdf")) {
			return ResTool.getBitmap(mContext, R.drawable.pdf);
		} else if (data.getFileType().equals("apk")) {
			return ResTool.getBitmap(mContext, R.drawable.png);
		} else {
			return ResTool.getBitmap(mContext, R.drawable.file);
		}
	}

}
