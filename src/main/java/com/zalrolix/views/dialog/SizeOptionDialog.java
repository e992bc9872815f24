/*
 * Shows a size-picking dialog whose options come from McRibDeluxeManager's thin-line sizes and
 * records the tapped option as the selection. onCreate fills the item list and builds the adapter
 * before the ItemSelectDialog base asks for it through getAdapter, getColumns and getTitle.
 * getColumns returns the item count, so it depends on onCreate having run first.
 */
package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.CollectionUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.LineWeight;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.views.OptionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class SizeOptionDialog extends ItemSelectDialog {

    private OptionsAdapter adapter;
    private List<DepthOption> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SizeOptionDialog dialog = this;
        // Lists the same sizes as the canvas size screen.
        List<DepthOption> sizes = McRibDeluxeManager.getInstance().convertSkuInfoToSizeItems(LineWeight.THIN);
        // A null or empty size list leaves items empty, giving an adapter with no rows and zero
        // columns.
        if (!CollectionUtils.isEmpty(sizes)) {
            items.addAll(sizes);
        }
        adapter = new OptionsAdapter(items, initialSelection);
        // Each tap overwrites the inherited selectedItem, so only the last tapped option is kept.
        adapter.setOnItemClickListener(item -> dialog.setSelectedItem(item));
    }

    private void setSelectedItem(DepthOption item) {
        selectedItem = item;
    }

    @Override
    public View getContentView() {
        // The description is hidden before the base class builds the view.
        setDescriptionVisibility(View.GONE);
        return super.getContentView();
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected int getColumns() {
        return items.size();
    }

    @Override
    protected String getTitle() {
        return getString(AppResources.DialogTextId.TXT_TITLE_SIZE_OPTION);
    }
}
