/*
 * Caches face detection results for photos in one SQLite table, with one row per item_id.
 * insertUniquePhotoItem flattens a WDFaceResult into columns: the eye center goes in as two
 * numbers, and the face boxes go in as JSON text. queryUniquePhotoItem reads rows back through the
 * COLUMNS projection. A single shared instance owns the open helper, so all callers use the same
 * database.
 */
package com.zalrolix.fplib.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceDatabase {
    private FaceDbHelper helper;
    /**
     * Projection order for queries; code that reads the returned cursor by position depends on
     * this order.
     */
    private static final String[] COLUMNS = {
            "item_id",
            "eye_center_x",
            "eye_center_y",
            "faces",//json array
            "totalFace",//json obj
            "last_modify_time",
            "item_uri",
            "item_orientation"
    };
    private static FaceDatabase instance;

    private FaceDatabase(Context context) {
        helper = new FaceDbHelper(context);
    }

    /**
     * Creates the instance on the first call only; later calls return that instance and ignore the
     * context they pass.
     */
    public static synchronized FaceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FaceDatabase(context);
        }
        return instance;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryUniquePhotoItem(String selection, String[] selectionArgs, String orderBy) {
        return helper.getReadableDatabase().query("unique_photo_item", COLUMNS, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Uses replace, so a row with the same item_id is overwritten rather than duplicated. The
     * result is the row id, or -1 if the write fails.
     */
    public long insertUniquePhotoItem(Photo photo, String newItemId, WDFaceResult faceResult) {
        ContentValues values = new ContentValues();
        values.put("item_id", newItemId);
        if (faceResult.getEyeCenter() != null) {
            values.put("eye_center_x", faceResult.getEyeCenter().x);
            values.put("eye_center_y", faceResult.getEyeCenter().y);
        } else {
            // A missing eye center is stored as -2, the same no-center value the detector uses,
            // and not as the table default of -1.
            values.put("eye_center_x", -2);
            values.put("eye_center_y", -2);
        }

        values.put("last_modify_time", photo.latestmodifieditemstamp);
        values.put("item_uri", photo.path);
        values.put("item_orientation", 0);

        // The faces and totalFace columns are left out when there is nothing to store, so such
        // rows hold NULL there.
        if (faceResult.getAllFaces() != null && faceResult.getAllFaces().size() > 0) {
            JSONArray facesJsonArray = new JSONArray();
            for (WDFace face : faceResult.getAllFaces()) {
                JSONObject faceJson = face.toJSONObject();
                if (faceJson != null) facesJsonArray.put(faceJson);
            }
            values.put("faces", facesJsonArray.toString());
        }
        if (faceResult.getTotalFace() != null) {
            JSONObject totalFaceJson = faceResult.getTotalFace().toJSONObject();
            if (totalFaceJson != null) {
                values.put("totalFace", totalFaceJson.toString());
            }
        }

        return helper.getWritableDatabase().replace("unique_photo_item", null, values);

    }

    private class FaceDbHelper extends SQLiteOpenHelper {
        FaceDbHelper(Context context) {
            super(context, "fplib.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String createUniquePhotoItemTableSql = "CREATE TABLE IF NOT EXISTS " + "unique_photo_item" + " (" +
                    "item_id TEXT not null, " +
                    "last_modify_time long not null default 0, " +
                    "eye_center_x double not null default -1, " +
                    "eye_center_y double not null default -1, " +
                    "faces TEXT, " +//json array
                    "totalFace TEXT, " +//json obj
                    "item_uri TEXT, " +
                    "item_orientation integer not null default 0, " +
                    "PRIMARY KEY (item_id)" +
                    ");";

            db.execSQL(createUniquePhotoItemTableSql);
        }

        /**
         * Drops and recreates the table, so a version change throws away every cached row, and
         * photos must be detected again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String dropUniquePhotoItemTableSql = "DROP TABLE IF EXISTS " + "unique_photo_item" + ";";
            db.execSQL(dropUniquePhotoItemTableSql);
            String createUniquePhotoItemTableSql = "CREATE TABLE IF NOT EXISTS " + "unique_photo_item" + " (" +
                    "item_id TEXT not null, " +
                    "last_modify_time long not null default 0, " +
                    "eye_center_x double not null default -1, " +
                    "eye_center_y double not null default -1, " +
                    "faces TEXT, " +//json array
                    "totalFace TEXT, " +//json obj
                    "item_uri TEXT, " +
                    "item_orientation integer not null default 0, " +
                    "PRIMARY KEY (item_id)" +
                    ");";
            db.execSQL(createUniquePhotoItemTableSql);
        }
    }
}
