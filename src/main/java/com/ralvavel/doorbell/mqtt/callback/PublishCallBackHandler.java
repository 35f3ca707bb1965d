package com.ralvavel.doorbell.mqtt.callback;

import android.content.Context;
import android.util.Log;

import org.fenvavia.utils.utils;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Only logs the result of a publish; a failure is not retried. The context may be null.
 */
public class PublishCallBackHandler implements IMqttActionListener {

    private final Context context;

    public PublishCallBackHandler(Context mContext) {
        context = mContext;
    }

    @Override
    public void onSuccess(IMqttToken iMqttToken) {

        if (utils.DEBUG) {
            Log.i("PublishCallBackHandler", "mqtt onSuccess");
        }
    }

    @Override
    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

        if (utils.DEBUG) {
            Log.i("PublishCallBackHandler", "mqtt onFailure");
        }
    }
}
