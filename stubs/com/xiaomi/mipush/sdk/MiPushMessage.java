/*
 * Plain stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage, a pushed message
 * (the stand-in SDK receives none; the app only logs it with toString()).
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
