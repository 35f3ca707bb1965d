/*
 * Shows a report of door unlock records for one doorbell over a chosen date range, and lets the
 * user export it to a spreadsheet file, share that file, or delete it. onCreate picks the doorbell
 * index and user role, sets both date fields to today, restores a previously exported file from
 * its stored name, and registers a receiver for export-done and send-failure broadcasts. A search
 * checks the network and registration, then POSTs device, room and both dates to the register
 * server. The reply is parsed into four parallel lists, which both the list adapter and the export
 * read. The export writes those lists to a file named after the date range, and the receiver shows
 * the share row once that file exists.
 */
package com.ralvavel.doorbell.screen;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.ExcelUtil;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Suppresses lint's API-level warnings, which would otherwise be raised for classes such as
 * android.icu.util.Calendar used below.
 */
@SuppressLint("NewApi")
public class DoorbellScreenReport  extends BaseScreen implements View.OnClickListener{
    private static final String TAG = DoorbellScreenReport.class.getCanonicalName();
    
    public static final int MSG_UPDATE_VERSION = 1;
    /**
     * The only message code mHandler acts on; it routes to doCommonSettingTimeout.
     */
    public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
    /**
     * When this action arrives and the file at reportfilepath exists, the receiver shows the share
     * row and persists the file name.
     */
    public static final String EXPORT_SUCCESS = "com.ralvavel.doorbell.export.success";
    /**
     * Acted on only while fingerrsq is true; otherwise the broadcast just closes the progress
     * dialog.
     */
    private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
    private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
    
    /**
     * Static, so it is shared by every instance and reassigned on each onCreate. It indexes the
     * per-doorbell arrays in NgnConfigurationEntry.
     */
    private static int doorIndex = 0;
    private int mindex = -1;
    
    private Handler handler = new Handler();
    private Button mExport;
    private RelativeLayout mLytitle;
    private View mln1;
    private View mln2;

    /**
     * Static and reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private static Toast mToast;
    private LinearLayout mLyRuleTip;
    private TextView mTvRule;
    private LinearLayout mRule;
    private boolean Rulehiddlen = true;
    private RelativeLayout mLyshare;
    private TextView mTvExcel;   
    private SlipButton mSlipUnlockPwd;
  
    private boolean mExportSuccess = false;
    /**
     * Starting values for the From picker, set only in onCreate. The picker therefore always opens
     * on today, not on the last accepted date.
     */
    int year1, month1, day1;
    /**
     * Read back from the same calendar as year1, so at start they hold the same day.
     */
    int year2, month2, day2;
    /**
     * yyyy-MM-dd strings sent as date1 and date2 in the query and used in the export file name.
     */
    String mDate1;
    String mDate2;
    private TextView mFrom;
    private TextView mTo;
    
    /**
     * Four parallel lists holding one record per index. The parser always adds to all four
     * together, and getRecordData and the adapter index them by the same position, so their
     * lengths must stay equal.
     */
    List<String> sUnlockroom = new ArrayList<String>();
    List<String> sUnlocktype = new ArrayList<String>();
    List<String> sUnlockrole = new ArrayList<String>();
    List<String> sUnlocktime = new ArrayList<String>();
    private ListView listView;
    private ReportAdapter mAdapter;
    
    private int idpos=0;
    private String model;
    /**
     * Role read from configuration. In reportinfo, 1 and 2 query as "adm" and 3 queries with the
     * configured room.
     */
    private int isadmin;
    String m_nUserRoom;
    
    /**
     * Captured in onCreate as "now". It is the upper bound for both pickers and the base for the
     * 61-day limit.
     */
    long m_intDate1;
    long m_intDate2;
    /**
     * Currently accepted From and To instants. Each picker checks against the other one to keep
     * From not after To.
     */
    long temp_intDate1;
    long temp_intDate2;
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
    	{
    				
    	}
    };
    
  private int setvalue=0;
  /**
   * External-storage folder for exports; doDeleteReportFile removes the whole folder.
   */
  final String reportpath = Environment.getExternalStorageDirectory().getPath()+File.separator + "DoorBell"+File.separator + "report";
  /**
   * File that share opens. It is set from the stored name in onCreate or by exportExcel.
   */
  String reportfilepath="";
  String reportfilename="";
  /**
   * Gates the failure handling; both the receiver and doCommonSettingTimeout act on it and clear
   * it.
   */
  private boolean fingerrsq = false;
  
  public ProgressDialog pBar;
  
  private Handler mHandler = new Handler() {
      public void handleMessage(Message msg) {
          switch(msg.what) {
          case MSG_COMMON_SETTING_TIMEOUT:
              doCommonSettingTimeout();
              break;
          default:
              break;
          }
      }
  };
    
    private BroadcastReceiver mBroadCastRecv;
  
    private int selectbell = 0;
    
    private final INgnSipService mSipService;
    private final INgnConfigurationService mConfigurationService;
    
    /**
     * Services are taken from the engine here, so they are ready before onCreate reads
     * configuration.
     */
    public DoorbellScreenReport() {
        super(SCREEN_TYPE.DOORBELL_REPORT, TAG);

        mSipService = getEngine().getSipService();
        mConfigurationService = getEngine().getConfigurationService();
    }
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_report);
        // The extra is parsed as a decimal integer. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        String strindex = getIntent().getStringExtra("flag");
        if(strindex!=null&&strindex.length()>0)
        {
        	doorIndex = Integer.valueOf(strindex);
        }
        else
        {
        	// With no extra, falls back to the globally selected doorbell.
        	doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
        }
        isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
        mFrom=(TextView)findViewById(R.id.tv_from);
        mFrom.setOnClickListener(this);
        mTo=(TextView)findViewById(R.id.tv_to);
        mTo.setOnClickListener(this);
        
        Calendar c = Calendar.getInstance(); 
        year1 = c.get(Calendar.YEAR); 
        month1 = c.get(Calendar.MONTH); 
        day1 = c.get(Calendar.DAY_OF_MONTH);
        
        // Calendar months are zero-based, so 1 is added for display. For example, month 2 shows as
        // 3, without zero padding, unlike mDate1, which uses MM.
        mFrom.setText(String.valueOf(year1)+"-"+String.valueOf(month1+1)+"-"+String.valueOf(day1));
        
        // set(y, m, d) leaves the hour, minute and second of getInstance() in place, so m_intDate1
        // is the current instant, not midnight. Picker results are built the same way, which is
        // why the picker checks allow 60000 ms of slack.
        c.set(year1, month1, day1);
        m_intDate1 = c.getTimeInMillis();
        temp_intDate1 = m_intDate1;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(m_intDate1);
        mDate1 = formatter.format(curDate);
        
        year2 = c.get(Calendar.YEAR);
        month2 = c.get(Calendar.MONTH); 
        day2 = c.get(Calendar.DAY_OF_MONTH);
        
        mTo.setText(String.valueOf(year2)+"-"+String.valueOf(month2+1)+"-"+String.valueOf(day2));
        
        // Same day and time of day as m_intDate1, so the two bounds start out practically equal.
        c.set(year2, month2, day2);
        m_intDate2 = c.getTimeInMillis();
        temp_intDate2 = m_intDate2;
        curDate = new Date(m_intDate2);
        mDate2 = formatter.format(curDate);
        
        if (utils.DEBUG) Log.i(TAG, "init year1="+year1+"month1="+month1+"day1="+day1);
        if (utils.DEBUG) Log.i(TAG, "init mDate1="+mDate1+"mDate2="+mDate2);
        if (utils.DEBUG) Log.i(TAG, "init m_intDate1="+m_intDate1+"m_intDate2="+m_intDate2);
        mln1=(View)findViewById(R.id.ln_1);
        mln2=(View)findViewById(R.id.ln_2);
        mLytitle=(RelativeLayout)findViewById(R.id.ly_title);
        // The list header, separators and export button stay hidden until a search returns
        // records; UpdateAdapterData toggles them.
        mln1.setVisibility(View.GONE);
        mln2.setVisibility(View.GONE);
        mLytitle.setVisibility(View.GONE);
        mExport =(Button)findViewById(R.id.btn_export);
        mExport.setVisibility(View.GONE);
        mLyshare = (RelativeLayout)findViewById(R.id.ly_excel);
        mLyshare.setVisibility(View.GONE);
        mTvExcel = (TextView)findViewById(R.id.tv_excel);
        
        mExportSuccess = false;
        // Restores the last export only if the stored name contains "xls" and the file still
        // exists; otherwise the share row stays hidden.
        String mFilename = mConfigurationService.getString(NgnConfigurationEntry.REPORT_FILENAME,"");
 		if(mFilename!=null&&mFilename.length()>0&&mFilename.contains("xls"))
 		{
 			String path = reportpath+"/"+mFilename;
 			File mFile = new File(path);
			if(mFile.exists())
			{
				mExportSuccess = true;
				mLyshare.setVisibility(View.VISIBLE);
				mTvExcel.setText(mFilename);
				reportfilepath = path;
			}
 		}
 		
	     listView = (ListView) findViewById(R.id.lvFileList);
	     // The adapter constructor calls UpdateAdapterData, which changes the visibility of
	     // listView and the header views. Those views must therefore be looked up before this
	     // line.
	     mAdapter = new ReportAdapter(this);
	     listView.setAdapter(mAdapter);
	     listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	     listView.setOnItemClickListener(mOnItemClickListener);
	     
        
        mBroadCastRecv = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getAction().equals(EXPORT_SUCCESS))
                {
                	// reportfilepath and reportfilename are set by exportExcel. Persisting the
                	// name lets the next onCreate restore the share row.
                	if(reportfilepath.length()>0)
                	{
                		File mFile = new File(reportfilepath);
                		if(mFile.exists())
                		{
                			mExportSuccess = true;
                			mLyshare.setVisibility(View.VISIBLE);
                			mTvExcel.setText(reportfilename);
                			mConfigurationService.putString(NgnConfigurationEntry.REPORT_FILENAME, reportfilename);
                			mConfigurationService.commit();
                		}
                	}
                }
                else if(intent.getAction().equals(SEND_MSG_FAIL_RSP))
                {
                    if (pBar!=null)
                        pBar.cancel();
                    
                    // Marks the doorbell offline and removes the pending timeout message, so the
                    // failure toast is not shown a second time by doCommonSettingTimeout.
                    if(fingerrsq==true)
                    {
                        fingerrsq = false;
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] =  false;
                        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
                        toastShow(getString(R.string.string_setting_timeout_fail));
                    }
                }
            }
        };
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXPORT_SUCCESS);
        intentFilter.addAction(SEND_MSG_FAIL_RSP);	 
        // Registered here and unregistered in onDestroy.
        registerReceiver(mBroadCastRecv, intentFilter);
	 
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_from:
                onFromClick();
                break;
            case R.id.tv_to:
               onToClick();
                break;
        }
    }

    
    private void onFromClick() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker arg0, int arg1, int arg2,
                                  int arg3) {
                Calendar c = Calendar.getInstance(); 
                c.set(arg1, arg2,arg3);
                long intDate = c.getTimeInMillis();
                long mtwomonth = m_intDate1 - 60 * 60 * 24 * 1000 * 61;
                
                // Whole days between today and the picked date, truncated. For example, picking
                // three days back gives about 3 × 86,400,000 ms, plus a few ms elapsed, which
                // divides to 3.
                int xcts = (int) ((m_intDate1 - intDate) / (1000 * 60 * 60 * 24));
	         
                if (utils.DEBUG) Log.i(TAG, "year1="+arg1+"month1="+arg2+"day1="+arg3+"xcts="+xcts);
                if (utils.DEBUG) Log.i(TAG, "intDate="+intDate+"m_intDate1="+m_intDate1
                                 +"temp_intDate2="+temp_intDate2+"mtwomonth="+mtwomonth);
                // Rejects a date after today, after the current To date (each with one minute of
                // slack), or more than 61 days back. For example, picking tomorrow gives about
                // m_intDate1 + 86,400,000, which exceeds m_intDate1 + 60000.
                if (intDate > (m_intDate1+60000)  || intDate > (temp_intDate2+60000)  || xcts > 61) {
                    toastShow(getString(R.string.report_tip));
                    return;
                } else {
                    // The accepted instant becomes the lower bound that onToClick enforces.
                    temp_intDate1 = intDate;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date curDate = new Date(intDate);
                    mDate1 = formatter.format(curDate);
                    mFrom.setText(String.valueOf(arg1)+"-"+String.valueOf(arg2+1)+"-"+String.valueOf(arg3));
                }
            }
        };
        // Theme 0 uses the default. The dialog opens on year1/month1/day1, which stay at today.
        DatePickerDialog dialog = new DatePickerDialog(this, 0, listener, year1, month1, day1);
        dialog.show();
    }
    
    private void onToClick() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker arg0, int arg1, int arg2,
                                  int arg3) 
            {
                 Calendar
                 c = Calendar.getInstance();
                 c.set(arg1,arg2,arg3);
                 long intDate = c.getTimeInMillis();
                 long mtwomonth = m_intDate2 - 60 * 60 * 24 * 1000 * 61;
	         
                 // Whole days from today back to the picked date, computed as in onFromClick.
                 int xcts = (int) ((m_intDate2 - intDate) / (1000 * 60 * 60 * 24));
                 if (utils.DEBUG) Log.i(TAG, "year2="+arg1+"month2="+arg2+"day2="+arg3+"xcts="+xcts);
                 if (utils.DEBUG) Log.i(TAG, "intDate="+intDate+"m_intDate2="+m_intDate2
                                  +"temp_intDate2="+temp_intDate2+"mtwomonth="+mtwomonth);
                 // Rejects a To date after today, before the current From date, or more than 61
                 // days back. For example, with From ten days back, picking eleven days back gives
                 // intDate < temp_intDate1 − 60000.
                 if (intDate > (m_intDate2+60000)||  intDate < (temp_intDate1-60000)  || xcts > 61) {
                     toastShow(getString(R.string.report_tip));
                     return;
                 } else {
                	 temp_intDate2 = intDate;
                	 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                     Date curDate = new Date(intDate);
                     mDate2 = formatter.format(curDate);
                     mTo.setText(String.valueOf(arg1)+"-"+String.valueOf(arg2+1)+"-"+String.valueOf(arg3));
		 }
            }
        };
        DatePickerDialog dialog = new DatePickerDialog(this, 0, listener, year2, month2, day2);
	     dialog.show();
    }
    
    /**
     * Fetches records for the selected range and fills the four lists. The request runs
     * asynchronously; the callbacks update the lists and the adapter afterwards.
     */
    public void reportinfo()
    {
    	// Short-circuits, so registration is checked only when the network is available. Each
    	// check shows its own toast when it fails.
    	if(networkConnectedPrompt()&&registeredPrompt())
    	{
    		pBar = new ProgressDialog(this);
        	pBar.setMessage(getString(R.string.text_please_wait));
        	pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	pBar.show();

    		RequestParams params = new RequestParams();  
        	String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
        	// Admin roles 1 and 2 query all rooms as "adm". Role 3 queries only the room
        	// configured for this doorbell.
        	if(isadmin==1)
        		m_nUserRoom = "adm";
            else if(isadmin==2)
            	m_nUserRoom = "adm";
            else if(isadmin==3)
            	m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex],"");
        	
        	params.addQueryStringParameter("device", toid);  
    		params.addQueryStringParameter("room", m_nUserRoom);   
    		params.addQueryStringParameter("date1", mDate1);   
    		params.addQueryStringParameter("date2", mDate2);   
    
        	HttpUtils http = new HttpUtils();  
        	// The request is a POST, but its parameters travel in the query string. The URL is
        	// built from the register server domain on port 8080.
        	http.send(HttpRequest.HttpMethod.POST,                   
        		"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/unlock/reportinfo.jsp",    
        		params,  
        		new RequestCallBack<String>() {  
        		@Override  
        	    public void onSuccess(ResponseInfo<String> responseInfo)
        		{  
        			// The spinner is closed on success and on failure alike.
        			if (pBar!=null)
                 	{
                 		pBar.cancel();
                 	}
        			if(utils.DEBUG)Log.i(TAG, "get finger info success:"+responseInfo.result);
        			if(responseInfo.result!=null&&!responseInfo.result.equals(""))
        			{
        				// records are separated by '@', fields within a record by '#'
        				final String[] sArray = responseInfo.result.split("@"); 
        				// Previous results are cleared first, so a new search replaces the list
        				// instead of appending to it.
        				if(sUnlockroom != null)
    						sUnlockroom.clear();
                        if(sUnlocktype != null)
    						sUnlocktype.clear();
                        if(sUnlockrole != null)
    						sUnlockrole.clear();
                        if(sUnlocktime != null)
    						sUnlocktime.clear();
                       
                        if(utils.DEBUG)Log.i(TAG, "sArray.length ++++"+sArray.length);
                        if(sArray!=null)
                        for(int i = 0; i < sArray.length; i ++)
                        {
                        	// Empty segments, such as one from a leading '@', are skipped. Records
                        	// with fewer than four fields are dropped, and fields past the fourth
                        	// are ignored. For example, "101#fin#r1#t1@102#xyz#r2#t2" gives two
                        	// rows, the second keeping "xyz" as its type.
                        	if(sArray[i]!=null&&sArray[i].length()>0)
                            {
                            	String[] sArraysub = sArray[i].split("#");
                            	if(sArraysub!=null)
                            	{
                            		if(utils.DEBUG)Log.i(TAG, "sArraysub.length ++++"+sArraysub.length);
                            		if(sArraysub.length>=4)
                            		{
                            			
                            			sUnlockroom.add(sArraysub[0]);
                            			// Known type codes map to localized labels; any other code
                            			// is shown as received.
                            			if(sArraysub[1].equals("fin"))
                            				sUnlocktype.add(getString(R.string.fingerprint_unlock));
                            			else if(sArraysub[1].equals("fac"))
                            				sUnlocktype.add(getString(R.string.face_unlock));
                            			else if(sArraysub[1].equals("key"))
                            				sUnlocktype.add(getString(R.string.pwd_unlock));
                            			else if(sArraysub[1].equals("app"))
                            				sUnlocktype.add(getString(R.string.app_unlock));
                            			else
                            				sUnlocktype.add(sArraysub[1]);
                            			sUnlockrole.add(sArraysub[2]);
                            			sUnlocktime.add(sArraysub[3]);
                            		}
                            	}
                            }
                        }
                        
        			}
        			else
        			{
        				// An empty or null reply clears all four lists, so the adapter hides the
        				// list and the export button.
        				if(sUnlockroom != null)
    						sUnlockroom.clear();
                        if(sUnlocktype != null)
    						sUnlocktype.clear();
                        if(sUnlockrole != null)
    						sUnlockrole.clear();
                        if(sUnlocktime != null)
    						sUnlocktime.clear();
        			}
        			// UpdateAdapterData sets visibility from the new list size, and
        			// notifyDataSetChanged rebinds the rows.
        			mAdapter.UpdateAdapterData();
                    mAdapter.notifyDataSetChanged();
        			
        		}
        		@Override  
        	    public void onFailure(HttpException error, String msg)
        	    {  
        			// On failure the lists keep the previous search's records.
        			if (pBar!=null)
                 	{
                 		pBar.cancel();
                 	}
        			if(utils.DEBUG)Log.i(TAG, "get face info failure");
        		}  
        	}); 
    	}
    }
    
    /**
     * Sends the current report file through a chooser with any MIME type and read/write grants on
     * the URI.
     */
    public void sharebuttonlistener(View target)
    {
    	Intent imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.setType("*/*");
        File file = new File(reportfilepath);
        imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        		| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri photoURI = null;
        if (Build.VERSION.SDK_INT <= 23)
        {
            photoURI = Uri.fromFile(file);
        }
        else
        {
            String packetname = NgnApplication.getContext().getPackageName();
            if(utils.DEBUG) Log.i("ZXS", "packetname = "+packetname);

            // If getUriForFile throws, for example because the path is not covered by the
            // provider, photoURI stays null and the chooser opens with no attachment.
            try
            {
                photoURI = FileProvider.getUriForFile(NgnApplication.getContext(), packetname + ".provider", file);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(photoURI!=null)
        {
            imageIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        }
        startActivity(Intent.createChooser(imageIntent, NgnApplication.getContext().getResources().getString(R.string.report_statistics)));	
    }
    
    public void searchbuttonlistener(View target)
    {
    	reportinfo();
    }
    
    public void exportbuttonlistener(View target)
    {
    	
    	exportExcel();
    }
    
    /**
     * Asks for confirmation; only the positive button deletes.
     */
    public void delbuttonlistener(View target)
    {
    	CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this); 
 	    builder.setMessage(getResources().getString(R.string.report_delete_tip)); 
 	    builder.setTitle(getResources().getString(R.string.delete)); 
 	    builder.setPositiveButton(getResources().getString(R.string.text_ok), 
 	            new android.content.DialogInterface.OnClickListener() { 
 	                public void onClick(DialogInterface dialog, int which) { 
 	                	dialog.dismiss();
 	                	doDeleteReportFile() ;                
 	                } 
 	    });
 	    
 	   builder.setNegativeButton(getResources().getString(R.string.text_cancel), 
 			    new android.content.DialogInterface.OnClickListener() { 
 			        public void onClick(DialogInterface dialog, int which) { 
 			        	dialog.dismiss();
 			        } 
 			    }); 
 			    builder.create().show(); 
    	
    	
    }
    
    private void doDeleteReportFile()
	{
		// Deletes the whole report folder, not just the current file. It then clears the share row
		// and the stored name, so the next onCreate restores nothing.
		File file = new File(reportpath);
		deleteSDCardFolder(file);
		mLyshare.setVisibility(View.GONE);
		mTvExcel.setText("");
		mConfigurationService.putString(NgnConfigurationEntry.REPORT_FILENAME, "");
		mConfigurationService.commit();
	}
    
	/**
	 * Deletes depth-first: files in each folder are deleted, subfolders are handled recursively,
	 * and then the folder itself is deleted. A failed file delete is logged and the loop
	 * continues, and the later folder delete then has no visible result.
	 */
	public void deleteSDCardFolder(File dir) {
		 File to = new File(dir.getAbsolutePath());
		 dir.renameTo(to);
		 if (to.isDirectory()) {
		    String[] children = to.list();
		    for (int i = 0; i < children.length; i++) {
		      File temp = new File(to, children[i]);
		      if (temp.isDirectory()) {
		    	  deleteSDCardFolder(temp);
		      } else {
		    	  boolean b2 = temp.delete();
		    	  if (b2 == false) {
		    		  Log.d("deleteSDCardFolder", "DELETE FAIL");
		    	  }
		      }
		    }
		    to.delete();
		 }
	}
	
    /**
     * Builds the file name from both dates, such as "<mDate1>_<mDate2>.xls", and deletes any file
     * with that name so the export starts fresh. It then writes the header row and the records.
     * The share row appears only when an EXPORT_SUCCESS broadcast later finds the file.
     */
    public void exportExcel()
    {
        File reportPathFile = new File(reportpath);
        if (!reportPathFile.exists() || !reportPathFile.isDirectory())
            reportPathFile.mkdir();

    	String[] title = {getString(R.string.room_name),getString(R.string.unlock_mode), getString(R.string.visitor),getString(R.string.time)};
    	reportfilename = mDate1+"_"+mDate2+".xls";
		reportfilepath = reportpath+"/"+reportfilename;
    	File mXlsFile = new File(reportfilepath);
    	if(mXlsFile.exists())
    		mXlsFile.delete();
    	ExcelUtil.initExcel(reportfilepath,title);
    	ExcelUtil.writeObjListToExcel(getRecordData(), reportfilepath, this);
    	
    }
    
    /**
     * Builds one row per index from the parallel lists, with columns in the same order as the
     * title array in exportExcel: room, unlock mode, visitor, time.
     */
    private ArrayList<ArrayList<String>> getRecordData(){
    	ArrayList<ArrayList<String>> recordList = new ArrayList<ArrayList<String>>();
    	for(int i=0; i <sUnlockroom.size(); i++){
    		ArrayList<String> beanList = new ArrayList<String>();
    		beanList.add(sUnlockroom.get(i));
    		beanList.add(sUnlocktype.get(i));  
    		beanList.add(sUnlockrole.get(i) ); 
    		beanList.add(sUnlocktime.get(i) ); 
    		recordList.add(beanList);
    	}
    	return recordList;
	}
    /**
     * Clears the pending flag, closes the spinner and drops any queued timeout messages before
     * showing the failure toast.
     */
    private void doCommonSettingTimeout() {
        fingerrsq = false;
        pBar.cancel();
        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
        toastShow(getString(R.string.string_setting_timeout_fail));
    }
    
    @Override
    protected void onDestroy() {
        if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
        
        // Setting the field to null after unregistering prevents a second unregister.
        if (mBroadCastRecv != null) {
            unregisterReceiver(mBroadCastRecv);
            mBroadCastRecv = null;
        }
        super.onDestroy();
    }
    public boolean networkConnectedPrompt() {
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_network));
            return false;
        }
        return true;
    }
    
    /**
     * Uses MQTT when this doorbell is configured for it, and SIP registration otherwise. For MQTT,
     * a missing, disconnected or closed client triggers a new connection attempt and a
     * "connecting" toast. A client that exists but is not yet connected gets the "not registered"
     * toast instead.
     */
    public boolean registeredPrompt() {
        boolean rtn = false;
        boolean isconnnected = true;

        rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
        if (rtn) {
            MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
            if (mMqttclient == null  ||  !mMqttclient.isConnected())
                isconnnected = false;

            if (mMqttclient == null  ||
                    (mMqttclient!=null  && (mMqttclient.isDisconnected() || mMqttclient.isClosed()))) {
                if (utils.DEBUG) Log.e(TAG, "registeredPrompt mqtt");
                NativeService.strartConnectMqttServer();
                toastShow(getString(R.string.incall_connect_prompt));
                return false;
            }
        }
        else {
            if (!DoorbellEigine.getInstance().getSipService().isRegistered())
                isconnnected = false;
        }


        if (!isconnnected) {
            toastShow(getString(R.string.string_toast_no_register));
            return false;
        }
        return true;
    }

    /**
     * Reuses one toast so repeated calls update its text rather than stacking.
     */
    private void toastShow(String mtoast) {
        if (mToast == null)
            mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        else
            mToast.setText(mtoast);
        mToast.show();
    }
    
    public void backbuttonlistener(View target) {
	    onScreenBack();
	}

    public void backtextlayoutlistener(View target) {
        onScreenBack();
    }

    private void onScreenBack() {
	    super.back();
	}
    
    /**
     * Reads the outer activity's four lists directly, so rows always reflect the last parse.
     */
    public class ReportAdapter extends BaseAdapter {
    	public boolean firstItemState = true;
    	Context mContext;
    	public List<String> ringList;
    	public List<String> pwdList;
    	public List<String> switchList;
    	public int mytype;
    	public int index;
    	public ListView ringView;
    	public ViewHolder1 mHodler;
    	
    	public ReportAdapter(Context context) {
    		mContext = context;

    		UpdateAdapterData();
        }

    	/**
    	 * Shows the list, header, separators and export button only when there is at least one
    	 * record.
    	 */
    	public void UpdateAdapterData()
        {
    		if(utils.DEBUG)Log.i(TAG, "UpdateAdapterData ++++"+sUnlockroom.size());
    		if(sUnlockroom != null&&sUnlockroom.size()>0)
    		{
    			listView.setVisibility(View.VISIBLE);
        		mln1.setVisibility(View.VISIBLE);
        		mln2.setVisibility(View.VISIBLE);
        		mLytitle.setVisibility(View.VISIBLE);
        		mExport.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			listView.setVisibility(View.GONE);
        		mln1.setVisibility(View.GONE);
        		mln2.setVisibility(View.GONE);
        		mLytitle.setVisibility(View.GONE);
        		mExport.setVisibility(View.GONE);
    		}
    		
        }
    	
    	@Override
    	public int getCount() {
    		// The row count comes from sUnlockroom alone; the other lists are read at the same
    		// position in getView.
    		return sUnlockroom == null ? 0 : sUnlockroom.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return sUnlockroom == null ? null : sUnlockroom.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// Every row id is 0, and the item click listener ignores it.
    		return 0;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// Recycles row views: a new view gets a holder stored in its tag, and a reused view
    		// takes its holder back from the tag.
    		if (convertView == null) {  
    			convertView = LayoutInflater.from(mContext).inflate(R.layout.report_item_adapter, null);
                 
    			mHodler = new ViewHolder1(convertView);
    			convertView.setTag(mHodler);
            } else { 
            	mHodler = (ViewHolder1) convertView.getTag();
            } 
            if(utils.DEBUG)Log.i(TAG, "getView ++++"+sUnlockroom.get(position));
            if(sUnlockroom != null)
            	mHodler.room.setText(sUnlockroom.get(position));
            if(sUnlocktype != null)
            	mHodler.unlocktype.setText(sUnlocktype.get(position));
            if(sUnlockrole != null)
            	mHodler.roleid.setText(sUnlockrole.get(position));
            if(sUnlocktime != null)
            	mHodler.date.setText(sUnlocktime.get(position));
            
            return convertView;
    	}

        /**
         * Caches the four text views of a row, so rebinding does not repeat findViewById.
         */
        public class ViewHolder1 {   
        	TextView room;
        	TextView unlocktype; 
        	TextView roleid;
        	TextView date;
            public ViewHolder1(View v) {   
            	    room = (TextView) v.findViewById(R.id.room); 
            	    unlocktype = (TextView) v.findViewById(R.id.unlocktype);  
            	    roleid = (TextView) v.findViewById(R.id.roleid);  
            	    date = (TextView) v.findViewById(R.id.date);  

            }   
        }   
    }
}
