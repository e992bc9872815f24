/*
 * Builds a grid of round color swatch buttons from a config map, with up to six in the first row
 * and the rest in a second row, and an optional price label under each swatch. init (or refresh)
 * discards every previous child and button, then creates one container per map entry and sizes it
 * from the screen width and device type. Each button is recorded in colorButtons for callers,
 * tagged with its color key and wired to the config's shared click listener. The button matching
 * selectedColor starts selected.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.zalrolix.resources.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColorRoundButtonsView extends LinearLayout {
	
	/**
	 * Each key is a hex color string passed to ColorUtils.colorWithHexString, and each value is a
	 * price string that must parse as an integer when non-empty. The LinkedHashMap keeps insertion
	 * order, which is the order the swatches appear.
	 */
	public static class ColorButtonsConfig{
    	public LinkedHashMap<String, String> colors = new LinkedHashMap<String, String>();
    	public String selectedColor = "";

    	/**
    	 * Set on every button; the clicked view's tag holds its color key.
    	 */
    	public View.OnClickListener clickListener;
	}
	
	/**
	 * Filled by init in map order and returned as is by getColorRoundButtons, so callers see it
	 * emptied on the next init.
	 */
	protected List<WDCircleColorButton> colorButtons = new ArrayList<WDCircleColorButton>();
	protected LinearLayout rowsContainer, firstRow, secondRow;
	
    public ColorRoundButtonsView(Context context) {
        super(context);
    }

    public ColorRoundButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorRoundButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The context must be a FragmentActivity, because it is cast for the screen width lookup. The
     * whole view is set GONE when colors is null or empty.
     */
    public void init(Context context, ColorButtonsConfig buttonsConfig){
        colorButtons.clear();
    	removeAllViews();
    	
    	rowsContainer = new LinearLayout(context);
    	rowsContainer.setOrientation(LinearLayout.VERTICAL);
    	firstRow = new LinearLayout(context);
    	firstRow.setGravity(Gravity.CENTER);
		firstRow.setOrientation(LinearLayout.HORIZONTAL);
    	secondRow = new LinearLayout(context);
		secondRow.setGravity(Gravity.CENTER);
		secondRow.setOrientation(LinearLayout.HORIZONTAL);
		// Both rows get equal weight of the container height, using height 0 with weight 1.
		rowsContainer.addView(firstRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		rowsContainer.addView(secondRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    	this.addView(rowsContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    	if (buttonsConfig.colors!=null && !buttonsConfig.colors.isEmpty()) {
    		rowsContainer.setVisibility(View.VISIBLE);
    		secondRow.setVisibility(View.GONE);

    		for (Map.Entry<String, String> entry : buttonsConfig.colors.entrySet()) {
    			String color = entry.getKey();
    			// Add one button for each color.
    			LinearLayout container = new LinearLayout(context);
    			container.setGravity(Gravity.CENTER);
                // Six columns share the screen width minus 100dp. For example, a 1080px screen at
                // density 3 gives (1080 - 300) / 6 = 130px per column.
                int btnW = (DeviceUtils.getScreenWidth((FragmentActivity) context) - DeviceUtils.dp2px(100)) / 6;
                int totalHeight = btnW;
    			LayoutParams containerParams = null;
    			LayoutParams circleParams = null;
				// Tablets use a fixed 60dp circle, PHONE_1x2 uses a circle as wide as the column,
				// and other phones use 90% of it, e.g. 117px for a 130px column.
				if (DeviceUtils.isPossibleTabletDevice(AppConfig.getApplication())) {
                    int svHeight = DeviceUtils.dp2px(60);
					containerParams = new LayoutParams(btnW, LayoutParams.WRAP_CONTENT);
					circleParams = new LayoutParams(svHeight, svHeight);
				}
				else if (DeviceUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
                    containerParams = new LayoutParams(btnW, LayoutParams.WRAP_CONTENT);
                    circleParams = new LayoutParams(totalHeight, totalHeight);
				} else {
					containerParams = new LayoutParams(btnW, LayoutParams.WRAP_CONTENT);
					circleParams = new LayoutParams((int)(btnW * 0.9f), (int)(btnW * 0.9f));
				}
				container.setOrientation(LinearLayout.VERTICAL);
				container.setTag(color);
				
            	TextView textView = null;
    			// An empty or null price gets no label, so the swatch sits alone in its container.
    			if (!TextUtils.isEmpty(entry.getValue())) {
    				textView = createPriceLabel(context, entry.getValue());
				}

    			WDCircleColorButton colorButton = new WDCircleColorButton(getContext(), ColorUtils.colorWithHexString(color));
    	        colorButton.setTag(color);
    	        colorButton.setOnClickListener(buttonsConfig.clickListener);

    	        colorButtons.add(colorButton);
    	        container.addView(colorButton, circleParams);
    	        if (textView != null) {
					container.addView(textView);
				}
    	        // The first six buttons go into the first row, the rest into the second.
    	        if (colorButtons.size() < 7) {
    	        	firstRow.addView(container, containerParams);
				} else {
					secondRow.setVisibility(View.VISIBLE);
	    	        secondRow.addView(container, containerParams);
				}
    	        
    	        if(TextUtils.equals(color, buttonsConfig.selectedColor)) {
    	        	colorButton.setSelected(true);
    	        }
    		}
    		// The map is non-empty here, so this hides the rows only when there is exactly one
    		// color.
    		if (colorButtons.size() <= 1) {
    			rowsContainer.setVisibility(View.GONE);
			}
    	}else{
    		this.setVisibility(View.GONE);
    	}
    }

    /**
     * Rebuilds from scratch with the view's own context, dropping the previous buttons and their
     * selection state.
     */
    public void refresh(ColorButtonsConfig buttonsConfig) {
    	init(getContext(), buttonsConfig);
    }
    
	/**
	 * Throws NumberFormatException if price is not an integer string. The label starts INVISIBLE,
	 * which keeps its space, and autosizes uniformly from 8 to 18 sp in 1 sp steps (unit 2 is
	 * TypedValue.COMPLEX_UNIT_SP).
	 */
	private TextView createPriceLabel(Context context, String price){
		 TextView textView = new AppCompatTextView(context);

		 LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		 textView.setMaxLines(1);
		 TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
		 TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 8, 18,1,2);
		 textView.setGravity(Gravity.CENTER);
		 textView.setVisibility(View.INVISIBLE);
		 textView.setLayoutParams(textLp);

		 int priceVal = Integer.parseInt(price);
		 // A zero price shows nothing in the NORMAL_DEALS and DEALS_FROM_DRAWER modes and the
		 // free-text resource otherwise. A negative price shows nothing, and a positive one shows
		 // a plus sign before the region-formatted price.
		 if (priceVal==0) {
			if(MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.NORMAL_DEALS || MyDealsUpsellManager.getInstance().getMdUpsellFrom() ==UpsellMode.DEALS_FROM_DRAWER)
			{
				textView.setText("");
			}
			else
			{
				textView.setText(R.string.TXT_FREE);
				textView.setTextColor(ContextCompat.getColor(context, R.color.shamrock_black_price));
			}
		}else if(priceVal<0){
			textView.setText("");
		}else{
			textView.setText("+"+CountryUtils.getRegionPrice(priceVal));
    		textView.setTextColor(ContextCompat.getColor(context, R.color.shamrock_black_price));
		}
		 return textView;
	}

	 /**
	  * Returns the live list, not a copy.
	  */
	 public List<WDCircleColorButton> getColorRoundButtons() {
		return colorButtons;
	}

}
