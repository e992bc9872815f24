/*
 * Prepares an ExoPlayer for a SKU's video behind a loading dialog and then opens
 * MDGiftPCAVideoActivity, with getPlayer() exposing the prepared player. prepareVideo shows the
 * dialog, builds the player with a small buffer, attaches a one-shot state listener and posts
 * prepare() to the player's looper. On READY or IDLE the listener closes the dialog and starts the
 * activity. An empty URL, or an exception during setup, starts the activity at once without the
 * extra. release() frees the player and clears all held references.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;

public class PcaVideoManager {

    /**
     * Lazily created shared instance; getInstance is the only way to obtain it because the
     * constructor is private.
     */
    private static PcaVideoManager instance;
    private String videoUrl;
    private ProgressDialog progressDialog;
    private Bitmap bitmap;
    private SimpleExoPlayer player;

    private PcaVideoManager() {
    }

    /**
     * The outer null check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static PcaVideoManager getInstance() {
        if (instance == null) {
            synchronized (PcaVideoManager.class) {
                if (instance == null)
                    instance = new PcaVideoManager();
            }
        }
        return instance;
    }

    /**
     * The context shows a ProgressDialog and starts the activity, so it needs to be an Activity
     * context.
     */
    public void prepareVideo(final Context context, final MyDealsProductFactory.Sku sku) {
        String videoUrl = sku.getFramePUrl();
        // With no video URL, no player is built and the activity opens without the show-dialog
        // extra; a player from an earlier call stays in the field.
        if(TextUtils.isEmpty(videoUrl)) {
            Intent intent=new Intent();
            intent.setClass(context, MDGiftPCAVideoActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
            return;
        }

        this.videoUrl = videoUrl;

        try {
            // show loading
            showLoadingDialog(context);
            // Buffers are 1000 ms minimum, 2000 ms maximum, 500 ms before playback starts and 0 ms
            // after a rebuffer. A target of -1 leaves the byte limit to the default, and time
            // thresholds take priority over size.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1000, 2000, 500, 0)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true).build();
            // Scaling fills the video surface and crops whatever overflows its aspect ratio.
            player = new SimpleExoPlayer.Builder(context).setLoadControl(loadControl).setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING).build();
            MediaItem mediaItem = MediaItem.fromUri(videoUrl);
            player.setMediaItem(mediaItem);

            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // IDLE is included because the player returns to idle on a playback error, so
                    // the dialog still closes and the activity still opens. BUFFERING and ENDED
                    // are ignored.
                    if (state == ExoPlayer.STATE_READY || state == ExoPlayer.STATE_IDLE) {
                        dismissLoadingDialog();
                        // Removing the listener makes it fire once, so a later READY after
                        // rebuffering does not start the activity a second time.
                        player.removeListener(this);
                        Intent intent = new Intent(context, MDGiftPCAVideoActivity.class);
                        // The extra is true only when the value is exactly "1"; null or any other
                        // string gives false.
                        intent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(sku.getShowCompleteMessage()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        context.startActivity(intent);
                    }
                }
            });

            // prepare() is posted to the player's application looper, where the listener also
            // fires.
            new Handler(player.getApplicationLooper()).post(new Runnable() {
                @Override
                public void run() {
                    player.prepare();
                }
            });

        } catch (Exception e) {
            // Any failure while building the player falls back to opening the activity without the
            // extra.
            Intent intent=new Intent();
            intent.setClass(context, MDGiftPCAVideoActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startActivity(intent);
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    private void showLoadingDialog(Context context) {
        // Reuses a dialog still held from an earlier call; dismissLoadingDialog drops it so the
        // next call builds a fresh one for the new context.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setTitle(context.getString(AppResources.DialogTextId.TXT_LOADING) + "...");
        progressDialog.setMessage(context.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG) + "...");
        progressDialog.show();
    }

    private void dismissLoadingDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show never reuses a dialog
        // tied to an old context.
        progressDialog = null;
    }

    /**
     * After this call getPlayer returns null until prepareVideo builds a new player.
     */
    public void release() {
        videoUrl = null;
        progressDialog = null;
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if(player != null) {
            player.release();
            player = null;
        }
    }
}
