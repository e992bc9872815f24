/*
 * Supplies fonts to views from a single instance that is created eagerly. getTypeface loads four
 * bundled asset fonts on first request and caches each one in a field. changeFonts applies one of
 * them to every text view in a view tree. A second path loads fonts from raw resources: when the
 * cache directory has no copy, the resource is written there under a name built from its id, then
 * read back with Typeface.createFromFile, so later calls reuse the file.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolix.wrenda.PurpleRainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FontHelper
{   
    private static FontHelper ourInstance = new FontHelper();

    public enum FONT_TYPE
    {
        ROBOTO_LIGHT,
        ROBOTO_MEDIUM,
        ROBOTO_REGULAR,
        TradeGothicLTPro,
    }
    
    private Typeface m_typeFace_Roboto_Light;
    private Typeface m_typeFace_Roboto_Medium;
    private Typeface m_typeFace_Roboto_Regular;
    private Typeface m_typeFace_TradeGothicLTPro;

    public static FontHelper getInstance() {
        return ourInstance;
    }
    
    private FontHelper()
    {
        init();
    }
    
    /**
     * Maps positions 0 to 3 to FONT_TYPE constants in declaration order; any other number gives
     * null.
     */
    public static FONT_TYPE valueOf(int i)
    {
        switch (i)
        {
            case 0:
                return FONT_TYPE.ROBOTO_LIGHT;
            case 1:
                return FONT_TYPE.ROBOTO_MEDIUM;
            case 2:
                return FONT_TYPE.ROBOTO_REGULAR;
            case 3:
                return FONT_TYPE.TradeGothicLTPro;
            default:
                return null;
        }
    }
    
    /**
     * Each font is created from assets on its first request, and the same Typeface is returned
     * after that. type must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    public Typeface getTypeface(Context context, FONT_TYPE type)
    {
        switch (type)
        {
            case ROBOTO_LIGHT:
            {
                if (null == m_typeFace_Roboto_Light)
                    m_typeFace_Roboto_Light = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
                return m_typeFace_Roboto_Light;
            }
            case ROBOTO_MEDIUM:
            {
                if (null == m_typeFace_Roboto_Medium)
                    m_typeFace_Roboto_Medium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
                return m_typeFace_Roboto_Medium;
            }
            case ROBOTO_REGULAR:
            {
                if (null == m_typeFace_Roboto_Regular)
                    m_typeFace_Roboto_Regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
                return m_typeFace_Roboto_Regular;
            }
            case TradeGothicLTPro:
            {
                if (null == m_typeFace_TradeGothicLTPro)
                {
                    m_typeFace_TradeGothicLTPro = Typeface.createFromAsset(context.getAssets(),
                            "Linotype-TradeGothicLTPro-BdCn20.otf");
                }
                return m_typeFace_TradeGothicLTPro;
            }
        }
        return null;
    }

    /**
     * Looks the typeface up once, then walks the tree depth first, setting it on text views and
     * recursing into nested ViewGroups. Other views are left unchanged.
     */
    public void changeFonts(Context context, ViewGroup viewGroup, FONT_TYPE type) {
        Typeface fontType = getTypeface(context, type);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTypeface(fontType);
            } else if (child instanceof Button) {
                Button button = (Button) child;
                button.setTypeface(fontType);
            }else if (child instanceof EditText){
                EditText et = (EditText) child;
                et.setTypeface(fontType);
            }else if (child instanceof ViewGroup) {
                changeFonts(context, (ViewGroup) child, type);
            }
        }
    }


    /**
     * Reads only an existing cached copy and never extracts. It returns null when the file is
     * absent or fails to load. The file name is "font_0x" plus the id in lowercase hex, so
     * 0x7f0b0001 gives font_0x7f0b0001.
     */
    public Typeface loadTypeface_light(int resId, boolean ignoreCache) {
        File f = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(resId));
        if (f.exists()) {
            return loadTypeface(f, true);
        }
        return null;
    }

    private Typeface loadTypeface(File f, boolean useExisting) {
        Typeface typeface = null;
        // Load existing raw
        if (f.exists() && useExisting) {
            try {
                return tryToLoadRawTypeface(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return typeface;
    }

    /**
     * When createFromFile returns null, throw null raises a NullPointerException, which callers
     * catch as a load failure.
     */
    public Typeface tryToLoadRawTypeface(File f) throws Exception {
        Typeface typeface = Typeface.createFromFile(f);
        if (typeface != null) {
            return typeface;
        } else {
            throw null;
        }
    }

    public Typeface loadTypeface(int resId, boolean ignoreCache) {
        Typeface typeFace = loadRawTypeface(resId);
        return typeFace;
    }

    /**
     * Both branches go through the same loader. If the cached file exists but fails to load, that
     * loader falls through, extracts the resource again and overwrites the file.
     */
    protected Typeface loadRawTypeface(int resId) {
        Typeface typeface = null;
        File f = new File(PurpleRainApp.getLastInstance().getCacheDir(), "font_0x" + Integer.toHexString(resId));

        // Load existing raw
        if (f.exists()) {
            typeface = loadTypeface(resId, f, true);
        }
        // Extract and load
        else {
            typeface = loadTypeface(resId, f, false);
        }

        return typeface;
    }


    private Typeface loadTypeface(int resId, File f, boolean useExisting) {
        Typeface typeface = null;
        // Load existing raw
        if (f.exists() && useExisting) {
            try {
                return tryToLoadRawTypeface(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Extract and load
        try {
            // Extract
            InputStream ins = PurpleRainApp.getLastInstance().getResources().openRawResource(resId);
            // FileOutputStream truncates any existing file, so re-extraction replaces the earlier
            // copy.
            OutputStream os = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes until read reports the end of the stream.
            while ((len = ins.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            os.flush();
            os.close();
            ins.close();

            // Load
            typeface = tryToLoadRawTypeface(f);
        } catch (Exception e) {
            // Any failure while copying or loading leaves typeface null, and the caller receives
            // that null.
            e.printStackTrace();

        }
        return typeface;
    }

    private void init()
    {
    }

}
