/*
 * Holds the session key, client id, country and language read from the user_info row of a content
 * provider exposed by the matched package. invoke queries that row and fills the fields, then
 * returns itself so callers can chain the getters.
 */
package com.alnoro.wrenda.commonlibrary.autologin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class AutologinInfo {

    private String sessionkey, installedId, country, language;

    private MatchedPackage fpPackage;

    public AutologinInfo(MatchedPackage fpPackage) {
        this.fpPackage = fpPackage;
    }

    public String getInstalledId() {
        return installedId;
    }

    public String getSessionkey() {
        return sessionkey;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Reads only the first row. A missing provider, an empty result or an absent column leaves the
     * matching field null, and any exception is printed and swallowed.
     */
    public AutologinInfo invoke(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(String.format("content://%s/user_info/0", fpPackage.context.getPackageName()));
            String selection = null;
            String[] selectionArgs = {};
            String sortOrder = null;

            cursor = contentResolver.query(uri, null, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int index1 = -1;
                int index2 = -1;
                int index3 = -1;
                int index4 = -1;

                index1 = cursor.getColumnIndex("autologin_sessionkey");
                index2 = cursor.getColumnIndex("client_id");
                index3 = cursor.getColumnIndex("country");
                // The language column is looked up under the exact name "launguage".
                index4 = cursor.getColumnIndex("launguage");
                if (index1 >= 0) {
                    sessionkey = cursor.getString(index1);
                }
                if (index2 >= 0) {
                    installedId = cursor.getString(index2);
                }
                if (index3 >= 0) {
                    country = cursor.getString(index3);
                }
                if (index4 >= 0) {
                    language = cursor.getString(index4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return this;
    }

}
