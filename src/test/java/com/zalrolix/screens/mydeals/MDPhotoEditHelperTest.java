/*
 * Builds an MDPhotoEditHelper with a 100 by 100 view and frame, no bleed and a 300 by 200 bitmap,
 * and gives it an MDCartItem holding one detected face. Calling doMouthDetect twice at the same
 * point must be stable: the zoom after the second call equals the first, and the face stored in
 * the item keeps its size.
 */
package com.zalrolix.screens.mydeals;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.mode.WDFace;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where a MyDeals slot places its photo from the detected faces.
 */
@RunWith(RobolectricTestRunner.class)
public class MDPhotoEditHelperTest {

    /**
     * Makes a square face box in relative coordinates, with width and height both set to size.
     */
    private static WDFace face(double x, double y, double size) {
        WDFace face = new WDFace();
        face.relativeX = x;
        face.relativeY = y;
        face.relativeWidth = size;
        face.relativeHeight = size;
        return face;
    }

    @Test
    public void placingOnTheMouthAgainKeepsTheDetectedFace() {
        MDCart.MDCartItem item = new MDCart.MDCartItem();
        item.setTotalFace(face(0.2, 0.2, 0.4));
        item.setFaces(new ArrayList<>());
        item.getFaces().add(face(0.2, 0.2, 0.4));
        MDPhotoEditHelper helper = new MDPhotoEditHelper();
        helper.setViewSize(new SizeF(100, 100));
        helper.setBleeding(new RectF());
        helper.setFrameSize(new SizeF(100, 100));
        helper.setBitmap(new MDPhotoEditHelper.BitmapSize(300, 200));
        helper.initFaceInfo(item);

        helper.doMouthDetect(0.5f, 0.7f);
        float zoom = helper.getCurrentMeta().zoom;
        helper.doMouthDetect(0.5f, 0.7f);

        assertEquals(zoom, helper.getCurrentMeta().zoom, 0f);
        // 0.4 is the width the face was created with, so any other value would mean doMouthDetect
        // wrote into the item's face list.
        assertEquals(0.4, item.getFaces().get(0).relativeWidth, 0);
    }
}
