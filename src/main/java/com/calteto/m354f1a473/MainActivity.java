/*
 * Runs a small player screen: a status line, the current track title and one Play/Pause button
 * that sends intents to PlayerService, which answers with local broadcasts. The receiver is
 * registered only between onResume and onPause. Because of that, onResume re-reads
 * ConfigSingleton's flag so changes missed while paused still show. An update broadcast triggers a
 * background fetch of the current track, whose title is shown on the main thread.
 */
package com.calteto.m354f1a473;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's screen. Opened from the launcher it starts PlayerService; opened by the
 * notification it shows the screen that the action names (sleep timer or song history).
 */
public class MainActivity extends AppCompatActivity {
  TextView statusText;
  TextView nowPlayingText;
  Button playButton;
  /**
   * The last state shown; it decides whether the button sends pause or play, so it is only as
   * current as the last broadcast or onResume.
   */
  boolean playing;

  private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Buffering changes only the status text; the button keeps its label until a play or stop
      // broadcast arrives.
      if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(action)) {
        statusText.setText("Buffering...");
      } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(action)) {
        showPlaying(true);
      } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(action)) {
        showPlaying(false);
      } else if (PlayerService.BROADCAST_UPDATE.equals(action)) {
        updateNowPlaying();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    statusText = findViewById(R.id.statusText);
    nowPlayingText = findViewById(R.id.nowPlayingText);
    playButton = findViewById(R.id.playButton);
    // Must run before anything reads settings through ConfigSingleton. The singleton gets the
    // application context, not this activity.
    ConfigSingleton.getInstance().setParentContext(getApplicationContext());
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        sendToPlayer(playing ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
      }
    });
    String action = getIntent().getAction();
    // Any other action, null included, builds the screen without starting the service.
    if (PlayerService.INTENT_ALARM.equals(action)) {
      showFragment(new SleepFragment());
    } else if (PlayerService.INTENT_HISTORY.equals(action)) {
      showFragment(new SongHistoryContentFragment());
    } else if (Intent.ACTION_MAIN.equals(action)) {
      sendToPlayer(PlayerService.INTENT_START);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Lists the same four broadcasts the receiver handles; an action not added here never reaches
    // it.
    IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
    filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
    filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
    filter.addAction(PlayerService.BROADCAST_UPDATE);
    LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    showPlaying(ConfigSingleton.getInstance().getIsMusicPlaying());
  }

  @Override
  protected void onPause() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
    super.onPause();
  }

  private void sendToPlayer(String action) {
    Intent intent = new Intent(this, PlayerService.class);
    intent.setAction(action);
    startService(intent);
  }

  private void showFragment(Fragment fragment) {
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
  }

  private void showPlaying(boolean isPlaying) {
    playing = isPlaying;
    playButton.setText(isPlaying ? "Pause" : "Play");
    statusText.setText(isPlaying ? "Now Playing" : "Stopped");
  }

  /**
   * Fetches the current track off the main thread and shows its title.
   */
  private void updateNowPlaying() {
    // A new thread for each update broadcast. A null answer, or a missing current_track or title,
    // leaves the old text.
    new Thread() {
      public void run() {
        JSONObject obj = APIManager.getDataFromServer("NowPlaying");
        if (obj == null)
          return;
        try {
          final String title = obj.getJSONObject("current_track").getString("title");
          runOnUiThread(new Runnable() {
            @Override public void run() {
              // Views may only be changed on the main thread, hence runOnUiThread.
              nowPlayingText.setText(title);
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }
}
