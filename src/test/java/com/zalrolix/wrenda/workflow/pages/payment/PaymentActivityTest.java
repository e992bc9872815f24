/*
 * Sets up a one-book cart with a shipping address and a 17.18 order total, then opens
 * PaymentActivity with that summary and the normal cart and checkout modes as extras. The test
 * presses the card pay button once per step, filling one more field each time, and checks the
 * toast each press shows. The book and address live in the PBCart and OrderManager singletons,
 * which outlive each test, so setUp adds them and tearDown takes them out again. After the last
 * press it checks that no dialog opened, the button is still enabled and the activity is not
 * finishing.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendait.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInSetup;

/**
 * Paying by card for a priced photo book cart: the card, its expiry date and (in Italy) the
 * security code are asked for in that order before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * A new activity is built in each setUp; the book is kept so that tearDown can delete the same
     * UUID from the cart.
     */
    private PaymentActivity activity;
    private PhotoBook book;

    @Before
    public void setUp() throws Exception {
        StandInSetup.startAndPointApp();
        // The layout templates the app ships, read in as the app does at start.
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
        book = PhotoBookManager.getInstance().createPhotoBook(true, false);
        // Adds one SmallSoft copy of the new book to the shared cart, so the page has an item to
        // pay for.
        PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), PhotoBook.PrintType.SmallSoft, 1);
        ShippingAddress address = new ShippingAddress();
        address.firstName = "Ann";
        address.address1 = "1 Main St";
        address.city = "Roma";
        address.zipCode = "00100";
        // Goes into the OrderManager singleton; tearDown clears this address in place.
        OrderManager.getInstance().putShippingAddress(address);

        CartSummary summary = new CartSummary();
        summary.total = 17.18f;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        intent.putExtra("OrderSummary", summary);
        // The extra keys are plain string literals, so renaming a key on the activity side would
        // not stop this from compiling.
        intent.putExtra("INTENT_PARAM_PRODUCT", ProductCheckoutManager.PRODUCT.NORMAL_CART);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", ProductCheckoutManager.CHECKOUT.NORMAL);
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // Runs the main-thread work queued during startup, so the reset below and the later checks
        // see the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Forgets any dialog from startup, so the assertNull at the end can only fail because of a
        // dialog opened by a pay press.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        // The cart keeps its books across tests; a book left there without its file broke a later
        // test's payment (OrderManager.getPremadeBookNum).
        PBCart.getInstance().deletePhotoBook(book.getUUID());
        OrderManager.getInstance().getShippingAddress().clear();
    }

    private String pay() {
        // Reset first so that the text returned comes only from this press and not from an earlier
        // toast.
        ShadowToast.reset();
        activity.findViewById(R.id.btnCreditCardPay).performClick();
        // Toasts posted to the main looper show only after it is idled, so the text is read after
        // this line.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cardDateAndSecurityCodeAreAskedForInTurn() {
        assertEquals(activity.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID), pay());

        ((EditText) activity.findViewById(R.id.edtCreditCartNumber)).setText("4111 1111 1111 1111");
        assertEquals(activity.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID), pay());

        ((SpinnerDatePicker) activity.findViewById(R.id.payment_btnShowDatePicker)).setSpinnerDate("12/2030");
        assertEquals(activity.getString(R.string.DLG_TEXT_CVV_INVALID), pay());

        // nothing was submitted: no progress dialog, the pay button still answers
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.btnCreditCardPay).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
