/*
 * Variant of the layout chooser that shows each optional template as a shape preview and applies
 * the tapped one to the page. initData sets up LayoutPageProvider with the page and its index and
 * takes the template list that SelectShapeAdapter renders. A tap drops photos whose slots the new
 * template lacks, hands the page to saveEditInfoToBook and finishes with the page index. Tapping
 * the template the page already uses, when the page has photos or captions, finishes as cancelled
 * instead.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrendait.R;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;

import java.util.ArrayList;

public class WDSelectShapeActivity extends WDSelectLayoutActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        //Init Variable
        if (null != this.page) {
            this.page.resetAdjustSlots();
            this.page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
            int pageIndex = this.page.getParent().getPageIndex(this.page);
            LayoutPageProvider.instance().InitPageViewProvider(this.page, pageIndex, true, fromEditPage);
        }

        // The template list is taken after the provider is set up for this page, and before the
        // adapter that indexes into it is created.
        optionalLayoutTemplates = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
        this.context = this;
        this.adapter = new SelectShapeAdapter(context);
    }

    @Override
    protected void initTitle() {
        setTitle(R.string.TXT_SELECT_SHAPE);
    }

    @Override
    protected void initUI() {
        super.initUI();
        // Adds 15 dp, converted to pixels, above and below the list.
        this.listView.setPadding(0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0f), 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0f));
    }


    /**
     * Builds a fixed, non-interactive preview for each template and reuses a convert view only
     * when its tag names the same template.
     */
    protected class SelectShapeAdapter extends SelectLayoutAdapter {
        public SelectShapeAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout container = null;
            //Init Variable
            final String templateUid = optionalLayoutTemplates.get(position).getTemplateUID();
            final PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();

            // A reused view is kept only if its tag is viewTagPrefix plus this template's UID; any
            // other view is rebuilt, so a recycled row never shows a different template.
            if (convertView == null || !(convertView.getTag().toString().equals(viewTagPrefix + templateUid))) {

                int width = (int) getCellWidth();
                int height = (int) getCellHeight();
                // The preview uses the page's current layout mode and the cell size.
                final WDPageView pageView = (WDPageView) LayoutPageProvider.instance().getViewByTemplate(context, optionalLayoutTemplates.get(position), page.getLayout(), width, height, new WDPageView.ImageLoadingListener() {
                    @Override
                    public void onImageLoadingStarted(WDPageView view, final PhotoSlot slot) {
                    }

                    @Override
                    public void onImageLoadingFailed(final WDPageView view, final PhotoSlot slot) {

                    }

                    @Override
                    public void onImageLoadingComplete(final Bitmap loadedImage, WDPageView view, final PhotoSlot slot) {
                    }

                    @Override
                    public void onPageLoadingComplete(final WDPageView view) {
                        // Posted so the listener is cleared and the background refreshed after the
                        // current loading callback has returned.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setPageLoadingListener(null);
                                view.refreshBackGroundColorPartially(page, true);
                            }
                        });
                    }

                }, false, false);

                // Every interaction is switched off, so the preview reacts only through the
                // container's click.
                if (pageView != null) {
                    pageView.enableTouch(false);
                    pageView.enablePhotoEdit(false);
                    pageView.enableDoubleTap(false);
                    pageView.enableLongTap(false);
                    pageView.enableSwipe(false);
                    pageView.setCaptionEditable(false);
                    pageView.updateViewInEditPageMode();
                }

                container = new FrameLayout(context);
                container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

                final FrameLayout pageContainer = new SelectLayoutViewGroup(context);
                DimensionHelper.getInstance().updateBGValue(book.isSquare(), (int) getCellWidth(), null);
                float pageRatio = getPageRatio(book.getDimensionVersion());

                // Container width is the cell width plus two gaps, and its height is the cell
                // width times the book's page ratio plus two gaps.
                FrameLayout.LayoutParams pageContainerLayoutParams = new FrameLayout.LayoutParams(
                        (int) (getCellWidth() + ArrangePageAdapter.gapTiny + ArrangePageAdapter.gapSmallAlt),
                        (int) (getCellWidth() * pageRatio + ArrangePageAdapter.gapNarrow + ArrangePageAdapter.gapWide));
                pageContainerLayoutParams.gravity = Gravity.CENTER;
                pageContainer.setLayoutParams(pageContainerLayoutParams);


                pageContainer.setBackgroundResource(DimensionHelper.getInstance().getDrawableID(getContext(), "page_edit_bg", (int) getCellWidth(), book.isSquare()));

                // A view can have only one parent, so the page view is detached from any earlier
                // one first.
                if (pageView.getParent() != null && (pageView.getParent() instanceof ViewGroup)) {
                    ((ViewGroup) pageView.getParent()).removeView(pageView);
                }

                FrameLayout.LayoutParams pageLayoutParams = new FrameLayout.LayoutParams(pageView.getPageWidth(), pageView.getPageHeight());
                pageLayoutParams.gravity = Gravity.CENTER;
                pageContainer.addView(pageView, pageLayoutParams);

                pageContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        LayoutTemplate pageLayoutTemplate = page.getLayoutTemplate();

                        // Choosing the same template on a page that has content changes nothing,
                        // so the screen finishes as cancelled.
                        if (page.hasPhotoOrCaptionAdded() && pageLayoutTemplate.getTemplateUID() != null) {
                            if (pageLayoutTemplate.getTemplateUID().equals(templateUid)) {
                                Intent intent = new Intent();
                                setResult(RESULT_CANCELED, intent);
                                finish();
                                return;
                            }
                        }

                        WDPageView newPageView = pageView;
                        if (newPageView == null) {
                            return;
                        }

                        WDPage newWDPage = newPageView.getWDPage();
                        if (newWDPage != null) {
                            // Photos whose slot name matches no slot of the new template in the
                            // current mode, ignoring case, are dropped: photos in slots A, B and C
                            // with template slots a and b lose the C photo. Removal waits until
                            // the scan ends, so the photo list is not changed while it is being
                            // iterated.
                            if (newWDPage.getAllPhotos().size() > 0) {
                                LayoutTemplate template = newWDPage.getLayoutTemplate();
                                ArrayList<WDPhoto> allPhotosToRemove = new ArrayList<WDPhoto>();
                                ArrayList<PhotoSlot> allPhotoSlots = template.getLayoutTemplatePhotoSlots(newWDPage.getLayout());
                                if (allPhotoSlots != null && allPhotoSlots.size() > 0) {
                                    for (WDPhoto p : newWDPage.getAllPhotos()) {
                                        boolean isValid = false;
                                        for (PhotoSlot slot : allPhotoSlots) {
                                            if (p.getSlotName().equalsIgnoreCase(slot.name)) {
                                                isValid = true;
                                                break;
                                            }
                                        }
                                        if (!isValid) {
                                            allPhotosToRemove.add(p);
                                        }
                                    }

                                    for (WDPhoto p : allPhotosToRemove) {
                                        newWDPage.removePhoto(p);
                                    }
                                }
                            }
                        }

                        saveEditInfoToBook(newWDPage);

                        Intent intent = new Intent();

                        // jumptoeditpage is passed back only when it was set on this screen, and
                        // the page index is always sent.
                        if (jumpToEditPage) {
                            intent.putExtra("jumptoeditpage", true);
                        }
                        intent.putExtra("page_index", pageIndex);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                container.addView(pageContainer);
                // This tag is what the reuse check at the top of getView compares.
                container.setTag(viewTagPrefix + templateUid);
                return container;
            }
            return convertView;
        }
    }
}
