/*
 * Shows a file browser over a doorbell media folder chosen from the launching intent's "flag"
 * extra, and also runs one of two follow-up flows that the same extra can request. A "search"
 * request posts a same-day video search for a device. When the broadcast answer arrives, a
 * multi-select dialog lists the files that are not on disk yet and sends the chosen ones to the
 * native service for download. A "pirvideo" request asks whether to fetch one clip over HTTP on a
 * worker thread into the press save directory. Timed work and worker results reach the UI as
 * message codes dispatched by mHandler on the main thread.
 */
package cn.lanvofen.doorbell;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvofen.filebrowser.views.FileListView;
import com.lanvofen.lib.android.java.controls.IViewController;
import com.lanvofen.lib.android.java.controls.ViewController;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DateTimePickDialogUtil;
import com.ralvavel.doorbell.DoorbellApplication;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.screen.BaseScreen;
import com.ralvavel.doorbell.screen.DoorbellScreenAbout;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenTabHistory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DocumentActivity extends BaseScreen implements IViewController {
    private static final String TAG = DocumentActivity.class.getCanonicalName();
    
    /**
     * Action of the broadcast that answers a video search; its "searchrsp" extra holds
     * colon-separated file names, or "error".
     */
    private static final String SEARCH_VIDEO_RSP = "com.ralvavel.doorbell.searchvideorsp";
    /**
     * Action that reopens this screen on the timed-photo folder when its "flag" extra is "jpeg",
     * and on the video folder otherwise.
     */
    public final static String REFRESH_DOCUMENT = "com.ralvavel.doorbell.refresh.document";
    
    /**
     * Message codes for mHandler: onCreate posts SHOW_PIRVIDEO_DIA and AUTO_SEARCH with a delay,
     * and the download thread posts DOWNLOAD_COMPLETE and DOWNLOAD_FAILED.
     */
    public static final int SHOW_PIRVIDEO_DIA = 1;
    public static final int DOWNLOAD_COMPLETE = 2;
    public static final int AUTO_SEARCH = 3;
    public static final int DOWNLOAD_FAILED = 4;
    
    /**
     * Base URL for single-clip downloads; doShowPirvideoDia appends device, date and file name,
     * separated by slashes.
     */
    public static final String PIR_SERVER = "http://"+NgnConfigurationEntry.HTTP_SERVER_DOMAIN+":8080/jspsmartupload/UploadFile/";
    
    private BroadcastReceiver mBroadCastRecv;
    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    
    /**
     * Static, so one toast is shared by every instance and a new message replaces the text instead
     * of queuing another toast.
     */
    private static Toast mToast;
    private FileListView flv;
    private ViewController rootVc;
    public ProgressDialog pBar;
    
    String device_id;
    private String device = null;
    private String date = null;
    private String filename = null;
    /**
     * Static; doAutoSearchVideos sets it to the current day as yyyy_MM_dd, and both the local name
     * check and the download request read it.
     */
    static public String search_date;
    
    /**
     * Names shown in the search dialog, with the same indexes as the dialog's selection flags.
     */
    String sArraySub[] = null;

    private String mypath = DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR;
    
	/**
	 * Created on the main thread, so every case below runs on the UI thread even when the download
	 * thread posts the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case SHOW_PIRVIDEO_DIA:
					doShowPirvideoDia();
					break;
				case DOWNLOAD_COMPLETE:
					doDownloadComplete();
					break;
				case AUTO_SEARCH:
					doAutoSearchVideos();
					break;
				case DOWNLOAD_FAILED:
					// pBar is always assigned in doShowPirvideoDia before downFile starts, so it
					// exists when a failure arrives.
					pBar.cancel();
					toastShow(getString(R.string.download_error));
					break;
			}
		}
	};

    public DocumentActivity() {
        super(SCREEN_TYPE.DOCUMENT_ACTIVITY, TAG);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The extra is either "dir", "dir:search:deviceId" or "dir:pirvideo:device:date:file"; for
        // example, "/x:search:D1" gives mypath "/x" and device_id "D1".
        mypath = this.getIntent().getStringExtra("flag");
        if(utils.DEBUG)
        	Log.i(TAG, "onCreate  path="+mypath);
        
        String sArray[] = null;
        if(mypath == null) {
        	// With no extra, the folder last chosen through FOLDER_SHOW_PICTURE is used; length >
        	// 1 skips empty or one-character settings.
        	if(NgnConfigurationEntry.FOLDER_SHOW_PICTURE && NgnConfigurationEntry.PHOTO_DIR.length() > 1) {
        		mypath = NgnConfigurationEntry.PHOTO_DIR;
        	} else if(NgnConfigurationEntry.FOLDER_SHOW_PICTURE==false && NgnConfigurationEntry.VIDEO_DIR.length() > 1) {
        		mypath = NgnConfigurationEntry.VIDEO_DIR;
        	} else {
        		mypath = DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR;
        	}
        } else {
        	sArray = mypath.split(":");
        	if(sArray[0].length() > 0) {
        		mypath = sArray[0];	// video  or photo dir
        	}
        	// 1: "search"   2: deviceid
        	if(sArray.length == 3 && sArray[1].equals("search")) {
        		device_id = sArray[2];
        		mHandler.removeMessages(AUTO_SEARCH);
        		// The search is posted rather than run here, so onCreate finishes first;
        		// removeMessages leaves at most one search pending.
        		mHandler.sendEmptyMessageDelayed(AUTO_SEARCH, 200);
        	} else if(sArray.length == 5 && sArray[1].equals("pirvideo")) {
        		if(sArray[2] != null && sArray[2].length() > 0) 
        			device = sArray[2];
        		if(sArray[3] != null && sArray[3].length() > 0) 
        			date = sArray[3];
        		if(sArray[4] != null && sArray[4].length() > 0) 
        			filename = sArray[4];
        	}
        }
        

        flv = new FileListView(this, this,mypath);
        flv.setRootPath(mypath);
        
        // Calls the override below, which builds rootVc; the next statement needs rootVc, so this
        // order must stay.
        setContentView(flv);
        
        this.getRootViewController().navigateTo.add(flv.navigateToListener);
        
		// The dialog later builds its URL from the device, date and filename parsed above.
		if(sArray != null && sArray.length == 5) {
			mHandler.removeMessages(SHOW_PIRVIDEO_DIA);
			mHandler.sendEmptyMessageDelayed(SHOW_PIRVIDEO_DIA, 300);
		}
		
		// Opening this screen clears the visitor-news counter and saves it; a failed commit is
		// only logged.
		NgnConfigurationEntry.VisitorNews = 0;
		DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.VICTORY_NEWS, NgnConfigurationEntry.VisitorNews);
		if(!DoorbellEigine.getInstance().getConfigurationService().commit()) {
			if(utils.DEBUG)
				Log.e(TAG, "Failed to Commit() configuration");
		}
        
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
        	public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(SEARCH_VIDEO_RSP)) {
					String result = intent.getStringExtra("searchrsp");
					// An empty or "error" result, and every other dead end below, shows the same
					// no-videos toast.
					if(result.length() != 0 &&  !result.equals("error")) {
						String sArray[] = result.split(":");
						if(sArray.length >= 1) {
							String searchstr="";
							try {
								// On IOException searchstr stays empty, which falls into the
								// no-videos branch.
								searchstr = getUnReadFile(sArray);
							} catch(IOException e) {
								e.printStackTrace();
							}
							if(searchstr.length() > 0) {
								// getUnReadFile ends each name with a colon, and split drops the
								// trailing empty field, so "a:b:" gives two names.
								sArraySub= searchstr.split(":");
								if(sArraySub.length >= 1) {				
									final boolean[] defaultSelectedStatus = new boolean[sArraySub.length]; 
									for(int i=0; i < defaultSelectedStatus.length; i++) {
										defaultSelectedStatus[i] = false;
									}
									// One builder per dialog; pressing download appends every
									// checked name followed by a colon.
									final StringBuilder sb = new StringBuilder();
									new AlertDialog.Builder(DocumentActivity.this).setTitle(getResources().getString(R.string.text_search_oneday_video)).setMultiChoiceItems(sArraySub, defaultSelectedStatus, new DialogInterface.OnMultiChoiceClickListener() {
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									         defaultSelectedStatus[which] = isChecked;
										 }
									}).setPositiveButton(getResources().getString(R.string.text_download), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										       for(int i=0; i<defaultSelectedStatus.length; i++) {
										           if(defaultSelectedStatus[i])
										        	   sb.append(new StringBuilder(sArraySub[i]+":").toString());
										       }
										       // With "a" and "c" checked, the request carries
										       // "a:c:" for device_id and search_date.
										       NativeService.sendDownloadSearchVideo(DocumentActivity.this, device_id,search_date,sb.toString());
										}
									}).setNegativeButton(getResources().getString(R.string.text_cancel), null).show();
								} else {
									toastShow(getResources().getString(R.string.search_video_none));
								}
							} else {
								toastShow(getResources().getString(R.string.search_video_none));
							}
						} else {
							toastShow(getResources().getString(R.string.search_video_none));
						}
					} else {
						toastShow(getResources().getString(R.string.search_video_none));
					}		
				} else if(intent.getAction().equals(REFRESH_DOCUMENT)) {
					String result = intent.getStringExtra("flag");
					// A missing extra counts as "not jpeg" and opens the video folder.
					if(result != null &&  result.equals("jpeg")) {
						picturebuttonlistener(null);
					} else {
						videobuttonlistener(null);
					} 
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SEARCH_VIDEO_RSP);
		intentFilter.addAction(REFRESH_DOCUMENT);
		registerReceiver(mBroadCastRecv, intentFilter);
    }
    
    // 获取未读录像列表
    protected String getUnReadFile(String[] dataname) throws IOException {
		// Returns the search results that have no local copy, as names each followed by a colon.
		// The lookup uses the currently selected doorbell's folder, which doAutoSearchVideos
		// points at device_id when it finds a match.
		StringBuilder sbUnread = new StringBuilder();
		String device_name = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
		String directort = new StringBuilder(DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR+File.separator+device_name+File.separator).toString();
		
		for(int i=0; i < dataname.length; i++) {
			
			// 判断是否是定时拍照文件
			if(!dataname[i].contains("jpeg")) {
				// Names without "jpeg" are looked up in the press folder, and the rest in the
				// timed-photo folder; for example, "x.jpeg" is checked under
				// CAMERA_MASTER_TIC_SAVEDIR/<bell>/.
				directort = new StringBuilder(DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR+File.separator+device_name+File.separator).toString();
			} else {
				directort = new StringBuilder(DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR+File.separator+device_name+File.separator).toString();
			}
		
			File file_dir = new File(directort);
			// A missing folder means nothing was downloaded yet, so the name counts as unread.
			if(!file_dir.exists()) {
				sbUnread.append(new StringBuilder(dataname[i]+":").toString());
			} else {
				// Local copies are named "<search_date>-<name>", the same form getOutputMediaFile
				// writes.
				String searchfilename = new StringBuilder(search_date+"-"+dataname[i]).toString(); 
				File file = new File(file_dir,searchfilename);
				if(!file.exists()) {
					sbUnread.append(new StringBuilder(dataname[i]+":").toString());
				}
			}
		}
		return sbUnread.toString();
	}
    
    public ViewController getRootViewController() {
        return rootVc;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        if(utils.DEBUG) 
			Log.i(TAG,"onStart++++++");
		
		KeyguardManager keyguardManager = DoorbellApplication.getKeyguardManager();
		if(keyguardManager != null) {
			// The keyguard lock is created once and reused, and the keyguard is disabled only
			// while it is actually showing.
			if(mKeyguardLock == null) {
				mKeyguardLock = keyguardManager.newKeyguardLock(TAG);
			}
			if(keyguardManager.inKeyguardRestrictedInputMode()) {
				mKeyguardLock.disableKeyguard();
			}
		}
		
		PowerManager powerManager = DoorbellApplication.getPowerManager();
		if(powerManager != null) {
			if(mWakeLock == null) {
				// SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on at once;
				// ON_AFTER_RELEASE keeps it on briefly after release.
				mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP |
						PowerManager.ON_AFTER_RELEASE, TAG);
				if(mWakeLock != null) {
					mWakeLock.acquire();
				}
			}
		}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		if(utils.DEBUG) 
			Log.i(TAG,"onPause +++++");
		// Releasing a reference-counted wake lock that is not held throws, hence the isHeld check.
		if(mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}	
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		
		if(utils.DEBUG) 
			Log.i(TAG,"onStop+++++");
		if(mKeyguardLock != null) {
			// Undoes the disableKeyguard from onStart.
			mKeyguardLock.reenableKeyguard();
		}
	}

    @Override
    public void setContentView(View view) {
        // Every view set here is wrapped in a new ViewController, and its view stack is what gets
        // displayed; rootVc backs the push, pop and top-controller calls.
        rootVc = new ViewController(view);
        super.setContentView(rootVc.getViewStack());
    }
    
    @Override
    public void pushViewController(final ViewController c, boolean animated) {
        this.getRootViewController().pushViewController(c, animated);
    }

    @Override
    public void popViewController(boolean animated) {
        this.getRootViewController().popViewController(animated);
    }
    
    @Override
    protected void onDestroy() {
        if(utils.DEBUG) 
			Log.i(TAG,"onDestroy++++++");
        
		// Stops the file list's background loading before the activity is torn down.
		flv.cancelAsyncLoad();
		
		if(mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = null;
		
		// The receiver registered in onCreate is unregistered, and the field is cleared so it
		// cannot be unregistered twice.
		if(mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		
        super.onDestroy();
    }
    
    public boolean onVolumeChanged(boolean bDown){
		if(utils.DEBUG) 
			Log.i(TAG,"onVolumeChanged+++");
        
        // Returning false reports the volume key as not handled here.
        return false;
    }
	
	/**
	 * Back is swallowed; the screen is left through the back and home listeners, which show the
	 * home screen.
	 */
	@Override
    public void onBackPressed() {
		// do nothing
	}
	
	// 自动搜索录像列表
	private void doAutoSearchVideos() {

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		// For example, a Calendar day formats as "yyyy_MM_dd" with underscores, the form used for
		// both local names and the search request.
		search_date = sdf.format(cal.getTime());
		
		// Scans four doorbell slots, and a slot whose id equals device_id becomes the selected
		// doorbell; with no match the selection is left unchanged.
		for(int j=0; j<4; j++) {
			String mTmpstr = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
			if( mTmpstr.length() > 0 &&  mTmpstr.equals(device_id)) {
				NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = j;
				break;
			}
		}
		
		// The answer comes back asynchronously as a SEARCH_VIDEO_RSP broadcast.
		NativeService.sendSearchVideo(NgnApplication.getContext(), device_id, search_date);		
	}

    private void onScreenBack() {
    	mScreenService.show(DoorbellScreenHome.class);
    }
    
    public void popTopViewController(boolean animated) {
    	// Pops through the controller just below the top one.
    	this.getTopViewController().getPrevious().popViewController(animated);
    }
    
    public ViewController getTopViewController() {
    	return this.getRootViewController().getTopViewController();
    }
    
    public void picturebuttonlistener(View target) {
    	// -1 means no doorbell is selected; a selected slot with an empty id gets the same toast.
    	if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL==-1) {
    		toastShow(getString(R.string.string_add_doorbell_first));
    	} else if(DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "").length()>0) {
   
    		String bellname = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
			// Opens this screen again on the selected doorbell's timed-photo folder, after
			// switching FOLDER_SHOW_PICTURE to pictures.
			String path = new StringBuilder(DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR+File.separator+bellname).toString();
			NgnConfigurationEntry.FOLDER_SHOW_PICTURE = true;
			mScreenService.show(DocumentActivity.class, null, path);
    	} else {
    		toastShow(getString(R.string.string_add_doorbell_first));
    	}
    }
    
    public void videobuttonlistener(View target) {
    	if(utils.DEBUG)
    		Log.i(TAG, "videobuttonlistener+++");

    	if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL==-1) {
    		toastShow(getString(R.string.string_add_doorbell_first));
    	} else if(DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "").length()>0) {

			String bellname = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
			// Same as the picture case, but for the press folder with FOLDER_SHOW_PICTURE set to
			// videos.
			String path = new StringBuilder(DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR+File.separator+bellname).toString();
			NgnConfigurationEntry.FOLDER_SHOW_PICTURE = false;
			mScreenService.show(DocumentActivity.class, null, path);
    	} else {
    		toastShow(getString(R.string.string_add_doorbell_first));
    	}
    }
    
    public void backbuttonlistener(View target) {
    	onScreenBack();
    }
    
    public void backtextlayoutlistener(View target) {
    	onScreenBack();
    }
    
    public void homelayoutlistener(View target) {
    	mScreenService.show(DoorbellScreenHome.class);
    }
    
    public void sysHistorylayoutlistener(View target) {
    	mScreenService.show(DoorbellScreenTabHistory.class);
    }
    
    public void sysVideoslayoutlistener(View target) {
    	// do nothing
    }
    
    public void sysAboutlayoutlistener(View target) {
    	mScreenService.show(DoorbellScreenAbout.class);
    }
    
	private EditText startDateTime, endDateTime;
	private String initStartDateTime = "";
	private String initEndDateTime = "";
    
    // 日历搜索
    public void searchbuttonlistener(View target) {
    	// Runs only when a doorbell is selected and its DOORBELL_PWD_ERROR flag is true; device_id
    	// is refreshed so the receiver's download request uses this doorbell.
    	if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
	  		if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
	  			device_id = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
	  			DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(DocumentActivity.this,initEndDateTime);
	  			dateTimePicKDialog.dateTimePicKDialog(device_id);
	    	} else {
	    		toastShow(getResources().getString(R.string.string_pwd_error));
	    	}
    	}
    }
    
    private void doShowPirvideoDia() {
    	AlertDialog.Builder normalDia = new AlertDialog.Builder(DocumentActivity.this);
		normalDia.setIcon(R.drawable.home_logo);
		normalDia.setTitle(getResources().getString(R.string.title_pirvideo));
		normalDia.setMessage(getResources().getString(R.string.content_pirvideo));
		// Not cancelable, so the user must press OK or cancel.
		normalDia.setCancelable(false); 		
		normalDia.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog,int which) {
					// A new progress dialog is built for each download; downFile shows it, and the
					// handler dismisses it.
					pBar=new ProgressDialog(DocumentActivity.this);
					pBar.setTitle("正在下载");
					pBar.setMessage("\u8bf7\u7a0d\ufffd?..");
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.setCancelable(false);
					// For example, device "D1", date "d" and filename "f.mp4" give PIR_SERVER +
					// "D1/d/f.mp4".
					downFile(PIR_SERVER+device+"/"+date+"/"+filename);
				}
		});
		normalDia.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// do nothing 
				}
		});
		normalDia.create().show();
    }
    
    /**
     * True for ".", ".." and any name containing '/' or the platform separator; null returns
     * false.
     */
    private static boolean isPathNavigation(String name) {
    	if(name == null) {
    		return false;
    	}
    	return name.equals(".") || name.equals("..")
    			|| name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0;
    }
    
    /**
     * Builds <press save dir>/<device>/<date>-<filename>, where the Videos tab lists it, and creates
     * the directory and an empty file when they are missing. An existing file is reused, and the
     * output stream truncates it.
     */
    protected File getOutputMediaFile() throws IOException {
    	// Each of the three parts is checked before they are joined into a path, so none can climb
    	// out of or nest inside the save folder.
    	if(isPathNavigation(device) || isPathNavigation(date) || isPathNavigation(filename)) {
    		throw new IOException("Invalid media file name");
    	}
    	String directort = DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR+File.separator+device+File.separator;
		file_dr = new File(directort);
		if(!file_dr.exists()) {
			file_dr.mkdirs();
		}
		// For example, device "D1", date "d" and filename "f.mp4" give <press dir>/D1/d-f.mp4.
		file_video = new File(file_dr,date+"-"+filename);
		if(!file_video.exists()) {
			file_video.createNewFile();
		}
		
		return file_video;
	}
    
    /**
     * Last directory and file built by getOutputMediaFile; nothing else writes them.
     */
    private File file_dr = null;
    private File file_video = null;
    
    /**
     * The request runs on a new thread. Completion and failure are posted through mHandler so that
     * pBar is dismissed on the main thread.
     */
    void downFile(final String url) {
    	pBar.show();
    	new Thread() {
    	public void run() {
    	HttpClient client = new DefaultHttpClient();
    	HttpGet get = new HttpGet(url);
    	HttpResponse response;
    	try {
			response = client.execute(get);
			// A non-200 status becomes an IOException, so it reaches the DOWNLOAD_FAILED path like
			// any network error.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
			}
	    	HttpEntity entity = response.getEntity();
	    	InputStream is = entity.getContent();
	    	FileOutputStream fileOutputStream = null;
	    	if(is != null) {
	    		// The output file is created only after a 200 response with content; an invalid
	    		// name throws from getOutputMediaFile and also ends as DOWNLOAD_FAILED.
	    		fileOutputStream = new FileOutputStream(getOutputMediaFile());
	    		// Copies in 1024-byte chunks until read returns -1, writing exactly the bytes each
	    		// read returned.
	    		byte[] buf = new byte[1024];
	    		int ch = -1;
	    		int count = 0;
	    		while((ch = is.read(buf)) != -1) {
	    			fileOutputStream.write(buf, 0, ch);
	    			count += ch;
	    		}
	    	}
	    	
	    	fileOutputStream.flush();
	    	if(fileOutputStream != null) {
	    		fileOutputStream.close();
	    	}
	    	
	    	// removeMessages keeps at most one completion pending.
	    	mHandler.removeMessages(DOWNLOAD_COMPLETE);
	    	mHandler.sendEmptyMessage(DOWNLOAD_COMPLETE);   	
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}
    	}
    	}.start();
	} 
    
    private void ShowPirvideoDownloadComplete() {    	
    	AlertDialog.Builder normalDia = new AlertDialog.Builder(DocumentActivity.this);
		normalDia.setIcon(R.drawable.home_logo);
		normalDia.setTitle(getResources().getString(R.string.title_pirvideo));
		normalDia.setMessage(getResources().getString(R.string.pirvideo_download_complete));
		normalDia.setCancelable(false); 		
		normalDia.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog,int which) {
					// do nothing
				}
		});
		normalDia.create().show();
    }
    
    void doDownloadComplete() {
    	// Runs on the main thread through mHandler: it dismisses the spinner, then shows the
    	// completion notice.
    	pBar.cancel();
    	ShowPirvideoDownloadComplete();
    }
    
	private void toastShow(String mtoast) {
		// The toast is built with the application context, and later calls only swap its text and
		// show it again.
		if(null==mToast) {
			mToast = Toast.makeText(NgnApplication.getContext(), mtoast, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mtoast);
		}
		mToast.show();
	}
}
