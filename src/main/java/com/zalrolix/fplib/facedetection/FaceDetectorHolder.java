/*
 * Each new holder stores the given detector in a static field, replacing whatever detector the
 * previous holder stored.
 */
package com.zalrolix.fplib.facedetection;

import com.google.android.gms.vision.face.FaceDetector;

/**
 * Keeps the detector of the latest detection run reachable while it runs.
 */
public class FaceDetectorHolder {
    private static FaceDetector sDetector;

    public FaceDetectorHolder(FaceDetector detector) {
        sDetector = detector;
    }
}
