/*
 * Declares the single operation that locates faces in a bitmap and reports them as image-relative
 * results.
 */
package com.zalrolix.fplib.facedetection;

import android.graphics.Bitmap;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

public interface FaceDetector2 {
    // 获取到人脸中心后，均值，然后得到百分比坐标，x,y 0~1 存放pointF 中
    WDFaceResult getCenterPoint(Bitmap bmp, Photo photo);
}
