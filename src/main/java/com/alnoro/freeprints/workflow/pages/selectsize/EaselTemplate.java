/*
 * Chooses one of three fixed easel layouts for a photo and bundles that layout's background
 * bitmap, placement rectangle, canvas size and parameter row into an EaselTemplate. checkPhotoSize
 * picks the PhotoShape from the print size and the image's proportions. createEaselTemplate then
 * uses that shape's ordinal to index the parallel constant arrays and to fetch the background from
 * EaselImageCache.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnoro.freeprints.workflow.pages.edit.FrameFitPhotoEditHelper;
import com.zalrolix.wrenda.SizeTypeController.SizeTypeDescription;

public class EaselTemplate {
	/**
	 * The rows of these four arrays line up with the PhotoShape ordinals: 0 is square, 1 vertical
	 * and 2 horizontal. For example, the vertical row has a canvas of 1034 by 1142, taller than it
	 * is wide.
	 */
	public static final RectF[] TEMPLATE_RECTS = {new RectF(120, 49, 901, 976),new RectF(179, 26, 818, 1094),new RectF(81, 72, 1002, 811)};	
	public static final int[][] TEMPLATE_PARAMS ={{19,10,0,0,0,2,0,-89},{19,6,0,0,-8,2,0,-90},{12,12,0,0,0,1,0,-65}};
	public static final int[] TEMPLATE_WIDTHS ={1114,1034,1150};
	public static final int[] TEMPLATE_HEIGHTS ={1018,1142,858};	
	
	public static enum PhotoShape{
		PHOTO_SQUARE,
		PHOTO_VERTICAL,
		PHOTO_HORIZONTAL
	}
	public int width;	
	public int height;
	public RectF rect;	
	public Bitmap background;
	
	public int[] params;
	
	public static EaselTemplate createEaselTemplate(Bitmap clippedImage ,SizeTypeDescription stp){		
		EaselTemplate easelBg = new EaselTemplate();	
		PhotoShape photoShape = checkPhotoSize(stp,clippedImage);
		int index = photoShape.ordinal();			
		// This is null if EaselImageCache ran out of memory while decoding it.
		easelBg.background = EaselImageCache.getEaselBGImage(photoShape);	
		// rect and params point at the shared constant objects rather than copies, so changing
		// them on one template changes them for every template of that shape.
		easelBg.rect = TEMPLATE_RECTS[index];		
		easelBg.width = TEMPLATE_WIDTHS[index];		
		easelBg.height = TEMPLATE_HEIGHTS[index];
		easelBg.params = TEMPLATE_PARAMS[index];		
		return easelBg;
	}
	
	public static PhotoShape checkPhotoSize(SizeTypeDescription stp,Bitmap clippedImage){
		// With no size type, the choice rests on the image alone. A bitmap the helper does not
		// call almost square is vertical only when it is strictly taller than wide, so a
		// non-square 1200 by 800 bitmap is horizontal.
		if(stp == null){
			if(FrameFitPhotoEditHelper.isAlmostSquareBitmap(clippedImage)){
				return PhotoShape.PHOTO_SQUARE;
			}else{
				return clippedImage.getHeight() > clippedImage.getWidth()  ? PhotoShape.PHOTO_VERTICAL : PhotoShape.PHOTO_HORIZONTAL;
			}
		}
		//sizeType设定时
		if(Math.abs(stp.width - stp.height) < 0.00001){
			// A square size type forces the square template whatever the image's proportions;
			// width and height that differ by less than 0.00001 count as equal.
			return PhotoShape.PHOTO_SQUARE;
		}else{
			if(FrameFitPhotoEditHelper.isAlmostSquareBitmap(clippedImage)){
				return PhotoShape.PHOTO_SQUARE;
			}else{
				return clippedImage.getHeight() > clippedImage.getWidth() ? PhotoShape.PHOTO_VERTICAL : PhotoShape.PHOTO_HORIZONTAL;
			}
		}
	}

}
