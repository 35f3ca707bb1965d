/*
 * Android helpers for launching the camera app, listing and sorting files by suffix, taking the
 * name from a path, and writing bytes to a file. Each helper stands alone, with no shared state.
 */
package cn.lanvofen.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.fenvavia.utils.utils;

public class Tools {

	public static void startCamera(Context context) {
		if (utils.DEBUG)
			Log.i("tools", "startCamera++++++++++++");
		Intent intent = new Intent();
		// From SDK 16 the camera is launched through the gallery3d CameraLauncher component; older
		// versions use com.android.camera.Camera.
		if (Build.VERSION.SDK_INT >= 16) {
			intent.setComponent(new ComponentName("com.android.gallery3d",
					"com.android.camera.CameraLauncher"));
		}
		else {
			intent.setComponent(new ComponentName("com.android.camera",
					"com.android.camera.Camera"));
		
		}
			
		try {
			// NEW_TASK is needed when the context is not an Activity. Launch failures are only
			// printed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
		    e.printStackTrace();
		  
		}
	}
	/**
	 * Only logs when debugging is on; it takes no other action.
	 */
	public static void forceStopCamera(Context context) {
		if (utils.DEBUG)
			Log.i("tools", "forceStopCamera++++++++++++");
	}
	
	/**
	 * 获取目录下指定后缀的所有文件(按路径排序)
	 * 
	 * @param dir
	 * @param suffix
	 * @return
	 */
	public static String[] getFilePaths(String dir, String suffix) {
		String[] ary = null;
		ArrayList<String> selFilelist = new ArrayList<String>();
		File file = new File(dir);
		// A missing directory leaves the list empty, so the method returns null, as it does when
		// listFiles fails. The suffix match on the name is case-sensitive.
		if (file.exists()) {
			File[] filelist = file.listFiles();
			if (filelist == null)
				return null;
			for (int i = 0; i < filelist.length; i++) {
				String path = filelist[i].getName();
				if (filelist[i].isFile() && path.endsWith(suffix)) {
					selFilelist.add(filelist[i].getAbsolutePath());
				}
			}
		}

		if (selFilelist != null && selFilelist.size() > 0) {
			ary = new String[selFilelist.size()];
			selFilelist.toArray(ary);

			String tmp1;
			String tmp2;
			// Exchange sort in ascending String.compareTo order, with tmp1 tracking the smallest
			// value so far at i. Example: [c,a,b] becomes [a,c,b], then [a,b,c].
			for (int i = 0; i < ary.length - 1; i++) {
				tmp1 = ary[i];
				for (int j = i + 1; j < ary.length; j++) {
					tmp2 = ary[j];
					if (tmp1.compareTo(tmp2) > 0) {
						ary[i] = tmp2;
						ary[j] = tmp1;
						tmp1 = tmp2;
					}
				}
			}
		}
		return ary;
	}

	public static String getFileName(String path) {
		String name = "";
		// "/sdcard/x.mp4" gives "x.mp4"; a path with no slash, or one ending in a slash, gives "".
		int index = path.lastIndexOf("/");
		if (index >= 0) {
			name = path.substring(index + 1);
		}
		return name;
	}

	public static String saveFile(byte[] data, File pictureFile) {
		// A null file, like any write failure, yields null.
		if (pictureFile == null) {
			return null;
		}
		String fileFullPath = null;
		try {
			// The path is returned only when writing succeeds. The error is only printed.
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			fileFullPath = pictureFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileFullPath;
	}
}
