/*
 * Tests the diagnostics screen. openDiagnostics starts BsDiagActivity from the app activity with a
 * label. The report is built on a background thread and read back by clicking "Copy report" and
 * reading the clipboard, or sent on through a share chooser. The screen also logs incoming key
 * events, and its scan button uses whichever software trigger is known. FaultsTest reuses open and
 * report.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the diagnostics screen. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Asserts that the started intent names BsDiagActivity, then builds the screen from that
     * intent so its extras reach the activity.
     */
    static BsDiagActivity open() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.openDiagnostics(app, true, 150, "Test app 2.0");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BsDiagActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BsDiagActivity.class, intent).setup().get();
    }

    /**
     * Finds the button by its label, clicks it, and idles the main looper so the work it posted,
     * such as clipboard writes and toasts, has run.
     */
    private static void click(Activity activity, String label) {
        Views.find(activity.getWindow().getDecorView(), Button.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The report, once its thread has handed it to the screen. */
    static String report(Activity activity) throws InterruptedException {
        // Up to 200 tries of 50 ms, about 10 seconds. Each try idles the looper so the report
        // thread's handoff can run, and the "== SYSTEM PROPERTIES" header counts as the sign of a
        // finished report.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String clip = copied(activity);
            if (clip.contains("== SYSTEM PROPERTIES")) {
                return clip;
            }
            Thread.sleep(50);
        }
        return "";
    }

    private static String copied(Activity activity) {
        click(activity, "Copy report");
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void reportHoldsItsSectionsAndIsCopiedAndShared() throws Exception {
        BsDiagActivity screen = open();
        String report = report(screen);
        assertTrue(report.startsWith("Scanner diagnostics - "));
        assertTrue(report.contains("Intents (newest first):"));
        String[] sections = {"APP", "DEVICE", "PLATFORM", "STATISTICS", "FAULTS (newest first)",
            "SCANNER SOFTWARE", "SCANNER-RELATED APPS", "INPUT DEVICES", "USB DEVICES (HOST)",
            "SERIAL / HID DEVICE NODES", "CAMERAS", "SYSTEM PROPERTIES"};
        // at moves forward after each match, so every section header must appear after the one
        // before it, which enforces the order in the list.
        int at = 0;
        for (String section : sections) {
            int next = report.indexOf("\n== " + section + "\n", at);
            assertTrue(section, next > at);
            at = next;
        }
        // The label passed to openDiagnostics appears on a line of its own.
        assertTrue(report.contains("\nTest app 2.0\n"));
        assertTrue(report.contains("Package: com.quaranor.bridge 1.0, target API 34"));
        assertEquals("Report copied", ShadowToast.getTextOfLatestToast());

        click(screen, "Share report");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("== SCANNER SOFTWARE"));
    }

    @Test
    public void quickKeysFromOneDeviceBecomeOneTypedWord() {
        BsDiagActivity screen = open();
        for (int code : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_1}) {
            // Each letter comes from device 7 with scan code 30. Enter follows with scan code 28.
            screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 30));
            screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 7, 30));
        }
        screen.dispatchKeyEvent(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0, 7, 28));
        // Advancing the clock by a second lets the grouped key presses be written out as one typed
        // word.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String live = copied(screen);
        int typed = live.indexOf("typed \"ab1\" from \"device 7\"");
        int enter = live.indexOf("key " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ENTER)
                + " (66), scan code 28, from \"device 7\"");
        // Both lines must be present, and the test expects the Enter line before the typed word in
        // the copied text.
        assertTrue(live, typed > 0 && enter > 0 && enter < typed);
    }

    @Test
    public void scanButtonUsesTheSoftTriggerOrSaysThereIsNone() {
        BsDiagActivity screen = open();
        click(screen, "Scan (software trigger)");
        // With no trigger known, the button only shows a toast telling the user to use the
        // hardware key.
        assertEquals("No software trigger on this device: press the scanner's trigger key",
                ShadowToast.getTextOfLatestToast());

        BsBridge.registerScanReceiver(screen, "", "", "");
        // An OPEN_SUCCESS broadcast from the scan engine makes a trigger available, and the button
        // then sends TRIGGER_DOWN as its latest broadcast.
        ScanInputTest.send(screen, new Intent("com.bartec.scanengine.action.OPEN_SUCCESS"));
        click(screen, "Scan (software trigger)");
        List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
        assertEquals("com.bartec.scanengine.action.TRIGGER_DOWN",
                sent.get(sent.size() - 1).getAction());
    }
}
