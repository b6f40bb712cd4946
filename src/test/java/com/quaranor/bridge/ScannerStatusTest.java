/*
 * Checks that getScannerStatus reports the strongest sign of a scanner seen so far: nothing gives
 * "", an installed BARTEC engine package gives an install note, then a vendor scan broadcast, a
 * DataWedge version reply and an engine OPEN_SUCCESS each replace the text before. A second test
 * checks that the event log keeps only the 40 newest entries, newest first, with control
 * characters written as hex escapes.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: scanner status and event log. */
@RunWith(RobolectricTestRunner.class)
public class ScannerStatusTest {

    @Test
    public void statusNamesTheStrongestSignOfAScanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.registerScanReceiver(activity, "", "", "");
        assertEquals("", BsBridge.getScannerStatus(activity));

        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.bartec.scanengine";
        // Only the package record is installed; the engine has not answered, hence "no answer
        // yet".
        shadowOf(activity.getPackageManager()).installPackage(engine);
        assertEquals("BARTEC Scan Engine installed, no answer yet",
                BsBridge.getScannerStatus(activity));

        // A scan on a vendor's own action outranks the installed package; the extra key "barocode"
        // is kept as written.
        ScanInputTest.send(activity, new Intent("urovo.rcv.message").putExtra("barocode", "U1"));
        assertEquals("intent urovo.rcv.message", BsBridge.getScannerStatus(activity));

        Bundle version = new Bundle();
        version.putString("DATAWEDGE", "8.0");
        // The DataWedge version reply arrives as a Bundle under RESULT_GET_VERSION_INFO, and its
        // "DATAWEDGE" value becomes the status.
        ScanInputTest.send(activity, new Intent("com.symbol.datawedge.api.RESULT_ACTION")
                .putExtra("com.symbol.datawedge.api.RESULT_GET_VERSION_INFO", version));
        assertEquals("DataWedge 8.0", BsBridge.getScannerStatus(activity));

        ScanInputTest.send(activity, new Intent("com.bartec.scanengine.action.OPEN_SUCCESS")
                .putExtra("com.bartec.scanengine.extra.VERSION", 2));
        assertEquals("BARTEC Scan Engine (SDK v2)", BsBridge.getScannerStatus(activity));
    }

    @Test
    public void eventLogKeepsTheNewestFortyWithControlCharactersShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.registerScanReceiver(activity, "com.example.SCAN", "code", "");
        for (int i = 0; i < 45; i++) {
            ScanInputTest.send(activity, new Intent("com.example.SCAN").putExtra("code", "#" + i + "\u001d"));
        }
        String[] lines = BsBridge.getEventLog().split("\n");
        assertEquals(40, lines.length);
        assertTrue(lines[0], lines[0].endsWith("received com.example.SCAN {code=\"#44\\x1D\"}"));
        assertTrue(lines[39], lines[39].endsWith("{code=\"#5\\x1D\"}"));
    }
}
