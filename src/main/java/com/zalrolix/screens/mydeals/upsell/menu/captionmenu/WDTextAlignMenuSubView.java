/*
 * Shows a vertical list of three alignment rows (left, centre, right), each with an icon and a
 * label. A tap reports the chosen Alignment to the caption listener, and the row matching
 * currentAlign is drawn highlighted. The RecyclerView is built from the font-list layout and fed
 * by AlignAdapter, which reads the static icon and label arrays by position. setCurrentAlign is
 * how the tab view pushes the caption's current alignment in, and every rebind recolours the rows
 * from it.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption.Alignment;

public class WDTextAlignMenuSubView extends WDBaseCaptionMenuSubView {
  private RecyclerView recyclerView;

  private static final int[] alignIcons = new int[] {
          AppResources.DiecutResources.menu_icon_alignleft,
          AppResources.DiecutResources.menu_icon_aligncenter,
          AppResources.DiecutResources.menu_icon_alignright
  };

  /**
   * Loaded once when the class is first used, from the application held by AppConfig, so that
   * application must already be set. getItemCount follows this array, so it must not have more
   * entries than alignIcons.
   */
  private static final String[] alignLabels = AppConfig.getApplication().getResources().getStringArray(AppResources.ResourceStrings.text_menu_align);

  public WDTextAlignMenuSubView(Context context) {
    super(context);

    layoutInflater.inflate(AppResources.Layout2.md_menu_caption_font, this, true);
    recyclerView = (RecyclerView) findViewById(AppResources.Id.list_font);
    adapter = new AlignAdapter();
    recyclerView.setAdapter(adapter);
    LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuBackground);

    ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
      @Override
      public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // Positions map to LEFT, CENTER and RIGHT in the same order as the arrays; any other
        // position falls back to CENTER.
        Alignment align = Alignment.CENTER;
        if (position == 0) {
          align = Alignment.LEFT;
        } else if (position == 1) {
          align = Alignment.CENTER;
        } else if (position == 2) {
          align = Alignment.RIGHT;
        }

        // Walks the attached children and highlights the one whose child index equals the tapped
        // position.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
          if (position != i) {
            recyclerView.getChildAt(i).setBackgroundResource(android.R.color.transparent);
          } else {
            recyclerView.getChildAt(i).setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
          }
        }

        if (captionChangeListener != null) {
          captionChangeListener.onTextAlignChanged(align);
        }

        // The rebind recolours rows from currentAlign, which only setCurrentAlign changes; this
        // handler does not.
        adapter.notifyDataSetChanged();
      }
    });

  }

  private static class AlignViewHolder extends RecyclerView.ViewHolder {
    public TextView label;
    public ImageView icon;
    public LinearLayout row;

    /**
     * Each row holds the icon, then the label, both with a 15dp left and 2dp vertical padding. The
     * row is given full width and content height.
     */
    public AlignViewHolder(LinearLayout itemRow) {
      super(itemRow);
      row = itemRow;
      label = new TextView(itemRow.getContext());
      label.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      label.setTextSize(18);
      label.setTextColor(Color.WHITE);
      label.setPadding(CommonUtils.dipToPixels(AppConfig.getApplication(), 15), CommonUtils.dipToPixels(AppConfig.getApplication(), 2), 0, CommonUtils.dipToPixels(AppConfig.getApplication(), 2));
      icon = new ImageView(itemRow.getContext());
      icon.setPadding(CommonUtils.dipToPixels(AppConfig.getApplication(), 15), CommonUtils.dipToPixels(AppConfig.getApplication(), 2), 0, CommonUtils.dipToPixels(AppConfig.getApplication(), 2));
      itemRow.addView(icon);
      itemRow.addView(label);
      itemRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  private class AlignAdapter extends RecyclerView.Adapter<AlignViewHolder> {
    @Override
    public AlignViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      LinearLayout row = new LinearLayout(getContext());
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);

      AlignViewHolder holder = new AlignViewHolder(row);
      return holder;
    }

    @Override
    public void onBindViewHolder(AlignViewHolder viewHolder, int position) {
      viewHolder.label.setText(alignLabels[position]);
      viewHolder.icon.setImageResource(alignIcons[position]);
      Alignment align = getCurrentAlign();
      // Every branch sets a background, so a recycled row never keeps another row's highlight. A
      // null currentAlign leaves all three rows transparent.
      if (align != null && position == 0  && align == Alignment.LEFT) {
        viewHolder.row.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
      } else if (align != null && position == 1 && align == Alignment.CENTER) {
        viewHolder.row.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
      } else if (align != null && position == 2 && align == Alignment.RIGHT) {
        viewHolder.row.setBackgroundResource(AppResources.ColorRes.clrBottomTabMenuSelectedColor);
      } else {
        viewHolder.row.setBackgroundResource(android.R.color.transparent);
      }
    }

    @Override
    public int getItemCount() {
      return alignLabels.length;
    }
  }

  private AlignAdapter adapter;

  private Alignment currentAlign;
  public Alignment getCurrentAlign() {
    return currentAlign;
  }

  /**
   * Rebinds all rows, so the highlight moves to the new alignment at once.
   */
  public void setCurrentAlign(Alignment align) {
    currentAlign = align;
    adapter.notifyDataSetChanged();
  }

}
