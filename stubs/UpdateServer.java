/*
 * Stand-in for the update server (BuildConfig.REPO_RAW_URL), which can't be had here; the app reaches it as its
 * HTTP proxy. Run: java stubs/UpdateServer.java PORT FOLDER, FOLDER holding releases named <name>-<version>.apk.
 * /update/build_plugin.php answers {"versionName": "<the highest version>"}, /update/release/<file> the file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UpdateServer {

    private static final Pattern RELEASE = Pattern.compile(".+-(\\d+(?:\\.\\d+)*)\\.apk");

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/update/build_plugin.php", exchange -> {
            Optional<String> newest = newestVersion(folder);
            send(exchange, newest.map(v -> ("{\"versionName\": \"" + v + "\"}").getBytes(StandardCharsets.UTF_8)).orElse(null));
        });
        server.createContext("/update/release/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
            send(exchange, Files.isRegularFile(file) ? Files.readAllBytes(file) : null);
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + args[0] + ", releases from " + folder);
    }

    private static Optional<String> newestVersion(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> RELEASE.matcher(file.getFileName().toString()))
                    .filter(Matcher::matches)
                    .map(matcher -> matcher.group(1))
                    .max(UpdateServer::compareVersions);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
