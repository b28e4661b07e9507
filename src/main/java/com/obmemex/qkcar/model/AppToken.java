/*
 * Holds a token value, readable only through getToken.
 */
package com.obmemex.qkcar.model;

public class AppToken {

    private String token;

    public String getToken() {
        return token;
    }
}
