// Stand-in for xUtils 2's HttpUtils: sends the request with HttpURLConnection on a background
// thread and hands the UTF-8 answer to the callback on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

    private static final int TIMEOUT_MS = 15000;

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * This stub returns nothing and never calls onStart or onLoading, while the library's send
     * returns a handler that can cancel the request and reports start and progress to the
     * callback.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(method, url, params);
                    final int code = conn.getResponseCode();
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    final String body = in == null ? "" : readUtf8(in);
                    conn.disconnect();
                    main.post(new Runnable() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {
                            if (code >= 200 && code < 300) {
                                callBack.onSuccess(new ResponseInfo<T>((T) body));
                            } else {
                                String msg = "HTTP " + code + (body.isEmpty() ? "" : ": " + body);
                                callBack.onFailure(new HttpException(msg), msg);
                            }
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(new HttpException(e), String.valueOf(e));
                        }
                    });
                }
            }
        }, "HttpUtils");
        worker.setDaemon(true);
        worker.start();
    }

    private static HttpURLConnection open(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method.name());
        conn.setDoOutput(true);
        MultipartEntity entity = params == null ? null : params.getBodyEntity();
        if (entity != null) {
            conn.setRequestProperty("Content-Type", entity.getContentType());
            conn.setFixedLengthStreamingMode(entity.getContentLength());
            try (OutputStream out = conn.getOutputStream()) {
                entity.writeTo(out);
            }
        } else {
            byte[] bytes = (params == null ? "" : params.getFormBody()).getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
        }
        return conn;
    }

    private static String readUtf8(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
