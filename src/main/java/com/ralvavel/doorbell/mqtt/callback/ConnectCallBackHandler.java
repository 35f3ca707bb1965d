/*
 * Reacts to the result of an MQTT action. On success it announces this device as online and
 * subscribes to its command topics; on failure it only logs. The topics are built from the device
 * identity (IMPI) in the configuration service. The client comes from NativeService's shared
 * instance, so nothing happens when that instance is null. Publishes and subscriptions are
 * asynchronous and report to PublishCallBackHandler and SubcribeCallBackHandler.
 */
package com.ralvavel.doorbell.mqtt.callback;

import android.content.Context;
import android.util.Log;

import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

public class ConnectCallBackHandler implements IMqttActionListener {

    private Context context;
    private final INgnConfigurationService mConfigurationService;

    public ConnectCallBackHandler(Context context) {
        this.context = context;
        mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {

        if (utils.DEBUG) {
            Log.i("ConnectCallBackHandler", "mqtt ConnectCallBackHandler onSuccess");
        }

        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();

        try {

            // A null client means there is no MQTT session, so the announcement and subscriptions
            // are skipped without an error.
            if (mMqttclient != null) {

                String myImpi = mConfigurationService.getString(
                        NgnConfigurationEntry.IDENTITY_IMPI,
                        NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

                // The # wildcard covers every level under set/<impi>/, such as
                // set/<impi>/<sender>/<type>, which MqttCallbackHandler splits on slashes.
                String s_topic = "set/" + myImpi + "/#";
                String oln_topic = "online/";
                String  plh_msg = "1";

                byte[] b_msg = plh_msg.getBytes();

                int i_qos = 0;

                // The retained flag is true, so the broker keeps the "1" and a peer that
                // subscribes later still sees this device as online.
                mMqttclient.publish(oln_topic+myImpi,
                        b_msg,i_qos, true,null,new PublishCallBackHandler(context));

                mMqttclient.subscribe(s_topic, i_qos,null,new SubcribeCallBackHandler(context));

                // Four doorbell slots are checked, and a slot is watched only if its id is longer
                // than four characters and its model contains ewq, so empty slots are skipped.
                for(int i =0 ;i<4;i++){
                    String id = DoorbellEigine.getInstance().getConfigurationService().getString(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
                    String model = DoorbellEigine.getInstance().getConfigurationService().getString(
                            NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i], "");
                    if(id.length() > 4&&model.contains("ewq"))
                        mMqttclient.subscribe(oln_topic+id, i_qos,null,new SubcribeCallBackHandler(context));
                }

            }

        } catch (MqttException e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

        if (utils.DEBUG) {
            Log.i("ConnectCallBackHandler", "mqtt ConnectCallBackHandler onFailure");
        }
    }


}
