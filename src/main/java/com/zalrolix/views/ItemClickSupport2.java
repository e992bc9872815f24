/*
 * Keeps one helper per RecyclerView, stored in the view's tag, and gives each child a shared click
 * listener and long-click listener as the child attaches to the window. A click is turned into the
 * holder's adapter position and passed to the registered listener. Clicks and long clicks share
 * lastClickTime, so a long click within one second of the last recorded click is dropped. The
 * long-click listener is attached only while activity is non-null, and it is posted through
 * runOnUiThread.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.resources.AppResources;

/**
 * Attaches item click and long-click listeners to the children of a RecyclerView.
 */
public class ItemClickSupport2 {
    private final RecyclerView recyclerView;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    /**
     * -1 means nothing is recorded yet; both clicks and forwarded long clicks write it.
     */
    private long lastClickTime = -1;

    /**
     * Private so that addTo's tag lookup is the only way in, which keeps a second helper and
     * duplicate attach listeners off the same view.
     */
    private ItemClickSupport2(RecyclerView recyclerView) {

        this.recyclerView = recyclerView;
        this.recyclerView.setTag(AppResources.Id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    public static ItemClickSupport2 addTo(RecyclerView view) {

        ItemClickSupport2 support = (ItemClickSupport2) view.getTag(AppResources.Id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport2(view);
        }
        return support;
    }

    /**
     * Children get listeners only when they attach, so set this before items are laid out;
     * children attached earlier keep whatever listener they already had.
     */
    public ItemClickSupport2 setOnItemClickListener(ItemClickListener listener) {

        this.itemClickListener = listener;
        return this;
    }

    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {

        @Override
        public void onChildViewAttachedToWindow(final View view) {

            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }

            if (itemLongClickListener != null) {

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            view.setOnLongClickListener(longClickListener);
                        }
                    });
                }
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

            // Only the long-click listener is removed on detach, and the click listener stays on
            // the recycled view.
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(null);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {

                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition may return RecyclerView.NO_POSITION while the adapter has
                // pending updates.
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), view);
                lastClickTime = System.currentTimeMillis();
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {

            if (itemLongClickListener != null) {

                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder != null) {
                    // The first long click with no earlier click only records the time and is not
                    // forwarded. E.g. a click at 5000 ms, then long clicks at 5600 ms (600 ms,
                    // dropped) and at 6200 ms (1200 ms, forwarded and recorded).
                    if (lastClickTime == -1) {
                        lastClickTime = System.currentTimeMillis();
                        return false;
                    }

                    long curTime = System.currentTimeMillis();
                    if ((curTime - lastClickTime) < 1000) {
                        // ignore a long click that follows the last click too quickly
                        return false;
                    } else {
                        lastClickTime = curTime;
                    }
                    return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), view);
                }
            }
            return false;
        }
    };

    Handler handler = new Handler();

    public interface ItemClickListener {

        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface ItemLongClickListener {

        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private Activity activity;

}
