/*
 * Runs an HTTP receiver on a free local port and points the metrics config at it. It then checks
 * that one form-encoded report arrives right after start and a second after 15 minutes of ticks.
 * When opt-out is true, nothing arrives.
 */
package net.albenor.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetricsLiteTest extends PluginTest {

    private final List<String> reports = new CopyOnWriteArrayList<>();
    private HttpServer receiver;

    @Before
    public void listen() throws Exception {
        // Port 0 lets the system choose a free port, which configure reads back into the url key.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/report", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 answers 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void close() {
        receiver.stop(0);
    }

    private void configure(boolean optOut) throws Exception {
        write("plugins/PluginMetrics/config.yml", "opt-out: " + optOut, "guid: test-guid",
                "url: http://127.0.0.1:" + receiver.getAddress().getPort() + "/report");
    }

    @Test
    public void reportsAtOnceAndEveryFifteenMinutes() throws Exception {
        configure(false);
        start("1.20.1");
        type("join 198.51.100.4 Alice");
        // The report task is scheduled with no delay, so one tick is enough for the first post.
        tick(1);
        // players=1 is Alice. The server string is URL-encoded, with spaces as + and parentheses
        // and colon as percent codes.
        assertEquals(List.of("plugin=GreatFireWall&version=1.0&server=StandIn+%28MC%3A+1.20.1%29&players=1&guid=test-guid"), reports);
        tick(15 * 60 * 20);
        assertEquals(2, reports.size());
    }

    @Test
    public void reportsNothingWhenOptedOut() throws Exception {
        configure(true);
        start("1.20.1");
        tick(1);
        assertTrue(reports.isEmpty());
    }
}
