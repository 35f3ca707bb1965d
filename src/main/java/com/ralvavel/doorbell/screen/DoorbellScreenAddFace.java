/*
 * Lets the user pick a JPEG face photo, optionally rename it into a scaled copy, and limit it to a
 * date range and a daily time window. It then uploads the file over HTTP and sends an "addfacereq"
 * action to the doorbell selected by doorIndex. The flow runs from the gallery pick in
 * onActivityResult, through renamephoto and saveBitmapAsFile, to addfacelayoutlistener. That
 * method validates the input, arms a 30-second timeout and calls doUploadImage, whose success
 * callback calls doAddFace. The answer comes back as a broadcast to the receiver registered in
 * onCreate. The timeout, that receiver and the upload failure path all share setlangrsq, pBar and
 * the pending timeout message, and each of them clears those.
 */
package com.ralvavel.doorbell.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.SimpleDateFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.lanvofen.utils.TimeUtil;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * Acts as its own DatePicker and TimePicker listener; onDateChanged is also called by hand from
 * the date dialogs, while onTimeChanged does nothing.
 */
public class DoorbellScreenAddFace extends BaseScreen implements DatePicker.OnDateChangedListener,TimePicker.OnTimeChangedListener {
	private final static String TAG = DoorbellScreenAddFace.class.getCanonicalName();
	
	/**
	 * Fetched once in the constructor; it supplies the doorbell ID for the upload and the
	 * identities used by doAddFace.
	 */
	private final INgnConfigurationService mConfigurationService;
	private BroadcastReceiver mBroadCastRecv;
	/**
	 * Broadcast action carrying the device reply in the "delrsp" extra, formatted as
	 * "addfacersp:<code>".
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	/**
	 * Broadcast action for a failed send; the receiver acts on it only while setlangrsq is true.
	 */
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * What value mHandler uses to fire doCommonSettingTimeout; armed for 30 s in
	 * addfacelayoutlistener and removed wherever a reply or failure arrives first.
	 */
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
	public static final int MSG_UPDATE_VERSION = 1;
	/**
	 * Static, so one Toast object is shared and reused; toastShow swaps its text, so a new message
	 * replaces the one on screen.
	 */
	private static Toast mToast;
	private CheckBox mCbDate;
	private CheckBox mCbTime;
	private Button mBtnStart;
	private Button mBtnEnd;
	private Button mBtnTime;
	/**
	 * Mirrors the date checkbox; it gates the date dialogs, the start/end check and whether dates
	 * are added to the request.
	 */
	private boolean mCheckDate = false;
	/**
	 * Mirrors the time checkbox; it gates the time dialog, the window check and whether times are
	 * added to the request.
	 */
	private boolean mCheckTime = false;
	private ImageView mFaceid;
	private TextView mFacename;
	/**
	 * Start and end of the date range, compared in addfacelayoutlistener; both start as the same
	 * instance from StringData.
	 */
	public Calendar mcalendar;
	public Calendar mcalendarend;
	public Calendar mcaltimestart;
	public Calendar mcaltimeend;
	/**
	 * Time-window bounds, compared as minutes of the day (hour*60+min); the defaults 0:00 and
	 * 23:59 cover the whole day.
	 */
	int hour1 = 0;
	int min1 = 0;
	int hour2 = 23;
	int min2 = 59;
	private String mStartDate;
	private String mEndDate;
	private String mStartTime;
	private String mEndTime;

	/**
	 * True from doAddFace until a reply, send failure, upload failure or timeout;
	 * SEND_MSG_FAIL_RSP is acted on only while it is set.
	 */
	private boolean setlangrsq=false;
	private ImageView mBack;
	private TextView mTitleTv;
	private LinearLayout mlyreRigister;
	private ImageView mCheck;
	private boolean isReisgterPush=false;
	/**
	 * Static index into the NgnConfigurationEntry per-doorbell arrays, parsed from the "flag"
	 * intent extra in onCreate.
	 */
	public static int doorIndex;
	public String dateTime;
	/**
	 * Picks which date onDateChanged writes: 0 for the start date, 1 for the end date; set just
	 * before each date dialog is shown.
	 */
	private int selsect = 0;
	public ProgressDialog pBar;
    /**
     * The picker from the most recently opened date dialog; onDateChanged reads its values instead
     * of its own arguments.
     */
    private DatePicker datePicker;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from the camera/gallery
     * chooser.
     */
    int RESULT_LOAD_IMAGE = 101;
    int RESULT_CAMERA_IMAGE = 102;
    /**
     * mUpName is the face name, with no extension, used for display, the saved file name and the
     * request; mUpPath is the picked file's path.
     */
    String mUpName,mUpPath,mCurrentPhotoPath ="";
    /**
     * Full decoded bitmap of the picked photo; saveBitmapAsFile scales it, and non-null means a
     * photo is loaded.
     */
    Bitmap mOlditmap;
    /**
     * File sent by doUploadImage: the picked original, or the scaled copy once saveBitmapAsFile
     * has run.
     */
    File mUpfile;
    EditText mEtName;
    Uri imageUri;
    /**
     * Directory under external storage where the renamed, scaled copies are written.
     */
    String  ROOT_PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell";
    private AlertDialog ad;
    /**
     * Routes the delayed timeout message to doCommonSettingTimeout; other message codes are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_COMMON_SETTING_TIMEOUT:
            	doCommonSettingTimeout();
                break;
			default:
				break;
            }
        }
    };
    
	private CompoundButton.OnCheckedChangeListener cbDate_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mCheckDate = isChecked;

		}
	};
	private CompoundButton.OnCheckedChangeListener cbTime_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mCheckTime = isChecked;

		}
	};
	/**
	 * Registers this screen's type and tag with BaseScreen and takes the configuration service
	 * from the engine.
	 */
	public DoorbellScreenAddFace() {
		super(SCREEN_TYPE.DOORBELL_ADD_FACE, TAG);
		mConfigurationService = getEngine().getConfigurationService();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_addface);
        if(utils.DEBUG)Log.i(TAG, "onCreate++++++++++");
        // A missing or non-numeric "flag" extra makes Integer.valueOf throw, so the caller must
        // pass the door index as a decimal string.
        String strindex = getIntent().getStringExtra("flag");
	    int index = Integer.valueOf(strindex);
	    doorIndex = index;

	    mFaceid= (ImageView) this.findViewById(R.id.img_faceid);
	    mFacename= (TextView) this.findViewById(R.id.tv_facename);
	    mCbDate = (CheckBox) this.findViewById(R.id.cb_date);
	    mBtnStart = (Button) this.findViewById(R.id.btn_startdate);
	    mBtnEnd = (Button) this.findViewById(R.id.btn_enddate);
	    mCbTime = (CheckBox) this.findViewById(R.id.cb_time);
	    mBtnTime = (Button) this.findViewById(R.id.btn_time);

		mCbDate.setChecked(mCheckDate);
		mCbDate.setOnCheckedChangeListener(cbDate_OnCheckedChangeListener);
		mCbTime.setChecked(mCheckTime);
		mCbTime.setOnCheckedChangeListener(cbTime_OnCheckedChangeListener);
		// Both dates default to today in unpadded form; they are equal here, so the end label
		// shows the same string.
		mStartDate = StringData();
		mEndDate = StringData();
		mBtnStart.setText(getString(R.string.start_date)+":"+mStartDate);
		mBtnEnd.setText(getString(R.string.end_date)+":"+mStartDate);
		// These match the defaults of hour1/min1 and hour2/min2, so the label and the numeric
		// bounds agree until a picker changes them.
		mStartTime = "00:00";
		mEndTime = "23:59";
		mBtnTime.setText(getString(R.string.limite_time)+":"+mStartTime+"~"+mEndTime);
		mBroadCastRecv = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {
	        	if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
	        		if(utils.DEBUG)Log.i(TAG,"receive delrsp");
	        		String senresult = intent.getStringExtra("delrsp");
	                // Splits "addfacersp:<code>" on ':' so that sArray[0] is the reply kind and
	                // sArray[1] is the result code.
	                String[] sArray=senresult.split(":"); 
	                // Any reply on this action closes the spinner, even one whose kind does not
	                // match below.
	                if(pBar!=null) pBar.cancel();
	                // do common setting response
	                if(sArray[0].equals("addfacersp")) {
	                	setlangrsq=false;
	                	// Marks the doorbell as answering (0); the send-failure branch sets 5
	                	// instead.
	                	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
	                	String senResult=sArray[1];
	               		if(utils.DEBUG)Log.e(TAG,"ZXS addfacersp");

	               		// The device answered, so the pending 30 s timeout must not fire its
	               		// failure toast afterwards.
	               		mHandler.removeMessages(DoorbellScreenAddFace.MSG_COMMON_SETTING_TIMEOUT);
	               		// Codes 1 to 7 each map to a toast (4 and 5 share one); any other code
	               		// shows nothing.
	               		if(senResult.equals("1"))  //success
	               		{
	    	    			toastShow(mUpName+getString(R.string.string_setting_success));
	    	        	}
	               		else if(senResult.equals("2"))
	               		{
	    	    			toastShow(getString(R.string.string_setting_invalid_fail));
	    	        	}
	               		else if(senResult.equals("3"))
	               		{
	    	    			toastShow(getString(R.string.download_error));
	    	        	}
	               		else if(senResult.equals("4"))
	               		{
	    	    			toastShow(getString(R.string.photo_format_error));
	    	        	}
	               		else if(senResult.equals("5"))
	               		{
	    	    			toastShow(getString(R.string.photo_format_error));
	    	        	}
						else if(senResult.equals("6"))
						{
							toastShow(getString(R.string.face_parse_error));
						}
						else if(senResult.equals("7"))
						{
							toastShow(getString(R.string.active_face_first));
						}
	                }
	        	 }
	        	else  if(intent.getAction().equals(SEND_MSG_FAIL_RSP)) {
	        		if(pBar!=null) pBar.cancel();
        			if(setlangrsq){
	    				NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
	    				setlangrsq = false;
	    				mHandler.removeMessages(DoorbellScreenAddFace.MSG_COMMON_SETTING_TIMEOUT);
	    				NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex]=false;
	    				toastShow(getString(R.string.string_setting_timeout_fail));
	    			}
	        	}
	        }
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
		intentFilter.addAction(SEND_MSG_FAIL_RSP);
		// From TIRAMISU on, the receiver is registered as not exported, so only broadcasts from
		// within this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mBroadCastRecv, intentFilter);
		}
	}
	@Override
	protected void onDestroy() {
		if(utils.DEBUG)Log.i(TAG, "onDestroy ++++");
		// Paired with the registration in onCreate; the field is nulled so a second call cannot
		// unregister twice.
		if(mBroadCastRecv != null){
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		super.onDestroy();	
	}
	/**
	 * Returns today as year-month-day; Calendar.MONTH is zero-based, hence +1, and neither part is
	 * zero-padded (month 3, day 5 give "...-3-5").
	 */
	public String  StringData() {
		Calendar c = Calendar.getInstance();
		String mYear,mMonth,mDay;
		mYear = String.valueOf(c.get(Calendar.YEAR)); // 获取当前年份
		mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
		mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
		
		// Both fields get the same instance; they diverge only after onDateChanged assigns fresh
		// calendars.
		mcalendar =c;
		mcalendarend =c;
		return (new StringBuilder().append(mYear).append("-").append(mMonth).append("-").append(mDay).toString());
	}

	
	
	
	public void pushtestlayoutlistener(View target) 
	{
		
	}
	public void feedbacklayoutlistener(View target) 
	{
		
	}
	/**
	 * Opens DoorbellScreenShot through the screen service inherited from BaseScreen.
	 */
	public void screenshotlayoutlistener(View target) 
	{
		 mScreenService.show(DoorbellScreenShot.class);
	}
	
	
	public void backbuttonlistener(View target) 
	{
		onScreenBack();
	}
	public void backtextlayoutlistener(View target) 
	{
		onScreenBack();
	}
    @TargetApi(Build.VERSION_CODES.N) 
    public void  initdate(DatePicker datePicker, String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
           Date dateExecute = sdf.parse(date);
           calendar.setTime(dateExecute);

        } catch (ParseException e) {

           e.printStackTrace();

        }

        // A null listener means turning the picker does not call back; the date is read later by
        // onDateChanged.
        datePicker.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),null);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The arguments are ignored; the selected date is read from the datePicker field and
		// stored as a zero-padded yyyy-MM-dd string.
		if(selsect==0){
			mcalendar = Calendar.getInstance();
			// clear() zeroes the time fields, so the stored date is at midnight and only the day
			// counts in the start/end comparison.
			mcalendar.clear();
			mcalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
			mStartDate = sdf.format(mcalendar.getTime());
		}else if(selsect ==1 ){
			mcalendarend = Calendar.getInstance();
			mcalendarend.clear();
			mcalendarend.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
			mEndDate = sdf.format(mcalendarend.getTime());
		}
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			
		
	}
	
	/**
	 * Whole days from mcalendar to now, truncated by integer division (36 hours give 1); the
	 * string argument is not used.
	 */
	public int getDateDetail(String DateString){	
	    long currTime = System.currentTimeMillis();
	    int xcts =  (int)((currTime - mcalendar.getTimeInMillis()) / (24 * 3600 * 1000));
	    return xcts;
	}
	
	/**
	 * Only works when the date checkbox is ticked; otherwise it just asks the user to enable the
	 * feature.
	 */
	public void startdatelistener(View target) {
		if(!mCheckDate) toastShow(getString(R.string.select_function));
		else{
			LinearLayout mDateTimeLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.common_datetime, null);
			datePicker = (DatePicker) mDateTimeLayout.findViewById(R.id.datepicker);
			// The picker opens on the current start date; selsect is set so both onDateChanged
			// calls write the start fields.
			initdate(datePicker, mStartDate);
			selsect =0;
			new AlertDialog.Builder(this).setTitle(getString(R.string.start_date)).setView(mDateTimeLayout)
					.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							// On OK, the start date is read from the picker and the button label
							// is refreshed.
							onDateChanged(null, 0, 0, 0);
							mBtnStart.setText(getString(R.string.start_date)+":"+mStartDate);
						}
					}).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
			
			// Runs right after show(), storing the picker's initial date; Cancel therefore leaves
			// the date as it was, reformatted with padding.
			onDateChanged(null, 0, 0, 0);	
		}
		
	}
	/**
	 * Same flow as startdatelistener with selsect 1, so mcalendarend and mEndDate receive the
	 * picked value.
	 */
	public void enddatelistener(View target) {
		if(!mCheckDate) toastShow(getString(R.string.select_function));
		else{		
			LinearLayout mDateTimeLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.common_datetime, null);
			datePicker = (DatePicker) mDateTimeLayout.findViewById(R.id.datepicker);
			initdate(datePicker, mEndDate);
			selsect =1;
			new AlertDialog.Builder(this).setTitle(getString(R.string.end_date)).setView(mDateTimeLayout)
					.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
							onDateChanged(null, 0, 0, 0);
							mBtnEnd.setText(getString(R.string.end_date)+":"+mEndDate);
						}
					}).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
			onDateChanged(null, 0, 0, 0);	
		}
	}
	/**
	 * The two pickers always open at 00:00 and 23:59, not at the last chosen window.
	 */
	public void limitetimelistener(View target) {
		if(!mCheckTime) toastShow(getString(R.string.select_function));
		else { 
		LinearLayout mDateTimeLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.common_timepick, null);
		final TimePicker timePicker1 = (TimePicker) mDateTimeLayout.findViewById(R.id.timepicker1);
		final TimePicker timePicker2 = (TimePicker) mDateTimeLayout.findViewById(R.id.timepicker2);
		timePicker1.setIs24HourView(true);
		timePicker1.setCurrentHour(0);
		timePicker1.setCurrentMinute(0);
		timePicker2.setIs24HourView(true);
		timePicker2.setCurrentHour(23);
		timePicker2.setCurrentMinute(59);
		// Listeners update the bound fields and strings live, so changes made in the dialog remain
		// in the fields even if Cancel is pressed; only OK updates the label.
		timePicker1
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view,
							int hourOfDay, int minute) {
						hour1 = hourOfDay;
						min1 = minute;
						String strh="";
						// Zero-pads hour and minute, so hour 7 and minute 5 become "07:05".
						if(hourOfDay<10) strh = "0" + String.valueOf(hourOfDay);
						else strh = String.valueOf(hourOfDay);
						String strm ="";
						if(minute<10) strm = "0" + String.valueOf(minute);
						else strm = String.valueOf(minute);
						mStartTime =(new StringBuilder().append(strh).append(":").append(strm).toString());
						
					}
				});
		timePicker2
		.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view,
					int hourOfDay, int minute) {
				hour2 = hourOfDay;
				min2 = minute;
				String strh="";
				if(hourOfDay<10) strh = "0" + String.valueOf(hourOfDay);
				else strh = String.valueOf(hourOfDay);
				String strm ="";
				if(minute<10) strm = "0" + String.valueOf(minute);
				else strm = String.valueOf(minute);
				mEndTime =(new StringBuilder().append(strh).append(":").append(strm).toString());
				
			}
		});
		new AlertDialog.Builder(this).setTitle(getString(R.string.limite_time)).setView(mDateTimeLayout)
		.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				mBtnTime.setText(getString(R.string.limite_time)+":"+mStartTime+"~"+mEndTime);
			}
		}).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		}).show();
		}
		
	}
	
    /**
     * Shows a chooser dialog; item 1 opens the gallery and returns with RESULT_LOAD_IMAGE, item 3
     * only closes the dialog.
     */
    public void faceidbuttonlistener(View target)
    {
        final Dialog dialog = new Dialog(this,R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dlg_device_photoseclect);
        dialog.show();
        LinearLayout mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
        LinearLayout mDlgly3 = (LinearLayout) dialog.findViewById(R.id.ly_item3);
        mDlgly1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            	Intent i = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            	startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });      
        mDlgly3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

	/**
	 * Renaming needs a decoded photo and a non-empty name, which onActivityResult sets after a
	 * successful JPEG pick.
	 */
	public void facenamelistener(View target) {
		if(mOlditmap!= null && mUpName!=null && mUpName.length()!=0){
			renamephoto();
		}else{
			toastShow(getString(R.string.select_face_first));
		} 
	}

	private void onScreenBack() {
		super.back();
	}

    /**
     * Builds a chooser whose main entry is a gallery pick, plus an extra camera capture that
     * writes to Pictures/IMG_<timestamp>.jpg; the result arrives with RESULT_CAMERA_IMAGE.
     */
    private void takePhoto() {
            String cameraDirectory = Environment.getExternalStorageDirectory()
                    + File.separator + Environment.DIRECTORY_PICTURES
                    + File.separator;

            // "hh" is a 12-hour clock, so captures made twelve hours apart at the same minute and
            // second get the same name.
            String filename = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            mCurrentPhotoPath = cameraDirectory + filename;
            imageUri = Uri.fromFile(new File(mCurrentPhotoPath));
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(pickIntent, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, RESULT_CAMERA_IMAGE);
    }

    /**
     * Resolves a content URI to a file path through the DATA column; returns null when the query
     * yields no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }
    /**
     * Asks the media scanner to index imageUri, then shows the returned image; when data is null
     * (a camera capture with EXTRA_OUTPUT) it only logs.
     */
    private void chooseAbove(int resultCode, Intent data) {
        if(utils.DEBUG)Log.i(TAG, "chooseAbove");
        updatePhotos();
        if (null != data) {
            Uri uri = data.getData();
            if (null != uri) {
                Uri[] results = new Uri[]{uri};
                // The array always holds the single returned URI, so the preview is set once.
                for (Uri u : results) {
                    if(utils.DEBUG)Log.i(TAG, "chooseAbove URI:" + u.toString());
                    showLastPic(mFaceid,getRealPathFromURI(uri));
                }
            }
        } else {
            if(utils.DEBUG)Log.i(TAG, "chooseAbove rst:" + imageUri.toString());
        }
    }

    /**
     * Broadcasts a scan request for imageUri so a captured file shows up in the media store.
     */
    private void updatePhotos() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        sendBroadcast(mediaScanIntent);

    }
    /**
     * Shows the image at path in img; a missing file or a failed decode leaves the current image,
     * and exceptions are only logged.
     */
    private void showLastPic(ImageView img,String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeFile(path, options);

                if (null != bm) {
                    img.setImageBitmap(bm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(utils.DEBUG)Log.i(TAG, "resultCode=" + resultCode);
        // Cancelled or failed picks are ignored, so the previous photo and name remain.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_LOAD_IMAGE && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                mUpPath = null;
                // With no cursor, no row or no DATA column, mUpPath stays null and the pick is
                // rejected below.
                if(cursor != null && cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if(columnIndex >= 0) mUpPath = cursor.getString(columnIndex);
                }
                if(utils.DEBUG)Log.i(TAG, "mUpPath=" + mUpPath);
                if(cursor != null) cursor.close();
                boolean isphoto = false;
                // Only paths ending in jpg or jpeg, in any case, are accepted; "a.JPG" passes,
                // "a.png" is rejected.
                if(mUpPath != null && (mUpPath.toLowerCase(Locale.US).endsWith("jpg")||mUpPath.toLowerCase(Locale.US).endsWith("jpeg"))){
                	BitmapFactory.Options options = new BitmapFactory.Options();
                	mOlditmap = BitmapFactory.decodeFile(mUpPath, options);
                	mUpfile = new File(mUpPath);
                	mUpName = getFileNameNoEx(mUpfile.getName());
                	 if (null != mFaceid && null != mOlditmap && null != mUpfile)
                     {
                         isphoto = true;
                    	 mFaceid.setImageBitmap(mOlditmap);
                    	 mFacename.setText(mUpName);
                    	 // Opens the rename dialog at once, prefilled with the file's base name.
                    	 renamephoto();
                     }
                }
                if(!isphoto) toastShow(getString(R.string.photo_format_error));
            }
            else if (requestCode == RESULT_CAMERA_IMAGE) {
                 chooseAbove(RESULT_CAMERA_IMAGE,data);
                 
            }
        }
    }
    
	/**
	 * Java文件操作 获取不带扩展名的文件名
	 *
	 */
	public String getFileNameNoEx(String filename) { 
	    // Strips everything from the last dot: "a.b.jpg" gives "a.b"; a name with no dot, null or
	    // empty is returned unchanged.
	    if ((filename != null) && (filename.length() > 0)) { 
	        int dot = filename.lastIndexOf('.'); 
	        if ((dot >-1) && (dot < (filename.length()))) { 
	        	filename = filename.substring(0, dot); 
	            return filename; 
	        } 
	    } 
	    return filename; 
	}	
	
	/**
	 * Writes a 480-pixel-wide JPEG of bmp to ROOT_PATH/<name>.jpeg; on success it becomes the
	 * upload file, the preview and the face name.
	 */
	public boolean saveBitmapAsFile(String name,Bitmap bmp){
		boolean saved = false;
		mUpfile = new File(ROOT_PATH,name+".jpeg");
		try {
            Log.i(TAG,"Saving File To Cache " + mUpfile.getPath());
            FileOutputStream os = new FileOutputStream(mUpfile);
            // Height keeps the aspect ratio at width 480; multiplying before dividing keeps
            // integer precision: 1200x900 gives 900*480/1200 = 360.
            int h = bmp.getHeight()*480/bmp.getWidth();
            Bitmap newBitmap = ThumbnailUtils.extractThumbnail(bmp, 480, h);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            // The name changes only after compress; if opening the stream fails, mUpName keeps its
            // old value.
            mUpName  = name;
            os.flush();
            os.close();
            saved = true;
            mFaceid.setImageBitmap(newBitmap);
	   		mFacename.setText(mUpName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		return saved;
		
	}
	/**
	 * Rename dialog prefilled with mUpName; OK saves a scaled copy under the typed name through
	 * saveBitmapAsFile.
	 */
	public void renamephoto(){
		final Dialog dialog = new Dialog(this,R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dlg_device_renameface);
        dialog.show();
        
        TextView mDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);
        mDlgTitle.setText(getResources().getString(R.string.photo_rename));
        LinearLayout mDlgOK = (LinearLayout) dialog.findViewById(R.id.ly_item1);
        final LinearLayout mDlgcancel = (LinearLayout) dialog.findViewById(R.id.ly_item2);
        mEtName= (EditText) dialog.findViewById(R.id.editText);
        mEtName.setText(mUpName);

        mDlgOK.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dialog.dismiss();
		    	// Input is trimmed; an empty name closes the dialog and changes nothing.
		    	String changename = mEtName.getText().toString().trim();
		    	if ((changename != null) && changename.length() > 0) {
			    	// These characters are refused; ':' is also the field separator of the request
			    	// that doUploadImage builds from the name.
			    	if(changename.contains("@")||changename.contains("#")||changename.contains(",")||changename.contains(":")||changename.contains("?")||changename.contains("."))	                
			    	{
			    		toastShow(getString(R.string.text_special_char_tip));
			    	}
			    	else{
			    		saveBitmapAsFile(changename,mOlditmap);   
			    	}
		    	}
			}
		});
		
        mDlgcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
	}
	
	/**
	 * POSTs mUpfile as multipart field "file" with the doorbell ID as the "device" query
	 * parameter; only a successful upload goes on to doAddFace.
	 */
	private void doUploadImage()
	{
		RequestParams params = new RequestParams();
		String devicename = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		final String datestr =TimeUtil.getCurrentDateString();
		final String callidstr = mUpName+".jpeg";
		if(callidstr!= null && callidstr.length()>1){

			 params.addBodyParameter("file", mUpfile);
			 params.addQueryStringParameter("device", devicename);
		     if(utils.DEBUG)Log.d(TAG,"doUploadVideo "+devicename +"datestr="+datestr+"callidstr="+callidstr);
			 HttpUtils http = new HttpUtils();
			 http.send(HttpRequest.HttpMethod.POST,
					    		  "http://"+NgnConfigurationEntry.HTTP_SERVER_DOMAIN+":8080/jspsmartupload/upface.jsp", 
					              params,
					              new RequestCallBack<String>() {
		
				 				  
					                  @Override
					                  public void onSuccess(ResponseInfo<String> responseInfo) {
					                	  if(utils.DEBUG)Log.i(TAG, "ZXS uploaded success="+responseInfo.result);
					                	  // Builds "<date>:<name>.jpeg" and then the date pair and
					                	  // time pair, each replaced by "::" when unchecked. Name
					                	  // "bob" with only dates checked gives
					                	  // "<date>:bob.jpeg:<start>:<end>::".
					                	  String value = datestr +":"+callidstr;
					                	  if(mCheckDate) value += (":"+mStartDate +":"+ mEndDate);
					                	  else  value +="::";
					                	  if(mCheckTime) value += (":"+mStartTime +":"+ mEndTime);
					                	  else  value +="::";
					                	  if(utils.DEBUG)Log.i(TAG, "ZXS mCheckDate="+mCheckDate+"mCheckTime="+ mCheckTime+value);
					                	  doAddFace(value);
					                  }
					                  @Override
					                  public void onFailure(HttpException error, String msg) {
					                	  if(utils.DEBUG)Log.i(TAG, "ZXS uploaded failure");
					                	  // Upload failure ends the request as the device paths
					                	  // do: flag cleared, spinner closed, timeout removed.
					                	  toastShow(getString(R.string.text_changepwd_server_error));
	  				              	      setlangrsq = false;
						    			   if(pBar!=null) pBar.cancel();
						    	  		   mHandler.removeMessages( DoorbellScreenAddFace.MSG_COMMON_SETTING_TIMEOUT);
					                	  
					                  }
		
					              });		 
		 }
	}
	
	/**
	 * Marks a request as outstanding, then sends "addfacereq:<value>" from this client's identity
	 * to the doorbell; the reply returns as a broadcast.
	 */
	private void doAddFace(String value){

		setlangrsq=true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toidstr = NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex];
		String toid = mConfigurationService.getString(toidstr, "");
		String action = "addfacereq"+":"+ value;
		NativeService.sendDoorBellAction(DoorbellScreenAddFace.this, nativeid, toid,action);
	}
	/**
	 * Checks in order: network, SIP registration, a loaded photo, a name of at most 10 characters,
	 * date order and time order. The first failure toasts and stops.
	 */
	public void addfacelayoutlistener(View target) 
	{
		if(networkConnectedPrompt() && registeredPrompt()){
			 if(mOlditmap== null || mUpName==null || mUpName.length()==0){
			    	toastShow(getString(R.string.select_face_first));
			    	return;
			 }
		     if(mUpName.length()>10){
				    toastShow(getString(R.string.finger_name_tip));
				    return;
			 }
		     
		     if(mCheckDate)
		     {
		    	 long intervalMilli = mcalendar.getTimeInMillis();
		    	 long intervalMilli2 = mcalendarend.getTimeInMillis();
		    	 // Only a start strictly after the end is refused, so a single-day range is
		    	 // allowed.
		    	 if(intervalMilli>intervalMilli2)
				    {
						toastShow(getString(R.string.limite_date_invalid));
						return;
				    }
		     }
		     if(mCheckTime){
		    	 // Compares minutes of the day: start 8:30 (510) against end 7:00 (420) is
		    	 // refused.
		    	 if(hour1*60+min1>hour2*60+min2)
				 {
					toastShow(getString(R.string.limite_time_invalid));
					return;
				 }
		     }
		    // The timeout is armed before the upload, so 30000 ms covers both the HTTP upload and
		    // the device's reply.
		    mHandler.removeMessages( DoorbellScreenAddFace.MSG_COMMON_SETTING_TIMEOUT);
	    	mHandler.sendEmptyMessageDelayed(DoorbellScreenAddFace.MSG_COMMON_SETTING_TIMEOUT, 30000);
	    	pBar = new ProgressDialog(this);
	    	pBar.setMessage(getString(R.string.text_please_wait));
	    	pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	pBar.show();
	    	doUploadImage();
		}
	}
	/**
	 * Returns false after a toast when Tools reports no network.
	 */
	public boolean networkConnectedPrompt(){
    	if(!Tools.isNetworkAvailable(this)){
    		toastShow(getString(R.string.string_toast_no_network));
    		return false;
    	}
    	return true;
    }
    /**
     * Returns false after a toast when the engine's SIP service is not registered.
     */
    public boolean registeredPrompt(){
    	if(!DoorbellEigine.getInstance().getSipService().isRegistered()){
    		toastShow(getString(R.string.string_toast_no_register));
    		return false;
    	} 
    	return true;
    }
    /**
     * Creates the shared toast once with the application context, then only changes its text.
     */
    private void toastShow(String mtoast) {
        if(null == mToast){
        	mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        }
        else{
        	mToast.setText(mtoast);
        }
        mToast.show();
    }	
    /**
     * Ends the wait when no reply comes; clearing setlangrsq makes later send-failure broadcasts
     * ignored, but a late addfacersp is still shown.
     */
    private void doCommonSettingTimeout(){
		setlangrsq = false;
		if(pBar!=null) pBar.cancel();
		mHandler.removeMessages(DoorbellScreenAddFace.MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
    }
}
