/*
 * Shows the empty-cart screen. On creation it inflates the layout, puts the empty-cart message
 * into the subtotal text view and turns on the action bar's up arrow. Each time it resumes, it
 * reports a screen-entry event.
 */
package com.alnoro.freeprints.workflow.pages.shoppingcart;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrendait.R;

public class EmptyShoppingCartActivity extends FBYActivity {

    protected TextView subtotalView;
    private ActionBar actionBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup, including a null support action bar, is sent to analytics
        // instead of crashing, which can leave the screen only partly set up.
        try {
            setContentView(R.layout.activity_emptyshoppingcart);
            NavigationHelper.CommonSetActionbarIcon(this);
            subtotalView = (TextView) findViewById(R.id.no_products_subtotal);
            subtotalView.setVisibility(View.VISIBLE);
            subtotalView.setText(getResources().getText(R.string.empty_shopping_cart));

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            PhotoBookLogger.sendExceptionToGA(e);
        }

    }


    @Override
    protected void onResume() {
        // Sent before super.onResume with the event label "enter" and value 1, so every return to
        // this screen is counted again.
        TrackerHelper.sendEvent(this, EmptyShoppingCartActivity.class.getName(), "Android-Screen-EmptyShoppingCart",
                "enter", 1L);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unRegisterPromoOverlayReceiver();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like the back button and returns true to mark the event
            // consumed; other items return false so they pass on.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void release() {
    }


}
