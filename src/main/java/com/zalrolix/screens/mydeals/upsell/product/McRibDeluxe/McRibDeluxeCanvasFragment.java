/*
 * Hosts a design page whose layout and overlay handling come from the base upsell fragment, and
 * adds a rotate control, view tracking and routing to the next step. Routing and resume handling
 * both read McRibDeluxeManager flags, so the manager must have parsed its product string before
 * this page resumes or moves on. In single-SKU mode the page adds the order itself when moving on.
 * It removes that order on a later resume if cleanSelectedUpsellItem ran in between, and the
 * inherited hasLoaded flag links those two steps.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.StaggeredRecyclerViewContainer;

public class McRibDeluxeCanvasFragment extends BaseUpsellFragment {
    private final String trackingName = "design_deluxe_canvas";

    public McRibDeluxeCanvasFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view must be inflated first because the rotate layout is looked up inside it;
        // both results are kept in inherited fields.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        upsellOptionLayout = (LinearLayout)rootView.findViewById(AppResources.Id.rotate_layout);
        upsellOptionLayout.setOnClickListener(v->onRotateClicked(v));
        return rootView;
    }

    private void onRotateClicked(View v) {
        doRotateOverlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // In single-SKU mode the cart item is refreshed and the page is forced visible before the
        // base resume runs, so the base sees current state. hasLoaded is cleared right after the
        // order is removed, so one clearing causes only one removal.
        if(McRibDeluxeManager.getInstance().isDeluxeOnly1SKU()) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            onHiddenChanged(false);
            super.onResume();
            if(hasLoaded) {
                doRemoveOrder();
                hasLoaded = false;
            }
        } else {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getDefaultContentViewResId() {
        return AppResources.Layout2.fragment_upsell_mcribdeluxe;
    }

    @Override
    public void jumpAfterPhotoSelected() {

    }

    @Override
    public void gotoNext() {
        // record rotate size
        if(getActivity() instanceof UpsellViewCallback) {
            ((UpsellViewCallback) getActivity()).setRotateSize(rotateSize);
        }

        // A single SKU skips size and depth choice, so the order is added here and the activity
        // advances directly. Depth-only goes to the depth picker, and every other case, size-only
        // included, goes to the size picker.
        if(McRibDeluxeManager.getInstance().isDeluxeOnly1SKU()) {
            doAddOrder();
            if(getActivity() instanceof UpsellViewCallback) {
                ((UpsellViewCallback) getActivity()).GotoNext();
            }
            return;
        }
        if(McRibDeluxeManager.getInstance().isDeluxeOnlyDepth()) {
            if(getActivity() instanceof UpsellViewCallback) {
                ((UpsellViewCallback) getActivity()).jumpToMcRibDeluxeDepth();
            }
            return;
        }
        if(getActivity() instanceof UpsellViewCallback) {
            ((UpsellViewCallback) getActivity()).jumpToMcRibDeluxeSize();
        }
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignView(trackingName);
    }

    @Override
    public StaggeredRecyclerViewContainer getStaggeredRecyclerView() {
        return null;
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
    public void initOverlayControls(ViewGroup settingContainerView, UpsellTemplate upsellTemplate, int overlayBit, int pageIndex, int upsellAction) {
        super.initOverlayControls(settingContainerView, upsellTemplate, overlayBit, pageIndex, upsellAction);
    }

    @Override
    public void updateCurrentOverlay(boolean animate) {
        super.updateCurrentOverlay(animate);
    }

    @Override
    public void checkoutEnable(boolean enable) {
        super.checkoutEnable(enable);
    }

    @Override
    public void cleanSelectedUpsellItem() {
        super.cleanSelectedUpsellItem();
        // Flags the order for removal on the next onResume; in this page only single-SKU mode adds
        // orders, in gotoNext.
        if (McRibDeluxeManager.getInstance().isDeluxeOnly1SKU()) {
            hasLoaded = true;
        }
    }

}
