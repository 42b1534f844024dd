/*
 * Stand-in for the letter-puzzle game's (001_part) puzzle server, a game's server that cannot be
 * had: a plain Java SE HTTP server on 127.0.0.1 that serves the puzzles of a data file
 * (stubs/puzzles.txt, one puzzle a line in the game's own form). The game reads its answers with
 * CardBattleScreen.parseResponse: KEY=value lines, each TYPE=7|8 line followed by puzzle lines.
 * - /PuzzleServer/Wheel2008.php?SN=<serial or NULL>&BKT=10: a pack of ten games of six puzzles
 *   (SN=<serial>, then TYPE=8 and six puzzles a game). A device with no serial (NULL) gets a new
 *   one of 32 characters; each pack goes on in the file where the last pack to that serial stopped.
 * - ...&BKT=0&GOTD=1: the puzzle of the day (SN, EXP=<day number>, TYPE=7 and four puzzles picked
 *   by the day).
 * - /PuzzleServer/xupsubno.php: the owner (subscriber) id, which the carrier's network would add
 *   to the request; there is none on this machine, so the body is empty.
 * Start: java -cp target/classes puzzle.PuzzleServer [port, default 80] [file, default stubs/puzzles.txt]
 */
package puzzle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PuzzleServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> puzzles = new ArrayList<>();
    private final Map<String, Integer> nextPuzzle = new HashMap<>();
    private final Random random = new Random();

    public PuzzleServer(int port, String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1))
            if (line.indexOf(';') > 0 && !line.startsWith("#"))
                puzzles.add(line);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PuzzleServer/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
            query.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
        StringBuilder body = new StringBuilder();
        int status = 200;
        if (path.endsWith("/xupsubno.php")) {
            // no owner id known here
        } else if (path.endsWith("/Wheel2008.php") && query.containsKey("SN")) {
            String serial = query.get("SN");
            if (serial.equals("NULL"))
                serial = String.format("%016x%016x", random.nextLong(), System.nanoTime());
            nextPuzzle.putIfAbsent(serial, 0);
            body.append("SN=").append(serial).append('\n');
            if ("1".equals(query.get("GOTD"))) {
                int day = (int) (System.currentTimeMillis() / 86400000L);
                body.append("EXP=").append(day).append("\nTYPE=7\n");
                appendPuzzles(body, day * 4, 4);
            } else {
                int next = nextPuzzle.get(serial);
                for (int game = 0; game < 10; game++) {
                    body.append("TYPE=8\n");
                    next = appendPuzzles(body, next, 6);
                }
                nextPuzzle.put(serial, next);
            }
        } else {
            status = 404;
            body.append("Missing PuzzleID\n");
        }
        System.out.println("puzzle server: " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // count puzzles from the file, going round from the start; returns where the next one is
    private int appendPuzzles(StringBuilder body, int from, int count) {
        for (int i = 0; i < count; i++)
            body.append(puzzles.get((from + i) % puzzles.size())).append('\n');
        return (from + count) % puzzles.size();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        PuzzleServer server = new PuzzleServer(port, args.length > 1 ? args[1] : "stubs/puzzles.txt");
        System.out.println("puzzle server stand-in on 127.0.0.1:" + port + " with " + server.puzzles.size() + " puzzles");
    }
}
