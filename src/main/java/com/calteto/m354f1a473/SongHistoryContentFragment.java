package com.calteto.m354f1a473;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists recently played songs and refetches them on every resume.
 */
public class SongHistoryContentFragment extends Fragment {
  View rootView;
  ArrayList<Song> songs = new ArrayList<>();
  SongHistoryListAdapter songHistoryListAdapter;
  Activity activity;

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof Activity){
      this.activity = (Activity) context;
    }
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.song_history, container, false);
    initListView();
    return rootView;
  }

  @Override public void onResume() {
    Log.d("RESUMING","RESUMING");
    getHistory();
    super.onResume();
  }

  private void initListView(){
    songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
    ListView listview = rootView.findViewById(R.id.lvMain);
    listview.setAdapter(songHistoryListAdapter);
  }

  private void getHistory(){
    // Fetches off the main thread into a new list. The adapter holds this same songs list, so it
    // is refilled in place on the UI thread, where the adapter is notified.
    new Thread() {
      public void run() {
        JSONObject history = APIManager.getDataFromServer("History");
        ConfigSingleton config = ConfigSingleton.getInstance();
        try {
          if(history !=null) {
            JSONArray array = history.getJSONArray("tracks");
            // Replaced only after a non-null response, so a failed fetch leaves the previous list
            // on screen.
            final ArrayList<Song> fetched = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
              JSONObject track = array.getJSONObject(i);
              String title = "";
              String artist = "";
              // Same split as the notification: "A - B" gives artist "A", title "B".
              // Only the first " - " splits, so "A - B - C" gives title "B - C".
              if (!track.getString("title").contains(" - ")) {
                title = track.getString("title");
                artist = "";
              }
              else{
                String [] chunkedString = track.getString("title").split(" - ", 2);
                title = chunkedString[1];
                artist = chunkedString[0];
              }
              // Artwork URLs are used only for live streams.
              if (config.getLive()) {
                fetched.add(
                  new Song(title, artist, track.getString("artwork_url"),"","")
                );
              } else {
                fetched.add(new Song(title, artist, "","",""));
              }
            }
            // activity is set in onAttach, and only when the context is an Activity.
            activity.runOnUiThread(new Runnable() {
              @Override public void run() {
                songs.clear();
                songs.addAll(fetched);
                songHistoryListAdapter.notifyDataSetChanged();
              }
            });
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }
}
