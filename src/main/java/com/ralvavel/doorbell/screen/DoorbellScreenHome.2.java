package com.ralvavel.doorbell.screen;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.heytap.mcssdk.PushManager;
import com.calvetro.call.R;
import com.vivo.push.PushClient;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.RedPointView;
import com.ralvavel.doorbell.fcmpush.FcmPush;
import java.io.IOException;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener{
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();
	private ImageView mPushIcon = null;
	private ImageView mNewsIcon = null;
	
	private TextView mAppStatus = null;
	private ImageView mBattery = null;
	private ImageView mWifiSingal = null;
	private TextView mTitleDB = null;
	private TextView mTitleDB2 = null;
	private TextView mDeviceName = null;
	private TextView mDeviceStatus = null;
	private TextView mTitlerole = null;
	
	private LinearLayout mLLIncallBg = null;
	private RelativeLayout mVideoBg = null;
	private ImageView mNoDisturb = null;
	private ImageView mNoBellSet = null;
	private ImageView mNoBellShare = null;
	private ImageView mExtension = null;
	private ImageView mUnlock = null;
	private TextView mLLlog = null;
	private TextView mLLphoto = null;
	private ViewPager vp;

	private RedPointView mVisitorRedIcon = null;
	private RedPointView mHistoryRedIcon = null;
	private static boolean once_entry = false;	
	private static boolean mReEntryApp = true;
	private LinearLayout mlyrole;
	private boolean ischeck = false;
	private LinearLayout mDlgly1;
	private LinearLayout mDlgly2;
	private CheckBox mCheck;
	private TextView mTV1;
	private TextView mTV2;
	
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	public static boolean mGetVersionInfo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static flag, so the stored selection is read from configuration only once per process.
		// Later creations keep whatever the static field holds, including -1 set by the reset
		// below.
		if(!once_entry) {
			once_entry = true;
			
			NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, -1);
		}
		
		// With no stored selection, the first of slots 0..3 with a non-empty doorbell id is taken.
		// If all are empty it stays -1 and the empty layout is used.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
			//check select doorbell
			for(int i = 0; i < 4; i++) {
				String mTmpstr =  mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
				if(mTmpstr.length() > 0) {
					NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = i;
					break;
				}
			}
		}
		if (utils.DEBUG) {
			Log.i(TAG, "phone select gg++++"+NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
		}
		
		// The empty layout lacks most of the views used below. Every later lookup that depends on
		// them is inside a check for -1.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
			setContentView(R.layout.doorbell_screen_home_empty);		
		}
		else {
			setContentView(R.layout.doorbell_screen_home);
			mLLIncallBg =(LinearLayout) findViewById(R.id.incall_video_bg);
			mVideoBg =(RelativeLayout) findViewById(R.id.screen_home_bg4);
			mNoDisturb = (ImageView) findViewById(R.id.img_home_no_disturb);
			mNoDisturb.setOnClickListener(this);
			mNoBellSet = (ImageView) findViewById(R.id.img_home_set);
			mNoBellSet.setOnClickListener(this);
			mNoBellShare = (ImageView) findViewById(R.id.img_home_share);
			mNoBellShare.setOnClickListener(this);
			mBattery = (ImageView) findViewById(R.id.img_home_battery);
			mBattery.setOnClickListener(this);
			mWifiSingal = (ImageView) findViewById(R.id.img_home_wifi);
			mWifiSingal.setOnClickListener(this);
			mExtension = (ImageView) findViewById(R.id.img_home_extension);
			mExtension.setOnClickListener(this);
			mUnlock = (ImageView) findViewById(R.id.img_home_unlock);
			mUnlock.setOnClickListener(this);
			
			mLLlog = (TextView) findViewById(R.id.tv_history);
			mLLphoto = (TextView) findViewById(R.id.tv_photo);
			mNewsIcon = (ImageView) findViewById(R.id.img_home_news);
			// The >= 0 test keeps the array index in range when no doorbell is selected.
			if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0
					&& mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false)) {
				mNewsIcon.setVisibility(View.VISIBLE);
			}
			else {
				mNewsIcon.setVisibility(View.INVISIBLE);
			}
			
			// Loaded into a shared static count. The badge is shown only for counts above zero.
			NgnConfigurationEntry.VisitorNews =  mConfigurationService.getInt(NgnConfigurationEntry.VICTORY_NEWS, 0);
			
			mVisitorRedIcon = new RedPointView(this, mLLphoto);  
			mVisitorRedIcon.setContent(NgnConfigurationEntry.VisitorNews);   
			mVisitorRedIcon.setSizeContent(10);   
			mVisitorRedIcon.setColorContent(Color.WHITE);   
			mVisitorRedIcon.setColorBg(Color.RED);
			mVisitorRedIcon.setPosition(5, 48);
			if(NgnConfigurationEntry.VisitorNews > 0) {
				mVisitorRedIcon.show();
			}
			else {
				mVisitorRedIcon.hide();
			}
			
			NgnConfigurationEntry.HistoryNews =  mConfigurationService.getInt(NgnConfigurationEntry.HISTORY_NEWS, 0);
			
			mHistoryRedIcon  = new RedPointView(this, mLLlog);  
			mHistoryRedIcon.setContent(NgnConfigurationEntry.HistoryNews);   
			mHistoryRedIcon.setSizeContent(10);   
			mHistoryRedIcon.setColorContent(Color.WHITE);   
			mHistoryRedIcon.setColorBg(Color.RED);
			mHistoryRedIcon.setPosition(5, 48);
			if(NgnConfigurationEntry.HistoryNews > 0) {
				mHistoryRedIcon.show();
			}
			else {
				mHistoryRedIcon.hide();
			}

			
			showVoltageIcon();
			
			initViews();
			initDots();
		}

		if (utils.DEBUG) {
			Log.i(TAG, "onCreate ++++");
		}

		mPushIcon = (ImageView) findViewById(R.id.push_icon);
		
		boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(
						NgnConfigurationEntry.SHOW_PUSH_ICON, true);
		// Both checks are needed: findViewById returns null when the current layout has no push
		// icon, and the icon is hidden only when the setting turns it off.
		if (mPushIcon != null && !mshowpush) {
			mPushIcon.setVisibility(View.GONE);
		}
		mAppStatus = ((TextView) findViewById(R.id.screen_home_status));

		registerBroadCast();
		
		
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL != -1) {
			mTitleDB = (TextView) findViewById(R.id.screen_home_texttitle1);
			mTitleDB.setOnClickListener(this);
			mDeviceStatus = (TextView) findViewById(R.id.screen_home_devicestatus);
			mDeviceStatus.setOnClickListener(this);
			mTitleDB2 = (TextView) findViewById(R.id.screen_home_texttitle2);
			mTitleDB2.setOnClickListener(this);
			mDeviceName = (TextView) findViewById(R.id.screen_home_devicename);
			mDeviceName.setOnClickListener(this);

			mlyrole = (LinearLayout) findViewById(R.id.newdevicerole);
			mTitlerole = (TextView) findViewById(R.id.screen_home_role);
			
			// Role 0 hides the role row, extension and unlock. Roles 1 and 2 show extension and
			// unlock only when the key value is not 2 (the default). Role 3 always shows unlock,
			// never extension, and prefixes the room id. Any other value leaves the layout as
			// inflated.
			if (mlyrole != null && mExtension != null && mUnlock != null) {
				int isadmin = mConfigurationService. getInt(
									NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 0);
				if (isadmin == 0) {
					mlyrole.setVisibility(View.INVISIBLE);
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.GONE);
				} else if (isadmin == 1) {
					mlyrole.setVisibility(View.VISIBLE);
					mTitlerole.setText(getResources().getString(R.string.administrator));
					
					if(mConfigurationService.getInt(
							NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 2) == 2) {
						mExtension.setVisibility(View.GONE);
						mUnlock.setVisibility(View.GONE);
					}
					else {
						mExtension.setVisibility(View.VISIBLE);
						mUnlock.setVisibility(View.VISIBLE);
					}
				} else if (isadmin == 2) {
					mlyrole.setVisibility(View.VISIBLE);
					if(mConfigurationService.getInt(
							NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 2) == 2) {
						mExtension.setVisibility(View.GONE);
						mUnlock.setVisibility(View.GONE);
					}
					else {
						mExtension.setVisibility(View.VISIBLE);
						mUnlock.setVisibility(View.VISIBLE);
					}
					mTitlerole.setText(getResources().getString(R.string.user));
				}else if(isadmin == 3) {
					mlyrole.setVisibility(View.VISIBLE);
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.VISIBLE);
					String roomid = mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]
								, "");
					mTitlerole.setText(roomid + " " + getResources().getString(R.string.extension_number));
				}
			}
			
			//check pwd error
			
			if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
				if(NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if(mTitleDB != null) {
						mDeviceName.setText(mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
						mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
						mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xfe));	
					}
				}else {
					if(mTitleDB != null) {
						mDeviceName.setText(mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
						mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
						mDeviceStatus.setTextColor(Color.rgb(0xa1, 0xa1, 0xa1));
					}
			    }
				
				// Must run after the online or offline text above, because it overwrites that
				// status text.
				if(!isModelEnable()) {
					mDeviceStatus.setText(getResources().getString(R.string.model_error));
					mDeviceStatus.setTextColor(Color.rgb(0xad, 0x1e, 0x20));
				}
			} else {
				if(mBattery != null) {
					mBattery.setVisibility(View.INVISIBLE);
				}
				if(mWifiSingal != null) {
					mWifiSingal.setVisibility(View.INVISIBLE);
				}
				
				if(mTitleDB != null) {
					mDeviceName.setText(mConfigurationService.getString(
							NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
					mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
					mDeviceStatus.setTextColor(Color.rgb(0xad, 0x1e, 0x20));
				}
				
			}
			
			int SupportVideo = mConfigurationService.getInt(
					NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 1);
			int W = getWindowManager().getDefaultDisplay().getWidth();
			
			ViewGroup.LayoutParams para = mVideoBg.getLayoutParams();
			para.width = W;
			// Height is three quarters of the width, divided before multiplying. W = 1080 gives
			// 270 * 3 = 810, and W = 1082 also gives 810 because the remainder is dropped first.
			para.height = (W / 4) * 3;
			mVideoBg.setLayoutParams(para);
			
			if (utils.DEBUG) {
				Log.i(TAG, "onCreate NgnConfigurationEntry.PHONE_SECLECT_DOORBELL=" + NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
			}

			// A negative page means the stored selection has no page in the pager. The selection
			// is cleared, persisted and this screen is shown again, which then rescans the four
			// slots or falls back to the empty layout.
			int page = getDoorBellPage(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
			if (page >= 0) {
				// Called directly because setCurrentItem reports a selection only when the page
				// changes, so for page 0 on a fresh pager the header would otherwise never be
				// filled.
				onPageSelected(page);
				vp.setCurrentItem(page);
			} else {
				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, -1);

				NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = -1;
				mConfigurationService.commit();
			
				mScreenService.show(DoorbellScreenHome.class);
			}
		}
		
		// Only the landscape request is changed to portrait; other orientations are left alone.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
			
        // Static flag, so push registration runs at most once per process, however often this
        // screen is recreated.
        if(!NgnConfigurationEntry.pushRegister) {
        	NgnConfigurationEntry.pushRegister = true;
        	
        	boolean autoselect = DoorbellEigine.getInstance().getConfigurationService().getBoolean(
					NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
        	
        	// Automatic mode tries providers in a fixed order and starts only the first match:
        	// huaweiinit, xiaomiinit, oppoinit, vivoinit, FCM when Play services are present, else
        	// getuiinit.
        	if(autoselect) {
        		if(isEMUI2() > 0) {
					huaweiinit();
				} else if (isMIUI() || isMIUI2()) { // xiaomi phone
	            	xiaomiinit();
	            }else if(PushManager.isSupportPush(this)) {
	            	oppoinit();
	            }else if(PushClient.getInstance(this).isSupport() || isVIVO()) {
	            	vivoinit();
	            }
	            else if(isGmsAvailable(getApplicationContext())){
	            	try {
						NgnConfigurationEntry.isgooglepush = true;
						FcmPush.init(getApplicationContext());
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	            else {
	            	getuiinit();
	            }
        	}
        	else {
        		// Manual push type codes are 1, 2, 4, 3, 8 and 6; any other value starts nothing.
        		// When the chosen provider is unsupported here, nothing starts for this process.
        		// The settings are reset to automatic mode with the icon shown, which applies on
        		// the next launch.
        		int pushtype = DoorbellEigine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.PUSH_TYPE, 0);
        		if(pushtype == 1) {
        			if(isEMUI2() > 0) {
    					huaweiinit();
    				}
        			else {
        				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
        				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
        				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
        				DoorbellEigine.getInstance().getConfigurationService().commit();
        			}
        		}
        		else if(pushtype == 2) {
        			if (isMIUI() || isMIUI2()) { 
	            		xiaomiinit();
        			}
	            	else {
	            		DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
	            	}
        		}
        		else if(pushtype == 4) {
        			if(PushManager.isSupportPush(this)) {
		            	oppoinit();
		            }
	    			else {
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
	    			}
        		}
        		else if(pushtype == 3) {
        			if(PushClient.getInstance(this).isSupport() || isVIVO()) {
		            	vivoinit();
		            }
		            else {
		            	DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
		            }
        		}
        		else if(pushtype == 8) {
        			if(isGmsAvailable(getApplicationContext())) {
		            	try {
							NgnConfigurationEntry.isgooglepush = true;
							FcmPush.init(getApplicationContext());
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }
        			else {
		            	DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
		            }
        		}
        		else if(pushtype == 6) {
        			// Type 6 is started without any device check.
        			getuiinit();
        		}
        	}
        	
        	// Any stored timeout above 60, the default 300 included, is written back as 300.
        	// Values of 60 or less are kept.
        	if(mConfigurationService.getInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 300) > 60) {
				mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 300);
				mConfigurationService.commit();
			}
        }
        
        mReEntryApp = false;
    
		if (!DoorbellScreenAbout.getAboutUpdateClick() && !mGetVersionInfo){
			// Removing any queued message 3 first keeps at most one version request pending.
			mHandler.removeMessages(3);
			mHandler.sendEmptyMessage(3);
		}
		
		DoorbellScreenAbout.exitaction = false;
		
		// Returning to the home screen ends every audio and video session still open.
		if(NgnAVSession.getSize() >= 1){
			if (utils.DEBUG) {
				Log.e(TAG, "HOME hangup all");
			}
			NgnAVSession.hangupAllSessions();
		}
		else {
			if (utils.DEBUG) {
				Log.i(TAG, "HOME onCreate end");
			}
		}

	}
	
	/**
	 * Shows the service terms dialog. Accepting is stored only when the checkbox is ticked; the
	 * other item closes it without saving.
	 */
	private void doShowService() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉title
        dialog.setCancelable(true); // 能用back键取消
        
        dialog.setContentView(R.layout.dlg_device_service);
        dialog.show();
        TextView tip1 = (TextView) dialog.findViewById(R.id.dlg_tip1);
        // Each tip is prefixed with a tab to indent its first line.
        tip1.setText("\t"+getResources().getString(R.string.use_tip1));
        TextView tip2 = (TextView) dialog.findViewById(R.id.dlg_tip2);
        tip2.setText("\t"+getResources().getString(R.string.use_tip2));
        TextView tip3 = (TextView) dialog.findViewById(R.id.dlg_tip3);
        tip3.setText("\t"+getResources().getString(R.string.use_tip3));
        TextView tip4 = (TextView) dialog.findViewById(R.id.dlg_tip4);
        tip4.setText("\t"+getResources().getString(R.string.use_tip4));
        TextView tip7 = (TextView) dialog.findViewById(R.id.dlg_tip7);
        tip7.setText("\t"+getResources().getString(R.string.use_tip7));
        
        mCheck = (CheckBox)dialog.findViewById(R.id.checklicence);
        // The checkbox and its mirrored flag are reset each time the dialog opens, so an earlier
        // tick is never carried over.
        mCheck.setChecked(false);
        ischeck = false;
        mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
        mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);
        mTV1 = (TextView)  dialog.findViewById(R.id.dlg_item1);
		mTV2 = (TextView)  dialog.findViewById(R.id.dlg_item2);
		mDlgly1.setBackgroundResource(R.drawable.musicselect);
		mDlgly2.setBackgroundResource(R.drawable.layout_selecter);
		mTV1.setTextColor(Color.rgb(175, 32, 35));
		mTV2.setTextColor(Color.rgb(0, 0, 0));
		
		mDlgly1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without the tick this click does nothing and the dialog stays open.
				if(ischeck) {
					dialog.dismiss();
					mConfigurationService.putBoolean(NgnConfigurationEntry.USE_SERVICE, true);
					mConfigurationService.commit();
					
				}
				
			}
			
		});
		
		mDlgly2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		mCheck.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Keeps ischeck in step with the checkbox, since the accept handler reads the flag
				// rather than the view.
				if(mCheck.isChecked()) {
					ischeck = true;
				}
				else {
					ischeck = false;
				}
			}
		});
	}

}
