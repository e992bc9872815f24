/*
 * Keeps a photo-print cart as a Vector of CartItem photos, each with per-size print counts,
 * finishes and crop/filter metadata. Each item is saved as its own JSON file in a directory named
 * by the cart GUID, and toJSONFilePath gathers the whole cart into a gzipped submit JSON.
 * CartHolder lazily builds at most one cart per CartType, and getInstance returns the one for
 * CartHolder.currentType, so many CartItem setters save through that shared instance. The GUID
 * lives in secure preferences per cart type; refreshCartGUID starts a new one and resets the
 * address, overlay and analytics state stored with it. Items come from photo selection, cached
 * item JSON, a reorder JSON or a Parcel, and copyOrder and reOrder rebuild the cart under a fresh
 * GUID.
 */
package com.alnoro.freeprints;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.edit.FrameFitPhotoEditHelper;
import com.alnoro.freeprints.workflow.pages.home.CartLoader;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.gcm.CampaignSource;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.DBManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayLogger;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellSkuManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PrintCart extends BaseCart {
	
	public static String CART_ITEMS_PATH 			= "/CartItems/";
	/**
	 * Per-size JSON objects hold their print quantity under "count"; parseSizeJson reads it and
	 * exportJSONObject and toJSONFilePath write it as a literal.
	 */
	public static String KEY_COUNT			= "count";
	public static String KEY_QUANTITY			= "count";
	public static String KEY_MCOUNT			= "mcount";
	
	
    /**
     * The only two finish values stored in sizeFinishMap; setFinish maps any input that is not
     * MATTE (ignoring case) to GLOSSY.
     */
    public static String FINISH_MATTE 		= "MATTE";
    public static String FINISH_GLOSSY 		= "GLOSSY";
    
    public static String KEY_SQUARE_PHOTO_HAS_PROMPT	= "square_photo_has_prompt";
    public static String KEY_SQUARE_NEED_UPGRADE	= "squre_need_upgrade";
    
    /**
     * Filled on the first getSupportedSizes call; the first entry is the size every newly added
     * photo starts with, at quantity 1.
     */
    public static List<String> supportedSizes = null;
    /**
     * Static, so it is shared by all three cart types; when true getFinish answers MATTE for every
     * size, and refreshCartGUID sets it back to false.
     */
    public static boolean forceMatteFinish = false;
    // For add-to-cart upselling.
    public static String KEY_REF_CART_IDS     = "refCartIDs";
    /**
     * Item key in the submit JSON written by toJSONFilePath; the item cache JSON uses "CartIdx"
     * instead, so the two formats differ here.
     */
    public static String KEY_CART_IDX     	= "cartIdx";
    
    public static String KEY_FORCE_FP_PHOTO_FILL = "force_fp_photo_fill";
    public static String KEY_FACE_DETECTION_ON = "fp_facedetection_on";
    /**
     * Secure-preference flag set by setCopyOrderStartInfo at the start of copyOrder and reOrder,
     * and read and removed by ExistCopyOrderInfo and ClearCopyOrderInfo.
     */
    public static String KEY_COPY_ORDER_STORED = "CopyOrder_stored";
    
    
    public static String CART_FORMAT_VERSION = "4.0";

	
	/**
	 * Asks SizeTypeController for the list once and returns the cached list afterwards, so later
	 * changes in the controller are not seen here.
	 */
	public static List<String> getSupportedSizes(){
    	if(supportedSizes == null){
    		supportedSizes = SizeTypeController.sharedController().getSupportedSizeTypes();
    	}
    	return supportedSizes;
    }
    
    /**
     * Holds the upload state of one cart photo; a CartItem keeps it as selectedPhoto, and the JSON
     * constructor and exportJSONObject carry its fields under keys such as itemUploadCartID,
     * itemUploadTime and uploadCompleted. uploadCartId records the GUID of the cart the upload was
     * made for, and isUploadCompleted uses it to drop uploads that belong to another cart. The
     * thumbnail is held through a SoftReference, so the bitmap can be reclaimed under memory
     * pressure.
     */
    static public class ItemUploadInfo implements Serializable {
        private static final long serialVersionUID = 4590611596963273762L;
        public String  uploadCartId ;
        public String itemUploadTime;
        public long createTime;
        public long       uploadTimestamp;
        public long       downloadTimestamp;
        public String selectPhotoTime;
        public float   progress = 0;
        public boolean uploadCompleted = false;
        public Source   source;
        public int   retryCount = 0 ;        
        //Start upload for this photo in this submit?       
        public boolean  uploadStarted = false;
        
        private SoftReference<Bitmap> thumbnailRef = null;
        
        public ItemUploadInfo(){
        	// All three timestamps and selectPhotoTime start from the same instant; an empty
        	// uploadCartId means the upload is not tied to any cart yet.
        	long now = System.currentTimeMillis();
        	createTime = now;
        	uploadTimestamp = now;
        	downloadTimestamp = now;
        	selectPhotoTime = String.valueOf(now);
        	uploadCartId = "";
        }
        
                
        /**
         * Clears only progress, retry and completion data; source and the timestamps survive, so a
         * reset photo keeps its origin.
         */
        public void ResetStatus(){
        	this.progress = 0 ;
        	this.uploadCompleted = false ;
        	this.retryCount = 0 ;        
        	this.uploadStarted = false ;
        	itemUploadTime = null;
        	uploadCartId = "" ;
        }
        
       
        
        // Resets the status when the upload belongs to another cart and the item was not copied.
        public boolean isUploadCompleted(CartItem  cartItem ){
        	// Example: uploadCartId "A" while the default cart's GUID is "B", and the item has an
        	// empty cart index, so the status is reset and the result is false; an item carrying a
        	// cart index from copyOrder keeps its status.
        	if(!TextUtils.isEmpty(uploadCartId)   && !uploadCartId.equalsIgnoreCase(PrintCart.getInstance().getGuid())){
        		if(TextUtils.isEmpty(cartItem.getCartIdx()))
        			ResetStatus();
        	}
				
        	// Completion needs both the flag and a non-empty upload time, so an item restored with
        	// uploadCompleted true but no itemUploadTime still reports false.
        	return uploadCompleted &&  !TextUtils.isEmpty(itemUploadTime) ;
        }
        
    }

	// CartItem class for each photo in cart	
	public static class CartItem extends PhotoItem{
		/**
		 * Size key to print count; a size set to 0 stays in the map and shows up in getSizeList,
		 * but hasSize treats it as absent and the submit JSON skips it.
		 */
		private HashMap<String, Integer> quantities = new HashMap<String, Integer>();
		
		/**
		 * Size key to MATTE or GLOSSY; getFinish fills missing entries as it reads, and
		 * setQuantity overwrites the entry on every call.
		 */
		private HashMap<String, String> sizeFinishMap = new HashMap<String, String>();
        /**
         * Per-size crop, zoom, rotation and filter data; setEditInfo also rewrites the item's
         * cache file, while setEditInfoNoSave, used by the parsers, does not.
         */
        private HashMap<String, PhotoEditHelperBase.ImageMeta>        editInfoMap  = new HashMap<String, PhotoEditHelperBase.ImageMeta>();
		/**
		 * Only ever set to true here, once a size's count reaches the setQuantity threshold;
		 * resetAlertShownMap is the way to re-arm it.
		 */
		private HashMap<String, Boolean> alertShownMap = new HashMap<String, Boolean>();
		/**
		 * Upsell SKU to quantity; copyOrder empties it through clearFrameUpsellList and
		 * clearGiftBox removes the gift-box SKU.
		 */
		private HashMap<String,Integer> frameUpsellQuantities = new HashMap<String, Integer>();
		private HashMap<String, PhotoEditHelperBase.ImageMeta>        frameUpsellEditInfo  = new HashMap<String, PhotoEditHelperBase.ImageMeta>();
		/**
		 * Read from the item JSON or the Parcel; copyOrder deletes items with this flag instead of
		 * copying them.
		 */
		private boolean isJustForUpsell = false;
        private String  photoIdText;
        private String  itemName;
		private String finish;
		private String lastSelectSize;
		private int force4x6Paid;
		/**
		 * Number of free prints this item uses; getRemainFreeQuartity sums it over the cart, and
		 * addPhoto sets it to 1 or 0.
		 */
		private int useQuantityRecord;
		/**
		 * Assigned by addPhoto, addFreePrintsPhoto, the JSON constructor and
		 * addCartItemFromJsonReorder; the no-arg and Parcel constructors leave it null.
		 */
		private ItemUploadInfo   selectedPhoto;
        
        /**
         * Empty for ordinary items; copyOrder stamps it with an "R<n>" index, and
         * isUploadCompleted keeps the upload state of items that have one.
         */
        private String   cartIdx2; // Used in Copy Order.
        
		private long photoLastModified = System.currentTimeMillis();
        private Source source2 ;
        private String    imageSize;
		private String    imageCheckSum;
		private long createdTime ;
		
		
		/**
		 * A width-to-height ratio within 0.9 to 1.1 counts as square in isSquare.
		 */
		private static float SQUARE_TOLERANCE = 0.1f;
		
		
		public void resetAlertShownMap(){
			this.alertShownMap.clear();
		}
		
		public void resetStatus() {
			this.getSelectedPhoto().ResetStatus() ;
		}
		
		/**
		 * Answers false for a size with no entry rather than unboxing a missing value.
		 */
		public boolean isAlertShownWithSize(String size){
			if (!this.alertShownMap.containsKey(size)) 
				return false;
			return this.alertShownMap.get(size);
		}
		
		/**
		 * String fields start empty rather than null and no face data is set; photoLastModified is
		 * zeroed here, replacing the "now" from its field initializer.
		 */
		public CartItem() {
			super();
			itemID  = "";
	        uri = "";
	        uriFallBack = "";
	        preview = "";
	        source2 = Source.Local;
	        cartIdx2 = "";
	        photoIdText = "";
	        albumName = "";
	        itemName = "";
	        imageWidth = 0;
	        imageHeight = 0;
	        imageSize = null;
			imageCheckSum = null;
			force4x6Paid = 0 ;
			createdTime = System.currentTimeMillis();
			photoLastModified = 0;
			totalFace = null;
			faces = null;
		}
		public void setQuantity(String size, int count, boolean saveToFile) {
            // Alert threshold: 10 prints, or 40 for wallet sizes. Example: a count of 12 marks the
            // alert for a non-wallet size but not for a wallet size, since 12 < 40. The flag is
            // only added once per size.
            int  minCount = 10 ;
			if (SizeTypeController.isWalletType(size)) {
				minCount = 40;
			}
			
			if (!this.alertShownMap.containsKey(size) &&  count>= minCount) {
				this.alertShownMap.put(size, true);
			}
			this.putQuantityValue(size, count) ;
			
			String reversedSizeKey = size.replace('x', '×');
			
			// Every call resets the finish from the size alone, small sizes to GLOSSY and others
			// to MATTE, replacing any finish chosen earlier through setFinish.
			if (SizeTypeController.sharedController().getSmallSizeTypes().contains(size)) {
				this.sizeFinishMap.put(size, FINISH_GLOSSY);
			}else{
				this.sizeFinishMap.put(size, FINISH_MATTE);
			}
			// addPhoto passes false because it writes the whole item itself after adding it;
			// addFreePrintsPhoto passes true and so writes the file before the item is in the
			// list.
			if (saveToFile)
				PrintCart.getInstance().CartItem2File(this);
		}
		
		/**
		 * Raw map write with no finish, alert or file side effects; the parsers use it to rebuild
		 * quantities exactly as stored.
		 */
		public void putQuantityValue(String sizeType,int quantity){
			this.quantities.put(sizeType, quantity);
		}
		
		public void setFrameUpsellQuantity(String upsellSku,int quantity){
			this.frameUpsellQuantities.put(upsellSku, quantity);
		}
		
		public void deleteFrameUpsellQuantity(String upsellSku){
			this.frameUpsellQuantities.remove(upsellSku);
		}
		
		/**
		 * Returns a new list of the keys, so callers may change the map while walking the result.
		 */
		public List<String> getFrameUpsellList(){
			String[]	keyArray =frameUpsellQuantities.keySet().toArray(new String[0]);
	        ArrayList<String> keyList = new ArrayList<String>();
	        Collections.addAll(keyList, keyArray);
			return keyList;
			
		}
		
		/**
		 * Empties both the upsell quantities and their edit data, without rewriting the cache
		 * file.
		 */
		public void clearFrameUpsellList(){
			this.frameUpsellQuantities.clear();
			this.frameUpsellEditInfo.clear();
		}
		public String getLastSelectSize() {
			return lastSelectSize;
		}
		public void setLastSelectSize(String lastSelectSize) {
			this.lastSelectSize = lastSelectSize;
		}
		
		public int getForcePaid() {
			return force4x6Paid;
		}
		public void setForcePaid(int force4x6Paid) {
			this.force4x6Paid = force4x6Paid;
		}
		
		
		
		@Override
		public void setWidthHeight(int width, int height) {
			// Unlike the JSON constructor, which sets these fields directly, this setter saves the
			// item straight away through the default cart.
			this.imageWidth = width;
			this.imageHeight = height;
			
			PrintCart.getInstance().CartItem2File(this);
		}
		
		@Override
		public int getImageWidth(){
			return this.imageWidth;
		}
		
		@Override
		public int  getImageHeight(){
			return this.imageHeight;
		}
		
		
		
		@Override
		public boolean isSquare() {
			// Zero height counts as not square and also avoids a division by zero. Example:
			// 1000x1080 gives about 0.926, inside 0.9 to 1.1, so square; 4000x3000 gives 1.33, not
			// square.
			if (this.imageHeight == 0) return false;
			float rate = (float)this.imageWidth / this.imageHeight;
			return (rate >= 1.0f - SQUARE_TOLERANCE && rate <= 1.0f + SQUARE_TOLERANCE);
		}
		
		public int getQuantity(String size) {
			// Sizes never set read as 0.
			return quantities.get(size) == null ? 0 : quantities.get(size);
		}
		
		public HashMap<String,String> getSizeFinishMap() {
			return this.sizeFinishMap;
		}
		public void setFinish(String sizeType, String finish) {
			// Example: "matte" is stored as MATTE, and any other text such as "gloss" becomes
			// GLOSSY.
			this.sizeFinishMap.put(sizeType, 
					finish.equalsIgnoreCase(FINISH_MATTE) ? FINISH_MATTE : FINISH_GLOSSY);
		}
		
		/**
		 * Reading can change the map: a missing non-small size is stored as MATTE, and a small
		 * size is set to GLOSSY unless forceMatteFinish is on.
		 */
		public String getFinish(String sizeType) {
			List<String> smallSizeTypes = SizeTypeController.sharedController().getSmallSizeTypes();
			
			if (this.sizeFinishMap.containsKey(sizeType)) {
				// Forced matte wins for stored sizes without rewriting the stored value, so
				// turning the flag off brings back the earlier finish.
				if (forceMatteFinish)
				{
					return FINISH_MATTE;
				}
				else
				{
					// Small sizes are switched to GLOSSY on read even if MATTE was stored, so
					// MATTE survives for them only while forceMatteFinish is on.
					if (smallSizeTypes.contains(sizeType)) 
					{
						this.sizeFinishMap.put(sizeType, FINISH_GLOSSY);
					}
					return this.sizeFinishMap.get(sizeType);
				}
			} else {				
				if (smallSizeTypes.contains(sizeType)) {
					if (forceMatteFinish) {
						this.sizeFinishMap.put(sizeType, FINISH_MATTE);
						return FINISH_MATTE;
					}
					this.sizeFinishMap.put(sizeType, FINISH_GLOSSY);
					return FINISH_GLOSSY;
				}
				else 
				{
					// Non-small sizes default to MATTE whether or not forceMatteFinish is set.
					this.sizeFinishMap.put(sizeType, FINISH_MATTE);
					return FINISH_MATTE;
				}
			}
		}
		
		public List<String> getSizeList() {
			// Copy of the keys, including sizes whose count is 0.
			String[]	keyArray =quantities.keySet().toArray(new String[0]);
	        ArrayList<String> keyList = new ArrayList<String>();
	        Collections.addAll(keyList, keyArray);
			return keyList;
		}
		
		public int getAllSizePrintCount() {
			int totalCount = 0 ;
			for (String size : this.getSizeList()){
				// Null or empty size keys are skipped so they do not add to the total.
				if(size == null || size.isEmpty())
					continue ;
				totalCount += (this.getQuantity(size)) ;
				
			}
			return totalCount;
			
		}
		
		public boolean hasSize(String sizeType) {
			// True only for a positive count; a size present with 0 answers false.
			return quantities != null && quantities.containsKey(sizeType)  && quantities.get(sizeType)>0;
		}	
		
				
		
		
		
        @Override
        public String getItemID(){
        	return itemID;
        }
		
		public ItemUploadInfo getSelectedPhoto(){
			return this.selectedPhoto;
		}

        public void setEditInfo(String sizeKey, PhotoEditHelperBase.ImageMeta imageEX){
        	// Logs the metadata, stores it and rewrites the cache file, so each call costs a file
        	// write.
        	Logger.i("Exif", imageEX.toString());
        	this.editInfoMap.put(sizeKey, imageEX);
        	PrintCart.getInstance().CartItem2File(this);
        }
        
        public void setEditInfoNoSave(String sizeKey, PhotoEditHelperBase.ImageMeta imageEX){
        	this.editInfoMap.put(sizeKey, imageEX); 
        }
        public void clearEditInfo(String sizeKey) {
         // Rewrites the cache file only when an entry was actually removed.
         if(this.editInfoMap.containsKey(sizeKey))
         {
        	 this.editInfoMap.remove(sizeKey);
         	 PrintCart.getInstance().CartItem2File(this);
      
        }
        }
        public PhotoEditHelperBase.ImageMeta getEditInfo(String sizeKey){
        	if (!this.editInfoMap.containsKey(sizeKey)){
        		return null;
        	}
        	return this.editInfoMap.get(sizeKey);
        }

		@Override
		public String getUri() {
			return uri;
		}
		
		@Override
		public String getUriFallBack(){
			return uriFallBack;
		}

		
		@Override
		public void setUri(String uri, String itemID){
			this.uri = uri;
			// Saves only if the default cart holds an item with the given itemID; the argument is
			// used just for that lookup and is not stored.
			if(PrintCart.getInstance().getItemByItemID(itemID)!=null)
				PrintCart.getInstance().CartItem2File(this);
		}
		
		@Override
		public void setUriFallBack(String uri){
			this.uriFallBack = uri;
			// Unlike setUri, the lookup here uses this item's own itemID.
			if(PrintCart.getInstance().getItemByItemID(itemID)!=null)
				PrintCart.getInstance().CartItem2File(this);
		}
		
		@Override
		public String getPreview(){
			return preview;
		}
		
		public void setPreview(String preview){
			this.preview = preview;
		}
		
		
		@Override
		public Source getSource(){
			return source2;
		}
		
		@Override
		public String getCartIdx(){
			return cartIdx2;
		}
		
		@Override
		public void setCartIdx(String cartIdx2){
			this.cartIdx2 = cartIdx2;
		}
		
		@Override
		public String getPhotoId(){
			return this.photoIdText;
		}
		
		public void setPhotoId(String photoId, boolean saveToDisk ){
			// Callers building an item that is not in the cart yet pass false to avoid writing a
			// cache file for it.
			this.photoIdText = photoId;
			if(saveToDisk)
				PrintCart.getInstance().CartItem2File(this);
		}
		
		@Override
		public void setAlbumName(String name)
		{
			albumName = name;
		}
		
		public void setItemName(String name){
		    itemName = name;
		}
		
		public boolean isJustForUpsell()
		{
			return isJustForUpsell;
		}
		
		public int getUseQuantityRecord()
		{
			return this.useQuantityRecord ;
		}
		
		public void setUseQuantityRecord(int count)
		{
			 this.useQuantityRecord  = count;
		}
		
		@Override
		public void setItemID(String itemID){
			this.itemID = itemID;
		}
		
		@Override
		public double getEyeCenterX()
		{
			return eyeCenterX ;
		}
		
		@Override
		public void setEyeCenterX(double eyeCenterX)
		{
			this.eyeCenterX = eyeCenterX;
		}
		
		@Override
		public double getEyeCenterY()
		{
			return eyeCenterY ;
		}
		
		@Override
		public void setEyeCenterY(double eyeCenterY)
		{
			this.eyeCenterY = eyeCenterY;
		}
		@Override
		public int getOrientation()
		{
			return orientation ;
		}
		@Override
		public void setOrientation(int orientation)
		{
			this.orientation = orientation;
		}
		
		@Override
		public WDFace getTotalFace()
		{
			return this.totalFace ;
		}
		
		@Override
		public void setTotalFace(WDFace face)
		{
			this.totalFace = face;
		}
		
		public List<WDFace> getFaces()
		{
			return this.faces;
		}
				
		@Override
		public void setFaces(List<WDFace> faces)
		{
			this.faces = faces ;
		}
		

		
		/**
		 * Fields are read in one fixed order: ids and strings, ints and doubles, faces, source,
		 * names, size and checksum, then three count-prefixed maps, then the fallback uri and the
		 * upsell flag. Any writer of this parcel must keep the same sequence. On an exception the
		 * values read so far stay set, and the text built in logging is sent with the error.
		 */
		private CartItem(Parcel parcel){
			isJustForUpsell = false;
			// Set before reading so the field holds a time even if parsing stops early.
			photoLastModified = System.currentTimeMillis(); // this will be overriden by the passed in value, if it is a valid value.
			
			String logging = "";
			try{
				itemID = parcel.readString();
				logging = "itemID: " + itemID;
	            uri = parcel.readString();
	            logging += " uri: " + uri;
	            preview = parcel.readString();
	            logging += " preview: " + preview;
	            finish = parcel.readString();
	            logging += " finish: " +finish;
	            lastSelectSize = parcel.readString();
	            logging += " lastSelectSize: " + lastSelectSize;
	            useQuantityRecord = parcel.readInt();
	            logging += " useQuartyRecord: " + useQuantityRecord;
	            eyeCenterX = parcel.readDouble();
	            logging += " eyeCenterX: " + eyeCenterX;
	            eyeCenterY = parcel.readDouble();
	            logging += " eyeCenterY: " + eyeCenterY;
	            photoLastModified = parcel.readLong();
	            logging += " itemstampPhotoLastestModified: " + photoLastModified;
	            orientation = parcel.readInt();
	            logging += " orientation: " +orientation;
	            totalFace = (WDFace) parcel.readParcelable(WDFace.class.getClassLoader()) ;
	            logging += " totalFace: " + totalFace;
	            faces = parcel.createTypedArrayList(WDFace.CREATOR) ;
	            logging += " faces: " +faces;
                String sourceName = parcel.readString();
                // The source is tried as an exact enum name first, then by matching the lowercase
                // toString of each Source; if neither matches, source2 stays null because this
                // constructor sets no default.
                try {
                	// Try to convert to source value.
                    source2 = Source.valueOf(sourceName);
                }
                catch (Exception e) {
                	try {
                		Source[] allSources = Source.values();
                		for(Source s : allSources) {
                			if (s.toString().toLowerCase().equals(sourceName)){
                				source2 = s;
                			}
                		}
                	}
                	catch (Exception ex) {
                		ex.printStackTrace();
                	}
                }
                logging += " source: " + source2;
	            cartIdx2 = parcel.readString();
	            logging += " cartIdx: " + cartIdx2;
	            photoIdText = parcel.readString();
	            logging += "photoid:"+ photoIdText;
	            albumName = parcel.readString();
	            logging += "albumname:"+ albumName;
                itemName = parcel.readString();
                logging += "itemName:"+ itemName;
	            imageWidth = parcel.readInt();
	            logging += " imageWidth: " + imageWidth;
	            imageHeight = parcel.readInt();
	            logging += " imageHeight: " + imageHeight;
	            imageSize = parcel.readString();
	            logging += " imageSize: " + imageSize;
				imageCheckSum = parcel.readString();
				logging += " imageCheckSum: " + imageCheckSum;
				force4x6Paid = parcel.readInt() ;
				logging += " force4x6Paid: " +force4x6Paid ;
				createdTime = parcel.readLong();
				logging += "createdTime: " + createdTime;
				// Each map is stored as a count followed by that many key/value pairs; the counts
				// must match or every later field is misread.
				int size = parcel.readInt() ;
				logging += " quantities: " +size ;
				for(int i = 0 ; i<size ; i++){
					String key = parcel.readString();
					int  value = parcel.readInt() ;
					this.putQuantityValue(key, value) ;
					logging += " key: " +key + " value:"+ value ;
				}
				size = parcel.readInt() ;
				logging += " editInfoMap: " +size ;
				for(int i = 0 ; i<size ; i++){
					String key = parcel.readString();
					PhotoEditHelperBase.ImageMeta value = new PhotoEditHelperBase.ImageMeta() ;
					value = (PhotoEditHelperBase.ImageMeta) parcel.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
					this.editInfoMap.put(key, value) ;
					logging += " key: " +key + " value:"+ value.toString() ;
				}
				size = parcel.readInt() ;
				logging += " frameUpsellQuantities: " +size ;
				
				for(int i = 0 ; i<size ; i++){
					String key = parcel.readString();
					int  value = parcel.readInt() ;
					this.setFrameUpsellQuantity(key, value) ;
					logging += " key: " +key + " value:"+ value ;
				}
				uriFallBack = parcel.readString();
				logging += " uriFallBack: " + uriFallBack;
				// The upsell flag is stored as an int, with 1 meaning true.
				isJustForUpsell = parcel.readInt() == 1 ? true : false;
				
			}catch(Exception e){
				PhotoBookLogger.sendExceptionToGA(e,logging);
			}
		}
		
		public static String getItemIDByPhoto(Photo aPhoto){

			return PhotoItem.getItemIDByPhoto(aPhoto);
		}
		
		/**
		 * Based only on totalFace; the eye centre fields are not checked.
		 */
		@Override
		public boolean hasEyePosition() {
			if (this.totalFace != null )
			{
				return true;
			}
			return false;
		}
		
		/**
		 * Builds the default crop for one size and saves it as that size's edit info. It stops
		 * early for an empty size key or a missing or zero-sized bitmap, and also when the size
		 * already has non-default edit info, so a user's own edit is never replaced. Otherwise it
		 * fits the frame into a 400dp view, sets up a FrameFitPhotoEditHelper and runs face
		 * detection before the no-blank limit.
		 */
		public void initEditInfo(String sizeKey,
				PhotoEditHelperBase.BitmapObject bitmap, boolean isBelowEdit) {
			if (TextUtils.isEmpty(sizeKey) || bitmap == null
					|| bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
				Logger.e("FPCart", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null" );
				
				return;
			}
			PhotoEditHelperBase.ImageMeta preEditInfo = this
					.getEditInfo(sizeKey);
			if (preEditInfo != null
					&& !preEditInfo.isDefaultValue(isBelowEdit)) {
				Logger.e("FPCart", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()" );
				return;
			}
			// The old default entry is removed, which rewrites the file, before the new one is
			// computed and saved again at the end.
			this.clearEditInfo(sizeKey);
			Logger.d("FPCart", "initEditInfo--->Do face detection!");
			
			SizeTypeController.SizeTypeDescription	aSizeTypeItemDesc = SizeTypeController.sharedController().findSizeTypeDescription(sizeKey);
			float frameWidthCM = aSizeTypeItemDesc.width;
	        float frameHeightCM = aSizeTypeItemDesc.height;
	        int maxW = AppUtils.dipToPixels(400);
	        int maxH = AppUtils.dipToPixels(400);
			
			float viewW, viewH;
	        // Taken for wallet sizes, for photos that are not nearly square, and for frames at
	        // least as wide as tall; only nearly square photos on tall, non-wallet frames use the
	        // square branch.
	        if (SizeTypeController.isWalletType(aSizeTypeItemDesc.sizeType)
	                || !FrameFitPhotoEditHelper.isAlmostSquareBitmap(bitmap) || frameWidthCM >= frameHeightCM) {
	            // wallet size and not square photo or snapshot
	            if ((bitmap.getWidth() > bitmap.getHeight() && frameWidthCM < frameHeightCM) || (bitmap.getWidth() < bitmap.getHeight() && frameWidthCM > frameHeightCM)) {
	                float temp = frameWidthCM;
	                frameWidthCM = frameHeightCM;
	                frameHeightCM = temp;
	            }
	            
	            // Fits the frame ratio into the maxW by maxH box. Example with both maxima equal
	            // to M and a 6-by-4 frame: 6M > 4M, so viewW = M and viewH = M*4/6, about 0.67M.
	            if (frameWidthCM * maxH > frameHeightCM * maxW) {
	                viewW = maxW;
	                viewH = viewW * frameHeightCM / frameWidthCM;
	            } else {
	                viewH = maxH;
	                viewW = viewH * frameWidthCM / frameHeightCM;
	            }
	            // This swap is undone by the argument order in setFrameSize, which receives
	            // (frameHeightCM, frameWidthCM) and so gets the oriented width first.
	            float tempFloat = frameWidthCM;
	            frameWidthCM = frameHeightCM;
	            frameHeightCM = tempFloat;               
	        } else {
	        	// square size
	            viewW = maxW;
	            // Here the frame is taller than wide, so viewH = maxW*width/height comes out below
	            // maxW, and setFrameSize gets the sides in the reverse of the description's order.
	            viewH = viewW * frameWidthCM / frameHeightCM;
	        }
	        
	        RectF mBleeding = new RectF(0,0,0,0);
	        
	        FrameFitPhotoEditHelper editHelper = new FrameFitPhotoEditHelper();
            editHelper.setViewSize(new SizeF(viewW, viewH));
            editHelper.setBleeding(mBleeding);
            editHelper.setFrameSize(new SizeF(frameHeightCM, frameWidthCM));
            editHelper.setSizeType(aSizeTypeItemDesc.sizeType);
            editHelper.setBitmap(bitmap);

            // Stored face data is handed to the helper first, so detection can start from what is
            // already known for this item.
            if (this.hasEyePosition()) {
	            editHelper.initFaceInfo(this);
	        }
	        editHelper.doFaceDetect(this.getItemID());
	        editHelper.applyNoBlankLimit();
			// Keeps the metadata relative to the view, and setEditInfo also rewrites the item's
			// cache file.
			this.setEditInfo(sizeKey, editHelper.getRelativeMeta());
			
		}

		
		/**	Creates cart items from a parcel.
		 * 
		 */
		public static final Parcelable.Creator<CartItem> CREATOR
	    = new Parcelable.Creator<CartItem>() {
			@Override
			public CartItem createFromParcel(Parcel in) {
				return new CartItem(in);
			}
	
			@Override
			public CartItem[] newArray(int size) {
				return new CartItem[size];
			}
		};
		
		
		
		/**
		 * Rebuilds an item from its cache JSON. Only sizes in getSupportedSizes are read, so other
		 * size keys are ignored. Everything runs in one try, so an exception leaves the later
		 * fields at their declared values; this constructor does not run the no-arg one, so some
		 * of those are null.
		 */
		public CartItem(org.json.JSONObject jsonObject) {

    		try{
                List<String> allSizes = PrintCart.getSupportedSizes();
                this.selectedPhoto = new ItemUploadInfo();
                //single such as 4x6
                for(String s : allSizes){
                	if(jsonObject.isNull(s)){
                		continue;
                	}

                	org.json.JSONObject sizeJson = jsonObject.getJSONObject(s);
                	if (sizeJson == null){
						continue;
					}
                	
                	// A size that fails to parse is logged and skipped, and the remaining sizes
                	// are still read.
                	if(!PrintCart.parseSizeJson(this,s, sizeJson))
                		PhotoBookLogger.error("Failed to parse size "+s+"to json.") ;
                }

            	//Parse all the values for this item. 
                if(!jsonObject.isNull("useQuantityRecord")){
                	this.useQuantityRecord =  ((Integer)jsonObject.getInt("useQuantityRecord")).intValue(); ;
                }
                // Item ID
                if(!jsonObject.isNull("itemID")) this.itemID = jsonObject.getString("itemID");
                // Cart Index. (for upselling)
                if(!jsonObject.isNull("CartIdx")) this.cartIdx2 = jsonObject.getString("CartIdx");
                //Upload Info.
                if(!jsonObject.isNull("itemUploadCartID")) this.selectedPhoto.uploadCartId = jsonObject.optString("itemUploadCartID");
                if(!jsonObject.isNull("itemUploadTime")) this.selectedPhoto.itemUploadTime = jsonObject.getString("itemUploadTime");
				
				if(!jsonObject.isNull("selectPhotoTime")) this.selectedPhoto.selectPhotoTime = jsonObject.getString("selectPhotoTime");
                if(!jsonObject.isNull("timestampForDownload")) this.selectedPhoto.downloadTimestamp = Long.valueOf(jsonObject.getString("timestampForDownload")) ;
                // The saved completion flag is kept only if the upload time parses and is at most
                // 14 whole days old. Days come from whole-day integer division, so 14.9 days
                // counts as 14 and is kept, while 15 days drops the flag. A missing upload time
                // always means not completed.
                if(!jsonObject.isNull("uploadCompleted")) {
                	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                			Locale.getDefault());
                	
                	if (this.selectedPhoto.itemUploadTime==null)
                	{
                		this.selectedPhoto.uploadCompleted = false;
                	}else{
                		Date uploadedDate = dateFormat.parse(this.selectedPhoto.itemUploadTime);
                		
                		long duration = (new Date().getTime()-uploadedDate.getTime()) ;
                		float days = duration/(1000*60*60*24);           	 
                		
                		if (days>14){
                			this.selectedPhoto.uploadCompleted = false;
                		}else{
                			this.selectedPhoto.uploadCompleted = Boolean.valueOf(jsonObject.getString("uploadCompleted")) ;
                		}
                	}
                }
                // The source is read as an ordinal index first; a name such as "dropbox" fails
                // parseInt and is then matched by name, ignoring case. If no name matches, the
                // source stays unset, and an exception in that loop falls back to Local.
                if(!jsonObject.isNull("kCartPhotoSource")) {
                	String temp = jsonObject.getString("kCartPhotoSource") ;
                	try {
                		this.selectedPhoto.source = Source.values()[Integer.parseInt(temp)] ;                		
                	}
                	catch (Exception ex) {
                		try {
	                		Source[] allSources = Source.values();
                			for(Source s : allSources) {
	                			if (s.name().compareToIgnoreCase(temp) == 0){
	                				this.selectedPhoto.source = s;
	                				break;
	                			}
	                		}
	                	}
                		catch (Exception ex2) {
                			this.selectedPhoto.source = Source.Local;
                		}
                	}
                	
	            	this.source2 = this.selectedPhoto.source;
                }
                // Copies the upload state into the PhotoItem fields that other code reads from the
                // base class.
                this.uploadCompleted = this.selectedPhoto.uploadCompleted;
                this.uploadTime = this.selectedPhoto.itemUploadTime;
				this.selectPhotoTime = this.selectedPhoto.selectPhotoTime;
                this.timestampForDownload = this.selectedPhoto.downloadTimestamp;
                
                //Get the uri/preview
                if(!jsonObject.isNull("uri"))
                	this.uri = jsonObject.getString("uri");
                
                if(!jsonObject.isNull("uriFallBack"))
                	this.uriFallBack = jsonObject.getString("uriFallBack");
                
                if(!jsonObject.isNull("preview"))
                	this.preview = jsonObject.getString("preview");
                
                if(!jsonObject.isNull("photoid"))
                	this.photoIdText = jsonObject.getString("photoid");

                //Set the image width, height and photo id
                if(!jsonObject.isNull("imageWidth") && !jsonObject.isNull("imageHeight")){
                	// The fields are set directly, so the item is not written to its cache file
                	// while it is still being built.
                	this.imageWidth = jsonObject.getInt("imageWidth");
                	this.imageHeight = jsonObject.getInt("imageHeight");
                }

                if(!jsonObject.isNull("force4x6Paid")){
                	this.setForcePaid(jsonObject.getInt("force4x6Paid")) ;
                }
                
                if(!jsonObject.isNull("lastSelectSize")){
                	this.setLastSelectSize(jsonObject.getString("lastSelectSize")) ;
                }
                
                if(!jsonObject.isNull("isJustForUpsell")){
                	this.isJustForUpsell = jsonObject.optBoolean("isJustForUpsell", false);
                }

                // Same "yyyy-MM-dd HH:mm:ss" pattern that exportJSONObject writes; a parse failure
                // keeps createdTime at its initial value.
                if(!jsonObject.isNull("photoCreateTime")){
                	try {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.getDefault());
						Date date =  dateFormat.parse(jsonObject.optString("photoCreateTime"));
						if(date !=null){
							this.createdTime = date.getTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
                
                if(!jsonObject.isNull("file_size"))
                	this.imageSize = jsonObject.optString("file_size");
                if(!jsonObject.isNull("md5"))
            		this.imageCheckSum = jsonObject.optString("md5");
                
                // A missing orientation is stored as -1, and toJSONFilePath leaves client_ori out
                // for negative values.
                if(!jsonObject.isNull("client_ori"))
                	this.clientOrientation = jsonObject.getInt("client_ori");
                else{
                	this.clientOrientation = -1;
                }

                if (!jsonObject.isNull("guid")){
                	this.guid = jsonObject.optString("guid");
                }

                // Face and eye data come from the face database.
                WDFaceResult result = FacePhotoSaver.getInstance().getFaceFromDB(itemID);
                		
                if(null !=result){
                	PointF eyeCenter = result.getEyeCenter() ;
                	List<WDFace> allFaces = result.getAllFaces() ;
                	WDFace totalFace = result.getTotalFace() ;
                	
                	if(eyeCenter !=null){
                		this.setEyeCenterX(eyeCenter.x);
                		this.setEyeCenterY(eyeCenter.y);
                	} else{
                		this.setEyeCenterX(-1);
    	                this.setEyeCenterY(-1);
                	}
                	
                	this.setFaces(allFaces);
                	this.setTotalFace(totalFace);
                }
	            
               
    		}catch(Exception e){
    			e.printStackTrace();
    		}
                
    		        
		}
		
		/**
		 * Writes one nested object per size in quantities, including sizes with a count of 0, plus
		 * the item and upload fields that the JSON constructor reads back. Calling getFinish here
		 * can add missing finishes to sizeFinishMap. If an exception is thrown, the object built
		 * so far is returned.
		 */
		public org.json.JSONObject exportJSONObject(){
    		org.json.JSONObject ret = new org.json.JSONObject();
	        
	        try{
	        	List<String> allSizes = this.getSizeList();
	        	for(String s : allSizes){
	        		org.json.JSONObject sizeJson = new org.json.JSONObject();
	        		sizeJson.put("count", this.getQuantity(s));
					SizeTypeController sizeTypeController = SizeTypeController.sharedController();
					// Easel sizes are sent without a finish.
					if (!SizeTypeController.isEaselType(s))
					{
						sizeJson.put("finish", this.getFinish(s) );
					}
	        		
	        		PhotoEditHelperBase.ImageMeta info = this.getEditInfo(s);
	        		if( info != null ){
	        			sizeJson.put("relativeZoom", info.zoom);
	        			sizeJson.put("rotate",  info.rotate);
	        			sizeJson.put("relativeOffsetX",  info.offsetX);
	        			sizeJson.put("relativeOffsetY",  info.offsetY);
	        			sizeJson.put("flipped",  info.flippedHorizontal);
	        			sizeJson.put("filterEffect",  info.filterEffect);
                        sizeJson.put("bdr", info.frameW);
	        		}

	        		ret.put(s, sizeJson);
	        	}

	        	ret.put("itemID", this.getItemID());
	        	
	        	// The cart index is written only when it has at least two characters, so the empty
	        	// default is left out.
	        	if (this.getCartIdx() != null && this.getCartIdx().length() > 1) {
	 	        	ret.put("CartIdx", this.getCartIdx());
	        	}
	        	
	        	
	        	ret.put("itemUploadCartID",  this.selectedPhoto.uploadCartId);
	        	ret.put("itemUploadTime", this.selectedPhoto.itemUploadTime);
				ret.put("selectPhotoTime", this.selectedPhoto.selectPhotoTime);
	        	ret.put("timestampForUpload", String.valueOf(this.selectedPhoto.uploadTimestamp) );
	        	ret.put("timestampForDownload", String.valueOf(this.selectedPhoto.downloadTimestamp) );
	    		ret.put("uploadCompleted" , String.valueOf(this.selectedPhoto.uploadCompleted));
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.getDefault());
				ret.put("photoCreateTime", dateFormat.format(new Date(this.createdTime)));
				
	        	// A null source is written as Local.
	        	if (this.selectedPhoto.source!=null)
	        		ret.put("kCartPhotoSource", this.selectedPhoto.source.name());
	        	else
	        		ret.put("kCartPhotoSource", Source.Local.name());
	        	

	        	
	        	ret.put("uri", this.getUri());
	        	ret.put("uriFallBack", this.getUriFallBack());
	        	ret.put("preview", this.getPreview());
	        	
	        	
	        	ret.put("imageWidth", this.getImageWidth());
	        	ret.put("imageHeight", this.getImageHeight());
	        	ret.put("force4x6Paid", this.getForcePaid()) ;
	        	ret.put("lastSelectSize", this.getLastSelectSize()) ;
	        	
	        	ret.put("photoid", this.getPhotoId());
	        	ret.put("isJustForUpsell", this.isJustForUpsell());
	        	ret.put("useQuantityRecord", this.getUseQuantityRecord()) ;
	        	
	        	ret.put("client_ori", this.clientOrientation);
                if (!TextUtils.isEmpty(this.guid)){
                    ret.put("guid", this.guid);
                }
                
	        }catch(Exception e){
	    		e.printStackTrace();    			
	    	}
	        
	        return ret;
    	}

		
	}


    /**
     * Selects which of the three CartHolder carts an instance is; the type also prefixes the
     * cart's GUID key in secure preferences.
     */
    public static  enum CartType{
    	NormalPrint,
    	PCUFromDeekLink,
    	MyDealFromDrawer

    }
    
    /**
     * Lazily holds one PrintCart per CartType, and currentType chooses which one getInstance
     * returns.
     */
    public static class CartHolder {
    	
    	private static CartType  currentType = CartType.NormalPrint;
    	
    	private static PrintCart normalCart;
    	private static PrintCart pcuCart ;
    	private static PrintCart myDealCart ;
    	
    	/**
    	 * Looking up each type builds that cart if it does not exist yet; GUIDs are compared
    	 * exactly, and null means no cart matches.
    	 */
    	static public BaseCart findCartByCardId(String cartId){
    		PrintCart  aCart = CartHolder.cartOfType(CartType.NormalPrint);
    		if(aCart.getGuid().equals(cartId))
    			return aCart ;
    		aCart = CartHolder.cartOfType(CartType.MyDealFromDrawer);
    		if(aCart.getGuid().equals(cartId))
    			return aCart ;
    		aCart = CartHolder.cartOfType(CartType.PCUFromDeekLink);
    		if(aCart.getGuid().equals(cartId))
    			return aCart ;
    			
    		return null;
    		
    	}
    	
    	// Returns the cart of the current type.
    	static PrintCart getDefaultCart() {
    		return cartOfType(CartHolder.currentType);  	
    		
    	}
    	
    	private static PrintCart cartOfType(CartType cartType) {
    		// Creation runs under the PrintCart class lock, so two threads asking for the same
    		// type at the same time get one instance.
    		synchronized (PrintCart.class)
    		{
	    		switch(cartType) {
	    		
	    		case PCUFromDeekLink:
	    			if (pcuCart == null) {
	    				pcuCart = new PrintCart(PurpleRainApp.getLastInstance(), CartType.PCUFromDeekLink);
	    			}
	    			return pcuCart ;
	    			
	    		case MyDealFromDrawer:
	    			if (myDealCart == null) {
	    				myDealCart = new PrintCart(PurpleRainApp.getLastInstance(), CartType.MyDealFromDrawer);
	    			}
	    			return myDealCart ;
	    			
	    		case NormalPrint:
	    		default:	
	    			if (normalCart == null) {
	    				normalCart = new PrintCart(PurpleRainApp.getLastInstance(), CartType.NormalPrint);
	    			}
	    			return normalCart ;
	    		}
    		}
    	}
    	
    	/**
    	 * Drops only the reference for the current type, so the next getInstance builds a new cart
    	 * that reloads its GUID from preferences; an instance already held elsewhere keeps its own
    	 * items.
    	 */
    	static void clearCartOfType() {
    		switch(CartHolder.currentType) {
			case PCUFromDeekLink:
				pcuCart =null ;
				break;
			case MyDealFromDrawer:
				myDealCart=null;
				break;
			case NormalPrint:
			default:
				normalCart = null;
				break;
				
		}
    	}
   }
    
    
    /*
     **********************************************************************************
     *************************  PrintCart class *********************************************
     **********************************************************************************
     */
    
     private String clientVersion = "1.0";
     /**
      * Sent as reorder_id with is_reorder in the submit JSON, only when both are set.
      */
     private String reorderId; 
        
    /**
	 * Keeps track of current selected gift box item.
	 */
     private CartItem giftBoxItem = null; 
	     
	/**
	 * Type of this cart.
	 */
	private CartType cartType = CartType.NormalPrint; //Refer to NormalPrint,PCUFromDeekLink,MyDealFromDrawer
	
	/**
	 * Set by reOrder from the order JSON and cleared by clear.
	 */
	private boolean isReorder = false;

	/**
	 * Stored under a key without the cart-type prefix, so all cart types share the saved value.
	 */
	private boolean selectPhotoOverlayShown = false;

	private int initialSelectPhotoCount = 0;

	/**
	 * Restored from "MarketCollect_ScreenIndex"; INDEX_INVALID means no screen is recorded.
	 */
	AnalyticsTracker.PurchaseStep marketCollectScreen = AnalyticsTracker.PurchaseStep.INDEX_INVALID;

	/**
	 * Guarded by its own monitor in the add and remove paths; getItems returns a snapshot so
	 * readers can iterate while it changes.
	 */
	private Vector<CartItem> items;

	public static PrintCart getInstance()
	{
		return CartHolder.getDefaultCart();
	}
	
	/**
	 * Fetched from CartLoader on first use by ClearCartItems or LoadCartItem.
	 */
	private CartLoader homeController ;
	
    private PrintCart(PurpleRainApp app, CartType cartType){
    	super();
    	this.cartType = cartType;
    	this.items = new Vector<CartItem>();
    	this.shippingAddressMap = new HashMap<String, String>();
    	
    	clientVersion = HttpHelper.getVersionName();
    	// The key is the type name plus "CartGUID"; for NormalPrint the legacy key "CartGUID" is
    	// tried when the typed one is missing.
    	String s = SecurePreferenceManager.instance().getString(this.cartType+"CartGUID", "-1");
    	
    	if(s.equals("-1") && CartType.NormalPrint == this.cartType) {
			// Use the old normal print cartGUID Back compatibility.
			String oldCartId = SecurePreferenceManager.instance().getString("CartGUID", "-1");
			s=oldCartId;
		}
    	
    	// No stored GUID means a new cart, which is recorded for analytics before restoreCartGUID
    	// creates the GUID.
    	if(s.equals("-1"))
    		AnalyticsTracker.getInstance().saveCartChangedParams("Null", AnalyticsTracker.CartChangeReason.REASON_NEW_CART);
    	
		restoreCartGUID();
		restoreMarketCollectScreen();
    }
    
    public void restoreMarketCollectScreen() {
    	String marketCollectScreenName = SecurePreferenceManager.instance().getString("MarketCollect_ScreenIndex", null);
    	if (!TextUtils.isEmpty(marketCollectScreenName))
    	{
    		marketCollectScreen = AnalyticsTracker.PurchaseStep.fromString(marketCollectScreenName);
    	}
    	else
    	{
    		marketCollectScreen = AnalyticsTracker.PurchaseStep.INDEX_INVALID;
    	}
    }
    
    
    /**
     * With a stored GUID, the address, address logs, overlay flag, initial photo count and
     * attribution data saved with that cart are reloaded; with none, refreshCartGUID makes a new
     * GUID and clears that state.
     */
    public void restoreCartGUID(){
    	String s = SecurePreferenceManager.instance().getString(this.cartType+"CartGUID", "-1");
    	if(s.equals("-1") && CartType.NormalPrint == this.cartType) {
			String oldCartId = SecurePreferenceManager.instance().getString("CartGUID", "-1");
			s=oldCartId;
    		if (!s.equals("-1")){
    			// First migrate normal cart to new cart GUID storage.
    			SecurePreferenceManager.instance().putString(this.cartType+"CartGUID", this.guid);
    		}
			
		}
    	if(s.equals("-1")) {
    		this.refreshCartGUID();
    	} else {
    		this.guid = s;
			restoreShippingAddress();
			restoreAddressLogs();
			restoreSelectPhotoOverlayShown();
			restoreInitialSelectPhotoCount();
			restoreAppsFlyerData();
    	}    	
    }

    /**
     * Example GUID form: an uppercase random UUID. Items are not cleared, but their cache paths
     * now point into the new GUID's directory, so copyOrder rewrites each item after calling this.
     */
    public void refreshCartGUID(){
    	this.guid = UUID.randomUUID().toString().toUpperCase();
    	SecurePreferenceManager.instance().putString(this.cartType+"CartGUID", this.guid);
    	removeShippingAddress();    	
    	removeAddressLogs();    
    	forceMatteFinish = false;
    	clearAppsFlyerData();
    	resetTotalPrice();
    	this.setSelectPhotoOverlayShown(false);
    	this.setInitialSelectPhotoCount(0);
    	AnalyticsTracker.getInstance().trackCartIDChangedReason();
    	clearMarketCollectScreen();
    }
    
    /**
     * Only replaces and saves the GUID; reOrder calls refreshCartGUID first so the related state
     * is reset too.
     */
    public void setCartGUIDByJSON(String cartId){
    	this.guid = cartId;
    	SecurePreferenceManager.instance().putString(this.cartType+"CartGUID", this.guid);
    }
    
    public CartItem getItemByUri(String uri){
    	// A null uri returns null at once; otherwise the first item whose uri equals it is
    	// returned.
    	if(uri == null)
    		return null;
    	
    	CartItem curItem = null;
    	for(int i = 0; i < items.size(); i++){
    		// Each get is guarded so an index that disappears during a concurrent removal is
    		// skipped instead of ending the search.
    		try{
    			curItem = items.get(i);
    		}catch(Exception e){
    			e.printStackTrace();
    			curItem = null;
    		}
    		
    		if(curItem != null && curItem.uri != null && curItem.uri.equals(uri))
    			return curItem;
    	}
    	
    	return null;
    }
    /**
     * Same guarded scan as getItemByUri, matching the first item whose photo ID equals the
     * argument.
     */
    public CartItem getItemByPhotoId(String photoID){
    	CartItem curItem = null;
    	for(int i = 0; i < items.size(); i++){
    		try{
    			curItem = items.get(i);
    		}catch(Exception e){
    			e.printStackTrace();
    			curItem = null;
    		}
    		
    		if(curItem != null && curItem.photoIdText != null && curItem.photoIdText.equals(photoID))
    			return items.get(i);
    	}
    	
    	return null;
    }
    
    /**
     * Get the first CartItem matches the input ItemID.
     * @param itemID
     * @return
     */
    public CartItem getItemByItemID(String itemID){
    	CartItem curItem = null;
    	for(int i = 0; i < items.size(); i++){
    		try{
    			curItem = items.get(i);
    		}catch(Exception e){
    			e.printStackTrace();
    			curItem = null;
    		}
    		
			// A null itemID matches nothing, because equals(null) is false.
			if(curItem != null  && curItem.itemID != null && curItem.itemID.equals(itemID))
				return curItem;
    	}
    	
    	return null;
    }
    
    public List<CartItem> getItems()
    {
    	synchronized (this.items) {    		
	    	// The copy is taken under the list lock; later adds and removes do not show in the
	    	// returned list.
	    	List<CartItem> out = Collections.unmodifiableList(new ArrayList<CartItem>(items));
	    	return out;
    	}
    }
    
    @Override
    public List<PhotoItem> getAllPhotoItems()
    {
    	synchronized (this.items) {
	    	return Collections.unmodifiableList(new ArrayList<PhotoItem>(items));
    	}
    }
    
    /**
     * Example: a free count of 10 and three items using 1 each gives 7; the result goes negative
     * when more are used than allowed.
     */
    public int getRemainFreeQuartity()
    {
    	int usedCount =  0 ;
    	List<CartItem> items = this.getItems() ;
    	for(CartItem item : items){
    		usedCount += item.getUseQuantityRecord() ;
    	}
    	
    	return Account.getFreeCount() - usedCount;
    }
    
    public int getCount(){
    	if (items != null){
    		return items.size();
    	}
    	
    	return 0;
    }
    
    public void clear()
    {
    	// The holder reference is dropped first, so later getInstance calls get a new cart while
    	// this instance's list, totals and reorder state are reset; cache files and the GUID are
    	// left alone.
    	PrintCart.CartHolder.clearCartOfType();

		if(items != null)
	    	items.clear();
		
    	BaseGalleryProvider.clearLatestSelectInfo();
    	this.resetTotalPrice();
    	this.isReorder = false;
    	this.reorderId = null;
 	
    	clearAppsFlyerData();
    }
    
    /**
     * Drops the current cart instance and resets the price totals.
     */
    public void clearExceptLastSelected() {
    	// Only the holder reference and totals are reset; this instance's items stay in memory.
    	PrintCart.CartHolder.clearCartOfType();
    	this.resetTotalPrice();
    }
    
    public void resetTotalPrice() {
    	// -1 marks totals as not computed; toJSONFilePath leaves priceTotal out while the total
    	// stays below about -0.001.
    	this.total = -1;
    	this.subTotal = -1;
    }
    
    public CartItem addPhoto(String uri, String uriFallBack, String preview, Photo aPhoto)
	{
    	return addPhoto(uri, uriFallBack, preview, aPhoto, true);
	}
    
    public CartItem addPhoto(String uri, String uriFallBack, String preview, Photo aPhoto, boolean needCachePhoto)
	{
        // A photo already in the cart is returned as is, without changing its quantities or upload
        // info.
        CartItem  item = this.getItemByItemID(aPhoto.id) ;
        
		if (null == item){
			item  = new CartItem(); 
			item.itemID = CartItem.getItemIDByPhoto(aPhoto);
			item.photoIdText = aPhoto.id;
			item.uri = uri;
			item.uriFallBack = uriFallBack;
			
			// Dropbox list-all selections are stored as plain Dropbox, both on the item and in its
			// upload info.
			if(aPhoto.from == Source.DropboxListAll) {
				item.source2 =  Source.Dropbox;
			}
			else {
				item.source2 =  aPhoto.from;
			}
			
			item.preview = preview;
			item.selectedPhoto = new ItemUploadInfo();
	        item.selectedPhoto.source = (aPhoto.from == Source.DropboxListAll) ? Source.Dropbox : aPhoto.from;
			// A new photo starts with 1 print of the first supported size; the file is written
			// later, inside the lock.
			item.setQuantity(getSupportedSizes().get(0), 1, false);
			item.imageWidth = aPhoto.width;
			item.imageHeight = aPhoto.height;
			item.clientOrientation = aPhoto.tag_orientation ;
			item.createdTime = aPhoto.timestamp ;
			item.photoLastModified = aPhoto.latestmodifieditemstamp ;
			item.imageSize = aPhoto.size;
			item.imageCheckSum = aPhoto.checkSum;
	
			synchronized (this.items) {
				this.items.add(item);
				// The item is already in the list at this point, but its record is still 0, so it
				// does not lower the count. Square photos never use the free allowance; with a
				// remaining count of 0 the record is 0 as well.
				if (getRemainFreeQuartity() > 0 && !item.isSquare()) {
					item.setUseQuantityRecord(1);
				} else {
					item.setUseQuantityRecord(0);
				}
				// The database row is inserted only when the cache file was written.
				if (!CartItem2File(item)) {
					PhotoBookLogger.error("can't create cart item cache file with carititem:" + item.uri);
				} else {
					DBManager.getInstance().insertPhotoItem(getGuid(), item);
				}
			}
		}
		// The photo goes to FacePhotoSaver even when it was already in the cart.
		if (needCachePhoto)
			FacePhotoSaver.getInstance().addPhoto(aPhoto);
		
		return item;
	}
    
    /**
     * Only for the FreePrints bucket.
     */
    public CartItem addFreePrintsPhoto(String uri, String uriFallBack, String preview, Photo aPhoto){
    	return addFreePrintsPhoto(uri, uriFallBack, preview, aPhoto, true);
    }
    
    /**
     * Like addPhoto but always tagged as FreePrints; creation time and last-modified time are not
     * copied from the photo, and setQuantity saves the file before the item is added.
     */
    public CartItem addFreePrintsPhoto(String uri, String uriFallBack, String preview, Photo aPhoto, boolean needCachePhoto){
        CartItem  item = this.getItemByItemID(aPhoto.id) ;
        
		if (null == item){	
			item  = new CartItem(); 
			item.itemID = CartItem.getItemIDByPhoto(aPhoto);
			item.photoIdText = aPhoto.id;
			item.uri = uri;
			item.uriFallBack = uriFallBack;
			item.source2 = Source.FreePrints;
			item.preview = preview;
			item.selectedPhoto = new ItemUploadInfo();
	        item.selectedPhoto.source = Source.FreePrints;
			item.setQuantity(getSupportedSizes().get(0), 1, true);
			item.imageWidth = aPhoto.width;
			item.imageHeight = aPhoto.height;
			item.clientOrientation = aPhoto.tag_orientation ;
			item.imageSize = aPhoto.size;
			item.imageCheckSum = aPhoto.checkSum;
	
			synchronized (this.items) {
				this.items.add(item);
				if (getRemainFreeQuartity() > 0 && !item.isSquare()) {
					item.setUseQuantityRecord(1);
				} else {
					item.setUseQuantityRecord(0);
				}
				if (!CartItem2File(item)) {
					PhotoBookLogger.error("can't create cart item cache file with carititem:" + item.uri);
				} else {
					DBManager.getInstance().insertPhotoItem(getGuid(), item);
				}
			}
		}
		if (needCachePhoto)
			FacePhotoSaver.getInstance().addPhoto(aPhoto);
		return item;
	}
    
    
    
    public boolean addItem(CartItem item) {
    	
    	// Returns false when an equal item is already present; unlike addPhoto it writes no cache
    	// file and adds no database row.
    	if (this.items.contains(item)){
    		return false;
    	}
    	else {
			synchronized (this.items) {    				
				return this.items.add(item);
			}
    	}
    }
    
    public ItemUploadInfo getPhotoByItemID(String itemID){
    	CartItem item = this.getItemByItemID(itemID);
    	if(item != null){
    		return item.selectedPhoto;
    	}
    	
    	return null;
    }
    
    public boolean removePhotoById(String photoId){
    	// The cache file is deleted before the item leaves the list, both under the list lock.
    	CartItem item = this.getItemByPhotoId(photoId);
    	if (item != null){
    		boolean succ = true;
    		synchronized (this.items) {
    			deleteCartFile(item.getItemID());  // Removing an item also deletes its cache file.
    			succ = this.items.remove(item);
			}  		
    		
    		return succ;
    	}
    	
    	return false;
    }
    
    public boolean deleteItem(CartItem item)
    {
    	try {
    		synchronized (this.items) {
    			deleteCartFile(item.getItemID());  // Removing an item also deletes its cache file.
    			this.items.remove(item);
    			Intent intent = new Intent();
                intent.setAction("cart_date_updated");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
                return true;
    		}    		
    	}
    	catch(Exception e) {
    		return false;
    	}
    }
    
    
    public boolean deleteItem(int index){
    	// An index out of range throws from get and yields false.
    	try{
    		CartItem item = this.items.get(index);
    		if (item!=null){
    			synchronized (this.items) {
    				deleteCartFile(item.getItemID());  // Removing an item also deletes its cache file.
    				this.items.remove(index);
    				Intent intent = new Intent();
                    intent.setAction("cart_date_updated");
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
    			}  			
    		}
    		return true;
    	}catch(Exception e){
    		return false;
    	}
    }        
    
    /**
     * Items whose counts add up to 0 are skipped, so an empty cart, or one with no prints, reports
     * true.
     */
    public boolean isAllSquare() {
        List<CartItem> items = this.getItems();
        for (int i=0; i<items.size(); i++) {
        	CartItem item = items.get(i);
        	
        	int allSizePrintCount = 0 ;
			for (String size : item.getSizeList()){
				if(size == null || size.isEmpty())
					continue ;
				allSizePrintCount += (item.getQuantity(size)) ;
				
			}

        	if (allSizePrintCount == 0) {
        		// Skip for items with no size/quantity.
        		continue;
        	}

			if (!item.isSquare()) {
        		return false;
        	}
        }

        return true;
    }

    
    
	@Override
	protected boolean isUploadAllDone()
	{
		// True only for a non-empty cart where every item's upload is complete; the scan stops at
		// the first item without upload info or with an incomplete upload. isUploadCompleted may
		// reset an item's status while checking.
		try{
			boolean isUploadComplete = false ;
			int j=0;
			for(  ; j< items.size(); j++ ){
				ItemUploadInfo localPhoto = items.get(j).selectedPhoto ;
		        if (localPhoto == null || (localPhoto != null && localPhoto.isUploadCompleted(items.get(j))== false) ) {
		        	break;
		        	
		        }
		    }
			
			if( j == items.size() && j > 0)
				isUploadComplete = true;
			
			return isUploadComplete ;
			
		}catch(Exception e){
			PhotoBookLogger.error(e.toString());
		}
		
		return false ;
	}

	/**
	 * Builds the checkout JSON for the given product, writes it gzip-compressed in UTF-8 to a temp
	 * file and returns the file's path. A failure while building returns an empty string; a
	 * failure while writing is only reported, and the path is still returned. Item sizes, promo
	 * codes, source counts and address validation data are added only for NORMAL_CART.
	 */
	@Override
	protected String toJSONFilePath(ProductCheckoutManager.PRODUCT product)
	{
		JSONObject cartJson = new JSONObject();
		try {
			cartJson.put("clientVersion", clientVersion);
			cartJson.put("cartVersion", "1.3");
			cartJson.put("os", CommonUtils.getOSInfo());
			cartJson.put("fpSpaceColor", AppConfig.getSpaceColor());
			// Reorder fields are sent only when the flag is set and an ID exists.
			if (isReorder && !TextUtils.isEmpty(reorderId)) {
				cartJson.put("is_reorder", isReorder);
				cartJson.put("reorder_id", reorderId);
			}
			// Item counts per photo source, indexed from Source.Local.
			int[] sourceCounts = new int[Source.values().length];
			cartJson.put("locale", CountryLocale.LocalIdentifier());
			// Later puts replace earlier ones, so the order sets priority: a user code wins, then
			// the overlay code, then the notification code, then the deep-link code. Example: no
			// user code, with deep-link and overlay codes both set, sends the overlay code with
			// promoType "overlay".
			if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
				if (getPromoCode().getCode().length() < 1 && !TextUtils.isEmpty(deepLinkPromoCode)) {
					cartJson.put("promoCode", deepLinkPromoCode);
					cartJson.put("promoType", "deeplink");
				}
				if (getPromoCode().getCode().length() < 1 && !TextUtils.isEmpty(notificationPromoCode)) {
					cartJson.put("promoCode", notificationPromoCode);
					cartJson.put("promoType", "notification_promocode");
				}
				if (getPromoCode().getCode().length() < 1 && !TextUtils.isEmpty(promoOverlayCode)) {
					cartJson.put("promoCode", promoOverlayCode);
					cartJson.put("promoType", "overlay");
				}
				if (getPromoCode().getCode().length() > 0) {
					cartJson.put("promoCode", getPromoCode().getCode());
					cartJson.put("promoType", "user");
				}
				try {
					org.json.JSONObject loggingInfo = PromoOverlayLogger.getInstance().getLoggingInfo();
					if (loggingInfo != null) {
						cartJson.put("promoOverlayLoggingInfo", loggingInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// The campaign object is sent under the campaign's own name as the key, and only
				// when both exist.
				org.json.JSONObject campaignSource = CampaignSource.getInstance().gcmCampaignSource();
				if (campaignSource != null) {
					String campaignName = CampaignSource.getInstance().campaignName();
					if (campaignName != null) {
						cartJson.put(campaignName, campaignSource);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cartJson.put("shippingMethod", shippingMethod);
			cartJson.put("ShippingAddress", new org.json.JSONObject(shippingAddressMap));
			cartJson.put("cartID", getGuid());
			if (marketCollectScreen != AnalyticsTracker.PurchaseStep.INDEX_INVALID) {
				org.json.JSONObject screenJson = new org.json.JSONObject();
				screenJson.put("screen_index", marketCollectScreen.ordinal());
				screenJson.put("screen_name", marketCollectScreen.getValue());
			}
			// Maps copy-order indices such as "R0" to the GUIDs of the carts they were copied
			// from.
			if (cartExtras.size() > 0) {
				cartJson.put("refCartIDs", new org.json.JSONObject(cartExtras));
			}
			JSONArray itemArray = new JSONArray();
			cartJson.put("items", itemArray);
			for (CartItem item : getItems()) {
				// Items with no prints are left out; for other products no size objects are built,
				// so no item reaches the array.
				if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
					int printCount = 0;
					for (String size : item.getSizeList()) {
						if (size != null && !size.isEmpty()) {
							printCount += item.getQuantity(size);
						}
					}
					if (printCount == 0) {
						continue;
					}
				}
				JSONObject sizesJson = new JSONObject();
				if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
					for (String size : item.getSizeList()) {
						JSONObject sizeJson = new JSONObject();
						int quantity = item.getQuantity(size);
						if (quantity <= 0) {
							continue;
						}
						sizeJson.put("count", quantity);
						SizeTypeController.sharedController();
						if (!SizeTypeController.isEaselType(size)) {
							sizeJson.put("finish", item.getFinish(size));
						}
						putEditInfo(sizeJson, item.getEditInfo(size));
						// Size keys are normalised so a '×' separator is sent as the letter x.
						sizesJson.put(size.replace('×', 'x'), sizeJson);
					}
				}
				if (sizesJson.size() > 0) {
					JSONObject itemJson = new JSONObject();
					itemArray.add(itemJson);
					itemJson.put("sizes", sizesJson);
					itemJson.put("itemID", item.getItemID());
					itemJson.put("itemUploadTime", item.selectedPhoto.itemUploadTime);
					if (!TextUtils.isEmpty(item.guid)) {
						itemJson.put("guid", item.guid);
					}
					itemJson.put("photoCreateTime",
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
							.format(new Date(item.createdTime)));
					// An orientation of 0 is raised to 1 on the item itself, and negative values
					// are left out.
					if (item.clientOrientation >= 0) {
						if (item.clientOrientation == 0) {
							item.clientOrientation = 1;
						}
						itemJson.put("client_ori", item.clientOrientation);
					}
					if (item.imageSize != null) {
						itemJson.put("file_size", item.imageSize);
					}
					if (item.imageCheckSum != null) {
						itemJson.put("md5", item.imageCheckSum);
					}
					if (item.getCartIdx() != null && item.getCartIdx().length() > 1) {
						itemJson.put(KEY_CART_IDX, item.getCartIdx());
					}
					// A missing source is counted and sent as Local, as the item export does.
					Source itemSource = item.getSelectedPhoto().source;
					if (itemSource == null) {
						itemSource = Source.Local;
					}
					sourceCounts[itemSource.ordinal() - Source.Local.ordinal()]++;
					itemJson.put("itemSource", itemSource.name().toLowerCase());
				}
			}
			// Example: a total of 12.345 is formatted with Locale.US as "12.35" and sent as the
			// number 12.35; the string itself is sent only if parsing fails.
			if (getTotal() > -0.001f) {
				String priceTotal = String.format(Locale.US, "%.2f", getTotal());
				try {
					cartJson.put("priceTotal", Float.parseFloat(priceTotal));
				} catch (Exception e) {
					cartJson.put("priceTotal", priceTotal);
				}
			}
			if (product == ProductCheckoutManager.PRODUCT.NORMAL_CART) {
				HashMap<String, Integer> sourceCountMap = new HashMap<String, Integer>();
				// Every source except Unknown gets an entry, including sources with a count of 0.
				for (Source source : Source.values()) {
					if (source != Source.Unknown) {
						sourceCountMap.put(source.name().toLowerCase(), sourceCounts[source.ordinal() - Source.Local.ordinal()]);
					}
				}
				cartJson.put("countForEachSources", new org.json.JSONObject(sourceCountMap));
				if (upsellingData != null && upsellingData.size() > 0) {
					cartJson.put("upsellings", new ArrayList<>(upsellingData));
				}
				if (upsellingResult != null && upsellingResult.size() > 0) {
					cartJson.put("upselling_results", upsellingResult);
				}
				if (finalUpsellingResult != null && finalUpsellingResult.size() > 0) {
					cartJson.put(UPSELLING_FINAL_RESULT_KEY, finalUpsellingResult);
				}
				org.json.JSONObject validationJson = new org.json.JSONObject();
				if (originalAddressJson != null) {
					validationJson.put("original_address", originalAddressJson);
				}
				if (correctionsMode >= 0) {
					validationJson.put("corrections_mode", correctionsMode);
				}
				if (!TextUtils.isEmpty(devMatchMode)) {
					validationJson.put("dpv_match_code", devMatchMode);
				}
				if (correctedAddressJson != null) {
					validationJson.put("corrected_address", correctedAddressJson);
				}
				if (!TextUtils.isEmpty(footNotes)) {
					validationJson.put("footnotes", footNotes);
				}
				if (!TextUtils.isEmpty(dpvFootNotes)) {
					validationJson.put("dpvfootnotes", dpvFootNotes);
				}
				if (errorFields != null) {
					validationJson.put("error_fields", errorFields);
				}
				// corrections_accepted is added only when some validation field is present;
				// additional_logs is added after this check, so logs alone do not trigger it.
				if (validationJson.length() > 0) {
					validationJson.put("corrections_accepted", correctedAccepted ? 1 : 0);
				}
				if (additionalAddressLogs != null) {
					validationJson.put("additional_logs", additionalAddressLogs);
				}
				cartJson.put("address_validation_result", validationJson);
			}
			cartJson.put("upsellType", AorBTestHelper.sharedInstance().getUpsellTypeJsonObject());
			JSONObject abTestJson = new JSONObject();
			abTestJson.put("RushService", AorBTestHelper.sharedInstance().getABTestVariations("RushService"));
			abTestJson.put("DuplicatePrintsSCU",
					AorBTestHelper.sharedInstance().getABTestVariations("DuplicatePrintsSCU"));
			cartJson.put("abTestType", abTestJson);
			if (appsFlyerData != null && appsFlyerData.length() > 0) {
				cartJson.put("appsflyer_data", appsFlyerData);
			}
			String campainValue = DeepLinkController.sharedController().getCampainValue();
			if (!TextUtils.isEmpty(campainValue)) {
				cartJson.put(CAMPAIGN_VALUE_KEY, campainValue);
			}
			String itemCachePath = PurpleRainApp.getLastInstance().getItemCachePath();
			// The temp file goes in the app's item cache directory when one is known, otherwise in
			// the default temp directory.
			File file = itemCachePath != null
					? File.createTempFile("purplerainSubmit", ".gz", new File(itemCachePath))
					: File.createTempFile("purplerainSubmit", ".gz");
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
				cartJson.writeJSONString(writer);
				writer.flush();
			} catch (Exception e) {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath",
						"FPCart File Created Failed",
						"" + Preference.getInstallID() + e.getMessage(), 1L);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "FPCart Json failed",
					Preference.getInstallID() + e.getMessage(), 1L);
			return "";
		}
	}

	/**
	 * Unlike exportJSONObject, the filter is sent as a grayed boolean instead of the raw effect
	 * value; frameW is sent as "bdr" in both.
	 */
	private void putEditInfo(JSONObject sizeJson, PhotoEditHelperBase.ImageMeta imageMeta)
	{
		if (imageMeta != null) {
			try {
				sizeJson.put("relativeZoom", imageMeta.zoom);
				sizeJson.put("rotate", imageMeta.rotate);
				sizeJson.put("relativeOffsetX", imageMeta.offsetX);
				sizeJson.put("relativeOffsetY", imageMeta.offsetY);
				sizeJson.put("flipped", imageMeta.flippedHorizontal);
				if (imageMeta.filterEffect == PhotoEditHelperBase.ImageMeta.filterEffect_Gray) {
					sizeJson.put("grayed", true);
				} else {
					sizeJson.put("grayed", false);
				}
				sizeJson.put("bdr", imageMeta.frameW);
				Logger.i("Editor info", sizeJson.toJSONString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    
    /**
     * Builds an item from a reorder item JSON, which must hold a "sizes" object; a missing one
     * throws and the method returns false. A present itemUploadTime marks the photo as already
     * uploaded. No cache file is written here; reOrder saves the raw item JSON afterwards.
     */
    public boolean addCartItemFromJsonReorder(org.json.JSONObject json)
    {
    	boolean succ = false ;
        if(json == null){
        	return succ;
        }
        
        try{
            CartItem item;
            List<String> allSizes = PrintCart.getSupportedSizes();
            item  = new CartItem(); 
            
            item.selectedPhoto = new ItemUploadInfo();
            org.json.JSONObject cartInfoJson = json.getJSONObject("sizes");
            
    		for(String s : allSizes){
    			if(cartInfoJson.isNull(s)){
    				continue;
    			}

    			org.json.JSONObject sizeJson = cartInfoJson.getJSONObject(s);
    			if (sizeJson == null){
					continue;
				}
    			
    			if(!PrintCart.parseSizeJson( item ,s, sizeJson))
            		PhotoBookLogger.error("Failed to parse size "+s+"to json.") ;
    		}
    		
			if(!json.isNull("useQuantityRecord")){
    			item.useQuantityRecord = Integer.valueOf(json.getInt("useQuantityRecord")).intValue();
			}	
			
			if(!json.isNull("itemID")){
    			item.itemID = json.getString("itemID");
			}
			
			if(!json.isNull("itemID")){
    			item.itemID = json.getString("itemID");
			}
					
			if(!json.isNull("itemUploadTime")){
    			item.selectedPhoto.uploadCompleted = true;
    			item.selectedPhoto.itemUploadTime = json.getString("itemUploadTime");
			}	
			
			// toJSONFilePath writes the source as a lowercase name, which the case-insensitive
			// match below accepts after the ordinal parse fails.
			if(!json.isNull("itemSource")) {
            	String temp = json.getString("itemSource") ;
            	try {
            		item.selectedPhoto.source = Source.values()[Integer.parseInt(temp)] ;                		
            	} catch (Exception ex) {
            		// Some legacy cart json contains the english photo source name as value.
            		try {
	            		Source[] allSources = Source.values();
            			for(Source s : allSources) {
	            			if (s.name().compareToIgnoreCase(temp) == 0){
	                			item.selectedPhoto.source = s;
	                			break;
	                		}
	            		}
	            	} catch (Exception ex2) {
            			item.selectedPhoto.source = Source.Local;
            		}
            	}
            }
			
			item.source2 = item.selectedPhoto.source;
			item.uploadCompleted = item.selectedPhoto.uploadCompleted;
			item.uploadTime = item.selectedPhoto.itemUploadTime;
            succ = this.addItem(item);
            
            
        }catch(Exception e){
        	PhotoBookLogger.sendExceptionToGA(e);	   
        }
        
        return succ;
    }
	    
	///////////////////////////////////////////////////////////////

	public boolean addCartItemFromJson(org.json.JSONObject json)
    {
    	boolean succ = false ;
        if(json == null){
        	return succ;
        }
        
        try{
            CartItem item;
            // Uses the cache JSON constructor; an item without a photo ID takes its uri as the ID,
            // without saving.
            item  = new CartItem(json); 
            if(TextUtils.isEmpty(item.getPhotoId()))
            	item.setPhotoId(item.getUri(), false);
            succ = this.addItem(item);
            
            
        }catch(Exception e){
        	PhotoBookLogger.sendExceptionToGA(e);	   
        }
        
        return succ;
    }
	
	/**
	 * The path has the form <files dir>/CartItems/<GUID>/<itemID>.psl, using the default cart's
	 * GUID no matter which instance asks. The external or internal cache directory is used only if
	 * the files path comes back empty.
	 */
	public static String getCartCachePath(Context context, String itemID)
	{
		String cachePath = context.getFileStreamPath("CartItems").getPath();
		if (cachePath == null || cachePath.isEmpty())
		{
			if (Environment.getExternalStorageState() == android.os.Environment.MEDIA_MOUNTED || !CommonUtils.isExternalStorageRemovable())
				cachePath = AppUtils.getExternalCacheDir(context).getPath();
			else
				cachePath = context.getCacheDir().getPath();		}
		
		cachePath += "/" + PrintCart.getInstance().getGuid() + "/";
		return cachePath + itemID + ".psl";
	}
	
	
	/**
	 * Same base directory as getCartCachePath, with the frame widths stored at
	 * photoFrame/photoFrames.json under the cart GUID.
	 */
	public static String getPhotoFramesCachePath(Context context) {
		String cachePath = context.getFileStreamPath("CartItems").getPath();
		
		if(TextUtils.isEmpty(cachePath)) {
			if (Environment.getExternalStorageState() == android.os.Environment.MEDIA_MOUNTED || !CommonUtils.isExternalStorageRemovable())
				cachePath = AppUtils.getExternalCacheDir(context).getPath();
			else
				cachePath = context.getCacheDir().getPath();
		}
		
		cachePath += "/" + PrintCart.getInstance().getGuid() + "/";
		return cachePath + "photoFrame/photoFrames.json";
	}
	
	public boolean HasPrintCount(){
		// Reads the default cart's items, not this instance's; an empty cart or a total of 0
		// prints gives false.
		List<CartItem> items = PrintCart.getInstance().getItems();       	
    	int printTotal = 0;
		for (int i=0; i<items.size(); i++) {
			CartItem anItem = items.get(i);
			for (String size : anItem.getSizeList()){
    			printTotal += (anItem.getQuantity(size)) ;
    		}
		}
		
        if (items.size() == 0 || printTotal == 0){
        	return false;
        }
		
	    return true ;
	}
	
	/**
	 * Deletes the item's cache file if one exists; errors are only logged.
	 */
	private void deleteCartFile(String itemID) {
        try {
        	File fp = new File(getCartCachePath(PurpleRainApp.getLastInstance(), itemID));

			if (fp.exists() && fp.isFile()){
				fp.delete();
			}
        }
        catch(Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }
	
	

	/**
	 * Fills one size of an item from its JSON. The count defaults to 0, and a missing finish
	 * defaults to GLOSSY for small sizes and MATTE for others. Edit metadata is built only when
	 * relativeZoom exists, and when both grayed and filterEffect exist, filterEffect wins because
	 * it is set later. Returns false on an exception, keeping whatever was set before it.
	 */
	private static boolean parseSizeJson(CartItem aItem, String sizeKey, org.json.JSONObject sizeJson){
		if(sizeJson == null ){
			return false;
		} 
		
		boolean valid = true;
		try{
			int count = 0;
			if(!sizeJson.isNull("count")){
				count = sizeJson.getInt("count");
			}
			
			// Initialize information.
    		if(!sizeJson.isNull("finish")){
    			aItem.setFinish(sizeKey, sizeJson.getString("finish"));
    		} else {
    			if (SizeTypeController.sharedController().getSmallSizeTypes().contains(sizeKey)){
    				aItem.setFinish(sizeKey, FINISH_GLOSSY) ;
    			}
    			else{
    				aItem.setFinish(sizeKey, FINISH_MATTE);
    			}
    		}
    		
    		aItem.putQuantityValue(sizeKey, count);
    		
    		
    		///edit info mapping to ImageMeta Object.
    		if(!sizeJson.isNull("relativeZoom")){
    			PhotoEditHelperBase.ImageMeta imageMeta = new PhotoEditHelperBase.ImageMeta();  	
    			imageMeta.zoom = (float)sizeJson.getDouble("relativeZoom");
    			
    			if(!sizeJson.isNull("rotate"))
    				imageMeta.rotate = (float)sizeJson.getDouble("rotate");
    			
    			if(!sizeJson.isNull("grayed")){
    				boolean isGray = sizeJson.getBoolean("grayed");
    				if(isGray)
    					imageMeta.filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Gray;           		
    				else
    					imageMeta.filterEffect = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
    			}
    			
    			if(!sizeJson.isNull("relativeOffsetX"))
    				imageMeta.offsetX = (float)sizeJson.getDouble("relativeOffsetX");

    			if(!sizeJson.isNull("relativeOffsetY"))
    				imageMeta.offsetY = (float)sizeJson.getDouble("relativeOffsetY");

    			if(!sizeJson.isNull("flipped"))
    				imageMeta.flippedHorizontal = sizeJson.getBoolean("flipped");

    			if(!sizeJson.isNull("filterEffect"))
    				imageMeta.filterEffect = sizeJson.getInt("filterEffect");

                if(!sizeJson.isNull("bdr"))
                    imageMeta.frameW = (float)sizeJson.getDouble("bdr");

    			aItem.setEditInfoNoSave(sizeKey, imageMeta);

    		}
    		
		}catch(Exception e){
			valid = false;
        	PhotoBookLogger.error(e.toString());
		}
		
		return valid;
	}
	
	

	
	/**
	 * Writes exportJSONObject to the item's path for the current GUID and returns whether the save
	 * worked.
	 */
	public boolean CartItem2File(CartItem item)
    {
    	boolean ret = false;
    	try{    		
    		org.json.JSONObject json = item.exportJSONObject();
    		ret = JsonFileReader.saveJSONToFile(getCartCachePath(PurpleRainApp.getLastInstance(),item.getItemID()), json);
    	}catch(Exception e){
    		PhotoBookLogger.sendExceptionToGA(e);	    		
    	}
    	return ret;
    }


	
	
	/**
	 * Keys join the item ID and size with the same separator that loadPhotoFramesInfo reads; easel
	 * sizes are skipped, and sizes without edit info get a width of 0.
	 */
	public org.json.JSONObject getPhotoFramesInfo() {
		org.json.JSONObject photoFrames = null;
		try {
			photoFrames = new org.json.JSONObject();
			for (CartItem anItem : this.getItems()) {
				List<String> sizeList = anItem.getSizeList();
				if (sizeList == null) continue;
				
				String itemID = anItem.getItemID();
				for (String size : sizeList) {
					if (!SizeTypeController.isEaselType(size)) {
						float frameWidth = 0.0f;
						PhotoEditHelperBase.ImageMeta editInfo = anItem.getEditInfo(size);
						if (editInfo != null) {
							frameWidth = editInfo.frameW;
						}
						photoFrames.put(String.format("%s－%s", itemID, size), frameWidth);
					}
				}
			}
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
		}
		return photoFrames;
	}
	
	public boolean savePhotoFramesInfo(org.json.JSONObject photoFrames ){
		if(photoFrames == null){
			return false;
		}
		boolean ret = false;
		try {
			ret = JsonFileReader.saveJSONToFile(getPhotoFramesCachePath(PurpleRainApp.getLastInstance()), photoFrames);
		} catch (Exception e ) {
			PhotoBookLogger.sendExceptionToGA(e);	    
		}
		return ret;		
	}
	
	/**
	 * Only frameW is applied, and a size without edit info gets fresh default metadata to carry
	 * it; files are not rewritten, and the result is true for any non-null input.
	 */
	public boolean loadPhotoFramesInfo(org.json.JSONObject photoFrames) {
		if (photoFrames == null)
			return false;
		
		try {
			for (CartItem anItem : this.getItems()) {
				List<String> sizeList = anItem.getSizeList();
				if (sizeList == null) continue;
				
				String itemID = anItem.getItemID();
				for (String size : sizeList) {
					if (!SizeTypeController.isEaselType(size)) {
						String key = String.format("%s－%s", itemID, size);
						if (!photoFrames.isNull(key)) {
							PhotoEditHelperBase.ImageMeta editInfo = anItem.getEditInfo(size);
							if (editInfo == null) {
								editInfo = new PhotoEditHelperBase.ImageMeta();
							}
							editInfo.frameW = (float)photoFrames.getDouble(key);
							anItem.setEditInfoNoSave(size, editInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
		}
		return true;
	}
	
	public void loadPhotoFramesInfo(){
		try {
			// Loads the frame widths saved by savePhotoFramesInfo for the current GUID and applies
			// them to the items.
			org.json.JSONObject photoFrames = JsonFileReader.getJSONFormFile(getPhotoFramesCachePath(PurpleRainApp.getLastInstance()));
			this.loadPhotoFramesInfo(photoFrames);
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
		}
	}
	
	/**
	 * Removes the gift box upsell from the current gift box item.
	 */
	public void clearGiftBox() {
		// Only the first gift-box SKU found is removed, and the item's cache file is not
		// rewritten.
		if (this.giftBoxItem != null) {
			List<String > frameUpsellTypes = this.giftBoxItem.getFrameUpsellList();
			String frontEndSku = null;
			for (String item : frameUpsellTypes) {
				if (UpsellSkuManager.getInstance().isGiftBoxUpsellType(item)) {
					frontEndSku=item;
					break;
				}
			}
			
			if (frontEndSku!=null) {
				this.giftBoxItem.deleteFrameUpsellQuantity(frontEndSku);
			}
		}
		return;
	}
	
	public void resetNewUpsellOrder() {
		this.checkedFlag = false;
	}

	
	@Override
    protected boolean copyOrder() {
    	// Turns the current cart into a copy under a new GUID, keeping a link to the old one. The
    	// old GUID is stored under "R<n>", where n is the current cartExtras size: "R0" for the
    	// first copy, "R1" for the next. Upsell-only items are deleted, the rest keep or receive
    	// the index and lose their frame upsells, promo codes are cleared, the GUID is refreshed,
    	// and every item is saved again under the new GUID.
    	boolean succ = true;
    	try{ 		
            String sourceGuid = PrintCart.getInstance().getGuid();

    		// If there is already some PCUs in it, add the copied PCUs also.
    		if(cartExtras == null) {
    			cartExtras = new HashMap<String, String>();
    		}
    		
    		String copiedIdx = String.format(Locale.getDefault(), "R%d",cartExtras.size());
			cartExtras.put(copiedIdx, sourceGuid);
			
			// Mark that now we BEGIN the copy order work.
			this.setCopyOrderStartInfo();
			
			// Drop the gift box upsell from the copied order.
        	this.clearGiftBox();
        	
        	List<CartItem> allItems = PrintCart.getInstance().getItems();
    		for(CartItem cartItem : allItems){
    			if (cartItem.isJustForUpsell()) {
    				PrintCart.getInstance().deleteItem(cartItem);
    			}
    			else {
    				// Make sure the cart idx is not empty.
    				if (cartItem.getCartIdx().length()<1) {
    					cartItem.setCartIdx(copiedIdx);
    				}
    				
    				cartItem.clearFrameUpsellList();
    			}
    		}
    		// Taken again after the deletions so removed upsell-only items are not saved again.
    		allItems = PrintCart.getInstance().getItems();
    		
    		// Clear all coupon codes, for copy order.
    		PrintCart.getInstance().getPromoCode().setCode("");
    		PrintCart.getInstance().promoOverlayCode = null;
            PrintCart.getInstance().deepLinkPromoCode = null;
            PrintCart.getInstance().notificationPromoCode = null;
            
            // Create another cart GUID for this cart.
            AnalyticsTracker.getInstance().saveCartChangedParams(PrintCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_COPYORDER);
        	// refreshCartGUID does not touch cartExtras, so the R index mapping recorded above
        	// survives into the new cart.
        	PrintCart.getInstance().refreshCartGUID();

    		for(CartItem it : allItems) {
    			// getCartCachePath now uses the new GUID, so these writes land in the new cart's
    			// directory, and a database row is added only when the file was written.
    			if(this.CartItem2File(it)){
    				DBManager.getInstance().insertPhotoItem(this.getGuid(), it);
    			}
    		}
    		
    	}
    	catch(Exception e)
    	{
    		PhotoBookLogger.error(e.toString());
        	succ = false;
        }
    	return succ ;
	}
	
	
	public void setCopyOrderStartInfo() {
		SecurePreferenceManager.instance().putBoolean(KEY_COPY_ORDER_STORED, true);
	}
	
	
	public boolean ExistCopyOrderInfo() {
		boolean succ = false;
		try {
			// Check whether this is a resume cart copy order.
    		succ = SecurePreferenceManager.instance().getBoolean(KEY_COPY_ORDER_STORED, false);
    	}
    	catch(Exception e)
    	{
    		PhotoBookLogger.error(e.toString());
        	succ = false;
        }
		return succ;
		
	}
    
	public void ClearCopyOrderInfo()
	{
		try {
			if(SecurePreferenceManager.instance().contains(KEY_COPY_ORDER_STORED))
    			SecurePreferenceManager.instance().remove(KEY_COPY_ORDER_STORED) ;
	    		
    	}
    	catch(Exception e)
    	{
    		PhotoBookLogger.error(e.toString());
        }
               
	}
	
	/**
	 * @param	json       JSON data of the order to reorder.
	 * @return				true			Success.

	 */	
    public boolean reOrder(org.json.JSONObject json){
    	
    	boolean succ = false ;        
        try{ 
        		
	       	String cartID = json.optString("cartID");
	       	org.json.JSONArray itemArray = json.optJSONArray("items");
        	        	
			// Start re-order!
			this.setCopyOrderStartInfo();
			
			// Remove all promoCodes applied.
        	this.getPromoCode().setCode("");
    		this.promoOverlayCode = null;
            this.deepLinkPromoCode = null;
            this.notificationPromoCode = null;

        	// Set reorder flag.
            this.isReorder = AppUtils.optBoolean(json, "is_reorder", true);
        	this.reorderId = json.optString("reorder_id");
        	// 1. Start a new cart, then use the cartID saved in Json.
            AnalyticsTracker.getInstance().saveCartChangedParams(this.getGuid(), AnalyticsTracker.CartChangeReason.REASON_REORDER);
	        this.refreshCartGUID() ;
	        
	        // Replaces the GUID that refreshCartGUID just made; the reset state stays, but the
	        // cart now uses the order's cartID.
	        this.setCartGUIDByJSON(cartID);
        		        	
    		// 2. Create all photo items for current cart.
    		
    		for(int i =0 ; i< itemArray.length() ; i++) {
    			org.json.JSONObject itemInfo = (org.json.JSONObject) itemArray.get(i);
    			this.addCartItemFromJsonReorder(itemInfo);
	            // Each item JSON is saved to a file named by its item ID.
	            this.JSONItem2File(itemInfo.optString("itemID"), itemInfo);
    		}
	    	
	    	// 3. upsellings, upselling_results.
    		this.clearPhotoBoxCheckState();
	    	org.json.JSONArray upsellingsArray = json.optJSONArray("upsellings");
	    	if( upsellingsArray != null ){
	    		for(int i=0; i<upsellingsArray.length(); i++){
	    			putUpsellingData( upsellingsArray.getString(i) );
	    		}
	    	}
	    	
	    	
	    	org.json.JSONObject upsellingResult = json.optJSONObject("upselling_results");
	    	if(upsellingResult != null ){
	    		Iterator<String> iter = upsellingResult.keys();
	    		while(iter.hasNext()){
	    			String sku = iter.next();
	    			updateUpsellingResult(sku, AppUtils.optBoolean(upsellingResult, sku, true) );
	    		}
	    	}
	    	

	    	org.json.JSONObject upsellingFinalResult = json.optJSONObject(UPSELLING_FINAL_RESULT_KEY);
	    	if(upsellingFinalResult != null ){
	    		Iterator<String> iter = upsellingFinalResult.keys();
	    		while(iter.hasNext()){
	    			String sku = iter.next();
	    			org.json.JSONObject skuRet = upsellingFinalResult.optJSONObject(sku);
	    			if(skuRet != null )
	    				updateUpsellingFinalResult(sku,
	    						AppUtils.optBoolean(skuRet, SELECTABLE_KEY, true), 
	    						AppUtils.optBoolean(skuRet, SELECTED_KEY, true), 
	    						AppUtils.optBoolean(skuRet, DISABLED_KEY, true)
	    				);
	    		}
	    	}
	    	
	    	succ = true ;
	    	
        }catch(Exception e){
        	e.printStackTrace() ;
        	PhotoBookLogger.error(e.toString());
        	succ = false;
        }
    	
        
    	return succ ;
    }
    

    /**
     * The first argument fills the file-name slot that CartItem2File fills with the item ID;
     * reOrder passes each item's itemID.
     */
    public boolean JSONItem2File(String cartID, org.json.JSONObject json)
    {
    	boolean ret = false;
    	try{
    		ret = JsonFileReader.saveJSONToFile(getCartCachePath(PurpleRainApp.getLastInstance(), cartID), json);
    	}catch(Exception e){
    		e.printStackTrace();
    		PhotoBookLogger.sendExceptionToGA(e);	    
    	}
    	return ret;
    }

    public void setSelectPhotoOverlayShown(boolean selectPhotoOverlayShown)
    {
        this.selectPhotoOverlayShown = selectPhotoOverlayShown;
        // Saved under a fixed key with no cart-type prefix, so it is shared by all cart types and
        // reloaded by restoreSelectPhotoOverlayShown.
        SecurePreferenceManager.instance().putBoolean("selectPhoto_OverlayShown", this.selectPhotoOverlayShown);
    }
    
    public void restoreSelectPhotoOverlayShown()
    {
        this.selectPhotoOverlayShown = SecurePreferenceManager.instance().getBoolean("selectPhoto_OverlayShown",false);
    }
    
    public void setInitialSelectPhotoCount(int count)
    {
        this.initialSelectPhotoCount = count;
        // Saved under a fixed key and reloaded by restoreInitialSelectPhotoCount; refreshCartGUID
        // sets it back to 0.
        SecurePreferenceManager.instance().putInt("selectPhoto_InitialCount", initialSelectPhotoCount);
    }
    public void restoreInitialSelectPhotoCount()
    {
        this.initialSelectPhotoCount = SecurePreferenceManager.instance().getInt("selectPhoto_InitialCount",0);
    }
    
    public void clearMarketCollectScreen() {
    	// Resets both the in-memory value and the stored preference, so a later restore also gives
    	// INDEX_INVALID.
    	marketCollectScreen=AnalyticsTracker.PurchaseStep.INDEX_INVALID;
    	
    	SecurePreferenceManager.instance().remove("MarketCollect_ScreenIndex");
    }
    
    
    public void ClearCartItems() {
    	// The loader is fetched on first use and then kept for later calls.
    	if (this.homeController == null) {
    		this.homeController = CartLoader.getInstance();
    	}
    	this.homeController.ClearCartItems();
    }
    
    public boolean LoadCartItem() {
    	boolean ret = false;
    	if (this.homeController == null) {
    		this.homeController = CartLoader.getInstance();
    	}
    	
    	ret = this.homeController.startLoadCartItems();
    	return ret;
    }
    
    /**
     * Order matters: clear() drops the holder's reference, so the later getInstance calls act on a
     * newly built cart, which first reloads the old GUID and then gets a fresh one from
     * refreshCartGUID. The BacktoHome modes also clear the photo-box check state and cached order
     * info; the other modes do nothing more.
     */
    public void ClearCartItems(CartClearMode clearMode) {
    	    	    			
    		// First, remove all CartItems from memory.
            ClearCartItems();			
            	
            getInstance().ClearCopyOrderInfo() ;
	            
	        	// Clear internal cart GUID, getting ready for a new Cart, and start a new cartID.
            getInstance().clear();
	        	getInstance().refreshCartGUID();
	        	getInstance().getPromoCode().setCode("");
	        	
	        	CartLoader.setCheckoutClicked(false);
	        	SecurePreferenceManager.instance().getInt("DropboxSelectPhotoPosition", 0);
	        // Then, based what user chose, clear data and files.
	        	if( clearMode == CartClearMode.BacktoHome
	        		|| clearMode == CartClearMode.BacktoHome_ResetUpsell)
	        	{
	        		PrintCart.getInstance().clearPhotoBoxCheckState();
	        		OrderManager.getInstance().clearCachedOrderInfo();
	        	} else if( clearMode == CartClearMode.BacktoHome_ResetUpsellOnly ){
	        		
	        	} else if( clearMode == CartClearMode.MyDeals_NoThanks ){
	        		
	        	}
        
    }
    
    /**
     * Passed to ClearCartItems(CartClearMode); only BacktoHome and BacktoHome_ResetUpsell add
     * extra clearing there.
     */
    public static enum CartClearMode{
    	Default, BacktoHome, BacktoHome_ResetUpsell, BacktoHome_ResetUpsellOnly, MyDeals_NoThanks
    }


	
}
