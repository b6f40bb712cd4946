/*
 * Drives the BARTEC/Pixavi scan engine through BsBridge on a Robolectric activity and checks which
 * engine actions it broadcasts, read back from the application shadow's record of sent broadcasts.
 * The test expects the engine to be opened at both vendors and the soft trigger to stay
 * unavailable until an OPEN_SUCCESS answer arrives. After that, a press sends TRIGGER_DOWN, and a
 * second press, an arriving scan or 5 s without either sends TRIGGER_UP. The `seen` counter makes
 * each sent() call return only what came after the previous call, so assertions must call it in
 * step with the actions.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the BARTEC/Pixavi Scan Engine and its soft trigger. */
@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {

    /**
     * Pixavi prefix for both the action names and the extra keys of the faked engine answers.
     */
    private static final String PIXAVI = "com.pixavi.scanengine";

    private Activity activity;
    /**
     * Index into the shadow's growing broadcast list where the next sent() call starts reading; it
     * only moves forward.
     */
    private int seen;

    /** Scan Engine actions sent since the last call, without their prefix. */
    private List<String> sent() {
        // The list also holds the broadcasts the test itself sends through ScanInputTest.send;
        // those carry no CLIENT_PACKAGE extra, so the filter below drops them.
        List<Intent> all = shadowOf(activity.getApplication()).getBroadcastIntents();
        List<String> actions = new ArrayList<>();
        for (Intent intent : all.subList(seen, all.size())) {
            // Regex cut from ".action." to the end, e.g.
            // "com.pixavi.scanengine.action.TRIGGER_DOWN" gives "com.pixavi.scanengine", whose
            // extra key is then "com.pixavi.scanengine.extra.CLIENT_PACKAGE".
            String prefix = intent.getAction().replaceAll("\\.action\\..*", "");
            if (activity.getPackageName().equals(
                    intent.getStringExtra(prefix + ".extra.CLIENT_PACKAGE"))) {
                // Shortens the action for the assertions, e.g.
                // "com.pixavi.scanengine.action.TRIGGER_DOWN" becomes "com.pixavi TRIGGER_DOWN".
                actions.add(intent.getAction().replace(".scanengine.action.", " "));
            }
        }
        seen = all.size();
        return actions;
    }

    @Test
    public void openTriggerAndRelease() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers with empty custom action and extra names; the receiver must exist so the faked
        // engine answers below reach BsBridge.
        BsBridge.registerScanReceiver(activity, "", "", "");
        BsBridge.openScanEngine(activity);
        // Opening addresses both vendors before either has answered, BARTEC first.
        assertEquals(List.of("com.bartec OPEN", "com.pixavi OPEN"), sent());
        assertFalse(BsBridge.isSoftTriggerAvailable());
        // Before any OPEN_SUCCESS a press fails and sends nothing, which the next sent() confirms
        // by returning only TRIGGER_DOWN.
        assertFalse(BsBridge.softTrigger(activity));

        // The Pixavi answer enables the trigger, and its VERSION extra 3 shows up in the status
        // text.
        ScanInputTest.send(activity, new Intent(PIXAVI + ".action.OPEN_SUCCESS")
                .putExtra(PIXAVI + ".extra.VERSION", 3));
        assertTrue(BsBridge.isSoftTriggerAvailable());
        assertEquals("Pixavi Scan Engine (SDK v3)", BsBridge.getScannerStatus(activity));

        // second press releases
        assertTrue(BsBridge.softTrigger(activity));
        assertEquals(List.of("com.pixavi TRIGGER_DOWN"), sent());
        assertTrue(BsBridge.softTrigger(activity));
        assertEquals(List.of("com.pixavi TRIGGER_UP"), sent());

        // a scan's arrival releases
        BsBridge.softTrigger(activity);
        // A scan arriving while the trigger is down makes BsBridge send TRIGGER_UP by itself, and
        // the data is still queued for pollScan.
        ScanInputTest.send(activity, new Intent(PIXAVI + ".action.SCANNED_DATA_AVAILABLE")
                .putExtra(PIXAVI + ".extra.EXTRA_SCANNED_DATA", "PX-42"));
        assertEquals(List.of("com.pixavi TRIGGER_DOWN", "com.pixavi TRIGGER_UP"), sent());
        assertTrue(BsBridge.pollScan());
        assertEquals("PX-42", new String(BsBridge.getScanData()));

        // 5 s release
        BsBridge.softTrigger(activity);
        // 4900 ms after the press the trigger is still down; another 200 ms (5100 ms in all)
        // passes the 5 s limit and TRIGGER_UP goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(List.of("com.pixavi TRIGGER_DOWN"), sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("com.pixavi TRIGGER_UP"), sent());

        // Release also goes to both vendors and makes the trigger unavailable again.
        BsBridge.releaseScanEngine(activity);
        assertEquals(List.of("com.bartec RELEASE", "com.pixavi RELEASE"), sent());
        assertFalse(BsBridge.isSoftTriggerAvailable());
    }
}
