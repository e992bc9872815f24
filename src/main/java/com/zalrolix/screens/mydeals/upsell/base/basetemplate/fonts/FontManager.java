/*
 * Keeps the app-wide list of font styles and an in-memory cache of typefaces. On first use, the
 * singleton reads a saved JSON font list from SecurePrefs, parses it into FontStyle entries and
 * asks FontDownloader to fetch the file for each non-system font. If nothing usable is saved, a
 * single system Arial entry is used instead. createTypeface turns a remote URL or an asset path
 * into a Typeface, and remote fonts come from the downloader's on-disk cache. Downloads run on
 * AsyncTaskExecutor2 with up to three attempts, and each result is reported on the main looper by
 * updating cachedStates and any listener that is set.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.b.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontManager {
    /**
     * Full list in load order, hidden entries included; getFontList filters the hidden ones out of
     * a copy.
     */
    private ArrayList<FontStyle> fonts = new ArrayList<>();
    /**
     * Keyed by the exact string passed to createTypeface; only non-null results are stored, so a
     * failed or pending load is tried again on the next call.
     */
    private HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Holder idiom: the instance is built on the first call, and that is when the prefs read and
     * the font downloads in the constructor happen.
     */
    public static FontManager getInstance() {
        return FontManagerHolder.instance;
    }

    private FontManager() {
        String lastFontList = SecurePrefs.instance().getString("FontManager_LastFontList", "");
        if (!TextUtils.isEmpty(lastFontList)) {
            try {
                JSONArray ja = new JSONArray(lastFontList);
                // Besides parsing, parseFonts starts downloads for non-system fonts.
                ArrayList<FontStyle> fs = parseFonts(ja);
                // A list that parses to no entries keeps the current list, and parse errors are
                // swallowed, so both cases fall through to the fallback below.
                if (fs != null && fs.size() > 0) {
                    fonts = fs;
                }
            } catch (Exception e) {
            }
        }

        // Guarantees at least one entry; it is flagged as a system font, so getTypeface gives
        // Typeface.DEFAULT for it and nothing is downloaded.
        if (fonts == null || fonts.size() == 0) {
            fonts.add(new FontStyle.Builder().withFont_display_name("Arial").withFont_export_name("Arial").withFont_name("Arial").withIs_hidden(false).withIs_system_font(true).withText_tracking(0).withUrl("")
                    .withBounding_box(1.2292317f).withSize_scale(0.9238095f).withTexttopoffset(0).withLetterSpacing(0).build());
        }
    }

    public FontStyle[] getFontList() {
        // The clone is shallow, so removing hidden entries leaves the shared list intact while the
        // FontStyle objects stay shared; e.g. three fonts with the second hidden yield a
        // two-element array in the original order.
        ArrayList<FontStyle> rfonts = (ArrayList<FontStyle>)fonts.clone();
        Iterator<FontStyle> iterator = rfonts.iterator();
        while (iterator.hasNext()) {
            FontStyle fs = iterator.next();
            if (fs.isIs_hidden()) {
                iterator.remove();
            }
        }
        return rfonts.toArray(new FontStyle[0]);
    }

    /**
     * Returns null for a null name, and also when a remote font is not on disk yet, so the same
     * call can succeed later once the download finishes.
     */
    public Typeface createTypeface(String assetname) {
        if (typefaces == null) {
            return null;
        }

        if (assetname == null) {
            return null;
        }

        // try from cache
        Typeface typeface = typefaces.get(assetname);
        if (typeface != null) {
            return typeface;
        }

        // create typeface
        if (assetname.startsWith("http")) {
            typeface = FontDownloader.getInstance().loadTypeface(assetname);
        } else {
            // Any other name is read as a path inside the app's assets.
            typeface = Typeface.createFromAsset(AppConfig.getApplication().getAssets(), assetname);
        }

        // store typeface in cache
        if (typeface != null) {
            typefaces.put(assetname, typeface);
        }
        return typeface;
    }

    /**
     * Returns null for a null or empty array; otherwise it returns one FontStyle per object entry
     * and skips entries that are not objects. Missing keys fall back to the defaults given here,
     * or to "" for strings and 0 for sort and edit size.
     */
    private ArrayList<FontStyle> parseFonts(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }

        ArrayList<FontStyle> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                FontStyle fontStyle = new FontStyle.Builder()
                        .withBounding_box((float)object.optDouble("bounding_box", 1))
                        .withFont_display_name(object.optString("font_display_name"))
                        .withFont_export_name(object.optString("font_export_name"))
                        .withFont_name(object.optString("font_name"))
                        .withIs_hidden(LegacyUtils.optBoolean(object, "is_hidden", false))
                        .withIs_system_font(LegacyUtils.optBoolean(object, "is_system_font", false))
                        .withSize_scale((float) object.optDouble("size_scale", 1))
                        .withText_tracking(object.optInt("text_tracking", 0))
                        .withUrl(object.optString("url"))
                        .withTexttopoffset((float) object.optDouble("text_top_offset", 0))
                        .withLetterSpacing((float) object.optDouble("text_spacing_android", 0))
                        .withSortIndex(object.optInt("sort"))
                        .withEditFontSize(object.optInt("edit_font_size_android"))
                        .withCodePointRange(object.optString("char_ranges"))
                        .withMultiline_leading_and((float)object.optDouble("multiline_leading_and", 0))
                        .build();
                result.add(fontStyle);
                // System fonts never need a file; empty URLs are ignored by the downloader.
                if (!(fontStyle.isIs_system_font())) {
                    FontDownloader.getInstance().downloadAndCacheFont(fontStyle.getUrl());
                }
            }
        }
        return result;
    }

    private static class FontManagerHolder {
        private static final FontManager instance = new FontManager();
    }

    public interface FontLoadListener {
        void onCompleted();
        void onLoadSuccess(String url);
        void onLoadFailed(String url);
    }

    /**
     * Singleton that stores one .ttf per URL in a cache directory, naming each file after the
     * URL's hash.
     */
    public static class FontDownloader {
        private static String TAG = FontDownloader.class.getSimpleName();
        /**
         * Per-URL state: true once the file is known to be on disk, false while it is missing,
         * downloading or failed.
         */
        private HashMap<String, Boolean> cachedStates = new HashMap<>();
        private FontLoadListener listener;
        /**
         * URLs with a download in flight, so that a repeated request does not queue a second task.
         */
        private ArrayList<String> pendingUrls = new ArrayList<>();

        private static class FontDownloaderHolder {
            private static final FontDownloader instance = new FontDownloader();
        }

        public static FontDownloader getInstance() {
            return FontDownloaderHolder.instance;
        }

        private FontDownloader() {
        }

        public void downloadAndCacheFont(String gsurl) {
            if (TextUtils.isEmpty(gsurl)) {
                return;
            }

            // A URL already marked as cached needs no work.
            if (cachedStates.get(gsurl) != null && cachedStates.get(gsurl).booleanValue()) {
                return;
            }
            // Marked false first, so isAllCached reports false until this URL resolves.
            cachedStates.put(gsurl, false);

            // check cache
            final String filepath = getFontFilePath(gsurl);
            // A file left by an earlier run counts as cached without downloading.
            if (new File(filepath).exists()) {
                // set state
                cachedStates.put(gsurl, true);
            } else if (!pendingUrls.contains(gsurl)) {
                // start download
                pendingUrls.add(gsurl);
                startDownload(gsurl, HashUtils.getStringHash(gsurl));
            }
        }

        /**
         * True when every tracked URL is true, and also when no URL is tracked yet.
         */
        public boolean isAllCached() {
            for (Boolean b : cachedStates.values()) {
                if (!b.booleanValue()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns null both when the file is missing, which starts a download, and when
         * Typeface.createFromFile throws.
         */
        public Typeface loadTypeface(String gsurl) {
            String filepath = getFontFilePath(gsurl);
            if (new File(filepath).exists()) {
                try {
                    return Typeface.createFromFile(filepath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                downloadAndCacheFont(gsurl);
            }
            return null;
        }

        private String getFontCacheDir() {
            return String.format("%s/%s", MDCart.getItemCachePath(), "font_asset");
        }

        private String getFontFilePath(String gsurl) {
            // If getStringHash returns h, the path is <item cache path>/font_asset/h.ttf; each URL
            // maps to a fixed file, which the existence checks rely on.
            return getFontCacheDir() + File.separator + HashUtils.getStringHash(gsurl) + ".ttf";
        }

        private void startDownload(String imageurl, String key) {
            if (imageurl == null || imageurl.length() <= 0) {
                Logger.e(TAG, "doLoadImage--->imageurl==null!");
                return;
            }
            if (key == null || key.length() <= 0) {
                Logger.e(TAG, "doLoadImage--->key==null!");
                return;
            }

            final String filePath = getFontFilePath(imageurl);
            // The file may have appeared since the caller's check; in that case it is only marked
            // as cached.
            if (!new File(filePath).exists()) {
                AsyncTaskExecutor2.execute(new DownloadTask(key, imageurl));
            } else {
                cachedStates.put(imageurl, true);
            }
        }

        private class DownloadTask implements Runnable {
            private String url;
            private String hash;
            /**
             * Takes the key first and the URL second, matching the call in startDownload.
             */
            DownloadTask(String k, String u) {
                url = u;
                hash = k;
            }

            @Override
            public void run() {
                if (url == null) {
                    return;
                }
                String cacheRoot = getFontCacheDir();
                String filepath = getFontFilePath(url);

                // Returns early without posting a result if the file already exists.
                if (new File(filepath).exists()) {
                    return;
                }

                File dir = new File(cacheRoot);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                boolean complete = false;
                int retry = 0;
                // Allows up to three attempts, since retry is compared before it is incremented
                // (0, 1, 2); a pull that returns false or throws an IOException leads to another
                // try with a fresh temp file.
                while (retry++ < 3) {
                    try {
                        File temp = File.createTempFile("source", ".ttf", new File(cacheRoot));
                        complete = HttpUtils.pull(url, temp.getAbsolutePath());
                        if (complete) {
                            // The file is renamed to its final name only after a full pull, so an
                            // existing final path means a complete file; the rename result becomes
                            // the outcome, and the loop stops either way.
                            complete = temp.renameTo(new File(filepath));
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                final boolean success = complete;
                // The result is applied on the main thread, so pendingUrls, cachedStates and the
                // listener are updated there.
                Handler handler = new Handler(AppConfig.getApplication().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingUrls.remove(url);
                        if (success) {
                            cachedStates.put(url, true);
                            if (listener != null) {
                                listener.onLoadSuccess(url);
                            }
                            // onCompleted fires after onLoadSuccess only when this success leaves
                            // every tracked URL cached.
                            if (listener != null && isAllCached()) {
                                listener.onCompleted();
                            }
                        } else {
                            cachedStates.put(url, false);
                            if (listener != null) {
                                listener.onLoadFailed(url);
                            }
                        }
                    }
                });
            }
        }
    }
}
