/*
 * Runs the settings and about menu screen. Most layout click handlers either open another screen
 * through mScreenService or flip stored configuration flags, such as the log switch and no-disturb
 * mode across four doorbell slots. Other handlers clear the storage root or log out and exit. The
 * version check starts in onUpdateClick, which sets the static mgetRec flag and requests ver.json.
 * The broadcast receiver accepts one SERVER_VERSION_DATA reply while that flag is set and passes
 * it through mHandler to doVersionCheck, and the update dialog can then start downFile, whose
 * worker thread posts back to the main thread to launch the package installer.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.Utils.NetworkTool;
import com.ralvavel.doorbell.Utils.UpdateConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoorbellScreenAbout extends BaseScreen implements OnChangedListener {
	private final static String TAG = DoorbellScreenAbout.class.getCanonicalName();

	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;

	/**
	 * Broadcast actions the receiver in onCreate listens for; a SERVER_VERSION_DATA intent carries
	 * the version JSON in the "serververrsp" extra.
	 */
	public static final String ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.onlinestatechange";
	public static final String SERVER_VERSION_DATA = "com.ralvavel.doorbell.serververdata";
	private BroadcastReceiver mBroadCastRecv;


	/**
	 * Static, and set to true only when the exit dialog is confirmed; nothing in this class sets
	 * it back to false.
	 */
	public static boolean exitaction = false;
	
	/**
	 * The no-argument constructor binds to the looper of the thread that builds the screen;
	 * downFile's worker thread posts its UI work through it.
	 */
	private Handler handler = new Handler();

    /**
     * Filled by getServerVerCode from the server JSON; a parse failure sets them to -1 and "".
     */
    private int newVerCode = 0;
    private String newVerName = "";    
    
    public static final int MSG_UPDATE_VERSION		= 1;

    /**
     * Replaced by a new dialog on each check and each download; only the download one is shown, in
     * downFile.
     */
    public ProgressDialog pBar;

    private ImageView mPushIcon;

    /**
     * Static and reused, so a quick second message replaces the text of the visible toast instead
     * of queuing another one.
     */
    private static Toast mToast;
    /**
     * Static flag meaning a version check started from this screen is waiting for its reply; it
     * gates the receiver and is exposed through getAboutUpdateClick.
     */
    private static boolean mgetRec = false;

    /**
     * Counts taps on the about row; every fifth tap toggles logging and resets it to 0; it lives
     * only as long as this instance.
     */
    private int ticktimes = 0;

	public DoorbellScreenAbout() {
		super(SCREEN_TYPE.DOORBELL_ABOUT, TAG);
		
		// Both services are fetched once, in the constructor, before onCreate runs.
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_about);

        UpdateConfig.getVerName(DoorbellScreenAbout.this);
        
        mPushIcon = (ImageView)findViewById(R.id.push_icon);
		// The default of true keeps the push icon visible unless the setting has been stored as
		// false.
		boolean mshowpush = (boolean) DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
		if(mPushIcon != null && mshowpush == false){
			mPushIcon.setVisibility(View.GONE);
		}	        

        // Broadcast receiver
        mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if(SERVER_VERSION_DATA.equals(action)){
					// Only the first reply after a click is handled; clearing the flag makes any
					// repeat broadcast be ignored until the next update click.
					if(mgetRec){
						mgetRec = false;
						String value = intent.getStringExtra("serververrsp");
						// The JSON string travels as msg.obj (arg1 and arg2 are unused) and is
						// unpacked in mHandler's MSG_UPDATE_VERSION case.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_VERSION, 0, 0, value));
					}
				}
				else if (ONLINE_STATE_CHANGE.equals(action)){
					updateView();
				}
			}
        };

        // Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SERVER_VERSION_DATA);
        intentFilter.addAction(ONLINE_STATE_CHANGE);
        // Stays registered until onDestroy, so online-state changes refresh the icon while the
        // screen exists.
        registerReceiver(mBroadCastRecv, intentFilter);
	}

	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		
		// Unregistering a receiver twice throws IllegalArgumentException, so the field is nulled
		// after the first call.
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);	
			mBroadCastRecv = null;
		}
		// Clears the static pending flag so a reply that arrives after this screen is gone is not
		// picked up by a later instance.
		mgetRec = false;
		
		super.onDestroy();
	}

	/**
	 * Only hides the icon; if the setting later turns back to true, the icon is not shown again
	 * here.
	 */
	private void updateView(){
		boolean mshowpush = (boolean) DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
		if(mPushIcon != null && mshowpush == false){
			mPushIcon.setVisibility(View.GONE);
		}	     
	}
	
	public void sysSettingslayoutlistener(View target){

	}	
	
	public void homelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenHome.class);	
	}

	public void sysHistorylayoutlistener(View target) {
		mScreenService.show(DoorbellScreenTabHistory.class);	
	}

	public void sysVideoslayoutlistener(View target) {
		// Takes the folder branch only when a doorbell index is selected (>= 0) and that slot
		// holds a non-empty id. For example, id "A1" opens CAMERA_MASTER_TIC_SAVEDIR/A1 in
		// DocumentActivity with FOLDER_SHOW_PICTURE set; otherwise the history detail screen
		// opens.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0 && mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "").length() > 0){
			String bellname = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
			String path = DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR + File.separator  + bellname;
			NgnConfigurationEntry.FOLDER_SHOW_PICTURE = true;
			mScreenService.show(DocumentActivity.class, null, path);	
		}
		else{
			mScreenService.show(DoorbellScreenHistoryDetail.class);
		}
	}

	public void sysAboutlayoutlistener(View target) {
		ticktimes++;
		// On the fifth tap, PHONE_OPEN_LOG flips. The stored default is true, so the first toggle
		// on a device without the key turns logging off.
		if(ticktimes >= 5){
			ticktimes = 0;
			boolean isopen = mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_OPEN_LOG, true);
			if(isopen){
				mConfigurationService.putBoolean(NgnConfigurationEntry.PHONE_OPEN_LOG, false);
				// Commits straight away so the log switch persists even if the screen is closed
				// next.
				mConfigurationService.commit();
				toastShow("LOG" + getString(R.string.text_aleardy_close));
			}
			else{
				mConfigurationService.putBoolean(NgnConfigurationEntry.PHONE_OPEN_LOG, true);
				mConfigurationService.commit();
				toastShow("LOG" + getString(R.string.text_aleardy_open));
			}
		}
	}

	public void addlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenGuide.class);
	}

	public void disturblayoutlistener(View target) {
		onDisturbClick();
	}	

	public void clearresourcelayoutlistener(View target) {
        CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
        builder.setMessage(getResources().getString(R.string.about_clear_prompt));
        builder.setTitle(getResources().getString(R.string.about_clear_resource));
        builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
					// Runs on the main thread after the dialog closes, and deletes the whole
					// DoorbellConfig.ROOT_PATH tree.
					deleteRecordFolder();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
             
        });
        builder.create().show();
	}
	
	/**
	 * delete record folder
	 */
	public void deleteSDCardFolder(File dir) {
		File to = new File(dir.getAbsolutePath());

		dir.renameTo(to);

		if (to.isDirectory()) {
			String[] children = to.list();
			// list() gives null when the path cannot be read; the loop is then skipped, and the
			// final delete fails if the directory still holds entries.
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File temp = new File(to, children[i]);
					
					if (temp.isDirectory()) {
						deleteSDCardFolder(temp);
					} else {
						boolean b = temp.delete();

						if (b == false) {
							Log.d("deleteSDCardFolder", "DELETE FAIL");
						}
					}
				}
			}

			// Its result is ignored, so a directory that could not be emptied simply stays.
			to.delete();
		}
	}

	protected void deleteRecordFolder() throws IOException {

		String directory = DoorbellConfig.ROOT_PATH;
		File file = new File(directory);
		deleteSDCardFolder(file);
	}

	public void aboutpushlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenPush.class);
	}	

	public void testlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenNettest.class);
	}	

	public void feedbacklayoutlistener(View target) {
		mScreenService.show(DoorbellScreenFeedback.class);
	}	

	public void modifyaccountlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenChangeOnliadPwd.class);
	}	
	
    /**
     * Treats no-disturb as one switch over four slots. For example, slots [false, true, false,
     * false] stop the scan at i = 1 with hasdisturb true, so all four are cleared and their PIR
     * alarm is enabled. If no slot has it, all four are set and PIR alarm is disabled. The loops
     * assume both arrays have at least four entries.
     */
    private void onDisturbClick() {
    	boolean hasdisturb = false;
    	for(int i = 0 ; i < 4 ; i ++){
    		hasdisturb = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[i], false);
    		if(hasdisturb){
    			break;
    		}
    	}
    	if(hasdisturb){
    		for(int i = 0 ; i < 4 ; i ++){
    			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[i], false);  
    			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], true);  
    		}
    		// A single commit after all eight puts stores the whole toggle together.
    		mConfigurationService.commit(); 
    		toastShow(getString(R.string.about_disturb) + getString(R.string.text_aleardy_close));
    	}else{
    		for(int i = 0 ; i < 4 ; i ++){
    			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[i], true); 
    			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], false);  
    		}
    		mConfigurationService.commit();     		
    		toastShow(getString(R.string.about_disturb) + getString(R.string.text_aleardy_open));
    	}
    }

    /**
     * Uses the application context so the static toast does not hold this activity.
     */
    private void toastShow(final String mtoast) {
        	if (mToast == null) {
                        mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        	} else {
                        mToast.setText(mtoast);
        	}
        	mToast.show();
        }
    
    
	public void aboutsoftwarelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenAboutSoftware.class);
	}
	public void questionlayoutlistener(View target) {
		onItemQuestion();
	}
	
    private void onItemInstruction() {
        mScreenService.show(DoorbellScreenInstruction.class);
    }
    
    private void onItemQuestion() {
        mScreenService.show(DoorbellScreenQuestion.class);
    }

	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}

  	@Override
	public void OnChanged(View v, boolean CheckState) {
        v.getId();
        
        // commit() returns false on failure; the failure is only logged, and only when utils.DEBUG
        // is on.
        if (!mConfigurationService.commit()) {
			if (utils.DEBUG) Log.e(TAG, "Failed to Commit() configuration");
		}
	}
  	
	public void powerstartlayoutlistener(View target) {
        if (!mConfigurationService.commit()) {
			if (utils.DEBUG) Log.e(TAG, "Failed to Commit() configuration");
		}
	}
	
	public void backgroundrunlayoutlistener(View target) {
        if (!mConfigurationService.commit()) {
			if (utils.DEBUG) Log.e(TAG, "Failed to Commit() configuration");
		}
	}
	
	public void exitlayoutlistener(View target) {
		onExitClick();
	}
	
	public void instructionlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenInstruction.class);
	}
	
	public void versionupdatelayoutlistener(View target) throws Exception {
		onUpdateClick();
	}
	
    private void onScreenBack() {
        super.back();
    }

	public void tonselectlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenToneSelect.class);
	} 
	
	/**
	 * After confirmation, resets the static session state: service start, push registration (kept
	 * when isgooglepush is true), the four first-refresh flags and the home version flag. It then
	 * unregisters SIP if registered, sets SHOW_PHONE_REGISTER, and only then asks the main
	 * activity to exit.
	 */
	private void onExitClick(){
        CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
        builder.setMessage(getResources().getString(R.string.text_exit_ask));
        builder.setTitle(getResources().getString(R.string.btn_text_exit));
        builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (utils.DEBUG) Log.e("TESTER", "onExitClick "); 
                exitaction = true;
                NgnConfigurationEntry.service_start_once = false;
                if(!NgnConfigurationEntry.isgooglepush){
                	NgnConfigurationEntry.pushRegister = false;
                }
                NgnConfigurationEntry.FirstRefreshOnline[0] = false;
                NgnConfigurationEntry.FirstRefreshOnline[1] = false;
                NgnConfigurationEntry.FirstRefreshOnline[2] = false;
                NgnConfigurationEntry.FirstRefreshOnline[3] = false;
                DoorbellScreenHome.mGetVersionInfo = false;
    	        if(mSipService.isRegistered()){
    	        	mSipService.unRegister();
    	        }            
    	    	NgnConfigurationEntry.SHOW_PHONE_REGISTER = true;
    	    	
    	        ((DoorbellMain)getEngine().getMainActivity()).exit();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
             
        });
        builder.create().show();
    }

    
    /**
     * Lets other code see whether an about-screen version check is still waiting for its reply.
     */
    public static boolean getAboutUpdateClick(){
    	return mgetRec;
    }

    /**
     * The flag is set before the request is sent, so the reply cannot arrive while the receiver
     * would still drop it. The return of getContent is not used; the result is only taken in as a
     * SERVER_VERSION_DATA broadcast. The progress dialog is built here but not shown.
     */
    private void onUpdateClick() throws Exception{
	    if (utils.DEBUG) Log.i("TESTER", "onUpdateClick ");
		
	    mgetRec = true;
		pBar = new ProgressDialog(DoorbellScreenAbout.this);   
		pBar.setTitle(getString(R.string.btn_text_update));   
    	pBar.setMessage(getString(R.string.text_please_wait));   
    	pBar.setCancelable(false);   
    	pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		
		NetworkTool.getContent(UpdateConfig.UPDATE_SERVER + "ver.json");
    }    
    
    /**
     * If parsing fails, no dialog appears at all. The comparison is strictly greater: server 12
     * against installed 11 offers the update, and 11 against 11 shows the up-to-date dialog.
     */
    private void doVersionCheck(String verjson){
    	if(getServerVerCode(verjson)){
	    	int vercode = UpdateConfig.getVerCode(this);
	        if (newVerCode > vercode) {
	            doNewVersionUpdate();
	        } else {
	            notNewVersionShow();
	        }
    	}
    }

    private void onDatabaseClick2(){
	    if (utils.DEBUG) Log.i("TESTER", "onDatabaseClick2 ");

	    mHandler.postDelayed(new Runnable()
	    {
	        public void run() 
	        {            
	    	    if (utils.DEBUG) Log.i("TESTER", "onDatabaseClick21 ");
	        }

	    }, 2000);
    }
    private void onDatabaseClick(){
	    RequestParams params = new RequestParams();
	    params.addQueryStringParameter("username", "tester");
	    params.addQueryStringParameter("password", "PASSWORD_PLACEHOLDER");
	     
	    HttpUtils http = new HttpUtils();
	    http.send(HttpRequest.HttpMethod.POST,
	        "http://203.0.113.10:8080/video/testsql1.jsp",
	        params,
	        new RequestCallBack<String>(){
	 
	            @Override
	            public void onStart() {
	            }
	 
	            @Override
	            public void onLoading(long total, long current, boolean isUploading) {
	            }
	 
	            @Override
	            public void onSuccess(ResponseInfo<String> responseInfo) {
	            }
	 
	            @Override
	            public void onFailure(HttpException error, String msg) {
	            }
	    });

    }    
    
    /**
     * Expects a JSON array whose first object has string fields verCode and verName; for example
     * [{"verCode":"12","verName":"1.2"}] gives 12, "1.2" and true. A non-numeric verCode gives -1,
     * "" and false, and invalid JSON gives false with the fields unchanged. An empty array returns
     * true but leaves the fields at their earlier values.
     */
    private boolean getServerVerCode(String verjson) {
		boolean isget = false;
		try {
			JSONArray array = new JSONArray(verjson);
			if (array.length() > 0) {
				JSONObject obj = array.getJSONObject(0);


				try {
					newVerCode = Integer.parseInt(obj.getString("verCode"));
					newVerName = obj.getString("verName");
				} catch (Exception e) {
					newVerCode = -1;
					newVerName = "";
					return isget;
				}
			}
			isget = true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return isget;
	}
    
    /**
     * Builds the message as "<current version text>:<installed name>,<newest text>" from the
     * installed version name.
     */
    private void notNewVersionShow() {

		UpdateConfig.getVerCode(this);
		String verName = UpdateConfig.getVerName(this);
		
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.text_current_version) + ":");
		sb.append(verName);
		sb.append(",");
		sb.append(getString(R.string.text_alerady_newest_version));

        CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
        builder.setMessage(sb.toString());
        builder.setTitle(getString(R.string.text_current_version));
        builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
    
    /**
     * Joins the installed name and newVerName with the resource texts. Confirming creates a fresh
     * progress dialog before downFile, which shows it; cancelling only closes the dialog.
     */
    private void doNewVersionUpdate() {

		UpdateConfig.getVerCode(this);
		String verName = UpdateConfig.getVerName(this);
		
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.text_current_version) + ":");
		sb.append(verName);
		sb.append(getString(R.string.text_find_new_version));
		sb.append(newVerName);
		sb.append(getString(R.string.text_software_update_ask));

        CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
        builder.setMessage(sb.toString());
        builder.setTitle(getResources().getString(R.string.text_software_update_ask));
        builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
        		pBar = new ProgressDialog(DoorbellScreenAbout.this);   
        		pBar.setTitle(getString(R.string.text_downloading));   
            	pBar.setMessage(getString(R.string.text_please_wait));   
            	pBar.setCancelable(false);   
            	pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
        		
        		downFile(UpdateConfig.UPDATE_SERVER + "villa.apk");  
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
     * Shows the progress dialog on the calling thread, then downloads on a new thread with a GET
     * request. On success it calls down(); a protocol or I/O error calls downFailed(). Both
     * streams are closed again in finally, and errors while closing are ignored.
     */
    void downFile(final String url) {   
        pBar.show();   
        new Thread() {   
            public void run() {   
                HttpClient client = new DefaultHttpClient();   
                HttpGet get = new HttpGet(url);     
                HttpResponse response;   
                InputStream is = null;
                FileOutputStream fileOutputStream = null;   
                try {   
                    response = client.execute(get);   
                    // Turns any non-200 status into an IOException so it takes the same failure
                    // path as a network error.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
                    }
                    HttpEntity entity = response.getEntity();   
                    is = entity.getContent();   
                    if (is != null) {   
          
                      
                        // Writes to the root of external storage and overwrites any earlier copy;
                        // update() opens this same path, so the two names must stay identical.
                        File file = new File(          
                                                Environment.getExternalStorageDirectory(),String.valueOf("villa"+".apk"));          
  
                        fileOutputStream = new FileOutputStream(file);          
                        byte[] buf = new byte[1024];          
                        int ch = -1;   
                        int count = 0;   
                        // read() returns -1 at end of stream, and each pass writes exactly the ch
                        // bytes read; a 2500-byte body is written as 1024, 1024 and 452.
                        while ((ch = is.read(buf)) != -1) {   
                            fileOutputStream.write(buf, 0, ch);                 
                  
                            count += ch;   
                        }   
  
                    }   
                    fileOutputStream.flush();   
                    if (fileOutputStream != null) {   
                        fileOutputStream.close();   
  
                    }   
                    down();   
  
                } catch (ClientProtocolException e) {   
                    e.printStackTrace();   
                    downFailed();
  
                } catch (IOException e) {   
                    e.printStackTrace();   
                    downFailed();
  
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fileOutputStream != null) fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }   
  
            }   
  
        }.start();   
    }   
    
    /**
     * Dismissing the dialog has to happen on the UI thread, so the worker posts it through
     * handler; the user sees no error text.
     */
    private void downFailed() {
        handler.post(new Runnable() {
            public void run() {
                pBar.dismiss();
            }
        });
    }

    /**
     * Runs on the UI thread: it closes the progress dialog and then starts the installer for the
     * file that was just written.
     */
    void down() {   
        handler.post(new Runnable() {   
            public void run() {   
                pBar.cancel();   
                update();   
            }   
        });   
  
    }   
  
    void update() {   
        Intent intent = new Intent(Intent.ACTION_VIEW);   
  
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),String.valueOf("villa"+".apk"))),          
                                      "application/vnd.android.package-archive");          
        startActivity(intent);   
    } 
    
    /**
     * Field initializer, so it binds to the looper of the constructing thread. It dispatches only
     * MSG_UPDATE_VERSION, whose obj is the version JSON string; other message codes are ignored.
     */
    private Handler mHandler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
          case MSG_UPDATE_VERSION:{
        	  	doVersionCheck((String) msg.obj);
              	break;
          }
          default:{}
        }

      }
    };
}
