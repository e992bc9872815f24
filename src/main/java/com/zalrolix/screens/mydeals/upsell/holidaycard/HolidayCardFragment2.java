/*
 * Shows holiday card templates in an endlessly wrapping horizontal Gallery below a promo banner,
 * with a purchase button that sends the selected template to the personalize step of the host
 * MDHolidayCardActivity. onCreateView inflates the layout, wires the buttons and styles the
 * purchase button from PriceTable colors. The banner's image-load callback then calls
 * initPageView, which builds the template id list, installs the adapter and picks the starting
 * page. pageWidth is shared by the fragment and its page holders: each card is built as a
 * pageWidth square, and a one-shot layout listener resizes built cards once the pager has been
 * measured.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.views.PromoWebDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * view and displayMetrics are inherited fields, set or read here and in initPageView.
 */
public class HolidayCardFragment2 extends HolidayCardFragment {

	private static final String TAG = HolidayCardFragment2.class.getSimpleName();

	protected RelativeLayout pagerContainer;

	protected Gallery pager;

	protected TemplatePagerAdapter pagerAdapter;

	/**
	 * Index into templateIds of the selected page, kept in range by the wrapped ids the Gallery
	 * reports; read by the purchase button.
	 */
	protected int currentIndex = 0;

	/**
	 * initDatas appends to this list and never clears it, so repeated calls only add ids not yet
	 * present.
	 */
	protected List<String> templateIds = new ArrayList<String>();

	private Button purchaseButton;

	private TextView priceText;
	private TextView noThanksText;
	private ImageButton leftButton;
	private ImageButton rightButton;

	protected ImageView bannerView;
	
	/**
	 * Side in pixels of each square card; zero until initPageView estimates it, later lowered to
	 * the pager's measured height.
	 */
	private int pageWidth = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so onOptionsItemSelected receives the home arrow.
		setHasOptionsMenu(true);

		// The cast requires the host to be an AppCompatActivity.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			if (AppConfig.getCountry() == Country.COUNTRY_US) {
			}
			if (actionBar.isShowing()) {
				actionBar.hide();
			}
		}

		View v = inflater.inflate(AppResources.Layout2.fragment_holidaycard, container, false);
		view = v;

		pager = (Gallery) v.findViewById(AppResources.Id.pager);
		bannerView = (ImageView) v.findViewById(AppResources.Id.image_navigation);

		// Banner B is the default; the checkout placement swaps in banner A and its matching
		// placeholder drawable, which shows until the remote image arrives.
		String url = PriceTable.getBannerBUrl();
		if(MDHolidayCardActivity.getComeFrom() == UpsellPlacement.CHECKOUT){
			url = PriceTable.getBannerAUrl();
			CommonUtils.setImageResource(AppConfig.getApplication(), bannerView, AppResources.DiecutResources.banner_slot_hc_a);
		}else{
			CommonUtils.setImageResource(AppConfig.getApplication(), bannerView, AppResources.DiecutResources.banner_slot_hc_b);
		}
		 
		// initPageView is called only from this callback, so the pager is filled after the banner
		// has been sized.
		ImageCacheManager.getInstance().loadImage(url, bannerView, new ImageCacheManager.ImageLoadListener() {
			
			@Override
			public void onLoadingCompleted(String loadedImageUri, View view, Bitmap loadedImage) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
	
				// Scales the banner to full screen width and keeps its aspect ratio; a 750x300
				// image on a 1080 px screen gets height 1080*300/750 = 432. With no bitmap the
				// params stay as they were.
				if(loadedImage != null) { 
					lp.width =  CommonUtils.getScreenWidth(getActivity());
					lp.height =  CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
				}  
				view.setLayoutParams(lp);
				((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
				initPageView();
			}
		});

		bannerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog subclass supplies the promo overlay URL from PriceTable.
				PromoWebDialog webDialog = new PromoWebDialog(getActivity(), false){
					
					@Override
					protected String getUrl(){
						return PriceTable.getPromoOverlayUrl();
					}
				};
				webDialog.show();
			}
			
		});
		
		rightButton = (ImageButton) v.findViewById(AppResources.Id.rightButton);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickRightButton();
			}
		});
		leftButton = (ImageButton) v.findViewById(AppResources.Id.leftButton);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickLeftButton();
			}
		});

		pagerContainer = (RelativeLayout) v.findViewById(AppResources.Id.container_pager);

		priceText = (TextView) v.findViewById(AppResources.Id.txt_price);
		// On screens at or below high density the price line is hidden.
		if(displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH){
			priceText.setVisibility(View.GONE);
		}
		noThanksText = (TextView) v.findViewById(AppResources.Id.txt_nothanks);
		noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		noThanksText.getPaint().setAntiAlias(true);
		noThanksText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label that refreshBottomText chose decides the action: save-for-later asks
				// for confirmation, any other text leaves the flow.
				if(noThanksText.getText().toString().equals(LocaleUtils.getString(AppResources.DialogTextId.TXT_HC_SAVEFORLATER))){
					((MDHolidayCardActivity)getActivity()).showSaveForLaterConfirmDlg();
				}else{
					((MDHolidayCardActivity)getActivity()).exitFlow();
				}
			}

		});

		purchaseButton = (Button) v.findViewById(AppResources.Id.button_purchase);
		
		// Button colors are optional hex strings; an empty value keeps the layout's default look.
		if(!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_color())){
			int color = CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_color());
			ViewCompat.setBackgroundTintList(purchaseButton, ColorStateList.valueOf(color));
		}
		if(!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_text_color())){
			int color = CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_text_color());
			purchaseButton.setTextColor(color);
		}
		
		purchaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<MDHolidayCardTemplate> templates = MDHolidayCardTemplateManager.getInstance()
						.getAllHolidayCardTemplates();
				// Purchase is ignored until the template manager is ready and templateIds holds at
				// least as many ids as there are templates, which is true once initDatas has run.
				if (!MDHolidayCardTemplateManager.getInstance().isReady() || templateIds == null
						|| templates == null) {
					return;
				}
				if (templateIds.size() < templates.size()) {
					return;
				}
				((MDHolidayCardActivity) getActivity()).jumpToPersonalize(getCurrentTemplateID());
			}
		});
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Hidden again on each resume, and the bottom label is refreshed because the activity's
		// hasEdited state can change while away.
		if (actionBar.isShowing()) {
			actionBar.hide(); 
		}
		refreshBottomText();
		// pageWidth is replaced only by a positive measured height no larger than it; with
		// pageWidth 880, a height of 700 gives 700, while 900 leaves 880.
		if(pageWidth < pager.getMeasuredHeight() || pager.getMeasuredHeight() <= 0){
			return;
		}
		pageWidth = pager.getMeasuredHeight();
		Logger.d("HolidayCard_Size", "onResume, page_width: " + pageWidth );
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow acts like back; every item is reported handled.
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		}
		return true;
	}

	/**
	 * Left, right and visibility hooks do nothing here; they are protected so a subclass can
	 * supply arrow behaviour.
	 */
	protected void onClickLeftButton() {
	}

	protected void onClickRightButton() {
	}

	protected void updateLeftRightBtnVisibility() {

	}

	protected void initPageView() {
		// Resets the index when the list is shorter than the saved position.
		if (currentIndex >= templateIds.size()) {
			setCurrentItem(0);
		}

		setupPager();
		updateLeftRightBtnVisibility();
		
		if(pageWidth <= 0){
			// Estimate before layout: screen width minus 40 dp and 60 dp, so 1080 px at density 3
			// gives 1080 - 120 - 180 = 780.
			pageWidth = displayMetrics.widthPixels - CommonUtils.dipToPixels(AppConfig.getApplication(),40) - CommonUtils.dipToPixels(AppConfig.getApplication(),60);
			Logger.d("HolidayCard_Size", "initPageView, page_width: " + pageWidth );
		}
		
		// The listener removes itself on its first call, so the resize below runs once; older APIs
		// use the older method name.
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		
		    @Override
		    public void onGlobalLayout() {
		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		            pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        else 
		            pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        
		        // only re-measure when the pager is laid out and narrower than the current page width
		        if((pageWidth <= pager.getMeasuredHeight()) && pageWidth > 0){
					return;
				}
				
				if(pager.getMeasuredHeight() <= 0){
					return;
				}
				// The measured pager height becomes the card side from here on.
				pageWidth = pager.getMeasuredHeight();
		        
		        try{ 
			    	ViewGroup childItem = null;
			         // Each built page holds its card at child 0 of template_container, where
			         // instantiateItem inserted it; those cards are resized to a pageWidth square,
			         // and errors are caught so the layout pass continues.
			         View[]views = pagerAdapter.getListViews();
			         for(int i = 0; i < views.length; i++){
			        	 if(views[i] == null){ 
			        		 continue;
			        	 }
			        	 childItem = views[i].findViewById(AppResources.Id.template_container);
			        	 CardView view = (CardView) childItem.getChildAt(0);
			        	 if(view != null){
			        		 	MDHolidayCardTemplate mdCT = view.getTemplate();
		        			 	int cropLength = 0;
								int overview_w=pageWidth;
								int overview_h=pageWidth;
			        			if (mdCT != null) {
									cropLength = Math.abs(mdCT.getWebW() - mdCT.getWebH());
								}
								view.refreshAfterScreenRotate(overview_w, overview_h);
			        	 }
			        	 Logger.d("HolidayCard_Size", "index: " + i + " page_width: " + pageWidth );
			         }
		        } catch (Exception e) {
					e.printStackTrace();			        	
				}
		     }
		});
	} 

	/**
	 * Builds the order: cart template ids not already listed and not among the manager's templates
	 * come first, then every manager template not yet present. Templates A, B, C with cart items
	 * D, B give D, A, B, C. Blank ids are skipped; the field is changed in place and returned.
	 */
	protected List<String> initDatas() {

		ArrayList<MDHolidayCardTemplate> templates = MDHolidayCardTemplateManager.getInstance()
				.getAllHolidayCardTemplates();
		Logger.d("zzzzz", "initDatas--->templates.size = " + (templates == null ? 0 : templates.size()));
		Logger.d("zzzzz", "initDatas--->templates = " + templates);
		// Holds the manager's ids only to keep cart ids that are also templates from jumping ahead
		// of the template order.
		ArrayList<String> templateIds1 = new ArrayList<String>();
		if (templates != null && templates.size() > 0) {
			for (int i = 0; i < templates.size(); i++) {
				MDHolidayCardTemplate t = templates.get(i);
				if (t.getTemplateID() != null && t.getTemplateID().length() > 0) {
					templateIds1.add(t.getTemplateID());
				}
			}
		}

		List<MDHolidayCardCart.CardItem> cartItems = MDHolidayCardCart.getInstance().getItems();
		if (cartItems != null && cartItems.size() > 0) {
			for (int i = 0; i < cartItems.size(); i++) {
				MDHolidayCardCart.CardItem t = cartItems.get(i);
				if (t.getTemplateId() != null && t.getTemplateId().length() > 0
						&& !templateIds.contains(t.getTemplateId())
						&& !templateIds1.contains(t.getTemplateId())) {
					templateIds.add(t.getTemplateId());
				}
			}
		}

		if (templates != null && templates.size() > 0) {
			for (int i = 0; i < templates.size(); i++) {
				MDHolidayCardTemplate t = templates.get(i);
				if (t.getTemplateID() != null && t.getTemplateID().length() > 0
						&& !templateIds.contains(t.getTemplateID())) {
					templateIds.add(t.getTemplateID());
				}
			}
		}

		return templateIds;

	}

	/**
	 * Each call makes a new adapter whose view cache is sized to the list at that moment.
	 */
	private void setupPager() {
		initDatas();
		pagerAdapter = new TemplatePagerAdapter(templateIds);
		pager.setAdapter(pagerAdapter);
		pager.setBackgroundColor(0xFF0000);
		pager.setBackgroundResource(AppResources.DiecutResources.empty);
		pager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// id is the wrapped index from getItemId, so it is always between zero and size
				// minus one.
				if (currentIndex != id) {
					setCurrentItem((int) id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Tapping a page opens personalize for that page's template, found by its wrapped id.
		pager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((MDHolidayCardActivity) getActivity()).jumpToPersonalize(templateIds.get((int) id));
			}
		});
		// Returning here also keeps the modulo below from dividing by zero.
		if (templateIds.isEmpty()) {
			return;
		}
		String lastTemplateId = MDHolidayCardCart.getInstance().getLastEditTemplateId();
		if (!TextUtils.isEmpty(lastTemplateId)) {
			int index = templateIds.indexOf(lastTemplateId);
			// The adapter reports Integer.MAX_VALUE items, so starting near the middle lets the
			// user scroll both ways; subtracting the remainder makes the start wrap to index 0.
			// With 3 templates: 1073741823 - 1073741823 % 3 = 1073741823 - 0, which maps to index
			// 0, then + index selects the last edited template. An empty templateIds list returns
			// earlier, since the remainder would divide by zero.
			pager.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % templateIds.size() + index);
		} else {
			// Without a last edited template the pager starts on index 0 near the middle of the
			// virtual range.
			pager.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % templateIds.size());
		}

	}

	/**
	 * Callers pass a wrapped id from the Gallery or zero; any exception falls back to the first
	 * page.
	 */
	protected void setCurrentItem(int index) {
		try {
			if (index >= templateIds.size()) {
				currentIndex = templateIds.size() - 1;
			}
			currentIndex = index;
		} catch (Exception e) {
			currentIndex = 0;
		}
	}

	/**
	 * The purchase button runs its readiness checks before calling this.
	 */
	protected String getCurrentTemplateID() {
		return templateIds.get(currentIndex);
	}

	/**
	 * Builds one page: inflates the item layout, asks CardViewFactory for a square card sized by
	 * pageWidth, and shows a progress bar in place of the card container while the card's image
	 * loads.
	 */
	class TemplatePageHolder {
		View itemView;
		String templateID;
		ProgressBar loadingBar;
		ViewGroup containerLayout;
		FrameLayout rootLayout;

		public TemplatePageHolder(String templateID) {
			super();
			this.templateID = templateID;
		}

		public View instantiateItem(LayoutInflater inflater, ViewGroup container, int position) {
			if (itemView == null) {
				itemView = inflater.inflate(AppResources.Layout2.item_holidaycard_template, container, false);
			}

			// The tag carries the wrapped index, so the tag is the same for every repeat of one
			// template.
			itemView.setTag("holidaycard_template_container" + position);
			rootLayout = (FrameLayout) itemView.findViewById(AppResources.Id.template_root);
			
			// Height is taken from pageWidth too, which keeps each card square.
			int pageWidth = HolidayCardFragment2.this.pageWidth;
			int pageHeight = HolidayCardFragment2.this.pageWidth;
			
			containerLayout= (ViewGroup ) itemView.findViewById(AppResources.Id.template_container);
			loadingBar = (ProgressBar)itemView.findViewById(AppResources.Id.loading);
			
			try {
				if (templateID != null && templateID.length() > 0) {
					MDHolidayCardTemplate mdCT = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateID);
		 			int cropLength = Math.abs(mdCT.getWebW() - mdCT.getWebH());
		 			
		 			Logger.d("HolidayCard_Size", "instantiateItem, index: " + position + " page_width: " + HolidayCardFragment2.this.pageWidth );
		 			
		 			// The listener hides the container during loading and shows it again on both
		 			// failure and success; only success also resets the card's edit info.
		 			CardView cardView = CardViewFactory.getInstance().getView(getActivity(),mdCT,  pageWidth, pageHeight, new CardView.ImageLoadListener(){
						
						@Override
						public void onImageLoadingStarted(CardView view){
							if(loadingBar!=null){
								loadingBar.setVisibility(ViewGroup.VISIBLE);
							}
							if(containerLayout!=null){
								containerLayout.setVisibility(ViewGroup.INVISIBLE);
							}
						}
						
						@Override
						public void onImageLoadingFailed(CardView view){
							if(loadingBar!=null){
								loadingBar.setVisibility(ViewGroup.GONE);
							}
							if(containerLayout!=null){
								containerLayout.setVisibility(ViewGroup.VISIBLE);
							}
						}
						
						@Override
						public void onImageLoadingComplete(CardView view){
							if(loadingBar!=null){
								loadingBar.setVisibility(ViewGroup.GONE);
							}
							if(containerLayout!=null){
								containerLayout.setVisibility(ViewGroup.VISIBLE);
							}
							if(view!=null){
								view.resetEditInfo();
							}
						}
						
					});
		 			
					// Inserted at index 0 because the layout listener reads the card back with
					// getChildAt(0).
					containerLayout.addView(cardView,0);
					
				}
		
			} catch (Exception e) {
				// A failure, such as an unknown template, still returns the inflated page without
				// a card.
				e.printStackTrace();
			}
			return itemView;
		}

	}

	/**
	 * Reports Integer.MAX_VALUE items when the list is non-empty so the Gallery appears endless;
	 * positions wrap modulo the list size and one built view per template is cached in listViews.
	 */
	protected class TemplatePagerAdapter extends BaseAdapter {
		private List<String> templateIds;
		private View[] listViews = null; // 存放内容的数组

		TemplatePagerAdapter(List<String> templateIds) {
			this.templateIds = templateIds;
			listViews = new View[templateIds.size()];
		}

		public View[] getListViews() {
			return listViews;
		}

		@Override
		public int getCount() {
			if (templateIds != null && templateIds.size() > 0) {
				return Integer.MAX_VALUE;
			}
			return 0;
		}

		@Override
		public Object getItem(int pos) {
			return templateIds.get(getWrappedPosition(pos));
		}

		@Override
		public long getItemId(int pos) {
			return getWrappedPosition(pos);
		}

		private int getWrappedPosition(int pos) {
			// With 3 templates, position 7 maps to 1 and position 2 stays 2.
			return pos >= templateIds.size() ? pos % templateIds.size() : pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			int albumIndex = getWrappedPosition(pos);
			// A cached view that already has a parent is rebuilt, since a view can sit in only one
			// parent, as when one template shows on both sides; the Gallery's recycled view is
			// ignored.
			if (listViews[albumIndex] == null || listViews[albumIndex].getParent() != null) {
				TemplatePageHolder holder = new TemplatePageHolder(templateIds.get(albumIndex));
				listViews[albumIndex] = holder.instantiateItem(getLayoutInflater(), parent, albumIndex);
			}

			// also build the following page ahead of time
			int nextIndex = getWrappedPosition(albumIndex + 1);
			// The neighbour wraps too, so the last template prebuilds index 0.
			if (listViews[nextIndex] == null) {
				TemplatePageHolder holder = new TemplatePageHolder(templateIds.get(nextIndex));
				listViews[nextIndex] = holder.instantiateItem(getLayoutInflater(), parent, nextIndex);
			}

			// Same slot as albumIndex, since pos modulo size equals the wrapped position.
			return listViews[pos % templateIds.size()];

		}
	}

	/**
	 * The null check covers calls made before onCreateView; after any edit the label offers
	 * save-for-later instead of declining.
	 */
	public void refreshBottomText() {
		if(noThanksText==null){
			return;
		}
		if( getActivity()!=null && ((MDHolidayCardActivity)getActivity()).hasEdited()){
			noThanksText.setText(LocaleUtils.getString(AppResources.DialogTextId.TXT_HC_SAVEFORLATER));
		}else{
			noThanksText.setText(LocaleUtils.getString(AppResources.DialogTextId.TXT_NO_THANKS));
		}  
	}

}
