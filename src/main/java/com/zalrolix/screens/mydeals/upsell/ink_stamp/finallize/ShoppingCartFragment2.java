/*
 * Each time the fragment starts, it shows the subclass's current address and asks the holiday card
 * API for a price built from the MDSelfInkStampCart singleton. The answer is turned into an
 * InkStampOrder, kept in cart, which drives the item rows and totals. While a request runs, the
 * spinners show and continue is disabled. Callbacks that arrive after the fragment is detached are
 * dropped.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.resources.AppResources;
import com.zalrolix.resources.databinding.HolidayCardCartBinding;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.UntrackedScreen;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampOrder;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Self-inking stamp cart: prices the selected stamp on the holiday card server, shows the order
 * lines and totals on the holiday card cart layout, and hands over to payment. The subclass
 * decides where address editing and payment lead.
 */
public abstract class ShoppingCartFragment2 extends UntrackedScreen {

	/**
	 * The last priced order; null until the server has answered.
	 */
	protected InkStampOrder cart;
	protected boolean newUser = false;
	/**
	 * Holds the inflated cart layout. Every lookup below goes through it, so it must exist before
	 * onStart.
	 */
	private View rootView;

	public void setNewUserFlag(boolean newUser) {
		this.newUser = newUser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = HolidayCardCartBinding.inflate(inflater, container, false).getRoot();
		rootView.findViewById(AppResources.Id.btnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Payment needs a priced order; without one the press asks again.
				if (cart == null) {
					queryPrice();
				} else {
					gotoPayment();
				}
			}
		});
		rootView.findViewById(AppResources.Id.image_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEditAddressClick();
			}
		});
		// The stamp order has no shipping upgrades, tax or gift card rows of its own.
		int[] hidden = {AppResources.Id.upgrade_shipping_relative, AppResources.Id.select_shipovernight_linear,
				AppResources.Id.layout_discount, AppResources.Id.lblGCLinearLayout, AppResources.Id.lblTaxLinearLayout};
		for (int id : hidden) {
			// Hidden with GONE so the rows take no space; showOrder can make the tax row visible
			// again.
			setVisible(id, false);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Running both here rather than in onCreateView refreshes the address and the price every
		// time the fragment starts again.
		showAddress();
		queryPrice();
	}

	private void showAddress() {
		AddressBase address = getCurrentAddress();
		// With no address, the name and address texts keep whatever they showed before.
		if (address == null) {
			return;
		}
		// Null parts become empty strings and the join is trimmed, so a first name alone shows
		// without a trailing space.
		String name = ((address.getFirstName() != null ? address.getFirstName() : "") + " "
				+ (address.getLastName() != null ? address.getLastName() : "")).trim();
		String street = ((address.getAddress1() != null ? address.getAddress1() : "") + " "
				+ (address.getCity() != null ? address.getCity() : "") + " "
				+ (address.getZipCode() != null ? address.getZipCode() : "")).trim();
		((TextView) rootView.findViewById(AppResources.Id.text_name)).setText(name);
		((TextView) rootView.findViewById(AppResources.Id.text_address)).setText(street);
	}

	protected void queryPrice() {
		HashMap<String, String> params;
		// If the cart cannot be turned into request parameters, no request is sent and loading is
		// never switched on.
		try {
			params = MDSelfInkStampCart.getInstance().toPostParams();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		setLoading(true);
		FreePrintsHolidayApi.getInstance().getPrice(params, new FreePrintsHolidayApi.HolidayApiCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				// The answer can arrive after the fragment is detached, when its activity may be
				// gone, so the result is ignored.
				if (!isAdded()) {
					return;
				}
				try {
					cart = InkStampOrder.convertResponseToOrderInfo(json);
					showOrder();
				} catch (Exception e) {
					e.printStackTrace();
					// A response that cannot be parsed or shown clears cart, so the next continue
					// press prices again instead of paying.
					cart = null;
				}
				// Loading ends whether parsing worked or not, which enables continue again.
				setLoading(false);
			}

			@Override
			public void onFailed(JSONObject json) {
				if (!isAdded()) {
					return;
				}
				setLoading(false);
				// A failure keeps the previous cart, and only a non-empty server message is shown
				// as a toast.
				String message = json != null ? json.optString(FreePrintsHolidayApi.messageKey) : null;
				if (!TextUtils.isEmpty(message)) {
					SafeToast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showOrder() {
		LinearLayout detail = (LinearLayout) rootView.findViewById(AppResources.Id.cart_items_datail);
		// Rows from an earlier price are removed first, so repeated queries don't stack duplicate
		// rows.
		detail.removeAllViews();
		if (cart.getItems() != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			for (InkStampOrder.OrderItem item : cart.getItems()) {
				// Each row is inflated against detail without being attached, then added. Both the
				// price and the amount columns show the item's amount.
				View row = inflater.inflate(AppResources.Layout2.md_holidaycard_cart_item_linearlayout, detail, false);
				((TextView) row.findViewById(AppResources.Id.lbCommonCount)).setText(String.valueOf(item.getCount()));
				((TextView) row.findViewById(AppResources.Id.lblCommonSizeTitle)).setText(item.getProduct_name());
				((TextView) row.findViewById(AppResources.Id.lblCommonPrice)).setText(CountryUtils.getRegionPrice(item.getAmount()));
				((TextView) row.findViewById(AppResources.Id.lblCommonAmount)).setText(CountryUtils.getRegionPrice(item.getAmount()));
				detail.addView(row);
			}
		}
		InkStampOrder.OrderPrices prices = cart.getPrices();
		setText(AppResources.Id.lblSubtotal, CountryUtils.getRegionPrice((float) prices.getSubtotal()));
		setText(AppResources.Id.lblShipping, CountryUtils.getRegionPrice((float) prices.getShipping_amt()));
		setText(AppResources.Id.lblTax, CountryUtils.getRegionPrice((float) prices.getSales_tax()));
		// The tax row shows only above 0.001, so a remainder such as 0.0004 keeps it hidden while
		// 0.01 shows it.
		setVisible(AppResources.Id.lblTaxLinearLayout, prices.getSales_tax() > 0.001);
		setText(AppResources.Id.lblGrandtotal, CountryUtils.getRegionPrice((float) prices.getTotal()));
	}

	/**
	 * While loading, the spinners replace the amounts and continue is disabled.
	 */
	private void setLoading(boolean loading) {
		// Wheels missing from the layout are skipped. INVISIBLE keeps each wheel's space, so the
		// rows don't shift when loading ends.
		int[] wheels = {AppResources.Id.wheelShipping, AppResources.Id.wheelTax, AppResources.Id.wheelGrandtotal,
				AppResources.Id.wheelDiscounttotal, AppResources.Id.wheelGC};
		for (int id : wheels) {
			View view = rootView.findViewById(id);
			if (view != null) {
				view.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
			}
		}
		// With continue disabled, no second price request or payment can start while one is
		// pending.
		rootView.findViewById(AppResources.Id.btnContinue).setEnabled(!loading);
	}

	/**
	 * Unlike setVisible, this expects the id to exist in the layout.
	 */
	private void setText(int id, String text) {
		((TextView) rootView.findViewById(id)).setText(text);
	}

	private void setVisible(int id, boolean visible) {
		View view = rootView.findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void release() {
	}

	protected abstract void onEditAddressClick();

	protected abstract AddressBase getCurrentAddress();

	protected abstract void showPromoCodeDialog();

	protected abstract void gotoPayment();
}
