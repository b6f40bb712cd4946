package com.quaranor.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts telemetry and the crash handler when the provider is created, which the
 * system does before the application's activities start.
 */
public final class BsInitProvider extends ContentProvider {

  /**
   * Telemetry starts before the handler is installed; neither reads older reports here, that is
   * left to BsFaults.collect().
   */
  @Override public boolean onCreate() {
    try {
      BsTelemetry.init(getContext());
      BsFaults.install(getContext()); // installs the Java crash handler - without reading anything
    } catch (Throwable ignored) {
      // Startup goes on even if this fails.
    }
    // Returns true even after a failure so the provider still counts as loaded.
    return true;
  }

  /**
   * This provider only serves startup; it has no data, so every query and change gives nothing.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sort) {
    return null;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
