/*
 * Backs a RecyclerView grid that shows albums first and then photos for one photo source. Each
 * adapter position maps to mAlbumList or to mPhotoList by subtracting the album count.
 * getItemViewType picks a cell kind from the source and the row's data, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder sizes the holder from mImageWidth
 * and mImageHeight before binding the entry. AddPhoto and AddAlbum append an entry unless a
 * matching one already exists, then notify the view. setupImageSize feeds the cell size that
 * photo, album and date-title cells are all sized from.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class PhotoAlbumRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PhotoAlbumRecycleViewAdapter.class.getSimpleName();

    public static final int ITEM_TYPE_LOCAL_PHOTO = 0;
    public static final int ITEM_TYPE_LOCAL_ALBUM = 1;
    public static final int ITEM_TYPE_ONLINE_PHOTO = 2;
    public static final int ITEM_TYPE_ONLEIN_ALBUM = 3;
    public static final int ITEM_TYPE_FACEBOOK_ALBUM = 4;
    public static final int ITEM_TYPE_DATE_TITLE = 5;

    /**
     * Passed to the photo and date-title holders; album holders do not receive it.
     */
    SelectPhotoMainFragment parentActivity;
    Source mSource;
    ArrayList<Album> mAlbumList = new ArrayList<Album>();
    ArrayList<Photo> mPhotoList = new ArrayList<Photo>();
    ArrayList<Photo> FastScrollerList = new ArrayList<Photo>();

    /**
     * Cell size in pixels, set only through setupImageSize; until then holders are set up with
     * zero.
     */
    public int mImageWidth = 0;
    int mImageHeight = 0;

    //Constructor
    public PhotoAlbumRecycleViewAdapter(SelectPhotoMainFragment _parentActivity, Source source){
        parentActivity = _parentActivity;
        mSource = source;
    }

    public ArrayList<Photo> getmPhotoList(){
        return mPhotoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        Logger.d(TAG, "onCreateViewHolder viewType:" + viewType);

        RecyclerView.ViewHolder holder = null;
        switch (viewType){
        case ITEM_TYPE_LOCAL_PHOTO: {
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_photo_cell,
                    parent, false);
            holder = new LocalPhotoViewHolder(view, parentActivity);
        }
        break;
        case ITEM_TYPE_ONLINE_PHOTO: {
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_photo_cell,
                    parent, false);
            holder = new OnlinePhotoViewHolder(view, parentActivity);
        }
        break;
        case ITEM_TYPE_DATE_TITLE: {
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_datetitle_cell,
                    parent, false);
            holder = new DateTitleViewHolder(view, false, parentActivity);
        }
        break;
        case ITEM_TYPE_LOCAL_ALBUM:{
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_album_cell,
                    parent, false);
            holder = new AlbumViewHolder(view, true);
        }
        break;
        case ITEM_TYPE_ONLEIN_ALBUM:{
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_album_cell,
                    parent, false);
            // The inflated params are cast to GridLayoutManager's LayoutParams, so the list needs
            // a GridLayoutManager. The cell spans the full width and is half an image tall plus
            // 5dp; for example, mImageHeight 300 gives 150 pixels plus 5dp converted to pixels.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) lp;
            params.width = GridLayoutManager.LayoutParams.MATCH_PARENT;
            params.height = mImageHeight / 2 + CommonUtils.dipToPixels(LibManager.getInstance().getContext(), 5.0F);
            view.setLayoutParams(params);
            holder = new DriveAlbumViewHolder(view, false);
        }
        break;
        case ITEM_TYPE_FACEBOOK_ALBUM:{
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_album_cell,
                    parent, false);
            holder = new FacebookAlbumViewHolder(view, false);
        }
        break;
            // Any other view type, including -1, falls back to a local photo cell.
            default:
            View view = LayoutInflater.from(context).inflate(ResourceIds.Layout.fplib_layout_photo_cell,
                    parent, false);
            holder = new LocalPhotoViewHolder(view, parentActivity);
            break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        // Holders are told apart by class. Photo and date-title rows index mPhotoList after
        // subtracting the album count, because albums fill the first positions; for example, with
        // 3 albums, position 5 binds mPhotoList[2].
        if (holder instanceof LocalPhotoViewHolder){
            Logger.d(TAG, "onBindViewHolder at position: " + position);
            LocalPhotoViewHolder tmpholder = (LocalPhotoViewHolder)holder;
            tmpholder.setupImageSize(mImageWidth, mImageHeight);
            Photo _photo = mPhotoList.get(position - mAlbumList.size());
            tmpholder.BinderCustomViewHolder(_photo);
        //OneDrive, Ins, Facebook,...
        } else if (holder instanceof OnlinePhotoViewHolder) {
            OnlinePhotoViewHolder tmpHolder = (OnlinePhotoViewHolder)holder;
            tmpHolder.setupImageSize(mImageWidth, mImageHeight);
            Photo _photo = mPhotoList.get(position - mAlbumList.size());
            tmpHolder.BinderCustomViewHolder(_photo);
        //Dropbox Album List
        } else if (holder instanceof DriveAlbumViewHolder){
            DriveAlbumViewHolder tmpHolder = (DriveAlbumViewHolder)holder;
            // Drive album cells use half the photo cell size in both directions.
            tmpHolder.setupImageSize(mImageWidth/2, mImageHeight/2);
            Album _album = mAlbumList.get(position);
            tmpHolder.BinderCustomViewHolder(_album);
        }
        else if ((holder instanceof AlbumViewHolder) || (holder instanceof FacebookAlbumViewHolder)) {
            AlbumViewHolder tmpHolder = (AlbumViewHolder) holder;
            // In V2 mode, album cells are drawn at half the photo cell size.
            if(LibManager.getInstance().isSelectPhotoV2Mode()){
                tmpHolder.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            }else {
                tmpHolder.setupImageSize(mImageWidth, mImageHeight);
            }
            Album _album = mAlbumList.get(position);
            tmpHolder.BinderCustomViewHolder(_album);
        }else if (holder instanceof DateTitleViewHolder){
            DateTitleViewHolder tmpHolder = (DateTitleViewHolder)holder;
            tmpHolder.setupImageSize(mImageWidth/2, mImageHeight/2);
            Photo photo = mPhotoList.get(position - mAlbumList.size());
            tmpHolder.BinderCustomViewHolder(photo);
        }
    }

    @Override
    public int getItemCount() {
        // Albums and photos share one position range, albums first. Date-title entries live in
        // mPhotoList, so they count as rows too.
        return mAlbumList.size() + mPhotoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int result = -1;
        // For Local and Picasa, a date title is checked against mPhotoList at the position minus
        // the album count, so album positions never match. The check happens before any album check.
        if ((mSource == Source.Local || mSource == Source.Picasa) && position >= mAlbumList.size() && position - mAlbumList.size() < mPhotoList.size() && mPhotoList.get(position - mAlbumList.size()).isDateTile){
            result = ITEM_TYPE_DATE_TITLE;
        }
        else if (mSource == Source.Dropbox || mSource == Source.DropboxListAll){
            if (position < mAlbumList.size()){
                if (mSource == Source.Local || mSource == Source.Picasa || mSource == Source.SnapFish || mSource == Source.FreePrints){
                    result = ITEM_TYPE_LOCAL_ALBUM;
                }
                else{
                    result = ITEM_TYPE_ONLEIN_ALBUM;
                }
            }
            else{
                int photoIndex = position - mAlbumList.size();
                if (photoIndex < mPhotoList.size() && mPhotoList.get(photoIndex).isDateTile){
                    result = ITEM_TYPE_DATE_TITLE;
                }
                else{
                    result = (mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO);
                }
            }
        }
        else{
            // Other sources get no date-title rows. Facebook albums get their own type, and photos
            // count as local only for Source.Local.
            if (position < mAlbumList.size()){
                if (mSource == Source.Facebook){
                    result = ITEM_TYPE_FACEBOOK_ALBUM;
                }
                else if (mSource == Source.Local || mSource == Source.Picasa || mSource == Source.SnapFish || mSource == Source.FreePrints){
                    result = ITEM_TYPE_LOCAL_ALBUM;
                }
                else{
                    result = ITEM_TYPE_ONLEIN_ALBUM;
                }
            }
            else{
                result = (mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO);
            }
        }
        return result;
    }

    private Comparator<Photo> TimeStampComparator = new Comparator<Photo>(){
        public int compare(Photo p1, Photo p2){
            if(p1.timestamp > p2.timestamp)
                return -1;
            else if(p1.timestamp == p2.timestamp){

                if(p1.isDateTile == true && p2.isDateTile == false)
                    return -1;
                else if(p1.isDateTile == false && p2.isDateTile == true)
                    return 1;
                else
                    return 0;
            }
            else
                return 1;
        }
    };

    /**
     * Duplicates are matched by id and source, with Picasa ids compared ignoring case. On a match,
     * i holds that entry's index in mPhotoList.
     */
    public void AddPhoto(Photo photo){
        int i=0;
        boolean bExists=false;
        if (photo.from == Source.Picasa){
            for (Photo ph : mPhotoList){
                if (ph.id.compareToIgnoreCase(photo.id) == 0 && ph.from == photo.from){
                    bExists=true;
                    break;
                }
                i++;
            }
        }
        else{
            for (Photo ph : mPhotoList){
                if (ph.id.compareTo(photo.id) == 0 && ph.from == photo.from){
                    bExists=true;
                    break;
                }
                i++;
            }
        }
        if (bExists ==false) {
            // New photos go to the end without sorting, and the whole list is refreshed.
            mPhotoList.add(mPhotoList.size(), photo);
            this.notifyDataSetChanged();
        }
        else{
            // A duplicate is not replaced; only its row is redrawn, using its mPhotoList index.
            this.notifyItemChanged(i);
        }
    }

    /**
     * An album is a duplicate when id, source and path all match, with id and path compared
     * ignoring case. A duplicate causes no change and no notify.
     */
    public void AddAlbum(Album album){
        boolean bExists = false;
        for (final Album al : mAlbumList){
            if (al.id.compareToIgnoreCase(album.id) == 0 && al.from == album.from && al.path.compareToIgnoreCase(album.path) == 0){
                bExists = true;
                break;
            }
        }
        if (bExists==false) {
            mAlbumList.add(mAlbumList.size(), album);

            // Only Local and Dropbox album lists are re-sorted after each insert.
            if(mSource == Source.Local || mSource == Source.Dropbox) {
                //do sort
                Collections.sort(mAlbumList, new Comparator<Album>() {
                    @Override
                    public int compare(Album a1, Album a2) {
                        // Google auto-backup albums come first, albums with empty names go last,
                        // and the rest are ordered by their sort key in upper case.
                        if (a1.isAutoBackupOfGoogle && !a2.isAutoBackupOfGoogle) {
                            return -1;
                        } else if (!a1.isAutoBackupOfGoogle && a2.isAutoBackupOfGoogle) {
                            return 1;
                        }

                        if (TextUtils.isEmpty(a1.name)) {
                            return 1;
                        }
                        if (TextUtils.isEmpty(a2.name)) {
                            return -1;
                        }

                        // Sort keys are built on first use by setAlbumSortName and then cached on
                        // the album.
                        String n1 = a1.sortName;
                        if(TextUtils.isEmpty(a1.sortName)) {
                            n1 = setAlbumSortName(a1);
                        }

                        String n2 = a2.sortName;
                        if(TextUtils.isEmpty(a2.sortName)) {
                            n2 = setAlbumSortName(a2);
                        }
                        return n1.toUpperCase().compareTo(n2.toUpperCase());
                    }
                });
            }

            this.notifyDataSetChanged();
        }
    }

    // Shifts digits to characters after letters so numbered names sort behind plain ones
    private String setAlbumSortName(Album a){
        // Each digit is raised by 82, so '0' (48) becomes code 130 and '9' (57) becomes code 139.
        // For example, "Trip 2" keys as "Trip " followed by code 132. The key is stored in
        // sortName for later comparisons.
        String s = a.name;
        for(int i=0;i<10;i++){
            char c = ("" + i).charAt(0);
            s = s.replace("" + i,  "" + (char)(c+82) );
        }
        a.sortName = s;
        return s;
    }


    public void setupImageSize(int width, int height){
        // Redraws only when the size actually changes.
        if (mImageWidth != width || mImageHeight != height){
            mImageWidth = width;
            mImageHeight = height;
            this.notifyDataSetChanged();
        }
    }

    public void clear(){
        if (mAlbumList != null)
            mAlbumList.clear();
        if (mPhotoList != null)
            mPhotoList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Maps an adapter position to its entry. Album positions return the Album itself, which the
     * return type shows is a Photo; negative positions or positions past the end give null.
     */
    public Photo getItem(int index){
        //invalid index condition
        if (index < 0){
            return null;
        }
        //In Album condition
        else if (index >= 0 && index < mAlbumList.size()){
            return mAlbumList.get(index);
        }
        //In Photo condition
        else{
            int pIndex = index - mAlbumList.size();
            if (pIndex >= 0 && pIndex < mPhotoList.size()){
                return mPhotoList.get(pIndex);
            }
        }

        return null;
    }

    public int getAlbumCount(){
        if (mAlbumList != null)
            return mAlbumList.size();
        else
            return 0;
    }

    public int getPhotoCount(){
        if (mPhotoList != null)
            return mPhotoList.size();
        else
            return 0;
    }

    /**
     * Redraws the first photo whose id matches ignoring case, passing its mPhotoList index to
     * notifyItemChanged. Entries with empty ids are skipped.
     */
    public void invalidateDateTitle(String photoID){
        for (int i=0; i<mPhotoList.size(); i++){
            Photo p = mPhotoList.get(i);
            if (!TextUtils.isEmpty(p.id) && p.id.equalsIgnoreCase(photoID)){
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Returns the adapter position, meaning album count plus list index, of the first photo with
     * the same id ignoring case, or -1 if there is none.
     */
    public int getPositionFromPhoto(Photo photo){
        int result = -1;
        for (int i=0; i<getPhotoCount(); i++){
            Photo p = mPhotoList.get(i);
            if (p.id.equalsIgnoreCase(photo.id)){
                result = getAlbumCount() + i;
                break;
            }
        }
        return result;
    }
}
