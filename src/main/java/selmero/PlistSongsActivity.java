/*
 * Lists the songs of the playlist named by the "plistId" extra and highlights the row whose URL
 * equals the "url" extra. getAllSongs reads the rows from MusicDatabaseA into plistSongsAr, which
 * is the adapter's only data, and then shows either the play-all button or the empty notice.
 * Tapping a row finishes with RESULT_OK, playall false, and that song's title, duration, url and
 * type. Play-all finishes with playall true, the playlist id and index 0, so the caller loads the
 * songs itself. Deleting a row removes it from the database and reloads the whole list.
 */
package selmero;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solranor.tubdymusic.R;

import java.util.ArrayList;

import actionn.Utilities;

/**
 * Songs of one playlist. Answers MainActivity's request 7 with one song, or with the whole
 * playlist from its first song.
 */
public class PlistSongsActivity extends Activity {

    /**
     * Cleared and refilled by every getAllSongs call; the adapter and the click handlers index it
     * by position.
     */
    private ArrayList<PlistSong> plistSongsAr = new ArrayList<>();
    private SongsAdapter songsAdapter;
    private String plistId;
    /**
     * With no "url" extra this is null and no row is highlighted.
     */
    private String currentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plist_songs);
        // Must be a decimal integer string, because getAllSongs parses it with Integer.parseInt.
        plistId = getIntent().getStringExtra("plistId");
        currentUrl = getIntent().getStringExtra("url");

        ListView listView = (ListView) findViewById(R.id.plistSongsListView);
        songsAdapter = new SongsAdapter();
        listView.setAdapter(songsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position matches the list index, because the adapter's count is this list's
                // size.
                PlistSong song = plistSongsAr.get(i);
                Intent data = new Intent();
                data.putExtra("playall", false);
                data.putExtra("title", song.getVideoTitle());
                data.putExtra("duration", song.getVideoDuration());
                data.putExtra("url", song.getVideoURL());
                data.putExtra("songtype", song.getSongType());
                // The result is set before finish so that it goes back with the finishing
                // activity.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        findViewById(R.id.playAllBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("playall", true);
                data.putExtra("plistId", plistId);
                data.putExtra("current_index", 0);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Runs after the adapter is attached, so notifyDataSetChanged reaches the list.
        getAllSongs();
    }

    public void getAllSongs() {
        plistSongsAr.clear();
        Cursor cursor = MusicDatabaseA.getInstance(this).getPlaylistSongs(Integer.parseInt(plistId));
        // Same column order as MainActivity reads: song id, playlist id, title, URL, duration, type.
        while (cursor.moveToNext()) {
            PlistSong song = new PlistSong();
            song.setSongId(cursor.getString(0));
            song.setVideoTitle(cursor.getString(2));
            song.setVideoURL(cursor.getString(3));
            song.setVideoDuration(cursor.getLong(4));
            song.setSongType(cursor.getString(5));
            plistSongsAr.add(song);
        }
        cursor.close();
        // Without this the list keeps drawing the old rows after a reload.
        songsAdapter.notifyDataSetChanged();

        // With zero rows the play-all button is hidden and the "nothing here" notice is shown;
        // otherwise the reverse.
        boolean empty = plistSongsAr.size() == 0;
        findViewById(R.id.playAllBtn).setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.nothingHereTextView).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private class SongsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return plistSongsAr.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are reached through plistSongsAr by position, so neither item nor id is used.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so a highlight
            // set on one song's row never carries over to another song.
            View v = View.inflate(PlistSongsActivity.this, R.layout.plist_song_row, null);
            PlistSong song = plistSongsAr.get(i);
            ((TextView) v.findViewById(R.id.videoTitleTextView)).setText(song.getVideoTitle());
            ((TextView) v.findViewById(R.id.videoTimingsTextView)).setText(Utilities.getDurationString(song.getVideoDuration()));
            // The song playing now is marked.
            if (song.getVideoURL().equals(currentUrl)) {
                v.setBackgroundColor(getResources().getColor(R.color.highlight));
            }
            v.findViewById(R.id.deleteImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The song id from column 0 is parsed as an int. The full reload afterwards
                    // keeps positions in line with the rows again.
                    MusicDatabaseA.getInstance(PlistSongsActivity.this).removeFromPlaylist(Integer.parseInt(plistSongsAr.get(i).getSongId()));
                    getAllSongs();
                }
            });
            return v;
        }
    }
}
