/*
 * Models a print order and its shipments as Android Parcelables, and turns server codes and flags
 * into the decisions the UI shows. The integer state maps to OrderStateType through
 * convertOrderStateType. Each Ship's "state" text maps to ShipStateType through
 * convertShipStateType. Methods such as showCanceled, showChangeAddress and getShipStatusInfo then
 * combine those enums with the server-sent button flags and the ships array. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and subclasses
 * append their own fields after these.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.AppUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrendait.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseOrder implements Parcelable {
    /**
     * Declaration order matters: showCanceled and showChangeAddress compare against printing with
     * compareTo, so auto_sending and printing are the only values at or below it, and the rest
     * count as later than printing.
     */
    public enum OrderStateType {
        auto_sending, printing, shipped, canceled, on_hold, error


    }
    protected String id;
    protected String dateOrdered;
    protected String addressId;
    protected String status;
    protected boolean ipsDone;
    protected boolean printableReady;
    protected boolean albumReady;
    protected boolean canCancel;
    protected boolean canChangeAddress;
    protected boolean photosRemoved;
    protected boolean contentBlock;
    protected boolean showChangeAddressButton;
    protected boolean showCancelButton;
    protected boolean showReorderButton;
    protected long serverDate;
    // 16 is the server's auto-sending state code
    protected int state = 16;

    /**
     * Stays null until a subclass parser fills it; isShipped, isIOSDormant and getShipStatusInfo
     * read index 0 as the primary shipment.
     */
    protected Ship[] ships;
    /**
     * Defaults to auto_sending to agree with the default state of 16 under convertOrderStateType;
     * parsers overwrite both together.
     */
    public OrderStateType orderStateType = OrderStateType.auto_sending;

    /**
     * One shipment attempt of the order, parsed from a JSON "ship" entry and carried inside the
     * order's parcel as a typed array.
     */
    public static class Ship implements Parcelable {
        public enum ShipStateType {
            shipped_not_late, shipped_late, shipped_very_late, shipped_dormant, error
        };
        public String attempt;
        public String productTypeId;
        public String trackingNo;
        public String[] trackingNoList;
        public boolean isShipped;
        public boolean isDelivered;
        public String shippedDate;
        public String deliveredDate;

        // Timestamps in milliseconds
        public long shippedTs;
        public long deliveredTs;

        // State will be one of "Not Late", "Late", "Very Late", "Dormant"
        public String state;
        public String reprintWarningTitle;
        public String reprintWarningMessage;
        public String cannotReprintReason;

        /**
         * Derived from the state text by convertShipStateType in loadFromJson; an instance built
         * with the no-arg constructor keeps shipped_not_late.
         */
        public ShipStateType stateType = ShipStateType.shipped_not_late;

        /**
         * Starts with an empty array so trackingNoList is non-null even when the JSON has no
         * tracking list.
         */
        public Ship() {
            trackingNoList = new String[0];
        }

        public ShipStateType getStateType() {
            return stateType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.attempt);
            dest.writeString(this.productTypeId);
            dest.writeString(this.trackingNo);
            dest.writeStringArray(this.trackingNoList);
            dest.writeByte(this.isShipped ? (byte) 1 : (byte) 0);
            dest.writeByte(this.isDelivered ? (byte) 1 : (byte) 0);
            dest.writeString(this.shippedDate);
            dest.writeString(this.deliveredDate);
            dest.writeLong(this.shippedTs);
            dest.writeLong(this.deliveredTs);
            dest.writeString(this.state);
            dest.writeString(this.reprintWarningTitle);
            dest.writeString(this.reprintWarningMessage);
            dest.writeString(this.cannotReprintReason);
            // The enum travels as a Serializable, so the constructor casts it back.
            dest.writeSerializable(this.stateType);
        }

        protected Ship(Parcel in) {
            this.attempt = in.readString();
            this.productTypeId = in.readString();
            this.trackingNo = in.readString();
            this.trackingNoList = in.createStringArray();
            this.isShipped = in.readByte() != 0;
            this.isDelivered = in.readByte() != 0;
            this.shippedDate = in.readString();
            this.deliveredDate = in.readString();
            this.shippedTs = in.readLong();
            this.deliveredTs = in.readLong();
            this.state = in.readString();
            this.reprintWarningTitle = in.readString();
            this.reprintWarningMessage = in.readString();
            this.cannotReprintReason = in.readString();
            this.stateType = (ShipStateType) in.readSerializable();
        }

        public static final Creator<Ship> CREATOR = new Creator<Ship>() {
            @Override
            public Ship createFromParcel(Parcel source) {
                return new Ship(source);
            }

            @Override
            public Ship[] newArray(int size) {
                return new Ship[size];
            }
        };

        /**
         * Missing string keys come back from optString as empty strings and missing numbers as 0,
         * so a sparse JSON object still yields a usable Ship with stateType error.
         */
        public static Ship loadFromJson(JSONObject jsonObject) {
            Ship ship = new Ship();
            ship.attempt = jsonObject.optString("attempt");
            ship.deliveredDate = jsonObject.optString("delivered");
            // Scaled by 1000 into the milliseconds the timestamp fields hold; a missing key stays
            // 0, which isIOSDormant treats as not dated.
            ship.deliveredTs = 1000 * jsonObject.optLong("delivered_ts");
            ship.shippedDate = jsonObject.optString("shipped");
            ship.shippedTs = 1000 * jsonObject.optLong("shipped_ts");
            ship.isDelivered = AppUtils.optBoolean(jsonObject, "is_delivered", false);
            ship.isShipped = AppUtils.optBoolean(jsonObject, "is_shipped", false);
            ship.productTypeId = jsonObject.optString("product_type_id");
            ship.trackingNo = jsonObject.optString("tracking_no");
            ship.reprintWarningTitle = jsonObject.optString("reprint_warning_title");
            ship.reprintWarningMessage = jsonObject.optString("reprint_warning_message");
            ship.cannotReprintReason = jsonObject.optString("can_not_reprint_reason");
            JSONArray trackArray = jsonObject.optJSONArray("tracking_no_list");
            // A missing or empty list leaves the constructor's empty array in place instead of a
            // zero-length replacement.
            if (trackArray != null && trackArray.length() > 0) {
                ship.trackingNoList = new String[trackArray.length()];
                for (int i = 0; i < trackArray.length(); i++) {
                    ship.trackingNoList[i] = trackArray.optString(i);
                }
            }
            ship.state = jsonObject.optString("state");
            ship.stateType = convertShipStateType(ship.state);
            return ship;
        }

        /**
         * Matches the exact, case-sensitive labels only; for example "late" or an empty string
         * falls to the default and gives error.
         */
        public static ShipStateType convertShipStateType(String state) {
            switch (state) {
                case "Not Late":
                    return ShipStateType.shipped_not_late;
                case "Late":
                    return ShipStateType.shipped_late;
                case "Very Late":
                    return ShipStateType.shipped_very_late;
                case "Dormant":
                    return ShipStateType.shipped_dormant;
                default:
                    return ShipStateType.error;
            }
        }
    }

    public BaseOrder() {

    }

    /**
     * Reads in the same order as writeToParcel below; FPOrder calls this first, then reads its own
     * fields from the same parcel.
     */
    protected BaseOrder(Parcel in) {
        this.id = in.readString();
        this.dateOrdered = in.readString();
        this.status = in.readString();
        this.ipsDone = in.readByte() != 0;
        this.printableReady = in.readByte() != 0;
        this.albumReady = in.readByte() != 0;
        this.canCancel = in.readByte() != 0;
        this.canChangeAddress = in.readByte() != 0;
        this.serverDate = in.readLong();
        this.addressId = in.readString();
        this.photosRemoved = in.readByte() != 0;
        this.contentBlock = in.readByte() != 0;
        this.showChangeAddressButton = in.readByte() != 0;
        this.showCancelButton = in.readByte() != 0;
        this.showReorderButton = in.readByte() != 0;
        this.state = in.readInt();
        // Rebuilds the ships array through Ship.CREATOR, mirroring writeTypedArray on the write
        // side.
        this.ships = in.createTypedArray(Ship.CREATOR);
        this.orderStateType = (OrderStateType) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.dateOrdered);
        dest.writeString(this.status);
        dest.writeByte(this.ipsDone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.printableReady ? (byte) 1 : (byte) 0);
        dest.writeByte(this.albumReady ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canCancel ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canChangeAddress ? (byte) 1 : (byte) 0);
        dest.writeLong(this.serverDate);
        dest.writeString(this.addressId);
        dest.writeByte(this.photosRemoved ? (byte) 1 : (byte) 0);
        dest.writeByte(this.contentBlock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showChangeAddressButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showCancelButton ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showReorderButton ? (byte) 1 : (byte) 0);
        dest.writeInt(this.state);
        dest.writeTypedArray(this.ships, flags);
        dest.writeSerializable(this.orderStateType);
    }


    public boolean isCancelled() {
        return (orderStateType == OrderStateType.canceled);
    }

    public boolean isCan_change_address() {
        return canChangeAddress;
    }

    public String getId() {
        return id;
    }

    public String getDate_ordered() {
        return dateOrdered;
    }

    public long getServer_date() {
        return serverDate;
    }

    public void setServer_date(long server_date) {
        this.serverDate = server_date;
    }

    public String getAddress_id() {
        return addressId;
    }

    public int getState() {
        return state;
    }

    public Ship[] getShips() {
        return ships;
    }

    public boolean is_printable_ready() {
        return printableReady;
    }

    public boolean is_album_ready() {
        return albumReady;
    }

    public boolean isCan_cancel() {
        return canCancel;
    }

    public boolean is_photos_removed() {
        return photosRemoved;
    }

    public boolean isContent_block() {
        return contentBlock;
    }

    public OrderStateType getOrderStateType() {
        return orderStateType;
    }

    /**
     * True as soon as any ship is marked shipped_dormant; with null ships or no dormant entry the
     * result is false.
     */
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


    /**
     * Looks only at the first ship; a null or empty array counts as not shipped.
     */
    public boolean isShipped() {
        if (ships != null && ships.length >= 1)
            return ships[0].isShipped;
        else
            return false;
    }

    /**
     * Needs a shipped first ship with a positive shippedTs, then compares AppUtils.calTimeInterval
     * between that timestamp and serverDate against 60; a zero timestamp returns false without
     * calling it.
     */
    public boolean isIOSDormant() {
        if (!isShipped())
            return false;
        if (ships[0].shippedTs <= 0)
            return false;
        else
            return AppUtils.calTimeInterval(ships[0].shippedTs, serverDate) <= 60;
    }

    /**
     * The base order never shows a preview; FPOrder overrides this with its own rule.
     */
    public boolean showPreviewButton(int state) {
        return false;
    }
    /**
     * Traced by state: canceled returns the server flag; auto_sending or printing returns true
     * only when the flag is set; shipped, on_hold or error returns true unless some ship is
     * dormant. For example, shipped with one dormant ship gives false.
     */
    public boolean showCanceled() {
        if (orderStateType.equals(OrderStateType.canceled))
            return showCancelButton;
        else if (orderStateType.compareTo(OrderStateType.printing) <= 0 && showCancelButton) {
            Logger.debug("BaseOrder","is not show cancel");
            return true;
        }
        else if (orderStateType.compareTo(OrderStateType.printing) > 0 && !isDormant()) {
            Logger.debug("BaseOrder","is not dormant");
            return true;
        }
        else
            return false;
    }

    /**
     * Base default hides the per-item cancel button; FPOrder supplies the real rule.
     */
    public boolean showCancelButton(FPOrder.Item item,Ship ship) {
        return false;
    }
    /**
     * Canceled and shipped orders never offer an address change; on_hold and error, which sort
     * after printing, always do; auto_sending and printing defer to the server flag.
     */
    public boolean showChangeAddress() {
        if (orderStateType == OrderStateType.canceled) {
            return false;
        } else if (orderStateType == OrderStateType.shipped) {
            return false;
        } else if (orderStateType.compareTo(OrderStateType.printing) > 0) {  //> printing
            return true;
        } else { //<= printing
            return showChangeAddressButton;
        }
    }

    public boolean showReorder() {
        return showReorderButton;
    }

    /**
     * The state argument is ignored; the answer comes only from the server's show_reorder_button
     * flag.
     */
    public boolean showReOrderButton(int state) {
        return showReorder();
    }

    /**
     * Any code outside the five known values, such as 0 from a missing JSON key, maps to error.
     */
    public static OrderStateType convertOrderStateType(int orderState) {
        switch (orderState) {
            case 16:
                return OrderStateType.auto_sending;
            case 8:
                return OrderStateType.printing;
            case 6:
                return OrderStateType.shipped;
            case 9:
                return OrderStateType.canceled;
            case 13:
                return OrderStateType.on_hold;
            default:
                return OrderStateType.error;
        }
    }

    /**
     * Builds the status text for the ship whose attempt matches, or for the first ship. The
     * headline and detail stay null when there are no ships, unless the order is on hold or
     * canceled.
     */
    public ShipStatus getShipStatusInfo(int attempt) {
        ShipStatus status = new ShipStatus();
        Ship applyShip = null;
        if (getShips() != null && getShips().length > 0) {
            for (Ship s : getShips()) {
                // Ship.attempt is kept as a string, so the int is converted before comparing; for
                // example, attempt 2 matches a ship whose attempt is "2".
                if (String.valueOf(attempt).equals(s.attempt)) {
                    applyShip = s;
                    break;
                }
            }
            // Fall back to the first ship when no attempt matches
            if( applyShip == null){
                applyShip = getShips()[0];
            }
            // Not shipped and not delivered reads as printing; shipped but undelivered shows ship
            // and arrive-by dates, or the delivered-on wording when dormant; delivered shows both
            // dates.
            if(!applyShip.isShipped && !applyShip.isDelivered) {
                status.headline = CountryLocale.getString(R.string.TXT_PRINTING);
                status.detail = CountryLocale.getString(R.string.TXT_ARRIVE_BY) + " " + applyShip.deliveredDate;
            }else if(applyShip.isShipped && !applyShip.isDelivered){
                if(Ship.ShipStateType.shipped_dormant == applyShip.stateType){
                    status.headline = CountryLocale.getString(R.string.TXT_SHIP_ON) +" " +applyShip.shippedDate;
                    status.detail = CountryLocale.getString(R.string.TXT_DELIVERED_ON) + " " + applyShip.deliveredDate;
                }else{
                    status.headline = CountryLocale.getString(R.string.TXT_SHIP_ON) +" " +applyShip.shippedDate;
                    status.detail = CountryLocale.getString(R.string.TXT_ARRIVE_BY)+" "+applyShip.deliveredDate;
                }
            }else if(applyShip.isDelivered){
                status.headline = CountryLocale.getString(R.string.TXT_SHIP_ON) +" " +applyShip.shippedDate;
                status.detail = CountryLocale.getString(R.string.TXT_DELIVERED_ON)+" "+applyShip.deliveredDate;
            }else if(!TextUtils.isEmpty(applyShip.shippedDate)&&!TextUtils.isEmpty(applyShip.deliveredDate)){
            }
        }
        // Order-level on_hold or canceled overrides whatever the ship produced and clears detail,
        // and this also applies when there are no ships.
        if (getOrderStateType() == OrderStateType.on_hold) {
            status.headline = CountryLocale.getString(R.string.TXT_ON_HOLD);
            status.detail = null;
        } else if (getOrderStateType() == OrderStateType.canceled) {
            status.headline = CountryLocale.getString(R.string.TXT_ORDER_STATE_CANCLLED);
            status.detail = null;
        }

        return status;
    }


    /**
     * Two display lines produced by getShipStatusInfo, parcelable so the pair can be passed as is.
     */
    public static class ShipStatus implements Parcelable {
        public String headline;
        public String detail;

        public ShipStatus() {
        }

        protected ShipStatus(Parcel in) {
            this.headline = in.readString();
            this.detail = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.headline);
            dest.writeString(this.detail);
        }


        public static final Parcelable.Creator<ShipStatus> CREATOR = new Parcelable.Creator<ShipStatus>() {
            @Override
            public ShipStatus createFromParcel(Parcel source) {
                return new ShipStatus(source);
            }

            @Override
            public ShipStatus[] newArray(int size) {
                return new ShipStatus[size];
            }
        };
    }


}
