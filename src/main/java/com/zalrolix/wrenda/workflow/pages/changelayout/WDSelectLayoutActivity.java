package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.LinkedThemesHelper;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of layout templates for one page of the current book. The page comes from "page_index";
 * subclasses fill the template list (initData), set the title (initTitle) and build the cells, and
 * return the choice with setResult. The grid has two columns.
 */
public abstract class WDSelectLayoutActivity extends FBYActivity {

    protected static final int COLUMN_COUNT = 2;

    protected Context context;
    protected int pageIndex = 0;
    protected WDPage page;
    protected WDPage currentPage;
    protected WDPhoto sourcePhoto;
    protected ArrayList<LayoutTemplate> templateList;
    protected ArrayList<LayoutTemplate> optionalLayoutTemplates;
    protected LayoutPageProvider.TemplateFilter selectedPhotos = LayoutPageProvider.TemplateFilter.All;
    protected LayoutPageProvider.TemplateFilter fromEditPage = LayoutPageProvider.TemplateFilter.All;
    protected boolean jumpToEditPage = false;
    protected boolean jumpFromFoilAlert = false;
    protected boolean foilTemplatesOnly = false;
    protected boolean undoFromMergePage = false;
    protected boolean fromEditorPage = false;
    protected boolean captionsPreserved = false;
    protected boolean showRecommendedThemes = false;
    protected String viewTagPrefix = "layout_";
    protected SelectLayoutAdapter adapter;
    protected GridView gridView;
    protected GridView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_select_layout);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        context = this;

        Intent intent = getIntent();
        pageIndex = intent.getIntExtra("page_index", 0);
        jumpToEditPage = intent.getBooleanExtra("jumptoeditpage", false);
        jumpFromFoilAlert = intent.getBooleanExtra("isJumpFromFoilAlert", false);
        foilTemplatesOnly = intent.getBooleanExtra("isOnlyShowFoilCover", false);
        undoFromMergePage = intent.getBooleanExtra("undo_from_merge_page", false);
        // Opened from the page editor to change the layout of a page that is already designed:
        // its captions are kept.
        fromEditorPage = intent.getBooleanExtra("FROM_CHANGE_LAYOUT", false);
        captionsPreserved = fromEditorPage;
        if (intent.getSerializableExtra("coverTemplateListMode") instanceof LayoutPageProvider.TemplateFilter) {
            selectedPhotos = (LayoutPageProvider.TemplateFilter) intent.getSerializableExtra("coverTemplateListMode");
            fromEditPage = selectedPhotos;
        }
        sourcePhoto = intent.getParcelableExtra("photo");

        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book != null) {
            page = book.getPage(pageIndex);
            currentPage = page;
        }

        initData();
        initTitle();
        initUI();
    }

    protected abstract void initData();

    protected abstract void initTitle();

    protected void initUI() {
        gridView = (GridView) findViewById(R.id.grid_layouts);
        listView = gridView;
        gridView.setNumColumns(COLUMN_COUNT);
        // The spacer rows of the cover grid are only needed when some template offers linked
        // themes.
        showRecommendedThemes = false;
        if (templateList != null) {
            PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            for (LayoutTemplate template : templateList) {
                if (!LinkedThemesHelper.INSTANCE.getLinkedThemeList(template.getTemplateID(), book != null && book.isSquare()).isEmpty()) {
                    showRecommendedThemes = true;
                    break;
                }
            }
        }
        gridView.setAdapter(adapter);
    }

    /**
     * Width of the page drawn in one cell: three quarters of a column, which leaves room for the
     * frame art around the page.
     */
    protected float getCellWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float columnWidth = (metrics.widthPixels - CommonUtils.dipToPixels(this, 10) * (COLUMN_COUNT + 1)) / (float) COLUMN_COUNT;
        return columnWidth * 0.75f;
    }

    protected float getCellHeight() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        return getCellWidth() * getPageRatio(book != null ? book.getDimensionVersion() : null);
    }

    protected float getPageRatio(String dimensionVersion) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        return DimensionHelper.getInstance().getPageRatioByVersion(book != null && book.isSquare(), dimensionVersion);
    }

    /**
     * Puts the chosen page into the current book at this screen's page index and saves the book.
     */
    protected void saveEditInfoToBook(WDPage newPage) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null || newPage == null) {
            return;
        }
        if (newPage.isPreviewMode()) {
            newPage.setPreviewMode(false);
        }
        newPage.setParent(book);
        newPage.resetPhotoParent();
        book.replaceWithNewPage(newPage, pageIndex);
        book.setCurrentPage(newPage);
        book.save();
    }

    /**
     * A new cover takes the template's background: setCoverBg applies a fixed template colour
     * itself, and otherwise the template's default fill is used unless the user set the cover
     * colour by hand.
     */
    protected void saveBgColorToBook(WDPage newPage, LayoutTemplate template) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (book == null || newPage == null || template == null || !newPage.isCover()) {
            return;
        }
        if (template.isBgFixed()) {
            book.setCoverBg(book.getBookBg());
        } else if (template.getDefaultBackground() != null && !book.isBgColorCoverManuallySet()) {
            book.setCoverBg(template.getDefaultBackground());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_up);
    }

    @Override
    protected void release() {
    }

    /**
     * Cells for the templates of this screen: templateList when a subclass filled it, else
     * optionalLayoutTemplates.
     */
    protected abstract class SelectLayoutAdapter extends BaseAdapter {
        private final Context adapterContext;

        public SelectLayoutAdapter(Context context) {
            this.adapterContext = context;
        }

        public Context getContext() {
            return adapterContext;
        }

        private List<LayoutTemplate> templates() {
            return templateList != null ? templateList : optionalLayoutTemplates;
        }

        @Override
        public int getCount() {
            return templates() == null ? 0 : templates().size();
        }

        @Override
        public Object getItem(int position) {
            return templates().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
