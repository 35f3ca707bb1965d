package com.ralvavel.doorbell.screen;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.heytap.mcssdk.PushManager;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.ralvavel.doorbell.BuildProperties;
import com.ralvavel.doorbell.DemoIntentService;
import com.ralvavel.doorbell.DemoPushService;
import com.ralvavel.doorbell.DoorbellEigine;
import com.xiaomi.mipush.sdk.MiPushClient;
import java.io.IOException;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {


    private static String TAG = DoorbellScreenHome.class.getCanonicalName();

    public static boolean isGmsAvailable(Context context) {
        boolean ret = false;
        if (context != null) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int result = api.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                ret = true;
            } else {
                ret = false;
            }
        }
        if (utils.DEBUG) {
            Log.i(TAG, "isGmsAvailable: " + ret);
        }
        isGooglePlayServiceAvailable(context);
        return ret;
    }

    public static boolean isGooglePlayServiceAvailable(Context context) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isAvailable = false;
        if (status == ConnectionResult.SUCCESS) {//success
            isAvailable = true;
            Log.e(TAG, "GooglePlayServicesUtil google service is available.");
        } else {
            isAvailable = false;
            Log.e(TAG, "GooglePlayServicesUtil google service is NOT available.");
        }
        return isAvailable;
    }

    private void getuiinit() {
        // 此处为个推初始化代码
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate getuiinit");
        }
        com.igexin.sdk.PushManager.getInstance().initialize(this, DemoPushService.class);
        // 此处为个推注册代码
        com.igexin.sdk.PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
    }

    private void huaweiinit() {
        //获取token
        getToken();
    }

    private void getToken() {
        // 创建一个新线程
        new Thread() {
            @Override
            public void run() {
                try {
                    // 从agconnect-services.json文件中读取appId
                    String appId = AGConnectServicesConfig.fromContext(DoorbellScreenHome.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(DoorbellScreenHome.this).getToken(appId, "HCM");
                    if (utils.DEBUG) {
                        Log.i(TAG, "huawei get token:" + token + "appId=" + appId);
                    }
                    if (!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token);
                    }
                } catch (ApiException e) {
                    if (utils.DEBUG) {
                        Log.e(TAG, "huawei get token failed, " + e);
                    }
                }
            }
        }.start();
    }

    private void sendRegTokenToServer(String token) {
        if (utils.DEBUG) {
            Log.i(TAG, "huawei sending token to server. token:" + token);
        }
        doSendAndroidPushReq(token);
    }

    private void doSendAndroidPushReq(String value) {
        if (utils.DEBUG) {
            Log.i(TAG, "ZXS androidpush:==0");
        }
        String[] strarry = value.split(":");
        String uri = "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp";
        RequestParams params = new RequestParams();
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

        if (username.length() > 4) {
            String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL1, "");
            if (!mychannel.equals(value)) {
                if (utils.DEBUG) {
                    Log.i(TAG, "ZXS androidpush:==1");
                }
                DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL1, value);
                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL1, true);
                DoorbellEigine.getInstance().getConfigurationService().commit();

            }
            boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL1, true);

            if (!update) {
                boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                if (mshowpush) {
                    if (utils.DEBUG) {
                        Log.i(TAG, "ZXS androidpush:==2");
                    }
                    DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 1);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                    Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                    NgnApplication.getContext().sendBroadcast(intenta);
                } else {
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 1);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                }
                if (utils.DEBUG) {
                    Log.i(TAG, "ZXS androidpush:==3");
                }
            } else {
                String packetname = NgnApplication.getContext().getPackageName();
                params.addQueryStringParameter("username", username);
                params.addQueryStringParameter("channelid", value);
                params.addQueryStringParameter("packetname", packetname + "@1");

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, uri, params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:" + responseInfo.result);
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL1, false);
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 1);
                                DoorbellEigine.getInstance().getConfigurationService().commit();
                                Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                                NgnApplication.getContext().sendBroadcast(intenta);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:error");
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
                                DoorbellEigine.getInstance().getConfigurationService().commit();

                            }
                        });

            }
        }
    }


    private void setReceiveNotifyMsg(boolean isReceive) {
        if (utils.DEBUG) {
            Log.i(TAG, "huawei Control the display of notification messages:begin");
        }
        if (isReceive) {
            HmsMessaging.getInstance(this).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOnPush Complete");
                        }
                    } else {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOnPush failed: cause=" + task.getException().getMessage());
                        }
                    }
                }
            });
        } else {
            HmsMessaging.getInstance(this).turnOffPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOffPush Complete");
                        }
                    } else {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOffPush  failed: cause =" + task.getException().getMessage());
                        }
                    }
                }
            });
        }
    }

    /////////////////////////////xiaomi
    private void xiaomiinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate xiaomi");
        }
        String APP_ID = "YOUR_XIAOMI_APP_ID";
        String APP_KEY = "YOUR_XIAOMI_APP_KEY";
        MiPushClient.registerPush(this, APP_ID, APP_KEY);
    }

    ////////////////////////////////baidu
    private void baiduinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate baidu");
        }
    }

    ///////////////////////////////////vivo
    public boolean isVIVO() {
        if (Build.MANUFACTURER.contains("vivo") || Build.MANUFACTURER.contains("VIVO")) {
            return true;
        }
        return false;
    }

    public boolean isoppo() {
        if (Build.MANUFACTURER.contains("oppo") || Build.MANUFACTURER.contains("OPPO")) {
            return true;
        }
        return false;
    }

    private void vivoinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate vivo");
        }
        PushClient.getInstance(this).initialize();
        PushClient.getInstance(this).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                if (state != 0) {
                    if (utils.DEBUG) {
                        Log.i(TAG, " vivo fail state=" + state);
                    }
                } else {
                    String pushid = PushClient.getInstance(getApplicationContext()).getRegId();
                    if (pushid != null && pushid.length() > 1) {
                        if (utils.DEBUG) {
                            Log.i(TAG, " vivo success pushid=" + pushid);
                        }
                        doSendAndroidPushReqvivo(pushid);
                    }
                }
            }
        });
    }

    private void doSendAndroidPushReqvivo(String value) {
        String uri = "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp";
        RequestParams params = new RequestParams();
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

        if (username.length() <= 4) {
            if (utils.DEBUG) {
                Log.i(TAG, " vivo update false 1");
            }
        } else {
            String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL4, "");
            if (!mychannel.equals(value)) {
                DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL4, value);
                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL4, true);
                DoorbellEigine.getInstance().getConfigurationService().commit();
            }
            boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL4, true);

            if (!update) {
                if (utils.DEBUG) {
                    Log.i(TAG, " vivo update false 2");
                }
                boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                if (mshowpush) {
                    DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 3);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                    Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                    NgnApplication.getContext().sendBroadcast(intenta);
                } else {
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 3);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                }
            } else {
                String packetname = NgnApplication.getContext().getPackageName();
                params.addQueryStringParameter("username", username);
                params.addQueryStringParameter("channelid", value);
                params.addQueryStringParameter("packetname", packetname + "@3");

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, uri, params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:" + responseInfo.result);
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL4, false);
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 3);
                                DoorbellEigine.getInstance().getConfigurationService().commit();
                                Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                                NgnApplication.getContext().sendBroadcast(intenta);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:error");
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
                                DoorbellEigine.getInstance().getConfigurationService().commit();

                            }
                        });

            }
        }
    }

    public static boolean isEMUI() {
        boolean flag = false;
        try {
            BuildProperties prop = BuildProperties.newInstance();
            if (prop.getProperty("ro.build.hw_emui_api_level", null) != null)
                flag = true;
        } catch (IOException e) {
        }
        return flag;
    }

    private void oppoinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate oppo");
        }
        try {
            PushManager.getInstance().register(getApplicationContext(), "YOUR_OPPO_APP_KEY",
                    "YOUR_OPPO_APP_SECRET", mPushCallback);
            PushManager.getInstance().setPushCallback(mPushCallback);
            if (utils.DEBUG) {
                Log.i(TAG, "onCreate oppo 1a");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (utils.DEBUG) {
                Log.i(TAG, "onCreate oppo register error=" + e.getLocalizedMessage());
            }
        }
    }

    private void doSendAndroidPushReqoppo(String value) {
        String uri = "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp";
        RequestParams params = new RequestParams();
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

        if (username.length() <= 4) {
            if (utils.DEBUG) {
                Log.i(TAG, " oppo update false 1");
            }
        } else {
            String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL5, "");
            if (!mychannel.equals(value)) {
                DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL5, value);
                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL5, true);
                DoorbellEigine.getInstance().getConfigurationService().commit();
            }
            boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL5, true);

            if (!update) {
                if (utils.DEBUG) {
                    Log.i(TAG, " oppo update false 2");
                }
                boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                if (mshowpush) {
                    DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 4);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                    Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                    NgnApplication.getContext().sendBroadcast(intenta);
                } else {
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 4);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                }
            } else {
                String packetname = NgnApplication.getContext().getPackageName();
                params.addQueryStringParameter("username", username);
                params.addQueryStringParameter("channelid", value);
                params.addQueryStringParameter("packetname", packetname + "@4");

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, uri, params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS oppo androidpush:" + responseInfo.result);
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL5, false);
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 4);
                                DoorbellEigine.getInstance().getConfigurationService().commit();
                                Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                                NgnApplication.getContext().sendBroadcast(intenta);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS oppo androidpush:error");
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
                                DoorbellEigine.getInstance().getConfigurationService().commit();

                            }
                        });

            }
        }
    }

}
