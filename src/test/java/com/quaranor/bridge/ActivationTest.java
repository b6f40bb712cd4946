/*
 * Tests the activation features of BsBridge. activationRequest runs off the test thread, and its
 * answer is polled through activationResult as three newline-separated fields.
 * showActivationDialog builds an AlertDialog: its positive button hands the typed key to
 * activationInput, which gives it out once, and activationStatus then enables, disables or
 * dismisses that dialog. getDeviceId and copyText are checked against Robolectric's secure
 * settings and clipboard.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.LicenceStub;

/** Job 12: activation request and dialog. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /**
     * Polls up to 100 times with 100 ms sleeps, so it waits about 10 seconds. An empty string
     * means no result yet, and on timeout it returns "" so the assertion fails instead of hanging.
     */
    private static String awaitResult() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String result = BsBridge.activationResult();
            if (!result.isEmpty()) {
                return result;
            }
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void licenceServerRefusalComesBackAsStatusActivationAndReason() throws Exception {
        HttpServer server = LicenceStub.start(0);
        try {
            // The stub was started on port 0, so the URL must be built from the port it actually
            // bound.
            BsBridge.activationRequest("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/activate?key=ABCD-1234", "bridge-test");
            // The expected result is status 403, then 0, then the stub's refusal body, one per
            // line.
            assertEquals("403\n0\n" + LicenceStub.REFUSAL, awaitResult());
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void unreachableServerGivesMinusOne() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a free port with no listener, so
        // the request gets its connection refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        BsBridge.activationRequest("http://127.0.0.1:" + port + "/activate", "bridge-test");
        // The limit of 3 keeps any newlines inside the third field in that field.
        String[] result = awaitResult().split("\n", 3);
        assertEquals("-1", result[0]);
        assertEquals("0", result[1]);
        assertTrue(result[2], result[2].startsWith("ConnectException"));
    }

    @Test
    public void dialogHandsBackTheKeyAndFollowsTheStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.showActivationDialog(activity, "Activate", "Enter your key", "XXXX-XXXX",
                "Activate", "Buy", "https://example.com/buy", "Close", "Try the demo", false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText key = Views.find(dialog.getWindow().getDecorView(), EditText.class, null);
        key.setText("ABCD-1234");

        // Before the click nothing has been entered. After the click the key is returned once, and
        // the second read is empty again, so reading consumes it.
        assertEquals("", BsBridge.activationInput());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("ABCD-1234", BsBridge.activationInput());
        assertEquals("", BsBridge.activationInput());

        // Status changes reach the dialog through the main looper, so it is idled before each
        // check. BUSY disables both the button and the key field.
        BsBridge.activationStatus("Checking...", BsActivation.BUSY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertFalse(key.isEnabled());

        // ERROR leaves the dialog open and enables input again, so the user can retry.
        BsBridge.activationStatus("Key refused", BsActivation.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(key.isEnabled());

        // DONE dismisses the dialog.
        BsBridge.activationStatus("", BsActivation.DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deviceIdIsStableAndTextIsCopied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        // With an ANDROID_ID set, the id is "android|" followed by that value.
        assertEquals("android|a1b2c3d4e5f60718", BsBridge.getDeviceId(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // An empty ANDROID_ID makes it mint a "uuid-" id, and the next call returns the same
        // value, so the minted id is kept.
        String minted = BsBridge.getDeviceId(activity);
        assertTrue(minted, minted.startsWith("android|uuid-"));
        assertEquals(minted, BsBridge.getDeviceId(activity));

        assertTrue(BsBridge.copyText(activity, "Device ID", minted));
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(minted, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
