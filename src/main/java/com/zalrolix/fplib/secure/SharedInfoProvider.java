/*
 * Serves a read-only content provider for other apps. For a matching user_info/<number> URI it
 * returns one row copied from the pref_autologin shared preferences: client id, session key,
 * country, email and language. Only query does any work; getType and insert return null, and
 * update and delete return 0.
 */
package com.zalrolix.fplib.secure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class SharedInfoProvider extends ContentProvider {
    static private UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Matches only the com.zalrolix.fplib authority followed by a numeric segment, so
        // user_info/7 gives code 1; query never reads the number itself.
        uriMatcher.addURI("com.zalrolix.fplib", "user_info/#",1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor=null;
        if (uriMatcher.match(uri) == 1 && getContext() != null) {
            SharedPreferences pref = getContext().getSharedPreferences("pref_autologin", 0);
            String sessionKey = pref.getString("autologin_sessionkey", null);
            String clientId = pref.getString("client_id", null);
            String country = pref.getString("country", null);
            String launguage = pref.getString("launguage", null);
            String email = pref.getString("email", null);

            // The column order differs from the order of the reads above, so the addRow values
            // must follow this column array and not the getString calls.
            cursor = new MatrixCursor(new String[]{"client_id", "autologin_sessionkey", "country", "email", "launguage"});
            ((MatrixCursor) cursor).addRow(new Object[]{clientId, sessionKey, country, email,launguage});
        }
        // This is null for an unmatched URI or a missing context, so callers must check for it; a
        // preference key that is absent becomes a null cell in the single row.
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
