/*
 * Captures faults into report files and a shared history file, and forwards each one to
 * BsTelemetry.fault. install must run first: it sets the application context that the other entry
 * points check, fixes the exit-reason baseline and chains a default handler that writes a
 * java-<time>.txt file before passing the crash on. On a later run, collect() drains those files
 * and any pascal- files on a background thread. On API 30 and up it then reads system exit records
 * newer than the baseline, skipping crashes already covered by files. Every fault goes through
 * report(), which prepends a record to history.txt, keeps the newest 25 and forwards it; native
 * crashes on API 31 and up are summarized by a small protobuf reader over the tombstone.
 */
package com.quaranor.bridge;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Own crash capture.
 *
 * <p>Two kinds of fault are captured:
 * <ul>
 *   <li>Java: a default UncaughtExceptionHandler writes a report to disk,
 *       then the previous handler still runs so the process dies normally.</li>
 *   <li>Native and other process exits: Android keeps these in ApplicationExitInfo;
 *       on a later run they are read, native crashes with their tombstone, and
 *       stored as readable reports.</li>
 * </ul>
 *
 * <p>Everything lands in filesDir/faults/ and is passed on to BsTelemetry.fault.
 */
final class BsFaults {

  /**
   * SharedPreferences file holding the exitChecked baseline and the version and edition stored by
   * the last collect.
   */
  private static final String PREFS = "bs_faults";
  /**
   * history.txt keeps the new record plus at most 24 older ones.
   */
  private static final int MAX_HISTORY = 25;
  /**
   * Longer details are cut to 3000 characters and get "\n..." appended.
   */
  private static final int MAX_DETAILS = 3000;

  // Exit code of the Pascal runtime for an unhandled exception
  private static final int PASCAL_UNHANDLED_EXIT = 217;

  /**
   * Makes collectNow runs wait for one another when collect is called more than once, so two
   * threads never read and delete the same files together.
   */
  private static final Object collectLock = new Object();
  /**
   * Keys of the form "where|class" already reported by caught in this process.
   */
  private static final Set<String> caughtSeen = new HashSet<>();
  /**
   * Handler that was set before install; it is called after the report is written, so the process
   * still ends the usual way.
   */
  private static Thread.UncaughtExceptionHandler previous;
  /**
   * volatile because setApp writes these while the crash handler and the collect thread read them.
   */
  private static volatile String version = "";
  private static volatile String edition = "";
  /**
   * Non-null once install has run; caught, collect, history and historyCount return early while it
   * is null.
   */
  private static Context app;

  private BsFaults() {}

  /**
   * The mkdirs result is not checked, so the File is returned whether or not the directory could
   * be made.
   */
  static File dir(Context context) {
    File d = new File(context.getFilesDir(), "faults");
    d.mkdirs();
    return d;
  }

  /** Installs the Java crash handler. Older reports are not read here; that is collect(). */
  static synchronized void install(Context context) {
    // A second call does nothing, so the handler is never chained onto itself.
    if (app != null) return;
    app = context.getApplicationContext();
    // Baseline for exit reasons: exits from before the first install are not reported.
    // Set exactly once, right at the first install.
    SharedPreferences p = prefs();
    // Zero means no baseline was ever stored.
    if (p.getLong("exitChecked", 0) == 0) {
      p.edit().putLong("exitChecked", System.currentTimeMillis()).apply();
    }
    // Until setApp supplies current values, the crash handler reports the last stored version and
    // edition.
    version = p.getString("version", "");
    edition = p.getString("edition", "");
    previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread t, Throwable e) {
        try {
          writeJavaFault(t, e);
        } catch (Throwable ignored) {
        }
        if (previous != null) {
          previous.uncaughtException(t, e); // let the previous handler end the process as usual
        } else {
          // With no earlier handler the process is killed directly; System.exit only runs if
          // killProcess returns.
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(10);
        }
      }
    });
  }

  private static SharedPreferences prefs() {
    return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Example: version "1.4" and edition "free" give "1.4 free"; version "1.4-free" already contains
   * the edition and is returned alone; an empty edition also returns the version alone.
   */
  private static String label(String version, String edition) {
    if (edition == null || edition.isEmpty() || version.contains(edition)) return version;
    return version + " " + edition;
  }

  private static String stack(Throwable throwable) {
    StringWriter writer = new StringWriter();
    throwable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /**
   * Runs on the crashing thread: key=value header lines, then "stack:" and the trace, which
   * field() never parses. The file name uses the millisecond time, and collect later recovers time
   * from the header or from the file's date.
   */
  private static void writeJavaFault(Thread thread, Throwable throwable) throws Exception {
    long now = System.currentTimeMillis();
    StringBuilder report = new StringBuilder();
    report.append("type=java\nkind=unhandled\n");
    report.append("time=").append(now).append('\n');
    report.append("version=").append(version).append('\n');
    report.append("edition=").append(edition).append('\n');
    report.append("where=thread ").append(thread.getName()).append('\n');
    report.append("class=").append(throwable.getClass().getName()).append('\n');
    report.append("message=").append(oneLine(String.valueOf(throwable.getMessage()))).append('\n');
    report.append("stack:\n").append(stack(throwable));
    File file = new File(dir(app), "java-" + now + ".txt");
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(report.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Reports an exception that was caught elsewhere. Each place and exception class
   * is reported once per run, and no more than about 50 distinct ones.
   */
  static void caught(String where, Throwable throwable) {
    if (app == null || throwable == null) return;
    String key = where + "|" + throwable.getClass().getName();
    synchronized (caughtSeen) {
      // Size is checked before add, so new keys stop once more than 50 are stored; a repeated key
      // returns because add gives false.
      if (caughtSeen.size() > 50 || !caughtSeen.add(key)) return;
    }
    String cls = shortClass(throwable.getClass().getName());
    String title = cls + ": " + oneLine(String.valueOf(throwable.getMessage())) + " (in " + where + ")";
    // The process keeps running after a caught exception, so this goes straight to report instead
    // of through a file.
    report(System.currentTimeMillis(), "java-caught", title, stack(throwable), version, edition);
  }

  /** Collects native crashes and reads reports out of older runs, on a background thread. */
  static void collect() {
    if (app == null) return;
    // A new thread is started on each call; collectLock makes the runs happen one after another.
    new Thread(new Runnable() {
      @Override public void run() {
        synchronized (collectLock) {
          try {
            collectNow();
          } catch (Throwable ignored) {
          }
        }
      }
    }, "BsFaults").start();
  }

  private static void collectNow() {
    SharedPreferences p = prefs();
    // Older records belong to the run they came from, so use the version and
    // edition stored last time, then store the current ones.
    String storedVersion = p.getString("version", version);
    String storedEdition = p.getString("edition", edition);
    p.edit().putString("version", version).putString("edition", edition).apply();

    List<Long> handledJava = new ArrayList<>(); // times of Java crashes already reported from files
    boolean handledPascal = false;
    File[] files = dir(app).listFiles();
    if (files != null) {
      // java- reports are named by millisecond time, so sorting by name handles them oldest first.
      Arrays.sort(files); // by name
      for (File file : files) {
        String name = file.getName();
        // Only java-*.txt and pascal-*.txt are taken; history.txt is left alone.
        if (!(name.startsWith("java-") || name.startsWith("pascal-")) || !name.endsWith(".txt")) continue;
        String text = readText(file, 65536);
        long modified = file.lastModified();
        // The file is deleted before it is reported, so a failure further on drops it rather than
        // reporting it again next run.
        file.delete();
        String type = field(text, "type");
        String kind = field(text, "kind");
        // A missing or unparseable time falls back to the file's modification time.
        long time = parseLong(field(text, "time"), modified);
        // A report without a version falls back to the stored version and edition.
        String fileVersion = field(text, "version");
        String fileEdition = field(text, "edition");
        // These times let exitReasons skip the REASON_CRASH record of a crash already reported
        // from its file.
        if (type.equals("java")) handledJava.add(time);
        // One unhandled pascal file suppresses every exit-217 record seen in this collection.
        if (type.equals("pascal") && kind.equals("unhandled")) handledPascal = true;
        // Example: class java.lang.IllegalStateException, message "boom" and where "thread main"
        // give "IllegalStateException: boom (in thread main)".
        String title = (field(text, "class").isEmpty() ? "" : shortClass(field(text, "class")) + ": ")
            + field(text, "message") + whereText(field(text, "where"));
        // A caught pascal report is sent as kind "pascal-caught"; any other report keeps its type.
        // The edition is chosen by whether the file had a version, so a file with a version but no
        // edition gets an empty edition.
        report(time, type.equals("pascal") && kind.equals("caught") ? "pascal-caught" : type,
            title, text, fileVersion.isEmpty() ? storedVersion : fileVersion, fileVersion.isEmpty() ? storedEdition : fileEdition);
      }
    }
    // ApplicationExitInfo exists from API 30.
    if (Build.VERSION.SDK_INT >= 30) exitReasons(p, handledJava, handledPascal, storedVersion, storedEdition);
  }

  private static String whereText(String where) {
    // "unhandled exception" adds nothing to the title, so it is dropped like an empty value.
    if (where.isEmpty() || where.equals("unhandled exception")) return "";
    return " (in " + where + ")";
  }

  private static void exitReasons(SharedPreferences p, List<Long> handledJava,
      boolean handledPascal, String storedVersion, String storedEdition) {
    long since = p.getLong("exitChecked", 0);
    List<ApplicationExitInfo> list;
    try {
      // Package name with pid 0 asks for records of any process of this app, at most 16.
      list = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
          .getHistoricalProcessExitReasons(app.getPackageName(), 0, 16);
    } catch (Throwable ex) {
      // On failure the baseline stays as it is, so the next collect tries the same records again.
      return;
    }
    long newest = since;
    // Walking backwards handles the records oldest first.
    for (int i = list.size() - 1; i >= 0; i--) { // list arrives newest-first
      ApplicationExitInfo info = list.get(i);
      long time = info.getTimestamp();
      // Records at or before the baseline were handled by an earlier collect.
      if (time <= since) continue; // already seen
      // The baseline moves past every newer record, including reasons that fall to default and are
      // not reported.
      newest = Math.max(newest, time);
      int reason = info.getReason();
      String desc = info.getDescription() == null ? "" : info.getDescription();
      switch (reason) {
        case ApplicationExitInfo.REASON_CRASH_NATIVE: {
          String[] parts = tombstone(info);
          // Without a readable tombstone (API below 31, no trace or read failure) the exit status
          // stands in for the signal text.
          String signal = parts[0].isEmpty() ? "signal " + info.getStatus() + " " + desc : parts[0];
          String details = parts[1].isEmpty()
              ? "Native crash, signal " + info.getStatus() + ". " + desc : parts[1];
          report(time, "native", signal, details, storedVersion, storedEdition);
          break;
        }
        case ApplicationExitInfo.REASON_CRASH:
          // Example: a file reported at 1,000,000 ms and an exit record at 1,009,000 ms differ by
          // 9,000 ms, below 15,000, so the record is skipped.
          if (!nearAny(handledJava, time))
            report(time, "java", "crash: " + desc, "Process ended by an uncaught Java exception. " + desc, storedVersion, storedEdition);
          break;
        case ApplicationExitInfo.REASON_ANR:
          report(time, "anr", "app not responding: " + desc, anrTrace(info, desc), storedVersion, storedEdition);
          break;
        case ApplicationExitInfo.REASON_LOW_MEMORY:
          report(time, "lowmemory", "stopped by Android: low memory",
              "The system ended the app to free memory (pss " + info.getPss() + " kB).", storedVersion, storedEdition);
          break;
        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
          report(time, "resources", "stopped for excessive resource use: " + desc, desc, storedVersion, storedEdition);
          break;
        case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
          report(time, "init", "initialization failure: " + desc, desc, storedVersion, storedEdition);
          break;
        case ApplicationExitInfo.REASON_EXIT_SELF:
          // Exit code 217 is the Pascal runtime's unhandled-exception exit; it is
          // reported only when no Pascal report file was found for it.
          if (info.getStatus() == PASCAL_UNHANDLED_EXIT && !handledPascal)
            report(time, "pascal", "runtime error " + info.getStatus() + " (unhandled Pascal exception)",
                "The Pascal runtime ended the app with exit code " + info.getStatus() + ".", storedVersion, storedEdition);
          break;
        default:
          break;
      }
    }
    // Stored only when a newer record was seen, so the baseline never moves backwards.
    if (newest > since) p.edit().putLong("exitChecked", newest).apply();
  }

  /** True when a Java crash already reported from a file lies within 15 seconds of the given time. */
  private static boolean nearAny(List<Long> times, long time) {
    for (long t : times) if (Math.abs(t - time) < 15000) return true;
    return false;
  }

  /**
   * Keeps the "main" thread block of the ANR trace, from its header line up to the first blank
   * line, with at most 40 lines. A read error keeps whatever was gathered.
   */
  private static String anrTrace(ApplicationExitInfo info, String desc) {
    StringBuilder out = new StringBuilder("App not responding. ").append(desc).append('\n');
    try (InputStream in = info.getTraceInputStream()) {
      if (in == null) return out.toString();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      boolean main = false;
      int lines = 0;
      while ((line = reader.readLine()) != null && lines < 40) {
        if (line.startsWith("\"main\"")) main = true;
        else if (main && line.trim().isEmpty()) break;
        if (main) {
          out.append(line).append('\n');
          lines++;
        }
      }
    } catch (Throwable ignored) {
    }
    return out.toString();
  }

  private static String[] tombstone(ApplicationExitInfo info) {
    String[] result = {"", ""};
    // Tombstone traces for native crashes are only read from API 31.
    if (Build.VERSION.SDK_INT < 31) return result;
    byte[] bytes;
    try (InputStream in = info.getTraceInputStream()) {
      if (in == null) return result;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] block = new byte[16384];
      int n;
      while ((n = in.read(block)) > 0 && buf.size() < 4_194_304) buf.write(block, 0, n);
      bytes = buf.toByteArray();
    } catch (Throwable ex) {
      return result;
    }
    try {
      return parseTombstone(bytes, result);
    } catch (Throwable ex) {
      // result[0] stays empty, so the caller falls back to the status for the summary but shows
      // this text as the details.
      result[1] = "Tombstone not readable: " + ex;
      return result;
    }
  }

  // Minimal protobuf reader for Tombstone (tombstone.proto), only what the summary needs.
  private static String[] parseTombstone(byte[] data, String[] out) {
    Pb top = new Pb(data, 0, data.length);
    String signalName = "";
    String signalCode = "";
    String abortMsg = "";
    long faultAddress = -1;
    long tid = 0;
    List<byte[]> threads = new ArrayList<>();
    // In each tag, tag >>> 3 is the field number and the low three bits are the wire type that
    // skip uses.
    while (top.more()) {
      int tag = top.tag();
      switch (tag >>> 3) {
        case 10: { // Signal signal
          Pb sig = top.message();
          while (sig.more()) {
            int t = sig.tag();
            switch (t >>> 3) {
              case 2: signalName = sig.string(); break;   // name
              case 4: signalCode = sig.string(); break;   // code_name
              case 9: faultAddress = sig.varint(); break; // fault_address
              default: sig.skip(t);
            }
          }
          break;
        }
        case 14: abortMsg = top.string(); break;          // abort_message
        case 6: tid = top.varint(); break;                // tid
        // Map entries are kept raw and decoded after the whole message is read, so tid is known
        // however the fields are ordered.
        case 16: threads.add(top.bytes()); break;         // threads (map)
        default: top.skip(tag);
      }
    }
    // Crashing thread's backtrace
    List<String> frames = new ArrayList<>();
    String faultLib = "";
    String threadName = "";
    for (byte[] entry : threads) {
      // Each entry is a small message: field 1 is the thread id, field 2 the thread message.
      Pb kv = new Pb(entry, 0, entry.length);
      long key = -1;
      byte[] value = null;
      while (kv.more()) {
        int tag = kv.tag();
        switch (tag >>> 3) {
          case 1: key = kv.varint(); break;
          case 2: value = kv.bytes(); break;
          default: kv.skip(tag);
        }
      }
      // Only the crashing thread is decoded; if no key matches tid, frames stay empty and the
      // summary falls back to the signal alone.
      if (key != tid || value == null) continue;
      Pb thread = new Pb(value, 0, value.length);
      while (thread.more()) {
        int tag = thread.tag();
        switch (tag >>> 3) {
          case 2: threadName = thread.string(); break;
          case 4: {
            String frame = frame(thread.message());
            frames.add(frame);
            // The first frame in libcontrols.so is remembered and preferred over frame #0 for the
            // summary.
            if (faultLib.isEmpty() && frame.startsWith("libcontrols.so")) faultLib = frame;
            break;
          }
          default: thread.skip(tag);
        }
      }
    }
    String signalLine = signalName + (signalCode.isEmpty() ? "" : " (" + signalCode + ")");
    // The summary uses the abort message first, then the libcontrols.so frame, then the top frame,
    // for example "SIGSEGV in libcontrols.so+0x1a2b".
    StringBuilder sum = new StringBuilder(signalName.isEmpty() ? "native crash" : signalName);
    if (!abortMsg.isEmpty()) sum.append(": ").append(oneLine(abortMsg));
    else if (!faultLib.isEmpty()) sum.append(" in ").append(faultLib);
    else if (!frames.isEmpty()) sum.append(" in ").append(frames.get(0));
    StringBuilder details = new StringBuilder();
    details.append("Signal: ").append(signalLine);
    // -1 marks that no fault_address field was seen.
    if (faultAddress != -1) details.append(", fault address 0x").append(Long.toHexString(faultAddress));
    details.append('\n');
    details.append("Thread: ").append(threadName).append(" (tid ").append(tid).append(")\n");
    if (!abortMsg.isEmpty()) details.append("Abort message: ").append(abortMsg).append('\n');
    details.append("Backtrace:\n");
    // At most 32 frames are listed.
    for (int i = 0; i < frames.size() && i < 32; i++)
      details.append("  #").append(i).append(' ').append(frames.get(i)).append('\n');
    out[0] = sum.toString();
    out[1] = details.toString();
    return out;
  }

  /**
   * Example: file name "/system/lib64/libc.so" with pc 0x1a2b gives "libc.so+0x1a2b", followed by
   * the map name and its offset in decimal when a map name is present; an empty file name shows as
   * "?".
   */
  private static String frame(Pb f) {
    long pc = 0;
    String mapName = "";
    long mapOffset = 0;
    String fileName = "";
    while (f.more()) {
      int tag = f.tag();
      switch (tag >>> 3) {
        case 1: pc = f.varint(); break;
        case 4: mapName = f.string(); break;
        case 5: mapOffset = f.varint(); break;
        case 6: fileName = f.string(); break;
        default: f.skip(tag);
      }
    }
    int slash = fileName.lastIndexOf('/');
    String lib = slash >= 0 ? fileName.substring(slash + 1) : fileName;
    StringBuilder out = new StringBuilder(lib.isEmpty() ? "?" : lib);
    out.append("+0x").append(Long.toHexString(pc));
    if (!mapName.isEmpty()) out.append(" (").append(mapName).append('+').append(mapOffset).append(')');
    return out.toString();
  }

  /**
   * static synchronized shares the class lock with install, so concurrent reports from caught and
   * the collect thread rewrite history.txt one at a time.
   */
  private static synchronized void report(long time, String kind, String summary,
      String details, String version, String edition) {
    summary = oneLine(summary);
    if (summary.length() > 300) summary = summary.substring(0, 300);
    if (details.length() > MAX_DETAILS) details = details.substring(0, MAX_DETAILS) + "\n...";
    // Formats in the device's default time zone.
    String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    String text = when + "  " + kind + "  " + label(version, edition) + "\n" + summary + "\n"
        + details.trim() + "\n";
    File history = new File(dir(app), "history.txt");
    List<String> records = new ArrayList<>();
    records.add(text);
    // The new record goes first, so the file stays newest first.
    String existing = history.exists() ? readText(history, 262144) : "";
    // Records are separated by "\n----\n"; blank pieces are dropped and, once 25 records are held,
    // the older ones are skipped and fall off.
    for (String record : existing.split("\n----\n")) {
      if (record.trim().isEmpty() || records.size() >= MAX_HISTORY) continue;
      // Each record ends with a newline, so joining with "----\n" rebuilds the "\n----\n"
      // separator.
      records.add(record.endsWith("\n") ? record : record + "\n");
    }
    StringBuilder joined = new StringBuilder();
    for (int i = 0; i < records.size(); i++) {
      if (i > 0) joined.append("----\n");
      joined.append(records.get(i));
    }
    // The whole file is rewritten; a failed write is ignored and telemetry is still sent.
    try (OutputStream out = new FileOutputStream(history)) {
      out.write(joined.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Throwable ignored) {
    }
    BsTelemetry.fault(kind, summary, details, label(version, edition));
  }

  /** Newest fault records, at most max of them. */
  static String history(int max) {
    // history.txt is newest first, so the first max records are the newest; each is trimmed and
    // followed by a blank line, and a max of zero or less gives "".
    if (app == null) return "";
    File history = new File(dir(app), "history.txt");
    if (!history.exists()) return "";
    String text = readText(history, 262144);
    String[] records = text.split("\n----\n");
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < records.length && i < max; i++) {
      String r = records[i].trim();
      if (!r.isEmpty()) out.append(r).append("\n\n");
    }
    return out.toString();
  }

  /**
   * Counts the non-blank records with the same split as history.
   */
  static int historyCount() {
    if (app == null) return 0;
    File history = new File(dir(app), "history.txt");
    if (!history.exists()) return 0;
    String[] records = readText(history, 262144).split("\n----\n");
    int n = 0;
    for (String r : records) if (!r.trim().isEmpty()) n++;
    return n;
  }

  /**
   * The limit is checked before each write, so up to limit + 8191 bytes can be kept. Any failure
   * gives "", which callers treat as an empty file.
   */
  private static String readText(File file, int limit) {
    try (InputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] block = new byte[8192];
      int n;
      while ((n = in.read(block)) > 0 && buf.size() < limit) buf.write(block, 0, n);
      return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    } catch (Throwable ex) {
      return "";
    }
  }

  /**
   * Returns the trimmed value of the first "name=" line, or "" when there is none. The scan stops
   * at "stack:", so trace lines are never read as fields.
   */
  private static String field(String text, String name) {
    for (String line : text.split("\n")) {
      if (line.startsWith(name + "=")) return line.substring(name.length() + 1).trim();
      if (line.startsWith("stack:")) break;
    }
    return "";
  }

  private static long parseLong(String text, long fallback) {
    try { return Long.parseLong(text); } catch (Exception ex) { return fallback; }
  }

  /**
   * Example: "java.lang.IllegalStateException" becomes "IllegalStateException".
   */
  private static String shortClass(String name) {
    int dot = name.lastIndexOf('.');
    return dot >= 0 ? name.substring(dot + 1) : name;
  }

  /**
   * null gives "", and line breaks become spaces so a value fits on one report line.
   */
  static String oneLine(String text) {
    return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
  }

  /**
   * These values are used by the crash handler and caught right away, and the next collectNow
   * stores them as the labels for the following run.
   */
  static void setApp(String newVersion, String newEdition) {
    version = newVersion == null ? "" : newVersion;
    edition = newEdition == null ? "" : newEdition;
  }

  /**
   * Cursor over the range [pos, end) of a byte array. Sub-messages share the same array with their
   * own bounds, so nested reads never go past their parent's length.
   */
  private static final class Pb {
    private final byte[] b;
    private int pos;
    private final int end;

    Pb(byte[] bytes, int start, int stop) {
      this.b = bytes;
      this.pos = start;
      this.end = stop;
    }

    /**
     * Seven bits per byte, lowest first; a set high bit means another byte follows. Example: 0xAC
     * 0x02 gives 44 | 2 << 7 = 300. It throws if the range ends first or the shift passes 63.
     */
    long varint() {
      long result = 0;
      int shift = 0;
      while (pos < end) {
        byte v = b[pos++];
        result |= (long) (v & 0x7F) << shift;
        if ((v & 0x80) == 0) return result;
        shift += 7;
        if (shift > 63) break;
      }
      throw new IllegalStateException("bad varint");
    }

    /**
     * A tag is field number << 3 | wire type.
     */
    int tag() {
      return (int) varint();
    }

    /**
     * Reads a length prefix, checks it fits in the range, then copies that many bytes and moves
     * past them.
     */
    byte[] bytes() {
      int len = (int) varint();
      if (len < 0 || pos + len > end) throw new IllegalStateException("bad length");
      byte[] out = Arrays.copyOfRange(b, pos, pos + len);
      pos += len;
      return out;
    }

    /**
     * The parent moves past the sub-message at once, so it carries on after it whether or not the
     * sub-reader is drained.
     */
    Pb message() {
      int len = (int) varint();
      if (len < 0 || pos + len > end) throw new IllegalStateException("bad length");
      Pb sub = new Pb(b, pos, pos + len);
      pos += len;
      return sub;
    }

    String string() {
      return new String(bytes(), StandardCharsets.UTF_8);
    }

    /**
     * Wire types 0 (varint), 1 (8 bytes), 2 (length-prefixed) and 5 (4 bytes) are skipped; any
     * other type throws, which ends the parse.
     */
    void skip(int tag) {
      switch (tag & 7) {
        case 0: varint(); break;
        case 1: pos += 8; break;
        case 2: { int len = (int) varint(); pos += len; break; } // length first: it moves pos
        case 5: pos += 4; break;
        default: throw new IllegalStateException("bad wire type");
      }
    }

    /**
     * Parsing loops run until pos reaches end.
     */
    boolean more() {
      return pos < end;
    }
  }
}
