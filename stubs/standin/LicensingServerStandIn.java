package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the online licensing server (system property snap.licensing.server.url, also the
 * customer-portal licence servlet), which this repository does not hold. It always refuses: every
 * request, whatever its method or path, is answered with HTTP 403 and
 * {"granted":false,"message":"License refused by the licensing server stand-in."}. It grants
 * nothing, in no mode and with no setting.
 *
 * <p>
 * Start: {@code java -cp target/test-classes standin.LicensingServerStandIn [port]} (default 8081,
 * localhost only), then run with {@code -Dsnap.licensing.server.url=http://localhost:8081/}.
 * </p>
 */
public final class LicensingServerStandIn {
    private static final byte[] REFUSAL =
            "{\"granted\":false,\"message\":\"License refused by the licensing server stand-in.\"}"
                    .getBytes(StandardCharsets.UTF_8);

    private LicensingServerStandIn() {
    }

    /**
     * Starts the stand-in on the loopback address; port 0 picks a free port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                in.readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // A HEAD reply carries the status and headers only.
                boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
                exchange.sendResponseHeaders(403, head ? -1 : REFUSAL.length);
                if (!head) {
                    out.write(REFUSAL);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = start(port);
        System.out.println("Licensing server stand-in refusing every request on http://localhost:"
                + server.getAddress().getPort() + "/");
    }
}
