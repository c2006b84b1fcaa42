/*
 * Reads the call state from the phone-state broadcast. Ringing or off-hook with the playing flag
 * set calls stopMedia. Idle or a missing state does nothing, so playback is not resumed after a
 * call.
 */
package com.calteto.m354f1a473;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when the phone rings or a call is taken while the stream plays.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    ConfigSingleton config = ConfigSingleton.getInstance();
    if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
        && config.getIsMusicPlaying()) {
      config.stopMedia();
    }
  }
}
