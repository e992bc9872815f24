/*
 * On view creation, the fragment fixes the default template id, tells the item registry it is
 * current, and defers building the PCUView preview until the content area is measured. Photo taps
 * go through selectPhoto, and loads and edits come back through the preview listener. doAddOrder
 * and doRemoveOrder change the cart items and the registry list together, and register or clear
 * this fragment as the upsell manager's clean listener. A clean request only sets a flag; the
 * removal runs at the next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.PopSocketViewFactory;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.manager.McPopSocketSkuManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItemRegistry;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.HashMap;

/**
 * Pop socket upsell: one template from the pop socket templates, shown through PCUView; tapping a
 * slot picks a photo for it, and adding the order puts the item's SKU and quantity on the photo's
 * cart item and registers the item for the order.
 */
public class PopSocketUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

    private RelativeLayout contentLayout;
    private Button purchaseButton;
    private TextView noThanksText;
    private PCUView previewView;
    private String templateId;
    /**
     * True from a successful doAddOrder until doRemoveOrder. While it is set, slot taps are
     * ignored and purchase stays disabled.
     */
    private boolean orderAdded = false;
    /**
     * Set by cleanSelectedUpsellItem so the removal waits for onResume rather than running inside
     * the manager's callback.
     */
    private boolean removeOrderPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.layout_school_photo, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        contentLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.layout_content);
        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);

        // Fixed once per view creation; buildPreview, the item lookups and both order methods all
        // use this id.
        templateId = TemplateManager.getInstance().getDefaultTemplateId();
        PopSocketItemRegistry.getInstance().setCurrentTemplateID(templateId);
        // skuInfo starts from the SKU manager's current SKU and is replaced by the item's own SKU
        // info in doAddOrder.
        skuInfo = McPopSocketSkuManager.getInstance().getCurrentSkuInfo();

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.setOnClickListener(v -> doNoThanks());
        // Stays disabled until updatePurchaseState finds a default photo in the item.
        purchaseButton.setEnabled(false);
        purchaseButton.setOnClickListener(v -> {
            // doAddOrder runs first, so the order is added even when the activity is not an
            // UpsellViewCallback and cannot move on.
            if (doAddOrder() && getActivity() instanceof UpsellViewCallback) {
                ((UpsellViewCallback) getActivity()).GotoNext();
            }
        });

        // Built after the first layout pass, when the content area has its size.
        contentLayout.post(() -> buildPreview(contentLayout.getWidth(), contentLayout.getHeight()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (removeOrderPending) {
            // The flag is reset after the removal, and updatePurchaseState then sees orderAdded as
            // false.
            doRemoveOrder();
            removeOrderPending = false;
        }
        updatePurchaseState();
    }

    private void buildPreview(int width, int height) {
        LayoutTemplate template = TemplateManager.getInstance().getTemplate(templateId);
        // An unmeasured 0x0 area or an unknown template builds nothing and leaves the content as
        // it was.
        if (width <= 0 || height <= 0 || template == null) {
            return;
        }
        contentLayout.removeAllViews();

        // The pop socket template gives its own size; the whole template is the photo area.
        UpsellTemplate upsellTemplate = new UpsellTemplate();
        upsellTemplate.widthValue = template.getWidth();
        upsellTemplate.heightValue = template.getHeight();
        // The crop covers the whole template: a 600x600 template gives cropRect 0,0,600,600.
        upsellTemplate.cropRect = new RectF(0, 0, template.getWidth(), template.getHeight());
        upsellTemplate.extras = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

        // A template without an overlay passes a null url to the view params.
        ImageInfo overlay = TemplateManager.getInstance().getOverlay(templateId);
        HashMap<String, PCUView.ViewParams> params = PopSocketViewFactory.getInstance().getViewParamsMap(
                templateId, overlay == null ? null : overlay.url, width, height, upsellTemplate);
        previewView = PopSocketViewFactory.getInstance().initView(getActivity(), templateId, params,
                PopSocketViewFactory.getInstance().getPhotoSlotIdList(templateId),
                PopSocketViewFactory.getInstance().getCaptionSlotIdList(templateId),
                new PCUView.TemplateFlags(true, true, true, false), new PCUView.PCUViewListener() {
                    @Override
                    public void onLoadingStarted(PCUView view) {
                        // Editing and touch are switched on when loading starts, before the images
                        // are in.
                        view.setEditable(true);
                        view.setEnabled(true);
                        view.enableTouch(true);
                    }

                    @Override
                    public void onLoadingComplete(PCUView view) {
                        updatePurchaseState();
                    }

                    @Override
                    public void onLoadingFailed(PCUView view) {
                    }

                    @Override
                    public void onClickPhoto(PCUView view, String slotName) {
                        // Once the order is added, taps no longer open the picker until
                        // doRemoveOrder clears the flag.
                        if (orderAdded) {
                            return;
                        }
                        selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, contentLayout, previewView,
                                templateId, slotName, new PCUPhotoView.PhotoLoadingListener() {
                                    @Override
                                    public void onPhotoLoadingStarted(PCUPhotoView photoView) {
                                    }

                                    @Override
                                    public void onPhotoLoadingFailed(PCUPhotoView photoView) {
                                    }

                                    @Override
                                    public void onPhotoLoadingComplete(PCUPhotoView photoView) {
                                        // A loaded photo may be the item's first, so the purchase
                                        // button is checked again.
                                        updatePurchaseState();
                                    }
                                });
                    }

                    @Override
                    public void onImageChanged(PCUView view, String slotName, MDPhotoEditHelper helper) {
                        // Edits are stored as relative metadata on the registry's photo for this
                        // slot. doAddOrder later copies the default photo's edit info onto the
                        // cart item.
                        PopSocketItem item = PopSocketItemRegistry.getInstance().getPopSocketItem(templateId);
                        PopSocketPhoto photo = item == null ? null : item.getPhoto(slotName);
                        if (photo != null) {
                            photo.setEditInfo(helper.getRelativeMeta());
                        }
                    }

                    @Override
                    public void onClickCaption(PCUView view, String slotName) {
                    }
                });
        if (previewView != null) {
            contentLayout.addView(previewView);
        }
    }

    private void updatePurchaseState() {
        // Before onCreateView has set the button there is nothing to update.
        if (purchaseButton == null) {
            return;
        }
        PopSocketItem item = PopSocketItemRegistry.getInstance().getPopSocketItem(templateId);
        // For example, an item with a default photo and orderAdded false enables the button, and
        // after doAddOrder it is disabled again.
        purchaseButton.setEnabled(!orderAdded && item != null && item.getDefaultPhoto() != null);
    }

    /**
     * Puts the item's SKU and quantity, with the edit info of its first photo, on that photo's cart
     * item, and registers the item so the order carries it. Needs a photo in the item.
     */
    @Override
    public boolean doAddOrder() {
        PopSocketItem item = PopSocketItemRegistry.getInstance().getPopSocketItem(templateId);
        PopSocketPhoto photo = item == null ? null : item.getDefaultPhoto();
        // Without an item or a default photo nothing changes and false is returned, so the caller
        // stays on this screen.
        if (photo == null) {
            return false;
        }
        MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(photo.getItemID());
        // The photo must already have a cart item under its item id, and the item needs a
        // non-empty SKU key; otherwise nothing is written.
        if (cartItem == null || TextUtils.isEmpty(item.getSkuKey())) {
            return false;
        }
        skuInfo = item.getSkuInfo();
        cartItem.setPCUCountAndEditInfo(item.getSkuKey(), item.getQuantity(), photo.getEditInfo());
        // Registration follows the cart write, and doRemoveOrder undoes both.
        PopSocketItemRegistry.getInstance().addPopSocketItemList(item);
        orderAdded = true;
        updatePurchaseState();
        // Registering lets the upsell manager call cleanSelectedUpsellItem later; doRemoveOrder
        // unregisters this fragment.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        return true;
    }

    public void doRemoveOrder() {
        PopSocketItem item = PopSocketItemRegistry.getInstance().getPopSocketItem(templateId);
        if (item != null) {
            // Removes the SKU's count from every cart item of the pop socket item, not just the
            // default photo's, and then drops the item from the registry list.
            for (MDCart.MDCartItem cartItem : item.getCartItems()) {
                cartItem.deletePCUCountAndEditInfo(item.getSkuKey());
            }
            PopSocketItemRegistry.getInstance().getPopSocketItemList().remove(item);
        }
        // Runs even when there is no item, so a remove always leaves the fragment in the not-added
        // state.
        orderAdded = false;
        updatePurchaseState();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    /**
     * Leaving without the pop socket: with a photo already picked the user is asked to confirm,
     * otherwise the upsell is refused at once.
     */
    public void doNoThanks() {
        if (!(getActivity() instanceof UpsellViewCallback)) {
            return;
        }
        // Either this screen's selectedCartItem or the manager's counts as a picked photo.
        if (selectedCartItem != null || MyDealsUpsellManager.getInstance().getSelectedCartItem() != null) {
            ((UpsellViewCallback) getActivity()).showCancelDlg();
        } else {
            ((UpsellViewCallback) getActivity()).refuseUpsell();
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only sets a flag; the cart and the registry change in onResume.
        removeOrderPending = true;
    }

    @Override
    public void checkoutEnable(boolean enabled) {
    }

    @Override
    public void initOverlayControls(ViewGroup overlay, UpsellTemplate template, int horizontalPadding, int verticalPadding, int position) {
    }

    @Override
    public void displayPhoto(Sku sku, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean blnApplyExisting) {
    }
}
