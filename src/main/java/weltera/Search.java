/*
 * Runs a SoundCloud track search on a background thread for the query given to the constructor,
 * then hands the list to a SearchFragment on the main thread. The parameters to execute are
 * ignored, and setUi must be called before the task finishes, since getUi is dereferenced there.
 */
package weltera;

import android.os.AsyncTask;

import de.voidplus.soundcloud.SoundCloud;
import de.voidplus.soundcloud.Track;

import java.util.ArrayList;

import dralerix.SearchFragment;
import dralerix.MainActivity;

public class Search extends AsyncTask<String, Void, ArrayList<Track>> {

    private String query;
    private SoundCloud soundcloud;
    private SearchFragment ui;

    public Search(String query) {
        this.setQuery(query);
        this.soundcloud = MainActivity.soundcloud;
    }

    @Override
    protected ArrayList<Track> doInBackground(String... params) {
        return this.soundcloud.findTrack(getQuery());
    }

    public String getQuery() {
        return query;
    }

    public Search setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    protected void onPostExecute(ArrayList<Track> result) {
        super.onPostExecute(result);
        getUi().onSearchReturn(result);
    }


    public SearchFragment getUi() {
        return ui;
    }

    public Search setUi(SearchFragment ui) {
        this.ui = ui;
        return this;
    }
}
