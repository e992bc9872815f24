/*
 * Adds face-detection targets to the mug photo slot; mouth detection applies only when both face
 * values are positive.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

public class PhotoSlot extends com.zalrolix.screens.mydeals.upsell.product.mug.slot.PhotoSlot {

    public float needWidth;
    public float needHeight;
    public float faceVAnchor;
    public float faceMouthWidthRatio;

    public boolean isMouthDetecting(){
        return faceMouthWidthRatio>0 && faceVAnchor>0;
    }
}
