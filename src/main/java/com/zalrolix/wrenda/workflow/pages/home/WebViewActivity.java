/*
 * Hosts a WebViewFragment loaded with the WebData extra and titled by the Title extra. The up
 * button, the optional Done action and the back key all go through onBackPressed. That method
 * first asks the fragment's checkGoback and closes the activity only when it returns false.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrendait.R;

public class WebViewActivity extends FBYActivity {

  private String webData;
  private String title;
  private boolean showDoneAction;
  private WebViewFragment webFragment;

  @Override
  protected void release() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // With no extras, webData stays null, the title is left unchanged and no Done action is shown.
    Bundle info = getIntent().getExtras();
    if (info != null) {
      webData = info.getString("WebData");
      title = info.getString("Title");
      showDoneAction = info.getBoolean("DoneActionBar");
      setTitle(title);
    }
    webFragment = WebViewFragment.newInstacne(this, -1, webData, false);
    // Uses replace, not add, so a recreated activity ends with one fragment in the container.
    getSupportFragmentManager().beginTransaction().replace(R.id.activity_webview_content, webFragment).commit();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // What to do when items selected
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Back button
      try {
        // Up goes through onBackPressed, so it gets the same checkGoback handling as the back key.
        onBackPressed();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    } else {
      item.getItemId();
    }
    // Returns true for every item, marking all selections as handled.
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    TrackerHelper.sendTaplyticsView(this, "Home-WebView-m_" + "title");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (showDoneAction) {
      MenuItem doneItem = menu.add(android.view.Menu.FIRST, R.string.done_legal, android.view.Menu.NONE, R.string.done_legal);
      View infoActionView = LayoutInflater.from(this).inflate(R.layout.info_actionber, null);
      doneItem.setActionView(infoActionView);
      doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // An item with a custom action view does not reach onOptionsItemSelected, so the click is
      // handled on the view itself.
      infoActionView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            onBackPressed();
          } catch (IllegalStateException e) {
            e.printStackTrace();
          }
        }
      });
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    if (webFragment != null && webFragment.checkGoback()) {
      return;
    }
    super.onBackPressed();
  }
}
