/*
 * Checks that scanner broadcasts received after registerScanReceiver come out of pollScan one at a
 * time, in arrival order, with data, type and source readable after each poll. The inputs cover
 * the configured custom action with its data and type extras, a built-in vendor action, a
 * byte-array payload, and a broadcast lacking the data extra, which gives no scan. After
 * unregistering, later broadcasts are ignored.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: scanner broadcasts come out of pollScan in order. */
@RunWith(RobolectricTestRunner.class)
public class ScanInputTest {

    /**
     * Idling the main looper runs the receiver before returning, so callers can assert right away;
     * the other scanner tests reuse this.
     */
    static void send(Activity activity, Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsBecomeScansInOrder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BsBridge.registerScanReceiver(activity, "com.example.SCAN", "code", "kind"));

        send(activity, new Intent("com.example.SCAN").putExtra("code", "4006381333931")
                .putExtra("kind", "EAN13"));
        // A vendor action that was not configured is still taken; its scan has an empty type.
        send(activity, new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "N-1"));
        // Bytes with control characters, 0x02 and 0x1D, must come back from getScanData unchanged.
        send(activity, new Intent("com.example.SCAN").putExtra("code", new byte[] {0x02, 'A', 0x1D}));
        // No "code" extra, so no scan: the third poll is the last that succeeds.
        send(activity, new Intent("com.example.SCAN").putExtra("other", "ignored"));

        assertTrue(BsBridge.pollScan());
        assertEquals("4006381333931", new String(BsBridge.getScanData(), StandardCharsets.UTF_8));
        assertEquals("EAN13", BsBridge.getScanType());
        assertEquals(BsBridge.SRC_SCANNER, BsBridge.getScanSource());
        assertTrue(BsBridge.pollScan());
        assertEquals("N-1", new String(BsBridge.getScanData(), StandardCharsets.UTF_8));
        assertEquals("", BsBridge.getScanType());
        assertTrue(BsBridge.pollScan());
        assertArrayEquals(new byte[] {0x02, 'A', 0x1D}, BsBridge.getScanData());
        assertFalse(BsBridge.pollScan());
        // With nothing left, getScanData gives an empty array, not null.
        assertEquals(0, BsBridge.getScanData().length);

        BsBridge.unregisterScanReceiver();
        send(activity, new Intent("com.example.SCAN").putExtra("code", "late"));
        assertFalse(BsBridge.pollScan());
    }
}
