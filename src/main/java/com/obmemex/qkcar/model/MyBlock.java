/*
 * A row with an id, user name and image URL; getters only.
 */
package com.obmemex.qkcar.model;

public class MyBlock {

    private String id;
    private String userName;
    private String imgUrl;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
