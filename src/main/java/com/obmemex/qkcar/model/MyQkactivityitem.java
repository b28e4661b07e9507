package com.obmemex.qkcar.model;

public class MyQkactivityitem {

    private String id;
    private String title;
    private String url;
    private String joinCount;
    private String createDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getJoinCount() {
        return joinCount;
    }

    public String getCreateDate() {
        return createDate;
    }
}
