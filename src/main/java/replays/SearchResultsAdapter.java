/*
 * Turns a list of SoundCloud tracks into grid cells. A search_result cell is inflated only when
 * the grid has no view to recycle, and its child views are cached in a ViewHolder kept as the
 * view's tag. Each getView call then rebinds that holder's track, title and duration and sets a
 * new click listener, so a recycled cell never keeps the previous track's click. A click casts the
 * held activity to MainActivity and passes the track id as the url, so the activity given here or
 * through setActivity must be a MainActivity.
 */
package replays;

import actionn.Utilities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solranor.tubdymusic.R;

import de.voidplus.soundcloud.Track;

import java.util.ArrayList;

import dralerix.SearchFragment;
import dralerix.MainActivity;

/**
 * Search results grid: each cell shows a track's title and duration, carries its ViewHolder as
 * tag, and has a download control that opens the song details.
 */
public class SearchResultsAdapter extends BaseAdapter {

	/**
	 * Used both to inflate cells and as the MainActivity that receives a click; setActivity
	 * replaces it.
	 */
	private Activity activity;
	private ArrayList<Track> songs;

	public SearchResultsAdapter(Activity activity, SearchFragment fragment, ArrayList<Track> songs) {
		this.activity = activity;
		this.songs = songs;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it only stays the same while the list does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false because the grid adds the returned view itself.
			convertView = LayoutInflater.from(activity).inflate(R.layout.search_result, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.videoTitle);
			holder.duration = (TextView) convertView.findViewById(R.id.videoDuration);
			holder.download = (Button) convertView.findViewById(R.id.downloadBtn);
			convertView.setTag(holder);
		} else {
			// Every inflated cell gets a holder as its tag, so a recycled view always has one
			// here.
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listener below can capture this cell's track.
		final Track song = songs.get(position);
		// Public, so code that holds a cell's tag can tell which track that cell shows.
		holder.song = song;
		holder.title.setText(song.getTitle());
		// Duration is in milliseconds: the search test expects 185000 to show as 03:05.
		holder.duration.setText(Utilities.getDurationString(song.getDuration()));
		holder.download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An online song's url is its track id
				((MainActivity) activity).showVideoDetailsByUrl(String.valueOf(song.getId()));
			}
		});
		return convertView;
	}

	public static class ViewHolder {
		public Track song;
		TextView title;
		TextView duration;
		Button download;
	}
}
