/*
 * Builds a single scrolling diagnostics screen for a scanner bridge, with a live part redrawn on
 * the main thread and a device report built on a worker thread. onCreate reads the theme, text
 * scale and app info from the starting intent, lays out the views and starts the first report.
 * onResume and onPause start and stop a half-second tick that redraws the live text. Every key
 * event passes through dispatchKeyEvent: printable key-downs from one device are gathered into a
 * word, and other keys become single lines in a bounded newest-first list. Most report sections
 * run inside a catch, so a failure prints an error line there and the sections after it still
 * follow; share and copy combine the current live text with the last finished report.
 */
package com.quaranor.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Scanner diagnostics. One screen, top to bottom:
 *
 *  - software trigger (Scan button), report refresh, share and copy
 *  - LIVE part: the scanner status, the intent log and the key events
 *    that reach this screen, refreshed every half second, newest first;
 *    a text field sits here too, to see keyboard output
 *  - REPORT part: the device report, compiled in a background thread
 *    and sharable as plain text
 */
public final class BsDiagActivity extends Activity {

    /**
     * Intent extra keys read in onCreate: a boolean for the dark theme, an int percentage for the
     * text size (125 when absent), and free text printed under APP in the report.
     */
    static final String EXTRA_DARK = "dark";
    static final String EXTRA_TEXT_SIZE = "textSize";
    static final String EXTRA_APP_INFO = "appInfo";

    /** How many live key lines are kept. */
    private static final int MAX_KEY_LINES = 30;

    /** Scanner-related package names or app labels. */
    private static final Pattern SCANNER_APP = Pattern.compile(
        "(?i).*(scan|barcode|datawedge|symbol|zebra|honeywell|intermec|datalogic"
            + "|urovo|newland|nlscan|seuic|idata|chainway|cipherlab|pointmobile"
            + "|bluebird|sunmi|unitech|bartec|pixavi|decod|imager|wedge|keyence"
            + "|mindeo|opticon|denso).*");

    /** Device nodes worth listing: serial ports and anything scanner shaped. */
    private static final Pattern DEV_NODE = Pattern.compile(
        "(?i)(tty(S|HS|HSL|MSM|MT|USB|ACM|GS|AMA|mxc|SAC)\\d+|hidraw\\d+"
            + "|.*(scan|barcode|imag|zebra|bartec|symbol|se55|se4).*)");

    /** System properties worth quoting. */
    private static final Pattern PROP = Pattern.compile(
        "(?i)\\[(ro\\.product\\.(manufacturer|model|brand|device|name)"
            + "|ro\\.build\\.(display\\.id|version\\.release|version\\.sdk"
            + "|version\\.security_patch)|ro\\.board\\.platform|ro\\.hardware"
            + "|[^\\]]*(scan|barcode|bartec|pixavi|zebra|symbol|honeywell"
            + "|decod|imager|wedge|se55)[^\\]]*)\\].*");

    // UI, all created on the UI thread
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled only through refreshLive, which replaces the text only when it differs from what is
     * shown.
     */
    private TextView liveView;
    /**
     * Shows "Collecting..." while a report thread runs, then that thread's result.
     */
    private TextView reportView;

    // Everything the live part shows
    private final ArrayDeque<String> keyLines = new ArrayDeque<>();
    /**
     * Characters of the word being gathered, or null when no word is open; typedDevice names its
     * source, and typedAt holds the uptime of its last character, which both 600 ms gap checks
     * compare against.
     */
    private StringBuilder typed;
    private String typedDevice = "";
    private long typedAt;

    // Latest report, used by the copy and share buttons
    private String report = "";

    /**
     * Factor applied to every sp size on the screen; onCreate overwrites it from the text size
     * extra.
     */
    private float scale = 1.25f;
    private int fg;
    private int sub;
    private boolean dark;
    /**
     * Never null after onCreate, because a missing extra is replaced by an empty string.
     */
    private String appInfo = "";

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        dark = in.getBooleanExtra(EXTRA_DARK, false);
        // Converts the percentage to a factor: an extra of 150 gives 1.5, so a 14 sp button label
        // is drawn at 21 sp.
        scale = in.getIntExtra(EXTRA_TEXT_SIZE, 125) / 100f;
        appInfo = in.getStringExtra(EXTRA_APP_INFO);
        // getStringExtra returns null for a missing extra, and StringBuilder would print that as
        // the word null in the APP section.
        if (appInfo == null) appInfo = "";
        fg = dark ? 0xFFE6E6E6 : 0xFF212121;
        sub = dark ? 0xFFA9A9A9 : 0xFF757575;
        BsBridge.applyWindowTheme(this, dark);
        // Keyboard stays hidden at start; the window resizes when it shows
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        int pad = dp(12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // So the edit field can't grab focus on its own
        root.setFocusableInTouchMode(true);

        TextView title = text(20, fg);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(t("diag_title", "Scanner diagnostics"));
        root.addView(title);
        TextView hint = text(12, sub);
        hint.setText(t("diag_hint", "Press the scanner trigger. Everything that reaches "
            + "the app appears under LIVE. Scans received here are also sent as usual."));
        root.addView(hint);

        // The first row holds the trigger and refresh buttons; the second holds share and copy.
        // Each row splits its width evenly.
        root.addView(buttonRow(
            button(t("diag_scan", "Scan (software trigger)"), v -> {
                // A false result means no software trigger was available, so the user is told to
                // use the hardware key instead.
                if (!BsBridge.softTrigger(this)) {
                    toast(t("diag_no_trigger", "No software trigger on this device: "
                        + "press the scanner's trigger key"));
                }
            }),
            button(t("diag_refresh", "Refresh report"), v -> collectReport())));
        root.addView(buttonRow(
            button(t("diag_share", "Share report"), v -> share()),
            button(t("diag_copy", "Copy report"), v -> copy())));

        // LIVE part
        root.addView(heading(t("diag_live", "LIVE: INTENTS AND KEYS")));
        // Single-line text input with suggestions off. Its key events are logged by
        // dispatchKeyEvent before they reach it.
        EditText field = new EditText(this);
        field.setHint(t("diag_field_hint",
            "Tap here, then scan: keyboard output appears here"));
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * scale);
        field.setTextColor(fg);
        field.setHintTextColor(sub);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setSingleLine(true);
        BsBridge.tintView(field, dark ? 0xFF64B5F6 : 0xFF1976D2, sub);
        root.addView(field);
        liveView = mono(11);
        root.addView(liveView);

        // REPORT part
        root.addView(heading(t("diag_report", "REPORT")));
        // The only text that can be marked; scrolls with the rest
        reportView = mono(11);
        reportView.setTextIsSelectable(true);
        root.addView(reportView);

        // Everything sits in one ScrollView, so the live and report parts scroll together rather
        // than each in its own box.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(dark ? 0xFF121212 : 0xFFFFFFFF);
        scroll.addView(root);
        setContentView(scroll);
        // This is what the focusable root is for. Key events still pass through this activity's
        // dispatchKeyEvent whichever view holds focus.
        root.requestFocus();
        // The report is built once here; after that it is rebuilt only by the refresh button.
        collectReport();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs the tick at once; it then reposts itself every 500 ms until onPause removes it, so
        // the live text updates only while the screen is in front.
        handler.post(tick);
    }

    @Override protected void onPause() {
        // Removing the callback stops the self-reposting loop. Without it, the tick would keep
        // running after the screen is left.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Records every key event, then hands it on unchanged. Printable keys
     * from one device in quick succession are gathered into one typed word.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // The event is only recorded, then handed to the normal dispatch, so the text field and
        // buttons behave as usual and the return value is unchanged.
        logKey(e);
        return super.dispatchKeyEvent(e);
    }

    private void logKey(KeyEvent e) {
        InputDevice dev = e.getDevice();
        // Events without an InputDevice are named by their numeric id, so lines from different
        // sources still differ.
        String from = dev == null ? "device " + e.getDeviceId() : dev.getName();
        // An ACTION_MULTIPLE event can carry a whole string at once. Any open word is flushed
        // first so the lines stay in arrival order. Such an event without characters is dropped.
        if (e.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (e.getCharacters() != null) {
                flushTyped();
                addKeyLine("text \"" + BsBridge.printable(e.getCharacters())
                    + "\" from \"" + from + "\"");
            }
            return;
        }
        // Only key-downs count; logging ups as well would list every key twice.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return;
        if (KeyEvent.isModifierKey(e.getKeyCode())) return; // shift and co precede every capital
        long now = SystemClock.uptimeMillis();
        // getUnicodeChar gives 0 for non-printing keys, and the 0x20 floor also excludes control
        // characters. Enter, for example, yields 10, so it ends the word instead of joining it.
        int ch = e.getUnicodeChar();
        if (ch >= 0x20 && e.getRepeatCount() == 0) {
            // Repeats of a held key are logged as keys, not as part of a word
            if (typed == null || !from.equals(typedDevice) || now - typedAt > 600) {
                flushTyped();
                typed = new StringBuilder();
                typedDevice = from;
            }
            // getUnicodeChar returns a code point, hence appendCodePoint rather than a char cast.
            typed.appendCodePoint(ch);
            typedAt = now;
            return;
        }
        // A scanner typing AB1 then Enter within 600 ms produces one "typed "AB1"" line, followed
        // by a key line for KEYCODE_ENTER (66) with its scan code.
        flushTyped();
        addKeyLine(String.format(Locale.US, "key %s (%d), scan code %d, from \"%s\"",
            KeyEvent.keyCodeToString(e.getKeyCode()), e.getKeyCode(),
            e.getScanCode(), from));
    }

    /** Ends the gathered word once the scanner stops pushing characters. */
    private void flushTyped() {
        // Called both from logKey and from the tick. Only non-empty words are logged, and typed is
        // always reset so the next printable key opens a fresh builder.
        if (typed != null && typed.length() > 0) {
            addKeyLine("typed \"" + BsBridge.printable(typed.toString())
                + "\" from \"" + typedDevice + "\"");
        }
        typed = null;
    }

    private void addKeyLine(String line) {
        // Newest lines go to the front and the oldest drop off the back, so at most 30 remain. The
        // time of day is local.
        keyLines.addFirst(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
            + "  " + line);
        while (keyLines.size() > MAX_KEY_LINES) keyLines.removeLast();
        // Redraws at once, so keys show without waiting for the next tick.
        refreshLive();
    }

    /** The live part's text. */
    private String liveText() {
        // Shared by the screen and fullText. Each of its three blocks prints "none yet" when it
        // has nothing to show.
        StringBuilder b = new StringBuilder();
        b.append(t("diag_scanner", "Scanner:")).append(' ');
        String scanner = BsBridge.getScannerStatus(this);
        b.append(scanner.isEmpty() ? t("diag_no_service", "no scanner service answered") : scanner)
            .append("\n\n");
        b.append(t("diag_intents", "Intents (newest first):")).append('\n');
        String events = BsBridge.getEventLog();
        b.append(events.isEmpty() ? "  " + t("diag_none_yet", "none yet") + "\n" : events);
        b.append('\n').append(t("diag_keys", "Keys (newest first):")).append('\n');
        if (keyLines.isEmpty()) b.append("  ").append(t("diag_none_yet", "none yet")).append('\n');
        for (String line : keyLines) b.append(line).append('\n');
        return b.toString();
    }

    private void refreshLive() {
        String got = liveText();
        // Skipping an unchanged setText avoids resetting the view and requesting a new layout on
        // every 500 ms tick.
        if (!got.contentEquals(liveView.getText())) liveView.setText(got);
    }

    /**
     * The open word is checked here as well as in logKey, because its last character may never be
     * followed by another key event.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A typed word can stop without a final key, too
            if (typed != null && SystemClock.uptimeMillis() - typedAt > 600) flushTyped();
            refreshLive();
            handler.postDelayed(this, 500);
        }
    };

    // ---- report ---------------------------------------------------------

    private void collectReport() {
        // Only the UI thread touches the views and the report field, so copy and share always see
        // the last finished report, which is empty until the first one completes.
        reportView.setText(t("diag_collecting", "Collecting..."));
        new Thread(() -> {
            String got = buildReport();
            runOnUiThread(() -> {
                report = got;
                reportView.setText(got);
            });
        }, "BsDiagReport").start();
    }

    /**
     * Sections are appended in a fixed order: timestamp, APP, DEVICE, PLATFORM, STATISTICS,
     * FAULTS, then the seven probing sections.
     */
    private String buildReport() {
        StringBuilder b = new StringBuilder();
        // The Z pattern appends the zone offset, so the time can be read on another device.
        b.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()))
            .append('\n');
        section(b, "APP");
        b.append(appInfo).append('\n');
        // appSection can throw because of the package lookup. Catching Throwable turns any failure
        // into an error line under APP, and the report goes on.
        try { appSection(b); } catch (Throwable t) { b.append("error: ").append(t).append('\n'); }
        section(b, "DEVICE");
        b.append("Manufacturer: ").append(Build.MANUFACTURER)
            .append(", brand: ").append(Build.BRAND)
            .append(", model: ").append(Build.MODEL).append('\n');
        b.append("Device: ").append(Build.DEVICE)
            .append(", product: ").append(Build.PRODUCT)
            .append(", board: ").append(Build.BOARD)
            .append(", hardware: ").append(Build.HARDWARE).append('\n');
        b.append("Android ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
            .append(", security patch ").append(Build.VERSION.SECURITY_PATCH).append('\n');
        b.append("Build: ").append(Build.DISPLAY).append('\n');
        b.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
        section(b, "PLATFORM");
        try { b.append(BsPlatform.report(this)); }
        catch (Throwable t) { b.append("error: ").append(t).append('\n'); }
        // Statistics: whether they are on, where they go and what is queued
        section(b, "STATISTICS");
        // When statistics are not configured, the report names the two build properties that would
        // set them up.
        if (!BsTelemetry.configured()) {
            b.append("not configured in this build (build.properties: ")
                .append("matomo.url, matomo.site_id)\n");
        } else {
            // Only the host of the endpoint is printed, not the full address.
            b.append(BsTelemetry.isEnabled() ? "on" : "off (Settings)")
                .append(", Matomo site ").append(BsTelemetry.site())
                .append(" at ").append(Uri.parse(BsTelemetry.endpoint()).getHost())
                .append(", visitor ").append(BsTelemetry.visitor())
                .append(", queued ").append(BsTelemetry.queued()).append('\n');
        }
        // Recent recorded faults, newest first
        section(b, "FAULTS (newest first)");
        String faults = BsFaults.history(10);
        b.append(faults.isEmpty() ? "none recorded\n" : faults);
        // Each title's position must match a case in the switch below. The last title falls to
        // default, so a new title needs its case added at the same index.
        String[] names = {"SCANNER SOFTWARE", "SCANNER-RELATED APPS", "INPUT DEVICES",
            "USB DEVICES (HOST)", "SERIAL / HID DEVICE NODES", "CAMERAS", "SYSTEM PROPERTIES"};
        for (int i = 0; i < names.length; i++) {
            section(b, names[i]);
            try {
                switch (i) {
                    case 0: scannerSection(b); break;
                    case 1: appsSection(b); break;
                    case 2: inputSection(b); break;
                    case 3: usbSection(b); break;
                    case 4: devSection(b); break;
                    case 5: cameraSection(b); break;
                    default: propSection(b); break;
                }
            } catch (Throwable t) {
                b.append("error: ").append(t).append('\n');
            }
        }
        return b.toString();
    }

    /**
     * Produces a blank line followed by "== TITLE", which separates the sections in the plain
     * text.
     */
    private static void section(StringBuilder b, String title) {
        b.append("\n== ").append(title).append('\n');
    }

    private void appSection(StringBuilder b) throws Exception {
        // getPackageInfo declares a checked NameNotFoundException, which is why the method throws
        // Exception.
        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        b.append("Package: ").append(getPackageName()).append(' ')
            .append(pi.versionName)
            .append(", target API ").append(getApplicationInfo().targetSdkVersion).append('\n');
        b.append("Background service: ")
            .append(BsBridge.isBackgroundRunning() ? "running" : "not running")
            .append("; notifications: ")
            .append(BsBridge.notificationsAllowed(this) ? "allowed" : "blocked")
            .append("; battery optimization: ")
            .append(BsBridge.isBatteryUnrestricted(this) ? "off (unrestricted)"
                : "on (Android may pause the app)")
            .append('\n');
        // A bitmask; each flag is tested on its own, so both can be on at once.
        int restrictions = BsBridge.getPowerRestrictions(this);
        b.append("Power saving mode: ")
            .append((restrictions & BsBridge.POWER_SAVING_MODE) != 0 ? "on" : "off")
            .append("; background use restricted: ")
            .append((restrictions & BsBridge.POWER_BG_RESTRICTED) != 0 ? "yes" : "no")
            .append("; standby bucket: ").append(BsBridge.standbyBucket(this)).append('\n');
        b.append("Listening for broadcast actions:\n");
        for (String a : BsBridge.listenActions()) b.append("  ").append(a).append('\n');
    }

    /**
     * The vendor scan engines: installed version and whether an SDK
     * session is open; DataWedge and its API answer; and the receivers
     * for the scanner-related intents.
     */
    private void scannerSection(StringBuilder b) {
        // Index into SE_PREFIXES of the engine with an open session. Any other installed engine is
        // reported as not having answered OPEN. SE_NAMES must be at least as long as SE_PREFIXES.
        int engine = BsBridge.scanEngineIndex();
        for (int i = 0; i < BsBridge.SE_PREFIXES.length; i++) {
            String version = BsBridge.packageVersion(this, BsBridge.SE_PREFIXES[i]);
            b.append(BsBridge.SE_NAMES[i]).append(" (").append(BsBridge.SE_PREFIXES[i]).append("): ")
                .append(version != null ? "installed, version " + version : "not installed");
            if (engine == i) {
                b.append("; SDK session open, interface v")
                    .append(BsBridge.scanEngineVersion());
            } else if (version != null) b.append("; did not answer OPEN");
            b.append('\n');
        }
        String dwVersion = BsBridge.packageVersion(this, "com.symbol.datawedge");
        String dwApi = BsBridge.dataWedgeVersion();
        b.append("Zebra DataWedge (com.symbol.datawedge): ")
            .append(dwVersion != null ? "installed, version " + dwVersion : "not installed");
        // Three outcomes: the API answered; the app is installed but silent; or it is not
        // installed, where nothing more is added.
        b.append(dwApi.isEmpty() ? (dwVersion != null ? "; did not answer" : "")
            : "; API answered " + dwApi).append('\n');
        // Receivers for the scanner-related intents
        String[] actions = {
            "com.symbol.datawedge.api.ACTION",
            "com.bartec.scanengine.action.OPEN",
            "com.pixavi.scanengine.action.OPEN",
            "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"};
        PackageManager pm = getPackageManager();
        for (String action : actions) {
            // An action with no receiver gets no line at all, rather than a "none" line.
            List<ResolveInfo> received = pm.queryBroadcastReceivers(new Intent(action), 0);
            if (received == null || received.isEmpty()) continue;
            b.append("Receiver for ").append(action).append(": ");
            for (ResolveInfo r : received) {
                b.append(r.activityInfo.packageName).append('/').append(r.activityInfo.name).append(' ');
            }
            b.append('\n');
        }
    }

    /**
     * Every visible package with a scanner-related package name or label,
     * except this app, with its receivers and services.
     */
    private void appsSection(StringBuilder b) {
        PackageManager pm = getPackageManager();
        // The count covers only the packages this app is allowed to see.
        List<PackageInfo> all = pm.getInstalledPackages(0);
        b.append(all.size()).append(" packages visible; matching names:\n");
        List<String> lines = new ArrayList<>();
        for (PackageInfo pi : all) {
            ApplicationInfo ai = pi.applicationInfo;
            // The label is empty when there is no ApplicationInfo. The pattern is tried on both
            // the package name and the label, and either match keeps the package.
            String name = ai == null ? "" : String.valueOf(ai.loadLabel(pm));
            if (!SCANNER_APP.matcher(pi.packageName).matches()
                && !SCANNER_APP.matcher(name).matches()) continue;
            if (pi.packageName.equals(getPackageName()) || pi.packageName.contains(".wifi.")) continue;
            StringBuilder line = new StringBuilder();
            boolean system = ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            line.append("* ").append(name).append(" - ").append(pi.packageName)
                .append(' ').append(pi.versionName)
                .append(system ? " [system]" : "")
                .append(pm.getLaunchIntentForPackage(pi.packageName) != null
                    ? " [has launcher icon]" : "")
                .append('\n');
            // A second lookup fetches receivers and services. If it fails, the package line is
            // kept without them.
            try {
                PackageInfo full = pm.getPackageInfo(pi.packageName,
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
                components(line, "receivers", full.receivers);
                components(line, "services", full.services);
            } catch (Throwable ignored) { }
            lines.add(line.toString());
        }
        // Every line starts with "* " and the label, so the list is ordered by label, then by
        // package name.
        Collections.sort(lines);
        for (String line : lines) b.append(line);
        if (lines.isEmpty()) b.append("  none\n");
    }

    /**
     * Prints at most 12 names. With 15 receivers, the 13th pass adds ", " and then "... (15 in
     * all)" before stopping.
     */
    private static void components(StringBuilder b, String kind, Object[] items) {
        if (items == null || items.length == 0) return;
        b.append("    ").append(kind).append(": ");
        int n = 0;
        for (Object item : items) {
            // Receivers come as ActivityInfo and services as ServiceInfo; anything else falls back
            // to String.valueOf.
            String name = item instanceof ActivityInfo ? ((ActivityInfo) item).name
                : item instanceof ServiceInfo ? ((ServiceInfo) item).name
                : String.valueOf(item);
            if (n > 0) b.append(", ");
            if (++n > 12) { b.append("... (").append(items.length).append(" in all)"); break; }
            b.append(name);
        }
        b.append('\n');
    }

    private void inputSection(StringBuilder b) {
        // Vendor and product ids print as four hex digits, for example 0c2e:0b61.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            b.append(String.format(Locale.US, "* %d \"%s\" %04x:%04x %s",
                id, d.getName(), d.getVendorId(), d.getProductId(), sources(d.getSources())));
            if (d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) b.append(" alphabetic-keyboard");
            else if (d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) b.append(" keys");
            if (d.isVirtual()) b.append(" virtual");
            // isExternal exists only from API 29 on, so older devices get neither word.
            if (Build.VERSION.SDK_INT >= 29) b.append(d.isExternal() ? " external" : " internal");
            b.append('\n');
        }
    }

    /**
     * The test needs all bits of a source constant, because these constants share class bits. A
     * mask of SOURCE_KEYBOARD|SOURCE_DPAD yields "[keyboard,dpad]"; the comma is added only once
     * something follows the bracket.
     */
    private static String sources(int mask) {
        StringBuilder s = new StringBuilder("[");
        int[] bits = {InputDevice.SOURCE_KEYBOARD, InputDevice.SOURCE_DPAD,
            InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_TOUCHSCREEN, InputDevice.SOURCE_MOUSE,
            InputDevice.SOURCE_STYLUS, InputDevice.SOURCE_TRACKBALL,
            InputDevice.SOURCE_TOUCHPAD, InputDevice.SOURCE_JOYSTICK};
        String[] names = {"keyboard", "dpad", "gamepad", "touchscreen", "mouse",
            "stylus", "trackball", "touchpad", "joystick"};
        for (int i = 0; i < bits.length; i++) {
            if ((mask & bits[i]) == bits[i]) s.append(s.length() > 1 ? "," : "").append(names[i]);
        }
        return s.append(']').toString();
    }

    private void usbSection(StringBuilder b) {
        // The report carries on after this line and still asks the USB service for devices.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            b.append("USB host: not supported\n");
        }
        UsbManager um = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (um == null) { b.append("no USB service\n"); return; }
        if (um.getDeviceList().isEmpty()) b.append("none\n");
        for (UsbDevice d : um.getDeviceList().values()) {
            b.append(String.format(Locale.US, "* %s %04x:%04x class %d",
                d.getDeviceName(), d.getVendorId(), d.getProductId(), d.getDeviceClass()));
            // The names are optional; a failure reading them is skipped
            try {
                b.append(" \"").append(d.getManufacturerName()).append(' ')
                    .append(d.getProductName()).append('"');
            } catch (Throwable ignored) { }
            b.append(", interfaces:");
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                // Only the numeric USB interface class of each interface is listed.
                b.append(' ').append(d.getInterface(i).getInterfaceClass());
            }
            b.append('\n');
        }
    }

    /**
     * Lists matching nodes under /dev and /sys/class/tty, then quotes the name, id and handler
     * lines of the kernel input device list.
     */
    private void devSection(StringBuilder b) {
        listDir(b, "/dev", true);
        listDir(b, "/sys/class/tty", true);
        File f = new File("/proc/bus/input/devices");
        b.append("/proc/bus/input/devices: ");
        // The newline is written only once the file opens, so a failure message stays on the same
        // line as the path.
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            b.append('\n');
            String line;
            while ((line = r.readLine()) != null) {
                // Only the name, id and handler lines
                if (line.startsWith("N: ") || line.startsWith("I: ") || line.startsWith("H: ")) {
                    b.append("  ").append(line).append('\n');
                }
            }
        } catch (Throwable t) {
            b.append("not readable (").append(t.getClass().getSimpleName()).append(")\n");
        }
    }

    /**
     * File.list returns null when the directory cannot be read. The count covers all entries,
     * while only matching names are listed, each tagged r and/or w as this app can access it.
     */
    private static void listDir(StringBuilder b, String path, boolean filtered) {
        String[] entries = new File(path).list();
        if (entries == null) { b.append(path).append(": not readable for apps\n"); return; }
        List<String> shown = new ArrayList<>();
        for (String name : entries) {
            if (!filtered || DEV_NODE.matcher(name).matches()) {
                File f = new File(path, name);
                String flags = (f.canRead() ? "r" : "") + (f.canWrite() ? "w" : "");
                shown.add(flags.isEmpty() ? name : name + " " + flags);
            }
        }
        Collections.sort(shown);
        b.append(path).append(": ").append(entries.length).append(" entries, matching: ")
            .append(shown.isEmpty() ? "none" : TextUtils.join(", ", shown)).append('\n');
    }

    /**
     * getCameraIdList can throw a checked CameraAccessException; buildReport catches it under
     * CAMERAS.
     */
    private void cameraSection(StringBuilder b) throws Exception {
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        for (String id : cm.getCameraIdList()) {
            Integer facing = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // A null facing shows "?", and any value other than front or back shows "external".
            String f = facing == null ? "?"
                : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front"
                : facing == CameraCharacteristics.LENS_FACING_BACK ? "back" : "external";
            b.append("* camera ").append(id).append(": ").append(f).append('\n');
        }
    }

    /**
     * Runs getprop and keeps the "[key]: [value]" lines that PROP matches, at most 150 of them.
     * destroy in finally ends the process even if reading fails.
     */
    private void propSection(StringBuilder b) throws Exception {
        Process p = Runtime.getRuntime().exec(new String[] {"getprop"});
        int n = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null && n < 150) {
                if (PROP.matcher(line).matches()) {
                    b.append(line).append('\n');
                    n++;
                }
            }
        } finally {
            p.destroy();
        }
        if (n == 0) b.append("none matching\n");
    }

    // ---- share, copy ----------------------------------------------------

    private String fullText() {
        // The device line, then the live text at the moment of sharing, then the last finished
        // report.
        String all = "Scanner diagnostics - " + Build.MANUFACTURER + " " + Build.MODEL
            + "\n\n" + liveText() + "\n" + report;
        // Cut to the first 200,000 characters, so an oversized text loses the end of its report.
        return all.length() > 200_000 ? all.substring(0, 200_000) : all;
    }

    private void share() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT,
            "Scanner diagnostics " + Build.MANUFACTURER + " " + Build.MODEL);
        i.putExtra(Intent.EXTRA_TEXT, fullText());
        try {
            // If no app can take the chooser, or starting it fails, a toast points to the copy
            // button instead.
            startActivity(Intent.createChooser(i, t("diag_share", "Share report")));
        } catch (Throwable t) {
            toast(t("diag_no_share", "No app to share with: use Copy report"));
        }
    }

    private void copy() {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
            ClipData.newPlainText("Scanner diagnostics", fullText()));
        toast(t("diag_copied", "Report copied"));
    }

    // ---- small UI helpers -----------------------------------------------

    private String t(String key, String fallback) { return BsBridge.str(this, key, fallback); }

    /**
     * Rounds to whole pixels: with a density of 2.0, dp(12) gives 24.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    /**
     * Each size is multiplied by scale, so a 12 sp heading becomes 15 sp at the default 1.25.
     */
    private TextView text(float sp, int color) {
        TextView v = new TextView(this);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
        v.setTextColor(color);
        return v;
    }

    private TextView mono(float sp) {
        TextView v = text(sp, fg);
        v.setTypeface(Typeface.MONOSPACE);
        return v;
    }

    private TextView heading(String s) {
        TextView v = text(12, sub);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setText(s);
        v.setPadding(0, dp(16), 0, dp(4));
        return v;
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false); // keep the labels the way they are written
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * scale);
        b.setTextColor(fg);
        BsBridge.tintView(b, dark ? 0xFF333333 : 0xFFE0E0E0, dark ? 0xFF333333 : 0xFFE0E0E0);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Both buttons get width 0 and weight 1, so each takes exactly half the row.
     */
    private LinearLayout buttonRow(Button left, Button right) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }
}
