// Stand-in for xUtils 2's MultipartEntity: a multipart/form-data body built from named parts.
package com.lidroid.xutils.http.client.multipart;

import com.lidroid.xutils.http.client.multipart.content.ContentBody;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntity {

    private final String boundary = "----part" + UUID.randomUUID().toString().replace("-", "");
    private final List<String> names = new ArrayList<String>();
    private final List<ContentBody> bodies = new ArrayList<ContentBody>();

    /**
     * The mode argument is ignored and every part gets the same headers, whereas httpmime's
     * MultipartEntity also writes headers such as Content-Transfer-Encoding in STRICT mode.
     */
    public MultipartEntity(HttpMultipartMode mode) {
    }

    public void addPart(String name, ContentBody body) {
        names.add(name);
        bodies.add(body);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public long getContentLength() {
        long length = tail().length;
        for (int i = 0; i < bodies.size(); i++) {
            length += head(i).length + bodies.get(i).getContentLength() + 2;
        }
        return length;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (int i = 0; i < bodies.size(); i++) {
            out.write(head(i));
            bodies.get(i).writeTo(out);
            out.write(new byte[] {'\r', '\n'});
        }
        out.write(tail());
    }

    private byte[] head(int i) {
        ContentBody body = bodies.get(i);
        StringBuilder sb = new StringBuilder("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
        if (body.getFilename() != null) {
            sb.append("; filename=\"").append(body.getFilename()).append('"');
        }
        sb.append("\r\n");
        if (body.getMimeType() != null) {
            sb.append("Content-Type: ").append(body.getMimeType()).append("\r\n");
        }
        return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] tail() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }
}
