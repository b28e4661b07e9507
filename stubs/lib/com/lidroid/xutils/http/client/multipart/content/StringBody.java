// Stand-in for xUtils 2's StringBody: a text field of a multipart body, sent as UTF-8.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringBody implements ContentBody {

    private final byte[] bytes;

    public StringBody(String text) {
        bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public String getFilename() {
        return null;
    }

    public String getMimeType() {
        return null;
    }

    public long getContentLength() {
        return bytes.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }
}
