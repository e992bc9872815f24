/*
 * A concrete drawer menu built on PADrawerMenuScrollView, whose inherited views and fields
 * (drawerLayout, the menu layouts, activity) it drives. setAccountInfoVisibility switches the menu
 * between a logged-in look and a logged-out look and then adjusts the My Books and My Orders rows
 * from the account and book state. Clicks first close the drawer and then either launch
 * WDMyProjectsActivity or WDShareActivity, or show the invite fragment, deferred by a post or a
 * 300 ms delay. The static flags HomeFragment.cartEnabled and MyProjectsFragment.jumpPending are
 * shared with those classes, and the cart container is shown only while the home fragment is
 * current.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PADrawerMenuScrollView;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookSummary;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsBookListFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.tellafriend.InviteAndEarnFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.wrendait.R;

import java.util.List;

public class PBDrawerMenuScrollView extends PADrawerMenuScrollView {

    /**
     * Created on the first Invite & Earn click and reused on later clicks.
     */
    private InviteAndEarnFragment inviteFriendsFragment;

    public PBDrawerMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PBDrawerMenuScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public HomeActions createHomeFragment() {
        // Returns a new HomeFragment on each call.
        return new HomeFragment();
    }

    @Override
    public void setAccountInfoVisibility(boolean visible) {
        // The logged-in branch shows the account, deals, count and orders rows and uses a 145x26
        // dp logo in a 74 dp parent; the logged-out branch shows login and uses a 178x32 dp logo
        // in a 64 dp parent. Invite & Earn is hidden in both branches.
        if (visible) {
            accountInfoLayout.setVisibility(View.VISIBLE);// show
            myDealsLayout.setVisibility(View.VISIBLE);

            loginLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);
            // MENU_HI is used as a format string, with the account first name filling its
            // placeholder.
            welcomeTitle.setText(String.format(
                    CountryLocale.getString(R.string.MENU_HI), Account.getAccountFirstName()));
            remainingCountFrame.setVisibility(View.VISIBLE);
            // Set the Logo layout height
            ViewGroup group = (ViewGroup) pbLogoLayout.getParent();
            // The logo layout may have no parent yet, so the height is set only when one exists.
            if (group != null) {
                group.getLayoutParams().height = AppUtils.dipToPixels(74);
            }

            // Set Logo size
            welcomeLogo.getLayoutParams().width = AppUtils.dipToPixels(145);
            welcomeLogo.getLayoutParams().height = AppUtils.dipToPixels(26);

            // Set count
            remainingCount.setVisibility(View.VISIBLE);
            remainingTitle.setVisibility(View.VISIBLE);
            myOrdersLayout.setVisibility(View.VISIBLE);
            inviteEarnLayout.setVisibility(View.GONE);
        } else {
            accountInfoLayout.setVisibility(View.GONE);// hide
            myDealsLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.GONE);
            welcomeTitle.setText(CountryLocale.getString(R.string.MENU_WELCOME));
            ((MarginLayoutParams) welcomeTitle.getLayoutParams()).bottomMargin = AppUtils
                    .dipToPixels(-12);
            remainingCountFrame.setVisibility(View.GONE);
            // Set the Logo layout height
            ViewGroup group = (ViewGroup) pbLogoLayout.getParent();
            if (group != null) {
                group.getLayoutParams().height = AppUtils.dipToPixels(64);
            }

            // Set Logo size
            welcomeLogo.getLayoutParams().width = AppUtils.dipToPixels(178);
            welcomeLogo.getLayoutParams().height = AppUtils.dipToPixels(32);

            // hide count
            remainingCount.setVisibility(View.GONE);
            remainingTitle.setVisibility(View.GONE);
            myOrdersLayout.setVisibility(View.GONE);
            inviteEarnLayout.setVisibility(View.GONE);
        }
        // This runs after both branches, so it can override the myOrdersLayout visibility set
        // above.
        updateHolidayCartVisibility();
        updateDrawerInfo();
    }

    private void updateHolidayCartVisibility() {
        // Counts as having a book only when the list is non-null and non-empty.
        boolean hasBook = PhotoBookManager.getInstance().allPhotoBooks() != null
                && PhotoBookManager.getInstance().allPhotoBooks().size() > 0;
        boolean hasOrders = !TextUtils.isEmpty(Account.getLastOrderNo());
        if (myBooksLayout != null) {
            // My Books is shown to any logged-in user, and to a logged-out user who has at least
            // one book.
            if (Account.hasLogin() || hasBook) {
                myBooksLayout.setVisibility(View.VISIBLE);
            } else {
                myBooksLayout.setVisibility(View.GONE);
            }
        }
        if (myOrdersLayout != null) {
            // Because && binds tighter than ||, the row is hidden when logged out, or when there
            // are neither books nor a last order number. For example, a logged-in user with no
            // books but a non-empty last order number gets the visibility of My Books, which is
            // visible because they are logged in.
            if (!Account.hasLogin() || !hasBook && !hasOrders) {
                myOrdersLayout.setVisibility(View.GONE);
            } else {
                myOrdersLayout.setVisibility(myBooksLayout.getVisibility());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not handled here fall through to the superclass handler.
        switch (v.getId()) {
            case R.id.menu_share_layout:// Share layout
                // to share
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                    Intent intent = new Intent(activity, WDShareActivity.class);
                    activity.startActivity(intent);
                }

                break;

            case R.id.menu_mybooks_layout:
                // to my projects page
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();

                    // Posting defers the launch until after the current click handling, once
                    // closing the drawer has started.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            MyProjectsFragment.jumpPending = true;
                            Intent intent = new Intent(activity, WDMyProjectsActivity.class);
                            List<PhotoBookSummary> summaries = PhotoBookManager.getInstance()
                                    .allPhotoBooks();
                            boolean hasNewProjects = PremadeBooksHelper.getInstance()
                                    .hasNewPremadeBooks();
                            boolean hasProjects = PremadeBooksHelper.getInstance().hasPremadeBooks();
                            // Opens the free-prints books tab when new premade books exist, or
                            // when premade books exist and the summary list is non-null but empty;
                            // a null list or any existing book opens the in-progress tab instead.
                            if (hasNewProjects
                                    || (!hasNewProjects && hasProjects && (summaries != null && summaries
                                            .size() <= 0))) {
                                intent.putExtra("subjump", "freeprintsbooks");
                            } else {
                                intent.putExtra("subjump", "inprogress");
                            }
                            intent.putExtra("show_premadebook_tab", hasProjects);
                            intent.putExtra("fromWhere", "mybooks");
                            // If WDMyProjectsActivity is already in the task, the activities above
                            // it are cleared rather than a second copy being stacked.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right,
                                    R.anim.no_animation);
                            // The host activity finishes after the launch unless it is a
                            // BaseStartActivity, which stays underneath.
                            if (!(activity instanceof BaseStartActivity)) {
                                activity.finish();
                            }
                        }
                    });

                }
                break;

            case R.id.menu_myorders_layout:
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                    // The launch runs 300 ms after closeDrawers is called, with the same flags as
                    // My Books but always on the purchased tab.
                    drawerLayout.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            MyProjectsFragment.jumpPending = true;
                            Intent intent = new Intent(activity, WDMyProjectsActivity.class);
                            intent.putExtra("subjump", "purchased");
                            intent.putExtra("fromWhere", "myorders");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right,
                                    R.anim.no_animation);
                            if (!(activity instanceof BaseStartActivity)) {
                                activity.finish();
                            }
                        }
                    }, 300);

                }
                break;

            case R.id.menu_inviteearn_layout:// Invite & Earn layout
                // to invite & earn page
                if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {

                    if (drawerLayout != null) {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (inviteFriendsFragment == null) {
                                    inviteFriendsFragment = InviteAndEarnFragment
                                            .newInstacne();
                                }
                                showFragment(inviteFriendsFragment);
                                changeTitle(R.string.INVITE_FRIENDS);
                            }
                        }, 300);

                    }
                }
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void showFragment(Fragment fg) {
        super.showFragment(fg);
        // Compares the current fragment after super.showFragment runs: the cart flag and container
        // are on only when it is the home fragment.
        if (curFragment != homeFragment) {
            HomeFragment.cartEnabled = false;
            setCartContainerVisible(false);
        } else {
            HomeFragment.cartEnabled = true;
            setCartContainerVisible(true);
        }

    }

    private void setCartContainerVisible(boolean enable) {
        // The container is looked up in the host activity; if it is absent, nothing changes.
        FrameLayout frameLayout = (FrameLayout) activity.findViewById(R.id.cart_container);
        if (frameLayout != null) {
            if (enable) {
                frameLayout.setVisibility(View.VISIBLE);
            } else {
                frameLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void backToHomeFragment() {
        // Returns early if home is already current, so none of the reset below runs.
        if (curFragment == homeFragment) {
            return;
        }
        // Leaving the projects page sets the cart flag from whether the book list action mode is
        // active, and hides the continue-in-progress prompt.
        if (curFragment instanceof MyProjectsFragment) {
            HomeFragment.cartEnabled = !MyProjectsBookListFragment.actionModeActive;
            homeFragment.hideContinueInProgressBook();
        }
        // The back press runs first; any entries left on the back stack are then popped below.
        activity.onBackPressed();
        if (activity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
            // popBackStack with null and INCLUSIVE pops every entry, and
            // executePendingTransactions applies it at once, so the count the loop checks usually
            // drops to zero after one pass. A failure is printed and the loop continues.
            for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
                try {
                    activity.getSupportFragmentManager().popBackStack(null,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    activity.getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (homeFragment != null) {
            // Home is shown only when the back stack is empty and the fragment is still attached.
            if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0
                    && homeFragment.isAdded()) {
                activity.getSupportFragmentManager().beginTransaction().show(homeFragment)
                        .commit();
                homeFragment.hideContinueInProgressBook();
            }
        }
        // Whatever path was taken, the state ends on home: the cart is enabled, the title is
        // cleared through id 0, and the item highlight is set to HomeFragment.
        curFragment = homeFragment;
        HomeFragment.cartEnabled = true;
        homeFragment.cartVisibleOrGone(activity);
        changeTitle(0);
        changeItemBgState(HomeFragment.class.getName());
    }
}
