/*
 * Shows PromoCodeDialog in a bare AppCompatActivity with an empty CartSummary and a hasPromoCode
 * flag, and swaps its update callback for a counter. Each test then calls execute and checks the
 * shared PBCart promo code and how many price requests were made. The cart is a singleton that
 * keeps its code across tests, so each test sets the code before showing the dialog.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The promo code dialog: what it puts into the cart's code and when it asks for a new price.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeDialogTest {

    /**
     * Counts calls to the dialog's update callback, which stands for asking for a new price.
     */
    private int priceRequests;

    @Before
    public void setUp() {
        priceRequests = 0;
    }

    private PromoCodeDialog show(boolean hasPromoCode) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PromoCodeDialog dialog = new PromoCodeDialog();
        // Set before show so that execute reaches this counter; the lambda ignores forceIt.
        dialog.m_iforceUpdate = forceIt -> priceRequests++;
        Bundle arguments = new Bundle();
        arguments.putSerializable("OrderSummary", new CartSummary());
        // true puts the dialog in remove mode, where execute clears the cart's code.
        arguments.putBoolean("hasPromoCode", hasPromoCode);
        dialog.setArguments(arguments);
        dialog.show(activity.getSupportFragmentManager(), "PromoCodeDialog");
        // Makes the show happen now, so the dialog's views such as m_promoCodeEdt exist before the
        // test uses them.
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialog;
    }

    @Test
    public void enteredCodeIsTrimmedIntoTheCartAndRepriced() {
        PBCart.getInstance().getPromoCode().setCode("");
        PromoCodeDialog dialog = show(false);

        // Leading and trailing spaces around SAVE10 are trimmed, so the cart stores exactly
        // "SAVE10".
        dialog.m_promoCodeEdt.setText("  SAVE10 ");
        dialog.execute();

        assertEquals("SAVE10", PBCart.getInstance().getPromoCode().getCode());
        assertEquals(1, priceRequests);
    }

    @Test
    public void blankCodeChangesNothing() {
        PBCart.getInstance().getPromoCode().setCode("");
        PromoCodeDialog dialog = show(false);

        // Spaces alone trim to an empty code, which counts as no entry and leaves the cart
        // unchanged.
        dialog.m_promoCodeEdt.setText("   ");
        dialog.execute();

        assertEquals("", PBCart.getInstance().getPromoCode().getCode());
        assertEquals(0, priceRequests);
    }

    @Test
    public void removeModeClearsTheCodeAndReprices() {
        PBCart.getInstance().getPromoCode().setCode("SAVE10");
        PromoCodeDialog dialog = show(true);

        dialog.execute();

        assertEquals("", PBCart.getInstance().getPromoCode().getCode());
        assertEquals(1, priceRequests);
    }
}
