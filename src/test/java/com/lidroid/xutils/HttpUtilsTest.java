package com.lidroid.xutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.HttpMultipartMode;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Async;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private HttpServer server;
    private volatile String contentType;
    private volatile byte[] received;
    private volatile int status = 200;
    private String url;

    /** Records what the callback got and on which thread. */
    private static class Recorder extends RequestCallBack<String> {
        volatile String result;
        volatile String failure;
        volatile Thread thread;

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            thread = Thread.currentThread();
            result = responseInfo.result;
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            thread = Thread.currentThread();
            failure = msg;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = exchange.getRequestBody()) {
                received = in.readAllBytes();
            }
            byte[] answer = "答复 ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/BalanceCar/test";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postFormSendsUtf8FieldsAndAnswersOnMainThread() throws Exception {
        RequestParams params = new RequestParams();
        params.addBodyParameter("user.name", "张三 & co");
        params.addBodyParameter("password", "1");
        Recorder cb = new Recorder();
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, cb);
        Async.until(() -> cb.result != null);

        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        String form = new String(received, StandardCharsets.US_ASCII);
        assertEquals("张三 & co", URLDecoder.decode(form.split("&")[0].substring("user.name=".length()), "UTF-8"));
        assertEquals("password=1", form.split("&")[1]);
        assertEquals("答复 ok", cb.result);
        assertSame(Looper.getMainLooper().getThread(), cb.thread);
    }

    @Test
    public void multipartCarriesFileBytesAndField() throws Exception {
        File file = File.createTempFile("pic", ".jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, '\r', '\n', (byte) 0xD9};
        Files.write(file.toPath(), bytes);
        String fileBytes = new String(bytes, StandardCharsets.ISO_8859_1);

        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("pic", new FileBody(file));
        entity.addPart("type", new StringBody("2"));
        RequestParams withEntity = new RequestParams();
        withEntity.setBodyEntity(entity);
        RequestParams withFile = new RequestParams();
        withFile.addBodyParameter("pic", file);
        withFile.addBodyParameter("type", "2");

        for (RequestParams params : new RequestParams[] {withEntity, withFile}) {
            Recorder cb = new Recorder();
            new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, cb);
            Async.until(() -> cb.result != null);

            assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
            String body = new String(received, StandardCharsets.ISO_8859_1);
            assertTrue(body, body.contains("name=\"pic\"; filename=\"" + file.getName() + "\""));
            assertTrue(body, body.contains("\r\n\r\n" + fileBytes + "\r\n--"));
            assertTrue(body, body.contains("name=\"type\"\r\n\r\n2\r\n--"));
        }
        file.delete();
    }

    @Test
    public void errorStatusAndRefusedPortGoToFailure() throws Exception {
        status = 500;
        Recorder cb = new Recorder();
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, new RequestParams(), cb);
        Async.until(() -> cb.failure != null);
        assertNull(cb.result);
        assertTrue(cb.failure, cb.failure.contains("500"));

        server.stop(0);
        Recorder refused = new Recorder();
        new HttpUtils().send(HttpRequest.HttpMethod.GET, url, refused);
        Async.until(() -> refused.failure != null);
        assertNull(refused.result);
    }
}
