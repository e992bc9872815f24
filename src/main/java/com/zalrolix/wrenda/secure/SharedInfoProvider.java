/*
 * Read-only content provider that returns the stored auto-login values from the pref_autologin
 * preferences as a single-row cursor. Only query does any work: it matches user_info/<number>
 * under the authority from CountryLocale.getPBPackageName(). Delete, update, insert and getType
 * return 0 or null.
 */
package com.zalrolix.wrenda.secure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.zalrolix.wrenda.CountryLocale;

/**
 * A content provider to provide our login information.
 *
 */
public class SharedInfoProvider extends ContentProvider {
    /**
     * Static, so the pattern is registered once per process. Code 1 is the only match, and the
     * numeric path segment is matched but never read.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(CountryLocale.getPBPackageName(), "user_info/#",1);
    }

    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] as, String s, String[] as1, String s1) {
        int code = uriMatcher.match(uri);
        MatrixCursor cursor = null;
        // Unmatched URIs, or a provider with no context, get a null cursor. A missing preference
        // key gives a null cell rather than an error. The key and column launguage keep that
        // spelling and must match whatever writes the preference.
        if (code == 1 && getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("pref_autologin", Context.MODE_PRIVATE);
            String sessionkey =  prefs.getString("autologin_sessionkey", null);
            String clientId = prefs.getString("client_id", null);
            String country = prefs.getString("country", null);
            String language = prefs.getString("launguage", null);
            String email = prefs.getString("email", null);

            // addRow fills cells by position, so the value array on the next line must stay in the
            // same order as these column names.
            cursor = new MatrixCursor(new String[] { "client_id", "autologin_sessionkey", "country", "email", "launguage" });
            cursor.addRow(new Object[] { clientId, sessionkey, country, email, language });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        return 0;
    }
}
