/*
 * Lazily decodes the easel background and mask bitmaps, one of each per PhotoShape, and keeps them
 * in two static arrays of soft references indexed by the shape's ordinal. Each getter decodes
 * through decodeEaselBitmap on first use, or again after the garbage collector has cleared that
 * slot. A getter returns null when decoding runs out of memory. freeEaselImageResource recycles
 * all six cached bitmaps and empties their slots, so the getters decode them again on their next
 * call.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnoro.freeprints.workflow.pages.selectsize.EaselTemplate.PhotoShape;
import com.zalrolix.wrenda.PurpleRainApp;

import java.lang.ref.SoftReference;

public class EaselImageCache {
	/**
	 * Each array has three slots, one per PhotoShape constant in ordinal order. The soft
	 * references let the collector drop a bitmap under memory pressure, and the getters treat a
	 * dropped bitmap the same as an empty slot.
	 */
	private static SoftReference<Bitmap>[] maskCache = new SoftReference[3];
	private static SoftReference<Bitmap>[] backgroundCache = new SoftReference[3];
	
	public EaselImageCache() {
	}

	public static Bitmap getEaselBGImage(PhotoShape photoShape){
		try{
		
		// The slot is rebuilt when it was never filled or has been cleared. If decodeEaselBitmap
		// returned null, the reference holds null, so the next call tries to decode again.
		if(backgroundCache[photoShape.ordinal()] == null || backgroundCache[photoShape.ordinal()].get() == null){
			int bgResId = 2131231087;
			switch (photoShape) {
			case PHOTO_VERTICAL:
				bgResId = 2131231091;
				break;
			case PHOTO_HORIZONTAL:
				bgResId = 2131231087;
				break;
			case PHOTO_SQUARE:
				bgResId = 2131231089;
				break;
			}
			backgroundCache[photoShape.ordinal()] = new SoftReference<Bitmap>(decodeEaselBitmap(bgResId,1,false));
		}
		return backgroundCache[photoShape.ordinal()].get();
		
		}catch(java.lang.OutOfMemoryError e){
			
			// OutOfMemoryError is an Error, so the Exception handler in decodeEaselBitmap does not
			// catch it and it lands here; the caller gets null instead of a crash.
			return null;
		}
	}
	
	public static Bitmap getEaselMaskImage(PhotoShape photoShape){
		try{
		// Uses the same lazy scheme as getEaselBGImage, but decodes with the mask flag set.
		if(maskCache[photoShape.ordinal()] == null || maskCache[photoShape.ordinal()].get() == null){
			int maskResId = 2131231086;
			switch (photoShape) {
			case PHOTO_VERTICAL:
				maskResId = 2131231090;
				break;
			case PHOTO_HORIZONTAL:
				maskResId = 2131231086;
				break;
			case PHOTO_SQUARE:
				maskResId = 2131231088;
				break;
			}
			maskCache[photoShape.ordinal()] = new SoftReference<Bitmap>(decodeEaselBitmap(maskResId,1,true));
		}
		
		return maskCache[photoShape.ordinal()].get();
		}catch(java.lang.OutOfMemoryError e){
			return null;
		}
	}	
	
	/**
	 * A slot whose bitmap was already collected is left as it is, because the getters treat a
	 * cleared reference the same as null.
	 */
	private static void recycleMaskImage(PhotoShape photoShape){
		if(maskCache[photoShape.ordinal()] != null){
			Bitmap tempBitmap = maskCache[photoShape.ordinal()].get();
			if(tempBitmap != null){
				tempBitmap.recycle();
				maskCache[photoShape.ordinal()] = null;
			}
		}
	}
	
	private static void recycleBackgroundImage(PhotoShape photoShape){
		if(backgroundCache[photoShape.ordinal()] != null){
			Bitmap tempBitmap = backgroundCache[photoShape.ordinal()].get();
			if(tempBitmap != null){
				tempBitmap.recycle();
				backgroundCache[photoShape.ordinal()] = null;
			}
		}
	}
	
	/**
	 * The bitmaps recycled here are the same objects the getters handed out earlier, so anyone
	 * still holding one must not draw it afterwards.
	 */
	public static void freeEaselImageResource(){
		recycleMaskImage(PhotoShape.PHOTO_SQUARE);
		recycleMaskImage(PhotoShape.PHOTO_VERTICAL);
		recycleMaskImage(PhotoShape.PHOTO_HORIZONTAL);
		recycleBackgroundImage(PhotoShape.PHOTO_SQUARE);
		recycleBackgroundImage(PhotoShape.PHOTO_VERTICAL);
		recycleBackgroundImage(PhotoShape.PHOTO_HORIZONTAL);
	}

	private static Bitmap decodeEaselBitmap(int resId,int inSampleSize ,boolean isMaskImage){
		
		Bitmap resultBitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first decode only fills opt with the image bounds. Clearing the flag before the
			// second call makes that call return pixels, downsampled by inSampleSize.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId, opt);
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = inSampleSize;
			resultBitmap = BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId,opt);

		} catch (Exception e) {
			e.printStackTrace();
		}		
		return resultBitmap;
	}
	
}
