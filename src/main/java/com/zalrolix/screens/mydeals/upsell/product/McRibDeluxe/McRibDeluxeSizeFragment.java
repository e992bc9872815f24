/*
 * Runs the size step for a deluxe canvas upsell, choosing among size variants at one depth.
 * newInstance fills a static option list, and onCreate builds the adapter and a container with one
 * column per option from it. Choosing a size moves the saved quantity to the new SKU key and
 * redraws the overlay and preview. Clicking the rotate layout rotates the overlay. gotoNext passes
 * rotateSize to the host, then either adds the order and advances, when the size is the only step,
 * or jumps to the depth step. updateSkuInfoList rebuilds the sizes for a depth.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.util.CollectionUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.OptionsAdapter;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.DepthOption;

import java.util.ArrayList;
import java.util.List;

public class McRibDeluxeSizeFragment extends BaseUpsellFragment {

    private final String sizeTrackName = "design_deluxe_canvas_size";
    /**
     * Static, so every instance shares it. It must be filled by newInstance before onCreate.
     */
    private static List<DepthOption>  sizeItems = new ArrayList<>(); // size options.

    private OptionsAdapter sizeAdapter; // options recyclerview adapter.

    private StaggeredRecyclerViewContainer sizeContainer; // recyclerview container.
    public McRibDeluxeSizeFragment() {

    }
    public static McRibDeluxeSizeFragment newInstance(List<DepthOption> items) {
        sizeItems.clear();
        // A null or empty input leaves the list empty, which gives the container zero columns.
        if(!CollectionUtils.isEmpty(items)) {
           sizeItems.addAll(items);
        }
        return new McRibDeluxeSizeFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init adapter.
        sizeAdapter = new OptionsAdapter(sizeItems);
        sizeAdapter.setOnItemClickListener(item ->  onSizeItemSelected(item));
        sizeContainer = new StaggeredRecyclerViewContainer(getContext());
        // Columns are fixed from the count at creation; later rebuilds do not change them here.
        sizeContainer.setColumns(sizeItems.size());
        sizeContainer.setAdapter(sizeAdapter);
    }

    // when size item selected.
    private void onSizeItemSelected(DepthOption item) {

        // save quantity number for this pcu.
        String preKey = McRibDeluxeManager.getInstance().getCurrentSkuInfo().getKey();
        // Read before setCurrentSkuInfo, because afterwards the current key is the new one.
        int quantity = selectedCartItem.getFrameUpsellQuantity(preKey);

        // change size.
        McRibDeluxeManager.getInstance().setCurrentSkuInfo(item.getSkuInfo());
        this.skuInfo = item.getSkuInfo();

        // refresh new order line.
        selectedCartItem.deletePCUCountAndEditInfo(preKey);
        // The quantity moves to the new key. For example, 3 under the old size's key becomes 3
        // under the new key, and the old line is deleted.
        selectedCartItem.setFrameUpsellQuantity(McRibDeluxeManager.getInstance().getCurrentSkuInfo().getKey(), quantity);

        // Passes true so the preview is redrawn too, since a size change alters the frame shape.
        updateCurrentOverlay(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The view with this id must be a LinearLayout, or the cast throws a ClassCastException.
        upsellOptionLayout = (LinearLayout) rootView.findViewById(AppResources.Id.rotate_layout);
        upsellOptionLayout.setOnClickListener(v -> onRotateClicked(v));
        return rootView;
    }
    private void onRotateClicked(View view) {
        doRotateOverlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // In size-only mode this screen is the last step, so it does the order handling that the
        // depth step does otherwise.
        if(McRibDeluxeManager.getInstance().isDeluxeOnlySize()) {
            // ensure the fragment for current cart item.
            this.selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            onHiddenChanged(false);
            super.onResume();

            if(hasLoaded) {
                    // Removes the order once after a clean, then clears the flag.
                    doRemoveOrder();
                hasLoaded = false;
            }
        }else {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getDefaultContentViewResId() {
        return AppResources.Layout2.fragment_upsell_mcribdeluxe_size;
    }

    // to next step of workflow.
    @Override
    public void gotoNext() {
        // rotateSize goes to the host in both branches, before the next step runs.
        if (getActivity()  instanceof  UpsellViewCallback) {
            ((UpsellViewCallback) getActivity()).setRotateSize(rotateSize);
        }
        // size only: add order and finish; otherwise continue to the depth step.
        if(McRibDeluxeManager.getInstance().isDeluxeOnlySize()) {
            // Adds the order, then tells the host to advance.
            doAddOrder();
            if (getActivity()  instanceof  UpsellViewCallback) {
                ((UpsellViewCallback) getActivity()).GotoNext();
            }
        }else {
            // No order is added in this branch; the depth step's gotoNext adds it.
            if (getActivity()  instanceof UpsellViewCallback) {
                ((UpsellViewCallback) getActivity()).jumpToMcRibDeluxeDepth();
            }
        }

    }

    @Override
    public StaggeredRecyclerViewContainer getStaggeredRecyclerView() {
        sizeContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return sizeContainer;
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignSizeView(sizeTrackName);
    }

    @Override
    public void updateNothanksContinueButton() {
        super.updateNothanksContinueButton();
    }

    @Override
    public void updateAddToOrderButton() {
        super.updateAddToOrderButton();
    }

    @Override
    public void initOverlayControls(final ViewGroup root, UpsellTemplate upsellTemplate, int initX, int initY, int defaultScale) {
        super.initOverlayControls(root,upsellTemplate,initX,initY,defaultScale);
    }

    @Override
    public void updateCurrentOverlay(boolean updatePreview) {
        super.updateCurrentOverlay(updatePreview);
    }

    @Override
    public void checkoutEnable(boolean needRender) {
        super.checkoutEnable(needRender);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        super.cleanSelectedUpsellItem();
        // only size, without depth page.
        if (McRibDeluxeManager.getInstance().isDeluxeOnlySize()) {
            // Only in size-only mode does a clean mark the order for removal on the next resume.
            hasLoaded = true;
        }
    }

    @Override
    public void updateSkuInfoList(MyDealsProductFactory.Sku info) {
        // Gets every size variant available at the given depth.
        ArrayList<MyDealsProductFactory.Sku> skuInfoList = McRibDeluxeManager.getInstance().getSkuInfoByDepth(info.getDepthInt());
        if(skuInfoList != null) {
            sizeItems.clear();
            for(int sizeNum = 0 ; sizeNum < skuInfoList.size(); sizeNum++) {
                // basic info
                int drawableId;
                String price;
                String properity;
                MyDealsProductFactory.Sku mcSkuInfo = skuInfoList.get(sizeNum);
                // The image depends only on position: index 0 is small, 1 is medium, and 2 or
                // higher is large. The price is computed the same way in every branch.
                if(sizeNum == 0) {
                    drawableId = AppResources.DiecutResources.img_mcrib_size_item_small;
                    price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(mcSkuInfo);
                }
                else if(sizeNum == 1) {
                    drawableId = AppResources.DiecutResources.img_mcrib_size_item_medium;
                    price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(mcSkuInfo);
                }
                else {
                    drawableId = AppResources.DiecutResources.img_mcrib_size_item_large;
                    price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(mcSkuInfo);
                }
                // size property text.
                properity = McRibDeluxeManager.getInstance().getSizeProperty(mcSkuInfo);

                // Unlike the depth step, the labels are not rewritten with included or difference
                // prices.
                McRibDeluxeManager.getInstance().convertSkuInfoToDisplayItem(sizeItems, mcSkuInfo, price, properity, drawableId);
            }
            // if select item doesn't in options,change select index
            int selectIndex = sizeAdapter.getSelectIndex();
            for(int i = 0 ; i < sizeItems.size() ; i++) {
                DepthOption item = sizeItems.get(i);
                MyDealsProductFactory.Sku skuInfo = item.getSkuInfo();
                if(skuInfo != null) {
                    if(info.getKey().equalsIgnoreCase(skuInfo.getKey())) {
                        if(selectIndex != i) {
                            sizeAdapter.setSelectIndex(i);
                            break;
                        }
                    }

                }
            }
            // Redraws the list with the rebuilt options and selection.
            sizeAdapter.notifyDataSetChanged();

        }
    }
}
