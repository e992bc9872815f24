/*
 * Shows a pattern choice as a round button whose background is the pattern's icon cut to a circle
 * and framed by white and gray rings, with an extra white ring when selected. Construction and
 * every setSelected call run setBtnStatus. That method prepares the lower layers at once and hands
 * a listener to loadIcon. The background is replaced only when the listener's onLoadingComplete
 * receives a bitmap. loadIcon calls the listener directly on a memory-cache hit and otherwise
 * leaves it to the image loader, so the swap may happen during the call or later. Clicks go to the
 * inherited clickListener with this button.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrendait.R;

import java.util.List;

public class WDCirclePatternButton extends WDCircleButton {
  /**
   * Supplies the icon URI and the name, and is the fill returned by getWDBackground. setBtnStatus
   * reads its icon, so it must be assigned before initButton runs.
   */
  private PatternMenuItem pattern;
  private DisplayImageOptions imageOptions;
  public WDCirclePatternButton(Context context, PatternMenuItem pattern) {
    super(context);
    // Loader settings for the icon: cached in memory and on disk, decoded as RGB_565 with
    // power-of-two downsampling and EXIF orientation applied, with placeholder drawables for an
    // empty URI or a failed load.
    imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).build();
    this.pattern = pattern;
    initButton();

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(clickListener != null){
          clickListener.onClick(WDCirclePatternButton.this);
        }
      }
    });
  }
  @Override
  public BackgroundFill getWDBackground() {
    return pattern;
  }
  private void initButton() {
    setBtnStatus();
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
    setBtnStatus();
  }

  public String getPatternName() {
    if (pattern != null) {
      return pattern.getName();
    }
    return null;
  }

  public void setBtnStatus() {
    // Rounded up to even so that outerMarginHalf is exact; a 7-pixel result becomes 8 with a half
    // of 4. Because it is reassigned here, it is copied to finalOuterMargin so the listener below
    // can capture it.
    int outerMargin  = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
    if (outerMargin % 2 != 0) {
      outerMargin += 1;
    }
    final int outerMarginHalf = outerMargin / 2;

    int outMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 11);
    if (outMargin % 2 != 0) {
      outMargin += 1;
    }
    outMargin /= 2;

    final int finalOuterMargin = outerMargin;
    // Each call creates a new array, and only the listener fills it. A late callback from an
    // earlier call therefore fills its own array, not this one.
    final Drawable[] layers = new Drawable[5];
    ShapeDrawable baseColor = new ShapeDrawable(new ArcShape(0, 360));
    baseColor.setPadding(outMargin, outMargin, outMargin, outMargin);
    baseColor.getPaint().setColor(0x00000000);
    baseColor.getPaint().setStyle(Paint.Style.FILL);

    ShapeDrawable wrapRing = new ShapeDrawable(new ArcShape(0, 360));
    wrapRing.setPadding(outMargin, outMargin, outMargin, outMargin);

    if(selected){
      wrapRing.getPaint().setColor(0xffffffff);
    }
    else{
      wrapRing.getPaint().setColor(0x00000000);
    }

    wrapRing.getPaint().setStyle(Paint.Style.STROKE);
    wrapRing.getPaint().setStrokeWidth(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));

    // Failure and cancellation only log, so the button keeps whatever background it already had.
    final ImageLoadingListener l = new ImageLoadingListener () {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
        Logger.debug("WDCirclePatternButton","onLoadingStarted: ");
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Logger.debug("WDCirclePatternButton","onLoadingFailed: ");
      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        Logger.debug("WDCirclePatternButton","onLoadingComplete: s = " + s + "  view = " + view +" bitmap = "+ bitmap);
        // The bitmap is masked to a circle before wrapping, so the corners of a square icon do not
        // show outside the rings.
        BitmapDrawable circleBitmap = new BitmapDrawable(getResources(), getCroppedBitmap(bitmap));

        ShapeDrawable whiteEdge = new ShapeDrawable(new ArcShape(0, 360));
        whiteEdge.setPadding(outerMarginHalf, outerMarginHalf, outerMarginHalf, outerMarginHalf);
        whiteEdge.getPaint().setColor(0xffffffff);
        whiteEdge.getPaint().setStyle(Paint.Style.STROKE);
        whiteEdge.getPaint().setStrokeWidth(finalOuterMargin);

        ShapeDrawable grayEdge = new ShapeDrawable(new ArcShape(0, 360));
        grayEdge.setPadding(outerMarginHalf, outerMarginHalf, outerMarginHalf, outerMarginHalf);
        grayEdge.getPaint().setColor(Color.parseColor("#ffa7a7a7"));
        grayEdge.getPaint().setStyle(Paint.Style.STROKE);
        grayEdge.getPaint().setStrokeWidth(1);

        layers[0] = baseColor;
        layers[1] = wrapRing;
        layers[2] = circleBitmap;
        layers[3] = whiteEdge;
        layers[4] = grayEdge;

        // Layers are drawn bottom to top. With LayerDrawable's default nested padding, the
        // transparent base and the selection ring inset the icon, and the white edge's padding
        // insets the one-pixel gray line.
        final LayerDrawable layerDrawable = new LayerDrawable(layers);
        setBackground(layerDrawable);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        Logger.debug("WDCirclePatternButton","onLoadingCancelled: ");
      }
    };
    // Passes no ImageView, so loadIcon uses FIT_INSIDE scaling with a NonViewAware target.
    loadIcon(pattern.getIcon(), null , l);
  }

  // Uses a bitmap from the memory cache when there is one, otherwise loads the image.
  private void loadIcon(String imageURI, ImageView imageView, ImageLoadingListener l){
    // Cancels and clears a view only when one is given; the single call in this class passes null.
    if (imageView != null) {
      ImageLoader.getInstance().cancelDisplayTask(imageView);
      imageView.clearAnimation();
      imageView.setImageDrawable(null);
    }

    ViewScaleType viewScaleType = imageView==null?ViewScaleType.FIT_INSIDE:ViewScaleType.fromImageView(imageView);
    NonViewAware imageAware = new NonViewAware(new ImageSize(512, 512), viewScaleType);
    // The key combines the URI with a target size derived from 512x512, the same size given to
    // displayImage, so a bitmap this method loaded before can be found here.
    String memoryCacheKey = MemoryCacheUtils.generateKey(imageURI, ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(512, 512)));
    List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
    if(bitmaps.size() > 0){
      Bitmap b = bitmaps.get(0);
      // A cache hit calls onLoadingComplete synchronously with a null view and skips the loader. A
      // list holding only null falls through to a normal load.
      if(null != b) {
        if (null != l) {
          l.onLoadingComplete(imageURI, imageView, b);
        }
        return;
      }
    }
    ImageLoader.getInstance().displayImage(imageURI, imageAware, imageOptions, l);
  }

  /**
   * Allocates an ARGB_8888 bitmap so that the area outside the circle can be transparent, even
   * though icons are decoded as RGB_565. An opaque circle of radius width/2 is drawn at the
   * center, and SRC_IN then keeps the source pixels only where that circle has alpha. The gray
   * color matters only for its full alpha. For a 100x100 icon, the circle is centered at (50,50)
   * with radius 50, so exactly the four corners become transparent.
   */
  public Bitmap getCroppedBitmap(Bitmap bmp) {
    Bitmap output = Bitmap.createBitmap(bmp.getWidth(),
        bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final int color = 0xff424242;
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2,
        bmp.getWidth() / 2, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bmp, rect, rect, paint);
    return output;
  }
}
