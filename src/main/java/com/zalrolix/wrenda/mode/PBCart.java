/*
 * Keeps the print-order cart as a process-wide singleton whose per-book entries (print type,
 * quantity, pre-upgrade size and count, upsell codes and choices) live in an insertion-ordered map
 * keyed by book id. Each mutator writes the whole map back to a private preferences file as a set
 * of JSON strings. restoreBookItems reloads that set when the singleton is first built, and falls
 * back to migrating per-book ".bki" files from the cache folder when the key is absent. At
 * checkout, toJSONFilePath merges the entries with their photo books, promo codes, shipping data,
 * A/B variations and per-source photo counts into one JSON document, gzips it to a temp file and
 * returns the path. The cart id lives in secure preferences, and refreshCartGUID also wipes data
 * tied to the old id.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.gcm.CampaignSource;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayLogger;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PBCart extends BaseCart{
	/**
	 * Joined with the item cache path and the cart GUID, this names the folder of ".bki" files
	 * that migrateBookItemsFromFiles reads and clearPersistentBookItems empties.
	 */
	public static String bookItemsDir = "/BookItems/";
	
	/**
	 * Sent as "cartVersion" in the checkout JSON built by toJSONFilePath.
	 */
	public static String cartVersion = "4.0";
	
	/**
	 * Insertion order matters: getBookItemList returns entries in this order, and that position
	 * becomes each book's "index" in the checkout JSON. Entries restored from preferences arrive
	 * in the stored set's iteration order instead.
	 */
	protected LinkedHashMap<String, BookItem> bookItems = new LinkedHashMap<String, BookItem>();

	/**
	 * Created lazily by getInstance and reset to null by clear(), so the next getInstance builds a
	 * fresh cart that reloads from preferences.
	 */
	private static PBCart instance = null;
	
	/**
	 * Preference key under which saveAllBookItems stores the string set, one JSON string per
	 * BookItem.
	 */
	private static String bookItemsKey = "book_item";
	
	/**
	 * Keys for snapshots of the cart written by saveLastBookItemsFor... and read back by
	 * loadLastBookItemsFor...; clear(OrderConfirm_Done) removes both.
	 */
	private static String lastNormalBookItemsKey = "last_normal_book_item";
	private static String lastUpsellBookItemsKey = "last_upsell_book_item";
	
	/**
	 * Chooses how much clear(OrderClearType) resets. Default only clears the cart. Both confirm
	 * types also reset order and upsell state, and only OrderConfirm_Done drops the saved
	 * snapshots.
	 */
	public static enum OrderClearType {
		Default,
		OrderConfirm_Done,
		SelfService_OrderConfirm_Done
	}
	
	//////////////////////////Private Variables///////////////////////////
	private boolean normalCart = true;
	
	/**
	 * Each inner list is a group of related book ids built by addBookRelationShip and can hold
	 * more than two ids. It is kept in memory only and is not saved with the book items.
	 */
	protected ArrayList<ArrayList<String>> bookRelationships = new ArrayList<ArrayList<String>>();
	
	/**
	 * Name of the private preferences file that holds the book items and their snapshots.
	 */
	private String prefsName = "book_item_info";
	
	
	/**
	 * Purchase step persisted under "MarketCollect_ScreenIndex"; INDEX_INVALID means none is
	 * recorded, and refreshCartGUID resets it.
	 */
	AnalyticsTracker.PurchaseStep marketCollectScreen = AnalyticsTracker.PurchaseStep.INDEX_INVALID;
	
	
	public static String promoCodeKey = "orderpromocode"; //key used to store the last used promo code pre-checkout
	
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddhhmmss", Locale.getDefault());
	
	/**
	 * Synchronized on the class, so two threads calling it first don't both build and restore a
	 * cart. When SelfServiceCart.INSTANCE exists and reports self-service mode, that object is
	 * returned instead of the normal singleton.
	 */
	public static synchronized PBCart getInstance() {
		if (SelfServiceCart.INSTANCE != null && SelfServiceCart.INSTANCE.isSelfService()) {
			return SelfServiceCart.INSTANCE;
		}
		if(instance == null) {
			createInstance();
		}
		return instance;
	}
	
	/**
	 * instance is assigned before restoreBookItems runs. The migration path calls
	 * PBCart.getInstance() again on the same thread; without the assignment, that call would
	 * re-enter createInstance and build a second cart.
	 */
	private static void createInstance() {
		if(instance == null) {
			instance = new PBCart();
			instance.restoreBookItems();
		}
	}
	
	/**
	 * One cart line per photo book. It is serialized three ways: JSON for preferences
	 * (toJSONObject/fromJSONObject), Parcel, and Java serialization. A new field must be added to
	 * each path to survive all three.
	 */
	public static class BookItem implements Parcelable, Serializable {
		/**
		 * Values for the type field; this file only stores them through setType and round-trips
		 * them.
		 */
		public static int TYPE_NONE = 0;
		public static int TYPE_BASIC = 1;
		public static int TYPE_ADVANCED = 2;
		public static int TYPE_PREMIUM = 3;
		
		private String bookId;
		
		private PhotoBook.PrintType printType;
		
		/**
		 * Size and count the book had before an upgrade upsell; toJSONFilePath sends them under
		 * "upgrade" for the hard-cover upgrade products.
		 */
		private PhotoBook.PrintType printTypeBeforeUpgrade;
		
		private int quantity;
		
		private int quantityBeforeUpgrade;
		
		private String previewUrl;
		
		private int type;
		
		/**
		 * Upsell codes, trimmed and de-duplicated, in the order they were added.
		 */
		private ArrayList<String> upsellings = new ArrayList<String>();
		
		/**
		 * Upsell code mapped to the value passed to putUpsellingResult.
		 */
		private HashMap<String, Boolean> upsellingResults = new HashMap<String, Boolean>();
		
		/**
		 * Upsell code mapped to a flag map whose keys are "selected", "selectable", "disabled" and
		 * "modified".
		 */
		private HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<String, HashMap<String, Boolean>>();
		
		/**
		 * Used by restore and migration as an empty shell that fromJSONObject then fills.
		 */
		public BookItem() {
		}
		
		/**
		 * Omits printType, printTypeBeforeUpgrade, previewUrl and empty collections, so
		 * fromJSONObject falls back to its defaults for them. On JSONException it returns null,
		 * and the caller's toString() then throws inside saveAllBookItems' try block, making that
		 * save return false.
		 */
		private org.json.JSONObject toJSONObject() {
			org.json.JSONObject json = new org.json.JSONObject();
			try {
				json.put("bookId", bookId);
				// Enums are written as their getValue() strings and read back with
				// PrintType.fromString; the Parcel path uses ordinals instead.
				if (printType != null) {
					json.put("printType", printType.getValue());
				}
				json.put("quantity", quantity);
				if (printTypeBeforeUpgrade != null) {
					json.put("printTypeBeforeUpgrade", printTypeBeforeUpgrade.getValue());
				}
				json.put("quantityBeforeUpgrade", quantityBeforeUpgrade);
				if (previewUrl != null) {
					json.put("previewUrl", previewUrl);
				}
				json.put("type", type);
				if (upsellings != null && upsellings.size() > 0) {
					org.json.JSONArray upsellArray = new org.json.JSONArray();
					for (int i = 0; i < upsellings.size(); i++) {
						upsellArray.put(upsellings.get(i));
					}
					json.put("upsellings", upsellArray);
				}
				if (upsellingResults != null && upsellingResults.size() > 0) {
					org.json.JSONObject jsonObj = new org.json.JSONObject();
					for (String key : upsellingResults.keySet()) {
						Boolean value = upsellingResults.get(key);
						jsonObj.put(key, value.booleanValue());
					}
					json.put("upselling_results", jsonObj);
				}
				
				// Nested form, e.g. {"upgrade_giftbox":{"selected":true,"modified":true}}, one
				// inner object per upsell code holding whichever flags that code has.
				if (upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
					Iterator<String> ir = upsellingFinalResults.keySet().iterator();
					String key = "";
					org.json.JSONObject jsonUpsell = new org.json.JSONObject();
					while (ir.hasNext()) {
						key = ir.next();
						
						HashMap<String, Boolean> resultTemp = upsellingFinalResults.get(key);
						Iterator<String> ir1 = resultTemp.keySet().iterator();
						org.json.JSONObject json1 = new org.json.JSONObject();
						while (ir1.hasNext()) {
							String valueKey = ir1.next();
							
							Boolean value = resultTemp.get(valueKey);
							json1.put(valueKey, value.booleanValue());
						}
						jsonUpsell.put(key, json1);
					}
					json.put("upselling_final_result", jsonUpsell);
				}

				return json;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Fills this instance and returns it, so callers can chain new
		 * BookItem().fromJSONObject(json). Missing keys take org.json defaults: bookId null,
		 * quantities and type 0, and previewUrl an empty string.
		 */
		private BookItem fromJSONObject(org.json.JSONObject json) {
			bookId = json.optString("bookId", null);
			printType = PhotoBook.PrintType.fromString(json.optString("printType"));
			quantity = json.optInt("quantity");
			// The has() check leaves printTypeBeforeUpgrade null when toJSONObject skipped it
			// because it was null.
			if (json.has("printTypeBeforeUpgrade")) {
				printTypeBeforeUpgrade = PhotoBook.PrintType.fromString(json.optString("printTypeBeforeUpgrade"));
			}
			quantityBeforeUpgrade = json.optInt("quantityBeforeUpgrade");
			previewUrl = json.optString("previewUrl");
			type = json.optInt("type");
			
			// Cleared first so a reused item drops old codes. Entries are trimmed, blanks skipped
			// and duplicates dropped, the same rules putUpsellingData applies.
			upsellings.clear();
			org.json.JSONArray upsellArray = json.optJSONArray("upsellings");
			if (upsellArray != null){
				for (int i = 0; i < upsellArray.length(); i++) {
					String curStr = upsellArray.optString(i).trim();
					
					if (!TextUtils.isEmpty(curStr)){
						if (!upsellings.contains(curStr)) {
							upsellings.add(curStr);
						}
					}
				}
			}
			
			// putUpsellingResult also writes a matching final-result entry with modified=true. The
			// final results are therefore cleared after this loop and reloaded from the saved
			// data, replacing those generated entries with the stored flags.
			clearUpsellingResult();
			org.json.JSONObject upsellResult = json.optJSONObject("upselling_results");
			if (upsellResult != null) {
				Iterator<String> ir = upsellResult.keys();
				while (ir.hasNext()) {
					String temp = ir.next();
					putUpsellingResult(temp, upsellResult.optBoolean(temp));
				}
			}
			
			clearUpsellingFinalResult();
			org.json.JSONObject upsellFinalResult = json.optJSONObject("upselling_final_result");
			if (upsellFinalResult != null) {
				Iterator<String> ir = upsellFinalResult.keys();
				String key = "";
				while (ir.hasNext()) {
					key = ir.next();
					
					// Flags missing from the stored object read as false through optBoolean.
					org.json.JSONObject temp = upsellFinalResult.optJSONObject(key);
					putUpsellingFinalResult(key,
							temp.optBoolean("selected"), 
							temp.optBoolean("selectable"), 
							temp.optBoolean("disabled"),
							temp.optBoolean("modified"));
				}
			}

			return this;
		}
		
		/** Constructor to use when re-constructing object from a parcel **/
		protected BookItem(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them; -1 stands for a null
			// enum. Reordering either method breaks the other.
			this.bookId = in.readString();
			int tmpPrintType = in.readInt();
	        // Decoded by ordinal, so the parcel is read against the enum order of the code that
	        // reads it.
	        this.printType = tmpPrintType == -1 ? null : PhotoBook.PrintType.values()[tmpPrintType];
	        this.quantity = in.readInt();
	        this.previewUrl = in.readString();
	        this.type = in.readInt();
	        this.upsellings = (ArrayList<String>) in.readSerializable();
	        
	        int tmpPrintTypeBeforeUpgrade = in.readInt();
	        this.printTypeBeforeUpgrade = tmpPrintTypeBeforeUpgrade == -1 ? null : PhotoBook.PrintType.values()[tmpPrintTypeBeforeUpgrade];
	        this.quantityBeforeUpgrade = in.readInt();
	        this.upsellingResults = (HashMap<String, Boolean>) in.readSerializable();
	        this.upsellingFinalResults = (HashMap<String, HashMap<String, Boolean>>) in.readSerializable();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order: bookId, printType ordinal, quantity, previewUrl, type, upsellings,
			// pre-upgrade type and quantity, then both result maps. The Parcel constructor reads
			// in this same order.
			dest.writeString(this.bookId);
	        dest.writeInt(this.printType == null ? -1 : this.printType.ordinal());
	        dest.writeInt(this.quantity);
	        dest.writeString(this.previewUrl);
	        dest.writeInt(this.type);
	        dest.writeSerializable(this.upsellings);
	        dest.writeInt(this.printTypeBeforeUpgrade == null ? -1 : this.printTypeBeforeUpgrade.ordinal());
	        dest.writeInt(this.quantityBeforeUpgrade);
	        dest.writeSerializable(this.upsellingResults);
	        dest.writeSerializable(this.upsellingFinalResults);
		}
		
		/**
		 * Required by Parcelable to rebuild items through the Parcel constructor.
		 */
		public static final Parcelable.Creator<BookItem> CREATOR = new Parcelable.Creator<BookItem>() {
	        @Override
	        public BookItem createFromParcel(Parcel source) {
	            return new BookItem(source);
	        }

	        @Override
	        public BookItem[] newArray(int size) {
	            return new BookItem[size];
	        }
	    };
	    
	    /**
	     * An item with no print type counts as not square.
	     */
	    public boolean isSquare() {
	    	return (printType != null && printType.isSquare());
	    }
	    
	    ///////////////////////////////Public Methods///////////////////////////
		public PrintType getPrintType() {
			return printType;
		}
		
		public void setPrintType(PrintType printType) {
			this.printType = printType;
		}
		
		public String getBookId() {
			return bookId;
		}
		
		public void setBookId(String bookId) {
			this.bookId = bookId;
		}
		
		public int getQuantity() {
			return quantity;
		}
		
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
		
		public PrintType getPrintType_beforeUpgrade() {
			return printTypeBeforeUpgrade;
		}
		public void setPrintType_beforeUpgrade(PrintType printType) {
			this.printTypeBeforeUpgrade = printType;
		}
		
		public int getQuantity_beforeUpgrade() {
			return quantityBeforeUpgrade;
		}
		
		public void setQuantity_beforeUpgrade(int quantity) {
			this.quantityBeforeUpgrade = quantity;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		/**
		 * Trimmed before the duplicate check, so " a " and "a" count as one code. The list is
		 * recreated if it is null.
		 */
		public void putUpsellingData(String data){
			if (upsellings == null) {
				upsellings = new ArrayList<String>();
			}
			
			data = data.trim();
			if (!upsellings.contains(data)) {
				upsellings.add(data);
			}
		}
		
		/**
		 * Not trimmed, unlike putUpsellingData, so only an exact match is removed.
		 */
		public void removeUpsellingData(String data){
			if (upsellings != null) {
				upsellings.remove(data);
			}
		}
		
		public ArrayList<String> getUpsellingData(){
			return upsellings;
		}

		/**
		 * Case-insensitive match against a fixed code. putUpsellingData already trimmed the stored
		 * entries.
		 */
		public boolean hasGiftBoxUpsell() {
			if (upsellings != null) {
				for (String currentUpsell : upsellings) {
					if (currentUpsell.equalsIgnoreCase("upgrade_giftbox")) {
						return true;
					}
				}
			}
			return false;
		}
		
		public boolean hasMatteCoverUpsell() {
			if (upsellings != null) {
				for (String currentUpsell : upsellings) {
					if (currentUpsell.equalsIgnoreCase("upgrade_g2m")) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean hasLayflatPagesUpsell() {
			if (upsellings != null) {
				for (String currentUpsell : upsellings) {
					if (currentUpsell.equalsIgnoreCase("upgrade_sh2sf")) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean hasHighGlossyPagesUpsell() {
			if (upsellings != null) {
				for (String currentUpsell : upsellings) {
					if (currentUpsell.equalsIgnoreCase("upgrade_uvpage")) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Stores the result and marks the matching final result as modified and selected.
		 */
		public void putUpsellingResult(String type, boolean value){
			// The key is trimmed. On an existing final-result entry, only "modified" and
			// "selected" change, so its "selectable" and "disabled" stay. A new entry gets just
			// those two keys. Example: (" upgrade_giftbox ", true) stores "upgrade_giftbox"→true
			// and final {"modified":true,"selected":true}.
			type = type.trim();
			this.upsellingResults.put(type, value);
			
			if (this.upsellingFinalResults != null) {
				HashMap<String, Boolean> finalResult = this.upsellingFinalResults.get(type);
				if (finalResult != null) {
					finalResult.put("modified", true);
					finalResult.put("selected", value);
					
				} else {
					finalResult = new HashMap<String, Boolean>();
					finalResult.put("modified", true);
					finalResult.put("selected", value);
					
					this.upsellingFinalResults.put(type, finalResult);
				}
			}
		}
		
		public void clearUpsellingResult(){
			if (this.upsellingResults != null) {
				this.upsellingResults.clear();
			}
		}
		
		public HashMap<String, Boolean> getUpsellingResult(){
			return this.upsellingResults;
		}
		
		/**
		 * Replaces the whole flag map for the trimmed code rather than merging, so flags set
		 * earlier by putUpsellingResult are overwritten.
		 */
		public void putUpsellingFinalResult(String pdType,
				boolean isSelected, 
				boolean isSelectable, 
				boolean isDisabled,
				boolean isModified)
		{
			pdType = pdType.trim();
			HashMap<String, Boolean> upsellResult = new HashMap<String, Boolean>();
			upsellResult.put("selected", isSelected);
			upsellResult.put("selectable", isSelectable);
			upsellResult.put("disabled", isDisabled);
			upsellResult.put("modified", isModified);
			this.upsellingFinalResults.put(pdType, upsellResult);
		}
		
		public void clearUpsellingFinalResult(){
			if (this.upsellingFinalResults != null) {
				this.upsellingFinalResults.clear();
			}
		}
		
		public HashMap<String, HashMap<String, Boolean>> getUpsellingFinalResult(){
			return this.upsellingFinalResults;
		}
		///////////////////////////////Public Methods///////////////////////////
	}
	
	//Constructor
	protected PBCart() {
		// The shipping address is loaded here, and restoreCartGUID loads it again when a stored
		// cart id exists.
		restoreShippingAddress();
		
		// Every space is stripped from the app version string, e.g. "x y" becomes "xy"; the result
		// is sent as "clientVersion".
		String newVersion = CommonUtils.getAppFullVersion(PurpleRainApp.getLastInstance());
		if (!TextUtils.isEmpty (newVersion)){
			int index = newVersion.indexOf (" ");
			if (index >= 0) {
				newVersion = newVersion.replace (" ", "");
			}
		}
		version = newVersion;
		
		// "-1" is the default that means no stored cart id, so the new-cart reason is logged
		// before restoreCartGUID generates one.
		if (SecurePreferenceManager.instance().getString("CartGUID", "-1").equals("-1")) {
			// the first time to create the cartid
			AnalyticsTracker.getInstance().saveCartChangedParams("Null", AnalyticsTracker.CartChangeReason.REASON_NEW_CART);
		}
		
		restoreCartGUID();
		restoreMarketCollectScreen();
	}
	
	/**
	 * Rebuilds the step from its persisted getValue() string; an absent or empty value resets it
	 * to INDEX_INVALID.
	 */
	public void restoreMarketCollectScreen() {
		String screenIndex = SecurePreferenceManager.instance().getString("MarketCollect_ScreenIndex", null);
		if (!TextUtils.isEmpty(screenIndex))
		{
			marketCollectScreen = AnalyticsTracker.PurchaseStep.fromString(screenIndex);
		}
		else
		{
			marketCollectScreen = AnalyticsTracker.PurchaseStep.INDEX_INVALID;
		}
	}
	
	/**
	 * Reuses a stored id and reloads the data saved under it; otherwise it generates a new id
	 * through refreshCartGUID.
	 */
	public void restoreCartGUID() {
		String oldGuid = SecurePreferenceManager.instance().getString("CartGUID", "-1");
		if (oldGuid.equals("-1")) {
			refreshCartGUID();
			
		} else {
			guid = oldGuid;
			
			restoreShippingAddress();
			restoreAddressLogs();
			restoreAppsFlyerData();
		}
	}
	
	/**
	 * The new id is an uppercase random UUID, persisted at once. Shipping address, address logs,
	 * clearAppsFlyerData data and the market-collect step are dropped with the old id. Book items
	 * are not touched here.
	 */
	public void refreshCartGUID() {
		guid = UUID.randomUUID().toString().toUpperCase();
		SecurePreferenceManager.instance().putString("CartGUID", guid);
		
		removePersistentShippingAddress();
		removeAddressLogs();
		clearAppsFlyerData();
		AnalyticsTracker.getInstance().trackCartIDChangedReason();
		clearMarketCollectScreen();
	}

	//Methods
	public void clearPersistCartGUID() {
		SecurePreferenceManager.instance().remove("CartGUID");
	}
	
	/**
	 * Returns a new list so callers can change the cart while iterating; the BookItem objects in
	 * it are the cart's own, not copies.
	 */
	public List<BookItem> getBookItemList() {
		ArrayList<BookItem> list = new ArrayList<BookItem>(); 
		list.addAll(bookItems.values());
		return list;
	}
	
	public int getBookCount() {
		return bookItems.size();
	}
	
	public BookItem getBookItem(String bookId) {
		return bookItems.get(bookId);
	}
	
	public PhotoBook getPhotoBook(String bookId) {
		return PhotoBookManager.getInstance().getPhotoBook(bookId);
	}
	
	/**
	 * A copy of the keys, which lets checkPhotoBookIsNull delete entries while looping over it.
	 */
	public List<String> getBookIds() {
		ArrayList<String> list = new ArrayList<String>(); 
		list.addAll(bookItems.keySet());
		return list;
	}
	
	// drops book items whose photo book no longer exists
	public int checkPhotoBookIsNull() {
		// Each deletion rewrites preferences. The return value is the count left after the drops.
		List<String> bookids = getBookIds();
		for (String bookid : bookids){
			PhotoBook photobook = getPhotoBook(bookid);
			if (photobook == null)
				deletePhotoBook(bookid);
		}
 		return getBookCount();
	}
	
	/**
	 * Returns the photo book of the first entry in map order, or null when the cart is empty.
	 */
	public PhotoBook getFirstPhotoBook(boolean removePhotoBook) {
		List<BookItem> bookItems = getBookItemList();
		if (bookItems.size() > 0) {
			return getPhotoBook(bookItems.get(0).bookId);
		}
		return null;
	}

	/**
	 * The new entry carries only the book id and is not saved here; the calling setters save it.
	 */
	private BookItem getOrCreateBookItem(String bookId) {
		if (bookItems.containsKey(bookId)) {
			return bookItems.get(bookId);
		}
		
		BookItem item = new BookItem();
		item.setBookId(bookId);
		this.bookItems.put(bookId, item);
		return item;
	}
	
	/**
	 * Creates the entry if needed, then rewrites every item to preferences, so each call costs one
	 * full save.
	 */
	public void setPhotoBookSizeAndCount_BeforeUpgrade(String bookId, PrintType printType, int quantity) {
		BookItem item = null;
		if (bookItems.containsKey(bookId)) {
			item = bookItems.get(bookId);
			
		} else {
			item = getOrCreateBookItem(bookId);
		}
		
		item.setPrintType_beforeUpgrade(printType);
		item.setQuantity_beforeUpgrade(quantity);
		
		saveAllBookItems();
	}
	
	public void setPhotoBookSizeAndCount(String bookId, PrintType printType, int quantity) {
		BookItem item = null;
		if (bookItems.containsKey(bookId)) {
			item = bookItems.get(bookId);
			
		} else {
			item = getOrCreateBookItem(bookId);
		}
		
		item.setPrintType(printType);
		item.setQuantity(quantity);
		
		saveAllBookItems();
	}
	
	/**
	 * An unknown book id ends in a NullPointerException, because throwing null raises one. The
	 * same holds for the three upsell setters below.
	 */
	public void addPhotoBookUpsellingData(String bookId, String data) {
		if (this.bookItems.containsKey(bookId)) {
			BookItem item = this.bookItems.get(bookId);
			item.putUpsellingData(data);
			saveAllBookItems();
		} else {
			throw null;
		}
	}
	
	public void removePhotoBookUpsellingData(String bookId, String data) {
		if (this.bookItems.containsKey(bookId)) {
			BookItem item = this.bookItems.get(bookId);
			item.removeUpsellingData(data);
			saveAllBookItems();
		} else {
			throw null;
		}
	}
	
	/**
	 * Goes through putUpsellingResult, so the book's final result for that code is updated as well
	 * before saving.
	 */
	public void setPhotoBookUpsellingResult(String bookId, String type, boolean value) {
		if (this.bookItems.containsKey(bookId)) {
			BookItem item = this.bookItems.get(bookId);
			
			item.putUpsellingResult(type, value);
			
			saveAllBookItems();
		} else {
			throw null;
		}
	}
	
	/**
	 * Replaces the code's whole flag map on the item and saves.
	 */
	public void setPhotoBookUpsellingFinalResult(String bookId, 
			String pdType,
			boolean isSelected, 
			boolean isSelectable, 
			boolean isDisabled,
			boolean isModified)
	{
		if (this.bookItems.containsKey(bookId)) {
			BookItem item = this.bookItems.get(bookId);
			
			item.putUpsellingFinalResult(pdType, isSelected, isSelectable, isDisabled, isModified);
			
			saveAllBookItems();
		} else {
			throw null;
		}
	}
	
	/**
	 * Unlike the setters above, an unknown book id is ignored silently.
	 */
	public void clearPhotoBookUpsellingFinalResult(String bookId)
	{
		if (this.bookItems.containsKey(bookId)) {
			BookItem item = this.bookItems.get(bookId);
			
			item.clearUpsellingFinalResult();
			
			saveAllBookItems();
		}
	}
	
	/**
	 * Adds the missing id to every group that holds either id, and makes a new group only when no
	 * group matched. Example: [[A,B]] with (C,B) gives [[A,B,C]]; then (D,E) adds [D,E]. If src
	 * and des sit in different groups, each group gains the other id but the groups stay separate.
	 */
	public void addBookRelationShip(String srcBookId, String desBookId){
		boolean added = false;
		for (ArrayList<String> bookPair : bookRelationships){
			if (bookPair != null && desBookId != null && bookPair.contains(desBookId)){
				if (srcBookId != null && !bookPair.contains(srcBookId)) {
					bookPair.add(srcBookId);
				}
			} else {
				if (bookPair == null || srcBookId == null || !bookPair.contains(srcBookId)) {
					continue;
				}
				if (desBookId != null && !bookPair.contains(desBookId)) {
					bookPair.add(desBookId);
				}
			}
			
			added = true;
		}
		
		if (!added) {
			ArrayList<String> bookPair = new ArrayList<String>();
			if (srcBookId != null && !bookPair.contains(srcBookId)) {
				bookPair.add(srcBookId);
			}
			if (desBookId != null && !bookPair.contains(desBookId)) {
				bookPair.add(desBookId);
			}
			this.bookRelationships.add(bookPair);
		}
	}
	
	/**
	 * Removes the id from every group. Emptied groups stay in the list and later calls skip them.
	 */
	public void removeBookRelationship(String srcBookId){
		if (this.bookRelationships == null || this.bookRelationships.isEmpty()) {
			return ;
		}
		for (ArrayList<String> bookPair : this.bookRelationships){
			if (bookPair == null || bookPair.isEmpty()) {
				continue;
			}
			if (bookPair.contains(srcBookId)) {
				bookPair.remove(srcBookId);
			}
		}
	}
	
	/**
	 * Returns the first id, in group order, whose cart entry has exactly desSize; that can be
	 * srcBookId itself. Ids without a cart entry are skipped, and null means no match.
	 */
	public String findExistRelatedBook(String srcBookId, PrintType desSize){
		for (ArrayList<String> bookPair : bookRelationships){
			if (bookPair.contains(srcBookId)) {
				for (String bookId : bookPair) {
					BookItem item = getBookItem(bookId);
					if (item != null && item.getPrintType() == desSize) {
						return bookId;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes only the cart entry; relationship groups and the photo book itself are left as they
	 * are.
	 */
	public void deletePhotoBook(String bookId) {
		if (bookItems.containsKey(bookId)) {
			bookItems.remove(bookId);
			saveAllBookItems();
		}
	}
	
	public boolean hasPhotoBook(String bookId) {
		return bookItems.containsKey(bookId);
	}
	
	@Override
	public List<PhotoItem> getAllPhotoItems() {
		ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		Set<String> keys = bookItems.keySet();
		for (String key : keys) {
			PhotoBook book = getPhotoBook(key);
			
			if (book != null) {
				List<PhotoItem> itemPerBook = book.getAllUsedPhotoItems();
				items.addAll(itemPerBook);
			}
		}
		return items;
	}

	/**
	 * Returns true only when the cart holds at least one id and every book found reports its
	 * uploads done. Ids with no book are passed over. An empty cart or any exception gives false.
	 */
	@Override
	public boolean isUploadAllDone(){
		synchronized (this)
		{
			try
			{
				Set<String> bookIds = bookItems.keySet();
				
				// Stays true only when the loop never runs, which separates an empty cart from one
				// whose books are all done.
				boolean empty_ids = true;
				Iterator<String> bookIdsIterator = bookIds.iterator();
				while (bookIdsIterator.hasNext()) {
					empty_ids = false;
					String key = bookIdsIterator.next();
					PhotoBook book = getPhotoBook(key);
					
					if (book != null){
						if (!book.isUploadAllDone())
							return false;
						
						List<PhotoItem> items = book.getAllUsedPhotoItems();
						if (items != null){
							int photoItemsCount = items.size();
						}
					}
				}
				
				if (!empty_ids){
					return true;
				}
			}
			catch (Exception e)
			{
				PhotoBookLogger.error(e.toString());
			}
			
			return false;
		}
	}
	
	/**
	 * Persists the flag under "GiftBoxSCUView"; nothing in this class reads it back.
	 */
	public void putGiftBoxSCUShown(boolean value) {
		SecurePreferenceManager.instance().putBoolean("GiftBoxSCUView", value);
	}
	
	@Override
	protected boolean copyOrder(){
		// Marks the cart as a reorder; only setNormalCart changes this flag back, and a freshly
		// built cart starts as normal.
		setNormalCart(false);
		try 
		{
			// Loops over a copy while the map is changed. Each entry is removed and re-added under
			// its copy's UUID in list order, so the original order survives. The BookItem object
			// itself keeps its settings.
			List<PBCart.BookItem> bookItemList = this.getBookItemList();
			int count = bookItemList.size();
			
			for (int i = 0; i < count; i++)
			{
				BookItem bookItem = bookItemList.get(i);
				String bookId = bookItem.getBookId();
				
				PhotoBook newPhotoBook = PhotoBookManager.getInstance().
						copyPhotoBookFromOrder(bookId, true);
				
				this.bookItems.remove(bookId);
				
				bookItem.setBookId(newPhotoBook.getUUID());
				
				newPhotoBook.setReorderBook(true);
				
				this.bookItems.put(newPhotoBook.getUUID(), bookItem);
			}
			
			// The cart id and promo codes are reset only after the re-keyed items are saved. If
			// anything throws first, false is returned and entries already re-keyed stay that way
			// in memory.
			if (this.saveAllBookItems())
			{
				// Goes through getInstance(), which yields the self-service cart when that mode is
				// active rather than necessarily this object.
				PBCart.getInstance().refreshCartGUID();
				
				PBCart.getInstance().getPromoCode().setCode("");
				PBCart.getInstance().promoOverlayCode = null;
				PBCart.getInstance().deepLinkPromoCode = null;
				PBCart.getInstance().notificationPromoCode = null;
				
				return true;
			}
		}
		catch (Exception e) 
		{
			PhotoBookLogger.error(e.toString());
		}
		
		return false;
	}
	
	public void setNormalCart(boolean normal)
	{
		this.normalCart = normal;
	}
	
	public boolean isNormalCart()
	{
		return this.normalCart;
	}
	
	/**
	 * Starts a fresh cart id and clears all four promo sources; book items are kept. False comes
	 * back only if one of these steps throws.
	 */
	public boolean newUpsellOrder(){
		try 
		{
			refreshCartGUID();
			
			getPromoCode().setCode("");
			promoOverlayCode = null;
			deepLinkPromoCode = null;
			notificationPromoCode = null;
			
			return true;
		}
		catch (Exception e) 
		{
			PhotoBookLogger.error(e.toString());
		}
		
		return false;
	}
	
	public void clearUTM() {
		SecurePreferenceManager.instance().remove("utm_expiry");
		SecurePreferenceManager.instance().remove("utm");
	}
	
	/**
	 * Resets only the saved promo code to an empty string; shipping method is not touched.
	 */
	public void restoreShippingMethodAndPromoCode()
	{
		setSavePromoCode("");
	}
	
	/**
	 * Writes the checkout document as gzipped UTF-8 to a temp file and returns its absolute path.
	 * Returns null when there are no books and isEnterMyDealsWorkflow is false, and "" when any
	 * step throws. For the more-books upsell products the books come from UpsellManager instead of
	 * this cart.
	 */
	@Override
	protected String toJSONFilePath(ProductCheckoutManager.PRODUCT product) 
	{
		//// make JSON
		try {
			if(getBookItemList().size() == 0 && !MyDealsHelper.getInstance().isEnterMyDealsWorkflow()){
				return null;
			}
			JSONObject json = new JSONObject();
			try {
				json.put("clientVersion", version);
				json.put("cartVersion", cartVersion);
				json.put("os", CommonUtils.getOSInfo());
				
				// One counter per Source constant; addItems increments them per photo and
				// countForEachSources reports them.
				int[] sourceCount = new int[Source.values().length];
				
				json.put("locale", CountryLocale.LocalIdentifier());

				// The four checks run in this order and each later match overwrites promoCode and
				// promoType. The effective priority is user code, then overlay, then notification,
				// then deep link. With no user code and both a deep-link and an overlay code,
				// "overlay" is sent.
				if(TextUtils.isEmpty(getPromoCode().getCode()) && !TextUtils.isEmpty(deepLinkPromoCode)){
					json.put("promoCode", deepLinkPromoCode);
					json.put("promoType", "deeplink");
				}
				
				if(getPromoCode().getCode().length()<1 && !TextUtils.isEmpty(notificationPromoCode)){
					json.put("promoCode", notificationPromoCode);
					json.put("promoType", "notification_promocode");
				}
				
				if(TextUtils.isEmpty(getPromoCode().getCode()) && !TextUtils.isEmpty(promoOverlayCode)){
					json.put("promoCode", promoOverlayCode);
					json.put("promoType", "overlay");
				}
				
				if(!TextUtils.isEmpty(getPromoCode().getCode())){
					json.put("promoCode", getPromoCode().getCode());
					json.put("promoType", "user");
				}
				
				// A failure here is printed and skipped so it doesn't stop the cart file from
				// being built.
				try {
					org.json.JSONObject jsonPromoOverlayLoggingInfo = PromoOverlayLogger.getInstance().getLoggingInfo();
					if (jsonPromoOverlayLoggingInfo != null) {
						json.put("promoOverlayLoggingInfo", jsonPromoOverlayLoggingInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					// The campaign JSON is added only when both it and a campaign name exist; the
					// name is used as the key.
					org.json.JSONObject jsonPromoOverlayLoggingInfo = CampaignSource.getInstance().gcmCampaignSource();
					if (jsonPromoOverlayLoggingInfo != null) {
						String campaignName = CampaignSource.getInstance().campaignName();
						if (campaignName != null) {
							json.put(campaignName, jsonPromoOverlayLoggingInfo);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// An empty shipping method falls back to STANDARD_SHIP_KEY before it is sent.
				if (TextUtils.isEmpty(shippingMethod))
					setShippingMethod(STANDARD_SHIP_KEY);
				json.put("shippingMethod", shippingMethod);
				
				// json-simple writes org.json objects nested like this through their toString(),
				// which yields JSON text.
				json.put("ShippingAddress", new org.json.JSONObject(shippingAddressMap));
				
				JSONObject abJson = new JSONObject();
				abJson.put("shippingPrice", AorBTestHelper.sharedInstance().getABTestVariations("ShippingPrice A/B test"));
				abJson.put("giftboxSCUPrice", AorBTestHelper.sharedInstance().getABTestVariations("GiftBoxSCUPrice"));
				abJson.put("elv_payment", "ELVPaymentShown");
				json.put("abTestType", abJson);
				
				json.put("cartID", this.getGuid());
				
				if (this.marketCollectScreen != AnalyticsTracker.PurchaseStep.INDEX_INVALID)
				{
					org.json.JSONObject collectDataJson = new org.json.JSONObject();
					collectDataJson.put("screen_index", marketCollectScreen.ordinal());
					collectDataJson.put("screen_name", marketCollectScreen.getValue());
				}
				
				JSONObject bookJsonObj = new JSONObject();
				JSONArray bookIdArray = new JSONArray();
				JSONArray imageJsonObj = new JSONArray();
				List<BookItem> bookItemList = getBookItemList();
				
				// The more-books upsell products send the UpsellManager's list in place of this
				// cart's entries.
				if (product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS
						|| product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS) {
					bookItemList = UpsellManager.getInstance().getBookItemList();
				}
				
				int count = bookItemList.size();
				for (int i=0; i<count; i++) {
					BookItem bookItem = bookItemList.get(i);
					
					bookIdArray.add(bookItem.getBookId());
					PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(bookItem.getBookId());
					
					// Each listed book id must have a photo book and a print type; otherwise an
					// exception leaves the method through its outer catch, and it returns "".
					org.json.JSONObject photoBook = book.exportJSONObject(true);
					org.json.JSONObject printJsonObj = new org.json.JSONObject();
					
					String printType = bookItem.getPrintType().getValue();
					
					try {
						// "print" maps the print type's value string to the quantity, e.g.
						// {"<value>":2}.
						printJsonObj.put(printType, bookItem.getQuantity());
						photoBook.put("print", printJsonObj);
						
						String upgradePrintType = null;
						// Only the four hard-cover upgrade products send the pre-upgrade size and
						// count under "upgrade".
						if (product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE
								|| product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE
								|| product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE
								|| product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE) {
							upgradePrintType = bookItem.getPrintType_beforeUpgrade().getValue();
							
							if (!TextUtils.isEmpty(upgradePrintType)) {
								org.json.JSONObject upgradePrintJsonObj = new org.json.JSONObject();
								upgradePrintJsonObj.put(upgradePrintType, bookItem.getQuantity_beforeUpgrade());
								
								photoBook.put("upgrade", upgradePrintJsonObj);
							}
						}
						
						if (bookItem.upsellings != null && bookItem.upsellings.size() > 0) {
							org.json.JSONArray array = new org.json.JSONArray();
							for (int j = 0; j < bookItem.upsellings.size(); j++) {
								array.put(bookItem.upsellings.get(j));
							}
							photoBook.put("upsellings", array);
						}
						
						if (bookItem.upsellingResults != null && bookItem.upsellingResults.size() > 0) {
							org.json.JSONObject jsonObj = new org.json.JSONObject();
							for (String key : bookItem.upsellingResults.keySet()) {
								Boolean isSelected = bookItem.upsellingResults.get(key);
								jsonObj.put(key, isSelected.booleanValue());
							}
							photoBook.put("upselling_results", jsonObj);
						}
						
						if (bookItem.upsellingFinalResults != null && bookItem.upsellingFinalResults.size() > 0) {
							Iterator<String> ir = bookItem.upsellingFinalResults.keySet().iterator();
							String key = "";
							org.json.JSONObject jsonUpsell = new org.json.JSONObject();
							while (ir.hasNext()) {
								key = ir.next();
								
								HashMap<String, Boolean> resultTemp = bookItem.upsellingFinalResults.get(key);
								Iterator<String> ir1 = resultTemp.keySet().iterator();
								org.json.JSONObject json1 = new org.json.JSONObject();
								while (ir1.hasNext()) {
									String valueKey = ir1.next();
									
									Boolean value = resultTemp.get(valueKey);
									json1.put(valueKey, value.booleanValue());
								}
								jsonUpsell.put(key, json1);
							}
							photoBook.put("upselling_final_result", jsonUpsell);
						}
						photoBook.put("index", i);
						// Every product except NORMAL_CART is flagged as post-upsell, and the four
						// upgrade products are flagged as upgrades too.
						if (product != ProductCheckoutManager.PRODUCT.NORMAL_CART) {
							photoBook.put("is_post_upsell", "1");
							if (product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE 
									|| product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE 
									|| product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE 
									|| product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE) {
								photoBook.put("is_post_upsell_upgrade", "1");
							}
						}
						bookJsonObj.put(bookItemList.get(i).bookId, photoBook);
					} catch (Exception e) {
						throw e;
					}
					
					// Adds this book's photos to "items" and bumps sourceCount for each one.
					addItems(sourceCount, imageJsonObj, book);
				}
				
				json.put("photobooks", bookJsonObj);
				json.put("photobookIDs", bookIdArray);
				json.put("items", imageJsonObj);
				
				try {
					// Only the first empty section, checked in this order, is reported as an
					// event. The file is still written either way.
					String checkError = "";
					
					if (bookJsonObj.size() <= 0) {
						checkError = "photobooks size=0!";
						
					} else if (bookIdArray.size() <= 0) {
						checkError = "photobookIDs size=0!";
						
					} else if (imageJsonObj.size() <= 0) {
						checkError = "items size=0!";
					}
					
					if (!TextUtils.isEmpty(checkError)) {
						TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FPCart Error", 
								checkError, 
								"cartID="+getGuid() + ", " + Preference.getInstallID(), 1L);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Uses the live total when it is at least about zero, since the -0.001 margin
				// admits 0; otherwise the cached "cart_price_total", default -1. Locale.US forces
				// "." so parseFloat works, e.g. 19.999 formats to "20.00" and is sent as 20.0.
				double priceTotal = -1.0f;
				if (getTotal() > -0.001f)
					priceTotal = getTotal();
				else
					priceTotal = SecurePreferenceManager.instance().getFloat("cart_price_total", -1.0f);
				
				String total_str = String.format(Locale.US, "%.2f", priceTotal);
				try
				{
					json.put("priceTotal", Float.parseFloat(total_str));
				}
				catch (Exception e)
				{
					json.put("priceTotal", total_str);
				}
				
				// Keys are lowercased Source names; Unknown gets no key.
				Source allSources[] = Source.values();
				HashMap<String, Integer> sourceMap = new HashMap<String, Integer>();
				for (Source one : allSources)
				{
					if (one != Source.Unknown)
					{
						sourceMap.put(one.name().toLowerCase(), sourceCount[one.ordinal() - Source.Local.ordinal()]);
					}
				}
				json.put("countForEachSources", new org.json.JSONObject(sourceMap));
				
				// Cart-wide upsell data from the base cart, sent next to the per-book upsell
				// fields.
				if (upsellingData != null && upsellingData.size()>0)
				{						
					ArrayList<String> upsellData = new ArrayList<String>();
					upsellData.addAll(upsellingData);					
					json.put("upsellings", upsellData);
				}
				
				if (upsellingResult != null && upsellingResult.size() > 0)
				{
					json.put("upselling_results", upsellingResult);
				}
				
				if (finalUpsellingResult != null && finalUpsellingResult.size() > 0)
				{
					json.put("upselling_final_result", finalUpsellingResult);
				}
				
				// Adds "address_validation_result" only when both the original and the corrected
				// address exist.
				this.putAddressValidation(json);
				
				String utm = DeepLinkController.sharedController().getCampainValue();
						
				if (!TextUtils.isEmpty(utm)){
					json.put(UTM_KEY, utm);
				}
				
				String initiateUtm = DeepLinkController.sharedController().getInitiateCampainValue();
				if (!TextUtils.isEmpty(initiateUtm)){
					json.put("initiate_utm", initiateUtm);
				}
				
				// A fixed map of upsell slots to variant names, sent unchanged with every cart.
				JSONObject upsellType = new JSONObject();
				upsellType.put("more_books_pcu", "AddMoreSizeA");
				upsellType.put("skip_pcu", "skip_pcu");
				upsellType.put("hard_cover_pcu", "UpgradeHardCoverA");
				upsellType.put("large_hard_upgrade_pcu", "LargeHardUpgradePriceA");
				upsellType.put("holiday_gifting_pcu", "HolidayGiftingA");
				upsellType.put("phototiles_pca", "DefaultPhotoTilesPCUA");
				upsellType.put("fc_pca", "DefaultFCPCUA");
				upsellType.put("inkcards_pca", "DefaultInkCardsPCUA");
				upsellType.put("gift_pca", "DefaultGiftPCUA");
				
				json.put("upsellType", upsellType);
				
				//add the appsflyer data
				if (appsFlyerData != null && appsFlyerData.length() > 0){
					json.put("appsflyer_data", appsFlyerData);
				}
				MyDealsNavigator.getInstance().putDataToCartFile(json);
				
			} catch (Exception e) {
				throw e;
			}
			
			// Falls back to the system temp folder when the app has no item cache path.
			String cacheRoot = PurpleRainApp.getLastInstance().getItemCachePath();
			File submitFile = null;
			if (cacheRoot != null)
				submitFile = File.createTempFile("purplerainSubmit", ".gz", new File(cacheRoot));
			else
				submitFile = File.createTempFile("purplerainSubmit", ".gz");
			
			// A write failure is only reported as an event, so a path is still returned. Closing
			// the writer also closes the gzip stream, which writes the gzip trailer that flush
			// alone doesn't.
			Writer output = null;
			try {
				output = new OutputStreamWriter(new GZIPOutputStream(
						new FileOutputStream(submitFile)), "UTF-8");
				json.writeJSONString(output);
				output.flush();
				
			} catch (Exception e) {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FPCart Save Error", 
						"save", 
						"cart = " + guid + " account = " + Preference.getInstallID() + "  error msg = " + e.getMessage(), 1L);
				
			} finally {
				if (output != null){
					output.close();
				}
			}
			
			return submitFile.getAbsolutePath();
			
		} catch (Exception e) {
			// Any failure while building or writing is logged and reported, and the method returns
			// "", not null.
			PhotoBookLogger.sendExceptionToGA(e);
			e.printStackTrace();
			
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FPCart Save Error", 
					"save", 
					"cart = " + guid + " account = " + Preference.getInstallID() + "  error msg = " + e.getMessage(), 1L);
		}
		
		return "";
	}
	
	/**
	 * Appends one JSON entry per used photo of the book to itemsJsonObj and adds one to
	 * sourceCount for that photo's source. The item objects are modified along the way.
	 */
	public void addItems(int[] sourceCount, JSONArray itemsJsonObj, PhotoBook book)
	{
		List<PhotoItem> list = book.getAllUsedPhotoItems();
		for (PhotoItem avitem: list){
			JSONObject item = new JSONObject();
			itemsJsonObj.add(item);
			
			item.put("book_id", book.getUUID());
			item.put("itemID", avitem.getItemID());
			item.put("itemUploadTime", avitem.uploadTime);
			
			if (!TextUtils.isEmpty(avitem.guid)){
				item.put("guid", avitem.guid);
			}
			
			try {
				// The creation time is formatted in UTC, e.g. timestamp 0 gives "1970-01-01
				// 00:00:00".
				SimpleDateFormat gmtSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				gmtSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				item.put("kPhotoCreateDate", gmtSDF.format(new Date(avitem.timestampCreated)));
				item.put("eyeCenterX", avitem.eyeCenterX);
				item.put("eyeCenterY", avitem.eyeCenterY);
				if (avitem.totalFace != null)
				{
					item.put("totalFace", avitem.totalFace.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A negative orientation is left out. A 0 is rewritten to 1 on the photo item itself,
			// so the change outlives this call.
			if (avitem.clientOrientation >= 0) {
				if (avitem.clientOrientation == 0) {
					avitem.clientOrientation = 1;
				}
				
				item.put("client_ori", avitem.clientOrientation);
			}
			
			if (avitem.fileSize != null){
				item.put("file_size", avitem.fileSize);
			}
			
			if (avitem.md5 != null){
				item.put("md5", avitem.md5);
			}
			
			
			// Zero likes are still sent; only negative counts are left out.
			if (avitem.likesCount >= 0)
				item.put("kFBYPhotolikeCount", avitem.likesCount);
			
			if (!TextUtils.isEmpty(avitem.comment))
				item.put("kFBYPhotoCaption", avitem.comment);
			
			if (!TextUtils.isEmpty(avitem.location))
				item.put("kFBYPhotolocation", avitem.location);
			
			// Height is sent only together with a positive width.
			if (avitem.getImageWidth() > 0)
			{
				item.put("w", avitem.getImageWidth());
				item.put("h", avitem.getImageHeight());
			}
			
			Source source = avitem.getSource();
			sourceCount[source.ordinal() - Source.Local.ordinal()]++;
			item.put("itemSource", source.name().toLowerCase());
		}
	}
	
	/**
	 * Runs only when both the original and the corrected address exist. corrections_mode is added
	 * only when non-negative, and corrections_accepted is sent as 1 or 0.
	 */
	private void putAddressValidation(JSONObject json)
	{
		if (originalAddressJson != null && correctedAddressJson != null) {
			org.json.JSONObject validation = new org.json.JSONObject();
			try {
				if (originalAddressJson != null) {
					validation.put("original_address", originalAddressJson);
				}
				if (correctionsMode >= 0) {
					validation.put("corrections_mode", correctionsMode);
				}
				if (!TextUtils.isEmpty(devMatchMode)) {
					validation.put("dpv_match_code", devMatchMode);
				}
				if (correctedAddressJson != null) {
					validation.put("corrected_address", correctedAddressJson);
				}
				if (!TextUtils.isEmpty(footNotes)) {
					validation.put("footnotes", footNotes);
				}
				if (!TextUtils.isEmpty(dpvFootNotes)) {
					validation.put("dpvfootnotes", dpvFootNotes);
				}
				if (errorFields != null) {
					validation.put("error_fields", errorFields);
				}
				if (validation.length() > 0) {
					validation.put("corrections_accepted", correctedAccepted ? 1 : 0);
				}
				json.put("address_validation_result", validation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Persists the last promo code before checkout under promoCodeKey; getSavePromoCode returns ""
	 * when nothing is stored.
	 */
	public void setSavePromoCode(String promoCode)
	{
		SecurePreferenceManager.instance().putString(promoCodeKey, promoCode);
	}
	public String getSavePromoCode() 
	{
		return SecurePreferenceManager.instance().getString(promoCodeKey, "");
	}
	
	/**
	 * The finally block resets the cart even if deleting unused books throws: items are cleared, a
	 * new cart id is made, the checkout flag is reset, the singleton is dropped and attribution
	 * data is cleared. Throwables raised there are printed and swallowed.
	 */
	public void clear(){
		try {
			
			BaseCart.PromoCode.getInstance().setCode("");
			PhotoBookManager.getInstance().deleteAllUselessPhotoBooks(); //clean up unused books
			
		}finally
		{
			try {
				// Runs before refreshCartGUID because clearPersistentBookItems finds the legacy
				// file folder through the current cart id.
				clearBookItems();
				
				// Called while instance is still set, so getInstance returns the existing cart
				// instead of building and restoring a new one.
				getInstance().refreshCartGUID();
				setCheckoutClicked(false);
				
				// The next getInstance builds a new cart, which restores from preferences that
				// clearBookItems has already emptied.
				instance = null;
				
				clearAppsFlyerData();
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The private "book_item_info" file that holds the book items and both snapshots.
	 */
	public SharedPreferences getSharedPreferences() {
		return PurpleRainApp.getLastInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	public void clear(OrderClearType clearType) {
		if (clearType == OrderClearType.OrderConfirm_Done || 
				clearType == OrderClearType.SelfService_OrderConfirm_Done) 
		{
			if(clearType == OrderClearType.OrderConfirm_Done) 
			{
				// Only a normal order confirmation drops both saved snapshots; a self-service
				// confirmation keeps them.
				getInstance().removeLastBookItemsForNormalOrder();
				getInstance().removeLastBookItemsForHolidayGifting();
			}
			
			// After this the singleton is null, so the getInstance calls below and later build a
			// new cart.
			getInstance().clear();

			OrderManager.getInstance().clearCachedOrderInfo();
			UpsellManager.getInstance().leaveUpsellMode();
			
			int dropboxItemIndex = SecurePreferenceManager.instance().getInt("DropboxSelectPhotoPosition", 0);
			
			// Flags the start screen to return home on its next show.
			BaseStartActivity.pendingHomeReturn = true;
			
		}
		else 
		{
			getInstance().clear();
		}
	}
	
	/**
	 * Hides each book in the cart through the manager. An exception counts as a failure, and books
	 * that still fail after the retries are skipped. The cart itself is not changed.
	 */
	public void hideAllOrderedBooks() {
		List<String> bookids = getBookIds();
		for (int i=0; i<bookids.size(); i++) {
			String bookid = bookids.get(i);
			
			int tryCount = 3;
			boolean success = false;
			
			// first attempt plus up to tryCount retries
			do {
				try{
					success = PhotoBookManager.getInstance().hidePhotoBook(bookid);
				}catch(Exception e){
					e.printStackTrace();
				}
			} while (!success && tryCount-- > 0);
		}
	}
	
	/**
	 * Stored in secure preferences, so the flag survives restarts; clear() resets it to false.
	 */
	public static void setCheckoutClicked(boolean value) {
		SecurePreferenceManager.instance().putBoolean("order_checkout_clicked", value);
	}
	
	public static boolean getCheckoutClicked() {
		return SecurePreferenceManager.instance().getBoolean("order_checkout_clicked", false);
	}
	
	/**
	 * Rewrites every item. An empty cart removes the key, so the next restoreBookItems finds it
	 * absent and tries migrateBookItemsFromFiles. commit() writes synchronously. A set keeps no
	 * order, so a restored cart may differ in order.
	 */
	protected boolean saveAllBookItems() {
		try {
			HashSet<String> set = new HashSet<String>();
			for(BookItem item : bookItems.values()) {
				set.add(item.toJSONObject().toString());
			}
			
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			if (set.size() > 0) {
				editor.putStringSet(bookItemsKey, set);
			} else {
				editor.remove(bookItemsKey);
			}
			editor.commit();
			return true;
			
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
			return false;
		}
	}
	
	/**
	 * When the key exists, each stored string is parsed; blank or unparseable entries are skipped.
	 * A ClassCastException, meaning the key doesn't hold a string set, leaves the cart as loaded
	 * so far. A missing key triggers migration. Returns false only when something else throws.
	 */
	private boolean restoreBookItems() {
		try {
			if(getSharedPreferences().contains(bookItemsKey)) {
				try {
					Set<String> set = getSharedPreferences().getStringSet(bookItemsKey, null);
					if(set != null && set.size() > 0) {
						Iterator<String> ir = set.iterator();
						String bookItemJson;
						while (ir.hasNext()) {
							bookItemJson = ir.next();
							if (!TextUtils.isEmpty(bookItemJson)){
								try {
									org.json.JSONObject json = new org.json.JSONObject(bookItemJson);
									BookItem item = new BookItem().fromJSONObject(json);
									// Keyed by the stored bookId, so two strings with the same id
									// leave only the later one in iteration order.
									bookItems.put(item.bookId, item);
								} catch (JSONException e) {
								}
							}
						}
					}
				} catch (java.lang.ClassCastException ce) {
				}
			} else {
				// migrate old stored BookItems to new format
				migrateBookItemsFromFiles();
			}
			return true;
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
			return false;
		}
	}
	
	/**
	 * Static, and it works on the cart through getInstance(), which during construction returns
	 * the instance createInstance has already assigned. Each legacy ".bki" file is parsed and
	 * deleted whether parsing succeeded or not, then everything is saved to preferences. Returns
	 * true only when the folder existed.
	 */
	private static boolean migrateBookItemsFromFiles() {
		try {
			//copy old book items from old store file to new one in preferences
			
			String filePath = PurpleRainApp.getLastInstance().getItemCachePath() + bookItemsDir + PBCart.getInstance().getGuid();
			File dir = new File(filePath);
			
			// The cart is emptied even when the legacy folder is missing.
			PBCart.getInstance().bookItems.clear();
			if (dir.exists() && dir.isDirectory()) {
				FilenameFilter filter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".bki");
					}
				};
				
				String[] children = dir.list(filter);
				if (children.length > 0){
					for (String child : children){
						try{
							org.json.JSONObject json = JsonFileReader.getJSONFormFile(dir + "/" + child);
							// The key comes from the file name, not from the JSON, e.g. "abc.bki"
							// becomes "abc".
							PBCart.getInstance().bookItems.put(child.replace(".bki", ""), 
									new BookItem().fromJSONObject(json));
							
						} catch (Exception e) {
							PhotoBookLogger.sendExceptionToGA(e);
						} finally{
							File deleteFile = new File(dir + "/" + child);
							if (deleteFile.exists()) {
								deleteFile.delete();
							}
						}
					}
				}
				
				PBCart.getInstance().saveAllBookItems();
				
				return true;
			}
			
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
		}
		
		return false;
	}
	
	/**
	 * Empties both the in-memory map and its stored copies.
	 */
	public void clearBookItems() {
		bookItems.clear();
		clearPersistentBookItems();
	}
	
	/**
	 * Removes the preference key and the legacy ".bki" files under the current cart id, so it has
	 * to run before that id changes. Delete failures are only logged.
	 */
	public void clearPersistentBookItems()
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(bookItemsKey);
		editor.commit();
		
		String filePath = PurpleRainApp.getLastInstance().getItemCachePath() + bookItemsDir + PBCart.getInstance().getGuid();
		File dir = new File(filePath);
		
		if (dir.exists() && dir.isDirectory()) {
			FilenameFilter filter = new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".bki");
				}
			};
			
			String[] children = dir.list(filter);
			for (String child : children){
				File deleteFile = null;
				
				try{
					deleteFile = new File(dir + "/" + child);
					if (!deleteFile.delete()) {
						PhotoBookLogger.error("Item delete failed by : " + child);
					}
					
				} catch (Exception e) {
					PhotoBookLogger.error("Item delete failed by : " + child);
				}
			}
		}
	}
	
	//---------------------------------------------- Last Book Items For Upsell ---------------------------------------------------
	public boolean saveLastBookItemsForNormalOrder() {
		return saveLastBookItemsForKey(lastNormalBookItemsKey);
	}
	
	public boolean saveLastBookItemsForHolidayGifting() {
		return saveLastBookItemsForKey(lastUpsellBookItemsKey);
	}
	
	/**
	 * Same format as saveAllBookItems, under another key. An empty cart removes the snapshot
	 * rather than storing an empty set.
	 */
	private boolean saveLastBookItemsForKey(String key) {
		try {
			HashSet<String> set = new HashSet<String>();
			for(BookItem item : bookItems.values()) {
				set.add(item.toJSONObject().toString());
			}
			
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			if (set.size() > 0) {
				editor.putStringSet(key, set);
			} else {
				editor.remove(key);
			}
			editor.commit();
			
			return true;
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
			return false;
		}
	}
	
	public boolean loadLastBookItemsForNormalOrder() {
		return loadLastBookItemsForKey(lastNormalBookItemsKey);
	}
	
	public boolean loadLastBookItemsForHolidayGifting() {
		return loadLastBookItemsForKey(lastUpsellBookItemsKey);
	}
	
	/**
	 * Replaces the in-memory items only when the snapshot is present and non-empty. The loaded
	 * items are not written back under the main key here. Returns true even when nothing was
	 * loaded.
	 */
	private boolean loadLastBookItemsForKey(String key) {
		try {
			if(getSharedPreferences().contains(key)) {
				try {
					Set<String> set = getSharedPreferences().getStringSet(key, null);
					if(set != null && set.size() > 0) {
						bookItems.clear();
						
						Iterator<String> ir = set.iterator();
						String bookItemJson;
						while (ir.hasNext()) {
							bookItemJson = ir.next();
							if (!TextUtils.isEmpty(bookItemJson)) {
								try {
									org.json.JSONObject json = new org.json.JSONObject(bookItemJson);
									BookItem item = new BookItem().fromJSONObject(json);
									bookItems.put(item.bookId, item);
									
								} catch (JSONException e) {
								}
							}
						}
					}
				} catch (java.lang.ClassCastException ce) {
					
				}
			}
			
			return true;
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
			return false;
		}
	}
	
	public void removeLastBookItemsForNormalOrder() {
		removeLastBookItemsForKey(lastNormalBookItemsKey);
	}
	
	public void removeLastBookItemsForHolidayGifting() {
		removeLastBookItemsForKey(lastUpsellBookItemsKey);
	}
	
	/**
	 * Removes the snapshot key only if present; any exception is logged.
	 */
	private void removeLastBookItemsForKey(String key) {
		try {
			if(getSharedPreferences().contains(key)) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.remove(key);
				editor.commit();
			}
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
		}
	}
	
	/**
	 * Persists the step as its getValue() string, which restoreMarketCollectScreen turns back into
	 * the enum with fromString.
	 */
	public void setMarketCollectScreen(AnalyticsTracker.PurchaseStep screen)
	{
		this.marketCollectScreen = screen;
		SecurePreferenceManager.instance().putString("MarketCollect_ScreenIndex", screen.getValue());
	}
	
	public AnalyticsTracker.PurchaseStep getMarketCollectScreen()
	{
		return this.marketCollectScreen;
	}
	
	/**
	 * Called by refreshCartGUID, so each new cart id starts with no recorded step.
	 */
	public void clearMarketCollectScreen()
	{
		this.marketCollectScreen = AnalyticsTracker.PurchaseStep.INDEX_INVALID;
		SecurePreferenceManager.instance().remove("MarketCollect_ScreenIndex");
	}
}
