package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrendait.R;

/**
 * Detail of one purchased book or order item: its name, order and pages, with a rename for a
 * purchased photo book. A rename is reported back as "newBookName" and through bookChanged.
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
