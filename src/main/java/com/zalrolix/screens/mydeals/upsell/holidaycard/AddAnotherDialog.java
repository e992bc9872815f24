/*
 * Shows a modal dialog whose background image comes from the listener's URL, with two tap areas
 * over it that report a yes or no answer back through AddAnotherListener. onCreate inflates the
 * layout and calls loadBackground. For a .gif URL, loadBackground downloads the file on an IO
 * thread and decodes it on the main thread; for any other URL it loads a still image through
 * ImageCacheManager. Once the image is shown, updateView sizes the content area to the screen and
 * places both buttons by scaling fixed design measurements. The dialog is non-cancelable while
 * loading, and dismiss drops any pending download subscription.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AddAnotherDialog extends Dialog {

    /**
     * These views are looked up in loadBackground, so they are null until onCreate has run; the
     * two buttons stay null until updateView runs after an image is shown.
     */
    protected FrameLayout contentLayout;
    protected GifImageView backgroundView;
    protected TextView yesButton;
    protected TextView noButton;
    /**
     * Holds the gif download subscription so dismiss can dispose it before a late result reaches
     * the views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Reference size of the background artwork in design units; the content area keeps this
     * 1120:1560 ratio, and the button measures below use the same units.
     */
    private float designWidth = 1120f;
    private float designHeight = 1560f;
    private float yesButtonHeight = 149;
    private float yesBottomMargin = 152;
    private float noButtonHeight = 96;
    private float noBottomMargin = 40;

    private Activity activity;
    private AddAnotherListener listener;

    /**
     * Still-image options: memory cache only, no downscaling, 32-bit ARGB_8888 bitmaps, and the
     * view is cleared before each load.
     */
    protected final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
            .cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

    /**
     * Both click handlers call the listener without a null check, so buttons only work with a
     * listener; a null listener also yields an empty URL.
     */
    public AddAnotherDialog(Activity activity, AddAnotherListener listener){
        super(activity, AppResources.Style.WebViewDialog);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout2.dialog_add_mask);
        loadBackground();
    }

    private void loadBackground() {

        contentLayout = (FrameLayout) findViewById(AppResources.Id.rlContentLayout);
        backgroundView = (GifImageView) findViewById(AppResources.Id.ivDialogBg);
        // An empty URL does not end with .gif, so it goes to ImageCacheManager.
        String url = listener != null ? listener.getUrl() : "";
        if (url.endsWith(".gif")) {
            // Download the gif into the cache directory, then show it from the file
            final String filePath = getCachePath(url);
            // The body is written inside flatMap so the file I/O runs on the IO scheduler set by
            // subscribeOn; the path is emitted even for a null body, in which case nothing is
            // written and onNext decodes whatever is already at that path.
            ApiClient.getService(ApiStores.class).downloadFileWithDynamicUrlSync(url)
                    .flatMap(new Function<ResponseBody, ObservableSource<String>>() {
                        @Override public ObservableSource<String> apply(ResponseBody responseBody) throws Exception {
                            if (responseBody != null) {
                                try {
                                    BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(filePath)));
                                    try {
                                        sink.writeAll(responseBody.source());
                                        sink.flush();
                                    } finally {
                                        // Sink and body are each closed in finally blocks, so a
                                        // failed write still releases the file handle and the
                                        // response.
                                        sink.close();
                                    }
                                } finally {
                                    responseBody.close();
                                }
                            }
                            return Observable.just(filePath);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {
                        @Override public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override public void onNext(String filePath) {
                            try {
                                // Decoding runs on the main thread after observeOn; if it throws,
                                // no buttons are built and only the cancel gesture is re-enabled
                                // so the user can leave.
                                GifDrawable gifFromFile = new GifDrawable(new File(filePath));
                                backgroundView.setImageDrawable(gifFromFile);
                                backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                updateView();
                            } catch (Exception e) {
                                e.printStackTrace();
                                setCancelable(true);
                            }
                        }

                        @Override public void onError(Throwable e) {
                            setCancelable(true);
                        }

                        @Override public void onComplete() {

                        }
                    });
        } else {
            // Requests the image at 1500 by 1500 pixels; no failure callback is overridden, so
            // nothing on this path calls setCancelable(true).
            ImageCacheManager.getInstance().loadImage(url, new ImageSize(1500, 1500), null, -1, imageOptions, new ImageCacheManager.ImageLoadListener() {
                @Override public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        backgroundView.setImageBitmap(loadedImage);
                        updateView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Runs right after the load starts, before any result arrives, so back or outside touches
        // cannot close the dialog until a button is tapped or the gif path fails.
        setCancelable(false);
    }

    /**
     * Example: a URL ending in cards/snow.gif maps to <cacheDir>/snow.gif; a URL without a slash
     * uses its hashCode plus .gif. URLs sharing a last segment share one file.
     */
    private String getCachePath(String url) {
        String fileName;
        if (url.lastIndexOf("/") != -1) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } else {
            fileName = url.hashCode() + ".gif";
        }
        return getContext().getCacheDir().getAbsolutePath() + File.separator + fileName;
    }

    public void updateView() {
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // Example: a 1080 px screen at density 1 gives 1080 − 34 = 1046 px width and 1046 / 1120 ×
        // 1560 ≈ 1456 px height.
        params.width = activity.getResources().getDisplayMetrics().widthPixels - CommonUtils.dipToPixels(activity, 34);
        params.height = (int) (params.width / designWidth * designHeight);

        //yes
        yesButton = new TextView(activity);
        // Added before its params are read because a new TextView has no layout params until
        // addView gives it default FrameLayout.LayoutParams.
        contentLayout.addView(yesButton);
        FrameLayout.LayoutParams yesParams = (FrameLayout.LayoutParams) yesButton.getLayoutParams();
        yesParams.width = CommonUtils.getScreenWidth((FragmentActivity) activity) - CommonUtils.dipToPixels(activity, 120);
        // At a 1456 px content height the yes area is 1456 / 1560 × 149 ≈ 139 px tall with a 141
        // px bottom margin; no text or background is set on either button here.
        yesParams.height = (int) (params.height / designHeight * yesButtonHeight);
        yesParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        yesParams.bottomMargin = (int) (params.height / designHeight * yesBottomMargin);

        //no
        noButton = new TextView(activity);
        contentLayout.addView(noButton);
        FrameLayout.LayoutParams noParams = (FrameLayout.LayoutParams) noButton.getLayoutParams();
        noParams.width = CommonUtils.getScreenWidth((FragmentActivity) activity) - CommonUtils.dipToPixels(activity, 200);
        // At 1456 px the no area is 89 px tall with a 37 px margin, so it sits below the yes area.
        noParams.height = (int) (params.height / designHeight * noButtonHeight);
        noParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        noParams.bottomMargin = (int) (params.height / designHeight * noBottomMargin);

        // Each call to updateView adds another pair of buttons to contentLayout; it is reached
        // once per successful image load.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                listener.addAnother(true);
                dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                listener.addAnother(false);
                dismiss();
            }
        });
    }

    /**
     * getUrl is read once in loadBackground; addAnother receives true from the yes area and false
     * from the no area.
     */
    public interface AddAnotherListener{
        String getUrl();
        void addAnother(boolean flag);
    }

    /**
     * clear disposes the download while keeping the CompositeDisposable usable.
     */
    @Override public void dismiss() {
        super.dismiss();
        disposables.clear();
    }
}
