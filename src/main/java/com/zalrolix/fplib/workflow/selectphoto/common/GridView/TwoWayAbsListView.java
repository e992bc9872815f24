/*
 * Adapts a ListAdapter to the RecyclerView this class extends. An inner RecyclerView.Adapter gives
 * each holder one FrameLayout cell, and on bind it asks the ListAdapter's getView for the item
 * view, passing the cell's current child as convertView so that view can be reused. Changes in the
 * ListAdapter's data reach the RecyclerView through a DataSetObserver, which calls
 * notifyDataSetChanged on the inner adapter. Cell size comes from cellWidth and cellHeight, which
 * subclasses may override. A tap on a cell goes to performItemClick with the holder's position at
 * the moment of the tap.
 */
package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A two-way list fed by a ListAdapter: each item is the view the adapter's getView returns, shown
 * in a recycled cell, and a tap on a cell is an item click.
 */
public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

    /**
     * Size of an item view in the list.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * The caller's adapter, null until setAdapter is called. While it is null, getItemCount gives
     * 0, so no bind ever reads it.
     */
    private ListAdapter mListAdapter;

    /**
     * Registered only on the current ListAdapter. Both callbacks rebind every cell, so an
     * invalidated adapter is handled like a changed one. It reads mCellAdapter only when called,
     * which is after construction, so declaring it above that field is fine.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mCellAdapter.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mCellAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Built during field initialisation, before the constructor body runs, so it already exists
     * when the constructor hands it to RecyclerView.setAdapter.
     */
    private final RecyclerView.Adapter<CellHolder> mCellAdapter = new RecyclerView.Adapter<CellHolder>() {
        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder owns one empty FrameLayout. The wrap_content size set here is only a
            // start, because every bind writes the real width and height.
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CellHolder(cell);
        }

        @Override
        public void onBindViewHolder(final CellHolder holder, int position) {
            // The cell keeps at most one child, the item view from the last bind, and that child
            // becomes getView's convertView.
            View old = holder.cell.getChildCount() > 0 ? holder.cell.getChildAt(0) : null;
            View item = mListAdapter.getView(position, old, holder.cell);
            // The cell is rebuilt only when getView returns a view other than the one it was
            // given. Example: on the first bind of a holder, old is null and getView inflates a
            // view, which is added here. A later bind where getView returns old skips the removal,
            // and the view stays attached.
            if (item != old) {
                holder.cell.removeAllViews();
                ViewGroup.LayoutParams lp = item.getLayoutParams();
                // Only width and height are copied into the new FrameLayout params, so margins or
                // gravity on the item's own params are not carried over. After addView the item
                // holds these params, so cellWidth and cellHeight below always find params to
                // read.
                holder.cell.addView(item, lp == null ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : new FrameLayout.LayoutParams(lp.width, lp.height));
            }
            // Written on every bind because a recycled cell may last have held an item of another
            // size. getView must return a view, since a null would fail here or at addView.
            holder.cell.getLayoutParams().width = cellWidth(item);
            holder.cell.getLayoutParams().height = cellHeight(item);
            // A new listener is set on every bind. It reads the position when the tap happens,
            // because inserts and removals shift positions after the bind.
            holder.cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    // NO_POSITION comes back when the holder is being removed, or when the data
                    // changed and no layout has run yet; the tap is then dropped.
                    if (pos != NO_POSITION) {
                        // Passes the item view rather than the cell, together with the
                        // ListAdapter's id for that position.
                        performItemClick(holder.cell.getChildAt(0), pos, mListAdapter.getItemId(pos));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mListAdapter == null ? 0 : mListAdapter.getCount();
        }
    };

    /**
     * Keeps the cell typed as FrameLayout so bind can read and replace its single child without a
     * cast.
     */
    static class CellHolder extends RecyclerView.ViewHolder {
        final FrameLayout cell;

        CellHolder(FrameLayout cell) {
            super(cell);
            this.cell = cell;
        }
    }

    public TwoWayAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installs the cell adapter once. Later setAdapter(ListAdapter) calls change only the
        // adapter it reads from, never the RecyclerView's own adapter.
        super.setAdapter(mCellAdapter);
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter first stops its later changes from rebinding this
        // list. Setting the same adapter again unregisters it and then registers it once more, so
        // it is never registered twice.
        if (mListAdapter != null) {
            mListAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mListAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        // Rebinds every cell against the new adapter. With null, getItemCount drops to 0 and the
        // list empties.
        mCellAdapter.notifyDataSetChanged();
    }

    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Width of the cell holding item; the item's own width unless a subclass fixes it.
     */
    protected int cellWidth(View item) {
        // Example: an item with no params gets WRAP_CONTENT FrameLayout params at addView, so this
        // returns WRAP_CONTENT. An item whose params were 200 by 300 gets a copy of them, so this
        // returns 200. The null branch only serves callers that pass a view with no params.
        ViewGroup.LayoutParams lp = item.getLayoutParams();
        return lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width;
    }

    /**
     * Follows the same rule as cellWidth, applied to height. TwoWayGridView overrides both to
     * force a fixed size.
     */
    protected int cellHeight(View item) {
        ViewGroup.LayoutParams lp = item.getLayoutParams();
        return lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
    }
}
