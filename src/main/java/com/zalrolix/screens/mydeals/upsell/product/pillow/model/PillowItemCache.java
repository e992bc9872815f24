/*
 * Keeps one process-wide cache of PillowItem objects keyed by template id, creates an item on
 * first request, and mirrors items to per-template JSON files in MDCart's pillow cache directory.
 * File save, load and bulk delete run under one ReentrantLock so they do not interleave with each
 * other; the in-memory map is read and written without it. A last-display timestamp is held in
 * memory and persisted in SecurePrefs, and it is read once when the singleton is built.
 * clearPillowItems resets memory, files, the cart's pillow entry and the remembered last-edited
 * template together.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class PillowItemCache
{
	private static final String logTag = PillowItemCache.class.getSimpleName();
	/**
	 * Created lazily by getInstance on its first call and reused afterwards.
	 */
	private static PillowItemCache instance = null;
	
	protected HashMap<String, PillowItem>      pillowItems = new HashMap<String, PillowItem>();
	/**
	 * Mirrors the SecurePrefs key pillow_lastDisplayTimeStamp and is 0 when nothing was stored.
	 */
	protected long								lastDisplayTimeStamp = 0;
	protected final Lock         				lock = new ReentrantLock();

	public static PillowItemCache getInstance()
	{
		if (instance == null)
		{
			instance = new PillowItemCache();
		}
		return instance;
	}

	protected PillowItemCache()
	{
	    // read lastDisplayTimeStamp from SecurePrefs
	     lastDisplayTimeStamp = SecurePrefs.instance().getLong("pillow_lastDisplayTimeStamp", 0 /* default value */);
	}

	// save lastDisplayTimeStamp to SecurePrefs
	public void updateLastDisplayTimeStamp(long timestamp)
        {
        lastDisplayTimeStamp = timestamp;
        // save to shared prefs
        SecurePrefs.instance().putLong("pillow_lastDisplayTimeStamp", timestamp);
        }
	
	/**
	 * Replaces any item already cached under the same id.
	 */
	public void addPillowItem(String templateId, PillowItem item)
	{
		pillowItems.put(templateId, item);
	}
	
	/**
	 * A null or empty id logs an error and returns null. Otherwise a missing entry is filled with
	 * a new PillowItem first, so repeated calls for one id return the same cached object.
	 */
	public PillowItem getPillowItem(String templateId)
	{
		if (TextUtils.isEmpty(templateId))
		{
		    Logger.error(logTag, "templateId==null!");
			return null;
		}
		
        if (pillowItems.get(templateId) == null)
        {
            // create and cache PillowItem
            PillowItem item = new PillowItem(templateId);
            addPillowItem(templateId, item);
        }
        
		return pillowItems.get(templateId);
	}

	/**
	 * Clears memory first, then deletes the files on disk, the cart's pillow entry and the
	 * last-edited pillow template id. The timestamp reset below also writes 0 to SecurePrefs.
	 */
	public void clearPillowItems()
	{
		pillowItems.clear();
		clearPillowItemFile();
		
		MDCart.getInstance().clearPillowItem();

		TemplateManager.getInstance().removeLastEditTemplateId(ProductType.PILLOW.getValue());
		
		// reset lastDisplayTimeStamp when opened from deeplink or drawer
		if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() != null && MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DEEPLINK || MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.PCU_FROM_DRAWER)
		    {
		    updateLastDisplayTimeStamp(0);
		    }
	}
	
	// save PillowItem to local file by templateId
	public boolean savePillowItemToFile(String templateId)
	    {
	    // Writes the cached item's exportJSONObject to the cache path followed by templateId and
	    // ".json", so templateId "t1" gives a file named t1.json. Returns false for an empty id,
	    // for an id with no cached item or after an exception; otherwise it returns
	    // saveJSONToFile's result.
	    if(TextUtils.isEmpty(templateId))
	        return false;
	    
	    boolean bSuccess = false;
	    lock.lock();
        try 
            {
            PillowItem pillowItem = pillowItems.get(templateId);
            if (pillowItem != null)
                {
                //itemObj save as file
                JSONObject json = pillowItem.exportJSONObject();
                String filePath = MDCart.getPillowCachePath(AppConfig.getApplication()) + templateId + ".json";
                bSuccess = JsonFileReader.saveJSONToFile(filePath, json);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        finally
            {
            lock.unlock();
            } 
        return bSuccess;
	    }
	
	// load pillowItem by templateId from local json file
	public PillowItem loadPillowItemFromFile(String templateId)
	    {
	    // A missing file returns null and leaves the cache unchanged. An existing file builds a
	    // fresh item, whose constructor may add an empty caption from the template. load then
	    // overwrites whatever sections the JSON holds, and the item replaces any cached item for
	    // that id.
	    if(TextUtils.isEmpty(templateId))
	        return null;
	    
	    PillowItem pillowItem = null;
	    lock.lock();
        try 
            {
            //load json file according to templateId
            String filePath = MDCart.getPillowCachePath(AppConfig.getApplication()) + templateId + ".json";
            File file = new File(filePath);
            if(file.exists())
                {
                //load json obj and recover pillowItem cache
                JSONObject json = JsonFileReader.getJSONFormFile(file+"");
                pillowItem = new PillowItem(templateId);
                pillowItem.load(json);
                addPillowItem(templateId, pillowItem);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        finally
            {
            lock.unlock();
            } 
        return pillowItem;
	    }
	
	// clear all pillowItem cache file
    public boolean clearPillowItemFile()
        {
        // Deletes only the files ending in .json directly inside the cache directory. Each failed
        // delete is logged and the loop continues. The method returns false in every case.
        lock.lock();
        try 
            {
            String path = MDCart.getPillowCachePath(AppConfig.getApplication());
            File themeRootDir = new File(path);
            if (themeRootDir.exists() && themeRootDir.isDirectory())
                {
                // match json file
                FilenameFilter jsonFilter = new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String filename)
                            {
                            return filename.endsWith(".json");
                            }
                    };

                String[] themeFileNameList = themeRootDir.list(jsonFilter);
                for (String name : themeFileNameList)
                    {
                    try
                        {
                        File tempFile = new File(themeRootDir + "/" + name);
                        boolean bTempDeleteb = tempFile.delete();
                        if (!bTempDeleteb)
                            {
                            Logger.error(logTag, "Item delete failed by : " + name);
                            }
                        }
                    catch (Exception e)
                        {
                        Logger.error(logTag, "Item delete failed by : " + name);
                        }
                    } // end of for
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        finally
            {
            lock.unlock();
            } 
        return false;
        }
}
