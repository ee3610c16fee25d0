// Stands in for the app's back-end service (http://<host>:15000/service), the host of its images, uploads and web
// pages (http://<host>:80/...) and the Baidu reverse geocoder (api.map.baidu.com/geocoder/v2/). One per JVM, in-process.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int SERVICE_PORT = 15000;
    public static final int WEB_PORT = 80;
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAD0lEQVR42mM4gwQYiOMAAOLhJkF0XdtjAAAAAElFTkSuQmCC");

    static JSONObject db;
    static final Map<String, String> codes = new HashMap<String, String>();
    static final Map<String, Set<String>> collects = new HashMap<String, Set<String>>();
    static final Map<String, JSONObject> positions = new HashMap<String, JSONObject>();
    static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    static final Set<String> images = new HashSet<String>();
    static final Map<String, JSONObject> replies = new HashMap<String, JSONObject>();
    private static boolean started;

    /** An uploaded file (multipart field with a filename). */
    static class Upload {
        String name;
        byte[] data;
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        reset();
        try {
            ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }
            });
            HttpHandler handler = new HttpHandler() {
                public void handle(HttpExchange ex) {
                    serve(ex);
                }
            };
            int[] ports = {SERVICE_PORT, WEB_PORT};
            for (int i = 0; i < ports.length; i++) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ports[i]), 50);
                server.createContext("/", handler);
                server.setExecutor(pool);
                server.start();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        started = true;
    }

    /** Back to the data file: seed data, no codes, collections, positions, uploads or set replies. */
    public static synchronized void reset() {
        try {
            InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            db = new JSONObject(text);
            images.clear();
            Matcher m = Pattern.compile("/[\\w./-]+\\.(png|jpg|jpeg|gif)").matcher(text);
            while (m.find()) {
                images.add(m.group());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        codes.clear();
        collects.clear();
        positions.clear();
        files.clear();
        replies.clear();
    }

    // ---- for tests ----

    /** From now on (until reset) every call of method gets this answer, e.g. a success with no body. */
    public static synchronized void reply(String method, JSONObject answer) {
        replies.put(method, answer);
    }

    /** The SMS code last sent to phone for type "1".."4", or null. */
    public static synchronized String lastCode(String phone, String type) {
        return codes.get(phone + "/" + type);
    }

    /** The live model: users, houses, chouses, messages, notices, orders, loans ... as in data.json. */
    public static synchronized JSONObject state() {
        return db;
    }

    public static synchronized JSONObject user(String phone) {
        return Service.byPhone(phone);
    }

    public static synchronized JSONObject loan(String applynum) {
        return Service.find(db.optJSONArray("loans"), "applynum", applynum);
    }

    /** Ids of the houses the user collected; type "1" short lets, "2" long lets. */
    public static synchronized Set<String> collected(String userid, String type) {
        Set<String> set = collects.get(userid + "/" + type);
        return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(set);
    }

    /** Last SendPosition of the user with this phone: {latitude, longitude, type, time}, or null. */
    public static synchronized JSONObject position(String phone) {
        return positions.get(phone);
    }

    /** Bytes of an upload by the path the service answered with, or null. */
    public static synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---- HTTP ----

    static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            boolean service = ex.getLocalAddress().getPort() == SERVICE_PORT;
            if (path.startsWith("/geocoder/v2")) {
                Map<String, Object> p = params(ex);
                String json;
                synchronized (StubServer.class) {
                    json = Service.geocode(p).toString();
                }
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (service && path.equals("/service")) {
                Map<String, Object> p = params(ex);
                String json;
                synchronized (StubServer.class) {
                    JSONObject reply = replies.get(Service.s(p, "method"));
                    json = (reply != null ? reply : Service.call(p)).toString();
                }
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (service) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] data;
                synchronized (StubServer.class) {
                    data = files.get(path);
                    // Every image path named in data.json gets the same fixed PNG bytes in this
                    // stub, whatever the file, while the real host serves each image's own
                    // content. An upload stored under that path is served instead.
                    if (data == null && images.contains(path)) {
                        data = PNG;
                    }
                }
                if (data != null) {
                    String type = URLConnection.guessContentTypeFromName(path);
                    send(ex, 200, type == null ? "application/octet-stream" : type, data);
                } else {
                    String t = path.replace("&", "&amp;").replace("<", "&lt;");
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body>" + t + "</body></html>";
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Query string and body (form-encoded or multipart) as String values; a file field becomes an Upload. */
    static Map<String, Object> params(HttpExchange ex) throws Exception {
        Map<String, Object> p = new HashMap<String, Object>();
        form(p, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            String b = ct.substring(ct.indexOf("boundary=") + 9);
            if (b.indexOf(';') >= 0) {
                b = b.substring(0, b.indexOf(';'));
            }
            multipart(p, body, "--" + b.trim().replace("\"", ""));
        } else {
            form(p, new String(body, StandardCharsets.UTF_8));
        }
        return p;
    }

    static void form(Map<String, Object> p, String s) throws Exception {
        if (s == null || s.length() == 0) {
            return;
        }
        String[] pairs = s.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
    }

    static void multipart(Map<String, Object> p, byte[] body, String delim) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int i = s.indexOf(delim);
        while (i >= 0 && !s.startsWith("--", i + delim.length())) {
            int start = s.indexOf("\r\n", i) + 2;
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) {
                break;
            }
            String part = s.substring(start, next);
            int h = part.indexOf("\r\n\r\n");
            String head = part.substring(0, h);
            byte[] data = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (filename != null) {
                Upload u = new Upload();
                u.name = new String(filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                u.data = data;
                p.put(name, u);
            } else if (name != null) {
                p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            i = next + 2;
        }
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
