/*
 * Holds a shopping cart of photos, one instance per CartType, and turns it into the JSON an order
 * is built from. The static cartOfType and CartHolder pick the cart, and getInstance always
 * returns the one for the current type. Each MDCartItem keeps per-size print quantities, finishes
 * and edit infos, plus per-key upsell quantities and frame edit infos. Items are persisted one
 * JSON file each, under a directory named by the cart GUID, and can also be passed as a Parcel.
 * The JSON builders combine these items with state held by the blanket, mask, pop socket, dynamic,
 * mug, pillow and journal managers or fields. The item's upsell selection state is cached in
 * separate files whose names end in the item id.
 */
package com.zalrolix.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.database.ObjectFileStore;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItemRegistry;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Cart of photo items that can be put in a Parcel. Only the fields in writeToParcel survive the
 * trip: the GUID, items, promo codes, the two totals, three flags, extras and the order number.
 * The upsell item fields, gift box, cart JSON and preview stay behind.
 */
public class MDCart implements Parcelable {
	/**
	 * Rebuilds a cart through the private Parcel constructor, which must read fields in the exact
	 * order writeToParcel writes them.
	 */
	public static final Creator<MDCart> CREATOR = new Creator<MDCart>() {
		@Override
		public MDCart createFromParcel(Parcel source) {
			return new MDCart(source);
		}

		@Override
		public MDCart[] newArray(int size) {
			return new MDCart[size];
		}
	};
	/**
	 * Reads go through getItems, which copies the vector while holding its lock. The add and
	 * delete paths also synchronize on this vector, so code that changes it should lock the same
	 * object.
	 */
	private Vector<MDCartItem> items;
	/**
	 * Only carried through the Parcel round trip; nothing else in this class reads or writes it.
	 */
	private HashMap<String, String> extras;
	/**
	 * Cart identifier. It is regenerated by refreshCartGUID and can be replaced by
	 * putNormalCartId. getCartCachePath uses it to name the folder that holds the item files, so
	 * changing it moves where items are saved and looked up.
	 */
	private String guid;
	private double subtotal = 0.0, total = 0.0;
	private boolean totalsCalculated = false;
	/**
	 * Both costs start at -1.0; nothing else in this class assigns them.
	 */
	private double shippingCost = -1.0, taxCost = -1.0;
	private Bitmap previewBitmap;
	private String previewPath;

	/**
	 * Keeps the bitmap and writes it as a JPEG named after the current time in milliseconds, under
	 * the external storage root. The path string joins a trailing "/" and File.separator, giving a
	 * doubled slash such as "<root>//<millis>.jpg". The returned path is saved in SecurePrefs so a
	 * new cart object can still find it.
	 */
	public void setPreviewBitmap(Bitmap b) {
		previewBitmap = b;
		String path = Environment.getExternalStorageDirectory() + "/";
		String name = System.currentTimeMillis() + ".jpg";
		previewPath = CommonUtils.convertBitmapToJpgFile(b, path + File.separator + name);
		SecurePrefs.instance().putString("mydealsPreviewPath", previewPath);
	}

	/**
	 * Falls back to the path saved in SecurePrefs only when this object has none yet, so a fresh
	 * instance can still find the last preview file; null if none was ever saved.
	 */
	public String getPreviewPath() {
		if (previewPath == null) {
			previewPath = SecurePrefs.instance().getString("mydealsPreviewPath", null);
		}
		return previewPath;
	}

	/**
	 * Builds the order JSON in three steps. First come upsell entries from the product managers,
	 * then one entry per cart item, then the gift box item if one was picked. A copy is stored
	 * with setCartJson. On an exception the object is returned as far as it was built.
	 */
	public org.json.simple.JSONObject getMydealsCartJson(ProductType productType) {
		org.json.simple.JSONObject jo = new org.json.simple.JSONObject();
		try {
			JSONArray ary = new JSONArray();
			jo.put("items", ary);
			appendUpsellJson(productType, ary);
			// getItems returns a snapshot, so items added or removed while this loops do not
			// affect the array being built.
			for (MDCartItem item : getItems()) {
				appendItemJson(ary, item, productType);
			}

			if (giftBoxItem != null) {
				appendItemJson(ary, giftBoxItem, productType);
			}
			// The simple JSON tree is turned into an org.json copy by printing it to a string and
			// parsing it back; a parse error lands in the catch below.
			setCartJson(new JSONObject(jo.toJSONString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * Like getMydealsCartJson, but tags the result with cartVersion "5.0". The product-manager
	 * part is replaced by design_sets and photo_urls maps from appendDesignSetJson, which cover
	 * dynamic products only.
	 */
	public org.json.simple.JSONObject getPBFormatCartSimpleJson(ProductType productType) {
		org.json.simple.JSONObject jo = new org.json.simple.JSONObject();
		try {
			jo.put("cartVersion", "5.0");
			JSONArray ary = new JSONArray();
			jo.put("items", ary);
			appendDesignSetJson(productType, jo, ary);
			for (MDCartItem item : getItems()) {
				appendItemJson(ary, item, productType);
			}

			if (giftBoxItem != null) {
				appendItemJson(ary, giftBoxItem, productType);
			}
			setCartJson(new JSONObject(jo.toJSONString()));
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike getMydealsCartJson, any failure returns null instead of a half-built object,
			// so callers must check for null.
			return null;
		}
		return jo;
	}

	/**
	 * Adds one entry to ary for a cart item, or nothing. Filtered items are skipped. A
	 * NORMAL_PRINT export with no print quantity is skipped. An item whose sizes object ends up
	 * empty is skipped too.
	 */
	private void appendItemJson(JSONArray ary, MDCartItem item, ProductType productType) {
		if (item.isFilted()) {
			return;
		}

		int num_4x6 = 0;
		// For normal prints only the print sizes are counted (getTotalQuantity(false)), so an item
		// that only carries upsell quantities is dropped here. For example, sizes {4x6: 0} with a
		// frame of 2 gives 0 and returns.
		if (ProductType.NORMAL_PRINT == productType) {
			num_4x6 = item.getTotalQuantity(false);
			if (num_4x6 == 0) {
				return;
			}
		}

		org.json.simple.JSONObject photo = new org.json.simple.JSONObject();
		// For any other product type the sizes object holds only the upsell keys for that type.
		// Print sizes are not written for it.
		if (productType != ProductType.NORMAL_PRINT) {
			// append upsell items
			appendFrameUpsellJson(photo, productType, item);
		} else {
			// Each print size with a positive count becomes one entry holding count, finish and
			// edit info. The key's '×' is changed to 'x', so "4×6" is written as "4x6"; sizes with
			// a count of 0 or less are skipped.
			for (String key : item.getSizeList()) {
				org.json.simple.JSONObject sizejo = new org.json.simple.JSONObject();
				int cnt = item.getQuantity(key);
				if (cnt <= 0) {
					continue;
				}
				sizejo.put("count", cnt);
				sizejo.put("finish", item.getFinish(key));
				MDImageMeta meta = item.getEditInfo(key);
				putEditInfo(sizejo, meta);
				photo.put(key.replace('×', 'x'), sizejo);
			}

			// normal prints also get their upsell list
			for (String upsellKey : item.getFrameUpsellList()) {
				appendFrameUpsellJson(photo, MyDealsUpsellManager.getInstance().getProduct(), item);
			}
		}

		// Nothing printable or upsold for this item, so no entry is added.
		if (photo.size() <= 0) {
			return;
		}

		org.json.simple.JSONObject itemjo = new org.json.simple.JSONObject();
		ary.add(itemjo);
		itemjo.put("sizes", photo);
		itemjo.put("itemID", item.getItemID());
		// The upload id is sent under "itemUploadTime". The JSON constructor also parses this
		// value as a yyyyMMddHHmmss date.
		itemjo.put("itemUploadTime", item.selectedPhoto.uploadId);
		if (!TextUtils.isEmpty(item.selectedPhoto.uploadGuid)) {
			itemjo.put("guid", item.selectedPhoto.uploadGuid);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		itemjo.put("photoCreateTime", sdf.format(new Date(item.createdTime)));
		// -1 means "unknown" and leaves client_ori out. An orientation of 0 is stored back on the
		// item as 1 before it is written, so the item itself changes here. For example 0 becomes
		// 1, 6 stays 6 and -1 is omitted.
		if (item.clientOri >= 0) {
			if (item.clientOri == 0) {
				item.clientOri = 1;
			}
			itemjo.put("client_ori", item.clientOri);
		}
		if (item.imageSize != null) {
			itemjo.put("file_size", item.imageSize);
		}
		if (item.imageCheckSum != null) {
			itemjo.put("md5", item.imageCheckSum);
		}
		if (!TextUtils.isEmpty(item.getCartIdx())) {
			itemjo.put(CART_IDX, item.getCartIdx());
		}

		// A photo with no recorded source is reported as "local", the lowercased enum name.
		Source source = item.getSelectedPhoto().source;
		if (source == null) {
			source = Source.Local;
		}
		itemjo.put("itemSource", source.name().toLowerCase());
		// Each selection state is sent only when it has entries; the data set is copied into a
		// list for the array.
		if (item.getUpsellingData() != null && item.getUpsellingData().size() > 0) {
			itemjo.put("upsellings", new ArrayList<>(item.getUpsellingData()));
		}
		if (item.getUpsellingResult() != null && item.getUpsellingResult().size() > 0) {
			itemjo.put("upselling_results", item.getUpsellingResult());
		}
		if (item.getUpsellingFinalResult() != null && item.getUpsellingFinalResult().size() > 0) {
			itemjo.put(UPSELLING_FINAL_RESULT, item.getUpsellingFinalResult());
		}

		// The same tracking source is attached to every item and upsell entry, and only when it is
		// non-empty.
		if (!TextUtils.isEmpty(MyDealsUpsellManager.getInstance().getTrackingSource())) {
			itemjo.put("source", MyDealsUpsellManager.getInstance().getTrackingSource());
		}

	}

	/**
	 * Adds upsell entries kept by the product managers, not by cart items. ALL takes every branch.
	 * A single type takes just its own, and types with no branch here add nothing. The non-empty
	 * tracking source is copied onto each entry.
	 */
	private void appendUpsellJson(ProductType productType, JSONArray ary) {
		String trackingSource = MyDealsUpsellManager.getInstance().getTrackingSource();
		// The blanket gives at most one entry, for the template currently selected in
		// BlanketManager.
		if (productType == ProductType.BLANKET || productType == ProductType.ALL) {
			org.json.simple.JSONObject blanketjo = blanketJson();
			if (blanketjo != null) {
				if (!TextUtils.isEmpty(trackingSource)) {
					blanketjo.put("source", trackingSource);
				}
				ary.add(blanketjo);
			}
		}

		// One entry per mask item. Null items and items whose template id is not in MaskConfig are
		// skipped without a trace.
		if (productType == ProductType.MASK || productType == ProductType.ALL) {
			List<MaskItem> maskItems = MaskItemManager.getInstance().getMaskItemList();
			for (int i = 0; i < maskItems.size(); i++) {
				MaskItem maskItem = maskItems.get(i);
				if (maskItem != null) {
					MaskTemplate template = MaskConfig.getMaskTemplate(maskItem.getTemplateId());
					if (template != null) {
						org.json.simple.JSONObject maskjo = maskJson(template, maskItem);
						if (maskjo != null) {
							if (!TextUtils.isEmpty(trackingSource)) {
								maskjo.put("source", trackingSource);
							}
							ary.add(maskjo);
						}
					}
				}
			}
		}

		if (productType == ProductType.POPSOCKET || productType == ProductType.ALL) {
			List<PopSocketItem> popSocketItems = PopSocketItemRegistry.getInstance().getPopSocketItemList();
			for (int i = 0; i < popSocketItems.size(); i++) {
				PopSocketItem popSocketItem = popSocketItems.get(i);
				if (popSocketItem != null) {
					// Each pop socket item has its own try, so one item that throws, for example
					// on a template lookup, is logged and the rest are still added.
					try {
						com.zalrolix.screens.mydeals.upsell.product.popsocket.template.LayoutTemplate template = com.zalrolix.screens.mydeals.upsell.product.popsocket.template.TemplateManager.getInstance().getTemplate(popSocketItem.getTemplateId());
						org.json.simple.JSONObject popsocketjo = popSocketJson(template, popSocketItem);
						if (popsocketjo != null) {
							if (!TextUtils.isEmpty(trackingSource)) {
								popsocketjo.put("source", trackingSource);
							}
							ary.add(popsocketjo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// The map's iteration order decides the order of dynamic entries in the array. orderKey is
		// read but not used in the output.
		if (productType == ProductType.DYNAMIC || productType == ProductType.ALL) {
			HashMap<String, DynamicItem> items = DynamicItemManager.getInstance().getAddedOrderItems();
			for (Map.Entry<String, DynamicItem> entry : items.entrySet()) {
				String orderKey = entry.getKey();
				DynamicItem item = entry.getValue();
				// A dynamic entry without an item or template id is skipped.
				if (item == null || TextUtils.isEmpty(item.getTemplateId())) {
					continue;
				}

				Template template = DynamicProductConfig.getInstance().getTemplate(item.getTemplateId());
				if (template != null) {
					org.json.simple.JSONObject dynamicjo = dynamicJson(template, item);
					if (dynamicjo != null) {
						if (!TextUtils.isEmpty(trackingSource)) {
							dynamicjo.put("source", trackingSource);
						}
						ary.add(dynamicjo);
					}
				}
			}
		}
	}

	/**
	 * Append design set json
	 */
	private void appendDesignSetJson(ProductType productType, org.json.simple.JSONObject parent, JSONArray items) {
		// Fills two maps on parent for the PB cart format. For each valid dynamic item an item
		// entry is added to the array, and a design set goes under the item uid. Every photo with
		// a GUID gets a uid-to-preview link. Other product types add nothing here.
		String trackingSource = MyDealsUpsellManager.getInstance().getTrackingSource();
		// parse dynamic product upsell infomations
		if (productType == ProductType.DYNAMIC || productType == ProductType.ALL) {
			HashMap<String, DynamicItem> itemsMap = DynamicItemManager.getInstance().getAddedOrderItems();
			org.json.simple.JSONObject design_sets = new org.json.simple.JSONObject();
			org.json.simple.JSONObject photo_urls = new org.json.simple.JSONObject();
			for (Map.Entry<String, DynamicItem> entry : itemsMap.entrySet()) {
				DynamicItem item = entry.getValue();
				// An invalid entry is skipped; design_sets and photo_urls are still written to the
				// parent.
				if (item == null || TextUtils.isEmpty(item.getTemplateId())) {
					continue;
				}

				Template template = DynamicProductConfig.getInstance().getTemplate(item.getTemplateId());
				// An item whose template id is not found in DynamicProductConfig adds neither an
				// item entry nor a design set.
				if (template != null) {
					org.json.simple.JSONObject dynamicItemjo = dynamicItemJson(item);
					if (dynamicItemjo != null) {
						if (!TextUtils.isEmpty(trackingSource)) {
							dynamicItemjo.put("source", trackingSource);
						}
						items.add(dynamicItemjo);
					}

					// photo_urls is shared by all design sets, so a photo used by several items
					// appears once, keyed by its upload GUID.
					org.json.simple.JSONObject design_set = dynamicDesignJson(template, item, photo_urls);
					if (design_set != null) {
						design_sets.put(item.getUid(), design_set);
					}
				}
			}

			// Both maps are written whenever the type is DYNAMIC or ALL, even if no item
			// qualified, so parent then carries two empty objects.
			parent.put("design_sets", design_sets);
			parent.put("photo_urls", photo_urls);
		}
	}

	/**
	 * Get the dynamic item json from its first photo
	 */
	private org.json.simple.JSONObject dynamicItemJson(DynamicItem item) {
		if (item == null) {
			return null;
		}
		ArrayList<DynamicPhoto> photos = item.getPhotos();
		if (photos == null || photos.isEmpty()) {
			return null;
		}
		// Only the first photo stands for the item in the items array; the other photos appear
		// only inside the design set.
		DynamicPhoto photo = photos.get(0);
		MDCartItem cartItem = getItemByItemID(photo.getItemID());

		return itemPhotoJson(cartItem);
	}

	/**
	 * Builds one design set. It holds the template id, the product and variant ids of the first
	 * SKU, and a single page "p1" with counts, layout, photos, texts and background. The "print"
	 * map pairs the item's SKU key with its quantity. An item with no photos yields just the id
	 * fields.
	 */
	private org.json.simple.JSONObject dynamicDesignJson(Template template, DynamicItem item, org.json.simple.JSONObject photo_urls) {
		if (item == null) {
			return null;
		}
		org.json.simple.JSONObject design_set = new org.json.simple.JSONObject();
		design_set.put("subproduct_id", template.getTemplateId());
		// getSkus().get(0) needs at least one SKU; an empty list throws, and the PB caller turns
		// that into a null cart.
		MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
		if (product != null) {
			MyDealsProductFactory.Sku sku = product.getSkus().get(0);
			if (sku != null) {
				design_set.put("product_id", sku.getProduct_id());
				design_set.put("variant_id", sku.getVariant_id());
			}
		}

		ArrayList<DynamicPhoto> photos = item.getPhotos();
		if (photos != null && !photos.isEmpty()) {
			org.json.simple.JSONObject page_json = new org.json.simple.JSONObject();
			page_json.put("count", item.getQuantity(item.getSkuKey()));
			page_json.put("template", template.getTemplateId());
			page_json.put("layout", item.getLayoutId());
			page_json.put("background_id", item.getBackgroundId());
			JSONArray photo_array = new JSONArray();
			for (DynamicPhoto photo : photos) {
				// Each photo must map to an item in the current cart. itemPhotoJson and the
				// uploadGuid read below dereference it, so a photo whose item was deleted throws.
				MDCartItem cartItem = getInstance().getItemByItemID(photo.getItemID());
				org.json.simple.JSONObject photojo = itemPhotoJson(cartItem);
				photojo.put("slot", photo.getSlotName());
				photojo.put("photo_id", photo.getItemID());
				org.json.simple.JSONObject editor_info = new org.json.simple.JSONObject();
				photojo.put("edit", editor_info);
				putEditInfo(editor_info, photo.getEditInfo());
				photo_array.add(photojo);
				if (!TextUtils.isEmpty(cartItem.selectedPhoto.uploadGuid)) {
					photo_urls.put(cartItem.selectedPhoto.uploadGuid, cartItem.getPreview());
				}
			}
			page_json.put("photos", photo_array);
			JSONArray texts = new JSONArray();
			List<DynamicCaption> captions = item.getCaptions();
			// is_text_edited is rewritten on each pass, so the page ends up with the value for the
			// last non-null caption. For example, captions 0 edited and 1 default give false.
			if (captions != null && captions.size() > 0) {
				for (int index = 0; index < captions.size(); index++) {
					DynamicCaption caption = captions.get(index);
					if (caption == null) {
						continue;
					}
					page_json.put("is_text_edited", !item.isDefaultCaption(index));
					org.json.simple.JSONObject textJson = new org.json.simple.JSONObject();
					textJson.put("slot", caption.getSlotName());
					textJson.put("color", caption.getColor());
					textJson.put("font", caption.getFaceUrl());
					textJson.put("align", caption.getAlignValue());
					textJson.put("str", caption.addPopcornWithLineBreaks());
					textJson.put("line_height", caption.getSlotLineHeight());
					textJson.put("scale", caption.getSlotScale());
					textJson.put("rotate", caption.getSlot_rotate());
					textJson.put("x", caption.getX());
					textJson.put("y", caption.getY());
					textJson.put("w", caption.getW());
					textJson.put("h", caption.getH());
					textJson.put("default_h", caption.getDefaultH());
					textJson.put("top_spacing", caption.getTopSpace());
					texts.add(textJson);
				}
				page_json.put("texts", texts);
			}

			String de_bg_color = item.getColor();
			if (!TextUtils.isEmpty(de_bg_color)) {
				page_json.put("bg_color", de_bg_color);
			}
			// Dynamic design sets always hold a single page, named "p1".
			org.json.simple.JSONObject pages = new org.json.simple.JSONObject();
			pages.put("p1", page_json);
			design_set.put("PAGES", pages);

			org.json.simple.JSONObject print_info = new org.json.simple.JSONObject();
			print_info.put(item.getSkuKey(), item.getQuantity(item.getSkuKey()));
			design_set.put("print", print_info);
		}
		return design_set;
	}

	/**
	 * Builds the blanket entry. It returns null when there is no current template id, no such
	 * template, no item for the template's group, or an item without photos. The top-level fields
	 * come from the first photo's cart item. The sizes entry under the item's SKU key lists every
	 * photo with its slot and edit info.
	 */
	private org.json.simple.JSONObject blanketJson() {
		String selectTemplateId = BlanketManager.getInstance().getCurrentTemplateID();
		if (TextUtils.isEmpty(selectTemplateId)) {
			return null;
		}
		LayoutTemplate template = TemplateManager.getInstance().get(selectTemplateId);
		if (template == null) {
			return null;
		}
		BlanketItem item = BlanketManager.getInstance().getBlanketItem(template.getGroupIdentifer());
		if (item == null) {
			return null;
		}
		ArrayList<BlanketPhoto> photos = item.getPhotos();
		if (photos == null || photos.isEmpty()) {
			return null;
		}
		BlanketPhoto photo = photos.get(0);
		MDCartItem cartItem = getItemByItemID(photo.getItemID());
		org.json.simple.JSONObject result = itemPhotoJson(cartItem);
		org.json.simple.JSONObject size_json = new org.json.simple.JSONObject();
		size_json.put("count", item.getQuantity());
		size_json.put("template_name", template.getTemplateId());
		size_json.put("size", template.getSize());
		JSONArray photo_array = new JSONArray();

		// Each photo's item must be in the current cart; a photo whose item is gone makes
		// itemPhotoJson throw.
		for (BlanketPhoto bphoto : photos) {
			org.json.simple.JSONObject photojsob = itemPhotoJson(getInstance().getItemByItemID(bphoto.getItemID()));
			photojsob.put("slot_id", bphoto.getSlotName());
			putEditInfo(photojsob, bphoto.getEditInfo());
			photo_array.add(photojsob);
		}
		size_json.put("photos", photo_array);
		org.json.simple.JSONObject sizes = new org.json.simple.JSONObject();
		sizes.put(item.getSkuKey(), size_json);
		result.put("sizes", sizes);
		return result;
	}

	/**
	 * Same shape as the blanket entry, with the quantity read for the item's own SKU key. The
	 * single default caption adds text fields and a text_slot geometry object. A non-empty
	 * background color is added too.
	 */
	private org.json.simple.JSONObject maskJson(MaskTemplate maskTemplate, MaskItem maskItem) {
		if (maskItem == null) {
			return null;
		}
		ArrayList<MaskPhoto> photos = maskItem.getPhotos();
		if (photos == null || photos.isEmpty()) {
			return null;
		}
		MaskPhoto photo = photos.get(0);
		MDCartItem cartItem = getItemByItemID(photo.getItemID());
		org.json.simple.JSONObject result = itemPhotoJson(cartItem);
		org.json.simple.JSONObject size_json = new org.json.simple.JSONObject();
		size_json.put("count", maskItem.getQuantity(maskItem.getSkuKey()));
		size_json.put("template_name", maskTemplate.getTemplateId());
		JSONArray photo_array = new JSONArray();

		for (MaskPhoto maskPhoto : photos) {
			org.json.simple.JSONObject photojsob = itemPhotoJson(getInstance().getItemByItemID(maskPhoto.getItemID()));
			photojsob.put("slot_id", maskPhoto.getSlotName());
			putEditInfo(photojsob, maskPhoto.getEditInfo());
			photo_array.add(photojsob);
		}

		size_json.put("photos", photo_array);
		// is_text_edited is true when caption 0 differs from its default value.
		MaskCaption caption = maskItem.getDefaultCaption();
		if (caption != null) {
			size_json.put("caption", caption.addPopcornWithLineBreaks());
			//如果与设置值相等，说明没变过
			size_json.put("is_text_edited", !maskItem.isDefaultCaption(0));
			size_json.put("color", caption.getColor());
			size_json.put("font", caption.getFaceUrl());
			size_json.put("align", caption.getAlignValue());
			org.json.simple.JSONObject text_slot_json = new org.json.simple.JSONObject();
			text_slot_json.put("line_height", caption.getSlotLineHeight());
			text_slot_json.put("scale", caption.getSlotScale());
			text_slot_json.put("rotate", caption.getSlot_rotate());
			text_slot_json.put("x", caption.getX());
			text_slot_json.put("y", caption.getY());
			text_slot_json.put("w", caption.getW());
			text_slot_json.put("h", caption.getH());
			text_slot_json.put("default_h", caption.getDefaultH());
			text_slot_json.put("top_spacing", caption.getTopSpace());
			size_json.put("text_slot", text_slot_json);
		}

		String de_bg_color = maskItem.getColor();
		if (!TextUtils.isEmpty(de_bg_color)) {
			size_json.put("bg_color", de_bg_color);
		}
		org.json.simple.JSONObject sizes = new org.json.simple.JSONObject();
		sizes.put(maskItem.getSkuKey(), size_json);
		result.put("sizes", sizes);
		return result;
	}

	/**
	 * Same shape as the blanket entry, with no caption or background fields. template must not be
	 * null, since its id is read; the caller's try catches that case.
	 */
	private org.json.simple.JSONObject popSocketJson(com.zalrolix.screens.mydeals.upsell.product.popsocket.template.LayoutTemplate template, PopSocketItem popSocketItem) {
		if (popSocketItem == null) {
			return null;
		}
		ArrayList<PopSocketPhoto> photos = popSocketItem.getPhotos();
		if (photos == null || photos.isEmpty()) {
			return null;
		}
		PopSocketPhoto photo = photos.get(0);
		MDCartItem cartItem = getItemByItemID(photo.getItemID());
		org.json.simple.JSONObject result = itemPhotoJson(cartItem);
		org.json.simple.JSONObject size_json = new org.json.simple.JSONObject();
		size_json.put("count", popSocketItem.getQuantity());
		size_json.put("template_name", template.getTemplateId());
		JSONArray photo_array = new JSONArray();

		for (PopSocketPhoto popSocketPhoto : photos) {
			org.json.simple.JSONObject photojsob = itemPhotoJson(getInstance().getItemByItemID(popSocketPhoto.getItemID()));
			photojsob.put("slot_id", popSocketPhoto.getSlotName());
			putEditInfo(photojsob, popSocketPhoto.getEditInfo());
			photo_array.add(photojsob);
		}
		size_json.put("photos", photo_array);
		org.json.simple.JSONObject sizes = new org.json.simple.JSONObject();
		sizes.put(popSocketItem.getSkuKey(), size_json);
		result.put("sizes", sizes);
		return result;
	}

	/**
	 * Same shape as the mask entry, plus layout and background ids. It also adds a layout_data map
	 * with the rectangle of each slot that holds a photo. The template id is written twice, as
	 * template_name and as universal_template_name.
	 */
	private org.json.simple.JSONObject dynamicJson(Template template, DynamicItem item) {
		if (item == null) {
			return null;
		}
		ArrayList<DynamicPhoto> photos = item.getPhotos();
		if (photos == null || photos.isEmpty()) {
			return null;
		}
		DynamicPhoto photo = photos.get(0);
		MDCartItem cartItem = getItemByItemID(photo.getItemID());
		org.json.simple.JSONObject result = itemPhotoJson(cartItem);
		org.json.simple.JSONObject size_json = new org.json.simple.JSONObject();
		size_json.put("count", item.getQuantity(item.getSkuKey()));
		size_json.put("template_name", template.getTemplateId());
		size_json.put("universal_template_name", template.getTemplateId());
		size_json.put("layout_id", item.getLayoutId());
		size_json.put("background_id", item.getBackgroundId());
		JSONArray photo_array = new JSONArray();
		org.json.simple.JSONObject layout_data = new org.json.simple.JSONObject();
		List<PhotoSlot> photoSlots = item.getPhotoSlots();
		for (DynamicPhoto dynamicPhoto : photos) {
			org.json.simple.JSONObject photojsob = itemPhotoJson(getInstance().getItemByItemID(dynamicPhoto.getItemID()));
			photojsob.put("slot_id", dynamicPhoto.getSlotName());
			putEditInfo(photojsob, dynamicPhoto.getEditInfo());
			// Picks the first slot whose name equals the photo's slot name. Photos with no
			// matching slot add no rectangle, and a second photo in the same slot overwrites it.
			PhotoSlot slot = CollectionsKt.firstOrNull(photoSlots, photoSlot -> matchPhotoSlot(dynamicPhoto, photoSlot));
			if (slot != null) {
				putSlotRect(layout_data, slot);
			}
			photo_array.add(photojsob);
		}
		size_json.put("photos", photo_array);
		size_json.put("layout_data", layout_data);

		DynamicCaption caption = item.getDefaultCaption();
		if (caption != null) {
			size_json.put("caption", caption.addPopcornWithLineBreaks());
			//如果与设置值相等，说明没变过
			size_json.put("is_text_edited", !item.isDefaultCaption(0));
			size_json.put("color", caption.getColor());
			size_json.put("font", caption.getFaceUrl());
			size_json.put("align", caption.getAlignValue());
			org.json.simple.JSONObject text_slot_json = new org.json.simple.JSONObject();
			text_slot_json.put("line_height", caption.getSlotLineHeight());
			text_slot_json.put("scale", caption.getSlotScale());
			text_slot_json.put("rotate", caption.getSlot_rotate());
			text_slot_json.put("x", caption.getX());
			text_slot_json.put("y", caption.getY());
			text_slot_json.put("w", caption.getW());
			text_slot_json.put("h", caption.getH());
			text_slot_json.put("default_h", caption.getDefaultH());
			text_slot_json.put("top_spacing", caption.getTopSpace());
			size_json.put("text_slot", text_slot_json);
		}

		String de_bg_color = item.getColor();
		if (!TextUtils.isEmpty(de_bg_color)) {
			size_json.put("bg_color", de_bg_color);
		}
		org.json.simple.JSONObject sizes = new org.json.simple.JSONObject();
		sizes.put(item.getSkuKey(), size_json);
		result.put("sizes", sizes);
		return result;
	}

	/**
	 * Compares slot names with equals, so a photo whose slotName is null throws
	 * NullPointerException.
	 */
	private static Boolean matchPhotoSlot(DynamicPhoto dp, PhotoSlot ps) {
		return dp.slotName.equals(ps.slotName);
	}

	/**
	 * Writes the slot's x2, y2, width2 and height2 values under its slot name.
	 */
	private void putSlotRect(org.json.simple.JSONObject parent, PhotoSlot slot) {
		org.json.simple.JSONObject j_slot_ins = new org.json.simple.JSONObject();
		j_slot_ins.put("x", slot.x2);
		j_slot_ins.put("y", slot.y2);
		j_slot_ins.put("w", slot.width2);
		j_slot_ins.put("h", slot.height2);
		parent.put(slot.slotName, j_slot_ins);
	}

	/**
	 * Common per-photo fields shared by every product entry. item must be non-null and also
	 * present in the current cart: the item is looked up again by id there, and that result is
	 * dereferenced.
	 */
	private org.json.simple.JSONObject itemPhotoJson(MDCartItem item) {
		org.json.simple.JSONObject photo_json = new org.json.simple.JSONObject();
		photo_json.put("itemID", item.getItemID());
		MDCartItem cartItem = getInstance().getItemByItemID(item.getItemID());
		photo_json.put("itemUploadTime", cartItem.selectedPhoto.uploadId);
		if (!TextUtils.isEmpty(cartItem.selectedPhoto.uploadGuid)) {
			photo_json.put("guid", cartItem.selectedPhoto.uploadGuid);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		photo_json.put("photoCreateTime", sdf.format(new Date(cartItem.createdTime)));

		// Same client_ori rule as appendItemJson: -1 is left out and 0 is saved back as 1.
		if (cartItem.clientOri >= 0) {
			if (cartItem.clientOri == 0) {
				cartItem.clientOri = 1;
			}
			photo_json.put("client_ori", cartItem.clientOri);
		}

		if (cartItem.imageSize != null) {
			photo_json.put("file_size", cartItem.imageSize);
		}

		if (cartItem.imageCheckSum != null) {
			photo_json.put("md5", cartItem.imageCheckSum);
		}
		if (!TextUtils.isEmpty(cartItem.getCartIdx())) {
			photo_json.put(CART_IDX, cartItem.getCartIdx());
		}

		Source source = cartItem.getSelectedPhoto().source;
		if (source == null) {
			source = Source.Local;
		}
		photo_json.put("itemSource", source.name().toLowerCase());

		return photo_json;
	}

	/**
	 * Writes the upsell sizes of one cart item into photo, keyed by upsell key or SKU. A null
	 * productType gathers the keys of every checkout PCU product. Zero counts are skipped. Mug,
	 * pillow and journal keys get template and caption fields. Three output shapes follow: the
	 * McDreamy pillow under the dreamy SKU, a photo bundle, and plain frame edit info.
	 */
	private void appendFrameUpsellJson(org.json.simple.JSONObject photo, ProductType productType, MDCartItem item) {
		List<String> frameUpsellList;
		//return all the upsell products.
		if (productType == null) {
			// For a null type the list is the union over all checkout PCU products, in that order.
			// A key that matches several products appears once for each.
			frameUpsellList = new ArrayList<String>();
			List<MyDealsProductFactory.Product> pcuProducts = MyDealsUpsellManager.getInstance().getAllCheckoutPCUs();
			for (MyDealsProductFactory.Product pcuProduct : pcuProducts) {
				List<String> pcuProductUpsellingList = item.getFrameUpsellList(pcuProduct.getType());
				frameUpsellList.addAll(pcuProductUpsellingList);
			}
		} else {
			frameUpsellList = item.getFrameUpsellList(productType);
		}
		int frameCount = 0;
		for (String key : frameUpsellList) {
			int cnt = item.getFrameUpsellQuantity(key);
			frameCount += cnt;
			// In McDreamy mode the pillow count comes from the current dreamy item instead of the
			// frame upsell quantity. For example, a stored 0 with a dreamy quantity of 2 still
			// writes count 2.
			if (isMcDreamyPillowUpsell(productType, key)) {
				DreamyItem dreamyItem = DreamyItemCache.getInstance().getCurrentItem();
				if (dreamyItem != null) {
					cnt = dreamyItem.getQuantity(dreamyItem.getSkuKey());
				}
			}
			if (cnt <= 0) {
				continue;
			}
			org.json.simple.JSONObject sizejo = new org.json.simple.JSONObject();
			sizejo.put("count", cnt);
			// Mug fields are added only when the export covers mugs (MUG or ALL) and a mug item
			// was set. Any exception, such as a template of null, is printed and leaves the fields
			// written so far in place.
			if (MyDealsProductFactory.getInstance().isMugUpsellType(key) && (productType == ProductType.MUG || productType == ProductType.ALL)) {
				if (mugItem != null) {
					try {
						sizejo.put("template_name", mugItem.getLayoutTemplate().getTemplateId());
						// Text-only templates list every text slot in a "captions" array. Other
						// templates send only the default caption's fields flattened into the size
						// object.
						if (mugItem.getLayoutTemplate().isTextOnly()) {
							org.json.JSONArray ary = new org.json.JSONArray();
							sizejo.put("captions", ary);
							for (MugCaption caption : mugItem.getTexts()) {
								JSONObject json = new JSONObject();
								json.put("caption", caption.getContent());
								json.put("name", caption.getSlotName());
								json.put("is_text_edited", !caption.isLocalEdited());
								json.put("caption_color", caption.getColor());
								json.put("caption_font", caption.getFont().getValue());
								json.put("caption_align", caption.getAlgin().getValue());
								ary.put(json);
							}
						} else {
							MugCaption defaultCaption = mugItem.getDefaultCaption();
							if (defaultCaption != null) {
								sizejo.put("caption", defaultCaption.getContent());
								sizejo.put("is_text_edited", !mugItem.isDefaultCaption());
								sizejo.put("caption_color", defaultCaption.getColor());
								sizejo.put("caption_font", defaultCaption.getFont().getValue());
								sizejo.put("caption_align", defaultCaption.getAlgin().getValue());
							}
						}
						if (!TextUtils.isEmpty(mugItem.getColor())) {
							sizejo.put("color", mugItem.getColor());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (MyDealsProductFactory.getInstance().isPillowUpsellType(key) && (productType == ProductType.PILLOW || productType == ProductType.ALL)) {
				// The McDreamy flag switches the source from the cart's pillow item to the current
				// dreamy item.
				PillowItem pillowItem = this.pillowItem;
				if (McDreamyManager.getInstance().isMcDreamy()) {
					pillowItem = DreamyItemCache.getInstance().getCurrentItem();
				}
				if (pillowItem != null) {
					try {
						sizejo.put("template_name", pillowItem.getLayoutTemplate().getTemplateId());
						PillowCaption defaultCaption = pillowItem.getDefaultCaption();
						if (defaultCaption != null) {
							// An unchanged default caption is sent as an empty string, and only an
							// edited caption sends its text.
							sizejo.put("caption", pillowItem.isDefualtCaption(0) ? "" : defaultCaption.getContent());
							sizejo.put("is_text_edited", !pillowItem.isDefualtCaption(0));
							sizejo.put("caption_color", defaultCaption.getColor());
							sizejo.put("caption_font", defaultCaption.getFont().getValue());
							sizejo.put("caption_align", defaultCaption.getAlgin().getValue());
						}
						if (!TextUtils.isEmpty(pillowItem.getColor())) {
							sizejo.put("color", pillowItem.getColor());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (MyDealsProductFactory.getInstance().isJournalUpsellType(key) && (productType == ProductType.JOURNAL || productType == ProductType.ALL)) {
				// Journal fields follow the same rules as the pillow, with the cart's journal item
				// as the only source.
				JournalItem journalItem = this.journalItem;
				if (journalItem != null) {
					try {
						sizejo.put("template_name", journalItem.getLayoutTemplate().getTemplateId());
						JournalCaption defaultCaption = journalItem.getDefaultCaption();
						if (defaultCaption != null) {
							sizejo.put("caption", journalItem.isDefualtCaption(0) ? "" : defaultCaption.getContent());
							sizejo.put("is_text_edited", !journalItem.isDefualtCaption(0));
							sizejo.put("caption_color", defaultCaption.getColor());
							sizejo.put("caption_font", defaultCaption.getFont().getValue());
							sizejo.put("caption_align", defaultCaption.getAlgin().getValue());
						}
						if (!TextUtils.isEmpty(journalItem.getColor())) {
							sizejo.put("color", journalItem.getColor());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The dreamy pillow's entry is stored under the dreamy SKU key, not the upsell key. It
			// takes the edit info of the dreamy item's default photo. Without a current dreamy
			// item nothing is written for this key.
			if (isMcDreamyPillowUpsell(productType, key)) {
				// Add dreamy pillow
				DreamyItem dreamyItem = DreamyItemCache.getInstance().getCurrentItem();
				if (dreamyItem == null) {
					continue;
				}
				MDImageMeta meta = dreamyItem.getDefaultPhoto().getEditInfo();
				putEditInfo(sizejo, meta);
				photo.put(dreamyItem.getSkuKey(), sizejo);
			} else if (isPhotoBundleUpsell(productType, key)) {
				// A photo bundle gets an "edits" map with one entry per print size and a fixed
				// count of 1. The count computed above is not used for it. Any exception leaves
				// this key out completely, including a size without edit info, where meta.zoom
				// throws.
				try {
					JSONObject editsJson = new JSONObject();
					JSONObject edits = new JSONObject();
					for (String size : item.getSizeList()) {
						// finish is written for every size into the same object, so the last size
						// in the map's order decides the value.
						editsJson.put("finish", item.getFinish(size));
						MDImageMeta meta = item.getEditInfo(size);
						JSONObject editJson = new JSONObject();
						editJson.put("relativeZoom", meta.zoom);
						editJson.put("relativeOffsetX", meta.offsetX);
						editJson.put("relativeOffsetY", meta.offsetY);
						editJson.put("bdr", meta.frameWidth);
						editJson.put("rotate", meta.rotate);
						editJson.put("flipped", meta.flipped);
						editJson.put("filterEffect", meta.filterEffect);
						if (meta.imageSize != null) {
							editJson.put("frame_style", meta.imageSize.width > meta.imageSize.height ? "horizontal" : "vertical");
						}
						edits.put(size, editJson);
					}
					editsJson.put("edits", edits);
					editsJson.put("count", 1);
					photo.put(key, editsJson);
				} catch (Exception e) {
				}
			} else {
				// Plain upsells such as frames use the frame edit info. frame_style is
				// "horizontal" when the stored frame size is wider than tall, else "vertical"; for
				// example 800×600 gives horizontal and 600×600 vertical.
				MDImageMeta meta = item.getFrameEditInfo(key);
				putEditInfo(sizejo, meta);
				if (meta != null && meta.imageSize != null) {
					sizejo.put("frame_style", meta.imageSize.width > meta.imageSize.height ? "horizontal" : "vertical");
				}
				photo.put(key, sizejo);
			}
		}
	}

	/**
	 * Writes the seven edit fields. grayed is true only for the grayscale filter, and bdr is the
	 * frame width. A null meta writes the neutral values: zoom 1, no rotation, offset or flip, not
	 * grayed and bdr 0.
	 */
	private void putEditInfo(org.json.simple.JSONObject jo, MDImageMeta meta) {
		if (meta != null) {
			try {
				jo.put("relativeZoom", meta.zoom);
				jo.put("rotate", meta.rotate);
				jo.put("relativeOffsetX", meta.offsetX);
				jo.put("relativeOffsetY", meta.offsetY);
				jo.put("flipped", meta.flipped);
				if (meta.filterEffect == MDImageMeta.FILTER_GRAYSCALE) {
					jo.put("grayed", true);
				} else {
					jo.put("grayed", false);
				}
				jo.put("bdr", meta.frameWidth);
				Logger.i("Editor info", jo.toJSONString());
			} catch (Exception e) {

			}
		} else {
			jo.put("relativeZoom", 1);
			jo.put("rotate", 0);
			jo.put("relativeOffsetX", 0);
			jo.put("relativeOffsetY", 0);
			jo.put("flipped", false);
			jo.put("grayed", false);
			jo.put("bdr", 0);
		}
	}

	/**
	 * Template-only state: only the template id is saved in SecurePrefs, and the item itself is
	 * gone after a restart.
	 */
	private MugItem mugItem;

	public void clearMugItem() {
		mugItem = null;
		SecurePrefs.instance().remove("cart_mugitem_templateid");
	}

	/**
	 * A null item is still stored, and the NullPointerException from reading its template is only
	 * printed, so the saved template id is left unchanged.
	 */
	public void setMugItem(MugItem mugitem) {
		mugItem = mugitem;
		try {
			SecurePrefs.instance().putString("cart_mugitem_templateid", mugItem.getLayoutTemplate().getTemplateId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PillowItem pillowItem;

	public void clearPillowItem() {
		pillowItem = null;
		SecurePrefs.instance().remove("cart_pillowitem_templateid");
	}

	/**
	 * Same pattern as setMugItem, under the pillow key.
	 */
	public void setPillowItem(PillowItem pillowItem) {
		this.pillowItem = pillowItem;
		try {
			SecurePrefs.instance().putString("cart_pillowitem_templateid", this.pillowItem.getLayoutTemplate().getTemplateId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JournalItem journalItem;

	public void clearJournalItem() {
		journalItem = null;
		SecurePrefs.instance().remove("cart_journalitem_templateid");
	}

	/**
	 * Same pattern as setMugItem, under the journal key.
	 */
	public void setJournalItem(JournalItem journalItem) {
		this.journalItem = journalItem;
		try {
			SecurePrefs.instance().putString("cart_journalitem_templateid", this.journalItem.getLayoutTemplate().getTemplateId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public boolean isFaceDetectionEnabled() {
		return faceDetectionEnabled;
	}

	public void setFaceDetectionEnabled(boolean faceDetectionEnabled) {
		this.faceDetectionEnabled = faceDetectionEnabled;
	}

	/**
	 * Promo codes also live in SecurePrefs through their setters; orderNumber is kept only here
	 * and in the Parcel.
	 */
	private String promoCode, promoOverlayCode, deepLinkPromoCode, notificationPromoCode, orderNumber;
	/**
	 * Starts as standard shipping. removeShippingMethod only deletes the saved preference and does
	 * not touch this field.
	 */
	private String shippingMethod = STANDARD_SHIPPING;
	private String cartVersion = "1.0";
	/**
	 * Starts as an empty object. containCartIdx checks keys here, and CartPhoto.isUploadCompleted
	 * resets an upload whose cart index is not found in it.
	 */
	private JSONObject cartIdxJson = new JSONObject();
	private boolean cartChanged = false;
	/**
	 * The normal order item that carries gift box upsell keys. addGiftBox picks it, and both cart
	 * JSON builders append it after the regular items.
	 */
	private MDCartItem giftBoxItem = null;
	private ArrayList<MDCartItem> normalOrderItems = new ArrayList<MDCartItem>();
	private JSONObject cartJson = null;
	private boolean faceDetectionEnabled = false;
	private CartType cartType = CartType.NormalPrint;
	/**
	 * Items kept apart from the cart list; addTempItem refuses null and duplicates.
	 */
	private Vector<MDCartItem> tempItems = new Vector<MDCartItem>();
	private Application application;
	/**
	 * Makes cleanCartDataAndFile run one at a time on this object.
	 */
	private final Lock fileLock = new ReentrantLock();

	/**
	 * Only called from cartOfType, which calls refreshCartGUID right after, so every new cart
	 * starts with a fresh GUID.
	 */
	private MDCart(Application app, CartType cartType) {
		this.cartType = cartType;
		application = app;
		items = new Vector<MDCartItem>();
		extras = new HashMap<String, String>();
		if (SecurePrefs.instance().getString(cartType + "mydealslib_cart_guid", "-1").equals("-1") && CartType.NormalPrint == cartType) {
			SecurePrefs.instance().getString("mydealslib_cart_guid", "-1");
		}
	}

	/**
	 * Reads the fields in the same order as writeToParcel. The leading int is read and ignored.
	 */
	private MDCart(Parcel source) {
		// parcel format version
		source.readInt();
		guid = source.readString();
		items = new Vector<MDCartItem>(source.readArrayList(MDCartItem.class.getClassLoader()));
		promoCode = source.readString();
		subtotal = source.readDouble();
		total = source.readDouble();
		// The three flags travel as one boolean array. The sizes must match, since
		// readBooleanArray checks the array length.
		boolean[] boolvalues = new boolean[3];
		source.readBooleanArray(boolvalues);
		totalsCalculated = boolvalues[0];
		faceDetectionEnabled = boolvalues[1];
		orderPlaced = boolvalues[2];
		extras = source.readHashMap(HashMap.class.getClassLoader());
		promoOverlayCode = source.readString();
		deepLinkPromoCode = source.readString();
		notificationPromoCode = source.readString();
		orderNumber = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A leading 1 is written first and skipped on read; it keeps the layout the Parcel
		// constructor expects.
		dest.writeInt(1);
		dest.writeString(guid);
		dest.writeList(items);
		dest.writeString(promoCode);
		dest.writeDouble(subtotal);
		dest.writeDouble(total);
		dest.writeBooleanArray(new boolean[]{totalsCalculated, faceDetectionEnabled, orderPlaced});
		dest.writeMap(extras);
		dest.writeString(promoOverlayCode);
		dest.writeString(deepLinkPromoCode);
		dest.writeString(notificationPromoCode);
		dest.writeString(orderNumber);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private boolean orderPlaced = false;
	private boolean selectPhotoOverlayShown = false;
	private int initialSelectPhotoCount = 0;
	private boolean upgradePending = false;
	private int upgradeCount = 0;
	/**
	 * Cart-level copies of the upsell state. Nothing in this class reads them; item JSON uses each
	 * item's own fields.
	 */
	private HashSet<String> upsellingData = new HashSet<String>();
	private HashMap<String, Boolean> upsellingResult = new HashMap<String, Boolean>();
	private HashMap<String, HashMap<String, Boolean>> upsellingFinalResult = new HashMap<String, HashMap<String, Boolean>>();
	/**
	 * -1 means no countdown; resetCartCountDownEndTime restores it and deletes the saved value.
	 */
	private long cartCountDownEndTime = -1L;

	/**
	 * Upload state of one selected photo; it is Serializable because MDCartItem writes it into its
	 * Parcel with writeSerializable.
	 */
	public static class CartPhoto implements Serializable {
		private static final long serialVersionUID = 4590611596963273762L;
		public String uploadId;
		public Source source;
		public float uploadProgress = 0;
		public boolean uploadCompleted = false;
		public int uploadRetries = 0;
		public boolean needsReupload = false;
		/**
		 * A SoftReference lets the system reclaim the thumbnail, so getThumbnail can return null
		 * even after setThumbnail.
		 */
		private SoftReference<Bitmap> thumbnailRef = null;
		public long selectedTime;
		public long uploadTime;
		public long downloadTime;
		public long fetchedTime;
		public String selectPhotoTime;
		public String uploadCartId;
		public String uploadGuid;

		/**
		 * All three timestamps start at the same current time, with selectPhotoTime as its decimal
		 * string. The upload cart id and GUID start empty, so the reset checks treat the photo as
		 * not uploaded anywhere.
		 */
		public CartPhoto() {
			long now = System.currentTimeMillis();
			selectedTime = now;
			uploadTime = now;
			downloadTime = now;
			fetchedTime = 0L;
			selectPhotoTime = String.valueOf(now);
			uploadCartId = "";
			uploadGuid = "";
		}

		/**
		 * Clears upload progress and identifiers so the photo counts as not uploaded; the
		 * timestamps are kept.
		 */
		public void ResetStatus() {
			uploadProgress = 0;
			uploadCompleted = false;
			uploadRetries = 0;
			needsReupload = false;
			uploadId = null;
			uploadCartId = "";
			uploadGuid = "";
		}

		/**
		 * Checks whether the upload still belongs to this cart, and resets the status if not. The
		 * first check covers an upload made under another cart GUID (case-insensitive) whose cart
		 * index is empty or unknown. The second covers a non-empty cart index missing from
		 * cartIdxJson. For example, an upload under "A" while the cart GUID is "B" and cartIdx is
		 * "" resets and returns false.
		 */
		public boolean isUploadCompleted(MDCartItem item) {
			if (!TextUtils.isEmpty(uploadCartId) && !uploadCartId.equalsIgnoreCase(MDCart.getInstance().getGuid()) && (TextUtils.isEmpty(item.getCartIdx()) || !MDCart.getInstance().containCartIdx(item.getCartIdx()))) {
				ResetStatus();
			}
			if (!TextUtils.isEmpty(item.getCartIdx()) && !MDCart.getInstance().containCartIdx(item.getCartIdx())) {
				ResetStatus();
			}
			// Complete only when the flag is set and an upload id exists; the checks above can
			// clear both first, so this call may change the photo.
			return uploadCompleted && !TextUtils.isEmpty(uploadId);
		}

		/**
		 * null is stored as Local, so this setter never leaves the source unset.
		 */
		public void setSource(Source s) {
			if (s == null) {
				source = Source.Local;
				return;
			}
			source = s;
		}

		public Bitmap getThumbnail() {
			if (thumbnailRef == null) {
				return null;
			}
			return thumbnailRef.get();
		}

		public void setThumbnail(Bitmap bitmap) {
			thumbnailRef = new SoftReference<Bitmap>(bitmap);
		}
	}

	/**
	 * One photo in the cart. Per print size it keeps quantity, finish and edit info. Per upsell
	 * key it keeps quantity and frame edit info. It also holds face data, upload state, and three
	 * upsell selection maps saved in files named with its item id.
	 */
	public static class MDCartItem implements Parcelable {
		public static final Creator<MDCartItem> CREATOR = new Creator<MDCartItem>() {
			@Override
			public MDCartItem createFromParcel(Parcel source) {
				return new MDCartItem(source);
			}

			@Override
			public MDCartItem[] newArray(int size) {
				return new MDCartItem[size];
			}
		};
		private CartPhoto selectedPhoto = new CartPhoto();
		private String itemId;
		private String uri;
		private String uriFallBack;
		private String preview;
		private String extraText;
		private String lastSelectSize;
		private Source source;
		/**
		 * Cart index tied to a server cart, checked against the cart's cartIdxJson. It is exported
		 * as "CartIdx" in item files and as "cartIdx" in order JSON.
		 */
		private String cartIdx = "";
		/**
		 * -1 means no orientation is known, and the JSON writers omit it then.
		 */
		private int clientOri = -1;
		/**
		 * Keys are print size names. A key with quantity 0 still counts in getSizeList but not in
		 * hasSize.
		 */
		private HashMap<String, Integer> quantities = new HashMap<String, Integer>();
		private HashMap<String, String> finishes = new HashMap<String, String>();
		private String photoId;
		private String albumName;
		private HashMap<String, MDImageMeta> editInfos = new HashMap<>();
		/**
		 * Records sizes whose quantity first reached 10 or more in setQuantity; once set, the flag
		 * is never cleared here.
		 */
		private HashMap<String, Boolean> sizeFlags = new HashMap<String, Boolean>();
		private String itemName;
		private int imageWidth;
		private int imageHeight;
		private String imageSize;
		private String imageCheckSum;
		private int forcePaid;
		private long createdTime;
		/**
		 * Keys are upsell request keys; getFrameUpsellList(ProductType) sorts them into products
		 * through MyDealsProductFactory.
		 */
		private HashMap<String, Integer> frameUpsellQuantities = new HashMap<String, Integer>();
		private HashMap<String, MDImageMeta> frameEditInfos = new HashMap<String, MDImageMeta>();
		private int useQuantityRecord;
		private boolean justForUpsell = false;
		/**
		 * -1 means no eye center is known.
		 */
		private double eyeCenterX = -1, eyeCenterY = -1;
		private WDFace totalFace;
		private List<WDFace> faces;
		private long lastModified = System.currentTimeMillis();
		private int extraCount = 0;
		private boolean filted = false;
		private HashSet<String> upsellingData = new HashSet<String>();
		private HashMap<String, Boolean> upsellingResult = new HashMap<String, Boolean>();
		private HashMap<String, HashMap<String, Boolean>> upsellingFinalResult = new HashMap<String, HashMap<String, Boolean>>();

		/**
		 * Appends the item id so each item gets its own cache files, for example
		 * "cart_upselling_data_" + "abc" gives "cart_upselling_data_abc". An empty or null key is
		 * returned as is.
		 */
		private String cacheKeyFor(String key) {
			if (TextUtils.isEmpty(key)) {
				return key;
			}
			return key + itemId;
		}

		/**
		 * Starts every text field empty, the source Local, and the creation time now. lastModified
		 * is 0 here, replacing the field's current-time initializer.
		 */
		public MDCartItem() {
			itemId = "";
			uri = "";
			uriFallBack = "";
			preview = "";
			source = Source.Local;
			cartIdx = "";
			photoId = "";
			albumName = "";
			itemName = "";
			imageWidth = 0;
			imageHeight = 0;
			imageSize = null;
			imageCheckSum = null;
			forcePaid = 0;
			createdTime = System.currentTimeMillis();
			lastModified = 0;
			totalFace = null;
			faces = null;
		}

		/**
		 * Reads fields in the same order as writeToParcel. Any exception stops reading and leaves
		 * the later fields at their defaults. The upsell selection maps are not in the Parcel and
		 * are reloaded from their files when the item id is non-empty.
		 */
		private MDCartItem(Parcel source) {
			try {
				itemId = source.readString();
				uri = source.readString();
				uriFallBack = source.readString();
				preview = source.readString();
				selectedPhoto = (CartPhoto) source.readSerializable();
				extraText = source.readString();
				lastSelectSize = source.readString();
				int index = source.readInt();
				// -1 stands for a null source, and any other value is an ordinal into
				// Source.values().
				this.source = index == -1 ? null : Source.values()[index];
				cartIdx = source.readString();
				photoId = source.readString();
				albumName = source.readString();
				itemName = source.readString();
				imageWidth = source.readInt();
				imageHeight = source.readInt();
				clientOri = source.readInt();
				imageSize = source.readString();
				imageCheckSum = source.readString();
				forcePaid = source.readInt();
				createdTime = source.readLong();
				int quantitySize = source.readInt();
				for (int i = 0; i < quantitySize; i++) {
					putQuantityValue(source.readString(), source.readInt());
				}

				int editInfoSize = source.readInt();
				for (int i = 0; i < editInfoSize; i++) {
					String key = source.readString();
					MDImageMeta info = new MDImageMeta();
					// The object created on the line above is replaced at once by the one read
					// from the Parcel.
					info = source.readParcelable(MDImageMeta.class.getClassLoader());
					editInfos.put(key, info);
				}

				int frameSize = source.readInt();
				for (int i = 0; i < frameSize; i++) {
					setFrameUpsellQuantity(source.readString(), source.readInt());
				}
				justForUpsell = source.readByte() != 0;
				useQuantityRecord = source.readInt();
				eyeCenterX = source.readDouble();
				eyeCenterY = source.readDouble();
				lastModified = source.readLong();
				extraCount = source.readInt();
				totalFace = source.readParcelable(WDFace.class.getClassLoader());
				faces = new ArrayList<WDFace>();
				source.readTypedList(faces, WDFace.CREATOR);
				filted = source.readByte() != 0;
				if (!TextUtils.isEmpty(itemId)) {
					loadUpsellingCache();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		/**
		 * Return the live collections; changes made through them are not written to the cache
		 * files.
		 */
		public HashSet<String> getUpsellingData() {
			return upsellingData;
		}

		public HashMap<String, Boolean> getUpsellingResult() {
			return upsellingResult;
		}

		public HashMap<String, HashMap<String, Boolean>> getUpsellingFinalResult() {
			return upsellingFinalResult;
		}

		/**
		 * Saves under "cart_upselling_data_" with a trailing underscore, the same name that
		 * loadUpsellingCache and clearUpsellingData use.
		 */
		public void putUpsellingData(String key) {
			if (upsellingData == null) {
				upsellingData = new HashSet<>();
			}
			upsellingData.add(key);
			// Also copies the set into SecurePrefs under one fixed key that does not include the
			// item id, so each item's call replaces the previous item's copy.
			saveUpsellingData(upsellingData);
			if (upsellingData == null || upsellingData.size() <= 0) {
				ObjectFileStore.deleteFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_data_"));
			} else {
				ObjectFileStore.saveSerializableObjectToFile(AppConfig.getApplication(), upsellingData, cacheKeyFor("cart_upselling_data_"));
			}
		}

		private void putUpsellingResult(String key, boolean selected) {
			if (upsellingResult == null) {
				upsellingResult = new HashMap<>();
			}
			// A choice made by the user. The matching final-result entry, if any, is marked
			// modified with the new selection. Both maps are kept in memory, but only the result
			// map is saved right away.
			upsellingResult.put(key, selected);

			//针对itemID下的key, 更新final result中的修改状态
			if (upsellingFinalResult != null) {
				HashMap<String, Boolean> hashMap = upsellingFinalResult.get(key);
				if (hashMap != null) {
					hashMap.put(MDCart.MODIFIED, true);
					hashMap.put(MDCart.SELECTED, selected);
				}
			}

			if (upsellingResult == null || upsellingResult.size() <= 0) {
				ObjectFileStore.deleteFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_result_"));
			} else {
				ObjectFileStore.saveSerializableObjectToFile(AppConfig.getApplication(), upsellingResult, cacheKeyFor("cart_upselling_result_"));
			}
		}

		/**
		 * Replaces the final-result entry for key. isDefault is stored under SELECTABLE. MODIFIED
		 * is true when the user already has a result for the key, so results must be restored
		 * before final results. The whole map is then saved to the item's file.
		 */
		public void updateUpsellingFinalResult(String key, boolean isDefault, boolean isSelected, boolean isDisabled) {
			if (upsellingFinalResult == null) {
				upsellingFinalResult = new HashMap<String, HashMap<String, Boolean>>();
			}
			HashMap<String, Boolean> hashMap = new HashMap<>();
			hashMap.put(MDCart.DISABLED, isDisabled);
			hashMap.put(MDCart.MODIFIED, upsellingResult != null && upsellingResult.containsKey(key));
			hashMap.put(MDCart.SELECTABLE, isDefault);
			hashMap.put(MDCart.SELECTED, isSelected);
			upsellingFinalResult.put(key, hashMap);
			if (upsellingFinalResult == null || upsellingFinalResult.size() <= 0) {
				ObjectFileStore.deleteFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_final_result_"));
			} else {
				ObjectFileStore.saveSerializableObjectToFile(AppConfig.getApplication(), upsellingFinalResult, cacheKeyFor("cart_upselling_final_result_"));
			}
		}


		/**
		 * Writes the set under a SecurePrefs key shared by all items.
		 */
		private void saveUpsellingData(HashSet<String> set) {
			SecurePrefs.instance().putStringSet("CartItemBoxCheckState_", set);
		}

		/**
		 * Reads all three selection maps from the item's cache files. Each read has its own try,
		 * so a missing or unreadable file leaves that map unchanged and the other two still load.
		 * Needs itemId to be set, since it names the files.
		 */
		@SuppressWarnings("unchecked")
		private void loadUpsellingCache() {
			//load upselling data
			try {
				Serializable object_data = ObjectFileStore.readSerializableObjectFromFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_data_"));
				if (object_data != null) {
					upsellingData = (HashSet<String>) object_data;
				}
			} catch (Exception e) {

			}
			//load upselling result data
			try {
				Serializable object_result = ObjectFileStore.readSerializableObjectFromFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_result_"));
				if (object_result != null) {
					upsellingResult = (HashMap<String, Boolean>) object_result;
				}
			} catch (Exception e) {

			}
			//load final upselling result data
			try {
				Serializable object_final = ObjectFileStore.readSerializableObjectFromFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_final_result_"));
				if (object_final != null) {
					upsellingFinalResult = (HashMap<String, HashMap<String, Boolean>>) object_final;
				}
			} catch (Exception e) {

			}
		}

		/**
		 * Empties all three maps in memory, deletes their files, and writes the now-empty data set
		 * to SecurePrefs.
		 */
		public void clearPhotoBoxCheckState() {
			clearUpsellingData();
			clearUpsellingResult();
			clearFinalUpsellingResult();
			saveUpsellingData(upsellingData);
		}

		public void clearUpsellingData() {
			if (upsellingData != null) {
				upsellingData.clear();
			}
			ObjectFileStore.deleteFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_data_"));
		}

		public void clearFinalUpsellingResult() {
			if (upsellingFinalResult != null) {
				upsellingFinalResult.clear();
			}
			ObjectFileStore.deleteFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_final_result_"));
		}

		private void clearUpsellingResult() {
			if (upsellingResult != null) {
				upsellingResult.clear();
			}
			ObjectFileStore.deleteFile(AppConfig.getApplication(), cacheKeyFor("cart_upselling_result_"));
		}

		/**
		 * Restores an item from the JSON written by exportJSONObject or exportPCUItemJSONObject.
		 * Any exception, such as an unparsable timestamp, ends the whole block. Fields after that
		 * point keep the defaults set by this().
		 */
		public MDCartItem(JSONObject jo) {
			this();
			try {
				if (!jo.isNull("useQuantityRecord")) {
					useQuantityRecord = jo.getInt("useQuantityRecord");
				}
				if (!jo.isNull("itemID")) {
					itemId = jo.getString("itemID");
				}
				if (!jo.isNull("CartIdx")) {
					cartIdx = jo.getString("CartIdx");
				}
				// optString turns a non-string value into its text, and isNull skips both absent
				// keys and JSON null.
				if (!jo.isNull("itemUploadCartID")) {
					selectedPhoto.uploadCartId = jo.optString("itemUploadCartID");
				}
				if (!jo.isNull("itemUploadTime")) {
					selectedPhoto.uploadId = jo.getString("itemUploadTime");
				}
				if (!jo.isNull("selectPhotoTime")) {
					selectedPhoto.selectPhotoTime = jo.getString("selectPhotoTime");
				}
				if (!jo.isNull("timestampForDownload")) {
					selectedPhoto.downloadTime = Long.valueOf(jo.getString("timestampForDownload"));
				}
				if (!jo.isNull("timestampForUpload")) {
					selectedPhoto.uploadTime = Long.valueOf(jo.getString("timestampForUpload"));
				}
				if (!jo.isNull("timestampSelected")) {
					selectedPhoto.selectedTime = Long.valueOf(jo.getString("timestampSelected"));
				}

				if (!jo.isNull("timestampFetched")) {
					selectedPhoto.fetchedTime = Long.valueOf(jo.getString("timestampFetched"));
				}

				if (!jo.isNull("uploadProgress")) {
					selectedPhoto.uploadProgress = Float.valueOf(jo.getString("uploadProgress"));
				}

				// An upload counts as done only if its id parses as a yyyyMMddHHmmss date no more
				// than 14 whole days old. A null id clears the flag. An id that does not parse
				// throws and ends the parsing of this item.
				if (!jo.isNull("uploadCompleted")) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					Date uploadDate = null;
					if (selectedPhoto.uploadId == null) {
						selectedPhoto.uploadCompleted = false;
					} else {
						uploadDate = sdf.parse(selectedPhoto.uploadId);
						Date now = new Date();
						long diff = now.getTime() - uploadDate.getTime();
						// Whole days through integer division, so 14 days 23 hours is 14 and keeps
						// the stored flag, while 15 days clears it.
						long days = diff / (1000 * 60 * 60 * 24);
						if (days > 14) {
							selectedPhoto.uploadCompleted = false;
						} else {
							selectedPhoto.uploadCompleted = Boolean.valueOf(jo.getString("uploadCompleted"));
						}
					}
				}

				if (!jo.isNull("guid")) {
					selectedPhoto.uploadGuid = jo.optString("guid");
				}

				// Accepts either an ordinal number or an enum name in any case, for example "3" or
				// "local". An out-of-range ordinal also falls through to the name match. If
				// nothing matches, the photo's source keeps its earlier value, null for a new
				// CartPhoto, and the item source copies it.
				if (!jo.isNull("kCartPhotoSource")) {
					String src = jo.getString("kCartPhotoSource");
					try {
						int srcInt = Integer.parseInt(src);
						selectedPhoto.source = Source.values()[srcInt];
					} catch (Exception e) {
						try {
							for (Source srcCmp : Source.values()) {
								if (srcCmp.name().compareToIgnoreCase(src) == 0) {
									selectedPhoto.source = srcCmp;
									break;
								}
							}
						} catch (Exception e1) {
							selectedPhoto.source = Source.Local;
						}
					}
					source = selectedPhoto.source;
				}

				if (!jo.isNull("uri")) {
					uri = jo.getString("uri");
				}

				if (!jo.isNull("uriFallBack")) {
					uriFallBack = jo.getString("uriFallBack");
				}

				if (!jo.isNull("preview")) {
					preview = jo.getString("preview");
				}

				if (!jo.isNull("photoid")) {
					photoId = jo.getString("photoid");
				}

				// Both sizes must be present; cacheFile false skips rewriting the file this item
				// was just read from.
				if (!jo.isNull("imageWidth") && !jo.isNull("imageHeight")) {
					setWidthHeight(jo.getInt("imageWidth"), jo.getInt("imageHeight"), false);
				}

				if (!jo.isNull("force4x6Paid")) {
					setForcePaid(jo.getInt("force4x6Paid"));
				}

				if (!jo.isNull("lastSelectSize")) {
					setLastSelectSize(jo.getString("lastSelectSize"));
				}

				if (!jo.isNull("isJustForUpsell")) {
					justForUpsell = jo.optBoolean("isJustForUpsell", false);
				}

				if (!jo.isNull("isFilted")) {
					filted = jo.optBoolean("isFilted", false);
				}

				if (!jo.isNull("photoCreateTime")) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						Date createdTimeDate = sdf.parse(jo.optString("photoCreateTime"));
						if (createdTimeDate != null) {
							createdTime = createdTimeDate.getTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (!jo.isNull("file_size")) {
					imageSize = jo.optString("file_size");
				}

				if (!jo.isNull("md5")) {
					imageCheckSum = jo.optString("md5");
				}

				// Absent or null orientation resets to -1 so the JSON writers leave it out.
				if (!jo.isNull("client_ori")) {
					clientOri = jo.getInt("client_ori");
				} else {
					clientOri = -1;
				}

				// face & eyes
				WDFaceResult wdFaceResult = FaceDetectionManager.getInstance().getFaceFromDB(itemId);
				// Face data comes from FaceDetectionManager's store by item id, not from this
				// JSON. Without a stored result the face fields stay at their defaults.
				if (wdFaceResult != null) {
					PointF eyesCenter = wdFaceResult.getEyeCenter();
					List<WDFace> faces = wdFaceResult.getAllFaces();
					WDFace totalFace = wdFaceResult.getTotalFace();
					if (eyesCenter != null) {
						setEyeCenterX(eyesCenter.x);
						setEyeCenterY(eyesCenter.y);
					} else {
						setEyeCenterX(-1);
						setEyeCenterY(-1);
					}
					setFaces(faces);
					setTotalFace(totalFace);
				}

				// upselling data and result
				if (!TextUtils.isEmpty(itemId)) {
					// Loading the files and clearing them right away means the JSON, not old
					// files, decides the selection state. Each put below writes the files again.
					loadUpsellingCache();
					clearPhotoBoxCheckState();
					//here we parse the upselling data and the selected result for record.
					org.json.JSONArray upsellingDataJsonArray = jo.optJSONArray("upsellings");
					// Each upselling key goes through putUpsellingData, which saves the files and
					// the shared preference on every call.
					if (upsellingDataJsonArray != null) {
						for (int i = 0; i < upsellingDataJsonArray.length(); i++) {
							//upselling data init.
							putUpsellingData(upsellingDataJsonArray.getString(i));
						}
					}

					//the result of the selected data need to be restored also.
					JSONObject upsellingResultJsonObject = jo.optJSONObject("upselling_results");
					if (upsellingResultJsonObject != null) {
						Iterator<String> iterator = upsellingResultJsonObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							boolean selected = CommonUtils.optBoolean(upsellingResultJsonObject, key, true);
							putUpsellingResult(key, selected);
						}
					}
					// Final results are restored after user results, so updateUpsellingFinalResult
					// can mark entries modified when a result exists.
					JSONObject upsellingFinalJsonObject = jo.optJSONObject(UPSELLING_FINAL_RESULT);
					if (upsellingFinalJsonObject != null) {
						Iterator<String> iterator = upsellingFinalJsonObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							JSONObject finalValueJson = upsellingFinalJsonObject.optJSONObject(key);
							if (finalValueJson != null) {
								boolean selectable = CommonUtils.optBoolean(finalValueJson, SELECTABLE, true);
								boolean selected = CommonUtils.optBoolean(finalValueJson, SELECTED, true);
								boolean disabled = CommonUtils.optBoolean(finalValueJson, DISABLED, true);
								updateUpsellingFinalResult(key, selectable, selected, disabled);
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Item id for a photo, or null for a null photo. Ids starting with "FREEPRINTS" are used
		 * as they are. The two sources named in the check hash their low-res path, and every other
		 * source hashes its path.
		 */
		public static String getItemIDByPhoto(Photo p) {
			if (p == null) {
				return null;
			}
			String dataToUse;
			if ((p.id != null) && (p.id.startsWith("FREEPRINTS"))) {
				return p.id;
			}
			if ((p.from == Source.Dropbox) || (p.from == Source.DropboxListAll)) {
				dataToUse = p.lowResPath;
			} else {
				dataToUse = p.path;
			}
			return HashUtils.getStringHash(dataToUse);
		}

		/**
		 * Appends the current time in milliseconds before hashing, so the same photo added twice
		 * gets different ids unless both calls fall in the same millisecond.
		 */
		public static String getItemIDByPhotoAndTime(Photo photo) {
			return HashUtils.getStringHash(getItemIDByPhoto(photo) + System.currentTimeMillis());
		}

		/**
		 * Same fields as exportJSONObject, without the per-size entries and without
		 * uploadProgress.
		 */
		public JSONObject exportPCUItemJSONObject() {
			JSONObject jo = new JSONObject();
			try {
				jo.put("itemID", getItemID());
				if(!TextUtils.isEmpty(getCartIdx())){
					jo.put("CartIdx", getCartIdx());
				}
				jo.put("itemUploadCartID", selectedPhoto.uploadCartId);
				jo.put("itemUploadTime", selectedPhoto.uploadId);
				jo.put("selectPhotoTime", selectedPhoto.selectPhotoTime);
				jo.put("timestampForUpload", String.valueOf(selectedPhoto.uploadTime));
				jo.put("timestampForDownload", String.valueOf(selectedPhoto.downloadTime));
				jo.put("timestampSelected", String.valueOf(selectedPhoto.selectedTime));
				jo.put("timestampFetched", String.valueOf(selectedPhoto.fetchedTime));
				jo.put("uploadCompleted", String.valueOf(selectedPhoto.uploadCompleted));
				if (!TextUtils.isEmpty(selectedPhoto.uploadGuid)) {
					jo.put("guid", selectedPhoto.uploadGuid);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				jo.put("photoCreateTime", sdf.format(new Date(createdTime)));
				if (selectedPhoto.source != null) {
					jo.put("kCartPhotoSource", selectedPhoto.source.name());
				} else {
					jo.put("kCartPhotoSource", Source.Local.name());
				}
				jo.put("uri", getUri());
				jo.put("uriFallBack", getUriFallBack());
				jo.put("preview", getPreview());
				jo.put("imageWidth", getImageWidth());
				jo.put("imageHeight", getImageHeight());
				jo.put("force4x6Paid", getForcePaid());
				jo.put("lastSelectSize", getLastSelectSize());
				jo.put("photoid", getPhotoId());
				jo.put("isJustForUpsell", isJustForUpsell());
				jo.put("useQuantityRecord", getUseQuantityRecord());
				jo.put("client_ori", clientOri);
				jo.put("isFilted", isFilted());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return jo;
		}

		/**
		 * The format CartItem2File saves and the JSON constructor reads. Each size name becomes a
		 * key with count, finish and any edit fields, beside the item's own fields. The upsell
		 * selection maps are not included, since they live in their own files.
		 */
		public JSONObject exportJSONObject() {
			JSONObject jo = new JSONObject();
			try {
				List<String> sizes = getSizeList();
				for (String size : sizes) {
					JSONObject sizejo = new JSONObject();
					sizejo.put("count", getQuantity(size));
					sizejo.put("finish", getFinish(size));
					MDImageMeta meta = getEditInfo(size);

					// Sizes without edit info carry only count and finish.
					if (meta != null) {
						sizejo.put("relativeZoom", meta.zoom);
						sizejo.put("rotate", meta.rotate);
						sizejo.put("relativeOffsetX", meta.offsetX);
						sizejo.put("relativeOffsetY", meta.offsetY);
						sizejo.put("flipped", meta.flipped);
						sizejo.put("filterEffect", meta.filterEffect);
						sizejo.put("bdr", meta.frameWidth);
					}
					jo.put(size, sizejo);
				}

				jo.put("itemID", getItemID());
				if(!TextUtils.isEmpty(getCartIdx())){
					jo.put("CartIdx", getCartIdx());
				}
				jo.put("itemUploadCartID", selectedPhoto.uploadCartId);
				jo.put("itemUploadTime", selectedPhoto.uploadId);
				jo.put("selectPhotoTime", selectedPhoto.selectPhotoTime);
				jo.put("timestampForUpload", String.valueOf(selectedPhoto.uploadTime));
				jo.put("timestampForDownload", String.valueOf(selectedPhoto.downloadTime));
				jo.put("timestampSelected", String.valueOf(selectedPhoto.selectedTime));
				jo.put("timestampFetched", String.valueOf(selectedPhoto.fetchedTime));
				jo.put("uploadCompleted", String.valueOf(selectedPhoto.uploadCompleted));
				jo.put("uploadProgress", String.valueOf(selectedPhoto.uploadProgress));
				if (!TextUtils.isEmpty(selectedPhoto.uploadGuid)) {
					jo.put("guid", selectedPhoto.uploadGuid);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				jo.put("photoCreateTime", sdf.format(new Date(createdTime)));
				if (selectedPhoto.source != null) {
					jo.put("kCartPhotoSource", selectedPhoto.source.name());
				} else {
					jo.put("kCartPhotoSource", Source.Local.name());
				}
				jo.put("uri", getUri());
				jo.put("uriFallBack", getUriFallBack());
				jo.put("preview", getPreview());
				jo.put("imageWidth", getImageWidth());
				jo.put("imageHeight", getImageHeight());
				jo.put("force4x6Paid", getForcePaid());
				jo.put("lastSelectSize", getLastSelectSize());
				jo.put("photoid", getPhotoId());
				jo.put("isJustForUpsell", isJustForUpsell());
				jo.put("useQuantityRecord", getUseQuantityRecord());
				jo.put("client_ori", clientOri);
				jo.put("isFilted", isFilted());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return jo;
		}

		/**
		 * Sets the quantity for a size and resets that size's finish to MATTE. The first time a
		 * size reaches 10 or more it is flagged in sizeFlags. With cacheFile the item is saved
		 * through the current cart, which names the file with that cart's GUID.
		 */
		public void setQuantity(String size, int quantity, boolean cacheFile) {
			if (!sizeFlags.containsKey(size) && quantity >= 10) {
				this.sizeFlags.put(size, true);
			}
			putQuantityValue(size, quantity);
			size.replace('x', '×');
			finishes.put(size, MATTE);

			if (cacheFile) {
				getInstance().CartItem2File(this);
			}
		}

		/**
		 * Stores the value as given; no flag, finish or file update, which is why the Parcel
		 * constructor uses it.
		 */
		public void putQuantityValue(String size, int quantity) {
			quantities.put(size, quantity);
		}

		public void setFrameUpsellQuantity(String requestKey, int quantity) {
			frameUpsellQuantities.put(requestKey, quantity);
		}

		public void deleteFrameUpsellQuantity(String requestKey) {
			frameUpsellQuantities.remove(requestKey);
		}

		/**
		 * Returns 0 for a null or unknown key, so callers can sum counts without null checks.
		 */
		public int getFrameUpsellQuantity(String requestKey) {
			if (requestKey == null) {
				return 0;
			}

			Integer quantity = frameUpsellQuantities.get(requestKey);

			if (quantity == null) {
				return 0;
			}

			return quantity;
		}

		/**
		 * Copies the keys into a new list, so callers can change the map while looping over the
		 * result.
		 */
		public List<String> getFrameUpsellList() {
			String[] array = frameUpsellQuantities.keySet().toArray(new String[0]);
			ArrayList<String> result = new ArrayList<String>();

			Collections.addAll(result, array);
			return result;
		}

		/**
		 * Keeps only the keys MyDealsProductFactory assigns to productType. Types without a case
		 * get every key. productType must not be null, because switching on a null enum throws
		 * NullPointerException.
		 */
		public List<String> getFrameUpsellList(ProductType productType) {
			String[] array = frameUpsellQuantities.keySet().toArray(new String[0]);
			ArrayList<String> result = new ArrayList<String>();
			switch (productType) {
				case FRAME: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isFrameUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case EASEL: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isEaselUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case CANVAS_SHIP: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isCanvasUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case TSHIRT: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isTShirtUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case PILLOW: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isPillowUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case PLATE: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isPlateUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case WALLFRAME: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isWallFrameUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case POSTER: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isPosterUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case TOTE: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isToteUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case GIFTBOX: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isGiftBoxUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case MUG: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isMugUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case ACRYLIC: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isAcrylicUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case ORNAMENT: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isOrnamentUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case JOURNAL: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isJournalUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case GROCERY: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isGroceryUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case PUZZLE: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isPuzzleUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case MAGNET: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isMagnetUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case BLANKET: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isBlanketUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case MASK: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isMaskUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case POPSOCKET: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isPopSocketUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case DYNAMIC: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isDynamicUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case TILE: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isFreeTileUpsellType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case WOODENHEART: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isWoodenHeartType(key)) {
							result.add(key);
						}
					}
				}
				break;
				case PHOTOBUNDLE: {
					for (String key : array) {
						if (MyDealsProductFactory.getInstance().isPhotoBundleType(key)) {
							result.add(key);
						}
					}
				}
				break;
				default:
					result = (ArrayList<String>) getFrameUpsellList();
					break;
			}
			return result;
		}

		/**
		 * Does nothing for a null key, a null helper, or a helper with no relative meta. The
		 * no-blank limit is applied before the meta is read. The frame size goes into
		 * meta.imageSize, which later chooses the frame_style written to the order.
		 */
		public void refreshFrameEditInfo(String requestKey, MDPhotoEditHelper mdPhotoEditHelper) {
			if (requestKey == null) {
				return;
			}

			if (mdPhotoEditHelper == null) {
				return;
			}
			mdPhotoEditHelper.applyNoBlankLimit();
			MDImageMeta meta = mdPhotoEditHelper.getRelativeMeta();
			if (meta == null) {
				return;
			}

			meta.imageSize = mdPhotoEditHelper.getFrameSize();
			frameEditInfos.put(requestKey, meta);
		}

		public MDImageMeta getFrameEditInfo(String requestKey) {
			if (requestKey == null) {
				return null;
			}

			return frameEditInfos.get(requestKey);
		}

		public void deleteFrameEditInfo(String requestKey) {
			frameEditInfos.remove(requestKey);
		}

		public void setPCUCountAndEditInfo(String requestKey, int quantity,
		                                   MDPhotoEditHelper mdPhotoEditHelper) {
			setFrameUpsellQuantity(requestKey, quantity);
			refreshFrameEditInfo(requestKey, mdPhotoEditHelper);
		}

		/**
		 * A null meta only sets the quantity and keeps any edit info stored before.
		 */
		public void setPCUCountAndEditInfo(String requestKey, int quantity, MDImageMeta mdImageMeta) {
			setFrameUpsellQuantity(requestKey, quantity);
			if (mdImageMeta != null) {
				frameEditInfos.put(requestKey, mdImageMeta);
			}
		}

		/**
		 * Removes both the count and the edit info, so the key no longer shows up in
		 * getFrameUpsellList.
		 */
		public void deletePCUCountAndEditInfo(String requestKey) {
			deleteFrameUpsellQuantity(requestKey);
			deleteFrameEditInfo(requestKey);
		}

		/**
		 * The edit info for firstSize when it has a positive quantity, even if that info is null.
		 * Otherwise the loop below finds one from another ordered size.
		 */
		public MDImageMeta getPreferedEditInfo(String firstSize) {
			// if hasSize, directly return its edit info
			if (hasSize(firstSize)) {
				return getEditInfo(firstSize);
			}

			MDImageMeta mdImageMeta = null;
			MDImageMeta nowMeta;
			// Scans sizes with a positive quantity in map order. It returns null as soon as one
			// has no edit info, and otherwise a copy of the first one found. With no ordered sizes
			// the result is null.
			for (String size : getSizeList()) {
				if (hasSize(size)) {
					nowMeta = getEditInfo(size);
					if (nowMeta == null) {
						return null;
					}

					if (mdImageMeta == null) {
						mdImageMeta = new MDImageMeta(nowMeta);
					}
				}
			}
			return mdImageMeta;
		}

		public String getLastSelectSize() {
			return lastSelectSize;
		}

		public void setLastSelectSize(String lastSelectSize) {
			this.lastSelectSize = lastSelectSize;
		}

		public int getForcePaid() {
			return forcePaid;
		}

		public void setForcePaid(int forcePaid) {
			this.forcePaid = forcePaid;
		}

		/**
		 * With cacheFile the item is saved through the current cart's CartItem2File.
		 */
		public void setWidthHeight(int width, int height, boolean cacheFile) {
			imageWidth = width;
			imageHeight = height;
			if (cacheFile) {
				getInstance().CartItem2File(this);
			}
		}

		public int getImageWidth() {
			return imageWidth;
		}

		public int getImageHeight() {
			return imageHeight;
		}

		private static float squareTolerance = 0.1f;

		/**
		 * Square when width/height lies within 0.9–1.1, using squareTolerance. For example
		 * 1000×1080 gives about 0.93, square, while 1200×1000 gives 1.2, not square. A height of 0
		 * is never square.
		 */
		public boolean isSquare() {
			if (imageHeight == 0) {
				return false;
			}

			float ratio = (float) imageWidth / imageHeight;

			if (ratio >= 1.0f - MDCartItem.squareTolerance && ratio <= MDCartItem.squareTolerance + 1.0f) {
				return true;
			}
			return false;
		}

		/**
		 * Square images are neither landscape nor portrait. With both sides 0 all three checks
		 * return false.
		 */
		public boolean isLandscape() {
			if (isSquare()) {
				return false;
			}

			return imageWidth > imageHeight;
		}

		public boolean isPortrait() {
			if (isSquare()) {
				return false;
			}

			return imageWidth < imageHeight;
		}

		public int getQuantity(String size) {
			Integer quantity = quantities.get(size);

			if (quantity == null) {
				return 0;
			}
			return quantity;
		}

		/**
		 * Sums print quantities and, if asked, upsell quantities. For example 4x6:3 and 5x7:1 with
		 * a frame of 2 gives 4, or 6 with includeFrames.
		 */
		public int getTotalQuantity(boolean includeFrames) {
			int sum = 0;
			for (String key : getSizeList()) {
				sum += getQuantity(key);
			}

			if (includeFrames) {
				for (String key : getFrameUpsellList()) {
					sum += getFrameUpsellQuantity(key);
				}
			}

			return sum;
		}

		/**
		 * Any value other than MATTE, compared ignoring case, is stored as GLOSSY. finish must not
		 * be null.
		 */
		public void setFinish(String size, String finish) {
			if (finish.equalsIgnoreCase(MATTE)) {
				finishes.put(size, MATTE);
			} else {
				finishes.put(size, GLOSSY);
			}
		}

		/**
		 * MATTE for sizes without a stored finish and for every size while forceMatteFinish is
		 * set.
		 */
		public String getFinish(String size) {
			if (!finishes.containsKey(size)) {
				return MATTE;
			}
			if (MDCart.forceMatteFinish) {
				return MATTE;
			}
			return finishes.get(size);
		}

		public List<String> getSizeList() {
			String[] array = quantities.keySet().toArray(new String[0]);
			ArrayList<String> result = new ArrayList<String>();

			Collections.addAll(result, array);
			return result;
		}

		/**
		 * True only for a size with a quantity above 0, so a size set to 0 is listed by
		 * getSizeList but fails here.
		 */
		public boolean hasSize(String size) {
			return quantities != null && quantities.containsKey(size) && quantities.get(size) > 0;
		}

		public String getItemID() {
			return itemId;
		}

		/**
		 * Also loads the upsell selection files named with the new id, replacing maps that were
		 * loaded for this item.
		 */
		public void setItemID(String itemId) {
			this.itemId = itemId;
			loadUpsellingCache();
		}

		public String getName() {
			return itemId;
		}

		public CartPhoto getSelectedPhoto() {
			return selectedPhoto;
		}

		public void setSelectedPhoto(CartPhoto selectedPhotoData) {
			selectedPhoto = selectedPhotoData;
		}

		/**
		 * Logs editInfo.toString(), so a null editInfo throws before anything is stored. The item
		 * is then saved through the current cart.
		 */
		public void setEditInfo(String key, MDImageMeta editInfo) {
			Logger.i("Exif", editInfo.toString());
			editInfos.put(key, editInfo);
			getInstance().CartItem2File(this);
		}

		public MDImageMeta getEditInfo(String key) {
			if (!editInfos.containsKey(key)) {
				return null;
			}
			return editInfos.get(key);
		}

		public String getUri() {
			return uri;
		}

		public String getUriFallBack() {
			return uriFallBack;
		}

		/**
		 * Saves the file only when an item with this id is in the current cart, so an item not yet
		 * added is not written.
		 */
		public void setUriFallBack(String uri_) {
			uriFallBack = uri_;
			if (MDCart.getInstance().getItemByItemID(itemId) != null) {
				getInstance().CartItem2File(this);
			}
		}

		/**
		 * The lookup uses the itemID argument, not this item's id, to decide whether the file is
		 * saved.
		 */
		public void setUri(String sourceId, String itemID) {
			uri = sourceId;
			if (MDCart.getInstance().getItemByItemID(itemID) != null) {
				getInstance().CartItem2File(this);
			}
		}

		public String getPreview() {
			return preview;
		}

		/**
		 * Only changes memory; the new preview reaches the file at the next CartItem2File call.
		 */
		public void setPreview(String previewImagePath) {
			preview = previewImagePath;
		}

		public Source getSource() {
			return source;
		}

		public String getCartIdx() {
			return cartIdx;
		}

		public String getPhotoId() {
			return photoId;
		}

		public void setPhotoId(String photoId, boolean cacheFile) {
			this.photoId = photoId;
			if (cacheFile) {
				getInstance().CartItem2File(this);
			}
		}

		public String getAlbumName() {
			return albumName;
		}

		public void setAlbumName(String albumName) {
			this.albumName = albumName;
		}

		public void setItemName(String name) {
			itemName = name;
		}

		public boolean isJustForUpsell() {
			return justForUpsell;
		}

		/**
		 * Saves through the current cart right away.
		 */
		public void setJustForUpsell(boolean forUpsell) {
			justForUpsell = forUpsell;
			getInstance().CartItem2File(this);
		}

		public boolean isFilted() {
			return filted;
		}

		public void setIsFilted(boolean filted) {
			this.filted = filted;
		}

		public long getCreatedTime() {
			return createdTime;
		}

		public String getImageSize() {
			return imageSize;
		}

		public String getImageCheckSum() {
			return imageCheckSum;
		}

		public int getUseQuantityRecord() {
			return useQuantityRecord;
		}

		public void setUseQuantityRecord(int recorded) {
			useQuantityRecord = recorded;
		}

		public double getEyeCenterX() {
			return eyeCenterX;
		}

		public void setEyeCenterX(double eyeCenterX) {
			this.eyeCenterX = eyeCenterX;
		}

		public double getEyeCenterY() {
			return eyeCenterY;
		}

		public void setEyeCenterY(double eyeCenterY) {
			this.eyeCenterY = eyeCenterY;
		}

		/**
		 * A null result changes nothing. A result without an eye center keeps the old eye center
		 * but still replaces both face fields.
		 */
		public void setFaceInfo(WDFaceResult faceResult) {
			if (faceResult != null) {
				if (faceResult.getEyeCenter() != null) {
					this.eyeCenterX = faceResult.getEyeCenter().x;
					this.eyeCenterY = faceResult.getEyeCenter().y;
				}

				this.totalFace = faceResult.getTotalFace();

				this.faces = faceResult.getAllFaces();

			}

		}

		public WDFace getTotalFace() {
			return totalFace;
		}

		public void setTotalFace(WDFace face) {
			this.totalFace = face;
		}

		public List<WDFace> getFaces() {
			return faces;
		}

		public void setFaces(List<WDFace> faces) {
			this.faces = faces;
		}

		/**
		 * Checks the total face, not the eye center fields.
		 */
		public boolean hasEyePosition() {
			return totalFace != null;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The order here defines the Parcel layout the private constructor reads. The upsell
		 * selection maps and sizeFlags are left out, and finishes and frame edit infos are too.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			try {
				dest.writeString(itemId);
				dest.writeString(uri);
				dest.writeString(uriFallBack);
				dest.writeString(preview);
				dest.writeSerializable(selectedPhoto);
				dest.writeString(extraText);
				dest.writeString(lastSelectSize);
				dest.writeInt(source == null ? -1 : source.ordinal());
				dest.writeString(cartIdx);
				dest.writeString(photoId);
				dest.writeString(albumName);
				dest.writeString(itemName);
				dest.writeInt(imageWidth);
				dest.writeInt(imageHeight);
				dest.writeInt(clientOri);
				dest.writeString(imageSize);
				dest.writeString(imageCheckSum);
				dest.writeInt(forcePaid);
				dest.writeLong(createdTime);
				dest.writeInt(quantities.size());
				for (Map.Entry<String, Integer> entry : quantities.entrySet()) {
					dest.writeString(entry.getKey());
					dest.writeInt(entry.getValue());
				}
				dest.writeInt(editInfos.size());
				for (Map.Entry<String, MDImageMeta> entry : editInfos.entrySet()) {
					dest.writeString(entry.getKey());
					dest.writeParcelable(entry.getValue(), flags);
				}
				dest.writeInt(frameUpsellQuantities.size());
				for (Map.Entry<String, Integer> entry : frameUpsellQuantities.entrySet()) {
					dest.writeString(entry.getKey());
					dest.writeInt(entry.getValue());
				}
				dest.writeByte((byte) (justForUpsell ? 1 : 0));
				dest.writeInt(useQuantityRecord);

				dest.writeDouble(eyeCenterX);
				dest.writeDouble(eyeCenterY);

				dest.writeLong(lastModified);
				dest.writeInt(extraCount);
				dest.writeParcelable(totalFace, flags);
				dest.writeTypedList(faces);
				dest.writeByte((byte) (filted ? 1 : 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds an UpsellPhotoHelper for the slot with an all-zero clip rectangle, then runs the
		 * shared setup below.
		 */
		public MDPhotoEditHelper initEditInfo_PCU(String slotName,
		                                          SizeF slotSize, SizeF frameSize, MDPhotoEditHelper.BitmapSize bitmap,
		                                          boolean reset) {
			RectF frameClipRatio = new RectF(0, 0, 0, 0);
			UpsellPhotoHelper mdPhotoHelper = new UpsellPhotoHelper(slotName, slotSize, frameSize,
					frameClipRatio, bitmap);
			return initEditInfo_PCU(mdPhotoHelper, bitmap, reset);
		}

		public MDPhotoEditHelper initEditInfo_PCU(String slotName, float scaleFactor, float offsetX,
		                                          SizeF frameSize, MDPhotoEditHelper.BitmapSize bitmap, boolean reset) {
			RectF frameClipRatio = new RectF(0, 0, 0, 0);
			UpsellPhotoHelper mdPhotoHelper = new UpsellPhotoHelper(slotName, scaleFactor, offsetX,
					frameSize, frameClipRatio, bitmap);
			return initEditInfo_PCU(mdPhotoHelper, bitmap, reset);
		}

		/**
		 * A missing or zero-size bitmap skips face work and only applies the no-blank limit.
		 * Otherwise stored face data seeds the helper before detection, and the limit is applied
		 * last.
		 */
		public MDPhotoEditHelper initEditInfo_PCU(MDPhotoEditHelper mdPhotoHelper,
		                                          MDPhotoEditHelper.BitmapSize bitmap, boolean reset) {

			if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
				Logger.e("MDCart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
				mdPhotoHelper.applyNoBlankLimit();
				return mdPhotoHelper;
			}

			if (hasEyePosition()) {
				mdPhotoHelper.initFaceInfo(this);
			}
			mdPhotoHelper.doFaceDetect();
			mdPhotoHelper.applyNoBlankLimit();
			return mdPhotoHelper;
		}
	}

	/**
	 * One cart per CartType, created lazily by cartOfType and dropped by
	 * CartHolder.resetCurrentCart.
	 */
	private static MDCart normalCart = null;
	private static MDCart pcuCart = null;
	private static MDCart myDealCart = null;
	private static CartType currentCartType = CartType.NormalPrint;

	/**
	 * Returns the cart for the type, creating it under the class lock on first use with a fresh
	 * GUID. Any type other than the two named ones maps to the normal print cart.
	 */
	private static MDCart cartOfType(CartType cartType) {
		synchronized (MDCart.class) {
			switch (cartType) {
				case PCUFromDeekLink: {
					if (pcuCart == null) {
						pcuCart = new MDCart(AppConfig.getApplication(), cartType);
						pcuCart.refreshCartGUID();
					}
					return pcuCart;
				}

				case MyDealFromDrawer: {
					if (myDealCart == null) {
						myDealCart = new MDCart(AppConfig.getApplication(), cartType);
						myDealCart.refreshCartGUID();
					}
					return myDealCart;
				}

				default:
					if (normalCart == null) {
						normalCart = new MDCart(AppConfig.getApplication(), CartType.NormalPrint);
						normalCart.refreshCartGUID();
					}
					return normalCart;
			}
		}
	}

	/**
	 * Decides which cart getInstance returns. Setting the type switches later calls to that type's
	 * cart without changing the others.
	 */
	public static class CartHolder {
		public static void setCurrentCartType(CartType cartType) {
			currentCartType = cartType;
		}

		static MDCart currentCart() {
			return cartOfType(currentCartType);
		}

		/**
		 * Forgets the cart of the current type, so the next getInstance builds a new one with a
		 * new GUID. Objects still held elsewhere keep working but are no longer the current cart.
		 */
		static void resetCurrentCart() {
			switch (currentCartType) {
				case PCUFromDeekLink:
					pcuCart = null;
					break;
				case MyDealFromDrawer:
					myDealCart = null;
					break;
				default:
					normalCart = null;
					break;
			}
		}
	}

	/**
	 * Always the cart for the current type, so it can be a different object from the one a method
	 * is called on.
	 */
	public static MDCart getInstance() {
		return MDCart.CartHolder.currentCart();
	}

	/**
	 * Path of an item's cache file: the app's "CartItems" files path, then the current cart's
	 * GUID, then the item id with ".psl". For example "<files>/CartItems/<GUID>/<itemId>.psl". The
	 * fallback to the cache dirs applies only when that path is empty. This method does not create
	 * the directory.
	 */
	public static String getCartCachePath(final Context contextArg, final String itemId) {
		String path = contextArg.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = contextArg.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(contextArg).getPath();
			}
		}

		// Uses the GUID of the current cart, not of the cart that asked, so items of another cart
		// type are saved under the current GUID.
		String cartGuid = getInstance().getGuid();
		path = path + "/" + cartGuid + "/";
		path = path + itemId + ".psl";

		return path;
	}

	/**
	 * Same base folder as getCartCachePath, plus a "mug" folder created if absent; not tied to a
	 * cart GUID.
	 */
	public static String getMugCachePath(Context context) {
		String path = context.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = context.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(context).getPath();
			}
		}

		path = path + "/" + "mug" + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * As getMugCachePath, with a "pillow" folder.
	 */
	public static String getPillowCachePath(Context context) {
		String path = context.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = context.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(context).getPath();
			}
		}

		path = path + "/";

		path = path + "pillow" + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * As getMugCachePath, with a "dynamic" folder.
	 */
	public static String getDynamicCachePath(Context context) {
		String path = context.getFileStreamPath("CartItems").getPath();

		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = context.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(context).getPath();
			}
		}

		path = path + "/";

		path = path + "dynamic" + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * As getMugCachePath, with a "journal" folder.
	 */
	public static String getJournalCachePath(Context context) {
		String path = context.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = context.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(context).getPath();
			}
		}

		path = path + "/";

		path = path + "journal" + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * As getMugCachePath, with a "blanket" folder.
	 */
	public static String getBlanketCachePath(Context context) {
		String path = context.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = context.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(context).getPath();
			}
		}

		path = path + "/";

		path = path + "blanket" + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * As getMugCachePath, with a "dreamy" folder.
	 */
	public static String getDreamyCachePath(Context context) {
		String path = context.getFileStreamPath("CartItems").getPath();
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && CommonUtils.isExternalStorageRemovable()) {
				path = context.getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(context).getPath();
			}
		}

		path = path + "/";

		path = path + "dreamy" + "/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	/**
	 * The app cache dir, not the "CartItems" folder. The fallbacks apply only when that path is
	 * null or empty.
	 */
	public static String getItemCachePath() {
		File cacheDir = AppConfig.getApplication().getApplicationContext().getCacheDir();
		String path;
		if (cacheDir != null) {
			path = cacheDir.getPath();
		} else {
			path = null;
		}
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted") && CommonUtils.isExternalStorageRemovable()) {
				path = AppConfig.getApplication().getApplicationContext().getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(AppConfig.getApplication().getApplicationContext()).getPath();
			}
		}
		return path;
	}

	/**
	 * Base "CartItems" folder, without the GUID part that getCartCachePath adds;
	 * cleanCartDataAndFile appends the GUID itself.
	 */
	public String getItemFilePath() {
		File fileStreamPath = AppConfig.getApplication().getApplicationContext().getFileStreamPath("CartItems");
		String path;
		if (fileStreamPath != null) {
			path = fileStreamPath.getPath();
		} else {
			path = null;
		}
		if (path == null || path.isEmpty()) {
			if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted") && CommonUtils.isExternalStorageRemovable()) {
				path = AppConfig.getApplication().getApplicationContext().getCacheDir().getPath();
			} else {
				path = StorageUtils.getExternalCacheDir(AppConfig.getApplication().getApplicationContext()).getPath();
			}
		}
		return path;
	}

	/**
	 * Deletes depth-first, children before their folder, since File.delete fails on a folder that
	 * still has contents. A path that is neither file nor folder is ignored.
	 */
	public static void recursionDeleteFile(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles != null && childFiles.length != 0) {
				for (File child : childFiles) {
					recursionDeleteFile(child);
				}
				file.delete();
			} else {
				file.delete();
			}
		}
	}

	/**
	 * Gives the cart a new uppercase random GUID and saves it under a key prefixed with the cart
	 * type, e.g. "NormalPrintmydealslib_cart_guid". It also resets cart-wide state: face detection
	 * off, saved shipping address and method removed, countdown cleared, the global
	 * forceMatteFinish cleared, and the select-photo overlay flag and count reset.
	 */
	public void refreshCartGUID() {
		guid = UUID.randomUUID().toString().toUpperCase();
		SecurePrefs.instance().putString(cartType + "mydealslib_cart_guid", guid);
		setFaceDetectionEnabled(false);
		removeLastShippingAddress();
		removeShippingMethod();
		resetCartCountDownEndTime();
		forceMatteFinish = false;
		setSelectPhotoOverlayShown(false);
		setInitialSelectPhotoCount(0);
	}

	/**
	 * An empty or null code deletes the saved key rather than storing an empty string; the other
	 * promo setters follow the same rule.
	 */
	public void setPromoOverlayCode(String code) {
		promoOverlayCode = code;
		if (TextUtils.isEmpty(promoOverlayCode)) {
			SecurePrefs.instance().remove("cart_promo_overlay_code");
		} else {
			SecurePrefs.instance().putString("cart_promo_overlay_code", code);
		}
	}

	public void setNotificationPromoCode(String code) {
		notificationPromoCode = code;
		if (TextUtils.isEmpty(notificationPromoCode)) {
			SecurePrefs.instance().remove("cart_notification_promo_code");
		} else {
			SecurePrefs.instance().putString("cart_notification_promo_code", code);
		}
	}

	public void setPromoCode(String code) {
		promoCode = code;
		if (TextUtils.isEmpty(promoCode)) {
			SecurePrefs.instance().remove("cart_promo_code");
		} else {
			SecurePrefs.instance().putString("cart_promo_code", code);
		}
	}

	public void setDeepLinkPromoCode(String code) {
		deepLinkPromoCode = code;
		if (TextUtils.isEmpty(deepLinkPromoCode)) {
			SecurePrefs.instance().remove("cart_deepLink_promo_code");
		} else {
			SecurePrefs.instance().putString("cart_deepLink_promo_code", code);
		}
	}

	/**
	 * Clears all four codes in memory and in SecurePrefs.
	 */
	private void clearPromoCodes() {
		setPromoOverlayCode(null);
		setNotificationPromoCode(null);
		setDeepLinkPromoCode(null);
		setPromoCode(null);
	}

	public String getShippingMethod() {
		return shippingMethod;
	}

	/**
	 * Deletes only the saved preference; the shippingMethod field keeps its value.
	 */
	public void removeShippingMethod() {
		SecurePrefs.instance().remove("cart_shipping_method");
	}

	private void removeLastShippingAddress() {
		SecurePrefs.instance().remove("last_shipping_address");
	}

	/**
	 * Linear search by uri; null uri returns null. Each step takes a new snapshot, and the catch
	 * treats an index that vanished as no match.
	 */
	public MDCartItem getItemByUri(final String uri) {
		if (uri == null) {
			return null;
		}
		int index = 0;
		MDCartItem item = null;
		while (index < getItems().size()) {
			try {
				item = getItems().get(index);
			} catch (Exception e) {
				item = null;
			}
			if (item != null && item.uri != null && item.uri.equals(uri)) {
				return item;
			}
			index++;
		}

		return null;
	}

	/**
	 * Linear search by exact item id; the first match wins and null is returned when none match.
	 */
	public MDCartItem getItemByItemID(final String itemID) {
		int index = 0;
		MDCartItem item = null;
		while (index < getItems().size()) {
			try {
				item = getItems().get(index);
			} catch (Exception e) {
				item = null;
			}
			if (item != null && item.itemId != null && item.itemId.equals(itemID)) {
				return item;
			}
			index++;
		}

		return null;
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * An unmodifiable copy taken under the vector's lock; later changes to the cart do not show in
	 * it.
	 */
	public List<MDCartItem> getItems() {
		synchronized (items) {
			return Collections.unmodifiableList(new ArrayList<MDCartItem>(items));
		}
	}

	public void cleanNormalOrderItems() {
		if (normalOrderItems == null) {
			return;
		}
		normalOrderItems.clear();
	}

	public ArrayList<MDCartItem> getNormalOrderItems() {
		return normalOrderItems;
	}

	/**
	 * Ignores an item already in the list, compared with equals, which MDCartItem does not
	 * override, so by identity.
	 */
	public void addNormalOrderItems(MDCartItem item) {
		if (normalOrderItems == null) {
			normalOrderItems = new ArrayList<MDCartItem>();
		}

		if (normalOrderItems.contains(item)) {
			return;
		}

		normalOrderItems.add(item);
	}

	/**
	 * An empty id is ignored. Unlike refreshCartGUID this does not save the GUID or reset any cart
	 * state.
	 */
	public void putNormalCartId(String cartId) {
		if (TextUtils.isEmpty(cartId)) {
			return;
		}
		guid = cartId;
	}

	/**
	 * Returns false for null or an item already held, compared by identity, and true once added.
	 */
	public boolean addTempItem(MDCartItem item) {
		if (item == null) {
			return false;
		}
		if (tempItems.contains(item)) {
			return false;
		}

		synchronized (tempItems) {
			return tempItems.add(item);
		}
	}

	/**
	 * Removes the items that were only added for an upsell.
	 */
	public void filterJustForUpsellItems() {
		// Loops over a snapshot, so deleting items does not disturb the loop. It deletes from the
		// current cart, which may differ from this one.
		List<MDCartItem> items = getItems();
		for (MDCartItem item : items) {
			if (item.isJustForUpsell()) {
				getInstance().deleteItem(item);
			}
		}
	}

	public int getCount() {
		if (getItems() != null) {
			return getItems().size();
		}

		return 0;
	}

	public void setCartJson(JSONObject jsonObject) {
		cartJson = jsonObject;
	}

	public JSONObject getCartJson() {
		return cartJson;
	}

	/**
	 * Resets the current cart's holder slot first, so later getInstance calls get a new cart. It
	 * then empties this object's items, clears promo codes and order state, and removes saved
	 * shipping and referral data. Item files on disk are left alone.
	 */
	public void clear() {
		CartHolder.resetCurrentCart();
		if (items != null) {
			items.clear();
		}
		removeRefCartIDs();
		MyDealsUpsellManager.getInstance().setPOUrlfromLastCheckout(null);
		orderPlaced = false;
		orderNumber = null;
		removeShippingMethod();

		clearPromoCodes();
		cartJson = null;
		previewBitmap = null;
	}

	/**
	 * Creates an item for a photo uploaded for a PCU order and saves it to its cache file. uri
	 * holds the upload cart id and uriFallBack the upload GUID. When realOrder is true the photo
	 * is also given to face detection.
	 */
	public MDCartItem addPhotoforPCU(String uploadCartID, String uploadGuid, String previewPath, Photo originalPhoto,
	                                 boolean realOrder) {
		MDCartItem item = new MDCartItem();
		// setItemID also loads any selection files already named with this new id.
		item.setItemID(MDCartItem.getItemIDByPhotoAndTime(originalPhoto));
		item.photoId = originalPhoto.id;
		item.uri = uploadCartID;
		item.uriFallBack = uploadGuid;
		// The item's source folds the list-all variant into its base source, while the selected
		// photo below keeps the original value.
		item.source = originalPhoto.from == Source.DropboxListAll ? Source.Dropbox : originalPhoto.from;
		item.preview = previewPath;

		item.selectedPhoto = new CartPhoto();
		item.selectedPhoto.source = originalPhoto.from;
		item.selectedPhoto.fetchedTime = originalPhoto.timestampFetched;
		item.imageWidth = originalPhoto.width;
		item.imageHeight = originalPhoto.height;
		item.clientOri = originalPhoto.tag_orientation;
		item.createdTime = originalPhoto.timestamp;
		item.lastModified = originalPhoto.lastmodified;
		item.imageSize = originalPhoto.size;
		item.imageCheckSum = originalPhoto.checkSum;
		// The file write happens while holding the items lock; a failed write is only logged, and
		// the item stays in the cart.
		synchronized (items) {
			items.add(item);
			item.setUseQuantityRecord(0);
			if (!CartItem2File(item)) {
				Logger.e("MDCart", "can't create cart item cache file with carititem:" + item.uri);
			}
		}
		if (realOrder) {
			FaceDetectionManager.getInstance().addPhoto(originalPhoto);
		}
		return item;
	}

	/**
	 * Same as addPhotoforPCU, except the source is FreePrints and the photo id and timestamps are
	 * not copied.
	 */
	public MDCartItem addFreePrintsPhotoforPCU(String uploadCartID, String uploadGuid, String previewPath,
	                                           Photo originalPhoto, boolean realOrder) {
		MDCartItem item = new MDCartItem();
		item.setItemID(MDCartItem.getItemIDByPhotoAndTime(originalPhoto));
		item.uri = uploadCartID;
		item.uriFallBack = uploadGuid;
		item.source = Source.FreePrints;
		item.preview = previewPath;

		item.selectedPhoto = new CartPhoto();
		item.selectedPhoto.source = Source.FreePrints;
		item.selectedPhoto.fetchedTime = originalPhoto.timestampFetched;
		item.imageWidth = originalPhoto.width;
		item.imageHeight = originalPhoto.height;
		item.clientOri = originalPhoto.tag_orientation;
		item.imageSize = originalPhoto.size;
		item.imageCheckSum = originalPhoto.checkSum;
		synchronized (items) {
			items.add(item);
			item.setUseQuantityRecord(0);
			if (!CartItem2File(item)) {
				Logger.e("MDCart", "can't create cart item cache file with carititem:" + item.uri);
			}
		}
		if (realOrder) {
			FaceDetectionManager.getInstance().addPhoto(originalPhoto);
		}
		return item;
	}

	/**
	 * Returns false if the item, compared by identity, is already present.
	 */
	public boolean addItem(MDCartItem item) {
		if (items.contains(item)) {
			return false;
		}

		synchronized (items) {
			return items.add(item);
		}
	}

	public CartPhoto getPhotoByItemID(final String itemID) {
		MDCartItem item = getItemByItemID(itemID);
		if (item != null) {
			return item.selectedPhoto;
		}
		return null;
	}

	/**
	 * Deletes the item's cache file, removes it, and broadcasts "cart_date_updated" to local
	 * receivers. Any exception, such as a null item, returns false.
	 */
	public boolean deleteItem(MDCartItem item) {
		try {
			synchronized (items) {
				deleteCartFile(item.getItemID());
				items.remove(item);
				Intent intent = new Intent();
				intent.setAction("cart_date_updated");
				LocalBroadcastManager.getInstance(AppConfig.getApplication().getApplicationContext()).sendBroadcast(intent);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when the cart has at least one item and every item's photo reports an upload
	 * finished for this cart. An empty cart gives false. Calling it may reset the status of
	 * uploads tied to another cart.
	 */
	public boolean isUploadAllDone() {
		int i;
		try {
			for (i = 0; i < getItems().size(); i++) {
				CartPhoto photo = getItems().get(i).selectedPhoto;
				if (photo == null || !photo.isUploadCompleted(getItems().get(i))) {
					return false;
				}
			}
			if (i == getItems().size() && i > 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			Logger.e("error", e.toString());
			return false;
		}
	}

	/**
	 * Same rule over the items holding upsells of productType, or all items for null. An item
	 * listed twice is checked twice.
	 */
	public boolean isUploadAllDone(ProductType productType) {
		int i;
		try {
			List<MDCartItem> items;
			if (productType != null) {
				items = getUpsellItems(productType);
			} else {
				items = getItems();
			}
			for (i = 0; i < items.size(); i++) {
				CartPhoto photo = items.get(i).selectedPhoto;
				if (photo == null || !photo.isUploadCompleted(items.get(i))) {
					return false;
				}
			}

			if (i == items.size() && i > 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The path comes from the current cart's GUID, so this removes the file in that cart's folder.
	 */
	private void deleteCartFile(String itemID) {
		try {
			File f = new File(getCartCachePath(application, itemID));
			if (f.exists() && f.isFile()) {
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes exportJSONObject output to the item's ".psl" path. It returns false when the save
	 * reports failure or anything throws.
	 */
	public boolean CartItem2File(MDCartItem item) {
		boolean bSucseed = false;
		try {
			JSONObject jo = item.exportJSONObject();

			String path = getCartCachePath(application, item.getItemID());
			bSucseed = JsonFileReader.saveJSONToFile(path, jo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bSucseed;
	}

	/**
	 * Picks the first normal order item not added just for an upsell, and only if none is chosen
	 * yet. That item gets the key with quantity 1. With no such item nothing happens.
	 */
	public void addGiftBox(String key) {
		if (giftBoxItem == null) {
			MyDealsUpsellManager.getInstance().getMdUpsellFrom();
			UpsellMode upsellFrom = UpsellMode.NORMAL_POST_PCU;
			if (normalOrderItems != null) {
				Iterator<MDCartItem> iterator = normalOrderItems.iterator();
				MDCartItem item;
				while (iterator.hasNext()) {
					item = iterator.next();
					if (!item.isJustForUpsell()) {
						giftBoxItem = item;
						break;
					}
				}
			}
		}
		if (giftBoxItem != null) {
			giftBoxItem.setFrameUpsellQuantity(key, 1);
		}
	}

	/**
	 * Removes only the first gift box key found; the chosen gift box item stays in place.
	 */
	public void clearGiftBox() {
		if (giftBoxItem != null) {
			Iterator<String> iterator = giftBoxItem.getFrameUpsellList().iterator();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				if (MyDealsProductFactory.getInstance().isGiftBoxUpsellType(key)) {
					giftBoxItem.deleteFrameUpsellQuantity(key);
					break;
				}
			}

		}
	}

	public void removeRefCartIDs() {
		SecurePrefs.instance().remove("refCartIDs");
	}

	public void setSelectPhotoOverlayShown(boolean shown) {
		selectPhotoOverlayShown = shown;
		SecurePrefs.instance().putBoolean("selectPhoto_OverlayShown", shown);
	}

	public void setInitialSelectPhotoCount(int count) {
		initialSelectPhotoCount = count;
		SecurePrefs.instance().putInt("selectPhoto_InitialCount", count);
	}

	/**
	 * False when cartIdxJson is null or has no such key.
	 */
	public boolean containCartIdx(String cartIdx) {
		JSONObject json = cartIdxJson;
		return json != null && json.has(cartIdx);
	}

	/**
	 * Adds an item once for each key with a positive quantity that belongs to productType. An item
	 * with two such keys appears twice.
	 */
	public List<MDCartItem> getUpsellItems(ProductType productType) {
		List<MDCartItem> result = new ArrayList<>();
		List<MDCartItem> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			MDCartItem item = items.get(i);
			List<String> frameUpsellList = item.getFrameUpsellList();
			for (int j = 0; j < frameUpsellList.size(); j++) {
				if (item.getFrameUpsellQuantity(frameUpsellList.get(j)) > 0
						&& MyDealsProductFactory.getInstance().isUpsellType(frameUpsellList.get(j), productType)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Same as above for all products; duplicates follow the same rule.
	 */
	public List<MDCartItem> getUpsellItems() {
		List<MDCartItem> result = new ArrayList<>();
		List<MDCartItem> items = getItems();
		for (int i = 0; i < items.size(); i++) {
			MDCartItem item = items.get(i);
			List<String> frameUpsellList = item.getFrameUpsellList();
			for (int j = 0; j < frameUpsellList.size(); j++) {
				if (item.getFrameUpsellQuantity(frameUpsellList.get(j)) > 0) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Deletes items from the given list that were added just for an upsell and now hold no upsell
	 * keys. An id no longer in the cart passes null to deleteItem, which then returns false.
	 */
	public void clearUselessUpsellItems(List<MDCartItem> list) {
		List<String> uselessIds = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			MDCartItem item = list.get(i);
			if (item.justForUpsell && item.getFrameUpsellList().isEmpty()) {
				uselessIds.add(item.itemId);
			}
		}
		synchronized (items) {
			for (String itemID : uselessIds) {
				deleteItem(getItemByItemID(itemID));
			}
		}
	}

	/**
	 * Deletes whole items, including their files, not just the upsell keys.
	 */
	public void removeUpsellItems(ProductType productType) {
		for (MDCartItem item : getUpsellItems(productType)) {
			deleteItem(item);
		}
	}

	/**
	 * Keeps the items but removes this product's keys and their edit infos from each.
	 */
	public void removeUpsellItemsPCU(ProductType productType) {
		for (MDCartItem item : getUpsellItems(productType)) {
			for (String key : item.getFrameUpsellList(productType)) {
				item.deleteFrameUpsellQuantity(key);
				item.deleteFrameEditInfo(key);
			}
		}
	}

	public void resetCartCountDownEndTime() {
		SecurePrefs.instance().remove("CART_COUNT_DOWN_END_TIME");
		cartCountDownEndTime = -1L;
	}

	/**
	 * McDreamy pillow case: a pillow key, an export covering pillows, and McDreamy mode all on.
	 */
	private boolean isMcDreamyPillowUpsell(ProductType productType, String key) {
		return MyDealsProductFactory.getInstance().isPillowUpsellType(key)
				&& (productType == ProductType.PILLOW || productType == ProductType.ALL)
				&& McDreamyManager.getInstance().isMcDreamy();
	}

	/**
	 * Photo bundle case: the key matches and the export covers PHOTOBUNDLE or ALL.
	 */
	private boolean isPhotoBundleUpsell(ProductType productType, String key) {
		return MyDealsHelper.isPhotoBundleType(key) && (productType == ProductType.PHOTOBUNDLE || productType == ProductType.ALL);
	}

	/**
	 * Deletes the current cart's ".psl" files under the lock. If anything throws, the whole
	 * "CartItems" folder is deleted. Either way the finally clears the current cart and gives the
	 * new current cart a new GUID.
	 */
	public void cleanCartDataAndFile() {
		fileLock.lock();
		try {
			String cartDirPath = getInstance().getItemFilePath() + "/" + getInstance().getGuid();
			File cartDir = new File(cartDirPath);
			if (cartDir.exists() && cartDir.isDirectory()) {
				// Only ".psl" files are removed; other files and the GUID folder itself stay.
				for (String fileName : cartDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".psl");
					}
				})) {
					try {
						if (!new File(cartDir + "/" + fileName).delete()) {
							Logger.e("MyDealsLibApp", "Item delete failed by : " + fileName);
						}
					} catch (Exception e) {
						Logger.e("MyDealsLibApp", "Item delete failed by : " + fileName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback: removes every cart's files, not just the current GUID's folder.
			String itemFilePath = getInstance().getItemFilePath();
			recursionDeleteFile(new File(itemFilePath));
		} finally {
			// clear() drops the current cart, so this getInstance builds a new cart with its own
			// GUID, and refreshCartGUID then replaces that GUID once more.
			getInstance().clear();
			getInstance().refreshCartGUID();
			fileLock.unlock();
		}
	}

	/**
	 * Selects which of the three static carts getInstance returns.
	 */
	public enum CartType {
		NormalPrint,
		PCUFromDeekLink,
		MyDealFromDrawer
	}

	public static String FIRST_NAME = "firstName";
	public static String LAST_NAME = "lastName";
	public static String INMATE_NUMBER = "inmate_number";
	public static String FINISH_CORRECTIONAL_FACILITY = "finish_correctional_facility";
	public static String ADDRESS1 = "address1";
	public static String VIA = "via";
	public static String NUMERO_CIVICO = "numero_civico";
	public static String ADDRESS2 = "address2";
	public static String ADDRESS3 = "address3";
	public static String CITY = "city";
	public static String COUNTY = "county";
	public static String STATE = "state";
	public static String ZIP_CODE = "zipCode";
	public static String PHONE = "phone";
	public static String REFERRED_FROM_ID = "referredFromId";
	public static String REFERRED_FROM_OTHER_TEXT = "referredFromOtherText";
	public static String COUNTRY = "country";
	public static String UTM_CAMPAIGN = "utm_campaign";
	public static String UTM = "utm";
	/**
	 * Key for the final upsell state in order JSON and item JSON; the four keys below are the
	 * fields of each entry.
	 */
	public static String UPSELLING_FINAL_RESULT = "upselling_final_result";
	public static String SELECTABLE = "selectable";
	public static String SELECTED = "selected";
	public static String DISABLED = "disabled";
	public static String MODIFIED = "modified";
	public static String CART_ITEMS_DIR = "/CartItems/";
	public static String STANDARD_SHIPPING = "stdship";
	public static String EXPRESS_SHIPPING = "expship";
	public static String PHOTO_BOX_CHECK_STATE = "photoBoxCheckState";
	public static String COUNT = "count";
	/**
	 * ITEM_COUNT and COUNT are the same "count" key.
	 */
	public static String ITEM_COUNT = "count";
	public static String MCOUNT = "mcount";
	/**
	 * setFinish stores these two values, and getFinish falls back to MATTE.
	 */
	public static String MATTE = "MATTE";
	public static String GLOSSY = "GLOSSY";
	public static String SQUARE_PHOTO_HAS_PROMPT = "square_photo_has_prompt";
	public static String SQUARE_NEED_UPGRADE = "squre_need_upgrade";
	/**
	 * Global switch read by getFinish for every item in every cart, cleared by refreshCartGUID.
	 */
	public static boolean forceMatteFinish = false;
	public static String REF_CART_IDS = "refCartIDs";
	/**
	 * Order JSON uses "cartIdx", while item files use "CartIdx".
	 */
	public static String CART_IDX = "cartIdx";
	public static String FORCE_FP_PHOTO_FILL = "force_fp_photo_fill";
	public static String FP_FACE_DETECTION_ON = "fp_facedetection_on";
	public static String COPY_ORDER_STORED = "CopyOrder_stored";
	public static String VERSION = "1.3";
}
