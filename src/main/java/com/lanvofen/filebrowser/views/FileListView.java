/*
 * Shows a folder as a grid and switches between opening and delete-selection behaviour through the
 * mDelete flag. Each folder is listed on an AsyncTask off the main thread. The newest-first result
 * goes to FileAdapter, whose file list and selection array share indexes. Only the newest listing
 * may reach the adapter, so every load first cancels the task still in flight.
 */
package com.lanvofen.filebrowser.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.lanvofen.lib.android.java.controls.IViewController;
import com.lanvofen.lib.android.java.controls.ViewController;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.imgbrowse.ImageBrowseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import cn.lanvofen.doorbell.DoorbellConfig;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * The visitor photo and video folder as a grid: folders open in place, a photo opens in the
 * image browser, a video in the system player. A long press starts delete mode (the title's
 * cancel, all and delete). The layout's handlers (tabs, search, back, bottom bar) belong to the
 * activity that shows this view.
 */
public class FileListView extends LinearLayout {
	private static final String TAG = FileListView.class.getCanonicalName();

	/** Lists the current folder again when its view controller comes back to the top. */
	public final ViewController.OnNavigateToListener navigateToListener = new ViewController.OnNavigateToListener() {
		public void onNavigateTo(ViewController vc) {
			// Lists the folder again whenever this view is uncovered, so changes made while
			// another view was on top appear.
			loadFolder(mCurrentPath);
		}
	};

	private final Context mContext;
	private final TextView mTitle;
	private final TextView mCurrentDir;
	private final TextView mStatus;
	private final TextView mCancel;
	private final TextView mSelectAll;
	private final ImageView mOption;
	private final FileAdapter mAdapter;

	/**
	 * The top folder; the up link is hidden when the current path equals it.
	 */
	private String mRootPath;
	private String mCurrentPath;
	/**
	 * While true, taps toggle a file's selection instead of opening it.
	 */
	private boolean mDelete;
	/**
	 * The listing in flight, or null when none is running.
	 */
	private AsyncTask<String, Void, ArrayList<FileListCellData>> mLoadTask;

	public FileListView(Context context, IViewController viewController, String path) {
		super(context);
		mContext = context;
		// The constructor lists nothing; the first listing comes from setRootPath or from the
		// navigate listener.
		mRootPath = mCurrentPath = path;
		LayoutInflater.from(context).inflate(R.layout.file_list_gridview, this, true);

		mTitle = (TextView) findViewById(R.id.tv_title);
		mCurrentDir = (TextView) findViewById(R.id.tvCurrentDir);
		mStatus = (TextView) findViewById(R.id.tvStatus);
		mCancel = (TextView) findViewById(R.id.screen_title_cancel);
		mSelectAll = (TextView) findViewById(R.id.screen_title_all);
		mOption = (ImageView) findViewById(R.id.screen_title_option);
		GridView grid = (GridView) findViewById(R.id.lvFileGrid);
		mAdapter = new FileAdapter();
		grid.setAdapter(mAdapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mFiles and mSelected alike, because setFiles sizes
				// mSelected to the list.
				FileListCellData data = mAdapter.mFiles.get(position);
				if (mDelete) {
					// Only files can be selected, so a tap on a folder in delete mode does
					// nothing.
					if (data.getFile().isFile()) {
						mAdapter.mSelected[position] = !mAdapter.mSelected[position];
						mAdapter.notifyDataSetChanged();
					}
				} else {
					openFile(data);
				}
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press while already in delete mode changes nothing, but it still returns
				// true, so the press is consumed.
				if (!mDelete) {
					mDelete = true;
					mCancel.setVisibility(View.VISIBLE);
					mSelectAll.setVisibility(View.VISIBLE);
					mOption.setVisibility(View.VISIBLE);
					((ViewGroup) mOption.getParent()).getChildAt(1).setVisibility(View.VISIBLE); // its caption
					mAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		mCurrentDir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes up one folder; this link is shown only when the current folder is not the
				// root.
				loadFolder(new File(mCurrentPath).getParent());
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTitleCancel();
			}
		});
		mSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTitleAll();
			}
		});
		mOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTitleOption();
			}
		});
	}

	/**
	 * Changes the root and lists it at once, with the up link hidden.
	 */
	public void setRootPath(String path) {
		mRootPath = path;
		loadFolder(path);
	}

	/** Stops a folder listing still running, so that it no longer touches this view. */
	public void cancelAsyncLoad() {
		if (mLoadTask != null) {
			// A cancelled AsyncTask never reaches onPostExecute, so an older listing cannot
			// overwrite a newer one.
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
	}

	private void loadFolder(String path) {
		cancelAsyncLoad();
		mCurrentPath = path;
		// Any path under DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR is titled as photos, and every
		// other path as videos.
		mTitle.setText(path.startsWith(DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR) ? R.string.tab_item_photos
				: R.string.tab_item_videos);
		// The root test compares strings exactly.
		mCurrentDir.setVisibility(path.equals(mRootPath) ? View.GONE : View.VISIBLE);
		mLoadTask = new AsyncTask<String, Void, ArrayList<FileListCellData>>() {
			@Override
			protected ArrayList<FileListCellData> doInBackground(String... params) {
				ArrayList<FileListCellData> list = new ArrayList<FileListCellData>();
				// listFiles gives null when the path is not a readable folder; the list then stays
				// empty and the empty-status text shows.
				File[] files = new File(params[0]).listFiles();
				if (files != null) {
					// Newest first.
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File a, File b) {
							// Arguments are swapped for descending order, so a file modified at
							// time 2000 sorts before one modified at 1000.
							return Long.compare(b.lastModified(), a.lastModified());
						}
					});
					for (File file : files) {
						list.add(new FileListCellData(file));
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<FileListCellData> list) {
				// Clears the finished task before the adapter is updated.
				mLoadTask = null;
				mAdapter.setFiles(list);
				mStatus.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			}
		};
		mLoadTask.execute(path);
	}

	private void openFile(FileListCellData data) {
		File file = data.getFile();
		String type = data.getFileType();
		// Folders open in place; files of any type other than jpeg, jpg, png and mp4 do nothing on
		// a tap.
		if (file.isDirectory()) {
			loadFolder(file.getPath());
		} else if (type.equals("jpeg") || type.equals("jpg") || type.equals("png")) {
			// The image browser takes the photos of this folder by name and starts at this one.
			ArrayList<String> imgs = new ArrayList<String>();
			// The index counts photos only. With rows folder, a.jpg, clip.mp4 and b.png, tapping
			// b.png gives the list a.jpg, b.png and the index 1.
			int index = 0;
			for (FileListCellData d : mAdapter.mFiles) {
				String t = d.getFileType();
				if (d.getFile().isFile() && (t.equals("jpeg") || t.equals("jpg") || t.equals("png"))) {
					// Compares by identity, because data is the same object taken from mFiles.
					if (d == data) {
						index = imgs.size();
					}
					imgs.add(d.getFile().getName());
				}
			}
			// The list holds bare names, so the folder is stored in PHOTO_DIR before the browser
			// is shown.
			NgnConfigurationEntry.PHOTO_DIR = mCurrentPath;
			((DoorbellEigine) DoorbellEigine.getInstance()).getScreenService().show(ImageBrowseActivity.class, null,
					String.valueOf(index), imgs);
		} else if (type.equals("mp4")) {
			NgnConfigurationEntry.VIDEO_DIR = mCurrentPath;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Without an app for video/mp4, startActivity throws ActivityNotFoundException, which
			// shows a toast instead of failing.
			intent.setDataAndType(Uri.fromFile(file), "video/mp4");
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, mContext.getString(R.string.can_not_play), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Leaves delete mode, clears every selection and resets the all label. INVISIBLE keeps the
	 * title controls' space in the layout.
	 */
	private void onTitleCancel() {
		mDelete = false;
		Arrays.fill(mAdapter.mSelected, false);
		mSelectAll.setText(mContext.getString(R.string.text_select_all));
		mCancel.setVisibility(View.INVISIBLE);
		mSelectAll.setVisibility(View.INVISIBLE);
		mOption.setVisibility(View.INVISIBLE);
		((ViewGroup) mOption.getParent()).getChildAt(1).setVisibility(View.INVISIBLE); // its caption
		mAdapter.notifyDataSetChanged();
	}

	private void onTitleAll() {
		// The label doubles as the state. While it reads select-all, a tap selects every file and
		// flips the label; the next tap clears the selection again.
		boolean all = mSelectAll.getText().equals(mContext.getString(R.string.text_select_all));
		for (int i = 0; i < mAdapter.mSelected.length; i++) {
			// Folders stay unselected even when all are chosen.
			mAdapter.mSelected[i] = all && mAdapter.mFiles.get(i).getFile().isFile();
		}
		mSelectAll.setText(mContext.getString(all ? R.string.text_select_allno : R.string.text_select_all));
		mAdapter.notifyDataSetChanged();
	}

	private void onTitleOption() {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.file_clear_select));
		builder.setTitle(mContext.getString(R.string.delete));
		builder.setPositiveButton(mContext.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Deletes every selected file and shows one toast per file that fails.
				for (int i = 0; i < mAdapter.mSelected.length; i++) {
					if (mAdapter.mSelected[i] && !mAdapter.mFiles.get(i).getFile().delete()) {
						if (utils.DEBUG) Log.e(TAG, "failed to delete " + mAdapter.mFiles.get(i).getFile());
						Toast.makeText(mContext, mContext.getString(R.string.failed_to_delete), Toast.LENGTH_SHORT).show();
					}
				}
				// Selections are cleared first, then the folder is listed again, because the old
				// indexes no longer match the files.
				onTitleCancel();
				loadFolder(mCurrentPath);
			}
		});
		builder.setNegativeButton(mContext.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Holds the rows of the current folder and, at the same indexes, whether each row is marked
	 * for deletion.
	 */
	private class FileAdapter extends BaseAdapter {
		ArrayList<FileListCellData> mFiles = new ArrayList<FileListCellData>();
		boolean[] mSelected = new boolean[0];

		void setFiles(ArrayList<FileListCellData> files) {
			mFiles = files;
			// A fresh array of the new size drops every selection on each relisting.
			mSelected = new boolean[files.size()];
			notifyDataSetChanged();
		}

		public int getCount() {
			return mFiles.size();
		}

		public Object getItem(int position) {
			return mFiles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.file_list_cell, parent, false);
			}
			FileListCellData data = mFiles.get(position);
			((ImageView) view.findViewById(R.id.ivIcon)).setImageBitmap(FileIcons.getFileIcon(mContext, data));
			((TextView) view.findViewById(R.id.tvName)).setText(data.getFile().getName());
			view.findViewById(R.id.videoiconid).setVisibility(data.getFileType().equals("mp4") ? View.VISIBLE : View.GONE);
			ImageView del = (ImageView) view.findViewById(R.id.imgRightDel);
			// The delete mark shows only in delete mode and only on files.
			if (mDelete && data.getFile().isFile()) {
				del.setImageResource(mSelected[position] ? R.drawable.delselect : R.drawable.delunselect);
				del.setVisibility(View.VISIBLE);
			} else {
				del.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
