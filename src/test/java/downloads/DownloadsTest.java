/*
 * Drives search, song details, the TTYY download service and the downloads page under Robolectric,
 * starting each test from the launcher. setUp writes an audio file and a one-colour waveform PNG
 * into a temporary folder, serves a three-track catalogue from it through the local API server,
 * and binds PlayerService. Since no service runs by itself here, tests build TTYY and call its
 * protected onHandleIntent by reflection. AppRun.idle and waitFor let queued and background work
 * finish before the asserts. get and set reach private fields by name, so renaming those fields
 * breaks these tests.
 */
package downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solranor.tubdymusic.R;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dralerix.ColorSeekBar;
import dralerix.DownloadsFragment;
import dralerix.DFFFFFFd;
import dralerix.MainActivity;
import renvodor.TTYY;
import solrorex.DataHelper;
import soundcloudapi.SoundCloudApiServer;
import support.AppRun;
import weltera.SongDownload;

/** Search, song details, the download service and the downloads page, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Fills the whole of wave.png. TYPE_INT_RGB has no alpha, so the bitmap's pixels read back as
     * this fully opaque value.
     */
    private static final int WAVE_COLOUR = 0xFF3366CC;

    @Rule
    public TemporaryFolder catalogue = new TemporaryFolder();

    private Application app;
    private SoundCloudApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRun.freshDevice();
        app = RuntimeEnvironment.getApplication();
        File folder = catalogue.getRoot();
        // The served stream holds these bytes, and the downloaded file is compared with them.
        Files.write(new File(folder, "morning.mp3").toPath(), audio());
        BufferedImage wave = new BufferedImage(40, 8, BufferedImage.TYPE_INT_RGB);
        Graphics paint = wave.getGraphics();
        paint.setColor(new Color(WAVE_COLOUR));
        paint.fillRect(0, 0, 40, 8);
        ImageIO.write(wave, "png", new File(folder, "wave.png"));
        // Each line holds an id, a title, a duration in ms, a stream file and a waveform file,
        // with "-" for none. Rain has no stream, and Evening Song has a stream but no waveform.
        server = AppRun.startServer(folder,
                "101\tMorning Song\t185000\tmorning.mp3\twave.png",
                "102\tEvening Song\t242000\tmorning.mp3\t-",
                "103\tRain\t61000\t-\t-");
        AppRun.bindPlayerService();
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, so the next test's setUp starts a new one.
        server.stop();
    }

    @Test
    public void searchShowsOneCellPerMatchingTrack() throws Exception {
        main = AppRun.startMainScreen().get();
        GridView grid = search("song");

        // "song" matches Morning Song and Evening Song but not Rain. 185000 ms is 3 min 5 s, shown
        // as 03:05, and 242000 ms is shown as 04:02.
        assertEquals(2, grid.getChildCount());
        assertEquals("Morning Song", text(grid.getChildAt(0), R.id.videoTitle));
        assertEquals("03:05", text(grid.getChildAt(0), R.id.videoDuration));
        assertEquals("Evening Song", text(grid.getChildAt(1), R.id.videoTitle));
        assertEquals("04:02", text(grid.getChildAt(1), R.id.videoDuration));
    }

    @Test
    public void downloadFromSearchIsFetchedRecordedAndListed() throws Exception {
        main = AppRun.startMainScreen().get();
        final DFFFFFFd details = openDetails("morning");
        assertEquals(101, details.getIntent().getIntExtra("song", 0));
        final ColorSeekBar bar = (ColorSeekBar) details.findViewById(R.id.seekbar);
        // The waveform loads in the background; the progress drawable becomes a LayerDrawable only
        // once it has arrived.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getProgressDrawable() instanceof LayerDrawable;
            }
        });
        assertEquals("Morning Song", text(details.getWindow().getDecorView(), R.id.songTitle));
        // Layer 0 of the progress drawable is itself layered, and its layer 1 holds the waveform
        // bitmap.
        LayerDrawable track = (LayerDrawable) ((LayerDrawable) bar.getProgressDrawable()).getDrawable(0);
        Bitmap wave = ((BitmapDrawable) track.getDrawable(1)).getBitmap();
        assertEquals(WAVE_COLOUR, wave.getPixel(0, 0));

        details.findViewById(R.id.btDownload).performClick();
        assertTrue(details.isFinishing());
        // Delivers the details screen's result to the main screen as the system would, which
        // starts the download service.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(),
                shadowOf(details).getResultIntent());
        runDownloadService();

        List<SongDownload> stored = new DataHelper(app).getDownloadedSongs();
        assertEquals(1, stored.size());
        SongDownload song = stored.get(0);
        assertEquals(101, song.getId());
        // The file lies in MusicFree under external storage, named by the rule DownloadRulesTest
        // checks.
        File file = new File(Environment.getExternalStorageDirectory(), "MusicFree/" + song.getInternalId() + "-MorningSong.mp3");
        assertArrayEquals(audio(), Files.readAllBytes(file.toPath()));
        // The main screen has switched to page 1, the downloads page in TabsPagerAdapter's order.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        View row = downloads(main).getDownloadById(song.getInternalId());
        assertEquals("Completed", text(row, R.id.videoStatus));

        // A new main screen builds its list from the database, so the completed row is still shown
        // after a restart.
        LinearLayout list = (LinearLayout) AppRun.startMainScreen().get().findViewById(R.id.videoDownloadList);
        assertEquals(1, list.getChildCount());
        assertEquals("Morning Song", text(list.getChildAt(0), R.id.videoTitle));
        assertEquals("Completed", text(list.getChildAt(0), R.id.videoStatus));
    }

    @Test
    public void detailsOfATrackThatCannotPlayCloseWithANotice() throws Exception {
        main = AppRun.startMainScreen().get();
        // Rain has no stream file, so the details screen closes itself with the streaming error
        // toast.
        final DFFFFFFd details = openDetails("rain");
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.alert_streaming_error), ShadowToast.getTextOfLatestToast());

        // a track the server doesn't know
        final DFFFFFFd unknown = Robolectric.buildActivity(DFFFFFFd.class,
                new Intent(app, DFFFFFFd.class).putExtra("song", 999)).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unknown.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.alert_song_unvailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewTicksGoOnAfterADragAndStopWithThePlayerWhenDetailsClose() throws Exception {
        // Without media info for a data source, ShadowMediaPlayer fails that source. Here it gets
        // a 185000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRun.stream(server, "morning.mp3")), new ShadowMediaPlayer.MediaInfo(185000, 0));
        main = AppRun.startMainScreen().get();
        ActivityController<DFFFFFFd> screen = detailsScreen("morning");
        final DFFFFFFd details = screen.get();
        // Private fields read by name: the handler that posts seek-bar ticks and the tick itself.
        Handler ticks = (Handler) get(details, "seekHandler");
        Runnable tick = (Runnable) get(details, "run");
        ColorSeekBar bar = (ColorSeekBar) details.findViewById(R.id.seekbar);

        // dragged before play
        details.onStartTrackingTouch(bar);
        details.onStopTrackingTouch(bar);
        assertTrue(ticks.hasCallbacks(tick));

        details.findViewById(R.id.btPlay).performClick();
        // The player is created and prepared asynchronously after the click, so the test waits
        // until it is preparing, prepared or started.
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                MediaPlayer player = (MediaPlayer) get(details, "mp");
                return player != null && EnumSet.of(ShadowMediaPlayer.State.PREPARING, ShadowMediaPlayer.State.PREPARED,
                        ShadowMediaPlayer.State.STARTED).contains(shadowOf(player).getState());
            }
        });
        MediaPlayer player = (MediaPlayer) get(details, "mp");
        // Closing the details screen must release the player and remove the pending tick.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(ticks.hasCallbacks(tick));
    }

    @Test
    public void previewOfARejectedStreamLeavesTheAppRunning() throws Exception {
        AppRun.devicePlayers();
        main = AppRun.startMainScreen().get();
        DFFFFFFd details = detailsScreen("morning").get();
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // The system handler is kept and restored in finally, so later tests get their usual
        // handler back.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                crashes.add(error);
            }
        });
        try {
            // A snapshot of the threads taken before the click, so only threads the click started
            // are joined. Unnamed Java threads get "Thread-" names, and each is waited on for at
            // most 5 s.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // no media info for the stream: the player rejects it
            details.findViewById(R.id.btPlay).performClick();
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(worker) && worker.getName().startsWith("Thread-")) {
                    worker.join(5000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        // Any uncaught exception in those threads would have been collected here.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void contextMenuPlaysAndDeletesAFinishedDownload() throws Exception {
        // A download finished in an earlier run
        DataHelper db = new DataHelper(app);
        SongDownload old = new SongDownload();
        old.setId(103);
        old.setTitle("Rain");
        // The internal id comes from the new row and is set before getPath is read.
        old.setInternalId((int) db.addSong(old));
        db.setSongField(old.getInternalId(), "completed", "1");
        File file = new File(old.getPath());
        // On a fresh device the download folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio());
        main = AppRun.startMainScreen().get();

        View row = downloads(main).getDownloadById(old.getInternalId());
        // A long click opens the row's context menu. Its Play item must start ACTION_VIEW on a
        // file: URI of the stored file.
        row.performLongClick();
        pick("Play");
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(file, new File(play.getData().getPath()));
        assertEquals("file", play.getData().getScheme());

        row.performLongClick();
        // Confirming Delete must remove the file, hide the row and leave no completed rows.
        choose("Delete");

        assertFalse(file.exists());
        assertEquals(View.GONE, row.getVisibility());
        assertTrue(db.getDownloadedSongs().isEmpty());
    }

    @Test
    public void aStreamThatCannotBeFetchedIsReportedNotFoundAndNeverCompleted() throws Exception {
        // the API for this test: track 1 has no stream, 2's stream answers 500, 3's stream breaks off,
        // and the lookup of 4 fails
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + api.getAddress().getPort();
        api.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                OutputStream body = exchange.getResponseBody();
                // Track 4's lookup fails, so that download never gets as far as a stream.
                if (path.startsWith("/tracks/4")) {
                    exchange.sendResponseHeaders(500, -1);
                } else if (path.startsWith("/tracks/")) {
                    // The id is the text between "/tracks/" (8 characters) and the first dot.
                    String id = path.substring(8, path.indexOf('.'));
                    // Only track 1 is marked not streamable; the others point at /stream/<id> on
                    // this server.
                    byte[] json = ("{\"id\":" + id + ",\"title\":\"Song " + id + "\",\"duration\":1000,\"streamable\":"
                            + !id.equals("1") + ",\"stream_url\":\"" + base + "/stream/" + id + "\"}").getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, json.length);
                    body.write(json);
                } else if (path.equals("/stream/2")) {
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    // A length of 0 makes HttpServer send a chunked body. Throwing after 1000
                    // bytes drops the connection without the final chunk, so the download is cut
                    // off.
                    exchange.sendResponseHeaders(200, 0);
                    body.write(new byte[1000]);
                    body.flush();
                    // the connection drops before the stream's end
                    throw new IOException("cut off");
                }
                exchange.close();
            }
        });
        api.start();
        // The track and stream URLs above are all under base, which this property names.
        System.setProperty("soundcloud.api.url", base);
        try {
            for (int id = 1; id <= 4; id++) {
                // Each call runs one download to its end on this thread before the next starts.
                handle(new Intent(app, TTYY.class).putExtra("song", id));
            }
        } finally {
            api.stop(0);
        }
        List<String> actions = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        // All four failures must each be announced as not found; none may finish or leave a
        // completed row.
        assertEquals(4, Collections.frequency(actions, TTYY.NOT_FOUND_ATION));
        assertFalse(actions.contains(TTYY.FINISH_ACTION));
        assertTrue(new DataHelper(app).getDownloadedSongs().isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        main = AppRun.startMainScreen().get();
        DFFFFFFd details = openDetails("evening");
        // Answers as the details screen would when asked to download track 102, Evening Song.
        shadowOf(main).receiveResult(details.getIntent(), 1, new Intent().putExtra("sid", 102));
        Intent started = nextDownloadIntent();
        // The service's first steps, as onHandleIntent takes them: the song is recorded and
        // announced, and the stream is still being fetched
        TTYY service = Robolectric.buildService(TTYY.class, started).create().get();
        set(service, "soundcloud", MainActivity.soundcloud);
        set(service, "dataHelper", new DataHelper(app));
        // Only the first steps of onHandleIntent are run, with the fields it needs set by hand.
        // The stream is never fetched, so the song stays Waiting.
        service.createDownloadHelper(started);
        service.createNotification();
        AppRun.idle();

        int id = service.getSong().getInternalId();
        View row = downloads(main).getDownloadById(id);
        assertEquals("Waiting", text(row, R.id.videoStatus));
        // Tapping the row and confirming Cancel must stop the started service, hide the row and
        // delete its database row.
        row.performClick();
        choose("Cancel");

        assertSame(started, shadowOf(app).getNextStoppedService());
        assertEquals(View.GONE, row.getVisibility());
        assertNull(new DataHelper(app).getSongById(id));
    }

    private GridView search(String query) throws Exception {
        // Passing true submits the query, which starts the search.
        main.mSearchView.setQuery(query, true);
        final GridView grid = (GridView) main.findViewById(R.id.searchResults);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0;
            }
        });
        return grid;
    }

    /** Searches, taps the first cell's download control and starts the details screen it asks for. */
    private DFFFFFFd openDetails(String query) throws Exception {
        return detailsFor(query).get();
    }

    private ActivityController<DFFFFFFd> detailsFor(String query) throws Exception {
        search(query).getChildAt(0).findViewById(R.id.downloadBtn).performClick();
        // MainActivity starts the details screen for a result; the test builds that screen from
        // the same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DFFFFFFd.class, intent).setup();
    }

    /** The details screen of the first match, once its track has loaded. */
    private ActivityController<DFFFFFFd> detailsScreen(String query) throws Exception {
        final ActivityController<DFFFFFFd> screen = detailsFor(query);
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The download button becomes visible only once the track has loaded.
                return screen.get().findViewById(R.id.btDownload).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    private Intent nextDownloadIntent() {
        Intent intent;
        // Skips services other than TTYY; the loop ends with null when no TTYY start is queued,
        // and the assert then fails.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !TTYY.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull("no download started", intent);
        return intent;
    }

    /** Runs the started download service as the system would, and delivers its broadcasts. */
    private void runDownloadService() throws Exception {
        Intent intent = nextDownloadIntent();
        assertEquals(101, intent.getIntExtra("song", 0));
        handle(intent);
    }

    private void handle(Intent intent) throws Exception {
        TTYY service = Robolectric.buildService(TTYY.class, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection on the test thread; idle then
        // delivers the broadcasts it queued.
        Method handle = TTYY.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        AppRun.idle();
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so fields declared in a
        // superclass cannot be reached this way.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static DownloadsFragment downloads(MainActivity screen) {
        return (DownloadsFragment) screen.getDownloadFragment();
    }

    /** Picks the item from the context menu on screen. */
    private static void pick(String label) {
        AppRun.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int i = 0;
        // Walks the menu items until one's text equals the label.
        while (!label.equals(items.getItem(i).toString())) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        AppRun.idle();
    }

    /** Picks the item from the context menu on screen and says yes to the confirmation. */
    private static void choose(String label) {
        pick(label);
        // After picking, the latest dialog is the confirmation, and its positive button says yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static byte[] audio() {
        // 5000 bytes whose values repeat 0 to 255, since the byte cast keeps the low 8 bits:
        // bytes[256] is 0 and bytes[200] is -56.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }
}
