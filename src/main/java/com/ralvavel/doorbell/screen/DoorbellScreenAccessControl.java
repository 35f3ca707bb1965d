/*
 * Android screen that shows and edits one doorbell's access-control settings: which unlock methods
 * (remote, key, fingerprint, card, face, monitor) appear and whether each is open or closed, the
 * unlock password, and the unlock delay. onCreate picks the doorbell index from the "flag" extra
 * and draws every row from per-doorbell configuration arrays indexed by doorIndex. When a flag was
 * given, it also fetches per-room switch strings over HTTP into the shared NgnConfigurationEntry
 * lists, and refreshSwitch then redraws the rows for a role-3 user's own room. Changing the unlock
 * delay sends a request through NativeService or over MQTT, sets unlockrsq, arms a 15-second
 * timeout on mHandler and shows a progress dialog. The BroadcastReceiver registered in onCreate,
 * or the timeout, then closes the dialog and clears the flag; on success it also stores mindex as
 * the new delay.
 */
package com.ralvavel.doorbell.screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Implements OnChangedListener so the unlock-password SlipButton reports user toggles back to
 * OnChanged, which persists the new state at once.
 */
public class DoorbellScreenAccessControl extends BaseScreen implements OnChangedListener{
    private static final String TAG = DoorbellScreenAccessControl.class.getCanonicalName();
    private TextView mTitleTv;
    private TextView mTvRemote;
    private TextView mTvKey;
    private TextView mTvFinger;
    private TextView mTvCard;
    private TextView mTvFace;
    private TextView mTvMonitor;
    private TextView mTvunpwd;
    private LinearLayout mlyRemote;
    private View mlnRemote;
    private LinearLayout mlyKey;
    private View mlnKey;
    private LinearLayout mlyFinger;
    private View mlnFinger;
    private LinearLayout mlyCard;
    private View mlnCard;
    private LinearLayout mlyFace;
    private View mlnFace;
    private LinearLayout mlyMonitor;
    private View mlnMonitor;
    private ImageView mBack;
    private Handler handler = new Handler();
    /**
     * Static and public, so it holds the index of whichever instance ran onCreate last;
     * unlockdevicelayoutlistener reads it through the class name, and every configuration array
     * lookup in this screen uses it as the subscript.
     */
    public static int doorIndex;
    /**
     * True when the screen was opened without a "flag" extra; in that case onCreate skips the HTTP
     * room fetch and shows only the locally stored settings.
     */
    private boolean isBack = false;
    /**
     * Set only by refreshSwitch from the sixth character of the room's switch string;
     * monitorlayoutlistener uses it to pick the toast for a role-3 user.
     */
    private boolean isMonitorOn = false;
    private RelativeLayout mlyRecord;
    private View mlnRecord;
    private View mlnRecord2;
    /**
     * Created in onCreate and unregistered and nulled in onDestroy; the null check there keeps a
     * second onDestroy from unregistering twice.
     */
    private BroadcastReceiver mBroadCastRecv;
    /**
     * Static, so one Toast object is shared by every instance; toastShow reuses it so a new
     * message replaces the visible text instead of queueing another toast.
     */
    private static Toast mToast;
    /**
     * Action carrying MQTT replies; the receiver only acts on those whose "type" extra is
     * "unlocktmrsp".
     */
    public final static String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
    private final static String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
    private static final String SEND_MSG_FAIL_RSP="com.ralvavel.doorbell.sendmsgfailrsq";
    /**
     * True while an unlock-delay request is in flight. It is set by doUnlockDelay and
     * setUnlockDelayByMqtt and cleared by every reply branch and by the timeout. The send-failure
     * branch only reacts while it is true, so unrelated failures are ignored.
     */
    private boolean unlockrsq=false;
    /**
     * Reused for both the room-info fetch and the unlock-delay change; each reply path cancels
     * whatever dialog the field currently points at.
     */
    public ProgressDialog pBar;
    /**
     * Delay choice from the dialog, 0 to 4; it stays -1 until the user picks one, and both success
     * branches write it into DEFAULT_DOORBELL_UNLOCKDELAY.
     */
    private int mindex = -1;
    private LinearLayout mlyunpwd;
    private View mlnunpwd;
    private RelativeLayout mlyUnlockpwd;
    private View mlnUnlockpwd;
    private RelativeLayout mlyMode;
    private SlipButton mSlipUnlockPwd;
    /**
     * What mHandler receives 15000 ms after an unlock-delay request is sent, unless a reply
     * removes it first.
     */
    public final static int MSG_COMMON_SETTING_TIMEOUT = 0x1f;
    private TextView mTvDbUnlockDelay;
    /**
     * Role read once in onCreate; getOneroomswitchinfo, refreshSwitch and monitorlayoutlistener
     * use this cached value, while the password and delay listeners reread the role from
     * configuration each time.
     */
    private int isadmin;
    private boolean getverrsq = false;
    /**
     * Fetched in a field initializer, so it is already set when onCreate runs and is shared by all
     * methods and the anonymous listeners below.
     */
    private final INgnConfigurationService mConfigurationService = getEngine().getConfigurationService();


    /**
     * A Handler built with no looper argument binds to the thread that constructs the screen, so
     * doCommonSettingTimeout runs on that thread and may touch views and the dialog.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMMON_SETTING_TIMEOUT:
                    doCommonSettingTimeout();
                    break;
            }
        }
        
    };
    
    /**
     * Registers this screen with BaseScreen under the DOORBELL_ACCESS_CONTROL type and the class's
     * canonical name as its id.
     */
    public DoorbellScreenAccessControl() {
        super(SCREEN_TYPE.DOORBELL_ACCESS_CONTROL, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_access_control);
        // A non-empty "flag" must hold a decimal doorbell index, because Integer.valueOf throws
        // NumberFormatException otherwise; for example "1" selects the configuration entries at
        // index 1.
        String strindex = getIntent().getStringExtra("flag");
        if(strindex != null && strindex.length()>0){
            isBack = false;
            doorIndex = Integer.valueOf(strindex);
        } else {
            isBack = true;
            // With no flag, the index stored in PHONE_SECLECT_DOORBELL is used instead.
            doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
        }
        mBack=(ImageView)findViewById(R.id.screen_title_back);
        // Role defaults to 0 when none is stored; later branches treat 0 as role not yet detected,
        // 2 and 3 as restricted, and 3 as bound to one room.
        isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
        // Runs before refreshSwitch further down, which reads NgnConfigurationEntry.sRoom and
        // sSwitch.
        DoorbellScreenBranch.getDeviceRooms(doorIndex);
        
        mlyRemote = (LinearLayout)findViewById(R.id.ly_remote);
        mlnRemote = (View)findViewById(R.id.ln_remote);
        mTvRemote = (TextView)findViewById(R.id.tv_remote);
        
        mlyunpwd = (LinearLayout)findViewById(R.id.ly_unlockpwd);
        mlnunpwd = (View)findViewById(R.id.ln_unlockpwd);
        mTvunpwd = (TextView)findViewById(R.id.tv_unlock_pwd);
        String unpwd = mConfigurationService.getString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[doorIndex],"");
        // An empty stored password hides both the row and its divider; a stored password is shown
        // as text only when the role is 1, and other roles keep the layout's own text.
        if(unpwd == null || unpwd.length() == 0){
            mlyunpwd.setVisibility(View.GONE);
            mlnunpwd.setVisibility(View.GONE);
        } else {
            mlyunpwd.setVisibility(View.VISIBLE);
            mlnunpwd.setVisibility(View.VISIBLE);
            if(isadmin == 1){
                mTvunpwd.setText(unpwd);
            }
        }
        
        // Each method row follows the same code: 2 hides the row and divider, 1 shows it with the
        // open text and open colour, and 0 shows it with the close text and close colour. Remote
        // defaults to 1, so it is shown as open when nothing is stored; the key, face, finger and
        // card entries default to 2 and stay hidden.
        int rstRemote = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[doorIndex], 1);
        if(rstRemote == 2){
            mlyRemote.setVisibility(View.GONE);
            mlnRemote.setVisibility(View.GONE);
        } else if(rstRemote == 1){
            mlyRemote.setVisibility(View.VISIBLE);
            mlnRemote.setVisibility(View.VISIBLE);
            mTvRemote.setTextColor(Color.rgb(101, 153, 254));
            mTvRemote.setText(getString(R.string.text_aleardy_open));
        } else if(rstRemote == 0){
            mlyRemote.setVisibility(View.VISIBLE);
            mlnRemote.setVisibility(View.VISIBLE);
            mTvRemote.setTextColor(Color.rgb(175, 32, 35));
            mTvRemote.setText(getString(R.string.text_aleardy_close));
        }
        
        mlyKey = (LinearLayout)findViewById(R.id.ly_key);
        mlnKey = (View)findViewById(R.id.ln_key);
        mTvKey = (TextView)findViewById(R.id.tv_key);
        int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 2);
        if(rstKey == 2){
            mlyKey.setVisibility(View.GONE);
            mlnKey.setVisibility(View.GONE);
        } else if(rstKey == 1){
            mlyKey.setVisibility(View.VISIBLE);
            mlnKey.setVisibility(View.VISIBLE);
            mTvKey.setTextColor(Color.rgb(101, 153, 254));
            mTvKey.setText(getString(R.string.text_aleardy_open));
        } else if(rstKey == 0){
            mlyKey.setVisibility(View.VISIBLE);
            mlnKey.setVisibility(View.VISIBLE);
            mTvKey.setTextColor(Color.rgb(175, 32, 35));
            mTvKey.setText(getString(R.string.text_aleardy_close));
        }
        
        mlyFace = (LinearLayout)findViewById(R.id.ly_face);
        mlnFace = (View)findViewById(R.id.ln_face);
        mTvFace = (TextView)findViewById(R.id.tv_face);
        int rstFace = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 2);
        if(rstFace == 2){
            mlyFace.setVisibility(View.GONE);
            mlnFace.setVisibility(View.GONE);
        } else if(rstFace == 1){
            mlyFace.setVisibility(View.VISIBLE);
            mlnFace.setVisibility(View.VISIBLE);
            mTvFace.setTextColor(Color.rgb(101, 153, 254));
            mTvFace.setText(getString(R.string.text_aleardy_open));
        } else if(rstFace == 0){
            mlyFace.setVisibility(View.VISIBLE);
            mlnFace.setVisibility(View.VISIBLE);
            mTvFace.setTextColor(Color.rgb(175, 32, 35));
            mTvFace.setText(getString(R.string.text_aleardy_close));
        }
        
        mlyFinger = (LinearLayout)findViewById(R.id.ly_finger);
        mlnFinger = (View)findViewById(R.id.ln_finger);
        mTvFinger = (TextView)findViewById(R.id.tv_finger);
        int rstFinger = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 2);
        if(rstFinger == 2){
            mlyFinger.setVisibility(View.GONE);
            mlnFinger.setVisibility(View.GONE);
        } else if(rstFinger == 1){
            mlyFinger.setVisibility(View.VISIBLE);
            mlnFinger.setVisibility(View.VISIBLE);
            mTvFinger.setTextColor(Color.rgb(101, 153, 254));
            mTvFinger.setText(getString(R.string.text_aleardy_open));
        } else if(rstFinger == 0){
            mlyFinger.setVisibility(View.VISIBLE);
            mlnFinger.setVisibility(View.VISIBLE);
            mTvFinger.setTextColor(Color.rgb(175, 32, 35));
            mTvFinger.setText(getString(R.string.text_aleardy_close));
        }
        
        mlyCard = (LinearLayout)findViewById(R.id.ly_card);
        mlnCard = (View)findViewById(R.id.ln_card);
        mTvCard = (TextView)findViewById(R.id.tv_card);
        int rstCard = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 2);
        if(rstCard == 2){
            mlyCard.setVisibility(View.GONE);
            mlnCard.setVisibility(View.GONE);
        } else if(rstCard == 1){
            mlyCard.setVisibility(View.VISIBLE);
            mlnCard.setVisibility(View.VISIBLE);
            mTvCard.setTextColor(Color.rgb(101, 153, 254));
            mTvCard.setText(getString(R.string.text_aleardy_open));
        } else if(rstCard == 0){
            mlyCard.setVisibility(View.VISIBLE);
            mlnCard.setVisibility(View.VISIBLE);
            mTvCard.setTextColor(Color.rgb(175, 32, 35));
            mTvCard.setText(getString(R.string.text_aleardy_close));
        }
        
        mlyMonitor = (LinearLayout)findViewById(R.id.ly_monitor);
        mlnMonitor = (View)findViewById(R.id.ln_monitor);
        // The monitor status text starts hidden; only refreshSwitch makes it visible, after it has
        // a room switch string to read.
        mTvMonitor = (TextView)findViewById(R.id.tv_monitor);
        mTvMonitor.setVisibility(View.GONE);
        if(rstKey == 2){
         // no key switch, so the monitor switch is hidden too
            mlyMonitor.setVisibility(View.GONE);
            mlnMonitor.setVisibility(View.GONE);
        } else {
            mlyMonitor.setVisibility(View.VISIBLE);
            mlnMonitor.setVisibility(View.VISIBLE);
        }
        
        // For a role-3 user whose room data was loaded earlier, this overwrites the row states set
        // above with the per-room values; for other roles it changes nothing.
        refreshSwitch();
        
        // for set unlock delay
        mTvDbUnlockDelay = (TextView)findViewById(R.id.tv_unlock_delay);
        
        // Stored delay index 0 to 4 maps to string_unlock_delay1 to string_unlock_delay5. The
        // default of 1 shows the second text, and a value outside 0 to 4 leaves the layout's text
        // unchanged.
        int unlockdelay_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], 1);
        if(unlockdelay_index == 0){
            mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay1));
        } else if(unlockdelay_index == 1){
            mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay2));
        } else if(unlockdelay_index == 2){
            mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay3));
        } else if(unlockdelay_index == 3){
            mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay4));
        } else if(unlockdelay_index == 4){
            mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay5));
        }
        
        //for new app to get unlock record
        mlyRecord = (RelativeLayout)findViewById(R.id.ly_unlock_record);
        mlnRecord = (View)findViewById(R.id.ln_unlock_record);
        mlnRecord2 = (View)findViewById(R.id.ln_unlock_record2);
        
        mlyUnlockpwd = (RelativeLayout)findViewById(R.id.ly_unlock_pwd);
        mlnUnlockpwd = (View)findViewById(R.id.ln_unlock_pwd);
        mlyMode = (RelativeLayout)findViewById(R.id.ly_mode);
        // NEW_APP_UNLOCK picks between two row sets. When false, only the unlock-password rows are
        // shown, and the record, remote and mode rows are hidden, overriding the remote state
        // chosen above. When true, the reverse applies.
        boolean isNewVersion = mConfigurationService.getBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[doorIndex], false);
        if(!isNewVersion){
            // old version: show the unlock pwd settings only
            mlyUnlockpwd.setVisibility(View.VISIBLE);
            mlnUnlockpwd.setVisibility(View.VISIBLE);
            
            mlyRecord.setVisibility(View.GONE);
            mlnRecord.setVisibility(View.GONE);
            mlnRecord2.setVisibility(View.GONE);
            mlyRemote.setVisibility(View.GONE);
            mlnRemote.setVisibility(View.GONE);
            mlyMode.setVisibility(View.GONE);
        } else {
            mlyUnlockpwd.setVisibility(View.GONE);
            mlnUnlockpwd.setVisibility(View.GONE);
            mlyRecord.setVisibility(View.VISIBLE);
            mlnRecord.setVisibility(View.VISIBLE);
            mlnRecord2.setVisibility(View.VISIBLE);
            mlyRemote.setVisibility(View.VISIBLE);
            mlnRemote.setVisibility(View.VISIBLE);
            mlyMode.setVisibility(View.VISIBLE);
            
        }
        // slide button for unlock pwd
        mSlipUnlockPwd = (SlipButton)findViewById(R.id.slp_unlock_need_pwd);
        mSlipUnlockPwd.SetOnChangedListener(this);
        // The slip button starts from the stored DEFAULT_DOORBELL_UNLOCKPWD value, false when
        // absent, and is attached to this screen as its listener just before.
        mSlipUnlockPwd.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], false));
        
        mBroadCastRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "delrsp" extra is a colon-separated reply. For example "uldlrsp:1" saves
                // mindex and shows success, "uldlrsp:2" shows the invalid-setting toast, and any
                // other second field only closes the dialog.
                if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)){
                    if (utils.DEBUG) {
                        Log.i(TAG, "receive delrsp");
                    }
                    // The first field must be present; split always returns at least one element.
                    // The "uldlrsp" branch then reads index 1, so a reply of exactly "uldlrsp"
                    // would throw ArrayIndexOutOfBoundsException.
                    String[] sArray = intent.getStringExtra("delrsp").split(":");
                    if (pBar !=null){
                        pBar.cancel();
                    }
                    if (sArray[0].equals("uldlrsp")){
                        unlockrsq = false;
                        // A reply proves the doorbell answered, so the manual offline counter is
                        // reset to 0 and the pending timeout is removed before the result is
                        // examined.
                        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
                        String ulResult = sArray[1];
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        if (ulResult.equals("1")){
                            mConfigurationService.putInt(
                                    NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], mindex);
                            mConfigurationService.commit();
                            
                            // The value is read back from configuration rather than taken from
                            // mindex, so the label always shows what was actually stored, using
                            // the same 0 to 4 mapping as onCreate.
                            int unlockdelay_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], 1);
                            if(unlockdelay_index == 0){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay1));
                            } else if(unlockdelay_index == 1){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay2));
                            } else if(unlockdelay_index == 2){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay3));
                            } else if(unlockdelay_index == 3){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay4));
                            } else if(unlockdelay_index == 4){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay5));
                            }
                            
                            toastShow(getString(R.string.string_setting_success));
                        } else if (ulResult.equals("2")){
                            toastShow(getString(R.string.string_setting_invalid_fail));
                        }
                    }
                }
                else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
                    if (pBar !=null){
                        pBar.cancel();
                    }
                    // A failed send only counts while a delay request is pending. It then marks
                    // the doorbell offline in the shared static arrays, sets MANUAL_CHECK_OFFLINE
                    // to 5 and cancels the timeout so the timeout toast is not shown a second
                    // time.
                    if (unlockrsq==true){
                        unlockrsq = false;
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;               
                        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
                        toastShow(getString(R.string.string_setting_timeout_fail));
                    }
                }
                else if(intent.getAction().equals(MQTT_MSG_RSP)){
                    String type = intent.getStringExtra("type");
                    // The "type" extra must be non-null, since length() is called on it directly;
                    // replies of other types fall through untouched, so their progress dialog and
                    // timeout stay in place.
                    if (type.length()>0 && type.equals("unlocktmrsp") ){
                        if (pBar !=null){
                            pBar.cancel();
                        }
                        unlockrsq = false;
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        String msg = intent.getStringExtra("msg");
                        String from = intent.getStringExtra("from");
                        String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
                        // Success requires both "ok" and a sender equal to the stored doorbell id.
                        // An "ok" from another device, or any other message except "noclient",
                        // closes the dialog and clears the pending flag without saving or
                        // toasting.
                        if (msg.equals("ok") && from.equals(toid)){
                            mConfigurationService.putInt(
                                    NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], mindex);
                            mConfigurationService.commit();
                            
                            int unlockdelay_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], 1);
                            if(unlockdelay_index == 0){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay1));
                            } else if(unlockdelay_index == 1){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay2));
                            } else if(unlockdelay_index == 2){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay3));
                            } else if(unlockdelay_index == 3){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay4));
                            } else if(unlockdelay_index == 4){
                                mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay5));
                            }
                            
                            toastShow(getString(R.string.string_setting_success));
                        } else if(msg.equals("noclient")){
                            toastShow(getString(R.string.string_setting_invalid_fail));
                        }
                    }
                }
             
            }
            
        };
        // All three actions share one receiver, so the branches above are chosen by comparing the
        // action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
        intentFilter.addAction(SEND_MSG_FAIL_RSP);
        intentFilter.addAction(MQTT_MSG_RSP);
        // From TIRAMISU on, the receiver is registered as not exported, so only broadcasts from
        // within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadCastRecv, intentFilter);
        }
        
        // Only a screen opened with an explicit doorbell index refreshes the room switch data from
        // the server.
        if(!isBack){
            getOneroomswitchinfo();
        }
    }
    
    @Override
    protected void onDestroy() {
        if(utils.DEBUG){
            Log.i(TAG, "onDestroy ++++");
        }
        // Unregistering before super.onDestroy stops replies from reaching a screen whose views
        // are going away.
        if(mBroadCastRecv != null){
            unregisterReceiver(mBroadCastRecv);
            mBroadCastRecv = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the change-password screen in mode 1 only when the role read now is neither 0 nor 2
     * nor 3; role 0 asks the user to detect the role first and roles 2 and 3 get a no-permission
     * toast.
     */
    public void unlockpwdcglayoutlistener(View target) {
        int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
        if (isadmin == 0){
            toastShow(getString(R.string.detect_role_first));
        } else if(isadmin ==2 || isadmin==3){
            toastShow(getString(R.string.user_no_permission));
        }else {
            // changetype is a static field on the target screen, so it must be set before show()
            // creates that screen.
            DoorbellScreenChangePwd.changetype = 1;
            mScreenService.show(DoorbellScreenChangePwd.class, null, String.valueOf(doorIndex));
        }
    }
    /**
     * Tapping the row flips the slip button and the stored flag together, so both always end in
     * the same state; a failed commit is only logged in debug builds.
     */
    public void unlockpwdlayoutlistener(View target) {
        if (mSlipUnlockPwd.isChecked()){
            mSlipUnlockPwd.setChecked(false);
            mConfigurationService.putBoolean(
                    NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], false);
        } else {
            mSlipUnlockPwd.setChecked(true);
            mConfigurationService.putBoolean(
                    NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], true);
        }
        if (! mConfigurationService.commit()) {
            if(utils.DEBUG){
                Log.e(TAG, "Failed to Commit() configuration");
            }
        }
    }
    
    /**
     * Both prompts show their own toast when they fail, so the empty branch needs no further
     * message.
     */
    public void getOneroomswitchinfo() {
        if (!networkConnectedPrompt() || !registeredPrompt()) {
        } else {
            pBar = new ProgressDialog(this);
            pBar.setMessage(getString(R.string.text_please_wait));
            pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pBar.show();
            RequestParams params = new RequestParams();
            String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
            // Non-room roles query with the literal room "adm"; role 3 queries with its own stored
            // room id, which defaults to empty when none is stored.
            String roomid = "adm";
            if (isadmin == 3){
                roomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
            }
            params.addQueryStringParameter("device", toid);
            params.addQueryStringParameter("room", roomid);
            HttpUtils http = new HttpUtils();
            // Sends device and room as query-string parameters in a POST to port 8080 of the
            // register server; the callback runs the parsing below.
            http.send(HttpRequest.HttpMethod.POST,"http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN
                    + ":8080/unlock/roominfo.jsp", params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (pBar !=null){
                        pBar.cancel();
                    }
                    if (utils.DEBUG) {
                        Log.i(TAG, "get room info success");
                    }
                    // The body holds records separated by '@', each a colon-separated
                    // room:num:pwd:switch. For example "101:2:1234:110101@102" gives two rooms;
                    // the second gets num "0", the fixed default password literal and an empty
                    // switch string.
                    if (responseInfo.result != null && !responseInfo.result.equals("")){
                        String[] sArray = responseInfo.result.split("@");
                        // The four lists are parallel: entry i of sRoom, sNum, sPwd and sSwitch
                        // describe the same room. Clearing all four first and then appending to
                        // all four for every accepted record keeps their indexes aligned.
                        if (NgnConfigurationEntry.sRoom != null){
                            NgnConfigurationEntry.sRoom.clear();
                        }
                        if (NgnConfigurationEntry.sNum != null){
                            NgnConfigurationEntry.sNum.clear();
                        }
                        if (NgnConfigurationEntry.sPwd != null){
                            NgnConfigurationEntry.sPwd.clear();
                        }
                        if (NgnConfigurationEntry.sSwitch != null){
                            NgnConfigurationEntry.sSwitch.clear();
                        }
                        if (sArray != null){
                            for (int i = 0; i< sArray.length; i++){
                                // Empty records, such as the one produced by a leading '@', are
                                // skipped. Records with more than four fields match no branch and
                                // are dropped from all four lists.
                                if (sArray[i] != null && sArray[i].length() > 0){
                                    String[] sArraysub = sArray[i].split(":");
                                    if (sArraysub != null){
                                        if (sArraysub.length == 1){
                                            NgnConfigurationEntry.sRoom.add(sArraysub[0]);
                                            NgnConfigurationEntry.sNum.add("0");
                                            NgnConfigurationEntry.sPwd.add("888888");
                                            NgnConfigurationEntry.sSwitch.add("");
                                        } else if (sArraysub.length == 2){
                                            NgnConfigurationEntry.sRoom.add(sArraysub[0]);
                                            NgnConfigurationEntry.sNum.add(sArraysub[1]);
                                            NgnConfigurationEntry.sPwd.add("888888");
                                            NgnConfigurationEntry.sSwitch.add("");
                                        } else if (sArraysub.length == 3){
                                            NgnConfigurationEntry.sRoom.add(sArraysub[0]);
                                            NgnConfigurationEntry.sNum.add(sArraysub[1]);
                                            NgnConfigurationEntry.sPwd.add(sArraysub[2]);
                                            NgnConfigurationEntry.sSwitch.add("");
                                        } else if (sArraysub.length == 4){
                                            NgnConfigurationEntry.sRoom.add(sArraysub[0]);
                                            NgnConfigurationEntry.sNum.add(sArraysub[1]);
                                            NgnConfigurationEntry.sPwd.add(sArraysub[2]);
                                            NgnConfigurationEntry.sSwitch.add(sArraysub[3]);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty or null body wipes the cached room data, so an empty list is
                        // then saved and shown.
                        if (NgnConfigurationEntry.sRoom != null){
                            NgnConfigurationEntry.sRoom.clear();
                        }
                        if (NgnConfigurationEntry.sNum != null){
                            NgnConfigurationEntry.sNum.clear();
                        }
                        if (NgnConfigurationEntry.sPwd != null){
                            NgnConfigurationEntry.sPwd.clear();
                        }
                        if (NgnConfigurationEntry.sSwitch != null){
                            NgnConfigurationEntry.sSwitch.clear();
                        }
                    }
                    // Both outcomes persist the rebuilt lists for this doorbell through
                    // DoorbellScreenBranch and then redraw the rows, so the saved copy matches
                    // what refreshSwitch reads.
                    DoorbellScreenBranch.saveRoom(doorIndex);
                    DoorbellScreenBranch.saveNum(doorIndex);
                    DoorbellScreenBranch.savePwd(doorIndex);
                    DoorbellScreenBranch.saveSwitch(doorIndex);
                    refreshSwitch();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failed request only closes the dialog, so the lists and rows keep their
                    // previous contents.
                    if (pBar !=null){
                        pBar.cancel();
                    }
                    if (utils.DEBUG) {
                        Log.i(TAG, "get face info failure");
                    }
                }
            });
        }
    }
    
    /**
     * Redraws the method rows from the current user's room switch string. It runs only when the
     * role is 3, the stored room id has exactly three characters, the room is found in sRoom, and
     * its sSwitch entry has at least five characters. Otherwise every row keeps the state drawn
     * from configuration.
     */
    private void refreshSwitch() {
        if (isadmin == 3){
            String myroomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
            if (myroomid != null && myroomid.length() == 3){
                if (NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size()>0){
                    // indexOf returns the first matching room, and the bound check against sSwitch
                    // guards against that list being shorter than sRoom.
                    int myindex = NgnConfigurationEntry.sRoom.indexOf(myroomid);
                    if (myindex >= 0 && myindex < NgnConfigurationEntry.sSwitch.size()){
                        String strSwitch = NgnConfigurationEntry.sSwitch.get(myindex);
                        if (utils.DEBUG) {
                            Log.i(TAG, "strSwitch=" + strSwitch + "myroomid="+ myroomid
                                    + "myindex=" + myindex);
                        }
                        // Each character of the switch string is a flag, where '1' means open and
                        // any other digit means closed. Position 0 is remote, 1 finger, 2 card, 3
                        // face, 4 key and 5 monitor. Every position read must be a decimal digit,
                        // or parseInt throws NumberFormatException.
                        if (strSwitch.length()>=5 ){
                            int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 2);
                            // Key config 2 hides both key and monitor rows; 1 takes the key state
                            // from position 4; 0 forces the key row closed. With 1 or 0 the
                            // monitor row and its text are shown. For example "110101" with key
                            // config 1 shows the key closed, because position 4 is '0'.
                            if (rstKey == 2){
                                mlyKey.setVisibility(View.GONE);
                                mlnKey.setVisibility(View.GONE);
                                mlyMonitor.setVisibility(View.GONE);
                                mlnMonitor.setVisibility(View.GONE);
                            } else if (rstKey == 1){
                                int mKey = Integer.parseInt(strSwitch.substring(4, 5));
                                if ( mKey != 1){
                                    mlyKey.setVisibility(View.VISIBLE);
                                    mlnKey.setVisibility(View.VISIBLE);
                                    mTvKey.setTextColor(Color.rgb(175, 32, 35));
                                    mTvKey.setText(getString(R.string.text_aleardy_close));
                                } else {
                                    mlyKey.setVisibility(View.VISIBLE);
                                    mlnKey.setVisibility(View.VISIBLE);
                                    mTvKey.setTextColor(Color.rgb(101, 153, 254));
                                    mTvKey.setText(getString(R.string.text_aleardy_open));
                                }
                                mlyMonitor.setVisibility(View.VISIBLE);
                                mlnMonitor.setVisibility(View.VISIBLE);
                                mTvMonitor.setVisibility(View.VISIBLE);
                            } else if (rstKey == 0){
                                mlyMonitor.setVisibility(View.VISIBLE);
                                mlnMonitor.setVisibility(View.VISIBLE);
                                mTvMonitor.setVisibility(View.VISIBLE);
                                
                                mlyKey.setVisibility(View.VISIBLE);
                                mlnKey.setVisibility(View.VISIBLE);
                                mTvKey.setTextColor(Color.rgb(175, 32, 35));
                                mTvKey.setText(getString(R.string.text_aleardy_close));
                            }
                            
                            // With a sixth character the monitor row is shown even when key config
                            // 2 hid it just above, and its state is stored in
                            // DEFAULT_DOORBELL_MONITOR. A five-character string such as "11010"
                            // instead hides the monitor row and stores true.
                            if (strSwitch.length()>=6){
                                mlyMonitor.setVisibility(View.VISIBLE);
                                mlnMonitor.setVisibility(View.VISIBLE);
                                mTvMonitor.setVisibility(View.VISIBLE);
                                int mMonitor = Integer.parseInt(strSwitch.substring(5, 6));
                                if (mMonitor != 1){
                                    isMonitorOn = false;
                                    mTvMonitor.setTextColor(Color.rgb(175, 32, 35));
                                    mTvMonitor.setText(getString(R.string.text_aleardy_close));
                                    mConfigurationService.putBoolean(
                                            NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[doorIndex], false);
                                } else {
                                    isMonitorOn = true;
                                    mTvMonitor.setTextColor(Color.rgb(101, 153, 254));
                                    mTvMonitor.setText(getString(R.string.text_aleardy_open));
                                    mConfigurationService.putBoolean(
                                            NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[doorIndex], true);
                                }
                            } else {
                                mlyMonitor.setVisibility(View.GONE);
                                mlnMonitor.setVisibility(View.GONE);
                                mConfigurationService.putBoolean(
                                        NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[doorIndex], true);
                            }
                            // One commit persists the monitor flag written by whichever branch ran
                            // above.
                            mConfigurationService.commit();
                            
                            // The remote, finger, card and face rows repeat the key logic: config
                            // 2 hides the row, 1 reads the row's own position in the switch
                            // string, and 0 forces closed. For example, with remote config 1,
                            // "0xxxxx" shows remote closed.
                            int rstRemote = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[doorIndex], 1);
                            if(rstRemote == 2){
                                mlyRemote.setVisibility(View.GONE);
                                mlnRemote.setVisibility(View.GONE);
                            } else if(rstRemote == 1){
                                int mRemote = Integer
                                        .parseInt(strSwitch.substring(0, 1));
                                if (mRemote != 1) {
                                    mlyRemote.setVisibility(View.VISIBLE);
                                    mlnRemote.setVisibility(View.VISIBLE);
                                    mTvRemote.setTextColor(Color.rgb(175, 32, 35));
                                    mTvRemote.setText(getString(R.string.text_aleardy_close));
                                } else {
                                    mlyRemote.setVisibility(View.VISIBLE);
                                    mlnRemote.setVisibility(View.VISIBLE);
                                    mTvRemote.setTextColor(Color.rgb(101, 153, 254));
                                    mTvRemote.setText(getString(R.string.text_aleardy_open));
                                }
                            } else if(rstRemote == 0){
                                mlyRemote.setVisibility(View.VISIBLE);
                                mlnRemote.setVisibility(View.VISIBLE);
                                mTvRemote.setTextColor(Color.rgb(175, 32, 35));
                                mTvRemote.setText(getString(R.string.text_aleardy_close));
                            }
                            
                            int rstFinger = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 2);
                            if(rstFinger == 2){
                                mlyFinger.setVisibility(View.GONE);
                                mlnFinger.setVisibility(View.GONE);
                            } else if(rstFinger == 1){
                                int mFinger = Integer
                                        .parseInt(strSwitch.substring(1, 2));
                                if (mFinger != 1) {
                                    mlyFinger.setVisibility(View.VISIBLE);
                                    mlnFinger.setVisibility(View.VISIBLE);
                                    mTvFinger.setTextColor(Color.rgb(175, 32, 35));
                                    mTvFinger.setText(getString(R.string.text_aleardy_close));
                                } else {
                                    mlyFinger.setVisibility(View.VISIBLE);
                                    mlnFinger.setVisibility(View.VISIBLE);
                                    mTvFinger.setTextColor(Color.rgb(101, 153, 254));
                                    mTvFinger.setText(getString(R.string.text_aleardy_open));
                                }
                            } else if(rstFinger == 0){
                                mlyFinger.setVisibility(View.VISIBLE);
                                mlnFinger.setVisibility(View.VISIBLE);
                                mTvFinger.setTextColor(Color.rgb(175, 32, 35));
                                mTvFinger.setText(getString(R.string.text_aleardy_close));
                            }
                            
                            int rstCard = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 2);
                            if(rstCard == 2){
                                mlyCard.setVisibility(View.GONE);
                                mlnCard.setVisibility(View.GONE);
                            } else if(rstCard == 1){
                                int mCard = Integer.parseInt(strSwitch
                                        .substring(2, 3));
                                if (mCard != 1) {
                                    mlyCard.setVisibility(View.VISIBLE);
                                    mlnCard.setVisibility(View.VISIBLE);
                                    mTvCard.setTextColor(Color.rgb(175, 32, 35));
                                    mTvCard.setText(getString(R.string.text_aleardy_close));
                                } else {
                                    mlyCard.setVisibility(View.VISIBLE);
                                    mlnCard.setVisibility(View.VISIBLE);
                                    mTvCard.setTextColor(Color.rgb(101, 153, 254));
                                    mTvCard.setText(getString(R.string.text_aleardy_open));
                                }
                            } else if(rstCard == 0){
                                mlyCard.setVisibility(View.VISIBLE);
                                mlnCard.setVisibility(View.VISIBLE);
                                mTvCard.setTextColor(Color.rgb(175, 32, 35));
                                mTvCard.setText(getString(R.string.text_aleardy_close));
                            }
                            
                            int rstFace = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 2);
                            if(rstFace == 2){
                                mlyFace.setVisibility(View.GONE);
                                mlnFace.setVisibility(View.GONE);
                            } else if(rstFace == 1){
                                int mFace = Integer.parseInt(strSwitch
                                        .substring(3, 4));
                                if (mFace != 1) {
                                    mlyFace.setVisibility(View.VISIBLE);
                                    mlnFace.setVisibility(View.VISIBLE);
                                    mTvFace.setTextColor(Color.rgb(175, 32, 35));
                                    mTvFace.setText(getString(R.string.text_aleardy_close));
                                } else {
                                    mlyFace.setVisibility(View.VISIBLE);
                                    mlnFace.setVisibility(View.VISIBLE);
                                    mTvFace.setTextColor(Color.rgb(101, 153, 254));
                                    mTvFace.setText(getString(R.string.text_aleardy_open));
                                }
                            } else if(rstFace == 0){
                                mlyFace.setVisibility(View.VISIBLE);
                                mlnFace.setVisibility(View.VISIBLE);
                                mTvFace.setTextColor(Color.rgb(175, 32, 35));
                                mTvFace.setText(getString(R.string.text_aleardy_close));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Role 0 is sent to detect its role and role 2 is refused. Every other role, role 3 included,
     * gets a five-item dialog whose items pick delay index 0 to 4.
     */
    public void unlockdelaylayoutlistener(View target) {
        if (!networkConnectedPrompt() || !registeredPrompt()) {
        } else {
            int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
            if (isadmin == 0){
                toastShow(getString(R.string.detect_role_first));
            } else if (isadmin == 2){
                toastShow(getString(R.string.user_no_permission));
            } else {
                // The dialog is cancelable, so dismissing it without a pick sends nothing and
                // leaves mindex unchanged.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dlg_device_unlockdelay);
                dialog.show();
                LinearLayout mDlgly1 = (LinearLayout)dialog.findViewById(R.id.ly_item1);
                LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item2);
                LinearLayout mDlgly3 = (LinearLayout)dialog.findViewById(R.id.ly_item3);
                LinearLayout mDlgly4 = (LinearLayout)dialog.findViewById(R.id.ly_item4);
                LinearLayout mDlgly5 = (LinearLayout)dialog.findViewById(R.id.ly_item5);

                mDlgly1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Each of the five handlers differs only in this index. The value is kept
                        // in the field because the reply arrives later in the receiver, which
                        // stores mindex on success.
                        mindex = 0;
                        // DEFAULT_DOORBELL_MQTT chooses the transport: false sends through
                        // NativeService, true publishes on the MQTT client.
                        boolean rtn = mConfigurationService.getBoolean(
                                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
                        if (!rtn){
                            doUnlockDelay(mindex);
                        } else {
                            setUnlockDelayByMqtt(mindex);
                        }
                        dialog.dismiss();
                        // Any older pending timeout is removed before a new 15000 ms one is armed,
                        // so only the latest request can time out. The non-cancelable dialog then
                        // stays up until a reply or that timeout closes it.
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
                        pBar = new ProgressDialog(DoorbellScreenAccessControl.this);  
                        pBar.setMessage(getString(R.string.string_changing_wait)); 
                        pBar.setCancelable(false);
                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pBar.show();
                    }
                });
                mDlgly2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mindex = 1;
                        boolean rtn = mConfigurationService.getBoolean(
                                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
                        if (!rtn){
                            doUnlockDelay(mindex);
                        } else {
                            setUnlockDelayByMqtt(mindex);
                        }
                        dialog.dismiss();
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
                        pBar = new ProgressDialog(DoorbellScreenAccessControl.this);  
                        pBar.setMessage(getString(R.string.string_changing_wait)); 
                        pBar.setCancelable(false);
                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pBar.show();
                    }
                });
                mDlgly3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mindex = 2;
                        boolean rtn = mConfigurationService.getBoolean(
                                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
                        if (!rtn){
                            doUnlockDelay(mindex);
                        } else {
                            setUnlockDelayByMqtt(mindex);
                        }
                        dialog.dismiss();
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
                        pBar = new ProgressDialog(DoorbellScreenAccessControl.this);  
                        pBar.setMessage(getString(R.string.string_changing_wait)); 
                        pBar.setCancelable(false);
                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pBar.show();
                    }
                });
                mDlgly4.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mindex = 3;
                        boolean rtn = mConfigurationService.getBoolean(
                                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
                        if (!rtn){
                            doUnlockDelay(mindex);
                        } else {
                            setUnlockDelayByMqtt(mindex);
                        }
                        dialog.dismiss();
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
                        pBar = new ProgressDialog(DoorbellScreenAccessControl.this);  
                        pBar.setMessage(getString(R.string.string_changing_wait)); 
                        pBar.setCancelable(false);
                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pBar.show();
                    }
                });
                mDlgly5.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mindex = 4;
                        boolean rtn = mConfigurationService.getBoolean(
                                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
                        if (!rtn){
                            doUnlockDelay(mindex);
                        } else {
                            setUnlockDelayByMqtt(mindex);
                        }
                        dialog.dismiss();
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
                        pBar = new ProgressDialog(DoorbellScreenAccessControl.this);  
                        pBar.setMessage(getString(R.string.string_changing_wait)); 
                        pBar.setCancelable(false);
                        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pBar.show();
                    }
                });
            }
        }
    }

    /**
     * Sends the text "uldelay:" plus the index, for example "uldelay:2", from this phone's
     * IDENTITY_IMPI to the stored doorbell id. Its reply is handled by the receiver's "uldlrsp"
     * branch.
     */
    private void doUnlockDelay(int index) {
        unlockrsq = true;
        String nativeid = mConfigurationService.getString(
                NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
        String action = "uldelay:" + String.valueOf(index);
        NativeService.sendDoorBellAction(this, nativeid,toid, action);
    }
    /**
     * Publishes only while the shared client is connected. With no connection nothing is sent and
     * unlockrsq keeps its old value, but the caller still arms the timeout, which then ends the
     * wait with the timeout toast.
     */
    private void setUnlockDelayByMqtt(int value){
        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
        if (mMqttclient != null && mMqttclient.isConnected()){
            try {
                unlockrsq = true;
                String nativeid = mConfigurationService.getString(
                        NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
                // The topic is built from the doorbell id and this phone's IMPI. For example,
                // doorbell "D01" and phone "P7" give "set/D01/P7/unlocktmreq", and index 3 is sent
                // as the one-byte payload "3".
                String topic = "set/"+toid + "/" + nativeid + "/unlocktmreq";
                DoorbellEigine engine = (DoorbellEigine) DoorbellEigine.getInstance();
                DoorbellMain activity = (DoorbellMain)engine.getMainActivity();
                byte[] message = String.valueOf(value).getBytes();
                // Published at QoS 0 and not retained; the reply is expected as an MQTT_MSG_RSP
                // broadcast of type "unlocktmrsp".
                mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Ends a delay request that got no reply in 15 seconds. It clears the pending flag, closes the
     * dialog and shows the timeout toast without changing the stored delay.
     */
    private void doCommonSettingTimeout() {
        unlockrsq = false;
        pBar.cancel();
        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
        toastShow(getString(R.string.string_setting_timeout_fail));
    }
    
    /**
     * The unlock, fingerprint, card, face, key and report rows each open their own screen and pass
     * the current doorbell index as a decimal string.
     */
    public void unlockdevicelayoutlistener(View target) {
        mScreenService.show(DoorbellScreenUnlockSet.class, null, String.valueOf(DoorbellScreenAccessControl.doorIndex));
    }
    
    public void fingerprintdevicelayoutlistener(View target) {
        mScreenService.show(DoorbellScreenFinger.class, null, String.valueOf(doorIndex));
    }
    
    public void carddevicelayoutlistener(View target) {
        mScreenService.show(DoorbellScreenCard.class, null, String.valueOf(doorIndex));
    }
    
    public void facedevicelayoutlistener(View target) {
        mScreenService.show(DoorbellScreenFace.class, null, String.valueOf(doorIndex));
    }
    
    public void keydevicelayoutlistener(View target) {
        mScreenService.show(DoorbellScreenKey.class, null, String.valueOf(doorIndex));
    }
    
    /**
     * Roles other than 3 open the monitor screen. A role-3 user only gets a toast, chosen from
     * isMonitorOn as refreshSwitch last set it.
     */
    public void monitorlayoutlistener(View target) {
        if (isadmin !=3){
            mScreenService.show(DoorbellScreenMonitor.class, null, String.valueOf(doorIndex));
        } else if (isMonitorOn){
            toastShow(getString(R.string.text_aleardy_open));
        } else {
            toastShow(getString(R.string.switch_tip));
        }
    }
    
    public void reportlayoutlistener(View target) {
        mScreenService.show(DoorbellScreenReport.class, null, String.valueOf(doorIndex));
    }
    
    public void backbuttonlistener(View target) {
        onScreenBack();
    }
    
    public void backtextlayoutlistener(View target) {
        onScreenBack();
    }
    
    @Override
    public void OnChanged(View v, boolean CheckState) {
        switch (v.getId()) {
            case R.id.slp_unlock_need_pwd:
                mConfigurationService.putBoolean(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], CheckState);
                mConfigurationService.commit();
                break;
        }
    }
    
    private void onScreenBack() {
        super.back();
    }
    
    /**
     * Returns the result of Tools.isNetworkAvailable and shows the no-network toast when it is
     * false; callers stop at the first false.
     */
    public boolean networkConnectedPrompt(){
        boolean isconnected = false;
        isconnected = Tools.isNetworkAvailable(DoorbellScreenAccessControl.this);
        if(!isconnected){
            toastShow(getString(R.string.string_toast_no_network));
        }
        return isconnected;
    }
    /**
     * In MQTT mode, a missing, disconnected or closed client starts a new MQTT connection, shows
     * the connecting prompt and returns false at once. A client that exists but is neither
     * connected, disconnected nor closed falls through to the not-registered toast. Without MQTT
     * the answer is the SIP service's registration state.
     */
    public boolean registeredPrompt(){
        boolean isconnnected = true;
        boolean rtn = mConfigurationService.getBoolean(
                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
        if (rtn){
            MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
            if (mMqttclient == null || !mMqttclient.isConnected()){
                isconnnected = false;
                if (mMqttclient == null || (mMqttclient !=null &&(mMqttclient.isDisconnected() || mMqttclient.isClosed()))) {
                    if(utils.DEBUG){
                        Log.e(TAG, "registeredPrompt mqtt");
                    }
                    NativeService.strartConnectMqttServer();
                    toastShow(getString(R.string.incall_connect_prompt));
                    return false;
                }
            }
        } else {
            isconnnected = DoorbellEigine.getInstance().getSipService().isRegistered();
        }
        if(!isconnnected){
            toastShow(getString(R.string.string_toast_no_register));
        }
        return isconnnected;
    }
    
    /**
     * Built with the application context, so the shared static Toast does not hold on to this
     * screen after it is destroyed.
     */
    private void toastShow(final String mtoast)
        {
         if (mToast == null)
         {
          mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
         }
         else
         {
          mToast.setText(mtoast);
         }
         mToast.show();
    }




}
