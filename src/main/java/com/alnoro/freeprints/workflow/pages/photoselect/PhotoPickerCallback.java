/*
 * Links the shared photo picker to the PrintCart singleton. It rejects albums and files over 50
 * MB, adds picked photos to the cart or reuses matching items, and removes unpicked ones while
 * cancelling their uploads. It opens the size-selection screen when the picker closes. The
 * constructor's activity is used only for that launch. getPreviewList gives the picker the
 * distinct photo ids of the cart's items, in cart order.
 */
package com.alnoro.freeprints.workflow.pages.photoselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCart.CartItem;
import com.alnoro.freeprints.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

public class PhotoPickerCallback implements SelectPhotoPicker.SelectPhotoPickerListener {

    private Activity activity = null;

    public PhotoPickerCallback(Activity act) {
        activity = act;
    }

    @Override
    public PhotoWillSelectReturnType photoWillSelect(Photo photo) {
        // Albums are recognised by a runtime class name ending in "Album" and are refused.
        if ((photo != null) && photo.getClass().getName().endsWith("Album")) {
            return SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT;
        }

        // files larger than 50 MB cannot be selected
        if ((!TextUtils.isEmpty(photo.size)) && (Long.valueOf(photo.size) > 52428800L)) {
            // The size string is parsed as a decimal byte count; 52428800 is 50 × 1024 × 1024. The
            // returned type carries a localized title and message set through setDialog.
            PhotoWillSelectReturnType type = PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
            String message = CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
            type.setDialog(CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), message);
            return type;
        }

        return PhotoWillSelectReturnType.CAN_SELECT;
    }

    @Override
    public void photoSelected(String albumName, Photo photo, Album album, WDFaceResult faceResult) {
        // Local photos are matched by path and added with the path as both URI and preview,
        // without a fallback.
        if (photo.from == Source.Local) {
            CartItem item = PrintCart.getInstance().getItemByUri(photo.path);
            if (item == null) {
                item = PrintCart.getInstance().addPhoto(photo.path, null, photo.path, photo);
            }

            // Square items get a use-quantity record of 0, whether new or already in the cart.
            if (item.isSquare()) {
                item.setUseQuantityRecord(0);
            }
        } else {
            // Lookup by path comes first. Only the four cloud sources listed fall back to a lookup
            // by photo id.
            CartItem item = PrintCart.getInstance().getItemByUri(photo.path);
            if (item == null
                    && (photo.from == Source.OneDrive || photo.from == Source.Dropbox
                    || photo.from == Source.DropboxListAll || photo.from == Source.GoogleDrive)) {
                // for these cloud sources, fall back to looking the item up by photo id
                item = PrintCart.getInstance().getItemByPhotoId(photo.id);
            }
            // Only newly added items receive album name, item name and photo id; reused items keep
            // theirs.
            if (item == null) {
                // FreePrints photos go through addFreePrintsPhoto, Dropbox photos are added
                // without a fallback path, and every other source passes pathFallBack.
                if (photo.from == Source.FreePrints) {
                    item = PrintCart.getInstance().addFreePrintsPhoto(photo.path, null, photo.lowResPath, photo);
                } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                    item = PrintCart.getInstance().addPhoto(photo.path, null, photo.lowResPath, photo);
                } else {
                    item = PrintCart.getInstance().addPhoto(photo.path, photo.pathFallBack, photo.lowResPath, photo);
                }

                item.setAlbumName(albumName);
                item.setItemName(photo.name);
                item.setPhotoId(photo.id, true);
            }

            if (item.isSquare()) {
                item.setUseQuantityRecord(0);
            }
        }
    }

    @Override
    public void photoUnselected(Photo photo) {
        CartItem cartItem = PrintCart.getInstance().getItemByPhotoId(photo.id);
        // buildPhotoItem returns non-null in all cases, so removal depends on the cart holding the
        // id. The item it builds identifies the upload to cancel.
        PhotoItem photoItem = buildPhotoItem(photo);
        if ((cartItem != null) && (photoItem != null)) {
            PrintCart.getInstance().removePhotoById(photo.id);

            UploadController.sharedController().cancelTask(photoItem);
        }
    }

    @Override
    public PhotoWillSelectReturnType pickerWillDismissed() {
        // Dismissal is allowed in all cases.
        return PhotoWillSelectReturnType.CAN_SELECT;
    }

    @Override
    public void pickerDismissed(Context context) {
        // Launches from the stored activity, not the context argument, with a slide-in-right
        // animation.
        Intent intentSelectSize = new Intent(activity, SelectSizeActivity.class);
        intentSelectSize.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intentSelectSize);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    public void showSaveOrderDialog(SelectPhotoActivity selectPhotoActivity) {
        // do nothing
    }

    @Override
    public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {
    }

    @Override
    public void ProcessingNextOperation(SelectPhotoMainFragment selectPhotoMainFragment) {
    }

    @Override
    public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode pickerMode, int selectCount) {
        return null;
    }

    @Override
    public ArrayList<String> getPreviewList() {
        ArrayList<String> photoList = new ArrayList<String>();
        for (CartItem cartItem : PrintCart.getInstance().getItems()) {
            Source source = cartItem.getSource();
            String photoId = cartItem.getPhotoId();
            // Empty ids and ids already listed are skipped, so each id appears once.
            if(!TextUtils.isEmpty(photoId)&&!photoList.contains(photoId)){
                photoList.add(photoId);
            }
        }

        return photoList;
    }

    @Override
    public boolean enterMultiTilesWorkflow() {
        return false;
    }

    @Override
    public void pickerCancelled() {
    }

    /**
     * Builds an upload item from a photo. Its id comes from photo.id, or from a hash of the path
     * when that is empty.
     */
    private PhotoItem buildPhotoItem(Photo photo) {
        PhotoItem photoItem = new PhotoItem("", "");
        photoItem.setItemID(photo.id);

        String itemId = photoItem.getItemID();
        // itemId is read before the hash fallback is set, so the tracker check below still sees
        // the original empty value.
        if ((itemId == null) || TextUtils.isEmpty(itemId)) {
            photoItem.setItemID(HashUtils.getStringHash(photo.path));

            // Tracker failures are caught and printed, so they never stop the item from being
            // built.
            try {
                if (TextUtils.isEmpty(itemId)) {
                    String key = "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid();
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id", "FP - createPhotoItemByPhoto", key + photo.path, 1L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        photoItem.uri = photo.path;
        photoItem.uriFallBack = photo.pathFallBack;
        photoItem.source = photo.from;
        photoItem.preview = photo.lowResPath;
        photoItem.thumbnail = photo.thumbPath;
        photoItem.imageWidth = photo.width;
        photoItem.imageHeight = photo.height;
        photoItem.timestampCreated = photo.timestamp;
        photoItem.fileSize = photo.size;
        photoItem.md5 = photo.checkSum;
        photoItem.photoLatestModified = photo.latestmodifieditemstamp;
        photoItem.orientation = photo.orientation;
        photoItem.clientOrientation = photo.tag_orientation;
        String comment = photo.comment;
        // Removes leading newlines one at a time, e.g. "\n\nHi" becomes "Hi". Each replaceFirst
        // hits the first newline, which startsWith has shown to be at index 0.
        while (!TextUtils.isEmpty(comment) && comment.startsWith("\n")) {
            comment = comment.replaceFirst("\n", "");
        }
        photoItem.comment = comment;
        photoItem.likesCount = photo.likesCount;
        photoItem.location = photo.location;

        return photoItem;
    }

}
