package com.ralvavel.doorbell.screen;

import static org.fenvavia.ngn.utils.NgnConfigurationEntry.*;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import java.io.File;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Per-doorbell settings live in arrays of configuration keys indexed by PHONE_SECLECT_DOORBELL,
 * where -1 means no doorbell is selected.
 */
public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();
	
	private ImageView mNoDisturb;
	public ProgressDialog pBar;
	
	/**
	 * Set only when a delete is sent to an online device, not on the HTTP-only paths.
	 */
	private boolean delrsq = false;
	private boolean alarmtimersq = false;
	
	/**
	 * Holds "1#" or "2#", the value last sent by onPirClick.
	 */
	private String mSetAlarmValue = "1#";
	
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	
	/**
	 * Picks one of three delete paths: a 12-character ID with role 3 is removed through the
	 * room/branch service, an online device is told directly (MQTT or native), and anything else
	 * is removed on the register server.
	 */
	private void doDeleteDoorbell()
	{
		if(PHONE_SECLECT_DOORBELL >= 0){
			String mstr = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
			int role = mConfigurationService.getInt(DEFAULT_DOORBELL_ROLE[PHONE_SECLECT_DOORBELL], 0);
			if(mstr != null && mstr.length() == 12 && role == 3){
				deleteRoomitem();
			}else if(DEFAULT_DOORBELL_ONLINE[PHONE_SECLECT_DOORBELL]){
				delrsq = true;
				String nativeid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
				String action = "deldb:0";
				boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[PHONE_SECLECT_DOORBELL], false);
				if(rtn){
					setDeleteDeviceByMqtt(toid);
				}else{
					NativeService.deleteDoorBell( DoorbellScreenHome.this, nativeid, toid, action);
				}
			}else{
				DeleteDoorBellRequireServer();
			}
		}
	}
	
	/**
	 * Publishes to set/<deviceid>/<nativeid>/deldbreq with DEFAULT_DOMAIN as the payload, QoS 0,
	 * not retained. If the client is missing or disconnected, nothing is sent.
	 */
	private void setDeleteDeviceByMqtt(String id){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()){
			try{
				//set/deviceid/nativeid/action
				String nativeid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
				String topic = "set/" + id + "/" + nativeid + "/deldbreq";
				DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				String strmsg = DEFAULT_DOMAIN;
				byte[] message = strmsg.getBytes();
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			}catch (MqttException e){
				e.printStackTrace();
			}
		}
	}
	
	public void deleteRoomitem()
	{   
		RequestParams params = new RequestParams();
		String strroom = mConfigurationService.getString(DEFAULT_DOORBELL_ROOM[PHONE_SECLECT_DOORBELL], "");
		String username = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
		String branchid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
		params.addQueryStringParameter("device", username);
		params.addQueryStringParameter("room", strroom);
		params.addQueryStringParameter("branch", branchid);
		
		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.POST,
			"http://"+ REGISTER_SERVER_DOMAIN + ":8080/unlock/roombranchdel.jsp",
			params,
			new RequestCallBack<String>(){
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) 
				{
					if(pBar!=null)
					{
						pBar.cancel();
					}
					if(utils.DEBUG)
						Log.i(TAG, "roombranchdel success:" + responseInfo.result);
					// Cancels the pending message 8, the 15 s message posted when the delete
					// started, so it does not also fire after success.
					mHandler.removeMessages(8);
					mHandler.removeMessages(9);
					mHandler.sendEmptyMessage(9);
				}

				@Override
				public void onFailure(HttpException error, String msg) 
				{   
					if(pBar!=null)
					{
						pBar.cancel();
					}
					if(utils.DEBUG) Log.i(TAG, "roombranchdel failure");
				}
		});
	}
	
	private void DeleteDoorBellRequireServer()
	{
		RequestParams params = new RequestParams();
		String username = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
		String id = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
		String domain = mConfigurationService.getString(NETWORK_REALM, DEFAULT_NETWORK_REALM);
		params.addQueryStringParameter("username", username);
		params.addQueryStringParameter("value", "sip:" +id+"@" + domain);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+ REGISTER_SERVER_DOMAIN + ":8080/register/deldb.jsp",
				params,
				new RequestCallBack<String>(){

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) 
					{
						pBar.cancel();
						mHandler.removeMessages(8);
						mHandler.removeMessages(9);
						mHandler.sendEmptyMessage(9);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
					}
				});
	}
	
	/**
	 * Resets every key of the selected slot to its empty defaults, then moves the selection to
	 * another used slot.
	 */
	private void doDeleteInArray()
	{
		if(PHONE_SECLECT_DOORBELL >= 0){
			int i = PHONE_SECLECT_DOORBELL;
			
			// Read before clearing because picture and video folders are named after this ID.
			String rawid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[i], "");
			
			mConfigurationService.putString(DEFAULT_DOORBELL_ID[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_DOMAIN[i], DEFAULT_DOMAIN);
			mConfigurationService.putString(DEFAULT_DOORBELL_PWD[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_NAME[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_MODEL[i], "");
			mConfigurationService.putInt(DEFAULT_DOORBELL_OPENVIDEO[i], 1);
			mConfigurationService.putInt(DEFAULT_DOORBELL_SENSITIVITY[i], 1);
			mConfigurationService.putInt(DEFAULT_CAMERA_NUM[i], 1);
			mConfigurationService.putBoolean(DEFAULT_VIEW_CAMERA_TIP[i], false);
			mConfigurationService.putInt(DEFAULT_DOORBELL_RECORDTIME[i], 0);
			mConfigurationService.putInt(DEFAULT_DOORBELL_RECORDQUALITY[i], 0);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_UNLOCKPWD[i], false);
			mConfigurationService.putBoolean(DEFAULT_PIR_ALARM[i], true);
			mConfigurationService.putInt(DEFAULT_DOORBELL_UNLOCKDELAY[i], 1);
			mConfigurationService.putInt(DEFAULT_DOORBELL_LANGUAGE[i], 0);
			mConfigurationService.putInt(DEFAULT_ALARM_MODE[i], 1);
			mConfigurationService.putInt(DEFAULT_CALL_WAITTIME[i], 1);
			mConfigurationService.putString(DEFAULT_ALARM_TIME_SWITCH[i], "1#");
			mConfigurationService.putString(DOORBELL_LAST_PREVIEW[i], "");
			mConfigurationService.putInt(DEFAULT_DOORBELL_TONE[i], 5);
			mConfigurationService.putString(DEFAULT_DOORBELL_QRCHECK[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_ROOM[i], "");
			mConfigurationService.putInt(DEFAULT_DOORBELL_ROLE[i], 0);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_SPEED[i], true);
			mConfigurationService.putBoolean(DEFAULT_UPDATE_FLAG[i], false);
			mConfigurationService.putInt(DEFAULT_DOORBELL_REMOTE[i], 1);
			mConfigurationService.putInt(DEFAULT_DOORBELL_KEY[i], 2);
			mConfigurationService.putInt(DEFAULT_DOORBELL_FACE[i], 2);
			mConfigurationService.putInt(DEFAULT_DOORBELL_FINGER[i], 2);
			mConfigurationService.putInt(DEFAULT_DOORBELL_CARD[i], 2);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_MQTT[i], false);
			mConfigurationService.putBoolean(NEW_APP_UNLOCK[i], false);
			mConfigurationService.putBoolean(DEVICE_TENDA_ROUTER[i], false);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_MONITOR[i], true);
			mConfigurationService.putString(DOORBELL_UNLOCK_PWD[i], "");
			// Commit the cleared slot before saveDeviceRooms runs and before the ID keys are
			// scanned for a new selection.
			mConfigurationService.commit();
			
			DoorbellScreenBranch.saveDeviceRooms(i);
			
			// select the nearest lower slot that still holds a doorbell
			while(PHONE_SECLECT_DOORBELL >= 0){
				PHONE_SECLECT_DOORBELL--;
				if(PHONE_SECLECT_DOORBELL >= 0){
					String mTmpstr = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
					if(mTmpstr.length() > 0){
						break;
					}
				}
			}
			
			// otherwise fall back to the first used slot
			if(PHONE_SECLECT_DOORBELL < 0){
				for(int j = 0; j < 4; j++){
					String mTmpstr = mConfigurationService.getString(DEFAULT_DOORBELL_ID[j], "");
					if(mTmpstr.length() > 0){
						PHONE_SECLECT_DOORBELL = j;
						break;
					}
				}
			}
			mConfigurationService.putInt(DEFAULT_SELECT_DOORBELL, PHONE_SECLECT_DOORBELL);
			mConfigurationService.putBoolean(UPDATE_BELL_NAMES, true);
			mConfigurationService.commit();
			deleteBellPictureFiles(rawid);
			deleteBellVideoFiles(rawid);
		}
	}
	
	/**
	 * Removes <external storage>/DoorBell/VisitPicture/<bellid>. Files and subfolders go first
	 * because File.delete fails on a non-empty directory.
	 */
	private void deleteBellPictureFiles(String bellid) {
		String fileName = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"VisitPicture"+File.separator+bellid;
		File file  = new File(fileName);
		File to = new File(file.getAbsolutePath());
		if (to.isDirectory()) {
			String[] children = to.list();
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
			to.delete();
		}
	}
	
	/**
	 * Same as deleteBellPictureFiles, but for the VisitRecord folder.
	 */
	private void deleteBellVideoFiles(String bellid) {
		String fileName = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"VisitRecord"+File.separator+bellid;
		File file  = new File(fileName);
		File to = new File(file.getAbsolutePath());
		if (to.isDirectory()) {
			String[] children = to.list();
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
			to.delete();
		}
	}
	
	/**
	 * Depth-first delete: contents first, then the directory itself. Failures of single files are
	 * only logged.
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
					boolean b = temp.delete();
					if (b == false) {
						Log.d("deleteSDCardFolder", "DELETE FAIL");
					}
				}
			}
			to.delete();
		}
	}
	
	private void showDeleteDia()
	{
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenHome.this);
		builder.setTitle(getResources().getString(R.string.text_delete_doorbell));
		builder.setMessage(getResources().getString(R.string.text_delete_device_ask));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),
			new android.content.DialogInterface.OnClickListener(){
				@Override
					public void onClick(DialogInterface dialog, int which) {
						// The delete request starts before the 15 s message 8 is armed and the
						// progress dialog is shown. The request callbacks are asynchronous and
						// cancel pBar later.
						dialog.dismiss();
						doDeleteDoorbell();
						mHandler.removeMessages(8);
						mHandler.sendEmptyMessageDelayed(8,15 * 1000);
						pBar = new ProgressDialog(DoorbellScreenHome.this);
						pBar.setMessage(getString(R.string.string_changing_wait));
						// The user cannot dismiss this dialog; it stays until something cancels
						// pBar.
						pBar.setCancelable(false);
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();
					}
			});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	private void onBellItemClick(){
		// -1 means no doorbell has been added yet.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1){
			toastShow(getString(R.string.string_add_doorbell_first));
		}else{
			int index = PHONE_SECLECT_DOORBELL;
			if(index >= 0){
				// The device screen receives the selected doorbell's ID as its argument.
				mScreenService.show(DoorbellScreenDevice.class, null,
					mConfigurationService.getString(DEFAULT_DOORBELL_ID[index], ""));
			}
		}
	}
	
	/**
	 * Sends "sttmdur:<value>" through the same native call used for deletes.
	 */
	private void doSetTimeDuration(String value){
		alarmtimersq = true;
		String nativeid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
		String action = "sttmdur:" + value;
		NativeService.deleteDoorBell( DoorbellScreenHome.this, nativeid, toid, action);
	}
	
	private void onPirClick(){
		if(PHONE_SECLECT_DOORBELL >= 0){
			String value = mConfigurationService.getString(DEFAULT_ALARM_TIME_SWITCH[PHONE_SECLECT_DOORBELL], "1#");
			// Any stored value other than "2#", including the default "1#", sends "2#".
			if(value.equals("2#")){
				mSetAlarmValue = "1#";
			}else{
				mSetAlarmValue = "2#";
			}
			doSetTimeDuration(mSetAlarmValue);
			
			// Message 10 is posted 15 s after the request, replacing any earlier one.
			mHandler.removeMessages(10);
			mHandler.sendEmptyMessageDelayed(10,15 * 1000);
			
			// Unlike the delete dialog, this one can be dismissed.
			pBar = new ProgressDialog(this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
		}
	}
	
	private void onDisturbClick(){
		if(PHONE_SECLECT_DOORBELL >= 0){
			boolean valid = mConfigurationService.getBoolean(DEFAULT_NO_DISTURB[PHONE_SECLECT_DOORBELL], false);
			if(valid)
				valid = false;
			else
				valid = true;
			mConfigurationService.putBoolean(DEFAULT_NO_DISTURB[PHONE_SECLECT_DOORBELL], valid);
			// No-disturb and the PIR alarm are always stored as opposites.
			mConfigurationService.putBoolean(DEFAULT_PIR_ALARM[PHONE_SECLECT_DOORBELL], !valid?true:false);
			// A failed commit is logged only in debug builds, and the icon and toast still change.
			if (!mConfigurationService.commit() && utils.DEBUG){
				Log.e(TAG, "Failed to Commit() configuration");
			}
			if(valid)
			{
				// The "invalid" icon means no-disturb is on.
				mNoDisturb.setImageResource(R.drawable.home_doorbell_invalid);
				toastShow(getString(R.string.about_disturb) + getString(R.string.text_aleardy_open));
			}
			else
			{
				mNoDisturb.setImageResource(R.drawable.home_doorbell_valid);
				toastShow(getString(R.string.about_disturb) + getString(R.string.text_aleardy_close));
			}
		}
	}
}
