/*
 * Lists the account's address book with row 0 as a "new address" button and each later row as an
 * address cell, and lets the user pick, edit or delete an address. Row taps, row buttons and the
 * action-mode menu all act on Account.getAddressBook(). setSelected stores the choice, refresh
 * re-checks the cell views and notifies the adapter, and onDelete and onEdit remove an address or
 * open EditAddressActivity. ManageAddressActivity.getMode() steers behaviour: in self-service
 * change-address mode, a pick or a returned address id is handed to the host's goBack. Those casts
 * need the host activity to be a ManageAddressActivity.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.AddressBookHelper;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrendait.R;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

public class ManageAddressFragment extends BaseFragment {

    /**
     * Read by setSelected, whose mode branches run only while this is false; the action-mode
     * callbacks reset it to false.
     */
    private boolean isEditing = false;
    /**
     * Host activity captured in onCreate; used to fetch cell views and cast to
     * ManageAddressActivity for goBack and the original self-service address id.
     */
    private Activity m_context;
    private ListView m_AddressList;
    private AddressListAdapter mAddressListAdapter;
    private ActionMode mActionMode;
    private Handler mHandler = new Handler();

    /**
     * Request code for adding a new address
     */
    public static final int REQUEST_ADD_ADDRESS = 101;

    /**
     * Request code for editing an address
     */
    public static final int REQUEST_EDIT_ADDRESS = 102;

    private static final String TAG = "ManageAddressFragment";

    @Override
    protected void release() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.m_context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure while inflating or wiring the list is reported and makes this return null,
        // leaving the fragment without a view.
        View view = null;
        try {
            view = inflater.inflate(R.layout.address_manage_fragment, container, false);

            initializeUI(view);

        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
            return null;
        }
        return view;
    }

    private void initializeUI(View view) {

        // Mode is read once before the list is built; it decides below whether
        // initAddressSelection pre-checks a cell.
        ManageAddressActivity.MANAGE_MODE mode = ManageAddressActivity.getMode();
        try {
            m_AddressList = (ListView) view.findViewById(R.id.addressList);
            mAddressListAdapter = new AddressListAdapter(getActivity());
            m_AddressList.setHeaderDividersEnabled(false);
            m_AddressList.setAdapter(mAddressListAdapter);
            m_AddressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        final int position, long id) {
                    // A tapped row at either edge of the visible range may be partly cut off, so a
                    // scroll to it is posted to run after the click has been handled.
                    if (parent.getFirstVisiblePosition() == position || parent.getLastVisiblePosition() == position) {
                        m_AddressList.post(new Runnable() {
                            @Override
                            public void run() {
                                m_AddressList.smoothScrollToPosition(position);
                            }
                        });
                    }
                    // the first row is the "new address" button
                    int index = position - 1;
                    // List positions are shifted by the button row: position 0 gives index -1 and
                    // is rejected, while position 2 becomes address index 1.
                    if (index < 0 || index > (parent.getCount() - 1)) {
                        Logger.error(TAG, "onItemClick: position = " + index + " item count = " + parent.getCount());
                        return;
                    }
                    // checkForResult is true here, so in self-service mode a tap on an address
                    // returns it to the host at once.
                    if (Account.hasAddress()) {
                        setSelected(index, true);
                    } else {
                        Logger.error(TAG, "onItemClick: address book is empty");
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Only normal and self-service modes pre-check a cell at start; other modes show whatever
        // the first refresh checks.
        if (mode == ManageAddressActivity.MANAGE_MODE.ACTION_NORMAL
                || mode == ManageAddressActivity.MANAGE_MODE.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {

            initAddressSelection();
        }
    }

    /**
     * Both menu actions work on the address book's current selection, not on a row passed in, so
     * the selection must already be set.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.address_edit_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            isEditing = false;
            if (item.getItemId() == R.id.menu_edit) {
                onEdit(Account.getAddressBook().getSelected());
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.menu_delete) {
                // The delete item is disabled while onDelete runs and is enabled again after the
                // action mode finishes.
                item.setEnabled(false);
                onDelete(Account.getAddressBook().getSelected());
                mode.finish();
                item.setEnabled(true);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that a finished action mode is no longer referenced.
            mActionMode = null;
            isEditing = false;
        }
    };

    /**
     * Starts the server delete first, then removes the address locally whatever the server result
     * is, because the first try block swallows its own failure. Selection then moves to address
     * index 0. If the removed address was the order's shipping address, the new selection is
     * stored in OrderManager so the order does not keep the deleted one.
     */
    public void onDelete(ShippingAddress address) {
        try {
            // delete from server first.
            asyncDeleteAddress(address.id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // check wether the selected address equals to current shipping address.
            boolean isSelectedEqual2CurrentShipping = address.isEqual(OrderManager.getInstance().getAddressObj());

            Account.getAddressBook().deleteAddresses(address);

            // Position 0 here is address index 0, not the button row; false keeps a delete from
            // triggering goBack in self-service mode.
            setSelected(0, false);
            refresh();

            if (isSelectedEqual2CurrentShipping) {
                try {
                    // Store currently selected address to order manager.
                    ShippingAddress selected = Account.getAddressBook()
                            .getSelected();
                    OrderManager.getInstance().putShippingAddress(selected);
                } catch (Exception e) {
                    e.printStackTrace();
                    PhotoBookLogger.sendExceptionToGA(e);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Asks the address book helper to delete the id on the server. Success only refreshes the
     * list. Failure only logs HttpHelper.kResponseMessage, since onDelete has already removed the
     * address locally.
     */
    public void asyncDeleteAddress(String id) {

        try {
            Account.getAddressBook().deleteAddresses(id, new AddressBookHelper.AddressBookDeleteListener() {
                @Override
                public void onsucess(JSONObject jsonObject) {
                    refresh();
                }

                @Override
                public void onfail(JSONObject jsonObject) {
                    Logger.debug(ManageAddressFragment.this.getClass().getSimpleName(), HttpHelper.kResponseMessage);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent currentIntent) {
        // After adding, the list is always refreshed. If the result intent carries a non-empty
        // "addressid_tosubmit", which the self-service flow supplies, that id goes to the host's
        // goBack.
        if (requestCode == REQUEST_ADD_ADDRESS) {
            refresh();

            // this is for slefservice new address process
            if (null != currentIntent) {
                String id = currentIntent.getStringExtra("addressid_tosubmit");
                if (!TextUtils.isEmpty(id)) {
                    if (null != m_context) {
                        ((ManageAddressActivity) m_context).goBack(id);
                    }
                }
            }
        } else if (requestCode == REQUEST_EDIT_ADDRESS) {
            refresh();

            // this is for slefservice edit address process
            if (null != currentIntent) {
                String id = currentIntent.getStringExtra("addressid_tosubmit");
                if (!TextUtils.isEmpty(id)) {
                    if (null != m_context) {
                        ((ManageAddressActivity) m_context).goBack(id);
                        // Returning here skips the duplicate-mode unchecking below once the
                        // self-service id has been handed back.
                        return;
                    }
                }
            }

            // In duplicate mode, the selected address's cell is left unchecked after an edit
            // returns.
            if (ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_DUPLICATE) {
                try {
                    Account.getAddressBook().getSelected()
                            .getAddressCellView(m_context)
                            .setChecked(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * position is an index into the address list, not a list row. The selection is stored by id
     * and the list refreshed, even when the lookup throws. Of the mode branches, only the
     * self-service one acts: when not editing and checkForResult is true, it passes the same
     * address id to goBack. The duplicate and edit-address branches do nothing.
     */
    public void setSelected(int position, boolean checkForResult) {
        try {
            Account.getAddressBook().setSelected(
                    Account.getAddressBook().getAddresses().get(position).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refresh();

        try {
            if (!isEditing
                    && ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_DUPLICATE) {
                // slect address for duplicate product
            } else if (!isEditing
                    && ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_EDITADDRESS) {
                // select address for edit address action
            } else if (!isEditing
                    && ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
                if (m_context != null
                        && true == checkForResult) {
                    // set the address for self service user
                    ((ManageAddressActivity) m_context)
                            .goBack(Account.getAddressBook().getAddresses()
                                    .get(position).id);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Adapter whose row 0 is the new-address button and whose row n shows address n-1; the cell
     * views come from the address objects themselves.
     */
    private class AddressListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            try {
                // With 2 addresses this gives 3 rows; if the address book cannot be read, only the
                // button row (1) remains.
                return Account.getAddressBook().getAddresses().size() + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }

        /**
         * Rebuilds each address's cell view for this context, so the cells later fetched with
         * getAddressCellView belong to this screen.
         */
        public AddressListAdapter(Context context) {
            this.context = context;

            try {
                for (int i = 0; i < Account.getAddressBook().getAddresses()
                        .size(); i++) {
                    Account.getAddressBook().getAddresses()
                            .get(i).renewCellView(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Position 0 maps to get(-1), which throws and is caught, so the button row's item is
         * null; address rows also have their cell mode reset to normal.
         */
        @Override
        public Object getItem(int position) {
            try {
                AddressCellView addressCellView = Account
                        .getAddressBook().getAddresses().get(position - 1)
                        .getAddressCellView(m_context);
                addressCellView
                        .setCellMode(AddressCellView.CELLMODE.CELL_NORMAL);
                return addressCellView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private static final int TYPE_BUTTON = 0;
        private static final int TYPE_ADDRESS = 1;
        private Context context = null;

        private class ViewHolder {
            Button btnContinue = null;
            Button btnDelete = null;
            Button btnEdit = null;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types make ListView recycle button rows and address rows separately, so a
            // convertView passed to getView always matches its row's type.
            if (position == 0)
                return TYPE_BUTTON;
            else
                return TYPE_ADDRESS;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {

                int itemType = getItemViewType(position);
                if (itemType == TYPE_BUTTON) {
                    View buttonView = convertView;
                    if (buttonView == null) {
                        buttonView = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_new_address, parent, false);
                    }
                    Button btn = (Button) buttonView.findViewById(R.id.new_address_button);
                    // The click listener is attached on every bind. It starts EditAddressActivity
                    // from the host activity with the new-address action (self-service variant in
                    // that mode) and REQUEST_ADD_ADDRESS.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), EditAddressActivity.class);

                            intent.setAction(ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_SELF_SERVICE_CHANGE_ADDRESS ? EditAddressActivity.ACTION_SELFSERVICE_NEW_ADDRESS : EditAddressActivity.ACTION_NEW_ADDRESS);
                            getActivity().startActivityForResult(intent, REQUEST_ADD_ADDRESS);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    });
                    return buttonView;
                } else {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        // A new address cell is created only when nothing can be recycled; the
                        // holder caches its three buttons in the view tag so recycled rows skip
                        // the lookups.
                        convertView = new AddressCellViewWithButtons(
                                parent.getContext());
                        holder = new ViewHolder();
                        holder.btnContinue = (Button) convertView.findViewById(R.id.btn_ship_to_address);
                        holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
                        holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ((AddressCellView) convertView)
                            .setAddress(Account
                                    .getAddressBook().getAddresses().get(position - 1));
                    ((AddressCellView) convertView)
                            .setChecked((position - 1) == Account
                                    .getAddressBook().getSelectedIndex());

                    // These listeners are recreated on every bind; delete and edit act on the
                    // currently selected address, not necessarily on this row's address.
                    holder.btnContinue.setOnClickListener(new OnButtonClickListener());
                    holder.btnDelete.setOnClickListener(new OnButtonClickListener());
                    holder.btnEdit.setOnClickListener(new OnButtonClickListener());

                    // With exactly one address, the delete button is hidden and edit gets a 10dp
                    // right margin; otherwise edit gets 5dp. Both branches set the margin because
                    // a recycled row may carry the other layout.
                    if (null != Account.getAddressBook() && null != Account.getAddressBook()
                            .getAddresses() && Account.getAddressBook().getAddresses().size() == 1) {
                        holder.btnDelete.setVisibility(View.GONE);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.btnEdit
                                .getLayoutParams();
                        params.rightMargin = AppUtils.dipToPixels(10);
                        holder.btnEdit.setLayoutParams(params);
                    } else {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.btnEdit
                                .getLayoutParams();
                        params.rightMargin = AppUtils.dipToPixels(5);
                        holder.btnEdit.setLayoutParams(params);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Unchecks every cell, then checks the selected one, and notifies the adapter. The two try
     * blocks are separate so the adapter still refreshes if no address is selected.
     */
    private void refresh() {
        try {
            for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
                Account.getAddressBook().getAddresses().get(i)
                        .getAddressCellView(m_context).setChecked(false);
            }
            Account.getAddressBook().getSelected()
                    .getAddressCellView(m_context).setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mAddressListAdapter != null) {
                mAddressListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecks every address, then checks the original self service address
     * (in self service mode) or the currently selected one. Because each
     * address is represented by an instance of AddressCellView, the cell views
     * are checked directly instead of rebuilding the list view.
     */
    private void initAddressSelection() {
        try {
            for (int i = 0; i < Account.getAddressBook().getAddresses().size(); i++) {
                Account.getAddressBook().getAddresses().get(i)
                        .getAddressCellView(m_context).setChecked(false);
            }

            if (ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_SELF_SERVICE_CHANGE_ADDRESS) {
                // In self-service mode, the address to check is the one the host activity recorded
                // as the original self-service address, not the address book's selection.
                String oldAddressID = ((ManageAddressActivity) m_context)
                        .getSelfserviceAddressIDOriginal();
                ShippingAddress foundAddress = null;
                // Matches ids case-insensitively. foundAddress is reset after each miss, so it is
                // non-null after the loop only on a match; an empty or unmatched id leaves every
                // cell unchecked.
                if (!TextUtils.isEmpty(oldAddressID)) {
                    for (int i = 0; i < Account.getAddressBook().getAddresses()
                            .size(); i++) {
                        foundAddress = Account
                                .getAddressBook().getAddresses().get(i);
                        if (!TextUtils.isEmpty(foundAddress.id)
                                && oldAddressID
                                .equalsIgnoreCase(foundAddress.id)) {
                            break;
                        }
                        foundAddress = null;
                    }
                }

                if (foundAddress != null) {
                    foundAddress.getAddressCellView(m_context).setChecked(true);
                }

            } else {
                Account.getAddressBook().getSelected()
                        .getAddressCellView(m_context).setChecked(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mAddressListAdapter != null)
                mAddressListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener type serves the delete, edit and continue buttons of every row, dispatching on
     * the clicked view's id.
     */
    private class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_delete:
                    // Deleting needs confirmation: only the positive button deletes the current
                    // selection, and the negative one just closes the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.TXT_DELETE_ADDRESS_CONFIRM_ADDRESS)
                            .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onDelete(Account.getAddressBook().getSelected());
                                    Logger.debug(TAG, "onClick: delete");
                                }
                            })
                            .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();

                    break;
                case R.id.btn_edit:
                    onEdit(Account.getAddressBook().getSelected());
                    Logger.debug(TAG, "onClick: edit");
                    break;
                case R.id.btn_ship_to_address:
                    // Continue advances the flow only when the host is a ManageAddressActivity;
                    // otherwise it only logs.
                    if (getActivity() != null && getActivity() instanceof ManageAddressActivity) {
                        ((ManageAddressActivity) getActivity()).gotoNext();
                    }
                    Logger.debug(TAG, "onClick: continue");
                    break;
            }

        }
    }

    /**
     * Opens EditAddressActivity for a result, using the self-service edit action in that mode, and
     * carries address.id in the "AddressIndex" extra. A null address throws before launch and is
     * caught, so nothing opens.
     */
    public void onEdit(ShippingAddress address) {
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity(), EditAddressActivity.class);
            // self service check start
            intent.setAction(ManageAddressActivity.getMode() == ManageAddressActivity.MANAGE_MODE.ACTION_SELF_SERVICE_CHANGE_ADDRESS ? EditAddressActivity.ACTION_SELFSERVICE_EDIT_ADDRESS : EditAddressActivity.ACTION_EDIT_ADDRESS);

            intent.putExtra("AddressIndex", address.id);
            getActivity().startActivityForResult(intent, REQUEST_EDIT_ADDRESS);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
