/*
 * Read-only event detail: every field has a getter and no setter, and all scalar fields are
 * strings. The two lists start empty, so they are not null unless they are filled with null.
 */
package com.obmemex.qkcar.model;

import java.util.ArrayList;

/** The event detail answer: the event, whether I joined ("1"), its participants and its comments. */
public class QkactiDelitem {

    private String title;
    private String url;
    private String city;
    private String address;
    private String beginDate;
    private String endDate;
    private String phone;
    private String createUser;
    private String joinCount;
    /**
     * String flag, not a boolean; compare it as a string.
     */
    private String isJoin;
    /**
     * Participants, using the same entry type as club members.
     */
    private ArrayList<QkactiDelimglist> list = new ArrayList<QkactiDelimglist>();
    /**
     * Comments, in the order they were filled.
     */
    private ArrayList<Discussitem> discussList = new ArrayList<Discussitem>();

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getPhone() {
        return phone;
    }

    public String getCreateUser() {
        return createUser;
    }

    public String getJoinCount() {
        return joinCount;
    }

    public String getIsJoin() {
        return isJoin;
    }

    public ArrayList<QkactiDelimglist> getList() {
        return list;
    }

    public ArrayList<Discussitem> getDiscussList() {
        return discussList;
    }
}
