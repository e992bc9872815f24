package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

/**
 * Adapter used for the City spinner of a state that has a city list.
 */
public class CitySpinnerAdapter extends EditableSpinnerAdapter<String> {

	private OnCitySpinnerChangedListener changedListener = null;

	public CitySpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void setOnCitySpinnerChangedListener(OnCitySpinnerChangedListener l) {
		changedListener = l;
	}

	public interface OnCitySpinnerChangedListener {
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
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Opening the drop-down means the user may pick another city.
		if (changedListener != null) {
			changedListener.onChanged();
		}
		return super.getDropDownView(position, convertView, parent);
	}
}
