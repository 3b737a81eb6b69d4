package polis.app.callrecorder.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings table. Every value goes into SQL as a parameter.
 */
public class RecordingDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "recordings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "recordings";

    public RecordingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, number TEXT, note TEXT, path TEXT, date INTEGER,"
                + " favorite INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, upload_state INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues toValues(Recording recording) {
        ContentValues values = new ContentValues();
        values.put("name", recording.getName());
        values.put("number", recording.getNumber());
        values.put("note", recording.getNote());
        values.put("path", recording.getPath());
        values.put("date", recording.getDate());
        values.put("favorite", recording.getFavorite());
        values.put("locked", recording.getLocked());
        values.put("upload_state", recording.getUploadState());
        return values;
    }

    private List<Recording> query(String selection, String[] args) {
        List<Recording> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "date DESC");
        while (c.moveToNext()) {
            Recording r = new Recording(c.getString(c.getColumnIndexOrThrow("name")),
                    c.getString(c.getColumnIndexOrThrow("path")),
                    c.getLong(c.getColumnIndexOrThrow("date")));
            r.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            r.setNumber(c.getString(c.getColumnIndexOrThrow("number")));
            r.setNote(c.getString(c.getColumnIndexOrThrow("note")));
            r.setFavorite(c.getInt(c.getColumnIndexOrThrow("favorite")));
            r.setLocked(c.getInt(c.getColumnIndexOrThrow("locked")));
            r.setUploadState(c.getInt(c.getColumnIndexOrThrow("upload_state")));
            list.add(r);
        }
        c.close();
        return list;
    }

    /**
     * All recordings, newest first.
     */
    public List<Recording> getAllRecordings() {
        return query(null, null);
    }

    /**
     * The recording with this id, or null when it is gone.
     */
    public Recording getRecording(long id) {
        List<Recording> list = query("_id = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Recordings whose name, number or note contains the text, newest first.
     */
    public List<Recording> search(String text) {
        String like = "%" + text + "%";
        return query("name LIKE ? OR number LIKE ? OR note LIKE ?", new String[]{like, like, like});
    }

    /**
     * Inserts the recording and gives it its new id.
     */
    public long addRecording(Recording recording) {
        recording.setId(getWritableDatabase().insert(TABLE, null, toValues(recording)));
        return recording.getId();
    }

    public void updateRecording(Recording recording) {
        getWritableDatabase().update(TABLE, toValues(recording), "_id = ?",
                new String[]{String.valueOf(recording.getId())});
    }

    public void deleteRecording(Recording recording) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(recording.getId())});
    }
}
