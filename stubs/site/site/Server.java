/* Stand-in for the post sites and their media hosts: an HTTPS server on this machine that answers
 * with the files a run or test puts in a folder, named by host and path. */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves `folder/<host>/<path>`, or `<path>?<query>` where a file of that name exists, and a path
 * ending in "/" as its `index.html`. A file `<path>.redirect` beside it answers 301 to the address
 * it holds. Ranges "bytes=a-b" and "bytes=a-" get 206, and `If-Range` with another validator gets
 * the whole file. Anything else is 404.
 */
public final class Server implements AutoCloseable {
    private static final String PASSWORD = "stand-in";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;
    private final HttpsServer server;

    private Server(File folder) throws Exception {
        this.folder = folder;
        var keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(certificate())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        var context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        // The app's addresses carry no port, so the stand-in answers on 443.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts serving `folder`; the JVM must resolve the hosts through `jdk.net.hosts.file`. */
    public static Server start(File folder) throws Exception {
        return new Server(folder);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Makes, once, a certificate naming every host of the hosts file and makes this JVM trust it.
     * Must run before the JVM's first TLS connection.
     */
    private static synchronized File certificate() throws IOException, InterruptedException {
        var store = new File("target", "site.p12").getAbsoluteFile();
        if (!store.isFile()) {
            var names = new ArrayList<String>();
            for (var line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file")))) {
                if (line.startsWith("#") || line.isBlank()) continue;
                var words = line.trim().split("\\s+");
                for (var name : Arrays.asList(words).subList(1, words.length)) names.add("dns:" + name);
            }
            var keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=site stand-in", "-ext", "SAN=" + String.join(",", names),
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return store;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            var host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            var path = exchange.getRequestURI().getRawPath();
            var file = new File(new File(folder, host), path.endsWith("/") ? path + "index.html" : path);
            var query = exchange.getRequestURI().getRawQuery();
            if (query != null && new File(file.getPath() + "?" + query).isFile()) file = new File(file.getPath() + "?" + query);
            var redirect = new File(file.getPath() + ".redirect");
            if (redirect.isFile()) {
                exchange.getResponseHeaders().set("Location", Files.readString(redirect.toPath(), StandardCharsets.UTF_8).trim());
                exchange.sendResponseHeaders(301, -1);
                return;
            }
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            var total = file.length();
            var tag = "\"" + total + "-" + file.lastModified() + "\"";
            var headers = exchange.getResponseHeaders();
            var type = URLConnection.guessContentTypeFromName(file.getName());
            headers.set("Content-Type", type == null ? "application/octet-stream" : type);
            headers.set("ETag", tag);
            long start = 0, end = total - 1;
            var code = 200;
            var range = exchange.getRequestHeaders().getFirst("Range");
            var validator = exchange.getRequestHeaders().getFirst("If-Range");
            Matcher asked = range == null ? null : RANGE.matcher(range);
            if (asked != null && asked.matches() && (validator == null || validator.equals(tag))) {
                start = Long.parseLong(asked.group(1));
                if (!asked.group(2).isEmpty()) end = Math.min(end, Long.parseLong(asked.group(2)));
                if (start > end) {
                    headers.set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
                code = 206;
            }
            var length = end - start + 1;
            exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(start);
                var buffer = new byte[8192];
                for (long left = length; left > 0; ) {
                    var read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
        }
    }
}
