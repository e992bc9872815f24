package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import com.alnoro.freeprints.OrderManager;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrendait.R;

import java.util.HashMap;

/**
 * Size choice for the current book: the three sizes drawn with the book's cover, then one row
 * per size with its price; the first size is chosen at the start. Continue puts the book with the
 * chosen size into the cart and goes on to the basket (through sign-in and the address when
 * needed); opened from the basket it just returns there.
 */
public class WDChooseYourPhotoBookAcitivity extends FBYActivity {

    private PhotoBook photoBook;
    private PhotoBook.PrintType[] printTypes;
    private ChooseYourPhotoBookSizeView[] sizeRows;
    private PhotoBook.PrintType selectedType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wd_activity_choose_photobook);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(CountryLocale.getString(R.string.TXT_CHOOSE_YOUR_PHOTOBOOK));
        photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (photoBook == null) {
            finish();
            return;
        }
        boolean square = photoBook.isSquare();
        printTypes = square
                ? new PhotoBook.PrintType[]{PhotoBook.PrintType.SquareSmallSoft, PhotoBook.PrintType.SquareSmallHard, PhotoBook.PrintType.SquareLargeHard}
                : new PhotoBook.PrintType[]{PhotoBook.PrintType.SmallSoft, PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard};

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setArtworkMetrics(metrics.widthPixels);

        LinearLayout list = (LinearLayout) findViewById(R.id.list_book_sizes);
        HashMap<Integer, Object> images = new HashMap<Integer, Object>();
        images.put(1, new int[]{R.drawable.choose_size_small_soft, R.drawable.choose_size_small_hard, R.drawable.choose_size_large_hard});
        ChooseYourPhotoBookSizeView imagesRow = ChooseYourPhotoBookSizeView.newInstance(this, images, null, 0, square);
        imagesRow.setViewPagerListener(new ChooseYourPhotoBookSizeView.OnBookImageClickListener() {
            @Override
            public void onClickImage(PhotoBook.PrintType printType) {
                select(printType);
            }
        });
        list.addView(imagesRow);

        String[] names = {CountryLocale.getString(R.string.TXT_BOOK_SMALL_SOFT), CountryLocale.getString(R.string.TXT_BOOK_SMALL_HARD), CountryLocale.getString(R.string.TXT_BOOK_LARGE_HARD)};
        String[] sizes = square ? new String[]{"6x6", "8x8", "12x12"} : new String[]{"5x7", "5x7", "8x11"};
        sizeRows = new ChooseYourPhotoBookSizeView[printTypes.length];
        for (int i = 0; i < printTypes.length; i++) {
            final PhotoBook.PrintType type = printTypes[i];
            BookSizeInfo info = new BookSizeInfo(names[i], names[i], sizes[i],
                    Price.getPrintBookPrice(photoBook, type, 1), null,
                    Price.getPrintBookPrice(photoBook, type, 1, true, false, false),
                    Price.getPrintBookNoFreePrice(photoBook, type, 1), sizes[i], type, null);
            HashMap<Integer, Object> row = new HashMap<Integer, Object>();
            row.put(3, info);
            sizeRows[i] = ChooseYourPhotoBookSizeView.newInstance(this, row, null, i + 1, square);
            sizeRows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(type);
                }
            });
            list.addView(sizeRows[i]);
        }
        select(printTypes[0]);

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });
    }

    void select(PhotoBook.PrintType type) {
        selectedType = type;
        for (int i = 0; i < printTypes.length; i++) {
            sizeRows[i].selectedContentView(printTypes[i] == type);
        }
    }

    PhotoBook.PrintType getSelectedType() {
        return selectedType;
    }

    void onContinue() {
        PBCart.getInstance().setPhotoBookSizeAndCount(photoBook.getUUID(), selectedType, 1);
        photoBook.save();
        if (WDShoppingBasketActivity.EXTRA_FROM.equals(getIntent().getStringExtra("from"))) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Intent intent;
        if (Account.hasLogin()) {
            // As from home: the order's address, else the address book's to review, else a new one.
            if (OrderManager.getInstance().getShippingAddress() != null && OrderManager.getInstance().getShippingAddress().size() > 0) {
                intent = new Intent(this, WDShoppingBasketActivity.class);
            } else if (Account.hasAddress() && Account.getAddressBook().getSelected() != null) {
                OrderManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
                intent = new Intent(this, ReviewAddressActivity.class);
            } else {
                intent = new Intent(this, EditAddressActivity.class);
                intent.setAction(EditAddressActivity.ACTION_NEW_USER);
            }
        } else {
            intent = new Intent(this, SigninActivity.class);
            intent.putExtra("ForwardPage", WDShoppingBasketActivity.class.getSimpleName());
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void release() {
    }

    /**
     * The artwork of the size rows is drawn for a reference space of 1870 x 1750 (750 x 460 in
     * landscape), twice the distance to its centre point, and scaled to the screen width.
     */
    private static void setArtworkMetrics(int screenWidth) {
        ChooseYourPhotoBookSizeView.BookSizeMetrics.baseWidth = 1870f;
        ChooseYourPhotoBookSizeView.BookSizeMetrics.baseHeight = 1750f;
        ChooseYourPhotoBookSizeView.BookSizeMetrics.landscapeWidth = 750f;
        ChooseYourPhotoBookSizeView.BookSizeMetrics.landscapeHeight = 460f;
        ChooseYourPhotoBookSizeView.BookSizeMetrics.scale = screenWidth;
        ChooseYourPhotoBookSizeView.BookSizeMetrics.pageWidth = screenWidth * 1750f / 1870f;
    }
}
