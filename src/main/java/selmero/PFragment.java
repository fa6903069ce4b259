/*
 * Shows the saved playlists in a list read from MusicDatabaseA, and lets the user create, rename,
 * delete and open them. onCreateView inflates the layout, wires the listeners in initUI, then
 * fills the rows with getAllPlaylists. The single playListsAr list is shared by the adapter, the
 * click handler and the dialogs, so a row position is also an index into it. Creating a playlist
 * re-reads the whole table, while renaming or deleting one patches the list in place and calls
 * notifyDataSetChanged. Opening a playlist passes its id to MainActivity.showPlaylist, with the
 * current song's URL when the bound service holds a player and an empty string otherwise.
 */
package selmero;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solranor.tubdymusic.R;

import java.util.ArrayList;

import dralerix.MainActivity;

public class PFragment extends Fragment{
	private PlaylistsAdapter playlistsAdapter;
	private ArrayList<Plist> playListsAr = new ArrayList<>();
	private ListView playListView;
	private TextView nothingHereTextView;
	private ProgressBar progressBar;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.pfragment, null);
		initUI(view);
		// initUI must run first, because getAllPlaylists uses playlistsAdapter and the three views
		// it looks up; loading before returning lets the first drawn frame already hold the rows.
		getAllPlaylists();

		return view;
	}


	private void initUI(View view) {
		playListView = (ListView)view.findViewById(R.id.playListView);
		nothingHereTextView = (TextView)view.findViewById(R.id.nothingHereTextView);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

		// The adapter holds this same list object, so getAllPlaylists clears and refills it in place
		// and only needs notifyDataSetChanged; reassigning playListsAr would leave the adapter
		// showing the old list.
		playlistsAdapter = new PlaylistsAdapter(playListsAr);
		playListView.setAdapter(playlistsAdapter);

		view.findViewById(R.id.addNewPlaylistLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPlistAddDialog();
			}
		});

		// The position i indexes playListsAr directly, since the adapter's getCount is that list's
		// size.
		playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// A non-null mediaPlayer on the activity's awakeService is taken to mean a song is
				// current, so its URL goes along with the playlist id.
				if (((MainActivity)getActivity()).awakeService.mediaPlayer != null) {
					String url = ((MainActivity)getActivity()).awakeService.getCurrentSong().getVideoURL();
					((MainActivity)getActivity()).showPlaylist(playListsAr.get(i).getId(), url);
				} else {
					((MainActivity) getActivity()).showPlaylist(playListsAr.get(i).getId(), "");
				}
			}
		});

		view.findViewById(R.id.refreshBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getAllPlaylists();
			}
		});
	}
	/**
	 * Rebuilds playListsAr from the database, one Plist per cursor row, with column 0 as the id
	 * and column 1 as the title, then closes the cursor and switches between the list and the
	 * empty-state text. With zero rows, the list is hidden and nothingHereTextView is shown.
	 */
	public void getAllPlaylists() {
		playListsAr.clear();
		Cursor cursor = MusicDatabaseA.getInstance(getActivity()).getPlaylist();
		// The count check keeps moveToFirst from running on an empty cursor; the loop then walks
		// until isAfterLast, once per row.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Plist plist = new Plist();
				plist.setId(cursor.getString(0));
				plist.setTitle(cursor.getString(1));
				playListsAr.add(plist);
				cursor.moveToNext();
			}
		}
		cursor.close();
		// The list was refilled in place, so this notification is what makes the ListView redraw
		// with the new rows.
		playlistsAdapter.notifyDataSetChanged();

		if (playListsAr.size() == 0) {
			playListView.setVisibility(View.GONE);
			nothingHereTextView.setVisibility(View.VISIBLE);
		} else {
			playListView.setVisibility(View.VISIBLE);
			nothingHereTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws playlist rows straight from the shared list. getItem returns null and getItemId
	 * returns 0, so every handler here works from the row position, not from an item or id.
	 */
	private class PlaylistsAdapter extends BaseAdapter {
		private ArrayList<Plist> playlists = new ArrayList<>();

		public PlaylistsAdapter(ArrayList<Plist> playlists) {
			this.playlists = playlists;
		}

		@Override
		public int getCount() {
			return playlists.size();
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
			// A new row is inflated on every call, and i is captured as final so that this row's
			// edit and delete buttons act on its own position in playListsAr.
			View v = View.inflate(getActivity(), R.layout.custom_plist_row, null);
			TextView videoTitleTextView = (TextView) v.findViewById(R.id.videoTitleTextView);
			videoTitleTextView.setText(playlists.get(i).getTitle());

			v.findViewById(R.id.editPlaylistName).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showRenamePlistAddDialog(i);
				}
			});

			v.findViewById(R.id.deleteImageView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDeleteConfirmation(i);
				}
			});
			return v;
		}
	}


	/**
	 * An empty or whitespace-only title shows a toast and creates nothing. Otherwise the untrimmed
	 * text is stored and the whole list is reloaded, so the new row appears with its database id.
	 */
	private void showPlistAddDialog() {
		AlertDialog.Builder plistDialog = new AlertDialog.Builder(getActivity());
		plistDialog.setTitle("Create Playlist");

		View view = View.inflate(getActivity(), R.layout.add_plist_layout, null);
		plistDialog.setView(view);
		final EditText titleInput = (EditText)view.findViewById(R.id.titleInput);

		plistDialog.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (TextUtils.isEmpty(titleInput.getText().toString().trim())) {
					Toast.makeText(getActivity(), "Enter title", Toast.LENGTH_SHORT).show();
				} else {
					MusicDatabaseA.getInstance(getActivity()).createPlaylist(titleInput.getText().toString());
					getAllPlaylists();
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

	/**
	 * Reuses the create layout, prefilled with the current title of the playlist at index.
	 */
	private void showRenamePlistAddDialog(final int index) {
		AlertDialog.Builder plistDialog = new AlertDialog.Builder(getActivity());
		plistDialog.setTitle("Rename Playlist");

		View view = View.inflate(getActivity(), R.layout.add_plist_layout, null);
		plistDialog.setView(view);
		final EditText titleInput = (EditText)view.findViewById(R.id.titleInput);
		titleInput.setText(playListsAr.get(index).getTitle());

		plistDialog.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (TextUtils.isEmpty(titleInput.getText().toString().trim())) {
					Toast.makeText(getActivity(), "Enter title", Toast.LENGTH_SHORT).show();
				} else {
					// The database receives the untrimmed text, while the in-memory row gets the
					// trimmed one; for example, " Rock " is stored as " Rock " but shown as "Rock"
					// until the next getAllPlaylists.
					MusicDatabaseA.getInstance(getActivity()).renamePlaylist(playListsAr.get(index).getId(), titleInput.getText().toString());
					playListsAr.get(index).setTitle(titleInput.getText().toString().trim());
					playlistsAdapter.notifyDataSetChanged();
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

	private void showDeleteConfirmation(final int index) {
		AlertDialog.Builder plistDialog = new AlertDialog.Builder(getActivity());
		plistDialog.setTitle("Confirm!");
		// This second setTitle replaces "Confirm!", so the dialog shows only the question.
		plistDialog.setTitle("Are you sure want to delete "+playListsAr.get(index).getTitle()+" playlist?");
		plistDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The id is read before remove(index), because removal shifts every later entry
				// down one place. The visibility toggle that follows matches the one in
				// getAllPlaylists, so deleting the last playlist shows the empty-state text.
				MusicDatabaseA.getInstance(getActivity()).deletePlaylist(playListsAr.get(index).getId());
				playListsAr.remove(index);
				playlistsAdapter.notifyDataSetChanged();
				if (playListsAr.size() == 0) {
					playListView.setVisibility(View.GONE);
					nothingHereTextView.setVisibility(View.VISIBLE);
				} else {
					playListView.setVisibility(View.VISIBLE);
					nothingHereTextView.setVisibility(View.GONE);
				}
			}
		});
		plistDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		plistDialog.show();
	}
}
