/*
 * Runs the depth step for a deluxe canvas upsell, choosing between depth variants of the current
 * size. newInstance fills a static option list and relabels each option: the first reads as
 * included, and each later one shows its price difference from the thin SKU at the current size.
 * onCreate wraps that list in an adapter and a container with one column per option. Choosing an
 * option moves the saved quantity from the old SKU key to the new one and redraws the frame
 * overlay. gotoNext adds the order and tells the host to advance, and after
 * cleanSelectedUpsellItem the next onResume removes the order.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.LineWeight;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.OptionsAdapter;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.DepthOption;

import java.util.ArrayList;
import java.util.List;

public class McRibDeluxeDepthFragment extends BaseUpsellFragment{
    private final String depthTrackName = "design_deluxe_canvas_depth";
    /**
     * Static, so every instance shares it. newInstance must fill it before onCreate runs, because
     * the adapter and column count are built from it there.
     */
    private static List<DepthOption> depthItems = new ArrayList<>();  // depth options.

    OptionsAdapter depthAdapter; // depth options recycler view adpater.

    private StaggeredRecyclerViewContainer depthContainer; // depth recyclerview.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        depthAdapter = new OptionsAdapter(depthItems);
        depthAdapter.setOnItemClickListener(item -> onDepthItemSelected(item));
        // Init recycler view container.
        depthContainer = new StaggeredRecyclerViewContainer(getContext());
        // Columns are set once from the count at creation time. A later updateSkuInfoList that
        // changes the number of options does not reset them here.
        depthContainer.setColumns(depthItems.size());
        depthContainer.setAdapter(depthAdapter);
    }

    /**
     * on depth item selected.
     * @param item
     */
    private void onDepthItemSelected(DepthOption item) {
        // The old key must be read before setCurrentSkuInfo, because afterwards getCurrentSkuInfo
        // returns the new SKU and the old line's quantity could no longer be found.
        String preKey = McRibDeluxeManager.getInstance().getCurrentSkuInfo().getKey();
        // on change depth ,save quantity number for this order line.
        int quantity = selectedCartItem.getFrameUpsellQuantity(preKey);

        // change depth.
        McRibDeluxeManager.getInstance().setCurrentSkuInfo(item.getSkuInfo());
        this.skuInfo = item.getSkuInfo();

        // refresh new order line for this sku info.
        selectedCartItem.deletePCUCountAndEditInfo(preKey);
        // The old line is deleted first, then its quantity is stored under the new key. For
        // example, quantity 2 under the thin key ends up as quantity 2 under the thick key, and
        // nothing stays under the thin key.
        selectedCartItem.setFrameUpsellQuantity(McRibDeluxeManager.getInstance().getCurrentSkuInfo().getKey(), quantity);
        // Only the frame overlay is refreshed, since a depth change keeps the size; the size step
        // calls updateCurrentOverlay(true) instead.
        updateCurrentOverlay_OnlyFrame();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignDepthView(depthTrackName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the base class's shown-state handling on every resume, after the base onResume.
        onHiddenChanged(false);
        // after the selected upsell item was cleaned, remove the order again.
        if(hasLoaded) {
                // hasLoaded is set by cleanSelectedUpsellItem. Clearing it afterwards means the
                // order is removed once per clean, not on every resume.
                doRemoveOrder();
            hasLoaded = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * addAll copies the references, so updateDisplayItems changes the caller's option objects in
     * place, not copies.
     */
    public static McRibDeluxeDepthFragment newInstance(List<DepthOption> items) {
        depthItems.clear();
        depthItems.addAll(items);
        updateDisplayItems(depthItems);
        return new McRibDeluxeDepthFragment();
    }

    /**
     * update depth display items.
     * modify price,depth text lowercase.
     * @param options
     */
    private static void updateDisplayItems(List<DepthOption> options) {
        // The base price is read once, from the current SKU, before the loop; every option's
        // difference is measured against it.
        float basePrice = getBaseUnitPrice();
        for(int i = 0 ; i < options.size() ; i++) {
            DepthOption option = options.get(i);
            // The property becomes "<property> <depth word>", all in lower case.
            option.setProperty(TextUtils.concat(option.getProperty(), " ", AppConfig.getApplication().getString(AppResources.DialogTextId.strDepth)).toString().toLowerCase());
            // Finds the SKU matching this option's width, height and depth; it is used only for
            // the price difference below.
            MyDealsProductFactory.Sku skuInfo = McRibDeluxeManager.getInstance().getSkuInfo(option.getSkuInfo().getSizeWidth(), option.getSkuInfo().getSizeHeight(), option.getSkuInfo().getDepthInt());
            // first item is included
            if(i == 0) {
                // Index 0 shows the included text, and no difference is computed for it.
                option.setPrice(AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_INCLUDED));
            }else {
                // free only {x} more.
                String more = McRibDeluxeManager.getInstance().calculateDifferencePrice(basePrice, skuInfo);
                // Builds the label "<free-only text> <difference> <more text>", with single spaces
                // between the parts.
                option.setPrice(TextUtils.concat(AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_FREE_ONLY), " ", more, " ", AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_MORE)).toString());
            }
        }
    }

    /**
     * get McRibDeluxe canvas base price (thin sku at the current size).
     * @return
     */
    private static float getBaseUnitPrice() {
        MyDealsProductFactory.Sku sizeBaseSku = McRibDeluxeManager.getInstance().getCurrentSkuInfo();
        // The base is the THIN variant at the current width and height. For example, if the
        // current SKU is thick at one size, the base is thin at that same size.
        MyDealsProductFactory.Sku baseSku = McRibDeluxeManager.getInstance().getSkuInfo(sizeBaseSku.getSizeWidth(), sizeBaseSku.getSizeHeight(), LineWeight.THIN);

        float unitPrice = McRibDeluxeManager.getInstance().getUnitPrice(baseSku.getKey());
        return unitPrice;
    }

    @Override
    protected void release() {
    }

    @Override
    protected int getDefaultContentViewResId() {
        return AppResources.Layout2.fragment_upsell_mcribdeluxe_depth;
    }

    // to next step of workflow. for depth is last step.
    @Override
    public void gotoNext() {
        // The order is added before the host is told to advance. If the host is not an
        // UpsellViewCallback, the order is still added but nothing moves on.
        doAddOrder();
        if (getActivity()  instanceof  UpsellViewCallback) {
            ((UpsellViewCallback) getActivity()).GotoNext();
        }
    }

    @Override
    public StaggeredRecyclerViewContainer getStaggeredRecyclerView() {
        // The layout params are reset on every call, so the container fills the parent's width and
        // wraps its height.
        depthContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return depthContainer;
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
        // Makes the next onResume remove the order.
        hasLoaded = true;
    }

    /**
     * update recyclerview when change options.
     * @param info
     */
    @Override
    public void updateSkuInfoList(MyDealsProductFactory.Sku info) {
        // Gets every depth variant available at the given size.
        ArrayList<MyDealsProductFactory.Sku> skuInfos  = McRibDeluxeManager.getInstance().getSkuInfoBySize(info.getSizeWidth(), info.getSizeHeight());
        // A null result leaves the current options, adapter and selection unchanged.
        if(skuInfos != null) {
            depthItems.clear();
            for(int i = 0 ; i < skuInfos.size() ; i++) {
                MyDealsProductFactory.Sku mcSkuInfo = skuInfos.get(i);
                String price = McRibDeluxeManager.getInstance().getPriceBaseOnDefPrice(mcSkuInfo);
                // depth property text.
                String properity = McRibDeluxeManager.getInstance().getDepthProperty(mcSkuInfo);

                int drawableId;
                // THICK gets the thick image; any other depth value gets the thin image.
                if(mcSkuInfo.getDepthInt() == LineWeight.THICK) {
                    drawableId = AppResources.DiecutResources.img_mcrib_depth_item_thick;
                }else {
                    drawableId = AppResources.DiecutResources.img_mcrib_depth_item_thin;
                }
                McRibDeluxeManager.getInstance().convertSkuInfoToDisplayItem(depthItems, mcSkuInfo, price, properity, drawableId);
            }
            // Relabels the rebuilt list so the first entry reads as included and the rest show
            // their price difference.
            updateDisplayItems(depthItems);
            depthAdapter.addItems(depthItems);
            // if select item doesn't in options,change select index
            int selectIndex = depthAdapter.getSelectIndex();
            for(int i = 0 ; i < depthItems.size() ; i++) {
                DepthOption item = depthItems.get(i);
                MyDealsProductFactory.Sku skuInfo = item.getSkuInfo();
                if(skuInfo != null) {
                    if(info.getKey().equalsIgnoreCase(skuInfo.getKey())) {
                        if(selectIndex != i) {
                            depthAdapter.setSelectIndex(i);
                            break;
                        }
                    }

                }
            }
            // Redraws the list so the new labels and selection show.
            depthAdapter.notifyDataSetChanged();

        }
    }
}
