/*
 * Screen where the user fills in the text lines for the stamp template selected by the inherited
 * cacheKey, then chooses a quantity and either saves or goes on to checkout. onCreateView first
 * takes the cart entry for that key, builds the field list from it or from the template, and
 * registers the list with the cart. It then adds one EditText per field after the scroll view has
 * been measured. editTextsById ties each field id to its editor. The save link and checkoutCart
 * both read the editors back through that map into the field items. checkoutCart then checks for
 * empty and over-limit fields first, and only then writes text back and starts checkout or the
 * holiday-card upload screen.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.InkStampTemplateCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.StampTemplate;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDFieldsCaptionItem;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class InkStampDesignFragment extends ImageFragment {

	private static final String logTag = InkStampDesignFragment.class.getSimpleName();

	private LinearLayout editContainer;
	private ImageView demoImage;
	private TextView quantityText;
	private TextView saveText;
	private LinearLayout priceTotalLayout;
	private ProgressBar priceProgress;
	private TextView priceTotalText;
	private Button purchaseButton;
	private List<MDFieldsCaptionItem> fieldsCaptionItems;

	/**
	 * Cart entry for the current template. It may start null, and setupFields replaces it with the
	 * result of updateText.
	 */
	MDSelfInkStampCart.CardItem cardItem;
	protected ProgressDialog progressDialog;

	private boolean showNextMenu = false;

	private ScrollView scrollView;
	private String cachedTemplateId = "";

	/**
	 * Field item id to its editor. It is filled only inside the global-layout callback in
	 * addFieldEditors, so it stays empty until the first layout pass.
	 */
	private SparseArray<EditText> editTextsById = new SparseArray<>();
	/**
	 * Both span objects are created anew on each addFieldEditors call and shared by every field's
	 * text watcher.
	 */
	private ForegroundColorSpan blackSpan;
	private ForegroundColorSpan invalidSpan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		contentView = inflater.inflate(AppResources.Layout2.md_fragment_ink_stamp_design_layout, container, false);
		quantityText = (TextView) contentView.findViewById(AppResources.Id.choose_quantity);

		final ActionBar actionBarCompat = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBarCompat != null) {
            actionBarCompat.setDisplayHomeAsUpEnabled(true);
        }

		if (getActivity() instanceof MDActivity) {
			((MDActivity) getActivity()).setTitle(AppResources.DialogTextId.TEXT_ADD_MY_DETAILS);
		}

		// Null when the cart has no entry for this key yet; setupFields then builds the fields
		// from the template instead.
		cardItem = MDSelfInkStampCart.getInstance().getItemByTemplateID(cacheKey);
		scrollView = contentView.findViewById(AppResources.Id.scrollView);
		editContainer = (LinearLayout)contentView.findViewById(AppResources.Id.EditText_container);
		demoImage = (ImageView)contentView.findViewById(AppResources.Id.ImageView_demo);
        // setupFields must run first, because it replaces cardItem through updateText, and the
        // quantity picker reads and sets the quantity on that instance.
        setupFields();
        setupQuantityPicker();

		purchaseButton = (Button) contentView.findViewById(AppResources.Id.button_purchase);
		purchaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitOrder();
			}
		});

		priceTotalLayout = (LinearLayout) contentView.findViewById(AppResources.Id.layout_pricetotal);
		priceProgress = (ProgressBar) contentView.findViewById(AppResources.Id.wheel_pricetotal);
		priceTotalText = (TextView) contentView.findViewById(AppResources.Id.txt_pricetotal);

		UpsellPlacement upsellPlacement = MDSelfInkStampActivity.getComeFrom();
		if (upsellPlacement == UpsellPlacement.LEFT_DRAWER)
		{
			priceTotalLayout.setVisibility(View.GONE);
			purchaseButton.setText(CountryUtils.getString(AppResources.DialogTextId.commmon_continue));
		}
		else {
			priceTotalLayout.setVisibility(View.GONE);
			purchaseButton.setText(CountryUtils.getString(AppResources.DialogTextId.commmon_continue));
		}

		saveText = (TextView)contentView.findViewById(AppResources.Id.txt_save);
		// Underlines the save text so it reads as a link.
		saveText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		saveText.getPaint().setAntiAlias(true);
		saveText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Copies the trimmed text of each editor into its field item, matched by id, then
				// marks this template as selected and writes the entry to file before the host
				// activity shows its confirmation. The cast requires the host to be
				// MDSelfInkStampActivity.
				int count = fieldsCaptionItems.size();
				for (int i = 0; i < count; i++) {
					final MDFieldsCaptionItem mdFieldsCaptionItem = fieldsCaptionItems.get(i);
					final EditText editText = editTextsById.get(mdFieldsCaptionItem.getId());
					mdFieldsCaptionItem.setContent(editText.getText().toString().trim());
				}

				MDSelfInkStampCart.getInstance().setSelectedCardItem(cacheKey);
				MDSelfInkStampCart.getInstance().cardItem2File(cardItem);
				((MDSelfInkStampActivity)getActivity()).showSaveForLaterConfirmDlg();

			}
		});

		// Shared by showProgress and hideProgress; a new dialog is made each time the view is
		// created.
		progressDialog = new ProgressDialog(getActivity());

		enableSaveText();
		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the payment-processing dialog so it does not stay up when the screen is left,
		// for example after checkout starts.
		hideProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
		final ActionBar actionBarCompat = ((AppCompatActivity)getActivity()).getSupportActionBar();
		// The action bar may have been hidden while away from this screen, so it is shown again on
		// every resume.
		if(!actionBarCompat.isShowing()) {
			actionBarCompat.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The Next item is added only when showNextMenu is true; choosing it runs submitOrder, the
		// same path as the purchase button.
		if (showNextMenu) {
			CommonMenuUtils.CommonMenuCreation(menu, AppResources.DialogTextId.TXT_NEXT, -1);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppResources.Id.navigate_next) {

			submitOrder();
		} else if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		}
		// Returns true for every item, so items not matched above are consumed too.
		return true;
	}

    private void setupFields() {
		final StampTemplate stampTemplate = getCurrentTemplate(cacheKey);
		// Loads the template photo into the preview; the callback only switches the view to
		// FIT_CENTER once the image arrives.
		ImageCacheManager.getInstance().loadImage(stampTemplate.getHolidayCardTemplatePhotoURL(), demoImage,
				(key, view, value) -> fitDemoImage(key, view, value));

		// Cleared first so that calling this again does not stack a second set of editors.
		editContainer.removeAllViews();

		// With no cart entry, a new list is built from clone() of each template field instead of
		// handing out the template's own list.
		if (cardItem==null) {
			final StampTemplate template = getCurrentTemplate(cacheKey);
			if (template == null) {
				return;
			}

			final ArrayList<MDFieldsCaptionItem> arrayFieldsCaptionItems = template.getFieldsList();
			fieldsCaptionItems = new ArrayList<>(template.getFieldsList().size());
			for (int i = 0, count = arrayFieldsCaptionItems.size(); i < count; i++) {
				final MDFieldsCaptionItem mdFieldsCaptionItem = arrayFieldsCaptionItems.get(i);
				final MDFieldsCaptionItem clone = mdFieldsCaptionItem.clone();
				fieldsCaptionItems.add(clone);
			}
		}
		else{
			// With an existing entry, its own list is reused, so later setContent calls write
			// straight into that cart entry.
			fieldsCaptionItems = cardItem.getFieldsCaptionItems();
		}

		// Registers the field list under cacheKey; the returned entry becomes cardItem for the
		// quantity picker, save and checkout.
		cardItem = MDSelfInkStampCart.getInstance().updateText(cacheKey,fieldsCaptionItems);

		addFieldEditors(fieldsCaptionItems);
    }

	private static void fitDemoImage(String key, View view, Bitmap bitmap) {
		ImageView v = (ImageView)view;
		v.setScaleType( ImageView.ScaleType.FIT_CENTER );
	}

	private void addFieldEditors(final List<MDFieldsCaptionItem> fields) {
		// A null or empty list adds no editors and leaves the spans unset, so the over-limit and
		// empty-field checks then loop over nothing.
		if (CollectionUtils.isEmpty(fields)) {
			return;
		}

		blackSpan = new ForegroundColorSpan(Color.BLACK);
		int colorInvalid = ContextCompat.getColor(getContext(), AppResources.ColorRes.invalid_caption_color);
		invalidSpan = new ForegroundColorSpan(colorInvalid);


		editTextsById.clear();

		// Field editors are added once the scroll view has been measured, so the spacing can fill its height
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the callback runs once; otherwise every later layout pass would
				// add another full set of editors.
				scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				final int SPACING_DP = 12;
				final int HEIGHT = 45;
				int spacing = CommonUtils.dipToPixels(AppConfig.getApplication(), SPACING_DP);
				final int height45Dp = LegacyUtils.dipToPixels(HEIGHT);
				// When the fields fit, spacing grows to share the free height, up to 25dp. Example
				// at density 1: 3 fields × (12+45) = 171 is less than a measured height of 400, so
				// spacing = min(400/3 − 45, 25) = min(88, 25) = 25.
				if (fields.size() * (spacing + height45Dp) < scrollView.getMeasuredHeight()) {
					spacing = Math.min(scrollView.getMeasuredHeight() / fields.size() - height45Dp, LegacyUtils.dipToPixels(25));
				}

				int count = fields.size();
				for (int i=0; i<count; i++) {
					MDFieldsCaptionItem item = fields.get(i);
					// Null items get no editor and no map entry, but i still counts them, so
					// margins and the last-field check use positions in the full list.
					if (item == null) {
						continue;
					}

					final EditText newEditText = new EditText(getContext());
					newEditText.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS);
					// The tag carries the field's character limit; isOverLimit callers read it
					// back by casting to int.
					newEditText.setTag(item.getMax_char_count());

					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LegacyUtils.dipToPixels(HEIGHT));
					// The first editor gets no top margin, so spacing only falls between editors.
					if (i > 0) {
						lp.topMargin = spacing;
					}
					configureEditText(newEditText, item, i==count-1);
					newEditText.setLayoutParams(lp);
					editContainer.addView(newEditText);
					// Keyed by field id; if two items share an id, only the later editor stays in
					// the map.
					editTextsById.put(item.getId(), newEditText);
				}

			}
		});

	}

	private void configureEditText(final EditText editText, MDFieldsCaptionItem mdFieldsCaptionItem, boolean isLast) {
		// A field with no saved content shows its caption as a hint; otherwise the saved text is
		// filled in.
		if (TextUtils.isEmpty(mdFieldsCaptionItem.getContent())) {
			editText.setHint(mdFieldsCaptionItem.getCaption());
		} else {
			editText.setText(mdFieldsCaptionItem.getContent());
		}
		final int maxCharCount = mdFieldsCaptionItem.getMax_char_count();
		editText.setGravity(Gravity.LEFT);
		// setFilters replaces any filters already on the view, so no hard length cap applies;
		// over-long text is allowed and only coloured.
		editText.setFilters(new InputFilter[]{new SanitizingInputFilter()});
		editText.setBackgroundColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.md_clr_bg_edt));
		editText.setTextColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.compose_text_color));

		editText.setSingleLine(true);
		editText.setHorizontallyScrolling(true);
		// Leaving a field is when the too-long dialog can first appear.
		editText.setOnFocusChangeListener((v, hasFocus) -> onFieldFocusChanged(editText, v, hasFocus));
		if (isLast) {
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		} else {
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s==null) return;

				// Characters beyond the limit are shown in the invalid color
				final int length = s.length();
				// Example with a limit of 10 and 14 characters: characters 0–9 get blackSpan and
				// 10–13 get invalidSpan. Setting a span that is already attached moves it to the
				// new range, so each span is applied only once.
				if (length > maxCharCount) {
					s.setSpan(blackSpan, 0, maxCharCount, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					s.setSpan(invalidSpan, maxCharCount, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					s.setSpan(blackSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		});
	}

	private void onFieldFocusChanged(EditText editText, View v, boolean hasFocus) {
		if (!hasFocus) {
			// The tag holds the Integer set in addFieldEditors and is unboxed here.
			if (isOverLimit(editText, (int) editText.getTag())) {
				showCaptionTooLongDialog();
			}
		}
	}

	private boolean isOverLimit(EditText editText, int maxCharCount) {
		// Trimmed, unlike the colouring in afterTextChanged. With a limit of 5, "abc   " shows its
		// last character in the invalid colour but is not over the limit here.
		String s = editText.getText().toString().trim();
		return s.length() > maxCharCount;
	}

	private boolean hasEmptyRequiredField() {
		// Captions come from the cart entry's list, matched to editors by id.
		final MDSelfInkStampCart.CardItem cardItemByTemplateID = MDSelfInkStampCart.getInstance().getItemByTemplateID(cacheKey);
		List<MDFieldsCaptionItem> arrayFieldsCaptionItems = cardItemByTemplateID.getFieldsCaptionItems();

		int fieldCount = editTextsById.size();
		for (int i=0; i<fieldCount; i++) {

			EditText editText = editTextsById.valueAt(i);
			final int editTextId = editTextsById.keyAt(i);
			String s = editText.getText().toString().trim();
			// Any editor that is empty after trimming and has a matching id in the list counts as
			// a missing required field. The first such field shows the dialog and ends the check.
			if (TextUtils.isEmpty(s)) {
				//	empty field, check if it is a required one
				int requiredFieldCount = arrayFieldsCaptionItems.size();
				for (int j=0; j<requiredFieldCount; j++) {
					MDFieldsCaptionItem item = arrayFieldsCaptionItems.get(j);
					if (item.getId() == editTextId) {
						String requiredFieldName = item.getCaption();
						new AlertDialog.Builder(getActivity())
								.setTitle(AppResources.DialogTextId.TEXT_REQUIRED_FIELDS_DIALOG_TITLE)
								.setMessage(String.format(CountryUtils.getString(AppResources.DialogTextId.TEXT_REQUIRED_FIELDS_DIALOG_CONTENT), requiredFieldName))
								.setPositiveButton(AppResources.DialogTextId.TXT_OK, (di, which) -> dismissRequiredDialog(di, which))
								.create().show();
						return true;
					}
				}
			}
		}

		return false;
	}

	private static void dismissRequiredDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void showCaptionTooLongDialog() {

		new AlertDialog.Builder(getActivity())
				.setTitle(AppResources.DialogTextId.TITLE_CAPTION_TOO_LONG)
				.setMessage(AppResources.DialogTextId.TXT_MSG_CAPTION_TOO_LONG)
				.setPositiveButton(AppResources.DialogTextId.TXT_OK, (di, which) -> dismissTooLongDialog(di, which))
				.create().show();
	}

	private static void dismissTooLongDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Returns at the first editor whose trimmed text exceeds its tagged limit.
	 */
	private boolean hasOverLimitField() {
		int fieldCount = editTextsById.size();
		for (int i=0; i<fieldCount; i++) {
			EditText editText = editTextsById.valueAt(i);
			final int maxCharCount = (int) editText.getTag();
			if (isOverLimit(editText, maxCharCount)) {
				return true;
			}
		}
		return false;
	}

    public StampTemplate getCurrentTemplate(final String cacheKey) {
		return InkStampTemplateCache.getInstance().getInkStampTemplate(this.cacheKey);
    }

    private void setupQuantityPicker() {
        final ViewGroup quantityLayout = (ViewGroup)contentView.findViewById(AppResources.Id.choose_quantity_layout);
        // Resets the quantity to 1 each time the view is built, so an earlier choice is not
        // carried over.
        if(cardItem != null) {
            cardItem.setQuantity(1);
        }
        quantityText.setText(String.format(CountryUtils.getString(AppResources.DialogTextId.TXT_STAMP), cardItem.getQuantity()));

        quantityLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ValuePickerDialog dialogFragment = new ValuePickerDialog();
                dialogFragment.setResultListener(new ValuePickerDialog.ResultListener() {

                    @Override
                    public void onResult(int result, String resultLabel) {

                        if(cardItem != null)
                            cardItem.setQuantity(result);
                        // The plural string is used when more than one stamp is chosen.
                        quantityText.setText(String.format(CountryUtils.getString((result > 1 ? AppResources.DialogTextId.TXT_STAMP_S : AppResources.DialogTextId.TXT_STAMP)), result));
                    }
                });
                Bundle args = new Bundle();
                // Opens the picker at the current quantity, or at 1 when there is no entry or the
                // stored quantity is not positive.
                final int quantityValue = cardItem != null && cardItem.getQuantity() > 0 ? cardItem.getQuantity() : 1;
                args.putInt("count", quantityValue);
                args.putString("type", "count");

                dialogFragment.setArguments(args);
                dialogFragment.setDialogTitle(CountryUtils.getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                dialogFragment.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
    }

	public void setTemplateID(final String templateCacheKey) {
		// Must be called before the view is created, since onCreateView and setupFields read
		// cacheKey.
		cacheKey = templateCacheKey;
		cachedTemplateId = "";
	}
	
	private void enableSaveText() {
		setSaveEnabled(true);
	}

	private void setSaveEnabled(boolean bEnable) {
		saveText.setEnabled(true);
	}

	/**
	 * Does nothing when there is no cart entry. Any exception from checkout is printed and
	 * swallowed, so the user stays on this screen.
	 */
	private void submitOrder() {
		try {
			if (cardItem != null) {
				checkoutCart(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in order, empty fields first and then length, so at most one dialog appears per
	 * attempt.
	 */
	private void checkoutCart(boolean skipUploadPhoto) {
		boolean hasEmptyRequiredField = hasEmptyRequiredField();
		if (hasEmptyRequiredField) {
			return;
		}

		boolean hasOverLimitField = hasOverLimitField();
		if (hasOverLimitField) {
			showCaptionTooLongDialog();
			return;
		}

		// Field text is copied into the items only after both checks pass.
		int count = fieldsCaptionItems.size();
		for (int i = 0; i < count; i++) {
			final MDFieldsCaptionItem mdFieldsCaptionItem = fieldsCaptionItems.get(i);
			final EditText editText = editTextsById.get(mdFieldsCaptionItem.getId());
			mdFieldsCaptionItem.setContent(editText.getText().toString().trim());
		}

		MDSelfInkStampCart.getInstance().setSelectedCardItem(cacheKey);
		if(cardItem != null) {
			if(cardItem.getQuantity() <= 0)
				cardItem.setQuantity(Integer.parseInt(quantityText.getText().toString()));
		}
		
		// In the post-holiday-card flow, the holiday card's photo upload comes first if it is not
		// done for the last edited template. Otherwise both branches show the progress dialog and
		// start checkout.
		if(MDSelfInkStampActivity.getComeFrom() == UpsellPlacement.POST_HOLIDAY_CARD)
		{
			if(!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(MDHolidayCardCart.getInstance().getLastEditTemplateId()))
			{			
				Intent intent = new Intent();
				intent.setClass(getActivity(), MDHolidayCardUploadActivity.class);
				// Passes the template id of the holiday card cart's selected item, not this
				// stamp's key.
				intent.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId()); //templateID
			    startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(AppResources.AnimResources.fade_in, AppResources.AnimResources.no_animation);
			}
			else
			{
				showProgress("", LocaleUtils.getString(AppResources.DialogTextId.TXT_PAYMENT_PROCESSING));
				MyDealsNavigator.myDealsCheckOut(false);
			}			
		}
		else{
			showProgress("", LocaleUtils.getString(AppResources.DialogTextId.TXT_PAYMENT_PROCESSING));
			MyDealsNavigator.myDealsCheckOut(false);
		}
	}

	/**
	 * The illegal-character pass runs only when emoji removal leaves something.
	 */
	private String removeEmojiAndIllegal(String string) {
		string = CommonUtils.removeEmoji(string);
		if (!TextUtils.isEmpty(string)) {
			string = CommonUtils.removeIllegalCharactor(string);
		}
		return string;
	}

	private String stripBidiControls(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		final StringBuffer stringBuffer = new StringBuffer();
		for (int i=0; i<string.length(); i++) {
			char chr = string.charAt(i);
			int directionality = Character.getDirectionality(chr);
			// Keeps only characters outside the four right-to-left classes, so Hebrew and Arabic
			// letters are dropped along with RLE and RLO controls.
			if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT &&
					directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC &&
					directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING &&
					directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
				stringBuffer.append(chr);
			}
		}
		if (stringBuffer.length() <= 0) {
			return "";
		}
		return stringBuffer.toString();
	}


	private class SanitizingInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {

			// Under the InputFilter contract, null keeps the typed text, "" rejects it, and any
			// other value replaces it. Example: pasting "ab" followed by an Arabic letter is
			// inserted as "ab".
			final String original = s.subSequence(start, end).toString();
			final String cleaned = original;
			//	Test for emojis first:
			final String afterRemoveEmoji = removeEmojiAndIllegal(cleaned);
			// If emoji or illegal-character removal changed anything, the whole inserted chunk is
			// rejected, not just the offending characters.
			if (!original.equals(afterRemoveEmoji)) {
				return "";
			}
			final String afterRemoveBidiControls = stripBidiControls(afterRemoveEmoji);
			if (!afterRemoveEmoji.equals(afterRemoveBidiControls)) {
				return afterRemoveBidiControls;
			}
			return null;
		}
	}


    public void showProgress(final String title, final String message) {

		try {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			// Cancelable, so the back key can close the processing dialog. Failures while showing
			// it are printed and ignored.
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideProgress() {

		try {
			// Guards against a pause before onCreateView has created the dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
