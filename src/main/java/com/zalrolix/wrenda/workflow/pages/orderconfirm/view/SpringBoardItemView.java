/*
 * Builds a springboard menu tile: the constructor reads text, title, subtitle and icon from XML
 * attributes, inflates the item layout into this ConstraintLayout and pushes those values into its
 * child views. Afterwards callers can change the badge text, the title or the icon padding. Those
 * methods look up the same child views by id, so they only take effect once the constructor has
 * inflated the layout.
 */
package com.zalrolix.wrenda.workflow.pages.orderconfirm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.StyleableResources;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrendait.R;

public class SpringBoardItemView extends ConstraintLayout {

    private String text;
    private String title;
    private String subtitle;
    private int iconResId;
    
    /**
     * Field initializers run before the rest of the constructor body, so this typeface already
     * exists when setupViews applies it to the badge.
     */
    private Typeface boldTypeface = FontHelper.getInstance().loadTypeface(R.raw.trade_gothic_lt_pro_bold, true);
    
    /**
     * Kept as a field because updateItemViewWithNewText writes to it after setup; the other child
     * views are looked up by id on each use.
     */
    AppCompatTextView newBadgeView;
	
    public SpringBoardItemView(Context context,
                               AttributeSet attrs) {
        super(context, attrs);

		// TypedArray indexes follow the order of entries in the styleable array, not attribute
		// names. Index 0 is the badge text, 3 the title, 2 the subtitle and 1 the icon, which
		// falls back to ic_freeprints when unset.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.DrawMenuStyleable.SpringBoardItemView);
		text =a.getString(0);
		title =a.getString(3);
		subtitle =a.getString(2);
		iconResId =a.getResourceId(1, R.drawable.ic_freeprints);
		// Recycled before setupViews because only the copied fields are needed from here on.
		a.recycle();
		
        setupViews();
    }

	/**
	 * Stores the text and shows it on the badge; the null check covers a call made before
	 * setupViews has bound the badge.
	 */
	public void updateItemViewWithNewText(String text) {
		this.text = text;

		if (newBadgeView != null) {
			newBadgeView.setText(text);
		}
	}
	
	public void setSpringBoardIconPadding(int left, int top, int right, int bottom) {
		AppCompatImageView iconImageView = findViewById(R.id.ImageView_springboard_icon);
		if (iconImageView != null) {
			iconImageView.setPadding(left, top, right, bottom);
		}
	}
    
    /**
     * Hiding is one-way: passing false leaves the divider as it is, so a divider hidden earlier
     * stays GONE.
     */
    public void updateItemTitle(String title, boolean forHidingTheBottomGrayLine) {
		this.title = title;

		((AppCompatTextView) findViewById(R.id.TextView_app_name)).setText(this.title);
		if (forHidingTheBottomGrayLine) {
			if (findViewById(R.id.bottom_divider) != null) {
				findViewById(R.id.bottom_divider).setVisibility(GONE);
			}
		}
	}

    private void setupViews() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());
        // Inflating with this as root attaches the layout's children to this view, which is why
        // the findViewById calls below find them.
        mLayoutInflater.inflate(R.layout.layout_spring_board_item, this);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                                                          ViewGroup.LayoutParams.MATCH_PARENT,
                                                                          ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        newBadgeView = findViewById(R.id.TextView_springboard_new);
        AppCompatTextView titleTextView = findViewById(R.id.TextView_app_name);
        AppCompatTextView subtitleTextView = findViewById(R.id.TextView_sub_title);
        AppCompatImageView iconImageView = findViewById(R.id.ImageView_springboard_icon);

        newBadgeView.setTypeface(boldTypeface);
        newBadgeView.setText(text);
        // For French the title and badge get smaller sizes; setTextSize without a unit takes
        // scaled pixels.
        if (CountryLocale.isLaunguageFR()) {
        	titleTextView.setTextSize(14);
        	newBadgeView.setTextSize(8);
        }
        
        titleTextView.setText(title);
        subtitleTextView.setText(subtitle);
        iconImageView.setImageResource(iconResId);
    }
}
