// Stand-in servers (they can't be had here): one small HTTP server on 127.0.0.1 that serves the
// sports guide feed, the VOD endpoints, the signed update manifest with its APK, and the media
// descriptions that the VLC stand-in plays. It reads its files from the folder named by the system
// property ott.facil.data (default stubs/data) at every request, so a test can point it elsewhere.
//   GET /guide.json                  the guide feed file, guide.json
//   GET /vod/category/ID?auth=T      the titles of VOD category ID (host.json "titles")
//   GET /vod/search/TEXT?auth=T      the titles whose name holds TEXT
//   GET /media/NAME.json             a media description (host.json "media")
//   GET /update/version.json         {payload, signature}: the manifest of update.apk, signed
//                                    with update-key.p12 (SHA256withRSA)
//   GET /update/app.apk              update.apk
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bitspark.android.Spark;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Locale;

public final class Server implements HttpHandler {
    /**
     * Starts the server once per process and points the app's settings at it; later calls give
     * the same address.
     */
    public static synchronized String start() throws Exception {
        String running = System.getProperty("ott.facil.server");
        if (running != null) return running;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new Server());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ott.facil.server", base);
        System.setProperty("ott.facil.feed", base + "/guide.json");
        System.setProperty("ott.facil.manifest", base + "/update/version.json");
        return base;
    }

    static File file(String name) {
        return new File(System.getProperty("ott.facil.data", "stubs/data"), name);
    }

    @Override public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body;
            String type = "application/json";
            if (path.equals("/guide.json")) body = Files.readAllBytes(file("guide.json").toPath());
            else if (path.startsWith("/media/") && path.endsWith(".json")) {
                JSONObject media = Spark.data().getJSONObject("media")
                        .getJSONObject(path.substring(7, path.length() - 5));
                body = media == null ? null : media.toJSONString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/vod/")) {
                if (!authorized(query)) { send(exchange, 403, "text/plain", "forbidden".getBytes()); return; }
                body = titles(path);
            } else if (path.equals("/update/version.json")) body = manifest(exchange);
            else if (path.equals("/update/app.apk") && file("update.apk").isFile()) {
                body = Files.readAllBytes(file("update.apk").toPath());
                type = "application/vnd.android.package-archive";
            } else body = null;
            if (body == null) send(exchange, 404, "text/plain", "not found".getBytes());
            else send(exchange, 200, type, body);
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    /** The auth parameter must be the token of an account in host.json. */
    static boolean authorized(String query) throws Exception {
        if (query == null) return false;
        for (String pair : query.split("&")) {
            if (!pair.startsWith("auth=")) continue;
            String token = URLDecoder.decode(pair.substring(5), "UTF-8");
            for (Object account : Spark.data().getJSONArray("accounts")) {
                if (token.equals(((JSONObject) account).getString("token"))) return true;
            }
        }
        return false;
    }

    static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static byte[] titles(String path) throws Exception {
        JSONObject titles = Spark.data().getJSONObject("titles");
        JSONArray out;
        if (path.startsWith("/vod/category/")) {
            out = titles.getJSONArray(path.substring(14));
            if (out == null) return null;
        } else if (path.startsWith("/vod/search/")) {
            String wanted = fold(URLDecoder.decode(path.substring(12), "UTF-8")).trim();
            out = new JSONArray();
            for (String category : titles.keySet()) {
                for (Object title : titles.getJSONArray(category)) {
                    String name = ((JSONObject) title).getJSONObject("name").getString("init");
                    if (!wanted.isEmpty() && fold(name).contains(wanted)) out.add(title);
                }
            }
        } else return null;
        return out.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** The manifest of the APK served, signed with the update key. */
    static byte[] manifest(HttpExchange exchange) throws Exception {
        JSONObject update = Spark.data().getJSONObject("update");
        if (update == null || !file("update.apk").isFile()) return null;
        byte[] apk = Files.readAllBytes(file("update.apk").toPath());
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b & 0xff));
        JSONObject payload = new JSONObject(true);
        payload.put("package", update.getString("package"));
        payload.put("versionCode", update.getIntValue("versionCode"));
        payload.put("versionName", update.getString("versionName"));
        // host.json may name another address for the APK; by default it is this server's.
        payload.put("apkUrl", update.containsKey("apkUrl") ? update.getString("apkUrl")
                : System.getProperty("ott.facil.server") + "/update/app.apk");
        payload.put("sizeBytes", apk.length);
        payload.put("sha256", hash.toString());
        byte[] bytes = payload.toJSONString().getBytes(StandardCharsets.UTF_8);
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = update.getString("keyPassword").toCharArray();
        try (FileInputStream in = new FileInputStream(file("update-key.p12"))) { store.load(in, password); }
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) store.getKey("update", password));
        signer.update(bytes);
        JSONObject response = new JSONObject(true);
        response.put("payload", Base64.getEncoder().encodeToString(bytes));
        response.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return response.toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
