/*
 * Shows one track's details and streams it, reading the int "song" extra and handing it to
 * LoadSong, which reports back through onSongLoaded, onSongUnavailable or onStreamingError. The
 * loader view stays up until onSongLoaded stores the track, loads its waveform image into the seek
 * bar, wires the buttons and starts a one-second label and progress loop on seekHandler. The first
 * Play press builds the MediaPlayer on a worker thread; later presses resume that same player. The
 * download button returns the track id to the caller as the activity result. onDestroy stops the
 * loop before releasing the player.
 */
package dralerix;

import actionn.Utilities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.solranor.tubdymusic.R;

import weltera.LoadSong;

import de.voidplus.soundcloud.Track;

import java.io.IOException;

public class DFFFFFFd extends Activity implements Animation.AnimationListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Its max is set from the track duration in play, and its progress follows
	 * mp.getCurrentPosition, so both must use the same unit for seeking to land correctly.
	 */
	private ColorSeekBar songProgressBar;
	private RelativeLayout infoView,loaderView;
	
	Animation animSlideIn;
	
	IntentFilter filter1;
	private Intent intent;
	private Track song;
	
	private ImageButton btPlay, btPause;
	private TextView songTime;
	
	/**
	 * Written by the worker thread in play and read on the UI thread, so volatile makes the new
	 * player visible there. It is null until Play is first pressed.
	 */
	private volatile MediaPlayer mp;
	/**
	 * Created during activity construction on the main thread, so every posted run executes on the
	 * UI thread.
	 */
	Handler seekHandler = new Handler();
	
	private RelativeLayout btDownload;
	private RelativeLayout btBlock;

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.song_details);
		infoView = (RelativeLayout) findViewById(R.id.songInfo);
		loaderView = (RelativeLayout) findViewById(R.id.songInfoLoader);
		
		songProgressBar = (ColorSeekBar) findViewById(R.id.seekbar);
		btPlay = (ImageButton) findViewById(R.id.btPlay);
		btPause = (ImageButton) findViewById(R.id.btPause);
		songTime = (TextView) findViewById(R.id.songTime);
		btDownload = (RelativeLayout) findViewById(R.id.btDownload);
		btBlock = (RelativeLayout) findViewById(R.id.btBlock);
		
		intent = getIntent();
		showSongLoader();
		// Falls back to 0 when the extra is missing, and that id still goes to LoadSong.
		int sid = intent.getIntExtra("song", 0);
		
		songProgressBar.setOnSeekBarChangeListener(this);
		
		threadRetrieveInfo(sid);
		
	}
	
	@Override
	public void onDestroy(){
		
		// Removing the pending run first keeps seekUpdation from touching the player after
		// release.
		seekHandler.removeCallbacks(run);
		if(mp != null){
			mp.stop();
			mp.release();
		}
		
		super.onDestroy();
		
	}
	
	public String getIntentData(String data){
		
		return intent.getStringExtra(data);
		
	}
	
	/**
	 * Builds "position/duration". Before Play is pressed the first half stays "00:00", so the
	 * label reads 00:00, a slash, then the formatted track length.
	 */
	public String getTimeString() {

		String firstPart = "00:00";
		if (mp != null) {

			firstPart = Utilities.getDurationString(mp.getCurrentPosition());
		}

		// song stays null until LoadSong calls back. seekUpdation runs this only after onSongLoaded,
		// so song is set by then.
		String secondPart = Utilities.getDurationString(song.getDuration().intValue());
		return firstPart + "/" + secondPart;

	}
	
	public void threadRetrieveInfo(int sid){
		
		new LoadSong().setUi(this).setId(sid).execute();
		
	}
	
	/**
	 * Stores the track, shows a long toast and closes; no player or loop is ever started on this
	 * path.
	 */
	public void onSongUnavailable(Track song){
		
		this.song = song;
		
		String alert = getResources().getString(R.string.alert_song_unvailable);
		Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
		finish();
		
	}
	
	/**
	 * song has to be assigned before setPlayerListener and seekUpdation, because getTimeString,
	 * play and the download click all dereference it.
	 */
	public void onSongLoaded(Track song){
		
		this.song = song;
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .discCacheFileNameGenerator(new Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO).build();
		
		ImageLoader.getInstance().init(config);
		
		imageLoader = ImageLoader.getInstance();
		// Loads asynchronously; only a successful load hands the bitmap to the seek bar and calls
		// init. On failure the bar is left as it was.
		imageLoader.loadImage(song.getWaveformUrl(), new SimpleImageLoadingListener() {
	        @Override
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	          songProgressBar.setBitmap(loadedImage);
	          songProgressBar.init(); 
	        }
	     });
		
		TextView title = (TextView) findViewById(R.id.songTitle);
		title.setText(song.getTitle());
		// The download button becomes visible only once a track is known, since its click reads
		// song.getId().
		btDownload.setVisibility(View.VISIBLE);
		setPlayerListener();
		seekUpdation();
		showSongInfo();
		
	}
	
	
	public void setPlayerListener(){
		
		btPlay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Any exception thrown by play is only printed, and the buttons still swap to
				// Pause afterwards.
				try {

					play();

				} catch (IllegalArgumentException e) {
					
					e.printStackTrace();
					
				} catch (SecurityException e) {
					
					e.printStackTrace();
					
				} catch (IllegalStateException e) {
					
					e.printStackTrace();
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}

				btPause.setVisibility(View.VISIBLE);
				btPlay.setVisibility(View.GONE);

			}

		});
		
		btPause.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {

				// Pressing Pause before the worker thread has created the player only swaps the
				// buttons.
				if (mp != null) {
					mp.pause();
				}
				btPause.setVisibility(View.GONE);
				btPlay.setVisibility(View.VISIBLE);

			}
		});
		
		btDownload.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {

				// Hand the song id back to the caller, which starts the download
				Intent response = new Intent();
				response.putExtra("sid", song.getId());
				// RESULT_FIRST_USER with the "sid" extra is the reply the caller reads. Backing out
				// leaves the default canceled result.
				DFFFFFFd.this.setResult(RESULT_FIRST_USER, response);
				
				finish();

			}
		});
		
	}
	
	
	/**
	 * Each run calls seekUpdation, which posts this same Runnable again, forming the one-second
	 * loop.
	 */
	Runnable run = new Runnable() {

		
		public void run() {

			seekUpdation();

		}
	};
	
	/**
	 * Started once from onSongLoaded and restarted from onStopTrackingTouch after a drag; while mp
	 * is null only the label is refreshed.
	 */
	public void seekUpdation() {

		if (mp != null) {

			songProgressBar.setProgress(mp.getCurrentPosition());

		}

		songTime.setText(getTimeString());
		// Re-posts itself once a second, so the label keeps updating until the callbacks are
		// removed, as onDestroy does.
		seekHandler.postDelayed(run, 1000);
	}
	
	/**
	 * The first call sets the bar's max and spawns the player thread; later calls just resume the
	 * existing player. Sound begins in onPrepared, not when this method returns.
	 */
	public void play() throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {

		songProgressBar.setMax(song.getDuration());

		if (mp == null) {

			// mp is assigned on this worker thread, not the UI thread; pausing before it is set
			// does nothing.
			Thread playTh = new Thread(new Runnable() {

				
				public void run() {

					mp = new MediaPlayer();
					mp.setOnCompletionListener(DFFFFFFd.this);
					try {

						Log.d("URL", song.getStreamUrl() + "!!");
						mp.setDataSource(song.getStreamUrl());
						mp.prepareAsync();

					} catch (IllegalArgumentException e) {

						e.printStackTrace();

					} catch (SecurityException e) {

						e.printStackTrace();

					} catch (IllegalStateException e) {

						e.printStackTrace();

					} catch (IOException e) {

						e.printStackTrace();

					}

					songProgressBar.setProgress(0);
					// Playback starts from the prepared callback; any exception raised by start
					// there is swallowed.
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						public void onPrepared(MediaPlayer mp) {
							
							try {

								mp.start();

							} catch (Exception e) {

							}
						}
					});

				}

			});

			playTh.start();

		} else {

			mp.start();

		}

	}

	public void showSongLoader(){
		
		infoView.setVisibility(View.GONE);
		loaderView.setVisibility(View.VISIBLE);
		
	}
	/**
	 * The info view is not made visible here; onAnimationStart does that when the slide-in begins.
	 */
	public void showSongInfo(){
		
		loaderView.setVisibility(View.GONE);
		
		animSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in);
		animSlideIn.setAnimationListener(this);
		
		infoView.startAnimation(animSlideIn);
		
	}

	public void onAnimationEnd(Animation arg0) {
		
	}

	
	public void onAnimationRepeat(Animation arg0) {
		
	}

	
	/**
	 * showSongLoader left the info view GONE, so it has to be shown or the slide-in would animate
	 * an invisible view.
	 */
	public void onAnimationStart(Animation arg0) {

		findViewById(R.id.songInfo)
				.setVisibility(View.VISIBLE);

	}

	
	/**
	 * Progress changes during a drag are not applied here; the seek happens on release in
	 * onStopTrackingTouch.
	 */
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		
		

	}

	
	/**
	 * Stops the loop so the timer does not move the thumb while the user is dragging it.
	 */
	public void onStartTrackingTouch(SeekBar arg0) {
		
		seekHandler.removeCallbacks(run);

	}

	
	/**
	 * Seeks to the thumb and starts playing, even if playback was paused. For example, releasing
	 * at progress 90000 calls seekTo(90000) and then start. The loop is restarted whether or not a
	 * player exists.
	 */
	public void onStopTrackingTouch(SeekBar arg0) {
		
		if (mp != null) {

			seekHandler.removeCallbacks(run);

			try {

				mp.seekTo(arg0.getProgress());
				mp.start();

			} catch (Exception e) {
				
			}

		}

		seekUpdation();

	}


	
	/**
	 * Rewinds the finished track so the next start plays from the beginning. The play and pause
	 * buttons are left unchanged.
	 */
	public void onCompletion(MediaPlayer arg0) {
		
		arg0.seekTo(0);
		
	}

	/**
	 * Shows a short notice and closes the screen.
	 */
	public void onStreamingError() {

		String notice = getResources().getString(R.string.alert_streaming_error);
		Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
		finish();

	}

}
