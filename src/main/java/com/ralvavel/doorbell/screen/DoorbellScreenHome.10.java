package com.ralvavel.doorbell.screen;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellApplication;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.Utils.UpdateConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

@SuppressWarnings("deprecation")
public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener,ViewPager.OnPageChangeListener{
	
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();
	private TextView mDeviceName;
	private TextView mDeviceStatus;
	private PowerManager.WakeLock mWakeLock;
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
			.getConfigurationService();
	private Handler handler = new Handler();  
    private String  newVerName  = "";         
    int lengtsh = 0;                   
    public ProgressDialog pBar;  
    
	private ImageView mWifiSingal;
	private ImageView mBattery;
	private ImageView mExtension;
	private TextView mTitlerole;
	private ImageView mUnlock;
	private LinearLayout mlyrole;
    
private void pareDeviceInfo(String value)
{
	String [] sArray=value.split("&");   
	int i,j = 0;
	int index = 0;
	if(utils.DEBUG){
		Log.e(TAG, "pareDeviceInfo value=" + value);
	}
	for (j=0; j<4; j++) {
		String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
		if(mTmpstr.length() > 0 && mTmpstr.equals(sArray[0])){
			index = j;
			break;
		}
	}
	
	if(j != 4)
	{
		if(sArray.length==1) {
			// only the device id, nothing to update
		}else if(sArray.length==2){
				NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArray[1]);					
		}else if(sArray.length==3){
			for (i=1; i<sArray.length; i++) {
				String [] sArraySub=sArray[i].split("@");
				if(sArraySub[0].equals("volt"))
				{
					NgnConfigurationEntry.DOORBELL_VOLTAGE[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("wifi"))
				{
					NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArraySub[1]);
				}
			}
		}else if(sArray.length>=10){
			for (i=1; i<sArray.length; i++) {
				String [] sArraySub=sArray[i].split("@");
				if(sArraySub[0].equals("volt")){
					NgnConfigurationEntry.DOORBELL_VOLTAGE[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("wifi")){
					NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("numb")){
					// ignored
				}else if(sArraySub[0].equals("tone")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("lang")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("almd")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("altm")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[index], sArraySub[1]);
					
				}else if(sArraySub[0].equals("untm")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("rcql")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("rctm")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("senti")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("swit")){
					NgnConfigurationEntry.DOORBELL_SWITCH[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("subcam")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("pwd")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[index], sArraySub[1]);
				}else if(sArraySub[0].equals("unpwd")){
					mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[index], sArraySub[1]);
				}else if(sArraySub[0].equals("tenda")){
					if(sArraySub[1].equals("1")){
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[index],true);
					}else{
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[index],false);
					}
				}else if(sArraySub[0].equals("mode")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[index], sArraySub[1]);
					if(sArraySub[1].contains("ewq")){
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index],true);
					}else{
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index],false);
					}
				}else if(sArraySub[0].equals("video")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("lkmd")){
					// one digit per unlock mode: remote, finger, card, face, key
					if (sArraySub[1] != null && sArraySub[1].length() >= 5) {
						int mKey = Integer.parseInt(sArraySub[1].substring(4, 5));
						if (mKey >= 0 && mKey <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], mKey);
						}

						int mFace = Integer.parseInt(sArraySub[1].substring(3, 4));
						if (mFace >= 0 && mFace <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[index], mFace);
						}

						int mFinger = Integer.parseInt(sArraySub[1].substring(1, 2));
						if (mFinger >= 0 && mFinger <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[index], mFinger);
						}

						int mCard = Integer.parseInt(sArraySub[1].substring(2, 3));
						if (mCard >= 0 && mCard <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[index], mCard);
						}

						int mRemote = Integer.parseInt(sArraySub[1].substring(0, 1));
						if (mRemote >= 0 && mRemote <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[index], mRemote);
						}
					}
					mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[index], true);
				}else if(sArraySub[0].equals("role")){
					int isadmin = mConfigurationService.getInt(
							NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], 0);
					if(isadmin != 3){
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], Integer.parseInt(sArraySub[1]));
					}
				}else if(sArraySub[0].equals("simi")){
					mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[index], Float.parseFloat(sArraySub[1]));
				}
			}
			mConfigurationService.commit();
		}
		if(mWifiSingal != null){
			int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[index];
			if(mwifi > 0 && mwifi<100){
				mWifiSingal.setVisibility(View.VISIBLE);
			}
			if(mwifi<=50){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
			}else if(mwifi>50 && mwifi<=70){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_3);
			}else if(mwifi>70 && mwifi<=80){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_2);
			}else if(mwifi>80 && mwifi<100){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_1);
			}else{
				mWifiSingal.setVisibility(View.INVISIBLE);
			}
		}
	
		if(mBattery != null){
			String model = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[index], "");
			if(model.contains("018") || model.contains("av") || model.contains("709")
					|| model.contains("908") || model.contains("1006") || model.contains("705")){
				if(mBattery != null){
					mBattery.setVisibility(View.INVISIBLE);
				}
			}else{
				int voltage = NgnConfigurationEntry.DOORBELL_VOLTAGE[index];
				if (voltage > 0) {
					mBattery.setVisibility(View.VISIBLE);
					if (voltage < 20){
						mBattery.setImageResource( R.drawable.battery_1);
					} else if (voltage >= 20 && voltage < 40 ){
						mBattery.setImageResource(R.drawable.battery_2);
					} else if (voltage >= 40 && voltage < 60 ){
						mBattery.setImageResource(R.drawable.battery_3);
					} else if (voltage >= 60 && voltage < 80 ){
						mBattery.setImageResource(R.drawable.battery_4);
					} else if (voltage >= 80 ){
						mBattery.setImageResource(R.drawable.battery_5);
					}
				}else {
					mBattery.setVisibility(View.INVISIBLE);
				}
			}
		}
	
		if(mlyrole != null && mExtension != null && mUnlock != null){
			int isadmin = mConfigurationService.getInt(
					NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], 0);
			if(isadmin == 0){
				mlyrole.setVisibility(View.INVISIBLE);
				mExtension.setVisibility(View.GONE);
				mUnlock.setVisibility(View.GONE);
			}else if(isadmin == 1){
				mlyrole.setVisibility(View.VISIBLE);
				mTitlerole.setText(getResources().getString(R.string.administrator));
				int rstKey = mConfigurationService.getInt(
						NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], 2);
				if(rstKey == 2){
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.GONE);
				}else{
					mExtension.setVisibility(View.VISIBLE);
					mUnlock.setVisibility(View.VISIBLE);
				}
			}else if(isadmin == 2){
				mlyrole.setVisibility(View.VISIBLE);
				int rstKey = mConfigurationService.getInt(
						NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 2);
				if(rstKey == 2){
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.GONE);
				}else{
					mExtension.setVisibility(View.VISIBLE);
					mUnlock.setVisibility(View.VISIBLE);
				}
				mTitlerole.setText(getResources().getString(R.string.user));
			}else if(isadmin == 3){
				mlyrole.setVisibility(View.VISIBLE);
				mExtension.setVisibility(View.GONE);
				mUnlock.setVisibility(View.VISIBLE);
				String roomid = mConfigurationService.getString(
						NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[index], "");
				mTitlerole.setText(roomid+" "+getResources().getString(R.string.extension_number));
			}
		}

		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index] = true;  
		if(index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL){
			if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]){
				if(mDeviceName != null){
					mDeviceName.setText(mConfigurationService.getString(
							NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
				}
				if(mDeviceStatus != null){
					mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
					mDeviceStatus.setTextColor(Color.rgb(101, 153, 254));
				}
			}else{
				mWifiSingal.setVisibility(View.INVISIBLE);
				mBattery.setVisibility(View.INVISIBLE);
			}
		}
	}
}

private void doNewVersionUpdate(){    
    UpdateConfig.getVerCode(this);    
    String verName = UpdateConfig.getVerName(this);  
    
    StringBuffer sb = new StringBuffer();    
    sb.append(getString(R.string.text_current_version)+":");    
    sb.append(verName);    
    sb.append(getString(R.string.text_find_new_version));        
    sb.append(newVerName);    
    sb.append(getString(R.string.text_software_update_ask));    
    
    CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
	builder.setMessage(sb.toString());
	builder.setTitle(getResources().getString(R.string.text_software_update_ask));
	builder.setPositiveButton(getResources().getString(R.string.text_ok), 
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					 PowerManager powerManager = DoorbellApplication.getPowerManager();
				        if(powerManager != null){
				        	if (mWakeLock == null) {
				        		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
				            	if (mWakeLock != null) {
				            		mWakeLock.acquire();
				            	}
				            }	        
				        }
					pBar = new ProgressDialog(DoorbellScreenHome.this);    
				        pBar.setTitle(getString(R.string.text_downloading));    
				        pBar.setMessage(getString(R.string.text_please_wait));    
				        pBar.setCancelable(false);
				        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        if(utils.DEBUG){
				        	Log.i(TAG, "doNewVersionUpdate 11");
                        }
						
						 getURL(UpdateConfig.UPDATE_SERVER+"villa.apk");
						 if(utils.DEBUG){
							 Log.i(TAG, "doNewVersionUpdate 33");
						}
	                
				}
			});
	builder.setNegativeButton(getResources().getString(R.string.text_cancel), 
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	builder.create().show();  
    
}

private void getURL(final String strurl){
	       
		 	 if(pBar !=null){    
		         pBar.show();
		         pBar.setCancelable(false);
		     } 
		     new Thread() {
		         
		         public void run() {
		        	 
					try {
						URL url = new URL(strurl);
			 			try {
			 				HttpURLConnection hcont = (HttpURLConnection)url.openConnection();
			 				hcont.connect();
			 				InputStream is = hcont.getInputStream();
			 				final int contentLength = hcont.getContentLength();
			 				OutputStream os = null;
			 				File mFileDir = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell");
			 		        if(!mFileDir.exists() || !mFileDir.isDirectory())
			 		        	mFileDir.mkdir();
				 				os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"villa.apk" );
			 				
			 				byte[] bytes = new byte[1024];
			 				int length;
			 				while ((length = is.read(bytes)) != -1) {
			 					os.write(bytes, 0, length);
			 					lengtsh += length;		 					
			 					runOnUiThread(new Runnable(){
			 						public void run(){
			 							int percent = (int) (100.0 * lengtsh / contentLength);
			 							pBar.setMessage(getString(R.string.text_please_wait)+" "+ percent +"%");	
			 						}
			 					});
			 				}
			 				is.close();
			 				os.close();
			 				os.flush();
			 				downApk();			
			 					
			 				}catch (IOException e) {
			 				 	e.printStackTrace();
			 				}		 
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
		     }
		}.start();
}


     
    void downApk(){ 
    	
        handler.post(new Runnable(){  
            public void run(){  
                if( pBar !=null){
                	pBar.cancel();
                }
                updateApk();  
            }  
        });  
    }  
    
    void updateApk(){    
    	if(utils.DEBUG){
    		Log.i(TAG, "update 11");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);    
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
        Uri uri = null;
        File file = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell", "villa.apk");
        if (Build.VERSION.SDK_INT<=23)      
            {    
        	uri = Uri.fromFile(file);   
        	intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }    
        else    
        {  
        	String packetname = NgnApplication.getContext().getPackageName();
        	try {
        		uri = FileProvider.getUriForFile(NgnApplication.getContext(), packetname + ".provider", file);
        		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	if (utils.DEBUG) {
        		Log.i("ZXS", "packetname = " + packetname);
        	}
        	if (uri == null) {
        		if (utils.DEBUG) {
        			Log.i("ZXS", "photoURI null ");
        		}
        		return;
        	}
        	if (utils.DEBUG) {
        		Log.i("ZXS", "photoURI not null ");
        	}
        	String mimeType = getContentResolver().getType(uri);
        	intent.setDataAndType(uri, mimeType);
        	    
        }  
        startActivity(intent);    
    }    
  	
}
