/*
 * Stand-in for the Matomo statistics server, for tests and local runs: not Matomo.
 * It takes what BsTelemetry sends, Matomo's bulk tracking: POST .../matomo.php with the
 * JSON body {"requests":["?idsite=1&rec=1&...", ...]}. Every hit of a well-formed request
 * is recorded as one line (its query string) and the answer is 200; anything else gets 400.
 *
 * Run:  java stubs/MatomoStub.java [port] [hits-file]
 * (port 18080 by default, as in build.properties; hits go to standard output by default)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class MatomoStub {

    private MatomoStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        PrintStream out = args.length > 1
                ? new PrintStream(new FileOutputStream(args[1], true), true, "UTF-8") : System.out;
        start(port, hits -> hits.forEach(out::println));
        System.err.println("Matomo stand-in on http://127.0.0.1:" + port + "/matomo.php");
    }

    /** Starts the server on the loopback address; each well-formed request's hits go to sink. */
    public static HttpServer start(int port, Consumer<List<String>> sink) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            List<String> hits = null;
            if ("POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/matomo.php")) {
                hits = parse(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
            }
            String answer = hits == null ? "{\"status\":\"error\"}"
                    : "{\"status\":\"success\",\"tracked\":" + hits.size() + ",\"invalid\":0}";
            if (hits != null) {
                sink.accept(hits);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(hits == null ? 400 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * The hits (queries without '?') of {"requests":["?...", ...]}; null unless the body is
     * exactly that, with at least one hit, each carrying idsite and rec=1.
     */
    static List<String> parse(String body) {
        Json in = new Json(body);
        List<String> hits = new ArrayList<>();
        if (!in.take('{') || !"requests".equals(in.string()) || !in.take(':') || !in.take('[')) {
            return null;
        }
        do {
            String hit = in.string();
            if (hit == null || !hit.startsWith("?") || !validHit(hit.substring(1))) {
                return null;
            }
            hits.add(hit.substring(1));
        } while (in.take(','));
        return in.take(']') && in.take('}') && in.end() ? hits : null;
    }

    private static boolean validHit(String query) {
        boolean site = false;
        boolean rec = false;
        for (String pair : query.split("&")) {
            site |= pair.matches("idsite=[0-9]+");
            rec |= pair.equals("rec=1");
        }
        return site && rec;
    }

    /** Just enough JSON: punctuation and strings, white space skipped. */
    private static final class Json {
        private final String s;
        private int pos;

        Json(String s) {
            this.s = s;
        }

        private void space() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean take(char c) {
            space();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        boolean end() {
            space();
            return pos == s.length();
        }

        /** A string literal, unescaped; null if none stands here. */
        String string() {
            if (!take('"')) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= s.length()) {
                    return null;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'u':
                        if (pos + 4 > s.length()) {
                            return null;
                        }
                        try {
                            out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException bad) {
                            return null;
                        }
                        pos += 4;
                        break;
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case '"': case '\\': case '/': out.append(e); break;
                    default: return null;
                }
            }
            return null;
        }
    }
}
