package com.obmemex.qkcar.model;

/** One comment on a community post or an event, as the server sends it. */
public class Discussitem {

    private String userId;
    private String userName;
    private String imgUrl;
    private String info;
    private String createDate;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getInfo() {
        return info;
    }

    public String getCreateDate() {
        return createDate;
    }
}
