/*
 * Shows the settings menu for one doorbell, picked by a static slot index into per-doorbell
 * configuration arrays with four entries, and runs remote actions on it. The user's stored role
 * for that doorbell decides which rows are visible. Version query, firmware update, restart and
 * delete are sent either as MQTT publishes or as NativeService doorbell actions, chosen by the
 * slot's MQTT flag; deletes can also go to HTTP endpoints. Replies come back as broadcasts to the
 * receiver set up in onCreate, which checks a pending flag, cancels the shared progress dialog and
 * removes the matching 15-second timeout posted to the handler. After a delete reply, the slot's
 * settings and media folders are cleared, another doorbell is selected and the home screen is
 * shown.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.Utils.UpdateConfig;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import java.io.File;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Doorbell Device page
 * 
 */

public class DoorbellScreenDevice extends BaseScreen{
	
	private final static String TAG = DoorbellScreenDevice.class.getCanonicalName();
	/**
	 * Broadcast action whose "delrsp" extra has the form "kind:result". The receiver branches on
	 * kind: delrsp, restrsp, geverrsp or upverrsp.
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	
	/**
	 * Public broadcast action for MQTT replies, read through the "type", "msg" and "from" extras.
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	
	/**
	 * Each ly_ row below is paired with an ln_ divider view, and the two are always shown or
	 * hidden together when onCreate applies the role.
	 */
	private TextView mTitleTv;
	private LinearLayout mlyaccesscontrol;
	private View mlnaccesscontrol;
	private LinearLayout mlycallset;
	private View mlncallset;
	private LinearLayout mlyupdate;
	private View mlnupdate;
	private LinearLayout mlybranch;
	private View mlnbranch;
	private LinearLayout mlychangepwd;
	private View mlnchangepwd;
	private LinearLayout mlyrestart;
	private View mlnrestart;
	private LinearLayout mlyrestore;
	private LinearLayout mlyRemote;
	private TextView mTvRole;
	
	private ImageView mBack;
	/**
	 * The one progress dialog for whichever request is pending. Each new request replaces the
	 * reference, and replies, timeouts and HTTP callbacks cancel the current one.
	 */
	public ProgressDialog pBar;
	/**
	 * Pending flag for version query, update and restart. The senders set it, and replies or the
	 * common timeout clear it. The receiver's MQTT getverrsp, upverrsp and rstdersp branches
	 * ignore replies while it is false.
	 */
	private boolean getverrsq = false;
	
	private BroadcastReceiver mBroadCastRecv;
	
	/**
	 * Slot index (0 to 3) into every per-doorbell configuration array. It is static, so it keeps
	 * its value between screen instances: onCreate overwrites it only when the "flag" id matches a
	 * slot, and doDeleteInArray moves it to the newly selected doorbell.
	 */
	public static int doorIndex = 0;
	
	private ImageView mUpdateImg;
	/**
	 * True only while a delete sent to the device itself (SIP action or MQTT) awaits a reply. It
	 * gates both delete-reply branches of the receiver, so late or duplicate replies are ignored.
	 */
	private boolean mDeleteDevice = false;
	
	/**
	 * Static, so successive messages replace the text of one Toast instead of queueing several
	 * toasts.
	 */
	private static Toast mToast;
	
	/**
	 * Posted 15 s after a delete is confirmed. It is removed when a delete reply or HTTP result
	 * arrives first.
	 */
	public static final int MSG_DELETE_DOORBELL_TIMEOUT = 1;
	/**
	 * Sent once a delete finishes: it clears the slot and leaves for the home screen.
	 */
	public static final int MSG_DELETE_DOORBELL_GOBACK = 2;
	/**
	 * Shared 15-second timeout for version query, update and restart requests.
	 */
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
	
	/**
	 * Created during construction on the main thread, so these cases run on the UI thread and can
	 * touch the dialog and views directly.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_DELETE_DOORBELL_TIMEOUT:
				doDeleteDoorbellTimeout();
				break;
			case MSG_DELETE_DOORBELL_GOBACK:
				onScreenDeleteBack();
				break;
				
			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;
								
			default:
				break;
			}
		}	
	};
		
	
	/**
	 * Per-doorbell settings live here, under keys taken from NgnConfigurationEntry arrays indexed
	 * by doorIndex.
	 */
	private final INgnConfigurationService mConfigurationService;
	
	public DoorbellScreenDevice() {
		super(SCREEN_TYPE.DOORBELL_DEVICE, TAG);	
		// Fetched in the constructor so it is ready before onCreate reads the slot's name, role
		// and flags.
		mConfigurationService = getEngine().getConfigurationService();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.doorbell_screen_device);
		
		Intent intent = getIntent();
		// The "flag" extra carries the doorbell id that selects the slot.
		String id = intent.getStringExtra("flag");
		
		if(utils.DEBUG) {
			Log.i(TAG, "onCreate++++++++++ id="+id);
		}
						
		mBack = (ImageView) findViewById(R.id.screen_title_back);
		mTitleTv = (TextView) findViewById(R.id.screen_item_doorbell_title);
		mUpdateImg = (ImageView) findViewById(R.id.img_update);
		mUpdateImg.setVisibility(View.INVISIBLE);
		
		String mTmpstr = "";
		// Scans all four slots for one whose stored id equals the given id. For example, id "D7"
		// stored in slot 2 sets doorIndex to 2, then shows slot 2's name and shows the update
		// badge if slot 2's stored update flag is true. With no match, doorIndex keeps its
		// previous value and the title is left as laid out.
		if(id != null && id.length() != 0) {
			if(id.length() > 0){
				for(int i=0; i<4; i++){
					mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
					if(mTmpstr.length() > 0){
						if(mTmpstr.equals(id)){
							doorIndex = i;
							
							mTitleTv.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], ""));
							
							if(mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[doorIndex], false)) {
								mUpdateImg.setVisibility(View.VISIBLE);
							} else {
								mUpdateImg.setVisibility(View.INVISIBLE);
							}
						}
		        	}
				}
			}			
		} else {
			// Without an id, the screen reuses the static doorIndex left by an earlier screen.
			mTitleTv.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], ""));
		}
		
		
		mlyaccesscontrol = (LinearLayout) findViewById(R.id.ly_accesscontrol);
		mlnaccesscontrol = (View) findViewById(R.id.ln_accesscontrol);
		
		mlycallset = (LinearLayout) findViewById(R.id.ly_callset);
		mlncallset = (View) findViewById(R.id.ln_callset);
		
		mlyupdate = (LinearLayout) findViewById(R.id.ly_update);
		mlnupdate = (View) findViewById(R.id.ln_update);
		
		mlybranch = (LinearLayout) findViewById(R.id.ly_branch);
		mlnbranch = (View) findViewById(R.id.ln_branch);
		
		mlychangepwd = (LinearLayout) findViewById(R.id.ly_changepwd);
		mlnchangepwd = (View) findViewById(R.id.ln_changepwd);
		
		mlyrestart = (LinearLayout) findViewById(R.id.ly_restart);
		mlnrestart = (View) findViewById(R.id.ln_restart);
		
		mlyrestore = (LinearLayout) findViewById(R.id.ly_restore);
		
		mTvRole = (TextView) findViewById(R.id.tv_role);
		
		// Role codes: 0 leaves the label blank and the layout's visibility untouched; 1
		// (administrator) shows every row; 2 (user) shows only the branch row; 3 (extension
		// number) hides them all. Any other value behaves like 0.
		int value = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if(value == 0) {
			mTvRole.setText("");
		} else if(value == 2) {	
			mTvRole.setText(getString(R.string.user));
			
			mlycallset.setVisibility(View.GONE);
			mlncallset.setVisibility(View.GONE);
			
			mlyupdate.setVisibility(View.GONE);
			mlnupdate.setVisibility(View.GONE);
			
			mlybranch.setVisibility(View.VISIBLE);
			mlnbranch.setVisibility(View.VISIBLE);
			
			mlychangepwd.setVisibility(View.GONE);
			mlnchangepwd.setVisibility(View.GONE);
			
			mlyrestart.setVisibility(View.GONE);
			mlnrestart.setVisibility(View.GONE);
			
			mlyrestore.setVisibility(View.GONE);	
			
		} else if(value == 1) {
			
			mTvRole.setText(getString(R.string.administrator));		
			
			mlycallset.setVisibility(View.VISIBLE);
			mlncallset.setVisibility(View.VISIBLE);
			
			mlyupdate.setVisibility(View.VISIBLE);
			mlnupdate.setVisibility(View.VISIBLE);
			
			mlybranch.setVisibility(View.VISIBLE);
			mlnbranch.setVisibility(View.VISIBLE);
			
			mlychangepwd.setVisibility(View.VISIBLE);
			mlnchangepwd.setVisibility(View.VISIBLE);
			
			mlyrestart.setVisibility(View.VISIBLE);
			mlnrestart.setVisibility(View.VISIBLE);
			
			mlyrestore.setVisibility(View.VISIBLE);
			
		} else if(value == 3) {
			mTvRole.setText(getString(R.string.extension_number));
			
			mlycallset.setVisibility(View.GONE);
			mlncallset.setVisibility(View.GONE);
			
			mlyupdate.setVisibility(View.GONE);
			mlnupdate.setVisibility(View.GONE);
			
			mlybranch.setVisibility(View.GONE);
			mlnbranch.setVisibility(View.GONE);
			
			mlychangepwd.setVisibility(View.GONE);
			mlnchangepwd.setVisibility(View.GONE);
			
			mlyrestart.setVisibility(View.GONE);
			mlnrestart.setVisibility(View.GONE);
			
			mlyrestore.setVisibility(View.GONE);		
		}	
	
		// Runs after the role block, so it overrides the branch row set there. The key value 2
		// (also the default) hides the row, and any other value shows it, even for role 3.
		int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 2);
		if(rstKey == 2) {	
			mlybranch.setVisibility(View.GONE);
			mlnbranch.setVisibility(View.GONE);
		} else {
			mlybranch.setVisibility(View.VISIBLE);
			mlnbranch.setVisibility(View.VISIBLE);
		}
		
		// Handles both broadcast actions. Every delete-type reply ends by posting
		// MSG_DELETE_DOORBELL_GOBACK, and every other reply only shows a toast or a dialog.
		mBroadCastRecv = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
					if(utils.DEBUG) {
						Log.i(TAG, "receive delrsp");
					}
					String value = intent.getStringExtra("delrsp");
					// Example: "delrsp:1" splits into ["delrsp", "1"]. sArray[0] picks the branch
					// and sArray[1] holds the result code.
					String[] sArray = value.split(":");
					
					// Cancels the spinner on any reply of this action, even one whose kind matches
					// no branch.
					if(pBar != null) {
						pBar.cancel();
					}
					
					
					// Delete replies are handled only while a delete is pending. Clearing the flag
					// first makes a duplicate reply fall through to the other kinds, which ignore
					// "delrsp".
					if(mDeleteDevice && sArray[0].equals("delrsp")) {
						mDeleteDevice = false;
						mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
						
						String mResult = sArray[1];
						// Result 1 means deleted, 2 means already deleted, 3 means server error.
						// The go-back below runs for every code, so the local slot is cleared even
						// after code 3.
						if(mResult.equals("1")) {							
							toastShow(getString(R.string.delete_doorbell_success));							
						} else if(mResult.equals("2")) {
							toastShow(getString(R.string.delete_doorbell_aleardy));
						} else if(mResult.equals("3")) {
							toastShow(getString(R.string.text_changepwd_server_error));
						}
						
						// Removing before sending leaves exactly one go-back queued.
						mHandler.removeMessages(MSG_DELETE_DOORBELL_GOBACK);
						mHandler.sendEmptyMessage(MSG_DELETE_DOORBELL_GOBACK); 
											
					} else {
						// Restart reply: 1 means reset done, 2 means failed. Any other code only
						// removes the timeout.
						if(sArray[0].equals("restrsp")) {
							String timResult = sArray[1];
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							
							if(timResult.equals("1")) {
								toastShow(getString(R.string.home_device_alerady_reset));
							} else if(timResult.equals("2")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							}
							
						} else if(sArray[0].equals("geverrsp")) {
							getverrsq = false;							
							String qlResult = sArray[1];
							
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							
							if(qlResult.equals("2")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							} else {
								String[] sArraysub = qlResult.split("@");
								if(sArraysub[0].equals("1")) {
									doNewVersionUpdate(sArraysub[1]);	
								} else if(sArraysub[0].equals("0")) {
									notNewVersionShow(sArraysub[1]);	
								}
							}
							
						} else if(sArray[0].equals("upverrsp")) {
							getverrsq = false;
														
							String qlResult = sArray[1];
							
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							
							if(qlResult.equals("2")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							} else {
								String[] sArraysub = qlResult.split("@");
								if(sArraysub[0].equals("1")) {
									mUpdateImg.setVisibility(View.INVISIBLE);
									
									mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[doorIndex], false);
									mConfigurationService.commit();	
									
									toastShow(getString(R.string.text_update_wait));								
								} else if(sArraysub[0].equals("0")) {
									toastShow(getString(R.string.text_alerady_newest_version));
								}
							}	
						}
					}
				} else if(intent.getAction().equals(MQTT_MSG_RSP)) {
					String type = intent.getStringExtra("type");
					// Each MQTT reply type is acted on only while its matching pending flag is
					// set; otherwise the broadcast is ignored and the spinner and timeout stay.
					if(type.length() > 0) {
						if(type.equals("rstdersp") && getverrsq) {
							if(pBar != null) {
								pBar.cancel();
							}
							
							getverrsq = false;
							
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							// Both timeouts are removed here, although a restart only arms the
							// common one.
							mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
							
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							
							String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							
							// Success is reported only if msg is "ok" and the sender is this
							// slot's doorbell. A "noclient" reply reports failure, and anything
							// else is silent.
							if(msg.equals("ok") && from.equals(toid)) {
								toastShow(getString(R.string.home_device_alerady_reset));
							} else if(msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							}
						} else if(type.equals("deldbrsp") && mDeleteDevice) {
							if(pBar != null) {
								pBar.cancel();
							}
							mDeleteDevice = false;
							mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
							
							// Resets this entry of the static offline-check array for the
							// currently selected doorbell, which may differ from doorIndex.
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
							
							String msg = intent.getStringExtra("msg");
							intent.getStringExtra("from");
							
							// msg "success", "servererror" or "noclient" picks the toast. As with
							// the SIP reply, the go-back runs whatever the message.
							if(msg.equals("success")) {
								toastShow(getString(R.string.delete_doorbell_success));
							} else if(msg.equals("servererror")) {
								toastShow(getString(R.string.text_changepwd_server_error));
							} else if(msg.equals("noclient")) {
								toastShow(getString(R.string.delete_doorbell_aleardy));
							}
							
							mHandler.removeMessages(MSG_DELETE_DOORBELL_GOBACK);
							mHandler.sendEmptyMessage(MSG_DELETE_DOORBELL_GOBACK);
						} else if(type.equals("getverrsp") && getverrsq) {
							if(pBar != null) {
								pBar.cancel();
							}
							getverrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							
							// Any version reply marks the doorbell online. doDeleteDoorbell reads
							// this flag to choose between asking the device and asking the server.
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							
							String msg = intent.getStringExtra("msg");
							intent.getStringExtra("from");
							if(utils.DEBUG) {
								Log.i(TAG, "mqtt getverrsp msg="+msg);
							}
							
							if(msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							} else {
								// Same "flag@version" format as the SIP geverrsp reply, so the
								// same two dialogs are reused.
								String[] sArraysub = msg.split("@");
								if(sArraysub[0].equals("1")) {
									doNewVersionUpdate(sArraysub[1]);	
								} else if(sArraysub[0].equals("0")) {
									notNewVersionShow(sArraysub[1]);	
								}
							}
						} else if(type.equals("upverrsp") && getverrsq) {
							if(pBar != null) {
								pBar.cancel();
							}
							getverrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							
							String msg = intent.getStringExtra("msg");
							intent.getStringExtra("from");
							
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							
							// The MQTT update reply carries a bare "1" or "0", not the
							// "flag@version" form used by the SIP reply.
							if(msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							} else if(msg.equals("1")) {
								mUpdateImg.setVisibility(View.INVISIBLE);
								
								mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[doorIndex], false);
								mConfigurationService.commit();
								
								toastShow(getString(R.string.text_update_wait));
							} else if(msg.equals("0")) {
								toastShow(getString(R.string.text_alerady_newest_version));
							}
						}
					}
				}
			}
		};		
		
		// Both actions share one receiver. It is unregistered in onDestroy.
		IntentFilter ift = new IntentFilter();
        ift.addAction(DELETE_DOORBELL_RESPONCE);
        ift.addAction(MQTT_MSG_RSP);
        // From TIRAMISU on, the receiver is registered as not exported, so only broadcasts from
        // within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadCastRecv, ift, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadCastRecv, ift);
        }
      
	}
	
	@Override
	protected void onDestroy() {
		if(utils.DEBUG) {
			Log.i(TAG, "onDestroy ++++");
		}
		super.onDestroy();
		// Drops pending timeouts and the go-back message so none runs against a destroyed screen.
		// The dialog is dismissed so its window does not outlive the activity.
		mHandler.removeCallbacksAndMessages(null);
		if(pBar != null) {
			pBar.dismiss();
		}
		if(mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			// Nulling the field makes a second onDestroy skip the unregister, which would
			// otherwise throw for a receiver that is no longer registered.
			mBroadCastRecv = null;
		}	
		
	}
	
	/**
	 * Called when the doorbell reports no newer version. It clears the badge and the stored update
	 * flag, then shows the reported version. The name from UpdateConfig is overwritten by value,
	 * so the dialog shows the doorbell's version, not this app's.
	 */
	private void notNewVersionShow(String value) {		
		mUpdateImg.setVisibility(View.INVISIBLE);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[doorIndex], false);
		mConfigurationService.commit();
		
		String verName = UpdateConfig.getVerName(this);
		verName = value;
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.text_current_version));
		sb.append(verName);
		sb.append(",");
		sb.append(getString(R.string.text_alerady_newest_version));
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);						
		builder.setMessage(sb.toString());
		builder.setTitle(getString(R.string.text_current_version));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});			
		builder.create().show();
	}
	
	/**
	 * Called when the doorbell reports a newer version. It stores the update flag and shows the
	 * badge before asking. On OK it shows a spinner the user cannot cancel, arms the 15 s common
	 * timeout (15*1000 = 15000 ms) and sends the update over MQTT or the SIP action, as the slot's
	 * flag says.
	 */
	private void doNewVersionUpdate(String value) {
		mUpdateImg.setVisibility(View.VISIBLE);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[doorIndex], true);
		mConfigurationService.commit();
		
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.text_find_new_version));
		sb.append(value);
		sb.append(getString(R.string.text_software_update_ask));

		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenDevice.this);
		builder.setMessage(sb.toString());
		builder.setTitle(getResources().getString(R.string.text_software_update_ask));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						pBar = new ProgressDialog(DoorbellScreenDevice.this);
						pBar.setTitle(getString(R.string.text_downloading));
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setCancelable(false);
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// The spinner is shown before the request is sent, so a fast reply always
						// has a dialog to cancel.
						pBar.show();
						
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15*1000);
						
						boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
						if(rtn) {							
							setUpdateVersionByMqtt();
						} else {
							doUpdateVersion();	
						}
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}
	
	public void deviceinfolayoutlistener(View target) {
		// Each row handler of this kind opens another screen and passes doorIndex as a string, so
		// the next screen reads the same slot.
		mScreenService.show(DoorbellScreenDeviceInfo.class,  null,String.valueOf(doorIndex));	
	}
	
	public void wifisetlayoutlistener(View target) {
		
	}	
	
	public void alarmsetlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenAlarmSet.class,  null,String.valueOf(doorIndex));	
	}
	
	public void sharedevicelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenQRCreate.class,  null,String.valueOf(doorIndex));		
	}
	
	public void accesscontrollayoutlistener(View target) {
		mScreenService.show(DoorbellScreenAccessControl.class,  null,String.valueOf(doorIndex));			
	}	
	
	/**
	 * Sets the pending flag before sending, so the reply is accepted, then sends "updaver:0" from
	 * this phone's IMPI to the slot's doorbell id. The answer is handled by the receiver's
	 * upverrsp branches.
	 */
	private void doUpdateVersion() {
		getverrsq = true;
		
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "updaver:0";
		
		NativeService.sendDoorBellAction(this, nativeid, toid, action);	
	}
	
	/**
	 * Same as doUpdateVersion but sends "getver:0". The answer is handled by the geverrsp and
	 * getverrsp branches.
	 */
	private void doGetVersion() {
		getverrsq = true;
		
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "getver:0";
		
		NativeService.sendDoorBellAction(this, nativeid, toid, action);			
	}
	
	/**
	 * Checks the network first, then the SIP or MQTT connection; each check shows its own toast
	 * and stops the action. It then sends the version query, arms the 15 s timeout and shows a
	 * spinner. Unlike the other spinners, this one stays cancelable, and the timeout still fires
	 * if the user dismisses it.
	 */
	public void updatedevicelayoutlistener(View target) {	
				
		if(networkConnectedPrompt() == false) {
			return;
		}
		
		if(registeredPrompt() == false) {
			return;
		}
		
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		
		if(rtn) {
			// If the MQTT client is missing or disconnected, this returns without sending, and the
			// timeout armed below later reports failure.
			setGetVersionByMqtt();
		} else {
			doGetVersion();
		}
		
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15*1000); 	
		
		pBar = new ProgressDialog(this);		
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
		pBar.show();	
	}	
	
	public void callsetlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenCallSet.class,  null,String.valueOf(doorIndex));			
	}
	
	public void unlockdevicelayoutlistener(View target) {
		// The screen reads the doorbell's room lists, as Access control loads them.
		DoorbellScreenBranch.getDeviceRooms(doorIndex);
		mScreenService.show(DoorbellScreenUnlockSet.class,  null,String.valueOf(doorIndex));		
	}
	
	public void fingerprintdevicelayoutlistener(View target) {
		DoorbellScreenBranch.getDeviceRooms(doorIndex);
		mScreenService.show(DoorbellScreenFinger.class,  null,String.valueOf(doorIndex));	
	}
	
	
	public void facedevicelayoutlistener(View target) {
		DoorbellScreenBranch.getDeviceRooms(doorIndex);
		mScreenService.show(DoorbellScreenFace.class,  null,String.valueOf(doorIndex));		
	}
	
	public void keydevicelayoutlistener(View target) {
		DoorbellScreenBranch.getDeviceRooms(doorIndex);
		mScreenService.show(DoorbellScreenKey.class,  null,String.valueOf(doorIndex));		
	}
	
	public void branchmanagerlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenBranch.class,  null,String.valueOf(doorIndex));		
	}
	
	public void phonemanagerlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenPhoneManager.class,  null,String.valueOf(doorIndex));		
	}	
	
	/**
	 * Roles 0 and 2 get an explanatory dialog instead of the change-password screen. Role 1, role
	 * 3 and any other value open the screen.
	 */
	public void changepwdlayoutlistener(View target) {
		
		if(networkConnectedPrompt() == false) {
			return;
		}
		
		if(registeredPrompt() == false) {
			return;
		}
		
		int value = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if(value == 0) {
			showModifyPwdDia(getString(R.string.detect_role_first));
		} else if(value == 2) {
			showModifyPwdDia(getString(R.string.user_modify_pwd));
		} else {
			// The static mode field is set before showing, so the next screen reads mode 0 when it
			// is created.
			DoorbellScreenChangePwd.changetype = 0;
			mScreenService.show(DoorbellScreenChangePwd.class,  null,String.valueOf(doorIndex));
		}
	}	
	
	/**
	 * One-button message dialog that only dismisses itself.
	 */
	private void showModifyPwdDia(String result) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);						
		builder.setMessage(result);
		builder.setTitle(getString(R.string.text_change_pwd));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});			
		builder.create().show();
	}	
	
	public void deletedoorbelllayoutlistener(View target) {
		// Starts the delete flow with no network or registration check, unlike restart and update.
		showDeleteDia("");	
	}	
	
	public void restartlayoutlistener(View target) {
		if(networkConnectedPrompt() == false) {
			return;
		}
		
		if(registeredPrompt() == false) {
			return;
		}
		
		showRestartDia("");
	}
	
	/**
	 * Shows the restore notice only. OK just closes the dialog and sends nothing.
	 */
	public void restorelayoutlistener(View target) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);						
		builder.setMessage(getResources().getString(R.string.text_restore_content));
		builder.setTitle(getResources().getString(R.string.text_reset));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});			
		builder.create().show();
		
	}
	
	/**
	 * On OK, sends the delete through doDeleteDoorbell, arms the 15 s delete timeout and shows a
	 * spinner the user cannot cancel. The request goes out before the spinner exists; HTTP
	 * callbacks arrive later on the main thread and cancel the new spinner.
	 */
	private void showDeleteDia(String result) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);						
		builder.setMessage(getResources().getString(R.string.text_delete_device_ask));
		builder.setTitle(getResources().getString(R.string.text_delete_doorbell));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						doDeleteDoorbell();
						
						mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_DELETE_DOORBELL_TIMEOUT, 15*1000);
						
						pBar = new ProgressDialog(DoorbellScreenDevice.this);
						pBar.setMessage(getString(R.string.string_changing_wait));
						pBar.setCancelable(false);
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();	
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * On OK, sends the restart over MQTT or the SIP action, arms the common 15 s timeout and shows
	 * a spinner the user cannot cancel. Both senders set getverrsq, which the MQTT rstdersp branch
	 * requires.
	 */
	private void showRestartDia(String result) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);						
		builder.setMessage(getResources().getString(R.string.text_restart_ask));
		builder.setTitle(getResources().getString(R.string.text_remote_reset));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
						
						boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
						if(rtn) {
							setRestartByMqtt();
						} else {
							doRestartDoorbell();
						}
						
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15*1000);
						
						pBar = new ProgressDialog(DoorbellScreenDevice.this);
						pBar.setMessage(getString(R.string.string_changing_wait));
						pBar.setCancelable(false);
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();	
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Publishes a version query over MQTT, or returns silently when there is no connected client.
	 * Example topic: doorbell id "D7" and IMPI "P9" give "set/D7/P9/getverreq". The payload is
	 * "0", sent with QoS 0 and not retained, and delivery is reported to a PublishCallBackHandler
	 * bound to the main activity.
	 */
	private void setGetVersionByMqtt() {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		
		if(mMqttclient == null) {
			return;
		}
		if(mMqttclient.isConnected() == false) {
			return;
		}
		
		try {
			getverrsq = true;			
						
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			String topic = "set/"+toid+"/"+nativeid+"/"+"getverreq";
			
			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
			String strmsg = "0";
			byte[] message = strmsg.getBytes();
			mMqttclient.publish(topic, message,0,false,null, new PublishCallBackHandler(activity));	
			} catch(MqttException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Same shape as setGetVersionByMqtt with the "upverreq" topic suffix and payload "0". The
	 * reply comes back as an MQTT upverrsp broadcast.
	 */
	private void setUpdateVersionByMqtt() {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		
		if(mMqttclient == null) {
			return;
		}
		if(mMqttclient.isConnected() == false) {
			return;
		}
		
		try {
			getverrsq = true;			
						
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			
			String topic = "set/"+toid+"/"+nativeid+"/"+"upverreq";
			
			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
			String strmsg = "0";
			byte[] message = strmsg.getBytes();
			mMqttclient.publish(topic, message,0,false,null, new PublishCallBackHandler(activity));	
			} catch(MqttException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Restart publish on the "rstdereq" suffix with an empty payload.
	 */
	private void setRestartByMqtt() {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		
		if(mMqttclient == null) {
			return;
		}
		if(mMqttclient.isConnected() == false) {
			return;
		}
		
		try {
			getverrsq = true;			
						
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			String topic = "set/"+toid+"/"+nativeid+"/"+"rstdereq";
			
			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
			String strmsg = "";
			byte[] message = strmsg.getBytes();
			mMqttclient.publish(topic, message,0,false,null, new PublishCallBackHandler(activity));		
			} catch(MqttException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Delete publish on the "deldbreq" suffix, with the default domain as payload. It does not set
	 * mDeleteDevice itself; doDeleteDoorbell sets it before calling.
	 */
	private void setDeleteDeviceByMqtt() {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		
		if(mMqttclient == null) {
			return;
		}
		if(mMqttclient.isConnected() == false) {
			return;
		}
		
		try {						
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			String topic = "set/"+toid+"/"+nativeid+"/"+"deldbreq";
			
			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
			String strmsg = NgnConfigurationEntry.DEFAULT_DOMAIN;
			byte[] message = strmsg.getBytes();
			mMqttclient.publish(topic, message,0,false,null, new PublishCallBackHandler(activity));	
		} catch(MqttException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Picks one of three delete paths. A 12-character id with role 3 removes the room entry over
	 * HTTP. An online doorbell is asked directly. An offline one is removed through the register
	 * server's HTTP endpoint.
	 */
	private void doDeleteDoorbell() {
		String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		int role = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if(mstr != null && mstr.length() == 12 && (role == 3)) {
			deleteRoomitem();
		} else {
			if(NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex]) {
				mDeleteDevice = true;
				
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String action = "deldb:0";
				
				String model = mConfigurationService .getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[doorIndex], "");
				// Re-derives and stores the slot's MQTT flag from the model before choosing the
				// channel. For example, a model containing "ewq" selects MQTT, and any other model
				// selects the SIP action.
				if(model != null && model.contains("ewq")) {
					mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], true);
				} else {
					mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
				}
				mConfigurationService.commit();
				
				boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
				if(rtn) {
					setDeleteDeviceByMqtt();
				} else {					
					NativeService.sendDoorBellAction(this, nativeid, toid, action);
				}
			} else {
				DeleteDoorBellRequireServer();
			}	
		}
		
	}	
	
	/**
	 * POSTs the doorbell id, room and this phone's IMPI to the register server's room-branch
	 * delete page on port 8080. On success the slot is cleared through the go-back. On failure
	 * only the spinner is cancelled: the delete timeout stays armed and later shows its timeout
	 * toast.
	 */
	public void deleteRoomitem(){
		RequestParams params = new RequestParams();
		
		String strroom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
    	String username = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    	String branchid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    	
		params.addQueryStringParameter("device", username);	
		params.addQueryStringParameter("room", strroom);
		params.addQueryStringParameter("branch", branchid);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,  "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/unlock/roombranchdel.jsp", params, 
				new RequestCallBack<String>() {	
					@Override  
	        		public void onSuccess(ResponseInfo<String> responseInfo) {
						if(pBar != null) {
							pBar.cancel();
						}
						if(utils.DEBUG) {
							Log.i(TAG, "roombranchdel success:"+responseInfo.result);
						}
						
						mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
						mHandler.removeMessages(MSG_DELETE_DOORBELL_GOBACK);
						mHandler.sendEmptyMessage(MSG_DELETE_DOORBELL_GOBACK);		
	        		}
					@Override  
	        		public void onFailure(HttpException error, String msg) {
						if(pBar != null) {
							pBar.cancel();
						}
						if(utils.DEBUG) {
							Log.i(TAG, "roombranchdel failure");
						}
	        		}
				});
	}
	
	/**
	 * Sends "rstdb:0". It shares getverrsq with the version requests, so the MQTT rstdersp reply
	 * is accepted.
	 */
	private void doRestartDoorbell() {
		getverrsq = true;
		
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "rstdb:0";
		
		NativeService.sendDoorBellAction(this, nativeid, toid, action);	
	}	
	
	/**
	 * POSTs the doorbell id as username and "sip:" + IMPI + "@" + realm as value to the register
	 * server's delete page. Success runs the go-back that clears the slot. Failure removes the
	 * timeout and shows the server-error toast.
	 */
	private void DeleteDoorBellRequireServer() {
		RequestParams params = new RequestParams();
		
    	String username = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    	String id = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    	String domain = mConfigurationService.getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
    	
		params.addQueryStringParameter("username", username);	
		params.addQueryStringParameter("value", "sip:"+id+"@"+domain);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,  "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/deldb.jsp", params, 
				new RequestCallBack<String>() {	
					@Override  
	        		public void onSuccess(ResponseInfo<String> responseInfo) {
						pBar.cancel();						
						mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
						mHandler.removeMessages(MSG_DELETE_DOORBELL_GOBACK);
						mHandler.sendEmptyMessage(MSG_DELETE_DOORBELL_GOBACK);		
	        		}
					@Override  
	        		public void onFailure(HttpException error, String msg) {
						if(pBar != null) {
							pBar.cancel();
						}
						mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
						toastShow(getString(R.string.text_changepwd_server_error));
	        		}
				});
	}	
		
	
	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	
	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}
	
	private void onScreenBack(){
		super.back();    
	}
	
	private void onExitClick() {
		((DoorbellMain)getEngine().getMainActivity()).exit();  
	}
	
	/**
	 * Clears the pending flag and cancels the spinner. This relies on pBar existing, and every
	 * path that arms this timeout creates the spinner as well.
	 */
	private void doCommonSettingTimeout() {
		getverrsq = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
	}	
	
	/**
	 * Same as the common timeout, for a pending delete.
	 */
	private void doDeleteDoorbellTimeout() {
		mDeleteDevice = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
		toastShow(getString(R.string.delete_doorbell_fail_timeout));
	}
	
	private void onScreenDeleteBack(){
		// The slot is cleared before the home screen is shown, so home reads the updated slot
		// list.
		mDeleteDevice = false;
		
		doDeleteInArray();
		// Home builds its pages in onCreate: a new one leaves the deleted doorbell out.
		mScreenService.show(DoorbellScreenHome.class);
		super.back();    
	}
	
	/**
	 * Resets every per-slot key of doorIndex to its empty or default value, commits, then moves
	 * the phone's selected doorbell to another configured slot and deletes the removed doorbell's
	 * picture and video folders.
	 */
	private void doDeleteInArray(){
		
		int i = doorIndex;
		String mTmpstr;
		
		// The id is read before its key is cleared, because the folder paths at the end are built
		// from it.
		String rawid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i], "");
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], NgnConfigurationEntry.DEFAULT_DOMAIN);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], "");
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], "");
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[i], 1);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[i], 1);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[i], false);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[i], 0);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[i], 0);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[i], false);	
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], true);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[i], 1);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[i], 0);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[i], 1);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[i], 1);
		
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[i], "1#");
		
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[i], "");
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[i], 5);
		
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_QRCHECK[i], "");
		
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[i], "");
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[i], false);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[i], 1);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[i], 2);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[i], false);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[i], false);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[i], false);
		
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[i], "");
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[i], true);
				
		mConfigurationService.commit();
		
		// Runs after the commit, so it sees the cleared slot.
		DoorbellScreenBranch.saveDeviceRooms(i);		
		
		// step back to the previous configured doorbell
		int realSelect = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
				
		// Walks down from the selected slot to the first lower slot that still has an id. Example:
		// slots 0 and 2 used, slot 2 selected and deleted: 1 is empty, 0 has an id, so 0 is
		// selected. If no lower slot has an id, the loop ends at -1.
		while(realSelect >= 0){
			
			NgnConfigurationEntry.PHONE_SECLECT_DOORBELL--;
			
			realSelect = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
			if(realSelect >=0 ){
				mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[realSelect], "");
				if(mTmpstr.length() > 0){
					break;
				}
			}				
		}
		
		// Fallback scan upward over all four slots. Example: slot 0 deleted while slot 3 remains:
		// the walk ends at -1 and this picks 3. With no doorbells left, the selection stays -1,
		// and doorIndex becomes -1 too.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL < 0){
			for(int m=0; m<4; m++){
				mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[m], "");
				if(mTmpstr.length() > 0){
					NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = m;
					break;
				}
			}
		}
		
		doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
		
		// Stores the new selection, together with the UPDATE_BELL_NAMES flag, in one commit.
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, true);
		mConfigurationService.commit();
		
		deleteBellPictureFiles(rawid);	
		deleteBellVideoFiles(rawid);	
		
	}
	
	/**
	 * Deletes <external storage>/DoorBell/VisitPicture/<id>: plain files directly, subfolders
	 * through deleteSDCardFolder, then the folder itself. A failed file delete is only logged, and
	 * the final folder delete then returns false without any report.
	 */
	private void deleteBellPictureFiles(String bellid) {
		String directory = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"VisitPicture"+File.separator+bellid;  
			   
	    File file = new File(directory);
	   
	    final File to = new File(file.getAbsolutePath());
	    if (to.isDirectory()) {	
	    	String[] children = to.list();
	        for (int i = 0; i < children.length; i++) {
	            File temp = new File(to, children[i]);	   
	            if(temp.isDirectory()){
	            	deleteSDCardFolder(temp);
	            }
	            else { 
		                boolean b = temp.delete();
		                if (b == false){
		                    Log.d("deleteSDCardFolder", "DELETE FAIL");
		                }
	            }
	        }  
	        
	        to.delete();
	    }
	}
	
	/**
	 * Same walk as deleteBellPictureFiles for the VisitRecord folder, where visit videos are kept.
	 */
	private void deleteBellVideoFiles(String bellid) {
		String directory = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"VisitRecord"+File.separator+bellid;  
			   
	    File file = new File(directory);
	   
	    final File to = new File(file.getAbsolutePath());
	    if (to.isDirectory()) {	
	    	String[] children = to.list();
	        for (int i = 0; i < children.length; i++) {
	            File temp = new File(to, children[i]);	   
	            if(temp.isDirectory()){
	            	deleteSDCardFolder(temp);
	            }
	            else { 
		                boolean b = temp.delete();
		                if (b == false){
		                    Log.d("deleteSDCardFolder", "DELETE FAIL");
		                }
	            }
	        }  
	        
	        to.delete();
	    }
	}
		
    /**
     * Depth-first delete: each child folder is emptied before it is removed, and then this folder
     * is removed.
     */
    public void deleteSDCardFolder(final File dir) { 
	    final File to = new File(dir.getAbsolutePath());
	    dir.renameTo(to);
	    if (to.isDirectory()) {	
	    	String[] children = to.list();
	        for (int i = 0; i < children.length; i++) {
	            File temp = new File(to, children[i]);	   
	            if(temp.isDirectory()){
	            	deleteSDCardFolder(temp);
	            }
	            else { 
		                boolean b = temp.delete();
		                if (b == false){
		                    Log.d("deleteSDCardFolder", "DELETE FAIL");
		                }
	            }
	        }  
	        
	        to.delete();
	    }
	}
    
    /**
     * Returns whether Tools reports a network, and shows the no-network toast when it does not.
     */
    public boolean networkConnectedPrompt() {
		boolean isconnnected = false;
		isconnnected = Tools.isNetworkAvailable(this);
		if(!isconnnected) {	
			toastShow(getString(R.string.string_toast_no_network));
		}
		
		return isconnnected;
	}
	
	/**
	 * For an MQTT doorbell, a connected client passes. A missing, closed or disconnected client
	 * starts a reconnect and shows the connect prompt, returning false without the not-registered
	 * toast. A client in any other state falls through to that toast. Other doorbells pass only if
	 * the SIP service is registered.
	 */
	public boolean registeredPrompt() {
		boolean isconnnected = false;
		
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn) {
			MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
			
			if(mMqttclient != null && mMqttclient.isConnected()){					
				isconnnected = true;
			} else {
				if(mMqttclient == null ) {
					if(utils.DEBUG) {
						Log.e(TAG, "registeredPrompt mqtt");
					}
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));
					
					return isconnnected;
				} else if(mMqttclient.isClosed() || mMqttclient.isDisconnected()) {
					if(utils.DEBUG) {
						Log.e(TAG, "registeredPrompt mqtt");
					}
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));
					
					return isconnnected;
				}
			}			
		} else {
			if(DoorbellEigine.getInstance().getSipService().isRegistered()){
				isconnnected = true;
			}
		}
		
		if(!isconnnected) {	
			toastShow(getString(R.string.string_toast_no_register));
		}
		
		return isconnnected;
	}
    
	/**
	 * Reuses the one static Toast built on the application context. Later calls only replace its
	 * text and show it again.
	 */
	private void toastShow(String mtoast){
		if(mToast == null){
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
		}
		else {
			mToast.setText(mtoast);
		}
		
		mToast.show();
	}
}
