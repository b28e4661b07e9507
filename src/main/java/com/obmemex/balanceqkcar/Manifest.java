/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package com.obmemex.balanceqkcar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.easemob.chatuidemo.permission.C2D_MESSAGE";
    }
}
