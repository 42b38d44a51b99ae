package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad networks' servers and CDNs: a loopback HTTP server that serves the files
 * of a folder the run chooses (bids, config, web app, images, APKs, videos) for GET and POST,
 * honours Range, prints each request and answers 404 for what the folder lacks. In served text
 * files (.json, .html, .js, .txt) the word {{server}} becomes this server's own address, so the
 * URLs inside them lead back here.
 */
public class StandInServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;

    private final HttpServer server;

    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return address() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(line);
        System.out.println("[stand-in server] " + line);
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (file.getName().matches(".*\\.(json|html|js|txt)")) {
            data = new String(data, StandardCharsets.UTF_8).replace("{{server}}", address())
                    .getBytes(StandardCharsets.UTF_8);
        }
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(matcher.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = end - start + 1;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, start, length);
        }
    }
}
