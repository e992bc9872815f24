/*
 * Binds a Facebook album cell and loads its cover image. The title and count are filled in at
 * once. If the album already has a cover path, the image loads straight away. Otherwise an
 * asynchronous Graph API request looks up the cover URL, stores it on the album as path and
 * thumbPath, and then loads it. The holder may be rebound before a request or image load ends, so
 * each callback first checks that the cover view's tag is still the same album. One shared loading
 * listener drives the spinner and, once the image arrives, rewrites the title and count.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.zalrolix.fplib.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumViewHolder extends AlbumViewHolder {

    public FacebookAlbumViewHolder(View v, boolean multipleSelect) {
        super(v, multipleSelect);
    }

    @Override
    public void BinderCustomViewHolder(Object objectData) {
        final ProgressBar spinner = itemView.findViewById(ResourceIds.IdRes.loading);
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }

        // With null data only the spinner is hidden, and the other views keep their previous
        // content.
        if (objectData == null)
            return;
        final Album item = (Album)objectData;

        View view =  itemView.findViewById(ResourceIds.IdRes.text_layout);
        if (view != null) {
            TextView albumTitle = view.findViewById(ResourceIds.IdRes.albumTitle);
            TextView albumCount = itemView.findViewById(ResourceIds.IdRes.albumCount);
            // A count of zero or less clears the count text.
            if (albumCount != null) {
                albumCount.setText(item.count > 0 ? String.valueOf(item.count) : "");
            }
            // An empty name leaves the title untouched. Otherwise only the text after the last
            // slash is shown, so "Photos/Holiday" becomes "Holiday".
            if (albumTitle != null && !TextUtils.isEmpty(item.name)) {
                String name = item.name;
                if (name != null) {
                    if (name.lastIndexOf("/") != -1 && !TextUtils.isEmpty(item.name)) {
                        name = name.substring(name.lastIndexOf("/") + 1, name.length());
                    }
                }
                albumTitle.setText(name);
                albumTitle.setVisibility(View.VISIBLE);
            }
        }

        final ImageView vwImg = itemView.findViewById(ResourceIds.IdRes.albumCover);
        if (vwImg != null) {
            // The album is set as the cover's tag here and compared in each later callback, to
            // detect that the view was rebound to another album.
            vwImg.setTag(item);
            vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            vwImg.setVisibility(View.VISIBLE);
            final SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener()  {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    spinner.setVisibility(View.GONE);
                    // The cover's grandparent is treated as the cell root, so albumCover must stay
                    // two levels below the view that holds text_layout and albumCount. The text
                    // layout is made visible here as well.
                    View parentView = (View) view.getParent().getParent();
                    View textLayout = parentView.findViewById(ResourceIds.IdRes.text_layout);
                    textLayout.setVisibility(View.VISIBLE);
                    TextView albumTitle = textLayout.findViewById(ResourceIds.IdRes.albumTitle);
                    TextView albumCount = parentView.findViewById(ResourceIds.IdRes.albumCount);

                    final Album item = (Album) view.getTag();
                    // Title and count are rewritten only when the finished URI is the tagged
                    // album's current path. In that case the full, unshortened name is used, and
                    // the count is shown even when it is zero.
                    if (item != null && item.path != null && item.path.equals(imageUri)) {
                        albumTitle.setText(item.name);
                        albumCount.setText(String.valueOf(item.count));
                    }
                }
            };
            // A known path skips the network lookup.
            if (item.path != null && item.path.length() > 0) {
                loadImageByPath(options, item.path, vwImg, imageLoadingListener);
            }
            else {
                spinner.setVisibility(View.VISIBLE);
                vwImg.setImageBitmap(null);
                // An album is looked up when it has the _hasPhotos flag or any nonzero count,
                // including a negative one; otherwise the spinner ends invisible and no cover is
                // shown.
                if (item._hasPhotos || item.count != 0) {

                    // No request is sent unless Facebook has a current access token.
                    String accessToken = AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getToken() : null;
                    if (accessToken != null) {
                        // The album with id "me" uses the profile picture. With redirect=false the
                        // Graph API returns JSON carrying data.url instead of the image itself,
                        // and type=large asks for the large size.
                        if (item.id.equals("me")) {
                            Bundle params = new Bundle();
                            params.putString("fields", "url");
                            params.putString( "type", "large");
                            params.putString( "redirect", "false");
                            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/picture", new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    JSONObject obj = response.getJSONObject();
                                    if (obj == null) {
                                        item.path = "drawable://" + ResourceIds.Drawable.silhouette;
                                    } else {
                                        try {

                                            item.path = obj.getJSONObject("data").getString("url");
                                        } catch (JSONException e) {
                                            item.path = "drawable://" + ResourceIds.Drawable.silhouette;
                                            e.printStackTrace();
                                        }
                                    }

                                    item.thumbPath = item.path;

                                    // make sure the reuse view will not load the image again!

                                    if (item != null && vwImg.getTag().equals(item) && item.path != null && item.path.length()>0) {
                                        // The image loads only if the cover still shows this
                                        // album. The path stays stored on the album either way, so
                                        // that album's next bind loads it directly.
                                        loadImageByPath(options, item.path, vwImg, imageLoadingListener);
                                    }
                                    else {
                                        // The spinner is hidden only when the view still shows
                                        // this album and thumbPath is null.
                                        if (item == null || (item != null && vwImg.getTag().equals(item) && item.thumbPath == null)) {
                                            spinner.setVisibility(View.GONE);
                                        }
                                    }

                                }
                            });
                            request.setParameters(params);
                            request.executeAsync();
                        }
                        else {
                            Bundle params = new Bundle();
                            params.putString("fields", "picture");
                            // Other albums request the picture field of their cover photo id. path
                            // and thumbPath change only when that field is non-empty; otherwise
                            // they keep their previous values.
                            GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), item.coverPhotoID, new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    JSONObject obj = response.getJSONObject();
                                    if (obj != null) {
                                        if (!TextUtils.isEmpty(obj.optString("picture"))) {
                                            item.path = obj.optString("picture");
                                            item.thumbPath = item.path;
                                        }
                                    }
                                    // make sure the reuse view will not load the image again!
                                    if (item != null && vwImg.getTag().equals(item) && item.path != null && item.path.length()>0) {
                                        loadImageByPath(options, item.path, vwImg, imageLoadingListener);
                                    }
                                    else {
                                        if (item == null || (item != null && vwImg.getTag().equals(item) && item.thumbPath == null)) {
                                            spinner.setVisibility(View.GONE);
                                        }
                                    }

                                }
                            });
                            request.setParameters(params);
                            request.executeAsync();
                        }
                    }
                } else {
                    spinner.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
