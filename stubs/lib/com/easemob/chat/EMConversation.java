// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob.chat;

/** Summary of one conversation: the other user's id or the group id, its last message and unread count. */
public class EMConversation {
    private final String id;
    private final boolean group;
    private final EMMessage lastMessage;
    private final int unreadMsgCount;

    public EMConversation(String id, boolean group, EMMessage lastMessage, int unreadMsgCount) {
        this.id = id;
        this.group = group;
        this.lastMessage = lastMessage;
        this.unreadMsgCount = unreadMsgCount;
    }

    public String getUserName() {
        return id;
    }

    public boolean isGroup() {
        return group;
    }

    public EMMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }
}
