/*
 * Serves the rows of SONGS as MediaStore audio through a ContentProvider registered under the
 * media authority, and gives the shadow media player each path's duration so those files can be
 * played. installAudio must run before the main screen queries audio. page switches the main
 * screen's action-bar tab the way a user would.
 */
package player;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.ActionBar;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import dralerix.MainActivity;
import support.AppRun;

/** The device's side for the player tests: its audio as MediaStore gives it (path, name, size, ms), and the tabs. */
public class PlayerRun extends ContentProvider {

    /**
     * Columns in order: path, display name, size in bytes, duration in ms; query maps MediaStore
     * column names onto these indexes. The last row repeats the name Alpha.mp3 under another
     * folder.
     */
    static final Object[][] SONGS = {
            {"/sdcard/Music/alpha.mp3", "Alpha.mp3", 2000000L, 125000L},
            {"/sdcard/Music/bravo.mp3", "Bravo.mp3", 1000000L, 61000L},
            {"/sdcard/Music/charlie.mp3", "Charlie.mp3", 9000000L, 3723000L},
            {"/sdcard/Old/alpha.mp3", "Alpha.mp3", 1500000L, 90000L},
    };

    /** Registers this provider for MediaStore and each file with the media player. */
    static void installAudio() {
        // Registered under the media authority, so MediaStore audio queries made during a test
        // reach query below.
        Robolectric.setupContentProvider(PlayerRun.class, "media");
        for (Object[] song : SONGS) {
            // Each path gets its duration from column 3 as an int and a preparation delay of zero.
            ShadowMediaPlayer.addMediaInfo(toDataSource((String) song[0]),
                    new ShadowMediaPlayer.MediaInfo(((Long) song[3]).intValue(), 0));
        }
    }

    /** Selects the tab as a user would and returns the page holding the given list. */
    static View page(MainActivity main, int tab, int listId) {
        ActionBar bar = main.getActionBar();
        bar.selectTab(bar.getTabAt(tab));
        AppRun.idle();
        // Returns the list's parent, which callers use to find the page's other views.
        return (View) main.findViewById(listId).getParent();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> columns = Arrays.asList(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION);
        // Built on the caller's projection so the cursor's column indexes match what the caller
        // asked for.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] song : SONGS) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = song[columns.indexOf(projection[i])];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded; it has no state to set up.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
