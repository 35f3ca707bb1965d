package com.ralvavel.doorbell.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialog;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import java.io.File;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Home screen for the selected doorbell (index NgnConfigurationEntry.PHONE_SECLECT_DOORBELL, -1
 * when none). It shows role icons, device status and shortcuts, and starts calls, picking the
 * camera first when the doorbell has more than one.
 */
public class DoorbellScreenHome extends BaseScreen implements
        View.OnClickListener, ViewPager.OnPageChangeListener {

    private LinearLayout mlyrole;
    private TextView  mTitlerole;
    private ImageView mExtension;
    private ImageView mUnlock;
    private TextView mDeviceStatus;
    private LinearLayout mDlgly1;
    private LinearLayout mDlgly2;
    /**
     * Both services are resolved once, when the screen object is constructed.
     */
    private final INgnSipService mSipService = getEngine().getSipService();
    private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
            .getConfigurationService();
    private static String TAG = DoorbellScreenHome.class.getCanonicalName();

    /**
     * Sets the role row and the extension/unlock icons from the stored role of doorbell index. It
     * returns early if the views are not bound yet. Role values other than 0..3 leave visibility
     * unchanged.
     */
    private void showRoleicons(int index){
        if(mlyrole == null || mExtension == null || mUnlock == null){
            return;
        }
        // Role 0 hides the row, 1 is administrator, 2 is user, and 3 is a room extension.
        int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index],0);
        if(isadmin == 0){
            mlyrole.setVisibility(View.INVISIBLE);
            mExtension.setVisibility(View.GONE);
            mUnlock.setVisibility(View.GONE);
        }else if(isadmin == 1){
            //admin
            mlyrole.setVisibility(View.VISIBLE);
            mTitlerole.setText(getResources().getString(R.string.administrator));
            // A key value of 2, also the default when unset, hides both extension and unlock. Any
            // other value shows them.
            int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index],2);
            if(rstKey == 2){
                mExtension.setVisibility(View.GONE);
                mUnlock.setVisibility(View.GONE);
            }else{
                mExtension.setVisibility(View.VISIBLE);
                mUnlock.setVisibility(View.VISIBLE);
            }

        }else if(isadmin == 2){
            //user
            mlyrole.setVisibility(View.VISIBLE);
            int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index],2);
            if(rstKey == 2){
                mExtension.setVisibility(View.GONE);
                mUnlock.setVisibility(View.GONE);
            }else{
                mExtension.setVisibility(View.VISIBLE);
                mUnlock.setVisibility(View.VISIBLE);
            }
            mTitlerole.setText(getResources().getString(R.string.user));

        }else if(isadmin == 3){
            //roomid
            mlyrole.setVisibility(View.VISIBLE);
            // A room extension always gets unlock but never extension, whatever the key setting.
            mExtension.setVisibility(View.GONE);
            mUnlock.setVisibility(View.VISIBLE);
            String roomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[index], "");
            // The title is the room id plus the extension label. With no stored room it starts
            // with a bare space.
            mTitlerole.setText(roomid+" "+getResources().getString(R.string.extension_number));
        }
    }

    /**
     * 登录处理
     */
    private void onLoginClick() {
        // Without a network only a toast is shown, and no registration is attempted.
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_register));
        } else {
            mSipService.register(this);
        }
    }

    /**
     * 注销登录
     */
    private void onLogoutClick() {
        // Unregisters only when currently registered.
        if (mSipService.isRegistered()) {
            mSipService.unRegister();
        }
    }

    /**
     * 关于
     */
    private void onAboutClick() {
        mScreenService.show(DoorbellScreenAbout.class);
    }

    /**
     * 设置
     */
    private void onSettingClick() {

    }

    /**
     * 拨号
     */
    private void onDailClick() {
        mScreenService.show(DoorbellScreenDialer.class);
    }

    /**
     * 视频通话
     */
    private void onOpenVideoClick() {
        startCallNetwork();
    }

    /**
     * Event touch the Histroy icon
     */
    private void onHistroyClick() {
        mScreenService.show(DoorbellScreenTabHistory.class);
    }

    // Starts a network call; when the doorbell has several cameras, lets the user pick one first
    public void selectcamcall() {
        // No doorbell is selected, so the call starts without touching DOORBELL_SWITCH.
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL < 0){
            startCallNetwork();
            return;
        }
        boolean enableview = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false);
        if(utils.DEBUG) Log.i(TAG,"selectcamcall enableview=" + enableview);
        // With the tip flag stored, the picker is skipped and camera 0 is always used.
        if(enableview){
            NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
            startCallNetwork();
            return;
        }
        int num = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],1);
        if(utils.DEBUG) Log.i(TAG,"selectcamcall num=" + num);
        // A camera count of 1 or less, or an unset one, goes straight to camera 0.
        if(num <= 1){
            //单门口机
            NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
            startCallNetwork();
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置它的ContentView
        dialog.setCancelable(true);
        // The content view must be set before the findViewById calls below, or they return null.
        dialog.setContentView(R.layout.dlg_device_select);
        dialog.show();
        RelativeLayout mDlgly1 = (RelativeLayout) dialog.findViewById(R.id.ly_item1);
        RelativeLayout mDlgly2 = (RelativeLayout) dialog.findViewById(R.id.ly_item2);
        RelativeLayout mDlgly3 = (RelativeLayout) dialog.findViewById(R.id.ly_item3);
        RelativeLayout mDlgly4 = (RelativeLayout) dialog.findViewById(R.id.ly_item4);
        RelativeLayout mDlgly5 = (RelativeLayout) dialog.findViewById(R.id.ly_item5);
        RelativeLayout mDlgly6 = (RelativeLayout) dialog.findViewById(R.id.ly_item6);
        RelativeLayout mDlgly7 = (RelativeLayout) dialog.findViewById(R.id.ly_item7);
        RelativeLayout mDlgly8 = (RelativeLayout) dialog.findViewById(R.id.ly_item8);
        // Rows beyond the camera count are hidden. For example, num = 3 leaves rows 1 to 3. A
        // count above 8 shows all eight rows.
        if(num < 2){
            mDlgly2.setVisibility(View.GONE);
        }
        if(num < 3){
            mDlgly3.setVisibility(View.GONE);
        }
        if(num < 4){
            mDlgly4.setVisibility(View.GONE);
        }
        if(num < 5){
            mDlgly5.setVisibility(View.GONE);
        }
        if(num < 6){
            mDlgly6.setVisibility(View.GONE);
        }
        if(num < 7){
            mDlgly7.setVisibility(View.GONE);
        }
        if(num < 8){
            mDlgly8.setVisibility(View.GONE);
        }

        // view tip
        CheckBox mCbDate = (CheckBox) dialog.findViewById(R.id.show_advanced_options);
        // The checkbox is set before the listener is attached, so the initial value does not
        // trigger a write.
        mCbDate.setChecked(enableview);
        android.widget.CheckBox.OnCheckedChangeListener cbDate_OnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // The index is read again when the box is toggled, not captured when the dialog
                // opened. Once checked, later calls skip this picker.
                mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],isChecked);
                mConfigurationService.commit();
            }
        };
        mCbDate.setOnCheckedChangeListener(cbDate_OnCheckedChangeListener);

        mDlgly1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row n stores camera index n - 1 in DOORBELL_SWITCH before the call starts. The
                // call reads that slot, so the order matters.
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
                startCallNetwork();
            }
        });
        mDlgly2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 1;
                startCallNetwork();
            }
        });
        mDlgly3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 2;
                startCallNetwork();
            }
        });
        mDlgly4.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 3;
                startCallNetwork();
            }
        });
        mDlgly5.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 4;
                startCallNetwork();
            }
        });
        mDlgly6.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 5;
                startCallNetwork();
            }
        });
        mDlgly7.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 6;
                startCallNetwork();
            }
        });
        mDlgly8.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 7;
                startCallNetwork();
            }
        });
    }

    public void openvideolayoutlistener(View view) {
        startCallNetwork();
    }

    public void visitorrecordlayoutlistener(View view) {
        onVistorHistoryClick();
    }

    public void doorbellsetlayoutlistener(View view) {
        // -1 means no doorbell has been added. The index >= 0 check below also rejects other
        // negative values.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
            toastShow(getString(R.string.string_add_doorbell_first));
        }else {
            int index = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
            if(index >= 0){
                mScreenService.show(DoorbellScreenDevice.class,null,mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[index], ""));
            }
        }
    }

    public void aboutlayoutlistener(View view) {
        mScreenService.show(DoorbellScreenAbout.class);
    }

    public void addlayoutlistener(View view) {
        mScreenService.show(DoorbellScreenGuide.class);
    }

    // 系统设置布局监听
    public void sysSettingslayoutlistener(View view) {

    }

    public void homelayoutlistener(View view) {
    }

    public void sysHistorylayoutlistener(View view) {
        mScreenService.show(DoorbellScreenTabHistory.class);
    }

    public void sysVideoslayoutlistener(View view) {
        // Opens the media folder of the selected doorbell only when its stored ID is non-empty.
        // Otherwise the history detail screen is shown.
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0
                && mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "").length() > 0){
            String bellname = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            String path;
            // When VisitorNews is positive, the bell-press folder is shown with
            // FOLDER_SHOW_PICTURE false. Otherwise the master folder is shown with it true. The
            // path is the save dir, File.separator, then the doorbell ID.
            if(NgnConfigurationEntry.VisitorNews>0){
                path = DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR + File.separator +bellname;
                NgnConfigurationEntry.FOLDER_SHOW_PICTURE = false;
            }else {
                path = DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR + File.separator + bellname;
                NgnConfigurationEntry.FOLDER_SHOW_PICTURE = true;
            }
            mScreenService.show(DocumentActivity.class,null,path);
        }else {
            mScreenService.show(DoorbellScreenHistoryDetail.class);
        }
    }
    // 系统关于布局监听
    public void sysAboutlayoutlistener(View view) {
        mScreenService.show(DoorbellScreenAbout.class);
    }

    // 判断手机中是否安装sim卡
    public boolean isCanUseSim() {
        // Returns false both when the SIM is not in SIM_STATE_READY and when the lookup throws.
        boolean flag = false;
        try {
            TelephonyManager mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            flag = TelephonyManager.SIM_STATE_READY == mTm.getSimState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }


    public void doorbellsettinglayoutlistener(View view) {
        onSettingClick();
    }

    public void historylayoutlistener(View view) {
        onHistroyClick();
    }

    public void diallayoutlistener(View view) {
        startCallNetwork();
    }

    private void onCallMasterClick() {
        startCall();
    }

    /**
     * 退出
     */
    private void onExitClick() {
        final AlertDialog dialog = CustomDialog.create(this,
                R.drawable.exit, null,
                getResources().getString(R.string.text_exit_ask),
                getResources().getString(R.string.text_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unregisters from SIP before the main activity exits. The cast assumes
                        // the engine's main activity is a DoorbellMain.
                        if (mSipService.isRegistered()) {
                            mSipService.unRegister();
                        }
                        DoorbellMain doorbellMain = (DoorbellMain) getEngine().getMainActivity();
                        doorbellMain.exit();
                    }
                },
                getResources().getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // All four title and status views share one handler, which refreshes the device
            // status.
            case R.id.screen_home_texttitle1:
            case R.id.screen_home_devicestatus:
            case R.id.screen_home_texttitle2:
            case R.id.screen_home_devicename:
                onSubTitleClick();
                break;
            case R.id.img_home_battery:
                onBatteryClick();
                break;
            case R.id.img_home_wifi:
                onWifiClick();
                break;
            case R.id.img_home_share:
                onBellShareClick();
                break;
            case R.id.img_home_extension:
                onBellExtensionClick();
                break;
            case R.id.img_home_unlock:
                onBellAccessControlClick();
                break;
            case R.id.img_home_set:
                onBellItemClick();
                break;
            case R.id.img_home_no_disturb:
                onDisturbClick();
                break;
            case R.id.screen_home_logo:
                onLogoClick();
                break;
            case R.id.community_expand_menu_share:
                mScreenService.show(DoorbellScreenAbout.class);
                break;
            default:
                break;
        }
    }

    /**
     * These three screens get the doorbell index as a string argument. Nothing opens while no
     * doorbell is selected.
     */
    private void onBellShareClick() {
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0){
            mScreenService.show(DoorbellScreenQRCreate.class,null,String.valueOf(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL));
        }
    }
    private void onBellExtensionClick() {
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0){
            mScreenService.show(DoorbellScreenBranch.class,null,String.valueOf(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL));
        }
    }
    private void onBellAccessControlClick() {
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0){
            mScreenService.show(DoorbellScreenAccessControl.class,null,String.valueOf(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL));
        }
    }

    private void onSubTitleClick(){
        // Runs only after both the network and the registration prompts pass.
        if(networkConnectedPrompt()&&registeredPrompt()){
            boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],false);
            // MQTT doorbells are queried over MQTT. Others get a SIP status request, flag 2.
            if(rtn){
                mDeviceStatus.setText(getResources().getString(R.string.text_device_connecting));
                mDeviceStatus.setTextColor(Color.rgb(161,161,161));
                getStatusByMqtt();
            }else{
                doGetDeviceInfo(2);
                // Any pending message 10 is removed before a new one is queued for 15000 ms, so
                // repeated taps leave only one timeout.
                mHandler.removeMessages(10);
                mHandler.sendEmptyMessageDelayed(10,15000);
            }
        }
    }

    /**
     * Publishes a status request only when the MQTT client exists and is connected. Otherwise it
     * does nothing, with no error.
     */
    private void getStatusByMqtt(){
        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
        if(mMqttclient != null){
            if(mMqttclient.isConnected()){
                try {
                    String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                    String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                    // For example, toid "A" and nativeid "B" give "set/A/B/statusreq". It is sent
                    // at QoS 0, not retained, with the "<room>#<model>" payload.
                    String topic = "set/"+toid+"/"+nativeid+"/statusreq";
                    DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
                    byte[] message = getModelinfo().getBytes();
                    mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when a SIP request was sent. MQTT doorbells always return false, and only
     * flag 1 makes them publish a status request.
     */
    private boolean doGetDeviceInfo(int flag){
        boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],false);
        if(rtn){
            if(flag==1){
                getStatusByMqtt();
            }
            return false;
        }
        // The SIP path needs registration and a doorbell index from 0 to 3. Other indexes return
        // false without sending.
        if(mSipService.isRegistered()
                && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0
                && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL < 4){
            String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
            String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            // The action is "wifis:<flag>:<room>#<model>". For example, flag 2 from an
            // administrator on model X gives "wifis:2:adm#X". A flag outside 0..3 leaves an empty
            // field, as in "wifis::adm#X".
            String action = "wifis:";
            if(flag == 0){
                action += "0";
            }else if(flag == 1){
                action += "1";
            }else if(flag == 2){
                action += "2";
            }else if(flag == 3){
                action += "3";
            }
            action += ":"+getModelinfo();
            // The request is sent through NativeService.deleteDoorBell, and the status text then
            // shows "connecting".
            NativeService.deleteDoorBell(this, nativeid,toid, action);
            mDeviceStatus.setText(getResources().getString(R.string.text_device_connecting));
            mDeviceStatus.setTextColor(Color.rgb(161,161,161));
            return true;
        }
        return false;
    }
    /**
     * Builds "<room>#<Build.MODEL>". The room part is "adm" for every role except 3, which uses
     * the stored room id. An empty room id gives "#<model>".
     */
    private String getModelinfo(){
        String modem = Build.MODEL;
        String room = "adm";
        int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],0);
        if(isadmin == 3){
            //roomid
            room = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
        }
        modem = room+ "#" +modem;
        return modem;
    }

    private void onBellDelClick() {
        // -1 means no doorbell has been added, so only a toast is shown.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
            toastShow(getString(R.string.string_add_doorbell_first));
        } else {
            int index = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
            showDeleteDia();
        }
    }
}
