/*
 * Lays out a grid of round color buttons that report the chosen color as a hex string to the
 * caption listener, and keeps one button selected. The constructor only builds the container: a
 * plain LinearLayout for up to 8 colors, or one inside a horizontal scroll view for more. The
 * buttons themselves are built by layoutButtons each time the size changes, using a row count
 * chosen from the cached orientation. setSelected marks the matching button and records the color,
 * so later rebuilds preselect it.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.menu.WDCircleButton;
import com.zalrolix.screens.mydeals.upsell.menu.WDCircleColorButton;

import java.util.ArrayList;
import java.util.List;

public class WDTextColorMenuSubView extends WDBaseCaptionMenuSubView {
  protected List<WDCircleColorButton> colorButtons = null;

  private int selectedColor;
  private LinearLayout container;
  private int[] colors;
  private Configuration configuration;

  public WDTextColorMenuSubView(Context context, int[] colors) {
    super(context);

    this.colors = colors;
    layoutInflater.inflate(AppResources.Layout2.md_menu_text_color, this, true);
    LinearLayout layoutContaier = (LinearLayout) findViewById(AppResources.Id.layout_container);
    // Eight or fewer colors fit without scrolling. Above that, a scroll view with 10dp padding
    // holds the rows.
    if (this.colors.length <= 8) {
      container = new LinearLayout(context);
      layoutContaier.addView(container);
      // Uses the params that addView just attached and widens them in place to fill the parent.
      ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    } else {
      HorizontalScrollView scrollView = new HorizontalScrollView(context);
      layoutContaier.addView(scrollView);
      scrollView.setHorizontalScrollBarEnabled(false);
      scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
      ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

      container = new LinearLayout(context);
      scrollView.addView(container);
      int ten = CommonUtils.dipToPixels(context, 10);
      layoutContaier.setPadding(ten, ten, ten, ten);
    }


    container.setOrientation(LinearLayout.VERTICAL);

    container.setWeightSum(3.0f);

    colorButtons = new ArrayList<WDCircleColorButton>();

    configuration = context.getResources().getConfiguration();
  }

  /**
   * Rebuilds every row and button from scratch, so each call starts from an empty container.
   */
  private void layoutButtons(final int rowCount) {
    if (context == null) {
      return;
    }
    container.removeAllViews();
    container.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuBackground);

    container.setGravity(Gravity.CENTER);

    int rowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    if (rowCount > 1) {
      // Rows share the height through their weight.
      rowHeight = 0;
    }

    // new rows
    final LinearLayout [] rows = new LinearLayout[rowCount];
    for (int row = 0; row < rowCount; row++) {
      rows[row] = new LinearLayout(context);
      rows[row].setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(rowWidth, rowHeight);

      lp.weight = 1;
      lp.gravity = Gravity.CENTER;
      rows[row].setLayoutParams(lp);
      rows[row].setGravity(Gravity.CENTER);
      container.addView(rows[row]);
    }

    // layout items
    for (int index = 0; index < colors.length; index++) {

      final WDCircleColorButton item = new WDCircleColorButton(context, colors[index]);

      // A tap selects this button, reports its color as hex, then clears every other button in
      // colorButtons.
      item.clickListener = new WDCircleButton.OnCircleButtonClickListener() {
        @Override
        public void onClick(WDCircleButton button) {
          button.setSelected(true);
          if (captionChangeListener != null) {
            if (button instanceof WDCircleColorButton) {
              captionChangeListener.onTextColorChanged(CommonUtils.hexStringForColor(((WDCircleColorButton) button).getColor()));
            }
          }
          for (WDCircleColorButton b : colorButtons) {
            if (b != button) {
              b.setSelected(false);
            }
          }
        }
      };

      // Restores the selection recorded by setSelected before this rebuild.
      if (item.getColor() == selectedColor) {
        item.setSelected(true);
      }

      if (colors.length <= 8) {
        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(layoutParams);
        container.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(CommonUtils.dipToPixels(AppConfig.getApplication(), 60), CommonUtils.dipToPixels(AppConfig.getApplication(), 60));
        itemLayoutParams.gravity = Gravity.CENTER;
        container.addView(item, itemLayoutParams);

        if (rowCount > 1) {
          // countInRow is the ceiling of colors / rows. For example, 7 colors in 2 rows give 7 / 2
          // + 1 = 4, so indexes 0–3 go to row 0 and 4–6 to row 1.
          int leftItemsCount = colors.length % rowCount > 0 ? 1 : 0;
          int countInRow = colors.length / rowCount + leftItemsCount;
          int rowIndex = (countInRow == 0) ? 0 : index / countInRow;
          rows[rowIndex].addView(container);
        } else {
          rows[0].addView(container);
        }
      } else {
        float columnCount;
        FrameLayout container = new FrameLayout(context);
        // Both context casts here require the view's context to be a FragmentActivity.
        if (CommonUtils.isScreenLandScape((FragmentActivity) context) && rowCount == 1) {
          // Each cell is (screen width − 20dp) / 9.5, so nine and a half cells span the screen and
          // the rest scroll.
          columnCount = 9.5f;

        } else {
          // In portrait, the cell count is the ceiling of colors / rows, replaced by 4.5 when
          // above 6. For example, 12 colors in 3 rows give 4 equal cells; 20 colors give
          // ceil(6.67) = 7, which becomes 4.5, so the rows scroll.
          columnCount = (float) Math.ceil((float) colors.length / rowCount);
          columnCount = columnCount > 6 ? 4.5f : columnCount;

        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) ((CommonUtils.getScreenWidth((FragmentActivity) context) - CommonUtils.dipToPixels(context, 20)) / columnCount), ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams itemLayoutParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(context, 60), CommonUtils.dipToPixels(context, 60));
        itemLayoutParams.gravity = Gravity.CENTER;
        container.addView(item, itemLayoutParams);

        if (rowCount > 1) {
          int countInRow = colors.length / rowCount + (colors.length % rowCount > 0 ? 1 : 0);
          int rowIndex = index / countInRow;
          // With 20 colors and 3 rows, countInRow is 7, so rows hold 0–6, 7–13 and 14–19. The
          // check drops any index past the last row.
          if (rowIndex < rowCount) {
            rows[rowIndex].addView(container);
          }
        } else {
          rows[0].addView(container);
        }
      }

      colorButtons.add(item);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Posted so that the rebuild runs after this size pass returns, not inside it. Landscape uses
    // one row. Portrait uses two rows up to 8 colors and three above that. Any other orientation
    // leaves the buttons as they are.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          layoutButtons(1);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          if (colors.length <= 8) {
            layoutButtons(2);
          } else {
            layoutButtons(3);
          }
        }
      }
    });
  }

  /**
   * Updates the buttons that exist now, and stores the color so that the next layoutButtons
   * selects it too.
   */
  public void setSelected(int color) {
    for (WDCircleColorButton b : colorButtons) {
      if (b.getColor() != color) {
        b.setSelected(false);
      } else {
        b.setSelected(true);
      }
    }
    selectedColor = color;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Cached for the next posted rebuild in onSizeChanged.
    configuration = newConfig;
  }

}
