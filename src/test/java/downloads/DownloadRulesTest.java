/*
 * Checks how SongDownload builds its file name and status text, how Utilities formats byte counts,
 * and which DataHelper rows getDownloadedSongs returns and in what order.
 */
package downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import actionn.Utilities;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrorex.DataHelper;
import support.AppRun;
import weltera.SongDownload;

/** The rules the downloads rest on: file names, sizes and status, and which rows count as downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty device, so the database has no rows from other tests.
        AppRun.freshDevice();
    }

    @Test
    public void fileNameAndStatus() {
        SongDownload song = new SongDownload();
        song.setTitle("My Song 2! (Live)");
        song.setInternalId(7);
        song.setProgress(45);
        song.setDataProgress(1536);
        song.setFileSize(3460300);

        // The internal id, a dash, then only the title's letters: "My Song 2! (Live)" loses its
        // spaces, the digit and the punctuation and becomes "MySongLive".
        assertEquals("7-MySongLive.mp3", song.getFileName());
        // 1536 / 1024 = 1.5 KB; 3460300 / 1048576 ≈ 3.30, shown as 3.3 MB.
        assertEquals("45% - 1.5 KB/3.3 MB", song.getStatusString());
        // Zero is shown in KB, while 500 stays in bytes.
        assertEquals("0 KB", Utilities.convertToStringRepresentation(0));
        assertEquals("500 B", Utilities.convertToStringRepresentation(500));
        assertEquals("1 KB", Utilities.convertToStringRepresentation(1024));
    }

    @Test
    public void downloadedSongsAreTheCompletedOnesInInsertionOrder() {
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        int first = add(db, "First");
        add(db, "Second");
        int third = add(db, "Third");
        assertTrue(db.getDownloadedSongs().isEmpty());

        // Rows are marked completed out of order, yet the result still follows insertion order.
        db.setSongField(third, "completed", "1");
        db.setSongField(first, "completed", "1");

        List<SongDownload> done = db.getDownloadedSongs();
        assertEquals(2, done.size());
        assertEquals("First", done.get(0).getTitle());
        assertEquals(first, done.get(0).getInternalId());
        assertEquals("Third", done.get(1).getTitle());
        assertTrue(done.get(1).isCompleted());
    }

    private static int add(DataHelper db, String title) {
        SongDownload song = new SongDownload();
        song.setTitle(title);
        // addSong returns the new row's id, which the tests use as the internal id.
        return (int) db.addSong(song);
    }
}
