/*
 * Shows a one-button alert with a fixed network-error title and a message taken from the fragment
 * arguments. newInstance stores the text under "message", and onCreateDialog reads it back.
 * Pressing OK is handed to the host activity through ErrorDialogListener, so the host must
 * implement that interface.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrendait.R;

public class ErrorDialogFragment extends DialogFragment {
    public interface ErrorDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * The text goes into the arguments Bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment.
     */
    public static ErrorDialogFragment newInstance(String message)
    {
        ErrorDialogFragment fragment = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);

        return fragment;
    }

    private ErrorDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Verify that the host activity implements the callback interface
        try {
            // The cast runs at attach time, so a host that does not implement the interface fails
            // at once rather than on the first click.
            listener = (ErrorDialogListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ErrorDialogFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This relies on the fragment having been built through newInstance. Without the "message"
        // key, getString returns null and the alert shows no message.
        String errorMessage = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(ErrorDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
