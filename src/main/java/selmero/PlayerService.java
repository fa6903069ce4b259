/*
 * Plays a list of PlistSong entries one after another with a MediaPlayer and reports progress to
 * one PrepareListener. A client binds, takes the instance from PlayerServiceBinder, calls
 * setSongs, sets currentIndex and calls setupMediaPlayer; prev and next move the index and build a
 * fresh player. Songs of type "offline" play from their stored path through prepare(); any other
 * type treats the stored value as a numeric SoundCloud track id, whose stream URL getInfo resolves
 * on a background thread. A prepared player starts, begins a one-second handler loop that posts
 * position and duration, and on completion or error calls next, so playback runs to the end of the
 * list. stop releases everything and takes the service out of the foreground.
 */
package selmero;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solranor.tubdymusic.R;

import de.voidplus.soundcloud.Track;

import java.io.IOException;
import java.util.ArrayList;

import dralerix.MainActivity;

public class PlayerService extends Service {
	/**
	 * Read from MainActivity's static field when the service object is constructed; only getInfo
	 * uses it.
	 */
	private SoundCloudExtended soundcloud = MainActivity.soundcloud;
	public IBinder mBinder = new PlayerServiceBinder();

	/**
	 * setSongs replaces this reference, so the service plays the caller's own list object.
	 */
	private ArrayList<PlistSong> plistSongsAr = new ArrayList<>();

	public MediaPlayer mediaPlayer;
	/**
	 * Index into plistSongsAr that getCurrentSong and every player-building path read; it must
	 * stay within the list's bounds.
	 */
	public int currentIndex = 0;
	private final String TAG = "PlayerService";

	/**
	 * Created in onCreate, which runs on the main thread, so the progress ticks run there;
	 * startSeekThread depends on onCreate having run.
	 */
	private Handler handler;
	/**
	 * The currently scheduled progress tick; removeCallbacks on it is how pause, stop, completion
	 * and errors end the loop.
	 */
	private Runnable runnable;
	private PrepareListener prepareListener;


	@Override
	public void onCreate() {
		super.onCreate();
		if (handler == null)
			handler = new Handler();
	}

	public void setPrepareListener(PrepareListener prepareListener) {
		this.prepareListener = prepareListener;
	}

	/**
	 * Return the communication channel to the service.
	 *
	 * @param intent The Intent that was used to bind to this service.
	 * @return Return an IBinder through which clients can call on to the
	 * service.
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	public class PlayerServiceBinder extends Binder {
		public PlayerService getInstance() {
			return PlayerService.this;
		}
	}

	public void setSongs(ArrayList<PlistSong> songs) {
		this.plistSongsAr = songs;
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty or currentIndex is past its end.
	 */
	public PlistSong getCurrentSong() {
		return plistSongsAr.get(currentIndex);
	}

	/**
	 * Builds the ongoing notification and calls startForeground with Constants.NOTIFICATION_ID;
	 * since the id is the same each time, repeated calls update one notification.
	 * Context.getDrawable exists only from Lollipop on, so older versions use
	 * Resources.getDrawable. The intent flags open MainActivity in a fresh task that replaces any
	 * existing one.
	 */
	private void generateNotification() {
		final int apiVersion = Build.VERSION.SDK_INT;
		Bitmap bitmap;
		Intent notificationIntent = new Intent(this, MainActivity.class);
		if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
			bitmap = ((BitmapDrawable) getDrawable(R.drawable.notification_icon)).getBitmap();
		} else {
			bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.notification_icon)).getBitmap();
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(getNotificationIcon()).setLargeIcon(bitmap).setContentTitle(getResources().getString(R.string.app_name) +" is running")
				.setContentText("click to gain control...")
				.setAutoCancel(true)
				.setSound(null)
				.setContentIntent(pendingIntent);
		startForeground(Constants.NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Both branches return the same drawable.
	 */
	private int getNotificationIcon() {
		final int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
			return R.drawable.notification_icon;
		} else {
			return R.drawable.notification_icon;
		}
	}

	/**
	 * Releases any previous player before building a new one for currentIndex. An IOException from
	 * setDataSource or prepare is only printed, and the new player is left unprepared.
	 */
	public void setupMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		mediaPlayer = new MediaPlayer();
		try {
			if (plistSongsAr.get(currentIndex).getSongType().equals("offline")) {
				mediaPlayer.setDataSource(plistSongsAr.get(currentIndex).getVideoURL());

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						mediaPlayer.start();
						startSeekThread();
						if (prepareListener != null)
							prepareListener.onPrepared();
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						if (prepareListener != null)
							prepareListener.onCompletion();
						if (handler != null && runnable != null) {
							handler.removeCallbacks(runnable);
						}
						next();
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
						if (handler != null && runnable != null) {
							handler.removeCallbacks(runnable);
						}
						next();
						return false;
					}
				});
				mediaPlayer.prepare();
				generateNotification();
			} else {
				int connStatus = NetworkUtil.getConnectivityStatus(getApplicationContext());
				// With no connection the online song is skipped, and next repeats this check for
				// each later online song. For example, with [online, online, offline] at index 0
				// and no network, next moves to 1, skips again, and plays index 2.
				if (connStatus == NetworkUtil.TYPE_NOT_CONNECTED) {
					next();
				} else {
					getInfo(Integer.parseInt(plistSongsAr.get(currentIndex).getVideoURL()));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes after pause and restarts the tick loop; with no player, only the loop starts, and
	 * its null check then posts nothing.
	 */
	public void play() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		startSeekThread();
	}

	/**
	 * After this, mediaPlayer is null, the ticks are cancelled, the notification is removed and
	 * the service asks to stop itself.
	 */
	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;

		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}

		stopForeground(true);
		stopSelf();
	}


	/**
	 * Returns false at index 0 and leaves playback untouched. Otherwise it builds the previous
	 * song the same way next does. With no network, an online song makes it recurse further back,
	 * and the returned value reflects only the first step.
	 */
	public boolean prev() {
		boolean canGo = false;
		if (currentIndex > 0) {
			canGo = true;
			currentIndex--;
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			if (plistSongsAr.get(currentIndex).getSongType().equals("offline")) {
				try {
					mediaPlayer.setDataSource(plistSongsAr.get(currentIndex).getVideoURL());

					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							mediaPlayer.start();
							startSeekThread();
							if (prepareListener != null)
								prepareListener.onPrepared();
						}
					});
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							if (prepareListener != null)
								prepareListener.onCompletion();
							if (handler != null && runnable != null) {
								handler.removeCallbacks(runnable);
							}
							next();
						}
					});

					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
							if (handler != null && runnable != null) {
								handler.removeCallbacks(runnable);
							}
							next();
							return false;
						}
					});

					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				int connStatus = NetworkUtil.getConnectivityStatus(getApplicationContext());
				if (connStatus == NetworkUtil.TYPE_NOT_CONNECTED) {
					prev();
				} else {
					getInfo(Integer.parseInt(plistSongsAr.get(currentIndex).getVideoURL()));
				}
			}
		} else {
			Log.d(TAG, "Start of playlist");
		}
		return canGo;
	}

	public boolean next() {
		boolean canGo = false;
		// Advances only while a later song exists; for example, size 3 at index 2 gives 2 > 2,
		// which is false, so it logs and returns false. An empty list gives -1 > 0 and also stops.
		if (((plistSongsAr.size()-1) > currentIndex)) {
			canGo = true;
			currentIndex++;
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();

			if (plistSongsAr.get(currentIndex).getSongType().equals("offline")) {
				try {
					mediaPlayer.setDataSource(plistSongsAr.get(currentIndex).getVideoURL());

					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							mediaPlayer.start();
							startSeekThread();
							if (prepareListener != null)
								prepareListener.onPrepared();
						}
					});
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							if (prepareListener != null)
								prepareListener.onCompletion();
							if (handler != null && runnable != null) {
								handler.removeCallbacks(runnable);
							}
							next();
						}
					});
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
							if (handler != null && runnable != null) {
								handler.removeCallbacks(runnable);
							}
							next();
							return false;
						}
					});
					mediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				int connStatus = NetworkUtil.getConnectivityStatus(getApplicationContext());
				if (connStatus == NetworkUtil.TYPE_NOT_CONNECTED) {
					next();
				} else {
					getInfo(Integer.parseInt(plistSongsAr.get(currentIndex).getVideoURL()));
				}
			}
		} else {
			Log.d(TAG, "End of playlist");
		}
		return canGo;
	}

	/**
	 * Keeps the player and its position and stops only the progress ticks, so play can resume from
	 * the same point.
	 */
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
	}

	/**
	 * Releases the player the caller just made and creates another for this track. The SoundCloud
	 * lookup and prepare() run on a new thread, off the main thread.
	 */
	private void getInfo(final int id) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
		mediaPlayer = null;
		mediaPlayer = new MediaPlayer();
		// The thread keeps to this song's player; a skip meanwhile releases it and sets another.
		final MediaPlayer player = mediaPlayer;

		new Thread(new Runnable() {
			@Override
			public void run() {
				final Track track = soundcloud.getTrack(id);
				try {
					String url = track.getStreamUrl();

					try {
						player.setDataSource(url);

						player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								mediaPlayer.start();
								startSeekThread();
								if (prepareListener != null)
									prepareListener.onPrepared();
							}
						});
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								if (prepareListener != null)
									prepareListener.onCompletion();
								if (handler != null && runnable != null) {
									handler.removeCallbacks(runnable);
								}
								next();
							}
						});
						player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
								if (handler != null && runnable != null) {
									handler.removeCallbacks(runnable);
								}
								next();
								return false;
							}
						});

						// prepare() blocks only this background thread while the stream is
						// fetched.
						player.prepare();
						generateNotification();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {}
			}
		}
		).start();
	}


	/**
	 * Cancels any earlier loop so only one runs, then reports position and duration every 1000 ms,
	 * with the first report one second after the start. The runnable reposts itself until
	 * something removes it.
	 */
	private void startSeekThread() {
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
		runnable = new Runnable() {
			@Override
			public void run() {
				// The null checks cover the time after stop() and the time while a player is being
				// rebuilt; the loop keeps reposting in those cases too.
				if (prepareListener != null && mediaPlayer != null) {
					prepareListener.onSeek(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
				}
				handler.postDelayed(runnable, 1000);
			}
		};
		handler.postDelayed(runnable, 1000);
	}


	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.  The
	 * service should clean up any resources it holds (threads, registered
	 * receivers, etc) at this point.  Upon return, there will be no more calls
	 * in to this Service object and it is effectively dead.  Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the progress ticks and releases the player, as stop() does.
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
