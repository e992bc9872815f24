/*
 * Builds a scrollable strip of print-size tabs, one per visible size type, with thin separators
 * around them, and reports taps and scroll ends to a SizeViewListener. Before creating any tab,
 * the constructor fixes the tab count per screen, the tab width and the title text size from the
 * device class, screen width and system font scale, because newSizeView reads those fields. Each
 * tab carries a SizeTabHolder tag whose position indexes sizeTypes, standardTitles and sizeViews
 * alike. setSizeViewFocus and updateTabTitle restyle and relabel tabs that already exist. The
 * index helpers count easel tabs as two screen slots, and IsBigItemInEndofScreen counts wallet
 * tabs as two as well, when deciding where a screen starts or ends.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

import java.lang.reflect.InvocationTargetException;

/**
 * Horizontal bar of size tabs with separators, sized so that a fixed number of tabs
 * (visibleSizeCount, possibly fractional) fit across the screen width.
 */
public class SizesViewBarD extends SizesViewBar{
	
	/**
	 * getSystemFontScale copies the system configuration into this object before reading
	 * fontScale, and reuses it on every call.
	 */
	protected Configuration fontConfiguration = new Configuration();
	
	public SizesViewBarD(Context context, SizeViewListener listener, boolean hasLayout) {
		super(context);

		// This is the phone default. The tablet branch below may raise it, and it must be settled
		// before itemWidth is derived from it.
		visibleSizeCount = 4.5f;
		
		this.context = context;
		
		if (hasLayout == true)
		{
			// With a layout, index 1 is the initial focus and 0 otherwise; focusIndex starts
			// from the same value.
			initialState = 1;
		}
		else
		{
			initialState = 0;
		}
		focusIndex = initialState;
		
		// The layout is inflated with attachToRoot true, so the findViewById calls below search
		// this bar's own children.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar_d, this, true);

		// pick the title and quantity fonts
		if (SizesViewBarManager.robotoMediumTypeface != null)
		{
			titleTypeface = SizesViewBarManager.robotoMediumTypeface;
		}
		else
		{
			titleTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
		}
		if (SizesViewBarManager.robotoMediumTypeface != null)
		{
			qtyTypeface = SizesViewBarManager.robotoRegularTypeface;
		}
		else
		{
			qtyTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
		}

		// create size type list and title list
		this.listener = listener;
		// sizeTypes and standardTitles are read with the same hasLayout flag and are indexed in
		// parallel, so position i in one matches position i in the other.
		sizeTypes = SizeTypeController.sharedController().getVisibleSizeTypes(hasLayout);
		standardTitles = SizeTypeController.sharedController().getVisibleSizeTypeStandardTitles(hasLayout);
		
		// get scroll view
		scrollView = (FixedHorizontalScrollView)findViewById(R.id.s_layout);
		// onEndScroll hands the final X offset to the listener, and onClick clears the inherited
		// scrollingFlag.
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
			@Override
			public void onEndScroll(FixedHorizontalScrollView view, int X) {
				// call back
				if (SizesViewBarD.this.listener != null)
				{
					Logger.debug("test", "onEndScroll");
					SizesViewBarD.this.listener.onEndSizesViewEndScroll(SizesViewBarD.this, X);
				}
			}
			
			@Override
			public void onClick(){
				scrollingFlag=false;
			}
		});
		
		// get screen metrics
		displayMetrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		
		// check if current device is tablet
		isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
		tabletScreenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
		
		// gets titleTextSize
		if (tabletScreenSize < 4)
		{
			titleTextSize = 18;
			if (displayMetrics.widthPixels <= 320) {
				titleTextSize = titleTextSize - 2;
			}
		}
		else
		{
			titleTextSize = 19;
		}
		
		systemFontScale = getSystemFontScale();
		
		// setTextSize takes sp, which the system multiplies by fontScale, so these steps offset
		// that growth. At scale 1.3, 18 sp would render as 23.4, while the reduced 14 sp renders
		// as about 18.2.
		if(systemFontScale >= 1.3f){
			titleTextSize -= 4;
		}else if(systemFontScale >= 1.2f){
			titleTextSize -= 3;
		}else if(systemFontScale >= 1.1f){
			titleTextSize -= 2;
		}
		
		// Larger tablets fit more tabs and use titles 2 smaller. With tabletScreenSize 6, the
		// count rises to 5 only when the screen is wider than 720 px; otherwise it keeps 4.5 and
		// the title size stays unchanged.
		if (isTablet)
		{
			if (tabletScreenSize >= 9)
			{
				visibleSizeCount = 8f;
				titleTextSize -= 2;
			}
			else if (tabletScreenSize >= 8)
			{
				visibleSizeCount = 7f;
				titleTextSize -= 2;
			}
			else if (tabletScreenSize >= 7)
			{
				visibleSizeCount = 6f;
				titleTextSize -= 2;
			}
			else if (tabletScreenSize >= 6) {
				if(displayMetrics.widthPixels>720){
					visibleSizeCount = 5f;
					titleTextSize -= 2;
				}
			}
		} 
		
		// get scrolling view's associated width and height
		itemWidth = (int)((displayMetrics.widthPixels - (int)(displayMetrics.density * 1.0f + 0.5) * (visibleSizeCount + 1)) / visibleSizeCount) ;
		// Tabs are 56 dp tall, for example 168 px at density 3.
		itemHeight =(int)(56.0f * displayMetrics.density);
		
		// prepare to add views
		sizeViews = new View[sizeTypes.size()];
		
		sizesBarLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);
		
		// There is one leading separator plus one after each tab, so the layout alternates
		// separator and tab and ends on a separator.
		separatorViews = new ImageView[sizeTypes.size() + 1];
		
		LinearLayout.LayoutParams separatorParams;
		
		separatorViews[0] = new ImageView(context);
		separatorParams = new LinearLayout.LayoutParams((int)(1.0f * displayMetrics.density + 0.5), (int)(38.0f * displayMetrics.density));
		separatorViews[0].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
		separatorViews[0].setLayoutParams(separatorParams);
		sizesBarLayout.addView(separatorViews[0]);
		
		LinearLayout.LayoutParams layoutParams;
		
		int easelImageWidth;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;  
        // inJustDecodeBounds makes this call read only the image's dimensions into options,
        // without allocating any pixels.
        BitmapFactory.decodeResource(context.getResources(), 2131231062, options);
        easelImageWidth = options.outWidth;
		
		// add size views
		for (int i = 0; i < sizeTypes.size(); ++i)
		{
			sizeViews[i] = newSizeView(i);
			layoutParams = (LinearLayout.LayoutParams)sizeViews[i].getLayoutParams();
			separatorParams.setMargins(0, 0, 0, 0);
			sizesBarLayout.addView(sizeViews[i], layoutParams);
			
			separatorViews[i + 1] = new ImageView(context);
			separatorViews[i + 1].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
			separatorViews[i + 1].setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dipToPixels(1) , (int)(38.0f * displayMetrics.density)));					
			sizesBarLayout.addView(separatorViews[i + 1]);
		}

		// This uses the final visibleSizeCount and the full sizeTypes list to find where the last
		// screenful of tabs begins.
		lastScreenFirstIndex = getlastScreenFirstItemIndex();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void initializePosition(final int position)
	{

		// delay 100 milliseconds before scrolling to the item
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				setcurItemIndex(position);
				// getLeft() only holds the real offset once the tab has been laid out; before that
				// it reads 0, which is why the scroll waits.
				scrollView.scrollTo(sizeViews[position].getLeft() , 0);
				adjustArrowButtonStates(position);
				
			}
		};
		
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(runnable, 100);
	}
	
	@Override
	protected View newSizeView(int position) {
		
		// The tab is inflated with a null root so it stays detached; the constructor's loop adds
		// it to sizesBarLayout.
		View sizeView = inflater.inflate(R.layout.size_tab_item_d, null, true);
		SizeTabHolder sizeTabHolder = new SizeTabHolder();
		sizeTabHolder.position = position;
		
		sizeTabHolder.rootLayout = (LinearLayout)sizeView.findViewById(R.id.root_size_tab_item);
		sizeTabHolder.textLayout = (LinearLayout)sizeView.findViewById(R.id.layout_text);
		sizeTabHolder.sizeText = (TextView)sizeView.findViewById(R.id.text_size);
		sizeTabHolder.qtyText = (TextView)sizeView.findViewById(R.id.text_qty);

		sizeTabHolder.sizeText.setSingleLine();
		sizeTabHolder.sizeText.setTextSize(titleTextSize);
		// The quantity text gets the same font-scale reduction as the title, starting from the
		// inherited qtyTextSize.
		int tempQtyTextSize=qtyTextSize;
		if(systemFontScale >= 1.3f){
			tempQtyTextSize-=4;
		}else if(systemFontScale >= 1.2f){
			tempQtyTextSize-=3;
		}else if(systemFontScale >= 1.1f){
			tempQtyTextSize-=2;
		}
		sizeTabHolder.qtyText.setTextSize(tempQtyTextSize);
		
		// set title and quantity fonts
		if (titleTypeface != null)
			sizeTabHolder.sizeText.setTypeface(titleTypeface);
		if (qtyTypeface != null)
			sizeTabHolder.qtyText.setTypeface(qtyTypeface);
		
		// adjust the size(height and width) of the item
		String sizeTypeMainKey = sizeTypes.get(position);
		// Easel and wallet tabs take this branch only in fixedStepMode. Both branches give the tab
		// the same itemWidth by itemHeight; they differ in the isEasel and isWallet flags and in
		// the text layout's margins.
		if (sizeTypeMainKey != null && (SizeTypeController.sharedController().isEaselType(sizeTypeMainKey)
				|| SizeTypeController.sharedController().isWalletType(sizeTypeMainKey)) && fixedStepMode)
		{
			if (SizeTypeController.sharedController().isEaselType(sizeTypeMainKey))
			{
				sizeTabHolder.isEasel = true;
			}else if(SizeTypeController.sharedController().isWalletType(sizeTypeMainKey))
			{
				sizeTabHolder.isWallet = true;
			}
			sizeTabHolder.sizeText.setWidth(itemWidth);
			sizeTabHolder.sizeText.setHeight(itemHeight);
			
			sizeTabHolder.qtyText.setWidth(itemWidth);
			sizeTabHolder.qtyText.setHeight(itemHeight);

			LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			rootLayoutParams.width = itemWidth;
			sizeTabHolder.rootLayout.setLayoutParams(rootLayoutParams);
		
			// adjust the relative margins between size text and quantity text
			if(tabletScreenSize<4){
						LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
						marginLayoutParams.leftMargin = 0;
						marginLayoutParams.rightMargin = 0;
						sizeTabHolder.textLayout.setLayoutParams(marginLayoutParams);
			}else {
			 		if(CountryLocale.isFR()||CountryLocale.isDE()||CountryLocale.isAT()
			 				||(CountryLocale.isBE()&&CountryLocale.isLaunguageFR())||CountryLocale.isDE()){
			 			
			 		}
						LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
						if(displayMetrics.densityDpi >= 480){
							marginLayoutParams.topMargin = 7;
						}else if(displayMetrics.densityDpi >= 360){
							marginLayoutParams.topMargin = 5;
						}else if(displayMetrics.densityDpi >= 240){
							marginLayoutParams.topMargin = 2;
						}else{
							marginLayoutParams.topMargin = 0;
						}
						
						marginLayoutParams.leftMargin = (int)(10 * displayMetrics.density );
			}
			
		}else
		{
			sizeTabHolder.isEasel = false;
			sizeTabHolder.sizeText.setWidth(itemWidth);
			sizeTabHolder.sizeText.setHeight(itemHeight);
			
			sizeTabHolder.qtyText.setWidth(itemWidth);
			sizeTabHolder.qtyText.setHeight(itemHeight);

			LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			rootLayoutParams.width = itemWidth;
			sizeTabHolder.rootLayout.setLayoutParams(rootLayoutParams);
			
			LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			marginLayoutParams.leftMargin = 0;
			marginLayoutParams.rightMargin = 0;
			sizeTabHolder.textLayout.setLayoutParams(marginLayoutParams);				
		}
		
		// The touch and click listeners read this holder back from the view, so the tag must be in
		// place before the tab can receive events.
		sizeView.setTag(sizeTabHolder);
		
		// set size text
		String sizeTypeKey = sizeTypes.get(position);
		String title = standardTitles.get(position);
		// Easel tabs show the mini easel name in every locale, and wallet tabs show the wallet
		// name, instead of the standard title.
		if (SizeTypeController.sharedController().isEaselType(sizeTypeKey))
		{
	 		if(CountryLocale.isFR()||CountryLocale.isDE()||CountryLocale.isAT()
	 				||(CountryLocale.isIT())||(CountryLocale.isES())||(CountryLocale.isNL())
	 				||(CountryLocale.isBE())||(CountryLocale.isPL())){
	 			sizeTabHolder.sizeText.setText(CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
	 		}else {
	 			sizeTabHolder.sizeText.setText(CountryLocale.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
	 		}
		}
		else if(SizeTypeController.sharedController().isWalletType(sizeTypeKey)){
			sizeTabHolder.sizeText.setText(CountryLocale.getString(R.string.TXT_SIZETYPE_WALLET));
		}
		else
		{
			// Each ordinary space becomes the single character that UnicodeToString builds from
			// hex 2009.
			title = title.replace(" ", UnicodeToString("2009"));
			sizeTabHolder.sizeText.setText(title);
		}		
		sizeTabHolder.sizeText.setGravity(Gravity.CENTER);
		
		sizeView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SizeTabHolder sizeTabHolder = (SizeTabHolder)v.getTag();
				setSizeViewTouchState(sizeTabHolder.position, event);
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
		
		sizeView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null)
				{
					SizeTabHolder holder = (SizeTabHolder)v.getTag();
					// Reports the size type key, not the index, looked up through the holder's
					// position.
					listener.onSizeViewClick(sizeTypes.get(holder.position));
				}
			}
		});
		
		return sizeView;
	}

	@Override
	public void setSizeViewFocus(int index) {
		
		// Exactly one tab is drawn bold and highlighted, and focusIndex follows it. An index
		// out of range leaves every tab normal and focusIndex unchanged.
		for (int i = 0; i < sizeViews.length; ++i)
		{
			if (i == index)
			{
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_highlight));
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTypeface(titleTypeface, Typeface.BOLD);
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_highlight));
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTypeface(qtyTypeface, Typeface.BOLD);
				focusIndex = i;
			}
			else
			{
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_text));
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTypeface(titleTypeface, Typeface.NORMAL);
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_text));
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTypeface(qtyTypeface, Typeface.NORMAL);
			}
		}
	}
	

	@Override
	public void updateTabTitle(CartItem cartItem) {
		// With no flag given, a matching tab is scrolled into place.
		updateTabTitle(cartItem, true);
	}
	@Override
	public void updateTabTitle(CartItem cartItem,boolean isShouldAnimated) {
		for (int i = 0; i < sizeTypes.size(); ++i)
		{
			if(isShouldAnimated){
				// A case-insensitive match with the cart item's last selected size schedules a
				// delayed scroll to that tab. Every tab's quantity label is refreshed either way,
				// and is set to null when cartItem is null.
				if(cartItem != null && cartItem.getLastSelectSize()!=null &&
						cartItem.getLastSelectSize().compareToIgnoreCase(sizeTypes.get(i)) == 0)
				{
					initializePosition(i);
				}
			}
			String qtyStringValue = getQtyTitle(cartItem, sizeTypes.get(i));
			((SizeTabHolder)sizeViews[i].getTag()).qtyText.setText(qtyStringValue);
		}
	}

	@Override
	protected String getQtyTitle(CartItem cartItem, String sizeTypeMainKey) {
		
		if (cartItem == null)
		{
			return null;
		}
		int qty = cartItem.getQuantity(sizeTypeMainKey);
		String qtyStringValue =CountryLocale.getString(R.string.TXT_QTY_CAPITAL);
		// Only the first letter is capitalised and the count is appended, so a localised text of
		// qty with quantity 3 becomes Qty 3.
		qtyStringValue = qtyStringValue.substring(0,1).toUpperCase() + qtyStringValue.substring(1);
		qtyStringValue += " " + qty;
		return qtyStringValue;
	}

	// judge if big item in current screen
	@Override
	public int IsBigItemInScreen(int firstVisibleItemIndex)
	{
		// Scans up to visibleSizeCount tabs from the first visible one. It returns the index of
		// the first easel tab, -2 if the window runs past the list end, or -1 if no easel tab is
		// found.
		for (int i = 0; i < visibleSizeCount; ++i)
		{
			// With visibleSizeCount 4.5, the loop runs for i from 0 through 4, which is five tabs.
			int index = i + firstVisibleItemIndex;
			if (index >= sizeTypes.size())
			{
				Logger.error("test", "IsBigItemInScreen--->error!");
				return -2;
			}

			String sizeTypeMainKey = sizeTypes.get(index);
			if (sizeTypeMainKey != null && SizeTypeController.sharedController().isEaselType(sizeTypeMainKey))
			{
				return index;
			}
		}

		return -1;
	}
	
	// judge if big item in end of windows
	@Override
	public int IsBigItemInEndofScreen(int firstVisibleItemIndex)
	{
		// Counts screen slots, where easel and wallet tabs count 2 and all others count 1. Once
		// the total exceeds visibleSizeCount, it returns first + 2 if the overflow is exactly 2
		// and first + 1 otherwise, or -1 if the end is never passed.
		int tempCount = 0;	
				
		for (int i = firstVisibleItemIndex; i < sizeViews.length; ++i)
		{
			// Stops after about visibleSizeCount tabs; for 4.5, offsets 0 through 4 are checked.
			if(i - firstVisibleItemIndex > visibleSizeCount - 1){
				break;
			}

			String sizeTypeMainKey = sizeTypes.get(i);
			if (sizeTypeMainKey == null)
			{
				tempCount++;
			}
			else if (!SizeTypeController.sharedController().isEaselType(sizeTypeMainKey))
			{
				if(!SizeTypeController.sharedController().isWalletType(sizeTypeMainKey))
					tempCount++;
				else
					tempCount = tempCount + 2;
			} else
			{
				tempCount = tempCount + 2;
			}
			
			if(tempCount > visibleSizeCount){
				// tempCount is an integer, so with a fractional count such as 4.5 it can never
				// equal 6.5, and this case only fires for whole counts. With a count of 6, a
				// double tab that pushes the total from 6 to 8 gives first + 2, while one going
				// from 5 to 7 gives first + 1.
				if(tempCount == visibleSizeCount + 2){
					return firstVisibleItemIndex + 2;
				}
				return firstVisibleItemIndex + 1;
			}	
		}
		
		return -1;
	}
	
	// judge if current item is big item
	@Override
	public boolean IsEaselItem(int index)
	{
		// Out-of-range indexes and null keys log an error and answer false instead of throwing.
		if (index < 0 || index >= sizeTypes.size())
		{
			Logger.error("test", "IsEaselItem--->error! index is wrong");
			return false;
		}
		
		String sizeTypeMainKey = sizeTypes.get(index);
		if (sizeTypeMainKey == null)
		{
			Logger.error("test", "IsEaselItem--->error! sizetypeMainKey==null");
			return false;
		}
		return SizeTypeController.sharedController().isEaselType(sizeTypeMainKey);
	}
	
	
	@Override
	public int getFirstEaselIndex(){
		// sizeViews was sized from sizeTypes, so both share this index. The result is -1 when the
		// list has no easel tab.
		for(int i = 0;i < sizeViews.length;++i){
			String sizeTypeMainKey = sizeTypes.get(i);
			if (sizeTypeMainKey != null)
			{
				if(SizeTypeController.sharedController().isEaselType(sizeTypeMainKey)){
					return i;
				}
			}
		}
		return -1;
	}
	
	// setter/getter
	@Override
	public float getsizeCountInOneScreen(){
		return visibleSizeCount;
	}
	@Override
	public void setcurItemIndex(int curItemIndex)
	{
		this.currentItemIndex=curItemIndex;
	}
	@Override
	public int getcurItemIndex()
	{
		return currentItemIndex;
	}

	// get first visible item index
	@Override
	public int getFirstVisibleIndex() {
		for (int i = 0; i < sizeViews.length; i++){
			if(sizeViews[i]!=null && scrollView!=null){
				// Returns the first tab whose left edge is at or to the right of the scroll
				// offset, so a tab partly scrolled off the left is skipped. With scrollX 250 and
				// tab lefts of 3, 242 and 481, the answer is 2. Falls back to 0 when no tab
				// qualifies.
				if(sizeViews[i].getLeft() - scrollView.getScrollX() >= 0){
					return i;
				}
			}
		}
		return 0;
	}
	
	@Override
	public int getfocusItemIndex()
	{
		return focusIndex;
	}
	// get first item index of the last screen
	@Override
	public int getlastScreenFirstItemIndex()
	{
		int tempCount = 0;			
		int index = 0;
		
		// Walks back from the last tab, counting easel tabs as two slots and every other tab,
		// wallet included, as one. If the total exactly fills visibleSizeCount, the last screen
		// starts at that tab; if it overshoots, the last screen starts one tab later. With 4.5 and
		// six ordinary tabs, the total passes 4.5 at index 1, so the answer is 2. A list too short
		// to fill a screen returns 0.
		for (int i = sizeViews.length - 1; i >= 0; i--)
		{
			String sizeTypeMainKey = sizeTypes.get(i);
			if (sizeTypeMainKey != null  && SizeTypeController.sharedController().isEaselType(sizeTypeMainKey))
			{
				tempCount = tempCount + 2;
			} else
			{
				tempCount++;
			}	
			if(tempCount == visibleSizeCount){
				index = i;
				return index;
			}
			if(tempCount > visibleSizeCount){
				index = i + 1;
				return index;
			}	
		}
		return index;
	}
	/**
	 * Turns each group of four hex digits into one char, so 00410042 gives two chars with codes
	 * 0x41 and 0x42. A trailing group of fewer than four digits is dropped, an input shorter than
	 * four digits returns null, and a group that is not hex throws NumberFormatException.
	 */
	public static String UnicodeToString(String str) {  
	    String newString = null;
	        String digitStr = null;
	    for (int j = 0;j<str.length();j++) {  
	            if(digitStr == null){
	        		digitStr = String.valueOf(str.charAt(j));
	        	}else{
	        		digitStr += str.charAt(j);
	        	}
	              if(j%4 == 3){//four hex digits as a group to translate
	              if(digitStr != null){
	                  if(newString == null){
	                  	newString = String.valueOf((char)Integer.valueOf(digitStr,16).intValue());
	                  }else{
	                  	newString += String.valueOf((char)Integer.valueOf(digitStr,16).intValue());
	                  }
	              }
	              digitStr = null;
	        }
	    }  
	    return newString;  
	}
	@Override
	protected float getSystemFontScale(){
		float fontScale=1.0f;
		try{
			// Reads the current font scale by reflection through the non-public
			// ActivityManagerNative class. Any of the caught failures leaves the scale at 1.0,
			// which means no text size reduction.
			Class actManagerNativeClz = Class.forName("android.app.ActivityManagerNative");
			try{
				// getDefault is static, so invoke ignores the Class passed as the receiver.
				Object actManager = actManagerNativeClz.getMethod("getDefault").invoke(actManagerNativeClz);
				Configuration config = (Configuration)actManager.getClass().getMethod("getConfiguration").invoke(actManager);
				fontConfiguration.updateFrom(config);
				fontScale = fontConfiguration.fontScale;
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(SecurityException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(InvocationTargetException e){
				e.printStackTrace();
			}catch(NoSuchMethodException e){
				e.printStackTrace();
			}
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		return fontScale;
	}
	
	@Override
	public View[] getSizeViews() {
		return sizeViews;
	}
	@Override
	protected void init(int position){
	}
	@Override
	protected void setType(int type){
	}

	/**
	 * This is empty in this bar, so the call from initializePosition has no effect.
	 */
	@Override
	public void adjustArrowButtonStates(int firstVisibleItemIndex){	
	}
	/**
	 * This is empty, so a tab touch only leads to the click listener's report.
	 */
	@Override
	protected void setSizeViewTouchState(int position,MotionEvent event){
	}
	@Override
	public void release() {
		// Does nothing when the scroll view was never found; otherwise it stops that view's timer.
		if(scrollView != null){
			scrollView.closeTimer();
		}
	}
	@Override
	public ImageButton getLeftArrow() {
		return leftArrow;
	}
	@Override
	public ImageButton getRightArrow() {
		return rightArrow;
	}
}
