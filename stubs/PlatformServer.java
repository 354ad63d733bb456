/*
 * Stand-in for the platform's servers, https://platform.example and https://updates.example, which
 * can't be had here. One HTTPS server on 127.0.0.1:443 answers both names from its own folders; a
 * hosts file and a trust store holding its self-signed certificate point the app at it.
 * updates.example: /app/versione describes the newest AstraPlatform-<version>-Android.apk in the
 * update folder (version from the name, size and sha256 from the bytes); /app/scarica/android
 * serves it. platform.example: pages (.html) from the site folder inline, any other file as an
 * attachment to a request that carries the session cookie. What is missing is a 404.
 * Run: java stubs/PlatformServer.java <keystore.p12> <password> <site folder> <update folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Optional;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
    static final String APK = "AstraPlatform-([0-9]+)\\.([0-9]+)\\.([0-9]+)-Android\\.apk";

    public static void main(String[] a) throws Exception {
        char[] password = a[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(a[0]))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Path site = Path.of(a[2]).toAbsolutePath().normalize(), updates = Path.of(a[3]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            try {
                String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
                if (host.equals("updates.example")) updates(x, updates); else site(x, site);
            } catch (Exception e) {
                send(x, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally { x.close(); }
        });
        server.start();
        System.out.println("PlatformServer: https://platform.example and https://updates.example on 127.0.0.1:443");
    }

    /** The newest update by its three-part version, compared part by part as numbers. */
    static Optional<Path> newest(Path folder) throws Exception {
        if (!Files.isDirectory(folder)) return Optional.empty();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.getFileName().toString().matches(APK)).max(Comparator.comparing(
                    (Path p) -> Long.parseLong(part(p, 1))).thenComparing(p -> Long.parseLong(part(p, 2))).thenComparing(p -> Long.parseLong(part(p, 3))));
        }
    }

    static String part(Path p, int i) { return p.getFileName().toString().replaceFirst(APK, "$" + i); }

    static void updates(HttpExchange x, Path folder) throws Exception {
        String path = x.getRequestURI().getPath();
        Optional<Path> apk = newest(folder);
        if (apk.isEmpty()) { send(x, 404, "text/plain", new byte[0]); return; }
        byte[] bytes = Files.readAllBytes(apk.get());
        String name = apk.get().getFileName().toString();
        if (path.equals("/app/versione")) {
            String version = part(apk.get(), 1) + "." + part(apk.get(), 2) + "." + part(apk.get(), 3);
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            String json = "{\"android\":{\"version\":\"" + version + "\",\"filename\":\"" + name + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + bytes.length + "}}";
            send(x, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/app/scarica/android")) {
            x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
            send(x, 200, "application/vnd.android.package-archive", bytes);
        } else send(x, 404, "text/plain", new byte[0]);
    }

    static void site(HttpExchange x, Path root) throws Exception {
        Path file = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) { send(x, 404, "text/plain", new byte[0]); return; }
        if (file.toString().endsWith(".html")) { send(x, 200, "text/html; charset=utf-8", Files.readAllBytes(file)); return; }
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || cookie.isBlank()) { send(x, 403, "text/plain", new byte[0]); return; }
        String type = Files.probeContentType(file);
        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        send(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
