// Stand-in for xUtils 2's HttpMultipartMode (the mode changes nothing in this stand-in).
package com.lidroid.xutils.http.client.multipart;

public enum HttpMultipartMode {
    BROWSER_COMPATIBLE
}
