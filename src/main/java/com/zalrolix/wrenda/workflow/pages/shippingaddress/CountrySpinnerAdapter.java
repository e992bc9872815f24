package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter used for the Country spinner of the address form.
 */
public class CountrySpinnerAdapter extends EditableSpinnerAdapter<Country> {

	private OnChangedListener changedListener = null;

	public CountrySpinnerAdapter(Context context, int textViewResourceId, List<Country> objects, Spinner countrySpinner) {
		super(context, textViewResourceId, objects);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void setOnCitySpinnerChangedListener(OnChangedListener l) {
		changedListener = l;
	}

	public interface OnChangedListener {
		void onChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final EditText editText = (EditText) view;
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && editTextClickListener != null) {
					editTextClickListener.onEditTextClick(editText);
				}
				return false;
			}
		});
		editText.setText(getItem(position).countryName);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (changedListener != null) {
			changedListener.onChanged();
		}
		View view = super.getDropDownView(position, convertView, parent);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		if (tv != null) {
			tv.setText(getItem(position).countryName);
		}
		return view;
	}
}
