/*
 * Part of the server stand-ins (not the app): small HTTP, data-file, JSON/XML text, date and paging
 * helpers shared by the stand-in services, JDK only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Http {
    private Http() {
    }

    /** Sends a reply with the given status, type and body, and closes the exchange. */
    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void json(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The query of the request URI (absolute when it came through the proxy), decoded. */
    public static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    /** An application/x-www-form-urlencoded request body, decoded. */
    public static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    /** "a=1&b=2" to an ordered map; each key and value URL-decoded once. */
    public static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * The records of a data file that lies beside these classes (on the class path): its lines split
     * at '|', leaving out blank lines and lines starting with '#'.
     */
    public static List<String[]> records(String name) throws IOException {
        List<String[]> records = new ArrayList<String[]>();
        InputStream in = Http.class.getResourceAsStream(name);
        try {
            for (String line : new String(readAll(in), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    records.add(line.split("\\|", -1));
                }
            }
        } finally {
            in.close();
        }
        return records;
    }

    /** A JSON string literal. */
    public static String q(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        // Only quote, backslash, newline, carriage return and tab are escaped here; other control
        // characters below U+0020 are copied as they are, whereas JSON text requires every control
        // character to be escaped.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A JSON array of values that are already JSON text. */
    public static String array(List<String> items) {
        return "[" + join(items, ",") + "]";
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /** A time as "yyyy-MM-dd HH:mm:ss" (local time). */
    public static String dateTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** Page number page (1-based, size items a page) of all, as a view; empty before the first page or past the last. */
    public static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        int to = Math.min(all.size(), page * size);
        return from < 0 || from >= to ? Collections.<T>emptyList() : all.subList(from, to);
    }

    /** How many pages of size items n items fill. */
    public static int pages(int n, int size) {
        return (n + size - 1) / size;
    }

    /** The text with the XML (and HTML) special characters escaped. */
    public static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** A JSON object written in order. */
    public static final class Obj {
        private final StringBuilder sb = new StringBuilder();

        private Obj key(String key) {
            sb.append(sb.length() == 0 ? "" : ",").append(q(key)).append(':');
            return this;
        }

        public Obj put(String key, String value) {
            key(key).sb.append(q(value));
            return this;
        }

        public Obj put(String key, long value) {
            key(key).sb.append(value);
            return this;
        }

        /** A value that is already JSON text (an object, an array, true or false). */
        public Obj raw(String key, String json) {
            key(key).sb.append(json);
            return this;
        }

        @Override
        public String toString() {
            return "{" + sb + "}";
        }
    }
}
