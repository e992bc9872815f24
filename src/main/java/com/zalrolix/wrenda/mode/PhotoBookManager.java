package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.utilities.networking.SelfServiceUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PhotoBookManager {
    private static final String TAG = PhotoBookManager.class.getSimpleName();

    // Create an inner Holder class
    private static class InstanceHolder {
        private static final PhotoBookManager INSTANCE = new PhotoBookManager();
    }

    public static PhotoBookManager getInstance() {
        // The inner class is initialized only when getInstance is called
        return InstanceHolder.INSTANCE;
    }

    public static class PhotoBookSummary {
        public String id;
        public String uuid;
        public String premadeBookId;
        public long createTime;
        public long lastModifyTime;
        public String name;
        public boolean deleted = false;
        public boolean hidden;
        public boolean selfService = false;
        public boolean reorder = false;
        public boolean manualRenamed = false;
        public String coverPath;
        public String thumbPath;
        public int pageCount;
        public boolean squareBook = false;
        public boolean edited = false;
        public boolean uploaded = false;
        public boolean locked = false;
        public BookSource source = BookSource.FREEPRINTS;
    }

    public enum BookSource {
        FREEPRINTS,
        INSTAGRAM
    }

    private PhotoBook currentBook;
    // TODO: only hold one?
    // Used when choose square crop or rectangle crop.
    private PhotoBook rectangleBook;
    private PhotoBook squareBook;
    private HashMap<String, PhotoBook> photoBookCache = new HashMap<String, PhotoBook>();

    private PhotoBookManager(){}

    public List<PhotoBookSummary> allPhotoBooks() {
        // Lists visible books of type 0 or 5 only, newest modification first; returns null when
        // the query yields no cursor, so callers that iterate the result must handle null.
        Cursor cursor =  DBManager.getInstance().queryPhotoBook("hide = ? AND ( type = ? OR type = ? ) ", new String[]{"0", "0", "5"}, "last_modify_time DESC ");
        if (cursor != null) {
            ArrayList<PhotoBookSummary> photoBooks = new ArrayList<PhotoBookSummary>();
            ArrayList<String> uuids = new ArrayList<String>();
            try {
                while (cursor.moveToNext()) {
                    PhotoBookSummary book = new PhotoBookSummary();
                    book.id = cursor.getString(0);
                    book.uuid = cursor.getString(1);
                    book.createTime = cursor.getLong(2);
                    book.lastModifyTime = cursor.getLong(3);
                    // getPhotoBook may itself delete the row and file when the stored book has no
                    // pages, so a null result here means the book is already gone or unreadable.
                    PhotoBook currBook = getPhotoBook(book.uuid);

                    if (currBook == null) {
                        uuids.add(book.uuid);
                    } else if (currBook.getAllUIPageCountWithBlankPage() > 0) {
                        book.name = currBook.getName();
                        photoBooks.add(book);
                    } else {
                        uuids.add(book.uuid);
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Book Exception", "remove automatically", Preference.getInstallID() + " " + Preference.getInstallID(), 1l);
                    }
                }
            } catch (Exception e) {
                TrackerHelper.sendExceptionToCloud(e);
                e.printStackTrace();
            } finally {
                cursor.close();
            }
            // Deletion is deferred until the cursor is closed so rows are not removed while the
            // query result is still being iterated.
            for (String uuid : uuids) {
                DBManager.getInstance().deletePhotoBook(uuid);
            }
            return photoBooks;
        }
        return null;
    }

    public List<PhotoBookSummary> deleteAllUselessPhotoBooks() {
        // Selects every hidden book and every book whose type is neither 0 nor 4, which includes
        // temporary books (type 3) and order copies (type 2); always returns null.
        Cursor cursor =  DBManager.getInstance().queryPhotoBook("hide <> ? OR ( type <> ? AND type <> ? ) ", new String[]{"0", "0", "4"}, null);
        if (cursor != null) {
            try {
                ArrayList<String> uuids = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    uuids.add(cursor.getString(1));
                }

                for (String uuid : uuids) {
                    deletePhotoBook(uuid);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public void deleteSelfServicePhotoBooks() {
        Cursor cursor =  DBManager.getInstance().queryPhotoBook("type = ?", new String[]{"4"}, null);
        if (cursor != null) {
            try {
                ArrayList<String> uuids = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    uuids.add(cursor.getString(1));
                }

                for (String uuid : uuids) {
                    deletePhotoBook(uuid);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public void deleteAllPhotoBooks() {
        // allPhotoBooks can return null when the query fails, which this loop does not guard
        // against.
        List<PhotoBookManager.PhotoBookSummary> allPhotoBooks = PhotoBookManager.getInstance().allPhotoBooks();
        for (PhotoBookManager.PhotoBookSummary bookSummary : allPhotoBooks) {
            if (bookSummary != null) {
                try {
                    if (bookSummary.uuid != null) {
                        PhotoBookManager.getInstance().deletePhotoBook(bookSummary.uuid);
                    }
                } catch (Exception ex) {
                    PhotoBookLogger.error(ex.toString());
                }
            }
        }
    }

    public PhotoBook getTemporaryPhotoBook() {
        // Only the most recently modified visible temporary book (type 3) is used; the loop
        // returns on the first row.
        Cursor cursor =  DBManager.getInstance().queryPhotoBook("hide = ? AND type = ? ", new String[]{"0", "3"}, "last_modify_time DESC ");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    PhotoBook book = getPhotoBook(uuid);
                    return book;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public ArrayList<PhotoBook> getAllSelfServiceBooks() {
        Cursor cursor =  DBManager.getInstance().queryPhotoBook("type = ? ", new String[]{"4"}, "last_modify_time DESC ");
        ArrayList<PhotoBook> photoBooks = new ArrayList<PhotoBook>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    PhotoBook book = getPhotoBook(uuid);
                    if (book != null) {
                        photoBooks.add(book);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return photoBooks;
    }

    public ArrayList<PhotoBook> getSelfServiceBooks(boolean hidden) {
        Cursor cursor =  DBManager.getInstance().queryPhotoBook("hide = ? AND type = ? ", new String[]{hidden ? "1" : "0", "4"}, "last_modify_time DESC ");
        ArrayList<PhotoBook> photoBooks = new ArrayList<PhotoBook>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    PhotoBook book = getPhotoBook(uuid);
                    // Unlike getAllSelfServiceBooks, a null result from getPhotoBook is added to
                    // the list, so callers may see null entries.
                    photoBooks.add(book);
                }
            } finally {
                cursor.close();
            }
        }
        return photoBooks;
    }

    public PhotoBook createPhotoBook(boolean forceCreate, boolean square) {
        // An existing temporary book is reused unless forceCreate is set; in that case the square
        // flag is ignored and the crop bookkeeping below is not touched.
        PhotoBook ub = getTemporaryPhotoBook();
        if (ub != null && !forceCreate) {
            setCurrentPhotoBook(ub);
        } else {
            ub = new PhotoBook("1.6", square);
            setCurrentPhotoBook(ub);
            ub.initializeNewBook();

            ContentValues bookInfo = new ContentValues();
            bookInfo.put("version", "1.6");
            bookInfo.put("uuid", currentBook.getUUID());
            bookInfo.put("create_time", new Date().getTime());
            bookInfo.put("last_modify_time", new Date().getTime());
            // Type 3 marks a temporary book; setPhotoBookTemporary later switches it to 0 to make
            // it a regular saved book.
            bookInfo.put("type", 3);
            DBManager.getInstance().insertPhotoBook(bookInfo);

            // With the square-book promo on, square and rectangle variants are kept side by side
            // until updateCurrentPhotoBook picks one; with it off, neither is tracked.
            if (PromoOverlayManager.getInstance().isSquareBookOn()) {
                if (square) {
                    squareBook = ub;
                } else {
                    rectangleBook = ub;
                }
            } else {
                squareBook = null;
                rectangleBook = null;
            }
        }
        return currentBook;
    }

    public PhotoBook createSocialPhotoBook(String version, List<Photo> photos, JSONObject premadeBook, Photo coverA, Photo coverB) {

        PhotoBook ub = new PhotoBook(version, photos, premadeBook, coverA, coverB);
        setCurrentPhotoBook(ub);
        ub.initializeNewBook();

        ContentValues bookInfo = new ContentValues();
        // The row version is always written as "1.6" regardless of the version passed in to build
        // the book.
        bookInfo.put("version", "1.6");
        bookInfo.put("uuid", currentBook.getUUID());
        bookInfo.put("create_time", new Date().getTime());
        bookInfo.put("last_modify_time", new Date().getTime());
        bookInfo.put("type", 0);
        DBManager.getInstance().insertPhotoBook(bookInfo);


        return currentBook;
    }


    public boolean addReorderPhotoBook(JSONObject photoBookJSON, final boolean shuffleFaces, final boolean reorder, final PhotoBook.OnLoadCompleteListener listener) {
        PhotoBook currentBook = PhotoBook.loadWithOnlineJSON(photoBookJSON, shuffleFaces, false, reorder, listener);
        setCurrentPhotoBook(currentBook);
        if (!shuffleFaces) {
            this.currentBook.setReorderBook(true);
        }

        ContentValues bookInfo = new ContentValues();
        bookInfo.put("version", this.currentBook.getVersion());
        bookInfo.put("uuid", this.currentBook.getUUID());
        bookInfo.put("create_time", new Date().getTime());
        bookInfo.put("last_modify_time", new Date().getTime());
        bookInfo.put("type", 0);
        // The book is visible (hide = 0) only when faces are not shuffled and its locale matches
        // the self-service locale; all other cases are stored hidden.
        bookInfo.put("hide", !shuffleFaces && SelfServiceHelper.getInstance().equalsBookLocale(this.currentBook.getBookLocale()) ? 0 : 1);

        // Success means the database insert returned a positive row id.
        return DBManager.getInstance().insertPhotoBook(bookInfo) > 0;
    }


    public PhotoBook addSelfServiceBook(JSONObject photoBookJSON, final String version, final PhotoBook.OnLoadCompleteListener listener) {
        PhotoBook currentBook = PhotoBook.loadWithOnlineJSONSelf(version, photoBookJSON, listener);
        // Unlike addReorderPhotoBook, this does not make the loaded book the current one.
        currentBook.setkBookIsSelfService(true);

        ContentValues bookInfo = new ContentValues();
        bookInfo.put("version", currentBook.getVersion());
        bookInfo.put("uuid", currentBook.getUUID());
        bookInfo.put("create_time", new Date().getTime());
        bookInfo.put("last_modify_time", new Date().getTime());
        bookInfo.put("type", 4);
        // Really display in selfservice or hide it.
        bookInfo.put("hide", SelfServiceHelper.getInstance().equalsBookLocale(currentBook.getBookLocale()) ? 0 : 1);

        DBManager.getInstance().insertPhotoBook(bookInfo);

        return currentBook;
    }

    public PhotoBook copyPhotoBook(String uuid) {
        PhotoBook sourceBook = getPhotoBook(uuid);
        if (sourceBook == null)
            return null;

        // The copy gets its own uuid, is committed before its row is inserted, and is reported to
        // the tracker as created against the current cart guid.
        PhotoBook currentBook = sourceBook.copy();
        currentBook.commitBook();

        ContentValues bookInfo = new ContentValues();
        bookInfo.put("version", currentBook.getVersion());
        bookInfo.put("uuid", currentBook.getUUID());
        bookInfo.put("create_time", new Date().getTime());
        bookInfo.put("last_modify_time", new Date().getTime());
        // The copy keeps the self-service type (4) of its source; every other source becomes a
        // regular book (type 0).
        if (sourceBook.isSelfServiceBook()) {
            bookInfo.put("type", 4);
        } else {
            bookInfo.put("type", 0);
        }

        DBManager.getInstance().insertPhotoBook(bookInfo);

        postTrackStatus("CREATED", PBCart.getInstance().getGuid(), currentBook.getUUID());

        return currentBook;
    }

    public PhotoBook copyPhotoBookFromOrder(String uuid, boolean commitToCart) {
        PhotoBook currentBook = getPhotoBook(uuid);
        if (currentBook == null)
            return null;
        // Type 2 marks a book copied from an order; it is cached right away so later lookups by
        // uuid skip the reload.
        currentBook = currentBook.doCopyOrder(commitToCart);
        currentBook.commitBook();
        photoBookCache.put(currentBook.getUUID(), currentBook);
        ContentValues bookInfo = new ContentValues();
        bookInfo.put("version", currentBook.getVersion());
        bookInfo.put("uuid", currentBook.getUUID());
        bookInfo.put("create_time", new Date().getTime());
        bookInfo.put("last_modify_time", new Date().getTime());
        bookInfo.put("type", 2);

        DBManager.getInstance().insertPhotoBook(bookInfo);
        return currentBook;
    }

    /**
     * Also discards both crop variants, so no temporary square or rectangle book outlives the
     * current one; currentBook itself is left set.
     */
    public void deleteCurrentPhotoBook() {
        if (currentBook != null) {
            String uuid = currentBook.getUUID();
            deletePhotoBook(uuid);
        }
        if (this.rectangleBook != null) {
            deletePhotoBook(this.rectangleBook.getUUID());
            this.rectangleBook = null;
        }
        if (this.squareBook != null) {
            deletePhotoBook(this.squareBook.getUUID());
            this.squareBook = null;
        }
    }

    public void deletePhotoBook(String uuid) {
        photoBookCache.remove(uuid);
        DBManager.getInstance().deletePhotoBook(uuid);
        // The book's file in app storage is removed alongside its row and cache entry.
        PurpleRainApp.getLastInstance().deleteFile(PhotoBook.getPhotoBookFileName(uuid));

        String lastBookID = SecurePreferenceManager.instance().getString("last_book_id", null);
        // Clears the remembered last book so getCurrentPhotoBook does not try to reopen a deleted
        // uuid.
        if (uuid != null && lastBookID != null && uuid.equals(lastBookID)) {
            SecurePreferenceManager.instance().remove("last_book_id");
        }
    }

    public boolean hidePhotoBook(String uuid) {
        // The cache entry is dropped so the next lookup reloads from storage.
        photoBookCache.remove(uuid);
        ContentValues bookInfo = new ContentValues();
        bookInfo.put("hide", 1);
        return DBManager.getInstance().updatePhotoBook(uuid, bookInfo) > 0;
    }

    public boolean showPhotoBook(String uuid) {
        ContentValues bookInfo = new ContentValues();
        bookInfo.put("hide", 0);
        return DBManager.getInstance().updatePhotoBook(uuid, bookInfo) > 0;
    }

    /**
     * The tracking call uses the manager's current book, not the book passed in; the passed book
     * is committed before its type is changed.
     */
    public boolean setPhotoBookTemporary(PhotoBook currentBook, boolean temp) {
        if(this.currentBook != null) {
            PhotoBookManager.getInstance().postTrackStatusForCurrentBook("CREATED");
        }

        ContentValues bookInfo = new ContentValues();
        // 3 keeps the book temporary; 0 makes it a regular book listed by allPhotoBooks.
        bookInfo.put("type", temp ? 3 : 0);
        currentBook.commitBook();
        return DBManager.getInstance().updatePhotoBook(currentBook.getUUID(), bookInfo) > 0;
    }

    public void closeCurrentPhotoBook() {
        Logger.d(TAG, "photo book closed");
        setCurrentPhotoBook(null);
    }

    public boolean updatePhotoBookName(String uuid, String newName) {
        // Assumes the uuid resolves to a book; a null result throws here. Always returns true once
        // saved.
        PhotoBook currBook = getPhotoBook(uuid);
        currBook.setName(newName);
        currBook.setManualRenamed(true);
        currBook.save();
        return true;
    }

    public PhotoBook getPhotoBook(String uuid) {
        PhotoBook pb = photoBookCache.get(uuid);
        // A cached entry counts as usable only if it has at least one page; otherwise the book is
        // reloaded from storage by uuid before being trusted.
        if (pb == null || pb.getAllPages() == null || pb.getAllPages().size() <= 0) {
            pb = PhotoBook.loadWithUUID(uuid);
            if (pb != null) {
                photoBookCache.put(uuid, pb);
            }
            //delete abnormal photoBook
            if (pb == null || pb.getAllPages() == null || pb.getAllPages().size() <= 0) {
                // A cached or loaded book with no pages is treated as corrupt: it is removed from
                // the cache, the database, its file, the last-opened id and the cart, and the
                // empty or null book is still returned to the caller.
                deletePhotoBook(uuid);
                PBCart.getInstance().deletePhotoBook(uuid);
            }
        }
        return pb;
    }

    public PhotoBook loadCurrentPhotoBook(String uuid) {
        setCurrentPhotoBook(getPhotoBook(uuid));
        return currentBook;
    }

    public PhotoBook getCurrentPhotoBook() {
        // When nothing is open, the last opened uuid from secure preferences is reloaded and a
        // tracking event is sent.
        if (currentBook == null) {
            String lastBookID = SecurePreferenceManager.instance().getString("last_book_id", null);
            if (!TextUtils.isEmpty(lastBookID)) {
                currentBook = loadCurrentPhotoBook(lastBookID);

                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "getCurrentPhotoBook!", "lastBookId=" + lastBookID + ", " + Preference.getInstallID() , 1l);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return currentBook;
    }

    /**
     * Non-null books are registered with the undo manager and cached, and their uuid is remembered
     * for reloading; passing null clears the current book but keeps the stored last id.
     */
    public void setCurrentPhotoBook(PhotoBook book) {
        if (book != null) {
            PhotoBookUndoManager.instance.updateBook(book);
            photoBookCache.put(book.getUUID(), book);
        }
        this.currentBook = book;
        if (this.currentBook != null) {
            SecurePreferenceManager.instance().putString("last_book_id", this.currentBook.getUUID());
        }
    }

    public void addPhotoBookToCache(PhotoBook p) {
        if (p != null) {
            photoBookCache.put(p.getUUID(), p);
        }
    }

    public void updateCurrentPhotoBook(boolean isSquare) {
        // Acts only when both variants exist: the chosen one becomes current and the other is
        // deleted. This assigns the field directly, so the cache, undo manager and last id are not
        // updated.
        if (this.squareBook != null && this.rectangleBook != null) {
            if (isSquare) {
                this.currentBook = this.squareBook;
                this.deletePhotoBook(this.rectangleBook.getUUID());
                this.rectangleBook = null;
            } else {
                this.currentBook = this.rectangleBook;
                this.deletePhotoBook(this.squareBook.getUUID());
                this.squareBook = null;
            }
        }
    }

    public PhotoBook getTempSquarePhotoBook() {
        return this.squareBook;
    }

    public PhotoBook getTempRectanglePhotoBook() {
        return this.rectangleBook;
    }

    public void postTrackStatusForCurrentBook(String status) {
        if(currentBook != null) {
            postTrackStatus(status, PBCart.getInstance().getGuid(), currentBook.getUUID());
        }
    }

    /**
     * Fire-and-forget: both outcomes are only logged and any exception from issuing the call is
     * swallowed.
     */
    public void postTrackStatus(String status, String orderGuid, String bookID) {
        try {
            PhotoBookAPI.getsInstance().trackStatus(orderGuid, bookID, status, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    Logger.d("OPEN_PHOTO_BOOK", "SUCCESS");
                }

                @Override
                public void onFailed(JSONObject error) {
                    Logger.d("OPEN_PHOTO_BOOK", "FAILED");
                }
            });

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //发出更新通知
    public void broadcastBookEdited(){
        // Nothing is broadcast unless the user is logged in.
        if(Account.hasLogin()){
            PhotoBook photoBook = getCurrentPhotoBook();
            if (photoBook == null) {
                Logger.e(TAG,"mPremadeBooksToLocalReceiver--->broadcastBookEdited, photoBook==null!");
                return;
            }
            String bookID = photoBook.getUUID();
            // Books with a premade id send the premade variant of the edited broadcast; all others
            // send only the book id.
            if (!TextUtils.isEmpty(photoBook.getPremadeBookID())) {
                String premadeBookID = photoBook.getPremadeBookID();
                Logger.d(TAG,"mPremadeBooksToLocalReceiver--->broadcastBookEdited, premade! "+premadeBookID);
                notifyPremadeBookEdited(photoBook.getUUID(), premadeBookID);
            }else {
                Logger.d(TAG,"mPremadeBooksToLocalReceiver--->broadcastBookEdited, normal! "+bookID);
                notifyBookEdited(bookID);
            }
        }
    }

    private void notifyBookEdited(String bookID){
        Intent intent = new Intent();
        intent.setAction("book_has_edited");
        intent.putExtra("book_has_edited_id", bookID);
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    private void notifyPremadeBookEdited(String bookID, String premadeBookID){
        if(TextUtils.isEmpty(premadeBookID)){
            Logger.e(TAG,"mPremadeBooksToLocalReceiver--->broadcastBookEdited, premadebookID==null!");
            return;
        }
        String removedIDs = SecurePreferenceManager.instance().getString(PremadeBooksHelper.PREMADE_BOOKS_REMOVED, "");
        // Skips the broadcast when the premade id appears anywhere in the stored removed-ids
        // string; this is a substring test, not an exact match on a list entry.
        if (!TextUtils.isEmpty(removedIDs) && removedIDs.contains(premadeBookID)){
            Logger.d(TAG,"mPremadeBooksToLocalReceiver--->broadcastBookEdited, already process the notification of this book!");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("book_has_edited");
        intent.putExtra("book_has_edited_id", bookID);
        intent.putExtra("premade_book_has_edited_id", premadeBookID);
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    //监听更新通知
    public void registerRecieverOfBookEdited(BroadcastReceiver receiver){
        // Receivers hear both normal and premade edit broadcasts, which share the action
        // "book_has_edited".
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(receiver,new IntentFilter("book_has_edited"));
    }

    public void unregisterRecieverOfBookEdited(BroadcastReceiver receiver){
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(receiver);
    }


    /**
     * The page's own parent book takes priority; the current book's version is the fallback, and
     * null is returned when neither is available.
     */
    public static String getBookVersion(WDPage page) {
        String bookVersion = null;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(page != null && page.getParent() != null) {
            bookVersion = page.getParent().getVersion();
        }else if (book != null) {
            bookVersion = book.getVersion();
        }
        return bookVersion;
    }

    public interface OnCheckoutListener {
        void onCheckout();
    }

    /**
     * The warning flags are computed but never shown; the checkout listener is always called when
     * non-null.
     */
    public void showPhotoEditedOutsideWarning(Activity parent, boolean triggerCheckout, OnCheckoutListener checkoutListener) {
        boolean showWarning = false;
        List<String> bookIds = PBCart.getInstance().getBookIds();
        for (String bookId : bookIds) {
            PhotoBook currentBook = PhotoBookManager.getInstance().getPhotoBook(bookId);
            boolean photoEditedOutside = false;
            if (currentBook != null) {
                List<WDPage> allPages = currentBook.getAllPages();
                for (WDPage page : allPages) {
                    if (page.isPhotoEditedOutside()) {
                        photoEditedOutside = true;
                        break;
                    }
                }
            }
            if (photoEditedOutside) {
                showWarning = true;
                break;
            }
        }
        if (triggerCheckout) {
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (currentBook != null) {
                boolean photoEditedOutside = false;
                List<WDPage> allPages = currentBook.getAllPages();
                for (WDPage page : allPages) {
                    if (page.isPhotoEditedOutside()) {
                        photoEditedOutside = true;
                        break;
                    }
                }
            }
        }
        if (checkoutListener != null) {
            checkoutListener.onCheckout();
        }
    }

    public static boolean haveDeletedLayout(PhotoBook.PageLayoutDeletedListener listener, boolean shouldReplace) {
        ArrayList<WDPage> deletedPageList = null;
        ArrayList<PhotoBook> deletedLayoutBooks = null;
        // With shouldReplace only the current book is checked; otherwise every listed book is
        // scanned.
        if (shouldReplace) {
            PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (currentBook != null) {
                deletedPageList = currentBook.checkIfLayoutsDeleted(shouldReplace);
                deletedLayoutBooks = new ArrayList<PhotoBook>();
                deletedLayoutBooks.add(currentBook);
            }
        } else {
            Pair<ArrayList<PhotoBook>, ArrayList<WDPage>> pair =  PhotoBookManager.checkIfLayoutsDeleted(shouldReplace);
            deletedLayoutBooks = pair.first;
            deletedPageList = pair.second;
        }


        // The dialog is shown and true returned only when at least one page uses a deleted layout.
        if (deletedPageList != null && !deletedPageList.isEmpty()) {
            PhotoBook.showLayoutDeletedDialog(FBYActivity.getContext(), deletedLayoutBooks, deletedPageList, listener, shouldReplace);
            return true;
        }
        return false;
    }

    public static Pair<ArrayList<PhotoBook>, ArrayList<WDPage>> checkIfLayoutsDeleted(boolean shouldReplace) {
        ArrayList<WDPage> deletedPageList = new ArrayList<WDPage>();
        ArrayList<PhotoBook> deletedPhotoBookList = new ArrayList<PhotoBook>();

        List<PhotoBookManager.PhotoBookSummary> bookSummaries = PhotoBookManager.getInstance().allPhotoBooks();
        // A null or empty book list yields two empty lists rather than null.
        if (bookSummaries != null) {
            if (!bookSummaries.isEmpty()) {
                for (PhotoBookManager.PhotoBookSummary bookSummary : bookSummaries) {
                    PhotoBook pBook = PhotoBookManager.getInstance().getPhotoBook(bookSummary.uuid);
                    if (pBook != null) {
                        ArrayList<WDPage> pageList = pBook.checkIfLayoutsDeleted(shouldReplace);
                        if (pageList != null && !pageList.isEmpty()) {
                            deletedPageList.addAll(pageList);
                            deletedPhotoBookList.add(pBook);
                        }
                    }
                }
            }
        }
        return new Pair<>(deletedPhotoBookList, deletedPageList);
    }

    public static void clearTemplates(boolean clearInstallVault) {
        String[] fileName = PurpleRainApp.getLastInstance().fileList();
        for (int i = 0; i < fileName.length; i++) {
            // Cached template thumbnails in app storage are recognised by this file-name prefix.
            if (fileName[i].startsWith("layouttemplateThumbnail_")) {
                PurpleRainApp.getLastInstance().deleteFile(fileName[i]);
            }
        }
        String layoutTemplateCachePath = LayoutTemplateManager.getLayoutTemplateCachePath();
        File cacheDirectory = new File(layoutTemplateCachePath);
        if (cacheDirectory.exists()) {
            fileName = cacheDirectory.list();
            for (int i = 0; i < fileName.length; i++) {
                // The cache path is concatenated directly with each name, so it must end with a
                // separator.
                File file = new File(layoutTemplateCachePath + fileName[i]);
                if (file.exists()) {
                    file.delete();
                }
            }
            // A directory can only be deleted once empty, hence removing its files first.
            cacheDirectory.delete();
        }
        try {
            PurpleRainApp.getLastInstance().getDatabasePath("template.db").delete();
        } catch (Exception ex) {
        }
        if (clearInstallVault) {
            // Version "0" forces a full template reload; otherwise the bundled base version is
            // recorded before the local database is restored from assets.
            SecurePreferenceManager.instance().putString("template_lib_version", "0");
        } else {
            SecurePreferenceManager.instance().putString("template_lib_version", LayoutTemplateManager.getBaseTemplateLibVersion());
        }
        LayoutTemplateManager.getInstance().restoreLocalDBFromAssets(clearInstallVault);
    }
    public static void clearPhotoItemUploadStatus() {
        try {
            // Upload flags are cleared on every listed book before both upload controllers are
            // reset; a failure part way is logged and the reset still runs.
            List<PhotoBookSummary> bookSummaries = PhotoBookManager.getInstance().allPhotoBooks();
            for (PhotoBookManager.PhotoBookSummary summary : bookSummaries) {
                String bookId = summary.uuid;
                PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(bookId);
                if (book != null)
                    book.clearItemUploadStatus(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PhotoBookLogger.error(ex.toString());
        }
        UploadController.sharedController().RestFBYUploadController();
        SelfServiceUploadController.sharedController().RestFBYUploadController();
    }
}
