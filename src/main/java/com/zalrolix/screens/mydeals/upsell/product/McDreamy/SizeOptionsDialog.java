/*
 * Single-choice dialog listing the sizes from McDreamyManager as bordered rows showing price, size
 * label and an image. The dialog passes its starting selection into the adapter. A click moves the
 * highlight in the adapter and stores the clicked entry in the inherited selected field.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.resources.AppResources;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.GenericSelectDialog;
import com.zalrolix.views.dialog.deals.DealsItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for size options.
 */
public class SizeOptionsDialog extends GenericSelectDialog<DealsItemHolder> {

    private OptionAdapter adapter;
    private String title;
    private List<DealsItemHolder> options = new ArrayList<>();

    /**
     * Starts at 0, so the first size is highlighted when the list is first shown.
     */
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists the same sizes as the cushion size screen.
        options = McDreamyManager.getInstance().convertToDisplayEntities();
        // The options were loaded before this check, so the list is filled even without arguments,
        // but the title then stays null.
        if (getArguments() == null) {
            return;
        }
        title = getArguments().getString("key_title",
                getString(AppResources.DialogTextId.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE));
    }

    @Override
    public void onStart() {
        super.onStart();
        setDescriptionVisibility(View.GONE);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // The adapter is built once over the options list, and the selection
        // is pushed into it again on every call.
        if (adapter == null) {
            adapter = new OptionAdapter(getContext(), options);
        }
        adapter.setSelectedPosition(selectedPosition);
        return adapter;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    /**
     * Holds its own selectedPosition, which row clicks update. Changing it re-binds every row so
     * that only one row shows the selected border.
     */
    class OptionAdapter extends BaseRecyclerAdapter<DealsItemHolder, OptionViewHolder> {
        private int selectedPosition;

        OptionAdapter(Context context, List<DealsItemHolder> list) {
            super(context, list);
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new OptionViewHolder(inflate(AppResources.Layout2.adapter_options, viewGroup));
        }
    }

    public class OptionViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DealsItemHolder> {
        private TextView priceView;
        private TextView sizeView;
        private ImageView backgroundView;
        private ImageView innerView;
        private TextView descView;

        public OptionViewHolder(View itemView) {
            super(itemView);

            priceView = itemView.findViewById(AppResources.Id.TextView_price);
            sizeView = itemView.findViewById(AppResources.Id.TextView_size);
            backgroundView = itemView.findViewById(AppResources.Id.ImageView_background);
            innerView = itemView.findViewById(AppResources.Id.ImageView_inner);
            descView = itemView.findViewById(AppResources.Id.TextView_Des);
        }

        /**
         * Sets the click listener on each bind because holders are reused for other positions.
         */
        @Override
        public void bindView(final int position, final DealsItemHolder item) {
            itemView.setOnClickListener(view -> onItemClicked(position, item, view));

            bindItem(position, item);
        }

        /**
         * Updates the highlight through the outer dialog's adapter and records the item as the
         * dialog's current selection.
         */
        private void onItemClicked(int position, DealsItemHolder item, View view) {
            adapter.setSelectedPosition(position);
            selected = item;

        }

        /**
         * The selected border goes on the row whose position matches the adapter's selection, and
         * every other row gets the unselected border.
         */
        private void bindItem(int position, DealsItemHolder item) {
            int img_res_id = AppResources.DiecutResources.img_item_border_unselected;
            if (position == adapter.getSelectedPosition()) {
                img_res_id = AppResources.DiecutResources.img_item_border_selected;
            }
            backgroundView.setBackgroundResource(img_res_id);

            bindPrice(item);
            sizeView.setText(item.getProperty());
            innerView.setBackgroundResource(item.getResId());
        }

        /**
         * When the price text equals the localized "free" string, it is shown in the free colour
         * and in bold. Any other price uses the regular colour and normal weight. Passing the
         * current typeface keeps the font family and changes only the style.
         */
        private void bindPrice(DealsItemHolder item) {
            priceView.setText(item.getPrice());
            priceView.setTextColor(TextUtils.equals(item.getPrice(), getString(AppResources.DialogTextId.free))
                    ? ContextCompat.getColor(priceView.getContext(), AppResources.ColorRes.color_new_style_free)
                    : ContextCompat.getColor(priceView.getContext(), AppResources.ColorRes.mcrib_deluxe_txt_shoppingcart_title));

            priceView.setTypeface(priceView.getTypeface(),
                    TextUtils.equals(item.getPrice(), getString(AppResources.DialogTextId.free)) ? Typeface.BOLD : Typeface.NORMAL);
        }

    }
}
