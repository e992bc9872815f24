/*
 * Runs an abstract cart screen for holiday card and ink stamp orders: it shows the cart rows, the
 * price summary, shipping upgrade switches and upsell rows, and sends the user on to payment. On
 * start, updateOrder copies the shipping level from the MDHolidayCardCart singleton into the
 * switches and calls forceUpdatePrice. That call runs hold(true) and asks the base class for a
 * server price calculation. When the result comes back, afterQueryOrderInfo runs hold(false),
 * picks the shipping entities, and calls update, which fills rows, totals, upsells, the gift card
 * line and the overlay dialog, then showBottomCtrls. The shippingLevel field, the three shipping
 * entities and the two view maps are the state shared across these calls. Subclasses supply the
 * promo dialog, address, edit and payment steps.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.resources.databinding.HolidayCardCartBinding;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayItem;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayOrderItem;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;
import com.zalrolix.screens.mydeals.upsell.base.holiday.RAHolidayOrderItem;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardOrderInfo;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.InkStampTemplateCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.views.PromoWebDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * orderInfo, needsRetry, upsellItems and askForServerCalc are not declared here and come from
 * HolidayCartBase. This class only reacts to a query's result and never builds the order data
 * itself.
 */
public abstract class MDHolidayCardCartFragment extends HolidayCartBase {
	/**
	 * Shows the caption of the currently chosen shipping level, passed through withColon, so it
	 * reads as a label such as "Standard:".
	 */
	protected TextView shippingMethodText;
	
	protected ViewGroup promoCodeContainer;
	/**
	 * Looked up in onCreateView and hidden there at once.
	 */
	protected TextView promoCodeText;
	
	//for upsell items
	protected LinearLayout upsellLayout;
	
	/**
	 * nameText and addressText are filled only by updateSelectedShippingToInfo, from the address
	 * the subclass returns.
	 */
	protected TextView nameText;
	protected TextView addressText;
	
	/**
	 * Swapped with noProductsText: one of the two is visible, depending on whether hasCartItems
	 * finds a priced item.
	 */
	protected LinearLayout cartTopLayout;
	private LinearLayout arriveLayout;
	/**
	 * Hidden at creation. update only shows it for the US, and only when the sales tax is not
	 * exactly zero.
	 */
	private LinearLayout taxLayout;
	private TextView taxText;

	/**
	 * The upgrade rows and their dividers are shown or hidden by showBottomCtrls, according to
	 * which shipping entities the last response offered.
	 */
	protected ViewGroup upgradeShippingContainer;
	protected View upgradeShippingTopDivider;
	protected ViewGroup overnightContainer;
	protected View upgradeShippingDivider;
	protected View selectMatteDivider;
	
	/**
	 * At most one of the two switches is checked. Expedited is level 2 and overnight is level 3,
	 * and with both unchecked the level is standard.
	 */
	protected SwitchCompat shippingUpgradeSwitch;
	protected SwitchCompat overnightSwitch;
	
	/**
	 * Shown with the empty-cart text in place of cartTopLayout when the cart has no priced item.
	 */
	protected TextView noProductsText;
	protected ImageView editImage;
	protected Button continueButton;
	/**
	 * Stays null until onCreateOptionsMenu builds it, which it never does for an empty cart, so
	 * every use checks for null.
	 */
	protected MenuItem navigateNextItem;
	/**
	 * Maps an upsell item key to its inflated row. update drops the entries whose item is no
	 * longer shown and removes their views from upsellLayout.
	 */
	private HashMap<String, LinearLayout> upsellViews = new HashMap<>();

	private Typeface typeface = null;
	/**
	 * Maps a row key, which is the item caption, to its inflated cart row. An existing row is
	 * refilled instead of inflating a duplicate. clearItemViews empties the map together with the
	 * layout.
	 */
	private HashMap<String, LinearLayout> itemLayouts = new HashMap<>();
	// 1 = standard, 2 = expedited, 3 = overnight
	private int shippingLevel = 1;
    /**
     * The three entities come from the shipping method list in the last successful response,
     * chosen by service level. Expedited and overnight are reset on every response, while standard
     * keeps its last value.
     */
    private MDHolidayCardOrderInfo.ShippingMethodEntity standardShippingEntity = null;
    private MDHolidayCardOrderInfo.ShippingMethodEntity expeditedShippingEntity = null;
    private MDHolidayCardOrderInfo.ShippingMethodEntity overnightShippingEntity = null;

	/**
	 * Set in onCreateView. hideTitleImage reads the header image through it.
	 */
	private HolidayCardCartBinding binding = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment. Here it
	 * only posts and cancels the delayed long-press runnable.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Adds the hidden promo gesture only when the host is an MDActivity whose toolbar holds the
	 * subtitle view. In any other host, showPromoCodeDialog is never reached from here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity()!=null && getActivity() instanceof MDActivity)
		{
			MDActivity actv=(MDActivity)getActivity();
			Toolbar tb=actv.getmToolbar();
			if(tb!=null)
			{
				TextView subtitle = tb.findViewById(AppResources.Id.home_subtitle);
				if(subtitle!=null)
				{
					// A 5 second hold on the toolbar subtitle opens the promo code dialog.
					setLongClickDelayed(handler, subtitle, 5000, new View.OnLongClickListener(){

						@Override
						public boolean onLongClick(View v) {
							showPromoCodeDialog();
							return false;
						}});
				}
			}
		}

	}


	/**
	 * Replaces any touch listener already set on target. delay is in milliseconds, and the caller
	 * passes 5000. The handler's thread is the one that runs the listener.
	 */
	private void setLongClickDelayed(final Handler handler, final View target, final long delay, final OnLongClickListener listener){
		  // This touch listener returns true, so it consumes every event and the view's own click
		  // and long-click handling never run. The listener only fires after the finger stays
		  // down, within slop, for the full delay.
		  target.setOnTouchListener(new View.OnTouchListener() {
		    // One runnable per touch listener, so removeCallbacks on this exact object cancels the
		    // pending press without touching anything else the handler may hold.
		    private Runnable action = new Runnable(){
		    	@Override
		    	public void run() {
		    		invokeLongClick(listener, target);
		    	}
		    };
		    private int slop = 50;//mainly used for eliminating small shakes while touching
		    private int downX, downY;
	
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	// Coordinates are relative to the view and truncated to whole pixels before they
		    	// are compared against the slop.
		    	int x=(int) event.getX();
		    	int y=(int) event.getY();
		    	
		      switch(event.getAction()){
		      case MotionEvent.ACTION_MOVE:
		    	   // Moving more than 50 px from the down point in either axis cancels the pending
		    	   // long press.
		    	   if(Math.abs(downX-x)>slop || Math.abs(downY-y)>slop)
		    		   	handler.removeCallbacks(action);
		    	  break;
		      case MotionEvent.ACTION_DOWN:
		        // cancel an old action
		        handler.removeCallbacks(action);
		        downX=x;
		        downY=y;
		        // postpone event by explicit delay
		        handler.postDelayed(action, delay);	//this will invoke action after 'delay' milliseconds
		        break;
		      case MotionEvent.ACTION_UP:
		        // cancel action for up events
		        handler.removeCallbacks(action);
		        break;
		      }
		      return true;
		    }
		    
		    /** 
		     * Call OnLongClickListener.onLongClick method
		     */
		    private void invokeLongClick(OnLongClickListener listener, View target){
		      // A null listener makes the delayed run do nothing.
		      if(listener != null){
		        listener.onLongClick(target);
		      }
		    }	
		  });
	}

	/**
	 * Reached only through the five-second hold on the toolbar subtitle set up in
	 * onActivityCreated.
	 */
	public abstract void showPromoCodeDialog();
	/**
	 * The lookups below need the inflated root, and the listeners capture fields assigned in the
	 * same pass. A listener that fires later therefore sees every field that was found before any
	 * exception.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// On any failure while binding views, the exception is printed and null is returned, so
		// the fragment shows no view.
		try {
			binding = HolidayCardCartBinding.inflate(inflater, container, false);
	        View rootView = binding.getRoot();
			// Resetting the flag means a freshly created view never starts in retry mode. Only a
			// failed network check in continueOperation sets it again.
			needsRetry = false;

			// Without this the fragment's onCreateOptionsMenu would never run, and the
			// navigate-next item would not exist.
			setHasOptionsMenu(true);

			continueButton=(Button)rootView.findViewById(AppResources.Id.btnContinue);
			continueButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					continueOperation();
				}
			});

			// Both are looked up by id, so a layout without them leaves the fields null. Only
			// promoCodeText is guarded.
			promoCodeContainer = (ViewGroup) rootView.findViewById(AppResources.Id.container_promo_code);
			promoCodeText = (TextView) rootView.findViewById(AppResources.Id.text_promo_code);
			if (promoCodeText != null)
				promoCodeText.setVisibility(View.GONE);

			hideTitleImage(rootView);

			shippingMethodText = (TextView)rootView.findViewById(AppResources.Id.lblshippinghandle);

			shippingUpgradeSwitch = (SwitchCompat) rootView.findViewById(AppResources.Id.chkUpgradeShipping);
			shippingUpgradeSwitch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The switch stays disabled until the price query finishes and hold(false)
					// re-enables it, which blocks double taps while the price is recalculated.
					shippingUpgradeSwitch.setEnabled(false);
					// CompoundButton toggles itself before it calls the click listener, so
					// isChecked already holds the new state: checked means expedited was just
					// chosen.
					if (shippingUpgradeSwitch.isChecked())
					{
						MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);
						if (expeditedShippingEntity != null)
						{
							shippingMethodText.setText(withColon(expeditedShippingEntity.getCaption()));
							setViewText(AppResources.Id.payment_txtUpgrade, asCaption(expeditedShippingEntity.getCaption_est_business_days()));
							setViewVisible(AppResources.Id.payment_txtUpgrade, expeditedShippingEntity != null);
						}

                        // Expedited and overnight are mutually exclusive, so turning one on
                        // unchecks the other.
                        shippingLevel = MDHolidayCardCart.kExpeditedShipping;
						// setChecked does not call the overnight switch's OnClickListener, so
						// clearing it here sends no second price query.
						if (overnightSwitch != null && overnightSwitch.isChecked())
						{
							overnightSwitch.setChecked(false);
						}
					} else
					{
						MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
						if (standardShippingEntity != null)
						{
							shippingMethodText.setText(withColon(standardShippingEntity.getCaption()));
							setViewText(AppResources.Id.payment_txtUpgrade, asCaption(standardShippingEntity.getCaption_est_business_days()));
							setViewVisible(AppResources.Id.payment_txtUpgrade, standardShippingEntity != null);
						}

                        shippingLevel = MDHolidayCardCart.kStandardShipping;
					}

					// The cart singleton already holds the new level at this point, so the server
					// calculation started here prices the chosen shipping.
					forceUpdatePrice(false);
				}
			});

			// Rows for upsell items are added to and removed from this layout by update,
			// updateUpsellItem and addUpsellItem.
			upsellLayout = (LinearLayout)rootView.findViewById(AppResources.Id.upsellLayout);

			upgradeShippingTopDivider = rootView.findViewById(AppResources.Id.divier_upgreadingshipping_top);
			upgradeShippingContainer = (ViewGroup) rootView.findViewById(AppResources.Id.upgrade_shipping_relative);
			upgradeShippingDivider = rootView.findViewById(AppResources.Id.divier_upgreadingshipping);
			selectMatteDivider = rootView.findViewById(AppResources.Id.divier_select_matte_relative);
			// The row listener is attached only when the layout has the container. Without it,
			// expedited can be chosen only through the switch itself.
			if (upgradeShippingContainer != null)
				upgradeShippingContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the row toggles the expedited switch by hand, because the
						// switch's own click listener does not fire for row taps.
						upgradeShippingContainer.setEnabled(false);
						if (shippingUpgradeSwitch.isChecked())
						{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
							if (standardShippingEntity != null)
							{
								shippingMethodText.setText(withColon(standardShippingEntity.getCaption()));
								setViewText(AppResources.Id.payment_txtUpgrade, asCaption(standardShippingEntity.getCaption_est_business_days()));
								setViewVisible(AppResources.Id.payment_txtUpgrade, standardShippingEntity != null);
							}

							shippingUpgradeSwitch.setChecked(false);

                            shippingLevel = MDHolidayCardCart.kStandardShipping;
						} else 										
						{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);
							if (expeditedShippingEntity != null)
							{
								shippingMethodText.setText(withColon(expeditedShippingEntity.getCaption()));
								setViewText(AppResources.Id.payment_txtUpgrade, asCaption(expeditedShippingEntity.getCaption_est_business_days()));
								setViewVisible(AppResources.Id.payment_txtUpgrade, expeditedShippingEntity != null);
							}


							// Checked by hand because a row tap does not toggle the switch. As a
							// programmatic change, it does not run the switch's own click
							// listener.
							shippingUpgradeSwitch.setChecked(true);

							// overnightSwitch is used without a null check here. This relies on
							// the layout having the overnight switch whenever the expedited row
							// exists.
							if (overnightSwitch.isChecked())
							{
								overnightSwitch.setChecked(false);
							}

                            shippingLevel = MDHolidayCardCart.kExpeditedShipping;
						}

						forceUpdatePrice(false);
					}
				});

			overnightContainer = (ViewGroup) rootView.findViewById(AppResources.Id.select_shipovernight_linear);
			// The overnight listeners are attached only inside the container check below. A layout
			// with the switch but no container leaves the switch without a listener.
			overnightSwitch = (SwitchCompat) rootView.findViewById(AppResources.Id.chkselectShipOvernightChk);
			if (overnightContainer != null)
			{
				overnightContainer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row stays disabled until afterQueryOrderInfo calls hold(false),
						// which re-enables it together with both switches.
						overnightContainer.setEnabled(false);
						if (overnightSwitch.isChecked())
						{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
							if (standardShippingEntity != null)
							{
								shippingMethodText.setText(withColon(standardShippingEntity.getCaption()));
								setViewText(AppResources.Id.payment_txtUpgrade, asCaption(standardShippingEntity.getCaption_est_business_days()));
								setViewVisible(AppResources.Id.payment_txtUpgrade, standardShippingEntity != null);
							}

							overnightSwitch.setChecked(false);

                            shippingLevel = MDHolidayCardCart.kStandardShipping;
						} else
						{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
							if (overnightShippingEntity != null)
							{
								shippingMethodText.setText(withColon(overnightShippingEntity.getCaption()));
								setViewText(AppResources.Id.payment_txtUpgrade, asCaption(overnightShippingEntity.getCaption_est_business_days()));
								setViewVisible(AppResources.Id.payment_txtUpgrade, overnightShippingEntity != null);
							}

							overnightSwitch.setChecked(true);

							if (shippingUpgradeSwitch.isChecked())
							{
								shippingUpgradeSwitch.setChecked(false);
							}

                            shippingLevel = MDHolidayCardCart.kOvernightShipping;
						}

						forceUpdatePrice(false);
					}
				});

				// A direct tap on the overnight switch. As with expedited, the switch has already
				// toggled when onClick runs.
				overnightSwitch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						overnightSwitch.setEnabled(false);
						// Checked here means overnight was just chosen. Expedited is cleared so
						// the two upgrades never stay checked together.
						if (overnightSwitch.isChecked())
						{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
							if (overnightShippingEntity != null)
							{
								shippingMethodText.setText(withColon(overnightShippingEntity.getCaption()));
								setViewText(AppResources.Id.payment_txtUpgrade, asCaption(overnightShippingEntity.getCaption_est_business_days()));
								setViewVisible(AppResources.Id.payment_txtUpgrade, overnightShippingEntity != null);
							}

	                        shippingLevel = MDHolidayCardCart.kOvernightShipping;
							if (shippingUpgradeSwitch != null)
							{
								if (shippingUpgradeSwitch.isChecked())
								{
									shippingUpgradeSwitch.setChecked(false);
								}
							}
						} else
						{
							MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
							if (standardShippingEntity != null)
							{
								shippingMethodText.setText(withColon(standardShippingEntity.getCaption()));
								setViewText(AppResources.Id.payment_txtUpgrade, asCaption(standardShippingEntity.getCaption_est_business_days()));
								setViewVisible(AppResources.Id.payment_txtUpgrade, standardShippingEntity != null);
							}

	                        shippingLevel = MDHolidayCardCart.kStandardShipping;
						}

						forceUpdatePrice(false);
					}
				});
			}



			// The empty check runs again in updateOrder on every start, so the cart becoming empty
			// later is caught there too.
			noProductsText = (TextView) rootView.findViewById(AppResources.Id.no_products_subtotal);
			cartTopLayout = (LinearLayout) rootView.findViewById(AppResources.Id.shopping_cart_top_layout);
			// An empty cart shows only the empty-cart message. The price controls are hidden.
			if (!hasCartItems())
			{
				noProductsText.setVisibility(View.VISIBLE);
				cartTopLayout.setVisibility(View.GONE);
				noProductsText.setText(getResources().getText(AppResources.DialogTextId.empty_shopping_cart));
			} else
			{
				noProductsText.setVisibility(View.GONE);
				cartTopLayout.setVisibility(View.VISIBLE);
			}

			// Hidden here and handled again only in update, for the US.
			taxLayout = (LinearLayout)rootView.findViewById(AppResources.Id.lblTaxLinearLayout);
			taxLayout.setVisibility(View.GONE);

			taxText = (TextView)rootView.findViewById(AppResources.Id.lblTax);

			nameText = (TextView)rootView.findViewById(AppResources.Id.text_name);
			addressText = (TextView)rootView.findViewById(AppResources.Id.text_address);
			editImage = (ImageView)rootView.findViewById(AppResources.Id.image_edit);
			// Address editing is left to the subclass. hold(true) disables this image while a
			// price query is running, so the address cannot change mid-query.
			editImage.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v) {
					onEditAddressClick();
				}
			});

			editImage.setOnTouchListener(new OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// The image is dimmed while pressed and restored on release, as touch
					// feedback.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// API 11 added the float setAlpha. Older versions use the 0 to 255 integer
						// form, where 125 is about half.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							editImage.setAlpha(0.5f);
						} else
						{
							editImage.setAlpha(125);
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							editImage.setAlpha(1f);
						} else
						{
							editImage.setAlpha(255);
						}
					}

					// Returning false lets the click listener still receive the tap after the
					// alpha feedback.
					return false;
				}
			});

			// The prompt view is set to full width, centered, black on white, and filled with the
			// change-order text. It is then hidden.
			TextView expeed_text = (TextView)rootView.findViewById(AppResources.Id.lblexceed);
			if (expeed_text != null)
			{
				LayoutParams params = expeed_text.getLayoutParams();
				// The cast needs a LinearLayout parent. With any other parent it throws, the outer
				// catch prints the exception, and onCreateView returns null.
				LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) params;
				if (linearLayoutParams != null)
				{
					linearLayoutParams.width = LayoutParams.MATCH_PARENT;
					linearLayoutParams.gravity = Gravity.CENTER;
					expeed_text.setLayoutParams(linearLayoutParams);
				}

				expeed_text.setBackgroundResource(AppResources.ColorRes.clrWhite);
				expeed_text.setTextColor(getResources().getColor(AppResources.ColorRes.clrBlack));
				expeed_text.setText(AppResources.DialogTextId.TXT_CHANGE_ORDER_PROMPT);
				expeed_text.setVisibility(View.GONE);
			}

			// Sets the column header of the item list when the layout has one.
			TextView item_title = (TextView)rootView.findViewById(AppResources.Id.cart_item_title);
			if (item_title != null)
			{
				item_title.setText(AppResources.DialogTextId.TXT_PRODUCT);
			}

			// Assigned here and not read anywhere else in the class.
			arriveLayout = (LinearLayout)rootView.findViewById(AppResources.Id.arrive_linearlayout);
			return rootView;
		}catch(Exception e){
			e.printStackTrace();
		}

		// Reached only when an exception was caught above. A null view means getView() is null
		// later, and the getView() calls in the other methods then throw.
		return null;
	}

	/**
	 * Uses the binding for the header image and a lookup for the title image, because the title
	 * image is optional in the layout.
	 */
	private void hideTitleImage(View rootView) {
		// Hide the header image and, if the layout has one, the cart title image
		binding.headerImage.setVisibility(View.GONE);

		ImageView imageView_1 = (ImageView) rootView.findViewById(AppResources.Id.shoppingCartTitleImage);
		if (imageView_1 != null) {
			imageView_1.setVisibility(View.GONE);
		}
	}

	public void updateSelectedShippingToInfo()
	{
		// A null address leaves both labels as they were. The subclass decides what counts as the
		// current address.
		AddressBase add = getCurrentAddress();
		if (add != null)
		{
			// The name and address are joined from non-null parts and trimmed. An empty county is
			// skipped, while the other parts only skip null. Example: "1 Main St Springfield, IL
			// 62701".
			String str = "";
			if (add.getFirstName() != null)
				str = str + add.getFirstName();

			if (add.getLastName() != null)
				str = str + " " + add.getLastName();

			str = str.trim();
			nameText.setText(str);

			str = "";
			if (add.getAddress1() != null)
				str = str + add.getAddress1();

			if (add.getAddress2() != null)
				str = str + " " + add.getAddress2();

			if (add.getCity() != null)
				str = str + " " + add.getCity();

			if (!TextUtils.isEmpty(add.getCounty()))
				str = str + " " + add.getCounty();

			// The state is joined with ", " while the other parts use a space, so a missing zip
			// still leaves text such as "1 Main St Springfield, IL".
			if (add.getState() != null)
				str = str + ", " + add.getState();

			if (add.getZipCode() != null)
				str = str + " " + add.getZipCode();

			str = str.trim();
			addressText.setText(str);
		}
	}
	
	/**
	 * With no network, the next press retries the price query instead of paying. Once a query
	 * succeeds, the press leads to payment.
	 */
	protected void continueOperation() {

		// The network check comes first, so an offline press never pays. It only shows the error
		// and arms the retry, and the next press with a network then re-queries.
		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			needsRetry = true;
			SafeToast.makeText(getActivity(),
					AppResources.DialogTextId.DLG_TEXT_NETWORK_ERROR,
					1).show();
		} else if (needsRetry) {
			// The retry only re-queries. afterQueryOrderInfo clears needsRetry on success, so
			// payment needs a further press.
			this.forceUpdatePrice(false);
		} else {
			//Check if current design is finished uploading
			try {
				// If the selected design has not finished uploading, the screen closes instead of
				// going to payment. Any exception in this check falls through to payment.
				if(!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(
						MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId())){
					getActivity().finish();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only with a network, no pending retry, and a finished or unchecked upload.
			this.gotoPayment();
		}

	}
	
	/**
	 * The cart counts as non-empty if any item is a pure caption or has a photo.
	 */
	private boolean hasCartItems()
	{
		// An empty item list returns false. An item with neither a caption-only design nor a photo
		// does not count, so a cart of only such items is treated as empty.
		List<MDHolidayCardCart.CardItem> items = MDHolidayCardCart.getInstance().getItems();
		for (int i = 0; i < items.size(); i++)
		{
			MDHolidayCardCart.CardItem item = items.get(i);
			if (item.isPureCaption())
			{
				return true;
			} else if (item.getPhotoItem() != null)
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * updateOrder runs before super.onStart, so the switch sync and the price query start each
	 * time the fragment starts, including when the user comes back from another screen.
	 */
	@Override
	public void onStart() {
		this.updateOrder();
		super.onStart();
	}

	/**
	 * Syncs the switches from the cart, writes the level back, refreshes the address, clears the
	 * item rows and starts a new price query. The query comes last so that hold(true) disables
	 * controls that are already in their synced state.
	 */
	public void updateOrder()
	{
		try {
			// An empty cart skips the sync and the query and shows only the empty-cart message.
			if (hasCartItems())
			{
				// The cart stores the level as 1 standard, 2 expedited or 3 overnight. The
				// switches are synced so at most one upgrade is checked. Any other value leaves
				// both switches unchanged but is written back as standard below.
				this.shippingLevel = MDHolidayCardCart.getInstance().getShippingServiceLevel();
				if (this.shippingLevel == 2)
				{
					if (shippingUpgradeSwitch != null)
						shippingUpgradeSwitch.setChecked(true);
					
					if (overnightSwitch != null)
						overnightSwitch.setChecked(false);
				} else if (this.shippingLevel == 3)
				{
					if (overnightSwitch != null)
						overnightSwitch.setChecked(true);
					
					if (shippingUpgradeSwitch != null)
						shippingUpgradeSwitch.setChecked(false);
				} else if (this.shippingLevel == 1)
				{
					if (overnightSwitch != null)
                        overnightSwitch.setChecked(false);
					
					if (shippingUpgradeSwitch != null)
                        shippingUpgradeSwitch.setChecked(false);
				}

				// orderInfo must already be set when this runs from onStart. The shipping entities
				// are still from the last query, or null on the first run.
				List<MDHolidayCardOrderInfo.ShippingMethodEntity> list = orderInfo.getShippingMethodEntities();

				if (this.shippingLevel == 2)
				{
					MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);
					// Labels change only when both the list and the entity exist. On the first run
					// the entities are still null, so the caption and arrival text wait for update
					// and showBottomCtrls after the query returns.
					if (list != null && expeditedShippingEntity != null)
					{
						shippingMethodText.setText(withColon(expeditedShippingEntity.getCaption()));
						if (list != null)
						{
							setViewText(AppResources.Id.payment_txtUpgrade, asCaption(expeditedShippingEntity.getCaption_est_business_days()));
							setViewVisible(AppResources.Id.payment_txtUpgrade, list != null);
						}
					}
				} else if (this.shippingLevel == 3)
				{
					MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
					if (list != null && overnightShippingEntity != null)
					{
						shippingMethodText.setText(withColon(overnightShippingEntity.getCaption()));
						if (list != null)
						{
							setViewText(AppResources.Id.payment_txtUpgrade, asCaption(overnightShippingEntity.getCaption_est_business_days()));
							setViewVisible(AppResources.Id.payment_txtUpgrade, list != null);
						}
					}
				} else
				{
					MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
					if (list != null && standardShippingEntity != null)
					{
						shippingMethodText.setText(withColon(standardShippingEntity.getCaption()));
						if (standardShippingEntity != null)
						{
							setViewText(AppResources.Id.payment_txtUpgrade, asCaption(standardShippingEntity.getCaption_est_business_days()));
							setViewVisible(AppResources.Id.payment_txtUpgrade, true);
						}
					}
				}

				// The address labels are refreshed on every start, so an address edited on another
				// screen shows on return.
				updateSelectedShippingToInfo();
				// The item rows are cleared so the next update inflates them from scratch instead
				// of reusing rows keyed by captions that may be stale.
				clearItemViews();
				this.forceUpdatePrice(false);
			} else
			{
				// The same empty-cart display as in onCreateView. It runs again here because the
				// cart can be emptied after the view was created.
				noProductsText.setVisibility(View.VISIBLE);
				cartTopLayout.setVisibility(View.GONE);
				noProductsText.setText(getResources().getText(AppResources.DialogTextId.empty_shopping_cart));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Every recalculation in this class comes through here: switch and row taps, upsell toggles,
	 * the retry press and updateOrder. Calls overlap only if a control fires before hold(true)
	 * disables it.
	 */
	public void forceUpdatePrice(boolean substractCupon) 
	{	
		this.hold(true);
		
		// Arrival texts are hidden until all three shipping levels are known. update shows each
		// one again once its own entity exists.
		if (this.expeditedShippingEntity == null || this.overnightShippingEntity == null || this.standardShippingEntity == null)
		{
			// getView() must be non-null here, so this only works after onCreateView returned a
			// view.
			getView().findViewById(AppResources.Id.txtArrives).setVisibility(View.INVISIBLE);
			getView().findViewById(AppResources.Id.txtshipovernight_info).setVisibility(View.INVISIBLE);			
		} else
		{
			getView().findViewById(AppResources.Id.txtArrives).setVisibility(View.VISIBLE);
			getView().findViewById(AppResources.Id.txtshipovernight_info).setVisibility(View.VISIBLE);
		}

		// The spinners stay up and the controls stay disabled until afterQueryOrderInfo calls
		// hold(false).
		askForServerCalc();
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so a hidden view takes no space in the layout.
	 */
	private void setViewVisible(int id, boolean visible)
	{
		getView().findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The id must name a TextView in the fragment's view. It writes the text as given, with no
	 * formatting.
	 */
	private void setViewText(int id, String text)
	{
		TextView textView = (TextView)getView().findViewById(id);
		textView.setText(text);
	}
	
	
	/**
	 * Sets text in the same way as setViewText. Only the subtotal label uses it.
	 */
	private void setViewTextAlt(int id, String text)
	{
		TextView textView = (TextView)getView().findViewById(id);
		textView.setText(text);
	}
	
	/**
	 * A missing view or layout is ignored, but the key map is always cleared, so the next
	 * addItemRow inflates a fresh row instead of refilling a detached one.
	 */
	private void clearItemViews()
	{
		try
		{
			LinearLayout detailLayout = (LinearLayout)getView().findViewById(AppResources.Id.cart_items_datail);
			if (detailLayout != null)
				detailLayout.removeAllViews();
		} catch (Exception e)
		{

		}
		
		itemLayouts.clear();
	}
	
	
	/**
	 * With ok true, the price labels are replaced by spinners and every control that changes the
	 * order or moves on is disabled. With false, the reverse. The first failing lookup aborts the
	 * rest, because all of them share one try.
	 */
	protected void hold(boolean ok) 
	{
		// The spinners and labels switch between VISIBLE and INVISIBLE rather than GONE, so the
		// price column keeps its width and nothing shifts while a query runs.
		try
		{
			getView().findViewById(AppResources.Id.wheelShipping).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.wheelTax).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.wheelDiscounttotal).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.wheelDiscounttotal).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.wheelGrandtotal).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.wheelGC).setVisibility(ok ? View.VISIBLE : View.INVISIBLE);
			
			getView().findViewById(AppResources.Id.btnContinue).setEnabled(!ok);
			getView().findViewById(AppResources.Id.lblShipping).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.lblTax).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.lblDiscounttotal).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.lblDiscounttotal).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.lblGrandtotal).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			getView().findViewById(AppResources.Id.lblSubtotal).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			//gift card info
			getView().findViewById(AppResources.Id.lblGC).setVisibility(!ok ? View.VISIBLE : View.INVISIBLE);
			
			if (shippingUpgradeSwitch != null)
				shippingUpgradeSwitch.setEnabled(!ok);
			
			if (overnightSwitch != null)
				overnightSwitch.setEnabled(!ok);
			
			if (navigateNextItem != null)
				navigateNextItem.setEnabled(!ok);

			continueButton.setEnabled(!ok);

			shippingUpgradeSwitch.setEnabled(!ok);
			upgradeShippingContainer.setEnabled(!ok);

			overnightContainer.setEnabled(!ok);
			overnightSwitch.setEnabled(!ok);

			// Disabling the edit image keeps the address from changing while the price for the old
			// one is being calculated.
			editImage.setEnabled(!ok);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fills, in order, the item rows, the upsell rows, the price labels, the upgrade differences,
	 * the gift card line and the overlay, all from orderInfo. afterQueryOrderInfo calls it only
	 * after a success, once the shipping entities are set.
	 */
	protected void update() 
	{
		//set cart items
		int count = 0;
		// Both start empty, so when no earlier row set them, the fallback below shows the raw
		// order amount.
		String itemPrice = "";
		String itemAmount = "";
		
		// With no order items, no rows are added, but the price summary below still reads
		// orderInfo.getPrices().
		if (orderInfo != null && orderInfo.getItems() != null && !orderInfo.getItems().isEmpty())
		{
			// The selected card and ink stamp items come from two separate singletons. An order
			// row is linked to one of them only through an equal design id.
			MDBaseHolidayItem cardItem =  MDHolidayCardCart.getInstance().getSelectedCardItem();
			MDBaseHolidayItem inkStampItem =  MDSelfInkStampCart.getInstance().getSelectedCardItem();

			List<MDBaseHolidayOrderItem> itemList = orderInfo.getItems();

			MDBaseHolidayItem originCartItem = null;
			for (int i = 0; i < itemList.size(); i++) {
				MDBaseHolidayOrderItem item = itemList.get(i);
				MDBaseHolidayTemplate template = null;
				MDBaseHolidayPriceEntry[] priceEntries = null;
				originCartItem = null;
				// When a design id matches both the card item and the ink stamp item, the ink
				// stamp template and price list below overwrite the card ones.
				if (cardItem != null && TextUtils.equals(cardItem.getTemplateId(),item.getDesign_id())) {
					template = MDHolidayCardTemplateManager.getHolidayCardTemplate(item.getDesign_id());
					if (template != null) {
						// The card price list is keyed by the template's option id and the
						// selected card's die cut id.
						priceEntries = PriceTable.getPriceList(template.getOptionID(),cardItem.getDieCutId());
						originCartItem = cardItem;
					}
				}

				if (inkStampItem != null && TextUtils.equals(inkStampItem.getTemplateId(),item.getDesign_id())) {
					MDBaseHolidayTemplate template_t = InkStampTemplateCache
							.getInkStampTemplate(item.getDesign_id());
					if (template_t != null) {
						template = template_t;
						priceEntries = com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.PriceTable.getPriceList(template.getOptionID(),inkStampItem.getDieCutId());
						originCartItem = inkStampItem;
					}
				}

				// originCartItem is only set when the design id matches the selected card or ink
				// stamp item. A row with neither match takes its count from the order item.
				count = originCartItem != null ? originCartItem.getQuantity() : item.getCount();

				String productName = null;
				String caption = null;
				// Returning-address rows read their price through RAHolidayOrderItem, so this
				// branch depends on isReturningAddressOrderItem being true only for items of that
				// class.
				if (item.isReturningAddressOrderItem()) {
					MDHolidayCardAddressDesignTemplate raTemplate = MDHolidayCardTemplateManager.getInstance()
							.getReturningAddressTemplate(item.getDesign_id());
					// The product name is taken from the order item first, then from the template
					// caption, and is an empty string when neither has text.
					if (!TextUtils.isEmpty(item.getProduct_name()))
						productName = item.getProduct_name();
					else if (raTemplate != null && !TextUtils.isEmpty(raTemplate.getCaption()))
						productName = raTemplate.getCaption();
					else
						productName = "";
					// If building the symbols fails, the plain ".##" format uses the default
					// locale's separator. In a comma locale, Float.valueOf below then throws, and
					// the catch formats the unrounded price instead.
					DecimalFormatSymbols symbols = null;
					try {
						Locale current = Locale.getDefault();
						symbols = new DecimalFormatSymbols(current);
						symbols.setDecimalSeparator('.');
					}catch (Exception e){
						e.printStackTrace();
					}

					// The ".##" pattern drops the integer zero and any trailing zeros. Example:
					// 0.5 formats as ".5" and 3.0 as "3". Forcing '.' as the separator keeps the
					// string parseable by Float.valueOf below in locales that use a comma.
					DecimalFormat df =
							symbols != null ? new DecimalFormat(".##", symbols) : new DecimalFormat(".##");
					double price = ((RAHolidayOrderItem) item).getPrice();
					//priceOrg keeps the price before currency conversion
					JSONObject jsonObject = MDHolidayCardCart.getInstance().getReturningAddressJSON();
					if(jsonObject!=null){
						try {
							// The returning-address JSON gets the price before regional
							// formatting. It is written on every update, so it always holds the
							// latest value.
							jsonObject.put("priceOrg",price);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					itemPrice = df.format(price);
					try {
						// The price is rounded to two places, parsed back and passed to the
						// regional formatter. If parsing fails, the unrounded value is used
						// instead.
						itemPrice = CountryUtils.getRegionPrice(Float.valueOf(itemPrice));
					}catch (Exception e){
						e.printStackTrace();
						itemPrice = CountryUtils.getRegionPrice((float)price);
					}
					// The row amount goes through the same round, parse and regional format as the
					// price, and falls back to the raw float amount.
					itemAmount = df.format(item.getAmount());
					try {
						itemAmount = CountryUtils.getRegionPrice(Float.valueOf(itemAmount));
					}catch (Exception e){
						e.printStackTrace();
						itemAmount = CountryUtils.getRegionPrice(item.getAmount());
					}
					// For returning-address rows, the count comes from the order item rather than
					// from the cart item quantity set above.
					count = item.getCount();
				}else
				{
					try
					{
						// template is null when the design id matched neither item, and this line
						// then throws. The catch below leaves productName null and itemPrice and
						// itemAmount as an earlier row set them.
						productName = template.getProductName();
						caption = template.getCaption();
						if (!TextUtils.isEmpty(item.getProduct_name()))
							productName = item.getProduct_name();

						//Price
						double price = 0;
						// Example: tiers for 25, 50 and 100 with a cart quantity of 50 give the
						// retail price of the 50 tier. A quantity of 60 matches no tier, and the
						// price stays 0.
						if(originCartItem instanceof MDHolidayCardCart.CardItem){
							for(int k = 0;k<priceEntries.length;k++){
								// A card item takes the retail price of the tier whose qty equals
								// the cart quantity exactly. If no tier matches, the price stays
								// 0. If several match, the last one wins.
								if(priceEntries[k].qty == originCartItem.getQuantity()){
									price = priceEntries[k].retailPrice;
								}
							}
						}

						else if(originCartItem instanceof MDSelfInkStampCart.CardItem){
							// An ink stamp item always uses the first price entry, whatever the
							// quantity.
							if(priceEntries.length > 0){
								price = priceEntries[0].retailPrice;
							}
						}
						DecimalFormatSymbols symbols = null;
						try {
							Locale current = Locale.getDefault();
							symbols = new DecimalFormatSymbols(current);
							symbols.setDecimalSeparator('.');
						}catch (Exception e){
							e.printStackTrace();
						}


						DecimalFormat df =
								symbols != null ? new DecimalFormat(".##", symbols) : new DecimalFormat(".##");
						itemPrice =  df.format(price);
						try {
							itemPrice = CountryUtils.getRegionPrice(Float.valueOf(itemPrice));
						}catch (Exception e){
							e.printStackTrace();
							itemPrice = CountryUtils.getRegionPrice((float)price);
						}
						// The looked-up retail price is written back onto the cart item, so the
						// cart holds the price of the most recent update.
						originCartItem.setRetailPrice(price);

						//Amount
						itemAmount =  df.format(item.getAmount());
						try {
							itemAmount = CountryUtils.getRegionPrice(Float.valueOf(itemAmount));
						}catch (Exception e){
							e.printStackTrace();
							itemAmount = CountryUtils.getRegionPrice(item.getAmount());
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// itemPrice and itemAmount carry over across loop rows. An empty check only falls
				// back to the raw order amount when no earlier row set them.
				if (!itemPrice.isEmpty() && !itemAmount.isEmpty())
				{
					// The caption is passed as the row key. Rows with the same caption, including
					// null, share one layout, and the later row overwrites the earlier one.
					this.addItemRow(item, count, productName, caption, caption,itemPrice, itemAmount,itemAmount,itemAmount);
				}else
				{
					// The fallback shows the raw order amount, in the regional format, in all four
					// price slots of the row.
					this.addItemRow(item, count, productName, caption, caption, CountryUtils.getRegionPrice(item.getAmount()), CountryUtils.getRegionPrice(item.getAmount()), CountryUtils.getRegionPrice(item.getAmount()), CountryUtils.getRegionPrice(item.getAmount()));
				}
			}
		}

		try
		{
			// upsellItems is kept by the base class. When it is null, the existing upsell views
			// are left untouched.
			if (upsellItems != null)
			{
				// Keys still in this list after the loop belong to upsell views whose item is no
				// longer shown. Those views are removed from the layout and the map.
				ArrayList<String> remainingKeys = new ArrayList<String>(upsellViews.keySet());
				//update all items view
				for (UpsellItem item : upsellItems) 
				{	
					// An item marked as not shown is neither updated nor removed from
					// remainingKeys, so its view is taken down in the loop below.
					if (item.shown)
					{
						this.updateUpsellItem(item);
						remainingKeys.remove(item.key);
					}
				}
				
				//remove not shown items
				for (String key : remainingKeys)
				{
					try
					{
						// A failed removal is ignored, and the loop goes on to the next key.
						if (upsellViews.containsKey(key))
						{
							upsellLayout.removeView(upsellViews.get(key));
							upsellViews.remove(key);
						}
					} catch (Exception e)
					{
						
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Both branches set the same subtotal text.
		if (!itemAmount.isEmpty())
		{
			// From here on, orderInfo and its prices are read without null checks, so update
			// relies on a successful response carrying a prices object.
			this.setViewTextAlt(AppResources.Id.lblSubtotal, CountryUtils.getRegionPrice((float)orderInfo.getPrices().getSubtotal()));
		} else
		{
			this.setViewTextAlt(AppResources.Id.lblSubtotal, CountryUtils.getRegionPrice((float)orderInfo.getPrices().getSubtotal()));
		}

		// Shipping shows FREE in red only when there is no shipping discount and the amount is
		// zero, using a 0.0001 tolerance for float noise.
		if (orderInfo.getPrices().getShipping_discount() <= 0.0001f) 
		{
			if(orderInfo.getPrices().getShipping_amt() <= 0.0001f){
				setViewText(AppResources.Id.lblShipping,getResources().getString(AppResources.DialogTextId.strFREE));
				((TextView) getView().findViewById(AppResources.Id.lblShipping)).setText(getResources().getString(AppResources.DialogTextId.strFREE));
				((TextView) getView().findViewById(AppResources.Id.lblShipping)).setTextColor(getResources().getColor(AppResources.ColorRes.clrRed));
			}else {
				setViewText(AppResources.Id.lblShipping, CountryUtils.getRegionPrice((float) orderInfo.getPrices().getShipping_amt()));
			}
		} else 
		{
			setViewText(AppResources.Id.lblShipping, CountryUtils.getRegionPrice((float) orderInfo.getPrices().getShipping_amt()));
		}



        // The tax row is only managed for the US. Elsewhere it stays hidden as set in
        // onCreateView.
        if(CountryUtils.isUS()){
            // Tax is compared to exactly zero, unlike the tolerances used for shipping and
            // discount. Any tax that is not exactly zero, however small, shows the row.
            if (Float.compare((float) orderInfo.getPrices().getSales_tax(), 0.0f) == 0){
                taxLayout.setVisibility(View.GONE);
            }else {
                taxLayout.setVisibility(View.VISIBLE);
                taxText.setText(CountryUtils.getRegionPrice((float)orderInfo.getPrices().getSales_tax()));
            }
        }

		// The discount row is shown only when the reported discount exceeds 0.001 and the totals
		// leave a residual. Example: subtotal 20 + shipping 5 + tax 1.5 - total 22.5 - shipping
		// discount 0 = 4.0, so the row shows minus the regional form of 4.
		if (this.orderInfo.getPrices().getDiscount() <= 0.001f) 
		{
			getView().findViewById(AppResources.Id.layout_discount).setVisibility(View.GONE);
		} else
		{
			//get the difference between the subtotal, tax and shipping cost and sum of total and discount
			float orderAmount = (float) Math.abs(this.orderInfo.getPrices().getSubtotal() + this.orderInfo.getPrices().getShipping_amt() + this.orderInfo.getPrices().getSales_tax() - this.orderInfo.getPrices().getTotal() - this.orderInfo.getPrices().getShipping_discount());
			// The row is hidden whenever the computed residual is under 0.001, even if the server
			// reports a discount.
			if (orderAmount < 0.001f) 
			{
				getView().findViewById(AppResources.Id.layout_discount).setVisibility(View.GONE);
			} else
			{
				getView().findViewById(AppResources.Id.layout_discount).setVisibility(View.VISIBLE);
				((TextView) getView().findViewById(AppResources.Id.lblDiscounttotal)).setText("-" + CountryUtils.getRegionPrice(orderAmount));
			}
		}
		
		((TextView) getView().findViewById(AppResources.Id.lblGrandtotal)).setText(CountryUtils.getRegionPrice((float) orderInfo.getPrices().getTotal()));

        // The promo info text is hidden on every update.
        setViewVisible(AppResources.Id.text_promo_code_info, false);
	
		// Shipping still owed after the shipping discount. The whole-dollar branch only differs in
		// how the number is formatted; neither result is stored or shown, so this block changes
		// nothing on screen. Example: 5.00 - 0.00 gives 500 cents, and 500 % 100 == 0 takes the
		// integer branch.
		float deltaPrice = (float) (this.orderInfo.getPrices().getShipping_amt() - this.orderInfo.getPrices().getShipping_discount());
        int deltaMoreCents = (int) (deltaPrice * 100);
        // Integer division drops cents, which is safe here because this branch runs only when the
        // cents are a multiple of 100.
        if (deltaMoreCents % 100 == 0)
        {
        	deltaPrice = deltaMoreCents / 100;
        	CountryUtils.getRegionPrice((int) deltaPrice);
        } else
        {
        	CountryUtils.getRegionPrice(deltaPrice);
        }

		
		if (expeditedShippingEntity != null && standardShippingEntity != null)
		{
			// The upgrade price is the expedited amount minus the standard amount, cut toward zero
			// to whole units by the int cast. Example: 12.99 - 6.99 = 6.0 shows as 6, but 12.50 -
			// 6.99 = 5.51 shows as 5. Float.valueOf throws if an amount string is not numeric.
			int delta = (int)(Float.valueOf(expeditedShippingEntity.getAmount()) - Float.valueOf(standardShippingEntity.getAmount()));
			
			// price_add is a format string with one placeholder, which receives the regional price
			// of the whole-unit difference.
			String str = CountryUtils.getRegionPrice(delta);
			str = String.format(getString(AppResources.DialogTextId.price_add), str);
			setViewText(AppResources.Id.txtshipdiff, str);
		}
		
		if (expeditedShippingEntity != null)
		{
			// The arrival text is shown again here once the expedited entity exists, after
			// forceUpdatePrice may have hidden it.
			setViewText(AppResources.Id.txtArrives, asCaption(expeditedShippingEntity.getCaption_est_business_days()));
			getView().findViewById(AppResources.Id.txtArrives).setVisibility(View.VISIBLE);
		}
		
		if (overnightShippingEntity != null && standardShippingEntity != null)
		{
			// Same whole-unit truncation as the expedited difference, here for overnight against
			// standard.
			int delta = (int)(Float.valueOf(overnightShippingEntity.getAmount()) - Float.valueOf(standardShippingEntity.getAmount()));
			
			String str = CountryUtils.getRegionPrice(delta);
			str = String.format(getString(AppResources.DialogTextId.price_add), str);
			setViewText(AppResources.Id.txtshipovernightdiff, str);
		}
		
		if (overnightShippingEntity != null)
		{
			setViewText(AppResources.Id.txtshipovernight_info, asCaption(overnightShippingEntity.getCaption_est_business_days()));
			getView().findViewById(AppResources.Id.txtshipovernight_info).setVisibility(View.VISIBLE);
		}
		
		//if grand total less than 0.001, then change the prompt string
		if (this.orderInfo.getPrices().getTotal() < 0.001f)
		{
			// Only a total under 0.001 changes the button text here, to the plain continue string.
			continueButton.setText(LocaleUtils.getString(AppResources.DialogTextId.strContinue));
		}

        // Runs after the differences above, and like them reads the entities that
        // afterQueryOrderInfo set just before update.
        showBottomCtrls();


		// Prices are read again to find the gift card promo and the overlay URL.
		final MDHolidayCardOrderInfo.PricesEntity price = orderInfo.getPrices();
		List<MDHolidayCardOrderInfo.PromoInfoEntity> listH = price.getPromo_info();
		MDHolidayCardOrderInfo.PromoInfoEntity info = null;
		if (listH != null && listH.size() > 0)
		{
			for (int i = 0; i < listH.size(); i++)
			{
				// Only the first promo entry of type "GC" is treated as the gift card line.
				if (listH.get(i).getType() != null && listH.get(i).getType().equals("GC"))
				{
					info = listH.get(i);
					break;
				}
			}
		}
		
		// The gift card line shows only when a "GC" promo has a non-zero discount and the cart has
		// the gift card applied. Its remove icon is hidden in that case.
		if (info != null)
		{
			float gcPrice = (float)info.getDiscount();
			if(Math.abs(gcPrice) < 0.001f){
				getView().findViewById(AppResources.Id.lblGCLinearLayout).setVisibility(View.GONE);
			} else if (MDHolidayCardCart.getInstance().isApplyGiftCard())
			{
				getView().findViewById(AppResources.Id.lblGCLinearLayout).setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(AppResources.Id.lblGC)).setText("-" + CountryUtils.getRegionPrice(gcPrice));
				getView().findViewById(AppResources.Id.image_remove).setVisibility(View.GONE);
			} else
			{
				getView().findViewById(AppResources.Id.lblGCLinearLayout).setVisibility(View.GONE);
			}
		} else
		{
			getView().findViewById(AppResources.Id.lblGCLinearLayout).setVisibility(View.GONE);
		}

		// The overlay dialog is shown at most once per install, because the prompted flag is
		// stored right after it is shown.
		if (price != null && !TextUtils.isEmpty(price.getOverlay_url()) && !SecurePrefs.instance().getBoolean(MDHolidayCardCart.kOverlayDialogPrompted, false)) 
		{
			// getUrl reads orderInfo when the dialog asks for it, so the dialog shows whatever
			// overlay URL orderInfo holds at that moment.
			PromoWebDialog dlg = new PromoWebDialog(getActivity())
			{
				@Override
				protected String getUrl() 
				{
					return orderInfo.getPrices().getOverlay_url();
				}
			};
			dlg.setCancelable(true);
			dlg.show();
			SecurePrefs.instance().putBoolean(MDHolidayCardCart.kOverlayDialogPrompted, true);
		}
	}
	
	/**
	 * update passes the caption both as key and as caption. The key only chooses the row to reuse,
	 * while the caption is handed to fillItemRow.
	 */
	private void addItemRow(MDBaseHolidayOrderItem item, int count, String productName, String key, String caption, String itemPrice, String itemAmount, String shippingPrice, String shippingAmount)
	{
		// An existing row for the key is refilled in place. Otherwise a row is inflated with 15 dp
		// side margins and remembered under the key.
		if (itemLayouts.containsKey(key))
		{
			LinearLayout linearLayout = itemLayouts.get(key);
			if (linearLayout != null)
				fillItemRow(item, linearLayout, count, productName, caption, itemPrice, itemAmount, shippingPrice, shippingAmount);
		} else
		{
			LinearLayout detailLayout = (LinearLayout)getView().findViewById(AppResources.Id.cart_items_datail);
			// The row is inflated with no parent, so it has no layout params until it is added to
			// the layout.
			LinearLayout linearLayout = (LinearLayout)((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.Layout2.md_holidaycard_cart_item_linearlayout, null);
			// The row must be added before its params are read. LinearLayout.addView gives a
			// parentless child default LinearLayout.LayoutParams, and the cast below depends on
			// that.
			detailLayout.addView(linearLayout);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			LayoutParams layoutParams = linearLayout.getLayoutParams();
			LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
			linearLayoutParams.width = LayoutParams.MATCH_PARENT;
			linearLayoutParams.height = LayoutParams.WRAP_CONTENT;
	        // The margins are converted from dp to pixels. Example: at density 2.0, 15 dp becomes
	        // 30 px on each side.
	        linearLayoutParams.leftMargin = (int)(15 * displayMetrics.density);
	        linearLayoutParams.rightMargin = (int)(15 * displayMetrics.density);
	        linearLayout.setLayoutParams(linearLayoutParams);
			fillItemRow(item, linearLayout, count, productName, caption, itemPrice, itemAmount, shippingPrice, shippingAmount);
			itemLayouts.put(key, linearLayout);
		}
	}
	
	/**
	 * Keeps one view per item key. A first-seen key gets a new row, and a known key is rebound in
	 * place.
	 */
	private void updateUpsellItem(UpsellItem item)
	{
		if (this.upsellViews == null) 
			return;
		
		// An existing view is rebound and moved to the end of the list. This keeps the upsell rows
		// in the order of upsellItems on each update.
		if (upsellViews.containsKey(item.key))
		{
			LinearLayout linearLayout = upsellViews.get(item.key);
			if (linearLayout != null)
			{
				upsellLayout.removeView(linearLayout);
				bindUpsellItem(linearLayout, item);
				// The tag is refreshed so the row's click listener, which only acts when a tag is
				// present, works with the current item.
				linearLayout.setTag(item);
				upsellLayout.addView(linearLayout);
			}
		} else
		{
			this.addUpsellItem(item);
		}
	}
	
	/**
	 * The row is tagged, added, registered under the item key and bound before its listeners are
	 * set. Both listeners trigger a price query.
	 */
	private void addUpsellItem(UpsellItem item)
	{
		final LinearLayout linearLayout = (LinearLayout)((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.Layout2.md_upsell_item_switch_view, null);
		// The row's click listener only toggles the checkbox when the row has a tag, and this tag
		// provides it.
		linearLayout.setTag(item);
		upsellLayout.addView(linearLayout);
		upsellViews.put(item.key, linearLayout);
		bindUpsellItem(linearLayout, item);
		
		linearLayout.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				CompoundButton checkbox = (CompoundButton)v.findViewById(AppResources.Id.chkUpsell);
				// Tapping the row toggles the checkbox and recalculates the price. A direct tap on
				// the checkbox toggles it itself and only recalculates.
				if (v.getTag() != null)
				{
					if (checkbox.isChecked()) 
					{
						// setChecked does not call the checkbox's own OnClickListener, so a row
						// tap starts exactly one price query.
						checkbox.setChecked(false);
					} else 
					{
						checkbox.setChecked(true);
					}
					
					MDHolidayCardCartFragment.this.forceUpdatePrice(false);
				}
			}
		});
		
		CompoundButton button = (CompoundButton)linearLayout.findViewById(AppResources.Id.chkUpsell);
		button.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// The checkbox has already toggled itself by this point, so only the price query
				// is needed.
				MDHolidayCardCartFragment.this.forceUpdatePrice(false);
			}
		});
	}
	
	/**
	 * When the layout lacks upsell_relative, nothing is bound and the row shows the inflated
	 * layout's own content.
	 */
	private void bindUpsellItem(LinearLayout linearLayout, UpsellItem item)
	{
		LinearLayout upSellEntiry = (LinearLayout)linearLayout.findViewById(AppResources.Id.upsell_relative);
		if (upSellEntiry != null)
		{
			TextView txtUpsellTitle = (TextView)linearLayout.findViewById(AppResources.Id.txtUpsellTitle);
			txtUpsellTitle.setText(item.title);
	
			TextView textView = (TextView) linearLayout.findViewById(AppResources.Id.txtUpsellDesc);
			textView.setText(item.description);
	
			TextView priceText = (TextView) linearLayout.findViewById(AppResources.Id.txtUpsellPrice);
			// The item price is shown in the regional format through the same price_add template
			// as the shipping differences.
			String strPrice = CountryUtils.getRegionPrice(item.price);
			String priceString = String.format(getString(AppResources.DialogTextId.price_add), strPrice);
			priceText.setText(priceString);

			CompoundButton check = (CompoundButton)linearLayout.findViewById(AppResources.Id.chkUpsell);
			// This sets the selected state, not the checked state, so the initial checked value
			// comes from the layout.
			check.setSelected(item.selected);
			// Only items with a URL get the primary color and a click listener on the description.
			// The listener opens the URL in a PromoWebDialog.
			if (!TextUtils.isEmpty(item.url))
			{
				textView.setTextColor(getResources().getColor(AppResources.ColorRes.primary_color));
				final String url = item.url;
				textView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						PromoWebDialog dlg = new PromoWebDialog(getActivity())
						{
							@Override
							protected String getUrl()
							{
								return url;
							}
						};
						dlg.setCancelable(true);
						dlg.show();
					}
				});
			}
		}
	}
	
	/**
	 * Each field is set only if the row layout has it, so a layout missing a field simply leaves
	 * it out. The row is made visible at the end.
	 */
	private void fillItemRow(MDBaseHolidayOrderItem item, LinearLayout linearLayout, int count, String productName, String caption, String itemPrice, String itemAmount, String shippingPrice, String shippingAmount)
	{
		if (linearLayout == null)
			return;

		// The count is shown as a plain decimal number.
		TextView textView = (TextView)linearLayout.findViewById(AppResources.Id.lbCommonCount);
		if (textView != null)
			textView.setText(String.valueOf(count));
		
		textView = (TextView)linearLayout.findViewById(AppResources.Id.lblCommonSizeTitle);
		if (textView != null)
		{
			textView.setText(productName);
			// Easel sizes get 10 dp text in the listed countries, where the product names run
			// longer.
			boolean isEaselType = SizeTypeController.isEaselType(productName);
			if(isEaselType) {
				if (CountryUtils.isDE() || CountryUtils.isAT()) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
				}else if(CountryUtils.isFR()){
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
				}else if(CountryUtils.isIT()){
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
				}else if(CountryUtils.isES()){
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
				}else if(CountryUtils.isBE()){
					textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
				}
			}


		}
		
		textView = (TextView)linearLayout.findViewById(AppResources.Id.lblCommonPrice);
		if (textView != null)
		{
			textView.setText(itemPrice);
			// Discounted items get the strike-through flag OR-ed into the existing paint flags, so
			// the other text styling stays.
			if (item.isIs_discount())
			{
				textView.setPaintFlags(textView.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// A price equal to the FREE string, ignoring case, turns both the price and the amount
			// red.
			if(itemPrice.compareToIgnoreCase(getActivity().getResources().getString(AppResources.DialogTextId.strFREE)) == 0){
				textView.setTextColor(getResources().getColor(AppResources.ColorRes.clrRed));
			}
		}
		
		textView = (TextView)linearLayout.findViewById(AppResources.Id.lblCommonAmount);
		if (textView != null)
		{
			textView.setText(itemAmount);
			// The amount is reset to gray on every fill and turns red only when the price equals
			// the FREE string.
			textView.setTextColor(getResources().getColor(AppResources.ColorRes.shopping_cart_gray_text));

			if(itemPrice.compareToIgnoreCase(getActivity().getResources().getString(AppResources.DialogTextId.strFREE)) == 0){
				textView.setTextColor(getResources().getColor(AppResources.ColorRes.clrRed));
			}
		}

		linearLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void release() 
	{
		
	}
	
	@Override
	protected void trackView() 
	{
	}

	/**
	 * An empty cart adds no menu item, so navigateNextItem is not assigned here for that case.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!hasCartItems())
			return;
		
		navigateNextItem = CommonMenuUtils.CommonMenuCreation(menu, AppResources.DialogTextId.navigate_next,-1);
		
		// The menu item mirrors the continue button's enabled state when the menu is built. After
		// that, hold and afterQueryOrderInfo keep it in step.
		if (continueButton != null && navigateNextItem != null)
		{
			if (continueButton.isEnabled())
			{
				navigateNextItem.setEnabled(true);
			} else
			{
				navigateNextItem.setEnabled(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for home leaves the up navigation to the activity.
		if(item.getItemId() == android.R.id.home){
			return false;
		}else if(item.getItemId() == AppResources.Id.navigate_next){
			continueOperation();
			return true;
		}
		return false;
		
	} 
	
	/**
	 * Called by the base class when a price query finishes. It is the only place that re-enables
	 * the controls that forceUpdatePrice disabled through hold(true).
	 */
	@Override
	public void afterQueryOrderInfo(boolean succeed, String error) {
		// The price fields are re-enabled before a success or failure is known. On failure,
		// continue and next are disabled again below.
		this.hold(false);
		if (succeed)
		{
			if (continueButton != null)
				continueButton.setEnabled(true);
			if (navigateNextItem != null)
				navigateNextItem.setEnabled(true);

			// Each response brings a new list, and the entities are chosen from it again every
			// time.
			List<MDHolidayCardOrderInfo.ShippingMethodEntity> list = orderInfo.getShippingMethodEntities();

			// Expedited and overnight are reset before the scan, but standard is not. A response
			// without a level 1 entry keeps the previous standard entity.
			expeditedShippingEntity = null;
			overnightShippingEntity = null;
			// The list is used without a null check here, unlike updateOrder and showBottomCtrls,
			// which both allow a null list.
			for (int i = 0; i < list.size(); i++) {
				// For UK and IE, every shipping caption is replaced with one fixed string before
				// the entities are picked.
				if(CountryUtils.isUK() || CountryUtils.isIE()){
					list.get(i).setCaption(getActivity().getResources().getString(AppResources.DialogTextId.strUKShingping));
				}
				// Levels other than 1, 2 and 3 are ignored. If two entries share a level, the
				// later one wins.
				if (list.get(i).getShipping_service_level() == 1)
				{
					standardShippingEntity = list.get(i);
				} else if (list.get(i).getShipping_service_level() == 2)
				{
					expeditedShippingEntity = list.get(i);
				} else if (list.get(i).getShipping_service_level() == 3)
				{
					overnightShippingEntity = list.get(i);
				}
			}
			
			// update must run after the shipping entities are assigned, because the upgrade rows
			// and differences are read from them.
			this.update();

			// Clearing the flag after a successful recalculation lets the next continue press go
			// on to payment.
			if (needsRetry)
			{
				needsRetry = false;
			}
			
			// A non-empty message is shown as a toast even on success.
			if (error != null && !error.isEmpty())
			{
				SafeToast.makeText(getActivity(), error,1).show();
			}
		} else
		{
			if (error != null && !error.isEmpty())
			{
				SafeToast.makeText(getActivity(), error,1).show();
			}

			// After a failure, continue and next stay disabled until a later query succeeds. The
			// shipping switches and rows stay enabled, so the user can trigger one.
			if (continueButton != null)
				continueButton.setEnabled(false);
			if (navigateNextItem != null)
				navigateNextItem.setEnabled(false);
		}
	}

	// Shows only the shipping upgrade rows that the order offers
    protected void showBottomCtrls(){
        // A null list hides all upgrade rows and dividers. Otherwise each row shows only when its
        // entity exists, and the cart level is written back from shippingLevel.
        List<MDHolidayCardOrderInfo.ShippingMethodEntity> list = orderInfo.getShippingMethodEntities();
        // Reads the same list that afterQueryOrderInfo scanned, so the visible rows match the
        // current entities.
        if (list == null){
            upgradeShippingContainer.setVisibility(View.GONE);
            upgradeShippingTopDivider.setVisibility(View.GONE);
            overnightContainer.setVisibility(View.GONE);
            upgradeShippingDivider.setVisibility(View.GONE);
            selectMatteDivider.setVisibility(View.GONE);
        }else {

            // The expedited row and its top divider always share one visibility.
            if (expeditedShippingEntity == null){
                upgradeShippingContainer.setVisibility(View.GONE);
                upgradeShippingTopDivider.setVisibility(View.GONE);
            }else {
                upgradeShippingContainer.setVisibility(View.VISIBLE);
                upgradeShippingTopDivider.setVisibility(View.VISIBLE);

                setViewText(AppResources.Id.txtUpgrade, getResources().getString(AppResources.DialogTextId.TXT_UPGRADE_TO) + " " + expeditedShippingEntity.getCaption());
                setViewVisible(AppResources.Id.txtUpgrade, true);
            }

            // Example: expedited present and overnight absent shows the expedited row with both of
            // its dividers and hides the overnight row and the matte divider.
            if (overnightShippingEntity == null){
                overnightContainer.setVisibility(View.GONE);

                if (expeditedShippingEntity == null) {
                    upgradeShippingDivider.setVisibility(View.GONE);
                }else {
                    upgradeShippingDivider.setVisibility(View.VISIBLE);
                }

                selectMatteDivider.setVisibility(View.GONE);
            }else {
                overnightContainer.setVisibility(View.VISIBLE);
                upgradeShippingDivider.setVisibility(View.VISIBLE);
                selectMatteDivider.setVisibility(View.VISIBLE);

                setViewText(AppResources.Id.txtshipovernight, getResources().getString(AppResources.DialogTextId.TXT_UPGRADE_TO) + " " + overnightShippingEntity.getCaption());
                setViewVisible(AppResources.Id.txtshipovernight, true);
            }

            // The level is written back even when the matching entity is missing. Only the caption
            // and arrival labels depend on the entity.
            if (this.shippingLevel == 2)
            {
                MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kExpeditedShipping);
                if (expeditedShippingEntity != null)
                {
                    shippingMethodText.setText(withColon(expeditedShippingEntity.getCaption()));
                    if (list != null)
                    {
                        setViewText(AppResources.Id.payment_txtUpgrade, asCaption(expeditedShippingEntity.getCaption_est_business_days()));
                        setViewVisible(AppResources.Id.payment_txtUpgrade, list != null);
                    }
                }
            } else if (this.shippingLevel == 3)
            {
                MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kOvernightShipping);
                if (overnightShippingEntity != null)
                {
                    shippingMethodText.setText(withColon(overnightShippingEntity.getCaption()));
                    if (list != null)
                    {
                        setViewText(AppResources.Id.payment_txtUpgrade, asCaption(overnightShippingEntity.getCaption_est_business_days()));
                        setViewVisible(AppResources.Id.payment_txtUpgrade, list != null);
                    }
                }
            } else
            {
                MDHolidayCardCart.getInstance().setShippingServiceLevel(MDHolidayCardCart.kStandardShipping);
                if (standardShippingEntity != null)
                {
                    shippingMethodText.setText(withColon(standardShippingEntity.getCaption()));
                    if (list != null)
                    {
                        setViewText(AppResources.Id.payment_txtUpgrade, asCaption(standardShippingEntity.getCaption_est_business_days()));
                        setViewVisible(AppResources.Id.payment_txtUpgrade, true);
                    }
                }
            }
        }
    }

    /**
     * Called from the edit image's click listener.
     */
    protected abstract void onEditAddressClick();
	
	/**
	 * May return null, and updateSelectedShippingToInfo then leaves the name and address labels
	 * unchanged.
	 */
	protected abstract AddressBase getCurrentAddress();
	
	/**
	 * Reached only from continueOperation, after the network, retry and upload checks.
	 */
	protected abstract void gotoPayment();

    /**
     * Adds a trailing colon unless the text is empty or already ends with one. Example: "Standard"
     * becomes "Standard:".
     */
    private String withColon(String text) {
        if (!TextUtils.isEmpty(text) && !text.endsWith(":")) {
            // TextUtils.concat returns a CharSequence, so toString is needed to give back a
            // String.
            return TextUtils.concat(text, ":").toString();
        }
        return text;
    }

    /**
     * Returns its argument unchanged. Every arrival caption shown on this screen passes through
     * it.
     */
    private String asCaption(String text) {
        return text;
    }
}
