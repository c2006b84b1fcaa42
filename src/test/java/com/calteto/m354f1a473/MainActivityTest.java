/*
 * Drives MainActivity and PlayerService together under Robolectric. Intents the app starts as
 * services are passed by hand to one ServiceController; notification actions are fired through
 * their PendingIntents, and the activity they start is built from the recorded intent. TestStation
 * holds the server answers for the API and images and is stopped after each test. ConfigSingleton
 * is reset first, so no player, listener or timer carries over from an earlier test. Time moves
 * through TestStation.run and main-looper idling, so each assertion follows a delivery step.
 */
package com.calteto.m354f1a473;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Application app;
  private TestStation station;
  private ServiceController<PlayerService> service;
  private MainActivity launched;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ConfigSingleton.resetInstance();
    station = new TestStation(app);
    // A one-hour stream with 500 ms preparation, so one second of running is enough for playback
    // to start.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
        new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
    // ACTION_MAIN makes onCreate queue INTENT_START, which the first test expects as the delivered
    // action.
    launched = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    // Built directly; startService from the activity only records intents, which
    // deliverServiceIntents passes on.
    service = Robolectric.buildService(PlayerService.class).create();
  }

  @After
  public void tearDown() {
    station.stop();
  }

  /** Hands the intents that the app started to the one PlayerService; returns the last one's action. */
  private String deliverServiceIntents() {
    String action = null;
    // The update clause records each action after its intent was delivered, so the result is the
    // last one, or null when none was started.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; action = intent.getAction()) {
      service.withIntent(intent).startCommand(0, 1);
    }
    // Idling runs what the service posted to the main thread, such as local broadcasts to the
    // activity.
    shadowOf(getMainLooper()).idle();
    return action;
  }

  /**
   * Delivers pending intents first so the notification exists, then fires every action whose title
   * matches.
   */
  private MainActivity openFromNotification(String title) throws Exception {
    deliverServiceIntents();
    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    for (Notification.Action action : notification.actions) {
      if (action.title.toString().equals(title))
        action.actionIntent.send();
    }
    shadowOf(getMainLooper()).idle();
    // setup runs the recorded activity intent through onCreate to onResume, so the fragment is
    // already in place.
    return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
  }

  @Test
  public void launcherStartsThePlayerAndPlayTurnsToPauseOncePlaying() throws Exception {
    assertEquals(PlayerService.INTENT_START, deliverServiceIntents());
    Button play = launched.findViewById(R.id.playButton);
    assertEquals("Play", play.getText().toString());
    play.performClick();
    assertEquals(PlayerService.INTENT_PLAY, deliverServiceIntents());
    // The 500 ms preparation has not run yet, so only the buffering broadcast has arrived.
    assertEquals("Buffering...", ((TextView) launched.findViewById(R.id.statusText)).getText().toString());
    TestStation.run(1);
    // One second covers the 500 ms preparation, after which the play broadcast flips the label.
    assertEquals("Pause", play.getText().toString());
    play.performClick();
    assertEquals(PlayerService.INTENT_PAUSE, deliverServiceIntents());
    assertEquals("Play", play.getText().toString());
  }

  @Test
  public void alarmActionOpensTheSleepTimerWhichPausesWhenItEndsUnlessStopped() throws Exception {
    MainActivity activity = openFromNotification("Alarm");
    NumberPicker minutes = activity.findViewById(R.id.minutePicker);
    Button timer = activity.findViewById(R.id.sleepTimerBtn);
    minutes.setValue(1);
    timer.performClick();
    assertEquals(View.INVISIBLE, minutes.getVisibility());
    // 61 s passes the 60000 ms timer. Its finish starts the pause intent that
    // deliverServiceIntents returns, and the button reads Start again.
    TestStation.run(61);
    assertEquals(PlayerService.INTENT_PAUSE, deliverServiceIntents());
    assertEquals("Start", timer.getText().toString());
    // Two clicks start and then cancel a new timer, so nothing is pending and another 61 s starts
    // no service.
    timer.performClick();
    timer.performClick();
    assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    TestStation.run(61);
    assertNull(deliverServiceIntents());
    // A zero-minute timer finishes at once, giving the pause straight away and leaving no timer.
    minutes.setValue(0);
    timer.performClick();
    assertEquals(PlayerService.INTENT_PAUSE, deliverServiceIntents());
    assertNull(ConfigSingleton.getInstance().getCountDownTimer());
  }

  @Test
  public void historyActionListsTheServersTracksWithTheirArtwork() throws Exception {
    // Three tracks: one whose artwork the station serves and whose title holds one " - ", one with
    // no separator, and one with two separators, which must split at the first.
    station.put("History", "{\"tracks\": [{\"title\": \"Nora Vale - Harbour Lights\", \"artwork_url\": \"" + station.base
        + "blue.png\"}, {\"title\": \"Station Ident\", \"artwork_url\": \"\"},"
        + " {\"title\": \"Ada Finch - Northern Line - Live\", \"artwork_url\": \"\"}]}");
    // The path is relative to the working directory the tests run in.
    station.answers.put("blue.png", Files.readAllBytes(Paths.get("stubs/blue.png")));
    ListView list = openFromNotification("Song History").findViewById(R.id.lvMain);
    // Until the fetched list reaches the main thread, the adapter holds what the list view was told.
    for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++)
      Thread.sleep(10);
    assertEquals(list.getCount(), list.getAdapter().getCount());
    ImageView artwork = null;
    // Steps one second at a time, up to 300 tries, until three rows exist and the first row's
    // image is a decoded bitmap rather than the placeholder.
    for (int i = 0; i < 300 && !(artwork != null && artwork.getDrawable() instanceof BitmapDrawable); i++) {
      TestStation.run(1);
      artwork = list.getChildCount() == 3 ? list.getChildAt(0).findViewById(R.id.songImage) : null;
    }
    assertEquals("Harbour Lights", ((TextView) list.getChildAt(0).findViewById(R.id.songTitle)).getText().toString());
    assertEquals("Nora Vale", ((TextView) list.getChildAt(0).findViewById(R.id.songArtist)).getText().toString());
    // -1 means the drawable was not made from a resource, so it is the downloaded bitmap.
    assertEquals(-1, shadowOf(artwork.getDrawable()).getCreatedFromResId());
    assertEquals("Station Ident", ((TextView) list.getChildAt(1).findViewById(R.id.songTitle)).getText().toString());
    assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.songArtist)).getText().toString());
    ImageView placeholder = list.getChildAt(1).findViewById(R.id.songImage);
    // An empty artwork_url keeps the avatar placeholder, because DisplayImage starts no download
    // for it.
    assertEquals(R.drawable.avatar, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
    assertEquals("Northern Line - Live", ((TextView) list.getChildAt(2).findViewById(R.id.songTitle)).getText().toString());
    assertEquals("Ada Finch", ((TextView) list.getChildAt(2).findViewById(R.id.songArtist)).getText().toString());
  }
}
