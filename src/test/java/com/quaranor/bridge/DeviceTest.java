/*
 * Tests device and app facts. keepAwake and releaseWakeLock manage one wake lock, and
 * getPowerRestrictions folds power save, battery optimisation, background restriction and standby
 * bucket into a bit set. requestBatteryUnrestricted and openAppBatterySettings choose settings
 * screens by whether they resolve. Network and battery status are formatted from the system
 * managers, and version, config, device name, description and openUrl come from the test manifest
 * and Robolectric's Build and settings.
 */
package com.quaranor.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 8, 9 and 15: power, live status, app and device facts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shorthand for the activity's system services, which Robolectric lets the test shape through
     * their shadows.
     */
    private Object service(String name) {
        return activity.getSystemService(name);
    }

    @Test
    public void wakeLockAndPowerRestrictions() {
        BsBridge.keepAwake(activity, 10000);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The lock is not reference counted, so the single release below frees it however many
        // times it was acquired.
        assertFalse(shadowOf(lock).isReferenceCounted());
        BsBridge.releaseWakeLock();
        assertFalse(lock.isHeld());

        String pkg = activity.getPackageName();
        ShadowPowerManager power = shadowOf((PowerManager) service(Context.POWER_SERVICE));
        power.setIgnoringBatteryOptimizations(pkg, true);
        // Ignoring battery optimisations makes the app unrestricted, and with nothing else set the
        // restriction bits are 0.
        assertTrue(BsBridge.isBatteryUnrestricted(activity));
        assertEquals(0, BsBridge.getPowerRestrictions(activity));
        power.setIsPowerSaveMode(true);
        power.setIgnoringBatteryOptimizations(pkg, false);
        // Power save mode and losing the optimisation exemption each set their own bit.
        assertEquals(BsBridge.POWER_SAVING_MODE | BsBridge.POWER_OPTIMIZED,
                BsBridge.getPowerRestrictions(activity));
        shadowOf((ActivityManager) service(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        shadowOf((UsageStatsManager) service(Context.USAGE_STATS_SERVICE))
                .setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RESTRICTED);
        // Adding background restriction and the restricted standby bucket brings the value to 15.
        assertEquals(15, BsBridge.getPowerRestrictions(activity));
    }

    @Test
    public void batterySettingsScreensFallBackAsWritten() {
        // With activity checks off, any intent starts, so the first choice is taken: the
        // per-package request screen with a "package:" URI.
        assertTrue(BsBridge.requestBatteryUnrestricted(activity));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + activity.getPackageName(), asked.getDataString());

        // From here on, startActivity fails for intents that do not resolve. Only the general
        // optimisation list resolves, so the request falls back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent general = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(general, new ResolveInfo());
        assertTrue(BsBridge.requestBatteryUnrestricted(activity));
        assertEquals(general.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // The app details screen does not resolve yet, so the call returns false. After it is
        // registered, it opens with the package URI.
        assertFalse(BsBridge.openAppBatterySettings(activity));
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        assertTrue(BsBridge.openAppBatterySettings(activity));
        assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void networkAndBatteryStatus() {
        ConnectivityManager cm = (ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
        int[] transports = {NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET};
        String[] expected = {"Wi-Fi -58 dBm", "mobile data", "Ethernet"};
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-58);
        shadowOf((WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Each transport in turn becomes the active network's only one. For Wi-Fi the RSSI from
        // WifiManager's connection info is appended, giving "Wi-Fi -58 dBm".
        for (int i = 0; i < transports.length; i++) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transports[i]);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            assertEquals(expected[i], BsBridge.getNetworkStatus(activity));
        }
        // With no active network info the status is "no network".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("no network", BsBridge.getNetworkStatus(activity));

        BatteryManager battery = (BatteryManager) service(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 83);
        shadowOf(battery).setIsCharging(true);
        // The capacity is shown as "83%", with ", charging" only while charging.
        assertEquals("83%, charging", BsBridge.getBatteryStatus(activity));
        shadowOf(battery).setIsCharging(false);
        assertEquals("83%", BsBridge.getBatteryStatus(activity));
    }

    @Test
    public void appAndDeviceFacts() {
        assertEquals("1.0", BsBridge.getAppVersion(activity));
        assertEquals(1, BsBridge.getAppVersionCode(activity));
        assertEquals("1", BsBridge.getConfig(activity, "matomo_site_id"));
        // An unknown config key gives "", not null.
        assertEquals("", BsBridge.getConfig(activity, "no_such_setting"));

        ShadowBuild.setManufacturer("Zebra");
        ShadowBuild.setModel("TC 52 AX");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                "0123456789abcdef");
        // The name is the model with spaces turned to hyphens, plus the last four characters of
        // ANDROID_ID in upper case: "TC 52 AX" and "…cdef" give "TC-52-AX-CDEF".
        assertEquals("TC-52-AX-CDEF", BsBridge.getDefaultDeviceName(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // With an empty ANDROID_ID the suffix is dropped.
        assertEquals("TC-52-AX", BsBridge.getDefaultDeviceName(activity));
        assertEquals("Zebra TC 52 AX, Android 15", BsBridge.getDeviceDescription());

        // openUrl starts an ACTION_VIEW intent on the given URL.
        assertTrue(BsBridge.openUrl(activity, "https://example.com/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }
}
