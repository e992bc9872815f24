/*
 * Hosts a crop editor for one cart item at one print size: it loads the item's photo, fits it into
 * a print-shaped frame and lets the user pan, zoom, flip, rotate and gray-filter it, storing the
 * result on the item as edit info keyed by size type. Loading waits for the first layout pass,
 * then goes from refreshImage either to the universal image loader or, for Google Drive items, to
 * a cached file or a preview followed by a background full download, and every path ends in
 * applyBitmap, which builds the mask helper and places the frame, grid and warning overlays.
 * Gestures come back through imageChanged, which marks the screen dirty and re-checks the
 * low-resolution warning. Saving, leaving and switching size all pass through saveEdits or
 * confirmSaveBeforeLeaving, so a changed crop is either written to the item or dropped by the
 * user's choice. Static listeners carry finish and new-size changes to other screens and are
 * cleared on pause.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.selectsize.ItemQuantityListener;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItemAdder;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.edit.FrameView;
import com.zalrolix.fplib.workflow.edit.OverlayGridView;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives imageChanged callbacks from the ImageTouchView that holds the crop gestures.
 */
public class EditorActivity extends FBYActivity implements ImageTouchView.OnImageChangeListener {

    /**
     * Size type currently being edited; it changes when the user picks another size, and every
     * edit-info read and write uses it as the key.
     */
    private String sizeType;
    private ProgressDialog progressDialog;
    private OverlayGridView overlayGridView;
    private FrameLayout warningFrame;
    private View rootLayout;
    private View anchorView;
    private float borderWidth;

    private Button saveButton = null;
    private ImageButton filterButton;

    /**
     * True once the crop differs from what was last saved or loaded; decides whether leaving or
     * switching size asks to save first.
     */
    private boolean dirty = false;
    private Handler handler;

    /**
     * Decoded photo kept after the first load, so a size switch reuses it instead of loading
     * again.
     */
    private Bitmap bitmap;
    /**
     * Target decode size for the image loader, set to the screen's pixel size.
     */
    private ImageSize imageSize;

    /**
     * Kept as a field, so a choice made in an earlier opening of the other-size dialog still
     * counts when Set is pressed later.
     */
    private String selectedSizeTitle;
    private PrintCart manager = PrintCart.getInstance();
    private ImageTouchView imageTouchView;
    private ImageView imageView = null;
    private ActionBar actionBar;
    private TextView titleView;

    private PrintCart.CartItem item;
    private int itemIndex;

    private Toolbar toolbar;
    /**
     * Holds, in its single slot, the menu-key flag read in onCreate so onPause can put it back;
     * stays null if reading the flag failed.
     */
    private boolean[] permanentMenuKeyState;
    /**
     * Frame info snapshot; saveEdits and onPause act on it only while it is non-null.
     */
    private JSONObject photoFramesInfo;

    private AlertDialog confirmDialog;
    private AlertDialog otherSizeDialog;
    private AlertDialog changeFinishDialog;

    private AsyncTask<String, Void, Boolean> task = null;

    /**
     * Static, so it is shared by every instance; saveEdits notifies it after each save.
     */
    private static PhotoEditListener listener;

    //listener for quantity changes
    private static ItemQuantityListener quantityListener;
    //listener for new Item added to cart
    private static CartItemAdder cartItemAdder;

    private FrameView frameView;

    /**
     * Reads the item index and item ID from the intent extras, builds the toolbar, overlays and
     * touch view, and defers the first image load until layout has given the root view a size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        photoFramesInfo = null;
        progressDialog = new ProgressDialog(this);

        // A missing extras bundle or key falls back to index 0 instead of ending the screen.
        try {
            itemIndex = b.getInt("item");
        } catch (Exception e) {
            e.printStackTrace();
            itemIndex = 0;
        }

        // A failed lookup leaves item null; the screen ends only when the cart is empty, otherwise
        // it stays open and refreshImage later logs and skips loading.
        try {
            item = PrintCart.getInstance().getItemByItemID(b.getString("itemID"));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("test", "EditorActivity::getItemByItemID--->failed!");

            // item lookup failed: if the cart is empty, stop here
            if (manager.getItems().size() == 0)
            {
                // Return straight after finish so none of the view setup below runs.
                finish();

                return;
            }
        }

        Logger.d("test", "EditorActivity::customIndex = " + itemIndex);
        setContentView(R.layout.fp_new_editor_activity);
        //add toolbar
        setmToolbar(R.id.editor_actionbar);

        NavigationHelper.CommonSetActionbarIcon(this);

        sizeType = b.getString("size");
        handler = new Handler();
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Initialize action bar
            actionBar.setLogo(R.drawable.action_bar_butterfly);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

            saveButton = (Button) findViewById(R.id.editor_save_button);
            saveButton.setText(CountryLocale.getString(R.string.TXT_SAVE_CAPITAL));

            // Starts clean, which also disables and greys the save button.
            setDirty(false);
            if (saveButton != null) {
                // Save writes the crop, clears dirty and closes with RESULT_OK without asking.
                saveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (EditorActivity.this != null) {
                            saveEdits();
                            setDirty(false);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
            }

            findViewById(R.id.editor_bar_center_title).setVisibility(View.GONE);
            titleView = (TextView) findViewById(R.id.editor_bar_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(buildTitle(sizeType));
        }

        filterButton = (ImageButton)findViewById(R.id.menuGray);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 2 dp border in pixels, for example 2 × 3.0 = 6 px at density 3; used when the print
        // has no photo frame.
        borderWidth = 2 * metrics.density;
        imageSize = new ImageSize(metrics.widthPixels, metrics.heightPixels);

        rootLayout = findViewById(R.id.root_layout);
        frameView = (FrameView) findViewById(R.id.image_frame);
        overlayGridView = (OverlayGridView)findViewById(R.id.overlay);

        warningFrame = (FrameLayout)findViewById(R.id.warning_frame);
        // The warning button only explains low resolution in a dialog; the warning's visibility is
        // set by updateWarningVisibility.
        warningFrame.findViewById(R.id.warningButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
                String title = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                String msg = getResources().getString(R.string.low_resolution_message);
                builder.setTitle(title)
                       .setMessage(msg)
                       .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   });
                builder.show();
            }
        });

        // In the baseline variation of the SelectSizeAlerts test the warning button gets another
        // background.
        if(AorBTestHelper.sharedInstance().isVariationBaseline("SelectSizeAlerts")
                && warningFrame.findViewById(R.id.warningButton) != null) {
            warningFrame.findViewById(R.id.warningButton)
                .setBackground(ContextCompat.getDrawable(this, R.drawable.btn_low_resolution_warn_d));
        }

        imageTouchView = (ImageTouchView) findViewById(R.id.image);
        imageTouchView.setImageChangeListener(this);
        imageTouchView.setTouchListener(new ImageTouchView.OnImageGestureListener() {

            @Override
            public void onImageGestureChanged(boolean showGrid) {
                // The grid appears at once while a gesture is running and fades out over 500 ms
                // when it ends.
                if(showGrid) {
                    overlayGridView.animate().alpha(1f).setDuration(0).start();
                } else {
                    overlayGridView.animate().alpha(0f).setDuration(500).start();
                }
            }
        });
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        imageTouchView.setBackgroundColor(Color.BLACK);
        imageTouchView.addTouchSupport();

        // applyBitmap sizes the mask helper from rootLayout's width and height, so the first load
        // must wait until layout has measured it.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removed on the first callback so later layout passes do not reload the image.
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshImage();
            }
        };
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // Reads the private static menu-key flag of ViewConfiguration, saves it and forces it to
        // false for this screen; any failure is ignored and leaves permanentMenuKeyState null, so
        // onPause restores nothing.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                boolean hasMenuKey = menuKeyField.getBoolean(config);
                menuKeyField.setBoolean(config, false);
                this.permanentMenuKeyState = new boolean[1];
                this.permanentMenuKeyState[0] = hasMenuKey;
            }
        } catch (Exception ex) {
            //Ignore
        }

        //toolbar
        toolbar = (Toolbar) findViewById(R.id.editor_toolbar);
        toolbar.inflateMenu(R.menu.fp_editor_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // With unsaved edits the size list opens only after the save prompt is
                    // answered; otherwise it opens at once.
                    case R.id.menuOtherSize: {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showOtherSizeMenu(anchorView);
                            }
                        };

                        if (!confirmSaveBeforeLeaving(runnable))
                        {
                            //No need to save
                            showOtherSizeMenu(anchorView);
                        }

                        break;
                    }
                    // Every other toolbar item is handed to the shared navigation helper.
                    default: {
                        NavigationHelper.CommangMenuOperation(EditorActivity.this, EditorActivity.this, 0, item);
                    }
                }

                return true;
            }
        });

        // Shows or hides the low-resolution warning 300 ms after setup, using the item's saved
        // edit info for the starting size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateWarningVisibility(sizeType, item, null);
            }
        }, 300);
    }

    /**
     * Callbacks fired by saveEdits: onPhotoEdited after each save and onAllPrintsFrameChanged only
     * after frame info has been saved.
     */
    public interface PhotoEditListener {
        public void onPhotoEdited();
        public void onAllPrintsFrameChanged();
    }

    /**
     * Joins the crop title prefix, a space and the short title of the given size type.
     */
    private String buildTitle(String sizeType) {
        return getString(R.string.crop_title_prefix) + " " + SizeTypeController.sharedController().getSizeTypeShortTitle(sizeType);
    }

    /**
     * INVISIBLE rather than GONE, so the warning layout keeps its space when hidden.
     */
    private void updateWarningVisibility(String sizeType, PrintCart.CartItem item, PhotoEditHelperBase.ImageMeta configMeta) {
        boolean visible = isLowResolution(sizeType, item, configMeta);
        ViewGroup layout = (ViewGroup)warningFrame.findViewById(R.id.lowresolution_warning_Layout);
        if (layout != null) {
            layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Compares the photo's pixel size with the size the print needs, scaled by zoom; any
     * exception, such as a null item or an unparsable size type, is reported and answers false.
     */
    private boolean isLowResolution(String sizeType, PrintCart.CartItem item, PhotoEditHelperBase.ImageMeta configMeta) {
        try {
            // Dropbox photos never show the warning, whatever their size.
            if (item.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }
            // Rules out an empty size type before it is parsed.
            if (sizeType.isEmpty()) {
                return false;
            }

            PhotoEditHelperBase.ImageMeta meta;
            if (configMeta != null) {
                meta = configMeta;
            } else {
                // Without live gesture data the saved edit info for this size is used; with
                // neither, zoom 1 and no rotation are assumed.
                meta = item.getEditInfo(sizeType);
            }
            float zoomRatio = 1;
            boolean rotated = false;
            if (meta != null) {
                // A rotation counts only when it differs from 0 by at least 0.01.
                rotated = !(Math.abs(meta.rotate - 0.0f) < 0.01f);
                zoomRatio = meta.zoom;
            }

            int originalWidth = item.getImageWidth();
            int originalHeight = item.getImageHeight();
            // Unknown (zero) or negative photo dimensions and sizes with no ordered copies show no
            // warning.
            if (originalWidth == 0 || originalHeight == 0) {
                return false; // do not show icon
            }
            if (originalWidth < 1 || originalHeight < 1) {
                return false;
            }
            if (item.getQuantity(sizeType) <= 0) {
                return false;
            }

            // Short and long photo sides are compared with the print's width and height, so the
            // photo's orientation does not matter.
            int w = Math.min(originalWidth, originalHeight); // short side
            int h = Math.max(originalWidth, originalHeight); // long side

            SizeTypeController.SizeTypeDescription stdsize = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);

            // Drops everything up to the first underscore; only the local parameter changes, and
            // the sizeType field keeps its value.
            if (sizeType.contains("_")) {
                sizeType = sizeType.substring(sizeType.indexOf("_") + 1);
            }

            // Expects the rest to read as width, "x", height; for example "p_4x6" gives 4 and 6,
            // and text without "x" throws and falls to the catch.
            int tempStdWidth = Integer.valueOf(sizeType.substring(0, sizeType.indexOf("x")));
            int tempStdHeight = Integer.valueOf(sizeType.substring(sizeType.indexOf("x") + 1, sizeType.length()));

            // Required pixels are print units times resolution times zoom; with 4x6, resolution
            // 300 and zoom 1 that is 1200 × 1800.
            int stdW = (int)(tempStdWidth * stdsize.resolution * zoomRatio);
            int stdH = (int)(tempStdHeight * stdsize.resolution * zoomRatio);
            // A square photo at zoom about 1 is judged only on its short side against the required
            // width.
            if (item.getImageWidth() == item.getImageHeight() && Math.abs(zoomRatio - 1.0) < 0.01 ) {
                return (w < stdW); // zoomRatio is always equal 1
            } else {
                // Unrotated, either side too small triggers the warning: a 1000 × 1500 photo
                // against 1200 × 1800 fails because 1000 < 1200.
                if (!rotated) {
                    return (w < stdW || h < stdH);
                } else {
                    // When rotated, only the short side is checked, and against the required
                    // height.
                    return (w < stdH);
                }
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        return false;
    }

    /**
     * Set by another screen before opening the editor; onPause clears it, so it must be set again
     * for later changes to be reported.
     */
    public static void setQuantityListener(ItemQuantityListener listener) {
        quantityListener = listener;
    }

    /**
     * Also cleared in onPause, like the quantity listener.
     */
    public static void setItemNewSizeListener(CartItemAdder listener) {
        cartItemAdder = listener;
    }

    /**
     * Builds the finish dialog once and shows the same instance on later calls, so its list keeps
     * the last checked row; Glossy is checked at first.
     */
    public void showChangeFinishMenu(View anchorView) {

        if (changeFinishDialog == null) {
            changeFinishDialog = new AlertDialog.Builder(EditorActivity.this).setTitle(
                    R.string.strChangeFinish)
                    .setSingleChoiceItems(new CharSequence[] { "Glossy", "Matte" }, 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setPositiveButton(R.string.TXT_SET, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Row 0 maps to the glossy finish and any other row to matte.
                            int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (quantityListener != null) {
                                // Reports the item's current quantity together with the new finish
                                // before the item itself is updated.
                                quantityListener.setItemQuantity(sizeType, item.getQuantity(sizeType),
                                        checked == 0 ? PrintCart.FINISH_GLOSSY : PrintCart.FINISH_MATTE, itemIndex, item.getUseQuantityRecord());
                            }
                            item.setFinish(sizeType, checked == 0 ? PrintCart.FINISH_GLOSSY : PrintCart.FINISH_MATTE);

                            // Both Set and Cancel leave through onBackPressed, which may still ask
                            // to save crop edits.
                            onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }).create();
        }

        changeFinishDialog.show();
    }

    /**
     * Lists the visible standard size titles for the item's square or non-square shape, minus the
     * current size, with nothing preselected.
     */
    public void showOtherSizeMenu(View anchorView) {

        boolean isSquare = item.isSquare();
        int selectedIndex = -1;
        List<String> items = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(isSquare);
        items.remove(SizeTypeController.sharedController().getSizeTypeStandardTitle(sizeType));
        final String[] sizeTypes = new String[items.size()];
        items.toArray(sizeTypes);

        otherSizeDialog = new AlertDialog.Builder(EditorActivity.this)
                .setTitle(R.string.strOtherSize)
                .setSingleChoiceItems(sizeTypes, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // Only stores the choice; nothing changes until Set is pressed.
                        selectedSizeTitle = sizeTypes[index];
                    }
                })
                .setPositiveButton(R.string.TXT_SET, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Set with no choice made simply closes the dialog.
                        if (selectedSizeTitle == null) {
                            return;
                        }

                        final String sizeType = SizeTypeController.sharedController().getSizeTypeByStandardTitle(selectedSizeTitle);

                        // A size already on the item is opened for editing right away and starts
                        // clean; a new size first needs the add-size confirmation.
                        if (item.hasSize(sizeType)) {
                            titleView.setText(buildTitle(sizeType));

                            EditorActivity.this.sizeType = sizeType;

                            refreshImage();
                            setDirty(false);
                        } else {
                            showAddSizeDialog(sizeType);
                        }
                    }
                })
                .setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        otherSizeDialog.show();

    }

    /**
     * Asks whether to add a size the item does not have yet; only Yes switches the editor to it
     * and reports it to the cart.
     */
    private void showAddSizeDialog(final String sizeType) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
        String title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE), SizeTypeController.sharedController().getSizeTypeShortTitle(sizeType));
        String msg =  getString(R.string.DLG_TEXT_ADD_SIZE);

        // The price shown for wallet sizes is four times the single price, matching the quantity
        // of 4 they are added with.
        String formatedPrice = CountryLocale.getRegionPrice(SizeTypeController.isWalletType(sizeType) ? AppConfig.getSinglePrice(sizeType) * 4 : AppConfig.getSinglePrice(sizeType));
        msg = String.format(msg, SizeTypeController.sharedController().getSizeTypeShortTitle(sizeType), formatedPrice);

        // FR only: easel sizes use their own texts
        if (CountryLocale.isFR() && SizeTypeController.isEaselType(sizeType)) {
            title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE_EASEL), SizeTypeController.sharedController().getSizeTypeSizeDescription(sizeType));
            msg = String.format(getString(R.string.DLG_TEXT_ADD_SIZE_EASEL), SizeTypeController.sharedController().getSizeTypeSizeDescription(sizeType), formatedPrice);
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The editor switches to the new size before the cart is told, so refreshImage
                // already uses it.
                EditorActivity.this.sizeType = sizeType;
                titleView.setText(buildTitle(EditorActivity.this.sizeType));

                refreshImage();
                setDirty(false);
                if (cartItemAdder != null) {
                    // Small size types start glossy and all others matte; wallet sizes are added
                    // with quantity 4 and others with 1.
                    String finish = SizeTypeController.sharedController().getSmallSizeTypes().contains(sizeType) ? PrintCart.FINISH_GLOSSY : PrintCart.FINISH_MATTE;
                    //qty of wallet type is 4
                    cartItemAdder.addItemNewSize(EditorActivity.this.sizeType, SizeTypeController.isWalletType(sizeType) ? 4 : 1, finish, itemIndex, item.getUseQuantityRecord());
                }
            }
        };

        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.TXT_YES, listener)
                .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * The home button takes the same path as the back key; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Ask user if s/he needs to save the edit/sized settings
     * so that we don't lose them
     */
    private boolean confirmSaveBeforeLeaving(final Runnable action) {

        // Returns true only when the save prompt was shown; the caller then leaves the action to
        // the prompt and runs it itself when false.
        boolean continueNeeded = false;
        if (dirty) {
            continueNeeded = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.strSaveEdit)
                    .setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            if (handler != null) {
                                // Either answer runs the action through the handler after the
                                // dialog's click; closing the prompt without a button runs
                                // nothing.
                                handler.post(action);
                            }
                        }
                    })
                    .setPositiveButton(R.string.BTN_SAVE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveEdits();
                            setDirty(false);

                            if (handler != null) {
                                handler.post(action);
                            }
                        }
                    });
            confirmDialog = builder.create();
            confirmDialog.show();
        }

        return continueNeeded;
    }

    /**
     * Closes with RESULT_OK whether or not the edits were saved.
     */
    @Override
    public void onBackPressed() {

        if (!confirmSaveBeforeLeaving(new Runnable(){

            @Override
            public void run() {

                setResult(RESULT_OK);
                finish();
            }
        }))
        {
            //No need to save
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release() {

    }

    /**
     * Menu state is refreshed first; a bitmap already loaded is reapplied with the saved meta for
     * the current size, otherwise the image is loaded, asynchronously.
     */
    private void refreshImage() {
        invalidateOptionsMenu();

        if (bitmap != null) {
            applyBitmap(bitmap, null);
        } else {
            final ImageLoader loader = ImageLoader.getInstance();

            String uri = null;
            if (item == null) {
                Logger.e(EditorActivity.class.getSimpleName(), "refresh--->item is null!");
                return;
            }

            // Google Drive items go through a local file cache; every other source loads its
            // preview URI directly.
            if (item.getSource() == Source.GoogleDrive) {
                loadGDriveImage();
            } else {

                uri = item.getPreview();
                loadImage2(uri, loader);
            }
        }

        // Re-checks the warning 300 ms later, because the size type or edit info may have just
        // changed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateWarningVisibility(sizeType, item, null);
            }
        }, 300);
    }

    /**
     * Loads the URI at screen size and, on success, keeps the bitmap and applies it; failures are
     * ignored and leave the previous image.
     */
    private void loadImage2(String uri, final ImageLoader loader) {
        // Local file URIs skip the disk cache; all others are cached on disk.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .cacheOnDisk(uri.startsWith("file:") ? false : true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();

        Uri u = Uri.parse(uri);
        loader.loadImage(uri, imageSize, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // Replaces the stored bitmap, so a full download that follows a preview becomes
                // the image later size switches use.
                bitmap = loadedImage;

                //get the configuration before cut box changed
                PhotoEditHelperBase.ImageMeta oldMeta = null;
                // The current relative crop is read before applyBitmap builds a new mask helper,
                // so a sharper image that arrives later keeps the user's crop; on the first load
                // there is no helper yet and the saved meta is used.
                if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
                    oldMeta = imageTouchView.getMaskHelper().getRelativeMeta();
                }

                applyBitmap(bitmap, oldMeta);
            }
        });
    }

    /**
     * Shows the bitmap and rebuilds the crop frame: it orients the cut size to the photo, picks
     * the crop meta, styles the frame view and lays the grid and warning overlays over the frame.
     */
    private void applyBitmap(Bitmap bitmap, PhotoEditHelperBase.ImageMeta configMeta) {

        imageTouchView.setImageBitmap(bitmap);
        SizeTypeController.SizeTypeDescription maskRect = SizeTypeController.sharedController().findSizeTypeDescription(sizeType);
        float cutWidth = maskRect.width;
        float cutHeight = maskRect.height;

        // An almost-square photo in a non-wallet size is always given a landscape cut; otherwise
        // the cut is turned to match the photo, so a 4 × 6 cut on a 1500 × 1000 photo becomes 6 ×
        // 4.
        if (!SizeTypeController.isWalletType(maskRect.sizeType) &&
            FrameFitPhotoEditHelper.isAlmostSquareBitmap(bitmap) && cutWidth < cutHeight) {
            float tempWidth = cutHeight;
            cutHeight = cutWidth;
            cutWidth = tempWidth;
        } else if (bitmap.getWidth() > bitmap.getHeight() && cutWidth < cutHeight) {
            float tempWidth = cutHeight;
            cutHeight = cutWidth;
            cutWidth = tempWidth;
        } else if (bitmap.getWidth() < bitmap.getHeight() && cutWidth > cutHeight) {
            float tempWidth = cutHeight;
            cutHeight = cutWidth;
            cutWidth = tempWidth;
        }

        // Leaves 32 units of bleed on every side of the frame.
        final int offset = 32;
        RectF bleeding = new RectF(offset, offset, offset, offset);

        FrameFitPhotoEditHelper maskHelper = new FrameFitPhotoEditHelper();
        maskHelper.setViewSize(new SizeF(rootLayout.getWidth(), rootLayout.getHeight()));
        maskHelper.setBleeding(bleeding);
        maskHelper.setFrameSize(new SizeF(cutWidth, cutHeight));
        maskHelper.setSizeType(maskRect.sizeType);
        maskHelper.setBitmap(new PhotoEditHelperBase.BitmapObject(null, bitmap.getWidth(), bitmap.getHeight()));

        maskHelper.initFaceInfo(item);
        //init configuration
        if (configMeta == null) {
            // Priority is the given meta, then the saved edit info for this size, then a fresh
            // reset meta.
            PhotoEditHelperBase.ImageMeta oldConfigMeta = item.getEditInfo(sizeType);
            if (oldConfigMeta == null) {
                maskHelper.ResetMeta();
            } else {
                maskHelper.setRelativeMeta(oldConfigMeta);
            }
        } else {
            maskHelper.setRelativeMeta(configMeta);
        }

        frameView.setContentRect(maskHelper.getOriginalEdgeRect());

        // With a photo frame the border width comes from the helper and uses its default colour;
        // otherwise the 2 dp white border is used.
        if (maskHelper.hasPhotoFrame()) {
            maskHelper.setPhotoFrame(true);
            frameView.setHasPhotoFrameFlag(true);
            frameView.setBorderWidth(maskHelper.getFrameInPoint());
            frameView.setBorderColor(FrameFitPhotoEditHelper.defaultFrameColor);
        } else {
            maskHelper.setPhotoFrame(false);
            frameView.setHasPhotoFrameFlag(false);
            frameView.setBorderWidth(borderWidth);
            frameView.setBorderColor(Color.argb(255, 255, 255, 255));
        }
        frameView.setMaskColor(Color.argb(128, 0, 0, 0));

        // Easel bleed applies only in the US, UK and IE locales, each with its own factor; for
        // example an edge width of 400, factor 0.25 and cut width 5 give 400 × 0.25 / 2 / 5 = 10.
        if (SizeTypeController.isEaselType(maskRect.sizeType)) {
            if (CountryLocale.isUS()) {
                float visibleRatio = maskHelper.getEdgeRect().width() * 0.25f / 2 / cutWidth;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(visibleRatio);
            } else if (CountryLocale.isUK() || CountryLocale.isIE()) {
                float visibleRatio = maskHelper.getEdgeRect().width() * 0.236f / 2 / cutWidth;
                frameView.setNeedEaselBleeding(true);
                frameView.setEaselBleeding(visibleRatio);
            } else {
                frameView.setNeedEaselBleeding(false);
            }
        } else {
            frameView.setNeedEaselBleeding(false);
        }
        frameView.preProcessAfterInit();
        frameView.invalidate();

        // The frame rect is read only after preProcessAfterInit, and the grid and warning overlays
        // are sized and placed to cover exactly that rect.
        RectF rcFrame = frameView.getFrameRect();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)rcFrame.width(), (int)rcFrame.height());
        params.leftMargin = (int)rcFrame.left;
        params.topMargin = (int)rcFrame.top;
        params.gravity = Gravity.TOP | Gravity.LEFT;

        overlayGridView.setLayoutParams(params);
        overlayGridView.bringToFront();
        overlayGridView.invalidate();

        warningFrame.setLayoutParams(params);

        // The helper goes to the touch view last, after the frame is set up; the filter button
        // then shows the colour icon while gray is active and the B&W icon otherwise.
        imageTouchView.setInitialMaskHelper(maskHelper);
        if (maskHelper.getCurrentMeta() != null
                && maskHelper.getCurrentMeta().filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
            filterButton.setImageResource(R.drawable.ic_action_filter_color);
        }
        else {
            filterButton.setImageResource(R.drawable.ic_action_filter_bw);
        }
    }

    /**
     * Limits the crop so the frame shows no blank area before storing it as this size's edit info;
     * listeners are notified even when there was nothing to store.
     */
    private void saveEdits() {
        if (item != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            imageTouchView.getMaskHelper().applyNoBlankLimit();
            item.setEditInfo(sizeType, imageTouchView.getMaskHelper().getRelativeMeta());
        }

        if (listener != null) {
            listener.onPhotoEdited();
        }

        // Only while a frame info snapshot is held: saves the cart's current frame info, drops the
        // snapshot and tells the listener.
        if (photoFramesInfo != null) {
            photoFramesInfo = PrintCart.getInstance().getPhotoFramesInfo();
            PrintCart.getInstance().savePhotoFramesInfo(photoFramesInfo);
            photoFramesInfo = null;

            if (listener != null) {
                listener.onAllPrintsFrameChanged();
            }
        }
    }

    /**
     * Locks the screen to portrait on any configuration change; errors are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            // keep the editor in portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    /**
     * Undoes what this screen changed on shared state: the menu-key flag, held frame info, any
     * running Drive download and the static listeners.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // restore the permanent menu key flag changed in onCreate
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            // Restores only when onCreate managed to save the original value.
            if (menuKeyField != null && this.permanentMenuKeyState != null && this.permanentMenuKeyState.length > 0) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, this.permanentMenuKeyState[0]);
            }

            if (photoFramesInfo != null) {
                PrintCart.getInstance().loadPhotoFramesInfo(photoFramesInfo);
            }
        } catch (Exception ex) {
            //Ignore
        }

        if (gDriveDownloadTask != null) {
            gDriveDownloadTask.cancel(true);
        }

        quantityListener = null;
        cartItemAdder = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Editor");
    }

    /**
     * Called by the touch view after a gesture; the live crop meta is used for the warning so the
     * zoom being applied is taken into account.
     */
    @Override
    public void imageChanged(View v) {

        setDirty(true);

        if (item != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
            updateWarningVisibility(sizeType, item, imageTouchView.getMaskHelper().getRelativeMeta());
        }
    }

    /**
     * Keeps the flag and the save button's state in step.
     */
    private void setDirty(boolean isDirty) {

        try {
            dirty = isDirty;
            updateSaveButton(dirty);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enabled in white when there are unsaved edits, disabled in the disabled-colour otherwise.
     */
    private void updateSaveButton(boolean needSaving) {
        if (needSaving) {
            if (saveButton != null) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            }
        } else {
            if (saveButton != null) {
                saveButton.setEnabled(false);
                saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
            }
        }
    }

    /**
     * Flip, rotate and filter do nothing until a bitmap has loaded; each one marks the screen
     * dirty.
     */
    public void editorOnClick(View v) {
        switch (v.getId()) {
            case R.id.menuFlip:
                if (imageTouchView != null && bitmap != null) {
                    imageTouchView.flipBitmapH();
                    setDirty(true);
                }

                break;

            case R.id.menuRotate:
                if (imageTouchView != null && bitmap != null) {
                    imageTouchView.rotateCCW90();
                    setDirty(true);
                }

                break;

            case R.id.menuGray:
                if (imageTouchView != null && bitmap != null) {
                    // The icon is read from the meta after toggling, so it always shows the effect
                    // the next tap would switch to.
                    imageTouchView.filterEffectBitmap();
                    //Change the icon Color/B&W base on the mask state
                    FrameFitPhotoEditHelper maskHelper = imageTouchView.getMaskHelper();
                    if (maskHelper != null && maskHelper.getCurrentMeta() != null
                            && maskHelper.getCurrentMeta().filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
                        filterButton.setImageResource(R.drawable.ic_action_filter_color);
                    }
                    else {
                        filterButton.setImageResource(R.drawable.ic_action_filter_bw);
                    }
                    setDirty(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The same URI always maps to the same file under the cache's gdrive folder, so a finished
     * download is found again on later visits.
     */
    private String getGDriveCachePath(String uri) {
        String cacheDir = String.format("%s/%s", StorageUtils.getCacheDirectory(this.getApplicationContext()).getAbsolutePath(), "gdrive");
        return cacheDir + File.separator + HashUtils.getStringHash(uri) + ".jpg";
    }

    /**
     * A cached full file is loaded directly; otherwise the preview is shown first and the full
     * file is downloaded in the background once the preview has loaded.
     */
    private void loadGDriveImage() {
        String cachePath = getGDriveCachePath(item.getUri());

        if (new File(cachePath).exists()) {
            String uri = Scheme.FILE.wrap(cachePath);
            loadImage2(uri, ImageLoader.getInstance());
        } else {
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();

            ImageLoader.getInstance().loadImage(item.getPreview(), imageSize, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    bitmap = loadedImage;
                    applyBitmap(bitmap, null);

                    // A download started for an earlier preview load is cancelled so only one
                    // runs.
                    if (gDriveDownloadTask != null) {
                        gDriveDownloadTask.cancel(true);
                    }
                    gDriveDownloadTask = new DownloadImageTask();
                    AsyncTaskExecutor.execute(gDriveDownloadTask, item.getUri());
                }
            });
        }
    }

    /**
     * Downloads a Google Drive file into the cache and returns its local path, or null after three
     * failed tries.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];

            // A cache file that already exists is returned without downloading.
            if (url != null) {
                String cacheDir = String.format("%s/%s", StorageUtils.getCacheDirectory(EditorActivity.this.getApplicationContext()).getAbsolutePath(), "gdrive");
                String cachePath = getGDriveCachePath(url);
                if (new File(cachePath).exists()) {
                    return cachePath;
                }
                new File(cacheDir).mkdirs();

                // Up to 3 attempts; an IOException or a failed pull moves on to the next try.
                for (int i = 0; i < 3; i++) {
                    try {
                        // Downloads into a temp file in the cache folder, so the final cache name
                        // only appears once a download has succeeded.
                        File destTemp = File.createTempFile("source", ".jpg", new File(cacheDir));
                        boolean ok = HttpHelper.pull(url, destTemp.getAbsolutePath());
                        if (ok) {
                            File cache = new File(cachePath);
                            // If the rename fails the temp file is used instead, so the image
                            // still loads but is not found by path next time.
                            boolean success = destTemp.renameTo(cache);
                            if (success) {
                                return cachePath;
                            } else {
                                return destTemp.getAbsolutePath();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String downloadPath) {
            // A successful download replaces the preview through loadImage2, which keeps the
            // current crop; null changes nothing.
            if (downloadPath != null) {
                String uri = Scheme.FILE.wrap(downloadPath);
                loadImage2(uri, ImageLoader.getInstance());
            }
            super.onPostExecute(downloadPath);
        }
    }

    /**
     * Set when a download starts; onPause and a newer preview load cancel it through this
     * reference.
     */
    private DownloadImageTask gDriveDownloadTask = null;
}
