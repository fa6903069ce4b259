/*
 * Hosts a four-tab pager (search, downloads, playlist, local music) with a bottom player bar that
 * drives a bound PlayerService. Tabs and pager pages mirror each other through onTabSelected and
 * onPageSelected. Downloads run as TTYY services recorded by song id in downloadQueue, and their
 * broadcasts are mapped onto rows of the downloads fragment. Playback is started by giving the
 * service a song list and an index, then calling setupMediaPlayer and play; the service reports
 * back through onPrepared, onSeek and onCompletion. The receiver is registered in onResume and
 * unregistered in onPause, and the service is bound on each resume and unbound on pause.
 */
package dralerix;

import actionn.tasked;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.solranor.tubdymusic.R;

import weltera.NetworkHelper;
import weltera.SongDownload;
import weltera.Video;

import renvodor.TTYY;

import solrorex.DataHelper;

import selmero.MusicDatabaseA;
import selmero.PlayerService;
import selmero.PlistSong;
import selmero.PlistSongsActivity;
import selmero.PrepareListener;
import selmero.SoundCloudExtended;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import replays.SearchResultsAdapter;
import replays.TabsPagerAdapter;

/**
 * Acts as its own tab listener, search query listener and player prepare listener, so all those
 * callbacks below work directly on this activity's views.
 */
public class MainActivity extends FragmentActivity implements
		ActionBar.TabListener, SearchView.OnQueryTextListener, PrepareListener {

	private ActionBar actionBar;
	private ViewPager viewPager;
	private TabsPagerAdapter mAdapter;

	// true while the activity is in the foreground
	private boolean isAppRunning = false;
	
	/**
	 * Set only in onServiceConnected and null until the first bind completes, which is why the
	 * button handlers check it before use.
	 */
	public PlayerService awakeService;
	/**
	 * Set true on connect and false in onServiceDisconnected; onPause calls unbindService only
	 * while it is true.
	 */
	private boolean isBounded = false;
	/**
	 * Shown while a song is being prepared and dismissed in onPrepared.
	 */
	private ProgressDialog progressDialog;
	/**
	 * durationTextView shows mm:ss from song metadata, while currentTimings and totalTimings are
	 * rewritten as hh:mm:ss by onSeek.
	 */
	private TextView titleTextView, durationTextView, currentTimings,
			totalTimings;
	private ImageView playPauseBtn, prevBtn, nextBtn;
	private SeekBar seekBar;

	/**
	 * Layout that reports soft keyboard shown and hidden events, which are forwarded to the search
	 * fragment.
	 */
	private tasked rootLayout;

	/**
	 * Assigned from outside through setSearchFragment; search submit, keyboard events and the
	 * offline notice all go through it.
	 */
	private SearchFragment searchFragment;
	/**
	 * Assigned by setDownloadFragment or commitFragments; the broadcast receiver writes download
	 * progress into its rows.
	 */
	private DownloadsFragment downloadFragment;
	public SearchView mSearchView;

	/**
	 * The launching intent, kept so getIntentData can read its extras after onCreate.
	 */
	Intent intent;
	PendingIntent pintent;
	private DataHelper dataHelper;
	/**
	 * Maps a song id, as a decimal string, to the intent that started its download service, so the
	 * same intent can later be passed to stopService; created in onCreate.
	 */
	private HashMap<String, Intent> downloadQueue;

	/**
	 * One client instance, built when the class loads and shared through this static field.
	 */
	public static final SoundCloudExtended soundcloud = new SoundCloudExtended(
			"YOUR_SOUNDCLOUD_CLIENT_ID",
			"YOUR_SOUNDCLOUD_CLIENT_SECRET");

	// Ads
	private AdView adView;
	/**
	 * Loaded once in onCreate and shown on the first back press if loading has finished.
	 */
	InterstitialAd interstitialAd;

	/**
	 * Stops every download service still recorded in downloadQueue before the activity is torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		clearDownloadServices();
		super.onDestroy();
	}

	// Broadcast Receiver
	// Receives all the actions of all the downloading services
	BroadcastReceiver receiver = new BroadcastReceiver() {
		// Finds the row by the song's internal id; an existing row gets progress and status on
		// PROGRESS, is hidden on NOT_FOUND and marked completed on FINISH. Broadcasts that carry
		// no song are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SongDownload song = (SongDownload) intent
					.getSerializableExtra("song");
			if (song != null) {
				View download = downloadFragment.getDownloadById(song.getInternalId());
				Log.d("ACTIONNN", action);
				Log.d("SONG",
						song.getTitle() + "-"
								+ song.getId());
				// Only NEW_SONG can add a row for a song the fragment has not shown yet; any other
				// action for such a song is dropped.
				if (download != null) {
					if (action
							.equals("com.baixavideos.download.PROGRESS")) {
						// Progress and status both come from the song object carried in this
						// broadcast, not from anything stored here.
						ProgressBar progress = (ProgressBar) download
								.findViewById(R.id.videoDownloadProgress);
						progress.setProgress(song.getProgress());
						TextView status = (TextView) download
								.findViewById(R.id.videoStatus);
						status.setText(song.getStatusString());
					} else if (action
							.equals("com.baixavideos.download.NOT_FOUND")) {
						download.setVisibility(View.GONE);
					} else if (action
							.equals("com.baixavideos.download.FINISH")) {
						downloadFragment.setSongAsCompleted(song);
					}

				} else {
					Log.d("OIIEEE", "UAI???");
					if (action.equals("com.baixavideos.download.NEW_SONG")) {
						downloadFragment.addSong(song);
					}
				}
			}

		}
	};

	// Service Connection for Play Songs Service
	ServiceConnection awakeServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBounded = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs after every bind in onResume, so the player bar is rebuilt from the service's
			// current song each time the activity returns; timings are blanked until the next
			// onSeek fills them.
			isBounded = true;
			PlayerService.PlayerServiceBinder mBinder = (PlayerService.PlayerServiceBinder) service;
			awakeService = mBinder.getInstance();

			setupCurrentSong();
			currentTimings.setText("");
			totalTimings.setText("");

			// Registered after the bar is set up, so later callbacks go to this activity instance.
			awakeService.setPrepareListener(MainActivity.this);
		}
	};

	/**
	 * Starting the service as well as binding it keeps it alive after onPause unbinds.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isAppRunning = true;

		// The four actions match exactly the ones the receiver distinguishes.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.baixavideos.download.PROGRESS");
		filter.addAction("com.baixavideos.download.FINISH");
		filter.addAction("com.baixavideos.download.NOT_FOUND");
		filter.addAction("com.baixavideos.download.NEW_SONG");
		registerReceiver(receiver, filter);

		startService(new Intent(this, PlayerService.class));
		bindService(new Intent(this, PlayerService.class),
				awakeServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * put replaces any intent already stored under the same key.
	 */
	public void addDownloadService(String key, Intent intent) {
		downloadQueue.put(key, intent);
	}

	/**
	 * Returns null when the key is absent; an exception during lookup also yields null.
	 */
	public Intent getDownloadService(String key) {
		Intent intent = null;
		try {
			intent = downloadQueue.get(key);
		} catch (Exception e) {
		}
		return intent;
	}

	/**
	 * Undoes onResume: unregisters the receiver and unbinds if a bind has completed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isAppRunning = false;
		unregisterReceiver(receiver);

		if (isBounded) {
			unbindService(awakeServiceConnection);
		}
	}

	/**
	 * Wires the player buttons, ads, tab pager and keyboard listener; downloadQueue is created
	 * here, so download methods must not run before onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Touching outside does not dismiss the dialog, so it stays up until onPrepared.
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setMessage("Preparing...");
		progressDialog.setCanceledOnTouchOutside(false);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.op);

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		durationTextView = (TextView) findViewById(R.id.durationTextView);
		prevBtn = (ImageView) findViewById(R.id.prevBtn);
		playPauseBtn = (ImageView) findViewById(R.id.playPauseBtn);
		nextBtn = (ImageView) findViewById(R.id.nextBtn);

		seekBar = (SeekBar) findViewById(R.id.seekBar);

		currentTimings = (TextView) findViewById(R.id.currentTimings);
		totalTimings = (TextView) findViewById(R.id.totalTimings);

		// When prev() returns true the dialog waits for onPrepared; when false the icon is
		// restored from whether the player is playing and a toast reports the start of the list.
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (awakeService != null) {
					playPauseBtn.setImageResource(R.drawable.pause);
					if (awakeService.prev()) {
						progressDialog.show();
					} else {
						if (awakeService.mediaPlayer != null) {
							if (awakeService.mediaPlayer.isPlaying()) {
								playPauseBtn.setImageResource(R.drawable.pause);
							} else {
								playPauseBtn.setImageResource(R.drawable.play);
							}
						}
						Toast.makeText(MainActivity.this,
								"Starting of playlist or song.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The toggle reads the player's real isPlaying state, so the icon follows the player
		// rather than a local flag.
		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((awakeService != null)
						&& (awakeService.mediaPlayer != null)) {
					if (awakeService.mediaPlayer.isPlaying()) {
						awakeService.pause();
						playPauseBtn.setImageResource(R.drawable.play);
					} else {
						awakeService.play();
						playPauseBtn.setImageResource(R.drawable.pause);
					}
				}
			}
		});

		// When next() returns false the icon switches to pause only if the player is still
		// playing, and a toast reports the end of the list.
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (awakeService != null) {
					playPauseBtn.setImageResource(R.drawable.play);
					if (awakeService.next()) {
						progressDialog.show();
					} else {
						if ((awakeService.mediaPlayer != null)
								&& awakeService.mediaPlayer.isPlaying()) {
							playPauseBtn.setImageResource(R.drawable.pause);
						}
						Toast.makeText(MainActivity.this,
								"End of playlist or song.", Toast.LENGTH_SHORT)
								.show();
					}

				}
			}
		});

		// Setup ads
		  interstitialAd = new InterstitialAd(this);
		    interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");


		    // Loading early gives the ad time to be ready by the first back press.
		    interstitialAd.loadAd(new AdRequest.Builder().build());

		AdView mAdView = (AdView) findViewById(R.id.adView);
	    mAdView.loadAd(new AdRequest.Builder().build());
		intent = getIntent();
		// getData is null when the activity was launched without a URI; the catch leaves that case
		// silent.
		try {
			Uri intentUri = intent.getData();
			String urlYoutube = intentUri.toString();

		} catch (Exception e) {
		}

		// Initialization
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Keeps one page on each side of the current page alive while swiping.
		viewPager.setOffscreenPageLimit(1);

		actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Tab names
		String tabA = getResources().getString(R.string.tab_search);
		String tabB = getResources().getString(R.string.tab_downloads);
		String tabC = "Playlist";
		String tabD = "Local Music";

		// Adding Tabs
		actionBar.addTab(actionBar.newTab().setText(tabA)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(tabB)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(tabC)
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(tabD)
				.setTabListener(this));

		/**
		 * on swiping the viewpager make respective tab selected
		 * */
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Together with onTabSelected this keeps tab and page in step whichever one the user
			// moves.
			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Runs after the tabs exist, so moving to index 1 lands on the downloads page.
		selectTabFromIntent();

		dataHelper = new DataHelper(getApplicationContext());
		downloadQueue = new HashMap<String, Intent>();
		setKeyBoardListener();

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Seeks only when the user releases the thumb; progress is in milliseconds because the
			// bar's max is set from getDuration or onSeek's duration.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (awakeService.mediaPlayer != null) {
					awakeService.mediaPlayer.seekTo(seekBar.getProgress());
				}
			}
		});
	}
	
	private void requestNewInterstitial() {

	}

	/**
	 * Returns null when the launching intent has no such string extra.
	 */
	public String getIntentData(String key) {
		return intent.getStringExtra(key);
	}

	/**
	 * Only the value "downloads" is recognised, switching to page 1; null or any other value
	 * leaves the current page.
	 */
	public void selectTabFromIntent() {
		String select_tab = getIntentData("select_tab");
		if (select_tab != null) {
			if (select_tab.equals("downloads")) {
				viewPager.setCurrentItem(1);
			}
		}

	}

	// Action Bar settings
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.searchview_in_menu, menu);

		// Associate searchable configuration with the SearchView
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The menu item's action view is the SearchView configured below.
		mSearchView = (SearchView) searchItem.getActionView();

		mSearchView.setFocusable(true);

		setupSearchView(searchItem);

		return true;

	}

	/**
	 * Searchable configuration is read for this component; queries are routed to this activity's
	 * listener methods.
	 */
	private void setupSearchView(MenuItem searchItem) {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			SearchableInfo info = searchManager
					.getSearchableInfo(getComponentName());
			mSearchView.setSearchableInfo(info);
		}

		mSearchView.setOnQueryTextListener(this);
	}

	/**
	 * Returning true marks each change as handled; a search runs only on submit.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return true;
	}

	/**
	 * Hides the keyboard, jumps to the search page, runs the search and clears focus; returning
	 * true stops SearchView from launching its default search intent.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		hideKeyboard();
		viewPager.setCurrentItem(0);
		searchFragment.runSearch(query);
		mSearchView.clearFocus();
		return true;
	}

	/**
	 * getCurrentFocus returns null when no view has focus; the resulting exception is swallowed,
	 * making the call a no-op.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		try {
			inputManager
					.hideSoftInputFromWindow(
							MainActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	// Listener for tab click
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Moves the pager to the tapped tab's index.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	// Click listener for Song
	public void showVideoDetails(SearchResultsAdapter.ViewHolder view) {
		PlistSong plistSong = new PlistSong();
		plistSong.setVideoTitle((view.song.getTitle()));
		plistSong.setVideoDuration(view.song.getDuration().intValue());
		plistSong.setVideoURL(view.song.getId() + "");
		plistSong.setSongType("online");
		startSong(plistSong);
	}

	// Click listener for download videos
	public void showVideoDetailsByUrl(String url) {
		Video v = new Video();
		v.setUrl(url);

		Intent intent = new Intent(this, DFFFFFFd.class);
		intent.putExtra("video", v);
		intent.putExtra("song", Integer.parseInt(url));

		startActivityForResult(intent, 1);
	}

	// Commit downloads fragments
	public void commitFragments() {
		FragmentManager fm = getSupportFragmentManager();
		downloadFragment = new DownloadsFragment();

		fm.beginTransaction()
				.addToBackStack(null)
				.replace(R.id.downloadsFragment,
						downloadFragment).commit();
	}
	
	/**
	 * Only ever goes from 0 to 1, so only the first back press of this activity instance is
	 * intercepted.
	 */
	int backPressCount=0;

	// Start the download service
	public void addSongDownload(int sid) {
		if (!NetworkHelper.checkOnlineState(getApplicationContext())) {
			searchFragment.showInternetNotification();
		} else {
			Log.d("SID", String.valueOf(sid));

			Intent intent = new Intent(this, TTYY.class);
			intent.putExtra("song", sid);
			startService(intent);

			addDownloadService(String.valueOf(sid), intent);
			viewPager.setCurrentItem(1);
			hideKeyboard();
			hideKeyboard();
		}
	}

	// Stop all downloads
	public void clearDownloadServices() {
		Iterator<Map.Entry<String, Intent>> iterator = downloadQueue.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Intent> entry = iterator.next();
			stopService(entry.getValue());
			iterator.remove();
		}
	}

	// Stop Download by ID
	public void stopDownloadService(SongDownload song) {
		// The key must match the one written in addSongDownload, for example id 42 gives "42";
		// unknown ids do nothing.
		String k = String.valueOf(song.getId());
		Intent intent = getDownloadService(k);
		if (intent != null) {
			stopService(intent);
			downloadQueue.remove(k);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 7 comes from showPlaylist and code 1 from showVideoDetailsByUrl.
		if (requestCode == 7) {
			if (resultCode == RESULT_OK) {
				boolean isPlaylist = data.getBooleanExtra("playall", false);
				// Without "playall" a single song is built from the result extras and started like
				// a search result.
				if (!isPlaylist) {
					String title = data.getStringExtra("title");
					long duration = data.getLongExtra("duration", 0);
					String url = data.getStringExtra("url");
					String songType = data.getStringExtra("songtype");
					PlistSong plistSong = new PlistSong();
					plistSong.setVideoTitle(title);
					plistSong.setVideoDuration(duration);
					plistSong.setVideoURL(url);
					plistSong.setSongType(songType);
					startSong(plistSong);
				} else {
					// Cursor columns are read by position: song id, playlist id, title, URL,
					// duration, song type; plistId must parse as an integer.
					ArrayList<PlistSong> localVideoArrayList = new ArrayList<>();
					String plistId = data.getStringExtra("plistId");
					Cursor cursor = MusicDatabaseA.getInstance(MainActivity.this)
							.getPlaylistSongs(Integer.parseInt(plistId));
					if (cursor != null) {
						while (cursor.moveToNext()) {
							PlistSong localVideo = new PlistSong();
							localVideo.setSongId(cursor.getString(0));
							localVideo.setPlistId(cursor.getString(1));
							localVideo.setVideoTitle(cursor.getString(2));
							localVideo.setVideoURL(cursor.getString(3));
							localVideo.setVideoDuration(cursor.getLong(4));
							localVideo.setSongType(cursor.getString(5));

							localVideoArrayList.add(localVideo);
						}
						cursor.close();
					}

					int currentIndex = data.getIntExtra("current_index", 0);
					progressDialog.show();
					// The header shows the song at currentIndex, where playback starts. If the
					// playlist has no rows, get throws.
					String title = localVideoArrayList.get(currentIndex).getVideoTitle();
					long duration = localVideoArrayList.get(currentIndex)
							.getVideoDuration();
					playPauseBtn.setImageResource(R.drawable.pause);
					awakeService.setSongs(localVideoArrayList);
					awakeService.currentIndex = currentIndex;
					awakeService.setupMediaPlayer();
					// play runs before getDuration so the bar's max is taken from the player set
					// up for this index.
					awakeService.play();
					seekBar.setMax(awakeService.mediaPlayer.getDuration());
					findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
					titleTextView.setText(title);
					durationTextView.setText(getTime(duration));
				}
			}
		} else if (requestCode == 1) {
			// sid stays 0 when data is null, since getIntExtra then throws; the finally branch
			// starts a download only for a positive id.
			int sid = 0;
			try {
				sid = data.getIntExtra("sid", 0);
			} catch (Exception ie) {

			} finally {
				if (sid > 0) {
					addSongDownload(sid);
				}

			}

		}
		// Runs for every result, including cancelled ones.
		hideKeyboard();
	}

	// Key board listener
	public void setKeyBoardListener() {
		rootLayout = (tasked) findViewById(R.id.mainLayout);
		rootLayout.addKeyboardStateChangedListener(new tasked.IKeyboardChanged() {
			@Override
			public void onKeyboardShown() {
				searchFragment.onKeyboardShown();
			}

			@Override
			public void onKeyboardHidden() {
				searchFragment.onKeyboardHidden();
			}
		});
	}

	public Fragment getDownloadFragment() {
		return downloadFragment;
	}

	public void setDownloadFragment(DownloadsFragment downloadFragment) {
		this.downloadFragment = downloadFragment;
	}

	public Fragment getSearchFragment() {
		return searchFragment;
	}

	public void setSearchFragment(SearchFragment searchFragment) {
		this.searchFragment = searchFragment;
	}

	/**
	 * The first press shows the interstitial when loaded and otherwise does nothing; later presses
	 * stop the service only when it is not playing, then finish.
	 */
	@Override
	public void onBackPressed() {
		if (backPressCount == 0) {
			backPressCount++;
			if (interstitialAd.isLoaded()) {
			Log.e("sdrfr", "drgrgrgrg");
		        interstitialAd.show();
		 
		    }
		} else {
			if (awakeService != null && awakeService.mediaPlayer != null
					&& (!awakeService.mediaPlayer.isPlaying())) {
				awakeService.stop();
			}
			super.finish();
		}
	}
	/**
	 * A null url is replaced with an empty string, so the extra is always present; the result
	 * arrives with code 7.
	 */
	public void showPlaylist(String plistId, String url) {
		if (url == null) {
			url = "";
		}
		startActivityForResult(new Intent(MainActivity.this, PlistSongsActivity.class)
				.putExtra("plistId", plistId).putExtra("url", url), 7);
	}

	/**
	 * Minutes are not capped at 60: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, "02:05",
	 * while 3725000 ms gives "62:05".
	 */
	private String getTime(long millisec) {
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millisec),
				TimeUnit.MILLISECONDS.toSeconds(millisec)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(millisec)));
	}

	/**
	 * Start playing a new song in the player service
	 */
	public void startSong(PlistSong plistSong) {
		// Replaces the service's queue with this one song at index 0 and shows the bar with its
		// metadata.
		progressDialog.show();
		String title = plistSong.getVideoTitle();
		long duration = plistSong.getVideoDuration();
		ArrayList<PlistSong> plistSongs = new ArrayList<>();
		plistSongs.add(plistSong);
		playPauseBtn.setImageResource(R.drawable.pause);
		awakeService.setSongs(plistSongs);
		awakeService.currentIndex = 0;
		awakeService.setupMediaPlayer();
		// A streamed song's player has no source until getInfo's thread sets it and starts it once
		// prepared, so only an offline song is started and measured here; onSeek sets the bar later.
		if (plistSong.getSongType().equals("offline")) {
			awakeService.play();
			seekBar.setMax(awakeService.mediaPlayer.getDuration());
		}
		findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
		titleTextView.setText(title);
		durationTextView.setText(getTime(duration));
	}

	/**
	 * Start playing a list of songs from the given index in the player service
	 */
	public void startSongLocalAll(ArrayList<PlistSong> plistSongArrayList,
			int currentIndex) {

		progressDialog.show();
		String title = plistSongArrayList.get(currentIndex).getVideoTitle();
		long duration = plistSongArrayList.get(currentIndex).getVideoDuration();
		playPauseBtn.setImageResource(R.drawable.pause);
		awakeService.setSongs(plistSongArrayList);
		awakeService.currentIndex = currentIndex;
		awakeService.setupMediaPlayer();
		awakeService.play();
		findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
		titleTextView.setText(title);

		durationTextView.setText(getTime(duration));

		seekBar.setMax(awakeService.mediaPlayer.getDuration());

	}

	/**
	 * Called on each reconnect; the bar is shown only when the service already has a player.
	 */
	private void setupCurrentSong() {
		if (awakeService.mediaPlayer != null) {
			seekBar.setMax(awakeService.mediaPlayer.getDuration());
			findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
			PlistSong plistSong = awakeService.getCurrentSong();
			if (plistSong != null) {
				titleTextView.setText(plistSong.getVideoTitle());
				durationTextView.setText(getTime(plistSong.getVideoDuration()));
				// Copies the mm:ss value, which the next onSeek overwrites in hh:mm:ss.
				totalTimings.setText(durationTextView.getText().toString());
			}
			if (awakeService.mediaPlayer.isPlaying()) {
				playPauseBtn.setImageResource(R.drawable.pause);
			} else {
				playPauseBtn.setImageResource(R.drawable.play);
			}
		}
	}

	@Override
	public void onPrepared() {
		// Skipped while paused; the dialog is dismissed only if it is showing.
		if (isAppRunning) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			PlistSong currentSong = awakeService.getCurrentSong();
			titleTextView.setText(currentSong.getVideoTitle());
			durationTextView.setText(getTime(currentSong.getVideoDuration()));
			playPauseBtn.setImageResource(R.drawable.pause);
		}
	}

	@Override
	public void onCompletion() {
		// The reset is posted with runOnUiThread so it reaches the views whichever thread reports
		// completion; "00:00:00" matches onSeek's format.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playPauseBtn.setImageResource(R.drawable.play);
				currentTimings.setText("00:00:00");
				seekBar.setProgress(0);
			}
		});
	}

	@Override
	public void onSeek(int curruntPosition, int duration) {
		// Both values are milliseconds; 3725000 ms formats as 1 hour, 62 % 60 = 2 minutes and 3725
		// % 60 = 5 seconds, "01:02:05".
		seekBar.setMax(duration);
		seekBar.setProgress(curruntPosition);
		String time = String.format(
				"%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(curruntPosition),
				TimeUnit.MILLISECONDS.toMinutes(curruntPosition)
						% TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(curruntPosition)
						% TimeUnit.MINUTES.toSeconds(1));
		currentTimings.setText(time);
		String totaltime = String.format(
				"%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(duration),
				TimeUnit.MILLISECONDS.toMinutes(duration)
						% TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(duration)
						% TimeUnit.MINUTES.toSeconds(1));
		totalTimings.setText(totaltime);
	}
}
