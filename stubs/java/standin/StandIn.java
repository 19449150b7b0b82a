/*
 * Stand-in server, not part of the app. It answers over HTTPS on 127.0.0.1:443 for the hosts the
 * app calls that can't be had here: the parse services (api.suyanw.cn), the app maker's update and
 * config servers (update-server.example, config.example) and the image host (images.example). The
 * JVM reaches it through stubs/hosts (jdk.net.hosts.file) and trusts it through stubs/standin.p12
 * (javax.net.ssl.trustStore); the app's URLs stay as written.
 *
 * Every answer is computed from the request: names, sizes and media come from the pasted link or
 * id, and the media bytes are served here too. It never resolves real videos, music or files.
 * Settings read per request (System properties, shared by every class loader in the JVM):
 *   standin.versionCode / standin.versionName / standin.forceUpdate  latest release reported
 *   standin.answer.<path>  a caller's own raw body for that path (e.g. garbage, an empty body)
 *   standin.status.<path>  a caller's own error status for that path, with an empty body
 * The feedback endpoint records what it received in standin.feedback.contact / .content.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    private static final String MEDIA = "https://api.suyanw.cn/media/";
    private static final Pattern MEDIA_NAME =
            Pattern.compile("(video|img|song|cover|file)-([0-9a-f]{8})(-\\d+)?\\.(mp4|jpg|mp3|zip|apk|pdf|rar)");
    private static final String[] FILE_EXTS = {"zip", "apk", "pdf", "rar"};

    private StandIn() {
    }

    /** Starts the server once per JVM; later calls, from any class loader, return at once. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) return;
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Inside Robolectric a SunJSSE server context fails to initialise: Conscrypt serves TLS.
        SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);

        Exception[] failure = {null};
        CountDownLatch ready = new CountDownLatch(1);
        // Created from a daemon thread, so the server's own threads never keep the JVM alive.
        Thread starter = new Thread(() -> {
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", StandIn::handle);
                server.start();
            } catch (Exception e) {
                failure[0] = e;
            }
            ready.countDown();
        }, "stand-in-start");
        starter.setDaemon(true);
        starter.start();
        ready.await();
        if (failure[0] != null) throw failure[0];
        System.setProperty("standin.started", "true");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String own = System.getProperty("standin.answer." + path);
            String status = System.getProperty("standin.status." + path);
            if (status != null) {
                send(ex, Integer.parseInt(status), new byte[0], "text/plain");
            } else if (own != null) {
                send(ex, 200, own.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            } else if (path.startsWith("/media/") || path.equals("/link/pay.jpg")) {
                byte[] body = media(path.substring(path.lastIndexOf('/') + 1));
                if (body == null) send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                else send(ex, 200, body, "application/octet-stream");
            } else {
                Object answer = answer(path, q);
                if (answer == null) send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                else send(ex, 200, (answer instanceof String ? (String) answer : new Gson().toJson(answer))
                        .getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } finally {
            ex.close();
        }
    }

    private static Object answer(String path, Map<String, String> q) {
        String url = q.getOrDefault("url", "");
        switch (path) {
            case "/check_update.php": {
                String name = System.getProperty("standin.versionName", "1.0.0");
                return obj("versionCode", Integer.parseInt(System.getProperty("standin.versionCode", "1")),
                        "versionName", name, "updateContent", "v" + name + " 更新内容",
                        "forceUpdate", Boolean.parseBoolean(System.getProperty("standin.forceUpdate", "false")),
                        "downloadUrl", "https://update-server.example/download/videoparser-" + name + ".apk");
            }
            case "/api_config.php":
                return obj("apiUrl", "https://api.suyanw.cn/api/");
            case "/feedback.php": {
                String content = q.getOrDefault("content", "");
                System.setProperty("standin.feedback.contact", q.getOrDefault("contact", ""));
                System.setProperty("standin.feedback.content", content);
                return content.isEmpty() ? "error: empty content" : "success";
            }
            case "/api/xhs.php":
            case "/api/douyin.php": {
                String key = shareKey(url);
                if (key == null) return error(400, "无法解析该链接");
                String h = hash(url);
                return obj("code", 200, "msg", "解析成功", "data", obj("source", url, "title", "作品 " + key,
                        "author", "作者" + h.substring(0, 4), "url", MEDIA + "video-" + h + ".mp4"));
            }
            case "/api/kuaishou.php":
                if (shareKey(url) == null) return error(400, "无法解析该链接");
                return obj("code", 200, "msg", "解析成功", "data", obj("url", MEDIA + "video-" + hash(url) + ".mp4"));
            case "/api/dykstjjx.php": {
                if (shareKey(url) == null) return error(400, "无法解析该链接");
                String h = hash(url);
                List<String> images = new ArrayList<>();
                int count = 2 + Integer.parseInt(h.substring(7), 16) % 3;
                for (int i = 1; i <= count; i++) {
                    images.add(MEDIA + "img-" + h + "-" + i + ".jpg");
                }
                return obj("code", 200, "msg", "解析成功", "images", images);
            }
            case "/api/wymusic.php": {
                String id = q.getOrDefault("id", "");
                if (!id.matches("\\d+")) return error(400, "歌曲ID无效");
                String h = hash(id);
                return obj("code", 200, "data", obj("songs_name", "歌曲" + id,
                        "artists", List.of(obj("name", "歌手" + h.substring(0, 4))),
                        "album_name", "专辑" + h.substring(4),
                        "album_blurPicUrl", MEDIA + "cover-" + h + ".jpg",
                        "audio", obj("url", MEDIA + "song-" + h + ".mp3")));
            }
            case "/api/musicqs.php": {
                String key = shareKey(url);
                if (key == null) return error(400, "无法解析该链接");
                String h = hash(url);
                return obj("code", 200, "data", obj("song_name", "歌曲 " + key, "singer", "歌手" + h.substring(0, 4),
                        "audio_url", MEDIA + "song-" + h + ".mp3", "cover_url", MEDIA + "cover-" + h + ".jpg",
                        "lyrics", "[00:00.00]歌曲 " + key + "\n[00:05.00]第二行"));
            }
            case "/api/chengtongwp_jiexi.php":
            case "/api/lanzou.php":
            case "/api/lzy.php":
            case "/api/123pan.php":
            case "/api/feijipan.php":
                return netDisk(path, url, q);
            default:
                return null;
        }
    }

    /** A net-disk file named from the link; a key ending in "-<code>" needs that code. */
    private static Map<String, Object> netDisk(String path, String url, Map<String, String> q) {
        String key = shareKey(url);
        if (key == null) return error(404, "分享链接无效");
        boolean fj = path.equals("/api/feijipan.php");
        String given = path.equals("/api/chengtongwp_jiexi.php") ? q.get("pwd")
                : fj && q.containsKey("key") ? q.get("key") : q.get("password");
        Matcher m = Pattern.compile("-(\\w+)$").matcher(key);
        boolean locked = m.find();
        if (locked && !m.group(1).equals(given)) {
            return error(403, given == null ? "请输入提取码" : "提取码错误");
        }
        String h = hash(url);
        String fileName = "file-" + h + "." + FILE_EXTS[Integer.parseInt(h.substring(7), 16) % FILE_EXTS.length];
        String down = MEDIA + fileName;
        String size = String.format("%.1fKB", media(fileName).length / 1024f);
        int d = Integer.parseInt(h.substring(0, 4), 16);
        String time = String.format("2026-%02d-%02d %02d:%02d:00", d % 12 + 1, d % 28 + 1, d % 24, d % 60);
        switch (path) {
            case "/api/feijipan.php":
                return obj("code", locked ? 201 : 200, "msg", "解析成功",
                        "data", obj("down_url", down, "file_name", fileName, "file_size", size));
            case "/api/lanzou.php":
                return obj("code", 200, "msg", "解析成功",
                        "data", obj("name", fileName, "filesize", size, "time", time, "downurl", down));
            case "/api/lzy.php":
                return obj("code", 200, "msg", "解析成功",
                        "data", obj("file_name", fileName, "file_size", size, "file_time", time, "drive_url", down));
            case "/api/123pan.php":
                return obj("code", 200, "msg", "解析成功", "name", fileName, "filesize", size, "url", down);
            default:
                return obj("code", 200, "msg", "解析成功", "file_name", fileName, "file_size", size,
                        "file_time", time, "url", down);
        }
    }

    /** The last path segment of an http(s) link, or null for a link with no path to serve. */
    private static String shareKey(String link) {
        try {
            URI uri = new URI(link);
            String path = uri.getPath();
            if (uri.getHost() == null || path == null) return null;
            String[] parts = path.split("/");
            for (int i = parts.length - 1; i >= 0; i--) {
                if (!parts[i].isEmpty()) return parts[i];
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Bytes for a media name this server hands out, or null (404). Images are real BMP pictures. */
    public static byte[] media(String name) {
        if (name.equals("pay.jpg")) return bmp(64, 64, 0x202020);
        Matcher m = MEDIA_NAME.matcher(name);
        if (!m.matches()) return null;
        int seed = (int) Long.parseLong(m.group(2), 16);
        if (m.group(4).equals("jpg")) return bmp(320, 240, seed & 0xFFFFFF);
        byte[] body = new byte[200 * 1024 + Math.floorMod(seed, 200 * 1024)];
        new Random(name.hashCode()).nextBytes(body);
        return body;
    }

    private static byte[] bmp(int w, int h, int rgb) {
        int row = (w * 3 + 3) & ~3;
        byte[] b = new byte[54 + row * h];
        int[] header = {0x4D42, 2, b.length, 4, 0, 4, 54, 4, 40, 4, w, 4, h, 4, 1, 2, 24, 2, 0, 4, row * h, 4};
        int at = 0;
        for (int i = 0; i < header.length; i += 2) {
            for (int k = 0; k < header[i + 1]; k++) b[at++] = (byte) (header[i] >> (8 * k));
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = 54 + y * row + x * 3;
                int shade = (x / 16 + y / 16) % 2 == 0 ? 0 : 40;
                b[p] = (byte) ((rgb & 0xFF) ^ shade);
                b[p + 1] = (byte) ((rgb >> 8) & 0xFF);
                b[p + 2] = (byte) ((rgb >> 16) & 0xFF);
            }
        }
        return b;
    }

    private static String hash(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue());
    }

    private static Map<String, Object> error(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    /** A JSON object, keys in the given order; Gson writes it out. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
