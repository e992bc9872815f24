/*
 * Lays out shape thumbnails in up to three horizontal RecyclerView rows by splitting the list
 * given to setShapeList. Universal Image Loader draws each thumbnail, using its selected image
 * when its name equals currentShape. setShapeList picks columnCount from the item count, and every
 * row adapter reads it to size items from the screen width. setCurrentShape rebinds the visible
 * rows so the selected image moves with it.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.wrenda.commonlibrary.tools.LegacyUtils;

import java.util.List;

public class MDShapeStyleMenuSubView extends FrameLayout {
    private RecyclerView firstRow;
    private RecyclerView secondRow;
    private RecyclerView thirdRow;
    private MDShapeMenuTabView.ShapeChangeListener shapeListener;
    private int columnCount;
    private String currentShape;
    private DisplayImageOptions displayOptions;

    public void setOnShapeChangeListener(MDShapeMenuTabView.ShapeChangeListener listener) {
        shapeListener = listener;
    }

    /**
     * The first row is always rebound; the second and third rows only when visible.
     */
    public void setCurrentShape(String shape) {
        currentShape = shape;
        firstRow.getAdapter().notifyDataSetChanged();
        if (secondRow.getVisibility() == View.VISIBLE)
            secondRow.getAdapter().notifyDataSetChanged();
        if (thirdRow.getVisibility() == View.VISIBLE)
            thirdRow.getAdapter().notifyDataSetChanged();
    }

    /**
     * A null list leaves the rows as they were.
     */
    public void setShapeList(List<ShapeItem> shapes) {
        if (shapes == null)
            return;

        int itemCount = shapes.size();
        // More than 12 items use 5 columns, 10 to 12 use 4, and 9 or fewer use 3.
        if (itemCount > 12) {
            columnCount = 5;
        } else if (itemCount > 9) {
            columnCount = 4;
        } else
            columnCount = 3;

        // Since every column count holds its items in three rows, this branch only runs above 15
        // items, and it splits them into three nearly equal rows. Example: 20 items give mod = 7,
        // so the rows hold 0–7, 7–14 and 14–20.
        if (itemCount > columnCount * 3) {
            // Split into 3 rows
            secondRow.setVisibility(VISIBLE);
            thirdRow.setVisibility(VISIBLE);
            // Rounds up, so the first two rows take any remainder and the third row may be
            // shorter.
            int mod = itemCount / 3 + (itemCount % 3 > 0 ? 1 : 0);
            ((ShapeAdapter) firstRow.getAdapter()).setData(shapes.subList(0, mod));
            ((ShapeAdapter) secondRow.getAdapter()).setData(shapes.subList(mod, mod * 2));
            ((ShapeAdapter) thirdRow.getAdapter()).setData(shapes.subList(mod * 2, itemCount));

        } else {
            // Rounded-up row count. Example: 11 items with 4 columns give 3 rows: 0–4, 4–8 and
            // 8–11.
            int rows = itemCount / columnCount + (itemCount % columnCount > 0 ? 1 : 0);
            secondRow.setVisibility(rows > 1 ? View.VISIBLE : View.GONE);
            thirdRow.setVisibility(rows > 2 ? View.VISIBLE : View.GONE);

            // Fewer items than columns puts them all in the first row.
            int endIndex = itemCount >= columnCount ? columnCount : itemCount;
            ((ShapeAdapter) firstRow.getAdapter()).setData(shapes.subList(0, endIndex));
            if (itemCount - endIndex > 0) {
                endIndex += columnCount;
                endIndex = Math.min(endIndex, itemCount);
                ((ShapeAdapter) secondRow.getAdapter()).setData(shapes.subList(columnCount, endIndex));

                // Rows left hidden are not given new data and keep their previous lists.
                if (itemCount - endIndex > 0) {
                    endIndex += columnCount;
                    endIndex = Math.min(endIndex, itemCount);
                    ((ShapeAdapter) thirdRow.getAdapter()).setData(shapes.subList(2 * columnCount, endIndex));
                }
            }
        }
    }

    protected MDShapeStyleMenuSubView() {
        super(null);
    }

    private class ShapeAdapter extends RecyclerView.Adapter<ShapeViewHolder> {
        private List<ShapeItem> shapes;
        private Context context;
        private int itemWidth;
        /**
         * Lets the static-looking code below reach the outer view's columnCount, currentShape and
         * displayOptions.
         */
        MDShapeStyleMenuSubView owner = MDShapeStyleMenuSubView.this;

        public void setData(List<ShapeItem> shapes) {
            this.shapes = shapes;

            // Calculate width of the image view
            itemWidth = (LegacyUtils.getScreenWidth() - LegacyUtils.dipToPixels(24) * (owner.columnCount + 1)) / owner.columnCount;

            notifyDataSetChanged();
        }

        @Override
        public ShapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // 12dp on each side makes 24dp between neighbors, matching the gaps counted in
            // itemWidth.
            layoutParams.leftMargin = layoutParams.rightMargin = LegacyUtils.dipToPixels(12);
            imageView.setLayoutParams(layoutParams);
            ShapeViewHolder vh = new ShapeViewHolder(imageView);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ShapeViewHolder holder, int position) {
            ShapeItem shapeItem = shapes.get(position);
            // A null or empty currentShape makes every item use its normal imageUrl.
            if (!TextUtils.isEmpty(owner.currentShape) && owner.currentShape.equals(shapeItem.name)) {
                ImageLoader.getInstance().displayImage(shapeItem.selectedImageUrl, holder.imageView, owner.displayOptions);
            } else
                ImageLoader.getInstance().displayImage(shapeItem.imageUrl, holder.imageView, owner.displayOptions);
        }

        @Override
        public int getItemCount() {
            // Zero until setData has run.
            return shapes != null ? shapes.size() : 0;
        }
    }

    private static class ShapeViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ShapeViewHolder(ImageView itemView) {
            super(itemView);
            imageView = itemView;
        }
    }
}
