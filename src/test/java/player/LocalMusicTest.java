/*
 * Drives the local music tab against the four files PlayerRun serves as device audio. It checks
 * the list and its search filter, playback started from a row, and the row menu that adds songs to
 * playlists. Each test starts from openLocalMusic, which prepares the device, binds the player
 * service and selects tab 3, so the fields hold that tab's page and list. Rows are read by asking
 * the adapter for a fresh view. Results are judged by the toasts actions leave and by the
 * service's current index and player state.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solranor.tubdymusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dralerix.MainActivity;
import selmero.MusicDatabaseA;
import selmero.PlayerService;
import support.AppRun;

/** The local music page: list, filter, playing from a row, and adding a row to a playlist. */
@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {

    /**
     * Bound just before the main screen starts, so tests can read its queue index and media player
     * directly.
     */
    private PlayerService service;
    private MainActivity main;
    private View page;
    private ListView list;

    @Before
    public void openLocalMusic() throws Exception {
        AppRun.freshDevice();
        PlayerRun.installAudio();
        service = AppRun.bindPlayerService();
        main = AppRun.startMainScreen().get();
        // Tab 3 is local music; the returned view is the list's parent, where the search box,
        // clear icon and empty label are looked up.
        page = PlayerRun.page(main, 3, R.id.localListView);
        list = (ListView) page.findViewById(R.id.localListView);
    }

    /**
     * Builds row i through the adapter with no recycled view, so the text comes from the adapter's
     * data rather than from laid-out children.
     */
    private String row(int i, int textId) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString();
    }

    private void filter(String text) {
        ((EditText) page.findViewById(R.id.searchInput)).setText(text);
        AppRun.idle();
    }

    /**
     * Returns the latest toast text, which is still an earlier action's if this click showed none.
     */
    private String click(int viewId) {
        main.findViewById(viewId).performClick();
        AppRun.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void more(int i) {
        list.getAdapter().getView(i, null, list).findViewById(R.id.moreIcon).performClick();
        AppRun.idle();
    }

    @Test
    public void listsDeviceAudioAndFilterNarrowsDropsDuplicateTitlesAndClearingRestores() {
        // Four rows, one per served file, both Alpha.mp3 copies included. Durations show as
        // minutes:seconds with no hour field, so 3723000 ms (3723 s) reads 62:03 and 125000 ms
        // reads 02:05.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Charlie.mp3", row(2, R.id.videoTitleTextView));
        assertEquals("62:03", row(2, R.id.videoTimingsTextView));
        assertEquals("02:05", row(0, R.id.videoTimingsTextView));

        // Matching ignores case, and only one of the two Alpha.mp3 rows remains; 02:05 shows it is
        // the 125000 ms file in /sdcard/Music, not the 90000 ms copy.
        filter("ALPHA");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("02:05", row(0, R.id.videoTimingsTextView));
        assertEquals(View.VISIBLE, page.findViewById(R.id.closeIcon).getVisibility());

        // With no match the list is hidden and the empty label is shown in its place.
        filter("zzz");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nothingHereTextView).getVisibility());

        // The clear icon empties the filter; all four rows, the list itself and a hidden empty
        // label must come back.
        page.findViewById(R.id.closeIcon).performClick();
        AppRun.idle();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.closeIcon).getVisibility());
        assertEquals("a filter without hits hid the list for good", View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.nothingHereTextView).getVisibility());
    }

    @Test
    public void tappingAFilteredRowPlaysTheWholeListFromItAndTheBarStepsPausesAndPlays() {
        filter("brav");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRun.idle();
        TextView title = (TextView) main.findViewById(R.id.titleTextView);
        assertEquals("Bravo.mp3", title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomLayout).getVisibility());
        // The filtered row 0 is Bravo, yet the index is 1, its place in the full four-song list,
        // so the queue is the whole list.
        assertEquals(1, service.currentIndex);
        assertTrue(service.mediaPlayer.isPlaying());

        // Next walks 1 to 2 to 3; at the last song it only toasts and keeps playing.
        click(R.id.nextBtn);
        assertEquals("Charlie.mp3", title.getText().toString());
        click(R.id.nextBtn);
        assertEquals(3, service.currentIndex);
        assertEquals("End of playlist or song.", click(R.id.nextBtn));
        assertEquals(3, service.currentIndex);
        assertTrue(service.mediaPlayer.isPlaying());

        // Three steps back from 3 reach 0 (Alpha); one more only toasts and leaves the index at 0.
        for (int i = 0; i < 3; i++) {
            click(R.id.prevBtn);
        }
        assertEquals("Alpha.mp3", title.getText().toString());
        assertEquals("Starting of playlist or song.", click(R.id.prevBtn));
        assertEquals(0, service.currentIndex);

        click(R.id.playPauseBtn);
        assertFalse(service.mediaPlayer.isPlaying());
        click(R.id.playPauseBtn);
        assertTrue(service.mediaPlayer.isPlaying());
    }

    @Test
    public void moreCreatesAPlaylistWhenNoneThenAddsToTheChosenOneButNeverTwice() {
        // With no playlists yet, the row menu opens the create dialog; confirming creates Road and
        // adds row 1 (Bravo) to it.
        more(1);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.titleInput)).setText("Road");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        MusicDatabaseA db = MusicDatabaseA.getInstance(main);
        int road = db.getPlaylistTopId();
        // Gym is made straight in the database, so the chooser now lists Gym at 0 and Road at 1.
        db.createPlaylist("Gym");
        int gym = db.getPlaylistTopId();

        // Bravo into Road again is refused and the chooser stays open; Bravo into Gym and Charlie
        // into Road are accepted.
        assertEquals("Already in playlist", choose(1, 1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Added to playlist", choose(1, 0));
        assertEquals("Added to playlist", choose(2, 1));

        // Road ends with two rows, Bravo and Charlie, so the refused add wrote nothing.
        Cursor songs = db.getPlaylistSongs(road);
        assertEquals(2, songs.getCount());
        songs.close();
        assertTrue(db.hasSongAlready(road, "/sdcard/Music/charlie.mp3"));
        assertTrue(db.hasSongAlready(gym, "/sdcard/Music/bravo.mp3"));
        assertFalse(db.hasSongAlready(gym, "/sdcard/Music/charlie.mp3"));
    }

    /** Taps the row's "more" and picks a playlist (newest first) in the dialog; returns the toast. */
    private String choose(int row, int playlist) {
        more(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the playlist ListView as its first child.
        ListView choices = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        choices.performItemClick(choices.getAdapter().getView(playlist, null, choices), playlist, 0);
        AppRun.idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
