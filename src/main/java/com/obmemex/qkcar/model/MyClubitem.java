package com.obmemex.qkcar.model;

public class MyClubitem {

    private String id;
    private String url;
    private String name;
    private String isJoin;
    private String status;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getIsJoin() {
        return isJoin;
    }

    public String getStatus() {
        return status;
    }
}
