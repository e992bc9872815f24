/*
 * Static helpers for images: reading dimensions without decoding pixels, drawing a View into a
 * bitmap, mirroring, writing JPEG and PNG files, reading pixels and grey levels, decoding Base64
 * and resource images, and setting resource drawables on views. No state is shared between
 * methods. setImageResource and setBackgroundResource both go through decodeResourceImage, and the
 * decodeSafeImage overloads recurse into the five-argument one. Several methods catch their own
 * failures, print or log them, and return null or false, so callers check the result rather than
 * catching.
 */
package com.alnoro.wrenda.commonlibrary.tools.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {
    /**
     * With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight without
     * allocating pixels; the result is {width, height}, and BitmapFactory leaves -1 in both when
     * the resource cannot be decoded.
     */
    public static int[] getImageSize(Context context, int res) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), res, options);
        int w = options.outWidth;
        int h = options.outHeight;
        return new int[]{w, h};
    }

    /**
     * Returns null for a null view; otherwise a new ARGB_8888 bitmap of the drawn view.
     */
    public static Bitmap getCachedBmpOfView(View v, int w, int h, int backgroundColor) {
        Bitmap bmp;
        Canvas canvas;
        if (v == null) {
            Logger.error("Utils", "getCachedBmpOfView--->v==null!");
            return null;
        }
        // An already measured view with layout params is drawn at its layout-param size (its
        // measured size where the params are match-parent or wrap-content) and keeps
        // its current position. Otherwise it is measured with w and h, which are passed to
        // measure() unchanged as MeasureSpec values.
        if (v.getMeasuredHeight() > 0 && v.getLayoutParams() != null) {
            bmp = Bitmap.createBitmap(v.getLayoutParams().width > 0 ? v.getLayoutParams().width : v.getMeasuredWidth(),
                    v.getLayoutParams().height > 0 ? v.getLayoutParams().height : v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        } else {
            // A plain pixel count has zero mode bits, so measure() reads it as an UNSPECIFIED spec
            // of that size, while the same numbers size the bitmap and the layout bounds.
            v.measure(w, h);
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
            v.layout(0, 0, w, h);
        }
        // -2 means no background fill
        if (backgroundColor != -2) {
            // The fill is drawn before the view so the view paints over it.
            canvas.drawColor(backgroundColor);
        }
        v.draw(canvas);
        return bmp;
    }

    /**
     * Returns a new bitmap mirrored left to right, or null for null input or when any step throws.
     */
    public static Bitmap getBitmapFlipper(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Vertical flip followed by a 180 degree rotation mirrors the image horizontally
            Matrix mColorMatrix = new Matrix();
            mColorMatrix.postScale(1.0f, -1.0f);
            mColorMatrix.postRotate(-180.0f);
            Bitmap desBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, mColorMatrix, true);
            Canvas canvas = new Canvas(desBitmap);
            Rect rect = new Rect(0, 0, desBitmap.getWidth(), desBitmap.getHeight());
            canvas.drawBitmap(desBitmap, rect, new Rect(0, 0, desBitmap.getWidth(), desBitmap.getHeight()), (Paint) null);
            return desBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes bm as a JPEG at quality 80 to filePath, replacing any existing file, and returns
     * filePath; an IOException is printed and gives null, and any other throwable is rethrown
     * after the stream is closed.
     */
    public static String convertBitmapToJpgFile(Bitmap bm, String filePath) {
        OutputStream outStream = null;
        try {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }
                outStream = new BufferedOutputStream(new FileOutputStream(file));
                bm.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                outStream.flush();
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return filePath;
            } catch (IOException e2) {
                e2.printStackTrace();
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                return null;
            }
        } catch (Throwable th) {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Returns the pixels row by row as ARGB ints with a stride equal to the width, so pixel (x, y)
     * sits at y * width + x; a 3 x 2 bitmap yields 6 values with (2, 1) at index 5.
     */
    public static int[] getPixelsFromBitmap(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        return pixels;
    }

    /**
     * The argument holds a packed ARGB color; its alpha channel is ignored and the result is the
     * plain mean of red, green and blue scaled to 0..1. For 0xFF804020: (128 + 64 + 32) / 255 / 3
     * ≈ 0.293.
     */
    public static float getGrey(int alpha) {
        float red = ((float) Color.red(alpha)) / 255.0f;
        float green = ((float) Color.green(alpha)) / 255.0f;
        float blue = ((float) Color.blue(alpha)) / 255.0f;
        return (red + green + blue) / 3.0f;
    }

    public static Bitmap decodeBase64Bitmap(String encodedImage) {
        Bitmap bitmap = null;
        try {
            // Flag 0 is Base64.DEFAULT. Malformed Base64 raises IllegalArgumentException, caught
            // below; bytes that are not an image make decodeByteArray return null; an
            // OutOfMemoryError is swallowed; all three end as null.
            byte[] decodedString = Base64.decode(encodedImage, 0);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
         catch (OutOfMemoryError e2) {
        }
        return bitmap;
    }

    public static SizeF decodeBitmapSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path.startsWith("file://") ? path.replace("file://", "") : path, o);
        return new SizeF((float) o.outWidth, (float) o.outHeight);
    }

    public static Bitmap decodeSafeImage(Resources resources, int resId, BitmapFactory.Options options, boolean retry) {
        return decodeSafeImage(resources, resId, options, retry, true);
    }

    /**
     * Each failed attempt, whether it throws or returns null, recurses with retry true and
     * keepSize false, which doubles inSampleSize. From a sample size of 1 the tries run 1, 2, 4 …
     * 512, and reaching 1024 returns a 1x1 RGB_565 bitmap instead. options is modified in place,
     * so the caller's object keeps the last sample size tried.
     */
    public static Bitmap decodeSafeImage(Resources resources, int resId, BitmapFactory.Options options, boolean retry, boolean keepSize) {
        Bitmap bitmap = null;
        try {
            // Retries double the sample size; at 1024 give up with a 1x1 placeholder
            options.inSampleSize = Math.max(1, options.inSampleSize) * ((keepSize || !retry) ? 1 : 2);
            if (retry && options.inSampleSize >= 1024) {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            }
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            if (retry) {
                bitmap = decodeSafeImage(resources, resId, options, true, false);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            System.gc();
            if (retry) {
                bitmap = decodeSafeImage(resources, resId, options, true, false);
            }
        }
        // Because this check runs whatever retry was, a first call with retry false still retries
        // after a failed decode.
        if (bitmap == null) {
            return decodeSafeImage(resources, resId, options, true, false);
        }
        return bitmap;
    }

    /**
     * Returns null for a null context or when loading fails. From Lollipop on, the drawable comes
     * from ResourcesCompat with no theme; below it, the raw resource stream is decoded with
     * inPurgeable and inInputShareable set and wrapped in a BitmapDrawable.
     */
    public static Drawable decodeResourceImage(Context context, int resId) {
        Drawable resultDrawable = null;
        if (context == null) {
            Logger.error("Utils", "setImageResource--->context==null");
            return null;
        }
        Resources res = context.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                resultDrawable = ResourcesCompat.getDrawable(res, resId, (Resources.Theme) null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                resultDrawable = new BitmapDrawable(res, BitmapFactory.decodeStream(res.openRawResource(resId), (Rect) null, opt));
            } catch (OutOfMemoryError e3) {
                e3.printStackTrace();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }
        return resultDrawable;
    }

    /**
     * Logs and leaves the view unchanged when context or view is null; a null drawable from
     * decodeResourceImage clears the image.
     */
    public static void setImageResource(Context context, ImageView iv, int resId) {
        if (context == null) {
            Logger.error("Utils", "setImageResource--->context==null");
        } else if (iv == null) {
            Logger.error("Utils", "setImageResource--->imageView==null");
        } else {
            iv.setImageDrawable(decodeResourceImage(context, resId));
        }
    }

    /**
     * Same checks as setImageResource; a null drawable removes the background.
     */
    public static void setBackgroundResource(Context context, View imageView, int resId) {
        if (context == null) {
            Logger.error("Utils", "setBackgroundResource--->context==null");
        } else if (imageView == null) {
            Logger.error("Utils", "setBackgroundResource--->view==null");
        } else {
            imageView.setBackground(decodeResourceImage(context, resId));
        }
    }

    public static boolean isPNG(String path) {
        try {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            if (path.startsWith("file://")) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path.replace("file://", ""), o);
                return TextUtils.equals(o.outMimeType, "image/png");
            }
            String[] parts = path.split("\\.");
            if (parts.length > 0) {
                return parts[parts.length - 1].equalsIgnoreCase("png");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves as PNG at path + ".png" and returns the absolute path; an existing file is returned as
     * it is, without writing. If writing fails the file is deleted and null returned. PNG is
     * lossless, so quality 100 has no effect.
     */
    public static String saveBitmapToStorage(Bitmap bitmap, String path) {
        String path2 = path + ".png";
        File file = new File(path2);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e2) {
            e2.printStackTrace();
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
