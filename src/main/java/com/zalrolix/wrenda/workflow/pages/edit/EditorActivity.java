package com.zalrolix.wrenda.workflow.pages.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.e.a.b.c.c;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.alnoro.wrenda.commonlibrary.tools.AsyncTaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.MenuBarHelper;
import com.zalrolix.wrenda.workflow.pages.replacephoto.PhotoReplaceFragment;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends FBYActivity implements WDEditPhotoMenuView.EditPhotoListener,
        ImageTouchView.ImageChangeListener {

    public interface OnPhotoEditedListener {
        void onPhotoEdited(WDPage page, int pageIndex);
    }

    private final static String TAG = EditorActivity.class.getSimpleName();

    private PhotoItem selectedItem;
    private Bitmap currentBitmap = null;
    private boolean edited = false;
    private Handler mainHandler;
    private ImageSize imageSize;
    private Button saveButton = null;
    private ImageView saveImageView = null;
    private TextView titleView;
    private float screenDensity;
    private AlertDialog saveDialog;
    private ProgressDialog progressDialog;
    private GoogleDriveDownloadTask loadTask = null;
    private WDEditPhotoMenuView editMenuView = null;
    private ActionBar actionBar = null;

    private SelectPhotoMainFragment selectPhotoFragment;
    private PhotoReplaceFragment replaceController;
    private WDPhoto currentPhoto;
    private WDPage page;
    private String slotName;

    private Album latestAlbum = null;
    private Source latestSource = null;

    private boolean changeLayout = false;
    public static OnPhotoEditedListener listener;
    private int pagePosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_editor_activity);

        setmToolbar(R.id.editor_actionbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            recoverHomeAsUp();

            saveImageView = findViewById(R.id.editor_save_image);
            saveButton = findViewById(R.id.editor_save_button);
            setSaveEnabled(false);
            if (saveButton != null) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAndFinish();
                    }
                });
            }

            titleView = findViewById(R.id.editor_bar_title);
            titleView.setVisibility(View.GONE);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        progressDialog = new ProgressDialog(this);
        mainHandler = new Handler();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The intent must carry extras, because getString is called on them directly.
        slotName = extras.getString("slotname");
        try {
            page = intent.getParcelableExtra("page");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (page != null) {
            // The page comes from a parcel, so it is attached again to the current book before any
            // layout change is saved.
            page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
            // The key is spelled "layotmode" here, while startReplacePhoto writes "layoutmode".
            // The value is read only under this exact key.
            if (extras.containsKey("layotmode")) {
                String mode = extras.getString("layotmode");
                if (mode != null && !mode.isEmpty()) {
                    WDPage.PageMode layoutMode = WDPage.PageMode.fromString(mode);
                    page.setLayout(layoutMode);
                    page.doSave();
                }
            }
        }
        currentPhoto = page.getCurrentPhoto();
        try {
            if (currentPhoto != null) {
                if (currentPhoto.getItemID() != null) {
                    selectedItem = PhotoBookManager.getInstance().getCurrentPhotoBook()
                            .getItemByItemID(currentPhoto.getItemID());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取屏幕尺寸，获取大图的时候需要传递过去
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The full screen size is passed as the target decode size for loaded images.
        screenDensity = 1.0f * dm.density;
        imageSize = new ImageSize(dm.widthPixels, dm.heightPixels);

        replaceController = new PhotoReplaceFragment();
        if (replaceController != null) {
            replaceController.setCurrentPage(page);
        }

        selectPhotoFragment = new SelectPhotoMainFragment();
        selectPhotoFragment.setRecentMode(true);
        if (intent != null) {
            if (intent.getExtras().containsKey("latestAlbum")) {
                latestAlbum = (Album) intent.getExtras().get("latestAlbum");
            }
            if (intent.getExtras().containsKey("latestSource")) {
                latestSource = (Source) intent.getExtras().get("latestSource");
            }
            if (intent.getExtras().containsKey("pageviewPosition")) {
                this.pagePosition = intent.getExtras().getInt("pageviewPosition");
            }

            replaceController.setIsFromEditorActivity(true);
            selectPhotoFragment.setSingleSelectMode(extras.getBoolean("singlemode", false));
            replaceController.setSingleSelectMode(extras.getBoolean("halfscreenmode", false));
            replaceController.setPhotoSlot(slotName);
            replaceController.setpageUpdateListener(this);
            selectPhotoFragment.setTips(intent.getStringExtra("tips"));
            // Static hook: the picker fragment forwards selections to replaceController until it
            // is set to null on exit.
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(replaceController);
            if (extras.containsKey("changelayout")) {
                changeLayout = extras.getBoolean("changelayout");
            }
        }
        showFragment(R.id.frame_replace_photo_preview, replaceController);
        showEditMenu(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Full screen is turned on only when width is greater than height at creation.
        boolean landscapeMode = metrics.widthPixels > metrics.heightPixels;
        if (landscapeMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (replaceController != null) {
            replaceController.setpageUpdateListener(null);
        }
    }

    @Override
    protected void release() {
        if (replaceController != null) {
            replaceController.setpageUpdateListener(null);
        }
        DropboxThumbnailCacher.sharedController().ShutDown();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are matched by string resource ids, not menu ids. An item whose id does not
        // match goes to NavigationHelper. Every item returns true.
        if (item.getItemId() == R.string.strSave) {
            if (currentBitmap != null) {
                notifyPhotoEdited();
                setSaveEnabled(false);
            }
        } else if (item.getItemId() == R.string.strDelete) {
            // Removes the photo from its parent and saves the whole book before finishing with
            // RESULT_OK.
            currentPhoto.getParent().removePhoto(currentPhoto);
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();
            setResult(RESULT_OK);
            finish();
        } else if (item.getItemId() == R.string.TXT_MENU_REPLACEPHOTO) {
            SelectPhotoPicker.show(this, true, null, null, new SelectPhotoPicker.SelectPhotoPickerListener() {
                @Override
                public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                    // Cover pages return before the size check, so the 50 MB limit never applies
                    // to them.
                    if (page.getPageType() == WDPage.PageType.CoverFront ||
                        page.getPageType() == WDPage.PageType.CoverRear) {
                        return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
                    }
                    // photo.size is read as a byte count. The limit is 50 * 1024 * 1024 =
                    // 52,428,800 bytes. An empty size skips this check. A size that is not numeric
                    // throws NumberFormatException.
                    if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 50 * 1024 * 1024) {//局部替换的单张照片不能超过50Mb
                        SelectPhotoPicker.PhotoWillSelectReturnType returnType = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                        String caption = CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                        returnType.setDialog(CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), caption);
                        return returnType;
                    }
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                }

                @Override
                public void photoSelected(String path, Photo photo, Album album, WDFaceResult result) {
                    currentPhoto.setUseFaceInfo(true);
                    PhotoItem photoItem = currentPhoto.getParent().getParent().addPhotoForPhotoSlot(currentPhoto, path, photo);
                    FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(result, photo);
                    currentPhoto.getParent().initEditInfo(
                            currentPhoto.getSlotName(),
                            currentPhoto,
                            new PhotoEditHelperBase.BitmapObject(photoItem.getItemID(),
                                    photo.width, photo.height));

                    // Clears the old bitmap and looks up the item again by its new id, so
                    // refreshPhoto loads the new photo instead of showing the old one.
                    currentBitmap = null;
                    try {
                        selectedItem = currentPhoto.getParent().getParent().getItemByItemID(currentPhoto.getItemID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshPhoto();
                }

                @Override
                public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                    return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
                }

                @Override
                public ArrayList<String> getPreviewList() {
                    // Builds a list of photo ids used anywhere in the current book, without
                    // duplicates. Empty ids are skipped.
                    List<PhotoItem> usedPhotos = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllUsedPhotoItems();
                    ArrayList<String> previewList = new ArrayList<>();
                    for (int i = 0; i < usedPhotos.size(); ++i) {
                        PhotoItem item = usedPhotos.get(i);
                        Source source = item.getSource();
                        String id = item.getPhotoId();
                        if(!TextUtils.isEmpty(id) && !previewList.contains(id)){
                            previewList.add(id);
                        }
                    }
                    return previewList;
                }

                @Override
                public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int selectedPhotoCount) {
                    return null;
                }

                @Override
                public void photoUnselected(Photo photo) {
                }

                @Override
                public void pickerCancelled() {
                }

                @Override
                public boolean enterMultiTilesWorkflow() {
                    return false;
                }

                @Override
                public void LaunchLoginViewWithinFlowEvent(Activity activity, Source source) {
                }

                @Override
                public void showSaveOrderDialog(SelectPhotoActivity activity) {
                }

                @Override
                public void ProcessingNextOperation(SelectPhotoMainFragment controller) {
                }

                @Override
                public void pickerDismissed(Context activity) {
                }
            });
        } else if (item.getItemId() == R.string.done_legal) {
            notifyPhotoEdited();
        } else {
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the photo picker is visible, Back goes back one step inside the picker and returns
        // to edit mode only when goBackIfNeeded says so. Otherwise Back leaves this screen.
        if (selectPhotoFragment.isVisible()) {
            if (selectPhotoFragment.goBackIfNeeded())
                setEditMode(false);
        } else {
            // Detaches the static updater before leaving, so the picker no longer calls into
            // replaceController.
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

            // 询问是否保存修改
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };

            // When there are unsaved edits, the dialog decides the outcome. With no edits, the
            // screen finishes at once as cancelled.
            if (!confirmDiscardChanges(action)) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void imageChanged() {
        if (replaceController != null && replaceController.getPageView() != null) {
            // Photo swapping does not count as an edit, so it leaves Save disabled.
            if (replaceController.getPageView().isSwapPhoto() != true) {
                setSaveEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 没有选择任何照片
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (data == null) {
            Logger.e(TAG, "onActivityResult: data == null");
            return;
        }

        // 从select photo回来，更新当前页面
        if (requestCode == 1005) {
            Photo photo = (Photo) data.getSerializableExtra("photo");
            String path = data.getStringExtra("albumName");

            Album album = null;
            if (data.getExtras().containsKey("latestAlbum")) {
                album = (Album) data.getSerializableExtra("latestAlbum");
                latestAlbum = album;
                // If an album extra is present, it must not be null, because its from field is
                // read here.
                latestSource = latestAlbum.from;
            }
            WDFaceResult faceResult = null;
            PhotoSlot photoslot = (PhotoSlot) data.getSerializableExtra("photoslot");

            if (replaceController != null && photoslot != null) {
                String slotName = photoslot.name;
                if (!TextUtils.isEmpty(slotName)) {
                    replaceController.setSelectedPhotoSlot(slotName);
                }
            }
            if (replaceController != null) {
                faceResult = data.getParcelableExtra("faceResult");
                replaceController.internalPhotoSelected(null, path, photo, album, faceResult);
            }
        } else if (requestCode == 1009) {
            if (replaceController != null) {
                replaceController.onActivityResult(requestCode, resultCode, data);
            }
        }

        // This check is separate from the chain above, so results for 1005 and 1009 also reach the
        // Facebook callback manager. If the Facebook provider is missing, the resulting exception
        // is logged and swallowed.
        if(requestCode == 101 || requestCode == 3){
            selectPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }else{
            try {
                FacebookGalleryProvider provider = (FacebookGalleryProvider) selectPhotoFragment.getProviders().get(Source.Facebook);
                provider.callbackManager.onActivityResult(requestCode, resultCode, data);
            }catch (Exception e){
                PhotoBookLogger.error(e.toString());
            }
        }
    }

    @Override
    public void onRotatePhoto() {
        replaceController.rotateRCCW90();
        setSaveEnabled(true);
    }

    @Override
    public void onReplacePhoto() {
        startReplacePhoto();
    }

    @Override
    public void onFlipHorizontal() {
        replaceController.FlipBitmapHorizontal();
        setSaveEnabled(true);
    }

    @Override
    public void onFlipVerical() {
        replaceController.FlipVertical();
        setSaveEnabled(true);
    }

    @Override
    public void onFilterEffectPhoto() {
        replaceController.filterEffectBitmap();
        setSaveEnabled(true);
    }

    private void loadLatestAlbum() {
        latestAlbum = BaseGalleryProvider.getLatestAlbum();
        if (latestAlbum != null) {
            latestSource = latestAlbum.from;
            // An album with a null id is dropped, but its source is kept as latestSource.
            if (latestAlbum.id == null) {
                latestAlbum = null;
            }
        }
    }

    /**
     * Opens the half-screen single-select replacement screen with the current result page. The
     * result comes back to onActivityResult as request code 1005.
     */
    private void startReplacePhoto() {
        loadLatestAlbum();
        Intent selectPhotoIntent = new Intent(this, WDReplacePhotoActivity.class);
        selectPhotoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        selectPhotoIntent.putExtra("singlemode", true);
        selectPhotoIntent.putExtra("halfscreenmode", true);
        selectPhotoIntent.putExtra("selectedphotoname", getSelectedPhotoName());
        selectPhotoIntent.putExtra("page", replaceController.getResultPage());
        selectPhotoIntent.putExtra("layoutmode", replaceController.getResultPage().getLayout().getValue());
        selectPhotoIntent.putExtra("latestAlbum", latestAlbum);
        selectPhotoIntent.putExtra("latestSource", latestSource);
        startActivityForResult(selectPhotoIntent, 1005);
        overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
    }

    private ImageTouchView getImageTouchView() {
        return replaceController.getImageTouchView();
    }

    /**
     * Returns the tag of the touch view, or null when there is no view.
     */
    private String getSelectedPhotoName() {
        String name = null;
        ImageTouchView photoView = getImageTouchView();
        if (photoView != null) {
            name = (String) photoView.getTag();
        }
        return name;
    }

    /**
     * true shows the picker and hides the edit menu and Save. false does the opposite.
     */
    private void setEditMode(boolean toEdit) {
		if (toEdit) {
            showFragment(R.id.frame_replace_photo_select, selectPhotoFragment);
            setTitle(R.id.editor_bar_center_title, R.string.TXT_MENU_REPLACEPHOTO);
            saveButton.setVisibility(View.GONE);
            if(selectPhotoFragment != null) {
                selectPhotoFragment.setHalfScreenSelectMode(true);
            }
            showEditMenu(false);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        } else {
            if(selectPhotoFragment != null) {
                hideFragment(R.id.frame_replace_photo_select, selectPhotoFragment);
            }

            setTitle(R.id.editor_bar_center_title, R.string.TITLE_CORP_ORIENTATION);
            saveButton.setVisibility(View.VISIBLE);
            showEditMenu(true);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    public void showEditMenu(boolean bEdit) {
        if (editMenuView == null) {
            editMenuView = WDEditPhotoMenuView.createInstance(this, this);
        }
        if (bEdit) {
            MenuBarHelper.MenuConfig configer = new MenuBarHelper.MenuConfig();
            configer.setType(1);
            configer.setMenuView(editMenuView);
            editMenuView.show(this, true);
        } else {
            editMenuView.dissMiss(true);
        }
    }

    /**
     * Committing after state is saved throws IllegalStateException. That exception is caught here,
     * so the fragment simply stays visible.
     */
    private void hideFragment(int container, Fragment fragment) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            ft.hide(fragment);
        }
        try {
            ft.commit();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the fragment if it is already added. Otherwise it replaces whatever fragment is in the
     * container. A null fragment is ignored.
     */
    private void showFragment(int container, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            ft.show(fragment);
        }
        else {
            ft.replace(container, fragment);
        }

        try {
            ft.commit();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }
    }

    private void loadImage3(String imageUrl, ImageLoader loader, boolean cacheOnDisk) {

        DisplayImageOptions originOpt = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new c())
                .build();

        DisplayImageOptions noncacheOpt = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new c())
                .build();

        Uri uri = Uri.parse(imageUrl);

        // The options are chosen by the flag: true picks the options with disk caching off and
        // false picks the ones with it on. Only the loaded bitmap is kept, in currentBitmap, and
        // nothing is drawn here. A failed load leaves currentBitmap as it was.
        loader.loadImage(imageUrl, imageSize, cacheOnDisk ? noncacheOpt : originOpt, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                currentBitmap = loadedImage;
            }
        });
    }

    /**
     * Updates the edited flag that confirmDiscardChanges checks. When disabled, the save icon is
     * dimmed to half alpha. The button stays clickable either way.
     */
    private void setSaveEnabled(boolean enabled) {
        try {
            edited = enabled;
            if (enabled) {
                if (saveImageView != null) {
                    saveImageView.setAlpha(1.0f);
                }
            } else {
                if (saveImageView != null) {
                    saveImageView.setAlpha(0.5f);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the cache path <cache dir>/gdrive/<hash of url>.jpg, so the same URL always maps to
     * the same file. GoogleDriveDownloadTask writes to this path and loadGoogleDriveImage reads
     * from it.
     */
    private String getCachedFilePath(String url) {
        String dirPath = String.format("%s/%s",
                StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive") + File.separator + HashUtils.getStringHash(url) + ".jpg";
        return dirPath;
    }

    /**
     * Two-step load for Google Drive items. If a full-size copy is cached, it is loaded at once.
     * Otherwise the preview is loaded first, and only after it finishes does the full download
     * start in the background.
     */
    private void loadGoogleDriveImage() {

        //检查缓存文件
        String cachedFilePath = getCachedFilePath(selectedItem.getUri());
        File cachedFile = new File(cachedFilePath);
        if (cachedFile.exists()) {
            loadImage3(ImageDownloader.Scheme.FILE.wrap(cachedFilePath), ImageLoader.getInstance(), false);
        } else {

            DisplayImageOptions originOpt = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .considerExifParams(true)
                    .displayer(new c())
                    .build();

            ImageLoader.getInstance().loadImage(selectedItem.getPreview(), imageSize, originOpt, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    currentBitmap = loadedImage;

                    //下载原始图片
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new GoogleDriveDownloadTask();
                    String uri = selectedItem.getUri();
                    AsyncTaskExecutor.execute(loadTask, new String[]{uri});
                }
            });
        }
    }

    /**
     * The listener is static and shared, and it is skipped when null. The page index is -1 unless
     * "pageviewPosition" was passed.
     */
    private void notifyPhotoEdited() {
        if (listener != null)
            listener.onPhotoEdited(replaceController.getResultPage(), pagePosition);
    }

    /**
     * Returns true only when the dialog was shown. "Don't save" posts the action through
     * mainHandler so that it runs after the dialog callback. "Save" takes the same path as the
     * Save button.
     */
    private boolean confirmDiscardChanges(Runnable action) {
        if (edited) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.strSaveEdit).
                    setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainHandler != null) {
                                mainHandler.post(action);
                            }
                        }
                    }).setPositiveButton(R.string.strSave, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndFinish();
                }
            });
            saveDialog = builder.create();
            saveDialog.show();
            return true;
        }
        return false;
    }

    /**
     * The listener is notified before the result is set. The page in the result comes from
     * replaceController, not from the intent extra, so it includes the edits.
     */
    private void saveAndFinish() {
        notifyPhotoEdited();
        setSaveEnabled(false);

        // Set result intent
        Intent intent = new Intent();
        page = replaceController.getResultPage();

        intent.putExtra("page", page);
        intent.putExtra("templateID", page.getLayoutTemplate().getTemplateUID());

        setResult(Activity.RESULT_OK, intent);

        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHelper.sendTaplyticsView(this, "Editor");
    }

    /**
     * A bitmap that is already loaded is reused. Otherwise the image is reloaded by source. Local
     * sources pass true, and every other source passes false.
     */
    private void refreshPhoto() {
        invalidateOptionsMenu();
        showEditMenu(!selectPhotoFragment.isVisible());
        if (currentBitmap != null) {
            showBitmap(currentBitmap, null);
        } else {
            ImageLoader loader = ImageLoader.getInstance();
            PhotoItem item = selectedItem;
            if (item == null) {
                Logger.e(EditorActivity.class.getSimpleName(), "refresh--->item is null!");
                return;
            }
            if (item.getSource() == Source.GoogleDrive) {
                loadGoogleDriveImage();
            } else {
                loadImage3(
                        selectedItem.getPreview(),
                        loader,
                        item.getSource() == Source.Local ? true : false);
            }
        }
    }

    private void showBitmap(Bitmap loadedImage, PhotoEditHelperBase.ImageMeta imageMeta) {
    }

    /**
     * Takes one URI and returns a local file path, or null. On the UI thread the result is loaded
     * through loadImage3.
     */
    private class GoogleDriveDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... uris) {
            String uri = uris[0];
            if (uri != null) {
                String dirPath = String.format("%s/%s",
                        StorageUtils.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");
                String cachedFilePath = getCachedFilePath(uri);
                File cachedFile = new File(cachedFilePath);
                if (cachedFile.exists()) {
                    return cachedFilePath;
                } else {
                    int max = 3;
                    int count = 0;
                    File gdrivedir = new File(dirPath);
                    gdrivedir.mkdirs();
                    // The download is tried at most three times. Each try writes to a new temp
                    // file in the gdrive folder, so a failed partial download never lands at the
                    // cache path that loadGoogleDriveImage checks for.
                    while (count++ < max) {
                        try {
                            File tempfile = File.createTempFile("source", ".jpg", new File(dirPath));
                            boolean success = HttpHelper.pull(uri, tempfile.getAbsolutePath());
                            if (success) {
                                // If the rename fails, the temp file path is returned so this load
                                // still works. The next load will not find the file under the
                                // hashed cache name and will download it again.
                                if (tempfile.renameTo(new File(cachedFilePath))) {
                                    return cachedFilePath;
                                } else {
                                    return tempfile.getAbsolutePath();
                                }
                            } else {
                                // A failed pull and an IOException both start the next try. After
                                // three failures the method returns null, and onPostExecute then
                                // loads nothing.
                                continue;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                String imageUrl = ImageDownloader.Scheme.FILE.wrap(result);
                ImageLoader loader = ImageLoader.getInstance();
                loadImage3(imageUrl, loader, false);
            }
            super.onPostExecute(result);
        }
    }
}
