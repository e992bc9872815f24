/*
 * Base activity that gives each subclass a side navigation drawer and a custom action bar.
 * onCreate sets up the status bar, has the subclass inflate its layout, then refreshActionBar
 * finds the branding, subtitle and notice views, and initSlidingMenu wires the DrawerLayout, the
 * drawer menu view and a toggle whose callbacks feed the overridable onDrawerOpen, onDrawerClosed
 * and onDrawerSlid hooks. Two local broadcast receivers keep the drawer current: the
 * remaining-count one is registered from onCreate to onDestroy, and the upgrade-cover one from
 * onStart to onStop. forceRefreshUI relabels the drawer's views from CountryLocale, and
 * onOptionsItemSelected routes menu ids to screens, logout or NavigationHelper.
 */
package com.zalrolix.wrenda;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.SweepstakesDrawerHelper;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.DeveloperToolsListener;
import com.zalrolix.wrenda.tools.PermissionHelper;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.SettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.view.SpringBoardItemView;
import com.zalrolix.wrenda.workflow.pages.tellafriend.FBYInviteAndEarnActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must inflate their layout and supply the two home-navigation methods; everything else
 * here assumes that layout contains the drawer, menu and navigation views looked up below.
 */
public abstract class FBYDrawerBaseActivity extends FBYActivity
{
	static private final String logTag = FBYDrawerBaseActivity.class.getSimpleName();

    /**
     * Static, so one counter is shared by every drawer activity; the remaining-count receiver
     * raises it on each failed account refresh it retries and resets it to 0 on success.
     */
    public static int accountRetryCount = 0;

    /**
     * Created lazily by StartRestoreOrderDialog and reused on later calls.
     */
    protected ProgressDialog progressDialog;

    /**
     * Assigned in initSlidingMenu; release sets drawerLayout and drawerMenu back to null, which is
     * why several methods check them before use.
     */
    protected DrawerLayout drawerLayout = null;
	protected BaseDrawerMenuScrollView drawerMenu = null;
	protected NavigationView navigationView =null;

	protected ActionBarDrawerToggle drawerToggle = null;
	/**
	 * These are filled in by refreshActionBar only when a support action bar exists; setTitle
	 * reads brandingImage and subtitleView.
	 */
	protected ImageView drawerIcon = null;
	protected ImageView brandingImage = null;
	protected TextView subtitleView = null;
	protected Button drawerButton = null;
	/**
	 * When true, the "continue" menu item shows the restore-order progress dialog instead of
	 * opening saved photo books.
	 */
	protected boolean needRestoreOrder = false;
    /**
     * Read by the menu key handler; only setDrawerEnabled changes it, and only once the drawer
     * views exist.
     */
    private boolean drawerEnabled = true;

    /**
     * Notice badges looked up in refreshActionBar; they stay null when there is no action bar, so
     * each visibility setter below checks for null.
     */
    private ImageView holidayNotice;
    private ImageView freePrintsNotice;
	private ImageView photoTilesNotice;
	private ImageView freePrintCardNotice;
	private ImageView inkNotice;
	private ImageView giftNotice;
	private ImageView myDealsNotice;
    private ImageView iconAccountNotice;

    /**
     * Called from onCreate before any findViewById, so the layout must contain every view id the
     * base class looks up.
     */
    protected abstract void setContentView();

	protected FBYDrawerBaseActivity()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags are set before the content is created.
		configureStatusBar();
		super.onCreate(savedInstanceState);
		// The layout has to exist before refreshActionBar and initSlidingMenu search it for views.
		setContentView();
		refreshActionBar(true);
		initSlidingMenu();
		// Stays registered while the activity is stopped; onDestroy is the matching unregister.
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshRemainCountReceiver, new IntentFilter("refresh_remain_count"));
	}

	private void configureStatusBar() {
		Window window = getWindow();
		// Lets the layout extend under the status bar while keeping insets stable, so the
		// transparent bar shows the content behind it.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		// setStatusBarColor only takes effect when the translucent-status flag is cleared and the
		// window draws the system bar background.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.transparent));
	}

	@Override
	public void setTitle(CharSequence title)
	{
		try {
			// Null or empty shows the branding image and hides the subtitle as INVISIBLE, keeping
			// its space; any other title hides the branding as GONE and shows the text.
			if (title == null || title.equals("")) {
				brandingImage.setVisibility(View.VISIBLE);
				subtitleView.setVisibility(View.INVISIBLE);
			} else {
				brandingImage.setVisibility(View.GONE);
				subtitleView.setText(title);
				subtitleView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refreshActionBar(boolean titleImage)
	{
		// A design photo book activity in back or OK mode configures its own bar and returns
		// early, so the view lookups below are skipped; back takes precedence over OK.
		if (this instanceof WDDesignPhotoBookActivity)
		{
			if (((WDDesignPhotoBookActivity)this).isNeedShowBack())
			{
				((WDDesignPhotoBookActivity)this).showHomeAsUp();
				return;
			}
		}
		if (this instanceof WDDesignPhotoBookActivity) {
			if (((WDDesignPhotoBookActivity)this).isNeedShowOK()) {
				((WDDesignPhotoBookActivity)this).showHomeAsOK();
				return;
			}
		}

		// Without a support action bar only invalidateOptionsMenu below runs, and the branding,
		// subtitle and notice fields stay as they were.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			drawerIcon = (ImageView) findViewById(R.id.drawer_icon);
			drawerIcon.setVisibility(View.VISIBLE);
			// This masked call clears the show-home flag just set, so the net result is a custom
			// view with the drawer icon and no home icon.
			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
			findViewById(R.id.welcome_drawer_layout).setVisibility(View.VISIBLE);
			brandingImage =  (ImageView) findViewById(R.id.welcome_action_bar_branding);
			subtitleView =  (TextView) findViewById(R.id.home_subtitle);

			// true shows the branding image and false the subtitle, the same choice setTitle later
			// makes from the title text.
			if (titleImage) {
				brandingImage.setVisibility(View.VISIBLE);
				subtitleView.setVisibility(View.GONE);
			} else {
				brandingImage.setVisibility(View.GONE);
				subtitleView.setVisibility(View.VISIBLE);
			}
			holidayNotice = (ImageView) findViewById(R.id.holidaycard_notice);
			freePrintsNotice = (ImageView) findViewById(R.id.freeprints_notice);
			photoTilesNotice = (ImageView) findViewById(R.id.photo_tiles_notice);
			freePrintCardNotice = (ImageView) findViewById(R.id.freeprint_card_notice);
			giftNotice = (ImageView) findViewById(R.id.freeprint_gift_notice);
			myDealsNotice = (ImageView) findViewById(R.id.mydeals_notice);
			inkNotice = (ImageView) findViewById(R.id.freeprint_ink_notice);
		}
		// Runs on every path that reaches here so the options menu is rebuilt for the new bar
		// state.
		invalidateOptionsMenu();
	}

	/**
	 * On success the shared retry counter is reset and the drawer's count controls refresh. On
	 * failure a retry starts only for a logged-in account with no update already running, and only
	 * while the counter is below 2: the first failure retries with count 1, the second with count
	 * 2, and a third does nothing until a success resets it.
	 */
	private final BroadcastReceiver refreshRemainCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGetAccountInfoSuccessfully = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);
            Logger.debug("remaincount", "mRefreshRemainCountReceiver--->isGetAccountInfoSuccessfully = " + isGetAccountInfoSuccessfully);
            if (isGetAccountInfoSuccessfully) {
                FBYDrawerBaseActivity.accountRetryCount = 0;
                drawerMenu.updateRemainCountsCtrls();
            } else {
                if(!Account.hasLogin()) {
                    return;
                }
                if(Account.isDoingUpdate) {
                    return;
                }
                if(accountRetryCount<2){
                    accountRetryCount += 1;
                    drawerMenu.updateAccountInfoAsync();
                }
            }
        }
    };

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so upgrade-cover refreshes are received only while the activity is
		// visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(upgradeCoverReceiver
				, new IntentFilter("action.refresh_8x11_sale"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeCoverReceiver);
	}

	@Override
	protected void onNavBarStateChanged(boolean isShow) {
		// A change in navigation bar visibility changes the room available, so the home fragment,
		// if the drawer has one, redraws.
		if (getHomeViewFragment() != null) {
			getHomeViewFragment().doUIRefresh();
		}
	}

	protected void initSlidingMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerMenu = (BaseDrawerMenuScrollView) findViewById(R.id.drawer_menu);
		// A title the drawer menu sets becomes the activity's title.
		drawerMenu.setTitleChangeListener( title-> {
			FBYDrawerBaseActivity.this.applyTitle(title);
		});

		// The menu gets the DrawerLayout it lives in.
		drawerMenu.setDrawerLayout(drawerLayout);

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		// Draws the shadow image along the start edge, where the drawer slides in.
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// The anonymous toggle only forwards drawer events to the activity's hooks, so subclasses
		// override those hooks rather than replacing the toggle.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				FBYDrawerBaseActivity.this.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View view) {
				FBYDrawerBaseActivity.this.onDrawerOpen(view);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				FBYDrawerBaseActivity.this.onDrawerSlid(drawerView, slideOffset);
			}
		};
		// Installs the toggle as the drawer listener and starts with every drawer closed.
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.closeDrawers();

		drawerButton = (Button) findViewById(R.id.welcome_drawer_button);
		// Not every layout has this button, so the click handler is attached only when it exists.
		if (drawerButton != null) {
			drawerButton.setOnClickListener( v-> FBYDrawerBaseActivity.this.toggleDrawer(v) );
		}
	}

	/**
	 * Goes through setTitle so a subclass override of setTitle also sees drawer titles.
	 */
	private void applyTitle(String title) {
		FBYDrawerBaseActivity.this.setTitle(title);
	}

	/**
	 * Opens or closes the drawer according to whether the navigation view is currently shown;
	 * opening also scrolls the menu back to the top.
	 */
	private void toggleDrawer(View view) {
		if(drawerLayout.isDrawerOpen(navigationView)) {
			drawerLayout.closeDrawers();
			drawerMenu.isCurrentHome();
		} else {
			drawerMenu.isCurrentHome();
			drawerLayout.openDrawer(navigationView);
			drawerMenu.scrollTo(0, 0);
		}
	}

	/**
	 * Empty hook for subclasses; DrawerLayout reports slideOffset from 0 when closed to 1 when
	 * fully open.
	 */
	protected void onDrawerSlid(View drawerView, float slideOffset) {

	}

	/**
	 * Tells the menu it opened, flags the drawer as open for the sweepstakes helper, rebuilds the
	 * options menu and sends two tracking events.
	 */
	protected void onDrawerOpen(View drawerView) {
		drawerMenu.onDrawerOpen();
		SweepstakesDrawerHelper.INSTANCE.setDrawerOpened(true);
		invalidateOptionsMenu();

		// The tracker gets a hash of the account email, or an empty label when there is no email.
		String emailHash = "";
		if (!TextUtils.isEmpty(Account.getEmail()))
			emailHash = HashUtils.getStringHash(Account.getEmail());
		FreePrintsApi.getsInstance().trackCustomEvent("click_drawer", "", null);
		TrackerHelper.sendEvent(FBYDrawerBaseActivity.this,
				"Left Drawer", "Open", emailHash, 1L, false);
	}

	protected void onDrawerClosed(View view) {
		// drawerMenu may already be null after release.
		if (drawerMenu != null) {
			drawerMenu.onDrawerClose();
		}
		SweepstakesDrawerHelper.INSTANCE.setDrawerOpened(false);
		invalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The drawer and the server label are refreshed every time the activity returns to the
		// foreground.
		drawerMenu.refreshDrawer();
		refreshServerKindTextView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilds the drawer for the new configuration, since this activity handles the change
		// itself instead of being recreated.
		drawerMenu.refreshDrawer();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logger.debug(logTag, "onDestroy: ");
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshRemainCountReceiver);
	}

	@Override
	protected void release()
	{
		// Destroys the drawer menu and drops the view references; after this the null checks in
		// onDrawerClosed, forceRefreshUI, getHomeViewFragment and the upgrade-cover receiver make
		// those calls do nothing.
		if (drawerMenu != null)
		{
			drawerMenu.destory();
			drawerMenu = null;
		}
		drawerLayout = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) { 
		// The menu key toggles the drawer when it is enabled and is consumed either way, so the
		// system never handles it.
		case KeyEvent.KEYCODE_MENU:
			if (drawerEnabled) {
				if (drawerLayout.isDrawerOpen(navigationView)) {
					drawerLayout.closeDrawers();
				} else {
					drawerLayout.openDrawer(navigationView);
				}
			}
			return true;

		case KeyEvent.KEYCODE_BACK:
			// Back goes to home when the drawer menu is not already on home; on home it falls
			// through to the default handling.
			if (!drawerMenu.isCurrentHome()) {
				backToHome();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Some branches compare the item id with string resource ids, so those menu items have to
		// be created with those values as their ids.
		if  (item.getItemId() == android.R.id.home) {
			return super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.string.navigate_share) {
			Intent intent = new Intent(this, FBYInviteAndEarnActivity.class);
			intent.setAction("DRAWER");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else if (item.getItemId() == R.id.navigate_next) {
			// navigate_next is forwarded only to a settings fragment shown in the drawer; any
			// other case uses the default handling.
			if (drawerMenu.getCurFragment() != null && drawerMenu.getCurFragment() instanceof SettingsFragment) {
				drawerMenu.getCurFragment().onOptionsItemSelected(item);
			} else {
				return super.onOptionsItemSelected(item);
			}
		} else if (item.getItemId() == R.string.BTN_BEGIN) {
			HomeFragment.startSelectPhoto(this);
		} else if (item.getItemId() == R.string.commmon_continue) {
			// With no pending restore, the saved photo book count picks the target: 3 books open
			// the project list, 1 book is loaded and opened in the designer, and 0 books do
			// nothing while the item still counts as handled.
			if (needRestoreOrder) {
				StartRestoreOrderDialog();
			} else {

				List<PhotoBookManager.PhotoBookSummary> photoBooks = PhotoBookManager.getInstance().allPhotoBooks();
				if (photoBooks.size() > 1) {
					Intent intent = new Intent(this, WDMyProjectsActivity.class);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					// Both photo book paths finish this activity after starting the next one.
					finish();
				} else if (photoBooks.size() == 1) {
					PhotoBookManager.PhotoBookSummary book = photoBooks.get(0);
					PhotoBookManager.getInstance().loadCurrentPhotoBook(book.uuid);

					Intent intent = new Intent(this, WDDesignPhotoBookActivity.class);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
					finish();
				}
			}
		} else if (item.getItemId() == R.string.TXT_LOG_OUT) {
			// Logout reloads the listed data sets, empties the print cart, hides the drawer's
			// account section and returns home.
			Account.logoutByUser();
			List<String> listIds = new ArrayList<>();
			listIds.add("ab");
			listIds.add("register");
			listIds.add("preferences");
			MultiDataLoader.getInstance().getMultiDataAsync(true, false, listIds, null);
			PrintCart.getInstance().ClearCartItems(PrintCart.CartClearMode.Default);
			drawerMenu.setAccountInfoVisibility(false);
			backToHome();
		} else {
			// Every other id is handled by NavigationHelper, which returns the result.
			return NavigationHelper.CommangMenuOperation(this, this, 0, item);
		}

		return true;
	}

	/**
	 * Relabels the drawer and home views from CountryLocale after a locale or data change; every
	 * step sits in one try block, so one failed lookup or cast stops the remaining relabels and is
	 * only printed.
	 */
	@Override
	public void forceRefreshUI() {
		super.forceRefreshUI();
		try {
			// Runs once per region fetch: the flag is cleared before leaving settings, so the next
			// refresh does not repeat it.
			if (this instanceof StartActivity
					&& CountryManager.sharedManager().regionFetched) {
				CountryManager.sharedManager().regionFetched = false;
				backToHomeFromSettings();
			}
			if (drawerMenu != null) {
				drawerMenu.refreshDrawer();
			}
			if( findViewById(R.id.sliding_menu_home) != null) {
				((TextView)findViewById(R.id.sliding_menu_home)).setText(CountryLocale.getString(R.string.TXT_HOME));
			}
			// Logged-in users get a greeting with their first name; others get the generic welcome
			// text.
			if (Account.hasLogin()) {
					if( findViewById(R.id.menu_welcome_title) != null) {
						((TextView)findViewById(R.id.menu_welcome_title)).setText(String.format(CountryLocale.getString(R.string.MENU_HI), Account.getAccountFirstName()));
					}
			} else {
					if( findViewById(R.id.menu_welcome_title) != null) {
						((TextView)findViewById(R.id.menu_welcome_title)).setText(CountryLocale.getString(R.string.MENU_WELCOME));
					}
			}
			if (findViewById(R.id.remaining_title) != null) {
				((TextView)findViewById(R.id.remaining_title)).setText(CountryLocale.getString(R.string.remain_this_month));
			}
			if (findViewById(R.id.sliding_menu_mug) != null) {
				((TextView)findViewById(R.id.sliding_menu_mug)).setText(CountryLocale.getString(R.string.TXT_FREE_PHOTO_MUG));
			}
			if (findViewById(R.id.sliding_menu_holidaycart) != null) {
				((TextView)findViewById(R.id.sliding_menu_holidaycart)).setText(CountryLocale.getString(R.string.TXT_RESTORE_HOLIDAY_CART));
			}
			if (findViewById(R.id.sliding_menu_reward) != null) {
				((TextView)findViewById(R.id.sliding_menu_reward)).setText(CountryLocale.getString(R.string.TXT_MY_REWARDS));
			}
			if (findViewById(R.id.sliding_menu_inviteearn) != null) {
				((TextView)findViewById(R.id.sliding_menu_inviteearn)).setText(CountryLocale.getString(R.string.TXT_TITLE_INVITE_AND_EARN));
			}
			if (findViewById(R.id.sliding_menu_mybooks) != null) {
				((TextView)findViewById(R.id.sliding_menu_mybooks)).setText(CountryLocale.getString(R.string.TXT_MY_BOOKS_DRAWER));
			}
			if (findViewById(R.id.sliding_menu_mydeals) != null) {
				((TextView)findViewById(R.id.sliding_menu_mydeals)).setText(CountryLocale.getString(R.string.MY_DEALS_TITLE));
			}
			if (findViewById(R.id.sliding_menu_welcome) != null) {
				((TextView)findViewById(R.id.sliding_menu_welcome)).setText(CountryLocale.getString(R.string.Welcome));
			}
			if (findViewById(R.id.sliding_menu_accountsettings) != null) {
				((TextView)findViewById(R.id.sliding_menu_accountsettings)).setText(CountryLocale.getString(R.string.account_settings));
			}

			if (findViewById(R.id.sliding_menu_sign_photaffection) != null) {
				((TextView)findViewById(R.id.sliding_menu_sign_photaffection)).setText(CountryLocale.getString(R.string.str_log_in));
			}
			if (findViewById(R.id.sliding_menu_faqs) != null) {
				((TextView)findViewById(R.id.sliding_menu_faqs)).setText(CountryLocale.getString(R.string.FAQs));
			}
			if( findViewById(R.id.sliding_menu_feedbacksupport) != null) {
				((TextView)findViewById(R.id.sliding_menu_feedbacksupport)).setText(CountryLocale.getString(R.string.contact_us));
			}
			if (findViewById(R.id.sliding_menu_writereview) != null) {
				((TextView)findViewById(R.id.sliding_menu_writereview)).setText(CountryLocale.getString(R.string.TXT_WRITE_REVIEW));
			}
			if (findViewById(R.id.sliding_menu_imprint) != null) {
				((TextView)findViewById(R.id.sliding_menu_imprint)).setText(CountryLocale.getString(R.string.TXT_IMPRINT));
			}
			if (findViewById(R.id.sliding_menu_settings) != null) {
				((TextView)findViewById(R.id.sliding_menu_settings)).setText(CountryLocale.getString(R.string.TXT_SETTINGS));
			}

			if (findViewById(R.id.sliding_menu_shoppingcart) != null) {
				((Button)findViewById(R.id.sliding_menu_shoppingcart)).setText(CountryLocale.getString(R.string.shopping_cart));
			}
			if (findViewById(R.id.welcome_home_loginout_txt) != null) {
				((Button)findViewById(R.id.welcome_home_loginout_txt)).setText(CountryLocale.getString(R.string.signout_alnoro));
			}
			if (findViewById(R.id.sliding_menu_share) != null) {
				((TextView)findViewById(R.id.sliding_menu_share)).setText(CountryLocale.getString(R.string.navigate_share));
			}
			
			// Auto-size is switched off before the new text is set. For French and Polish a
			// uniform range of 5 to 18 dip in 1-dip steps is applied right away; for other
			// languages the posted task turns on default uniform auto-size after the view has been
			// laid out.
			if( findViewById(R.id.welcome_home_logo_text) != null) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView)findViewById(R.id.welcome_home_logo_text), TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                ((TextView)findViewById(R.id.welcome_home_logo_text)).setText(CountryLocale.getString(R.string.TXT_FREE_PHOTOBOOK));

                if (CountryLocale.isLaunguageFR() || CountryLocale.isLaunguagePL())
                {

                    // The cast requires this view to be an AppCompatTextView; otherwise the
                    // exception is caught by the outer handler.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((AppCompatTextView) findViewById(R.id.welcome_home_logo_text), 5, 18, 1,
                            TypedValue.COMPLEX_UNIT_DIP);
				}
                ((TextView)findViewById(R.id.welcome_home_logo_text)).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!(CountryLocale.isLaunguageFR() || CountryLocale.isLaunguagePL()))
                            TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView)findViewById(R.id.welcome_home_logo_text), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    }
                });
			}

			if( findViewById(R.id.sliding_menu_productinfo_txt) != null) {
				((TextView)findViewById(R.id.sliding_menu_productinfo_txt)).setText(CountryLocale.getString(R.string.product_info));
			}

			if( findViewById(R.id.sliding_menu_orderhistory) != null) {
				((TextView)findViewById(R.id.sliding_menu_orderhistory)).setText(CountryLocale.getString(R.string.TXT_MY_ORDERS));
			}

			if( findViewById(R.id.remaining_title_pb) != null) {
			    // Same pattern as the logo text: auto-size off, fixed 17 dip with the new text,
			    // then uniform auto-size posted to run after layout.
			    TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView)findViewById(R.id.remaining_title_pb),TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
				((TextView)findViewById(R.id.remaining_title_pb)).setText(CountryLocale.getString(R.string.remain_this_month));
				((TextView)findViewById(R.id.remaining_title_pb)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,17f);
				((TextView)findViewById(R.id.remaining_title_pb)).post(new Runnable() {
					@Override
					public void run() {
						TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView)findViewById(R.id.remaining_title_pb), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
					}
				});

			}

			// Each springboard item gets the localized "new" label.
			if( findViewById(R.id.SpringBoardItemView_fc) != null) {
				((SpringBoardItemView)findViewById(R.id.SpringBoardItemView_fc)).updateItemViewWithNewText(CountryLocale.getString(R.string.TXT_NEW));
			}

			if( findViewById(R.id.SpringBoardItemView_pt) != null) {
				((SpringBoardItemView)findViewById(R.id.SpringBoardItemView_pt)).updateItemViewWithNewText(CountryLocale.getString(R.string.TXT_NEW));
			}
			if( findViewById(R.id.SpringBoardItemView_fp) != null) {
				((SpringBoardItemView)findViewById(R.id.SpringBoardItemView_fp)).updateItemViewWithNewText(CountryLocale.getString(R.string.TXT_NEW));
			}

			if( findViewById(R.id.SpringBoardItemView_ink) != null) {
				((SpringBoardItemView)findViewById(R.id.SpringBoardItemView_ink)).updateItemViewWithNewText(CountryLocale.getString(R.string.TXT_NEW));
			}
			// Menu titles are localized too, so the options menu is rebuilt after relabelling.
			invalidateOptionsMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a non-cancelable loading dialog for order history; nothing in this class dismisses it.
	 */
	protected void StartRestoreOrderDialog() {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.TXT_LOADING);
		progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	
	public void closeDrawer() {
		 // Does nothing when the drawer views are missing, for example after release, or when the
		 // drawer is already closed.
		 if (drawerLayout != null && navigationView != null && drawerLayout.isDrawerOpen(navigationView)) {
			 drawerLayout.closeDrawers();
		 }
	}

	public abstract void backToHome();
	
	public abstract void backToHomeFromSettings();

    /**
     * Locking closed blocks swiping and, through drawerEnabled, the menu key; before the drawer
     * views exist the call changes nothing, not even the flag.
     */
    public void setDrawerEnabled(boolean enabled) {
        if ((drawerLayout != null) && (navigationView != null)) {
            drawerEnabled = enabled;
            drawerLayout.setDrawerLockMode(drawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED
                                                         : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                                           navigationView);
        }
    }

	/**
	 * Returns null when the drawer menu is missing or has been released.
	 */
	public HomeActions getHomeViewFragment() {
		if (drawerMenu != null) {
			return drawerMenu.getHomeFragment();
		}
		return null;
	}

    public void refreshServerKindTextView() {
		try{
			TextView serverKindText = (TextView) findViewById(R.id.server_kind_text);
			if(serverKindText != null) {
				// The server label is hidden on LIVE; any other server kind shows its enum name as
				// a visible marker.
				if (Preference.serverKind() == ServerKind.LIVE) {
					serverKindText.setVisibility(View.GONE);
				} else {
					serverKindText.setText(Preference.serverKind().name());
					serverKindText.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 with granted permissions opens the developer tools; other results
		// pass only to the superclass.
		final int SECRET_LAB_REQUEST = 1;
		if (requestCode == SECRET_LAB_REQUEST && PermissionHelper.getInstance().verifyPermission(grantResults))
		{
			new DeveloperToolsListener(this).requestResultHavePermission().gotoSecretLab();
		}

	}

	public ImageView getIconAccountNotice() {
		return iconAccountNotice;
	}

	/**
	 * Each notice setter maps true to VISIBLE and false to GONE, and does nothing when
	 * refreshActionBar did not find the view.
	 */
	public void setFreePrintsNoticeVisibility(boolean isShow)
	{
		if (freePrintsNotice != null)
		{
			freePrintsNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void setPhotoTileNoticeVisibility(boolean isShow)
	{
		if (photoTilesNotice != null)
		{
			photoTilesNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void setFreePrintCartdNoticeVisibility(boolean isShow)
	{
		if (freePrintCardNotice != null)
		{
			freePrintCardNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void setInkNoticeVisibility(boolean isShow)
	{
		if (inkNotice != null)
		{
			inkNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void setGiftNoticeVisibility(boolean isShow) {
		if (giftNotice != null) {
			giftNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void setMyDealsVisibility(boolean isShow) {
		if (myDealsNotice != null) {
			myDealsNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

	public void setHolidayNoticeVisibility(boolean isShow) {
		if (holidayNotice != null) {
			holidayNotice.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Refreshes the drawer's upgrade-cover display on each broadcast, skipping it once release has
     * cleared the menu.
     */
    private final BroadcastReceiver upgradeCoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (drawerMenu != null) {
                drawerMenu.updateUpgradeCover();
            }
        }
    };

}
