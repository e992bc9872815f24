/*
 * Shows Facebook albums as grid cells with a cover image, a title and a photo count. getView
 * inflates or reuses a cell and tags the cover ImageView with its album. If the album's cover path
 * is already known it is shown at once; otherwise the cover URL is first looked up through the
 * Graph API on a background task. displayImage hands the path to the inherited image loader, whose
 * listener toggles the spinner and fills the labels when loading ends. Both the task and the
 * listener check the ImageView's tag, so a recycled cell never gets another album's image or
 * labels.
 */
package com.zalrolix.fplib.workflow.selectphoto.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.facebook.AccessToken;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.ResourceIds.Drawable;
import com.zalrolix.fplib.ResourceIds.IdRes;
import com.zalrolix.fplib.ResourceIds.Layout;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAbsListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no state of its own; cell width and height, display options and loadImageByPath are
 * inherited from AlbumAdapter.
 */
public class FacebookAlbumAdapter extends AlbumAdapter {

    public FacebookAlbumAdapter(Context context) {
        super(context, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Album album = getItem(position);

        // Only new cells are inflated and sized; a recycled convertView keeps its layout params,
        // while the cover is resized on every call.
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(Layout.fplib_layout_album_cell, parent, false);
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
        }
        final ProgressBar spinner = (ProgressBar)convertView.findViewById(IdRes.loading);
        ImageView album_cover = (ImageView) convertView.findViewById(IdRes.albumCover);
        album_cover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The tag records which album owns this cell right now; the background task and the loader
        // listener compare against it before touching the view.
        album_cover.setTag(album);

        // A null or empty path means the cover URL is still unknown, so the cell is blanked under
        // a spinner and the URL is resolved off the main thread; the result is written back into
        // the album, so later getView calls for it go straight to displayImage.
        if (album.path == null || album.path.length() <= 0) {
            spinner.setVisibility(View.VISIBLE);
            convertView.findViewById(IdRes.text_layout).setVisibility(View.INVISIBLE);
            album_cover.setImageBitmap(null);

            new AsyncTask<Object, Void, Album>() {
                @Override
                protected Album doInBackground(Object... params) {
                    Album album = (Album) params[0];
                    try {
                        // Any exception here, including one from a missing current token, is
                        // caught below and the album is returned with its path unchanged, which
                        // onPostExecute then skips as empty.
                        String ShareAccessToken = AccessToken.getCurrentAccessToken().getToken();
                        if (ShareAccessToken != null) {
                            // The id "me" stands for the profile-picture album: redirect=false
                            // makes the endpoint answer with JSON whose data.url holds the image,
                            // and a failed request or parse falls back to the bundled silhouette
                            // drawable URI.
                            if (album.id.equals("me")) {
                                String url = "https://graph.facebook.com/me/picture?type=large&redirect=false&access_token=" + ShareAccessToken;
                                JSONObject obj = HttpUtils.get(url);
                                if (null != obj) {
                                    try {
                                        album.path = obj.getJSONObject("data").getString("url");
                                    } catch (JSONException e) {
                                        album.path = "drawable://" + Drawable.silhouette;
                                        e.printStackTrace();
                                    }
                                } else {
                                    album.path = "drawable://" + Drawable.silhouette;
                                }
                            } else {
                                // Other albums read the cover photo's picture field; a parse
                                // failure leaves path as it was, and a null response returns null
                                // so onPostExecute does nothing.
                                String url = "https://graph.facebook.com/" + album.coverPhotoID + "?fields=picture&access_token=" + ShareAccessToken;
                                JSONObject obj = HttpUtils.get(url);
                                if (null != obj) {
                                    try {
                                        album.path = obj.getString("picture");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    return null;
                                }
                            }
                            album.thumbPath = album.path;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return album;
                }

                @Override
                protected void onPostExecute(Album album) {
                    super.onPostExecute(album);
                    // A null album, from a cover lookup with no response, leaves the cell blank
                    // with its spinner showing.
                    if (null != album) {
                        // the view may have been reused for another album meanwhile
                        if (album_cover.getTag().equals(album)) {
                            if (album.path != null && album.path.length() > 0) {
                                displayImage(album, album_cover, spinner);
                            }
                        }
                    }
                }
            }.execute(album);
        } else {
            // Path already resolved, for example by an earlier task for this album, so the image
            // loads directly.
            displayImage(album, album_cover, spinner);
        }
        return convertView;
    }

    private void displayImage(Album album, final ImageView album_cover, final ProgressBar spinner) {
        SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Each load starts from the placeholder with the labels hidden, so text from the
                // cell's previous album is not seen while loading.
                spinner.setVisibility(View.VISIBLE);
                ((ImageView) view).setImageResource(Drawable.ic_empty);
                ((View) view.getParent()).findViewById(IdRes.text_layout).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                spinner.setVisibility(View.GONE);
                // A failed load still runs the completion path with no bitmap, so the title and
                // count appear even without a cover.
                onLoadingComplete(imageUri, view, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);

                View parent_view = (View) view.getParent();
                View text_layout = parent_view.findViewById(IdRes.text_layout);
                text_layout.setVisibility(View.VISIBLE);
                TextView title = (TextView) text_layout.findViewById(IdRes.albumTitle);
                TextView count = (TextView) parent_view.findViewById(IdRes.albumCount);
                // The album is read back from the tag rather than taken from displayImage's
                // argument, so a reused cell gets labels only if its current album's path equals
                // the URI that just finished.
                Album album = (Album)view.getTag();

                try {
                    if (null != album && album.path.equals(imageUri)) {
                        Logger.i("Facebook", "album: " + album.name);
                        title.setText(album.name);
                        // The profile album shows an empty count.
                        if (album.id.equals("me")) {
                            count.setText("");
                        } else {
                            count.setText(String.valueOf(album.count));
                        }
                    }
                } catch (NullPointerException e) {
                }
            }
        };
        loadImageByPath(options, album.path, album_cover, imageLoadingListener);
    }
}
