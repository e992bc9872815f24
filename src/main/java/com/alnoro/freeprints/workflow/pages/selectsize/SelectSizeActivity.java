/*
 * Keeps one piece of screen state, currentItem, an index into the PrintCart singleton's item list.
 * The photo at that index is read afresh through getCartItem on each photo, tab and arrow tap.
 * getCartItem returns null outside the cart, so each of those handlers stops early on an empty
 * cart. onCreate wires the clicks and builds the size bars before showItem(0) draws the first
 * photo. Edits arrive two ways: tab taps change the item in place here, and addItemNewSize serves
 * the editor, which openEditor registers this activity with before each start.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCart.CartItem;
import com.alnoro.freeprints.workflow.pages.edit.EditorActivity;
import com.alnoro.freeprints.workflow.pages.shoppingcart.CartItemAdder;
import com.alnoro.freeprints.workflow.pages.shoppingcart.EmptyShoppingCartActivity;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrendait.R;

import java.util.List;

/**
 * Size choice for the photos picked for prints: one cart photo at a time above the size bars. A tap
 * on a size tab adds one print of that size to the photo, a tap on the photo opens the crop editor
 * for the size chosen last (whose "Other size" adds a size to the photo through this screen), and
 * the arrows step through the cart.
 */
public class SelectSizeActivity extends FBYActivity implements CartItemAdder {
    /**
     * Built in onCreate and released in onDestroy. Tab taps and showItem call updateTabTitle on
     * its current bar to keep the titles in step with the item on screen.
     */
    private SizesViewBarManager sizesBarManager;
    private ImageView photoView;
    /**
     * Starts at 0 and is changed only by showItem after a bounds check; with an empty cart it
     * stays 0 and no photo is drawn.
     */
    private int currentItem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectsize);
        setTitle(R.string.TXT_TITLE_SIZE_OPTION);

        photoView = (ImageView) findViewById(R.id.selectsize_photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });
        findViewById(R.id.selectsize_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItem(currentItem - 1);
            }
        });
        findViewById(R.id.selectsize_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItem(currentItem + 1);
            }
        });
        findViewById(R.id.selectsize_checkout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCheckoutOrCart();
            }
        });

        sizesBarManager = new SizesViewBarManager();
        // Must run before showItem(0), which asks this manager for its current bar.
        sizesBarManager.init(this, (LinearLayout) findViewById(R.id.selectsize_bars), 1);
        showItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor may have changed the quantities of the photo shown.
        showItem(currentItem);
    }

    @Override
    protected void onDestroy() {
        sizesBarManager.release();
        super.onDestroy();
    }

    /**
     * The cart item at index, or null when the index is outside the cart.
     */
    public CartItem getCartItem(int index) {
        List<CartItem> items = PrintCart.getInstance().getItems();
        // For an empty list every index fails this check, including 0.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * A tap on a size tab adds one print of that size and makes it the photo's chosen size.
     */
    public void onClickSizeTabItem(String sizeName) {
        CartItem item = getCartItem(currentItem);
        if (item == null) {
            return;
        }
        // Recorded first so a later tap on the photo opens the editor at this size.
        item.setLastSelectSize(sizeName);
        // Adds to the stored count: a photo with 2 prints of a size shows 3 after one tap.
        item.setQuantity(sizeName, item.getQuantity(sizeName) + 1, true);
        sizesBarManager.getCurrentSizesBar().updateTabTitle(item);
    }

    /**
     * The editor's "Other size": the photo at itemIndex gets that size with the editor's count (4
     * for wallets, else 1) and finish.
     */
    @Override
    public void addItemNewSize(String sizeType, int quantity, String finish, int itemIndex, int useQuantityRecord) {
        CartItem item = getCartItem(itemIndex);
        if (item == null) {
            return;
        }
        // Unlike a tab tap this replaces the count: a size holding 2 prints that gets 4 here ends
        // at 4, not 6. The tab titles are redrawn by onResume's showItem when this screen returns.
        item.setQuantity(sizeType, quantity, false);
        item.setFinish(sizeType, finish);
        PrintCart.getInstance().CartItem2File(item);
    }

    /**
     * Shows a one-button dialog whose null OK listener means the button only dismisses it. The
     * title string goes through CountryLocale.getString, while the builder resolves the message
     * and button text from their ids.
     */
    public void showEaselHelpOverlayDialog() {
        new AlertDialog.Builder(this)
                .setTitle(CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME))
                .setMessage(R.string.TXT_EASEL_HELP)
                .setPositiveButton(R.string.TXT_OK, null)
                .show();
    }

    /**
     * Indexes outside the cart are ignored, so the arrows stop at the first and the last photo.
     */
    private void showItem(int index) {
        CartItem item = getCartItem(index);
        if (item == null) {
            return;
        }
        // Assigned only after the item is found, so a failed step keeps the old index and photo.
        currentItem = index;
        // ImageLoader loads the preview in the background and sets it on photoView when ready.
        ImageLoader.getInstance().displayImage(item.getPreview(), photoView);
        sizesBarManager.getCurrentSizesBar().updateTabTitle(item);
    }

    private void openEditor() {
        CartItem item = getCartItem(currentItem);
        if (item == null) {
            return;
        }
        // A photo with no size chosen yet opens at the first supported size; one whose tab was
        // tapped opens at that tab's size.
        String size = item.getLastSelectSize() != null ? item.getLastSelectSize() : PrintCart.getSupportedSizes().get(0);
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("item", currentItem);
        intent.putExtra("itemID", item.getItemID());
        intent.putExtra("size", size);
        // The editor drops its listeners whenever it pauses, so they are handed on at each opening.
        EditorActivity.setItemNewSizeListener(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * With prints in the cart a logged-in user with an address goes to the address review, anyone
     * else to address entry; an empty cart opens the empty cart screen.
     */
    private void openCheckoutOrCart() {
        Intent intent;
        if (PrintCart.getInstance().HasPrintCount()) {
            // Both checks are needed for the review screen; a logged-in user with no address is
            // handled like a new user and gets ACTION_NEW_USER.
            if (Account.hasLogin() && Account.hasAddress()) {
                intent = new Intent(this, ReviewAddressActivity.class);
                intent.setAction(ReviewAddressActivity.ACTION_NORMAL);
            } else {
                intent = new Intent(this, EditAddressActivity.class);
                intent.setAction(EditAddressActivity.ACTION_NEW_USER);
            }
        } else {
            intent = new Intent(this, EmptyShoppingCartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Nothing to free here; the size bars are released in onDestroy instead.
     */
    @Override
    protected void release() {
    }
}
