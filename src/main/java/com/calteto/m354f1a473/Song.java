/*
 * A plain holder for one track's title, artist, start time and two image URLs, filled by its
 * package-private constructor.
 */
package com.calteto.m354f1a473;

public class Song {
  String title;
  String artist;
  String time;
  String imageUrl;
  String bigImageUrl;

  Song(String songTitle, String songArtist, String image_url,String big_image_url, String startTime) {
    this.title = songTitle;
    this.artist = songArtist;
    this.time = startTime;
    imageUrl = image_url;
    this.bigImageUrl = big_image_url;
  }
}
