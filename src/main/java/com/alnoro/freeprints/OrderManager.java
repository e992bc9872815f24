/*
 * Acts as a process-wide singleton that forwards checkout state (photos, upsell choices, shipping,
 * totals, promo codes and address-correction data) to one of two carts: the print cart when
 * PAProductManager reports free-prints mode, otherwise the photo-book cart. Every delegating
 * method asks for the current cart again, so whichever cart is active at that moment receives the
 * call. Separately, it keeps an ordered list of completed-order records in memory and writes the
 * whole list to the object file "order_list" after each add. restoreOrderListFromCache reloads
 * that list, and clearCachedOrderInfo clears both the memory copy and the file. The last chosen
 * shipping method is kept in secure preferences, apart from any cart.
 */
package com.alnoro.freeprints;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PayOrderInfo;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.ObjectFileStore;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderManager {
	
	/**
	 * Holder idiom: the JVM builds the single OrderManager when getInstance first touches this
	 * class, and class initialization makes that creation thread-safe without locking.
	 */
	private static class InstanceHolder {
		private final static OrderManager instance = new OrderManager();
	}

	private OrderManager() {
	}

	public static OrderManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The cart is not cached, so a change in product mode between two calls sends the second call
	 * to the other cart.
	 */
	private BaseCart currentCart() {
		return PAProductManager.getInstance().isFP() ? getFreePrintsCart() : getPBCart();
	}
	
	public PrintCart getFreePrintsCart() {
		return PrintCart.getInstance();
	}
	
	public PBCart getPBCart() {
		return PBCart.getInstance();
	}
	
	public boolean isUploadAllDone() {
		return currentCart().isUploadAllDone();
	}
	
	public List<PhotoItem> getAllPhotoItems() {
		return currentCart().getAllPhotoItems();
	}
	
	public String toJSONFilePath() {
		return currentCart().getNormalCartPath();
	}
	
	public String toJSONFilePath(ProductCheckoutManager.PRODUCT product) {
		return currentCart().toJSONFilePath(product);
	}
	
	public String getGuid() {
		return currentCart().getGuid();
	}
		
	
	public void putUpsellingData(String upsellType) {
		currentCart().putUpsellingData(upsellType);
	}
	
	public void updateUpsellingFinalResult(String upsell, boolean isAccept, boolean isDecline, boolean hasSave) {
		currentCart().updateUpsellingFinalResult(upsell,isAccept,isDecline, hasSave);
	}
	
	public void updatePhotoBoxUnCheck(String upselling, boolean add) {
		currentCart().updatePhotoBoxUnCheck(upselling,add);
	}
	
	public void removeUpsellingData() {
		currentCart().removeUpsellingData();
	}
	
	public void clearFinalUpsellingResult() {
		currentCart().clearFinalUpsellingResult();
	}
	
	public void filterUselessUpsellingResult(Set<String> result) {
		currentCart().filterUselessUpsellingResult(result);
	}
	
	
	public void setShippingMethod(String method) {
		currentCart().setShippingMethod(method);
	}
	
	public String getShippingMethod() {
		return currentCart().getShippingMethod();
	}
	
	public void putShippingAddress(ShippingAddress shippingAddress) {
		currentCart().putShippingAddress(shippingAddress);
	}
	
	public HashMap<String, String> getShippingAddress() {
		return currentCart().getShippingAddress();
	}
	
	public ShippingAddress getAddressObj() {
		return currentCart().getAddressObj();
	}
	
	//without guid
	public static String shippingMethodKey = "shippingmethodmode";
	public static String orderPromoCodeKey = "orderpromocode";
	/**
	 * Falls back to BaseCart.STANDARD_SHIP_KEY when no method has been stored yet.
	 */
	public String getSaveShippingMethod() {
		String method = SecurePreferenceManager.instance().getString(shippingMethodKey, BaseCart.STANDARD_SHIP_KEY);
		return method;
	}
	
	public void setSaveShippingMethod(String method) {
		SecurePreferenceManager.instance().putString(shippingMethodKey, method);
	}
	
	
	public void setSubTotal(double subTotal) {
		currentCart().setSubTotal(subTotal);;
	}
	
	public void setTotal(double total) {
		currentCart().setTotal(total);
	}
	
	public double getTotal() {
		return currentCart().getTotal();
	}
	
	public BaseCart.PromoCode getPromoCode() {
		return currentCart().getPromoCode();
	}
	
	public void setPromoOverlayCode(String overlyaCode) {
		currentCart().setPromoOverlayCode(overlyaCode);
	}
	
	public void setDeepLinkPromoCode(String deepLinkPromoCode) {
		currentCart().setDeepLinkPromoCode(deepLinkPromoCode);
	}
	
	public void setNotificationPromoCode(String notificationPromoCode) {
		currentCart().setNotificationPromoCode(notificationPromoCode);
	}
	
	
	public boolean isUsingPromoOverlay() {
		return currentCart().isUsingPromoOverlay();
	}

	public void setOrignalAddress(ShippingAddress address) {
		currentCart().setOrignalAddress(address);
	}
	
	public void setCorrectedAddress(ShippingAddress address) {
		currentCart().setCorrectedAddress(address);
	}
	
	public void setErrorFields(JSONArray errorFields) {
		currentCart().setErrorFields(errorFields);;
	}
	
	public void setCorrectedAccepted(boolean isCA) {
		currentCart().setCorrectedAccepted(isCA);
	}
	
	public void setFootNotes(String footnotes) {
		currentCart().setFootNotes(footnotes);
	}
	
	public void setDpvFootNotes(String footnotes) {
		currentCart().setDpvFootNotes(footnotes);
	}
	
	public void setDevMatchMode(String match) {
		currentCart().setDevMatchMode(match);
	}
	
	public void setCrrectionsMode(int mode) {
		currentCart().setCrrectionsMode(mode);
	}
	
	public void addAdditionaAddressLog(String aLog) {
		currentCart().addAdditionaAddressLog(aLog);
	}
	
	public String getFirstNotNullPromoCode() {
		return currentCart().getFirstNotNullPromoCode();
	}
	
	public boolean copyOrder( ) {
		return currentCart().copyOrder();
	}
	
	public void setAppsFlyerData(JSONObject data) {
		currentCart().setAppsFlyerData(data);
	}
	
	private String pendingValue = "";
	
	/**
	 * Read once, when the singleton is built, and not refreshed from Account afterwards unless a
	 * caller reassigns it.
	 */
	public boolean rememberSwitch	= Account.getRememberSwitchValue();	
	
	/**
	 * Holds records in insertion order, apart from in-place replacement by addOrderInfo. Callers
	 * get this same instance from getOrderInfoList, not a copy.
	 */
	protected LinkedList<OrderInfo> orderInfoList = new LinkedList<OrderManager.OrderInfo>();
	
	private int premadeBookCount = 0;
	
	public LinkedList<OrderInfo> getOrderInfoList() {
		return orderInfoList;
	}
	
	/**
	 * Chooses the id to match by record kind. The holiday-card flag is checked first, then
	 * self-inking stamp, and otherwise the cart summary is used. A record whose id is missing is
	 * dropped silently, with nothing saved. If a record with the same id exists, it is replaced at
	 * the same index. For example, with [A, B, C] and a new B', B is removed to give [A, C], then
	 * B' is inserted at index 1 to give [A, B', C]. A new id is appended at the end.
	 */
	public void addOrderInfo(OrderInfo orderInfo) {
		int position = -1;
		if (orderInfo.isHolidayCard()) {
			MDHolidayCardSummary summary = orderInfo.getHolidayCardSummary();
			if (summary == null || summary.orderID == null) {
				return;
			}
			// Each existing entry's holiday-card summary is compared whatever that entry's own
			// kind flag says. Only the first match is replaced, because the loop breaks right
			// after the removal.
			for (int i = 0; i < orderInfoList.size(); i++) {
				OrderInfo order = orderInfoList.get(i);
				MDHolidayCardSummary os = order.getHolidayCardSummary();
				if (os != null && os.orderID != null && os.orderID.equals(summary.orderID)) {
					orderInfoList.remove(order);
					position = i;
					break;
				}
			}
		} else if (orderInfo.isSelfInkingStamp()) {
			PayOrderInfo summary = orderInfo.getInkStampSummary();
			if (summary == null || summary.orderId == null) {
				return;
			}
			for (int i = 0; i < orderInfoList.size(); i++) {
				OrderInfo order = orderInfoList.get(i);
				PayOrderInfo os = order.getInkStampSummary();
				if (os != null && os.orderId != null && os.orderId.equals(summary.orderId)) {
					orderInfoList.remove(order);
					position = i;
					break;
				}
			}
		}else {
			CartSummary summary = orderInfo.getOrderinfo();
			if (summary == null || summary.orderId == null) {
				return;
			}
			for (int i = 0; i < orderInfoList.size(); i++) {
				OrderInfo order = orderInfoList.get(i);
				CartSummary os = order.getOrderinfo();
				if (os != null && os.orderId != null && os.orderId.equals(summary.orderId)) {
					orderInfoList.remove(order);
					position = i;
					break;
				}
			}
		}
		
		
		// A match leaves position at most equal to the shrunken size, so it is always a valid
		// insert index. The -1 of "no match" falls through to an append.
		if (position >= 0 && position <= orderInfoList.size()) {
			orderInfoList.add(position, orderInfo);
		} else {
			orderInfoList.add(orderInfo);
		}
		//获取最新的orderId
		if (orderInfo.getOrderinfo() != null && !TextUtils.isEmpty(orderInfo.getOrderinfo().orderId)) {
			SecurePreferenceManager.instance().putString("user_latest_order_id", orderInfo.getOrderinfo().orderId);
		}
		
		// The entire list is rewritten on every add, so the file mirrors the in-memory list after
		// each call.
		ObjectFileStore.saveSerializableObjectToFile(orderInfoList, "order_list");

	}
	
	/**
	 * On success, the in-memory list is swapped for the file's contents, and that same object is
	 * returned. If nothing is read or an exception occurs, null is returned and the current list
	 * stays as it was.
	 */
	public LinkedList<OrderInfo> restoreOrderListFromCache() {
		try {
			Serializable object = ObjectFileStore.readSerializableObjectFromFile("order_list");
			if (object != null) {
				// This cast is unchecked, so a file holding some other Serializable would fail
				// later, where elements are read, rather than here.
				orderInfoList = ((LinkedList<OrderInfo>)object);
				return (LinkedList<OrderInfo>) object;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Removes at most one entry, the first holiday-card record. The break is required because the
	 * for-each iterator would throw ConcurrentModificationException on its next step after a
	 * structural removal. This change is made in memory only and is not written to "order_list".
	 */
	public LinkedList<OrderInfo> filterHolidayCardOrder(){
		if (orderInfoList == null) {
			return null;
		}
		for(OrderInfo orderInfo : orderInfoList){
			if(orderInfo.isHolidayCard()){
				orderInfoList.remove(orderInfo);
				break;
			}
		}
		return orderInfoList;
	}
	
	/**
	 * The list object is emptied in place, so references already handed out by getOrderInfoList
	 * see the empty list too.
	 */
	public void clearCachedOrderInfo(){
		orderInfoList.clear();
		ObjectFileStore.deleteFile("order_list");
	}
	
	/**
	 * Recounts from zero on each call by looking up each photo-book cart item's book by id and
	 * counting those marked premade. The field keeps the latest count.
	 */
	public int getPremadeBookNum(){
		premadeBookCount = 0;
		List<PBCart.BookItem> bookList=getPBCart().getBookItemList();
		for(PBCart.BookItem book:bookList){
			if(PhotoBookManager.getInstance().getPhotoBook(book.getBookId())
					.isPremadeBook()){
				premadeBookCount++;
			}
		}
		return premadeBookCount;
	}
	
	
	/**
	 * One placed order, serialized into "order_list" together with the list. For that reason, the
	 * summary types it holds take part in Java serialization. The two flags choose which summary
	 * addOrderInfo matches on, and holiday card takes precedence over stamp when both are set.
	 */
	public static class OrderInfo implements Serializable{
		private CartSummary orderinfo;
		private String result=null;
		private String paymethod=null;
		private boolean holidayCard = false;
		private MDHolidayCardSummary holidayCardSummary;
		private boolean selfInkingStamp = false;
		private PayOrderInfo inkStampSummary;
		public OrderInfo(){
			holidayCard = false;
		}
		
		public String getPaymethod() {
			return paymethod;
		}
		public void setPaymethod(String paymethod) {
			this.paymethod = paymethod;
		}
		public String getResult() {
			return result;
		}
		public void setResult(String result) {
			this.result = result;
		}
		public CartSummary getOrderinfo() {
			return orderinfo;
		}
		public void setOrderinfo(CartSummary orderinfo) {
			this.orderinfo = orderinfo;
		}
		public boolean isHolidayCard() {
			return holidayCard;
		}
		public void setHolidayCard(boolean isHolidayCard) {
			this.holidayCard = isHolidayCard;
		}
		
		public MDHolidayCardSummary getHolidayCardSummary(){
			return holidayCardSummary;
		}
		public void setHolidayCardSummary(MDHolidayCardSummary holidayCardSummary){
			this.holidayCardSummary = holidayCardSummary;
		}
		
		public boolean isSelfInkingStamp() {
			return selfInkingStamp;
		}
		public void setSelfInkingStamp(boolean selfInkingStamp) {
			this.selfInkingStamp = selfInkingStamp;
		}
		
		public void setInkStampSummary(PayOrderInfo orderSummary){
			this.inkStampSummary = orderSummary;
		}
		
		public PayOrderInfo getInkStampSummary(){
			return inkStampSummary;
		}
		
	}
}
