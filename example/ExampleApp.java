/*
 * Example: the app's part, and no more. The native app hands its activity to BsBridge and
 * calls its static methods; here Robolectric is the Android host and one scanner broadcast
 * stands in for the device. Run:  mvn -B -q test -Dtest=ExampleApp
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.quaranor.bridge.BsBridge;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String ACTION = "com.example.app.SCAN";
    private static final String DATA = "com.symbol.datawedge.data_string";
    private static final String TYPE = "com.symbol.datawedge.label_type";

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BsBridge.appStart(activity, false, "");
        BsBridge.registerScanReceiver(activity, ACTION, DATA, TYPE);
        BsBridge.openScanEngine(activity);
        BsBridge.queryDataWedge(activity);

        // what the device would report: a scanner broadcast and the battery level
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        activity.sendBroadcast(new Intent(ACTION).putExtra(DATA, "4006381333931")
                .putExtra(TYPE, "LABEL-TYPE-EAN13"));
        shadowOf(Looper.getMainLooper()).idle();

        while (BsBridge.pollScan()) {
            System.out.println("scan:     " + new String(BsBridge.getScanData(),
                    StandardCharsets.UTF_8) + " (" + BsBridge.getScanType() + ")");
        }
        String scanner = BsBridge.getScannerStatus(activity);
        System.out.println("scanner:  " + (scanner.isEmpty() ? "no scanner service answered" : scanner));
        System.out.println("network:  " + BsBridge.getNetworkStatus(activity));
        System.out.println("battery:  " + BsBridge.getBatteryStatus(activity));

        BsBridge.openDiagnostics(activity, false, 125, "Example app " + BsBridge.getAppVersion(activity));
        Intent diagnostics = shadowOf(activity).getNextStartedActivity();
        // Android starts the activity that the intent names
        Class<? extends Activity> started = Class.forName(diagnostics.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(started, diagnostics).setup().get();
        System.out.println("opened:   " + screen.getClass().getSimpleName());
    }
}
