/*
 * Builds a URL from the configured API address plus a resource name, such as "History". It reads
 * the whole response body as one UTF-8 string and parses it as a JSON object. Every failure comes
 * back as null, so callers must check the result.
 */
package com.calteto.m354f1a473;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the station's JSON ("NowPlaying", "History") from the configured API address.
 */
public class APIManager {
  /**
   * Returns the parsed answer, or null when the request or the parse fails.
   */
  public static JSONObject getDataFromServer(String name) {
    try {
      // Needs ConfigSingleton's parent context set first, because getApiUrl reads a string
      // resource through it. The name is appended as it stands.
      URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      InputStream input = connection.getInputStream();
      try {
        // The \A delimiter makes next() return the entire stream as one token; an empty body has
        // no token, hence the check.
        Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
        return new JSONObject(scanner.hasNext() ? scanner.next() : "");
      } finally {
        input.close();
      }
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
}
