/*
 * Lists the available fonts in a vertical RecyclerView, each row drawn in its own typeface. A
 * tapped font goes to the shared listener together with the current font. The highlighted row
 * follows currentFont, which only setCurrentFont changes, and each tap or setCurrentFont call
 * rebinds the whole list.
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
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrendait.R;

public class WDTextFontMenuSubView extends WDBaseCaptionMenuSubView {
  private RecyclerView fontList;
  /**
   * Read once per instance from FontManager; row positions index directly into this array.
   */
  private FontInfo[] fonts = FontManager.getInstance().getFontList();
  private FontAdapter adapter;
  private FontInfo currentFont;

  public WDTextFontMenuSubView(Context context) {
    super(context);
    inflater.inflate(R.layout.menu_caption_font, this, true);
    fontList = (RecyclerView)this.findViewById(R.id.list_font);
    adapter = new FontAdapter();
    fontList.setAdapter(adapter);
    fontList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    fontList.setBackgroundResource(R.color.clrBottomTabMenuBackground);

    ItemClickSupport.addTo(fontList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
      @Override
      public void onItemClicked(RecyclerView recyclerView, int position, View v) {

        // Colors the visible children by their index among the RecyclerView's children, giving the
        // child whose index equals the clicked position the selected color.
        for (int i = 0; i < recyclerView.getChildCount(); i ++) {
          if (position == i) {
            recyclerView.getChildAt(i).setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
          } else {
            recyclerView.getChildAt(i).setBackgroundResource(android.R.color.transparent);
          }
        }
        // The position check keeps a negative position from indexing fonts. currentFont is passed
        // as the previous font and is not changed here.
        if (listener != null && position > -1) {
          listener.onTextFontChanged(fonts[position], currentFont);
        }
        // Rebinding sets each row's background again from currentFont in onBindViewHolder.
        adapter.notifyDataSetChanged();
      }
    });

  }

  /**
   * Stores the font the list marks as selected and rebinds every row to show it.
   */
  public void setCurrentFont(FontInfo font) {
    this.currentFont = font;
    adapter.notifyDataSetChanged();
  }

  public FontInfo getCurrentFont() {
    return currentFont;
  }

  private static class FontViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public FontViewHolder(TextView v) {
      super(v);
      textView = v;
    }
  }

  private class FontAdapter extends RecyclerView.Adapter<FontViewHolder> {

    public FontAdapter () {
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView tv = new TextView(getContext());
      tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      tv.setTextSize(18);
      tv.setTextColor(Color.WHITE);
      tv.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),20), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2), 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2));
      tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return new FontViewHolder(tv);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
      holder.textView.setText(fonts[position].getFont_display_name());
      holder.textView.setTypeface(fonts[position].getTypeface());
      FontInfo currentTextFont = WDTextFontMenuSubView.this.getCurrentFont();
      // Compared by identity, so a row shows as selected only when currentFont is the same
      // FontInfo instance held in fonts.
      if (currentTextFont != null && currentTextFont == fonts[position]) {
        holder.textView.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
      } else {
        holder.textView.setBackgroundResource(R.color.clrBottomTabMenuBackground);
      }
    }

    @Override
    public int getItemCount() {
      return WDTextFontMenuSubView.this.fonts.length;
    }
  }
}
