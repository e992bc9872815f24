/*
 * Keeps one process-wide map of MugItem objects keyed by template id and stores each one as a JSON
 * file named after its template id in the mug cache directory. getMugItem creates a fresh item on
 * demand without reading disk, and loadMugItemFromFile reads a saved file and replaces the cached
 * entry. The save, load and delete routines share one lock, and clearMugItems also resets related
 * cart, template and deeplink state.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MugItemCache {
	private static MugItemCache instance = null;

	protected HashMap<String, MugItem> mugItems = new HashMap<String, MugItem>();
	protected final Lock lock = new ReentrantLock();
	private static final String TAG = MugItemCache.class.getSimpleName();
	
	/**
	 * The single instance is created on the first call.
	 */
	public static MugItemCache getInstance() {
		if (instance == null) {
			instance = new MugItemCache();
		}
		return instance;
	}

	protected MugItemCache() {

	}

	/**
	 * Replaces any item already stored under the same id.
	 */
	public void addMugItem(String templateId, MugItem mugItem) {
		mugItems.put(templateId, mugItem);
	}

	/**
	 * Empty ids are logged and yield null. A missing entry is filled with a new MugItem, seeded
	 * from its template, rather than read from disk.
	 */
	public MugItem getMugItem(String templateId) {
		if (TextUtils.isEmpty(templateId)) {
			Logger.e(TAG, "templateId==null!");
			return null;
		}
		
		if (mugItems.get(templateId) == null) {
			addMugItem(templateId, new MugItem(templateId));
		}
		return mugItems.get(templateId);
	}

	/**
	 * Clears memory, deletes the JSON files, clears the mug item in MDCart and drops the last
	 * edited MUG template id. Because && binds tighter than ||, the deeplink is archived when the
	 * upsell source is PCU_FROM_DEEPLINK or PCU_FROM_DRAWER.
	 */
	public void clearMugItems() {
		mugItems.clear();
		clearMugItemFile();
		MDCart.getInstance().clearMugItem();
		TemplateManager.getInstance().removeLastEditTemplateId(ProductType.MUG.getValue());
		// Coming from a deeplink or the drawer, the mug deeplink is archived
		if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() != null && MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK
				|| MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER) {
			MyDealsUpsellManager.getInstance().archiveDeeplink(ProductType.MUG);
		}
	}
	
	/**
	 * Returns false for an empty id, an id with no cached item or a thrown exception; otherwise
	 * returns whatever saveJSONToFile reports.
	 */
	public boolean saveMugItemToFile(String templateId) {
		if (TextUtils.isEmpty(templateId)) {
			return false;
		}
		boolean ret = false;
		lock.lock();
		try {
			MugItem item = mugItems.get(templateId);
			if (item != null) {
				JSONObject json = item.exportJSONObject();
				// The cache path is joined directly with the id, so id "t1" is written to the
				// cache path followed by "t1.json".
				String path = MDCart.getMugCachePath(AppConfig.getApplication()) + templateId + ".json";
				ret = JsonFileReader.saveJSONToFile(path, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return ret;
	}

	/**
	 * Returns null when the id is empty, no file exists or reading fails. Keys missing from the
	 * file keep the defaults the MugItem constructor seeded, and the loaded item replaces the
	 * cache entry.
	 */
	public MugItem loadMugItemFromFile(String templateId) {
		if (TextUtils.isEmpty(templateId)) {
			return null;
		}
		MugItem item = null;
		lock.lock();
		try {
			String path = MDCart.getMugCachePath(AppConfig.getApplication());
			File file = new File(path + templateId + ".json");
			if (file.exists()) {
				JSONObject obj = JsonFileReader.getJSONFormFile(file + "");
				item = new MugItem(templateId);
				item.load(obj);
				addMugItem(templateId, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return item;
	}

	/**
	 * Deletes each ".json" file in the cache directory. A failed delete is logged and the loop
	 * moves on, and the method returns false in every case.
	 */
	public boolean clearMugItemFile() {
		
		lock.lock();
		try {
			boolean ret = false;
			String path = MDCart.getMugCachePath(AppConfig.getApplication());
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".json");
					}
				};

				String[] children = dir.list(filter);
				for (String child : children) {
					try {
						File f = new File(dir + "/" + child);
						ret = f.delete();
						if (!ret) {
							Logger.e(TAG, "Item delete failed by : " + child);
						}
					} catch (Exception ex) {
						Logger.e(TAG, "Item delete failed by : " + child);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return false;
	}
}
