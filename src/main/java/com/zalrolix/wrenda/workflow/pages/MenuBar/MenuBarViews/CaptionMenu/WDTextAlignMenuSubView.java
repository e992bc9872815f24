/*
 * Shows the three caption alignments as a vertical list of icon-and-label rows and reports a
 * tapped row through the inherited caption listener. Row highlighting is drawn from currentAlign,
 * which setCurrentAlign updates before rebinding; a tap also recolors the visible rows at once.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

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

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrendait.R;

public class WDTextAlignMenuSubView extends WDBaseCaptionMenuSubView {

    /**
     * Loaded once when the class initializes, from the last app instance's resources; the row
     * count comes from this array, while each row also reads alignIconResIds, which has three
     * entries.
     */
    private static final String[] alignLabels = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.text_menu_align);
    /**
     * Icons in row order left, center, right, matching the position mapping in the click handler
     * and onBindViewHolder.
     */
    private static final int[] alignIconResIds = new int[]{
            R.drawable.wd_caption_alignment_left, R.drawable.wd_caption_alignment_center,R.drawable.wd_caption_alignment_right
    };

    private RecyclerView list;
    private WDCaption.Alignment currentAlign;

    private AlignAdapter adapter;

    public WDTextAlignMenuSubView(Context context) {
        super(context);

        // Reuses the font menu layout and its list_font RecyclerView as the list.
        inflater.inflate(R.layout.menu_caption_font, this, true);
        list = (RecyclerView) findViewById(R.id.list_font);
        adapter = new AlignAdapter();
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        list.setBackgroundResource(R.color.clrBottomTabMenuBackground);

        ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Rows 0, 1 and 2 map to LEFT, CERTER and RIGHT; any other position falls back to
                // CERTER.
                WDCaption.Alignment align = WDCaption.Alignment.CERTER;
                if (position == 0) {
                    align = WDCaption.Alignment.LEFT;
                } else if (position == 1) {
                    align = WDCaption.Alignment.CERTER;
                } else if (position == 2) {
                    align = WDCaption.Alignment.RIGHT;
                }
                // Highlights the tapped row among the attached children, taking child index i as
                // adapter position i.
                for(int i = 0; i < recyclerView.getChildCount(); i++){
                    if(position == i){
                        recyclerView.getChildAt(i).setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
                    }else{
                        recyclerView.getChildAt(i).setBackgroundResource(android.R.color.transparent);
                    }
                }

                // With WDCaptionMenuManager as listener, this call comes back through
                // setAlignMenuText to setCurrentAlign, so currentAlign holds the new value before
                // the rebind below.
                if (listener != null) {
                    listener.onTextAlignChanged(align);
                }

                // Rebinds every row, so the final highlight follows currentAlign.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public WDCaption.Alignment getCurrentAlign() {
        return currentAlign;
    }

    /**
     * Null leaves every row unhighlighted on the next bind.
     */
    public void setCurrentAlign(WDCaption.Alignment alignment) {
        currentAlign = alignment;
        // Refresh the list
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds its row in code: icon then label in the given horizontal layout, the label white at
     * text size 18; icon and label both get 15 dp left and 2 dp vertical padding, and the row
     * fills the list width.
     */
    private static class AlignViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView label;
        public ImageView icon;

        public AlignViewHolder(LinearLayout layout) {
            super(layout);

            container = layout;
            label = new TextView(layout.getContext());
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setTextSize(18);
            label.setTextColor(Color.WHITE);
            label.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),15.0F), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2.0F), 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2.0F));
            icon = new ImageView(layout.getContext());
            icon.setPadding(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),15.0F), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2.0F), 0, CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(),2.0F));
            layout.addView(icon);
            layout.addView(label);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private class AlignAdapter extends RecyclerView.Adapter<AlignViewHolder> {

        @Override
        public AlignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            return new AlignViewHolder(layout);
        }

        /**
         * Highlights a row only when its position matches currentAlign (0 LEFT, 1 CERTER, 2
         * RIGHT); every other row is reset to transparent, which clears a highlight left on a
         * recycled view.
         */
        @Override
        public void onBindViewHolder(AlignViewHolder holder, int position) {
            holder.label.setText(alignLabels[position]);
            holder.icon.setImageResource(alignIconResIds[position]);
            WDCaption.Alignment alignment = getCurrentAlign();
            if (alignment != null && position == 0 && alignment == WDCaption.Alignment.LEFT) {
                holder.container.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else if (alignment != null && position == 1 && alignment == WDCaption.Alignment.CERTER) {
                holder.container.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else if (alignment != null && position == 2 && alignment == WDCaption.Alignment.RIGHT) {
                holder.container.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else {
                holder.container.setBackgroundResource(android.R.color.transparent);
            }
        }

        @Override
        public int getItemCount() {
            return alignLabels.length;
        }
    }
}
