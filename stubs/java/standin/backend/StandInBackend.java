/*
 * Stand-in for the app's real backend, which can't be had here.
 * One HTTP server on 127.0.0.1: /mobilelistener.aspx?method=N (GET or form POST), stored photos at
 * /photos/<name>.jpg and documents at /docs/<name>.pdf. What a real server would send by SMS or
 * e-mail goes to an outbox, printed as "OUTBOX: ..." lines.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInBackend {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final HttpServer server;
    private final ExecutorService pool;
    private final Api api;
    private final List<String> outbox = new ArrayList<>();
    private final int port;

    private StandInBackend(int port, Path seedFile) throws IOException {
        this.api = new Api(new State(seedFile), this::send);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.addr", "127.0.0.1")), port), 50);
        this.port = server.getAddress().getPort();
        this.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with state loaded fresh from the seed. */
    public static StandInBackend start(int port, Path seedFile) {
        try {
            return new StandInBackend(port, seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in backend cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() { return port; }

    /** The outbox lines written so far (OTPs and passwords that a real server would send). */
    public List<String> outbox() {
        synchronized (outbox) { return new ArrayList<>(outbox); }
    }

    private void send(String line) {
        synchronized (outbox) { outbox.add(line); }
        System.out.println("OUTBOX: " + line);
    }

    public static void main(String[] a) throws InterruptedException {
        int port = Integer.parseInt(System.getProperty("standin.port", "80"));
        Path seed = Path.of(System.getProperty("standin.seed", "stubs/seed.json"));
        StandInBackend b = start(port, seed);
        System.out.println("Stand-in backend on http://" + System.getProperty("standin.addr", "127.0.0.1") + ":" + b.port() + "/mobilelistener.aspx (seed " + seed + ")");
        new java.util.concurrent.CountDownLatch(1).await();   // runs until killed
    }

    // ---------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            String lower = path.toLowerCase(Locale.ROOT);
            String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port);
            if (lower.equals("/mobilelistener.aspx")) {
                Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                parseForm(ex.getRequestURI().getRawQuery(), p);
                if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                    String ct = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
                    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                    if (ct.isEmpty() || ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                        parseForm(body, p);
                    }
                } else {
                    readAll(ex.getRequestBody());
                }
                Map<String, Object> answer = Map.of("Data", api.handle(p, host));
                reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (lower.startsWith("/photos/") && lower.endsWith(".jpg")) {
                byte[] b = api.file(true, path.substring(8, path.length() - 4));
                if (b == null) reply(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, "image/jpeg", b);
            } else if (lower.startsWith("/docs/") && lower.endsWith(".pdf")) {
                byte[] b = api.file(false, path.substring(6, path.length() - 4));
                if (b == null) reply(ex, 404, "text/plain", "no such document".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, "application/pdf", b);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Splits "a=1&b=2"; empty pairs are skipped; later values win; '+' is a space, as in any form encoding. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty()) into.put(k, v);
        }
    }

    /** Percent-decoding with UTF-8; a malformed escape is kept as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
