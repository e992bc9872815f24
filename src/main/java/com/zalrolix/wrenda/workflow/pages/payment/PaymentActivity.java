/*
 * Drives a checkout screen that collects card details or starts an alternative payment flow, hands
 * each attempt to ProductCheckoutManager.getCheckoutFactory(checkout), and updates the screen
 * through the override hooks near the end. Card, Google Pay, PayPal and local-bank payments build
 * a fresh BraintreeFragment from a server token. Its nonce listener either vaults a card for 3-D
 * Secure verification or calls payByBrainTree. A WebView shows server-supplied 3-D Secure, Klarna,
 * PayPal, Sofort or SEPA pages and intercepts URLs on the app's own server. _paymentMethod,
 * dlgProgress, the 3-D Secure flags and brememberInfoChanging are shared across these paths.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.LocalPayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PayPalApprovalCallback;
import com.braintreepayments.api.interfaces.PayPalApprovalHandler;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.ThreeDSecureLookupListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.LocalPaymentRequest;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureInfo;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.braintreepayments.cardform.utils.CardType;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.paypal.android.sdk.onetouch.core.BillingAgreementRequest;
import com.paypal.android.sdk.onetouch.core.CheckoutRequest;
import com.paypal.android.sdk.onetouch.core.PayPalOneTouchCore;
import com.paypal.android.sdk.onetouch.core.Request;
import com.paypal.android.sdk.onetouch.core.enums.RequestTarget;
import com.paypal.android.sdk.onetouch.core.sdk.PendingRequest;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.devicedata.DeviceDataUtil;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.ThreeDSecureHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.CHECKOUT;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.AddressFormatter;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentActivity extends BasePaymentActivity {
    private static final String TAG = PaymentActivity.class.getSimpleName();

    /**
     * Request code for the card.io scanner started in onCardIOScanPress. onActivityResult compares
     * against it to tell a scan result apart from results meant for other handlers, such as the
     * Braintree fragment.
     */
    private static final int CARDIO_REQUEST_CODE = 999;

    /**
     * Keys matched against DeveloperPreferences.getPaymentMethods() in onCreate to decide which of
     * the ELV, Sofort and SEPA buttons the DE and AT layouts show. They are public and not final,
     * so any code can reassign them.
     */
    public static String PAYMENT_SEPA = "sepa";
    public static String PAYMENT_SOFOR = "sofort";
    public static String PAYMENT_ELV = "elv";
    /**
     * Bullet used to mask saved card data. Any field whose text contains it is treated as showing
     * the remembered card rather than user input; checkout code and isTextFieldContainsDot rely on
     * this to tell the two apart.
     */
    private static final String DOT = "\u2022";
    private static final String TEST = "TEST";
    /**
     * Row around the remember switch. Tapping anywhere in it flips m_rememberChk, and update()
     * disables it together with the switch for a zero total.
     */
    private RelativeLayout mVgRememberPayMethod = null;
    /**
     * Guard for the saved-card fields. While false, the first edit of the card number, CVV or date
     * makes clearSavedCardInfo or datePickerUpdate wipe the masked values and set it to true; once
     * true, edits pass through untouched. It is also set to true whenever the fields are empty: in
     * onCreate, in onResume and after a card.io scan.
     */
    private boolean brememberInfoChanging = false;
    /**
     * Submit action created in onCreateOptionsMenu. It is null until the menu exists, so every use
     * checks for null.
     */
    protected MenuItem m_actionbarContinueItem = null;
    /**
     * Handler bound to the looper of the thread that constructs the activity, which is the main
     * thread. It delays the PayPal and local-payment token requests and posts onBackPressed after
     * a failed 3-D Secure response.
     */
    private Handler mHandler = new Handler();
    private LinearLayout detailayout = null;
    private MaskedWallet mMaskedWallet;
    /**
     * Google Pay button; it stays in its layout state until showGooglePayButton runs after the
     * startup readiness check passes.
     */
    private RelativeLayout mBtnGooglePay;

    // braintree
    private BraintreeFragment mBraintreeFragment;
    /**
     * Extra parameters from the SEPA result, read in palpaySucceededResultProcess. doPaymentSubmit
     * merges them into the submit URL only while _paymentMethod is SEPA, and _paySepaoperation
     * resets them so values from an earlier attempt are never reused.
     */
    private JSONObject mSempPayParam = null;
    /**
     * Set in onLookupComplete just before verification continues, so the nonce that comes back
     * skips the vaulting branch of the nonce listener and goes to payByBrainTree. It is reset to
     * false at the start of each 3-D Secure checkout and kept across recreation through
     * onSaveInstanceState.
     */
    private boolean is3DSVerified = false;
    /**
     * True when the 3-D Secure checkout uses the remembered card, shown as bullets. The nonce
     * listener then pays directly and, for card nonces, passes Account.getRechargeAgreementId()
     * instead of an empty id.
     */
    boolean is3DRecharge = false;
    /**
     * Amounts for the holiday card and self-ink stamp upsells, read from the intent and 0 when
     * absent. _paypayoperation charges these instead of _orderinfo.total when product is
     * UPSELL_HOLIDAY_CARD or UPSELL_STAMP.
     */
    private double holidayCardOrderPrice = 0d;
    private double mSelfInkStampOrderPrice = 0d;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String sIS_3_DS_VERIFIED = "is3DSVerified";
    private static final String sIS_3_DS_RECHARGE = "is3DSRecharge";
    private static final String sORIGINAL_ID = "originalId";
    private static final String sCHECKOUT = "checkout";
    private static final String sPRODUCT = "product";
    private static final String sPAYMENT_METHOD = "payment_method";
    private Button mSepaBtn;
    private ViewGroup mSofortBtn;
    private ViewGroup m_paypalBtn;
    private Button m_paypalElvBtn;
    private View mBtnIDeal;
    /**
     * Local payment request returned by LocalPayment.startPayment for IDEAL, BANCONTACT, P24 or
     * SOFORT_BRAIN_TREE. processIDEALPreCheckSucceedResult approves it and does nothing while it
     * is null.
     */
    private LocalPaymentRequest mIdealPaymentRequest;
    private View mBtnP24;
    /**
     * Loading text over the web view. It is shown while own-server pages load and hidden by the
     * result and error hooks and by onBackPressed.
     */
    private TextView loading_message;
    private View mBtnBancontact;
    private RelativeLayout m_relativeDiscount;
    /**
     * Price breakdown views, found only for DE and AT when payment_per_mock exists. They stay null
     * elsewhere, and update() checks them before writing.
     */
    private TextView m_tPriceShipping;
    private TextView m_tDiscount;
    private TextView m_tSubtotal;
    private TextView m_tGrandTotal;
    private TextView tvTermsAndPrivacy;
    /**
     * Text color of the card number field before any red tint from a failed Luhn check; the number
     * watcher restores it on every edit.
     */
    private int mCCNormalTextColor;
    /**
     * Pay attempt id from the 3-D Secure or Klarna result. It is passed to
     * ThreeDSecureHelper.cancelPayment when the 3-D Secure page fails or the user backs out, and
     * is null before any such result.
     */
    private String mPayAttempt;
    /**
     * Expiry as month/year text, for example month 5 and year 2030 give 5/2030. It comes from the
     * picker or, for a prefilled saved card, from the current month and year. Masked picker values
     * are never copied in, and it is emptied whenever saved-card data is cleared.
     */
    private String m_ccdate;
    /**
     * Card number actually charged: the typed digits without spaces or, when the field shows the
     * mask, Account.getCCNumber(). getDefaultCreditNumber builds the masked display from it.
     */
    private String m_ccnumber;
    private ViewGroup m_creditcardBtn;
    private EditText m_creditcardnumberEdt;
    private EditText m_cvv;
    private SpinnerDatePicker m_datePicker;
    private SwitchCompat m_rememberChk;
    /**
     * Last CVV that was non-empty and not masked. An empty or bullet-filled field leaves the
     * previous value in place.
     */
    private String m_strcvv;
    /**
     * Formatter that inserts spacing into the card number; formatCreditNumber picks the pattern
     * from the card type.
     */
    AddressFormatter mCreditCardNumberFormatter = new AddressFormatter();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Copied into the OrderManager singleton before the views exist, because
            // fillRememberCreditCard later reads it to set the switch and to decide whether to
            // prefill the saved card.
            OrderManager.getInstance().rememberSwitch = Account.getRememberSwitchValue();
            setContentView(R.layout.activity_payment);
            CountryManager.sharedManager().initLanguage(this);

            setTitle(R.string.TXT_PAYMENT_TITLE);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    // Bundles use the framework class loader by default. Setting this activity's
                    // loader lets getSerializable rebuild app classes such as CartSummary and the
                    // checkout enums.
                    bundle.setClassLoader(this.getClass().getClassLoader());

                    Serializable obj = bundle.getSerializable("OrderSummary");
                    if (obj != null) {
                        _orderinfo = (CartSummary) obj;
                    }

                    obj = bundle.getSerializable("INTENT_PARAM_PRODUCT");
                    if (obj != null) {
                        product = (PRODUCT) obj;
                    }

                    originalId = bundle.getString("INTENT_PARAM_ORDER_ID");
                    // Defaults to true when the extra is missing, unlike the other flags read
                    // here, which default to false.
                    payAgain = bundle.getBoolean("INTENT_PARAM_PAYAGAIN", true);

                    obj = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                    if (obj != null) {
                        checkout = (CHECKOUT) obj;
                    }

                    holidayCardOrderPrice = bundle.getDouble("INTENT_PARAM_HOLIDAY_CARD_PRICE", 0d);
                    mSelfInkStampOrderPrice = bundle.getDouble("INTENT_PARAM_SELF_INK_STAMP_PRICE", 0d);

                    isUpsellProceededAsNewOrder = bundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the extras is reported and startup continues, leaving the
            // remaining fields at their defaults; _orderinfo, for example, can stay null.
            e.printStackTrace();
            TrackerHelper.sendEvent(this, "Payment", "onCreate", AppUtils.getExceptionLocationInfo(e), 1L);
        }

        // Validation uses the product from the intent, before saved state is applied. Each
        // validator may finish the activity, but finish() does not return early, so the rest of
        // onCreate still runs.
        if (product == PRODUCT.UPSELL_HOLIDAY_CARD) {
            preHolidayCardValidation();
        } else if (product == PRODUCT.UPSELL_STAMP) {
            preSelfInkStampValidation();
        } else {
            preCartValidation();
        }

        // Restored values override the intent values after validation, except originalId, which is
        // taken from saved state only when the intent supplied none. This keeps the 3-D Secure
        // flags and the chosen payment method when the system recreates the activity mid-payment.
        if (savedInstanceState != null) {
            is3DRecharge = savedInstanceState.getBoolean(sIS_3_DS_RECHARGE);
            is3DSVerified = savedInstanceState.getBoolean(sIS_3_DS_VERIFIED);
            if (TextUtils.isEmpty(originalId)) {
                originalId = savedInstanceState.getString(sORIGINAL_ID);
            }
            if (savedInstanceState.containsKey(sCHECKOUT)) {
                checkout = (CHECKOUT) savedInstanceState.getSerializable(sCHECKOUT);
            }

            if (savedInstanceState.containsKey(sPRODUCT)) {
                product = (PRODUCT) savedInstanceState.getSerializable(sPRODUCT);
            }

            if (savedInstanceState.containsKey(sPAYMENT_METHOD)) {
                _paymentMethod = (PAYMENTMETHOD) savedInstanceState.getSerializable(sPAYMENT_METHOD);
            }
        }

        AnalyticsTracker.getInstance().trackScreen(AnalyticsTracker.PurchaseStep.INDEX_PAYMENT);

        try {
            LinearLayout parent = (LinearLayout) findViewById(R.id.payment_detail_layout_parent);
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // The detail layout depends on locale: DE and AT get the layout with the price
            // breakdown and extra payment buttons, ES gets its own, and every other locale gets
            // the common one.
            if (CountryLocale.isDE() || CountryLocale.isAT()) {
                detailayout = (LinearLayout) layoutInflater.inflate(R.layout.de_payment_detail, null);
            } else if (CountryLocale.isES()) {
                detailayout = (LinearLayout) layoutInflater.inflate(R.layout.es_payment_detail, null);
            } else {
                detailayout = (LinearLayout) layoutInflater.inflate(R.layout.common_payment_detail_items, null);
            }

            // Attached before the findViewById calls below, since views of a layout inflated with
            // a null root cannot be reached from the activity until they are added to its
            // hierarchy.
            parent.addView(detailayout);

            ImageView imageView = (ImageView) findViewById(R.id.shopping_cart_title_visa);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.creditcards_paypal);
            }
            m_creditcardBtn = (ViewGroup) findViewById(R.id.btnCreditCardPay);

            // Standard PayPal button. showGooglePayButton may later hide it and point m_paypalBtn
            // at btnPayPayPalWithAndroid instead, so all enabling and disabling of PayPal goes
            // through this field.
            m_paypalBtn = (ViewGroup) findViewById(R.id.btnPayPayPal);
            if (m_paypalBtn != null) {
                m_paypalBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AmplitudeValueHelper.checkOutScreenAlternatePaymentButtonTapped("PayPal");
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1L);
                        _paypayoperation(v);
                    }
                });
            }
            m_creditcardnumberEdt = (EditText) findViewById(R.id.edtCreditCartNumber);
            if (CountryLocale.isDE() || CountryLocale.isAT()) {
                tvTermsAndPrivacy = findViewById(R.id.tvTermsAndPrivacy);
                if (tvTermsAndPrivacy != null) {
                    tvTermsAndPrivacy.setText(getClickableSpan());
                    tvTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            loading_message = findViewById(R.id.loading_message);
            m_datePicker = (SpinnerDatePicker) findViewById(R.id.payment_btnShowDatePicker);
            // Hands the picker this activity, which implements datePickerUpdate below, so date
            // changes reach the saved-card logic.
            m_datePicker.m_ispinnerDatepicker = this;

            if (m_creditcardBtn != null) {
                m_creditcardBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AmplitudeValueHelper.checkOutScreenConfirmOrderButtonTapped("Submit Order");
                        CommonUtils.hideSoftKeyboard(PaymentActivity.this, getCurrentFocus());
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "CredictCardPay", "enter", 1L);
                        creditcardpaymentoperation();
                    }
                });
            }

            // Looked up before initBraintree runs. That token request builds the fragment in
            // GOOGLE_PAY mode without submitting, so its only visible effect here is showing this
            // button through showGooglePayButton when Google Pay is ready.
            mBtnGooglePay = findViewById(R.id.btnGooglePay);

            //get token
            initBraintree();

            m_creditcardnumberEdt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mCCNormalTextColor = m_creditcardnumberEdt.getCurrentTextColor();

            ImageButton btnScanCardButton = (ImageButton) findViewById(R.id.btnCardIOScan);
            if (btnScanCardButton != null) {
                btnScanCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCardIOScanPress(v);
                    }
                });
            }

            m_cvv = (EditText) findViewById(R.id.payment_cvv_edt);
            m_cvv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            ImageButton btnCVVHelp = (ImageButton) findViewById(R.id.btnCVVHelp);
            if (btnCVVHelp != null) {
                btnCVVHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                        builder.setTitle(PaymentActivity.this.getResources().getString(R.string.CCV_HELP_TITLE)).setPositiveButton(R.string.TXT_OK, null).setMessage(PaymentActivity.this.getResources().getString(R.string.TXT_CCV_HELP_MSG));
                        builder.create().show();
                    }
                });
            }

            RelativeLayout relativeLayoutCVV = (RelativeLayout) findViewById(R.id.payment_cvv_linearlayout);
            // The CVV row is hidden only for US. The same rule makes doPayWithTokenize leave out
            // the CVV and checkoutWith3DSecurityNonce skip reading it for US.
            if (!CountryLocale.isUS()) {
                relativeLayoutCVV.setVisibility(View.VISIBLE);
                if (CountryLocale.isFR() || CountryLocale.isES() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR())) {
                    // Shrinks the three inputs for French and Spanish locales. The reduction is 2
                    // sp for FR or French-language BE on a PHONE_1x2 screen, 1 sp otherwise, and
                    // ES is forced to 2. Example: 48 px text at 3x density minus sp2px(2), about 6
                    // px, gives 42 px. The size is applied in pixel units because getTextSize
                    // returns pixels.
                    int reduceSize = (CountryLocale.isFR() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR())) && CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2 ? 2 : 1;
                    // ES always uses the larger reduction.
                    if (CountryLocale.isES()) {
                        reduceSize = 2;
                    }
                    float size = m_creditcardnumberEdt.getTextSize() - CommonUtils.sp2px(PurpleRainApp.getLastInstance(), reduceSize);
                    m_datePicker.setTextSize(size);
                    m_creditcardnumberEdt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    m_cvv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            } else {
                relativeLayoutCVV.setVisibility(View.GONE);
            }

            if (m_creditcardnumberEdt != null)
                m_creditcardnumberEdt.setSelected(false);

            m_rememberChk = (SwitchCompat) findViewById(R.id.payment_btnRemberPaymentmethod);
            mVgRememberPayMethod = (RelativeLayout) findViewById(R.id.vg_remember_pay_method);
            // Tapping anywhere in the row flips the switch; the listener set in
            // fillRememberCreditCard then stores the new value in OrderManager.
            mVgRememberPayMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_rememberChk.setChecked(!m_rememberChk.isChecked());
                }
            });

            // Prepares the 3-D Secure helper with the application context; cancel3DSecurePayment
            // uses the same singleton.
            init3DSecureBrowers();

            final WebView wv = ((WebView) findViewById(R.id.web));
            // JavaScript is enabled for the payment pages loaded below; handleServerResponse also
            // reads the page body through evaluateJavascript.
            wv.getSettings().setJavaScriptEnabled(true);

            // For each URL, this client decides whether a page on the app's own server
            // (isOurServer) is left to load, read as a JSON answer, or cut off and submitted
            // natively. Pages on other hosts load normally.
            wv.setWebViewClient(new WebViewClient() {

                // hasCalledSubmit marks that shouldOverrideUrlLoading already submitted an
                // own-server URL, so onPageStarted does not submit it again; onPageFinished clears
                // it. need3DHtmlResponse tells onPageFinished to read the finished own-server page
                // as the 3-D Secure result.
                private boolean hasCalledSubmit = false;
                private boolean need3DHtmlResponse = false;

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                               SslError error) {
                    // On an SSL error during 3-D Secure, the attempt is cancelled on the server
                    // before the default handling, which cancels the load.
                    if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                        cancel3DSecurePayment();
                    }

                    super.onReceivedSslError(view, handler, error);
                }

                // Submits an own-server URL natively, whatever the current method. It shows
                // dlgProgress titled as cancelling when the URL contains paypal_cancel.php and as
                // submitting otherwise, adds the SEPA parameters when they apply, and passes the
                // result to the factory's payByPaypal. Failures are only logged, and the dialog is
                // left as it is.
                public void doPaymentSubmit(String url) {
                    try {
                        final boolean isCancel = url.contains("paypal_cancel.php");

                        if (dlgProgress == null) {
                            dlgProgress = new ProgressDialog(PaymentActivity.this);
                        }
                        dlgProgress.setTitle(isCancel ? R.string.TXT_PAYPAL_CANCELLING : R.string.TXT_PAYPAL_SUBMITTING);
                        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        dlgProgress.setCancelable(false);

                        dlgProgress.show();

                        // urlByWebPayInsertingStaff receives mSempPayParam only for SEPA and null
                        // for every other method.
                        String payUrl = Preference.urlByWebPayInsertingStaff(url, _paymentMethod == PAYMENTMETHOD.SEPA ? mSempPayParam : null);

                        if (_paymentMethod == PAYMENTMETHOD.SEPA) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_without_fp_param", url, 1L);
                        }

                        ProductCheckoutManager.getCheckoutFactory(checkout).payByPaypal(PaymentActivity.this, payUrl);
                    } catch (Exception e) {
                        PhotoBookLogger.error(e.toString());
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageStarted_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);
                        // Only own-server pages are handled here. ThreeDSecure always marks the
                        // page to be read. PAYPAL, SOFORT and SEPA never submit here and only
                        // toggle the flags. Any other method, such as KLARNA or CREDIT_CARD, is
                        // submitted here unless shouldOverrideUrlLoading already did so for this
                        // navigation.
                        if (isOurServer(url)) {
                            if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                                // Keep this status.
                                need3DHtmlResponse = true;
                            } else if (_paymentMethod == PAYMENTMETHOD.PAYPAL || _paymentMethod == PAYMENTMETHOD.SOFORT || _paymentMethod == PAYMENTMETHOD.SEPA) {
                                if (!hasCalledSubmit) {
                                    need3DHtmlResponse = true;
                                } else {
                                    hasCalledSubmit = false;
                                    need3DHtmlResponse = false;
                                }
                            } else if (!hasCalledSubmit) {
                                // For KLARNA, the first occurrence of klarna in the URL becomes
                                // payment before submitting; for example, a path ending in
                                // klarna/done is sent as payment/done.
                                doPaymentSubmit(_paymentMethod == PAYMENTMETHOD.KLARNA ? url.replaceFirst("klarna", "payment") : url);
                            } else {
                                hasCalledSubmit = false;
                            }
                            // SOFORT and SEPA keep the loading text hidden; every other method
                            // shows it while the own-server page loads.
                            if (_paymentMethod != PAYMENTMETHOD.SOFORT && _paymentMethod != PAYMENTMETHOD.SEPA)
                                loading_message.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageFinished_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);
                        // When a page on another host finishes, the shared dialog is dismissed and
                        // dropped, so it is rebuilt on next use. When an own-server page finishes
                        // during 3-D Secure with the read flag set, its body is parsed as the
                        // payment result.
                        if (!isOurServer(url)) {
                            if (dlgProgress != null && dlgProgress.isShowing()) {
                                dlgProgress.dismiss();
                                dlgProgress = null;
                            }
                        } else if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure && need3DHtmlResponse) {
                            Logger.i("cart", "Read Response");
                            // evaluateJavascript hands back innerHTML as a JSON-encoded string,
                            // which handleServerResponse unwraps before parsing.
                            view.evaluateJavascript("document.body.innerHTML", value -> handleServerResponse(value));
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.sendExceptionToGA(e);
                    }
                    // Cleared after every finished page, whatever the host, so the next own-server
                    // navigation can be submitted again.
                    hasCalledSubmit = false;
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A load error while the 3-D Secure page is open cancels that attempt, the
                    // same as an SSL error does.
                    if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                        cancel3DSecurePayment();
                    }

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Logger.i("FPCart", url);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "shouldOverrideUrlLoading_" + (_paymentMethod != null ? _paymentMethod.name() : "null"), url, 1L);
                    // Own-server URLs: during 3-D Secure the WebView loads the page itself so
                    // onPageFinished can read it. For any other method the URL is submitted
                    // natively, and returning true stops the WebView from loading it. URLs on
                    // other hosts fall through to default loading.
                    boolean isOurServer = isOurServer(url);
                    if (isOurServer) {
                        if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
                            need3DHtmlResponse = true;
                            Logger.i("cart", "shouldOverrideUrlLoading 3D");
                            return super.shouldOverrideUrlLoading(view, url);
                        } else {
                            hasCalledSubmit = true;
                            doPaymentSubmit(_paymentMethod == PAYMENTMETHOD.KLARNA ? url.replaceFirst("klarna", "payment") : url);
                            return true;
                        }
                    } else Logger.i("test:", String.valueOf(isOurServer));

                    if (isOurServer(url)) {
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            // handle js prompts
            wv.setWebChromeClient(new WebChromeClient() {
                // Confirms any beforeunload prompt without asking, so a payment page cannot block
                // leaving it.
                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    if (result != null) {
                        result.confirm();
                    }
                    return true;
                }

                // JavaScript confirm prompts become a native dialog titled with the page URL. OK
                // confirms and Cancel cancels the JsResult, and returning true tells the WebView
                // that the app handles the prompt.
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                    builder.setTitle(url).setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    builder.create().show();
                    return true;
                }
            });

            wv.requestFocusFromTouch();
            wv.requestFocus(View.FOCUS_DOWN);

            // Gives the web view focus on each press or release when it lacks focus, so fields in
            // the payment page can take keyboard input. Returning false lets the WebView still
            // process the touch.
            wv.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int eventCode = event.getAction();
                    if (eventCode == MotionEvent.ACTION_DOWN || eventCode == MotionEvent.ACTION_UP) {

                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                    }
                    return false;
                }
            });
            mSofortBtn = findViewById(R.id.btnSofort);

            mBtnIDeal = findViewById(R.id.btnIdeals);
            // iDEAL is offered only in NL. _localPayment only shows a non-cancelable dialog and
            // posts a delayed token request, so the button is enabled again as soon as the call
            // returns; it is the modal dialog that holds off further taps.
            if (CountryLocale.isNL()) {
                mBtnIDeal.setVisibility(View.VISIBLE);
                if (mBtnIDeal != null) {
                    mBtnIDeal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setEnabled(false);
                            _localPayment(PAYMENTMETHOD.IDEAL);
                            view.setEnabled(true);
                        }
                    });
                }
            }

            mBtnBancontact = findViewById(R.id.btnBancontact);
            // Bancontact is offered only in BE and P24 only in PL; each starts the same way
            // through _localPayment.
            if (CountryLocale.isBE() && mBtnBancontact != null) {
                mBtnBancontact.setVisibility(View.VISIBLE);
                mBtnBancontact.setOnClickListener(v -> {
                    v.setEnabled(false);
                    _localPayment(PAYMENTMETHOD.BANCONTACT);
                    v.setEnabled(true);
                });
            }

            mBtnP24 = findViewById(R.id.btnP24);
            if (CountryLocale.isPL() && mBtnP24 != null) {
                mBtnP24.setVisibility(View.VISIBLE);
                mBtnP24.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        view.setEnabled(false);
                        _localPayment(PAYMENTMETHOD.P24);
                        view.setEnabled(true);
                    }
                });

                if (findViewById(R.id.txt_p24_paywith) != null)
                    ((TextView) findViewById(R.id.txt_p24_paywith)).setTextSize(15);
            }

            mSepaBtn = findViewById(R.id.imagebtn_sepa_payment);
            m_paypalElvBtn = findViewById(R.id.imagebtn_elv_payment);
            // Outside DE and AT, the SEPA and Sofort buttons are hidden, and PL also hides PayPal
            // and ELV. showGooglePayButton later hides the other PayPal variant for PL as well.
            if (!(CountryLocale.isDE() || CountryLocale.isAT())) {
                if (CountryLocale.isPL()) {
                    if (m_paypalBtn != null)
                        m_paypalBtn.setVisibility(View.GONE);
                    if (m_paypalElvBtn != null)
                        m_paypalElvBtn.setVisibility(View.GONE);
                }
                if (mSepaBtn != null)
                    mSepaBtn.setVisibility(View.GONE);
                if (mSofortBtn != null)
                    mSofortBtn.setVisibility(View.GONE);
            } else {
                // DE and AT show the price breakdown block when the layout has it. The breakdown
                // fields are looked up only here, which is why update() guards them against null.
                LinearLayout paymentPerMock = findViewById(R.id.payment_per_mock);
                View dividerUpTitle = findViewById(R.id.divider_up_title);
                if (paymentPerMock != null) {
                    paymentPerMock.setVisibility(View.VISIBLE);
                    if (dividerUpTitle != null) {
                        dividerUpTitle.setVisibility(View.VISIBLE);
                    }
                    m_tSubtotal = findViewById(R.id.payment_subtotal);
                    m_tPriceShipping = findViewById(R.id.payment_shipping_price);
                    m_tGrandTotal = findViewById(R.id.payment_grand_total);
                    m_tDiscount = findViewById(R.id.payment_discount);
                    m_relativeDiscount = findViewById(R.id.payment_discount_relative);
                }

                TextView payPalText = findViewById(R.id.btnPayPayPaltv);
                // ELV takes precedence: when the developer list contains elv, only the ELV button
                // is wired and Sofort and SEPA are hidden. Otherwise Sofort and SEPA each appear
                // only if listed, and ELV is hidden. Example: a list holding sofort and sepa shows
                // both of those buttons and no ELV.
                List<String> paymentMethods = DeveloperPreferences.getPaymentMethods();
                if (paymentMethods.contains(PAYMENT_ELV)) {
                    if (m_paypalElvBtn != null) {
                        m_paypalElvBtn.setVisibility(View.VISIBLE);
                        m_paypalElvBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _payELVoperation();
                            }

                        });
                    }

                    if (mSofortBtn != null)
                        mSofortBtn.setVisibility(View.GONE);
                    if (mSepaBtn != null)
                        mSepaBtn.setVisibility(View.GONE);

                } else {

                    if (paymentMethods.contains(PAYMENT_SOFOR)) {

                        // With Sofort shown, the PayPal caption is hidden and Sofort gets a 4 dp
                        // right margin to sit beside PayPal.
                        payPalText.setVisibility(View.GONE);

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSofortBtn.getLayoutParams();
                        layoutParams.rightMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
                        mSofortBtn.setLayoutParams(layoutParams);
                        mSofortBtn.setVisibility(View.VISIBLE);
                        mSofortBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sofort", "enter", 1L);
                                // The Klarna channel picks the Sofort flow. The value bc runs the
                                // web-based _paySofortoperation as PAYMENTMETHOD.SOFORT; any other
                                // value starts a Braintree local payment as SOFORT_BRAIN_TREE.
                                switch (DeveloperPreferences.getKlarnaChannel()) {
                                    case "bc":
                                        _paySofortoperation();
                                        break;
                                    default:
                                        _localPayment(PAYMENTMETHOD.SOFORT_BRAIN_TREE);
                                        break;
                                }
                            }
                        });
                    } else {
                        if (mSofortBtn != null)
                            mSofortBtn.setVisibility(View.GONE);
                    }

                    if (paymentMethods.contains(PAYMENT_SEPA)) {

                        mSepaBtn.setVisibility(View.VISIBLE);
                        mSepaBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Logger.d(TAG, "onClick: ");
                                TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sepa", "enter", 1L);
                                _paySepaoperation();
                            }
                        });
                    } else {
                        if (mSepaBtn != null)
                            mSepaBtn.setVisibility(View.GONE);
                    }
                    if (m_paypalElvBtn != null)
                        m_paypalElvBtn.setVisibility(View.GONE);
                }
            }

            // For logged-in users, the selected address-book entry, looked up by its id, is
            // preferred over the cart's address. Whichever is found becomes the upsell manager's
            // default shipping address, and nothing is set when both are missing.
            if (Account.hasLogin()) {
                ShippingAddress address;
                if (Account.getAddressBook().getSelected() != null && !TextUtils.isEmpty(Account.getAddressBook().getSelected().id)) {
                    address = Account.getAddressBook().findAddressByID(Account.getAddressBook().getSelected().id);
                } else {
                    address = PBCart.getInstance().getAddressObj();
                }

                if (address != null) {
                    MyDealsUpsellManager.getInstance().setDefaultShippingAddress(address);
                }
            }

            CommonUtils.setContentWidth(findViewById(R.id.container), PaymentActivity.this);

            // Prefills the remembered card and attaches the field watchers. It must run after all
            // three inputs have been looked up.
            fillRememberCreditCard();

            // When nothing was prefilled, the guard is set so the user's first keystrokes are not
            // mistaken for edits of saved data and cleared.
            if (TextUtils.isEmpty(m_datePicker.strExpDate) && TextUtils.isEmpty(m_creditcardnumberEdt.getText()) && TextUtils.isEmpty(m_cvv.getText())) {
                brememberInfoChanging = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrackerHelper.sendEvent(this, "Payment", "onCreate", AppUtils.getExceptionLocationInfo(e), 1L);
        }
    }

    /**
     * Fetches a client token at startup. A successful response with a non-empty token builds the
     * fragment in GOOGLE_PAY mode without submitting, and its readiness check may show the Google
     * Pay button. A false result flag does nothing, and a failed response is only tracked.
     */
    private void initBraintree() {
        PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.d(TAG, "initBraintree: got token on payment screen ");
                if (AppUtils.optBoolean(response, HttpHelper.kResponseResult, false) && !TextUtils.isEmpty(response.optString("token"))) {
                    initBrainTreeFragment(response.optString("token"), false, null, PAYMENTMETHOD.GOOGLE_PAY);
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                if (response != null) {
                    PhotoBookAPI.getsInstance().track3DSecureEvent(response.toString());
                }
            }
        });
    }

    /**
     * Builds a new BraintreeFragment from the token, attaches nonce, error and cancel listeners,
     * then checks Google Pay readiness. bSubmitOrder says whether to start paying now: Google Pay
     * requests payment data, and iDEAL, Bancontact, P24 or SOFORT_BRAIN_TREE in their locales
     * start a local payment. dialog is dismissed only on the Google Pay path or when the token is
     * rejected. The nonce listener captures paymentmethod and passes it to payByBrainTree.
     */
    private void initBrainTreeFragment(String tockenKey, boolean bSubmitOrder, final ProgressDialog dialog, final PAYMENTMETHOD paymentmethod) {
        try {
            mBraintreeFragment = BraintreeFragment.newInstance(this, tockenKey);
            if (mBraintreeFragment != null) {

                mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                    @Override
                    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                        // A card nonce goes through 3-D Secure first when 3-D Secure is enabled,
                        // the nonce is unverified and the attempt is not a recharge. The server
                        // vaults it and returns 3ds_nonce, which continuePerform3DSecureVerify
                        // verifies. The verified nonce that Braintree then reports here finds
                        // is3DSVerified true and goes to the else branch. A response without
                        // 3ds_nonce, or a failed call, ends in processCommonCreditError.
                        if (DeveloperPreferences.is3DSEnabled() && !is3DSVerified && !is3DRecharge && paymentMethodNonce instanceof CardNonce) {
                            if (paymentMethodNonce != null && !TextUtils.isEmpty(paymentMethodNonce.getNonce()))
                                PhotoBookAPI.getsInstance().vaultCreditCard(paymentMethodNonce.getNonce(), new PhotoBookAPI.APICallBack() {
                                    @Override
                                    public void onSuccess(JSONObject data) {
                                        String nonce = data.optString("3ds_nonce");
                                        if (!TextUtils.isEmpty(nonce)) {
                                            continuePerform3DSecureVerify(nonce);
                                        } else {
                                            processCommonCreditError(data);
                                        }
                                    }

                                    @Override
                                    public void onFailed(JSONObject data) {
                                        processCommonCreditError(data);
                                    }
                                });
                        } else {
                            if (paymentMethodNonce instanceof CardNonce) {
                                CardNonce is_3d_nonce = (CardNonce) paymentMethodNonce;
                                ThreeDSecureInfo threeDSecureInfo = is_3d_nonce.getThreeDSecureInfo();
                                if (threeDSecureInfo != null) {
                                    Logger.d("3ds", "3ds version = " + threeDSecureInfo.getThreeDSecureVersion());
                                }
                            }
                            // Pays with the nonce. Only a recharge with a card nonce sends the
                            // saved agreement id; PayPal, Google Pay and local-payment nonces, or
                            // a newly typed card, send an empty id. Example: a PayPal nonce still
                            // sends an empty id even if is3DRecharge is true from an earlier card
                            // attempt.
                            ProductCheckoutManager.getCheckoutFactory(checkout).payByBrainTree(PaymentActivity.this, "", "", "", is3DRecharge && paymentMethodNonce instanceof CardNonce ? Account.getRechargeAgreementId() : "", false, originalId, paymentMethodNonce, product, paymentmethod, isRememberPayInformation(), false);
                        }
                    }
                });

                // Any Braintree error tracks the message, dismisses dlgProgress, resets the web
                // view and Klarna state through processFailedError, and enables or disables the
                // card button and Submit item by current connectivity. The message is shown in a
                // dialog only when it is non-empty and the activity is not finishing.
                mBraintreeFragment.addListener((BraintreeErrorListener) error -> {
                    if (error != null) {
                        PhotoBookAPI.getsInstance().track3DSecureEvent(error.getMessage());
                    }

                    if (dlgProgress != null && dlgProgress.isShowing()) {
                        dlgProgress.dismiss();
                    }
                    processFailedError();

                    if (!AppUtils.isNetworkAvailable(PaymentActivity.this)) {
                        if (m_creditcardBtn != null) {
                            m_creditcardBtn.setEnabled(false);
                        }

                        if (m_actionbarContinueItem != null) {
                            m_actionbarContinueItem.setEnabled(false);
                        }
                    } else {
                        if (m_creditcardBtn != null) {
                            m_creditcardBtn.setEnabled(true);
                        }

                        if (m_actionbarContinueItem != null) {
                            m_actionbarContinueItem.setEnabled(true);
                        }
                    }

                    if (error != null && !TextUtils.isEmpty(error.getMessage()) && !isFinishing()) {
                        new AlertDialog.Builder(this).setTitle(R.string.DLG_TITLE_CART_ERROR).setMessage(error.getMessage()).setPositiveButton(R.string.TXT_OK, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        }).create().show();
                        Logger.d(TAG, "onError: " + error.getMessage());
                    }
                });

                // Cancelling a Braintree flow, such as the 3-D Secure challenge, dismisses the
                // dialog and makes the card button usable again.
                mBraintreeFragment.addListener((BraintreeCancelListener) requestCode -> {
                    PhotoBookAPI.getsInstance().track3DSecureDebugEvent("3DS verifying cancelled.");
                    if (dlgProgress != null && dlgProgress.isShowing())
                        dlgProgress.dismiss();
                    m_creditcardBtn.setEnabled(true);
                });

                // Check for google sdk: google pay
                GooglePayment.isReadyToPay(mBraintreeFragment, new BraintreeResponseListener<Boolean>() {
                    // Readiness only matters for fragments built in GOOGLE_PAY mode; other methods
                    // ignore the answer. In that mode the passed dialog is dismissed. A submitting
                    // build then requests payment data, and the startup build only shows the
                    // button. When Google Pay is not ready, only a log line results.
                    @Override
                    public void onResponse(Boolean isReadyToPay) {
                        if (paymentmethod == PAYMENTMETHOD.GOOGLE_PAY) {
                            try {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (isReadyToPay) {
                                if (bSubmitOrder) {
                                    createPaymentDataRequest();
                                } else {
                                    showGooglePayButton();
                                }

                            } else {
                                Logger.d(TAG, "onComplete: google pay error ");
                            }
                        }
                    }
                });

                // Local payments start only when submitting and when the method matches the
                // locale. && binds tighter than ||, so the last clause reads (DE or AT) and
                // SOFORT_BRAIN_TREE, and the outer parentheses apply bSubmitOrder to all four
                // cases. Example: IDEAL outside NL starts nothing here.
                if (((CountryLocale.isNL() && paymentmethod == PAYMENTMETHOD.IDEAL)
                        || (CountryLocale.isBE() && paymentmethod == PAYMENTMETHOD.BANCONTACT)
                        || (CountryLocale.isPL() && paymentmethod == PAYMENTMETHOD.P24)
                        || (CountryLocale.isDE() || CountryLocale.isAT()) && paymentmethod == PAYMENTMETHOD.SOFORT_BRAIN_TREE
                ) && bSubmitOrder) {
                    createIdealPaymentRequest(paymentmethod);
                }
            }
        } catch (InvalidArgumentException exception) {
            // The fragment rejects an invalid token with InvalidArgumentException.
            // mBraintreeFragment then keeps its previous value, and the caller's dialog, if any,
            // is dismissed.
            exception.printStackTrace();

            if (dialog != null) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Device data is collected with whatever fragment the field holds, even after a failed
        // build.
        DeviceDataUtil.getDeviceDataCustom(mBraintreeFragment);
    }

    /**
     * Shows Google Pay once the startup readiness check passes. PL hides Google Pay and both
     * PayPal buttons and returns, and the two upsell products return without showing anything. DE
     * and AT only reveal the Google Pay button. Elsewhere, PayPal moves from btnPayPayPal to
     * btnPayPayPalWithAndroid and keeps its enabled state; the id check makes that swap happen
     * only while m_paypalBtn is still the original button.
     */
    private void showGooglePayButton() {
        if (CountryLocale.isPL()) {
            // PL: don't show google pay and paypal. There is only p24 local payment method
            if (mBtnGooglePay != null) {
                mBtnGooglePay.setVisibility(View.GONE);
            }

            if (m_paypalBtn != null) {
                m_paypalBtn.setVisibility(View.GONE);
            }
            ViewGroup paypalWithAndroidButton = (ViewGroup) findViewById(R.id.btnPayPayPalWithAndroid);
            if (paypalWithAndroidButton != null) {
                paypalWithAndroidButton.setVisibility(View.GONE);
            }
            return;
        }
        // Google pay is not shown for holiday card / self-ink stamp.
        if (product == PRODUCT.UPSELL_HOLIDAY_CARD || product == PRODUCT.UPSELL_STAMP) {
            return;
        }

        if (CountryLocale.isDE() || CountryLocale.isAT()) {
            mBtnGooglePay.setVisibility(View.VISIBLE);
        } else if (m_paypalBtn.getId() == R.id.btnPayPayPal) {
            boolean enabled = m_paypalBtn.isEnabled();
            m_paypalBtn.setVisibility(View.GONE);
            m_paypalBtn = (ViewGroup) findViewById(R.id.btnPayPayPalWithAndroid);
            m_paypalBtn.setEnabled(enabled);
            m_paypalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1L);
                    _paypayoperation(v);
                }
            });

            m_paypalBtn.setVisibility(View.VISIBLE);
            if(CountryLocale.isUS()||CountryLocale.isUK()){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) m_paypalBtn.getLayoutParams();
                layoutParams.rightMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
                m_paypalBtn.setLayoutParams(layoutParams);
            }

            mBtnGooglePay.setVisibility(View.VISIBLE);
        }

        Logger.d(TAG, "google pay ok");
        // Tapping Google Pay uses its own local progress dialog rather than dlgProgress, fetches a
        // fresh token and builds a submitting fragment. The readiness callback then calls
        // createPaymentDataRequest, and the resulting nonce is paid through payByBrainTree as
        // GOOGLE_PAY.
        mBtnGooglePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeValueHelper.checkOutScreenAlternatePaymentButtonTapped("GooglePay");
                _paymentMethod = PAYMENTMETHOD.GOOGLE_PAY;

                final ProgressDialog dialog = new ProgressDialog(PaymentActivity.this);
                dialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                dialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dialog.setCancelable(false);
                dialog.show();
                AmplitudeValueHelper.checkOutPaymentRequested(AmplitudeValueHelper.getOrder(_orderinfo, _paymentMethod));
                PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        String tockenKey = data.optString("token");
                        if (!TextUtils.isEmpty(tockenKey) && data.optBoolean(HttpHelper.kResponseResult)) {
                            initBrainTreeFragment(tockenKey, true, dialog, PAYMENTMETHOD.GOOGLE_PAY);
                        } else {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        dialog.dismiss();
                        if (data != null) {
                            showErrorDlg(data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests Google Pay payment data for a final total. The amount is the float total converted
     * to text, so a total of 12.5 is sent as the string 12.5. The nonce arrives in the listener of
     * the fragment just built.
     */
    private void createPaymentDataRequest() {
        final GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                .transactionInfo(TransactionInfo.newBuilder()
                        .setTotalPrice("" + _orderinfo.total)
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .setCurrencyCode(CountryLocale.getCurrencyCode())
                        .build());
        GooglePayment.requestPayment(mBraintreeFragment, googlePaymentRequest);
    }

    /**
     * Builds a local payment request whose type string and country code follow the method: ideal
     * with NL, bancontact with BE, p24 with PL, and sofort with DE or AT by locale. Every type
     * uses the locale currency, _orderinfo.total as text and no shipping address. Any other method
     * leaves the request null.
     */
    private void createIdealPaymentRequest(PAYMENTMETHOD paymentmethod) {
        LocalPaymentRequest localPaymentRequest = null;
        PostalAddress address = new PostalAddress();
        if (paymentmethod == PAYMENTMETHOD.IDEAL) {
            address.countryCodeAlpha2("NL");
            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("ideal")
                    .currencyCode(CountryLocale.getCurrencyCode())
                    .amount("" + _orderinfo.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (paymentmethod == PAYMENTMETHOD.BANCONTACT) {
            address.countryCodeAlpha2("BE");
            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("bancontact")
                    .currencyCode(CountryLocale.getCurrencyCode())
                    .amount("" + _orderinfo.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (paymentmethod == PAYMENTMETHOD.P24) {
            address.countryCodeAlpha2("PL");
            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("p24")
                    .currencyCode(CountryLocale.getCurrencyCode())
                    .amount("" + _orderinfo.total)
                    .shippingAddressRequired(false)
                    .address(address);
        } else if (paymentmethod == PAYMENTMETHOD.SOFORT_BRAIN_TREE) {
            if (CountryLocale.isDE()){
                address.countryCodeAlpha2("DE");
            }
            if (CountryLocale.isAT()){
                address.countryCodeAlpha2("AT");
            }
            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("sofort")
                    .currencyCode(CountryLocale.getCurrencyCode())
                    .amount("" + _orderinfo.total)
                    .shippingAddressRequired(false)
                    .address(address);
        }

        Logger.d("payment log","createIdealPaymentRequest: request = " + localPaymentRequest);

        // The response carries the payment id. The request is stored for
        // processIDEALPreCheckSucceedResult, which approves it, and the factory's
        // prePayByBrainTree receives the id with the product and method.
        LocalPayment.startPayment(mBraintreeFragment, localPaymentRequest, new BraintreeResponseListener<LocalPaymentRequest>() {
            @Override
            public void onResponse(LocalPaymentRequest request) {
                Logger.d("payment log","start payment response");
                mIdealPaymentRequest = request;
                ProductCheckoutManager.getCheckoutFactory(checkout).prePayByBrainTree(PaymentActivity.this, product, request.getPaymentId(), paymentmethod);
            }
        });
    }

    /**
     * Decides whether a URL belongs to the app's own server by substring match. SEPA compares
     * against Preference.sepaServerName(); every other method, including null, compares against
     * Preference.serverName(). Example: during SEPA, a URL containing only the main server name is
     * not treated as own-server, so it loads normally.
     */
    private boolean isOurServer(String url) {
        return (_paymentMethod == PAYMENTMETHOD.SEPA && url.contains(Preference.sepaServerName())) ||
                (_paymentMethod != PAYMENTMETHOD.SEPA && url.contains(Preference.serverName()));
    }

    /**
     * Parses the page body returned by evaluateJavascript. That value is a JSON string literal, so
     * wrapping it in brackets and reading element 0 undoes the escaping: a body {"result":true}
     * arrives as a quoted, escaped string and comes out as the plain object.
     */
    private void handleServerResponse(String value) {
        try {
            String content = new JSONArray("[" + value + "]").optString(0);
            Logger.i("cart", content);
            JSONObject json = new JSONObject(content);
            // A missing or false result shows the server's error and posts onBackPressed, which
            // runs after this callback and, while _isPaypalPage is set, closes the web page. A
            // true result goes to processSucceededResult with the current method. Parse failures
            // are only printed.
            if (!(json.has("result") && json.getBoolean("result"))) {

                showErrorDlg(json);
                if (mHandler != null) {
                    mHandler.post(new Runnable() {

                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            } else {
                processSucceededResult(json, _paymentMethod);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires the remember switch to OrderManager. When the switch is on and
     * ShoppingCartActivity.isFillCardInfo() allows it, the saved card is prefilled as a masked
     * number, masked CVV and masked date. It then attaches the watchers that turn the first edit
     * of any prefilled field into a full clear.
     */
    private void fillRememberCreditCard() {
        if (m_rememberChk != null) {
            m_rememberChk.setChecked(OrderManager.getInstance().rememberSwitch);
            m_rememberChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    OrderManager.getInstance().rememberSwitch = isChecked;
                }
            });
        }

        if (OrderManager.getInstance().rememberSwitch && ShoppingCartActivity.isFillCardInfo()) {
            m_ccnumber = Account.getCCNumber();
            if (!TextUtils.isEmpty(m_ccnumber)) {
                String str = getDefaultCreditNumber();

                // The guard is forced to true around the setText calls and restored afterwards, so
                // a watcher attached at that moment would not treat the prefill as a user edit.
                boolean changeBack = false;
                if (!brememberInfoChanging) {
                    brememberInfoChanging = true;
                    changeBack = true;
                }

                m_creditcardnumberEdt.setText(str);
                m_cvv.setText("\u2022\u2022\u2022\u2022");
                if (changeBack) {
                    brememberInfoChanging = false;
                }

                if (m_datePicker != null) {
                    Calendar cCalendar = Calendar.getInstance();
                    // m_ccdate gets the current month and year; the third month gives 3 followed
                    // by the year, since Calendar.MONTH counts from 0. The expiry check in
                    // checkCreditCardInfo then sees the current month and year and passes for the
                    // saved card.
                    m_ccdate = String.format("%s/%s", String.valueOf(cCalendar.get(Calendar.MONTH) + 1), String.valueOf(cCalendar.get(Calendar.YEAR)));
                    m_datePicker.setSpinnerDate("\u2022\u2022/\u2022\u2022\u2022\u2022");
                    m_datePicker.invalidate();
                }
            }
            // The connectivity receiver is registered only on this path. onPause unregisters it
            // inside a try, which also absorbs the error when it was never registered.
            if (_connectReceiver != null) {
                _connectReceiver.getObservable().addObserver(this);
                registerReceiver(_connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

            // In the prefilled case, any CVV change goes to clearSavedCardInfo, which acts only
            // while the guard is false.
            m_cvv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                    clearSavedCardInfo(this, null);
                }
            });

        } else {
            // With no saved card, the picker is emptied and no expiry is assumed.
            m_datePicker.clearDataPicker();
            m_ccdate = "";
        }

        // Attached in every case. Passing null makes clearSavedCardInfo blank the number field
        // instead of keeping a typed character.
        m_cvv.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                clearSavedCardInfo(this, null);
            }
        });

        // Each number edit restores the normal color, lets clearSavedCardInfo wipe saved data on
        // the first edit, then reformats the text. The watcher detaches itself while replacing the
        // text, so the rewrite does not call it again.
        m_creditcardnumberEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (m_creditcardnumberEdt != null) {
                    m_creditcardnumberEdt.setTextColor(mCCNormalTextColor);
                }
                clearSavedCardInfo(this, s);
                String curCCNumber = s.toString();
                String formated = formatCreditNumber(curCCNumber);
                if (!curCCNumber.equals(formated)) {
                    m_creditcardnumberEdt.removeTextChangedListener(this);

                    s.clear();
                    s.append(formated);

                    m_creditcardnumberEdt.addTextChangedListener(this);
                }
            }
        });
    }

    /**
     * Starts PayPal: shows dlgProgress, marks the method PAYPAL and, after a 1 s delay, fetches a
     * token. The amount is the holiday card or stamp price for those products and _orderinfo.total
     * otherwise; a holiday card at 9.99 requests 9.99 with intent authorize. The fragment is built
     * without submitting, then a one-time payment runs with a custom approval handler. v is null
     * when the flow is replayed from processNormalPayReplay.
     */
    private void _paypayoperation(final View v) {
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_PAYPAL_CONNECTING);
        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);

        dlgProgress.show();
        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.PAYPAL;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {

                        boolean isHolidayCardProduct = product == PRODUCT.UPSELL_HOLIDAY_CARD;
                        boolean isSelfInkStampProduct = product == PRODUCT.UPSELL_STAMP;
                        double price = isHolidayCardProduct ? holidayCardOrderPrice : (isSelfInkStampProduct ? mSelfInkStampOrderPrice : _orderinfo.total);
                        String tockenKey = data.optString("token");
                        if (!TextUtils.isEmpty(tockenKey) && data.optBoolean(HttpHelper.kResponseResult)) {
                            // initBrainTreeFragment assigns mBraintreeFragment synchronously, so
                            // the check below sees the new fragment unless the token was rejected.
                            initBrainTreeFragment(tockenKey, false, dlgProgress, _paymentMethod);

                            final PayPalRequest request = new PayPalRequest("" + price)
                                    .currencyCode(CountryLocale.getCurrencyCode())
                                    .intent("authorize");
                            if (mBraintreeFragment != null) {
                                AmplitudeValueHelper.checkOutPaymentRequested(AmplitudeValueHelper.getOrder(_orderinfo, _paymentMethod));
                                PayPal.requestOneTimePayment(mBraintreeFragment, request, new PayPalApprovalHandler() {
                                    @Override
                                    public void handleApproval(Request product, PayPalApprovalCallback callback) {
                                        // The approval handler chooses the target itself: the
                                        // PayPal wallet app through startActivityForResult or a
                                        // browser switch, both with the same request code. A
                                        // failed lookup only sends the failure event. In every
                                        // case the button is then re-enabled and the dialog
                                        // dismissed.
                                        PendingRequest payPalIntentResult = PayPalOneTouchCore.getStartIntent(getApplicationContext(), product);
                                        if (mBraintreeFragment != null) {
                                            if (payPalIntentResult.isSuccess() && payPalIntentResult.getRequestTarget() == RequestTarget.wallet) {
                                                sendAnalyticsForPayPal(mBraintreeFragment, product, true, RequestTarget.wallet);
                                                mBraintreeFragment.startActivityForResult(payPalIntentResult.getIntent(), 13591);
                                                Logger.d("ontouch", "handleApproval: wallet");
                                            } else if (payPalIntentResult.isSuccess() && payPalIntentResult.getRequestTarget() == RequestTarget.browser) {
                                                sendAnalyticsForPayPal(mBraintreeFragment, product, true, RequestTarget.browser);
                                                mBraintreeFragment.browserSwitch(13591, payPalIntentResult.getIntent());
                                                Logger.d("ontouch", "handleApproval: browser");
                                            } else {
                                                sendAnalyticsForPayPal(mBraintreeFragment, product, false, null);
                                                Logger.d("ontouch", "handleApproval: error");
                                            }
                                        }

                                        if (v != null) {
                                            v.setEnabled(true);
                                        }
                                        try {
                                            if (dlgProgress != null && dlgProgress.isShowing()) {
                                                dlgProgress.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            if (dlgProgress != null && dlgProgress.isShowing()) {
                                dlgProgress.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        if (dlgProgress != null && dlgProgress.isShowing()) {
                            dlgProgress.dismiss();
                        }
                        if (data != null) {
                            showErrorDlg(data);
                        }
                    }
                });
            }
        }, 1000L);
    }

    /**
     * Builds the analytics event name from the request type and target. Example: a CheckoutRequest
     * through the browser gives paypal-single-payment.webswitch.started, and a failure gives
     * paypal-single-payment.initiate.failed. Any target other than wallet, including null, counts
     * as webswitch.
     */
    private static void sendAnalyticsForPayPal(BraintreeFragment fragment, Request request, boolean success, RequestTarget target) {
        if (fragment != null) {
            String paymentType = paymentTypeForRequest(request);
            String browserSwitchType = target == RequestTarget.wallet ? "appswitch" : "webswitch";

            String eventStartType = success
                    ? String.format("%s.%s.started", paymentType, browserSwitchType)
                    : String.format("%s.initiate.failed", paymentType);

            fragment.sendAnalyticsEvent(eventStartType);
        }
    }

    /**
     * BillingAgreementRequest is tested first, so it wins for a request that matches both types;
     * any other request is labelled as future payments.
     */
    private static String paymentTypeForRequest(Request request) {
        String paymentType = "paypal-future-payments";
        if (request instanceof BillingAgreementRequest) {
            paymentType = "paypal-billing-agreement";
        } else if (request instanceof CheckoutRequest) {
            paymentType = "paypal-single-payment";
        }

        return paymentType;
    }

    /**
     * Web-based Sofort: marks the method SOFORT and asks the factory's payByCreditCard for a
     * sofort payment with empty card fields, remember off and zero balance off.
     * palpaySucceededResultProcess then loads the returned URL. Unlike _klarnaoperation, it takes
     * payAgain from UpsellManager.
     */
    private void _paySofortoperation() {
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_KLARNA_CONNECTING);
        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);

        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.SOFORT;

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "sofort", "", "", "", false, false, originalId, UpsellManager.getInstance().isPayAgain(), product, false);
    }

    /**
     * Same as the Sofort flow but for SEPA. It first clears mSempPayParam, so only parameters from
     * this attempt's result are added to the submit URL.
     */
    private void _paySepaoperation() {
        mSempPayParam = null;
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_SEPA_CONNECTING);
        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);

        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.SEPA;

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "sepa", "", "", "", false, false, originalId, UpsellManager.getInstance().isPayAgain(), product, false);
    }

    /**
     * Klarna web flow using the activity's own payAgain. palpaySucceededResultProcess loads the
     * result page as HTML or as a URL.
     */
    private void _klarnaoperation() {
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_KLARNA_CONNECTING);
        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);

        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.KLARNA;

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "klarna", "", "", "", false, false, originalId, payAgain, product, false);
    }

    /**
     * Same pattern for the CAB method, with its own type code.
     */
    private void _clickandbuyoperation() {
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(this);
        dlgProgress.setTitle(R.string.TXT_CLICKANDBUY_CONNECTING);
        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);

        dlgProgress.show();

        _isTestCard = false;
        _paymentMethod = PAYMENTMETHOD.CAB;

        ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "CLB ", "", "", "", false, false, originalId, payAgain, product, false);
    }

    /**
     * Pays a zero total without card details by passing true as the zero-balance argument, then
     * disables the card button. onResume calls it whenever the total is within 0.001 of zero on a
     * non-upsell checkout, so it runs again on each resume while that holds.
     */
    private void zeroBlanceOperation() {
        try {
            if (dlgProgress == null)
                dlgProgress = new ProgressDialog(this);
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);
            dlgProgress.show();
            ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "cc", "", "", "", false, true, originalId, payAgain, product, false);
            if (m_creditcardBtn != null)
                m_creditcardBtn.setEnabled(false);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Starts a Braintree local payment. It titles the dialog for the method, then after 800 ms
     * fetches a token and builds a submitting fragment, which runs createIdealPaymentRequest. pm
     * is captured by the delayed task and by the fragment's nonce listener. A missing token or a
     * failed call dismisses the dialog.
     */
    private void _localPayment(PAYMENTMETHOD pm) {
        _paymentMethod = pm;
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(this);
        if (pm == PAYMENTMETHOD.IDEAL) {
            dlgProgress.setTitle(R.string.TXT_IDEAL_CONNECTING);
        } else if (pm == PAYMENTMETHOD.BANCONTACT) {
            dlgProgress.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
        } else if (pm == PAYMENTMETHOD.P24) {
            dlgProgress.setTitle(R.string.TXT_P24_CONNECTING);
        } else if (pm == PAYMENTMETHOD.SOFORT_BRAIN_TREE) {
            dlgProgress.setTitle(R.string.TXT_KLARNA_CONNECTING);
        }
        dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        dlgProgress.setCancelable(false);

        dlgProgress.show();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        String tockenKey = data.optString("token");
                        Logger.d("payment log","get token = " + data);

                        if (!TextUtils.isEmpty(tockenKey) && data.optBoolean(HttpHelper.kResponseResult)) {
                            initBrainTreeFragment(tockenKey, true, dlgProgress, pm);
                        } else {
                            dlgProgress.dismiss();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        dlgProgress.dismiss();
                        if (data != null) {
                            showErrorDlg(data);
                        }
                    }
                });
            }
        }, 800L);
    }

    /**
     * Card checkout entry point for the button and the Submit item. Klarna flags are cleared
     * first, so Submit no longer confirms an earlier Klarna result. After validation, the method
     * is set before either checkout path runs because the callbacks read it; the plain path is
     * used when 3-D Secure is off. The button stays disabled until an error or cancel hook enables
     * it.
     */
    public void creditcardpaymentoperation() {
        try {
            _clearKlarnaFlags();
            if (checkCreditCardInfo()) {
                if (dlgProgress == null)
                    dlgProgress = new ProgressDialog(this);
                dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
                dlgProgress.setCancelable(false);

                dlgProgress.show();
                _paymentMethod = PAYMENTMETHOD.CREDIT_CARD;

                if (!DeveloperPreferences.is3DSEnabled()) {
                    checkoutWithCreditCard();
                } else {
                    checkoutWith3DSecurityNonce();
                }

                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }
                _paymentMethod = PAYMENTMETHOD.CREDIT_CARD;
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Card checkout without 3-D Secure. A number containing bullets means the saved card: isFilled
     * is set and the masked display text is sent. The three fixed numbers, TEST, or the
     * DisableBraintree preference mark a test card. Expiry and CVV are taken only when unmasked. A
     * new real card is tokenized through Braintree; saved or test cards go straight to
     * payByCreditCard.
     */
    private void checkoutWithCreditCard() {
        boolean isFilled = false;
        String strCCNumber = m_creditcardnumberEdt.getText().toString().replaceAll(" ", "");
        if (strCCNumber == null || strCCNumber.contains("\u2022")) {
            isFilled = true;
            m_ccnumber = Account.getCCNumber();
            strCCNumber = !m_ccnumber.isEmpty() ? getDefaultCreditNumber() : null;
        } else {
            m_ccnumber = strCCNumber;
        }

        _isTestCard = (m_ccnumber.equals("11223344") || m_ccnumber.equals("44332211") || m_ccnumber.equalsIgnoreCase("TEST")) || SecurePreferenceManager.instance().getBoolean("DisableBraintree", false);

        String curccdate = m_datePicker.strExpDate;
        if (curccdate != null && !curccdate.contains("\u2022")) {
            m_ccdate = curccdate;
        }

        String curCVC = m_cvv.getEditableText().toString();
        if (curCVC != null && !curCVC.contains("\u2022") && curCVC.length() > 0) {
            m_strcvv = curCVC;
        }

        if (!isFilled && !_isTestCard) {
            final String finalCurccnumber = strCCNumber;

            // The fragment is rebuilt before tokenizing, so the nonce listener holds CREDIT_CARD.
            // With 3-D Secure off, or on a recharge, that listener pays the nonce directly.
            PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject data) {
                    Logger.d(TAG, "initBraintree: got token on payment screen ");
                    if (AppUtils.optBoolean(data, HttpHelper.kResponseResult, false) && !TextUtils.isEmpty(data.optString("token"))) {
                        initBrainTreeFragment(data.optString("token"), false, null, PAYMENTMETHOD.CREDIT_CARD);
                        doPayWithTokenize(finalCurccnumber, curccdate, m_strcvv);
                    } else {
                        processCommonCreditError(data);
                    }
                }

                @Override
                public void onFailed(JSONObject data) {
                    prograssDlgDismiss();
                    showErrorDlg(data);
                }
            });
        } else {
            ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "cc", strCCNumber, m_ccdate, m_strcvv, isRememberPayInformation(), getZeroBalanceMode(), originalId, payAgain, product, isFilled);
        }
    }

    /**
     * 3-D Secure path for a newly typed card. m_ccnumber takes the argument or, if the argument is
     * masked, the saved number; the test-card rule matches checkoutWithCreditCard. Test cards go
     * to payByCreditCard. Real cards are tokenized, and because is3DRecharge and is3DSVerified are
     * both false, the nonce listener vaults the card and runs verification.
     */
    private void checkoutWithNoRechargeId(String cNumber) {
        if (!cNumber.contains("\u2022")) {
            m_ccnumber = cNumber;
        } else {
            m_ccnumber = Account.getCCNumber();
        }
        _isTestCard = (m_ccnumber.equals("11223344") || m_ccnumber.equals("44332211") || m_ccnumber.equalsIgnoreCase("TEST")) || SecurePreferenceManager.instance().getBoolean("DisableBraintree", false);

        if (_isTestCard) {
            ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "cc", cNumber, m_ccdate, m_strcvv, isRememberPayInformation(), getZeroBalanceMode(), originalId, UpsellManager.getInstance().isPayAgain(), product, false);
        } else {
            PhotoBookAPI.getsInstance().getBtToken(new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject data) {
                    String tockenKey = data.optString("token");
                    if (!TextUtils.isEmpty(tockenKey) && data.optBoolean(HttpHelper.kResponseResult)) {
                        initBrainTreeFragment(tockenKey, false, dlgProgress, PAYMENTMETHOD.CREDIT_CARD);
                        doPayWithTokenize(cNumber, getCCDate(), m_strcvv);
                    } else {
                        processCommonCreditError(data);
                    }
                }

                @Override
                public void onFailed(JSONObject data) {
                    processCommonCreditError(data);
                }
            });
        }
    }

    /**
     * Shared failure path for card attempts. It dismisses the dialog, re-enables the card button,
     * and shows the server message when the response has a non-empty one; otherwise, including for
     * a null response, it shows the generic network error dialog.
     */
    private void processCommonCreditError(JSONObject data) {
        prograssDlgDismiss();
        if (m_creditcardBtn != null) {
            m_creditcardBtn.setEnabled(true);
        }

        if (data != null) {
            if (!TextUtils.isEmpty(data.optString("message"))) {
                showErrorDlg(data);
            } else {
                showCommonErrorDialog();
            }
        } else {
            showCommonErrorDialog();
        }
    }

    /**
     * Non-cancelable dialog, so it must be closed with OK; any failure while building it is only
     * reported.
     */
    public void showCommonErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
            builder.setTitle(CountryLocale.getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            builder.setMessage(CountryLocale.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT)).setPositiveButton(R.string.TXT_OK, (dialog, which) -> dialog.dismiss());
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * 3-D Secure card checkout. A typed number makes a new-card attempt; a masked one makes a
     * recharge of the saved card, using its masked text. The CVV is read everywhere except the US.
     * is3DSVerified is reset on every attempt, so the nonce listener vaults again for new cards.
     */
    private void checkoutWith3DSecurityNonce() {
        String strCCNumber = m_creditcardnumberEdt.getText().toString().replaceAll(" ", "");
        boolean recharge = false;
        if (!strCCNumber.contains("\u2022")) {
            m_ccnumber = strCCNumber;
        } else {
            recharge = true;
            strCCNumber = "";
            m_ccnumber = Account.getCCNumber();
            strCCNumber = !m_ccnumber.isEmpty() ? getDefaultCreditNumber() : strCCNumber;
        }

        if (!CountryLocale.isUS()) {
            String curCVC = getCvv();
            if (!TextUtils.isEmpty(curCVC)) {
                m_strcvv = curCVC;
            }
        }

        is3DRecharge = recharge;
        is3DSVerified = false;

        if (!recharge) {
            checkoutWithNoRechargeId(m_ccnumber);
        } else {
            // Saved test cards skip Braintree and are charged through payByCreditCard with the
            // recharge flag.
            _isTestCard = Account.isTestCC();
            if (Account.isTestCC()) {
                ProductCheckoutManager.getCheckoutFactory(checkout).payByCreditCard(PaymentActivity.this, "cc", strCCNumber, m_ccdate, m_strcvv, isRememberPayInformation(), getZeroBalanceMode(), originalId, payAgain, product, recharge);
            } else {
                // Use recharge id to get nonce again.
                PhotoBookAPI.getsInstance().getNonceFromServer(Account.getRechargeAgreementId(), new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {

                        // The server answers with a 3-D Secure nonce for the saved agreement. A
                        // null response or an empty nonce fails. An available nonce is verified
                        // with the current fragment, which was built at startup or by an earlier
                        // attempt. A nonce that is not yet available falls back to
                        // checkoutWithCreditCard, which sees the masked number and charges the
                        // saved card without 3-D Secure.
                        if (data == null) {
                            processCommonCreditError(data);
                            return;
                        }

                        String nonce = data.optString("3ds_nonce", "");
                        boolean isNonceReady = data.optBoolean("3ds_nonce_available", false);
                        if (TextUtils.isEmpty(nonce)) {
                            processCommonCreditError(data);
                            return;
                        }

                        if (isNonceReady) {
                            if (mBraintreeFragment != null) {
                                continuePerform3DSecureVerify(nonce);
                            }
                        } else {
                            dlgProgress.dismiss();

                            if (m_creditcardBtn != null) {
                                m_creditcardBtn.setEnabled(true);
                            }
                            checkoutWithCreditCard();
                            PhotoBookAPI.getsInstance().track3DSecureEvent("3D Secure nonce is not available");
                        }
                    }

                    @Override
                    public void onFailed(JSONObject data) {
                        processCommonCreditError(data);
                        PhotoBookAPI.getsInstance().track3DSecureEvent("" + data);
                    }
                });
            }
        }
    }

    /**
     * Runs 3-D Secure version 2 verification for the nonce, using the order total as text, the
     * account email and empty billing and shipping addresses. is3DSVerified is set before
     * continuing, so the resulting nonce is paid instead of vaulted again. Example: a total of
     * 24.0 is sent as 24.0.
     */
    private void continuePerform3DSecureVerify(String nonce) {
        Logger.d("3ds", "amount = " + _orderinfo.total);
        ThreeDSecurePostalAddress address = new ThreeDSecurePostalAddress();
        final ThreeDSecureAdditionalInformation additionalInformation = new ThreeDSecureAdditionalInformation()
                .shippingAddress(address);
        final ThreeDSecureRequest request = new ThreeDSecureRequest()
                .amount("" + _orderinfo.total)
                .email(Account.getEmail())
                .nonce(nonce)
                .billingAddress(address)
                .versionRequested("2")
                .additionalInformation(additionalInformation);
        ThreeDSecure.performVerification(mBraintreeFragment, request, new ThreeDSecureLookupListener() {
            @Override
            public void onLookupComplete(final ThreeDSecureRequest request, final ThreeDSecureLookup lookup) {
                is3DSVerified = true;
                ThreeDSecure.continuePerformVerification(mBraintreeFragment, request, lookup);
            }
        });
    }

    /**
     * Returns the picker's raw value, masked or not, and copies it into m_ccdate only when it
     * contains no bullet.
     */
    private String getCCDate() {
        String curccdate = m_datePicker.strExpDate;
        if (curccdate != null && !curccdate.contains("\u2022")) {
            m_ccdate = curccdate;
        }
        return curccdate;
    }

    /**
     * Raw CVV text, bullets included; callers check it for emptiness.
     */
    private String getCvv() {
        return m_cvv.getEditableText().toString();
    }

    /**
     * Tokenizes card data with client-side validation turned off, so a bad number or date is
     * rejected only by the gateway and then reaches the error listener. The CVV is left out in the
     * US. The nonce, if any, goes to the fragment's nonce listener.
     */
    private void doPayWithTokenize(String cardNumber, String expirationDate, String cvv) {
        CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(cardNumber)
                .validate(false)
                .expirationDate(expirationDate);

        if (!CountryLocale.isUS()) {
            cardBuilder.cvv(cvv);
        }

        Card.tokenize(mBraintreeFragment, cardBuilder);
    }

    public String getExpDate() {
        return m_datePicker.strExpDate;
    }

    /**
     * Validates the card form in this order: zero total, number present, Luhn, expiry set, CVV
     * where required, and finally expiry in the past when remember is on. Each failure shows its
     * own message and returns false. Success and Luhn results are reported through trackCreditCard
     * with the cart guid.
     */
    private boolean checkCreditCardInfo() {

        String strCCNumber = m_creditcardnumberEdt.getText().toString().replaceAll(" ", "");
        // a zero total needs no card check
        float total = _orderinfo.total;
        // An exactly zero total skips every check, including tracking; elsewhere in this class, a
        // total counts as zero when it is within 0.001.
        if (total == 0.0) {
            return true;
        }

        if (TextUtils.isEmpty(strCCNumber)) {
            SafeToast.makeText(PaymentActivity.this, CountryLocale.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        String guid;
        if (SelfServiceCart.INSTANCE.isSelfService()) {
            guid = SelfServiceCart.INSTANCE.getGuid();
        } else {
            guid = PBCart.getInstance().getGuid();
        }

        if (DeveloperPreferences.enableCreditCardLuhnCheck()) {
            // Luhn runs only when it is enabled in developer preferences and the number is neither
            // masked nor one of the test values. The failure report sends 2 for numbers of 9 or
            // more digits and 1 for shorter ones, so 1234567890 reports 2 and 12345 reports 1.
            if (strCCNumber != null && !strCCNumber.contains("\u2022") && !strCCNumber.equalsIgnoreCase("TEST") && !strCCNumber.equalsIgnoreCase("11223344") && !strCCNumber.equalsIgnoreCase("44332211")) {
                if (!CommonUtils.isValidLuhnCreditCard(strCCNumber)) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Failed", "Validation", 1L);
                    PhotoBookAPI.getsInstance().trackCreditCard(guid, 0, strCCNumber.length() >= 9 ? 2 : 1, new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            Logger.d("trackCreditCard", "onSuccess: " + (data == null ? "" : data.toString()));
                        }

                        @Override
                        public void onFailed(JSONObject data) {
                            Logger.d("trackCreditCard", "onFailed: " + (data == null ? "" : data.toString()));
                        }
                    });
                    m_creditcardnumberEdt.setTextColor(getResources().getColor(R.color.clrRed));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setPositiveButton(R.string.TXT_OK, null);
                    builder.setTitle(R.string.INVALID_CREDIT_CARD_TITLE);
                    builder.setMessage(R.string.INVALID_CREDIT_CARD_MESSAGE);
                    builder.create().show();
                    return false;
                }
            }
        }

        // Also reached when the Luhn check is off or skipped, so the success event does not by
        // itself mean a Luhn pass.
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Success", "Validation", 1L);
        PhotoBookAPI.getsInstance().trackCreditCard(guid, 1, 0, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                Logger.d("trackCreditCard", "onSuccess: " + (data == null ? "" : data.toString()));
            }

            @Override
            public void onFailed(JSONObject data) {
                Logger.d("trackCreditCard", "onFailed: " + (data == null ? "" : data.toString()));
            }
        });

        // The picker's placeholder text counts as no date.
        if (m_datePicker.strExpDate == null || m_datePicker.strExpDate.length() == 0 || m_datePicker.strExpDate.equalsIgnoreCase(CountryLocale.getString(R.string.TXT_EXPIRATION_DATE))) {
            SafeToast.makeText(PaymentActivity.this, CountryLocale.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID), Toast.LENGTH_SHORT).show();
            return false;
        }

        // CVV is required only in these locales; elsewhere an empty CVV passes this check.
        if (CountryLocale.isUK() || CountryLocale.isIE() || CountryLocale.isFR() || CountryLocale.isIT() || CountryLocale.isES() || CountryLocale.isNL() || CountryLocale.isBE()) {
            String cvv = m_cvv.getEditableText().toString();
            if (cvv == null || cvv.length() == 0) {
                SafeToast.makeText(PaymentActivity.this, CountryLocale.getString(R.string.DLG_TEXT_CVV_INVALID), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Expiry is compared with today only when remember is on. m_ccdate 11/2030 splits at index
        // 2 into month 11 and year 2030; in month 12 of that year, 11 < 12 marks it expired,
        // clearing the number and resetting the picker. An empty or malformed m_ccdate makes the
        // parse throw, which is only reported, and the method returns true.
        if (m_rememberChk.isChecked()) {

            try {
                String curccdate = m_datePicker.strExpDate;
                if (curccdate != null && !curccdate.contains("\u2022")) {
                    m_ccdate = curccdate;
                }

                Calendar cCalendar = Calendar.getInstance();
                int cyear = cCalendar.get(Calendar.YEAR);
                int cmonth = cCalendar.get(Calendar.MONTH) + 1;

                int index = m_ccdate.indexOf("/");
                int ycc = Integer.valueOf(m_ccdate.substring(index + 1, m_ccdate.length()));
                int mcc = Integer.valueOf(m_ccdate.substring(0, index));

                if (ycc < cyear || ycc == cyear && mcc < cmonth) {
                    SafeToast.makeText(PaymentActivity.this, CountryLocale.getString(R.string.TXT_CREDIT_CARD_EXPIRED), Toast.LENGTH_SHORT).show();

                    m_creditcardnumberEdt.setText("");

                    if (m_datePicker != null)
                        m_datePicker.setSpinnerDate(CountryLocale.getString(R.string.TXT_EXPIRATION_DATE));

                    return false;
                }

            } catch (Exception exp) {
                PhotoBookLogger.sendExceptionToGA(exp);
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds Submit using a string resource id as the item id, which onOptionsItemSelected
        // matches. Submit is hidden for PayPal, CAB, 3-D Secure, Klarna, Sofort and SEPA, whose
        // pages drive the payment, unless a Klarna result is waiting. Any other method, including
        // null, shows it.
        m_actionbarContinueItem = menu.add(Menu.NONE, R.string.TXT_SUBMIT, Menu.NONE, R.string.TXT_SUBMIT);
        m_actionbarContinueItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (_paymentMethod != PAYMENTMETHOD.PAYPAL && _paymentMethod != PAYMENTMETHOD.CAB && _paymentMethod != PAYMENTMETHOD.ThreeDSecure && _paymentMethod != PAYMENTMETHOD.KLARNA && _paymentMethod != PAYMENTMETHOD.SOFORT && _paymentMethod != PAYMENTMETHOD.SEPA) {
            m_actionbarContinueItem.setVisible(true);
        } else {
            if (_isKlarnaSucceeded) {
                m_actionbarContinueItem.setVisible(true);
            } else {
                m_actionbarContinueItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallow key-up while the Sepa or Sofort page is shown in the web view.
        if (_isPaypalPage && (_paymentMethod == PAYMENTMETHOD.SEPA || _paymentMethod == PAYMENTMETHOD.SOFORT)
                && this.findViewById(R.id.web).getVisibility() == View.VISIBLE) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back is ignored while a Klarna result waits for confirmation, and backing out of 3-D Secure
     * cancels the attempt. While a payment page is shown, back closes the page instead of leaving:
     * it restores the title and menu, re-enables the card button when online, hides and clears the
     * web view, and returns to CREDIT_CARD.
     */
    @Override
    public void onBackPressed() {
        if (_isKlarnaSucceeded) {
            return;
        }
        if (_paymentMethod == PAYMENTMETHOD.ThreeDSecure) {
            cancel3DSecurePayment();
        }
        if (_paymentMethod == PAYMENTMETHOD.KLARNA) {
            if (_isKlarnaSucceeded) {
                startOrderConfirmActivity(_KlarnaResult, "cc");
                _clearKlarnaFlags();
            }
        }

        if (_isPaypalPage) {
            _isPaypalPage = false;

            this.setTitle(R.string.title_activity_payment);
            invalidateOptionsMenu();
            //payment buttons remove disable state
            if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }
            }

            findViewById(R.id.web).setVisibility(View.INVISIBLE);
            loading_message.setVisibility(View.INVISIBLE);

            ((WebView) findViewById(R.id.web)).clearView();
            _paymentMethod = PAYMENTMETHOD.CREDIT_CARD;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Submit is disabled only for the synchronous part of the payment call. A waiting Klarna
     * result is confirmed as cc and cleared; otherwise the card flow runs. Up is ignored while a
     * Klarna result waits, and other items go to the shared menu handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.TXT_SUBMIT) {
            AmplitudeValueHelper.checkOutScreenConfirmOrderButtonTapped("Submit");
            item.setEnabled(false);
            if (_isKlarnaSucceeded) {
                startOrderConfirmActivity(_KlarnaResult, "cc");
                _clearKlarnaFlags();
            } else {
                creditcardpaymentoperation();
            }
            item.setEnabled(true);
        } else if (item.getItemId() == android.R.id.home) {
            if (!_isKlarnaSucceeded) {
                onBackPressed();
            }
        } else {
            NavigationHelper.CommangMenuOperation(PaymentActivity.this, PaymentActivity.this, 0,
                    item);
        }
        return true;
    }

    /**
     * Reapplies the content width whenever the configuration changes, for example after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            CommonUtils.setContentWidth(findViewById(R.id.container), PaymentActivity.this);
        } catch (Exception exp) {
            PhotoBookLogger.error(exp.toString());
        }

    }


    /**
     * Formats the typed number, detecting the card type from the digits alone. AMEX with more than
     * 16 digits is cut to the first 18 characters, spaces included, before the AM pattern. Other
     * cards with more than 19 digits and at least 22 characters are cut to 22 before the EU
     * pattern; for example, 20 digits with four spaces (24 characters) keeps 22.
     */
    private String formatCreditNumber(String ccnumber) {
        String strCCTemp = ccnumber.replaceAll(" ", "");
        String formatedCreditNumber = "";
        if (CardType.forCardNumber(strCCTemp).equals(CardType.AMEX)) {
            if (strCCTemp.length() > 16) {
                ccnumber = ccnumber.substring(0, 18);
            }
            // amx
            formatedCreditNumber = mCreditCardNumberFormatter.format(ccnumber, "ccFormatAM");
        } else {
            if (strCCTemp.length() > 19) {
                if (ccnumber.length() >= 22) {
                    ccnumber = ccnumber.substring(0, 22);
                }
            }
            formatedCreditNumber = mCreditCardNumberFormatter.format(ccnumber, "ccFormatEU");
        }

        return formatedCreditNumber;
    }

    /**
     * Masks the saved number as three groups of four bullets followed by its last four characters,
     * so a number ending in 1234 shows only 1234. Values shorter than four characters are shown
     * whole. %S upper-cases letters, so a saved test value shows in capitals.
     */
    private String getDefaultCreditNumber() {
        String cardNumberFormated = "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 %S";
        String str;
        if (m_ccnumber.length() >= 4) {
            String miniStr = m_ccnumber.substring(m_ccnumber.length() - 4, m_ccnumber.length());
            str = String.format(cardNumberFormated, miniStr);
        } else {
            str = String.format(cardNumberFormated, m_ccnumber);
        }
        return str;
    }

    // Amplitude logs - checkout screen displayed event
    @Override
    protected void onStart() {
        super.onStart();
        AmplitudeValueHelper.checkOutScreenDisplayed("ShoppingCart");
    }

    // Amplitude logs - checkout screen hidden event
    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeValueHelper.checkOutScreenHidden();
    }

    /**
     * Refreshes tracking, the price display and enabled states on each resume, then hides the
     * keyboard, with buttons following connectivity. A total within 0.001 of zero on a non-upsell
     * checkout triggers zeroBlanceOperation right away. An empty number field re-arms the guard so
     * typing is not read as editing saved data. super.onResume runs last, even after a caught
     * exception.
     */
    @Override
    protected void onResume() {
        trackEnterScreen("payment");
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-Payment");
            TrackerHelper.sendView(this, "sc_payment");
            if (PAProductManager.getInstance().isFP()) {
                TrackerHelper.sendView(this, "and_payment");
                TrackerHelper.sendView(this, "com_payment");
            } else {
                TrackerHelper.sendView(this, "and_pb_payment");
                TrackerHelper.sendView(this, "com_pb_payment");
            }

            update();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // payment buttons
            if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(false);
                }

                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(false);
                }

                if ((CountryLocale.isDE() || CountryLocale.isAT()) && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }

            } else {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(true);
                }

                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(true);
                }

                if ((CountryLocale.isDE() || CountryLocale.isAT()) && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }
            }

            if (Math.abs(_orderinfo.total) < 0.001f && checkout != CHECKOUT.HOLIDAY_CARD && checkout != CHECKOUT.SELF_INK_STAMP) {
                zeroBlanceOperation();
            }
            if (TextUtils.isEmpty(m_creditcardnumberEdt.getText().toString())) {
                brememberInfoChanging = true;
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        super.onResume();
    }

    /**
     * Clears all saved-card fields once, on the first edit, then sets the guard. Each field is
     * rewritten with the calling watcher detached; other watchers still fire but find the guard
     * set. With s, one typed character can survive: if the text is at least as long as the mask
     * and no field still shows a bullet, the character before the cursor is kept. Example:
     * deleting one bullet from the 19-character mask leaves 18 characters, so the field is
     * emptied.
     */
    private void clearSavedCardInfo(TextWatcher watcher, Editable s) {
        if (brememberInfoChanging == false) {

            brememberInfoChanging = true;

            m_cvv.removeTextChangedListener(watcher);
            m_cvv.setText("");
            m_cvv.addTextChangedListener(watcher);

            if (s != null) {
                String srcCredit = getDefaultCreditNumber();
                String addedStr = s.toString();

                int selEnd = m_creditcardnumberEdt.getSelectionEnd();
                if (addedStr.length() >= srcCredit.length()) {
                    if (!isTextFieldContainsDot()) {
                        int index = selEnd - 1;
                        if (index >= 0) {
                            addedStr = "" + addedStr.charAt(index);
                        } else {
                            addedStr = "";
                        }
                    } else {
                        addedStr = "";
                    }
                } else {
                    addedStr = "";
                }
                m_creditcardnumberEdt.removeTextChangedListener(watcher);
                m_creditcardnumberEdt.setText(addedStr);
                m_creditcardnumberEdt.addTextChangedListener(watcher);
                m_creditcardnumberEdt.setSelection(addedStr.length());
            } else {
                m_creditcardnumberEdt.removeTextChangedListener(watcher);
                m_creditcardnumberEdt.setText("");
                m_creditcardnumberEdt.addTextChangedListener(watcher);
            }

            m_datePicker.clearDataPicker();
            m_ccdate = "";
        }
    }

    /**
     * Unregistering fails when fillRememberCreditCard never registered the receiver; the try
     * absorbs that failure and super.onPause still runs.
     */
    @Override
    protected void onPause() {
        try {
            _connectReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(_connectReceiver);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

        super.onPause();
    }

    /**
     * Detaches all listeners from the last fragment and dismisses the shared dialog, so it does
     * not outlive the window it is attached to.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mBraintreeFragment != null) {
                List<BraintreeListener> listeners = mBraintreeFragment.getListeners();
                if (listeners != null && !listeners.isEmpty()) {
                    for (int i = 0; i < listeners.size(); i++){
                        BraintreeListener listener = listeners.get(i);
                        mBraintreeFragment.removeListener(listener);
                    }

                }
            }

        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }
        if (dlgProgress != null && dlgProgress.isShowing()) {
            dlgProgress.dismiss();
            dlgProgress = null;
        }
        super.onDestroy();
    }

    /**
     * For DE and AT, writes the price breakdown. Subtotal or shipping below 0.01 shows the free
     * text, so 0.005 shows as free, and the discount row appears only for a discount of 0.01 or
     * more. A normal cart with a total within 0.001 of zero disables the card inputs, remember
     * controls and PayPal, since zeroBlanceOperation pays it; in every other case they are
     * enabled.
     */
    private void update() {
        if ((CountryLocale.isDE() || CountryLocale.isAT()) && _orderinfo != null) {
            if (m_tSubtotal != null) {
                if (Float.compare(_orderinfo.subtotal, 0.01f) >= 0) {
                    m_tSubtotal.setText(CountryLocale.getRegionPrice(_orderinfo.subtotal));
                } else {
                    m_tSubtotal.setText(CountryLocale.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }
            if (m_tPriceShipping != null) {
                if (Float.compare(_orderinfo.shipping, 0.01f) >= 0) {
                    m_tPriceShipping.setText(CountryLocale.getRegionPrice(_orderinfo.shipping));
                } else {
                    m_tPriceShipping.setText(CountryLocale.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }

            float discount = CartSummary.getDisocunt(_orderinfo);
            if (Float.compare(discount, 0.01f) >= 0 && m_relativeDiscount != null && m_tDiscount != null) {
                m_relativeDiscount.setVisibility(View.VISIBLE);
                m_tDiscount.setText(String.format(Locale.getDefault(), "-%s", CountryLocale.getRegionPrice(discount)));
            } else {
                m_relativeDiscount.setVisibility(View.GONE);
            }
            if (m_tGrandTotal != null) {
                m_tGrandTotal.setText(CountryLocale.getRegionPrice(_orderinfo.total));
            }
        }

        if (product == PRODUCT.NORMAL_CART && Math.abs(_orderinfo.total) < 0.001f) {
            m_creditcardnumberEdt.setEnabled(false);
            m_datePicker.setEnabled(false);
            m_rememberChk.setEnabled(false);
            mVgRememberPayMethod.setEnabled(false);
            m_paypalBtn.setEnabled(false);
            if (CountryLocale.isDE() || CountryLocale.isAT()) {
                if (m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }
            }
        } else {
            m_creditcardnumberEdt.setEnabled(true);
            m_datePicker.setEnabled(true);
            m_rememberChk.setEnabled(true);
            mVgRememberPayMethod.setEnabled(true);
            m_paypalBtn.setEnabled(true);
            if (CountryLocale.isDE() || CountryLocale.isAT()) {
                if (m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }
            }
        }
    }

    private void _backToSelectPhoto() {
        try {
            this.finish();
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Sends the user back when nothing can be ordered. In the MyDeals workflow it checks holiday
     * card items or the MyDeals item count. For FP it sums every size quantity of every print
     * item, so two items with all quantities 0 count as empty; otherwise it uses the self-service
     * or photo book count. An empty cart finishes the activity. A missing shipping address calls
     * the superclass onBackPressed directly, skipping this class's web-page handling.
     */
    private void preCartValidation() {
        try {
            String strSError = "";
            boolean bAddress = false;
            if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow()) {
                if (MyDealsHelper.getInstance().getUpSellType() == ProductType.HOLIDAY_CARD) {
                    if (MDHolidayCardCart.getInstance().getItems() == null || MDHolidayCardCart.getInstance().getItems().isEmpty()) {
                        strSError = CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                    }
                } else {
                    if (!MyDealsNavigator.getInstance().hasMyDealsItemCount()) {
                        strSError = CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                    }
                }
            } else {
                if (PAProductManager.getInstance().isFP()) {
                    List<PrintCart.CartItem> arr = PrintCart.getInstance().getItems();
                    int book_count = 0;
                    for (int i = 0; i < arr.size(); i++) {
                        PrintCart.CartItem pi = arr.get(i);
                        List<String> sl = pi.getSizeList();
                        Iterator<String> iter = sl.iterator();
                        while (iter.hasNext()) {
                            String size = iter.next();
                            int cc = pi.getQuantity(size);
                            book_count += cc;
                        }
                    }
                    if (arr.size() == 0 || book_count == 0) {
                        strSError = CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                    }
                } else {
                    int book_count = SelfServiceCart.INSTANCE.isSelfService() ? SelfServiceCart.INSTANCE.getBookCount() : PBCart.getInstance().getBookCount();
                    if (book_count <= 0) {
                        strSError = CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                    }
                }
            }

            if (strSError.isEmpty()) {
                if (OrderManager.getInstance().getShippingAddress() == null || OrderManager.getInstance().getShippingAddress().size() == 0) {
                    strSError += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
                    bAddress = true;
                }
            }

            if (!strSError.isEmpty()) {
                SafeToast.makeText(PaymentActivity.this, strSError, Toast.LENGTH_LONG).show();
                if (bAddress) {
                    super.onBackPressed();
                } else {
                    _backToSelectPhoto();
                }
            }
        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Holiday card check. A missing selected card returns to the holiday card screen, and a
     * missing shipping address goes back through the superclass onBackPressed. Messages
     * accumulate, so two empty-cart problems show both lines.
     */
    protected void preHolidayCardValidation() {
        try {
            String strSError = "";
            if (MDHolidayCardCart.getInstance() == null) {
                strSError = CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }

            if (MDHolidayCardCart.getInstance().getSelectedCardItem() == null) {
                strSError += CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }

            if (!strSError.isEmpty()) {
                SafeToast.makeText(PaymentActivity.this, strSError, Toast.LENGTH_LONG).show();
                _backToHolidayCard();
                return;
            }

            if (MDHolidayCardCart.getInstance().getShippingAddress() == null || MDHolidayCardCart.getInstance().getShippingAddress().size() == 0) {
                strSError += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            if (!strSError.isEmpty()) {
                SafeToast.makeText(PaymentActivity.this, strSError, Toast.LENGTH_LONG).show();
                super.onBackPressed();
                return;
            }
        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Same checks as for the holiday card, using the self-ink stamp cart and its screen.
     */
    protected void preSelfInkStampValidation() {
        try {
            String strSError = "";
            if (MDSelfInkStampCart.getInstance() == null) {
                strSError = CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }

            if (MDSelfInkStampCart.getInstance().getSelectedCardItem() == null) {
                strSError += CountryLocale.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }

            if (!strSError.isEmpty()) {
                SafeToast.makeText(PaymentActivity.this, strSError, Toast.LENGTH_LONG).show();
                _backToSelfInkStamp();
                return;
            }

            if (MDSelfInkStampCart.getInstance().getShippingAddress() == null || MDSelfInkStampCart.getInstance().getShippingAddress().size() == 0) {
                strSError += CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }

            if (!strSError.isEmpty()) {
                SafeToast.makeText(PaymentActivity.this, strSError, Toast.LENGTH_LONG).show();
                super.onBackPressed();
                return;
            }
        } catch (Exception ex) {
            PhotoBookLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Reopens the holiday card screen with CLEAR_TOP, so an existing instance in the back stack is
     * brought forward, marks it as opened from the left drawer, then finishes with RESULT_OK.
     */
    private void _backToHolidayCard() {
        try {
            Intent mainActivity = new Intent(this, MDHolidayCardActivity.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.putExtra("INTENT_PARAM_FROM", UpsellPlacement.LEFT_DRAWER);
            mainActivity.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(mainActivity);
            overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);

            this.setResult(RESULT_OK);
            this.finish();
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Same as _backToHolidayCard, for the self-ink stamp screen.
     */
    private void _backToSelfInkStamp() {
        try {
            Intent mainActivity = new Intent(this, MDSelfInkStampActivity.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.putExtra("INTENT_PARAM_FROM", UpsellPlacement.LEFT_DRAWER);
            mainActivity.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(mainActivity);
            overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);

            this.setResult(RESULT_OK);
            this.finish();
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Date picker callback. The new date is formatted as month/year, so month 5 of 2030 gives
     * 5/2030. The number and CVV are cleared, once, when this date differs from a non-empty
     * m_ccdate or when any field is still masked. For a prefilled card whose m_ccdate is 3/2030,
     * picking 5/2030 clears both. m_ccdate itself is not updated here.
     */
    @Override
    public void datePickerUpdate(int year, int month) {
        String strDate = String.format("%s/%s", month, year);
        // a changed date (or masked saved data) clears the card number and cvv
        if ((!TextUtils.isEmpty(strDate) && !TextUtils.isEmpty(m_ccdate) && strDate.compareToIgnoreCase(m_ccdate) != 0) || isTextFieldContainsDot()) {
            if (brememberInfoChanging == false) {
                brememberInfoChanging = true;

                m_cvv.setText("");
                m_creditcardnumberEdt.setText("");
            }
        }

    }

    /**
     * True when the CVV, expiry or number still shows the mask bullet, meaning saved data is on
     * screen.
     */
    private boolean isTextFieldContainsDot() {
        boolean cvvHasDot = m_cvv.getText().toString().contains(DOT);
        boolean dateHasDot = !TextUtils.isEmpty(getCCDate()) && getCCDate().contains(DOT);
        boolean numberHasDot = m_creditcardnumberEdt.getText().toString().contains(DOT);
        return cvvHasDot || dateHasDot || numberHasDot;
    }

    @Override
    public boolean isRememberPayInformation() {
        return m_rememberChk.isChecked();
    }

    /**
     * Hook for an empty response: informs the user, hides the web view and loading text, dismisses
     * the dialog, and re-enables the card button only when online.
     */
    @Override
    public void processNullResult() {
        SafeToast.makeText(PaymentActivity.this, CountryLocale.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        prograssDlgDismiss();
        if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }
    }

    /**
     * Reuses the shared dialog and configures it only when it is not already showing, so a title
     * set by the starting operation, such as PayPal connecting, is kept.
     */
    @Override
    public void processPreExecute() {
        if (dlgProgress == null)
            dlgProgress = new ProgressDialog(PaymentActivity.this);
        if (!dlgProgress.isShowing()) {
            dlgProgress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            dlgProgress.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
            dlgProgress.setCancelable(false);

            dlgProgress.show();
        }
    }

    /**
     * Shows the payment web page from a successful start. A 3-D Secure auth result and a Klarna
     * auth result each load their HTML, store the pay attempt, and switch _paymentMethod before
     * loading so the web client callbacks branch correctly. Otherwise the URL key is read for the
     * current method: required for PayPal and Klarna, optional for Sofort and SEPA, and SEPA also
     * keeps its parameters. A missing key for PayPal or Klarna throws and is only logged, leaving
     * the web view visible.
     */
    @Override
    public void palpaySucceededResultProcess(JSONObject result) {
        try {
            // The support variant is used below Honeycomb and the framework variant from Honeycomb
            // on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                supportInvalidateOptionsMenu();
            } else {
                invalidateOptionsMenu();
            }

            this.findViewById(R.id.web).setVisibility(View.VISIBLE);
            loading_message.setVisibility(View.INVISIBLE);

            if (result.getString(kType).equals(vType3DSecureAuth)) {
                setTitle(R.string.THREEDSECURE_TITLE);

                String requestStr = result.getString(k3DSecureHTML);
                mPayAttempt = result.getString(kPayAttempt);
                Logger.i("FPCart", requestStr);
                _paymentMethod = PAYMENTMETHOD.ThreeDSecure;
                ((WebView) findViewById(R.id.web)).loadDataWithBaseURL("http://3DSecure", requestStr, null, "UTF-8", "about:blank");
            } else if (result.getString(kType).equals(vTypeKlarnaAuth)) {
                setTitle("Klarna");

                String requestStr = result.getString(k3DSecureHTML);
                mPayAttempt = result.getString(kPayAttempt);
                Logger.i("FPCart", requestStr);
                _paymentMethod = PAYMENTMETHOD.KLARNA;
                ((WebView) findViewById(R.id.web)).loadDataWithBaseURL("http://Klarna", requestStr, null, "UTF-8", "about:blank");
            } else {
                String url = "";

                if (_paymentMethod == PAYMENTMETHOD.PAYPAL) {
                    setTitle(R.string.PaywithPaypal);
                    url = result.getString(vURL);
                } else if (_paymentMethod == PAYMENTMETHOD.KLARNA) {
                    setTitle(R.string.PaywithKlarna);
                    url = result.getString(vURL);
                } else if (_paymentMethod == PAYMENTMETHOD.SOFORT) {
                    setTitle(R.string.PaywithKlarna);
                    url = result.optString(vURL);
                } else if (_paymentMethod == PAYMENTMETHOD.SEPA) {
                    setTitle(R.string.PaywithSepa);
                    url = result.optString(vURL);
                    mSempPayParam = result.optJSONObject("parameters");
                }

                ((WebView) findViewById(R.id.web)).loadUrl(url);

                PBCart.setCheckoutClicked(true);
            }
        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    /**
     * After a merchant error, the card number and CVV are emptied; the card button is re-enabled
     * only when online.
     */
    @Override
    public void processMerchantError() {
        if (m_cvv != null)
            m_cvv.setText("");
        if (m_creditcardnumberEdt != null)
            m_creditcardnumberEdt.setText("");

        if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }

    }

    @Override
    public void processNullError() {
        if (this.findViewById(R.id.web) != null) {
            this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        }

        loading_message.setVisibility(View.INVISIBLE);
        if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }

    }

    /**
     * Like processNullError, but it also drops any waiting Klarna result.
     */
    @Override
    public void processFailedError() {
        this.findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loading_message.setVisibility(View.INVISIBLE);
        _clearKlarnaFlags();
        if (CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            if (m_creditcardBtn != null) {
                m_creditcardBtn.setEnabled(true);
            }
        }
    }

    @Override
    public void forceUpdatePrice(boolean forceUpdate) {

    }

    @Override
    protected void release() {

    }

    @Override
    public void processUpsellReplay() {
        reset3DSecureInfo();
    }

    /**
     * Replays the last attempt as a normal checkout. Card, PayPal, Sofort, SEPA and ELV attempts
     * are restarted; Google Pay, local payments and other methods are not.
     */
    @Override
    public void processNormalPayReplay() {
        checkout = CHECKOUT.NORMAL;
        if (_paymentMethod == PAYMENTMETHOD.CREDIT_CARD) {
            creditcardpaymentoperation();
        } else if (_paymentMethod == PAYMENTMETHOD.PAYPAL) {
            _paypayoperation(null);
        } else if (_paymentMethod == PAYMENTMETHOD.SOFORT) {
            _paySofortoperation();
        } else if (_paymentMethod == PAYMENTMETHOD.SEPA) {
            _paySepaoperation();
        } else if (_paymentMethod == PAYMENTMETHOD.ELV) {
            _payELVoperation();
        }
    }

    /**
     * Approves the local payment stored when it was started. The approved nonce reaches the
     * fragment's nonce listener and is paid with the method captured there. Both arguments are
     * ignored.
     */
    @Override
    public void processIDEALPreCheckSucceedResult(JSONObject result, PAYMENTMETHOD paymentmethod) {
        if (mIdealPaymentRequest != null) {
            LocalPayment.approvePayment(mBraintreeFragment, mIdealPaymentRequest);
        }

    }

    /**
     * While a payment page is open, the pay type comes from the method, with PAYPAL as PPAL and
     * CAB as cab; any unlisted method, including 3-D Secure, becomes cc. Otherwise the caller's
     * type is passed on.
     */
    @Override
    public void startOrderConfirmActivity(JSONObject result, String paytype) {
        if (_isPaypalPage) {
            if (_paymentMethod == PAYMENTMETHOD.PAYPAL) {
                paytype = "PPAL";
            } else if (_paymentMethod == PAYMENTMETHOD.CAB) {
                paytype = "cab";
            } else if (_paymentMethod == PAYMENTMETHOD.KLARNA) {
                paytype = vTypeKlarnaAuth;
            } else if (_paymentMethod == PAYMENTMETHOD.SOFORT) {
                paytype = vTypeSofortAuth;
            } else if (_paymentMethod == PAYMENTMETHOD.SEPA) {
                paytype = vTypeSepaAuth;
            } else if (_paymentMethod == PAYMENTMETHOD.ELV) {
                paytype = vTypeELV;
            } else {
                paytype = "cc";
            }
        }
        jumpAfterSuccessPaid(result, paytype, _paymentMethod);
    }

    /**
     * Connectivity change: same enabling as in onResume, except that a near-zero total on a
     * non-upsell checkout keeps the card button disabled instead of starting payment.
     */
    @Override
    public void connectionStatusUpdate(Observable observable, Object data) {
        try {

            if (!CommonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(false);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(false);
                }

                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(false);
                }

                if ((CountryLocale.isDE() || CountryLocale.isAT()) && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(false);
                }

            } else {
                if (m_creditcardBtn != null) {
                    m_creditcardBtn.setEnabled(true);
                }

                if (m_paypalBtn != null) {
                    m_paypalBtn.setEnabled(true);
                }

                if (m_actionbarContinueItem != null) {
                    m_actionbarContinueItem.setEnabled(true);
                }

                if ((CountryLocale.isDE() || CountryLocale.isAT()) && m_paypalElvBtn != null) {
                    m_paypalElvBtn.setEnabled(true);
                }

            }

            if (Math.abs(_orderinfo.total) < 0.001f && checkout != CHECKOUT.HOLIDAY_CARD && checkout != CHECKOUT.SELF_INK_STAMP) {
                if (m_creditcardBtn != null)
                    m_creditcardBtn.setEnabled(false);
            }
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    private void init3DSecureBrowers() {
        ThreeDSecureHelper.getInstance().init(this.getApplicationContext());
    }

    /**
     * mPayAttempt is null until a 3-D Secure or Klarna result has been loaded.
     */
    private void cancel3DSecurePayment() {
        ThreeDSecureHelper.getInstance().cancelPayment(PaymentActivity.this, mPayAttempt);
    }

    /**
     * Forgets a waiting Klarna result, so Submit and back behave normally again.
     */
    private void _clearKlarnaFlags() {
        _isKlarnaSucceeded = false;
        _KlarnaResult = null;
    }

    /**
     * Loads the Klarna HTML, keeps the result for Submit to confirm later, and hides the up arrow
     * while the page is shown.
     */
    @Override
    public void klarnaSucceededResultProcess(JSONObject result) {
        try {
            invalidateOptionsMenu();
            this.findViewById(R.id.web).setVisibility(View.VISIBLE);
            loading_message.setVisibility(View.INVISIBLE);

            setTitle(getResources().getString(R.string.TXT_KLARNA_TITLE));
            String requestStr = result.getString(k3DSecureHTML);

            _paymentMethod = PAYMENTMETHOD.KLARNA;
            ((WebView) findViewById(R.id.web)).loadDataWithBaseURL("http://Klarna", requestStr, null, "UTF-8", "about:blank");

            _KlarnaResult = result;

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    /**
     * Opens card.io requiring the expiry but neither the CVV nor a postal code, in the locale's
     * country code; the result comes back to onActivityResult.
     */
    public void onCardIOScanPress(View view) {
        Intent intent = new Intent(this, CardIOActivity.class);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        intent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        intent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, CountryLocale.getCountryCode());

        startActivityForResult(intent, CARDIO_REQUEST_CODE);
    }

    /**
     * Tracks cases where no fragment or listener could take a Braintree result. A card.io result
     * re-arms the guard and empties all three fields. It then writes the scanned number, which the
     * number watcher formats, and the expiry when it is valid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mBraintreeFragment == null) {
            PhotoBookAPI.getsInstance().track3DSecureDebugEvent("mBraintreeFragment instance is null.");
        } else if (mBraintreeFragment.getListeners() == null || mBraintreeFragment.getListeners().size() == 0) {
            PhotoBookAPI.getsInstance().track3DSecureDebugEvent("There is no any valid braintree listener to handle response.");
        }

        if (data != null && data.hasExtra(WalletConstants.EXTRA_ERROR_CODE)) {
            int errorCode = data.getIntExtra(WalletConstants.EXTRA_ERROR_CODE, -1);
        }

        if (requestCode != CARDIO_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            if (!brememberInfoChanging) {
                brememberInfoChanging = true;
            }
            m_creditcardnumberEdt.setText("");
            m_datePicker.clearDataPicker();
            m_cvv.setText("");

            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            m_creditcardnumberEdt.setText(scanResult.cardNumber);
            if (scanResult.isExpiryValid()) {
                m_datePicker.yearMonthUpdate(scanResult.expiryYear, scanResult.expiryMonth);
                m_datePicker.invalidate();
            }
        }
        if (requestCode == CARDIO_REQUEST_CODE && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            if (!brememberInfoChanging) {
                brememberInfoChanging = true;
            }
            m_creditcardnumberEdt.setText("");
            m_datePicker.clearDataPicker();
            m_cvv.setText("");

            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            m_creditcardnumberEdt.setText(scanResult.cardNumber);
            if (scanResult.isExpiryValid()) {
                m_datePicker.yearMonthUpdate(scanResult.expiryYear, scanResult.expiryMonth);
                m_datePicker.invalidate();
            }
        }
    }

    /**
     * Saves the 3-D Secure flags, order id, checkout, product and method so that onCreate can
     * resume after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(sIS_3_DS_VERIFIED, is3DSVerified);
            outState.putBoolean(sIS_3_DS_RECHARGE, is3DRecharge);
            outState.putString(sORIGINAL_ID, originalId);
            outState.putSerializable(sCHECKOUT, checkout);
            outState.putSerializable(sPRODUCT, product);
            outState.putSerializable(sPAYMENT_METHOD, _paymentMethod);
        }
    }

    /**
     * Accounts with an ELV chargeback only get an explanation dialog. Otherwise the ELV screen
     * opens with the same extras this activity received, and the method is recorded as ELV so that
     * replay and the pay-type mapping recognize it.
     */
    private void _payELVoperation() {
        if (com.zalrolix.wrenda.info.Account.getIsELVChargeback()) {
            TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPalELV", "Disable by ChargeBack", 1L);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.TXT_OK, null);
            builder.setMessage(this.getResources().getString(R.string.DLG_TEXT_ELV_CHARGEBACK));
            builder.create().show();
        } else {
            TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPalELV", "enter", 1L);

            Intent ObjLoadActivityIntent = new Intent(this, ELVInformationActivity.class);
            ObjLoadActivityIntent.putExtra("OrderSummary", _orderinfo);
            ObjLoadActivityIntent.putExtra("INTENT_PARAM_PRODUCT", product);
            ObjLoadActivityIntent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
            ObjLoadActivityIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
            ObjLoadActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);

            startActivity(ObjLoadActivityIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

            _paymentMethod = PAYMENTMETHOD.ELV;
        }
    }

    /**
     * For card payments, reports a Luhn pass or fail for a typed number before handing over to the
     * superclass; masked, empty and test values are not reported. Any throwable is swallowed, so
     * reporting never blocks the result.
     */
    @Override
    public void processSucceededResult(JSONObject result, PAYMENTMETHOD paymentMethod) {
        try {
            if (_paymentMethod != null
                    && _paymentMethod == PAYMENTMETHOD.CREDIT_CARD) {
                String strCCNumber = m_creditcardnumberEdt.getText().toString().replaceAll(" ",
                        "");
                if (!(TextUtils.isEmpty(strCCNumber) || strCCNumber.contains("\u2022") || strCCNumber
                        .equalsIgnoreCase("TEST")
                        || strCCNumber.equalsIgnoreCase("11223344") || strCCNumber
                        .equalsIgnoreCase("44332211"))) {
                    if (!CommonUtils.isValidLuhnCreditCard(strCCNumber)) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                                "Credit Card Luhn Test", "Failed", "Validation", 1L);

                    } else {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                                "Credit Card Luhn Test", "Success", "Validation", 1L);
                    }
                }
            }
        } catch (Throwable th) {

        }
        super.processSucceededResult(result, paymentMethod);
    }


    /**
     * Sizes the guarantee image to the container width minus 22 dp on each side, with the height
     * at 425/1800 of that width. Example: a 1080 px container at 3x density gives 1080 − 132 = 948
     * px wide and 948 × 425 / 1800 = 223 px high with integer division.
     */
    private void updateSGLayout() {
        ImageView imageView = (ImageView) this.findViewById(R.id.satisfaction_guarantee);
        if (imageView != null) {
            LinearLayout content = (LinearLayout) findViewById(R.id.container);
            int width = content.getWidth();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
                    .getLayoutParams();
            params.width = width - AppUtils.dipToPixels(22) * 2;
            params.height = params.width * 425 / 1800;
            params.leftMargin = 0;
            params.rightMargin = 0;
            imageView.setLayoutParams(params);
        }
    }


    @Override
    protected void cancelOrder() {
        finish();
    }

    /**
     * Makes the TXT_PAYMENT_S_2 phrase inside TXT_PAYMENT_S_1 underlined, tinted semi-transparent
     * black, and clickable to open the terms page. If the phrase is not found, indexOf returns -1,
     * setSpan throws, and the plain text is returned.
     */
    private SpannableString getClickableSpan() {

        String string = CountryLocale.getString(R.string.TXT_PAYMENT_S_1);
        SpannableString spanString = new SpannableString(string);
        try {
            int startIndexOfLink = string.indexOf(CountryLocale.getString(R.string.TXT_PAYMENT_S_2));
            int endIndexOfLink = startIndexOfLink + CountryLocale.getString(R.string.TXT_PAYMENT_S_2).length();
            spanString.setSpan(new UnderlineSpan(), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (PaymentActivity.this != null) {
                        NavigationHelper.StartCommonWebViewActivity(PaymentActivity.this, Preference.urlForStaticPage("terms.php"), CountryLocale.getString(R.string.TXT_TAB_TERMS));
                    }
                }
            }, startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndexOfLink, endIndexOfLink, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spanString;
    }

    private void payByCCAvenue(){

    }

}
