/*
 * One image URL; Serializable, so it can travel inside a serialized post.
 */
package com.obmemex.qkcar.model;

import java.io.Serializable;

public class Communityimagelist implements Serializable {

    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }
}
