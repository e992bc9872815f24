/*
 * Binds a list of photo book summaries to grid cells that show a rendered front cover, a title, a
 * page count and edit-mode controls. getView takes the BookCellHolder stored in the cell's tag and
 * loads the full PhotoBook for the summary. It then either reattaches a cover frame held in the
 * position-keyed soft-reference caches or builds a new one in bindCover. Both refresh methods
 * replace the summary list and clear all three caches together, because the caches are keyed by
 * list position and would otherwise attach another book's cover. bindCover relies on
 * computeCoverSize setting the shared pageSize and gapPixels fields before it reads them.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrendait.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoBookGridAdapter extends MyProjectsAdapter {
    private static final String TAG = PhotoBookGridAdapter.class.getSimpleName();
    /**
     * Holds a cell's child views plus the summary and book currently bound to it, so a recycled
     * cell needs no new findViewById lookups; it is stored as the inflated view's tag.
     */
    public static class BookCellHolder {
        public TextView titleView = null;
        public TextView timestampView = null;
        public LinearLayout coverLayout = null;
        public LinearLayout itemCoverLayout = null;
        public ImageView coverGrayView = null;
        public ImageView arrowView = null;
        public AppCompatCheckBox checkBox = null;
        public PhotoBookManager.PhotoBookSummary bookInfo = null;
        public PhotoBook photoBook = null;
        public TextView renameView = null;
    }

    /**
     * Summaries in display order; a list position indexes both this list and the three caches
     * below.
     */
    List<PhotoBookManager.PhotoBookSummary> books = new ArrayList<PhotoBookSummary>();
    /**
     * Soft references let the collector reclaim loaded books and built covers under memory
     * pressure; getView treats a cleared reference the same as a cache miss.
     */
    SparseArray<SoftReference<PhotoBook>> photoBookCache = new SparseArray<>();
    SparseArray<SoftReference<WDPageView>> pageViewCache = new SparseArray<>();
    SparseArray<SoftReference<ViewGroup>> layoutCache = new SparseArray<>();
    Context context;
    String bookMode= "InProgress";
    private View.OnClickListener clickListener;
    /**
     * Set by computeCoverSize to one third of the shorter screen side in pixels; covers are built
     * at pageSize - 10 in each direction.
     */
    private int pageSize = 0;
    /**
     * Fitted page dimensions written by fitPageSize from the box and the book's page ratio.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Ten density-independent pixels converted to pixels and added to the left margin of the gray
     * selection overlay.
     */
    private int gapPixels = 0;
    private EditMode editMode = EditMode.NO_EDIT_MODE;

    /**
     * The superclass always receives item_photo_book as its layout; clickListener is attached to
     * each cover page view, whose tag holds that book's summary.
     */
    public PhotoBookGridAdapter(Context ctx, int textViewResourceId, View.OnClickListener clickListener) {
        super(ctx,  R.layout.item_photo_book);
        context = ctx;
        this.clickListener = clickListener;
    }

    /**
     * Reloads every summary from PhotoBookManager; the caches are cleared because their position
     * keys may now belong to different books.
     */
    @Override
    public void refresh() {
        books = PhotoBookManager.getInstance().allPhotoBooks();
        pageViewCache.clear();
        photoBookCache.clear();
        layoutCache.clear();
    }

    @Override
    public void refresh(List<PhotoBookSummary> summaries) {
        books = summaries;
        pageViewCache.clear();
        photoBookCache.clear();
        layoutCache.clear();
    }

    /**
     * Entering INITIALIZED_EDIT_MODE first unchecks every summary; no redraw is requested here.
     */
    @Override
    public void setEditMode(EditMode mode) {
        this.editMode = mode;
        if (editMode == EditMode.INITIALIZED_EDIT_MODE)
            clearAlldeleteChecked();
    }

    /**
     * A null list, as can follow refresh(null), counts as empty.
     */
    @Override
    public int getCount() {
        if (books == null) {
            return 0;
        } else {
            return books.size();
        }
    }

    /**
     * Returns null for a null list; an out-of-range position still throws from List.get.
     */
    @Override
    public PhotoBookManager.PhotoBookSummary getItem(int position) {
        if (books == null) {
            return null;
        } else {
            return books.get(position);
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        BookCellHolder cellHolder;
        final PhotoBookManager.PhotoBookSummary bookInfo = books.get(position);

        // A new cell is inflated and its holder filled once; a recycled cell takes its holder from
        // the tag.
        if (v == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.item_photo_book, parent, false);
            cellHolder = new BookCellHolder();
            cellHolder.titleView = (TextView) v.findViewById(R.id.book_name);
            cellHolder.timestampView = (TextView) v.findViewById(R.id.book_timestamp);
            cellHolder.itemCoverLayout = (LinearLayout) v.findViewById(R.id.item_cover);
            cellHolder.coverLayout = (LinearLayout) v.findViewById(R.id.bookcover);
            cellHolder.coverGrayView = (ImageView) v.findViewById(R.id.bookcover_gray);
            cellHolder.arrowView = (ImageView) v.findViewById(R.id.image_arrow);
            cellHolder.checkBox = (AppCompatCheckBox) v.findViewById(R.id.book_check);
            cellHolder.renameView = (TextView)v.findViewById(R.id.book_rename);
            // An alpha of 90 out of 255 makes the overlay background about 35 percent opaque.
            cellHolder.coverGrayView.getBackground().setAlpha(90);  // background alpha 0~255
            v.setTag(cellHolder);

        } else {
            cellHolder = (BookCellHolder) v.getTag();
        }

        // selectedPosition comes from the superclass; only that cell shows the gray overlay, and
        // every other cell hides it, since a recycled cell may have shown it.
        if(position == selectedPosition){
            cellHolder.coverGrayView.setVisibility(View.VISIBLE);
        }else{
            cellHolder.coverGrayView.setVisibility(View.GONE);
        }
        // Both edit modes show the check box and rename control and hide the arrow; any other mode
        // does the reverse.
        if(editMode == EditMode.INITIALIZED_EDIT_MODE)
        {
            cellHolder.arrowView.setVisibility(View.GONE);
            cellHolder.checkBox.setVisibility(View.VISIBLE);
            cellHolder.renameView.setVisibility(View.VISIBLE);
        }
        else if(editMode == EditMode.EDIT_MODE)
        {
            cellHolder.arrowView.setVisibility(View.GONE);
            cellHolder.checkBox.setVisibility(View.VISIBLE);
            cellHolder.renameView.setVisibility(View.VISIBLE);
        }
        else
        {
            cellHolder.arrowView.setVisibility(View.VISIBLE);
            cellHolder.checkBox.setVisibility(View.GONE);
            cellHolder.renameView.setVisibility(View.GONE);
        }

        // The check state mirrors the summary's manualRenamed flag, which clearAlldeleteChecked
        // resets.
        cellHolder.checkBox.setChecked(bookInfo.manualRenamed);
        cellHolder.bookInfo = bookInfo;

        // Cache hit: the book loaded earlier for this position is reused, and if its built cover
        // frame is still held it is moved into this cell instead of being rebuilt.
        if(photoBookCache.get(position) != null && photoBookCache.get(position).get() != null){
            cellHolder.photoBook = photoBookCache.get(position).get();
            if(layoutCache.get(position) != null && layoutCache.get(position).get() != null){
                // A view may have only one parent, so all children of the cached frame's previous
                // parent are removed before the frame is added here; otherwise addView throws
                // IllegalStateException.
                if(layoutCache.get(position).get().getParent() != null){
                    ((ViewGroup)layoutCache.get(position).get().getParent()).removeAllViews();
                }
                cellHolder.coverLayout.removeAllViews();
                cellHolder.coverLayout.addView(layoutCache.get(position).get());
            }else{
                bindCover(bookInfo, cellHolder.coverLayout, cellHolder.photoBook, position);
            }
        }else{
            // Cache miss: the book is loaded and cached even when null; a null book's reference
            // then reads as null, so the next bind loads it again, and meanwhile the cover area is
            // simply emptied.
            cellHolder.photoBook = PhotoBookManager.getInstance().getPhotoBook(bookInfo.uuid);
            photoBookCache.put(position, new SoftReference<PhotoBook>(cellHolder.photoBook));
            if (cellHolder.coverLayout != null && cellHolder.photoBook != null) {
                bindCover(bookInfo, cellHolder.coverLayout, cellHolder.photoBook, position);
            } else if (cellHolder.coverLayout != null) {
                cellHolder.coverLayout.removeAllViews();
            }
        }

        if (cellHolder.titleView != null) {
            cellHolder.titleView.setText(bookInfo.name);
        }

        // The page count is written only when it is positive; with zero pages or an exception,
        // setText is not called.
        if (cellHolder.timestampView != null && cellHolder.photoBook != null && bookInfo != null)
        {
            try
            {
                int pagecount = cellHolder.photoBook.getInternalPageCount();
                if (pagecount > 0) {
                    // For example, 24 pages produces "24 " followed by the TXT_PAGES string,
                    // formatted with the default locale.
                    cellHolder.timestampView.setText(String.format(Locale.getDefault(),"%d %s",pagecount, PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_PAGES)));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // Raising itemCoverLayout keeps it drawn above its siblings after the cover content has
        // been replaced.
        if (cellHolder.itemCoverLayout != null) {
            cellHolder.itemCoverLayout.bringToFront();
        }
        if( bookInfo != null )
        {
            // A fresh listener is set on every bind so the rename control of a recycled cell
            // refers to the summary currently shown.
            cellHolder.renameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The rename screen gets the uuid, version id, dimension version, name and a
                    // fixed in-progress mode, and is started for a result with the RENAME request
                    // code; context must be an Activity for the cast to succeed.
                    Intent rename = new Intent(context, WDMyProjectsRenameActivity.class);
                    Bundle b = new Bundle();
                    PhotoBook book = PhotoBookManager.getInstance().loadCurrentPhotoBook(bookInfo.uuid);
                    b.putString("BookUID", bookInfo.uuid);
                    b.putString("BookVersion", bookInfo.id);
                    b.putString("BookDimensionVersion", book.getDimensionVersion());
                    b.putString("BookMode", "InProgress");
                    b.putString("BookName", bookInfo.name);
                    rename.putExtras(b);
                    rename.addCategory(Intent.CATEGORY_DEFAULT);
                    ((Activity)(context)).startActivityForResult(rename, WDPurchasedBookDetailActivity.RENAME);
                }
            });
        }
        // Runs last, so a non-empty name from the loaded PhotoBook replaces the summary name set
        // above.
        setBookName(cellHolder);
        return v;
    }

    @Override
    public void clearAlldeleteChecked(){
        for( PhotoBookSummary item : books)
        {
            item.manualRenamed = false;
        }
    }

    /**
     * Example: on a 1080 by 1920 screen the shorter side gives pageSize 360 and a 350 by 350 fit
     * box, and at a density of 3 gapPixels becomes 30.
     */
    private void computeCoverSize( PhotoBook photoBook) {
        DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        pageSize = width > height ? height : width;
        pageSize = pageSize / 3;
        fitPageSize(photoBook, pageSize - 10, pageSize - 10);
        gapPixels =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics);
    }

    /**
     * Fits a page of the book's height-to-width ratio into the box, keeping the box as is when its
     * ratio lies within 0.01 of the book's; the first test uses the book's own ratio and the
     * second uses DimensionHelper's.
     */
    private void fitPageSize( PhotoBook photoBook, int width, int height){
        if(Math.abs((float)height/width - photoBook.getPageRatio()) > 0.01F){
            // height/width is integer division, so the square box passed in gives 1; with ratio
            // 1.3 the else branch sets pageHeight 350 and pageWidth about 269 (350 / 1.3).
            if(height/width > DimensionHelper.getInstance().getPageRatio(photoBook)){
                pageWidth = width;
                pageHeight = CommonUtils.mathRound2Int(width * photoBook.getPageRatio());
            }else{
                pageHeight = height;
                pageWidth = CommonUtils.mathRound2Int(height / photoBook.getPageRatio());
            }
        }else{
            pageWidth = width;
            pageHeight = height;
        }
    }

    /**
     * Builds the cover content: a front-cover background image with the rendered front page laid
     * over it at the cover padding offsets, both inside an InterceptorEventFrameLayout, and caches
     * the page view and frame for this position.
     */
    private void bindCover(  PhotoBookManager.PhotoBookSummary bookInfo,  LinearLayout coverLayout, PhotoBook book, int position){
        coverLayout.removeAllViews();

        // Must run first, because pageSize and gapPixels are read below.
        computeCoverSize(book);

        WDPage coverfrontpage = book.getPageCoverFront();
        // The result is cast to WDPageView below, so the front page must render as that type.
        View pageView = coverfrontpage.getPageView(context, pageSize - 10, pageSize - 10, null);
        pageView.setClickable(true);
        pageView.setLongClickable(true);
        pageView.setEnabled(true);
        pageView.setTag(bookInfo);
        final WDPageView pageview = (WDPageView)pageView;
        pageview.setOnClickListener(clickListener);
        // Touch editing and the add overlay are turned off so the page acts only as a tappable
        // cover that reports bookInfo through clickListener.
        pageview.enableTouch(false);
        pageview.removeOnClickSupport();
        pageview.enableShowAdd(false);
        pageview.refresh();

        // Called with the book's shape, the page size and the dimension version before
        // getDrawableID picks the background drawable below.
        DimensionHelper.getInstance().updateBGValue(book.isSquare(), pageSize - 10, book.getDimensionVersion());

        InterceptorEventFrameLayout framelayout = new InterceptorEventFrameLayout(getContext());

        int webColorBtn_BGHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        float pageRatio = book.getPageRatio();
        // The background spans the page plus the horizontal cover paddings; its height is the page
        // height from pageRatio plus the vertical paddings minus a 2 dp strip, and it is pushed
        // down by the same 2 dp.
        int BGwidth = pageSize - 10 + ArrangePageAdapter.coverLeftPadding + ArrangePageAdapter.coverRightPadding;
        int BGheight = (int) ((pageSize - 10) * pageRatio + ArrangePageAdapter.coverTopPadding
                + ArrangePageAdapter.coverBottomPadding - webColorBtn_BGHeight);
        int sicLeft =  ArrangePageAdapter.coverLeftPadding;
        int sicTop =  ArrangePageAdapter.coverTopPadding;
        int pageW = pageview.getPageWidth();
        // The page view's size comes from its own reported width times pageRatio rather than from
        // pageSize.
        int pageH = (int)(pageW * pageRatio);
        ImageView background = new ImageView(context);
        background.setId(R.id.bg_cover);
        background.setImageResource(DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg", pageSize - 10, book.isSquare()));
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        background.setClickable(true);
        FrameLayout.LayoutParams bglp = new FrameLayout.LayoutParams(BGwidth, BGheight);
        bglp.gravity = Gravity.TOP | Gravity.LEFT;
        bglp.topMargin += CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
        background.setLayoutParams(bglp);

        framelayout.addView(background);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( pageW, pageH);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = sicLeft;
        lp.topMargin = sicTop;
        framelayout.addView(pageView, lp);

        // When the cell has the gray overlay next to coverLayout, the overlay is sized to the page
        // and offset by the cover padding plus gapPixels, so the selection highlight lies over the
        // page.
        if( ((ViewGroup)coverLayout.getParent()).findViewById(R.id.bookcover_gray) != null) {
            RelativeLayout.LayoutParams graylp = new RelativeLayout.LayoutParams(pageW, pageview.getPageHeight());
            graylp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            graylp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            graylp.setMargins(sicLeft+gapPixels, sicTop, 0, 0);
            ((ViewGroup)coverLayout.getParent()).findViewById(R.id.bookcover_gray).setLayoutParams(graylp);
        }

        coverLayout.addView(framelayout);

        // Cached so that getView can reattach this frame for the same position until a refresh
        // clears the caches.
        pageViewCache.put(position, new SoftReference<>(pageview));
        layoutCache.put(position, new SoftReference<>((ViewGroup)framelayout));
    }


    /**
     * Replaces the title with the loaded book's name when that name is non-empty; if reading the
     * name throws, the exception is caught and the summary name stays.
     */
    private void setBookName(BookCellHolder cellHolder){
        if(cellHolder != null){
            String bookName = null;
            try {
                if(PhotoBookManager.getInstance() != null && cellHolder.photoBook != null && !TextUtils.isEmpty(cellHolder.photoBook.getName())){
                    bookName = cellHolder.photoBook.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(bookName != null && !bookName.isEmpty()){
                cellHolder.titleView.setText( bookName);
            }
        }
    }
}
