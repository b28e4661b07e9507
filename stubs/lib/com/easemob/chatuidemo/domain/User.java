// Stand-in for the chat service's demo UI, kept on the phone (no network).
package com.easemob.chatuidemo.domain;

public class User {
    private final String username;
    private String nick;
    private String avatar;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
