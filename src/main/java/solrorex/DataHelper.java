/*
 * Stores download records in a SQLite file under the app's data directory, seeding it on first
 * construction by copying the bundled asset named database.sqlite. On its normal path each method
 * opens the database read-write, runs one statement (writes inside a transaction) and closes it
 * again, so no connection is kept between calls. Records live in table video: addSong creates one,
 * setSongField and deleteSong address it by integer id, and getSongById and getDownloadedSongs map
 * rows back into SongDownload objects.
 */
package solrorex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import weltera.SongDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DataHelper {

    Context mContext;
    public String databasePath = "";
    public String databaseName = "database.sqlite";
    public SQLiteDatabase database = null;
    public File databaseFile;

	public DataHelper(Context context){
        this.mContext = context;
        //avalia o caminho do banco de dados
        databasePath = "data/data/" +  context.getPackageName() + "/database.sqlite";
        this.databaseFile = new File(this.databasePath);

        // The asset copy happens only on first use; after that the existing file is kept, even if
        // it is older than the asset. A failed copy is removed, so the next use copies again.
        if (!databaseFile.exists())
			try {
				this.deployDataBase(databaseName, databasePath);
			} catch (IOException e) {
				e.printStackTrace();
				databaseFile.delete();
			}
	}

	/**
	 * Copies the asset byte for byte in 1 KB chunks until read reports no more data; an
	 * IOException propagates so the constructor can delete the partial file.
	 */
	private void deployDataBase(String databaseName, String tagertPath) throws IOException{
		InputStream myInput = this.mContext.getAssets().open(databaseName);
		OutputStream myOutput = new FileOutputStream(tagertPath);

		byte[] buffer = new byte[1024];
		int length;
	
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		myOutput.flush();
		myOutput.close();
		myInput.close();
	}


    /**
     * The new row starts with downloading 1, completed 0 and progress 0, so it stays out of
     * getDownloadedSongs until setSongField sets completed to 1; returns insert's row id.
     */
    public long addSong(SongDownload song){
        Log.d("ADD SONG", "SIM");
        ContentValues queryValues = new ContentValues();
        queryValues.put("sid", song.getId());
        queryValues.put("title", song.getTitle());
        queryValues.put("path", song.getPath());
        queryValues.put("duration", song.getDuration());
        queryValues.put("downloading", "1");
        queryValues.put("completed", "0");
        queryValues.put("progress", "0");

        Log.d("ADD SONG", queryValues.toString());
        return insert(queryValues, "video");
    }

    /**
     * Matches by internal id, e.g. internal id 7 builds the clause id = "7".
     */
    public boolean deleteSong(SongDownload song){
        return delete("video", "id = \""+song.getInternalId()+"\"");
    }

    /**
     * The transaction commits only if insert does not throw; otherwise id stays 0.
     * SQLiteDatabase.insert itself reports a failed insert by returning -1, so callers can see
     * either 0 or -1 on failure.
     */
    public long insert(ContentValues values, String tablename){
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        long id = 0;
        database.beginTransaction();
        try{
            id = database.insert(tablename, null, values);
            database.setTransactionSuccessful();
        }catch(Exception e){}
        database.endTransaction();
        database.close();

        return id;
    }

    /**
     * Returns true only when at least one row changed; a thrown error rolls back and reads as
     * false.
     */
    public boolean update(ContentValues values, String tablename, String where){
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        int count = 0;
        database.beginTransaction();
        try{
            count = database.update(tablename, values, where, null);
            database.setTransactionSuccessful();
        }catch(Exception e){}
        database.endTransaction();
        database.close();

        return count > 0;
    }

    /**
     * Same pattern as update: true only when at least one row was removed.
     */
    public boolean delete(String tablename, String where){
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        int count = 0;
        database.beginTransaction();
        try{
            count = database.delete(tablename, where, null);
            database.setTransactionSuccessful();
        }catch(Exception e){}
        database.endTransaction();
        database.close();

        return count > 0;
    }

    /**
     * Writes one column of the row with that id as a string; e.g. (7, "completed", "1") is how
     * publishComplete marks a download finished.
     */
    public boolean setSongField(int id, String field, String value){
        ContentValues cv = new ContentValues();
        cv.put(field, value);

        return update(cv, "video", "id = \""+id+"\"");
    }

    /**
     * Returns null when no row matches, otherwise the first row mapped to a SongDownload: sid
     * becomes the track id, id the internal id, and 1 in completed or downloading reads as true,
     * any other value false.
     */
    public SongDownload getSongById(int id){
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        String query = "SELECT * FROM video WHERE id = "+id+";";
        Cursor cursor = database.rawQuery(query, null);
        SongDownload entity = null;
        if(cursor == null || cursor.getCount() == 0){
            cursor.close();
            database.close();
            entity = null;
        }else{
            cursor.moveToFirst();
            entity = new SongDownload();
            entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            entity.setId(cursor.getInt(cursor.getColumnIndex("sid")));
            entity.setInternalId(cursor.getInt(cursor.getColumnIndex("id")));
            entity.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            entity.setCompleted(cursor.getInt(cursor.getColumnIndex("completed")) == 1);
            entity.setDownloading(cursor.getInt(cursor.getColumnIndex("downloading")) == 1);
            entity.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
            cursor.close();
            database.close();
        }

        return entity;
    }

    /**
     * Lists only rows with completed = 1, ascending by id, and returns an empty list rather than
     * null when there are none; each row is mapped as in getSongById.
     */
    public ArrayList<SongDownload> getDownloadedSongs(){
        ArrayList<SongDownload> dataList = new ArrayList<SongDownload>();
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
	    String query = "SELECT * FROM video WHERE completed = 1 ORDER BY id ASC;";
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null || cursor.getCount() == 0){
            cursor.close();
			database.close();
			return dataList;
		}
        cursor.moveToFirst();
        do{
            SongDownload entity = new SongDownload();
            entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            entity.setId(cursor.getInt(cursor.getColumnIndex("sid")));
            entity.setInternalId(cursor.getInt(cursor.getColumnIndex("id")));
            entity.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            entity.setCompleted(cursor.getInt(cursor.getColumnIndex("completed")) == 1);
            entity.setDownloading(cursor.getInt(cursor.getColumnIndex("downloading")) == 1);
            entity.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
            dataList.add(entity);
        }while(cursor.moveToNext());
        cursor.close();
        database.close();
        Log.d("ThangTB", "query: "+query);
        return dataList;
    }
}
