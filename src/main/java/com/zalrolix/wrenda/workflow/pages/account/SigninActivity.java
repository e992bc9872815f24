/*
 * An Android screen that lets the user sign up or log in, shown as two pages in a pager: page 0
 * holds a CreateAccountFragment and page 1 a LoginFragment. Google and Facebook sign-in run
 * through helper objects created in onCreate; their results come back through onActivityResult and
 * then through the listeners' afterBinding callbacks. When the server asks for more data,
 * afterBinding opens an email or phone dialog and retries the login; a success handler then calls
 * jumpAfterLogin, which finishes this activity and picks the next screen from the ForwardPage
 * extra. The selected page is kept in currentTab and saved under "CreateAccountSign_page_number"
 * in SecurePreferenceManager, so onStart and onStop stay in step with it. One ProgressDialog field
 * is shared by every provider flow.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.material.tabs.TabLayout;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.FragmentDestination;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.FPABTestNormal;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

import org.json.JSONObject;


/**
 * Because it implements ErrorDialogFragment.ErrorDialogListener, the activity receives the
 * positive click of such a dialog; onDialogPositiveClick at the bottom only dismisses the dialog.
 */
public class SigninActivity extends FBYActivity implements ErrorDialogFragment.ErrorDialogListener {
    /**
     * Set to this at the start of onCreate; onStart passes it to TrackerHelper, so it must be
     * assigned before the first onStart.
     */
    protected Context context;

    public static String actionBarTag = "com.avanquest.purplerain.actionbarcreateaccountsign";
    /**
     * Taken from getSupportActionBar in onCreate and put into standard navigation mode; the up
     * arrow is enabled on that same bar.
     */
    private ActionBar actionBar;

    /**
     * A single AddressFormatter is shared by both provider dialogs and by isValidMobileNumber, so
     * phone length limits, the text watcher and the final check all use the same country rules.
     */
    protected AddressFormatter addressValidator = new AddressFormatter();

    /**
     * Builds the pager's pages lazily from a list of FragmentDestination entries. getItem casts
     * page 0 to CreateAccountFragment and page 1 to LoginFragment, so the order of the addTab
     * calls in onCreate must stay sign-up first, login second.
     */
    class TabAdapter extends FragmentPagerAdapter {

        /**
         * List order is page order, so index 0 here is pager position 0; entries are only ever
         * appended.
         */
        private final ArrayList<FragmentDestination> tabs = new ArrayList<FragmentDestination>();
        /**
         * Holds the last fragment getItem made for position 0. It is null until the pager first
         * asks for that page.
         */
        private CreateAccountFragment signUpFragment;
        /**
         * Holds the last fragment made for position 1. getLoginFragment returns null until the
         * pager has created the login page, which setEmailExistLogIn allows for.
         */
        private LoginFragment loginFragment;

        /**
         * Using the activity's support fragment manager makes FragmentPagerAdapter store pages
         * under the "android:switcher:<viewId>:<position>" tags that getActiveFragment looks up
         * later.
         */
        public TabAdapter(BaseActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        /**
         * Appends one page and calls notifyDataSetChanged so the pager picks up the new count at
         * once; calling it twice with the same class adds two pages.
         */
        public void addTab(String title,
                           Class<? extends Fragment> class1, Bundle arguments) {
            // The title travels with the destination and is read back by getPageTitle, which gives
            // the TabLayout its labels.
            FragmentDestination fragmentDestination = new FragmentDestination(class1,
                    arguments, title);
            tabs.add(fragmentDestination);
            notifyDataSetChanged();
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment is stored under the page's tag, so
         * each call makes a new instance and rewires the parent activity. Any exception, such as a
         * bad position or a failed cast, is swallowed and an empty Fragment is returned, so the
         * pager always gets a page.
         */
        @Override
        public Fragment getItem(int position) {
            try {
                FragmentDestination tabOption = tabs.get(position);
                // Fragment.instantiate creates the class by name with the stored arguments. The
                // sign-up tab was added with null arguments, so its getArguments() starts out
                // null.
                Fragment fragment = Fragment.instantiate(SigninActivity.this,
                        tabOption.fragmentClass.getName(), tabOption.arguments);

                // forwardPage is only set by onCreate after the tabs are added. Pages created
                // before that point get no ForwardPage argument.
                if (forwardPage != null) {
                    // Arguments may be null, for example on the sign-up page or on the login page
                    // when no DefaultEmail was given. A fresh Bundle is attached so the put below
                    // has somewhere to go.
                    if (fragment.getArguments() == null)
                        fragment.setArguments(new Bundle());

                    // The fragment gets the target page name with the "com.zalrolix.wrenda."
                    // prefix stripped. jumpAfterLogin adds the prefix back before Class.forName.
                    fragment.getArguments().putString("ForwardPage", forwardPage.replace("com.zalrolix.wrenda.", ""));
                }

                // Each new instance replaces the stored reference and gets this activity as its
                // parent, so the fragment can call back into it (for example to start provider
                // logins).
                if (position == 0) {
                    signUpFragment = (CreateAccountFragment) fragment;
                    signUpFragment.setParentActivity(SigninActivity.this);
                } else if (position == 1) {
                    loginFragment = (LoginFragment) fragment;
                    loginFragment.setParentActivity(SigninActivity.this);


                }
                return fragment;
            } catch (Exception e) {
                // The blank Fragment keeps the pager from crashing, but it is not a Navigator, so
                // getActiveFragment would not find a usable page there.
                return new Fragment();
            }
        }

        @Override
        public int getCount() {
            // Returns the number of addTab calls made so far, which is 2 once onCreate has
            // finished.
            if (tabs != null) {
                return tabs.size();
            }
            return 0;

        }

        /**
         * The modulo keeps the index inside the list: with 2 tabs, position 3 maps to 3 % 2 = 1,
         * the login title. With no tabs it would divide by zero, so titles must only be asked for
         * after addTab.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position % tabs.size()).title;
        }

        /**
         * May return null before the login page has been built; callers must check or catch.
         */
        public LoginFragment getLoginFragment() {
            return loginFragment;
        }

    }

    /**
     * Created in onCreate; setCurrentTab, setEmailExistLogIn and several menu paths use it without
     * a null check, so they must not run before onCreate.
     */
    protected TabAdapter tabAdapter;
    /**
     * The pager that shows the two pages; getActiveFragment uses its view id to rebuild fragment
     * tags.
     */
    protected NonScrollViewPager viewPager;
    /**
     * Created in initGoogleSignIn; loginUsingGoogleSignIn and onActivityResult forward to it, and
     * the Google error branches call its signOut.
     */
    private GoogleSignInHelper googleSignIn;
    /**
     * Stays null if the FacebookLoginHelper constructor throws inside initFacebookLogin.
     * onActivityResult checks for null, and loginUsingFacebook catches the resulting exception.
     */
    private FacebookLoginHelper facebookLogin;
    /**
     * The ForwardPage extra naming the screen to open after login. jumpAfterLogin matches it by
     * substring, and onBackPressed checks it for "StartActivity".
     */
    private String forwardPage;
    /**
     * Copied from the notification_info extra and only passed on to OrderSummaryActivity by
     * jumpAfterLogin.
     */
    private String notificationInfo;
    /**
     * The orderId extra; the OrderSummaryActivity route needs it to be non-empty, otherwise it
     * only logs an error.
     */
    private String orderIdentifier;
    /**
     * 0 means the sign-up page and anything else is treated as login. It is saved to preferences
     * in onCreate and onStop and read back in onStart; the tab listener and NavigateToItem update
     * it.
     */
    private int currentTab;
    /**
     * One dialog is created lazily and reused by every provider flow. onDestroy dismisses it and
     * drops the reference.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Defaults to true and is only overridden when the IsShowNextButton extra is present;
     * onCreateOptionsMenu reads it to decide whether to add the next item.
     */
    private boolean showNextButton = true;

    /**
     * No resources of its own to free here.
     */
    @Override
    protected void release() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = this;
            setContentView(R.layout.activity_signin_createaccount);
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            actionBar = getSupportActionBar();
            // Standard mode is needed because tabs come from the TabLayout, not the action bar;
            // the call is deprecated, hence the suppression on the method.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.TITLE_LOGIN_FREEPRINTS));

            viewPager = (NonScrollViewPager) findViewById(R.id.signincreate_viewpager);
            tabAdapter = new TabAdapter(this);
            viewPager.setAdapter(tabAdapter);


            // Starts as an empty string, but Bundle.getString returns null for a missing key, so
            // the check below covers both null and empty.
            String defaultEmail = "";

            if (bundle != null) {
                defaultEmail = bundle.getString("DefaultEmail");
                notificationInfo = bundle.getString("notification_info");
                orderIdentifier = bundle.getString("orderId");
                // getInt returns 0 when SelectPage is missing, so the default page is sign-up. The
                // value is saved at once because onStart reads the preference, not the extra, when
                // it selects the page.
                currentTab = bundle.getInt("SelectPage");
                SecurePreferenceManager.instance().putInt(
                        "CreateAccountSign_page_number", currentTab);

                // Only read when the key exists, so an intent without it keeps the next button;
                // passing false hides it.
                if (bundle.containsKey("IsShowNextButton"))
                    showNextButton = bundle.getBoolean("IsShowNextButton");
            }

            // The login page gets a DefaultEmail argument only when a non-empty email was passed.
            // For example, DefaultEmail "" or a missing key leaves the bundle null.
            Bundle loginBundle = null;
            if (defaultEmail != null && defaultEmail.length() > 0) {
                loginBundle = new Bundle();
                loginBundle.putString("DefaultEmail", defaultEmail);
            }

            // The sign-up page must be added first and login second, because getItem casts by
            // position.
            tabAdapter.addTab(getString(R.string.TXT_SIGN_UP),
                    CreateAccountFragment.class, null);
            tabAdapter.addTab(getString(R.string.TXT_LOGIN),
                    LoginFragment.class, loginBundle);

            // The tab strip is declared final so the anonymous listener below can refer to the
            // same layout.
            final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);

            // setupWithViewPager builds one tab per adapter page from getPageTitle, so it must run
            // after both addTab calls.
            tabs.setupWithViewPager(viewPager);
            // Keeps the soft keyboard hidden when the screen opens, even if a text field takes
            // focus.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Tab clicks are the main way the page changes. The listener records the new position,
            // updates the title, moves the pager and sends tracking through setCurrentTab, then
            // rebuilds the menu.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    // Stored before setCurrentTab and invalidateOptionsMenu run, because both
                    // onOptionsItemSelected and the live chat item read currentTab.
                    currentTab = tab.getPosition();

                    if (tab.getPosition() == 0)
                        setTitle(R.string.TITLE_SIGN_UP_FREEPRINTS);
                    else
                        setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
                    setCurrentTab(currentTab);

                    // Makes onCreateOptionsMenu run again for the newly selected page.
                    invalidateOptionsMenu();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // DirectToLogin true hides the tab strip so only the current page is reachable. When
            // the key is present but false, the visibility is left as the layout sets it; when the
            // key is absent, the strip is made visible.
            if (bundle != null && bundle.containsKey("DirectToLogin")) {
                if (bundle.getBoolean("DirectToLogin", false))
                    tabs.setVisibility(View.GONE);
            } else {
                tabs.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A failed setup leaves the activity on the login value, which onStart may still
            // override from preferences.
            currentTab = 1;
            PhotoBookLogger.sendExceptionToGA(e);
        }

        try {
            // A separate try block means a failure in the UI setup above does not stop ForwardPage
            // from being read.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("ForwardPage"))
                    forwardPage = extras.getString("ForwardPage");
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        // init login helpers

        initFacebookLogin(savedInstanceState);
        // Runs after initFacebookLogin; neither helper depends on the other, but both must exist
        // before the fragments call loginUsingFacebook or loginUsingGoogleSignIn.
        initGoogleSignIn(savedInstanceState);

        // Shows the notification_info text, if any, in a dialog on top of the sign-in screen.
        processNotification(getIntent());

        // Two view names are sent for this screen, one under the "and_" prefix and one under
        // "com_".
        TrackerHelper.sendView(SigninActivity.this,
                "and_account_sign");
        TrackerHelper.sendView(SigninActivity.this,
                "com_account_sign");

    }

    /**
     * Public way for other code to switch pages. It does nothing when viewPager is null and
     * ignores any index other than 0 or 1. It hides the keyboard first, updates currentTab and the
     * title, and reports the page being left as hidden and the page being entered as shown. The
     * new page is not saved to preferences until onStop.
     */
    public void NavigateToItem(int index) {
        if(viewPager != null) {
            // Hiding the keyboard before the switch keeps the old page's input from staying open
            // over the new page.
            CommonUtils.hideSoftKeyboard(this, getCurrentFocus());

            if(index == 0) {
                viewPager.setCurrentItem(0);
                currentTab = 0;
                setTitle(R.string.TXT_SIGN_UP);
                AorBTestHelper.trackSignPageDisplayed();
                trackSignUpScreen();
                AmplitudeValueHelper.accountLogInScreenHidden();
                TrackerHelper.sendView(SigninActivity.this, "and_sign_up");
                TrackerHelper.sendView(SigninActivity.this, "com_sign_up");
            } else if(index == 1){
                viewPager.setCurrentItem(1);
                currentTab = 1;
                setTitle(R.string.TITLE_LOGIN_FREEPRINTS);
                AmplitudeValueHelper.accountSignUpScreenHidden();
                TrackerHelper.sendView(SigninActivity.this, "and_login");
                TrackerHelper.sendView(SigninActivity.this, "com_login");
            }
        }
    }

    /**
     * Sends the "sign_up" enter-screen event through trackEnterScreen from the base activity.
     */
    private void trackSignUpScreen() {
        trackEnterScreen("sign_up");
    }

    /**
     * Dismissing the dialog before the activity is destroyed avoids a window leak. The field is
     * cleared so a later showProgressDialog would build a fresh dialog.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Creates the Google helper and gives it a listener. beforeBinding shows the shared progress
     * dialog, and afterBinding receives the outcome of every Google attempt, including retries
     * started from the follow-up dialog.
     */
    private void initGoogleSignIn(Bundle savedInstanceState) {
        googleSignIn = new GoogleSignInHelper(SigninActivity.this);
        googleSignIn.init(savedInstanceState,
                new GoogleSignInHelper.GoogleBindingListener() {

                    @Override
                    public void beforeBinding() {
                        showProgressDialog();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    public void afterBinding(boolean bCancel,
                                             final String googleId, final String token, final String name, JSONObject googleResultObj) {
                        dismissProgressDialog();
                        if (bCancel)
                            return;

                        if (Account.hasLogin()) {
                            onGoogleLoginSuccess();
                        } else {
                            // A null result becomes Integer.MIN_VALUE, and optInt returns 0 when
                            // "error" is missing; both match no known code and fall through to the
                            // last branch.
                            final int errorCode = googleResultObj == null ? Integer.MIN_VALUE
                                    : googleResultObj.optInt("error");
                            if (errorCode == 25
                                    || errorCode == 28) {
                                // show email or phone input dialog
                                boolean loginByPhone = false;

                                // Code 28 asks for a phone number and code 25 for an email; only
                                // these two reach this dialog.
                                if (errorCode == 28)
                                    loginByPhone = true;

                                // A final copy is needed so the click listener below can tell
                                // which field to validate.
                                final boolean mobileLogin = loginByPhone;
                                // Uses the framework AlertDialog with the device light theme,
                                // unlike the androidx builders used for the simple message
                                // dialogs.
                                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
                                        SigninActivity.this,
                                        AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                                // Code 28 inflates the mobile-number layout and code 25 the email
                                // layout.
                                LinearLayout dialogLayout = (LinearLayout) LayoutInflater
                                        .from(SigninActivity.this).inflate(
                                                loginByPhone ?
                                                        R.layout.dialog_enter_mobilenumber : R.layout.dialog_enter_email, null);

                                TextView message = (TextView) dialogLayout
                                        .findViewById(R.id.tv_message);
                                message.setVisibility(View.VISIBLE);
                                // googleResultObj is non-null here, because a null result gives
                                // MIN_VALUE and never reaches this branch. Server text replaces
                                // the layout's default message only when it is non-empty.
                                if (!TextUtils.isEmpty(googleResultObj
                                        .optString("message")))
                                    message.setText(googleResultObj
                                            .optString("message"));

                                TextView title = (TextView) dialogLayout
                                        .findViewById(R.id.tv_title);
                                title.setVisibility(View.VISIBLE);
                                // The title follows the same rule: the layout's own title stays
                                // unless the server sends a non-empty one.
                                if (!TextUtils.isEmpty(googleResultObj
                                        .optString("title")))
                                    title.setText(googleResultObj
                                            .optString("title"));

                                // Both fields are looked up whatever layout was inflated. Later
                                // code reads only the one that matches the mode: phoneinput when
                                // mobileLogin is set, input otherwise.
                                final EditText input = (EditText) dialogLayout
                                        .findViewById(R.id.edt_email);

                                final EditText phoneinput = (EditText) dialogLayout
                                        .findViewById(R.id.shippingaddress_phone_number);

                                if (loginByPhone) {
                                    phoneinput.setHint(R.string.TXT_PHONE);
                                    phoneinput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                                    // The maximum length comes from addressValidator for the
                                    // current country code, so typing is capped at the same length
                                    // that checkLength enforces later.
                                    int phonenumberLength = addressValidator.maxLength(CountryLocale.getCountryCode());
                                    phoneinput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phonenumberLength)});
                                    phoneinput.setInputType(InputType.TYPE_CLASS_PHONE);
                                    // The watcher gets both the field and the shared validator, so
                                    // it applies the same country rules while the user types.
                                    phoneinput.addTextChangedListener(new PhoneNumberWatcher(phoneinput, addressValidator));

                                    // The help button is optional in the layout; when it exists,
                                    // it opens a plain dialog with the phone help text.
                                    final ImageButton btnHelp = (ImageButton) dialogLayout.findViewById(R.id.btnPhoneNumberHelp);
                                    if (btnHelp != null) {
                                        btnHelp.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                androidx.appcompat.app.AlertDialog.Builder dlgBuilder = new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this);
                                                dlgBuilder.setPositiveButton(R.string.TXT_OK, null);
                                                dlgBuilder.setMessage(getResources().getString(
                                                        R.string.TXT_PHONE_HELP_MSG));
                                                dlgBuilder.create().show();
                                            }
                                        });
                                    }
                                }

                                // The buttons are created with null listeners, and real ones are
                                // set in onShow. A stock button listener always closes the dialog,
                                // so replacing it lets a failed validation keep the dialog open.
                                // setCancelable(false) stops back and outside taps from closing
                                // it.
                                confirmBuilder
                                        .setCancelable(false)
                                        .setView(dialogLayout)
                                        .setPositiveButton(R.string.TXT_OK,
                                                null)
                                        .setNegativeButton(
                                                R.string.TXT_CANCEL, null);
                                AlertDialog confirmDialog = confirmBuilder
                                        .create();
                                // AlertDialog.getButton only returns the buttons after the dialog
                                // is shown, which is why the listeners are attached in
                                // OnShowListener.
                                confirmDialog
                                        .setOnShowListener(new DialogInterface.OnShowListener() {

                                            @Override
                                            public void onShow(
                                                    final DialogInterface dialog) {
                                                ((AlertDialog) dialog)
                                                        .getButton(
                                                                DialogInterface.BUTTON_NEGATIVE)
                                                        .setOnClickListener(
                                                                new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            View v) {
                                                                        // Cancel only closes the dialog. The Google session
                                                                        // is not signed out and no further callback runs.
                                                                        dialog.dismiss();
                                                                    }
                                                                });


                                                ((AlertDialog) dialog)
                                                        .getButton(
                                                                DialogInterface.BUTTON_POSITIVE)
                                                        .setOnClickListener(
                                                                new View.OnClickListener() {

                                                                    @Override
                                                                    public void onClick(
                                                                            View v) {
                                                                        // The input is validated first, and the method
                                                                        // returns early with a toast while the dialog stays
                                                                        // open. On success the dialog closes, the progress
                                                                        // dialog shows, and the login is retried with the
                                                                        // newly entered value.
                                                                        try {
                                                                            if (mobileLogin) {
                                                                                // In phone mode only the phone field is checked;
                                                                                // isValidMobileNumber rejects empty text and numbers
                                                                                // that fail the country's length or format check.
                                                                                if (!isValidMobileNumber(phoneinput.getText().toString())) {
                                                                                    SafeToast.makeText(SigninActivity.this, R.string.TXT_INVALID_MOBILENUMBER, Toast.LENGTH_LONG).show();
                                                                                    return;
                                                                                }
                                                                            } else {
                                                                                // CommonUtils.emailPattern is passed only when
                                                                                // CountryLocale.isPL() is true; otherwise null is
                                                                                // passed and isValidEmailPattern uses its own rule.
                                                                                boolean hasEmailError = !CommonUtils
                                                                                        .isValidEmailPattern(input.getText(), CountryLocale.isPL() ? CommonUtils.emailPattern : null);

                                                                                if (hasEmailError) {
                                                                                    SafeToast
                                                                                            .makeText(
                                                                                                    SigninActivity.this,
                                                                                                    R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL,
                                                                                                    Toast.LENGTH_LONG)
                                                                                            .show();
                                                                                    return;
                                                                                }
                                                                            }

                                                                            dialog.dismiss();

                                                                            showProgressDialog();

                                                                            final String sUserName = name;
                                                                            // The deep link URL is sent only when an invite code
                                                                            // exists. With no code, both values go to the server
                                                                            // as empty strings.
                                                                            final String inviteCode = DeepLinkController
                                                                                    .sharedController()
                                                                                    .getDeepLinkInviteCode();
                                                                            String inviteUrl = "";

                                                                            if (!TextUtils
                                                                                    .isEmpty(inviteCode)) {
                                                                                inviteUrl = DeepLinkController
                                                                                        .sharedController()
                                                                                        .getDeepLinkUrl();
                                                                            } else {
                                                                                inviteUrl = "";
                                                                            }

                                                                            // Each retry sends the value that was just typed
                                                                            // plus what the helper already knows: in phone mode
                                                                            // the email comes from googleSignIn and the phone
                                                                            // from the field, and in email mode it is the other
                                                                            // way round.
                                                                            Account.tryLoginUsingGoogleSignToken(
                                                                                    mobileLogin ? googleSignIn.getEmail() : input.getText() + "",
                                                                                    googleId,
                                                                                    token,
                                                                                    sUserName,
                                                                                    inviteCode,
                                                                                    inviteUrl,
                                                                                    mobileLogin ? phoneinput.getText().toString() : googleSignIn.getMobileNumber(),
                                                                                    new Account.AccountAPICallback() {
                                                                                        // On success the progress dialog closes, and the
                                                                                        // success path runs only if Account now reports a
                                                                                        // login.
                                                                                        @Override
                                                                                        public void onSuccess(
                                                                                                JSONObject responseData) {
                                                                                            dismissProgressDialog();
                                                                                            if (Account
                                                                                                    .hasLogin()) {
                                                                                                onGoogleLoginSuccess();
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailed(
                                                                                                JSONObject responseData) {
                                                                                            // A non-null failure response is fed back into
                                                                                            // afterBinding as the new result, so the next error
                                                                                            // code opens the matching dialog again; for example,
                                                                                            // another 28 asks for the phone number once more. A
                                                                                            // null response closes the progress dialog and shows
                                                                                            // nothing more.
                                                                                            dismissProgressDialog();
                                                                                            if (responseData != null)
                                                                                                afterBinding(
                                                                                                        bCancel,
                                                                                                        googleId,
                                                                                                        token,
                                                                                                        name,
                                                                                                        responseData);
                                                                                        }
                                                                                    });
                                                                        } catch (Exception e) {
                                                                            // An exception here is only printed. If it comes
                                                                            // after dialog.dismiss(), the dialog stays closed
                                                                            // and the progress dialog may stay on screen.
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                            }
                                        });
                                // The callback returns once the dialog is shown; everything after
                                // this point happens in the button listeners.
                                confirmDialog.show();
                            } else if (errorCode == 27) {
                                // Code 27 always has a non-null result, because a null result maps
                                // to MIN_VALUE, so showAccountExistsDialog can read it directly.
                                showAccountExistsDialog(googleResultObj);
                                // log out google api.
                                googleSignIn.signOut();
                            } else {
                                // Other codes show a dialog only when the result carries a
                                // non-empty message; the title is added only when it is non-empty
                                // too.
                                if (googleResultObj != null
                                        && !TextUtils.isEmpty(googleResultObj
                                        .optString("message"))) {
                                    androidx.appcompat.app.AlertDialog.Builder googleSignInResultDialog = new androidx.appcompat.app.AlertDialog.Builder(
                                            SigninActivity.this)
                                            .setMessage(
                                                    googleResultObj
                                                            .optString("message"))
                                            .setPositiveButton(
                                                    R.string.TXT_OK,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                    if (!TextUtils
                                            .isEmpty(googleResultObj
                                                    .optString("title")))
                                        googleSignInResultDialog
                                                .setTitle(googleResultObj
                                                        .optString("title"));
                                // Showing can throw, for example once the activity's window is
                                // gone; the failure is only printed.
                                try {
                                    googleSignInResultDialog.create().show();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                // log out google api.
                                googleSignIn.signOut();
                            }
                        }
                    }
                    }
                });
    }

    /**
     * Creates the Facebook helper and its listener inside one try block; any failure is reported
     * and leaves Facebook login unavailable. Its afterBinding works like the Google one, with a
     * few differences: error branches do not sign out, a failed retry also records a login-failure
     * event, and codes other than 25, 27 and 28 show their message dialog without logging out.
     */
    private void initFacebookLogin(Bundle savedInstanceState) {

        try {
            facebookLogin = new FacebookLoginHelper();
            facebookLogin.init(this, savedInstanceState,
                    new FacebookLoginHelper.FacebookBindingListener() {

                        @Override
                        public void beforeBinding() {
                            showProgressDialog();
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void afterBinding(boolean bCancel,
                                                 final String keyStr, final String name,
                                                 final String fbTokenStr, JSONObject error) {
                            dismissProgressDialog();
                            if (bCancel)
                                return;

                            if (Account.hasLogin()) {
                                onFacebookLoginSuccess();
                            } else {
                                // A null error becomes Integer.MIN_VALUE, and a missing "error"
                                // key reads as 0; neither matches 25, 27 or 28.
                                final int errorCode = error == null ? Integer.MIN_VALUE
                                        : error.optInt("error");
                                if (errorCode == 25
                                        || errorCode == 28) {
                                    // show email or phone input dialog
                                    boolean loginByPhone = false;

                                    // Code 28 switches the dialog to phone entry; code 25 keeps
                                    // email entry.
                                    if (errorCode == 28)
                                        loginByPhone = true;

                                    final boolean mobileLogin = loginByPhone;
                                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
                                            SigninActivity.this,
                                            AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                                    // The layout choice follows the same rule as the Google flow:
                                    // mobile-number layout for 28, email layout for 25.
                                    LinearLayout dialogLayout = (LinearLayout) LayoutInflater
                                            .from(SigninActivity.this)
                                            .inflate(
                                                    loginByPhone ? R.layout.dialog_enter_mobilenumber
                                                            : R.layout.dialog_enter_email,
                                                    null);

                                    TextView message = (TextView) dialogLayout
                                            .findViewById(R.id.tv_message);
                                    message.setVisibility(View.VISIBLE);
                                    // error cannot be null in this branch, because only a non-null
                                    // object can carry code 25 or 28.
                                    if (!TextUtils.isEmpty(error
                                            .optString("message")))
                                        message.setText(error
                                                .optString("message"));

                                    TextView title = (TextView) dialogLayout
                                            .findViewById(R.id.tv_title);
                                    title.setVisibility(View.VISIBLE);
                                    if (!TextUtils
                                            .isEmpty(error.optString("title")))
                                        title.setText(error.optString("title"));

                                    // Only the field for the current mode is read later; the other
                                    // lookup is kept for symmetry with the Google dialog.
                                    final EditText input = (EditText) dialogLayout
                                            .findViewById(R.id.edt_email);

                                    final EditText phoneinput = (EditText) dialogLayout
                                            .findViewById(R.id.shippingaddress_phone_number);

                                    if (loginByPhone) {
                                        phoneinput.setHint(R.string.TXT_PHONE);
                                        phoneinput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                                        // The cap is the country's maximum phone length from the
                                        // shared AddressFormatter.
                                        int phonenumberLength = addressValidator.maxLength(CountryLocale.getCountryCode());
                                        phoneinput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phonenumberLength)});
                                        phoneinput.setInputType(InputType.TYPE_CLASS_PHONE);
                                        phoneinput.addTextChangedListener(new PhoneNumberWatcher(phoneinput, addressValidator));

                                        final ImageButton btnHelp = (ImageButton) dialogLayout.findViewById(R.id.btnPhoneNumberHelp);
                                        if (btnHelp != null) {
                                            btnHelp.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    androidx.appcompat.app.AlertDialog.Builder dlgBuilder = new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this);
                                                    dlgBuilder.setPositiveButton(R.string.TXT_OK, null);
                                                    dlgBuilder.setMessage(getResources().getString(
                                                            R.string.TXT_PHONE_HELP_MSG));
                                                    dlgBuilder.create().show();
                                                }
                                            });
                                        }
                                    }

                                    // As in the Google flow, the null button listeners are
                                    // replaced in onShow so failed validation does not close the
                                    // dialog.
                                    confirmBuilder
                                            .setCancelable(false)
                                            .setView(dialogLayout)
                                            .setPositiveButton(R.string.TXT_OK,
                                                    null)
                                            .setNegativeButton(
                                                    R.string.TXT_CANCEL, null);
                                    AlertDialog confirmDialog = confirmBuilder
                                            .create();
                                    confirmDialog
                                            .setOnShowListener(new DialogInterface.OnShowListener() {

                                                // The buttons exist only after show(), so both
                                                // listeners are installed here.
                                                @Override
                                                public void onShow(
                                                        final DialogInterface dialog) {
                                                    ((AlertDialog) dialog)
                                                            .getButton(
                                                                    DialogInterface.BUTTON_NEGATIVE)
                                                            .setOnClickListener(
                                                                    new View.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                View v) {
                                                                            // Cancel just closes the dialog; no failure event is
                                                                            // sent and no retry happens.
                                                                            dialog.dismiss();
                                                                        }
                                                                    });


                                                    ((AlertDialog) dialog)
                                                            .getButton(
                                                                    DialogInterface.BUTTON_POSITIVE)
                                                            .setOnClickListener(
                                                                    new View.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(
                                                                                View v) {
                                                                            // In this flow the progress dialog is shown after
                                                                            // the invite values are read, just before the
                                                                            // network call. A validation failure returns early
                                                                            // and leaves the dialog open.
                                                                            try {
                                                                                if (mobileLogin) {
                                                                                    if (!isValidMobileNumber(phoneinput.getText().toString())) {
                                                                                        SafeToast.makeText(SigninActivity.this, R.string.TXT_INVALID_MOBILENUMBER, Toast.LENGTH_LONG).show();
                                                                                        return;
                                                                                    }
                                                                                } else {
                                                                                    // The email rule is the same as in the Google
                                                                                    // dialog: the shared pattern is used only when
                                                                                    // isPL() is true.
                                                                                    boolean hasEmailError = !CommonUtils
                                                                                            .isValidEmailPattern(input.getText(), CountryLocale.isPL() ? CommonUtils.emailPattern : null);

                                                                                    if (hasEmailError) {
                                                                                        SafeToast
                                                                                                .makeText(
                                                                                                        SigninActivity.this,
                                                                                                        R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL,
                                                                                                        Toast.LENGTH_LONG)
                                                                                                .show();
                                                                                        return;
                                                                                    }
                                                                                }

                                                                                dialog.dismiss();
                                                                                final String sUserName = name;
                                                                                // The invite URL is filled only when a non-empty
                                                                                // invite code exists.
                                                                                final String inviteCode = DeepLinkController
                                                                                        .sharedController()
                                                                                        .getDeepLinkInviteCode();
                                                                                String inviteUrl = "";
                                                                                if (!TextUtils
                                                                                        .isEmpty(inviteCode)) {
                                                                                    inviteUrl = DeepLinkController
                                                                                            .sharedController()
                                                                                            .getDeepLinkUrl();
                                                                                } else {
                                                                                    inviteUrl = "";
                                                                                }

                                                                                showProgressDialog();
                                                                                // The Facebook token comes first here, then the
                                                                                // email: the field's text in email mode, or the
                                                                                // helper's stored email in phone mode.
                                                                                Account.tryLoginUsingFacebookToken(
                                                                                        fbTokenStr,
                                                                                        mobileLogin ? facebookLogin.getEmail() : input.getText() + "",
                                                                                        keyStr,
                                                                                        sUserName,
                                                                                        inviteCode,
                                                                                        inviteUrl,
                                                                                        mobileLogin ? phoneinput.getText().toString() : facebookLogin.getMobileNumber(),
                                                                                        new Account.AccountAPICallback() {
                                                                                            @Override
                                                                                            public void onSuccess(
                                                                                                    JSONObject responseData) {
                                                                                                dismissProgressDialog();
                                                                                                if (Account
                                                                                                        .hasLogin()) {
                                                                                                    onFacebookLoginSuccess();
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailed(
                                                                                                    JSONObject responseData) {
                                                                                                dismissProgressDialog();
                                                                                                // Only the Facebook retry records a failure event
                                                                                                // before the response is fed back into afterBinding
                                                                                                // for another round.
                                                                                                AmplitudeValueHelper.accountLogInLogInReceivedFailure();
                                                                                                if (responseData != null)
                                                                                                    afterBinding(
                                                                                                            bCancel,
                                                                                                            keyStr,
                                                                                                            name,
                                                                                                            fbTokenStr,
                                                                                                            responseData);
                                                                                            }
                                                                                        });
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                }
                                            });
                                    confirmDialog.show();
                                } else if (errorCode == 27) {
                                    // Unlike the Google branch, no provider sign-out follows the
                                    // account-exists dialog here.
                                    showAccountExistsDialog(error);
                                } else {
                                    // Any other code shows a dialog only when there is a non-null
                                    // response with a non-empty message.
                                    if (error != null
                                            && !TextUtils.isEmpty(error
                                            .optString("message"))) {
                                        try {
                                            androidx.appcompat.app.AlertDialog.Builder facebookSignInResultDialog = new androidx.appcompat.app.AlertDialog.Builder(
                                                    SigninActivity.this)
                                                    .setMessage(
                                                            error.optString("message"))
                                                    .setPositiveButton(
                                                            R.string.TXT_OK,
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                            if (!TextUtils.isEmpty(error
                                                    .optString("title")))
                                                facebookSignInResultDialog
                                                        .setTitle(error
                                                                .optString("title"));
                                            // Failures from create or show are caught and printed
                                            // so the callback returns normally.
                                            facebookSignInResultDialog.create()
                                                    .show();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });

        } catch (Exception e) {
            // Reports the failure; facebookLogin may stay null, which onActivityResult checks and
            // loginUsingFacebook catches.
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Runs once Account reports a login after Google sign-in. The post-login calls are wrapped so
     * a failure there still lets tracking and navigation go ahead. currentTab decides whether the
     * event counts as a sign-up (page 0, which also records account creation) or as a login. After
     * a welcome toast, local instance info is cleared and jumpAfterLogin(false) leaves the screen.
     */
    private void onGoogleLoginSuccess() {
        try {
            Logger.appendScreenLog("Action", "Login By Google");
            PushNotificationHelper.uploadPushTokenDirectly(this);
            PurpleRainApp.deviceRegisterAndGetPromo();
            FPABTestNormal.getABTest();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        AorBTestHelper.trackUserRegisteredByGoogle();
        AorBTestHelper.trackUserRegisteredFromAll();
        if (currentTab == 0) {
            AorBTestHelper.trackGoogleSignUps();
            AorBTestHelper.trackAccountCreated();
            FreePrintsApi.getsInstance().trackEvent("enter_screen", "google_sign_up", null);
        } else {
            FreePrintsApi.getsInstance().trackEvent("enter_screen", "google_login", null);
        }

        // With a first name the toast reads TXT_WELCOME + " " + name + " !"; with no name it reads
        // TXT_WELCOME + "~~".
        String name = Account.getAccountFirstName();
        if (name != null)
            SafeToast.makeText(
                    SigninActivity.this,
                    CountryLocale.getString(R.string.TXT_WELCOME) + " " + name
                            + " !", Toast.LENGTH_SHORT).show();
        else
            SafeToast.makeText(
                    SigninActivity.this,
                    CountryLocale.getString(R.string.TXT_WELCOME) + "~~",
                    Toast.LENGTH_SHORT).show();

        // The call sits after the name is read for the toast, so the welcome text uses the account
        // data from before it runs.
        Account.clearLocalInstanceInfo();

        // always jump to next step after login
        jumpAfterLogin(false);
    }

    @SuppressWarnings("deprecation")
    private void onFacebookLoginSuccess() {
        // Only the Facebook path records the success event with the "Facebook" label and refreshes
        // the user property.
        AmplitudeValueHelper.accountLogInLogInReceivedSuccess("Facebook");
        AmplitudeValueHelper.updateUserProperty();

        try {
            Logger.appendScreenLog("Action", "Login By Facebook");
            PushNotificationHelper.uploadPushTokenDirectly(this);
            PurpleRainApp.deviceRegisterAndGetPromo();
            FPABTestNormal.getABTest();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        AorBTestHelper.trackUserRegisteredByFacebook();
        AorBTestHelper.trackUserRegisteredFromAll();
        // Page 0 counts the login as a Facebook sign-up and account creation; any other page sends
        // the facebook_login event.
        if (currentTab == 0) {
            AorBTestHelper.trackFacebookSignUps();
            AorBTestHelper.trackAccountCreated();
            FreePrintsApi.getsInstance().trackEvent("enter_screen", "facebook_sign_up", null);
        } else {
            FreePrintsApi.getsInstance().trackEvent("enter_screen", "facebook_login", null);
        }

        // After a Facebook login, the token used by FacebookGalleryProvider is refreshed.
        FacebookGalleryProvider.refreshFacebookToken();

        String name = Account.getAccountFirstName();
        if (name != null)
            SafeToast.makeText(
                    SigninActivity.this,
                    CountryLocale.getString(R.string.TXT_WELCOME) + " " + name
                            + " !", Toast.LENGTH_SHORT).show();
        else
            SafeToast.makeText(
                    SigninActivity.this,
                    CountryLocale.getString(R.string.TXT_WELCOME) + "~~",
                    Toast.LENGTH_SHORT).show();

        // Runs after the welcome toast has read the first name, as in the Google path.
        Account.clearLocalInstanceInfo();

        // always jump to next step after login
        jumpAfterLogin(false);
    }

    /**
     * Reuses the single dialog, creating it on first use, and resets its title and message on
     * every call. Calling it while the dialog is already visible just shows it again. Failures
     * such as a missing window are only printed.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(CountryLocale
                    .getString(R.string.TXT_LOADING) + "...");
            progressDialog.setMessage(CountryLocale
                    .getString(R.string.TXT_GETTING_HISTORY_MSG) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the dialog only when it is showing and keeps the instance for reuse; only onDestroy
     * drops the reference.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does anything only when the active deep link type is DEEPLINK_TYPE_MY_BOOKS; for any other
     * type nothing is started. jumpAfterLogin has already called finish(), so in that case the
     * user just returns to the previous screen.
     */
    private void jumpToDeepLinkScreen() {
        try {
            if (DeepLinkController.sharedController().getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_MY_BOOKS) {

                // The work is posted to the current thread's looper, so it runs after
                // jumpAfterLogin has returned and the finish request is in place.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When a promo overlay is active and has not been shown, applied, or
                        // applied during this launch, the activity only finishes and the projects
                        // screen is not opened.
                        if (PromoOverlayManager.getInstance().isActiveForDisplay()) {
                            boolean needApplyPromoBeforeJumpToDeepLink = !PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay()
                                    && !PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay()
                                    && !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch();
                            if (needApplyPromoBeforeJumpToDeepLink) {
                                finish();
                                return;
                            }
                        }

                        // The navigation helper's current context is the source of the intent, not
                        // this finishing activity.
                        Intent intent = new Intent(
                                NavigationHelper.getCurrentContext(),
                                WDMyProjectsActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        DeepLinkController.DeepLinkItem item = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                        // A subjump extra is added only when the first unapplied deep link has a
                        // non-empty subJump.
                        if (item != null && item.subJump != null && !item.subJump.isEmpty()) {
                            intent.putExtra("subjump", item.subJump);
                        }


                        // The projects screen is told whether to show its premade-book tab, based
                        // on whether any premade books are available.
                        boolean showPremadeBookTab = PremadeBooksHelper.getInstance().hasPremadeBooks();
                        intent.putExtra("show_premadebook_tab", showPremadeBookTab);

                        SigninActivity.this
                                .startActivity(intent);

                        SigninActivity.this
                                .overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both calls in this class pass false. The method registers the account email with
     * AppEventsLogger and starts collectCartId without waiting for it, whose callbacks only log.
     * It then returns RESULT_OK and finishes before opening the next screen; finish() does not
     * stop this method, so startActivity still runs. The first branch whose name is a substring of
     * forwardPage wins. With no forwardPage, the user simply goes back to the caller.
     */
    protected void jumpAfterLogin(boolean comeFromContactUs) {
        AppEventsLogger.setUserData(Account.getEmail(), null, null, null, null, null, null, null, null,
                null);

        PhotoBookAPI.getsInstance().collectCartId(new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger.debug("collectCartId", "onSuccess");
            }

            @Override
            public void onFailed(JSONObject jsonObject) {
                Logger.debug("collectCartId", "onFailed");
            }
        });

        try {
            // RESULT_OK is set before finish so the screen that started this one sees a successful
            // sign-in.
            setResult(RESULT_OK);

            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (forwardPage != null) {
            try {
                // For example, "workflow.pages.addressbook.ReviewAddressActivity" matches here. A
                // user without a saved address is sent to EditAddressActivity in new-user mode
                // instead.
                if (forwardPage.contains("ReviewAddressActivity")) {
                    if (!Account.hasAddress()) {
                        Intent intent = new Intent(this,
                                EditAddressActivity.class);
                        intent.setAction(EditAddressActivity.ACTION_NEW_USER);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this,
                                ReviewAddressActivity.class);
                        intent.setAction(ReviewAddressActivity.ACTION_NORMAL);
                        startActivity(intent);
                    }
                    return;
                } else if (forwardPage.contains("ShoppingCartActivity")) {
                    // The cart also needs an address first; with one, AppUtils opens the shopping
                    // cart.
                    if (!Account.hasAddress()) {
                        Intent intent = new Intent(this,
                                EditAddressActivity.class);
                        intent.setAction(EditAddressActivity.ACTION_NEW_USER);
                        startActivity(intent);
                    } else {
                        AppUtils.jumpToShoppingCart(this);
                    }
                    return;
                } else if (forwardPage.contains("OrderSummaryActivity")) {
                    // The order summary opens only with a non-empty orderIdentifier. The
                    // notification text is passed with needshowNotificationDialog false; without
                    // an id, only an error is logged.
                    if (orderIdentifier != null
                            && orderIdentifier.length() > 0) {
                        Intent intent = new Intent(this,
                                OrderSummaryActivity.class);
                        intent.putExtra("notification_info", notificationInfo);
                        intent.putExtra("orderId", orderIdentifier);
                        intent.putExtra("needshowNotificationDialog", false);
                        startActivity(intent);
                    } else
                        Logger.error(
                                SigninActivity.class.getSimpleName(),
                                "jumpAfterLogin--->error! OrderSummaryActivity, m_order_id==null");
                    return;

                } else if (forwardPage.contains("StartActivity")) {
                    // The static flag is set before the start activity is launched. CLEAR_TOP
                    // brings an existing start activity to the front and finishes any activities
                    // above it.
                    BaseStartActivity.pendingHomeReturn = true;

                    Intent intent = new Intent(this,
                            BaseStartActivity.getWorkingStartActivity());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);

                    overridePendingTransition(R.anim.fade_in,
                            R.anim.no_animation);
                    return;
                } else if (forwardPage.contains("WDShoppingBasketActivity")) {
                    // The basket route has the same address rule as the cart, with a fade-in in
                    // both branches.
                    if (!Account.hasAddress()) {
                        Intent intent = new Intent(this,
                                EditAddressActivity.class);
                        intent.setAction(EditAddressActivity.ACTION_NEW_USER);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in,
                                R.anim.no_animation);
                    } else {
                        Intent intent = new Intent(this,
                                WDShoppingBasketActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in,
                                R.anim.no_animation);
                    }
                    return;
                }

                else if (forwardPage.contains("WDMyProjectsActivity")) {
                    // The projects screen is reached through the deep-link handling, which may
                    // open nothing unless a My Books deep link is active.
                    jumpToDeepLinkScreen();
                    return;
                } else if (forwardPage.contains("FeedbackQuestionTempActivity")) {
                    // With comeFromContactUs false, the feedback screen opens. The title extra
                    // holds the int resource id R.string.contact_us, not the text.
                    if (!comeFromContactUs) {
                        Intent intent = new Intent(this, FeedbackQuestionTempActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", R.string.contact_us);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);

                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                        return;
                    } else {
                        // With comeFromContactUs true, the purchased-projects screen opens in edit
                        // mode and is marked as coming from contact us.
                        Intent intent = new Intent(SigninActivity.this, WDMyProjectsPurchasedActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("selectOrderstate", "edit");
                        intent.putExtra("from_where", "from_contact_us");
                        startActivity(intent);

                        SigninActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                } else if (forwardPage.contains("WDMyProjectsPurchasedActivity")) {
                    // pass the original extras on to the target activity
                    Intent intent = new Intent(this, WDMyProjectsPurchasedActivity.class);
                    // Every extra of this activity's intent is copied, ForwardPage and orderId
                    // included, so the target sees the same inputs.
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);

                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    return;
                }


                // Generic fallback: the name is read as a class under com.zalrolix.wrenda., with
                // the prefix added when missing. For example, "Foo" becomes
                // "com.zalrolix.wrenda.Foo". An unknown class throws and is only printed.
                String forwardPageTmp = forwardPage;
                if (!forwardPageTmp.startsWith("com.zalrolix.wrenda.")) {
                    forwardPageTmp = "com.zalrolix.wrenda." + forwardPage;
                }

                // Class.forName throws for a name that is not a class, and the catch below only
                // prints it, so nothing opens.
                Intent intent = new Intent(this, Class.forName(forwardPageTmp));

                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on every start, including a return from another screen. The page comes from the saved
     * preference, with the current field as the fallback, so the value saved by the last onStop or
     * onCreate wins. The title and pager are then updated, and the page is reported as displayed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackerHelper.sendTaplyticsView(context, "Account-CreateAccount");

        // The fallback is the field itself, so with no stored value the page chosen in onCreate,
        // or 1 after a setup failure, is kept.
        currentTab = SecurePreferenceManager.instance().getInt("CreateAccountSign_page_number",
                currentTab);
        if (viewPager != null) {
            if (currentTab == 0)
                setTitle(R.string.TITLE_SIGN_UP_FREEPRINTS);
            else
                setTitle(R.string.TITLE_LOGIN_FREEPRINTS);

            // Moves the pager without animation, unlike setCurrentTab, which scrolls smoothly.
            viewPager.setCurrentItem(currentTab);
        }


        // Page 0 is reported as the sign-up screen; any other value counts as the login screen.
        if (currentTab == 0) {
            AorBTestHelper.trackSignPageDisplayed();
            trackSignUpScreen();
            AmplitudeValueHelper.accountSignUpScreenDisplayed(AmplitudeValueHelper.getSource());

            TrackerHelper.sendView(SigninActivity.this, "and_sign_up");
            TrackerHelper.sendView(SigninActivity.this, "com_sign_up");
        } else {
            AmplitudeValueHelper.accountLogInScreenDisplayed(AmplitudeValueHelper.getSource());

            TrackerHelper.sendView(SigninActivity.this, "and_login");
            TrackerHelper.sendView(SigninActivity.this, "com_login");
        }
    }

    /**
     * Reports the current page as hidden and saves currentTab so the next onStart reopens the same
     * page; the keyboard is hidden as the screen goes away.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (currentTab == 0) {
            AmplitudeValueHelper.accountSignUpScreenHidden();
        } else {
            AmplitudeValueHelper.accountLogInScreenHidden();
        }

        SecurePreferenceManager.instance().putInt("CreateAccountSign_page_number", currentTab);

        CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Rebuilding the menu on every resume keeps the live chat and next items current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    /**
     * Sends Facebook's login request code to facebookLogin when that helper exists. Request code
     * 291 goes to googleSignIn unless the result is RESULT_CANCELED. Any other request code is
     * only handled by the superclass.
     */
    @Override
    public void onActivityResult(final int pRequestCode, int pResultCode,
                                 Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        if (CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() == pRequestCode) {
            if (null != facebookLogin) {
                facebookLogin.onActivityResult(pRequestCode, pResultCode, pData);
            }
        } else if (pRequestCode == 291) {
            // Google sign-in result
            if (pResultCode != RESULT_CANCELED) {
                if (null != googleSignIn) {
                    googleSignIn.HandleGoogleSignResult(pRequestCode, pResultCode, pData, this);
                }
            }

        }

    }

    /**
     * Starts the Facebook flow. Its result returns through onActivityResult to the helper, which
     * then calls afterBinding. If the helper is null or throws, the exception is reported and
     * nothing else happens.
     */
    public void loginUsingFacebook() {
        try {
            facebookLogin.doBinding(SigninActivity.this);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Binds the Google helper and starts sign-in right away. Any exception is printed and the flow
     * does not start.
     */
    public void loginUsingGoogleSignIn() {
        try {
            googleSignIn.doBinding(SigninActivity.this);
            // direct after bind, trigger sign in process
            googleSignIn.StartGoogleSignIn(SigninActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls the pager smoothly to the given page and reports it as displayed; 0 is sign-up and
     * any other index is login. currentTab is not changed here, so callers such as the tab
     * listener set it first.
     */
    public void setCurrentTab(int index) {
        viewPager.setCurrentItem(index, true);

        if (index == 0) {
            AorBTestHelper.trackSignPageDisplayed();
            trackSignUpScreen();
            AmplitudeValueHelper.accountSignUpScreenDisplayed(AmplitudeValueHelper.getSource());

            TrackerHelper.sendView(SigninActivity.this, "and_sign_up");
            TrackerHelper.sendView(SigninActivity.this, "com_sign_up");
        } else {
            AmplitudeValueHelper.accountLogInScreenDisplayed(AmplitudeValueHelper.getSource());

            TrackerHelper.sendView(SigninActivity.this, "and_login");
            TrackerHelper.sendView(SigninActivity.this, "com_login");
        }
    }

    /**
     * Pre-fills the login page with the given email and switches to the page at index. It fills
     * the login fragment through its own method when that fragment exists (a null fragment throws
     * and is caught), and also writes the email into the edtEmail_login field if it is in the view
     * tree. It then moves focus to the password field. currentTab is not updated here.
     */
    public void setEmailExistLogIn(int index, String email) {

        if (email != null && !TextUtils.isEmpty(email)) {
            try {
                tabAdapter.getLoginFragment().setEmailFromLoginHelper(email);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The page switch happens whether or not an email was given.
        viewPager.setCurrentItem(index, true);

        EditText edtEmail_Login = (EditText) findViewById(R.id.edtEmail_login);
        EditText edtPassword_Login = (EditText) findViewById(R.id.edtPassword_login);
        if (edtEmail_Login != null) {
            edtEmail_Login.setText(email);
        }
        // The password field is made focusable before requestFocus so the user can type the
        // password straight away.
        if (edtPassword_Login != null) {
            edtPassword_Login.setFocusable(true);
            edtPassword_Login.setFocusableInTouchMode(true);
            edtPassword_Login.requestFocus();
        }

    }

    /**
     * Records a cancel on the current page, then either goes back normally or, when forwardPage
     * contains "StartActivity", opens the start activity with CLEAR_TOP instead. In that case this
     * activity is not finished explicitly; it goes away only if CLEAR_TOP clears it. Any exception
     * falls back to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        try {
            if (currentTab == 0) {
                AmplitudeValueHelper.accountSignUpScreenCancelButtonTapped();
            } else {
                AmplitudeValueHelper.accountLogInScreenCancelButtonTapped();
            }
            if (forwardPage != null && forwardPage.contains("StartActivity")) {
                BaseStartActivity.pendingHomeReturn = true;

                Intent intent = new Intent(this,
                        BaseStartActivity.getWorkingStartActivity());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * The live chat entry from the base activity is always added; the common next menu is added
     * only when showNextButton is true. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.addLiveChatToOptionMenu(menu);

        if (showNextButton)
            NavigationHelper.CommonMenuCreation(menu, true);

        return true;
    }

    /**
     * navigate_next asks the fragment on the current page to move on. Item id 10001 opens live
     * chat after storing the current page's fragment class name as the tracking parameter. Any
     * other item hides the keyboard and goes to NavigationHelper. Every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            // The page found under the pager's tag is cast to Navigator. A null result, for
            // example when the page has not been created yet, does nothing.
            Navigator activeFragment = (Navigator) getActiveFragment(viewPager, currentTab);
            if (activeFragment != null)
                activeFragment.NavigateNext();
        } else if (item.getItemId() == 10001) {
            if (currentTab == 0)
                SecurePreferenceManager.instance().putString("livechat_track_param", CreateAccountFragment.class.getSimpleName());
            else if (currentTab == 1)
                SecurePreferenceManager.instance().putString("livechat_track_param", LoginFragment.class.getSimpleName());

            super.startLiveChatActivity();
        } else {
            try {
                CommonUtils.hideSoftKeyboard(this, getCurrentFocus());
            } catch (Exception e) {
                e.printStackTrace();
            }
            NavigationHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }

    /**
     * Finds the live fragment for a pager page through its FragmentPagerAdapter tag. It returns
     * null when the container is null or no fragment has been stored for that position yet.
     */
    public Fragment getActiveFragment(ViewPager container, int position) {
        if (container == null)
            return null;

        String name = makeFragmentTag(container.getId(), position);
        return getSupportFragmentManager().findFragmentByTag(name);
    }

    // tag under which the pager adapter stores its fragments
    private String makeFragmentTag(int viewId, int index) {
        // For example, a pager with view id 123 at index 1 gives "android:switcher:123:1".
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // log instead of crashing if the superclass throws here
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
    }

    /**
     * Does nothing when the intent has no extras or no notification_info key. Otherwise it shows
     * the text in a dialog and sets hasShownNotificationDialog to true; a failure is printed and
     * the flag is left unchanged.
     */
    private void processNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        if (extras.containsKey("notification_info")) {
            String noti_info = extras.getString("notification_info");
            Logger.info(SigninActivity.class.getSimpleName(), "processNotification: " + noti_info);

            try {
                androidx.appcompat.app.AlertDialog.Builder noti = new androidx.appcompat.app.AlertDialog.Builder(this);
                noti.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(noti_info)
                        .setPositiveButton(R.string.TXT_OK, null);
                noti.show();

                SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens FeedbackInitScreenActivity when SWITCH_ENABLE_LIVE_CHAT is on, or
     * FeedbackQuestionActivity otherwise. Both get the same fixed title, priority, subject and
     * type extras. The slide-down animation goes with the live chat screen, and fade-in with the
     * other.
     */
    public void jumpToContactSupport() {
        Intent intent = new Intent(this, FeedbackQuestionActivity.class);

        if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT)
            intent = new Intent(this, FeedbackInitScreenActivity.class);

        intent.putExtra("title",
                CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "Urgent");
        intent.putExtra("subject", "App Problem");
        intent.putExtra("type", "Other");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);

        if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT)
            overridePendingTransition(R.anim.slide_in_down,
                    R.anim.no_animation);
        else
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * Expects a non-null result, which both callers ensure because code 27 only comes from a
     * non-null object. Each text comes from the result when its key is present and not JSON null,
     * and otherwise falls back to the phone-taken strings. Contact Support opens
     * jumpToContactSupport, and Cancel only closes the dialog.
     */
    private void showAccountExistsDialog(JSONObject result) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(SigninActivity.this);

        String strTitle = null;
        String strMsg = null;

        // isNull is true for a missing key and for an explicit JSON null, so either case uses the
        // local default title.
        if (!result.isNull("title"))
            strTitle = result.optString("title");
        else
            strTitle = CountryLocale
                    .getString(R.string.TXT_MOBILENUMBER_TAKEN);

        if (!result.isNull(HttpHelper.kResponseMessage))
            strMsg = result.optString(HttpHelper.kResponseMessage);
        else
            strMsg = CountryLocale
                    .getString(R.string.TXT_PHONE_ALREADY_EXIST);

        alert.setTitle(strTitle)
                .setMessage(strMsg)
                .setPositiveButton(CountryLocale.getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jumpToContactSupport();
                    }
                }).setNegativeButton(CountryLocale.getString(R.string.TXT_CANCEL), null);
        alert.create().show();
    }

    /**
     * Returns false for an empty string, for a number of the wrong length for the current country
     * code, and for one that fails the country's format check; only a number that passes all three
     * is accepted. For example, "" returns false at the first check before the validator is
     * called. The text must not be null.
     */
    private boolean isValidMobileNumber(String phoneNumber) {
        boolean isValid = false;
        if (phoneNumber.isEmpty()) {
            return isValid;
        }

        if (!addressValidator.checkLength(phoneNumber, CountryLocale.getCountryCode())) {
            return isValid;
        }

        if (!addressValidator.checkValid(phoneNumber, CountryLocale.getCountryCode())) {
            return isValid;
        }

        return true;
    }
}
