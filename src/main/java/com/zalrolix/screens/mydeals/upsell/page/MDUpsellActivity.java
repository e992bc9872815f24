/*
 * Runs the upsell screen for one product type. onCreate reads the product and an optional
 * deep-link product list from the intent, picks a matching upsell fragment and shows it in
 * layout_product. A canvas opened from a deep link with deluxe parameters instead gets a stepped
 * flow: the next button moves from the canvas step through size and depth fragments, each shown
 * with the others hidden, and back walks those steps in reverse. Otherwise back depends on the
 * inherited finishing flag, the product and the cart's upsell items: the press is ignored,
 * confirmed in a dialog, or the upsell is refused. The shared timer is passed to the base class's
 * _gotoNext and _refuseUpsell and cancelled in onDestroy.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.res.R;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.LineWeight;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.BaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeCanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeDepthFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeParam;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeSizeFragment;
import com.zalrolix.screens.mydeals.upsell.product.EaselUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.GroceryUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.MagnetUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.OrnamentUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.ProductUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.TshirtUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.ToteUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellCanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellPosterFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellProductFragment;
import com.zalrolix.screens.mydeals.upsell.product.UpsellProductFragment2;
import com.zalrolix.screens.mydeals.upsell.product.UpsellPuzzleFragment;
import com.zalrolix.screens.mydeals.upsell.product.WallFrameUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.WoodenHeartUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.fragment.PopSocketUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.manager.McPopSocketSkuManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.fragment.PhotoBundleScreen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Overrides the UpsellViewCallback and CleanUpsellListener callbacks, so next, enable, step-jump
 * and rotate-size requests arrive here and are routed to the fragments below.
 */
public class MDUpsellActivity extends MDBaseUpsellActivity implements
    UpsellViewCallback, MyDealsUpsellManager.CleanUpsellListener {

  /**
   * First-step fragment: chosen in onCreate, or created lazily as the deluxe canvas fragment by
   * jumpToMcRibDeluxe. It stays null for ACRYLIC and for any product with no branch in onCreate.
   */
  private UpsellFragment productFragment;
  /**
   * Created on the first visit to the size step and reused afterwards, so returning to the step
   * shows the same instance; onBackPressed reads its visibility to tell which step is on screen.
   */
  private UpsellFragment sizeFragment;
  /**
   * Same lazy, reused pattern as sizeFragment, for the depth step.
   */
  private UpsellFragment depthFragment;
  private Button nextButton;
  /**
   * Passed to the base class on next and refuse; onDestroy cancels it, after which a
   * java.util.Timer accepts no further tasks.
   */
  private Timer timer = new Timer();
  /**
   * Kept across recreation through the "TimeOutTimeStamp" bundle key; it starts at 0 when no saved
   * state holds it.
   */
  private long timeOutTimeStamp = 0;
  /**
   * Stays null unless the intent carries INTENT_PARAM_DEEPLINK_PRODUCTS; only the deluxe canvas
   * path passes it on to getAllSkuInfos.
   */
  private String deeplinkProducts = null;
  /**
   * Null until setRotateSize is called; each deluxe jump method hands the current value to the
   * fragment it is about to show.
   */
  protected com.alnoro.wrenda.commonlibrary.model.SizeF rotateSize;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.d("test mydeal", " product = " + product);
    // Extras are read inside a try, so a failed cast or read is only printed, and product keeps
    // the value it had before, which the log above shows.
    try {
      Serializable serializable = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
      if (serializable != null) {
        product = (ProductType) serializable;
      }
      if (getIntent().hasExtra("INTENT_PARAM_DEEPLINK_PRODUCTS")) {
        deeplinkProducts = getIntent().getStringExtra("INTENT_PARAM_DEEPLINK_PRODUCTS");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Logger.d("test mydeal", " product = " + product);

    setContentView(R.layout.md_activity_upsell);

    setmToolbar(R.id.editor_actionbar);
    findViewById(R.id.layout_product);

    nextButton = (Button) findViewById(R.id.editor_save_button);

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GotoNext();
      }
    });

    // Each branch chooses a fragment and usually hides the toolbar. ACRYLIC assigns no fragment,
    // and an unmatched product leaves productFragment null, so showFragment below returns without
    // showing anything.
    if (product == ProductType.GIFTBOX) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new UpsellProductFragment();
    } else if (product == ProductType.EASEL) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new EaselUpsellFragment();
    } else if (product == ProductType.CANVAS_SHIP) {
      McRibDeluxeParam mcRibDeluxeParam = McRibDeluxeManager.getInstance().getMcRibDeluxeParam();
      // All four conditions must hold; for example, a deep-link canvas whose param has
      // isMcRibDeluxe false gets the plain UpsellCanvasFragment.
      boolean isMcRibMDeluxe =
          UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom())
              && (mcRibDeluxeParam != null)
              && mcRibDeluxeParam.isHasFromDeluxe()
              && mcRibDeluxeParam.isMcRibDeluxe();
      // The deluxe path keeps the toolbar and relabels its save button as next. SKU infos are
      // loaded from the deep-link list before jumpToMcRibDeluxe builds the canvas step from them.
      if (isMcRibMDeluxe) {
        nextButton.setText(R.string.TXT_NEXT);
        getmToolbar().setVisibility(View.VISIBLE);
        McRibDeluxeManager.getInstance().getAllSkuInfos(deeplinkProducts);
        jumpToMcRibDeluxe();
      } else {
        getmToolbar().setVisibility(View.GONE);
        productFragment = new UpsellCanvasFragment();
      }
    } else if (product == ProductType.TSHIRT) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new TshirtUpsellFragment();
    } else if (product == ProductType.PLATE) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new ProductUpsellFragment();
    } else if (product == ProductType.WALLFRAME) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new WallFrameUpsellFragment();
    } else if (product == ProductType.POSTER) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new UpsellPosterFragment();
    } else if (product == ProductType.TOTE) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new ToteUpsellFragment();
    } else if (product == ProductType.ACRYLIC) {
      getmToolbar().setVisibility(View.GONE);
    } else if (product == ProductType.ORNAMENT) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new OrnamentUpsellFragment();
    } else if (product == ProductType.GROCERY) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new GroceryUpsellFragment();
    } else if (product == ProductType.PUZZLE) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new UpsellPuzzleFragment();
    } else if (product == ProductType.MAGNET) {
      // Only in the before-checkout mode is the toolbar shown, with its save button hidden and the
      // personalize title set; in other modes the toolbar is hidden, as for most products.
      if (UpsellMode.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getMdUpsellFrom()) {
        getmToolbar().setVisibility(View.VISIBLE);
        getmToolbar().findViewById(R.id.editor_save_button).setVisibility(View.GONE);
        setTitle(R.id.editor_bar_title,
            AppConfig.getApplication().getString(R.string.TXT_PERSONALIZE_MASK));
      } else {
        getmToolbar().setVisibility(View.GONE);
      }
      productFragment = new MagnetUpsellFragment();
    } else if (product == ProductType.TILE) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new UpsellProductFragment2();
    } else if (product == ProductType.WOODENHEART) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new WoodenHeartUpsellFragment();
    } else if (product == ProductType.PHOTOBUNDLE) {
      getmToolbar().setVisibility(View.GONE);
      productFragment = new PhotoBundleScreen();
    } else if (product == ProductType.POPSOCKET) {
      // Pop socket always shows the toolbar without its save button, with a 16dp start inset. Its
      // SKU infos are initialised before the fragment is created.
      Toolbar mToolbar = getmToolbar();
      mToolbar.setVisibility(View.VISIBLE);
      mToolbar.findViewById(R.id.editor_save_button).setVisibility(View.GONE);
      setTitle(R.id.editor_bar_title,
          AppConfig.getApplication().getString(R.string.TXT_PERSONALIZE_MASK));
      getmToolbar().setContentInsetsRelative(LegacyUtils.dipToPixels(16.0F), 0);
      McPopSocketSkuManager.getInstance().initAllSkuInfos();
      productFragment = new PopSocketUpsellFragment();
    }
    // Photo bundle removes both the up arrow and the home icon from the action bar.
    if (product == ProductType.PHOTOBUNDLE) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
    }
    showFragment(productFragment);

    // The timestamp is restored only when the saved bundle contains the key; otherwise it keeps
    // its initial 0.
    if (savedInstanceState != null) {
      Logger.d("UpsellActivity", "onCreate--->savedInstanceState != null");
      if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
        timeOutTimeStamp = savedInstanceState.getLong("TimeOutTimeStamp");
      }
    }

    // Upsell mode is entered after the first fragment has been scheduled for display.
    MyDealsUpsellManager.getInstance().enterUpsellMode();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    timer.cancel();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one onCreate reads back.
    outState.putLong("TimeOutTimeStamp", timeOutTimeStamp);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The other ids are compared against string resource ids. True is returned for every item, so
    // no item falls through to the default handling.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else if (item.getItemId() == R.string.TXT_FINALIZE_ORDER
        || item.getItemId() == R.string.TXT_CHECKOUT || item.getItemId() == R.string.TXT_SUBMIT) {
      GotoNext();
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    // In the before-checkout mode back always leaves through the navigator and finishes, ahead of
    // every other rule below.
    if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.POST_PCU_BEFORE_CHECKOUT) {
      MyDealsNavigator.myDealsBack(null, null);
      finish();
      return;
    }
    // Deluxe back steps one page up. From size it returns to canvas; from depth it returns to
    // canvas when the flow is depth-only, otherwise to size.
    if (McRibDeluxeManager.getInstance().isDeluxe()) {
      if (sizeFragment != null && sizeFragment.isVisible()) {
        jumpToMcRibDeluxe();
        return;
      }
      if (depthFragment != null && depthFragment.isVisible()) {
        if (McRibDeluxeManager.getInstance().isDeluxeOnlyDepth()) {
          jumpToMcRibDeluxe();
        } else {
          jumpToMcRibDeluxeSize();
        }
        return;
      }
    }

    // finishing comes from the base class and selects which of the two rule sets below applies.
    if (finishing == true) {
      // When split orders are disabled for this product, back is swallowed and the screen stays.
      if (MyDealsUpsellManager.getInstance().isSplitOrderDisabled(product)) {
        return;
      }
      MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
      // productFragment is checked before use, because ACRYLIC and unmatched products have no
      // fragment.
      if (productFragment != null && productFragment.selectedCartItem != null
          && (product == ProductType.TSHIRT || product == ProductType.PILLOW
              || product == ProductType.PLATE || product == ProductType.WALLFRAME
              || product == ProductType.POSTER || product == ProductType.CANVAS_SHIP
              || product == ProductType.EASEL || product == ProductType.ACRYLIC
              || product == ProductType.ORNAMENT || product == ProductType.WOODENHEART
              || product == ProductType.GROCERY || product == ProductType.PUZZLE
              || product == ProductType.BLANKET || product == ProductType.MAGNET
              || product == ProductType.TOTE || product == ProductType.TILE
          )) {
        showCancelDlg();
      } else if (product == ProductType.POPSOCKET) {
        ((PopSocketUpsellFragment) productFragment).doNoThanks();
      } else {
        // Fallback for products without a selected item. For example, BLANKET is listed above but
        // has no fragment, so it lands here: cart upsell items mean a confirmation dialog, none
        // means leaving directly.
        List<MDCart.MDCartItem> cartItemList = new ArrayList<>();
        if (product != null) {
          cartItemList = MDCart.getInstance().getUpsellItems(product);

        }
        if (cartItemList != null && cartItemList.size() != 0) {
          showCancelDlg();
        } else {
          // A canvas upsell opened from a deep link is dropped and refused before going back
          if ("deeplink".equalsIgnoreCase(MyDealsUpsellManager.getInstance().getMdUpsellFrom().getMode()) && ProductType.CANVAS_SHIP == product) {
            // The cart's upsell items are removed before refusing, mirroring the dialog's yes
            // action.
            MDCart.getInstance().removeUpsellItemsPCU(product);
            refuseUpsell();
          }
          super.onBackPressed();
        }
      }
    } else {
      // Unlike the finishing branch, MASK is listed here, and for these products back does nothing
      // whether or not an item is selected.
      if (product == ProductType.TSHIRT || product == ProductType.PILLOW
          || product == ProductType.PLATE || product == ProductType.CANVAS_SHIP
          || product == ProductType.EASEL || product == ProductType.WALLFRAME
          || product == ProductType.POSTER || product == ProductType.ACRYLIC
          || product == ProductType.ORNAMENT || product == ProductType.WOODENHEART
          || product == ProductType.GROCERY || product == ProductType.PUZZLE
          || product == ProductType.MAGNET || product == ProductType.BLANKET
          || product == ProductType.MASK || product == ProductType.TOTE || product == ProductType.TILE) {
        // Do nothing, back is ignored for these products
      } else if (product == ProductType.POPSOCKET) {
        ((PopSocketUpsellFragment) productFragment).doNoThanks();
      } else {
        // Every other product, including ACRYLIC's absence from this list, asks for confirmation.
        showCancelDlg();
      }
    }
  }

  @Override
  public void refuseUpsell() {
    // Refusal logic lives in the base class; the shared timer is passed along.
    this._refuseUpsell(timer);
  }

  /**
   * A null fragment is ignored. An already added fragment is shown; otherwise it replaces the
   * container content. If commit throws IllegalStateException, commitAllowingStateLoss is tried
   * instead.
   */
  private void showFragment(Fragment frag) {
    if (frag == null) {
      return;
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (frag.isAdded()) {
      transaction.show(frag);
    } else {
      transaction.replace(R.id.layout_product, frag);
    }
    try {
      transaction.commit();
    } catch (IllegalStateException e) {
      transaction.commitAllowingStateLoss();
    }
  }

  @Override
  public void GotoNext() {
    // For the InkCards and FPCards apps, a preview bitmap is taken from the fragment's pager view
    // and stored in the cart before the base next logic runs. This needs productFragment with a
    // created view that holds R.id.pager.
    if (AppConfig.getAppName() == AppName.InkCards
        || AppConfig.getAppName() == AppName.FPCards) {// 贺卡类
      View main = productFragment.getView().findViewById(R.id.pager);
      Bitmap bitmap = productFragment.getPreviewBitmap(main);
      MDCart.getInstance().setPreviewBitmap(bitmap);
    }
    this._gotoNext(this.timer);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only productFragment receives forwarded results; the size and depth fragments do not.
    if (productFragment != null) {
      productFragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void showCancelDlg() {
    try {
      // Yes removes this product's upsell items, when a product is set, and refuses the upsell; no
      // only dismisses. Any exception while building or showing the dialog is printed and leaves
      // the screen as it was.
      AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.TXT_ARE_YOU_SURE)
          .setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
          .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
              if (product != null) {
                MDCart.getInstance().removeUpsellItemsPCU(product);
              }

              refuseUpsell();

            }
          }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          }).create();
      MDUpsellActivity activity = MDUpsellActivity.this;
      // Tinting waits for the show event because AlertDialog creates its buttons only when shown;
      // getButton returns null before that.
      alertDialog.setOnShowListener(dialog -> activity.tintDialogButtons(alertDialog, dialog));
      alertDialog.show();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void tintDialogButtons(AlertDialog alertDialog, DialogInterface dialog) {
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
        this.getResources().getColor(R.color.colorPrimary));
    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
        this.getResources().getColor(R.color.colorPrimary));
  }

  @Override
  public void checkoutEnable(boolean enabled) {
    // Enabled uses opaque white text; disabled uses the grey radio_button_disable_color. Nothing
    // happens while nextButton is null.
    if (nextButton != null) {
      if (enabled) {
        nextButton.setEnabled(true);
        nextButton.setTextColor(0xFFFFFFFF);
      } else {
        nextButton.setEnabled(false);
        nextButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
      }
    }
  }

  private void showFragmentHidingOthers(Fragment frag) {
    if (frag == null) {
      return;
    }
    FragmentManager fm = getSupportFragmentManager();
    // Pending transactions run first so getFragments includes fragments that earlier steps just
    // added.
    fm.executePendingTransactions();
    FragmentTransaction transaction = fm.beginTransaction();
    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in,
        R.anim.fade_out);
    try {
      if (fm.getFragments() != null) {
        // Every fragment, including the target, is hidden, and the target is then shown or added.
        // Using add rather than replace keeps earlier steps alive, so back can show them again
        // with their state.
        for (final Fragment f : fm.getFragments()) {
          if (f != null) {
            transaction.hide(f);
          }
        }
      }

      if (frag.isAdded()) {
        transaction.show(frag);
      } else {
        transaction.add(R.id.layout_product, frag);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // If building the hide/show transaction throws, the target replaces the container instead.
      transaction.replace(R.id.layout_product, frag);
    }
    try {
      // Commit allows state loss, so switching steps after state is saved does not throw; any
      // IllegalStateException is only printed.
      transaction.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void jumpToMcRibDeluxe() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Only CANVAS_SHIP sets a title, creates the canvas fragment and rewires the next button;
    // other products go straight to the cast and display below.
    switch (product) {
      case CANVAS_SHIP:
        setTitle(R.id.editor_bar_title, R.string.TXT_CREATE_CANVAS);
        if (productFragment == null) {
          productFragment = new McRibDeluxeCanvasFragment();
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Routing after the canvas step: with one SKU the canvas fragment finishes by itself,
            // depth-only flows skip to depth, and all other flows go to size.
            if (McRibDeluxeManager.getInstance().isDeluxeOnly1SKU()) {
              McRibDeluxeCanvasFragment deluxeCanvasFragment =
                  (McRibDeluxeCanvasFragment) productFragment;
              deluxeCanvasFragment.gotoNext();
            } else if (McRibDeluxeManager.getInstance().isDeluxeOnlyDepth()) {
              jumpToMcRibDeluxeDepth();
            } else {
              jumpToMcRibDeluxeSize();
            }
          }
        });
        break;
      default:
        break;
    }
    // The rotate size is applied again each time the step is shown, so it carries the latest value
    // from setRotateSize.
    BaseUpsellFragment upsellFragment = (BaseUpsellFragment) productFragment;
    upsellFragment.setRotateSize(rotateSize);
    showFragmentHidingOthers(productFragment);
  }

  @Override
  public void jumpToMcRibDeluxeSize() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    switch (product) {
      case CANVAS_SHIP:
        boolean isDeeplinkUpsell =
            UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom());
        setTitle(R.id.editor_bar_title, R.string.TXT_CANVAS_SIZE);
        if (sizeFragment == null) {
          // Size items are built for LineWeight.THIN on the first visit only; later visits reuse
          // this list.
          sizeFragment =
              McRibDeluxeSizeFragment.newInstance(McRibDeluxeManager.getInstance()
                  .convertSkuInfoToSizeItems(LineWeight.THIN));
        }
        // The next listener is replaced on every jump, so the button always acts for the step now
        // on screen.
        nextButton.setOnClickListener(v -> onSizeNextClick(v));
        break;
      default:
        break;
    }

    BaseUpsellFragment upsellFragment = (BaseUpsellFragment) sizeFragment;
    upsellFragment.setRotateSize(rotateSize);
    showFragmentHidingOthers(sizeFragment);
  }

  private void onSizeNextClick(View v) {
    // In a size-only flow the size step is the last one and finishes through the fragment;
    // otherwise depth follows.
    if (McRibDeluxeManager.getInstance().isDeluxeOnlySize()) {

      // This local variable shadows the field with the same name.
      McRibDeluxeSizeFragment sizeFragment = (McRibDeluxeSizeFragment) this.sizeFragment;
      sizeFragment.gotoNext();
    } else {
      jumpToMcRibDeluxeDepth();
    }
  }

  @Override
  public void jumpToMcRibDeluxeDepth() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    switch (product) {
      case CANVAS_SHIP:
        setTitle(R.id.editor_bar_title, R.string.TXT_CANVAS_DEPTH);
        if (depthFragment == null) {
          depthFragment =
              McRibDeluxeDepthFragment.newInstance(McRibDeluxeManager.getInstance()
                  .convertSkuInfoToDepthItems());
        }
        // Depth is always the final step, so next always hands off to the depth fragment's
        // gotoNext.
        nextButton.setOnClickListener(v -> onDepthNextClick(v));
        break;
      default:
        break;
    }

    BaseUpsellFragment upsellFragment = (BaseUpsellFragment) depthFragment;
    upsellFragment.setRotateSize(rotateSize);
    showFragmentHidingOthers(depthFragment);
  }

  private void onDepthNextClick(View v) {
    // The cast assumes depthFragment was created by jumpToMcRibDeluxeDepth, the only place that
    // sets this listener.
    McRibDeluxeDepthFragment depthFragment = (McRibDeluxeDepthFragment) this.depthFragment;
    depthFragment.gotoNext();
  }

  @Override
  public void setRotateSize(SizeF rotateSize) {
    // Stored only; the new value reaches a fragment the next time one of the jump methods shows
    // it.
    this.rotateSize = rotateSize;
  }

  @Override
  public void cleanSelectedUpsellItem() {
  }
}
