/*
 * One row holding a user id, user name, info text and picture URL, with getters only.
 */
package com.obmemex.qkcar.model;

public class Focusitem {

    private String userId;
    private String userName;
    private String info;
    private String url;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getInfo() {
        return info;
    }

    public String getUrl() {
        return url;
    }
}
