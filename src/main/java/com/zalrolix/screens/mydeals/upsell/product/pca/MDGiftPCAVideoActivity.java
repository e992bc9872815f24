/*
 * A bare SurfaceView is the whole layout and is handed to the shared player; when no player is
 * ready, the screen moves on at once. A listener waits for STATE_ENDED to call goNext. onDestroy
 * releases the manager's player whichever way the screen was left.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;

/**
 * Gift PCA shown as a video: plays, full screen, the player PcaVideoManager prepared, and moves on
 * once the video has ended. Back is ignored, as on the other PCA screens; the player is released
 * when the screen closes.
 */
public class MDGiftPCAVideoActivity extends MDBasePCUActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity's setup already sees GIFT.
        productType = ProductType.GIFT;
        super.onCreate(savedInstanceState);

        SurfaceView videoView = new SurfaceView(this);
        setContentView(videoView);

        final SimpleExoPlayer player = PcaVideoManager.getInstance().getPlayer();
        if (player == null) {
            goNext(true);
            return;
        }
        player.setVideoSurfaceView(videoView);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // Removing the listener first keeps a later ENDED event from calling goNext a
                    // second time.
                    player.removeListener(this);
                    goNext(true);
                }
            }
        });
        player.setPlayWhenReady(true);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PcaVideoManager.getInstance().release();
    }
}
