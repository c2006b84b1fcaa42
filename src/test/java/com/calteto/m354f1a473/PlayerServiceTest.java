/*
 * Tests PlayerService on its own. One service is built per test and started with INTENT_START, and
 * a local receiver records each player broadcast by the last part of its action. Assertions read
 * the notification with id 1337 and its middle action title, together with ConfigSingleton's flag
 * and player. send delivers an intent and idles the main looper, so the broadcasts and
 * notification changes it causes are in place before the next check.
 */
package com.calteto.m354f1a473;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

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
public class PlayerServiceTest {
  private Application app;
  private TestStation station;
  /**
   * The key for the stream's media info; adding info again under it changes how later preparations
   * of the shadow player behave.
   */
  private DataSource stream;
  private ServiceController<PlayerService> service;
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ConfigSingleton.resetInstance();
    station = new TestStation(app);
    stream = DataSource.toDataSource(app.getString(R.string.stream_url));
    ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(3_600_000, 500));
    IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
    filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
    filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
    filter.addAction(PlayerService.BROADCAST_UPDATE);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // The regex drops everything up to the last dot, so an action such as x.y.play is recorded
        // as play.
        broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
      }
    }, filter);
    service = Robolectric.buildService(PlayerService.class).create();
    send(PlayerService.INTENT_START);
  }

  @After
  public void tearDown() {
    station.stop();
  }

  private void send(String action) {
    service.withIntent(new Intent(app, PlayerService.class).setAction(action)).startCommand(0, 1);
    shadowOf(getMainLooper()).idle();
  }

  private Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
  }

  private String middleAction() {
    // Index 1 is the middle action; its title reads Play while stopped and Pause while playing.
    return notification().actions[1].title.toString();
  }

  private void play() throws InterruptedException {
    send(PlayerService.INTENT_PLAY);
    // One second covers the 500 ms preparation, after which the flag must be true.
    TestStation.run(1);
    assertTrue(ConfigSingleton.getInstance().isPlaying);
  }

  @Test
  public void playThenPauseReachesNotificationAndBroadcasts() throws Exception {
    assertEquals("Play", middleAction());
    send(PlayerService.INTENT_PLAY);
    assertEquals("Buffering...", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    TestStation.run(1);
    assertEquals("Pause", middleAction());
    assertEquals("Now Playing", notification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    send(PlayerService.INTENT_PAUSE);
    assertEquals("Play", middleAction());
    assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    // The exact list shows that the INTENT_START sent in setUp produced none of these four
    // broadcasts.
    assertEquals(List.of("buffering", "play", "stop"), broadcasts);
  }

  @Test
  public void updaterShowsArtistAndTitleOfTheCurrentTrack() throws Exception {
    play();
    // The text is split on " - ": the part before becomes the notification text, the part after
    // the title.
    station.put("NowPlaying", "{\"current_track\": {\"title\": \"Nora Vale - Harbour Lights\", \"artwork_url_large\": \"\"}}");
    TestStation.run(5);
    assertEquals("Harbour Lights", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Nora Vale", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue(broadcasts.contains("update"));
    // Without the separator the whole string is the title and the text is empty.
    station.put("NowPlaying", "{\"current_track\": {\"title\": \"Station Ident\", \"artwork_url_large\": \"\"}}");
    TestStation.run(5);
    assertEquals("Station Ident", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // A trailing separator leaves an empty title with the part before it as the text.
    station.put("NowPlaying", "{\"current_track\": {\"title\": \"Nora Vale - \", \"artwork_url_large\": \"\"}}");
    TestStation.run(5);
    assertEquals("", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Nora Vale", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void cutStartsReconnectAndFiveFailedTriesStop() throws Exception {
    // A 2000 ms stream with 500 ms preparation completes two seconds after it starts.
    ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(2000, 500));
    play();
    // The stream ends by itself, and from then on it never gets prepared again.
    ShadowMediaPlayer.addMediaInfo(stream, new ShadowMediaPlayer.MediaInfo(2000, -1));
    // Three seconds reach the completion; the service answers with buffering while the middle
    // action still reads Pause.
    TestStation.run(3);
    assertEquals("buffering", broadcasts.get(broadcasts.size() - 1));
    assertEquals("Pause", middleAction());
    // The reconnects never prepare, and after 32 more seconds they end in a stop broadcast.
    TestStation.run(32);
    assertEquals("stop", broadcasts.get(broadcasts.size() - 1));
    assertEquals("Play", middleAction());
    assertFalse(ConfigSingleton.getInstance().isPlaying);
  }

  @Test
  public void quitStopsPlaybackAndTheService() throws Exception {
    play();
    send(PlayerService.INTENT_QUIT);
    assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    TestStation.run(6);
    assertNull(notification());
    // An empty list means the phone-state receiver that was active while playing is gone after
    // quit.
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
  }

  @Test
  public void ringingAndLostConnectionStopPlaybackButIdleDoesNot() throws Exception {
    play();
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    // sendBroadcast delivers on the main looper, so idling runs the receivers.
    shadowOf(getMainLooper()).idle();
    assertTrue(ConfigSingleton.getInstance().isPlaying);
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
    shadowOf(getMainLooper()).idle();
    assertFalse(ConfigSingleton.getInstance().isPlaying);
    assertEquals("Play", middleAction());
    // Playback restarts first, because NetworkStateReceiver ignores the broadcast while the flag
    // is false.
    play();
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    shadowOf(getMainLooper()).idle();
    assertFalse(ConfigSingleton.getInstance().isPlaying);
  }

  @Test
  public void getDataFromServerParsesTheAnswerOrGivesNull() throws Exception {
    // Three outcomes: valid JSON parses, an unparsable body gives null through JSONException, and
    // a stopped station gives null through an I/O failure.
    station.put("History", "{\"tracks\": [{\"title\": \"A - B\"}]}");
    assertEquals("A - B", APIManager.getDataFromServer("History").getJSONArray("tracks").getJSONObject(0).getString("title"));
    station.put("History", "not json");
    assertNull(APIManager.getDataFromServer("History"));
    station.stop();
    assertNull(APIManager.getDataFromServer("NowPlaying"));
  }
}
