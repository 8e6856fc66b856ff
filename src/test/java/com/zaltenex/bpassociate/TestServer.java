package com.zaltenex.bpassociate;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * A small HTTP server on this machine for the tests: answers each path (or path and query) with the reply set for it,
 * keeps every request, and points AppConfig at itself. Replies are JSON written with ' for ".
 */
final class TestServer {
    private final HttpServer server;
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("Authorization") + "\n" + new String(ex.getRequestBody().readAllBytes(), ISO_8859_1));
            String uri = ex.getRequestURI().toString().substring(1);
            String[] r = replies.getOrDefault(uri, replies.getOrDefault(uri.replaceFirst("\\?.*", ""), new String[]{"404", "application/json", "{}"}));
            byte[] out = r[2].getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", r[1]);
            if (r.length > 3) ex.getResponseHeaders().set("Content-Disposition", r[3]);
            ex.sendResponseHeaders(Integer.parseInt(r[0]), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Each test has its own data folder, but FileProvider keeps the roots of the first: forget them.
        try { java.lang.reflect.Field f = FileProvider.class.getDeclaredField("sCache"); f.setAccessible(true); ((Map<?, ?>) f.get(null)).clear(); }
        catch (ReflectiveOperationException e) { throw new IOException(e); }
        AppConfig.API_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    TestServer on(String path, int status, String json) { replies.put(path, new String[]{String.valueOf(status), "application/json", json.replace('\'', '"')}); return this; }

    TestServer file(String path, String mime, String name, String content) { replies.put(path, new String[]{"200", mime, content, "attachment; filename=\"" + name + "\""}); return this; }

    /** The last request whose URI starts with the path, or "" when there was none. */
    String last(String path) {
        synchronized (requests) { for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).startsWith("/" + path)) return requests.get(i); }
        return "";
    }

    int count(String path) {
        synchronized (requests) { return (int) requests.stream().filter(r -> r.startsWith("/" + path)).count(); }
    }

    void stop() { server.stop(0); }

    /** Runs the main looper until the condition holds: callbacks come from ApiClient's threads. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
