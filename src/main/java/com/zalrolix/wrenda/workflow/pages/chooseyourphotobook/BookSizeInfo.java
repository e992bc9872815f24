/*
 * Holds one book-size choice's texts, print type and prices, and formats the prices for display
 * through CountryLocale with labels from the app's resources. The constructor turns each literal
 * backslash-n or backslash-r in the title, description and noSpineSupport into a real line break.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrendait.R;

public class BookSizeInfo {

	public String bookTitle;

	public String bookName;

	public String bookSize;
	
	public float bookPrice;

	public String bookDisplaySize;

	public PhotoBook.PrintType bookType;
	
	public String bookDesc;

	public float bookOriginalPrice;

	public float bookNoFreePrice;
	
	public String noSpineSupport;

	/**
	 * Argument order differs from field order: bookName comes before bookTitle, and displaySize
	 * comes after bookNoFreePrice.
	 */
	public BookSizeInfo(String bookName, String bookTitle, String bookSize, float bookPrice,String bookDesc, float bookOriginalPrice,float bookNoFreePrice,String displaySize,PhotoBook.PrintType bookType, String noSpineSupport) {
		this.bookTitle = bookTitle;
		this.bookName = bookName;
		this.bookSize = bookSize;
		this.bookPrice = bookPrice;
		this.bookDisplaySize = displaySize;
		this.bookType = bookType;
		this.bookDesc = bookDesc;
		this.bookOriginalPrice = bookOriginalPrice;
		this.bookNoFreePrice = bookNoFreePrice;
		this.noSpineSupport = noSpineSupport;
		
		if (bookTitle != null) {
			// The Java literal "\\n" is a backslash followed by n, so the text A\nB becomes two
			// lines.
			this.bookTitle = this.bookTitle.replace("\\n", "\n");
			this.bookTitle = this.bookTitle.replace("\\r", "\r");
		}
		
		if (this.bookDesc != null) {
			this.bookDesc = this.bookDesc.replace("\\n", "\n");
			this.bookDesc = this.bookDesc.replace("\\r", "\r");
		}
		
		
		if (this.noSpineSupport != null) {
			this.noSpineSupport = this.noSpineSupport.replace("\\n", "\n");
			this.noSpineSupport = this.noSpineSupport.replace("\\r", "\r");
		}
		
	}
	
	/**
	 * A price within 0.001 of the original gives the only-label plus the price. Otherwise a price
	 * within 0.0001 of zero gives the free label, else the bare price. E.g. original 20: price 20
	 * gives the labeled 20, price 0 gives free, price 15 gives 15; equal zero prices take the
	 * first branch.
	 */
	public String getPriceString() {
		String price = "";
		if (Math.abs(this.bookOriginalPrice - this.bookPrice) <= 0.001f) {//原价=现价
			price = String.format(
					"%s %s",
					PurpleRainApp.getLastInstance().getString(R.string.only),
					CountryLocale
							.getRegionPrice_EvendollarToInt(this.bookPrice));
		}else{
			if (Math.abs(this.bookPrice) <= 0.0001f) {
				price = PurpleRainApp.getLastInstance().getString(R.string.free);
			} else {
				price = CountryLocale.getRegionPrice_EvendollarToInt(this.bookPrice);
			}
		}
		return price;
	}

	/**
	 * Bare formatted original price, with no label.
	 */
	public String getOriginalPriceString() {
		return CountryLocale
				.getRegionPrice_EvendollarToInt(this.bookOriginalPrice);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("BookSizeInfomation{");
		sb.append("bookTitle='").append(bookTitle).append('\'');
		sb.append(", bookSize='").append(bookSize).append('\'');
		sb.append(", bookPrice=").append(bookPrice);
		sb.append(", bookDesc='").append(bookDesc).append('\'');
		sb.append(", bookOriginalPrice=").append(bookOriginalPrice);
		sb.append(", bookNoFreePrice=").append(bookNoFreePrice);
		sb.append(", bookDisplaySize='").append(bookDisplaySize).append('\'');
		sb.append(", bookType=").append(bookType);
		sb.append(", noSpineSupport='").append(noSpineSupport).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
