/*
 * Shows the user's photo books as tabs in a ViewPager, and holds an embedded WebView panel for
 * Instagram login. The tabs depend on login state, the last order number, whether premade books
 * exist and the show_premadebook_tab argument. addTabs, updateTabIndices and getItem each apply
 * the same three-way decision, so tabIndices positions, adapter entries and each child's BookMode
 * string stay in step. The lookup methods later use those strings to find the In Progress and
 * premade lists among the child fragments. Tab selection, onResume and the premade-books listener
 * refresh or rebuild the tabs, and onResume also checks the stored Instagram token and may prompt
 * the user to log in again.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.FragmentDestination;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.BackgroundTask;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendait.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fragment that owns the tab adapter and the auth panel. Call release only once the WebView
 * callbacks should stop acting, because the released flag is what turns them off.
 */
public class MyProjectsFragment extends BaseFragment {
    private final static String TAG = MyProjectsFragment.class.getSimpleName();
    private ViewPager viewPager;

    private Context context;
    private TabLayout tabLayout;
    /**
     * Built in onCreateView over the child fragment manager. It is emptied and refilled by
     * refreshTab and by the premade-books listener.
     */
    private MyProjectsFragment.TabPagerAdapter pagerAdapter;

    // user's photo book
    private PhotoBookManager.PhotoBookSummary currentBook;

    // Auth UI
    private FrameLayout authLayout;
    /**
     * Assigned in initAuth and cleared by release. showInstagramLogin does nothing while it is
     * null.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by release. Both WebViewClient callbacks check it first and return without touching
     * views once it is true.
     */
    private boolean released = false;

    /**
     * Copied from the "subjump" argument in initView. onStart reads it for a pending jump, and
     * getItem reads it to choose the Purchased page's from_where value.
     */
    private String subJump;
    /**
     * Static, so it is shared by every instance. onStart consumes it and resets it to false
     * whether or not a matching subJump was found.
     */
    public static boolean jumpPending = false;
    private View rootView;
    /**
     * Starts true, but initView overwrites it from the arguments, and refreshTab sets it false
     * once no premade books are found.
     */
    private boolean showPremadeTab = true;
    //是否显示
    private static boolean instagramAuthShown = false;
    /**
     * Page position of each tab, with -1 when that tab is absent. updateTabIndices recomputes it.
     */
    private MyProjectsFragment.TabIndices tabIndices = new MyProjectsFragment.TabIndices();

    /**
     * Static. onConfigurationChanged reads it and re-lays out the overlay only when it is
     * non-empty.
     */
    private static String popupMessage;
    private PromoOverlayDialog overlay;

    public MyProjectsFragment() {
        super();
    }

    /**
     * A null bundle leaves the arguments unset, so initView keeps subJump null and showPremadeTab
     * at its current value. The stored context is replaced by getActivity in onCreateView.
     */
    public static MyProjectsFragment newInstacne(Context context, Bundle bundle) {
        MyProjectsFragment fragment = new MyProjectsFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment and can add the Edit or
        // Create item.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_choose_photo_book, container, false);
        rootView = view;
        context = getActivity();
        // Pages are nested under the child fragment manager, which is the one the adapter's lookup
        // methods scan. The activity must be a BaseActivity, or this cast throws.
        pagerAdapter = new MyProjectsFragment.TabPagerAdapter((BaseActivity) getActivity(), getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.myprojects_viewpager);
        viewPager.setAdapter(pagerAdapter);

        // The adapter must already be on the ViewPager here, because initView adds tabs and may
        // call setCurrentItem.
        initView(view);
        initAuth(view);
        // Registered on every view creation and removed only in onDestroy.
        PremadeBooksHelper.getInstance().addPremadeBooksListener(premadeListener);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //如果提示框显示了，则重定位一下。
        if (overlay != null && !TextUtils.isEmpty(popupMessage) && overlay.isShowing()) {
            overlay.adjustLayoutSize();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshTab runs before the token check, so a premade tab with nothing in it is dropped
        // each time the screen returns.
        refreshTab();
        checkInstagramToken();
    }


    /**
     * Rebuilds the tabs when premade books arrive for a logged-in user and the adapter has at most
     * two tabs. For example, with no last order number and an empty premade list, a logged-in user
     * has In Progress and Purchased (count 2). Non-empty books then clear the entries, and
     * initView re-reads the arguments and adds three tabs if show_premadebook_tab is true.
     */
    private PremadeBooksHelper.IPremadeBooksListener premadeListener = new PremadeBooksHelper.IPremadeBooksListener() {
        @Override
        public void onSuccess(ArrayList<PhotoBookManager.PhotoBookSummary> books) {
            if (Account.hasLogin() && books != null && books.size() > 0) {//重建第二，三页
                if (pagerAdapter != null && pagerAdapter.getCount() <= 2) {
                    pagerAdapter.removeAllTab();
                    initView(rootView);
                }
            }
        }

        @Override
        public void onFailed(JSONObject error) {
        }
    };


    /**
     * Works in one direction only: it removes the premade tab when the user is logged in and the
     * helper reports no premade books. Setting showPremadeTab to false stops this from repeating,
     * and any exception is only printed.
     */
    public void refreshTab() {
        //没有 premade books 时去掉 FreePrintsBooks Tab
        try {
            if (Account.hasLogin() && showPremadeTab && !PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                showPremadeTab = false;
                // Indices are recomputed before the tabs are re-added, so that tab selection and
                // the menu use positions that match the new entries.
                updateTabIndices();
                pagerAdapter.removeAllTab();
                addTabs(showPremadeTab);
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the back press was used to hide a visible auth panel, and false otherwise.
     */
    public boolean onBackPressed() {
        if (authLayout != null && authLayout.getVisibility() == View.VISIBLE) {
            setAuthVisible(false);
            return true;
        }
        return false;
    }

    /**
     * Init UI
     */
    private void initView(View view) {
        // Without a view there is no TabLayout to bind, so setup stops here.
        if (view == null) {
            Logger.e(TAG, "initView--->view==null!");
            return;
        }
        String subJump = null;
        if (getArguments() != null) {
            subJump = getArguments().getString("subjump");
            // Bundle.getBoolean returns false when the key is missing, so a bundle without this
            // key hides the premade tab.
            showPremadeTab = getArguments().getBoolean("show_premadebook_tab");
        }
        this.subJump = subJump;
        // On the first run tabLayout is still null here, so only the indices are set. The call
        // after initTabLayout also applies the tab strip's visibility.
        updateTabIndices();

        addTabs(showPremadeTab);
        initTabLayout(view);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        updateTabIndices();
        // Matching is case-insensitive. An index of -1 is clamped by ViewPager to the first page,
        // and Purchased is used only when at least two tabs exist, which excludes the logged-out
        // case.
        if (subJump != null) {

            if (subJump.equalsIgnoreCase("freeprintsbooks")) {
                viewPager.setCurrentItem(tabIndices.freePrintsIndex);
            } else if (subJump.equalsIgnoreCase("inprogress")) {
                viewPager.setCurrentItem(tabIndices.inProgressIndex);
            } else if (subJump.equalsIgnoreCase("purchased")) {
                if (pagerAdapter.getCount() >= 2) {
                    viewPager.setCurrentItem(tabIndices.purchasedIndex);
                }
            }
        }
    }


    private void initTabLayout(View view) {
        // The TabLayout and its listener are set up once. Later rebuilds from initView reuse them.
        if (null == tabLayout) {
            tabLayout = (TabLayout) view.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int tabIndex = tab.getPosition();
                    int indexFreePrints = tabIndices.freePrintsIndex;
                    int indexInProgress = tabIndices.inProgressIndex;
                    int indexPurchased = tabIndices.purchasedIndex;
                    //如果离开了编辑状态
                    if (tabIndex == indexInProgress && indexInProgress >= 0) {
                        MyProjectsBookListFragment bookListFragment = (MyProjectsBookListFragment) pagerAdapter.getInProgressFragment();
                        if (null != bookListFragment) {
                            bookListFragment.Enter_EditMode(-1, false);
                        }
                    }
                    // The menu is invalidated after the page changes, so onCreateOptionsMenu picks
                    // Edit or Create for the new current page.
                    viewPager.setCurrentItem(tab.getPosition());
                    if (getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                    // The >= 0 checks keep an absent tab's -1 index from matching. Each branch
                    // logs the tap and then refreshes that page's list.
                    if (tabIndex == indexFreePrints && indexFreePrints >= 0) {
                        AmplitudeValueHelper.myBooksScreenPremadeBooksTabTapped();
                        freshFreePintsBooksList();
                    } else if (tabIndex == indexPurchased && indexPurchased >= 0) {
                        AmplitudeValueHelper.myBooksScreenPurchasedTabTapped();
                        freshPurchasedList();
                    } else if (tabIndex == indexInProgress && indexInProgress >= 0) {
                        AmplitudeValueHelper.myBooksScreenInProgressTabTapped();
                        freshInProgressBooksList();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }
    }

    /**
     * Acts only while Purchased is the current page. The lookup returns the first
     * OrderListFragment among the child fragments, or null if that page is not instantiated.
     */
    public void freshPurchasedList() {
        if (pagerAdapter != null && viewPager != null
                && viewPager.getCurrentItem() == tabIndices.purchasedIndex) {
            Fragment fragment = pagerAdapter.getPurchasedFragment();
            if (fragment != null) {
                ((OrderListFragment) fragment).updateList();
            }
        }
    }

    /**
     * @return the result of updateGraphicBannerVisiblity(), or false if the premade tab was not refreshed.
     */
    public boolean freshFreePintsBooksList() {
        // Logged-out users have no premade tab, so this returns false without touching any page.
        if (!Account.hasLogin()) {
            return false;
        }
        if (pagerAdapter != null && viewPager != null
                && viewPager.getCurrentItem() == tabIndices.freePrintsIndex) {
            Fragment fragment = pagerAdapter.getFreePintsBooksFragment();
            if (fragment != null) {
                MyProjectsBookListFragment freePintsBooks = (MyProjectsBookListFragment) fragment;
                if (freePintsBooks != null) {
                    // The banners and the empty-list text are updated before the list is reloaded.
                    // The value returned is the graphic banner update's result.
                    freePintsBooks.updateBannerVisiblity();
                    boolean hasEmptyView = freePintsBooks.updateGraphicBannerVisiblity();
                    freePintsBooks.updatePremadeListLonelyTextVisibility();

                    freePintsBooks.updateList();
                    return hasEmptyView;
                }
            }
        }
        return false;
    }

    public void freshInProgressBooksList() {
        // Same pattern as the premade refresh: it needs a login, and only reloads when In Progress
        // is the current page.
        if (!Account.hasLogin()) {
            return;
        }
        if (pagerAdapter != null && viewPager != null
                && viewPager.getCurrentItem() == tabIndices.inProgressIndex) {
            Fragment fragment = pagerAdapter.getInProgressFragment();

            if (fragment != null) {
                MyProjectsBookListFragment inProgressFragment = (MyProjectsBookListFragment) fragment;

                if (inProgressFragment != null) {
                    inProgressFragment.updateList();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On the In Progress page this shows Edit when PhotoBookManager holds any photo book, and
        // Create otherwise. The Purchased page shows Create, and the premade page gets no item.
        if (viewPager != null && (viewPager.getCurrentItem() == tabIndices.inProgressIndex)) {
            //if there are projects in In Progress tab, show Edit, otherwise show Create
            if (PhotoBookManager.getInstance().allPhotoBooks().size() > 0) {
                // The string resource id doubles as the menu item id, which is how
                // onOptionsItemSelected tells the two items apart.
                MenuItem menuItem = menu.add(Menu.NONE, R.string.TXT_EDIT, Menu.NONE, CountryLocale.getString(R.string.TXT_EDIT));
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                MenuItem menuItem = menu.add(Menu.NONE, R.string.TXT_CREATE, Menu.NONE, CountryLocale.getString(R.string.TXT_CREATE));
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } else if (viewPager != null && ((viewPager.getCurrentItem() == tabIndices.purchasedIndex)
                || viewPager.getCurrentItem() == tabIndices.inProgressIndex && PhotoBookManager.getInstance().allPhotoBooks().size() == 0)) {
            MenuItem menuItem = menu.add(Menu.NONE, R.string.TXT_CREATE, Menu.NONE, CountryLocale.getString(R.string.TXT_CREATE));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Create opens photo selection through HomeFragment. Edit puts the In Progress list into
        // edit mode with true, if that page exists.
        if (item.getItemId() == R.string.TXT_CREATE) {
            HomeFragment.startSelectPhoto(getActivity());
            return true;
        } else if (item.getItemId() == R.string.TXT_EDIT) {
            AmplitudeValueHelper.myBooksScreenEditButtonTapped();
            MyProjectsBookListFragment bookListFragment = (MyProjectsBookListFragment) pagerAdapter.getInProgressFragment();
            if (null != bookListFragment) {
                bookListFragment.Enter_EditMode(-1, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen as shown, together with the premade-book count from the helper.
        AmplitudeValueHelper.myBooksScreenDisplayed(PremadeBooksHelper.getInstance().getFreePrintsPremadeCount());
        // A pending jump honours only "freeprintsbooks" and "inprogress", and the flag is cleared
        // even when subJump is empty.
        if (jumpPending) {
            if (!TextUtils.isEmpty(subJump)) {
                if (subJump.equalsIgnoreCase("freeprintsbooks")) {
                    viewPager.setCurrentItem(tabIndices.freePrintsIndex);
                } else if (subJump.equalsIgnoreCase("inprogress")) {
                    viewPager.setCurrentItem(tabIndices.inProgressIndex);
                }
            }
            jumpPending = false;
        }
        // Removes the toolbar shadow while this screen is visible. onStop sets the elevation from
        // dipToPixels with 0 dp.
        if (getActivity() != null && getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).getmToolbar() != null) {
            ((BaseActivity) getActivity()).getmToolbar().setElevation(0f);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AmplitudeValueHelper.myBooksScreenHidden();
        if (getActivity() != null && getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).getmToolbar() != null) {
            ((BaseActivity) getActivity()).getmToolbar().setElevation(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0f));
        }
    }

    @Override
    protected void release() {
        // Drops the view and book references and raises released, so any WebView callback still
        // arriving afterwards returns at once.
        currentBook = null;
        context = null;
        webView = null;
        released = true;
        overlay = null;
    }


    /**
     * Three cases, which must match updateTabIndices and getItem. Logged in with a last order
     * number or premade books gives Premade, In Progress, Purchased (or the last two when the flag
     * is off). Logged in otherwise gives In Progress and Purchased, and logged out gives In
     * Progress alone.
     */
    private void addTabs(boolean showPremadeTab) {

        ArrayList<PhotoBookManager.PhotoBookSummary> premadeBooksList = PremadeBooksHelper.getInstance().getPremadeBookList();

        // A null premade list counts as empty, so a logged-in user without a last order number
        // falls through to the two-tab case.
        if (Account.hasLogin() && (!TextUtils.isEmpty(Account.getLastOrderNo()) || (premadeBooksList != null && premadeBooksList.size()> 0))) {
            if (showPremadeTab) {
                //Premade Books
                pagerAdapter.addTab(getString(R.string.TXT_FREEPRINTS_BOOKS), MyProjectsBookListFragment.class, null);
                //In Progress
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
                //Purchased
                pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), OrderListFragment.class, null);
            } else {
                //In Progress
                pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
                //Purchased
                pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), OrderListFragment.class, null);
            }
        } else if (Account.hasLogin()) {
            //In Progress
            pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
            //Purchased
            pagerAdapter.addTab(getString(R.string.TXT_PURCHASED), OrderListFragment.class, null);
        } else
            pagerAdapter.addTab(getString(R.string.TXT_IN_PROGRESS), MyProjectsBookListFragment.class, null);
    }

    /**
     * Recomputes positions with the same conditions as addTabs. For example, logged in, a
     * non-empty last order number and showPremadeTab false give freePrints -1, inProgress 0 and
     * purchased 1.
     */
    private void updateTabIndices() {
        ArrayList<PhotoBookManager.PhotoBookSummary> premadeBooksList = PremadeBooksHelper.getInstance().getPremadeBookList();
        int indexPremades = -1;
        int indexInProgress = -1;
        int indexPurchased = -1;

        if (Account.hasLogin() && (!TextUtils.isEmpty(Account.getLastOrderNo()) || (premadeBooksList != null && premadeBooksList.size()> 0))) {
            if (showPremadeTab) {
                //Premade Books
                indexPremades = 0;
                //In Progress
                indexInProgress = 1;
                //Purchased
                indexPurchased = 2;
            } else {
                //In Progress
                indexInProgress = 0;
                //Purchased
                indexPurchased = 1;
            }
        } else if (Account.hasLogin()) {
            //In Progress
            indexInProgress = 0;
            //Purchased
            indexPurchased = 1;
        } else
            indexInProgress = 0;
        tabIndices.freePrintsIndex = indexPremades;
        tabIndices.inProgressIndex = indexInProgress;
        tabIndices.purchasedIndex = indexPurchased;
        if (tabLayout != null) {
            // The strip is hidden only when In Progress is the sole tab, which is the logged-out
            // layout.
            if ((indexInProgress >= 0) && (indexPremades < 0) && (indexPurchased < 0)) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Position holder in which -1 means the tab is absent.
     */
    public static class TabIndices {
        public int freePrintsIndex = -1;
        int inProgressIndex = -1;
        int purchasedIndex = -1;
    }


    /**
     * Simple Tablaout ViewPager adapatr.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * List order is page order. Each entry holds the fragment class, its arguments and the tab
         * title.
         */
        private final ArrayList<FragmentDestination> entries = new ArrayList<>();
        /**
         * Used by getItem as the context for Fragment.instantiate.
         */
        private Context context = null;
        FragmentManager fragmentManager;

        public TabPagerAdapter(BaseActivity activity, FragmentManager fm) {
            super(fm);
            context = activity;
            this.fragmentManager = fm;
        }

        public void addTab(String title, Class<? extends Fragment> fragment, Bundle args) {
            FragmentDestination frag = new FragmentDestination(fragment, args, title);
            entries.add(frag);
            // Each add notifies the adapter right away, so a three-tab build triggers three
            // refreshes.
            notifyDataSetChanged();
        }

        public void removeAllTab() {
            entries.clear();
            notifyDataSetChanged();
        }

        /**
         * Finds the premade list by mode string among the live child fragments. It returns null
         * when the adapter has not created that page or has destroyed it.
         */
        public Fragment getFreePintsBooksFragment() {
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MyProjectsBookListFragment) {

                        MyProjectsBookListFragment bookListFragment = (MyProjectsBookListFragment) fragment;
                        if (bookListFragment.getCurrentMode().equals("FreePrintsBooks")) {
                            return fragment;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first OrderListFragment found, without checking its mode.
         */
        public Fragment getPurchasedFragment() {
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof OrderListFragment) {
                        return fragment;
                    }
                }
            }
            return null;
        }

        /**
         * Same scan as the premade lookup, matched on "InProgress", the value getItem stores under
         * BookMode for that page.
         */
        public Fragment getInProgressFragment() {
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0) {
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MyProjectsBookListFragment) {

                        MyProjectsBookListFragment bookListFragment = (MyProjectsBookListFragment) fragment;
                        if (bookListFragment.getCurrentMode().equals("InProgress")) {
                            return fragment;
                        }
                    }
                }
            }
            return null;
        }


        @Override
        public Fragment getItem(int position) {
            try {

                // Creates a fresh instance of the entry's class, then writes BookMode from the
                // same position rules used by addTabs.
                FragmentDestination frag = entries.get(position);
                Fragment fragment = Fragment.instantiate(context, frag.fragmentClass.getName(), frag.arguments);
                String bookMode = "";
                // Ensures a Bundle exists, so the putString calls below always have one to write
                // into.
                if (fragment.getArguments() == null)
                    fragment.setArguments(new Bundle());

                ArrayList<PhotoBookManager.PhotoBookSummary> premadeBooks = PremadeBooksHelper.getInstance().getPremadeBookList();
                if (Account.hasLogin() && (!TextUtils.isEmpty(Account.getLastOrderNo()) || (premadeBooks != null && premadeBooks.size()> 0))) {
                    if (showPremadeTab) {
                        if (position == 0) {
                            bookMode = "FreePrintsBooks";
                        } else if (position == 1) {
                            bookMode = "InProgress";
                        } else if (position == 2) {
                            fragment.getArguments().putString("from_where", "from_my_books");

                            // Purchased pages get "from_my_books", replaced by "from_my_orders"
                            // only when subJump equals "purchased" exactly. This match is
                            // case-sensitive, unlike the one in initView.
                            if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased")) {
                                fragment.getArguments().putString("from_where", "from_my_orders");
                            }

                            bookMode = "Purchased";
                        }
                    } else {
                        if (position == 0) {
                            bookMode = "InProgress";
                        } else if (position == 1) {
                            fragment.getArguments().putString("from_where", "from_my_books");

                            if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased")) {
                                fragment.getArguments().putString("from_where", "from_my_orders");
                            }

                            bookMode = "Purchased";
                        }
                    }
                } else if (Account.hasLogin()) {
                    if (position == 0) {
                        bookMode = "InProgress";
                    } else if (position == 1) {
                        fragment.getArguments().putString("from_where", "from_my_books");

                        if (!TextUtils.isEmpty(subJump) && subJump.equals("purchased")) {
                            fragment.getArguments().putString("from_where", "from_my_orders");
                        }

                        bookMode = "Purchased";
                    }
                } else {
                    if (position == 0) {
                        bookMode = "InProgress";
                    }
                }
                // A position that matches no branch gets an empty BookMode string.
                fragment.getArguments().putString("BookMode", bookMode);

                return fragment;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building a page yields an empty Fragment, so the pager still
                // has a page.
                return new Fragment();
            }
        }

        @Override
        public int getCount() {
            // The entry count is also the page count.
            if (entries != null) {
                return entries.size();
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside entries.
            return entries.get(position % entries.size()).title;
        }

        /**
         * Every page reports as changed, so after removeAllTab or addTab each page is rebuilt
         * through getItem, and BookMode follows the new positions.
         */
        @Override
        public int getItemPosition(Object a) {
            //解决 notifyDataSetChanged() 无效
            return POSITION_NONE;
        }
    }


//***************************************************************************************************************************************************
    //Auth
//***************************************************************************************************************************************************

    public void showInstagramLogin() {
        // Opens the auth panel and spinner, then loads the login URL only if getLoginURL returns
        // one. Focus is requested before and after loadUrl.
        if (webView != null) {
            setAuthVisible(true);
            this.showProgress(CountryLocale.getString(R.string.TXT_LOGIN) + "...", CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            this.webView.requestFocus(View.FOCUS_DOWN);

            String loginURL = getLoginURL();
            if (loginURL != null && loginURL.length() > 0) {
                webView.loadUrl(loginURL);
            }

            this.webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Runs on every resume for logged-in users. A flag already marked expired prompts at once,
     * without setting instagramAuthShown. Otherwise a stored token is checked once in the
     * background.
     */
    private void checkInstagramToken() {
        if (!Account.hasLogin())
            return;
        if(instagramAuthShown){
            return;
        }
        if (InstagramGalleryProvider.isTokenExpired()) {
            showInstagramAuthDialog();
        } else {
            //如果已登录则验证一下token是否过期（只验证一次）
            if (InstagramGalleryProvider.hasLoggedIn() && !TextUtils.isEmpty(InstagramGalleryProvider.readToken())) {
                // Builds the check query from the provider's format, fields and stored token.
                final String query = String.format(InstagramGalleryProvider.cQueryFormatPB, InstagramGalleryProvider.cFields, InstagramGalleryProvider.readToken());

                // tokenExpired is written in doInBackground and read in onPostExecute.
                new BackgroundTask() {
                    private boolean tokenExpired = false;
                    @Override
                    protected void doInBackground() {
                        //查看token是否过期
                        JSONObject json = HttpHelper.getContainsError(query);
                        Logger.d(TAG, "onSuccess: json = " + json);
                        // The token counts as expired only when meta.error_type equals
                        // OAuthAccessTokenException, ignoring case. A null response or any other
                        // error leaves it treated as valid.
                        if (json != null && json.optJSONObject("meta") != null && "OAuthAccessTokenException" .equalsIgnoreCase(json.optJSONObject("meta").optString("error_type"))) {
                            tokenExpired = true;
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        //如果Token过期，则需提示Token过期，需重新Auth
                        if (tokenExpired) {
                            // Marks the token expired and signs out. It prompts only if the
                            // fragment is still attached, and sets the static flag so that later
                            // resumes skip the check.
                            InstagramGalleryProvider.setTokenExpired(true);
                            InstagramGalleryProvider.signout();
                            if (getActivity() != null && isAdded()) {
                                instagramAuthShown = true;
                                showInstagramAuthDialog();
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Used as the dialog's cancel action to close the auth panel.
     */
    private void hideAuth(){
        setAuthVisible(false);
    }

    private void showInstagramAuthDialog() {
        // OK starts the login flow, No thanks only dismisses the dialog, and cancelling also hides
        // the auth panel.
        AlertDialog.Builder abuilder = new AlertDialog.Builder(getActivity());
        abuilder.setTitle(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_TITLE)
                .setMessage(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_MESSAGE)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showInstagramLogin();
                    }
                })
                .setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        abuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideAuth();
            }
        });
        abuilder.show();
    }
    /**
     * Init Auth layout
     *
     * @param view The oauth layout
     */
    private void initAuth(View view) {
        // Without a view the auth widgets stay null, and a later setAuthVisible would throw on
        // authLayout.
        if (view == null) {
            Logger.e(TAG, "initAuth--->view==null!");
            return;
        }
        authLayout = (FrameLayout) view.findViewById(R.id.layout_auth);
        progressBar = (ProgressBar) view.findViewById(R.id.progressIndicator);
        webView = (WebView) view.findViewById(R.id.web);
        // JavaScript is enabled so the login page can run in the embedded view.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false in every case lets the WebView load the URL itself. The only
                // side effect is hiding the spinner on the two login-host prefixes.
                if (released) {
                    return false;
                }
                if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com")) {
                    hideProgress();
                }
                return false;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (released) {
                    return;
                }

                // Hides the spinner on each finished page, then decodes the URL. If decoding
                // fails, decodeURL stays empty and neither branch below matches.
                super.onPageFinished(view, url);
                hideProgress();
                String decodeURL = "";
                try {
                    decodeURL = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A redirect carrying "?code=" hands the whole decoded URL to the provider to
                // obtain the token.
                if (decodeURL.contains(InstagramGalleryProvider.cRedirectURL + "?code=")) {
                    InstagramGalleryProvider.sGetToken(decodeURL);
                } else if (decodeURL.startsWith(InstagramGalleryProvider.cRedirectURL)) {
                    decodeURL.indexOf("error");
                }
            }

        });
    }
    /**
     * Relies on initAuth having set authLayout. It toggles between VISIBLE and GONE.
     */
    private void setAuthVisible(boolean bShow) {
        if (bShow) {
            authLayout.setVisibility(View.VISIBLE);
        } else {
            authLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null whenever a token is already stored, so showInstagramLogin then opens the panel
     * without loading any page. The redirect URL is URL-encoded as UTF-8 before formatting.
     */
    public String getLoginURL() {
        String token = InstagramGalleryProvider.readToken();
        if (token == null || token.length() <= 0) {
            try {
                return String.format(InstagramGalleryProvider.cLoginURLFormat, InstagramGalleryProvider.cAppID, URLEncoder.encode(InstagramGalleryProvider.cRedirectURL, "UTF-8"), InstagramGalleryProvider.cScope);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void showProgress(String title, String message) {
        // Shows the spinner only if it is not already visible.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        // Hides the spinner only while it is visible.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }


}
