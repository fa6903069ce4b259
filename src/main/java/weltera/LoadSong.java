/*
 * Fetches one track by numeric id on a background thread through the shared SoundCloud client. It
 * then reports to a DFFFFFFd whether the track loaded, is unavailable or cannot stream. Callers
 * chain setId and setUi before execute, because the execute parameters are ignored and getUi is
 * dereferenced on completion.
 */
package weltera;

import android.os.AsyncTask;

import de.voidplus.soundcloud.SoundCloud;
import de.voidplus.soundcloud.Track;

import dralerix.DFFFFFFd;
import dralerix.MainActivity;

public class LoadSong extends AsyncTask<String, Void, Track> {

    private DFFFFFFd ui;
    private int id;
    private SoundCloud soundcloud;

    private boolean available;

    public LoadSong() {
        // Reads MainActivity's static client at construction, so that client must be set before
        // this task is created.
        this.soundcloud = MainActivity.soundcloud;
    }

    public int getId() {
        return this.id;
    }

    public LoadSong setId(int id) {
        this.id = id;
        return this;
    }

    @Override
    protected Track doInBackground(String... params) {
        Track t = this.soundcloud.getTrack(this.getId());
        this.available = true;
        try{
            t.getStreamUrl();
        }catch(Exception e){
            this.available = false;
        }
        return t;
    }

    @Override
    protected void onPostExecute(Track track) {
        super.onPostExecute(track);
        // Non-streamable tracks report a streaming error whatever the availability test found. A
        // track that could not be loaded failed that test, so it is reported unavailable.
        if(track == null || track.isStreamable()) {
            if (this.available)
                this.getUi().onSongLoaded(track);
            else
                this.getUi().onSongUnavailable(track);
        } else {
            this.getUi().onStreamingError();
        }
    }

    public DFFFFFFd getUi() {
        return ui;
    }

    public LoadSong setUi(DFFFFFFd ui) {
        this.ui = ui;
        return this;
    }
}
