/*
 * Drives the home screen: an auto-scrolling welcome pager, an optional banner from secure
 * preferences, a cart badge, and a start area whose get-started and my-books entries change with
 * saved books, premade books and login state. Static entry points clear gallery state, create a
 * new photo book and open the photo picker, whose listener mirrors picks into one or two books and
 * routes to the design or style screen on close. onCreateView and onResume bind views, register
 * receivers and refresh everything, and onPause and onDestroy undo the registrations. The premade
 * list, loading dialog and pending template-ready observer are static and shared by all callers.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.WelcomePage;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.ProgressAlertDialog;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.SelfServiceUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.utilities.networking.UploadScheduler;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectStyleActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.welcome.ScrollViewPager;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomePageIndicator;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomePagerAdapter;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResource;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment passes itself to DeveloperPreferences.update when the price-error dialog's retry
 * button is pressed. It also overrides several HomeActions hooks (doUIRefresh,
 * hideContinueInProgressBook, cartVisibleOrGone, refreshBadgeOfMybooks, slide start and stop,
 * release) that are driven from outside this class.
 */
public class HomeFragment extends HomeActions implements IDeveloperPreferencesListener {
    private final static String TAG = HomeFragment.class.getSimpleName();
    private Context context;
    private ImageView newImage;
    private TextView continueTip, padContinueTip, getStartDesc;
    private LiveText homeBanner;
    private ProgressDialog progressDialog;
    /**
     * Only dismissed here, in onDestroy, and only if it is still showing.
     */
    InviteEarnDialog overlayDialog;
    /**
     * Stays null when the inflated layout has no debuglogLayout view, and every debug-view access
     * is guarded on that.
     */
    RelativeLayout debugLayout;
    TextView debugLogView;
    Button clearLogButton;
    private LinearLayout startInfoLayout, getStartedLayout;
    private FrameLayout continueLayout, cartContainer;
    private DeskRootView rootView;
    private List<WelcomePage> welcomePages = new ArrayList<>();
    private ScrollViewPager viewPager;
    private WelcomePagerAdapter pageAdapter;
    private WelcomePageIndicator pageIndicator;
    /**
     * Static and shared by all instances. When it is false, cartVisibleOrGone hides the cart
     * container instead of showing a badge.
     */
    public static boolean cartEnabled = true;
    public static boolean mIsActivated;
    private TextView cartNumber;
    private ImageView cartIcon;
    private View separatorView;
    /**
     * Holds 0 until the first non-empty cart render captures the badge's unscaled pixel size.
     * After that it is never updated, so later scaling always starts from that first value.
     */
    private float cartNumberTextSize;
    /**
     * Holds the single pending my-books observer for this instance, so a repeated tap replaces it
     * instead of stacking a second one.
     */
    private Observer<Boolean> myBooksReadyObserver;
    /**
     * Recomputed in onCreateView and onConfigurationChanged. It is read by updateViewSize to
     * choose the landscape height and by setContinueTip to choose the tip text size.
     */
    private boolean isLandscape = CommonUtils.isScreenLandScape(getActivity());

    /**
     * Static so that both the instance my-books observer and the static select-photo observer can
     * hide the shared loading dialog once templates are ready.
     */
    static void dismissLoading() {
        dismissLoadingDialog();
    }

    /**
     * Registered in onResume and unregistered in onPause, so "showHomeBanner" broadcasts only
     * redraw the banner while the fragment is resumed.
     */
    private final BroadcastReceiver showBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showHomeBanner();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The banner and pager are refreshed before isLandscape is recomputed. showHomeBanner
        // reads the orientation itself, but updateViewSize inside refreshPager still sees the
        // previous isLandscape value until the root view's size-change callback posts another
        // resize.
        super.onConfigurationChanged(newConfig);
        showHomeBanner();
        refreshPager();
        isLandscape = CommonUtils.isScreenLandScape(getActivity());
        // refresh returns either a replacement dialog or null. Only a non-null result replaces the
        // static urlDialog, so a null leaves the existing reference untouched.
        PromoOverlayDialog newDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(urlDialog, welcomeUrl, getContext());
        if (newDialog != null) {
            urlDialog = newDialog;
        }
        // Recomputed here because the tip text size depends on the isLandscape value that was just
        // updated.
        setContinueTip(premadeBookList != null && premadeBookList.size() > 0);
    }

    private void loadWelcomePages() {
        // The observer is tied to the view lifecycle, so it stops delivering once the view is
        // destroyed. It is registered before getData so that the load getData triggers is
        // delivered here.
        WelcomeResource.INSTANCE.getMuLiveDataPhotoList().observe(getViewLifecycleOwner(), new Observer<List<WelcomePage>>() {
            @Override
            public void onChanged(List<WelcomePage> welcomePages) {
                // An empty emission is ignored, so pages that are already showing stay in place
                // instead of being cleared.
                if (welcomePages.isEmpty()) {
                    return;
                }
                // The list is replaced in place, keeping the same ArrayList object, and
                // refreshPager then builds a new adapter over it.
                HomeFragment.this.welcomePages.clear();
                HomeFragment.this.welcomePages.addAll(welcomePages);
                refreshPager();
            }
        });
        WelcomeResource.INSTANCE.getData();
    }

    @Override
    public void doUIRefresh() {
        refreshPager();
    }

    /**
     * A no-op while viewPager is null, which is the case before onCreateView binds it and after
     * onDestroy clears it. Each call builds a fresh adapter, re-sizes the area and re-runs
     * updateIndicator, which also restarts auto-scroll.
     */
    private void refreshPager() {
        if (viewPager != null) {
            pageAdapter = new WelcomePagerAdapter(this, welcomePages);
            viewPager.setAdapter(pageAdapter);
            updateViewSize();
            updateIndicator();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        context = getActivity();
        isLandscape = CommonUtils.isScreenLandScape(getActivity());
        // Registered on the application-wide LocalBroadcastManager and unregistered only in
        // onDestroy, so badge refresh broadcasts arrive from view creation until the fragment is
        // destroyed.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())
                .registerReceiver(refreshBadgeReceiver, new IntentFilter("refresh_premadebook_homebadge"));
        // Paired with the removal in onDestroyView. onDestroy removes it once more.
        PremadeBooksHelper.getInstance().addPremadeBooksListener(premadeListener);
        View view = inflater.inflate(R.layout.welcome_home_btest_fragment, container, false);
        debugLayout = view.findViewById(R.id.debuglogLayout);
        if (debugLayout != null) {
            debugLogView = view.findViewById(R.id.debuglogView);
            clearLogButton = view.findViewById(R.id.debuglogClearBtn);
            clearLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.clearScreenLog();
                    debugLogView.setText(Logger.getScreenLog());
                }
            });
        }
        // Runs again in onResume, so the debug panel follows changes to Logger.debugLogEnabled.
        openDebugWindow();
        homeBanner = view.findViewById(R.id.homeBanner);
        viewPager = view.findViewById(R.id.welcome_fragment_viewpager);
        pageIndicator = view.findViewById(R.id.indicator);
        startInfoLayout = view.findViewById(R.id.startinfo);
        getStartedLayout = view.findViewById(R.id.getStarted);
        continueLayout = view.findViewById(R.id.continueprebook);
        continueTip = view.findViewById(R.id.continue_tip);
        padContinueTip = view.findViewById(R.id.pad_continue_tip);
        getStartDesc = view.findViewById(R.id.tv_get_start_des);
        separatorView = view.findViewById(R.id.view1);
        // Looked up on the hosting activity, not on the inflated view, because the cart container
        // belongs to the activity layout. It can be null in activities that lack it, and every use
        // checks for that.
        cartContainer = getActivity().findViewById(R.id.cart_container);
        newImage = view.findViewById(R.id.image_new);

        rootView = view.findViewById(R.id.layout_root);
        // Any size change of the root view re-runs updateViewSize. The call is posted as a later
        // message instead of running inside the size-change callback itself.
        rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateViewSize();
                    }
                });
            }
        });
        // The premade list must be loaded before setContinueTip and updateBookButtons, because
        // both read it to choose between the empty and the has-books layouts.
        premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
        updateNewBadge(false);
        setContinueTip(premadeBookList != null && premadeBookList.size() > 0);
        loadWelcomePages();
        refreshPager();
        updateBookButtons();

        // Sent once per view creation. onResume sends its own screen events through
        // trackHomeScreen.
        FreePrintsApi.getsInstance().trackEvent("enter_screen", "home", null);

        return view;
    }

    /**
     * Chooses between two layouts. The first state applies when there are no saved books and also
     * no logged-in premade books: my-books is hidden and the whole start area opens the picker.
     * Otherwise only the get-started area opens the picker and my-books is shown. For example, a
     * logged-in user with 0 saved books and 2 premade books gets the second state, and the same
     * user logged out gets the first.
     */
    private void updateBookButtons() {
        List<PhotoBookManager.PhotoBookSummary> photoBooks = PhotoBookManager.getInstance().allPhotoBooks();

        // A null saved-book list counts the same as an empty one, and so does a null premade list.
        if ((photoBooks == null || photoBooks.size() < 1) && (!Account.hasLogin() || premadeBookList == null || premadeBookList.size() <= 0)) {
            if (continueLayout != null) {
                continueLayout.setVisibility(View.GONE);
            }
            if (startInfoLayout != null) {
                startInfoLayout.setBackground(getResources().getDrawable(R.drawable.linearlayout_click));
                startInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectPhoto(getActivity());
                    }
                });
            }
            if (getStartedLayout != null) {
                if (separatorView != null) {
                    separatorView.setVisibility(View.INVISIBLE);
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getStartedLayout.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                getStartedLayout.setLayoutParams(layoutParams);
            }
        } else {
            if (getStartedLayout != null) {
                getStartedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectPhoto(getActivity());
                        // Only this second-state path reports the "Get Started" tap. The
                        // first-state start-area click starts the picker without tracking.
                        AmplitudeValueHelper.homeScreenButtonTapped("Get Started");
                    }
                });
            }
            continueLayout.setVisibility(View.VISIBLE);
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }
            if (getStartedLayout != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getStartedLayout.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                getStartedLayout.setLayoutParams(layoutParams);

                continueLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the flag that refreshBadgeOfMybooks reads when it decides whether
                        // to show the "new" badge.
                        SecurePreferenceManager.instance().putBoolean("has_click_mybooks", true);
                        AmplitudeValueHelper.homeScreenButtonTapped("My Books");

                        // getValue returns null before any value has been set, and null is treated
                        // as not ready.
                        Boolean isReady = LayoutTemplateManager.getInstance().getTemplateReadyLiveData().getValue();
                        if (isReady != null && isReady) {
                            openMyProjects(HomeFragment.this.getActivity());
                        }
                        else {
                            showLoadingDialog(HomeFragment.this.getActivity());
                            // The observer is bound to the activity's lifecycle. Only one is kept
                            // pending, and it removes itself after firing once.
                            if (myBooksReadyObserver != null) {
                                LayoutTemplateManager.getInstance().getTemplateReadyLiveData().removeObserver(myBooksReadyObserver);
                            }
                            myBooksReadyObserver = new Observer<Boolean>() {
                                        @Override
                                        public void onChanged(Boolean isReady) {
                                            if (isReady != null && isReady) {
                                                LayoutTemplateManager.getInstance().getTemplateReadyLiveData().removeObserver(this);
                                                myBooksReadyObserver = null;
                                                dismissLoading();
                                                openMyProjects(HomeFragment.this.getActivity());
                                            }
                                        }
                                    };
                            // LiveData delivers the current value to an observer once its owner is
                            // active. So if templates became ready between the check above and
                            // this registration, the observer still fires.
                            LayoutTemplateManager.getInstance().getTemplateReadyLiveData().observe(HomeFragment.this.getActivity(), myBooksReadyObserver);
                        }
                    }
                });
            }
        }
        updateViewSize();
    }

    /**
     * Both choices open the design screen with a "designphotobook_previous_screen" extra of
     * "premade" when the book has a premade id, "reorder" when it has only a reorder id, and no
     * extra otherwise. Premade wins when both ids are set. cb may be null, and when present it
     * runs after the activity has been started.
     */
    public static void showChooseDialog(final FragmentActivity activity, final String bookKey, final Runnable cb) {
        ProgressAlertDialog.show(activity, new ProgressAlertDialog.ChoiceListener() {
            @Override
            public void _handleEditChoice() {
                // Edit keeps the existing book, loaded by key as the current book. The extras are
                // skipped if loading returns null, but the design screen still opens.
                PhotoBook bookCurrent = PhotoBookManager.getInstance().loadCurrentPhotoBook(bookKey);
                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                if (bookCurrent != null) {
                    String premadeBookID = bookCurrent.getPremadeBookID();
                    String reorderBookID = bookCurrent.getReorderBookID();
                    if (!TextUtils.isEmpty(premadeBookID)) {
                        intent.putExtra("designphotobook_previous_screen", "premade");
                    } else if (!TextUtils.isEmpty(reorderBookID)) {
                        intent.putExtra("designphotobook_previous_screen", "reorder");
                    }
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                // someone passed in a cb
                if (cb != null) {
                    cb.run();
                }
            }

            @Override
            public void _handleDuplicateChoice() {
                // Duplicate makes a copy and sets that copy as the current book, so the design
                // screen edits the copy and not the original.
                PhotoBook bookDup = PhotoBookManager.getInstance().copyPhotoBook(bookKey);
                PhotoBookManager.getInstance().setCurrentPhotoBook(bookDup);
                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                if (bookDup != null) {
                    String premadeBookID = bookDup.getPremadeBookID();
                    String reorderBookID = bookDup.getReorderBookID();
                    if (!TextUtils.isEmpty(premadeBookID)) {
                        intent.putExtra("designphotobook_previous_screen", "premade");
                    } else if (!TextUtils.isEmpty(reorderBookID)) {
                        intent.putExtra("designphotobook_previous_screen", "reorder");
                    }
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                // someone passed in a cb
                if (cb != null) {
                    cb.run();
                }
            }
        });
    }

    @Override
    public void hideContinueInProgressBook() {
        updateBookButtons();
        refreshBadgeOfMybooks();
    }

    @Override
    public void onPause() {
        // Auto-scroll stops while the fragment is paused, and the banner receiver is unregistered
        // so broadcasts are not handled while in the background.
        stopSlideImages();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(showBannerReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen events are tracked on every resume, not only the first time.
        trackHomeScreen();
        // The banner is drawn from stored preferences first, then the receiver is registered to
        // catch later updates.
        showHomeBanner();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())
                .registerReceiver(showBannerReceiver, new IntentFilter("showHomeBanner"));
        cartVisibleOrGone(getActivity());
        openDebugWindow();
        updateBookButtons();
        refreshBadgeOfMybooks();
        // Any exception from showing the promo overlay is printed and swallowed, so the remaining
        // resume steps still run.
        try {
            PromoOverlayManager.getInstance().showPromoOverlayDialog(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the flag is set, a BaseStartActivity host reloads its data through
        // requestMultiData(true). Any other host performs device registration and the promo fetch
        // instead.
        if (PurpleRainApp.shouldInvokeApisOnResume) {
            if (getActivity() instanceof BaseStartActivity) {
                BaseStartActivity.requestMultiData(true);
            } else {
                PurpleRainApp.deviceRegisterAndGetPromo();
            }
        }
        if (getActivity() != null) {
            CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        }
    }

    public void showHomeBanner() {
        if (homeBanner == null) return;
        // The stored value is a JSON object string. A missing key, or text that fails to parse,
        // falls through to hiding the banner.
        String banner = SecurePreferenceManager.instance().getString("homeBanner", null);
        if (banner != null) {
            try {
                homeBanner.setVisibility(View.VISIBLE);
                homeBanner.setData(new JSONObject(banner), "emergency_banner", CommonUtils.isScreenLandScape(getActivity()));
                // The early return keeps a successfully parsed banner visible. Only a missing or
                // malformed value reaches the GONE line below.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        homeBanner.setVisibility(View.GONE);
    }

    @Override
    public void cartVisibleOrGone(Activity activity) {
        if (activity instanceof WDDesignPhotoBookActivity) {
            if (cartContainer != null) {
                cartContainer.setVisibility(View.GONE);
            }
            return;
        }

        if (cartEnabled) {
            if (null != cartContainer) {
                // The badge views are looked up on the activity passed in, on every call.
                cartNumber = activity.findViewById(R.id.cart_number);
                cartIcon = activity.findViewById(R.id.cart_home);
                int numInCart = PBCart.getInstance().checkPhotoBookIsNull();
                if (numInCart > 0) {
                    cartContainer.setVisibility(View.VISIBLE);
                    // The count is formatted with the device's default locale, so the digit glyphs
                    // follow that locale.
                    cartNumber.setText(String.format(Locale.getDefault(), "%d", numInCart));
                    cartIcon.setAlpha(1.0f);
                    cartNumber.setVisibility(View.VISIBLE);
                    // The multipliers apply to the badge's original pixel size. 10/10 restores it.
                    // More than 9 scales by 0.9, and more than 99 scales by 0.9 and then 0.8.
                    // Example: 20px becomes 18px for 10 to 99 items, and 14.4px for 100 or more.
                    if (cartNumberTextSize <= 0f) {
                        // Capturing the size only once keeps repeated calls from compounding the
                        // 0.9 and 0.8 factors on an already shrunk size.
                        cartNumberTextSize = cartNumber.getTextSize();
                    }
                    cartNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, cartNumberTextSize * 10f / 10f);
                    if (numInCart > 9) {
                        cartNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, cartNumber.getTextSize() * 9f / 10f);
                    }
                    if (numInCart > 99) {
                        cartNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, cartNumber.getTextSize() * 8f / 10f);
                    }
                    // The listener stays attached after the cart later empties. For that reason
                    // the click handler re-checks the count and ignores taps when it is 0.
                    cartContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (PBCart.getInstance() != null && PBCart.getInstance().checkPhotoBookIsNull() > 0) {
                                // Opening the basket needs DeveloperPreferences to be ready.
                                // Otherwise the price-error dialog offers a retry.
                                if (DeveloperPreferences.isReady()) {
                                    goToShoppingBasket();
                                } else {
                                    showPriceErrorDialog();
                                }
                            }
                        }
                    });
                } else {
                    cartNumber.setVisibility(View.GONE);
                    cartContainer.setVisibility(View.VISIBLE);
                    // An empty cart stays visible but is dimmed, and any listener from an earlier
                    // non-empty state is left in place.
                    cartIcon.setAlpha(0.5f);
                }
            }
        } else {
            if (cartContainer != null) {
                cartContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The panel shows the current screen log and registers a Logger observer that rewrites the
     * text on each change. The update is posted through PurpleRainApp's postInMainQuery instead of
     * touching the TextView directly inside the callback.
     */
    public void openDebugWindow() {
        if (debugLayout != null) {
            if (Logger.debugLogEnabled) {
                debugLayout.setVisibility(View.VISIBLE);
                debugLogView.setText(Logger.getScreenLog());
                Logger.addScreenLogObserver(new Logger.ScreenLogObserver() {
                    @Override
                    public void onLogChanged() {
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                debugLogView.setText(Logger.getScreenLog());
                            }
                        });
                    }
                });
            } else {
                debugLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a new book. When templates are not ready, a loading dialog is shown and the picker
     * opens on the first true emission from the template LiveData. Only one such observer is kept
     * pending, and it is removed after firing.
     */
    public static void startSelectPhoto(final FragmentActivity activity) {
        // Same readiness rule as the my-books button: a null value before the first emission
        // counts as not ready.
        Boolean isReady = LayoutTemplateManager.getInstance().getTemplateReadyLiveData().getValue();
        if (isReady!=null && isReady) {
            startSelectPhotoInternal(activity);
        } else {
            showLoadingDialog(activity);
            // The observer lives in a static field, so a pending observer registered from another
            // activity is also removed here. That earlier activity then never opens the picker.
            if (selectPhotoReadyObserver != null) {
                LayoutTemplateManager.getInstance().getTemplateReadyLiveData().removeObserver(selectPhotoReadyObserver);
            }
            selectPhotoReadyObserver = new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean isReady) {
                            if (isReady != null && isReady) {
                                LayoutTemplateManager.getInstance().getTemplateReadyLiveData().removeObserver(this);
                                selectPhotoReadyObserver = null;
                                dismissLoading();
                                startSelectPhotoInternal(activity);
                            }
                        }
                    };
            // The activity is the lifecycle owner, so the observer is dropped automatically if
            // that activity is destroyed before templates become ready.
            LayoutTemplateManager.getInstance()
                    .getTemplateReadyLiveData().observe(activity, selectPhotoReadyObserver);
        }
    }

    /**
     * One dialog is shared by all callers. It is created again whenever the caller's activity
     * differs from the one it was made with, and reused otherwise.
     */
    private static ProgressDialog loadingDialog = null;
    private static Observer<Boolean> selectPhotoReadyObserver = null;

    private static void showLoadingDialog(FragmentActivity activity) {
        // Ownership is compared by reference. The message is set only when a new dialog is
        // created.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() != activity) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setOwnerActivity(activity);
            loadingDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        }
        loadingDialog.show();
    }

    /**
     * The dialog is dismissed but the reference is kept, so a later showLoadingDialog call from
     * the same activity reuses it.
     */
    private static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public static void startSelectPhotoInternal(final FragmentActivity activity) {
        // Only a BaseStartActivity host has its promo overlay receiver unregistered before the
        // picker opens.
        if (activity instanceof BaseStartActivity) {
            ((BaseStartActivity) activity).unRegisterPromoOverlayReceiver();
        }
        // Clears the persisted last album plus the root and selected album lists, so the picker
        // starts with no carried-over album state.
        BaseGalleryProvider.removeLastAlbumFromPersitData();
        BaseGalleryProvider._removeAllRootAlbums();
        BaseGalleryProvider._removeAllSelectedAlbums();
        // Starts the upload scheduler before any photo is picked.
        UploadScheduler.sharedInstance().start();
        openSelectPhotoPicker(activity, null);
    }

    /**
     * Clears the same gallery state as startSelectPhotoInternal and opens the picker on the given
     * source. It neither touches the promo receiver nor starts the upload scheduler.
     */
    public static void startSelectPhotoForSocialBook(final FragmentActivity activity, Source mSource) {
        BaseGalleryProvider.removeLastAlbumFromPersitData();
        BaseGalleryProvider._removeAllRootAlbums();
        BaseGalleryProvider._removeAllSelectedAlbums();
        openSelectPhotoPicker(activity, mSource);
    }

    private static void openSelectPhotoPicker(final FragmentActivity activity, Source mSource) {
        // Returns without creating a book when the promo dialog is showing on home. On the
        // observer path the loading dialog has already been dismissed by then.
        if (PromoOverlayManager.getInstance().isPODialogShowingOnHome()) {
            return;
        }
        // When the square-book option is on, createPhotoBook runs twice with different second
        // arguments. The listener callbacks below branch on whether both a temporary rectangle
        // book and a temporary square book exist.
        if (PromoOverlayManager.getInstance().isSquareBookOn()) {
            PhotoBookManager.getInstance().createPhotoBook(true, true);
        }
        PhotoBookManager.getInstance().createPhotoBook(true, false);
        // The internal updater is cleared only when no picker is already on screen.
        if (!SelectPhotoPicker.isShown())
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoPicker.show(activity, false, false, mSource, null, true, new SelectPhotoPicker.SelectPhotoPickerListener() {
            boolean initialized = false;

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
                PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                // The limit check is an equality test on the current book's item count. With a
                // maximum of 100, a book holding 100 items gets the formatted limit message and
                // one holding 99 is allowed. This check runs before the size check, so a full book
                // reports the page limit even for an oversized photo.
                if (currentBook != null && currentBook.getAllPhotoItems() != null && currentBook.getAllPhotoItems().size() == DeveloperPreferences.pageMaxNum(currentBook.isSquare())) {
                    SelectPhotoPicker.PhotoWillSelectReturnType returnType = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    returnType.setDialog(null, String.format(CountryLocale.getString(R.string.MAXIMUN_PAGE_MSG), DeveloperPreferences.pageMaxNum(currentBook.isSquare())));
                    return returnType;
                }

                // An empty size string skips the check. Otherwise the size must be a decimal
                // integer string, because Long.valueOf throws NumberFormatException on anything
                // else. Values above 52428800 are refused with the too-large title and message.
                if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 52428800L) {
                    SelectPhotoPicker.PhotoWillSelectReturnType returnType = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
                    String message = CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                    returnType.setDialog(CountryLocale.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), message);
                    return returnType;
                }
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void photoSelected(String albumId, Photo photo, Album album, WDFaceResult faceDetectResult) {
                // When both temporary books exist, each pick is added to both, so the rectangle
                // and square variants hold the same photos. Otherwise it goes only to the current
                // book.
                if (PhotoBookManager.getInstance().getTempRectanglePhotoBook() != null && PhotoBookManager.getInstance().getTempSquarePhotoBook() != null) {
                    PhotoBookManager.getInstance().getTempRectanglePhotoBook().addNewPhoto(albumId, photo);
                    PhotoBookManager.getInstance().getTempSquarePhotoBook().addNewPhoto(albumId, photo);
                } else {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().addNewPhoto(albumId, photo);
                }
            }

            @Override
            public void photoUnselected(Photo photo) {
                // Each book is searched by photo id. A book without that photo is skipped. A found
                // item is removed and its upload task is cancelled on the self-service or the
                // regular upload controller, matching that book's type.
                if (PhotoBookManager.getInstance().getTempRectanglePhotoBook() != null && PhotoBookManager.getInstance().getTempSquarePhotoBook() != null) {
                    PhotoBook rectangleBook = PhotoBookManager.getInstance().getTempRectanglePhotoBook();
                    PhotoBook squareBook = PhotoBookManager.getInstance().getTempSquarePhotoBook();
                    PhotoItem photoItemRectangle = rectangleBook.getItemByPhotoId(photo.id);
                    PhotoItem photoItemSquare = squareBook.getItemByPhotoId(photo.id);
                    if (photoItemRectangle != null) {
                        PhotoBookManager.getInstance().getTempRectanglePhotoBook().removePhotoItem(photoItemRectangle);
                        if (PhotoBookManager.getInstance().getTempRectanglePhotoBook().isSelfServiceBook()) {
                            SelfServiceUploadController.sharedController().cancelTask(photoItemRectangle);
                        } else {
                            UploadController.sharedController().cancelTask(photoItemRectangle);
                        }
                    }
                    if (photoItemSquare != null) {
                        PhotoBookManager.getInstance().getTempSquarePhotoBook().removePhotoItem(photoItemSquare);
                        if (PhotoBookManager.getInstance().getTempSquarePhotoBook().isSelfServiceBook()) {
                            SelfServiceUploadController.sharedController().cancelTask(photoItemSquare);
                        } else {
                            UploadController.sharedController().cancelTask(photoItemSquare);
                        }
                    }
                } else {
                    PhotoItem item = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByPhotoId(photo.id);
                    if (item != null) {
                        PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(item);
                        if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
                            SelfServiceUploadController.sharedController().cancelTask(item);
                        } else {
                            UploadController.sharedController().cancelTask(item);
                        }
                    }
                }
            }

            @Override
            public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
                return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
            }

            @Override
            public void showSaveOrderDialog(SelectPhotoActivity activity) {
            }

            @Override
            public void pickerCancelled() {
                PhotoBookManager.getInstance().deleteCurrentPhotoBook();
            }

            @Override
            public void pickerDismissed(Context context) {
                // With both temporary books, default layouts are generated for the square and then
                // the rectangle book, both are marked non-temporary, and the style selection
                // screen opens. Otherwise only the current book is finalized the same way and the
                // design screen opens. The thumbnail cacher is shut down in both cases.
                if (PhotoBookManager.getInstance().getTempRectanglePhotoBook() != null && PhotoBookManager.getInstance().getTempSquarePhotoBook() != null) {
                    PhotoBookManager.getInstance().getTempSquarePhotoBook().generateDefaultBook();
                    PhotoBookManager.getInstance().setPhotoBookTemporary(PhotoBookManager.getInstance().getTempSquarePhotoBook(), false);
                    PhotoBookManager.getInstance().getTempRectanglePhotoBook().generateDefaultBook();
                    PhotoBookManager.getInstance().setPhotoBookTemporary(PhotoBookManager.getInstance().getTempRectanglePhotoBook(), false);
                    // Uses the activity captured when the picker was opened, not the context
                    // passed to this callback.
                    SelectStyleActivity.showSelectStyleActivity(activity);
                } else {
                    PhotoBookManager.getInstance().getCurrentPhotoBook().generateDefaultBook();
                    PhotoBookManager.getInstance().setPhotoBookTemporary(PhotoBookManager.getInstance().getCurrentPhotoBook(), false);
                    Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
                DropboxThumbnailCacher.sharedController().ShutDown();
            }

            @Override
            public ArrayList<String> getPreviewList() {
                ArrayList<String> imageList = new ArrayList<>();
                List<PhotoItem> allItems = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
                for (int i = 0; i < allItems.size(); i++) {
                    PhotoItem pImo = allItems.get(i);
                    pImo.getSource();
                    String imgId = pImo.getPhotoId();
                    if (!TextUtils.isEmpty(imgId) && !imageList.contains(imgId)) {
                        imageList.add(imgId);
                    }
                }
                return imageList;
            }

            @Override
            public void ProcessingNextOperation(SelectPhotoMainFragment selectPhotoMainFragment) {
            }

            @Override
            public void LaunchLoginViewWithinFlowEvent(Activity activity, Source socialnetworkSource) {

            }

            @Override
            public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode pickerMode, int version) {
                return null;
            }

            @Override
            public boolean enterMultiTilesWorkflow() {
                return false;
            }
        });
    }

    /**
     * Created on the thread that constructs the fragment, and used for the 300 ms delayed retry
     * and basket steps.
     */
    Handler handler = new Handler();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addition in onCreateView, so a recreated view does not leave an extra
        // listener behind. Exceptions are printed and swallowed.
        try {
            PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateViewSize() {
        // Sizing waits until welcome pages exist. The early calls from onCreateView and
        // updateBookButtons therefore only log, and the first real sizing comes through
        // refreshPager after pages arrive.
        if (context == null || viewPager == null || startInfoLayout == null || continueLayout == null || welcomePages.isEmpty()) {
            Logger.error(TAG, "updateViewSize: view is not initialized yet");
            return;
        }

        int finalheight;
        // The base height h comes from the mini-height dimension in landscape or on PAD_3x4
        // devices, from screen height / 7.5 on PHONE_1x2 phones, and from 65dp otherwise. A 1920
        // px tall PHONE_1x2 screen in portrait gives h = 256.
        if (isLandscape) {
            finalheight = (int) getResources().getDimension(R.dimen.home_start_info_mini_height);
        } else {
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
                finalheight = (int) (DeviceUtils.getScreenHeight(getActivity()) / 7.5f);
            } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
                finalheight = (int) getResources().getDimension(R.dimen.home_start_info_mini_height);
            } else {
                finalheight = DeviceUtils.dp2px(65);
            }
        }

        Logger.info(TAG, "finalHeight = " + finalheight);
        List<PhotoBookManager.PhotoBookSummary> photoBooks = PhotoBookManager.getInstance().allPhotoBooks();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) startInfoLayout.getLayoutParams();
        ((LinearLayout.LayoutParams) getStartedLayout.getLayoutParams()).height = finalheight;
        // Get-started is h tall and the start-info block is 2h, leaving room for the my-books row
        // below get-started.
        layoutParams.height = 2 * finalheight;
        // Unlike updateBookButtons, this test does not look at login state. A logged-out user with
        // premade books therefore still gets the my-books row and badge sizing.
        if ((photoBooks == null || photoBooks.size() < 1) && (premadeBookList == null || premadeBookList.size() <= 0)) {
            startInfoLayout.setGravity(Gravity.CENTER);
        } else {
            continueLayout.getLayoutParams().height = finalheight;
            ViewGroup.LayoutParams newImageLayoutParams = newImage.getLayoutParams();
            // Badge side = max(min(60dp, h), h × 0.75 in portrait or 0.95 in landscape). With h =
            // 256 and 60dp = 180 px, min gives 180, 256 × 0.75 gives 192, so the badge is 192 px
            // square.
            newImageLayoutParams.height = (int) Math.max(Math.min(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60), finalheight), finalheight * (isLandscape ? 0.95f : 0.75f));
            newImageLayoutParams.width = newImageLayoutParams.height;
            newImage.setLayoutParams(newImageLayoutParams);
        }
        // The pager gets new params on every call, filling the space between the banner and the
        // start-info block.
        RelativeLayout.LayoutParams viewPagerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPagerLayoutParams.addRule(RelativeLayout.BELOW, homeBanner.getId());
        viewPagerLayoutParams.addRule(RelativeLayout.ABOVE, startInfoLayout.getId());
        viewPager.setLayoutParams(viewPagerLayoutParams);
    }

    /**
     * Static together with urlDialog, so onConfigurationChanged can hand both to
     * PromoOverlayDialog.refresh. release clears urlDialog.
     */
    private static String welcomeUrl;
    private static PromoOverlayDialog urlDialog;

    /**
     * Auto-scroll is paused while the welcome link dialog is open and resumes from its dismiss
     * listener.
     */
    public void showDialog() {
        stopSlideImages();
        welcomeUrl = PurpleRainApp.getLastInstance().getString(R.string.LINK_WELCOME1_INFO);
        urlDialog = new PromoOverlayDialog(getActivity()) {
            @Override
            protected String getUrl() {
                return welcomeUrl;
            }
        };
        urlDialog.setCancelable(true);
        urlDialog.show();
        urlDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startSlideImages();
            }
        });
    }

    @Override
    public void onDestroy() {
        // An open overlay dialog is dismissed before the fragment is torn down.
        if (overlayDialog != null && overlayDialog.isShowing()) {
            overlayDialog.dismiss();
        }
        PhotoBookLogger.error("HomeFragment: onDestroy");
        super.onDestroy();
        // The indicator's page listener is detached and the pager references are nulled, so
        // refreshPager and the slide methods turn into no-ops after this point.
        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(null);
            pageIndicator = null;
        }
        context = null;
        // Unregisters the badge receiver registered in onCreateView.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(refreshBadgeReceiver);
        PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeListener);
        viewPager = null;
        pageAdapter = null;
    }

    @Override
    protected void release() {
        urlDialog = null;
    }

    @Override
    public void startSlideImages() {
        if (viewPager != null && welcomePages.size() > 1) {
            viewPager.startAutoScroll();
        }
    }

    @Override
    public void stopSlideImages() {
        if (viewPager != null) {
            viewPager.stopAutoScroll();
        }
    }

    private void updateIndicator() {
        pageIndicator.setViewPager(viewPager);
        // The indicator gets the real page count separately from the adapter count.
        pageIndicator.setRealSize(welcomePages.size());
        if (welcomePages.size() > 1) {
            // Starting from position 0, the pager jumps to the middle of the adapter count: an
            // adapter reporting 600 items moves to 300. A position other than 0 is kept.
            if (viewPager.getCurrentItem() == 0) {
                viewPager.setCurrentItem(pageAdapter.getCount() / 2);
            }
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
        startSlideImages();
    }

    public void showProgress(String title, String msg) {
        // Any exception, including one from a dialog that was never created, is logged instead of
        // thrown.
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    private void showPriceErrorDialog() {
        try {
            String errMsg;

            // The message tells a missing network connection apart from a server-side failure.
            if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                errMsg = CountryLocale.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                errMsg = CountryLocale.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(errMsg)
                    .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry shows a progress dialog 300 ms later and asks
                            // DeveloperPreferences to update, passing this fragment as the
                            // listener.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(CountryLocale.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                                    DeveloperPreferences.update(HomeFragment.this);
                                }
                            };

                            handler.postDelayed(runnable, 300);
                        }
                    });

            AlertDialog alert = dlg.create();

            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dataReadyNow() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (DeveloperPreferences.isReady()) {
                        goToShoppingBasket();
                    } else {
                        showPriceErrorDialog();
                    }
                }
            };
            handler.postDelayed(runnable, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToShoppingBasket() {
        try {
            // Logged-in routing. With a shipping address already in the order, the basket opens.
            // Otherwise, if the account has a selected address, it is copied into the order and
            // the review screen opens. Failing both, the new-address editor opens.
            if (Account.hasLogin()) {
                if (OrderManager.getInstance().getShippingAddress() != null && OrderManager.getInstance().getShippingAddress().size() > 0) {
                    Intent startActivityIntent = new Intent();
                    startActivityIntent.setClass(getActivity(), WDShoppingBasketActivity.class);
                    startActivity(startActivityIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else if (Account.hasAddress() && Account.getAddressBook().getSelected() != null) {
                    OrderManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
                    Intent startActivityIntent = new Intent();
                    startActivityIntent.setClass(getActivity(), ReviewAddressActivity.class);
                    startActivity(startActivityIntent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    Intent addAddressIntent = new Intent();
                    addAddressIntent.setClass(getActivity(), EditAddressActivity.class);
                    addAddressIntent.setAction(EditAddressActivity.ACTION_NEW_USER);
                    startActivity(addAddressIntent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            } else {
                // Logged-out users are sent to sign-in, with page number 1 stored and a
                // ForwardPage extra naming the basket activity.
                SecurePreferenceManager.instance().putInt("CreateAccountSign_page_number", 1);
                Intent startActivityIntent = new Intent(getActivity(), SigninActivity.class);
                startActivityIntent.putExtra("ForwardPage", "WDShoppingBasketActivity");
                getActivity().startActivity(startActivityIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for "refresh_premadebook_homebadge" from onCreateView until onDestroy and re-runs
     * the badge logic.
     */
    private final BroadcastReceiver refreshBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "mRefreshHomeBadgeReceiver--->Successfully");
            refreshBadgeOfMybooks();
        }
    };

    /**
     * The static premade list is refreshed here first. The in-progress tab opens unless there are
     * new premade books, or the premade list is non-empty while the saved-book list is non-null
     * and empty; those cases open the premade tab. With no new books, 3 premade and 0 saved, the
     * premade tab opens. With 3 premade and 2 saved, the in-progress tab opens with the premade
     * tab shown.
     */
    private static void openMyProjects(FragmentActivity activity) {
        boolean isNew = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
        premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
        Logger.debug(TAG, "doContinueBook--->hasNewPremadeBook = " + isNew);
        List<PhotoBookManager.PhotoBookSummary> photoBooks = PhotoBookManager.getInstance().allPhotoBooks();
        if (!isNew && (premadeBookList == null || premadeBookList.size() <= 0 || photoBooks == null || photoBooks.size() > 0)) {
            Intent myProjectsIntent = new Intent(activity, WDMyProjectsActivity.class);
            myProjectsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myProjectsIntent.putExtra("subjump", "inprogress");
            myProjectsIntent.putExtra("show_premadebook_tab", premadeBookList != null && premadeBookList.size() > 0);
            activity.startActivity(myProjectsIntent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Intent myProjectsIntent = new Intent(activity, WDMyProjectsActivity.class);
            myProjectsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myProjectsIntent.putExtra("subjump", "freeprintsbooks");
            myProjectsIntent.putExtra("show_premadebook_tab", true);
            activity.startActivity(myProjectsIntent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    public void refreshBadgeOfMybooks() {
        // Logged out, or logged in with no premade books, the badge is hidden and the generic tip
        // is shown.
        if (Account.hasLogin()) {
            premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
            if (premadeBookList != null && premadeBookList.size() > 0) {
                boolean showNew = false;
                if (!SecurePreferenceManager.instance().getBoolean("has_click_mybooks", false)) {
                    showNew = true;
                }
                // The list is non-empty here, so the loop always runs. It ends with showNew true
                // exactly when some entry's premadeBookId equals "normal", ignoring case: ids [x,
                // NORMAL] give true and [x, y] give false.
                for (PhotoBookManager.PhotoBookSummary summary : premadeBookList) {
                    if (!TextUtils.isEmpty(summary.premadeBookId) && summary.premadeBookId.equalsIgnoreCase("normal")) {
                        showNew = true;
                        break;
                    }
                    showNew = false;
                }

                updateBookButtons();
                updateNewBadge(showNew);
                setContinueTip(true);
            } else {
                updateBookButtons();
                updateNewBadge(false);
                setContinueTip(false);
            }
        } else {
            updateBookButtons();
            updateNewBadge(false);
            setContinueTip(false);
        }

        setContinueTip(premadeBookList != null && premadeBookList.size() > 0);
    }

    private void updateNewBadge(boolean show) {
        // The badge view is shown or hidden to match show.
        newImage.setVisibility(show ? View.VISIBLE : View.GONE);
        // The status request is sent only while the badge is shown, an email is known, and that
        // email's "_premade_shown" flag is not yet set. The flag key is per account, so each
        // account reports once.
        if (show && Account.getEmail() != null
                && !SecurePreferenceManager.instance().getBoolean(Account.getEmail() + "_premade_shown", false)) {
            requestPremadeStatus();
        }
    }

    /**
     * Static guard that allows one status request at a time across instances. Both callbacks reset
     * it.
     */
    private static boolean premadeRequestInFlight = false;
    /**
     * Static so the static openMyProjects can refresh and read it. Each refresh replaces it with
     * the helper's current list.
     */
    private static ArrayList<PhotoBookManager.PhotoBookSummary> premadeBookList = new ArrayList<>();

    private void requestPremadeStatus() {
        if (!premadeRequestInFlight) {
            premadeRequestInFlight = true;
            PhotoBookAPI.getsInstance().preMadeBookUpdateStatus(null, "home_view", new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject result) {
                    // Only success marks the account as shown. After a failure the request runs
                    // again the next time the badge is shown.
                    SecurePreferenceManager.instance().putBoolean(Account.getEmail() + "_premade_shown", true);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PreMadeHomeNewBadge", "Success", Preference.getInstallID(), 1L);
                    premadeRequestInFlight = false;
                }

                @Override
                public void onFailed(JSONObject results) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PreMadeHomeNewBadge", "Failed", Preference.getInstallID(), 1L);
                    premadeRequestInFlight = false;
                }
            });
        }
    }

    /**
     * A successful premade load re-runs the badge and button logic. A failure is ignored, so the
     * previous state stays on screen.
     */
    private PremadeBooksHelper.IPremadeBooksListener premadeListener = new PremadeBooksHelper.IPremadeBooksListener() {
        @Override
        public void onSuccess(ArrayList<PhotoBookManager.PhotoBookSummary> result) {
            refreshBadgeOfMybooks();
        }

        @Override
        public void onFailed(JSONObject result) {

        }
    };

    private void setContinueTip(boolean isContinue) {
        // With premade books, the tip comes from getMyBooksTip. The combined two-source text goes
        // into the separate pad tip view, while single-source texts replace the regular tip.
        if (isContinue) {
            String myBooksTip = getMyBooksTip();
            // The combined case is detected by comparing against the same localized string that
            // getMyBooksTip returns.
            if (myBooksTip.equals(CountryLocale.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM))) {
                continueTip.setVisibility(View.GONE);
                padContinueTip.setVisibility(View.VISIBLE);
                padContinueTip.setText(CountryLocale.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM));
                // In landscape or on PAD_3x4 devices the pad tip is 0.8 × the regular tip's pixel
                // size: a 40 px tip gives 32 px. Otherwise it matches the get-started description
                // size.
                if (isLandscape || CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
                    padContinueTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, continueTip.getTextSize() * 0.8f);
                } else if (!isLandscape) {
                    padContinueTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getStartDesc.getTextSize());
                }
            } else {
                continueTip.setText(myBooksTip);
            }
        } else {
            continueTip.setText(CountryLocale.getString(R.string.TXT_MY_BOOKS_TIP));
        }
    }

    private String getMyBooksTip() {
        // Picks the tip from the two premade counts. Both positive gives the combined text, only
        // one positive gives that source's text, and neither positive gives the generic my-books
        // tip.
        int freePrintsCount = PremadeBooksHelper.getInstance().getFreePrintsPremadeCount();
        int instagramCount = PremadeBooksHelper.getInstance().getInstrgamPremadeCount();
        if (freePrintsCount > 0 && instagramCount > 0) {
            return CountryLocale.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM);
        } else if (freePrintsCount <= 0 && instagramCount > 0) {
            return CountryLocale.getString(R.string.TXT_PREMADE_FROM_INSTAGRAM);
        } else if (freePrintsCount > 0 && instagramCount <= 0) {
            return CountryLocale.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS);
        }
        return CountryLocale.getString(R.string.TXT_MY_BOOKS_TIP);
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> wdPages) {
    }

    public void trackHomeScreen() {
        // Two enter-screen events are sent, "home" and "home_view". The experiment call's result
        // is only logged, whether it succeeds or fails.
        trackEnterScreen("home");
        trackEnterScreen("home_view");
        PhotoBookAPI.getsInstance().trackCraftyClickExperiment("home", "", new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                PhotoBookLogger.log("trackCraftyClickExperiment", "home" + result);
            }

            @Override
            public void onFailed(JSONObject result) {
                PhotoBookLogger.log("trackCraftyClickExperiment", "home" + result);
            }
        });
    }
}
