/*
 * Binds a Drive folder cell. It hides the loading spinner and the count, shows the last path
 * segment of the album name as the title, and sets the cover to the folder drawable sized by the
 * holder's width and height fields.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fplib.ResourceIds;

public class DriveAlbumViewHolder extends AlbumViewHolder {
    public DriveAlbumViewHolder(View v, boolean multipleSelect) {
        super(v, multipleSelect);
    }

    @Override
    public void BinderCustomViewHolder(Object objectData) {
        ProgressBar progressBar = itemView.findViewById(ResourceIds.IdRes.loading);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // With null data the method stops once the spinner is hidden, and the other views keep
        // their previous content.
        if (objectData == null)
            return;
        Album item = (Album)objectData;

        View view =  itemView.findViewById(ResourceIds.IdRes.text_layout);
        if (view != null) {
            TextView albumTitle = view.findViewById(ResourceIds.IdRes.albumTitle);
            TextView albumCount = itemView.findViewById(ResourceIds.IdRes.albumCount);
            albumCount.setVisibility(View.GONE);
            if (albumCount != null) {
                albumCount.setVisibility(View.GONE);
            }
            if (albumTitle != null) {
                String name = item.name;
                if (name != null) {
                    // Only the text after the last slash is kept, so "Root/Trips/Beach" becomes
                    // "Beach"; a name without a slash, or a null name, is shown as is.
                    if (name.lastIndexOf("/") != -1) {
                        name = name.substring(name.lastIndexOf("/") + 1, name.length());
                    }
                }
                albumTitle.setText(name);
                albumTitle.setVisibility(View.VISIBLE);
            }
        }

        ImageView vwImg = itemView.findViewById(ResourceIds.IdRes.albumCover);
        if (vwImg != null) {
            vwImg.setTag(item);
            vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            // The cover is always the fixed folder drawable; no remote thumbnail is loaded for
            // these albums.
            vwImg.setImageResource(ResourceIds.Drawable.folder);
            vwImg.setVisibility(View.VISIBLE);
        }
    }
}
