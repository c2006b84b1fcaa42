package com.calteto.m354f1a473;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls reconnectMedia every 5 s on its own Looper, at most five times. If playback has not
 * resumed by the sixth tick, it stops media and forces a stop. Either way its looper then ends.
 */
public class ReconnectThread extends Thread{
  private ConfigSingleton config;
  public ReconnectThread(ConfigSingleton c){
    config = c;
  }
    public void run() {
      Looper.prepare();
      // An array, so the anonymous Runnable can increment the count.
      final int[] timesTried = {0};
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          //Check to see if MediaPlayer is actually playing
          if (config.getMediaPlayerPlaying()) {
            Thread.currentThread().interrupt();
          }

          //Try and reconnect. Reset state once five reconnect attempts have failed
          if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
            config.stopMedia();
            config.forceStop();
            Thread.currentThread().interrupt();
          }

          if (!isInterrupted() && timesTried[0] <= 4) {
            timesTried[0]++;
            config.reconnectMedia();
            handler.postDelayed(this, 5000);
          }
          else {
            Looper.myLooper().quit();
          }
        }
      }, 5000);
      Looper.loop();
    }
}
