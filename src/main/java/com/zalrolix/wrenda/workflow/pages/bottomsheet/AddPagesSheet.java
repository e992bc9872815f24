/*
 * Lets the user choose where and how many pages to add, then runs a photo picker and reports the
 * result. newInstance packs the settings into arguments, onCreate unpacks them into fields, and
 * getContentView builds the two QuantityPicker wheels and the position radio group, whose
 * listeners keep those fields current. Next (onActionDone) opens SelectPhotoPicker. Its callbacks
 * add or remove PhotoItems in the current PhotoBook and track item IDs in selectedPhotoIds and
 * removedPhotoIds. When the picker closes or is skipped, PickListener.onPick receives the
 * position, page index, quantity and the collected IDs.
 */
package com.zalrolix.wrenda.workflow.pages.bottomsheet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentActivity;

import com.zalrolix.fplib.LibInterfaces;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker.PickerMode;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.mode.PageAdder.PagePosition;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.views.dialog.QuantityPicker;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.SelfServiceUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class AddPagesSheet extends BasePickerSheet {

    private int maxPageIndex;
    private int pageIndex;
    private int maxQuantity;
    private int quantity;
    private String title;
    private PagePosition insertPosition;
    private PickListener dialogListener;
    private QuantityPicker indexPicker, quantityPicker;
    private RadioGroup positionGroup;
    private RadioButton beginButton, endButton, afterButton;
    /**
     * Set by skipClick so that a second skip in the same picker session does not call onPick
     * again; showPhotoPicker resets it.
     */
    private boolean skipped = false;
    private Guideline leftGuideline, rightGuideline;

    public interface PickListener {

        /**
         * index matters only with AFTER. addedIDs and removedIDs hold PhotoItem item IDs, and
         * either may be null or empty depending on how the picker ended.
         */
        void onPick(PagePosition position, int index, int quantity, ArrayList<String> addedIDs, ArrayList<String> removedIDs);
    }

    /**
     * The position is stored by its ordinal, so reordering the PagePosition constants would change
     * which position onCreate restores.
     */
    public static AddPagesSheet newInstance(String title, PagePosition position, int maxQuantity, int quantity, int maxIndex, int index) {

        Bundle args = new Bundle();
        args.putInt("key_max_quantity", maxQuantity);
        args.putInt("key_quantity", quantity);
        args.putInt("key_max_page_index", maxIndex);
        args.putInt("key_page_index", index);
        args.putInt("key_mode", position.ordinal());
        args.putString("key_title", title);
        AddPagesSheet addPagesSheet = new AddPagesSheet();
        addPagesSheet.setArguments(args);
        return addPagesSheet;
    }

    public void setDialogListener(PickListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() == null) return;
        maxQuantity = getArguments().getInt("key_max_quantity");
        // The fallback of 1 applies only when a key is absent. newInstance always writes every
        // key, so these fallbacks matter only for arguments built some other way.
        quantity = getArguments().getInt("key_quantity", 1);
        maxPageIndex = getArguments().getInt("key_max_page_index");
        pageIndex = getArguments().getInt("key_page_index", 1);
        // Turns the stored ordinal back into a constant; a value outside the enum's range would
        // throw ArrayIndexOutOfBoundsException.
        insertPosition = PagePosition.values()[getArguments().getInt("key_mode", 1)];
        title = getArguments().getString("key_title", "");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the pickers' current layout params, so getContentView must already have run. The
        // same objects are changed and set back below so the new sizes take effect.
        ConstraintLayout.LayoutParams qlp = (ConstraintLayout.LayoutParams) quantityPicker.getLayoutParams();
        ConstraintLayout.LayoutParams ilp = (ConstraintLayout.LayoutParams) indexPicker.getLayoutParams();
        // In landscape both wheels get a fixed 50 by 85 dp size and the guidelines move in to 20%
        // and 80% of the width. In portrait the wheels wrap their content and the guidelines sit
        // at 5% and 95%.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            qlp.width = AppUtils.dipToPixels(50);
            qlp.height = AppUtils.dipToPixels(85);
            ilp.width = AppUtils.dipToPixels(50);
            ilp.height = AppUtils.dipToPixels(85);

            leftGuideline.setGuidelinePercent(0.2f);
            rightGuideline.setGuidelinePercent(0.8f);

        } else {

            qlp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            qlp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            ilp.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            ilp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

            leftGuideline.setGuidelinePercent(0.05f);
            rightGuideline.setGuidelinePercent(0.95f);
        }

        quantityPicker.setLayoutParams(qlp);
        indexPicker.setLayoutParams(ilp);
    }

    @Override
    public View getContentView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_pages, null, false);
        // The pickers are set up before bindPositionViews because it shows or hides indexPicker
        // according to the initial position.
        onQuantityPickerSetup(view);
        onIndexPickerSetup(view);
        bindPositionViews(view);
        return view;
    }

    @Override
    protected void onActionDone() {

        // The anonymous picker listener holds a reference to this sheet, so its callbacks still
        // read and update these fields and call dialogListener after the dismiss below.
        showPhotoPicker(getActivity(), null);
        dismiss();
    }

    @Override
    protected String getTitle() {
        return title;
    }

    private void bindPositionViews(View parentView) {

        leftGuideline = parentView.findViewById(R.id.Guideline_2_vertical);
        rightGuideline = parentView.findViewById(R.id.Guideline_3_vertical);
        positionGroup = parentView.findViewById(R.id.group_btn);
        beginButton = parentView.findViewById(R.id.bt_a);
        endButton = parentView.findViewById(R.id.bt_b);
        afterButton = parentView.findViewById(R.id.bt_c);

        // The initial check is applied before the change listener is attached, so restoring the
        // saved position does not pass through the listener.
        positionGroup.clearCheck();
        switch (insertPosition) {
            case BEGIN:
                beginButton.setChecked(true);
                indexPicker.setVisibility(View.GONE);
                break;
            case END:
                endButton.setChecked(true);
                indexPicker.setVisibility(View.GONE);
                break;
            case AFTER:
                afterButton.setChecked(true);
                indexPicker.setVisibility(View.VISIBLE);
                break;
        }

        positionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // i is the id of the newly checked button. Only AFTER needs a page index, so the
                // index wheel is shown just for bt_c.
                switch (i) {
                    case R.id.bt_a:
                        beginButton.setChecked(true);
                        indexPicker.setVisibility(View.GONE);
                        insertPosition = PagePosition.BEGIN;
                        break;
                    case R.id.bt_b:
                        endButton.setChecked(true);
                        indexPicker.setVisibility(View.GONE);
                        insertPosition = PagePosition.END;
                        break;
                    case R.id.bt_c:
                        afterButton.setChecked(true);
                        indexPicker.setVisibility(View.VISIBLE);
                        insertPosition = PagePosition.AFTER;
                        break;
                }
            }
        });
    }

    private void onQuantityPickerSetup(View parentView) {

        quantityPicker = parentView.findViewById(R.id.picker_quantity);
        quantityPicker.setMaxValue(maxQuantity);
        quantityPicker.setMinValue(1);
        // A quantity of zero or less is not pushed to the wheel.
        if (quantity > 0) {

            quantityPicker.setValue(quantity);
        }
        quantityPicker.setFormatter(String::valueOf);
        // onPick reads the quantity field, not the wheel, so this listener keeps the two in step.
        quantityPicker.setOnValueChangedListener(this::onQuantityChanged);
    }

    private void onQuantityChanged(NumberPicker picker, int oldVal, int newVal) {

        quantity = newVal;
    }

    private void onIndexPickerSetup(View parentView) {

        indexPicker = parentView.findViewById(R.id.picker_index);
        indexPicker.setMaxValue(maxPageIndex);
        indexPicker.setMinValue(1);
        if (pageIndex > 0) {

            indexPicker.setValue(pageIndex);
        }
        indexPicker.setFormatter(String::valueOf);
        // As with quantity, pageIndex is copied from the wheel because onPick sends the field.
        indexPicker.setOnValueChangedListener(this::onIndexChanged);
    }

    private void onIndexChanged(NumberPicker picker, int oldVal, int newVal) {

        pageIndex = newVal;
    }

    /**
     * These hold the item IDs added during the current picker session and the used item IDs the
     * user unselected. Both are emptied when a session starts and when submitSelection hands them
     * on.
     */
    ArrayList<String> selectedPhotoIds = new ArrayList<>();
    ArrayList<String> removedPhotoIds = new ArrayList<>();
    /**
     * Item IDs already used in the book before picking; pickerCancelled skips these so it never
     * deletes items that existed beforehand.
     */
    ArrayList<String> initialPhotoIds = new ArrayList<>();
    private void showPhotoPicker(FragmentActivity activity, Source pickerSource) {

        skipped = false;
        selectedPhotoIds.clear();
        removedPhotoIds.clear();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {

            List<PhotoItem> allPhotoItem =  PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUsedPhotoItems();
            for(PhotoItem item : allPhotoItem){
                if(item!=null){
                    initialPhotoIds.add(item.getItemID());
                }
            }
        }

        SelectPhotoPicker.show(activity, PickerMode.MODE_SELECTPHOTO_ADDPAGES, true, pickerSource,
            null, true, new LibInterfaces.PhotoPickerSkipListener() {

            @Override
            public PhotoWillSelectReturnType photoWillSelect(Photo photo) {

                if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {

                    // Caps the selection at the chosen quantity. With quantity 3 and three IDs
                    // already collected, a fourth photo is refused with a message that includes 3.
                    if (selectedPhotoIds.size() == AddPagesSheet.this.quantity) {

                        PhotoWillSelectReturnType returnValue = PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                        returnValue.setDialog(null, String.format(CountryLocale.getString(R.string.MAXIMUN_PAGE_MSG),
                                AddPagesSheet.this.quantity));
                        return returnValue;
                    }
                }

                // photo.size is parsed as a byte count against a limit of 50 * 1024 * 1024 =
                // 52,428,800. A size of 60000000 is therefore refused with the too-large dialog.
                if (!TextUtils.isEmpty(photo.size) && (Long.valueOf(photo.size) > 50 * 1024 * 1024)) {
                    PhotoWillSelectReturnType returnValue = PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String bodyMessage;
                    bodyMessage = CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                    returnValue.setDialog(CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), bodyMessage);
                    return returnValue;
                }
                return PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(String source, Photo newPhoto, Album album, WDFaceResult faceResult) {

                // The photo is added to the book at once, but only a returned item with a
                // non-empty ID is tracked for the listener.
                PhotoItem photoItem = PhotoBookManager.getInstance().getCurrentPhotoBook().addNewPhoto(source, newPhoto);
                if (null != photoItem && !TextUtils.isEmpty(photoItem.itemID)) {

                    selectedPhotoIds.add(photoItem.itemID);
                }
            }

            @Override
            public void photoUnselected(Photo photo) {

                PhotoItem photoItem = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByPhotoId(photo.id);
                if (null != photoItem) {

                    selectedPhotoIds.remove(photoItem.itemID);

                    // An item already used in the book is kept and reported through
                    // removedPhotoIds so the listener can deal with it. An unused one is simply
                    // taken out of the book.
                    boolean isAlreadyUsed = isPhotoAlreadyUsed(photoItem.itemID);
                    if (isAlreadyUsed) {

                        removedPhotoIds.add(photoItem.itemID);
                    } else {

                        PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(photoItem);
                    }

                    // Any pending upload of the item is cancelled through the controller that
                    // matches the book type.
                    if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {

                        SelfServiceUploadController.sharedController().cancelTask(photoItem);
                    } else {

                        UploadController.sharedController().cancelTask(photoItem);
                    }
                }
            }

            @Override
            public PhotoWillSelectReturnType pickerWillDismissed() {
                return PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void pickerCancelled() {
                /*
                 * cancel any uploading pics user selected during this picker
                 */
                if (null == selectedPhotoIds || selectedPhotoIds.isEmpty()) { return; }
                // Removes only items added in this session that were not in the book beforehand
                // and cancels their uploads. It then clears the list, so a later pickerDismissed
                // would take the no-photos path.
                PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

                for (String photoId : selectedPhotoIds) {

                    if (initialPhotoIds.contains(photoId))
                        continue;
                    PhotoItem photoItem = photoBook.getItemByItemID(photoId);
                    PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItemDirectly(photoId);
                    UploadController.sharedController().cancelTask(photoItem);
                }
                selectedPhotoIds.clear();
            }

            @Override
            public void pickerDismissed(Context context) {
                // Stops the Dropbox thumbnail cacher, then reports either the chosen photos or,
                // when none were chosen, only whether used photos were unselected.
                DropboxThumbnailCacher.sharedController().ShutDown();

                if(selectedPhotoIds.isEmpty()){

                    submitWithoutPhotos();
                } else{

                    submitSelection();
                }
            }

            @Override
            public ArrayList<String> getPreviewList() {
                // Collects the photo IDs, not item IDs, of all used items, dropping empty and
                // duplicate ones while keeping book order.
                ArrayList<String> arrayList = new ArrayList<>();
                List<PhotoItem> listAll = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUsedPhotoItems();
                for (int index = 0; index < listAll.size(); index++) {
                    PhotoItem photoItem = listAll.get(index);
                    String photoId = photoItem.getPhotoId();
                    if (!TextUtils.isEmpty(photoId) && !arrayList.contains(photoId)) {
                        arrayList.add(photoId);
                    }
                }
                return arrayList;
            }

            @Override
            public String getSelectPhotoTitle(PickerMode currentMode, int count) {
                return null;
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment mainFragment) {

            }

            @Override
            public void skipClick() {

                // Reports the current position, index and quantity with empty ID lists, at most
                // once per picker session.
                if(!skipped){ dialogListener.onPick(insertPosition, pageIndex, quantity, new ArrayList<>(), new ArrayList<>()); }
                skipped = true;
            }

            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {

            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity selectPhotoActivity) {

            }

            @Override
            public boolean enterMultiTilesWorkflow() {

                return false;
            }
        });
    }

    /**
     * Returns true when any used item's itemID matches photoId ignoring case. An empty ID or no
     * current book gives false.
     */
    private  boolean isPhotoAlreadyUsed(String photoId) {

        if (TextUtils.isEmpty(photoId)) {
            return false;
        }

        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (currentPhotoBook != null) {
            List<PhotoItem> pList = currentPhotoBook.getAllUsedPhotoItems();

            for (PhotoItem p : pList) {
                if (p.itemID.equalsIgnoreCase(photoId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void submitSelection() {

        if (dialogListener != null) {
            if (selectedPhotoIds != null && selectedPhotoIds.size() > 0) {

                // Both lists are copied and then cleared before onPick, so the listener owns the
                // lists it receives and the fields are ready for another session.
                ArrayList<String> addedList = new ArrayList<String>();
                for (int index = 0; index < selectedPhotoIds.size(); index++) {

                    addedList.add(selectedPhotoIds.get(index));
                }
                selectedPhotoIds.clear();

                ArrayList<String> removedList = new ArrayList<>();
                for (int index = 0; index < removedPhotoIds.size(); index++) {

                    removedList.add(removedPhotoIds.get(index));
                }
                removedPhotoIds.clear();

                dialogListener.onPick(insertPosition, pageIndex, quantity, addedList, removedList);
            }
        }
        // The sheet is dismissed whether or not a listener was set or anything was sent.
        dismiss();
    }

    private void submitWithoutPhotos() {

        if (dialogListener != null) {
            // onPick is called only when some already-used photo was unselected, and it then gets
            // null for both lists rather than the removed IDs. For example, one used photo
            // unselected and none selected gives onPick(position, index, quantity, null, null).
            if (removedPhotoIds != null && removedPhotoIds.size() > 0) {

                removedPhotoIds.clear();
                dialogListener.onPick(insertPosition, pageIndex, quantity, null, null);
            }
        }
        dismiss();
    }
}
