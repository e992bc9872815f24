/*
 * Lists the logged-in user's orders, newest first, and opens OrderSummaryActivity for a tapped
 * order. onCreate sets up the action bar and calls loadOrderHistory, which shows a progress dialog
 * and requests history for Account.getEmail with three status names. On success the "orders" array
 * goes to showOrderHistory, which dismisses the dialog and installs OrderHistoryAdapter and the
 * click listener. onCreate also shows a dialog for a "notification_info" extra and records that it
 * was shown.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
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

public class OrderHistoryActivity extends FBYActivity {
	private ListView listView;
	private OrderHistoryAdapter adapter;
	private ProgressDialog progressDialog;

	private Context context;
	
	private AsyncTask<Void, Void, Void> loadTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

       	// Setup failures are reported through PhotoBookLogger, and onCreate still goes on to
       	// handle the notification intent.
       	try{
       		context = this;
    	    setContentView(R.layout.fbyorderhistory_activity);
    	    
    	    ActionBar ab = this.getSupportActionBar();
	
			// Up Navigation
			if(ab != null){
				ab.setDisplayHomeAsUpEnabled(true);
			}
			ab.setTitle(R.string.TXT_MY_BOOKS);
			
			listView = (ListView)findViewById(R.id.account_order_history_ListView);
			// History is requested only when the layout provides the list view.
			if(listView != null){
				loadOrderHistory();
			}
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);			
		}
       	
       	handleNotificationIntent(this.getIntent());
	}

	/**
	 * Shows the notification text in a dialog and stores "hasShownNotificationDialog" as true in
	 * SecurePreferenceManager.
	 */
	private void handleNotificationIntent(Intent intent){
		Bundle extras = intent.getExtras();
		if(extras != null && extras.containsKey("notification_info")){
			String msg = extras.getString("notification_info");
			Logger.i("GCMIntentService", "processNotification: " + msg);
            
			// Create and show a alert dialog
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder
				.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
				.setMessage(msg)
				.setPositiveButton(R.string.TXT_OK, null);
    		
    		builder.show();
    		
    		SecurePreferenceManager.instance().putBoolean("hasShownNotificationDialog", true);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The position indexes the adapter's reversed array, so it matches the row shown, and
			// the order's "id" is passed as the "orderId" extra.
			JSONObject order = (JSONObject) adapter.orders.get(position);
			
			 Intent intent = new Intent(OrderHistoryActivity.this, OrderSummaryActivity.class);
			 intent.putExtra("orderId", order.optString("id"));
			 startActivity(intent);
		} catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);			
		}
	}

    @Override
    protected void onResume() {
       super.onResume();

       // Records a screen view on every resume.
       TrackerHelper.sendTaplyticsView(context, "Account-OrderHistory");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
    	// Returns true for every item, so each menu selection is treated as handled here.
    	return true;
	}
	
	private void loadOrderHistory(){
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
		progressDialog.setMessage(CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.show();
		
		// Status names sent with the request as a filter list.
		ArrayList<String> statusList = new ArrayList<String>();
		statusList.add("Not Late");
		statusList.add("Late");
		statusList.add("Very Late");
		
		if(Account.hasLogin()){
			PhotoBookAPI.getsInstance().orderHistory(Account.getEmail(), "", statusList, new PhotoBookAPI.APICallBack() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					// optJSONArray returns null when the key is absent, and the adapter treats
					// null as an empty list.
					JSONArray orders = jsonObject.optJSONArray("orders");
					showOrderHistory(orders);
				}
				
				@Override
				public void onFailed(JSONObject error) {
					// Failure closes the progress dialog and shows a toast with the server
					// message.
					if(progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
					SafeToast.makeText(OrderHistoryActivity.this,
												  error.optString(HttpHelper.kResponseMessage),
												  Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private void showOrderHistory(JSONArray orders){
		// When the activity is finishing, the result is dropped.
		if(isFinishing()){
			return;
		}
		
		progressDialog.dismiss();
		progressDialog = null;
		listView.setOnItemClickListener(itemClickListener);
		
		adapter = new OrderHistoryAdapter(orders);
		listView.setAdapter(adapter);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			OrderHistoryActivity.this.onListItemClick((ListView) parent, view, position, id);
		}
	};
	
	/**
	 * Read-only adapter over a reversed copy of the orders; observer registration is ignored
	 * because the data never changes after construction.
	 */
	class OrderHistoryAdapter implements ListAdapter{
		private LayoutInflater inflater = null;
		private JSONArray orders = null;
		public OrderHistoryAdapter(JSONArray orders){
			inflater = LayoutInflater.from(context);
			this.orders = new JSONArray();
			if(orders != null && orders.length() > 0){
				// newest orders first
				int last = orders.length() - 1;
				for(int i=0; i < orders.length(); i++){
					try {
						this.orders.put(orders.getJSONObject(last - i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}

		@Override
		public int getCount() {
			return orders == null ? 0 : orders.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the order; click handling reads the orders array directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.account_order_history_cell, parent, false);
			}
			TextView tv;
			try {
				JSONObject item = (JSONObject) orders.get(position);
				tv = (TextView) convertView.findViewById(R.id.order_history_time);
				tv.setText((String) item.get("date_ordered"));
				
				tv = (TextView) convertView.findViewById(R.id.order_history_orderid);
				// For example, id 1234 is shown as "(#1234)".
				tv.setText(String.format(Locale.getDefault(), "(#%s)", item.get("id")));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
		
	}
	
	/**
	 * Opens the order summary with the message's obj as the order id.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(OrderHistoryActivity.this, OrderSummaryActivity.class);
			intent.putExtra("orderId", (String) msg.obj);
			OrderHistoryActivity.this.startActivity(intent);
		}
	};

	@Override
	protected void release() {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Exceptions from the configuration change are logged rather than thrown.
		try{
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			PhotoBookLogger.error(e.toString());
		}
	}
}
