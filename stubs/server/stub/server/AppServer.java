// Replacement of the app's web server (which can't be had): an in-process HTTP server on a free
// loopback port that answers the /BalanceCar/ paths the app calls from data kept in memory (Store),
// takes url-encoded forms, query strings and multipart bodies, and serves uploaded files back.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {

    private static final String ROOT = "/BalanceCar/";
    private static final Store STORE = new Store();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static String base;
    private static Path uploads;
    private static int fileSeq;

    private AppServer() {
    }

    /** Starts the server once; sets and returns the System property qkcar.server (its /BalanceCar/ URL). */
    public static synchronized String start() {
        if (base == null) {
            try {
                uploads = Files.createTempDirectory("qkcar-uploads");
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                Api api = new Api(STORE);
                server.createContext(ROOT, ex -> handle(ex, api));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "AppServer");
                    t.setDaemon(true);
                    return t;
                }));
                // started from a daemon thread, so that its dispatcher thread is a daemon and never holds the JVM
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                base = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("server did not start", e);
            }
        }
        System.setProperty("qkcar.server", base);
        return base;
    }

    public static Store store() {
        return STORE;
    }

    /** The last SMS code sent to that account name, or null. */
    public static String smsCode(String name) {
        synchronized (STORE) {
            return STORE.smsCodes.get(name);
        }
    }

    private static void handle(HttpExchange ex, Api api) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(ROOT.length());
            if (path.startsWith("upload/")) {
                serveFile(ex, path.substring("upload/".length()));
                return;
            }
            Api.Req req = parse(ex);
            Object out;
            synchronized (STORE) {
                out = api.call(path, req);
            }
            if (out == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof String) {
                send(ex, 200, "text/html", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Api.Req parse(HttpExchange ex) throws IOException {
        Api.Req req = new Api.Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            req.form(query);
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.toLowerCase().startsWith("multipart/form-data") && b.find()) {
            multipart(body, b.group(1), req);
        } else if (body.length > 0) {
            req.form(new String(body, StandardCharsets.UTF_8));
        }
        return req;
    }

    private static void multipart(byte[] body, String boundary, Api.Req req) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + blank.length;
            int to = Math.max(from, next - 2);
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (name != null && filename == null) {
                req.add(name, new String(body, from, to - from, StandardCharsets.UTF_8));
            } else if (name != null && to > from) {
                req.files.computeIfAbsent(name, k -> new ArrayList<>()).add(save(filename, body, from, to));
            }
            at = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Stores an uploaded file and returns the absolute URL it is served at. */
    private static String save(String filename, byte[] body, int from, int to) throws IOException {
        String name;
        synchronized (AppServer.class) {
            name = ++fileSeq + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        Files.write(uploads.resolve(name), Arrays.copyOfRange(body, from, to));
        return base + "upload/" + name;
    }

    private static void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = uploads.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        boolean text = type.startsWith("text/") || type.equals("application/json");
        ex.getResponseHeaders().set("Content-Type", text ? type + "; charset=UTF-8" : type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
