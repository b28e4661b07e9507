/*
 * A message entry with a title, info text, type, status, message id, club id, user id and creation
 * date. All fields are strings with getters only, so type and status keep whatever form they were
 * filled with.
 */
package com.obmemex.qkcar.model;

public class Messageitem {

    private String title;
    private String info;
    private String type;
    private String status;
    private String msgId;
    private String clubId;
    private String userId;
    private String createDate;

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getClubId() {
        return clubId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreateDate() {
        return createDate;
    }
}
