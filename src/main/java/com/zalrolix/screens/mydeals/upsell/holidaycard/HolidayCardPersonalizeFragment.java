/*
 * Runs the personalize step for one holiday-card template. It builds a row of die-cut thumbnails,
 * lays out a CardView once the container has been measured, and keeps the chosen die-cut, quantity
 * and caption text image in the shared MDHolidayCardCart singleton, keyed by templateId.
 * onCreateView wires the widgets. setupCardView's image-loaded callback then sets up the caption,
 * picks a die-cut, fills the price line and enables purchase. Price rows come from PriceTable for
 * the template option and die-cut, and formatPriceStrings renders them. Purchase passes through
 * onPurchaseClicked and checkout, which check text, quantity and network before handing off to the
 * hosting MDHolidayCardActivity.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.account.SessionManager;
import com.zalrolix.common.CommonMenuUtils;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.resources.AppResources.DiecutResources;
import com.zalrolix.resources.AppResources.Id;
import com.zalrolix.resources.AppResources.Layout2;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.editor.MDHoliayCardEditorActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.editor.MDHolidayCardTextEditActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable.PriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardDieCut;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.upload.UploadController;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several handlers cast getActivity() to MDHolidayCardActivity without checking, so the fragment
 * must be hosted by that activity. The templateId, view, displayOptions and displayMetrics fields
 * used throughout come from HolidayCardFragment.
 */
public class HolidayCardPersonalizeFragment extends HolidayCardFragment
{
    private static final String LOG_TAG = HolidayCardPersonalizeFragment.class.getSimpleName();

    /**
     * The measured width and height of this layout become the size of the CardView built in
     * setupCardView.
     */
    protected FrameLayout      containerLayout;
    /**
     * Stays null until the first global layout pass has a non-empty templateId. Most callers check
     * for null, but selectDiecut and checkout call it directly, so they rely on the card already
     * existing.
     */
    private CardView           cardView;

    /**
     * Each child is a FrameLayout whose child 0 is the thumbnail and child 1 is the selection
     * outline. Both are tagged with the die-cut id, and selectDiecut depends on that order.
     */
    private LinearLayout       diecutLayout;
    private LinearLayout       previewLayout;
    private TextView           saveLaterText;

    /**
     * Together with price1Text and price2Text, this shows entries 0, 1 and 2 of
     * formatPriceStrings: the quantity line, the struck-through retail price and the sale price.
     */
    private TextView           price0Text;
    private TextView           price1Text;
    private TextView           price2Text;
    private Spinner            pricePicker;
    private Button             purchaseButton;
    private LinearLayout       priceTotalLayout;
    private TextView           priceTotalText;
    private ProgressBar        priceTotalProgress;

    /**
     * Looked up by templateId in onCreateView, and it can be null when the cart has no item for
     * the template. setupCaptionListener replaces it with the item returned by the cart's
     * updateText.
     */
    MDHolidayCardCart.CardItem cartItem;         //save the item's info from cart
    /**
     * Empty until a die-cut is chosen, never null. The click handler compares it with
     * equalsIgnoreCase, and setTemplateID resets it to empty.
     */
    private String             selectedDiecutId = "";
    /**
     * Mirrors the purchase button's enabled state and decides whether onCreateOptionsMenu adds the
     * Next item. setPurchaseEnabled updates it and invalidates the menu so the item appears or
     * disappears.
     */
    private boolean            purchaseEnabled  = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates and wires the screen but does not create the card itself: setupCardView only
     * registers a layout listener, so cardView is still null when updatePurchaseState runs at the
     * end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        view = inflater.inflate(Layout2.fragment_holidaycard_personalize, container, false);

        // The cart item is read before populateDiecutList because that method highlights the
        // die-cut already stored on the item.
        cartItem = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);

        diecutLayout = (LinearLayout)view.findViewById(Id.layout_diecuts);
        populateDiecutList();

        previewLayout = (LinearLayout)view.findViewById(Id.layout_preview);
        // Tapping the preview area opens the preview activity with the template id in the
        // "preview_templateid" extra.
        previewLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(getActivity(), MDHolidayCardPreviewActivity.class);
                i.putExtra("preview_templateid", templateId);
                startActivity(i);
                return;
            }
        });

        containerLayout = (FrameLayout)view.findViewById(Id.layout_container);
        // Creation of the card is deferred until the container has real measured dimensions, as
        // the comment inside the method explains.
        setupCardView();

        // Holiday Card price picker
        View.OnClickListener onPriceTextViewClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                showPricePopup(arg0);
            }
        };
        // The whole price container opens the popup, and the container is also its anchor; the
        // popup width is derived from the anchor's width.
        FrameLayout priceTextContainer = (FrameLayout)view.findViewById(Id.layout_price_textview);
        priceTextContainer.setOnClickListener(onPriceTextViewClick);

        price0Text = (TextView)view.findViewById(Id.txt_price_0);
        price1Text = (TextView)view.findViewById(Id.txt_price_1);
        price2Text = (TextView)view.findViewById(Id.txt_price_2);
        pricePicker = (Spinner)view.findViewById(Id.spinner_price);

        purchaseButton = (Button)view.findViewById(Id.button_purchase);
        // The button and the Next menu item both lead to onPurchaseClicked, so the two entry
        // points behave the same.
        purchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPurchaseClicked();
            }
        });

        priceTotalLayout = (LinearLayout)view.findViewById(Id.layout_pricetotal);
        priceTotalProgress = (ProgressBar)view.findViewById(Id.wheel_pricetotal);
        priceTotalText = (TextView)view.findViewById(Id.txt_pricetotal);

        // handle upsell placement
        if (MDHolidayCardActivity.getComeFrom() == UpsellPlacement.LEFT_DRAWER)
        {
            this.priceTotalLayout.setVisibility(View.GONE);
            this.purchaseButton.setText(LocaleUtils.getString(DialogTextId.commmon_continue));
        }
        else
        {
            this.priceTotalLayout.setVisibility(View.GONE);
            this.purchaseButton.setText(LocaleUtils.getString(DialogTextId.commmon_continue));
        }

        saveLaterText = (TextView)view.findViewById(Id.txt_save);
        // Paint.setFlags replaces every existing paint flag with underline alone, so anti-aliasing
        // is switched back on in the next call.
        saveLaterText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        saveLaterText.getPaint().setAntiAlias(true);
        // Saving for later is left to the host activity, which shows its own confirmation dialog.
        saveLaterText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((MDHolidayCardActivity)getActivity()).showSaveForLaterConfirmDlg();
            }
        });

        // Because cardView is still null here, this call disables the button and hides the Next
        // item until a photo is present.
        updatePurchaseState();

        return view;
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Re-shows the support action bar on every resume if it is currently hidden, so the options
     * menu and home button stay reachable.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(!actionBar.isShowing())
        {
            actionBar.show();
        }
    }

    /**
     * Branches on resultCode, not requestCode; every activity this fragment starts uses request
     * code 0. Code 2 refreshes the caption, code 1 refreshes an edited photo and its warning, and
     * code 3 reloads the photo without marking the card as edited.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode)
        {
        case 2:
            if(cardView != null)
            {
                ((MDHolidayCardActivity)getActivity()).setHasEdited(true);
                cardView.refreshCaption();
            }
            break;
        case 1:
            if(cardView != null)
            {
                if(data != null)
                {
                    ((MDHolidayCardActivity)getActivity()).setHasEdited(true);
                    // When the extra is missing, the photo is treated as replaced.
                    boolean replaceImage = data.getBooleanExtra("isPhotoReplaced", true);
                    cardView.refreshPhoto(replaceImage, null);
                    // The warning depends on the photo now on the card, so it is re-evaluated
                    // after every photo edit.
                    updateWarningBanner();
                }
                else
                {
                    Logger.e(LOG_TAG, "onActivityResult--->data==null!");
                }
            }
            break;
        case 3:
            if(cardView != null)
            {
                cardView.refreshPhoto(true, null);
            }
            break;
        default:
            break;
        }
    }

    /**
     * The Next item exists only while purchaseEnabled is true. setPurchaseEnabled invalidates the
     * menu so this runs again after each change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if(purchaseEnabled)
        {
            CommonMenuUtils.CommonMenuCreation(menu, DialogTextId.TXT_NEXT, -1);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for every item, including ones it does not recognise. Home is handled by
     * forwarding a back press to the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == Id.navigate_next)
        {
            onPurchaseClicked();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            FragmentActivity activity = getActivity();
            activity.onBackPressed();
        }
        return true;
    }

    /**
     * Picks the die-cut to show. With no cart item it uses the template default and writes it to
     * the cart. With a cart item it keeps a non-empty selectedDiecutId, else takes the cart's
     * die-cut, else the template default. Example: an item with an empty die-cut and a template
     * default of "A" leaves selectedDiecutId as "A".
     */
    private void selectDefaultDiecut()
    {
        if(cartItem == null)
        {
            MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
            if(template == null)
            {
                Logger.e(LOG_TAG, "initDefaultDiecut--->template==null");
                return;
            }
            String defaultDiecutID = template.getDefaultDiecutID();
            // A template without a default leaves nothing selected, so the row, the cart and the
            // card view keep their current state.
            if(defaultDiecutID == null || defaultDiecutID.length() <= 0)
            {
                Logger.e(LOG_TAG, "initDefaultDiecut--->default_diecutID==null");
                return;
            }
            selectDiecut(defaultDiecutID, true);
            selectedDiecutId = defaultDiecutID;
        }
        else
        {
            Logger.e(LOG_TAG, "initDefaultDiecut--->cartItem!=null");
            if(TextUtils.isEmpty(selectedDiecutId))
            {
                // Reads the item from the cart again rather than using cartItem. Both refer to the
                // same templateId.
                selectedDiecutId = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId).getDieCutId();
                if(TextUtils.isEmpty(selectedDiecutId))
                {
                    MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
                    if(template == null)
                    {
                        Logger.e(LOG_TAG, "initDefaultDiecut--->template==null");
                        return;
                    }
                    selectedDiecutId = template.getDefaultDiecutID();
                }
            }
            // If the fallback default is null or empty, selectDiecut only logs, so nothing is
            // highlighted.
            selectDiecut(selectedDiecutId, true);
        }
    }

    /**
     * Builds one 35x50dp tappable cell per die-cut of the template. A template with zero or one
     * die-cut gets no cells; selectDiecut covers that case by writing the template default to the
     * cart.
     */
    private void populateDiecutList()
    {
        // Clears earlier cells first so a repeat call does not add duplicates.
        diecutLayout.removeAllViews();

        // A missing template leaves the row empty but still visible.
        if(MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId) == null)
        {
            return;
        }

        ArrayList<MDHolidayCardDieCut> mArrayList_diecuts = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId).getDiecuts();

        if (mArrayList_diecuts.size() <= 1)
        {
            // INVISIBLE hides the row but keeps the space it takes in the layout, unlike GONE.
            diecutLayout.setVisibility(View.INVISIBLE);
            return;
        }

        for (int index = 0; index < mArrayList_diecuts.size(); index++)
        {
            final MDHolidayCardDieCut diecut = mArrayList_diecuts.get(index);

            FrameLayout diecutItemLayout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams diecutItemParams = new FrameLayout.LayoutParams(
                    CommonUtils.dipToPixels(AppConfig.getApplication(), 35),
                    CommonUtils.dipToPixels(AppConfig.getApplication(), 50));
            diecutItemParams.gravity = Gravity.CENTER_VERTICAL;
            diecutLayout.addView(diecutItemLayout, diecutItemParams);

            final ImageView imageView = new ImageView(getActivity());
            imageView.setContentDescription("image_content_template_" + index);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The tag carries the die-cut id. The click handler and selectDiecut read it back to
            // match cells to ids.
            imageView.setTag(diecut.diecutID);

            FrameLayout.LayoutParams imageParams;
            // Orientation "S" gets a 28x28dp thumbnail; any other value gets 28x38dp. The outline
            // below follows the same split, with 25x25dp and 25x32dp.
            if(diecut.orientation.equalsIgnoreCase("S"))
            {
                imageParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(AppConfig.getApplication(), 28),
                    CommonUtils.dipToPixels(AppConfig.getApplication(), 28));
            }
            else
            {
                imageParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(AppConfig.getApplication(), 28),
                    CommonUtils.dipToPixels(AppConfig.getApplication(), 38));
            }
            imageParams.gravity = Gravity.CENTER;
            diecutItemLayout.addView(imageView, imageParams);
            String webicon = diecut.webicon;
            if (webicon.startsWith("//"))
            {
                webicon = "https:" + webicon;
            }
            ImageLoader.getInstance().displayImage(webicon, imageView, displayOptions, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View loadedImage, Bitmap loadedBmp)
                {
                    super.onLoadingComplete(imageUri, loadedImage, loadedBmp);

                    ((ImageView)loadedImage).setImageBitmap(loadedBmp);
                };

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                    super.onLoadingStarted(imageUri, view);
                }
            });

            // Ignores a tap on the die-cut already selected (case-insensitive). Otherwise it
            // stores the new die-cut in the cart, redraws the card, re-fits the price line and
            // marks the card as edited. setDiecutsEnabled disables these cells while the card
            // image loads, so taps are ignored during loading.
            diecutItemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    String diecutID = (String)imageView.getTag();
                    if(selectedDiecutId.equalsIgnoreCase(diecutID))
                    {
                        return;
                    }
                    selectDiecut(diecutID, true);
                    selectedDiecutId = diecutID;

                    // Runs after selectedDiecutId is updated because the price list is looked up
                    // by the selected die-cut.
                    updatePricePicker();

                    ((MDHolidayCardActivity)getActivity()).setHasEdited(true);
                }
            });

            ImageView selectedBg = new ImageView(getActivity());
            FrameLayout.LayoutParams selectedParams;
            if(diecut.orientation.equalsIgnoreCase("S"))
            {
                selectedParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(AppConfig.getApplication(), 25),
                    CommonUtils.dipToPixels(AppConfig.getApplication(), 25));
            }
            else
            {
                selectedParams = new FrameLayout.LayoutParams(CommonUtils.dipToPixels(AppConfig.getApplication(), 25),
                    CommonUtils.dipToPixels(AppConfig.getApplication(), 32));
            }

            selectedParams.gravity = Gravity.CENTER;
            diecutItemLayout.addView(selectedBg, selectedParams);
            // Every cell gets the outline image; visibility alone decides whether it shows.
            selectedBg.setImageResource(DiecutResources.rect_holidaycard_blue);
            selectedBg.setVisibility(View.GONE);
            selectedBg.setTag(diecut.diecutID);

            // The first highlight comes from the cart item's die-cut. selectDefaultDiecut later
            // re-applies the selection once the card is ready.
            if(cartItem != null && diecut.diecutID.equalsIgnoreCase(cartItem.getDieCutId()))
            {
                selectedBg.setBackgroundResource(DiecutResources.rect_holidaycard_blue);
                selectedBg.setVisibility(View.VISIBLE);
            }
            else
            {
                selectedBg.setBackgroundResource(android.R.color.transparent);
                selectedBg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fits the price line to the current template option and die-cut. With no entries, no cart
     * item or a quantity of zero or less, it shows the price hint instead. Otherwise it shows the
     * entry matching the cart quantity and writes that entry's quantity back to the cart.
     */
    private void updatePricePicker()
    {
        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
        if(template == null)
        {
            Logger.e(LOG_TAG, "initDefaultDiecut--->template==null");
            return;
        }

        final PriceEntry[] entries = PriceTable.getPriceList(template.getOptionID(), this.selectedDiecutId);
        if(entries == null || entries.length <= 0)
        {
            Logger.e(LOG_TAG, "initCtrlPricePicker--->entries==null!");
            setPriceHintVisible(true);
            return;
        }

        // The update is posted to the calling thread's looper, so it runs after the current work
        // finishes. It reads cartItem and the quantity at run time, not at post time.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if(cartItem == null)
                {
                    Logger.e(LOG_TAG, "initCtrlPricePicker--->cartItem==null!");
                    setPriceHintVisible(true);
                    return;
                }

                if(cartItem.getQuantity() <= 0)
                {
                    setPriceHintVisible(true);
                }
                else
                {
                    setPriceHintVisible(false);
                    // getPricePickerIndex falls back to 0 when no entry matches the quantity.
                    int pos = getPricePickerIndex(cartItem.getQuantity());
                    if(pos < 0)
                    {
                        pos = 0;
                    }
                    PriceTable.PriceEntry entry = entries[pos];
                    if(entry != null)
                    {
                        SpannableString priceTexts[] = formatPriceStrings(entry);
                        price0Text.setText(priceTexts[0]);
                        price1Text.setText(priceTexts[1]);
                        price2Text.setText(priceTexts[2]);
                    }

                    // Snaps the cart quantity to a value offered by this list. Example: quantity
                    // 25 with entries of 10, 50 and 100 matches nothing, so index 0 is used and
                    // the quantity becomes 10.
                    cartItem.setQuantity(entries[pos].qty);

                    refreshCartState();
                }
            }
        });
    }

    /**
     * Creates the CardView once containerLayout has been laid out. Its image-loaded callback runs
     * the rest of the screen setup, so die-cut selection, prices and purchase state depend on the
     * card image loading successfully.
     */
    private void setupCardView()
    {
        final ViewGroup cardViewContainer = (ViewGroup)containerLayout.findViewById(Id.container_cardview);
        final ProgressBar loading = (ProgressBar)containerLayout.findViewById(Id.loading);
        //如果不加ViewTreeObserver,则其getMeasuredWidth()和getMeasuredHeight()，会一直都是0。(Accessing the measuredWidth / Height of a View before the view hierarchy is created always returns 0. )
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                // only the first layout pass is needed, so remove the listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    containerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); // for older API levels
                }

                // Without a template id no card is made; cardView stays null and purchase stays
                // disabled.
                if (templateId == null || templateId.length() <= 0)
                {
                    return;
                }

                MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
                // The card gets the container's measured size; the two boolean flags are passed to
                // the factory unchanged. The listener shows the spinner and disables die-cuts on
                // start. On failure it shows the container again, but die-cuts stay disabled and
                // the setup below does not run.
                cardView = CardViewFactory.getInstance().getView(getActivity(), template, containerLayout.getMeasuredWidth(), containerLayout.getMeasuredHeight(), true, true, new CardView.ImageLoadListener()
                {
                    @Override
                    public void onImageLoadingStarted(CardView cardView)
                    {
                        loading.setVisibility(View.VISIBLE);
                        cardViewContainer.setVisibility(View.INVISIBLE);
                        setDiecutsEnabled(false);
                    }

                    @Override
                    public void onImageLoadingFailed(CardView cardView)
                    {
                        loading.setVisibility(View.GONE);
                        cardViewContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onImageLoadingComplete(CardView loadedCardView)
                    {
                        loading.setVisibility(View.GONE);
                        cardViewContainer.setVisibility(View.VISIBLE);

                        Activity activity = getActivity();
                        // A null activity means the fragment has been detached, so setup stops
                        // there.
                        if(activity == null)
                            return;

                        // Templates that are only a caption get no photo tap handler.
                        if(!cardView.isPureCaptionTemplate())
                        {
                            loadedCardView.addPhotoClickListenner(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // With a photo in place, the tap opens the photo editor with
                                    // the id in the "templateID" extra. The text editor elsewhere
                                    // receives "templateId", and each key has to match what its
                                    // activity reads.
                                    if(cardView.isPhotoAdded() == true) //has photo
                                    {
                                        Intent intent = new Intent(getActivity(), MDHoliayCardEditorActivity.class);
                                        intent.putExtra("templateID", templateId);
                                        getActivity().startActivityForResult(intent, 0);
                                    }
                                    else
                                    {
                                        // With no photo yet, the tap opens the photo picker.
                                        // Purchase stays off while the photo loads or if loading
                                        // fails, and turns on once it completes.
                                        showSelectPhotoPicker(cardView, new CardView.PhotoLoadListener()
                                        {
                                            @Override
                                            public void onPhotoLoadingStarted(CardView cardView)
                                            {
                                                setPurchaseEnabled(false);
                                            }

                                            @Override
                                            public void onPhotoLoadingFailed(CardView cardView)
                                            {
                                                setPurchaseEnabled(false);
                                            }

                                            @Override
                                            public void onPhotoLoadingComplete(CardView cardView)
                                            {
                                                // Marks the card as edited only while the activity
                                                // is still alive.
                                                if (getActivity() != null && !getActivity().isFinishing())
                                                {
                                                    ((MDHolidayCardActivity)getActivity()).setHasEdited(true);
                                                }
                                                setPurchaseEnabled(true);
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        // The order matters. The caption step may replace cartItem.
                        // selectDefaultDiecut sets selectedDiecutId, which updatePricePicker
                        // needs. updatePurchaseState reads the photo state of the card that now
                        // exists.
                        setupCaptionListener();
                        selectDefaultDiecut();
                        updatePricePicker();
                        updatePurchaseState();
                        setDiecutsEnabled(true);
                        updateWarningBanner();
                    }
                });
                // Index 0 places the card under any children the container already holds.
                cardViewContainer.addView(cardView, 0);

            }
        });
    }

    /**
     * Highlights the cell whose tag matches diecutID (case-insensitive) and clears the others.
     * When updateCartItemState is true, it also stores the id in the cart. An empty row stores the
     * template default instead. It then redraws the card, so cardView must already exist.
     */
    private void selectDiecut(String diecutID, boolean updateCartItemState)
    {
        if(diecutLayout == null)
        {
            Logger.e(LOG_TAG, "selectDiecutByDiecutID--->m_layout_diecuts = null!");
            return;
        }
        if(diecutID != null && diecutID.length() > 0)
        {
            Logger.d(LOG_TAG, "selectDiecutByDiecutID--->diecutID = " + diecutID);

            for (int i = 0; i < diecutLayout.getChildCount(); i++)
            {
                FrameLayout item = (FrameLayout)diecutLayout.getChildAt(i);
                if (item != null)
                {
                    // Child 1 is the outline and child 0 is the thumbnail, as populateDiecutList
                    // adds them.
                    ImageView iv_selected = (ImageView)item.getChildAt(1);
                    ImageView img_diecut = (ImageView)item.getChildAt(0);

                    if (img_diecut != null)
                    {
                        String imgDiecutID = (String)img_diecut.getTag();

                        if (diecutID.equalsIgnoreCase(imgDiecutID))
                        {
                            iv_selected.setBackgroundResource(DiecutResources.rect_holidaycard_blue);
                            iv_selected.setVisibility(View.VISIBLE);

                            if(updateCartItemState)
                            {
                                // Only a matching cell writes to the cart, so an id missing from
                                // the row leaves the cart's die-cut unchanged.
                                MDHolidayCardCart.getInstance().updateDieCutId(templateId, imgDiecutID);
                            }
                        }
                        else
                        {
                            iv_selected.setBackgroundResource(android.R.color.transparent);
                            iv_selected.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        Logger.e(LOG_TAG, "selectDiecutByDiecutID--->obj = null!");
                    }
                }
            }

            // Example: a template with a single die-cut has no cells, so the template default is
            // written regardless of the id passed in.
            if(diecutLayout.getChildCount() == 0 && updateCartItemState)
            {
                MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
                MDHolidayCardCart.getInstance().updateDieCutId(templateId, template.getDefaultDiecutID());
            }

            cardView.refreshDiecut(diecutID);
        }
        else
        {
            Logger.e(LOG_TAG, "selectDiecutByDiecutID--->diecutID = null!");
        }
    }

    public String getTemplateID()
    {
        return templateId;
    }

    /**
     * Clearing the selection makes the next selectDefaultDiecut read the die-cut from the cart or
     * the template again.
     */
    public void setTemplateID(String templateID)
    {
        this.templateId = templateID;
        this.selectedDiecutId = "";
    }

    /**
     * Runs after a photo selection and re-derives purchase state, cart state and the photo warning
     * from the card.
     */
    @Override
    protected void updateByPhotoSelected()
    {
        updatePurchaseState();
        refreshCartState();
        updateWarningBanner();
    }

    /**
     * Purchase is allowed only when the card has a photo; a missing card counts as no photo.
     */
    private void updatePurchaseState()
    {
        boolean photoAdded = false;
        if (cardView == null)
        {
            Logger.e(LOG_TAG, "updateButtonStatus--->m_cardView==null!");
            photoAdded = false;
        }
        else
        {
            photoAdded = cardView.isPhotoAdded();
        }

        setPurchaseEnabled(photoAdded);
    }

    /**
     * Keeps the button, the total layout, the purchaseEnabled flag and the Next menu item in step.
     * Any exception from refreshing the menu is caught and ignored, for example getActivity()
     * being null after detach. The flag and button still change in that case.
     */
    private void setPurchaseEnabled(boolean enabled)
    {
        purchaseButton.setEnabled(enabled);
        if(priceTotalLayout != null)
        {
            priceTotalLayout.setEnabled(enabled);
        }
        this.purchaseEnabled = enabled;
        try
        {
            // Below Honeycomb the support-library call rebuilds the menu; newer versions use the
            // platform call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                getActivity().supportInvalidateOptionsMenu();
            }
            else
            {
                getActivity().invalidateOptionsMenu();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * The card view decides from the cart item whether the photo needs a warning, and the banner
     * follows that answer.
     */
    private void updateWarningBanner()
    {
        if(cardView == null)
            return;
        boolean hasWarning = cardView.getWarningMessagePhoto(cartItem);
        cardView.showWarnning(hasWarning);
    }

    /**
     * Enables or disables every die-cut cell. A disabled cell does not run its click listener.
     */
    private void setDiecutsEnabled(boolean enabled)
    {
        for (int i = 0; i < diecutLayout.getChildCount(); i++)
        {
            FrameLayout item = (FrameLayout)diecutLayout.getChildAt(i);
            if (item != null)
            {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Wires caption taps and makes sure a rendered caption image exists. It returns early when the
     * cart item already has one. The caption comes from the cart item, or else from the template's
     * caption slot with the last name filled in. A cached image URL is reused if present;
     * otherwise the image is requested through getTextImage and cached on success.
     */
    private void setupCaptionListener()
    {
        if(cardView != null)
        {
            // A caption tap opens the text editor when a photo is present, and otherwise the photo
            // picker, with the same purchase gating as a photo tap.
            cardView.addCaptionClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (cardView.isPhotoAdded() == true) //has photo
                    {
                        Intent intent = new Intent(getActivity(), MDHolidayCardTextEditActivity.class);
                        intent.putExtra("templateId", templateId);
                        getActivity().startActivityForResult(intent, 0);
                    }
                    else
                    {
                        showSelectPhotoPicker(cardView, new CardView.PhotoLoadListener()
                        {
                            @Override
                            public void onPhotoLoadingStarted(CardView cardView)
                            {
                                setPurchaseEnabled(false);
                            }

                            @Override
                            public void onPhotoLoadingFailed(CardView cardView)
                            {
                                setPurchaseEnabled(false);
                            }

                            @Override
                            public void onPhotoLoadingComplete(CardView cardView)
                            {
                                ((MDHolidayCardActivity)getActivity()).setHasEdited(true);
                                setPurchaseEnabled(true);
                            }
                        });
                    }
                }
            });
        }

        //generate caption text image
        if(cartItem != null && cartItem.getTextImage() != null)
        {
            //no need to generate text image
            return;
        }

        // The 337x50dp defaults apply only without a caption view. Otherwise its layout-param
        // width and height are used as they are, including negative MATCH_PARENT or WRAP_CONTENT
        // values.
        int maxWidth = CommonUtils.dipToPixels(AppConfig.getApplication(), 337);
        int maxHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), 50);

        if(cardView != null && cardView.getCaptionView() != null)
        {
            maxWidth = cardView.getCaptionView().getLayoutParams().width;
            maxHeight = cardView.getCaptionView().getLayoutParams().height;
        }

        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
        String caption = null;
        int fontSize = 0;
        int fontColor = 0;
        // Text already stored on the cart item wins over the template caption and is used without
        // placeholder replacement.
        if(cartItem != null && cartItem.getText() != null)
        {
            caption = cartItem.getText();
            fontSize = cartItem.getFontSize();
            fontColor = cartItem.getFontColor();
        }
        else if(template.getHolidayCardTemplateCaptionSlot() != null && template.getHolidayCardTemplateCaptionSlot().caption != null)
        {
            caption = replaceLastNamePlaceholder(template.getHolidayCardTemplateCaptionSlot().caption);
            fontSize = template.getHolidayCardTemplateCaptionSlot().size;
            fontColor = template.getHolidayCardTemplateCaptionSlot().color;
        }

        // With no caption there is nothing to render, and the item keeps no text image.
        if(caption == null || caption.length() == 0)
        {
            return;
        }

        //try to find cached
        final String mCaption = caption;
        final int mCaptionFontSize = fontSize;
        final int mCaptionFontColor = fontColor;
        // The cache key combines caption, font, size, color, kerning, leading and alignment. These
        // font settings come from the template caption slot even when the caption came from the
        // cart item, so the template and its slot must exist.
        String imageURL = MDCardCacheManager.getCachedTextImage(caption,
                                                                template.getHolidayCardTemplateCaptionSlot().fontName,
                                                                fontSize,
                                                                fontColor,
                                                                template.getHolidayCardTemplateCaptionSlot().kerning,
                                                                template.getHolidayCardTemplateCaptionSlot().leading,
                                                                template.getHolidayCardTemplateCaptionSlot().align);
        if (!TextUtils.isEmpty(imageURL))
        {
            if (cardView != null)
            {
                // The image URL is stored first so refreshCaption draws it. cartItem then takes
                // the item returned by updateText with the caption and font values.
                MDHolidayCardCart.getInstance().updateTextImage(templateId, imageURL);
                cardView.refreshCaption();
                cartItem = MDHolidayCardCart.getInstance().updateText(templateId, mCaption, mCaptionFontSize, mCaptionFontColor);
            }
            return;
        }

        //get caption image
        getTextImage(caption, fontSize, fontColor, maxWidth, maxHeight, template, new FreePrintsHolidayApi.HolidayApiCallback()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                try
                {
                    // getString throws JSONException when "png" is missing; the catch below prints
                    // it, and nothing is stored.
                    String imagePath = result.getString("png");
                    if(TextUtils.isEmpty(imagePath))
                    {
                        return;
                    }
                    if(cardView != null)
                    {
                        MDHolidayCardCart.getInstance().updateTextImage(templateId, imagePath);
                        cardView.refreshCaption();
                        cartItem = MDHolidayCardCart.getInstance().updateText(templateId, mCaption, mCaptionFontSize, mCaptionFontColor);
                    }

                    // The cache is written even when there is no card view, so a later call can
                    // reuse the image.
                    MDCardCacheManager.addCachedTextImage(mCaption,
                                                          template.getHolidayCardTemplateCaptionSlot().fontName,
                                                          mCaptionFontSize,
                                                          mCaptionFontColor,
                                                          template.getHolidayCardTemplateCaptionSlot().kerning,
                                                          template.getHolidayCardTemplateCaptionSlot().leading,
                                                          template.getHolidayCardTemplateCaptionSlot().align, imagePath);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(JSONObject msgObj)
            {
                try
                {
                    // The server message is shown as a long toast only when it is non-empty. Any
                    // Throwable here, such as a null message object, is caught and ignored.
                    final String errMsg = msgObj.optString(UploadHttpHelper.MESSAGE_KEY);
                    if(errMsg != null)
                    {
                        if(!TextUtils.isEmpty(errMsg))
                        {
                            SafeToast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        SafeToast.makeText(getActivity(), DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR, Toast.LENGTH_LONG)
                                 .show();
                    }
                }
                catch(Throwable throwable)
                {

                }
            }
        });
    }

    /**
     * Turns literal backslash-n pairs into real newlines, then substitutes the account last name
     * into the first placeholder form found. Plural forms are tested before bare ones because
     * "{LAST NAME}" is a prefix of "{LAST NAME}s". Only one form is replaced per caption, though
     * every occurrence of it is. Example: "Smith" with "The {LAST NAME}S" gives "The SMITHS"; a
     * null name turns "{last name}s" into "s".
     */
    private String replaceLastNamePlaceholder(String text)
    {
        String lastName = SessionManager.getInstance().getAccountLastName();
        if(lastName == null)
        {
            lastName = "";
        }
        String newCaption = text;
        if(newCaption != null)
        {
            newCaption = newCaption.replace("\\n", "\n");
            if(newCaption.contains("{LAST NAME}s"))
            {
                // The upper-case forms upper-case the whole pluralized name.
                newCaption = newCaption.replace("{LAST NAME}s", pluralizeName(lastName).toUpperCase());
            }
            else if(newCaption.contains("{LAST NAME}S"))
            {
                newCaption = newCaption.replace("{LAST NAME}S", pluralizeName(lastName).toUpperCase());
            }
            else if(newCaption.contains("{Last Name}s"))
            {
                String value = pluralizeName(lastName);
                if(value.length() > 0)
                {
                    // The mixed-case forms upper-case only the first character and keep the rest
                    // as stored. Example: "mcDonald" with "{Last Name}s" gives "McDonalds".
                    String firstCharacter = value.substring(0, 1);
                    String firstCharacterUC = firstCharacter.toUpperCase();
                    value = value.replaceFirst(firstCharacter, firstCharacterUC);
                }

                newCaption = newCaption.replace("{Last Name}s", value);
            }
            else if(newCaption.contains("{Last Name}S"))
            {
                String value = pluralizeName(lastName);
                if(value.length() > 0)
                {
                    String firstCharacter = value.substring(0, 1);
                    String firstCharacterUC = firstCharacter.toUpperCase();
                    value = value.replaceFirst(firstCharacter, firstCharacterUC);
                }

                newCaption = newCaption.replace("{Last Name}S", value);
            }
            else if(newCaption.contains("{last name}s"))
            {
                // The lower-case forms lower-case the whole pluralized name.
                newCaption = newCaption.replace("{last name}s", pluralizeName(lastName).toLowerCase());
            }
            else if(newCaption.contains("{last name}S"))
            {
                newCaption = newCaption.replace("{last name}S", pluralizeName(lastName).toLowerCase());
            }
            else if(newCaption.contains("{LAST NAME}"))
            {
                newCaption = newCaption.replace("{LAST NAME}", lastName.toUpperCase());
            }
            else if(newCaption.contains("{Last Name}"))
            {
                String value = lastName;
                if(value.length() > 0)
                {
                    String firstCharacter = value.substring(0, 1);
                    String firstCharacterUC = firstCharacter.toUpperCase();
                    value = value.replaceFirst(firstCharacter, firstCharacterUC);
                }

                newCaption = newCaption.replace("{Last Name}", value);
            }
            else if(newCaption.contains("{last name}"))
            {
                newCaption = newCaption.replace("{last name}", lastName.toLowerCase());
            }
        }

        return newCaption;
    }

    /**
     * Adds "es" after s, x, z, ch or sh endings in all-lower or all-upper case, and "s" otherwise.
     * Examples: "Jones" becomes "Joneses", "Lee" becomes "Lees", "" becomes "s", and "BaCh"
     * becomes "BaChs" because mixed-case endings do not match.
     */
    private String pluralizeName(String name)
    {
        if(name.endsWith("s") || name.endsWith("x") || name.endsWith("z") ||
           name.endsWith("ch") || name.endsWith("sh") ||
           name.endsWith("S") || name.endsWith("X") || name.endsWith("Z") ||
           name.endsWith("CH") || name.endsWith("SH"))
        {
            return name + "es";
        }
        else
        {
            return name + "s";
        }
    }

    /**
     * Returns the quantity line, the struck-through retail price and the sale price, in that
     * order. It returns null for a null entry, and callers index the result directly, so they must
     * pass an entry.
     */
    private SpannableString[] formatPriceStrings(final PriceEntry entry)
    {
        if(entry == null)
        {
            Logger.e(LOG_TAG, "formatPrice--->entry==null");
            return null;
        }

        DecimalFormatSymbols sd = null;
        try
        {
            Locale curLocale = Locale.getDefault();
            sd = new DecimalFormatSymbols(curLocale);
            // The decimal separator is forced to '.', so the formatted text always parses back
            // with Float.valueOf, even in locales that use a comma.
            sd.setDecimalSeparator('.');
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        DecimalFormat currencyFormat = null;
        // ".00" means no grouping, exactly two decimals and no required integer digit. For
        // example, 1234.5 becomes "1234.50" and 0.5 becomes ".50"; both parse with Float.valueOf.
        String patten_local = ".00";
        if(sd != null)
        {
            currencyFormat = new DecimalFormat(patten_local, sd);
        }
        else
            currencyFormat = new DecimalFormat(patten_local);

        double priceValue = entry.sale_price;
        // When PriceTable asks for rounding down, the sale price loses its fraction before
        // formatting: 12.99 becomes 12, shown as "12.00". The retail price is never truncated.
        if(PriceTable.isRoundTotalDown())
        {
            priceValue = (int)priceValue;
        }

        String oldPrice = currencyFormat.format(entry.retailPrice);
        String price = currencyFormat.format(priceValue);

        String originalPriceFormatted = "";
        try
        {
            // Parsing the formatted string carries the two-decimal rounding into the regional
            // price. If parsing fails, the unrounded value is used instead.
            originalPriceFormatted = CountryUtils.getRegionPrice(Float.valueOf(oldPrice));
        }
        catch(Exception e)
        {
            originalPriceFormatted = CountryUtils.getRegionPrice((Float.valueOf((float)(entry.retailPrice))));
        }


        String priceFormatted = "";
        try
        {
            priceFormatted = wellFormPrice(Float.valueOf(price));
        }
        catch(Exception e)
        {
            priceFormatted = wellFormPrice(Float.valueOf((float)priceValue));
        }


        // The quantity fills the quantity format string, and the already formatted sale price
        // fills the sale format string.
        String dlgText1 = String.format(LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_PRICEFORMAT), entry.qty);
        String dlgText2 = String.format(LocaleUtils.getString(com.zalrolix.resources.AppResources.DialogTextId.TXT_HC_PRICEFORMAT_SALE), priceFormatted);
        SpannableString priceTexts[] = new SpannableString[3];
        priceTexts[0] = new SpannableString(dlgText1);
        priceTexts[1] = new SpannableString(originalPriceFormatted);
        ForegroundColorSpan fcs3 = new ForegroundColorSpan(0xff565555);
        // Both the color span and the strikethrough span cover the whole retail price string.
        priceTexts[1].setSpan(fcs3, originalPriceFormatted.indexOf(originalPriceFormatted), originalPriceFormatted.indexOf(originalPriceFormatted) + originalPriceFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StrikethroughSpan ss = new StrikethroughSpan();
        priceTexts[1].setSpan(ss, originalPriceFormatted.indexOf(originalPriceFormatted), originalPriceFormatted.indexOf(originalPriceFormatted) + originalPriceFormatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceTexts[2] = new SpannableString(dlgText2);
        // The sale line gets a color span and a bold span over its full length.
        ForegroundColorSpan fcs2 = new ForegroundColorSpan(0xfff31111);
        priceTexts[2].setSpan(fcs2, 0, dlgText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        priceTexts[2].setSpan(bss, 0, dlgText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return priceTexts;
    }

    /**
     * Does nothing without a cart item. If the item has no text, a dialog offers to add text in
     * the editor or to check out anyway; otherwise it checks out directly. Exceptions from
     * building the dialog are printed.
     */
    private void onPurchaseClicked()
    {
        try
        {
            if(cartItem != null)
            {
                if(TextUtils.isEmpty(cartItem.getText()))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(DialogTextId.TXT_HC_WARNING_NO_TEXT_TITLE);
                    builder.setMessage(DialogTextId.TXT_HC_WARNING_NO_TEXT);
                    builder.setPositiveButton(DialogTextId.TXT_HC_ADD_TEXT, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();

                            Intent intent = new Intent(getActivity(), MDHolidayCardTextEditActivity.class);
                            intent.putExtra("templateId", templateId);
                            getActivity().startActivityForResult(intent, 0);
                        }
                    }).setNegativeButton(DialogTextId.common_checkout, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            checkout(false);
                        }
                    });
                    builder.show();
                }
                else
                {
                    checkout(false);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marks this template as the cart's selected item before any check, so that happens even when
     * a check stops checkout. It then requires, in order: a confirmed default text, a positive
     * quantity and a network connection. Next it cancels photo uploads for the other templates'
     * items and stores a preview bitmap. Finally it asks the activity to show the return-address
     * dialog.
     */
    private void checkout(boolean reviewTextConfirmed)
    {
        MDHolidayCardCart.getInstance().setSelectedCardItem(templateId);
        // Text left unchanged that is flagged as the default gets a review dialog; its Proceed
        // button calls checkout(true) to pass this check.
        if (cartItem != null && !cartItem.isTextChanged() && cartItem.isDefaultTextForServer() && !reviewTextConfirmed)
        {
            showTextReviewDialog(cartItem.getText());
            return;
        }

        if(cartItem != null)
        {
            if(cartItem.getQuantity() <= 0)
            {
                showNoQuantityDialog();
                return;
            }
        }

        if(!CommonUtils.isNetworkAvailable(getActivity()))
        {
            SafeToast.makeText(getActivity(), com.zalrolix.resources.AppResources.DialogTextId.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }

        //删除未完成的upload tasks
        for(MDHolidayCardCart.CardItem item: MDHolidayCardCart.getInstance().getItems())
        {
            // The current template's own upload is kept; ids are compared case-insensitively.
            if(item.getTemplateId().equalsIgnoreCase(templateId)){
                continue;
            }
            MDHolidayCardCart.PhotoItem photoItem = item.getPhotoItem();
            if(photoItem != null)
            {
                UploadController.sharedController().cancelTask(photoItem.itemID);
            }
        }

        // The preview bitmap is taken from the card view, so checkout needs the card to exist.
        Bitmap previewBmp = cardView.getCachedBmpOfView();
        MDHolidayCardCart.getInstance().setPreviewBitmap(previewBmp);

        ((MDHolidayCardActivity)getActivity()).popupReturningAddressDialog();
    }

    /**
     * Opens a drop-down list of price entries for the current option and die-cut. If price0Text
     * and price1Text are both empty, it first applies the first entry: it fills the texts, sets
     * the cart quantity and hides the hint. Picking a row applies that entry the same way and
     * closes the popup.
     */
    private void showPricePopup(View anchorView)
    {
        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
        if(template == null)
        {
            Logger.e(LOG_TAG, "initDefaultDiecut--->template==null");
            return;
        }

        final PriceEntry[] entries = PriceTable.getPriceList(template.getOptionID(), selectedDiecutId);
        if(entries == null || entries.length <= 0)
        {
            Logger.e(LOG_TAG, "initPopWindow--->entries==null!");
            return;
        }

        //get default price
        if (!TextUtils.isEmpty(price0Text.getText()) || !TextUtils.isEmpty(price1Text.getText()) || !TextUtils.isEmpty(price1Text.getText()))
        {
        }
        else
        {
            SpannableString[] priceTexts = formatPriceStrings(entries[0]);
            price0Text.setText(priceTexts[0]);
            price1Text.setText(priceTexts[1]);
            price2Text.setText(priceTexts[2]);

            MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
            if(item != null)
            {
                item.setQuantity(entries[0].qty);
            }

            refreshCartState();

            setPriceHintVisible(false);
        }

        ArrayList<PriceEntry> priceitems = new ArrayList<PriceEntry>();
        Collections.addAll(priceitems, entries);// 生成ArrayList对象。

        View priceListView = LayoutInflater.from(getActivity()).inflate(Layout2.popupwindow_holidaycard_pricepicker, null);
        ListView lv = (ListView)priceListView.findViewById(Id.list);
        //set adapter
        ArrayAdapter<PriceEntry> adapter = new ArrayAdapter<PriceTable.PriceEntry>(getActivity(), Layout2.spinner_holidaycard_item, entries)
        {
            // Rows are reused. A new row gets a fixed 46dp height, which matches the per-row
            // height used to size the popup below.
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null)
                {
                    convertView = getActivity().getLayoutInflater().inflate(Layout2.spinner_holidaycard_item, parent, false);
                    AbsListView.LayoutParams params = (AbsListView.LayoutParams)convertView.getLayoutParams();
                    params.height = CommonUtils.dipToPixels(AppConfig.getApplication(), 46);
                    convertView.setLayoutParams(params);
                }

                PriceEntry entry = getItem(position);
                SpannableString priceTexts[] = formatPriceStrings(entry);
                ((TextView)convertView.findViewById(Id.spinner_item_label_0)).setText(priceTexts[0]);
                ((TextView)convertView.findViewById(Id.spinner_item_label_1)).setText(priceTexts[1]);
                ((TextView)convertView.findViewById(Id.spinner_item_label_2)).setText(priceTexts[2]);

                return convertView;
            }
        };
        lv.setAdapter(adapter);

        //init popupwindow
        final PopupWindow mPopupWindow;
        //calculate proper width and height
        final int width = anchorView.getWidth() + CommonUtils.dipToPixels(AppConfig.getApplication(), 20);
        // Height is 46dp per entry plus 20dp, capped at 60% of the screen height. Example at
        // density 2 with 5 entries: 92 * 5 + 40 = 500px, under a 1152px cap on a 1920px screen.
        // The width adds 20dp to the anchor, and the -10dp x offset centers that extra width on
        // the anchor.
        final int originalHeight = CommonUtils.dipToPixels(AppConfig.getApplication(), 46) * entries.length + CommonUtils.dipToPixels(AppConfig.getApplication(), 20);
        final int maxHeight = (int)(displayMetrics.heightPixels * 0.6f);
        final int height = originalHeight > maxHeight ? maxHeight : originalHeight;

        mPopupWindow = new PopupWindow(priceListView, width, height);
        mPopupWindow.setContentView(priceListView);
        //set item click event listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped position indexes the same array the adapter shows, so the row and the
                // entry always match.
                setPriceHintVisible(false);
                PriceEntry entry = entries[position];
                final SpannableString[] priceStrings = formatPriceStrings(entry);
                price0Text.setText(priceStrings[0]);
                price1Text.setText(priceStrings[1]);
                price2Text.setText(priceStrings[2]);

                MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
                if(item != null)
                {
                    item.setQuantity(entries[position].qty);
                }

                refreshCartState();

                if(mPopupWindow != null)
                {
                    mPopupWindow.dismiss();
                }
            }
        });

        // The background drawable, outside-touch dismissal and focus let a tap outside the popup
        // or the back key close it.
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(DiecutResources.menu_dropdown_panel_freeprints));
        //dismiss on outside touch
        mPopupWindow.setOutsideTouchable(true);
        //get focus
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAsDropDown(anchorView, -CommonUtils.dipToPixels(AppConfig.getApplication(), 10), 0);
    }

    /**
     * Returns the first index whose quantity equals the cart item's quantity. It returns 0 when
     * nothing matches or when the template, the entries or the cart item is missing. Example:
     * entries of 10, 25 and 50 with quantity 25 give 1. The price list is looked up again, so it
     * must match the list the caller indexes.
     */
    private int getPricePickerIndex(int quantity)
    {
        MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
        if(template == null)
        {
            Logger.e(LOG_TAG, "initDefaultDiecut--->template==null");
            return 0;
        }

        final PriceEntry[] entries = PriceTable.getPriceList(template.getOptionID(), selectedDiecutId);
        if(entries == null || entries.length <= 0)
        {
            Logger.e(LOG_TAG, "getPricePickerIndexByQuantity--->entries==null!");
            return 0;
        }

        if(cartItem == null)
        {
            Logger.e(LOG_TAG, "getPricePickerIndexByQuantity--->cartItem==null!");
            return 0;
        }

        int pickerIndex = 0;
        for(int i = 0; i < entries.length; i++)
        {
            if(entries[i].qty == cartItem.getQuantity())
            {
                pickerIndex = i;
                break;
            }
        }

        return pickerIndex;
    }

    /**
     * Shown by checkout when the cart quantity is zero or less; OK only closes it.
     */
    private void showNoQuantityDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(DialogTextId.TXT_HC_WARNING_NO_QUANTITY).setPositiveButton(DialogTextId.TXT_OK, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the prompt, a blank line and the default text. Proceed calls checkout(true) to skip
     * this check; Review opens the text editor with the template id.
     */
    private void showTextReviewDialog(String defaultText)
    {
        try
        {
            String txtPrompt = LocaleUtils.getString(DialogTextId.TXT_HC_WARNING_TXT_EDIT);
            txtPrompt += "\n\n";
            txtPrompt += defaultText;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(txtPrompt).setPositiveButton(DialogTextId.TXT_PROCEED, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    checkout(true);
                }
            }).setNeutralButton(DialogTextId.TXT_LOWRESOLUTION_WARNDLG_REVIEW, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent(getActivity(), MDHolidayCardTextEditActivity.class);
                    intent.putExtra("templateId", templateId);
                    getActivity().startActivityForResult(intent, 0);
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows exactly one of the price hint and the real price views; a view missing from the layout
     * is skipped. It reads the inflated view, so it must run after onCreateView.
     */
    private void setPriceHintVisible(boolean visible)
    {
        View view_price_hint = view.findViewById(Id.layout_price_hint);
        LinearLayout layout_price_realview = (LinearLayout)view.findViewById(Id.layout_price_realview);

        if(view_price_hint != null)
        {
            view_price_hint.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if(layout_price_realview != null)
        {
            layout_price_realview.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    private void refreshCartState()
    {
    }
}
