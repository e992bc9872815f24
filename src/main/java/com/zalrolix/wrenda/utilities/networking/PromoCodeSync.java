/*
 * Decides which of three promo code sources is handed to OrderManager before an order: a deep link
 * code from DeepLinkController, a notification code from PromoCodeController, or an overlay code
 * from PromoOverlayManager. It also cleans up after payment or after a failed code.
 * preSetPromoCode fills the three OrderManager slots in priority order: a code already on the
 * order blocks all three, an active deep link blocks the other two, and a notification code blocks
 * the overlay. processPromoCodeFailed handles a server rejection by marking the source as used or
 * by setting one of three per-instance skip flags, which the next preSetPromoCode call reads.
 * Self-service carts bypass everything.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.OrderManager;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.PBCart;

public class PromoCodeSync
{
    private static final String TAG = PromoCodeSync.class.getSimpleName();

    /**
     * Skip flags are instance state, set only by processPromoCodeFailed for a code other than 5,
     * with at most one true afterwards. preSetPromoCode and canApplyPromoOverlayPromoCode read
     * them so the rejected source is passed over on the next attempt.
     */
    public boolean deepLinkPromoSkipped = false;
    public boolean notificationPromoSkipped = false;
    public boolean overlayPromoSkipped = false;

    public PromoCodeSync()
    {

    }

    /**
     * Static, so it neither reads nor resets any instance's skip flags.
     */
    public static void RemovePromoAfterPayment()
    {
        if (SelfServiceCart.INSTANCE.isSelfService())
        {
            // Self service = no promos
            return;
        }

        PromoOverlayLogger.getInstance().removeLoggingInfo();

        // Captured before the deep link state is blanked below, because the overlay check further
        // down must know whether this payment used a deep link code.
        boolean bCurrentDeepLinkActive = false;
        String currentPromoCode = DeepLinkController.sharedController().currentPromoCode;
        if (currentPromoCode != null && currentPromoCode.length() > 0)
        {
            bCurrentDeepLinkActive = true;
        }

        DeepLinkController.sharedController().setAllDeepLinkApplied();
        DeepLinkController.sharedController().removeCompainValue();
        DeepLinkController.sharedController().save();
        DeepLinkController.sharedController().currentPromoCode = "";
        PromoCodeController.sharedController().removePromoCode();
        // The overlay is recorded as applied only when no deep link code was in use and the order
        // was using the overlay code, so it is not offered again.
        if (!bCurrentDeepLinkActive && PromoOverlayManager.getInstance().isActiveForApply() && OrderManager.getInstance().isUsingPromoOverlay())
        {
            // Both flags are set only when neither is set yet; if exactly one is already true,
            // neither changes.
            if (!PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch())
            {
                PromoOverlayManager.getInstance().setHasAppliedCurrentPromoOverlay(true);
                PromoOverlayManager.getInstance().setHasAppliedPromoOverlayOnCurrentLaunch(true);
            }
        }

        // Outside the My Deals workflow, a first-launch or new-customer overlay is marked applied
        // after any paid order, even one that did not use it.
        if (!MyDealsHelper.getInstance().isEnterMyDealsWorkflow())
        {
            if (PromoOverlayManager.getInstance().isFirstLaunch() || PromoOverlayManager.getInstance().isNewCustomer())
            {
                PromoOverlayManager.getInstance().setHasAppliedCurrentPromoOverlay(true);
                PromoOverlayManager.getInstance().setHasAppliedPromoOverlayOnCurrentLaunch(true);
            }
        }
    }

    /**
     * Each of OrderManager's three slots gets either its source's code or "", so values left from
     * an earlier call are always overwritten.
     */
    public void preSetPromoCode()
    {
        if (SelfServiceCart.INSTANCE.isSelfService())
        {
            // Self service = no promos
            return;
        }

        // A non-empty code already on the order suppresses all three sources.
        boolean bCurrentPromoCodeSet = false;
        BaseCart.PromoCode promoCode = OrderManager.getInstance().getPromoCode();
        if (promoCode != null && OrderManager.getInstance().getPromoCode().getCode().length() > 0)
        {
            bCurrentPromoCodeSet = true;
        }

        // Example: with no order code, no deep link skip and an active deep link, the slot and
        // currentPromoCode both get that code, so bCurrentDeepLinkActive below becomes true and
        // the later two slots are set to "".
        if (!deepLinkPromoSkipped && !bCurrentPromoCodeSet && DeepLinkController.sharedController().hasActivePromoCode())
        {
            OrderManager.getInstance().setDeepLinkPromoCode(DeepLinkController.sharedController().getPromoCode());

            DeepLinkController.sharedController().currentPromoCode = DeepLinkController.sharedController().getPromoCode();
        }
        else
        {
            OrderManager.getInstance().setDeepLinkPromoCode("");

            DeepLinkController.sharedController().currentPromoCode = "";
        }

        // Read back from currentPromoCode so it reflects the value just assigned in either branch.
        boolean bCurrentDeepLinkActive = false;
        if (DeepLinkController.sharedController().currentPromoCode != null && DeepLinkController.sharedController().currentPromoCode.length() > 0)
        {
            bCurrentDeepLinkActive = true;
        }

        if (!notificationPromoSkipped && !bCurrentPromoCodeSet && !bCurrentDeepLinkActive && PromoCodeController.sharedController().hasActivePromoCode())
        {
            OrderManager.getInstance().setNotificationPromoCode(PromoCodeController.sharedController().getPromoCode());

            // promoCodeDetail is not cleared in the else branch, so a value left from an earlier
            // call still blocks the overlay below.
            PromoCodeController.sharedController().promoCodeDetail = PromoCodeController.sharedController().getPromoCode();
        }
        else
        {
            OrderManager.getInstance().setNotificationPromoCode("");
        }

        boolean bPromoOverlayActive = false;
        if (PromoCodeController.sharedController().promoCodeDetail != null && PromoCodeController.sharedController().promoCodeDetail.length() > 0)
        {
            bPromoOverlayActive = true;
        }

        boolean bLaunchedOverlayFlag = DeepLinkController.sharedController().hasLaunchedOverlay();
        boolean bOverrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();

        // In the My Deals workflow the overlay slot is emptied regardless of every other check.
        if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow())
        {
            OrderManager.getInstance().setPromoOverlayCode("");
        }
        else
        {
            // All nine conditions must hold; any one blocker, such as an overlay already applied
            // on this launch, leaves the slot empty.
            if (!overlayPromoSkipped &&
                    !bCurrentPromoCodeSet &&
                    !bCurrentDeepLinkActive &&
                    !bPromoOverlayActive &&
                    PromoOverlayManager.getInstance().isActiveForApply() &&
                    !PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() &&
                    !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch() &&
                    !bLaunchedOverlayFlag &&
                    !bOverrideNewUser)
            {
                OrderManager.getInstance().setPromoOverlayCode(PromoOverlayManager.getInstance().getPromoCode());
            }
            else
            {
                OrderManager.getInstance().setPromoOverlayCode("");
            }
        }
    }

    // return value:
    // 0 = no need deal with error
    // 1 error pop up
    // 2 unknown source with code 5
    // 3 promo overlay
    public int processPromoCodeFailed(int nCode, String sMessage)
    {
        // Code 5 marks the named source as spent so it is not retried; any other code only skips
        // that source on the next preSetPromoCode call and leaves its stored code in place.
        if (5 == nCode)
        {
            // sMessage names the rejected source and must not be null, since equalsIgnoreCase is
            // called on it.
            if (sMessage.equalsIgnoreCase("deeplink"))
            {
                DeepLinkController.sharedController().setCurrentDeepLinkApplied();
                DeepLinkController.sharedController().save();
                DeepLinkController.sharedController().currentPromoCode = "";

                // After a spent deep link, 3 tells the caller the overlay code can take its place;
                // otherwise 0.
                if (canApplyPromoOverlayPromoCode())
                {
                    return 3;
                }
                return 0;
            }
            else if (sMessage.equalsIgnoreCase("notification_promocode"))
            {
                PromoCodeController.sharedController().setCurrentPromoCodeApplied();
                PromoCodeController.sharedController().save();
                return 0;
            }
            else if (sMessage.equalsIgnoreCase("overlay"))
            {
                PromoOverlayManager.getInstance().revokePromoOverlay();
                return 0;
            }

            // Code 5 with a source name not matched above.
            return 2;
        }
        else
        {
            if (sMessage.equalsIgnoreCase("deeplink"))
            {
                // clear order manager
                OrderManager.getInstance().setDeepLinkPromoCode("");
                // Only the rejected source is skipped, and the other two flags are cleared. For
                // example, a notification failure after an earlier deep link failure makes the
                // deep link eligible again.
                deepLinkPromoSkipped = true;
                overlayPromoSkipped = false;
                notificationPromoSkipped = false;
                // The current promo code of DeepLinkController is left unchanged.

                return 0;
            }
            else if (sMessage.equalsIgnoreCase("notification_promocode"))
            {
                // clear order manager
                OrderManager.getInstance().setNotificationPromoCode("");

                deepLinkPromoSkipped= false;
                overlayPromoSkipped = false;
                notificationPromoSkipped = true;
                // The current promo code of PromoCodeController is left unchanged.

                return 0;
            }
            else if (sMessage.equalsIgnoreCase("overlay"))
            {
                // clear order manager
                OrderManager.getInstance().setPromoOverlayCode("");

                deepLinkPromoSkipped = false;
                overlayPromoSkipped = true;
                notificationPromoSkipped = false;
                // The current promo code is left unchanged.

                return 0;
            }

            // Any other code with an unrecognised source asks for an error pop-up.
            return 1;
        }
    }

    /**
     * Applies the overlay gate from preSetPromoCode without the order-code and deep link checks.
     * It uses display readiness instead of apply readiness and also requires the overlay not yet
     * shown.
     */
    public boolean canApplyPromoOverlayPromoCode()
    {
        if (MyDealsHelper.getInstance().isEnterMyDealsWorkflow())
        {
            return false;
        }

        boolean bPromoOverlayActive = false;
        if (PromoCodeController.sharedController().promoCodeDetail != null && PromoCodeController.sharedController().promoCodeDetail.length() > 0)
        {
            bPromoOverlayActive = true;
        }

        boolean bLaunchedOverlayFlag = DeepLinkController.sharedController().hasLaunchedOverlay();
        boolean bOverrideNewUser = DeepLinkController.sharedController().isOverrideNewUser();
        if (!overlayPromoSkipped &&
                !bPromoOverlayActive &&
                PromoOverlayManager.getInstance().isActiveForDisplay() &&
                !PromoOverlayManager.getInstance().hasShownCurrentPromoOverlay() &&
                !PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() &&
                !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch() &&
                !bLaunchedOverlayFlag &&
                !bOverrideNewUser)
        {
            return true;
        }

        return false;
    }

    /**
     * Empties the code on PBCart's promo code object; getPromoCode must return non-null here.
     */
    public void processUserPromoCodeFailed()
    {
        PBCart.getInstance().getPromoCode().setCode("");
    }
}
