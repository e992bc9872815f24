/*
 * Drives the step after an upsell product screen. onCreate takes the product, a from-MyDeals flag
 * and an optional refuse listener from the launching intent, and subclasses then call _gotoNext,
 * _refuseUpsell or paymentForMyDeals. _gotoNext and paymentForMyDeals work on the product's upsell
 * items in the shared MDCart singleton: they collect the items to check, reset any whose photo
 * upload is unfinished, rebuild the cart and the UploadManager2 queue, and open either the upsell
 * shopping cart or MDUploadingProgressActivity. State is shared through singletons (MDCart,
 * MyDealsUpsellManager, MyDealsHelper, UploadManager2) and through fields inherited from
 * MDBasePaymentActivity.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrolix.MyDealsHelper;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;
import com.zalrolix.screens.upload.UploadManager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Subclasses supply the screen; the inherited fields product, finishing, response and paying are
 * read and written here.
 */
public abstract class MDBaseUpsellActivity extends MDBasePaymentActivity {
	/**
	 * Set only from the INTENT_PARAM_MC_LISTENER extra in onCreate and called only from the
	 * deeplink branch of _refuseUpsell; it stays null when that extra is absent.
	 */
	private UpsellRefuseListener mcListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始当前upsellProduct
		product = MyDealsUpsellManager.getInstance().getProduct();
		// The manager's product is the default, and a non-null INTENT_PARAM_PRODUCT extra
		// overrides it; finishing is false when INTENT_PARAM_FROM_MYDEALS is absent.
		try {
			finishing = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
			if (getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT") != null) {
				product = (ProductType) getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
			}
			if (getIntent().getSerializableExtra("INTENT_PARAM_MC_LISTENER") !=null){
				mcListener = (UpsellRefuseListener) getIntent().getSerializableExtra("INTENT_PARAM_MC_LISTENER");
			}
		} catch (Exception e) {
			// Any exception here, such as a failed cast of an extra, is only printed, so fields
			// set before the failing line keep their new values and the rest keep their earlier
			// ones.
			e.printStackTrace();
		}
	}

	/**
	 * Adds nothing to the saved state; after recreation onCreate reads the same intent extras
	 * again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 添加到购物车
	 */
	public final void gotoUpsellShoppingCartPage() {
		// Final, so every path in this class and its subclasses reaches the cart through this one
		// navigator call.
		MyDealsNavigator.myDealsCheckOut(false);
	}

	/**
	 * 跳转到下一步
	 */
	public void _gotoNext(Timer Timer) {
		// With finishing set, control passes to paymentForMyDeals; otherwise GIFTBOX, or an upsell
		// quantity total of zero, leaves the method without navigating.
		if (!finishing) {
			if (product != ProductType.GIFTBOX) {
				if (getUpsellItemCount() > 0) {
					// jump records whether one of the product branches below matched and collected
					// items.
					boolean jump = false;
					ArrayList<MDCartItem> autoSelectedTshirtArray = new ArrayList<>();
					// Most products contribute only their first upsell item; MAGNET, BLANKET,
					// TILE, WOODENHEART, PHOTOBUNDLE, POPSOCKET and DYNAMIC contribute every
					// upsell item of their type.
					if (product == ProductType.TSHIRT && MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).get(0));
						jump = true;
					} else if (product == ProductType.PILLOW && MDCart.getInstance().getUpsellItems(ProductType.PILLOW).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PILLOW).get(0));
						jump = true;
					} else if (product == ProductType.PLATE && MDCart.getInstance().getUpsellItems(ProductType.PLATE).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PLATE).get(0));
						jump = true;
					} else if (product == ProductType.WALLFRAME && MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME).get(0));
						jump = true;
					} else if (product == ProductType.POSTER && MDCart.getInstance().getUpsellItems(ProductType.POSTER).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.POSTER).get(0));
						jump = true;
					} else if (product == ProductType.TOTE && MDCart.getInstance().getUpsellItems(ProductType.TOTE).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.TOTE).get(0));
						jump = true;
					} else if (product == ProductType.EASEL && MDCart.getInstance().getUpsellItems(ProductType.EASEL).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.EASEL).get(0));
						jump = true;
					} else if (product == ProductType.CANVAS_SHIP && MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP).get(0));
						jump = true;
					} else if (product == ProductType.MUG && MDCart.getInstance().getUpsellItems(ProductType.MUG).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.MUG).get(0));
						jump = true;
					} else if (product == ProductType.ACRYLIC && MDCart.getInstance().getUpsellItems(ProductType.ACRYLIC).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.ACRYLIC).get(0));
						jump = true;
					} else if (product == ProductType.ORNAMENT && MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT).get(0));
						jump = true;
					} else if (product == ProductType.JOURNAL && MDCart.getInstance().getUpsellItems(ProductType.JOURNAL).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.JOURNAL).get(0));
						jump = true;
					} else if (product == ProductType.GROCERY && MDCart.getInstance().getUpsellItems(ProductType.GROCERY).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.GROCERY).get(0));
						jump = true;
					} else if (product == ProductType.PUZZLE && MDCart.getInstance().getUpsellItems(ProductType.PUZZLE).size() > 0) {
						autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PUZZLE).get(0));
						jump = true;
					} else if (product == ProductType.MAGNET && MDCart.getInstance().getUpsellItems(ProductType.MAGNET).size() > 0) {
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.MAGNET));
						jump = true;
					} else if (product == ProductType.BLANKET && MDCart.getInstance().getUpsellItems(ProductType.BLANKET).size() > 0) {
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.BLANKET));
						jump = true;
					} else if (product == ProductType.TILE && MDCart.getInstance().getUpsellItems(ProductType.TILE).size() > 0) {
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.TILE));
						jump = true;
					} else if (product == ProductType.WOODENHEART && MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART).size() > 0) {
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART));
						jump = true;
					} else if (product == ProductType.PHOTOBUNDLE && MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).size() > 0) {
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE));
						jump = true;
					} else if (product == ProductType.POPSOCKET && MDCart.getInstance().getUpsellItems(ProductType.POPSOCKET).size() > 0) {
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.POPSOCKET));
						jump = true;
					} else if (product == ProductType.DYNAMIC &&
							TextUtils.equals(
									DynamicProductConfig.getInstance().getConfigPCUKey(),
									MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getConfiguration()) &&
									MDCart.getInstance().getUpsellItems(ProductType.DYNAMIC).size() > 0) {
						// DYNAMIC matches only when the configured PCU key equals the
						// configuration of the first SKU in the manager's product info, compared
						// with TextUtils.equals so two nulls count as equal.
						autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.DYNAMIC));
						jump = true;
					}
					// With no matching branch, for example a TSHIRT product but no TSHIRT upsell
					// items in the cart, the user goes straight to the cart page.
					if (jump) {

						ArrayList<MDCart.MDCartItem> notUploadItem = new ArrayList<>();
						// Example: MAGNET with three items where only the second photo has
						// finished uploading gives two entries in notUploadItem, while all three
						// stay in autoSelectedTshirtArray.
						for (int i = 0; i < autoSelectedTshirtArray.size(); i++) {
							if (!autoSelectedTshirtArray.get(i).getSelectedPhoto().isUploadCompleted(autoSelectedTshirtArray.get(i))) {
								notUploadItem.add(autoSelectedTshirtArray.get(i));
							}
						}

						// The cart is rebuilt only when some upload is unfinished: each unfinished
						// photo's status is reset first, then the cart is filtered and the upload
						// controller reset, and every selected item, finished or not, is added
						// back and queued by item ID. The addTask calls come after reset(), so
						// nothing reset() does undoes them.
						if (!notUploadItem.isEmpty()) {
							for (MDCart.MDCartItem item : notUploadItem) {
								item.getSelectedPhoto().ResetStatus();
							}
							MDCart.getInstance().filterJustForUpsellItems();
							UploadManager2.sharedController().reset();
							for (MDCart.MDCartItem item : autoSelectedTshirtArray) {
								MDCart.getInstance().addItem(item);
								UploadManager2.sharedController().addTask(item.getItemID());
							}
							// In the POST_PCU_BEFORE_CHECKOUT mode the rebuilt cart opens the cart
							// page directly; every other mode shows MDUploadingProgressActivity
							// with a fade-in.
							if (MyDealsHelper.getInstance().getUpsellFrom() == UpsellMode.POST_PCU_BEFORE_CHECKOUT) {
								gotoUpsellShoppingCartPage();
							} else {
								// The extras go nested in a bundle under jumpParam rather than as
								// top-level intent extras; orderInfo is the inherited response as
								// a string, or empty when response is null.
								Bundle bundle = new Bundle();
								bundle.putSerializable("orderInfo", response == null ? ("") : response.toString());
								bundle.putSerializable("ShippingMethod", MDCart.getInstance().getShippingMethod());
								bundle.putSerializable("INTENT_PARAM_FROM_MYDEALS", finishing);
								bundle.putSerializable("INTENT_PARAM_PRODUCT", product);
								Intent i = new Intent();
								i.putExtra("jumpParam", bundle);
								i.setClass(MDBaseUpsellActivity.this, MDUploadingProgressActivity.class);
								startActivity(i);
								overridePendingTransition(AppResources.AnimResources.fade_in, AppResources.AnimResources.no_animation);
							}
						} else {
							// All selected uploads are complete, so the cart and upload queue are
							// left untouched.
							gotoUpsellShoppingCartPage();
						}


					} else {
						gotoUpsellShoppingCartPage();
					}

				}
			}
		} else {
			paymentForMyDeals();
		}
	}

	/**
	 * Handles the no-thanks action. The timer is cancelled first so none of its pending tasks run
	 * after the user declines; a null timer is allowed.
	 */
	public void _refuseUpsell(Timer timer) {
		if(timer!=null){
			timer.cancel();
		}

            // Branches on the mode string of the manager's upsell source; any mode other than
            // deeplink, drawer or normal only cancels the timer.
            switch (MyDealsUpsellManager.getInstance().getMdUpsellFrom().getMode()) {
                case "deeplink":
                    // deeplink notifies the listener when one came with the intent, then leaves
                    // upsell mode, clears both add-another flags of DynamicItemManager and closes
                    // this screen.
                    if(mcListener!=null){
                        mcListener.onMcRefuseUpsell();
                    }
                    MyDealsUpsellManager.getInstance().leaveUpsellMode();
                    DynamicItemManager.getInstance().setShopCartAddAnother(false);
                    DynamicItemManager.getInstance().setAddAnother(false);
                    finish();
                    break;
                case "drawer":
                case "normal":
                    // Here the whole mode object is compared rather than its string;
                    // POST_PCU_BEFORE_CHECKOUT takes the no-thanks route and skips
                    // cleanInstanceState.
                    if (MyDealsUpsellManager.getInstance().getMdUpsellFrom()== UpsellMode.POST_PCU_BEFORE_CHECKOUT) {
                        MyDealsNavigator.myDealsNoThanks(MDBaseUpsellActivity.this);
                    } else {
                        // Reached from MyDeals, the banner is hidden and the screen closes.
                        // Otherwise MyDeals opens when it is enabled and set to show after a PCU
                        // no-thanks, and in every other case the navigator goes back to the PCU
                        // entry point.
                        if (finishing) {
                            MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
                            MDBaseUpsellActivity.this.finish();
                        } else {
                            if(MyDealsUpsellManager.getInstance().isMyDealsEnable() && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                                gotoMyDealsPage();
                            } else {
                                MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.PCU, null);
                            }
                        }
                        // Runs after either navigation above, so the manager's state is cleared
                        // once this screen has started leaving.
                        MyDealsUpsellManager.getInstance().cleanInstanceState();
                    }
                    break;
                default:
                    break;
            }

	}







	/**
	 * Sums frame upsell quantities, not items: over the product's upsell items, or all upsell
	 * items when product is null, it adds getFrameUpsellQuantity for each entry of each item's
	 * frame list. Example: items with frames A=2, B=1 and C=3 give 6; an item with an empty frame
	 * list adds 0.
	 */
	protected final int getUpsellItemCount() {
		List<MDCartItem> upsellItems;

		if (product == null) {
			upsellItems = MDCart.getInstance().getUpsellItems();
		} else {
			upsellItems = MDCart.getInstance().getUpsellItems(product);
		}

		int itemUpsellCount = 0;
		for (int i = 0; i < upsellItems.size(); i++) {
			MDCartItem item = upsellItems.get(i);

			List<String> frameUpsellList = item.getFrameUpsellList();
			for (int j = 0; j < frameUpsellList.size(); j++) {
				itemUpsellCount += item.getFrameUpsellQuantity(frameUpsellList.get(j));
			}
		}
		return itemUpsellCount;
	}

	public final void paymentForMyDeals() {
		// With splitting disabled for the product, only the paying flag leads anywhere: MyDeals
		// when enabled, the no-thanks route otherwise. isPayAgain() alone, or neither flag,
		// returns without navigating.
		if (MyDealsUpsellManager.getInstance().isSplitOrderDisabled(product)) {
			//首单不允许拆分
			if (MyDealsUpsellManager.getInstance().isPayAgain() || paying) {
				if (paying) {
					if(MyDealsUpsellManager.getInstance().isMyDealsEnable()){
						gotoMyDealsPage(false);
					} else {
						MyDealsNavigator.myDealsNoThanks(this);
					}
				}

			}
		} else {
			// Same collection as in _gotoNext with a different product set: WOODENHEART and
			// PHOTOBUNDLE take only the first item here, MASK takes all items, and GIFTBOX and
			// unlisted types fall to the final else.
			ArrayList<MDCartItem> autoSelectedTshirtArray = new ArrayList<>();
			if (product == ProductType.TSHIRT && MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.TSHIRT).get(0));
			} else if (product == ProductType.PILLOW && MDCart.getInstance().getUpsellItems(ProductType.PILLOW).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PILLOW).get(0));
			} else if (product == ProductType.PLATE && MDCart.getInstance().getUpsellItems(ProductType.PLATE).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PLATE).get(0));
			} else if (product == ProductType.WALLFRAME && MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.WALLFRAME).get(0));
			} else if (product == ProductType.POSTER && MDCart.getInstance().getUpsellItems(ProductType.POSTER).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.POSTER).get(0));
			} else if (product == ProductType.TOTE && MDCart.getInstance().getUpsellItems(ProductType.TOTE).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.TOTE).get(0));
			} else if (product == ProductType.EASEL && MDCart.getInstance().getUpsellItems(ProductType.EASEL).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.EASEL).get(0));
			} else if (product == ProductType.CANVAS_SHIP && MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.CANVAS_SHIP).get(0));
			} else if (product == ProductType.MUG && MDCart.getInstance().getUpsellItems(ProductType.MUG).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.MUG).get(0));
			} else if (product == ProductType.ACRYLIC && MDCart.getInstance().getUpsellItems(ProductType.ACRYLIC).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.ACRYLIC).get(0));
			} else if (product == ProductType.ORNAMENT && MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.ORNAMENT).get(0));
			} else if (product == ProductType.WOODENHEART && MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART).get(0));
			} else if (product == ProductType.PHOTOBUNDLE && MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).get(0));
			} else if (product == ProductType.JOURNAL && MDCart.getInstance().getUpsellItems(ProductType.JOURNAL).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.JOURNAL).get(0));
			} else if (product == ProductType.GROCERY && MDCart.getInstance().getUpsellItems(ProductType.GROCERY).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.GROCERY).get(0));
			} else if (product == ProductType.PUZZLE && MDCart.getInstance().getUpsellItems(ProductType.PUZZLE).size() > 0) {
				autoSelectedTshirtArray.add(MDCart.getInstance().getUpsellItems(ProductType.PUZZLE).get(0));
			} else if (product == ProductType.MAGNET && MDCart.getInstance().getUpsellItems(ProductType.MAGNET).size() > 0) {
				autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.MAGNET));
			} else if (product == ProductType.BLANKET && MDCart.getInstance().getUpsellItems(ProductType.BLANKET).size() > 0) {
				autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.BLANKET));
			} else if (product == ProductType.MASK && MDCart.getInstance().getUpsellItems(ProductType.MASK).size() > 0) {
				autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.MASK));
			} else if (product == ProductType.POPSOCKET && MDCart.getInstance().getUpsellItems(ProductType.POPSOCKET).size() > 0) {
				autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.POPSOCKET));
			} else if (product == ProductType.DYNAMIC &&
					TextUtils.equals(
							DynamicProductConfig.getInstance().getConfigPCUKey(),
							MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getConfiguration()) &&
					MDCart.getInstance().getUpsellItems(ProductType.DYNAMIC).size() > 0) {
				autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.DYNAMIC));
			} else if (product == ProductType.TILE && MDCart.getInstance().getUpsellItems(ProductType.TILE).size() > 0) {
				autoSelectedTshirtArray.addAll(MDCart.getInstance().getUpsellItems(ProductType.TILE));
			} else {
				// No match: the cart is filtered and, for the three order types listed, the cart
				// page opens; any other order type returns without navigating.
				MDCart.getInstance().filterJustForUpsellItems();
				switch (MyDealsUpsellManager.getInstance().getUpsellOrderType()) {
					case NEW_ORDER:
					case SPLIT_FIRST_ORDER:
					case NORMAL_ORDER:
						gotoUpsellShoppingCartPage();
						break;
				}
				return;
			}

			// Items whose photo upload is unfinished are collected; the rebuild below follows the
			// same order of steps as in _gotoNext.
			ArrayList<MDCart.MDCartItem> zeroByteItem = new ArrayList<>();
			for (int i=0; i<autoSelectedTshirtArray.size(); i++) {
				if (!autoSelectedTshirtArray.get(i).getSelectedPhoto().isUploadCompleted(autoSelectedTshirtArray.get(i))) {
					zeroByteItem.add(autoSelectedTshirtArray.get(i));
				}
			}

			if (!zeroByteItem.isEmpty()) {
				for (MDCart.MDCartItem item : zeroByteItem) {
					item.getSelectedPhoto().ResetStatus();
				}
				MDCart.getInstance().filterJustForUpsellItems();
				UploadManager2.sharedController().reset();
				//删除0b，再添加
				for (MDCart.MDCartItem item : autoSelectedTshirtArray) {
					MDCart.getInstance().addItem(item);
					UploadManager2.sharedController().addTask(item.getItemID());
				}

				Bundle bundle = new Bundle();
				bundle.putSerializable("orderInfo", response==null?"":response.toString());
				bundle.putSerializable("ShippingMethod", MDCart.getInstance().getShippingMethod());
				bundle.putSerializable("INTENT_PARAM_FROM_MYDEALS", finishing);
				bundle.putSerializable("INTENT_PARAM_PRODUCT", product);
				// No POST_PCU_BEFORE_CHECKOUT check applies here; the upload screen opens only for
				// NEW_ORDER, SPLIT_FIRST_ORDER and NORMAL_ORDER, and other order types leave the
				// rebuilt cart without navigating.
				switch (MyDealsUpsellManager.getInstance().getUpsellOrderType()) {
					case NEW_ORDER:
					case SPLIT_FIRST_ORDER:
					case NORMAL_ORDER:
						Intent i = new Intent();
						i.putExtra("jumpParam", bundle);
						i.setClass(MDBaseUpsellActivity.this, MDUploadingProgressActivity.class);
						startActivity(i);
						overridePendingTransition(AppResources.AnimResources.fade_in, AppResources.AnimResources.no_animation);
						break;
				}
			} else {
				// All uploads are complete, so the cart is not rebuilt, and the cart page opens
				// only for the same three order types.
				switch (MyDealsUpsellManager.getInstance().getUpsellOrderType()) {
					case NEW_ORDER:
					case SPLIT_FIRST_ORDER:
					case NORMAL_ORDER:
						gotoUpsellShoppingCartPage();
						break;
				}
			}
		}
	}

	/**
	 * Only delegates; nothing held by this class, such as mcListener, is released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
