/*
 * Runs the photo book designer screen, keeping its book view, its page editor, a stack of bottom
 * menus and the action bar icon in step. The book view and the common menu are set up in onCreate
 * and onPostCreate. Opening a page pops the common menu and pushes the edit menu, and closing the
 * editor clears the whole stack and puts the common menu back. Back and Done walk this state from
 * the innermost sub-menu outwards, then save the book and finish. Results of screens started for a
 * result are passed on to whichever fragment is on screen. A shared-preferences flag decides
 * whether the tutorial layer appears.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDLocalBroadCastReceiver;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorAndPatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCoverColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDPageThemePatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.changelayout.LayoutPageProvider;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo book designer. It shows the book (PhotoBookFragment) with the common menu under it;
 * tapping a page opens the page editor (WDEditPageFragment) over the book with the edit menus.
 * Results of the screens the fragments start go back to the fragment on screen. Checkout checks
 * the front cover first and then opens the size choice.
 */
public class WDDesignPhotoBookActivity extends FBYDrawerBaseActivity {

    private static final String TAG = WDDesignPhotoBookActivity.class.getSimpleName();
    /**
     * Preferences file and key for the tutorial flag; every read and write of the flag goes
     * through this pair.
     */
    private static final String PREFS = "design_photobook";
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";

    // Menu types kept by the menu manager.
    public static final int MENU_COMMON = 0;
    /**
     * Each constant is compared against the menu manager's current type, so the values must stay
     * distinct and must differ from -1, which the code treats as an empty stack.
     */
    public static final int MENU_EDIT_PHOTO = 1;
    public static final int MENU_BACKGROUND = 2;
    public static final int MENU_EDIT = 3;
    public static final int MENU_COVER_COLOR = 4;
    public static final int MENU_THEME_PATTERN = 5;

    /**
     * Shared by the foil-cover request from onCreate and the cover request from the photo picker;
     * foilCoverRequested tells them apart when the result comes back.
     */
    private static final int REQUEST_SELECT_COVER = 1006;

    /** True while the add/remove pages screen started from the book is open. */
    public static boolean isAddRemovePageShown = false;

    private PhotoBookFragment photoBookFragment;
    /**
     * Set only while the page editor is attached, and cleared when it closes; menus created
     * afterwards take this reference as their listener or owner.
     */
    private WDEditPageFragment editPageFragment;
    private final MenuViewManager menuManager = new MenuViewManager();
    private WDCommonMenuView commonMenuView;
    private WDEditMenuView editMenuView;
    private WDEditPhotoMenuView editPhotoMenuView;
    private WDBackgroundColorAndPatternMenuView backgroundMenuView;

    private String previousScreen;
    /**
     * True from showEditPageFragment until dismissEditPageFragment. It decides back handling, the
     * target of activity results and whether setDirty switches to the OK icon.
     */
    private boolean editFragmentShown = false;
    /**
     * Read through isNeedShowOK after invalidateOptionsMenu; true only while the OK drawable
     * replaces the back arrow.
     */
    private boolean needShowOK = false;
    private boolean dirty = false;
    /**
     * Set just before the foil-only cover screen starts and cleared by the first matching result,
     * so only that one result gets tagged.
     */
    private boolean foilCoverRequested = false;
    private View tutorialLayer;

    @Override
    protected void setContentView() {
        setContentView(R.layout.wd_activity_designphotobook);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the field is already set by the time the base class's own
        // setup runs.
        previousScreen = getIntent().getStringExtra("designphotobook_previous_screen");
        super.onCreate(savedInstanceState);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        // There is nothing to design without a current book, so the activity closes at once; every
        // later field stays null, which the null checks below allow for.
        if (book == null) {
            Logger.e(TAG, "onCreate: no current photo book");
            finish();
            return;
        }
        // Gives the undo manager the book being edited before any change can be made to it.
        PhotoBookUndoManager.INSTANCE.initBook(book);
        tutorialLayer = findViewById(R.id.tutorial_layer);
        if (tutorialLayer != null) {
            tutorialLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTutorial();
                }
            });
        }

        photoBookFragment = new PhotoBookFragment();
        // The common menu gets variant 1 for a social book and 0 otherwise. It is wired to the
        // fragment in both directions before the fragment is added.
        commonMenuView = WDCommonMenuView.createInstance(this, book.isSocialBook() ? 1 : 0);
        commonMenuView.setPhotoBookFragmentObj(photoBookFragment);
        photoBookFragment.setCommonMenuView(commonMenuView);
        // commitNow adds the fragment synchronously, so it is attached before onPostCreate pushes
        // the menu and before any foil-cover result can be routed to it.
        getSupportFragmentManager().beginTransaction().add(R.id.container, photoBookFragment).commitNow();

        // A caller can ask to go straight to the foil cover choice; the designer stays underneath
        // that screen.
        if (getIntent().getBooleanExtra("isOnlyShowFoilCover", false)) {
            openFoilCoverSelection();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The book's view is made when the activity starts; the menu goes over it.
        showCommonMenu(true, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The book changed under the designer, for example when one of its layouts was deleted.
        if (intent.getBooleanExtra("isBackCausedByLayoutDeleted", false) && photoBookFragment != null) {
            if (editFragmentShown) {
                dismissEditPageFragment(-1);
            }
            // Redraws the whole book, because any page may have lost its layout.
            photoBookFragment.doUIRefresh(true);
        }
    }

    /**
     * Opens cover selection for page 0 with every template, limited to foil covers by the extra.
     */
    private void openFoilCoverSelection() {
        foilCoverRequested = true;
        Intent intent = new Intent(this, WDSelectCoverActivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("page_index", 0);
        intent.putExtra("isOnlyShowFoilCover", true);
        intent.putExtra("coverTemplateListMode", LayoutPageProvider.TemplateFilter.All);
        startActivityForResult(intent, REQUEST_SELECT_COVER);
        overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    // ---------------------------------------------------------------- action bar

    public boolean isNeedShowBack() {
        // A back arrow is needed inside the page editor, or when the caller named a previous
        // screen. An empty or missing extra counts as none.
        return editFragmentShown || !TextUtils.isEmpty(previousScreen);
    }

    public boolean isNeedShowOK() {
        return needShowOK;
    }

    public void showHomeAsUp() {
        needShowOK = false;
        // Both icon methods hide the drawer button, disable the drawer and rebuild the options
        // menu so the new icon and the needShowOK flag take effect together.
        setHomeAsUp(R.drawable.ic_action_arrow_left, false);
        hideDrawerButton();
        invalidateOptionsMenu();
    }

    public void showHomeAsOK() {
        needShowOK = true;
        setHomeAsUp(R.drawable.headeractionbar_btn_ok, false);
        hideDrawerButton();
        invalidateOptionsMenu();
    }

    private void hideDrawerButton() {
        View drawerIconView = findViewById(R.id.drawer_icon);
        if (drawerIconView != null) {
            drawerIconView.setVisibility(View.GONE);
        }
        setDrawerEnabled(false);
    }

    // ---------------------------------------------------------------- edit page

    public void showEditPageFragment(WDEditPageFragment.EditPageState state) {
        // A null state or a finishing activity opens nothing; the editor flag stays false.
        if (state == null || isFinishing()) {
            return;
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        Bundle args = new Bundle();
        args.putInt("page_index", state.index);
        // A non-null tag makes the editor open caption editing on the slot with that name.
        if (state.tag != null) {
            args.putBoolean("auto_show_edit_caption", true);
            args.putString("auto_show_slot_name", state.tag);
        }
        editPageFragment = new WDEditPageFragment();
        editPageFragment.setArguments(args);
        // The book's current page is moved to the opened page before the editor is attached.
        if (book != null) {
            book.setCurrentPageIndex(state.index);
        }
        rememberLastClickedPageIndex(state.index);
        editFragmentShown = true;
        findViewById(R.id.container_edit_page).setVisibility(View.VISIBLE);
        // Committed synchronously and allowing state loss, so the fragment exists before the edit
        // menu is given it as its owner below.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_edit_page, editPageFragment)
                .commitNowAllowingStateLoss();
        // The common menu is popped first so that the edit menu becomes the top of the stack. If
        // the book is null, showEditMenu gets no page and pushes nothing.
        showCommonMenu(false, null);
        showEditMenu(true, book != null ? book.getPage(state.index) : null);
        showHomeAsUp();
    }

    /**
     * Closes the page editor; a page index of 0 or more refreshes the book at that page.
     */
    public void dismissEditPageFragment(int pageIndex) {
        // Calling this twice, or with no editor open, does nothing.
        if (!editFragmentShown) {
            return;
        }
        editFragmentShown = false;
        // Emptying the stack makes the current type -1, so showCommonMenu below is sure to push
        // the common menu.
        menuManager.clearAllMenuView();
        if (editPageFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(editPageFragment).commitAllowingStateLoss();
            editPageFragment = null;
        }
        // The edit and photo menus are dropped so the next editor builds them anew around its own
        // fragment.
        editMenuView = null;
        editPhotoMenuView = null;
        findViewById(R.id.container_edit_page).setVisibility(View.GONE);
        needShowOK = false;
        showCommonMenu(true, null);
        if (photoBookFragment != null) {
            if (pageIndex >= 0) {
                // Page indices are turned into the book's position: 0 gives 0, 1 and 2 give 1, 3
                // and 4 give 2. Each later pair of pages therefore shares one position. A negative
                // index refreshes without a position.
                photoBookFragment.doUIRefresh(pageIndex / 2 + pageIndex % 2, true);
            } else {
                photoBookFragment.doUIRefresh(true);
            }
        }
        refreshActionBar(true);
        invalidateOptionsMenu();
    }

    public boolean isEditFragmentShown() {
        return editFragmentShown;
    }

    // ---------------------------------------------------------------- menus

    public MenuViewManager getMenuManager() {
        return menuManager;
    }

    /**
     * The second parameter is never read.
     */
    public void showCommonMenu(boolean show, Object unused) {
        if (commonMenuView == null) {
            return;
        }
        if (show) {
            // The book's menu bar shows when no menu is up or it is back on top; a sub-menu
            // opened over it (the background colours) stays up.
            int current = menuManager.getCurMenuType();
            // Example: with the background menu (2) on top, nothing is pushed; with an empty stack
            // (-1) or the common menu (0) on top, the common menu is pushed.
            if (current != -1 && current != MENU_COMMON) {
                return;
            }
            MenuViewManager.MenuConfig config = new MenuViewManager.MenuConfig();
            config.setType(MENU_COMMON);
            config.setMenuView(commonMenuView);
            menuManager.pushMenuView(this, config);
        } else if (menuManager.getCurMenuType() == MENU_COMMON) {
            menuManager.popMenuView(this);
        }
    }

    public void showBackgroundcolorMenu(boolean show) {
        if (show) {
            if (backgroundMenuView == null) {
                // Created once and reused; the colour listener is set again on each show so it
                // always points at the current book fragment.
                backgroundMenuView = WDBackgroundColorAndPatternMenuView.createInstance(this, true);
            }
            backgroundMenuView.setOnColorSelectedListener(photoBookFragment);
            MenuViewManager.MenuConfig config = new MenuViewManager.MenuConfig();
            config.setType(MENU_BACKGROUND);
            config.setMenuView(backgroundMenuView);
            menuManager.pushMenuView(this, config);
            if (photoBookFragment != null) {
                // The book fragment is told which menu is now shown, so it can fit its layout to
                // that menu.
                photoBookFragment.updateLayoutByMenuSwitch(backgroundMenuView);
            }
        } else if (isBackgroundColorMenuPresent()) {
            menuManager.popMenuView(this);
            // The stack does not show the menu under the one it drops: the book's bar comes back.
            showCommonMenu(true, null);
            if (photoBookFragment != null && commonMenuView != null) {
                photoBookFragment.updateLayoutByMenuSwitch(commonMenuView);
            }
        }
        // Runs for every call, including a hide when no background menu was up.
        invalidateOptionsMenu();
    }

    public boolean isBackgroundColorMenuPresent() {
        return menuManager.getCurMenuType() == MENU_BACKGROUND;
    }

    public void showEditMenu(boolean show, WDPage page) {
        // Hiding pops only when the edit menu is on top; any other menu is left in place.
        if (!show) {
            if (menuManager.getCurMenuType() == MENU_EDIT) {
                menuManager.popMenuView(this);
            }
            return;
        }
        if (page == null) {
            return;
        }
        // The first show builds the menu for the page; later shows reuse the same view and update
        // it to the new page.
        if (editMenuView == null) {
            editMenuView = WDEditMenuView.createInstance(this, page);
        } else {
            editMenuView.update(this, page);
        }
        // The edit menu is owned by the page editor, so it must be shown after editPageFragment is
        // set in showEditPageFragment.
        editMenuView.setPhotoBookFragmentObj(editPageFragment);
        pushMenu(MENU_EDIT, editMenuView);
    }

    public void showEditPhotoMenu(boolean show) {
        if (show) {
            if (editPhotoMenuView == null) {
                // Built once per editor session with the editor fragment as its owner;
                // dismissEditPageFragment clears it.
                editPhotoMenuView = WDEditPhotoMenuView.createInstance(this, editPageFragment);
            }
            pushMenu(MENU_EDIT_PHOTO, editPhotoMenuView);
        } else if (menuManager.getCurMenuType() == MENU_EDIT_PHOTO) {
            menuManager.popMenuView(this);
        }
    }

    public void showCoverColorMenu(boolean show, WDPage page, boolean isSquare) {
        if (show) {
            // A new view is built on every show. The third argument is true only for a non-null
            // cover page, and the page editor receives the colour choices.
            WDCoverColorMenuView menuView = WDCoverColorMenuView.createInstance(this, page, page != null && page.isCover());
            menuView.setOnColorSelectedListener(editPageFragment);
            pushMenu(MENU_COVER_COLOR, menuView);
        } else if (menuManager.getCurMenuType() == MENU_COVER_COLOR) {
            menuManager.popMenuView(this);
        }
    }

    public void showPageThemePatternMenuView(boolean show, WDPage page, boolean isSquare, ThemeMenuItem themeItem) {
        if (show) {
            // Built the same way as the cover colour menu, with the chosen theme item, and a new
            // view on every show.
            WDPageThemePatternMenuView menuView = WDPageThemePatternMenuView.createInstance(this, page, page != null && page.isCover(), themeItem);
            menuView.setOnColorSelectedListener(editPageFragment);
            pushMenu(MENU_THEME_PATTERN, menuView);
        } else if (menuManager.getCurMenuType() == MENU_THEME_PATTERN) {
            menuManager.popMenuView(this);
        }
    }

    private void pushMenu(int type, com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase menuView) {
        MenuViewManager.MenuConfig config = new MenuViewManager.MenuConfig();
        config.setType(type);
        config.setMenuView(menuView);
        menuManager.pushMenuView(this, config);
    }

    public int getEditMenuHeight() {
        // Reports the height of whatever menu is on top. With an empty stack it falls back to the
        // edit menu, then to 0 when there is none.
        if (menuManager.getCurMenuInfo() != null && menuManager.getCurMenuInfo().getMenuView() != null) {
            return menuManager.getCurMenuInfo().getMenuView().getMenuTotalHeightInPixels();
        }
        return editMenuView != null ? editMenuView.getMenuTotalHeightInPixels() : 0;
    }

    /**
     * Enables the edit menu items whose flags are true (flags are indexed by the menu's item
     * indices).
     */
    public void updateEditMenu(WDPage page, boolean... menuFlags) {
        if (editMenuView == null || menuFlags == null) {
            return;
        }
        // Each flag goes to the item with the same index. For example, (page, true, false) enables
        // item 0 and disables item 1, and items past the array's length are left as they are.
        for (int i = 0; i < menuFlags.length; i++) {
            editMenuView.enableItem(i, menuFlags[i]);
        }
    }

    public void resetEditMenu(WDPage page) {
        if (editMenuView != null && page != null) {
            // Does nothing until the edit menu exists, so it has an effect only while the editor
            // is or was open.
            editMenuView.resetTextMenu(page);
        }
    }

    public void enableBottomMenubar(WDPage page, boolean enable) {
        if (editMenuView != null) {
            editMenuView.enable(enable);
        }
    }

    /**
     * Both fragments get the fill, so the book view and the page editor show the same background.
     * A fragment that is not open is skipped.
     */
    public void updateBackgroundColorInAllFragment(BackgroundFill fill) {
        if (photoBookFragment != null) {
            photoBookFragment.setSelectedBgColor(fill);
        }
        if (editPageFragment != null) {
            editPageFragment.setSelectedBgColor(fill);
        }
    }

    // ---------------------------------------------------------------- book state

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // Only a change made while the editor is open turns the back arrow into OK. Setting false
        // never switches the icon back.
        if (dirty && editFragmentShown) {
            showHomeAsOK();
        }
    }

    public void setDirtyAfterDelete(boolean dirty) {
        setDirty(dirty);
        // After a delete the book view is also refreshed, but only when the flag is true.
        if (dirty) {
            notifyDataUpdated();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void notifyDataUpdated() {
        // The isAdded check skips the refresh while the fragment is detached, for example before
        // onCreate finishes.
        if (photoBookFragment != null && photoBookFragment.isAdded()) {
            photoBookFragment.notifyDataUpdated();
        }
    }

    public void setCurrentPageIndex(int index) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            book.setCurrentPageIndex(index);
        }
    }

    public void rememberLastClickedPageIndex(int index) {
    }

    public SizeF getPageSize(PhotoBook book) {
        // The size comes from the page editor alone; while it is not attached the result is null,
        // and callers must handle that.
        if (editPageFragment != null && editPageFragment.isAdded()) {
            return editPageFragment.getPageSize(book);
        }
        return null;
    }

    // ---------------------------------------------------------------- back

    /**
     * Back from the book: a sub-menu closes first, then the page editor; on the book itself the
     * designer saves and closes.
     */
    public void performBackPressed() {
        if (editFragmentShown) {
            // The editor closes at its current page, so the book refreshes at that page's
            // position; without a fragment it refreshes the whole book.
            dismissEditPageFragment(editPageFragment != null ? editPageFragment.getCurPageIndex() : -1);
        } else if (isBackgroundColorMenuPresent()) {
            showBackgroundcolorMenu(false);
        } else {
            // Leaving the designer saves the book and sets a reminder first; finish runs even when
            // there is no current book.
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (book != null) {
                book.save();
                WDLocalBroadCastReceiver.setReminder(this, true);
            }
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
        }
    }

    /**
     * Done in the page editor: a photo, colour or theme menu returns to the edit menu, else the
     * editor closes.
     */
    public void performBackPressedByDone() {
        // The current menu type is read once; both branches below test this one value.
        int type = menuManager.getCurMenuType();
        if (editFragmentShown && type == MENU_EDIT_PHOTO && editPageFragment != null) {
            // the page editor leaves its photo mode, which pops the photo's menu for the edit menu
            editPageFragment.enterEditPhotoMode(false);
            showHomeAsUp();
            return;
        }
        // The second branch also covers the photo menu when no editor fragment exists. The
        // sub-menu is popped and the edit menu is pushed again for the page the editor shows; if
        // that page can't be found, no edit menu is pushed.
        if (editFragmentShown && (type == MENU_EDIT_PHOTO || type == MENU_COVER_COLOR || type == MENU_THEME_PATTERN)) {
            menuManager.popMenuView(this);
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            WDPage page = book != null && editPageFragment != null ? book.getPage(editPageFragment.getCurPageIndex()) : null;
            showEditMenu(true, page);
            showHomeAsUp();
            return;
        }
        performBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A visible tutorial takes the first back press, then an open drawer; only after that does
        // back reach the designer's own logic.
        if (tutorialLayer != null && tutorialLayer.getVisibility() == View.VISIBLE) {
            hideTutorial();
            return;
        }
        if (drawerLayout != null && navigationView != null && drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
            return;
        }
        performBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed through onBackPressed, so a key event and a
        // back callback take the same path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void backToHome() {
        // FLAG_ACTIVITY_CLEAR_TOP brings the start screen forward and closes the screens above it
        // in the task; this designer is also finished directly.
        Intent intent = new Intent(this, BaseStartActivity.getWorkingStartActivity());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void backToHomeFromSettings() {
        backToHome();
    }

    // ---------------------------------------------------------------- results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the foil-only request gets the extra added to its result, so the receiving fragment
        // can tell it apart from the picker's cover request, which shares the same code. A null
        // result is not tagged, but the flag is still reset.
        if (requestCode == REQUEST_SELECT_COVER && foilCoverRequested) {
            foilCoverRequested = false;
            if (data != null) {
                data.putExtra("isOnlyShowFoilCover", true);
            }
        }
        // Screens started with the activity's startActivityForResult report here; the fragment on
        // screen handles them.
        Fragment target = editFragmentShown ? editPageFragment : photoBookFragment;
        if (target != null && target.isAdded()) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---------------------------------------------------------------- cover photo and checkout

    /**
     * Picks a photo for a cover page and then opens the cover layouts for it.
     */
    public void doPopupSelectPhotoPicker(final WDPage coverPage) {
        // Without a cover page no picker opens.
        if (coverPage == null) {
            return;
        }
        SelectPhotoPicker.show(this, true, null, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                // Every photo is allowed as a cover photo; no other check is made before
                // selection.
                return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
            }

            @Override
            public void photoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
                // The new photo belongs to the cover page, uses face information, and takes the
                // item id of the photo item that the page's parent creates for it.
                WDPhoto wdPhoto = new WDPhoto();
                wdPhoto.setParent(coverPage);
                wdPhoto.setUseFaceInfo(true);
                PhotoItem item = coverPage.getParent().addPhotoForPhotoSlot(wdPhoto, source, photo);
                wdPhoto.setItemID(item.getItemID());
                FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(faceResult, photo);

                Intent intent = new Intent(WDDesignPhotoBookActivity.this, WDSelectCoverActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current book is read again here to find the cover's index; the cover screen
                // gets that index, the page layout, the photo and a request to jump to the edit
                // page afterwards.
                intent.putExtra("page_index", PhotoBookManager.getInstance().getCurrentPhotoBook().getPageIndex(coverPage));
                intent.putExtra("layoutmode", coverPage.getLayout().getValue());
                intent.putExtra("photo", wdPhoto);
                intent.putExtra("jumptoeditpage", true);
                // Started while foilCoverRequested is false, so onActivityResult passes this
                // result on untouched.
                startActivityForResult(intent, REQUEST_SELECT_COVER);
                overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
            }

            @Override
            public void photoUnselected(Photo photo) {
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public ArrayList<String> getPreviewList() {
                ArrayList<String> ids = new ArrayList<String>();
                // Collects each non-empty photo id once, in page order. For example, items with
                // ids a, empty, a and b give [a, b].
                List<PhotoItem> items = coverPage.getAllPhotoItems();
                for (PhotoItem item : items) {
                    if (!TextUtils.isEmpty(item.getPhotoId()) && !ids.contains(item.getPhotoId())) {
                        ids.add(item.getPhotoId());
                    }
                }
                return ids;
            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int count) {
                return null;
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment parent) {
            }

            @Override
            public void pickerCancelled() {
            }

            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {
            }

            @Override
            public void pickerDismissed(Context context) {
            }
        });
    }

    /**
     * Checkout and self-service submit: a front cover without a photo asks first; otherwise the
     * book is saved and the size choice opens.
     */
    public void coverPhotoAndCaptionAlert() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            return;
        }
        WDPage cover = book.getPageCoverFront();
        // Only a front cover that exists and has no photos asks first. A book without a front
        // cover goes straight to checkout.
        if (cover != null && cover.getAllPhotos().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(CountryLocale.getString(R.string.TXT_TITLE_COVER_PHOTO_MISSING))
                    .setMessage(CountryLocale.getString(R.string.TXT_MSG_COVER_PHOTO_MISSING))
                    .setPositiveButton(CountryLocale.getString(R.string.TXT_ADD_COVER_PHOTO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The front cover is looked up again when the button is tapped rather
                            // than captured from above.
                            doPopupSelectPhotoPicker(PhotoBookManager.getInstance().getCurrentPhotoBook().getPageCoverFront());
                        }
                    })
                    .setNegativeButton(CountryLocale.getString(R.string.TXT_CONTINUE_CHECKOUT), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCheckout();
                        }
                    })
                    .show();
            return;
        }
        startCheckout();
    }

    private void startCheckout() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            // The book is saved before the size screen opens; the designer is not finished, so
            // back returns here.
            book.save();
        }
        Intent intent = new Intent(this, WDChooseYourPhotoBookAcitivity.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    // ---------------------------------------------------------------- tutorial

    /**
     * The tutorial shows once per install, the first time the book is on screen.
     */
    public boolean isShowTutorial() {
        // True when the flag was never set, or while the layer is still visible. For example, with
        // the flag set and the layer gone, the result is false.
        return !getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_TUTORIAL_SHOWN, false)
                || (tutorialLayer != null && tutorialLayer.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows the tutorial again (help menu).
     */
    public void showTutorial() {
        // Clearing the flag and closing any open editor puts the book back on screen; the book
        // fragment is then asked to update its layout.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_TUTORIAL_SHOWN, false).apply();
        if (editFragmentShown) {
            dismissEditPageFragment(-1);
        }
        if (photoBookFragment != null) {
            photoBookFragment.updateLayout();
        }
    }

    public void showTutorialBg() {
        if (tutorialLayer != null) {
            tutorialLayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Points the tutorial at the page: (centerX, top) of the page in the book's root, its half
     * width and its height.
     */
    public void showTutorial(View anchor, String message, int centerX, int top, float halfWidth, float pageHeight) {
        if (tutorialLayer == null) {
            return;
        }
        TextView text = (TextView) findViewById(R.id.tutorial_text);
        if (text != null) {
            text.setText(!TextUtils.isEmpty(message) ? message : CountryLocale.getString(R.string.TXT_TUTORIAL_TAP_PAGE));
            // The text is centred vertically on the page. For example, top 200 and height 600 give
            // y = 200 + 300 = 500.
            text.setY(top + pageHeight / 2f);
        }
        tutorialLayer.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // The flag is written as soon as the tutorial is displayed, so it counts as shown even if
        // the user never dismisses it.
        editor.putBoolean(KEY_TUTORIAL_SHOWN, true).apply();
    }

    private void hideTutorial() {
        if (tutorialLayer != null) {
            tutorialLayer.setVisibility(View.GONE);
        }
        // Hiding also writes the flag, which covers the case where the layer was made visible
        // through showTutorialBg.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_TUTORIAL_SHOWN, true).apply();
    }

    @Override
    protected void release() {
        super.release();
        if (commonMenuView != null) {
            // The common menu's reference to the book fragment is cleared when the activity
            // releases, so the menu no longer points at it.
            commonMenuView.setPhotoBookFragmentObj(null);
        }
    }
}
