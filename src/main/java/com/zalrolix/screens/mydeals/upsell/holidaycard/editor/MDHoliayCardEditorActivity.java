/*
 * Hosts the holiday card editor fragment for the template named by the "templateID" intent extra.
 * At creation it keeps the cart item's photo, edit info and face data so that a "don't save"
 * choice can write them back. A dirty flag is raised by image gestures and by the fragment's
 * buttons. Going back while dirty shows a save-or-discard dialog; otherwise the activity sets
 * result code 1 with an "isPhotoReplaced" extra and finishes. saveCurrent writes the touch view's
 * relative mask metadata into the cart item and clears the flag.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.views.ImageTouchView;

public class MDHoliayCardEditorActivity extends MDActivity implements ImageTouchView.OnImageChangeListener {
    protected HolidayCardEditorFragment editorFragment;
    protected ImageTouchView imageTouchView;

    protected String templateID;
    protected DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * When true, back navigation shows the unsaved-changes dialog instead of finishing straight
     * away.
     */
    private boolean dirty = false;

    /**
     * Built once on first use and reused on later back presses.
     */
    private AlertDialog unsavedDialog;

    /**
     * Together with the next three fields, these hold values read from the cart item at creation,
     * which the discard path writes back.
     */
    private MDHolidayCardCart.CardItem cardItem;
    private MDHolidayCardCart.PhotoItem photoItem;
    private MDPhotoEditHelper.MDImageMeta editInfo;
    private WDFaceResult faceResult = null;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout2.activity_holiday_editor);
        setmToolbar(AppResources.Id.holidaycardbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();
        // If the extra is missing, templateID stays null, and the same null is passed to the cart
        // lookup and to the fragment.
        if (bundle.containsKey("templateID"))
            templateID = bundle.getString("templateID");

        cardItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateID);
        if (cardItem != null) {
            photoItem = cardItem.getPhotoItem();

            editInfo = cardItem.getEditInfo();
            // Face data is rebuilt from the item's stored face count, faces and eye-center
            // coordinates, with the coordinates converted to float for the PointF.
            faceResult = new WDFaceResult(cardItem.getTotalFace(), cardItem.getFaces(),
                    new PointF((float) cardItem.getEyeCenterX(), (float) cardItem.getEyeCenterY()));
        }

        // Created on the thread running onCreate. Dialog actions are posted through it so they run
        // after the click handler returns.
        handler = new Handler();

        editorFragment = new HolidayCardEditorFragment();
        // Set before the fragment is shown because its first layout callback looks the template up
        // by this ID.
        editorFragment.setTemplateID(templateID);
        showFragment(editorFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed so the unsaved-changes check applies
        // to it as well.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // This runnable runs only when Save is chosen in the dialog; when nothing is dirty, the
        // same result is set directly below.
        boolean showed = showUnsavedChangesDialog(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("isPhotoReplaced", editorFragment.isPhotoReplaced());
                // Result code 1 carries whether the photo was replaced during this session.
                setResult(1, intent);
                finish();
            }
        });

        if (!showed) {
            Intent intent = new Intent();
            intent.putExtra("isPhotoReplaced", editorFragment.isPhotoReplaced());
            setResult(1, intent);
            finish();
        }
    }

    /**
     * Returns true when the dialog is shown, meaning there are unsaved edits, and false otherwise,
     * in which case the caller finishes at once. The runnable passed in runs after a save.
     */
    private boolean showUnsavedChangesDialog(final Runnable onClickNo) {
        if (dirty) {
            if (unsavedDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MDHoliayCardEditorActivity.this);
                builder.setMessage(AppResources.DialogTextId.DLG_TXT_HC_NOT_SAVE).setTitle(AppResources.DialogTextId.DLG_TITLE_UNSAVED_CHANGES)
                        .setNegativeButton(AppResources.DialogTextId.strDonotSave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler != null) {
                                    // The discard path restores the kept values into the cart item
                                    // and finishes without calling setResult, unlike the save and
                                    // not-dirty paths.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Restore the card's state from before editing
                                            if (cardItem == null)
                                                cardItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateID);
                                            if (cardItem != null) {
                                                if (photoItem != null)
                                                    cardItem.setPhotoItem(photoItem);
                                                if (editInfo != null)
                                                    cardItem.setEditInfo(editInfo);
                                                if (faceResult != null) {
                                                    cardItem.setTotalFace(faceResult.getTotalFace());
                                                    if (faceResult.getEyeCenter() != null) {
                                                        cardItem.setEyeCenterX(faceResult.getEyeCenter().x);
                                                        cardItem.setEyeCenterY(faceResult.getEyeCenter().y);
                                                    }
                                                    cardItem.setFaces(faceResult.getAllFaces());
                                                }
                                            }
                                            finish();
                                        }
                                    });
                                }
                            }
                        })
                        .setPositiveButton(AppResources.DialogTextId.TXT_SAVE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves, clears the flag, then posts the caller's runnable, which
                                // sets the result and finishes.
                                saveCurrent();
                                setDirty(false);
                                if (handler != null) {
                                    handler.post(onClickNo);
                                }
                            }
                        });

                unsavedDialog = builder.create();
            }

            // Prevents a second show when back is pressed again while the dialog is already
            // visible.
            if (!unsavedDialog.isShowing())
                unsavedDialog.show();

            return true;
        } else {
            return false;
        }
    }

    public interface PhotoEditedListener {
        void onPhotoEdited();
    }

    /**
     * Static, so it is shared across instances; saveCurrent notifies it after each save when it is
     * set.
     */
    private static PhotoEditedListener photoEditListener;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void release() {

    }

    @Override
    public void imageChanged(View view) {
        setDirty(true);
    }

    /**
     * Both lookups happen lazily because the fragment's touch view exists only after the image has
     * loaded. Edit info is written only when the item, the touch view and its mask helper are all
     * present. The listener notification and the clearing of the dirty flag happen even when
     * nothing was written.
     */
    public void saveCurrent() {
        if (cardItem == null)
            cardItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateID);
        if (imageTouchView == null)
            imageTouchView = editorFragment.getImageTouchView();
        if (cardItem != null&&imageTouchView!=null&&imageTouchView.getMaskHelper()!=null) {
            cardItem.setEditInfo(imageTouchView.getMaskHelper().getRelativeMeta());
        }
        if (photoEditListener != null) {
            photoEditListener.onPhotoEdited();
        }
        setDirty(false);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
        // An already added fragment is just shown; otherwise it replaces the content of
        // layout_fragment with fade animations in both directions.
        if (fragment.isAdded()) {
            ts.show(fragment);
        } else {
            ts.setCustomAnimations(AppResources.AnimResources.fade_in, AppResources.AnimResources.fade_out,AppResources.AnimResources.fade_in, AppResources.AnimResources.fade_out);
            ts.replace(AppResources.Id.layout_fragment, fragment);
        }
        try {
            // commitAllowingStateLoss lets the transaction go through even after state has been
            // saved. Any IllegalStateException from the commit is printed instead of crashing the
            // activity.
            ts.commitAllowingStateLoss();
        } catch (IllegalStateException ilse) {
            ilse.printStackTrace();
        }
    }
}
