package com.quaranor.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Native activation dialog + network loader (Android). All access is from
 * the UI thread except get() which runs on a worker thread. */
final class BsActivation {
    static final int INFO = 0, BUSY = 1, ERROR = 2, DONE = 3;
    static final String OFFLINE_PREFIX = "";

    // UI-thread state.
    private static WeakReference<AlertDialog> dialogRef = new WeakReference<>(null);
    private static TextView statusView;
    private static EditText  keyView;
    private static boolean   darkTheme;

    // Cross-thread handoff (worker writes, UI polls).
    private static volatile String input;   // key text handed back by the dialog
    private static volatile String result;  // "status\nactivation\nbody" or ""

    private BsActivation() {}

    // Stable per-install device id. Prefers ANDROID_ID; never empty just
    // because the settings read fails.
    static String deviceId(Context ctx) {
        if (ctx == null) return "";
        String id = null;
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(),
                                           Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        if (id == null || id.isEmpty() || "".equals(id))
            id = null;
        if (id != null) return "android|" + id;

        // No ANDROID_ID: mint and persist a random per-install id.
        SharedPreferences p = ctx.getSharedPreferences("bs_license", Context.MODE_PRIVATE);
        String fb = p.getString("device_id", null);
        if (fb == null) {
            fb = "uuid-" + UUID.randomUUID().toString();
            p.edit().putString("device_id", fb).apply();
        }
        return "android|" + fb;
    }

    static String language(Context ctx) {
        try {
            Locale l = ctx.getResources().getConfiguration().locale;
            return l == null ? "" : l.getLanguage();
        } catch (Throwable e) { return ""; }
    }

    static boolean copyText(Context ctx, String label, String text) {
        try {
            ClipboardManager cm = (ClipboardManager)
                ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            return true;
        } catch (Throwable e) { return false; }
    }

    // Fire GET off the UI thread; completion is polled by pollResult().
    static void request(final String url, final String ua) {
        result = null;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Always produce a non-empty, parseable payload: status line,
                // activation flag, then the result/reason text. -1 status
                // signals a transport failure.
                result = get(url, ua);
            }
        }, "BsActivation");
        t.setDaemon(true);
        t.start();
    }

    // Returns "status\nactivation(0|1)\nbody", or "-1\n0\n<message>" on
    // failure, so the caller can distinguish a real HTTP status from "never
    // got a response".
    private static String get(String url, String ua) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", ua);
            c.setRequestProperty("Accept", "text/html, */*");
            int status = c.getResponseCode();
            InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = is == null ? "" : readAll(is);
            boolean activation = c.getHeaderField("Activation") != null;
            return status + "\n" + (activation ? "1" : "0") + "\n" + body;
        } catch (Throwable e) {
            String msg = e.getMessage();
            return "-1\n0\n" + e.getClass().getSimpleName()
                 + (msg != null ? ": " + msg : "");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0 && bo.size() < 65536)  // 64 KB cap
                bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    // UI thread. Styled AlertDialog: a serial field plus a demo link that
    // hands the field's text back. Applies the Light/Dark choice, shows the
    // keyboard with the dialog, and hands key text back through pollInput().
    static void showDialog(final Activity activity, String title, String prompt,
                           String placeholder, String okLabel, String tryLabel,
                           final String buyUrl, String cancelLabel,
                           String tryDemoText, boolean dark) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog cur = dialogRef.get();
        if (cur != null && cur.isShowing()) return;
        darkTheme = dark;

        float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int)(20 * d);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, (int)(12 * d), pad, 0);

        TextView label = new TextView(activity);
        label.setText(prompt);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setTextColor(dark ? 0xFFE0E0E0 : 0xFF212121);  // body text
        box.addView(label);

        final EditText key = new EditText(activity);
        key.setHint(placeholder);
        key.setTypeface(Typeface.MONOSPACE);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        key.setTextColor(dark ? 0xFFFFFFFF : 0xFF000000);
        key.setHintTextColor(dark ? 0xFF757575 : 0xFF9E9E9E);
        key.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        key.setMaxLines(4);
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        kp.topMargin = (int)(8 * d);
        box.addView(key, kp);

        // Inline validation status, hidden until something happens. Lets the
        // dialog stay open and report errors.
        TextView status = new TextView(activity);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = (int)(6 * d);
        box.addView(status, sp);

        TextView demo = new TextView(activity);
        demo.setText(tryDemoText);
        demo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        demo.setTextColor(dark ? 0xFF64B5F6 : 0xFF1565C0);
        demo.setPaintFlags(demo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        demo.setPadding(0, (int)(12 * d), 0, (int)(4 * d));
        demo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { input = key.getText().toString(); }
        });
        box.addView(demo);

        int theme = dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                         : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        AlertDialog.Builder b = new AlertDialog.Builder(activity, theme)
            .setTitle(title)
            .setView(box)
            .setCancelable(true)
            .setPositiveButton(okLabel, null);  // listener set in onShow → dialog stays open
        if (buyUrl != null && !buyUrl.isEmpty())
            b.setNeutralButton(tryLabel, null); // opens browser, stays open
        b.setNegativeButton(cancelLabel, null);

        final AlertDialog d2 = b.create();
        d2.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface di) {
                d2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            input = key.getText().toString();
                        }
                    });
                Button buy = d2.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (buy != null) buy.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(buyUrl))); } catch (Throwable e) {}
                    }
                });
            }
        });
        d2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                if (dialogRef.get() == d2) { statusView = null; keyView = null; }
            }
        });
        try {
            d2.show();
            if (d2.getWindow() != null)  // show the keyboard with the dialog
                d2.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Throwable e) { return; }
        dialogRef = new WeakReference<>(d2);
        statusView = status;
        keyView = key;
    }

    // UI thread. BUSY locks input (button + field), ERROR keeps the dialog
    // open for retry, DONE closes it. Info is neutral grey, not an error red.
    static void status(String msg, int kind) {
        AlertDialog d = dialogRef.get();
        if (d == null || !d.isShowing()) return;
        if (kind == DONE) { try { d.dismiss(); } catch (Throwable e) {} return; }
        if (statusView != null) {
            boolean any = msg != null && !msg.isEmpty();
            statusView.setVisibility(any ? View.VISIBLE : View.GONE);
            statusView.setText(msg);
            int c;
            if (kind == ERROR) c = darkTheme ? 0xFFEF5350 : 0xFFC62828; // error red
            else               c = darkTheme ? 0xFFB0B0B0 : 0xFF616161; // neutral grey
            statusView.setTextColor(c);
        }
        Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) ok.setEnabled(kind != BUSY);
        // Lock the field while an attempt is in flight.
        if (keyView != null) keyView.setEnabled(kind != BUSY);
    }

    // Drain the text the dialog handed back ("" if nothing this tick).
    static String pollInput()  { String v = input;  input = null;  return v == null ? "" : v; }
    static String pollResult() { String v = result; result = null; return v == null ? "" : v; }
}
