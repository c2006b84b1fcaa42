/*
 * Wraps a synchronized HashMap from URL to bitmap, with no size limit or eviction. Entries stay
 * until clear, so memory grows with each distinct URL stored.
 */
package com.calteto.m354f1a473;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded bitmaps by URL, shared by the updater thread and the image loader's threads. A miss
 * returns null; a null bitmap (data that could not be decoded) may be stored.
 */
public class MemoryCache {
  private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

  public Bitmap get(String url) {
    return cache.get(url);
  }

  public void put(String url, Bitmap bitmap) {
    cache.put(url, bitmap);
  }

  public void clear() {
    cache.clear();
  }
}
