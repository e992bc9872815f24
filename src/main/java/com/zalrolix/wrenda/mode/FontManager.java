/*
 * Keeps the app's list of fonts and turns font URLs or asset paths into Typefaces. A singleton
 * built on first use restores the list last saved in secure preferences, or else builds a fixed
 * list of bundled asset fonts plus one system font. Lists parsed from JSON replace the current one
 * and start background downloads of each non-system font into a hash-named .ttf file in the item
 * cache. createTypeface serves from an in-memory cache and loads assets directly. For http URLs it
 * returns null until the nested downloader has the file on disk.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor2;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontManager {
    /**
     * Not empty once the constructor finishes. The constructor falls back to built-in fonts, and
     * addFontList replaces the list only with a non-empty parsed one, which keeps the index 0
     * fallbacks in getFont and getFirstSystemFont valid.
     */
    private ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();
    /**
     * Keyed by the string passed to createTypeface, which FontInfo sets to its url. Only non-null
     * Typefaces are stored, so a failed lookup is tried again on the next call. Entries stay when
     * addFontList replaces the font list.
     */
    private HashMap<String, Typeface> typefaceCache = new HashMap<>();;
    /**
     * Callbacks the downloader makes with the font URL after each finished attempt, plus
     * onCompleted after a success once every tracked URL is cached.
     */
    public interface FontLoadListener {
        void onLoadSuccess(String fontName);
        void onLoadFailed(String fontName);
        void onCompleted();
    }

    /**
     * Singleton that tracks, per URL, whether the font file is on disk and which URLs have a
     * download running. Downloads run on AsyncTaskExecutor2 and report back through a runnable
     * posted with postInMainQuery.
     */
    static class FontDownloader {
        private static String logTag = FontDownloader.class.getSimpleName();

        private FontLoadListener listener;
        /**
         * Maps a URL to true once its cache file exists or a download succeeded. It maps to false
         * while the download is pending or after it failed.
         */
        private HashMap<String, Boolean> downloadStatus = new HashMap<>();
        /**
         * URLs with a download in flight. It stops a second task from starting for the same URL,
         * and each URL is removed when its result is posted.
         */
        private ArrayList<String> pendingUrls = new ArrayList<>();

        private FontDownloader() {
        }

        /**
         * Holder class idiom: the instance is created when FontDownloaderHolder is first loaded,
         * which happens on the first getInstance call.
         */
        public static FontDownloader getInstance() {
            return FontDownloaderHolder.instance;
        }

        private static class FontDownloaderHolder {
            private final static FontDownloader instance = new FontDownloader();
        }

        /**
         * Returns at once for an empty URL or one already marked true. Otherwise it marks the URL
         * false. If the hashed file is already on disk it flips the mark to true; if not, it
         * starts one download unless pendingUrls already holds the URL.
         */
        public void downloadAndCacheFont(String url) {
            if (TextUtils.isEmpty(url) || (downloadStatus.get(url) != null && downloadStatus.get(url).booleanValue() == true))
                return;
            downloadStatus.put(url, false);
            String cachedFilePath = getCachedFilePath(url);
            File file = new File(cachedFilePath);
            if (file.exists()) {
                downloadStatus.put(url, true);
                return;
            }

            if (!pendingUrls.contains(url)) {
                pendingUrls.add(url);
                startDownload(url, HashUtils.getStringHash(url));
            }
        }

        /**
         * True when no tracked URL is false, including when nothing has been tracked yet.
         */
        public boolean isAllCached() {
            for (Boolean isCached : downloadStatus.values()) {
                if (!isCached)
                    return false;
            }
            return true;
        }

        /**
         * Reads the cached file if present, and any error from Typeface.createFromFile is printed
         * and gives null. When the file is missing, it starts the download and returns null, so a
         * Typeface is only returned on a later call after the file lands.
         */
        public Typeface loadTypeface(String fontUrl) {
            String cachedFilePath = getCachedFilePath(fontUrl);
            File file = new File(cachedFilePath);
            if (file.exists()) {
                Typeface ret = null;
                try {
                    ret = Typeface.createFromFile(cachedFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            } else {
                downloadAndCacheFont(fontUrl);
            }
            return null;
        }

        /**
         * Resolves to a font_asset folder under the app's item cache path, read anew on every
         * call.
         */
        private String getCacheDirectory() {
            return String.format("%s/%s",
                    PurpleRainApp.getLastInstance().getItemCachePath(), "font_asset");
        }

        /**
         * A given URL maps to the same path on every call: the cache folder plus
         * HashUtils.getStringHash of the URL plus .ttf. That is why a file existence check can
         * serve as the cached flag.
         */
        private String getCachedFilePath(String url) {
            return getCacheDirectory() + File.separator + HashUtils.getStringHash(url) + ".ttf";
        }

        /**
         * Rejects an empty URL or key with a log line. The file is checked again, so a file that
         * appeared after the earlier check is just marked cached instead of being fetched again.
         */
        private void startDownload(String url, String key) {
            if (url == null || url.length() <= 0) {
                Logger.e(logTag, "doLoadImage--->imageurl==null!");
                return;
            }
            if (key == null || key.length() <= 0) {
                Logger.e(logTag, "doLoadImage--->key==null!");
                return;
            }

            String cachedFilePath = getCachedFilePath(url);
            File tmpFile = new File(cachedFilePath);
            if (!tmpFile.exists()) {
                DownloadTask runnable = new DownloadTask(key, url);
                AsyncTaskExecutor2.execute(runnable);
            } else {
                downloadStatus.put(url, true);
            }
        }

        private class DownloadTask implements Runnable {
            private String cacheKey;
            private String url;
            DownloadTask(String key, String imageUrl) {
                this.cacheKey = key;
                this.url = imageUrl;
            }

            @Override
            public void run() {
                if (url == null)
                    return;

                // Runs on the executor thread. It recomputes the same paths as the outer methods,
                // and if the target already exists it does nothing and posts no result.
                final String cacheDir = getCacheDirectory();
                final String cachedFilePath = getCachedFilePath(url);
                File tmpFile = new File(cachedFilePath);
                File file;
                if (!tmpFile.exists()) {
                    boolean result = false;
                    file = new File(cacheDir);
                    if (!file.exists()) {
                        // If the folder cannot be made, createTempFile throws IOException and that
                        // attempt counts as a failure.
                        file.mkdirs();
                    }

                    // Up to three attempts: download to a temp file, then move it into the cache.
                    int count = 0;
                    // With count++ < 3 the loop runs with count 0, 1 and 2. A pull that succeeds
                    // ends the loop whether or not the rename works, and result then holds the
                    // rename outcome.
                    while (count++ < 3) {
                        try {
                            // Each attempt pulls into a fresh temp file in the cache folder. The
                            // final hash-named .ttf only comes into being through renameTo after a
                            // pull reported success.
                            File targetFile = File.createTempFile("source", ".ttf", new File(cacheDir));
                            String targetFilePath = targetFile.getAbsolutePath();
                            result = HttpHelper.pull(url, targetFilePath);
                            if (result) {
                                File newFile = new File(cachedFilePath);
                                result = targetFile.renameTo(newFile);
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Copied into a final local so the posted runnable can read it.
                    final boolean success = result;

                    // pendingUrls, downloadStatus and the listener are touched inside this posted
                    // runnable rather than on the download thread.
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        @Override
                        public void run() {
                            pendingUrls.remove(url);
                            if (success) {
                                downloadStatus.put(url, true);
                                if (listener != null)
                                    listener.onLoadSuccess(url);
                                // onCompleted fires after a success only if no other tracked URL
                                // is still false.
                                if (listener != null && isAllCached())
                                    listener.onCompleted();
                            } else {
                                downloadStatus.put(url, false);
                                if (listener != null)
                                    listener.onLoadFailed(url);
                                // Failure also sends a tracking event whose label holds the
                                // install ID and the font URL.
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FontManager", "loadFont",
                                        Preference.getInstallID() + "-" + Preference.getInstallID() + "-" + url, 1L);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Holder class idiom: FontManager is constructed, and its constructor runs, on the first
     * getInstance call.
     */
    private static class FontManagerHolder {
        private final static FontManager instance = new FontManager();
    }

    public static FontManager getInstance() {
        return FontManagerHolder.instance;
    }

    /**
     * Restores the saved list first. Only if that gives nothing does it build the built-in list,
     * so the two are never merged.
     */
    private FontManager() {
        // The key FontManager_LastFontList holds the raw JSON array written by addFontList.
        String lastCachedFonts = SecurePreferenceManager.instance().getString("FontManager_LastFontList", "");
        if (!TextUtils.isEmpty(lastCachedFonts)) {
            try {
                JSONArray jarray = new JSONArray(lastCachedFonts);
                // Parsing also queues downloads for every non-system font in the saved list.
                ArrayList<FontInfo> parsedList = parseFontList(jarray);
                if (parsedList != null && parsedList.size() > 0) {
                    fontList = parsedList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Built-in fallback. Its URLs are asset-relative with no http prefix, so createTypeface
        // loads them with createFromAsset. Arial is a system font with an empty URL, which
        // getTypeface maps to Typeface.DEFAULT. These entries skip parseFontList, so no downloads
        // start, and each gets the builder's multiline_leading_and of 1. Size scales are written
        // as fractions over 21, for example 23f / 21f ≈ 1.0952.
        if (fontList == null || fontList.size() == 0) {
            FontInfo slabo = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Slabo")
                    .withFont_export_name("Slabo")
                    .withFont_name("Slabo13px-Regular")
                    .withIs_hidden(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Slabo13px-Regular.ttf")
                    .withIs_system_font(false)
                    .withBounding_box(1.2292317f)
                    .withSize_scale(1.0f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(slabo);

            FontInfo alegreya = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Alegreya Sans")
                    .withFont_export_name("Alegreya Sans")
                    .withFont_name("AlegreyaSansSC-Medium")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/AlegreyaSansSC-Medium.ttf")
                    .withBounding_box(1.4065934f)
                    .withSize_scale(23f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(alegreya);

            FontInfo lora = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Lora")
                    .withFont_export_name("Lora")
                    .withFont_name("Lora-Regular")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Lora-Regular.ttf")
                    .withBounding_box(1.1690822f)
                    .withSize_scale(1.0f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(lora);

            FontInfo loraItalic = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Lora Italic")
                    .withFont_export_name("Lora Italic")
                    .withFont_name("Lora-Italic")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Lora-Italic.ttf")
                    .withBounding_box(1.1726501f)
                    .withSize_scale(1.0f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(loraItalic);

            FontInfo niconne = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Niconne")
                    .withFont_export_name("Niconne")
                    .withFont_name("Niconne-Regular")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Niconne-Regular.ttf")
                    .withBounding_box(1.200248f)
                    .withSize_scale(29f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(niconne);

            FontInfo playfair = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Playfair")
                    .withFont_export_name("Playfair")
                    .withFont_name("PlayfairDisplay-Regular")
                    .withIs_system_font(false)
                    .withIs_hidden(false)
                    .withText_tracking(0)
                    .withUrl("fonts/PlayfairDisplay-Regular.ttf")
                    .withBounding_box(1.3818182f)
                    .withSize_scale(20f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(playfair);

            FontInfo playfairBold = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Playfair Bold")
                    .withFont_export_name("Playfair Bold")
                    .withFont_name("PlayfairDisplay-Bold")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/PlayfairDisplay-Bold.ttf")
                    .withBounding_box(1.3793551f)
                    .withSize_scale(20f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(playfairBold);

            FontInfo hind = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Hind")
                    .withFont_export_name("Hind")
                    .withFont_name("Hind-Regular")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Hind-Regular.ttf")
                    .withBounding_box(1.7894737f)
                    .withSize_scale(22f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(hind);

            FontInfo itim = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Itim")
                    .withFont_export_name("Itim")
                    .withFont_name("Itim-Regular")
                    .withIs_hidden(false)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Itim-Regular.ttf")
                    .withBounding_box(1.3483146f)
                    .withSize_scale(23f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(itim);

            FontInfo arial = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Arial")
                    .withFont_export_name("Arial")
                    .withFont_name("Arial")
                    .withIs_hidden(false)
                    .withIs_system_font(true)
                    .withText_tracking(0)
                    .withUrl("")
                    .withBounding_box(1.2292317f)
                    .withSize_scale(0.9238095f)
                    .withTexttopoffset(0f)
                    .build();
            fontList.add(arial);

            FontInfo hind_medium = new FontInfo.FontInfoBuilder()
                    .withFont_display_name("Hind Medium")
                    .withFont_export_name("Hind Medium")
                    .withFont_name("Hind-Medium")
                    .withIs_hidden(true)
                    .withIs_system_font(false)
                    .withText_tracking(0)
                    .withUrl("fonts/Hind-Medium.ttf")
                    .withBounding_box(1.7894737f)
                    .withSize_scale(22f / 21f)
                    .withTexttopoffset(0f)
                    .build();
            // Hidden entry: getFont can still find it, but getFontList leaves it out.
            fontList.add(hind_medium);
        }
    }

    /**
     * Returns the visible fonts in list order. With the built-in list of 11 entries, Hind Medium
     * is hidden, so 10 are returned.
     */
    public FontInfo[] getFontList() {
        // The clone is shallow, so removing hidden entries does not touch fontList. The returned
        // array still holds the same FontInfo objects.
        ArrayList<FontInfo> ret = (ArrayList<FontInfo>) fontList.clone();
        Iterator<FontInfo> it = ret.iterator();
        while (it.hasNext()) {
            FontInfo fi = it.next();
            if (fi.isIs_hidden())
                it.remove();
        }
        return ret.toArray(new FontInfo[0]);
    }

    public FontInfo getFont(String fontNameOrExportName) {
        // Matches font name, export name or display name; falls back to the first font.
        for (FontInfo fi: fontList) {
            // Matching ignores case, and the first entry in list order wins. For example, "lora"
            // matches the export name "Lora" of the Lora entry before Lora Italic is reached.
            if (fi.getFont_name().equalsIgnoreCase(fontNameOrExportName)
                    || fi.getFont_export_name().equalsIgnoreCase(fontNameOrExportName)
                    || fi.getFont_display_name().equalsIgnoreCase(fontNameOrExportName))
                return fi;
        }
        return fontList.get(0);
    }

    /**
     * With the built-in list this returns Arial. If no entry is a system font, it falls back to
     * the first entry.
     */
    public FontInfo getFirstSystemFont() {
        for (FontInfo fi: fontList) {
            if (fi.isIs_system_font())
                return fi;
        }
        return fontList.get(0);
    }

    /**
     * The argument is the font's url, which also serves as the cache key. A cached Typeface is
     * returned first. Otherwise the string picks the source: an http prefix means the downloader,
     * anything else an asset path.
     */
    Typeface createTypeface(String fontName) {
        if (typefaceCache == null)
            return null;
        if (fontName == null)
            return null;

        Typeface previousCreated = typefaceCache.get(fontName);
        if (previousCreated != null)
            return previousCreated;

        Typeface newCreated = null;
        // Any string starting with http, https included, goes to the downloader. The downloader
        // returns null and starts a download until the file is on disk.
        if (fontName.startsWith("http")) {
            newCreated = FontDownloader.getInstance().loadTypeface(fontName);
        }
        else {
            // else is asset.
            newCreated = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), fontName);
        }

        // A null result, including a font that is still downloading, is not cached and sends a
        // tracking event with the install ID and the name.
        if (newCreated != null) {
            typefaceCache.put(fontName, newCreated);
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FontManager", "createTypeface",
                    Preference.getInstallID() + "-" + Preference.getInstallID() + "-" + fontName, 1L);
        }
        return newCreated;
    }

    /**
     * Replaces the whole list rather than adding to it, and saves the raw JSON so the next
     * FontManager construction restores the same list.
     */
    public void addFontList(JSONArray jfonts) {
        ArrayList<FontInfo> parsedList = parseFontList(jfonts);
        if (parsedList != null && parsedList.size() > 0) {
            fontList = parsedList;
            // Saves only when parsing gave at least one font. A null, empty or fully unreadable
            // array keeps both the current list and the saved copy.
            SecurePreferenceManager.instance().putString("FontManager_LastFontList", jfonts.toString());
        }
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns a new list with one FontInfo
     * per JSON object, in array order.
     */
    private ArrayList<FontInfo> parseFontList(JSONArray jfonts) {
        if (jfonts == null || jfonts.length() == 0)
            return null;

        ArrayList<FontInfo> dest = new ArrayList<>();
        for (int i = 0; i < jfonts.length(); i++) {
            // Array entries that are not JSON objects are skipped.
            JSONObject jfont = jfonts.optJSONObject(i);
            if (jfont != null) {
                // Missing numbers default to 1.0 for bounding_box, size_scale and
                // multiline_leading_and, and to 0 for text_top_offset and text_tracking. Missing
                // strings take optString's default, and char_ranges is parsed by
                // withCodePointRange.
                FontInfo font = new FontInfo.FontInfoBuilder()
                        .withBounding_box((float) jfont.optDouble("bounding_box", 1.0))
                        .withFont_display_name(jfont.optString("font_display_name"))
                        .withFont_export_name(jfont.optString("font_export_name"))
                        .withFont_name(jfont.optString("font_name"))
                        .withIs_hidden(AppUtils.optBoolean(jfont, "is_hidden", false))
                        .withIs_system_font(AppUtils.optBoolean(jfont, "is_system_font", false))
                        .withSize_scale((float) jfont.optDouble("size_scale", 1.0))
                        .withText_tracking(jfont.optInt("text_tracking", 0))
                        .withUrl(jfont.optString("url"))
                        .withTexttopoffset((float) jfont.optDouble("text_top_offset", 0))
                        .withCodePointRange(jfont.optString("char_ranges"))
                        .withMultiline_leading_and((float) jfont.optDouble("multiline_leading_and", 1.0))
                        .build();

                dest.add(font);
                // The download is queued as each entry is parsed. A list given to addFontList
                // therefore starts its downloads before it replaces fontList.
                if (!font.isIs_system_font())
                    FontDownloader.getInstance().downloadAndCacheFont(font.getUrl());
            }
        }
        return dest;
    }
}
