/*
 * Lists caption text sizes from a string array resource, each label drawn at its own size, and
 * maps a tapped row to a FontSize. A tap saves the size's value under "last_size" in
 * SecurePreferenceManager and passes the size to the shared listener. The highlighted row follows
 * currentSize, which only setCurrentSize changes.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

public class WDTextSizeMenuSubView extends WDBaseCaptionMenuSubView {
  /**
   * Loaded when the class is first used and loaded again in each constructor, so a new instance
   * uses the strings of the app's current resources.
   */
  private static String[] sizeLabels = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.text_menu_size);
  private RecyclerView sizeList;
  private SizeAdapter adapter;
  private WDCaption.FontSize currentSize;

  public void setCurrentSize(WDCaption.FontSize size) {
    currentSize = size;
    adapter.notifyDataSetChanged();
  }

  public WDCaption.FontSize getCurrentSize() {
    return currentSize;
  }

  public WDTextSizeMenuSubView(Context context) {
    super(context);
    inflater.inflate(R.layout.menu_caption_font, this, true);
    sizeList = (RecyclerView)this.findViewById(R.id.list_font);
    sizeLabels = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.text_menu_size);
    adapter = new SizeAdapter();
    sizeList.setAdapter(adapter);
    sizeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    ItemClickSupport.addTo(sizeList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
      @Override
      public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // Rows 0, 1 and 2 map to SMALL, MEDIUM and BIG. Any other row, for example row 3 if the
        // array had four labels, falls back to SMALL.
        WDCaption.FontSize size = WDCaption.FontSize.SMALL;
        if (position == 2)
          size = WDCaption.FontSize.BIG;
        else if (position == 1)
          size = WDCaption.FontSize.MEDIUM;
        else if (position == 0)
          size = WDCaption.FontSize.SMALL;

        // Stored as the size's value string. This happens before the listener is called, whether
        // or not a listener is set.
        SecurePreferenceManager.instance().putString("last_size", size.getValue());

        if (listener != null) {
          listener.onTextSizeChanged(size);
        }
        // Rebinding recolors every row from currentSize, which this click handler does not change.
        WDTextSizeMenuSubView.this.adapter.notifyDataSetChanged();
      }
    });
  }

  private static class SizeViewHolder extends RecyclerView.ViewHolder {
    private TextView textView;
    public SizeViewHolder(TextView v) {
      super(v);
      textView = v;
    }
  }

  private class SizeAdapter extends RecyclerView.Adapter<SizeViewHolder> {

    @Override
    public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView tv = new TextView(getContext());
      tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      tv.setTextColor(Color.WHITE);
      tv.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),20), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),5), 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),5));
      tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return new SizeViewHolder(tv);
    }

    @Override
    public void onBindViewHolder(SizeViewHolder holder, int position) {
      holder.textView.setText(sizeLabels[position]);

      // setTextSize with a float uses scaled pixels, so each label previews its size in sp.
      holder.textView.setTextSize(textSizeForPosition(position));

      WDCaption.FontSize currentTextSize = WDTextSizeMenuSubView.this.getCurrentSize();
      // A row is highlighted only when its position matches currentSize under the 0 to 2 mapping.
      // With no current size, every row is transparent.
      if (currentTextSize != null && position == 2 && currentTextSize == WDCaption.FontSize.BIG) {
        holder.textView.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
      } else if (currentTextSize != null && position == 1 && currentTextSize == WDCaption.FontSize.MEDIUM) {
        holder.textView.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
      } else if (currentTextSize != null && position == 0 && currentTextSize == WDCaption.FontSize.SMALL) {
        holder.textView.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
      } else {
        holder.textView.setBackgroundResource(android.R.color.transparent);
      }
    }

    @Override
    public int getItemCount() {
      // The row count comes from the label array, so the array length decides how many sizes are
      // shown, though only three positions have their own size.
      return WDTextSizeMenuSubView.sizeLabels.length;
    }

    /**
     * Positions 2 and 1 get fixed sp values, and every other position, including 0, gets 12 sp.
     */
    private float textSizeForPosition(int position) {
      if (position == 2) {
        return 18.26087f;
      } else if (position == 1) {
        return 15.130436f;
      }
      return 12.0f;
    }
  }
}
