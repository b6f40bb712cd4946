/*
 * Stand-in for the licence (activation) server, for tests and local runs. It refuses every
 * key, always: any request gets 403 with a short reason and no Activation header.
 *
 * Run:  java stubs/LicenceStub.java [port]     (port 18081 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceStub {

    public static final String REFUSAL = "Key refused: this licence server stand-in accepts no key.";

    private LicenceStub() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        start(port);
        System.err.println("Licence server stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts the server on the loopback address (port 0: any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.err.println("refused " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI());
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }
}
