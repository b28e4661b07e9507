/*
 * One club row: id, picture URL, name and isJoin flag, all strings with getters only.
 */
package com.obmemex.qkcar.model;

public class Clubitem {

    private String id;
    private String url;
    private String name;
    private String isJoin;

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
}
