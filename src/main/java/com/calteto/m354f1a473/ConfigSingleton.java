/*
 * Holds one process-wide player state: a MediaPlayer for the stream, created lazily; a volatile
 * isPlaying flag that the prepared, error and stop paths set; four optional listeners that report
 * those changes; and a sleep CountDownTimer whose end asks PlayerService to pause.
 * setParentContext must come before startMedia or any settings getter, since both read resources
 * through that context. Each listener is a single slot, so setting one replaces the previous one.
 * The player methods are synchronized on the instance, while the timer and the flag are not.
 */
package com.calteto.m354f1a473;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * The one place that holds playback of the station's stream, the sleep timer that acts and the
 * station settings (res/values/settings.xml, read through the parent context).
 */
public class ConfigSingleton {
  /**
   * resetInstance drops this, and the next getInstance builds a fresh object with no context,
   * listeners, player or timer.
   */
  private static ConfigSingleton instance;
  /**
   * Read without the lock by getIsMusicPlaying and written from player callbacks and receivers,
   * hence volatile. It turns true only once preparation finishes, not when startMedia is called.
   */
  public volatile boolean isPlaying = false;
  private MediaPlayer mediaPlayer;
  private Context parentContext;
  private CountDownTimer countDownTimer;
  /**
   * Milliseconds left on the sleep timer, updated about once a second and zeroed on finish. It
   * keeps its last value after cancelCountDownTimer.
   */
  private long countDownRemains;
  private OnStopMediaListener onStopMediaListener;
  private OnPlayMediaListener onPlayMediaListener;
  private OnConnectionErrorListener onConnectionErrorListener;
  private OnAudioCutListener onAudioCutListener;

  public interface OnStopMediaListener { void onStop(); }
  public interface OnPlayMediaListener { void onPlay(); }
  public interface OnConnectionErrorListener { void onError(); }
  public interface OnAudioCutListener { void onCompletion(); }

  public static synchronized ConfigSingleton getInstance() {
    if (instance == null)
      instance = new ConfigSingleton();
    return instance;
  }

  public static synchronized void resetInstance() {
    instance = null;
  }

  public void setParentContext(Context context) {
    parentContext = context;
  }

  public void setOnStopMediaListener(OnStopMediaListener listener) { onStopMediaListener = listener; }
  public void setOnPlayMediaListener(OnPlayMediaListener listener) { onPlayMediaListener = listener; }
  public void setOnConnectionErrorListener(OnConnectionErrorListener listener) { onConnectionErrorListener = listener; }
  public void setOnAudioCutListener(OnAudioCutListener listener) { onAudioCutListener = listener; }

  /**
   * Prepares the stream asynchronously; once prepared it starts and the play listener is told.
   */
  public synchronized void startMedia() {
    // The player and its three callbacks are made once and reused; later calls only reset and
    // re-prepare it, until forceStop releases it.
    if (mediaPlayer == null) {
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override public void onPrepared(MediaPlayer mp) {
          mp.start();
          isPlaying = true;
          if (onPlayMediaListener != null)
            onPlayMediaListener.onPlay();
        }
      });
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override public boolean onError(MediaPlayer mp, int what, int extra) {
          connectionError();
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          return true;
        }
      });
      // A stream does not end by itself: completion means the audio was cut.
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mp) {
          if (onAudioCutListener != null)
            onAudioCutListener.onCompletion();
        }
      });
    }
    try {
      // reset puts the player back in the idle state that setDataSource requires, even while it is
      // preparing or playing. isPlaying keeps its old value until the prepared or error callback.
      mediaPlayer.reset();
      mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
      // A failed setDataSource is reported the same way as a playback error.
      connectionError();
    }
  }

  private void connectionError() {
    isPlaying = false;
    if (onConnectionErrorListener != null)
      onConnectionErrorListener.onError();
  }

  public void reconnectMedia() {
    startMedia();
  }

  /**
   * Resets rather than releases, so the same player serves the next startMedia. The stop listener
   * is told even when no player exists.
   */
  public synchronized void stopMedia() {
    if (mediaPlayer != null)
      mediaPlayer.reset();
    isPlaying = false;
    if (onStopMediaListener != null)
      onStopMediaListener.onStop();
  }

  /**
   * Drops the player, so that the next start begins with a new one.
   */
  public synchronized void forceStop() {
    if (mediaPlayer != null)
      mediaPlayer.release();
    mediaPlayer = null;
  }

  /**
   * Asks the MediaPlayer itself, unlike getIsMusicPlaying. The two can differ: after a cut, the
   * completion callback leaves the flag true.
   */
  public synchronized boolean getMediaPlayerPlaying() {
    return mediaPlayer != null && mediaPlayer.isPlaying();
  }

  public boolean getIsMusicPlaying() {
    return isPlaying;
  }

  /**
   * Starts the sleep timer: when it ends, playback pauses as the notification's Pause does.
   * A timer of 0 ms pauses at once.
   */
  public void setCountDownTimer(long millis, final Context context) {
    // Any running timer is cancelled first, so at most one sleep timer exists.
    cancelCountDownTimer();
    countDownRemains = millis;
    // Kept before start(), which with 0 ms calls onFinish at once.
    countDownTimer = new CountDownTimer(millis, 1000) {
      // l is the time left in ms; a 60000 ms timer reports about 59000, 58000 and so on.
      @Override public void onTick(long l) {
        countDownRemains = l;
      }

      @Override public void onFinish() {
        countDownRemains = 0;
        countDownTimer = null;
        // Pauses through a PlayerService intent built from the caller's context rather than by
        // calling stopMedia here.
        Intent pause = new Intent(context, PlayerService.class);
        pause.setAction(PlayerService.INTENT_PAUSE);
        context.startService(pause);
      }
    };
    countDownTimer.start();
  }

  public CountDownTimer getCountDownTimer() {
    return countDownTimer;
  }

  public long getCountDownRemains() {
    return countDownRemains;
  }

  /**
   * Does nothing when no timer runs, and leaves countDownRemains as it was.
   */
  public void cancelCountDownTimer() {
    if (countDownTimer != null)
      countDownTimer.cancel();
    countDownTimer = null;
  }

  /**
   * The settings getters read resources on every call, so they throw when setParentContext was
   * never called.
   */
  public boolean getLive() {
    return parentContext.getResources().getBoolean(R.bool.live);
  }

  public String getArtwork() {
    return parentContext.getString(R.string.artwork);
  }

  public String getLogoImage() {
    return parentContext.getString(R.string.logo_image);
  }

  public String getApiUrl() {
    return parentContext.getString(R.string.api_url);
  }
}
