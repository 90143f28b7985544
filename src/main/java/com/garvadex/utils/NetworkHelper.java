package com.garvadex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkHelper {

  private static final String TAG = "FMServices";

  /**
   * Static, so all instances use the context from the latest constructor call. It is the
   * application's context, so a destroyed activity is not kept.
   */
  public static Context mContext;

  public NetworkHelper(Context context) {
    mContext = context.getApplicationContext();
  }

  public boolean isAvailable() {
    ConnectivityManager connectivity = (ConnectivityManager) mContext
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo info = connectivity.getActiveNetworkInfo();
    Log.d(TAG, "State : " + ( info != null ? info.getState() : ""));
    // False when there is no active network or it is only CONNECTING.
    return (info != null) && (NetworkInfo.State.CONNECTED.equals(info.getState()));

  }
}
