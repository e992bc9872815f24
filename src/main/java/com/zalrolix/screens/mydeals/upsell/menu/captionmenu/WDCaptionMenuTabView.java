/*
 * Builds the bottom caption tab menu: a text tab, a font tab, and optional size, color and align
 * tabs, each held as a MenuItemHolder with an icon view and, when a content height is given, a sub
 * view that reports edits to the CaptionChangeListener. createInstance constructs the view, which
 * fills items2 in a fixed order, then installs an adapter whose item count must agree with what
 * initItems built. The public setters reach the sub views by their list index, so they depend on
 * that build order. Tab taps come back through onTabSelected and are passed on to the
 * ItemMenuListener.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption.Alignment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.MenuItemHolder;
import com.zalrolix.screens.mydeals.upsell.menu.WDMenuTabView;
import com.zalrolix.screens.mydeals.upsell.menu.WDMenuViewBase;

import java.util.ArrayList;
import java.util.List;

public class WDCaptionMenuTabView extends WDMenuTabView implements WDMenuTabView.OnTabChangeListener {
  /**
   * Sizes in dip, chosen by orientation; the pixel conversions happen in the getters below and in
   * onSizeChanged.
   */
  public static int portraitHeaderDip = 38;
  public static int portraitContentDip = 220;
  public static int landscapeHeaderDip = 28;
  public static int landscapeContentDip = 145;

  public interface ItemMenuListener {
    void onItemMenuSelected(WDMenuViewBase menuView, int index);
  }
  private ItemMenuListener menuListener;

  // Caption menu
  public interface CaptionChangeListener {
    void onTextFontChanged(FontStyle oldFont, FontStyle newFont);
    void onTextSizeChanged(MDBaseCaption.FontSize size);
    void onTextColorChanged(String hex);
    void onTextAlignChanged(MDBaseCaption.Alignment align);
  }
  private CaptionChangeListener captionListener;


  private int headerHeight2;
  private int contentHeight2;
  protected List<MenuItemHolder> items2 = null;

  private Configuration configuration;

  /**
   * The last flag, _hideAlign, adds the align tab when true, both here and in initItems, where it
   * arrives as showAlign.
   */
  public static WDCaptionMenuTabView createInstance(Context context, int[] colors, int _contentHeight, CaptionChangeListener _captionListener, final boolean _hideSize, final boolean _hideAfterFont, final boolean _hideColor, final boolean _hideAlign) {
        final WDCaptionMenuTabView tabView = new WDCaptionMenuTabView(context, colors, _contentHeight, _captionListener, _hideSize, _hideAfterFont, _hideColor, _hideAlign);

    final int contentHeight = _contentHeight;
    final boolean hideSize = _hideSize;
    final boolean hideAfterFont = _hideAfterFont;
    final boolean hideColor = _hideColor;
    final boolean showAlign = _hideAlign;
    tabView.setMenuTabViewAdapter(new MenuTabAdapter() {

      @Override
      public int getNumberOfMenuItems() {
        // The count starts from the five possible tabs and drops one per hidden tab. For example,
        // hideSize true, hideColor false and the align flag true give 5 − 1 = 4: text, font,
        // color, align. hideAfterFont returns 2 first, because initItems stops after the font tab.
        if (hideAfterFont) {
          return 2;
        }
        int count = itemCount3;
        if (hideSize){
          count--;
        }
        if (hideColor) {
          count--;
        }

        if (!showAlign) {
          count--;
        }

        return count;
      }

      @Override
      public int getMenuTabHeaderHeight() {
        // Returns the dip value stored by the constructor, not a pixel size.
        return tabView.headerHeight2;
      }

      @Override
      public int getMenuTabContentHeight() {
        // Returns the content height given to createInstance, not the orientation value stored in
        // contentHeight2.
        return contentHeight;
      }

      @Override
      public MenuItemHolder getMenuTabViewItemWithTabIndex(int tabIndex) {
        return tabView.getMenuTabViewItem(tabIndex);
      }

    });
    // The view listens to its own tab changes so that onTabSelected can forward them to
    // menuListener.
    tabView.setOnTabChangeListener(tabView);
    return tabView;
  }

  void setOnMenuListener(ItemMenuListener l) {
    menuListener = l;
  }

  /**
   * Upper bound on the tab count used by the adapter: text, font, size, color and align.
   */
  private static int itemCount3 = 5;
  private WDCaptionMenuTabView(Context context, int[] colors, int _contentHeight, CaptionChangeListener _captionListener, final boolean _hideSize, final boolean _hideAfterFont, final boolean _hideColor, final boolean _hideAlign) {
      super(context);

      this.captionListener = _captionListener;

      contentHeight2 = _contentHeight;
      configuration = context.getResources().getConfiguration();

      // The content height is replaced by the orientation value only when it is nonzero. Zero must
      // be kept, because initItems treats it as "icons only, no sub views".
      if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
          headerHeight2 = portraitHeaderDip;
          if (_contentHeight != 0) {
            contentHeight2 = portraitContentDip;
          }
      } else {
          headerHeight2 = landscapeHeaderDip;
          if (_contentHeight != 0) {
            contentHeight2 = landscapeContentDip;
          }
      }

      // Must run after contentHeight2 is set, because each tab's sub view is created only when
      // that value is nonzero.
      initItems(context, colors, _hideSize, _hideAfterFont, _hideColor, _hideAlign);
  }

  public MenuItemHolder getMenuTabViewItem(int tabIndex) {
      // An index outside the built list returns null rather than throwing.
      if (tabIndex >= 0 && tabIndex < items2.size()) {
          return items2.get(tabIndex);
      }
      return null;
  }

  @Override
  public int getMenuTotalHeightInPixels() {
      return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();
  }

  public int getMenuHeaderHeightInPixels() {
      // Uses the portrait header dip in either orientation.
      return CommonUtils.dipToPixels(AppConfig.getApplication(), portraitHeaderDip);
  }

  public int getMenuContentHeightInPixels() {
      return CommonUtils.dipToPixels(AppConfig.getApplication(), contentHeight2);
  }

  private ImageView alignIcon;
  /**
   * The order of adds fixes the indexes: 0 text, 1 font, then size, color and align, each only if
   * enabled. The setters below rely on these positions. The text tab never gets a content view.
   */
  private void initItems(Context context, int[] colors, final boolean _hideSize, final boolean _hideAfterFont, final boolean _hideColor, final boolean showAlign) {
      items2 = new ArrayList<>();
      MenuItemHolder menuText = new MenuItemHolder();
      ImageView imageText = new ImageView(context);
      imageText.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      imageText.setImageResource(AppResources.DiecutResources.menu_icon_text);
      menuText.secondView = imageText;
      menuText.firstView = null;
      items2.add(menuText);

      MenuItemHolder menuFont = new MenuItemHolder();
      if (contentHeight2 == 0) {
          menuFont.firstView = null;
      } else {
          WDTextFontMenuSubView subView = new WDTextFontMenuSubView(context);
          subView.setOnCaptionChangeListener(captionListener);
          menuFont.firstView = subView;
      }
      ImageView imageFont = new ImageView(context);
      imageFont.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      imageFont.setImageResource(AppResources.DiecutResources.menu_icon_fontname);
      menuFont.secondView = imageFont;
      items2.add(menuFont);

      // Returning here leaves exactly the text and font tabs, which matches the adapter's count of
      // 2.
      if (_hideAfterFont) {
        return;
      }

      if (!_hideSize) {

        MenuItemHolder menuSize = new MenuItemHolder();
        if (contentHeight2 == 0) {
            menuSize.firstView = null;
        } else {
            WDTextSizeMenuSubView subView = new WDTextSizeMenuSubView(context);
            subView.setOnCaptionChangeListener(captionListener);
            menuSize.firstView = subView;
        }
        ImageView imageSize = new ImageView(context);
        imageSize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageSize.setImageResource(AppResources.DiecutResources.menu_icon_fontsize);
        menuSize.secondView = imageSize;
        items2.add(menuSize);

      }

      if (!_hideColor) {
        MenuItemHolder menuColor = new MenuItemHolder();
        if (contentHeight2 == 0) {
            menuColor.firstView = null;
        } else {
            WDTextColorMenuSubView subView = new WDTextColorMenuSubView(context, colors);
            subView.setOnCaptionChangeListener(captionListener);
            // Kept so that setColorMenuColor can reach the color sub view directly. It stays null
            // when the color tab is hidden or the content height is zero.
            colorMenuSubView = subView;
            menuColor.firstView = subView;
        }
        ImageView imageColor = new ImageView(context);
        imageColor.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageColor.setImageResource(AppResources.DiecutResources.menu_icon_paint_bucket);
        menuColor.secondView = imageColor;
        items2.add(menuColor);
      }

      if (showAlign) {
        MenuItemHolder menuAlign = new MenuItemHolder();
        if (contentHeight2 == 0) {
            menuAlign.firstView = null;
        } else {
            WDTextAlignMenuSubView subView = new WDTextAlignMenuSubView(context);
            subView.setOnCaptionChangeListener(captionListener);
            menuAlign.firstView = subView;
        }
        // No image is set here; setAlignMenuText supplies the picture as a background.
        alignIcon = new ImageView(context);
        alignIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menuAlign.secondView = alignIcon;
        items2.add(menuAlign);
      }
  }

  private WDTextColorMenuSubView colorMenuSubView;
  public void setColorMenuColor(int color) {
    if (colorMenuSubView != null) {
      colorMenuSubView.setSelected(color);
    }
  }

  public void setAlignMenuText(Alignment align) {
    // A null or unlisted alignment shows the centre icon.
    if (align != null && align == Alignment.LEFT) {
      alignIcon.setBackgroundResource(AppResources.DiecutResources.menu_icon_alignleft);
    } else if (align != null && align == Alignment.CENTER) {
      alignIcon.setBackgroundResource(AppResources.DiecutResources.menu_icon_aligncenter);
    } else if (align != null && align == Alignment.RIGHT) {
      alignIcon.setBackgroundResource(AppResources.DiecutResources.menu_icon_alignright);
    } else {
      alignIcon.setBackgroundResource(AppResources.DiecutResources.menu_icon_aligncenter);
    }
    WDTextAlignMenuSubView sub = null;
    try {
      // The align tab sits at index 4 when the size and color tabs both exist, and at 3 when one
      // of them is hidden. The probe that hits the wrong item fails its cast, index or null check,
      // and the exception is swallowed.
      sub = (WDTextAlignMenuSubView) items2.get(4).firstView;
      sub.setCurrentAlign(align);
    } catch (Exception e) {

    }
    try {
      sub = (WDTextAlignMenuSubView) items2.get(3).firstView;
      sub.setCurrentAlign(align);
    } catch (Exception e) {

    }
  }

  public void setFontMenuFont(FontStyle fontStyle) {
    WDTextFontMenuSubView sub = null;

    try {
      // The font tab is always at index 1. A null sub view (content height zero) throws and is
      // ignored.
      sub = (WDTextFontMenuSubView) items2.get(1).firstView;
      sub.setCurrentFont(fontStyle);

    } catch (Exception e) {

    }

  }

  public void setFontMenuFontList(final List<FontStyle> fontList) {
    if (fontList != null && fontList.size() > 0) {
      WDTextFontMenuSubView sub = null;
      // A zero-length typed array lets toArray return a FontStyle[] sized to the list.
      FontStyle[] params = new FontStyle[0];
      try {
        sub = (WDTextFontMenuSubView) items2.get(1).firstView;
        sub.setFonts(fontList.toArray(params));
      } catch (Exception e) {

      }
    }
  }

  public void setSizeMenuSize(MDBaseCaption.FontSize size) {
    WDTextSizeMenuSubView sub = null;
    try {
      // Index 2 is the size tab only when size is shown and hideAfterFont is off. Otherwise the
      // cast or lookup fails and is ignored.
      sub = (WDTextSizeMenuSubView) items2.get(2).firstView;
      sub.setCurrentSize(size);
    } catch (Exception e) {

    }
  }

  @Override
  public void onTabSelected(int tabIndex) {
    if (menuListener != null) {
        menuListener.onItemMenuSelected(this, tabIndex);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Uses the configuration cached by onConfigurationChanged, then rewrites the inherited pixel
      // heights. A zero content height stays zero, so there is still no content area. refreshItems
      // runs last so it sees the new sizes.
      Configuration config = configuration;
      if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
          headerHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), portraitHeaderDip);
          if (contentHeight != 0) {
            contentHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), portraitContentDip);
          }

      } else {
          headerHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), landscapeHeaderDip);
          if (contentHeight != 0) {
            contentHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), landscapeContentDip);
          }
      }

      refreshItems();
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      configuration = newConfig;
  }

}
