// Stand-in for the app's API server (BKTools.ROOT_URL) and the update server: a small HTTP server on 127.0.0.1.
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public File uploadDir;
    public String latestVersion;
    private final File data;
    private final Properties accounts;
    private final Properties release;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> phone
    private final HttpServer server;

    private StubServer(int port) throws IOException {
        data = new File(System.getProperty("stubs.data", "stubs/data"));
        accounts = load("accounts.properties");
        release = load("release.properties");
        latestVersion = release.getProperty("versionShort");
        uploadDir = Files.createTempDirectory("stub-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(data, name)), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path;
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String phone = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (route.equals("POST /api/user/login")) {
                Map<String, String> form = form(body);
                String password = accounts.getProperty(String.valueOf(form.get("phone")));
                if (password != null && password.equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, form.get("phone"));
                    json(ex, ok(obj("token", token)));
                } else {
                    json(ex, error("手机号或密码错误"));
                }
            } else if (route.equals("POST /api/user/detail")) {
                json(ex, phone != null ? ok(obj("phone", phone)) : error("登录已失效"));
            } else if (route.equals("POST /api/file/upload")) {
                String[] file = multipart(body, ex.getRequestHeaders().getFirst("Content-Type")).get("file");
                if (phone == null) {
                    json(ex, error("登录已失效"));
                } else if (file == null || file[0] == null) {
                    json(ex, error("没有收到文件"));
                } else {
                    int dot = file[0].lastIndexOf('.');
                    String name = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? file[0].substring(dot) : "");
                    Files.write(new File(uploadDir, name).toPath(), file[1].getBytes(StandardCharsets.ISO_8859_1));
                    json(ex, ok(obj("filename", name)));
                }
            } else if (route.equals("POST /api/web/pay/payInApp")) {
                String sn = form(body).get("orderSn");
                if (phone == null) {
                    json(ex, error("登录已失效"));
                } else if (sn == null || sn.isEmpty()) {
                    json(ex, error("缺少订单号"));
                } else {
                    String partner = "1900000109";
                    // The prepay id is derived from the order number alone, so no payment order is
                    // created anywhere; a real server gets the prepay id from WeChat Pay's order
                    // API.
                    String prepay = "wx" + md5(sn).substring(0, 24);
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    // The signature is an MD5 of the five fields in name order with no merchant
                    // API key appended, whereas WeChat Pay's signing appends that key before
                    // hashing.
                    String sign = md5("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
                            + "&prepayid=" + prepay + "&timestamp=" + time).toUpperCase();
                    json(ex, ok(obj("payInfo", obj("req_partnerid", partner, "req_prepayid", prepay, "req_package", "Sign=WXPay",
                            "req_noncestr", nonce, "req_timestamp", time, "req_sign", sign))));
                }
            } else if (route.startsWith("GET /apps/latest/")) {
                String apk = url() + "/download/latest.apk";
                json(ex, obj("versionShort", latestVersion, "changelog", release.getProperty("changelog"),
                        "direct_install_url", apk, "update_url", apk));
            } else if (route.equals("GET /download/latest.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(data, "latest.apk").toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject ok(JSONObject data) {
        return obj("status", "success", "data", data);
    }

    private static JSONObject error(String message) {
        return obj("status", "error", "error", message);
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    // name -> {filename (or null), content as ISO-8859-1 text, i.e. the raw bytes}
    private static Map<String, String[]> multipart(byte[] body, String contentType) {
        Map<String, String[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!b.find()) {
            return parts;
        }
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (h < 0 || !name.find() || name.start() > h) {
                continue;
            }
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            parts.put(name.group(1), new String[]{file.find() ? file.group(1) : null, part.substring(h + 4, part.length() - 2)});
        }
        return parts;
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
