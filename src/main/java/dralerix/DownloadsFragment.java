/*
 * Lists the app's downloaded and pending songs as rows inside a LinearLayout, filled by load from
 * DataHelper. It is updated through setSongAsCompleted, which it can receive because onAttach
 * registers it with MainActivity. addSong creates or refreshes a row keyed by the song's internal
 * id, stored as both the view's tag string and its id. Two parallel lists hold the row views and
 * their SongDownload objects. Tapping a completed row opens it in another app, while tapping a
 * pending row or long-pressing any row opens a context menu. onCreateContextMenu saves the chosen
 * download in contextDownload, which onContextItemSelected then uses to play, share, delete or
 * cancel it.
 */
package dralerix;

import actionn.Utilities;
import actionn.Share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solranor.tubdymusic.R;

import weltera.SongDownload;

import solrorex.DataHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class DownloadsFragment extends Fragment {

	private View rootView;
	private LinearLayout listView;
	private DataHelper dataHelper;
	/**
	 * Row views in the order they were created; each row's tag is String.valueOf of its internal
	 * id.
	 */
	private ArrayList<View> downloadList;
	/**
	 * Parallel to downloadList: both lists are appended together in addSong, so index i refers to
	 * the same download in each.
	 */
	private ArrayList<SongDownload> donwloadCollection;
	
	/**
	 * Set when a context menu is built and read when one of its items is chosen, linking the two
	 * callbacks.
	 */
	private SongDownload contextDownload;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With a retained instance the fields survive configuration changes, but this method runs
		// again, so both lists are reset here and refilled by load.
		rootView = inflater.inflate(R.layout.fragment_downloads, container, false);

		listView = (LinearLayout) rootView.findViewById(R.id.videoDownloadList);
		dataHelper = new DataHelper(getActivity()
				.getApplicationContext());
		downloadList = new ArrayList<View>();
		donwloadCollection = new ArrayList<SongDownload>();

		load();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {

		((MainActivity) activity).setDownloadFragment(this);
		super.onAttach(activity);

	}

	@Override
	public void onDetach() {
		Log.d("DETACH", "AFFFF");
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep this fragment instance across configuration changes
		setRetainInstance(true);
	}

	/**
	 * Goes through addSong, which refreshes the existing row in place when the id is already
	 * listed and adds a new row otherwise.
	 */
	public void setSongAsCompleted(SongDownload d) {
		Log.d("APPPP", "CHEGOU");
		addSong(d);
	}

	/**
	 * A null lookup result means a new row must be inflated. Otherwise the existing row is reused
	 * and its stored SongDownload is replaced. In both cases the labels, status and click handlers
	 * are then set from v's current state.
	 */
	public View addSong(final SongDownload v) {

		int internalId = v.getInternalId();
		View row = getDownloadById(internalId);
		View.OnClickListener click;
		String status;
		boolean add = false;
		
		Log.d("VAI", "ADD");
		if (row == null) {

			add = true;

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.song_download, listView, false);
			row.setTag(String.valueOf(internalId));
			// The tag string is what getDownloadById, getDownloadIndexById and onCreateContextMenu
			// match and parse, so it must stay the plain decimal id.
			row.setId(internalId);

		} else {

			// The stored download is swapped for v so that later menu actions see its new state,
			// such as completion and path.
			int index = getDownloadIndexById(internalId);
			if (index >= 0) {
				donwloadCollection.set(index, v);
			}

		}

		TextView videoTitle = (TextView) row.findViewById(R.id.videoTitle);
		TextView videoDuration = (TextView) row
				.findViewById(R.id.videoDuration);
		TextView videoStatus = (TextView) row.findViewById(R.id.videoStatus);
		ProgressBar progressBar = (ProgressBar) row
				.findViewById(R.id.videoDownloadProgress);
		ImageButton generalShare = (ImageButton) row
				.findViewById(R.id.videoShareGeneral);
		ImageButton whatsappShare = (ImageButton) row
				.findViewById(R.id.videoShareWhatsapp);

		videoDuration.setText(Utilities.getDurationString(v.getDuration()));
		videoTitle.setText(v.getTitle());

		if (v.isCompleted()) {
			
			generalShare.setVisibility(View.VISIBLE);
			whatsappShare.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			status = getActivity().getResources().getString(R.string.status_download_completed);

			click = new View.OnClickListener() {

				public void onClick(View view) {

					String string = v.getPath();
					Log.d("filePath", string);
					File videoFile = new File(string);
					Log.d("VAI", "...");
					// The file can be removed outside the app after it finished, so a notice is
					// shown instead of launching a viewer.
					if (videoFile.exists()) {

						Intent i = new Intent(Intent.ACTION_VIEW);
						Uri file = Uri.fromFile(videoFile);
						i.setDataAndType(file, "audio/*");
						// A null title gives the chooser its default heading.
						startActivity(Intent.createChooser(i, null));

					} else {

						Log.d("VAI", "NAO FOI");
						String notice = getActivity().getResources().getString(R.string.notice_file_deleted);
						Toast.makeText(getActivity(), notice,5000).show();
					}
					Log.d("VAI", "HIHIH");

				}
			};

			View.OnClickListener whatsappClick = new View.OnClickListener() {

				public void onClick(View view) {
					
					Share.whatsapp(getActivity(), v.getPath());

				}
			};

			View.OnClickListener shareClick = new View.OnClickListener() {

				public void onClick(View view) {
					
					Share.general(getActivity(), v.getPath());

				}
			};

			whatsappShare.setOnClickListener(whatsappClick);
			generalShare.setOnClickListener(shareClick);

		} else {
			
			// Pending rows have no file to open yet, so a tap opens the context menu, which offers
			// only cancel.
			status = getActivity().getResources().getString(R.string.status_download_waiting);
			
			click = new View.OnClickListener() {

				public void onClick(View view) {
					
					getActivity().openContextMenu(view);

				}
			};
		}

		row.setOnClickListener(click);
		videoStatus.setText(status);

		// Inserting at index 0 puts the newest row on top, while both lists append at the end;
		// lookups go by tag, so their order does not have to match the screen order.
		if (add) {
			listView.addView(row, 0);
			downloadList.add(row);
			donwloadCollection.add(v);
		}
		
		// Long-pressing any row also opens the context menu.
		registerForContextMenu(row);
		// Returns the list container, not the row.
		return listView;

	}
	
	/**
	 * Linear search by internal id; returns null if no entry has that id.
	 */
	public SongDownload getSongDownloadById(int id){
		
		for (SongDownload d : donwloadCollection) {
			
			if (d.getInternalId() == id) {
				return d;
			}
			
		}
		
		return null;
		
	}

	/**
	 * Compares tag strings, so id 42 matches a row tagged "42". It returns 0 when no row matches,
	 * not a negative value.
	 */
	public int getDownloadIndexById(int id) {

		String downId = String.valueOf(id);

		for (int i = 0; i < downloadList.size(); i++) {

			View u = downloadList.get(i);

			if (u.getTag().equals(downId)) {
				
				return i;
				
			}

		}
		
		return 0;

	}

	/**
	 * Returns null when no row has this id; addSong uses that to decide whether to inflate a new
	 * row.
	 */
	public View getDownloadById(int id) {

		String downId = String.valueOf(id);

		for (int i = 0; i < downloadList.size(); i++) {

			View u = downloadList.get(i);
			if (u.getTag().equals(downId)) {
				return u;
			}

		}
		return null;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		Log.d("OIIII", "LEGAL");
		
		String tag = (String) v.getTag();
		// Rows only get tags from addSong, where the tag is a decimal id, so this parse succeeds
		// for rows registered by this fragment.
		int internalId = Integer.parseInt(tag);
		
		SongDownload d = getSongDownloadById(internalId);

		// When no download matches, nothing is added and the menu stays empty.
		if (d != null) {
			
			setContextDownload(d);

			if (d.isCompleted()) {

				menu.setHeaderTitle(d.getTitle());
				String play = getResources().getString(R.string.context_menu_option_play);
				String share = getResources().getString(R.string.context_menu_option_share);
				String delete = getResources().getString(R.string.context_menu_option_delete);
				getResources().getString(R.string.context_menu_option_info);
				
				// The item ids 0, 1 and 2 are the values onContextItemSelected switches on for
				// play, share and delete.
				menu.add(0, 0, 0, play);
				menu.add(1, 1, 1, share);
				menu.add(2, 2, 2, delete);

			}else{
				
				menu.setHeaderTitle(d.getTitle());
				String cancel = getResources().getString(R.string.context_menu_option_cancel);
				// Id 4 selects the cancel branch in onContextItemSelected.
				menu.add(4, 4, 4, cancel);
				
			}

			super.onCreateContextMenu(menu, v, menuInfo);
			
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// This relies on onCreateContextMenu having stored the download for the row that was
		// pressed.
		SongDownload d = getContextDownload();

		if (d != null) {

			final View view = getDownloadById(d.getInternalId());

			if (item.getItemId() == 0) {

				File videoFile = new File(d.getPath());
				if (videoFile.exists()) {

					Uri file = Uri.fromFile(videoFile);
					Intent viewIntent = new Intent(Intent.ACTION_VIEW,
							file);
					viewIntent.setDataAndType(file, "video/*");
					startActivity(viewIntent);

				} else {

					String notice = getActivity().getResources().getString(R.string.notice_file_deleted);
					Toast.makeText(getActivity(), notice, Toast.LENGTH_SHORT).show();

				}

			} else if (item.getItemId() == 1) {

				Share.general(getActivity(), d.getPath());

			} else if (item.getItemId() == 2) {

				// After confirmation, the file and its DataHelper record are removed and the row
				// is hidden. The row and its SongDownload stay in both lists.
				final SongDownload download = d;
				new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.context_menu_option_delete)
						.setMessage(R.string.alert_delete_notification)
						.setPositiveButton(R.string.label_yes,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0,
											int arg1) {

										File toDelete = new File(download.getPath());

										if (toDelete.exists()) {

											try {

												// The result of delete is ignored, so the record is
												// removed even if the file remains.
												toDelete.delete();

											} catch (Exception ex) {

											}
										}

										dataHelper.deleteSong(download);
										view.setVisibility(View.GONE);

									}

								})
						.setNegativeButton(R.string.label_no, null).show();

			} else if (item.getItemId() == 3) {


			} else if (item.getItemId() == 4) {

				final SongDownload download = d;
				
				new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.context_menu_option_cancel)
				.setMessage(R.string.alert_cancel_notification)
				.setPositiveButton(R.string.label_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0,
									int arg1) {

								File toDelete = new File(download.getPath());

								if (toDelete.exists()) {

									try {

										toDelete.delete();

									} catch (Exception ex) {

									}
								}

								// The running download is stopped through MainActivity before its
								// record is deleted and its row hidden.
								MainActivity main = (MainActivity) getActivity();
								main.stopDownloadService(download);

								dataHelper.deleteSong(download);
								view.setVisibility(View.GONE);

							}

						})
				.setNegativeButton(R.string.label_no, null).show();
				
			}

			// A handled item still returns the superclass result; false is returned only when no
			// download was stored.
			return super.onContextItemSelected(item);

		} else {

			return false;

		}

	}

	/**
	 * Each saved song goes through addSong, and since every row is inserted at the top, the last
	 * song in DataHelper's list ends up first on screen.
	 */
	public void load() {

		ArrayList<SongDownload> downloadList = dataHelper.getDownloadedSongs();

		for (int i = 0; i < downloadList.size(); i++) {

			SongDownload vd = downloadList.get(i);
			addSong(vd);

		}

	}

	/**
	 * Fetches a bitmap from the first URL in the background and sets it on the given image view
	 * when done. On any exception the bitmap is null, and that null is set on the view.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		protected Bitmap doInBackground(String... urls) {

			String urlDisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urlDisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;

		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}

	}

	public SongDownload getContextDownload() {
		return contextDownload;
	}

	public void setContextDownload(SongDownload contextDownload) {
		this.contextDownload = contextDownload;
	}

}
