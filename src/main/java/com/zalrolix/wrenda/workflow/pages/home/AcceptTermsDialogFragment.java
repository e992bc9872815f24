/*
 * Builds an alert dialog shown over a start screen that asks the user to accept terms. The
 * positive button dismisses the dialog and then records acceptance through the host's
 * saveLicenseAcceptMark. The neutral button opens the policy and terms page through
 * NavigationHelper, using the same host.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrendait.R;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AcceptTermsDialogFragment extends DialogFragment {

    /**
     * Public so the showing activity can set it before display; onCreateDialog fills it from
     * getActivity() only when it is still null.
     */
    public BaseStartActivity hostActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One restored after a turn was not given it: it is the start screen it shows over.
        if (hostActivity == null) hostActivity = (BaseStartActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.TXT_PT);
        builder.setMessage(R.string.invite_friends_desc)
                .setPositiveButton(R.string.invite_earn_accept_terms,     new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismissal runs first, so if saving the mark throws, the dialog is already gone
                // and the error is only printed.
                try {
                    dialog.dismiss();
                    hostActivity.saveLicenseAcceptMark(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
        .setNeutralButton(R.string.privacy_terms, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null == hostActivity) return;
                NavigationHelper.StartPolicyTermsActivity(hostActivity, hostActivity, 1);
            }
        });
        return builder.create();
    }
}
