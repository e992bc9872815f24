/*
 * Wires a template's photo layout to touch handling on a container view. bind looks up the
 * DynamicItem for a template and fills its photo slots from the layout configuration when the item
 * has none. It then builds a PcuPageView and, when layout changes are enabled, a PhotoPageView,
 * each fed the slot views registered through addView. Both are added to one GestureTouchListener
 * that receives the container's touch events. Drags reported by PhotoPageView are written back
 * into the slot list and into the matching photo view's layout params; views added after bind are
 * not passed on.
 */
package com.zalrolix.views.pcuview;

import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.Unit;

public class PCUViewBinder {
    protected static final String TAG = PCUViewBinder.class.getSimpleName();

    private ViewGroup container;
    GestureTouchListener touchListener;
    /**
     * Decides whether a PhotoPageView is built and turns off PcuPageView's single tap.
     */
    private boolean changeLayoutEnabled = true;

    /**
     * Keyed by slot name; adding a view under an existing name replaces the earlier one.
     */
    private HashMap<String, PCUPhotoView> photoSlotViews = new HashMap<>();
    private DynamicItem dynamicItem;

    private ViewGroup getContainer() {
        return container;
    }

    public boolean isSupportChangeLayout() {
        return changeLayoutEnabled;
    }

    public void addView(PCUPhotoView photoView, String slotName) {
        photoSlotViews.put(slotName, photoView);
    }

    public void bind(PCUView pcuView, ViewGroup container, String templateId, Size size) {

        this.container = container;

        // The listener is reused across binds, and clear() drops listeners added by an earlier
        // bind so they are not notified twice.
        if (touchListener == null) {
            touchListener = new GestureTouchListener(container);
        }
        touchListener.setPcuView(pcuView);

        touchListener.clear();

        dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        // For an unknown template, bind stops after clearing the listeners and before setting the
        // container's touch listener.
        if (dynamicItem == null) {
            return;
        }
        ArrayList<DynamicPhoto> photos = dynamicItem.getPhotos();
        List<PhotoSlot> photoSlots = resolvePhotoSlots(DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId));
        PcuPageView pcuPageView = createPhotoSlotListener(size, photoSlots, photos);
        PhotoPageView pageChangeOrientationController = createCropOrientationController(size, photoSlots);

        touchListener.addListener(pcuPageView);
        touchListener.addListener(pageChangeOrientationController);
        // The container forwards every event to the gesture listener and always consumes it.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onTouch(v, event);
                return true;
            }
        });
    }

    /**
     * Slots come from the layout only when the item has none, so later binds reuse the same list
     * along with any edits; each layout slot is added as a new PhotoSlot filled by copy() rather
     * than shared.
     */
    private List<PhotoSlot> resolvePhotoSlots(DynamicItem dynamicItem) {
        if (dynamicItem.getPhotoSlots().size() == 0) {
            for (PhotoSlot photoSlot : DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId()).getPhotoSlots()) {
                PhotoSlot copy = new PhotoSlot();
                copy.copy(photoSlot);

                dynamicItem.getPhotoSlots().add(copy);
            }
        }
        return dynamicItem.getPhotoSlots();
    }

    private PcuPageView createPhotoSlotListener(Size size, List<PhotoSlot> photoSlots, ArrayList<? extends DynamicPhoto> photos) {
        final PcuPageView pcuPageView = new PcuPageView(getContainer(), photoSlots, size);
        // Each registered view's image touch view is attached under its slot name.
        MapsKt.forEach(photoSlotViews, new kotlin.jvm.functions.Function1<Map.Entry<? extends String, ? extends PCUPhotoView>, Unit>() {
            @Override
            public Unit invoke(Map.Entry<? extends String, ? extends PCUPhotoView> entry) {
                pcuPageView.setPhotoSlotView(entry.getKey(), entry.getValue().getImageTouchView());
                return null;
            }
        });
        pcuPageView.setPcuPhotos(photos);
        pcuPageView.setSingleTapEnable(!isSupportChangeLayout());
        pcuPageView.init();
        return pcuPageView;
    }

    private PhotoPageView createCropOrientationController(Size size, List<PhotoSlot> photoSlots) {
        final PhotoPageView pageChangeOrientationController;
        // When layout changes are off, null is returned.
        if (isSupportChangeLayout()) {
            pageChangeOrientationController = new PhotoPageView(getContainer(), photoSlots, size);
            final PhotoPageView cropOrientationController = pageChangeOrientationController;
            MapsKt.forEach(photoSlotViews, new kotlin.jvm.functions.Function1<Map.Entry<? extends String, ? extends PCUPhotoView>, Unit>() {
                @Override
                public Unit invoke(Map.Entry<? extends String, ? extends PCUPhotoView> entry) {
                    cropOrientationController.addPhotoSlotView(entry.getKey(), entry.getValue().getImageTouchView());
                    return null;
                }
            });
            pageChangeOrientationController.init();
            pageChangeOrientationController.forbidAllTouch(false);
            pageChangeOrientationController.enterCropOrientationMode();
            pageChangeOrientationController.setOnPhotosDragListener(new PhotosDragListener() {
                @Override
                public void onDrag(ArrayList<PhotoSlot> draggedSlots) {
                    // Dragged slot i is written into photoSlots entry i, so both lists must share
                    // their order; e.g. with a 1000×800 size, width2 0.25 gives a width of 250 and
                    // x2 0.1 gives a left of 100, with width and height rounded up and left and
                    // top truncated.
                    if (draggedSlots != null && draggedSlots.size() > 0) {
                        for (int i = 0; i < draggedSlots.size(); i++) {
                            PhotoSlot photoSlot = photoSlots.get(i);
                            photoSlot.width2 = draggedSlots.get(i).width2;
                            photoSlot.height2 = draggedSlots.get(i).height2;
                            photoSlot.x2 = draggedSlots.get(i).x2;
                            photoSlot.y2 = draggedSlots.get(i).y2;
                            PCUPhotoView view = photoSlotViews.get(photoSlots.get(i).slotName);
                            if (view != null) {
                                PCUView.ViewParams params = view.viewParams;
                                params.width = (int) Math.ceil((size.getWidth() * draggedSlots.get(i).width2));
                                params.height = (int) Math.ceil((size.getHeight() * draggedSlots.get(i).height2));
                                params.left = (int) (draggedSlots.get(i).x2 * size.getWidth());
                                params.top = (int) (draggedSlots.get(i).y2 * size.getHeight());
                            }
                        }
                    }
                }
            });
        } else {
            pageChangeOrientationController = null;
        }
        return pageChangeOrientationController;
    }

}
