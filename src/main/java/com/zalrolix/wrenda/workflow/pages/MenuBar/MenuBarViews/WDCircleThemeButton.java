/*
 * Shows a theme choice as a round button: the theme's icon is cropped to a circle inside white and
 * gray rings, and a white selection ring appears when the button is selected. The constructor and
 * setSelected both go through setBtnStatus. It builds the transparent base and the ring
 * immediately but sets the background only from the loader listener's onLoadingComplete. loadIcon
 * answers from the memory cache synchronously when it can and otherwise starts an asynchronous
 * load that calls the same listener. Clicks are forwarded to the inherited clickListener with this
 * button.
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
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrendait.R;

import java.util.List;

public class WDCircleThemeButton extends WDCircleButton {
  /**
   * Provides the icon URI, the name and the getWDBackground result. setBtnStatus calls its
   * getIcon, so it is assigned before initButton.
   */
  private ThemeMenuItem theme;
  private DisplayImageOptions imageOptions;
  public WDCircleThemeButton(Context context, ThemeMenuItem theme) {
    super(context);
    // Icon loading options: memory and disk caching, RGB_565 decoding, power-of-two sampling, EXIF
    // orientation, and placeholder drawables for an empty URI or a failure.
    imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).build();
    this.theme = theme;
    initButton();
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(clickListener != null){
          clickListener.onClick(WDCircleThemeButton.this);
        }
      }
    });
  }

  private void initButton() {
    setBtnStatus();
  }

  @Override
  public void setSelected(boolean selected) {
    // Changing the selection rebuilds every layer and runs the icon lookup again.
    this.selected = selected;
    setBtnStatus();
  }
  public void setBtnStatus() {
    // Made even so the half below is a whole number; for instance, 5 becomes 6 and the half is 3.
    // finalOuterMargin then holds the result for the listener, since this variable is reassigned.
    int outerMargin  = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
    if (outerMargin % 2 != 0) {
      outerMargin += 1;
    }
    final int outerMarginHalf = outerMargin / 2;

    // After rounding up and halving, an 11-pixel result gives an inset of 6.
    int outMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 11);
    if (outMargin % 2 != 0) {
      outMargin += 1;
    }
    outMargin /= 2;

    final int finalOuterMargin = outerMargin;
    // A fresh array for each call. The listener fills it, so callbacks from different calls never
    // share an array.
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

    final ImageLoadingListener l = new ImageLoadingListener () {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
        Logger.debug("WDCircleThemeButton","onLoadingStarted: ");
      }

      // Only logs, so on a failed or cancelled load the previous background stays in place.
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Logger.debug("WDCircleThemeButton","onLoadingFailed: ");
      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        Logger.debug("WDCircleThemeButton","onLoadingComplete: s = " + s + "  view = " + view +" bitmap = "+ bitmap);
        // Crops the decoded bitmap to a circle so the square corners are transparent behind the
        // rings.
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

        // Layer 0 is drawn first and layer 4 last. Under LayerDrawable's default nested padding,
        // the icon is inset by the padding of the base and the ring, and the gray line by that of
        // the white edge.
        final LayerDrawable layerDrawable = new LayerDrawable(layers);
        setBackground(layerDrawable);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        Logger.debug("WDCircleThemeButton","onLoadingCancelled: ");
      }
    };
    // No ImageView is passed, so the lookup uses FIT_INSIDE and a NonViewAware target.
    loadIcon(theme.getIcon(), null , l);
  }

  @Override
  public BackgroundFill getWDBackground() {
    return theme;
  }

  // Uses a bitmap from the memory cache when there is one, otherwise loads the image.
  private void loadIcon(String imageURI, ImageView imageView, ImageLoadingListener l){
    if (imageView != null) {
      ImageLoader.getInstance().cancelDisplayTask(imageView);
      imageView.clearAnimation();
      imageView.setImageDrawable(null);
    }

    // With a null view, FIT_INSIDE is used; the cache key and the later displayImage call both use
    // this same 512x512 target.
    ViewScaleType viewScaleType = imageView==null?ViewScaleType.FIT_INSIDE:ViewScaleType.fromImageView(imageView);
    NonViewAware imageAware = new NonViewAware(new ImageSize(512, 512), viewScaleType);
    String memoryCacheKey = MemoryCacheUtils.generateKey(imageURI, ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(512, 512)));
    List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
    // On a non-null cached bitmap, the listener runs right away with a null view and no load is
    // started. An empty list or a null entry leads to displayImage.
    if(bitmaps.size() > 0){
      Bitmap b = bitmaps.get(0);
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
   * Copies into an ARGB_8888 bitmap of the same size, draws an opaque circle at the center with
   * radius width/2, then draws the source with SRC_IN so that only pixels inside the circle
   * survive. For a 64x64 icon, the circle has center (32,32) and radius 32, leaving the four
   * corners transparent.
   */
  public Bitmap getCroppedBitmap(Bitmap bmp) {
    Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final int color = 0xff424242;
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bmp, rect, rect, paint);
    return output;
  }

  public String getThemeName() {
    // Returns null when no theme was given.
    if (theme != null) {
      return theme.getName();
    }
    return null;
  }
}
