/*
 * Builds the face-mask design screen of the upsell flow. onCreateView reads the template id, loads
 * or creates the current MaskItem through MaskItemManager, binds the controls, and builds the
 * colour buttons and the quantity picker. onResume then loads the banner, and every banner path
 * ends in initPageView, which attaches the photo pager; the pager calls back into
 * initOverlayControls to size one reused McMaskView. Adding to the order runs doAddOrder, then
 * addOrderNow, which removes any item marked by cleanSelectedUpsellItem before procDoAddOrder puts
 * the mask into the cart. State is shared with the MyDealsUpsellManager, MaskItemManager and
 * MDCart singletons, and maskType decides which mask kinds need user photos, colour buttons and
 * enabled controls.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.upsell;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.PhotoPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Product;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskColorBg;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.upload.UploadManager2;
import com.zalrolix.views.AddAnotherDialog;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.ValuePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener MyDealsUpsellManager calls to clear a chosen upsell, and as the listener
 * AddAnotherDialog calls with the user's choice after a successful add.
 */
public class MaskUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener, AddAnotherDialog.AddAnotherListener{

	protected ImageView imageBanner;
	private TextView quantityView;
	private TextView quantityLabel;
	private LinearLayout quantityLayout;
	private LinearLayout colorLayout;
	private LinearLayout backLayout;
	private LinearLayout controlsLayout;
	private Button purchaseButton;
	protected RelativeLayout bannerLayout;
	private AddAnotherDialog addOrderDialog;
	/**
	 * Container size remembered by initOverlayControls so that later pages keep the first measured
	 * height; setTemplateId zeroes both values when the template changes.
	 */
	private int cachedHeight=0; 
	private int cachedWidth=0;
	private String templateId;
	private LinearLayout patternLayout;
	/**
	 * Template for templateId, loaded in loadMaskItem and setTemplateId; addAnother sets it to
	 * null.
	 */
	private MaskTemplate maskTemplate;
	private McMaskView maskView;
	/**
	 * Colour buttons in template order. Index 0 counts as the default, unedited colour; the first
	 * six go in patternLayout and the rest in colorLayout.
	 */
	private List<WDCircleColorButton> colorButtons = new ArrayList<WDCircleColorButton>(); 
	/**
	 * Set by cleanSelectedUpsellItem and used by doRemoveOrder, which deletes its cart items and
	 * sets it back to null.
	 */
	private MaskItem removableItem;
	/**
	 * Mask kind read from the template. Types 1, 4 and 5 need no user photo because the rendered
	 * view becomes the photo, and types 2 and 6 show no colour choice.
	 */
	private int maskType = 1;
	/**
	 * Mask count chosen in the picker; updateQuantity stores it in the item under the sku key.
	 */
	private int quantity = 1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		// With no valid product info no view is returned, so none of the set-up below runs and the
		// view fields stay unbound.
		if (!hasValidProductInfo())
		{
			return null;
		}
		
		rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_mask, container, false);
		rootView.setBackgroundColor(Color.WHITE);

		// A template id already set through setTemplateId wins over the argument bundle, because
		// setTemplateId re-creates this fragment by detaching and attaching it without changing
		// its arguments.
		if(templateId == null && getArguments() != null)
		{
			templateId = getArguments().getString("templateId");
		}
		
		Logger.i("Mc_Mask", "onCreateView mTemplateId " + templateId);
		
		// Order matters here. loadProductInfo sets skuInfo, which loadMaskItem uses as the sku key
		// of a new item, and loadMaskItem sets maskTemplate and the current item that the caption
		// and colour set-up read.
		Product productInfo = loadProductInfo();
		MaskItem maskItem =	loadMaskItem();
		
		// Views must be bound before the caption, colour and quantity steps, since all three write
		// to them.
		bindViews();
		
		setupCaptionButton();
		
		buildColorButtons();
		
		updateEnabledState();
		
		setupQuantity(maskItem, productInfo);
		
		purchaseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doAddOrder();					
			}
		});
			
		return rootView;
	}
	@Override
	protected void trackView() {
		McMenuTracker.trackMcMenuDesignView("design_mcmask_size");
	}
	
	/**
	 * Leaves the mask carousel position as it is and returns the activity to its gallery.
	 */
	public void onBackPressed() {
		((MDUpsellTemplateActivity)getActivity()).needResetMaskCarouselPosition(false);
		
		((MDUpsellTemplateActivity)getActivity()).jumpToGallery();
	}



	/**
	 * Takes the first sku of the current product as skuInfo. With no product or an empty sku list,
	 * skuInfo keeps whatever value it had before.
	 */
	private Product loadProductInfo() {
		
		Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
		List<Sku> skus = null;
		if(productInfo != null)
		{			
			skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
		}
				
		if(skus != null && skus.size() > 0)	
		{			
			skuInfo = skus.get(0);	
		}
		return productInfo;
	}

	/**
	 * Resumes the last MaskItem saved for this template, or starts a new one keyed by the template
	 * id and the sku key, and makes it the current item in MaskItemManager.
	 */
	private MaskItem loadMaskItem() {
		MaskItem maskItem = MaskItemManager.getInstance().getLastMaskItem(templateId);
		maskTemplate = MaskConfig.getMaskTemplate(templateId);		
		maskType = maskTemplate.getMask_type();
		
		if(maskItem == null)
		{
			maskItem = new MaskItem();
			maskItem.setTemplateId(templateId);
			maskItem.setSkuKey(skuInfo.getKey());	
		}
		else
		{				
			// A resumed item's first cart item becomes the selected cart item both here and in
			// MyDealsUpsellManager.
			selectedCartItem = maskItem.getCartItem(0);	
			MyDealsUpsellManager.getInstance().setSelectedCartItem(maskItem.getCartItem(0));
		}
		MaskItemManager.getInstance().setCurrentMaskItem(maskItem);
		return maskItem;
	}
	
	private void setupQuantity(final MaskItem maskItem,Product productInfo)
	{
		//get quantity
		quantity = (maskItem.getQuantity(productInfo.getDefKey()) == 0) ? 1 : maskItem.getQuantity(productInfo.getDefKey());
		
		updateQuantity(maskItem,quantity);		

		quantityLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				ValuePickerDialog dialog = new ValuePickerDialog();
				dialog.setResultListener(new ValuePickerDialog.ResultListener()
				{
					@Override
					public void onResult(int value, String string)
					{	
						// The picked value goes into the field first, because updateQuantity reads
						// the field for its label.
						quantity = value;

						updateQuantity(maskItem,quantity);
					}
				});
				
				Bundle bundle = new Bundle();
				// The dialog opens on the current count, with the count type, under the quantity
				// title.
				bundle.putInt("count", quantity);
				bundle.putString("type", "count");
				dialog.setArguments(bundle);
				dialog.setDialogTitle(AppConfig.getApplication().getString(AppResources.string.TXT_UPSELL_QUANTITY));
				dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
			}
		});
		
	}

	
	/**
	 * Writes the count into the item under the sku key, then picks the plural text when the field
	 * is above 1, so 1 reads as a single mask and 2 as masks. The label reads the field rather
	 * than the parameter; both callers pass the field.
	 */
	private void updateQuantity(MaskItem maskItem,int quantity)
	{
		maskItem.setQuantity(skuInfo.getKey(), quantity);
		
		if(this.quantity > 1)
			quantityView.setText(getString(AppResources.string.TXT_FACE_MASKS_SIZE, this.quantity));
		else
			quantityView.setText(getString(AppResources.string.TXT_FACE_MASK_SIZE, this.quantity));
		
	}

	/**
	 * Looks up the controls in the inflated root and creates the single McMaskView that
	 * initOverlayControls later moves into each page's photo layout.
	 */
	private void bindViews() {
		
		quantityLayout = (LinearLayout) rootView.findViewById(AppResources.Id.choose_quantity_layout);
		backLayout = (LinearLayout) rootView.findViewById(AppResources.Id.choose_back_layout) ;
		colorLayout = (LinearLayout) rootView.findViewById(AppResources.Id.select_color_layout);
		patternLayout = (LinearLayout) rootView.findViewById(AppResources.Id.select_pattern_layout);
		controlsLayout = (LinearLayout) rootView.findViewById(AppResources.Id.layout_ctrls);
		viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);
		quantityView = (TextView)rootView.findViewById(AppResources.Id.choose_quantity);
		quantityLabel = (TextView)rootView.findViewById(AppResources.Id.choose_quantity_text);
		purchaseButton = (Button)rootView.findViewById(AppResources.Id.button_purchase);
		bannerLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
		imageBanner = (ImageView) rootView.findViewById(AppResources.Id.image_banner);	
		
		maskView = new McMaskView(getActivity());		
		
		setViewLayoutParams();

	}
	/**
	 * Redraws the mask view with the current type, item and template.
	 */
	private void refreshMaskView()
	{
		if(maskView != null)
		{

			maskView.updateData(maskType, MaskItemManager.getInstance().getCurrentMaskItem(), maskTemplate);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (getView() == null)
		{
			return;
		}
        updateEnabledState();
		loadBanner();
	}
	
	/**
	 * Builds a fresh pager adapter for the current template on each call; loadBanner calls it once
	 * its banner path finishes, including on failure.
	 */
	protected void initPageView() {


		pagerAdapter = new PhotoPagerAdapter(this,templateId);
			
		viewPager.setAdapter(pagerAdapter);	
		viewPager.setBackgroundColor(0xff0000);
		viewPager.setBackgroundResource(AppResources.drawable.empty);
		
	}

	
	/**
	 * Rebuilds the colour choices from the template's colour backgrounds. Type 5 takes the first
	 * colour without showing buttons. Other types that have colours get one circular button per
	 * colour, and a click selects only that button, stores its colour and background in the
	 * current item, and redraws the mask.
	 */
	private void buildColorButtons()
	{
		colorButtons.clear();
		backLayout.setVisibility(View.VISIBLE);
		colorLayout.removeAllViews();
		patternLayout.removeAllViews();
		colorLayout.setVisibility(View.GONE);
		
		final  MaskItem maskItem= MaskItemManager.getInstance().getCurrentMaskItem();
		
		List<MaskColorBg> colorList = new ArrayList<MaskColorBg>(); 
		colorList.addAll(maskTemplate.getMaskColorBgs());
		// types 2 and 6 have no color choice
		if( maskType != 2 && maskType != 6 && !colorList.isEmpty()){
			if(maskType == 5)
			{
				MaskColorBg maskColor = colorList.get(0);
				maskItem.setColor(maskColor.color);		
				maskItem.setMaskColorBg(maskColor);
			}
			else
			{		
				for (MaskColorBg bg : colorList)	
				{
					String colorStr = bg.color;
					 final WDCircleColorButton colorButton = new WDCircleColorButton(getContext(), CommonUtils.colorWithHexString(colorStr));
					 colorButton.setTag(bg);
					 colorButton.setOnClickListener(new View.OnClickListener() {										
								
								@Override
								public void onClick(View v) {	
									try
									{
										WDCircleColorButton btn = (WDCircleColorButton)v;
										btn.setSelected(true);
										for (WDCircleColorButton colorButtontTemp : colorButtons)
										{
											if (v != colorButtontTemp)
											{
												colorButtontTemp.setSelected(false);
											}
										}
										MaskColorBg bg = (MaskColorBg) v.getTag();
										
										// Choosing the first colour marks the item as unedited;
										// any other colour marks it as edited.
										if(colorButtons.indexOf(btn) == 0)
											maskItem.setEdit(false);//default first one not edited,other edited
										else
											maskItem.setEdit(true);
											
										maskItem.setColor(bg.color);										
										maskItem.setMaskColorBg(bg);	
										maskView.updateData(maskView.getMaskType(), maskItem, maskView.getMaskTemplate());
									}catch(Exception ex)
									{
										ex.printStackTrace();
									}
								}
					 });
					 
					 RelativeLayout colorButtonLayout = new RelativeLayout(getActivity());
								    
					 
					 LinearLayout.LayoutParams layoutParams = null;
					 RelativeLayout.LayoutParams borderLayoutParam = null;
					 // The base width is a sixth of the screen width minus 100dp; for example, a
					 // 1080px screen at 3x density gives (1080 - 300) / 6 = 130px.
					 int colorBtnSize = (CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dipToPixels(getActivity(), 100f)) / 6;
					 int imgSize = 0;
					 // On tablets the button is a fixed 60dp square, centred in a cell that is a
					 // sixth of the remaining width wide.
					 if (CommonUtils.isPossibleTabletDevice(AppConfig.getApplication()))
					 {
						 colorBtnSize = CommonUtils.dipToPixels(getActivity(), 60);
						 layoutParams = new LinearLayout.LayoutParams((CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dipToPixels(getActivity(), 100f)) / 6, colorBtnSize);
						 borderLayoutParam = new RelativeLayout.LayoutParams(colorBtnSize, colorBtnSize);
						 borderLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
					 }
					 else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2)
					 {
						 imgSize = colorBtnSize;
						 layoutParams =  new LinearLayout.LayoutParams(colorBtnSize, imgSize);
						 borderLayoutParam = new RelativeLayout.LayoutParams(colorBtnSize, imgSize);
					 }
					 else
					 {
						 imgSize = (int)(colorBtnSize * 0.9f);
						 layoutParams =  new LinearLayout.LayoutParams(colorBtnSize, imgSize);
						 borderLayoutParam = new RelativeLayout.LayoutParams(imgSize, imgSize);
					 }

					 
								
					 // The colour already stored in the item is restored by clicking its button at
					 // once. This writes the colour back, redraws the mask, and deselects the
					 // buttons built before it.
					 if(maskItem.getColor()!= null && TextUtils.equals(maskItem.getColor(), bg.color))
					 {
						 colorButton.setSelected(true);	
						 colorButton.performClick();
					 }
					 borderLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
					 colorButtons.add(colorButton);
					 colorButtonLayout.addView(colorButton, borderLayoutParam);
					 // Buttons one to six go in the pattern row; the seventh and later go in a
					 // second row, which becomes visible at that point.
					 if(colorButtons.size() < 7)										
					 {																						 
						 patternLayout.addView(colorButtonLayout, layoutParams);
					 }
					 else
					 {
						 colorLayout.setVisibility(View.VISIBLE);			
						 colorLayout.addView(colorButtonLayout, layoutParams);
					 }								
										
				}					
				
				// With no stored colour, the first button is clicked so the item gets the
				// template's first colour.
				if(TextUtils.isEmpty(maskItem.getColor()))
					colorButtons.get(0).performClick();
				
				// A single colour leaves nothing to choose, so the row is hidden.
				if(colorButtons.size() <= 1)
					patternLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Shows the caption control only when the template has a default caption slot. Its label reads
	 * edit when the slot has default text or the current caption has content, and add otherwise;
	 * tapping it opens text editing.
	 */
	private void setupCaptionButton()
	{
		View captionLayout = rootView.findViewById(AppResources.Id.add_caption_layout);
		TextView btnTxt = (TextView) rootView.findViewById(AppResources.Id.btn_add_text);
		captionLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openCaptionEdit();
			}
		});
		
		CaptionSlot slot = maskTemplate.getDefaultCaptionSlot();		
		if(slot != null)
		{
			captionLayout.setVisibility(View.VISIBLE);
			
			MaskCaption caption = MaskItemManager.getInstance().getCurrentMaskItem().getDefaultCaption();
				
			if(!TextUtils.isEmpty(slot.defaultText) || ( caption != null && !TextUtils.isEmpty(caption.getContent())))
			{								
				btnTxt.setText(AppResources.string.TXT_MASK_EDIT_TEXT);	
			}				
			else 
			{								
				btnTxt.setText(AppResources.string.TXT_HC_ADD_TEXT);	
			}
		}
		else
		{
			captionLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Enables the quantity and purchase controls for mask types 1, 4 and 5, whose photo comes from
	 * the rendered view. Other types are enabled only once the current item has a first cart item.
	 */
	private void updateEnabledState() 
	{
		boolean enabled = false;
		
		if (maskType == 1 		//for single photo mask, not check cart item
		||  maskType ==	5
		|| (MaskItemManager.getInstance().getCurrentMaskItem() != null && MaskItemManager.getInstance().getCurrentMaskItem().getCartItem(0) != null)		
		|| maskType == 4
		)
		{
			enabled = true;
		}
		quantityView.setEnabled(enabled);
		quantityLabel.setEnabled(enabled);
		quantityLayout.setEnabled(enabled);
		purchaseButton.setEnabled(enabled);
	}
	
	/**
	 * Switches the template. A different non-null id drops the cached container size so that it is
	 * measured again, and the template and mask type are reloaded. Detaching and attaching this
	 * fragment then runs onCreateView again with the new id.
	 */
	public void setTemplateId(String templateId) {
		if (templateId != null && !templateId.equals(this.templateId))
		{
			cachedHeight=0;
			cachedWidth=0;
		}
		this.templateId = templateId;
		
		maskTemplate = MaskConfig.getMaskTemplate(templateId);
		maskType = maskTemplate.getMask_type();
		
		FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
		
		// Reordering is turned off on Android O and later, so the detach and attach are run in
		// order rather than merged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			ft.setReorderingAllowed(false);
		}
					
        ft.detach(this).attach(this).commit();
	}

	/**
	 * Warns that the caption is still unchanged. Proceed adds the order anyway and Back opens the
	 * caption editor; any failure to build or show the dialog is only logged.
	 */
	private void showEditWarning()
	{
		try
		{
			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setMessage(AppResources.string.TXT_MASK_WARNING_TXT_EDIT)
			.setPositiveButton(AppResources.string.TXT_PROCEED, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					addOrderNow();
				}
			})
			.setNegativeButton(AppResources.string.TXT_BACK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					openCaptionEdit();
					dialog.dismiss();
				}
			}).create();
			
			alert.setOnShowListener(dialog -> tintWarningButtons(alert, dialog));
			alert.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gives both warning buttons the primary colour once the dialog is shown, because the buttons
	 * are only available after show.
	 */
	private void tintWarningButtons(AlertDialog alert, DialogInterface dialog) {
		// Set the positive button text color programmatically
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.color.colorPrimary));

		// Set the negative button text color programmatically
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.color.colorPrimary));
	}

	/**
	 * For types 1, 4 and 5, first turns the rendered mask into a photo cart item. When every photo
	 * slot is filled, each cart item of the current item gets the default caption text and colour
	 * filled in, plus its count and edit info, and is added to the cart; the item is added to the
	 * manager. This fragment is then registered to clear the choice. Otherwise the method reports
	 * how many photos are missing and returns false.
	 */
	public boolean procDoAddOrder()
	{
    	
    	
    	MaskItem maskItem = null;	
    	if(maskType == 1 
	    	|| maskType == 5
	    	|| maskType == 4)
	    	{		
				addDefaultPhoto();		
	    	}
    	    	
    	maskItem = MaskItemManager.getInstance().getCurrentMaskItem();			
    	if(maskItem == null)return false;   	   	
    	
    	if(maskItem.isAddedAllPhotos())
    	{
    		if(skuInfo!= null)
    		{
    		for (MDCart.MDCartItem cartItem : maskItem.getCartItems())								
    		{
				// The count is read per sku key and written back after the edit info is set.
				int quantity = maskItem.getQuantity(skuInfo.getKey());
				//set photo count and caption
				
				MaskCaption maskCaption = maskItem.getDefaultCaption();
				
				if(maskCaption != null)
				{
					try{
						CaptionSlot slot = maskTemplate.getDefaultCaptionSlot();
						// An empty caption that the user never edited takes the slot's default
						// text.
						if(!maskCaption.isLocalEdited() && TextUtils.isEmpty(maskCaption.getContent()))
							maskCaption.setContent(slot.defaultText);
						
						// A caption without a colour takes the colour background's default text
						// colour, or the slot colour when there is no background or it has no
						// default.
						if(TextUtils.isEmpty(maskCaption.getColor()))
						{
							MaskColorBg bg = maskItem.getMaskColorBg();
							if(bg == null || TextUtils.isEmpty(bg.defaultTextColor))
							{
								maskCaption.setColor(CommonUtils.hexStringForColor(slot.color));
								
							}
							else
							{
								maskCaption.setColor(bg.defaultTextColor);
							}
							
							
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				// Edit info and count are attached only when the item has a default photo.
				if(maskItem.getDefaultPhoto() != null)
				cartItem.setPCUCountAndEditInfo(skuInfo.getKey(), quantity,maskItem.getDefaultPhoto().getEditInfo());
				maskItem.setQuantity(skuInfo.getKey(), quantity);
				
				MDCart.getInstance().addItem(cartItem);
				
				MaskItemManager.getInstance().addMaskItem(maskItem);

    		}
			updateAddToOrderButton();
    		}
    		
    	}else
    	{
    		
    		MaskTemplate maskTemplate = MaskConfig.getMaskTemplate(maskItem.getTemplateId());
    		if(maskTemplate == null)return false;

	    	ArrayList<PhotoSlot> slots = maskTemplate.getPhotoSlots();
	    	if(slots == null || slots.isEmpty()) return false;
	    	// For example, 3 slots with 1 photo added gives 2 and the count warning; exactly one
	    	// missing photo uses the singular message instead.
	    	int must_select_count = slots.size() - maskItem.getAddedPhotosNum();
	    	
	    	if(must_select_count != 1)
	    	{
    		
				String warning = String.format(AppConfig.getApplication().getString(AppResources.string.TXT_MASK_SELECT_WARNING), must_select_count);							
				showMessage(warning);
	    	}
	    	else
	    	{
				showMessage(AppConfig.getApplication().getString(AppResources.string.TXT_MASK_SELECT_WARNING_2));
	    	}
			return false;
    	}
    	
		updateNothanksContinueButton();
		MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);					
		return true;
	}
	/**
	 * Saves the mask view's cached bitmap as a JPEG in the cache view folder and describes it as a
	 * local Photo whose id and path are the file URI. It adds the photo to the cart as an
	 * upsell-only item, makes that the selected cart item, links it to the current mask item, and
	 * queues its upload.
	 */
	public void addDefaultPhoto(){
		Photo photo = new Photo();				
		Bitmap bmp = maskView.getCachedBmpOfView();
		photo.width = bmp.getWidth();
		photo.from = Source.Local;
		photo.timestamp = System.currentTimeMillis();
		photo.height = bmp.getHeight();
		String fileName = CommonUtils.convertBitmapToJpgFile(bmp, getDefaultPhotoPath());
		photo.path = "file://" + fileName;
		File file = new File(fileName);
		photo.name =  file.getName();
		photo.size = String.valueOf(file.length());
		photo.id = photo.path;
		MDCart.MDCartItem cartItem = MDCart.getInstance().addPhotoforPCU(photo.path, null, photo.path, photo, false);
		cartItem.setJustForUpsell(true);

		// set the selected cartitem as the current one
		MyDealsUpsellManager.getInstance().setSelectedCartItem(cartItem);
		selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
		MaskPhoto maskPhoto = new MaskPhoto();
		maskPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
		MaskItem maskItem = MaskItemManager.getInstance().getCurrentMaskItem();
		maskItem.addPhoto(maskPhoto);					
		maskItem.addCartItem(selectedCartItem);
		maskItem.setUid(selectedCartItem.getItemID());
		MaskItemManager.getInstance().setCurrentMaskItem(maskItem);
		
	
		UploadManager2.sharedController().addTask(selectedCartItem.getItemID());
	}
	@Override
	public boolean doAddOrder() {
		
		MaskItem maskItem =	MaskItemManager.getInstance().getCurrentMaskItem();

		if(maskItem.isDefaultCaption(0))// check must edit caption here
		{
			showEditWarning();
			return false;
		}
		
		addOrderNow();
		return true;
	}
	/**
	 * Removing first drops the cart items of any item marked by cleanSelectedUpsellItem, so adding
	 * again does not leave the old copy. The add-another dialog opens only after a successful add.
	 */
	private void addOrderNow()
	{
		doRemoveOrder();
		boolean result = procDoAddOrder();
		if(!result)return;
		
		addOrderDialog = new AddAnotherDialog(getActivity(), this);
		addOrderDialog.show();
		
		
	}

	@Override
	public void addAnother(boolean addMore)
	{
		addOrderDialog.dismiss();
		if(addMore)
		{
			MaskItemManager.getInstance().setCurrentMaskItem(null);
			maskTemplate = null;
			templateId = null;
			MaskItemManager.getInstance().getMaskItemMap().clear();
			((MDUpsellTemplateActivity)getActivity()).needResetMaskCarouselPosition(true);
			MDCart.getInstance().setPreviewBitmap(super.getPreviewBitmap(viewPager));
			((MDUpsellTemplateActivity)getActivity()).jumpToGallery();
		}
		else
		{
			((MDUpsellTemplateActivity)getActivity()).GotoNext();
		}
	}

	@Override
	public void checkoutEnable(boolean en) {

	}

	@Override
	public void displayPhoto(Sku skuInfo, Bitmap bitmap, ViewGroup container,
			ViewGroup.LayoutParams layoutparams, ImageTouchView placeHolderView,
			boolean fadeInAnimate) {

	}


	/**
	 * Deletes each cart item of the marked item from the cart together with its sku count, resets
	 * the item unless it is the one being edited, and removes it from the manager's list. It then
	 * unregisters the clear listener and clears the mark. Without a mark it does nothing, and
	 * errors are only logged.
	 */
	public void doRemoveOrder()	
	{
		try{			
			
			if (removableItem == null) {
				return;
			}
			MaskItem maskItem = removableItem;

			if(maskItem.getCartItems() != null && maskItem.getCartItems().size() > 0)
			{

				for (MDCart.MDCartItem cartItem : maskItem.getCartItems())
				{

					MDCart.getInstance().deleteItem(cartItem);

					cartItem.deletePCUCountAndEditInfo(skuInfo.getKey());
				}
				if (maskItem != MaskItemManager.getInstance().getCurrentMaskItem())
					maskItem.resetMaskItem();
				MaskItemManager.getInstance().getMaskItemList().remove(maskItem);

			}			

			updateAddToOrderButton();
			updateNothanksContinueButton();
			
			MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);

			removableItem = null;
			MaskItemManager.getInstance().setMaskItemNeedToRemoveWhenBack(false);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		
	}
	public void updateAddToOrderButton() {
		
	}
	
	public void updateNothanksContinueButton() {
		
	}
	
	/**
	 * Sizes this page's template area and moves the shared mask view into it. Photo taps go to the
	 * photo picker and caption taps to the text editor.
	 */
	@Override
	public  void initOverlayControls(final ViewGroup container, UpsellTemplate upsellTemplate, int quantity,int groupIndex,int position) 
	{	
			
		int height = container.getHeight();
		int width = container.getWidth();
		
		// The first measured size is cached, and a later container of the same width reuses the
		// cached height. For example, a first call at 1000 wide and 1200 high caches 1200, so a
		// later 1000-wide container of 900 still gets 1200, while a 1200-wide one uses its own
		// height.
		if(cachedHeight >0 && cachedWidth == width)
			height = cachedHeight;
		else if(cachedHeight ==0 || cachedWidth ==0)
		{
			cachedHeight = height;
			cachedWidth = width;
		}
											
		FrameLayout layout = (FrameLayout) container.findViewById(AppResources.Id.template_container);
		RelativeLayout photoLayout = (RelativeLayout) container.findViewById(AppResources.Id.photo_view_layout);
		layout.setVisibility(View.VISIBLE);
		layout.getLayoutParams().height = height;
		
		FrameLayout.LayoutParams params =layoutParamsFor(height, width, photoLayout);
		
		params.gravity= Gravity.CENTER;
		
		maskView.maskWidth = params.width;
		maskView.maskHeight = params.height;
		
		// The one shared mask view is detached from any earlier page before joining this one,
		// since an Android view can have only one parent.
		photoLayout.removeAllViews();
		if(maskView.getParent() != null)
		{
			((ViewGroup)maskView.getParent()).removeView(maskView);
		}
		photoLayout.addView(maskView);
				
		
		refreshMaskView();
		
		maskView.setCallBack(new McMaskView.MaskViewCallback() {		
			@Override
			public void userSelectPhoto(String uId) {
				selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, container, maskView, templateId, uId,pickerCallback);
				
			}
			
			@Override
			public void userClickCaption() {
				openCaptionEdit();		
			}
		});

	}
	/**
	 * Marks the caption as no longer initial, then asks the activity to open text editing for this
	 * template at the current pager page.
	 */
	private void openCaptionEdit()
	{
		MaskCaption caption = maskView.getMaskCaption();
		if(caption != null)
		{
			try {
				caption.setIsInitial(false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ViewPager viewPager = this.viewPager;
		((MDUpsellTemplateActivity)getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
	}
	/**
	 * Makes the photo area a square whose side is the smaller of the height and the width less
	 * 100dp; for example, a height of 900 and a width of 1080 at 3x density give min(900, 780) =
	 * 780. The caller then overrides the gravity to centre.
	 */
	private FrameLayout.LayoutParams layoutParamsFor(int h, int screenWidth, ViewGroup reuserView) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) reuserView.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		params.width = Math.min(h, screenWidth - CommonUtils.dipToPixels(getContext(), 100));
		params.height = params.width;
		return params;
	}

	/**
	 * Tablets and PHONE_1x2 screens get a 20dp top margin and 34dp of bottom padding; other phones
	 * get 5dp and 10dp.
	 */
	public void setViewLayoutParams(){

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)quantityLayout.getLayoutParams();

		if(!CommonUtils.isPossibleTabletDevice(AppConfig.getApplication()) && CommonUtils.checkDeviceType(AppConfig.getApplication()) != CommonUtils.ScreenType.PHONE_1x2)
		{
			params.topMargin = CommonUtils.dipToPixels(getActivity(), 5);
			controlsLayout.setPadding(0, 0, 0, CommonUtils.dipToPixels(getActivity(), 10));
		}
		else
		{
			params.topMargin = CommonUtils.dipToPixels(getActivity(), 20);
			controlsLayout.setPadding(0, 0, 0, CommonUtils.dipToPixels(getActivity(), 34));
		}

	}

	/**
	 * Marks the current item for removal on the next add and tells the manager whether a removal
	 * is pending, which loadBanner also reads.
	 */
	@Override
	public void cleanSelectedUpsellItem()
	{
		removableItem = MaskItemManager.getInstance().getCurrentMaskItem();
		MaskItemManager.getInstance().setMaskItemNeedToRemoveWhenBack(removableItem != null);
	}

	/**
	 * Names each file by the current time in milliseconds, inside a view folder of the app cache
	 * that is created when absent.
	 */
	public String getDefaultPhotoPath()
	{
		File dir = new File(getContext().getCacheDir() + File.separator + "view");
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		return dir.getPath() + File.separator + System.currentTimeMillis() + ".jpg";
	}

	/**
	 * Chooses a variant of the product's banner URL. In the McMask flow it uses the deeplink
	 * variant when mask items are in the cart and none is pending removal, and the free variant
	 * otherwise. From My Deals, with an empty cart or a pending removal, it uses the free designer
	 * variant. Every path below ends by calling initPageView.
	 */
	private void loadBanner()
	{
		Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
		if(productInfo == null)return;

		initBannerTopMargin(productInfo, imageBanner);
		String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
		if(McMaskManager.getInstance().isMcMask())
		{
			if(!MaskItemManager.getInstance().isMaskItemNeedToRemoveWhenBack()
				&& MaskItemManager.getInstance().getMaskCartItemCount() > 0)
			{
				bannerUrl = bannerUrl.replace("_designer", "_pcu_deeplink");
			}
			else
			{
				bannerUrl = bannerUrl.replace("_designer", "_free_pcu_deeplink");
			}
		}
		else if(MyDealsUpsellManager.getInstance().isFromMyDeals()
			&& (MaskItemManager.getInstance().isMaskItemNeedToRemoveWhenBack()
				|| MaskItemManager.getInstance().getMaskCartItemCount() == 0))
		{
			bannerUrl = bannerUrl.replace("_designer", "_free_designer");
		}

		if(!TextUtils.isEmpty(bannerUrl))
		{
			// URLs not ending in jpg, jpeg or png carry live banner JSON. It is read from
			// SecurePrefs under the URL's hash, or fetched, and its value object is then cached
			// under that hash.
			if(!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png"))
			{
				// not an image: the url describes a live banner, cached by url hash
				String cached = SecurePrefs.instance().getString("" + bannerUrl.hashCode(), "");
				if(!TextUtils.isEmpty(cached))
				{
					try {
						showLiveBanner(new JSONObject(cached));
					} catch (Exception e) {
						e.printStackTrace();
					}
					initPageView();
				}
				else
				{
					final String url = bannerUrl;
					ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
						@Override
						public void onSuccess(JSONObject result) {
							if(getContext() != null && result != null)
							{
								JSONObject value = result.optJSONObject("value");
								if(value != null)
								{
									SecurePrefs.instance().putString("" + url.hashCode(), value.toString());
									showLiveBanner(value);
								}
							}
							initPageView();
						}

						@Override
						public void onFailure(String message) {
							initPageView();
						}

						@Override
						public void onFinish() {
						}
					});
				}
			}
			else
			{
				ImageCacheManager.getInstance().loadImage(bannerUrl, imageBanner, new ImageCacheManager.ImageLoadListener() {
					@Override
					public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
						if(bitmap != null)
						{
							params.width = CommonUtils.getScreenWidth(getActivity());
							// The height keeps the image's aspect ratio; for example, a 1200x400
							// image on a 1080px screen gets 360.
							params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
						}
						view.setLayoutParams(params);
						((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
						initPageView();
					}
				});
			}
		}
		else
		{
			initPageView();
		}
	}

	/**
	 * Replaces the banner area with a live banner view. When the JSON holds both add_another and
	 * free entries, the one matching the add-another workflow is used; otherwise the whole object
	 * is used.
	 */
	private void showLiveBanner(JSONObject banner)
	{
		MaskLiveBannerView bannerView = new MaskLiveBannerView(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageBanner.setVisibility(View.GONE);
		if(!banner.isNull("add_another") && !banner.isNull("free"))
		{
			bannerView.updateBannerTitle(McMaskManager.getInstance().isAddAnotherWorkflow() ? banner.optJSONObject("add_another") : banner.optJSONObject("free"));
		}
		else
		{
			bannerView.updateBannerTitle(banner);
		}
		bannerView.setLayoutParams(params);
		bannerLayout.removeAllViews();
		bannerLayout.addView(bannerView);
	}

	/**
	 * Shows a one-button message; any failure is only logged.
	 */
	private void showMessage(String message)
	{
		try
		{
			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setMessage(message)
			.setPositiveButton(AppResources.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which))
			.create();

			alert.setOnShowListener(dialog -> tintMessageButtons(alert, dialog));
			alert.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	private void tintMessageButtons(AlertDialog alert, DialogInterface dialog) {
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.color.colorPrimary));
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.color.colorPrimary));
	}

	/**
	 * Marker passed to selectPhoto when the mask view asks for a photo.
	 */
	private McMaskView.MaskViewMarker pickerCallback =new McMaskView.MaskViewMarker() {
	};

}
