/*
 * Shows a list of DealsItemHolder options inside a generic select dialog, with a title taken from
 * the arguments or, if the key is missing, from a default size-title string. getAdapter builds one
 * OptionAdapter over the dialog's items list and applies selectedIndex to it. Each
 * OptionViewHolder draws a selected or unselected border by comparing its position with the
 * adapter's selected position. A click moves that position, stores the clicked item in the
 * dialog's selected field, and redraws every row. A price equal to the localized free text is
 * shown bold and in its own color.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.resources.AppResources;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.GenericSelectDialog;
import com.zalrolix.views.dialog.deals.DealsItemHolder;

import java.util.ArrayList;
import java.util.List;

public class OptionsDialog extends GenericSelectDialog<DealsItemHolder> {

    /**
     * The list handed to the adapter when the adapter is first created; the adapter is built over
     * this same list.
     */
    private List<DealsItemHolder> items = new ArrayList<>();
    private int selectedIndex = 0;
    private OptionAdapter adapter;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the title stays null, because the default text is only applied inside
        // getString below.
        if (this.getArguments() == null) {
            return;
        }

        title = getArguments().getString("key_title", AppConfig.getApplication().getString(AppResources.DialogTextId.TXT_CUSHION_OPTIONS_DIALOG_TITLE_SIZE));
    }

    @Override
    public void onStart() {
        super.onStart();
        setDescriptionVisibility(View.GONE);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // The adapter is created once; later calls reuse it and apply selectedIndex again, which
        // triggers a full redraw through setSelected.
        if (adapter == null) {
            adapter = new OptionAdapter(getContext(), items);
        }

        adapter.setSelected(selectedIndex);
        return adapter;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    public class OptionViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DealsItemHolder> {
        private TextView priceView, sizeView;
        private ImageView backgroundView, innerView;
        private TextView descriptionView;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            priceView = itemView.findViewById(AppResources.Id.TextView_price);
            sizeView = itemView.findViewById(AppResources.Id.TextView_size);
            backgroundView = itemView.findViewById(AppResources.Id.ImageView_background);
            innerView = itemView.findViewById(AppResources.Id.ImageView_inner);
            descriptionView = itemView.findViewById(AppResources.Id.TextView_Des);
        }

        @Override
        public void bindView(int position, DealsItemHolder data) {
            // The listener is set again on every bind because holders are recycled, and the lambda
            // captures the position passed in at bind time.
            itemView.setOnClickListener(v -> onItemClick(position, data, v));
            bindItem(position, data);
        }

        private void onItemClick(int position, DealsItemHolder data, View v) {
            // Updating the adapter first redraws all rows, so the previously selected row returns
            // to the unselected border.
            adapter.setSelected(position);
            selected = data;
        }

        private void bindItem(int position, DealsItemHolder data) {
            // Selection is read from the adapter, not from selectedIndex, so it shows the latest
            // click.
            boolean isSelected = position == adapter.getSelected();
            int background = isSelected ? AppResources.DiecutResources.img_item_border_selected : AppResources.DiecutResources.img_item_border_unselected;
            backgroundView.setBackgroundResource(background);


            bindPrice(data);
            sizeView.setText(data.getProperty());
            innerView.setBackgroundResource(data.getResId());
        }

        private void bindPrice(DealsItemHolder data) {
            priceView.setText(data.getPrice());
            // Free is detected by an exact, case-sensitive match against the localized free
            // string; any other text gets the normal title color.
            int color = TextUtils.equals(data.getPrice(), AppConfig.getApplication().getString(AppResources.DialogTextId.free))
                    ? ContextCompat.getColor(priceView.getContext(), AppResources.ColorRes.color_new_style_free) : ContextCompat.getColor(priceView.getContext(), AppResources.ColorRes.mcrib_deluxe_txt_shoppingcart_title);
            priceView.setTextColor(color);
            int style = TextUtils.equals(data.getPrice(), AppConfig.getApplication().getString(AppResources.DialogTextId.free)) ? Typeface.BOLD : Typeface.NORMAL;
            // The current typeface is passed in so only the style changes; non-free prices are set
            // back to normal so a recycled row does not stay bold.
            priceView.setTypeface(priceView.getTypeface(), style);
        }
    }

    class OptionAdapter extends BaseRecyclerAdapter<DealsItemHolder, OptionViewHolder> {
        /**
         * Starts at 0, so the first row is highlighted until setSelected is called.
         */
        private int selected;

        OptionAdapter(Context context, List<DealsItemHolder> data) {
            super(context, data);
        }

        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OptionViewHolder(inflate(AppResources.Layout2.adapter_options, parent));
        }

        int getSelected() {
            return selected;
        }

        void setSelected(int selected) {
            this.selected = selected;
            // Every row is rebound, because both the old and the new selected rows must change
            // their border.
            notifyDataSetChanged();
        }
    }
}
