/*
 * Tests background mode and the notification permission. startBackground only records a start of
 * BsService under Robolectric, so the test builds the service from that intent and runs
 * onStartCommand itself. The running service must be in the foreground with a declared type and an
 * ongoing notification. updateBackground changes that notification's text, and stopBackground
 * followed by onDestroy clears isBackgroundRunning. The permission request must happen once only,
 * even across activities.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Job 7: background mode. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void serviceRunsInTheForegroundWithItsNotification() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());
        assertTrue(BsBridge.startBackground(activity, "Scanner bridge", "Connected"));
        Intent started = app.getNextStartedService();
        assertEquals(BsService.class.getName(), started.getComponent().getClassName());
        // Robolectric records startService without running it, so create and startCommand stand in
        // for Android here.
        ServiceController<BsService> service =
                Robolectric.buildService(BsService.class, started).create().startCommand(0, 1);
        assertTrue(BsBridge.isBackgroundRunning());
        int declared = activity.getPackageManager().getServiceInfo(
                started.getComponent(), 0).getForegroundServiceType();
        int used = service.get().getForegroundServiceType();
        // The type used must be nonzero and every bit of it must be declared for the service in
        // the manifest.
        assertTrue(used != 0 && (declared & used) == used);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Scanner bridge", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(activity.getResources().getIdentifier("ic_stat_scan", "drawable",
                activity.getPackageName()), shown.getSmallIcon().getResId());

        BsBridge.updateBackground(activity, "3 records buffered");
        NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The updated text is read back from the notification posted under id 7701.
        assertEquals("3 records buffered", shadowOf(nm).getNotification(7701).extras
                .getString(Notification.EXTRA_TEXT));

        BsBridge.stopBackground(activity);
        assertEquals(BsService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
        // isBackgroundRunning is checked only after onDestroy has run.
        service.destroy();
        assertFalse(BsBridge.isBackgroundRunning());
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.requestNotificationPermission(first);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.requestNotificationPermission(second);
        // A second activity sees no request, so the "already asked" state outlives the first
        // activity.
        assertNull(shadowOf(second).getLastRequestedPermission());
    }
}
