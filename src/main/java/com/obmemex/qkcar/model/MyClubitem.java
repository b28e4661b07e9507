package com.obmemex.qkcar.model;

/** A club I created: a club row plus its review status. */
public class MyClubitem extends Clubitem {

    private String status;

    public String getStatus() {
        return status;
    }
}
