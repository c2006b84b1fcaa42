// Stand-in for the radio station's server, which can't be had here. It answers the app's API on
// this machine from its own playlist and clock: NowPlaying (the track playing now, which moves on
// every ten seconds), History (the tracks before it, newest first) and the PNG images beside this
// file. It serves no audio stream.
// Run from the project's root: java stubs/StationServer.java [port]   (default 8354)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StationServer {
  static final String[][] PLAYLIST = {
    {"Nora Vale - Harbour Lights", "blue.png"},
    {"The Quiet Hours - Paper Moon", "green.png"},
    {"Station Ident", "yellow.png"},
    {"Milo Grant - Slow River", "blue.png"},
    {"Ada Finch - Northern Line", "green.png"},
  };
  static final long TRACK_MILLIS = 10000;
  static final int HISTORY_LENGTH = 4;
  static String base;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8354;
    base = "http://localhost:" + port + "/";
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", StationServer::handle);
    server.start();
    System.out.println("Station stand-in on " + base);
  }

  static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(1);
    long current = System.currentTimeMillis() / TRACK_MILLIS;
    byte[] body;
    String type = "application/json";
    if (path.equals("NowPlaying")) {
      String[] track = trackAt(current);
      body = String.format("{\"current_track\": {\"title\": \"%s\", \"artwork_url_large\": \"%s\"}}",
          track[0], base + track[1]).getBytes(StandardCharsets.UTF_8);
    } else if (path.equals("History")) {
      StringBuilder tracks = new StringBuilder();
      for (int i = 1; i <= HISTORY_LENGTH; i++) {
        String[] track = trackAt(current - i);
        tracks.append(i > 1 ? ", " : "").append(String.format("{\"title\": \"%s\", \"artwork_url\": \"%s\"}",
            track[0], base + track[1]));
      }
      body = ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8);
    } else if (path.matches("[a-z]+\\.png") && Files.exists(Path.of("stubs", path))) {
      body = Files.readAllBytes(Path.of("stubs", path));
      type = "image/png";
    } else {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  static String[] trackAt(long slot) {
    return PLAYLIST[(int) Math.floorMod(slot, (long) PLAYLIST.length)];
  }
}
