/*
 * Asks whether square photos should be upgraded at a formatted regional price and saves the answer
 * in secure preferences. Yes stores need-upgrade as true. No stores false and sets the
 * use-quantity record of every square cart item to 1, saving each through CartItem2File. Both
 * buttons mark the prompt as shown, dismiss, then notify the listener if one is set. regionPrice
 * must be set before the dialog is created, since the message is formatted in onCreateDialog.
 */
package com.alnoro.freeprints.workflow.pages.photoselect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCart.CartItem;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

public class SquarePhotoWarningDialog extends DialogFragment {
    private SquareWarningListener listener;

    /**
     * Passed through CountryLocale.getRegionPrice into the message's format string.
     */
    public float regionPrice;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.DLG_TITLE_WARNING_SQUARE_PHOTO);

        String message =
            String.format(CountryLocale.getString(R.string.DLG_TEXT_WARNING_SQUARE_PHOTO), CountryLocale.getRegionPrice(regionPrice));

        builder.setMessage(message).setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If a preference write throws, the exception is printed and the dismiss and
                // listener call after it are skipped.
                try {
                    SecurePreferenceManager.instance().putBoolean(PrintCart.KEY_SQUARE_NEED_UPGRADE, true);
                    SecurePreferenceManager.instance().putBoolean(PrintCart.KEY_SQUARE_PHOTO_HAS_PROMPT, true);

                    dialog.dismiss();

                    if (listener != null) {
                        listener.onYes();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    SecurePreferenceManager.instance().putBoolean(PrintCart.KEY_SQUARE_NEED_UPGRADE, false);
                    SecurePreferenceManager.instance().putBoolean(PrintCart.KEY_SQUARE_PHOTO_HAS_PROMPT, true);

                    dialog.dismiss();

                    // Runs after the dialog closes and before the listener's onNo, so the listener
                    // sees the updated cart.
                    resetSquareItemsQuantity();

                    if (listener != null) {
                        listener.onNo();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return builder.create();
    }

    /**
     * Sets 1 on square items, where PhotoPickerCallback sets 0 when they are picked. Only square
     * items are written back to file.
     */
    private void resetSquareItemsQuantity() {
        for (CartItem cartItem : PrintCart.getInstance().getItems()) {
            if (cartItem.isSquare()) {
                cartItem.setUseQuantityRecord(1);

                PrintCart.getInstance().CartItem2File(cartItem);
            }
        }
    }

    public interface SquareWarningListener {
        void onYes();

        void onNo();
    }
}
