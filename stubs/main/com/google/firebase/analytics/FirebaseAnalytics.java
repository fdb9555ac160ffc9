/*
 * Stand-in for Firebase Analytics, which no registry here serves: an analytics service that logs
 * each event with its parameters.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static FirebaseAnalytics instance;

  public static final class Param {
    public static final String VALUE = "value";
    public static final String AD_UNIT_NAME = "ad_unit_name";
  }

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  public void logEvent(String name, Bundle params) {
    StringBuilder sb = new StringBuilder(name);
    if (params != null) {
      for (String key : params.keySet()) sb.append(' ').append(key).append('=').append(params.get(key));
    }
    Log.i(TAG, "event: " + sb);
  }
}
