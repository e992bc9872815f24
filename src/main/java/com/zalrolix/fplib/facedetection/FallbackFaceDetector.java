/*
 * Finds faces with the platform face detector and turns them into image-relative boxes and one
 * center point. Each face above a confidence cut gets a square box of side twice its eye distance
 * around its midpoint. The union of the face boxes is clipped to the image, and the middle of the
 * extreme face midpoints becomes the eye center. Values are divided by the bitmap width or height,
 * and -2 marks a missing center.
 */
package com.zalrolix.fplib.facedetection;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of FaceDetector2 based on {@link android.media.FaceDetector}
 */
public class FallbackFaceDetector implements FaceDetector2 {
    private static final String logTag = FallbackFaceDetector.class.getSimpleName();

    /**
     * @param bmp   媒体文件的bitmap资源
     * @return 0-1之间的点坐标, 代表人脸中心点的百分比坐标
     */
    @Override
    public WDFaceResult getCenterPoint(Bitmap bmp, Photo photo) {


        // -2 on both axes is the "no center" marker; it stays unless a usable midpoint is found.
        PointF eyeCenter = new PointF(-2, -2);

        // The detector is built for this bitmap's size and reports at most 10 faces, matching the
        // array below.
        FaceDetector faceDetector = new FaceDetector(bmp.getWidth(), bmp.getHeight(), 10);
        FaceDetector.Face[] faces = new FaceDetector.Face[10];
        faceDetector.findFaces(bmp, faces);

        List<PointF> list = new ArrayList<>();
        List<WDFace> wdFaces = new ArrayList<>();
        for (int i = 0; i < faces.length; i++) {
            FaceDetector.Face face = faces[i];
            // Unfilled slots stay null; faces at or below 0.3 confidence are left out of the
            // midpoint and per-face lists.
            if (face != null && face.confidence() > 0.3) {
                PointF pointF = new PointF();
                face.getMidPoint(pointF);
                list.add(pointF);

                WDFace wdFace = new WDFace();

//                eye width  = 眼距 *2
                wdFace.relativeX = (pointF.x - face.eyesDistance()) / bmp.getWidth();
                wdFace.relativeY = (pointF.y - face.eyesDistance()) / bmp.getHeight();
                wdFace.relativeWidth = (2 * face.eyesDistance()) / bmp.getWidth();
                wdFace.relativeHeight = (2 * face.eyesDistance()) / bmp.getHeight();
                wdFaces.add(wdFace);
            }
        }

        WDFace wdFace = null;
        if (list.size() > 0) {
            // The union covers every non-null face, including ones under the confidence cut, and
            // starts from faces[0].
            RectF rectF = getFacesBounds(faces);
            wdFace = new WDFace();
            wdFace.relativeX = rectF.left / bmp.getWidth();
            wdFace.relativeY = rectF.top / bmp.getHeight();
            wdFace.relativeWidth = rectF.width() / bmp.getWidth();
            wdFace.relativeHeight = rectF.height() / bmp.getHeight();

            // Clipping keeps the far edge in place: x -0.1 with width 0.5 becomes x 0 with width
            // 0.4; the next check then trims any overhang past 1.
            if (wdFace.relativeX < 0) {
                wdFace.relativeWidth = wdFace.relativeWidth + wdFace.relativeX;
                wdFace.relativeX = 0;
            }
            if (wdFace.relativeX + wdFace.relativeWidth > 1) {
                wdFace.relativeWidth = 1 - wdFace.relativeX;
            }
            if (wdFace.relativeY < 0) {
                wdFace.relativeHeight = wdFace.relativeHeight + wdFace.relativeY;
                wdFace.relativeY = 0;
            }
            if (wdFace.relativeY + wdFace.relativeHeight > 1) {
                wdFace.relativeHeight = 1 - wdFace.relativeY;
            }

            // The center of the extreme midpoints, scaled by the bitmap size; null only when no
            // midpoint had both coordinates above zero.
            PointF pointF = averageCenterPoint(list);
            if (pointF != null) {
                eyeCenter.x = pointF.x / bmp.getWidth();
                eyeCenter.y = pointF.y / bmp.getHeight();
            } else {
                eyeCenter.x = -2;
                eyeCenter.y = -2;
                Logger.error(logTag, "getCenterPoint: calCenter error " + list);
            }
            // photo is dereferenced in both branches, so callers must pass a non-null Photo.
            Logger.debug(logTag, "getCenterPoint: success id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
        } else {
            Logger.error(logTag, "getCenterPoint: failed id = " + photo.id + " name = " + photo.name + " bmp width = " + bmp.getWidth() + " height = " + bmp.getHeight() + "  photo width = " + photo.width + " height = " + photo.height);
            eyeCenter.x = -2;
            eyeCenter.y = -2;
        }

        return new WDFaceResult(wdFace, wdFaces, eyeCenter);
    }

    /**
     * @return 获取人脸的边界, 即可以包括所有的脸部的相对最小矩形
     */
    private RectF getFacesBounds(FaceDetector.Face[] faces) {
        // Grows the first face's pixel box by every later non-null face's box, so the result
        // encloses them all.
        RectF rectF = getFaceBounds(faces[0]);
        for (int i = 1; i < faces.length; i++) {
            FaceDetector.Face face = faces[i];
            if (face != null) {
                PointF pointF = new PointF();
                face.getMidPoint(pointF);
                float left = pointF.x - face.eyesDistance();
                float top = pointF.y - face.eyesDistance();
                float right = left + 2 * face.eyesDistance();
                float bottom = top + 2 * face.eyesDistance();
                if (left < rectF.left) {
                    rectF.left = left;
                }
                if (right > rectF.right) {
                    rectF.right = right;
                }
                if (top < rectF.top) {
                    rectF.top = top;
                }
                if (bottom > rectF.bottom) {
                    rectF.bottom = bottom;
                }
            }
        }
        return rectF;
    }

    /**
     * A square of side 2 * eyesDistance centered on the face midpoint, in bitmap pixels, the same
     * shape as the per-face boxes in getCenterPoint.
     */
    private RectF getFaceBounds(FaceDetector.Face face) {
        PointF pointF = new PointF();
        face.getMidPoint(pointF);
        float left = pointF.x - face.eyesDistance();
        float top = pointF.y - face.eyesDistance();
        float right = left + 2 * face.eyesDistance();
        float bottom = top + 2 * face.eyesDistance();

        return new RectF(left, top, right, bottom);
    }

    /**
     * @param pointFS 点集合
     * @return pointFS最左最右点的中点,即平均点坐标
     */
    private PointF averageCenterPoint(List<PointF> pointFS) {
        // Points with x or y at or below zero are skipped; the result is the middle of the
        // smallest and largest x and of the smallest and largest y, not a mean: (100,50),
        // (300,150), (200,400) give (200,225).
        List<Float> xS = new ArrayList<>();
        List<Float> yS = new ArrayList<>();
        for (PointF pointF : pointFS) {
            if (pointF.x > 0 && pointF.y > 0) {
                xS.add(pointF.x);
                yS.add(pointF.y);
            }
        }

        if (xS.size() > 0) {
            // With one usable point, the list's first element is returned as is.
            if (xS.size() == 1) {
                return pointFS.get(0);
            }
            Collections.sort(xS);
            Collections.sort(yS);
            float averageX = (xS.get(0) + xS.get(xS.size() - 1)) / 2f;
            float averageY = (yS.get(0) + yS.get(yS.size() - 1)) / 2f;

            return new PointF(averageX, averageY);
        } else {
            return null;
        }
    }
}
