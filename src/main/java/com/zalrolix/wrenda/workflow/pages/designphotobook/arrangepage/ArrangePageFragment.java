/*
 * Shows every page of the current PhotoBook in a drag grid and applies reorder, merge, add and
 * delete actions to it. The adapter and grid report actions through the handler, the drag listener
 * and the PageActionListener methods. Each change edits the book, marks the host activity dirty
 * and refills the shared page list in place. Grid position p is page index p - 1, because the
 * first item is the spine item. The cell width is known only after the first layout, and a
 * snapshot taken in onCreate lets resetAddorDelete undo everything done on this screen.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PageAdder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.addremovepage.WDAddRemovePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditSpineTextActivity;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Grid of all pages of the current book, two per row (four in landscape), with the spine and tip
 * item first and the trash bin last. Mode 0 arranges (drag to reorder, onto a page to merge, to
 * the trash to delete), mode 1 adds a spread after the tapped page, mode 2 deletes the tapped
 * page. The book never grows past DeveloperPreferences.pageMaxNum inner pages nor shrinks under
 * pageMinNum: at the minimum a deleted page is only emptied.
 */
public class ArrangePageFragment extends BaseDesignPhotoBookFragment implements ArrangePageAdapter.PageActionListener {

    private static final String TAG = ArrangePageFragment.class.getSimpleName();

    public static final int MODE_ARRANGE = 0;
    public static final int MODE_ADD = 1;
    public static final int MODE_DELETE = 2;

    /**
     * These are handled by the handler below, which the adapter receives; for MSG_ADD_PAGE, arg1
     * is the grid position.
     */
    static final int MSG_ORDER_CHANGED = 1002;
    static final int MSG_ADD_PAGE = 1003;
    static final int MSG_PAGE_BOUND = 2001;
    /** Pages added by one tap in add mode: one spread. */
    static final int PAGES_PER_ADD = 2;

    /** Scale of the single page view against the page drawn in the grid. */
    public static float scaleFactor = 1.0f;

    private DragGridViewNew gridView;
    private ArrangePageAdapter adapter;
    /**
     * The adapter gets this same list, so it is refilled in place rather than replaced.
     * SoftReference lets an entry's page be dropped under memory pressure.
     */
    private final ArrayList<SoftReference<WDPage>> pages = new ArrayList<SoftReference<WDPage>>();
    private int mode = MODE_ARRANGE;
    private boolean initIsLandscape = false;
    private int initListIndex = -1;
    private JSONObject bookSnapshot;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ORDER_CHANGED:
                    onOrderChanged();
                    break;
                case MSG_ADD_PAGE:
                    addPagesAfter(msg.arg1);
                    break;
                case MSG_PAGE_BOUND:
                    // Only logged; nothing else reacts to a bound page.
                    Logger.d(TAG, "page bound--->position = " + msg.arg1 + ", page = " + msg.arg2);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public void setMode(int mode) {
        this.mode = mode;
        if (adapter != null) {
            adapter.setMode(mode);
            adapter.notifyDataSetChanged();
        }
        if (gridView != null) {
            // Dragging is allowed only while arranging.
            gridView.setIsDragable(mode == MODE_ARRANGE);
        }
    }

    public int getMode() {
        return mode;
    }

    public void setInitIsLandscape(boolean landscape) {
        this.initIsLandscape = landscape;
    }

    public void setInitListIndexFromAddRemoveActivity(int startIndex) {
        this.initListIndex = startIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            // Kept so that "don't save" can put the book back as it was when the screen opened.
            bookSnapshot = book.save();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wd_fragment_arrangepage, container, false);
        gridView = (DragGridViewNew) root.findViewById(R.id.grid_pages);
        // Either the flag given before creation or the current orientation makes the grid
        // landscape.
        final boolean landscape = initIsLandscape || isLandscape();
        final int columns = landscape ? 4 : 2;
        gridView.setNumColumns(columns);
        loadPages();
        adapter = new ArrangePageAdapter(getActivity(), pages, handler, this);
        adapter.setMode(mode);
        adapter.setLandScape(landscape);
        gridView.setAdapter(adapter);
        gridView.setIsDragable(mode == MODE_ARRANGE);
        gridView.setDragListener(new DragGridViewNew.DragListener() {
            @Override
            public void onBeginDrag(int pos) {
            }

            @Override
            public void onEndDrag(int pos) {
            }

            @Override
            public void onDeleteByTrashBin(int pos) {
                onPageDeleted(pos);
            }
        });
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can run before the grid has a width. The listener waits, then removes
                // itself on the first pass that has one, so it runs once.
                if (gridView.getWidth() <= 0) {
                    return;
                }
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                // A 1000 pixel grid with 20 pixels of padding on each side and 2 columns gives
                // cells 480 wide.
                float cellWidth = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight()) / (float) columns;
                if (book != null) {
                    DimensionHelper.getInstance().updateBGValue(book.isSquare(), (int) cellWidth, book.getDimensionVersion());
                }
                adapter.setCellWidth(cellWidth);
                adapter.notifyDataSetChanged();
                // The requested start page is applied once, after the cells have their size.
                if (initListIndex >= 0) {
                    setSelection(initListIndex);
                    initListIndex = -1;
                }
            }
        });
        return root;
    }

    /**
     * Grid items: the spine/tip item, one item per page and the trash bin.
     */
    private void loadPages() {
        // A book of 10 pages gives 12 items: the spine item at 0, pages at 1 to 10 and the trash
        // at 11.
        pages.clear();
        pages.add(new SoftReference<WDPage>(null));
        int count = PageViewFactory.instance().getPageCount();
        for (int i = 0; i < count; i++) {
            pages.add(new SoftReference<WDPage>(PageViewFactory.instance().validatePage(i)));
        }
        pages.add(new SoftReference<WDPage>(null));
    }

    public void notifyDataUpdated() {
        loadPages();
        if (adapter != null) {
            // The adapter's cache is dropped, since a page index may now hold another page.
            adapter.clearCache();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to the page with the given index.
     */
    public void setSelection(int pageIndex) {
        if (gridView != null) {
            // The grid position is the page index plus one for the spine item.
            gridView.setSelection(Math.max(0, pageIndex + 1));
        }
    }

    /**
     * Index of the first page on screen.
     */
    public int getPageViewIndex() {
        if (gridView == null) {
            return 0;
        }
        // Maps back from the grid position; while the spine item is first on screen this gives
        // page 0.
        return Math.max(0, gridView.getFirstVisiblePosition() - 1);
    }

    public int getSinglePageWidth() {
        return adapter != null ? (int) (adapter.getPageViewWidth() * scaleFactor) : 0;
    }

    public int getSinglePageHeight() {
        // Height follows width through the book's page ratio.
        return (int) (getSinglePageWidth() * DimensionHelper.getInstance().getCurrentBookPageRatio());
    }

    /**
     * The single page finished its move: the grid takes touches again.
     */
    public void notifyCustomAnimationEnd() {
        if (gridView != null) {
            gridView.setIsDragable(mode == MODE_ARRANGE);
        }
    }

    private void markDirty() {
        Activity host = getActivity();
        // Which flag is set depends on the host; any other host gets none.
        if (host instanceof WDAddRemovePageActivity) {
            ((WDAddRemovePageActivity) host).setDirty(true);
        } else if (host instanceof WDArrangePageActivity) {
            ((WDArrangePageActivity) host).setOrderChanged(true);
        }
    }

    private void onOrderChanged() {
        markDirty();
        // The undo manager records the change with the first visible page index.
        PhotoBookUndoManager.INSTANCE.bookHasChanged(getPageViewIndex());
        notifyDataUpdated();
    }

    /**
     * Adds one spread after the page at the grid position; the first spread goes after the front
     * cover. The book keeps at most pageMaxNum inner pages.
     */
    void addPagesAfter(int position) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            return;
        }
        // With 20 inner pages, the add needs 22 to be within the maximum.
        if (!canAddPages(book.getInternalPageCount(), PAGES_PER_ADD, book.isSquare())) {
            if (getActivity() != null) {
                PhotoBook.showMaximumWarningDialog(getActivity(), book.isSquare());
            }
            return;
        }
        // Grid position 1 is the front cover (page 0); inner pages start at page index 2.
        int innerPagesBefore = Math.max(0, Math.min(position - 2, book.getInternalPageCount()));
        if (innerPagesBefore == 0) {
            book.addPages(PageAdder.PagePosition.BEGIN, 0, PAGES_PER_ADD);
        } else {
            book.addPages(PageAdder.PagePosition.AFTER, innerPagesBefore, PAGES_PER_ADD);
        }
        PhotoBookManager.getInstance().broadcastBookEdited();
        markDirty();
        notifyDataUpdated();
    }

    static boolean canAddPages(int innerPageCount, int added, boolean square) {
        // Reaching exactly the maximum is allowed.
        return innerPageCount + added <= DeveloperPreferences.pageMaxNum(square);
    }

    static boolean canRemovePage(int innerPageCount) {
        // The comparison is strict, so at the minimum no page can be removed.
        return innerPageCount > DeveloperPreferences.pageMinNum();
    }

    /**
     * Deletes the page at the grid position. A cover loses its photos and captions; an inner page
     * is removed, or only emptied when the book is at its minimum page count.
     */
    @Override
    public void onPageDeleted(int position) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null) {
            return;
        }
        // Grid position minus one for the spine item.
        WDPage page = book.getPage(position - 1);
        if (page == null) {
            return;
        }
        if (page.isCover()) {
            page.clearPhotos();
            // A cover is never removed, only cleared and set back to its default layout.
            page.resetToDefaultLayout();
            page.doSave();
        } else if (canRemovePage(book.getInternalPageCount())) {
            book.removePage(page);
        } else {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(String.format(CountryLocale.getString(R.string.TXT_MSG_MINIMUM_PAGES), DeveloperPreferences.pageMinNum()))
                        .setPositiveButton(R.string.TXT_OK, null)
                        .show();
            }
            // At the minimum the page stays and loses only its photos; its layout is kept.
            page.clearPhotos();
            page.doSave();
        }
        // Saved after every branch; then the book is announced as edited and the grid rebuilt.
        book.save();
        PhotoBookManager.getInstance().broadcastBookEdited();
        markDirty();
        notifyDataUpdated();
    }

    @Override
    public void onPageMerged(int fromIndex, int toIndex, WDPage.PageType pageType) {
        // A merge is handled like a reorder.
        onOrderChanged();
    }

    @Override
    public void onSpineClicked() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null || getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), WDEditSpineTextActivity.class);
        intent.putExtra("page_index", book.getCoverFrontPageIndex());
        intent.putExtra("page", book.getPageCoverFront());
        // The result comes back through onActivityResult, which acts on any request code.
        startActivityForResult(intent, 1012);
    }

    /**
     * Puts the book back as it was when this screen opened.
     */
    public void resetAddorDelete() {
        if (bookSnapshot == null) {
            return;
        }
        // A new book is loaded from the snapshot, saved and made current, so the edits made on
        // this screen are dropped.
        PhotoBook book = new PhotoBook();
        book.load(bookSnapshot);
        book.save();
        PhotoBookManager.getInstance().setCurrentPhotoBook(book);
        notifyDataUpdated();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Any successful result counts as a change.
            markDirty();
            notifyDataUpdated();
        }
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> pages) {
        notifyDataUpdated();
    }

    @Override
    protected void release() {
        // Drops pending messages so that none runs after release.
        handler.removeCallbacksAndMessages(null);
    }
}
