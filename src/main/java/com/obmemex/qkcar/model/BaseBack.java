/*
 * Holds an answer's result code, readable through getResult.
 */
package com.obmemex.qkcar.model;

public class BaseBack {

    private String result;

    public String getResult() {
        return result;
    }
}
