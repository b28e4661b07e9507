/*
 * One event row: id, title, picture URL, join count and creation date, all strings with getters
 * and setters. It is Serializable, so a row can go into an Intent. MyQkactivityitem extends it
 * without adding fields.
 */
package com.obmemex.qkcar.model;

import java.io.Serializable;

public class Qkactivityitem implements Serializable {

    private String id;
    private String title;
    private String url;
    private String joinCount;
    private String createDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getJoinCount() {
        return joinCount;
    }

    public void setJoinCount(String joinCount) {
        this.joinCount = joinCount;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }
}
