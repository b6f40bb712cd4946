/*
 * Tests the DataWedge integration. Commands go out as broadcasts with action API+"ACTION",
 * addressed to the DataWedge package. Replies and notifications are fed back through
 * ScanInputTest.send to the receiver that setUp registers. Presence and the soft trigger depend on
 * a version reply, and configureDataWedge's three SET_CONFIG commands are summed up by
 * getLastDataWedgeResult from the replies that match their identifiers.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: Zebra DataWedge. */
@RunWith(RobolectricTestRunner.class)
public class DataWedgeTest {

    private static final String API = "com.symbol.datawedge.api.";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before each test because every DataWedge reply below arrives through this
        // receiver.
        BsBridge.registerScanReceiver(activity, "com.example.SCAN", "", "");
    }

    /**
     * Collects the commands from every broadcast the application sent, and asserts that each one
     * names the DataWedge package explicitly.
     */
    private List<Intent> sentToDataWedge() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals(API + "ACTION")) {
                assertEquals("com.symbol.datawedge", intent.getPackage());
                sent.add(intent);
            }
        }
        return sent;
    }

    private void receive(String action, String key, Bundle bundle) {
        ScanInputTest.send(activity, new Intent(API + action).putExtra(key, bundle));
    }

    /**
     * RESULT_INFO is added only when given, so success replies carry none.
     */
    private void result(String id, String result, Bundle info) {
        Intent intent = new Intent(API + "RESULT_ACTION").putExtra("COMMAND_IDENTIFIER", id)
                .putExtra("RESULT", result);
        if (info != null) {
            intent.putExtra("RESULT_INFO", info);
        }
        ScanInputTest.send(activity, intent);
    }

    @Test
    public void versionAnswerMakesItPresentAndGivesTheSoftTrigger() {
        BsBridge.queryDataWedge(activity);
        List<Intent> sent = sentToDataWedge();
        // A query sends exactly two commands, in this order: a version request, then a
        // registration for SCANNER_STATUS notifications.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).hasExtra(API + "GET_VERSION_INFO"));
        Bundle registration = sent.get(1).getBundleExtra(API + "REGISTER_FOR_NOTIFICATION");
        assertEquals("SCANNER_STATUS", registration.getString(API + "NOTIFICATION_TYPE"));
        // Until a version reply arrives, DataWedge counts as absent and softTrigger returns false.
        assertFalse(BsBridge.isDataWedgePresent());
        assertFalse(BsBridge.softTrigger(activity));

        Bundle version = new Bundle();
        version.putString("DATAWEDGE", "11.2.49");
        receive("RESULT_ACTION", API + "RESULT_GET_VERSION_INFO", version);
        assertTrue(BsBridge.isDataWedgePresent());
        // The status is "DataWedge " plus the reported version. A SCANNER_STATUS notification then
        // appends its STATUS in lower case, so WAITING becomes ", waiting".
        assertEquals("DataWedge 11.2.49", BsBridge.getScannerStatus(activity));

        Bundle status = new Bundle();
        status.putString("NOTIFICATION_TYPE", "SCANNER_STATUS");
        status.putString("STATUS", "WAITING");
        receive("NOTIFICATION_ACTION", API + "NOTIFICATION", status);
        assertEquals("DataWedge 11.2.49, waiting", BsBridge.getScannerStatus(activity));

        assertTrue(BsBridge.softTrigger(activity));
        List<Intent> all = sentToDataWedge();
        // The trigger is the newest command sent, with TOGGLE_SCANNING as its value.
        assertEquals("TOGGLE_SCANNING",
                all.get(all.size() - 1).getStringExtra(API + "SOFT_SCAN_TRIGGER"));
    }

    @Test
    public void configureSendsThreeCommandsAndAFailureStaysUntilANewBarcodeResult() {
        BsBridge.configureDataWedge(activity, "Bridge", "com.example.SCAN");
        List<Intent> sent = sentToDataWedge();
        assertEquals(3, sent.size());
        // Commands go out in the order barcode, intent, keystroke, each with its own BS_
        // identifier and the same profile name.
        String[] ids = {"BS_BARCODE", "BS_INTENT", "BS_KEYSTROKE"};
        String[] plugins = {"BARCODE", "INTENT", "KEYSTROKE"};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], sent.get(i).getStringExtra("COMMAND_IDENTIFIER"));
            Bundle config = sent.get(i).getBundleExtra(API + "SET_CONFIG");
            assertEquals("Bridge", config.getString("PROFILE_NAME"));
            assertEquals(plugins[i], config.getBundle("PLUGIN_CONFIG").getString("PLUGIN_NAME"));
        }
        // Only the intent plugin carries the scan action that was passed in.
        assertEquals("com.example.SCAN", sent.get(1).getBundleExtra(API + "SET_CONFIG")
                .getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST").getString("intent_action"));
        // Before any reply the result is a waiting placeholder.
        assertEquals("sent, waiting for DataWedge...", BsBridge.getLastDataWedgeResult());

        result("BS_BARCODE", "SUCCESS", null);
        assertEquals("BARCODE SUCCESS", BsBridge.getLastDataWedgeResult());
        Bundle info = new Bundle();
        info.putString("RESULT_CODE", "PLUGIN_NOT_SUPPORTED");
        result("BS_INTENT", "FAILURE", info);
        result("BS_KEYSTROKE", "SUCCESS", null);
        result("OTHER_APP", "SUCCESS", null);
        // After the FAILURE, neither the later keystroke SUCCESS nor a reply with a foreign
        // identifier replaces it. The failure text adds RESULT_INFO as key=value.
        assertEquals("INTENT FAILURE RESULT_CODE=PLUGIN_NOT_SUPPORTED",
                BsBridge.getLastDataWedgeResult());
        result("BS_BARCODE", "SUCCESS", null);
        // A new barcode result does replace the failure.
        assertEquals("BARCODE SUCCESS", BsBridge.getLastDataWedgeResult());
    }
}
