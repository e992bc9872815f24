/*
 * Remembers, per gallery source, the last position inside each opened album and inside each
 * source's top level, in static lists shared by every provider instance. These lists are persisted
 * in AppPreferences as Base64-encoded serialized Album objects. setOperatedPosition loads stored
 * data through getLatestAlums before recording, getLastPosition reads only what is in memory, and
 * saveAllSelectedAlbumsToPersitData writes both lists back and empties them so the next read
 * reloads. The most recently opened album is tracked separately under the LatestAlbum key, and the
 * remaining IGalleryProvider methods are inert defaults.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.util.Base64;

import com.zalrolix.fplib.tools.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BaseGalleryProvider implements IGalleryProvider
{
    //two lists, both persisted: mSelectedAlbums records the last opened position in each opened album,
    //mRootAlbums records the position in each source's (fake) root album
    public static ArrayList<Album> mSelectedAlbums = new ArrayList<Album>();
    /**
     * Fake root entries, at most one per source since each uses the source title as id; stored
     * under the title plus _root.
     */
    private static List<Album> mRootAlbums = new ArrayList<Album>();
    private final static String FAKE_ROOT_ALBUM_SUFFIX = "_root";

    protected boolean noPNG = false;

    //whether square photos are supported
    protected boolean isSupportSquarePhoto = true;

    public BaseGalleryProvider()
    {
    }

    public boolean isNoPNG()
    {
        return noPNG;
    }

    public void setNoPNG(boolean noPNG)
    {
        this.noPNG = noPNG;
    }

    //-------------------------saved the latest opened position and photo info for each Source------------------------------------------------
    @Override
    public void setOperatedPosition(Album album, Source source, int position)
    {
        // Make sure stored albums are loaded before the in-memory lists are extended.
        getLatestAlums();
        // A null album means the source's top level; the base getRootAlbum returns null, so that
        // case becomes the fake root below, while a real album becomes the latest album.
        if(album==null)
            album = getRootAlbum();
        else
            mLatestAlbum = album;

        //we consider the null album is a fake rootAlbum, the parent album of the root album is: such as: facebook, instagram...
        if(album == null)
        {
            // The fake root keeps the position parameter, and its id is the source title, so
            // repeated calls for one source update a single entry.
            Album rootAlbum = new Album();
            rootAlbum.from = source;
            rootAlbum.latestPosition = position;
            rootAlbum.id = source.getTitle();
            addToListIfNotExist(mRootAlbums, rootAlbum);
            //>>>>>>>>>>>>>>>>> do not save latest album info >>>>>>>>>>>>>>>>>>>>>>
            mLatestAlbum = null;
        }

        // For a real album the position parameter is not applied; the album's own latestPosition
        // is what gets added or copied onto the stored entry.
        if(album != null)
        {
            //the latest opened album is @album
            addToListIfNotExist(mSelectedAlbums, album);
        }
    }

    /**
     * Matches on id ignoring case plus the same source; a match only has its latestPosition
     * overwritten, otherwise the given instance itself is appended. For example, stored {ABC,
     * Facebook, 3} plus incoming {abc, Facebook, 7} leaves one entry at 7. An album with a null id
     * never matches and is always appended.
     */
    private static void addToListIfNotExist(List<Album> list, Album album)
    {
        boolean bExisted = false;
        for (int i = 0; i < list.size(); i++)
        {
            if ((album.id != null) && (album.id.equalsIgnoreCase(list.get(i).id)) && (album.from == list.get(i).from))
            {
                bExisted = true;
                list.get(i).latestPosition = album.latestPosition;
                break;
            }
        }
        if (!bExisted) list.add(album);
    }
    
    @Override
    public ArrayList<Album> getLatestAlums()
    {
        // Lists reload only when empty, so after saveAllSelectedAlbumsToPersitData clears them the
        // next call reads storage again; with nothing stored the load repeats on each call.
        if (mSelectedAlbums == null || mSelectedAlbums.size() == 0)
        {
            _loadSelectedAlbums();
        }
        if(mRootAlbums == null || mRootAlbums.isEmpty())
        {
            _loadRootAlbums();
        }

        return mSelectedAlbums;
    }

    @Override
    public int getLastPosition(Album album, Source source)
    {
        //1> source's root album is opened
        if(album == null)
        {
            // Returns the first fake root recorded for @source; with no match, control skips case
            // 2 and reaches case 3.
            if(mRootAlbums != null)
            {
                for (Album rootAlbum : mRootAlbums)
                {
                    if(rootAlbum==null || (rootAlbum!=null && !rootAlbum.from.equals(source)))continue;
                    return rootAlbum.latestPosition;
                }
            }
        }

        //2> a sub album is opened
        if(album != null && mSelectedAlbums != null)
        {
            for (Album album1 : mSelectedAlbums)
            {
                if(album1==null || album1.id==null)continue;
                if(album1.id.equalsIgnoreCase(album.id) && album1.from!=null && album.from!=null && album1.from.equals(album.from))
                {
                    return album1.latestPosition;
                }
            }
            // A sub album that is not found returns here and never reaches case 3.
            return -1;      //-1 means no position was recorded for @album
        }

        //3> the provider's root album
        if (getRootAlbum() != null && mSelectedAlbums != null)
        {
            // Reached only with a null album and no matching fake root; since the base
            // getRootAlbum returns null, it ends at -1.
            for (Album album1 : mSelectedAlbums)
            {
                if(album1==null || album1.id==null)continue;
                if(album1.id.equalsIgnoreCase(getRootAlbum().id) && album1.from.equals(getRootAlbum().from))
                {
                    return album1.latestPosition;
                }
            }
        }

        return -1;
    }

    /**
     * Only these sources are persisted. Opened albums use the source title plus a running index as
     * key, such as title0 and title1, and the fake root uses the title plus _root; other sources
     * stay in memory only.
     */
    private static Source[] sourceList = { Source.RecentPhotos, Source.Local,Source.FreePrints,
            Source.Facebook, Source.Instagram, Source.Dropbox, Source.Picasa, Source.GoogleDrive,
            Source.OneDrive, Source.SnapFish, Source.DropboxListAll};
    public static void saveAllSelectedAlbumsToPersitData()
    {
        if (mSelectedAlbums != null && mSelectedAlbums.size() != 0)
        {
            // Old keys go first: if three albums of a source were stored at indexes 0 to 2 and two
            // remain, index 2 would otherwise survive and load back. An empty list removes and
            // writes nothing.
            _removeAllSelectedAlbums();
            _saveSelectedAlbums();
            mSelectedAlbums.clear();
        }
        if(mRootAlbums != null && !mRootAlbums.isEmpty())
        {
            _removeAllRootAlbums();
            _saveAllRootAlbums();
            mRootAlbums.clear();
        }
    }
    
    public static void _removeAllSelectedAlbums()
    {
        for (int i = 0; i < sourceList.length; i++)
        {
            int count = 0;
            boolean ret = AppPreferences.instance().contains(sourceList[i].getTitle() + count);
            // Stops at the first missing index, matching how entries are written without gaps.
            while(ret)
            {
                AppPreferences.instance().remove(sourceList[i].getTitle() + count);
                count++;
                ret = AppPreferences.instance().contains(sourceList[i].getTitle() + count);
            }
        }
    }
    
    private static void _saveSelectedAlbums()
    {
        for (int i = 0; i < sourceList.length; i++)
        {
            int count = 0;
            for(Album album : mSelectedAlbums)
            {
                if(album.from == sourceList[i])
                {
                    // The index restarts at 0 for each source and has no gaps, which the
                    // stop-at-first-missing-key scans rely on.
                    saveAlbumToPersitData(album, sourceList[i].getTitle() + count, sourceList[i]);
                    count++;
                }
            }
        }
    }

    private void _loadSelectedAlbums()
    {
        mSelectedAlbums.clear();
        for (int i = 0; i < sourceList.length; i++)
        {
            int count = 0;
            boolean ret = AppPreferences.instance().contains(sourceList[i].getTitle() + count);
            while(ret)
            {
                Album album = loadAlbumFromPersistData(sourceList[i].getTitle() + count);
                // An entry that fails to deserialize is skipped, but the scan still moves to the
                // next index.
                if(album != null)
                {
                    mSelectedAlbums.add(album);
                }
                count++;
                ret = AppPreferences.instance().contains(sourceList[i].getTitle() + count);
            }
        }
    }
    
    private static Album mLatestAlbum = null;
    public static final String SAVE_TAG_LATESTALBUM = "LatestAlbum";
    public static void saveAlbumToPersitData(Album album, String tag, Source source)
    {
        // For the LatestAlbum tag a null album becomes a placeholder for @source with a null id
        // and position 0.
        if (SAVE_TAG_LATESTALBUM.equals(tag) && album == null)
        {
            album = new Album();
            album.from = source;
            album.latestPosition = 0;
            album.id = null;
        }
    
        if (SAVE_TAG_LATESTALBUM.equalsIgnoreCase(tag))
        {
            mLatestAlbum = album;
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oo;
        try
        {
            oo = new ObjectOutputStream(bo);
            oo.writeObject(album);
            byte[] content = bo.toByteArray();
            // Base64 without padding, matching the flag used when decoding; any exception is
            // printed and nothing is written.
            String albumStr = Base64.encodeToString(content, Base64.NO_PADDING);
            AppPreferences.instance().putString(tag, albumStr);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public static void removeLastAlbumFromPersitData()
    {
        if(AppPreferences.instance().contains(SAVE_TAG_LATESTALBUM))
        {
            AppPreferences.instance().remove(SAVE_TAG_LATESTALBUM);
        }
        
        mLatestAlbum = null;
    }
    
    public static Album getLatestAlbum()
    {
        // Read lazily; while nothing is stored this stays null and the read repeats on each call.
        if (mLatestAlbum == null)
        {
            mLatestAlbum = loadAlbumFromPersistData(SAVE_TAG_LATESTALBUM);
        }
        
        return mLatestAlbum;
    }
    
    public static void clearLatestSelectInfo()
    {
        try
        {
            // Root album positions are left untouched, in memory and in storage.
            mSelectedAlbums.clear();
            mLatestAlbum = null;
            _removeAllSelectedAlbums();
            AppPreferences.instance().remove(SAVE_TAG_LATESTALBUM);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private static Album loadAlbumFromPersistData(String strKey)
    {
        Album album = null;
        String albumStr = AppPreferences.instance().getString(strKey, "");
        // The empty default marks a missing key, so no decoding is attempted.
        if ("".equals(albumStr))
            return album;
        
        byte[] la = Base64.decode(albumStr.getBytes(), Base64.NO_PADDING);
        ByteArrayInputStream bi = new ByteArrayInputStream(la);
        
        ObjectInputStream oi;
        try
        {
            oi = new ObjectInputStream(bi);
            try
            {
                // Any failure opening the stream or reading the object leaves the result null.
                album = (Album)oi.readObject();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return album;
    }

    //----------------------------------------------------------------------------------------------------------------
    private static void _saveAllRootAlbums()
    {
        for (int i = 0; i < sourceList.length; i++)
        {
            for(Album album : mRootAlbums)
            {
                if(album.from == sourceList[i])
                {
                    // One key per source, so a later entry for the same source would overwrite an
                    // earlier one.
                    saveAlbumToPersitData(album, sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX, sourceList[i]);
                }
            }
        }
    }

    public static void _removeAllRootAlbums()
    {
        for (int i = 0; i < sourceList.length; i++)
        {
            boolean ret = AppPreferences.instance().contains(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
            if(ret)
            {
                AppPreferences.instance().remove(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
            }
        }
    }

    private void _loadRootAlbums()
    {
        // At most one fake root per source is read back.
        mRootAlbums.clear();
        for (int i = 0; i < sourceList.length; i++)
        {
            boolean ret = AppPreferences.instance().contains(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
            if(ret)
            {
                Album album = loadAlbumFromPersistData(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
                if(album != null && album != null)
                {
                    mRootAlbums.add(album);
                }
            }
        }
    }


    //----------------------------------------------------------------------------------------------------------------------------

    public void setSupportSquarePhoto(boolean isSupport)
    {
        isSupportSquarePhoto = isSupport;
    }

    public boolean isSquarePhoto()
    {
        return isSupportSquarePhoto;
    }


    /**
     * From here on the IGalleryProvider methods are inert defaults: not logged in, no login URL,
     * no enumeration and no root album; the null root album routes setOperatedPosition and
     * getLastPosition to the per-source fake roots.
     */
    @Override
    public boolean didLogin()
    {
        return false;
    }
    
    @Override
    public String getLoginURL()
    {
        return null;
    }
    
    @Override
    public void pageFinished(String url)
    {}
    
    @Override
    public boolean enumAlbums()
    {
        return false;
    }
    
    @Override
    public boolean enumAlbumsWithoutNotification()
    {
       return false;
    }
    
    @Override
    public Album getRootAlbum()
    {
        return null;
    }
    
    @Override
    public boolean enumPhotos(Album album, boolean refresh)
    {
        return false;
    }
    
    @Override
    public boolean isEnumeratingPhotos()
    {
        return false;
    }

    @Override
    public void release()
    {

    }
}
