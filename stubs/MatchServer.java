// Stand-in for the match server, which is not part of this project: it serves the three endpoints
// that network.GetDataService calls from the files in a data folder, and the images they name.
// details.jsonl holds one row a line; /details?offset=&limit= returns that slice of the lines.
// Run: java stubs/MatchServer.java stubs/data 8080
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class MatchServer {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = data.resolve(path.substring(1) + (path.equals("/tabs") || path.equals("/messages") ? ".json" : "")).normalize();
            byte[] body = null;
            if (path.equals("/details")) {
                String query = exchange.getRequestURI().getQuery() + "&offset=0&limit=10";
                List<String> rows = Files.readAllLines(data.resolve("details.jsonl"));
                rows.removeIf(String::isBlank);
                int offset = Math.min(Integer.parseInt(query.replaceFirst(".*?offset=(\\d+).*", "$1")), rows.size());
                int end = Math.min(rows.size(), offset + Integer.parseInt(query.replaceFirst(".*?limit=(\\d+).*", "$1")));
                body = ("[" + String.join(",", rows.subList(offset, end)) + "]").getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith(data) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Match server on http://localhost:" + port + "/ serving " + data);
    }
}
