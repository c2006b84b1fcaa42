/*
 * Acts only on a connectivity broadcast whose EXTRA_NO_CONNECTIVITY is true while the flag says
 * music plays. stopMedia then resets the player and tells the stop listener.
 */
package com.calteto.m354f1a473;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Stops playback when the connection is lost while the stream plays.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ConfigSingleton config = ConfigSingleton.getInstance();
    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && config.getIsMusicPlaying()) {
      config.stopMedia();
    }
  }
}
