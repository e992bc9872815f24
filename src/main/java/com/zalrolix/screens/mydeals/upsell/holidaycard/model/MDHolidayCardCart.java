/*
 * Keeps the app's one holiday-card cart in memory: card items found by template id, the photos
 * they point to by item id, shipping and returning addresses, and the server cart id and cookie.
 * The update methods find or create the card for a template, attach photo, text, die-cut or text
 * image, and save each card and photo as a JSON file (.csl and .psl) in a folder named after the
 * cart GUID. addCardItemFromJson and addPhotoItemFromJson rebuild objects from those files.
 * toPostParams turns the selected card, the address and any ink-stamp item into form fields.
 * SecurePrefs holds the GUID, cookie, last edited template and last shipping address.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.R;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parceled cart carries only the version, GUID, card items, original subtotal, uploading flag
 * and shipping map; a cart rebuilt from a Parcel has an empty photo list and takes its application
 * from AppConfig.
 */
public class MDHolidayCardCart implements Parcelable// Basic cart model class
{
    /**
     * Shared instance, built lazily by getInstance and dropped by clear(), after which the next
     * getInstance builds a new cart from the values stored in SecurePrefs.
     */
    private static MDHolidayCardCart _cart = null;
    private boolean uploading = false;

    private BaseApplication context;

    /**
     * Written first by writeToParcel; the Parcel constructor reads it and ignores it, so the two
     * must keep this slot at the front.
     */
    public final static int VERSION = 1;

    private String guid;
    /**
     * Card items in insertion order; the update methods and createCardItem reuse the first card
     * that has the given template id rather than adding a second one.
     */
    private Vector<CardItem> items;
    /**
     * Photos that cards refer to by itemID; CardItem.getPhotoItem resolves its id against this
     * list, so a card only shows a photo that has been added here.
     */
    private Vector<PhotoItem> photoItems;

    public static interface OnCartCreatedListener {
        void onSuccess();
        void onFailed();
    }
    /**
     * Shipping levels go to the server unchanged as the shipping_service_level field; the cart
     * starts at standard (1).
     */
    public static int kStandardShipping = 1;
    public static int kExpeditedShipping = 2;
    public static int kOvernightShipping = 3;
    private int shipping_service_level = kStandardShipping;
    private String versionName = "1.0";
    /**
     * Sent inverted as noGiftCert: true becomes "0", false becomes "1".
     */
    private boolean applyGiftCard = true;

    /**
     * Builds the form fields for the server cart call from the selected card, the stored shipping
     * map, the returning address, the ink-stamp cart and the cart cookie; getShippingAddress()
     * must be non-null here because it is read with no check.
     */
    public HashMap<String, String> toPostParams(boolean setIsTemp) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        // With no selected card, throw null raises a NullPointerException, so callers must call
        // setSelectedCardItem first.
        if(selectedCardItem == null) {
            throw null;
        } else {
            params.put("cart_id", getGuid());
            JSONObject addressJson = new JSONObject();
            // First name, last name, addr1, city and zip are always copied; addr2, county and
            // state are copied only when the map has a value for them.
            addressJson.put(kShipAddrFirstName, getShippingAddress().get(kShipAddrFirstName));
            addressJson.put(kShipAddrLastName, getShippingAddress().get(kShipAddrLastName));
            addressJson.put(kShipAddrAddr1, getShippingAddress().get(kShipAddrAddr1));
            if(getShippingAddress().get(kShipAddrAddr2) != null) {
                addressJson.put(kShipAddrAddr2, getShippingAddress().get(kShipAddrAddr2));
            }
            addressJson.put(kShipAddrCity, getShippingAddress().get(kShipAddrCity));
            if(getShippingAddress().get(kShipAddrCounty)!= null) {
                addressJson.put(kShipAddrCounty, getShippingAddress().get(kShipAddrCounty));
            }
            if(getShippingAddress().get(kShipAddrState) != null) {
                addressJson.put(kShipAddrState, getShippingAddress().get(kShipAddrState));
            }
            addressJson.put(kShipAddrZip, getShippingAddress().get(kShipAddrZip));
            params.put("shippingAddress", addressJson.toString());
            JSONArray itemsJson = new JSONArray();
            // The items array holds the selected card first and, when the ink-stamp cart returns
            // JSON, a stamp item second, so it carries one or two entries.
            JSONObject itemJson = selectedCardItem.toJSONObject(setIsTemp);
            // The returning address, set through putReturningAddressJSON, rides inside the card
            // item under the key RA rather than as a separate field.
            if(returningAddressJSON != null)
            {
                itemJson.put("RA",returningAddressJSON);
            }
            itemsJson.put(itemJson);
            JSONObject stampItemJson = MDSelfInkStampCart.getInstance().getStampSelectedItemJson(setIsTemp);
            if(stampItemJson != null) {
                itemsJson.put(stampItemJson);
            }
            params.put("items",itemsJson.toString());
            // Cookie comes from setCartGUID or from SecurePrefs in restoreCartGUID, which restores
            // it only when a GUID was stored.
            params.put("cart_cookie", cart_cookie);
            params.put("pricingB", "0");
            params.put("shipping_service_level", String.valueOf(shipping_service_level));
            params.put("getShippingMethods", "1");
            params.put("noGiftCert", applyGiftCard ? "0" : "1");
            // The source field is sent only when the card cache manager has a holiday source, as
            // that enum constant's name.
            if(MDCardCacheManager.getInstance().getHolidaySource() != null) {
                params.put("source", MDCardCacheManager.getInstance().getHolidaySource().name());
            }
            return params;
        }
    }
    /**
     * Same as toPostParams(false), so the card JSON carries no is_temp key.
     */
    public HashMap<String, String> toPostParams() throws JSONException
    {
        return toPostParams(false);
    }


    private double subTotalOrg;//原始价格

    /**
     * Edit state for one card design: the linked photo (by id only), caption text and font, a
     * rendered text bitmap, text offsets, photo edit meta and face data; template id, die-cut id,
     * quantity and price come from MDBaseHolidayItem.
     */
    public static class CardItem extends MDBaseHolidayItem implements Parcelable {
        public static int defaultFontSize = 8;
        public static final int defaultFontColor = 0xFF000000;

        static {
            defaultFontSize = Integer.parseInt(AppConfig.getApplication().getResources().getStringArray(R.array.TXT_AVAILABEL_SIZE)[0]);
        }

        public void setInternalItemId(String internalItemId) {
            this.internalItemId = internalItemId;
        }

        /**
         * Sent as item_id in toJSONObject only when non-empty.
         */
        private String internalItemId;
        private String text;
        private int fontSize = defaultFontSize;
        private int fontColor = defaultFontColor;
        private Bitmap textImage;
        /**
         * Starts true and is sent as default_texts 1; once false, hasTemplateEdited treats the
         * card as edited.
         */
        private boolean isDefaultTextForServer = true;
        private boolean isTextChanged = false;
        private int textX;//文本的x,y，offset,只对文本有作用
        private int textY;
        private int textW;
        /**
         * Stays -1 until setFaceInfo gets a result with an eye center.
         */
        private double eyeCenterX = -1;
        private double eyeCenterY = -1;
        /**
         * Set when the card object is built; setItemstampPhotoLatestModified can replace it.
         */
        private long itemstampPhotoLatestModified = System.currentTimeMillis();
        private int orientation = 0;
        private MDImageMeta photoEditInfo;
        private WDFace totalFace;
        private List<WDFace> faces;

        /**
         * setText and the font and text-image setters below only change memory; updateText,
         * updateTextImage and clearTextImage save the card after calling them.
         */
        protected void setText(String text) {
            this.text = text;
        }

        public int getFontSize() {
            return fontSize;
        }

        protected void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontColor() {
            return fontColor;
        }

        protected void setFontColor(int fontColor) {
            this.fontColor = fontColor;
        }

        public Bitmap getTextImage() {
            return textImage;
        }

        protected void setTextImage(Bitmap textImage) {
            this.textImage = textImage;
        }

        public boolean isTextChanged() {
            return isTextChanged;
        }

        /**
         * This setter and the others that call cardItem2File save the card file right away through
         * the singleton; that save passes no image string, so the written file holds no imageData.
         */
        public void setIsTextChanged(boolean isTextChanged) {
            this.isTextChanged = isTextChanged;
            MDHolidayCardCart.getInstance().cardItem2File(this);
        }

        public boolean isDefaultTextForServer() {
            return isDefaultTextForServer;
        }
        public void setDefaultTextForServer(boolean isDefaultTextForServer) {
            this.isDefaultTextForServer = isDefaultTextForServer;
            MDHolidayCardCart.getInstance().cardItem2File(this);
        }

        public String getText() {
            return text;
        }

        public int getTextX() {
            return textX;
        }

        public int getTextY() {
            return textY;
        }

        public int getTextW() {
            return textW;
        }

        /**
         * All three offsets are set before the single save, so the file never holds a half-updated
         * offset.
         */
        public void setTextOffset(int textX, int textY, int textWidth) {
            this.textX = textX;
            this.textY = textY;
            this.textW = textWidth;
            MDHolidayCardCart.getInstance().cardItem2File(this);
        }

        /**
         * Overrides the base setter so each quantity change is also written to the card file.
         */
        @Override
        public void setQuantity(int quantity) {
            this.quantity = quantity;
            MDHolidayCardCart.getInstance().cardItem2File(this);
        }

        @Override
        public int getQuantity() {
            return quantity;
        }

        @Override
        public String getPhotoItemId() {
            return photoItemId;
        }

        /**
         * Only the photo's itemID is kept; passing null unlinks the photo. No file is written
         * here, so callers save the card themselves.
         */
        public void setPhotoItem(PhotoItem photoItem) {
            if (photoItem == null) {
                this.photoItemId = null;
                return;
            }
            this.photoItemId = photoItem.itemID;
        }

        /**
         * Looks the id up in the singleton's photo list on each call, giving null when the id is
         * empty or no photo with that itemID is in the list.
         */
        public PhotoItem getPhotoItem() {
            return MDHolidayCardCart.getInstance().getPhotoItemByItemId(this.photoItemId);
        }

        /**
         * Logs the meta, keeps it, and saves the card so the zoom, rotation, offsets and filter
         * survive a restart.
         */
        public void setEditInfo(MDImageMeta editInfo) {
            Logger.i("Exif", editInfo  != null ? editInfo.toString() : "null");
            this.photoEditInfo = editInfo;
            MDHolidayCardCart.getInstance().cardItem2File(this);
        }

        public MDImageMeta getEditInfo() {
            return this.photoEditInfo;
        }

        public double getEyeCenterX()
        {
            return this.eyeCenterX;
        }
        public void setEyeCenterX(double x)
        {
            this.eyeCenterX = x;
        }
        public double getEyeCenterY() {
            return this.eyeCenterY;
        }
        public void setEyeCenterY(double y) {
            this.eyeCenterY = y;
        }

        public long getItemstampPhotoLatestModified() {
            return this.itemstampPhotoLatestModified;
        }

        /**
         * A null result changes nothing; eye coordinates change only when the result has an eye
         * center, while the total face and face list are always replaced by the result's values.
         */
        public void setFaceInfo(WDFaceResult result)
        {
            if(result != null)
            {
                if(result.getEyeCenter() != null) {
                    setEyeCenterX(result.getEyeCenter().x);
                    setEyeCenterY(result.getEyeCenter().y);
                }
                setTotalFace(result.getTotalFace());
                setFaces(result.getAllFaces());
            }
        }

        public void setItemstampPhotoLatestModified(long tta) {
            this.itemstampPhotoLatestModified = tta;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public WDFace getTotalFace()
        {
            return totalFace;
        }

        public void setTotalFace(WDFace totalFace)
        {
            this.totalFace = totalFace;
        }

        public List<WDFace> getFaces()
        {
            return faces;
        }

        public void setFaces(List<WDFace> faces)
        {
            this.faces = faces;
        }

        public CardItem() {
        }

        /**
         * Builds the card entry for toPostParams; category_id and option_id come from the template
         * manager, so templateId must name a template it knows.
         */
        public JSONObject toJSONObject(boolean setIsTemp) throws JSONException {
            JSONObject cardJson = new JSONObject();
            cardJson.put("design_id", templateId);
            cardJson.put("product_name", PreferenceManager.getNameForHCPCU());
            cardJson.put("round_item_total_down", PriceTable.isRoundTotalDown() ? 1 : 0);
            cardJson.put("category_id", MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId).getCategoryID());
            cardJson.put("option_id", MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId).getOptionID());
            cardJson.put("die_cut_id", dieCutId);
            if(!TextUtils.isEmpty(internalItemId)) {
                cardJson.put("item_id", internalItemId);
            }

            // Photo details go out only when the linked photo resolves; edit fields are added only
            // when edit meta exists, while size, server file name and upload time are always sent
            // with the photo.
            if (getPhotoItem() != null) {
                JSONObject photoInfoJson = new JSONObject();
                if(photoEditInfo != null) {
                    photoInfoJson.put("relativeZoom", photoEditInfo.zoom);
                    photoInfoJson.put("rotate", photoEditInfo.rotate);
                    photoInfoJson.put("relativeOffsetX", photoEditInfo.offsetX);
                    photoInfoJson.put("relativeOffsetY", photoEditInfo.offsetY);
                    photoInfoJson.put("flipped", photoEditInfo.flipped);
                    // The server gets a plain flag, true only when the edit filter equals
                    // FILTER_GRAYSCALE.
                    photoInfoJson.put("grayed", photoEditInfo.filterEffect == MDImageMeta.FILTER_GRAYSCALE);
                }

                photoInfoJson.put("photo_w", getPhotoItem().imageWidth);
                photoInfoJson.put("photo_h", getPhotoItem().imageHeight);
                photoInfoJson.put("fileName", getPhotoItem().fileNameFromServer);
                photoInfoJson.put("itemUploadTime", getPhotoItem().uploadedCompleteTime);
                cardJson.put("photo_edit_info", photoInfoJson);
            }
            // Text info is sent only for non-empty text; filterText trims it and turns line breaks
            // into the two characters backslash and n.
            if (!TextUtils.isEmpty(text)) {
                JSONObject textInfoJson = new JSONObject();
                textInfoJson.put("txt", filterText(text));
                textInfoJson.put("font_size", fontSize);
                textInfoJson.put("font_color", CommonUtils.hexStringForColor(fontColor));
                textInfoJson.put("x", textX);
                textInfoJson.put("y", textY);
                textInfoJson.put("w", textW);
                textInfoJson.put("default_texts", isDefaultTextForServer ? 1 : 0);
                cardJson.put("text_edit_info", textInfoJson);
            }
            cardJson.put("count", quantity);
            cardJson.put("priceOrg", retailPrice);
            // is_temp is added only for a temporary request and is never set to 0.
            if(setIsTemp) {
                cardJson.put("is_temp", 1);
            }
            return cardJson;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the CardItem(Parcel) constructor exactly, since Parcel
         * values are read back by position.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(templateId);
            parcel.writeString(photoItemId);
            parcel.writeString(dieCutId);
            parcel.writeString(text);
            parcel.writeInt(fontSize);
            parcel.writeInt(fontColor);
            parcel.writeParcelable(textImage, flags);
            parcel.writeInt(textX);
            parcel.writeInt(textY);
            parcel.writeInt(textW);
            parcel.writeParcelable(photoEditInfo, flags);
            parcel.writeInt(quantity);
            parcel.writeDouble(eyeCenterX);
            parcel.writeDouble(eyeCenterY);
            parcel.writeLong(itemstampPhotoLatestModified);
            parcel.writeInt(orientation);
            parcel.writeParcelable(totalFace, flags);
            // Written as a typed list so the reader can rebuild it with WDFace.CREATOR.
            parcel.writeTypedList(faces);
        }

        /**
         * Reads the fields in the same order writeToParcel wrote them; fields that are not written
         * keep their initial values.
         */
        protected CardItem(Parcel in) {
            templateId = in.readString();
            photoItemId = in.readString();
            dieCutId = in.readString();
            text = in.readString();
            fontSize = in.readInt();
            fontColor = in.readInt();
            textImage = in.readParcelable(Bitmap.class.getClassLoader());
            textX = in.readInt();
            textY = in.readInt();
            textW = in.readInt();
            photoEditInfo = in.readParcelable(MDImageMeta.class.getClassLoader());
            quantity = in.readInt();
            eyeCenterX = in.readDouble();
            eyeCenterY = in.readDouble();
            itemstampPhotoLatestModified = in.readLong();
            orientation = in.readInt();
            totalFace = in.readParcelable(WDFace.class.getClassLoader());
            faces = in.createTypedArrayList(WDFace.CREATOR);
        }

        public static final Parcelable.Creator<CardItem> CREATOR = new Parcelable.Creator<CardItem>() {
            @Override
            public CardItem createFromParcel(Parcel in) {
                return new CardItem(in);
            }

            @Override
            public CardItem[] newArray(int size) {
                return new CardItem[size];
            }
        };

        /**
         * True only for a known template with no photo slot; a null or empty template id, or a
         * template the manager cannot find, gives false.
         */
        public boolean isPureCaption() {
            if (templateId == null || templateId.length() <= 0) {
                return false;
            }

            MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
            return template != null && template.getHolidayCardTemplatePhotoSlot() == null;
        }
    }

    /**
     * One selected photo: where it came from, its size, server file name, checksum and upload
     * state. Cards link to it by itemID, and PhotoItem2File saves it to a .psl file named by that
     * id.
     */
    public static class PhotoItem implements Parcelable {
        /**
         * Tolerance for isSquare: the width-to-height ratio may differ from 1 by up to 0.1.
         */
        private static float cAcceptableWidthHeightRatioDiff = 0.1f;
        public Bitmap thumbnail;//原图缩小，用作显示的初始预览图片,创建时设为空，可暂不考虑
        public float uploadProgress;//进度值
        public boolean uploadCompleted;//上传是否完成
        public int uploadStatus;// 上传出错状态码
        public boolean manuelRetried;
        public long timestampSelected;//选取图片的时间戳  （recent by selection）
        public long timestampForUpload;//上传图片是使用的时间戳  (recent by upload)
        public long timestampForDownload;//下载图片时在使用的时间戳   (recent by download)
        public long timestampCreated;//(recent by timestamp)
        public String imageSize;
        public String imageCheckSum;

        public String selectPhotoTime;
        // 上传到服务器的时间的格式化字符串
        public String uploadedCompleteTime;

        public String itemID;
        public String itemName;
        public String uri;
        public String uriFallBack;//大的fallback image
        public String preview;//上传使用照片的备用
        private Source source;
        public String cartIdx;
        public String photoid;
        public String albumname;
        public int imageWidth;
        public int imageHeight;
        public String fileNameFromServer;


        /**
         * Clears upload progress and the server-reported size, file name, file size and checksum,
         * so the photo counts as not uploaded until it is sent again.
         */
        public void ResetStatus() {
            uploadProgress = 0;
            uploadCompleted = false;
            uploadStatus = 0;
            manuelRetried = false;
            imageWidth = 0;
            imageHeight = 0;
            fileNameFromServer = "";
            imageSize = null;
            imageCheckSum = null;
        }

        public void setSource(Source source) {
            if (source == null) {
                this.source = Source.Local;
            }
            this.source = source;
        }

        /**
         * Lazily turns a missing source into Local, so callers never get null from here.
         */
        public Source getSource() {
            if (source == null)
                source = Source.Local;
            return source;
        }

        public void setImageSize(int width, int height) {
            imageWidth = width;
            imageHeight = height;
        }

        /**
         * Zero height returns false to avoid dividing by zero; otherwise, for example, 1050x1000
         * gives 1.05 and counts as square, while 1200x1000 gives 1.2 and does not.
         */
        public boolean isSquare() {
            if(0 == imageHeight) {
                return false;
            }

            float ratio = (float)imageWidth / (float)imageHeight;
            if(ratio < 1 - cAcceptableWidthHeightRatioDiff || ratio > 1 + cAcceptableWidthHeightRatioDiff) {
                return false;
            }
            return true;
        }

        /**
         * Equal width and height, including 0x0, give false, so square photos are not counted as
         * landscape.
         */
        public boolean isLandscape() {
            return imageWidth > imageHeight;
        }

        public long getTimestampCreated()
        {
            return timestampCreated;
        }

        public void setTimestampCreated(long ctime)
        {
            timestampCreated = ctime;
        }

        /**
         * All four timestamps share one reading of the clock, and selectPhotoTime holds that value
         * in milliseconds as a string so the comparator can parse it back to a long.
         */
        public PhotoItem() {
            thumbnail = null;
            uploadProgress = 0;
            uploadCompleted = false;
            uploadStatus = 0;
            manuelRetried = false;

            long now = System.currentTimeMillis();
            timestampSelected = now;
            timestampForUpload = now;
            timestampForDownload = now;
            timestampCreated = now;
            imageSize = null;
            imageCheckSum = null;

            selectPhotoTime = String.valueOf(now);
            itemID = "";
            itemName = "";
            uri = "";
            uriFallBack = "";
            preview = "";

            source = Source.Local;
            cartIdx = "";
            photoid = "";
            albumname = "";

            imageWidth = 0;
            imageHeight = 0;
            fileNameFromServer = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match PhotoItem(Parcel); the two booleans are written as single
         * bytes, 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.thumbnail, 0);
            dest.writeFloat(this.uploadProgress);
            dest.writeByte(this.uploadCompleted ? (byte) 1 : (byte) 0);
            dest.writeLong(this.timestampSelected);
            dest.writeLong(this.timestampForUpload);
            dest.writeLong(this.timestampForDownload);
            dest.writeLong(this.timestampCreated);
            dest.writeString(this.imageSize);
            dest.writeString(this.imageCheckSum);


            dest.writeInt(this.uploadStatus);
            dest.writeString(this.uploadedCompleteTime);
            dest.writeString(this.selectPhotoTime);
            // A null source is written as -1; otherwise the enum ordinal is written, so reordering
            // Source changes what old parcels read back as.
            dest.writeInt(this.source == null ? -1 : this.source.ordinal());
            dest.writeByte(this.manuelRetried ? (byte) 1 : (byte) 0);

            dest.writeString(this.itemID);
            dest.writeString(this.itemName);
            dest.writeString(this.uri);
            dest.writeString(this.preview);

            dest.writeString(this.cartIdx);
            dest.writeString(this.photoid);
            dest.writeString(this.albumname);
            dest.writeInt(this.imageWidth);
            dest.writeInt(this.imageHeight);
            dest.writeString(this.fileNameFromServer);
            dest.writeString(this.uriFallBack);
        }

        /**
         * Reads the fields back in the order writeToParcel wrote them.
         */
        protected PhotoItem(Parcel in) {
            this.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            this.uploadProgress = in.readFloat();
            this.uploadCompleted = in.readByte() != 0;
            this.timestampSelected = in.readLong();
            this.timestampForUpload = in.readLong();
            this.timestampForDownload = in.readLong();
            this.timestampCreated = in.readLong();
            this.imageSize = in.readString();
            this.imageCheckSum = in.readString();

            this.uploadStatus = in.readInt();
            this.uploadedCompleteTime = in.readString();
            this.selectPhotoTime = in.readString();
            int tmpSource = in.readInt();
            // -1 restores a null source; any other value is used as an index into Source.values().
            this.source = tmpSource == -1 ? null : Source.values()[tmpSource];
            this.manuelRetried = in.readByte() != 0;

            this.itemID = in.readString();
            this.itemName = in.readString();
            this.uri = in.readString();
            this.preview = in.readString();

            this.cartIdx = in.readString();
            this.photoid = in.readString();
            this.albumname = in.readString();
            this.imageWidth = in.readInt();
            this.imageHeight = in.readInt();
            this.fileNameFromServer = in.readString();
            this.uriFallBack = in.readString();
        }

        public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
            @Override
            public PhotoItem createFromParcel(Parcel source) {
                return new PhotoItem(source);
            }

            @Override
            public PhotoItem[] newArray(int size) {
                return new PhotoItem[size];
            }
        };
    }

    /**
     * Cart cookie from the server, kept next to the GUID in SecurePrefs and sent as cart_cookie.
     */
    private String cart_cookie;
    /**
     * Reads in writeToParcel's order: version (ignored), GUID, item list, subtotal, one-element
     * boolean array, shipping map.
     */
    private MDHolidayCardCart(Parcel in) {
        in.readInt();//version
        this.guid = in.readString();
        this.items = new Vector<CardItem>(in.readArrayList(CardItem.class.getClassLoader()));
        this.subTotalOrg = in.readDouble();

        boolean[] b = new boolean[1];
        in.readBooleanArray(b);
        this.uploading = b[0];
        b = new boolean[1];
        this.shippingAddress = in.readHashMap(HashMap.class.getClassLoader());
        this.photoItems = new Vector<PhotoItem>();
        // A Parcel cannot carry the application, so it is taken from AppConfig for the file paths.
        this.context = AppConfig.getApplication();
    }

    /**
     * Restores GUID, cookie and last edited template from SecurePrefs, then starts with empty item
     * and photo lists; cards and photos come back only through the from-JSON methods.
     */
    private MDHolidayCardCart(BaseApplication context) {
        this.context = context;
        restoreCartGUID();
        items = new Vector<CardItem>();
        photoItems = new Vector<PhotoItem>();
        versionName = HttpUtils.getVersionName();
    }

    /**
     * Double-checked creation on the class lock, so racing first calls get one cart built from
     * AppConfig's application.
     */
    public static MDHolidayCardCart getInstance() {
        if (_cart == null) {
            synchronized (MDHolidayCardCart.class) {
                if (_cart == null) {
                    _cart = new MDHolidayCardCart(AppConfig.getApplication());
                }
            }
        }
        return _cart;
    }

    /**
     * The cookie is read only when a GUID is stored; the last edited template id is restored in
     * the same call.
     */
    public String restoreCartGUID()
    {
        this.guid = SecurePrefs.instance().getString("HolidayCartGUID", "");
        if(!TextUtils.isEmpty(this.guid))
        {
            cart_cookie = SecurePrefs.instance().getString("cart_cookie", "");
        }
        restoreLastEditTemplateId();
        return this.guid;
    }

    /**
     * Keeps the new id and cookie in memory and in SecurePrefs; the GUID also picks the cache
     * folder, so files written later land under the new cart.
     */
    public void setCartGUID(String guid, String cookie)
    {
        this.guid = guid;
        this.cart_cookie = cookie;
        SecurePrefs.instance().putString("HolidayCartGUID", this.guid);
        SecurePrefs.instance().putString("cart_cookie", cookie);
    }

    /**
     * Clears the GUID and removes the stored GUID, cookie, last shipping address and last edited
     * template from SecurePrefs.
     */
    public void resetCartGUID() {
        this.guid = "";
        SecurePrefs.instance().remove("HolidayCartGUID");
        SecurePrefs.instance().remove("cart_cookie");
        removeShippingAddress();
        resetLastEditTemplateId();
    }

    public String getGuid() {
        return this.guid;
    }
    public String getCookie() { return this.cart_cookie; }
    private String lastEditTemplateId;
    private String lastEditRATemplateId;

    public String getLastEditTemplateId() {
        return lastEditTemplateId;
    }

    public static String cartCacheSubFolder = "/HolidayCardItems/";

    /**
     * Falls back to an empty id when nothing is stored.
     */
    public void restoreLastEditTemplateId() {
        lastEditTemplateId = SecurePrefs.instance().getString("LastEditTemplateId", "");
    }

    public void resetLastEditTemplateId() {
        lastEditTemplateId = "";
        SecurePrefs.instance().remove("LastEditTemplateId");
    }

    /**
     * Kept in memory and in SecurePrefs; the returning-address template id below is kept in memory
     * only.
     */
    public void setLastEditTemplateId(String templateId) {
        this.lastEditTemplateId = templateId;
        SecurePrefs.instance().putString("LastEditTemplateId", lastEditTemplateId);
    }

    public void setLastEditRATemplateId(String templateId){
        this.lastEditRATemplateId = templateId;
    }

    public String getLastEditRATemplateId(){
        return this.lastEditRATemplateId;
    }

    public boolean isApplyGiftCard(){
        return applyGiftCard;
    }

    public void setApplyGiftCard(boolean isApply){
        this.applyGiftCard = isApply;
    }


    /**
     * Writes only version, GUID, items, subtotal, uploading flag and shipping map, in the order
     * the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VERSION);
        dest.writeString(guid);
        dest.writeList(items);
        dest.writeDouble(subTotalOrg);

        boolean[] b = {uploading};
        dest.writeBooleanArray(b);
        dest.writeMap(shippingAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MDHolidayCardCart> CREATOR = new Parcelable.Creator<MDHolidayCardCart>() {
        public MDHolidayCardCart createFromParcel(Parcel in) {
            return new MDHolidayCardCart(in);
        }

        public MDHolidayCardCart[] newArray(int size) {
            return new MDHolidayCardCart[size];
        }
    };

    /**
     * Any int is accepted and sent as-is; the k*Shipping constants hold 1, 2 and 3.
     */
    public void setShippingServiceLevel(int value) {
        shipping_service_level = value;
    }

    public int getShippingServiceLevel() {
        return shipping_service_level;
    }

    /**
     * Keys read from the shipping map by toPostParams and getAddressObj.
     */
    private static String kShipAddrKnownFrom = "referredFromId";
    private static String kShipAddrFirstName = "first_name";
    private static String kShipAddrLastName = "last_name";
    private static String kShipAddrAddr1 = "addr1";
    private static String kShipAddrAddr2 = "addr2";
    private static String kShipAddrAddr3 = "addr3";
    private static String kShipAddrCity = "city";
    private static String kShipAddrCounty = "county";
    private static String kShipAddrState = "state";
    private static String kShipAddrZip = "zip";
    private static String kShipAddrPhone = "phone";
    private HashMap<String,String> shippingAddress;
    /**
     * Keeps the caller's map as given; it is stored as JSON under last_shipping_address only when
     * non-null and non-empty.
     */
    public void putShippingAddress(HashMap<String,String> sa) {
        this.shippingAddress = sa;
        if(this.shippingAddress != null) {
            if (this.shippingAddress.size() > 0) {
                SecurePrefs.instance().putString("last_shipping_address", new JSONObject(this.shippingAddress).toString());
            }
        }
    }
    /**
     * Lets the address object fill a new map; if writeToPostData throws, the exception is printed
     * and the previous shipping map is kept and stored again if non-empty.
     */
    public void putShippingAddress(AddressBase sa) {
        try {
            HashMap<String,String> addr = new HashMap<>();
            sa.writeToPostData(addr);
            this.shippingAddress = addr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(this.shippingAddress != null) {
            if (this.shippingAddress.size() > 0) {
                SecurePrefs.instance().putString("last_shipping_address", new JSONObject(this.shippingAddress).toString());
            }
        }
    }
    public HashMap<String,String> getShippingAddress() {
        return this.shippingAddress;
    }


    /**
     * Builds an address of the given class through its public no-argument constructor and copies
     * each field from the shipping map; an empty or missing map, or a failed construction, gives
     * null.
     */
    public AddressBase getAddressObj(Class<? extends AddressBase> addrClass) {
        try {
            HashMap<String,String> addrHMap = getShippingAddress();
            if(addrHMap == null || addrHMap.size() <= 0) return null;
            else {
                AddressBase addr = addrClass.getConstructor().newInstance();
                addr.setFirstName(addrHMap.get(kShipAddrFirstName));
                addr.setLastName(addrHMap.get(kShipAddrLastName));
                addr.setAddress1(addrHMap.get(kShipAddrAddr1));
                addr.setAddress2(addrHMap.get(kShipAddrAddr2));
                addr.setCity(addrHMap.get(kShipAddrCity));
                addr.setCounty(addrHMap.get(kShipAddrCounty));
                addr.setState(addrHMap.get(kShipAddrState));
                addr.setZipCode(addrHMap.get(kShipAddrZip));
                addr.setPhone(addrHMap.get(kShipAddrPhone));
                // A missing or non-numeric referral id is caught here, so the address is still
                // returned without it.
                try {
                    addr.setReferredFromId(Integer.parseInt(addrHMap.get(kShipAddrKnownFrom)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return addr;
            }
        }catch (InstantiationException e) {
            e.printStackTrace();
        }catch(InvocationTargetException e) {
            e.printStackTrace();
        }catch(NoSuchMethodException e) {
            e.printStackTrace();
        }catch(IllegalAccessException e) {
            e.printStackTrace();
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JSONObject returningAddressJSON;
    /**
     * Copies the object by serializing and reparsing it, so later changes to the caller's object
     * do not reach the cart; null clears the returning address, which toPostParams then leaves
     * out.
     */
    public void putReturningAddressJSON(JSONObject json) {
        try
        {

            if (json == null) {
                returningAddressJSON = null;
            } else {
                returningAddressJSON = new JSONObject(json.toString());
            }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    public JSONObject getReturningAddressJSON() {
        return returningAddressJSON;
    }

    /**
     * Only the stored copy is removed; the shipping map in memory stays until replaced.
     */
    private void removeShippingAddress() {
        SecurePrefs.instance().remove("last_shipping_address");
    }

    /**
     * Skips keys whose value is JSONObject.NULL; any other non-String value makes the cast throw
     * ClassCastException.
     */
    private HashMap<String, String> toMap(JSONObject jobj) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = jobj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if(jobj.get(key) != JSONObject.NULL) {
                map.put(key, (String) jobj.get(key));
            }
        }
        return map;
    }

    /**
     * Returns the first card with this template id, or null; an index that vanished during the
     * scan is caught and skipped.
     */
    public CardItem getItemByTemplateID(String templateId) {
        for (int i = 0; i < this.items.size(); ++i) {
            CardItem it = null;
            try {
                it = this.items.get(i);
            } catch (Exception ex) {

            }
            if (it == null || it.getTemplateId() == null) continue;
            if (it.getTemplateId().equals(templateId)) {
                return it;
            }
        }
        return null;
    }



    /**
     * Returns a new list of every card whose template id equals the given one; TextUtils.equals
     * also matches two null ids.
     */
    public List<CardItem> getItemsByTemplateId(String templateId) {
        if (CollectionUtils.isEmpty(items)) {
            return new ArrayList<>();
        }
        List<CardItem> cardItems = new ArrayList<>();
        for(int i=0; i< items.size(); i++) {
            CardItem cartItem = items.get(i);
            if (null != cartItem && TextUtils.equals(cartItem.getTemplateId(), templateId))
                cardItems.add(cartItem);
        }
        return cardItems;
    }


    private Bitmap previewBitmap;
    private String previewBitmapPath;

    /**
     * A new bitmap clears the saved path so convertPreviewBitmapToFile writes it again.
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        this.previewBitmap = bitmap;
        this.previewBitmapPath = null;
    }

    /**
     * Writes preview.jpg into the cart's cache folder once per bitmap and reuses the path on later
     * calls; gives null when no bitmap is set.
     */
    public String convertPreviewBitmapToFile(){
        if(previewBitmap == null){
            return null;
        }
        if(TextUtils.isEmpty(previewBitmapPath)){
            String cpath = getCardCacheDirPath(AppConfig.getApplication()) + "preview.jpg";
            previewBitmapPath = CommonUtils.convertBitmapToJpgFile(previewBitmap, cpath);
        }

        return previewBitmapPath;
    }

    /**
     * Orders cards by the numeric selectPhotoTime of their photos, oldest first; each compared
     * card must have a linked photo with a numeric time.
     */
    private class CartItemsAscendingComparator implements Comparator<CardItem> {

        @Override
        public int compare(CardItem o1, CardItem o2) {
            long t1 = Long.valueOf(o1.getPhotoItem().selectPhotoTime).longValue();
            long t2 = Long.valueOf(o2.getPhotoItem().selectPhotoTime).longValue();
            if (t1 > t2) {
                return 1;
            }
            if (t1 == t2) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Card that toPostParams sends; it must be set before that call.
     */
    private CardItem selectedCardItem;

    public void setSelectedCardItem(CardItem item) {
        selectedCardItem = item;
    }

    /**
     * Sets null when no card has this template id.
     */
    public void setSelectedCardItem(String templateId) {
        selectedCardItem = getItemByTemplateID(templateId);
    }

    public CardItem getSelectedCardItem() {
        return selectedCardItem;
    }

    public void setSubTotalOrg(double total) {
        subTotalOrg = total;
    }

    public double getSubTotalOrg() {
        return subTotalOrg;
    }


    /**
     * Copies under the list lock and wraps the copy, so callers can iterate while other threads
     * edit the cart.
     */
    public List<CardItem> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<CardItem>(this.items));
        }
    }

    public List<PhotoItem> getPhotoItems() {
        synchronized (photoItems) {
            return Collections.unmodifiableList(new ArrayList<PhotoItem>(this.photoItems));
        }
    }

    /**
     * Counts card items only, not photos.
     */
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }


    /**
     * Only drops the shared reference; files and SecurePrefs values stay, and the next getInstance
     * restores from them.
     */
    public void clear() {
        _cart = null;
    }

    /**
     * Finds or creates the card for the template, reuses the photo already holding this
     * full-resolution uri or builds and saves a new one, then links them, adds the card if absent,
     * saves it and records the template as last edited.
     */
    public CardItem updatePhoto(String templateId, String fullres, String fallback, String preview, Photo photoFromServer) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        cardItem.setTemplateId(templateId);
        PhotoItem pi = getPhotoItemByUri(fullres);
        if (pi == null) {
            pi = new PhotoItem();
            // The itemID is a hash of the full-resolution uri, and it names the photo's .psl file
            // and the link stored in the card.
            pi.itemID = HashUtils.getStringHash(fullres);
            pi.uri = fullres;
            pi.uriFallBack = fallback;
            pi.source = photoFromServer.from;
            pi.preview = preview;

            pi.imageWidth = photoFromServer.width;
            pi.imageHeight = photoFromServer.height;
            pi.timestampCreated = photoFromServer.timestamp;
            pi.imageSize = photoFromServer.size;
            pi.imageCheckSum = photoFromServer.checkSum;

            synchronized (photoItems) {
                photoItems.add(pi);
                PhotoItem2File(pi);
            }
        }
        // Linking, adding and saving happen under the items lock so a reader of items never sees
        // the card before its photo id is set.
        synchronized (items) {
            cardItem.setPhotoItem(pi);
            if (!items.contains(cardItem)) {
                items.add(cardItem);
            }
            cardItem2File(cardItem);
            setLastEditTemplateId(templateId);
            return cardItem;
        }


    }

    /**
     * Same flow as updatePhoto, but looks up an existing photo by photoid, gives a new photo the
     * server photo id as its itemID, and marks its source FreePrints.
     */
    public CardItem updatePhotoFromFreePrints(String templateId, String fullres, String fallback, String preview, Photo photoFromServer) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        cardItem.setTemplateId(templateId);
        PhotoItem pi = getPhotoItemByPhotoId(photoFromServer.id);
        if (pi == null) {
            pi = new PhotoItem();
            pi.itemID = photoFromServer.id;
            pi.uri = fullres;
            pi.uriFallBack = fallback;
            pi.source = Source.FreePrints;
            pi.preview = preview;
            pi.imageWidth = photoFromServer.width;
            pi.imageHeight = photoFromServer.height;
            pi.timestampCreated = photoFromServer.timestamp;
            pi.imageSize = photoFromServer.size;
            pi.imageCheckSum = photoFromServer.checkSum;

            synchronized (photoItems) {
                photoItems.add(pi);
                PhotoItem2File(pi);
            }
        }
        synchronized (items) {
            cardItem.setPhotoItem(pi);
            if (!items.contains(cardItem)) {
                items.add(cardItem);
            }
            cardItem2File(cardItem);
        }
        setLastEditTemplateId(templateId);
        return cardItem;
    }

    /**
     * Sets text and font in memory, adds the card if absent, then saves it once and records the
     * template as last edited.
     */
    public CardItem updateText(String templateId, String text, int fontSize, int fontColor) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        cardItem.setTemplateId(templateId);
        cardItem.setText(text);
        cardItem.setFontSize(fontSize);
        cardItem.setFontColor(fontColor);
        synchronized (items) {
            if (!items.contains(cardItem)) {
                items.add(cardItem);
            }
            cardItem2File(cardItem);
        }
        setLastEditTemplateId(templateId);
        return cardItem;
    }

    /**
     * Decodes the base64 text image; only when decoding gives a bitmap is the card updated, added
     * and saved. The template is recorded as last edited either way.
     */
    public CardItem updateTextImage(String templateId, String imageString) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        Bitmap bitmap = CommonUtils.decodeBase64Bitmap(imageString);
        if(bitmap != null) {
            Logger.d("TextRender", "Real width: " + bitmap.getWidth() + " Real height: " + bitmap.getHeight());
            cardItem.setTemplateId(templateId);
            cardItem.setTextImage(bitmap);
            synchronized (items) {
                if (!items.contains(cardItem)) {
                    items.add(cardItem);
                }
                // The base64 string is passed on so it is saved as imageData and can be decoded
                // again when the card is read back.
                cardItem2File(cardItem, imageString);
            }
        }
        setLastEditTemplateId(templateId);
        return cardItem;
    }

    /**
     * Sets the decoded bitmap on an existing card in memory only, with no save; unknown templates
     * and undecodable strings are ignored.
     */
    public void reloadTextImage(String templateId, String imageString) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) return;
        Bitmap bitmap = CommonUtils.decodeBase64Bitmap(imageString);
        if(bitmap != null) {
            Logger.d("TextRender", "Real width: " + bitmap.getWidth() + " Real height: " + bitmap.getHeight());
            cardItem.setTextImage(bitmap);
        }
    }

    /**
     * Removes the text bitmap and saves the card without imageData, so a later restore has no text
     * image.
     */
    public CardItem clearTextImage(String templateId) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        cardItem.setTemplateId(templateId);
        cardItem.setTextImage(null);
        synchronized (items) {
            if (!items.contains(cardItem)) {
                items.add(cardItem);
            }
            cardItem2File(cardItem, null);
        }
        setLastEditTemplateId(templateId);
        return cardItem;
    }

    /**
     * Sets the die-cut id, adds the card if absent, saves it and records the template as last
     * edited; a non-empty die-cut id makes hasTemplateEdited return true.
     */
    public CardItem updateDieCutId(String templateId, String dieCutId) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        cardItem.setTemplateId(templateId);
        cardItem.setDieCutId(dieCutId);
        synchronized (items) {
            if (!items.contains(cardItem)) {
                items.add(cardItem);
            }
            cardItem2File(cardItem);
        }
        setLastEditTemplateId(templateId);
        return cardItem;
    }

    /**
     * Ensures a card exists for the template and saves it, without changing the last edited
     * template.
     */
    public CardItem createCardItem(String templateId) {
        CardItem cardItem = getItemByTemplateID(templateId);
        if (cardItem == null) {
            cardItem = new CardItem();
        }
        cardItem.setTemplateId(templateId);
        synchronized (items) {
            if (!items.contains(cardItem)) {
                items.add(cardItem);
            }
            cardItem2File(cardItem);
            return cardItem;
        }
    }

    /**
     * Returns false when the list already contains the item; the check runs before the lock is
     * taken.
     */
    public boolean addCardItem(CardItem item) {
        if (items.contains(item)) {
            return false;
        }
        synchronized (items) {
            return items.add(item);
        }
    }

    /**
     * Deletes the card's .csl file first, then removes it from the list; any exception gives
     * false.
     */
    public boolean deleteCardItem(CardItem item) {
        try {
            synchronized (items) {
                deleteCardItemCache(item.getTemplateId());
                items.remove(item);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * An index out of range throws inside the try and gives false; otherwise the card's file is
     * deleted and the card removed.
     */
    public boolean deleteCardItem(int sourcePosition) { //delete by index
        try {

            CardItem item = items.get(sourcePosition);
            if (item != null) {
                synchronized (items) {
                    deleteCartItemCache(item.getTemplateId());
                    items.remove(sourcePosition);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns false when the photo is already in the list, which addPhotoItemFromJson turns into a
     * null result.
     */
    public boolean addPhotoItem(PhotoItem item) {
        if (photoItems.contains(item)) {
            return false;
        }
        synchronized (photoItems) {
            return photoItems.add(item);
        }
    }

    /**
     * Unlinks every card pointing at this photo's itemID before removing the photo, so no card
     * keeps an id that no longer resolves.
     */
    public boolean deletePhotoItem(PhotoItem item) {
        try {
            for (int i = 0; i < items.size(); ++i) {
                CardItem cpi = items.get(i);
                if (item.itemID.equals(cpi.getPhotoItemId())) {
                    cpi.setPhotoItem(null);
                }
            }
            synchronized (photoItems) {
                photoItems.remove(item);
                return true;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Null when no card has the template or the card has no linked photo.
     */
    public PhotoItem getPhotoByCartItem(String templateId) {
        CardItem cardItem = getItemByTemplateID(templateId);
        return cardItem != null ? cardItem.getPhotoItem() : null;
    }

    /**
     * An empty id gives null at once. The get is wrapped because the Vector may shrink between
     * size() and get(), which would throw ArrayIndexOutOfBoundsException; such a slot is skipped.
     */
    public PhotoItem getPhotoItemByItemId(String itemID) {
        if (TextUtils.isEmpty(itemID)) return null;
        for (int i = 0; i < this.photoItems.size(); ++i) {
            PhotoItem it = null;
            try {
                it = this.photoItems.get(i);
            } catch (Exception ex) {

            }
            if (it == null || it.itemID == null) continue;
            if (it.itemID.equals(itemID)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Same scan as getPhotoItemByItemId but matches the uri.
     */
    public PhotoItem getPhotoItemByUri(String uri) {
        if (TextUtils.isEmpty(uri)) return null;
        for (int i = 0; i < this.photoItems.size(); ++i) {
            PhotoItem it = null;
            try {
                it = this.photoItems.get(i);
            } catch (Exception ex) {

            }
            if (it == null || it.uri == null) continue;
            if (it.uri.equals(uri)) {
                return it;
            }
        }
        return null;
    }


    /**
     * Same scan but matches photoid, the field read from the saved JSON.
     */
    public PhotoItem getPhotoItemByPhotoId(String photoId) {
        if (TextUtils.isEmpty(photoId)) return null;
        for (int i = 0; i < this.photoItems.size(); ++i) {
            PhotoItem it = null;
            try {
                it = this.photoItems.get(i);
            } catch (Exception ex) {

            }

            if (it == null || it.photoid == null) continue;

            if (it.photoid.equals(photoId)) {
                return it;
            }
        }

        return null;
    }

    /**
     * True only when the cart has at least one card and every card has a photo marked uploaded
     * with a non-empty upload time; the first card failing this stops the loop early.
     */
    public boolean isUploadAllDone() {

        try {

            int i = 0;
            for (; i < this.items.size(); ++i) {

                PhotoItem pi = this.items.get(i).getPhotoItem();
                if ((pi != null && !pi.uploadCompleted)
                        || (pi != null && (pi.uploadedCompleteTime == null || pi.uploadedCompleteTime.isEmpty()))
                        || pi == null) {
                    break;
                }
            }

            // With two cards where the second has no photo, the loop breaks at i = 1, and 1 != 2
            // gives false; an empty cart ends with i = 0 and also gives false.
            if (i == this.items.size() && i > 0) {

                return true;
            }

        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Works on the singleton cart rather than this instance; the photo must be marked uploaded and
     * carry a non-empty upload time.
     */
    public boolean isUploadDone_CurrentTemplate(String cartItemTemplate_Id) {

        MDHolidayCardCart cart = MDHolidayCardCart.getInstance();
        CardItem item = cart.getItemByTemplateID(cartItemTemplate_Id);
        //纯文本卡的item为pure caption模板(不带图片的模板)，因此无须检查图片的上传状态
        if (item == null) {
            return false;
        } else if (item.isPureCaption()) {
            return true;
        }

        PhotoItem pi = item.getPhotoItem();

        if (pi == null) return false;

        return (pi.uploadCompleted && pi.uploadedCompleteTime != null && pi.uploadedCompleteTime.length() > 0);
    }

    /**
     * True when any card has a photo with a uri or preview, a die-cut id, or text no longer marked
     * as default.
     */
    public boolean hasTemplateEdited() {
        List<CardItem> items = getItems();
        if(items != null && items.size() > 0) {
            for(int i = 0; i < items.size(); i++) {
                CardItem cardItem = items.get(i);
                PhotoItem pi = cardItem.getPhotoItem();
                if((null != pi && (!TextUtils.isEmpty(pi.uri) || !TextUtils.isEmpty(pi.preview)))
                        || !TextUtils.isEmpty(cardItem.getDieCutId())
                        || !cardItem.isDefaultTextForServer) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rebuilds a photo from its saved .psl JSON; every key is optional, so a missing key keeps the
     * constructor default. A parse failure or a photo already in the list gives null.
     */
    public PhotoItem addPhotoItemFromJson(JSONObject pjobj) {

        if (pjobj == null) {
            return null;
        }

        try {
            PhotoItem pi = new PhotoItem();

            if (!pjobj.isNull("itemID")) {
                pi.itemID = pjobj.getString("itemID");
                if (getPhotoItemByUri(pi.itemID) != null) {
                    return getPhotoItemByUri(pi.itemID);
                }
            }
            if (!pjobj.isNull("itemName")) {
                pi.itemName = pjobj.getString("itemName");
            }
            if (!pjobj.isNull("CartIdx")) {
                pi.cartIdx = pjobj.getString("CartIdx");
            }
            if (!pjobj.isNull("itemUploadTime")) {
                pi.uploadedCompleteTime = pjobj.getString("itemUploadTime");
            }
            if (!pjobj.isNull("selectPhotoTime")) {
                pi.selectPhotoTime = pjobj.getString("selectPhotoTime");
            }
            if (!pjobj.isNull("timestampForDownload")) {
                pi.timestampForDownload = Long.valueOf(pjobj.getString("timestampForDownload"));
            }
            if (!pjobj.isNull("uploadCompleted")) {//上一次itemUploadTime一定有值，如果没有，则认为上传未完成
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                if (pi.uploadedCompleteTime == null) {

                    pi.uploadCompleted = false;

                } else {

                    // The stored upload time is read with the compact pattern yyyyMMddHHmmss; a
                    // string in another format throws here and the whole method returns null.
                    Date lastUploadTime = timeStampFormat.parse(pi.uploadedCompleteTime);
                    Date nowTime = new Date();
                    long diff = nowTime.getTime() - lastUploadTime.getTime();
                    // Whole days come from long division before the double conversion: an upload
                    // 15 days ago gives 15 and is marked not uploaded, while 14.5 days gives 14
                    // and keeps the saved flag.
                    double expired = diff / (1000 * 60 * 60 * 24);

                    if (expired > 14) // 如果上传成功的图片时间离现在多于2周，则认为图片已过期，重新上传
                    {
                        pi.uploadCompleted = false;
                    } else {

                        // The flag was saved as the string true or false by PhotoItem2File.
                        pi.uploadCompleted = Boolean.valueOf(pjobj.getString("uploadCompleted"));

                    }

                }


            }
            // The source may be stored as an ordinal or, as PhotoItem2File writes it, as an enum
            // name: for Local, parseInt throws and the case-insensitive name match finds Local. An
            // unmatched name leaves the source at Local.
            if (!pjobj.isNull("kCartPhotoSource")) {
                String kc = pjobj.getString("kCartPhotoSource");
                try {
                    pi.source = Source.values()[Integer.parseInt(kc)];
                } catch (Exception ex) {
                    try {
                        final Source[] startypes = Source.values();
                        for (Source tsc : startypes) {
                            if (tsc.name().compareToIgnoreCase(kc) == 0) {
                                pi.source = tsc;
                                break;
                            }
                        }
                    } catch (Exception ex2) {
                        pi.source = Source.Local;
                    }
                }
            }
            if (!pjobj.isNull("uri")) {
                pi.uri = pjobj.getString("uri");
            }

            if (!pjobj.isNull("uriFallBack")) {
                pi.uriFallBack = pjobj.getString("uriFallBack");
            }
            if (!pjobj.isNull("preview")) {
                pi.preview = pjobj.getString("preview");
            }
            if (!pjobj.isNull("imageWidth") && !pjobj.isNull("imageHeight")) {
                int width = pjobj.getInt("imageWidth");
                int height = pjobj.getInt("imageHeight");
                pi.setImageSize(width, height);
            }
            if (!pjobj.isNull("photoid")) {
                pi.photoid = pjobj.getString("photoid");
            }
            if (!pjobj.isNull("fileNameFromServer")) {
                pi.fileNameFromServer = pjobj.getString("fileNameFromServer");
            }

            // Read with the same pattern PhotoItem2File writes, so timestampCreated survives the
            // round trip to whole seconds.
            if (!pjobj.isNull("photoCreateTime")) {
                try {
                    //photoCreateTime from server: yyyy-MM-dd HH:mm:ss
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String timeStr = pjobj.optString("photoCreateTime");
                    Date date = sdf.parse(timeStr);
                    if (date != null) {
                        pi.timestampCreated = date.getTime();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!pjobj.isNull("file_size")) {
                pi.imageSize = pjobj.optString("file_size");
            }
            if (!pjobj.isNull("md5")) {
                pi.imageCheckSum = pjobj.optString("md5");
            }

            // Only a photo that is newly added to the list is returned; a duplicate gives null.
            if (addPhotoItem(pi)) {
                return pi;
            }
        } catch (Exception ex) {

        }
        return null;

    }

    /**
     * Rebuilds a card from its saved .csl JSON, adds it, and, when it names a photo, loads that
     * photo's .psl file too; any exception gives null.
     */
    public CardItem addCardItemFromJson(JSONObject citem) {

        if (citem == null) {
            return null;
        }

        try {
            CardItem cardItem = new CardItem();

            // relativeZoom is read with getDouble and must be present, or the card is not
            // restored; the other edit fields are optional.
            if (!citem.isNull("editInfo")) {
                MDImageMeta ei = new MDImageMeta();
                JSONObject eio = citem.optJSONObject("editInfo");
                ei.zoom = (float) eio.getDouble("relativeZoom");
                if (!eio.isNull("rotate")) {
                    ei.rotate = (float) eio.getDouble("rotate");
                }
                if (!eio.isNull("grayed")) {
                    boolean gray = eio.getBoolean("grayed");
                    if (gray) {
                        ei.filterEffect = MDImageMeta.FILTER_GRAYSCALE;
                    } else {
                        ei.filterEffect = MDImageMeta.FILTER_NONE;
                    }
                }
                if (!eio.isNull("relativeOffsetX")) {
                    ei.offsetX = (float) eio.getDouble("relativeOffsetX");
                }
                if (!eio.isNull("relativeOffsetY")) {
                    ei.offsetY = (float) eio.getDouble("relativeOffsetY");
                }
                if (!eio.isNull("flipped")) {
                    ei.flipped = eio.getBoolean("flipped");
                }
                // A saved filterEffect overrides the value derived from grayed, and cardItem2File
                // writes filterEffect, so files saved here restore the exact filter.
                if (!eio.isNull("filterEffect")) {
                    ei.filterEffect = eio.getInt("filterEffect");
                }

                if (!eio.isNull("bdr")) {
                    ei.frameWidth = (float) eio.getDouble("bdr");
                }
                cardItem.photoEditInfo = ei;
            }
            // optInt and optString give 0 and an empty string for missing keys, so a file without
            // fontSize or fontColor restores them as 0 rather than the defaults.
            cardItem.setQuantity(citem.optInt("count"));
            cardItem.setTemplateId(citem.optString("templateId"));
            cardItem.setDieCutId(citem.optString("dieCutId"));
            cardItem.text = citem.optString("text");
            cardItem.textX = citem.optInt("x");
            cardItem.textY = citem.optInt("y");
            cardItem.textW = citem.optInt("w");
            cardItem.setPhotoItemId(citem.optString("photoItemId"));
            cardItem.fontColor = citem.optInt("fontColor");
            cardItem.fontSize = citem.optInt("fontSize");
            cardItem.isTextChanged = citem.optBoolean("isTextChanged", false);
            cardItem.isDefaultTextForServer = citem.optBoolean("isDefaultTextForServer", true);

            // Present only in files saved by updateTextImage; a string that fails to decode leaves
            // the card without a text image.
            String imageString = citem.optString("imageData");
            if(!TextUtils.isEmpty(imageString)) {
                Bitmap bitmap = CommonUtils.decodeBase64Bitmap(imageString);
                if(bitmap != null) {
                    Logger.d("TextRender", "Real width: " + bitmap.getWidth() + " Real height: " + bitmap.getHeight());
                    cardItem.setTextImage(bitmap);
                }
            }

            // The photo file is read only after the card is added, and only when the card names a
            // photo id.
            if (addCardItem(cardItem)) {
                if (!TextUtils.isEmpty(cardItem.getPhotoItemId())) {
                    String path = getPhotoItemCachePath(AppConfig.getApplication(), cardItem.getPhotoItemId());
                    JSONObject jobjPhotoItem = JsonFileReader.getJSONFormFile(path);
                    Source source = Source.Local;
                    if (!jobjPhotoItem.isNull("kCartPhotoSource")) {
                        String kc = jobjPhotoItem.getString("kCartPhotoSource");
                        try {
                            source = Source.values()[Integer.parseInt(kc)];
                        } catch (NumberFormatException ex) {
                            try {
                                final Source[] startypes = Source.values();
                                for (Source tsc : startypes) {
                                    if (tsc.name().compareToIgnoreCase(kc) == 0) {
                                        break;
                                    }
                                }
                            } catch (Exception ex2) {
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // A saved photo with no uri is treated as unusable: the card is unlinked and
                    // the photo is not loaded.
                    if (jobjPhotoItem.isNull("uri")) {
                        cardItem.setPhotoItemId(null);
                    } else {
                        addPhotoItemFromJson(jobjPhotoItem);
                    }
                }
                return cardItem;
            }
        } catch (Exception e) {

        }
        return null;
    }

    //缓存卡ITEM，设置变动时都需调用此接口
    public boolean cardItem2File(CardItem item) {
        // Saves with no image string, so the rewritten file drops any imageData saved earlier.
        return cardItem2File(item, null);
    }

    /**
     * Writes the card's edit meta, quantity, die-cut, template, text, offsets, font, photo id and
     * flags under the keys addCardItemFromJson reads; any exception gives false.
     */
    private boolean cardItem2File(CardItem item, String imageString) {
        boolean result = false;

        try {
            JSONObject jobj = new JSONObject();
            JSONObject editObj = new JSONObject();

            MDImageMeta ei = item.getEditInfo();
            if (ei != null) {
                editObj.put("relativeZoom", (double) ei.zoom);
                editObj.put("rotate", (double) ei.rotate);
                editObj.put("relativeOffsetX", (double) ei.offsetX);
                editObj.put("relativeOffsetY", (double) ei.offsetY);
                editObj.put("flipped", ei.flipped);
                editObj.put("filterEffect", ei.filterEffect);
                editObj.put("bdr", (double) ei.frameWidth);
                jobj.put("editInfo", editObj);
            }

            jobj.put("count", item.getQuantity());
            jobj.put("dieCutId", item.getDieCutId());
            jobj.put("templateId", item.getTemplateId());
            jobj.put("text", item.getText());
            jobj.put("x",item.textX);
            jobj.put("y",item.textY);
            jobj.put("w",item.textW);
            jobj.put("fontSize", item.getFontSize());
            jobj.put("fontColor", item.getFontColor());
            jobj.put("photoItemId", item.getPhotoItemId());
            jobj.put("isTextChanged", item.isTextChanged());
            jobj.put("isDefaultTextForServer", item.isDefaultTextForServer());
            if(!TextUtils.isEmpty(imageString)) {
                jobj.put("imageData", imageString);
            }

            // The file name comes from the template id, so each template has at most one card file
            // per cart folder.
            String path = getCardItemCachePath(context, item.getTemplateId());
            result = JsonFileReader.saveJSONToFile(path, jobj);

        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    //缓存图片，(文件名由itemid决定)
    public boolean PhotoItem2File(PhotoItem pItem) {

        // Writes the photo under the keys addPhotoItemFromJson reads, into a file named by its
        // itemID; any exception, including a null cartIdx, gives false.
        boolean result = false;
        try {
            JSONObject genlpObj = new JSONObject();
            genlpObj.put("itemID", pItem.itemID);
            genlpObj.put("itemName", pItem.itemName);
            // CartIdx is saved only when longer than one character.
            if (pItem.cartIdx.length() > 1) {

                genlpObj.put("CartIdx", pItem.cartIdx);
            }

            genlpObj.put("itemUploadTime", pItem.uploadedCompleteTime);
            genlpObj.put("selectPhotoTime", pItem.selectPhotoTime);
            genlpObj.put("timestampForUpload", String.valueOf(pItem.timestampForUpload));
            genlpObj.put("timestampForDownload", String.valueOf(pItem.timestampForDownload));
            // Stored as a string so the reader can turn it back with Boolean.valueOf.
            genlpObj.put("uploadCompleted", String.valueOf(pItem.uploadCompleted));
            //process timestampCreated(recent by timestamp)
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Formats in the default locale with the same pattern addPhotoItemFromJson parses.
            String timeStr = sdf.format(pItem.timestampCreated);
            genlpObj.put("photoCreateTime", timeStr);

            if(pItem.imageSize != null) {
                genlpObj.put("file_size", pItem.imageSize);
            }
            if(pItem.imageCheckSum != null) {
                genlpObj.put("md5", pItem.imageCheckSum);
            }

            // The enum name is written, and a null source is saved as Local.
            if (pItem.source != null) {

                genlpObj.put("kCartPhotoSource", pItem.source.name());
            } else {
                genlpObj.put("kCartPhotoSource", Source.Local.name());
            }
            genlpObj.put("uri", pItem.uri);
            genlpObj.put("uriFallBack", pItem.uriFallBack);
            genlpObj.put("preview", pItem.preview);

            genlpObj.put("imageWidth", pItem.imageWidth);
            genlpObj.put("imageHeight", pItem.imageHeight);
            genlpObj.put("photoid", pItem.photoid);
            genlpObj.put("fileNameFromServer", pItem.fileNameFromServer);

            String path = getPhotoItemCachePath(context, pItem.itemID);
            result = JsonFileReader.saveJSONToFile(path, genlpObj);

        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Starts from the app's private files path for HolidayCardItems and only when that is empty
     * picks external or internal cache; the cart GUID is then appended as a subfolder.
     */
    public String getCardCacheDirPath(Context context) {

        String path = context.getFileStreamPath("HolidayCardItems").getPath();
        if(null == path || path.isEmpty()) {
            boolean mExternalCacheWriteable = true;
            //use the external cache when storage is mounted or not removable
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !CommonUtils.isExternalStorageRemovable()) {
                mExternalCacheWriteable = true;
            } else {
                mExternalCacheWriteable = false;
            }
            if (mExternalCacheWriteable)
                path = CommonUtils.getExternalCacheDir(context).getPath();
            else path = context.getCacheDir().getPath();
        }

        // With guid abc the result is the base path plus /abc/, so a new GUID gives a new folder
        // and files saved for the old cart are no longer found.
        path += "/" + guid + "/";
        return path;
    }

    /**
     * For template T1 this gives the cart folder plus T1.csl.
     */
    public String getCardItemCachePath(Context context, String templateId) {

        String path = getCardCacheDirPath(context);
        path += templateId + ".csl";

        return path;
    }

    /**
     * For item id P1 this gives the cart folder plus P1.psl.
     */
    public String getPhotoItemCachePath(Context context, String itemID) {

        String path = getCardCacheDirPath(context);
        path += itemID + ".psl";

        return path;
    }

    /**
     * Deletes the card file only when it exists as a regular file; errors are ignored.
     */
    private void deleteCartItemCache(String templateId) {
        try {
            File fi = new File(getCardItemCachePath(context, templateId));
            if (fi.exists() && fi.isFile()) {
                fi.delete();
            }
        } catch (Exception ex) {
        }
    }

    private void deletePhotoItemCache(String itemID) {
        try {
            File fi = new File(getPhotoItemCachePath(context, itemID));
            if (fi.exists() && fi.isFile()) {
                fi.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sums quantities over a snapshot of the singleton's cards: quantities 0 and 3 give 3 and
     * true, while no cards or a total of 0 give false.
     */
    public boolean HasHolidayCard(){
        List<CardItem> cartItems = getInstance().getItems();

        int totalQuantity = 0;
        for (int i = 0; i < cartItems.size(); ++i) {
            totalQuantity = totalQuantity + cartItems.get(i).getQuantity();
        }

        if (cartItems.size() == 0 || totalQuantity == 0) {
            return false;
        }
        return true;
    }

    /**
     * Same deletion as deleteCartItemCache; deleteCardItem(CardItem) uses this one.
     */
    private void deleteCardItemCache(String templateId) {
        try {
            File fi = new File(getCardItemCachePath(context, templateId));
            if (fi.exists() && fi.isFile()) {
                fi.delete();
            }
        } catch (Exception ex) {
        }
    }


    /**
     * The snapshot list holds the cart's own PhotoItem objects, so each reset changes the photos
     * in the cart.
     */
    public static void clearCartiItemUploadStatus() {
        for (PhotoItem pi : getInstance().getPhotoItems()) {
            pi.ResetStatus();
        }
    }


    /**
     * Clears the old GUID and every photo's upload state, then asks the server for a new cart. On
     * a true result the new id and cookie are stored, upload state is cleared again, and onSuccess
     * runs; any other outcome calls onFailed.
     */
    public static void resetAndRecreateCartGUID(final OnCartCreatedListener listener) {
        getInstance().resetCartGUID();
        clearCartiItemUploadStatus();
        FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null) {
                    // optBoolean gives false when result is missing, which takes the onFailed path
                    // below.
                    boolean success = result.optBoolean("result");
                    if (success) {
                        String guid = result.optString("cart_id");
                        String cookie = result.optString("cart_cookie");
                        MDHolidayCardCart.getInstance().setCartGUID(guid, cookie);
                        clearCartiItemUploadStatus();
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }


    public static String kOverlayDialogPrompted = "kOverlayDialogPrompted";

    /**
     * Null or empty input is returned unchanged; otherwise the text is trimmed, leading and
     * trailing line breaks are dropped, and inner ones become a backslash and n, so two lines A
     * and B become A\nB as one line.
     */
    public static String filterText(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        text = text.trim();
        while (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        while (text.startsWith("\n")) {
            text = text.substring(1, text.length());
        }
        return text.replace("\n", "\\n");
    }
}
