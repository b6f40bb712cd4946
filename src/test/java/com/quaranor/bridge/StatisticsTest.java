package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.MatomoStub;

/** Job 10: statistics reach the Matomo stand-in (build.properties points at 127.0.0.1:18080). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final List<List<String>> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer() throws Exception {
        server = MatomoStub.start(18080, requests::add);
    }

    /** Lets the telemetry thread's delayed flush come due, then waits for it. */
    private static void passTime(Duration duration) throws InterruptedException {
        Thread.sleep(300);
        ShadowSystemClock.advanceBy(duration);
        Thread.sleep(1500);
    }

    private static boolean has(List<String> hits, String... parts) {
        for (String hit : hits) {
            boolean all = true;
            for (String part : parts) {
                all &= ("&" + hit + "&").contains("&" + part + "&");
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startAndTrackedEventGoOutInOneBulkRequest() throws Exception {
        startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.appStart(activity, true, "");
        BsBridge.track("Scan", "Camera", "QR code", 2);
        BsBridge.flushStatistics();
        passTime(Duration.ofSeconds(4));

        assertEquals(1, requests.size());
        List<String> hits = requests.get(0);
        String id = "_id=" + BsTelemetry.visitor();
        assertTrue(has(hits, "idsite=1", id, "action_name=Start", "new_visit=1"));
        assertTrue(has(hits, "idsite=1", id, "e_c=App", "e_a=Start"));
        assertTrue(has(hits, "idsite=1", id, "e_c=Scan", "e_a=Camera", "e_n=QR%20code", "e_v=2"));
        assertEquals(0, BsTelemetry.queued());
    }

    @Test
    public void optingOutDropsTheQueue() throws Exception {
        startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.appStart(activity, true, "");
        BsBridge.track("Scan", "Camera", "", -1);
        Thread.sleep(300);
        BsBridge.setStatistics(false);
        BsBridge.flushStatistics();
        passTime(Duration.ofSeconds(4));

        assertTrue(requests.isEmpty());
        assertEquals(0, BsTelemetry.queued());
    }

    @Test
    public void queueWaitsOnDiskWhileTheEndpointIsDown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.appStart(activity, true, "");
        passTime(Duration.ofSeconds(4));
        int queued = BsTelemetry.queued();
        assertTrue(queued >= 2);

        startServer();
        passTime(Duration.ofMinutes(5));
        assertEquals(1, requests.size());
        assertEquals(queued, requests.get(0).size());
        assertEquals(0, BsTelemetry.queued());
    }
}
