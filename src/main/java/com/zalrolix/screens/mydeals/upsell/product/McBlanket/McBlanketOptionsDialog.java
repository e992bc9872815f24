/*
 * Lets the user pick a blanket size from a list dialog built on GenericSelectDialog. onCreate
 * takes its items from McBlanketManager.convertToDisplayEntities, so the manager's SKU list must
 * already be filled. A lazily built adapter shows the items, and its selected index decides which
 * row gets the selected border. A tap moves that index, rebinds every row and stores the tapped
 * item in selected. Each row shows price, size text and size icon, with the free text drawn bold
 * in its own color.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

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
import com.zalrolix.views.dialog.deals.DealsItemView;

import java.util.ArrayList;
import java.util.List;

public class McBlanketOptionsDialog extends GenericSelectDialog<DealsItemView> {
    /**
     * Null when the dialog has no arguments; otherwise the key_title argument, or the default size
     * title when that key is absent.
     */
    private String title;

    private List<DealsItemView> options = new ArrayList<>();
    /**
     * Starting highlight applied to the adapter on each getAdapter call; the first option starts
     * selected.
     */
    private int selectedIndex = 0;
    private McBlanketOptionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists the same sizes as the blanket size screen.
        options = McBlanketManager.getInstance().convertToDisplayEntities();
        // Options are loaded before this check, so a dialog without arguments still lists them.
        if (getArguments() == null) {
            return;
        }
        title = getArguments().getString("key_title", getString(AppResources.DialogTextId.TXT_BLANKET_OPTIONS_DIALOG_TITLE_SIZE));
    }

    @Override
    public void onStart() {
        super.onStart();
        setDescriptionVisibility(View.GONE);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // Created once and then reused; each call resets its highlight to selectedIndex, which
        // redraws every row.
        if (adapter == null) {
            adapter = new McBlanketOptionAdapter(getContext(), options);
        }

        adapter.setSelectedIndex(selectedIndex);
        return adapter;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    class McBlanketOptionAdapter extends BaseRecyclerAdapter<DealsItemView, McBlanketOptionViewHolder> {
        /**
         * Position of the highlighted row. Each setSelectedIndex call triggers a full rebind, so
         * the old row and the new row both update.
         */
        private int selectedIndex;

        McBlanketOptionAdapter(Context context, List<DealsItemView> options) {
            super(context, options);
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public McBlanketOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // All rows share one layout, so viewType is not used.
            return new McBlanketOptionViewHolder(inflate(AppResources.Layout2.adapter_options, parent));
        }
    }

    public class McBlanketOptionViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DealsItemView> {
        private TextView priceView;
        private TextView sizeView;
        private ImageView backgroundView;
        private ImageView innerView;
        private TextView descView;

        public McBlanketOptionViewHolder(View itemView) {
            super(itemView);

            priceView = itemView.findViewById(AppResources.Id.TextView_price);
            sizeView = itemView.findViewById(AppResources.Id.TextView_size);
            backgroundView = itemView.findViewById(AppResources.Id.ImageView_background);
            innerView = itemView.findViewById(AppResources.Id.ImageView_inner);
            descView = itemView.findViewById(AppResources.Id.TextView_Des);
        }

        @Override
        public void bindView(int position, DealsItemView entity) {
            // The listener captures the position from this bind; the full rebind after each
            // selection keeps it current.
            itemView.setOnClickListener(view1 -> selectItem(position, entity, view1));

            bindContent(position, entity);
        }

        private void selectItem(int position, DealsItemView item, View view) {
            // Updates the dialog's single adapter rather than a per-holder copy, so the highlight
            // moves across all rows.
            adapter.setSelectedIndex(position);
            selected = item;
        }

        private void bindContent(int position, DealsItemView item) {
            // Compares against the adapter's index at bind time, which is why selection depends on
            // the full rebind.
            int backgroundResId = position == adapter.getSelectedIndex() ?
                    AppResources.DiecutResources.img_item_border_selected : AppResources.DiecutResources.img_item_border_unselected;
            backgroundView.setBackgroundResource(backgroundResId);

            bindPrice(item);

            sizeView.setText(item.getProperty());
            innerView.setBackgroundResource(item.getResId());
        }

        private void bindPrice(DealsItemView entity) {
            priceView.setText(entity.getPrice());

            // Only an exact match with the free text switches to the free color and bold style;
            // any other price string gets the normal color and weight.
            priceView.setTextColor(TextUtils.equals(entity.getPrice(), getString(AppResources.DialogTextId.free)) ?
                    ContextCompat.getColor(priceView.getContext(), AppResources.ColorRes.color_new_style_free) :
                    ContextCompat.getColor(priceView.getContext(), AppResources.ColorRes.mcrib_deluxe_txt_shoppingcart_title));
            priceView.setTypeface(priceView.getTypeface(),
                    TextUtils.equals(entity.getPrice(), getString(AppResources.DialogTextId.free)) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

}
