/*
 * Checks PromoCodeController's stored promo code through pairs of controllers: one writes the
 * code, and a new one, built after the write, reads what was kept. setPromoCode is kept without a
 * call to save, whereas marking the code applied takes an explicit save before a new controller
 * sees it.
 */
package com.zalrolix.wrenda.utilities.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The promo code a push brings: it counts as active until it is applied, and that state survives
 * a restart (a new controller reads the stored one).
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeControllerTest {

    @Test
    public void codeIsActiveUntilAppliedAndTheStateIsStored() {
        // A fresh controller with nothing stored has no active code.
        PromoCodeController controller = new PromoCodeController();
        assertFalse(controller.hasActivePromoCode());

        // The code is visible to a new controller without any save call.
        controller.setPromoCode("SPRING10");
        PromoCodeController reloaded = new PromoCodeController();
        assertEquals("SPRING10", reloaded.getPromoCode());
        assertTrue(reloaded.hasActivePromoCode());

        // The applied mark is kept only after save().
        reloaded.setCurrentPromoCodeApplied();
        reloaded.save();
        assertFalse(new PromoCodeController().hasActivePromoCode());
    }

    @Test
    public void removedOrEmptyCodeIsNotActive() {
        PromoCodeController controller = new PromoCodeController();
        // An empty code does not count as active.
        controller.setPromoCode("");
        assertFalse(controller.hasActivePromoCode());

        controller.setPromoCode("SPRING10");
        // Removal is kept too: a new controller reads null and has no active code.
        controller.removePromoCode();
        PromoCodeController reloaded = new PromoCodeController();
        assertNull(reloaded.getPromoCode());
        assertFalse(reloaded.hasActivePromoCode());
    }
}
