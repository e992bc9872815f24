package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.tools.SelfServiceHelper;
import com.zalrolix.wrenda.workflow.pages.account.OrderSummaryActivity;
import com.zalrolix.wrendait.R;

import java.util.List;

/**
 * Detail of one purchased book or order item: its name, order and pages, with a rename for a
 * purchased photo book. A rename is reported back as "newBookName" and through bookChanged.
 * It opens the order's summary and offers the self-service changes its caller allows
 * ("canCancel", "canChangeAddress", "canEdit"; from the order when the caller sent one), through
 * SelfServiceHelper as the contact-us order picker does; "cancelListCount" is the caller's order
 * count that the cancel passes on.
 */
public class WDPurchasedBookDetailActivity extends FBYActivity {

    /**
     * Set when a book changed here, so the book list reloads on its next resume.
     */
    public static boolean bookChanged = false;
    public static final int REQUEST_CODE = 290;
    public static final int RENAME = 292;

    private TextView nameView;
    private WDOrder.PurchasedBook book;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_purchased_book_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        book = extras.getParcelable("book");
        BaseOrder order = extras.getParcelable("order");
        String orderId = order != null ? order.getId() : extras.getString("OrderId");
        int pages = book != null ? book.getPages() : extras.getInt("BookPages");

        nameView = (TextView) findViewById(R.id.book_name);
        nameView.setText(extras.getString("BookName"));
        ((TextView) findViewById(R.id.order_id)).setText(orderId);
        ((TextView) findViewById(R.id.purchased_info_page_count)).setText(String.valueOf(pages));

        final String selectedOrderId = orderId;
        findViewById(R.id.order_summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent summary = new Intent(WDPurchasedBookDetailActivity.this, OrderSummaryActivity.class);
                summary.putExtra("orderId", selectedOrderId);
                startActivity(summary);
            }
        });
        final WDOrder.PurchasedBook[] books = order instanceof WDOrder ? ((WDOrder) order).getBooks() : new WDOrder.PurchasedBook[]{book};
        final boolean albumReady = order != null ? order.is_album_ready() : extras.getBoolean("is_album_ready");
        final boolean shipped = order != null && order.isShipped();
        final boolean canCancel = extras.getBoolean("canCancel", order != null && order.isCan_cancel() && order.showCanceled());
        final int listCount = extras.getInt("cancelListCount", 1);
        showAction(R.id.book_cancel_order, canCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfServiceHelper.getInstance().getOrderInfo(WDPurchasedBookDetailActivity.this, selectedOrderId, selectedOrderId, new SelfServiceHelper.OrderInfoCallback() {
                    @Override
                    public void success(List<SelfServiceMenuInfo> list) {
                        SelfServiceHelper.getInstance().cancelOrder(WDPurchasedBookDetailActivity.this, list, albumReady, book, selectedOrderId, books, listCount, shipped, canCancel);
                    }
                });
            }
        });
        final String addressId = order != null ? order.getAddress_id() : null;
        showAction(R.id.book_change_address, extras.getBoolean("canChangeAddress", order != null && order.isCan_change_address() && order.showChangeAddress()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfServiceHelper.getInstance().changeAddress(WDPurchasedBookDetailActivity.this, selectedOrderId, addressId);
            }
        });
        showAction(R.id.book_edit, book != null && extras.getBoolean("canEdit", book.can_edit()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfServiceHelper.getInstance().getOrderInfo(WDPurchasedBookDetailActivity.this, selectedOrderId, book.getId(), new SelfServiceHelper.OrderInfoCallback() {
                    @Override
                    public void success(List<SelfServiceMenuInfo> list) {
                        // The first option of the first entry with a sub-page, as the order picker's edit.
                        for (SelfServiceMenuInfo entry : list) {
                            if (entry.getSub_page() != null && entry.getSub_page().getList() != null) {
                                SelfServiceMenuInfo.SubPageBean.ListItemBean item = entry.getSub_page().getList().get(0);
                                SelfServiceMenuInfo info = new SelfServiceMenuInfo(item.getId(), item.getOption_title(), item.getTarget_screen(), null, item.getOption_type(), item.getClient_param());
                                SelfServiceHelper.getInstance().showEditTip(WDPurchasedBookDetailActivity.this, new SelfEditParam(info, book, books, selectedOrderId, null, albumReady, true));
                                return;
                            }
                        }
                        SelfServiceHelper.getInstance().forceToComposePage(WDPurchasedBookDetailActivity.this, true, "WISMO", selectedOrderId, Account.getLastOrderNo());
                    }
                });
            }
        });

        View renameButton = findViewById(R.id.book_rename);
        renameButton.setVisibility(book != null ? View.VISIBLE : View.GONE);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rename = new Intent(WDPurchasedBookDetailActivity.this, WDMyProjectsRenameActivity.class);
                rename.putExtra("BookVersion", book.getId());
                rename.putExtra("BookDimensionVersion", book.getDimensionVersion());
                rename.putExtra("BookMode", "Purchased");
                rename.putExtra("BookName", nameView.getText().toString());
                startActivityForResult(rename, RENAME);
            }
        });
    }

    private void showAction(int id, boolean allowed, View.OnClickListener action) {
        View button = findViewById(id);
        button.setVisibility(allowed ? View.VISIBLE : View.GONE);
        button.setOnClickListener(action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RENAME && resultCode == RESULT_OK && data != null) {
            String newName = data.getStringExtra("NewBookName");
            nameView.setText(newName);
            book.setBook_name(newName);
            bookChanged = true;
            Intent result = new Intent();
            result.putExtra("newBookName", newName);
            setResult(RESULT_OK, result);
        }
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
