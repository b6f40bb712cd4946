/*
 * Tests camera scanning through ZXing. startCameraScan launches CaptureActivity for a result with
 * the caller's request code and a prompt. handleCameraResult turns an OK result intent into a
 * queued scan, which is read back through pollScan, getScanData, getScanType and getScanSource.
 * getCameraStatus combines the camera.any feature with the CAMERA permission.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: camera scan through the real ZXing (zxing-android-embedded). */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void scanThroughZxingQueuesTheResultAsACameraScan() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BsBridge.isZxingAvailable());
        assertTrue(BsBridge.startCameraScan(activity, 4711, "Point at a barcode"));
        ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4711, started.requestCode);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
                started.intent.getComponent().getClassName());
        assertEquals("Point at a barcode", started.intent.getStringExtra("PROMPT_MESSAGE"));

        Intent result = new Intent().putExtra("SCAN_RESULT", "https://example.com/item/7")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // An OK result carrying SCAN_RESULT returns 1. A cancel with a null intent returns 0 and
        // queues nothing, so exactly one scan is polled and the second pollScan is false.
        assertEquals(1, BsBridge.handleCameraResult(Activity.RESULT_OK, result));
        assertEquals(0, BsBridge.handleCameraResult(Activity.RESULT_CANCELED, null));
        assertTrue(BsBridge.pollScan());
        assertEquals("https://example.com/item/7",
                new String(BsBridge.getScanData(), StandardCharsets.UTF_8));
        assertEquals("QR_CODE", BsBridge.getScanType());
        // The queued entry is marked with SRC_CAMERA.
        assertEquals(BsBridge.SRC_CAMERA, BsBridge.getScanSource());
        assertFalse(BsBridge.pollScan());
    }

    @Test
    public void cameraStatusFollowsCameraAndPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no camera the status is "not available". With a camera but no permission it notes
        // the first-use prompt, and only after the grant is it plain "ready".
        shadowOf(activity.getPackageManager())
                .setSystemFeature("android.hardware.camera.any", false);
        assertEquals("not available", BsBridge.getCameraStatus(activity));
        shadowOf(activity.getPackageManager())
                .setSystemFeature("android.hardware.camera.any", true);
        assertEquals("ready (permission is asked on first use)",
                BsBridge.getCameraStatus(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("ready", BsBridge.getCameraStatus(activity));
    }
}
