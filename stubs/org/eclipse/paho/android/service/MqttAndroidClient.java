/*
 * Replacement for Paho's Android service client org.eclipse.paho.android.service.MqttAndroidClient
 * (the served 1.1.1 has no isDisconnected()/isClosed()). It hands every call on to the served
 * org.eclipse.paho.client.mqttv3.MqttAsyncClient (in-memory persistence) and delivers every
 * action listener and MqttCallback call on the main looper, as the Android client does.
 */
package org.eclipse.paho.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {

	private static final String TAG = "MqttAndroidClient";

	/** Gives access to the connection state that MqttAsyncClient keeps but does not publish. */
	private static class Client extends MqttAsyncClient {
		Client(String serverURI, String clientId) throws MqttException {
			// Persistence is in memory only, so in-flight QoS 1 and 2 messages are lost when the
			// process ends, where the Android client by default keeps them in files through its
			// MqttService.
			super(serverURI, clientId, new MemoryPersistence());
		}

		boolean disconnected() {
			return comms.isDisconnected();
		}

		boolean closed() {
			return comms.isClosed();
		}
	}

	private final Client client;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context goes unused: no MqttService is bound, so this client works without one declared
	 * in the manifest.
	 */
	public MqttAndroidClient(Context context, String serverURI, String clientId) {
		try {
			client = new Client(serverURI, clientId);
		} catch (MqttException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
			throws MqttException {
		return client.connect(options, userContext, onMain(callback));
	}

	public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
			IMqttActionListener callback) throws MqttException {
		return client.publish(topic, payload, qos, retained, userContext, onMain(callback));
	}

	public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback)
			throws MqttException {
		return client.subscribe(topic, qos, userContext, onMain(callback));
	}

	public void setCallback(final MqttCallback callback) {
		client.setCallback(callback == null ? null : new MqttCallbackExtended() {
			@Override
			public void connectComplete(final boolean reconnect, final String serverURI) {
				if (callback instanceof MqttCallbackExtended) {
					handler.post(() -> ((MqttCallbackExtended) callback).connectComplete(reconnect, serverURI));
				}
			}

			@Override
			public void connectionLost(final Throwable cause) {
				handler.post(() -> callback.connectionLost(cause));
			}

			@Override
			public void messageArrived(final String topic, final MqttMessage message) {
				handler.post(() -> {
					try {
						callback.messageArrived(topic, message);
					} catch (Exception e) {
						Log.e(TAG, "messageArrived failed", e);
					}
				});
			}

			@Override
			public void deliveryComplete(final IMqttDeliveryToken token) {
				handler.post(() -> callback.deliveryComplete(token));
			}
		});
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/** True when not connected: never connected, connection lost, or disconnected. */
	public boolean isDisconnected() {
		return client.disconnected();
	}

	/** True after close(). */
	public boolean isClosed() {
		return client.closed();
	}

	public IMqttToken disconnect() throws MqttException {
		return client.disconnect();
	}

	/**
	 * Hands straight on to MqttAsyncClient.close, which throws MqttException while the client is
	 * still connected, so the disconnect must complete first.
	 */
	public void close() throws MqttException {
		client.close();
	}

	private IMqttActionListener onMain(final IMqttActionListener listener) {
		if (listener == null) {
			return null;
		}
		return new IMqttActionListener() {
			@Override
			public void onSuccess(final IMqttToken token) {
				handler.post(() -> listener.onSuccess(token));
			}

			@Override
			public void onFailure(final IMqttToken token, final Throwable exception) {
				handler.post(() -> listener.onFailure(token, exception));
			}
		};
	}
}
