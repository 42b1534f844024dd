/*
 * Stand-in for the bowling game's subscription (billing) service, which cannot be had: a plain
 * Java SE HTTP server on 127.0.0.1. It reads the game's binary request (UTF service "ContentService",
 * int version, UTF request "SUBSCRIPTION", int, int, UTF language) and answers "not subscribed"
 * (int -20). Only a test's own call to subscribeUntil makes it answer a subscription (status 0,
 * then int, 3 UTF, int tiers, long, int grace period, long next assure time).
 * Start: java -cp target/classes billing.BowlingSubscriptionService [port, default 8002]
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

public class BowlingSubscriptionService implements HttpHandler {
    public static final int NOT_SUBSCRIBED = -20;

    private final HttpServer server;
    private volatile long subscribedUntil;
    private volatile int requests;

    public BowlingSubscriptionService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For a test only: answer that the subscription holds until this time (server clock). */
    public void subscribeUntil(long time) {
        subscribedUntil = time;
    }

    /** The number of subscription requests answered. */
    public int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int status = 400;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            String service = in.readUTF();
            in.readInt(); // version
            String request = in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF(); // language
            if ("POST".equals(exchange.getRequestMethod()) && "ContentService".equals(service)
                    && "SUBSCRIPTION".equals(request)) {
                DataOutputStream out = new DataOutputStream(body);
                boolean subscribed = subscribedUntil > System.currentTimeMillis();
                if (!subscribed) {
                    out.writeInt(NOT_SUBSCRIBED);
                } else {
                    out.writeInt(0);
                    out.writeInt(0);
                    out.writeUTF("");
                    out.writeUTF("");
                    out.writeUTF("");
                    out.writeInt(1); // tiers
                    out.writeLong(System.currentTimeMillis());
                    out.writeInt(0); // grace period
                    out.writeLong(subscribedUntil);
                }
                status = 200;
                requests++;
                System.out.println("subscription request " + requests + ": "
                        + (subscribed ? "subscribed" : "not subscribed"));
            }
        } catch (IOException e) {
            // not the game's request: 400
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8002;
        new BowlingSubscriptionService(port);
        System.out.println("bowling subscription stand-in on 127.0.0.1:" + port + ", answering not subscribed");
    }
}
