/*
 * Callback contracts that the host app implements so photo-selection code can call back into it
 * without depending on the app itself. Six of the eight are stored and returned through LibManager
 * setters and getters; the two skip listeners are not. Library code obtains an implementation from
 * LibManager and calls it, for example to get recent photos or save face-detection results onto a
 * Photo.
 */
package com.zalrolix.fplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;

import androidx.fragment.app.FragmentManager;

import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;

/**
 * Plain namespace; nested interfaces are implicitly static, so they can be implemented without any
 * LibInterfaces instance.
 */
public class LibInterfaces {

    /**
     * Stored in LibManager as amplitudeInterface; the methods report screen display, hiding,
     * button taps and confirmation.
     */
    public interface PhotoSelectionListener {
        void photoSelectionPhotosConfirmed();
        void photoSelectionScreenHomeButtonTapped();
        void photoSelectionScreenNextButtonTapped();
        void photoSelectionScreenDisplayed();
        void photoSelectionScreenHidden();
    }

    /**
     * Stored in LibManager as commonInterface rather than under its own name.
     */
    public interface PromoListener {
        void showPromoOverlay(Activity activity);
        void onPromoOverlayReceive(Activity activity);
        void onLiveChatClicked(FragmentManager fragmentManager, boolean autoInvite, boolean fromSelectPhoto);
        void requestResultHavePermission();
    }

    public interface SelectPhotoCommonInterface {

        void loginFreePrints(Activity activity);

        boolean hasPremadeBooks();

        int getFreePrintsPremadeCount();

        int getInstrgamPremadeCount();

        boolean hasNewPremadeBooks();

        long getTimeStampSelected(String key);

        boolean isMyDealsWorkflow();

        void prepareIntent(Intent intent);

        boolean checkIntent(Activity activity, Intent intent);

        Typeface getTypeFace(Activity activity, int type);
    }

    public interface RecentSourceProvider {
        ArrayList<Photo> getEnumPhotos();
    }

    public interface FaceDetectListener {
        void saveFacesDataToPhotoItem(WDFaceResult wdFaceResult, Photo photoItem);
    }

    public interface PhotoBookInterface{

        void sortPhotoByWhat(int index);

        int getPageMaxPhotoNum();

        int getAllPhotoItemSize();

        ArrayList<String> getBookPhotoDataSource();

        ArrayList<String> getOnlineBookPhotoDataSource();
    }

    // select photo picker
    public interface PhotoPickerSkipListener extends SelectPhotoPicker.SelectPhotoPickerListener {

        void skipClick();
    }

    public interface SkipListener {
        void skipClick();
    }

}
