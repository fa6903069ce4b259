package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import selmero.MusicDatabaseA;
import selmero.PlayerService;
import soundcloudapi.SoundCloudApiServer;

/**
 * Does the system's part for the tests, as a device would: the SoundCloud stand-in, the bound
 * PlayerService, the start from the launcher, and waiting for background work.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Clears what a device keeps between runs of the app: DataHelper's file and MusicDatabaseA's helper. */
    public static void freshDevice() throws Exception {
        new File("data/data/com.solranor.tubdymusic/database.sqlite").delete();
        Field instance = MusicDatabaseA.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Serves a catalogue (lines of: id, title, duration ms, audio file, waveform file) and points the library at it. */
    public static SoundCloudApiServer startServer(File folder, String... tracks) throws Exception {
        Files.write(new File(folder, "catalogue.txt").toPath(), String.join("\n", tracks).getBytes("UTF-8"));
        SoundCloudApiServer server = SoundCloudApiServer.start(folder);
        System.setProperty("soundcloud.api.url", server.getBaseUrl());
        return server;
    }

    /** The stream address the server gives for one of its files, as the app's client asks for it. */
    public static String stream(SoundCloudApiServer server, String file) {
        return server.getBaseUrl() + "/files/" + file + "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
    }

    /** Makes bindService reach the real PlayerService. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        return service;
    }

    /** Starts the launcher and follows it, on the failed ad, to the main screen. */
    public static ActivityController<dralerix.MainActivity> startMainScreen() {
        com.rentebex.MainActivity launcher = Robolectric.buildActivity(com.rentebex.MainActivity.class).setup().get();
        idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<dralerix.MainActivity> main = Robolectric.buildActivity(dralerix.MainActivity.class, next).setup();
        idle();
        return main;
    }

    /** Media players made from now on act as a device's: a call in the wrong state throws or reports an error. */
    public static void devicePlayers() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            }
        });
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads work; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
