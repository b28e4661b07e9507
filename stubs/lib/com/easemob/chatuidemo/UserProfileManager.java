// Stand-in for the chat service's demo UI, kept on the phone (no network).
package com.easemob.chatuidemo;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.domain.User;

/** Holds the logged-in user's profile (nick, avatar) in memory. */
public class UserProfileManager {
    private User current;

    public synchronized User getCurrentUserInfo() {
        String name = EMChatManager.getInstance().getCurrentUser();
        if (current == null || !current.getUsername().equals(String.valueOf(name))) {
            current = new User(String.valueOf(name));
        }
        return current;
    }
}
