/*
 * Serves, from the machine's loopback address, the port named in the app's api_url string for
 * Robolectric tests, answering each path with the bytes a test stored under that name. It also
 * gives a helper that drives Robolectric's loopers while simulated time moves forward. A test
 * calls put before the app asks for a path, then run so that queued work and replies are handled,
 * and calls stop at the end to free the port.
 */
package com.calteto.m354f1a473;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowLooper;

/** The station's API for a test, on the port that the app's settings name; it answers what the test puts in. */
class TestStation {
  /**
   * A concurrent map because the server's own thread reads it while the test thread writes it.
   */
  final Map<String, byte[]> answers = new ConcurrentHashMap<>();
  final String base;
  private final HttpServer server;

  TestStation(Context context) throws IOException {
    base = context.getString(R.string.api_url);
    // Only the port of api_url is used, so that URL must name a port: getPort gives -1 when it
    // does not, and InetSocketAddress throws on -1.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(base).getPort()), 0);
    server.createContext("/", exchange -> {
      // The key is the path without its leading slash, so "/NowPlaying" looks up "NowPlaying". An
      // unknown key gets a 404 with no body (length -1).
      byte[] body = answers.get(exchange.getRequestURI().getPath().substring(1));
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
  }

  void put(String name, String json) {
    answers.put(name, json.getBytes(StandardCharsets.UTF_8));
  }

  void stop() {
    server.stop(0);
  }

  /** Runs what is due on the main looper and the app's looper threads, then lets that many seconds pass, one at a time. */
  static void run(int seconds) throws InterruptedException {
    // This loop makes seconds+1 passes, and the first pass moves no time, so run(3) advances the
    // main looper by exactly 3 seconds. The sleep gives real threads, such as the server's, time
    // to finish before the loopers are idled.
    for (int i = 0; i <= seconds; i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(i == 0 ? 0 : 1));
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        try {
          shadowOf(looper).idle();
        } catch (RuntimeException e) {
          // A looper that starts or quits meanwhile refuses control; what the app throws goes on.
          if (!e.getStackTrace()[0].getClassName().matches("(org\\.robolectric|com\\.google\\.common)\\..*"))
            throw e;
        }
      }
      // The main looper is idled again so that results the other loopers posted to it during this
      // pass are handled in the same pass.
      shadowOf(getMainLooper()).idle();
    }
  }
}
