/*
 * Serializable holder for one photo book's share of a summary: its id, position, cancelled flag,
 * priced rows and upsell offers. Rows are added to the list returned by getItems, while the upsell
 * list can only be replaced as a whole.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingcart;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One photo book of an order summary with its priced rows and upsells, as CartSummary reads them
 * from the "items" of a photo book price response.
 */
public class CartPhotoBook implements Serializable {
	private static final long serialVersionUID = 6253160918421571270L;

	private String bookID;
	private int index = 0;
	private boolean cancelled = false;
	/**
	 * Starts empty and has no setter, so getItems does not return null and callers fill this same
	 * list in place.
	 */
	private ArrayList<CartItem> items = new ArrayList<CartItem>();
	private ArrayList<CartSummary.UpsellItem> upsellings = new ArrayList<CartSummary.UpsellItem>();

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public ArrayList<CartItem> getItems() {
		return items;
	}

	public void setUpsellings(ArrayList<CartSummary.UpsellItem> upsellings) {
		this.upsellings = upsellings;
	}
}
