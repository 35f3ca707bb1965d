/*
 * Shows the audio and video call history as a list, with a preview picture for each call that has
 * one. The adapter observes the history service and re-reads the filtered events whenever the
 * service notifies it. A background task decodes thumbnails of preview files already on external
 * storage. When a tapped call has no usable local picture, its picture is downloaded over HTTP,
 * and a finished download broadcasts REFRESH_DOCUMENT2 so the receiver shows this screen again. A
 * long press enters a delete mode, kept in the static mDelete, in which taps mark events and the
 * title-bar option deletes the marked events and their picture files after a confirmation.
 */
package com.ralvavel.doorbell.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;

import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.QuickAction.ActionItem;
import com.ralvavel.doorbell.QuickAction.QuickAction;
import com.ralvavel.doorbell.Utils.DateTimeUtils;
import com.ralvavel.doorbell.imgbrowse.ImageBrowseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryAVCallEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.utils.utils;

/**
 * Implements View.OnClickListener so that the three title-bar views set up in onCreate share one
 * dispatcher, onClick, which switches on the view id.
 */
public class DoorbellScreenTabHistory extends BaseScreen implements View.OnClickListener {
	private static final String TAG = DoorbellScreenTabHistory.class.getCanonicalName();
	/**
	 * Request code for the content chooser opened by the Share item; onActivityResult acts only
	 * when this code comes back with RESULT_OK.
	 */
	private static final int SELECT_CONTENT = 1;

	private final INgnHistoryService mHistorytService;
	private final INgnSipService mSipService;
	/**
	 * Every action item and onActivityResult check this for null and do nothing while it is null.
	 */
	private NgnHistoryEvent mSelectedEvent;

	private final ActionItem mAItemVoiceCall = new ActionItem();
	private final ActionItem mAItemVideoCall;
	private final ActionItem mAItemChat;
	private final ActionItem mAItemSMS;
	private final ActionItem mAItemShare;

	/**
	 * Each action item dismisses this after acting, but only when it is non-null.
	 */
	private QuickAction mLasQuickAction;
	/**
	 * Static so that the static adapter class can read it in getView; onCreate resets it to false
	 * so a new screen starts outside delete mode.
	 */
	private static boolean mDelete = false;
	private TextView mSelectAll, mCancel;
	private ImageView mOption;
	public static final int MENU_CLEAR_HISTROY = 1;
	public static final String REFRESH_DOCUMENT2 = "com.ralvavel.doorbell.refresh.document2";
	private ListView mListView;
	private ScreenTabHistoryAdapter mAdapter;
	private LinearLayout lyempty;
	
	/**
	 * One toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private static Toast mToast = null;
	/**
	 * Label for callers that match no configured doorbell; static because the static adapter reads
	 * it, and it is filled in onCreate from resources.
	 */
	private static String strName;
	
	private final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "DoorBell";
	/**
	 * Folder of preview pictures, each named "<callid>.jpeg"; previewFile, the delete dialog and
	 * the click handler all resolve pictures under it.
	 */
	private final String CAMERA_DOORBELL_PREVIEW_SAVEDIR = ROOT_PATH
				+ File.separator + "VisitCalllog";
	/**
	 * Names of the preview files that decoded, in adapter order; a position in this list is handed
	 * to the image browser, so entries must stay in step with the files on disk.
	 */
	private ArrayList<String> imgs;
	/**
	 * False while AsyncLoadedImage runs; until it is true, a tap on a picture shows a wait message
	 * instead of opening the browser.
	 */
	private boolean mLoadComplete = false;
	private BroadcastReceiver mSipBroadCastRecv;
	private TextView mAppStatus;
	
	/**
	 * Services are taken from the engine here, and the action items get their titles and handlers;
	 * their icons are set in onCreate, because resources can only be reached once the activity is
	 * attached.
	 */
	public DoorbellScreenTabHistory() {
		super(SCREEN_TYPE.DOORBELL_TAB_HISTORY, TAG);
		mHistorytService = getEngine().getHistoryService();
		mSipService = getEngine().getSipService();

		// VOICE CALL
		this.mAItemVoiceCall.setTitle("Voice");
		// Starts an audio-only call to the selected event's remote party.
		this.mAItemVoiceCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mSelectedEvent != null){
					DoorbellScreenAV.makeCall(mSelectedEvent.getRemoteParty(), NgnMediaType.Audio);
					if (mLasQuickAction != null) {
						mLasQuickAction.dismiss();
					}
				}
				
			}
		});

		// VIDEO CALL
		this.mAItemVideoCall = new ActionItem();
		this.mAItemVideoCall.setTitle("Video");
		this.mAItemVideoCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mSelectedEvent != null){
					// Same as the voice item, but with NgnMediaType.AudioVideo.
					DoorbellScreenAV.makeCall(mSelectedEvent.getRemoteParty(), NgnMediaType.AudioVideo);
					if (mLasQuickAction != null) {
						mLasQuickAction.dismiss();
					}
				}
			}
		});

		// CHAT
		this.mAItemChat = new ActionItem();
		this.mAItemChat.setTitle("Chat");
		this.mAItemChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mSelectedEvent != null){
					DoorbellScreenChat.startChat(mSelectedEvent.getRemoteParty(), false);
					if (mLasQuickAction != null) {
						mLasQuickAction.dismiss();
					}
				}
			}
		});

		// SMS
		this.mAItemSMS = new ActionItem();
		this.mAItemSMS.setTitle("SMS");
		this.mAItemSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mSelectedEvent != null){
					// Same as the chat item, except that startChat gets true as its second
					// argument.
					DoorbellScreenChat.startChat(mSelectedEvent.getRemoteParty(), true);
					if (mLasQuickAction != null) {
						mLasQuickAction.dismiss();
					}
				}
				
			}
		});

		// SHARE
		this.mAItemShare = new ActionItem();
		this.mAItemShare.setTitle("Share");
		this.mAItemShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mSelectedEvent != null){
					// Asks for any openable content; the picked file is sent to the selected
					// remote party in onActivityResult.
					Intent intent = new Intent();
					intent.setType("*/*")
						.addCategory(Intent.CATEGORY_OPENABLE)
						.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select content"),
							SELECT_CONTENT);
					if (mLasQuickAction != null) {
						mLasQuickAction.dismiss();
					}
				}
				
				
			}
		});
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_tab_history);
		mDelete = false;
		
		// The adapter takes a filtered snapshot of the events and registers itself as an observer,
		// so it must exist before the empty-view check below.
		mAdapter = new ScreenTabHistoryAdapter(this);
		mListView = (ListView) findViewById(R.id.screen_tab_history_listView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemListViewClickListener);
		mListView.setOnItemLongClickListener(mOnItemListViewLongClickListener);
		
		lyempty = (LinearLayout) findViewById(R.id.ly_tab_history_empty);
		// Initial choice between the list and the empty layout; later refreshes make the same
		// choice in the adapter's notifyDataSetChanged.
		if(mAdapter.getCount() > 0){
			lyempty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		else
		{
			lyempty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		

		this.mAItemVoiceCall.setIcon(getResources().getDrawable(R.drawable.voice_call_25));
		this.mAItemVideoCall.setIcon(getResources().getDrawable(R.drawable.visio_call_25));
		this.mAItemChat.setIcon(getResources().getDrawable(R.drawable.chat_25));
		this.mAItemSMS.setIcon(getResources().getDrawable(R.drawable.sms_25));
		this.mAItemShare.setIcon(getResources().getDrawable(R.drawable.image_gallery_25));
		
		mOption = (ImageView)findViewById(R.id.screen_title_option);
		mOption.setOnClickListener(this);
		// The title-bar controls stay hidden until a long press switches to delete mode.
		mOption.setVisibility(View.INVISIBLE);
		
		mSelectAll = (TextView)findViewById(R.id.screen_title_all);
		mSelectAll.setOnClickListener(this);
		mSelectAll.setVisibility(View.INVISIBLE);
		
		mCancel = (TextView)findViewById(R.id.screen_title_cancel);
		mCancel.setOnClickListener(this);
		mCancel.setVisibility(View.INVISIBLE);

		// Opening this screen clears the count of new history items, both in the static field and
		// in the saved configuration; a failed commit is only logged.
		NgnConfigurationEntry.HistoryNews=0;
		DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.HISTORY_NEWS, NgnConfigurationEntry.HistoryNews);
		
		if(!DoorbellEigine.getInstance().getConfigurationService().commit()){
			if (utils.DEBUG) Log.e(TAG, "Failed to Commit() configuration");
		}
		// Load images
		imgs = new ArrayList<String>();
		strName = getResources().getString(R.string.text_unknow_number);
		// Must run after the adapter exists, because the task walks the adapter's items.
		new AsyncLoadedImage().execute();
				
		mSipBroadCastRecv = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				// This action is broadcast by the download thread once a picture larger than 3000
				// bytes has been saved.
				if(REFRESH_DOCUMENT2.equals(action)){
					if (utils.DEBUG) Log.i(TAG, "REFRESH_DOCUMENT2 ++++");
					mScreenService.show(DoorbellScreenTabHistory.class);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REFRESH_DOCUMENT2);
		// Paired with the unregisterReceiver call in onDestroy.
		registerReceiver(mSipBroadCastRecv, intentFilter);
	
	}
	 @Override
	protected void onDestroy(){
		 if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
     	if(mSipBroadCastRecv != null){
     		unregisterReceiver(mSipBroadCastRecv);
     		mSipBroadCastRecv = null;
     	}
     	// Detaches the adapter so that later history changes no longer touch this destroyed
     	// screen's views.
     	mHistorytService.getObservableEvents().deleteObserver(mAdapter);
     	
     	super.onDestroy();
 	}
	 
	/**
	 * The thumbnail has already been stored on its event by the background task, so a redraw is
	 * enough to show it.
	 */
	private void addImage() {
		mAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with a sample
	 * size equal to the smaller of the width and height ratios. For a 1920x1080 file and a 320x240
	 * target, the ratios are 6 and 4, so the file is decoded at about 480x270. ThumbnailUtils then
	 * centre-crops and scales this to exactly 320x240, recycling the intermediate bitmap.
	 */
	private Bitmap getImageThumbnail(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The get the resolution of the original image
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        int beWidth = w / width;
        int beHeight = h / height;
        int be = 1;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // An image smaller than the target gives ratios of 0, so the sample size falls back to 1,
        // which decodes at full size.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        // Readings by SCALE the picture
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        
        /*Data compresses the picture to the specified width and height*/
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        
        return bitmap;
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		
		case R.id.screen_title_cancel:
			onTitleCancel();
			break;
			
		case R.id.screen_title_option:
			onTitleOption();		
			break;
			
		case R.id.screen_title_all:
			onTitleAll();
			break;
		}		
	}
	public void homelayoutlistener(View target) 
	{
		mScreenService.show(DoorbellScreenHome.class);
		
	}
	public void sysHistorylayoutlistener(View target) 
	{
	}
	
	public void sysVideoslayoutlistener(View target) 
	{
		// A negative index means no doorbell is selected; then, and also when the selected slot
		// has an empty id, the history detail screen opens instead of the picture folder.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0 )
		{
			if(DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "").length() > 0 )
			{
				String bellname = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
				String path = DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR + File.separator + bellname;
				NgnConfigurationEntry.FOLDER_SHOW_PICTURE = true;
				// Opens the folder CAMERA_MASTER_TIC_SAVEDIR/<doorbell id>, with
				// FOLDER_SHOW_PICTURE set just before.
				mScreenService.show(DocumentActivity.class, null, path);
			}
			else{
				mScreenService.show(DoorbellScreenHistoryDetail.class);
			}
		}
		else{
			mScreenService.show(DoorbellScreenHistoryDetail.class);
		}
		
	}
	public void sysAboutlayoutlistener(View target) 
	{
		mScreenService.show(DoorbellScreenAbout.class);
	}
	
	private void toastShow(String mtoast)
	{
		if (mToast == null)
		{
			mToast = Toast.makeText(getApplicationContext(),mtoast,
				Toast.LENGTH_SHORT);
		}else
		{
			mToast.setText(mtoast);
		}
		mToast.show();
	}
	
	private void onScreenBack() {
		super.back();
	}
	
	/**
	 * Renames the folder first by appending the current millisecond count to its path, then
	 * deletes the renamed folder's files and subfolders recursively, and finally the folder
	 * itself. The rename result is not checked; if the rename fails, `to` is not a directory and
	 * nothing is deleted. A file that cannot be deleted is only logged.
	 */
	public void deleteSDCardFolder(File dir){
		File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
		dir.renameTo(to);
		if (to.isDirectory()) {
			 String[] children = to.list();
			 for (int i = 0; i < children.length; i++) {
				 File temp = new File(to, children[i]);
				 if(temp.isDirectory()){
					 deleteSDCardFolder(temp);
				 }
				 else{
					 boolean b = temp.delete();
					 if(b == false){
						 Log.d("deleteSDCardFolder","DELETE FAIL");
					 }
				 }
			 }
			 to.delete();
		}
	}
	
	/**
	 * Removes the whole preview folder, with every stored picture in it.
	 */
	protected void deleteRecordFolder() throws IOException{
    	final String  directory = CAMERA_DOORBELL_PREVIEW_SAVEDIR;
		File file = new File(directory);
		deleteSDCardFolder(file);
	}
	
	private void onTitleAdd() {
		mScreenService.show(DoorbellScreenGuide.class);
	}
	private void onTitleAll() {
		// The label's current text decides the direction: "select all" marks every listed event
		// and switches the label, and the other label unmarks all of them.
		if(mSelectAll.getText().equals(getString(R.string.text_select_all)))
		{
				for (NgnHistoryEvent event : mAdapter.mEvents) {
					event.setDel(true);
				}
			mSelectAll.setText(getString(R.string.text_select_allno));
		}
		else
		{
				for (NgnHistoryEvent event : mAdapter.mEvents) {
					event.setDel(false);
				}
			mSelectAll.setText(getString(R.string.text_select_all));
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Leaves delete mode: clears every mark, restores the label and hides the title-bar controls.
	 */
	private void onTitleCancel() {
		for (NgnHistoryEvent mresult : mAdapter.mEvents) {
			mresult.setDel(false);
		}
		mSelectAll.setText(getString(R.string.text_select_all));
		mDelete = false;
		mOption.setVisibility(View.INVISIBLE);
		mSelectAll.setVisibility(View.INVISIBLE);
		mCancel.setVisibility(View.INVISIBLE);
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Confirmation dialog for deleting the marked events. Choosing OK deletes each marked event,
	 * together with its picture.
	 */
	private void onTitleOption() {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
        builder.setMessage(getResources().getString(R.string.history_clear_select));
        builder.setTitle(getResources().getString(R.string.history_clear_prompt));
        builder.setPositiveButton(getResources().getString(R.string.text_ok), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {   
            		dialog.dismiss();
    		
            		for (NgnHistoryEvent mresult : mAdapter.mEvents) {
    					if(mresult.getDel() == true)
    					{
    						// Only callids longer than one character have a picture file to
    						// remove.
    						if(mresult.getCallid().length() > 1)
    						{
    							try {
    								String path = CAMERA_DOORBELL_PREVIEW_SAVEDIR
    										+ File.separator + mresult.getCallid() + ".jpeg";
    							   BitmapFactory.Options options = new BitmapFactory.Options();
    								// previewFile returns null for a callid that would point
    								// outside the preview folder, so no file is deleted in that
    								// case.
    								File file_dr = previewFile(mresult.getCallid());
    			    						if(file_dr != null && file_dr.exists()){
    			    							file_dr.delete();
    			    				        }

    							} catch (Exception e) {  
    								e.printStackTrace();
    							} 
    						}
    						
    						// The event is removed from the history service, and the adapter picks
    						// up the change through its observer.
    						mHistorytService.deleteEvent(mresult);
    						// Keeps imgs in step with the files on disk, so the positions later
    						// handed to the image browser still match.
    						imgs.remove(mresult.getCallid() + ".jpeg");
    					}
    				}
    			
    			// Leaves delete mode once the marked events are gone.
    			onTitleCancel();
    			
    			if(mAdapter.getCount() > 0){
        			lyempty.setVisibility(View.GONE);
        			mListView.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			lyempty.setVisibility(View.VISIBLE);
        			mListView.setVisibility(View.GONE);
        		}
             }
         });
        builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
            }
        });
        builder.create().show();
	}
	/**
	 * Static, so it holds the screen through mBaseScreen and reaches the screen's views and
	 * services that way.
	 */
	static class ScreenTabHistoryAdapter extends BaseAdapter implements Observer{
		private final static int TYPE_ITEM_AV = 0;
		private final static int TYPE_ITEM_SMS = 1;
		private final static int TYPE_ITEM_FILE_TRANSFER = 2;
		private final static int TYPE_COUNT = 3;

		private final DoorbellScreenTabHistory mBaseScreen;
		private final LayoutInflater mInflater;
		private List<NgnHistoryEvent> mEvents;
		private final Handler mHandler;

		ScreenTabHistoryAdapter(DoorbellScreenTabHistory baseSceen){
			this.mBaseScreen = baseSceen;
			this.mHandler = new Handler();
			this.mInflater = LayoutInflater.from(mBaseScreen);
			// Keeps only the audio/video call events. Every mark starts cleared, so no row begins
			// selected.
			this.mEvents = mBaseScreen.mHistorytService.getObservableEvents().filter(new NgnHistoryAVCallEvent.HistoryEventAVFilter());
			mBaseScreen.mHistorytService.getObservableEvents().addObserver(this);
			for (NgnHistoryEvent mresult : this.mEvents) {
				mresult.setDel(false);
			}
		}
		
		@Override 
		protected void finalize() throws Throwable
		{
			// A second place that detaches the observer, alongside onDestroy.
			mBaseScreen.mHistorytService.getObservableEvents().deleteObserver(this);
			super.finalize();
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			final NgnHistoryEvent e = this.getItem(position);
			if(e != null){
				switch(e.getMediaType()){
					case SMS: return TYPE_ITEM_SMS;
					case FileTransfer: return TYPE_ITEM_FILE_TRANSFER;
					default: case AudioVideo: case Audio: return TYPE_ITEM_AV;
				}
			}
			return TYPE_ITEM_AV;
		}

		@Override
		public int getCount() {
			return this.mEvents.size();
		}

		@Override
		public NgnHistoryEvent getItem(int position) {
			return this.mEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is re-filtered.
			return position;
		}

		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mBaseScreen.lyempty.setVisibility(getCount() > 0 ? View.GONE : View.VISIBLE);
			mBaseScreen.mListView.setVisibility(getCount() > 0 ? View.VISIBLE : View.GONE);
		}
		
		@Override
		public void update(final Observable observable, final Object data) {
			// The observable may notify from any thread. The list is replaced only on the main
			// thread; a call from another thread posts itself to mHandler, which was created on
			// the thread that built the adapter, which is the main thread when created from
			// onCreate.
			if(Thread.currentThread() == Looper.getMainLooper().getThread()){
				this.mEvents = mBaseScreen.mHistorytService.getObservableEvents().filter(new NgnHistoryAVCallEvent.HistoryEventAVFilter());
				this.notifyDataSetChanged();
			}
			else{
				// The list is swapped on the main thread too, together with its notification.
				this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						ScreenTabHistoryAdapter.this.update(observable, data);
					}
					
				});
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused; a new view is inflated only for Audio or AudioVideo
			// events, and any other media type returns null.
			View view = convertView;
			final NgnHistoryEvent e = this.getItem(position);
			
			if(e != null){
				if(view == null){
					switch(e.getMediaType()){
						case Audio:
						case AudioVideo:
							view = this.mInflater.inflate(R.layout.doorbell_screen_tab_history_item, null);
							break;
						default:
							if (utils.DEBUG) Log.e(TAG, "Invalid media type");
							return null;
					}
				}
				
				
				view.setBackgroundResource(R.drawable.layout_selecter);
				
				// Placeholder name used when a matching doorbell slot has no value; the loop below
				// checks the four configured doorbell id slots.
				String remoteParty = "doorbell";
				int i = 0;
				
				// Show the configured doorbell name when the caller matches a known doorbell id
				for(i = 0;i < 4;i++)
				{
					String mstr = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
					if(mstr.length() > 0 && mstr.equals(NgnUriUtils.getDisplayName(e.getRemoteParty())))
					{
						remoteParty = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], "");
						break;
					}
				}
				
				// The loop ran through all four slots without a break, so the caller is not a
				// configured doorbell. For example, a match in slot 2 breaks with i equal to 2 and
				// uses DEFAULT_DOORBELL_NAME[2].
				if(i == 4)
				{
					remoteParty = strName;
				}
				
				
				if(e != null){
					switch(e.getMediaType()){
						case AudioVideo:
						case Audio:
							{
								final ImageView ivPreview = ((ImageView)view.findViewById(R.id.screen_tab_history_item_av_preview));
								
								
								final ImageView ivDel = ((ImageView)view.findViewById(R.id.screen_tab_history_item_del));
								// In delete mode, each row shows a selected or unselected marker
								// from the event's own mark; outside delete mode the marker is
								// hidden.
								if(mDelete)
								{
									ivDel.setVisibility(View.VISIBLE);
									if(e.getDel())
									{
										ivDel.setImageResource(R.drawable.delselect);
									}
									else
									{
										ivDel.setImageResource(R.drawable.delunselect);
									}
								}
								else
								{
									ivDel.setVisibility(View.INVISIBLE);
								}	
								
								TextView tvRemote = ((TextView)view.findViewById(R.id.screen_tab_history_item_av_textView_remote));
								TextView tvDate = ((TextView)view.findViewById(R.id.screen_tab_history_item_av_textView_date));
								TextView tvFlag = ((TextView)view.findViewById(R.id.screen_tab_history_item_av_textView_flag));
								TextView tvType = ((TextView)view.findViewById(R.id.screen_tab_history_item_av_imageView_type));
								
								tvFlag.setVisibility(View.INVISIBLE);
								String date = DateTimeUtils.getFriendlyDateString(new Date(e.getStartTime()));
								
								tvDate.setText(date);
								tvDate.setTextSize(14);
								tvDate.setTextColor(Color.rgb(0, 0, 0));
								tvRemote.setText(remoteParty);
								tvRemote.setTextColor(Color.rgb(0, 0, 0));
								tvRemote.setTextSize(16);
								// The bitmap comes from AsyncLoadedImage; events whose picture was
								// not found or not yet decoded show the idle icon.
								Bitmap b = e.getBitmap();
								if (b != null) {
									ivPreview.setImageBitmap(b);
								}else{
									ivPreview.setImageResource(R.drawable.idle_icon);
								}
								// Alarm and AlarmRject also show the flag text, and SomeEvent
								// shows the callid itself in place of a status label.
								switch(e.getStatus()){
									case Outgoing:
									     tvType.setText( NgnApplication.getContext().getResources().getString(R.string.incall_outgoing));
									     break;
									case Incoming:
										tvType.setText( NgnApplication.getContext().getResources().getString(R.string.incall_income));
									     break;
									case Missed:
									case Failed:
										tvType.setText( NgnApplication.getContext().getResources().getString(R.string.incall_reject));
									     break;
									case UnlockDoor:
				    					 tvType.setText( NgnApplication.getContext().getResources().getString(R.string.btn_text_dial_doorbell));
										 break;				    					 
									case Alarm:
										tvFlag.setVisibility(View.VISIBLE);
				    					 tvType.setText( NgnApplication.getContext().getResources().getString(R.string.incall_income));
										 break;
									case AlarmRject:
										tvFlag.setVisibility(View.VISIBLE);
				    					 tvType.setText( NgnApplication.getContext().getResources().getString(R.string.incall_reject));
										 break;
									case SomeEvent:
										
										tvType.setText(e.getCallid());
										
										
									     break;
								}
								break;
							}
						default:
							break;
					}
				}
				return view;
			}
			return null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mHistorytService.isLoading()){
			Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
		}
	}

	private final AdapterView.OnItemClickListener mOnItemListViewClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (utils.DEBUG) Log.d(TAG, "onItemClick");
			final NgnHistoryEvent e = mAdapter.getItem(position);

			// In delete mode, a tap only flips this event's mark and redraws the list.
			if(mDelete == true)
			{
				if(e.getDel())
				{
					e.setDel(false);
				}
				else
				{
					e.setDel(true);
				}
				
				mAdapter.notifyDataSetChanged();
			}
			else
			{
					// Otherwise, an event with a callid longer than one character either opens its
					// stored picture or starts downloading it.
					if(e.getCallid().length() > 1)
					{
						try {
							String path = CAMERA_DOORBELL_PREVIEW_SAVEDIR + File.separator + e.getCallid() + ".jpeg";
	    				    BitmapFactory.Options options = new BitmapFactory.Options();  
							String directory = CAMERA_DOORBELL_PREVIEW_SAVEDIR + File.separator;
							File filedir = new File(directory);
							// Creates the preview folder so that a download has somewhere to
							// write.
							if (!filedir.exists()) {
								filedir.mkdirs();
							}
								  
							File target = previewFile(e.getCallid());
							if (target == null) {
								return;
							}
							// downFile reads this field to know which file to write.
							file_download = target;
							// A local file must be larger than 3000 bytes to count as present; a
							// smaller or missing file triggers the download below.
							if (file_download.exists()
									&& getFileSize(file_download) > 3000) {
								String temstr = e.getCallid() + ".jpeg";
								int maxsize = imgs.size();
								// Finds this file's position in imgs, and the browser gets that
								// position plus the whole list, so it starts at this picture; a
								// name absent from imgs opens nothing.
								for(int i = 0;i < maxsize;i++)
								{
									if(temstr.equals(imgs.get(i)))
									{
										if(mLoadComplete)
										{
											NgnConfigurationEntry.PHOTO_DIR = CAMERA_DOORBELL_PREVIEW_SAVEDIR;
        									mScreenService.show(ImageBrowseActivity.class, null,String.valueOf(i),imgs);
										}
										else
										{
											toastShow(getString(R.string.text_please_wait));
										}
										break;
									}
								}
							} else {
								if (utils.DEBUG) Log.d(TAG, "file not exit");
								String device_id = NgnUriUtils.getDisplayName(e.getRemoteParty());
								// The URL is PIR_SERVER, then the remote party's display name as
								// the device id, then "/<callid>.jpeg".
								downFile(PIR_SERVER+device_id+"/"+e.getCallid()+ ".jpeg");
								
								toastShow(getString(R.string.text_downloading));
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
			}
		}
	};
	private File file_download = null;
	/**
	 * Built once, when the screen object is created, from the configured server domain and port
	 * 8080.
	 */
	String PIR_SERVER = "http://"+NgnConfigurationEntry.HTTP_SERVER_DOMAIN+":8080/jspsmartupload/PreviewFile/";
	
	private final AdapterView.OnItemLongClickListener mOnItemListViewLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Enters delete mode and shows the title-bar controls; returning false reports the
			// long press as not handled.
			mDelete = true;
			
			mOption.setVisibility(View.VISIBLE);
			mSelectAll.setVisibility(View.VISIBLE);			
			mCancel.setVisibility(View.VISIBLE);
			
			mAdapter.notifyDataSetChanged();
			return false;
		}
	};
	
	/**
	 * Walks the adapter's events on a background thread. For each event whose preview file exists,
	 * it decodes a 320x240 thumbnail into the event and appends the file name to imgs. Each
	 * picture found triggers a progress update, so the list redraws on the main thread as
	 * thumbnails arrive; onPostExecute then marks the load complete.
	 */
	class AsyncLoadedImage extends AsyncTask<Object, NgnHistoryEvent, Object>{			
		@Override
		protected Object doInBackground(Object... params) {
			mLoadComplete = false;
			int index;
			// Reads the adapter's count and items from the background thread while the main thread
			// may redraw the same list.
			for(index = 0;index < mAdapter.getCount() ;index++){
				final NgnHistoryEvent e = mAdapter.getItem(index);
				if(e.getCallid().length() > 1)
				{
					try {
						String path = CAMERA_DOORBELL_PREVIEW_SAVEDIR
								+ File.separator + e.getCallid() + ".jpeg";
					    BitmapFactory.Options options = new BitmapFactory.Options();  
					    
									File file_dr = previewFile(e.getCallid());
									if (file_dr != null && file_dr.exists()) {
										Bitmap b = getImageThumbnail(file_dr.getPath(), 320,240);
										if(b != null){
											e.mBitmap = b;
											imgs.add(e.getCallid() + ".jpeg");
											publishProgress(e);
										}
									}
									
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}		
			}
			return null;
		}
		
		@Override
		public void onProgressUpdate(NgnHistoryEvent... value) {
			addImage();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mLoadComplete = true;
		}
	}
	
	
	public static Intent getImageFileIntent(File file) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "image/*");
		return intent;
	}
	
	void downFile(final String url) {
		if (utils.DEBUG){ Log.d(TAG, "file url="+url);}
		// The file is taken now: a later tap sets file_download again while this download runs.
		final File file = file_download;
		// The network request runs on its own thread, so the click handler returns at once.
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

					 fileOutputStream = new FileOutputStream(file);
					
					// Copies the response body into the file in 1024-byte chunks until read
					// returns -1.
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						fileOutputStream.write(buf, 0, ch);
						count += ch;
					}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					
					// Files of 3000 bytes or less are treated as a failed download
					if (getFileSize(file) > 3000) {
						if (utils.DEBUG){ Log.d(TAG, "file download");}
						// The receiver registered in onCreate handles this by showing the screen
						// again.
						Intent intent = new Intent(REFRESH_DOCUMENT2);
			            NgnApplication.getContext().sendBroadcast(intent);
						
					} else {
						toastShow(getString(R.string.text_file_no_exist));
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Resolves <preview folder>/<callid>.jpeg and returns null unless its canonical path still
	 * starts with the folder's canonical path plus a separator. For example, a callid of "../x"
	 * resolves to DoorBell/x.jpeg and is refused.
	 */
	private File previewFile(String callid) throws IOException {
		File base = new File(CAMERA_DOORBELL_PREVIEW_SAVEDIR);
		File f = new File(base, callid + ".jpeg");
		if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			return null;
		}
		return f;
	}
	
	/**
	 * Returns 0 for a missing file, and otherwise the byte count that FileInputStream.available()
	 * reports; callers compare the result with 3000.
	 */
	private static long getFileSize(File f) throws Exception {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			size = fis.available();
			if(utils.DEBUG)Log.i("ZXS", "size= " + size);
		} 
		return size;
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for SELECT_CONTENT with a selected event sends anything; the
		// content URI is turned into a path by the base screen's getPath.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode){
				case SELECT_CONTENT:
					if (mSelectedEvent != null){
						final Uri selectedContentUri = data.getData();
						final String selectedContentPath = super.getPath(selectedContentUri);
						DoorbellScreenFileTransferView.sendFile(mSelectedEvent.getRemoteParty(), selectedContentPath);
					}
					break;
			}
		}
	}
	
	@Override
	public boolean hasMenu() {
		// Returns false, so this screen reports that it has no menu even though createOptionsMenu
		// adds the clear item.
		return false;
	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		menu.add(0, MENU_CLEAR_HISTROY, 0, this.getResources().getString(R.string.text_clear_calllog));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The clear item asks the history service to clear its events, and the method returns true
		// for any item.
		switch (item.getItemId()) {
			case MENU_CLEAR_HISTROY:
				mHistorytService.clear();
				break;
		}
		return true;
	}
}
