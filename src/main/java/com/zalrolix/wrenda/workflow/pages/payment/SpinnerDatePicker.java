package com.zalrolix.wrenda.workflow.pages.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrendait.R;

import java.util.Calendar;

/**
 * Expiry date field of the card form: a tap opens a month and year picker. strExpDate holds the
 * chosen date as "M/YYYY" (e.g. "3/2027"), or what setSpinnerDate put there (a mask or the
 * placeholder text).
 */
public class SpinnerDatePicker extends AppCompatTextView implements IYearMonthUpdate {

	public ISpinnerDatePickerUpdate m_ispinnerDatepicker = null;
	public String strExpDate = "";

	public SpinnerDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showYearMonthDialog();
			}
		});
	}

	public void setSpinnerDate(String date) {
		strExpDate = date;
		setText(date);
	}

	public void clearDataPicker() {
		strExpDate = "";
		setText("");
	}

	@Override
	public void yearMonthUpdate(int year, int month) {
		strExpDate = String.format("%s/%s", month, year);
		setText(strExpDate);
		if (m_ispinnerDatepicker != null) {
			m_ispinnerDatepicker.datePickerUpdate(year, month);
		}
	}

	/**
	 * Months 1-12 and years from this year on; the picker opens on the date already chosen, or on
	 * this month.
	 */
	private void showYearMonthDialog() {
		Calendar calendar = Calendar.getInstance();
		int thisYear = calendar.get(Calendar.YEAR);
		final NumberPicker monthPicker = new NumberPicker(getContext());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		final NumberPicker yearPicker = new NumberPicker(getContext());
		yearPicker.setMinValue(thisYear);
		yearPicker.setMaxValue(thisYear + 20);
		yearPicker.setValue(thisYear);
		int index = strExpDate == null ? -1 : strExpDate.indexOf("/");
		if (index > 0) {
			try {
				monthPicker.setValue(Integer.parseInt(strExpDate.substring(0, index)));
				yearPicker.setValue(Integer.parseInt(strExpDate.substring(index + 1)));
			} catch (NumberFormatException e) {
				// a mask or the placeholder: keep this month
			}
		}
		LinearLayout pickers = new LinearLayout(getContext());
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		pickers.addView(monthPicker);
		pickers.addView(yearPicker);

		new AlertDialog.Builder(getContext())
				.setTitle(CountryLocale.getString(R.string.TXT_EXPIRATION_DATE))
				.setView(pickers)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						yearMonthUpdate(yearPicker.getValue(), monthPicker.getValue());
					}
				})
				.show();
	}
}
