/*
 * On creation, shows a dialog that cannot be dismissed by back or outside taps, so the user must
 * press one of its two buttons. One button opens ManageAddressActivity in normal mode to choose
 * another address. The other starts over at My Deals or at home, depending on where the upsell
 * flow began. Both buttons finish this activity.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

public class NonPrisonAddressActivity extends FBYActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showNonPrisonDialog();
    }

    @Override
    protected void release() {
    }

    public void showNonPrisonDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_title_correctional_facility));
        builder.setMessage(getString(R.string.txt_message_correctional_facility));
        builder.setNegativeButton(getString(R.string.txt_btn_name_new_address), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeAddress();
            }
        });
        builder.setPositiveButton(getString(R.string.txt_btn_name_start_over), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // start over from My Deals or from home.
                if (UpsellMode.isDeals(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
                    MyDealsNavigator.getInstance().jumpToMyDeals(NonPrisonAddressActivity.this);
                } else {
                    SelfServiceHelper.getInstance().forceToHome(NonPrisonAddressActivity.this);
                }

                finish();
            }
        });
        AlertDialog dialog = builder.create();

        // Both cancel paths are disabled so the dialog closes only through a button, each of which
        // finishes the activity.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Button colours are set in the show listener because AlertDialog creates its buttons only
        // when shown.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources()
                    .getColor(R.color.colorPrimary));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        });

        dialog.show();
    }

    /**
     * Opens the address manager in normal mode with a fade-in, then finishes so that going back
     * does not reopen this dialog.
     */
    public void changeAddress() {
        Intent intent = new Intent(this, ManageAddressActivity.class);
        intent.setAction(ManageAddressActivity.ACTION_NORMAL);

        startActivity(intent);

        this.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

        this.finish();
    }
}
