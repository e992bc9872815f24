/*
 * Chooses which price table applies to a photo book and computes print prices from it. Each public
 * getter gets a table from getPriceTableEntry. That method weighs a pending promo overlay, active
 * deep links or promo codes, login state and the account's free-book slots against the books in
 * PBCart. doGetPrintBookPrice then finds the quantity tier for a print type. The three static
 * tables are shared by every call, and cart order matters because free slots are matched to cart
 * items by index.
 */
package com.zalrolix.wrenda.info;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.PromoCodeController;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;

import java.util.ArrayList;
import java.util.List;

public class Price {
    public static final String TAG = "BookPrice";

    static String kEntryCaption = "caption";
    static String kEntryMin = "lowNum";
    static String kEntryMax = "highNum";
    static String kEntryFree = "freeNum";
    static String kEntryPrice = "price";

    public static String kPriceTableNoFree = "priceTable_pb_nofree57";
    public static String kPriceTableFree = "priceTable_pb_free57";
    public static String kPriceTable = "priceTable";
    static String kItems = "items";
    /**
     * These start null and getPriceTableEntry can return any of them directly, so they must be
     * filled before any price, caption or advertise lookup. NoFree serves books outside the free
     * slots. Free serves books in a free slot or priced with free set. Basic serves original
     * prices only.
     */
    static PriceTableEntry tblBasicPriceNoFree = null;
    static PriceTableEntry tblBasicPriceFree = null;
    static PriceTableEntry tblBasicPrice = null;


    /**
     * Uses the non-original, non-free table and returns null when no caption is stored for the
     * print type's value.
     */
    public static String getPrintBookCaption(PhotoBook pb, PhotoBook.PrintType printType) {
        PriceTableEntry pTable = getPriceTableEntry(pb, false, false,false);
        return pTable.captionMap.get(printType.getValue());
    }

    /**
     * The print type must have an entry in advertiseTable, because the stored Boolean is unboxed
     * on return.
     */
    public static boolean getPrintBookAdvertise(PhotoBook pb, PhotoBook.PrintType printType) {
        PriceTableEntry pTable = getPriceTableEntry(pb, false, false,false);
        return pTable.advertiseTable.get(printType.getValue());
    }

    public static String getPrintBookAdvertiseIcon(PhotoBook pb, PhotoBook.PrintType printType) {
        PriceTableEntry pTable = getPriceTableEntry(pb, false, false,false);
        return pTable.advertiseIconTable.get(printType.getValue());
    }

    /**
     * Unlike the caption and icon lookups, this returns null instead of failing when the table or
     * its URL map is null.
     */
    public static String getPrintBookAdvertiseUrl(PhotoBook pb, PhotoBook.PrintType printType) {
        PriceTableEntry pTable = getPriceTableEntry(pb, false, false,false);
        if (pTable != null && pTable.advertiseUrlTable != null) {
            return pTable.advertiseUrlTable.get(printType.getValue());
        }
        return null;
    }

    /**
     * Charges price for each copy above the free count of the tier whose inclusive min..max range
     * holds quantity. If several tiers match, the last one in the list wins, and no match or no
     * tier list gives 0. Example: a tier with min 1, max 5, free 1 and price 20 gives 20 * (3 - 1)
     * = 40 for quantity 3. The print type also needs an extraPagePrice entry, since that value is
     * unboxed first.
     */
    private static float doGetPrintBookPrice(PriceTableEntry pTable, PhotoBook pb, PhotoBook.PrintType printType, int quantity, boolean original, boolean free) {
        float unitPrice = pTable.extraPagePrice.get(printType.getValue()).floatValue(); // extra page price
        int pages = 0;

        float totalPrice = 0;
        ArrayList<PrintPriceEntry> priceTableEntry = pTable.priceTable.get(printType.getValue());

        if (null != priceTableEntry) {
            for (PrintPriceEntry entry : priceTableEntry) {
                if (quantity >= entry.min && quantity <= entry.max) {
                    totalPrice =  entry.price * (quantity - entry.free);
                }
            }
        }

        totalPrice += 0 * unitPrice * pages * quantity;
        return totalPrice;
    }

    /**
     * Same as the public overload with isRecoverFromDraft false, so is8x11 is always false on this
     * path.
     */
    private static float getPrintBookPrice(PhotoBook pb, PhotoBook.PrintType printType, int quantity, boolean original, boolean free) {
        PriceTableEntry pTable = getPriceTableEntry(pb, original, free,false);
        return doGetPrintBookPrice(pTable, pb, printType, quantity, original, free);
    }

    public static float getPrintBookPrice(PhotoBook pb, PhotoBook.PrintType printType, int quantity, boolean original, boolean free, boolean isRecoverFromDraft ) {
        PriceTableEntry pTable = getPriceTableEntry(pb, original, free,isRecoverFromDraft);
        return doGetPrintBookPrice(pTable, pb, printType, quantity, original, free);
    }


    /**
     * With original set, returns tblBasicPrice without looking at promotions. Otherwise a pending
     * promo overlay table wins unless a deep link or promo code is active. Failing that, a
     * logged-in account with a free slot for pb gets the free table and every other case gets the
     * no-free table, with free set forcing the free table last.
     */
    private static PriceTableEntry getPriceTableEntry(PhotoBook pb, boolean original, boolean free, boolean isRecoverFromDraft) {
        PriceTableEntry pTable = tblBasicPrice;
        if (!original) {
            boolean used = false;
            PBCart cart = PBCart.getInstance();
            List<PBCart.BookItem> bookItems = cart.getBookItemList();
            int bookItemCount = bookItems.size();
            // True only when recovering a draft with no book passed and fewer cart books than free
            // slots. It keeps the free table in the slot check and blocks the switch away from the
            // overlay table.
            boolean is8x11 = (isRecoverFromDraft  && bookItemCount < Account.getFreeCount() && pb == null);
            Logger.i(TAG, "isActiveForApply: " + PromoOverlayManager.getInstance().isActiveForApply() + "; hasAppliedCurrentPromoOverlay: " + PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() + "; hasAppliedPromoOverlayOnCurrentLaunch: " + PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch());
            // The overlay applies only while it is active and has been applied neither as the
            // current overlay nor on this launch.
            if (PromoOverlayManager.getInstance().isActiveForApply() && !PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {

                PhotoBook.PrintType printType = PhotoBook.PrintType.fromString(PromoOverlayManager.getInstance().getUpgate());
                if (printType != null) {
                    String priceTableKey = PromoOverlayManager.getInstance().getPriceTableKey();
                    if (!TextUtils.isEmpty(priceTableKey)) {
                        PriceTableEntry priceTableEntry = DeveloperPreferences.getPriceTable(priceTableKey);
                        if (priceTableEntry != null) {
                            // another photo book already in the cart decides which table applies
                                PhotoBook poBook = PBCart.getInstance().getFirstPhotoBook(true);
                                // When getFirstPhotoBook(true) returns a book other than pb, and
                                // pb is neither free nor is8x11, pb gets the extra overlay table
                                // if useExtraPriceTableEntry allows it, else the no-free table. In
                                // every other case, including free requests, the overlay table
                                // itself is used.
                                if (poBook != null && (pb == null || !poBook.getUUID().equals(pb.getUUID())) && !free && !is8x11) {
                                    if(useExtraPriceTableEntry(pb)){
                                        String k = PromoOverlayManager.getInstance().getExtraPriceTableKey();
                                        priceTableEntry = DeveloperPreferences.getPriceTable(k);
                                        Logger.i(TAG, "getPriceTableEntry usedPriceTable extraPriceTableEntry: " + k);
                                    }else{
                                        Logger.i(TAG, "getPriceTableEntry usedPriceTable tblBasicPriceNoFree");
                                        priceTableEntry = tblBasicPriceNoFree;
                                    }


                                } else {
                                    Logger.i(TAG, "getPriceTableEntry usedPriceTable: " + priceTableKey);
                                }
                            pTable = priceTableEntry;
                            used = true;
                        }
                    }
                }
            }
            Logger.i(TAG, "hasActiveDeepLink: " + DeepLinkController.sharedController().hasActiveDeepLink() + " ; hasActivePromoCode: " + PromoCodeController.sharedController().hasActivePromoCode());
            // An active deep link or promo code discards the overlay table and falls back to the
            // login and free-slot rules.
            if (DeepLinkController.sharedController().hasActiveDeepLink() || PromoCodeController.sharedController().hasActivePromoCode()) {
                used = false;
            }
            if (used) {
                return pTable;
            }
            if (Account.hasLogin()) {
                int freeNumber = Account.getFreeCount();
                if (freeNumber != 0) {
                    boolean hasFree = false;
                    // Walks the first freeNumber cart items by index; an index beyond the cart, or
                    // an item whose id equals pb's UUID, counts as free. Example: with two slots,
                    // cart [A, B] and pb C finds no free slot, while cart [A] with pb C finds slot
                    // 1 empty, so C is free.
                    for (int count = 0; count < freeNumber; count++) {
                        if (count < bookItems.size()) {  // a free slot not yet taken by a book in the cart counts as free
                            PBCart.BookItem item = bookItems.get(count);
                            if (pb == null || !item.getBookId().equals(pb.getUUID())) {
                                continue;
                            }
                        }
                        hasFree = true;
                        break;
                    }
                    Logger.i(TAG, "isFreeBook:  " + hasFree + "  8x11SalePrice:  " + is8x11);
                    boolean useNoFree = (!hasFree && !is8x11);
                    pTable = useNoFree ? tblBasicPriceNoFree : tblBasicPriceFree;
                } else {
                    Logger.i(TAG, "getPriceTableEntry usedPriceTable freeNumber == 0");
                    pTable = tblBasicPriceNoFree;
                }
            } else {
                pTable = tblBasicPriceNoFree;
            }

            // Reached only when the overlay table was not used, so with an applied overlay, free
            // does not force this table.
            if (free) {
                pTable = tblBasicPriceFree;
            }
        }
        return pTable;
    }

    /**
     * True when the extra overlay key resolves to a table, the overlay lists supported sizes, and
     * getPoSupportPhotoBook finds no book or finds pb itself. Example: with sizes [x], a cart
     * whose only type-x book is pb gives true, while another type-x book earlier in the cart gives
     * false.
     */
    public static boolean useExtraPriceTableEntry(PhotoBook pb){
        String priceTableKey = PromoOverlayManager.getInstance().getExtraPriceTableKey();
        PriceTableEntry priceTableEntry  = (!TextUtils.isEmpty(priceTableKey)) ? DeveloperPreferences.getPriceTable(priceTableKey) : null;
        List<String> sizeList =  PromoOverlayManager.getInstance().getSupportSizes();
        if (priceTableEntry != null && sizeList != null && !sizeList.isEmpty()) {
            PhotoBook poBook = getPoSupportPhotoBook(sizeList);

            boolean  checkPoUUID = pb != null && poBook != null && pb.getUUID().equals(poBook.getUUID());
            if (poBook == null || checkPoUUID) {
                return true;
            }
        }
        return false;

    }


    /**
     * Scans cart items in order and returns the PhotoBookManager book for the first item whose
     * print type value equals any size string, or null when none matches.
     */
    public static PhotoBook getPoSupportPhotoBook(List<String> sizeList){
        PBCart cart = PBCart.getInstance();
        List<PBCart.BookItem> items = cart.getBookItemList();
        for(int i = 0 ; i< items.size();i++){
            PhotoBook.PrintType itemPt = items.get(i).getPrintType();
            for(int j = 0 ; j< sizeList.size() ;j++){
                String temp = itemPt.getValue();
                if(temp.equals(sizeList.get(j))){
                    PhotoBookManager instance = PhotoBookManager.getInstance();
                    String bid = items.get(i).getBookId();
                    return instance.getPhotoBook(bid);
                }
            }
        }
        return null;
    }

    /**
     * Applies the same slot rule as getPriceTableEntry but matches on a UUID string. Returns true
     * if one of the first getFreeCount cart items has this id, or if the cart has fewer items than
     * slots. Returns false when logged out or when the count is 0.
     */
    public static boolean isBookMonthFree(String photoBookUUID) {
        boolean result = false;
        if (Account.hasLogin()) {
            int freeCount = Account.getFreeCount();
            if (freeCount != 0) {
                List<PBCart.BookItem> bookItems = PBCart.getInstance().getBookItemList();
                for (int count = 0; count < freeCount; count++) {
                    if (count < bookItems.size()) {  // a free slot not yet taken by a book in the cart counts as free
                        PBCart.BookItem item = bookItems.get(count);
                        if (!item.getBookId().equals(photoBookUUID)) {
                            continue;
                        }
                    }
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Always uses the no-free table, skipping the overlay, login and free-slot rules.
     */
    public static float getPrintBookNoFreePrice(PhotoBook pb, PhotoBook.PrintType printType, int quantity) {
        PriceTableEntry pTable = tblBasicPriceNoFree;
        return doGetPrintBookPrice(pTable, pb, printType, quantity, false, false);
    }

    public static float getPrintBookPrice(PhotoBook pb, PhotoBook.PrintType printType, int quantity) {
        return getPrintBookPrice(pb, printType, quantity, false, false);
    }

    /**
     * Prices with free set, then treats any value within 0.0001 of zero as free to absorb float
     * rounding.
     */
    public static boolean isFreeBook(PhotoBook pb, PhotoBook.PrintType printType, int quantity) {
        float value = Price.getPrintBookPrice(pb, printType, quantity, false, true);
        if (Math.abs(value) <= 0.0001f) {
            return true;
        }
        return false;
    }

    /**
     * Setting original selects tblBasicPrice regardless of cart, login or promotions.
     */
    public static float getPrintBookOriginalPrice(PhotoBook pb, PhotoBook.PrintType printType, int quantity) {
        return getPrintBookPrice(pb, printType, quantity, true, false);
    }

}
