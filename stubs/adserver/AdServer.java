// Stand-in for the app's ad server, which can't be had here. It answers the ad-list call with the
// ads in ads.json beside this file and serves the placeholder banner images that they name.
// Start it alone from the project root, after `mvn -B test-compile`:
//   java -cp target/classes adserver.AdServer
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AdServer {

    /** The port that Constants.URI_ENDPOINT names. */
    public static final int PORT = 18089;

    private static final Path DIR = Paths.get("stubs", "adserver");

    /** The form fields of the last call, as they arrived. */
    public static volatile Map<String, String> lastForm;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api", AdServer::answer);
        server.createContext("/images/", AdServer::image);
        server.start();
        return server;
    }

    /** Only the ad-list action succeeds; any other answers a failure. */
    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] nameValue = field.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        lastForm = form;
        System.out.println("ad server: call " + form);
        String body = "adlist".equals(form.get("action"))
                ? "{\"result\":\"success\",\"data\":" + Files.readString(DIR.resolve("ads.json")) + "}"
                : "{\"result\":\"failure\",\"data\":[]}";
        send(exchange, 200, "application/json", body.getBytes(UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName() + "");
        if (file.toString().endsWith(".png") && Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("ad server: listening on http://localhost:" + PORT + "/api");
    }
}
