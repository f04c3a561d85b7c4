// Stand-in du cloud (serveur d'envoi) et du serveur audio, injoignables ici : HTTPS sur
// 127.0.0.1:443, JDK seul. Les noms d'hôte du code y mènent par
// -Djdk.net.hosts.file=stubs/cloud/hosts et le keystore que le build fait avec keytool.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Range chaque envoi multipart (champ {@code file}) sous {@code uploads/<chemin>/<nom>},
 * sert {@code GET /audio/mp3/<nom>} depuis {@code audio/} (404 si absent) et répond 200
 * à tout le reste. Un envoi qui ne peut être rangé est refusé (500).
 */
public final class CloudServer {

    private static final Pattern FILE_PART = Pattern.compile(
            "name=\"file\"; filename=\"([^\"]+)\"");

    private final Path uploads;
    private final Path audio;

    private CloudServer(Path uploads, Path audio) {
        this.uploads = uploads;
        this.audio = audio;
    }

    /** Démarre le serveur avec le keystore {@code keyStore} (mot de passe {@code password}). */
    public static HttpsServer start(Path uploads, Path audio, String keyStore, String password)
            throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CloudServer cloud = new CloudServer(uploads, audio);
        server.createContext("/", exchange -> {
            try {
                cloud.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                store(path, exchange.getRequestBody().readAllBytes(),
                        exchange.getRequestHeaders().getFirst("Content-Type"));
            } catch (IOException | RuntimeException e) {
                answer(exchange, 500, "envoi refusé : " + e);
                return;
            }
            answer(exchange, 200, "OK");
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/audio/mp3/")) {
            Path file = audio.resolve(path.substring("/audio/mp3/".length())).normalize();
            if (!file.startsWith(audio) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "introuvable");
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        } else {
            answer(exchange, 200, "OK");
        }
    }

    /** Extrait la partie {@code file} du corps multipart et l'écrit sous son chemin. */
    private void store(String path, byte[] body, String contentType) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher part = FILE_PART.matcher(text);
        if (!part.find()) {
            throw new IOException("pas de champ 'file'");
        }
        int start = text.indexOf("\r\n\r\n", part.end()) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        Path target = uploads.resolve(path.substring(1)).resolve(part.group(1)).normalize();
        Files.createDirectories(target.getParent());
        Files.write(target, Arrays.copyOfRange(body, start, end));
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
