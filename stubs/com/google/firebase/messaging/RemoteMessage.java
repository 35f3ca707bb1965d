/*
 * Plain stand-in for Firebase's com.google.firebase.messaging.RemoteMessage, with the getters the
 * app reads (the stand-in SDK receives no messages).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private String from;
	private final Map<String, String> data = new HashMap<>();
	private Notification notification;

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {

		private String body;

		public String getBody() {
			return body;
		}
	}
}
