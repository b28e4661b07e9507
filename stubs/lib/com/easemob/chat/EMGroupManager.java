// Stand-in for the chat service's SDK, kept on the phone (no network).
package com.easemob.chat;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    /** Groups exist only as group conversations in the local store; nothing to load. */
    public void loadAllGroups() {
    }
}
