/*
 * Collects barcode scans from scanner broadcasts and an optional camera library into one bounded
 * queue, sends commands to scanner services by broadcast, and wraps device, power, network and UI
 * helpers behind static methods. Callers pass an owner object, which ownerActivity and
 * ownerContext resolve to an Activity or Context, and the first context resolved this way is kept
 * as appContext for work that later runs without an owner. Scans flow from handleIntent or
 * handleCameraResult through push into the queue, and the caller drains it with pollScan, then
 * reads the current scan through getScanData, getScanType and getScanSource. Detection state (the
 * Scan Engine index and version, the DataWedge version and status, the last vendor action) is
 * filled in by replies to openScanEngine and queryDataWedge. softTrigger and getScannerStatus read
 * that state, so the receiver must be registered before those replies can arrive.
 */
package com.quaranor.bridge;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Static entry point for scanner, camera, system and UI helpers. */
public final class BsBridge {

    // ---- Scan Engine (BARTEC / Pixavi) ------------------------------------
    static final String[] SE_PREFIXES = {"com.bartec.scanengine", "com.pixavi.scanengine"};
    /**
     * Display names in the same order as SE_PREFIXES. One index, seIndex, selects both the action
     * prefix and the name used in log lines and status text, so both arrays must keep the same
     * length and order.
     */
    static final String[] SE_NAMES = {"BARTEC Scan Engine", "Pixavi Scan Engine"};
    /**
     * DataWedge API: commands go out on DW_ACTION, and replies come back on the result and
     * notification actions, which listenActions adds to the receiver filter.
     */
    private static final String DW_ACTION = "com.symbol.datawedge.api.ACTION";
    private static final String DW_RESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String DW_NOTIFICATION_ACTION = "com.symbol.datawedge.api.NOTIFICATION_ACTION";
    private static final String DW_PACKAGE = "com.symbol.datawedge";
    /**
     * These class names are only ever loaded by reflection, so the app builds and runs without the
     * camera library. isZxingAvailable requires both classes to load.
     */
    private static final String ZXING_INTEGRATOR =
            "com.google.zxing.integration.android.IntentIntegrator";
    private static final String ZXING_CAPTURE =
            "com.journeyapps.barcodescanner.CaptureActivity";
    /**
     * Extra filter category. An IntentFilter that declares categories accepts a broadcast only if
     * every category the broadcast carries is listed, so broadcasts tagged with this category need
     * it here.
     */
    private static final String DATALOGIC_CATEGORY = "com.datalogic.decodewedge.decode_category";
    /**
     * Request code passed to requestPermissions for the notification permission.
     */
    private static final int NOTIFY_PERMISSION_REQUEST = 4902;

    // Data source markers
    public static final int SRC_SCANNER = 0;
    /**
     * Value returned by getScanSource. pushScan tags scanner broadcasts SRC_SCANNER and
     * handleCameraResult tags camera results SRC_CAMERA; SRC_SCANNER is also returned when no scan
     * is current.
     */
    public static final int SRC_CAMERA = 1;

    // Power restriction flags
    public static final int POWER_SAVING_MODE = 1;
    /**
     * The flags are distinct bits so getPowerRestrictions can OR them. For example, power saving
     * on and no optimization exemption gives 1 | 2 = 3.
     */
    public static final int POWER_OPTIMIZED = 2;
    public static final int POWER_BG_RESTRICTED = 4;
    public static final int POWER_DEEP_SLEEP = 8; // App Standby bucket >= RESTRICTED (45)

    /**
     * Immutable queued scan. A null type is stored as "", so a queued entry never yields a null
     * type. The data array is stored as given, without a copy.
     */
    private static final class Scan {
        final byte[] data;
        final String type;
        final int source;

        Scan(byte[] data, String type, int source) {
            this.data = data;
            this.type = type == null ? "" : type;
            this.source = source;
        }
    }

    /**
     * FIFO of scans waiting to be polled. Broadcast and camera callbacks fill it and pollScan
     * drains it. Every access goes through static synchronized methods, so all of them share the
     * BsBridge.class lock.
     */
    private static final ArrayDeque<Scan> queue = new ArrayDeque<>();
    /**
     * Cap on waiting scans. Once it is reached, push drops each new scan and keeps the older
     * entries.
     */
    private static final int MAX_QUEUED = 10000;
    /**
     * Scan taken by the latest pollScan. The getters read it until the next poll, which sets it to
     * null when the queue is empty.
     */
    private static Scan current;

    /**
     * The receiver and the application context it was registered on are kept together, so
     * unregisterScanReceiver removes it from that same context. Both are null while nothing is
     * registered.
     */
    private static BroadcastReceiver receiver;
    private static Context receiverContext;
    /**
     * Application context from the first owner that resolves to a Context. endSoftTrigger needs it
     * because it runs from the timeout or from a broadcast, where no owner is passed.
     */
    private static Context appContext;
    /**
     * One wake lock, created lazily by keepAwakeCtx and reused by every later call.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Activity whose back key is already intercepted. The reference is weak so a finished activity
     * can still be collected, and it is compared by identity so one activity never gets a second
     * callback.
     */
    private static WeakReference<Activity> backActivity;

    // Vendor broadcast actions and the extra key carrying the scanned data.
    static final String[][] VENDOR_ACTIONS = {
            {"android.intent.ACTION_DECODE_DATA", "barcode_string"},
            /** Urovo */
            {"urovo.rcv.message", "barocode"},
            /** Newland */
            {"nlscan.action.SCANNER_RESULT", "SCAN_BARCODE1"},
            {"android.intent.action.SCANRESULT", "value"},
            {"com.android.server.scannerservice.broadcast", "scannerdata"},
            {"com.scanner.broadcast", "data"},
            /** Sunmi */
            {"com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", "data"},
            /** Datalogic (intent wedge) */
            {"com.datalogic.decodewedge.decode_action",
                    "com.datalogic.decode.intentwedge.barcode_string"},
            /** Unitech */
            {"unitech.scanservice.data", "text"},
            /** Bluebird */
            {"kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA",
                    "EXTRA_BARCODE_DECODING_DATA"},
    };
    /** Payload keys to try if neither the default nor the per-action key matches. */
    private static final String[] FALLBACK_DATA_KEYS = {
            "com.symbol.datawedge.data_string",
            "com.bartec.scanengine.extra.EXTRA_SCANNED_DATA",
            "barcode_string", "barcodeData", "barcode", "barocode",
            "scannerdata", "SCAN_BARCODE1", "EXTRA_BARCODE_DECODING_DATA",
            "com.datalogic.decode.intentwedge.barcode_string",
            "data", "value", "text",
    };
    /**
     * Symbology keys that extra tries in order when the primary type key is empty or absent.
     * Vendor broadcasts always end up here because they pass "" as the primary key.
     */
    private static final String[] FALLBACK_TYPE_KEYS = {
            "com.symbol.datawedge.label_type",
            "barcodeType", "codetype", "SCAN_BARCODE_TYPE_NAME", "symbology",
    };

    /**
     * Set by registerScanReceiver and never null, because null arguments become "". An empty
     * scanAction adds no action to the filter, and an empty key sends extra straight to the
     * fallback list.
     */
    private static String scanAction = "";
    private static String dataKey = "";
    private static String typeKey = "";

    /**
     * Written by the receiver and read by callers on other threads, hence volatile. dwVersion
     * stays "" until DataWedge answers the version query, and that emptiness is the test for
     * whether DataWedge was detected.
     */
    private static volatile String dwVersion = "";
    /**
     * Latest SCANNER_STATUS value from DataWedge notifications, or "" if none has arrived or the
     * status was missing.
     */
    private static volatile String scannerState = "";
    /**
     * Text shown for the latest configureDataWedge run: a waiting message, then a summary of the
     * command replies.
     */
    private static volatile String lastDwResult = "";
    /**
     * Index into SE_PREFIXES and SE_NAMES of the engine that answered, or -1. OPEN_SUCCESS or the
     * first scan data sets it, and releaseScanEngine resets it.
     */
    private static volatile int seIndex = -1;
    private static volatile int seVersion;
    /**
     * These flags make the "no answer = not present" log lines appear once. seOpenLogged is
     * cleared on release, so a later OPEN is logged again.
     */
    private static volatile boolean seOpenLogged;
    private static volatile boolean dwQueryLogged;
    /**
     * True between TRIGGER_DOWN and TRIGGER_UP. It is only read or written while the
     * BsBridge.class lock is held, in softTrigger and endSoftTrigger.
     */
    private static boolean triggerHeld;
    /** Last vendor action that delivered a scan (diagnostics). */
    private static volatile String lastIntentAction = "";

    /** Last 40 scanner events, newest first. */
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    /**
     * Bound on the event log. logEvent trims the oldest entries from the tail.
     */
    private static final int MAX_EVENTS = 40;
    /**
     * Main-thread handler used for the trigger timeout and for dialogs, which have to be built on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so that endSoftTrigger can cancel the pending timeout with
     * removeCallbacks.
     */
    private static final Runnable triggerTimeout = new Runnable() {
        @Override
        public void run() {
            endSoftTrigger();
        }
    };

    /**
     * No instances are made; all state and behaviour are static.
     */
    private BsBridge() {
    }

    // ---- Context resolution -----------------------------------------------

    private static Activity ownerActivity(Object owner) {
        // The owner may be an Activity, or any object with a public field named activity that
        // holds one, read by reflection. Any other owner, or a failed lookup, gives null.
        if (owner instanceof Activity) {
            return (Activity) owner;
        }
        if (owner == null) {
            return null;
        }
        try {
            // getField only finds public fields, inherited ones included.
            Object a = owner.getClass().getField("activity").get(owner);
            return a instanceof Activity ? (Activity) a : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Context ownerContext(Object owner) {
        Context context = owner instanceof Context ? (Context) owner : ownerActivity(owner);
        // Only the first resolved context becomes appContext; later owners do not replace it.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        return context;
    }

    /** R.string.* resource by name; falls back to `fallback`. */
    static String str(Context context, String name, String fallback) {
        // The name is looked up at run time, so a missing resource falls back to the built-in
        // English text. getIdentifier returns 0 for an unknown name.
        if (context == null) {
            return fallback;
        }
        try {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : fallback;
        } catch (Throwable e) {
            return fallback;
        }
    }

    /** String resource by name; "" if missing. */
    public static String getString(Object owner, String name) {
        // Returns "" both when the owner resolves to no context and when the resource is missing.
        Context context = ownerContext(owner);
        return str(context, name, "");
    }

    // ---- Scan receiver -----------------------------------------------------

    /**
     * Registers the scan receiver for the given action and extra keys, plus
     * the Scan Engine, vendor and DataWedge actions.
     */
    public static synchronized boolean registerScanReceiver(Object owner, String action,
            String dataKeyName, String typeKeyName) {
        // Any earlier registration is removed first, so repeated calls leave at most the newest
        // receiver registered.
        Context context = ownerContext(owner);
        if (context == null) {
            return false;
        }
        unregisterScanReceiver();
        scanAction = action == null ? "" : action;
        dataKey = dataKeyName == null ? "" : dataKeyName;
        typeKey = typeKeyName == null ? "" : typeKeyName;

        // The filter gets the configured action, two Scan Engine actions per prefix, each vendor
        // action and the two DataWedge reply actions, as listed by listenActions.
        IntentFilter filter = new IntentFilter();
        for (String a : listenActions()) {
            filter.addAction(a);
        }
        // DEFAULT is added because DataWedge is configured to send its intent output with that
        // category, and a filter must list every category a broadcast carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(DATALOGIC_CATEGORY);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handleIntent(ctx, intent);
            }
        };
        try {
            // Registered on the application context, so the receiver is not tied to the activity
            // that passed the owner.
            receiverContext = context.getApplicationContext();
            // From API 33 on, a receiver for non-system broadcasts must state whether it is
            // exported. It is exported here because scans and replies come from other apps.
            if (Build.VERSION.SDK_INT >= 33) { // TIRAMISU
                receiverContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                receiverContext.registerReceiver(receiver, filter);
            }
            return true;
        } catch (Exception e) {
            // On failure the fields are cleared, so unregisterScanReceiver does not try to remove
            // a receiver that never registered.
            receiver = null;
            receiverContext = null;
            return false;
        }
    }

    /** All actions the scan receiver listens to. */
    static List<String> listenActions() {
        List<String> actions = new ArrayList<>();
        // The configured action comes first, and vendor actions already in the list are skipped.
        // For example, a configured action equal to a vendor action appears only once. Scan Engine
        // and DataWedge actions are added without a duplicate check.
        if (!scanAction.isEmpty()) {
            actions.add(scanAction);
        }
        for (String prefix : SE_PREFIXES) {
            actions.add(prefix + ".action.OPEN_SUCCESS");
            actions.add(prefix + ".action.SCANNED_DATA_AVAILABLE");
        }
        for (String[] vendor : VENDOR_ACTIONS) {
            if (!actions.contains(vendor[0])) {
                actions.add(vendor[0]);
            }
        }
        actions.add(DW_RESULT_ACTION);
        actions.add(DW_NOTIFICATION_ACTION);
        return actions;
    }

    public static synchronized void unregisterScanReceiver() {
        // May be called when nothing is registered. Errors from unregisterReceiver are ignored,
        // and both fields end up null either way.
        if (receiver != null && receiverContext != null) {
            try {
                receiverContext.unregisterReceiver(receiver);
            } catch (Exception e) {
                // IllegalArgumentException = receiver was not/no longer registered
            }
        }
        receiver = null;
        receiverContext = null;
    }

    private static void handleIntent(Context context, Intent intent) {
        // Dispatch order: DataWedge replies, then Scan Engine actions, then the configured action,
        // then vendor actions, and the first match returns. A configured action that equals a
        // vendor action is therefore read with the configured keys and does not set
        // lastIntentAction.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Every broadcast is logged with all its extras before dispatch, so the diagnostics log
        // also shows broadcasts that produce no scan.
        logEvent("received " + describeIntent(intent));
        if (action.equals(DW_RESULT_ACTION)) {
            handleDataWedgeResult(intent);
            return;
        }
        if (action.equals(DW_NOTIFICATION_ACTION)) {
            handleDataWedgeNotification(intent);
            return;
        }
        // Scan Engine
        for (int i = 0; i < SE_PREFIXES.length; i++) {
            String prefix = SE_PREFIXES[i];
            if (action.equals(prefix + ".action.OPEN_SUCCESS")) {
                seIndex = i;
                // OPEN_SUCCESS records which engine answered and its version, or 0 if the extra is
                // missing. This is what makes isSoftTriggerAvailable return true for the Scan
                // Engine.
                seVersion = intent.getIntExtra(prefix + ".extra.VERSION", 0);
                return;
            }
            if (action.equals(prefix + ".action.SCANNED_DATA_AVAILABLE")) {
                // Scan data also counts as detection, so an engine whose OPEN_SUCCESS was missed
                // is still used for the soft trigger. An engine already selected is kept.
                if (seIndex < 0) {
                    seIndex = i;
                }
                // A held trigger is released as soon as data arrives, before the scan is queued.
                endSoftTrigger();
                pushScan(context, extraBytes(intent, prefix + ".extra.EXTRA_SCANNED_DATA",
                        FALLBACK_DATA_KEYS), null);
                return;
            }
        }
        // Configured scan action (e.g. DataWedge intent output)
        if (action.equals(scanAction)) {
            // Data and type both try the keys given to registerScanReceiver first, then the
            // fallback lists.
            pushScan(context, extraBytes(intent, dataKey, FALLBACK_DATA_KEYS),
                    extra(intent, typeKey, FALLBACK_TYPE_KEYS));
            return;
        }
        // Known vendor scan broadcasts.
        for (String[] vendor : VENDOR_ACTIONS) {
            if (action.equals(vendor[0])) {
                // Kept for getScannerStatus, which shows it when neither a Scan Engine nor
                // DataWedge was detected.
                lastIntentAction = action;
                pushScan(context, extraBytes(intent, vendor[1], FALLBACK_DATA_KEYS),
                        extra(intent, "", FALLBACK_TYPE_KEYS));
                return;
            }
        }
    }

    private static void pushScan(Context context, byte[] data, Object type) {
        // Empty or missing payloads are dropped. Each scan renews a 30 s partial wake lock so it
        // can be handled with the screen off. The type object is turned into text with
        // String.valueOf, so an Integer type 12 becomes "12".
        if (data == null || data.length == 0) {
            return;
        }
        keepAwakeCtx(context, 30000);
        push(new Scan(data, type == null ? "" : String.valueOf(type), SRC_SCANNER));
    }

    /** Primary extra key; if that does not exist, try the fallback keys. */
    private static Object extra(Intent intent, String primary, String[] fallbacks) {
        // Returns the raw extra value, or null when the intent has no extras. The primary key wins
        // only if it is non-empty and maps to a non-null value; otherwise the first fallback with
        // a value is used. For example, primary "" with extras {data="X"} gives "X".
        Bundle b = intent.getExtras();
        if (b == null) {
            return null;
        }
        if (primary != null && !primary.isEmpty() && b.get(primary) != null) {
            return b.get(primary);
        }
        for (String k : fallbacks) {
            if (b.get(k) != null) {
                return b.get(k);
            }
        }
        return null;
    }

    private static byte[] extraBytes(Intent intent, String primary, String[] fallbacks) {
        Object value = extra(intent, primary, fallbacks);
        // A byte array is returned as is. Any other value goes through String.valueOf and UTF-8,
        // so the String "ABC" becomes three bytes.
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return value == null ? null : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    private static synchronized void push(Scan scan) {
        // When the queue is full the new scan is discarded and the existing entries stay.
        if (queue.size() < MAX_QUEUED) {
            queue.add(scan);
        }
    }

    public static synchronized boolean pollScan() {
        // Moves to the next scan. When the queue is empty, current becomes null and the getters
        // return their empty defaults, so callers loop while pollScan() is true and read the
        // getters inside the loop.
        current = queue.poll();
        return current != null;
    }

    public static synchronized byte[] getScanData() {
        // Returns the stored array itself, not a copy, or a new empty array when nothing is
        // current.
        return current == null ? new byte[0] : current.data;
    }

    public static synchronized String getScanType() {
        return current == null ? "" : current.type;
    }

    public static synchronized int getScanSource() {
        return current == null ? SRC_SCANNER : current.source;
    }

    // ---- Scanner diagnostics event log ------------------------------------

    static void logEvent(String line) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The time
        // is shown in the device's default time zone.
        String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (events) {
            // Newest first: entries are added at the head and trimmed from the tail, so after 41
            // calls the earliest entry is gone.
            events.addFirst(stamp + "  " + line);
            while (events.size() > MAX_EVENTS) {
                events.removeLast();
            }
        }
    }

    public static String getEventLog() {
        StringBuilder out = new StringBuilder();
        // The deque is copied under its own lock so that logEvent, running on the receiver thread,
        // cannot change it during iteration. The result has one entry per line, newest first.
        synchronized (events) {
            for (String line : events) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /** One-line description of an intent including all extras, for the event log. */
    static String describeIntent(Intent intent) {
        // Format: the action, the categories if any, then {key=value, ...}. Byte arrays show as
        // decoded text plus their length, strings appear in quotes, and other types carry their
        // simple class name, for example {count=3 (Integer)}.
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getCategories() != null) {
            out.append(' ').append(intent.getCategories());
        }
        Bundle b = intent.getExtras();
        if (b != null && !b.isEmpty()) {
            out.append(" {");
            boolean first = true;
            for (String key : b.keySet()) {
                Object value = b.get(key);
                if (!first) {
                    out.append(", ");
                }
                first = false;
                out.append(key).append('=');
                if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    // Byte payloads are decoded as UTF-8 for display only. Invalid sequences
                    // become replacement characters.
                    out.append('"').append(printable(new String(bytes, StandardCharsets.UTF_8)))
                            .append("\" (byte[").append(bytes.length).append("])");
                } else if (value instanceof String) {
                    out.append('"').append(printable((String) value)).append('"');
                } else if (value == null) {
                    out.append("null");
                } else {
                    out.append(printable(String.valueOf(value))).append(" (")
                            .append(value.getClass().getSimpleName()).append(')');
                }
            }
            out.append('}');
        }
        return out.toString();
    }

    /** Control characters → \x1D style, max. 80 chars. */
    static String printable(String s) {
        StringBuilder out = new StringBuilder();
        // The loop stops once the output reaches 80 characters. An escape adds four characters, so
        // the output can reach 83 before the suffix, and an input of exactly 80 printable
        // characters also gets the "...".
        for (int i = 0; i < s.length() && out.length() < 80; i++) {
            char ch = s.charAt(i);
            if (ch < 0x20 || ch == 0x7F) {
                out.append(String.format(Locale.US, "\\x%02X", (int) ch));
            } else {
                out.append(ch);
            }
        }
        if (out.length() >= 80) {
            out.append("...");
        }
        return out.toString();
    }

    // ---- Scan Engine soft trigger -------------------------------------------

    private static void sendToScanEngine(Context context, String prefix, String action) {
        // Scan Engine command: the action is <prefix>.action.<name>, and the client package goes
        // in <prefix>.extra.CLIENT_PACKAGE. It is sent as an implicit broadcast with no target
        // package.
        Intent intent = new Intent(prefix + ".action." + action);
        intent.putExtra(prefix + ".extra.CLIENT_PACKAGE", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Sends OPEN to all known Scan Engines; an answer arrives as OPEN_SUCCESS. */
    public static void openScanEngine(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return;
        }
        // OPEN goes to every prefix because it is not yet known which engine is installed. The
        // reply comes in through the scan receiver, so registerScanReceiver must run first for the
        // reply to be seen.
        for (String prefix : SE_PREFIXES) {
            sendToScanEngine(context, prefix, "OPEN");
        }
        if (!seOpenLogged) {
            seOpenLogged = true;
            logEvent("sent OPEN to the BARTEC/Pixavi Scan Engine (no answer = not present)");
        }
    }

    /** Sends RELEASE to all known Scan Engines. */
    public static void releaseScanEngine(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return;
        }
        for (String prefix : SE_PREFIXES) {
            sendToScanEngine(context, prefix, "RELEASE");
        }
        // Forgets the engine, so the soft trigger and the status text fall back to DataWedge or
        // vendor information until a new OPEN_SUCCESS or new scan data arrives.
        seIndex = -1;
        seOpenLogged = false;
        logEvent("sent RELEASE to the Scan Engine");
    }

    /**
     * Releases a held soft trigger (TRIGGER_UP): on scan arrival, on the second
     * press or after 5 s.
     */
    private static synchronized void endSoftTrigger() {
        // Does nothing unless a trigger is held, so the timeout, scan arrival and a second press
        // can all call it without harm. TRIGGER_UP is sent only when appContext is known and an
        // engine is still selected; otherwise only the flag and the timeout are cleared.
        if (!triggerHeld) {
            return;
        }
        triggerHeld = false;
        // Cancels the pending 5 s timeout so it cannot fire after a manual release.
        mainHandler.removeCallbacks(triggerTimeout);
        int index = seIndex;
        Context context = appContext;
        if (context != null && index >= 0) {
            sendToScanEngine(context, SE_PREFIXES[index], "TRIGGER_UP");
            logEvent("sent TRIGGER_UP to the " + SE_NAMES[index]);
        }
    }

    // ---- DataWedge ----------------------------------------------------------

    private static void sendToDataWedge(Context context, Intent intent) {
        // DataWedge commands are sent explicitly to its package.
        intent.setPackage(DW_PACKAGE);
        context.sendBroadcast(intent);
    }

    /** Version query (the response goes to the result receiver) + scanner state. */
    public static void queryDataWedge(Object owner) {
        // Both requests are fire-and-forget. Answers arrive as RESULT_ACTION and
        // NOTIFICATION_ACTION broadcasts, which are only handled while the scan receiver is
        // registered.
        Context context = ownerContext(owner);
        if (context == null) {
            return;
        }
        Intent version = new Intent(DW_ACTION);
        // The extra's value is empty; the key alone selects the version query.
        version.putExtra("com.symbol.datawedge.api.GET_VERSION_INFO", "");
        sendToDataWedge(context, version);

        // Registration for SCANNER_STATUS notifications.
        Bundle notification = new Bundle();
        notification.putString("com.symbol.datawedge.api.APPLICATION_NAME",
                context.getPackageName());
        notification.putString("com.symbol.datawedge.api.NOTIFICATION_TYPE", "SCANNER_STATUS");
        Intent request = new Intent(DW_ACTION);
        request.putExtra("com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION", notification);
        sendToDataWedge(context, request);

        if (!dwQueryLogged) {
            dwQueryLogged = true;
            logEvent("asked DataWedge for its version (no answer = not present)");
        }
    }

    /**
     * DataWedge profile setup: profile bound to this app, barcode plugin,
     * intent output with the given action, keystroke output off.
     */
    public static void configureDataWedge(Object owner, String profile, String action) {
        // Sends three SET_CONFIG commands in order: create the profile with the barcode plugin,
        // then update it with intent output, then turn keystroke output off. Each command carries
        // a BS_ identifier so handleDataWedgeResult can match its reply, and lastDwResult first
        // shows a waiting text.
        Context context = ownerContext(owner);
        if (context == null) {
            return;
        }
        lastDwResult = str(context, "bridge_dw_waiting", "sent, waiting for DataWedge...");

        // 1) Profile with barcode plugin.
        Bundle appEntry = new Bundle();
        appEntry.putString("PACKAGE_NAME", context.getPackageName());
        // ACTIVITY_LIST "*" binds the profile to every activity of this package.
        appEntry.putStringArray("ACTIVITY_LIST", new String[] {"*"});

        Bundle barcodeParams = new Bundle();
        barcodeParams.putString("scanner_selection", "auto");
        barcodeParams.putString("scanner_input_enabled", "true");
        // Only the first command uses CREATE_IF_NOT_EXIST; the two later ones use UPDATE on the
        // same profile name.
        Bundle barcode = profileConfig(profile, "CREATE_IF_NOT_EXIST");
        barcode.putParcelableArray("APP_LIST", new Bundle[] {appEntry});
        barcode.putBundle("PLUGIN_CONFIG", plugin("BARCODE", barcodeParams));
        setConfig(context, barcode, "BS_BARCODE");

        // 2) Intent output with the given action.
        Bundle intentParams = new Bundle();
        intentParams.putString("intent_output_enabled", "true");
        // Scans reach handleIntent's configured-action branch only when this action equals the one
        // passed to registerScanReceiver.
        intentParams.putString("intent_action", action);
        intentParams.putString("intent_category", "android.intent.category.DEFAULT");
        intentParams.putString("intent_delivery", "2"); // broadcast
        Bundle intent = profileConfig(profile, "UPDATE");
        intent.putBundle("PLUGIN_CONFIG", plugin("INTENT", intentParams));
        setConfig(context, intent, "BS_INTENT");

        // 3) Keystroke output off.
        Bundle keyParams = new Bundle();
        keyParams.putString("keystroke_output_enabled", "false");
        Bundle keys = profileConfig(profile, "UPDATE");
        keys.putBundle("PLUGIN_CONFIG", plugin("KEYSTROKE", keyParams));
        setConfig(context, keys, "BS_KEYSTROKE");
    }

    /**
     * Common header for each SET_CONFIG bundle. Every command also sets the profile to enabled.
     */
    private static Bundle profileConfig(String profile, String mode) {
        Bundle b = new Bundle();
        b.putString("PROFILE_NAME", profile);
        b.putString("PROFILE_ENABLED", "true");
        b.putString("CONFIG_MODE", mode);
        return b;
    }

    /**
     * Wraps one plugin's parameters under PLUGIN_NAME and PARAM_LIST, with RESET_CONFIG set to
     * "true".
     */
    private static Bundle plugin(String name, Bundle params) {
        Bundle b = new Bundle();
        b.putString("PLUGIN_NAME", name);
        b.putString("RESET_CONFIG", "true");
        b.putBundle("PARAM_LIST", params);
        return b;
    }

    /**
     * SEND_RESULT LAST_RESULT asks DataWedge for a reply. The reply echoes COMMAND_IDENTIFIER on
     * RESULT_ACTION, which is how the BS_ ids come back.
     */
    private static void setConfig(Context context, Bundle config, String commandId) {
        Intent intent = new Intent(DW_ACTION);
        intent.putExtra("com.symbol.datawedge.api.SET_CONFIG", config);
        intent.putExtra("SEND_RESULT", "LAST_RESULT");
        intent.putExtra("COMMAND_IDENTIFIER", commandId);
        sendToDataWedge(context, intent);
    }

    /**
     * Whether a soft trigger can be sent: the Scan Engine answered OPEN or
     * DataWedge answered its version query.
     */
    public static boolean isSoftTriggerAvailable() {
        // Reflects detection only. Both values start out unset and are filled from broadcast
        // replies, so this stays false until an answer arrives.
        return seIndex >= 0 || !dwVersion.isEmpty();
    }

    /**
     * Triggers a test scan: with the Scan Engine via TRIGGER_DOWN (released on
     * the second call, on scan arrival or after 5 s), with DataWedge via
     * SOFT_SCAN_TRIGGER TOGGLE_SCANNING. @return true if a method is available.
     */
    public static boolean softTrigger(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return false;
        }
        // When both a Scan Engine and DataWedge were detected, the Scan Engine is used.
        int index = seIndex;
        if (index >= 0) {
            // triggerHeld is checked and flipped under the class lock, so two quick presses cannot
            // both send TRIGGER_DOWN.
            synchronized (BsBridge.class) {
                if (triggerHeld) {
                    // Second press: release the trigger.
                    endSoftTrigger();
                } else {
                    triggerHeld = true;
                    sendToScanEngine(context, SE_PREFIXES[index], "TRIGGER_DOWN");
                    logEvent("sent TRIGGER_DOWN to the " + SE_NAMES[index]);
                    // Automatic release through triggerTimeout after 5 s, unless endSoftTrigger
                    // removes it first.
                    mainHandler.postDelayed(triggerTimeout, 5000);
                }
            }
            return true;
        }
        if (!dwVersion.isEmpty()) {
            Intent intent = new Intent(DW_ACTION);
            // No trigger state is kept for DataWedge; each call sends another toggle.
            intent.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "TOGGLE_SCANNING");
            sendToDataWedge(context, intent);
            logEvent("sent SOFT_SCAN_TRIGGER to DataWedge");
            return true;
        }
        return false;
    }

    /**
     * One RESULT_ACTION broadcast may carry a version answer, a command result, or neither, so the
     * two parts are checked independently.
     */
    private static void handleDataWedgeResult(Intent intent) {
        // Version answer.
        Bundle version = intent.getBundleExtra("com.symbol.datawedge.api.RESULT_GET_VERSION_INFO");
        if (version != null && version.getString("DATAWEDGE") != null) {
            dwVersion = version.getString("DATAWEDGE");
        }

        // Status of our SET_CONFIG commands (COMMAND_IDENTIFIER starts with BS_).
        String id = intent.getStringExtra("COMMAND_IDENTIFIER");
        String result = intent.getStringExtra("RESULT");
        // Only replies to this class's own BS_ commands are summarised, with the prefix cut off.
        // For example, id BS_INTENT with result SUCCESS gives "INTENT SUCCESS" followed by any
        // RESULT_INFO pairs.
        if (id != null && result != null && id.startsWith("BS_")) {
            StringBuilder summary = new StringBuilder(id.substring(3)).append(' ').append(result);
            Bundle info = intent.getBundleExtra("RESULT_INFO");
            if (info != null) {
                for (String key : info.keySet()) {
                    Object value = info.get(key);
                    if (value instanceof String[]) {
                        // String arrays in RESULT_INFO are joined with commas, so {"a","b"}
                        // becomes a,b. Other values use their toString.
                        value = TextUtils.join(",", (String[]) value);
                    }
                    summary.append(' ').append(key).append('=').append(value);
                }
            }
            // A reported failure stays visible; only a new BARCODE (profile
            // setup) result replaces it.
            if (!lastDwResult.contains("FAILURE") || "BS_BARCODE".equals(id)) {
                lastDwResult = summary.toString();
            }
        }
    }

    private static void handleDataWedgeNotification(Intent intent) {
        Bundle notification = intent.getBundleExtra("com.symbol.datawedge.api.NOTIFICATION");
        // Only SCANNER_STATUS notifications update scannerState, and a missing STATUS clears it to
        // "".
        if (notification != null && "SCANNER_STATUS".equals(notification.getString("NOTIFICATION_TYPE"))) {
            String status = notification.getString("STATUS");
            scannerState = status == null ? "" : status; // WAITING, SCANNING, IDLE ...
        }
    }

    /** Short description of the detected scanner interface; "" if none. */
    public static String getScannerStatus(Object owner) {
        // Precedence: a Scan Engine with its version, then DataWedge with its state in lower case,
        // then the last vendor action, then an installed but silent Scan Engine. For example,
        // dwVersion V with state SCANNING gives "DataWedge V, scanning".
        Context context = ownerContext(owner);
        int index = seIndex;
        if (index >= 0) {
            // A null context makes str return the fallback. A localised format must keep %s before
            // %d, since it is filled with the name and then the int version.
            String format = str(context, "bridge_scanner_sdk", "%s (SDK v%d)");
            return String.format(Locale.US, format, SE_NAMES[index], seVersion);
        }
        if (!dwVersion.isEmpty()) {
            String s = "DataWedge " + dwVersion;
            return scannerState.isEmpty() ? s : s + ", " + scannerState.toLowerCase(Locale.US);
        }
        if (!lastIntentAction.isEmpty()) {
            return String.format(str(context, "bridge_scanner_intent",
                    "intent %s"), lastIntentAction);
        }
        // The installed-package check needs a context; without one this step is skipped and "" is
        // returned.
        for (int i = 0; context != null && i < SE_PREFIXES.length; i++) {
            if (packageVersion(context, SE_PREFIXES[i]) != null) {
                return String.format(str(context, "bridge_scanner_no_answer",
                        "%s installed, no answer yet"), SE_NAMES[i]);
            }
        }
        return "";
    }

    /** Is DataWedge present (its version query answered)? */
    public static boolean isDataWedgePresent() {
        return !dwVersion.isEmpty();
    }

    /**
     * Null means the package is not installed or the lookup failed. An installed package with no
     * versionName gives "?", so callers can tell installed from absent.
     */
    static String packageVersion(Context context, String pkg) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            return info.versionName == null ? "?" : info.versionName;
        } catch (Throwable e) {
            return null;
        }
    }

    // ---- Camera (optional ZXing, build.gradle) -----------------------------

    public static boolean isZxingAvailable() {
        // Throwable is caught because a missing class may show up as a ClassNotFoundException or
        // as a linkage error.
        try {
            Class.forName(ZXING_INTEGRATOR);
            Class.forName(ZXING_CAPTURE);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean startCameraScan(Object owner, int requestCode, String prompt) {
        // Drives the integrator entirely by reflection: construct it with the activity, set the
        // prompt, turn the beep on, unlock orientation, set the request code, then launch. A
        // missing class or method returns false. The result arrives in the activity's
        // onActivityResult and is meant for handleCameraResult.
        Activity activity = ownerActivity(owner);
        if (activity == null) {
            return false;
        }
        try {
            Class<?> integrator = Class.forName(ZXING_INTEGRATOR);
            Object instance = integrator.getConstructor(Activity.class).newInstance(activity);
            integrator.getMethod("setPrompt", String.class).invoke(instance, prompt);
            integrator.getMethod("setBeepEnabled", boolean.class).invoke(instance, true);
            integrator.getMethod("setOrientationLocked", boolean.class).invoke(instance, false);
            integrator.getMethod("setRequestCode", int.class).invoke(instance, requestCode);
            integrator.getMethod("initiateScan").invoke(instance);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** @return 1 = scanned (pollScan will return it), 0 = cancelled/not ours. */
    public static int handleCameraResult(int resultCode, Intent intent) {
        try {
            Class<?> integrator = Class.forName(ZXING_INTEGRATOR);
            // parseActivityResult is invoked as a static method. A null result or null contents
            // returns 0 and queues nothing.
            Object result = integrator.getMethod("parseActivityResult", int.class, Intent.class)
                    .invoke(null, resultCode, intent);
            if (result == null) {
                return 0;
            }
            Object contents = result.getClass().getMethod("getContents").invoke(result);
            Object format = result.getClass().getMethod("getFormatName").invoke(result);
            if (contents == null) {
                return 0;
            }
            // Camera scans are queued as SRC_CAMERA text in UTF-8. Unlike scanner broadcasts they
            // take no wake lock and do not skip empty contents.
            push(new Scan(String.valueOf(contents).getBytes(StandardCharsets.UTF_8),
                    format == null ? "" : String.valueOf(format), SRC_CAMERA));
            return 1;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Camera status text. */
    public static String getCameraStatus(Object owner) {
        // Checks in order: camera hardware, then library presence, then permission. A missing
        // permission still counts as ready, only with a different text.
        Context context = ownerContext(owner);
        if (context == null) {
            return "?";
        }
        boolean hasCamera = context.getPackageManager().hasSystemFeature("android.hardware.camera.any");
        if (!hasCamera) {
            return str(context, "bridge_camera_none", "not available");
        }
        if (!isZxingAvailable()) {
            return str(context, "bridge_camera_no_zxing",
                    "ZXing library missing (see README, build.gradle)");
        }
        boolean granted = context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        return str(context, granted ? "bridge_camera_ready"
                : "bridge_camera_ask", granted ? "ready" : "ready (permission is asked on first use)");
    }

    // ---- Android environment -------------------------------------------------

    /** Keeps the CPU awake for the given time in milliseconds. */
    public static void keepAwake(Object owner, int milliseconds) {
        // Null owners, and durations of zero or less, are ignored in keepAwakeCtx.
        keepAwakeCtx(ownerContext(owner), milliseconds);
    }

    private static synchronized void keepAwakeCtx(Context context, long milliseconds) {
        if (context == null || milliseconds <= 0) {
            return;
        }
        try {
            if (wakeLock == null) {
                PowerManager power = (PowerManager) context.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                // Partial wake lock: CPU only, the screen may turn off.
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuaraNor:sending");
                // Because the lock is not reference-counted, each acquire(timeout) replaces the
                // earlier timeout instead of stacking. Two 30 s calls 10 s apart keep the CPU
                // awake until 30 s after the second call, and one release ends it.
                wakeLock.setReferenceCounted(false);
            }
            // A failure to create or acquire the lock is swallowed, and the app carries on without
            // it.
            wakeLock.acquire(milliseconds);
        } catch (Throwable e) {
            // continue without a wake lock
        }
    }

    public static synchronized void releaseWakeLock() {
        try {
            // Releases only when the lock exists and is held. Errors are ignored.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable e) {
        }
    }

    // ---- Background service -----------------------------------------------

    public static boolean startBackground(Object owner, String title, String text) {
        // Each service wrapper needs an owner that resolves to a Context. start returns false
        // without one, and the other wrappers do nothing.
        Context context = ownerContext(owner);
        return context != null && BsService.start(context, title, text);
    }

    public static void updateBackground(Object owner, String text) {
        Context context = ownerContext(owner);
        if (context != null) {
            BsService.update(context, text);
        }
    }

    public static void stopBackground(Object owner) {
        Context context = ownerContext(owner);
        if (context != null) {
            BsService.stop(context);
        }
    }

    public static boolean isBackgroundRunning() {
        return BsService.isRunning();
    }

    /** POST_NOTIFICATIONS from Android 13 on (notifications for the service). */
    public static void requestNotificationPermission(Object owner) {
        Activity activity = ownerActivity(owner);
        // Nothing happens below API 33 or when the permission is already granted.
        if (activity == null || Build.VERSION.SDK_INT < 33 || notificationsAllowed(activity)) {
            return;
        }
        // Ask only once.
        SharedPreferences prefs = activity.getSharedPreferences("bsbridge", Context.MODE_PRIVATE);
        if (prefs.getBoolean("notifyAsked", false)) {
            return;
        }
        // The flag is written before the request, so the user is asked at most once until the app
        // data is cleared, even if the prompt is dismissed or denied.
        prefs.edit().putBoolean("notifyAsked", true).apply();
        try {
            activity.requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_PERMISSION_REQUEST);
        } catch (Throwable e) {
        }
    }

    static boolean notificationsAllowed(Context context) {
        // Below API 33 notifications need no runtime permission, so this returns true.
        return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- Battery optimization ---------------------------------------------

    public static boolean isBatteryUnrestricted(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return true; // without a context we cannot report any restriction
        }
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable e) {
            // A failing system call is reported as restricted, the opposite of the no-context case
            // above.
            return false;
        }
    }

    /**
     * Opens the system dialog (the "ignore battery optimization" exemption);
     * the exemption itself must be confirmed in the dialog.
     */
    public static boolean requestBatteryUnrestricted(Object owner) {
        Activity activity = ownerActivity(owner);
        if (activity == null) {
            return false;
        }
        // Tries the per-app request screen first. If starting it throws, for example because no
        // activity handles it, the general list is opened. True means a screen was started, not
        // that the exemption was granted.
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
            return true;
        } catch (Throwable e) {
            // Fall back to the general list.
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                return true;
            } catch (Throwable fallback) {
                return false;
            }
        }
    }

    // ---- Misc --------------------------------------------------------------

    /** Swallows the back key of the owner activity (registered once per activity). */
    public static void interceptBack(Object owner) {
        Activity activity = ownerActivity(owner);
        // A ComponentActivity is required for the dispatcher. The callback is enabled and never
        // removed, so back stays swallowed for the life of that activity.
        if (!(activity instanceof ComponentActivity)) {
            return;
        }
        if (backActivity != null && backActivity.get() == activity) {
            return; // already registered for this activity
        }
        backActivity = new WeakReference<>(activity);
        ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // back is ignored
                    }
                });
    }

    // ---- Scanner diagnostics screen -----------------------------------------

    /** Starts the diagnostics screen (received intents including their extras). */
    public static boolean openDiagnostics(Object owner, boolean dark, int textSize,
            String appInfo) {
        Activity activity = ownerActivity(owner);
        if (activity == null) {
            return false;
        }
        try {
            // Display options travel as the extras dark, textSize and appInfo. Returns false when
            // no activity or the start throws.
            Intent intent = new Intent(activity, BsDiagActivity.class);
            intent.putExtra("dark", dark);
            intent.putExtra("textSize", textSize);
            intent.putExtra("appInfo", appInfo);
            activity.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // ---- Live status: network, battery, power saving ----------------------

    /** e.g. "Wi-Fi -58 dBm", "mobile data", "no network" – queried fresh on each call. */
    public static String getNetworkStatus(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return "?";
        }
        // Transports are checked in the order Wi-Fi, Ethernet, cellular, VPN, and the first match
        // wins, so a network reporting both Wi-Fi and VPN shows as Wi-Fi. Any failure gives "?"
        // with the exception's class name.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) {
                return str(context, "bridge_net_none", "no network");
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                String wifi = "Wi-Fi";
                try {
                    WifiManager wm = (WifiManager) context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wm == null ? null : wm.getConnectionInfo();
                    // RSSI is appended only above -127 dBm, the value WifiInfo reports when the
                    // signal is unknown.
                    if (info != null && info.getRssi() > -127) {
                        wifi += " " + info.getRssi() + " dBm";
                    }
                } catch (Throwable e) {
                    // plain "Wi-Fi", without RSSI
                }
                return wifi;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "Ethernet";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return str(context, "bridge_net_cellular", "mobile data");
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "VPN";
            }
            return str(context, "bridge_net_connected", "connected");
        } catch (Throwable e) {
            return "? (" + e.getClass().getSimpleName() + ")";
        }
    }

    /** e.g. "83%, charging" – asked fresh with each query. */
    public static String getBatteryStatus(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return "?";
        }
        try {
            BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // The level comes from BATTERY_PROPERTY_CAPACITY; for example 50 while not charging
            // gives "50%". Any failure gives "?".
            String level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%";
            return battery.isCharging() ? level + ", "
                    + str(context, "bridge_battery_charging", "charging") : level;
        } catch (Throwable e) {
            return "?";
        }
    }

    /** OR of the POWER_* flags that currently apply to this app. */
    public static int getPowerRestrictions(Object owner) {
        Context context = ownerContext(owner);
        if (context == null) {
            return 0;
        }
        // Two independent groups: the power-save and optimization checks, then from API 28 the
        // background restriction and standby bucket. A failure in one group keeps the flags
        // already set. For example, power save on, no exemption and a RESTRICTED bucket give 1 | 2
        // | 8 = 11.
        int flags = 0;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power.isPowerSaveMode()) {
                flags |= POWER_SAVING_MODE;
            }
            if (!power.isIgnoringBatteryOptimizations(context.getPackageName())) {
                flags |= POWER_OPTIMIZED;
            }
        } catch (Throwable e) {
        }
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                if (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .isBackgroundRestricted()) {
                    flags |= POWER_BG_RESTRICTED;
                }
                if (((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                        .getAppStandbyBucket() >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                    flags |= POWER_DEEP_SLEEP;
                }
            } catch (Throwable e) {
            }
        }
        return flags;
    }

    /** Numeric App Standby bucket; 0 if unknown. */
    static int standbyBucket(Context context) {
        try {
            // Returns the raw bucket constant, or 0 below API 28 or on failure.
            if (Build.VERSION.SDK_INT >= 28) {
                return ((UsageStatsManager) context.getSystemService(
                        Context.USAGE_STATS_SERVICE)).getAppStandbyBucket();
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * Opens the system battery usage screen of this app, or the app details
     * screen if that is not available.
     */
    public static boolean openAppBatterySettings(Object owner) {
        Activity activity = ownerActivity(owner);
        if (activity == null) {
            return false;
        }
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        // The per-app power usage screen is tried first, then the app details screen if starting
        // the first one throws. Returns false only when both fail.
        for (String action : new String[] {
                "android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS}) {
            try {
                activity.startActivity(new Intent(action, uri));
                return true;
            } catch (Throwable e) {
                // try the next one
            }
        }
        return false;
    }

    /** Hides the soft keyboard after the given delay. */
    public static void hideKeyboardLater(Object owner, int delayMs) {
        final Activity activity = ownerActivity(owner);
        if (activity == null) {
            return;
        }
        // Posted on the decor view, so it runs on the UI thread after delayMs. The decor view's
        // window token hides the keyboard for whichever view in that window has it. Errors are
        // ignored.
        final View content = activity.getWindow().getDecorView();
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
                } catch (Throwable e) {
                }
            }
        }, delayMs);
    }

    public static boolean openUrl(Object owner, String url) {
        Activity activity = ownerActivity(owner);
        if (activity == null) {
            return false;
        }
        // False when there is no activity or the intent cannot be started, for example when no app
        // handles the scheme. A null url makes Uri.parse throw, which also gives false.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Model + last 4 Android ID characters ("<model>-<id4>"). */
    public static String getDefaultDeviceName(Object owner) {
        Context context = ownerContext(owner);
        String id = "";
        // A null context makes this lookup throw inside the try, leaving id empty so the model
        // name is returned alone.
        try {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            // no ID: model only
        }
        // Spaces in the model name become hyphens.
        String base = Build.MODEL == null ? "android" : Build.MODEL.trim().replace(' ', '-');
        // Model "XYZ 5" with an id ending in "a1b2" gives "XYZ-5-A1B2". Ids shorter than four
        // characters give the model alone.
        if (id != null && id.length() >= 4) {
            return base + "-" + id.substring(id.length() - 4).toUpperCase();
        }
        return base;
    }

    /** "<manufacturer> <model>, Android <release>". */
    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    // ---- Layout helpers -----------------------------------------------------

    /** Display density for pixel-based layout parameters. */
    public static float getDensity(Object owner) {
        Context context = ownerContext(owner);
        // Falls back to 1, so dp values pass through unchanged when no context is available.
        return context == null ? 1f : context.getResources().getDisplayMetrics().density;
    }

    /** View.getBottom(), 0 for no view. */
    public static int getViewBottom(View view) {
        return view == null ? 0 : view.getBottom();
    }

    // ---- Build and install info ------------------------------------------

    public static String getAppVersion(Object owner) {
        Context context = ownerContext(owner);
        String version = context == null ? null : packageVersion(context, context.getPackageName());
        // "" when there is no context or the lookup fails, and "?" when the package has no
        // versionName.
        return version == null ? "" : version;
    }

    public static long getAppVersionCode(Object owner) {
        Context context = ownerContext(owner);
        try {
            // From API 28 getLongVersionCode returns the full long code, including the major part;
            // older releases only have the int versionCode. A null context or failed lookup gives
            // 0.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** First installation time in epoch milliseconds. */
    public static long getFirstInstallTime(Object owner) {
        Context context = ownerContext(owner);
        try {
            // A null context or failed lookup gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Monotonic milliseconds since boot, including deep sleep. */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /** String resource by name; "" if missing. */
    public static String getConfig(Object owner, String name) {
        // Same lookup as getString; both read string resources by name.
        return str(ownerContext(owner), name, "");
    }

    // ---- Telemetry, faults, dialog ----------------------------------------

    /** App startup: telemetry, fault handler, start pageview and start event. */
    public static void appStart(Object owner, boolean statisticsOptIn, String edition) {
        Context context = ownerContext(owner);
        if (context == null) {
            return;
        }
        // Order: telemetry and the fault handler are set up first, then version and edition are
        // stored, then statistics consent is applied. After that the start pageview and event are
        // recorded, platform tracking runs, and pending fault reports are collected.
        BsTelemetry.init(context);
        BsFaults.install(context);
        String version = getAppVersion(owner);
        BsTelemetry.setApp(version, edition);
        BsFaults.setApp(version, edition);
        BsTelemetry.setEnabled(statisticsOptIn);
        BsTelemetry.pageview("start", "Start", true);
        BsTelemetry.event("App", "Start", BsTelemetry.appLabel(), Double.NaN);
        BsPlatform.track(context);
        BsFaults.collect();
    }

    public static void setStatistics(boolean on) {
        BsTelemetry.setEnabled(on);
    }

    /** Custom event; value < 0 = no numeric value. */
    public static void track(String category, String action, String name, double value) {
        // Negative values become NaN, so track(..., -1) sends no value, while 0 is sent as 0.
        BsTelemetry.event(category, action, name, value < 0 ? Double.NaN : value);
    }

    public static void flushStatistics() {
        BsTelemetry.flushSoon();
    }

    /** Collects pending fault reports. */
    public static void collectFaults() {
        BsFaults.collect();
    }

    /** Reports a caught exception. */
    public static void caughtException(String site, Throwable throwable) {
        BsFaults.caught(site, throwable);
    }

    /** System default dialog; url = opened on OK. */
    public static void showDialog(Object owner, String title, String message, String ok,
            String url, String cancel, boolean dark) {
        // Built on the main thread through mainHandler, so callers may use any thread, and skipped
        // if the activity is finishing by then. The dark flag picks the device-default dark or
        // light alert theme. The cancel button appears only with a non-empty label, and all errors
        // are ignored.
        final Activity activity = ownerActivity(owner);
        if (activity == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, dark
                            ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                            : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(true);
                    dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // OK opens url only when it is non-empty. A failed start is ignored,
                            // and the dialog still closes.
                            if (url != null && !url.isEmpty()) {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url)));
                                } catch (Throwable e) {
                                }
                            }
                        }
                    });
                    if (cancel != null && !cancel.isEmpty()) {
                        dialog.setNegativeButton(cancel, null);
                    }
                    dialog.show();
                } catch (Throwable e) {
                }
            }
        });
    }

    // ---- Activation (BsActivation helper, see there) ----------------

    /** Device ID from BsActivation. */
    public static String getDeviceId(Object owner) {
        return BsActivation.deviceId(ownerContext(owner));
    }

    public static String getLanguage(Object owner) {
        Context context = ownerContext(owner);
        // Returns "" without a context instead of calling BsActivation.
        return context == null ? "" : BsActivation.language(context);
    }

    /** Copies text to the system clipboard. */
    public static boolean copyText(Object owner, String label, String text) {
        Context context = ownerContext(owner);
        return context != null && BsActivation.copyText(context, label, text);
    }

    /** Starts an activation request (see BsActivation). */
    public static void activationRequest(String deviceId, String key) {
        BsActivation.request(deviceId, key);
    }

    /** Polls the result of the activation request. */
    public static String activationResult() {
        return BsActivation.pollResult();
    }

    /**
     * Shows the activation dialog on the UI thread; the entered text is read
     * with activationInput().
     */
    public static void showActivationDialog(Object owner, String title, String message,
            String hint, String activate, String buy, String buyUrl, String close,
            String offline, boolean dark) {
        final Activity activity = ownerActivity(owner);
        if (activity == null) {
            return;
        }
        // Posted to the main thread. Exceptions from the dialog are reported through
        // BsFaults.caught rather than thrown on the looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BsActivation.showDialog(activity, title, message, hint, activate,
                            buy, buyUrl, close, offline, dark);
                } catch (Throwable e) {
                    BsFaults.caught("BsActivation.showDialog", e);
                }
            }
        });
    }

    /** Polls the text entered in the activation dialog. */
    public static String activationInput() {
        return BsActivation.pollInput();
    }

    /** Updates the status of the activation dialog on the UI thread. */
    public static void activationStatus(String text, int kind) {
        // Posted through the same handler as the dialog, so updates posted from one thread run
        // after it, in call order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BsActivation.status(text, kind);
                } catch (Throwable e) {
                    BsFaults.caught("BsActivation.status", e);
                }
            }
        });
    }

    // ---- Themed system Activity ----------------------------------------------

    /** System or user preference: is device night mode active (UI_MODE_NIGHT_YES)? */
    public static boolean isSystemDarkMode(Object owner) {
        Context context = ownerContext(owner);
        // Reads the night bits of the current configuration. UI_MODE_NIGHT_UNDEFINED and NO both
        // count as not dark.
        return context != null && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void applyWindowTheme(Object owner, boolean dark) {
        Activity activity = ownerActivity(owner);
        if (activity == null) {
            return;
        }
        try {
            Window window = activity.getWindow();
            // The same solid colour is used for the decor, the status bar and the navigation bar.
            // The light-bar flags make system icons dark on the white background and are cleared
            // for dark mode. The navigation-bar flag exists only from API 26, so it is guarded.
            int color = dark ? 0xFF121212 : 0xFFFFFFFF;
            View decor = window.getDecorView();
            decor.setBackgroundColor(color);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
            int flags = decor.getSystemUiVisibility();
            if (dark) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= 26) {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= 26) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            }
            decor.setSystemUiVisibility(flags);
        } catch (Throwable e) {
        }
    }

    /**
     * Tints a CompoundButton's button (other views: the background) with the
     * accent color when checked or focused, otherwise with the muted color.
     */
    public static void tintView(View view, int accent, int muted) {
        if (view == null) {
            return;
        }
        try {
            // ColorStateList takes the first matching state set, so checked wins over focused and
            // the empty set is the default. For example, a checked, unfocused button gets the
            // accent colour.
            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_checked},
                    new int[] {android.R.attr.state_focused},
                    new int[] {},
            };
            ColorStateList tint = new ColorStateList(states,
                    new int[] {accent, accent, muted});
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).setButtonTintList(tint);
            } else {
                view.setBackgroundTintList(tint);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sets a drawable (by resource name, "_dark" variant first in dark mode,
     * mipmap as fallback) as compound drawable of a TextView in @p slot
     * (0=left, 1=top, 2=right, 3=bottom). Width in dp; height in dp, or
     * following the image aspect ratio if <= 0; padding in dp.
     * @return whether the image was found and set.
     */
    public static boolean setViewImage(View view, String resName, boolean dark, int slot,
            int widthDp, int heightDp, int padDp) {
        // Rejects views that are not TextViews and slots outside 0 to 3. Lookup order is the _dark
        // drawable (dark mode only), then the plain drawable, then a mipmap. For example, "logo"
        // in dark mode tries logo_dark, then logo, then mipmap logo.
        if (!(view instanceof TextView) || slot < 0 || slot > 3) {
            return false;
        }
        TextView button = (TextView) view;
        Context context = button.getContext();
        String pkg = context.getPackageName();
        int id = 0;
        if (dark) {
            id = context.getResources().getIdentifier(resName + "_dark", "drawable", pkg);
        }
        if (id == 0) {
            id = context.getResources().getIdentifier(resName, "drawable", pkg);
        }
        if (id == 0) {
            id = context.getResources().getIdentifier(resName, "mipmap", pkg);
        }
        if (id == 0) {
            return false;
        }
        try {
            android.graphics.drawable.Drawable icon = context.getResources().getDrawable(id,
                    context.getTheme());
            float density = context.getResources().getDisplayMetrics().density;
            int w = Math.round(widthDp * density);
            int h = Math.round(heightDp * density);
            // Width 24 dp at density 2 is 48 px, and a 100×50 icon then gets a height of 48*50/100
            // = 24 px. An icon with no intrinsic size is drawn square.
            if (h <= 0) {
                int iw = icon.getIntrinsicWidth();
                int ih = icon.getIntrinsicHeight();
                h = iw > 0 && ih > 0 ? Math.round((float) w * ih / iw) : w;
            }
            // setCompoundDrawables uses exactly the bounds set here. The other three slots keep
            // their current drawables.
            icon.setBounds(0, 0, w, h);
            android.graphics.drawable.Drawable[] all =
                    button.getCompoundDrawables(); // left, top, right, bottom
            all[slot] = icon;
            button.setCompoundDrawables(all[0], all[1], all[2], all[3]);
            // The padding applies between the text and every compound drawable of the view, not
            // only this slot.
            button.setCompoundDrawablePadding(Math.round(padDp * density));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * TextView as two lines with different style: line 1 bold (size1 in sp,
     * color1), optional line 2 (size2 in sp, color2).
     */
    public static void setTwoLineText(View view, String line1, String line2,
            float size1, float size2, int color1, int color2) {
        if (!(view instanceof TextView)) {
            return;
        }
        // Bold, size and colour spans cover line1 only. Sizes are rounded to ints and passed with
        // AbsoluteSizeSpan's dip flag, so 15.6 becomes 16.
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder(line1);
        int end1 = text.length();
        text.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, end1,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new android.text.style.AbsoluteSizeSpan(Math.round(size1), true), 0, end1,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new android.text.style.ForegroundColorSpan(color1), 0, end1,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (line2 != null && !line2.isEmpty()) {
            text.append('\n').append(line2);
            text.setSpan(new android.text.style.AbsoluteSizeSpan(Math.round(size2), true),
                    end1, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new android.text.style.ForegroundColorSpan(color2), end1, text.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) view).setText(text);
    }

    /**
     * Single-line text size for a row of up to three TextView buttons: starts
     * at maxSp and shrinks in 0.5 sp steps until all texts fit, but not below
     * minSp. Waits (up to 20 × 50 ms) until the buttons have been laid out.
     */
    public static void fitButtonRow(View first, View second, View third, float maxSp,
            float minSp) {
        // Null arguments and views that are not TextViews are skipped. In the end all remaining
        // buttons get one line, an end ellipsis and the same size.
        final List<TextView> row = new ArrayList<>();
        for (View view : new View[] {first, second, third}) {
            if (view instanceof TextView) {
                row.add((TextView) view);
            }
        }
        if (row.isEmpty()) {
            return;
        }
        row.get(0).post(new Runnable() {
            private int tries;

            @Override
            public void run() {
                for (TextView button : row) {
                    // If any button has no width yet, this retries after 50 ms, up to 20 times.
                    // After that it gives up without changing any size.
                    if (button.getWidth() <= 0) {
                        if (tries++ < 20) {
                            button.postDelayed(this, 50);
                        }
                        return;
                    }
                }
                float size = maxSp;
                // Shrinks 0.5 sp at a time while above minSp. For example, max 18 and min 14 tries
                // 18, 17.5 and so on, and stops at 14 even if the text still does not fit, where
                // the ellipsis then cuts it.
                while (size > minSp && !allFit(row, size)) {
                    size -= 0.5f;
                }
                for (TextView button : row) {
                    button.setMaxLines(1);
                    button.setEllipsize(TextUtils.TruncateAt.END);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                }
            }
        });
    }

    /**
     * Measures each button's text after its transformation, such as all caps, at the candidate
     * size. The width is taken inside the compound padding, which also subtracts compound
     * drawables. One button that does not fit fails the whole row.
     */
    private static boolean allFit(List<TextView> row, float sp) {
        for (TextView button : row) {
            // The paint is copied so the button's own paint keeps its size while measuring.
            android.text.TextPaint paint = new android.text.TextPaint(button.getPaint());
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                    button.getResources().getDisplayMetrics()));
            CharSequence text = button.getText();
            android.text.method.TransformationMethod method =
                    button.getTransformationMethod(); // e.g. all caps
            if (method != null) {
                text = method.getTransformation(text, button);
            }
            float available = button.getWidth() - button.getCompoundPaddingLeft()
                    - button.getCompoundPaddingRight();
            if (paint.measureText(text, 0, text.length()) > available) {
                return false;
            }
        }
        return true;
    }

    /**
     * Package-level read access to detection state for other classes in this package.
     */
    static String dataWedgeVersion() {
        return dwVersion;
    }

    public static String getLastDataWedgeResult() {
        // Summary of the latest DataWedge command reply, or the waiting text, or "" before any
        // configureDataWedge call.
        return lastDwResult;
    }

    static int scanEngineIndex() {
        return seIndex;
    }

    static int scanEngineVersion() {
        return seVersion;
    }

}
