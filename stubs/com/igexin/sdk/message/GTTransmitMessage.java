/*
 * Plain stand-in for the Getui push SDK's com.igexin.sdk.message.GTTransmitMessage, a pass-through
 * message (the stand-in SDK receives none; the app only takes it as a parameter).
 */
package com.igexin.sdk.message;

public class GTTransmitMessage {
}
