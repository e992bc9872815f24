/*
 * Adapts state entries for a spinner whose collapsed view is an editable field: a "STATE" entry at
 * position 0 acts as the hint, and dropdown rows show names, with codes added in the US locale.
 * correctionFlag, set by the two setters, decides how getView styles the field for missing or
 * corrected input. On API 26 and up, text typed into the field is matched against
 * StateEntry.statesUSA() to move the spinner's selection, and text that matches nothing resets the
 * field to the hint. The optional change listener is told each time a real dropdown row is built.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.addressbook.UpdateAddressFragment;
import com.zalrolix.wrendait.R;

import java.util.List;

/**
 * Adapter used for the State spinner.
 *
 */
public class StateSpinnerAdapter extends EditableSpinnerAdapter<StateEntry> {

	private Spinner stateSpinner;
	private Drawable arrowDrawable;
	/**
	 * The flag stays -1 until set, and getView then only records the background; 0 resets the text
	 * to black, 1 flags the field as missing and 2 as corrected.
	 */
	private int correctionFlag = -1;
	private Drawable backgroundDrawable = null;
	private OnStateChangeListener stateChangeListener = null;

	public void setFlagMissingCorrection(int flag) {
		correctionFlag = flag;
		// Rebinds the visible views so getView applies the new flag at once.
		notifyDataSetChanged();
	}

	public void setInititlizeMissingCorrction(int flag) {
		// Sets the flag without a redraw, so it takes effect on the next bind.
		correctionFlag = flag;
	}

	/**
	 * Constructor
	 * @param context               context
	 * @param textViewResourceId    textViewResourceId
	 * @param objects               objects
	 * @param stateSpinner          stateSpinner
	 */
	public StateSpinnerAdapter(Context context, int textViewResourceId, List<StateEntry> objects, Spinner stateSpinner) {
		super(context, textViewResourceId, objects);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.stateSpinner = stateSpinner;
		this.arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.ic_spinner_arrow);
		arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
	}

	public void setOnStateSpinnerChangedListener(OnStateChangeListener l){
		stateChangeListener = l;
	}

	public interface OnStateChangeListener{
		void onChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			View view = super.getView(position, convertView, parent);
			final EditText editText = (EditText) view;

			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.d("test", "onTouch: ");
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (editTextClickListener != null) {
							editTextClickListener.onEditTextClick(editText);
						}
					}
					return false;
				}
			});
			// The "STATE" entry at position 0 is shown as the hint; getDropDownView draws it as a
			// hidden row.
			if (position == 0 && getItem(0).code.equals("STATE")) {
				editText.setText("");
				editText.setHint(getItem(0).name); // "Hint to be displayed"
			} else {
				if (editText != null) {
					StateEntry s = getItem(position);
					// The Italian locale shows the state code in the field; every other locale
					// shows the name.
					if (CountryLocale.isIT())
						editText.setText(s.code);
					else
						editText.setText(s.name);
				}
			}

			if (correctionFlag == 1) {
				UpdateAddressFragment.flagMissingEdit(editText);
			}
			else if (correctionFlag == 2) {
				UpdateAddressFragment.flagCorrectEdit(editText);
			}
			else if (correctionFlag == 0) {
				// Flag 0 restores the plain black text color after an earlier missing or corrected
				// flag.
				editText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
			}
			else if(correctionFlag == -1)
			{
				backgroundDrawable = view.getBackground();
			}
			editText.setCompoundDrawables(null, null, arrowDrawable, null);

			// The watcher is only attached on API 26 and up, once for each EditText however often
			// it is bound again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && editText.getTag(R.id.shippingaddress_state_spinner) == null) {
				editText.setTag(R.id.shippingaddress_state_spinner, Boolean.TRUE);
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						Logger.d("StateAdapter", "beforeTextChanged: " + s);
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						Logger.d("StateAdapter", "afterTextChanged: ");
						List<StateEntry> states = StateEntry.statesUSA();
						if (states != null && states.size() > 0) {
							int selectedPosition = -1;
							// Text that starts a code or name is still being typed.
							String typed = editText.getText() + "";
							boolean typing = false;
							for (int i = 0; i < states.size(); i++) {
								StateEntry stateEntry = states.get(i);
								if (!TextUtils.isEmpty(editText.getText()) && (editText.getText() + "").equalsIgnoreCase(stateEntry.code)) {
									editText.removeTextChangedListener(this);
									// The listener is removed around setSelection so the
									// selection's own text update does not re-enter this method;
									// the index in statesUSA is used directly as the spinner
									// position.
									stateSpinner.setSelection(i);
									editText.addTextChangedListener(this);
									selectedPosition = i;
								}
								// The code and name checks run for every entry, so the last exact
								// match decides the selection; for example, "tx" selects the entry
								// whose code is TX.
								if (!TextUtils.isEmpty(editText.getText()) && (editText.getText() + "").equalsIgnoreCase(stateEntry.name)) {
									editText.removeTextChangedListener(this);
									stateSpinner.setSelection(i);
									editText.addTextChangedListener(this);
									selectedPosition = i;
								}
								// For example, "cal" starts "California", so the text counts as
								// still being typed and is not cleared.
								if (!typed.isEmpty() && (stateEntry.code.regionMatches(true, 0, typed, 0, typed.length()) || stateEntry.name.regionMatches(true, 0, typed, 0, typed.length())))
									typing = true;
							}

							// If nothing matches or starts with the text, the field is cleared and
							// the selection goes back to position 0.
							if (selectedPosition < 0 && !typing) {
								editText.removeTextChangedListener(this);
								// Position 0 holds the "STATE" hint, so this puts the spinner back
								// on its hint.
								stateSpinner.setSelection(0);
								editText.setText("");
								editText.setHint(getItem(0).name); // "Hint to be displayed"
								editText.addTextChangedListener(this);
							}
						}
					}
				});
			}

			return view;
		}
		catch (Exception e)
		{
			// Any error while binding is reported, and null is returned in place of a view.
			PhotoBookLogger.sendExceptionToGA(e);
			return null;
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// The "STATE" hint entry is drawn as an empty, hidden row, so it never appears as a choice.
		// Hidden rows are not reused for real items.
		if(getItem(position).code.equals("STATE")) {
			TextView hidden = new TextView(getContext());
			hidden.setHeight(0);
			hidden.setVisibility(View.GONE);
			return hidden;
		}
		if (convertView != null && convertView.getVisibility() != View.VISIBLE) {
			convertView = null;
		}

		// Positions past the end of the data return convertView unchanged, or null if it was
		// cleared above.
		if (position >= getCount()) {
			return convertView;
		}
		
		try
		{
			// Fires for each real row that is built, not once per opening; a failing listener is
			// only logged, and the row is still drawn.
			if(stateChangeListener != null)
				stateChangeListener.onChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		View view = super.getDropDownView(position, convertView, parent);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		if (tv != null) {
			StateEntry state = getItem(position);
			// In the US locale rows read, for example, "Texas - TX"; elsewhere they show only the
			// name.
			if(CountryLocale.isUS())
				tv.setText(String.format("%s - %s", state.name, state.code));
			else
				tv.setText(state.name);
		}

		return view;
	}
}
