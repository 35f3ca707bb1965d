/*
 * Lets the user pick one of three alarm-time modes for one doorbell and sends that choice to the
 * device, saving it locally only after the device confirms. The doorbell is chosen by the index
 * passed in the "flag" extra, and that index selects entries in the per-doorbell arrays of
 * NgnConfigurationEntry. The pending choice is kept in mValue as "1#", "2#" or "3#h1#m1#h2#m2". On
 * Set, a per-doorbell flag picks between an MQTT publish and a NativeService action, then a
 * spinner and a 15-second timeout start. A broadcast receiver handles a success, invalid or
 * send-failure reply; a reply or the timeout dismisses the spinner and cancels the timeout.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Screen for one doorbell's alarm-time mode; the radio rows, the four time fields and the Set
 * button all feed mValue.
 */
public class DoorbellScreenAlarmDate extends BaseScreen  implements View.OnClickListener
{
    private static final String TAG = DoorbellScreenAlarmDate.class.getCanonicalName();
    private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
    private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
    /**
     * Index into the per-doorbell configuration arrays; it stays -1 until onCreate parses the
     * "flag" extra.
     */
    private int doorIndex = -1;
    private BroadcastReceiver mBroadCastRecv;
    public ProgressDialog pBar;
    /**
     * Encoded mode string; it holds the user's unconfirmed choice and is written to
     * DEFAULT_ALARM_TIME_SWITCH only in the two success branches of the receiver.
     */
    private String mValue = "";
    private ImageView mswitch_icon1;
    private ImageView mswitch_icon2;
    private ImageView mswitch_icon3;
    private LinearLayout mswitch_ly1;
    private LinearLayout mswitch_ly2;
    private LinearLayout mswitch_ly3;
    /**
     * Selected mode, 0 to 2, matching the three rows; setTimeDuration reads it to decide what to
     * encode.
     */
    private int item_select = 0;
    private LinearLayout duration_ly;
    private EditText mET1;
    private EditText mET2;
    private EditText mET3;
    private EditText mET4;
    private TextView mTips;
    private Button mBingDoorBellBtn;
    public final static String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
    public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
    private final INgnSipService mSipService;
    private final INgnConfigurationService mConfigurationService;
    /**
     * Set to true only by doSetTimeDuration; the send-failure broadcast is acted on only while it
     * is true, and replies or the timeout reset it.
     */
    private boolean alarmtimersq = false;
    /**
     * Static, so every instance reuses one Toast and a new message replaces the text of the
     * current one.
     */
    private static Toast mToast = null;

    /**
     * Receives the delayed MSG_COMMON_SETTING_TIMEOUT posted by setTimeDuration; replies remove it
     * before it fires.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_COMMON_SETTING_TIMEOUT:
                {
                    doCommonSettingTimeout();
                    break;
                }
            }
        }
    };
    public DoorbellScreenAlarmDate()
    {
        super(BaseScreen.SCREEN_TYPE.DOORBELL_ALARMTIME, TAG);

        // Both services are fetched in the constructor, so they are available before onCreate
        // reads the stored mode.
        mSipService = getEngine().getSipService();
        mConfigurationService = getEngine().getConfigurationService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.doorbell_screen_alarmtime);
        String strindex = getIntent().getStringExtra("flag");
        // The extra must be a decimal string; a missing or non-numeric value makes Integer.valueOf
        // throw before the screen is built.
        doorIndex = Integer.valueOf(strindex);

        mswitch_ly1  = (LinearLayout)findViewById(R.id.alarmtime_switch_ly1);
        mswitch_icon1  = (ImageView)findViewById(R.id.alarmtime_switch_icon1);
        mswitch_ly2  = (LinearLayout)findViewById(R.id.alarmtime_switch_ly2);
        mswitch_icon2  = (ImageView)findViewById(R.id.alarmtime_switch_icon2);
        mswitch_ly1  = (LinearLayout)findViewById(R.id.alarmtime_switch_ly3);
        mswitch_icon3  = (ImageView)findViewById(R.id.alarmtime_switch_icon3);

        duration_ly  = (LinearLayout)findViewById(R.id.alarmtime_duration_ly);
        mET1= (EditText)findViewById(R.id.edit_alarm_time1);
        mET2= (EditText)findViewById(R.id.edit_alarm_time2);
        mET3= (EditText)findViewById(R.id.edit_alarm_time3);
        mET4= (EditText)findViewById(R.id.edit_alarm_time4);
        mTips= (TextView)findViewById(R.id.time_set_tips);

        mBingDoorBellBtn = (Button)findViewById(R.id.btn_set_valid);
        mBingDoorBellBtn.setOnClickListener(this);

        // With nothing stored, the default "1#" selects the first mode.
        mValue = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[doorIndex], "1#");
        showScreenIcons();

        mBroadCastRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
                    if (utils.DEBUG) {
                        Log.i(TAG, "receive delrsp");
                    }
                    // The payload is "tag:result", e.g. "tmdursp:1" splits into ["tmdursp", "1"].
                    String[] sArray=(intent.getStringExtra("delrsp")).split(":");
                    if(pBar != null)
                        pBar.cancel();
                    if(sArray[0].equals("tmdursp")) {
                        alarmtimersq = false;
                        // Any tmdursp reply resets this doorbell's MANUAL_CHECK_OFFLINE to 0; the
                        // send-failure branch sets it to 5.
                        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
                        String ulResult = sArray[1];
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        // "1" saves the pending value and "2" reports an invalid setting; any
                        // other result just closes the spinner without a message.
                        if(ulResult.equals("1")) {
                            mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[doorIndex], mValue);
                            mConfigurationService.commit();
                            toastShow(getString(R.string.string_setting_success));
                        }
                        else if(ulResult.equals("2")) {
                            toastShow(getString(R.string.string_setting_invalid_fail));
                        }
                    }
                }
                else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)) {
                    if(pBar != null)
                        pBar.cancel();
                    // The failure is ignored unless a request from doSetTimeDuration is still
                    // outstanding.
                    if(alarmtimersq) {
                        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
                        alarmtimersq = false;
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        // Besides reporting failure, this marks the doorbell offline in the shared
                        // flags.
                        NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
                        toastShow(getString(R.string.string_setting_timeout_fail));
                    }
                } else if(intent.getAction().equals(MQTT_MSG_RSP)) {
                    String type = intent.getStringExtra("type");
                    // Only "alarmrsp" replies are handled here; other MQTT reply types leave the
                    // spinner and timeout untouched.
                    if(type.length() > 0 && type.equals("alarmrsp")) {
                        if(pBar != null)
                            pBar.cancel();
                        String msg = intent.getStringExtra("msg");
                        String from = intent.getStringExtra("from");
                        String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
                        alarmtimersq = false;
                        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
                        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                        // Saving needs both "ok" and a sender equal to the configured doorbell ID;
                        // an "ok" from another sender still closes the spinner and cancels the
                        // timeout but saves nothing.
                        if(msg.equals("ok") && from.equals(toid)) {
                            mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[doorIndex], mValue);
                            mConfigurationService.commit();
                            toastShow(getString(R.string.string_setting_success));
                        } else if(msg.equals("noclient")) {
                            toastShow(getString(R.string.string_setting_invalid_fail));
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
        intentFilter.addAction(SEND_MSG_FAIL_RSP);
        intentFilter.addAction(MQTT_MSG_RSP);
        // The three-argument form exists from Android 13; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadCastRecv, intentFilter);
        }
    }

    /**
     * Parses mValue into the radio state and time fields: "1#".split("#") gives ["1"] because
     * trailing empty strings are dropped, while "3#0#0#12#0" gives five parts, selects row 3 and
     * fills "00", "00", "12", "00". A single part other than "1" or "2" leaves the display as it
     * was, and exactly two parts falls back to row 1.
     */
    private void showScreenIcons() {
        String[] sArray=mValue.split("#");
        if(sArray.length == 1) {
            if (sArray[0].equals("1")) {
                item_select = 0;
                mswitch_icon1.setImageResource(R.drawable.btn_radio_on);
                mswitch_icon2.setImageResource(R.drawable.btn_radio_off);
                mswitch_icon3.setImageResource(R.drawable.btn_radio_off);
                duration_ly.setVisibility(View.INVISIBLE);
                mTips.setVisibility(View.INVISIBLE);
            } else if (sArray[0].equals("2")) {
                item_select = 1;
                mswitch_icon1.setImageResource(R.drawable.btn_radio_off);
                mswitch_icon2.setImageResource(R.drawable.btn_radio_on);
                mswitch_icon3.setImageResource(R.drawable.btn_radio_off);
                duration_ly.setVisibility(View.INVISIBLE);
                mTips.setVisibility(View.INVISIBLE);
            }
        } else if(sArray.length >= 3) {
            if (sArray[0].equals("3")) {
                item_select = 2;
                mswitch_icon1.setImageResource(R.drawable.btn_radio_off);
                mswitch_icon2.setImageResource(R.drawable.btn_radio_off);
                mswitch_icon3.setImageResource(R.drawable.btn_radio_on);
                duration_ly.setVisibility(View.VISIBLE);
                mTips.setVisibility(View.VISIBLE);
                // parseInt then zero-padding normalises each field, e.g. "7" or "007" both become
                // "07".
                int hour1 = Integer.parseInt(sArray[1]);
                String strhour1 = String.valueOf(hour1);
                if(hour1 < 10)
                    strhour1 = "0" + strhour1;
                int min1 = Integer.parseInt(sArray[2]);
                String strmin1 = String.valueOf(min1);
                if(min1 < 10)
                    strmin1 = "0" + strmin1;
                int hour2 = Integer.parseInt(sArray[3]);
                String strhour2 = String.valueOf(hour2);
                if(hour2 < 10)
                    strhour2 = "0" + strhour2;
                int min2 = Integer.parseInt(sArray[4]);
                String strmin2 = String.valueOf(min2);
                if(min2 < 10)
                    strmin2 = "0" + strmin2;

                mET1.setText(strhour1);
                mET2.setText(strmin1);
                mET3.setText(strhour2);
                mET4.setText(strmin2);
            }
        }
        else {
            item_select = 0;
            mswitch_icon1.setImageResource(R.drawable.btn_radio_on);
            mswitch_icon2.setImageResource(R.drawable.btn_radio_off);
            mswitch_icon3.setImageResource(R.drawable.btn_radio_off);
            duration_ly.setVisibility(View.INVISIBLE);
            mTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both back listeners just leave the screen via onScreenBack.
     */
    public void backbuttonlistener(View target) {
        onScreenBack();
    }

    public void backtextlayoutlistener(View target) {
        onScreenBack();
    }

    @Override
    protected void onPause() {
        if(utils.DEBUG) {
            Log.e(TAG, "onPause+++++++++");
        }
        if(mComputeConfiguration) {
            mComputeConfiguration = false;
        }
        super.onPause();
    }

    /**
     * Publishes the raw mValue bytes to "set/<doorbell id>/<own IMPI>/alarmreq" with QoS 0 and no
     * retain; if the client is null or disconnected nothing is sent, yet setTimeDuration still
     * starts the spinner, so the timeout reports failure.
     */
    private void setAlarmSwitchByMqtt(String value) {
        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
        if(mMqttclient != null && mMqttclient.isConnected()) {
            try
            {
                String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                        NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
                String  topic="set/"+ toid + "/" + nativeid + "/alarmreq";
                DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
                byte[] message = value.getBytes();
                mMqttclient.publish(topic, message, 0, false, null,  new PublishCallBackHandler(activity));
            }
            catch (MqttException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The row listeners only change the local selection; nothing is sent until the Set button.
     */
    public void switchly1layoutlistener(View target) {
        item_select = 0;
        mValue = "1#";
        showScreenIcons();
    }

    public void switchly2layoutlistener(View target) {
        item_select = 1;
        mValue = "2#";
        showScreenIcons();
    }

    public void switchly3layoutlistener(View target) {
        item_select = 2;
        mValue = "3#0#0#12#0";  // 3: 开启时段，默认 00:00 到 12:00
        showScreenIcons();
    }

    /**
     * Sends the action over the NativeService path, e.g. "sttmdur:2#"; the reply comes back as a
     * "tmdursp" delrsp broadcast.
     */
    private void doSetTimeDuration() {
        alarmtimersq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
        String action = "sttmdur:" + mValue;
        NativeService.sendDoorBellAction(this, nativeid, toid, action);
    }

    /**
     * Encodes the selected mode into mValue, sends it by the configured transport, then starts the
     * timeout and spinner.
     */
    private void setTimeDuration() {
        if(item_select == 0) {
            mValue = "1#";
        } else if(item_select == 1) {
            mValue = "2#";
        } else if(item_select == 2) {
            int hour1 = Integer.parseInt(mET1.getText().toString().trim());
            int min1 = Integer.parseInt(mET2.getText().toString().trim());
            int hour2 = Integer.parseInt(mET3.getText().toString().trim());
            int min2 = Integer.parseInt(mET4.getText().toString().trim());
            // Hours are accepted from 0 to 24 and minutes from 0 to 59; the first out-of-range
            // field shows a toast and returns before anything is sent or the spinner appears.
            if(hour1 < 0 || hour1 > 24) {
                toastShow(getResources().getString(R.string.alarm_start_time) + getResources().getString(R.string.alarm_time_hour) + getResources().getString(R.string.alarm_time_set_fail));
                return;
            }
            if(min1 < 0 || min1 > 59) {
                toastShow(getResources().getString(R.string.alarm_start_time) + getResources().getString(R.string.alarm_time_minute) + getResources().getString(R.string.alarm_time_set_fail));
                return;
            }
            if(hour2 < 0 || hour2 > 24) {
                toastShow(getResources().getString(R.string.alarm_stop_time) + getResources().getString(R.string.alarm_time_hour) + getResources().getString(R.string.alarm_time_set_fail));
                return;
            }
            if(min2 < 0 || min2 > 59) {
                toastShow(getResources().getString(R.string.alarm_stop_time) + getResources().getString(R.string.alarm_time_minute) + getResources().getString(R.string.alarm_time_set_fail));
                return;
            }
            // Built from the trimmed text rather than the parsed numbers, so fields "7", "5",
            // "18", "30" give "3#7#5#18#30" without padding.
            mValue = "3#" + mET1.getText().toString().trim() + "#" + mET2.getText().toString().trim() + "#" + mET3.getText().toString().trim() + "#" + mET4.getText().toString().trim();
        }
        // This per-doorbell flag picks MQTT over the NativeService action; it defaults to false.
        boolean  rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
        if(rtn)
            setAlarmSwitchByMqtt(mValue);
        else
            doSetTimeDuration();
        // Removing first means a second press restarts the 15000 ms window instead of leaving two
        // timeouts queued.
        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
        // A fresh dialog is created on each press; the receiver and the timeout cancel whichever
        // one pBar currently refers to.
        pBar = new ProgressDialog(this);
        pBar.setMessage(getString(R.string.text_please_wait));
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pBar.show();
    }

    /**
     * Runs when 15 seconds pass with no handled reply; it clears alarmtimersq so a late failure
     * broadcast is ignored, and the stored setting stays unchanged while mValue still holds the
     * unsent choice.
     */
    private void doCommonSettingTimeout()
    {
        alarmtimersq = false;
        pBar.cancel();
        mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
        toastShow(getString(R.string.string_setting_timeout_fail));
    }

    @Override
    public void onClick(View v) {
        // The Set button triggers the send; the two back IDs return to the previous screen.
        switch (v.getId()) {
            case R.id.screen_title_back:
            case R.id.screen_text_back:
                onScreenBack();
                break;

            case R.id.btn_set_valid:
            {
                setTimeDuration();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reuses the shared Toast, updating its text instead of building a new one each call.
     */
    private void toastShow(String mtoast) {
        if(mToast == null) {
            mToast=Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        }
        else {
            mToast.setText(mtoast);
        }
        mToast.show();
    }

    @Override
    protected void onDestroy() {
        if(utils.DEBUG)
        {
            Log.i(TAG, "onDestroy ++++");
        }
        // Nulling the field after unregistering keeps a second pass from unregistering the same
        // receiver again.
        if (mBroadCastRecv!=null) {
            unregisterReceiver(mBroadCastRecv);
            mBroadCastRecv = null;
        }
        super.onDestroy();
    }

    /**
     * Returns through BaseScreen's back navigation.
     */
    private void onScreenBack(){
        super.back();
    }
}
