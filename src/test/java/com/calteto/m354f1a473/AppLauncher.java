/*
 * Runs one long Robolectric method as an interactive loop. The stream URL is registered with
 * ShadowMediaPlayer as practically endless, MainActivity is built from the launcher intent, and
 * each input line is handled and then followed by settle. settle routes started services to one
 * PlayerService and rebuilds MainActivity for each started activity, so commands reach the app as
 * a device would route them. The controllers are fields because settle and tap reuse or replace
 * them between lines.
 */
package com.calteto.m354f1a473;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app on its host, Robolectric, as the launcher would, and drives it from input lines
 * (standard input, or the file that the system property "input" names): a text taps the visible
 * view that shows it, else the notification action with that title; "set <view id> <value>" sets
 * a NumberPicker; "wait <seconds>" lets time pass. After each line it prints the screen's texts
 * and the notification. Not a test: Surefire runs it only when asked, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  private Application app;
  private ServiceController<PlayerService> service;
  private ActivityController<MainActivity> activity;

  @Test
  public void launch() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A duration of Integer.MAX_VALUE ms means the stream practically never completes. 1000 is the
    // preparation delay in ms, so playback begins a second after the play intent.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
        new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 1000));
    activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    String input = System.getProperty("input");
    BufferedReader in = new BufferedReader(new InputStreamReader(input == null ? System.in : new FileInputStream(input)));
    // Starts with an empty line so the first settle prints the launched screen before any input;
    // the loop ends at the end of input.
    for (String line = ""; line != null; line = in.readLine()) {
      // Splitting on single spaces turns doubled spaces into empty words. So "wait  5" has three
      // words, fails both checks and is tried as a tap.
      String[] words = line.trim().split(" ");
      if (words[0].equals("wait") && words.length == 2) {
        TestStation.run(Integer.parseInt(words[1]));
      } else if (words[0].equals("set") && words.length == 3) {
        // The id name is resolved at run time; "set minutePicker 5" finds R.id.minutePicker.
        int id = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
        ((NumberPicker) activity.get().findViewById(id)).setValue(Integer.parseInt(words[2]));
      } else if (!line.trim().isEmpty() && !tap(line.trim())) {
        System.out.println("Nothing shows \"" + line.trim() + "\"");
      }
      settle();
    }
  }

  /** Hands on what the app started, lets its threads answer, and prints what shows. */
  private void settle() throws InterruptedException {
    // Five rounds let chains settle, since an intent handled in one round may start another
    // service or activity. Background threads get 100 ms each round to answer.
    for (int i = 0; i < 5; i++) {
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // One service instance is built on first need and reused, so its state carries across
        // lines like a running service.
        if (service == null)
          service = Robolectric.buildService(PlayerService.class).create();
        service.withIntent(intent).startCommand(0, 1);
      }
      for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
        // Pausing the old activity unregisters its broadcast receiver before the new one takes
        // over.
        activity.pause().stop();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
      }
      Thread.sleep(100);
      TestStation.run(0);
    }
    List<String> texts = new ArrayList<>();
    // Buttons count too, being TextViews. Order is tree order, with dialog views first.
    for (View view : visibleViews())
      if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        texts.add(((TextView) view).getText().toString());
    System.out.println("Screen: " + String.join(" | ", texts));
    Notification notification = notification();
    if (notification != null)
      System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
          + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
  }

  private boolean tap(String text) throws Exception {
    for (View view : visibleViews()) {
      // Needs an exact full-text match. A screen view wins over a notification action with the
      // same title, and the first match in tree order is clicked.
      if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
        return view.performClick();
    }
    if (notification() != null) {
      for (Notification.Action action : notification().actions) {
        if (action.title.toString().equals(text)) {
          // This only queues what the PendingIntent starts; the following settle delivers it.
          action.actionIntent.send();
          return true;
        }
      }
    }
    return false;
  }

  private List<View> visibleViews() {
    List<View> views = new ArrayList<>();
    // Only the latest dialog counts, and only while showing. Its views come first, so a tap
    // prefers the dialog over the activity beneath.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
      collect(dialog.getWindow().getDecorView(), views);
    collect(activity.get().getWindow().getDecorView(), views);
    return views;
  }

  private void collect(View view, List<View> views) {
    // A hidden view hides its whole subtree, so children of an invisible parent are skipped.
    if (!view.isShown())
      return;
    views.add(view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        collect(((ViewGroup) view).getChildAt(i), views);
  }

  private Notification notification() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
  }
}
