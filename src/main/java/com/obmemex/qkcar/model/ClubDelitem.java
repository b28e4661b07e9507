package com.obmemex.qkcar.model;

import java.util.ArrayList;

/** The club detail answer: the club and its members' avatars. */
public class ClubDelitem {

    private String name;
    private String city;
    private String far;
    private String info;
    private String joinCount;
    /** The club's chat group id. */
    public String groupNub;
    private ArrayList<QkactiDelimglist> list = new ArrayList<QkactiDelimglist>();

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getFar() {
        return far;
    }

    public String getInfo() {
        return info;
    }

    public String getJoinCount() {
        return joinCount;
    }

    public ArrayList<QkactiDelimglist> getList() {
        return list;
    }
}
