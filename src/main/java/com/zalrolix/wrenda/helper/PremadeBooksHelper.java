/*
 * Keeps the logged-in account's premade book list in memory, filled either from the server or from
 * a JSON copy cached in secure preferences. Server fetches, cache loads and status updates all
 * pass the JSON through onSuccessGetPremadeBook, which rebuilds mBooks and mBooks_Map, the
 * per-source counts and some preference flags. Results reach callers through registered
 * IPremadeBooksListener objects or a local broadcast. Each public entry that reads the server or
 * the cache returns early when no account is logged in.
 */
package com.zalrolix.wrenda.helper;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremadeBooksHelper {
    private static final String TAG = PremadeBooksHelper.class.getSimpleName();

    /**
     * Action strings that updatePremadeBooksStatus passes on to the server.
     */
    public static final String ACTION_OPEN = "open";
    public static final String ACTION_DELETE = "delete";

    /**
     * Lower-cased "from" values that map a book to FREEPRINTS or INSTAGRAM; any other value leaves
     * the book's source untouched.
     */
    private static final String PREMADE_FROM_FREEPRINTS = "freeprints";
    private static final String PREMADE_FROM_INSTAGRAM = "instagram";

    private static PremadeBooksHelper mInstance = null;
    /**
     * These preference keys are built from the account email at class load, so methods rebuild
     * them before each use to follow whichever account is logged in then. The removed key holds
     * book ids joined by "|".
     */
    private static String LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
    public static String PREMADE_BOOKS_REMOVED =
            "premade_books_removed_" + Account.getEmail();

    /**
     * These counts are set at the end of each parse and zeroed by clearAllDatas. The history count
     * comes from the server's instagram_book_count and is set only in queryPremadeBooksList.
     */
    private int freePrintsPremadeCount = 0;
    private int instrgamPremadeCount = 0;
    private int freePrintsAndInstrgrmPremadeCount = 0;
    private int instrgamPremadeHistoryCount = 0;

    /**
     * Parsed books in server order, plus the same summary objects keyed by uuid for isPremadeBook.
     * Each parse clears and refills both.
     */
    ArrayList<PhotoBookManager.PhotoBookSummary> mBooks = new ArrayList<PhotoBookManager.PhotoBookSummary>();
    HashMap<String, PhotoBookManager.PhotoBookSummary> mBooks_Map =
            new HashMap<String, PhotoBookManager.PhotoBookSummary>();

    /**
     * Listeners told of every queryPremadeBooksList result; addPremadeBooksListener ignores a
     * listener that is already present.
     */
    private ArrayList<IPremadeBooksListener> listeners = new ArrayList<>();

    private PremadeBooksHelper() {

    }

    public static PremadeBooksHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PremadeBooksHelper();
        }
        return mInstance;
    }

    public void addPremadeBooksListener(IPremadeBooksListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removePremadeBooksListener(IPremadeBooksListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fetches the list for the notification refresh. The response is always cached (needUpdateFlag
     * true) and then announced by local broadcast rather than to the listeners. A failure is only
     * logged.
     */
    public void proNotificationQueryPremadeBooksList() {
        if (!Account.hasLogin()) {
            return;
        }

        PhotoBookAPI.getsInstance().getPreMadeBooks(Account.getEmail(),
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Parses first, so receivers of the broadcast read the updated list and
                        // counts.
                        onSuccessGetPremadeBook(response, true , null);
                        broadcastResultOfNotificationQueryPremadeBooksList();
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        Logger.d(TAG, HttpHelper.kResponseMessage);
                    }
                });
    }

    private void setInstagramPremadeListHistoryCount(int count){
        instrgamPremadeHistoryCount = count;
    }

    public int getInstrgamPremadeHistoryCount() {
        return instrgamPremadeHistoryCount;
    }

    private void setFreePrintsPremadeListCount(int count){
        freePrintsPremadeCount = count;
    }

    public int getFreePrintsPremadeCount() { return freePrintsPremadeCount; }

    private void setInstagramPremadeListCount(int count){
        instrgamPremadeCount = count;
    }

    public int getInstrgamPremadeCount() {
        return instrgamPremadeCount;
    }

    private void setFreePrintsAndInstagramPremadeListCount(int count){
        freePrintsAndInstrgrmPremadeCount = count;
    }

    public int getFreePrintsAndInstrgrmPremadeCount() {
        return freePrintsAndInstrgrmPremadeCount;
    }

    private void broadcastResultOfNotificationQueryPremadeBooksList() {
        Intent refreshPeroidicallyIntent = new Intent();
        // Receivers added through registerRecieverOfNotification get this, because they filter on
        // the same action string.
        refreshPeroidicallyIntent.setAction("refresh_premadebook_notification");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(refreshPeroidicallyIntent);
    }

    public void registerRecieverOfNotification(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(receiver,
                new IntentFilter("refresh_premadebook_notification"));
    }

    public void unregisterRecieverOfNotification(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(receiver);
    }

    /**
     * Marks the books in the cached copy first, then asks the server; callBack gets only the
     * server's reply. Null or empty ids, or an empty action, log an error and make no request, so
     * callBack is never invoked.
     */
    public void updatePremadeBooksStatus(ArrayList<String> bookIds, String action, PhotoBookAPI.APICallBack callBack) {
        if (!Account.hasLogin()) {
            return;
        }
        if (bookIds == null || bookIds.size() <= 0) {
            Logger.e(TAG, "updatePremadeBooksStatus--->bookIDs==null");
            return;
        }
        if (TextUtils.isEmpty(action)) {
            Logger.e(TAG, "updatePremadeBooksStatus--->action==null");
            return;
        }

        // Runs before the request, so the in-memory list and the cache already show these books
        // with status "opened", whatever the action and whatever the server replies.
        flagCachedPhotoBooksOpened(bookIds);

        PhotoBookAPI.getsInstance().preMadeBookUpdateStatus(bookIds, action, callBack);
    }

    /**
     * Re-parses the cached JSON with bookIds, so onSuccessGetPremadeBook writes status "opened"
     * into matching entries and, with needUpdateFlag true, saves the changed JSON back as the
     * cache. With no cache nothing changes; unreadable JSON is only printed.
     */
    private void flagCachedPhotoBooksOpened(ArrayList<String> bookIds) {
        if (!Account.hasLogin()) {
            return;
        }
        LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
        String cachedPremadeBooks = SecurePreferenceManager.instance().getString(
                LAST_PREMADE_BOOKS, null);
        if (!TextUtils.isEmpty(cachedPremadeBooks)) {
            try {
                JSONObject cachedPreMadeBooksJson = new JSONObject(cachedPremadeBooks);
                onSuccessGetPremadeBook(cachedPreMadeBooksJson, true, bookIds);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the list and hands the parsed books to every registered listener, not only to l. A
     * listener that was not yet registered is added just for this request and removed after
     * success or failure, so one registered earlier stays registered. needUpdateFlag decides
     * whether the response replaces the cached copy.
     */
    public void queryPremadeBooksList(final IPremadeBooksListener l, final boolean needUpdateFlag) {
        if (!Account.hasLogin()) {
            return;
        }
        final boolean addedHere = l != null && !listeners.contains(l);
        try {
            if (addedHere) {
                addPremadeBooksListener(l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PhotoBookAPI.getsInstance().getPreMadeBooks(Account.getEmail(),
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        // GA tracking and the history count are best-effort: any exception here is
                        // reported and the list is still parsed below.
                        try {
                            // Get the date for GA.
                            if (response != null) {
                                JSONArray jsonArray = response.optJSONArray("books");

                                if (jsonArray != null && jsonArray.length() > 0) {
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),
                                            "Premade Book",
                                            "getBookList",
                                            "Count=" + jsonArray.length(),
                                            1L);
                                }

                                // optInt gives 0 when instagram_book_count is missing or not a
                                // number.
                                int historyCount = response.optInt("instagram_book_count");
                                setInstagramPremadeListHistoryCount(historyCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PhotoBookLogger.sendExceptionToGA(e);
                        }

                        // Parses before notifying, so listeners and the counters see the same
                        // list; books is the live mBooks.
                        ArrayList<PhotoBookManager.PhotoBookSummary> books = onSuccessGetPremadeBook(response, needUpdateFlag, null);
                        Iterator<IPremadeBooksListener> it = listeners.iterator();
                        while (it.hasNext()) {
                            IPremadeBooksListener listener = it.next();
                            listener.onSuccess(books);
                        }
                        try {
                            if (addedHere && listeners.contains(l)) {
                                removePremadeBooksListener(l);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject response) {
                        // Every listener gets the raw failure response. Nothing is parsed, so the
                        // previous list and counts stay.
                        Logger.d(TAG, HttpHelper.kResponseMessage);
                        Iterator<IPremadeBooksListener> it = listeners.iterator();
                        while (it.hasNext()) {
                            IPremadeBooksListener listener = it.next();
                            listener.onFailed(response);
                        }
                        try {
                            if (addedHere && listeners.contains(l)) {
                                removePremadeBooksListener(l);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Rebuilds mBooks and mBooks_Map from the response's "books" array and returns mBooks. Ids in
     * the stored removed list are skipped, and ids in bookIds get status "opened" written into
     * response itself. needUpdateFlag stores response, with those changes, as the cache. The
     * method then resets the what's-new and my-books flags and the counts. synchronized keeps two
     * parses from interleaving on the shared collections. Any exception, including a null
     * response, ends parsing and returns the books added so far.
     */
    private synchronized ArrayList<PhotoBookManager.PhotoBookSummary> onSuccessGetPremadeBook(JSONObject response, boolean needUpdateFlag, ArrayList<String> bookIds) {
        try {
            if (mBooks != null) {
                mBooks.clear();
            }
            if (mBooks_Map != null) {
                mBooks_Map.clear();
            }
            JSONArray jsonArray = response.optJSONArray("books");
            // With no "books" array the emptied list is returned, and the cache and counts are
            // left as they were.
            if (jsonArray == null) {
                return mBooks;
            }
            ArrayList<String> removedBookIds = new ArrayList<>();
            PREMADE_BOOKS_REMOVED = "premade_books_removed_" + Account.getEmail();
            String booksRemoved = SecurePreferenceManager.instance().getString(
                    PREMADE_BOOKS_REMOVED, "");
            //解析出removed的booksID PREMADE_BOOKS_REMOVED
            if (!TextUtils.isEmpty(booksRemoved)) {
                // The removed ids are stored as one "|"-joined string, e.g. "a|b" gives [a, b].
                // split takes a regex, hence the escape.
                String[] booskIdsRemoved = booksRemoved.split("\\|");
                if (booskIdsRemoved != null) {
                    for (int i = 0; i < booskIdsRemoved.length; i++) {
                        removedBookIds.add(booskIdsRemoved[i]);
                    }
                }
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object entry makes this cast throw, which ends the loop through the outer
                // catch.
                JSONObject e = (JSONObject) jsonArray.get(i);
                if (e != null) {
                    PhotoBookManager.PhotoBookSummary book = new PhotoBookManager.PhotoBookSummary();
                    //解析出premade bookID
                    if (!e.isNull("book_id")) {
                        book.uuid = e.optString("book_id");
                    }
                    // Checked before anything else is read, so removed books are never added,
                    // counted or flagged opened.
                    if (removedBookIds.size() > 0 && removedBookIds.contains(book.uuid)) {
                        continue;
                    }
                    //解析出premade bookName
                    if (!e.isNull("book_name")) {
                        book.name = e.optString("book_name");
                    }
                    //book_pages
                    if (!e.isNull("book_pages")) {
                        // getInt throws when book_pages is not a number, which ends the parse with
                        // only the books before it.
                        book.pageCount = e.getInt("book_pages");
                    }
                    //解析出premade coverImg
                    if (!e.isNull("cover")) {
                        book.coverPath = e.optString("cover");
                    }
                    //解析出premade createTime
                    if (!e.isNull("create_time")) {
                        String time = e.optString("create_time");
                        if (!TextUtils.isEmpty(time)) {
                            // If the text cannot be parsed, parseTime returns the current time.
                            book.createTime = parseTime(time);
                        }
                    }
                    //bookID是否在bookID列表中:若在，则位opened
                    if (bookIds != null && bookIds.contains(book.uuid)) {
                        // Written into the JSON rather than the summary, so the status read just
                        // below and the cached copy both see "opened".
                        e.put("status", "opened");
                    }
                    //isnew==0 代表whatsnew没看过
                    if (!e.isNull("is_new")) {
                        // squareBook is true when is_new is 0. hasNewPremadeBooks and the flag
                        // loop below treat a false value as a new book.
                        book.squareBook = e.getInt("is_new") == 0 ? true : false;
                    }
                    if (!e.isNull("status")) {
                        // premadeBookId holds the status string, such as "normal" or "opened".
                        book.premadeBookId = e.optString("status");
                    }

                    if (!e.isNull("from")) {
                        // Lower-casing lets "Instagram" and "instagram" match alike.
                        if (e.optString("from").toLowerCase().equals(PREMADE_FROM_FREEPRINTS)) {//freeprints
                            book.source = PhotoBookManager.BookSource.FREEPRINTS;
                        } else if (e.optString("from").toLowerCase().equals(PREMADE_FROM_INSTAGRAM)) {//instagram
                            book.source = PhotoBookManager.BookSource.INSTAGRAM;
                        }
                    }

                    book.hidden = true;
                    book.selfService = true;
                    if (mBooks == null) {
                        mBooks = new ArrayList<>();
                    }
                    mBooks.add(book);
                    // A repeated book_id appears twice in mBooks but only once in the map, which
                    // keeps the later summary.
                    mBooks_Map.put(book.uuid, book);

                }
            }
            //缓存数据
            if (needUpdateFlag) {
                LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
                SecurePreferenceManager.instance().putString(LAST_PREMADE_BOOKS, response.toString());
            }

            //check whats new钮
            for (int i = 0; i < mBooks.size(); i++) {
                PhotoBookManager.PhotoBookSummary b = mBooks.get(i);
                if (!b.squareBook) {
                    if (b.source == PhotoBookManager.BookSource.INSTAGRAM) {
                        SecurePreferenceManager.instance().putBoolean(
                                "premade_books_selectphoto_hasclickclose_instagram", false);
                    } else {
                        SecurePreferenceManager.instance().putBoolean(
                                "premade_books_selectphoto_hasclickclose", false);
                    }
                    break;
                }
            }

            //check_my_books钮
            for (int i = 0; i < mBooks.size(); i++) {
                PhotoBookManager.PhotoBookSummary b = mBooks.get(i);
                if (!TextUtils.isEmpty(b.premadeBookId)
                        && b.premadeBookId.equalsIgnoreCase("normal")) {
                    SecurePreferenceManager.instance().putBoolean(
                            "has_click_mybooks", false);
                    break;
                }
            }

            try {
                Iterator<PhotoBookManager.PhotoBookSummary> iterator = mBooks.iterator();
                int freePrintCount = 0;
                int instgramCount = 0;
                while (iterator.hasNext()) {
                    PhotoBookManager.PhotoBookSummary premadeBook = iterator.next();
                    if (premadeBook.source == PhotoBookManager.BookSource.FREEPRINTS) {
                        freePrintCount++;
                    } else if (premadeBook.source == PhotoBookManager.BookSource.INSTAGRAM) {
                        instgramCount++;
                    }
                }

                // Example: two FREEPRINTS books and one with no recognised source give 2, 0 and 3,
                // because the total is the size of the whole list.
                setFreePrintsPremadeListCount(freePrintCount);
                setInstagramPremadeListCount(instgramCount);
                setFreePrintsAndInstagramPremadeListCount(mBooks.size());
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        return mBooks;
    }

    /**
     * Fills the list from the cached JSON without telling any listener. needUpdateFlag is false,
     * so the cache is not rewritten.
     */
    public void loadCachedPremadeBooks() {
        if (!Account.hasLogin()) {
            return;
        }
        LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
        String cachedPremadeBooks = SecurePreferenceManager.instance().getString(
                LAST_PREMADE_BOOKS, null);
        if (!TextUtils.isEmpty(cachedPremadeBooks)) {
            JSONObject cachedPreMadeBooksJson;
            try {
                cachedPreMadeBooksJson = new JSONObject(cachedPremadeBooks);
                onSuccessGetPremadeBook(cachedPreMadeBooksJson, false, null);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone to epoch milliseconds. If parsing
     * fails, date keeps its initial value and the current time is returned.
     */
    private long parseTime(String time) {
        long result = 0;
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            date = simpleDateFormat.parse(time);
            System.out.println(date.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        result = date.getTime();
        return result;
    }

    /**
     * Returns the live list, which the next parse clears and refills in place.
     */
    public ArrayList<PhotoBookManager.PhotoBookSummary> getPremadeBookList() {
        return mBooks;

    }

    /**
     * True when any book has squareBook false, such as one whose is_new was not 0.
     */
    public boolean hasNewPremadeBooks() {
        if (mBooks != null && mBooks.size() > 0) {
            for (PhotoBookManager.PhotoBookSummary book : mBooks) {
                if (!book.squareBook) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPremadeBooks() {
        return mBooks != null && mBooks.size() > 0;
    }

    /**
     * Looks the id up among the books from the last parse; removed ids are absent because the
     * parse skips them.
     */
    public boolean isPremadeBook(String bookID) {
        if (TextUtils.isEmpty(bookID)) {
            Logger.e(TAG, "isPremadeBook--->bookID==null!");
            return false;
        }
        if (mBooks_Map == null) {
            Logger.e(TAG, "isPremadeBook--->mBooks_Map==null!");
            return false;
        }
        return mBooks_Map.containsKey(bookID);
    }

    /**
     * Resets memory only. The cached JSON and the removed-id list stay in preferences, so
     * loadCachedPremadeBooks can refill the list.
     */
    public void clearAllDatas() {
        if (mBooks != null) {
            mBooks.clear();
        }
        if (mBooks_Map != null) {
            mBooks_Map.clear();
        }
        freePrintsPremadeCount = 0;
        instrgamPremadeCount = 0;
        freePrintsAndInstrgrmPremadeCount = 0;
        instrgamPremadeHistoryCount = 0;
    }

    /**
     * onSuccess receives the live mBooks list rather than a separate copy.
     */
    public interface IPremadeBooksListener {
        void onSuccess(ArrayList<PhotoBookManager.PhotoBookSummary> books);

        void onFailed(JSONObject response);
    }

}
