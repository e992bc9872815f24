/*
 * Shows a row or two of round color buttons for caption text and reports the chosen color to the
 * shared listener as a hex string. The constructor only prepares an empty container, and wraps it
 * in a horizontal scroller when there are more than eight colors. The buttons are built later,
 * after each size change: one row in landscape, two in portrait. The selection is kept in
 * selectedColor so a rebuild marks the same color again. Clicking a button selects it and clears
 * every other button in colorButtons.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleColorButton;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;

public class WDTextColorMenuSubView extends WDBaseCaptionMenuSubView {
  private LinearLayout colorContainer;
  private int[] colors;
  protected List<WDCircleColorButton> colorButtons = null;
  private int selectedColor;
  /**
   * Orientation source for onSizeChanged; onConfigurationChanged replaces it.
   */
  private Configuration configuration;

  public WDTextColorMenuSubView(Context _context, int[] _colors) {
    super(_context);
    colors = _colors;
    inflater.inflate(R.layout.menu_text_color, this, true);
    LinearLayout list_container = (LinearLayout) findViewById(R.id.layout_container);

    // Up to eight colors share the width by weight. More colors get fixed-width cells inside a
    // HorizontalScrollView with no scroll bar or overscroll effect.
    if (colors.length <= 8) {
      colorContainer = new LinearLayout(_context);
      list_container.addView(colorContainer);
      // addView has just given the child default layout params, so they are non-null here and are
      // widened in place.
      ViewGroup.LayoutParams params = colorContainer.getLayoutParams();
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    } else {
      HorizontalScrollView scrollView = new HorizontalScrollView(_context);
      list_container.addView(scrollView);
      scrollView.setHorizontalScrollBarEnabled(false);
      scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
      ViewGroup.LayoutParams params = scrollView.getLayoutParams();
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;

      colorContainer = new LinearLayout(_context);
      scrollView.addView(colorContainer);
    }
    colorContainer.setOrientation(LinearLayout.VERTICAL);
    colorContainer.setWeightSum(2);
    if (colorButtons == null) {
      colorButtons = new ArrayList<>();
    }

    configuration = _context.getResources().getConfiguration();
  }

  private void buildButtons(int rowCount) {
    if (context == null)
      return;
    colorContainer.removeAllViews();
    colorContainer.setBackgroundResource(R.color.clrBottomTabMenuBackground);
    LinearLayout[] linearLayout = new LinearLayout[rowCount];
    for (int j = 0; j < rowCount; j++) {
      final LinearLayout ll = new LinearLayout(context);
      linearLayout[j] = ll;
      ll.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams pp;
      // The container's weight sum is 2, so two rows of height 0 and weight 1 each take half its
      // height; a single row wraps its content.
      if (rowCount == 2) {
        pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
      } else {
        pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      pp.weight = 1;
      pp.gravity = Gravity.CENTER;
      ll.setLayoutParams(pp);
      colorContainer.addView(ll);
    }

    for (int i = 0; i < colors.length; i++) {
      WDCircleColorButton c = new WDCircleColorButton(context, colors[i]);
      c.clickListener = new WDCircleButton.ButtonClickListener() {

        @Override
        public void onClick(WDCircleButton wdCircleButton) {
          // Selects this button, reports its color as a hex string when a listener is set, then
          // clears every other button in colorButtons.
          wdCircleButton.setSelected(true);
          if (listener != null) {
            if (wdCircleButton instanceof WDCircleColorButton) {
              listener.onTextColorChanged(CommonUtils.hexStringForColor(((WDCircleColorButton) wdCircleButton).getColor()));
            }
          }
          for (WDCircleColorButton otherButton : colorButtons) {
            if (otherButton != wdCircleButton) {
              otherButton.setSelected(false);
            }
          }
        }
      };

      // selectedColor is 0 until setSelected runs, so before that only a color whose int value is
      // 0 starts selected.
      if (c.getColor() == selectedColor) {
        c.setSelected(true);
      }

      if (colors.length <= 8) {
        LinearLayout innerPanel = new LinearLayout(context);
        LinearLayout.LayoutParams pr2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        pr2.weight = 1;
        pr2.gravity = Gravity.CENTER;
        innerPanel.setLayoutParams(pr2);
        innerPanel.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60));
        p2.gravity = Gravity.CENTER;

        innerPanel.addView(c, p2);

        if (rowCount > 1) {
          // Rows split at colors.length / 2, so 7 colors put 3 in the first row and 4 in the
          // second.
          if (i < colors.length/2) {
            linearLayout[0].addView(innerPanel);
          } else {
            linearLayout[1].addView(innerPanel);
          }
        } else {
          linearLayout[0].addView(innerPanel);
        }
      } else {
        FrameLayout innerPanel = new FrameLayout(context);
        float buttonPerRow = 4.5f;
        // The casts require context to be a FragmentActivity. A single landscape row fits 9.5
        // cells across instead of 4.5.
        if (CommonUtils.isScreenLandScape((FragmentActivity) context) && rowCount == 1) {
          buttonPerRow = 9.5f;
        }

        // For example, with a 1080 px screen and 40 dp converting to 120 px, (1080 - 120) / 4.5
        // gives 213 px per cell after truncation.
        int buttonWidth = (int) ((CommonUtils.getScreenWidth((FragmentActivity) context) - CommonUtils.dipToPixels(context, 40)) / buttonPerRow);
        LinearLayout.LayoutParams pr2 = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        pr2.gravity = Gravity.CENTER;
        innerPanel.setLayoutParams(pr2);
        FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(context, 60), CommonUtils.dipToPixels(context, 60));
        innerParams.gravity = Gravity.CENTER;
        innerPanel.addView(c, innerParams);

        if (rowCount > 1) {
          // Here the split is (n + 1) / 2, so 9 colors put 5 in the first row and 4 in the second.
          if (i < ((colors.length + 1)/2)) {
            linearLayout[0].addView(innerPanel);
          } else {
            linearLayout[1].addView(innerPanel);
          }
        } else {
          linearLayout[0].addView(innerPanel);
        }
      }

      colorButtons.add(c);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The rebuild is posted so it runs after onSizeChanged returns. An orientation that is neither
    // landscape nor portrait leaves the buttons unchanged.
    new Handler().post(new Runnable(){
      public void run() {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          buildButtons(1);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          buildButtons(2);
        }
      }
    });
  }

  /**
   * Selects each built button whose color equals the argument and clears the rest. It also stores
   * the color so later rebuilds select it too.
   */
  public void setSelected(int color) {
    for (WDCircleColorButton button : colorButtons) {
      if (button.getColor() != color) {
        button.setSelected(false);
      } else {
        button.setSelected(true);
      }
    }
    this.selectedColor = color;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    configuration = newConfig;
  }
}
