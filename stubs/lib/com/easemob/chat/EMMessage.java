// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob.chat;

/** A text message as the stand-in keeps it. */
public class EMMessage {
    private final String from;
    private final String body;

    public EMMessage(String from, String body) {
        this.from = from;
        this.body = body;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }
}
