/*
 * Drives the app's side navigation drawer: it inflates the drawer layout, caches its rows, wires
 * them as click targets, and swaps content fragments into the host activity's root container.
 * initView first checks that the host is an FBYActivity, then finds the views, refreshes all
 * drawer state and installs the home fragment. A tap goes through onClick, which hands off to
 * handleMenuClick 300 ms later; that method shows a fragment, starts an activity or opens an
 * external link. Red-dot notices come from login state, per-type preference flags and
 * installed-app checks, and onDrawerClose clears and recomputes them. The static menuTargets map
 * links class names to menu rows so that changeItemBgState can highlight the row for the current
 * screen.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.view.SweepstakesDrawerView;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.MyDealsNavigator.MyDealsButton;
import com.zalrolix.MyDealsNavigator.MyDealsEntryPoint;
import com.zalrolix.MyDealsNavigator.MyDealsStatusListener;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.resources.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.StyleableResources;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.info.SweepStake;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.DeveloperToolsListener;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.ContactUsFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsFragment;
import com.zalrolix.wrenda.workflow.pages.home.SettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.FCSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.FPSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.GiftSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.InkSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.PtSpringboardView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringBoardItemView;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringboardStatusController;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;
import com.rating.dialog.RateUsDialog;

import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every menu row and springboard tile, so all taps are routed
 * through one switch on the view id in handleMenuClick.
 */
public class PADrawerMenuScrollView extends BaseDrawerMenuScrollView implements View.OnClickListener {
    /**
     * Maps a class name, or a class name with a suffix, to the id of the drawer row that
     * represents it. It is static, filled once in the static block and shared by all instances,
     * and only changeItemBgState reads it.
     */
    private static ArrayMap<String, Integer> menuTargets;

    //free prints promotion
    private SpringBoardItemView springBoardFp;
    /**
     * Springboard tiles are found in findSpringBoardViews. updateDrawerInfo refreshes each one
     * through a product-specific adapter, and tapping one opens its external link.
     */
    private SpringBoardItemView springBoardGift;
    private SpringBoardItemView springBoardPt;
    private SpringBoardItemView springBoardInk;
    private SpringBoardItemView springBoardFc;
    /**
     * Receives sweepstakes data from the LiveData observer registered in initView and plays its
     * animation each time the drawer opens.
     */
    private SweepstakesDrawerView sweepstakesView;

    /**
     * Stays null until setDrawerLayout is called. handleMenuClick checks it before closing the
     * drawers, but the imprint and product-info branches post their work through it, so those
     * branches need it to be set.
     */
    protected DrawerLayout drawerLayout;
    protected ViewGroup homeLayout;
    protected ViewGroup loginLayout = null;
    protected ViewGroup accountLayout = null;
    protected ViewGroup holidayCartLayout = null;
    protected ImageView holidayCartIcon = null;
    protected TextView holidayCartText = null;
    protected ViewGroup myDealsLayout = null;
    protected ViewGroup faqsLayout = null;
    protected ViewGroup productInfoLayout = null;
    protected ViewGroup contactUsLayout = null;
    protected ViewGroup inviteEarnLayout = null;
    protected ViewGroup writeReviewLayout = null;
    protected ViewGroup shareLayout = null;
    protected ViewGroup promoLayout = null;
    protected ViewGroup settingsLayout = null;
    protected ViewGroup myOrdersLayout = null;
    protected ViewGroup myBooksLayout = null;
    protected ViewGroup accountInfoLayout = null;
    protected ViewGroup fpLogoLayout = null;
    protected ViewGroup sweepstakesLayout = null;
    /**
     * Made visible only for the DE and AT locales in findViewById.
     */
    private RelativeLayout imprintLayout = null;
    /**
     * Created on the first imprint tap and reused after that, so a later tap can attach the same
     * instance instead of adding a new one.
     */
    private WebViewFragment imprintFragment = null;

    /**
     * Also serves as the hidden tap target for the developer-tools gesture set up in findViewById.
     */
    protected TextView welcomeTitle = null;
    protected FrameLayout remainingCountFrame = null;
    protected LinearLayout logoLayout = null;
    protected ViewGroup pbLogoLayout = null;
    protected ImageView welcomeLogo = null;
    protected TextView remainingCount = null;
    protected TextView remainingTitle = null;

    private ImageView upgradeCoverIcon;
    private TextView upgradeCoverTitle, upgradeCoverDesc;
    private ViewGroup upgradeCoverContainer;
    private ImageView accountNoticeIcon;

    /**
     * These fragments are created lazily on the first tap of their row and kept for reuse. Because
     * the same instance comes back, showFragment can take its attach branch when the fragment is
     * still added.
     */
    protected SettingsFragment settingsFragment = null;
    protected AccountSettingsFragment accountFragment = null;
    protected ContactUsFragment feedBackFragment = null;
    protected PrivacyTermsFragment faqFragment = null;

    /**
     * Time of the first tap in the current developer-tools tap window. It is reset only when a tap
     * arrives more than 5 seconds after it, or after the gesture fires.
     */
    private long lastTapTime = 0;

    /**
     * Number of taps counted since lastTapTime. The gesture fires when it reaches 15.
     */
    private long tapCount = 0;

    static {
        // Each fragment class name maps to the row that opens it, so showing that fragment
        // highlights the row.
        menuTargets = new ArrayMap<>();
        menuTargets.put(AccountSettingsFragment.class.getName(), R.id.menu_account_layout);
        menuTargets.put(PrivacyTermsFragment.class.getName(), R.id.menu_faqs_layout);
        menuTargets.put(ContactUsFragment.class.getName(), R.id.menu_contactus_layout);
        menuTargets.put(SettingsFragment.class.getName(), R.id.menu_settings_layout);
        menuTargets.put(WDMyProjectsActivity.class.getName(), R.id.menu_mybooks_layout);
        // Appending "Purchased" gives the projects activity a second, distinct key. The orders row
        // is therefore highlighted only when a caller passes exactly this combined string, while
        // the plain class name highlights the books row.
        menuTargets.put(WDMyProjectsActivity.class.getName() + "Purchased", R.id.menu_myorders_layout);
        menuTargets.put(WDShareActivity.class.getName(), R.id.menu_share_layout);

    }

    /**
     * Both constructors delegate to initView with the given attributes. This one passes a default
     * style attribute of 0.
     */
    public PADrawerMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    /**
     * Same setup as the two-argument constructor, but passes defStyleAttr through, so style
     * defaults from the theme are applied when the attributes are read.
     */
    public PADrawerMenuScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Both context checks throw IllegalArgumentException before anything is inflated, so a drawer
     * built with a null context or a non-FBYActivity context fails at construction rather than
     * later.
     */
    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (!(context instanceof FBYActivity)) {
            throw new IllegalArgumentException();
        }
        // The styleable is read only when attributes were supplied. With null attrs, titleEnabled
        // and rootLayoutId keep whatever values they already hold.
        if (attrs != null) {
            TypedArray a =
                    context.obtainStyledAttributes(attrs, StyleableResources.DrawMenuStyleable.DrawMenuScrollView, defStyleAttr, 0);
            try {
                // Index 1 is read as titleEnabled, defaulting to true, and index 0 as
                // rootLayoutId, defaulting to R.id.root_layout. The finally block recycles the
                // TypedArray even if a read throws.
                titleEnabled = a.getBoolean(1, true);
                rootLayoutId = a.getInteger(0, R.id.root_layout);

            } finally {
                a.recycle();
            }
        }
        // The activity reference is stored before any view work, because refreshDrawer and the
        // click handlers call back into it.
        activity = (FBYDrawerBaseActivity) context;
        inflater = LayoutInflater.from(context);
        // Inflating into this view has to come before findViewById, and findViewById has to come
        // before refreshDrawer. Otherwise the cached fields used by refreshDrawer would still be
        // null and it would throw.
        inflater.inflate(R.layout.pa_drawer_scroll_view, this);
        findViewById();
        refreshDrawer();
        // createHomeFragment is a factory hook, so a subclass can install a different home screen
        // while this setup stays the same.
        homeFragment = createHomeFragment();
        // With titles enabled, home replaces whatever is in root_layout and becomes curFragment.
        // Otherwise home is added but hidden, and curFragment is left unchanged, so isCurrentHome
        // reports false until something else sets it.
        if (titleEnabled) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, homeFragment).commit();
            curFragment = homeFragment;
        } else {
            activity.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, homeFragment).hide(homeFragment).commit();
        }
        // Account.loadSweepstakesDrawerInfo is called before the LiveData observer is registered.
        // The observer is tied to the activity's lifecycle, so updates reach sweepstakesView only
        // while the activity is active and stop once it is destroyed.
        Account.loadSweepstakesDrawerInfo();
        SweepstakesDrawerHelper.INSTANCE.getSweepStakeLiveData().observe(activity, new Observer<SweepStake>() {
            @Override
            public void onChanged(SweepStake sweepStake) {
                Logger.info("SweepstakesDrawer", "onChanged");
                PADrawerMenuScrollView.this.sweepstakesView.updateView(sweepStake);
            }
        });
    }

    /**
     * Returns a new instance on every call. initView calls it once and keeps the result in
     * homeFragment.
     */
    public HomeActions createHomeFragment() {
        return new PAHomeFragment();
    }

    @Override
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Opening the drawer rebuilds all its state and plays the sweepstakes animation. While the
     * holiday card row is eligible, it also clears the first-open flag, so the holiday red dot
     * computed in updateHolidayNotice disappears after the first open and close.
     */
    @Override
    public void onDrawerOpen() {
        refreshDrawer();
        sweepstakesView.showGif();
        if (holidayCartLayout != null && Account.shouldShowHolidayCard()) {
            if (SecurePreferenceManager.instance().getBoolean("is_first_open_drawer_holidaycard", true)) {
                SecurePreferenceManager.instance().putBoolean("is_first_open_drawer_holidaycard", false);
            }
        }
    }

    /**
     * The flags are cleared before the notices are recomputed. As a result, every red dot that
     * qualified while the drawer was open is switched off as it closes; reversing the order would
     * leave those dots visible until the next refresh.
     */
    @Override
    public void onDrawerClose() {
        clearNoticeFlags();
        updateFreePrintsNotice();
        updatePhotoTileNotice();
        updateFreePrintCartNotice();
        updateInkNotice();
        updateGiftNotice();
        updateMyDealsNotice();
        updateHolidayNotice();
        refreshMyDealsIcon();
    }

    /**
     * Compares references, so it is true only when curFragment is the same instance as
     * homeFragment.
     */
    @Override
    public boolean isCurrentHome() {
        return curFragment == homeFragment;
    }

    /**
     * The fragment is highlighted first. If it is already added, it is simply attached again.
     * Otherwise a non-home current fragment is popped, home is re-shown if hidden, and the new
     * fragment is added on top with its own back-stack entry. Example: from home, tapping Settings
     * adds it with one back-stack entry; tapping FAQs next pops Settings and adds FAQs, so the
     * stack stays at one entry.
     */
    public void showFragment(Fragment fragmet) {
        if (fragmet == null) {
            return;
        }
        if (fragmet != null) {
            changeItemBgState(fragmet.getClass().getName());
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (fragmet.isAdded()) {
            transaction.attach(fragmet);
        } else {
            if (curFragment != homeFragment) {
                activity.getSupportFragmentManager().popBackStack();
                if (homeFragment != null && homeFragment.isHidden()) {
                    transaction.show(homeFragment);
                }
            }
            transaction.add(R.id.root_layout, fragmet);
            transaction.addToBackStack(null);
        }

        // An IllegalStateException from commit is only printed, and curFragment is still updated
        // below. The field can therefore name a fragment whose transaction did not run.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // When the projects fragment is being shown, its purchased list is refreshed on every
        // call, whether it was attached again or newly added.
        if (fragmet instanceof MyProjectsFragment) {
            ((MyProjectsFragment) fragmet).freshPurchasedList();
        }

        curFragment = fragmet;
    }

    /**
     * Unlike showFragment, this empties the whole back stack before placing the fragment, then
     * records one new entry for it. When the fragment is a HomeFragment it also takes over the
     * homeFragment reference and resets the title.
     */
    @Override
    public void replaceFragment(Fragment fragmet) {
        if (fragmet == null) {
            return;
        }
        if (fragmet != null) {
            changeItemBgState(fragmet.getClass().getName());
        }
        // Each pass pops everything inclusively and then executes pending transactions, which
        // makes the pop take effect at once. The loop condition re-reads the stack count, so it
        // stops as soon as the stack is empty.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
            for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
                try {
                    activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    activity.getSupportFragmentManager().executePendingTransactions();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The map's keys are fully qualified names, so this lookup by simple name finds no row to
        // highlight. Its visible effect is the reset loop, which clears every highlighted row; the
        // final call at the end then highlights by full name.
        if (fragmet != null) {
            changeItemBgState(fragmet.getClass().getSimpleName());
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (fragmet.isAdded()) {
            transaction.attach(fragmet);
        } else {
            transaction.replace(R.id.root_layout, fragmet);
        }
        // If commit throws IllegalStateException, back is pressed once and the same transaction is
        // retried with commitAllowingStateLoss. A failure of that retry, or any other exception,
        // is only logged.
        try {
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            try {
                activity.onBackPressed();
                transaction.commitAllowingStateLoss();
            } catch (Exception ex) {
                PhotoBookLogger.error(e.toString());
            }
        } catch (Exception exception) {
            PhotoBookLogger.error(exception.toString());
        }

        // A different HomeFragment instance replaces the stored home only when one was already
        // set. Title 0 is the value changeItemBgState and changeTitle use for the home screen
        // elsewhere in this class.
        if (fragmet instanceof HomeFragment) {
            if (homeFragment != null && homeFragment != fragmet) {
                homeFragment = (HomeFragment) fragmet;
            }
            changeTitle(0);
        }
        // The row is highlighted again by full class name after the earlier simple-name pass reset
        // the others, so exactly the matching row ends up highlighted.
        curFragment = fragmet;
        changeItemBgState(fragmet.getClass().getName());
    }

    /**
     * Rebuilds all drawer state from Account and preferences. It is called at construction and on
     * every drawer open.
     */
    @Override
    public void refreshDrawer() {
        setAccountInfoVisibility(Account.hasLogin());
        // In portrait the home row gets a top margin equal to the status-bar height so it sits
        // below the status bar. In landscape the margin is reset to 0, undoing any earlier
        // portrait value.
        int statusBarHeight = CommonUtils.getStatusHeight(getContext());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) homeLayout.getLayoutParams();
        boolean isLandScape = AppUtils.isScreenLandscape(getContext());
        if (!isLandScape) {
            layoutParams.topMargin = statusBarHeight;
        } else {
            layoutParams.topMargin = 0;
        }
        homeLayout.setLayoutParams(layoutParams);
        updateRemainCountsCtrls();
        updateDrawerInfo();
        updateUpgradeCover();
        updateHolidayCartVisibility();
        // The MyDeals row is visible only when Account enables it from the drawer. Its icon is
        // updated only while the row is visible, so a hidden row keeps its last icon.
        myDealsLayout.setVisibility(Account.isMyDealsFromDrawerEnabled() ? View.VISIBLE : View.GONE);
        if (myDealsLayout.getVisibility() == View.VISIBLE) {
            ImageView icon = (ImageView) myDealsLayout.findViewById(R.id.sliding_menu_mydeals_icon);
            showDrawerMyDealsIcon(icon);
        }
    }

    /**
     * Wraps each springboard tile in a product-specific adapter and lets
     * SpringboardStatusController refresh it. A new controller is built on every call rather than
     * cached.
     */
    protected void updateDrawerInfo() {
        SpringboardStatusController.create(new PtSpringboardView(springBoardPt)).freshViewStatus();
        SpringboardStatusController.create(new FPSpringboardView(springBoardFp)).freshViewStatus();
        SpringboardStatusController.create(new FCSpringboardView(springBoardFc)).freshViewStatus();
        SpringboardStatusController.create(new InkSpringboardView(springBoardInk)).freshViewStatus();
        SpringboardStatusController.create(new GiftSpringboardView(springBoardGift)).freshViewStatus();
    }

    /**
     * Both prices start at 0 and are read only when the price table came from the server and is
     * ready. If it came from the server but is not ready, both stay 0, Float.compare returns 0,
     * and the cover is hidden. It is shown only for a non-baseline "pb_drawer" variant, a
     * logged-in user, and a discounted price strictly below the original.
     */
    @Override
    public void updateUpgradeCover() {
        float printBookViewPrice = 0, printBookOriginalPrice = 0;
        if (DeveloperPreferences.isIsPriceTableGotFromServer() && DeveloperPreferences.isReady()) {
            printBookOriginalPrice = Price.getPrintBookOriginalPrice(null, PhotoBook.PrintType.LargeHard, 1);
            printBookViewPrice = Price.getPrintBookPrice(null, PhotoBook.PrintType.LargeHard, 1, false, false, true);
        }

        if (!FPABTestNormal.isVariationBaseline("pb_drawer") && DeveloperPreferences.isIsPriceTableGotFromServer()
                && Float.compare(printBookViewPrice, printBookOriginalPrice) < 0 && Account.hasLogin()) {
            FPABTestNormal.ABTestModel model = FPABTestNormal.getABTestModel("pb_drawer");

            final float price = printBookViewPrice;
            // When the A/B model is null, neither branch sets visibility, so the container keeps
            // whatever visibility it had before.
            if (model != null) {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).post(() -> {
                        // Runs after the parent has been laid out, so its measured width is valid.
                        // Title and description widths are the nav width minus the icon width
                        // minus 30 dp. Example: a 900 px nav, a 120 px icon and 30 dp at density 3
                        // (90 px) give 690 px.
                        int navWidth = ((ViewGroup) parent).getMeasuredWidth();
                        Logger.debug("drawer", "nav width = " + navWidth);
                        int iconWidth = upgradeCoverIcon.getLayoutParams().width;
                        MarginLayoutParams titleLp = (MarginLayoutParams) upgradeCoverTitle.getLayoutParams();
                        titleLp.width = navWidth - iconWidth -
                                CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0F);
                        upgradeCoverTitle.setLayoutParams(titleLp);
                        upgradeCoverTitle.setText(model.getUpgradeCoverTitle());

                        MarginLayoutParams descLp = (MarginLayoutParams) upgradeCoverDesc.getLayoutParams();
                        descLp.width = navWidth - iconWidth -
                                CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0F);
                        // The "%@" placeholder in the description is replaced by the discounted
                        // price formatted for the region. A null description is passed to setText
                        // unchanged.
                        String upgradeCoverDesc = model.getUpgradeCoverDesc();
                        if (upgradeCoverDesc != null && upgradeCoverDesc.contains("%@")) {
                            upgradeCoverDesc = upgradeCoverDesc.replace("%@", CountryLocale.getRegionPrice(price,true));
                        }
                        this.upgradeCoverDesc.setText(upgradeCoverDesc);
                        this.upgradeCoverDesc.setLayoutParams(descLp);
                        upgradeCoverContainer.setVisibility(View.VISIBLE);
                    });
                    // The click listener is attached right away, before the posted layout work
                    // runs. Its handler checks the activity for null, starts photo selection and
                    // closes the drawer.
                    upgradeCoverContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                HomeFragment.startSelectPhoto(activity);
                                activity.closeDrawer();
                            }
                        }
                    });

                }

            }
        } else {
            upgradeCoverContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing when the holiday row is missing. Otherwise it shows the row with its name from
     * PreferenceManager when Account allows the holiday card, hides it when not, and always
     * refreshes the icon.
     */
    private void updateHolidayCartVisibility() {
        if (holidayCartLayout != null) {
            if (Account.shouldShowHolidayCard()) {
                holidayCartLayout.setVisibility(View.VISIBLE);
                holidayCartText.setText(PreferenceManager.getNameForHCPCU());
            } else {
                holidayCartLayout.setVisibility(View.GONE);
            }
            updateHolidayCartIcon();
        }
    }

    /**
     * If no holiday card order has been placed this year, the highlighted mipmap icon and the
     * themed text color are used; otherwise the plain drawable icon with black text.
     */
    private void updateHolidayCartIcon() {
        if (holidayCartLayout != null) {
            if (!Account.hasPlacedHolidayCardOrderThisYear()) {
                holidayCartIcon.setImageResource(R.mipmap.ic_drawer_holiday_card);
                holidayCartText.setTextColor(this.getResources().getColor(R.color.holidaycard_draw_text));
            } else {
                holidayCartIcon.setImageResource(R.drawable.ic_drawer_holidaycarts);
                holidayCartText.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Switches between the logged-in and logged-out headers: login versus account rows, welcome
     * text, logo size, header height, and visibility of the remaining count and orders row.
     */
    @Override
    public void setAccountInfoVisibility(boolean isLogin) {
        if (isLogin) {
            loginLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);

            // A non-zero email status shows the account notice both on the activity's own icon and
            // on the drawer icon. Zero hides both. Each icon is null-checked before use.
            if (Account.getEmailStatus() != 0) {
                if (activity.getIconAccountNotice() != null) {
                    activity.getIconAccountNotice().setVisibility(View.VISIBLE);
                }
                if (accountNoticeIcon != null) {
                    accountNoticeIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (activity.getIconAccountNotice() != null) {
                    activity.getIconAccountNotice().setVisibility(View.GONE);
                }
                if (accountNoticeIcon != null) {
                    accountNoticeIcon.setVisibility(View.GONE);
                }
            }
            welcomeTitle.setText(String.format(CountryLocale.getString(R.string.MENU_HI), Account.getAccountFirstName()));
            remainingCountFrame.setVisibility(View.VISIBLE);

            // The header container is the IN logo layout's parent for the IN locale and the other
            // logo layout's parent elsewhere, matching which logo findViewById made visible. The
            // header is 74 dp tall when logged in and 64 dp when logged out.
            ViewGroup layout = (ViewGroup) logoLayout.getParent();
            if (!CountryLocale.isIN()) {
                layout = (ViewGroup) pbLogoLayout.getParent();
            }
            if (layout != null) {
                layout.getLayoutParams().height = AppUtils.dipToPixels(74);
            }
            welcomeLogo.getLayoutParams().width = AppUtils.dipToPixels(145);
            welcomeLogo.getLayoutParams().height = AppUtils.dipToPixels(26);

            remainingCount.setVisibility(View.VISIBLE);
            remainingTitle.setVisibility(View.VISIBLE);
            myOrdersLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.GONE);

            // For logged-out users the welcome title is pulled down by a −12 dp bottom margin.
            welcomeTitle.setText(CountryLocale.getString(R.string.MENU_WELCOME));
            MarginLayoutParams params = (MarginLayoutParams) welcomeTitle.getLayoutParams();
            params.bottomMargin = AppUtils.dipToPixels(-12);
            remainingCountFrame.setVisibility(View.GONE);

            ViewGroup layout = (ViewGroup) logoLayout.getParent();
            if (!CountryLocale.isIN()) {
                layout = (ViewGroup) pbLogoLayout.getParent();
            }
            if (layout != null) {
                layout.getLayoutParams().height = AppUtils.dipToPixels(64);
            }
            welcomeLogo.getLayoutParams().width = AppUtils.dipToPixels(178);
            welcomeLogo.getLayoutParams().height = AppUtils.dipToPixels(32);

            remainingCount.setVisibility(View.GONE);
            remainingTitle.setVisibility(View.GONE);
            myOrdersLayout.setVisibility(View.GONE);
            // Logging out forces these activity notice dots off, whatever their stored flags say.
            activity.setFreePrintsNoticeVisibility(false);
            activity.setPhotoTileNoticeVisibility(false);
            activity.setFreePrintCartdNoticeVisibility(false);
            activity.setGiftNoticeVisibility(false);
            activity.setMyDealsVisibility(false);
            activity.setHolidayNoticeVisibility(false);
        }
    }

    /**
     * Null-safe version of the icon refresh in refreshDrawer. onDrawerClose uses it so a tap on
     * the MyDeals row is reflected in the icon.
     */
    private void refreshMyDealsIcon() {
        if (myDealsLayout != null && myDealsLayout.getVisibility() == View.VISIBLE) {
            ImageView icon = (ImageView) myDealsLayout.findViewById(R.id.sliding_menu_mydeals_icon);
            showDrawerMyDealsIcon(icon);
        }
    }

    @Override
    public HomeActions getHomeFragment() {
        return homeFragment;
    }

    /**
     * The contact fragment is created once and reused. When the host is the design activity, its
     * common menu is hidden before the fragment is shown.
     */
    @Override
    public void showFeedBackFragment() {
        if (feedBackFragment == null) {
            feedBackFragment = new ContactUsFragment();
        }
        if (activity instanceof WDDesignPhotoBookActivity) {
            ((WDDesignPhotoBookActivity) activity).showCommonMenu(false, null);
        }
        showFragment(feedBackFragment);
        changeTitle(R.string.contact_us);
    }

    @Override
    public Fragment getCurFragment() {
        return curFragment;
    }

    @Override
    public void setCurFragment(Fragment fragment) {
        curFragment = fragment;
    }

    /**
     * Returns at once if home is already current. Otherwise it presses back, and only if the back
     * stack then reports zero entries does it re-show home, make it current and reset the title.
     * The home row highlight is applied in either case.
     */
    @Override
    public void backToHomeFragment() {
        if (curFragment == homeFragment) {
            return;
        }
        activity.onBackPressed();
        if (homeFragment != null && activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            activity.getSupportFragmentManager().beginTransaction().show(homeFragment).commit();
            curFragment = homeFragment;
            changeTitle(0);
        }
        changeItemBgState(homeFragment.getClass().getName());
    }

    /**
     * Overrides the base lookup to cache every row this class uses and register this as the
     * listener. Which rows are visible or clickable depends on the locale: IN hides invite/earn
     * and books, other locales show share and product info.
     */
    @Override
    protected void findViewById() {
        homeLayout = (ViewGroup) findViewById(R.id.menu_home_layout);
        homeLayout.setOnClickListener(this);

        loginLayout = (ViewGroup) findViewById(R.id.menu_login_layout);
        loginLayout.setOnClickListener(this);

        holidayCartLayout = (ViewGroup) findViewById(R.id.sliding_menu_holidaycart_layout);
        holidayCartLayout.setOnClickListener(this);
        holidayCartText = (TextView) findViewById(R.id.sliding_menu_holidaycart);
        holidayCartIcon = (ImageView) findViewById(R.id.sliding_menu_holidaycart_icon);
        accountLayout = (ViewGroup) findViewById(R.id.menu_account_layout);
        accountLayout.setOnClickListener(this);

        myDealsLayout = (ViewGroup) findViewById(R.id.menu_mydeals_layout);
        myDealsLayout.setOnClickListener(this);
        accountNoticeIcon = (ImageView) findViewById(R.id.account_notice_drawer);

        myOrdersLayout = (ViewGroup) findViewById(R.id.menu_myorders_layout);
        myOrdersLayout.setOnClickListener(this);
        myBooksLayout = (ViewGroup) findViewById(R.id.menu_mybooks_layout);
        myBooksLayout.setOnClickListener(this);
        productInfoLayout = (ViewGroup) findViewById(R.id.menu_productinfo_layout);
        productInfoLayout.setOnClickListener(this);
        faqsLayout = (ViewGroup) findViewById(R.id.menu_faqs_layout);
        faqsLayout.setOnClickListener(this);

        contactUsLayout = (ViewGroup) findViewById(R.id.menu_contactus_layout);
        contactUsLayout.setOnClickListener(this);

        settingsLayout = (ViewGroup) findViewById(R.id.menu_settings_layout);
        settingsLayout.setOnClickListener(this);

        inviteEarnLayout = (ViewGroup) findViewById(R.id.menu_inviteearn_layout);
        shareLayout = (ViewGroup) findViewById(R.id.menu_share_layout);
        // For French or Polish text, the logo text is auto-sized between 5 and 18 sp in 1 sp
        // steps. The cast requires that view to be an AppCompatTextView.
        if (CountryLocale.isLaunguageFR() || CountryLocale.isLaunguagePL()) {
            TextView welcomeLogoText = (TextView) findViewById(R.id.welcome_home_logo_text);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((AppCompatTextView) welcomeLogoText, 5, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        if (CountryLocale.isIN()) {
            inviteEarnLayout.setVisibility(View.GONE);
            shareLayout.setOnClickListener(this);
            myBooksLayout.setVisibility(View.GONE);
        } else {
            shareLayout.setVisibility(View.VISIBLE);
            inviteEarnLayout.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
            productInfoLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.sliding_menu_inviteearn)).setText(R.string.TXT_EARN_BONUS_PRINTS);
        }
        writeReviewLayout = (ViewGroup) findViewById(R.id.menu_writereview_layout);
        writeReviewLayout.setOnClickListener(this);
        accountInfoLayout = (ViewGroup) findViewById(R.id.menu_account_information);
        welcomeTitle = (TextView) findViewById(R.id.menu_welcome_title);
        // fifteen quick taps on the welcome title open the developer tools
        welcomeTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastTapTime moves only when the window resets, so the 5-second window runs from
                // the first tap, not from the previous one. Example: a tap at 0 s resets the count
                // to 0; fifteen more taps before 5 s bring it to 15, so the gesture fires on the
                // sixteenth tap overall.
                long time = System.currentTimeMillis();
                long passTime = time - lastTapTime;
                if (passTime > 5000) {
                    lastTapTime = time;
                    tapCount = 0;
                } else {
                    tapCount += 1;
                    if (tapCount >= 15) {
                        if (activity != null) {
                            DeveloperToolsListener mDeveloperToolsListener = new DeveloperToolsListener(activity);
                            mDeveloperToolsListener.requestPermission();
                        }
                        lastTapTime = System.currentTimeMillis();
                        tapCount = 0;
                    }
                }
            }
        });
        welcomeLogo = (ImageView) findViewById(R.id.welcome_home_logo);
        remainingCount = (TextView) findViewById(R.id.sliding_menu_remaining_count);
        remainingCountFrame = (FrameLayout) findViewById(R.id.remaining_count_frame);
        logoLayout = (LinearLayout) findViewById(R.id.layout_logo);
        pbLogoLayout = (ViewGroup) findViewById(R.id.layout_pb_logo);
        remainingTitle = (TextView) findViewById(R.id.remaining_title);
        // Outside the IN locale the remaining title comes from the other logo layout, matching the
        // header that is visible there.
        if (!CountryLocale.isIN()) {
            remainingTitle = (TextView) findViewById(R.id.remaining_title_pb);
        }
        fpLogoLayout = (ViewGroup) findViewById(R.id.sliding_menu_fplogo);
        if (CountryLocale.isIN()) {
            logoLayout.setVisibility(View.VISIBLE);
            pbLogoLayout.setVisibility(View.GONE);
        } else {
            logoLayout.setVisibility(View.GONE);
            pbLogoLayout.setVisibility(View.VISIBLE);
        }

        // The imprint row is looked up with a null check here. findSpringBoardViews later
        // registers a listener on it without one.
        imprintLayout = (RelativeLayout) findViewById(R.id.menu_imprint_layout);
        if (null != imprintLayout) {
            imprintLayout.setVisibility(CountryLocale.isDE() || CountryLocale.isAT() ? View.VISIBLE : View.GONE);
        }
        // Must be assigned before initView registers the sweepstakes observer and before
        // onDrawerOpen, since both call it directly.
        sweepstakesView = (SweepstakesDrawerView) findViewById(R.id.mSweepstakesDrawerView);
        findSpringBoardViews();
        findUpgradeCoverViews();

    }

    /**
     * Caches all five springboard tiles and makes each, plus the imprint row, route taps to this
     * class.
     */
    private void findSpringBoardViews() {
        springBoardFc = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fc);
        springBoardPt = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pt);
        springBoardFp = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fp);
        springBoardInk = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_ink);
        springBoardGift = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_gift);

        springBoardPt.setOnClickListener(this);
        springBoardFc.setOnClickListener(this);
        springBoardFp.setOnClickListener(this);
        springBoardInk.setOnClickListener(this);
        springBoardGift.setOnClickListener(this);
        imprintLayout.setOnClickListener(this);
    }

    /**
     * Caches the upgrade-cover views and evaluates the cover once right away. refreshDrawer
     * evaluates it again after setup.
     */
    private void findUpgradeCoverViews() {
        upgradeCoverContainer = (ViewGroup) findViewById(R.id.container_upgrade_cover);
        upgradeCoverTitle = (TextView) findViewById(R.id.tv_upgrade_cover_title);
        upgradeCoverDesc = (TextView) findViewById(R.id.tv_upgrade_cover_desc);
        upgradeCoverIcon = (ImageView) findViewById(R.id.icon_drawer_upgrade_cover);
        updateUpgradeCover();
    }

    /**
     * Sends only the event name. The other two arguments of the tracking call are passed as null.
     */
    private void trackSpringBoardEvent(String event) {
        FreePrintsApi.getsInstance().trackCustomEvent(event, null, null);
    }

    /**
     * The actual handling runs 300 ms later on this view's handler, using the view captured when
     * the tap happened.
     */
    @Override
    public void onClick(final View view) {
        postDelayed(() -> handleMenuClick(view), 300);
    }

    /**
     * The drawers are closed first and the tapped view is disabled while its case runs. Branches
     * that post further work are already enabled again by the time that delayed work runs.
     */
    private void handleMenuClick(View view) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        view.setEnabled(false);
        switch (view.getId()) {
            // Each springboard case stores its "clicked" flag, so shouldShowNotice returns false
            // for that type from then on. It then tracks the event and opens the link, which also
            // sends the activity back home.
            case R.id.SpringBoardItemView_gift:
                SecurePreferenceManager.instance().putBoolean("key_clicked_gift", true);
                String giftEvent = "click_gift_springboard_drawer_d";
                trackSpringBoardEvent(giftEvent);
                this.openExternalLink(DeveloperPreferences.getFGLink());
                break;
            case R.id.SpringBoardItemView_fc:
                SecurePreferenceManager.instance().putBoolean("key_clicked_fc", true);
                String fcEvent = "click_fc_springboard_drawer_d";
                trackSpringBoardEvent(fcEvent);
                this.openExternalLink(DeveloperPreferences.getFCLink());
                break;
            case R.id.SpringBoardItemView_pt:
                SecurePreferenceManager.instance().putBoolean("key_clicked_pt", true);
                String ptEvent = "click_pt_springboard_drawer_d";
                trackSpringBoardEvent(ptEvent);
                this.openExternalLink(DeveloperPreferences.getPTLink());
                break;
            case R.id.SpringBoardItemView_fp:
                SecurePreferenceManager.instance().putBoolean("key_clicked_fp", true);
                String fpEvent = "click_fp_springboard_drawer_d";
                trackSpringBoardEvent(fpEvent);
                this.openExternalLink(DeveloperPreferences.getFPLink());
                break;
            case R.id.SpringBoardItemView_ink:
                SecurePreferenceManager.instance().putBoolean("key_clicked_ink", true);
                String inkEvent = "click_ink_springboard_drawer_d";
                trackSpringBoardEvent(inkEvent);
                this.openExternalLink(DeveloperPreferences.getInkLink());
                break;
            // Shows the account fragment and then sets the activity title directly, instead of
            // using changeTitle as the other fragment rows do.
            case R.id.menu_account_layout:
                showChangePasswordFragment();
                activity.setTitle(CountryLocale.getString(R.string.account_settings));
                break;
            case R.id.menu_contactus_layout:
                showFeedBackFragment();
                break;
            case R.id.menu_faqs_layout:
                if (faqFragment == null) {
                    faqFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
                }
                showFragment(faqFragment);
                changeTitle(R.string.FAQs);
                break;
            case R.id.menu_home_layout:
                activity.backToHome();
                break;
            // This work is delayed another 300 ms, so it runs about 600 ms after the tap. The web
            // fragment for the imprint URL is created once, and the action bar is switched to
            // standard navigation after the fragment is shown.
            case R.id.menu_imprint_layout:
                drawerLayout.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (imprintFragment == null) {
                                    imprintFragment = WebViewFragment.newInstacne(getContext(), -1, Preference.urlImprint(), false);
                                }
                                showFragment(imprintFragment);
                                changeTitle(R.string.TXT_IMPRINT);
                                activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            }
                        },300);
                break;
            // Stores page number 1 under the sign-in page key before starting email sign-in.
            case R.id.menu_login_layout:
                SecurePreferenceManager.instance().putInt("CreateAccountSign_page_number", 1);
                NavigationHelper.SignWithEmail(getContext(), activity);
                break;
            // The MyDeals notice preference is cleared twice: once through hasSeenDrawerMyDeals
            // and once directly. Either write alone switches the row icon back to the plain one.
            case R.id.menu_mydeals_layout:
                hasSeenDrawerMyDeals();
                SecurePreferenceManager.instance().putBoolean("mydeals_notice", false);
                MyDealsNavigator.getInstance().gotoDrawerMyDeals(activity, new MyDealsStatusListener() {
                    @Override
                    public void goBack(final MyDealsEntryPoint entryPoint, MyDealsButton button) {
                        MyDealsHelper.getInstance().exit();
                    }

                    @Override
                    public void noThanks(FragmentActivity activity) {
                        MyDealsNavigator.getInstance().gotoOrderConfirm(activity);
                    }

                    // With an order address object present, the flow goes to the cart when a mask
                    // or dynamic "add another" item is in the cart or the response asks for it.
                    // Otherwise it validates saved shipping addresses if any exist, or opens the
                    // address page. Without an address object, only the last two choices apply.
                    @Override
                    public void goNext(boolean responseGotoOrderConfirm) {
                        if (OrderManager.getInstance().getAddressObj() != null) {
                            if ((MyDealsHelper.getInstance().getUpSellType() == ProductType.MASK && MaskItemManager.getInstance().isShopCartAddAnotherMask())
                                    || (MyDealsHelper.getInstance().isHasAddAnotherShoppingCartPCU() && DynamicItemManager.getInstance().isShopCartAddAnother())
                                    || responseGotoOrderConfirm) {
                                MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
                            } else if (OrderManager.getInstance().getShippingAddress() != null && OrderManager.getInstance().getShippingAddress().size() > 0) {
                                AddressHelper.validateBeforeShoppingCart(activity);
                            } else {
                                MyDealsNavigator.getInstance().gotoShippingAddressPage(activity);
                            }
                        } else if (OrderManager.getInstance().getShippingAddress() != null && OrderManager.getInstance().getShippingAddress().size() > 0) {
                            AddressHelper.validateBeforeShoppingCart(activity);
                        } else {
                            MyDealsNavigator.getInstance().gotoShippingAddressPage(activity);
                        }

                    }
                });
                break;
            // Picks the projects tab. Example: new premade books, or premade books with an empty
            // local project list, give "freeprintsbooks"; anything else gives "inprogress". A null
            // project list never selects the premade tab unless new premade books exist.
            case R.id.menu_myorders_layout:
                MyProjectsFragment.jumpPending = true;
                Intent myProjsIntent = new Intent(activity, WDMyProjectsActivity.class);
                List<PhotoBookSummary> summaries = PhotoBookManager.getInstance().allPhotoBooks();
                boolean bNewPremadeTab = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
                boolean bHasPremadeBook = PremadeBooksHelper.getInstance().hasPremadeBooks();
                if (bNewPremadeTab || (bHasPremadeBook && summaries != null && summaries.size() <= 0)) {
                    myProjsIntent.putExtra("subjump", "freeprintsbooks");
                } else {
                    myProjsIntent.putExtra("subjump", "inprogress");
                }
                myProjsIntent.putExtra("show_premadebook_tab", bHasPremadeBook);
                // CLEAR_TOP reuses an existing projects activity in the task. The current activity
                // is finished afterwards unless it is a BaseStartActivity.
                myProjsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myProjsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(myProjsIntent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                if (!(activity instanceof BaseStartActivity)) {
                    activity.finish();
                }
                break;
            case R.id.menu_productinfo_layout:

                // Product info opens a further 300 ms after the deferred click handling, posted on
                // the drawer layout.
                drawerLayout.postDelayed( () -> {
                    openProductInfo();
                },300);

                break;
            case R.id.menu_settings_layout:
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                }
                showFragment(settingsFragment);
                changeTitle(R.string.TXT_SETTINGS);
                break;
            // The rating dialog opens only when a network is available; the helper shows its own
            // alert otherwise. Of all its callbacks, only positive feedback does anything: it
            // opens the contact fragment.
            case R.id.menu_writereview_layout:
                if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                    RateUsDialog rateUsDialog = new RateUsDialog(activity, true);
                    rateUsDialog.setAdditionalListener(new RateUsDialog.AdditionalListener() {
                        @Override
                        public void handleFeedBackPositive() {
                            showFeedBackFragment();
                        }

                        @Override
                        public void handleFeedBackNegative() {
                        }

                        @Override
                        public void handleNeutral() {
                        }

                        @Override
                        public void handleNegative() {
                        }

                        @Override
                        public void handlePositive() {
                        }

                    });
                    rateUsDialog.setDialogMessage(CountryLocale.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
                    rateUsDialog.setDialogTitle(CountryLocale.getString(R.string.DLG_TITLE_RATE_ASK));
                    rateUsDialog.setPositiveBtn(CountryLocale.getString(R.string.BTN_RATE));
                    rateUsDialog.setNegativeBtn(CountryLocale.getString(R.string.BTN_NO_THANKS));
                    rateUsDialog.setNeutralBtn(CountryLocale.getString(R.string.BTN_LATER));
                    rateUsDialog.showInitFeedbackDialog();
                }
                break;
            case R.id.sliding_menu_holidaycart_layout:
                openHolidayCard();
                break;
            default:
                break;
        }
        view.setEnabled(true);
    }

    /**
     * Passes the static "preview.php" page URL, a localized title and DoneActionBar=false in the
     * extras bundle the web activity reads.
     */
    private void openProductInfo() {
        String url = Preference.urlForStaticPage("preview.php");
        Intent webIntent = new Intent(activity, WebViewActivity.class);
        webIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle webData = new Bundle();
        webData.putString("WebData", url);
        webData.putString("Title", CountryLocale.getString(R.string.product_info));
        webData.putBoolean("DoneActionBar", false);
        webIntent.putExtras(webData);
        activity.startActivity(webIntent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * A null or empty URL skips the launch but still sends the activity home and closes the
     * drawers. NEW_TASK is set on the view intent, and any exception from starting it, such as no
     * app able to handle the URL, is printed and ignored.
     */
    private void openExternalLink(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse(url));
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.backToHome();
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Sets the upsell mode, its drawer origin, the holiday product and the holiday source before
     * any screen opens, since the launched activities use that shared state.
     */
    private void openHolidayCard() {
        MyDealsUpsellManager.getInstance().enterUpsellMode();
        MyDealsHelper.getInstance().setMdUpsellFrom(UpsellMode.PCU_FROM_DRAWER);
        MyDealsUpsellManager.getInstance().setProduct(ProductType.HOLIDAY_CARD, null);
        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.drawer_holidaycard);

        // For logged-in users the default address is the selected address-book entry when it has a
        // non-empty id, otherwise the order's address object. It is passed on only when one was
        // found.
        if (Account.hasLogin()) {
            ShippingAddress defShippingAddress;
            if (Account.getAddressBook().getSelected() != null && !TextUtils.isEmpty(Account.getAddressBook().getSelected().id)) {
                defShippingAddress = Account.getAddressBook().findAddressByID(Account.getAddressBook().getSelected().id);
            } else {
                defShippingAddress = OrderManager.getInstance().getAddressObj();
            }
            if (defShippingAddress != null) {
                MyDealsUpsellManager.getInstance().setDefaultShippingAddress(defShippingAddress);
            }
        }
        // The listener is registered statically on the MyDealsNavigator class from the
        // com.zalrolix package, not on the workflow navigator used in the callbacks. In this flow
        // goNext always goes to the shopping cart.
        com.zalrolix.MyDealsNavigator.setMyDealsStatusListener(new MyDealsStatusListener() {
            @Override
            public void goBack(final MyDealsEntryPoint entryPoint, MyDealsButton button) {
                MyDealsHelper.getInstance().exit();
            }

            @Override
            public void noThanks(FragmentActivity activity) {
                MyDealsNavigator.getInstance().gotoOrderConfirm(activity);
            }

            @Override
            public void goNext(boolean responseGotoOrderConfirm) {
                MyDealsNavigator.getInstance().gotoShoppingCartPage(activity);
            }
        });
        // If the holiday upsell has already been shown, the holiday card screen opens directly;
        // otherwise the full-screen image screen opens with screen index 0, marked as not coming
        // from MyDeals. Both are tagged with the left-drawer placement.
        if (MDCardCacheManager.getInstance().hasPCUShown()) {
            Intent intentMyDeal = new Intent(activity, MDHolidayCardActivity.class);
            intentMyDeal.putExtra("INTENT_PARAM_FROM", UpsellPlacement.LEFT_DRAWER);
            intentMyDeal.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intentMyDeal);
        } else {
            Intent intentMyDeal = new Intent(activity, MDFullScreenImageActivity.class);
            intentMyDeal.putExtra("INTENT_PARAM_FROM", UpsellPlacement.LEFT_DRAWER);
            intentMyDeal.putExtra("INTENT_PARAM_SRCEEN", 0);
            intentMyDeal.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
            intentMyDeal.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intentMyDeal);
        }
    }

    /**
     * Override with an empty body.
     */
    @Override
    public void destory() {}

    /**
     * Requests an account refresh and redraws the counts only when it succeeds. Failures are
     * ignored, so the drawer keeps its previous values.
     */
    @Override
    public void updateAccountInfoAsync() {
        Account.requestUpdate(new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                updateRemainCountsCtrls();
            }

            @Override
            public void onFailed(JSONObject error) {
            }
        });
    }

    /**
     * Sizes the remaining-count badge by the number of digits. Example: 150 gives 92 dp width and
     * −6 dp margin; 42 or any negative count gives 62 dp and −22 dp; 5 gives 32 dp with a margin
     * of −62 dp for IN, −3 dp for the listed European locales, and −42 dp elsewhere.
     */
    @Override
    public void updateRemainCountsCtrls() {
        try {
            if (Account.hasLogin()) {
                if (!CountryLocale.isIN()) {
                    accountInfoLayout.setVisibility(View.VISIBLE);
                }
                Typeface typeface = FontHelper.getInstance().loadTypeface_light(R.raw.roboto_light, true);
                if (typeface != null) {
                    remainingCount.setTypeface(typeface);
                }
                int count = Account.getFreeCount();
                if ((count) > 99) {
                    MarginLayoutParams params = (MarginLayoutParams) remainingCountFrame.getLayoutParams();
                    params.rightMargin = AppUtils.dipToPixels(-6);
                    remainingCountFrame.getLayoutParams().width = AppUtils.dipToPixels(92);
                } else if (count < 0 || count >= 10) {
                    MarginLayoutParams params = (MarginLayoutParams) remainingCountFrame.getLayoutParams();
                    params.rightMargin = AppUtils.dipToPixels(-22);
                    remainingCountFrame.getLayoutParams().width = AppUtils.dipToPixels(62);
                } else {
                    if (CountryLocale.isIN()) {
                        MarginLayoutParams params = (MarginLayoutParams) remainingCountFrame.getLayoutParams();
                        params.rightMargin = AppUtils.dipToPixels(-62);
                    } else if (CountryLocale.isDE() || CountryLocale.isAT() || CountryLocale.isFR() || CountryLocale.isES()
                            || CountryLocale.isIT() || CountryLocale.isPL() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR())) {
                        MarginLayoutParams params = (MarginLayoutParams) remainingCountFrame.getLayoutParams();
                        params.rightMargin = AppUtils.dipToPixels(-3);
                    } else {
                        MarginLayoutParams params = (MarginLayoutParams) remainingCountFrame.getLayoutParams();
                        params.rightMargin = AppUtils.dipToPixels(-42);
                    }
                    remainingCountFrame.getLayoutParams().width = AppUtils.dipToPixels(32);
                }
                // For non-IN locales the account info row was made visible just above; a count of
                // zero or less hides it again.
                if (count <= 0) {
                    accountInfoLayout.setVisibility(View.GONE);
                }
                remainingCount.setText(count + "");
                remainingCount.setVisibility(View.VISIBLE);
                logoLayout.setGravity(Gravity.CENTER);
            } else {
                if (!CountryLocale.isIN()) {
                    accountInfoLayout.setVisibility(View.GONE);
                }
                remainingCount.setVisibility(View.GONE);
                logoLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            // update the red dot
            updateFreePrintsNotice();
            updatePhotoTileNotice();
            updateFreePrintCartNotice();
            updateInkNotice();
            updateGiftNotice();
            updateMyDealsNotice();
            updateHolidayNotice();
            // Any exception in this refresh is printed and reported to Account as a failed update
            // result, leaving the views partly updated.
            updateDrawerInfo();

        } catch (Exception e) {
            e.printStackTrace();
            Account.broadcastResultOfUpdateAccountInfo(false);
        }
    }

    /**
     * Shows the account settings fragment, created with this activity and cached on first use.
     */
    @Override
    public void showChangePasswordFragment() {
        if (accountFragment == null) {
            accountFragment = AccountSettingsFragment.newInstacne(activity);
        }
        showFragment(accountFragment);
    }

    /**
     * An empty type or a logged-out user always gives false. "fp" and "pt" follow developer
     * preferences, "fc" requires the UK locale and "ink" the US locale. Any other non-empty type,
     * such as "gift", stays true.
     */
    private boolean canShowDrawerLink(String type) {
        boolean canShow = true;
        if (TextUtils.isEmpty(type)) {
            canShow = false;
        } else if (!Account.hasLogin()) {
            canShow = false;
        } else if (type.equalsIgnoreCase("fp")) {
            canShow = DeveloperPreferences.showFPLinkInDrawer();
        } else if (type.equalsIgnoreCase("pt")) {
            canShow = DeveloperPreferences.showPTLinkInDrawer();
        } else if (type.equalsIgnoreCase("fc")) {
            if (!CountryLocale.isUK()) {
                canShow = false;
            } else {
                canShow = DeveloperPreferences.showFCLinkInDrawer();
            }
        } else if (type.equalsIgnoreCase("ink")) {
            if (!CountryLocale.isUS()) {
                canShow = false;
            } else {
                canShow = DeveloperPreferences.showInkLinkInDrawer();
            }
        }
        return canShow;
    }

    /**
     * After the link gate, a type the user has already bought from gives false. Otherwise the
     * notice needs the type's clicked flag unset and its app not installed. Example: "gift" for a
     * logged-in user with no purchase, no click and no install gives true; an unrecognized type
     * gives false.
     */
    private boolean shouldShowNotice(String type) {
        if (!canShowDrawerLink(type)) {
            return false;
        }
        if (type.equalsIgnoreCase("fp") && Account.isUserBuyOnFP()) {
            return false;
        } else if (type.equalsIgnoreCase("pt") && Account.isUserBuyOnPT()) {
            return false;
        } else if (type.equalsIgnoreCase("fc") && Account.isUserBuyOnFcuk()) {
            return false;
        } else if (type.equalsIgnoreCase("ink") && Account.isUserBuyOnInk()) {
            return false;
        } else if (type.equalsIgnoreCase("gift") && Account.isUserBuyOnGift()) {
            return false;
        }
        if (type.equalsIgnoreCase("fp")) {
            return !SecurePreferenceManager.instance().getBoolean("key_clicked_fp", false) && !AppUtils.isFPInstalled(getContext());
        } else if (type.equalsIgnoreCase("pt")) {
            return !SecurePreferenceManager.instance().getBoolean("key_clicked_pt", false) && !AppUtils.isPTInstalled(getContext());
        } else if (type.equalsIgnoreCase("fc")) {
            return !SecurePreferenceManager.instance().getBoolean("key_clicked_fc", false) && !AppUtils.isFCUKInstalled(getContext());
        } else if (type.equalsIgnoreCase("ink")) {
            return !SecurePreferenceManager.instance().getBoolean("key_clicked_ink", false) && !AppUtils.isInkUSInstalled(getContext());
        } else if (type.equalsIgnoreCase("gift")) {
            return !SecurePreferenceManager.instance().getBoolean("key_clicked_gift", false) && !AppUtils.isGiftInstalled(getContext());
        }
        return false;
    }

    /**
     * Thin wrapper around shouldShowNotice, used by the notice updaters.
     */
    private boolean isNoticeNeeded(String type) {
        return shouldShowNotice(type);
    }

    /**
     * Each type's red dot also requires its "drawer_has_show" flag, which defaults to true and is
     * set to false by clearNoticeFlags when the drawer closes. The dot is therefore visible only
     * until the first close after it qualifies.
     */
    private void updateFreePrintCartNotice() {
        boolean show = isNoticeNeeded("fc") && SecurePreferenceManager.instance().getBoolean("drawer_has_showfc", true);
        activity.setFreePrintCartdNoticeVisibility(show);
    }

    private void updatePhotoTileNotice() {
        boolean show = isNoticeNeeded("pt") && SecurePreferenceManager.instance().getBoolean("drawer_has_showpt", true);
        activity.setPhotoTileNoticeVisibility(show);
    }

    private void updateFreePrintsNotice() {
        boolean show = isNoticeNeeded("fp") && SecurePreferenceManager.instance().getBoolean("drawer_has_showfp", true);
        activity.setFreePrintsNoticeVisibility(show);
    }

    private void updateInkNotice() {
        boolean show = isNoticeNeeded("ink") && SecurePreferenceManager.instance().getBoolean("drawer_has_showink", true);
        activity.setInkNoticeVisibility(show);
    }

    private void updateGiftNotice() {
        boolean show = isNoticeNeeded("gift") && SecurePreferenceManager.instance().getBoolean("drawer_has_showgift", true);
        activity.setGiftNoticeVisibility(show);
    }

    /**
     * Depends only on the row being present, the drawer feature being enabled and its own "has
     * show" flag. It does not depend on login.
     */
    private void updateMyDealsNotice() {
        if (myDealsLayout != null && Account.isMyDealsFromDrawerEnabled()) {
            activity.setMyDealsVisibility(SecurePreferenceManager.instance().getBoolean("drawer_has_showmy_deals", true));
        } else {
            activity.setMyDealsVisibility(false);
        }
    }

    /**
     * The holiday dot shows only when the card is eligible, the user is logged in and the drawer
     * has not been opened since. onDrawerOpen clears that first-open flag.
     */
    private void updateHolidayNotice() {
        if (Account.shouldShowHolidayCard()) {
            if (!Account.hasLogin()) {
                activity.setHolidayNoticeVisibility(false);
                return;
            }
            if (SecurePreferenceManager.instance().getBoolean("is_first_open_drawer_holidaycard", true)) {
                activity.setHolidayNoticeVisibility(true);
            } else {
                activity.setHolidayNoticeVisibility(false);
            }
        } else {
            activity.setHolidayNoticeVisibility(false);
        }
    }

    /**
     * In the first pass, the target row gets a bold first TextView and the dark background. The
     * second pass visits every other key and resets bold rows to transparent with the default
     * typeface. A row whose TextView is already DEFAULT stops the scan, since it is taken to be
     * plain already.
     */
    @Override
    public void changeItemBgState(String className) {
        if (menuTargets != null) {
            Integer layoutID = menuTargets.get(className);
            if (layoutID != null) {
                ViewGroup layout = (ViewGroup) findViewById(layoutID);
                if (layout != null) {
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        View childView = layout.getChildAt(i);
                        if (childView instanceof TextView) {
                            ((TextView) childView).setTypeface(Typeface.DEFAULT_BOLD);
                            layout.setBackgroundColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.gray_colors_page_background_dark));
                            break;
                        }
                    }
                }
            }
            for (int k = 0; k < menuTargets.size(); k++) {
                String cls = menuTargets.keyAt(k);
                if (!TextUtils.isEmpty(cls) && !TextUtils.equals(className, cls)) {
                    Integer layoutId = menuTargets.valueAt(k);
                    if (layoutId != null) {
                        ViewGroup layout = (ViewGroup) findViewById(layoutId);
                        if (layout == null) {
                            continue;
                        }
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            View childView = layout.getChildAt(i);
                            if (childView instanceof TextView) {
                                // This compares Typeface instances by reference, so only a
                                // TextView holding exactly the Typeface.DEFAULT instance counts as
                                // already plain.
                                if (((TextView) childView).getTypeface() == Typeface.DEFAULT) {
                                    break;
                                }
                                layout.setBackgroundColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.transparent));
                                ((TextView) childView).setTypeface(Typeface.DEFAULT);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A type's flag is cleared only if its notice currently qualifies. Types that do not qualify
     * keep their flag true, so their dot can still appear later once they qualify.
     */
    private void clearNoticeFlags() {
        if (shouldShowNotice("pt")) {
            SecurePreferenceManager.instance().putBoolean("drawer_has_showpt", false);
        }
        if (shouldShowNotice("fc")) {
            SecurePreferenceManager.instance().putBoolean("drawer_has_showfc", false);
        }
        if (shouldShowNotice("gift")) {
            SecurePreferenceManager.instance().putBoolean("drawer_has_showgift", false);
        }
        if (shouldShowNotice("fp")) {
            SecurePreferenceManager.instance().putBoolean("drawer_has_showfp", false);
        }
        if (shouldShowNotice("ink")) {
            SecurePreferenceManager.instance().putBoolean("drawer_has_showink", false);
        }
        // The MyDeals flag is cleared whenever the row exists and the feature is enabled, with no
        // other check.
        if (myDealsLayout != null && Account.isMyDealsFromDrawerEnabled()) {
            SecurePreferenceManager.instance().putBoolean("drawer_has_showmy_deals", false);
        }
    }

    /**
     * The "mydeals_notice" preference defaults to true, so the "new" icon shows until
     * hasSeenDrawerMyDeals or a tap on the MyDeals row sets it to false. The image view must not
     * be null.
     */
    public void showDrawerMyDealsIcon(ImageView imageView) {
        boolean myDealsDrawerNotice = SecurePreferenceManager.instance().getBoolean("mydeals_notice", true);
        int draderIconeRes = myDealsDrawerNotice ? R.drawable.mydeals_drawer_menu_new_icon : R.drawable.ic_drawer_mydeals;
        imageView.setImageResource(draderIconeRes);
    }

    /**
     * Stores false for the MyDeals notice preference, so later calls to showDrawerMyDealsIcon pick
     * the plain icon.
     */
    public void hasSeenDrawerMyDeals() {
        SecurePreferenceManager.instance().putBoolean("mydeals_notice", false);
    }

}
