/*
 * Runs the upsell design flow for one product type inside a single fragment container, swapping
 * between a template gallery, a design page, a text editor, a size picker, a blanket item view and
 * a gift-blanket page. onCreate reads the product from the intent, loads that product's
 * parameters, then opens either the design page directly or the gallery. Each jumpTo method
 * creates its fragment once, reuses it afterwards, sets the toolbar and calls showFragment, which
 * hides every other fragment so one page is visible at a time; onBackPressed works out where to go
 * by checking which page is visible. The continue button asks the design page to add its order and
 * then calls GotoNext, while the leaving paths end in refuseUpsell, backFromPCA or a confirmation
 * dialog; GotoNext and refuseUpsell hand the shared Timer to the base class, and onDestroy cancels
 * it.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.resources.AppResources;
import com.zalrolix.resources.AppResources.AnimResources;
import com.zalrolix.resources.AppResources.ColorRes;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.resources.AppResources.DiecutResources;
import com.zalrolix.resources.AppResources.Id;
import com.zalrolix.resources.AppResources.Layout;
import com.zalrolix.screens.BaseScreenFragment;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketItemFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketParam;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.UpsellBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyParam;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.BlanketUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.TemplateCarouselFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.UpsellDynamicSizeFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.caption.JournalTextFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.caption.JournalUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.caption.UpsellJournalFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.upsell.MaskCarouselFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.upsell.MaskTextFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.upsell.MaskUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskParam;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockParam;
import com.zalrolix.screens.mydeals.upsell.product.mug.fragment.MugTemplateFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.fragment.MugTextFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.fragment.MugUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.fragment.ShamrockMugUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.fragment.PillowFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.fragment.PillowTextFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.fragment.PillowUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.fragment.PillowUpsellFragment2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class MDUpsellTemplateActivity extends MDBaseUpsellActivity implements MyDealsUpsellManager.CleanUpsellListener {
    /**
     * Template being edited; setTemplateId also saves it through TemplateManager, and
     * onBackPressed reads it back to reopen the design or item view for the same template.
     */
    private String templateId;
    /**
     * Page fragments are created lazily by their jumpTo method and kept, so returning to a page
     * reuses the same instance and whatever state it holds; each stays null until its page is
     * first opened and is cast to the product-specific type where used.
     */
    private BaseScreenFragment galleryFragment, textFragment, itemViewFragment,giftBlanketFragment;
    private com.zalrolix.screens.DesignMenuScreen sizeFragment;
    /**
     * The design page: the continue button calls its doAddOrder, activity results are forwarded to
     * it, and GotoNext reads its preview bitmap.
     */
    private com.zalrolix.screens.mydeals.upsell.base.UpsellFragment upsellFragment;
    private View fragmentContainer;
    private Button checkoutButton;
    /**
     * True when the intent extra says the user arrives from uploading; onCreate then skips the
     * gallery and opens the design page directly.
     */
    private boolean isFromUploading;

    /**
     * One timer for the activity, handed to _gotoNext and _refuseUpsell and cancelled in onDestroy
     * so no scheduled task outlives the screen.
     */
    private Timer timer = new Timer();
    /**
     * Restored from the saved-instance bundle under the key "TimeOutTimeStamp" when the activity
     * is recreated.
     */
    private long timeOutTimeStamp = 0;
    /**
     * Per-product parameters fetched in onCreate; only the one matching the current product is
     * filled and the rest stay null. jumpToDesign reads mcShamRockParam to pick the mug fragment.
     */
    private McDreamyParam mcDreamyParam = null;
    private McBlanketParam mcBlanketParam = null;
    private McShamRockParam mcShamRockParam = null;
    private McMaskParam mcMaskParam=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize the window when the soft keyboard opens, so text fields on the editing pages and
        // the continue button stay above the keyboard instead of being covered.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        isFromUploading = getIntent().getBooleanExtra("isFromUploading",false);
        // The product is read from the intent only when the inherited finishing flag is false;
        // otherwise product keeps the value it already has from the base class.
        if(!finishing) {
            // A missing extra leaves product unchanged, and a failed cast is caught and logged, so
            // the activity still continues with the previous product value.
            try {
                Serializable s = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
                if (s != null) {
                    product = (ProductType) s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.d("test mydeal"," product = "+product);
        // track mugs landing
        AnalyticsTracker.getInstance().trackMugs("design_page", new ApiObserver<JSONObject>() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.d("urlTrackMugs", jsonObject !=null?jsonObject.toString():"");
            }

            @Override
            public void onFailure(String msg) {
            }
        });

        // The layout must be set before the view lookups below and before any jumpTo call, because
        // every jumpTo touches checkoutButton and the toolbar.
        setContentView(Layout.activity_upsell_template);
        fragmentContainer = findViewById(Id.layout_fragment);
        checkoutButton = (Button) findViewById(Id.editor_save_button);
        checkoutButton.setText(DialogTextId.TXT_BUTTON_CONTINUE);
        // Continue only moves on when a design page exists and its doAddOrder returns true; with
        // no design page, or a false return, the tap does nothing.
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(upsellFragment!=null){
                    if(upsellFragment.doAddOrder()){
                        GotoNext();
                    }
                }
            }
        });

        // Load the product's parameters before navigating, so fragments created by the jumpTo
        // calls below can read them. BLANKET, PILLOW and MASK also initialise their SKU info, MUG
        // only loads its parameter, and other products load nothing here.
        if(product==ProductType.BLANKET){
            mcBlanketParam = McBlanketManager.getInstance().getMcBlanketParam();
            McBlanketManager.getInstance().initAllSkuInfos();
        }else if(product==ProductType.PILLOW) {
            mcDreamyParam = McDreamyManager.getInstance().getMcDreamyParam();
            McDreamyManager.getInstance().initAllSkuInfos();
        }else if(product==ProductType.MASK){
            mcMaskParam = McMaskManager.getInstance().getMcMaskParam();
            McMaskManager.getInstance().initAllSkuInfos();
        }else if(product==ProductType.MUG){
            mcShamRockParam = McShamRockManager.getInstance().getMcShamRockParam();
        }

        // With a null product no page is opened. Coming from uploading goes straight to the design
        // page with the configured template id; otherwise the gallery opens when configured, or
        // else the first configured template opens in the design page, and an empty or null id
        // list opens nothing.
        if(product!=null){
            if(isFromUploading) {
                jumpToDesign(DynamicProductConfig.getInstance().getTemplateId());
            }else {
                if (DynamicProductConfig.getInstance().isShowSelectTemplatePage()) {
                    jumpToGallery(); //Choose template page
                } else {
                    ArrayList<String> ids = DynamicProductConfig.getInstance().getTemplateIds();
                    if (ids != null && ids.size() > 0) {
                        jumpToDesign(ids.get(0));
                    }
                }
            }
        }
        // Keep the timeout timestamp across recreation; a bundle without the key leaves it at 0.
        if(savedInstanceState!=null){
            Logger.d("UpsellActivity","onCreate--->savedInstanceState != null");
            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeOutTimeStamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }
        // Upsell mode is entered after the first page has been queued, on every creation including
        // recreation.
        MyDealsUpsellManager.getInstance().enterUpsellMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of screens started from the design page come back to the activity first, so they
        // are passed on to that fragment; with no design page they are dropped.
        if(upsellFragment !=null){
            upsellFragment.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timer.cancel discards any task still scheduled, so base-class work queued by _gotoNext
        // or _refuseUpsell does not run after the activity is gone.
        timer.cancel();
        Logger.d("==================", "timer.cancel");
    }

    /**
     * Lets fragments reach the continue button, which the jumpTo methods hide and checkoutEnable
     * restyles.
     */
    public  Button getCheckoutBtn(){
        return checkoutButton;
    }

    @Override
    public void onBackPressed() {
        // Hide the keyboard first so it does not stay open over the page being shown next.
        CommonUtils.hideSoftKeyboard(this, fragmentContainer);
        // Pages are checked in a fixed order and the first visible one decides; showFragment keeps
        // only one page visible, so at most one branch matches. From the size page, DYNAMIC
        // returns to its design page and every other product returns to the gallery.
        if (sizeFragment != null && sizeFragment.isVisible()) {
            switch (product) {
                case DYNAMIC:
                    jumpToDesign(getTemplateId());
                    break;
                default:
                    jumpToGallery();
                    break;
            }
            return;
        }
        // From the design page: DYNAMIC goes to the gallery only when a gallery is configured,
        // otherwise it falls through to the leave handling further down; BLANKET goes back to its
        // item view, MASK lets its fragment handle back, and the rest return to the gallery.
        if (upsellFragment != null && upsellFragment.isVisible()) {
            switch (product) {
                case DYNAMIC:
                    if (DynamicProductConfig.getInstance().isShowSelectTemplatePage()) {
                        jumpToGallery();
                        return;
                    }
                    // without a template page, continue with the exit handling below
                    break;
                case BLANKET:
                    jumpToItemView(getTemplateId());
                    return;
                    // The mask design fragment decides for itself where back leads, so the
                    // activity hands control to it and stops.
                    case MASK:
                        ((MaskUpsellFragment)upsellFragment).onBackPressed();
                        return;
                default:
                    jumpToGallery();
                    return;
            }
        }
        // The blanket item view always returns to the gallery.
        if (itemViewFragment != null && itemViewFragment.isVisible()) {
            jumpToGallery();
            return;
        }
        // From the text page, mug and pillow ask whether to save, mask and dynamic let their
        // fragment handle back, and any other text fragment such as the journal one returns to the
        // design page for the current template.
        if (textFragment != null && textFragment.isVisible()) {
            if(textFragment instanceof MugTextFragment){
                ((MugTextFragment)textFragment).alertToSave();
            }else if(textFragment instanceof PillowTextFragment){
                ((PillowTextFragment)textFragment).alertToSave();
            }else if(textFragment instanceof MaskTextFragment){
                ((MaskTextFragment)textFragment).onBackPressed();
            }else if(textFragment instanceof DynamicTextEditFragment){
                ((DynamicTextEditFragment)textFragment).onBackPressed();
            }else {
                jumpToDesign(getTemplateId());
            }
            return;
        }
        // The gift-blanket page handles back itself; only DYNAMIC creates this page, so the cast
        // matches what jumpToGiftBlanketPO builds.
        if (giftBlanketFragment != null && giftBlanketFragment.isVisible()) {
            ((BlanketUpsellFragment)giftBlanketFragment).onBackPressed();
            return;
        }
        // Reached when the gallery is visible, or whenever no gallery is configured, which is how
        // a dynamic design page without a gallery ends up here. On a visible gallery MASK
        // delegates to its carousel; the other branches decide between leaving at once and asking
        // first.
        if ((galleryFragment != null && galleryFragment.isVisible())
                || !DynamicProductConfig.getInstance().isShowSelectTemplatePage()) {
            if(product==ProductType.MASK){
                ((MaskCarouselFragment)galleryFragment).goBack();
            }
            else{
                // With finishing set, nothing happens when split orders are disabled for the
                // product. Otherwise the banner is switched off, and a cart item selected on the
                // design page always triggers the confirmation dialog.
                if (finishing) {
                    if(!MyDealsUpsellManager.getInstance().isSplitOrderDisabled(product)) {
                        MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                        if (upsellFragment!=null&&upsellFragment.selectedCartItem!=null) {
                            showCancelDlg();
                        } else {
                            // The list starts empty, so a null product is handled as having no
                            // upsell items. With no items, products using the Mc UI first drop
                            // their PCU upsell items and refuse the upsell; every product then
                            // takes the default back action. Existing items bring up the
                            // confirmation dialog instead.
                            List<MDCart.MDCartItem> mdCartItems = new ArrayList<>();
                            if (product != null)
                                mdCartItems = MDCart.getInstance().getUpsellItems(product);
                            if (mdCartItems == null || mdCartItems.size() == 0) {
                                if (McMenuManager.isMcUI(product)) {
                                    if (product != null)
                                        MDCart.getInstance().removeUpsellItemsPCU(product);
                                    refuseUpsell();
                                }
                                super.onBackPressed();
                            } else {
                                showCancelDlg();
                            }
                        }
                    }
                } else {
                    // Without finishing, a visible gallery only acts for DYNAMIC: with no selected
                    // cart item and no added order items, the user leaves without a dialog,
                    // through backFromPCA when the first SKU is a PCA one and through refuseUpsell
                    // otherwise; anything already chosen brings up the confirmation dialog. A
                    // visible gallery for any other product does nothing here.
                    if (galleryFragment != null && galleryFragment.isVisible()) {
                        if (product == ProductType.DYNAMIC) {
                            if (MyDealsUpsellManager.getInstance().getSelectedCartItem() == null && DynamicItemManager.getInstance().getAddedOrderItems().size() <= 0) {
                                MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
                                if (sku != null && sku.isIs_pca()) {
                                    backFromPCA();
                                } else {
                                    refuseUpsell();
                                }
                            } else {
                                showCancelDlg();
                            }
                        }
                    } else {
                        // The gallery is not visible here, which happens for a design page shown
                        // without a configured gallery, so leaving always asks first.
                        showCancelDlg();
                    }
                }
            }
            return;
        }
        // No page matched, so the default back handling runs.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the same path as the system back key; the base result is
        // still returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * Also saved as the last edited template through TemplateManager, so that value tracks every
     * template change made through this setter.
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        TemplateManager.getInstance().saveLastEditTemplateId(templateId);
    }

    /**
     * Shows one page by hiding all fragments in a single transaction and then showing or adding
     * the target; a null fragment is ignored, so a jumpTo that built nothing leaves the current
     * page in place.
     */
    private void showFragment(Fragment fragment) {
        if (null == fragment) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Run queued transactions first, so getFragments and isAdded reflect fragments added just
        // before; otherwise a fragment still pending could be added a second time.
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Fade in and out for both forward and back-stack transitions.
        transaction.setCustomAnimations(
                AnimResources.fade_in, AnimResources.fade_out,
                AnimResources.fade_in, AnimResources.fade_out);
        try {
            if (fragmentManager.getFragments() != null) {
                // The target is hidden too, but the show call below in the same transaction leaves
                // it visible, so the result is the target alone on screen.
                for (Fragment f : fragmentManager.getFragments()) {
                    if (f != null) transaction.hide(f);
                }
            }
            // A fragment already added is only shown again and keeps its view and state; a new one
            // is added to the container.
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(Id.layout_fragment, fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If building the transaction throws, replace is used instead, which removes the other
            // fragments in the container and leaves only the target.
            transaction.replace(Id.layout_fragment, fragment);
        }
        try {
            // Allowing state loss lets navigation run from dialog or other late callbacks after
            // the state is saved; such a change may then be missing when the activity is
            // recreated.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void jumpToGallery() {
        // The gallery uses a 16dp start inset, while the other pages use -16dp to pull the title
        // toward the back arrow.
        getmToolbar().setContentInsetsRelative(CommonUtils.dipToPixels(this, 16), 0);
        if (getSupportActionBar() != null) {
            // By default only MASK shows a back arrow on the gallery; the dynamic config below can
            // override it.
            getSupportActionBar().setDisplayHomeAsUpEnabled((product == ProductType.MASK)? true: false);
        }
        // The continue button is hidden on the gallery and on every other page opened through a
        // jumpTo method except the item view and size page.
        checkoutButton.setVisibility(View.INVISIBLE);
        if (product != null) {
        switch (product) {
            case DYNAMIC:
                if (galleryFragment == null) {
                    galleryFragment = new TemplateCarouselFragment();
                }
                // The dynamic gallery is styled from the "select_template" UI config: a visible
                // title sets the title text, back arrow and, when styled, the toolbar colours from
                // the CTA button colour, while a hidden title hides the whole toolbar. Without
                // that config the defaults set above stay.
                DynamicUiConfig dynamicUiCell = DynamicProductConfig.getInstance().getDynamicUiCells().get("select_template");
                if (dynamicUiCell != null) {
                    if (dynamicUiCell.titleStyle.visible) {
                        setTitle(Id.editor_bar_title, dynamicUiCell.titleStyle.title);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(dynamicUiCell.backStyle.visible);
                        }
                        if(dynamicUiCell.titleStyle.styled)
                            changeToolbarStyle(this,dynamicUiCell.ctaButtonStyle.color);
                    } else {
                        getmToolbar().setVisibility(View.GONE);
                    }
                }
                break;
            case BLANKET:
                if (galleryFragment == null) {
                    galleryFragment = new UpsellBlanketFragment();
                }
                setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_BLANKET);
                break;
            case MUG:
                if (galleryFragment == null) {
                    galleryFragment = new MugTemplateFragment();
                }
                setTitle(Id.editor_bar_title, DialogTextId.TXT_CHOOSE_YOUR_DESIGN);
                break;
            case PILLOW:
                if (galleryFragment == null) {
                    galleryFragment = new PillowUpsellFragment2();
                }
                setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_MY_PILLOW);
                break;
                case MASK:
                    if (galleryFragment == null) {
                        galleryFragment = new MaskCarouselFragment();
                    }
                    setTitle(Id.editor_bar_title, DialogTextId.TXT_CHOOSE_MY_DESIGN);
                    break;
                  case JOURNAL:
                    if (galleryFragment == null) {
                        galleryFragment = new UpsellJournalFragment();
                    }
                    setTitle(Id.editor_bar_title, AppResources.DialogTextId.TXT_MAKE_MY_JOURNAL);
                    break;
            // Other products get a title only; no gallery fragment is created, so showFragment
            // receives null and the current page stays.
            default:
                setTitle(Id.editor_bar_title, DialogTextId.TXT_CHOOSE_YOUR_DESIGN);
        }
        }
        showFragment(galleryFragment);
    }


    /**
     * Gives the toolbar a white background and sets the status bar colour; when a colour string is
     * given, the back arrow is tinted with it using SRC_ATOP so only the arrow's own pixels take
     * the colour. An empty or null colour keeps the default arrow.
     */
    public void changeToolbarStyle(BaseActivity activity, String color){
        DeviceUtils.setWindowStatusBarColor(activity,ColorRes.text_light_gray);
        activity.getmToolbar().setBackgroundResource(ColorRes.clrWhite);
        if (getSupportActionBar() != null) {
            if(!TextUtils.isEmpty(color)) {
                Drawable upArrow = ContextCompat.getDrawable(this, DiecutResources.abc_ic_ab_back_material);
                upArrow.setColorFilter(ColorUtils.colorWithHexString(color), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }
    }

    /**
     * Passes a "resetPosition" flag to the mask carousel through its arguments, replacing any
     * arguments it had; nothing happens for other gallery types or before the gallery exists.
     */
    public void needResetMaskCarouselPosition(boolean reset){
        if(galleryFragment!=null&&galleryFragment instanceof MaskCarouselFragment){
            Bundle args = new Bundle();
            args.putBoolean("resetPosition",reset);
             galleryFragment.setArguments(args);
        }

    }

    /**
     * Only BLANKET builds an item view, bound to the given template; for other products
     * itemViewFragment stays as it was, and a null one means no page change.
     */
    public void jumpToItemView(String templateId) {
        getmToolbar().setContentInsetsRelative(CommonUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        switch (product) {
            case BLANKET:
                setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_BLANKET);
                if (itemViewFragment == null) {
                    itemViewFragment = new BlanketItemFragment();
                }
                ((BlanketItemFragment) itemViewFragment).setTemplateId(templateId);
        }
        showFragment(itemViewFragment);

    }

    /**
     * Opens the design page for the given template. The fragment is created on first use only, so
     * its class is fixed by the conditions at that moment, and later calls just retarget it with
     * the new template id.
     */
    public void jumpToDesign(String templateId) {
        getmToolbar().setContentInsetsRelative(CommonUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        checkoutButton.setVisibility(View.INVISIBLE);
        switch (product) {
            case DYNAMIC:
                if (upsellFragment == null){
                    upsellFragment = new DynamicUpsellFragment();
                }

                // Dynamic designer toolbar comes from the "designer" UI config, with the same
                // rules as the gallery: visible title sets title, back arrow and optional styling,
                // hidden title hides the toolbar.
                DynamicUiConfig designerUiCell = DynamicProductConfig.getInstance().getDynamicUiCells().get("designer");
                if (designerUiCell != null) {
                    if (designerUiCell.titleStyle.visible) {
                        setTitle(Id.editor_bar_title, designerUiCell.titleStyle.title);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(designerUiCell.backStyle.visible);
                        }
                        if(designerUiCell.titleStyle.styled)
                            changeToolbarStyle(this,designerUiCell.ctaButtonStyle.color);
                    } else {
                        getmToolbar().setVisibility(View.GONE);
                    }
                }
                ((DynamicUpsellFragment)upsellFragment).setTemplateId(templateId);
                break;
            case BLANKET:
                setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_BLANKET);
                if (upsellFragment == null) {
                    upsellFragment = new McBlanketFragment();
                }
                ((McBlanketFragment)upsellFragment).setTemplateId(templateId);
                break;
            case MUG:
                // The shamrock variant applies only when the upsell was entered from a deep link
                // and the mug parameter exists, has a source and is marked shamrock; otherwise the
                // title depends on whether the stored mug template is text-only.
                boolean isShamRockMug = false;
                if(UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom())){
                    if(mcShamRockParam!=null&&mcShamRockParam.hasFrom()&&mcShamRockParam.isShamRock())
                        isShamRockMug = true;
                }
                if(isShamRockMug){
                    setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_MY_MUG);
                }else{
                    com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate mTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
                    if (mTemplate!=null&&mTemplate.isTextOnly()) {
                        setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_MY_MUG_3);
                    }else{
                        setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_MY_MUG_2);
                    }
                }
                if (upsellFragment == null) {
                    if(isShamRockMug)
                        upsellFragment = new ShamrockMugUpsellFragment();
                    else
                        upsellFragment = new MugUpsellFragment();
                }
                 ((MugUpsellFragment)upsellFragment).setTemplateId(templateId);
                break;
            case PILLOW:
                setTitle(Id.editor_bar_title, DialogTextId.TXT_MAKE_MY_PILLOW);
                if (upsellFragment == null) {
                       // The pillow fragment class depends on McDreamyManager.isMcDreamy at first
                       // creation; the instanceof check below picks the matching setter for
                       // whichever class was built.
                       upsellFragment = McDreamyManager.getInstance().isMcDreamy()? new PillowFragment():new PillowUpsellFragment();
                }
                if (upsellFragment instanceof PillowFragment) {
                    ((PillowFragment) upsellFragment).setTemplateId(templateId);
                } else
                    ((PillowUpsellFragment) upsellFragment).setTemplateId(templateId);
                break;
                case MASK:
                    setTitle(Id.editor_bar_title, DialogTextId.TXT_PERSONALIZE_MASK);
                    // A new mask fragment gets its template through its arguments because its view
                    // is not built yet; an existing one is retargeted through setTemplateId.
                    if (upsellFragment == null) {
                        Bundle args2 = new Bundle();
                        args2.putString("templateId", templateId);
                        upsellFragment = new MaskUpsellFragment();
                        upsellFragment.setArguments(args2);
                    }
                    else {
                        ((MaskUpsellFragment) upsellFragment).setTemplateId(templateId);
                    }
                    break;
                case JOURNAL:
                    setTitle(AppResources.Id.editor_bar_title, AppResources.DialogTextId.TXT_MAKE_MY_JOURNAL);
                    if (upsellFragment == null) {
                        upsellFragment = new JournalUpsellFragment();
                    }
                    ((JournalUpsellFragment)upsellFragment).setTemplateId(templateId);
                    break;

        }
        showFragment(upsellFragment);


    }

    /**
     * Only DYNAMIC has a size page, styled from the "select_size" UI config; unlike the other
     * pages it leaves the continue button's visibility and the toolbar colours as they are.
     */
    public void jumpToSize(String templateId) {
        getmToolbar().setContentInsetsRelative(CommonUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        switch (product) {
            case DYNAMIC:
                if (sizeFragment == null) {
                    sizeFragment = new UpsellDynamicSizeFragment();
                }
                DynamicUiConfig selectSizeUiCell = DynamicProductConfig.getInstance().getDynamicUiCells().get("select_size");
                if (selectSizeUiCell != null) {
                    if (selectSizeUiCell.titleStyle.visible) {
                        setTitle(Id.editor_bar_title, selectSizeUiCell.titleStyle.title);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setDisplayHomeAsUpEnabled(selectSizeUiCell.backStyle.visible);
                        }
                    } else {
                        getmToolbar().setVisibility(View.GONE);
                    }
                }
                ((UpsellDynamicSizeFragment) sizeFragment).setTemplateId(templateId);
                break;
        }
        showFragment(sizeFragment);
    }

    /**
     * Opens the text page with no previously selected caption name.
     */
    public void jumpToTextEdit(String templateId, int position) {
        jumpToTextEdit(templateId, position, "");
    }

    public void jumpToTextEdit(String templateId, int position, String oldCaptionName) {
        // For MASK the title says edit when the template's default caption slot has default text
        // or the current mask item's default caption has content, and add otherwise; a template
        // with no default slot, and every other product, start with the add-text title.
        boolean hasText = false;
        if(product == ProductType.MASK) {
            CaptionSlot captionSlot = com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig.getMaskTemplate(templateId).getDefaultCaptionSlot();
            if (captionSlot != null) {
                MaskCaption caption = MaskItemManager.getInstance().getCurrentMaskItem().getDefaultCaption();
                hasText = !TextUtils.isEmpty(captionSlot.defaultText) || (caption != null && !TextUtils.isEmpty(caption.getContent()));
            }
        }
        setTitle(Id.editor_bar_title, hasText ? DialogTextId.TXT_MASK_EDIT_TEXT : DialogTextId.TXT_HC_ADD_TEXT);

        getmToolbar().setContentInsetsRelative(CommonUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        checkoutButton.setVisibility(View.INVISIBLE);
        switch (product) {
            // Mug and dynamic text pages receive the old caption name; pillow and journal get a
            // template and position, and mask gets only the template.
            case MUG:
                if (textFragment == null) {
                    textFragment = new MugTextFragment();
                }
                ((MugTextFragment) textFragment).setTemplateId(templateId);
                ((MugTextFragment) textFragment).setPosition(position);
                ((MugTextFragment) textFragment).setSelectSlotName(oldCaptionName);
                break;
            case PILLOW:
                if (textFragment == null) {
                    textFragment = new PillowTextFragment();
                }
                ((PillowTextFragment) textFragment).setTemplateId(templateId);
                ((PillowTextFragment) textFragment).setPosition(position);
                break;
                case MASK:
                    if (textFragment == null) {
                        textFragment = new MaskTextFragment();
                    }
                    ((MaskTextFragment) textFragment).setTemplateId(templateId);
                    break;
                case JOURNAL:
                    if (textFragment == null) {
                        textFragment = new JournalTextFragment();
                    }
                    ((JournalTextFragment)textFragment).setTemplateId(templateId);
                    ((JournalTextFragment)textFragment).setPosition(position);
                    break;
				// For DYNAMIC, when the "edit_text" config shows a title, the edit or add title is
				// decided again by hasText for this template, replacing the title set above; a
				// hidden title hides the toolbar.
				case DYNAMIC:
                    if (textFragment == null) {
                        textFragment = new DynamicTextEditFragment();
                    }

                    DynamicUiConfig designerUiCell = DynamicProductConfig.getInstance().getDynamicUiCells().get("edit_text");
                    if (designerUiCell != null) {
                       if (designerUiCell.titleStyle.visible) {
                            String title=getString(hasText(templateId)? DialogTextId.TXT_MASK_EDIT_TEXT :DialogTextId.TXT_HC_ADD_TEXT);
                            setTitle(Id.editor_bar_title,title );
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(designerUiCell.backStyle.visible);
                            }
                        } else {
                            getmToolbar().setVisibility(View.GONE);
                        }
                    }
                    ((DynamicTextEditFragment) textFragment).setTemplateId(templateId);
                    ((DynamicTextEditFragment) textFragment).setSelectSlotName(oldCaptionName);
                  break;
        }
        showFragment(textFragment);
    }

    /**
     * Opens the gift-blanket page with an empty title; only DYNAMIC builds it, so for other
     * products only an existing fragment can be shown.
     */
    public void jumpToGiftBlanketPO(String templateId){

        setTitle(Id.editor_bar_title, "");
        getmToolbar().setContentInsetsRelative(CommonUtils.dipToPixels(this, -16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        checkoutButton.setVisibility(View.INVISIBLE);
        switch (product) {
            case DYNAMIC:
                if (giftBlanketFragment == null) {
                    giftBlanketFragment = new BlanketUpsellFragment();
                }
               ((BlanketUpsellFragment)giftBlanketFragment).setTemplateId(templateId);
            break;
        }
        showFragment(giftBlanketFragment);
    }

	 /**
	  * Returns true when the dynamic item for the template has text in its first caption, or else
	  * when the layout's first caption slot has default text. For example, an item with no
	  * captions on a layout whose first slot has a non-empty default text returns true. It reads
	  * the item and its layout directly, so both must exist for the template.
	  */
	 public boolean hasText(String templateId){
        DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
        Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
        if (dynamicItem.getDynamicCaptions().size() > 0) {
            DynamicCaption dynamicCaptionSlot = dynamicItem.getDynamicCaptions().get(0);
            if (dynamicCaptionSlot != null && !TextUtils.isEmpty(dynamicCaptionSlot.getContent())) {
                return true;
            }
        }
        if (layout.getCaptionSlots().size()>0) {
            CaptionSlot captionSlot = layout.getCaptionSlots().get(0);
            if (captionSlot != null && !TextUtils.isEmpty(captionSlot.defaultText)) {
                return true;
            }
        }
        return false;
    }


    /**
     * For InkCards and FPCards builds a preview bitmap of the design before moving on and stores
     * it in MDCart: the dynamic design page is captured from its content view and the other
     * products from their pager. This reads the design page's view, so the page must exist and
     * have its view created.
     */
    public void GotoNext() {
        if (AppConfig.getAppName() == AppName.InkCards || AppConfig.getAppName() == AppName.FPCards ) {
            View target = null;
            if(upsellFragment instanceof DynamicUpsellFragment){
                target = upsellFragment.getView().findViewById(Id.layout_content);
                Bitmap bitmap = upsellFragment.getPreviewBitmap(target);
                MDCart.getInstance().setPreviewBitmap(bitmap);
            }else{
                target = upsellFragment.getView().findViewById(Id.pager);
                Bitmap bitmap = upsellFragment.getPreviewBitmap(target);
                MDCart.getInstance().setPreviewBitmap(bitmap);
            }

        }
        // Moving on is done by the base class with the shared timer.
        _gotoNext(timer);
    }

    /**
     * Records the "no thanks" tracking event without waiting for its result, then leaves through
     * the base class with the shared timer.
     */
    public void refuseUpsell() {
        AnalyticsTracker.getInstance().trackMugs("no_thanks", new ApiObserver<JSONObject>() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.d("urlTrackMugs", jsonObject !=null?jsonObject.toString():"");
            }

            @Override
            public void onFailure(String msg) {
                Logger.d("urlTrackMugs", msg);
            }
        });
        _refuseUpsell(timer);
    }

    /**
     * Leaving a PCA upsell: with finishing set, the banner is switched off and the activity
     * closes; otherwise the user goes to the My Deals page when My Deals is on and set to show
     * after a PCU "no thanks", and back to the PCA entry point otherwise. Upsell instance state is
     * cleared on every path.
     */
    public void backFromPCA() {
        if (finishing) {
            MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
            finish();
        } else {
            if (MyDealsUpsellManager.getInstance().isMyDealsEnable() && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
               gotoMyDealsPage();
            } else {
                MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.PCA, null);
            }
        }
        MyDealsUpsellManager.getInstance().cleanInstanceState();
    }

    /**
     * A dynamic product from the upsell manager with added order items and a first SKU that is
     * null or not PCA gets the three-choice exit dialog; everything else gets a yes/no
     * confirmation. Any exception while reading the product info, for example from an empty SKU
     * list, is logged and no dialog appears.
     */
    public void showCancelDlg() {
        try {
            final MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
            if (ProductType.DYNAMIC == MyDealsUpsellManager.getInstance().getProduct() && DynamicItemManager.getInstance().getAddedOrderItems().size() > 0 && (sku == null || !sku.isIs_pca())) {
                showExitDialog();
            }else{
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(DialogTextId.TXT_ARE_YOU_SURE)
                        .setMessage(DialogTextId.DLG_TEXT_CANCEL_UPSELL)
                        .setPositiveButton(DialogTextId.TXT_YES, new DialogInterface.OnClickListener() {
                            // Yes drops the product's PCU upsell items, and for MASK also every
                            // mask upsell item and the saved mask items, before leaving through
                            // backFromPCA for a PCA SKU or refuseUpsell otherwise.
                            public void onClick(DialogInterface dialog, int button) {
                                dialog.dismiss();
                                if (product != null)
                                    MDCart.getInstance().removeUpsellItemsPCU(product);
                                if (ProductType.MASK == product) {
                                    MDCart.getInstance().removeUpsellItems(ProductType.MASK);
                                    MaskItemManager.getInstance().clearMaskItems();
                                }
                                if (sku != null && sku.isIs_pca()) {
                                    backFromPCA();
                                } else {
                                    refuseUpsell();
                                }
                            }
                        })
                        .setNegativeButton(DialogTextId.TXT_NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // Button colours are set once the dialog is showing, because getButton returns
                // null before an AlertDialog is shown.
                dlg.setOnShowListener(di -> colorDialogButtons(dlg,di));
                dlg.show();
            }
        }catch (Exception e){
           e.printStackTrace();
        }
    }


    private void colorDialogButtons(AlertDialog dlg, DialogInterface di) {
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }

    public void showExitDialog(){
        // The exit message format takes the dynamic PCU key twice, once for each placeholder.
        String msgStr=String.format(this.getString(DialogTextId.TXT_DYNAMIC_EXIT_MSG), DynamicProductConfig.getInstance().getDynamicPCU().key,DynamicProductConfig.getInstance().getDynamicPCU().key);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(DialogTextId.TXT_ARE_YOU_SURE);
        builder.setMessage(msgStr);
        // Exit drops the PCU upsell items of the upsell manager's product type and refuses the
        // upsell; the negative button keeps the user on the page, and the neutral one goes to
        // checkout through GotoNext.
        builder.setPositiveButton(DialogTextId.TXT_BUTTON_EXIT, (dialog, which) -> {
            dialog.dismiss();
            MDCart.getInstance().removeUpsellItemsPCU(MyDealsUpsellManager.getInstance().getProductInfo().getType());
            refuseUpsell();
        });

        builder.setNegativeButton(DialogTextId.TXT_MASK_EXIT_CONTINUE, (dialog, which) -> dialog.dismiss());
        builder.setNeutralButton(DialogTextId.common_checkout, (dialog, which) -> {
            dialog.dismiss();
            GotoNext();
        });

        AlertDialog dlg = builder.create();
        // All three buttons are coloured once the dialog is showing, when getButton can return
        // them.
        dlg.setOnShowListener(di -> colorDialogButtonsThree(dlg,di));
        dlg.show();
    }

    private void colorDialogButtonsThree(AlertDialog dlg, DialogInterface di) {
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
    }

    @Override
    public void checkoutEnable(boolean enable) {
        if(checkoutButton != null) {
            if (enable) {
                checkoutButton.setEnabled(true);
                checkoutButton.setTextColor(Color.WHITE);
            } else {
                checkoutButton.setEnabled(false);
                checkoutButton.setTextColor(ContextCompat.getColor(this, com.zalrolix.resources.AppResources.ColorRes.radio_button_disable_color));
            }
        }
    }

    @Override
    protected void onNavBarStateChanged(boolean shown) {
        // Only the gallery is told about navigation bar changes; the other pages are not.
        super.onNavBarStateChanged(shown);
        if (galleryFragment != null) {
            galleryFragment.onNavBarStateChanged(shown);
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
    }

    /**
     * Sets the frame upsell quantity to 1, under the item's SKU key, on the cart item of every
     * photo in every added dynamic item; photos without a cart item are skipped. For example, two
     * added items with three photos each update up to six cart items, and a cart item shared by
     * photos of two items gets a quantity entry for each item's SKU key.
     */
    public void updateCartItemQuantity(){
        Map<String, DynamicItem> items = DynamicItemManager.getInstance().getAddedOrderItems();
        for (Map.Entry<String, DynamicItem> entry : items.entrySet()) {
            DynamicItem dynamicItem = entry.getValue();
            for (DynamicPhoto photo : dynamicItem.getPhotos()) {
                MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(photo.getItemID());
                if (cartItem != null) {
                    cartItem.setFrameUpsellQuantity(dynamicItem.getSkuKey(), 1);
                }
            }
        }
    }
}
