/*
 * Shows an upsell offer whose background picture comes from a URL taken from the first SKU of the
 * upsell product info, then places two button views over it, sized in proportion to that picture.
 * loadBackground runs from onCreate and picks a path by the URL's ending. GIF URLs are downloaded
 * into the cache directory through Retrofit and RxJava and decoded with GifDrawable. Other URLs go
 * through Universal Image Loader. Only a successful load calls updateView, which builds the
 * buttons, while the load-failure callbacks report false to the listener. Layout overrides must
 * reach setViewLayoutParams before the image arrives, and dismiss disposes a pending GIF download.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import okio.BufferedSink;
import okio.Okio;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.AbTestUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;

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

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AddAnotherDialog extends Dialog {

    /**
     * backgroundGif and contentLayout are looked up in loadBackground, so they are null until
     * onCreate has run, and updateView depends on both.
     */
    protected GifImageView backgroundGif;
    protected FrameLayout contentLayout;
    /**
     * Created fresh in updateView and added to contentLayout, so each call of updateView adds
     * another pair of views.
     */
    protected TextView addButton, skipButton;

    /**
     * Used as the context for the button views and for screen metrics; updateView casts it to
     * FragmentActivity, so any other Activity type fails there with ClassCastException.
     */
    private Activity activity;
    /**
     * Receives true only from the add button; the skip button and the load-failure callbacks
     * report false.
     */
    private AddAnotherListener clickCallback;
    /**
     * Holds the GIF download subscription so dismiss can dispose it; clear() leaves the composite
     * usable for later adds.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Optional overrides read once when updateView runs; null keeps the built-in proportions.
     */
    private DynamicUiConfig.UiStyle layoutConfig = null;

    /**
     * Options for the non-GIF path: memory cache only, no disk cache, no downscaling
     * (ImageScaleType.NONE) and 32-bit ARGB_8888 pixels, so the bitmap keeps its source size.
     */
    protected final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.NONE)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Callbacks read the clickCallback field when they fire, so a later setClickCallBack takes
     * effect for later events.
     */
    public AddAnotherDialog(Activity activity, AddAnotherListener clickCallback) {
        super(activity, AppResources.Style.WebViewDialog);
        this.activity = activity;
        this.clickCallback = clickCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before loadBackground because that method looks up views inside it;
        // the image load starts as soon as the dialog is created.
        super.onCreate(savedInstanceState);

        // set the dialog layout
        setContentView(AppResources.Layout2.dialog_add_mask);

        // load the background image
        loadBackground();
    }

    /**
     * Call this before the background finishes loading: updateView reads the field only after the
     * image arrives, and a later call does not move buttons already laid out.
     */
    public void setViewLayoutParams(DynamicUiConfig.UiStyle layoutConfig) {
        this.layoutConfig = layoutConfig;
    }

    private void loadBackground() {
        contentLayout = (FrameLayout) findViewById(AppResources.Id.rlContentLayout);
        backgroundGif = (GifImageView)findViewById(AppResources.Id.ivDialogBg);
        // Only the first SKU is consulted.
        Sku product = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);

        String po = product.getAddAnotherPo();
        // The baseline variation of the mcsocks_2008 test uses getAddAnotherProductId; any other
        // variation uses the B id.
        String id = AbTestUtils.isVariationBaseline("mcsocks_2008") ? product.getAddAnotherProductId() : product.getAddAnotherProductIdB();
        // The "%@" placeholder is filled only when an id exists; e.g. "po_%@.gif" with id "42"
        // becomes "po_42.gif", while an empty id leaves "%@" in the URL.
        if (!TextUtils.isEmpty(id) && po.contains("%@")) {
            po = po.replace("%@", id);
        }

        // Track the Buy More PO dialog being shown.
        McMenuTracker.trackMcMenuBuyMorePOShow("");

        // The suffix check is case-sensitive, so a URL ending in ".GIF" takes the image-loader
        // branch.
        if (po.endsWith(".gif")) {
            // Computed before subscribing so the writer in flatMap and onNext use the same path.
            final String filePath = getCachedFilePath(po);
            // The network read and the file write run on the io scheduler; results arrive on the
            // main thread, where the views can be touched.
            ApiClient.getService(ApiStores.class)
                    .downloadFileWithDynamicUrlSync(po)
                    .flatMap(new Function<ResponseBody, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(ResponseBody response) throws Exception {
                            // A null body skips writing but still emits the path; if no file
                            // exists there, decoding in onNext throws and is handled as a failure.
                            if (response != null) {
                                try {
                                    // Streams the body into the cache file, replacing any earlier
                                    // file of that name; the nested finally blocks close the sink,
                                    // then the response, even when writing throws.
                                    BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(filePath)));
                                    try {
                                        sink.writeAll(response.source());
                                        sink.flush();
                                    } finally {
                                        sink.close();
                                    }
                                } finally {
                                    response.close();
                                }
                            }

                            return Observable.just(filePath);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // Registering the subscription here lets dismiss dispose it while the
                            // download is still running.
                            disposables.add(disposable);
                        }

                        @Override
                        public void onNext(String filePath) {
                            try {
                                // Decoding also checks the file; a truncated or non-GIF file
                                // throws here and the offer is declined.
                                GifDrawable gifFromPath = new GifDrawable(new File(filePath));

                                backgroundGif.setImageDrawable(gifFromPath);
                                backgroundGif.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                // Button layout runs only after an image has arrived; if loading
                                // fails, the offer is skipped instead.
                                updateView();
                            } catch (Exception e) {
                                e.printStackTrace();
                                clickCallback.addAnother(false);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Without its picture the offer has no buttons, so it is skipped.
                            clickCallback.addAnother(false);
                        }

                        // Nothing to do, because the single emission is handled in onNext.
                        @Override
                        public void onComplete() {
                        }
                    });
        } else {
            ImageLoader.getInstance().loadImage(po, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The decline is sent only while the dialog is still showing; the GIF error
                    // path sends it in every case.
                    if (isShowing()) clickCallback.addAnother(false);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        backgroundGif.setImageBitmap(loadedImage);
                        updateView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /**
     * Names the cache file after the text after the last "/", e.g. ".../promo/bg.gif" becomes
     * <cacheDir>/bg.gif; a string without "/" is named by its hashCode plus ".gif". URLs sharing a
     * final segment share one file.
     */
    private String getCachedFilePath(String filePath) {
        String fileName;
        if (filePath.lastIndexOf("/") != -1) {
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        } else {
            fileName = filePath.hashCode() + ".gif";
        }

        final String filePathRoot = getContext().getCacheDir().getAbsolutePath();
        return filePathRoot + File.separator + fileName;
    }

    /**
     * Sizes contentLayout to the screen width minus 34 dip at the 1120:1560 picture ratio, then
     * adds two bottom-anchored, centred buttons whose heights and margins are fractions of that
     * height.
     */
    public void updateView() {
        android.view.ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();

        // E.g. a 1080 px screen with dipToPixels(34) = 102 gives width 978, and the next step
        // gives height 978 / 1120 * 1560 = 1362 after truncation.
        lp.width = activity.getResources().getDisplayMetrics().widthPixels - CommonUtils.dipToPixels(activity, 34);

        //image ratio is 1120 x 1560;
        lp.height = (int) ((float) lp.width / 1120 * 1560);

        addButton = new TextView(activity);
        contentLayout.addView(addButton);
        FrameLayout.LayoutParams btnLp = (FrameLayout.LayoutParams) addButton.getLayoutParams();
        // The width is the screen width less 120 dip, not a share of the content; the height and
        // bottom margin are 149 and 142 of 1560 picture units, e.g. 130 and 123 px for height
        // 1362.
        btnLp.width = CommonUtils.getScreenWidth((FragmentActivity) activity) - CommonUtils.dipToPixels(activity, 120);
        btnLp.height = (int) ((float) lp.height / 1560 * 149);
        btnLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        btnLp.bottomMargin = (int) ((float) lp.height / 1560 * 142);


        skipButton = new TextView(activity);
        contentLayout.addView(skipButton);

        FrameLayout.LayoutParams skipBtnLp = (FrameLayout.LayoutParams) skipButton.getLayoutParams();
        // 80 dip narrower than the add button; its height and margin are 96 and 30 units, e.g. 83
        // and 26 px for height 1362, which keeps it below the add button.
        skipBtnLp.width = CommonUtils.getScreenWidth((FragmentActivity) activity) - CommonUtils.dipToPixels(activity, 200);

        skipBtnLp.height = (int) ((float) lp.height / 1560 * 96);
        skipBtnLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        skipBtnLp.bottomMargin = (int) ((float) lp.height / 1560 * 30);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Track events.
                switch (MyDealsUpsellManager.getInstance().getProduct()) {
                    case MASK:
                        UpsellFragment.trackEvent("enter_screen", "click_add_another_mask");
                        break;
                    case POPSOCKET:
                        UpsellFragment.trackEvent("enter_screen", "click_add_another_popsocket");
                        break;
                    case DYNAMIC:
                        McMenuTracker.trackMcMenuAddAnother("click_add_another_dynamic");
                        break;
                    default:
                        break;
                }
                clickCallback.addAnother(true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // No tracking event is sent before the skip answer.
                clickCallback.addAnother(false);
            }
        });


        // Override values are fractions of the content size, and 0 keeps the default computed
        // above; e.g. addMoreBtnWidth 0.7 with width 978 gives 684 px.
        if (layoutConfig != null) {

            if (layoutConfig.addMoreBtnWidth != 0) {
                btnLp.width = (int) (lp.width * layoutConfig.addMoreBtnWidth);
            }

            if (layoutConfig.addMoreBtnHeight != 0) {
                btnLp.height = (int) (lp.height * layoutConfig.addMoreBtnHeight);
            }

            // A top value is the fraction of the height where the button's top edge sits,
            // converted to a bottom margin because of BOTTOM gravity. It runs after the height
            // override so it uses the final height. E.g. top 0.8, height 1362 and button height
            // 130 give 272 - 130 = 142.
            if (layoutConfig.addMoreBtnTop != 0) {
                float ratio = 1 - layoutConfig.addMoreBtnTop;
                btnLp.bottomMargin = (int) (lp.height * ratio) - btnLp.height;
            }

            if (layoutConfig.noThanksBtnWidth != 0) {
                skipBtnLp.width = (int) (lp.width * layoutConfig.noThanksBtnWidth);
            }

            if (layoutConfig.noThanksBtnHeight != 0) {
                skipBtnLp.height = (int) (lp.height * layoutConfig.noThanksBtnHeight);
            }

            // The same conversion for the skip button, using its already overridden height.
            if (layoutConfig.noThanksBtnTop != 0) {
                float ratio = 1 - layoutConfig.noThanksBtnTop;
                skipBtnLp.bottomMargin = (int) (lp.height * ratio) - skipBtnLp.height;
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing after super.dismiss disposes the GIF download, so that path delivers nothing to
        // the listener after dismissal.
        disposables.clear();
    }

    /**
     * Replaces the listener used by all later button clicks and load results.
     */
    public void setClickCallBack(final AddAnotherListener clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * True means add another; false means decline, and it covers skip clicks and failed image
     * loads.
     */
    public interface AddAnotherListener {
        void addAnother(boolean isAdd);
    }

}
