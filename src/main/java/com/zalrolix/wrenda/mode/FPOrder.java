/*
 * Extends the base order with item lines, reprint records, album and preview details, and the
 * parser that fills an order from the server's JSON. loadFromJson sets the inherited fields,
 * derives orderStateType from the integer state, and builds ships through Ship.loadFromJson and
 * items through Item.loadFromJson. Parceling writes the inherited fields first, through super,
 * then this class's fields, and the parcel constructor reads them back in the same order. Its
 * overrides of showPreviewButton, showCanceled and showCancelButton add the item-level and
 * ship-level rules on top of those fields.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.tools.AppUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPOrder extends BaseOrder {
    /**
     * One ordered product line; its attempt pairs with a Ship attempt, and its state feeds
     * showCancelButton.
     */
    public static class Item implements Parcelable {

        public int attempt;
        public String id;
        public String title;
        public int productTypeId;
        public int productTypeId2;
        public int quantity;
        public int state;

        public Item() {
        }

        /**
         * Reads fields in the exact order writeToParcel writes them.
         */
        protected Item(Parcel in) {
            this.attempt = in.readInt();
            this.id = in.readString();
            this.title = in.readString();
            this.productTypeId = in.readInt();
            this.productTypeId2 = in.readInt();
            this.quantity = in.readInt();
            this.state = in.readInt();
        }

        /**
         * Missing numeric keys come back as 0 and missing strings as empty, so an incomplete entry
         * still yields an Item.
         */
        public static Item loadFromJson(JSONObject jsonObject) {
            Item item = new Item();
            item.attempt = jsonObject.optInt("attempt");
            item.id = jsonObject.optString("id");
            item.title = jsonObject.optString("title");
            item.productTypeId = jsonObject.optInt("product_type_id");
            item.productTypeId2 =jsonObject.optInt("product_type_id_2");
            item.quantity = jsonObject.optInt("quantity");
            item.state  = jsonObject.optInt("state");
            return item;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.attempt);
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeInt(this.productTypeId);
            dest.writeInt(this.productTypeId2);
            dest.writeInt(this.quantity);
            dest.writeInt(this.state);
        }


        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }


    /**
     * A reprint record; loadFromJson never fills these, so reprints only arrive through a parcel
     * or direct assignment.
     */
    public static class Reprint implements Parcelable {
        public int reprintId;
        public String reprintTitle ;
        public String reprintDescription;
        public int reprintState;
        public String reprintDate;
        public String reprintNote;
        public int reprintCount;
        public int reprintLimit;

        public String reprintReason;

        public Reprint() {

        }
        /**
         * Same field order as writeToParcel below; both must change together.
         */
        protected Reprint(Parcel in) {
            reprintId = in.readInt();
            reprintTitle = in.readString();
            reprintDescription = in.readString();
            reprintState = in.readInt();
            reprintDate = in.readString();
            reprintNote = in.readString();
            reprintCount = in.readInt();
            reprintLimit = in.readInt();
            reprintReason=in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(reprintId);
            dest.writeString(reprintTitle);
            dest.writeString(reprintDescription);
            dest.writeInt(reprintState);
            dest.writeString(reprintDate);
            dest.writeString(reprintNote);
            dest.writeInt(reprintCount);
            dest.writeInt(reprintLimit);
            dest.writeString(reprintReason);
        }


        public static final Parcelable.Creator<Reprint> CREATOR = new Parcelable.Creator<Reprint>() {
            @Override
            public Reprint createFromParcel(Parcel source) {
                return new Reprint(source);
            }

            @Override
            public Reprint[] newArray(int size) {
                return new Reprint[size];
            }
        };

    }

    /**
     * Set only by loadFromJson; the parcel methods below don't carry isPa or url, so an unparceled
     * copy holds their defaults.
     */
    public boolean isPa;
    public String albumId;
    public boolean designatedVendor;
    public boolean designatedProduct;
    public boolean reprinted;

    /**
     * Initialised non-null so loadFromJson can add to it directly and callers of getItems get an
     * empty list when JSON has none.
     */
    public ArrayList<Item> items = new ArrayList<>();
    public ArrayList<Reprint> reprints = new ArrayList<Reprint>();
    public String previewUrl;
    public String url;

    public FPOrder() {

    }

    /**
     * Calls super first because the base fields sit at the front of the parcel.
     */
    protected FPOrder(Parcel in) {
        super(in);
        this.albumId = in.readString();
        this.designatedVendor = in.readByte() != 0;
        this.designatedProduct = in.readByte() != 0;
        this.reprinted = in.readByte() != 0;
        this.previewUrl = in.readString();
        // Replaces the initialised lists with ones rebuilt through the element CREATORs.
        this.items = in.createTypedArrayList(Item.CREATOR);
        this.reprints = in.createTypedArrayList(Reprint.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, matching the read order in FPOrder(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(this.albumId);
        dest.writeByte(this.designatedVendor ? (byte) 1 : (byte) 0);
        dest.writeByte(this.designatedProduct ? (byte) 1 : (byte) 0);
        dest.writeByte(this.reprinted ? (byte) 1 : (byte) 0);
        dest.writeString(this.previewUrl);
        dest.writeTypedList(this.items);
        dest.writeTypedList(this.reprints);
    }


    public static final Parcelable.Creator<FPOrder> CREATOR = new Parcelable.Creator<FPOrder>() {
        @Override
        public FPOrder createFromParcel(Parcel source) {
            return new FPOrder(source);
        }

        @Override
        public FPOrder[] newArray(int size) {
            return new FPOrder[size];
        }
    };

    /**
     * Fills the inherited fields, then converts the state code so the state and orderStateType
     * stay in step. Ships and items are appended last.
     */
    public static FPOrder loadFromJson(JSONObject jsonObject) {
        FPOrder order = new FPOrder();
        order.id = jsonObject.optString("id");
        order.dateOrdered = jsonObject.optString("date_ordered");
        order.status = jsonObject.optString("status");
        order.ipsDone = AppUtils.optBoolean(jsonObject, "is_ips_done", false);
        order.isPa = AppUtils.optBoolean(jsonObject, "is_pa", false);
        order.canCancel = AppUtils.optBoolean(jsonObject, "can_cancel", false);
        order.canChangeAddress = AppUtils.optBoolean(jsonObject, "can_change_address", false);
        order.printableReady = jsonObject.optBoolean("is_printable_ready");
        order.albumReady = jsonObject.optBoolean("is_album_ready");
        // A JSON null or missing album_id becomes an empty string rather than the text "null".
        order.albumId = !jsonObject.isNull("album_id") ? jsonObject.optString("album_id", "") : "";
        order.addressId = jsonObject.optString("address_id");
        order.photosRemoved = AppUtils.optBoolean(jsonObject, "is_photos_removed", false);
        order.contentBlock = AppUtils.optBoolean(jsonObject, "content_block", false);
        order.showChangeAddressButton = AppUtils.optBoolean(jsonObject, "show_change_address_button", false);
        order.showCancelButton = AppUtils.optBoolean(jsonObject, "show_cancel_button", false);
        order.showReorderButton = AppUtils.optBoolean(jsonObject, "show_reorder_button", false);
        order.state = jsonObject.optInt("state");
        order.orderStateType = convertOrderStateType(order.getState());
        order.designatedVendor = AppUtils.optBoolean(jsonObject, "is_designated_vendor", false);
        order.designatedProduct = AppUtils.optBoolean(jsonObject, "is_designated_product", false);
        order.reprinted = AppUtils.optBoolean(jsonObject, "is_reprinted", false);
        order.previewUrl = jsonObject.optString("preview_url");
        order.url = jsonObject.optString("url");
        if(jsonObject.optJSONArray("ship")!=null) {
            JSONArray ships = jsonObject.optJSONArray("ship");
            if (ships != null) {
                // The array is sized to the JSON length, so an entry that isn't an object leaves
                // its slot null instead of shifting the later ships.
                order.ships = new FPOrder.Ship[ships.length()];
                for (int i = 0; i < ships.length(); i++) {
                    JSONObject shipObj = ships.optJSONObject(i);
                    if (shipObj != null) {
                        BaseOrder.Ship ship = BaseOrder.Ship.loadFromJson(shipObj);
                        order.ships[i] = ship;
                    }
                }
            }
        }
        // Non-object entries are skipped, so items may hold fewer entries than the JSON array has.
        if(!jsonObject.isNull("items")){
            JSONArray items =  jsonObject.optJSONArray("items");
            for(int i = 0;i<items.length();i++){
                JSONObject itemObj = items.optJSONObject(i);
                if(itemObj!=null) {
                    FPOrder.Item item = FPOrder.Item.loadFromJson(itemObj);
                    order.items.add(item);
                }
            }
        }
        return order;
    }

    /**
     * Same test as the base: the order counts as cancelled only when the converted state is
     * canceled.
     */
    @Override
    public boolean isCancelled() {
        return (orderStateType == FPOrder.OrderStateType.canceled);
    }


    @Override
    public boolean isDormant() {
        boolean dormant = false;
        if (ships != null) {
            for (int i = 0; i < ships.length; i++) {
                if (ships[i].stateType == Ship.ShipStateType.shipped_dormant) {
                    dormant = true;
                    break;
                }
            }
        }
        return dormant;
    }


    @Override
    public boolean isShipped() {
        if (ships != null && ships.length >= 1)
            return ships[0].isShipped;
        else
            return false;
    }

    @Override
    public boolean isIOSDormant() {
        if (!isShipped())
            return false;
        if (ships[0].shippedTs <= 0)
            return false;
        else
            return AppUtils.calTimeInterval(ships[0].shippedTs, getServer_date()) <= 60;
    }

    /**
     * Uses the passed state, not the order's field: true only when it equals 5 and the order is
     * neither content-blocked nor has had its photos removed.
     */
    @Override
    public boolean showPreviewButton(int state) {
        return state == 5 && !contentBlock && !photosRemoved;
    }
    /**
     * Same decision table as the base: canceled follows the flag, states up to printing need the
     * flag, and later states show unless a ship is dormant. Only the log tag differs.
     */
    @Override
    public boolean showCanceled() {
        if (orderStateType.equals(FPOrder.OrderStateType.canceled))
            return showCancelButton;
        else if (orderStateType.compareTo(FPOrder.OrderStateType.printing) <= 0 && showCancelButton) {
            Logger.debug("FPOrder","is not show cancel");
            return true;
        }
        else if (orderStateType.compareTo(FPOrder.OrderStateType.printing) > 0 && !isDormant()) {
            Logger.debug("FPOrder","is not dormant");
            return true;
        }
        else
            return false;
    }

    /**
     * An item already cancelled never shows the button. Before shipping, the server flag decides.
     * Once shipped, the button shows for the whole order when no ship is dormant, or for a given
     * ship when that ship isn't dormant. on_hold, canceled and error orders return false.
     */
    @Override
    public boolean showCancelButton(Item item,BaseOrder.Ship ship) {
        // 9 is the cancelled state code
        if(item!=null && item.state==9){
            return false;
        }
        if(orderStateType==FPOrder.OrderStateType.auto_sending||orderStateType==OrderStateType.printing){
            return showCancelButton;
        }else{
            if(ship==null&&orderStateType==FPOrder.OrderStateType.shipped&&!isDormant()){
                return true;
            }else if(ship!=null && orderStateType==FPOrder.OrderStateType.shipped&&ship.getStateType()!= Ship.ShipStateType.shipped_dormant){
                return true;
            }
            return false;
        }
    }

    /**
     * Like the base, ignores state and returns the server's reorder flag.
     */
    @Override
    public boolean showReOrderButton(int state) {
        return showReorder();
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
