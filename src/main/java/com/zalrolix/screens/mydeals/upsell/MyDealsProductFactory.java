/*
 * Builds and holds one shared catalogue of upsell SKUs parsed from a JSON object keyed by SKU key,
 * then turns deal entries that list those keys into Product objects. updateSKUMap parses every
 * entry into a Sku, picks asset URLs by screen type, and swaps the finished map in at the end, so
 * readers see either the old catalogue or the new one. createMyDeals and createProduct look keys
 * up in that map, so a catalogue must be loaded first; until then createProduct returns null and
 * deals are skipped. The is...UpsellType predicates trust a loaded SKU's parsed type and fall back
 * to key prefixes for unknown keys. Product and Sku are serializable holders whose setters also
 * fill "%@" placeholders in URLs, derive banner margins and compute photo slot geometry.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils.ScreenType;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.screens.mydeals.list.OverlayList;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton factory; all lookups and product builds read the single skuMap field, so every caller
 * shares one catalogue.
 */
public class MyDealsProductFactory {

	/**
	 * Replaced as a whole by updateSKUMap rather than edited in place. It starts empty, so
	 * isSkuMapReady is false and every lookup misses until a catalogue has been loaded.
	 */
	private ConcurrentHashMap<String, Sku> skuMap = new ConcurrentHashMap<String, Sku>();
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and always returns
	 * this object.
	 */
	private static MyDealsProductFactory instance = new MyDealsProductFactory();

	/**
	 * Private so the eagerly created instance stays the only one; the map starts empty and is
	 * filled later through updateSKUMap.
	 */
	private MyDealsProductFactory() {
		String jsonText = null;
		if (!TextUtils.isEmpty(jsonText)) {
			try {
				JSONObject json = new JSONObject(jsonText);
				updateSKUMap(json);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static MyDealsProductFactory getInstance() {

		return instance;
	}

	/**
	 * Plain lookup in the current catalogue; returns null for an unknown key or before any
	 * catalogue is loaded.
	 */
	public Sku getSkuByKey(String key) {

		return skuMap.get(key);
	}

	/**
	 * Linear scan over the loaded SKUs that matches only those typed DYNAMIC. If two dynamic SKUs
	 * share a configuration, which one is returned follows the map's iteration order and is not
	 * defined. A null argument throws as soon as one dynamic SKU is reached, because equals is
	 * called on it.
	 */
	public Sku getSkuByDynamicConfig(String configuration) {
		for (Sku sku : skuMap.values()) {
			if (sku.type == ProductType.DYNAMIC) {
				if (configuration.equals(sku.getConfiguration())) {
					return sku;
				}
			}
		}
		return null;
	}

	/**
	 * @param json  all skus
	 * @return false if json is null
	 */
	public boolean updateSKUMap(JSONObject json) {

		// Without an object the current catalogue is left as it is and the caller learns of it
		// only through the false result.
		if (json == null) {
			Logger.error("MDProductFactory", "json null");
			return false;
		}
		// Everything is built into this fresh map and assigned to skuMap only at the end, so
		// lookups during parsing still see the previous complete catalogue.
		ConcurrentHashMap<String, Sku> newSKUMap = new ConcurrentHashMap<String, MyDealsProductFactory.Sku>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String skuKey = keys.next();
			// Values that are not JSON objects are skipped and never appear in the catalogue.
			JSONObject skuJson = json.optJSONObject(skuKey);
			if (skuJson != null) {
				Sku sku = new Sku();
				sku.setKey(skuKey);
				// A missing type becomes "", which matches no case in the switch below, so such a
				// SKU keeps a null type and the predicates fall back to key prefixes for it.
				String skuType = skuJson.optString("type", "");
				// These comparisons ignore case, unlike the switch below. For the listed types the
				// generic "button" field is never read, so their button name stays null; the pca
				// branch further down sets its own from "button_text".
				if (!"photobook".equalsIgnoreCase(skuType) && !"photobook_gif".equalsIgnoreCase(skuType) &&
					!"PhotoTile".equalsIgnoreCase(skuType) && !"phototiles_gif".equalsIgnoreCase(skuType) &&
					!"ink".equalsIgnoreCase(skuType) && !"gift".equalsIgnoreCase(skuType) &&
					!"gift_gif".equalsIgnoreCase(skuType) && !"gift_video".equalsIgnoreCase(skuType) &&
					!"fc".equalsIgnoreCase(skuType)) {
					sku.setButtonName(skuJson.optString("button"));
				}
				sku.setWelcomeCTAButtonColor(skuJson.optString("button_color"));
				sku.setWelcomeCTAButtonTextColor(skuJson.optString("button_text_color"));
				sku.setWelcomeCTAButtonText(skuJson.optString("welcome_button_name"));
				sku.setDisplayName(skuJson.optString("text"));
				sku.setShowCompleteMessage(skuJson.optString("show_order_complete_message"));
				// -1 marks a missing index; setSkuMapForTShirt puts this value into the group key,
				// so every SKU without an index lands in a "++-1" group.
				sku.setIndex(skuJson.optInt("index", -1));

				// String switch is case sensitive, so only these exact spellings get a type.
				// valueOf relies on each string, upper-cased, naming a ProductType constant, for
				// example "PhotoTile" gives PHOTOTILE and "combo_pb_pt_pca" gives COMBO_PB_PT_PCA.
				// Locale.US keeps the upper-casing independent of the device language. Any other
				// type string leaves the type null.
				switch (skuType) {
				case "canvas_ship":
				case "easel":
				case "frame":
				case "giftbox":
				case "holiday_card":
				case "photobook":
				case "photobook_gif":
				case "pillow":
				case "pillow_old":
				case "tshirt":
				case "plate":
				case "wallframe":
				case "poster":
				case "tote":
				case "wallet":
				case "mug":
				case "acrylic":
				case "ornament":
				case "journal":
				case "grocery":
				case "puzzle":
				case "magnet":
				case "blanket":
				case "pca":
				case "PhotoTile":
				case "phototiles_gif":
				case "combo_pb_pt_pca":
				case "tile":
				case "ink":
				case "fc":
				case "gift":
				case "gift_gif":
				case "gift_video":
				case "stamp":
				case "woodenheart":
				case "mask":
				case "popsocket":
				case "photobundle":
				case "dynamic":
					sku.setType(ProductType.valueOf(skuType.toUpperCase(Locale.US)));
					break;
				default:
					break;
				}
				// optString gives "" for missing keys, so these strings are empty rather than
				// null; getSize and is4x6Size compare them as strings.
				sku.setSizeWidth(skuJson.optString("width"));
				sku.setSizeHeight(skuJson.optString("height"));
				sku.setDisplayWidth(skuJson.optString("display_width"));
				sku.setDisplayHeight(skuJson.optString("display_height"));

				sku.setDepth(skuJson.optString("depth"));

				sku.setIsDefault(CommonUtils.optBoolean(skuJson, "is_default", false));

				// optDouble yields NaN for a missing or non-numeric key, so NaN rather than zero
				// marks an absent bleed or safe-area value.
				sku.setSize_with_bleeding_w(skuJson.optDouble("size_with_bleeding_w"));
				sku.setSize_with_bleeding_h(skuJson.optDouble("size_with_bleeding_h"));
				sku.setSafe_area_rectangle_x(skuJson.optDouble("safe_area_rectangle_x"));
				sku.setSafe_area_rectangle_y(skuJson.optDouble("safe_area_rectangle_y"));
				sku.setSafe_area_rectangle_w(skuJson.optDouble("safe_area_rectangle_w"));
				sku.setSafe_area_rectangle_h(skuJson.optDouble("safe_area_rectangle_h"));

				sku.setNoThanksColor(skuJson.optString("no_thanks_color", ""));

				// optInt falls back to 0 here, unlike index above, so a missing size_index sorts
				// the size as 0 in setSkuMapForTShirt.
				sku.setSizeIndex(skuJson.optInt("size_index"));

				// optJSONObject and optJSONArray return null when the key is missing, so this is the
				// check that guards the states read.
				if (skuJson.has("exclude_address") && skuJson.optJSONObject("exclude_address") != null
					&& skuJson.optJSONObject("exclude_address").optJSONArray("states") != null) {
					sku.setExcludeState(skuJson.optJSONObject("exclude_address").optJSONArray("states"));
				}
				// These fields are set only when the key exists, so an absent key leaves them null
				// rather than "".
				if (skuJson.has("configuration")) {
					sku.setConfiguration(skuJson.optString("configuration"));
				}
				if (skuJson.has("add_another_product_id")) {
					sku.setAddAnotherProductId(skuJson.optString("add_another_product_id", ""));
				}
				if (skuJson.has("add_another_product_id_b")) {
					sku.setAddAnotherProductIdB(skuJson.optString("add_another_product_id_b", ""));
				}
				if (skuJson.has("product_id")) {
					sku.setProduct_id(skuJson.optString("product_id"));
				}
				if (skuJson.has("variant_id")) {
					sku.setVariant_id(skuJson.optString("variant_id"));
				}

				if (skuJson.has("is_pca")) {
					sku.setIs_pca(JsonUtils.optBoolean(skuJson, "is_pca", false));
				}
				// The "sizes" value must be an object whose members are all objects; each member
				// becomes a SkuSize keyed by its name, with 0 for any missing dimension or index.
				if (skuJson.has("sizes")) {
					JSONObject sizes = skuJson.optJSONObject("sizes");
					Iterator<String> sizeKeys = sizes.keys();
					// Local map of sizes for this one SKU; despite the name it is not the
					// catalogue field.
					HashMap<String, Sku.SkuSize> skuMap = new HashMap<String, Sku.SkuSize>();
					while (sizeKeys.hasNext()) {
						String sizeKey = sizeKeys.next();
						JSONObject sizeJson = sizes.optJSONObject(sizeKey);
						Sku.SkuSize skuSize = new Sku.SkuSize();
						skuSize.setHeight(sizeJson.optInt("height"));
						skuSize.setWidth(sizeJson.optInt("width"));
						skuSize.setIndex(sizeJson.optInt("index"));
						skuMap.put(sizeKey, skuSize);
					}
					sku.setSizes(skuMap);
				}
				// A missing or empty template_names array leaves the Sku's template names null.
				sku.setTemplateNames(skuJson.optJSONArray("template_names"));
				sku.setPriceDiff(skuJson.optJSONObject("price_diff"));
				// All asset handling below runs only when "assets" is an object; without it the
				// frame, welcome, banner and hand URLs all stay unset.
				JSONObject assetsJson = skuJson.optJSONObject("assets");
				if (assetsJson != null) {
					// A non-empty add-another image is handed to the image cache during parsing so
					// it is ready before any screen needs it.
					if (assetsJson.has("add_another_po")) {
						sku.setAddAnotherPo(assetsJson.optString("add_another_po"));
						if (!TextUtils.isEmpty(sku.getAddAnotherPo())) {
							ImageCacheManager.getInstance().cacheImageWithUIL(sku.getAddAnotherPo());
						}
					}

					// Base portrait frame URL; several branches below overwrite it with a
					// screen-specific or portrait value.
					sku.setFramePUrl(assetsJson.optString("background"));

					// Case-sensitive type list that takes the screen-specific "background" asset
					// as the frame URL.
					if (skuType.equals("photobook") || skuType.equals("photobook_gif") || skuType.equals("PhotoTile") ||
						skuType.equals("combo_pb_pt_pca") || skuType.equals("phototiles_gif") ||
						skuType.equals("ink") || skuType.equals("gift") || skuType.equals("gift_gif") ||
						skuType.equals("gift_video") || skuType.equals("fc")) {
						String picUrl = "";
						// Tablets with a 3:4 screen read background_ipad, tall phones read
						// background_aspect_ratio_2, and everything else reads background.
						switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
						case PAD_3x4:
							picUrl = assetsJson.optString("background_ipad");
							break;
						case PHONE_1x2:
							picUrl = assetsJson.optString("background_aspect_ratio_2");
							break;
						default:
							picUrl = assetsJson.optString("background");
							break;
						}
						// A "|" splits the value into the frame URL and a stock URL, for example
						// "a.png|b.png" gives frame "a.png" and stock "b.png"; pieces after the
						// second are ignored. A value of just "|" splits into no pieces, so the
						// frame URL set from "background" is kept.
						if (picUrl.contains("|")) {
							String[] pieces = picUrl.split("\\|");
							if (pieces != null && pieces.length > 0) {
								sku.setFramePUrl(pieces[0]);
								if (pieces.length > 1) {
									sku.setFrameSTOCKUrl(pieces[1]);
								}
							}
						}
						else {
							// optString returns "" for a missing key, so on a tablet without
							// background_ipad the frame URL becomes "" here and the plain
							// background set earlier is lost.
							sku.setFramePUrl(picUrl);
						}
						// Hand overlay images are chosen by the same screen types; the setters
						// then fill any "%@" in them.
						if (skuType.equals("phototiles_gif")) {
							String leftHand = "";
							String rightHand = "";
							switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
							case PAD_3x4:
								leftHand = assetsJson.optString("hand_image_1_ipad");
								rightHand = assetsJson.optString("hand_image_2_ipad");
								sku.setTilesGifHandLeftUrl(leftHand);
								sku.setTilesGifHandRightUrl(rightHand);
								break;
							case PHONE_1x2:
								leftHand = assetsJson.optString("hand_image_1_aspect_ratio_2");
								rightHand = assetsJson.optString("hand_image_2_aspect_ratio_2");
								sku.setTilesGifHandLeftUrl(leftHand);
								sku.setTilesGifHandRightUrl(rightHand);
								break;
							default:
								leftHand = assetsJson.optString("hand_image_1");
								rightHand = assetsJson.optString("hand_image_2");
								sku.setTilesGifHandLeftUrl(leftHand);
								sku.setTilesGifHandRightUrl(rightHand);
								break;
							}
						}
					}
					else if (skuType.equalsIgnoreCase("pca")) {
						// pca SKUs use their own button and description keys, replacing anything
						// read from the generic fields. Because this branch ignores case while the
						// switch does not, a type spelled "PCA" reaches here with a null type and
						// only this step gives it PCA.
						sku.setButtonName(skuJson.optString("button_text"));
						sku.setDisplayName(skuJson.optString("pca_desc"));
						sku.setShowButton(skuJson.optInt("show_button"));
						sku.setType(ProductType.PCA);
						if (assetsJson != null) {

							// optString returns "" for a missing key, so setPcaBannerUrl receives
							// an empty string rather than null, which its contains call relies on.
							if (assetsJson.optString("banner_url") != null) {
								sku.setPcaBannerUrl(assetsJson.optString("banner_url"));
							}
							if (assetsJson.optString("external_url") != null) {
								sku.setExternalUrl(assetsJson.optString("external_url"));
							}

							// getString throws when the screen-specific key is missing, and the
							// empty catch then keeps the frame URL read from "background" earlier.
							// For example, a tablet whose assets lack background_ipad still shows
							// the plain background.
							try {
								switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
								case PAD_3x4:
									sku.setFramePUrl(assetsJson.getString("background_ipad"));
									break;
								case PHONE_1x2:
									sku.setFramePUrl(assetsJson.getString("background_aspect_ratio_2"));
									break;
								default:
									sku.setFramePUrl(assetsJson.getString("background"));
									break;
								}
							}
							catch (JSONException e) {
							}
						}
					}
					else if (skuType.equals("giftbox")) {
						try {
							switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
							case PAD_3x4:
								sku.setFramePUrl(assetsJson.getString("background_ipad"));
								break;
							case PHONE_1x2:
								sku.setFramePUrl(assetsJson.getString("background_aspect_ratio_2"));
								break;
							default:
								sku.setFramePUrl(assetsJson.getString("background"));
								break;
							}
						}
						catch (JSONException e) {
						}

						// need_photo is read only for giftbox SKUs; every other SKU keeps false.
						sku.setNeedPhoto(CommonUtils.optBoolean(skuJson, "need_photo", false));
					}
					else if (skuType.equals("holiday_card")) {
						try {
							switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
							case PAD_3x4:
								sku.setFramePUrl(assetsJson.getString("background_ipad"));
								break;
							case PHONE_1x2:
								sku.setFramePUrl(assetsJson.getString("background_aspect_ratio_2"));
								break;
							default:
								sku.setFramePUrl(assetsJson.getString("background"));
								break;
							}
						}
						catch (JSONException e) {
						}
					}
					else if (skuType.equals("stamp")) {
						try {
							switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
							case PAD_3x4:
								sku.setFramePUrl(assetsJson.getString("background_ipad"));
								break;
							case PHONE_1x2:
								sku.setFramePUrl(assetsJson.getString("background_aspect_ratio_2"));
								break;
							default:
								sku.setFramePUrl(assetsJson.getString("background"));
								break;
							}
						}
						catch (JSONException e) {
						}
					}
					else {
						// Remaining types keep separate landscape and portrait frame URLs, and the
						// screen-specific background is stored as the welcome URL instead of the
						// frame URL. A missing portrait key replaces the frame URL read from
						// "background" with "".
						sku.setFrameLUrl(assetsJson.optString("landscape"));
						sku.setFramePUrl(assetsJson.optString("portrait"));
						try {
							switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
							case PAD_3x4:
								sku.setWelcomeUrl(assetsJson.getString("background_ipad"));
								break;
							case PHONE_1x2:
								sku.setWelcomeUrl(assetsJson.getString("background_aspect_ratio_2"));
								break;
							default:
								sku.setWelcomeUrl(assetsJson.getString("background"));
								break;
							}
						}
						catch (JSONException e) {
						}
						// Only pillow SKUs carry a color asset; it is read case-sensitively and
						// only when assets exist.
						if (skuType.equals("pillow") || skuType.equals("pillow_old")) {
							sku.setColor(assetsJson.optString("color"));
						}
					}
				}

				// Named still-image types, or any SKU carrying photo_positions, get PCA photo
				// slots. setPCAPhotoPositions only acts on an object, so an array-valued
				// photo_positions does nothing here and is handled by the gif block below.
				if ("photobook".equalsIgnoreCase(skuType) || "PhotoTile".equalsIgnoreCase(skuType) ||
					"gift".equalsIgnoreCase(skuType) || "ink".equalsIgnoreCase(skuType) ||
					"fc".equalsIgnoreCase(skuType) || "gift_gif".equalsIgnoreCase(skuType) ||
					skuJson.has("photo_positions")) {
					sku.setPCAPhotoPositions(skuJson.optJSONObject("photo_positions"));
					// "no_thanks_color" wins; the general "color" field is used only when that is
					// missing or empty.
					if (TextUtils.isEmpty(sku.getNoThanksColor())) {
						sku.setNoThanksColor(skuJson.optString("color"));
					}
					try {
						// getJSONObject throws when "assets" is missing or not an object, and
						// because snipe_url is read inside the same try, such a SKU also gets no
						// snipe URL.
						JSONObject assets = skuJson.getJSONObject("assets");
						if (assets != null && !TextUtils.isEmpty(assets.optString("external_url"))) {
							sku.setExternalUrl(assets.optString("external_url"));
						}
						sku.setSnipeUrl(skuJson.optString("snipe_url"));
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Gif types, or any SKU whose photo_positions is an array, get per-frame slots.
				// For a gif type whose photo_positions is an object, optJSONArray gives null and
				// setGifPhotoPositions just logs and returns.
				if ("photobook_gif".equalsIgnoreCase(skuType) || "phototiles_gif".equalsIgnoreCase(skuType) ||
					skuJson.optJSONArray("photo_positions") != null) {
					sku.setGifPhotoPositions(skuJson.optJSONArray("photo_positions"));
					if (TextUtils.isEmpty(sku.getNoThanksColor())) {
						sku.setNoThanksColor(skuJson.optString("color"));
					}
					// optLong yields 0 for a missing animationTime, which replaces the Sku's 2000
					// ms default for every SKU that reaches this block.
					sku.setGifDuration(skuJson.optLong("animationTime"));
					try {
						JSONObject assets = skuJson.getJSONObject("assets");
						if (assets != null && !TextUtils.isEmpty(assets.optString("external_url"))) {
							sku.setExternalUrl(assets.optString("external_url"));
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Keys of a JSON object are unique, so each SKU key appears at most once in the
				// new catalogue.
				newSKUMap.put(skuKey, sku);
			}
		}
		// These six frame SKUs get a localized default button name when the catalogue leaves
		// theirs empty; the "2" keys reuse the same three text ids as their plain counterparts.
		if (newSKUMap.containsKey("frame_5x7brt")) {
			Sku skuPCU = newSKUMap.get("frame_5x7brt");
			if (TextUtils.isEmpty(skuPCU.getButtonName())) {
				skuPCU.setButtonName(AppConfig.getApplication().getString(DialogTextId.TITLE_UPSELL_BLACK));
			}
		}
		if (newSKUMap.containsKey("frame_5x7nb")) {
			Sku skuPCU = newSKUMap.get("frame_5x7nb");
			if (TextUtils.isEmpty(skuPCU.getButtonName())) {
				skuPCU.setButtonName(AppConfig.getApplication().getString(DialogTextId.TITLE_UPSELL_NATURAL));
			}
		}
		if (newSKUMap.containsKey("frame_5x7mb")) {
			Sku skuPCU = newSKUMap.get("frame_5x7mb");
			if (TextUtils.isEmpty(skuPCU.getButtonName())) {
				skuPCU.setButtonName(AppConfig.getApplication().getString(DialogTextId.TITLE_UPSELL_BROWN));
			}
		}

		if (newSKUMap.containsKey("frame_5x7br2")) {
			Sku skuPCU = newSKUMap.get("frame_5x7br2");
			if (TextUtils.isEmpty(skuPCU.getButtonName())) {
				skuPCU.setButtonName(AppConfig.getApplication().getString(DialogTextId.TITLE_UPSELL_BLACK));
			}
		}
		if (newSKUMap.containsKey("frame_5x7nb2")) {
			Sku skuPCU = newSKUMap.get("frame_5x7nb2");
			if (TextUtils.isEmpty(skuPCU.getButtonName())) {
				skuPCU.setButtonName(AppConfig.getApplication().getString(DialogTextId.TITLE_UPSELL_NATURAL));
			}
		}
		if (newSKUMap.containsKey("frame_5x7mb2")) {
			Sku skuPCU = newSKUMap.get("frame_5x7mb2");
			if (TextUtils.isEmpty(skuPCU.getButtonName())) {
				skuPCU.setButtonName(AppConfig.getApplication().getString(DialogTextId.TITLE_UPSELL_BROWN));
			}
		}
		// Single assignment publishes the whole catalogue at once. Sku objects taken from the old
		// map earlier are not updated by it.
		skuMap = newSKUMap;
		return true;
	}

	/**
	 * True only after a load that produced at least one SKU; an object with only non-object values
	 * loads an empty map and this stays false.
	 */
	public boolean isSkuMapReady() {

		if (skuMap != null && skuMap.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Builds a Product from the "products" key list; productJson must not be null. Returns null
	 * when the list is missing, empty, or names no loaded SKU.
	 */
	public Product createProduct(JSONObject productJson) {

		JSONArray skuArray = productJson.optJSONArray("products");
		if (skuArray == null || skuArray.length() <= 0) {
			Logger.error("Mug Issue", "skuArray == null");
			return null;
		}
		Product product = new Product();
		Sku firstSku = null;
		List<Sku> skuList = new ArrayList<MyDealsProductFactory.Sku>();
		// Keys not in the catalogue are left out of the SKU list, and firstSku is the first key
		// that is found, not necessarily the first listed. For example ["x", "frame_5x7nb"] with
		// "x" unknown gives firstSku frame_5x7nb, and the product's name, size and type come from
		// it.
		for (int i = 0; i < skuArray.length(); i++) {
			String skuKey = skuArray.optString(i);
			if (skuMap.get(skuKey) != null) {
				skuList.add(skuMap.get(skuKey));
			}
			if (firstSku == null) {
				firstSku = skuMap.get(skuKey);
			}
		}
		if (firstSku == null) {
			Logger.error("Mug Issue", "firstSku == null，skumap = " + skuMap.size() + ", " + productJson.toString());
			return null;
		}

		product.setSkus(skuList);

		// The T-shirt grouping is built only when the first found SKU is a T-shirt; other products
		// leave that map null.
		if (firstSku.getType() == ProductType.TSHIRT) {
			// 如果是TShirt的话，设置Skumap
			product.setSkuMapForTShirt(skuList);
		}

		// Explicit SKU text wins; otherwise getDisplayName derives a name from the key or returns
		// null.
		product.setDisplayName(getDisplayName(firstSku.getKey()));
		product.setSize(firstSku.getSize());
		product.setType(firstSku.getType());
		product.setUiType(FinalizeUiState.UIFinalizeShown);
		product.setUi(productJson.optString("ui"));
		product.setDefKey(productJson.optString("default"));
		// setBannerUrl reads the product type to choose its postfix, so the type must already be
		// set above. A missing "banner" passes "", which has no placeholder and therefore marks
		// the product as an old photobook banner unless it is a gif type.
		product.setBannerUrl(productJson.optString("banner"));
		product.setWelcomeBannerUrl(productJson.optString("banner"));
		String bgImageUrl = "";
		// Holds the name of the key to read, not a URL, chosen with the same screen-type rules as
		// the SKU assets.
		switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
			case PAD_3x4:
				bgImageUrl = "background_ipad";
				break;
			case PHONE_1x2:
				bgImageUrl = "background_aspect_ratio_2";
				break;
			default:
				bgImageUrl = "background";
				break;
		}
		// Mugs always take the plain "background" even on tablets. Otherwise the screen-specific
		// key is tried, then the first SKU's welcome URL, which only the general asset branch of
		// updateSKUMap sets and may be null.
		if (productJson.has("background") && product.getType() == ProductType.MUG) {
			product.setWelcomeBackgroundUrl(productJson.optString("background"));
		}
		else if (productJson.has(bgImageUrl)) {
			product.setWelcomeBackgroundUrl(productJson.optString(bgImageUrl));
		}
		else {
			product.setWelcomeBackgroundUrl(firstSku.getWelcomeUrl());
		}
		return product;
	}

	/**
	 * Turns each deal entry into a Product and hands it to MyDealsUpsellManager; a null or empty
	 * array adds nothing.
	 */
	public void createMyDeals(JSONArray myDealsJson) {

		if (myDealsJson == null || myDealsJson.length() == 0) {
			return;
		}
		for (int i = 0; i < myDealsJson.length(); i++) {
			// The cast throws for a non-object entry, and an entry without a "products" array is
			// skipped.
			JSONObject jsonItem = (JSONObject) myDealsJson.opt(i);

			// check skuKey by first sku in array
			JSONArray skuArray = jsonItem.optJSONArray("products");
			if (skuArray == null) {
				continue;
			}
			// Only the first listed key is checked for support; an empty array gives "" here,
			// whose support is decided by MyDealsUpsellManager.
			String skuKey = skuArray.optString(0);
			if (!MyDealsUpsellManager.getInstance().isSupportedUpsells(skuKey)) {
				continue;
			}

			// Same object as this; entries whose keys are all unknown to the catalogue come back
			// null and are skipped.
			Product product = getInstance().createProduct(jsonItem);
			if (product == null) {
				continue;
			}
			// Overlays are parsed only when present, so products without them keep a null overlay
			// list.
			if (jsonItem.has("overlays")) {
				product.setMyDealsOverlay(jsonItem.optJSONObject("overlays"));
			}
			product.setItemTitle(jsonItem.optString("item_title"));
			product.setItemSubtitle(jsonItem.optString("item_subtitle"));
			product.setItemPrice(jsonItem.optString("item_price"));
			product.setItemShipping(jsonItem.optString("item_shipping"));
			product.setItemLink(jsonItem.optString("item_link"));
			if (jsonItem.has("item_picture")) {
				product.setItemPicture(jsonItem.optString("item_picture"));
			}
			product.setItemDefaultChoose(jsonItem.optString("default"));

			product.setCtaButtonName(jsonItem.optString("cta_button_name"));
			product.setCtaButtonUrl(jsonItem.optString("cta_button_url"));

			// Accepts "1" as text or 1 as a number. For example "1" and 1 both give true, while
			// "true" gives false because optInt falls back to 0 for it.
			product.setSaleStatus("1".equalsIgnoreCase(jsonItem.optString("is_sale_status")) || 1 == jsonItem.optInt("is_sale_status"));
			product.setPromoBurst(jsonItem.optString("promo_burst"));
			// Registration happens only after all fields are set, so the manager never holds a
			// half-filled product.
			MyDealsUpsellManager.getInstance().addMyDealsItem(product);
		}
	}

	/**
	 * Returns the catalogue text when it is non-empty; otherwise a fixed English label is picked
	 * from the type predicates, tried in the order frame, easel, gift box, holiday card, T-shirt,
	 * and null when none match.
	 */
	public String getDisplayName(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		String displayName = null;
		if (sku != null) {
			displayName = sku.getDisplayName();
		} 
		if (!TextUtils.isEmpty(displayName)) {
			return displayName;
		}

		if (isFrameUpsellType(skuKey)) {
			// UK and Ireland list width first: a 4x6 frame shows "Framed 6x4" and any other frame
			// "Framed 7x5"; every other region gets "Framed 5x7".
			if (RegionUtils.isUK() || RegionUtils.isIE()) {
				if (is4x6Size(skuKey)) {
					return "Framed 6x4";
				}
				else {
					return "Framed 7x5";
				}
			}
			else {
				return "Framed 5x7";
			}
		}
		else if (isEaselUpsellType(skuKey)) {
			// The easel label comes from SizeTypeController's description for this key rather than
			// from the catalogue.
			return SizeTypeController.sharedController().findSizeTypeDescription(skuKey).stdLabel;
		}
		else if (isGiftBoxUpsellType(skuKey)) {
			return "Photo Box";
		}
		else if (isHolidayCardUpsellType(skuKey)) {
			return "Holiday Card";
		}
		else if (isTShirtUpsellType(skuKey)) {
			return "T Shirt";
		}
		return null;
	}

	/**
	 * Same pattern as the predicates below: a loaded SKU with a type decides by that type alone,
	 * and only an unknown or untyped key falls back to its prefix. For example, an unknown
	 * "frame_abc" is true, but a loaded "frame_abc" typed EASEL is false. A null key throws in the
	 * fallback.
	 */
	public boolean isFrameUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.FRAME;
		}
		else {
			return skuKey.startsWith("frame_");
		}
	}

	/**
	 * The fallback needs both the "easel_" prefix and "up" anywhere in the key, so "easel_up_5x7"
	 * is true and "easel_5x7" is false.
	 */
	public boolean isEaselUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.EASEL;
		}
		else {
			return skuKey.startsWith("easel_") && skuKey.contains("up");
		}
	}

	public boolean isGiftBoxUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.GIFTBOX;
		}
		else {
			return skuKey.startsWith("giftbox_");
		}
	}

	public boolean isHolidayCardUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.HOLIDAY_CARD;
		}
		else {
			return skuKey.startsWith("holidaycard_");
		}
	}

	/**
	 * The fallback prefix has no underscore, so any unknown key beginning "stamp" matches.
	 */
	public boolean isInkStampUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.STAMP;
		}
		else {
			return skuKey.startsWith("stamp");
		}
	}

	public boolean isCanvasUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.CANVAS_SHIP;
		}
		else {
			return skuKey.startsWith("canvas_");
		}
	}

	public boolean isPhotoBookUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PHOTOBOOK;
		}
		else {
			return skuKey.startsWith("photobook_");
		}
	}

	/**
	 * No prefix fallback here: an unknown or untyped key is never treated as a photobook gif.
	 */
	public boolean isPhotoBookGifUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PHOTOBOOK_GIF;
		}
		else {
			return false;
		}
	}

	/**
	 * An unknown key is never a photo tile; only a catalogue type of PHOTOTILE counts.
	 */
	public boolean isPhotoTileUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PHOTOTILE;
		}
		else {
			return false;
		}
	}

	/**
	 * Only a catalogue type of PHOTOTILES_GIF counts; unknown keys give false.
	 */
	public boolean isPhotoTileGifUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PHOTOTILES_GIF;
		}
		else {
			return false;
		}
	}

	/**
	 * Only a catalogue type of COMBO_PB_PT_PCA counts; unknown keys give false.
	 */
	public boolean isComboPbPtPCAUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.COMBO_PB_PT_PCA;
		}
		else {
			return false;
		}
	}

	public boolean isTShirtUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.TSHIRT;
		}
		else {
			return skuKey.startsWith("tshirt_");
		}
	}

	public boolean isPillowUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PILLOW;
		}
		else {
			return skuKey.startsWith("pillow_");
		}
	}

	public boolean isPlateUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PLATE;
		}
		else {
			return skuKey.startsWith("plate_");
		}
	}

	public boolean isWallFrameUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.WALLFRAME;
		}
		else {
			return skuKey.startsWith("wallframe_");
		}
	}

	/**
	 * For unknown keys only two poster sizes are recognised, by these prefixes.
	 */
	public boolean isPosterUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.POSTER;
		}
		else {
			return skuKey.startsWith("print_24x36m") || skuKey.startsWith("print_20x30m");
		}
	}

	public boolean isToteUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.TOTE;
		}
		else {
			return skuKey.startsWith("tote_");
		}
	}

	public boolean isMugUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.MUG;
		}
		else {
			return skuKey.startsWith("mug_");
		}
	}

	public boolean isAcrylicUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.ACRYLIC;
		}
		else {
			return skuKey.startsWith("acrylic_");
		}
	}

	public boolean isOrnamentUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.ORNAMENT;
		}
		else {
			return skuKey.startsWith("ornament_");
		}
	}
	
	public boolean isWoodenHeartType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.WOODENHEART;
		}
		else {
			return skuKey.startsWith("woodenheart");
		}
	}

	public boolean isPhotoBundleType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PHOTOBUNDLE;
		}
		else {
			return skuKey.startsWith("photobundle");
		}
	}

	/**
	 * For an unknown key starting "gift_pca_a_react" both this and isGiftGifPCAType are true, so
	 * callers that test this one first treat such keys as plain gift.
	 */
	public boolean isGiftPCAType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.GIFT;
		}
		else {
			return skuKey.startsWith("gift_pca_");
		}
	}

	/**
	 * Narrower prefix than isGiftPCAType; for loaded SKUs the two types are distinct.
	 */
	public boolean isGiftGifPCAType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.GIFT_GIF;
		}
		else {
			return skuKey.startsWith("gift_pca_a_react");
		}
	}

	public boolean isJournalUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.JOURNAL;
		}
		else {
			return skuKey.startsWith("journal_");
		}
	}

	public boolean isGroceryUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.GROCERY;
		}
		else {
			return skuKey.startsWith("grocery_");
		}
	}

	public boolean isPuzzleUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.PUZZLE;
		}
		else {
			return skuKey.startsWith("puzzle_");
		}
	}

	public boolean isMagnetUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.MAGNET;
		}
		else {
			return skuKey.startsWith("magnet_");
		}
	}

	public boolean isBlanketUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.BLANKET;
		}
		else {
			return skuKey.startsWith("blanket_");
		}
	}

	public boolean isMaskUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.MASK;
		}
		else {
			return skuKey.startsWith("mask_");
		}
	}

	public boolean isPopSocketUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.POPSOCKET;
		}
		else {
			return skuKey.startsWith("popsocket_");
		}
	}

	/**
	 * Every "_free" is removed before the lookup, so "dynamic_x_free" is looked up and tested as
	 * "dynamic_x".
	 */
	public boolean isDynamicUpsellType(String skuKey) {
		skuKey = skuKey.replace("_free", "");
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.DYNAMIC;
		}
		else {
			return skuKey.startsWith("dynamic_");
		}
	}

	/**
	 * Only a catalogue type of TILE counts; unknown keys give false.
	 */
	public boolean isFreeTileUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.TILE;
		}
		else {
			return false;
		}
	}

	/**
	 * Only a catalogue type of INK counts; unknown keys give false.
	 */
	public boolean isINKUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.INK;
		}
		else {
			return false;
		}
	}

	/**
	 * Only a catalogue type of FC counts; unknown keys give false.
	 */
	public boolean isFCUpsellType(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == ProductType.FC;
		}
		else {
			return false;
		}
	}

	/**
	 * Generic check with no prefix fallback: unknown or untyped keys are always false.
	 */
	public boolean isUpsellType(String skuKey, ProductType type) {

		Sku sku = skuMap.get(skuKey);
		if (sku != null && sku.getType() != null) {
			return sku.getType() == type;
		}
		else {
			return false;
		}
	}

	/**
	 * A loaded SKU must have width exactly "4" and height exactly "6", so a 6-wide, 4-high SKU is
	 * false; unknown keys only need "4x6" somewhere in the key.
	 */
	public boolean is4x6Size(String skuKey) {
		Sku sku = skuMap.get(skuKey);
		if (sku != null) {
			return ("4".equals(sku.getSizeWidth()) && "6".equals(sku.getSizeHeight()));
		}
		else {
			return skuKey.contains("4x6");
		}
	}

	/**
	 * Deal or upsell product built by createProduct and completed by createMyDeals; banner setters
	 * derive the margin fields from query parameters in the URLs.
	 */
	public static class Product implements Serializable {

		private List<Sku> skus;
		private String bannerUrl;
		private String welcomeBannerUrl;
		private String welcomeBackgroundUrl;
		private String displayName;
		private String size;
		private ProductType type;
		private FinalizeUiState uiType;
		/**
		 * Copied from the deal's "ui" key; "" when the key is missing.
		 */
		private String ui; // which ui is associated with this product
		private String defKey;

		private String itemTitle;
		private String itemSubtitle;
		private String itemPrice;
		private String itemLink;
		private String itemShipping;
		private String itemPicture;
		private String itemDefaultChoose;

		private OverlayList myDealsOverlay;
		private String ctaButtonName;
		private String ctaButtonUrl;

		/**
		 * Set only by setBannerUrl when the banner has no placeholder and the type is not a gif
		 * type; it is never reset to false.
		 */
		private boolean oldPhotoBookPcuBanner = false; // 是旧的photobook的PCU场景
		// 存储TShirt下面Sku的Map
		private LinkedHashMap<String, ArrayList<Sku>> skuMapForTShirt;
		/**
		 * Filled by setSkuMapForTShirt; entries are appended and never cleared, so size names
		 * accumulate across calls.
		 */
		private ArrayList<String> sizeForTShirt = new ArrayList<String>();

		/**
		 * Pixel margin from the banner URL's top-margin parameter; Integer.MIN_VALUE marks a value
		 * that failed to parse.
		 */
		private int bannerTopMargin = 0;
		private boolean useSmartTopmargin = false; // banner topmargin

		/**
		 * Same as the banner margin but taken from the welcome banner URL.
		 */
		private int bannerTopMarginWelcome = 0;
		private boolean useSmartTopmarginWelcome = false; // welcome topmargin

		private boolean saleStatus = false;
		private String promoBurst = null;

		public List<Sku> getSkus() {
			return skus;
		}

		public void setSkus(List<Sku> skus) {

			this.skus = skus;
		}

		public String getWelcomeBackgroundUrl() {

			return welcomeBackgroundUrl;
		}

		public void setWelcomeBackgroundUrl(String welcomeBackgroundUrl) {

			this.welcomeBackgroundUrl = welcomeBackgroundUrl;
		}

		public String getBannerUrl() {

			return bannerUrl;
		}

		/**
		 * Fills "%@" with a postfix before storing, for example "banner%@.png" becomes
		 * "banner_ipad.png" on a 3:4 tablet and "banner_template_aspect_ratio_2.png" for a pillow
		 * on a tall phone. URLs not ending in an image extension get "_designer". The type must be
		 * set before calling, and a null URL throws.
		 */
		public void setBannerUrl(String bannerUrl) {
			if (bannerUrl.contains("%@")) {
				String postfix = "";
				if (bannerUrl.endsWith(".png") || bannerUrl.endsWith(".jpeg") || bannerUrl.endsWith(".jpg")) {
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						postfix = "_ipad";
						break;
					case PHONE_1x2:
						postfix = "_aspect_ratio_2";
						break;
					default:
						break;
					}

					if (type == ProductType.PILLOW) {
						postfix = "_template" + postfix;
					}
				}
				else {
					postfix = "_designer";
				}
				// A photo tile gif on a default screen reporting a 16/10 scale uses the tablet
				// asset, overriding even the "_designer" postfix.
				if (type == ProductType.PHOTOTILES_GIF && CommonUtils.checkDeviceType(AppConfig.getApplication()) == ScreenType.DEFAULT && "16/10".equals(CommonUtils.checkDeviceType(AppConfig.getApplication()).getScreenScale())) {
					postfix = "_ipad";
				}
				bannerUrl = bannerUrl.replace("%@", postfix);
			}
			else if (type != ProductType.PHOTOBOOK_GIF && type != ProductType.PHOTOTILES_GIF) {
				oldPhotoBookPcuBanner = true;
			}
			// Parameters are read from the final URL after the placeholder is filled.
			Map<String, String> params = extractParam(bannerUrl);
			if (params != null && params.size() > 0) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// smart=true turns smart margins on; it can only be cleared again by a failed
					// margin parse below.
					if ("smart".equalsIgnoreCase(entry.getKey()) && "true".equalsIgnoreCase(entry.getValue())) {
						useSmartTopmargin = true;
					}
					String topmarginKey = "";
					// Only the margin parameter for the current screen type is used; the others
					// are ignored.
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						topmarginKey = "ipad_top_margin";
						break;
					case PHONE_1x2:
						topmarginKey = "s8_top_margin";
						break;
					default:
						topmarginKey = "normal_top_margin";
						break;
					}
					if (topmarginKey.equalsIgnoreCase(entry.getKey())) {
						try {
							Double dMargin = Double.valueOf(entry.getValue());
							// The value is a fraction of the real screen height, for example 0.1
							// on a 2000 px tall screen gives 200 px.
							bannerTopMargin = (int) (CommonUtils.getRealScreenSize(AppConfig.getApplication()).height * dMargin);
						}
						catch (Exception e) {
							e.printStackTrace();
							bannerTopMargin = Integer.MIN_VALUE;
						}
					}
				}
				// A margin that failed to parse disables smart margins even if smart=true was
				// present.
				if (bannerTopMargin == Integer.MIN_VALUE) {
					useSmartTopmargin = false;
				}
			}
			this.bannerUrl = bannerUrl;
		}

		public ArrayList<String> getSizeForTShirt() {

			return sizeForTShirt;
		}

		public HashMap<String, ArrayList<Sku>> getSkuMapForTShirt() {

			return skuMapForTShirt;
		}

		/**
		 * Groups SKUs by the first "|" token of their button name plus their index, and gathers
		 * the second token plus size index as sizes. For example "Crew|M" with index 0 and size
		 * index 2 goes in group "Crew++0" and adds size "M++2". SKUs with an empty button name are
		 * skipped; a null name throws.
		 */
		public void setSkuMapForTShirt(List<Sku> skuList) {

			if (skuMapForTShirt == null) {
				skuMapForTShirt = new LinkedHashMap<String, ArrayList<Sku>>();
			}
			skuMapForTShirt.clear();
			ArrayList<String> typeList = new ArrayList<String>();
			ArrayList<String> sizeList = new ArrayList<String>();
			for (Sku sku : skuList) {
				// button name tokens: type name, then size
				StringTokenizer st = new StringTokenizer(sku.buttonName, "|");

				if (st.hasMoreTokens()) {
					String typeName = st.nextToken();
					// The index keeps same-named types at different indices apart, and the
					// LinkedHashMap keeps groups in first-seen order.
					if (!typeList.contains(typeName + "++" + sku.getIndex())) {
						typeList.add(typeName + "++" + sku.getIndex());
						skuMapForTShirt.put(typeName + "++" + sku.getIndex(), new ArrayList<Sku>());
					}
					skuMapForTShirt.get(typeName + "++" + sku.getIndex()).add(sku);

					if (st.hasMoreTokens()) {
						String sizeName = st.nextToken() + "++" + sku.getSizeIndex();
						// Duplicates are judged with the size index attached, so the same size
						// name with two different indices appears twice.
						if (!sizeList.contains(sizeName)) {
							sizeList.add(sizeName);
						}
					}
				}
			}

			// Orders sizes by their size index. Collections.sort is stable, so sizes with equal
			// indices keep their first-seen order.
			Collections.sort(sizeList, new Comparator<String>() {

				@Override
				public int compare(String object1, String object2) {

					// StringTokenizer treats each "+" as a delimiter, so size names must not
					// contain "+" or the index token is misread.
					StringTokenizer tk1 = new StringTokenizer(object1, "++");
					tk1.nextToken();
					int index1 = -1;
					String str1 = tk1.nextToken();
					if (str1 != null && !str1.equals("-1")) {
						index1 = Integer.parseInt(str1);
					}

					StringTokenizer tk2 = new StringTokenizer(object2, "++");
					tk2.nextToken();
					int index2 = -1;
					String str2 = tk2.nextToken();
					if (str2 != null && !str2.equals("-1")) {
						index2 = Integer.parseInt(str2);
					}
					// Plain subtraction is used as the result; size indices are small ints read
					// from JSON.
					return index1 - index2;
				}
			});
			// Drops the "++index" suffix so only the display names remain, in sorted order.
			for (String size : sizeList) {
				StringTokenizer st = new StringTokenizer(size, "++");
				String sizeName = st.nextToken();
				sizeForTShirt.add(sizeName);
			}
		}

		/**
		 * URL-decodes the whole string, then splits the query after the first "?" into key/value
		 * pairs. For example "x.png?smart=true&normal_top_margin=0.1" gives smart=true and
		 * normal_top_margin=0.1. Pairs with an empty key or value are dropped, and "a=b=c" keeps
		 * only a=b. Decoding first means encoded "&" or "=" also act as separators.
		 */
		public Map<String, String> extractParam(String url) {

			try {
				url = URLDecoder.decode(url, "UTF8");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			int index = url.indexOf("?");
			Map<String, String> params = new HashMap<String, String>();
			// A "?" at the start or end of the URL yields no parameters.
			if (index > 0 && index < url.length() - 1) {
				String paramsStr = url.substring(index + 1);
				String[] paramsGroup = paramsStr.split("&");
				if (paramsGroup != null && paramsGroup.length > 0) {
					for (int i = 0; i < paramsGroup.length; i++) {
						String[] group = paramsGroup[i].split("=");
						if (group != null && group.length > 1 && !TextUtils.isEmpty(group[0]) && !TextUtils.isEmpty(group[1])) {
							params.put(group[0], group[1]);
						}
					}
				}
			}
			Logger.debug("MDProductFactory", "banner url = " + url + "   extractParam: " + params);
			return params;
		}

		public boolean isOldPhotoBookPCUBanner() {

			return oldPhotoBookPcuBanner;
		}

		public void setDisplayName(String displayName) {

			this.displayName = displayName;
		}

		public String getSize() {

			return size;
		}

		public void setSize(String size) {

			this.size = size;
		}

		public ProductType getType() {

			return type;
		}

		public void setType(ProductType type) {

			this.type = type;
		}

		public void setUiType(FinalizeUiState uiType) {

			this.uiType = uiType;
		}

		public String getItemPrice() {

			return itemPrice;
		}

		public void setItemPrice(String itemPrice) {

			this.itemPrice = itemPrice;
		}

		public String getItemShipping() {

			return itemShipping;
		}

		public void setItemShipping(String itemShipping) {

			this.itemShipping = itemShipping;
		}

		public String getItemSubtitle() {

			return itemSubtitle;
		}

		public void setItemSubtitle(String itemSubtitle) {

			this.itemSubtitle = itemSubtitle;
		}


		public String getItemTitle() {

			return itemTitle;
		}

		public void setItemTitle(String itemTitle) {

			this.itemTitle = itemTitle;
		}

		public String getItemPicture() {

			return itemPicture;
		}

		public void setItemPicture(String itemPicture) {

			this.itemPicture = itemPicture;
		}

		public OverlayList getMyDealsOverlay() {
			return myDealsOverlay;
		}

		/**
		 * Wraps the raw overlay JSON in an OverlayList; createMyDeals calls it only when
		 * "overlays" is present.
		 */
		public void setMyDealsOverlay(JSONObject overlayConfigJson) {
			myDealsOverlay = new OverlayList(overlayConfigJson);
		}

		public String getItemDefaultChoose() {
			return itemDefaultChoose;
		}

		public void setItemDefaultChoose(String itemDefaultChoose) {
			this.itemDefaultChoose = itemDefaultChoose;
		}

		public void setItemLink(String itemLink) {
			this.itemLink = itemLink;
		}

		public String getWelcomeBannerUrl() {
			return welcomeBannerUrl;
		}

		/**
		 * Like setBannerUrl, but the postfix always starts with "_welcome", even for URLs without
		 * an image extension, and there is no pillow or gif special case. For example "w%@.jpg" on
		 * a tall phone becomes "w_welcome_aspect_ratio_2.jpg". A null URL throws.
		 */
		public void setWelcomeBannerUrl(String welcomeBannerUrl) {
			if (welcomeBannerUrl.contains("%@")) {
				String postfix = "_welcome";
				if (welcomeBannerUrl.endsWith(".png") || welcomeBannerUrl.endsWith(".jpeg") || welcomeBannerUrl.endsWith(".jpg")) {
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						postfix = "_welcome_ipad";
						break;
					case PHONE_1x2:
						postfix = "_welcome_aspect_ratio_2";
						break;
					default:
						break;
					}
				}
				welcomeBannerUrl = welcomeBannerUrl.replace("%@", postfix);
			}
			Map<String, String> params = extractParam(welcomeBannerUrl);
			if (params != null && params.size() > 0) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if ("smart".equalsIgnoreCase(entry.getKey()) && "true".equalsIgnoreCase(entry.getValue())) {
						useSmartTopmarginWelcome = true;
					}
					String topmarginKey = "";
					switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
					case PAD_3x4:
						topmarginKey = "ipad_top_margin";
						break;
					case PHONE_1x2:
						topmarginKey = "s8_top_margin";
						break;
					default:
						topmarginKey = "normal_top_margin";
						break;
					}
					// The margin is screen height times the parameter value; a parse failure
					// stores Integer.MIN_VALUE, which turns smart welcome margins off below.
					if (topmarginKey.equalsIgnoreCase(entry.getKey())) {
						try {
							Double dMargin = Double.valueOf(entry.getValue());
							bannerTopMarginWelcome = (int) (CommonUtils.getRealScreenSize(AppConfig.getApplication()).height * dMargin);
						}
						catch (Exception e) {
							e.printStackTrace();
							bannerTopMarginWelcome = Integer.MIN_VALUE;
						}
					}
				}
				if (bannerTopMarginWelcome == Integer.MIN_VALUE) {
					useSmartTopmarginWelcome = false;
				}
			}
			this.welcomeBannerUrl = welcomeBannerUrl;
		}

		public String getUi() {
			return ui;
		}

		public void setUi(String ui) {
			this.ui = ui;
		}

		public String getDefKey() {
			return defKey;
		}

		public void setDefKey(String defKey) {
			this.defKey = defKey;
		}

		public int getBannerTopMargin() {
			return bannerTopMargin;
		}

		public boolean useSmartTopmargin() {
			return useSmartTopmargin;
		}

		public int getBannerTopMarginWelcome() {
			return bannerTopMarginWelcome;
		}

		public boolean useSmartTopmarginWelcome() {
			return useSmartTopmarginWelcome;
		}

		public boolean isSaleStatus() {
			return saleStatus;
		}

		public void setSaleStatus(boolean saleStatus) {
			this.saleStatus = saleStatus;
		}

		public String getPromoBurst() {
			return promoBurst;
		}

		public void setPromoBurst(String promoBurst) {
			this.promoBurst = promoBurst;
		}

		public String getCtaButtonName() {
			return ctaButtonName;
		}

		public void setCtaButtonName(String ctaButtonName) {
			this.ctaButtonName = ctaButtonName;
		}

		public String getCtaButtonUrl() {
			return ctaButtonUrl;
		}

		public void setCtaButtonUrl(String ctaButtonUrl) {
			this.ctaButtonUrl = ctaButtonUrl;
		}

	}

	/**
	 * One catalogue entry as filled by updateSKUMap; the photo position setters turn corner
	 * coordinates into bounding rectangles and per-corner offsets.
	 */
	public static class Sku implements Serializable {

		private String snipeUrl;
		private String showCompleteMessage;
		private String key;
		private String displayName;
		private ProductType type;
		private String framePUrl;
		private String frameLUrl;
		private String frameStockUrl;

		private String sizeWidth;
		private String sizeHeight;
		private String displayWidth;
		private String displayHeight;
		private String depth;
		private LineWeight depthInt;
		private String color;
		private String buttonName;
		private HashMap<String, SkuSize> sizes;

		/**
		 * Stays null unless a non-empty template_names array was parsed.
		 */
		private String[] templateNames = null;
		/**
		 * Empty arrays rather than null, so SKUs without PCA positions report no slots instead of
		 * failing callers.
		 */
		private Rect[] originalDrawableRects = new Rect[0];
		private int[][] originalMargins = new int[0][0];
		/**
		 * Background size in the coordinate space of the photo positions; zero until a position
		 * setter runs.
		 */
		private SizeF bgImageSize = new SizeF(0.f, 0.f);
		private int bannerYAndroidOld = 0;
		private int bannerYAndroid = 0;
		/**
		 * Default frame count until setGifPhotoPositions replaces it with the array length.
		 */
		private int gifFrameCount = 4; // default 4
		/**
		 * These gif arrays stay null until setGifPhotoPositions runs.
		 */
		private Rect[][] gifOriginalDrawableRects = null;
		private int[][][] gifOriginalMargins = null;
		private String[][] gifPhotoOrientation = null;
		private int[] gifSlotCounts = null;
		/**
		 * Default duration in milliseconds, but the gif block in updateSKUMap always overwrites
		 * it, with 0 when animationTime is absent.
		 */
		private long gifDuration = 2000;
		private String[] gifHandOverlayUrls;
		private String tilesGifHandLeftUrl;
		private String tilesGifHandRightUrl;

		private int index;
		private boolean isDefault;

		private int showButton;
		private int sizeIndex;
		private ArrayList<String> excludeStates;

		private String addAnotherProductId;
		private String addAnotherProductIdB;

		private String productId;
		private String variantId;
		private boolean isPca;
		private JSONObject priceDiff;

		private String externalUrl;
		private String pcaBannerUrl;
		private String welcomeUrl;

		private double sizeWithBleedingW;
		private double sizeWithBleedingH;
		private double safeAreaRectangleX;
		private double safeAreaRectangleY;
		private double safeAreaRectangleW;
		private double safeAreaRectangleH;

		private String addAnotherPo;
		private String noThanksColor;
		private String welcomeCtaButtonColor;
		private String welcomeCtaButtonTextColor;
		private String welcomeCtaButtonText;
		private String configuration;

		private boolean needPhoto;

		public String getShowCompleteMessage() {

			return showCompleteMessage;
		}

		public void setShowCompleteMessage(String showCompleteMessage) {

			this.showCompleteMessage = showCompleteMessage;
		}

		public HashMap<String, SkuSize> getSizes() {

			return sizes;
		}

		public void setSizes(HashMap<String, SkuSize> sizes) {

			this.sizes = sizes;
		}

		public String[] getTemplateNames() {

			return templateNames;
		}

		/**
		 * A null or empty array leaves the previous names untouched, null for a fresh Sku.
		 */
		public void setTemplateNames(JSONArray arrays) {

			if (arrays != null && arrays.length() > 0) {
				templateNames = new String[arrays.length()];
				for (int i = 0; i < arrays.length(); i++) {
					templateNames[i] = arrays.optString(i);
				}
			}
		}

		public JSONObject getPriceDiff() {

			return priceDiff;
		}

		public void setPriceDiff(JSONObject priceDiff) {

			this.priceDiff = priceDiff;
		}

		public String getWelcomeUrl() {

			return welcomeUrl;
		}

		public void setWelcomeUrl(String welcomeUrl) {

			this.welcomeUrl = welcomeUrl;
		}

		public String getKey() {

			return key;
		}

		public void setKey(String key) {

			this.key = key;
		}

		public String getButtonName() {

			return buttonName;
		}

		public void setButtonName(String buttonName) {

			this.buttonName = buttonName;
		}

		public int getIndex() {

			return index;
		}

		public void setIndex(int index) {

			this.index = index;
		}

		public String getDisplayName() {

			return displayName;
		}

		public void setDisplayName(String displayName) {

			this.displayName = displayName;
		}

		public String getFramePUrl() {

			return framePUrl;
		}

		public void setFramePUrl(String framePUrl) {

			this.framePUrl = framePUrl;
		}

		public String getFrameLUrl() {

			return frameLUrl;
		}

		public void setFrameLUrl(String frameLUrl) {

			this.frameLUrl = frameLUrl;
		}

		public String getFrameSTOCKUrl() {
			return frameStockUrl;
		}

		public void setFrameSTOCKUrl(String frmaeStockUrl) {
			frameStockUrl = frmaeStockUrl;
		}

		public String getSizeWidth() {

			return sizeWidth;
		}

		public void setSizeWidth(String sizeWidth) {

			this.sizeWidth = sizeWidth;
		}

		public String getSizeHeight() {

			return sizeHeight;
		}

		public void setSizeHeight(String sizeHeight) {

			this.sizeHeight = sizeHeight;
		}

		public ArrayList<String> getExcludeState() {

			return excludeStates;
		}

		/**
		 * Reuses the existing list, so repeated calls replace rather than append the excluded
		 * states.
		 */
		public void setExcludeState(JSONArray jsonArray) {

			if (excludeStates == null) {
				excludeStates = new ArrayList<String>();
			}
			else {
				excludeStates.clear();
			}
			// A null array throws here. updateSKUMap passes optJSONArray("states") only when it is
			// not null.
			for (int i = 0; i < jsonArray.length(); i++) {
				excludeStates.add(jsonArray.optString(i));
			}
		}

		public String getAddAnotherProductId() {

			return addAnotherProductId;
		}

		public void setAddAnotherProductId(String addAnotherProductId) {

			this.addAnotherProductId = addAnotherProductId;
		}

		public String getAddAnotherProductIdB() {

			return addAnotherProductIdB;
		}

		public void setAddAnotherProductIdB(String addAnotherProductIdB) {

			this.addAnotherProductIdB = addAnotherProductIdB;
		}

		public String getDisplayWidth() {

			return displayWidth;
		}

		public void setDisplayWidth(String displayWidth) {

			this.displayWidth = displayWidth;
		}

		public String getDisplayHeight() {

			return displayHeight;
		}

		public void setDisplayHeight(String displayHeight) {

			this.displayHeight = displayHeight;
		}

		public String getDepth() {

			return depth;
		}

		public void setDepth(String depth) {

			this.depth = depth;
		}

		public LineWeight getDepthInt() {

			return depthInt;
		}

		public void setDepthInt(LineWeight depthInt) {

			this.depthInt = depthInt;
		}

		public int getSizeIndex() {

			return sizeIndex;
		}

		public void setSizeIndex(int index) {

			this.sizeIndex = index;
		}

		public boolean isDefault() {

			return isDefault;
		}

		public void setIsDefault(boolean isDefault) {

			this.isDefault = isDefault;
		}

		public void setSize_with_bleeding_w(double w) {

			sizeWithBleedingW = w;
		}

		public void setSize_with_bleeding_h(double h) {

			sizeWithBleedingH = h;
		}

		public double getSafe_area_rectangle_x() {

			return safeAreaRectangleX;
		}

		public void setSafe_area_rectangle_x(double x) {

			safeAreaRectangleX = x;
		}

		public double getSafe_area_rectangle_y() {

			return safeAreaRectangleY;
		}

		public void setSafe_area_rectangle_y(double y) {

			safeAreaRectangleY = y;
		}

		public double getSafe_area_rectangle_w() {

			return safeAreaRectangleW;
		}

		public void setSafe_area_rectangle_w(double w) {

			safeAreaRectangleW = w;
		}

		public double getSafe_area_rectangle_h() {

			return safeAreaRectangleH;
		}

		public void setSafe_area_rectangle_h(double h) {

			safeAreaRectangleH = h;
		}

		public ProductType getType() {

			return type;
		}

		public void setType(ProductType type) {

			this.type = type;
		}

		public String getConfiguration() {
			return configuration;
		}

		public void setConfiguration(String configuration) {
			this.configuration = configuration;
		}

		/**
		 * Joins the raw width and height strings, for example "5" and "7" give "5x7"; missing
		 * values give "x", and unset ones "nullxnull".
		 */
		public String getSize() {

			return String.format("%sx%s", sizeWidth, sizeHeight);
		}

		public String getColor() {

			return color;
		}

		public void setColor(String color) {

			this.color = color;
		}

		public String getNoThanksColor() {

			return noThanksColor;
		}

		public void setNoThanksColor(String noThanksColor) {

			this.noThanksColor = noThanksColor;
		}

		public String getWelcomeCTAButtonColor() {

			return welcomeCtaButtonColor;
		}

		public void setWelcomeCTAButtonColor(String welcomeCTAButtonColor) {

			this.welcomeCtaButtonColor = welcomeCTAButtonColor;
		}

		public String getWelcomeCTAButtonTextColor() {

			return welcomeCtaButtonTextColor;
		}

		public void setWelcomeCTAButtonTextColor(String welcomeCTAButtonTextColor) {

			this.welcomeCtaButtonTextColor = welcomeCTAButtonTextColor;
		}

		public String getWelcomeCTAButtonText() {

			return welcomeCtaButtonText;
		}

		public void setWelcomeCTAButtonText(String welcomeCTAButtonText) {

			this.welcomeCtaButtonText = welcomeCTAButtonText;
		}

		public int getShowButton() {

			return showButton;
		}

		public void setShowButton(int showButton) {

			this.showButton = showButton;
		}

		public String getExternalUrl() {

			return externalUrl;
		}

		public void setExternalUrl(String externalUrl) {

			this.externalUrl = externalUrl;
		}

		public String getAddAnotherPo() {

			return addAnotherPo;
		}

		public void setAddAnotherPo(String addAnotherPo) {

			this.addAnotherPo = addAnotherPo;
		}

		public String getPcaBannerUrl() {

			return pcaBannerUrl;
		}

		/**
		 * Fills "%@" with "_ipad" on 3:4 tablets, "_aspect_ratio_2" on tall phones and nothing
		 * elsewhere, so "b%@.png" becomes "b.png" on a default screen. A null URL throws.
		 */
		public void setPcaBannerUrl(String pcaBannerUrl) {
			if (pcaBannerUrl.contains("%@")) {
				String postfix = "";
				switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
				case PAD_3x4:
					postfix = "_ipad";
					break;
				case PHONE_1x2:
					postfix = "_aspect_ratio_2";
					break;
				default:
					break;
				}
				pcaBannerUrl = pcaBannerUrl.replace("%@", postfix);
			}

			this.pcaBannerUrl = pcaBannerUrl;

		}

		public boolean isNeedPhoto() {

			return needPhoto;
		}

		public void setNeedPhoto(boolean needPhoto) {

			this.needPhoto = needPhoto;
		}

		public String getProduct_id() {

			return productId;
		}

		public void setProduct_id(String product_id) {

			this.productId = product_id;
		}

		public String getVariant_id() {

			return variantId;
		}

		public void setVariant_id(String variant_id) {

			this.variantId = variant_id;
		}

		public boolean isIs_pca() {

			return isPca;
		}

		public void setIs_pca(boolean is_pca) {

			this.isPca = is_pca;
		}

		/**
		 * Reads the slot layout for this screen type from an "ipad", "aspect_ratio_2" or "normal"
		 * sub-object; without a matching sub-object nothing changes. Each photo's four corners
		 * become a bounding rectangle plus eight offsets of the corners from its edges. For
		 * example, corners (10,20), (110,15), (115,120), (5,125) give the rectangle left 5, top
		 * 15, right 115, bottom 125 and offsets 5,5, -5,0, 0,-5, 0,0.
		 */
		public void setPCAPhotoPositions(JSONObject positions) {

			if (positions != null) {
				String device = "normal";
				String key = "normal";
				switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
				case PAD_3x4:
					key = "ipad";
					break;
				default:
					if (CommonUtils.checkDeviceType(AppConfig.getApplication()) != ScreenType.DEFAULT) {
						switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
						case PHONE_1x2:
							key = "aspect_ratio_2";
							break;
						default:
							break;
						}
					}
					break;
				}
				device = key;
				JSONObject photosJson = positions.optJSONObject(device);
				if (photosJson != null) {
					bannerYAndroid = photosJson.optInt("banner_y_android");
					bannerYAndroidOld = photosJson.optInt("banner_y_android_old");
					int width = photosJson.optInt("background_width");
					int height = photosJson.optInt("background_height");
					bgImageSize = new SizeF(width, height);
					JSONArray array = photosJson.optJSONArray("photos");
					if (array != null && array.length() > 0) {
						String[] keys = { "tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly" };
						// Both arrays are sized to the photo count before parsing, so a photo
						// whose entry fails keeps a null rectangle and zero offsets while the
						// others are still filled.
						originalDrawableRects = new Rect[array.length()];
						originalMargins = new int[array.length()][8];
						int[][] rawPosition = new int[array.length()][8];
						for (int i = 0; i < array.length(); i++) {
							try {
								JSONObject positionJSON = array.optJSONObject(i);
								JSONObject pJSON = positionJSON.optJSONObject("positions");
								for (int j = 0; j < 8; j++) {
									rawPosition[i][j] = pJSON.optInt(keys[j]);
								}
								// 0:tlx,1:tly, 2:trx,3:try,
								// 4:brx,5:bry,
								// 6:blx,7:bly,
								int left = Math.min(Math.min(Math.min(rawPosition[i][0], rawPosition[i][2]), rawPosition[i][4]), rawPosition[i][6]);
								int right = Math.max(Math.max(Math.max(rawPosition[i][0], rawPosition[i][2]), rawPosition[i][4]), rawPosition[i][6]);
								int top = Math.min(Math.min(Math.min(rawPosition[i][1], rawPosition[i][3]), rawPosition[i][5]), rawPosition[i][7]);
								int bottom = Math.max(Math.max(Math.max(rawPosition[i][1], rawPosition[i][3]), rawPosition[i][5]), rawPosition[i][7]);
								// init rect
								originalDrawableRects[i] = new Rect(left, top, right, bottom);

								// init margin
								// rawPostion[i] - originalDrawableRect.offset
								originalMargins[i][0] = rawPosition[i][0] - left;
								originalMargins[i][1] = rawPosition[i][1] - top;
								originalMargins[i][2] = rawPosition[i][2] - right;
								originalMargins[i][3] = rawPosition[i][3] - top;
								originalMargins[i][4] = rawPosition[i][4] - right;
								originalMargins[i][5] = rawPosition[i][5] - bottom;
								originalMargins[i][6] = rawPosition[i][6] - left;
								originalMargins[i][7] = rawPosition[i][7] - bottom;
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		public int[][] getOriginalMargins() {

			return originalMargins;
		}

		public Rect[] getOriginalDrawableRects() {

			return originalDrawableRects;
		}

		/**
		 * Builds one slot layout per gif frame, sized to the array length; frames that are not
		 * objects, or lack a layout for this screen type, keep null entries and a slot count of 0.
		 * Banner offsets and background size are shared fields, so the last frame with a layout
		 * wins.
		 */
		public void setGifPhotoPositions(JSONArray positionsJSONArray) {

			if (positionsJSONArray == null) {
				Logger.error("MDProductFactory", "setGifPhotoPositions: positions == null");
				return;
			}
			gifFrameCount = positionsJSONArray.length();
			gifOriginalDrawableRects = new Rect[gifFrameCount][];
			gifOriginalMargins = new int[gifFrameCount][][];
			gifSlotCounts = new int[gifFrameCount];
			gifHandOverlayUrls = new String[gifFrameCount];
			gifPhotoOrientation = new String[gifFrameCount][];
			for (int h = 0; h < positionsJSONArray.length(); h++) {
				JSONObject positionsJSON = positionsJSONArray.optJSONObject(h);
				if (positionsJSON == null) {
					continue;
				}

				String device = "";
				String key = "normal";
				switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
				case PAD_3x4:
					key = "ipad";
					break;
				default:
					if (CommonUtils.checkDeviceType(AppConfig.getApplication()) != ScreenType.DEFAULT) {
						switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
						case PHONE_1x2:
							key = "aspect_ratio_2";
							break;
						default:
							break;
						}
					}
					break;
				}
				device = key;
				JSONObject photosJson = positionsJSON.optJSONObject(device);
				if (photosJson != null) {
					bannerYAndroid = photosJson.optInt("banner_y_android");
					bannerYAndroidOld = photosJson.optInt("banner_y_android_old");
					// Each frame has its own hand overlay; "" when the frame gives none.
					gifHandOverlayUrls[h] = photosJson.optString("hand_image");
					int width = photosJson.optInt("background_width");
					int height = photosJson.optInt("background_height");
					bgImageSize = new SizeF(width, height);
					JSONArray array = photosJson.optJSONArray("photos");
					if (array != null && array.length() > 0) {
						gifSlotCounts[h] = array.length();
						String[] keys = { "tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly" };
						gifOriginalDrawableRects[h] = new Rect[array.length()];
						gifOriginalMargins[h] = new int[array.length()][8];
						gifPhotoOrientation[h] = new String[array.length()];
						int[][] rawPosition = new int[array.length()][8];
						for (int i = 0; i < array.length(); i++) {
							try {
								JSONObject positionJSON = array.optJSONObject(i);
								// Preferred photo orientation per slot; "" when missing. A slot
								// that is not an object throws here and is skipped by the catch,
								// leaving its rectangle null.
								gifPhotoOrientation[h][i] = positionJSON.optString("prefer");
								JSONObject pJSON = positionJSON.optJSONObject("positions");
								for (int j = 0; j < 8; j++) {
									rawPosition[i][j] = pJSON.optInt(keys[j]);
								}
								// 0:tlx,1:tly, 2:trx,3:try,
								// 4:brx,5:bry,
								// 6:blx,7:bly,
								int left = Math.min(Math.min(Math.min(rawPosition[i][0], rawPosition[i][2]), rawPosition[i][4]), rawPosition[i][6]);
								int right = Math.max(Math.max(Math.max(rawPosition[i][0], rawPosition[i][2]), rawPosition[i][4]), rawPosition[i][6]);
								int top = Math.min(Math.min(Math.min(rawPosition[i][1], rawPosition[i][3]), rawPosition[i][5]), rawPosition[i][7]);
								int bottom = Math.max(Math.max(Math.max(rawPosition[i][1], rawPosition[i][3]), rawPosition[i][5]), rawPosition[i][7]);
								// init rect
								gifOriginalDrawableRects[h][i] = new Rect(left, top, right, bottom);

								// init margin
								// rawPostion[i] - originalDrawableRect.offset
								gifOriginalMargins[h][i][0] = rawPosition[i][0] - left;
								gifOriginalMargins[h][i][1] = rawPosition[i][1] - top;
								gifOriginalMargins[h][i][2] = rawPosition[i][2] - right;
								gifOriginalMargins[h][i][3] = rawPosition[i][3] - top;
								gifOriginalMargins[h][i][4] = rawPosition[i][4] - right;
								gifOriginalMargins[h][i][5] = rawPosition[i][5] - bottom;
								gifOriginalMargins[h][i][6] = rawPosition[i][6] - left;
								gifOriginalMargins[h][i][7] = rawPosition[i][7] - bottom;
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		public Rect[][] getGifOriginalDrawableRects() {

			return gifOriginalDrawableRects;
		}

		public int[][][] getGifOrinainalMargins() {

			return gifOriginalMargins;
		}

		public int getGifFrameCount() {

			return gifFrameCount;
		}

		public int[] getGifSlotCounts() {

			return gifSlotCounts;
		}

		public long getGifDuration() {

			return gifDuration;
		}

		public void setGifDuration(long duration) {

			this.gifDuration = duration;
		}

		public String[] getGifHandOverlayUrls() {

			return gifHandOverlayUrls;
		}

		public SizeF getBgImageSize() {

			return bgImageSize;
		}

		public String[][] getGifPhotoOrientation() {

			return gifPhotoOrientation;
		}

		/**
		 * Fills "%@" with the screen-type postfix, the same rule as setPcaBannerUrl. updateSKUMap
		 * passes optString results, which are never null, and a null here would throw.
		 */
		public void setTilesGifHandLeftUrl(String handLeft) {
			if (handLeft.contains("%@")) {
				String postfix = "";
				switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
				case PAD_3x4:
					postfix = "_ipad";
					break;
				case PHONE_1x2:
					postfix = "_aspect_ratio_2";
					break;
				default:
					break;
				}
				handLeft = handLeft.replace("%@", postfix);
			}

			this.tilesGifHandLeftUrl = handLeft;
		}

		/**
		 * Same placeholder rule as the left hand image, stored separately.
		 */
		public void setTilesGifHandRightUrl(String handRight) {
			if (handRight.contains("%@")) {
				String postfix = "";
				switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
				case PAD_3x4:
					postfix = "_ipad";
					break;
				case PHONE_1x2:
					postfix = "_aspect_ratio_2";
					break;
				default:
					break;
				}
				handRight = handRight.replace("%@", postfix);
			}

			this.tilesGifHandRightUrl = handRight;
		}

		public String getSnipeUrl() {

			return snipeUrl;
		}

		public void setSnipeUrl(String snipeUrl) {

			this.snipeUrl = snipeUrl;
		}

		/**
		 * One named size from a SKU's "sizes" object; each value is 0 when its key is missing.
		 */
		public static class SkuSize implements Serializable {

			int index;
			int width;
			int height;

			public int getIndex() {

				return index;
			}

			public void setIndex(int index) {

				this.index = index;
			}

			public int getWidth() {

				return width;
			}

			public void setWidth(int width) {

				this.width = width;
			}

			public int getHeight() {

				return height;
			}

			public void setHeight(int height) {

				this.height = height;
			}
		}

	}
}
