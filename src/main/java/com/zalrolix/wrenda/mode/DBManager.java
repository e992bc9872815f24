/*
 * Stores photo books, the photos placed in each book with their upload state, and cached
 * face-detection results per photo in one SQLite database on the device. A single shared instance
 * wraps a private SQLiteOpenHelper that creates or upgrades the three tables. Each public method
 * opens the database itself, so callers need no setup step. Query methods return open cursors,
 * while the upload lookup reads its own cursor and closes it.
 */
package com.zalrolix.wrenda.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {
    /**
     * Columns of unique_photo_item, used by index in inserts and in the schema. The schema
     * declares them in a different order, so only names, not positions, match the table.
     */
    private static final String[] uniquePhotoItemColumns = new String[]{"item_id", "eye_center_x", "eye_center_y", "faces", "totalFace", "last_modify_time", "item_uri", "item_orientation"};
    public static final String[] photoBookColumns = new String[]{"version", "uuid", "create_time", "last_modify_time", "hide", "type"};
    public static final String[] photoItemColumns = new String[]{"item_id", "book_uuid", "last_modify_time", "md5", "uploaded", "upload_completed_time"};
    public static final String[] photoItemKeyColumns = new String[]{"book_uuid", "item_id"};
    private DatabaseHelper dbHelper;

    private DBManager(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Nested holder class that builds the shared instance on the first getInstance call, using the
     * context from PurpleRainApp.getLastInstance().
     */
    private static class InstanceHolder {
        private static final DBManager instance = new DBManager(PurpleRainApp.getLastInstance());
    }

    public static DBManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Only writes a debug log line when the instance is garbage-collected.
     */
    protected void finalize() {
        Log.d("DBManager", "DbHelper closed!");
    }
    /**
     * A null selection returns every book. The caller owns the returned cursor and must close it.
     */
    public Cursor queryPhotoBook(String selection, String[] selectionArgs, String orderBy) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("photobook", photoBookColumns, selection, selectionArgs, null, null, orderBy);
        return cursor;
    }

    public long insertPhotoBook(ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID = db.insert("photobook", null, values);
        return rowID;
    }

    /**
     * Returns the number of rows changed, held in a long named rowID. Because uuid is the primary
     * key, the count is 0 or 1.
     */
    public long updatePhotoBook(String uuid, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID = db.update("photobook", values, "uuid= ?", new String[]{uuid});
        return rowID;
    }

    /**
     * Returns the number of rows deleted: 0 when no book has this uuid.
     */
    public long deletePhotoBook(String uuid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowNum = db.delete("photobook", "uuid = ?", new String[]{uuid});
        return rowNum;
    }

    public Cursor queryPhotoItem(String selection, String[] selectionArgs, String orderBy) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads only the key columns book_uuid and item_id. Use queryUploadedPhotoItemBookUIDS to
        // read upload state.
        Cursor cursor = db.query("photo_item", photoItemKeyColumns, selection, selectionArgs, null, null, orderBy);
        return cursor;
    }

    public long insertPhotoItem(String bookUUID, PhotoItem item) {

        ContentValues values = new ContentValues();
        values.put("book_uuid", bookUUID);
        values.put("item_id", item.getItemID());
        // The upload flag is stored as an integer, 1 or 0, matching the "uploaded= 1" filter in
        // queryUploadedPhotoItemBookUIDS.
        values.put("uploaded", Integer.valueOf((item.isUploadCompleted() ? 1 : 0)));
        values.put("last_modify_time", Long.valueOf(item.photoLatestModified));
        values.put("upload_completed_time", item.uploadTime);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // REPLACE works on the (item_id, book_uuid) key. Adding the same photo to the same book
        // again swaps out the old row, and md5, never set here, becomes null.
        long rowID = db.replace("photo_item", null, values);
        return rowID;

    }

    /**
     * Caches one photo's face-detection result under uniqueKey. A second call with the same key
     * replaces the earlier row.
     */
    public long insertUniquePhotoItem(Photo photo, String uniqueKey, WDFaceResult faceResult) {
        ContentValues values = new ContentValues();
        values.put(uniquePhotoItemColumns[0], uniqueKey);
        if (faceResult.getEyeCenter() != null) {
            values.put(uniquePhotoItemColumns[1], Float.valueOf(faceResult.getEyeCenter().x));
            values.put(uniquePhotoItemColumns[2], Float.valueOf(faceResult.getEyeCenter().y));
        } else {
            // Stores -2 when no eye center was found. This is distinct from the schema default of
            // -1, which a row only gets if the columns are left out.
            values.put(uniquePhotoItemColumns[1], Integer.valueOf(-2));
            values.put(uniquePhotoItemColumns[2], Integer.valueOf(-2));
        }
        values.put(uniquePhotoItemColumns[5], Long.valueOf(photo.latestmodifieditemstamp));
        values.put(uniquePhotoItemColumns[6], photo.path);
        values.put(uniquePhotoItemColumns[7], Integer.valueOf(photo.orientation));
        // The faces column is written only when at least one face exists. Faces whose toJSONObject
        // returns null are dropped, so two faces with one null give a one-element array.
        if (faceResult.getAllFaces() != null && faceResult.getAllFaces().size() > 0) {
            JSONArray array = new JSONArray();
            for (WDFace face : faceResult.getAllFaces()) {
                JSONObject json = face.toJSONObject();
                if (json != null) {
                    array.put(json);
                }
            }
            values.put(uniquePhotoItemColumns[3], array.toString());
        }
        if (faceResult.getTotalFace() != null) {
            JSONObject json = faceResult.getTotalFace().toJSONObject();
            if (json != null)
                values.put(uniquePhotoItemColumns[4], json.toString());

        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the new row ID, or -1 if the insert fails.
        long rowId = db.replace("unique_photo_item", null, values);
        return rowId;
    }

    public long deleteUniquePhotoItem(String key) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("unique_photo_item", uniquePhotoItemColumns[0] + " = ?", new String[]{key});
    }

    /**
     * Returns at most one entry: the first qualifying uploaded row in descending
     * upload_completed_time order, mapped from book uuid to that column's text. The result is
     * empty when no row qualifies.
     */
    public HashMap<String, String> queryUploadedPhotoItemBookUIDS(String itemID, Source source, Long installTimestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        HashMap<String, String> aheadID = new HashMap<String, String>();
        HashMap<String, String> uuids = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            // upload_completed_time is a TEXT column, so DESC sorts by string order, not by
            // number.
            cursor = db.query("photo_item", photoItemColumns, "item_id=? and uploaded= 1", new String[]{itemID}, null, null, "upload_completed_time DESC");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        String uuid = cursor.getString(1);
                        // Column 5 of photoItemColumns is upload_completed_time. The map value is
                        // that time, not the item ID.
                        String itemId = cursor.getString(5);
                        Long lastModified = cursor.getLong(2);
                        if (uuid != null && !uuid.isEmpty()) {
                            if (!uuids.keySet().contains(uuid)) {
                                if (source == Source.Local) {
                                    // For local photos, rows last modified before installTimestamp
                                    // are skipped. With installTimestamp 1000, a row at 999 is
                                    // passed over and a row at 1000 is taken. A null
                                    // installTimestamp throws on unboxing, and the inner catch
                                    // handles that row.
                                    if (lastModified >= installTimestamp) {
                                        uuids.put(uuid, itemId);
                                    } else {
                                        continue;
                                    }
                                    // aheadID is empty until the first accepted row, so the loop
                                    // always stops right after storing that row.
                                    if (aheadID.size() == 0) {
                                        aheadID.put(uuid, itemId);
                                        break;
                                    }
                                } else {
                                    uuids.put(uuid, itemId);
                                    if (aheadID.size() == 0) {
                                        aheadID.put(uuid, itemId);
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            PhotoBookLogger.log("DBManager", e.toString());
        } finally {
            // The cursor is closed on every path, including when the query itself throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return aheadID;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {


        DatabaseHelper(Context context) {
            // Version 6. Opening a database stored at a lower version runs onUpgrade.
            super(context, "photobook.db", (SQLiteDatabase.CursorFactory) null, 6);
        }

        public void onCreate(SQLiteDatabase db) {
            // CREATE TABLE IF NOT EXISTS lets onCreate run without error even if a table already
            // exists.
            db.execSQL("CREATE TABLE IF NOT EXISTS photobook (version TEXT, uuid TEXT PRIMARY KEY, create_time long not null default 0, last_modify_time long not null default 0, hide integer not null default 0, type integer not null default 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS photo_item (item_id TEXT not null, book_uuid TEXT not null, last_modify_time long not null default 0, md5 TEXT, uploaded integer not null default 0, upload_completed_time TEXT, PRIMARY KEY (item_id, book_uuid));");
            db.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item (" + uniquePhotoItemColumns[0] + " TEXT not null, " + uniquePhotoItemColumns[5] + " long not null default 0, " + uniquePhotoItemColumns[1] + " double not null default -1, " + uniquePhotoItemColumns[2] + " double not null default -1, " + uniquePhotoItemColumns[3] + " TEXT, " + uniquePhotoItemColumns[4] + " TEXT, " + uniquePhotoItemColumns[6] + " TEXT, " + uniquePhotoItemColumns[7] + " integer not null default 0, " +
                    "PRIMARY KEY (" + uniquePhotoItemColumns[0] + "));");
        }


        public void onUpgrade(SQLiteDatabase db, int oldDBVersion, int newDBVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS photo_item (item_id TEXT not null, book_uuid TEXT not null, last_modify_time long not null default 0, md5 TEXT, uploaded integer not null default 0, upload_completed_time TEXT, PRIMARY KEY (item_id, book_uuid));");
            // Dropping unique_photo_item on every upgrade discards all cached face results, which
            // are then rebuilt on later inserts. Photobook rows are left untouched, and photo_item
            // is created only if it is missing.
            db.execSQL("DROP TABLE IF EXISTS unique_photo_item;");
            db.execSQL("CREATE TABLE IF NOT EXISTS unique_photo_item (" + uniquePhotoItemColumns[0] + " TEXT not null, " + uniquePhotoItemColumns[5] + " long not null default 0, " + uniquePhotoItemColumns[1] + " double not null default -1, " + uniquePhotoItemColumns[2] + " double not null default -1, " + uniquePhotoItemColumns[3] + " TEXT, " + uniquePhotoItemColumns[4] + " TEXT, " + uniquePhotoItemColumns[6] + " TEXT, " + uniquePhotoItemColumns[7] + " integer not null default 0, " +
                    "PRIMARY KEY (" + uniquePhotoItemColumns[0] + "));");

        }
    }
}
