package com.obmemex.qkcar.model;

/** An event I created, as usergetMyPartList sends it: the same fields as a listed event. */
public class MyQkactivityitem extends Qkactivityitem {
}
