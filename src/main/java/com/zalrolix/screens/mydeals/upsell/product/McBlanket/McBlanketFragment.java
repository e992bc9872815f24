/*
 * Shows a blanket size picker: a row of size options from McBlanketManager and a preview of the
 * blanket layout for the current group and chosen size. Picking an option writes that SKU key into
 * the group's BlanketItem, updates the current SKU and template in the managers, and rebuilds the
 * preview from the template that matches the group and the SKU's width and height. The purchase
 * button is enabled once photos are added. Pressing it runs doAddOrder, which either writes the
 * SKU's upsell quantity onto each photo's cart item or warns how many slots are still empty.
 * groupId must be set through setTemplateId before the views need it, and removeOrderPending
 * defers cart cleanup until the screen is resumed or shown again.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.zalrolix.common.MDCart;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.view.BlanketViewFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.deals.DealsItemView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as a CleanUpsellListener; cleanSelectedUpsellItem only raises a flag, and the cart change
 * happens later on resume or when the screen is shown.
 */
public class McBlanketFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

    private static final String TAG = McBlanketFragment.class.getSimpleName();
    /**
     * Holds the preview; buildPreview clears it and adds a new PCUView each time it runs.
     */
    private RelativeLayout contentLayout;
    /**
     * Replaced on every buildPreview, and stays null until the layout has a nonzero size and a
     * template is found.
     */
    private PCUView previewView;
    private AppCompatButton purchaseButton;
    /**
     * Indexes match adapter positions, so selectCurrentOption can pass a list index straight to
     * the adapter.
     */
    private List<DealsItemView> displayEntities;
    /**
     * Set only by setTemplateId; every BlanketManager lookup in this class is keyed by it.
     */
    private String groupId;
    private OptionAdapter optionsAdapter;
    private LinearLayout recyclerContainer;
    /**
     * Set by doAddOrder and cleanSelectedUpsellItem, consumed and cleared in onResume or
     * onHiddenChanged after doRemoveOrder runs.
     */
    private boolean removeOrderPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the group's blanket item whenever the screen leaves the foreground.
        BlanketManager.getInstance().saveBlanketItemToFile(groupId);
    }

    @Override
    protected void release() {
        super.release();
        pagerAdapter = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the preview from the stored blanket item; buildPreview returns early if the
        // layout has not been measured yet.
        updateLayout();
        updatePurchaseState(previewView);
        selectCurrentOption();
        // The flag is cleared after doRemoveOrder, so the pending removal runs once per request.
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Any exception here, such as a host activity that is not an MDActivity, is printed and
        // ignored.
        try{
            // Being shown again repeats the onResume steps and the size-selection title. Being
            // hidden switches the title and saves the blanket item, as onPause does.
            if (!hidden) {
                ((MDActivity) getActivity()).setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.TXT_BLANKET_SELECT_SIZE);
                updateLayout();
                updatePurchaseState(previewView);
                if (removeOrderPending) {
                    doRemoveOrder();
                    removeOrderPending = false;
                }

                selectCurrentOption();
            } else {
                ((MDActivity) getActivity()).setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.TXT_MAKE_BLANKET);
                BlanketManager.getInstance().saveBlanketItemToFile(groupId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MDActivity) getActivity()).setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.TXT_BLANKET_SELECT_SIZE);
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_blanket, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        contentLayout = rootView.findViewById(AppResources.Id.layout_content);
        purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
        recyclerContainer = rootView.findViewById(AppResources.Id.LinearLayout_recyclerview_container);

        // Posted so the build runs after layout, when the content area has real width and height.
        contentLayout.post(() -> onLayoutChanged());
        setupOptions();
        // Stays disabled until updatePurchaseState finds added photos, for example after the
        // preview finishes loading.
        purchaseButton.setEnabled(false);
        purchaseButton.setOnClickListener(view -> onPurchaseClicked(view));

        return rootView;
    }

    private void onLayoutChanged() {
        buildPreview(contentLayout.getWidth(), contentLayout.getHeight());
    }

    private void onPurchaseClicked(View view) {
        // Moves to the next page only when doAddOrder accepted the order; otherwise its warning
        // dialog stays on this screen.
        if (doAddOrder())
            ((MDUpsellTemplateActivity) getActivity()).GotoNext();
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignSizeView("design_mcblanket_size");
    }

    private void setupOptions() {
        displayEntities = McBlanketManager.getInstance().convertToDisplayEntities();
        StaggeredRecyclerViewContainer recyclerViewContainer = new StaggeredRecyclerViewContainer(getContext());
        optionsAdapter = new OptionAdapter(getContext(), displayEntities);
        // Column count equals the number of options, one column per size option.
        recyclerViewContainer.setColumns(McBlanketManager.getInstance().convertToDisplayEntities().size());
        recyclerViewContainer.setAdapter(optionsAdapter);
        recyclerContainer.addView(recyclerViewContainer);
        selectCurrentOption();
    }

    /**
     * Highlights the first option whose SKU key equals the blanket item's key. If none matches,
     * the adapter keeps its previous selection.
     */
    private void selectCurrentOption() {
        BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupId);
        for (int i = 0; i < displayEntities.size(); i++) {
            DealsItemView entity = displayEntities.get(i);
            if (TextUtils.equals(entity.getSkuInfo().getKey(), blanketItem.getSkuKey())) {
                optionsAdapter.setSelectPosition(i);
                break;
            }
        }
    }

    /**
     * Builds the read-only preview for the current template and fits it into width by height
     * pixels.
     */
    private void buildPreview(int width, int height) {
        // Unmeasured or collapsed layouts are skipped, so calls made before layout do nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Clears the old preview first so only one PCUView is ever shown.
        contentLayout.removeAllViews();
        BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupId);

        String templateId = getTemplateId();
        LayoutTemplate template = TemplateManager.getInstance().get(templateId);
        // No template for the group at the chosen size leaves the content area empty.
        if (template == null) {
            return;
        }
        // The template's width and height act as grid columns and rows. For example 3 by 4 gives
        // the description "3x4" with 12 cells, and the overlay for that grid.
        int cols = template.getWidth();
        int rows = template.getHeight();
        String overlayImageId = TemplateManager.getInstance().getOverlay(cols, rows);

        UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null,
                SizeTypeController.createSizeDescription(cols + "x" + rows, cols * rows, cols, rows, cols, rows, 105),
                MyDealsUpsellManager.getInstance().getProductInfo().getType());

        HashMap<String, PCUView.ViewParams> viewParamsMap = BlanketViewFactory.getInstance().getViewParamsMap(
                templateId, overlayImageId, width, height, upsellTemplate);
        ArrayList<String> photoIDList = BlanketViewFactory.getInstance().getPhotoSlotIdList(templateId);
        ArrayList<String> captionIDList = BlanketViewFactory.getInstance().getCaptionSlotIdList(templateId);
        PCUView.TemplateFlags templateInitFlags = new PCUView.TemplateFlags(true, true, true, false);
        previewView = BlanketViewFactory.getInstance().initView(getActivity(), templateId, viewParamsMap,
                photoIDList, captionIDList, templateInitFlags, new PCUView.PCUViewListener() {
                    @Override
                    public void onLoadingStarted(PCUView view) {
                        // The preview is display-only: not editable and not touchable, although it
                        // stays enabled.
                        view.setEditable(false);
                        view.setEnabled(true);
                        view.enableTouch(false);
                    }

                    @Override
                    public void onLoadingComplete(PCUView view) {
                        // Re-checks the purchase button once the images have loaded.
                        updatePurchaseState(view);
                    }

                    @Override
                    public void onLoadingFailed(PCUView view) {

                    }

                    @Override
                    public void onClickPhoto(PCUView view, String photoID) {
                        // Records the tapped template as the current one in BlanketManager.
                        BlanketManager.getInstance().setCurrentTemplateID(templateId);
                    }

                    @Override
                    public void onImageChanged(PCUView view, String photoID, MDPhotoEditHelper mdPhotoEditHelper) {
                        // blanketItem is the one read when this preview was built. Edit info is
                        // stored only for photo IDs the item knows, and unknown IDs are ignored.
                        BlanketPhoto blanketPhoto = blanketItem.getPhoto(photoID);
                        if (blanketPhoto != null)
                            blanketPhoto.setEditInfo(mdPhotoEditHelper.getRelativeMeta());
                    }

                    @Override
                    public void onClickCaption(PCUView view, String captionID) {
                    }
                });
        contentLayout.addView(previewView);

        // Shrinks some size ratios to fit: 30x40 is drawn at 80% and 50x60 at 95%, while other or
        // unknown ratios keep full scale.
        TemplateManager.RatioType ratioType = TemplateManager.getRatioType(cols, rows);
        if (ratioType != null) {
            switch (ratioType) {
                case ratio_30x40:
                    previewView.setScaleX(0.8f);
                    previewView.setScaleY(0.8f);
                    break;
                case ratio_50x60:
                    previewView.setScaleX(0.95f);
                    previewView.setScaleY(0.95f);
                    break;
            }
        }
    }

    private void updateLayout() {
        buildPreview(contentLayout.getWidth(), contentLayout.getHeight());
    }

    /**
     * A null view means no preview exists yet, so the button keeps its current state.
     */
    private void updatePurchaseState(View view) {
        if (view == null) {
            return;
        }

        // The button tracks whether any photo is added, while doAddOrder checks that all slots are
        // filled.
        boolean enablePurchase = BlanketManager.getInstance().isAddedPhoto();
        purchaseButton.setEnabled(enablePurchase);
    }

    /**
     * Only the template's group is kept; the concrete template ID is worked out again by
     * getTemplateId from the group and the selected size. An unknown ID leaves groupId unchanged.
     */
    public void setTemplateId(String templateId) {
        LayoutTemplate template = TemplateManager.getInstance().get(templateId);
        if (template != null) {
            groupId = template.getGroupIdentifer();
        }
    }

    /**
     * Looks up the selected SKU, parses its width and height strings as integers, and asks
     * TemplateManager for the group's template of that size. Sizes "50" and "60" give get(groupId,
     * 50, 60). Returns null when no such template exists, and non-numeric sizes throw
     * NumberFormatException.
     */
    public String getTemplateId() {
        BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupId);
        Sku skuInfo = McBlanketManager.getInstance().getSkuInfo(blanketItem.getSkuKey());
        int width = Integer.parseInt(skuInfo.getSizeWidth());
        int height = Integer.parseInt(skuInfo.getSizeHeight());

        LayoutTemplate template = TemplateManager.getInstance().get(groupId, width, height);
        if (template == null) {
            return null;
        }
        return template.getTemplateId();
    }

    @Override
    public boolean doAddOrder() {
        if (BlanketManager.getInstance().isAddedAllPhotos()) {
            BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(groupId);
            for (BlanketPhoto photo : blanketItem.getPhotos()) {
                MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(photo.getItemID());
                if (cartItem != null) {
                    cartItem.setFrameUpsellQuantity(blanketItem.getSkuKey(), 100);
                }
            }
            removeOrderPending = true;

            return true;
        } else {

            LayoutTemplate template = TemplateManager.getInstance().get(getTemplateId());
            if (template == null) {
                return false;
            }
            ArrayList<PhotoSlot> photoSlotList = template.getPhotoSlots();
            if (photoSlotList != null && !photoSlotList.isEmpty()) {
                // Counts empty slots as template slots minus added photos. For example 4 slots
                // with 1 photo gives 3 and the formatted plural warning, while exactly 1 uses the
                // singular text.
                int blankNum = photoSlotList.size() - BlanketManager.getInstance().getAddedPhotosNum();
                if (blankNum == 1) {
                    showMessage(getString(AppResources.DialogTextId.TXT_BLANKET_SELECT_WARNING_2));
                } else {
                    showMessage(String.format(getString(AppResources.DialogTextId.TXT_BLANKET_SELECT_WARNING), blankNum));
                }
            }
        }
        return false;
    }

    /**
     * Shows a one-button alert; failures such as a detached fragment are printed and ignored.
     */
    private void showMessage(String message) {
        try {
            Activity context = this.getActivity();
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(AppResources.DialogTextId.TXT_OK, (dialog1, which) -> dismissDialog(dialog1, which))
                    .create();
            dialog.show();
            // Recoloring must follow show(), because AlertDialog creates its buttons only when
            // shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void displayPhoto(Sku skuInfo, Bitmap photo, ViewGroup parentView, ViewGroup.LayoutParams layoutParams, ImageTouchView imageTouchView, boolean isFillModeCase) {

    }

    @Override
    public void initOverlayControls(ViewGroup viewGroup, UpsellTemplate upsellTemplate, int imagePositionWidth, int imagePositionHeight, int imageIndex) {

    }

    /**
     * Empty hook called by doRemoveOrder after the cart is changed.
     */
    public void updateAddToOrderButton() {
    }
    
    public void updateNothanksContinueButton() {
    }
    /**
     * Clears the quantity for the blanket item's SKU key from every BLANKET upsell cart item, then
     * unregisters the clean listener. A missing SKU returns early and leaves the listener
     * registered.
     */
    public void doRemoveOrder() {        
        skuInfo = BlanketManager.getInstance().getBlanketItem(groupId).getSkuInfo();
        if (skuInfo == null) {
            return;
        }
        for(MDCart.MDCartItem cartItem : MDCart.getInstance().getUpsellItems(ProductType.BLANKET)) {
			cartItem.deleteFrameUpsellQuantity(skuInfo.getKey());
		}
        updateAddToOrderButton();
        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        removeOrderPending = true;
    }

    @Override
    public void checkoutEnable(boolean mIsEnable) {
    }
    
    /**
     * Binds one size option: border for selection state, price, size label and product image.
     */
    class OptionViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DealsItemView> {
        private TextView priceView;
        private TextView sizeView;
        private ImageView backgroundView;
        private ImageView innerImageView;
        private TextView descriptionView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            priceView = itemView.findViewById(AppResources.Id.TextView_price);
            sizeView = itemView.findViewById(AppResources.Id.TextView_size);
            backgroundView = itemView.findViewById(AppResources.Id.ImageView_background);
            innerImageView = itemView.findViewById(AppResources.Id.ImageView_inner);
            descriptionView = itemView.findViewById(AppResources.Id.TextView_Des);
        }

        @Override
        public void bindView(int position, DealsItemView data) {
            // The listener is set again on each bind, so it always captures the current position
            // and data.
            itemView.setOnClickListener(v -> onOptionClicked(position, data, v));
            bindSelection(position, data);
        }
        
        // ---------------------------------------------------------------------------
        // ---------------------------- private methods ------------------------------
        // ---------------------------------------------------------------------------

        private void onOptionClicked(int position, DealsItemView data, View v) {
            // The tapped tile is highlighted even when it has no SKU, but then the blanket and
            // preview stay unchanged.
            optionsAdapter.setSelectPosition(position);
            Sku skuInfo = data.getSkuInfo();
            if (skuInfo == null) {
                return;
            }
            McBlanketManager.getInstance().setCurrentSkuInfo(skuInfo);
            // The SKU key must be stored before getTemplateId runs, because getTemplateId reads
            // the size from this key.
            BlanketManager.getInstance().getBlanketItem(groupId).setSkuKey(skuInfo.getKey());
            BlanketManager.getInstance().setCurrentTemplateID(getTemplateId());
            // Null until onCreateView has run; buildPreview also skips an unmeasured layout.
            if (contentLayout != null)
                buildPreview(contentLayout.getWidth(), contentLayout.getHeight());
        }

        private void bindSelection(int position, DealsItemView data) {
            // Compares against the adapter's selection, which setSelectPosition refreshes for all
            // rows.
            int resId = position == optionsAdapter.getSelectPosition() ? AppResources.DiecutResources.img_item_border_selected : 
                AppResources.DiecutResources.img_item_border_unselected;
            backgroundView.setBackgroundResource(resId);
            bindPrice(data);
            sizeView.setText(data.getProperty());

            resId = data.getResId();
            innerImageView.setBackgroundResource(resId);
        }

        private void bindPrice(DealsItemView data) {
            priceView.setText(data.getPrice());

            // A price equal to the localized "free" text is shown bold in the free color; any
            // other price is normal weight in the standard color.
            if (TextUtils.equals(data.getPrice(), getString(AppResources.DialogTextId.free))) {
                priceView.setTextColor(ContextCompat.getColor(priceView.getContext(),
                        AppResources.ColorRes.color_new_style_free));
            } else {
                priceView.setTextColor(ContextCompat.getColor(priceView.getContext(),
                        AppResources.ColorRes.mcrib_deluxe_txt_shoppingcart_title));
            }
            priceView.setTypeface(priceView.getTypeface(),
                    (TextUtils.equals(data.getPrice(), getString(AppResources.DialogTextId.free)) ?
                            Typeface.BOLD : Typeface.NORMAL));
        }
    }
    
    /**
     * The first option is highlighted by default until selectCurrentOption or a tap moves the
     * selection.
     */
    class OptionAdapter extends BaseRecyclerAdapter<DealsItemView, OptionViewHolder> {

        private int selectPosition = 0;

        public OptionAdapter(Context context, List<DealsItemView> data) {
            super(context, data);
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(inflate(AppResources.Layout2.adapter_options, parent, false));
        }

        public int getSelectPosition() {
            return selectPosition;
        }

        public void setSelectPosition(int selectPosition) {
            this.selectPosition = selectPosition;
            // Rebinds every row so the old and new selections both update their borders.
            notifyDataSetChanged();
        }

    }
}
