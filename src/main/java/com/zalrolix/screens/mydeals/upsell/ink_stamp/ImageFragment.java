/*
 * Supplies a fragment base for showing images: it holds one fixed set of Universal Image Loader
 * display options and fills display metrics for the default display when the fragment is created.
 * Every other lifecycle override either calls the parent or does nothing, so subclasses inherit
 * these two values with the parent's behavior unchanged.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalrolix.screens.BaseScreenFragment;

public class ImageFragment extends BaseScreenFragment {

    protected View contentView;
    protected String cacheKey;
    /**
     * Views are cleared before each load, images are cached on disk, EXIF orientation is applied,
     * decoding downsamples by whole-number factors, and each pixel takes four bytes in ARGB_8888.
     */
    protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Null until onCreate runs, so any read before creation sees null.
     */
    protected DisplayMetrics displayMetrics = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init display metrics
        displayMetrics = new DisplayMetrics();
        // getActivity must be non-null here, which holds while an attached fragment is in
        // onCreate.
        WindowManager windowManager = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void trackView() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void release(){

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
