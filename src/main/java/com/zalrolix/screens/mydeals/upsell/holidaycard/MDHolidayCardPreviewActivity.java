/*
 * Looks up the card template named by the preview_templateid extra and closes at once when none is
 * found. Otherwise it waits for the first layout pass of an empty FrameLayout. It then asks
 * CardViewFactory for a view sized to that frame, turns off editing and centres the view. Up in
 * the action bar simply finishes.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * Full-screen, read-only look at the "preview_templateid" card as it is in the cart.
 */
public class MDHolidayCardPreviewActivity extends MDActivity {

    private FrameLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        setContentView(container);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance()
                .getHolidayCardTemplate(getIntent().getStringExtra("preview_templateid"));
        // A missing extra or an unknown id ends here, and the return keeps the layout listener
        // from being registered.
        if (template == null) {
            finish();
            return;
        }
        // The card is sized to the container, so it is built once the container has been laid out.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every relayout, so the listener removes itself first;
                // otherwise each pass would add another card.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                CardView cardView = CardViewFactory.getInstance().getView(MDHolidayCardPreviewActivity.this, template,
                        container.getWidth(), container.getHeight(), null);
                cardView.setEditable(false);
                // WRAP_CONTENT with centre gravity keeps the size the factory gave the card and
                // centres it in any space left over.
                container.addView(cardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
