/*
 * Keeps the app process alive by running a foreground service whose ongoing notification shows a
 * caller-supplied title and body. start() stores the title and text in static fields and asks the
 * system to start the service. onStartCommand() then builds the notification from those fields,
 * promotes the service to the foreground and sets running. update() changes the text but reposts
 * only while running is true; otherwise the new text waits for the next build. onDestroy() clears
 * running, and stop() only requests the stop.
 */
package com.quaranor.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Background mode: runs an ongoing notification so Android keeps the process
 * alive.
 */
public final class BsService extends Service {

  private static final String CHANNEL_ID = "status";
  private static final int NOTIFICATION_ID = 7701;
  /**
   * Set only after startForeground succeeds and cleared in onDestroy, so update() reposts only
   * when a foreground notification exists.
   */
  private static volatile boolean running;
  private static volatile String title = "";
  private static volatile String text = "";

  /** Starts (or updates) the foreground service. Returns true on success. */
  static boolean start(Context c, String notificationTitle, String body) {
    // The fields are written before the start request so that build() in onStartCommand sees the
    // new values; null becomes an empty string.
    title = notificationTitle == null ? "" : notificationTitle;
    text = body == null ? "" : body;
    Intent i = new Intent(c, BsService.class);
    try {
      // Any Throwable from the start request, for example when the system refuses it, makes the
      // method return false.
      if (Build.VERSION.SDK_INT >= 26) {
        c.startForegroundService(i);
      } else {
        c.startService(i);
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Updates the notification text of a running service. */
  static void update(Context c, String body) {
    // A null or unchanged body returns early, so an identical notification is never reposted.
    if (body == null || body.equals(text)) {
      return;
    }
    text = body;
    if (!running) {
      return; // picked up by build() once the service starts
    }
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting under the same NOTIFICATION_ID replaces the foreground notification instead of
      // adding a second one.
      nm.notify(NOTIFICATION_ID, build(c));
    } catch (Throwable ignored) {
      // best effort
    }
  }

  static void stop(Context c) {
    try {
      c.stopService(new Intent(c, BsService.class));
    } catch (Throwable ignored) {
      // best effort
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // On API 26 and later, a notification built with CHANNEL_ID needs this channel, so it is
    // created before any foreground start.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
              BsBridge.str(this, "service_channel", "Background status"),
              NotificationManager.IMPORTANCE_LOW);
      ch.setDescription(BsBridge.str(this, "service_channel_info",
              "Shown while the app runs in the background: connection state and buffered records"));
      ch.setShowBadge(false);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
              .createNotificationChannel(ch);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification n = build(this);
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        // From API 34 startForeground takes a foreground service type; the special-use type is
        // passed.
        startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIFICATION_ID, n);
      }
      // Reached only when startForeground did not throw; on failure the service stops itself and
      // running is left unchanged.
      running = true;
    } catch (Throwable t) {
      // foreground start not allowed: stay quiet
      stopSelf();
    }
    // With START_NOT_STICKY the system does not recreate the service after the process is killed,
    // so a new start() call is needed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    super.onDestroy();
  }

  private static Notification build(Context c) {
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(c, CHANNEL_ID)
            : new Notification.Builder(c);
    // getIdentifier returns 0 when no drawable of that name exists, and the app icon is used
    // instead.
    int icon = c.getResources().getIdentifier("ic_stat_scan", "drawable", c.getPackageName());
    b.setSmallIcon(icon != 0 ? icon : c.getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE);
    if (Build.VERSION.SDK_INT < 26) {
      b.setPriority(Notification.PRIORITY_LOW);
    }
    if (Build.VERSION.SDK_INT >= 31) {
      // On API 31 and later this asks for the notification to be shown at once rather than after
      // the system's usual delay.
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    // tapping the notification opens the app
    Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    if (open != null) {
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
      // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 0.
      PendingIntent pi = PendingIntent.getActivity(c, 0, open,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.setContentIntent(pi);
    }
    return b.build();
  }

  static boolean isRunning() {
    return running;
  }
}
