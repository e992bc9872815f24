/*
 * Keeps layout templates and their sentiment entries in a local SQLite database, with template
 * rows in templatetable keyed by template id plus version and sentiment rows in sentiment_table
 * keyed by template id plus key. A template row stores the template's JSON together with copies of
 * the fields the SQL filters on, and parseTemplateFromCursor rebuilds a LayoutTemplate from that
 * JSON before overwriting those fields from the columns. Writers look up an existing row first and
 * insert only when none is found, while the update methods fall back to inserting. The filtered
 * file-name queries join each template id to its highest version whose flag is 0, filter that row,
 * then reorder the names with the sorted map held by LayoutTemplateManager. onUpgrade adds
 * whatever columns an older schema version lacks, or drops and recreates both tables for any other
 * version pair.
 */
package com.zalrolix.wrenda.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Only onUpgrade uses this tag, when it logs a failed migration.
     */
    private static String TAG = TemplateDatabaseHelper.class.getSimpleName();
    protected static String DATABASE_NAME = "template.db";
    protected static String SENTIMENT_TABLE_NAME = "sentiment_table";
    /**
     * parseSentimentFromCursor reads columns 0 to 4 by position, so any query passed to it must
     * project these names in this exact order; querySentimentsByTemplateID and querySentiment both
     * pass this array as the projection.
     */
    protected final static String[] SENTIMENT_COLUMNS = new String[] {"templateId","sentiment_key","is_hidden","is_default","sort_index"};

    /**
     * The two BOOLEAN columns are stored by SQLite as integers 0 or 1, which is why
     * parseSentimentFromCursor compares them with 1.
     */
    private final String CREATE_SENTIMENT_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + SENTIMENT_TABLE_NAME + " ("
                    + SENTIMENT_COLUMNS[0] + " " + "TEXT, "
                    + SENTIMENT_COLUMNS[1] + " " + "TEXT, "
                    + SENTIMENT_COLUMNS[2] + " " + "BOOLEAN NOT NULL DEFAULT 0,"
                    + SENTIMENT_COLUMNS[3] + " " + "BOOLEAN NOT NULL DEFAULT 0,"
                    + SENTIMENT_COLUMNS[4] + " " + "INT not null default 0"
                    + ");";

    private final String DROP_SENTIMENT_TABLE_SQL =
            "DROP TABLE IF EXISTS " + SENTIMENT_TABLE_NAME + ";";

    protected static String TEMPLATE_TABLE_NAME = "templatetable";
    /**
     * In a table built by onCreate, the first ten names here sit at the same positions as in the
     * table, with sortOrder placed after category. Because of that, a SELECT * or t1.* cursor can
     * be read by position for indexes 0 to 9 (fileName at 2, flag at 4, templatefile at 6). Later
     * columns shift by one in such cursors, so they are looked up by name.
     */
    protected static final String[] TEMPLATE_COLUMNS = new String[]{"templateId","templateVersion", "fileName","photoCount","flag","type","templatefile","position","relatedTemplateId","category","hidden","rear_cover_template_id","manual_hide","template_shape"};

    /**
     * flag is NOT NULL with no default, so every insert must supply it; the insert methods fill it
     * from getDelteFlag. sortOrder gets 999 when an insert leaves it out.
     */
    private final String CREATE_TEMPLATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + TEMPLATE_TABLE_NAME + " ("
                    + TEMPLATE_COLUMNS[0]  + " " + "TEXT, "
                    + TEMPLATE_COLUMNS[1] + " " + "INT not null default 1, "
                    + TEMPLATE_COLUMNS[2] + " " + "TEXT, "
                    + TEMPLATE_COLUMNS[3] + " " + "INT not null default 1, "
                    + TEMPLATE_COLUMNS[4] + " " + "BOOLEAN NOT NULL" + ","
                    + TEMPLATE_COLUMNS[5] + " " + "INT not null default 0" + ","
                    + TEMPLATE_COLUMNS[6] + " " + "TEXT" + ","
                    + TEMPLATE_COLUMNS[7] + " " + "INT" + ","
                    + TEMPLATE_COLUMNS[8] + " " + "TEXT" + ","
                    + TEMPLATE_COLUMNS[9] + " " + "INT" + ", "
                    + "sortOrder" + " " + "INT DEFAULT 999, "
                    + TEMPLATE_COLUMNS[10] + " " + "BOOLEAN NOT NULL DEFAULT 0,"
                    + TEMPLATE_COLUMNS[11] + " " + "TEXT DEFAULT NULL , "
                    + TEMPLATE_COLUMNS[12] + " " + "BOOLEAN NOT NULL DEFAULT 0, "
                    + TEMPLATE_COLUMNS[13] + " " + "INT not null default 0"
                    + ");";

    private final String DROP_TEMPLATE_TABLE_SQL =
            "DROP TABLE IF EXISTS " + TEMPLATE_TABLE_NAME + ";";

    /**
     * This is also applied to sentiment_table in querySentimentsByTemplateID, which works because
     * both tables name their first column templateId.
     */
    private final String WHERE_TEMPLATE_ID = TEMPLATE_COLUMNS[0] + "=? ";
    /**
     * The two placeholders are bound in the order template id, then version.
     */
    private final String WHERE_TEMPLATE_ID_AND_VERSION = TEMPLATE_COLUMNS[0] + "=? And " + TEMPLATE_COLUMNS[1] + " =? ";

    /**
     * Each statement adds a single column. SQLite rejects ADD COLUMN for a column that already
     * exists, so each one may run only on a schema that lacks that column, which the version
     * checks in onUpgrade select.
     */
    private final String ADD_TEMPLATEFILE_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[6] + " TEXT";
    private final String ADD_POSITION_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[7] + " INT";
    private final String ADD_RELATED_TEMPLATE_ID_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[8] + " TEXT";
    private final String ADD_CATEGORY_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[9] + " INT";
    /**
     * Existing rows receive the same 999 default that the CREATE statement declares for new
     * tables.
     */
    private final String ADD_SORT_ORDER_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + "sortOrder" + " INT DEFAULT 999";
    /**
     * Rows already present before this column is added read 0, the same value the CREATE statement
     * gives.
     */
    private final String ADD_HIDDEN_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[10] + " BOOLEAN DEFAULT 0";
    private final String ADD_REAR_COVER_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[11] + " TEXT DEFAULT NULL";
    private final String ADD_MANUAL_HIDE_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[12] + " BOOLEAN DEFAULT 0";
    private final String ADD_TEMPLATE_SHAPE_COLUMN_SQL = "ALTER TABLE " + TEMPLATE_TABLE_NAME + " ADD COLUMN " + TEMPLATE_COLUMNS[13] + " INT DEFAULT 0";


    public TemplateDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares 8 with the version stored in the file and calls onUpgrade when
        // the stored one is lower. Every branch in onUpgrade tests newVersion == 8, so raising
        // this number without changing onUpgrade sends every upgrade to the drop-and-recreate
        // branch.
        super(context, DATABASE_NAME, null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file has no tables yet, and again from the fallback branch of
        // onUpgrade once both tables have been dropped.
        db.execSQL(CREATE_TEMPLATE_TABLE_SQL);
        db.execSQL(CREATE_SENTIMENT_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Each branch begins at the stored version and applies only the additions that version
            // lacks, in the same order the CREATE statement lists the columns. From version 1 that
            // means seven ALTERs, then the sentiment table, then two more ALTERs. From version 5
            // it means only the sentiment table plus manual_hide and template_shape.
            if (oldVersion == 1 && newVersion==8) {
                db.execSQL(ADD_TEMPLATEFILE_COLUMN_SQL);
                db.execSQL(ADD_POSITION_COLUMN_SQL);
                db.execSQL(ADD_RELATED_TEMPLATE_ID_COLUMN_SQL);
                db.execSQL(ADD_CATEGORY_COLUMN_SQL);
                db.execSQL(ADD_SORT_ORDER_COLUMN_SQL);
                db.execSQL(ADD_HIDDEN_COLUMN_SQL);
                db.execSQL(ADD_REAR_COVER_COLUMN_SQL);
                // sentiment
                db.execSQL(CREATE_SENTIMENT_TABLE_SQL);
                db.execSQL(ADD_MANUAL_HIDE_COLUMN_SQL);
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else if (oldVersion == 2 && newVersion==8) {
                db.execSQL(ADD_POSITION_COLUMN_SQL);
                db.execSQL(ADD_RELATED_TEMPLATE_ID_COLUMN_SQL);
                db.execSQL(ADD_CATEGORY_COLUMN_SQL);
                db.execSQL(ADD_SORT_ORDER_COLUMN_SQL);
                db.execSQL(ADD_HIDDEN_COLUMN_SQL);
                db.execSQL(ADD_REAR_COVER_COLUMN_SQL);
                // sentiment
                db.execSQL(CREATE_SENTIMENT_TABLE_SQL);
                db.execSQL(ADD_MANUAL_HIDE_COLUMN_SQL);
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else if (oldVersion == 3 && newVersion==8) {
                db.execSQL(ADD_SORT_ORDER_COLUMN_SQL);
                db.execSQL(ADD_HIDDEN_COLUMN_SQL);
                db.execSQL(ADD_REAR_COVER_COLUMN_SQL);
                // sentiment
                db.execSQL(CREATE_SENTIMENT_TABLE_SQL);
                db.execSQL(ADD_MANUAL_HIDE_COLUMN_SQL);
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else if (oldVersion == 4 && newVersion==8) {
                db.execSQL(ADD_HIDDEN_COLUMN_SQL);
                db.execSQL(ADD_REAR_COVER_COLUMN_SQL);
                // sentiment
                db.execSQL(CREATE_SENTIMENT_TABLE_SQL);
                db.execSQL(ADD_MANUAL_HIDE_COLUMN_SQL);
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else if (oldVersion == 5 && newVersion==8) {
                db.execSQL(CREATE_SENTIMENT_TABLE_SQL);
                db.execSQL(ADD_MANUAL_HIDE_COLUMN_SQL);
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else if (oldVersion == 6 && newVersion==8) {
                db.execSQL(ADD_MANUAL_HIDE_COLUMN_SQL);
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else if (oldVersion == 7 && newVersion==8) {
                db.execSQL(ADD_TEMPLATE_SHAPE_COLUMN_SQL);
            } else { // clear all tables and create it
                // Both drops use IF EXISTS, so a file that never had the sentiment table still
                // reaches onCreate. Every stored template and sentiment is lost on this path.
                db.execSQL(DROP_TEMPLATE_TABLE_SQL);
                db.execSQL(DROP_SENTIMENT_TABLE_SQL);
                onCreate(db);
            }
        } catch (Exception e) {
            // When any statement fails, the rest of that branch is skipped and the error is only
            // logged. onUpgrade then returns normally, and SQLiteOpenHelper records the new
            // version anyway.
            PhotoBookLogger.log(TAG, e.toString());
        }
    }

    /**
     * The version arrives as a string and is compared against the INT column. SQLite applies the
     * column's numeric affinity to the bound text, so "3" matches a stored 3.
     */
    public boolean DeleteTemplateFromDB(String templateID, String templateVersion) {
        boolean deleteSuccess = false;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The result is true only when exactly one row was removed. If two rows shared the
            // same id and version, both are deleted and false is returned.
            deleteSuccess = db.delete(TEMPLATE_TABLE_NAME, TEMPLATE_COLUMNS[0] + "=? and " + TEMPLATE_COLUMNS[1] + "=?", new String[]{templateID,templateVersion})  == 1;
        }catch(Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
        return deleteSuccess;
    }

    /**
     * Unlike InsertTemplateToDB, the slot count, type, position, category and related id come from
     * the parameters rather than from the template. Flag, JSON, sortOrder, hidden, manual hide,
     * shape and rear cover are still read from the template.
     */
    public boolean InsertTemplateInfoToDB(String templateID,int templateVersion, int slotCount, int type, int position,int category,String relatedTemplateID, LayoutTemplate template) {
        boolean bSuccess = false;
        try {
            // The table has no unique key, so this lookup is what keeps a second row with the same
            // id and version from being written. A non-null file name means a row already exists,
            // and nothing is inserted.
            String templateUID = queryTempalteByUID(templateID,String.valueOf(templateVersion));

            SQLiteDatabase db = this.getWritableDatabase();
            if (templateUID == null) {
                ContentValues values = new ContentValues();
                values.put(TEMPLATE_COLUMNS[0],templateID);
                values.put(TEMPLATE_COLUMNS[1],templateVersion);
                // fileName is built as id, a dot, then version; for example id "abc" at version 3
                // gives "abc.3". This is the value the UID queries return and the format
                // querTemplateFromDB splits back apart.
                values.put(TEMPLATE_COLUMNS[2], templateID + "." + String.valueOf(templateVersion));
                values.put(TEMPLATE_COLUMNS[3], slotCount);
                values.put(TEMPLATE_COLUMNS[4],template.getDelteFlag());
                values.put(TEMPLATE_COLUMNS[5],type);
                values.put(TEMPLATE_COLUMNS[6], template.toJSONString());
                // When the value is empty, the column is left out and keeps its NULL default, and
                // parseTemplateFromCursor then reads a null related id.
                if (!TextUtils.isEmpty(relatedTemplateID))
                    values.put(TEMPLATE_COLUMNS[8],relatedTemplateID);
                values.put(TEMPLATE_COLUMNS[7],position);
                values.put(TEMPLATE_COLUMNS[9],category);
                values.put("sortOrder",template.getSortOrder());
                values.put(TEMPLATE_COLUMNS[10],template.isHidden());
                values.put(TEMPLATE_COLUMNS[12],template.isManualHide());
                values.put(TEMPLATE_COLUMNS[13],template.getTemplateShape());
                if (!TextUtils.isEmpty(template.getRearCoverID()))
                    values.put(TEMPLATE_COLUMNS[11],template.getRearCoverID());
                // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
                long rowID = db.insert(TEMPLATE_TABLE_NAME, null, values);

                int nFailed = -1;
                if (rowID < nFailed)
                    bSuccess = false;
                else if (rowID == -1)
                    bSuccess = false;
                else
                    bSuccess = true;
                bSuccess = true;
            }
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
        return bSuccess;
    }

    /**
     * Every column is filled from the template's own getters. The row is written only when
     * queryTempalteByUID finds no row with this id and version.
     */
    public boolean InsertTemplateToDB(LayoutTemplate template) {
        boolean bSuccess = false;
        try {
            // The version is passed as a string because selection arguments are strings; numeric
            // affinity on templateVersion makes it compare as a number.
            String templateUID = queryTempalteByUID(template.getTemplateID(),String.valueOf(template.getCurrentVersion()));

            SQLiteDatabase db = this.getWritableDatabase();
            if (templateUID == null) {
                ContentValues values = new ContentValues();
                values.put(TEMPLATE_COLUMNS[0],template.getTemplateID());
                values.put(TEMPLATE_COLUMNS[1],template.getCurrentVersion());
                values.put(TEMPLATE_COLUMNS[2], template.getTemplateID() + "." + String.valueOf(template.getCurrentVersion()));
                values.put(TEMPLATE_COLUMNS[3], template.getSlotCount());
                values.put(TEMPLATE_COLUMNS[4],template.getDelteFlag());
                values.put(TEMPLATE_COLUMNS[5],template.getLayoutType());
                values.put(TEMPLATE_COLUMNS[6],template.toJSONString());
                if (!TextUtils.isEmpty(template.getRelatedTemplateId()))
                    values.put(TEMPLATE_COLUMNS[8],template.getRelatedTemplateId());
                values.put(TEMPLATE_COLUMNS[7],template.getPosition());
                values.put(TEMPLATE_COLUMNS[9],template.getCategory());
                values.put("sortOrder",template.getSortOrder());
                values.put(TEMPLATE_COLUMNS[10],template.isHidden());
                values.put(TEMPLATE_COLUMNS[12],template.isManualHide());
                values.put(TEMPLATE_COLUMNS[13],template.getTemplateShape());
                if (!TextUtils.isEmpty(template.getRearCoverID()))
                    values.put(TEMPLATE_COLUMNS[11],template.getRearCoverID());
                long rowID = db.insert(TEMPLATE_TABLE_NAME, null, values);

                int nFailed = -1;
                if (rowID < nFailed)
                    bSuccess = false;
                else if (rowID == -1)
                    bSuccess = false;
                else
                    bSuccess = true;
            }
            bSuccess = true;
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * If no row exists for the id and version, this delegates to InsertTemplateToDB and returns
     * its result. Otherwise it rewrites the matching rows column by column.
     */
    public boolean UpdateTemplateToDB(LayoutTemplate template) {
        boolean bSuccess = false;
        try {
            String templateUID = queryTempalteByUID(template.getTemplateID(),String.valueOf(template.getCurrentVersion()));

            SQLiteDatabase db = this.getWritableDatabase();
            if (templateUID == null) {
                return InsertTemplateToDB(template);
            }

            ContentValues values = new ContentValues();

            values.put(TEMPLATE_COLUMNS[0],template.getTemplateID());
            values.put(TEMPLATE_COLUMNS[1],template.getCurrentVersion());
            values.put(TEMPLATE_COLUMNS[2], template.getTemplateID() + "." + String.valueOf(template.getCurrentVersion()));
            values.put(TEMPLATE_COLUMNS[3], template.getSlotCount());
            values.put(TEMPLATE_COLUMNS[4],template.getDelteFlag());
            values.put(TEMPLATE_COLUMNS[5],template.getLayoutType());
            values.put(TEMPLATE_COLUMNS[6],template.toJSONString());
            // relatedTemplateId and rear_cover_template_id are only put when non-empty. An empty
            // value in the template therefore leaves the stored value in place instead of clearing
            // it.
            if (!TextUtils.isEmpty(template.getRelatedTemplateId()))
                values.put(TEMPLATE_COLUMNS[8],template.getRelatedTemplateId());
            values.put(TEMPLATE_COLUMNS[7],template.getPosition());
            values.put(TEMPLATE_COLUMNS[9],template.getCategory());
            values.put("sortOrder",template.getSortOrder());
            values.put(TEMPLATE_COLUMNS[10],template.isHidden());
            values.put(TEMPLATE_COLUMNS[12],template.isManualHide());
            values.put(TEMPLATE_COLUMNS[13],template.getTemplateShape());
            if (!TextUtils.isEmpty(template.getRearCoverID()))
                values.put(TEMPLATE_COLUMNS[11],template.getRearCoverID());

            // update returns the number of rows it changed, not a row id.
            long rowID = db.update(TEMPLATE_TABLE_NAME,values,TEMPLATE_COLUMNS[0] + " = ? AND " + TEMPLATE_COLUMNS[1] + " = ?",
                    new String[]{template.getTemplateID(), String.valueOf(template.getCurrentVersion())});

            int nFailed = -1;
            if (rowID < nFailed)
                bSuccess = false;
            else if (rowID == -1)
                bSuccess = false;
            else
                bSuccess = true;
            bSuccess = true;
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
        return bSuccess;
    }

    /**
     * Only the templatefile JSON is rewritten. Position, category, flag and the other columns keep
     * their stored values, and a missing row is inserted whole instead. Any exception makes the
     * method return false.
     */
    public boolean updateTemplateJsonToDB(LayoutTemplate template) {
        SQLiteDatabase db = this.getReadableDatabase();
        int result = -1;
        try {
            String templateUID = queryTempalteByUID(template.getTemplateID(),String.valueOf(template.getCurrentVersion()));
            if (templateUID == null) {
                return InsertTemplateToDB(template);
            }
            ContentValues values = new ContentValues();
            values.put(TEMPLATE_COLUMNS[6],template.toJSONString());
            result = db.update(TEMPLATE_TABLE_NAME, values, TEMPLATE_COLUMNS[0] + " = ? AND " + TEMPLATE_COLUMNS[1] + " = ?",
                    new String[]{template.getTemplateID(), String.valueOf(template.getCurrentVersion())});
        } catch (Exception e) {
            return false;
        }
        return result != -1;
    }

    /**
     * The UID must be "id.version", split at the first dot. "abc.03" looks up id "abc" with
     * version "3", because Integer.valueOf drops the leading zero. "abc.3.json", "a.b.3", a UID
     * with no dot, or null all throw inside the try block and return null.
     */
    public LayoutTemplate querTemplateFromDB(String templateUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        LayoutTemplate template = null;
        Cursor c = null;
        try {
            String templateID = templateUID.substring(0, templateUID.indexOf("."));
            String version = String.valueOf(Integer.valueOf(templateUID.substring(templateUID.indexOf(".") + 1, templateUID.length())));
            // The projection appends sortOrder after the fourteen TEMPLATE_COLUMNS, so positions 0
            // to 13 follow the array and the positional reads in parseTemplateFromCursor line up.
            // The first row that parses to a non-null template is returned.
            c = db.query(TEMPLATE_TABLE_NAME, withSortOrder(), WHERE_TEMPLATE_ID_AND_VERSION, new String[]{templateID,version}, null, null,TEMPLATE_COLUMNS[0] + " DESC");
            if (c!=null){
                while (c.moveToNext()) {
                    template = parseTemplateFromCursor(c);
                    if (template!=null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            PhotoBookLogger.log(e.toString());
        } finally {
            if (c != null)
                c.close();
        }
        return template;
    }

    /**
     * Arrays.copyOf returns a new array, so the shared static TEMPLATE_COLUMNS is never extended.
     * The result has fifteen entries, with sortOrder at index 14.
     */
    private static String[] withSortOrder() {
        String[] columns = Arrays.copyOf(TEMPLATE_COLUMNS, TEMPLATE_COLUMNS.length + 1);
        columns[TEMPLATE_COLUMNS.length] = "sortOrder";
        return columns;
    }

    /**
     * Columns 4 and 6 to 9 are read by position, so the result depends on the column layout of
     * the cursor passed in; sortOrder, manual_hide and template_shape are looked up by name instead.
     */
    private LayoutTemplate parseTemplateFromCursor(Cursor c) {
        // A null or empty JSON column makes the method return null, and each caller treats that as
        // a row to skip.
        String jsonFile = c.getString(6);
        int position = !c.isNull(7) ? c.getInt(7) : 0;
        String relatedID = !c.isNull(8) ? c.getString(8) : null;
        int category = !c.isNull(9) ? c.getInt(9) : 0;
        int sortOrderIndex = c.getColumnIndex("sortOrder");
        // Yields -1 when the cursor lacks a sortOrder column or the value is NULL, rather than the
        // table default 999.
        int sordOrder = sortOrderIndex != -1 && !c.isNull(sortOrderIndex) ? c.getInt(sortOrderIndex) : -1;
        // Any stored value other than 1, including 0, reads as false.
        boolean delteFlag = c.getInt(4) == 1; // 0 or 1, false or true
        if (jsonFile!=null&&!jsonFile.isEmpty()){
            try {
                JSONObject jsonObject = new JSONObject(jsonFile);
                // The template is built from the JSON, then the column values overwrite flag,
                // manual hide, shape, related id, position, category and sortOrder. For those
                // fields the columns win over the JSON, while hidden and rear cover come from the
                // JSON alone.
                LayoutTemplate template = new LayoutTemplate(jsonObject);
                template.setDelteFlag(delteFlag);
                // getColumnIndex returns -1 for a missing column. The cursors passed in here, from
                // withSortOrder projections and SELECT *, all include manual_hide and
                // template_shape.
                template.setManualHide(c.getInt(c.getColumnIndex(TEMPLATE_COLUMNS[12])) == 1);
                template.setTemplateShape(c.getInt(c.getColumnIndex(TEMPLATE_COLUMNS[13])));
                template.setRelatedTemplateId(relatedID);
                template.setPosition(position);
                template.setCategory(category);
                template.setSortOrder(sordOrder);
                return template;
            } catch (JSONException e) {
                // Malformed JSON is reported through PhotoBookLogger, and the method falls through
                // to return null.
                PhotoBookLogger.sendExceptionToGA(e);
            }
        }
        return null;
    }

    /**
     * Any version suffix in the UID is ignored; everything before the first dot, or the whole
     * string when there is no dot, is used as the id. Rows with flag 1 or manual_hide 1 are
     * excluded, and the highest remaining version wins. For example, with v2 flagged, v3 plain and
     * v4 manually hidden, v3 is returned.
     */
    public LayoutTemplate queryLatestTemplateFromDB(String templateUID) {
        SQLiteDatabase db = this.getReadableDatabase();
        LayoutTemplate template = null;
        Cursor c = null;
        try {
            String templateID = templateUID.indexOf(".") != -1 ? templateUID.substring(0, templateUID.indexOf(".")) : templateUID;
            c = db.query(TEMPLATE_TABLE_NAME, withSortOrder(), TEMPLATE_COLUMNS[0] + " = ? AND " + TEMPLATE_COLUMNS[4] + " = 0 AND " + TEMPLATE_COLUMNS[12] + " = 0", new String[]{templateID}, null, null,TEMPLATE_COLUMNS[1] + " DESC");
            // Only the first row is parsed. If its JSON is empty, null is returned without trying
            // the next lower version.
            if (c!=null && c.moveToNext()) {
                template = parseTemplateFromCursor(c);
            }
        } catch (Exception e) {
            PhotoBookLogger.log(e.toString());
        } finally {
            if (c != null)
                c.close();
        }
        return template;
    }

    /**
     * Returns the fileName of the first row matching the id and version, or null when there is
     * none or the query throws. The writers treat null as meaning no row exists.
     */
    public String queryTempalteByUID(String templateID,String templateVersion) {
        SQLiteDatabase db = this.getReadableDatabase();
        String fileName = null;
        Cursor c = null;
        try {
            c = db.query(TEMPLATE_TABLE_NAME, TEMPLATE_COLUMNS, WHERE_TEMPLATE_ID_AND_VERSION, new String[]{templateID,templateVersion}, null, null,TEMPLATE_COLUMNS[0] + " DESC");
            if (c!=null && c.moveToNext()) {
                fileName = c.getString(2);
            }
        } catch (Exception e) {
            PhotoBookLogger.log(e.toString());
        } finally {
            if (c != null)
                c.close();
        }
        return fileName;
    }
    // for filtering out the duplicated items
    public ArrayList<String> queryAllTemplateUIDsFromDB() {
        // Every row is included, whatever its flag, hidden state or version. Duplicates are
        // removed by a linear contains check on each row.
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String searchQuery = "SELECT * from " + TEMPLATE_TABLE_NAME;
            c = db.rawQuery(searchQuery, new String[] {});
            while (c.moveToNext()) {
                String templateUID = c.getString(2);
                // Lowercasing and stripping ".json" mean "ABC.3.json" and "abc.3" both become
                // "abc.3" and are kept once. A NULL fileName makes toLowerCase throw, and the
                // outer catch then ends the scan, returning the UIDs gathered up to that row.
                templateUID = templateUID.toLowerCase().replace(".json", "");
                try {
                    if (templateUID != null && !templateUID.isEmpty() && !templateUIDs.contains(templateUID))
                        templateUIDs.add(templateUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templateUIDs;
    }

    /**
     * Without an ORDER BY, rows come back in SQLite's scan order, and the first row seen for each
     * getTemplateUID value is the one kept. Flagged rows and rows whose JSON is empty or invalid
     * are skipped.
     */
    public ArrayList<LayoutTemplate> queryAllTemplatesFromDB() {
        ArrayList<LayoutTemplate> templates = new ArrayList<>();
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String searchQuery = "SELECT * from " + TEMPLATE_TABLE_NAME;
            c = db.rawQuery(searchQuery, new String[] {});
            while (c.moveToNext()) {
                try {
                    // The inner catch lets a row that throws be skipped while the scan carries on
                    // with the next one.
                    LayoutTemplate template = parseTemplateFromCursor(c);
                    if (template!=null && !template.getDelteFlag() && !templateUIDs.contains(template.getTemplateUID())) {
                        templateUIDs.add(template.getTemplateUID());
                        templates.add(template);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templates;
    }

    // Query sorted templateIDs at once, by using cached HashMap
    // query all the valid UID from db, not contains hidden, deleted, pending-deleted templates
    ArrayList<String> queryTemplateIDsByPositionAndShape(int shape, int position) {
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] selectionArgs;
            String rawQuery;
            // A position of -1 drops the position condition, and both branches fix category to
            // "1". The subquery keeps rows with flag 0, groups them by id and takes the highest
            // version, so if v5 is flagged and v4 is not, v4 represents that id. The join then
            // requires manual_hide 0 on that row.
            if (position != -1) {
                // The argument order must follow the placeholders in the ON clause: position,
                // category, shape.
                selectionArgs = new String[]{String.valueOf(position), "1",String.valueOf(shape)};
                rawQuery = "SELECT " +
                        "t1.* " +
                        "FROM " +
                        TEMPLATE_TABLE_NAME + " t1 " +
                        "INNER JOIN (" +
                        "SELECT " + TEMPLATE_COLUMNS[0] + " AS tid, " +
                        "MAX(" + TEMPLATE_COLUMNS[1] + ") AS mv, " +
                        "flag as fg , " + TEMPLATE_COLUMNS[12] +  " " +
                        "FROM " + TEMPLATE_TABLE_NAME + " " +
                        "WHERE fg = 0 " +
                        "GROUP BY " + TEMPLATE_COLUMNS[0] +
                        ") t2 " +
                        "ON t1." + TEMPLATE_COLUMNS[0] + " = t2.tid " +
                        "AND t1." + TEMPLATE_COLUMNS[1] + " = t2.mv " +
                        "AND t1." + TEMPLATE_COLUMNS[12] + " = 0 " +
                        "AND t1." + TEMPLATE_COLUMNS[7] + " = ? " +
                        "AND t1." + TEMPLATE_COLUMNS[9] + " = ? " +
                        "AND t1." + TEMPLATE_COLUMNS[13] + " = ? " +
                        "order by t1." + "sortOrder" + " ASC, t1." + TEMPLATE_COLUMNS[0] + " ASC";

            } else {
                // Without the position condition, only category and shape are bound, in that
                // order.
                selectionArgs = new String[]{"1",String.valueOf(shape)};
                rawQuery = "SELECT " +
                        "t1.* " +
                        "FROM " +
                        TEMPLATE_TABLE_NAME + " t1 " +
                        "INNER JOIN (" +
                        "SELECT " + TEMPLATE_COLUMNS[0] + " AS tid, " +
                        "MAX(" + TEMPLATE_COLUMNS[1] + ") AS mv, " +
                        "flag as fg , " + TEMPLATE_COLUMNS[12] +  " " +
                        "FROM " + TEMPLATE_TABLE_NAME + " " +
                        "WHERE fg = 0 " +
                        "GROUP BY " + TEMPLATE_COLUMNS[0] +
                        ") t2 " +
                        "ON t1." + TEMPLATE_COLUMNS[0] + " = t2.tid " +
                        "AND t1." + TEMPLATE_COLUMNS[1] + " = t2.mv " +
                        "AND t1." + TEMPLATE_COLUMNS[12] + " = 0 " +
                        "AND t1." + TEMPLATE_COLUMNS[9] + " = ? " +
                        "AND t1." + TEMPLATE_COLUMNS[13] + " = ? " +
                        "order by t1." + "sortOrder" + " ASC, t1." + TEMPLATE_COLUMNS[0] + " ASC";
            }
            c = db.rawQuery(rawQuery, selectionArgs);

            while (c.moveToNext()) {
                // t1.* keeps the table's column order, so index 2 is fileName.
                String templateUID = c.getString(2);
                // The names are normalised and deduplicated the same way
                // queryAllTemplateUIDsFromDB does. The sorted-map lookup therefore has to match
                // these lowercased names.
                templateUID = templateUID.toLowerCase().replace(".json", "");
                try {
                    if (templateUID != null && !templateUID.isEmpty() && !templateUIDs.contains(templateUID))
                        templateUIDs.add(templateUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /* ### sort the templateIDs by sortOrder at this step */
            sortTemplateIDBySortOrder(templateUIDs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templateUIDs;
    }

    // query all the valid UID from db, not contains hidden, deleted, pending-deleted templates
    public ArrayList<String> queryNormalTempalteBySlotCount(int shape, int slotCount,int type) {
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // In SQLite, a bare column beside a single MAX() takes its value from the row holding
            // that maximum. HAVING therefore tests the photoCount of the highest unflagged
            // version. Category must be NULL or 0, and the arguments bind in the order slot count,
            // type, shape.
            String rawQuery = "SELECT " +
                    "t1.* " +
                    "FROM " +
                    TEMPLATE_TABLE_NAME + " t1 " +
                    "INNER JOIN (" +
                    "SELECT " + TEMPLATE_COLUMNS[0] + " AS tid, " +
                            "MAX(" + TEMPLATE_COLUMNS[1] + ") AS mv, " +
                            "flag as fg," + TEMPLATE_COLUMNS[12] + ", " + TEMPLATE_COLUMNS[3] + " " +
                            "FROM " + TEMPLATE_TABLE_NAME + " " +
                            "WHERE fg = 0 " +
                            "GROUP BY " + TEMPLATE_COLUMNS[0] + " " +
                            "HAVING " + TEMPLATE_COLUMNS[3] + " = ?" +
                    ") t2 " +
                    "ON t1." + TEMPLATE_COLUMNS[0] + " = t2.tid " +
                    "AND t1." + TEMPLATE_COLUMNS[1] + " = t2.mv " +
                    "AND t1." + TEMPLATE_COLUMNS[12] + " = 0 " +
                    "AND (t1." + TEMPLATE_COLUMNS[9] + " IS NULL OR t1." + TEMPLATE_COLUMNS[9] + " = 0) " +
                    "AND t1." + TEMPLATE_COLUMNS[5] + " = ? " +
                    "AND t1." + TEMPLATE_COLUMNS[13] + " = ? " +
                    "order by t1." + "sortOrder" + " ASC, t1." + TEMPLATE_COLUMNS[0] + " ASC";

            c = db.rawQuery(rawQuery, new String[] {String.valueOf(slotCount), String.valueOf(type), String.valueOf(shape)});
            while (c.moveToNext()) {
                // Unlike queryTemplateIDsByPositionAndShape, the names are returned as stored,
                // without lowercasing, ".json" removal or deduplication.
                String fileName = c.getString(2);
                if (fileName != null && !fileName.isEmpty())
                    templateUIDs.add(fileName);
            }

            /* ### sort the templateIDs by sortOrder at this step */
            sortTemplateIDBySortOrder(templateUIDs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templateUIDs;
    }

    // query all the valid UID from db, not contains hidden, deleted, pending-deleted templates
    public ArrayList<String> queryTempalteBySlotCount(int shape, int slotCount,int type, int category) {
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // This uses the same join and HAVING as queryNormalTempalteBySlotCount, except that
            // category may be NULL or must equal the given value. The argument order slot count,
            // category, type, shape follows the placeholder order, HAVING first and then the ON
            // clause.
            String rawQuery = "SELECT " +
                    "t1.* " +
                    "FROM " +
                    TEMPLATE_TABLE_NAME + " t1 " +
                    "INNER JOIN (" +
                    "SELECT " + TEMPLATE_COLUMNS[0] + " AS tid, " +
                            "MAX(" + TEMPLATE_COLUMNS[1] + ") AS mv, " +
                            "flag as fg," + TEMPLATE_COLUMNS[12] + ", " + TEMPLATE_COLUMNS[3] + " " +
                            "FROM " + TEMPLATE_TABLE_NAME + " " +
                            "WHERE fg = 0 " +
                            "GROUP BY " + TEMPLATE_COLUMNS[0] + " " +
                            "HAVING " + TEMPLATE_COLUMNS[3] + " = ?" +
                    ") t2 " +
                    "ON t1." + TEMPLATE_COLUMNS[0] + " = t2.tid " +
                    "AND t1." + TEMPLATE_COLUMNS[1] + " = t2.mv " +
                    "AND t1." + TEMPLATE_COLUMNS[12] + " = 0 " +
                    "AND (t1." + TEMPLATE_COLUMNS[9] + " IS NULL OR t1." + TEMPLATE_COLUMNS[9] + " = ?) " +
                    "AND t1." + TEMPLATE_COLUMNS[5] + " = ? " +
                    "AND t1." + TEMPLATE_COLUMNS[13] + " = ? " +
                    "order by t1." + "sortOrder" + " ASC, t1." + TEMPLATE_COLUMNS[0] + " ASC";

            c = db.rawQuery(rawQuery, new String[] {String.valueOf(slotCount), String.valueOf(category), String.valueOf(type), String.valueOf(shape)});
            while (c.moveToNext()) {
                String fileName = c.getString(2);
                if (fileName != null && !fileName.isEmpty())
                    templateUIDs.add(fileName);
            }

            /* ### sort the templateIDs by sortOrder at this step */
            sortTemplateIDBySortOrder(templateUIDs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templateUIDs;
    }

    // query all the valid UID from db, not contains hidden, deleted, pending-deleted templates, not contains hidden category
    public ArrayList<String> queryAllTypedTempaltes(int shape, int type, boolean isPro) {
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // When isPro is true, rows with hidden set are excluded; when it is false, hidden rows
            // are returned too. Rows whose category is 1 are excluded either way, while NULL
            // categories are kept.
            String hiddenFilter = " AND t1." + TEMPLATE_COLUMNS[10] + " = 0";
            String addon = isPro ? hiddenFilter : "";
            String format = "SELECT " +
                    "t1.* " +
                    "FROM " +
                    TEMPLATE_TABLE_NAME + " t1 " +
                    "INNER JOIN (" +
                    "SELECT " + TEMPLATE_COLUMNS[0] + " AS tid, " +
                            "MAX(" + TEMPLATE_COLUMNS[1] + ") AS mv, " +
                            "flag as fg," + TEMPLATE_COLUMNS[12] + ", " + TEMPLATE_COLUMNS[3] + " " +
                            "FROM " + TEMPLATE_TABLE_NAME + " " +
                            "WHERE fg = 0 " +
                            "GROUP BY " + TEMPLATE_COLUMNS[0] +
                    ") t2 " +
                    "ON t1." + TEMPLATE_COLUMNS[0] + " = t2.tid " +
                    "AND t1." + TEMPLATE_COLUMNS[1] + " = t2.mv " +
                    "AND t1." + TEMPLATE_COLUMNS[12] + " = 0 " +
                    "AND (t1." + TEMPLATE_COLUMNS[9] + " IS NULL OR t1." + TEMPLATE_COLUMNS[9] + " <> 1) " +
                    "AND t1." + TEMPLATE_COLUMNS[5] + " = ? " +
                    "%s " +
                    "AND t1." + TEMPLATE_COLUMNS[13] + " = ? " +
                    "order by t1." + "sortOrder" + " ASC, t1." + TEMPLATE_COLUMNS[0] + " ASC";
            // String.format only fills the %s slot, so the query must not gain any other %
            // character. The addon adds no placeholder, so two arguments are still bound: type,
            // then shape.
            String rawQuery = String.format(format, addon);

            c = db.rawQuery(rawQuery, new String[] {String.valueOf(type),String.valueOf(shape)});
            while (c.moveToNext()) {
                String fileName = c.getString(2);
                if (fileName != null && !fileName.isEmpty())
                    templateUIDs.add(fileName);
            }

            /* ### sort the templateIDs by sortOrder at this step */
            sortTemplateIDBySortOrder(templateUIDs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templateUIDs;
    }

    // query all the valid UID from db, not contains hidden, deleted, pending-deleted templates, not contains hidden category
    public ArrayList<String> queryAllTypedTempaltesWithoutCategory(int type, int category, int shape) {
        ArrayList<String> templateUIDs = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            // SQL <> comparisons with NULL are never true, so the explicit IS NULL keeps
            // uncategorised rows. Categories 1 and the given value are both excluded, and the
            // arguments bind as category, type, shape.
            String rawQuery = "SELECT " +
                    "t1.* " +
                    "FROM " +
                    TEMPLATE_TABLE_NAME + " t1 " +
                    "INNER JOIN (" +
                    "SELECT " + TEMPLATE_COLUMNS[0] + " AS tid, " +
                            "MAX(" + TEMPLATE_COLUMNS[1] + ") AS mv, " +
                            "flag as fg, " + TEMPLATE_COLUMNS[12] + ", " + TEMPLATE_COLUMNS[3] + " " +
                            "FROM " + TEMPLATE_TABLE_NAME + " " +
                            "WHERE fg = 0 " +
                            "GROUP BY " + TEMPLATE_COLUMNS[0] +
                    ") t2 " +
                    "ON t1." + TEMPLATE_COLUMNS[0] + " = t2.tid " +
                    "AND t1." + TEMPLATE_COLUMNS[1] + " = t2.mv " +
                    "AND t1." + TEMPLATE_COLUMNS[12] + " = 0 " +
                    "AND (t1." + TEMPLATE_COLUMNS[9] + " IS NULL OR (t1." + TEMPLATE_COLUMNS[9] + " <> 1 AND t1." + TEMPLATE_COLUMNS[9] + " <> ?)) " +
                    "AND t1." + TEMPLATE_COLUMNS[5] + " = ? " +
                    "AND t1." + TEMPLATE_COLUMNS[13] + " = ? " +
                    "order by t1." + "sortOrder" + " ASC, t1." + TEMPLATE_COLUMNS[0] + " ASC";

            c = db.rawQuery(rawQuery, new String[] {String.valueOf(category), String.valueOf(type), String.valueOf(shape)});
            while (c.moveToNext()) {
                String fileName = c.getString(2);
                if (fileName != null && !fileName.isEmpty())
                    templateUIDs.add(fileName);
            }

            /* ### sort the templateIDs by sortOrder at this step */
            sortTemplateIDBySortOrder(templateUIDs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return templateUIDs;
    }


    /**
     * The list is sorted in place, and nothing happens when the list or the map is null or empty.
     * The comparator subtracts the mapped values when both names have one, puts a mapped name
     * before an unmapped one, and treats two unmapped names as equal. For example, with the map
     * {a:2, b:5}, the list [c, b, a] becomes [a, b, c].
     */
    public void sortTemplateIDBySortOrder(ArrayList<String> templateIDs) {
        final HashMap<String, Integer> sortedMap = LayoutTemplateManager.getInstance().getSortedMap();
        if (templateIDs!=null && templateIDs.size()>0 && sortedMap!=null && sortedMap.size()>0) {
            Collections.sort(templateIDs, new Comparator<String>() {
                @Override
                public int compare(String templateID1, String templateID2) {
                    Integer sortOrder1 = sortedMap.get(templateID1);
                    Integer sortOrder2 = sortedMap.get(templateID2);
                    if ((sortOrder1 != null) && (sortOrder2 != null)) {
                        return sortOrder1 - sortOrder2;
                    }else if ((sortOrder1 != null) && (sortOrder2 == null)) {
                        return -1;
                    }else if ((sortOrder1 == null) && (sortOrder2 != null)) {
                        return 1;
                    }else {
                        return 0;
                    }
                }
            });
        }
    }

    // for sentiments
    private LayoutTemplateManager.Sentiment parseSentimentFromCursor(Cursor c) {

        // Columns are read by position in SENTIMENT_COLUMNS order. A NULL column leaves that field
        // at whatever the new Sentiment holds, and a Sentiment object is returned for every row.
        LayoutTemplateManager.Sentiment sentiment = new LayoutTemplateManager.Sentiment();

        if (!c.isNull(0))
            sentiment.setTemplateID(c.getString(0));
        if (!c.isNull(1))
            sentiment.setKey(c.getString(1));
        if (!c.isNull(2))
            sentiment.setIsHidden(c.getInt(2)==1);
        if (!c.isNull(3))
            sentiment.setIsDefault(c.getInt(3)==1);
        if (!c.isNull(4))
            sentiment.setSortIndex(c.getInt(4));

        return sentiment;
    }

    public ArrayList<LayoutTemplateManager.Sentiment> querySentimentsByTemplateID(String templateID) {
        ArrayList<LayoutTemplateManager.Sentiment> sentiments = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            // Results are ordered by ascending sort_index. An empty list is returned when nothing
            // matches or the query throws.
            c = db.query(SENTIMENT_TABLE_NAME, SENTIMENT_COLUMNS, WHERE_TEMPLATE_ID, new String[]{templateID}, null, null, SENTIMENT_COLUMNS[4] + " ASC");

            if (c!=null){
                while (c.moveToNext()) {
                    LayoutTemplateManager.Sentiment sentiment = parseSentimentFromCursor(c);
                    if (sentiment!=null)
                        sentiments.add(sentiment);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return sentiments;
    }

    /**
     * Returns the matching entry with the lowest sort_index, or null when none exists or the query
     * throws.
     */
    public LayoutTemplateManager.Sentiment querySentiment(String templateID, String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        LayoutTemplateManager.Sentiment sentiment = null;
        Cursor c = null;
        try {
            c = db.query(SENTIMENT_TABLE_NAME, SENTIMENT_COLUMNS,
                    SENTIMENT_COLUMNS[0] + "=? And " + SENTIMENT_COLUMNS[1] + " =? ",new String[]{templateID,key}, null, null, SENTIMENT_COLUMNS[4] + " ASC");

            if (c!=null && c.moveToNext()) {
                sentiment = parseSentimentFromCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return sentiment;
    }

    /**
     * The lookup stands in for a unique key on template id plus key. An existing pair leaves the
     * table unchanged.
     */
    public boolean insertSentimentToDB(LayoutTemplateManager.Sentiment sentiment) {
        boolean bSuccess = false;
        try {
            LayoutTemplateManager.Sentiment oldSentiment = querySentiment(sentiment.getTemplateID(),sentiment.getKey());

            SQLiteDatabase db = this.getWritableDatabase();
            if (oldSentiment == null) {
                ContentValues values = new ContentValues();
                values.put(SENTIMENT_COLUMNS[0],sentiment.getTemplateID());
                values.put(SENTIMENT_COLUMNS[1],sentiment.getKey());
                values.put(SENTIMENT_COLUMNS[2],sentiment.isHidden());
                values.put(SENTIMENT_COLUMNS[3],sentiment.isDefault());
                values.put(SENTIMENT_COLUMNS[4],sentiment.getSortIndex());
                long rowID = db.insert(SENTIMENT_TABLE_NAME, null, values);

                int nFailed = -1;
                if (rowID < nFailed)
                    bSuccess = false;
                else if (rowID == -1)
                    bSuccess = false;
                else
                    bSuccess = true;
            }
            bSuccess = true;
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * A pair that is not stored is passed to insertSentimentToDB. Otherwise all five columns of
     * the rows matching the template id and key are rewritten.
     */
    public boolean UpdateSentimentToDB(LayoutTemplateManager.Sentiment sentiment) {
        boolean bSuccess = false;
        try {
            LayoutTemplateManager.Sentiment oldSentiment = querySentiment(sentiment.getTemplateID(),sentiment.getKey());

            SQLiteDatabase db = this.getWritableDatabase();
            if (oldSentiment == null) {
                return insertSentimentToDB(sentiment);
            }

            ContentValues values = new ContentValues();
            values.put(SENTIMENT_COLUMNS[0],sentiment.getTemplateID());
            values.put(SENTIMENT_COLUMNS[1],sentiment.getKey());
            values.put(SENTIMENT_COLUMNS[2],sentiment.isHidden());
            values.put(SENTIMENT_COLUMNS[3],sentiment.isDefault());
            values.put(SENTIMENT_COLUMNS[4],sentiment.getSortIndex());

            // The where clause uses the same id and key that are also written into the row, so the
            // pair itself never changes here.
            long rowID = db.update(SENTIMENT_TABLE_NAME,values,SENTIMENT_COLUMNS[0] + " = ? AND " + SENTIMENT_COLUMNS[1] + " = ?",
                    new String[]{sentiment.getTemplateID(), sentiment.getKey()});

            int nFailed = -1;
            if (rowID < nFailed)
                bSuccess = false;
            else if (rowID == -1)
                bSuccess = false;
            else
                bSuccess = true;
            bSuccess = true;
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
        return bSuccess;
    }

}
