/*
 * Keeps every layout template in one process-wide object, with an in-memory cache keyed by UID
 * ("id.version"), a map from each bare id to its newest UID, and a database helper behind them.
 * Lookups try the cache, then the database, then "<uid>.json" in the template cache directory. Any
 * template found further down is cached and written back. restoreLocalDB rebuilds database and
 * cache from loose files or bundled asset zips and then posts templateReady. updateFromServer runs
 * that restore, fetches the server's change list, downloads and unpacks any incremental zip,
 * applies deletions, hide flags and sort orders, and schedules retries on some failures. Shared
 * maps and database writes are guarded by a single lock object, and per-template sentiment lists
 * are kept alongside.
 */
package com.zalrolix.wrenda.mode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.CoverBadgesHelper;
import com.zalrolix.wrenda.workflow.pages.changelayout.background.LinkedThemesHelper;
import com.zalrolix.wrendait.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplateManager {
	/**
	 * Callers build paths by plain concatenation such as cachePath + "1001.1.json", so this value
	 * needs both its leading and trailing slash.
	 */
	public static String layoutTemplatesDir = "/LayoutTemplates/";

	/**
	 * Keyed by template UID ("id.version"). It starts null; cacheTemplate creates it lazily,
	 * restoreLocalDB can install a whole map at once, and restoreLocalDBFromAssets sets it back to
	 * null.
	 */
	protected HashMap<String, LayoutTemplate> templateCache = null;
	/**
	 * Maps a bare id, the text before the first ".", to the UID of the highest version cached so
	 * far. For example, after versions 2 and 3 of "1001" are cached, "1001" maps to "1001.3".
	 */
	protected HashMap<String, String> templateIdToUid = new HashMap<String, String>();

	private static final String LOG_TAG = LayoutTemplateManager.class.getSimpleName();

	/**
	 * The defaults are full UIDs. getLatestLayoutTemplate ignores the suffix when it asks for the
	 * newest version, but loadDefaultTemplate uses the exact UID for its file name and for the
	 * bundled-template match.
	 */
	private static String defaultLayoutId = "1001.1";
	private static String defaultLayoutIdAlt = "1018.1";
	@Deprecated
	private static String rearLayoutId = "99999.1";

	private static String defaultBackCoverId = "100001.1";
	private static String defaultBackCoverIdAlt = "100024.3";
	private static String defaultFrontCoverId = "10001.1";
	private static String defaultFrontCoverIdAlt = "10157.1";
	private static String defaultSocialCoverId = "10010.1";
	/**
	 * Holds the bare ids of the defaults below. applyTemplateChanges leaves these out of server
	 * deletions in its first pass (apply == false) and handles them only in the second.
	 */
	private static List<String> protectedTemplateIds = new ArrayList<String>();

	/**
	 * Only ids containing "." contribute, and only their part before the first dot. "1001.1" adds
	 * "1001", while a dotless "1001" is ignored rather than added whole.
	 */
	private static void addProtectedId(String templateId){
		if (TextUtils.isEmpty(templateId)) return;
		if (!templateId.contains(".")) return;

		String[] idComps = templateId.split("\\.");
		if (idComps == null || idComps.length <= 0) return;

		// An id with a leading dot, such as ".5", splits into an empty first part, which is
		// skipped.
		if (!TextUtils.isEmpty(idComps[0])){
			protectedTemplateIds.add(idComps[0]);
		}
	}

	static {
		// Static initialisers run in source order, so this block sees the default id fields only
		// because they are declared above it. Moving those fields below it would hand null to
		// addProtectedId, which would then silently skip them. The isEmpty check stops the ids
		// from being added twice.
		if (protectedTemplateIds != null && protectedTemplateIds.isEmpty()) {

			addProtectedId(defaultLayoutId);

			addProtectedId(defaultLayoutIdAlt);

			addProtectedId(rearLayoutId);

			addProtectedId(defaultBackCoverId);

			addProtectedId(defaultBackCoverIdAlt);

			addProtectedId(defaultFrontCoverId);

			addProtectedId(defaultFrontCoverIdAlt);
			addProtectedId(defaultSocialCoverId);
		}
	}

	/**
	 * Initialisation-on-demand holder: the JVM creates the instance, thread-safely, on the first
	 * getInstance call rather than when the outer class loads. The application instance must
	 * already exist, because the constructor reads its context.
	 */
	private static class InstanceHolder {
		private final static LayoutTemplateManager instance = new LayoutTemplateManager();
	}

	public static LayoutTemplateManager getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * This one monitor guards templateCache, templateIdToUid, database writes and sentiment cache
	 * refills. Java monitors are reentrant, which matters because cacheTemplate and
	 * getLayoutTemplate take it again while callers such as applyTemplateChanges already hold it.
	 */
	private final Object lock = new Object();

	private LayoutTemplateManager() {
		database = new TemplateDatabaseHelper(PurpleRainApp.getLastInstance().getApplicationContext());
	}

	/**
	 * Stays without a value until the first restoreLocalDB finishes. That method posts true at its
	 * end even if it caught an exception, so true means "restore attempted", not "templates
	 * present".
	 */
	public LiveData<Boolean> getTemplateReadyLiveData() {
		return templateReady;
	}

	/**
	 * The bundled library version is the fallback value for the stored "template_lib_version"
	 * preference, and parseFetchResponse compares the two as integers.
	 */
	public static String getBaseTemplateLibVersion(){
		return PurpleRainApp.getLastInstance().getResources().getString(R.string.base_template_lib_ver);
	}

	/**
	 * Adding the same listener twice keeps only one entry. applyFetchResult calls the listeners
	 * from inside the map step of updateFromServer, which sits before observeOn(mainThread), so
	 * the calls do not arrive on the main thread.
	 */
	public void addObserver(LayoutTemplateUpdateListener l) {
		if (observers == null)
			observers = new ArrayList<LayoutTemplateUpdateListener>();

		if (!observers.contains(l))
			observers.add(l);
	}

	public void removeObserver(LayoutTemplateUpdateListener l) {
		if (observers != null)
			observers.remove(l);
	}

	/**
	 * Looks up an exact UID, trying the cache, then the database, then "<cachePath><uid>.json". A
	 * template read from the file is also saved to the database, so after a cache reset the next
	 * miss is served from there. Returns null when all three miss; misses are not remembered, so
	 * repeated calls read the disk again.
	 */
	public LayoutTemplate getLayoutTemplate(String templateId) {
		LayoutTemplate layoutTemplate = null;
		synchronized (lock) {
			if (templateCache != null && templateCache.containsKey(templateId))
				layoutTemplate = templateCache.get(templateId);
			else {
				layoutTemplate = database.querTemplateFromDB(templateId);
				if (layoutTemplate == null) {
					String path = getLayoutTemplateCachePath();
					layoutTemplate = updateFromFile(path, templateId + ".json");
					if (layoutTemplate != null) {
						cacheTemplate(layoutTemplate);
						saveTemplateJsonToDb(layoutTemplate);
					}
				} else {
					cacheTemplate(layoutTemplate);
				}

			}
			return layoutTemplate;
		}
	}

	/**
	 * Accepts "id" or "id.version" and returns the newest known version of that id; the version
	 * passed in is ignored unless every other source misses. Example: "10001.1" while
	 * templateIdToUid holds "10001" -> "10001.4" returns the cached 10001.4. With no usable cached
	 * entry it asks the database for the latest, and if that also returns nothing it reads the
	 * cache under the exact string passed in.
	 */
	public LayoutTemplate getLatestLayoutTemplate(String templateIdAndVer) {
		String templateId = templateIdAndVer;
		if (templateIdAndVer.contains("."))
			templateId = templateIdAndVer.substring(0,
					templateIdAndVer.indexOf("."));
		LayoutTemplate layoutTemplate = null;
		String uid = templateIdToUid.get(templateId);

		// A newest cached version flagged deleted is treated like a miss, so the database decides
		// which version to return.
		if (TextUtils.isEmpty(uid) || !templateCache.containsKey(uid)||templateCache.get(uid).deleteFlag) {
			layoutTemplate = database.queryLatestTemplateFromDB(templateIdAndVer);
			if (layoutTemplate != null) {
				synchronized (lock) {
					// An object already cached under the same UID is kept rather than replaced.
					// That preserves in-memory changes made to it, such as sort order or manual
					// hide.
					if (!templateCache.containsKey(layoutTemplate.getTemplateUID()))
						cacheTemplate(layoutTemplate);
				}
			} else {
				layoutTemplate = templateCache.get(templateIdAndVer);
			}
		} else {
			layoutTemplate = templateCache.get(uid);
		}

		return layoutTemplate;
	}

	/**
	 * A UID that is already cached returns true without touching the database. Otherwise the
	 * template is cached and its JSON saved; true is returned even if the database write reports
	 * false, and only an exception gives false.
	 */
	public boolean addTemplateToManager(LayoutTemplate layoutTemplate) {
		boolean rlt = false;
		if (layoutTemplate == null)
			return false;
		try {
			if (templateCache.containsKey(layoutTemplate.getTemplateUID()))
				return true;

			synchronized (lock) {

				cacheTemplate(layoutTemplate);
				saveTemplateJsonToDb(layoutTemplate);
				rlt = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			rlt = false;
		}
		return rlt;

	}

	/**
	 * Writes through the helper's JSON update. Lookups, restore and downloads persist templates
	 * this way, while zip updates and sort-order changes use saveTemplateToDb below.
	 */
	private boolean saveTemplateJsonToDb(LayoutTemplate layoutTemplate) {
		if (layoutTemplate == null)
			return false;
		if (database != null)
			return database.updateTemplateJsonToDB(layoutTemplate);
		return false;
	}

	private boolean saveTemplateToDb(LayoutTemplate layoutTemplate) {
		if (layoutTemplate == null)
			return false;
		if (database != null)
			return database.UpdateTemplateToDB(layoutTemplate);
		return false;
	}

	/**
	 * The database returns file names for templates matching slot count, type and imageMode. Each
	 * one is resolved like getLayoutTemplate, then kept only if it supports the layout mode and is
	 * not flagged deleted. An exception for one id is logged and that id skipped, so the rest
	 * still load.
	 */
	public ArrayList<LayoutTemplate> getNormalLayoutTemplatesBy(
			int slotsNum,
			int type,
			WDPage.LayoutMode mode,
			int imageMode) {
		ArrayList<String> listTpIds = database.queryNormalTempalteBySlotCount(slotsNum, type, imageMode);
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		for (String idFile : listTpIds) {
			try {
				// Database entries may carry a ".json" suffix; stripping it gives the cache key,
				// e.g. "1001.1.json" becomes "1001.1".
				String tpId = idFile.replace(".json", "");
				LayoutTemplate pLayout = null;
				synchronized (lock) {
					if (!templateCache.containsKey(tpId)) {
						pLayout = database.querTemplateFromDB(tpId);

						String path = getLayoutTemplateCachePath();
						if (pLayout == null) {
							pLayout = updateFromFile(path, tpId + ".json");

							// If the file is missing too, pLayout is null here. cacheTemplate and
							// saveTemplateJsonToDb both return early on null, and the cache read
							// below then gives null, so this id is simply left out.
							cacheTemplate(pLayout);
							saveTemplateJsonToDb(pLayout);
						} else {
							cacheTemplate(pLayout);
						}
					}
					// Reads back from the cache instead of using pLayout. The caller then gets the
					// one shared instance, which is the object later sort-order and hide updates
					// change.
					pLayout = templateCache.get(tpId);
				}

				if (pLayout != null && pLayout.containsLayoutMode(mode)&&!pLayout.getDelteFlag()) {
					list.add(pLayout);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return list;

	}

	/**
	 * templateType is used twice: as the imageMode filter of the database query and as the
	 * layoutType every returned template must have.
	 */
	public ArrayList<LayoutTemplate> getTypedTemplatesBy(
			int slotsNum,
			int templateType,
			int type,
			WDPage.LayoutMode mode) {
		// Get all layout templates that meet the requirements firstly
		ArrayList<LayoutTemplate> tmpList = getNormalLayoutTemplatesBy(slotsNum, type, mode, templateType);

		// Pick out target layout with a certain category
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		for (int i = 0; i < tmpList.size(); i++) {
			if (tmpList.get(i).layoutType == templateType)
				list.add(tmpList.get(i));
		}

		return list;
	}

	/**
	 * Resolves ids exactly as getNormalLayoutTemplatesBy does, but the database filters by slot
	 * count, type, template type and version, and there is no layout-mode check.
	 */
	private ArrayList<LayoutTemplate> queryTemplatesBySlots(int slotsNum,
															int type,
															int templateType,
															int version) {
		ArrayList<String> listTpIds = database.queryTempalteBySlotCount(
				slotsNum,
				type,
				templateType,
				version);
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		for (String idFile : listTpIds) {
			try {
				String tpId = idFile.replace(".json", "");
				LayoutTemplate pLayout = null;
				synchronized (lock) {
					if (!templateCache.containsKey(tpId)) {
						pLayout = database.querTemplateFromDB(tpId);

						String path = getLayoutTemplateCachePath();
						if (pLayout == null) {
							pLayout = updateFromFile(path, tpId + ".json");
							cacheTemplate(pLayout);
							saveTemplateJsonToDb(pLayout);
						} else {
							cacheTemplate(pLayout);
						}
					}
					pLayout = templateCache.get(tpId);
				}
				if (pLayout != null && !pLayout.getDelteFlag()) {
					list.add(pLayout);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}


	/**
	 * Same layoutType filter as the layout-mode overload, applied to the version-filtered query
	 * instead.
	 */
	public ArrayList<LayoutTemplate> getTypedTemplatesBy(int slotsNum,
                                                         int templateType, int type, int version) {
		// Get all frame templates that meet the requirements firstly
		ArrayList<LayoutTemplate> tmpList = queryTemplatesBySlots(slotsNum,
				type, templateType, version);

		// Pick out target layout with a certain category
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		for (int i = 0; i < tmpList.size(); i++) {
			if (tmpList.get(i).layoutType == templateType)
				list.add(tmpList.get(i));
		}

		return list;
	}

	/**
	 * Same as getTypedTemplatesBy with a layout mode, except that templates for which isMask() is
	 * true are dropped.
	 */
	public ArrayList<LayoutTemplate> getTypedTemplatesWithoutMaskBy(
			int slotsNum,
			int templateType,
			int type,
			WDPage.LayoutMode mode) {
		// Get all layout templates that meet the requirements firstly
		ArrayList<LayoutTemplate> tmpList = getNormalLayoutTemplatesBy(slotsNum, type, mode, templateType);

		// Pick out target layout with a certain category
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		for (int i = 0; i < tmpList.size(); i++) {
			if (tmpList.get(i).layoutType == templateType
					&& !tmpList.get(i).isMask())
				list.add(tmpList.get(i));
		}

		return list;
	}

	/**
	 * The slot count and the fixed arguments go to the database query as given; loadTemplatesByIds
	 * then drops templates that are missing or flagged deleted.
	 */
	public ArrayList<LayoutTemplate> getAllCoverTemplates(int slotsNum) {
		ArrayList<String> listTpIds = database.queryAllTypedTempaltes(
				slotsNum, 1, true);
		return loadTemplatesByIds(listTpIds);
	}

	/**
	 * The 4 matches the attrType that parseSortAttributes assigns to "premade_book", which
	 * parseTemplateZip stores on templates through setCategory.
	 */
	public ArrayList<LayoutTemplate> getAllCoverTemplatesWithoutPremade(int slotsNum) {
		ArrayList<String> listTpIds = database.queryAllTypedTempaltesWithoutCategory(
				1,
				4,
				slotsNum);
		return loadTemplatesByIds(listTpIds);
	}

	public ArrayList<LayoutTemplate> getAllRearTemplates(int slotsNum) {
		ArrayList<String> listTpIds = database.queryAllTypedTempaltes(
				slotsNum, 2, true);
		return loadTemplatesByIds(listTpIds);
	}


	/**
	 * Position values follow parseSortAttributes (0 none, 1 "left", 2 "right"); AddTemplateInfo2DB
	 * writes each template's position to the database.
	 */
	public ArrayList<LayoutTemplate> getSocialBookTemplatesByPosition(int position, int misc) {
		ArrayList<String> listTpIds = database.queryTemplateIDsByPositionAndShape(position, misc);
		return loadTemplatesByIds(listTpIds);
	}

	/**
	 * Same query as the overload above, then keeps only templates that support the given layout
	 * mode.
	 */
	public ArrayList<LayoutTemplate> getSocialBookTemplatesByPosition(int position, int misc, WDPage.LayoutMode mode) {
		ArrayList<String> listTpIds = database.queryTemplateIDsByPositionAndShape(position, misc);
		ArrayList<LayoutTemplate> rltList = loadTemplatesByIds(listTpIds);
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		if (!rltList.isEmpty()){
			for (LayoutTemplate lt :
					rltList) {
				if (lt.containsLayoutMode(mode)){
					list.add(lt);
				}
			}
		}
		return list;
	}

	/**
	 * Shared resolver for the cover, rear and social queries, going cache, database, then file.
	 * Unlike the query loops above it has no per-id try/catch, so an exception for one id
	 * propagates to the caller and no list is returned.
	 */
	private ArrayList<LayoutTemplate> loadTemplatesByIds(ArrayList<String> listTpIds) {
		ArrayList<LayoutTemplate> list = new ArrayList<LayoutTemplate>();
		for (String idFile : listTpIds) {
			String tpId = idFile.replace(".json", "");
			LayoutTemplate pLayout = null;

			synchronized (lock) {
				if (!templateCache.containsKey(tpId)) {
					String path = getLayoutTemplateCachePath();

					pLayout = database.querTemplateFromDB(tpId);
					if (pLayout == null) { // Not in db
						pLayout = updateFromFile(path, tpId + ".json");
						cacheTemplate(pLayout);
						saveTemplateJsonToDb(pLayout);
					} else {
						cacheTemplate(pLayout);
					}
				}
				pLayout = templateCache.get(tpId);
			}
			if (pLayout != null&&!pLayout.getDelteFlag()) {
				list.add(pLayout);
			}
		}

		return list;
	}

	/**
	 * Per UID, an incoming template replaces the cached one only when its current version is >=
	 * the cached version, so an equal version swaps in the new object. The bare id is then
	 * repointed when the version after "." in its mapped UID is lower than the incoming version or
	 * cannot be parsed. Example: with "1001" -> "1001.2", caching 1001.3 repoints it, while
	 * caching 1001.1 leaves it alone.
	 */
	private void cacheTemplate(LayoutTemplate layoutTemplate) {
		if (layoutTemplate == null)
			return;

		// Creates the map on first use, including after restoreLocalDBFromAssets has set it to
		// null.
		if (templateCache == null)
			templateCache = new HashMap<String, LayoutTemplate>();

		synchronized (lock) {
			LayoutTemplate oldTemplate = templateCache.get(layoutTemplate
					.getTemplateUID());
			if (oldTemplate != null
					&& templateCache.containsKey(layoutTemplate.getTemplateUID())) {
				if (layoutTemplate.getCurrentVersion() >= oldTemplate
						.getCurrentVersion())
					templateCache.put(layoutTemplate.getTemplateUID(),
							layoutTemplate);
			} else {
				templateCache
						.put(layoutTemplate.getTemplateUID(), layoutTemplate);
			}

			String oldUId = templateIdToUid.get(layoutTemplate.getTemplateID());
			if (!TextUtils.isEmpty(oldUId)) {
				int version = -1;
				if (oldUId.contains(".")) {
					try {
						// "1001.12" parses to 12. A non-numeric suffix throws
						// NumberFormatException, which leaves version at -1 and so lets the
						// incoming UID overwrite the mapping.
						version = Integer.valueOf(oldUId.substring(oldUId
								.indexOf(".") + 1));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if (version == -1
						|| version < layoutTemplate.getCurrentVersion())
					templateIdToUid.put(layoutTemplate.getTemplateID(),
							layoutTemplate.getTemplateUID());
			} else {
				templateIdToUid.put(layoutTemplate.getTemplateID(),
						layoutTemplate.getTemplateUID());
			}

		}
	}

	/**
	 * Last-resort loader for a default UID. It tries "<cache>/<uid>.json"; failing that it unpacks
	 * the bundled asset zips, which also rewrites their thumbnails in private storage, and takes
	 * the template whose UID matches case-insensitively. A found template is cached and saved; a
	 * null result changes nothing and is returned as null.
	 */
	private LayoutTemplate loadDefaultTemplate(String templateId) {

		LayoutTemplate layoutTemplate = null;
		String cachePath = LayoutTemplateManager.getLayoutTemplateCachePath();
		layoutTemplate = LayoutTemplateManager.updateFromFile(cachePath,
				templateId + ".json");
		if (layoutTemplate == null) {
			List<LayoutTemplate> list = loadBundledTemplates(cachePath);
			for (LayoutTemplate iter : list) {
				if (iter.getTemplateUID()
						.equalsIgnoreCase(templateId)) {
					layoutTemplate = iter;
					break;
				}
			}
		}
		synchronized (lock) {

			cacheTemplate(layoutTemplate);
			saveTemplateJsonToDb(layoutTemplate);
		}
		return layoutTemplate;
	}

	/**
	 * Picks the front-cover default by the flag, returns the newest known version of it, and only
	 * falls back to loading the exact default UID from file or assets when nothing is known.
	 */
	public LayoutTemplate getDefaultFrontCoverLayout(boolean twoSentimentsAlt) {
		String templateId = (twoSentimentsAlt ? defaultFrontCoverIdAlt
				: defaultFrontCoverId);
		LayoutTemplate layoutTemplate = getLatestLayoutTemplate(templateId);
		if (layoutTemplate == null) {
			layoutTemplate = loadDefaultTemplate(templateId);
		}
		return layoutTemplate;
	}

	/**
	 * Same lookup order as the front cover, using the social-cover default.
	 */
	public LayoutTemplate getDefaultSocialFrontCoverLayout() {
		LayoutTemplate layoutTemplate = getLatestLayoutTemplate(defaultSocialCoverId);
		if (layoutTemplate == null) {
			layoutTemplate = loadDefaultTemplate(defaultSocialCoverId);
		}
		return layoutTemplate;
	}

	/**
	 * Same lookup order as the front cover, using the back-cover default chosen by the flag.
	 */
	public LayoutTemplate getDefaultBackCoverLayout(boolean twoSentimentsAlt) {
		String templateId = (twoSentimentsAlt ? defaultBackCoverIdAlt
				: defaultBackCoverId);
		LayoutTemplate layoutTemplate = getLatestLayoutTemplate(templateId);
		if (layoutTemplate == null) {
			layoutTemplate = loadDefaultTemplate(templateId);
		}
		return layoutTemplate;
	}

	/**
	 * Same lookup order as the front cover, using the inner-page default chosen by the flag.
	 */
	public LayoutTemplate getDefaultLayoutTemplate(boolean twoSentimentsAlt) {
		String templateId = (twoSentimentsAlt ? defaultLayoutIdAlt
				: defaultLayoutId);
		LayoutTemplate layoutTemplate = getLatestLayoutTemplate(templateId);
		if (layoutTemplate == null) {
			layoutTemplate = loadDefaultTemplate(templateId);
		}

		return layoutTemplate;
	}

	/**
	 * Front and rear covers get their cover defaults. Any other page, and a null page, gets the
	 * inner-page default.
	 */
	public LayoutTemplate getDefaultLayoutTemplate(WDPage page,
                                                   boolean twoSentimentsAlt) {
		LayoutTemplate layoutTemplate = null;
		if (page != null) {
			if (page.isCoverFront()) {
				layoutTemplate = getDefaultFrontCoverLayout(twoSentimentsAlt);

			} else if (page.isCoverRear()) {
				layoutTemplate = getDefaultBackCoverLayout(twoSentimentsAlt);
			} else {
				layoutTemplate = getDefaultLayoutTemplate(twoSentimentsAlt);
			}
		} else {
			layoutTemplate = getDefaultLayoutTemplate(twoSentimentsAlt);
		}
		return layoutTemplate;
	}

	/**
	 * Unlike the other defaults there is no file or asset fallback, so this returns null when
	 * neither cache nor database knows the id.
	 */
	public LayoutTemplate getRearLayoutTemplate() {
		LayoutTemplate layoutTemplate = getLatestLayoutTemplate(rearLayoutId);

		return layoutTemplate;
	}

	/**
	 * Removes the UID from the cache only when deleteCache is true, and drops the bare-id mapping
	 * only if it points at this exact UID. It then deletes the database row by id and version.
	 * When that database call is reached, its result becomes the return value and replaces the
	 * values set above.
	 */
	public boolean deleteLayoutTemplate(String layoutTemplateUID,
                                        boolean deleteCache) {
		boolean delOk = false;
		try {
			if (templateCache != null
					&& templateCache.containsKey(layoutTemplateUID)) {
				if (deleteCache) {
					synchronized (lock) {
						templateCache.remove(layoutTemplateUID);
					}
				}

				delOk = false;
			} else {
				delOk = true;
			}
			String templateID = "";
			String seqNum = "";

			// For example, "1001.3" gives templateID "1001" and seqNum "3". A UID without "."
			// leaves both empty for the database call.
			if (layoutTemplateUID.contains(".")) {
				templateID = layoutTemplateUID.substring(0,
						layoutTemplateUID.indexOf("."));
				seqNum = layoutTemplateUID.substring(
						layoutTemplateUID.indexOf(".") + 1,
						layoutTemplateUID.length());
			}
			synchronized (lock) {
				String latestUID = templateIdToUid.get(templateID);
				if (latestUID != null
						&& layoutTemplateUID.equals(latestUID)) {
					templateIdToUid.remove(templateID);
				}
				delOk = database.DeleteTemplateFromDB(templateID, seqNum);
			}

		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
			e.printStackTrace();
		}

		return delOk;
	}

	/**
	 * Under the lock it drops a non-empty cache to null and clears the id map, then builds a fresh
	 * database helper. It then reruns restoreLocalDB, passing sync as the withoutNetwork flag;
	 * with the cache now null, restoreLocalDB installs its rebuilt map.
	 */
	public void restoreLocalDBFromAssets(boolean sync) {
		synchronized (lock) {
			if (templateCache != null && !templateCache.isEmpty()) {
				templateCache.clear();
				templateCache = null;
			}
			if (templateIdToUid != null) {
				templateIdToUid.clear();
			}
		}
		database = new TemplateDatabaseHelper(PurpleRainApp
				.getLastInstance().getApplicationContext());
		restoreLocalDB(sync);
	}

	/**
	 * Brings database and cache in line with what is on disk. Gathered templates missing from the
	 * database are inserted, and if no cache exists yet it is filled with the newest non-deleted
	 * copy per UID. templateReady is posted in every case, and the return value is false on every
	 * path.
	 */
	public boolean restoreLocalDB(boolean withoutNetwork) {
		Logger.debug("===========", "Start:" + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
		try {
			String templateCachePath = getLayoutTemplateCachePath();
			
			ArrayList<String> tempalteFileList = database
					.queryAllTemplateUIDsFromDB();
			ArrayList<LayoutTemplate> layouts = database
					.queryAllTemplatesFromDB();

			boolean isLocalChanged = SecurePreferenceManager.instance().getBoolean("should_upgrade_user_export_local_template", false);

            // The database is treated as incomplete when it lists no UIDs, returns no templates,
            // the two counts differ, or the upgrade preference is set.
            if (tempalteFileList.size() == 0
                    || layouts.size() == 0
                    || tempalteFileList.size() != layouts.size()
                    || isLocalChanged) {
                File accessibleDir = new File(templateCachePath);
                // A set upgrade preference skips loose files even when they exist, sending the
                // restore to the bundled zips below.
                if (!isLocalChanged
                        && accessibleDir.exists()
                        && accessibleDir.isDirectory()
                        && accessibleDir.list().length > 0) {
                    String[] files = accessibleDir
                            .list(new FilenameFilter() {
                                public boolean accept(File dir,
                                                      String filename) {
                                    return filename.endsWith(".json");
                                }
                            });
                    // Templates from the files are appended to those the database returned.
                    // Duplicate UIDs are resolved later, when quickLookups is built.
                    for (String file : files) {
                        LayoutTemplate tempPLayout = updateFromFile(
                                templateCachePath, file);
                        if (tempPLayout != null) {
                            layouts.add(tempPLayout);
                        }
                    }

                    // get thumb of templates
                    files = accessibleDir
                            .list(new FilenameFilter() {
                                public boolean accept(File dir,
                                                      String filename) {
                                    if (!filename.endsWith(".json")&&!filename.endsWith(".zip"))
                                        return true;

                                    return false;
                                }
                            });
                    for (String file : files) {
                        File thumb = new File(templateCachePath
                                + file);

                        if (!thumb.exists() || !thumb.isFile())
                            continue;
                        java.io.FileInputStream fis = new java.io.FileInputStream(
                                thumb);
                        java.io.FileOutputStream fos = null;

                        file = makeInternaleStoragePath(file);
                        PurpleRainApp.getLastInstance().deleteFile(file);
                        try {
                            fos = PurpleRainApp.getLastInstance()
                                    .openFileOutput(file,
                                            Context.MODE_PRIVATE);
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = fis.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (fos != null)
                                fos.close();
                        }
                    }
                } else {
                    // The bundled zips replace the database's list entirely, and the upgrade flag
                    // is cleared so the next start uses the normal check. The stored library
                    // version is set back to the bundled one only if it differs and withoutNetwork
                    // is false, which is how updateFromServer calls this.
                    layouts = loadBundledTemplates(templateCachePath);
					SecurePreferenceManager.instance().putBoolean("should_upgrade_user_export_local_template", false);
					String baseTempalteLibVersion = getBaseTemplateLibVersion();
					String cachedTemplateLibVer = SecurePreferenceManager.instance().getString("template_lib_version", baseTempalteLibVersion);
					if (!cachedTemplateLibVer.equals(baseTempalteLibVersion)) {
                        if (!withoutNetwork) {
                            SecurePreferenceManager.instance().putString("template_lib_version", baseTempalteLibVersion);
                        }
                    }
                }
            }
            // Only templates whose UID has no database row are inserted; existing rows stay as
            // they are even if the gathered copy differs. If an insert reports failure, the
            // template is removed from cache and database through deleteLayoutTemplate.
            for (LayoutTemplate pLayout : layouts) {
				if (pLayout == null)
					continue;

				if (database != null) {
					LayoutTemplate oldTemplate = database
							.querTemplateFromDB(pLayout.getTemplateUID());


					if (oldTemplate == null) {
                        boolean flag = true;
						synchronized (lock) {
                            flag = database.updateTemplateJsonToDB(pLayout);
						}
						if(!flag){
                            deleteLayoutTemplate(pLayout.getTemplateUID(),true);
                        }

					}
				}

			}

            // Keeps one template per UID. A later copy replaces an earlier one when its version is
            // >= and it is not flagged deleted, and a deleted copy never enters the map.
            if (layouts.size() > 0) {
                HashMap<String, LayoutTemplate> quickLookups = new HashMap<String, LayoutTemplate>();

                for (LayoutTemplate layoutTemplate : layouts) {
                    if (layoutTemplate == null)
                        continue;
                    LayoutTemplate oldTemplate = quickLookups
                            .get(layoutTemplate.getTemplateUID());
                    if (oldTemplate != null
                            && quickLookups.containsKey(layoutTemplate
                            .getTemplateUID())) {
                        if (layoutTemplate.getCurrentVersion() >= oldTemplate
                                .getCurrentVersion()) {
                            if(!layoutTemplate.deleteFlag){
                                quickLookups.put(layoutTemplate.getTemplateUID(),
                                        layoutTemplate);
                            }
                        }
                    } else {
                        if(!layoutTemplate.deleteFlag){
                            quickLookups.put(layoutTemplate.getTemplateUID(),
                                    layoutTemplate);
                        }
                    }
                }

                synchronized (lock) {
                    // The map is installed only when no cache exists, so templates already cached
                    // in this process are not replaced. Each bare id is then pointed at one of its
                    // UIDs; which one wins follows HashMap iteration order, not version.
                    if (templateCache == null) {
                        templateCache = quickLookups;
                        Set<String> keys = templateCache.keySet();
                        for (String uid : keys) {
                            String templateId = uid;
                            if (uid.contains("."))
                                templateId = uid.substring(0,
                                        uid.indexOf("."));
							templateIdToUid.put(templateId, uid);
                        }
                    }
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
		}

        // postValue is used because this method runs on background threads, for example the io
        // scheduler in updateFromServer.
        templateReady.postValue(true);
		Logger.debug("WDLayoutTemplateManager","restore ok.");
		Logger.debug("===========", "End:" + (System.currentTimeMillis() - PurpleRainApp.appStartTime));
		return false;
    }

	/**
	 * Stops overlapping updateFromServer runs. parseFetchResponse clears it as soon as a response
	 * arrives, and reportUpdateFailure clears it after a failure.
	 */
	public boolean updating = false;
	/**
	 * Counts failures that reach reportUpdateFailure; it goes back to 0 only after a successful
	 * update.
	 */
	private int retryCount = 0;

	private MutableLiveData<Boolean> templateReady = new MutableLiveData<>();
	/**
	 * Id and version are passed separately; position, category and related template id are read
	 * from the template itself.
	 */
	public boolean AddTemplateInfo2DB(String templateId, int version,
			int slotsNum, int type, LayoutTemplate layout) {
		return database.InsertTemplateInfoToDB(templateId, version, slotsNum,
				type, layout.getPosition(), layout.getCategory(), layout.getRelatedTemplateId(),layout);
	}

	/**
	 * One candidate of a template's sentiment slot, keyed by template id and key. Both places in
	 * this class that fill it set isDefault to whether sortIndex is 0.
	 */
	public static class Sentiment{
		private String templateID;
		private String key;
		private boolean hidden;
		private boolean isDefault;
		private int sortIndex;

		public String getTemplateID() {
			return templateID;
		}

		public void setTemplateID(String templateID) {
			this.templateID = templateID;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setIsHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public boolean isDefault() {
			return isDefault;
		}

		public void setIsDefault(boolean aDefault) {
			isDefault = aDefault;
		}

		public int getSortIndex() {
			return sortIndex;
		}

		public void setSortIndex(int sortIndex) {
			this.sortIndex = sortIndex;
		}
	}

	/**
	 * Filled by parseFetchResponse. When the server's library version is not newer, only
	 * responseData and sortedEntries are set. attributesById is set only when an incremental
	 * package URL or deletions are present.
	 */
	public static class TemplateFetchResult {
		JSONObject responseData;
		ArrayList<TemplateSortAttribute> sortedEntries;
		ArrayList<String> deletedIds;
		HashMap<String, TemplateSortAttribute> attributesById;
		ArrayList<String> unhiddenIds;
		ArrayList<String> hiddenIds;
	}

	/**
	 * resultCode is 0 on success and negative otherwise: -1 initial, -2 no parsed result, -3 no
	 * download body, -5 download or write error, -6 zip parse error, -7 later error, -8 stream
	 * error, -9 locale changed mid-download. Only -2 and -8 set needRetry.
	 */
	private static class TemplateUpdateResult {
		private int resultCode = -1;
		private boolean needRetry = false;
		private Throwable exception = null;

		public TemplateUpdateResult(int code, Throwable th) {
			resultCode = code;
			exception = th;
		}

		public void setNeedRetry(boolean needRetry) {
			this.needRetry = needRetry;
		}

		public void setResultCode(int code) {
			this.resultCode = code;
		}

		public void setException(Throwable throwable) {
			this.exception = throwable;
		}
	}

	/**
	 * Returns null when the response is null, its "result" flag is false, or the locale check
	 * fails; applyFetchResult turns that into a retryable -2. Otherwise it rewrites sentiments,
	 * badges, linked themes and sort positions, then collects added, modified, deleted and hidden
	 * entries unless the library version is current. Exceptions are logged, and the partly filled
	 * result is still returned.
	 */
	private TemplateFetchResult parseFetchResponse(JSONObject response, String localStr) {
		Logger.debug("test update template", "template fetch result = " + response);
		TemplateFetchResult result = new TemplateFetchResult();
		// Cleared as soon as a response arrives, so a new updateFromServer can start while this
		// one is still being applied.
		updating = false;
		if (response != null) {
			try {
				// localStr is the locale captured when the fetch began, so a locale switch while
				// the request was in flight discards the response.
				if (response.optBoolean("result") && isLocaleAllowed(localStr)) {
					ArrayList<String> deletedTplIds = new ArrayList<>();
					JSONObject data = response.optJSONObject("data");
					if (data != null) {
						// The in-memory sentiment lists are cleared before refilling. Templates
						// absent from "candidates_status" are reloaded from the database later by
						// getSentiments.
						if (sentimentsByTemplate != null) {
							sentimentsByTemplate.clear();
						}
						String sentimentKey = null;
						JSONObject sentimensJSON = data
								.optJSONObject("candidates_status");

						JSONObject badgesJSON = data.optJSONObject("badges");
						CoverBadgesHelper.updateBadgesInfo(badgesJSON);

						JSONObject linkedThemesPatternJson = data.optJSONObject("linked_themes_and_patterns");
						LinkedThemesHelper.INSTANCE.updateJson(linkedThemesPatternJson);

						if (sentimensJSON != null) {
							Iterator<String> templateIds = sentimensJSON.keys();
							while (templateIds.hasNext()) {
								String templateId = templateIds.next();
								JSONObject sentimentsJson = sentimensJSON.optJSONObject(templateId);
								if (sentimentsJson != null) {
									ArrayList<Sentiment> sentiments = new ArrayList<Sentiment>();
									Iterator<String> keys = sentimentsJson.keys();
									while (keys.hasNext()) {
										sentimentKey = keys.next();
										JSONObject sentimentJson = sentimentsJson.optJSONObject(sentimentKey);
										if (sentimentJson != null) {
											synchronized (lock) {
												Sentiment ment = database.querySentiment(templateId,sentimentKey);
												if (ment == null)
													ment = new Sentiment();
												ment.setTemplateID(templateId);
												ment.setKey(sentimentKey);
												ment.setIsHidden(AppUtils.optBoolean(sentimentJson,"is_hidden",false));
												ment.setSortIndex(sentimentJson.optInt("sort_index", 0));
												// sort_index 0, which is also the value used when
												// the key is missing, marks the default. Hidden
												// candidates are still saved to the database but
												// left out of the in-memory list.
												ment.setIsDefault(ment.getSortIndex() == 0);
												database.UpdateSentimentToDB(ment);
												if (!ment.isHidden())
													sentiments.add(ment);
											}
										}
									}
									sentimentsByTemplate.put(templateId, sentiments);
								}
							}
						}

						// Rebuilt from "sorted": entries without an id are skipped and a missing
						// sort_order becomes 999. The orders are applied at once to the matching
						// templates, which getLayoutTemplate loads if needed.
						sortedPositions.clear();
						ArrayList<TemplateSortAttribute> sortedAttrs =
								new ArrayList<TemplateSortAttribute>();
						if (data.optJSONArray("sorted") != null) {
							JSONArray sortedArray = data.optJSONArray("sorted");
							for (int i = 0; i < sortedArray.length(); i++) {
								JSONObject sorted = sortedArray.optJSONObject(i);
								String id = sorted.optString("id");
								int order = sorted.optInt("sort_order", 999);
								if (!TextUtils.isEmpty(id)) {
									TemplateSortAttribute attr = new TemplateSortAttribute();
									attr.templateId = id;
									attr.sortOrder = order;
									sortedAttrs.add(attr);
									sortedPositions.put(id, order);
								}
							}
							if (sortedAttrs.size() > 0) {
								for (TemplateSortAttribute attr : sortedAttrs) {
									LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(attr.templateId);
									if (template != null) {
										template.setSortOrder(attr.sortOrder);
									}
								}
							}
						}
						result.responseData = data;
						result.sortedEntries = sortedAttrs;
						String newTemplateLibVer = data.optString("template_lib_ver");
						// Templates are fetched unless both versions parse as integers and the
						// stored one is >= the server's. Example: stored "12" with server "12"
						// skips the update, while server "13" runs it; a missing or non-numeric
						// value also runs it.
						boolean needsUpdateTemplates = true;
						if (!TextUtils.isEmpty(newTemplateLibVer)){
							newTemplateLibVer = data.getString("template_lib_ver");
							try {
								int newVal = Integer.valueOf(newTemplateLibVer);
								String baseTempalteLibVersion = getBaseTemplateLibVersion();
								int curVal = Integer.valueOf(SecurePreferenceManager.instance().getString("template_lib_version", baseTempalteLibVersion));
								if (curVal >= newVal){
									needsUpdateTemplates = false;
								}
							} catch (Exception e){
								e.printStackTrace();
							}
						}

						if (needsUpdateTemplates){
							HashMap<String,TemplateSortAttribute> templateSortMap =
									new HashMap<String,TemplateSortAttribute>();
							// Added and modified entries need an id and a slot and are merged by
							// id. The first entry for an id is kept unless a later one for the
							// same id has a different slot, in which case the later one replaces
							// it.
							if (data.optJSONArray(addedKey) != null) {
								JSONArray addedList = data.optJSONArray(addedKey);
								for (int i = 0; i < addedList.length(); i++) {
									JSONObject added = addedList.optJSONObject(i);
									if (added == null || added.optString(idKey, null) == null
											|| added.optString(slotKey, null) == null)
										continue;

									String id = added.optString(idKey);
									TemplateSortAttribute attr = null;
									attr = parseSortAttributes(added);
									if (!templateSortMap.containsKey(id)){
										templateSortMap.put(id,attr);
									} else {
										TemplateSortAttribute json = templateSortMap.get(id);
										if (json != null && json.slot != attr.slot){
											templateSortMap.put(id,attr);
										}
									}
								}
							}
							if (data.opt(modifiedKey) != null) {
								JSONArray modifiedList = data.optJSONArray(modifiedKey);
								for (int i = 0; i < modifiedList.length(); i++) {
									JSONObject modified = modifiedList.optJSONObject(i);
									if (modified == null
											|| modified.optString(idKey, null) == null
											|| modified.opt(slotKey) == null)
										continue;
									String id = modified.optString(idKey);
									TemplateSortAttribute attr = parseSortAttributes(modified);

									if (!templateSortMap.containsKey(id)){
										templateSortMap.put(id,attr);
									} else {
										TemplateSortAttribute json = templateSortMap.get(id);
										if (json != null && json.slot != attr.slot){
											templateSortMap.put(id,attr);
										}
									}
								}
							}

							// A deleted id listed more than once is recorded only once.
							if (data.optJSONArray(deletedKey) != null) {
								JSONArray deletedList = data.optJSONArray(deletedKey);
								for (int i = 0; i < deletedList.length(); i++) {
									JSONObject deleted = deletedList.optJSONObject(i);
									if (deleted.optString(idKey, null) == null)
										continue;
									String id = deleted.optString(idKey);
									if (!deletedTplIds.contains(id))
										deletedTplIds.add(id);
								}
							}
							result.deletedIds = deletedTplIds;

							String packageUrl = data.optString("inc-package");
							// applyFetchResult downloads the package only when this map is set and
							// the URL is non-empty, so a reply with deletions but no package only
							// updates flags.
							if (!TextUtils.isEmpty(packageUrl) || deletedTplIds.size() > 0) {

								result.attributesById = templateSortMap;
							}

							ArrayList<String> unhiddenTemplateIds = parseIdList(data, unhiddenKey);
							ArrayList<String> hiddenTemplateIds = parseIdList(data, hiddenKey);
							result.unhiddenIds = unhiddenTemplateIds;
							result.hiddenIds = hiddenTemplateIds;
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}  else {
			result = null;
		}
		return result;
	}

	/**
	 * Returns an empty list when the key is missing. Elements that are not objects are skipped,
	 * and an object without an id contributes "" through optString.
	 */
	private ArrayList<String> parseIdList(JSONObject data,
                                          String key) {
        ArrayList<String> list = new ArrayList<>();
        if (data.optJSONArray(key) != null) {
            JSONArray listJson = data.optJSONArray(key);
            for (int i = 0; i < listJson.length(); i++) {
                JSONObject elem = listJson.optJSONObject(i);
                if (elem == null)
                    continue;
                list.add(elem.optString(idKey));
            }
        }
        return list;
    }

	/**
	 * Runs applyTemplateChanges twice: first with apply false, which leaves protected defaults out
	 * of deletions, then with apply true. Between the two passes, when a package is offered, it
	 * downloads the zip to the cache directory and unpacks it. Each template in it replaces any
	 * same-UID copy in cache and database, and observers are notified. The server's library
	 * version is stored only after both passes finish.
	 */
	private TemplateUpdateResult applyFetchResult(TemplateFetchResult fetchResult, String localStr){
		Logger.debug("test update template", "template fetch result parse complete ");
		TemplateUpdateResult result = new TemplateUpdateResult(-1, null);
		if (fetchResult == null) {
			result.setNeedRetry(true);
			result.setResultCode(-2);
			return result;
		}

		JSONObject data = fetchResult.responseData;
		ArrayList<TemplateSortAttribute> sortedAttrs =
				fetchResult.sortedEntries;
		ArrayList<String> deletedTplIds = fetchResult.deletedIds;
		HashMap<String, TemplateSortAttribute> attrMap =
				fetchResult.attributesById;
		applyTemplateChanges(fetchResult, false);

		try {
			if (attrMap != null && !TextUtils.isEmpty(data.optString("inc-package"))) {
				BufferedSource source = null;
				BufferedSink sink = null;
				File tempDir;
				String filePathTemp;
				try {
					String packageUrl = data.optString("inc-package");
					Logger.debug("test update template", "template fetch zip begin");
					ResponseBody responseBody =
							PhotoBookAPI.getsInstance().downloadFileSync(packageUrl);
					// The locale is checked again after the download. If it changed meanwhile, the
					// method returns -9 before anything is written to disk.
					if (!isLocaleAllowed(localStr)){
						result.setResultCode(-9);
						return result;
					}
					Logger.debug("test update template", "template fetch zip end");
					if (responseBody == null) {
						result.setResultCode(-3);
						return result;
					}

					String templateFolder = getLayoutTemplateCachePath();
					tempDir = new File(templateFolder);

					String zipName = null;
					if (!TextUtils.isEmpty(packageUrl)
							&& packageUrl.lastIndexOf("/") != -1) {
						zipName =
								packageUrl.substring(packageUrl.lastIndexOf("/") + 1);
					}
					// The zip is named after the last URL path segment, with "template_update.zip"
					// used when the URL has no "/" or ends with one.
					zipName = (TextUtils.isEmpty(zipName) ? "template_update.zip" :
							zipName);
					File dest = new File(templateFolder);
					if (!dest.exists()) {
						dest.mkdirs();
					}

					filePathTemp = templateFolder + File.separator + zipName;

					Logger.debug("test update template", "template write zip begin");
					source = responseBody.source();
					sink = Okio.buffer(Okio.sink(new FileOutputStream(filePathTemp)));
					sink.writeAll(source);
					sink.flush();
				} catch (Exception e){
					e.printStackTrace();
					result.setResultCode(-5);
					result.setException(e);
					return result;
				} finally {
					IOUtils.closeQuietly(sink);
					IOUtils.closeQuietly(source);
				}
				Logger.debug("test update template", "template write zip end");

				ArrayList<LayoutTemplate> templates =
						new ArrayList<>();
				try {
					Logger.debug("test update template", "template parse zip begin");
					if (!TextUtils.isEmpty(filePathTemp)) {
						ZipFile zip = new ZipFile(filePathTemp);
						templates = parseTemplateZip(zip, tempDir, attrMap);
					}
					Logger.debug("test update template", "template parse zip end");
				} catch (Exception e) {
					PhotoBookLogger.log(LOG_TAG, e.toString());
					e.printStackTrace();
					result.setResultCode(-6);
					result.setException(e);
					return result;
				}
				Logger.debug("test update template",
						"template parse files in zip begin");
				Iterator<LayoutTemplate> localIt = templates.iterator();
				while (localIt.hasNext()) {
					LayoutTemplate tpt = localIt.next();
					try {
						synchronized (lock) {
							String tId = tpt.getTemplateUID();
							// Deleting before caching makes the zip copy win for its UID whatever
							// its version, since cacheTemplate would otherwise keep a higher
							// cached version.
							LayoutTemplateManager.getInstance().deleteLayoutTemplate(tId,
									true);
							LayoutTemplateManager.getInstance().cacheTemplate(tpt);
							LayoutTemplateManager.getInstance().saveTemplateToDb(tpt);
						}

					} catch (Exception e) {
						e.printStackTrace();
						Logger.debug("test update template",
								"insert to db failed " + e);
					}
				}

				if (observers != null) {
					for (int i = 0; i < observers.size(); i++) {
						if (observers.get(i) != null) {
							observers.get(i).LayoutTemplateUpdated();
						}
					}
				}
			}
			// The second pass runs after the zip templates are cached, so hide and delete flags
			// also land on freshly unpacked versions, and protected defaults are now marked
			// deleted too.
			applyTemplateChanges(fetchResult, true);
			if (data != null) {
				// The version is stored only after every earlier step succeeded. A failure returns
				// early and keeps the old value, so the next fetch sends the old version again.
				if (data.opt("template_lib_ver") != null) {
					String tempVersion = data.getString("template_lib_ver");
					SecurePreferenceManager.instance().putString("template_lib_version",
							tempVersion);
				}
			}

			result.setResultCode(0);
			Logger.debug("test update template", "template parse files in zip end");
		} catch (Exception e) {
			e.printStackTrace();
			result.setResultCode(-7);
			result.setException(e);
		}
		return result;
	}

	/**
	 * Handles every id in the deleted, unhidden and hidden lists, but only while a cache exists.
	 * Hidden wins when an id is in both hide lists. For each id it sets the deletion flag,
	 * replaces the database row from the changed template and drops its cache entry. With apply
	 * false, a deleted protected id gets its hide flag set in memory and is then skipped, so
	 * nothing is persisted for it. Sort orders are then applied and saved in both passes.
	 */
	private void applyTemplateChanges(TemplateFetchResult fetchResult, boolean apply) {
		try {
			ArrayList<String> deletedTplIds = fetchResult.deletedIds;

			ArrayList<String> templateIdList = new ArrayList<>();
			if (deletedTplIds != null)
				templateIdList.addAll(deletedTplIds);

			if (fetchResult.unhiddenIds != null)
				templateIdList.addAll(fetchResult.unhiddenIds);

			if (fetchResult.hiddenIds != null)
				templateIdList.addAll(fetchResult.hiddenIds);

			if (templateIdList.size() > 0) {
				LocalBroadcastManager mBroadcastManager =
						LocalBroadcastManager.getInstance(PurpleRainApp
								.getLastInstance().getApplicationContext());
				for (String templateId : templateIdList) {
					try {
						if (templateCache != null) {
							synchronized (lock) {
								LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(templateId);
								if (template == null) {
									PhotoBookLogger.log(LOG_TAG,
											"Tempalte id: " + templateId
													+ "can't be found!");
									continue;
								}

								if (fetchResult.hiddenIds != null && fetchResult.hiddenIds.contains(templateId)) {
									template.setManualHide(true);
								} else if (fetchResult.unhiddenIds != null && fetchResult.unhiddenIds.contains(templateId)) {
									template.setManualHide(false);
								}

                                if (fetchResult.deletedIds != null && fetchResult.deletedIds.contains(templateId)) {
                                    if (apply || !protectedTemplateIds.contains(template.getTemplateID())) {
                                        if (!template.getDelteFlag()) {

                                            template.setDelteFlag(true);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                LayoutTemplateManager.getInstance().deleteLayoutTemplate(templateId, true);

                                // The id must be "id.version": "1001.3" is stored as id "1001" and
                                // version 3. An id without "." makes substring throw, which the
                                // per-id catch logs before moving to the next id.
                                LayoutTemplateManager.getInstance().AddTemplateInfo2DB(templateId
                                                .substring(0,
                                                        templateId.indexOf(".")),
                                        Integer.valueOf(
                                                templateId.substring(
                                                        templateId.indexOf(".") + 1, templateId.length())),
                                        template.getSlotCount(), template.getLayoutType(), template);
                            }
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger.debug("test update template",
								"delete template from db failed template id = "
										+ templateId + " exception " + e);
					}
				}

				if (mBroadcastManager != null && apply) {
					Intent intent = new Intent(
							"LAYOUTTEMPLATE_DELETE_FROM_SERVER");
					// Receivers registered with LocalBroadcastManager for this action get the
					// deleted id list, which may be null. It is sent only in the second pass.
					intent.putExtra("DeletedSID", deletedTplIds);
					mBroadcastManager.sendBroadcast(intent);
				}
			}

			if (fetchResult.sortedEntries != null && fetchResult.sortedEntries.size() > 0)  {
				for (TemplateSortAttribute attr : fetchResult.sortedEntries) {
					LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(attr.templateId);
					if (template != null) {
						template.setSortOrder(attr.sortOrder);
						LayoutTemplateManager.getInstance().saveTemplateToDb(template);
					}
				}
			}

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a tracking event with the failure code and, if there is one, the stack trace; a null
	 * result sends nothing. retryCount is incremented after each comparison, so retries happen
	 * only while it is 0, 1 or 2, 5 seconds apart. Failures without needRetry still use up that
	 * budget.
	 */
	private void reportUpdateFailure(TemplateUpdateResult updateResult) {
		if (updateResult != null) {
			HashMap<String, Object> params= new HashMap<String, Object>();
			params.put("failedCode", updateResult.resultCode);

			if (updateResult.exception!= null) {
				params.put("failedException",
						com.alnoro.wrenda.commonlibrary.tools.support.ExceptionUtils.getStacktraceStr(updateResult.exception));
			}

			PhotoBookAPI.getsInstance().trackEventWithCustomTypes("update_template", params, new FreePrintsApi.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject data) {
					Logger.debug("test update template", "tracksucceed" + data);
				}

				@Override
				public void onFailed(JSONObject errorData) {
					Logger.debug("test update template", "trackfailed" + errorData);
				}
			});
		}
		updating = false;

		if (retryCount++ < 3 && updateResult != null
				&& updateResult.needRetry) {
			PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
				@Override
				public void run() {
					updateFromServer();
				}
			}, 5000);
		}
	}

	/**
	 * Outside the five locales tested here this is always true. Inside them it is true only while
	 * the current locale string equals the one captured when the fetch started.
	 */
	private boolean isLocaleAllowed(String localStr){
		return (!CountryLocale.isDE() && !CountryLocale.isAT() && !CountryLocale.isNL() && !CountryLocale.isBE() && !CountryLocale.isPL())
				|| TextUtils.equals(localStr, CountryLocale.getLocaleString());

	}

	/**
	 * Runs restoreLocalDB on the io scheduler first, so the fetch starts from a populated cache
	 * and database. Then, on the main thread, it reads the stored library version and the current
	 * locale and fetches with them. Parsing and applying run in the map steps. A negative code or
	 * a null result is reported; a stream error becomes -8 with a retry.
	 */
	@SuppressLint("CheckResult")
	public void updateFromServer() {
		if (updating)
			return;
		updating = true;

        final CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                                           restoreLocalDB(false);

                                           emitter.onNext(new Object());
                                           emitter.onComplete();
                                       }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
				.subscribe(aLong -> {
                        // Disposes the restore subscription once it has emitted; the fetch
                        // subscription below is not added to this container.
                        disposables.clear();
                        String baseTempalteLibVersion = getBaseTemplateLibVersion();
						String localTempalteVer = SecurePreferenceManager.instance().getString
								("template_lib_version", baseTempalteLibVersion);
						final String tempKey = CountryLocale.getLocaleString();
						Logger.debug("test update template", "template fetch begin");
						PhotoBookAPI.getsInstance().layoutTemplate_RX(localTempalteVer, "1")
								.map(jsonObject -> parseFetchResponse(jsonObject, tempKey))
								.map(fetchResult -> applyFetchResult(fetchResult, tempKey))
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new Observer<TemplateUpdateResult>() {
									@Override
									public void onNext(TemplateUpdateResult result) {
										if (result != null) {
											if (result.resultCode < 0) {
												Logger.debug("test update template", "update template failed! code = " + result.resultCode);
												reportUpdateFailure(result);
											} else {
												retryCount = 0;
												Logger.debug("test update template", "update template succeed! code = " + result.resultCode);
											}
										} else {
											reportUpdateFailure((TemplateUpdateResult)null);
										}
									}

									@Override
									public void onSubscribe(Disposable d) {

									}

									@Override
									public void onError(Throwable e) {
										TemplateUpdateResult result = new TemplateUpdateResult(-8, e);
										result.setNeedRetry(true);
										reportUpdateFailure(result);
									}

									@Override
									public void onComplete() {

									}
								});
					}));

	}

	/**
	 * Returns the live map that parseFetchResponse clears and refills on each fetch, so callers
	 * see those later changes.
	 */
	public HashMap<String, Integer> getSortedMap() {
		return sortedPositions;
	}

	/**
	 * Example: {"slot":2,"position":"Left","attr":"foil_alone","replace_tpl":"1001.2"} gives slot
	 * 2, position 1, attrType 2 and templateId "1001.2". An unrecognised position or attr value
	 * leaves that field at 0, and sortOrder stays 999. Note that templateId holds replace_tpl, not
	 * the entry's own id.
	 */
	private TemplateSortAttribute parseSortAttributes(JSONObject json) {
		int slot = json.optInt(slotKey, 0);
		String position = json.optString(positionKey);
		String replaceTpl = json.optString(replaceTplKey);
		String attrType = json.optString(attrKey);
		TemplateSortAttribute attr = new TemplateSortAttribute();
		attr.slot = slot;
		if (TextUtils.isEmpty(position)) {
			attr.position = 0;
		} else if (position.equalsIgnoreCase("left")) {
			attr.position = 1;
		} else if (position.equalsIgnoreCase("right")) {
			attr.position = 2;
		}
		attr.templateId = replaceTpl;
		if (TextUtils.isEmpty(attrType)) {
			attr.attrType = 0;
		} else if (attrType.equalsIgnoreCase("social_book")) {
			attr.attrType = 1;
		} else if (attrType.equalsIgnoreCase("foil") || attrType.equalsIgnoreCase("foil_alone")) {
			attr.attrType = 2;
		} else if (attrType.equalsIgnoreCase("mask")) {
			attr.attrType = 3;
		} else if (attrType.equalsIgnoreCase("premade_book")) {
			attr.attrType = 4;
		}
		return attr;
	}

	/**
	 * Used in two ways: "sorted" entries fill templateId and sortOrder, while added and modified
	 * entries fill slot, position and attrType and put replace_tpl in templateId. parseTemplateZip
	 * stores that last value as the related template id.
	 */
	public static class TemplateSortAttribute {
		public int slot;
		public int position;
		public String templateId;
		public int attrType;
		public int sortOrder = 999;
	}
	private ArrayList<LayoutTemplateUpdateListener> observers = new ArrayList<LayoutTemplateUpdateListener>();
	/**
	 * Per-template sentiment lists in memory. getSentiments also stores the database result here
	 * when it is null or empty, and parseFetchResponse clears the whole map on each fetch.
	 */
	private HashMap<String, ArrayList<Sentiment>> sentimentsByTemplate =
			new HashMap<String, ArrayList<Sentiment>>();

	/**
	 * downloadTemplate uses this to deliver listener callbacks on the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface LayoutTemplateUpdateListener {
		void LayoutTemplateUpdated();
	}

	public interface TemplateDownloadListener {
		void onFetchComplete();

		void onFetchFailed();
	}

	/**
	 * Template UID to the server's sort_order, replaced on every fetch.
	 */
	private HashMap<String, Integer> sortedPositions =
			new HashMap<String, Integer>();

	private TemplateDatabaseHelper database = null;

	/**
	 * JSON keys read from the server's template update reply.
	 */
	private static String slotKey = "slot";

	private static String idKey = "id";
	private static String addedKey = "added";
	private static String modifiedKey = "modified";
	private static String deletedKey = "deleted";

	private static String hiddenKey = "hidden";
	private static String unhiddenKey = "unhidden";

	private static String resultKey = "result";
	public static String positionKey = "position";
	public static String replaceTplKey = "replace_tpl";
	public static String attrKey= "attr";

	/**
	 * In practice this is the internal cache directory, since the other branches run only when its
	 * path is empty. The result ends with a separator but may not exist yet; loadBundledTemplates
	 * and applyFetchResult create it.
	 */
	public static String getLayoutTemplateCachePath() {
		String templateCachePath = null;

		Context context = PurpleRainApp.getLastInstance().getApplicationContext();
		if (!TextUtils.isEmpty(context.getCacheDir().getPath())) {
			templateCachePath = context.getCacheDir().getPath();
		} else if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())
				|| !CommonUtils.isExternalStorageRemovable()) {
			final File externalCacheDir = com.zalrolix.wrenda.tools.AppUtils.getExternalCacheDir(context);
			templateCachePath = externalCacheDir.getPath();
		} else {
			templateCachePath = context.getCacheDir().getPath();
		}
		templateCachePath = templateCachePath + layoutTemplatesDir;
		return templateCachePath;
	}

	/**
	 * path must end with a separator because the file name is appended as is. Any read or parse
	 * failure is logged and gives null.
	 */
	public static LayoutTemplate updateFromFile(String path, String jsonFile) {
		try {
			path = path + jsonFile;
			JSONObject json = JsonFileReader.getJSONFormFile(path);
			return parseTemplate(json);
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * A null object, or JSON that the LayoutTemplate constructor rejects, gives null instead of an
	 * exception.
	 */
	private static LayoutTemplate parseTemplate(JSONObject layoutJson) {
		LayoutTemplate layout = null;
		if (layoutJson == null)
			return layout;
		try {
			layout = new LayoutTemplate(layoutJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layout;
	}

	/**
	 * Lists the "templatelayouts" assets. Each .zip whose name does not contain "mac" is copied
	 * into the cache directory, unpacked, and the copy deleted. JSON entries become the returned
	 * templates and other entries become thumbnails. In the five locales tested here, only zips
	 * whose name contains the current language name followed by the country name are used.
	 */
	private ArrayList<LayoutTemplate> loadBundledTemplates(String cachePath) {
		ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
		File dirFile = new File(cachePath);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		try {
			Context c = PurpleRainApp.getLastInstance().getApplicationContext();
			String[] newTemplates = c.getAssets().list("templatelayouts");

			for (int i = 0; i < newTemplates.length; i++) {
				if (!newTemplates[i].contains("mac") && newTemplates[i].endsWith(".zip")) {
					if (CountryLocale.isNL() ||
                            CountryLocale.isBE() ||
                            CountryLocale.isPL() ||
                            CountryLocale.isAT() ||
                            CountryLocale.isDE() ){
                        String key = CountryManager.sharedManager().getCurrentLanguageName() + CountryManager.sharedManager().getCurrentCountry().getCountryName();
                        if (newTemplates[i].contains(key)){
                            copyAssetToFile("templatelayouts/" + newTemplates[i],cachePath + newTemplates[i]);
                            File localFile = new File(cachePath);
                            ZipFile newZip = new ZipFile(cachePath + newTemplates[i]);
                            templates = parseTemplateZip(newZip, localFile,null);
                            File deleteFile = new File(cachePath + newTemplates[i]);
                            if (deleteFile.exists()) {
                                deleteFile.delete();
                            }
                        }
                    } else {
                        copyAssetToFile("templatelayouts/" + newTemplates[i],cachePath + newTemplates[i]);
                        File localFile = new File(cachePath);
                        ZipFile newZip = new ZipFile(cachePath + newTemplates[i]);
                        templates = parseTemplateZip(newZip, localFile,null);
                        File deleteFile = new File(cachePath + newTemplates[i]);
                        if (deleteFile.exists()) {
                            deleteFile.delete();
                        }
                    }
				}

			}
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
			e.printStackTrace();
		}

		return templates;
	}

	/**
	 * Replaces any existing file at filePath; copyStream closes both streams once the copy is
	 * done. Returns false if any step throws.
	 */
	private boolean copyAssetToFile(String assetPath, String filePath) {
		InputStream localInputStream;
		FileOutputStream localFileOutputStream;
		try {
			Context c = PurpleRainApp.getLastInstance().getApplicationContext();

			File outfile = new File(filePath);
			if (outfile.exists()) {
				outfile.delete();
			}
			outfile.createNewFile();

			localFileOutputStream = new FileOutputStream(filePath);
			localInputStream = c.getAssets().open(assetPath);
			if (localInputStream != null) {
				copyStream(localInputStream, localFileOutputStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies in 2 KB chunks until read returns -1, then closes the input and flushes and closes
	 * the output.
	 */
	private static void copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[2048];
			int n = -1;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Reads the whole stream as UTF-8 JSON into a LayoutTemplate and closes the source. A read or
	 * parse error gives null.
	 */
	private static LayoutTemplate parseTemplateStream(InputStream stream) {
		LayoutTemplate templateNew = null;
		BufferedSource source = null;
		try {
			source = Okio.buffer(Okio.source(stream));
			String json = source.readUtf8();
			JSONObject layoutJson = new JSONObject(json);
			templateNew = new LayoutTemplate(layoutJson);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(source);
		}
		return templateNew;
	}

	/**
	 * An entry whose name contains ".json" becomes a template; its name up to the last "." (e.g.
	 * "1001.2.json" gives "1001.2") selects the server attributes applied to it. Every other entry
	 * is copied into app-private storage as a prefixed thumbnail. A failing entry is logged and
	 * skipped, and the zip is closed at the end.
	 */
	private static ArrayList<LayoutTemplate> parseTemplateZip(ZipFile zip, File dir,
                                                              HashMap<String, TemplateSortAttribute> attributes) {
		ArrayList<LayoutTemplate> templates = new ArrayList<LayoutTemplate>();
		Enumeration<? extends ZipEntry> enumeration = zip.entries();
		try {
			while (enumeration.hasMoreElements()) {
				ZipEntry myEntry = null;
				InputStream inputStream = null;
				try {
					myEntry = enumeration.nextElement();
					inputStream = zip.getInputStream(myEntry);
					String file = myEntry.getName();
					if (file.contains(".json")) {
                        file = file.substring(0, file.lastIndexOf("."));
						LayoutTemplate template = parseTemplateStream(inputStream);
                        if (template != null) {
                            if (attributes != null && attributes.containsKey(file)) {
                                TemplateSortAttribute attr = attributes.get(file);
                                template.setCategory(attr.attrType);
                                template.setPosition(attr.position);
                                template.setSortOrder(attr.sortOrder);
                                template.setRelatedTemplateId(attr.templateId);
                            }
                            templates.add(template);
                        }
					} else {
						// get thumb of templates
						BufferedSource source = Okio.buffer(Okio.source(zip.getInputStream(myEntry)));
						file = makeInternaleStoragePath(file);
						PurpleRainApp.getLastInstance().deleteFile(file);
						BufferedSink sink = null;
						try {
							FileOutputStream fos = PurpleRainApp.getLastInstance()
									.openFileOutput(file, Context.MODE_PRIVATE);
							sink = Okio.buffer(Okio.sink(fos));
							sink.writeAll(source);
							sink.flush();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							IOUtils.closeQuietly(sink);
							IOUtils.closeQuietly(source);
						}
					}

				} catch (Exception e) {
					PhotoBookLogger.log(e.toString());
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}
		} finally {
			IOUtils.closeQuietly(zip);
		}
		return templates;
	}

	/**
	 * restoreLocalDB, parseTemplateZip and downloadTemplate all name thumbnails in private storage
	 * with this same prefix, so readers must use it as well.
	 */
	public static String makeInternaleStoragePath(String fileName) {
		return "layouttemplateThumbnail_" + fileName;
	}

	/**
	 * Orders candidates by ascending sortIndex, so the default (index 0) comes first unless an
	 * index is negative.
	 */
	private void sortSentiments(ArrayList<Sentiment> sentimentArrayList) {
		if (sentimentArrayList == null || sentimentArrayList.isEmpty()) {
			return;
		}

		Comparator<Sentiment> rc;
		rc = new Comparator<Sentiment>() {
			@Override
			public int compare(Sentiment lhs, Sentiment rhs) {
				return lhs.getSortIndex() - rhs.getSortIndex();
			}
		};
		try {
			Collections.sort(sentimentArrayList, rc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Tries the in-memory list, then the database, and stores that database result even when
	 * empty. When still nothing is found, it builds the list from the sentiment slots among the
	 * cover slots of the template's first layout mode, using each candidate key in map order. A
	 * later sentiment slot overwrites an earlier one's list. The result is sorted and may be null.
	 */
	public ArrayList<Sentiment> getSentiments(String templateID) {
		if (TextUtils.isEmpty(templateID)) {
			Logger.error(LOG_TAG, "getSentiments--->templateID == null!");
			return null;
		}

		ArrayList<Sentiment> sentiments = null;
		if (sentimentsByTemplate.containsKey(templateID)) {
			sentiments = sentimentsByTemplate.get(templateID);
		} else {
			synchronized (lock) {
				sentiments = database.querySentimentsByTemplateID(templateID);
				sentimentsByTemplate.put(templateID, sentiments);
			}
		}

		if (sentiments == null || sentiments.isEmpty()) {
			String tTemplateID = templateID;
			LayoutTemplate template =
                    LayoutTemplateManager.getInstance().getLayoutTemplate(tTemplateID);
            if (template != null) {
                ArrayList<PhotoElement> slots =
                        template.getLayoutTemplateCoverSlots(template.getLayoutModes().get(0));
                if (slots != null && !slots.isEmpty()) {
                    for (PhotoElement elem : slots) {
                        if (elem.isSentiment()) {
                            sentiments =
                                    new ArrayList<>();
                            int index = 0;
                            for (Map.Entry<String, PhotoElement.Candidate> candidate :
                                    elem.getCandidates().entrySet()) {
                                String sentimentKey = candidate.getKey();
                                PhotoElement.Candidate can = candidate.getValue();
                                Sentiment sentiment = new Sentiment();
                                sentiment.setTemplateID(templateID);
                                sentiment.setKey(sentimentKey);
                                sentiment.setIsHidden(false);
                                // Three candidates get sort indexes 0, 10 and 20, and only the
                                // first becomes the default.
                                sentiment.setSortIndex(index * 10);
                                sentiment.setIsDefault(sentiment.getSortIndex() == 0);
                                sentiments.add(sentiment);
                                index++;
                            }
                            sentimentsByTemplate.put(templateID, sentiments);
                        }
                    }
                }
            }
		}
		sortSentiments(sentiments);
		return sentiments;
	}

    /**
     * Returns the first candidate flagged default in the sorted list, or null when there is none
     * or the id is empty.
     */
    public Sentiment getSentimentDefault(String templateID) {
        if (TextUtils.isEmpty(templateID)) {
            Logger.error(LOG_TAG, "getSentimentDefault--->templateID == null!");
            return null;
        }

        ArrayList<Sentiment> list = getSentiments(templateID);
        if (list != null) {
            for (Sentiment s : list) {
                if (s.isDefault())
                    return s;
            }
        }
        return null;
    }

    /**
     * Compares the default candidate's key with currentSentiment, ignoring case; false when either
     * argument is empty or there is no default.
     */
    public boolean isDefaultSentiment(String templateID, String currentSentiment) {
        if (TextUtils.isEmpty(templateID)
                || TextUtils.isEmpty(currentSentiment)) {
            Logger.error(LOG_TAG, "getSentimentDefault--->templateID == null! currentSentiment == null!");
            return false;
        }

        Sentiment defaultSentiment = getSentimentDefault(templateID);
        boolean same = false;
        if (defaultSentiment != null) {
            same = defaultSentiment.key
                    .equalsIgnoreCase(currentSentiment);
        }

        return same;
    }


	/**
	 * Each call runs on a new single-thread executor. The file name is the last URL path segment:
	 * .json goes to the template cache directory, and anything else goes to private files with
	 * "thumb_" removed and the prefix added. For example, "thumb_1001.2.png" becomes
	 * "layouttemplateThumbnail_1001.2.png". Existing files are deleted first, and the listener is
	 * called on the main thread.
	 */
	public void downloadTemplate(final List<String> urls ,
                                 final TemplateDownloadListener listener) {
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<String> downloadList = new ArrayList<>();
				String downloadPath = null;
				for (int i = 0; i < urls.size(); i++) {
					String url = urls.get(i);
					Logger.info(LOG_TAG, "url = " + url);
					Uri uri = Uri.parse(url);
					String jsonID = null;
					String path = uri.getPath();
					if (path != null && path.lastIndexOf("/") != -1) {
						jsonID = path.substring(path.lastIndexOf("/") + 1);
					} else {
						// A URL whose path has no "/" ends the loop, so fewer paths than URLs are
						// collected and the check below reports failure.
						break;
					}
					if (jsonID.toLowerCase().endsWith(".json")) {
						downloadPath = getLayoutTemplateCachePath() + jsonID;
					} else {
						downloadPath = PurpleRainApp.getLastInstance().getFilesDir() +
								File.separator + makeInternaleStoragePath(jsonID.replace("thumb_",""));
					}

					Logger.info(LOG_TAG, "downloadPath = " + downloadPath);
					File file = new File(downloadPath);
					if (file.exists()) {
						file.delete();
					}
					ResponseBody responseBody =
							PhotoBookAPI.getsInstance().downloadFileSync(url);
					if (responseBody == null) {
						continue;
					}
					BufferedSink sink = null;
					try {
						sink = Okio.buffer(Okio.sink(new FileOutputStream(downloadPath)));
						sink.writeAll(responseBody.source());
						sink.flush();
						downloadList.add(downloadPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Succeeds only if every URL produced a file and each one exists with a non-empty
				// length; a skipped or failed download makes the whole batch fail.
				if (downloadList.size() == urls.size() && isAllFileDownLoad(downloadList)) {
					LayoutTemplate layoutTemplate = null;
					for (int j = 0; j < downloadList.size(); j++) {
						// Only the first JSON file is parsed and added to the manager; any others
						// were still written to disk.
						if (downloadList.get(j).toLowerCase().endsWith(".json")) {
							JSONObject json = JsonFileReader.getJSONFormFile(downloadList.get(j));
							layoutTemplate = parseTemplate(json);
							LayoutTemplateManager.getInstance().addTemplateToManager(layoutTemplate);
							break;
						}
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFetchComplete();
						}
					});
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFetchFailed();
						}
					});
				}
			}
		});
	}

	/**
	 * True only when every path exists with length > 0; an empty list gives true, and any
	 * exception gives false.
	 */
	public boolean isAllFileDownLoad(List<String> downloadList) {
		try {
			for (int i = 0; i < downloadList.size(); i++) {
				File file = new File(downloadList.get(i));
				if (!file.exists()) {
					return false;
				}
				if (file.length() <= 0) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
