package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's server, which can't be had: the HTTP side. Answers the API under
 * http://127.0.0.1:port/api/ (the rules and the state live in {@link Store}) and serves the
 * placeholder media under /media/. Runs on its own (port as args[0], default 8080) or in-process
 * through {@link #start(int)}.
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store = new Store();

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/api/ (media under /media/)");
    }

    /** Binds the loopback address (port 0 picks a free port) and returns once it listens. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/media/", this::media);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The SMS gateway's stand-in: the last code kept for that mobile (null if none). */
    public String smsCode(String mobile) {
        return store.smsCode(mobile);
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/api/".length()).replaceAll("/+$", "");
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            String media = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/media/";
            Map<String, Object> answer = store.handle(path, p, media);
            byte[] body = GSON.toJson(answer != null ? answer : Store.fail("接口不存在")).getBytes(UTF_8);
            send(ex, answer != null ? 200 : 404, "application/json; charset=utf-8", body, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(Store.fail(String.valueOf(e))).getBytes(UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    private void media(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/media/".length());
            byte[] body = null;
            if (!name.contains("/") && !name.contains("..")) {
                try (InputStream in = StubServer.class.getResourceAsStream("media/" + name)) {
                    if (in != null) body = in.readAllBytes();
                }
            }
            if (body == null) {
                send(ex, 404, "text/plain", new byte[0], null);
                return;
            }
            String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] r = range.substring(6).split("-", -1);
                int start = Integer.parseInt(r[0]);
                int end = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
                if (start >= body.length || start > end) {
                    ex.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
                    send(ex, 416, type, new byte[0], null);
                    return;
                }
                send(ex, 206, type, Arrays.copyOfRange(body, start, end + 1), "bytes " + start + "-" + end + "/" + body.length);
            } else {
                send(ex, 200, type, body, null);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String contentRange) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (contentRange != null) ex.getResponseHeaders().add("Content-Range", contentRange);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
