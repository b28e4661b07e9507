// Stand-in for xUtils 2's multipart ContentBody: one part's content, as MultipartEntity writes it.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

    /** File name for the Content-Disposition header, or null for a plain field. */
    String getFilename();

    /** Content-Type of the part, or null to send none. */
    String getMimeType();

    long getContentLength();

    void writeTo(OutputStream out) throws IOException;
}
