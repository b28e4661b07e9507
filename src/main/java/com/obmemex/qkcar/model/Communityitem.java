package com.obmemex.qkcar.model;

import java.io.Serializable;
import java.util.ArrayList;

/** One post of the community feed, as the server sends it (also passed between screens). */
public class Communityitem implements Serializable {

    private String friendId;
    private String userId;
    private String userName;
    private String imgUrl;
    private String createDate;
    private String msg;
    private String topCount;
    private String discussCount;
    private String isTop;
    private String isAction;
    /** Never null when the server leaves the key out: the lists call size() on it. */
    private ArrayList<Communityimagelist> photoList = new ArrayList<Communityimagelist>();

    public String getFriendId() {
        return friendId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getMsg() {
        return msg;
    }

    public String getTopCount() {
        return topCount;
    }

    public void setTopCount(String topCount) {
        this.topCount = topCount;
    }

    public String getDiscussCount() {
        return discussCount;
    }

    public String getIsTop() {
        return isTop;
    }

    public void setIsTop(String isTop) {
        this.isTop = isTop;
    }

    public String getIsAction() {
        return isAction;
    }

    public ArrayList<Communityimagelist> getPhotoList() {
        return photoList;
    }
}
