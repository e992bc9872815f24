/*
 * Lets the user edit the return address printed on a holiday-card envelope and shows a live
 * preview of the envelope. On view creation it loads the cached return-address template and the
 * cached shipping address, copies address values into the template's text slots, and binds one
 * EditText per slot the template has, hiding the rest. Each edit updates the slot text, colours
 * characters past the slot's limit, and posts MESSAGE_REFRESH to the handler, which redraws that
 * slot in the preview held by pagerHolder. Continuing checks lengths, stores the template's cart
 * JSON, writes the form back into the cached address and prefs, then goes to the stamp offer or
 * the shopping cart.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils.ScreenType;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.ResourceIds.StringIds;
import com.zalrolix.resources.AppResources.ColorRes;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.resources.AppResources.Id;
import com.zalrolix.resources.AppResources.Layout2;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.EnvelopeFrameView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTextSlot;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTextSlot.TEXT_SLOT_TYPE;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDTemplateAddressInfo;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class ReturningAddressFragment2 extends HolidayCardFragment {

	/**
	 * Message code that the text watchers and refreshAddress2Mode post; msg.obj carries the
	 * TEXT_SLOT_TYPE whose field should be redrawn in the preview.
	 */
	public static int MESSAGE_REFRESH = 10000; 
	protected static String TAG = ReturningAddressFragment2.class.getSimpleName();

	/**
	 * Pixel size passed as both width and height of the envelope view. It is computed once in
	 * initPageView while it is still <= 0.
	 */
	private int pageWidth=0;
	protected int currentPage = 0; 
	protected RelativeLayout containerPager;
	protected RelativeLayout pagerView;
	protected View pagerItemView;
	protected EnvelopePagerHolder pagerHolder;
	protected MDHolidayCardAddressDesignTemplate template;

	protected EditText theCaptionEdit;
	protected Button makeEnvelopeButton;
	protected EditText fullNameEdit;
	protected EditText firstNameEdit;
	protected EditText lastNameEdit;
	protected EditText address1Edit;
	protected EditText address2Edit;
	protected EditText cityStateEdit; 
	protected EditText zipCodeEdit;
	protected EditText monogramEdit;
	protected ProgressDialog progressDialog;
	/**
	 * Read once when the fragment is constructed. It may be null, in which case the slots keep the
	 * template's own text and nothing is written back to prefs on save.
	 */
	protected MDTemplateAddressInfo cachedAddress = MDHolidayCardTemplateManager.getInstance().getCachedShippingAddress();
	/**
	 * Maps each bound slot type to its field. bindEditText and setupEditText fill it, and
	 * refreshAddress2Mode walks it.
	 */
	protected HashMap<TEXT_SLOT_TYPE, EditText> slotEditTexts = new HashMap<TEXT_SLOT_TYPE, EditText>();
	/**
	 * Fields in binding order. saveAndContinue and hasOverLimitText cast each field's tag to its
	 * slot, so an entry is expected to carry a slot tag.
	 */
	protected ArrayList<EditText> editTexts = new ArrayList<EditText>(); 
	/**
	 * One span object is reused for every edit. Setting a span that is already attached to an
	 * Editable moves its range instead of adding a copy, so each watcher pass repositions the same
	 * two spans.
	 */
	protected ForegroundColorSpan errorSpan; 
	protected ForegroundColorSpan blackSpan; 
	private Vibrator vibrator; 
	
	/**
	 * Debounced preview refresh. The slot type in msg.obj selects the matching field, readSlot
	 * copies that field's text into its tagged slot, and only that slot is redrawn. A type that is
	 * not listed, or a field with no tag, yields null and nothing is redrawn.
	 */
	protected Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_REFRESH) {
				TEXT_SLOT_TYPE slotType = (TEXT_SLOT_TYPE)msg.obj;

				MDHolidayCardAddressDesignTextSlot slot = null;
				if(slotType==TEXT_SLOT_TYPE.FULL_NAME) {
					slot = readSlot(fullNameEdit);
				} else if(slotType==TEXT_SLOT_TYPE.FAMILY_NAME) {
					slot = readSlot(lastNameEdit);
				} else if(slotType==TEXT_SLOT_TYPE.FIRST_NAME) {
					slot = readSlot(firstNameEdit);
				} else if(slotType==TEXT_SLOT_TYPE.ADDRESS1) {
					slot = readSlot(address1Edit);
				}  else if(slotType==TEXT_SLOT_TYPE.ADDRESS2) {
					slot = readSlot(address2Edit);
				} else if(slotType==TEXT_SLOT_TYPE.CITY_STATE) {
					slot = readSlot(cityStateEdit);
				} else if(slotType==TEXT_SLOT_TYPE.ZIP_CODE) {
					slot = readSlot(zipCodeEdit);
				} else if(slotType==TEXT_SLOT_TYPE.MONOGRAM) {
					slot = readSlot(monogramEdit);
				} else if(slotType==TEXT_SLOT_TYPE.CAPTION_THE) {
					slot = readSlot(theCaptionEdit);
				}
				if(slot !=null) {
					if(pagerHolder!=null)
						pagerHolder.refreshEnvelopeView(slot);
				}

			}
			super.handleMessage(msg);
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true); // we have option menu
		
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			//Enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		
		// The template may be null. initPageView then binds no fields, and the fields keep the
		// layout's default visibility.
		template = MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplateCache(templateId);
		if(CommonUtils.checkDeviceType(AppConfig.getApplication()) == ScreenType.PAD_3x4) {
			view = inflater.inflate(Layout2.fragment_holidaycard_edit_returning_address_pad, container, false);
		} else {
			view = inflater.inflate(Layout2.fragment_holidaycard_edit_returning_address, container, false);
		}
		// The dialog, the spans and the vibrator are created before initPageView so the fields and
		// watchers it sets up can use them.
		progressDialog = new ProgressDialog(getActivity());
		blackSpan = new ForegroundColorSpan(Color.BLACK);
		errorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.invalid_caption_color));
		vibrator = (Vibrator) getActivity().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		initPageView(inflater);
		
		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Puts nothing into outState. onCreateView rebuilds the form from the template and address
	 * caches instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts as the back button and Next saves. True is returned for every item, including
		// ones not handled here.
		if(item.getItemId()==android.R.id.home) {
			getActivity().onBackPressed(); // simulate back button
			
		}else if(item.getItemId()==Id.navigate_next) {
			saveAndContinue();
		}
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		CommonMenuUtils.CommonMenuCreation(menu, DialogTextId.TXT_NEXT,-1);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public String getCurrentTemplateID() {
		return templateId;
	}

	/**
	 * No-argument constructor for framework re-creation. templateId stays unset until
	 * setTemplateID is called.
	 */
	public ReturningAddressFragment2() {
	}

	public ReturningAddressFragment2(String _templateCode) {
		templateId = _templateCode; 
	}

	/**
	 * Binding order matters. Each later field picks its focus neighbour by checking whether an
	 * earlier field is VISIBLE, and bindEditText sets that visibility. The monogram must be bound
	 * before the names, the names before address1, and so on.
	 */
	protected void initPageView(LayoutInflater inflater) {
		containerPager = (RelativeLayout)view.findViewById(Id.container_pager);
		pagerView = (RelativeLayout)view.findViewById(Id.pager);

		theCaptionEdit = (EditText)view.findViewById(Id.returning_address_the);
		
		makeEnvelopeButton = (Button)view.findViewById(Id.button_make_envelope);
		
		fullNameEdit = (EditText)view.findViewById(Id.returning_address_fullname);
		firstNameEdit = (EditText)view.findViewById(Id.returning_address_firstname);
		lastNameEdit = (EditText)view.findViewById(Id.returning_address_lastname);
		address1Edit = (EditText)view.findViewById(Id.returning_address_address1);
		address2Edit = (EditText)view.findViewById(Id.returning_address_address2);
		cityStateEdit = (EditText)view.findViewById(Id.returning_address_city);
		zipCodeEdit = (EditText)view.findViewById(Id.returning_address_zipcode);
		monogramEdit = (EditText)view.findViewById(Id.returning_address_monogram);
		
		// Cleared so that running this again does not register the same fields twice.
		editTexts.clear();

		MDHolidayCardAddressDesignTextSlot theCaptionSlot;
		
		if(template!=null) { 
			
			MDTemplateAddressInfo addressInfo=cachedAddress;
			
		    // The address2 option mode follows whether the cached address has a second line. It is
		    // set on both the cached copy and the manager's live template so the two agree.
		    if (addressInfo!=null && !TextUtils.isEmpty(addressInfo.getAddress2())) {
	            template.setAddress2OptionMode(true);
	    		if(MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplate(template.getTemplateID())!=null)
	    			MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplate(template.getTemplateID()).setAddress2OptionMode(true);
	    	} else {
	    		template.setAddress2OptionMode(false);
	    		if(MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplate(template.getTemplateID())!=null)
        			MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplate(template.getTemplateID()).setAddress2OptionMode(false);
	    	}
			
			
			//base on loading MDTemplateAddressInfo
			MDHolidayCardAddressDesignTextSlot monogramSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.MONOGRAM);
			bindEditText(monogramSlot, monogramEdit, null);

			
			theCaptionSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.CAPTION_THE);

			if(cachedAddress!=null && theCaptionSlot!=null )
			{
				// When a cached address exists, the caption slot gets the localized caption text
				// rather than the template's text.
				theCaptionSlot.originalHintTxt = LocaleUtils.getString(DialogTextId.TXT_CAPTION_THE);
				theCaptionSlot.txt = theCaptionSlot.originalHintTxt;
			}
			bindEditText(theCaptionSlot, theCaptionEdit, null);
			
			MDHolidayCardAddressDesignTextSlot fullnameSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.FULL_NAME);

			if(cachedAddress!=null && fullnameSlot!=null )
			{
				fullnameSlot.originalHintTxt = cachedAddress.getFullName();
				fullnameSlot.txt = fullnameSlot.originalHintTxt;
			}
			// The monogram is the focus neighbour only if it was bound, that is, only if the
			// template has a MONOGRAM slot.
			bindEditText(fullnameSlot, fullNameEdit, monogramEdit.getVisibility()==View.VISIBLE? monogramEdit: null);

			MDHolidayCardAddressDesignTextSlot firstnameSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.FIRST_NAME);

			if(cachedAddress!=null && firstnameSlot!=null )
			{
				firstnameSlot.originalHintTxt = cachedAddress.getFirstName();
				firstnameSlot.txt = firstnameSlot.originalHintTxt;
			}
			bindEditText(firstnameSlot, firstNameEdit, monogramEdit.getVisibility()==View.VISIBLE? monogramEdit: null);
			
			MDHolidayCardAddressDesignTextSlot lastnameSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.FAMILY_NAME);

            if(cachedAddress!=null && lastnameSlot!=null )
            {
                lastnameSlot.originalHintTxt = cachedAddress.getLastName();
                lastnameSlot.txt = lastnameSlot.originalHintTxt;
            }
			bindEditText(lastnameSlot, lastNameEdit,  firstNameEdit.getVisibility()==View.VISIBLE? firstNameEdit: null );
            
			MDHolidayCardAddressDesignTextSlot address1Slot = template.getTextSlotByType(TEXT_SLOT_TYPE.ADDRESS1);
			
            if(cachedAddress!=null && address1Slot!=null )
            {
                address1Slot.originalHintTxt = cachedAddress.getAddress1();
                address1Slot.txt = address1Slot.originalHintTxt;
            }
            
			// Example: if full name is visible and last name is GONE, the neighbour is null. If
			// full name is GONE, fullNameEdit itself is passed, even though it is hidden.
			bindEditText(address1Slot, address1Edit, fullNameEdit.getVisibility()== View.VISIBLE ?
					(lastNameEdit.getVisibility() == View.VISIBLE ? lastNameEdit : null):fullNameEdit);

			MDHolidayCardAddressDesignTextSlot address2Slot = template.getTextSlotByType(TEXT_SLOT_TYPE.ADDRESS2);
			if(cachedAddress!=null &&  address2Slot!=null)
			{
				address2Slot.originalHintTxt = cachedAddress.getAddress2();
				address2Slot.txt = address2Slot.originalHintTxt;
			}
			
			// If the template has its own ADDRESS2 slot, it is bound like the others and shows its
			// text. Otherwise the separate address2 slot goes through setupEditText, which shows
			// the second line as a hint and toggles the option mode as the user types.
			if (address2Slot!=null) {
			    if(cachedAddress!=null ) {
			        address2Slot.originalHintTxt = cachedAddress.getAddress2();
		        }
			    address2Slot.txt = address2Slot.originalHintTxt;
			    bindEditText(address2Slot, address2Edit,address1Edit.getVisibility()==View.VISIBLE? address1Edit:null);
			} else {
                MDHolidayCardAddressDesignTextSlot address2AddedSlot = template.getAddress2TextSlot();
                
                if(cachedAddress!=null &&  address2AddedSlot!=null)
                {
                    address2AddedSlot.originalHintTxt = cachedAddress.getAddress2();
                    address2AddedSlot.txt = address2AddedSlot.originalHintTxt;
                }
                
                setupEditText(address2AddedSlot, address2Edit, address1Edit.getVisibility()==View.VISIBLE? address1Edit:null);
            }
            
			MDHolidayCardAddressDesignTextSlot cityStateSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.CITY_STATE);

            if(cachedAddress!=null && cityStateSlot!=null )
            {
                cityStateSlot.originalHintTxt = cachedAddress.getCityStateZip();
                cityStateSlot.txt = cityStateSlot.originalHintTxt;
            }            
			bindEditText(cityStateSlot, cityStateEdit, address2Edit.getVisibility()==View.VISIBLE? address2Edit: null);

			MDHolidayCardAddressDesignTextSlot zipCodeSlot = template.getTextSlotByType(TEXT_SLOT_TYPE.ZIP_CODE);
			
            if(cachedAddress!=null && zipCodeSlot!=null )
            {
                zipCodeSlot.originalHintTxt = cachedAddress.getZipCode();
                zipCodeSlot.txt = zipCodeSlot.originalHintTxt;
            }
            
			// City/state is always the neighbour, whether or not it is visible.
			bindEditText(zipCodeSlot, zipCodeEdit, cityStateEdit);

		}

		if(makeEnvelopeButton!=null) {
			makeEnvelopeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveAndContinue();
				}

			} );
		}

		ScreenType devicetype = CommonUtils.checkDeviceType(AppConfig.getApplication());

		// Example: on a phone with a 1080 px wide display, if dipToPixels turns 40 dp into 105 px,
		// pageWidth is 975. On PAD_3x4 the margin is 80 dp instead.
		if(pageWidth <=0)
		{
			int margin_dp=0; // in dp
			if(devicetype==ScreenType.PAD_3x4)
				margin_dp = 80;
			else
				margin_dp = 40;

			pageWidth = displayMetrics.widthPixels - CommonUtils.dipToPixels(AppConfig.getApplication(), margin_dp);

			Logger.d("returning_address_size","initPageView, page_width: " +pageWidth);

		}

		// Runs after pageWidth is set, because the envelope view is sized from it.
		addPagerView();


	}

	/**
	 * If any field is over its limit, the dialog's OK button stores the cart JSON and opens the
	 * stamp dialog directly, and the cached address and prefs are not updated on that path.
	 */
	private void saveAndContinue() {
		
		if(hasOverLimitText()) {
			showCaptionTooLongDialog(true);
		} else {
			JSONObject returningJson =template.toCartJSON();
			if (returningJson!=null) {
				MDHolidayCardCart.getInstance().putReturningAddressJSON(returningJson);
			}
			
			// Stays empty only when cachedAddress is null, and in that case it is never written.
			String addressJsonString="";
			//Update Cached Address with form values
			
			if(cachedAddress!=null)
			{
				int len=editTexts.size();
				for (int i = 0; i < len; i++) {
					EditText et = editTexts.get(i);
					// The tag is the slot set by bindEditText or setupEditText, and its type
					// decides which address property receives the field text.
					MDHolidayCardAddressDesignTextSlot etSlot = (MDHolidayCardAddressDesignTextSlot)et.getTag();
					switch (etSlot.getType()) {
					case FULL_NAME:
						cachedAddress.setFullName(et.getEditableText().toString());
						break;
					case FAMILY_NAME:
						cachedAddress.setLastName(et.getEditableText().toString());
						break;
					case FIRST_NAME:
						cachedAddress.setFirstName(et.getEditableText().toString());
						break;
					case ADDRESS1:
						cachedAddress.setAddress1(et.getEditableText().toString());
						break;
					case ADDRESS2:
						cachedAddress.setAddress2(et.getEditableText().toString());
						break;
					case CITY_STATE:
						cachedAddress.setCityStateZip(et.getEditableText().toString());
						break;
					case ZIP_CODE:
						cachedAddress.setZipCode(et.getEditableText().toString());
						break;
					case CAPTION_THE:
						cachedAddress.setTheCaption(et.getEditableText().toString());
						break;
					case MONOGRAM:
						cachedAddress.setMONOGRAM(et.getEditableText().toString());
						break;
					}
				}
				
				addressJsonString =cachedAddress.jsonExport().toString();
			}
			if (cachedAddress!=null) { // write back the cached address
				// The whole cached address, now holding the form values, is saved as JSON under
				// this key.
				SecurePrefs.instance().putString("HCReturnAddressing", addressJsonString);
			}
			
			
			popupStampDialog();
			
			
		}
	}
	
	/**
	 * Used after the cart JSON is stored. With the stamp switch on, the user is offered a stamp:
	 * yes opens the stamp activity, and no follows the same path as the switch-off branch. The
	 * casts require the host activity to be an MDHolidayCardActivity, or a ClassCastException is
	 * thrown.
	 */
	public void popupStampDialog ()
	{
		if(PriceTable.isHCStampEnableSwitch())
		{
			AddAnotherDialog dialog = new AddAnotherDialog(getActivity(), new AddAnotherDialog.AddAnotherListener() {
				
				@Override
				public void addAnother(boolean addAnother) {
					if (addAnother) {
						((MDHolidayCardActivity)getActivity()).jumpToStampActivity();
					}
					else
					{
						// The processing dialog stays up until onPause dismisses it when the cart
						// screen takes over.
						showProgress(LocaleUtils.getString(DialogTextId.TXT_PAYMENT_PROCESSING), "");
						MDSelfInkStampCart.getInstance().setSelectedCardItem("-1");
						
						((MDHolidayCardActivity)getActivity()).jumpToShoppingCart();
					}
				}

				@Override
				public String getUrl() {
					return PriceTable.getStampOverlayUrl();
				}
			});
			dialog.show();

		}
		else
		{
			showProgress(LocaleUtils.getString(DialogTextId.TXT_PAYMENT_PROCESSING), "");
			MDSelfInkStampCart.getInstance().setSelectedCardItem("-1");
			
			((MDHolidayCardActivity)getActivity()).jumpToShoppingCart();
		}
		
	}

	/**
	 * Used only when the template has no ADDRESS2 slot. The field is registered and shown even
	 * when slot is null, but it gets a tag, a watcher and a focus check only when slot is
	 * non-null. The field's text is never set; the cached second line, or the localized "optional"
	 * text when that line is empty, is shown as a hint.
	 */
	private void setupEditText(MDHolidayCardAddressDesignTextSlot slot, EditText editText, View leftView) {
		editTexts.add(editText);

		editText.setVisibility(View.VISIBLE);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | 
				InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS );
		
		String address2Hint = "";
		
		if (cachedAddress!=null && !TextUtils.isEmpty(cachedAddress.getAddress2()))
		    address2Hint = cachedAddress.getAddress2();
		else
		    address2Hint = LocaleUtils.getString(DialogTextId.TXT_ADDRESS2_OPTIONAL);
				
		if(leftView != null){
			editText.setNextFocusLeftId(leftView.getId());
			editText.setNextFocusRightId(leftView.getId());
		}
		
		if(!TextUtils.isEmpty(address2Hint)) {
			editText.setHint(address2Hint);
		}

		if(slot != null) {

			editText.setTag(slot);

			slotEditTexts.put(slot.getType(), editText);
			editText.addTextChangedListener(new Address2TextWatcher(editText));
			editText.setOnFocusChangeListener((v, hasFocus)-> {onFocusLostCheckLength(editText, v, hasFocus);});
		}

	}

	
	/**
	 * On blur, a field whose trimmed text exceeds its slot limit shows the warning dialog with no
	 * follow-up action.
	 */
	private void onFocusLostWarn(EditText et, View view, boolean hasFocus) {
		MDHolidayCardAddressDesignTextSlot slotFromView = (MDHolidayCardAddressDesignTextSlot) et.getTag();
		int limit = slotFromView.getMaxCharCount();
		
		if (!hasFocus && isOverLimit(et, limit) ) {
			showCaptionTooLongDialog(false);
		}
		
	}
	
		
	/**
	 * A null slot hides the field and leaves it unregistered, which later binds rely on when they
	 * check visibility. The text is set before the watcher is attached, so the initial fill does
	 * not vibrate or post a refresh. slot.caption becomes the field's hint.
	 */
	private void bindEditText(MDHolidayCardAddressDesignTextSlot slot, EditText editText, View leftView) {
		
		if(slot != null) 
		{
			editTexts.add(editText);

			editText.setVisibility(View.VISIBLE);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS );
			
			slot.originalHintTxt = slot.txt;
			
			String hintStr = TextUtils.isEmpty(slot.txt)? "" : slot.txt;
			String captionStr =  TextUtils.isEmpty(slot.caption)? "" : slot.caption;

			if(!TextUtils.isEmpty(hintStr)) 
				editText.setText(hintStr);
			
			if(leftView != null){
				editText.setNextFocusLeftId(leftView.getId());
				editText.setNextFocusRightId(leftView.getId());
			}
			
			if(!TextUtils.isEmpty(captionStr)) {
				editText.setHint(captionStr);
			}

			if(slot != null) {
				editText.setTag(slot);

				slotEditTexts.put(slot.getType(), editText);
				editText.addTextChangedListener(new SlotTextWatcher(editText));
				editText.setOnFocusChangeListener((v, hasFocus)-> {onFocusLostWarn(editText, v, hasFocus);});
			}

		}
		else
			editText.setVisibility(View.GONE);
	}
	
	/**
	 * The same blur check as onFocusLostWarn, used for the field set up by setupEditText.
	 */
	private void onFocusLostCheckLength(EditText et, View view, boolean hasFocus) {
		MDHolidayCardAddressDesignTextSlot slotFromView = (MDHolidayCardAddressDesignTextSlot) et.getTag();
		int limit = slotFromView.getMaxCharCount();
		
		if (!hasFocus && isOverLimit(et, limit)) {
			showCaptionTooLongDialog(false);
		}
	}

	/**
	 * Each call creates a new holder for the current templateId and adds its page to pagerView.
	 * Margins scale with density: at 2.0 they are 30 px left and right, 60 px top and 30 px
	 * bottom. Any exception is logged, and the preview is then left out.
	 */
	private void addPagerView() {

		try {
			pagerHolder = new EnvelopePagerHolder(templateId);
			pagerItemView = pagerHolder.instantiateItem(getLayoutInflater(), pagerView, 0);
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			LayoutParams rp = (LayoutParams) pagerItemView.getLayoutParams();
			rp.width=LayoutParams.MATCH_PARENT;
			rp.height=LayoutParams.WRAP_CONTENT;

			rp.leftMargin=(int) (15 * dm.density);
			rp.rightMargin=(int) (15 * dm.density);
			rp.topMargin=(int) (30 * dm.density);
			rp.bottomMargin=(int) (15 * dm.density);
			rp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);


			pagerItemView.setLayoutParams(rp);
			pagerItemView.setTag(templateId);

			pagerView.addView(pagerItemView);			


		} catch (Exception ex) {
			Logger.d(TAG, ex.toString());
		}

	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the processing dialog shown before jumping to the cart.
		hideProgress();
	}
	
	@Override
	protected void release() {
		super.release();
		template = null;
		templateId = null;
		editTexts.clear();
	}

	/**
	 * Reloads the template from the cache and adds a preview for it, but does not rebind the form
	 * fields.
	 */
	public void setTemplateID(String templateID) 
	{
		templateId = templateID;
		template = MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplateCache(templateId);

		addPagerView();
	}

	/**
	 * Copies the field's current text into the slot stored in its tag and returns that slot, or
	 * null when the field has no tag.
	 */
	private MDHolidayCardAddressDesignTextSlot readSlot(EditText editText)
	{
		MDHolidayCardAddressDesignTextSlot slot = null;

		slot =(MDHolidayCardAddressDesignTextSlot) editText.getTag();
		if(slot!=null && editText!=null ){
			if(editText.getText() != null)
			{
				slot.txt = editText.getText().toString();
			}
		}

		return slot;
	}

	/**
	 * Holds the single preview page and its envelope view, which refreshEnvelopeView redraws one
	 * slot at a time.
	 */
	class EnvelopePagerHolder {

		View pageView ;

		FrameLayout templateRoot;
		ViewGroup templateContainer;
		ProgressBar loadingView ;
		TextView captionView;
		EnvelopeFrameView envelopeView;

		String templateId;

		public EnvelopePagerHolder(String templateId) {
			this.templateId = templateId;
		}

		public void refreshEnvelopeView(MDHolidayCardAddressDesignTextSlot slot) {
			if(envelopeView!=null) {

				envelopeView.refresh(slot);
			}
		}
		/**
		 * Inflates the page only once and reuses it on later calls. When templateId is non-empty,
		 * it sets the template caption and builds a square envelope view of pageWidth pixels. The
		 * listener shows the spinner and hides the content while images load, and reverses this
		 * whether loading completes or fails. Exceptions are printed and the page is still
		 * returned.
		 */
		public View instantiateItem(LayoutInflater inflater, ViewGroup container, int position) {  

			if(pageView==null)
			{  
				pageView = inflater.inflate(Layout2.item_holidaycard_template, container,false);
			}

			pageView.setTag("holidaycard_template_container"+position);  

			templateRoot = (FrameLayout)pageView.findViewById(Id.template_root);

			templateContainer = (ViewGroup)pageView.findViewById(Id.template_container);

			loadingView=(ProgressBar)pageView.findViewById(Id.loading);
			captionView = (TextView)pageView.findViewById(Id.template_caption);			
			try {
				if (this.templateId != null && this.templateId.length()>0 )
				{

					if(captionView != null && template != null && !TextUtils.isEmpty(template.getCaption())) 
                    {
                        captionView.setText(template.getCaption());
                    }
					envelopeView = CardViewFactory.getInstance().getEnvelopViewTemplate(getActivity(), template, pageWidth, pageWidth, true, new EnvelopeFrameView.ImageLoadingListener() {

						@Override
						public void onImageLoadingStarted(EnvelopeFrameView view) {

							if(loadingView!=null)
								loadingView.setVisibility(View.VISIBLE);

							if(templateContainer != null)
								templateContainer.setVisibility(View.INVISIBLE);

							if(captionView!=null)
								captionView.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onImageLoadingFailed(EnvelopeFrameView view) {

							if(loadingView!=null)
								loadingView.setVisibility(View.GONE);

							if(templateContainer != null)
								templateContainer.setVisibility(View.VISIBLE);

							if(captionView!=null)
								captionView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onImageLoadingComplete(EnvelopeFrameView view) {

							if(loadingView!=null)
								loadingView.setVisibility(View.GONE);

							if(templateContainer != null)
								templateContainer.setVisibility(View.VISIBLE);

							if(captionView!=null)
								captionView.setVisibility(View.VISIBLE);
						}
					});

					// Index 0 places the envelope beneath any other children of the container.
					templateContainer.addView(envelopeView, 0); 

				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}

			return pageView;
		}


	}



    /**
     * Watches the second address line when the template has no ADDRESS2 slot. Empty versus
     * non-empty text switches the template's address2 option mode, and refreshAddress2Mode then
     * re-syncs every bound slot, re-querying each from the template.
     */
    class Address2TextWatcher implements TextWatcher {

        EditText editText;

        public Address2TextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editText != null && editText.getTag() != null) {
                if (!TextUtils.isEmpty(s.toString())) {
                    template.setAddress2OptionMode(true);
                    refreshAddress2Mode();
                } else { 
                    template.setAddress2OptionMode(false);
                    refreshAddress2Mode();
                }
                MDHolidayCardAddressDesignTextSlot slot = (MDHolidayCardAddressDesignTextSlot) editText.getTag();
                int limit = slot.getMaxCharCount();
                
                // Example: with a limit of 20 and 24 characters, characters 0 to 19 are black,
                // characters 20 to 23 get the error colour, and the phone vibrates for 100 ms.
                if (s.length() > limit) {
                    vibrateWarning();
                    s.setSpan(blackSpan, 0, limit, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    s.setSpan(errorSpan, limit, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    s.setSpan(blackSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                
                
                String dataStr = editText.getText().toString();

                slot.txt = dataStr;

                // Writes the edited slot back into the template so that toCartJSON and the preview
                // see the new text.
                template.updateTextSlotByType(slot.type, slot);

                Message msg = new Message();
                msg.what = MESSAGE_REFRESH;
                msg.obj = slot.getType();
                handler.sendMessageDelayed(msg, 200);
            }
        }
    }
    
    /**
     * Strips emoji and characters that CommonUtils rejects as the user types, then applies the
     * same length colouring and refresh as Address2TextWatcher.
     */
    class SlotTextWatcher implements TextWatcher {
		EditText editText; 

		public SlotTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			String orgStr = s.toString();
			String newStr = CommonUtils.removeEmoji(orgStr);
			if (newStr != null) {
				newStr = CommonUtils.removeIllegalCharactor(newStr);
			}
			
			if (!orgStr.equals(newStr)) {
				// Detaching first keeps the replace call from re-entering this watcher in a loop.
				editText.removeTextChangedListener(this);
				// Replaces up to the shorter of the two lengths, so the range stays inside the
				// current Editable.
				int endpos =  s.length() < editText.getText().length() ? s.length() : editText.getText().length();
				editText.getText().replace(0, endpos, newStr);				
				editText.addTextChangedListener(this);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (editText != null && editText.getTag() != null) {
				MDHolidayCardAddressDesignTextSlot slot = (MDHolidayCardAddressDesignTextSlot) editText.getTag();
				int limit = slot.getMaxCharCount();
				if (s.length() > limit) {
					vibrateWarning();

					s.setSpan(blackSpan, 0, limit, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					s.setSpan(errorSpan, limit, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					s.setSpan(blackSpan, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				String dataStr = editText.getText().toString();

				slot.txt = dataStr;

				template.updateTextSlotByType(slot.type, slot);

				Message msg = new Message();
				msg.what = MESSAGE_REFRESH;
				msg.obj = slot.getType();
				// The 200 ms delay means each keystroke posts its own message, and each message
				// reads the field's text as it is when the message is handled.
				handler.sendMessageDelayed(msg, 200);
			}
		}
	}
		
	/**
	 * Used after the address2 mode changes. For each bound type it fetches the template's current
	 * slot, skipping types the template no longer returns, copies the field text into it, retags
	 * the field with it and sends an immediate refresh.
	 */
	protected void refreshAddress2Mode() {
		Set<TEXT_SLOT_TYPE> list = slotEditTexts.keySet();

		Iterator<TEXT_SLOT_TYPE> iter = list.iterator();
		while (iter.hasNext()) {
			TEXT_SLOT_TYPE type = iter.next();
			MDHolidayCardAddressDesignTextSlot slot = template.getTextSlotByType(type);

			if(slot == null)
				continue;

			if (slotEditTexts.get(type) != null) {
				String dataStr = slotEditTexts.get(type).getText().toString();

				slot.txt =  dataStr;
				slotEditTexts.get(type).setTag(slot);
				template.updateTextSlotByType(slot.type, slot);

				Message msg = new Message();
				msg.what = MESSAGE_REFRESH;
				msg.obj = slot.getType();
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Non-cancelable, so it stays up until hideProgress dismisses it. Any exception is only
	 * printed.
	 */
	public void showProgress(String title, String message) {
		try {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.show();

		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}
	
	public void hideProgress() {

		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops at the first field whose trimmed text is over its slot limit. It returns false when no
	 * fields are registered.
	 */
	private boolean hasOverLimitText() {
        boolean result = false;
        int len = editTexts.size();
        for (int i = 0; i < len; i++) {
            EditText et = editTexts.get(i);
            int limit = ((MDHolidayCardAddressDesignTextSlot) et.getTag()).getMaxCharCount();
            if (isOverLimit(et, limit)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Trims before measuring. Example: with a limit of 10, "Smith Family  " trims to 12 characters
     * and is over the limit, while "  Smith " trims to 5. The watchers colour untrimmed text, so a
     * field can be coloured red and still pass this check.
     */
    private boolean isOverLimit(EditText e, int limit) {
        String orgStr = e.getText().toString().trim();
        if (orgStr.length() > limit) {
            return true;
        }
        return false;
    }
	
    /**
     * The save path passes true, so OK stores the cart JSON and continues to the stamp dialog even
     * though the text is too long. The focus checks pass false, so OK only closes the dialog.
     */
    private void showCaptionTooLongDialog(final boolean continuation) {
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(DialogTextId.TITLE_CAPTION_TOO_LONG)
                .setMessage(DialogTextId.TXT_MSG_CAPTION_TOO_LONG)
                .setNegativeButton(StringIds.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (continuation) {
                            JSONObject returningJson = template.toCartJSON();
                            if (returningJson != null) {
                                MDHolidayCardCart.getInstance().putReturningAddressJSON(returningJson);
                            }
                            
                            popupStampDialog();
                        }
                        dialog.dismiss();
                    }
                }).create();

        alert.show();
    }
    
    
    /**
     * Vibrates for 100 ms. Any exception, such as a SecurityException when the vibrate permission
     * is missing, is printed and ignored.
     */
    private void vibrateWarning() {
        try {
            if (vibrator != null) {
                vibrator.vibrate(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
