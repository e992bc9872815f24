/*
 * Restores a saved print cart from the ".psl" JSON files in a folder named after the cart GUID,
 * and later wipes that cart from memory, disk and the server. startLoadCartItems finds the folder
 * and posts loadCartFiles to an urgent queue. loadCartFiles reads every file into PrintCart while
 * holding the lock, then broadcasts "save_order_load_finished". ClearCartItems asks a running load
 * to stop, and if a load is marked as started it only sets clearPending, so the posted task
 * repeats the clear once loading ends. Checkout state and the last cart id are kept in
 * SecurePreferenceManager under fixed keys.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AnalyticsTracker;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class CartLoader {

    /**
     * Checked by loadCartFiles before each file; set by ClearCartItems and reset only when a new
     * load with files is started.
     */
    private boolean cancelRequested = false;
    private static CartLoader instance = null;

    private CartLoader() {}

    public static CartLoader getInstance() {
        if (instance == null) {
            instance = new CartLoader();
        }

        return instance;
    }

    /**
     * Held by loadCartFiles for its whole read and by ClearCartItems, so a clear never deletes or
     * resets the cart while items are being added.
     */
    final Lock lock = new ReentrantLock();
    final Condition stateCondition = lock.newCondition();
    /**
     * True from the moment a load is posted until loadCartFiles finishes, even before the
     * background task has taken the lock.
     */
    private boolean loading = false;
    private boolean cartExists = false;
    public boolean restartRequested = false;
    private boolean clearPending = false;

    public boolean startLoadCartItems() {
        // Both flags are reset first, so hasCart and isLoading report false when the folder is
        // empty, missing or the call fails.
        cartExists = false;
        loading = false;
        boolean result = false;
        try {
            PrintCart.getInstance().restoreCartGUID();
            // A pending copy-order wins over the saved items: the cart is cleared and true is
            // returned without loading anything.
            if (PrintCart.getInstance().ExistCopyOrderInfo()) {
                AnalyticsTracker.getInstance().saveCartChangedParams(PrintCart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_COPYORDER);
                ClearCartItems();
                return true;
            }

            // The folder is the item file path plus the GUID, e.g. "/items" and GUID "g1" give
            // "/items/g1".
            final String sItemPath = PurpleRainApp.getLastInstance().getItemFilePath() + "/" + PrintCart.getInstance().getGuid();

            PrintCart.getInstance().clearExceptLastSelected();

            final File folder = new File(sItemPath);
            if (folder.exists() && folder.isDirectory()) {
                String[] filesArray = folder.list(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".psl");
                    }
                });

                // Flags are set before posting so that isLoading and hasCart are already true and
                // a ClearCartItems call made in the meantime is deferred instead of racing the
                // load.
                if (filesArray.length > 0) {
                    loading = true;
                    cartExists = true;
                    clearPending = false;
                    cancelRequested = false;
                    PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                        @Override
                        public void run() {
                            loadCartFiles(folder, filesArray);

                            // Checked after loadCartFiles has released the lock and reset loading,
                            // so the repeated ClearCartItems does the full clear, including file
                            // deletion and the GUID refresh.
                            if(clearPending) {
                                ClearCartItems();
                                clearPending = false;
                            }
                        }
                    });
                }
                // True whenever the folder exists, even if it holds no ".psl" files; false only on
                // a failed mkdirs or an exception.
                result = true;
            } else {
                //folder does not exist so create it
                result = folder.mkdirs();
            }
        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
        }

        return result;
    }

    private boolean loadCartFiles(File folder, String[] filesArray) {
        boolean success = true;
        lock.lock();
        try {
            for (String fileName : filesArray) {
                // Each file has its own try, so one unreadable or malformed file is reported and
                // the loop moves on to the next.
                try {
                    // Once ClearCartItems has been called, the load stops at the next file. The
                    // flag is reset when a new load is started.
                    if (cancelRequested) {
                        break;
                    }
                    String filePath = folder + "/" + fileName;
                    JSONObject cartItemjson = JsonFileReader.getJSONFormFile(filePath);

                    Source source = Source.Local;
                    if (!cartItemjson.isNull("kCartPhotoSource")) {
                        String sourceName = cartItemjson.getString("kCartPhotoSource");
                        try {
                            source = Source.values()[Integer.parseInt(sourceName)];
                        } catch (Exception e) {
                            // The source may be stored by name instead of index
                            try {
                                for (Source s : Source.values()) {
                                    if (s.name().compareToIgnoreCase(sourceName) == 0) {
                                        source = s;
                                        break;
                                    }
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                    // A rejected item is only logged; the remaining files are still loaded.
                    if (!PrintCart.getInstance().addCartItemFromJson(cartItemjson)) {
                        PhotoBookLogger.error("Item load failed by : " + fileName);
                    }


                } catch (Exception e) {
                    PhotoBookLogger.sendExceptionToGA(e);
                }
            }

            // Reached also after a cancel breaks the loop, so frame info is loaded for whatever
            // items were added.
            PrintCart.getInstance().loadPhotoFramesInfo();

        } catch (Exception e) {
            success = false;
            PhotoBookLogger.sendExceptionToGA(e);
        } finally {
            // Reset inside the lock, so any ClearCartItems waiting on the lock sees loading as
            // false and runs the full clear.
            loading = false;
            lock.unlock();
        }

        // Sent after the lock is released and in every case, whether the load succeeded, failed or
        // was cancelled.
        Intent action = new Intent();
        action.setAction("save_order_load_finished");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(action);

        return success;
    }

    public void ClearCartItems() {
        // Set before waiting for the lock, so a load in progress stops at its next file and
        // releases the lock sooner.
        cancelRequested = true;
        lock.lock();
        try {
            // Because loadCartFiles keeps the lock until after it resets loading, another thread
            // only sees loading here between startLoadCartItems posting the task and the task
            // taking the lock.
            if (loading) {
                clearPending = true;
                return;
            }
            clearPending = false;

            // Sent with the current GUID, before the finally block refreshes it, so the server is
            // told about the cart being discarded.
            postCartStartOver(PrintCart.getInstance().getGuid());

            SecurePreferenceManager.instance().putBoolean(PrintCart.KEY_SQUARE_PHOTO_HAS_PROMPT,false);

            // Files are deleted from the old GUID's folder; the GUID is only refreshed afterwards
            // in the finally block.
            final String sItemPath = PurpleRainApp.getLastInstance().getItemFilePath() + "/" + PrintCart.getInstance().getGuid();
            File folder = new File(sItemPath);
            if (folder.exists() && folder.isDirectory()) {
                String[] filesArray = folder.list(new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".psl");
                    }
                });
                for (String fileName : filesArray) {
                    try {
                        File itemfile = new File(folder + "/" + fileName);
                        if (!itemfile.delete()) {
                            PhotoBookLogger.error("Item delete failed by : " + fileName);
                        }
                    } catch (Exception e) {
                        PhotoBookLogger.error("Item delete failed by : " + fileName);
                    }
                }
            }

        } catch (Exception e) {
            PhotoBookLogger.error(e.toString());
            // On any failure the whole item file path is removed recursively, which also takes the
            // folders of other GUIDs with it.
            final String sItemPath = PurpleRainApp.getLastInstance().getItemFilePath();
            File folder = new File(sItemPath);
            recursionDeleteFile(folder);
        } finally {
            // Runs even on the deferred early return during a load, so the in-memory cart and
            // promo code are reset right away while the GUID refresh and file deletion wait for
            // the load to end.
            PrintCart.getInstance().ClearCopyOrderInfo();
            PrintCart.getInstance().clear();
            if (!clearPending) {
                PrintCart.getInstance().refreshCartGUID();
            }
            PrintCart.getInstance().getPromoCode().setCode("");
            setCheckoutClicked(false);

            SecurePreferenceManager.instance().getInt("DropboxSelectPhotoPosition", 0);
            lock.unlock();
            // Cleared after unlocking and also on the deferred return, so hasCart is false as soon
            // as a clear is requested.
            cartExists = false;
        }
    }

    /**
     * Depth first: children are deleted before their directory. A directory whose listing is null
     * or empty is deleted directly.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                recursionDeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * Passing true also records the current GUID as the last cart id; passing false leaves the
     * stored id until removeLastCartId is called.
     */
    public static void setCheckoutClicked(boolean val) {
        SecurePreferenceManager.instance().putBoolean("order_checkout_clicked", val);

        if (val) {
            SecurePreferenceManager.instance().putString("last_cart_id", PrintCart.getInstance().getGuid());
        }
    }

    public static boolean getCheckoutClicked() {
        return SecurePreferenceManager.instance().getBoolean("order_checkout_clicked", false);
    }

    public static String getLastCartId() {
        return SecurePreferenceManager.instance().getString("last_cart_id", "");
    }

    public static void removeLastCartId() {
        SecurePreferenceManager.instance().remove("last_cart_id");
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasCart() {
        // True only after a load with at least one ".psl" file has been started, until the next
        // clear or the next startLoadCartItems.
        return cartExists;
    }

    // Tells the server that the cart starts over.
    private void postCartStartOver(String cartId) {
        // The result is only logged; clearing the cart does not wait for the reply.
        FreePrintsApi.getsInstance().urlCartStartOver(cartId, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.d("postStartOver", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject response) {
                Logger.d("postStartOver", "FAILED");
            }
        });
    }
}
