/*
 * Covers the playlists tab, the playlist screen it opens for a result, and search results streamed
 * from a local catalogue server. Local tests seed or build playlists in the database and move
 * between screens by hand: they read the started intent, build the playlist screen from it, then
 * hand its result back to the main screen. They then check the main screen's title and the bound
 * service's player. The streaming tests start a server holding two tracks, register their stream
 * URLs with the shadow media player and search for song; one of them swaps the service's track
 * client to force an order on two lookups.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solranor.tubdymusic.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import de.voidplus.soundcloud.Track;

import dralerix.MainActivity;
import selmero.MusicDatabaseA;
import selmero.PlayerService;
import selmero.PlistSongsActivity;
import selmero.SoundCloudExtended;
import soundcloudapi.SoundCloudApiServer;
import support.AppRun;

/** The playlists page, the playlist screen, and a streamed song from the search page. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Bound in setUp for every test; main is set only once a test opens the main screen.
     */
    private PlayerService service;
    private MainActivity main;
    private SoundCloudApiServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.freshDevice();
        PlayerRun.installAudio();
        service = AppRun.bindPlayerService();
    }

    @After
    public void tearDown() {
        // Only the streaming tests start a server, so the others skip the stop.
        if (server != null) {
            server.stop();
        }
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.titleTextView)).getText().toString();
    }

    private String rowTitle(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.videoTitleTextView))
                .getText().toString();
    }

    private AlertDialog dialog(View opener) {
        opener.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private EditText input(AlertDialog dialog) {
        return (EditText) dialog.findViewById(R.id.titleInput);
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** A playlist the user filled from local music: Alpha, then Bravo. */
    private void roadPlaylist() {
        // The new playlist's id is read back with getPlaylistTopId right after creation.
        MusicDatabaseA db = MusicDatabaseA.getInstance(RuntimeEnvironment.getApplication());
        db.createPlaylist("Road");
        int id = db.getPlaylistTopId();
        // Durations are stored as millisecond strings; the playlist screen lists these newest
        // first, so Bravo shows as row 0.
        db.addToPlaylist(id, "Alpha.mp3", "/sdcard/Music/alpha.mp3", "125000", "offline");
        db.addToPlaylist(id, "Bravo.mp3", "/sdcard/Music/bravo.mp3", "61000", "offline");
    }

    /** Opens the playlist from the playlists page; returns the playlist screen. */
    private PlistSongsActivity openPlaylist() {
        main = AppRun.startMainScreen().get();
        // Tab 2 is the playlists page; row 0 is the only playlist.
        ListView lists = (ListView) PlayerRun.page(main, 2, R.id.playListView).findViewById(R.id.playListView);
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        // The playlist screen must be started for a result with request code 7, which returnTo
        // later answers.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // The screen is built from the captured intent because Robolectric records started
        // activities without launching them.
        return Robolectric.buildActivity(PlistSongsActivity.class, started.intent).setup().get();
    }

    private void returnTo(PlistSongsActivity screen) {
        // A tap that plays must also finish the screen; its result code and data are then
        // delivered to main as if the screen had returned.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        AppRun.idle();
    }

    @Test
    public void playlistsPageCreatesRenamesOpensAndDeletes() {
        main = AppRun.startMainScreen().get();
        View page = PlayerRun.page(main, 2, R.id.playListView);
        ListView lists = (ListView) page.findViewById(R.id.playListView);
        View add = page.findViewById(R.id.addNewPlaylistLayout);

        AlertDialog create = dialog(add);
        // A title of only spaces is refused with a toast, and the page stays on its empty label.
        input(create).setText("   ");
        confirm(create);
        assertEquals("Enter title", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nothingHereTextView).getVisibility());
        create = dialog(add);
        input(create).setText("Road");
        confirm(create);
        assertEquals(View.VISIBLE, lists.getVisibility());
        assertEquals("Road", rowTitle(lists, 0));

        // The rename dialog opens prefilled with the current name.
        AlertDialog rename = dialog(lists.getAdapter().getView(0, null, lists).findViewById(R.id.editPlaylistName));
        assertEquals("Road", input(rename).getText().toString());
        input(rename).setText("Drive");
        confirm(rename);
        // The new name is checked after a refresh of the list.
        page.findViewById(R.id.refreshBtn).performClick();
        assertEquals("Drive", rowTitle(lists, 0));

        // A tap on a playlist row starts the playlist screen with the playlist id as a string and
        // an empty url extra.
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PlistSongsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(MusicDatabaseA.getInstance(main).getPlaylistTopId()), open.getStringExtra("plistId"));
        assertEquals("", open.getStringExtra("url"));

        // Confirming delete empties the list at once, and a refresh keeps it empty, so the row is
        // gone from the database as well.
        confirm(dialog(lists.getAdapter().getView(0, null, lists).findViewById(R.id.deleteImageView)));
        assertEquals(0, lists.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nothingHereTextView).getVisibility());
        page.findViewById(R.id.refreshBtn).performClick();
        assertEquals(0, lists.getAdapter().getCount());
    }

    @Test
    public void playlistScreenRemovesASongAndPlaysOneTappedSong() {
        roadPlaylist();
        PlistSongsActivity screen = openPlaylist();
        ListView songs = (ListView) screen.findViewById(R.id.plistSongsListView);
        // Bravo, added last, is row 0.
        assertEquals("Bravo.mp3", rowTitle(songs, 0));

        // Deleting row 0 leaves only Alpha, which is then tapped.
        songs.getAdapter().getView(0, null, songs).findViewById(R.id.deleteImageView).performClick();
        assertEquals(1, songs.getAdapter().getCount());
        songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);
        returnTo(screen);

        // 125000 ms shows as 02:05, and the service's current song points at the local file.
        assertEquals("Alpha.mp3", title());
        assertEquals("02:05", ((TextView) main.findViewById(R.id.durationTextView)).getText().toString());
        assertEquals("/sdcard/Music/alpha.mp3", service.getCurrentSong().getVideoURL());
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void playAllPlaysThePlaylistFromItsFirstRow() {
        roadPlaylist();
        PlistSongsActivity screen = openPlaylist();
        // Play all starts from the screen's first row, Bravo, and next then moves to Alpha, so the
        // queue follows the screen's newest-first order.
        screen.findViewById(R.id.playAllBtn).performClick();
        returnTo(screen);

        assertEquals("Bravo.mp3", title());
        assertTrue(service.mediaPlayer.isPlaying());
        main.findViewById(R.id.nextBtn).performClick();
        AppRun.idle();
        assertEquals("Alpha.mp3", title());
        assertEquals("/sdcard/Music/alpha.mp3", service.getCurrentSong().getVideoURL());
    }

    /** The search page's results for "song", Morning then Evening, each streamed from the stand-in server. */
    private GridView streamedResults() throws Exception {
        // Catalogue lines are tab-separated: id, title, duration in ms, file name, then one more
        // field. Both titles contain song.
        server = AppRun.startServer(Files.createTempDirectory("catalogue").toFile(),
                "101\tMorning Song\t185000\tmorning.mp3\t-", "102\tEvening Song\t242000\tevening.mp3\t-");
        // Registering the stream URLs with durations of 185000 and 242000 ms lets the shadow
        // player prepare them.
        ShadowMediaPlayer.addMediaInfo(toDataSource(AppRun.stream(server, "morning.mp3")), new ShadowMediaPlayer.MediaInfo(185000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource(AppRun.stream(server, "evening.mp3")), new ShadowMediaPlayer.MediaInfo(242000, 0));
        main = AppRun.startMainScreen().get();
        // Submitting the query runs the search; the grid turning visible marks its answer.
        main.mSearchView.setQuery("song", true);
        final GridView grid = (GridView) main.findViewById(R.id.searchResults);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(2, grid.getAdapter().getCount());
        return grid;
    }

    @Test
    public void aSearchResultTappedInTheGridStreamsFromSoundCloud() throws Exception {
        GridView grid = streamedResults();

        // Fails on a MediaPlayer fault: startSong starts and measures the stream's player before
        // getInfo has given it a source.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // The title changes on the tap itself, before playback is confirmed.
        assertEquals("Evening Song", title());
        // Waits until the player is playing and the service has posted a foreground notification.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.mediaPlayer.isPlaying() && shadowOf(service).getLastForegroundNotification() != null;
            }
        });
        assertEquals(toDataSource(AppRun.stream(server, "evening.mp3")), shadowOf(service.mediaPlayer).getDataSource());
        // 242000 ms is 242 s, shown as 04:02.
        assertEquals("04:02", ((TextView) main.findViewById(R.id.durationTextView)).getText().toString());
    }

    @Test
    public void anotherResultTappedWhileTheFirstIsLookedUpIsTheOneThatPlays() throws Exception {
        // the lookups fall as they may: the first answers after the second tap, the second after the first
        final CountDownLatch secondTapped = new CountDownLatch(1);
        // firstAsked lets the second lookup go on only once the first has begun; secondTapped
        // holds the first lookup until both taps are done.
        final CountDownLatch firstAsked = new CountDownLatch(1);
        // A one-element array lets the anonymous client publish the first lookup's thread; the
        // second lookup reads it only after firstAsked, and the latch orders that write before the
        // read.
        final Thread[] first = new Thread[1];
        // Written from the lookup threads and read by the test thread, so it uses a thread-safe
        // list.
        final List<Thread> lookups = new CopyOnWriteArrayList<Thread>();
        // Replaces the service's private soundcloud client by reflection so its track lookups can
        // be ordered.
        Field client = PlayerService.class.getDeclaredField("soundcloud");
        client.setAccessible(true);
        client.set(service, new SoundCloudExtended("YOUR_SOUNDCLOUD_CLIENT_ID", "YOUR_SOUNDCLOUD_CLIENT_SECRET") {
            @Override
            public Track getTrack(Integer id) {
                lookups.add(Thread.currentThread());
                try {
                    // The lookup for 101 (Morning) blocks until both taps are done; any other
                    // lookup waits for it to begin and then to end, so Evening's answer comes
                    // after Morning's.
                    if (id == 101) {
                        first[0] = Thread.currentThread();
                        firstAsked.countDown();
                        secondTapped.await();
                    } else {
                        firstAsked.await();
                        first[0].join();
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Once ordered, the lookup goes on to the real client.
                return super.getTrack(id);
            }
        });
        AppRun.devicePlayers();
        GridView grid = streamedResults();

        // Morning and then Evening are tapped; only after both may the first lookup answer.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        secondTapped.countDown();
        // Both lookups must have started before their threads are joined, each for at most 10 s.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lookups.size() == 2;
            }
        });
        for (Thread lookup : lookups) {
            lookup.join(10000);
        }
        AppRun.idle();

        // The later tap wins: Evening's title and stream are what remain.
        assertEquals("Evening Song", title());
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(toDataSource(AppRun.stream(server, "evening.mp3")), shadowOf(service.mediaPlayer).getDataSource());
    }
}
