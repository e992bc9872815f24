/*
 * Draws a priced cart from a CartSummary and sends the promo code and continue taps to
 * ShoppingCartActivity. showOrder picks one of three layouts for the item rows: My Deals lines,
 * rows grouped by size, or photo books one by one. It then fills in the totals, the address and
 * the promo code from OrderManager. The two static helpers are public, so other screens can use
 * the same My Deals detection and rows, with the order-confirm row layout when asked.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

/**
 * Content of ShoppingCartActivity: the priced items, totals, shipping address and promo code.
 */
public class ShoppingCartFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
		// Both listeners cast the host, so this fragment works only inside ShoppingCartActivity.
		view.findViewById(R.id.text_promo_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ShoppingCartActivity) getActivity()).showPromoCodeDialog();
			}
		});
		view.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ShoppingCartActivity) getActivity()).checkout();
			}
		});
		return view;
	}

	/**
	 * Prints items come by size (cartItemsByKey), photo books book by book.
	 */
	public void showOrder(CartSummary summary) {
		View view = getView();
		// Answers that arrive before the view exists, or with no summary, are dropped; the next
		// showOrder draws everything again.
		if (view == null || summary == null) {
			return;
		}
		LinearLayout items = (LinearLayout) view.findViewById(R.id.cart_items_datail);
		// Clears the old rows first, so each answer replaces the list instead of adding to it.
		items.removeAllViews();
		// The My Deals check comes first, so a My Deals summary gets its own rows even in the
		// prints product.
		if (isMyDeals(summary)) {
			items.addView(myDealsLines(getActivity(), summary, false));
		} else if (PAProductManager.getInstance().isFP() || summary.books.isEmpty()) {
			// The prints product, or a summary with no books, lists cartItemsByKey by size;
			// otherwise the books are shown.
			items.addView(CartSummary.convertResponseToLinearLayout(getActivity(), summary.cartItemsByKey, false, false));
		} else {
			items.addView(CartSummary.convertResponseToLinearLayout(getActivity(), summary.books));
		}

		setText(view, R.id.lblSubtotal, CountryLocale.getRegionPrice(summary.subtotal));
		// Shipping within 0.0001 of zero counts as free, so 0.00005 shows the FREE text instead of
		// a price.
		setText(view, R.id.lblShipping, Math.abs(summary.shipping) <= 0.0001f ? CountryLocale.getString(R.string.strFREE) : CountryLocale.getRegionPrice(summary.shipping));
		setText(view, R.id.lblTax, CountryLocale.getRegionPrice(summary.tax));
		float discount = CartSummary.getDisocunt(summary);
		// The row shows only when total is at least 0.001 below originalTotal and the discount is
		// at least 0.001. For example, originalTotal 20, total 18 and discount 2 show "-2" in
		// regional format.
		view.findViewById(R.id.layout_discount).setVisibility(summary.originalTotal - summary.total < 0.001f || discount < 0.001f ? View.GONE : View.VISIBLE);
		setText(view, R.id.lblDiscounttotal, "-" + CountryLocale.getRegionPrice(discount));
		setText(view, R.id.lblGrandtotal, CountryLocale.getRegionPrice(summary.total));

		ShippingAddress address = OrderManager.getInstance().getAddressObj();
		setText(view, R.id.txt_shipping_address, address == null ? "" : address.toAddressString());

		// No promo code object and an empty code both fall back to the placeholder text; a real
		// code is shown trimmed.
		String code = OrderManager.getInstance().getPromoCode() == null ? null : OrderManager.getInstance().getPromoCode().getCode();
		setText(view, R.id.text_promo_code, TextUtils.isEmpty(code) ? CountryLocale.getString(R.string.str_shoppingcart_promo_code) : code.trim());
	}

	/**
	 * A MyDeals cart or order: its lines come from MyDealsNavigator.convertItemsToOrderInfo.
	 */
	public static boolean isMyDeals(CartSummary summary) {
		// An empty map gives false; otherwise only the first value's flag decides.
		return !summary.cartItemsByKey.isEmpty() && summary.cartItemsByKey.values().iterator().next().fromMyDeals;
	}

	/**
	 * One row per MyDeals line: its quantity, caption, unit price and amount.
	 */
	public static LinearLayout myDealsLines(Context context, CartSummary summary, boolean orderConfirmLayout) {
		LinearLayout lines = new LinearLayout(context);
		lines.setOrientation(LinearLayout.VERTICAL);
		for (CartItem item : summary.cartItemsByKey.values()) {
			// Both layouts must contain the four ids filled below. Rows are inflated against lines
			// for their layout params but added by hand.
			View row = LayoutInflater.from(context).inflate(orderConfirmLayout ? R.layout.fp_order_confirm_item_linearlayout : R.layout.common_cart_item_linearlayout, lines, false);
			((TextView) row.findViewById(R.id.lbCommonCount)).setText(String.valueOf(item.quantity));
			((TextView) row.findViewById(R.id.lblCommonSizeTitle)).setText(item.caption);
			((TextView) row.findViewById(R.id.lblCommonPrice)).setText(CountryLocale.getRegionPrice(item.price));
			((TextView) row.findViewById(R.id.lblCommonAmount)).setText(CountryLocale.getRegionPrice(item.amount));
			lines.addView(row);
		}
		return lines;
	}

	private void setText(View view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}
}
