/*
 * Adapts Country entries for a Spinner whose closed view is an EditText that shows the selected
 * country name with an arrow on the right. A final entry with code 999 is a placeholder: the
 * closed view shows its name as a hint, and the drop-down hides it. Touch releases on the closed
 * view are reported to an optional OnTextClickListener.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;

import java.util.List;

public class ShippingAddressSpinnerAdapter extends ArrayAdapter<Country> {

  private Drawable arrowDrawable;
  protected OnTextClickListener listener;

  public void setListener(OnTextClickListener listener) {
    this.listener = listener;
  }

  /**
   * resource must inflate to an EditText root, since getView casts the view from super.getView.
   * The arrow is loaded from the application instance's resources, not from context.
   */
  public ShippingAddressSpinnerAdapter(Context context, int resource, List<Country> countries, Spinner spinner) {
    super(context, resource, countries);
    this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    arrowDrawable = PurpleRainApp.getLastInstance().getResources().getDrawable(com.zalrolix.wrendait.R.drawable.ic_spinner_arrow);
    // setCompoundDrawables draws with the drawable's own bounds, so they are set here once to its
    // intrinsic size.
    arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
  }

  @Override
  public int getCount() {
    return super.getCount();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    final EditText editText = (EditText) super.getView(position, convertView, parent);
    editText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        Logger.debug("test", "onTouch: "+ event.getAction());
        int action = event.getAction();
        // Reports on release or cancel, not on press. Returning false lets the spinner still
        // handle the touch and open its list.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
          if (listener != null) {
            listener.onTextClick(editText);
          }
        }
        return false;
      }
    });
    // The trailing placeholder entry (code 999) is shown as a hint only
    if (position == getCount() - 1 && Integer.valueOf(getItem(getCount() - 1).countryCode) == 999) {
      editText.setText("");
      editText.setHint(getItem(getCount() - 1).countryName);
    } else {
      editText.setText(getItem(position).countryName);
    }
    editText.setCompoundDrawables(null, null, arrowDrawable, null);
    return editText;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {

    // The placeholder is drawn as an empty, hidden row, so it never appears as a choice. Hidden
    // rows are not reused for real items.
    if (Integer.valueOf(getItem(position).countryCode) == 999) {
      TextView hidden = new TextView(getContext());
      hidden.setHeight(0);
      hidden.setVisibility(View.GONE);
      return hidden;
    }
    // A recycled view that was left hidden is discarded, so super.getDropDownView inflates a fresh
    // visible row.
    if (convertView != null && convertView.getVisibility() != View.VISIBLE) {
      convertView = null;
    }
    // A position past the end returns the recycled view as it is.
    if (position >= this.getCount()) {
      return convertView;
    }
    View view = super.getDropDownView(position, convertView, parent);
    TextView text = (TextView) view.findViewById(android.R.id.text1);
    // Sets the text from countryName, replacing the text that ArrayAdapter writes from the item's
    // toString.
    if (text != null)
      text.setText(getItem(position).countryName);
    return view;
  }

  @Override
  public Country getItem(int position) {
    return super.getItem(position);
  }

  public interface OnTextClickListener {

    void onTextClick(EditText editText);
  }
}
