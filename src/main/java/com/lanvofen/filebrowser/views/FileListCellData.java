package com.lanvofen.filebrowser.views;

import java.io.File;

/**
 * One file or folder of the file list.
 */
public class FileListCellData {
	private final File mFile;

	public FileListCellData(File file) {
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	/** The lower-case extension without the dot, "" when the name has none. */
	public String getFileType() {
		String name = mFile.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}
}
