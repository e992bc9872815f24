/*
 * Shows a vertical list of fonts, each row drawn in its own typeface, and passes the user's pick
 * to the caption change listener inherited from the base sub-view. The click listener and the
 * adapter share the fonts array and currentFont. The setters replace these and ask the adapter to
 * rebind every row. A click reports the tapped font together with the current one, then rebinds
 * every row, so the highlight always ends up following currentFont, which only setCurrentFont
 * changes.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontManager;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.views.MDTextView;

public class WDTextFontMenuSubView extends WDBaseCaptionMenuSubView {
	private RecyclerView fontList;
	private FontAdapter fontAdapter;
	/**
	 * Starts as the FontManager list at construction; setFonts swaps in another array, and the
	 * adapter reads this field for both count and binding.
	 */
	private FontStyle[] fonts = FontManager.getInstance().getFontList();
	/**
	 * Compared by reference in onBindViewHolder, so a row is highlighted only when it holds this
	 * exact FontStyle instance.
	 */
	private FontStyle currentFont;

	public void setCurrentFont(FontStyle font) {
		currentFont = font;
		fontAdapter.notifyDataSetChanged();
	}

	public FontStyle getCurrentFont() {
		return currentFont;
	}

	public void setFonts(FontStyle[] fonts) {
		this.fonts = fonts;
		fontAdapter.notifyDataSetChanged();
	}

	public WDTextFontMenuSubView(Context context) {
		super(context);

		layoutInflater.inflate(AppResources.Layout2.md_menu_caption_font, this, true);
		fontList = findViewById(AppResources.Id.list_font);

		// The adapter is an inner class and reads the outer fonts and currentFont fields directly,
		// so the setters only need to notify it.
		fontAdapter = new FontAdapter();
		fontList.setAdapter(fontAdapter);
		fontList.setLayoutManager( new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		fontList.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuBackground);

		ItemClickSupport.addTo(fontList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// Sets backgrounds by child index; the notifyDataSetChanged below rebinds rows,
				// and onBindViewHolder then sets each background again from currentFont.
				for (int i=0; i < recyclerView.getChildCount(); i++) {
					if (position == i) {
						recyclerView.getChildAt(i).setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
					} else {
						recyclerView.getChildAt(i).setBackgroundResource(android.R.color.transparent);
					}
				}
				// currentFont is not updated here, so the listener gets the tapped font as the new
				// one and the value last passed to setCurrentFont as the old one.
				if (WDTextFontMenuSubView.this.captionChangeListener != null && position > -1)
					WDTextFontMenuSubView.this.captionChangeListener.onTextFontChanged(fonts[position], currentFont);

				fontAdapter.notifyDataSetChanged();
			}
		});
	}

	private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {

		@Override
		public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			MDTextView textView = new MDTextView(getContext());
			// Line height and row height are both 28dp, so each row holds exactly one text line.
			textView.setLineHeight((float) LegacyUtils.dipToPixels(28));
			textView.setTextAlign(257);
			textView.setTextSlotPadding(0);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(CommonUtils.dipToPixels(AppConfig.getApplication(), 20), 0, 0, 0);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LegacyUtils.dipToPixels(28)));

			FontViewHolder vh = new FontViewHolder(textView);
			return vh;
		}

		@Override
		public void onBindViewHolder(FontViewHolder holder, int position) {
			FontStyle font = fonts[position];
			holder.textView.setWdFont(font);
			holder.textView.setText(font.getFont_display_name());
			// The fitted size is worked out on the first bind only and stored on the FontStyle, so
			// later binds and other lists sharing that instance reuse it; it is fitted to the
			// reference text within 20dp.
			if (font.getDisplayFontSize() <= 0)
				font.setDisplayFontSize(new TextFitter().getMaxFontSize(font != null ? font.getTypeface() : null, TextFitter.getRefText(font), LegacyUtils.dipToPixels(20)));
			holder.textView.setTextSize(font.getDisplayFontSize());

			FontStyle currentFont = getCurrentFont();
			// Reference equality: an equal but separate FontStyle object is not highlighted.
			if (currentFont != null && currentFont == fonts[position])
				holder.textView.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
			else
				holder.textView.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuBackground);
		}

		@Override
		public int getItemCount() {
			return fonts.length;
		}
	}

	private static class FontViewHolder extends RecyclerView.ViewHolder {
		public MDTextView textView;
		public FontViewHolder(MDTextView itemView) {
			super(itemView);
			textView = itemView;
		}
	}
}
