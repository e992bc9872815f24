/*
 * Renders one photo book page as a FrameLayout holding three stacked ImageViews: the page image
 * loaded by URL, a front overlay that shapes covers and left or right pages, and a border on top.
 * init must run before the view shows anything. It sizes the view, creates or reuses the child
 * views, starts the image load and reports start, failure and completion through PageLoadListener.
 * The two inside-cover indexes drop all children and show only a color, so a recycled view
 * rebuilds its children on the next init. refreshSizeScaled later fits the page to a new size by
 * scaling the view instead of relaying it out.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;
import com.zalrolix.wrendait.R;

public class WDWebPageView extends FrameLayout {

    /**
     * Loads target a NonViewAware, so these options shape decoding and memory and disk caching,
     * while this class sets the finished bitmap itself.
     */
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .build();
    private String imageUrl;
    /**
     * Unscaled page size from the latest init; refreshSizeScaled computes its scale relative to
     * these values.
     */
    private int pageWidth,pageHeight;
    private PageLoadListener pageLoadListener = null;
    private int index = 0;
    private int pageCount = 0;
    /**
     * True between the loader's start callback and its failure or completion callback; setLoading
     * lets callers override it.
     */
    private boolean loading = false;

    private ImageView pageImageView = null;
    private ImageView pageFrontView = null;
    private ImageView borderView = null;

    public WDWebPageView(Context context) {
        super(context, null);
    }

    public WDWebPageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public WDWebPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageView getPageImageView() {
        return pageImageView;
    }

    public void init(String imageUrl, int index, int pageCount, int pageWidth, int pageHeight, PageLoadListener loadListener) {
        this.imageUrl = imageUrl;
        this.index = index;
        this.pageCount = pageCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.pageLoadListener = loadListener;

        // Layout params already set by a parent are resized in place, which keeps their subclass
        // type; a view without params gets plain ViewGroup params.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(pageWidth, pageHeight);
        } else {
            params.width = pageWidth;
            params.height = pageHeight;
        }
        this.setLayoutParams(params);

        // Inside cover pages only get a plain background color; a reused view drops its page views
        if (index == pageCount - 2 || index == 1) {

            this.setBackgroundColor(getResources().getColor(R.color.clr_insidecover));
            this.removeAllViews();
            // With pageCount 20, indexes 1 and 18 end here. Nulling the fields makes the next init
            // on this reused view create fresh children.
            pageImageView = null;
            borderView = null;
            pageFrontView = null;
            return;
        }
        // Each child view is created once and afterwards only relaid out, so a recycled view keeps
        // its children and their stacking order.
        if (pageImageView == null) {
            pageImageView = new ImageView(getContext());
            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            frLp.leftMargin = 0;frLp.topMargin = 0;frLp.rightMargin = 0;frLp.bottomMargin = 0;

            this.addView(pageImageView, frLp);
        } else {
            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            frLp.leftMargin = 0;frLp.topMargin = 0;frLp.rightMargin = 0;frLp.bottomMargin = 0;
            this.updateViewLayout(pageImageView, frLp);
        }

        if (borderView == null) {
            borderView = new ImageView(getContext());
            // The border check uses the factory's global page count, while the front overlay below
            // uses the pageCount passed to init. Even indexes get the right border and odd ones
            // the left: index 4 is a right page and index 5 a left page. Index 0 and the last
            // index get no border.
            if (index != PageViewFactory.instance().getPageCount()-1 && index != 0) {
                if (index % 2 == 0) {
                    borderView.setBackgroundResource(R.drawable.page_border_right);
                } else {
                    borderView.setBackgroundResource(R.drawable.page_border_left);
                }
            }

            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            frLp.leftMargin = 0;frLp.topMargin = 0;
            this.addView(borderView, frLp);
        } else {

            // On reuse a cover index clears the previous border drawable, as a new view has none.
            if (index != 0 && index != PageViewFactory.instance().getPageCount() - 1) {
                if (index % 2 == 0) {
                    borderView.setBackgroundResource(R.drawable.page_border_right);
                } else {
                    borderView.setBackgroundResource(R.drawable.page_border_left);
                }
            } else {
                borderView.setBackgroundResource(0);
            }

            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            frLp.leftMargin = 0;frLp.topMargin = 0;
            this.updateViewLayout(borderView, frLp);
        }

        // A null URL skips loading, so the image view keeps any bitmap it held from an earlier
        // init.
        if (imageUrl != null) {
            ImageSize targetSize = new ImageSize(this.pageWidth, this.pageHeight);
            // NonViewAware decodes to the page size and takes the scale type from the image view
            // without binding to it, which is why onLoadingComplete sets the bitmap by hand.
            NonViewAware imgAware = new NonViewAware(targetSize, ViewScaleType.fromImageView(pageImageView));
            ImageLoader.getInstance().displayImage(imageUrl, imgAware, imageOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    loading = true;
                    if (pageLoadListener != null) {
                        pageLoadListener.onImageLoadingStarted(WDWebPageView.this);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason reason) {

                    loading = false;
                    if (pageLoadListener != null) {
                        pageLoadListener.onImageLoadingFailed(WDWebPageView.this);
                    }
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                    loading = false;
                    // A load started by an earlier init of this reused view leaves the image alone.
                    if (!imageUri.equals(WDWebPageView.this.imageUrl)) {
                        return;
                    }
                    pageImageView.setImageBitmap(bitmap);
                    if (pageLoadListener != null) {
                        // loadFromCache is always reported as false from this callback.
                        pageLoadListener.onImageLoadingComplete(WDWebPageView.this, false);
                    }
                }
            });
        }

        if (pageFrontView == null) {
            pageFrontView = new ImageView(getContext());
            // Last index gets the rear cover, index 0 the front cover, other even indexes a right
            // page and odd ones a left page. The nested ternary used on reuse follows the same
            // order.
            if (index == pageCount - 1) {

                pageFrontView.setBackgroundResource(R.drawable.page_cover_rear);
            } else if (index == 0) {

                pageFrontView.setBackgroundResource(R.drawable.page_cover_front);
            } else if (index % 2 == 0) {

                pageFrontView.setBackgroundResource(R.drawable.page_front_right);
            } else {

                pageFrontView.setBackgroundResource(R.drawable.page_front_left);
            }
            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            frLp.leftMargin = 0;frLp.topMargin = 0;
            this.addView(pageFrontView, frLp);
        } else {
            pageFrontView.setBackgroundResource(index == pageCount - 1 ? R.drawable.page_cover_rear
                    : index == 0 ? R.drawable.page_cover_front
                    : index % 2 == 0 ? R.drawable.page_front_right : R.drawable.page_front_left);
            FrameLayout.LayoutParams frLp = new FrameLayout.LayoutParams(pageWidth, pageHeight);
            frLp.leftMargin = 0;frLp.topMargin = 0;
            this.updateViewLayout(pageFrontView, frLp);
        }
        // The front overlay and then the border are raised above the page image, so the border
        // ends topmost, matching the order in which a fresh view adds them.
        pageFrontView.bringToFront();
        borderView.bringToFront();

        this.requestLayout();
        this.invalidate();
    }

    /**
     * Scale is relative to the size given to init. With init at 400x600 and a call with 200x300,
     * both scales become 0.5. Passing the same size returns early and leaves any earlier scale in
     * place.
     */
    public void refreshSizeScaled(int pageWidth, int pageHeight) {
        if (pageWidth != this.pageWidth || pageHeight != this.pageHeight) {
            this.setScaleX(pageWidth / (float)this.pageWidth);
            this.setScaleY(pageHeight / (float)this.pageHeight);
        }
    }
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void refresh(int pageWidth, int pageHeight) {

    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * page is this view, so a receiver can read getIndex to learn which page changed state.
     */
    public interface PageLoadListener {

        void onImageLoadingComplete(WDWebPageView page, boolean loadFromCache);

        void onImageLoadingFailed(WDWebPageView page);

        void onImageLoadingStarted(WDWebPageView page);
    }
}
