/*
 * Runs the email sign-up screen hosted by SigninActivity. onCreateView wires the name, email and
 * password fields, plus phone fields in India only, locale-dependent terms and privacy links, and
 * a strip of password tips built from rules supplied by DeveloperPreferences. Those rules load
 * either right away or later in dataReadyNow, and every password edit recolours the tips through
 * checkPasswordRules. The button, the keyboard Done action and NavigateNext all call execute,
 * which runs validate, then an optional email-domain typo check, then createAccount. The
 * progressDialog field is shared by createAccount, dismissProgress, onResume and onDestroyView.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.views.TextCapWordsButton;
import com.zalrolix.wrenda.AddressFieldUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhoneNumberWatcher;
import com.zalrolix.wrenda.helper.PushNotificationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.MultiDataLoader;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IDeveloperPreferencesListener so that DeveloperPreferences.update(this) can call back
 * into dataReadyNow. Implements Navigator so a host can start submission through NavigateNext,
 * which goes down the same path as the create button.
 */
public class CreateAccountFragment extends BaseFragment implements IDeveloperPreferencesListener, Navigator {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private LinearLayout passwordTipContainer;
    private TextView passwordTipMessage;
    /**
     * Rules parsed from DeveloperPreferences in server order. onCreateView replaces this with a
     * fresh empty list before any rule loading, so until then it is null; checkPasswordRules
     * treats null or empty as having no rules.
     */
    private List<PasswordRule> passwordRules;
    private Button createAccountButton;
    private FrameLayout buttonContainer;
    private ScrollView scrollView;
    private ProgressDialog progressDialog = null;
    private CheckBox showPasswordCheckBox;
    /**
     * Holds one view per rule whose isDisplay is true, in rule order. Position i in this list is
     * not rule i when a hidden rule comes first, which is why checkPasswordRules keeps a separate
     * tip counter.
     */
    private List<TextView> passwordTipViews = new ArrayList<>();
    /**
     * Created lazily in createAccount the first time it is needed.
     */
    private Handler handler;
    private TextView signUpDescription;
    private FrameLayout termsContainer;
    private TextView termsAndPrivacyText;
    private TextView loginInfoTextView;
    private View phoneNumberFrame;
    private EditText phoneNumberField;
    private ImageButton phoneHelpButton;
    private View thirdPartyPhoneFrame;
    private EditText thirdPartyPhoneField;
    private ImageButton thirdPartyPhoneHelpButton;
    /**
     * Supplies the maximum length, length check and validity check for phone numbers, keyed by
     * CountryLocale.getCountryCode(). Both phone fields and validate use it.
     */
    protected AddressFormatter phoneValidator = new AddressFormatter();

    /**
     * Set only through setParentActivity. The login link built in buildLoginLinkText does nothing
     * while this is unset or its activity has been collected.
     */
    private WeakReference<SigninActivity> activityRef;

    /**
     * Both colours are read from application resources when the fragment object is constructed, so
     * PurpleRainApp.getLastInstance must already return an instance by then. errorColor marks
     * unmet rules and the unmet message; tipColor marks met ones.
     */
    private int errorColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrRed);
    private int tipColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);
    // Email check
    private Map<String, String> domainCorrections = new LinkedHashMap<>();
    /**
     * The order of this list decides which correct domain wins when the same typo appears under
     * more than one key, because execute scans it front to back and stops at the first hit.
     */
    private List<String> commonDomains = new ArrayList<>();
    /**
     * Built in the constructor and attached to passwordField in onCreateView.
     */
    private TextWatcher passwordWatcher;
    
    /**
     * Fills commonDomains in a locale-specific order and fills domainCorrections with comma-joined
     * typo lists keyed by the correct domain. Only execute reads either one.
     */
    public CreateAccountFragment() {
        // US and India use one ordering. Every other locale uses another that moves the UK and
        // French domains forward. Both arrays hold the same 14 domains, so only precedence
        // differs.
        if (CountryLocale.isUS() || CountryLocale.isIN()) {
            String domains[] = new String[] {
                    "gmail.com",
                    "yahoo.com",
                    "hotmail.com",
                    "aol.com",
                    "icloud.com",
                    "comcast.net",
                    "live.com",
                    "ymail.com",
                    "outlook.com",
                    "hotmail.co.uk",
                    "yahoo.co.uk",
                    "hotmail.fr",
                    "googlemail.com",
                    "btinternet.com",
            };
            commonDomains.addAll(Arrays.asList(domains));
        } else {
            String domains[] = new String[] {
                    "gmail.com",
                    "hotmail.co.uk",
                    "hotmail.com",
                    "yahoo.co.uk",
                    "icloud.com",
                    "outlook.com",
                    "hotmail.fr",
                    "yahoo.com",
                    "live.com",
                    "googlemail.com",
                    "btinternet.com",
                    "aol.com",
                    "comcast.net",
                    "ymail.com",
            };
            commonDomains.addAll(Arrays.asList(domains));
        }
        // domain => typo_domains
        domainCorrections.put("gmail.com", "rmail.com,nmail.com,tmail.com,hmail.com,gnail.com,gkail.com,gjail.com,gmsil.com,gmzil.com,gmqil.com,gmaol.com,gmaul.com,gmakl.com,gmaip.com,gmaim.com,gmaik.com");
        domainCorrections.put("yahoo.com", "yaho.com,tahoo.com,uahoo.com,hahoo.com,yshoo.com,yzhoo.com,yqhoo.com,yanoo.com,yatoo.com,yagoo.com,yaboo.com,yahio.com,yahlo.com,yahpo.com,yahoi.com,yahol.com,yahop.com");
        // Entries with a leading capital, such as Hitmail.com, still match lowercase input,
        // because execute compares domains with equalsIgnoreCase.
        domainCorrections.put("hotmail.com", "Hitmail.com,Hltmail.com,Hptmail.com,Hormail.com,Hogmail.com,Hoymail.com,Hotnail.com,Hotkail.com,Hotjail.com,Hotmsil.com,Hotmzil.com,Hotmqil.com,Hotmaol.com,Hotmaul.com,Hotmakl.com,Hotmaip.com,Hotmaim.com,Hotmaik.com");
        domainCorrections.put("aol.com", "Ail.com,All.com,Apl.com,Aop.com,Aom.com,Aok.com");
        domainCorrections.put("icloud.com", "icluod.com,ocloud.com,ucloud.com,kcloud.com,idloud.com,ivloud.com,ixloud.com,icpoud.com,icmoud.com,ickoud.com,icliud.com,icllud.com,iclpud.com,icloid.com,icloyd.com,iclojd.com,icloue.com,iclous.com,iclouc.com,iclouf.com");
        domainCorrections.put("comcast.net", "comcsat.net,domcast.net,vomcast.net,xomcast.net,cimcast.net,clmcast.net,cpmcast.net,concast.net,cokcast.net,cojcast.net,comdast.net,comvast.net,comxast.net,comcsst.net,comczst.net,comcqst.net,comcaet.net,comcaat.net,comcadt.net,comcawt.net,comcasr.net,comcasg.net,comcasy.net");
        domainCorrections.put("live.com", "liev.com,pive.com,mive.com,kive.com,love.com,luve.com,lkve.com,lice.com,libe.com,life.com");
        domainCorrections.put("ymail.com", "tmail.com,umail.com,hmail.com,ynail.com,ykail.com,yjail.com,ymsil.com,ymzil.com,ymqil.com,ymaol.com,ymaul.com,ymakl.com,ymaip.com,ymaim.com,ymaik.com");
        domainCorrections.put("hotmail.co.uk", "Hitmail.co.uk,Hltmail.co.uk,Hptmail.co.uk,Hormail.co.uk,Hogmail.co.uk,Hoymail.co.uk,Hotnail.co.uk,Hotkail.co.uk,Hotjail.co.uk,Hotmsil.co.uk,Hotmzil.co.uk,Hotmqil.co.uk,Hotmaol.co.uk,Hotmaul.co.uk,Hotmakl.co.uk,Hotmaip.co.uk,Hotmaim.co.uk,Hotmaik.co.uk");
        domainCorrections.put("yahoo.co.uk", "yaho.co.uk,tahoo.co.uk,uahoo.co.uk,hahoo.co.uk,yshoo.co.uk,yzhoo.co.uk,yqhoo.co.uk,yanoo.co.uk,yatoo.co.uk,yagoo.co.uk,yaboo.co.uk,yahio.co.uk,yahlo.co.uk,yahpo.co.uk,yahoi.co.uk,yahol.co.uk,yahop.co.uk");
        domainCorrections.put("hotmail.fr", "notmail.fr,totmail.fr,gotmail.fr,botmail.fr,hitmail.fr,hltmail.fr,hptmail.fr,hormail.fr,hogmail.fr,hoymail.fr,hotnail.fr,hotkail.fr,hotjail.fr,hotmsil.fr,hotmzil.fr,hotmqil.fr,hotmaol.fr,hotmaul.fr,hotmakl.fr,hotmaip.fr,hotmaim.fr,hotmaik.fr");
        domainCorrections.put("outlook.com", "uotlook.com,outlok.com,iutlook.com,lutlook.com,putlook.com,oitlook.com,oytlook.com,ojtlook.com,ourlook.com,ouglook.com,ouylook.com,outpook.com,outmook.com,outkook.com,outliok.com,outllok.com,outlpok.com,outloik.com,outlolk.com,outlopk.com,outlooi.com,outlooo.com,outlool.com,outloom.com");
        domainCorrections.put("btinternet.com", "btniternet.com,btintrenet.com,btitnernet.com,bitnternet.com,ntinternet.com,gtinternet.com,vtinternet.com,brinternet.com,bginternet.com,byinternet.com,btonternet.com,btunternet.com,btknternet.com,btimternet.com,btihternet.com,btibternet.com,btinrernet.com,btingernet.com,btinyernet.com,btinteenet.com,btintetnet.com,btintegnet.com,btintefnet.com,btintermet.com,btinterhet.com,btinterbet.com,btinterner.com,btinterneg.com,btinterney.com");
        domainCorrections.put("googlemail.com", "Googelmail.com,Goglemail.com,Gioglemail.com,Gloglemail.com,Gpoglemail.com,Goiglemail.com,Golglemail.com,Gopglemail.com,Goorlemail.com,Goonlemail.com,Gootlemail.com,Goohlemail.com,Googpemail.com,Googmemail.com,Googkemail.com,Googlenail.com,Googlekail.com,Googlejail.com,Googlemsil.com,Googlemzil.com,Googlemqil.com,Googlemaol.com,Googlemaul.com,Googlemakl.com,Googlemaip.com,Googlemaim.com,Googlemaik.com");

        // Only afterTextChanged acts. On non-empty text it re-evaluates every rule; when the field
        // is cleared it returns all tips and the message to the error colour.
        passwordWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    checkPasswordRules(s);
                } else {
                    resetRuleColors();
                }
            }
        };
    }

    /**
     * Casts to SigninActivity, so passing any other Activity throws ClassCastException. The weak
     * reference does not keep the activity alive while this fragment object exists.
     */
    public void setParentActivity(Activity activity) {
        activityRef = new WeakReference<>((SigninActivity)activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned root itself.
        View root = inflater.inflate(R.layout.fragment_createaccount_a, container, false);

        // At most one of the single-line and two-line tip layouts ends up visible. The two-line
        // layout is used only for FR, DE, AT or French-language BE on a device not flagged as a
        // possible tablet. When tipLayout is missing from the inflated layout, neither layout is
        // touched.
        View tipLayout = root.findViewById(R.id.layout_tip);
        View twoLineTipLayout = root.findViewById(R.id.layout_tip_twoline);
        if (CountryLocale.isFR() || CountryLocale.isDE() || CountryLocale.isAT() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR())) {
            if (!PurpleRainApp.getLastInstance().isPossibleTabletDevice()) {
                if (tipLayout != null) {
                    tipLayout.setVisibility(View.GONE);
                    twoLineTipLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (tipLayout != null) {
                    tipLayout.setVisibility(View.VISIBLE);
                    twoLineTipLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (tipLayout != null) {
                tipLayout.setVisibility(View.VISIBLE);
                twoLineTipLayout.setVisibility(View.GONE);
            }
        }

        // Field references are looked up before any listener below uses them. Several listeners
        // capture root and call scrollToView with a field's getTop as the target Y.
        createAccountButton = (Button)root.findViewById(R.id.btnCreateAccount);
        buttonContainer = (FrameLayout)root.findViewById(R.id.button_container);

        firstNameField = (EditText)root.findViewById(R.id.edtFirstname);
        lastNameField = (EditText)root.findViewById(R.id.edtLastname);

        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen extract editor in
        // landscape. IME_ACTION_NEXT moves focus onward from the keyboard.
        firstNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // Forbidden characters are filtered first, then a 31-character limit is applied. Each name
        // field's LengthLimitFilter is given the other name field: first name gets lastNameField
        // here, and last name gets firstNameField below.
        firstNameField.setFilters(
                new InputFilter[]{ 
                        new AddressFieldUtils.ForbiddenCharFilter(),
                        new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.FIRST_NAME, lastNameField)
                });
        // Every text field gets its own EmojiStripWatcher, which rewrites the text and restores
        // the cursor when characters are stripped.
        firstNameField.addTextChangedListener(new EmojiStripWatcher(firstNameField));
        // First name is the only field that also scrolls on click. A tap on a field that already
        // has focus fires no focus change, so the click listener still brings it into view.
        firstNameField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollToView(root, firstNameField.getTop());
            }
        });
        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(root, firstNameField.getTop());
                }
            }
        });

        lastNameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        lastNameField.setFilters(
                new InputFilter[]{ 
                        new AddressFieldUtils.ForbiddenCharFilter(),
                        new AddressFieldUtils.LengthLimitFilter(31, getContext(), AddressFieldUtils.AddressField.LAST_NAME, firstNameField)
                });
        lastNameField.addTextChangedListener(new EmojiStripWatcher(lastNameField));
        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(root, lastNameField.getTop());
                }
            }
        });

        // The email field keeps the default IME action and has no input filter. Trimming happens
        // later, in validate and createAccount.
        emailField = (EditText)root.findViewById(R.id.edtEmail);
        emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailField.addTextChangedListener(new EmojiStripWatcher(emailField));
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToView(root, emailField.getTop());
                }
            }
        });

        passwordField = (EditText)root.findViewById(R.id.edtPassword);
        // Starts hidden. The show-password preference below may switch it to visible.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setTypeface(DEFAULT) follows every input-type change in this class. Password input types
        // on Android switch the field to a monospace face, and this keeps the normal face instead.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordField.addTextChangedListener(new EmojiStripWatcher(passwordField));
        passwordTipContainer = (LinearLayout)root.findViewById(R.id.passwordtipcontainer);

        // Places the tip container relative to the button container once it has a measured height.
        // The listener removes itself only after a successful pass, so it keeps running on every
        // layout until the height is positive and the activity is attached.
        passwordTipContainer.getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int heightOffsetOfTip = 5;
                int offset;
                if (passwordTipContainer.getMeasuredHeight() > 0 && buttonContainer != null && getActivity() != null) {
                    CommonUtils.getScreenWidth(getActivity());
                    // Example: a measured height of 334 px gives offset (334 / 334) × 84 = 84.
                    // Then topMargin = buttonContainer top − 334 + 84 + 5 dp converted to pixels.
                    offset = (int)((passwordTipContainer.getMeasuredHeight() / 334.0f) * 84);
                    FrameLayout.LayoutParams parentParam = (FrameLayout.LayoutParams)passwordTipContainer.getLayoutParams();
                    parentParam.topMargin = buttonContainer.getTop() - passwordTipContainer.getMeasuredHeight() + offset + CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), heightOffsetOfTip);
                    passwordTipContainer.setLayoutParams(parentParam);
                    passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        scrollView = (ScrollView) root.findViewById(R.id.viewparent);

        // Tips appear only while the password field has focus, preferences are ready and at least
        // one rule loaded. INVISIBLE rather than GONE keeps the container's space in the frame, so
        // the layout does not shift as focus moves.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && DeveloperPreferences.isReady()) {
                    if (passwordRules != null && !passwordRules.isEmpty()) {
                        passwordTipContainer.setVisibility(View.VISIBLE);

                    } else {
                        passwordTipContainer.setVisibility(View.INVISIBLE);

                    }

                    // The scroll target for the password field adds buttonContainer's top to the
                    // field's own top. scrollOnKeyboardShown uses the same sum, and scrollToView
                    // still caps it.
                    scrollToView(root, passwordField.getTop() + buttonContainer.getTop());

                } else {
                    passwordTipContainer.setVisibility(View.INVISIBLE);
                }

            }
        });

        // Added after the EmojiStripWatcher, so stripped text reaches the rule check in its
        // cleaned form.
        passwordField.addTextChangedListener(passwordWatcher);

        // Keyboard Done submits through execute just as the button does, but without the two
        // tracking calls the button makes first.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    execute();
                    return true;
                }
                return false;
            }
        });

        // The checkbox may be absent from some layouts; the field then stays in the
        // hidden-password type set above.
        showPasswordCheckBox = (CheckBox)root.findViewById(R.id.chkShowPassword);
        if (showPasswordCheckBox != null) {
            showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean b) {

                    // Checked shows the password and unchecked hides it. The input type is changed
                    // only when the field exists.
                    if (b) {
                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setTypeface(Typeface.DEFAULT);
                        }

                    } else {
                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setTypeface(Typeface.DEFAULT);
                        }
                    }

                    if (passwordField != null) {
                        // Re-setting the same text and moving the cursor to the end keeps the
                        // caret after what was typed. setText also fires passwordWatcher, which
                        // re-checks the rules on the same text.
                        passwordField.setText(passwordField.getEditableText().toString());
                        passwordField.setSelection(passwordField.getEditableText().length());
                    }

                    // The choice is stored under CreateAccount_page_show_password and read back
                    // below whenever the view is created again.
                    SecurePreferenceManager.instance().putBoolean("CreateAccount_page_show_password", b);
                }
            });

            // Defaults to true, so the password is visible until the user unchecks the box once.
            // On a fresh checkbox, setChecked(true) changes state and fires the listener above,
            // which also writes the preference back. setChecked(false) fires nothing, so the
            // explicit input-type lines handle that case.
            boolean isShowPwd = SecurePreferenceManager.instance().getBoolean("CreateAccount_page_show_password", true);

            if (isShowPwd) {
                showPasswordCheckBox.setChecked(true);
                if (passwordField != null) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setTypeface(Typeface.DEFAULT);
                }
            } else {
                showPasswordCheckBox.setChecked(false);
                if (passwordField != null) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setTypeface(Typeface.DEFAULT);
                }
            }
        }

        // Phone entry is shown only for India. Its length limit comes from
        // phoneValidator.maxLength for the current country code, and PhoneNumberWatcher is
        // attached with the same validator. In other locales the frame is hidden and
        // phoneNumberField is never read.
        phoneNumberFrame = root.findViewById(R.id.PhoneNumberFrame);
        phoneNumberField = (EditText)root.findViewById(R.id.shippingaddress_phone_number);
        if(CountryLocale.isIN()){
            phoneNumberField.setHint(R.string.TXT_PHONE);
            phoneNumberField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            int maxLength = phoneValidator.maxLength(CountryLocale.getCountryCode());
            InputFilter[] fArray = new InputFilter[1];
            // The array is built afresh and replaces any filters from the layout, because
            // setFilters replaces the whole set.
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            phoneNumberField.setFilters(fArray);
            phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneNumberField.addTextChangedListener(new PhoneNumberWatcher(phoneNumberField, phoneValidator));

            phoneHelpButton = (ImageButton)root.findViewById(R.id.btnPhoneNumberHelp);
            if(phoneHelpButton != null) {
                phoneHelpButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // Every tap builds a new dialog with the help message and a single OK
                        // button that only closes it.
                        AlertDialog.Builder phoneHelpDialog = new AlertDialog.Builder(getActivity());
                        phoneHelpDialog.setPositiveButton(R.string.TXT_OK, null);
                        phoneHelpDialog.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                        AlertDialog dialog = phoneHelpDialog.create();
                        dialog.show();
                    }
                });
            }
        } else{
            phoneNumberFrame.setVisibility(View.GONE);
        }


        // The second phone field, in the third-party sign-in area, gets the same India-only setup.
        // Elsewhere it is hidden along with the txt_and label, which is then assumed to be
        // present.
        thirdPartyPhoneFrame = root.findViewById(R.id.PhoneNumberFrame_ThirdParty);
        if(CountryLocale.isIN()){
            thirdPartyPhoneField = (EditText)root.findViewById(R.id.shippingaddress_phone_number_ThirdParty);
            thirdPartyPhoneField.setHint(R.string.TXT_PHONE);
            thirdPartyPhoneField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            int maxLength = phoneValidator.maxLength(CountryLocale.getCountryCode());
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            thirdPartyPhoneField.setFilters(fArray);
            thirdPartyPhoneField.setInputType(InputType.TYPE_CLASS_PHONE);
            thirdPartyPhoneField.addTextChangedListener(new PhoneNumberWatcher(thirdPartyPhoneField, phoneValidator));

            thirdPartyPhoneHelpButton = (ImageButton)root.findViewById(R.id.btnPhoneNumberHelp_ThirdParty);
            if(thirdPartyPhoneHelpButton != null) {
                thirdPartyPhoneHelpButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        AlertDialog.Builder phoneHelpDialog = new AlertDialog.Builder(getActivity());
                        phoneHelpDialog.setPositiveButton(R.string.TXT_OK, null);
                        phoneHelpDialog.setMessage(getActivity().getResources().getString(R.string.TXT_PHONE_HELP_MSG));
                        AlertDialog dialog = phoneHelpDialog.create();
                        dialog.show();
                    }
                });
            }

        } else{
            thirdPartyPhoneFrame.setVisibility(View.GONE);
            TextView txt_and = (TextView)root.findViewById(R.id.txt_and);
            txt_and.setVisibility(View.GONE);
        }


        root.findViewById(R.id.btnHaveAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts getActivity() directly, so this fragment has to be hosted by
                // SigninActivity. It then switches to tab 1.
                SigninActivity pairActivity = (SigninActivity) CreateAccountFragment.this.getActivity();
                pairActivity.setCurrentTab(1);
            }
        });

        root.findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking fires on every tap, before execute, even when validation then stops the
                // request.
                FreePrintsApi.getsInstance().trackEvent("enter_screen", "sign_up", null);

                AmplitudeValueHelper.accountSignUpScreenSignUpButtonTapped();

                execute();
            }
        });

        // French and Polish text sets both third-party button text sizes to 17. Either button may
        // be missing from the layout.
        if(CountryLocale.isLaunguageFR() || CountryLocale.isLaunguagePL()){
            TextCapWordsButton sing_in_loginFacebook = (TextCapWordsButton)root.findViewById(R.id.sing_in_loginFacebook);
            if(sing_in_loginFacebook!=null){
                sing_in_loginFacebook.setTextSize(17);
            }

            TextCapWordsButton sign_in_loginGoogle = (TextCapWordsButton)root.findViewById(R.id.sign_in_loginGoogle);
            if(sign_in_loginGoogle!=null){
                sign_in_loginGoogle.setTextSize(17);
            }
        }

        // Fills ThirdPartSignView from ThirdPartConfig.INSTANCE and then sets the content width
        // for the current activity. onConfigurationChanged repeats the width step.
        ThirdPartSignView mThirdPartSignView = (ThirdPartSignView)root.findViewById(R.id.mThirdPartSignView);
        mThirdPartSignView.updateVew(ThirdPartConfig.INSTANCE.getThirdPartInfo());
        CommonUtils.setContentWidth(root.findViewById(R.id.container), getActivity());

        // A new empty list on each onCreateView drops rules from any earlier view before
        // loadPasswordRules runs.
        passwordRules = new ArrayList<>();
        passwordTipMessage = (TextView)root.findViewById(R.id.passwordtipmessage);
        // The message starts in the error colour. checkPasswordRules switches it to tipColor only
        // when the password meets the minimum.
        passwordTipMessage.setTextColor(errorColor);
        // If preferences are already available, the four steps run here in dependency order. Rules
        // must load before tips are built from them, and colours are reset only once tip views
        // exist. Otherwise DeveloperPreferences.update calls dataReadyNow, which runs the same
        // steps.
        if (DeveloperPreferences.isReady()) {
            loadPasswordRules();
            buildPasswordTips(passwordTipContainer);
            resetRuleColors();
            scrollOnKeyboardShown();
        } else {
            // Make sure latest password rules loaded.
            DeveloperPreferences.update(this);
        }

        final LinearLayout layout= (LinearLayout)root.findViewById(R.id.passwordtipparent);
        // Runs once, on the first layout. When passwordtipparent has no children, meaning no tip
        // was built, the container height becomes offset plus two 18 sp lines. Its bottom then
        // lands at buttonContainer top + offset. Example: a measured height of 334 gives offset
        // 80, so the bottom sits 80 px below the button container's top.
        passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int offset;
                if (layout.getChildCount() <= 0) {
                    offset = (int)((passwordTipContainer.getMeasuredHeight() / 334.0f) * 80);
                    FrameLayout.LayoutParams parentParam = (FrameLayout.LayoutParams)passwordTipContainer.getLayoutParams();
                    parentParam.height = offset + CommonUtils.sp2px(PurpleRainApp.getLastInstance(), 18) * 2;
                    parentParam.topMargin = buttonContainer.getTop() - parentParam.height + offset;
                    passwordTipContainer.setLayoutParams(parentParam);
                }
            }
        });


        signUpDescription = (TextView)root.findViewById(R.id.txtSignUpDescription);
        termsAndPrivacyText = (TextView)root.findViewById(R.id.tvTermsAndPrivacy);

        // The listed EU locales show the combined sign-up sentence with inline links in
        // signUpDescription. All others keep signUpDescription INVISIBLE, still taking its space,
        // and show the terms text instead.
        if (CountryLocale.isFR() || CountryLocale.isIT() || CountryLocale.isDE() || CountryLocale.isAT() || CountryLocale.isES() || CountryLocale.isNL() || CountryLocale.isBE()) {
            signUpDescription.setVisibility(View.VISIBLE);
            termsAndPrivacyText.setVisibility(View.GONE);
            // The clickable spans from buildSignUpLinks receive taps only because
            // LinkMovementMethod is set on the view.
            signUpDescription.setText(buildSignUpLinks());
            signUpDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            signUpDescription.setVisibility(View.INVISIBLE);
            termsAndPrivacyText.setVisibility(View.VISIBLE);
        }

        createAccountButton.getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                signUpDescription.getVisibility();

                createAccountButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The login prompt may be missing from some layouts. When present, its span needs
        // LinkMovementMethod to receive taps.
        loginInfoTextView = (TextView) root.findViewById(R.id.createAccountLoginInfo);
        if (loginInfoTextView != null ) {
            loginInfoTextView.setText(buildLoginLinkText());
            loginInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The terms text gets its spans in every locale, even where the view is hidden.
        termsAndPrivacyText.setText(buildTermsAndPrivacyText());
        termsAndPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // termsContainer holds the terms text. For US, UK and India, it also gets the info icon
        // and the transparent link buttons that are added after layout.
        termsContainer = root.findViewById(R.id.containerTermsAndPrivacy);
        termsContainer.setVisibility(View.VISIBLE);
        if (CountryLocale.isUS() || CountryLocale.isUK() || CountryLocale.isIN()) {
            // Waits for a laid-out terms text with a real width and an attached context, then
            // removes itself, so the icon and overlays are added once. Every position below comes
            // from the bounds of the text's second line (index 1), read through getLineBounds.
            termsAndPrivacyText.getViewTreeObserver().addOnGlobalLayoutListener(new  ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (termsAndPrivacyText.getWidth() <= 0) {
                        return;
                    }

                    if (getContext() == null) {
                        Logger.error("CreateAccountFragment", "onGlobalLayout: context is null");
                        return;
                    }

                    termsAndPrivacyText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final Rect controllerBounds = new Rect();
                    termsAndPrivacyText.getLineBounds(1, controllerBounds);

                    ImageView privacyDeclaredImageView = new ImageView(getContext());
                    privacyDeclaredImageView.setImageResource(R.drawable.info);
                    // Vertical padding equals one line height, and horizontal padding is twice the
                    // first character's width. Both widen the tap area around the drawn icon.
                    // Example: a 50 px line and a 10 px first character give horizontal padding
                    // 20, an image of 40 + 40 = 80 by 40 + 100 = 140 px, and vertical padding 50.
                    int padding = controllerBounds.height();
                    int horizontalPadding, imageWidth, imageHeight, infoLeftMargin, infoTopMargin;
                    Layout layout = termsAndPrivacyText.getLayout();
                    float x1 = layout.getPrimaryHorizontal(0);
                    float x2 = layout.getPrimaryHorizontal(1);
                    // Horizontal padding is twice the width of the first character
                    horizontalPadding = (int)(x2 - x1) * 2;
                    imageWidth = (int)(controllerBounds.height() * 0.8f + horizontalPadding * 2);
                    imageHeight = (int)(controllerBounds.height() * 0.8f + padding * 2);

                    if (CountryLocale.isDE() || CountryLocale.isAT()) {
                        infoTopMargin = (int)(controllerBounds.height() * 2 + controllerBounds.height() * 2 * 0.2f - padding);
                    } else {
                        // With the 50 px line above, this gives 50 + 10 − 50 = 10 px. The negative
                        // padding term lifts the padded view so its drawn icon sits near the
                        // second line.
                        infoTopMargin = (int)(controllerBounds.height() + controllerBounds.height() * 0.2f - padding);
                    }
                    infoLeftMargin = (int)(controllerBounds.right + termsAndPrivacyText.getLeft() - (controllerBounds.height() * 0.8f + horizontalPadding));

                    // The margins only take effect with top-left gravity inside the FrameLayout
                    // container.
                    FrameLayout.LayoutParams privacyDeclaredImageViewLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                    privacyDeclaredImageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    privacyDeclaredImageViewLayoutParams.leftMargin = infoLeftMargin;
                    privacyDeclaredImageViewLayoutParams.topMargin = infoTopMargin;
                    privacyDeclaredImageView.setPadding(horizontalPadding, padding, horizontalPadding, padding);

                    termsContainer.addView(privacyDeclaredImageView, privacyDeclaredImageViewLayoutParams);

                    // The dialog shows TXT_PRIVACY_MSG under the TXT_EMAIL title. OK only
                    // dismisses it. A missing context is logged and nothing is shown.
                    privacyDeclaredImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getContext() == null) {
                                Logger.error("CreateAccountFragment", "onClick: context is null");
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.TXT_EMAIL)
                                    .setMessage(R.string.TXT_PRIVACY_MSG)
                                    .setPositiveButton(CountryLocale.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                    addLinkOverlay(controllerBounds, CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), CountryLocale.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                    addLinkOverlay(controllerBounds, CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), CountryLocale.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE));
                }
            });
        }

        loginInfoTextView = (TextView) root.findViewById(R.id.createAccountLoginInfo);
        if (loginInfoTextView != null ) {
            loginInfoTextView.setText(buildLoginLinkText());
            loginInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return root;
    }

    /**
     * Underlines, colours and makes clickable the first occurrence of TXT_SIGN_UP_S_2, which opens
     * terms, and TXT_SIGN_UP_S_3, which opens privacy, inside TXT_SIGN_UP_S_1. If a part is not
     * found, indexOf gives −1 and setSpan throws. The exception is printed and the string is
     * returned with only the spans set before that point.
     */
    private SpannableString buildSignUpLinks(){
        String privacyStr = CountryLocale.getString(R.string.TXT_SIGN_UP_S_1);
        SpannableString spanString = new SpannableString(privacyStr);
        try {
            int start = privacyStr.indexOf(CountryLocale.getString(R.string.TXT_SIGN_UP_S_2) );
            int end = start + CountryLocale.getString(R.string.TXT_SIGN_UP_S_2).length();
            spanString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan cSpanT = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if(getActivity()!=null) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            };
            spanString.setSpan(cSpanT, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Underline, click and colour spans share the same range. The colour comes from a
            // fixed ARGB string rather than a resource.
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = privacyStr.indexOf(CountryLocale.getString(R.string.TXT_SIGN_UP_S_3));
            end = start + CountryLocale.getString(R.string.TXT_SIGN_UP_S_3).length();
            spanString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan cSpanP = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if(getActivity()!=null) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            };
            spanString.setSpan(cSpanP, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return spanString;
    }

    /**
     * Uses the same span pattern as buildSignUpLinks, applied to TXT_TERMS_AND_PRIVACY_DECLARE
     * with TXT_CREATE_ACCOUNT_TERMS and TXT_CREATE_ACCOUNT_PRIVACY. addLinkOverlay later locates
     * these same strings on screen.
     */
    private SpannableString buildTermsAndPrivacyText() {
        String privacyStr = CountryLocale.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString spanString = new SpannableString(privacyStr);
        try {
            int start = privacyStr.indexOf(CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS) );
            int end = start + CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();
            spanString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan cSpanT = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Each click clears focus from the terms text before opening the page, and
                    // opens nothing while detached.
                    if (termsAndPrivacyText != null) {
                        termsAndPrivacyText.clearFocus();
                    }

                    if(getActivity()!=null) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            };
            spanString.setSpan(cSpanT, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = privacyStr.indexOf(CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            end = start + CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();
            spanString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan cSpanP = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (termsAndPrivacyText != null) {
                        termsAndPrivacyText.clearFocus();
                    }

                    if(getActivity()!=null) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            };
            spanString.setSpan(cSpanP, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return spanString;
    }

    /**
     * Finds create_account_login without regard to case by searching a lowercased copy, then spans
     * the original string at that index for the link's original length. Example: "Already a
     * member? Log in" with link "log in" gives start 18 and end 24.
     */
    private SpannableString buildLoginLinkText() {
        String loginStr = CountryLocale.getString(R.string.create_account_login_info);
        String loginStrL = CountryLocale.getString(R.string.create_account_login_info).toLowerCase();
        SpannableString spanString = new SpannableString(loginStr);
        try {
            int start = loginStrL.indexOf(CountryLocale.getString(R.string.create_account_login).toLowerCase());
            int end = start + CountryLocale.getString(R.string.create_account_login).length();
            ClickableSpan cSpanT = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().NavigateToItem(1);
                        AmplitudeValueHelper.accountSignUpScreenLogInButtonTapped();
                    }
                }

                // An empty updateDrawState suppresses the default link underline and link colour,
                // leaving the ForegroundColorSpan below to colour the text.
                @Override
                public void updateDrawState(TextPaint ds) {
                }
            };
            spanString.setSpan(cSpanT, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")),start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return spanString;
    }

    /**
     * Turns the link's character range within wholeText into x positions on termsAndPrivacyText's
     * layout, then adds a transparent Button over it. getPrimaryHorizontal returns each offset's x
     * within its own line. The vertical position comes from controllerBounds.
     */
    private void addLinkOverlay(Rect controllerBounds, final String linkText, String wholeText) {
        Layout layout = termsAndPrivacyText.getLayout();
        double x1 = (double)wholeText.indexOf(linkText);
        double x2 = x1 + linkText.length();
        x1 = (double)layout.getPrimaryHorizontal((int)x1);
        x2 = (double)layout.getPrimaryHorizontal((int)x2);
        // Example: a link from 120 to 200 px in a view with left 16 and compound padding 8 gives
        // left 144 and right 224. The button is then 80 px wide.
        controllerBounds.left = (int)(termsAndPrivacyText.getLeft() + x1 + termsAndPrivacyText.getCompoundPaddingLeft());
        controllerBounds.right = (int)((float)controllerBounds.left + x2 - x1);
        Button buttonOverlay = new Button(getContext());
        buttonOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses the page by comparing linkText with the two localized strings. Any other
                // text makes the button do nothing.
                if (getActivity() != null) {
                    if (CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(linkText)) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    } else if (CountryLocale.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(linkText)) {
                        NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlForStaticPage("privacy_policy.php"), CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });

        buttonOverlay.setBackgroundResource(R.color.transparent);
        // Twice the line height tall, with the top moved up half a line. For a 50 px line from top
        // 60, the button covers 35 to 135.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(x2 - x1), controllerBounds.height() * 2);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = controllerBounds.left;
        params.topMargin = (int)(controllerBounds.top - controllerBounds.height()/2.0f);
        termsContainer.addView(buttonOverlay, params);
    }

    /**
     * Runs on every non-empty password edit. Each rule's regex has to match the whole password,
     * because String.matches anchors both ends.
     */
    private void checkPasswordRules(Editable s) {
        if (TextUtils.isEmpty(s)) {
            resetRuleColors();
            return;
        }
        boolean isRequiredRulesSet = true;
        int ruleCount = 0;

        int updatePasswordRuleFlag = 0;
        if (passwordRules != null && passwordRules.size() > 0) {

            String password = s.toString();
            updatePasswordRuleFlag = passwordRules.size();
            // One flag per rule, indexed like passwordRules. Any failing rule marked required
            // clears isRequiredRulesSet.
            boolean[] ruleFlags = new boolean[updatePasswordRuleFlag];
            for (int i = 0; i < passwordRules.size(); i++) {
                PasswordRule rule = passwordRules.get(i);

                if (password.matches(rule.getRule())) {
                    ruleFlags[i] = true;
                } else {
                    ruleFlags[i] = false;
                    if (rule.isRequired()) {
                        isRequiredRulesSet = false;
                    }
                }
            }

            // tipIndex advances only for displayed rules, which maps rule j to its tip view.
            // Example: rules [Length, Upper, Digit] have tips [Upper, Digit], so rule 2 (Digit)
            // colours tip 1.
            int tipIndex = 0;
            for (int j = 0; j < updatePasswordRuleFlag; j++) {
                boolean shown = passwordRules.get(j).isDisplay();
                if (ruleFlags[j]) {
                    ruleCount++;
                    if (shown) {
                        setRuleHighlight(tipIndex, true);
                    }
                } else if (shown) {
                    setRuleHighlight(tipIndex, false);
                }
                if (shown) {
                    tipIndex++;
                }
            }

        } else {
            resetRuleColors();
        }

        // When at least passwordRequirementMin rules pass and no required rule fails, every tip
        // and the message turn tipColor, including tips for rules that failed. Example: four
        // rules, a minimum of three and none required; matching three of them marks all four tips
        // as met.
        if (ruleCount >= DeveloperPreferences.passwordRequirementMin && isRequiredRulesSet == true) {
            setAllRulesHighlight(true);
            passwordTipMessage.setTextColor(tipColor);
        } else {
            passwordTipMessage.setTextColor(errorColor);
        }
    }

    /**
     * Adds a layout listener to scrollView that is never removed, so it runs on every layout pass.
     * It acts only when the root view is more than 100 px taller than the visible window frame. It
     * posts the scroll so that it runs after the current layout.
     */
    private void scrollOnKeyboardShown() {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);
                int heightDiff = scrollView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // While tips are visible, it targets the password area. Otherwise the
                            // target depends on the focused field; any other focused view, or
                            // none, leaves the scroll position alone.
                            if (passwordTipContainer.getVisibility() == View.VISIBLE) {
                                if (getView() == null) {
                                    Logger.error("CreateAccountFragment", "on keyboard shown, focused view = null");
                                    scrollView.scrollTo(0, emailField.getTop() + emailField.getHeight());
                                } else {
                                    scrollToView(getView(), passwordField.getTop() + buttonContainer.getTop());
                                }
                            } else {
                                if (getView() == null || getActivity() == null || getActivity().getCurrentFocus() == null) {
                                    Logger.error("CreateAccountFragment", "on keyboard shown, focused view = null");
                                    return;
                                }
                                View focusedView = getActivity().getCurrentFocus();
                                switch (focusedView.getId()) {
                                    case R.id.edtFirstname:
                                        scrollToView(getView(), (firstNameField).getTop());
                                        break;
                                    case R.id.edtLastname:
                                        scrollToView(getView(), (lastNameField).getTop());
                                        break;
                                    case R.id.edtEmail:
                                        scrollToView(getView(), focusedView.getTop());
                                        break;
                                    // The password field and edtInviteCode share the offset that
                                    // adds buttonContainer's top, matching the password focus
                                    // listener.
                                    case R.id.edtPassword:
                                    case R.id.edtInviteCode:
                                        scrollToView(getView(), (focusedView.getTop() + buttonContainer.getTop()));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Caps the requested Y at the create button's bottom + buttonContainer top + 20 dp − the
     * visible height below parent's top. Example: 900 + 600 + 60 − (1500 − 200) = 260, so a
     * request for 400 scrolls to 260. Does nothing before scrollView is assigned in onCreateView.
     */
    private void scrollToView(View parent, int scrollY) {
        if (scrollView != null) {
            // Position of the field inside the ScrollView
            Rect r = new Rect();
            scrollView.getWindowVisibleDisplayFrame(r);
            int[] loc = new int[2];
            parent.getLocationOnScreen(loc);

            scrollY = Math.min(scrollY, createAccountButton.getBottom() + buttonContainer.getTop() +
                    CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20) - (r.bottom - loc[1]));
            scrollView.smoothScrollTo(0, scrollY);
        }
    }


    // Reset the number of rule matches.
    private void resetRuleCounts() {
        // Called only from the sign-up success path.
        if (passwordRules != null && passwordRules.size() > 0) {
            for (PasswordRule rule : passwordRules) {
                rule.setCount(0);
            }
        }
    }

    /**
     * index is a tip-view index, not a rule index. Indices beyond the built tips are ignored.
     */
    private void setRuleHighlight(int index, boolean isHighlight) {
        if (passwordTipViews.size() > index) {
            TextView tipView = passwordTipViews.get(index);
            if (isHighlight) {
                tipView.setTextColor(tipColor);
            } else {
                tipView.setTextColor(errorColor);

            }
        }
    }

    /**
     * Does nothing, not even to the message colour, while no tip views exist.
     */
    private void resetRuleColors() {
        if (passwordTipViews.size() > 0) {
            passwordTipMessage.setTextColor(errorColor);
            for (TextView tipView : passwordTipViews) {
                tipView.setTextColor(errorColor);
            }
        }
    }

    private void setAllRulesHighlight(boolean isHighlight) {
        int count = passwordTipViews.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                setRuleHighlight(i, isHighlight);
            }
        }
    }

    /**
     * Rebuilds passwordRules from the JSON array. A null array leaves the list empty, and then
     * tips stay hidden on focus. optString returns an empty string for a missing key, so a rule
     * without a regex matches only an empty password, which never reaches the matching loop.
     */
    private void loadPasswordRules() {

        if (passwordRules.size() > 0) {
            passwordRules.clear();
        }

        final JSONArray jsonArray = DeveloperPreferences.getPasswordRequirement();
        if (jsonArray == null) {
            // Unable to load password rules
            return;
        }

        int ruleCount = jsonArray.length();
        for (int i = 0; i < ruleCount; i++) {
            JSONObject ruleJsonObj = jsonArray.optJSONObject(i);
            String rule = ruleJsonObj.optString("rule");
            String title = ruleJsonObj.optString("title");
            String requiredStr = ruleJsonObj.optString("required");
            // required is true only for the text YES, in any letter case. Any other value, or
            // none, makes the rule optional.
            boolean required = (requiredStr != null && "YES".equalsIgnoreCase(requiredStr));
            passwordRules.add(new PasswordRule(rule, title, required));
        }
    }

    /**
     * Creates one single-line AutofitTextView per displayed rule inside passwordtipparent, with a
     * thin divider after each one. The trailing divider is removed afterwards. Margins follow the
     * rule index, not the tip index: rule 0 gets only a right margin, the last rule only a left
     * one, and the others both.
     */
    private void buildPasswordTips(LinearLayout parent) {
        if (parent != null && passwordRules.size() > 0) {
            if (passwordTipMessage != null) {
                // The message text comes from DeveloperPreferences and is set whenever at least
                // one rule exists.
                passwordTipMessage.setText(DeveloperPreferences.getPasswordRequirementErrMsg());
            }

            LinearLayout tipsContainer = (LinearLayout)parent.findViewById(R.id.passwordtipparent);
            if (tipsContainer == null) {
                return;
            }

            // Clearing both the list and the container lets a repeat call from dataReadyNow start
            // fresh, without duplicate tips.
            if (passwordTipViews.size() > 0) {
                passwordTipViews.clear();

            }
            tipsContainer.removeAllViews();
            if (passwordRules.isEmpty()) {
                tipsContainer.setVisibility(View.GONE);
                return;
            }
            for (int i = 0; i < passwordRules.size(); i++) {
                PasswordRule rule = passwordRules.get(i);
                if (rule != null && rule.isDisplay()) {
                    AutofitTextView ruleView = new AutofitTextView(getContext());
                    ruleView.setTextSize(11);

                    ruleView.setText(rule.getTitle());
                    ruleView.setGravity(Gravity.CENTER);
                    ruleView.setMaxLines(1);
                    LinearLayout.LayoutParams ruleViewParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    ruleViewParams.gravity = Gravity.CENTER;
                    ruleViewParams.weight = 1;
                    if (i == 0) {
                        ruleViewParams.rightMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                    } else if (i == passwordRules.size() - 1) {
                        ruleViewParams.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                    } else {
                        ruleViewParams.rightMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                        ruleViewParams.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
                    }

                    passwordTipViews.add(ruleView);
                    tipsContainer.addView(ruleView, ruleViewParams);
                    View dividerView = new View(getContext());
                    LinearLayout.LayoutParams dividerViewLayoutParams = new LinearLayout.LayoutParams(
                            CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0.8f),
                            CommonUtils.sp2px(PurpleRainApp.getLastInstance(), 12));

                    dividerViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    dividerView.setBackgroundResource(R.drawable.black_vertical_divider);
                    tipsContainer.addView(dividerView, dividerViewLayoutParams);

                }
            }

            // Each displayed rule added a view and a divider, so dropping the last child removes
            // the trailing divider. With one displayed rule there are two children, and one
            // remains.
            if (tipsContainer.getChildCount() > 1) {
                tipsContainer.removeViewAt(tipsContainer.getChildCount() - 1);
            }
            // The last tip's right margin is forced to 0 after the loop, whatever the margin rule
            // gave it.
            if (passwordTipViews != null && !passwordTipViews.isEmpty()) {
                TextView lastTipView = passwordTipViews.get(passwordTipViews.size() - 1);
                LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams)lastTipView.getLayoutParams();
                viewLayoutParams.rightMargin = 0;
                lastTipView.setLayoutParams(viewLayoutParams);
            }
            // If every rule was hidden, for example when only a Length rule exists, the container
            // becomes GONE.
            if (tipsContainer.getChildCount() <= 0) {
                tipsContainer.setVisibility(View.GONE);
            } else {
                tipsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {


        super.onPause();
    }

    /**
     * Callback from DeveloperPreferences.update. It repeats the steps onCreateView runs when
     * preferences are ready, in the same order. It reads view fields, so it depends on
     * onCreateView having run.
     */
    @Override
    public void dataReadyNow() {
        loadPasswordRules();
        buildPasswordTips(passwordTipContainer);
        resetRuleColors();
        scrollOnKeyboardShown();
    }

    /**
     * Collects every problem into one message and shows a single dialog. Returns false if any text
     * was added or an exception occurred. Names distinguish empty input from input that is only
     * whitespace.
     */
    public boolean validate() {
        boolean isValidated;
        String errorMessage = "";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
        alertDialogBuilder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        isValidated = true;
        try {

            String firstname = firstNameField.getText().toString();
            String lastname = lastNameField.getText().toString();
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();

            if (firstname.isEmpty()) {
                errorMessage += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_FN);
            } else if (firstname.trim().isEmpty()) {
                errorMessage += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
            }

            if (lastname.isEmpty()) {
                errorMessage += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_UP_LN);
            } else if (lastname.trim().isEmpty()) {
                errorMessage += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
            }

            // The email is trimmed before the pattern check. Only the Polish locale passes
            // CommonUtils.emailPattern; all others pass null.
            if (!CommonUtils.isValidEmailPattern(
                    email,
                    CountryLocale.isPL() ? CommonUtils.emailPattern : null)) {
                errorMessage += CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
            }

            // India only. An empty number, a wrong length and an invalid number all add the same
            // message, and the else chain adds it at most once.
            if(CountryLocale.isIN() ) {
                String phone = phoneNumberField.getText().toString().trim();
                if (phone.isEmpty())
                    errorMessage += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                else
                if(!phoneValidator.checkLength(phone,CountryLocale.getCountryCode())){
                    errorMessage += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                } else if (!phoneValidator.checkValid(phone,CountryLocale.getCountryCode())){
                    errorMessage += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_PHONE_INVA);
                }
            }

            if (!errorMessage.isEmpty()) {
                alertDialogBuilder.setMessage(errorMessage);
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
                isValidated = false;
            }
        } catch (Exception e) {
            isValidated = false;
            PhotoBookLogger.sendExceptionToGA(e);
            if (!errorMessage.isEmpty()) {
                alertDialogBuilder.setMessage(errorMessage);
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        }

        return isValidated;
    }

    /**
     * The single entry for the button, keyboard Done and NavigateNext. After validate passes, the
     * typo check runs only when DeveloperPreferences.getToggleEmailCheck is on. A match shows a
     * suggestion dialog and returns; otherwise createAccount runs directly.
     */
    public void execute() {
        if (!validate()) {
            return;
        }

        // Email check
        if (DeveloperPreferences.getToggleEmailCheck()) {

            // Check for a typo in the email domain
            String account = "";
            String typoDomain = "";
            // Unlike in validate, this email is not trimmed, so a trailing space after the domain
            // prevents a typo match.
            String email = emailField.getText().toString();
            boolean typo = false;
            for(String correctDomain: commonDomains) {
                String commaSeparatedValues = domainCorrections.get(correctDomain);
                String[] typos = null;
                if (commaSeparatedValues != null) {
                    typos = commaSeparatedValues.split(",");
                }
                if (typos != null && typos.length > 0) {
                    for (String typo1 : typos) {
                        if (email.contains("@")) {
                            int pos = email.indexOf("@");
                            if (pos < email.length() - 1) {
                                String suffix = email.substring(pos + 1);
                                if (suffix.equalsIgnoreCase(typo1)
                                ) {
                                    typo = true;
                                    typoDomain = correctDomain;
                                    break;
                                }
                            }
                        }
                    }
                    if (typo) {
                        account = email.replace(email.substring(email.indexOf("@") + 1), typoDomain);
                        break;
                    }
                }
            }

            if (typo) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The title reuses the invalid-email message with literal backslash-n sequences
                // removed.
                builder.setTitle(CountryLocale.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL).replace("\\n", ""));
                final String chosen = account;
                // The negative button accepts the suggestion: it writes it into the field and
                // calls createAccount directly, skipping validate and the typo check. The positive
                // button only closes the dialog so the user can edit.
                builder.setNegativeButton(String.format(CountryLocale.getString(R.string.TXT_USE_SUGGEST_EMAIL), account), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        emailField.setText(chosen);
                        createAccount();
                    }
                }).setPositiveButton(R.string.TXT_EDIT_EMAIL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                StringBuilder sb = new StringBuilder(CountryLocale.getString(R.string.TXT_YOU_ENTER)).append("\n").append(email).append("\n\n");
                sb.append(CountryLocale.getString(R.string.TXT_DID_YOU_MEAN)).append("\n").append(account);
                builder.setMessage(sb.toString());
                final AlertDialog dialog = builder.create();
                dialog.show();
                // AlertDialog creates its buttons only once shown, so getButton and setAllCaps
                // have to come after show().
                Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button1.setAllCaps(false);
                Button button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button2.setAllCaps(false);
                return;
            }
        }

        createAccount();
    }

    private void createAccount() {
        // A new dialog replaces any earlier one. It stays up until dismissProgress runs on failure
        // or through onSignUpSuccess.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.DLG_TITLE_CREATING);
        progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();

        String firstname = firstNameField.getEditableText().toString();
        String lastname = lastNameField.getEditableText().toString();
        String email = emailField.getEditableText().toString().trim();
        String password = passwordField.getEditableText().toString();
        // The phone number is sent only for India and is null everywhere else.
        String phone = null;
        if(CountryLocale.isIN() ) {
            phone = phoneNumberField.getEditableText().toString().trim();
        }

        // The invite code and deep-link URL come from DeepLinkController. The invite code is
        // cleared only after a successful sign-up.
        String inviteCode = DeepLinkController.sharedController().getDeepLinkInviteCode();
        String deepLinkURL = DeepLinkController.sharedController().getDeepLinkUrl();
        if (handler == null) {
            handler = new Handler();
        }

        AmplitudeValueHelper.accountSignUpSignUpRequested();

        Account.tryCreateAccount(email, password, firstname, lastname, inviteCode, deepLinkURL, phone, new Account.AccountAPICallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A success callback counts only if Account.hasLogin is true afterwards. Otherwise
                // the progress dialog is dismissed and nothing else happens.
                if (Account.hasLogin()) {
                    AmplitudeValueHelper.accountSignUpSignUpReceivedSuccessful();
                    AmplitudeValueHelper.updateUserProperty();
                    // Any exception in this tracking block is printed and skipped, so it cannot
                    // stop the hand-off below.
                    try {
                        // Clear deepLinkInviteCode
                        DeepLinkController.sharedController().removeDeepLinkInviteCode();

                        AorBTestHelper.trackUserRegisteredBySignUp();
                        AorBTestHelper.trackUserRegisteredFromAll();
                        AorBTestHelper.trackAccountCreated();

                        PushNotificationHelper.uploadPushTokenDirectly(getActivity());

                        //register Facebook Event
                        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                        Bundle params = new Bundle();
                        params.putString("fb_registration_method", "Email");
                        // Logs the standard Facebook SDK registration event with Email as the
                        // method.
                        logger.logEvent("fb_mobile_complete_registration",params);

                        resetRuleCounts();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.appendScreenLog("Action", "Create Account");

                    // Loads the ab and register data files. Both the success and failure callbacks
                    // finish sign-up with the original response, so the load's outcome never
                    // blocks navigation.
                    List<String> files = new ArrayList<>();
                    files.add("ab");
                    files.add("register");

                    MultiDataLoader.getInstance().getMultiDataAsync(false, false, files, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            onSignUpSuccess(response);
                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {
                            onSignUpSuccess(response);
                        }
                    });
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                dismissProgress();
                AmplitudeValueHelper.accountSignUpSignUpReceivedFailure();
                // If a login exists despite the failure callback, no dialog is shown.
                if (Account.hasLogin()) {
                    return;
                }
                // Error 16 leads to the account-exists dialog, 27 to the phone-taken dialog, and
                // 30 to the dialog offering Facebook login. Any other code shows the response
                // title, or a default when it is absent or empty, with the response message.
                if (response.optInt("error") == 16)
                {
                    showAccountExistsDialog(response);
                } else if (response.optInt("error") == 27) {
                    showPhoneTakenDialog(response);
                } else if (response.optInt("error") == 30) {
                    showFacebookExistsDialog(response);
                } else {
                    try {
                        String title = response.has("title") && !TextUtils.isEmpty(response.optString("title")) ?
                                response.optString("title"): getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);
                        String msg = response.optString(HttpHelper.kResponseMessage);
                        showErrorDialog(title, msg);
                    } catch (IllegalStateException ex) {
                        PhotoBookLogger.error(ex.toString());
                    }
                }
            }
        });
    }

    private void showErrorDialog(String title, String msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.TXT_OK), null)
                .create()
                .show();
    }


    private void onSignUpSuccess(JSONObject response) {
        dismissProgress();
        try {

            // The greeting uses the stored first name when there is one, and a fixed suffix
            // otherwise.
            String userFN = Account.getAccountFirstName();
            if (userFN != null) {
                SafeToast.makeText(getActivity(), CountryLocale.getString(R.string.TXT_WELCOME) + " " + userFN + " !", Toast.LENGTH_SHORT).show();
            } else {
                SafeToast.makeText(getActivity(), CountryLocale.getString(R.string.TXT_WELCOME) + "~~", Toast.LENGTH_SHORT).show();
            }
            // Clears local instance info before asking SigninActivity to continue after login.
            // Exceptions are reported instead of propagating.
            Account.clearLocalInstanceInfo();
            ((SigninActivity)getActivity()).jumpAfterLogin(true);
        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Log in passes tab 1 and the trimmed email to SigninActivity.setEmailExistLogIn. Title and
     * message come from the response and are empty strings when absent.
     */
    private void showAccountExistsDialog(JSONObject response) {
        new AlertDialog.Builder(getActivity())
                .setTitle(response.optString("title"))
                .setMessage(response.optString(HttpHelper.kResponseMessage))
                .setPositiveButton(getResources().getString(R.string.str_log_in), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            SigninActivity signinActivity = (SigninActivity) activity;
                            if (signinActivity != null) {
                                signinActivity.setEmailExistLogIn(1, emailField.getText().toString().trim());
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
                .create()
                .show();
    }

    /**
     * Falls back to local strings when the title or message is JSON null or missing; isNull covers
     * both cases. Contact support asks SigninActivity to open support.
     */
    private void showPhoneTakenDialog(JSONObject response){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        String title = !response.isNull("title") ? response.optString("title") : CountryLocale.getString(R.string.TXT_MOBILENUMBER_TAKEN) ;
        String message = !response.isNull(HttpHelper.kResponseMessage) ? response.optString(HttpHelper.kResponseMessage) : CountryLocale.getString(R.string.TXT_PHONE_ALREADY_EXIST);
        alertDialogBuilder.setTitle(title).setMessage(message).setPositiveButton(getResources().getString(R.string.TXT_CONTACTSUPPORT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SigninActivity signInActivity = (SigninActivity) getActivity();
                signInActivity.jumpToContactSupport();

            }
        }).setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null).create().show();
    }

    /**
     * Shown only while attached. The positive button starts Facebook login in SigninActivity. The
     * negative button prefills login with the email, as the account-exists dialog does.
     */
    private void showFacebookExistsDialog(JSONObject response) {
        if(getActivity()!=null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            String title = response.isNull("title") ? CountryLocale.getString(R.string.TXT_ACCOUNT_EXISTS) : response.optString("title");
            String message = response.isNull(HttpHelper.kResponseMessage) ? CountryLocale.getString(R.string.TXT_FACEBOOK_EXIST) : response.optString(HttpHelper.kResponseMessage);
            alertDialogBuilder.setTitle(title).setMessage(message).setPositiveButton(CountryLocale.getString(R.string.TXT_FACEBOOK_LOGIN), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SigninActivity signInActivity = (SigninActivity) getActivity();
                    signInActivity.loginUsingFacebook();
                }
            }).setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        SigninActivity signinActivity = (SigninActivity) activity;
                        if (signinActivity != null) {
                            signinActivity.setEmailExistLogIn(1, emailField.getText().toString().trim());
                        }
                    }
                }
            }).create().show();
        }
    }

    /**
     * Reapplies the content width after a rotation or other configuration change. A missing view
     * is caught and printed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            CommonUtils.setContentWidth(getView().findViewById(R.id.container), getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
    }

    /**
     * Nulling the field lets onResume and onDestroyView tell that no live dialog exists.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void NavigateNext() {
        execute();
    }

    /**
     * Makes progressDialog non-null on resume. This instance is never shown here, and
     * createAccount replaces it.
     */
    @Override
    public void onResume() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }

        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Dismisses a progress dialog that is still showing before the view is torn down, so it is not
     * left attached to the window.
     */
    @Override
    public void onDestroyView() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * One server rule: a regex matched against the whole password, a title shown as the tip text,
     * and whether it must pass no matter how many others do.
     */
    private class PasswordRule {
        private String rule;
        private String title;
        private boolean required;
        private int matchCount;

        public void setCount(int count) {
            matchCount = count;
        }

        public String getRule() {
            return rule;
        }

        public String getTitle() {
            return title;
        }

        public boolean isRequired() {
            return required;
        }

        public PasswordRule(String rule, String title, boolean required) {
            this.rule = rule;
            this.title = title;
            this.required = required;
        }

        /**
         * Rules titled Length, in any letter case, get no tip view but are still counted toward
         * the minimum in checkPasswordRules.
         */
        public boolean isDisplay() {
            if ("Length".equalsIgnoreCase(title)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Strips whatever AppUtils.removeEmoji removes as the text changes. It unregisters itself
     * before setText so the replacement does not re-enter onTextChanged, then registers itself
     * again.
     */
    class EmojiStripWatcher implements TextWatcher {
        EditText editText;

        public EmojiStripWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String newString = AppUtils.removeEmoji(s.toString());
            // diffLen is how many characters the strip removed from the whole text.
            int diffLen = s.toString().length() - newString.length();
            if (!newString.equals(s.toString())) {
                editText.removeTextChangedListener(this);
                editText.setText(newString);
                // Puts the cursor at the end of the inserted text minus the removed characters,
                // clamped to the new length. Example: typing two characters at start 3 that are
                // both removed gives 3 + 2 − 2 = 3.
                int position = start + count - diffLen;
                editText.setSelection((position >= newString.length() ? newString.length() : position));
                editText.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
