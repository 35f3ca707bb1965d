/*
 * Public, mutable pair of a text string and a left-side flag.
 */
package com.ralvavel.doorbell.mqtt.bean;

public class Message {
    public String string;
    public boolean isLeft = true;

    public Message(String string, boolean isLeft) {
        this.string = string;
        this.isLeft = isLeft;
    }
}
