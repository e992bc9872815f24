/*
 * Base fragment for holiday card screens. It builds image display options once, reads the default
 * display metrics when created, and opens a single-choice photo picker that stores the chosen
 * photo in the shared holiday card cart under `templateId`. After storing, it refreshes the given
 * card view and calls a subclass hook. It also asks the holiday API to render caption text as an
 * image and formats prices for the region. `templateId` is read here but never assigned, so a
 * subclass must set it before a photo is picked.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnoro.wrenda.commonlibrary.base.BaseFragment;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart.CardItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart.PhotoItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.upload.UploadController;

import java.util.ArrayList;
import java.util.HashMap;

public class HolidayCardFragment extends BaseFragment {
    /**
     * Built once in the constructor and never reassigned. Loads reset the target view first and
     * are cached on disc. EXIF orientation is honoured, images are subsampled by whole-number
     * factors, and bitmaps decode as full 32-bit ARGB.
     */
    protected final DisplayImageOptions displayOptions;
    /**
     * Null until onCreate runs, so subclasses can only rely on it from onCreate onward.
     */
    protected DisplayMetrics displayMetrics;
    /**
     * Cart key for the card being edited; every cart update in the picker callback uses it.
     */
    protected String templateId;

    protected View view;

    public HolidayCardFragment() {
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheOnDisc(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    }

    // ------------------------------------------------------------
    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayMetrics = new DisplayMetrics();
        // The window manager comes from the application context, and the metrics describe the
        // default display.
        WindowManager wm = (WindowManager)getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    // ------------------------------------------------------------
    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // ------------------------------------------------------------
    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    // ------------------------------------------------------------
    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    // ------------------------------------------------------------
    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ##############################################
    // Methods
    // ##############################################

    @Override
    protected void release() {
    }

    /**
     * Opens the picker in single-choice mode. The listener vets each photo and writes the chosen
     * one into the cart. Only after that does it refresh `cardView`, passing `loadListener`
     * through, and then call updateByPhotoSelected.
     */
    protected void showSelectPhotoPicker(final CardView cardView, final CardView.PhotoLoadListener loadListener) {
        // The picker fragment's internal updater is cleared before the picker is shown.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

        SelectPhotoPicker.show(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, null, false, true, true, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // The user is selecting album but not photo
                if (photo != null && photo.getClass().getName().endsWith("Album")) {
                    // Album entries are detected by their runtime class name ending in "Album",
                    // and they cannot be chosen as photos.
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
                } else if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 50 * 1024 * 1024) {
                    // The limit is 50 × 1024 × 1024 = 52,428,800 bytes. For example, a size string
                    // of "60000000" parses to a larger value, so the picker refuses the photo and
                    // shows the localized too-large dialog.
                    SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String message = LocaleUtils.getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_INFO);
                    type.setDialog(LocaleUtils.getString(AppResources.DialogTextId.TXT_FILE_TOO_LARGE_TITLE), message);

                    return type;
                }
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoUnselected(Photo photo) {
            }

            @Override
            public void photoSelected(String mediainfo, final Photo photo, Album parentAlbum, WDFaceResult faceInfo) {
                PhotoItem photoItem = null;
                CardItem cartItem = null;
                // Local photos pass `path` both as the main path and as the low-resolution
                // argument, with no fallback. They get no album or name metadata and no upload
                // task.
                if (photo.from == Source.Local) {
                    cartItem = MDHolidayCardCart.getInstance().updatePhoto(templateId, photo.path, null, photo.path, photo);
                    cartItem.setEditInfo(null);
                    cartItem.setFaceInfo(faceInfo);
                }
                else {
                    if (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive) {
                        MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
                    }
                    // FreePrints photos use a separate cart method. Dropbox, Google Drive and any
                    // other remote source share updatePhoto with differing arguments.
                    if (photo.from == Source.FreePrints){
                        cartItem = MDHolidayCardCart.getInstance().updatePhotoFromFreePrints(templateId, photo.path, null, photo.lowResPath, photo);
                    }else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll){
                        cartItem = MDHolidayCardCart.getInstance().updatePhoto(templateId, photo.path, null, photo.lowResPath, photo);
                    }else if (photo.from == Source.GoogleDrive){
                        // Google Drive passes `lowResPath` where the other sources pass `path`,
                        // and it keeps `pathFallBack`.
                        cartItem = MDHolidayCardCart.getInstance().updatePhoto(templateId, photo.lowResPath, photo.pathFallBack, photo.lowResPath, photo);
                    }else {
                        cartItem = MDHolidayCardCart.getInstance().updatePhoto(templateId, photo.path, photo.pathFallBack, photo.lowResPath, photo);
                    }

                    // Picker metadata is copied onto the cart's photo item. The album name comes
                    // from the `mediainfo` argument rather than from `parentAlbum`.
                    photoItem = cartItem.getPhotoItem();
                    photoItem.albumname = mediainfo;
                    photoItem.itemName = photo.name;
                    photoItem.photoid = photo.id;
                    final String photoKey = cartItem.getPhotoItemId();
                    // Edit info is cleared and face info replaced, so values stored for the
                    // previously chosen photo are not kept with the new one.
                    cartItem.setEditInfo(null);
                    cartItem.setFaceInfo(faceInfo);
                    // The upload is queued by the photo item's id from the cart, so the cart entry
                    // must exist before this call.
                    UploadController.sharedController().addTask(photoKey);
                }

                // Runs after the cart is updated on both branches. Subclasses see the new photo in
                // updateByPhotoSelected.
                cardView.refreshPhoto(true, loadListener);
                updateByPhotoSelected();
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() { return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT; }

            @Override
            public void pickerCancelled() {
            }

            @Override
            public void pickerDismissed(Context context) {
                // The listener is removed only when the picker is dismissed, not on cancel.
                SelectPhotoPicker.removeSelectPhotoPickerListener();
            }

            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment browser) {
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int selectedSize) {
                return null;
            }

            @Override
            public ArrayList<String> getPreviewList() {
                return null;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {
            }
        });
    }

    /**
     * No-op by default; subclasses override it to react once a new photo is in the cart and the
     * card view has been refreshed.
     */
    protected void updateByPhotoSelected() {
    }
    /**
     * Builds the render options and asks the holiday API for a text image, with the result
     * delivered through `callback`. `targetWidth` and `targetHeight` are only logged and are not
     * sent in the request.
     */
    protected static void getTextImage(String text, int fontSize, int color, int targetWidth, int targetHeight, MDHolidayCardTemplate template, FreePrintsHolidayApi.HolidayApiCallback callback) {
        HashMap<String,String> map = template.getHolidayCardTemplateCaptionSlot().getOptionsMap();
        // With no preset options, the map is built from the caption slot's align, font, kerning
        // and leading fields. When presets exist, the text, color and size entries below are
        // written into the map the slot returned.
        if (map == null) {
            map = new HashMap<String,String>();
            map.put("align", template.getHolidayCardTemplateCaptionSlot().align);
            map.put("font", template.getHolidayCardTemplateCaptionSlot().fontName);
            map.put("kerning", template.getHolidayCardTemplateCaptionSlot().kerning);
            map.put("leading", template.getHolidayCardTemplateCaptionSlot().leading);
        }

        // The text is passed through the cart's filter. The color is sent as a hex string and the
        // font size as a decimal string, overwriting any preset values for these keys.
        map.put("text",  MDHolidayCardCart.filterText(text));
        map.put("color", CommonUtils.hexStringForColor(color));
        map.put("size", String.valueOf(fontSize));

        Logger.d("TextRender", "target width: " + targetWidth + " target height: " + targetHeight);
        FreePrintsHolidayApi.getInstance().getTextRenderImage(map, callback);
    }

    // Whole amounts are formatted without cents
    protected String wellFormPrice(float value){
        // Cents are the fractional part times 100, truncated. For example, 12.00 gives 1200 % 100
        // = 0, so the integer overload formats "12"-style prices. 12.5 gives 1250 % 100 = 50, so
        // the float overload is used.
        int mCents =  (int)(value * 100) % 100;

        return  mCents == 0? CountryUtils.getRegionPrice((int) value):CountryUtils.getRegionPrice(value);

    }
}
