package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;
import cn.lanvofen.utils.TimeUtil;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.DoorbellLocalSearchClient;
import com.ralvavel.doorbell.DoorbellSearchResultMgr;
import com.ralvavel.doorbell.LocalServer;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.Utils.NetworkTool;
import com.ralvavel.doorbell.Utils.UpdateConfig;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;
import java.util.ArrayList;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.sip.NgnSipPrefrences;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONObject;

public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private static String TAG = DoorbellScreenHome.class.getCanonicalName();

    private static Toast mToast = null;
    /**
     * -1 means no outgoing call from this screen is active. The value is static, so it is shared
     * by every instance.
     */
    private static long mCurVideoCallSessionid = -1;

    public ProgressDialog pBar;

    public static boolean mMonitorFlag = false;	//通话界面调用screenav.java的时候，判断是通话还是监视
    public static boolean mGetVersionInfo = false;
    private boolean wifirsq = false;
    private boolean delrsq = false;
    private boolean alarmtimersq = false;
    private String mCurCallName = "";
    private boolean mreregister = false;

    private int newVerCode = 0;
    private String newVerName = "";
    private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
            .getConfigurationService();
    private final INgnSipService mSipService = getEngine().getSipService();
    private final NgnSipPrefrences mPreferences = new NgnSipPrefrences();

    // 点击电池状态按钮 响应处理
    private void onBatteryClick() {
        // -1 means no doorbell is selected, and the arrays below must not be indexed with it.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
            if ((NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0)
                    && (!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])) {
                String pName = mConfigurationService.getString(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                toastShow(pName + " " + getResources().getString(R.string.text_info_outline));
            } else {
                // Shown as a percentage; 0 or less means no reading.
                if (NgnConfigurationEntry.DOORBELL_VOLTAGE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] > 0) {
                    toastShow(getResources().getString(R.string.doorbell_voltage)
                            + ":"
                            + String.valueOf(NgnConfigurationEntry.DOORBELL_VOLTAGE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])
                            + "%");
                } else {
                    toastShow(getResources().getString(R.string.doorbell_no_voltage));
                }
            }
        }
    }// onBatteryClick

    // 点击Wi-Fi状态按钮 响应处理
    private void onWifiClick() {
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
            if ((NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0)
                    && (!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])) {
                String pName = mConfigurationService.getString(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                toastShow(pName + " " + getResources().getString(R.string.text_info_outline));
            } else {
                int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL];
                // Lower values mean better signal: below 50 good, 50–69 normal, 70–89 serious, 90
                // and above no signal.
                if (mwifi < 50) {
                    toastShow(getResources().getString(R.string.wifi_singal_state)
                            + getResources().getString(R.string.text_wifi_net_good));
                } else if (mwifi >= 50 && mwifi < 70) {
                    toastShow(getResources().getString(R.string.wifi_singal_state)
                            + getResources().getString(R.string.text_wifi_net_normal));
                } else if (mwifi >= 70 && mwifi < 90) {
                    toastShow(getResources().getString(R.string.wifi_singal_state)
                            + getResources().getString(R.string.text_wifi_net_serious));
                } else {
                    toastShow(getResources().getString(R.string.wifi_singal_none));
                }
            }
        }
    }// onWifiClick

    private void onLogoClick() {
        //添加点击LOGO事件
        if (mSipService.isRegistered()) {
            toastShow(getString(R.string.text_phone_online));
        } else {
            toastShow(getString(R.string.text_phone_offline));
        }
    }

    // 点击 点击访客按钮 响应处理
    private void onVistorHistoryClick() {
        mScreenService.show(DocumentActivity.class, null, DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR);
    }

    // 点击 发送信息按钮 响应处理
    private boolean sendMessage() {
        boolean ret = false;
        if (!networkConnectedPrompt()) {
            return ret;
        }
        if (!registeredPrompt()) {
            return ret;
        }
        final DoorbellEigine engine = (DoorbellEigine) (DoorbellEigine
                .getInstance());
        final INgnSipService sipService = engine.getSipService();
        final String remotePartyUri = mConfigurationService.getString(
                NgnConfigurationEntry.REMOTE_IDENTITY_IMPU,
                NgnConfigurationEntry.DEFAULT_REMOTE_IMPU);
        NgnMessagingSession imSession = NgnMessagingSession
                .createOutgoingSession(sipService.getSipStack(),
                        remotePartyUri);

        // Sends the literal text "open" to the configured remote identity. The session is released
        // whatever the send result is.
        ret = imSession.sendTextMessage("open");
        NgnMessagingSession.releaseSession(imSession);

        return ret;
    }

    // 开锁后 提示开锁结果
    private void doUnlockDoorTimer() {
        // Checked when the unlock timer fires; if the flag is still false at that point, the
        // unlock is reported as failed.
        if (!NgnConfigurationEntry.mUnlockDoor) {
            toastShow(getResources().getString(R.string.text_unlock_door_fail));
        }
    }

    // 通用设置超时 响应处理
    private void doCommonSettingTimeout() {
        if (wifirsq) {
            wifirsq = false;
        }
        if (alarmtimersq) {
            alarmtimersq = false;
            toastShow(getString(R.string.string_setting_timeout_fail));
        }

        if (pBar != null) {
            pBar.cancel();
        }

        mHandler.removeMessages(10);
    }

    // 删除门铃
    private void doDeleteDoorbellGoBack() {
        // Removed from the arrays before the home screen is shown again, so the list no longer
        // contains the deleted doorbell.
        doDeleteInArray();
        mScreenService.show(DoorbellScreenHome.class);
    }

    // 删除门铃超时 响应处理
    private void doDeleteDoorbellTimeout() {
        if (delrsq) {
            delrsq = false;
        }
        if (pBar != null) {
            pBar.cancel();
        }
        // Removing message 8 stops a second timeout toast for the same delete.
        mHandler.removeMessages(8);
        toastShow(getString(R.string.delete_doorbell_fail_timeout));
    }

    // 读取自动时区设置并将其关闭
    private void getScreenTimeout() throws Settings.SettingNotFoundException {
        // If the setting does not exist, this throws before the write, so auto time zone stays
        // unchanged.
        int mode = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE);
        Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
        if (utils.DEBUG) {
            Log.i(TAG, "startCall timezone:" + mode);
        }
    }

    // 登录计时器处理函数
    private void processReregister() {
        mreregister = false;
    }

    // 执行网络登录
    private void doNetRegister() {
        if (utils.DEBUG) {
            Log.i(TAG, "ZXS doNetRegister");
        }
        // The stack is stopped first and started again only if it is gone. Registration is then
        // requested only when not already registered.
        mSipService.stop();
        if (mSipService.getSipStack() == null) {
            mSipService.start();
        }
        if (!mSipService.isRegistered()) {
            mSipService.register(this);
        }
    }

    public boolean networkConnectedPrompt() {
        boolean ret = true;
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_network));

            ret = false;
        }
        return ret;
    }

    /**
     * Check Registration status and display toast if the user is not registered
     *
     * @return true if registered. false otherwise.
     */
    public boolean registeredPrompt() {
        boolean ret = true;
        if (!mSipService.isRegistered()) {
            toastShow(getString(R.string.string_toast_no_register));

            ret = false;

        }

        return ret;
    }

    private void startCall() {
        if (!networkConnectedPrompt()) {
            return;
        }

        if (!registeredPrompt()) {
            return;
        }

        // With a search history, only the history is searched; otherwise a full search runs. Any
        // running search is stopped first in both cases.
        if (DoorbellSearchResultMgr.getInstance().getSearchHistroySize() > 0) {
            DoorbellLocalSearchClient.getService(this).stopSearch();
            DoorbellLocalSearchClient.getService(this).startSearchHistroy(mTcpSearchCallback);
        } else {
            DoorbellLocalSearchClient.getService(this).stopSearch();
            DoorbellLocalSearchClient.getService(this).startSearch(mTcpSearchCallback, 8);
        }
    }

    private void startCallLocal(ArrayList<LocalServer> serverList) {
        for (int i = 0; i < serverList.size(); i++) {
            LocalServer item = serverList.get(i);
            if (i == 0) {
                final String num = "501@" + item.strIp + ":" + item.localSipPort;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DoorbellScreenAV.makeCall(num, NgnMediaType.AudioVideo);
                    }
                });
            }
        }
    }

    /**
     * One static Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it. It keeps the context it was first created with.
     */
    private void toastShow(String mtoast) {
        String str_toast = mtoast;

        if (mToast == null) {
            mToast = Toast.makeText(this, str_toast, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(str_toast);
        }

        mToast.show();
    }

    private void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP finishes the activities above the launch activity when it is already in the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关键代码
        startActivity(intent);
    }

    /**
     * Same stop/start/register sequence as doNetRegister, but on a background thread and
     * registering with the application context.
     */
    private void reRegiseter() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DoorbellEigine.getInstance().getSipService().stop();
                if (DoorbellEigine.getInstance().getSipService()
                        .getSipStack() == null) {
                    DoorbellEigine.getInstance().getSipService().start();
                }
                if (!mSipService.isRegistered()) {
                    mSipService.register(NgnApplication.getContext());
                }
            }
        });
        thread.start();
    }

    private void startCallNetwork() {
        // Debounce. The first tap sets the flag and queues message 5 for 3000 ms later. Further
        // taps return here until processReregister clears the flag. The window starts before any
        // other check, so a tap that fails below still blocks the next one.
        if (!mreregister) {
            mreregister = true;
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5, 3000);
        } else {
            return;
        }

        if (!networkConnectedPrompt()) {
            return;
        }

        // No new call is started while one is already in progress.
        if (NgnConfigurationEntry.mPhoneInCall) {
            return;
        }
        boolean ipv6 = NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
        String localip = NgnEngine.getInstance().getNetworkService().getLocalIP(ipv6);
        // Both must hold: the SIP service is registered, and the current local IP equals the IP
        // the stack was started with. Otherwise the broadcast asks for a re-registration and no
        // call is placed.
        if (!(mSipService.isRegistered() && localip.equals(NgnConfigurationEntry.SIPSTACK_LOCAL_IP)))
        {
            toastShow(getString(R.string.string_toast_no_network));
            Intent intent = new Intent(
                    "com.ralvavel.doorbell.refreshforregister");
            sendBroadcast(intent);
            return;
        }
        // -1 means no doorbell is selected. Every per-doorbell array below is indexed by this
        // value, so this check must stay ahead of them.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
            toastShow(getString(R.string.string_add_doorbell_first));
            return;
        }
        int isadmin = mConfigurationService.getInt(
                NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 0);
        boolean canMonitor = mConfigurationService.getBoolean(
                NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], true);
        // Role 3 with monitoring switched off may not start a call.
        if ((isadmin == 3) && (!canMonitor)) {
            toastShow(getString(R.string.switch_tip));
            return;
        }
        if (!NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
            String name = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            toastShow(name + " " + getResources().getString(R.string.string_pwd_error));
            return;
        }
        if (!isModelEnable()) {
            String name = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            toastShow(name + " " + getResources().getString(R.string.model_error));
            return;
        }
        utils.needtoast = true;
        int videoflag = mConfigurationService.getInt(
                NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 1);
        // Video flag 1, the default, opens the call screen in monitor mode.
        if (videoflag == 1) {
            mMonitorFlag = true;
        } else {
            mMonitorFlag = false;
        }
        String id = mConfigurationService.getString(
                NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

        // A stored ID shorter than 5 characters counts as no doorbell added, and this includes the
        // empty default.
        if (id.length() < 5) {
            toastShow(getString(R.string.string_add_doorbell_first));
            return;
        }
        boolean rtn = mConfigurationService.getBoolean(
                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false);
        // For MQTT doorbells the pushreq must be published first. If publishing is not possible,
        // the call is abandoned.
        if (rtn) {
            if (!setPushreqByMqtt(id)) {
                //门铃不在线
                toastShow(getString(R.string.incall_connect_prompt));
                return;
            }
        }
        DoorbellEigine.getInstance().getSipService().getSipStack();
        // Capture name is date@time, plus "_<switch>" when the switch value is above 0. For
        // example, switch 2 appends "_2".
        String name = TimeUtil.getCurrentDateString() + "@" + TimeUtil.getCurrentTimeString();
        if (NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] > 0) {
            name += "_" + String.valueOf(NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]);
        }
        NgnSipStack.setcapturename(name);
        // Call URI is sip:<id>@<domain>, falling back to DEFAULT_DOMAIN when no domain is stored.
        mCurCallName = "sip:" + id + "@" + mConfigurationService.getString(
                NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], NgnConfigurationEntry.DEFAULT_DOMAIN);

        if (rtn) {
            mCurVideoCallSessionid = DoorbellScreenAV.makeCallMqttDelay(mCurCallName, NgnMediaType.AudioVideo);
        } else {
            mCurVideoCallSessionid = DoorbellScreenAV.makeCall(mCurCallName, NgnMediaType.AudioVideo);
        }
        // -1 is the failure value and also the "no call" marker that hangUpCallNetwork tests.
        if ((mCurVideoCallSessionid == -1) && utils.DEBUG) {
            Log.e(TAG, "startCall name:" + mCurCallName + " error");
        }
    }

    /**
     * Publishes to "set/<doorbell id>/<own IMPI>/pushreq" with the payload
     * "<DEFAULT_DOMAIN>#<room>". Room is "adm" unless the role is 3, in which case the stored room
     * is used.
     */
    private boolean setPushreqByMqtt(final String id) {
        boolean rtn = false;
        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
        if (mMqttclient != null && mMqttclient.isConnected()) {
            try {
                String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                String topic = "set/" + id + "/" + nativeid + "/pushreq";
                DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
                String room = "adm";
                if (mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 0) == 3) {
                    room = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                }
                String strmsg = NgnConfigurationEntry.DEFAULT_DOMAIN + "#" + room;
                byte[] messsage = strmsg.getBytes();
                // QoS 0 and not retained. A true result only means the publish was handed to the
                // client; the delivery outcome goes to PublishCallBackHandler.
                mMqttclient.publish(topic, messsage, 0, false, null, new PublishCallBackHandler(activity));
                rtn = true;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else if (mMqttclient == null || (mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed()))) {
            if (utils.DEBUG) {
                Log.e(TAG, "setPushreqByMqtt false");
            }
            // Deliberately throws a NullPointerException when there is no usable MQTT connection
            String test = null;
            if (test.substring(0, 1).equals("")) {

            }
        }
        return rtn;
    }

    /**
     * Hangs up only a call started from this screen.
     */
    private void hangUpCallNetwork() {

        if (!networkConnectedPrompt()) {
            return;
        }

        if (!registeredPrompt()) {
            return;
        }
        if (mCurVideoCallSessionid != -1) {
            NgnAVSession session = NgnAVSession.getFirstActiveCallAndNot(mCurVideoCallSessionid);
            if (session != null) {
                if (utils.DEBUG) {
                    Log.i(TAG, "hangUpCallNetwork");
                }
                session.hangUpCall();
            }
            // Reset even when no session was found. After this, a repeat hang-up does nothing
            // until a new call is made.
            mCurVideoCallSessionid = -1;
            mCurCallName = "";
        }
    }

    private void doDownloadCheck() {
    }

    /*
         * 检查更新
         */
    private void doVersionCheck(String verjson) {
        // Marked as fetched even if parsing fails. An update is offered only for a strictly higher
        // code: server 12 against installed 11 updates, 11 against 11 does not.
        mGetVersionInfo = true;
        if (getServerVerCode(verjson)) {
            int vercode = UpdateConfig.getVerCode(this);
            if (newVerCode > vercode) {
                doNewVersionUpdate();
            }
        }
    }

    /*
     * 获取服务器上程序的信息*/

    private void doGetServerVersion() throws Exception {
        NetworkTool.getContent(UpdateConfig.UPDATE_SERVER + "ver.json");
    }

    /**
     * Only the first array element is read. An empty array returns true and leaves newVerCode
     * unchanged, which is 0 initially, so no update follows. A missing field or a non-numeric
     * verCode sets -1 and returns false. Unparsable JSON returns false.
     */
    private boolean getServerVerCode(String verjson) {
        boolean kk = false;
        if (utils.DEBUG) {
            Log.i(TAG, "getServerVerCode");
        }
        try {
            JSONArray array = new JSONArray(verjson);
            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                try {
                    newVerCode = Integer.parseInt(obj.getString("verCode"));
                    newVerName = obj.getString("verName");
                    if (utils.DEBUG) {
                        Log.i(TAG, "getServerVerCode:" + newVerCode + "===name:" + newVerName);
                    }
                } catch (Exception e) {
                    newVerCode = -1;
                    newVerName = "";
                    return kk;
                }

            }
            kk = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return kk;
    }
}
