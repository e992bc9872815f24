/*
 * Runs the Google Play services face detector on a bitmap and turns the faces it finds into
 * coordinates relative to the bitmap size. getCenterPoint produces three results: one box around
 * all faces (from getUnionRect, clamped to the image), one relative box per face, and a center
 * point from calculateEyeCenter. The constructor configures the detector once, and every call
 * reuses it. A point of (-2, -2) means no center was found, either because no face was detected or
 * because no face had usable eye or nose landmarks.
 */
package com.zalrolix.fplib.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppConfig;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceCenterDetector implements FaceDetector2 {

    private final static String LOG_TAG = FaceCenterDetector.class.getSimpleName();

    /**
     * Built once in the constructor and shared by every detection; tracking is off, so each bitmap
     * is detected on its own.
     */
    private FaceDetector mDetector;

    public FaceCenterDetector(Context context) {
        // Minimum face size as a fraction of image width. It stays 0.04 unless the library config
        // marks an SA app; then the app type chooses the value, and any type not listed gets 0.13.
        // Higher values make the detector skip smaller faces.
        float minSize = 0.04f;
        if (LibManager.getInstance().getLibConfig().isSAApp()) {
            if (LibManager.getInstance().getLibConfig().getAppType() == AppConfig.AppType.POSTGRAM) {
                minSize = 0.14f;
            } else if (LibManager.getInstance().getLibConfig().getAppType() == AppConfig.AppType.GIFTS) {
                minSize = 0.04f;
            } else {
                minSize = 0.13f;
            }
        }

        // Landmarks are needed because calculateEyeCenter reads the eye and nose-base landmarks;
        // without them every center would stay at (-2, -2).
        mDetector = new FaceDetector.Builder(context)
                .setTrackingEnabled(false)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMinFaceSize(minSize)
                .build();
    }

    public boolean isGoogleServiceDetectorAvailable() {
        return mDetector.isOperational();
    }

    /**
     * bmp and photo must both be non-null, because photo's fields are logged in both branches. The
     * face list is always returned, possibly empty; totalFace is null when no face was found.
     */
    @Override
    public WDFaceResult getCenterPoint(Bitmap bmp, Photo photo) {
        // (-2, -2) is the no-center value, and it is replaced only when calculateEyeCenter returns
        // a point.
        PointF point = new PointF(-2, -2);
        new FaceDetectorHolder(mDetector);
        Frame frame = new Frame.Builder().setBitmap(bmp).build();
        SparseArray<Face> faces = mDetector != null ? mDetector.detect(frame) : null;
        if (mDetector == null) {
            Logger.error("test", "facedetector is null");
        }

        WDFace totalFace = null;
        List<WDFace> faceList = new ArrayList<>();
        if (faces != null && faces.size() > 0) {
            // Reached only when at least one face exists, which getUnionRect needs because it
            // starts its box from the first face.
            RectF unionRect = getUnionRect(faces);
            totalFace = new WDFace();
            // Dividing by the bitmap size gives fractions: a box from x=50 to x=150 on a
            // 200-pixel-wide bitmap gives relativeX 0.25 and relativeWidth 0.5.
            totalFace.relativeX = unionRect.left / bmp.getWidth();
            totalFace.relativeY = unionRect.top / bmp.getHeight();
            totalFace.relativeWidth = unionRect.width() / bmp.getWidth();
            totalFace.relativeHeight = unionRect.height() / bmp.getHeight();

            // Clamp the box to [0, 1] on each axis and shrink the size by the part that sticks
            // out: x -0.05 with width 0.5 becomes x 0 with width 0.45, and x 0.8 with width 0.3
            // keeps its x and cuts the width to 0.2.
            if (totalFace.relativeX < 0.00) {
                totalFace.relativeWidth += totalFace.relativeX;
                totalFace.relativeX = 0.00;
            }
            if (totalFace.relativeX + totalFace.relativeWidth > 1.00) {
                totalFace.relativeWidth = 1.00 - totalFace.relativeX;
            }
            if (totalFace.relativeY < 0.00) {
                totalFace.relativeHeight += totalFace.relativeY;
                totalFace.relativeY = 0.00;
            }
            if (totalFace.relativeY + totalFace.relativeHeight > 1.00) {
                totalFace.relativeHeight = 1.00 - totalFace.relativeY;
            }

            PointF newFacePoint = calculateEyeCenter(faces);
            if (newFacePoint != null) {
                point.x = newFacePoint.x / bmp.getWidth();
                point.y = newFacePoint.y / bmp.getHeight();
            } else {
                point.x = -2;
                point.y = -2;
                Logger.error(LOG_TAG, "getCenterPoint: calCenter error " + faces);
            }

            // Per-face boxes skip null faces and are not clamped, so unlike totalFace they may
            // reach below 0 or above 1.
            for (int i = 0; i < faces.size(); ++i) {
                Face face = faces.valueAt(i);
                if (face == null || face.getPosition() == null) {
                    continue;
                }
                WDFace wdFace = new WDFace();
                wdFace.relativeX = face.getPosition().x / bmp.getWidth();
                wdFace.relativeY = face.getPosition().y / bmp.getHeight();
                wdFace.relativeWidth = face.getWidth() / bmp.getWidth();
                wdFace.relativeHeight = face.getHeight() / bmp.getHeight();
                faceList.add(wdFace);
            }

            Logger.debug(LOG_TAG, "getCenterPoint: success id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
        } else {
            Logger.error(LOG_TAG, "getCenterPoint: failed id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
            point.x = -2;
            point.y = -2;
        }
        return new WDFaceResult(totalFace, faceList, point);
    }

    /*
      Midpoint of the x and y ranges of all face centers; a face center is the middle of
      the two eyes, or the nose base when the eyes are missing
     */
    private PointF calculateEyeCenter(SparseArray<Face> faces) {
        List<PointF> midFacePoints = new ArrayList<>();
        // MedianX and MedianY collect every center's x and y; they are sorted later only so that
        // their first and last entries give the minimum and maximum.
        List<Float> MedianX = new ArrayList<Float>();
        List<Float> MedianY = new ArrayList<Float>();
        for (int i = 0; i < faces.size(); ++i) {
            Face face = faces.valueAt(i);
            // A face with no landmarks adds no center; if no face adds one, the method returns
            // null and the caller keeps (-2, -2).
            if (face == null || face.getLandmarks() == null || face.getLandmarks().size() <= 0) {
                continue;
            }
            PointF thispoint = null;
            PointF leftEyePoint = null;
            PointF rightEyePoint = null;
            for (Landmark mark : face.getLandmarks()) {
                if (mark != null && mark.getType() == Landmark.LEFT_EYE) {
                    leftEyePoint = mark.getPosition();
                }
                if (mark != null && mark.getType() == Landmark.RIGHT_EYE) {
                    rightEyePoint = mark.getPosition();
                }
            }

            // Both eyes are required. With only one eye the nose base is used instead, and if
            // several NOSE_BASE landmarks exist the last one wins.
            if (leftEyePoint != null && rightEyePoint != null) {
                thispoint = new PointF((leftEyePoint.x + rightEyePoint.x) / 2, (leftEyePoint.y + rightEyePoint.y) / 2);
            }
            if (thispoint == null) {
                for (Landmark mark : face.getLandmarks()) {
                    if (mark != null && mark.getType() == Landmark.NOSE_BASE) {
                        thispoint = mark.getPosition();
                    }
                }
            }
            if (thispoint != null) {
                midFacePoints.add(thispoint);
                MedianX.add(thispoint.x);
                MedianY.add(thispoint.y);
            }
        }

        if (MedianX.size() > 0) {
            // A single center is returned as it is. Otherwise the result is the middle of the
            // extreme values, not a median: centers at x 100, 120 and 300 give x 200.
            if (midFacePoints.size() == 1) {
                return midFacePoints.get(0);
            } else {
                Collections.sort(MedianX);
                Collections.sort(MedianY);
                float x = (MedianX.get(0) + MedianX.get(MedianX.size() - 1)) / 2;
                float y = (MedianY.get(0) + MedianY.get(MedianY.size() - 1)) / 2;
                return new PointF(x, y);
            }
        } else {
            return null;
        }
    }

    /**
     * Requires a non-empty array. The box starts as the first face's rectangle and widens to cover
     * each later non-null face's left, top, right and bottom edges, all in pixels.
     */
    private RectF getUnionRect(SparseArray<Face> faces) {
        RectF faceBox = getFaceRect(faces.valueAt(0));

        for (int i = 1; i < faces.size(); ++i) {
            Face face = faces.valueAt(i);
            if (face != null) {
                float x = face.getPosition().x;
                float y = face.getPosition().y;
                float r = face.getWidth() + x;
                float b = face.getHeight() + y;
                if (x < faceBox.left) {
                    faceBox.left = x;
                }
                if (r > faceBox.right) {
                    faceBox.right = r;
                }
                if (y < faceBox.top) {
                    faceBox.top = y;
                }
                if (b > faceBox.bottom) {
                    faceBox.bottom = b;
                }
            }
        }
        return faceBox;
    }

    private RectF getFaceRect(Face face) {
        float x = face.getPosition().x;
        float y = face.getPosition().y;
        float b = y + face.getHeight();
        float r = x + face.getWidth();
        return new RectF(x, y, r, b);
    }

}
