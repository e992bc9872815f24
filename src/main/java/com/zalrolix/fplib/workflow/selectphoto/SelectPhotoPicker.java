/*
 * Starts SelectPhotoActivity and passes its callbacks on to one listener that the caller supplies.
 * Each static show method stores the listener on a singleton that is created on first use. It
 * makes sure that singleton is registered as the fragment's internal updater, then calls an open
 * overload that packs options into Intent extras, starts the activity and applies a fade-in
 * transition. The static isShown flag is set by open and cleared by cancelled, dismissed or
 * resetIsShown, and most show overloads return early while it is set. The
 * InternalSelectPhotoUpdater methods pass each call on to the listener, or return a fixed default
 * when no listener is set.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.zalrolix.fplib.LibInterfaces;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;

public class SelectPhotoPicker implements LibInterfaces.SkipListener, SelectPhotoMainFragment.InternalSelectPhotoUpdater {

    /**
     * Static shortcut that creates the singleton if needed and replaces its listener; it does not
     * open anything.
     */
    public static void setPhotoPickerListener(SelectPhotoPickerListener listener) {
        instance().setSelectPhotoPickerListener(listener);
    }

    /**
     * Picker modes whose declaration order matters: the open overloads write ordinal() into the
     * "mode" extra, and valueOf(int) maps those numbers back.
     */
    public enum PickerMode {
        MODE_SELECTPHOTO,
        MODE_SINGLECHOICE,
        MODE_SINGLECHOICE_NODUPLICATE,
        MODE_SELECTPHOTO_POP_NODUPLICATE,
        MODE_SELECTPHOTO_ADDPAGES;

        /**
         * Inverse of ordinal() for 0 to 4, so 3 gives MODE_SELECTPHOTO_POP_NODUPLICATE; any other
         * number, such as -1 or 5, gives null. This overloads the String valueOf that every enum
         * gets.
         */
        public static PickerMode valueOf(int value) {
            switch (value) {
                case 0:
                    return MODE_SELECTPHOTO;
                case 1:
                    return MODE_SINGLECHOICE;
                case 2:
                    return MODE_SINGLECHOICE_NODUPLICATE;
                case 3:
                    return MODE_SELECTPHOTO_POP_NODUPLICATE;
                case 4:
                    return MODE_SELECTPHOTO_ADDPAGES;
                default:
                    return null;
            }
        }
    }

    /**
     * Verdict on whether a photo may be picked or the picker may close; it is returned by
     * photoWillSelect, pickerWillDismissed and their fallbacks below.
     */
    public enum PhotoWillSelectReturnType {
        CAN_SELECT, CANNOT_SELECT, CANNOT_SELECT_DIALOG, FILE_TOO_LARGE, WARNING, ASK_CONFIRM_SELECT, COVER_CAN_SELECT;

        /**
         * These fields live on the enum constant itself, so text set through setDialog on, say,
         * CANNOT_SELECT_DIALOG is seen by every later user of that constant until it is set again.
         */
        public String dialogTitle;
        public String dialogMessage;

        /**
         * True for three of the seven values (CAN_SELECT, WARNING and COVER_CAN_SELECT); the other
         * four refuse or need further handling.
         */
        public boolean isSelectable() {
            return (this == CAN_SELECT || this == WARNING || this == COVER_CAN_SELECT);
        }

        public void setDialog(String title, String msg) {
            dialogTitle = title;
            dialogMessage = msg;
        }
    }

    /**
     * Callback contract for the screen's owner; each method is reached through the matching
     * forwarder further down, which supplies a default when no listener is registered.
     */
    public interface SelectPhotoPickerListener {
        PhotoWillSelectReturnType photoWillSelect(Photo photo);

        void photoSelected(String ProviderName, Photo photo, Album album, WDFaceResult faceResult);

        void photoUnselected(Photo photo);

        PhotoWillSelectReturnType pickerWillDismissed();

        void pickerCancelled();

        void pickerDismissed(Context context);

        ArrayList<String> getPreviewList();

        boolean enterMultiTilesWorkflow();

        void LaunchLoginViewWithinFlowEvent(Activity activity, Source sourceType);

        void showSaveOrderDialog(SelectPhotoActivity activity);

        void ProcessingNextOperation(SelectPhotoMainFragment fragment);

        String getSelectPhotoTitle(PickerMode selectMode, int count);
    }

    /**
     * Returns null before a listener is set and after release or removeSelectPhotoPickerListener.
     */
    public static SelectPhotoPickerListener getSelectPhotoPickerListener() {
        return instance().mSelectPhotoPickerListener;
    }

    /**
     * Single shared instance; it is created only by instance() and is never cleared, so it lasts
     * as long as the class stays loaded.
     */
    private static SelectPhotoPicker mSelectPhotoPicker = null;

    /**
     * Lazily builds the singleton and registers it with SelectPhotoMainFragment at that moment, so
     * fragment callbacks route into the forwarders of this class.
     */
    private static SelectPhotoPicker instance() {
        if (mSelectPhotoPicker == null) {
            mSelectPhotoPicker = new SelectPhotoPicker();
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        return mSelectPhotoPicker;
    }

    /**
     * Guard against stacking a second picker: open sets it to true before starting the activity,
     * and only cancelled, dismissed and resetIsShown set it back to false.
     */
    private static boolean isShown = false;

    public static boolean isShown() {
        return isShown;
    }

    /**
     * Clears the guard from outside, for cases where the screen went away without cancelled or
     * dismissed reaching this class.
     */
    public static void resetIsShown() {
        isShown = false;
    }

    /**
     * Opens without checking isShown, with forced select mode, no source, square photos allowed
     * and FLAG_ACTIVITY_CLEAR_TOP. With that flag, activities above an existing
     * SelectPhotoActivity in the task are cleared.
     */
    public static void showFromHistory(Context c, boolean cont, String tips, SelectPhotoPickerListener delegate) {
        // Puts the singleton back as the fragment's updater if that slot was emptied;
        // mSelectPhotoPicker holds the singleton once instance() has run.
        if (SelectPhotoMainFragment.internalSelectPhotoUpdater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        instance().setSelectPhotoPickerListener(delegate);
        instance().open(c, cont, true, null, tips, false , true, false, true);
    }

    /**
     * Shortest entry: forced select mode, no source, no tips and not a new book; cont is passed on
     * as the "singlemode" extra.
     */
    public static void show(Context c, boolean cont, SelectPhotoPickerListener delegate) {
        if (isShown())
            return;
        show(c, cont, true, null, null, false, delegate);
    }

    private static void show(Context c, boolean cont, String tips, SelectPhotoPickerListener delegate) {
        if (isShown())
            return;
        show(c, cont, true, null, tips, false, delegate);
    }

    public static void show(Context c, boolean cont, Source Source, String tips, SelectPhotoPickerListener delegate) {
        if (isShown())
            return;
        show(c, cont, true, Source, tips, false, delegate);
    }

    /**
     * Full boolean-style entry; the listener is stored before open so that callbacks fired as the
     * activity starts already reach it.
     */
    public static void show(Context c, boolean cont, boolean forceEnableSelectMode, Source Source, String tips, boolean is_createnewbook, SelectPhotoPickerListener delegate) {
        if (isShown())
            return;
        if (SelectPhotoMainFragment.internalSelectPhotoUpdater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        instance().setSelectPhotoPickerListener(delegate);
        instance().open(c, cont, forceEnableSelectMode, Source, tips, is_createnewbook);
    }

    public static void showReplacePhoto(Context c, boolean cont, String tips, SelectPhotoPickerListener delegate) {
        instance().setSelectPhotoPickerListener(delegate);
        instance().openReplacePhoto(cont, tips);
    }

    /**
     * The only receiver for every forwarded callback; whoever called show or
     * setPhotoPickerListener last wins.
     */
    private SelectPhotoPickerListener mSelectPhotoPickerListener = null;

    /**
     * Boolean-style opening without clearTop, with PNG files allowed and square photos supported.
     */
    private void open(Context c, boolean cont, boolean forceEnableSelectMode, Source Source, String tips, boolean is_createnewbook) {
        open(c, cont, forceEnableSelectMode, Source, tips, is_createnewbook, false , false, true);
    }

    /**
     * Writes no "mode" extra; the caller's cont alone becomes "singlemode". _context must be an
     * Activity, because the cast for the transition would otherwise throw ClassCastException after
     * the activity has already been started.
     */
    private void open(final Context _context, final boolean cont, final boolean forceEnableSelectMode, final Source source, final String tips, final boolean is_createnewbook, final boolean clearTop, boolean noPNG, boolean isSupportSquarePhoto) {
        isShown= true;
        LibManager.getInstance().setSelectPhotoV2Mode(false);
        Intent intent = new Intent(_context, SelectPhotoActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("singlemode", cont);
        intent.putExtra("forceEnableSelectMode", forceEnableSelectMode);
        intent.putExtra("tips", tips);
        intent.putExtra("is_createnewbook", is_createnewbook);
        intent.putExtra("noPNG", noPNG);
        intent.putExtra("isSupportSquarePhoto",isSupportSquarePhoto);
        // target_source is added only when given, so the receiving side sees the extra as missing
        // rather than null.
        if (source != null) {
            intent.putExtra("target_source", source);
        }
        if(clearTop){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Optional hook that lets the common interface add or change extras just before the
        // launch.
        if(LibManager.getInstance().getSelectPhotoCommonInterface() != null){
            LibManager.getInstance().getSelectPhotoCommonInterface().prepareIntent(intent);
        }

        _context.startActivity(intent);
        ((Activity) _context).overridePendingTransition(ResourceIds.Anim.fade_in_short, ResourceIds.Anim.no_animation);
    }

    private void openReplacePhoto(boolean singleChoice, String tip) {
    }


    /**
     * Mode-based entry with select mode not forced, no source, PNG allowed and square photos
     * supported.
     */
    public static void show(Context c, PickerMode selectMode, String tips, SelectPhotoPickerListener delegate) {
        if (isShown()) {
            return;
        }
        if (SelectPhotoMainFragment.internalSelectPhotoUpdater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        instance().setSelectPhotoPickerListener(delegate);
        instance().open(c, selectMode, false, null, tips, false, false , false , true);
    }

    /**
     * Like the overload above, but the caller chooses noPNG and isSupportSquarePhoto.
     */
    public static void show(Context c, PickerMode selectMode, boolean forceEnableSelectMode,String tips , boolean noPNG , boolean isSupportSquarePhoto ,SelectPhotoPickerListener delegate) {
        if (isShown()) {
            return;
        }
        if (SelectPhotoMainFragment.internalSelectPhotoUpdater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        instance().setSelectPhotoPickerListener(delegate);
        instance().open(c, selectMode, false, null, tips, false, false , noPNG, isSupportSquarePhoto);
    }

    /**
     * Passes isSupportRecent straight through instead of deriving it from the app type.
     */
    public static void show(Context c, PickerMode selectMode , String tips , boolean isSupportRecent , boolean isGoToAdjustActivity , boolean isSupportSquarePhoto , SelectPhotoPickerListener delegate) {
        if (SelectPhotoMainFragment.internalSelectPhotoUpdater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        instance().setSelectPhotoPickerListener(delegate);
        instance().open(c, selectMode, true, null, null, false, false, isGoToAdjustActivity, isSupportSquarePhoto, isSupportRecent);
    }

    /**
     * Opens through the six-argument mode overload, so clearTop is false, noPNG is false and
     * square photos are supported.
     */
    public static void show(Context c, PickerMode selectMode, boolean forceEnableSelectMode, Source Source, String tips, boolean is_createnewbook, SelectPhotoPickerListener delegate) {
        if (SelectPhotoMainFragment.internalSelectPhotoUpdater == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(mSelectPhotoPicker);
        }
        instance().setSelectPhotoPickerListener(delegate);
        instance().open(c, selectMode, forceEnableSelectMode, Source, tips,  is_createnewbook);
    }

    private void open(final Context _context, final PickerMode selectMode, final boolean forceEnableSelectMode, final Source source, final String tips, final boolean is_createnewbook){
        open(_context,selectMode,forceEnableSelectMode,source,tips,is_createnewbook, false,false,true);
    }

    private void open(final Context _context, final PickerMode selectMode, final boolean forceEnableSelectMode, final Source source, final String tips, final boolean is_createnewbook, final boolean clearTop, boolean noPNG , boolean isSupportSquarePhoto){
        // Recent photos are offered only in the PhotoBooks app
        open(_context,selectMode,forceEnableSelectMode,source,tips,is_createnewbook,clearTop,noPNG,isSupportSquarePhoto,
                AppConfig.getAppName() == ProductType.PhotoBooks);
    }

    /**
     * selectMode must be non-null, because ordinal() is called on it; valueOf(int) returns null
     * for unknown numbers.
     */
    private void open(final Context _context, final PickerMode selectMode, final boolean forceEnableSelectMode, final Source source, final String tips, final boolean is_createnewbook, final boolean clearTop, boolean noPNG , boolean isSupportSquarePhoto , boolean isSupportRecent) {
        isShown = true;
        LibManager.getInstance().setSelectPhotoV2Mode(false);
        Intent intent = new Intent(_context, SelectPhotoActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Worked case: MODE_SINGLECHOICE_NODUPLICATE writes mode 2 and singlemode true, while
        // MODE_SELECTPHOTO_ADDPAGES writes mode 4 and singlemode false.
        intent.putExtra("mode", selectMode.ordinal());
        intent.putExtra("singlemode", PickerMode.MODE_SINGLECHOICE_NODUPLICATE == selectMode ||
                PickerMode.MODE_SINGLECHOICE == selectMode);
        intent.putExtra("forceEnableSelectMode", forceEnableSelectMode);
        intent.putExtra("tips", tips);
        intent.putExtra("noPNG", noPNG);
        intent.putExtra("isSupportSquarePhoto", isSupportSquarePhoto);
        intent.putExtra("is_createnewbook", is_createnewbook);
        intent.putExtra("isSupportRecent", isSupportRecent);

        if (source != null){
            intent.putExtra("target_source", source);
        }
        if (clearTop){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if(LibManager.getInstance().getSelectPhotoCommonInterface() != null){
            LibManager.getInstance().getSelectPhotoCommonInterface().prepareIntent(intent);
        }
        _context.startActivity(intent);
        ((Activity) _context).overridePendingTransition(ResourceIds.Anim.fade_in_short, ResourceIds.Anim.no_animation);
    }

    /**
     * Drops the listener but leaves isShown and the fragment registration alone; from then on the
     * forwarders return their defaults.
     */
    public static void release() {
        instance().setSelectPhotoPickerListener(null);
    }

    /**
     * Accepts null, which switches every forwarder to its fallback.
     */
    public void setSelectPhotoPickerListener(SelectPhotoPickerListener l) {
        mSelectPhotoPickerListener = l;
    }

    /**
     * Same effect as release().
     */
    public static void removeSelectPhotoPickerListener() {
        instance().setSelectPhotoPickerListener(null);
    }

    /**
     * providerName is not passed on. With no listener, every photo counts as selectable.
     */
    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String providerName, Photo photo) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            return listener.photoWillSelect(photo);
        }
        return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
    }

    /**
     * The view argument is ignored; only the provider, photo, album and face result reach the
     * listener.
     */
    @Override
    public void internalPhotoSelected(View textView, String providerName, Photo photo, Album album, WDFaceResult faceResult) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.photoSelected(providerName, photo, album, faceResult);
        }
    }

    @Override
    public void internalPhotoUnselected(View textView, String providerName, Photo photo) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.photoUnselected(photo);
        }
    }

    /**
     * With no listener, closing is allowed, because CAN_SELECT is selectable.
     */
    @Override
    public PhotoWillSelectReturnType willDismissed() {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            return listener.pickerWillDismissed();
        }
        return PhotoWillSelectReturnType.CAN_SELECT;
    }

    /**
     * Clears isShown before notifying, so a listener may call show again from inside
     * pickerCancelled without being blocked.
     */
    @Override
    public void cancelled() {
        isShown= false;
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.pickerCancelled();
        }
    }

    /**
     * Same ordering as cancelled: the guard is cleared first, so a reopen started from
     * pickerDismissed goes through.
     */
    @Override
    public void dismissed(Activity activity) {
        isShown= false;
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.pickerDismissed(activity);
        }
    }

    /**
     * Returns null, not an empty list, when no listener is set, so callers must handle null.
     */
    @Override
    public ArrayList<String> getPreviewList() {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            return listener.getPreviewList();
        }
        return null;
    }

    /**
     * Without a listener the multi-tiles workflow is never entered.
     */
    @Override
    public boolean enterMultiTilesWorkflow() {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            return listener.enterMultiTilesWorkflow();
        }
        return false;
    }

    @Override
    public void LaunchLoginViewWithinFlowEvent(Activity activity, Source sourceType) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.LaunchLoginViewWithinFlowEvent(activity, sourceType);
        }
    }

    @Override
    public void showSaveOrderDialog(SelectPhotoActivity activity) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.showSaveOrderDialog(activity);
        }
    }

    @Override
    public void ProcessingNextOperation(SelectPhotoMainFragment fragment) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            listener.ProcessingNextOperation(fragment);
        }
    }

    /**
     * Falls back to an empty title when no listener is set.
     */
    @Override
    public String getSelectPhotoTitle(PickerMode selectMode, int count) {
        if (mSelectPhotoPickerListener != null) {
            SelectPhotoPicker.SelectPhotoPickerListener listener = mSelectPhotoPickerListener;
            return listener.getSelectPhotoTitle(selectMode, count);
        }
        return "";
    }

    /**
     * Forwards only when the listener also implements PhotoPickerSkipListener; otherwise the skip
     * click is silently dropped.
     */
    @Override
    public void skipClick() {
        if (mSelectPhotoPickerListener != null && mSelectPhotoPickerListener instanceof LibInterfaces.PhotoPickerSkipListener) {
            ((LibInterfaces.PhotoPickerSkipListener) mSelectPhotoPickerListener).skipClick();
        }
    }

}
