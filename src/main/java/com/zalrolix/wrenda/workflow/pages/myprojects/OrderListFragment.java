/*
 * Shows the account's purchase history as an expandable list, with one group per order and one
 * child per book or print item, and sends taps to a detail screen or to self-service actions
 * depending on how the screen was opened. onCreateView reads the launch arguments, opens a
 * progress dialog and calls loadOrderHistory. Its callback parses each JSON order into an FPOrder
 * or WDOrder, appends orders with new ids to the shared orders list and calls refreshOrders.
 * refreshOrders filters that list by the "from_where" and "selectOrderstate" arguments, hands it
 * to OrderListAdapter and picks the empty-state view. ChildClickListener and onActivityResult
 * index orders by group position, so orders and the adapter's list must stay the same list.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.workflow.pages.home.PAHomeFragment;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表
 */
public class OrderListFragment extends BaseDesignPhotoBookFragment {

    private static final String TAG = OrderListFragment.class.getSimpleName();
    private TextView emptyOrdersText;
    private View emptyView;
    private String fromWhere;
    private TextView orderDateView;
    private TextView orderIdView;
    /**
     * Orders gathered across every loaded page. refreshOrders replaces this reference with its
     * filtered list and gives the same list to the adapter, so a group position means the same
     * order here as on screen.
     */
    private List<BaseOrder> orders;
    /**
     * Id of the last order in orders after a page is parsed. The load-more button and updateList
     * pass it to loadOrderHistory as the paging cursor.
     */
    private String lastOrderId;
    private Button createBookButton;
    private ExpandableListView ordersList;
    /**
     * Value of the "selectOrderstate" argument. It is only read when fromWhere is
     * "from_contact_us", where "cancel", "where_is_my_order", "shippingaddress" and "edit" each
     * pick a filter and a tap action.
     */
    private String orderFilter;
    private LiveText topBanner;
    OrderListAdapter adapter;
    private View footerView;
    /**
     * Raw "orders" array of the latest response, overwritten by each page.
     */
    private JSONArray ordersArray;
    private ProgressDialog loadingDialog;
    /**
     * The tapped row and its group and child positions, saved when the detail screen opens so
     * onActivityResult can rename that row and its book.
     */
    private View selectedItemView;
    private int selectedGroupPosition;
    private int selectedChildPosition;

    /**
     * Set by setThumbnailSize when the adapter is built. The width sizes every cover page view in
     * getChildView.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;

    /**
     * Creates the order list only while it is still null, so orders already held by this instance
     * are kept when onCreate runs again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (orders == null) {
            orders = new ArrayList<>();
        }
    }

    /**
     * On every resume, clears the self-service status kept on the cart singleton and redraws the
     * banner from the latest saved preference.
     */
    @Override
    public void onResume() {
        super.onResume();
        SelfServiceCart.INSTANCE.clearSelfStatus();
        showTopBanner();
    }

    /**
     * Reads banner JSON saved under "banners_on_order_page" and gives it to the LiveText under the
     * "emergency_banner" key, together with the current orientation. The banner is hidden when
     * nothing is stored or the string is not valid JSON. Does nothing until onCreateView has found
     * the banner view.
     */
    public void showTopBanner() {
        if (topBanner == null) {
            return;
        }
        String titleBanner = AppPreferences.instance().getString("banners_on_order_page", null);
        if (titleBanner != null) {
            try {
                topBanner.setData(new JSONObject(titleBanner), "emergency_banner", CommonUtils.isScreenLandScape(getActivity()));
                topBanner.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
                topBanner.setVisibility(View.GONE);
            }
        } else {
            topBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the launch arguments, starts the first history load where the source calls for it,
     * then inflates the list, its footer, the empty-state views and the banner, and wires their
     * click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromWhere = getArguments().getString("from_where");
            orderFilter = bundle.getString("selectOrderstate");
        }
        // Loads the first page with an empty cursor unless the source is exactly "from_my_books";
        // a null source also loads. From "from_my_books" no request is made here, and the list
        // stays empty until updateList or the load-more button starts one.
        if (!"from_my_books".equals(fromWhere) || "from_my_orders".equals(fromWhere)) {
            showLoadingDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
            loadOrderHistory("");
        }
        View rootView = inflater.inflate(R.layout.purchasedlist, container, false);
        View stickyHeaderView = rootView.findViewById(R.id.stickyHeaderView);
        orderIdView = (TextView) stickyHeaderView.findViewById(R.id.order_id);
        orderDateView = (TextView) stickyHeaderView.findViewById(R.id.order_date);

        ordersList = (ExpandableListView) rootView.findViewById(R.id.purchased_list);
        ordersList.setOnChildClickListener(new ChildClickListener());
        // loadOrderHistory removes this footer once the server reports no orders left.
        footerView = inflater.inflate(R.layout.fragment_myorders_list_foot_view, ordersList, false);
        ordersList.addFooterView(footerView);

        // The load-more button passes lastOrderId, so the next page continues after the last order
        // already held.
        Button learnMoreOrdersButton = (Button) rootView.findViewById(R.id.btn_learn_more_orders);
        learnMoreOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
                loadOrderHistory(lastOrderId);

            }
        });

        emptyView = rootView.findViewById(R.id.layout_norecentbooks);
        emptyOrdersText = (TextView) rootView.findViewById(R.id.tv_lonely);
        // Sizes the empty view to the content width for the current screen. onConfigurationChanged
        // applies this again after rotation.
        if (emptyView != null) {
            CommonUtils.setContentWidth(emptyView, getActivity());
        }
        topBanner = (LiveText) rootView.findViewById(R.id.myOrderTitleBanner);
        createBookButton = (Button) rootView.findViewById(R.id.button_create_book);
        createBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the photo-selection flow of PAHomeFragment when CountryLocale.isIN() is
                // true, and of HomeFragment otherwise.
                if (CountryLocale.isIN()) {
                    PAHomeFragment.startSelectPhoto_FP(getActivity());
                } else {
                    HomeFragment.startSelectPhoto(getActivity());
                }
            }
        });
        return rootView;
    }



    /**
     * True as soon as any shipment of the order is in state shipped_dormant. A null or empty
     * shipment array gives false. The "where_is_my_order" filter uses it to drop dormant orders.
     */
    public boolean isDormant(BaseOrder order) {
        if ((order.getShips() != null) && (order.getShips().length > 0)) {
            for (BaseOrder.Ship ship : order.getShips()) {
                if (BaseOrder.Ship.ShipStateType.shipped_dormant == ship.stateType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells the user a shipped order can no longer be changed. OK only closes the dialog;
     * contact-us closes it and opens the compose page with the order number. When the fragment has
     * no context, it logs and shows nothing.
     */
    private void showCannotChangeDialog(final String orderNo) {
        if (getContext() == null) {
            Logger.e(TAG, "showCannotMakeChangeDialog: context == null");
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.TXT_ORDER_HAS_SHIPPED)
                .setMessage(R.string.TXT_CANNOT_MAKE_CHANGE)
                .setPositiveButton(R.string.TXT_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.contact_us,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SelfServiceHelper.getInstance().forceToComposePage(getActivity(), null, orderNo);

                            }
                        })
                .create()
                .show();
    }

    /**
     * Handles the detail screen started with request code 291 by the click listener. On RESULT_OK
     * with a non-empty "newBookName", it renames the saved row and the matching WDOrder book in
     * place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 291) {
            String newBookName = data.getExtras().getString("newBookName");
            if ((selectedItemView != null) && (!TextUtils.isEmpty(newBookName))) {
                TextView infoGene = (TextView) selectedItemView.findViewById(R.id.purchased_info_gene);
                if (infoGene != null) {
                    // Names longer than 25 characters are cut to their first 25 plus "...". A
                    // 30-character name becomes 28 characters, and that shortened text is also
                    // stored as the book name.
                    if (newBookName.length() > 25) {
                        newBookName = String.format("%s...", newBookName.substring(0, 25));
                    }
                    infoGene.setText(newBookName);
                    if (orders != null) {
                        // selectedGroupPosition indexes orders, so this relies on the list being
                        // the one shown when the row was tapped.
                        BaseOrder bookOrderInfo = orders.get(selectedGroupPosition);
                        if ((bookOrderInfo != null) && (bookOrderInfo instanceof WDOrder)) {
                            WDOrder order = (WDOrder) bookOrderInfo;
                            if (order.getBooks() != null && order.getBooks().length > 0) {
                                order.getBooks()[selectedChildPosition].setBook_name(newBookName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the list to show from orders and makes it the new orders and adapter data. The
     * "from_contact_us" source filters per orderFilter, which must be non-null there because
     * equals is called on it. Every other source keeps only orders that have children to show.
     * Ends by choosing the empty-state view and closing the progress dialog.
     */
    private void refreshOrders() {
        List<BaseOrder> filterOrders = new ArrayList<BaseOrder>();
        if ("from_contact_us".equals(fromWhere)) {
            // Cancel keeps orders that have at least one shipment and for which showCanceled()
            // holds.
            if (orderFilter.equals("cancel")) {
                for (BaseOrder order : orders) {
                    if (order.getShips() != null && order.getShips().length > 0 && order.showCanceled()) {
                        filterOrders.add(order);
                    }
                }
            }
            // Where-is-my-order keeps orders with a non-null shipment array, empty arrays
            // included, that have no dormant shipment.
            if (orderFilter.equals("where_is_my_order")) {
                for (BaseOrder order : orders) {
                    if ((order.getShips() != null) && !isDormant(order)) {
                        filterOrders.add(order);
                    }
                }
            }
            // Shipping address keeps orders that have at least one shipment and for which
            // showChangeAddress() holds.
            if (orderFilter.equals("shippingaddress")) {
                for (BaseOrder order : orders) {
                    if (order.getShips() != null && order.getShips().length > 0 && order.showChangeAddress()) {
                        filterOrders.add(order);
                    }
                }
            }
            // Edit keeps WDOrders only and trims each one's book array to the books it may offer.
            // A book stays if it can be edited, if the order is iOS-dormant, or if it can't be
            // edited but the order hasn't shipped. Cancelled orders lose every book. An order with
            // 3 books, one of them editable, that has shipped and isn't cancelled ends with a
            // 1-book array. setBooks changes the order object itself, so the trimmed books are
            // gone from it afterwards.
            if (orderFilter.equals("edit")) {
                List<WDOrder.PurchasedBook> tempBooks = new ArrayList<>();
                for (BaseOrder order : orders) {
                    if (order instanceof WDOrder) {
                        WDOrder purchasedOrder = (WDOrder) order;
                        WDOrder.PurchasedBook[] bookArray = purchasedOrder.getBooks();
                        if (bookArray.length > 0) {
                            for (WDOrder.PurchasedBook book : bookArray) {
                                if ((book.can_edit() || (order.isIOSDormant()) || (!book.can_edit() && !order.isShipped()))
                                        && !order.isCancelled()) {
                                    tempBooks.add(book);
                                }
                            }

                            if (tempBooks.size() > 0) {
                                purchasedOrder.setBooks(tempBooks.toArray(new WDOrder.PurchasedBook[tempBooks.size()]));
                                filterOrders.add(order);
                            }
                            // tempBooks is reused for the next order, so it must be emptied here.
                            tempBooks.clear();
                        }
                    }
                }
            }
            // When nothing matches, orders and the adapter keep their previous content, and only
            // the empty view below changes.
            if (filterOrders.size() > 0) {
                // The old list is emptied before the reference moves. Until updateData runs, the
                // adapter still points at that emptied list.
                orders.clear();
                orders = filterOrders;
                if (adapter == null) {
                    adapter = new OrderListAdapter(filterOrders, getActivity());
                } else {
                    adapter.updateData(filterOrders);
                }
                // The adapter is set again on every contact-us refresh, even when it already
                // exists.
                ordersList.setAdapter(adapter);
                // Posted to the main looper so the re-expansion runs after the current message,
                // once the list has taken in the new data.
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        reexpandGroups(ordersList, adapter);
                    }
                });
            }
        } else {
            // WDOrders are kept when their book array is non-empty. FPOrders are kept when their
            // item list is non-null and non-empty. Any other order subtype is dropped.
            for (BaseOrder order : orders) {
                if (order instanceof WDOrder) {
                    if (((WDOrder) order).getBooks().length > 0) {
                        filterOrders.add(order);
                    }
                } else if (order instanceof FPOrder) {
                    FPOrder fpOrder = (FPOrder) order;
                    if ((fpOrder.getItems() != null) && (fpOrder.getItems().size() > 0)) {
                        filterOrders.add(order);
                    }
                }
            }
            orders.clear();
            orders = filterOrders;
            // The adapter is attached to the list only when first created. Later refreshes just
            // swap its data.
            if (adapter == null) {
                adapter = new OrderListAdapter(filterOrders, getActivity());
                ordersList.setAdapter(adapter);
            }
            adapter.updateData(orders);

            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    reexpandGroups(ordersList, adapter);
                }
            });
        }
        // A contact-us screen with no match shows the empty view without the text. My-books or
        // my-orders with nothing to show uses the empty view for the IN locale and the text
        // elsewhere. Any other source, and any non-empty result, hides both.
        if (("from_contact_us".equals(fromWhere)) && (filterOrders.size() <= 0)) {
            emptyView.setVisibility(View.VISIBLE);
            emptyOrdersText.setVisibility(View.GONE);
        } else if (("from_my_books".equalsIgnoreCase(fromWhere)) || ("from_my_orders".equalsIgnoreCase(fromWhere))) {
            if (filterOrders.size() <= 0) {
                if (CountryLocale.isIN()) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyOrdersText.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    emptyOrdersText.setVisibility(View.VISIBLE);
                }
            } else {
                emptyView.setVisibility(View.GONE);
                emptyOrdersText.setVisibility(View.GONE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            emptyOrdersText.setVisibility(View.GONE);
        }
        // Closes the dialog opened before loadOrderHistory was called.
        dismissLoadingDialog();
    }

    /**
     * Collapses and re-expands each expanded group so its children are rebuilt from the new data.
     * Collapsed groups stay collapsed. Does nothing when the list or adapter is null.
     */
    private void reexpandGroups(ExpandableListView ordersList, OrderListAdapter adapter) {
        if (ordersList != null && adapter != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (ordersList.isGroupExpanded(i)) {
                    ordersList.collapseGroup(i);
                    ordersList.expandGroup(i);
                }
            }
        }

    }

    /**
     * Fetches the next page after lastOrderId behind a progress dialog. Before any page has
     * loaded, lastOrderId is null and null is passed as the cursor.
     */
    public void updateList() {
        showLoadingDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
        loadOrderHistory(lastOrderId);
    }

    /**
     * Asks PhotoBookAPI for one page of the account's history, starting after lastOrderId (empty
     * for the first page) and limited to the states listed in considerFor. The contact-us source
     * leaves out "Dormant". Success merges the page into orders and calls refreshOrders. Failure
     * logs and toasts the server message.
     */
    private void loadOrderHistory(String lastOrderId) {
        ArrayList<String> considerFor = new ArrayList<>();
        considerFor.add("Not Late");
        considerFor.add("Late");
        considerFor.add("Very Late");
        if (!"from_contact_us".equals(fromWhere)) {
            considerFor.add("Dormant");
        }
        PhotoBookAPI.getsInstance().orderHistory(Account.getEmail(), lastOrderId,
                considerFor, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A response with no "orders" array ends in the catch below, which only closes
                    // the dialog.
                    ordersArray = response.optJSONArray("orders");
                    for (int i = 0; i < ordersArray.length(); i++) {
                        JSONObject object = (JSONObject) ordersArray.get(i);
                        if (object != null) {
                            BaseOrder order;
                            // Only orders with order_type "FP" become FPOrder. Every other entry,
                            // including one with no type, is parsed as a WDOrder.
                            if (object.has("order_type") && TextUtils.equals(object.optString("order_type"), "FP")) {
                                order = FPOrder.loadFromJson(object);
                            } else {
                                order = WDOrder.loadFromJson(object);
                            }
                            if (order != null) {
                                // The response's "ts" is in seconds and becomes milliseconds: a ts
                                // of 1000 gives 1000000.
                                order.setServer_date(response.optLong("ts") * 1000L);
                                // Skips an order whose id matches one already held, ignoring case,
                                // so an overlapping page adds no duplicate groups. Each check
                                // scans the whole list.
                                boolean existed = false;
                                for (BaseOrder item : orders) {
                                    if (item.getId().compareToIgnoreCase(order.getId()) == 0) {
                                        existed = true;
                                        break;
                                    }
                                }
                                if (!existed) {
                                    orders.add(order);
                                }
                            }
                            // Updated after every entry, so it ends as the id of the last order in
                            // orders. If the page's final entries were duplicates, that can be an
                            // order from an earlier page.
                            if ((orders.size() - 1) >= 0) {
                                OrderListFragment.this.lastOrderId = orders.get(orders.size() - 1).getId();
                            }
                        }
                    }
                    // A missing or zero "totalLeft" means no more pages, since optInt gives 0 when
                    // the key is absent, and the load-more footer is removed.
                    if (response.optInt("totalLeft") <= 0 && footerView != null) {
                        ordersList.removeFooterView(footerView);
                    }
                    // refreshOrders filters, shows and closes the dialog. A parse exception skips
                    // it and only closes the dialog.
                    refreshOrders();
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                Logger.d(OrderListFragment.this.getClass().getSimpleName(), error.optString(HttpHelper.kResponseMessage));
                dismissLoadingDialog();
                if (getActivity() != null)
                    SafeToast.makeText(getActivity(), error.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Redraws the banner for the new orientation and resizes the empty view to the new content
     * width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showTopBanner();
        if (getActivity() != null && emptyView != null) {
            CommonUtils.setContentWidth(emptyView, getActivity());
        }

    }

    /**
     * Sends each child tap to its action, based on the order type and on fromWhere and
     * orderFilter.
     */
    private final class ChildClickListener implements ExpandableListView.OnChildClickListener {

        public ChildClickListener() {
        }

        /**
         * Returns true on every path except a null order, so the list treats the tap as handled.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            Logger.d(TAG, "onChildClick: groupPosition = " + groupPosition + "  childPosition " + childPosition + " id " + id);
            // The group position indexes orders, which is the list the adapter shows.
            final BaseOrder orderInfo = orders.get(groupPosition);
            if (orderInfo == null) {
                Logger.e(TAG, "onClick: order info = null");
                return false;
            }

            boolean isFP = (orderInfo instanceof FPOrder);
            // 如果是pa项目，需要跳转到pa网站
            if (isFP && ((FPOrder) orderInfo).isPa) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((FPOrder) orderInfo).url));
                startActivity(intent);
                return true;
            }

            // A null, my-books or my-orders source opens the purchased-item detail screen with the
            // order and the tapped item in its extras.
            if (fromWhere == null || "from_my_books".equals(fromWhere) || "from_my_orders".equals(fromWhere)) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(getActivity(), WDPurchasedBookDetailActivity.class);
                if (isFP) {
                    FPOrder.Item item = ((FPOrder) orderInfo).getItems().get(childPosition);
                    // Product types 5 and 2 together are sent as the negative product of the two,
                    // -5 × 2 = -10. Every other pair sends productTypeId unchanged.
                    if ((item.productTypeId == 5) && (item.productTypeId2 == 2)) {
                        bundle.putInt("selected_product_type_id", (-item.productTypeId * item.productTypeId2));
                    } else {
                        bundle.putInt("selected_product_type_id", item.productTypeId);
                    }
                    bundle.putParcelable("fp_item", item);
                } else if (orderInfo instanceof WDOrder) {
                    final WDOrder.PurchasedBook book = ((WDOrder) orderInfo).getBooks()[childPosition];
                    bundle.putString("BookName", book.getBook_name());
                    bundle.putParcelable("book", book);
                }
                bundle.putString("BookMode", "Purchased");
                // The number of orders currently listed is passed as cancelListCount.
                bundle.putInt("cancelListCount", orders.size());
                bundle.putParcelable("order", orderInfo);
                intent.putExtras(bundle);
                intent.addCategory("android.intent.category.DEFAULT");
                // Request code 291 is the one onActivityResult checks. The tapped view and
                // positions saved below let it update the right row.
                startActivityForResult(intent, 291);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                selectedItemView = v;
                selectedGroupPosition = groupPosition;
                selectedChildPosition = childPosition;
            } else if ("from_contact_us".equals(fromWhere)) {

                // A cancel goes ahead only when the order can be cancelled, its photos aren't
                // removed and its content isn't blocked. Otherwise showCannotChangeDialog is
                // shown.
                if ("cancel".equals(orderFilter)) {
                    if (orderInfo.isCan_cancel() && !orderInfo.is_photos_removed() && !orderInfo.isContent_block()) {
                        if (isFP) {
                            FPOrder fpOrder = (FPOrder) orderInfo;
                            // A reprinted FP order can't be cancelled. A designated-product order
                            // goes by state: shipped shows the has-shipped dialog, auto_sending
                            // cancels, printing cancels only for a designated vendor, and any
                            // other state opens the compose page.
                            if (fpOrder.reprinted) {
                                SelfServiceHelper.getInstance().showCannotCancelDialog(getActivity(), orderInfo);
                            } else if (fpOrder.designatedProduct) {
                                switch (fpOrder.orderStateType) {
                                    case shipped: {
                                        SelfServiceHelper.getInstance().showHasShippedDialog(getActivity(), orderInfo.getId());
                                    }
                                    break;
                                    case auto_sending: {
                                        SelfServiceHelper.getInstance().fpCancelOrder(getActivity(), orderInfo.getId());
                                    }
                                    break;
                                    case printing: {
                                        if (fpOrder.designatedVendor) {
                                            SelfServiceHelper.getInstance().fpCancelOrder(getActivity(), orderInfo.getId());
                                        } else {
                                            SelfServiceHelper.getInstance().showCannotCancelDialog(getActivity(), orderInfo);
                                        }
                                    }
                                    break;
                                    default: {
                                        SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                                orderInfo.getId(), Account.getLastOrderNo());
                                    }
                                }
                            } else {
                                // A non-designated FP order in auto_sending or printing can't be
                                // cancelled. Every other state shows the has-shipped dialog.
                                if (orderInfo.orderStateType == BaseOrder.OrderStateType.auto_sending
                                        || orderInfo.orderStateType == BaseOrder.OrderStateType.printing) {
                                    SelfServiceHelper.getInstance().showCannotCancelDialog(getActivity(), orderInfo);
                                } else {
                                    SelfServiceHelper.getInstance().showHasShippedDialog(getActivity(), orderInfo.getId());
                                }
                            }
                        } else {
                            if (orderInfo instanceof WDOrder) {
                                final WDOrder order = (WDOrder) orderInfo;
                                final WDOrder.PurchasedBook book = order.getBooks()[childPosition];
                                // Loads the self-service menu with the order id in both id slots,
                                // then runs the cancel flow with the first shipment's shipped
                                // flag. The cancel filter kept only orders with at least one
                                // shipment, so index 0 exists.
                                SelfServiceHelper.getInstance().getOrderInfo(getActivity(), order.getId(), order.getId(), new SelfServiceHelper.OrderInfoCallback() {
                                    @Override
                                    public void success(List<SelfServiceMenuInfo> list) {
                                        SelfServiceHelper.getInstance().cancelOrder(getActivity(), list, orderInfo.is_album_ready(), book, orderInfo.getId(), order.getBooks(), orders.size(), orderInfo.getShips()[0].isShipped, orderInfo.isCan_cancel());
                                    }
                                });
                            }
                        }
                    } else {
                        showCannotChangeDialog(orderInfo.getId());
                    }
                    return true;
                }

                // A book that can't be edited, or an order with removed photos or blocked content,
                // opens the compose page. Otherwise the order's menu is fetched for this book's
                // id.
                if ("edit".equals(orderFilter)) {
                    if (orderInfo instanceof WDOrder) {
                        final WDOrder order = (WDOrder) orderInfo;
                        final WDOrder.PurchasedBook book = order.getBooks()[childPosition];
                        if (((!book.can_edit()) || orderInfo.is_photos_removed() || orderInfo.isContent_block())
                                && getActivity() != null) {
                            SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                    orderInfo.getId(), Account.getLastOrderNo());
                        } else {
                            SelfServiceHelper.getInstance().getOrderInfo(getActivity(), orderInfo.getId(), book.getId(), new SelfServiceHelper.OrderInfoCallback() {
                                @Override
                                public void success(List<SelfServiceMenuInfo> list) {
                                    // Shows the edit tip for the first menu entry that has a
                                    // sub-page list, built from that list's first item, then
                                    // stops. An empty or null menu opens the compose page. A menu
                                    // with no such entry does nothing.
                                    if (list != null && list.size() != 0) {
                                        for (int i = 0; i < list.size(); i++) {
                                            if (list.get(i).getSub_page() != null && list.get(i).getSub_page().getList() != null) {
                                                SelfServiceMenuInfo.SubPageBean.ListItemBean itemBean = list.get(i).getSub_page().getList().get(0);
                                                SelfServiceMenuInfo info = new SelfServiceMenuInfo(itemBean.getId(), itemBean.getOption_title(), itemBean.getTarget_screen(), null, itemBean.getOption_type(), itemBean.getClient_param());
                                                SelfEditParam params = new SelfEditParam(info, book, order.getBooks(), orderInfo.getId(), null, order.is_album_ready(), true);
                                                SelfServiceHelper.getInstance().showEditTip(getActivity(), params);
                                                return;
                                            }
                                        }
                                    } else {
                                        SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                                orderInfo.getId(), Account.getLastOrderNo());
                                    }
                                }
                            });

                        }
                    }
                    return true;
                }

                // Opens the address change only when the order allows it and its photos and
                // content are usable. Otherwise it opens the compose page.
                if ("shippingaddress".equals(orderFilter)) {
                    if (((!orderInfo.isCan_change_address() || orderInfo.is_photos_removed()) || orderInfo.isContent_block())
                            && getActivity() != null) {
                        SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                orderInfo.getId(), Account.getLastOrderNo());
                    } else {
                        SelfServiceHelper.getInstance().changeAddress(getActivity(), orderInfo.getId(), orderInfo.getAddress_id());
                    }
                    return true;
                }

                // An order without shipments opens the compose page. Otherwise the dialog depends
                // on the order state and the first shipment.
                if ("where_is_my_order".equals(orderFilter)) {
                    if (orderInfo.getShips() == null || orderInfo.getShips().length == 0) {
                        SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                orderInfo.getId(), Account.getLastOrderNo());
                    } else {
                        BaseOrder.Ship ship = orderInfo.getShips()[0];
                        switch (orderInfo.orderStateType) {
                            case auto_sending:
                            case printing:
                                // Orders still printing or auto-sending show the printing dialog,
                                // with the first shipment's delivered date filled into the
                                // message.
                                SelfServiceHelper.getInstance().showCannotReprintDialog(getActivity(),
                                        CountryLocale.getString(R.string.DLG_TITLE_PRINTING),
                                        String.format(CountryLocale.getString(R.string.DLG_MSG_PRINTING), ship.deliveredDate));
                                break;
                            case shipped:
                                switch (ship.stateType) {
                                    case shipped_late:
                                        // Late shipments use the server's warning title and
                                        // message when they aren't empty. Otherwise they use a
                                        // local title and the shipment's cannotReprintReason.
                                        SelfServiceHelper.getInstance().showCannotReprintDialog(getActivity(),
                                                TextUtils.isEmpty(ship.reprintWarningTitle) ? CountryLocale.getString(R.string.DLG_TITLE_REPRINT_2)
                                                        : ship.reprintWarningTitle,
                                                TextUtils.isEmpty(ship.reprintWarningMessage) ? ship.cannotReprintReason : ship.reprintWarningMessage);
                                        break;
                                    case shipped_not_late:
                                        // On-time shipments use the server's warning text when it
                                        // isn't empty. Otherwise they use the not-late message
                                        // with the delivered date filled in.
                                        SelfServiceHelper.getInstance().showCannotReprintDialog(getActivity(),
                                                TextUtils.isEmpty(ship.reprintWarningTitle) ? CountryLocale.getString(R.string.DLG_TITLE_REPRINT)
                                                        : ship.reprintWarningTitle,
                                                TextUtils.isEmpty(ship.reprintWarningMessage) ? String.format(CountryLocale.getString(R.string.DLG_MSG_REPRINT_NOT_LATE),
                                                        ship.deliveredDate) : ship.reprintWarningMessage);
                                        break;
                                    default:
                                        SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                                orderInfo.getId(), Account.getLastOrderNo());
                                }
                                break;
                            default:
                                SelfServiceHelper.getInstance().forceToComposePage(getActivity(), true, "WISMO",
                                        orderInfo.getId(), Account.getLastOrderNo());
                        }
                    }

                    return true;
                }
                // Any other orderFilter value takes the tap without doing anything.
                return true;
            }
            return true;
        }

    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> pagelayouts) {

    }

    /**
     * Does nothing on this screen.
     */
    @Override
    protected void release() {

    }

    /**
     * Adapter whose groups are orders and whose children are WDOrder books or FPOrder items. It
     * keeps its own list reference, which updateData replaces. Building it computes the thumbnail
     * size into the fragment's fields.
     */
    private final class OrderListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<BaseOrder> orders;

        public OrderListAdapter(List<BaseOrder> orders, Context context) {
            this.orders = orders;
            this.context = context;
            computeThumbnailSize();
        }

        public void updateData(List<BaseOrder> orders2) {
            orders = orders2;
            notifyDataSetChanged();
        }

        /**
         * The thumbnail side is five twelfths of the shorter screen side, minus 10dp in pixels. On
         * a 1080×1920 screen at density 3 that is 1080 × 5 / 12 = 450, minus 30, so 420. That
         * square is then fitted to the page ratio by setThumbnailSize.
         */
        private void computeThumbnailSize() {
            int width,
                    height;
            DisplayMetrics dm = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            int tempInt = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10f);
            int WIDTH = (Math.min(width, height) * 5) / OrderListAdapter.this.groupPageCount - tempInt;

            setThumbnailSize(WIDTH, WIDTH);
        }

        /**
         * Divisor of the thumbnail formula in computeThumbnailSize.
         */
        private static final int groupPageCount = 12;

        @Override
        public int getGroupCount() {
            return orders.size();
        }

        /**
         * FPOrder children are type 0 and WDOrder children type 1. Any other order falls to 0.
         * With getChildTypeCount returning 2, recycled child views are only reused within the same
         * layout.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            final BaseOrder defaultOrder = orders.get(groupPosition);
            if (defaultOrder instanceof FPOrder) {
                return 0;
            }
            if (defaultOrder instanceof WDOrder) {
                return 1;
            }
            return 0;
        }

        /**
         * A WDOrder counts its book array. An FPOrder counts its items, or 0 when the list is
         * null. Any other order has no children.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (orders.get(groupPosition) instanceof WDOrder) {
                return ((WDOrder) orders.get(groupPosition)).getBooks().length;
            }
            return (orders.get(groupPosition) instanceof FPOrder)
                    ? (((FPOrder) orders.get(groupPosition)).getItems() == null ? 0 : ((FPOrder) orders.get(groupPosition)).getItems().size()) : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return orders.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (orders.get(groupPosition) instanceof WDOrder) {
                return ((WDOrder) orders.get(groupPosition)).getBooks()[childPosition];
            }
            if (orders.get(groupPosition) instanceof FPOrder) {
                return ((FPOrder) orders.get(groupPosition)).getItems().get(childPosition);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses the header view through its GroupViewHolder and fills in the order id and date.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context,
                        R.layout.mybooks_purchaseditemheader, null);
                holder = new GroupViewHolder();
                holder.orderIdText = (TextView) convertView.findViewById(R.id.order_id);
                holder.orderDateText = (TextView) convertView.findViewById(R.id.order_date);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            BaseOrder orderInfo = (BaseOrder) getGroup(groupPosition);
            holder.orderIdText.setText(orderInfo.getId());
            holder.orderDateText.setText(orderInfo.getDate_ordered());
            // Expands the group each time its header is bound, so every order is shown open and a
            // collapse is undone on the next bind.
            OrderListFragment.this.ordersList.expandGroup(groupPosition);
            return convertView;
        }

        /**
         * Inflates the FP layout for type 0 and the book layout otherwise, and caches its views in
         * a ChildViewHolder. Each new view also gets a thumbnail wrapped in a page view sized by
         * thumbnailWidth. Binding then fills FP items with ship-status text, and books with a
         * cover, title, page count and ship status.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildViewHolder childViewHolder;
            ChildViewHolder holder;
            if (convertView == null) {
                switch (getChildType(groupPosition, childPosition)) {
                    case 0: {
                        convertView = View.inflate(getActivity(), R.layout.myorders_fp_item_view, null);
                    }
                    break;
                    case 1: {
                        convertView = View.inflate(getActivity(), R.layout.mybooks_purchasedcontentitem, null);
                    }
                    break;
                    default: {
                        convertView = View.inflate(getActivity(), R.layout.mybooks_purchasedcontentitem, null);
                    }
                }
                holder = new ChildViewHolder();
                holder.iconLayout = (RelativeLayout) convertView.findViewById(R.id.purchased_icon);
                holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
                holder.titleText = (TextView) convertView.findViewById(R.id.purchased_info_gene);
                holder.pageCountText = (TextView) convertView.findViewById(R.id.purchased_info_page_count);
                holder.shippingDateText = (TextView) convertView.findViewById(R.id.purchased_info_shipping_date);
                holder.arriveDateText = (TextView) convertView.findViewById(R.id.purchased_info_arrive_date);

                // The thumbnail is built in code, given the page_view_thumbnail id and wrapped by
                // AppUtils in a page view placed inside the icon layout.
                holder.thumbnail = new ImageView(context);
                holder.thumbnail.setId(R.id.page_view_thumbnail);
                holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.pageView = AppUtils.getPageViewFrontView(context, null, holder.thumbnail, thumbnailWidth, true, "1.2");

                if (holder.iconLayout != null) {
                    holder.iconLayout.addView(holder.pageView);
                }

                holder.divider = convertView.findViewById(R.id.divider);

                convertView.setTag(holder);
                childViewHolder = holder;

            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }
            holder = childViewHolder;
            final ProgressBar loadingBar = holder.loadingBar;

            switch (getChildType(groupPosition, childPosition)) {
                case 0:
                    FPOrder.Item eachItem = (FPOrder.Item) getChild(groupPosition, childPosition);
                    // The ship status shown is the one for this item's attempt.
                    final BaseOrder.ShipStatus shipStatus = ((FPOrder) getGroup(groupPosition)).getShipStatusInfo(eachItem.attempt);

                    // Doubles the first space of the title, so "A B C" shows as "A  B C".
                    holder.titleText.setText(eachItem.title.replaceFirst(" ", "  "));

                    CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    holder.shippingDateText.setText(shipStatus.headline);

                    // The arrive line is hidden when the status has no detail.
                    if (shipStatus.detail == null) {
                        holder.arriveDateText.setVisibility(View.GONE);
                    } else {
                        holder.arriveDateText.setVisibility(View.VISIBLE);
                        CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                        holder.arriveDateText.setText(shipStatus.detail);
                    }
                    // Hides the divider only under the last child of a group that isn't the last
                    // group. With 3 groups of 2 children, child 1 of groups 0 and 1 has no
                    // divider, and child 1 of group 2 keeps one.
                    holder.divider.setVisibility((getChildrenCount(groupPosition) - 1 == childPosition) && (groupPosition != getGroupCount() - 1) ? View.GONE : View.VISIBLE);
                    break;
                default:
                    if (holder.loadingBar != null) {
                        // After the next layout pass, centres the spinner in its parent at
                        // wrap-content size, then removes the listener so it runs once per
                        // registration.
                        holder.loadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
                                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                loadingBar.setLayoutParams(lp);
                                loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }

                    final WDOrder.PurchasedBook book = (WDOrder.PurchasedBook) getChild(groupPosition, childPosition);
                    // Sizes the page view for this book before its cover is loaded.
                    AppUtils.updatePageViewParam(book, (ViewGroup) holder.pageView, thumbnailWidth, "1.2");

                    String coverUrl = book.getCover();
                    if (!TextUtils.isEmpty(coverUrl)) {
                        // File URIs and remote URIs get different display options.
                        final boolean isFile = ImageDownloader.Scheme.ofUri(coverUrl) == ImageDownloader.Scheme.FILE;
                        // The cover stays hidden until it has loaded. Meanwhile the spinner shows,
                        // and the start callback clears any bitmap left from a recycled row.
                        holder.thumbnail.setVisibility(View.GONE);
                        ImageLoader.getInstance().displayImage(coverUrl, holder.thumbnail,
                                PurpleRainApp.getThumbnailDisplayOptions(isFile), new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.VISIBLE);
                                }
                                ((ImageView) view).setImageBitmap(null);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                view.setVisibility(View.VISIBLE);

                                if (loadingBar != null) {
                                    loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // A book with no cover shows the default thumbnail drawable.
                        holder.thumbnail.setImageResource(R.drawable.cover_default_thumbnail);
                    }

                    holder.titleText.setText(book.getBook_name());
                    // The page count is formatted with the device's default locale.
                    holder.pageCountText.setText(String.format(Locale.getDefault(), "%d Pages", book.getPages()));
                    final BaseOrder.ShipStatus bookShipstatus = ((WDOrder) getGroup(groupPosition)).getShipStatusInfo(book.getAttempt());
                    holder.shippingDateText.setText(bookShipstatus.headline);
                    holder.arriveDateText.setText(bookShipstatus.detail);
                    break;
            }

            return convertView;
        }

        /**
         * Two child layouts: FP items and books.
         */
        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    }

    /**
     * Cached header views so a recycled header isn't searched by id again.
     */
    private static final class GroupViewHolder {
        //@formatter:off
        public TextView orderIdText;
        public TextView orderDateText;
        //@formatter:on
    }

    /**
     * Cached child views. Each field found by id is null when the inflated layout has no view with
     * that id.
     */
    private static final class ChildViewHolder {
        //@formatter:off
        public RelativeLayout iconLayout; // purchased_icon
        public ProgressBar loadingBar;
        public View pageView; // info view
        public ImageView thumbnail;
        public TextView titleText; // purchased detail
        public TextView pageCountText; // purchased info page count
        public TextView shippingDateText; // order shipping date
        public TextView arriveDateText; // order arrive date
        public View divider;
        //@formatter:on
    }

    /**
     * Fits the size to DimensionHelper's current page ratio. A height/width within 0.01 of the
     * ratio is kept as is. Otherwise one side is kept and the other derived from the ratio. For
     * the 420 square and a ratio of 0.75, 1 > 0.75, so the width stays 420 and the height becomes
     * round(420 × 0.75) = 315.
     */
    private void setThumbnailSize(int width, int height) {
        if (Math.abs(((float) height) / ((float) width)
                - DimensionHelper.getInstance().getCurrentBookPageRatio()) > 0.01f) {
            if ((height / width) > DimensionHelper.getInstance().getCurrentBookPageRatio()) {
                this.thumbnailWidth = width;
                this.thumbnailHeight = CommonUtils.mathRound2Int(width
                        * DimensionHelper.getInstance().getCurrentBookPageRatio());
            } else {
                this.thumbnailHeight = height;
                this.thumbnailWidth = CommonUtils.mathRound2Int(height
                        / DimensionHelper.getInstance().getCurrentBookPageRatio());
            }
        } else {
            this.thumbnailWidth = width;
            this.thumbnailHeight = height;
        }
    }

    /**
     * 显示进度对话框
     */
    private void showLoadingDialog(int titleId, int messageId) {
        // Shows a new progress dialog and keeps it for dismissLoadingDialog. An id of -1 leaves
        // out that title or message. Does nothing while the fragment has no context.
        Context context = getContext();
        if (context == null) {
            return;
        }

        String title = (titleId == -1) ? null : CountryLocale.getString(titleId);
        String message = (messageId == -1) ? null : CountryLocale.getString(messageId);

        loadingDialog = ProgressDialog.show(getContext(), title, message);
    }

    /**
     * dismiss掉dialog
     */
    private void dismissLoadingDialog() {
        // Skips the dismiss while the activity is finishing, and does nothing before any dialog
        // has been shown.
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
