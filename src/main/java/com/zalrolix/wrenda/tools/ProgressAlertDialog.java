/*
 * Shows an alert whose custom layout has edit, duplicate and cancel buttons wired to a
 * ChoiceListener. show builds everything in one static call. The ProgressAlertDialog instance
 * serves only as a holder, so the click handlers, which are created before the dialog exists, can
 * reach the dialog once it is assigned.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.wrendait.R;

/**
 * Dialog offering to edit or duplicate a photo book that is in progress.
 */
public class ProgressAlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	private AlertDialog dialog;

	public static void show(Activity activity, final ChoiceListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final ProgressAlertDialog holder = new ProgressAlertDialog();
		LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.inprogressalert,null);
		if (null != layout)
		{			
			Button button = (Button) layout.findViewById(R.id.editphotobook);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener runs before the dialog is dismissed; with a null listener the
					// button just closes the dialog.
					if (null != listener) {listener._handleEditChoice();}
					if (null != holder.dialog) {holder.dialog.dismiss();}
				}
			});
			
			button = (Button) layout.findViewById(R.id.duplicatephotobook);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (null != listener){listener._handleDuplicateChoice();}
					if (null != holder.dialog) {holder.dialog.dismiss();}
				}
			});
			
			button = (Button) layout.findViewById(R.id.cancelphotobook);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel only dismisses and calls nothing on the listener.
					if (null != holder.dialog) {holder.dialog.dismiss();}
				}
			});
			
			builder.setView(layout);
		}
		 
		// If the layout fails to inflate, the dialog is still created and shown, with no custom
		// content.
		holder.dialog = builder.create();
		
		holder.dialog.show();
		
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	public interface ChoiceListener {
		public void _handleDuplicateChoice();
		public void _handleEditChoice();
	}
}
