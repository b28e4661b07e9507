// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob.chat;

/** A text message as the stand-in keeps it. */
public class EMMessage {
    private final String from;
    private final String body;
    private final long msgTime;

    public EMMessage(String from, String body, long msgTime) {
        this.from = from;
        this.body = body;
        this.msgTime = msgTime;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
