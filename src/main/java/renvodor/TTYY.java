/*
 * Runs queued download requests one at a time on the IntentService worker thread. For each intent,
 * the track id is looked up through MainActivity's shared SoundCloud client, recorded as a
 * database row through DataHelper, and its audio streamed into a file. Progress reaches the user
 * two ways: a notification keyed by the row's internal id, and broadcasts carrying the
 * SongDownload. createDownloadHelper must fill song and createNotification must build mBuilder
 * before any publish method runs, and the copy loop ends in publishComplete or publishNotFound.
 * onDestroy sets the volatile stopped flag to end the loop, and completed decides whether the
 * notification survives.
 */
package renvodor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solranor.tubdymusic.R;

import weltera.SongDownload;

import de.voidplus.soundcloud.SoundCloud;
import de.voidplus.soundcloud.Track;

import solrorex.DataHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import dralerix.MainActivity;

public class TTYY extends IntentService {
    public final static String NOT_FOUND_ATION    = "com.baixavideos.download.NOT_FOUND";
    public final static String NEW_SONG           = "com.baixavideos.download.NEW_SONG";
    public final static String FINISH_ACTION      = "com.baixavideos.download.FINISH";
    public final static String PROGRESS_ACTION    = "com.baixavideos.download.PROGRESS";
    /**
     * The same key names the incoming int track id in the request intent and the SongDownload
     * extra in every outgoing broadcast; a missing id reads as 0.
     */
    public final static String SONG               = "song";

    private DataHelper dataHelper;

    public TTYY() {
        super("DownloadService");

    }

    public void onCreate(){
        super.onCreate();

    }

    /**
     * Wall-clock milliseconds of the last progress publish; starting at 0 lets the first publish
     * pass the throttle, and it carries over between queued requests.
     */
    private long lastTime = 0;
    private volatile boolean stopped = false;
    private boolean completed = false;
    private SoundCloud soundcloud;

    public SongDownload song;

    File file;

    public NotificationManager notificationManager;
    public int icon;
    NotificationCompat.Builder mBuilder;
    Notification notification;

    public SongDownload getSong(){
        return song;
    }

    /**
     * IntentService stops itself when its queue drains, so this runs after normal ends too: a
     * finished download keeps its notification, while a failed or interrupted one is removed.
     */
    @Override
    public void onDestroy(){
        stopped = true;
        if(!completed)
            notificationManager.cancel(getSong().getInternalId());
        super.onDestroy();
    }

    /**
     * The notification id is the song's internal id. Request code 0 with FLAG_UPDATE_CURRENT makes
     * all downloads share one PendingIntent whose extras are refreshed; a tap opens MainActivity
     * with select_tab set to downloads.
     */
    public void createNotification(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        icon = R.drawable.ic_launcher;
        String contentStatus = "0%";
        String title = getResources().getString(R.string.notification_ongoing_label)+": "+getSong().getTitle();

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(title)
                .setContentText(contentStatus)
                .setSmallIcon(icon)
                .setOngoing(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("select_tab", "downloads");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(getSong().getInternalId(), mBuilder.build());
    }


    /**
     * NEW_SONG is broadcast only after the internal id is set, so receivers already hold the key
     * that later progress and finish broadcasts carry.
     */
    public void createDownloadHelper(Intent intent){

        int sid = intent.getIntExtra(SONG, 0);

        Track track = soundcloud.getTrack(sid);

        song = new SongDownload();
        // A failed lookup leaves nothing to fetch, and is published as not found.
        if (track == null) {
            // publishNotFound reuses mBuilder and notificationManager, so the notification has to
            // exist first.
            createNotification();
            publishNotFound();
            return;
        }
        song.setId(track.getId());
        song.setDuration(track.getDuration());
        song.setTitle(track.getTitle());
        song.setProgress(0);
        song.setCompleted(false);
        song.setDownloading(true);
        song.setDataProgress(0);

        // If the stream URL can't be read, the failure is published and the database insert is
        // skipped, so the internal id stays 0 and the file URL stays null.
        try{
            song.setFileUrl(track.getStreamUrl());
        }catch(Exception e){
            Log.d("VIXXXX", "VIXXX");
            createNotification();
            publishNotFound();
            return;
        }

        int internalId = 0;
        try{
            // The new row id becomes the notification id and the key setSongField updates on
            // completion; if addSong throws it stays 0.
            internalId = (int)dataHelper.addSong(song);
        }catch(Exception e){
            Log.d("ERROR", e.getMessage());
            try{
                finalize();
            }catch(Throwable t){
            }
        }
        Log.d("GRAVOU", "EBAAA!");
        song.setInternalId(internalId);

        Log.d("INTERNO", ""+internalId);

        Intent i = new Intent(NEW_SONG);
        i.putExtra(SONG, getSong());

        sendBroadcast(i);
        Log.d("BROADCAST", "SIIIIM");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read on every request, so the static field must already hold a client when an intent
        // arrives.
        soundcloud = MainActivity.soundcloud;
        dataHelper = new DataHelper(getApplicationContext());
        // One instance handles queued intents in turn, so per-request flags are reset here.
        completed = false;

        createDownloadHelper(intent);
        // Stops when createDownloadHelper returned before storing a stream URL; it has already
        // published the failure.
        if (getSong().getFileUrl() == null)
            return;
        createNotification();

        int count;

        Log.d("URLLL",getSong().getFileUrl());

        try {
            URL url = new URL(getSong().getFileUrl());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A connect or read stall longer than 60 seconds throws a timeout, which is an
            // IOException and is handled below as not found.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.connect();

            // This is -1 when the server sends no length; the percentage below then stays 0.
            int lenghtOfFile = connection.getContentLength();

            getSong().setFileSize(lenghtOfFile);

            File sdrFolder = getSong().getFileDirectory();

            if(!sdrFolder.exists())
                sdrFolder.mkdirs();

            File outputFile = new File(sdrFolder, getSong().getFileName());
            if (!outputFile.exists())
                outputFile.createNewFile();


            Log.d("FILE",""+outputFile.getPath()+"---"+getSong().getPath());

            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream input = null;

            // An IOException here means the server returned an error status or could not be read;
            // the download is reported as not found and the empty file stays on disk.
            try{
                input = connection.getInputStream();
            }catch(IOException fnf){
                publishNotFound();
                fos.close();
                return;
            }catch(Exception e){}

            byte data[] = new byte[1024];
            long total = 0;

            while ((count = input.read(data)) != -1) {
                // The flag is checked after each read, so the chunk just read when cancelled is
                // never written, and the completion step below is skipped.
                if(stopped){
                    // Download cancelled: drop the partial file
                    try{outputFile.delete();}catch(Exception e){}
                    break;
                }else{
                    total += count;

                    getSong().setDataProgress(total);
                    // Example: 51200 of 204800 bytes gives 51200*100/204800 = 25; total is a long,
                    // so the product does not overflow for any realistic file size.
                    publishProgress(lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : 0);

                    fos.write(data, 0, count);
                }
            }

            fos.close();
            input.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A broken transfer is reported as not found and never marked complete.
            publishNotFound();
            return;
        }

        // Only an uncancelled run is marked complete, which also keeps onDestroy from removing the
        // final notification.
        if(!stopped){
            completed = true;
            publishComplete();
        }

    }



    /**
     * Turns the existing notification into a failure message under the same id, then broadcasts
     * NOT_FOUND_ATION.
     */
    private void publishNotFound(){
        String title = getResources().getString(R.string.notification_fail_label)+": "+getSong().getTitle();
        String contentStatus = getResources().getString(R.string.notification_fail_status);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentStatus);
        notificationManager.notify(getSong().getInternalId(), mBuilder.build());

        Intent intent = new Intent(NOT_FOUND_ATION);
        intent.putExtra(SONG, getSong());

        sendBroadcast(intent);
    }

    /**
     * Marks the song done in memory and in its database row, which is what makes
     * getDownloadedSongs list it, and leaves a dismissable notification with a full bar.
     */
    private void publishComplete(){
        getSong().setProgress(100);
        getSong().setDownloading(false);
        getSong().setCompleted(true);

        dataHelper.setSongField(getSong().getInternalId(),"completed","1");

        String title = getResources().getString(R.string.notification_completed_label)+": "+getSong().getTitle();
        String contentStatus = getResources().getString(R.string.notification_completed_status);

        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentText(contentStatus);
        mBuilder.setContentTitle(title);
        mBuilder.setOngoing(false);
        notificationManager.notify(getSong().getInternalId(), mBuilder.build());

        Intent intent = new Intent(FINISH_ACTION);
        intent.putExtra(SONG, getSong());

        sendBroadcast(intent);
    }

    public void updateNotification(int progress){
        mBuilder.setProgress(100, progress, false);
        mBuilder.setContentText(getSong().getStatusString());

        notificationManager.notify(getSong().getInternalId(), mBuilder.build());
    }

    /**
     * Broadcasts and notification updates pass at most once per 300 ms: calls at 1000, 1200 and
     * 1301 ms publish at 1000 and 1301 only. A dropped final percentage is covered by
     * publishComplete setting 100.
     */
    private void publishProgress(int progress) {
        //Updating at most every 300ms.
        Calendar cal = Calendar.getInstance();
        long time = cal.getTime().getTime();

        if (time - lastTime > 300) {
            lastTime = time;
            getSong().setProgress(progress);
            getSong().setDownloading(true);
            getSong().setCompleted(false);
            Intent intent = new Intent(PROGRESS_ACTION);
            intent.putExtra(SONG, getSong());

            sendBroadcast(intent);
            updateNotification(progress);
        }
    }

}
