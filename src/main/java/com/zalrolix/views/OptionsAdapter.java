/*
 * Binds DepthOption cards into a RecyclerView and tracks one selected position. The adapter owns
 * selectedPosition: onBindViewHolder draws the selected or unselected border from it, and a tap
 * rewrites it, rebinds every row so the old border clears, then calls the optional listener.
 * setSelectIndex and addItems change state without refreshing, so callers must notify the adapter
 * themselves.
 */
package com.zalrolix.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.resources.AppResources;
import com.zalrolix.views.dialog.DepthOption;

import java.util.List;

/**
 * Option cards (price, label, picture) of which one is selected; a tap selects the card and
 * reports its option.
 */
public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(DepthOption item);
    }

    private List<DepthOption> items;
    private int selectedPosition;
    private OnItemClickListener onItemClickListener;

    public OptionsAdapter(List<DepthOption> items) {
        // Selects the first card by default.
        this(items, 0);
    }

    public OptionsAdapter(List<DepthOption> items, int initialSelection) {
        this.items = items;
        // The index is not range-checked; one outside the list matches no position, so no card is
        // drawn as selected.
        this.selectedPosition = initialSelection;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Shows the given options from now on (the caller refreshes the view).
     */
    public void addItems(List<DepthOption> newItems) {
        items = newItems;
    }

    public int getSelectIndex() {
        return selectedPosition;
    }

    public void setSelectIndex(int index) {
        // Only stores the index; rows show it on their next bind.
        selectedPosition = index;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.Layout2.adapter_options, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        final DepthOption item = items.get(position);
        holder.priceView.setText(item.getPrice());
        holder.sizeView.setText(item.getProperty());
        holder.backgroundView.setBackgroundResource(position == selectedPosition
                ? AppResources.DiecutResources.img_item_border_selected : AppResources.DiecutResources.img_item_border_unselected);
        // A resource id of 0 means no picture, and the inner view is then left untouched.
        if (item.getResId() != 0) {
            holder.innerView.setBackgroundResource(item.getResId());
        }
        holder.itemView.setOnClickListener(v -> {
            // Takes the holder's current position rather than the bound one, and
            // notifyDataSetChanged redraws all rows so only the tapped card keeps the selected
            // border.
            selectedPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the layout
     * again.
     */
    static class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView priceView;
        TextView sizeView;
        ImageView backgroundView;
        ImageView innerView;

        OptionViewHolder(View itemView) {
            super(itemView);
            priceView = itemView.findViewById(AppResources.Id.TextView_price);
            sizeView = itemView.findViewById(AppResources.Id.TextView_size);
            backgroundView = itemView.findViewById(AppResources.Id.ImageView_background);
            innerView = itemView.findViewById(AppResources.Id.ImageView_inner);
        }
    }
}
