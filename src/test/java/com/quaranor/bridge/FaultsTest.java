/*
 * Tests fault capture. BsInitProvider, created here by touching its authority, installs a default
 * uncaught-exception handler. That handler writes a "java-" report file under BsFaults.dir and
 * then passes the exception on to the handler that was set before it. collectFaults works
 * asynchronously: it turns report files, ApplicationExitInfo entries and native tombstones into a
 * history. history and historyCount read that history back, newest first, with records separated
 * by blank lines and at most 25 kept. Report files are consumed once they are collected.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** Job 11: fault capture, from the crash handler that BsInitProvider installs. */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest {

    /**
     * Holds whatever the previously installed default handler receives, which proves the
     * provider's handler passes exceptions on.
     */
    private final AtomicReference<Throwable> earlier = new AtomicReference<>();
    private Thread.UncaughtExceptionHandler saved;
    private Activity activity;

    @Before
    public void startLikeAndroid() throws Exception {
        Host.forgetApp(BsFaults.class);
        // The original handler is saved for restoring in the After method. This handler is set
        // before the provider is created, so the provider's handler wraps it.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> earlier.set(e));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android creates the provider from the manifest; Robolectric does when it is touched.
        activity.getContentResolver().getType(Uri.parse("content://com.quaranor.bridge.init/"));
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private File faults() {
        return BsFaults.dir(activity);
    }

    private void writeReport(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(faults(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts collection, waits until historyCount reaches the expected number, then reads up to
     * 100 records.
     */
    private static String collect(int expected) throws InterruptedException {
        BsBridge.collectFaults();
        Host.await(() -> BsFaults.historyCount() >= expected);
        return BsFaults.history(100);
    }

    @Test
    public void uncaughtExceptionIsWrittenAndStillReachesTheEarlierHandler() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        // An exception thrown on a new thread goes to the default handler, and join waits until
        // that handler has finished.
        Thread thread = new Thread(() -> {
            throw boom;
        }, "worker");
        thread.start();
        thread.join();
        assertSame(boom, earlier.get());
        File[] reports = faults().listFiles((dir, name) -> name.startsWith("java-"));
        assertEquals(1, reports.length);

        String history = collect(1);
        assertTrue(history, history.contains("  java  \nIllegalStateException: boom (in thread worker)"));
        // Collecting removed the report file, so the same crash is not read twice.
        assertEquals(0, faults().listFiles((dir, name) -> name.startsWith("java-")).length);
    }

    @Test
    public void caughtExceptionsAreRecordedOncePerPlace() throws Exception {
        BsBridge.caughtException("Scanner.open", new IOException("busy"));
        BsBridge.caughtException("Scanner.open", new IOException("busy again"));
        BsBridge.caughtException("Scanner.close", new IOException("gone"));
        String history = BsFaults.history(100);
        // The second "Scanner.open" fault is dropped, so only the first message for a place is
        // kept. The newer Scanner.close entry comes first.
        assertEquals(2, BsFaults.historyCount());
        assertTrue(history.indexOf("IOException: gone (in Scanner.close)")
                < history.indexOf("IOException: busy (in Scanner.open)"));
    }

    @Test
    public void reportFilesBecomeHistoryNewestFirstKeptToTwentyFive() throws Exception {
        // 26 Java reports with times 1000000 to 1000025, plus one Pascal report with a later time,
        // make 27. A "message=" line after "stack:" must not replace the real message.
        for (int i = 0; i < 26; i++) {
            writeReport("java-" + (1000000 + i) + ".txt", "type=java\nkind=unhandled\ntime="
                    + (1000000 + i) + "\nversion=1.0\nclass=java.lang.RuntimeException\nmessage=fault "
                    + i + "\nstack:\nmessage=not a field\n");
        }
        writeReport("pascal-2000000.txt", "type=pascal\nkind=caught\ntime=2000000\nversion=1.0\n"
                + "message=EAccessViolation\nwhere=TForm1.Scan\n");
        String history = collect(25);
        assertEquals(25, BsFaults.historyCount());
        String[] records = history.split("\n\n");
        assertTrue(records[0], records[0].contains("  pascal-caught  1.0\nEAccessViolation (in TForm1.Scan)"));
        assertTrue(records[1], records[1].contains("RuntimeException: fault 25\n"));
        // Only 25 are kept: the Pascal record, then faults 25 down to 2, so faults 0 and 1 are
        // dropped as the oldest.
        assertTrue(records[24], records[24].contains("RuntimeException: fault 2\n"));

        String report = DiagnosticsTest.report(DiagnosticsTest.open());
        // The diagnostics report starts its faults section with the newest record.
        assertTrue(report.contains("== FAULTS (newest first)\n" + records[0]));
    }

    @Test
    public void exitReasonsAreReportedUnlessAReportFileCoversThem() throws Exception {
        // Sixty seconds ahead, so these entries are newer than any others.
        long now = System.currentTimeMillis() + 60000;
        writeReport("java-" + now + ".txt", "type=java\nkind=unhandled\ntime=" + now
                + "\nclass=java.lang.NullPointerException\nmessage=null\n");
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A crash at +5 s, a self exit with status 217 at +10 s, and a low-memory kill at +20 s.
        // The crash is covered by the Java report written at now, so three records result, not
        // four.
        for (int[] exit : new int[][] {{ApplicationExitInfo.REASON_CRASH, 1, 5000},
                {ApplicationExitInfo.REASON_EXIT_SELF, 217, 10000},
                {ApplicationExitInfo.REASON_LOW_MEMORY, 0, 20000}}) {
            shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName(activity.getPackageName()).setReason(exit[0])
                    .setStatus(exit[1]).setTimestamp(now + exit[2]).setPss(1234).build());
        }
        String history = collect(3);
        assertEquals(history, 3, BsFaults.historyCount());
        String[] records = history.split("\n\n");
        assertTrue(records[0], records[0].contains("lowmemory  \nstopped by Android: low memory"));
        assertTrue(records[1], records[1].contains("pascal  \nruntime error 217"));
        assertTrue(records[2], records[2].contains("java  \nNullPointerException: null"));
    }

    /** Protocol buffer field: a varint (Long) or length-delimited (String, byte[]). */
    private static byte[] pb(int number, Object value) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        boolean varint = value instanceof Long;
        byte[] bytes = value instanceof String
                ? ((String) value).getBytes(StandardCharsets.UTF_8) : varint ? null : (byte[]) value;
        for (long v : varint ? new long[] {number << 3, (Long) value}
                : new long[] {number << 3 | 2, bytes.length}) {
            for (; v >= 0x80; v >>>= 7) {
                out.write((int) (v & 0x7F) | 0x80);
            }
            out.write((int) v);
        }
        // A varint field has no payload after its value.
        out.write(bytes == null ? new byte[0] : bytes, 0, bytes == null ? 0 : bytes.length);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void nativeCrashIsSummedUpFromItsTombstone() throws Exception {
        // Frames hold pc (1), function name (4), offset (5) and file path (6). The report shows
        // only the path's last component, such as "libc.so+0x1a2b (abort+16)".
        byte[] libc = join(pb(1, 0x1a2bL), pb(4, "abort"), pb(5, 16L), pb(6, "/system/lib64/libc.so"));
        byte[] ours = join(pb(1, 0x4f0L), pb(4, "TScanner.Open"), pb(5, 8L),
                pb(6, "/data/app/lib/arm64/libcontrols.so"));
        byte[] crashing = join(pb(1, 1234L), pb(2, "main"), pb(4, libc), pb(4, ours));
        byte[] other = join(pb(1, 99L), pb(2, "RenderThread"), pb(4, libc));
        // Field 16 maps thread ids to threads, with the unrelated thread listed first. Field 6
        // gives the crashing tid 1234, so the thread must be picked by id, not by position. Field
        // 10 carries the signal name, code and fault address.
        byte[] tombstone = join(pb(2, "robolectric/fingerprint"),
                pb(16, join(pb(1, 99L), pb(2, other))),
                pb(10, join(pb(1, 11L), pb(2, "SIGSEGV"), pb(4, "SEGV_MAPERR"), pb(9, 0L))),
                pb(6, 1234L), pb(16, join(pb(1, 1234L), pb(2, crashing))));
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(activity.getPackageName())
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11)
                .setTimestamp(System.currentTimeMillis() + 60000)
                .setTraceInputStream(new java.io.ByteArrayInputStream(tombstone)).build());
        String history = collect(1);
        // The headline names the libcontrols.so frame, not frame #0 in libc.so, while the
        // backtrace lists both frames in order.
        assertTrue(history, history.contains("  native  \n"
                + "SIGSEGV in libcontrols.so+0x4f0 (TScanner.Open+8)\n"
                + "Signal: SIGSEGV (SEGV_MAPERR), fault address 0x0\n"
                + "Thread: main (tid 1234)\n"
                + "Backtrace:\n"
                + "  #0 libc.so+0x1a2b (abort+16)\n"
                + "  #1 libcontrols.so+0x4f0 (TScanner.Open+8)\n"));
    }
}
