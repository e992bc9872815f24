/*
 * Builds a horizontally scrolling bar of size tabs, one for each visible size type from
 * SizeTypeController, with a thin transparent separator around each tab and left and right arrow
 * buttons for paging. The constructor first works out how many tab slots fit on one screen and the
 * title text size, from the display, the system font scale and the tablet size. It then sizes each
 * tab from the screen width and inflates it through newSizeView. An arrow click either steps
 * currentItemIndex one tab at a time, counting an easel tab as two slots, or snaps to the nearest
 * separator; both paths then refresh the arrows through adjustArrowButtonStates. Touching a tab
 * recolors its text, tab clicks and scroll ends go to the SizeViewListener, and updateTabTitle
 * fills the quantity labels from a cart item.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.PrintCart.CartItem;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeController;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrendait.R;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SizesViewBar extends FrameLayout {
	protected LinearLayout rightContainer;
	protected LinearLayout scrollContainer;
	protected LinearLayout sizeContainer;
	public LinearLayout sizesBarLayout;
	/**
	 * Static, so one setting governs every bar. True makes the arrow handlers step by tab index;
	 * false makes them snap to separators. newSizeView also reads it, so it has to be set before
	 * the tabs are built.
	 */
	public static boolean fixedStepMode = true;
	
	protected Rect visibleRect;
    protected Rect clipRect;
    protected Rect boundsRect;
    
    protected int lastIndex = 0;
    protected int lastFocusIndex = 0;
    
    public List<String> sizeTypes = null;
    protected List<String> standardTitles = null;
    
    /**
     * Number of tab slots one screen shows. It is 4 by default, and the constructor raises it to
     * 5–8 on larger tablets. It divides the free width to give itemWidth and bounds every easel
     * slot count below.
     */
    protected float visibleSizeCount = 4;
    
    protected int titleTextSize = 18;
    protected int qtyTextSize = 12;
    
    Typeface titleTypeface = null;
    Typeface qtyTypeface = null;
	protected Configuration configuration = new Configuration();
    
    protected SizeViewListener listener = null;
    protected float systemFontScale;
    
    /**
     * In fixed-step mode, the index of the tab scrolled to the left edge. It is separate from
     * focusIndex, which marks the highlighted tab.
     */
    protected int currentItemIndex = 0;
    /**
     * Cached result of getlastScreenFirstItemIndex, the leftmost index when the bar is scrolled
     * fully right. adjustArrowButtonStates compares against it to disable the right arrow.
     */
    protected int lastScreenFirstIndex = 0;
    
	//-------------------------------------------------
	public interface SizeViewListener {
		/**
		 * Receives the size type key of a tapped tab. onEndSizesViewEndScroll receives this bar
		 * and the index the scroll view reports when a scroll ends.
		 */
		void onSizeViewClick(String sizeName);
		void onArrowAnimatorEnd(int arrowType, int index);
		void onEndSizesViewEndScroll(SizesViewBar sv, int index);
	}
	
	/**
	 * 1 when the bar is built with wider standard titles, else 0; it is used as the starting
	 * focusIndex.
	 */
	public int initialState;
	public int focusIndex;//index of the focused size tab
	
	public FixedHorizontalScrollView scrollView;

	public View[] sizeViews;
	public ImageView[] separatorViews;
	public int itemWidth;
	public int itemHeight;
	protected ImageButton leftArrow;
	protected ImageButton rightArrow;
	
    protected Context context = null;
    
	protected LayoutInflater inflater;
	
	/**
	 * Set true when an arrow starts a smooth scroll, and false when the scroll view reports a
	 * click.
	 */
	public boolean scrollingFlag = false;
	
	protected boolean isTablet;
	protected double tabletScreenSize;
	protected DisplayMetrics displayMetrics;

	/**
	 * Only calls the FrameLayout constructor. No layout, fields or tabs are set up here.
	 */
	public SizesViewBar(Context context){
		super(context);
		
		if (this instanceof SizesViewBarNew||this instanceof SizesViewBarC) {
			Logger.debug("test-535", "this = SizesViewBarNew");
			return;
		}
	}
	
	
	/**
	 * isWiderStandardTitle selects which lists SizeTypeController returns, and it also sets
	 * initialState and the left arrow's starting state.
	 */
	public SizesViewBar(Context context, SizesViewBar.SizeViewListener listener, boolean isWiderStandardTitle) {
		super(context);
		
		this.context = context;
		// SizesViewBarNew and SizesViewBarC instances stop here once the context is stored, so
		// inflation, fonts, sizing and tabs are left unset by this class.
		if (this instanceof SizesViewBarNew||this instanceof SizesViewBarC) {
			Logger.debug("test-535", "this = SizesViewBarNew");
			return;
		}
		this.initialState = isWiderStandardTitle?1:0;
		focusIndex = initialState;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar, SizesViewBar.this, true);
		
		// Uses the typefaces cached on SizesViewBarManager when present, and otherwise loads them
		// through FontHelper.
		if (SizesViewBarManager.robotoMediumTypeface != null) {
			titleTypeface = SizesViewBarManager.robotoMediumTypeface;
		} else {
			titleTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
		}
		if (SizesViewBarManager.robotoMediumTypeface != null) {
			qtyTypeface = SizesViewBarManager.robotoRegularTypeface;
		} else {
			qtyTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
		}
		
		this.listener = listener;
		// sizeTypes and standardTitles are indexed in parallel by tab position, so both lists are
		// expected to be the same length.
		sizeTypes = SizeTypeController.sharedController().getVisibleSizeTypes(isWiderStandardTitle);
		standardTitles =  SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(isWiderStandardTitle);
		
		leftArrow = (ImageButton)findViewById(R.id.leftArrow);
		rightArrow = (ImageButton)findViewById(R.id.rightArrow);
		
		// Arrow visibility is decided against the default count of 4, because tablet counts are
		// only applied further down. Click listeners are attached only in the visible case.
		// Example: 5 titles makes the arrows visible on any device.
		if(standardTitles.size()<=visibleSizeCount){
			if(leftArrow!=null) 
				leftArrow.setVisibility(View.INVISIBLE);
			if(rightArrow != null)
				rightArrow.setVisibility(View.INVISIBLE);
		}else{
			if(leftArrow!=null) 
				leftArrow.setVisibility(View.VISIBLE);
			if(rightArrow != null)
				rightArrow.setVisibility(View.VISIBLE);
			
			leftArrow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickLeftArrow();
				}
			});
			rightArrow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickRightArrow();
				}
			});
		}
		
		scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);
		// Passes the scroll view's end-of-scroll index on to the listener. A click on the scroll
		// view only clears scrollingFlag.
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
			
			@Override
			public void onEndScroll(FixedHorizontalScrollView slideLeft, int index) {
				if(SizesViewBar.this.listener!=null){
					Logger.debug("test", "onEndScroll");
					SizesViewBar.this.listener.onEndSizesViewEndScroll(SizesViewBar.this, index);
				}
				
			}
			
			@Override
			public void onClick() {
				scrollingFlag = false;
			}
		});

		// calculate item width
		displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		
		isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
		tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
		
		// The left arrow starts enabled only for the wider-title variant. The right arrow is
		// disabled further down when every tab fits.
		if(isWiderStandardTitle){
			 enableArrowButton(leftArrow,true);
		}else{
			enableArrowButton(leftArrow,false);
		}
			
		// The title starts at 18sp. Screens under size 4 lose 2 when the width is 320px or less,
		// and larger screens gain 1. The font scale then takes off 2, 3 or 4 more. Example: a
		// 320px phone at scale 1.3 ends at 18 - 2 - 4 = 12.
		if(tabletScreenSize < 4){
			titleTextSize -= 0;
			//For narrow screens, reduce the title size a little.
			if(displayMetrics.widthPixels <= 320)
				titleTextSize -= 2;
		}else{
			titleTextSize += 1;
		}
		
		//adjust font size according to system font size settings
		systemFontScale = getSystemFontScale();
		if (systemFontScale >= 1.3f) {
			titleTextSize -= 4;
		} else if (systemFontScale >= 1.2f) {
			titleTextSize -= 3;
		} else if (systemFontScale >= 1.1f) {
			titleTextSize -= 2;
		} 
		
		// On tablets, the screen size picks the slot count, from 8 at size 9 or more down to 5 at
		// size 6 or more with a width above 720px. Each of these cases also shrinks the title by
		// 2. Other tablets keep 4 slots.
		if(isTablet){
			if(tabletScreenSize >= 9) {
				visibleSizeCount = 8;
				titleTextSize-=2;
				
			}else if(tabletScreenSize >= 8) {
				visibleSizeCount = 7;
				titleTextSize-=2;
				
			}else if(tabletScreenSize >= 7) {
				visibleSizeCount = 6;
				titleTextSize-=2;
				
			}else if(tabletScreenSize >= 6 && displayMetrics.widthPixels > 720){
				visibleSizeCount = 5;
				titleTextSize-=2;
				
			}
		}
		if(sizeTypes.size() <= visibleSizeCount){
			enableArrowButton(rightArrow,false);
		}
		// Slot width is the screen width, minus two 26dp arrows and visibleSizeCount + 1
		// separators of 1dp, split among the slots. Example: 1080px at density 3 with 4 slots
		// gives (1080 - 156 - 15) / 4 = 227px.
		itemWidth = (int) (((displayMetrics.widthPixels - (int)(displayMetrics.density * 26)*2)  // screen width minus arrows' width
					- (int)(1 * displayMetrics.density + 0.5) * (visibleSizeCount + 1))  //screen width minus separators' width
					/ visibleSizeCount);
		itemHeight = (int)(displayMetrics.density * 50);
		sizeViews = new View[sizeTypes.size()];
		
		sizesBarLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);
		
		// There is one more separator than there are tabs. The layout alternates separator, tab,
		// separator and ends with a separator, so separatorViews[i] sits just left of tab i, and
		// separator mode can snap to any of them.
		separatorViews = new ImageView[sizeTypes.size()+1];
		
		separatorViews[0] = new ImageView(context);
		separatorViews[0].setBackgroundColor(Color.argb(0, 255, 255, 255));//transparent
		separatorViews[0].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5), 
				(int)(30 * displayMetrics.density)));
		sizesBarLayout.addView(separatorViews[0]);

		// With inJustDecodeBounds set, only the bitmap's size is read into options; no pixels are
		// decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();   
		options.inJustDecodeBounds = true;   
		BitmapFactory.decodeResource(context.getResources(), 2131231062, options);   
		int walletWidth = options.outWidth; 
		
		for(int i=0;i<sizeTypes.size();i++){
			sizeViews[i] = newSizeView(i);
			
			sizesBarLayout.addView(sizeViews[i]);
						
			separatorViews[i+1] = new ImageView(context);
			separatorViews[i+1].setBackgroundColor(Color.argb(0, 255, 255, 255));//transparent
			separatorViews[i+1].setLayoutParams(new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5), 
					(int)(30 * displayMetrics.density)));
			sizesBarLayout.addView(separatorViews[i+1]);
		}
		
		// This runs after every tab exists, because the method loops over sizeViews.
		lastScreenFirstIndex = getlastScreenFirstItemIndex();
		
	}
	
	protected void init(int count){
		
	}
	
	/**
	 * In separator mode, the target is one slot width left of the current scroll, and the bar
	 * snaps to the first separator whose left edge lies within half a slot of that target. If none
	 * matches, nothing scrolls. Example: with scroll 454 and a 227px slot the target is 227, so a
	 * separator at 230 (3px away) is chosen.
	 */
	protected void onClickLeftArrow(){
		
		if(!fixedStepMode)
		{
			int currentScrollX = scrollView.getScrollX();
			int nextScrollX = currentScrollX - itemWidth;
			for (int i = 0; i < separatorViews.length; i++) {
				if ( Math.abs(nextScrollX - separatorViews[i].getLeft()) <= itemWidth / 2 ) {
					scrollView.smoothScrollTo(separatorViews[i].getLeft(), 0);
					adjustArrowButtonStates(i);
					return;
				}
			}
			return;
		}
		
		// In fixed mode a click at the first tab does nothing; otherwise the index moves back one
		// before the easel check.
		if(currentItemIndex <= 0) {
			return;
		}
		currentItemIndex -= 1;
		
		// An easel tab counts as two slots, so when one is in view a single step is not enough and
		// the index moves one further. A result of -2 means the window would run past the end; the
		// click is dropped and currentItemIndex is restored.
		int ret = IsBigItemInScreen(currentItemIndex);//whether an easel item is among the visible items
		// Example with 4 slots: stepping from index 3 to 2 with an easel among tabs 2..5 lands on
		// 1. If that extra step would pass 0, the click is undone instead.
		if(ret > 0) {
			if(currentItemIndex <= 0) {
				currentItemIndex += 1;
				return;
			}
			currentItemIndex -= 1;
		}
		else if(ret == -2) {
			Logger.error("test", "onClickLeftArrow--->error!");
			currentItemIndex += 1;
			return;
		}
		
		// The scroll target is the new tab's own left edge, and the arrow states are refreshed
		// from the new index.
		scrollingFlag = true; 

		scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
		adjustArrowButtonStates(currentItemIndex);
	}

	/**
	 * Mirrors onClickLeftArrow: separator mode aims one slot width right, and fixed mode stops at
	 * the last tab.
	 */
	protected void onClickRightArrow(){
		
		if(!fixedStepMode)
		{
			int currentScrollX = scrollView.getScrollX();
			int nextScrollX = currentScrollX + itemWidth;
			for (int i = 0; i < separatorViews.length; i++) {
				if ( Math.abs(nextScrollX - separatorViews[i].getLeft()) <= itemWidth / 2 ) {
					scrollView.smoothScrollTo(separatorViews[i].getLeft(), 0);
					adjustArrowButtonStates(i);
					return;
				}
			}
			return;
		}
		
		if(currentItemIndex >= sizeViews.length-1) {
			return;
		}
		
		currentItemIndex += 1;

		// Same rule as the left arrow: an easel tab in view makes the step two items. On -2 the
		// click is dropped and currentItemIndex is restored, so it stays in step with the
		// scroll position.
		int ret = IsBigItemInScreen(currentItemIndex);//whether an easel item is among the visible items
		// Example: stepping from index 1 with an easel among tabs 2..5 lands on 3. If tab 2 is
		// already the last one, the click is undone.
		if(ret > 0) {
			if(currentItemIndex >= sizeViews.length-1) {
				currentItemIndex -= 1;
				return;
			}
			currentItemIndex += 1;
		}
		else if(ret == -2) {
			Logger.error("test", "onClickRightArrow--->error!");
			currentItemIndex -= 1;
			return;
		}

		scrollingFlag = true; 
		
		scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
		adjustArrowButtonStates(currentItemIndex);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}	
	
	/**
	 * Until the bar is laid out, getLeft reports 0, so the jump is posted 100ms later on this
	 * thread's Handler instead of running at once. It sets currentItemIndex, scrolls without
	 * animation and refreshes the arrows.
	 */
	protected void initializePosition(final int index){
		
		Runnable rn = new Runnable() {
			public void run() {
				setcurItemIndex(index);
				scrollView.scrollTo(sizeViews[index].getLeft(), 0);
				adjustArrowButtonStates(index);
			}
		};
		
		Handler handler = new Handler();
		handler.postDelayed(rn, 100);
	}

	/**
	 * A disabled arrow is drawn half transparent and ignores clicks; a null arrow is skipped.
	 */
	protected void enableArrowButton(ImageButton arrow, Boolean status){
		if(status == true){
			if(arrow != null)
				arrow.setAlpha((float) 1);
			if(arrow != null)
				arrow.setEnabled(true);
		}else{
			if(arrow != null)
				arrow.setAlpha((float) 0.5);
			if(arrow != null)
				arrow.setEnabled(false);
		}
	}
	
	// Holder type
	public static class SizeTabHolder{
		/**
		 * The tab's index into sizeTypes and sizeViews. The holder is stored as the tab view's
		 * tag, so listeners can get back the position and text views from the view alone.
		 */
		int position;
		LinearLayout rootLayout;
		LinearLayout textLayout;
		TextView sizeText;
		TextView qtyText;
		
		boolean isEasel = false;
		boolean isWallet = false;
	}
	
	/**
	 * Needs itemWidth, itemHeight, the text sizes, the fonts and sizeTypes already set, which
	 * holds for the constructor loop that calls it. Every tab's title and quantity texts are fixed
	 * to itemWidth by itemHeight.
	 */
	protected View newSizeView(int index){
		View sizeView = inflater.inflate(R.layout.size_tab_item, null, true);
				
		SizeTabHolder holder = new SizeTabHolder();
		
		holder.position = index;
		holder.rootLayout = (LinearLayout)sizeView.findViewById(R.id.root_size_tab_item);
		holder.textLayout = (LinearLayout)sizeView.findViewById(R.id.layout_text);
		holder.sizeText = (TextView)sizeView.findViewById(R.id.text_size);
		holder.qtyText = (TextView)sizeView.findViewById(R.id.text_qty);
		holder.sizeText.setSingleLine();
		holder.sizeText.setTextSize(titleTextSize);
		
		// The quantity text gets the same font-scale cut as the title, from a base of 12. Example:
		// it is 10 at scale 1.1.
		int textSize = qtyTextSize;
		if (systemFontScale >= 1.3f) {
			textSize -= 4;
		} else if (systemFontScale >= 1.2f) {
			textSize -= 3;
		} else if (systemFontScale >= 1.1f) {
			textSize -= 2;
		}
		
		holder.qtyText.setTextSize(textSize);
		
		
		if(titleTypeface != null){
			holder.sizeText.setTypeface(titleTypeface);
		}
		if(qtyTypeface != null){
			holder.qtyText.setTypeface(qtyTypeface);
		}
		
		//for easel item and wallet
		String sizetypeMainKey = sizeTypes.get(index);
		// Ordinary tabs take this branch, and so does every tab when fixedStepMode is off. Only
		// easel or wallet types in fixed mode reach the extra padding and margins below.
		if(sizetypeMainKey == null || (!SizeTypeController.sharedController().isEaselType(sizetypeMainKey) && !SizeTypeController.sharedController().isWalletType(sizetypeMainKey)) || !fixedStepMode)
		{
			holder.isEasel = false;
			
			holder.sizeText.setWidth(itemWidth);
			holder.sizeText.setHeight(itemHeight);
			holder.qtyText.setWidth(itemWidth);
			holder.qtyText.setHeight(itemHeight);
			
		    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
	    
		    rootParams.width = itemWidth;
		    
		    holder.rootLayout.setLayoutParams(rootParams);
		    
		    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		    textParams.leftMargin = 0;
		    textParams.rightMargin = 10;
		    holder.textLayout.setLayoutParams(textParams);
		}
		else
		{
			if(SizeTypeController.sharedController().isEaselType(sizetypeMainKey)){
				holder.isEasel = true;
			}else if(SizeTypeController.sharedController().isWalletType(sizetypeMainKey)){
				holder.isWallet = true;
			}
			
			holder.sizeText.setWidth(itemWidth);
			holder.sizeText.setHeight(itemHeight);
			
			holder.qtyText.setWidth(itemWidth);
			holder.qtyText.setHeight(itemHeight);
			
		    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
	    
			rootParams.width = itemWidth;
	        
	        holder.rootLayout.setLayoutParams(rootParams);
	        
		    int paddingLR = 0;
		    int margin = 10;
		    
		    // Screens under size 4 drop the text margins. On other screens, the listed French- or
		    // German-language countries get 10dp of side padding on the root layout.
		    if(tabletScreenSize < 4)
		    {
		        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		        textParams.leftMargin = 0;
		        textParams.rightMargin = 0;
		        holder.textLayout.setLayoutParams(textParams);
		    }
		    else if(CountryLocale.isFR() ||CountryLocale.isDE() 
					|| CountryLocale.isAT() || (CountryLocale.isBE() && CountryLocale.isLaunguageFR())){//fr/de
		    	paddingLR = (int) (10 * displayMetrics.density);
		    	holder.rootLayout.setPadding(paddingLR, 0, paddingLR, 0);
		    }
		    else if(CountryLocale.isDE())//de
		    {
		    	paddingLR = (int) (5 * displayMetrics.density);
		    	holder.rootLayout.setPadding(paddingLR, 0, paddingLR, 0);
		    }
		    	
		    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		    // The top margin follows the density bucket: 7px at 480dpi or more, 5 at 360, 2 at
		    // 240, and 0 below that.
		    if(displayMetrics.densityDpi >= 480){
		        textParams.topMargin = 7;
		    }
		    else if(displayMetrics.densityDpi >= 360){
		    	textParams.topMargin = 5;
		    }
		    else if(displayMetrics.densityDpi >= 240){
		    	textParams.topMargin = 2;
		    }
		    else{
		    	textParams.topMargin = 0;
		    }
		    margin = (int) (10 * displayMetrics.density);
		    textParams.leftMargin = margin;
		}
		
		sizeView.setTag(holder);	    
		
		// The shown title comes from standardTitles, except for easel and wallet tabs, which use
		// localized strings.
		String title = standardTitles.get(index);
		if(SizeTypeController.sharedController().isEaselType(sizetypeMainKey)){
			if(CountryLocale.isFR() || CountryLocale.isDE() || CountryLocale.isAT()
					|| CountryLocale.isIT()
					|| CountryLocale.isES()
					|| CountryLocale.isNL()
				    || CountryLocale.isBE()
				    || CountryLocale.isPL()
					){
				holder.sizeText.setText(CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}else{
				holder.sizeText.setText(CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}
		} else if(SizeTypeController.sharedController().isWalletType(sizetypeMainKey)){
			holder.sizeText.setText(CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
			
		}else{		
			// replace spaces with thin spaces (U+2009)
			title = title.replace(" ", UnicodeToString("2009"));
			holder.sizeText.setText(title);
		}
		
		holder.sizeText.setGravity(Gravity.CENTER);

		// Returning false leaves the event unconsumed, so the click listener below still fires
		// after the color change.
		sizeView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent eevent) {
				// change color
				SizeTabHolder holder = (SizeTabHolder)v.getTag();
				setSizeViewTouchState(holder.position, eevent);
				return false;
			}
		});
		
		sizeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (listener != null) {
					SizeTabHolder holder = (SizeTabHolder)v.getTag();
					listener.onSizeViewClick(sizeTypes.get(holder.position));					
		         }
			}
		});
		
		return sizeView;
	}
	
	/**
	 * A pressed or dragged tab takes the touch color. On any other action the tab goes back to
	 * white if it is the focused tab, or else to the dimmer color.
	 */
	protected void setSizeViewTouchState(int index, MotionEvent eevent)
	{
		if (eevent.getAction() == MotionEvent.ACTION_DOWN || eevent.getAction() == MotionEvent.ACTION_MOVE) {
			((SizeTabHolder)sizeViews[index].getTag()).sizeText.setTextColor(0xFF5BD6D6);
			((SizeTabHolder)sizeViews[index].getTag()).qtyText.setTextColor(0xFF5BD6D6);
		}
		else {
			if(focusIndex == index){
				((SizeTabHolder)sizeViews[index].getTag()).sizeText.setTextColor(0xFFFFFFFF);
				((SizeTabHolder)sizeViews[index].getTag()).qtyText.setTextColor(0xFFFFFFFF);
			}
			else{
				((SizeTabHolder)sizeViews[index].getTag()).sizeText.setTextColor(0xFFBFFFFF);
				((SizeTabHolder)sizeViews[index].getTag()).qtyText.setTextColor(0xFFBFFFFF);
			}
		}
	}
	
	/**
	 * Recolors every tab and sets focusIndex to the given index. An index out of range leaves all
	 * tabs dim and focusIndex unchanged.
	 */
	public void setSizeViewFocus(int index){
		for (int i=0;i < sizeViews.length;i++){
			if(i == index){
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(0xFFFFFFFF);
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(0xFFFFFFFF);
				focusIndex = i;
			}else{
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(0xFFBFFFFF);
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(0xFFBFFFFF);
			}
		}
	}	

	/**
	 * adjust states of the left&right arrows
	 */
	public void adjustArrowButtonStates(int index) {
		
		// Fixed mode decides from currentItemIndex. At 0 only the right arrow is enabled. At the
		// last tab, or when index equals lastScreenFirstIndex, only the left arrow is enabled.
		// Otherwise both are enabled.
		if(fixedStepMode)
		{
			if(currentItemIndex == 0) {
				enableArrowButton(leftArrow,false);
				enableArrowButton(rightArrow,true);
			}
			else if(currentItemIndex == sizeViews.length - 1 || lastScreenFirstIndex == index) {
				enableArrowButton(leftArrow,true);
				enableArrowButton(rightArrow,false);
			}
			else if(currentItemIndex > 0 && currentItemIndex < sizeViews.length - 1){
				enableArrowButton(leftArrow,true);
				enableArrowButton(rightArrow,true);
			}
			
			return;
		}
		
		// Separator mode decides from index, a separator position. Example with 6 tabs and 4
		// slots: index 0 enables right only, index 2 or more enables left only, and index 1
		// enables both.
		if(visibleSizeCount == sizeTypes.size()){//all size presented
			enableArrowButton(leftArrow,false);
			enableArrowButton(rightArrow,false);
		}else if(index == 0){
			enableArrowButton(leftArrow,false);
			enableArrowButton(rightArrow,true);
		}else if(index >= sizeTypes.size() - visibleSizeCount){
			enableArrowButton(leftArrow,true);
			enableArrowButton(rightArrow,false);
		}else{
			enableArrowButton(leftArrow,true);
			enableArrowButton(rightArrow,true);
		}
	}

	/**
	 * update the quantity text of each size tab
	 */
    public void updateTabTitle(CartItem cartItem) {
    	// Same as the two-argument form with scrolling turned on.
    	updateTabTitle(cartItem, true);
    }

    /* 
     * update the quantity text of each size tab from the cart item, optionally scrolling to its last selected size
     */
    public void updateTabTitle(CartItem cartItem, boolean scrollTo) {
    	
    	SizeTabHolder holder = null;
    	// For each tab, a last selected size equal to its key (ignoring case) posts a scroll to it
    	// through initializePosition. Every tab's quantity label is then rewritten, and it is left
    	// empty when cartItem is null.
    	for (int i=0; i<sizeTypes.size(); i++) {

    		// scroll to the last selected size
    		if (scrollTo && cartItem != null && cartItem.getLastSelectSize() != null && 
    				cartItem.getLastSelectSize().compareToIgnoreCase(sizeTypes.get(i)) == 0) {
        		initializePosition(i);
    		}

	    	holder = null;
	        holder = (SizeTabHolder)sizeViews[i].getTag();	        	 	
	        	
	        String qtyText = getQtyTitle(cartItem, sizeTypes.get(i));
	        holder.qtyText.setText(qtyText);
	    }
	}

    /**
     * Joins the localized quantity word, with its first character upper-cased, to the cart's
     * quantity for this size, as "<word> <n>". The localized word must not be empty, or the
     * substring calls fail.
     */
    protected String getQtyTitle(CartItem cartItem, String sizeType) {
        if (cartItem == null) {
            return null;
        }

        int qty = 0;

        qty += cartItem.getQuantity(sizeType);

        //make first character in quantity capital
        String qtyTitle = CountryLocale.getString(R.string.TXT_QTY_CAPITAL);
        qtyTitle = qtyTitle.substring(0, 1).toUpperCase() + qtyTitle.substring(1);
        
        String title = qtyTitle
                + " " + qty;
        
        return title;
    }   
	

	/** find the first easel item among the visible items starting at index
	 * @return index of the easel item, -1 if there is none, -2 if the items run past the end
	 */
	public int IsBigItemInScreen(int index)
	{	
		// Scanning stops at a slot past the last tab and returns -2, even if earlier slots held no
		// easel. Example: with 6 tabs and 4 slots, index 3 checks tabs 3, 4 and 5 and then slot 6,
		// giving -2 when none of 3..5 is an easel.
		int ret = -1;
		for(int i=0;i<visibleSizeCount;i++)
		{
			if((index + i ) < sizeTypes.size())
			{
				String sizetypeMainKey = sizeTypes.get(index + i );
				if(sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey))
				{
					ret = index + i ;
					break;
				}
			}
			else
			{
				ret = -2;
				Logger.error("test", "IsBigItemInScreen--->error!");
				break;
			}
		}
		
		return ret;
	}//IsBigItemInScreen
	
	
	/** judge whether the items from index overflow one screen (an easel item counts as two)
	 * @return index + 1 or index + 2 when they overflow, -1 otherwise
	 */
	public int IsBigItemInEndofScreen(int index)
	{	
		// Walks at most visibleSizeCount tabs from index and counts each easel as two slots.
		// Example with 4 slots: normal, normal, easel, easel counts 1, 2, 4, 6, and 6 equals 4 +
		// 2, so it returns index + 2. Three normal tabs and then an easel reach 5, so it returns
		// index + 1.
		int ret = -1;
		int visibleCount = 0;
		
		for(int i=index;i<sizeViews.length;i++)
		{
		    if((i - index) > (visibleSizeCount - 1))
				break;
			
			String sizetypeMainKey = sizeTypes.get(i);
			if(sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey))
			{
				visibleCount = visibleCount + 2;
			}
			else
			{
				visibleCount ++;
			}
			
			if(visibleCount > visibleSizeCount)
			{
				if(visibleCount == visibleSizeCount + 2)
					return index + 2;
				else
					return index + 1;
			}
		}
		
		return ret;
	}//IsBigItemInEndofScreen
	
	/**
	 * True only for an in-range index whose key is an easel type. A null key or a bad index is
	 * logged and gives false.
	 */
	public boolean IsEaselItem(int index)
	{
		if(index >= 0 && index < sizeTypes.size())
		{
			String sizetypeMainKey = sizeTypes.get(index);
			if(sizetypeMainKey == null){
				Logger.error("test", "IsEaselItem--->error! sizetypeMainKey==null");
				return false;
			}
			else if(SizeTypeController.sharedController().isEaselType(sizetypeMainKey))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			Logger.error("test", "IsEaselItem--->error! index is wrong");
		   return false;
		}
	}
	
	public float getsizeCountInOneScreen()
	{
		return visibleSizeCount;
	}
	
	public void setcurItemIndex(int index)
	{
		currentItemIndex = index;
	}
	
	public int getcurItemIndex()
	{
		return currentItemIndex;
	}
	
	/**
	 * Returns the first tab whose left edge is at or to the right of the current scroll offset, or
	 * 0 if no tab qualifies.
	 */
	public int getFirstVisibleIndex(){
		for(int i = 0 ; i < sizeViews.length; i++)
		{
			if(sizeViews[i] != null && scrollView != null)
			{
				int gap = sizeViews[i].getLeft() - scrollView.getScrollX();
				if(gap >= 0)
				{
					return i;
				}
			}
		}
		
		return 0;
		
	}
	
	
	
	public int getfocusItemIndex()
	{
		return focusIndex;
	}
	
	//the index of the first position in the last screen
	public int getlastScreenFirstItemIndex()
	{
		// Counts slots backward from the last tab, with an easel as two. Reaching the slot total
		// exactly returns that tab, and overshooting returns the next tab. Example with 4 slots
		// and an easel at index 2 among 6 tabs: the counts are 1, 2, 3, then 5 at index 2, so it
		// returns 3. With fewer tabs than slots it returns 0.
		int ret = 0;
		int visibleCount = 0;
		for(int i=sizeViews.length-1;i>=0;i--)
		{
			String sizetypeMainKey = sizeTypes.get(i);
			if(sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey))
			{
				visibleCount = visibleCount + 2;
			}
			else
			{
				visibleCount ++;
			}
			
			if(visibleCount == visibleSizeCount )
			{
				ret = i;
				return ret;
			}
			//The item that can't be fully displayed also must be displayed in the screen
			else if(visibleCount > visibleSizeCount)
			{
				ret = i + 1;
				return ret;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the index of the first easel size, or -1 if there is none.
	 */
	public int getFirstEaselIndex()
	{
		int ret = -1;

		for(int i=0;i<sizeViews.length;i++)
		{
			String sizetypeMainKey = sizeTypes.get(i);
			if(sizetypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizetypeMainKey))
			{
					ret = i;
					return ret;
			}
		}
		
		return ret;
	}
	
	
	//(Input: 4-digit hex code units; Output: the characters)
	public  static String UnicodeToString(String str) {
	    // Reads the input four hex digits at a time and appends one char per group. A trailing
	    // group shorter than four is dropped, and an input under four characters returns null.
	    String s_ret = null;
	    String s = null;
	    for (int i = 0; i < str.length(); i++) {
	        if (s == null)
	            s = String.valueOf(str.charAt(i));
	        else
	            s += str.charAt(i);

	        if (i % 4 == 3) {
	            if (s != null) {
	                if (s_ret == null)
	                    s_ret = String.valueOf((char) Integer.valueOf(s, 16).intValue());
	                else
	                    s_ret += String.valueOf((char) Integer.valueOf(s, 16).intValue());
	            }
	            s = null;
	        }
	    }

	    return s_ret;
	} 
	
	/**
	 * Reads the global font scale by reflection through ActivityManagerNative's getDefault and
	 * getConfiguration, and copies the configuration into the configuration field. If one of the
	 * caught exceptions occurs, the result stays 1.0.
	 */
	protected float getSystemFontScale(){
		float fontScale = 1.0f;
    	try {        
		    Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
		    
		    try {
		    	Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
		    	
		    	Configuration config = (Configuration) am.getClass().getMethod("getConfiguration").invoke(am);
				configuration.updateFrom(config);
				fontScale = configuration.fontScale;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 
		    
		    catch (SecurityException e) {              
		    	e.printStackTrace();
		    } catch (IllegalAccessException e) {
		    	e.printStackTrace();
		    } catch (InvocationTargetException e) {
		    	e.printStackTrace();
		    } catch (NoSuchMethodException e) {
		    	e.printStackTrace();
		    }
		}
		catch (ClassNotFoundException e) {              
		    e.printStackTrace();
		}
    	
		return fontScale;
	}
	
	public View[] getSizeViews() {
		return sizeViews;
	}
	
	/**
	 * Asks the scroll view to close its timer; does nothing when scrollView is null.
	 */
	public void release(){
		if(scrollView != null){
			scrollView.closeTimer();
		}
	}
    
    public ImageButton getLeftArrow(){
    	return leftArrow;
    }
    
    public ImageButton getRightArrow(){
    	return rightArrow;
    }
    
    
    protected void setType(int arrowType){
    }
 
}
