/*
 * Singleton that loads a font held as a raw resource. The resource is first copied into the app
 * cache directory as "font_0x" plus its hex resource id, and the Typeface is created from that
 * file. loadTypeface calls loadRawTypeface, which picks the cached or copy path, and both paths go
 * through loadOrCacheTypeface to tryToLoadRawTypeface. AppConfig.getApplication() must already
 * return the application.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Application;
import android.graphics.Typeface;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TypefaceLoader {

    private TypefaceLoader() {
    }

    private static TypefaceLoader instance = new TypefaceLoader();

    public static TypefaceLoader getInstance() {
        return instance;
    }

    private static String TAG = TypefaceLoader.class.getSimpleName();
    private static long defaultTimestamp = -1;

    public Typeface tryToLoadRawTypeface(File inFile) throws Exception {
        Typeface typeface = Typeface.createFromFile(inFile);
        if (typeface != null) {
            return typeface;
        } else {
            // throw null throws a NullPointerException, so a null Typeface reaches callers as an
            // exception, which loadOrCacheTypeface catches.
            throw null;
        }
    }

    /**
     * 从资源中加载字体文件
     * isCheckUpdate is ignored.
     */
    public Typeface loadTypeface(int rawFontId, boolean isCheckUpdate) {
        return loadRawTypeface(rawFontId);
    }

    protected Typeface loadRawTypeface(int rawFontId) {
        Application context = AppConfig.getApplication();
        // The file name comes from the resource id: id 0x7f0a0001 gives "font_0x7f0a0001", so each
        // font has its own cache file.
        File customFont = new File(context.getCacheDir(), "font_0x" + Integer.toHexString(rawFontId));
        if (customFont.exists()) {
            // Only on this path is the cached file tried before copying; the other path always
            // copies.
            return loadOrCacheTypeface(rawFontId, customFont, true);
        }

        //没有缓存的情况下，从raw资源中拷贝字体文件到cache目录下
        return loadOrCacheTypeface(rawFontId, customFont, false);
    }

    private Typeface loadOrCacheTypeface(int rawFontId, File customFont, boolean isLoad) {
        // If the cached file fails to load, execution falls through and overwrites it with a fresh
        // copy from the raw resource.
        if (customFont.exists() && isLoad) {
            try {
                return tryToLoadRawTypeface(customFont);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            InputStream inStream = AppConfig.getApplication().getResources().openRawResource(rawFontId);
            // FileOutputStream truncates any existing file, so the copy fully replaces a bad cache
            // file.
            OutputStream outStream = new FileOutputStream(customFont);

            byte[] buffer = new byte[1024];
            int numBytes;
            // Copies in 1 KB chunks until read returns 0 or less.
            while ((numBytes = inStream.read(buffer)) > 0)
                outStream.write(buffer, 0, numBytes);

            outStream.flush();
            outStream.close();
            inStream.close();

            return tryToLoadRawTypeface(customFont);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, in copying or in loading, returns null, and callers of loadTypeface
            // must handle it.
            return null;
        }
    }
}
