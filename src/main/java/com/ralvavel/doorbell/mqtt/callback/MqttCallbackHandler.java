/*
 * Handles every event of the shared MQTT client. It keeps per-doorbell online flags in
 * NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE and turns commands addressed to this device into
 * app broadcasts. An online/<id> message toggles a slot. Going online also sends a status request
 * to that doorbell and starts a 15 s timer on mHandler, which marks the slot offline again unless
 * a statusrsp from it cancels the timer first. Messages on set/<myImpi>/<from>/<type> become
 * MQTT_MSG_RSP or MQTT_MSG_REQ broadcasts. A reconnect repeats the subscriptions, and lastPublic
 * with lastTime drops quick duplicates.
 */
package com.ralvavel.doorbell.mqtt.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.screen.DoorbellMain;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttCallbackHandler implements MqttCallbackExtended {

    private Context context;
    private String clientId = "";
    private final INgnConfigurationService mConfigurationService;
    /**
     * These are broadcast actions sent through NgnApplication's context. The RSP and REQ intents
     * carry the extras type, from and msg, while the online-change intent carries no extras.
     */
    public static final  String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
    public static final  String MQTT_MSG_REQ  = "com.ralvavel.doorbell.mqtt.msg.req";
    public static final String MQTT_ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.mqtt.online.change";
    public static final String MQTT_PUBLISH_TOPIC = "com.ralvavel.doorbell.mqtt.publish.topic";

    /**
     * These are the what codes for mHandler's offline timers, where code 300 + i stands for slot
     * i. This class posts only 300 to 303, because its loops cover four slots.
     */
    public static final int MSG_MQTT_STATUS_DOORBELL1 = 300;
    public static final int MSG_MQTT_STATUS_DOORBELL2 = 301;
    public static final int MSG_MQTT_STATUS_DOORBELL3 = 302;
    public static final int MSG_MQTT_STATUS_DOORBELL4 = 303;
    public static final int MSG_MQTT_STATUS_DOORBELL5 = 304;
    public static final int MSG_MQTT_STATUS_DOORBELL6 = 305;
    public static final int MSG_MQTT_STATUS_DOORBELL7 = 306;
    public static final int MSG_MQTT_STATUS_DOORBELL8 = 307;

    /**
     * Together with lastPublic this drops a repeat of the same topic and payload that arrives within 500 ms.
     */
    private long lastTime = System.currentTimeMillis();
    /**
     * Holds the last accepted key, which is the topic and payload joined by a NUL character. A key
     * always contains that NUL, so it never equals the initial empty value, and the first message
     * always passes.
     */
    private String lastPublic = "";

    public MqttCallbackHandler(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Only an automatic reconnect subscribes again to set/<impi>/# and to the watched
        // doorbells' online topics. The online marker is not published again here, and a first
        // connect only logs.
        if(reconnect){
            if (utils.DEBUG)
                Log.i("MqttCallbackHandler", "11 connectComplete: " + serverURI);

            MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();

            if(mMqttclient != null && mMqttclient.isConnected()) {

                try {



                    String myImpi = mConfigurationService.getString(
                            NgnConfigurationEntry.IDENTITY_IMPI,
                            NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

                    String s_topic = "set/" + myImpi + "/#";
                    String oln_topic = "online/";
                    String  plh_msg = "1";

                    byte[] b_msg = plh_msg.getBytes();

                    int i_qos = 0;

                    mMqttclient.subscribe(s_topic, i_qos,null,new SubcribeCallBackHandler(context));

                    // Uses the same slot filter as the connect path: an id longer than four
                    // characters and a model containing ewq.
                    for(int i =0 ;i<4;i++){
                        String id = DoorbellEigine.getInstance().getConfigurationService().getString(
                            NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
                        String model = DoorbellEigine.getInstance().getConfigurationService().getString(
                            NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i], "");

                        if(id.length() > 4&&model.contains("ewq")) {
                            mMqttclient.subscribe(oln_topic + id, i_qos,null,new SubcribeCallBackHandler(context));
                        }

                    }


                } catch (MqttException e) {

                    e.printStackTrace();

                }
            }

        }else{
            if (utils.DEBUG)
                Log.i("MqttCallbackHandler", " 22 connectComplete: " + serverURI);
        }

    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only logs; the online flags and any pending offline timers are left unchanged.
        if (utils.DEBUG)
            Log.i("MqttCallbackHandler", "MqttCallbackHandler/connectionLost");
    }


    @Override
    public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
        if (utils.DEBUG)
            Log.i("MqttCallbackHandler", "s= " + s + " message=" + new String(mqttMessage.getPayload()));

        if(s != null){
            long now = System.currentTimeMillis();

            // The NUL separator keeps topic and payload apart in the key, so topic a with payload
            // b/c and topic a/b with payload c give different keys.
            String key = s + '\0' + new String(mqttMessage.getPayload());
            // Example: the same message at 0 ms, 300 ms and 600 ms passes, is dropped, then
            // passes. lastTime moves only when a message is accepted, and 600 − 0 is not under
            // 500.
            if(lastPublic != null && lastPublic.equals(key)&&(now - lastTime < 500))
                return;

            lastPublic = key;
            lastTime = System.currentTimeMillis();

            String strmsg = new String(mqttMessage.getPayload());

            // online/<id> splits into [online, id], and set/<me>/<from>/<type> splits into four
            // parts; any deeper levels are ignored.
            String[] sArray = s.split("/");

            final String myImpi = mConfigurationService.getString(
                    NgnConfigurationEntry.IDENTITY_IMPI,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

            // The loop stops at the first slot whose id matches. The method returns here even when
            // no slot matches, so online topics never reach the set branch.
            if(sArray.length >= 2&&sArray[0].equals("online")){

                boolean isChange = false;

                for(int i = 0;i<4;i++){
                    String id = mConfigurationService.getString(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");

                    if(id.length() > 4&&id.equals(sArray[1])){
                        // Payload 1 counts as online and anything else as offline. Only a real
                        // change of flag sets isChange, so a repeated 1 neither sends the status
                        // request again nor restarts the timer.
                        if(strmsg.equals("1")){

                            if(!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i]){
                                isChange = true;
                                NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = true;

                                String strinfo = getModelinfo(i);

                                getStatuByMqtt(id, strinfo);

                                // Removing first keeps at most one pending timer per slot. After
                                // 15000 ms without a statusrsp, mHandler clears the flag and
                                // broadcasts.
                                mHandler.removeMessages(MSG_MQTT_STATUS_DOORBELL1+i);

                                // start timer to judge offline

                                mHandler.sendEmptyMessageDelayed(MSG_MQTT_STATUS_DOORBELL1+i,1000*15);
                            }

                        }else{

                            if(NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i]){
                                isChange = true;
                                NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = false;
                            }
                        }

                        break;

                    }

                }

                // At most one broadcast goes out per message, and only when a flag changed.
                // Receivers must read the flags themselves, because the intent has no extras.
                if(isChange){
                    Intent intent = new Intent(MQTT_ONLINE_STATE_CHANGE);
                    NgnApplication.getContext().sendBroadcast(intent);
                }

                return ;

            }


            if(sArray.length >= 4&&sArray[0].equals("set"))
            {
                // Messages for another identity are ignored even though they matched the set
                // prefix.
                if(sArray[1].equals(myImpi)){

                    if (utils.DEBUG)
                        Log.i("MqttCallbackHandler", "length= " + sArray.length);

                    // rsp is tested before req, so a type containing both goes out as a response,
                    // and a type containing neither is dropped. Example: set/<me>/abcde/statusrsp
                    // broadcasts type statusrsp from abcde.
                    if(sArray[3].contains("rsp"))
                    {
                        // A statusrsp from a watched doorbell cancels that slot's pending offline
                        // timer, which keeps the online flag set by the online branch.
                        if(sArray[3].equals("statusrsp")){
                                // remove time event.
                            for(int i = 0;i<4;i++){
                                String id = mConfigurationService.getString(
                                        NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");

                                if(id.length() > 4&&id.equals(sArray[2])){

                                    mHandler.removeMessages(MSG_MQTT_STATUS_DOORBELL1+i);

                                    break;

                                }

                            }

                        }


                        Intent intent = new Intent(MQTT_MSG_RSP);
                        intent.putExtra("type", sArray[3]);
                        intent.putExtra("from", sArray[2]);
                        intent.putExtra("msg", strmsg);
                        NgnApplication.getContext().sendBroadcast(intent);
                    }
                    else if(sArray[3].contains("req")){
                        Intent intent = new Intent(MQTT_MSG_REQ);
                        intent.putExtra("type", sArray[3]);
                        intent.putExtra("from", sArray[2]);
                        intent.putExtra("msg", strmsg);
                        NgnApplication.getContext().sendBroadcast(intent);
                    }
                }
            }
        }
    }


    /**
     * Publishes strinfo to set/<toImei>/<own impi>/statusreq with QoS 0, not retained, and only
     * while connected. A statusrsp reply reaching messageArrived cancels the slot's offline timer.
     */
    private void getStatuByMqtt(String toImei, String strinfo){

        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();

        if(mMqttclient != null && mMqttclient.isConnected()) {

            try {

                final String nativeImei = mConfigurationService.getString(
                        NgnConfigurationEntry.IDENTITY_IMPI,
                        NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

                String myImpi = "set/"+toImei+"/"+nativeImei+"/statusreq";

                String plh_msg = strinfo;

                DoorbellMain context = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();

                byte[] b_msg = plh_msg.getBytes();

                mMqttclient.publish(myImpi,
                        b_msg,0, false,null,new PublishCallBackHandler(context));

            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object, and that thread must have one. Each case clears one slot's flag and
     * sends the online-change broadcast.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            Intent intent = new Intent(MQTT_ONLINE_STATE_CHANGE);

            switch(msg.what){
                case MSG_MQTT_STATUS_DOORBELL1:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[0] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL2:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[1] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL3:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[2] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL4:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[3] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL5:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[4] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL6:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[5] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL7:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[6] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;

                case MSG_MQTT_STATUS_DOORBELL8:
                    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[7] = false;
                    NgnApplication.getContext().sendBroadcast(intent);
                    break;
            }
        }
    };


    /**
     * Builds the status request payload in the form room#model. The room is adm unless the slot's
     * role is 3, in which case it is the slot's stored room. Example: role 3, room 101 and model
     * M1 give 101#M1, while role 0 gives adm#M1.
     */
    private String getModelinfo(int idx){
        String modInfo = Build.MODEL;
        String mRoomid = "adm";

        int role = mConfigurationService.getInt(
                NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[idx], 0);

        if(role == 3)
            mRoomid = mConfigurationService.getString(
                NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[idx],"");

        return mRoomid+"#"+modInfo;
    }

    /**
     * Only logs in debug builds.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        if (utils.DEBUG)
            Log.i("MqttCallbackHandler", "MqttCallbackHandler/deliveryComplete");
    }
}
