// Stand-in for the payment gateway (stubs/): a plain billing service on 127.0.0.1 for
// payments.mode: api. It creates invoices and reports them; it never marks one paid.
package standin.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayServer {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Map<String, Object>> invoices = new ConcurrentHashMap<String, Map<String, Object>>();
    private final AtomicInteger next = new AtomicInteger();
    private final HttpServer server;

    public GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The stored invoice, mutable and synchronized, or null. Only tests set a status in it. */
    public Map<String, Object> invoice(String id) {
        return invoices.get(id);
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        System.out.println(method + " " + path + ("POST".equals(method) ? " " + body : ""));
        try {
            if ("POST".equals(method) && "/invoices".equals(path)) {
                send(ex, 200, create(gson.fromJson(body, JsonObject.class)));
            } else if ("GET".equals(method) && path.startsWith("/invoices/")) {
                Map<String, Object> inv = invoices.get(path.substring("/invoices/".length()));
                if (inv == null) {
                    send(ex, 404, error("not found"));
                } else {
                    synchronized (inv) {
                        send(ex, 200, new LinkedHashMap<String, Object>(inv));
                    }
                }
            } else {
                send(ex, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error("bad request"));
        }
    }

    private Map<String, Object> create(JsonObject req) {
        String id = "gw-" + next.incrementAndGet();
        String address = req.has("payout_address") ? req.get("payout_address").getAsString() : "addr-" + id;
        Object amount = "0";
        if (req.has("amount")) {
            JsonPrimitive a = req.getAsJsonPrimitive("amount");
            amount = a.isString() ? a.getAsString() : a.getAsBigDecimal();
        }
        String currency = req.has("currency") ? req.get("currency").getAsString() : "";
        Map<String, Object> inv = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        inv.put("id", id);
        inv.put("address", address);
        inv.put("amount", amount);
        inv.put("payment_uri", currency.toLowerCase(Locale.US) + ":" + address + "?amount=" + amount);
        inv.put("status", "pending");
        inv.put("confirmations", 0);
        invoices.put(id, inv);
        synchronized (inv) {
            return new LinkedHashMap<String, Object>(inv);
        }
    }

    private static Map<String, Object> error(String text) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("error", text);
        return m;
    }

    private void send(HttpExchange ex, int code, Map<String, Object> json) throws IOException {
        byte[] out = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        GatewayServer g = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        g.start();
        System.out.println("Gateway stand-in on 127.0.0.1:" + g.port());
        Thread.currentThread().join();
    }
}
