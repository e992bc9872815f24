/*
 * Shows a dialog that cannot be cancelled and asks whether to resume a saved order or start over,
 * writing the outcome back into the PAStartActivity held in the public activity field. Start over
 * logs a cart-change reason against the cart's guid, clears the cart, and resets the activity's
 * saved-order flags and data. Continue opens the shopping cart when CartLoader is idle, and
 * otherwise asks the activity to wait for the restore. The caller must set activity before a
 * button is pressed, because neither button touches it while it is null.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.freeprints.PrintCart;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrendait.R;

public class SavedOrderDialogFragment extends DialogFragment {
    public PAStartActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.DLG_TITLE_CONTINUE);
        builder.setMessage(R.string.saved_order_info)
                .setNegativeButton(R.string.start_over,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // This returns before logging or clearing, so with no activity
                                // attached the cart is left as it was.
                                if (activity == null) {
                                    return;
                                }
                                // user wants to start over
                                AnalyticsTracker.getInstance().saveCartChangedParams(
                                        PrintCart.getInstance().getGuid(),
                                        AnalyticsTracker.CartChangeReason.REASON_FP_STARTOVER);
                                // The guid passed to the tracker is read before this clear runs,
                                // so the change is recorded against the cart as it was before
                                // clearing.
                                PrintCart.getInstance().ClearCartItems(PrintCart.CartClearMode.Default);
                                activity.savedOrderFound = false;
                                activity.savedOrderChecked = false;
                                activity.savedOrderData = null;
                            }
                        })
                .setPositiveButton(R.string.navigate_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // continue with saved order
                                if (!CartLoader.getInstance().isLoading()) {
                                    // The cart opens only when CartLoader is not loading; while it
                                    // is still loading, the activity's wait path takes over
                                    // instead.
                                    continueShopping();
                                } else if (activity != null) {
                                    activity.startWaitResotre();
                                }
                            }
                        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();

        // The fragment-level flag is what stops back presses and outside taps from dismissing a
        // DialogFragment's dialog, so the user has to pick one of the two buttons.
        setCancelable(false);
        return alertDialog;
    }

    /**
     * Ends the activity's restore wait and then opens the shopping cart, in that order; it does
     * nothing when no activity is attached.
     */
    private void continueShopping() {
        if (activity == null) {
            return;
        }
        activity.endWaitRestore();
        activity.startShoppingCart();
    }

}
