package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.MatomoStub;

/** Job 10: statistics reach the Matomo stand-in (build.properties points at 127.0.0.1:18080). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * The server's handler thread adds while the test thread reads, so a copy-on-write list avoids
     * concurrent modification.
     */
    private final List<List<String>> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void newProcess() throws Exception {
        Host.forgetApp(BsTelemetry.class);
    }

    @After
    public void stopServer() {
        // Null when a test fails before starting the server; stopping at once frees port 18080 for
        // the next test.
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer() throws Exception {
        server = MatomoStub.start(18080, requests::add);
    }

    /** Once the queue holds `queued` hits, lets the delayed flush come due. */
    private static void passTime(int queued, Duration duration) throws InterruptedException {
        // Host.await gives up silently after 10 s, so a wrong count still advances the clock and
        // shows up in a later assertion.
        Host.await(() -> BsTelemetry.queued() == queued);
        ShadowSystemClock.advanceBy(duration);
    }

    private static boolean has(List<String> hits, String... parts) {
        for (String hit : hits) {
            boolean all = true;
            for (String part : parts) {
                // Wrapping both in '&' makes each part match a whole pair, so "e_v=2" does not
                // match "e_v=20"; all parts must sit in the same hit.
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
        // appStart plus one track leave nine hits queued before the 4 s advance lets the flush
        // run.
        passTime(9, Duration.ofSeconds(4));
        Host.await(() -> !requests.isEmpty());

        assertEquals(1, requests.size());
        List<String> hits = requests.get(0);
        // All hits of the visit must carry the same visitor id.
        String id = "_id=" + BsTelemetry.visitor();
        assertTrue(has(hits, "idsite=1", id, "action_name=Start", "new_visit=1"));
        assertTrue(has(hits, "idsite=1", id, "e_c=App", "e_a=Start"));
        // The space in "QR code" arrives URL-encoded as %20.
        assertTrue(has(hits, "idsite=1", id, "e_c=Scan", "e_a=Camera", "e_n=QR%20code", "e_v=2"));
        assertTrue(has(hits, "e_c=Platform", "e_a=Type", "e_n=phone"));
        assertEquals(0, BsTelemetry.queued());

        // platform events go once a day
        BsBridge.appStart(activity, true, "");
        // A second start on the same day queues only two hits and no Platform event.
        passTime(2, Duration.ofSeconds(4));
        Host.await(() -> requests.size() > 1);
        assertEquals(2, requests.size());
        assertTrue(has(requests.get(1), "e_c=App", "e_a=Start"));
        assertFalse(has(requests.get(1), "e_c=Platform", "e_a=Type", "e_n=phone"));
    }

    @Test
    public void optingOutDropsTheQueue() throws Exception {
        startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.appStart(activity, true, "");
        BsBridge.track("Scan", "Camera", "", -1);
        // Waits until the nine hits are queued, so opting out has something to drop.
        Host.await(() -> BsTelemetry.queued() == 9);
        BsBridge.setStatistics(false);
        BsBridge.flushStatistics();
        passTime(0, Duration.ofSeconds(4));
        // Extra half second for any stray request to reach the server before asserting that none
        // came.
        Thread.sleep(500);

        assertTrue(requests.isEmpty());
        assertEquals(0, BsTelemetry.queued());
    }

    @Test
    public void queueWaitsOnDiskWhileTheEndpointIsDown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // left by an earlier run: hits queued 2 min and 2 days ago
        long minutesAgo = System.currentTimeMillis() - 120_000;
        long daysAgo = System.currentTimeMillis() - 2 * 86_400_000L;
        try (FileWriter queue = new FileWriter(new File(activity.getFilesDir(), "telemetry.queue"))) {
            queue.write(minutesAgo + "\tidsite=1&rec=1&e_c=Old&e_a=Minutes\n"
                    + daysAgo + "\tidsite=1&rec=1&e_c=Old&e_a=Days\n");
        }
        // No server runs yet, so the flush fails and every hit must stay queued.
        BsBridge.appStart(activity, true, "");
        for (int i = 0; i < 50; i++) {
            BsBridge.track("Scan", "Scanner", "", i);
        }
        // 2 hits from the file, 8 from appStart and 50 tracked make 60.
        passTime(60, Duration.ofSeconds(4));
        Thread.sleep(500);
        assertEquals(60, BsTelemetry.queued());

        // the retry comes 5 min later, in batches of 50
        startServer();
        // Advancing 5 minutes brings the retry, now with the server up.
        passTime(60, Duration.ofMinutes(5));
        Host.await(() -> requests.size() > 1);
        // 60 hits go out as one batch of 50 and one of 10.
        assertEquals(2, requests.size());
        assertEquals(50, requests.get(0).size());
        assertEquals(10, requests.get(1).size());
        // The 2-minute-old hit gains cdt in whole seconds (minutesAgo / 1000, truncated); the
        // 2-day-old hit and the fresh ones get none.
        assertEquals("idsite=1&rec=1&e_c=Old&e_a=Minutes&cdt=" + minutesAgo / 1000,
                requests.get(0).get(0));
        assertEquals("idsite=1&rec=1&e_c=Old&e_a=Days", requests.get(0).get(1));
        assertFalse(requests.get(0).get(2).contains("cdt="));
        // The last tracked hit, e_v=49, lands in the second batch, so queue order is kept.
        assertTrue(has(requests.get(1), "e_c=Scan", "e_a=Scanner", "e_v=49"));
        assertEquals(0, BsTelemetry.queued());
    }
}
