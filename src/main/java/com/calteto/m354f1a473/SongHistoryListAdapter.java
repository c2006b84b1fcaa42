/*
 * Turns a list of Song objects into list rows built from the song_item layout, filling each row
 * with the song's title, artist and time and handing its imageUrl to an ImageLoader. The list is
 * kept by reference, not copied, so later changes to it show in getCount and getView.
 */
package com.calteto.m354f1a473;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
	public ImageLoader imageLoader; 


    SongHistoryListAdapter(Context context, ArrayList<Song> list) {
        ctx = context;
        objects = list;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter makes its own ImageLoader and calls clearCache on it before any row is
        // drawn.
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is the row position itself, so an id points to a different song once the list is
        // reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
    	if (convertView == null) {
            // Rows are inflated with attachToRoot false, leaving the parent to attach them;
            // recycled rows skip this step and are simply refilled.
            convertView = lInflater.inflate(R.layout.song_item, parent, false);
        }
        // Positions past the end and null songs get the row back unfilled.
        if( position < getCount())
        {
        	Song s = getSong(position);
	        if( s != null )
	        {	            
	        	((TextView) convertView.findViewById(R.id.songTitle)).setText(s.title);	            
	        	((TextView) convertView.findViewById(R.id.songArtist)).setText(s.artist);
	            ((TextView) convertView.findViewById(R.id.songTime)).setText(s.time);
	            
	    		// Imageview to show
                imageLoader.DisplayImage(s.imageUrl, convertView.findViewById(R.id.songImage), R.drawable.avatar);


	        }
        }

        return convertView;
    }

    // песня по позиции
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
