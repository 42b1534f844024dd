/*
 * Stand-in for the letter-puzzle game's (001_part) subscription (licence) server, which cannot be
 * had: a plain Java SE HTTP server on 127.0.0.1. SubscriptionClient asks it
 * GET <url>?instanceIdentifier=<id>&ownerIdentifier=<id> and reads SUCCESS: (full game) or
 * FAILURE:<CODE>:. This stand-in knows no subscription and always refuses, never SUCCESS:: with
 * NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER, NO_OWNERIDENTIFIER or NO_INSTANCEIDENTIFIER when an id is
 * missing or empty, else INVALID_OWNERIDENTIFIER (no subscriber has that owner id).
 * Start: java -cp target/classes licence.LicenceServer [port, default 8004]
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer implements HttpHandler {
    private final HttpServer server;
    private volatile int requests;

    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The number of licence requests answered. */
    public int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
        boolean instance = has(query, "instanceIdentifier"), owner = has(query, "ownerIdentifier");
        String answer = !instance && !owner ? "FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:"
                : !owner ? "FAILURE:NO_OWNERIDENTIFIER:"
                : !instance ? "FAILURE:NO_INSTANCEIDENTIFIER:" : "FAILURE:INVALID_OWNERIDENTIFIER:";
        requests++;
        System.out.println("licence request " + requests + ": " + answer);
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // the parameter is there with a value
    private static boolean has(String query, String name) {
        int at = query.indexOf("&" + name + "=");
        return at >= 0 && query.charAt(at + name.length() + 2) != '&';
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8004;
        new LicenceServer(port);
        System.out.println("licence stand-in on 127.0.0.1:" + port + ", refusing every request");
    }
}
