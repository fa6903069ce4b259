/*
 * Lists the audio files that MediaStore knows on external storage, lets the user filter them by
 * title, starts playback and adds single files to stored playlists. getAllVideos fills
 * localVideoArrayList once, when the view is created. The search watcher rebuilds
 * localVideoArrayListSearch and swaps in a new adapter over whichever list is shown, with
 * isSearchActivated recording which list row positions refer to. A row tap always hands the whole
 * unfiltered list, as offline PlistSong entries, to MainActivity, along with the tapped file's
 * index in that list. Each row's more icon opens a playlist chooser backed by MusicDatabaseA, or a
 * create-playlist dialog when no playlist exists yet.
 */
package selmero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solranor.tubdymusic.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dralerix.MainActivity;

public class LFragment extends Fragment {

    private ListView localListView;
    private ProgressBar progressBar;
    private LocalVideosAdapter localAdapter;
    /**
     * All audio rows read from MediaStore; getAllVideos clears and refills it, and the first
     * adapter holds this same list object, so notifyDataSetChanged shows the refill.
     */
    private ArrayList<LVideo> localVideoArrayList = new ArrayList<>();
    /**
     * Matches for the current search text; it is cleared and rebuilt on each non-empty text
     * change, then replaced by its deduplicated result.
     */
    private ArrayList<LVideo> localVideoArrayListSearch = new ArrayList<>();
    private TextView nothingHereTextView;
    private EditText searchInput;
    private ImageView closeIcon;
    /**
     * True while the search box holds text; the tap and more-icon handlers use it to decide
     * whether a row position indexes the full list or the search list.
     */
    private boolean isSearchActivated=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = View.inflate(getActivity(), R.layout.lfragment, null);
        localListView = (ListView) view.findViewById(R.id.localListView);
        nothingHereTextView = (TextView) view.findViewById(R.id.nothingHereTextView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        searchInput = (EditText) view.findViewById(R.id.searchInput);
        closeIcon = (ImageView) view.findViewById(R.id.closeIcon);

        // This listener is replaced by the one set after the text watcher, so a tap on the icon
        // clears the search.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The match is a case-insensitive substring test on the title, so typing "bee"
                // matches a title such as "Beethoven.mp3".
                if (!TextUtils.isEmpty(charSequence.toString())) {
                    isSearchActivated=true;

                    if(closeIcon.getVisibility()==View.GONE){
                        closeIcon.setVisibility(View.VISIBLE);
                    }

                    // Clearing the list first drops the previous query's matches before the new
                    // ones are gathered.
                    localVideoArrayListSearch.clear();

                    for (int i3 = 0; i3 < localVideoArrayList.size(); i3++) {
                        String fileName = localVideoArrayList.get(i3).getVideoTitle();
                        if (fileName.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            localVideoArrayListSearch.add(localVideoArrayList.get(i3));
                        }
                    }

                    if (localVideoArrayListSearch.size() > 0) {
                        // Only the first entry for each title is kept, so search row positions
                        // index this deduplicated list, which is also what the more-icon handler
                        // reads.
                        localVideoArrayListSearch = removeDuplicates(localVideoArrayListSearch);
                        localAdapter = new LocalVideosAdapter(localVideoArrayListSearch);
                        localListView.setAdapter(localAdapter);
                        nothingHereTextView.setVisibility(View.GONE);
                        localListView.setVisibility(View.VISIBLE);
                    } else {
                        // With no matches the list is hidden, and the more-icon handler cannot be
                        // reached until text changes again.
                        nothingHereTextView.setVisibility(View.VISIBLE);
                        localListView.setVisibility(View.GONE);
                    }
                } else {
                    // Empty text ends the search: a fresh adapter over the full list goes back in,
                    // and positions refer to localVideoArrayList again.
                    isSearchActivated=false;
                    localAdapter = new LocalVideosAdapter(localVideoArrayList);
                    localListView.setAdapter(localAdapter);
                    // A search without hits hid the list, so the full list's state is shown again.
                    localListView.setVisibility(localVideoArrayList.isEmpty() ? View.GONE : View.VISIBLE);
                    nothingHereTextView.setVisibility(localVideoArrayList.isEmpty() ? View.VISIBLE : View.GONE);
                    closeIcon.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });



        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged with an empty sequence, which restores
                // the full list and hides this icon.
                searchInput.setText("");
            }
        });


        // The adapter must exist before getAllVideos runs, because that method calls
        // notifyDataSetChanged on localAdapter.
        localAdapter = new LocalVideosAdapter(localVideoArrayList);
        localListView.setAdapter(localAdapter);
        getAllVideos();

        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The queue always holds every local file in full-list order, marked "offline",
                // whatever is currently filtered.
                ArrayList<PlistSong> localAr = new ArrayList<>();
                for (int j = 0; j < localVideoArrayList.size(); j++) {
                    PlistSong plistSongLocal = new PlistSong();
                    plistSongLocal.setVideoTitle(localVideoArrayList.get(j).getVideoTitle());
                    plistSongLocal.setVideoDuration(localVideoArrayList.get(j).getVideoDuration());
                    plistSongLocal.setVideoURL(localVideoArrayList.get(j).getVideoURL());
                    plistSongLocal.setSongType("offline");
                    localAr.add(plistSongLocal);
                }

                // With no search active, the tapped position is already the index in the full
                // list.
                int currentIndex=i;

                // While searching, the tapped search row is mapped back to the full list by URL;
                // the last equal URL wins. For example, search row 0 whose URL sits at full-list
                // index 5 gives currentIndex 5.
                if(isSearchActivated){

                    for(int k=0;k<localVideoArrayList.size();k++){

                        String url=localVideoArrayListSearch.get(i).getVideoURL();
                        if(localVideoArrayList.get(k).getVideoURL().equals(url)){
                            currentIndex=k;
                        }

                    }

                }


                ((MainActivity) getActivity()).startSongLocalAll(localAr, currentIndex);
            }
        });


        return view;
    }


    /**
     * Reloads localVideoArrayList from MediaStore's external audio table, then refreshes the
     * adapter and switches between the list and the nothing-here text.
     */
    public void getAllVideos() {

        localVideoArrayList.clear();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION};

        // Passing no selection and no sort order returns every audio row, in the provider's
        // default order.
        Cursor c = getActivity().getContentResolver().query(uri, projection, null,
                null, null);

        // A null cursor leaves the list empty, so the nothing-here text is shown.
        if (c != null) {

            while (c.moveToNext()) {
                LVideo localVideo = new LVideo();
                // Column indexes follow the projection order: 0 is DATA (the file path, used as
                // the URL), 1 is DISPLAY_NAME, 2 is SIZE and 3 is DURATION in milliseconds.
                localVideo.setVideoURL(c.getString(0));
                localVideo.setVideoTitle(c.getString(1));
                localVideo.setVideoSize(c.getLong(2));
                localVideo.setVideoDuration(c.getLong(3));

                localVideoArrayList.add(localVideo);
            }
            c.close();
        }

        // This refreshes the adapter set in onCreateView, which wraps this same list; it assumes
        // the search adapter is not the one installed.
        localAdapter.notifyDataSetChanged();

        if (localVideoArrayList.size() == 0) {
            localListView.setVisibility(View.GONE);
            nothingHereTextView.setVisibility(View.VISIBLE);
        } else {
            localListView.setVisibility(View.VISIBLE);
            nothingHereTextView.setVisibility(View.GONE);
        }


    }

    /**
     * Formats milliseconds as minutes and seconds, with minutes not wrapped into hours. For
     * example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05"; 3900000 ms gives
     * "65:00".
     */
    private String getTime(long diffInMilliseconds) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(diffInMilliseconds),
                TimeUnit.MILLISECONDS.toSeconds(diffInMilliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMilliseconds))
        );
    }

    /**
     * Keeps the first entry for each title, in input order, and also removes each later duplicate
     * from the passed list through its iterator, so both lists end up the same. For example,
     * titles A, B, A return [A, B], and the input becomes [A, B] as well. The contains check makes
     * this quadratic in the list size.
     */
    public ArrayList<LVideo> removeDuplicates(List<LVideo> paths) {

        List<String> usedNames = new ArrayList<>();
        ArrayList<LVideo> finalList = new ArrayList<>();
        Iterator<LVideo> it = paths.iterator();
        while (it.hasNext()) {
            LVideo video = it.next();
            String title = video.getVideoTitle();
            if (usedNames.contains(title)) {
                it.remove();
            } else {
                usedNames.add(title);
                finalList.add(video);
            }
        }

        return finalList;
    }


    /**
     * Shows title and mm:ss duration rows over the list object passed in, without copying it;
     * getItem returns null and getItemId returns 0, so only positions identify rows.
     */
    private class LocalVideosAdapter extends BaseAdapter {

        /**
         * The initial empty list is always replaced by the constructor argument.
         */
        private ArrayList<LVideo> videoArrayListAdapter = new ArrayList<>();

        public LocalVideosAdapter(ArrayList<LVideo> videoArrayList) {
            videoArrayListAdapter = videoArrayList;
        }

        @Override
        public int getCount() {
            return videoArrayListAdapter.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the recycled view passed in is not reused.
            view = View.inflate(getActivity(), R.layout.custom_video_row, null);
            final TextView videoTitleTextView = (TextView) view.findViewById(R.id.videoTitleTextView);
            TextView videoTimingsTextView = (TextView) view.findViewById(R.id.videoTimingsTextView);
            videoTitleTextView.setText(videoArrayListAdapter.get(i).getVideoTitle());
            videoTimingsTextView.setText(getTime(videoArrayListAdapter.get(i).getVideoDuration()));
            view.findViewById(R.id.moreIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PlistSong plistSong = new PlistSong();


                    // The list is chosen from isSearchActivated at click time, and i is the row's
                    // position in the adapter that built the row.
                    if(!isSearchActivated){
                        plistSong.setVideoTitle(localVideoArrayList.get(i).getVideoTitle());
                        plistSong.setVideoURL(localVideoArrayList.get(i).getVideoURL());
                        plistSong.setVideoDuration(localVideoArrayList.get(i).getVideoDuration());
                    }else{
                        plistSong.setVideoTitle(localVideoArrayListSearch.get(i).getVideoTitle());
                        plistSong.setVideoURL(localVideoArrayListSearch.get(i).getVideoURL());
                        plistSong.setVideoDuration(localVideoArrayListSearch.get(i).getVideoDuration());
                    }


                    showAddToPlaylistAlert(plistSong);
                }
            });
            return view;
        }


    }

    /**
     * Reads all playlists, newest first, and shows them in a chooser dialog; with none stored, it
     * opens the create-playlist dialog, which adds the song to the new playlist.
     */
    private void showAddToPlaylistAlert(final PlistSong plistSong) {


        final ArrayList<Plist> playlistAr = new ArrayList<>();
        Cursor cursor = MusicDatabaseA.getInstance(getActivity()).getPlaylist();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Plist plist = new Plist();
                // Column 0 is _id and column 1 is PlaylistTitle, as laid out by playlist_main.
                plist.setId(cursor.getString(0));
                plist.setTitle(cursor.getString(1));
                playlistAr.add(plist);
                cursor.moveToNext();
            }
        }
        cursor.close();

        if (playlistAr.size() != 0) {

            final Dialog dialog = new Dialog(getActivity());
            dialog.setTitle("Add to playlist");
            ListView listView = new ListView(getActivity());
            // values runs parallel to playlistAr, so chooser position i maps to playlistAr.get(i).
            final String[] values = new String[playlistAr.size()];
            for (int i = 0; i < playlistAr.size(); i++) {
                values[i] = playlistAr.get(i).getTitle();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, values);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The id is read as a string and parsed to int for the database calls; the
                    // duration is stored as text through string concatenation.
                    String playlistId = playlistAr.get(i).getId();

                    // A song counts as already present when its URL equals a stored SongPath in
                    // that playlist; in that case only a toast is shown and the dialog stays open.
                    if (!MusicDatabaseA.getInstance(getActivity()).hasSongAlready(Integer.parseInt(playlistId), plistSong.getVideoURL())) {

                        MusicDatabaseA.getInstance(getActivity()).addToPlaylist(Integer.parseInt(playlistId),
                                plistSong.getVideoTitle(),
                                plistSong.getVideoURL(),
                                "" + plistSong.getVideoDuration(),
                                "offline");
                        Toast.makeText(getActivity(), "Added to playlist", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        Toast.makeText(getActivity(), "Already in playlist", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.setContentView(listView);
            dialog.show();

        } else {
            showPlistAddDialog(plistSong);
        }


    }

    /**
     * Asks for a title, creates a playlist with it and adds the song to it in one step.
     */
    private void showPlistAddDialog(final PlistSong plistSong) {
        AlertDialog.Builder plistDialog = new AlertDialog.Builder(getActivity());
        plistDialog.setTitle("Create Playlist");
        View view = View.inflate(getActivity(), R.layout.add_plist_layout, null);

        plistDialog.setView(view);

        final EditText titleInput = (EditText) view.findViewById(R.id.titleInput);

        plistDialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Titles that are blank after trimming are rejected with a toast, though the
                // dialog still closes, since AlertDialog buttons dismiss it.
                if (TextUtils.isEmpty(titleInput.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "Enter title", Toast.LENGTH_SHORT).show();
                } else {
                    // The untrimmed text is stored as the title.
                    MusicDatabaseA.getInstance(getActivity()).createPlaylist(titleInput.getText().toString());
                    // The new playlist is taken to be the row with the highest _id, read right
                    // after the insert.
                    int playlistId = MusicDatabaseA.getInstance(getActivity()).getPlaylistTopId();
                    MusicDatabaseA.getInstance(getActivity()).addToPlaylist(playlistId,
                            plistSong.getVideoTitle(),
                            plistSong.getVideoURL(),
                            "" + plistSong.getVideoDuration(),
                            "offline");
                    Toast.makeText(getActivity(), "Added to playlist", Toast.LENGTH_SHORT).show();
                }
            }
        });

        plistDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        plistDialog.show();

    }
}
