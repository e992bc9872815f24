/*
 * Holds one selected photo's metadata, upload state and face data, and stores it as a JSON file in
 * internal storage. saveToFile writes the fields under fixed keys to a file named from photoBookID
 * and itemID. loadFromFile reads the same keys back, skips any that are null or missing, and then
 * fetches face results from FacePhotoSaver by itemID. The file name depends on both IDs, so they
 * must be set before saving, and setPhotoId saves at once. getItemIDByPhoto derives a hashed
 * itemID from a Photo, so the same photo always maps to the same file name.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;
import android.text.TextUtils;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class PhotoItem implements Serializable
{
    private static final long serialVersionUID = 4590611596963273762L;

    public Source source;
    public String uri;
    public String uriFallBack;
    public String thumbnail;
    public String preview;
    public String guid;

    String cartIdx;
    String photoId;
    String photoBookID;
    String photoBookVersion;
    public long photoLatestModified;
    public int imageWidth;
    public int imageHeight;
    public int orientation;
    public int likesCount;
    public String comment; //photo's comment
    public String location; //photo's location
    public String fileSize;
    public String md5;

    /**
     * A value of -1 means unset: loadFromFile puts clientOrientation back to -1 when client_ori is
     * absent, and loadFromFile and resetFaceInfo use -1 for the eye center when no eye point is
     * known.
     */
    public int clientOrientation = -1;
    public double eyeCenterX = -1;
    public double eyeCenterY = -1;
    /**
     * Saved with the item so that the width/height swap in loadFromFile for books older than 1.4
     * happens only once.
     */
    boolean fixedOrientationIssue;

    public String uploadTime;
    /**
     * Field initializers run in declaration order, so the three timestamps below and
     * selectPhotoTime all start from this same millisecond value.
     */
    public long initTimestamp = System.currentTimeMillis();
    public long timestampCreated = initTimestamp;
    public long timestampForUpload = initTimestamp;
    public long timestampForDownload = initTimestamp;

    public String selectPhotoTime = String.valueOf(initTimestamp);
    protected String albumName;

    /**
     * Only uploadCompleted and timestampForUpload among these upload fields are written by
     * saveToFile; ResetStatus clears all four.
     */
    public float uploadProgress = 0.0f; // 0~1.f is progress value
    public boolean uploadCompleted = false;
    public int uploadAttempts = 0;
    public boolean uploading = false;

    public List<WDFace> faces;
    public WDFace totalFace;

    /**
     * Strings start empty rather than null because saveToFile calls cartIdx.length(), which needs
     * a non-null cartIdx; photoBookVersion stays null here.
     */
    public PhotoItem() {
        super();
        cartIdx = "";
        photoId = "";
        photoBookID = "";
        uri = "";
        uriFallBack = null;
        preview = "";
        thumbnail = "";
        source = Source.Local;
        // TODO: refactor width with src.width and src.height

        imageWidth = 0;
        imageHeight = 0;
        orientation = 0;
        fileSize = null;
        md5 = null;
    }

    public void ResetStatus()
    {
        uploadProgress = 0.0f;
        uploadCompleted = false;
        uploadAttempts = 0;
        uploading = false;
    }

    /**
     * Ties the item to a book so getMyStoreFileName can build its file name; uriFallBack keeps its
     * field default of null.
     */
    public PhotoItem(String photoBookVersion, String photoBookID) {
        super();
        cartIdx = "";
        photoId = "";
        this.photoBookID = photoBookID;
        this.photoBookVersion = photoBookVersion;
        uri = "";
        preview = "";
        thumbnail = "";
        source = Source.Local;

        imageWidth = 0;
        imageHeight = 0;
        orientation = 0;
        fileSize = null;
        md5 = null;
    }

    /**
     * Replaces a null source with Local on first read, so isSocialPhoto never sees null.
     */
    public Source getSource() {
        if (source == null)
            // old version, init code didn't set source
            source = Source.Local;
        return source;
    }

    public String getPhotoBookID() {
        return photoBookID;
    }

    public void setPhotoBookID(String bookID) {
        photoBookID = bookID;
    }

    public String itemID;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public void setWidthHeight(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    private static float squareTolerance = 0.1f;
    /**
     * The ratio must be within 10% of 1: for example 1050x1000 gives 1.05 and counts as square,
     * while 1200x1000 gives 1.2 and does not. A zero height returns false before the division.
     */
    public boolean isSquare() {
        if (imageHeight == 0)
            return false;

        float ratio = (imageWidth / (float)imageHeight);
        return ratio >= (1.f - squareTolerance)
                && ratio <= (1.f + squareTolerance);
    }

    public String getUri() {
        return uri;
    }

    public String getUriFallBack() {
        return uriFallBack;
    }

    public void setUri(String uri, String uriFallBack) {
        this.uri = uri;
    }

    public void setUriFallBack(String uriFallBack) {
        this.uriFallBack = uriFallBack;
    }

    public String getPreview() {
        return preview;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCartIdx() {
        return cartIdx;
    }

    public void setCartIdx(String cartIndex) {
        cartIdx = cartIndex;
    }

    public String getPhotoId() {
        return photoId;
    }

    /**
     * Persists straight away inside a lock on this item, so photoId must be set after itemID and
     * photoBookID. A failed save is only logged.
     */
    public void setPhotoId(String userPhotoID) {
        photoId = userPhotoID;
        synchronized (this) {
            if (!saveToFile())
                PhotoBookLogger.error("can't create cart item cache file with carititem:" + uri);
        }
    }

    public void setAlbumName(String value) {
        albumName = value;
    }

    public boolean isUploadCompleted() {
        // An item counts as uploaded only when it also has an upload time, which is the same rule
        // loadFromFile applies.
        return uploadCompleted && uploadTime != null;
    }

    public boolean loadFromFile(String path) {
        return loadFromFile(path, false);
    }
    /**
     * With isPath true, path is read as a full file path. Otherwise it is a file name in app
     * internal storage, as written by saveToFile. The method returns false when no JSON is found
     * or when any field read throws. Fields assigned before the exception keep their new values.
     */
    public boolean loadFromFile(String path, boolean isPath) {
        JSONObject json = null;
        if (isPath)
            json = JsonFileReader.getJSONFormFile(path);
        else
            json = JsonFileReader.getJSONFormInternalStorage(PurpleRainApp.getLastInstance(), path);

        if (json == null)
            return false;

        try {
            if (!json.isNull("itemID"))
                itemID = json.getString("itemID");
            if (!json.isNull("AlbumName"))
                albumName = json.getString("AlbumName");
            if (!json.isNull("CartIdx"))
                cartIdx = json.getString("CartIdx");
            if (!json.isNull("itemUploadTime"))
                uploadTime = json.getString("itemUploadTime");
            if (!json.isNull("selectPhotoTime"))
                selectPhotoTime = json.getString("selectPhotoTime");
            // Timestamps are parsed with Long.valueOf, so a non-numeric value throws and the whole
            // load returns false.
            if (!json.isNull("timestampForDownload"))
                timestampForDownload = Long.valueOf(json.getString("timestampForDownload"));
            if (!json.isNull("timestampCreated"))
                timestampCreated = Long.valueOf(json.getString("timestampCreated"));
            if (!json.isNull("file_size"))
                fileSize = json.optString("file_size");
            if (!json.isNull("md5"))
                md5 = json.optString("md5");
            if (!json.isNull("itemstampPhotoLatestModified"))
                photoLatestModified = Long.valueOf(json.getString("itemstampPhotoLatestModified"));
            // This depends on itemUploadTime having been read above: a stored true flag is dropped
            // when no upload time was loaded.
            if (!json.isNull("uploadCompleted")) {
                if (uploadTime == null)
                    uploadCompleted = false;
                else
                    uploadCompleted = Boolean.valueOf(json.getString("uploadCompleted"));
            }
            if (!json.isNull("guid"))
                guid = json.optString("guid");

            // Source.valueOf throws on a name that is not in the enum, which ends the load with
            // false.
            if (!json.isNull("kCartPhotoSource"))
                source = com.zalrolix.fplib.workflow.selectphoto.common.Source.valueOf(json.getString("kCartPhotoSource"));
            if (!json.isNull("uri"))
                uri = json.getString("uri");
            if (!json.isNull("uriFallBack"))
                uriFallBack = json.getString("uriFallBack");
            if (!json.isNull("preview"))
                preview = json.getString("preview");
            if (!json.isNull("thumbnail"))
                thumbnail = json.getString("thumbnail");
            if (!json.isNull("orientation"))
                orientation = json.getInt("orientation");
            if (!json.isNull("client_ori"))
                clientOrientation = json.getInt("client_ori");
            else clientOrientation = -1;

            // json store old version image size which is not convinced, because is doesn't consider orientation.
            fixedOrientationIssue = json.optBoolean("fixedOrientationIssue", false);
            // Both sizes must be present, and orientation must already have been read above. The
            // version compared here is the field's current value, from the constructor or an
            // earlier load, because photobookversion is read further down.
            if (!json.isNull("imageWidth") && !json.isNull("imageHeight")) {
                int tmpImageWidth = json.getInt("imageWidth");
                int tmpImageHeight = json.getInt("imageHeight");
                if (AppUtils.compareBookVersion(photoBookVersion, "1.4") < 0 && !fixedOrientationIssue) {
                    // For example, a stored 4000x3000 with orientation 90 becomes 3000x4000.
                    // Setting the flag means the next saveToFile records it, so later loads keep
                    // the sizes as stored.
                    if (orientation == 90 || orientation == 270) { // this pictures are upload server as rotated, so it need swap this value.
                        this.imageWidth = tmpImageHeight;
                        this.imageHeight = tmpImageWidth;
                    } else {
                        this.imageWidth = tmpImageWidth;
                        this.imageHeight = tmpImageHeight;
                    }
                    fixedOrientationIssue = true;
                } else {
                    setWidthHeight(tmpImageWidth, tmpImageHeight);
                }
            }
            if (!json.isNull("photoid"))
                photoId = json.getString("photoid");

            // photoId and uri may be saved in different json columns; fall back to uri when photoId is empty.
            if (TextUtils.isEmpty(photoId) && !TextUtils.isEmpty(uri))
                photoId = uri;
            // A stored book ID overwrites the one given to the constructor, which changes the name
            // getMyStoreFileName returns afterwards.
            if (!json.isNull("photobookid"))
                photoBookID = json.getString("photobookid");
            if (!json.isNull("photobookversion"))
                photoBookVersion = json.getString("photobookversion");

            if(!json.isNull("comment"))
                comment = json.optString("comment");

            if(!json.isNull("likesCount"))
                likesCount = json.optInt("likesCount");

            if(!json.isNull("location"))
                location = json.optString("location");

            // Face info
            WDFaceResult result = FacePhotoSaver.getInstance().getFaceFromDB(itemID);
            // When the database has no result for this itemID, the face fields keep their current
            // values.
            if (result != null)
            {
                PointF eyePoint = result.getEyeCenter();
                List<WDFace> faces = result.getAllFaces();
                WDFace totalFace = result.getTotalFace();

                if (eyePoint != null)
                {
                    eyeCenterX = eyePoint.x;
                    eyeCenterY = eyePoint.y;
                }
                else
                {
                    eyeCenterX = -1;
                    eyeCenterY = -1;
                }

                this.faces = faces;
                this.totalFace = totalFace;
            }

            return true;
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }
        return false;
    }

    /**
     * Clears the face data in memory and deletes the stored record for this itemID, so
     * hasEyePosition returns false afterwards.
     */
    public void resetFaceInfo()
    {
        eyeCenterX = -1;
        eyeCenterY = -1;
        faces = null;
        totalFace = null;
        DBManager.getInstance().deleteUniquePhotoItem(itemID);
    }

    /**
     * In org.json, put with a null value removes the key, so null fields such as uploadTime are
     * left out of the file and loadFromFile's isNull checks skip them. CartIdx is written only
     * when it has at least two characters. The method returns false if any step throws or the
     * write fails.
     */
    public boolean saveToFile() {
        boolean result = false;
        try {
            JSONObject memberDict = new JSONObject();
            memberDict.put("itemID", itemID);
            memberDict.put("AlbumName", albumName);
            if (cartIdx.length() > 1)
                memberDict.put("CartIdx", cartIdx);
            memberDict.put("itemUploadTime", uploadTime);
            memberDict.put("selectPhotoTime", selectPhotoTime);
            memberDict.put("timestampCreated", timestampCreated);
            if(fileSize != null)
                memberDict.put("file_size", fileSize);

            if(md5 != null)
                memberDict.put("md5", md5);

            memberDict.put("itemstampPhotoLatestModified", photoLatestModified);

            // Stored as strings; loadFromFile reads timestampForDownload back through
            // Long.valueOf.
            memberDict.put("timestampForUpload", String.valueOf(timestampForUpload));
            memberDict.put("timestampForDownload", String.valueOf(timestampForDownload));
            memberDict.put("uploadCompleted", String.valueOf(uploadCompleted));
            // A null source is saved as Local, which matches getSource.
            if(source != null)
                memberDict.put("kCartPhotoSource", source.name());
            else memberDict.put("kCartPhotoSource",Source.Local.name());
            memberDict.put("uri", uri);
            memberDict.put("uriFallBack", uriFallBack);
            memberDict.put("preview", preview);
            memberDict.put("thumbnail", thumbnail);
            memberDict.put("imageWidth", imageWidth);
            memberDict.put("imageHeight", imageHeight);
            memberDict.put("orientation", orientation);
            memberDict.put("client_ori", clientOrientation);
            memberDict.put("photoid", photoId);
            memberDict.put("comment",comment);
            memberDict.put("likesCount", likesCount);
            memberDict.put("location", location);
            memberDict.put("fixedOrientationIssue", fixedOrientationIssue);
            if (!TextUtils.isEmpty(photoBookID))
                memberDict.put("photobookid", photoBookID);
            if (!TextUtils.isEmpty(photoBookVersion))
                memberDict.put("photobookversion", photoBookVersion);
            if (!TextUtils.isEmpty(guid))
                memberDict.put("guid", guid);
            // Uses the same name that loadFromFile expects when isPath is false.
            result = JsonFileReader.saveJSONToInternalStorage(PurpleRainApp.getLastInstance(), getMyStoreFileName(), memberDict);
        } catch (Exception je) {
            PhotoBookLogger.sendExceptionToGA(je);
        }
        return result;
    }

    public String getMyStoreFileName() {
        return getPhotoItemFileName(photoBookID, itemID);
    }

    public static String getPhotoItemFileName(String photoBookID, String itemID) {
        // For example, book "b1" and item "abc" give "photoitem_b1_abc"; a null ID is formatted as
        // the text "null".
        return String.format("photoitem_%s_%s", photoBookID, itemID);
    }

    public boolean isSocialPhoto() {
        return (getSource().isSocial());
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

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }

    // need photoid. If Dropbox, set FileListReturnValue.lowResPath as path in Photo
    public static String getItemIDByPhoto(Photo photo) {
        // A null photo yields a null itemID.
        if (photo == null) {
            return null;
        }

        // IDs with this prefix are returned unhashed.
        if (photo.id != null && photo.id.startsWith("FREEPRINTS")) {
            return photo.id;
        }

        // Dropbox sources use lowResPath in place of path.
        String path = photo.from == Source.Dropbox || photo.from == Source.DropboxListAll ? photo.lowResPath : photo.path;
        // Cloud sources with a non-empty id are keyed by that id; every other photo is keyed by
        // its path. The key is then hashed.
        String photoID = !TextUtils.isEmpty(photo.id)
                && (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll
                    || photo.from == Source.GoogleDrive || photo.from == Source.FreePrints)
                ? photo.id
                : path;
        return HashUtils.getStringHash(photoID);
    }

    public boolean hasEyePosition() {
        // Tests totalFace, not the eye coordinates, so an item with eye values but no totalFace
        // reports false.
        return totalFace != null;
    }

    public WDFace getTotalFace() {
        return totalFace;
    }

    public void setTotalFace(WDFace totalFace) {
        this.totalFace = totalFace;
    }
}
