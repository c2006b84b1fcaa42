/*
 * Shows remote images in ImageViews, using a MemoryCache keyed by URL and a pool of three download
 * threads. DisplayImage records which URL each view last asked for. A finished download is cached,
 * then posted to the main thread, and applied only if the view still wants that URL, so a reused
 * row never shows an older image.
 */
package com.calteto.m354f1a473;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in ImageViews: from its cache at once, or downloaded off the main thread
 * with the placeholder shown meanwhile.
 */
public class ImageLoader {
  private MemoryCache memoryCache = new MemoryCache();
  /** The URL that each view should show now; a recycled view may have moved on. */
  private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
  private ExecutorService executorService = Executors.newFixedThreadPool(3);
  private Handler handler = new Handler(Looper.getMainLooper());

  public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
    // Recorded before the cache lookup, so even a cache hit replaces an older pending request for
    // this view.
    imageViews.put(imageView, url);
    Bitmap bitmap = memoryCache.get(url);
    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
      return;
    }
    imageView.setImageResource(placeholderResId);
    // A null or empty URL keeps the placeholder and starts no download.
    if (url == null || url.isEmpty())
      return;
    executorService.submit(new Runnable() {
      @Override public void run() {
        final Bitmap downloaded = download(url);
        // download gives null on an I/O error or when BitmapFactory cannot decode the data.
        // Nothing is cached then, so a later DisplayImage for the URL tries again.
        if (downloaded == null)
          return;
        memoryCache.put(url, downloaded);
        handler.post(new Runnable() {
          @Override public void run() {
            if (url.equals(imageViews.get(imageView)))
              imageView.setImageBitmap(downloaded);
          }
        });
      }
    });
  }

  private Bitmap download(String url) {
    try {
      InputStream input = new URL(url).openStream();
      try {
        return BitmapFactory.decodeStream(input);
      } finally {
        input.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public void clearCache() {
    memoryCache.clear();
  }
}
