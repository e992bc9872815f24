/*
 * Binds a date header row in the photo grid. It shows the item's id as the title and, in
 * multi-select mode outside recent mode, a circle checkbox showing whether every photo under that
 * date is selected. Both the mode and the selection state come from the owning
 * SelectPhotoMainFragment on each bind, so rebinding after a selection change refreshes the icon.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

public class DateTitleViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
    final private static String TAG = DateTitleViewHolder.class.getSimpleName();

    int width, height;
    SelectPhotoMainFragment parentActivity;

    public DateTitleViewHolder(View view, boolean supportSelect, SelectPhotoMainFragment parentActivity) {
        super(view);
        this.parentActivity = parentActivity;
    }

    public void setupImageSize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public void BinderCustomViewHolder(Object objectData) {
        try {
            Photo photoData = (Photo) objectData;
            TextView titleTextView = itemView.findViewById(ResourceIds.IdRes.date_title);
            // A null photo or an empty id leaves the title text the recycled view already holds.
            if (photoData != null && !TextUtils.isEmpty(photoData.id)) {
                titleTextView.setText(photoData.id);
            }

            ImageView status = itemView.findViewById(ResourceIds.IdRes.date_select_status);

            // In single-select or recent mode the checkbox is hidden and the title's left padding
            // becomes 4 pixels, with the other sides kept.
            if (parentActivity.isSingleSelectMode() || parentActivity.isRecentMode()) {
                status.setVisibility(View.GONE);
                titleTextView.setPadding(4, titleTextView.getPaddingTop(), titleTextView.getPaddingRight(), titleTextView.getPaddingBottom());
            } else {
                if (!TextUtils.isEmpty(photoData.dateTitle)) {
                    // Unless every photo with this date title is selected, the white circle is
                    // shown tinted gray and setBackgroundResource(0) clears any background;
                    // otherwise the marked blue checkbox is shown.
                    if (!parentActivity.isAllSameDateTileSelected(photoData.dateTitle)) {
                        status.setBackgroundResource(0);
                        status.setImageResource(ResourceIds.Drawable.ic_checkbox_circle_white);

                        Context context = LibManager.getInstance().getContext();
                        // The tint applies to the wrapped drawable, so the wrapper must be set
                        // back on the view for the gray to show.
                        Drawable d = tintDrawable(status.getDrawable(), context.getResources().getColorStateList(ResourceIds.ColorRes.clrGray));
                        status.setImageDrawable(d);
                    } else {
                        status.setImageResource(ResourceIds.Drawable.ic_checkbox_marked_blue);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while binding, including a wrong data type, is logged and leaves the row
            // partly bound instead of throwing out of the adapter.
            Logger.error(TAG, ex.toString());
        }
    }

    /**
     * Wraps the drawable with DrawableCompat so setTintList goes through the compat layer, and
     * returns the wrapper, which callers must use in place of the original.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrappedDrawable, colors);
        return wrappedDrawable;
    }
}
