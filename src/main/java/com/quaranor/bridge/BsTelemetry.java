/*
 * Queues Matomo tracking hits in a file under the app's files directory and posts them in bulk
 * from a background HandlerThread. init() must run first: it reads the endpoint and site ID from
 * string resources, loads or creates the visitor ID and starts the handler. Until then, and while
 * the tracker is disabled or unconfigured, every hit is dropped. pageview(), event() and fault()
 * build query strings, prefix a millisecond timestamp and the shared base parameters, and append
 * the line on the handler thread. At most one flush is pending at a time; it posts up to 50 lines
 * per request, removes lines only after a 2xx reply, and retries every five minutes after a
 * failure. File access is serialised on fileLock.
 */
package com.quaranor.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Self-contained Matomo tracker (HTTP Tracking API 1). Events and pageviews
 * are written to a local queue file and sent to the configured Matomo
 * endpoint in batches of up to 50 via Matomo's Bulk Tracking ({@code POST
 * /matomo.php} with a JSON body). Hits queued more than a minute (and less
 * than 23 h) before sending carry {@code cdt} (client-dated) so Matomo keeps
 * the first-seen time. Failed flushes (no connectivity) simply wait; the file
 * persists across restarts. Logs nothing itself.
 */
final class BsTelemetry {

  private static final String PREFS = "bs_telemetry";
  private static final int BATCH = 50;
  /**
   * Cap on stored lines; when it is exceeded the oldest lines are dropped first.
   */
  private static final int MAX_QUEUE = 1000;
  private static final long FLUSH_DELAY_MS = 3000;
  private static final long RETRY_MS = 5 * 60 * 1000;
  /**
   * Hits older than this are sent without cdt; see flush().
   */
  private static final long MAX_CDT_AGE_MS = 23L * 60 * 60 * 1000;
  private static final String QUEUE_FILE = "telemetry.queue";
  /**
   * Guards every read and write of the queue file, which the handler thread, setEnabled() and
   * queued() all touch.
   */
  private static final Object fileLock = new Object();

  private static volatile boolean enabled = true;
  private static volatile String version = "";
  private static volatile String edition = "";

  /**
   * Null until init(), and several methods treat it as the "initialised" check.
   */
  private static Context app;
  private static String endpoint = "";
  private static int siteId;
  private static String visitorId = "";
  /**
   * Cached prefix shared by every hit. base() rebuilds it lazily after setApp() clears it.
   */
  private static String baseParams = "";
  private static Handler handler;
  /**
   * Read and written only on the handler thread, so it needs no lock. It keeps at most one flush
   * runnable pending.
   */
  private static boolean flushScheduled;

  private BsTelemetry() {
  }

  /**
   * Synchronized, and returns early once app is set, so a repeated call neither rereads resources
   * nor starts a second thread.
   */
  static synchronized void init(Context c) {
    if (app != null) {
      return;
    }
    app = c.getApplicationContext();
    String url = resString(app, "matomo_url").trim();
    try {
      siteId = Integer.parseInt(resString(app, "matomo_site_id").trim());
    } catch (NumberFormatException e) {
      // A non-numeric site ID becomes 0, which leaves configured() false.
      siteId = 0;
    }
    endpoint = url.isEmpty() || url.endsWith(".php") ? url
            : url + (url.endsWith("/") ? "" : "/") + "matomo.php";
    SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    enabled = p.getBoolean("enabled", true);
    visitorId = p.getString("visitor", "");
    // Any stored ID that is not 16 characters long is replaced by 8 random bytes written as
    // lowercase hex, which gives 16 characters, and is then persisted.
    if (visitorId.length() != 16) {
      byte[] raw = new byte[8];
      new SecureRandom().nextBytes(raw);
      StringBuilder sb = new StringBuilder();
      for (byte b : raw) {
        sb.append(String.format(Locale.US, "%02x", b));
      }
      visitorId = sb.toString();
      p.edit().putString("visitor", visitorId).apply();
    }
    HandlerThread t = new HandlerThread("BsTelemetry");
    t.start();
    handler = new Handler(t.getLooper());
  }

  /** True when a tracking endpoint and site ID are set up. */
  static boolean configured() {
    return app != null && !endpoint.isEmpty() && siteId > 0;
  }

  static void setEnabled(boolean on) {
    if (app == null) {
      return;
    }
    enabled = on;
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
    // Disabling also deletes the stored queue under fileLock, and flush() stops sending once
    // enabled is false.
    if (!on) {
      synchronized (fileLock) {
        new File(app.getFilesDir(), QUEUE_FILE).delete();
      }
    }
  }

  /** Version line (edition only when not part of version). */
  static String appLabel() {
    // Example: version "2.1" with edition "beta" gives "2.1 beta", while version "2.1-beta" with
    // edition "beta" stays "2.1-beta".
    return edition.isEmpty() || version.contains(edition) ? version : version + " " + edition;
  }

  /** Queues a screen view (a Matomo action without event part). */
  static void pageview(String path, String title, boolean newVisit) {
    enqueue("action_name=" + enc(title) + "&url=" + enc("app://scanbridge/" + path)
            + (newVisit ? "&new_visit=1" : ""));
  }

  static void event(String category, String action, String name, double value) {
    StringBuilder q = new StringBuilder("e_c=").append(enc(cut(category, 100)))
            .append("&e_a=").append(enc(cut(action, 100)));
    if (name != null && !name.isEmpty()) {
      q.append("&e_n=").append(enc(cut(name, 250)));
    }
    if (!Double.isNaN(value)) {
      // Whole values are written without a fraction, so 3.0 is sent as "3" and 2.5 as "2.5". A NaN
      // value omits e_v entirely.
      q.append("&e_v=").append(value == Math.rint(value) ? String.valueOf((long) value)
              : String.valueOf(value));
    }
    q.append("&url=").append(enc("app://scanbridge/event/" + category));
    enqueue(q.toString());
  }

  /** Queues a crash/fault as a Matomo Crash Analytics hit (cra_*) plus an event. */
  static void fault(String type, String message, String stack, String context) {
    // context is dereferenced here, so callers pass an empty string rather than null when there is
    // none.
    String label = message + (context.isEmpty() ? "" : " [" + context + "]");
    event("Fault", type, label, Double.NaN);
    // Sent as a separate hit after the Fault event, with the message cut to 500 and the stack to
    // 6000 characters.
    enqueue("ca=1&cra=" + enc(cut(message, 500))
            + "&cra_tp=" + enc(type)
            + "&cra_st=" + enc(cut(stack, 6000))
            + "&cra_ct=" + enc(context)
            + "&url=" + enc("app://scanbridge/fault/" + type));
  }

  private static String cut(String s, int max) {
    if (s == null) {
      return "";
    }
    return s.length() > max ? s.substring(0, max) : s;
  }

  private static String enc(String s) {
    try {
      // URLEncoder writes spaces as "+". A literal plus is already encoded as %2B, so replacing
      // "+" with %20 only affects spaces.
      return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
    } catch (Exception e) {
      return "";
    }
  }

  private static String resString(Context c, String name) {
    try {
      int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
      // A missing resource gives id 0, which yields an empty string.
      return id == 0 ? "" : c.getString(id);
    } catch (Throwable t) {
      return "";
    }
  }

  private static String base() {
    // Built on first use, so it captures the user agent, locale, screen size and appLabel() at
    // that moment. Later changes appear only after setApp() clears the cache.
    if (baseParams.isEmpty()) {
      DisplayMetrics dm = app.getResources().getDisplayMetrics();
      String ua = System.getProperty("http.agent");
      baseParams = "idsite=" + siteId
              + "&rec=1&apiv=1&send_image=0"
              + "&_id=" + visitorId
              + "&ua=" + enc(ua == null ? "" : ua)
              + "&lang=" + enc(Locale.getDefault().toLanguageTag())
              + "&res=" + dm.widthPixels + "x" + dm.heightPixels
              + "&dimension1=" + enc(appLabel());
    }
    return baseParams;
  }

  private static void enqueue(final String query) {
    if (!configured() || !enabled) {
      return;
    }
    // The timestamp and base are taken on the caller's thread at queue time; flush() later uses
    // the timestamp to decide on cdt.
    final String line = System.currentTimeMillis() + "\t" + base() + "&" + query;
    handler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (fileLock) {
          List<String> lines = readQueue();
          lines.add(line);
          // Removes the oldest lines until at most MAX_QUEUE remain.
          while (lines.size() > MAX_QUEUE) {
            lines.remove(0);
          }
          writeQueue(lines);
        }
        // Each hit requests a flush in three seconds. If one is already pending this does nothing,
        // so a burst of hits goes out together.
        scheduleFlush(FLUSH_DELAY_MS);
      }
    });
  }

  /** Sends whatever is queued, in background, shortly. */
  static void flushSoon() {
    if (!configured() || !enabled) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Runs on the handler thread so that flushScheduled is touched only there. An already
        // pending flush, including a five-minute retry, is not brought forward.
        scheduleFlush(0);
      }
    });
  }

  private static void scheduleFlush(long delayMs) {
    if (flushScheduled) {
      return;
    }
    flushScheduled = true;
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Cleared before flushing so that a failed flush can schedule its own retry.
        flushScheduled = false;
        if (!flush()) {
          scheduleFlush(RETRY_MS);
        }
      }
    }, delayMs);
  }

  /** @return true when the queue is empty (sent or nothing to send). */
  private static boolean flush() {
    while (true) {
      List<String> lines;
      synchronized (fileLock) {
        lines = readQueue();
      }
      if (lines.isEmpty() || !enabled) {
        return true;
      }
      // Example: with 120 queued lines, requests carry 50, 50 and 20 lines, and the file is reread
      // between batches.
      int count = Math.min(BATCH, lines.size());
      StringBuilder json = new StringBuilder("{\"requests\":[");
      long now = System.currentTimeMillis();
      for (int i = 0; i < count; i++) {
        String line = lines.get(i);
        // readQueue() keeps only lines with a tab after the first character, so tab is always
        // positive here.
        int tab = line.indexOf('\t');
        long ts = 0;
        try {
          ts = Long.parseLong(line.substring(0, tab));
        } catch (Exception ignored) {
          // malformed: send as is
        }
        String query = line.substring(tab + 1);
        long age = now - ts;
        // ts is in milliseconds and cdt in seconds, so ts 1234567 gives cdt=1234. A hit under a
        // minute old or over 23 hours old is sent without cdt.
        if (ts > 0 && age < MAX_CDT_AGE_MS && age > 60000) {
          query += "&cdt=" + (ts / 1000);
        }
        if (i > 0) {
          json.append(',');
        }
        // Each request entry is the query prefixed with "?", escaped as a JSON string.
        json.append('"').append(jsonEscape("?" + query)).append('"');
      }
      json.append("]}");
      // Nothing is removed on failure, and the scheduling runnable retries later.
      if (!post(json.toString())) {
        return false;
      }
      // only now remove the sent prefix (the file may have changed meanwhile)
      synchronized (fileLock) {
        List<String> latest = readQueue();
        int drop = 0;
        // Drops only the leading lines that still equal the ones sent; if the file was cleared or
        // changed at its head meanwhile, fewer lines or none are dropped.
        while (drop < count && drop < latest.size() && latest.get(drop).equals(lines.get(drop))) {
          drop++;
        }
        writeQueue(latest.subList(drop, latest.size()));
      }
    }
  }

  private static boolean post(String body) {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(endpoint).openConnection();
      con.setConnectTimeout(15000);
      con.setReadTimeout(15000);
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      // The body length is known in advance, so it is sent with a fixed Content-Length instead of
      // chunked.
      con.setFixedLengthStreamingMode(data.length);
      try (OutputStream os = con.getOutputStream()) {
        os.write(data);
      }
      int code = con.getResponseCode();
      // Only a 2xx status counts as delivered.
      return code >= 200 && code < 300;
    } catch (Throwable t) {
      return false; // no connectivity or endpoint unreachable: queue persists
    } finally {
      if (con != null) {
        con.disconnect();
      }
    }
  }

  private static String jsonEscape(String s) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"':
        case '\\':
          out.append('\\').append(c);
          break;
        default:
          if (c < 0x20) {
            out.append(String.format(Locale.US, "\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    return out.toString();
  }

  /** Queue lines (tsMs \t query). Caller holds fileLock. */
  private static List<String> readQueue() {
    List<String> lines = new ArrayList<>();
    File f = new File(app.getFilesDir(), QUEUE_FILE);
    if (!f.exists()) {
      return lines;
    }
    try (BufferedReader br = new BufferedReader(
            new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) {
        // Lines without a tab after at least one character are skipped, so every returned line has
        // a timestamp field.
        if (line.indexOf('\t') > 0) {
          lines.add(line);
        }
      }
    } catch (Throwable ignored) {
      // damaged tail: use what was read
    }
    return lines;
  }

  private static void writeQueue(List<String> lines) {
    File f = new File(app.getFilesDir(), QUEUE_FILE);
    File tmp = new File(app.getFilesDir(), QUEUE_FILE + ".tmp");
    // Writes to a temporary file and renames it over the queue, so a failed write leaves the old
    // queue untouched.
    try (OutputStream os = new FileOutputStream(tmp)) {
      for (String line : lines) {
        os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } catch (Throwable t) {
      return;
    }
    // If the rename fails, the old file is deleted and the rename is tried once more.
    if (!tmp.renameTo(f)) {
      f.delete();
      tmp.renameTo(f);
    }
  }

  // ---- diagnostics ----

  static int queued() {
    // Returns 0 before init().
    if (app == null) {
      return 0;
    }
    synchronized (fileLock) {
      return readQueue().size();
    }
  }

  static String endpoint() {
    return endpoint;
  }

  static boolean isEnabled() {
    return enabled;
  }

  /** Sets the version/edition sent as dimension1. */
  static void setApp(String v, String e) {
    version = v == null ? "" : v;
    edition = e == null ? "" : e;
    // Clearing the cache makes the next hit rebuild base() with the new dimension1.
    baseParams = ""; // rebuild with dimension1
  }

  static int site() {
    return siteId;
  }

  static String visitor() {
    return visitorId;
  }
}
