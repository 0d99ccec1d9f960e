/*
 * Sends one blocking request through HttpURLConnection and wraps the outcome in a Response holding
 * the status code, the body text and an error. The error is null only for a 2xx answer. request
 * does the work, and get is request with GET and no body. Any exception, from a malformed URL to a
 * timeout, becomes code 0, an empty body and the exception's class name and message, so callers
 * test ok() instead of catching.
 */
package com.ixvilix.trademaster.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.google.gson.JsonParser;

/** A small blocking HTTP client. It never throws: a failed call comes back with an error. */
public final class Http {

    private Http() {
    }

    public static final class Response {
        public final int code;
        public final String body;
        /** Why the call failed, or null. */
        public final String error;

        Response(int code, String body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }

        /**
         * Both parts of the check are needed: a caught exception sets code 0, and any non-2xx
         * answer carries a non-null error.
         */
        public boolean ok() {
            return error == null && code >= 200 && code < 300;
        }

        /** The body as parsed JSON, or null when it is not JSON. */
        public Object json() {
            try {
                return new JsonParser().parse(body);
            } catch (Throwable t) {
                return null;
            }
        }
    }

    public static Response request(String method, String url, Map<String, String> headers, String body, int timeoutMs) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // These limits apply to connecting and to each single read, not to the whole call, so
            // a slow but steady answer can take longer than timeoutMs.
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // From 400 up the body is on the error stream. getErrorStream may return null, and
            // read turns that into an empty body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = read(in);
            conn.disconnect();
            // For a code outside 200 to 299, including 3xx, the error is the reason phrase from
            // the status line.
            return new Response(code, text, code >= 200 && code < 300 ? null : conn.getResponseMessage());
        } catch (Throwable t) {
            return new Response(0, "", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static Response get(String url, Map<String, String> headers, int timeoutMs) {
        return request("GET", url, headers, null, timeoutMs);
    }

    public static String urlEncode(String s) {
        try {
            // A null input encodes as an empty string. Form encoding turns a space into "+".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        in.close();
        // The bytes are decoded as UTF-8, whatever charset the answer declares.
        return new String(buf.toByteArray(), "UTF-8");
    }
}
