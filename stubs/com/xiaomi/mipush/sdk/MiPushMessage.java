/*
 * Plain stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage: a pushed message
 * with the texts it carries (the stand-in SDK receives none; the app reads it with toString()).
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

	private final String title;
	private final String description;
	private final String content;

	public MiPushMessage(String title, String description, String content) {
		this.title = title;
		this.description = description;
		this.content = content;
	}

	@Override
	public String toString() {
		return "MiPushMessage{title=" + title + ", description=" + description + ", content=" + content + "}";
	}
}
