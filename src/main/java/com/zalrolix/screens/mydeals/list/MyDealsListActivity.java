/*
 * Builds a scrolling list of the current deals in code and rebuilds it on each resume from
 * MyDealsUpsellManager. Tapping a row stores that deal in the manager as the chosen product, marks
 * the flow as coming from mydeals, and starts the screen that screenFor picks for its type. The No
 * thanks button and back both hand control to MyDealsNavigator.
 */
package com.zalrolix.screens.mydeals.list;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

import java.util.List;

/**
 * The deals on offer, one row each; a row opens that product's screen, "No thanks" and back leave
 * through MyDealsNavigator.
 */
public class MyDealsListActivity extends MDActivity {

    /**
     * Holds only the deal rows; the No thanks button sits below it in contentLayout, so clearing
     * this layout leaves the button in place.
     */
    private LinearLayout dealsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        dealsLayout = new LinearLayout(this);
        dealsLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(dealsLayout);

        Button noThanksButton = new Button(this);
        noThanksButton.setText(com.zalrolix.resources.AppResources.DialogTextId.TXT_NO_THANKS);
        noThanksButton.setOnClickListener(v -> MyDealsNavigator.myDealsNoThanks(this));
        contentLayout.addView(noThanksButton);

        scrollView.addView(contentLayout);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume rather than once in onCreate, so coming back from a product
        // screen shows the manager's current list.
        showDeals(MyDealsUpsellManager.getInstance().getMyDeals());
    }

    private void showDeals(List<MyDealsProductFactory.Product> deals) {
        // Clearing first keeps repeated resumes from stacking a second copy of every row.
        dealsLayout.removeAllViews();
        for (final MyDealsProductFactory.Product deal : deals) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            ImageView pictureView = new ImageView(this);
            // The size is 240 by 240 raw pixels and is not scaled for screen density.
            row.addView(pictureView, new LinearLayout.LayoutParams(240, 240));
            // With no picture URL, or with an ImageLoader that is not yet initialised, the row
            // keeps an empty image view.
            if (!TextUtils.isEmpty(deal.getItemPicture()) && ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().displayImage(deal.getItemPicture(), pictureView);
            }

            TextView textView = new TextView(this);
            StringBuilder text = new StringBuilder();
            // Joins the non-empty lines with newlines, so a title Mug, an empty subtitle and a
            // price $9 give Mug and $9 on two lines, with no blank line between them.
            for (String line : new String[]{deal.getItemTitle(), deal.getItemSubtitle(), deal.getItemPrice()}) {
                if (!TextUtils.isEmpty(line)) {
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
            textView.setText(text);
            row.addView(textView);

            row.setOnClickListener(v -> openDeal(deal));
            dealsLayout.addView(row);
        }
    }

    /**
     * The deal becomes the chosen product, then its screen opens.
     */
    private void openDeal(MyDealsProductFactory.Product deal) {
        // The manager is set before the activity starts, so the product screen can read the chosen
        // deal from it.
        MyDealsUpsellManager.getInstance().setProduct(deal.getType(), deal, deal.getDefKey());
        MyDealsUpsellManager.getInstance().setFromMyDeals(true);
        Intent intent = new Intent(this, screenFor(deal.getType()));
        intent.putExtra("INTENT_PARAM_PRODUCT", deal.getType());
        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    /**
     * Holiday cards and stamps have their own screens; the template products open the template
     * editor and all others the upsell editor.
     */
    static Class<?> screenFor(ProductType type) {
        // A null type matches none of the checks and falls through to MDUpsellActivity, as does
        // any type not listed, while MUG, for example, gets MDUpsellTemplateActivity.
        if (type == ProductType.HOLIDAY_CARD) {
            return MDHolidayCardActivity.class;
        } else if (type == ProductType.STAMP) {
            return MDSelfInkStampActivity.class;
        } else if (type == ProductType.PILLOW || type == ProductType.MUG || type == ProductType.JOURNAL
                || type == ProductType.BLANKET || type == ProductType.DYNAMIC || type == ProductType.MASK) {
            return MDUpsellTemplateActivity.class;
        }
        return MDUpsellActivity.class;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the navigator is told first, and finish then closes
        // this screen.
        MyDealsNavigator.myDealsBack(null, null);
        finish();
    }
}
