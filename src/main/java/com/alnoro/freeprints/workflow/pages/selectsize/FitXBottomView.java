/*
 * Fits a tutorial background bitmap into the view with an explicit matrix. The scale is chosen so
 * the image fits both the view width and the height left after the toolbar, the status bar and a
 * 50 dp bottom strip. The image is then centered horizontally and shifted vertically so its title
 * area sits just below the toolbar. Sizes come from pad, tall-phone or default resource variants,
 * and the matrix is rebuilt whenever a bitmap is set or the view's size changes.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrendait.R;

public class FitXBottomView extends AppCompatImageView {
    private int storedValue = -1;

    public FitXBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FitXBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitXBottomView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // This can run before layout, while getWidth and getHeight are still 0; onSizeChanged
        // recomputes the matrix once the real size is known.
        resetMatrix();
    }

    private void resetMatrix() {
        int width = getWidth();
        int height = getHeight();
        BitmapDrawable drawable = (BitmapDrawable)this.getDrawable();
        Bitmap bmp = drawable.getBitmap();

        boolean shouldDoCustom;
        boolean useQBig;
        // Device type picks one of three resource sets, checking pad 3x4 first, then phone 1x2,
        // then the defaults; the same choice is repeated for width, content height and title
        // margin.
        if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PAD_3x4) {
            shouldDoCustom = true;
        } else {
            shouldDoCustom = false;
        }
        if(CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.ScreenType.PHONE_1x2) {
            useQBig = true;
        } else {
            useQBig = false;
        }

        int animationsWidth = R.dimen.tutorial_bg_width;
        if (shouldDoCustom) {
            animationsWidth = R.dimen.tutorial_bg_width_pad;
        } else if(useQBig) {
            animationsWidth = R.dimen.tutorial_bg_width_s8;
        }
        float widthPts = getResources().getDimension(animationsWidth);
        float heightPts;

        if(bmp!=null) {
            int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            int bottomHeight = AppUtils.dipToPixels(50);
            int statusHeight = CommonUtils.getStatusHeight(this.getContext());
            // widthScale turns bitmap pixels into on-screen tutorial pixels; dividing the content
            // height by it gives that height in bitmap pixels.
            float widthScale = widthPts/(float)bmp.getWidth();

            int animationsContentHeight = R.dimen.tutorial_content_height;
            if (shouldDoCustom) {
                animationsContentHeight = R.dimen.tutorial_content_height_pad;
            } else if(useQBig) {
                animationsContentHeight = R.dimen.tutorial_content_height_s8;
            }
            heightPts = getResources().getDimension(animationsContentHeight);
            heightPts = heightPts/widthScale;

            // Example: a 1080x2000 view, a 720-wide bitmap, widthScale 0.5 and content height 500
            // give heightPts 1000; with toolbar 150, bottom 150 and status 75, the scale is
            // min(1.5, 1625/1000) = 1.5.
            float suitableScale = Math.min((float)width/(float)bmp.getWidth(), (float)(height-actionBarHeight-bottomHeight-statusHeight)/heightPts);

            int bgHeight = bmp.getHeight();
            int animationsTitleTopMarginResId = R.dimen.tutorial_title_top_margin;
            if (shouldDoCustom) {
                animationsTitleTopMarginResId = R.dimen.tutorial_title_top_margin_pad;
            } else if(useQBig) {
                animationsTitleTopMarginResId = R.dimen.tutorial_title_top_margin_s8;
            }

            float animationsTitleTopMarginPixels = getResources().getDimensionPixelSize(animationsTitleTopMarginResId);


            // The title margin is taken back into bitmap pixels and then scaled onto the view;
            // with a margin of 40 and the numbers above, 40 / 0.5 * 1.5 = 120.
            float animationsTitleTopMarginOriginal = animationsTitleTopMarginPixels*suitableScale /widthScale;

            // Continuing the example, scrollY = -(120 - 225) = 105 and spaceX = (1080 - 720 * 1.5)
            // / 2 = 0, which puts the title right under the status bar and toolbar.
            float scrollY = -(animationsTitleTopMarginOriginal - (actionBarHeight+statusHeight));
            float spaceX = (width - ((float)bmp.getWidth()*suitableScale))/2.0f;

            Matrix g_matrix;
            g_matrix = new Matrix();
            g_matrix.postScale(suitableScale, suitableScale);
            Logger.d("FitXBottomView", "resetMatrix: scroll Y = "+scrollY);
            g_matrix.postTranslate(spaceX, scrollY);

            // MATRIX scale type makes ImageView use this matrix instead of its own fitting.
            this.setScaleType(ScaleType.MATRIX);
            this.setImageMatrix(g_matrix);
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // Only a real size change with a bitmap drawable triggers a rebuild, since resetMatrix
        // casts the drawable to BitmapDrawable.
        if(oldWidth!=newWidth || oldHeight!=newHeight) {
            if(getDrawable()==null) {
                return;
            }

            if(getDrawable() instanceof BitmapDrawable) {
                resetMatrix();
            }
        }
    }
}
