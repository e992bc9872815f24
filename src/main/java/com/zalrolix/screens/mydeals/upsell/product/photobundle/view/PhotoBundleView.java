/*
 * Lays out a bundle template on top of PCUView: a background overlay image, a photo layer sized by
 * the "mask_layer" params, and one PCUPhotoView per named photo slot. Slot views are cached in
 * photoViews by name and re-added on each refresh. The listener gets onLoadingStarted when a
 * refresh begins and onLoadingComplete when the pending-load counter falls to zero. Editable slots
 * whose names end in "_0" also forward clicks and image edits to it. Pure caption templates hide
 * the photo layer and load no slots.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

public class PhotoBundleView extends PCUView {
    private int pendingPhotoLoads;

    public PhotoBundleView(Context context) {
        super(context);
    }

    public PhotoBundleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoBundleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With no bitmap the tag is the resource ID, otherwise params.tag; the scale type is set to
     * FIT_CENTER before the base class applies the rest of params.
     */
    protected void setViewParams(ImageView view, PCUView.ViewParams params, Bitmap bitmap) {
        if (bitmap == null) {
            view.setTag(Integer.valueOf(params.resourceId));
        } else {
            view.setTag(params.tag);
        }

        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
        view.setScaleType(scaleType);

        setViewParams(view, params);
    }

    protected void internalRefresh() {
        if (this.listener != null) {
            this.listener.onLoadingStarted(this);
        }

        showProgress(false);

        PCUView.ViewParams bgParams = getViewParams("overlay");
        this.backgroundView.setImageResource(bgParams.resourceId);
        setViewParams(this.backgroundView, bgParams, null);

        this.photoLayer.setVisibility(View.VISIBLE);
        this.photoLayer.setBackgroundResource(AppResources.ColorRes.dot_notice_new_dark_red);
        setViewParams(this.contentLayout, getViewParams("overlay_layout"));
        setViewParams(this.photoLayer, getViewParams("mask_layer"));

        if (!isPureCaptionTemplate()) {
            this.photoLayer.setVisibility(View.VISIBLE);
            this.photoLayer.removeAllViews();

            // One extra count is held through the loop, so a slot that settles while the loop is
            // still running cannot bring the counter to zero before later slots are counted; the
            // onPhotoSettled call after the loop releases it. Example: two new slots take the
            // counter 0→1→2→3; two completions and that release bring it back to 0, and
            // onLoadingComplete fires once.
            this.pendingPhotoLoads++;
            for (int i = 0; i < this.photoNames.size(); i++) {
                String photoName = this.photoNames.get(i);
                final PCUView.ViewParams slotParams = getViewParams(this.photoNames.get(i));

                PCUPhotoView photoView = this.photoViews.get(photoName);
                // Only slots with no cached view are built and initialised; a cached view is just
                // re-added with fresh layout params and adds nothing to the counter.
                if (photoView == null) {
                    photoView = new PCUPhotoView(this.context);

                    // A slot with no entry in viewParamsMap still gets a view that is cached and
                    // added, but it is never initialised and never counted as pending.
                    if (this.viewParamsMap.get(photoName) != null)
                    {
                        final int photoIndex = i;
                        final PCUView.ViewParams viewParams = getViewParams("mask_layer");
                        // Both the failure and completion callbacks call onPhotoSettled, matching
                        // the single increment made just before init.
                        PCUPhotoView.PhotoLoadingListener listener = new PCUPhotoView.PhotoLoadingListener() {
                            public void onPhotoLoadingStarted(PCUPhotoView photoView) {
                            }

                            public void onPhotoLoadingFailed(PCUPhotoView photoView) {
                                PhotoBundleView.this.onPhotoSettled();
                            }

                            public void onPhotoLoadingComplete(PCUPhotoView photoView) {
                                ImageTouchView editor = photoView.getImageTouchView();

                                // Touch gestures need both the view-wide touchEnabled flag and the
                                // slot's editable flag; the click and change callbacks below need
                                // only editable plus the "_0" suffix.
                                if ((PhotoBundleView.this.touchEnabled) && (slotParams.editable)) {
                                    editor.addTouchSupport();
                                    editor.enableGesture(true);
                                }

                                if (slotParams.editable) {
                                    if (photoName.endsWith("_0")) {
                                        editor.setOnClickListener(v -> onPhotoClick(photoName, v));
                                        editor.setImageOnClickListener(v -> onImageClick(photoName, v));
                                        photoView.setPhotoChangedListener((changedView, helper) -> onPhotoChanged(photoName, changedView, helper));
                                    }

                                }

                                // Completion is reported once every pending slot has finished
                                // loading or failed.
                                PhotoBundleView.this.onPhotoSettled();
                            }

                            // Frame clicks and image clicks both report onClickPhoto with the slot
                            // name, so the listener cannot tell them apart.
                            private void onPhotoClick(String photoName, View view) {
                                if (PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onClickPhoto(PhotoBundleView.this, photoName);
                                }
                            }

                            private void onImageClick(String photoName, View view) {
                                if (PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onClickPhoto(PhotoBundleView.this, photoName);
                                }
                            }

                            private void onPhotoChanged(String photoName, PCUPhotoView photoView, MDPhotoEditHelper helper) {
                                if (PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onImageChanged(PhotoBundleView.this, photoName, helper);
                                }
                            }
                        };
                        this.pendingPhotoLoads++;
                        photoView.init(this.context, slotParams, viewParams, this.templateFlags, listener);
                    }

                    this.photoViews.put(photoName, photoView);
                }

                setViewParams(photoView, slotParams);
                this.photoLayer.addView(photoView);
            }
            onPhotoSettled();
        } else {
            this.photoLayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pre-decrement then compare, so completion fires only on the exact step to zero; the counter
     * is decremented even when no listener is set.
     */
    private void onPhotoSettled() {
        if (--this.pendingPhotoLoads == 0 && this.listener != null) {
            this.listener.onLoadingComplete(this);
        }
    }
}
