package com.quaranor.bridge;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Platform facts: which native ABI the app loaded, whether it is a 64-bit
 * process, whether the app is translated (ARM on an x86 CPU via the native
 * bridge), device type, Android version, Google Play services, and a rough
 * memory/resolution summary. Sent to Matomo once a day.
 */
final class BsPlatform {

  /**
   * Static helpers only; the class is never instantiated.
   */
  private BsPlatform() {
  }

  /** The ABI of the native libraries that actually loaded. */
  static String loadedAbi(Context c) {
    // The hidden primaryCpuAbi field is tried first. If reflection is blocked or it is empty, the
    // ABI comes from the last segment of nativeLibraryDir.
    ApplicationInfo ai = c.getApplicationInfo();
    try { // hidden field: what the OS itself chose
      Object v = ApplicationInfo.class.getField("primaryCpuAbi").get(ai);
      if (v instanceof String && !((String) v).isEmpty()) {
        return (String) v;
      }
    } catch (Throwable ignored) {
      // fall back to the library directory name
    }
    String dir = (ai.nativeLibraryDir == null ? "" : ai.nativeLibraryDir);
    // With no '/', lastIndexOf gives -1, so the whole string is kept. For example, ".../lib/arm64"
    // gives "arm64", which maps to "arm64-v8a".
    String a = dir.substring(dir.lastIndexOf('/') + 1);
    switch (a) {
      case "x86_64":
        return "x86_64";
      case "arm64":
        return "arm64-v8a";
      case "x86":
        return "x86";
      case "arm":
        return "armeabi-v7a";
      default:
        // Directory names not listed here pass through unchanged. An empty name reports "unknown".
        return a.isEmpty() ? "unknown" : a;
    }
  }

  static String deviceAbis() {
    return Build.SUPPORTED_ABIS == null ? "" : String.join(", ", Build.SUPPORTED_ABIS);
  }

  static boolean is64BitProcess() {
    return android.os.Process.is64Bit();
  }

  /** ARM code running on an x86 CPU via the native bridge. */
  static boolean translated(Context c) {
    // An empty property or "0" means no native bridge, so nothing can be translated.
    String bridge = sysProp("ro.dalvik.vm.native.bridge");
    if (bridge.isEmpty() || bridge.equals("0")) {
      return false;
    }
    String loaded = loadedAbi(c);
    String primary = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
            ? Build.SUPPORTED_ABIS[0] : "";
    // This is translated only when ARM libraries loaded and the device's preferred (first) ABI is
    // x86.
    return loaded.startsWith("arm") && primary.startsWith("x86");
  }

  /** chromeos, windows (WSA), emulator, tv, watch, car, tablet or phone. */
  static String deviceType(Context c) {
    PackageManager pm = c.getPackageManager();
    // The first match wins, so the order sets precedence. For example, a ChromeOS device that also
    // has leanback reports "chromeos", not "tv".
    if (pm.hasSystemFeature("org.chromium.arc")
            || pm.hasSystemFeature("org.chromium.arc.device_management")) {
      return "chromeos"; // ARC on Chrome OS
    }
    if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("microsoft")
            && Build.MODEL.toLowerCase(Locale.US).contains("subsystem for android")) {
      return "windows"; // Windows Subsystem for Android
    }
    if (isEmulator()) {
      return "emulator";
    }
    if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
      return "tv";
    }
    if (pm.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
      return "watch";
    }
    if (pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
      return "car";
    }
    // 600 dp is the tablet threshold. The TV, watch and car checks come first so their screen
    // sizes never decide.
    return c.getResources().getConfiguration().smallestScreenWidthDp >= 600
            ? "tablet" : "phone";
  }

  static boolean isEmulator() {
    String f = Build.FINGERPRINT.toLowerCase(Locale.US);
    String h = Build.HARDWARE.toLowerCase(Locale.US);
    String p = Build.PRODUCT.toLowerCase(Locale.US);
    String m = Build.MODEL.toLowerCase(Locale.US);
    // These are heuristics on build strings. Any single hit counts as an emulator.
    return f.startsWith("generic") || f.contains("emulator") || f.contains("sdk_gphone")
            || h.equals("goldfish") || h.equals("ranchu") || h.contains("vbox86")
            || p.startsWith("sdk") || p.contains("emulator") || p.contains("simulator")
            || m.contains("emulator") || m.contains("android sdk built for");
  }

  static boolean hasGooglePlayServices(Context c) {
    try {
      // The package only needs to exist. Any failure, including not found, reports false.
      c.getPackageManager().getPackageInfo("com.google.android.gms", 0);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** android.os.SystemProperties via reflection ("" when not allowed). */
  static String sysProp(String key) {
    try {
      // Reflection on a hidden API. Any failure becomes "" so callers can treat it as "unset".
      Object v = Class.forName("android.os.SystemProperties")
              .getMethod("get", String.class).invoke(null, key);
      return v == null ? "" : v.toString();
    } catch (Throwable t) {
      return "";
    }
  }

  static String androidVersion() {
    return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
  }

  /** Manufacturer + model (model already contains the brand in most cases). */
  static String device() {
    String mfr = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    String mod = Build.MODEL == null ? "" : Build.MODEL.trim();
    // The model alone is used when it already starts with the manufacturer ("Google" + "Google
    // Pixel" gives "Google Pixel"). An empty manufacturer always matches, so only the model is
    // returned.
    return mod.toLowerCase(Locale.US).startsWith(mfr.toLowerCase(Locale.US))
            ? mod : mfr + " " + mod;
  }

  /** Multi-line snapshot for the log overlay. */
  static String report(Context c) {
    StringBuilder sb = new StringBuilder("Native library ABI: ").append(loadedAbi(c))
            .append(is64BitProcess() ? " (64-bit process)" : " (32-bit process)");
    if (translated(c)) {
      sb.append(", translated (ARM code on an x86 CPU)");
    }
    sb.append("\nDevice ABIs: ").append(deviceAbis())
            .append("\nDevice type: ").append(deviceType(c))
            .append(", ").append(device())
            .append("\nAndroid ").append(androidVersion())
            .append(", Google Play services: ")
            .append(hasGooglePlayServices(c) ? "yes" : "no")
            .append('\n');
    // The memory and screen line is optional. Any failure drops just this line and keeps the rest
    // of the report.
    try {
      ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      DisplayMetrics dm = c.getResources().getDisplayMetrics();
      // Bytes to MB. For example, 3,221,225,472 gives 3072.
      sb.append("Memory: ").append(mi.totalMem / (1024 * 1024)).append(" MB")
              .append("; screen ").append(dm.widthPixels).append('x')
              .append(dm.heightPixels).append(" px, ")
              .append(c.getResources().getConfiguration().smallestScreenWidthDp)
              .append(" dp; locale ").append(Locale.getDefault().toLanguageTag())
              .append('\n');
    } catch (Throwable ignored) {
      // best effort only
    }
    return sb.toString();
  }

  /** Once a day at most: platform events. */
  static void track(Context c) {
    SharedPreferences p = c.getSharedPreferences("bs_platform", Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // This gate allows one batch per 24 h (86,400,000 ms). A clock set back makes the difference
    // negative, which also skips.
    if (now - p.getLong("tracked", 0) < 24L * 60 * 60 * 1000) {
      return;
    }
    // The timestamp is stored before sending, so a failing event call cannot cause repeats the
    // same day.
    p.edit().putLong("tracked", now).apply();
    String abi = loadedAbi(c);
    BsTelemetry.event("Platform", "ABI", abi + (translated(c) ? " (translated)" : ""),
            Double.NaN);
    BsTelemetry.event("Platform", "Device ABIs", deviceAbis(), Double.NaN);
    BsTelemetry.event("Platform", "Type", deviceType(c), Double.NaN);
    BsTelemetry.event("Platform", "Android", androidVersion(), Double.NaN);
    BsTelemetry.event("Platform", "Device", device(), Double.NaN);
    BsTelemetry.event("Platform", "Play services", hasGooglePlayServices(c) ? "yes" : "no",
            Double.NaN);
  }
}
