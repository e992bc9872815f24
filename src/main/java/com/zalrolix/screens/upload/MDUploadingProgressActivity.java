/*
 * Shows the upload progress of the cart's photos and leaves for checkout once all uploads are
 * done. onCreate picks normal or upsell mode from the launch bundle. onResume registers a
 * storage-state receiver and starts a 300 ms timer that starts UploadManager and keeps refreshing
 * the list. When every upload is done, the timer stops itself and posts navigation to the main
 * thread. The list shows pending items, then one blank separator item, then completed items, and
 * failed rows get a retry or delete button. onPause stops the timer, unregisters the receiver and
 * finishes the screen once checkout has been launched.
 */
package com.zalrolix.screens.upload;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.common.DisplayOptions;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.CartPhoto;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MDUploadingProgressActivity extends MDActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Whether this bundle is present decides the mode, and goToUpsellPage later copies the
		// order extras out of it.
		launchParams = getIntent().getBundleExtra("jumpParam");
		isGiftBlanket = getIntent().getBooleanExtra("isGiftBlanket", false);

		// a launch bundle is only passed in upsell mode
		boolean isUpsellMode = launchParams != null;
		if (isUpsellMode) {
			uploadMode = UploadMode.UPSELL;
			// In upsell mode this product type limits which cart items are listed and which
			// completion check the poll timer uses.
			upsellProduct = (ProductType) launchParams.getSerializable("INTENT_PARAM_PRODUCT");
		} else {
			uploadMode = UploadMode.NORMAL;
		}

		try {
			setContentView(AppResources.Layout2.md_upload_progress_activity);
			CommonMenuUtils.CommonSetActionbarIcon(this);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			setTitle(AppResources.DialogTextId.activity_uploading);

			layoutInflater = LayoutInflater.from(this);
			sdStatusView = (TextView) findViewById(AppResources.Id.text_sd_unmounted);
			listView = (ListView) findViewById(AppResources.Id.listView_upload);
			// reloadCartItems runs before the adapter is attached, so the first getCount already
			// sees the sorted list.
			if (listView != null) {
				reloadCartItems();
				listAdapter = new UploadListAdapter(this);
				listView.setAdapter(listAdapter);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Updates the storage status text when a mount, unmount or unmountable broadcast arrives,
		// using the same texts and colours as onResume.
		storageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					final String status = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(status)) {
						if (sdStatusView != null) {
							sdStatusView.setText(AppResources.DialogTextId.str_waiting_uploading);
							sdStatusView.setTextColor(Color.BLACK);
						}
					}
					else {
						if (sdStatusView != null) {
							sdStatusView.setText(AppResources.DialogTextId.str_sd_card_unmounted);
							sdStatusView.setTextColor(Color.RED);
						}
					}
				}
				catch (Exception e) {
				}
			}
		};
		storageFilter = new IntentFilter();
		storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		// Media broadcasts carry file-scheme data, so the filter needs this scheme to match them.
		storageFilter.addDataScheme("file");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private ProductType upsellProduct = null;
	private Bundle launchParams;

	public enum UploadMode {
		NORMAL,
		UPSELL,
	}

	/**
	 * This field is static, so its value is shared by every instance, and each onCreate sets it
	 * again.
	 */
	private static UploadMode uploadMode = UploadMode.NORMAL;

	private boolean isGiftBlanket = false;

	@Override
	public void onBackPressed() {
		// The Up button also comes through here via onOptionsItemSelected, so both ways out clear
		// the selected upsell item.
		MyDealsUpsellManager.getInstance().cleanSelectedItem();
		super.onBackPressed();
	}

	/**
	 * Each call makes a new timer that ticks every 300 ms after a 300 ms delay. Ticks run off the
	 * main thread, so all UI work is posted through mainHandler.
	 */
	private void startUploadPolling() {
		pollTimer = new Timer(false);
		TimerTask pollTask = new TimerTask() {
			@Override
			public void run() {

				try {

					if (uploadMode == UploadMode.UPSELL) {
						if (MDCart.getInstance().isUploadAllDone(upsellProduct)){
							try {
								// Cancelling from inside the task stops later ticks, and the
								// return below skips the list refresh for this last tick.
								pollTimer.cancel();
							}
							catch (Exception e) {
								e.printStackTrace();
							}

							try {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										try{
											if (isGiftBlanket) {
												// gift blanket: hand the result back to the calling screen
												setResult(Activity.RESULT_OK);
												MDUploadingProgressActivity.this.finish();
											} else {// otherwise go straight to checkout
												checkOutMyDeals();
											}
										} catch (Exception e){
											e.printStackTrace();
										}

									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
					}else {
						if (MDCart.getInstance().isUploadAllDone()){
							try {
								pollTimer.cancel();
							}
							catch (Exception e) {
								e.printStackTrace();
							}

							try {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										try{
											// In normal mode only the drawer and deeplink modes
											// lead to checkout. For any other mode the timer is
											// already cancelled and the screen stays as it is.
											switch (MyDealsUpsellManager.getInstance().getMdUpsellFrom().getMode()){
												case "drawer":
												case "deeplink":
													checkOutMyDeals();
													break;
											}
										} catch (Exception e){
											e.printStackTrace();
										}

									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
					}

					// The refresh is posted because the ListView and its adapter must be touched
					// on the main thread.
					try {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									reloadCartItems();
									listAdapter.notifyDataSetChanged();
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		pollTimer.schedule(pollTask, 300, 300);

		// Starts the shared uploader. Its start() returns early while its own timer exists, so
		// repeated resumes add no extra timers.
		UploadManager.sharedInstance().start();
	}

	/**
	 * The field initializer runs on the thread that builds the activity, so this Handler posts to
	 * that thread's looper.
	 */
	private Handler mainHandler = new Handler();





	/**
	 * The flag makes onPause finish this screen once the checkout screen covers it, so Back does
	 * not return here.
	 */
	private void checkOutMyDeals() {
		MyDealsNavigator.myDealsCheckOut(false);
		shouldFinishOnPause = true;
	}

	/**
	 * Picks the template screen for the listed product types and the generic upsell screen for the
	 * rest, then forwards the order extras from launchParams. It is reached only in upsell mode,
	 * where launchParams is set.
	 */
	private void goToUpsellPage() {
		Intent intent;
		switch (MyDealsUpsellManager.getInstance().getProductInfo().getType()) {
			case MUG:
			case JOURNAL:
			case MASK:
			case PILLOW:
			case BLANKET:
				intent = new Intent(this, MDUpsellTemplateActivity.class);
				break;
			case DYNAMIC:
				intent = new Intent(this, MDUpsellTemplateActivity.class);
				intent.putExtra("isFromUploading", true);
				break;
			default:
				intent = new Intent(this,  MDUpsellActivity.class);
		}
		intent.putExtra("orderInfo", launchParams.getSerializable("orderInfo"));
		intent.putExtra("OrderSummary", launchParams.getSerializable("OrderSummary"));
		intent.putExtra("ShippingMethod", launchParams.getSerializable("ShippingMethod"));
		intent.putExtra("INTENT_PARAM_FROM_MYDEALS", launchParams.getSerializable("INTENT_PARAM_FROM_MYDEALS"));
		intent.putExtra("PayMethod", launchParams.getSerializable("PayMethod"));
		intent.putExtra("INTENT_PARAM_PRODUCT", launchParams.getSerializable("INTENT_PARAM_PRODUCT"));
		intent.addCategory("android.intent.category.DEFAULT");
		// CLEAR_TOP, together with finish() below, keeps this screen off the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Rebuilds cartItems as pending items, one blank item, then completed items. For example, A
	 * done, B pending and C pending give [B, C, blank, A]. The adapter treats an item with an
	 * empty name as the separator.
	 */
	private void reloadCartItems() {
		List<MDCartItem> pending = new ArrayList<MDCartItem>();
		List<MDCartItem> completed = new ArrayList<MDCartItem>();
		List<MDCartItem> items = null;
		if (uploadMode == UploadMode.UPSELL) {
			items = MDCart.getInstance().getUpsellItems(upsellProduct);
		} else {
			items = MDCart.getInstance().getItems();
		}

		for (MDCartItem mdItem : items) {
			boolean isUploadCompleted = mdItem.getSelectedPhoto().isUploadCompleted(mdItem);
			if (!isUploadCompleted) {
				pending.add(mdItem);
			}
			else {
				completed.add(mdItem);
			}
		}

		List<MDCartItem> appendItems = new ArrayList<MDCartItem>();
		appendItems.addAll(pending);
		appendItems.add(new MDCartItem()); // add a dummy item in the middle as segment spliter
		appendItems.addAll(completed);
		cartItems = appendItems;
	}

	/**
	 * The receiver only reports changes, so the current storage state is shown here first. If
	 * reading the state throws, the screen shows the unmounted text.
	 */
	@Override
	protected void onResume() {
		String status;
		try {
			status = Environment.getExternalStorageState();
		} catch (Exception e) {
			status = Environment.MEDIA_REMOVED; // assume no storage
		}

		if (status != null && status.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			if (sdStatusView != null) {
				sdStatusView.setText(AppResources.DialogTextId.str_waiting_uploading);
				sdStatusView.setTextColor(Color.BLACK);
			}
		}
		else {
			if (sdStatusView != null) {
				sdStatusView.setText(AppResources.DialogTextId.str_sd_card_unmounted);
				sdStatusView.setTextColor(Color.RED);
			}
		}

		// Registered on every resume and unregistered in onPause, so the two calls stay paired.
		this.registerReceiver(storageReceiver, storageFilter);
		startUploadPolling();
		// Cleared here so that returning to this screen does not finish it on the next pause.
		shouldFinishOnPause = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// onPause normally cancels the timer first. The null check makes this a no-op then,
			// and it still covers paths where the timer remains.
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
			}
		}
		catch (Exception e) {
		}

		this.unregisterReceiver(storageReceiver);

		try {
			// Set by checkOutMyDeals, so the screen closes only after checkout has been launched.
			if (shouldFinishOnPause) {
				finish();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		// Returning true consumes every menu item, not just Up.
		return true;
	}

	/**
	 * Reads the outer cartItems directly and ignores the context it is given.
	 */
	class UploadListAdapter extends BaseAdapter {

		public UploadListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return cartItems != null ? cartItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return cartItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The blank separator item has an empty name, so it is not clickable. If the lookup
		 * throws, the row counts as enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
			try {
				MDCartItem mdItem = (MDCartItem)getItem(position);
				return (mdItem.getName() != null && mdItem.getName().length() > 0 ? true : false);
			}
			catch (Exception e) {
			}
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false here makes the ListView ask isEnabled for each row.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = null;

			try {
				MDCartItem mdItem = (MDCartItem)getItem(position);
				CartPhoto selectedPhoto = mdItem.getSelectedPhoto();
				// The thumbnail loads from the preview when there is one and falls back to the
				// uri. The raw uri is kept to find the cart item again after the async load.
				String mdItemDisplayUri = (mdItem.getPreview() != null && !mdItem.getPreview().isEmpty()) ? mdItem.getPreview() : mdItem.getUri();
				String uri = mdItem.getUri();
				String orderName = mdItem.getName();

				// Rows are recycled, so each branch below sets every visibility it relies on and
				// does not trust the state of the old row.
				if (convertView == null) {
					itemView = layoutInflater.inflate(AppResources.Layout2.upload_progress_list_item_uploading, parent, false);
				}
				else {
					itemView = convertView;
				}

				// A separator row hides the item body and the button. It shows the completed
				// header only if some item in the list has finished uploading.
				if (orderName.length() < 1) {// dummy cart item, as segment indicator
					View mainView = itemView.findViewById(AppResources.Id.main_layout);
					mainView.setVisibility(View.GONE);
					itemView.findViewById(AppResources.Id.btn_retry_delete).setVisibility(View.GONE);

					boolean showSeg = false;
					for (int i = 0; i < cartItems.size(); i++) {
						if (cartItems.get(i) != null && cartItems.get(i).getSelectedPhoto() != null &&
								cartItems.get(i).getSelectedPhoto().isUploadCompleted(cartItems.get(i))) {
							showSeg = true;
							break;
						}
					}
					if (showSeg) {
						itemView.findViewById(AppResources.Id.segment_spliter).setVisibility(View.VISIBLE);// show completed header
					}

					return itemView;
				}

				itemView.findViewById(AppResources.Id.segment_spliter).setVisibility(View.GONE);// hide completed header

				View mainView = itemView.findViewById(AppResources.Id.main_layout);
				mainView.setVisibility(View.VISIBLE);
				final AppCompatButton btn = (AppCompatButton) itemView.findViewById(AppResources.Id.btn_retry_delete);
				btn.setVisibility(View.GONE);

				TextView txtCompleted = (TextView) mainView.findViewById(AppResources.Id.upload_list_item_completed);
				if (selectedPhoto.isUploadCompleted(mdItem)) {
					mainView.findViewById(AppResources.Id.upload_list_item_progressbar).setVisibility(View.GONE);
					txtCompleted.setText(AppResources.DialogTextId.str_upload_completed);
					txtCompleted.setVisibility(View.VISIBLE);
				} else {
					// Progress is a fraction from 0 to 1. Below 0.01 the row shows the waiting
					// text; otherwise, for example, 0.37 sets the bar to 37.
					float progress = selectedPhoto.uploadProgress;
					if (progress < 0.01f) {
						mainView.findViewById(AppResources.Id.upload_list_item_progressbar).setVisibility(View.GONE);
						txtCompleted.setText(AppResources.DialogTextId.str_waiting_to_upload);
						txtCompleted.setVisibility(View.VISIBLE);
					} else {
						mainView.findViewById(AppResources.Id.upload_list_item_progressbar).setVisibility(View.VISIBLE);
						txtCompleted.setVisibility(View.GONE);
						ProgressBar progressBar = (ProgressBar) mainView.findViewById(AppResources.Id.upload_list_item_progressbar);
						progressBar.setProgress((int)(progress * 100));
					}

					// The item is stored on the button, so the click handler reads it from the
					// view and not from this row's variables, which may be reused.
					btn.setTag(mdItem);

					// show del btn when error occur
					if (selectedPhoto.uploadRetries == 2 && selectedPhoto.needsReupload) {
						// this photo is already marked for another upload. hide retry btn
						btn.setVisibility(View.GONE);
					} else if (selectedPhoto.uploadRetries > 1) {
						// Two retries show a Retry button with the default tint. More than two
						// show a red Delete button; for example, three retries lead to Delete.
						btn.setVisibility(View.VISIBLE);
						if (selectedPhoto.uploadRetries == 2) {// reach upload retry limit, but don't delete automatically
							mainView.findViewById(AppResources.Id.upload_list_item_progressbar).setVisibility(View.GONE);
							txtCompleted.setText(AppResources.DialogTextId.TXT_UPLOADING_STATUS_FAILED);
							txtCompleted.setVisibility(View.VISIBLE);
							ViewCompat.setBackgroundTintList(btn, ContextCompat.getColorStateList(MDUploadingProgressActivity.this, AppResources.ColorRes.md_btn_default_holo_light_color));
							btn.setText(AppResources.DialogTextId.strRetry);
						}
						else {
							txtCompleted.setText(AppResources.DialogTextId.TXT_UPLOADING_STATUS_FAILED);
							txtCompleted.setVisibility(View.VISIBLE);
							ViewCompat.setBackgroundTintList(btn, ContextCompat.getColorStateList(MDUploadingProgressActivity.this, AppResources.ColorRes.btn_default_holo_red_light_color));
							btn.setText(AppResources.DialogTextId.strDelete);
						}

						// The button hides at once. At two retries it only sets needsReupload,
						// which UploadManager's retry pass picks up. Otherwise it deletes the
						// item, refreshes the list and, in upsell mode, opens the upsell page once
						// no items of that product type are left.
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setVisibility(View.GONE);
								final MDCartItem delItem = (MDCartItem)v.getTag();
								final CartPhoto selectedPhoto = delItem.getSelectedPhoto();
								// at the retry limit the photo is marked for another upload instead of being deleted
								if (selectedPhoto.uploadRetries == 2) {
									selectedPhoto.needsReupload = true;
								}else {
									MDCart.getInstance().deleteItem(delItem);
									try {
										reloadCartItems();
										if (listAdapter != null) {
											listAdapter.notifyDataSetChanged();
										}
										// This count uses the product type held by
										// MyDealsUpsellManager, not upsellProduct.
										int itemSize = MDCart.getInstance().getUpsellItems(MyDealsUpsellManager.getInstance().getProductInfo().getType()).size();
										if (itemSize > 0) return;
										if (uploadMode == UploadMode.UPSELL) {
											goToUpsellPage();
										}
									}
									catch (Throwable ex) {
									}
								}
							}
						});
					}
					else {
						// hide when pending upload
						btn.setVisibility(View.GONE);
					}
				}

				// A cached bitmap is shown directly. Otherwise the image is hidden behind a
				// spinner while ImageLoader fetches it, and the result is stored on the cart photo
				// so later rows use the cached copy.
				ImageView imgThumb = (ImageView) mainView.findViewById(AppResources.Id.upload_list_item_thumbnail);
				if (imgThumb != null) {
					imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
					Bitmap thumb = selectedPhoto.getThumbnail();
					if (thumb != null) {
						imgThumb.setImageBitmap(thumb);
					}
					else {
						imgThumb.setVisibility(View.GONE);
						final ProgressBar loadingView = (ProgressBar) itemView.findViewById(AppResources.Id.loading);
						ImageLoader.getInstance().displayImage(mdItemDisplayUri, imgThumb, DisplayOptions.getThumbnailDisplayOptions(), new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								loadingView.setVisibility(View.VISIBLE);
								ImageView imageView = (ImageView) view;
								imageView.setImageBitmap(null);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								loadingView.setVisibility(View.GONE);
								view.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								loadingView.setVisibility(View.GONE);
								view.setVisibility(View.VISIBLE);
								// The item is looked up again by uri and checked for null, since
								// it may have left the cart during the load.
								MDCartItem cartItem = MDCart.getInstance().getItemByUri(uri);
								if (cartItem != null) {
									CartPhoto photo = cartItem.getSelectedPhoto();
									if (photo != null) {
										photo.setThumbnail(loadedImage);
									}
								}
							}
						});
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				itemView = null;
			}

			return itemView;
		}
	}

	private LayoutInflater layoutInflater;
	private ListView listView;
	/**
	 * This list is replaced whole by reloadCartItems and read by the adapter. It stays null until
	 * the first reload.
	 */
	List<MDCartItem> cartItems;
	private UploadListAdapter listAdapter;
	/**
	 * Set by checkOutMyDeals, cleared in onResume and checked in onPause.
	 */
	private boolean shouldFinishOnPause = false;
	private BroadcastReceiver storageReceiver;
	private IntentFilter storageFilter;
	private TextView sdStatusView;
	private Timer pollTimer;
}
