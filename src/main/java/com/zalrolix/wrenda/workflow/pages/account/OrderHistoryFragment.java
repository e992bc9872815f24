/*
 * Lists the signed-in account's orders and opens an order's summary when a row is tapped. Each
 * onResume hides the list, shows a progress dialog and asks PhotoBookAPI for the orders of
 * Account.getEmail(). On success showOrders builds an OrderHistoryAdapter over the returned JSON
 * array and reveals the list; on failure the dialog is dismissed and the server message toasted.
 * The progressDialog field and adapter are shared by the request callbacks, showOrders and the
 * click handler. A "notification_info" argument also shows that text in a dialog when the view is
 * created.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryFragment extends BaseFragment {

    private Context context;

    private ListView listView;
    private AsyncTask<Void, Void, Void> loadTask = null;
    private ProgressDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The context is kept for dialogs, the adapter's inflater and the order intent. It stays
        // null until the view is created.
        context = getActivity();

        View layout = inflater.inflate(R.layout.fbyorderhistory_activity, container, false);
        listView = (ListView)layout.findViewById(R.id.account_order_history_ListView);

        setHasOptionsMenu(true);

        showNotificationIfNeeded(getArguments());

        return layout;
    }

    private void showNotificationIfNeeded(Bundle args)
    {
        // The dialog appears only when the arguments carry this key.
        if (args == null || !args.containsKey("notification_info")) {
            return;
        }

        String notification = args.getString("notification_info");
        Logger.i("GCMIntentService", "processNotification: " + notification);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION).setMessage(notification).setPositiveButton(R.string.TXT_OK, null);
        builder.show();

        // The flag is written after show(), marking that the notification dialog was displayed.
        SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Forwards to onListItemClick. The cast holds because only listView gets this
            // listener.
            onListItemClick((ListView)parent, view, position, id);
        }
    };


    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            // The order is read from the adapter's array because getItem returns only the
            // position. Failures here, such as no adapter yet, are sent to analytics instead of
            // crashing.
            JSONObject jo = (JSONObject) adapter.orders.get(position);

            Intent intent = new Intent(context, OrderSummaryActivity.class);
            // optString gives "" when the order has no id.
            intent.putExtra("orderId", jo.optString("id"));
            startActivity(intent);
        }
        catch (Exception e)
        {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            if (listView != null)
            {
                // The list stays hidden until showOrders succeeds, so old rows are not shown
                // during the reload. The reload runs on every resume, not only the first.
                listView.setVisibility(View.INVISIBLE);

                loadOrderHistory();
            }
        }
        catch (Exception e)
        {
            PhotoBookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onDestroy()
    {
        if (loadTask != null)
        {
            try
            {
                loadTask.cancel(true);
            }
            catch (Exception e)
            {
                PhotoBookLogger.error(e.toString());
            }
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears the menu so this screen shows no option items. setHasOptionsMenu in onCreateView
        // is what makes this method run.
        menu.clear();
    }

    private void loadOrderHistory()
    {
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
        this.progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.show();

        // The status filter sent with the request: "Not Late", "Late" and "Very Late".
        ArrayList<String> statuses = new ArrayList();
        statuses.add("Not Late");
        statuses.add("Late");
        statuses.add("Very Late");
        PhotoBookAPI.getsInstance().orderHistory(Account.getEmail(), "", statuses, new PhotoBookAPI.APICallBack()
        {
            public void onSuccess(JSONObject jo)
            {
                // optJSONArray returns null when the response has no "orders", and the adapter
                // then reports zero rows.
                JSONArray ao = jo.optJSONArray("orders");

                showOrders(ao);
            }

            public void onFailed(JSONObject jo)
            {
                try
                {
                    if ((progressDialog != null) && (progressDialog.isShowing()))
                    {
                        progressDialog.dismiss();
                    }

                    // Cleared so that later calls see no dialog.
                    progressDialog = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // getActivity() is read at callback time. The toast shows the server's message, or
                // "" when the response has none.
                SafeToast.makeText(getActivity(), jo.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });

        if (this.loadTask != null)
        {
            try
            {
                this.loadTask.cancel(true);
            }
            catch (Exception e)
            {
                PhotoBookLogger.error(e.toString());
            }
        }
    }

    private void showOrders(JSONArray orders)
    {
        // Does nothing once the fragment is no longer visible, for example when the response
        // arrives after the user has left.
        if (! isVisible())
        {
            return;
        }

        try
        {
            if ((progressDialog != null) && (progressDialog.isShowing()))
            {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            listView.setOnItemClickListener(itemClickListener);

            // A new adapter is built per load, replacing the one onListItemClick reads.
            adapter = new OrderHistoryAdapter(orders);
            listView.setAdapter(adapter);

            listView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A minimal ListAdapter over the raw JSON array. Rows come from orders by index, data
     * observers are not tracked, and each row shows the order date and "(#id)".
     */
    class OrderHistoryAdapter implements ListAdapter
    {
        private LayoutInflater inflater = null;
        private JSONArray orders = null;

        public OrderHistoryAdapter(JSONArray orders)
        {
            // Uses the fragment's context field, so the adapter must be built after onCreateView.
            this.inflater = LayoutInflater.from(context);
            this.orders = orders;
        }

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public boolean isEnabled(int position)
        {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer) {}
        public void unregisterDataSetObserver(DataSetObserver observer) {}

        public int getCount() {
            // A null array, as from a response without "orders", gives an empty list.
            return orders == null ? 0 : orders.length();
        }

        /**
         * Returns the index, not the order.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds()
        {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row view when one is offered and inflates only when none is.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.account_order_history_cell, parent, false);
            }

            try
            {
                JSONObject object = (JSONObject) orders.get(position);

                TextView cellTextView;

                cellTextView = (TextView) convertView.findViewById(R.id.order_history_time);
                // A missing key makes get throw JSONException. The catch then leaves the later
                // text view showing whatever this recycled view held before.
                cellTextView.setText((String) object.get("date_ordered"));

                cellTextView = (TextView) convertView.findViewById(R.id.order_history_orderid);
                // For example, id 1234 renders as "(#1234)".
                cellTextView.setText(String.format(Locale.getDefault(), "(#%s)", object.get("id")));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return convertView;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean isEmpty() {
            return false;
        }

        public int getItemViewType(int position) {
            return position;
        }
    }

    @Override
    protected void release()
    {

    }

    OrderHistoryAdapter adapter;
}
