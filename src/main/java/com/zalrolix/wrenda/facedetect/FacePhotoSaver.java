/*
 * Stores face detection results for a photo through a single shared instance of the face detection
 * manager. Each result is first written to the database under the photo's item ID. It is then
 * copied onto the matching item of the current photo book, but only when a book is open and holds
 * that item.
 */
package com.zalrolix.wrenda.facedetect;

import android.graphics.PointF;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.DBManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;

import java.util.List;

public class FacePhotoSaver extends FaceDetectionManager {

	private static final String tag = FacePhotoSaver.class.getSimpleName();
	/**
	 * The instance is created eagerly when the class loads, so init reads
	 * PurpleRainApp.getLastInstance() at that moment.
	 */
	private static FacePhotoSaver instance2 = new FacePhotoSaver(); 

	private FacePhotoSaver() {
		init( PurpleRainApp.getLastInstance() );
	}
	
	public static FacePhotoSaver getInstance() {
		return instance2;
	}

	@Override
	public void saveFacesDataToPhotoItem(WDFaceResult result, Photo photo)
	{
		if( result == null ){
			Logger.error(tag, "saveFacesDataToPhotoItem: result == null");
			return;
		}
		
		String itemIDByPhoto = PhotoItem.getItemIDByPhoto(photo);
		// The database write does not depend on the in-memory update, so results persist even when
		// no photo book is open.
		DBManager.getInstance().insertUniquePhotoItem( photo, itemIDByPhoto, result );
		
		PointF eyeCenter = result.getEyeCenter();
		List<WDFace> allFaces = result.getAllFaces();
		WDFace totalFace = result.getTotalFace();
		if(PhotoBookManager.getInstance().getCurrentPhotoBook() !=null){
			PhotoItem itemByItemID = PhotoBookManager.getInstance().getCurrentPhotoBook().getItemByItemID(PhotoItem.getItemIDByPhoto(photo));
			if(itemByItemID!= null){
				itemByItemID.setEyeCenterX(eyeCenter.x);
				itemByItemID.setEyeCenterY(eyeCenter.y);
				itemByItemID.setFaces(allFaces);
				itemByItemID.setTotalFace(totalFace);
			}
		}
		
	}

}
