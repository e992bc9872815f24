/*
 * Renders an envelope preview from an address design template: a base photo, an optional overlay
 * photo, and text images rendered by the server for each return-address slot. init stores the
 * template, the target size and the listener, then loadImages starts one of two asynchronous
 * image-loader paths. In the front path, the front photo's completion first shrinks the view to
 * the template's aspect ratio and records the design size. Only after that does it start the
 * overlay load and the text-slot renders, because they depend on those values. Text slots are kept
 * in a map with one ImageView per slot type, and that view is reused on each re-render and
 * refresh.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.cardview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.resources.AppResources;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTextSlot;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvelopeFrameView extends FrameLayout {
    /**
     * In the background-only path, onImageLoadingStarted fires once, followed by either Complete
     * or Failed. In the front path, Started fires for both the front load and the overlay load,
     * and Failed can come from either one. Complete comes only from the overlay load. If the URL
     * is empty, loadImage returns early and none of the callbacks fire.
     */
    public interface ImageLoadingListener {

        /**
         * Is called when image loading for the given view was started.
         *
         * @param view the envelope view whose image loading was started
         */
        public void onImageLoadingStarted(EnvelopeFrameView view);

        /**
         * Is called when an image of the given view was loaded successfully.
         *
         * @param view the envelope view whose image loading was completed
         */
        public void onImageLoadingComplete(EnvelopeFrameView view);

        /**
         * Is called when an error occurred during image loading.
         *
         * @param view the envelope view whose image loading failed
         */
        public void onImageLoadingFailed(EnvelopeFrameView view);
    }

    private static final String TAG = EnvelopeFrameView.class.getSimpleName();

    private Context mContext;

    private MDHolidayCardAddressDesignTemplate mTemplate;

    /**
     * The target size in pixels passed to init or refreshAfterScreenRotate. fitSizeToImage later
     * shrinks one of its two dimensions to match the template's aspect ratio.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * The template's design-space size, set only by fitSizeToImage. createLayoutParams divides by
     * these values to map slot coordinates to view pixels. They stay zero until a photo load with
     * fitting has completed.
     */
    private float mWebWidth;
    private float mWebHeight;

    /**
     * Holds one ImageView per slot type. The entries are never removed, so each later render or
     * refresh of a type draws into the same view.
     */
    private HashMap<MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE, ImageView> mTextSlotViews = new HashMap<>();
    private boolean mShowFrontImage = false;

    private ImageView mBackgroundImageView;
    private ImageView mForegroundImageView;
    private FrameLayout mTextSlotsFrame;
    private ProgressBar mLoadingProgress;
    private ImageLoadingListener mListener;

    /**
     * Caches on disk, honours EXIF orientation, and decodes at full ARGB_8888 quality. NONE_SAFE
     * means the loader only scales an image down when it has to.
     */
    private final DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();


    /**
     * Works like mDisplayOptions but turns off both memory and disk caching.
     */
    private final DisplayImageOptions mDisplayOptionsNoCache = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheInMemory(false).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.NONE_SAFE)
            .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

    public EnvelopeFrameView(final Context context) {
        this(context, null);
    }

    public EnvelopeFrameView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EnvelopeFrameView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Inflates the envelope layout directly into this FrameLayout, using attachToRoot set to true.
     * It then looks up the child views that the rest of the class draws into.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(AppResources.Layout2.layout_envelope_view, this, true);

        mBackgroundImageView = (ImageView)findViewById(AppResources.Id.background_image_view);
        mForegroundImageView = (ImageView)findViewById(AppResources.Id.foreground_image_view);
        mTextSlotsFrame = (FrameLayout)findViewById(AppResources.Id.text_slots_frame);
        mLoadingProgress = (ProgressBar)findViewById(AppResources.Id.loading_progress);
    }

    /**
     * Must be called after construction, because the view shows nothing until it runs. It
     * overwrites all of the configuration and then starts the asynchronous loads right away. The
     * listener may be null.
     */
    public void init(Context context, MDHolidayCardAddressDesignTemplate template, int viewWidth, int viewHeight, boolean showFrontImage, ImageLoadingListener listener) {
        mContext = context;
        mTemplate = template;
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mShowFrontImage = showFrontImage;
        mListener = listener;
        loadImages();
    }

    /**
     * Sends the slot's styling and filtered text as string parameters: the color gets a leading
     * "#" and the size is stringified. The target width and height are only logged and are not
     * sent. The rendered image comes back through the callback.
     */
    protected static void getTextImage(int target_width, int target_height, MDHolidayCardAddressDesignTextSlot slot, FreePrintsHolidayApi.HolidayApiCallback callback) {
        HashMap<String , String> params = new HashMap<String , String>();
        params.put("align", slot.align);
        params.put("font", slot.font);
        params.put("kerning", slot.kerning);
        params.put("leading", slot.leading);
        params.put("text", MDHolidayCardCart.filterText(slot.txt));
        params.put("color", "#" + slot.color);
        params.put("size", String.valueOf(slot.size));
        Logger.d("TextRender", "target width: " + target_width + " target height: " + target_height);

        FreePrintsHolidayApi.getInstance().getTextRenderImage(params, callback);
    }

    /**
     * Puts a placeholder icon into an existing slot view before a new render arrives. Views that
     * use MATRIX scaling are left as they are, and so are slot types that have no view yet.
     */
    private void resetSlotImage(final MDHolidayCardAddressDesignTextSlot slot) {

        if (mTextSlotViews.containsKey(slot.getType())) {
            ImageView slot_view = mTextSlotViews.get(slot.getType());
            if (slot_view.getScaleType() != ImageView.ScaleType.MATRIX) {
                Drawable draw_add_image = getResources().getDrawable(AppResources.DiecutResources.ic_action_load_photo_green);
                Rect drawRect = new Rect();
                // The icon width is the smaller of half the slot view's height and the icon's
                // intrinsic width, and the height keeps the icon's aspect ratio. For example, a
                // view 120 pixels tall with a 48x48 icon gives a width of min(60, 48) = 48 and a
                // height of 48*48/48 = 48.
                drawRect.right = slot_view.getHeight() / 2;
                drawRect.right = drawRect.right > draw_add_image.getIntrinsicWidth() ? draw_add_image.getIntrinsicWidth() : drawRect.right;
                drawRect.bottom = drawRect.right * draw_add_image.getIntrinsicHeight() / draw_add_image.getIntrinsicWidth();
                draw_add_image.setBounds(drawRect);
                slot_view.setImageDrawable(draw_add_image);
            }
        }
    }

    /**
     * Lays out the rendered text bitmap for a slot. The first time a slot type appears, it creates
     * and records the ImageView. After that it reuses the view and only refreshes its layout and
     * bitmap.
     */
    private void placeTextImage(final Bitmap text_image, final MDHolidayCardAddressDesignTextSlot slot) {
        FrameLayout.LayoutParams params = createLayoutParams(slot, text_image);
        ImageView view = null;
        if (mTextSlotViews.containsKey(slot.getType())) {
            view = mTextSlotViews.get(slot.getType());
        } else {
            view = new ImageView(getContext());
            view.setTag(slot.getType());
            mTextSlotsFrame.addView(view, params);
            mTextSlotViews.put(slot.getType(), view);
        }
        if (params == null) {
            addView(view, new ViewGroup.LayoutParams((int) slot.w, (int) slot.h));
        } else {
            // Android applies updateViewLayout only to direct children of this view. A newly
            // created slot view sits inside mTextSlotsFrame, so the call throws, and
            // addOrReplaceView then moves the view onto this frame with the same params.
            updateLayout(view, params);
        }

        view.invalidate();
        view.setBackgroundResource(android.R.color.transparent);
        view.setImageBitmap(text_image);
    }

    /**
     * Shows the placeholder first, then requests the rendered text asynchronously. The slot view
     * is replaced only when a decodable PNG comes back.
     */
    private void renderTextSlot(int view_w, int view_h, final MDHolidayCardAddressDesignTextSlot slot) {
        resetSlotImage(slot);

        getTextImage(view_w, view_h, slot, new FreePrintsHolidayApi.HolidayApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A missing "png" key throws JSONException, which the catch below logs. In
                    // that case the slot keeps whatever it was showing.
                    String encoded_base64 = result.getString("png");
                    if (!TextUtils.isEmpty(encoded_base64)) {
                        Bitmap text_image = CommonUtils.decodeBase64Bitmap(encoded_base64);
                        // If decodeBase64Bitmap returns null, the slot keeps its current image
                        // or placeholder.
                        if (text_image == null) {
                            return;
                        }
                        Logger.d(TAG, "Real width: " + text_image.getWidth() + " Real height: " + text_image.getHeight());
                        slot.finalWidth = text_image.getWidth();
                        // Copies the measured width into the matching slot of the manager's
                        // returning-address template as well, so both copies hold the same
                        // finalWidth. Nothing is copied if that template or the slot type is
                        // missing.
                        MDHolidayCardTemplateManager manager = MDHolidayCardTemplateManager.getInstance();
                        MDHolidayCardAddressDesignTemplate return_address_template = manager.getReturningAddressTemplate(mTemplate.getTemplateID());
                        if (return_address_template != null && return_address_template.getTextSlotByType((slot.getType())) != null) {
                            return_address_template.getTextSlotByType((slot.getType())).finalWidth = text_image.getWidth();
                        }

                        placeTextImage(text_image, slot);
                    } else {
                        // An empty PNG clears the existing slot view only when the slot's own text
                        // is empty as well. Otherwise the placeholder stays.
                        if (mTextSlotViews.containsKey(slot.getType())) {
                            if (TextUtils.isEmpty(slot.txt)) {
                                mTextSlotViews.get(slot.getType()).setImageBitmap(null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                try {
                    // optString gives an empty string for a missing key. In that case no toast
                    // appears, and the fallback message shows only when the result is null. Any
                    // throw, including one from a null result, is caught and logged.
                    String strMessage = result.optString(UploadHttpHelper.MESSAGE_KEY);
                    if (strMessage != null) {
                        if (!TextUtils.isEmpty(strMessage)) {
                            SafeToast.makeText(EnvelopeFrameView.this.getContext(), strMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        SafeToast.makeText(EnvelopeFrameView.this.getContext(), AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR, Toast.LENGTH_LONG).show();;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the template's background photo URL as a transparent overlay into
     * mForegroundImageView. It does not refit the view; it reuses the size that fitSizeToImage
     * already set. It does not show the progress bar on start, but on success it hides the bar and
     * makes the only completion report of the front-image path.
     */
    private void loadForegroundImage() {
        loadImage(mTemplate.getHolidayCardTemplateBackgroundPhotoURL(), new ImageSize(mViewWidth*2, mViewHeight*2), mDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                showImage(loadedImage, mForegroundImageView, false);

                showProgress(false);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingComplete(EnvelopeFrameView.this);
                }

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingFailed(EnvelopeFrameView.this);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingStarted(EnvelopeFrameView.this);
                }
            }
        });
    }

    /**
     * Detaches the current slot views from the text frame while keeping their map entries, so
     * placeTextImage reuses them. It then starts one asynchronous render for each
     * returning-address slot in list order.
     */
    private void renderTextSlots() {
        for(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE type : mTextSlotViews.keySet()) {
            ImageView view = mTextSlotViews.get(type);
            mTextSlotsFrame.removeView(view);
        }

        for (int i=0; i<mTemplate.getReturningAddressTextSlotList().size(); i++) {
            final MDHolidayCardAddressDesignTextSlot textSlot = mTemplate.getReturningAddressTextSlotList().get(i);
            renderTextSlot(mViewWidth, mViewHeight, textSlot);
        }
    }

    // When true, text slots are never centered horizontally in the frame
    private boolean forceLeftLayout() {
        return true;
    }

    private FrameLayout.LayoutParams createLayoutParams(MDHolidayCardAddressDesignTextSlot slot, Bitmap text_image) {
        // Gives the factor from design space to view pixels. After fitSizeToImage, the two ratios
        // are roughly equal. For example, a 600x400 design shown at 300x200 gives max(0.5, 0.5) =
        // 0.5.
        float scale_db = Math.max(((float) mViewWidth) / mWebWidth, ((float) mViewHeight) / mWebHeight);

        int gravity = (text_image.getWidth() + slot.x > mViewWidth / 2.0f || slot.isCenter()) && !forceLeftLayout() ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            // Align center
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)(text_image.getHeight() * scale_db));

            params.leftMargin = 0;
            params.topMargin = (int) (slot.y * scale_db);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            return params;
        } else {
            // Position by margins, centered on the slot
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int) (text_image.getWidth() * scale_db),
                    (int) (slot.h * scale_db));
            // Centres the bitmap within the slot's horizontal span and then scales the result. For
            // a slot at x = 100 with w = 200, a 120-pixel-wide bitmap and a scale of 0.5: (100 +
            // 100 - 60) * 0.5 = 70.
            params.leftMargin = (int) ((slot.x + slot.w/2.0f - text_image.getWidth()/2.0f) * scale_db);
            params.topMargin = (int) (slot.y * scale_db);
            return params;
        }
    }

    /**
     * Copies the edited text into this template's slot of the same type and re-renders that slot.
     * For ADDRESS2, the slot view is shown again when the template has that slot and hidden when
     * it does not. Other types that the template lacks are ignored.
     */
    public void refresh(MDHolidayCardAddressDesignTextSlot slot) {
        final MDHolidayCardAddressDesignTextSlot return_address_template =  mTemplate.getTextSlotByType(slot.getType());
        if (return_address_template != null) {
            return_address_template.txt = slot.txt;
            if (slot.getType() ==  MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) {
                if (mTextSlotViews.get(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) != null) {
                    mTextSlotViews.get(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2).setVisibility(VISIBLE);
                }
            }
            renderTextSlot(mViewWidth, mViewHeight, return_address_template);
        }  else {
            if (slot.getType() ==  MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) {
                if (mTextSlotViews.get(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2) != null) {
                    mTextSlotViews.get(MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE.ADDRESS2).setVisibility(GONE);
                }
            }
        }

    }

    /**
     * The first attempt only succeeds if the view is already a direct child of this frame.
     * Otherwise the fallback reattaches it here.
     */
    private void updateLayout(View view, ViewGroup.LayoutParams params) {
        try {
            updateViewLayout(view, params);
        } catch (Exception e) {
            addOrReplaceView(view, params);
        }
    }
    /**
     * Detaches the view from whichever parent holds it and adds it to this frame with the given
     * params. Any failure is only logged, which leaves the view where the removal left it.
     */
    private void addOrReplaceView(View view, ViewGroup.LayoutParams params) {
        try {
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
            addView(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the target size and restarts the whole load sequence. Because fitSizeToImage
     * shrinks the new size again, any earlier fitting does not carry over.
     */
    public void refreshAfterScreenRotate(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        loadImages();
    }

    /**
     * Shows a dark grey background until the photos arrive. mShowFrontImage chooses between the
     * two load paths.
     */
    private void loadImages() {
        setBackgroundResource(android.R.color.darker_gray);

        if (mShowFrontImage) {
            loadFrontImage();
        } else {
            loadBackgroundImage();
        }

    }

    /**
     * An empty URI returns before the loader is called, so no progress bar appears and no listener
     * callback fires. NonViewAware decodes for the given size without binding to any view, so the
     * bitmap reaches the screen only through the listener.
     */
    private void loadImage(String uri, final ImageSize imageSize, DisplayImageOptions displayOptions, com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener) {
        if (TextUtils.isEmpty(uri)) {
            Logger.e(TAG, "doLoadImage--->uri==null!");
            return;
        }
        ViewScaleType viewScaleType = ViewScaleType.CROP;
        final NonViewAware imageViewAware = new NonViewAware(imageSize, viewScaleType);

        ImageLoader.getInstance().displayImage(uri, imageViewAware, displayOptions, loadingListener);
    }

    /**
     * With fitToImage set, the view is first shrunk to the template's aspect ratio, so that the
     * image view then gets the fitted size. An image view that has no layout params is added to
     * this frame. The overlay uses a transparent background so that the base photo shows through.
     */
    private void showImage(Bitmap loadedImage, ImageView imageView, boolean fitToImage) {
        if (fitToImage) {
            fitSizeToImage(loadedImage);
        }

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params == null) {
            addView(imageView, new ViewGroup.LayoutParams(mViewWidth, mViewHeight));
        } else {
            params.width = mViewWidth;
            params.height = mViewHeight;
            imageView.setLayoutParams(params);
        }

        if (fitToImage) {
            imageView.setBackgroundResource(android.R.color.background_light);
        } else {
            imageView.setBackgroundResource(android.R.color.transparent);
        }


        imageView.setImageBitmap(loadedImage);
    }

    /**
     * This is the background-only path. It loads the template photo into the base view, fits the
     * frame to it, and reports Started, then Complete or Failed to the listener.
     */
    private void loadBackgroundImage() {
        loadImage(mTemplate.getHolidayCardTemplatePhotoURL(), new ImageSize(mViewWidth*2, mViewHeight*2), mDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);


                showProgress(false);

                showImage(loadedImage, mBackgroundImageView, true);

                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingComplete(EnvelopeFrameView.this);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                showProgress(true);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingStarted(EnvelopeFrameView.this);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                showProgress(false);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingFailed(EnvelopeFrameView.this);
                }
            }
        });
    }

    /**
     * The order here matters. showImage with fitting runs first, so that mWebWidth, mWebHeight and
     * the fitted view size exist before the overlay load and the text-slot layouts read them. No
     * completion is reported here; that is left to the overlay load.
     */
    private void loadFrontImage() {
        loadImage(mTemplate.getHolidaCardTemplateFrontPhotoURL(), new ImageSize(mViewWidth*2, mViewHeight*2), mDisplayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                showImage(loadedImage, mBackgroundImageView, true);

                loadForegroundImage();
                renderTextSlots();

                showProgress(false);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
                showProgress(true);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingStarted(EnvelopeFrameView.this);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                showProgress(false);
                if (EnvelopeFrameView.this.mListener != null) {
                    mListener.onImageLoadingFailed(EnvelopeFrameView.this);
                }
            }
        });
    }

    /**
     * bringToFront keeps the spinner drawn above any image views added after it.
     */
    public void showProgress(boolean isShow) {
        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(isShow ? VISIBLE : GONE);
            if (isShow) {
                mLoadingProgress.bringToFront();
            }
        }
    }

    /**
     * Records the design size and shrinks one view dimension so that the view matches the design's
     * aspect ratio. The result is applied to this view's own layout params. Each call works from
     * the current mViewWidth and mViewHeight.
     */
    private void fitSizeToImage(Bitmap bitmap) {
        float web_w = mTemplate.getWebW();
        // A template dimension below 0.001 counts as unset, and the bitmap's pixel size is used
        // instead when a bitmap is present.
        if (web_w < 0.001f && bitmap != null) {
            web_w = bitmap.getWidth();
            Logger.d(TAG, "internalRefresh--->web_w = null, width = " + web_w);
        }
        float web_h = mTemplate.getWebH();
        if (web_h < 0.001f && bitmap != null) {
            web_h = bitmap.getHeight();
            Logger.d(TAG, "internalRefresh--->web_h = null, height = " + web_h);
        }

        mWebHeight = web_h;
        mWebWidth = web_w;

        float scale_x = web_w / web_h;
        float scale_screen = (float) mViewWidth / mViewHeight;

        // The view never grows; only one side is reduced. For example, a 600x400 design (ratio
        // 1.5) in a 300x300 view has 1.5 > 1.0, so the height becomes 300 * 400/600 = 200. A
        // 400x600 design gives a width of 300 * 0.667 = 200.
        if (scale_x > scale_screen) {
            mViewHeight = (int) (((float) mViewWidth) * (web_h / web_w));
        } else {
            mViewWidth = (int) (((float) mViewHeight) * scale_x);
        }

        // If the view has not been attached with layout params yet, new params are created at the
        // fitted size.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(mViewWidth, mViewHeight);
        } else {
            params.width = mViewWidth;
            params.height = mViewHeight;
        }

        setLayoutParams(params);
    }


    public MDHolidayCardAddressDesignTemplate getTemplate() {
        return mTemplate;
    }
}
