/*
 * Lists caption text sizes, each label drawn at the size it names, and on a click saves the chosen
 * size under "last_size" in SecurePrefs before telling the inherited caption change listener. Row
 * positions map to sizes the same way in the click handler, in textSizeFor and in the highlight
 * check: 0 SMALL, 1 MEDIUM, 2 BIG, so the label array must follow that order. currentSize only
 * changes through setCurrentSize; a click only rebinds, so the highlight follows whatever the
 * owner sets next.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;

public class WDTextSizeMenuSubView extends WDBaseCaptionMenuSubView {
	private MDBaseCaption.FontSize currentSize;
	private RecyclerView sizeList;
	private SizeAdapter sizeAdapter;
	/**
	 * Loaded once when the class loads and loaded again in every constructor, so a new view uses
	 * the labels the resources hold at that time; the array is shared by all instances.
	 */
	private static String[] sizeLabels = AppConfig.getApplication().getResources().getStringArray(AppResources.ResourceStrings.text_menu_size);

	public void setCurrentSize(MDBaseCaption.FontSize size) {
		currentSize = size;
		sizeAdapter.notifyDataSetChanged();
	}

	public MDBaseCaption.FontSize getCurrentSize() {
		return currentSize;
	}

	public WDTextSizeMenuSubView(Context context) {
		super(context);

		// Reuses the font menu layout and its list id for the size list.
		layoutInflater.inflate(AppResources.Layout2.md_menu_caption_font, this, true);
		sizeList = findViewById(AppResources.Id.list_font);
		sizeLabels = AppConfig.getApplication().getResources().getStringArray(AppResources.ResourceStrings.text_menu_size);
		sizeAdapter = new SizeAdapter();
		sizeList.setAdapter(sizeAdapter);
		sizeList.setLayoutManager( new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

		ItemClickSupport.addTo(sizeList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, int position, View v) {
				// SMALL is the default, so any position above 2 also selects SMALL.
				MDBaseCaption.FontSize size = MDBaseCaption.FontSize.SMALL;
				if (position == 2)
					size = MDBaseCaption.FontSize.BIG;
				else if (position == 1)
					size = MDBaseCaption.FontSize.MEDIUM;
				else if (position == 0)
					size = MDBaseCaption.FontSize.SMALL;

				// The enum's string value is stored before the listener runs, even when no
				// listener is set.
				SecurePrefs.instance().putString("last_size", size.getValue());

				if (WDTextSizeMenuSubView.this.captionChangeListener != null)
					WDTextSizeMenuSubView.this.captionChangeListener.onTextSizeChanged(size);

				sizeAdapter.notifyDataSetChanged();
			}
		});
	}

	private class SizeAdapter extends RecyclerView.Adapter<SizeViewHolder> {
		@Override
		public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView textView = new TextView(getContext());
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(CommonUtils.dipToPixels(AppConfig.getApplication(), 20), CommonUtils.dipToPixels(AppConfig.getApplication(), 5), 0, CommonUtils.dipToPixels(AppConfig.getApplication(), 5));
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			SizeViewHolder vh = new SizeViewHolder(textView);
			return vh;
		}

		@Override
		public void onBindViewHolder(SizeViewHolder holder, int position) {
			holder.textView.setText(sizeLabels[position]);
			// TextView.setTextSize(float) takes sp, so a label's size does not depend on screen
			// density.
			holder.textView.setTextSize(textSizeFor(position));

			MDBaseCaption.FontSize currentSize = getCurrentSize();
			// Example: with currentSize MEDIUM, only position 1 gets the selected color and rows 0
			// and 2 turn transparent; a null currentSize leaves every row transparent.
			if (currentSize != null && position == 2 && currentSize == MDBaseCaption.FontSize.BIG)
				holder.textView.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
			else if (currentSize != null && position == 1 && currentSize == MDBaseCaption.FontSize.MEDIUM)
				holder.textView.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
			else if (currentSize != null && position == 0 && currentSize == MDBaseCaption.FontSize.SMALL)
				holder.textView.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
			else
				holder.textView.setBackgroundResource(android.R.color.transparent);
		}

		@Override
		public int getItemCount() {
			// The row count comes from the label array, not from the three sizes; any extra row
			// would draw at 12 and select SMALL.
			return sizeLabels.length;
		}

		/**
		 * Index 2 gives 18.26087, index 1 gives 15.130436, and any other index falls back to 12.
		 */
		private float textSizeFor(int index) {
			if (index == 2)
				return 18.26087f; // Big
			else if (index == 1)
				return 15.130436f; // Medium
			return 12f; // Small
		}
	}

	private static class SizeViewHolder extends RecyclerView.ViewHolder {
		private TextView textView;

		public SizeViewHolder(TextView itemView) {
			super(itemView);
			textView = itemView;
		}
	}
}
