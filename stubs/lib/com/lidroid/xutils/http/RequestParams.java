// Stand-in for xUtils 2's RequestParams: the fields of a request, sent as a url-encoded form,
// or as multipart/form-data once a File is added or a MultipartEntity is set.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.multipart.HttpMultipartMode;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private MultipartEntity bodyEntity;

    public void addBodyParameter(String name, String value) {
        names.add(name);
        values.add(value == null ? "" : value);
    }

    public void addBodyParameter(String name, File file) {
        names.add(name);
        values.add(file);
    }

    public void setBodyEntity(MultipartEntity entity) {
        bodyEntity = entity;
    }

    /** The multipart body to send, or null when the fields go as a url-encoded form. */
    public MultipartEntity getBodyEntity() {
        if (bodyEntity != null || !values.stream().anyMatch(v -> v instanceof File)) {
            return bodyEntity;
        }
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (int i = 0; i < names.size(); i++) {
            Object v = values.get(i);
            entity.addPart(names.get(i), v instanceof File ? new FileBody((File) v) : new StringBody((String) v));
        }
        return entity;
    }

    /** The text fields as name=value&amp;... in UTF-8. */
    public String getFormBody() {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < names.size(); i++) {
                if (values.get(i) instanceof String) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
                            .append(URLEncoder.encode((String) values.get(i), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
