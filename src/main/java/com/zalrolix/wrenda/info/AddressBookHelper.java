/*
 * Keeps a per-email list of shipping addresses in memory and persists it, with the id of the
 * chosen address, in SecurePreferenceManager under keys made of a fixed prefix followed by the
 * email. The constructor or loadByEmail sets the email and lazily loads the list through
 * getAddresses, and edits such as setDefault, saveAddressesInLocal and a remote delete write it
 * back through save. A second, unpersisted list is filled from the remote address endpoint by
 * getAllAddresses; findAddressByIDFromAllAddresses consults it before the local one, and the
 * refresh listener is notified when that fetch ends.
 */
package com.zalrolix.wrenda.info;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookHelper {
    /**
     * Storage keys are this prefix immediately followed by mEmail, with no separator, so each
     * email gets its own stored book.
     */
    private static final String DATA_HEAD_NAME = "addressbook";
    private static final String DATA_SELECTED = "addressbook_selected";

    /**
     * Null means not yet loaded for mEmail: getAddresses reads storage only while this is null,
     * and an empty list is a different, loaded state.
     */
    private ArrayList<ShippingAddress> mAddressBook;
    /**
     * Written only by the getAllAddresses callback and never saved to storage.
     */
    private ArrayList<ShippingAddress> mAllAddressBook;
    private String mEmail;
    /**
     * Holds the selected address's id, not a position; an empty string means nothing is selected.
     */
    private String mSelectedIndex;
    private AddressBookRefreshListener mRefreshListener = null;

    /**
     * A null email leaves every field unset; otherwise the stored book is read right away, and any
     * exception is printed rather than thrown.
     */
    public AddressBookHelper(String email) {

        try {
            if(email != null) {
                mEmail = email;
                getAddresses();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing first makes the list null, so getAddresses rereads storage for the new email; a
     * null or unchanged email keeps the current list as it is.
     */
    public void loadByEmail(String email) {
        if(email != null && !email.equals(mEmail)) {
            clear();
            mEmail = email;
            getAddresses();
        }
    }

    /**
     * Leaves mEmail in place, so the next getAddresses call reloads the same account's book from
     * storage.
     */
    public void clear() {
        try {
            if(mAddressBook != null) {
                mAddressBook.clear();
                mAddressBook = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSelectedIndex = "";
    }

    /**
     * Storage is read only on the first call per email; if nothing or an empty string is stored,
     * the list stays null and null is returned, so callers must handle it. The selection is read
     * even when no addresses are stored.
     */
    public ArrayList<ShippingAddress> getAddresses() {
        try {
            if (mAddressBook == null && mEmail != null && !mEmail.isEmpty()) {
                String data = SecurePreferenceManager.instance().getString(DATA_HEAD_NAME + mEmail, null);
                if(data != null && !data.isEmpty()) {
                    loadByJSONArray(new JSONArray(data));
                }
                mSelectedIndex = SecurePreferenceManager.instance().getString(DATA_SELECTED + mEmail, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mAddressBook;
    }

    /**
     * Refills the existing list object when there is one instead of replacing it; a null array
     * leaves an empty list, and a JSONException stops the loop, keeping the addresses parsed
     * before the bad element.
     */
    public void loadByJSONArray(JSONArray addresses) {
        if (mAddressBook == null) {
            mAddressBook = new ArrayList<>();
        }else {
            mAddressBook.clear();
        }
        if (addresses != null) {
            try {
                for (int i = 0; i < addresses.length(); i++) {
                    ShippingAddress addr = new ShippingAddress();
                    addr.loadByJson( (JSONObject)addresses.get(i));
                    mAddressBook.add(addr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when no list is loaded or no email is set. An empty list stores empty strings
     * under both keys, which getAddresses later reads back as no book and no selection.
     */
    public boolean save() {
        try {
            if(mAddressBook != null && mEmail != null && !mEmail.isEmpty()) {
                if(mAddressBook.size() > 0) {
                    JSONArray addresses = new JSONArray();
                    for(ShippingAddress address : mAddressBook) {
                        addresses.put(address.jsonExport());
                    }
                    String data = addresses.toString();

                    SecurePreferenceManager.instance().putString(DATA_HEAD_NAME + mEmail, data);
                    SecurePreferenceManager.instance().putString(DATA_SELECTED + mEmail, mSelectedIndex);
                }else {
                    SecurePreferenceManager.instance().putString(DATA_HEAD_NAME + mEmail, "");
                    SecurePreferenceManager.instance().putString(DATA_SELECTED + mEmail, "");
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps the stored id to a position; returns 0 when there is no selection, no matching id, or
     * no loaded list (the exception is caught), so 0 cannot tell the first entry from no match.
     */
    public int getSelectedIndex() {
        try {
            if(mSelectedIndex != null && !mSelectedIndex.isEmpty()) {
                for(int i = 0; i < mAddressBook.size(); i++) {
                    if(mAddressBook.get(i).id.equals(mSelectedIndex)) {
                        return i;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * With no selection, the default address is chosen and persisted first. If the stored id no
     * longer matches any entry, the default id replaces it and that address is returned; with an
     * empty or unloaded book the result is null.
     */
    public ShippingAddress getSelected() {
        if(mSelectedIndex == null || mSelectedIndex.isEmpty()) {
            mSelectedIndex = getDefaultAddress();
            setSelected(mSelectedIndex);
        }

        try {
            ShippingAddress selected = findAddressByID(mSelectedIndex);
            if(selected != null)
                return selected;
            else {
                String defID = getDefaultAddress();
                if(mAddressBook != null && mAddressBook.size() > 0 && defID != null && !defID.isEmpty()) {
                    setSelected(defID);
                    for(ShippingAddress addr : mAddressBook) {
                        if(addr.id.equals(defID)) {
                            return addr;
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null or empty ids are ignored, and, unlike setSelectedByID, the id is not checked against
     * the book before it is stored.
     */
    public void setSelected(String selectedID) {
        try {
            if(selectedID != null && !selectedID.isEmpty()) {
                mSelectedIndex = selectedID;
                SecurePreferenceManager.instance().putString(DATA_SELECTED + mEmail, mSelectedIndex);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches with equals and the last match wins; the current selection is persisted even when
     * nothing matched, rewriting the previous value unchanged.
     */
    public void setSelected(ShippingAddress addr) {
        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                for (int i = 0; i < mAddressBook.size(); i++) {
                    if (mAddressBook.get(i).equals(addr))
                        mSelectedIndex = mAddressBook.get(i).id;
                }
            }

            SecurePreferenceManager.instance().putString(DATA_SELECTED + mEmail, mSelectedIndex);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An id absent from the book keeps the old selection, which is still written back to storage.
     */
    public void setSelectedByID (String id) {
        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                for (int i = 0; i < mAddressBook.size(); i++) {
                    if (mAddressBook.get(i).id.equals(id))
                        mSelectedIndex = id;
                }
            }
            SecurePreferenceManager.instance().putString(DATA_SELECTED + mEmail, mSelectedIndex);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first entry flagged isDefault, else the first with lastUsed above 0, else the
     * first entry, else null. Example: [a lastUsed 0, b lastUsed 5, c isDefault] gives c; without
     * c's flag it gives b.
     */
    public String getDefaultAddress() {

        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                for(int i = 0; i < mAddressBook.size(); i++) {
                    if(mAddressBook.get(i).isDefault)
                        return mAddressBook.get(i).id;
                }
                for(int i = 0; i < mAddressBook.size(); i++) {
                    if(mAddressBook.get(i).lastUsed > 0)
                        return mAddressBook.get(i).id;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mAddressBook != null && mAddressBook.size() > 0)
                return mAddressBook.get(0).id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets isDefault only on the given index, clearing it everywhere else, then swaps that address
     * with the first and selects it. Example: index 2 in [a, b, c] gives [c, b, a] with c
     * selected; index 0 flags a and leaves order and selection unchanged. save then persists both
     * order and flags.
     */
    public void setDefault(int index) {
        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                for (int i = 0; i < mAddressBook.size(); i++) {
                    mAddressBook.get(i).isDefault = (i == index);
                }

                if(index != 0 && index < mAddressBook.size()) {
                    ShippingAddress addr = mAddressBook.get(index);
                    mAddressBook.set(index, mAddressBook.get(0));
                    mAddressBook.set(0, addr);
                    mSelectedIndex = mAddressBook.get(0).id;
                    SecurePreferenceManager.instance().putString(DATA_SELECTED + mEmail, mSelectedIndex);
                }

                save();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The request completes asynchronously, so synchronized covers only issuing it, not the
     * callback that later writes mAllAddressBook.
     */
    public synchronized  void getAllAddresses() {
        Logger.i("AddressBook", "getRemoteAddresses");
        PhotoBookAPI.getsInstance().getAddressUrl(new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject data) {

                // A response without an "addresses" key leaves the remote list untouched but still
                // notifies the listener; an empty array clears an existing list without creating
                // one.
                if(data.has("addresses")) {
                    JSONArray addresses = data.optJSONArray("addresses");
                    if(addresses.length() == 0) {
                        if (mAllAddressBook != null) {
                            mAllAddressBook.clear();
                        }
                    } else {
                        if (mAllAddressBook == null) {
                            mAllAddressBook = new ArrayList<>();
                        }else {
                            mAllAddressBook.clear();
                        }
                        if (addresses != null) {
                            try {
                                for (int i = 0; i < addresses.length(); i++) {
                                    ShippingAddress addr = new ShippingAddress();
                                    addr.loadByJson((JSONObject) addresses.get(i));
                                    mAllAddressBook.add(addr);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                updateRefreshListener();
            }

            @Override
            public void onFailed(JSONObject errData) {

                // Only error code 3 is acted on, by broadcasting the session-expired action with
                // the email when present and notifying the listener; any other failure notifies no
                // one.
                int errcode = errData.optInt("error");
                if (errcode == 3) {
                    Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                    if(!errData.isNull("email"))
                        intent.putExtra("email", errData.optString("email"));
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                    updateRefreshListener();
                }
            }
        });
    }

    private void updateRefreshListener() {
        if(mRefreshListener != null) {
            mRefreshListener.onRefreshed();
        }
    }

    /**
     * Falls back to the local book when the remote list is missing or has no match, so null means
     * neither list holds the id.
     */
    public ShippingAddress findAddressByIDFromAllAddresses(String id) {
        try {
            if(mAllAddressBook != null && mAllAddressBook.size() > 0) {
                for(int i = 0; i < mAllAddressBook.size(); i++) {
                    if(mAllAddressBook.get(i).id.equals(id)) {
                        return mAllAddressBook.get(i);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return findAddressByID(id);
    }

    /**
     * When nothing is stored for this email a fresh list is created; the address is appended with
     * no duplicate-id check and then saved. If mEmail is null or empty, save declines, so the
     * address stays in memory only.
     */
    public void saveAddressesInLocal(ShippingAddress shippingAddress){
        try {
            if(shippingAddress != null && getAddresses() == null) {
                mAddressBook = new ArrayList<>();
            }
            if(mAddressBook != null && shippingAddress != null) {
                mAddressBook.add(shippingAddress);
                save();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes by equals from memory only; storage is not updated until save runs.
     */
    public void deleteAddresses(ShippingAddress shippingAddress){
        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                mAddressBook.remove(shippingAddress);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the server's returned list replaces the local book in place and is saved; the
     * listener receives the raw response whether or not it contained "addresses".
     */
    public void deleteAddresses(String id, final AddressBookDeleteListener deleteListener) {
        PhotoBookAPI.getsInstance().deleteAddressUrl(id, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                if(data.has("addresses")) {
                    JSONArray addresses = data.optJSONArray("addresses");
                    loadByJSONArray(addresses);
                    save();
                }

                if(deleteListener != null) {
                    deleteListener.onsucess(data);
                }
            }

            @Override
            public void onFailed(JSONObject errData) {
                Logger.d(AddressBookHelper.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);
                if(deleteListener != null) {
                    deleteListener.onfail(errData);
                }
            }
        });
    }

    /**
     * Linear search by id that returns the first match, or null when the book is empty, unloaded
     * or has no such id.
     */
    public ShippingAddress findAddressByID(String id) {
        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                for(int i = 0; i < mAddressBook.size(); i++) {
                    if(mAddressBook.get(i).id.equals(id)) {
                        return mAddressBook.get(i);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Forwards the context to each address in turn; exceptions are printed so a failure stops the
     * loop without being thrown.
     */
    public void renewCellView(Context context) {
        try {
            if(mAddressBook != null && mAddressBook.size() > 0) {
                for(int i = 0; i < mAddressBook.size(); i++) {
                    mAddressBook.get(i).renewCellView(context);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearCellView() {
        try {
            if (mAddressBook != null && mAddressBook.size() > 0) {
                for (int i = 0; i < mAddressBook.size(); i++) {
                    mAddressBook.get(i).clearCellView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one listener is kept; a new one replaces the old and null stops notifications.
     */
    public void setOnAddressBookRefreshListener(AddressBookRefreshListener l) {
        mRefreshListener = l;
    }

    public interface AddressBookRefreshListener{
        void onRefreshed();
    }

    public interface AddressBookDeleteListener{
        void onsucess(JSONObject data);
        void onfail(JSONObject errData);
    }

    /**
     * False both when the book was never loaded and when it is empty.
     */
    public boolean hasAddress() {
        return mAddressBook != null && mAddressBook.size() > 0;
    }
}
