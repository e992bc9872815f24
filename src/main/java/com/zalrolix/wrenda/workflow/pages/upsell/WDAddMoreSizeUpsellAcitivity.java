/*
 * Lets the user set a count for each prepared copy of the ordered book and writes the counts where
 * the current flow buys them. onCreate reads the copy ids from UpsellManager once, picks a print
 * type for each and builds one row per id. The +/- taps in a row change the count at that row's
 * index. Continue then reads bookIds, printTypes and quantities together, so the three must keep
 * the same length and order from onCreate on.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrendait.R;

import java.util.List;

/**
 * Size choice for the copies of the ordered book (UpsellManager.getMoreSizeBooks()): copy i is
 * offered in the size of the offer's SKU i (its upgrade print type), or else in the i-th of the
 * three base sizes (the square ones for a square book), with a quantity from 0. Continue puts the copies with a quantity into the
 * upsell (the more-books upsell list, or the cart for the holiday gifting order) and opens the
 * upsell cart.
 */
public class WDAddMoreSizeUpsellAcitivity extends BaseUpsellPaymentActivity {

	/**
	 * Fallback sizes, picked by row index modulo 3 when no SKU gives an upgrade type.
	 */
	private static final PhotoBook.PrintType[] SIZES = {PhotoBook.PrintType.SmallSoft, PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard};
	private static final PhotoBook.PrintType[] SQUARE_SIZES = {PhotoBook.PrintType.SquareSmallSoft, PhotoBook.PrintType.SquareSmallHard, PhotoBook.PrintType.SquareLargeHard};

	/**
	 * Index-aligned with printTypes and quantities: row i sells bookIds.get(i) in printTypes[i],
	 * quantities[i] times.
	 */
	private List<String> bookIds;
	private PhotoBook.PrintType[] printTypes;
	private int[] quantities;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_more_size_upsell);
		setTitle(getString(R.string.TXT_PCU_ADD_MORE_BOOKS));

		bookIds = UpsellManager.getInstance().getMoreSizeBooks();
		// A square book's copies (its more books or its gift) come in the square sizes.
		PhotoBook first = bookIds.isEmpty() ? null : PhotoBookManager.getInstance().getPhotoBook(bookIds.get(0));
		// && binds tighter than ||, so the square sizes apply for the square more-books product or
		// when the first copy is square; with no copies, first is null and only the product
		// decides.
		PhotoBook.PrintType[] sizes = product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS || first != null && first.isSquare() ? SQUARE_SIZES : SIZES;
		UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
		printTypes = new PhotoBook.PrintType[bookIds.size()];
		quantities = new int[bookIds.size()];
		LinearLayout list = (LinearLayout) findViewById(R.id.more_size_books);
		for (int i = 0; i < bookIds.size(); i++) {
			String label = null;
			// The modulo wraps past three rows: with five copies, row 3 gets sizes[0] and row 4
			// gets sizes[1].
			printTypes[i] = sizes[i % sizes.length];
			// A SKU replaces the default only when one exists at this index and names an upgrade;
			// its display name may still be empty, and the row then falls back to the price
			// caption.
			if (productInfo != null && productInfo.getSkus() != null && i < productInfo.getSkus().size()
					&& !TextUtils.isEmpty(productInfo.getSkus().get(i).getUpgrade())) {
				printTypes[i] = PhotoBook.PrintType.fromString(productInfo.getSkus().get(i).getUpgrade());
				label = productInfo.getSkus().get(i).getDisplayName();
			}
			list.addView(sizeRow(i, TextUtils.isEmpty(label) ? Price.getPrintBookCaption(null, printTypes[i]) : label));
		}

		findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addChosenBooks();
			}
		});
	}

	private View sizeRow(final int index, String label) {
		// 12 dp in pixels, used for the row's padding and around the - and + signs.
		int padding = CommonUtils.dipToPixels(this, 12);
		LinearLayout row = new LinearLayout(this);
		row.setPadding(padding, padding, padding, padding);
		TextView name = new TextView(this);
		name.setText(label);
		// Width 0 with weight 1 lets the name take all spare width, so the counter and its signs
		// sit at the row's right end.
		row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		final TextView count = new TextView(this);
		count.setText("0");
		TextView minus = new TextView(this);
		minus.setText("-");
		minus.setPadding(padding, 0, padding, 0);
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is clamped at 0 and never goes negative.
				quantities[index] = Math.max(0, quantities[index] - 1);
				count.setText(String.valueOf(quantities[index]));
			}
		});
		TextView plus = new TextView(this);
		plus.setText("+");
		plus.setPadding(padding, 0, padding, 0);
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No upper bound is applied here.
				quantities[index]++;
				count.setText(String.valueOf(quantities[index]));
			}
		});
		row.addView(minus);
		row.addView(count);
		row.addView(plus);
		return row;
	}

	/**
	 * Nothing is bought without a quantity. The more-books upsell sends its own list of books, the
	 * other flows (a new order, such as the gift) the cart's, which then holds the chosen copies
	 * only, not the book already ordered.
	 */
	private void addChosenBooks() {
		// Picks where counts go: the upsell's own list for the two more-books products, PBCart for
		// any other.
		boolean moreBooks = product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS;
		int total = 0;
		for (int i = 0; i < bookIds.size(); i++) {
			String bookId = bookIds.get(i);
			// A copy left at 0 is deleted from that same store, so it is not bought with the
			// others.
			if (quantities[i] > 0) {
				total += quantities[i];
				if (moreBooks) {
					UpsellManager.getInstance().setPhotoBookSizeAndCount(bookId, printTypes[i], quantities[i]);
				} else {
					PBCart.getInstance().setPhotoBookSizeAndCount(bookId, printTypes[i], quantities[i]);
				}
			} else if (moreBooks) {
				UpsellManager.getInstance().deletePhotoBook(bookId);
			} else {
				PBCart.getInstance().deletePhotoBook(bookId);
			}
		}
		// With every count at 0 the page stays open, but the deletions above have already
		// happened.
		if (total > 0) {
			for (String bookId : PBCart.getInstance().getBookIds()) {
				// Outside the more-books flow, every cart book that is not one of the offered
				// copies is removed, so the cart holds only what was chosen.
				if (!moreBooks && !bookIds.contains(bookId)) {
					PBCart.getInstance().deletePhotoBook(bookId);
				}
			}
			gotoUpsellShoppingCartPage();
		}
	}

	/**
	 * Nothing to release on this page.
	 */
	@Override
	protected void release() {
	}
}
