/*
 * Copies this process's logcat into a log file for as long as it runs. start launches one thread
 * that runs logcat and appends its output. stop kills the logcat process, which ends that thread's
 * read loop. mDumper and mLogcat are shared between the thread and callers, guarded by this
 * object's monitor.
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies this app's logcat output to <external storage>/DoorBell/sys.log, the file the feedback
 * screen uploads.
 */
public class LogcatHelper {
	private static final String TAG = LogcatHelper.class.getCanonicalName();
	private static LogcatHelper sInstance;
	private final String mPath;
	private Thread mDumper;
	private java.lang.Process mLogcat;

	private LogcatHelper(Context context) {
		mPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "DoorBell";
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LogcatHelper(context);
		}
		return sInstance;
	}

	public synchronized void start() {
		// Only one copying thread runs at a time; a second start is ignored.
		if (mDumper != null) {
			return;
		}
		new File(mPath).mkdirs();
		final File file = new File(mPath, "sys.log");
		mDumper = new Thread(new Runnable() {
			@Override
			public void run() {
				OutputStream out = null;
				try {
					// --pid keeps only this process's lines, and -v time adds a timestamp to each.
					java.lang.Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "--pid=" + Process.myPid() });
					synchronized (LogcatHelper.this) {
						// If stop ran, or a newer start replaced this thread, while logcat was
						// launching, the new process is discarded.
						if (mDumper != Thread.currentThread()) {
							logcat.destroy();
							return;
						}
						mLogcat = logcat;
					}
					// Opened in append mode, so each run adds to the same file.
					out = new FileOutputStream(file, true);
					InputStream in = logcat.getInputStream();
					byte[] buffer = new byte[4096];
					int n;
					// read returns -1 once the logcat process is destroyed, which ends the loop.
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					Log.e(TAG, "logcat: " + e.getMessage());
				} finally {
					try {
						if (out != null) out.close();
					} catch (IOException e) {
					}
				}
			}
		});
		mDumper.start();
	}

	public synchronized void stop() {
		if (mLogcat != null) {
			mLogcat.destroy();
			mLogcat = null;
		}
		// Clearing mDumper lets the next start create a new thread and makes a thread still
		// launching give up.
		mDumper = null;
	}
}
