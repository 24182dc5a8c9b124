// Stand-in for the licence server (a server that can't be had here). It always refuses:
// an activation code is never found and a token is never valid. Standard library only.
// Run: java -Djavax.net.ssl.keyStore=<p12> -Djavax.net.ssl.keyStorePassword=<pw> stubs/LicenseServer.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class LicenseServer {
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"\\\\]{1,100})\"");

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", LicenseServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        String path = exchange.getRequestURI().getPath();
        if (post && path.equals("/api/v1/activate")) {
            Matcher code = CODE.matcher(body);
            if (code.find() && !code.group(1).isBlank()) answer(exchange, 404, "license_not_found");
            else answer(exchange, 400, "bad_code");
        } else if (post && path.equals("/api/v1/validate")) {
            answer(exchange, 401, "invalid_token");
        } else {
            answer(exchange, 404, "not_found");
        }
    }

    private static void answer(HttpExchange exchange, int status, String error) throws IOException {
        byte[] bytes = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
