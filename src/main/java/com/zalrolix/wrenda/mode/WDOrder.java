/*
 * Order model built from server JSON and passed between Android components as a Parcelable.
 * loadFromJson fills the inherited BaseOrder fields and the arrays of PurchasedBook and Ship, then
 * derives orderStateType from the numeric state. The Parcel constructor and writeToParcel must
 * read and write the same fields in the same order, and PurchasedBook follows the same rule. The
 * status queries combine orderStateType, showCancelButton, the ships array and serverDate to
 * decide what an order screen may show.
 */
package com.zalrolix.wrenda.mode;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WDOrder extends BaseOrder {

    /**
     * One book inside an order, parsed by loadFromJson. Its field order in writeToParcel must
     * match the Parcel constructor.
     */
    public static class PurchasedBook implements Parcelable {

        private String id;
        private int attempt;
        private int pages;
        private String bookName;
        private String cover;
        private boolean canEdit;
        private String size;
        private String extraString;
        private boolean square = false;
        private String dimensionVersion = null;

        public boolean can_edit() {
            return canEdit;
        }

        public PurchasedBook() {

        }

        public int getPages() {
            return pages;
        }

        public String getId() {
            return id;
        }

        public String getBook_name() {
            return bookName;
        }

        public void setBook_name(String book_name) {
            bookName = book_name;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getSize() {
            return size;
        }


        public boolean isSquare() {
            return square;
        }

        public String getDimensionVersion() {
            return dimensionVersion;
        }

        /**
         * optString gives an empty string and optInt gives 0 for missing keys. A book from sparse
         * JSON therefore has "" for id, name, cover, size and dimensionVersion, never null.
         */
        public static PurchasedBook loadFromJson(JSONObject jsonObject) {
            PurchasedBook purchasedBook = new PurchasedBook();
            purchasedBook.id = jsonObject.optString("id");
            purchasedBook.attempt = jsonObject.optInt("attempt");
            purchasedBook.pages = jsonObject.optInt("pages");
            purchasedBook.bookName = jsonObject.optString("book_name");
            purchasedBook.cover = jsonObject.optString("cover");
            purchasedBook.canEdit = AppUtils.optBoolean(jsonObject, "can_edit", false);
            purchasedBook.size = jsonObject.optString("size");
            // A missing book_shape counts as "rectangle", and only the exact text "square" sets
            // square; any other value leaves it false.
            String shape = jsonObject.optString("book_shape", "rectangle");
            purchasedBook.square = TextUtils.equals(shape, "square");
            purchasedBook.dimensionVersion = jsonObject.optString("dimension_version");
            return purchasedBook;
        }

        public int getAttempt() {
            return attempt;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes in the same order the Parcel constructor reads; inserting a field in one
            // place needs the same change in the other.
            dest.writeString(this.id);
            dest.writeInt(this.attempt);
            dest.writeInt(this.pages);
            dest.writeString(this.bookName);
            dest.writeString(this.cover);
            // Booleans travel as one byte, 1 or 0, and are read back as "not zero".
            dest.writeByte((byte) (this.canEdit ? 1 : 0));
            dest.writeString(this.size);
            dest.writeString(this.extraString);
            dest.writeByte((byte) (this.square ? 1 : 0));
            dest.writeString(this.dimensionVersion);

        }

        /**
         * Reads fields in the exact order writeToParcel wrote them.
         */
        protected PurchasedBook(Parcel in) {
            this.id = in.readString();
            this.attempt = in.readInt();
            this.pages = in.readInt();
            this.bookName = in.readString();
            this.cover = in.readString();
            this.canEdit = in.readByte() != 0;
            this.size = in.readString();
            this.extraString = in.readString();
            this.square = in.readByte() != 0;
            this.dimensionVersion = in.readString();
        }

        public static final Creator<PurchasedBook> CREATOR = new Creator<PurchasedBook>() {
            @Override
            public PurchasedBook createFromParcel(Parcel source) {
                return new PurchasedBook(source);
            }

            @Override
            public PurchasedBook[] newArray(int size) {
                return new PurchasedBook[size];
            }
        };
    }

    public WDOrder() {
        // books starts as an empty array, so getBooks returns no entries rather than null when the
        // JSON has no usable "books" array.
        books = new PurchasedBook[0];
    }

    private PurchasedBook[] books;

    protected WDOrder(Parcel in) {
        super();
        // This empty array is replaced at the createTypedArray call. A books array written as null
        // comes back as null.
        books = new PurchasedBook[0];
        // The field order here must mirror writeToParcel exactly, or every later field is read
        // from the wrong bytes.
        id = in.readString();
        dateOrdered = in.readString();
        status = in.readString();
        ipsDone = in.readByte() != 0;
        printableReady = in.readByte() != 0;
        albumReady = in.readByte() != 0;
        canCancel = in.readByte() != 0;
        canChangeAddress = in.readByte() != 0;
        serverDate = in.readLong();
        addressId = in.readString();
        photosRemoved = in.readByte() != 0;
        contentBlock = in.readByte() != 0;
        showChangeAddressButton = in.readByte() != 0;
        showCancelButton = in.readByte() != 0;
        showReorderButton = in.readByte() != 0;
        state = in.readInt();
        books = in.createTypedArray(PurchasedBook.CREATOR);
        ships = in.createTypedArray(Ship.CREATOR);
        // The enum is carried as a Serializable, after both typed arrays.
        orderStateType = (OrderStateType) in.readSerializable();
    }

    public static final Parcelable.Creator<WDOrder> CREATOR = new Parcelable.Creator<WDOrder>() {
        @Override
        public WDOrder createFromParcel(Parcel source) {
            return new WDOrder(source);
        }

        @Override
        public WDOrder[] newArray(int size) {
            return new WDOrder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: strings and flags first, then serverDate, then the
        // rest of the flags, then state, both arrays and the state enum.
        dest.writeString(id);
        dest.writeString(dateOrdered);
        dest.writeString(status);
        dest.writeByte((byte) (ipsDone ? 1 : 0));
        dest.writeByte((byte) (printableReady ? 1 : 0));
        dest.writeByte((byte) (albumReady ? 1 : 0));
        dest.writeByte((byte) (canCancel ? 1 : 0));
        dest.writeByte((byte) (canChangeAddress ? 1 : 0));
        dest.writeLong(serverDate);
        dest.writeString(addressId);
        dest.writeByte((byte) (photosRemoved ? 1 : 0));
        dest.writeByte((byte) (contentBlock ? 1 : 0));
        dest.writeByte((byte) (showChangeAddressButton ? 1 : 0));
        dest.writeByte((byte) (showCancelButton ? 1 : 0));
        dest.writeByte((byte) (showReorderButton ? 1 : 0));
        dest.writeInt(state);
        dest.writeTypedArray(books, flags);
        dest.writeTypedArray(ships, flags);
        dest.writeSerializable(orderStateType);
    }

    public static WDOrder loadFromJson(JSONObject jsonObject) {

        WDOrder wdOrder = new WDOrder();

        wdOrder.id = jsonObject.optString("id");
        wdOrder.dateOrdered = jsonObject.optString("date_ordered");
        wdOrder.status = jsonObject.optString("status");
        wdOrder.ipsDone = AppUtils.optBoolean(jsonObject, "is_ips_done", false);
        wdOrder.canCancel = AppUtils.optBoolean(jsonObject, "can_cancel", false);
        wdOrder.canChangeAddress = AppUtils.optBoolean(jsonObject, "can_change_address", false);
        // These two flags use plain optBoolean, which also gives false when the key is missing.
        wdOrder.printableReady = jsonObject.optBoolean("is_printable_ready");
        wdOrder.albumReady = jsonObject.optBoolean("is_album_ready");
        wdOrder.addressId = jsonObject.optString("address_id");
        wdOrder.photosRemoved = AppUtils.optBoolean(jsonObject, "is_photos_removed", false);
        wdOrder.contentBlock = AppUtils.optBoolean(jsonObject, "content_block", false);
        wdOrder.showChangeAddressButton = AppUtils.optBoolean(jsonObject, "show_change_address_button", false);
        wdOrder.showCancelButton = AppUtils.optBoolean(jsonObject, "show_cancel_button", false);
        wdOrder.showReorderButton = AppUtils.optBoolean(jsonObject, "show_reorder_button", false);
        wdOrder.state = jsonObject.optInt("state");
        // This must run after state is set, because the enum is derived from it.
        wdOrder.orderStateType = convertOrderStateType(wdOrder.getState());

        // A "books" key that is not an array passes this check but gives a null optJSONArray, so
        // books stays the empty array. A non-object entry leaves a null slot at its index, so the
        // array may contain nulls.
        if (jsonObject.opt("books") != null) {
            JSONArray items = jsonObject.optJSONArray("books");
            if (items != null) {
                wdOrder.books = new PurchasedBook[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject book = items.optJSONObject(i);
                    if (book != null) {
                        PurchasedBook purchasedBook = PurchasedBook.loadFromJson(book);
                        wdOrder.books[i] = purchasedBook;
                    }
                }
            }
        }
        // Without a "ship" array, ships is not assigned here and keeps whatever BaseOrder gives
        // it; non-object entries leave null slots, as with books.
        if (jsonObject.optJSONArray("ship") != null) {
            JSONArray ships = jsonObject.optJSONArray("ship");
            if (ships != null) {
                wdOrder.ships = new Ship[ships.length()];
                for (int i = 0; i < ships.length(); i++) {
                    JSONObject book = ships.optJSONObject(i);
                    if (book != null) {
                        Ship ship = Ship.loadFromJson(book);
                        wdOrder.ships[i] = ship;
                    }
                }
            }
        }
        return wdOrder;
    }

    @Override
    public boolean isCancelled() {
        return orderStateType == OrderStateType.canceled;
    }

    public PurchasedBook[] getBooks() {
        return books;
    }

    public void setBooks(PurchasedBook[] books) {
        this.books = books;
    }

    @Override
    public boolean isDormant() {
        // Returns true as soon as any ship is in shipped_dormant. A null ships array gives false.
        boolean isDormant = false;
        if (ships != null) {
            for (int i = 0; i < ships.length; i++) {
                if (ships[i].stateType == Ship.ShipStateType.shipped_dormant) {
                    isDormant = true;
                    return isDormant;
                }
            }
        }
        return isDormant;
    }

    @Override
    public boolean isShipped() {
        // Only the first ship decides; an order with no ships counts as not shipped.
        boolean isShipped = false;
        if (ships != null && ships.length >= 1) {
            isShipped = ships[0].isShipped;
        }
        return isShipped;
    }

    @Override
    public boolean isIOSDormant() {
        // Needs a shipped first ship with a positive timestamp. The interval between that
        // timestamp and serverDate from AppUtils.calTimeInterval must then be at most 60.
        if (!isShipped()) return false;
        if (ships[0].shippedTs <= 0) return false;

        long ts = AppUtils.calTimeInterval(ships[0].shippedTs, serverDate);
         return ts <= 60;
    }

    @Override
    public boolean showCanceled() {
        // Enum compareTo follows declaration order. A cancelled order returns showCancelButton; a
        // state at or before printing returns true only if showCancelButton is set; a state after
        // printing returns true unless a ship is dormant. Example: state printing with
        // showCancelButton false fails the second branch, and compareTo is 0, so the third branch
        // is skipped and the result is false.
        if (orderStateType.equals(OrderStateType.canceled)) {
            return showCancelButton;
        } else if (orderStateType.compareTo(OrderStateType.printing) <= 0 && showCancelButton) {
            Logger.debug("WDOrder", "is not show cancel");
            return true;
        } else if (orderStateType.compareTo(OrderStateType.printing) > 0) {
            if (!isDormant()) {
                Logger.debug("WDOrder", "is not dormant");
                return true;
            }
        }
        return false;
    }


}
