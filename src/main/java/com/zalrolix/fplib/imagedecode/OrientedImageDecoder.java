/*
 * Decodes images for Universal Image Loader with its own sample-size rules and orientation
 * sources. decode reads bounds and orientation from the stream, records the full size per original
 * URI, rewinds the stream, decodes with an inSampleSize from ImageSampleSizes, then passes the
 * bitmap to the base class for exact scaling, rotation and flip. Orientation comes from EXIF data
 * for local JPEG or HEIC files, or from an orientation query parameter for HTTPS origin URLs on
 * two hosts.
 */
package com.zalrolix.fplib.imagedecode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes images to {@link Bitmap}, scales them to needed size
 */
public class OrientedImageDecoder extends BaseImageDecoder {
    public OrientedImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    /**
     * Static and shared by all instances; holds each original URI's size before sampling,
     * overwritten when the same URI is decoded again.
     */
    protected static final Map<String, ImageSize> imageSizeCache = Collections.synchronizedMap(new HashMap<String, ImageSize>());

    @Override
    protected BitmapFactory.Options prepareDecodingOptions(ImageSize imageSize, ImageDecodingInfo decodingInfo) {
        ImageScaleType scaleType = decodingInfo.getImageScaleType();
        int scale;
        // NONE decodes at full size, NONE_SAFE samples only enough to fit the maximum bitmap size,
        // and other types sample toward the target, by powers of two only for
        // IN_SAMPLE_POWER_OF_2.
        if (scaleType == ImageScaleType.NONE) {
            scale = 1;
        } else if (scaleType == ImageScaleType.NONE_SAFE) {
            scale = ImageSampleSizes.computeMinImageSampleSize(imageSize);
        } else {
            ImageSize targetSize = decodingInfo.getTargetSize();
            boolean powerOf2 = scaleType == ImageScaleType.IN_SAMPLE_POWER_OF_2;
            scale = ImageSampleSizes.computeImageSampleSize(imageSize, targetSize, decodingInfo.getViewScaleType(), powerOf2);
        }
        if (scale > 1 && loggingEnabled) {
            L.d("Subsample original image (%1$s) to %2$s (scale = %3$d) [%4$s]", imageSize, imageSize.scaleDown(scale),
                    scale, decodingInfo.getImageKey());
        }

        // Writes inSampleSize into the options object held by decodingInfo and returns that same
        // object.
        BitmapFactory.Options decodingOptions = decodingInfo.getDecodingOptions();
        decodingOptions.inSampleSize = scale;
        return decodingOptions;
    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        Bitmap decodedBitmap;
        BaseImageDecoder.ImageFileInfo imageSizeAndRotation;
        InputStream originalImageStream = getImageStream(decodingInfo);
        // A missing stream yields null without throwing.
        if (originalImageStream == null) {
            L.e("No stream for image [%s]", decodingInfo.getImageKey());
            return null;
        }

        try {
            imageSizeAndRotation = defineImageSizeAndRotation(originalImageStream, decodingInfo);
            // Cached before decoding, so the size is recorded even if decoding later returns null.
            imageSizeCache.put(decodingInfo.getOriginalImageUri(), imageSizeAndRotation.imageSize);
            // The bounds pass consumed the stream, so it must be reset before the real decode;
            // reassigning the variable makes finally close the stream actually in use.
            originalImageStream = resetStream(originalImageStream, decodingInfo);
            BitmapFactory.Options decodingOptions = prepareDecodingOptions(imageSizeAndRotation.imageSize, decodingInfo);
            decodedBitmap = BitmapFactory.decodeStream(originalImageStream, null, decodingOptions);
        } finally {
            IoUtils.closeSilently(originalImageStream);
        }

        if (decodedBitmap == null) {
            L.e("Image can't be decoded [%s]", decodingInfo.getImageKey());
        } else {
            // Scaling, rotation and flip act on the already sampled bitmap.
            decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, decodingInfo, imageSizeAndRotation.exif.rotation, imageSizeAndRotation.exif.flipHorizontal);
        }

        return decodedBitmap;
    }

    /**
     * Reads the size, and the orientation where canDefineExifParams allows, through this class's
     * own exif rules.
     */
    @Override
    protected BaseImageDecoder.ImageFileInfo defineImageSizeAndRotation(InputStream imageStream, ImageDecodingInfo decodingInfo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        BaseImageDecoder.ExifInfo exif;
        String imageUri = decodingInfo.getImageUri();
        if (decodingInfo.shouldConsiderExifParams() && canDefineExifParams(imageUri, options.outMimeType)) {
            exif = defineExifOrientationWithException(imageUri);
        } else {
            // Default info is used when orientation cannot or should not be read.
            exif = new BaseImageDecoder.ExifInfo() {};
        }
        return new BaseImageDecoder.ImageFileInfo(new ImageSize(options.outWidth, options.outHeight, exif.rotation), exif) {};
    }

    protected boolean canDefineExifParams(String imageUri, String mimeType) {
        // JPEG or HEIC by MIME type or URI suffix, and only for file-scheme URIs; any other URI
        // qualifies only as an origin URL.
        boolean canDefine = ("image/jpg".equalsIgnoreCase(mimeType) || "image/jpeg".equalsIgnoreCase(mimeType) ||
                imageUri.endsWith("jpg") || imageUri.endsWith("jpeg") ||
                "image/heic".equalsIgnoreCase(mimeType) || "image/heif".equalsIgnoreCase(mimeType) ||
                imageUri.endsWith("heic") || imageUri.endsWith("heif")
        ) && ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.FILE;
        if (canDefine) return true;
        // check if url is our ORIGON url
        return isFPOriginalUrl(imageUri);
    }

    protected BaseImageDecoder.ExifInfo defineExifOrientationWithException(String imageUri) throws IOException {
        int orientationFromExif = 0;
        int degrees = 0;

        // very very hack special for our origin image url
        boolean isOrigin = isFPOriginalUrl(imageUri);
        if(isOrigin) {
            // For origin URLs the orientation comes from the query string; a missing or
            // non-numeric value makes parseInt throw NumberFormatException, which leaves
            // orientation 0.
            HashMap<String, String> parameters = urlGetParameters(imageUri);
            if(parameters != null && parameters.size() > 0) {
                try {
                    orientationFromExif = Integer.parseInt(parameters.get("orientation"));
                } catch (NumberFormatException e) {
                   e.printStackTrace();
                }
            }
        }
        else {
            // crop strips the file scheme prefix to give a path; a file without the tag reads as
            // 1, normal.
            ExifInterface exif = new ExifInterface(ImageDownloader.Scheme.FILE.crop(imageUri));
            orientationFromExif = exif.getAttributeInt("Orientation", 1);
        }
         
        boolean flip = false;
        // Codes map by fall-through: the mirrored codes set flip and drop into their rotation, so
        // 2 is flip with 0, 7 flip with 90, 4 flip with 180 and 5 flip with 270; 0 and unknown
        // codes give no rotation and no flip.
        switch (orientationFromExif) {
            case 2: // flip horizontal
                flip = true;
            case 1: // normal
                degrees = 0;
                break;
            case 7: // transverse
                flip = true;
            case 6: // rotate 90
                degrees = 90;
                break;
            case 4: // flip vertical
                flip = true;
            case 3: // rotate 180
                degrees = 180;
                break;
            case 5: // transpose
                flip = true;
            case 8: // rotate 270
                degrees = 270;
                break;
            default:
                // no rotation, no flip
        }

        return new BaseImageDecoder.ExifInfo(degrees, flip) {};
    }

    protected boolean isFPOriginalUrl(String imageUri) {
        if(TextUtils.isEmpty(imageUri)) return false;
        HashMap<String, String> parameters = urlGetParameters(imageUri);
        String size = "";
        // size starts empty, so a URL without a size parameter is not an origin URL.
        if(parameters != null && parameters.size() > 0) {
            size = parameters.get("size");
        }
        // True only for HTTPS URLs whose size parameter equals origin ignoring case and whose text
        // contains either of the two host fragments.
        boolean isFP = !TextUtils.isEmpty(size) && size.equalsIgnoreCase("origin") &&
                 ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.HTTPS
                && (imageUri.contains(".imagecloud.example") || imageUri.contains(".printgifts.example"));
        return isFP;
    }

    protected HashMap<String, String> urlGetParameters(String url) {
        HashMap<String, String> parameters = new HashMap<>();
        if(TextUtils.isEmpty(url)) return parameters;
        // Takes the last '?'-separated piece as the query, which is the whole URL when it has no
        // '?'.
        String[] tmp = url.split("\\?");
        String[] items = tmp[tmp.length - 1].split("&");
        for(int i = 0; i < items.length; i ++) {
            String[] p = items[i].split("=");
            // Pairs without exactly one '=' are dropped, such as a bare flag, an empty value or a
            // value containing '='; repeated keys keep the last value.
            if(p.length == 2) {
                String value = p[0];
                try {
                    // Values are URL-decoded as UTF-8, falling back to the raw text if decoding
                    // fails.
                    value = URLDecoder.decode(p[1], "UTF-8");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    value = p[1];
                }
                parameters.put(p[0], value);
            }
        }

        // Never null; an empty URL gives an empty map.
        return parameters;
    }
}
