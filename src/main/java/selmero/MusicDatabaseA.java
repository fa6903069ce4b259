/*
 * Keeps playlists in an SQLite file "Music.db" with two tables: playlist_main holds each
 * playlist's id and title, and playlist holds songs tied to a playlist through PlistId.
 * getInstance hands out one shared helper, and each method opens the readable or writable database
 * when it is called. getPlaylist and getPlaylistSongs return open cursors that the caller must
 * close.
 */
package selmero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MusicDatabaseA extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Music.db";

    private static MusicDatabaseA instance;

    private MusicDatabaseA(Context context) {
        // 4 is the schema version; when it is higher than the version stored on the device,
        // onUpgrade runs.
        super(context, DATABASE_NAME, null, 4);
    }

    SQLiteDatabase database;


    /**
     * Synchronized, so concurrent first calls create a single instance; the context from the first
     * call is the one kept.
     */
    public static synchronized MusicDatabaseA getInstance(Context context) {

            if (instance == null) {
                instance = new MusicDatabaseA(context);
            }
            return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS playlist_main (_id INTEGER PRIMARY KEY AUTOINCREMENT ,PlaylistTitle TEXT);");
        database.execSQL("CREATE TABLE IF NOT EXISTS playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT ,PlistId INTEGER ,SongTitle TEXT, SongPath TEXT, SongDuration TEXT, SongType TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Both CREATE statements use IF NOT EXISTS, so existing tables and their rows are kept and
        // only missing tables are created.
        onCreate(database);
    }



    public void createPlaylist(String PlaylistTitle) {
        ContentValues values = new ContentValues(4);
        values.put("PlaylistTitle", PlaylistTitle);
        // The null-column argument lets an empty ContentValues still insert a row.
        getWritableDatabase().insert("playlist_main", "PlaylistTitle", values);
    }

    public void renamePlaylist(String _id, String PlaylistTitle) {
        ContentValues values = new ContentValues(1);
        values.put("PlaylistTitle", PlaylistTitle);
        getWritableDatabase().update("playlist_main", values, "_id=?", new String[]{_id});
    }

    public void addToPlaylist(int PlistId, String SongTitle, String SongPath, String SongDuration, String SongType) {
        ContentValues values = new ContentValues(4);
        values.put("PlistId", PlistId);
        values.put("SongTitle", SongTitle);
        values.put("SongPath", SongPath);
        values.put("SongDuration", SongDuration);
        values.put("SongType", SongType);
        getWritableDatabase().insert("playlist", "SongTitle", values);
    }

    /**
     * Only the playlist_main row is deleted; rows in playlist with that PlistId are not touched
     * here.
     */
    public void deletePlaylist(String id) {
        getWritableDatabase().delete("playlist_main", "_id=?", new String[]{id});
    }

    public void removeFromPlaylist(int id) {
        // The id is the song row's _id in the playlist table, not a playlist id.
        getWritableDatabase().delete("playlist", "_id=" + id, null);
    }


    public Cursor getPlaylist() {
        return getReadableDatabase().rawQuery("SELECT * from playlist_main ORDER BY _id DESC", null);
    }

    /**
     * Returns the highest playlist _id, which under AUTOINCREMENT is the most recently created
     * playlist.
     */
    public int getPlaylistTopId() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * from playlist_main ORDER BY _id DESC LIMIT 1", null);
        cursor.moveToFirst();
        // Throws if no playlist exists, since the cursor then has no first row.
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    public Cursor getPlaylistSongs(int PlistId) {
        return getReadableDatabase().rawQuery("SELECT * from playlist WHERE PlistId=" + PlistId + " ORDER BY _id DESC", null);
    }

    /**
     * Scans the playlist's songs and stops at the first row whose path equals songUrl; a playlist
     * with no songs yields false.
     */
    public boolean hasSongAlready(int PlistId, String songUrl) {

        boolean hasSong=false;
        Cursor cursor = getPlaylistSongs(PlistId);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){

                // Column 3 is SongPath, after _id, PlistId and SongTitle.
                String url=cursor.getString(3);
                if(url.equals(songUrl)){
                    hasSong = true;
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
            return hasSong;
        }

        cursor.close();
        return hasSong;
    }


}
