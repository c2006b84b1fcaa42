/*
 * A started foreground service that plays a stream through ConfigSingleton and keeps one
 * media-style notification in step with playback. onStartCommand acts on the INTENT_START, PLAY,
 * PAUSE and QUIT actions. INTENT_START puts the service in the foreground, starts the updater
 * thread and binds the ConfigSingleton listeners that swap the notification's actions on play,
 * stop and error, so those updates depend on that intent arriving first. The updater thread polls
 * "NowPlaying" every 5 s and rewrites title, artist and cover on the shared builder, while local
 * broadcasts tell the UI about buffering, play, stop and updates. Quit and task removal interrupt
 * that thread and unregister the receivers registered in onCreate.
 */
package com.calteto.m354f1a473;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
  public static final String ACTION_MAIN = "com.calteto.m354f1a473.player.action.main";
  /**
   * Actions of intents sent to this service (PLAY, PAUSE, QUIT, START) or to MainActivity
   * (HISTORY, ALARM); onStartCommand matches them with equals.
   */
  public static final String INTENT_PLAY = "com.calteto.m354f1a473.player.intent.play";
  public static final String INTENT_PAUSE = "com.calteto.m354f1a473.player.intent.pause";
  public static final String INTENT_HISTORY = "com.calteto.m354f1a473.player.intent.history";
  public static final String INTENT_QUIT = "com.calteto.m354f1a473.player.intent.quit";
  public static final String INTENT_ALARM = "com.calteto.m354f1a473.player.intent.alarm";
  public static final String INTENT_START = "com.calteto.m354f1a473.player.intent.start";
  /**
   * These go out through LocalBroadcastManager, so a receiver only gets them if it registers
   * there, not with the context.
   */
  public static final String BROADCAST_UPDATE = "com.calteto.m354f1a473.player.broadcast.update";
  public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m354f1a473.player.broadcast.audio.buffering";
  public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m354f1a473.player.broadcast.audio.play";
  public static final String BROADCAST_AUDIO_STOP = "com.calteto.m354f1a473.player.broadcast.audio.stop";
  /**
   * The same id is used for startForeground and every notify, so each update replaces the single
   * notification.
   */
  private static final int NOTIFICATION_ID = 1337;
  /**
   * Keyed by image URL, so the 5 s poll does not download the same cover again on every tick.
   */
  private MemoryCache cache = new MemoryCache();
  private NotificationManager notificationManager;
  private ConfigSingleton configSingleton;
  private NotificationCompat.Builder builder;
  private NetworkStateReceiver networkStateReceiver;
  private PhoneStateReceiver phoneStateReceiver;
  private MediaSessionCompat mSession;
  /**
   * Stays null until INTENT_START, which is why quit and onTaskRemoved check it before
   * interrupting.
   */
  private Thread thread = null;
  /**
   * Built once in onCreate and reused by every get*Notification call.
   */
  private PendingIntent alarmIntent;
  private PendingIntent historyIntent;

  /**
   * Runs when the app's task is swiped away: it stops playback, removes the notification, stops
   * the updater, then ends the whole process.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    configSingleton.stopMedia();
    notificationManager.cancel(NOTIFICATION_ID);
    if(thread != null)
      thread.interrupt();
    // The try is there because unregisterReceiver throws when a receiver is no longer registered,
    // as after an earlier quit.
    try{
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
      }
      catch(Exception e){
        e.printStackTrace();
      }
      stopForeground(true);
      stopSelf();
    ConfigSingleton.resetInstance();
    super.onTaskRemoved(rootIntent);
    // Killing the process ends everything at once, so the super call and cleanup have to come
    // before it.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public void onCreate(){
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    networkStateReceiver = new NetworkStateReceiver();
    phoneStateReceiver = new PhoneStateReceiver();
    // These receivers stay registered until quit or onTaskRemoved unregisters them.
    this.registerReceiver(networkStateReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    this.registerReceiver(phoneStateReceiver,new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    configSingleton = ConfigSingleton.getInstance();
    Intent notificationIntent = new Intent(this, MainActivity.class);
    notificationIntent.setAction(ACTION_MAIN);  // A string containing the action name
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Tapping the notification body opens MainActivity as a fresh task.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    Intent quitIntent = new Intent(this, PlayerService.class);
    quitIntent.setAction(INTENT_QUIT);
    // Sent back to this service as the MediaStyle cancel button, which ends up in the INTENT_QUIT
    // branch.
    PendingIntent pQuitIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    Intent alarm = new Intent(this, MainActivity.class);
    alarm.setAction(INTENT_ALARM);
    alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Request code 0 is shared with the other PendingIntents, but their differing actions keep
    // them distinct.
    alarmIntent = PendingIntent.getActivity(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
    Intent history = new Intent(this, MainActivity.class);
    history.setAction(INTENT_HISTORY);
    history.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    historyIntent = PendingIntent.getActivity(this, 0, history,PendingIntent.FLAG_UPDATE_CURRENT);
    // Android O and later need a notification channel
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
      CharSequence name = "Playback Notification";
      int importance = NotificationManager.IMPORTANCE_LOW;
      String CHANNEL_ID="media_playback_channel";
      NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name,importance);
      mChannel.setShowBadge(false);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      notificationManager.createNotificationChannel(mChannel);
    }
    // Its token is attached to the MediaStyle; playback states are set on it in onStartCommand and
    // in the listeners, and it is released only on quit.
    mSession = new MediaSessionCompat(this, "MusicService");
    mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
    // The one builder shared by all notification updates; title and text stay empty until the
    // first poll fills them. Compact view indexes 0, 1 and 2 refer to the three actions each
    // get*Notification adds.
    builder = new NotificationCompat.Builder(this,"media_playback_channel")
      .setContentTitle("")
      .setContentText("")
      .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setAutoCancel(false)
      .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
      .setCancelButtonIntent(pQuitIntent)
      .setShowCancelButton(true)
      .setShowActionsInCompactView(0,1,2)
      .setMediaSession(mSession.getSessionToken()))
      .setContentInfo("Stopped")
      .setShowWhen(false);
      super.onCreate();
    }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service: binding is not supported, so null is returned.
    return null;
  }

  /**
   * Every get*Notification method changes the one shared builder. mActions is cleared first
   * because addAction appends, and repeated calls would otherwise pile up actions. Title, text and
   * icon from updateNowPlaying carry over. These methods and updateNowPlaying, which builds on the
   * updater thread, are synchronized so that no build meets a change to the actions.
   */
  private synchronized NotificationCompat.Builder getPlayNotification(){
    Intent play = new Intent(this, PlayerService.class);
    play.setAction(INTENT_PLAY);
    PendingIntent pPlayIntent = PendingIntent.getService(this, 0, play, 0);
    builder.mActions.clear();
    return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",alarmIntent)
      .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pPlayIntent)
      .addAction(R.drawable.ic_history_black_24dp, "Song History",historyIntent)
      .setContentInfo("Stopped");
  }

  /**
   * Shows Play rather than Pause while buffering, with a bold "Buffering..." label until the play
   * listener switches to the pause notification.
   */
  private synchronized NotificationCompat.Builder getBufferingNotification(){
    Intent play = new Intent(this, PlayerService.class);
    play.setAction(INTENT_PLAY);
    PendingIntent pPlayIntent = PendingIntent.getService(this, 0, play, 0);
    builder.mActions.clear();
    return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",alarmIntent)
      .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pPlayIntent)
      .addAction(R.drawable.ic_history_black_24dp, "Song History",historyIntent)
      .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
  }

  /**
   * Posted by the play listener once playback has actually started.
   */
  private synchronized NotificationCompat.Builder getPauseNotification(){
    Intent pause = new Intent(this, PlayerService.class);
    pause.setAction(INTENT_PAUSE);
    PendingIntent pPauseIntent = PendingIntent.getService(this, 0, pause, 0);
    builder.mActions.clear();
    return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm",alarmIntent)
      .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pPauseIntent)
      .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
      .setContentInfo("Now Playing");
  }

  /**
   * Not synchronized itself; its only caller, updateNowPlaying, holds the lock. These fields
   * persist on the builder across later action swaps.
   */
  private NotificationCompat.Builder getUpdatedNotification(String title,String subtext, Bitmap cover){
    return builder.setContentTitle(title).setContentText(subtext).setLargeIcon(cover);
  }

  private synchronized void updateNowPlaying(String title,String subtext,Bitmap cover){
    // Notifying with the same id replaces the visible notification rather than adding one.
    notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title,subtext,cover).build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With START_STICKY the system may restart the service with a null intent; this check makes
    // such a restart do nothing.
    if(intent != null && intent.getAction() != null) {
      // Set on every command so ConfigSingleton has a context before any media call below.
      configSingleton.setParentContext(getBaseContext());
      if (intent.getAction().equals(INTENT_START)) {
        // Enters the foreground with the "Stopped" notification carrying a Play action.
        startForeground(NOTIFICATION_ID, getPlayNotification().build());
        startUpdaterThread();
        bindAudioEvents();
      }
      if (intent.getAction().equals(INTENT_PLAY)) {
        PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        // The UI and the media session are told "buffering" before startMedia; the pause
        // notification follows only when the play listener fires.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
        mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
          .setState(PlaybackState.STATE_BUFFERING, 0L, 0)
          .build()));
        configSingleton.startMedia();
        notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
      }
      if (intent.getAction().equals(INTENT_PAUSE)) {
        // The stop listener, not this branch, swaps the notification back to Play and drops
        // foreground.
        configSingleton.stopMedia();
      }
      // Unlike onTaskRemoved, quit also releases the media session and does not kill the process.
      if (intent.getAction().equals(INTENT_QUIT)) {
        configSingleton.stopMedia();
        if(thread != null)
          thread.interrupt();
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        stopForeground(true);
        stopSelf();
      }
    }
    // Asks the system to recreate the service if its process is killed.
    return START_STICKY;
  }
  private void bindAudioEvents(){
    // One state builder is shared by the listeners; each sets a fresh state with position 0 and
    // speed 0 before building.
    final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
    configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
      @Override public void onStop() {
        notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
        // Leaves the Play notification showing but takes the service out of the foreground.
        stopForeground(false);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
        mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
          .setState(PlaybackState.STATE_STOPPED, 0L, 0)
          .build()));
      }
    });
    configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
      @Override public void onPlay() {
        notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
        mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder
          .setState(PlaybackState.STATE_PLAYING, 0L, 0)
          .build()));
      }
    });
    // Same notification change as a stop, but without the stop broadcast or a media session state.
    configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
      @Override public void onError() {
        notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
        stopForeground(false);
      }
    });
    // When audio cuts out, the UI is shown buffering and a new ReconnectThread retries the stream.
    configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
      @Override public void onCompletion() {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
        ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
        reconnectThread.start();
      }
    });
  }

  /**
   * The thread gets its own Looper so a Handler can schedule 5 s ticks; the network and image
   * downloads in each tick therefore run off the main thread.
   */
  private void startUpdaterThread() {
    thread = new Thread() {
      public void run() {
        Looper.prepare();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // After a quit or onTaskRemoved, a tick still due shows nothing and ends the looper.
            if(thread.isInterrupted()) {
              Looper.myLooper().quit();
              return;
            }
            // A null response from the server skips this tick's update, but the next tick is still
            // scheduled below.
            if(configSingleton.isPlaying) {
              JSONObject obj = APIManager.getDataFromServer("NowPlaying");
              if (obj != null) {
                try {
                  JSONObject track = obj.getJSONObject("current_track");
                  String title = "";
                  String artist = "";
                  // Titles arrive as "Artist - Title", so "A - B" gives title "B" and artist "A".
                  // Only the first " - " splits, so "A - B - C" gives title "B - C". Without
                  // " - ", the whole string is the title and the artist is empty.
                  if (!track.getString("title").contains(" - ")) {
                    title = track.getString("title");
                    artist = "";
                  }
                  else{
                    String [] chunkedString = track.getString("title").split(" - ", 2);
                    title = chunkedString[1];
                    artist = chunkedString[0];
                  }
                  // The track's large artwork is used only when live and the artwork setting is
                  // neither null nor "none"; otherwise the logo image is shown.
                  if (configSingleton.getLive() && configSingleton.getArtwork() !=null && !configSingleton.getArtwork().equals("none")) {
                    updateNowPlaying(title, artist, getBitmapFromURL(track.getString("artwork_url_large")));
                  } else {
                    updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                  }
                  LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }
            else{
              // When not playing, the title and text are cleared and the logo is shown, again
              // every tick.
              updateNowPlaying("", "",getBitmapFromURL(configSingleton.getLogoImage()));
            }
            // onTaskRemoved and a quit interrupt this thread, which stops further reposting after
            // the current tick and ends the looper.
            if(!thread.isInterrupted()) {
              handler.postDelayed(this, 5000);
            }
            else {
              Looper.myLooper().quit();
            }
          }
        }, 5000);
        // Blocks here until one of the quit calls in the tick ends the loop.
        Looper.loop();
      }
    };
    thread.start();
  }

  /**
   * Returns the cached bitmap for this URL, or downloads and caches it. On any IOException,
   * including a malformed URL, it returns null, and updateNowPlaying then posts the notification
   * without a large icon.
   */
  private Bitmap getBitmapFromURL(String src) {
    try {
      if (cache.get(src) != null) {
        return cache.get(src);
      } else {
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        // decodeStream gives null for data it can't decode, and that null is what gets passed to
        // put and returned.
        Bitmap myBitmap = BitmapFactory.decodeStream(input);
        input.close();
        cache.put(src, myBitmap);
        return myBitmap;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
