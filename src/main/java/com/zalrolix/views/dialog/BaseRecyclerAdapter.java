/*
 * A generic base for adapters: subclasses create the holders, and this class looks up the item at
 * each position and hands both to the holder's bindView. The context given to the constructor is
 * used for every inflate, and the list reference is kept as given, so changes to it show once the
 * subclass notifies the adapter.
 */
package com.zalrolix.views.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list of items; each row's holder binds its item by position.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseRecyclerAdapter.BaseViewHolder<T>> extends RecyclerView.Adapter<VH> {
    protected Context context;
    protected List<T> list;

    public BaseRecyclerAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    protected View inflate(int layoutId, ViewGroup parent) {
        // Does not attach by default, because RecyclerView adds the row to its parent itself.
        return inflate(layoutId, parent, false);
    }

    protected View inflate(int layoutId, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bindView(position, list.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindView(int position, T item);
    }
}
