/*
 * Serves a device page from a local HTTP server and checks NetworkReachability against it. A page
 * that answers counts as reachable on a plausible network. The demo check follows the /demo/
 * context. Once the server stops, the device is unreachable but still plausible, while a loopback
 * address is not plausible at all.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/** Runs inside the isolated network namespace, where the test serves a device page itself. */
class NetworkReachabilityTest {

    /**
     * Only the URL varies between the checks; every other device field is fixed.
     */
    private static DeviceInfo device(String url) {
        return new DeviceInfo("", "Velobox7", "", "7", url, "3.4.0", "Velobox", "", "", "");
    }

    @Test
    void deviceThatAnswersIsReachableAndOneThatDoesNotIsOffline() throws Exception {
        // Binds to the LAN address rather than loopback, since the last assertion shows a loopback
        // URL is judged implausible.
        String ip = DiscoverySessionTest.lanAddress().getHostAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(ip, 0), 0);
        server.createContext("/", exchange -> {
            // The root answers HEAD with 405 and anything else with 200, so the reachable
            // assertion must hold even though HEAD is refused. Paths under /demo/ get 404 here,
            // and this is what the demo check sees once the /demo/ context is removed.
            int status = exchange.getRequestURI().getPath().startsWith("/demo/") ? 404
                    : "HEAD".equals(exchange.getRequestMethod()) ? 405 : 200;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        // HttpServer picks the longest matching context, so while this one exists every /demo/
        // path gets 200 and never reaches the root handler.
        server.createContext("/demo/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, which is read back here to build the URL.
        String url = "http://" + ip + ":" + server.getAddress().getPort() + "/";
        try {
            NetworkReachability.ReachabilityResult answering = NetworkReachability.checkVelobox(device(url));
            assertTrue(answering.isReachable() && answering.isNetworkPlausible());
            assertTrue(NetworkReachability.checkDemo(device(url)).isReachable());
            server.removeContext("/demo/");
            assertFalse(NetworkReachability.checkDemo(device(url)).isReachable());
        } finally {
            server.stop(0);
        }
        // After stop(0) nothing listens on the port, so the device is silent, yet its address is
        // still on a plausible network.
        NetworkReachability.ReachabilityResult silent = NetworkReachability.checkVelobox(device(url));
        assertFalse(silent.isReachable());
        assertTrue(silent.isNetworkPlausible());
        assertFalse(NetworkReachability.checkVelobox(device("http://127.0.0.1:1/")).isNetworkPlausible());
    }
}
