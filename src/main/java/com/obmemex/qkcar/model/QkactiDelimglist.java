/*
 * One avatar entry: user id, image URL and name. Serializable, and used by both club and event
 * details.
 */
package com.obmemex.qkcar.model;

import java.io.Serializable;

public class QkactiDelimglist implements Serializable {

    private String userId;
    private String imgUrl;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUserName() {
        return userName;
    }
}
