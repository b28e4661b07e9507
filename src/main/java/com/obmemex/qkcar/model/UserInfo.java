/*
 * A user profile with an id, two name fields (name and userName), a picture URL, myInfo text, sex,
 * phone, and the clubCount and myActionCount counts. All are strings with getters only, and the
 * class is Serializable so a profile can go into an Intent.
 */
package com.obmemex.qkcar.model;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private String userId;
    private String name;
    private String userName;
    private String url;
    private String myInfo;
    private String sex;
    private String phone;
    private String clubCount;
    private String myActionCount;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getUrl() {
        return url;
    }

    public String getMyInfo() {
        return myInfo;
    }

    public String getSex() {
        return sex;
    }

    public String getPhone() {
        return phone;
    }

    public String getClubCount() {
        return clubCount;
    }

    public String getMyActionCount() {
        return myActionCount;
    }
}
