/*
 * Provides the shared base for upsell product screens: product editors that let the user pick
 * photos, position them on a product template and preview the result before ordering. In onCreate
 * it reads the current product type and size from the MyDealsUpsellManager singleton and prepares
 * paddings and image-decoding options. The pager adapters inflate one template page per position
 * and then call the subclass hook initOverlayControls once the page is laid out. Each selectPhoto
 * overload opens SelectPhotoPicker, turns the picked Photo into an MDCart item marked
 * just-for-upsell, and stores it as the manager's selected cart item. When the picker closes, that
 * item is loaded into a touch view (loadingSelectedPhoto, then the subclass's displayPhoto) or
 * attached to a product-specific model and view. getPreviewBitmap snapshots a view with text
 * borders and warning overlays hidden, and getWarningMessagePhoto decides whether the
 * low-resolution warning is shown.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.BaseScreenFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.ScaledTouchDelegate;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.EaselUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.GroceryUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.MagnetUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketBaseScreen;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.BaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.OrnamentUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.ProductUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellCanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellPhotoFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellPosterFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellProductFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellPuzzleFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalPhoto;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.TshirtUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellProductFragment2;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.ToteUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.WallFrameUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.WoodenHeartUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemStore;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.fragment.PhotoBundleScreen;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItemRegistry;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.fragment.PopSocketUpsellFragment;
import com.zalrolix.screens.upload.UploadManager;
import com.zalrolix.screens.upload.UploadManager2;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.MyTextView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Subclasses must implement initOverlayControls, doAddOrder and displayPhoto. The host activity
 * must implement MyDealsUpsellManager.CleanUpsellListener, because onAttach casts the context to
 * that interface.
 */
public abstract class UpsellFragment extends BaseScreenFragment {
    // current upsell product type
    protected ProductType productType;
    protected ImageView banner;
    protected LinearLayout[] slotLayouts;
    protected ViewPager viewPager;
    protected PagerAdapter pagerAdapter;
    protected View rootView;
    /**
     * Assigned in onAttach from the host context, so it is set before onCreate runs.
     */
    protected MyDealsUpsellManager.CleanUpsellListener callbacks;
    // last photo picked in the photo picker
    private Photo selectedPhoto;
    /**
     * Pixels required per unit of product size in getWarningMessagePhoto. For a size of "8x10" at
     * zoom 1, the photo needs 8*120 = 960 by 10*120 = 1200 pixels.
     */
    protected int thumbnailSize = 120;
    protected final boolean photoSelectable = true;
    protected final float frameWidthSmall = 429;
    protected final float frameWidthLarge = 564;
    protected final float frameHeightSmall = 339;
    protected final float frameHeightLarge = 476;
    /**
     * Height-to-width ratio of the small frame, 339/429 ≈ 0.790. The large frame ratio below is
     * 476/564 ≈ 0.844.
     */
    protected final float frameRatioSmall = frameHeightSmall / frameWidthSmall;
    protected final float frameRatioLarge = frameHeightLarge / frameWidthLarge;
    protected final float canvasWidthLarge = 564;
    protected final float canvasWidthSmall = 429;
    protected final float canvasHeightLarge = 476;
    protected final float canvasHeightSmall = 339;
    /**
     * The canvas dimensions equal the frame dimensions, so canvasRatioLarge ≈ 0.844 and
     * canvasRatioSmall ≈ 0.790.
     */
    protected final float canvasRatioLarge = canvasHeightLarge / canvasWidthLarge;
    protected final float canvasRatioSmall = canvasHeightSmall / canvasWidthSmall;

    /**
     * Target decode size for NonViewAware loads: a square whose side is the screen width in
     * pixels, set in onCreate.
     */
    ImageSize imageSize;
    /**
     * Built in onCreate and used by both loadingSelectedPhoto overloads.
     */
    DisplayImageOptions displayOptions;
    /**
     * Passed to initOverlayControls by both pager item classes. It stays 0 when the manager
     * reports no product, because onCreate then skips the switch.
     */
    protected int horizontalPadding;

    protected int verticalPadding;

    /**
     * When non-null, the layout callback in SizeImageHolder makes the size box transparent and
     * raises the background and add-photo images.
     */
    protected MyDealsProductFactory.Sku skuInfo;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Index of the page shown. The left/right buttons compare it with cartItems.size() to decide
     * which arrows stay visible.
     */
    protected int currentPage = 0;
    /**
     * Returned by initDatas. Its size bounds the left/right navigation.
     */
    protected List<MDCart.MDCartItem> cartItems = new ArrayList<>();
    /**
     * Captured from the manager when the instance is created. It is refreshed when a photo is
     * loaded and in the third selectPhoto overload's pickerDismissed, and it is read when building
     * templates and when computing the resolution warning.
     */
    public MDCart.MDCartItem selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
    protected boolean pendingUpdate = false;

    // some upsell screens can be launched from MyDeals screen
    protected boolean fromMyDeals = false;
    /**
     * Stays null until something assigns a cache. cleanOverlayLru empties it and sets it back to
     * null.
     */
    protected LruCache<String, Bitmap> overlayCache = null;

    /**
     * Remembers, per view, whether a text border or caption background was shown before a
     * snapshot, so applyChildStates can restore it. Each getPreviewBitmap call clears it first.
     */
    private HashMap<View, Boolean> borderStates = new HashMap<>();


    /**
     * Static, so every instance shares one value. It is taken when the class loads and refreshed
     * from the manager in each onCreate.
     */
    public static String upSellSize = MyDealsUpsellManager.getInstance().getUpSellSize();

    /**
     * Hook for subclasses to supply the cart items. onCreate calls it last and ignores the
     * returned list, so an override must fill cartItems itself if navigation depends on it.
     */
    protected List<MDCart.MDCartItem> initDatas() {
        return cartItems;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement CleanUpsellListener.
        callbacks = (MyDealsUpsellManager.CleanUpsellListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from the manager is printed and ignored. productType then stays null, and
        // PhotoPagerAdapter and UpsellPagerAdapter both treat null as a single page.
        try {
            productType = MyDealsUpsellManager.getInstance().getProductInfo().getType();
            upSellSize = MyDealsUpsellManager.getInstance().getUpSellSize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Arguments are optional. Without them, fromMyDeals keeps its false default.
        Bundle params = getArguments();
        if (params != null) {
            fromMyDeals = params.getBoolean("INTENT_PARAM_FROM_MYDEALS", false);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        // Fills displayMetrics so the paddings below can be converted from dp using the screen
        // density.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // The switch reads getProduct() rather than getProductInfo().getType(). A null product
        // skips it, and horizontalPadding keeps its default of 0.
        if (MyDealsUpsellManager.getInstance().getProduct() != null) {
            switch (MyDealsUpsellManager.getInstance().getProduct()) {

                case FRAME:
                    // 32 dp converted by hand. At density 2.0 this gives 64 pixels, and the int
                    // cast truncates fractional results.
                    this.horizontalPadding = (int) (displayMetrics.density * 32);
                    break;
                case WALLFRAME:
                case POSTER:
                case TSHIRT:
                    // 10 dp only on devices classed as PHONE_1x2, and no padding otherwise.
                    horizontalPadding = CommonUtils.dipToPixels(getContext(), (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) ? 10f : 0f);
                    break;
                default:
                    this.horizontalPadding = (int) (displayMetrics.density * 0);

                    break;

            }
        }

        // 1 dp, truncated to whole pixels: density 1.5 gives 1 and density 3.0 gives 3.
        this.verticalPadding = (int) (displayMetrics.density * 1);


        // Caching in memory and on disk is disabled, so every load decodes again. RGB_565 uses two
        // bytes per pixel and drops alpha, and considerExifParams lets the loader apply the
        // photo's EXIF orientation.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
                .showImageOnFail(AppResources.DiecutResources.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());

        // Decodes with a power-of-two subsample that the loader chooses against the target size,
        // which keeps large photos small in memory.
        optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        displayOptions = optionsBuilder.build();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both sides use widthPixels, so the target is square, for example 1080x1080 on a
        // 1080-pixel-wide screen.
        imageSize = new ImageSize(dm.widthPixels, dm.widthPixels);
        this.initDatas();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release() {
        // Drops the adapter reference and empties the overlay cache, so bitmaps held by the cache
        // can be reclaimed.
        pagerAdapter = null;
        this.cleanOverlayLru();
    }

    /**
     * Called by SizeImageItem through a posted Runnable and by SizeImageHolder from a one-shot
     * global-layout listener, so the page already has a size when a subclass positions its
     * overlays. position is the pager page index.
     */
    abstract public void initOverlayControls(ViewGroup overlay, UpsellTemplate template, int horizontalPadding, int verticalPadding, int position);

    /**
     * Returns whether the manager holds product info. If it does not and the fragment is still
     * attached, it finishes the activity and opens the main launcher. Callers should stop when it
     * returns false.
     */
    protected boolean hasValidProductInfo() {
        boolean result = MyDealsUpsellManager.getInstance().getProductInfo() != null;
        if (result == false && getActivity() != null) {
            try {

                getActivity().finish();
                CommonUtils.launchMainLauncherActivity(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each value in views is the visibility to restore for its key view. All keys are set to GONE
     * for the capture. Afterwards only those recorded as VISIBLE are shown again; entries recorded
     * as INVISIBLE or GONE stay GONE.
     */
    public Bitmap getPreviewBitmap(View view, HashMap<View, Integer> views) {

        // Border states from a previous snapshot would otherwise be reused when restoring.
        borderStates.clear();
        //hide border
        applyChildStates(view, false);

        Iterator<View> itRemove = views.keySet().iterator();

        while (itRemove.hasNext()) {
            View viewRemove = itRemove.next();
            if (viewRemove != null)
                viewRemove.setVisibility(View.GONE);
        }


        // Renders the view into its drawing cache. The cache bitmap belongs to the view and is
        // discarded when the cache is disabled, so bmCopy is taken before disabling it.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap b = view.getDrawingCache();
        Bitmap bmCopy = null;
        if (b != null) {
            bmCopy = Bitmap.createBitmap(b);
            view.setDrawingCacheEnabled(false);
        }

        // Draws the capture over an opaque white rectangle, so transparent areas come out white in
        // the returned bitmap. The result is null if no drawing cache could be built.
        if (bmCopy != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            b = Bitmap.createBitmap(bmCopy.getWidth(), bmCopy.getHeight(), bmCopy.getConfig());
            Canvas canvas = new Canvas(b);
            canvas.drawRect(0, 0, bmCopy.getWidth(), bmCopy.getHeight(), paint);
            canvas.drawBitmap(bmCopy, 0, 0, paint);
        } else
            b = null;

        // Restores text borders and caption backgrounds from borderStates before the hidden views
        // are shown again.
        applyChildStates(view, true);
        itRemove = views.keySet().iterator();

        // show again only the views that were visible before
        while (itRemove.hasNext()) {
            View add = itRemove.next();
            if (add != null && views.get(add) == View.VISIBLE) {
                add.setVisibility(View.VISIBLE);

            }
        }

        return b;
    }


    /**
     * Same capture as the overload above, but it hides visible low-resolution warning buttons
     * instead of a caller-given set of views.
     */
    public Bitmap getPreviewBitmap(View view) {

        borderStates.clear();
        //hide border
        applyChildStates(view, false);
        // true only if at least one warning button was visible and has been hidden. Only then is
        // the restore pass run.
        boolean blnHideOverlay = toggleWarningOverlays(view, false);


        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap b = view.getDrawingCache();
        Bitmap bmCopy = null;
        if (b != null) {
            bmCopy = Bitmap.createBitmap(b);
            view.setDrawingCacheEnabled(false);
        }

        if (bmCopy != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            b = Bitmap.createBitmap(bmCopy.getWidth(), bmCopy.getHeight(), bmCopy.getConfig());
            Canvas canvas = new Canvas(b);
            canvas.drawRect(0, 0, bmCopy.getWidth(), bmCopy.getHeight(), paint);
            canvas.drawBitmap(bmCopy, 0, 0, paint);
        } else
            b = null;

        applyChildStates(view, true);

        if (blnHideOverlay) {
            // The restore pass shows every GONE warning button it finds under the view's children,
            // not just the ones this call hid.
            toggleWarningOverlays(view, true);
        }


        return b;
    }

    // hides (blnRestore == false) or restores the borders of text slots and caption wrappers
    private View applyChildStates(View v, boolean blnRestore) {
        // Walks the view tree depth-first. Children tagged "editText" must be MyTextView
        // instances, or the casts throw. The return value is the last such child among the direct
        // children of v; matches found deeper are not returned.
        View tempEditText = null;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child.getTag() != null) {
                    // Hide pass records the current border flag and turns it off. Restore pass
                    // puts back the recorded flag, or turns the border on if nothing was recorded
                    // for that view.
                    if (String.valueOf(child.getTag()).equals("editText")) {
                        tempEditText = child;
                        if (!blnRestore) {
                            borderStates.put(child, ((MyTextView)child).isBorderValidate());
                            ((MyTextView)child).setBorderValidate(false);
                        } else {
                            ((MyTextView)child).setBorderValidate(borderStates.get(child) == null ? true:borderStates.get(child));
                        }

                    }
                }
                if (child.getContentDescription() != null) {
                    // Caption wrappers are matched by content description. Only whether a
                    // background existed is recorded, so the restore pass applies border_text_slot
                    // rather than the exact original drawable.
                    if(String.valueOf(child.getContentDescription()).equals("m_captionWraperView")){
                        if (!blnRestore)
                        {
                            borderStates.put(child, child.getBackground() != null);
                            child.setBackgroundResource(0);
                        }
                        else
                        {
                            // Example: a wrapper recorded as true gets border_text_slot back, one
                            // recorded as false stays without a background, and one never recorded
                            // gets border_text_slot by default.
                            if(borderStates.get(child)!=null) {
                                if (borderStates.get(child).booleanValue())
                                    child.setBackgroundResource(AppResources.DiecutResources.border_text_slot);
                                else {
                                    child.setBackgroundResource(0);
                                }
                            }else {
                                child.setBackgroundResource(AppResources.DiecutResources.border_text_slot);
                            }

                        }
                    }
                }
                // Recursion handles nested groups. A view can match both the tag and the
                // description checks, and each check saves its state under the same key, so the
                // later one wins in borderStates.
                applyChildStates(child, blnRestore);

            }
        }
        return tempEditText;
    }

    /**
     * Looks only at the direct children of v, using findViewById inside each child's subtree. A
     * child yields at most one warning button, the first one findViewById finds. The method
     * returns true if any button was hidden during a hide pass.
     */
    private boolean toggleWarningOverlays(View v, boolean blnRestore) {
        boolean blnHideOverlay = false;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                View button = child.findViewById(AppResources.Id.warningButton_overlay);
                if (button != null) {
                    if (!blnRestore && button.getVisibility() == View.VISIBLE) {
                        button.setVisibility(View.GONE);
                        blnHideOverlay = true;
                    } else if (blnRestore && button.getVisibility() == View.GONE) {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return blnHideOverlay;
    }


    /**
     * Returns false when no product type is known, or when this fragment is one of the listed
     * screen classes and the current type is not the one that class expects. Classes not listed
     * always pass. Because instanceof also matches subclasses, a subclass of a listed class is
     * bound to the same type.
     */
    protected boolean checkProductValidation() {
        if (MyDealsUpsellManager.getInstance().getProductInfo() == null
                || MyDealsUpsellManager.getInstance().getProductInfo().getType() == null) {
            return false;
        }

        // && binds tighter than ||, so each line is a separate class/type pair. The parentheses
        // around the canvas line bind both UpsellCanvasFragment and BaseUpsellFragment to
        // CANVAS_SHIP.
        if (this instanceof TshirtUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.TSHIRT ||
                this instanceof ToteUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.TOTE ||
                this instanceof WallFrameUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.WALLFRAME ||
                this instanceof UpsellPosterFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.POSTER ||
                this instanceof UpsellProductFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.GIFTBOX ||
                (this instanceof UpsellCanvasFragment || this instanceof BaseUpsellFragment) && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.CANVAS_SHIP ||
                (this instanceof EaselUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.EASEL) ||
                this instanceof UpsellPhotoFrameFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.FRAME ||
                this instanceof ProductUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.PLATE ||
                this instanceof OrnamentUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.ORNAMENT ||
                this instanceof GroceryUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.GROCERY ||
                this instanceof UpsellPuzzleFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.PUZZLE ||
                this instanceof MagnetUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.MAGNET ||
                this instanceof UpsellProductFragment2 && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.TILE ||
                this instanceof McBlanketBaseScreen && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.BLANKET ||
                this instanceof WoodenHeartUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.WOODENHEART ||
                this instanceof PopSocketUpsellFragment && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.POPSOCKET ||
                this instanceof PhotoBundleScreen && MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.PHOTOBUNDLE) {
            return false;
        }
        return true;
    }

    abstract public boolean doAddOrder();

    /**
     * Static adapter that reads productType from the given fragment when constructed, so it must
     * be built after that fragment's onCreate. The fragment must be an UpsellFragment, or the cast
     * throws.
     */
    public static class PhotoPagerAdapter extends PagerAdapter {
        private Fragment fragment;
        private ProductType productType;
        private String templateId;

        public PhotoPagerAdapter(Fragment fragment, String templateId) {
            this.fragment = fragment;
            this.productType = ((UpsellFragment) fragment).productType;
            this.templateId = templateId;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Example: MUG, JOURNAL and PILLOW get two pages, and every other type, or a null
            // type, gets one.
            if (productType == null) {
                return 1;
            }
            switch (productType) {
                case MUG:
                case JOURNAL:
                case PILLOW:
                    return 2;
                default:
                    return 1;

            }

        }

        /**
         * View built for position 0, kept so callers can reach the front page even when another
         * page is primary.
         */
        View frontView;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new SizeImageItem is created for every call, so its view is always freshly
            // inflated, and all pages share this adapter's templateId.
            View view = new SizeImageItem(templateId).instantiateItem(fragment, container, position);
            if (position == 0) {
                frontView = view;
            }
            // Index 0 puts the new page at the bottom of the container's z-order.
            container.addView(view, 0);
            return view;
        }

        public View getFrontView() {
            return frontView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        private View currentView;

        /**
         * Records the page the pager treats as current without calling the superclass method.
         * getCurrentView returns it, and it is null until the pager first reports a primary item.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            currentView = (View) object;
        }

        public View getCurrentView() {
            return currentView;
        }
    }




    /**
     * Builds one page of PhotoPagerAdapter from item_upsell_template. The public fields expose the
     * page's sub-views once instantiateItem has run.
     */
    public static class SizeImageItem {
        public String templateId;
        public View itemView;
        public FrameLayout templateContainer;
        public ProgressBar loadingBar;
        public ImageView photoOverlay;
        public RelativeLayout photoViewLayout;

        public SizeImageItem(String templateId) {
            this.templateId = templateId;
        }

        public View instantiateItem(final Fragment fragment, ViewGroup container, final int position) {
            if (itemView == null) {
                itemView = LayoutInflater.from(fragment.getActivity()).inflate(AppResources.Layout2.item_upsell_template, container, false);
            }
            // The "select_size_image_container" tag plus the page index lets code find a page's
            // container with findViewWithTag.
            itemView.setTag("select_size_image_container" + position);
            templateContainer = (FrameLayout) itemView.findViewById(AppResources.Id.template_container);
            loadingBar = (ProgressBar) itemView.findViewById(AppResources.Id.loading);
            photoOverlay = (ImageView) itemView.findViewById(AppResources.Id.photo_overlay);
            photoViewLayout = (RelativeLayout) itemView.findViewById(AppResources.Id.photo_view_layout);
            // Casts the fragment to UpsellFragment, which is a precondition. The page's size
            // description comes from that fragment's selected cart item.
            final UpsellFragment upsellFragment = (UpsellFragment) fragment;
            MDCart.MDCartItem selectedCartItem = upsellFragment.selectedCartItem;
            // The size description follows the selected photo's orientation: square gives "1*1",
            // landscape gives "2*1", any other gives "1*2", and it is null when there is no
            // selected item. The template type comes from getProductInfo(), which must be non-null
            // here.
            final UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null,
                    selectedCartItem != null ? selectedCartItem.isSquare() ? SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1f, 1f, 105)
                            : selectedCartItem.isLandscape() ? SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2f, 1f, 105)
                            : SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1f, 2f, 105)
                            : null,
                    MyDealsUpsellManager.getInstance().getProductInfo().getType());

            // Deferred with post so initOverlayControls runs after the view has been added and
            // laid out, with the fragment's current paddings.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    upsellFragment.initOverlayControls((ViewGroup) itemView, template, upsellFragment.horizontalPadding, upsellFragment.verticalPadding, position);
                }
            });
            return itemView;
        }
    }

    /**
     * Inner adapter that reads the enclosing fragment's productType on every call, so a change to
     * the fragment's type affects later page counts and layouts. It inflates with the application
     * context.
     */
    public class UpsellPagerAdapter extends PagerAdapter {
        private List<String> templateIds;
        private LayoutInflater inflater;

        public UpsellPagerAdapter(List<String> templateIds) {
            this.templateIds = templateIds;
            this.inflater = LayoutInflater.from(AppConfig.getApplication().getApplicationContext());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Single-page types get 1 and PILLOW gets 2. Any other type, for example FRAME with three
         * template IDs, gets one page per template ID, or 0 when templateIds is null.
         */
        @Override
        public int getCount() {
            if (productType != ProductType.TSHIRT && productType != ProductType.PLATE && productType != ProductType.WALLFRAME && productType != ProductType.CANVAS_SHIP
                    && productType != ProductType.EASEL && productType != ProductType.POSTER && productType != ProductType.ACRYLIC && productType != ProductType.ORNAMENT
                    && productType != ProductType.PUZZLE && productType != ProductType.GROCERY && productType != ProductType.MAGNET && productType != ProductType.BLANKET
                    && productType != ProductType.TOTE && productType != ProductType.TILE
                    && productType != ProductType.POPSOCKET && productType != ProductType.WOODENHEART && productType != ProductType.PHOTOBUNDLE) {
                if (productType == ProductType.PILLOW)
                    return 2;
                if (templateIds != null)
                    return templateIds.size();
                else
                    return 0;
            } else
                return 1;
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps the superclass behaviour and then records the primary page in currentView.
            super.setPrimaryItem(container, position, object);
            currentView = (View) object;
        }

        private View currentView;

        /**
         * Only FRAME pages use their own template ID from templateIds. Every other type, and a
         * null type, builds the page with an empty ID.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            SizeImageHolder holder;
            if (productType != null) {
                switch (productType) {
                    case FRAME:
                        if (position >= 0 && position < templateIds.size()) {
                            holder = new SizeImageHolder(templateIds.get(position));
                        } else {
                            holder = null;
                        }
                        break;
                    default:
                        holder = new SizeImageHolder("");
                }
            } else {
                holder = new SizeImageHolder("");
            }
            // The holder inflates its layout and registers its listeners. The page is added at
            // index 0 and the view itself is the key returned to the pager.
            View view = holder.instantiateItem(inflater, container, position);
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * The View-based update, save and restore callbacks are empty. saveState returns null, so
         * the pager keeps no adapter state across recreation.
         */
        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }
    }


    /**
     * Applies the product's banner top margin only when the product enables it and the view's
     * layout params support margins. The left, right and bottom margins are kept.
     */
    public static void initBannerTopMargin(MyDealsProductFactory.Product productInfo, ImageView overlay) {
        if (productInfo.useSmartTopmargin()) {
            ViewGroup.LayoutParams lp = overlay.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                params.setMargins(params.leftMargin, productInfo.getBannerTopMargin(), params.rightMargin, params.bottomMargin);
                overlay.setLayoutParams(lp);
            }
        }
    }

    /**
     * Does nothing if either view is null. Otherwise, after layout, topView gets a
     * ScaledTouchDelegate built from its own hit rectangle that forwards touches to bottomView.
     */
    protected void enlargeTouchArea(final View topView, final View bottomView) {
        if (bottomView == null || topView == null) return;
        topView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                topView.getHitRect(bounds);
                topView.setTouchDelegate(new ScaledTouchDelegate(bounds, bottomView));
            }
        });
    }

    /**
     * Builds one page of UpsellPagerAdapter from md_item_selectsize_image. It is an inner class,
     * so it reads the fragment's productType, skuInfo, paddings and selectedCartItem directly.
     */
    class SizeImageHolder {
        String templateId;
        ViewGroup itemView;
        ViewGroup selectSizeBox;
        ProgressBar loadingBar;
        ViewGroup editDeleteLayout;

        public SizeImageHolder(String templateId) {
            this.templateId = templateId;
        }

        public View instantiateItem(LayoutInflater inflater, ViewGroup container, final int position) {
            // The layout is inflated only the first time this holder is used. Later calls reuse
            // the same view and only refresh the tag and sub-view references.
            if (itemView == null) {
                itemView = (ViewGroup) inflater.inflate(AppResources.Layout2.md_item_selectsize_image, container, false);
            }
            itemView.setTag("select_size_image_container" + position);
            selectSizeBox = (ViewGroup) itemView.findViewById(AppResources.Id.select_size_box);
            loadingBar = (ProgressBar) itemView.findViewById(AppResources.Id.loading);
            editDeleteLayout = (ViewGroup) itemView.findViewById(AppResources.Id.editDeleteLayout);
            try {
                // The edit/delete controls start hidden but keep their space, being INVISIBLE
                // rather than GONE.
                editDeleteLayout.setVisibility(View.INVISIBLE);
                // The template is built once the page has a real size. The listener removes itself
                // on its first call, so the setup runs once per layout pass that triggers it.
                itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (itemView == null) {
                            return;
                        }
                        itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        try {
                            String selectedSize = upSellSize;
                            // With a null productType the switch throws NullPointerException,
                            // which the catch below prints, and the page is left without overlays.
                            // Types not listed here, such as FRAME, MUG or JOURNAL, also get no
                            // overlays from this callback.
                            switch (productType) {
                                case PLATE:
                                case PILLOW:
                                case POSTER:
                                case ACRYLIC:
                                case TSHIRT:
                                case WALLFRAME:
                                case TOTE:
                                case CANVAS_SHIP:
                                case EASEL:
                                case GROCERY:
                                case PUZZLE:
                                case ORNAMENT:
                                case MAGNET:
                                case POPSOCKET:
                                case TILE:
                                case DYNAMIC:
                                case PHOTOBUNDLE:
                                case WOODENHEART:
                                case BLANKET:
                                case MASK:
                                    // Picks the size description from the selected photo's
                                    // orientation, as SizeImageItem does: square "1*1", landscape
                                    // "2*1", otherwise "1*2", and null without a selected item.
                                    UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null,
                                            selectedCartItem != null ? selectedCartItem.isSquare() ? SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1f, 1f, 105)
                                                    : selectedCartItem.isLandscape() ? SizeTypeController.createSizeDescription("2*1", 2, 2, 1, 2f, 1f, 105)
                                                    : SizeTypeController.createSizeDescription("1*2", 2, 1, 2, 1f, 2f, 105)
                                                    : null,
                                            MyDealsUpsellManager.getInstance().getProductInfo().getType());
                                    // Builds the subclass overlays inside this page and hides the
                                    // easel background, which this layout includes for every
                                    // product.
                                    initOverlayControls(itemView, template, horizontalPadding, verticalPadding, position);
                                    itemView.findViewById(AppResources.Id.select_size_easel_bg).setVisibility(View.GONE);
                                    if (skuInfo != null) {
                                        selectSizeBox.setBackgroundColor(Color.TRANSPARENT);
                                        // For every type but TSHIRT, the background and add-photo
                                        // images are raised above the other children of the size
                                        // box. PLATE keeps its background image INVISIBLE, and the
                                        // add-photo image is always set to the plate artwork.
                                        if (productType != ProductType.TSHIRT) {
                                            selectSizeBox.bringChildToFront(itemView.findViewById(AppResources.Id.select_size_tshirt_bg));
                                            selectSizeBox.bringChildToFront(itemView.findViewById(AppResources.Id.select_size_add_photo_bg));
                                        }
                                        itemView.findViewById(AppResources.Id.select_size_tshirt_bg).setVisibility(productType == ProductType.PLATE ? View.INVISIBLE : View.VISIBLE);
                                        CommonUtils.setImageResource(AppConfig.getApplication(), (ImageView) itemView.findViewById(AppResources.Id.select_size_add_photo_bg), AppResources.DiecutResources.pcu_add_photo_plate);
                                    }

                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Tapping the warning button shows a low-resolution dialog whose OK button only
                // dismisses it.
                itemView.findViewById(AppResources.Id.warningButton_overlay).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        {   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            String title = getActivity().getResources().getString(AppResources.DialogTextId.DLG_TITLE_WARNING_SMALL_PHOTO);
                            String message = getActivity().getResources().getString(AppResources.DialogTextId.low_resolution_message);
                            builder.setTitle(title).setMessage(message)
                                    .setPositiveButton(AppResources.DialogTextId.TXT_OK,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // The positive button is recoloured after show(), since AlertDialog
                            // creates its buttons when shown and getButton returns null before
                            // that.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));

                        }
                    }
                });
            } catch (Exception e) {
                // An exception while finding views or wiring listeners is printed and ignored, and
                // the partly set-up page is still returned.
                e.printStackTrace();
            }
            return itemView;
        }

    }


    /**
     * Shows both arrows and then hides them at the ends. With three cart items, page 0 hides the
     * left arrow and page 2 hides the right one. With one item both are hidden. With none, the
     * right arrow stays visible and the left one is hidden.
     */
    protected void updateLeftRightBtnVisibility() {
        View localView = rootView;
        // rootView must hold both arrow buttons, or setVisibility throws.
        ImageButton nextBtn = localView.findViewById(AppResources.Id.rightButton);
        ImageButton previousBtn = localView.findViewById(AppResources.Id.leftButton);

        nextBtn.setVisibility(View.VISIBLE);
        previousBtn.setVisibility(View.VISIBLE);

        int size = cartItems.size();
        if (currentPage == size - 1) {
            nextBtn.setVisibility(View.INVISIBLE);
        }

        if (currentPage == 0) {
            previousBtn.setVisibility(View.INVISIBLE);
        }
    }

    protected void onClickLeftButton() {
        // Moves the pager back one page only if it is not already on the first. currentPage is not
        // changed here, and visibility is recomputed from whatever value it holds after the pager
        // call.
        if (currentPage > 0) {
            this.viewPager.setCurrentItem(currentPage - 1);
        }
        updateLeftRightBtnVisibility();
    }

    protected void onClickRightButton() {
        int size = cartItems.size();

        // Moves forward only while a later cart item exists, so navigation is bounded by cartItems
        // rather than by the adapter's page count.
        if (currentPage < size - 1) {
            this.viewPager.setCurrentItem(currentPage + 1);
        }
        updateLeftRightBtnVisibility();
    }

    protected void setCurrentItem(int index) {
        try {
            if (index >= cartItems.size()) {
                currentPage = cartItems.size() - 1;
            }
            // Stores index as the current page. The pager itself is not moved by this method.
            currentPage = index;

        } catch (Exception e) {
            currentPage = 0;
        }
    }

    /**
     * Photo picking for one slot of a multi-slot screen. Unlike the other overloads, the picked
     * item is stored in the manager under slot.templateKey, and afterwards the photo is loaded
     * into that slot's own views.
     */
    protected void selectPhoto(Activity activity, SelectPhotoPicker.PickerMode pickerMode, final MagnetUpsellFragment.PhotoSlot slot)
    {
        //start the upload manager
        UploadManager.sharedInstance().start();
        // Multi-select is allowed only for TSHIRT. fromPCU is true when the user did not enter
        // through the MyDeals workflow.
        boolean multiSelect = MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.TSHIRT;
        boolean fromPCU = !MyDealsHelper.getInstance().isEnterMyDealsWorkflow();

        // Clears any earlier internal updater before showing the picker. This overload always
        // passes true for the parameter the other overloads set to false for PHOTOBUNDLE.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoPicker.show(activity, pickerMode, null, fromPCU, multiSelect,  true, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

            }

            //called when an unselect action is made
            @Override
            public void photoUnselected(Photo photo) {

            }

            //before the photo is going to be selected
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {

                // photos larger than 50 MB cannot be selected
                if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800L) {
                    // 52428800 bytes is 50 * 1024 * 1024. photo.size is a decimal string, so a
                    // size of "60000000" is refused with the too-large dialog. A non-numeric
                    // string throws NumberFormatException.
                    SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String message = getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_INFO);
                    type.setDialog(getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_TITLE), message);
                    return type;
                }

                // Selection is allowed, with a product-specific message. BLANKET and PILLOW have
                // their own texts, and every other product gets the generic "already selected"
                // text.
                int body = AppResources.DialogTextId.TXT_PHOTO_SELECTED_MSG;
                if (ProductType.BLANKET == MyDealsUpsellManager.getInstance().getProduct()) {
                    body = AppResources.DialogTextId.TXT_BLANKET_PHOTO_SELECTED_MSG;
                }
                if (ProductType.PILLOW == MyDealsUpsellManager.getInstance().getProduct()) {
                    body = AppResources.DialogTextId.TXT_CUSHION_PHOTO_SELECTED_MSG;
                }
                String message = getString(body);
                String title = getString(AppResources.DialogTextId.TXT_DLG_TITLE_ALREADY_SELECTED);
                SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                type.setDialog(title, message);

                return type;
            }

            //a photo is selected;
            @Override
            public void photoSelected(String albumName, Photo photo, Album album, WDFaceResult faceResult) {
                // Local photos use their path as both the full and the low-resolution path and get
                // no upload task. Remote photos are tagged with album, name and ID and queued in
                // UploadManager2 by item ID. Each branch marks the item as used only for the
                // upsell and stores it for this slot.
                selectedPhoto = photo;
                MDCart.MDCartItem item = null;
                if (photo.from == Source.Local) {
                    item = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.path, photo, false);
                    item.setJustForUpsell(true);
                    MyDealsUpsellManager.getInstance().setSelectedCartItem(slot.templateKey, item);
                } else {
                    if (photo.from == Source.FreePrints) {
                        item = MDCart.getInstance().addFreePrintsPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                            item = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                        } else {
                            item = MDCart.getInstance().addPhotoforPCU(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                        }
                    }

                    item.setAlbumName(albumName);
                    item.setItemName(photo.name);
                    item.setPhotoId(photo.id, true);
                    item.setJustForUpsell(true);

                    String uid = item.getItemID();
                    UploadManager2.sharedController().addTask(uid);
                    MyDealsUpsellManager.getInstance().setSelectedCartItem(slot.templateKey, item);
                }
                // Face data is used only when both a result and a face-detect interface exist. It
                // is saved on the photo, copied to the stored cart item, and also set on the
                // slot's selected cart item.
                if (null != faceResult && null != LibManager.getInstance().getFaceDetectInterface()) {
                    LibManager.getInstance().getFaceDetectInterface().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                    applyFaceInfo(faceResult, selectedPhoto, item);
                    MDCart.MDCartItem mdCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem(slot.templateKey);
                    mdCartItem.setFaceInfo(faceResult);
                }
            }

            //the picker is going to be dismissed
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                // Dismissal is never blocked.
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            //the picker is dismissed, handle the event here;
            @Override
            public void pickerDismissed(Context context) {
                // Unregisters the listener first. If no photo was stored for this slot, for
                // example because the user picked nothing, nothing else happens.
                SelectPhotoPicker.removeSelectPhotoPickerListener();
                //nothing to do without a selected photo
                if (MyDealsUpsellManager.getInstance().getSelectedCartItem(slot.templateKey) == null) {
                    return;
                }
                // Clears any pending edit info in deluxe mode, so the new photo does not get the
                // previous photo's placement.
                if (McRibDeluxeManager.getInstance().isDeluxe()) {
                    McRibDeluxeManager.getInstance().setEditInfo(null);
                }
                // Work that touches views runs only while the fragment is still attached. The
                // photo is loaded with forced-fresh placement, and then the jumpAfterPhotoSelected
                // hook runs.
                if (getActivity() != null) {
                    loadingSelectedPhoto(slot,true);
                    jumpAfterPhotoSelected();
                }
            }

            @Override
            public void pickerCancelled() {

            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode pickerMode, int slotIndex){
                return "";
            }

            //photo IDs that have been previously selected, passed to the picker screen
            @Override
            public ArrayList<String> getPreviewList() {
                // Only MAGNET passes earlier picks back to the picker: the photo IDs of all
                // selected cart items, in order, without nulls, empty IDs or duplicates. IDs "a",
                // "a" and "" give ["a"]. Other types return null.
                switch (MyDealsUpsellManager.getInstance().getProductInfo().getType()){
                    case MAGNET:{
                        ArrayList<String> previewList=new ArrayList<>();
                        List<MDCart.MDCartItem> sourceList=MyDealsUpsellManager.getInstance().getSelectedCartItems();
                        for (MDCart.MDCartItem item:sourceList) {
                            if(item==null)
                                continue;
                            item.getSource();
                            String photoId=item.getPhotoId();
                            if(TextUtils.isEmpty(photoId)==false&&previewList.contains(photoId)==false) {
                                previewList.add(photoId);
                            }
                        }
                        return previewList;
                    }
                    default:
                        return null;
                }
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment mainSelectPhotoFragment) {
                // The picker's "next" step falls back to its default behaviour.
                if(mainSelectPhotoFragment!=null){
                    mainSelectPhotoFragment.onNextPressedDefault();
                }
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                // The multi-tile workflow is never entered from an upsell screen.
                return false;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {
            }
        });
    }

    /**
     * Single-photo picking for a screen with one ImageTouchView. The picked item becomes the
     * manager's single selected cart item, and when the picker closes it is loaded into imageView
     * inside container.
     */
    protected void selectPhoto(Activity activity, SelectPhotoPicker.PickerMode pickerMode, final ViewGroup container,
                                   final ImageTouchView imageView, final ViewGroup.LayoutParams params) {
        //start the upload manager
        UploadManager.sharedInstance().start();
        boolean multiSelect = MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.TSHIRT;
        // FreePrints replacement is turned off only for PHOTOBUNDLE.
        boolean replaceFreePrints = MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.PHOTOBUNDLE;
        boolean fromPCU = !MyDealsHelper.getInstance().isEnterMyDealsWorkflow();

        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoPicker.show(activity, pickerMode, null, fromPCU, multiSelect, replaceFreePrints, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

            }

            //called when an unselect action is made
            @Override
            public void photoUnselected(Photo photo) {

            }

            //before the photo is going to be selected
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {

                // photos larger than 50 MB cannot be selected
                if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800L) {
                    // Same 50 MB limit as the slot overload: any numeric size above 52428800 bytes
                    // is refused.
                    SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String message = getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_INFO);
                    type.setDialog(getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_TITLE), message);
                    return type;
                }

                // Same message choice as the slot overload: blanket and pillow texts, otherwise
                // the generic one.
                int body = AppResources.DialogTextId.TXT_PHOTO_SELECTED_MSG;
                if (ProductType.BLANKET == MyDealsUpsellManager.getInstance().getProduct()) {
                    body = AppResources.DialogTextId.TXT_BLANKET_PHOTO_SELECTED_MSG;
                }
                if (ProductType.PILLOW == MyDealsUpsellManager.getInstance().getProduct()) {
                    body = AppResources.DialogTextId.TXT_CUSHION_PHOTO_SELECTED_MSG;
                }
                String message = getString(body);
                String title = getString(AppResources.DialogTextId.TXT_DLG_TITLE_ALREADY_SELECTED);
                SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                type.setDialog(title, message);

                return type;
            }

            //a photo is selected;
            @Override
            public void photoSelected(String albumName, Photo photo, Album album, WDFaceResult faceResult) {
                // Same cart-item creation as the slot overload, but the item is stored through the
                // single setSelectedCartItem, and face data is copied only to the stored cart
                // item.
                selectedPhoto = photo;
                MDCart.MDCartItem item = null;
                if (photo.from == Source.Local) {
                    item = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.path, photo, false);
                    item.setJustForUpsell(true);
                    MyDealsUpsellManager.getInstance().setSelectedCartItem(item);
                } else {
                    if (photo.from == Source.FreePrints) {
                        item = MDCart.getInstance().addFreePrintsPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                            item = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                        } else {
                            item = MDCart.getInstance().addPhotoforPCU(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                        }
                    }

                    item.setAlbumName(albumName);
                    item.setItemName(photo.name);
                    item.setPhotoId(photo.id, true);
                    item.setJustForUpsell(true);

                    String uid = item.getItemID();
                    UploadManager2.sharedController().addTask(uid);
                    MyDealsUpsellManager.getInstance().setSelectedCartItem(item);
                }
                if (null != faceResult && null != LibManager.getInstance().getFaceDetectInterface()) {
                    LibManager.getInstance().getFaceDetectInterface().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                    applyFaceInfo(faceResult, selectedPhoto, item);
                }
            }

            //the picker is going to be dismissed
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                // Dismissal is never blocked.
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            //the picker is dismissed, handle the event here;
            @Override
            public void pickerDismissed(Context context) {
                // Unregisters the listener. Without a selected cart item the close is ignored.
                SelectPhotoPicker.removeSelectPhotoPickerListener();
                //nothing to do without a selected photo
                if (MyDealsUpsellManager.getInstance().getSelectedCartItem() == null) {
                    return;
                }
                if (McRibDeluxeManager.getInstance().isDeluxe()) {
                    McRibDeluxeManager.getInstance().setEditInfo(null);
                }
                if (getActivity() != null) {
                    // The container must hold a loading2 progress bar, which loadingSelectedPhoto
                    // shows while decoding and hides when the image is loaded.
                    ProgressBar progress = (ProgressBar) container.findViewById(AppResources.Id.loading2);
                    loadingSelectedPhoto(container, imageView, progress, params, true);
                    jumpAfterPhotoSelected();
                }
            }

            @Override
            public void pickerCancelled() {

            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode pickerMode, int slotIndex){
                return "";
            }

            @Override
            public ArrayList<String> getPreviewList() {
                // No earlier picks are passed to the picker from this overload.
                return null;
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment mainSelectPhotoFragment) {
                // The picker's "next" step falls back to its default behaviour.
                if(mainSelectPhotoFragment!=null){
                    mainSelectPhotoFragment.onNextPressedDefault();
                }
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {
            }
        });
    }

    /**
     * Photo picking for product views that keep their own data models. view must be the product's
     * view class (PCUView, PillowView, MugView, JournalView or McMaskView, depending on type). uid
     * names the product item or template, name is the slot name, and callback must match the
     * view's loading-listener type.
     */
    protected void selectPhoto(Activity activity, SelectPhotoPicker.PickerMode pickerMode, final ViewGroup container, final FrameLayout view, final String uid, final String name, final Object callback) {
        //start the upload manager
        UploadManager.sharedInstance().start();
        boolean multiSelect = MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.TSHIRT;
        // FreePrints replacement is turned off only for PHOTOBUNDLE.
        boolean replaceFreePrints = MyDealsUpsellManager.getInstance().getProductInfo().getType() != ProductType.PHOTOBUNDLE;
        boolean fromPCU = !MyDealsHelper.getInstance().isEnterMyDealsWorkflow();

        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoPicker.show(activity, pickerMode, null, fromPCU, multiSelect, replaceFreePrints, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

            }

            //called when an unselect action is made
            @Override
            public void photoUnselected(Photo photo) {

            }

            //before the photo is going to be selected
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {

                // photos larger than 50 MB cannot be selected
                if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800L) {
                    // Same 50 MB size limit as the other overloads.
                    SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String message = getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_INFO);
                    type.setDialog(getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_TITLE), message);
                    return type;
                }

                // Same blanket/pillow/generic message choice as the other overloads.
                int body = AppResources.DialogTextId.TXT_PHOTO_SELECTED_MSG;
                if (ProductType.BLANKET == MyDealsUpsellManager.getInstance().getProduct()) {
                    body = AppResources.DialogTextId.TXT_BLANKET_PHOTO_SELECTED_MSG;
                }
                if (ProductType.PILLOW == MyDealsUpsellManager.getInstance().getProduct()) {
                    body = AppResources.DialogTextId.TXT_CUSHION_PHOTO_SELECTED_MSG;
                }
                // getString needs an attached fragment. When detached, the dialog gets empty
                // strings instead of throwing.
                String message = isAdded() ? getString(body) : "";
                String title = isAdded() ? getString(AppResources.DialogTextId.TXT_DLG_TITLE_ALREADY_SELECTED) : "";
                SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                type.setDialog(title, message);

                return type;
            }

            //a photo is selected;
            @Override
            public void photoSelected(String albumName, Photo photo, Album album, WDFaceResult faceResult) {
                // Same cart-item creation as the other overloads, stored as the single selected
                // cart item.
                selectedPhoto = photo;
                MDCart.MDCartItem item = null;
                if (photo.from == Source.Local) {
                    item = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.path, photo, false);
                    // BLANKET items are flagged with setIsFilted in both the local and the remote
                    // branch.
                    if (MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.BLANKET) {
                        item.setIsFilted(true);
                    }
                    item.setJustForUpsell(true);
                    MyDealsUpsellManager.getInstance().setSelectedCartItem(item);
                } else {
                    if (photo.from == Source.FreePrints) {
                        item = MDCart.getInstance().addFreePrintsPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                            item = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.lowResPath, photo, false);
                        } else {
                            item = MDCart.getInstance().addPhotoforPCU(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                        }
                    }

                    item.setAlbumName(albumName);
                    item.setItemName(photo.name);
                    item.setPhotoId(photo.id, true);
                    if (MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.BLANKET) {
                        item.setIsFilted(true);
                    }
                    item.setJustForUpsell(true);

                    // Queues the remote photo's upload under its cart item ID.
                    String itemid = item.getItemID();
                    UploadManager2.sharedController().addTask(itemid);
                    MyDealsUpsellManager.getInstance().setSelectedCartItem(item);
                }
                if (null != faceResult && null != LibManager.getInstance().getFaceDetectInterface()) {
                    LibManager.getInstance().getFaceDetectInterface().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                    applyFaceInfo(faceResult, selectedPhoto, item);
                }
            }

            //the picker is going to be dismissed
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                // Dismissal is never blocked.
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            //the picker is dismissed, handle the event here;
            @Override
            public void pickerDismissed(Context context) {
                // Unregisters the listener. Without a selected cart item the close is ignored.
                SelectPhotoPicker.removeSelectPhotoPickerListener();
                //nothing to do without a selected photo
                if (MyDealsUpsellManager.getInstance().getSelectedCartItem() == null) {
                    return;
                }
                // Refreshes the fragment's field, since the per-product cases below add this item
                // to their models.
                selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
                if (McRibDeluxeManager.getInstance().isDeluxe()) {
                    McRibDeluxeManager.getInstance().setEditInfo(null);
                }
                // Each case links the new cart item ID to a photo record in the product's model
                // and asks the view to redraw. Types not listed here do nothing.
                if (getActivity() != null) {
                    switch (MyDealsUpsellManager.getInstance().getProductInfo().getType()) {
                        case BLANKET: {
                            PCUView pcuView = (PCUView) view;
                            // The blanket item must already exist for uid. Its SKU width and
                            // height must parse as whole numbers, or Integer.parseInt throws.
                            BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(uid);
                            MyDealsProductFactory.Sku skuInfo = blanketItem.getSkuInfo();
                            int blanketWidth = Integer.parseInt(skuInfo.getSizeWidth());
                            int blanketHeight = Integer.parseInt(skuInfo.getSizeHeight());
                            BlanketPhoto blankeetphoto = new BlanketPhoto();
                            blankeetphoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            blankeetphoto.setSlotIndex(name);
                            blanketItem.addPhoto(blankeetphoto);
                            blanketItem.addCartItem(selectedCartItem);
                            com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.PhotoSlot slot = TemplateManager.getInstance().get(uid, blanketWidth, blanketHeight).getPhotoSlot(name);
                            // The slot centre is half the SKU size times the slot's ratios. For a
                            // 50x60 SKU with ratios 0.5 and 0.25: 25*0.5 = 12.5 and 30*0.25 = 7.5,
                            // truncated to the point (12, 7).
                            float photoWidth = Float.parseFloat(skuInfo.getSizeWidth()) / 2;
                            float photoHeight = Float.parseFloat(skuInfo.getSizeHeight()) / 2;
                            float centerX = photoWidth * slot.xRatio;
                            float centerY = photoHeight * slot.yRatio;
                            PCUView.ViewParams viewparams;
                            Point p = new Point((int) centerX, (int) centerY);
                            viewparams = new PCUView.ViewParams(MyDealsUpsellManager.getInstance().getSelectedCartItem().getPreview(), MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID(), p);
                            pcuView.refreshPhoto(name, pcuView.mapViewParamsMapData(name, viewparams), true, (PCUPhotoView.PhotoLoadingListener) callback);
                            break;
                        }
                        case PHOTOBUNDLE: {
                            // Photo bundles use a single item stored under "default_template_id".
                            // Its photos are cleared first, so it keeps only the latest pick,
                            // sized from the picked photo.
                            PhotoBundleItem photoBundleItem = PhotoBundleItemStore.getInstance().getPhotoBundleItem("default_template_id");
                            photoBundleItem.clearPhotos();
                            PhotoBundlePhoto bundlePhoto = new PhotoBundlePhoto();
                            bundlePhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            bundlePhoto.setSlotIndex(name);
                            bundlePhoto.setWidth(selectedPhoto.width);
                            bundlePhoto.setHeight(selectedPhoto.height);
                            photoBundleItem.addPhoto(bundlePhoto);
                            photoBundleItem.addCartItem(selectedCartItem);
                            // No view is refreshed here. The loading listener is told directly
                            // that loading finished, with a null argument.
                            if (null != callback && callback instanceof PCUPhotoView.PhotoLoadingListener){
                                ((PCUPhotoView.PhotoLoadingListener)callback).onPhotoLoadingComplete(null);
                            }
                            break;
                        }
                        case PILLOW: {
                            PillowView pillowView = (PillowView) view;
                            // Dreamy mode reads the item from DreamyItemCache and otherwise from
                            // PillowItemCache. Either way the item must exist for uid.
                            PillowItem pillowItem = McDreamyManager.getInstance().isMcDreamy() ?
                                    DreamyItemCache.getInstance().getDreamyItem(uid) : PillowItemCache.getInstance().getPillowItem(uid);
                            PillowPhoto pillowPhoto = new PillowPhoto();
                            pillowPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            pillowItem.addPhoto(pillowPhoto);
                            pillowItem.addCartItem(selectedCartItem);
                            pillowView.refreshPhoto(true,( PillowView.PhotoLoadingCallback) callback);
                            break;
                        }
                        // Mugs keep no slot name on the photo record. The MugView reloads from the
                        // MugItem found by uid.
                        case MUG: {
                            MugView mugView = (MugView) view;
                            MugItem mugItem = MugItemCache.getInstance().getMugItem(uid);
                            MugPhoto mugPhoto = new MugPhoto();
                            mugPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            mugItem.addPhoto(mugPhoto);
                            mugItem.addCartItem(selectedCartItem);
                            mugView.refreshPhoto(true, (MugView.PhotoLoadingListener)callback);
                            break;
                        }
                        // Journals follow the same pattern as mugs: a photo record without a slot
                        // name, then a redraw of the JournalView.
                        case JOURNAL: {
                            JournalView journalView = (JournalView) view;
                            JournalItem journalItem = JournalStore.getInstance().getJournalItem(uid);
                            JournalPhoto journalPhoto = new JournalPhoto();
                            journalPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            journalItem.addPhoto(journalPhoto);
                            journalItem.addCartItem(selectedCartItem);
                            journalView.refreshPhoto(true,(JournalView.PhotoLoadingListener) callback);
                            break;
                        }
                        // The mask case ignores uid and uses the manager's current mask item. It
                        // sets that item's uid to the new cart item's ID and rebuilds the view
                        // with its existing mask type and template.
                        case MASK: {
                            McMaskView mcMaskView = (McMaskView) view;
                            MaskItem mcMaskItem = MaskItemManager.getInstance().getCurrentMaskItem();
                            MaskPhoto maskPhoto = new MaskPhoto();
                            maskPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            maskPhoto.setSlotIndex(name);
                            mcMaskItem.addPhoto(maskPhoto);
                            mcMaskItem.addCartItem(selectedCartItem);
                            mcMaskItem.setUid(selectedCartItem.getItemID());
                            MaskItemManager.getInstance().setCurrentMaskItem(mcMaskItem);
                            mcMaskView.updateData(mcMaskView.getMaskType(),mcMaskItem,mcMaskView.getMaskTemplate());
                            break;
                        }
                        // The centre is computed as in the blanket case, from half the SKU size
                        // times the slot ratios, but with Float.parseFloat, so fractional SKU
                        // sizes are accepted here.
                        case POPSOCKET: {
                            PCUView pcuViewpopsocket = (PCUView) view;
                            PopSocketItem popSocketItem = PopSocketItemRegistry.getInstance().getPopSocketItem(uid);
                            MyDealsProductFactory.Sku skuInfo = popSocketItem.getSkuInfo();
                            PopSocketPhoto popSocketPhoto = new PopSocketPhoto();
                            popSocketPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            popSocketPhoto.setSlotIndex(name);
                            popSocketItem.addPhoto(popSocketPhoto);
                            popSocketItem.addCartItem(selectedCartItem);
                            PopSocketPhotoSlot popphotoSlot = com.zalrolix.screens.mydeals.upsell.product.popsocket.template.TemplateManager.getInstance().getTemplate(uid).getPhotoSlot(name);
                            float photoWidth = Float.parseFloat(skuInfo.getSizeWidth()) / 2;
                            float photoHeight = Float.parseFloat(skuInfo.getSizeHeight()) / 2;
                            float centerX = photoWidth * popphotoSlot.xRatio;
                            float centerY = photoHeight * popphotoSlot.yRatio;
                            Point p = new Point((int) centerX, (int) centerY);
                            PCUView.ViewParams viewparams = new PCUView.ViewParams(MyDealsUpsellManager.getInstance().getSelectedCartItem().getPreview(), MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID(), p);
                            pcuViewpopsocket.refreshPhoto(name, pcuViewpopsocket.mapViewParamsMapData(name, viewparams), true, (PCUPhotoView.PhotoLoadingListener) callback);
                            break;
                        }
                        case DYNAMIC: {
                            PCUView pcuView = (PCUView) view;
                            // uid is a template ID here, and the dynamic item for it must exist.
                            DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(uid);
                            DynamicPhoto dynamicPhoto = new DynamicPhoto();
                            dynamicPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                            dynamicPhoto.setSlotIndex(name);
                            dynamicItem.addPhoto(dynamicPhoto);
                            dynamicItem.addCartItem(selectedCartItem);
                            Template dTemplate = DynamicProductConfig.getInstance().getTemplate(uid);
                            // The "designer" UI cell must exist, or config.styles throws. A
                            // "rotate_button" key that maps to null makes Objects.requireNonNull
                            // throw.
                            DynamicUiConfig config = DynamicProductConfig.getInstance().getUiCell("designer");
                            // with a rotate button and two layouts, pick the layout matching the photo orientation
                            if (config.styles.containsKey("rotate_button") && Objects.requireNonNull(config.styles.get("rotate_button")).enabled && dTemplate.getLayouts().size() == 2) {
                                // With rotation enabled and exactly two layouts, the first layout
                                // whose overlay shape matches the photo is chosen, together with
                                // its default background. A landscape photo needs an overlay wider
                                // than tall. Any other photo takes one whose width is at most its
                                // height, so a square overlay counts as portrait.
                                if (selectedCartItem.isLandscape()){
                                    for (Layout2 layout2 : dTemplate.getLayouts()){
                                        ImageInfo overlayInfo = DynamicProductConfig.getInstance().getOverlay(layout2.getOverlay());
                                        RectF overlayRect = new RectF(overlayInfo.left, overlayInfo.top, overlayInfo.right, overlayInfo.bottom);
                                        if(overlayRect.width()>overlayRect.height()){
                                            dynamicItem.setLayoutId(layout2.getLayoutId());
                                            if (null != layout2.getDefaultBackground()){
                                                dynamicItem.setBackgroundId(layout2.getDefaultBackground().backgroundId);
                                            }
                                            break;
                                        }

                                    }

                                }else {
                                    for (Layout2 layout2 : dTemplate.getLayouts()){
                                        ImageInfo overlayInfo = DynamicProductConfig.getInstance().getOverlay(layout2.getOverlay());
                                        RectF overlayRect = new RectF(overlayInfo.left, overlayInfo.top, overlayInfo.right, overlayInfo.bottom);
                                        if(overlayRect.width()<=overlayRect.height()){
                                            dynamicItem.setLayoutId(layout2.getLayoutId());
                                            if (null != layout2.getDefaultBackground()){
                                                dynamicItem.setBackgroundId(layout2.getDefaultBackground().backgroundId);
                                            }
                                            break;
                                        }

                                    }

                                }
                                // In rotating mode the view is rebuilt as a whole by
                                // refreshPCUView, and only when this fragment is a
                                // DynamicUpsellFragment. No per-slot refresh happens on this path.
                                if (UpsellFragment.this instanceof DynamicUpsellFragment){
                                    DynamicUpsellFragment upsellFragment = (DynamicUpsellFragment) UpsellFragment.this;
                                    upsellFragment.refreshPCUView();
                                }
                            }else {
                                // Without rotation, the current layout of the item is used. The
                                // chosen slot is refreshed with the photo preview and no centre
                                // point.
                                Layout2 layout = DynamicProductConfig.getInstance().getLayout(
                                        dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
                                layout.getPhotoSlot(name);

                                PCUView.ViewParams viewparams;
                                viewparams = new PCUView.ViewParams(MyDealsUpsellManager.getInstance().getSelectedCartItem().getPreview(), MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());

                                pcuView.refreshPhoto(name, pcuView.mapViewParamsMapData(name, viewparams), true, (PCUPhotoView.PhotoLoadingListener)callback);

                                // fill mirror-editable slots whose photo is not in the item's cart items
                                List<PhotoSlot> photoSlotList = layout.getPhotoSlots();
                                // Mirror-editable slots whose photo is not yet one of the item's
                                // cart items get the same photo. Example: slot A is picked and
                                // slot B is mirror-editable but empty, so B is filled too. A
                                // itself is skipped because its new ID was just added to the cart
                                // items.
                                for (PhotoSlot slot : photoSlotList){

                                    if (slot.mirrorEditable){
                                        dynamicPhoto = dynamicItem.getPhoto(slot.slotName);
                                        if (null == dynamicPhoto){
                                            dynamicPhoto = new DynamicPhoto();
                                            dynamicItem.addPhoto(dynamicPhoto);
                                        }
                                        // A photo record created just above has no item ID yet, so
                                        // it counts as not loaded and is filled.
                                        String uuid = dynamicPhoto.itemID;
                                        boolean isLoaded = false;
                                        List<MDCart.MDCartItem> cartItems = dynamicItem.getCartItems();
                                        for (MDCart.MDCartItem cartItem: cartItems){
                                            if (TextUtils.equals(uuid,cartItem.getItemID())){
                                                isLoaded = true;
                                                break;
                                            }
                                        }


                                        if (!isLoaded) {
                                            dynamicPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
                                            dynamicPhoto.setSlotIndex(slot.slotName);
                                            // The mirror slot is redrawn with the picked slot's
                                            // view params and no loading listener.
                                            pcuView.refreshPhoto(slot.slotName, pcuView.mapViewParamsMapData(slot.slotName, viewparams), true,null);
                                        }
                                    }
                                }

                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode pickerMode, int slotIndex){
                return "";
            }

            //photo IDs that have been previously selected, passed to the picker screen
            @Override
            public ArrayList<String> getPreviewList() {
                // Only BLANKET passes earlier picks back: the photo IDs of the blanket's photos
                // whose cart items still exist in MDCart, in order and without duplicates or empty
                // IDs. Other types return null.
                switch (MyDealsUpsellManager.getInstance().getProductInfo().getType()){
                    case BLANKET: {
                        ArrayList<String> previewList = new ArrayList<>();
                        BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(uid);
                        List<BlanketPhoto> photos = blanketItem.getPhotos();
                        List<MDCart.MDCartItem> sourceList = new ArrayList<>();
                        for (BlanketPhoto photo : photos){
                            // Photos whose cart item has been removed from MDCart are left out of
                            // the list.
                            if (MDCart.getInstance().getItemByItemID(photo.getItemID()) != null) {
                                sourceList.add(MDCart.getInstance().getItemByItemID(photo.getItemID()));
                            }
                        }
                        for (MDCart.MDCartItem item : sourceList) {
                            if(item == null)
                                continue;
                            item.getSource();
                            String photoId = item.getPhotoId();
                            if(TextUtils.isEmpty(photoId) == false && previewList.contains(photoId) == false) {
                                previewList.add(photoId);
                            }
                        }
                        return previewList;
                    }
                    default:
                        return null;
                }
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment mainSelectPhotoFragment) {
                if(mainSelectPhotoFragment!=null){
                    mainSelectPhotoFragment.onNextPressedDefault();
                }
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {
            }

            @Override
            public void pickerCancelled() {

            }
        });
    }

    /**
     * Hook called after a picked photo starts loading in the first two selectPhoto overloads. It
     * does nothing here.
     */
    public void jumpAfterPhotoSelected() {

    }


    protected void loadingSelectedPhoto(final MagnetUpsellFragment.PhotoSlot slot, final boolean forceFreshImage)
    {
        // Reads this slot's item from the manager. A touch view tag equal to the item ID means the
        // photo is already shown, so the view is only re-enabled.
        selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem(slot.templateKey);
        if (slot.touchView.getTag() != null && slot.touchView.getTag().equals(selectedCartItem.getItemID())) {
            // photo already shown
            slot.touchView.setEnabled(true);
        } else if (selectedCartItem != null) {
            // Decodes without binding to the view, at imageSize and with the slot view's scale
            // type. The listener below places the bitmap.
            NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.fromImageView(slot.touchView));
            imageLoader.displayImage(selectedCartItem.getPreview(), imageAware, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // When the load starts and the photo is not already shown, the image is hidden
                    // and the slot's progress bar, if any, is shown.
                    if (slot.touchView.getTag() != null && slot.touchView.getTag().equals(selectedCartItem.getItemID())) {
                        slot.touchView.setEnabled(true);
                    } else {
                        slot.touchView.setVisibility(View.GONE);
                        if (slot.progressBar != null)
                            slot.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On failure the image stays hidden and the progress bar is left visible.
                    slot.touchView.setVisibility(View.GONE);
                    if (slot.progressBar != null)
                        slot.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                    // Shows the bitmap, then lets the subclass place it using the first SKU of the
                    // product. forceFreshImage is passed as displayPhoto's blnApplyExisting.
                    if (slot.progressBar != null)
                        slot.progressBar.setVisibility(View.GONE);
                    slot.touchView.setImageBitmap(loadedImage);
                    slot.touchView.setVisibility(View.VISIBLE);
                    final MyDealsProductFactory.Sku skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
                    selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem(slot.templateKey);
                    displayPhoto(skuInfo, loadedImage, slot.container, slot.params, slot.touchView, forceFreshImage);
                    // PNG sources use NORMAL_MODE and every other source uses FRAME_MODE.
                    slot.touchView.setCustomPhotoViewMode(CommonUtils.isPNG(imageUri) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE);
                    MDPhotoEditHelper.MDImageMeta relativeMeta = slot.touchView.getMaskHelper() != null ? slot.touchView.getMaskHelper().getRelativeMeta() : null;
                    // The warning uses the mask helper's current placement when there is one, and
                    // otherwise the cart item's stored edit info for the product size.
                    boolean blnShowWarning = getWarningMessagePhoto(MyDealsUpsellManager.getInstance().getProductInfo().getSize(), selectedCartItem, relativeMeta);
                    slot.warningView.setVisibility(blnShowWarning ? View.VISIBLE:View.GONE);
                }
            });
        }
    }


    /**
     * Loads the manager's single selected cart item into imageView. The same "already shown" tag
     * check applies, but decoding always uses CROP scale.
     */
    protected void loadingSelectedPhoto(final ViewGroup container,final ImageTouchView imageView,final ProgressBar progressBar, final ViewGroup.LayoutParams params, final boolean forceFreshImage) {
        selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
        if (imageView.getTag() != null && imageView.getTag().equals(selectedCartItem.getItemID())) {
            // photo already shown
            imageView.setEnabled(true);
        } else if (selectedCartItem != null) {
            // Decodes off-view at imageSize. The callbacks below toggle the image and progressBar.
            NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.CROP);
            imageLoader.displayImage(selectedCartItem.getPreview(), imageAware, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (imageView.getTag() != null && imageView.getTag().equals(selectedCartItem.getItemID())) {
                        imageView.setEnabled(true);
                    } else {
                        imageView.setVisibility(View.GONE);
                        if (progressBar != null)
                            progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setVisibility(View.GONE);
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                    try {
                        // Swaps the add-photo placeholder for the product background. If either
                        // view is missing, the exception is printed and loading continues.
                        container.findViewById(AppResources.Id.select_size_tshirt_bg).setVisibility(View.VISIBLE);
                        container.findViewById(AppResources.Id.select_size_add_photo_bg).setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // imageView must sit inside a LinearLayout, or this cast and the one on its
                    // parent below throw. The image is stretched to fill that parent before the
                    // subclass places the photo.
                    LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    imageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageView.setImageBitmap(loadedImage);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setLayoutParams(imageParams);
                    final MyDealsProductFactory.Sku skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
                    displayPhoto(skuInfo, loadedImage, container, params, imageView, forceFreshImage);
                    imageView.setCustomPhotoViewMode(CommonUtils.isPNG(imageUri) ? CustomPhotoView.Mode.NORMAL_MODE : CustomPhotoView.Mode.FRAME_MODE);
                    // Clears the parent's background, centres the image horizontally and hides the
                    // "add image" text, which the parent must contain.
                    LinearLayout layout=(LinearLayout)imageView.getParent();
                    layout.setBackgroundColor(Color.TRANSPARENT);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                    layout.findViewById(AppResources.Id.txt_add_image).setVisibility(View.GONE);
                    MDPhotoEditHelper.MDImageMeta relativeMeta = imageView.getMaskHelper() != null ? imageView.getMaskHelper().getRelativeMeta() : null;
                    boolean blnShowWarning = getWarningMessagePhoto(MyDealsUpsellManager.getInstance().getProductInfo().getSize(), selectedCartItem, relativeMeta);
                    // The warning overlay is optional and is skipped when the container has none.
                    ViewGroup warningLayout = (ViewGroup) container.findViewById(AppResources.Id.lowresolution_warning_Layout_overlay);
                    if (null != warningLayout) {
                        if (UpsellFragment.this instanceof BaseUpsellFragment){
                            // place the warning 10dp inside the bottom-left corner of the tshirt layout
                            FrameLayout bgLayout = (FrameLayout) container.findViewById(AppResources.Id.select_size_box);
                            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)((LinearLayout)container.findViewById(AppResources.Id.tshirt_layout)).getLayoutParams();
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)warningLayout.getLayoutParams();
                            // Places the warning 10 dp inside the shirt area's bottom-left corner.
                            // Example at density 2 with a 1000 px box and an 800 px shirt:
                            // bottomMargin = (1000-800)/2 + 20 = 120 px.
                            layoutParams.leftMargin = frameLayoutParams.leftMargin+CommonUtils.dipToPixels(getContext(),10);
                            layoutParams.bottomMargin = (bgLayout.getHeight()-frameLayoutParams.height)/2+CommonUtils.dipToPixels(getContext(),10);
                            warningLayout.setLayoutParams(layoutParams);
                        }
                        // Resets the warning button's drawable before showing it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            warningLayout.findViewById(AppResources.Id.warningButton_overlay).setBackground(ContextCompat.getDrawable(getActivity(), AppResources.DiecutResources.btn_low_resolution_warn_d));
                        }
                        // INVISIBLE rather than GONE keeps the overlay's space when there is no
                        // warning. bringToFront keeps it above the photo.
                        warningLayout.setVisibility(blnShowWarning ? View.VISIBLE:View.INVISIBLE);
                        warningLayout.bringToFront();
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Subclass hook that places the loaded bitmap on the product. blnApplyExisting receives the
     * loaders' forceFreshImage flag.
     */
    public abstract void displayPhoto(MyDealsProductFactory.Sku sku, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean blnApplyExisting);

    /**
     * Hook called on every image change from configureImageView, before the warning is recomputed.
     * It does nothing here.
     */
    public void setEditInfoImageChanged(View v)
    {

    }


    /**
     * Makes imageView editable. With a mask helper, it switches to matrix scaling so the helper's
     * transform applies. A tap reopens the single-choice picker for the same container, and each
     * change recomputes the low-resolution warning.
     */
    public void configureImageView(final ImageTouchView imageView, MDPhotoEditHelper maskHelper, final ViewGroup container, final ViewGroup.LayoutParams params) {
        imageView.setEnabled(true);
        if(maskHelper != null){
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setInitialMaskHelper(maskHelper);
        }

        imageView.addTouchSupport();
        imageView.enableGesture(true);
        imageView.setImageOnClickListener(new ImageTouchView.OnImageClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, imageView, params);
            }
        });

        imageView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
            @Override
            public void imageChanged(View v) {
                UpsellFragment.this.setEditInfoImageChanged(v);
                // Uses the changed view's current placement and the fragment's selectedCartItem,
                // so it reflects the most recently loaded photo.
                boolean blnShowWarning = getWarningMessagePhoto(MyDealsUpsellManager.getInstance().getProductInfo().getSize(), selectedCartItem, ((ImageTouchView) v).getMaskHelper().getRelativeMeta());
                ViewGroup warningLayout = (ViewGroup) container.findViewById(AppResources.Id.lowresolution_warning_Layout_overlay);
                if(null != warningLayout){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        warningLayout.findViewById(AppResources.Id.warningButton_overlay).setBackground(ContextCompat.getDrawable(getActivity(), AppResources.DiecutResources.btn_low_resolution_warn_d));
                    }
                    warningLayout.setVisibility(blnShowWarning ? View.VISIBLE:View.INVISIBLE);
                    warningLayout.bringToFront();
                }
            }
        });
    }

    // true when the photo resolution is too low for the product size (e.g. "8x10" or "prefix_8x10")
    protected boolean getWarningMessagePhoto(String productSize, MDCart.MDCartItem cartItem, MDPhotoEditHelper.MDImageMeta editInfo){
        // Order of checks: Dropbox sources, local HEIC/HEIF files, an empty size and zero image
        // dimensions all return false. Otherwise the image's short and long sides are compared
        // with the product size times thumbnailSize times the zoom. Any exception, for example
        // from a null cart item or an unparsable size, is printed and returns false.
        boolean result = false;
        try {
            if (cartItem.getSelectedPhoto().source == Source.Dropbox)
                return false;

            if (cartItem.getSelectedPhoto().source == Source.Local && !TextUtils.isEmpty(cartItem.getUri())) {
                String lowerUri = cartItem.getUri().toLowerCase();
                // HEIC/HEIF photos are not checked
                if (lowerUri.endsWith("heic") || lowerUri.endsWith("heif")){
                    return false;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && productSize.isEmpty())
                return false;

            // Placement passed in by the caller wins over the item's stored edit info for this
            // size. Without either, zoom is 1 and there is no rotation.
            MDPhotoEditHelper.MDImageMeta meta=null;
            if(editInfo!=null) {
                meta = editInfo;
            }else {
                meta = cartItem.getPreferedEditInfo(productSize);
            }
            double scale = 1;
            boolean rotate = false;
            if (meta != null) {
                // Any rotation of 0.01 or more in magnitude counts as rotated, including 180.
                rotate = Math.abs(meta.rotate - 0) < 0.01f ? false : true;
                scale = meta.zoom;
            }
            int widthImage = cartItem.getImageWidth();
            int heightImage = cartItem.getImageHeight();
            // Unknown dimensions are reported as 0, and then no warning is shown.
            if (widthImage ==0 || heightImage ==0)
                return false;

            if (widthImage >=1 && heightImage >=1){
                final int shortside = Math.min(widthImage, heightImage);
                final int longside = Math.max(widthImage, heightImage);

                // Everything up to the first "_" is dropped, and the rest is split at "x".
                // "prefix_8x10" gives width 8 and height 10. A size without "x" throws, which
                // yields false.
                String size = productSize.contains("_") ? productSize.substring(productSize.indexOf("_")+1):productSize;
                double width = Double.valueOf(size.substring(0,size.indexOf("x")));
                double height = Double.valueOf(size.substring(size.indexOf("x")+1,size.length()));

                // Example: size "8x10" at zoom 1.5 gives 8*120*1.5 = 1440 for the short side and
                // 10*120*1.5 = 1800 for the long side.
                int requestShort = (int)(width * thumbnailSize * scale);
                int requestedLongSide = (int)(height * thumbnailSize * scale);

                // A square photo at zoom 1 is checked only on its side against the short
                // requirement. A 900x900 photo for "8x10" is flagged because 900 < 960.
                if (cartItem
                        .getImageWidth() == cartItem.getImageHeight()
                        && Math.abs(scale - 1) < 0.01){

                    if (shortside < requestShort){
                        result = true;
                    }
                } else {

                    // A rotated photo is flagged when its short side is below the long
                    // requirement. A 3000x1000 photo for "8x10" at zoom 1 is flagged because 1000
                    // < 1200.
                    if (rotate==true){
                        if (shortside < requestedLongSide)
                            result = true;

                    } else {
                        // Unrotated photos must meet both requirements. For "8x10" at zoom 1,
                        // 3000x2000 passes, while 1000x1100 fails because its long side is 1100 <
                        // 1200.
                        if (shortside < requestShort || longside < requestedLongSide)
                            result = true;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return result;

    }

    /**
     * Empties and drops the overlay cache. Later calls do nothing until a new cache is assigned.
     */
    public void cleanOverlayLru() {
        if (overlayCache != null) {
            overlayCache.evictAll();
            overlayCache = null;
        }
    }

    private void applyFaceInfo(WDFaceResult result, Photo photo, MDCart.MDCartItem cartItem){
        // Does nothing without a face result or a cart item. The data is written to the item that
        // MDCart holds under the same ID, which is skipped if MDCart no longer has it.
        if (null == result || null == cartItem)
            return;

        String itemId = cartItem.getItemID();
        PointF eyeCentre = result.getEyeCenter();

        List<WDFace> list = result.getAllFaces();
        WDFace totalFace = result.getTotalFace();
        MDCart.MDCartItem storedItem = MDCart.getInstance().getItemByItemID(itemId);
        if (null != storedItem){
            storedItem.setEyeCenterX(eyeCentre.x);
            storedItem.setEyeCenterY(eyeCentre.y);
            storedItem.setFaces(list);
            storedItem.setTotalFace(totalFace);
        }
    }

    /**
     * Sends an event name and screen ID to the trackEvents endpoint asynchronously. The outcome is
     * only logged, and callers get no result.
     */
    public static void trackEvent(String itemName, String boardName){
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("event", itemName);
        data.put("screen_id", boardName);
        ApiObserver result = new ApiObserver(){

            @Override
            public void onSuccess(Object result) {
                if(null != result){
                    Logger.i("trackEvents success", result.toString());
                }

            }

            @Override
            public void onFailure(String msg) {

                Logger.i("trackEvents failure", msg);

            }

            @Override
            public void onFinish() {

            }
        };

        ApiClient.request(ApiClient.getService(FPApiStores.class).trackEvents(data), result);
    }
}
