/*
 * Implements a navigation drawer menu that can only be built inside a drawer-based activity.
 * Construction inflates the menu layout, looks up its rows, wires a click handler for each row and
 * installs a home fragment in the activity's root layout. Most row clicks close the drawer and
 * then, after a short posted delay, either start another activity or put a page fragment over home
 * through showFragment. showFragment, replaceFragment and backToHomeFragment share curFragment,
 * homeFragment and the static HomeFragment.cartEnabled flag, and together they decide whether the
 * cart container is shown. setDrawerLayout should be called before any row is clicked, because
 * most handlers use the drawer layout without a null check.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rating.dialog.RateFeedbackDialog;
import com.google.android.material.navigation.NavigationView;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.StyleableResources;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.HomeActions;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.home.ContactUsFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsFragment;
import com.zalrolix.wrenda.workflow.pages.home.SettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsBookListFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.InviteAndEarnFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class DrawMenuScrollView extends BaseDrawerMenuScrollView {

	private static final String TAG = DrawMenuScrollView.class.getSimpleName();
	/**
	 * Null until setDrawerLayout is called; the row handlers call closeDrawers and postDelayed on
	 * it.
	 */
	private DrawerLayout drawerLayout = null;
	private LinearLayout homeMenu = null;
	private LinearLayout signInMenu = null;
	private TextView accountLabel = null;
	
	private LinearLayout myBooksMenu = null;
	private LinearLayout productInfoMenu = null;
	private LinearLayout faqsMenu = null;
	private LinearLayout feedbackMenu = null;
	private LinearLayout shareMenu = null;
	private LinearLayout earnBonusMenu = null;
	private LinearLayout writeReviewMenu = null;
	private LinearLayout policyMenu = null;
	private LinearLayout imprintMenu = null;
	private LinearLayout settingsMenu = null;
	private LinearLayout myOrdersMenu = null;
	private Button accountButton = null;

	/**
	 * Page fragments are created on the first click and reused on later clicks, except
	 * privacyTermsFragment, which the FAQ and policy rows rebuild on every click.
	 */
	private MyProjectsFragment myProjectsFragment = null;
	private AccountSettingsFragment accountSettingsFragment = null;
	private WebViewFragment webFragment = null;
	private ContactUsFragment contactUsFragment = null;
	private PrivacyTermsFragment privacyTermsFragment = null;
	private WebViewFragment imprintFragment = null;
	private InviteAndEarnFragment inviteFragment = null;
	private SettingsFragment settingsFragment = null;
	private List<Fragment> fragments = new ArrayList<Fragment>();

	/**
	 * Both constructors go through initView, which throws IllegalArgumentException when the
	 * context is null or is not an FBYActivity, so this view can only be inflated from such an
	 * activity.
	 */
	public DrawMenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public DrawMenuScrollView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	@Override
	public void setDrawerLayout(DrawerLayout drawerLayout) {
		this.drawerLayout = drawerLayout;
	}

	@Override
	public Fragment getCurFragment() {
		return curFragment;
	}

	@Override
	public void setCurFragment(Fragment curFragment) {
		this.curFragment = curFragment;
	}

	@Override
	public boolean isCurrentHome(){
		// Reference comparison, so it is true only while the exact instance held in homeFragment
		// is the current page.
		return curFragment == homeFragment; 
	}
	
	@Override
	public HomeActions getHomeFragment() {
		return homeFragment;
	}

	public void setHomeFragment(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	protected void initView(Context context, AttributeSet attrs, int defStyle) {
		if(context == null){
			throw new IllegalArgumentException();
		}
		if(!(context instanceof FBYActivity)){
			throw new IllegalArgumentException();
		}
		if(attrs != null){
			// Attribute index 1 gives titleEnabled (default true) and index 0 gives rootLayoutId
			// (default R.id.root_layout); the array is recycled in finally even if a read throws.
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.DrawMenuStyleable.DrawMenuScrollView, defStyle, 0);
			try {
				titleEnabled = a.getBoolean(1, true);
				rootLayoutId = a.getInteger(0, R.id.root_layout);
			} finally {
				a.recycle();
			}
		}
		this.activity = (FBYDrawerBaseActivity)context;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dm_scroll_view, this);
		// Must run before refreshDrawer, which reads the row fields and dereferences signInMenu.
		findViewById();
		refreshDrawer();

		this.homeFragment = new HomeFragment();

		// With a title, home replaces whatever is in the root layout and becomes current. Without
		// one, home is added but hidden and curFragment is left unchanged.
		if (titleEnabled) {
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, homeFragment).commit();
			curFragment = homeFragment;
		} else {
			activity.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, homeFragment).hide(homeFragment).commit();
		}
		// Sizes the drawer after the first layout pass, when layout params and the parent are
		// known.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				DisplayMetrics dm = CommonUtils.getDisplayMetrics(activity);
				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;
				// The width is a fraction of the shorter screen side. A 1080x1920 phone gets
				// 1080/3 = 360 px, and the same phone in landscape (1920x1080) also gets 360. A
				// 1600x2560 tablet gets 1600/4 = 400.
				int scale = isTablet() ? 4 : 3;
				int newWidth = screenWidth / scale;
				if (screenWidth > screenHeight)
					newWidth = screenHeight / scale;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
				if (params != null) {
					params.width = newWidth;
				}
				setLayoutParams(params);
				// When hosted in a NavigationView, the parent must get the same width, or the
				// drawer panel keeps its own width around the narrower menu.
				if (getParent() != null && getParent() instanceof NavigationView) {
					DrawerLayout.LayoutParams lp = (androidx.drawerlayout.widget.DrawerLayout.LayoutParams) ((NavigationView) getParent()).getLayoutParams();
					lp.width = newWidth;
					((NavigationView) getParent()).setLayoutParams(lp);
				}
				ViewTreeObserver obs = getViewTreeObserver();
				// Removing the listener makes the resize happen once; otherwise each
				// setLayoutParams would trigger another layout pass and call it again.
				obs.removeOnGlobalLayoutListener(this);
			}
		});
	}

	/**
	 * Visibility rules: My books shows when logged in or when at least one local book exists; My
	 * orders and Earn bonus need a login.
	 */
	private void updateMenuVisibility()
	{
		// check if there is any book found in local
		boolean libalBookExists = false;
		// A null book list is treated the same as an empty one.
		if (PhotoBookManager.getInstance().allPhotoBooks() != null) {
			List<PhotoBookManager.PhotoBookSummary> books = PhotoBookManager.getInstance().allPhotoBooks();
			if (books.size() > 0)
				libalBookExists = true;
		}
		boolean hasLastOrder = !TextUtils.isEmpty(Account.getLastOrderNo());
		if(myBooksMenu != null){
			if(!Account.hasLogin() && !libalBookExists)
				myBooksMenu.setVisibility(View.GONE);
			else
				myBooksMenu.setVisibility(View.VISIBLE);
		}
		
		if(myOrdersMenu != null){
			// A login already makes myBooksMenu VISIBLE, so copying its visibility shows My orders
			// whenever this condition holds.
			if(Account.hasLogin() && (libalBookExists || hasLastOrder))
				myOrdersMenu.setVisibility(myBooksMenu.getVisibility());
			else
				myOrdersMenu.setVisibility(View.GONE);
		}
		
		if(earnBonusMenu != null){
			if(Account.hasLogin())
				earnBonusMenu.setVisibility(View.VISIBLE);
			else
				earnBonusMenu.setVisibility(View.GONE);
		}
	}
	
	private void setCartVisible(boolean visible)
	{
		// Looked up in the activity, not in this view; if the activity has no cart container,
		// nothing happens.
		FrameLayout cart = (FrameLayout) activity.findViewById(R.id.cart_container);
		if (cart != null) {
			if (visible)
				cart.setVisibility(View.VISIBLE);
			else
				cart.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void findViewById() {
		homeMenu = (LinearLayout) findViewById(R.id.sliding_menu_home);
		signInMenu = (LinearLayout) findViewById(R.id.sliding_menu_sign_photaffection);
		accountLabel = (TextView) findViewById(R.id.tv_sing_abt);
		myBooksMenu = (LinearLayout) findViewById(R.id.sliding_menu_mybooks);
		productInfoMenu = (LinearLayout) findViewById(R.id.sliding_menu_productinfo);
		faqsMenu = (LinearLayout) findViewById(R.id.sliding_menu_faqs);
		feedbackMenu = (LinearLayout) findViewById(R.id.sliding_menu_feedbacksupport);
		shareMenu = (LinearLayout) findViewById(R.id.sliding_menu_share);
		earnBonusMenu = (LinearLayout)findViewById(R.id.sliding_menu_earn_bonus) ;
		writeReviewMenu = (LinearLayout) findViewById(R.id.sliding_menu_writereview);
		policyMenu = (LinearLayout) findViewById(R.id.sliding_menu_policyterms);
		imprintMenu = (LinearLayout) findViewById(R.id.sliding_menu_imprint);
		settingsMenu = (LinearLayout) findViewById(R.id.sliding_menu_settings);
		myOrdersMenu = (LinearLayout) findViewById(R.id.sliding_menu_myorders);
		// tablet set padding height
		if (isTablet()) {
			int paddingHeight = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
			signInMenu.setPadding(0, paddingHeight, 0, paddingHeight);
			homeMenu.setPadding(0, 0, 0, paddingHeight);
			myBooksMenu.setPadding(0, 0, 0, paddingHeight);
			productInfoMenu.setPadding(0, 0, 0, paddingHeight);
			faqsMenu.setPadding(0, 0, 0, paddingHeight);
			feedbackMenu.setPadding(0, 0, 0, paddingHeight);
			writeReviewMenu.setPadding(0, 0, 0, paddingHeight);
			policyMenu.setPadding(0, 0, 0, paddingHeight);
			imprintMenu.setPadding(0, 0, 0, paddingHeight);
			settingsMenu.setPadding(0, 0, 0, paddingHeight);

		   setImageViewSize(this);
		}
	}

	@Override
	public void showChangePasswordFragment(){
		if (accountSettingsFragment == null)
			accountSettingsFragment = AccountSettingsFragment.newInstacne(activity);
		showFragment(accountSettingsFragment);
	}
	
	/**
	 * Walks the view tree recursively and multiplies the width and height of each ImageView by
	 * 1.3, truncated back to int: 40 becomes 52 and 25 becomes 32. MATCH_PARENT (-1) and
	 * WRAP_CONTENT (-2) stay unchanged, since -1.3 and -2.6 truncate back to -1 and -2. A second
	 * call would scale the icons again.
	 */
	public void setImageViewSize(ViewGroup contanier){
		int count = contanier.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = contanier.getChildAt(i);
			if(view instanceof ViewGroup){
				setImageViewSize((ViewGroup)view);
			}else if( view instanceof ImageView){
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width *= 1.3f;
				params.height *=1.3f;
				view.setLayoutParams(params);
			}
		}
	}
	
	@Override
	public void refreshDrawer() {
		if (homeMenu != null)
			homeMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					homeMenu.setEnabled(false);
					if (DrawMenuScrollView.this.drawerLayout != null) {
						DrawMenuScrollView.this.drawerLayout.closeDrawers();
						// Going home waits 300 ms after the drawer starts closing; the hide and
						// cart updates below run immediately, before backToHome.
						DrawMenuScrollView.this.drawerLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								HomeFragment.cartEnabled = true;
								DrawMenuScrollView.this.activity.backToHome();
							}
						}, 300L);
					}
					homeMenu.setEnabled(true);
					homeFragment.hideContinueInProgressBook();
					homeFragment.cartVisibleOrGone(activity);
					
				}
			});

		if(null != signInMenu){
			// This empty listener is replaced by accountListener later in this method.
			signInMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		// In portrait the sign-in row is pushed below the status bar; in landscape its top margin
		// is zero.
		int statusBarHeight = CommonUtils.getStatusHeight(getContext());
		LinearLayout.LayoutParams layoutparams = (android.widget.LinearLayout.LayoutParams) signInMenu.getLayoutParams();
		if (!CommonUtils.isScreenLandScape(activity)) {
			layoutparams.topMargin = statusBarHeight;
		} else {
			layoutparams.topMargin = 0;
		}
		signInMenu.setLayoutParams(layoutparams);
		if (Account.hasLogin()) {
			setAccountInfoVisibility(true);
			if (null != accountButton) {
				accountButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}
		} else {
			setAccountInfoVisibility(false);
		}

		if(myBooksMenu != null){
			myBooksMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns without closing the drawer when the network check fails; the helper
					// shows its own alert.
					if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
						return;
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							
							MyProjectsFragment.jumpPending = true;
							Intent intent = new Intent(activity, WDMyProjectsActivity.class);
							
							//set show book varient
							List<PhotoBookManager.PhotoBookSummary> allbooks = PhotoBookManager.getInstance().allPhotoBooks();
							
							boolean hasNewPremadeBooks = PremadeBooksHelper.getInstance().hasNewPremadeBooks(); 
							boolean hasPremadeBooks = PremadeBooksHelper.getInstance().hasPremadeBooks();
							// Opens the premade-books tab when new premade books exist, or when
							// premade books exist and the local list is non-null and empty.
							// Otherwise it opens the in-progress tab. For example, with no new
							// premade books, premade books present and a null local list, the
							// result is "inprogress".
							if(hasNewPremadeBooks || (!hasNewPremadeBooks && hasPremadeBooks && allbooks != null && allbooks.size() <= 0))
								intent.putExtra("subjump", "freeprintsbooks");
							else
								intent.putExtra("subjump", "inprogress");
							
							intent.putExtra("show_premadebook_tab", hasPremadeBooks);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							// The current activity finishes unless it is a BaseStartActivity, so
							// the start screen stays underneath the projects screen.
							if(!(activity instanceof BaseStartActivity))
								activity.finish();

						}
					}, 300L);

				}
			});

		}

		if(myOrdersMenu != null){
			myOrdersMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							
							MyProjectsFragment.jumpPending = true;
							Intent intent = new Intent(activity, WDMyProjectsActivity.class);
							// Always opens the purchased tab.
							intent.putExtra("subjump", "purchased");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							if(!(activity instanceof BaseStartActivity))
								activity.finish();
						}
					}, 300L);
				}
			});
		}
		
		// Shared by the sign-in row. When logged in it opens account settings as a page; otherwise
		// it stores page number 1 under "CreateAccountSign_page_number" and opens email sign-in
		// after the drawer closes.
		OnClickListener accountListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				if (Account.hasLogin()) {
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (accountSettingsFragment == null)
								accountSettingsFragment = AccountSettingsFragment.newInstacne(getContext());
							showFragment(accountSettingsFragment);
							changeTitle(R.string.account_settings);
							activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						}
					}, 300L);
				} else {
					// not login
					SecurePreferenceManager.instance().putInt("CreateAccountSign_page_number", 1);
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							NavigationHelper.SignWithEmail(getContext(), activity);
						}
					}, 300L);
				}
				// Re-enabled right after the delayed work is posted, not after it runs.
				v.setEnabled(true);
			}
		};
		if(signInMenu!= null){
			signInMenu.setOnClickListener(accountListener);
		}
		
			// Unlike most rows, this one checks for a null drawer layout. It waits 200 ms before
			// closing the drawer and 300 ms more before starting the web page activity, about 500
			// ms in total.
			if(productInfoMenu != null){
				productInfoMenu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
							return;
						if(drawerLayout  == null){
							return;
						}
						drawerLayout.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								drawerLayout.closeDrawers();
								drawerLayout.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The static product page URL and its localized title go
										// to WebViewActivity in a bundle under "WebData" and
										// "Title".
										String url = Preference.urlForStaticPage("preview.php");
										Intent intent = new Intent(activity, WebViewActivity.class);
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										Bundle b = new Bundle();
										b.putString("WebData", url);
										b.putString("Title", CountryLocale.getString(R.string.product_info));
										b.putBoolean("DoneActionBar", false);
										intent.putExtras(b);
										activity.startActivity(intent);
										activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
									}
								}, 300L);
								
							}
						}, 200);
					}
				});
			}

			if(faqsMenu != null){
				faqsMenu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
							return;
						drawerLayout.closeDrawers();
						// A delay of 0 still defers the page switch until after the current click
						// event.
						drawerLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								privacyTermsFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
								showFragment(privacyTermsFragment);
								changeTitle(R.string.FAQs);
							}
						}, 0);
					}
				});
			}
			
				if(feedbackMenu != null){
					feedbackMenu.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
								return;
							drawerLayout.closeDrawers();
							drawerLayout.postDelayed(new Runnable() {
								@Override
								public void run() {
									showFeedBackFragment();
								}
							}, 300L);
						}
					});
				}
		
				// Starts the share activity right away, with no network check and no wait for the
				// drawer to close.
				if(shareMenu != null){
					shareMenu.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							drawerLayout.closeDrawers();

							Intent i = new Intent(activity, WDShareActivity.class);
							activity.startActivity(i);
						}
					});
				}
				if(earnBonusMenu != null){
					earnBonusMenu.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
								return;
							drawerLayout.closeDrawers();
							drawerLayout.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (inviteFragment == null)
										inviteFragment = InviteAndEarnFragment.newInstacne();
									showFragment(inviteFragment);
									changeTitle(R.string.INVITE_FRIENDS);
								}
							}, 300L);

						}
					});
				}

			if(writeReviewMenu!=null){
				writeReviewMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
						return;
					// The try covers only closing the drawer and posting the runnable; the dialog
					// itself is built later, when the runnable runs.
					try {
						drawerLayout.closeDrawers();
						drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							RateFeedbackDialog mDialog = new RateFeedbackDialog(activity, true);
							mDialog.setAdditionalListener(new RateFeedbackDialog.AdditionalListener() {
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
								public void handlePositive() {
								}
								@Override
								public void handleNegative() {
								}
							});
							mDialog.setDialogMessage(CountryLocale.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
							mDialog.setDialogTitle(CountryLocale.getString(R.string.DLG_TITLE_RATE_ASK));
							mDialog.setPositiveBtn(CountryLocale.getString(R.string.BTN_RATE));
							mDialog.setNegativeBtn(CountryLocale.getString(R.string.BTN_NO_THANKS));
							mDialog.setNeutralBtn(CountryLocale.getString(R.string.BTN_LATER));
							mDialog.showInitFeedbackDialog();
							}
						}, 300L);
					} catch (Exception e) {
					    PhotoBookLogger.error(e.toString());
					}
				}});
		    }

			if(policyMenu != null){
				policyMenu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
							return;
						drawerLayout.closeDrawers();
						drawerLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								privacyTermsFragment = PrivacyTermsFragment.newInstacne(getContext(),0);
								showFragment(privacyTermsFragment);
								changeTitle(R.string.policy_terms);
							}
						}, 300L);
					}
				});
			}
		
		
		if(imprintMenu != null){
			// The imprint row is visible only for the DE and AT locales; its listener is attached
			// either way.
			if (CountryLocale.isDE() || CountryLocale.isAT()) {
				imprintMenu.setVisibility(View.VISIBLE);
			} else {
				imprintMenu.setVisibility(View.GONE);
			}

			imprintMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (imprintFragment == null)
								imprintFragment = WebViewFragment.newInstacne(getContext(), -1, Preference.urlImprint(), false);
							showFragment(imprintFragment);
							changeTitle(R.string.TXT_IMPRINT);
							activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						}
					}, 300L);
				}
			});
		}
		if(settingsMenu != null){
			settingsMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (settingsFragment == null)
								settingsFragment = new SettingsFragment();
							showFragment(settingsFragment);
							changeTitle(R.string.TXT_SETTINGS);
							activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
						}
					}, 300L);
				}
			});
		}

	}


	/**
	 *  show feedbackFragment when onclick feedbackmenu
	 */
	@Override
    public void showFeedBackFragment(){
    	// The contact page is created once and reused. The design activity first hides its common
    	// menu so that menu does not stay over the page.
    	if(contactUsFragment == null)
    		contactUsFragment = new ContactUsFragment();
		if(activity instanceof WDDesignPhotoBookActivity)
			((WDDesignPhotoBookActivity)activity).showCommonMenu(false,null);
		showFragment(contactUsFragment);
		changeTitle(R.string.contact_us);
		activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

	@Override
	public void destory() {

	}

	@Override
	public void setAccountInfoVisibility(boolean visible) {
		if (visible) {
			if (null != accountButton)
				accountButton.setVisibility(View.VISIBLE);
			if (null != myBooksMenu)
				updateMenuVisibility();
			if (null != signInMenu) {
				accountLabel.setText(getResources().getString(R.string.create_account_account));
			}
		} else {
			if (null != accountButton)
				accountButton.setVisibility(View.GONE);
			if (null != myBooksMenu)
				updateMenuVisibility();
			if (null != signInMenu) {
				signInMenu.setVisibility(View.VISIBLE);
				accountLabel.setText(getResources().getString(R.string.str_log_in));
			}
		}
	}
	
	@Override
	public void replaceFragment(Fragment fragment) {
		if(fragment == null)
			return;
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if(fragment.isAdded()){
			transaction.attach(fragment);
		} else {
			transaction.replace(R.id.root_layout, fragment);
		}
		try {
			transaction.commit();
		} catch (IllegalStateException stateE) {
			// If commit throws IllegalStateException, for example because state has already been
			// saved, it retries with commitAllowingStateLoss and logs the original exception if
			// that also fails.
			try {
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				PhotoBookLogger.error(stateE.toString());
			}
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
		}
		// A HomeFragment passed here becomes the tracked home page and resets the title with 0.
		if(fragment instanceof HomeFragment){
			homeFragment = (HomeFragment) fragment;
			changeTitle(0);
		}
		// curFragment is updated even when both commits failed.
		curFragment = fragment;
	}
	
	/**
	 * Puts a page over home. A fragment that is not yet added is placed on top with a back stack
	 * entry; if another page is current, that page's entry is popped first and a hidden home is
	 * shown again, so pages replace each other instead of piling up.
	 */
	public void showFragment(Fragment fragment) {
		if(fragment == null)
			return;
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if(fragment.isAdded()){
			transaction.attach(fragment);
		} else {
			if (curFragment != homeFragment) {
				activity.getSupportFragmentManager().popBackStack();
				if (homeFragment != null && homeFragment.isHidden())
					transaction.show(homeFragment);
			}
			transaction.add(R.id.root_layout, fragment);
			transaction.addToBackStack(null);
		}
		try {
			transaction.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// The projects page reloads its purchased list each time it is shown.
		if(fragment instanceof MyProjectsFragment){
			((MyProjectsFragment) fragment).freshPurchasedList();
		}
		curFragment = fragment;
		// The cart is enabled and visible only while home is the current page.
		if (curFragment != homeFragment) {
			HomeFragment.cartEnabled = false;
			setCartVisible(false);
		} else {
			HomeFragment.cartEnabled = true;
			setCartVisible(true);
		}
	}
	
    @Override
    public void backToHomeFragment(){
        if(curFragment == homeFragment)
            return ;
        if(curFragment instanceof MyProjectsFragment){
        	// Leaving the projects page enables the cart only when its list action mode is not
        	// active.
        	HomeFragment.cartEnabled = !MyProjectsBookListFragment.actionModeActive;
            homeFragment.hideContinueInProgressBook();
        }
      
		activity.onBackPressed();
        if(homeFragment != null && activity.getSupportFragmentManager().getBackStackEntryCount() == 0){

			activity.getSupportFragmentManager().beginTransaction().show(homeFragment).commit();
			curFragment = homeFragment;
    		HomeFragment.cartEnabled = true;
    		homeFragment.cartVisibleOrGone(activity);
    		homeFragment.hideContinueInProgressBook();
            changeTitle(0);
        }
    
    }
}
