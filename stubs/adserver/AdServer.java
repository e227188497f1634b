/*
 * Stand-in ad server. The real ad server can't be had here; this small JDK-only server lets the SDK's own
 * code run end to end on this machine. It computes nothing for the SDK: it answers bids with the inventory
 * files its operator wrote and serves files.
 *
 *   POST /rk/bid        -> <folder>/<adslot[0].adslot_type>.json with a fresh "id" and "{server}" replaced
 *                          by this server's address; no file: {"id":..,"result":1,"ads":[]} (no ad)
 *   GET  any other path -> the file under <folder>, else 200 empty; logged on stdout as "HIT <path>?<query>"
 *
 * Run: java stubs/adserver/AdServer.java <folder> <port>
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {

    private static final Pattern ADSLOT_TYPE = Pattern.compile("\"adslot_type\"\\s*:\\s*(\\d+)");

    private final File folder;
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public AdServer(File folder) {
        this.folder = folder;
    }

    public AdServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> hits() {
        return hits;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/rk/bid")) {
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Matcher type = ADSLOT_TYPE.matcher(request);
            File inventory = new File(folder, (type.find() ? type.group(1) : "none") + ".json");
            String answer = inventory.isFile()
                    ? new String(Files.readAllBytes(inventory.toPath()), StandardCharsets.UTF_8).replace("{server}", getUrl())
                    : "{\"result\":1,\"ads\":[]}";
            body = answer.replaceFirst("\\{", "{\"id\":\"" + UUID.randomUUID() + "\",").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            String hit = path + (query == null ? "" : "?" + query);
            hits.add(hit);
            System.out.println("HIT " + hit);
            File file = new File(folder, path);
            body = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())
                    ? Files.readAllBytes(file.toPath()) : new byte[0];
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("ad server at " + server.getUrl() + ", bid path /rk/bid");
    }
}
