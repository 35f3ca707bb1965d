package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;

import java.io.File;
import java.io.IOException;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenHome extends BaseScreen implements
		View.OnClickListener,ViewPager.OnPageChangeListener {
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();
	
	private TextView mDeviceName;
	private ImageView mWifiSingal,mBattery;
	private TextView mDeviceStatus;
	public ProgressDialog pBar;
	private boolean wifirsq=false;
	private boolean delrsq=false;
	private boolean alarmtimersq = false;
	private String mSetAlarmValue="1#";
	
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
			.getConfigurationService();
	
	private BroadcastReceiver mSipBroadCastRecv;
	private void registerBroadCast() {
		mSipBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// 注册状态改变
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						if (utils.DEBUG) {
							Log.e(TAG, "Invalid event args");
						}
						return;
					}
					updateView();
					if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
						if (DoorbellScreenAbout.exitaction || NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
							doGetDeviceInfo(3);
						}else {
							if (doGetDeviceInfo(1)) {
								NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
							}
						}
					}
				}
				//开锁
				else if ("com.ralvavel.doorbell.unlockdoor".equals(action)) {
					
				}
				//在线状态刷新
				else if ("com.ralvavel.doorbell.onlinestatechange".equals(action)) {
					updateView();
				}
				else if ("com.ralvavel.doorbell.mqtt.online.change".equals(action)) {
					updateMqttOnline();
				}
				else if ("com.ralvavel.doorbell.mqtt.msg.rsp".equals(action)) {
					String type=intent.getStringExtra("type");
					if (utils.DEBUG) {
						Log.i("MQTT_MSG_RSP", "type="+type);
					}
					if (type!=null&&type.length()>0) {
						if (utils.DEBUG) {
							Log.i("MQTT_MSG_RSP", "11");
						}
						if (type.equals("statusrsp")) {
							String msg=intent.getStringExtra("msg");
							String from=intent.getStringExtra("from");
                            if (utils.DEBUG) {
                            	Log.i("MQTT_MSG_RSP", "from="+from+"msg="+msg);
    						}
							pareMqttDeviceInfo(from, msg);
						}
						else if (type.equals("deldbrsp")) {
							if (pBar!=null) {
								pBar.cancel();
							}
							delrsq=false;
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=0;
							mHandler.removeMessages(8); 
							String msg=intent.getStringExtra("msg");
							intent.getStringExtra("from");
							if (msg.equals("success")) {
								toastShow(getString(R.string.delete_doorbell_success));
							}
							else if (msg.equals("servererror")) {
								toastShow(getString(R.string.text_changepwd_server_error));
							}
							else if (msg.equals("noclient")) {//服务器上无此设备
								toastShow(getString(R.string.delete_doorbell_aleardy));
							}
							mHandler.removeMessages(9);
							mHandler.sendEmptyMessage(9);
						}
						
					}
				}
				else if ("com.ralvavel.doorbell.versionupdatereq".equals(action)) {
					
				}
				//收到服务器设备最新版本或更新信息
				else if ("com.ralvavel.doorbell.serververdata".equals(action)) {
					if (!DoorbellScreenAbout.getAboutUpdateClick()) {
						String value=intent.getStringExtra("serververrsp");
					    mHandler.sendMessage(mHandler.obtainMessage(4, 0, 0,value));	
					}
				}
				//执行下载更新检查
				else if ("com.ralvavel.doorbell.downloadupdatereq".equals(action)) {
		            doDownloadCheck();
				}
				//收到服务器返回在线信息
				else if ("com.ralvavel.doorbell.onlinedata".equals(action)) {
					String result=intent.getStringExtra("data");
					if (result!=null&&result.length()>20) {
						
						pareDeviceInfo(result);}
				} 
				
				else if ("com.ralvavel.doorbell.deletersp".equals(action)) {
					if (utils.DEBUG) {
						Log.i(TAG, "receive delrsp");
					}
					String result=intent.getStringExtra("delrsp");
					String[] sArray=result.split(":"); 
					if (pBar!=null) {
                        pBar.cancel();
					}
			        if (delrsq&&sArray[0].equals("delrsp")) {
				        delrsq=false;
				        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=0;
				        mHandler.removeMessages(8);
				        String mResult=sArray[1];
						if (mResult.equals("1")) {//成功删除
							toastShow(getString(R.string.delete_doorbell_success));
						}
						else if (mResult.equals("2")) {
							toastShow(getString(R.string.delete_doorbell_aleardy));
						}
						else if (mResult.equals("3")) {
							toastShow(getString(R.string.text_changepwd_server_error));
						}
						mHandler.removeMessages(9);
				        mHandler.sendEmptyMessage(9);
				        
					}
					
					else if (sArray[0].equals("wifirsp")&&wifirsq) {
						wifirsq=false;
						String qlResult=sArray[1];
						mHandler.removeMessages(10);
						if (qlResult.equals("2")) {}
						else if (qlResult.equals("3")) {
							
						} 
						else {
							int mwifi=Integer.parseInt(qlResult);
							if (mwifi<=50) {
								mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
							} else if (mwifi>50&&mwifi<=70) {
								
								mWifiSingal.setImageResource(R.drawable.wifi_icon_3);
							} else if (mwifi>70&&mwifi<=80) {
								
								mWifiSingal.setImageResource(R.drawable.wifi_icon_2);
							} else if (mwifi>80&&mwifi<100) {
								
								mWifiSingal.setImageResource(R.drawable.wifi_icon_1);
							}else {
								mWifiSingal.setVisibility(View.INVISIBLE);
							}
						}
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=true;
						if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
							mDeviceName.setText(mConfigurationService
									.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(101, 153, 254));
						}
					}
					else if (sArray[0].equals("wifirsp")) {
						String qlResult=sArray[1];
						pareDeviceInfo(qlResult);
					}
					
					else if (sArray[0].equals("tmdursp")&&alarmtimersq) {
						alarmtimersq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=0;
						String ulResult=sArray[1];
						mHandler.removeMessages(10);
						if (ulResult.equals("1")) {
							mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],mSetAlarmValue);
							mConfigurationService.commit();
							//设置移动侦测开关
							if (mSetAlarmValue.equals("1#")) {
								mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "1#");
								toastShow(getString(R.string.text_home_pir)+getString(R.string.text_aleardy_open));
							} else {
								mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "2#");
								toastShow(getString(R.string.text_home_pir)+getString(R.string.text_aleardy_close));
							}
							mConfigurationService.commit();
							
						}
						else if (ulResult.equals("2")) {//"2"设置失败
							toastShow(getString(R.string.string_setting_invalid_fail));
						}
					}
					
				}
				else if ("com.ralvavel.doorbell.homemenusector".equals(action)) {
					
				}
				else if ("com.ralvavel.doorbell.refresh.home".equals(action)) {
					onResume();
				}else if ("com.ralvavel.doorbell.pushclick".equals(action)) {
					String result=intent.getStringExtra("flag");
					String bellname=intent.getStringExtra("id");
					if (bellname!=null&&bellname.length()>=12) {
						String path=null;
						String folder=null;
						if (result.equals("jpeg")) {
							folder=DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR;
							path=folder + File.separator + bellname;
							if (!isInsideFolder(folder, path)) {
								return;
							}
							NgnConfigurationEntry.FOLDER_SHOW_PICTURE=true;
						}else {
							folder=DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR;
							path=folder + File.separator + bellname;
							if (!isInsideFolder(folder, path)) {
								return;
							}
							NgnConfigurationEntry.FOLDER_SHOW_PICTURE=false;
						}
						((DoorbellEigine) DoorbellEigine.getInstance()).getScreenService().show(DocumentActivity.class, null, path);
					}
				}
				else if ("com.huawei.codelabpush.action".equals(action)) {
					
				}
				//发送消息成功
				else if ("com.ralvavel.doorbell.sendmsgsuccessrsq".equals(action)) {
					String tourl=intent.getStringExtra("smssuccess");
					if (tourl!=null&&tourl.length()>1) {
						String[] urls=tourl.split("@");
						String toid=urls[0].split(":")[1];
						for (int j = 0; j < 4; j++) {
				              String indexid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
				              int index=j;
				              if (indexid.length()>0&&toid.equals(indexid)) {
				            	  NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index]=true;
				            	  if (index==NgnConfigurationEntry.PHONE_SECLECT_DOORBELL&&NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]) {
				            		  String model=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
				            		  if (model.contains("018")||model.contains("av")||model.contains("709")||model.contains("908")
				            				  ||model.contains("1006")||model.contains("705")) {
				            			  //这些机型不显示电池图标
				            			  if (mBattery!=null) {
				            				  mBattery.setVisibility(View.INVISIBLE);
				            			  }
				            		  }
				            		  else {
				            			  if (mBattery!=null) {
				            				  mBattery.setVisibility(View.VISIBLE);
				            			  }
				            		  }
				            		  if (mWifiSingal!=null) {
				            			  mWifiSingal.setVisibility(View.VISIBLE);
				            		  }
				            		  if (mDeviceName!=null) {
				            			  mDeviceName.setText(mConfigurationService
				            						.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[index], ""));
				            		  }
				            		  if (mDeviceStatus!=null) {
				            			  mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
				            			  mDeviceStatus.setTextColor(Color.rgb(101, 153, 254));
				            		  }
				            		  
								}
				            	  return;
				              }
				        }
					}
				}
				//发送消息失败
				else if ("com.ralvavel.doorbell.sendmsgfailrsq".equals(action)) {
					if (pBar!=null) {
                        pBar.cancel();
					}
			        if (delrsq) {
			        	delrsq=false;
			        	mHandler.removeMessages(8);
			        	NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=false;
				        if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]&&!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
							mDeviceName.setText(mConfigurationService
									.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(161, 161, 161));
						}
					    toastShow(getString(R.string.string_setting_timeout_fail));
					}
					
					else if (wifirsq) {
						 wifirsq=false;
						 mHandler.removeMessages(10);
						 NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=false;
						 NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=5;
						 if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
								mDeviceName.setText(mConfigurationService
										.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
								mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
								mDeviceStatus.setTextColor(Color.rgb(161, 161, 161));
							}
						 toastShow(mConfigurationService
									.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "") +" "+ getResources().getString(R.string.text_info_outline));
					}
					else {
						if (alarmtimersq) {
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=5;
							alarmtimersq = false;
						    mHandler.removeMessages(10);
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=false;
							toastShow(getString(R.string.string_setting_timeout_fail));
						}
						else {
							String tourl=intent.getStringExtra("smsfail");
							mHandler.removeMessages(10);
							String toid="";
							if (tourl!=null&&tourl.length()>1) {
								String[] urls=tourl.split("@");
							    toid=urls[0].split(":")[1];
							}
							for (int j = 0; j < 4; j++) {
					              String indexid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
					              int index=j;
					              if (indexid.length()>0&&toid.equals(indexid)) {
					            	  NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index]=false;
					            	  if (index==NgnConfigurationEntry.PHONE_SECLECT_DOORBELL&&NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]) {
					            		  mBattery.setVisibility(View.INVISIBLE);
					            		  mWifiSingal.setVisibility(View.INVISIBLE);
					            		  mDeviceName.setText(mConfigurationService
					            					.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[index], ""));
					            		  mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
					            		  mDeviceStatus.setTextColor(Color.rgb(161, 161, 161));
									}
					            	  return;
					              }
					        }	
						}
					}
				}
			}
		};

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction("com.ralvavel.doorbell.unlockdoor");
		intentFilter.addAction("com.ralvavel.doorbell.onlinestatechange");
		intentFilter.addAction("com.ralvavel.doorbell.mqtt.online.change");
		intentFilter.addAction("com.ralvavel.doorbell.mqtt.msg.rsp");
		intentFilter.addAction("com.ralvavel.doorbell.versionupdatereq");
		intentFilter.addAction("com.ralvavel.doorbell.serververdata");
		intentFilter.addAction("com.ralvavel.doorbell.downloadupdatereq");
		intentFilter.addAction("com.ralvavel.doorbell.homemenusector");
		intentFilter.addAction("com.ralvavel.doorbell.deletersp");
		intentFilter.addAction("com.ralvavel.doorbell.sendmsgfailrsq");
		intentFilter.addAction("com.ralvavel.doorbell.sendmsgsuccessrsq");
		intentFilter.addAction("com.ralvavel.doorbell.refresh.home");
		intentFilter.addAction("com.ralvavel.doorbell.onlinedata");
		intentFilter.addAction("com.huawei.codelabpush.action");
		intentFilter.addAction("com.ralvavel.doorbell.pushclick");
		registerReceiver(mSipBroadCastRecv, intentFilter);
	}

	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	

}
