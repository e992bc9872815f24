/*
 * Binds photo book summaries from a named source to the same cell layout as the grid, showing a
 * downloaded cover thumbnail instead of a rendered page. getView inflates or reuses a cell and
 * sets the edit-mode controls, title and page count. It loads the full PhotoBook only to read its
 * dimension version and to size the cover through fitPageSize, then replaces the cover frame built
 * by AppUtils and starts an ImageLoader request for coverPath. fitWidth and fitHeight are shared
 * fields that each getView call rewrites before use. For the FreePrintsBooks source the cell also
 * shows a source icon and, for non-square books, the image_new marker.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoBookSourceAdapter extends MyProjectsAdapter {
    private static final String TAG = PhotoBookSourceAdapter.class.getSimpleName();
    /**
     * Summaries in display order; refresh(List) replaces the list and the no-argument refresh
     * leaves it unchanged.
     */
    List<PhotoBookSummary> books = new ArrayList<PhotoBookSummary>();
    ImageLoader imageLoader = ImageLoader.getInstance();

    private EditMode editMode = EditMode.NO_EDIT_MODE;

    Context context;
    /**
     * Written by fitPageSize during getView; fitWidth sizes the cover frame built by AppUtils.
     */
    int fitHeight;
    int fitWidth;
    /**
     * Compared case-insensitively with "FreePrintsBooks" to decide whether source icons and the
     * image_new marker are shown; it must be non-null or getView throws.
     */
    private String source;
    private View.OnClickListener clickListener;

    /**
     * clickListener is attached to each thumbnail ImageView, whose tag holds its summary.
     */
    public PhotoBookSourceAdapter(Context ctx, int layoutId, String source, View.OnClickListener clickListener) {
        super(ctx,  R.layout.item_photo_book);
        context =  ctx;
        this.source = source;
        this.clickListener = clickListener;
    }



    @Override
    public void refresh(List<PhotoBookSummary> summaries) {
        books = summaries;
    }

    /**
     * Entering INITIALIZED_EDIT_MODE first clears every check; notifyDataSetChanged then asks the
     * list to redraw its cells with the new controls.
     */
    @Override
    public void setEditMode(EditMode mode) {
        this.editMode = mode;
        if (editMode == EditMode.INITIALIZED_EDIT_MODE)
            this.clearAlldeleteChecked();
        notifyDataSetChanged();
    }

    @Override
    public void clearAlldeleteChecked(){
        for(PhotoBookSummary book: books){
            book.manualRenamed = false;
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public int getCount() {
        return books != null ? books.size() : 0;
    }

    @Override
    public PhotoBookSummary getItem(int position) {
        return (books.get(position));
    }

    /**
     * Rebinds a cell: controls, text, size fitting, the cover frame and an asynchronous thumbnail
     * load, followed by the optional source icon.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        PhotoBookSummary book = books.get(position);
        if (v == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.item_photo_book, parent, false);
        }
        // The tag holds the summary rather than a holder, so child views are looked up again on
        // every bind.
        v.setTag(book);
        // The rendered-cover area is hidden and the web cover area is shown instead.
        v.findViewById(R.id.bookcover).setVisibility(View.GONE);
        v.findViewById(R.id.bookcoverwebrelative).setVisibility(View.VISIBLE);
        ImageView arrowImagView = (ImageView)v.findViewById(R.id.image_arrow);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) v.findViewById(R.id.book_check);

        if(editMode == EditMode.INITIALIZED_EDIT_MODE)
        {
            arrowImagView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        }
        else if(editMode == EditMode.EDIT_MODE)
        {
            arrowImagView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            arrowImagView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(book.manualRenamed);

        TextView titleView = (TextView)v.findViewById(R.id.book_name);
        if (titleView != null) {
            titleView.setText(book.name);
        }
        TextView timestampView = (TextView)v.findViewById(R.id.book_timestamp);
        if (timestampView != null && book != null )
        {
            // Uses the summary's own pageCount, so zero is printed as "0 " followed by the
            // TXT_PAGES string.
            timestampView.setText(String.format(Locale.getDefault(),"%d %s",book.pageCount, PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_PAGES)));
        }
        RelativeLayout cover = (RelativeLayout)v.findViewById(R.id.bookcoverwebrelative);
        if (source.equalsIgnoreCase("FreePrintsBooks")) {
            ImageView new_iconImage = (ImageView) v.findViewById(R.id.image_new);
            // For this source image_new is visible only for non-square books; for other sources
            // its visibility is not touched here.
            if (book != null){
                new_iconImage.setVisibility( book.squareBook ? View.GONE :View.VISIBLE);
            }
        }
        // A new ImageView is created on every bind and tagged with the summary so clickListener
        // can tell which book was tapped.
        final ImageView pageView = new ImageView(context);
        pageView.setTag(book);
        pageView.setOnClickListener(this.clickListener);
        final ProgressBar loading = (ProgressBar) v.findViewById(R.id.loading);

        // pageSize is five twelfths of the shorter screen side: 1080 by 1920 gives 450, and after
        // subtracting 10 dp (30 px at density 3) the fit box is 420.
        DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int pageSize = width > height ? height : width;
        pageSize = pageSize * 5/12;
        String bookName = null;

        String dimensionVersion = null;
        // If loading the book fails, dimensionVersion and bookName stay null and fitWidth keeps
        // the value from the previous bind, or 0 before any bind.
        try {
            PhotoBook book_ = PhotoBookManager.getInstance().getPhotoBook(book.uuid);
            dimensionVersion = book_.getDimensionVersion();
            bookName = book_.getName();
            DimensionHelper.getInstance().updateBGValue(book.deleted, pageSize - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),10), book_.getDimensionVersion());
            fitPageSize(book_, pageSize - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),10), pageSize - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),10));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "book name = " + bookName + ", dimensionVersion = " + dimensionVersion);

        if( loading != null) {
            // Once layout has run, the progress bar is centered at wrap-content size and the
            // listener then removes itself, so each registration runs only once.
            loading.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (loading == null)
                        return;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loading.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    loading.setLayoutParams(lp);
                    loading.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        }

        pageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Drops the cover frame left in this recycled cell by its previous bind before the new
        // frame is added.
        removeOldPage(cover);
        View bookCoverView = AppUtils.getPageViewFrontView(context, null, pageView, fitWidth, true, dimensionVersion);

        cover.addView(bookCoverView);

        // With a cover path, the thumbnail stays hidden while the spinner shows, and both switch
        // when loading completes; a file scheme makes getThumbnailDisplayOptions receive true.
        if (book.coverPath != null) {
            ImageDownloader.Scheme imgScheme = ImageDownloader.Scheme.ofUri(book.coverPath);
            boolean isSameDevice = (imgScheme == ImageDownloader.Scheme.FILE);
            pageView.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(book.coverPath, pageView, PurpleRainApp.getThumbnailDisplayOptions(isSameDevice), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loading.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageBitmap(null);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                    loading.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            });
        }else {
            // Without a cover path, nothing is loaded, so the spinner is hidden and the empty
            // thumbnail is shown at once.
            loading.setVisibility(View.GONE);
            pageView.setVisibility(View.VISIBLE);
        }

        ImageView premadeIcon = (ImageView) v.findViewById(R.id.premadeIcon);
        // Both sides are lower-cased, so any casing of the source name shows the icon; other
        // sources hide it.
        if("FreePrintsBooks".toLowerCase().equals(source.toLowerCase())){
            premadeIcon.setVisibility(View.VISIBLE);
            if(this.context instanceof BaseActivity) {
                applySourceIcon(premadeIcon, ((BaseActivity) this.context), book);
            }
        }else{
            premadeIcon.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Sizes the icon square at 50/482 of the shorter screen side, for example 112 px for 1080
     * (54000 / 482 is about 112.03, truncated), then picks the FREEPRINTS or INSTAGRAM drawable;
     * other sources keep the existing image.
     */
    private void applySourceIcon( ImageView premadeIcon,BaseActivity activity, PhotoBookSummary summary){
        LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams)premadeIcon.getLayoutParams();
        DisplayMetrics metrics = CommonUtils.getDisplayMetrics(activity);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int smallLen = Math.min(width, height);
        lp.width = lp.height = (int)(smallLen * 50f/482f);
        premadeIcon.setLayoutParams(lp);
        if(summary == null)
            return;
        if(summary.source == PhotoBookManager.BookSource.FREEPRINTS){
            premadeIcon.setImageResource(R.drawable.freeprint_online_source_icon);
        }else if(summary.source == PhotoBookManager.BookSource.INSTAGRAM){
            premadeIcon.setImageResource(R.drawable.instagram_online_source_icon);
        }
    }



    /**
     * Works like the grid's fit but takes every ratio from DimensionHelper; a 420 box with ratio
     * 0.75 differs from 1 by more than 0.01, the integer 420/420 gives 1, which exceeds 0.75, so
     * fitWidth is 420 and fitHeight 315.
     */
    private void fitPageSize(PhotoBook photoBook, int width, int height){
        if(Math.abs((float)height/width - DimensionHelper.getInstance().getPageRatio(photoBook)) > 0.01F){
            if(height/width > DimensionHelper.getInstance().getPageRatio(photoBook)){
                this.fitWidth = width;
                this.fitHeight = CommonUtils.mathRound2Int(width * DimensionHelper.getInstance().getPageRatio(photoBook));
            }else{
                this.fitHeight = height;
                this.fitWidth = CommonUtils.mathRound2Int(height / DimensionHelper.getInstance().getPageRatio(photoBook));
            }
        }else{
            this.fitWidth = width;
            this.fitHeight = height;
        }
    }

    /**
     * Removes only the first ViewGroup child and stops, which also avoids the index shift that
     * follows a removal; non-ViewGroup children stay.
     */
    private void removeOldPage(RelativeLayout layout){
        for(int i = 0; i < layout.getChildCount(); i++){
            if(layout.getChildAt(i) instanceof ViewGroup){
                layout.removeView(layout.getChildAt(i));
                break;
            }
        }
    }
}
