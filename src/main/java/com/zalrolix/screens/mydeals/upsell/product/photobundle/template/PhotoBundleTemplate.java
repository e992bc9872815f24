/*
 * Defines a fixed 1125 by 1125 template with one list of photo slots per orientation, filled by
 * init during construction. addPhotoSlot stores each slot's position and mask size as fractions of
 * the template size, while corner offsets and the mask rect stay in template pixels. The view
 * factory later scales both kinds to screen size. getPhotoSlots picks a list by Orientation, and
 * getPhotoSlotNameBySize maps a size string to a slot name.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import android.graphics.RectF;
import android.text.TextUtils;

import java.util.ArrayList;

public class PhotoBundleTemplate {
    protected int width = 0;
    protected int height = 0;

    /**
     * Only init fills these lists. getPhotoSlots returns the lists themselves, so a caller that
     * modifies a returned list changes the template.
     */
    protected ArrayList<PhotoSlot> portraitSlots = new ArrayList<>();
    protected ArrayList<PhotoSlot> landscapeSlots = new ArrayList<>();

    public PhotoBundleTemplate() {
        init();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<PhotoSlot> getPhotoSlots(Orientation orientation) {
        return orientation.isLandscape() ? landscapeSlots : portraitSlots;
    }

    /**
     * Width and height are set before any slot is added because addPhotoSlot divides by them;
     * while both are still 0, the float divisions would give infinite or NaN fractions. Each list
     * is cleared first, so a second call rebuilds the slots instead of appending fifteen more.
     */
    public void init() {
        width = 1125;
        height = 1125;
        /*############ PORTRAIT PHOTO SLOTS START ############ */
        portraitSlots.clear();
        addPhotoSlot(portraitSlots, 0, 8, 10, 62, 122, 434, 542, 1, new int[]{0, 22, -22, 0, 0, -41, 22, -19});
        addPhotoSlot(portraitSlots, 1, 5, 7, 515, 67, 261, 365, 1, new int[]{8, 0, 0, 4, -4, -7, 0, -9});
        addPhotoSlot(portraitSlots, 2, 5, 7, 785, 72, 261, 365, 1, new int[]{8, 0, 0, 4, -4, -7, 0, -9});
        addPhotoSlot(portraitSlots, 3, 4, 6, 582, 465, 222, 333, 1, new int[]{10, 0, 0, 8, -8, -31, 0, -35});
        addPhotoSlot(portraitSlots, 4, 4, 6, 806, 465, 222, 333, 1, new int[]{10, 0, 0, 8, -8, -31, 0, -35});
        addPhotoSlot(portraitSlots, 5, 4, 6, 567, 773, 222, 333, 1, new int[]{10, 0, 0, 8, -8, -31, 0, -35});
        addPhotoSlot(portraitSlots, 6, 4, 6, 798, 772, 222, 333, 1, new int[]{10, 0, 0, 8, -8, -31, 0, -35});
        addPhotoSlot(portraitSlots, 7, 2, 3, 35, 674, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 8, 2, 3, 148, 660, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 9, 2, 3, 57, 834, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 10, 2, 3, 170, 820, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 11, 2, 3, 283, 704, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 12, 2, 3, 394, 690, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 13, 2, 3, 305, 865, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});
        addPhotoSlot(portraitSlots, 14, 2, 3, 416, 850, 130, 194, 1, new int[]{0, 14, -20, 0, 0, -36, 20, -22});

        /*############ LANDSCAPE PHOTO SLOTS START ############ */
        landscapeSlots.clear();
        addPhotoSlot(landscapeSlots, 0, 10, 8, 498, 97, 524, 419, 1, new int[]{0, 22, -43, 0, -21, -22, 22, 0});
        addPhotoSlot(landscapeSlots, 1, 7, 5, 709, 533, 350, 250, 1, new int[]{2, 0, -8, 6, -9, 0, 0, -3});
        addPhotoSlot(landscapeSlots, 2, 7, 5, 706, 794, 350, 250, 1, new int[]{2, 0, -8, 6, -9, 0, 0, -3});
        addPhotoSlot(landscapeSlots, 3, 6, 4, 83, 582, 323, 215, 1, new int[]{7, 0, -34, 10, -39, 0, 0, -7});
        addPhotoSlot(landscapeSlots, 4, 6, 4, 378, 595, 323, 215, 1, new int[]{7, 0, -34, 10, -39, 0, 0, -7});
        addPhotoSlot(landscapeSlots, 5, 6, 4, 80, 802, 323, 215, 1, new int[]{7, 0, -34, 10, -39, 0, 0, -7});
        addPhotoSlot(landscapeSlots, 6, 6, 4, 377, 811, 323, 215, 1, new int[]{7, 0, -34, 10, -39, 0, 0, -7});
        addPhotoSlot(landscapeSlots, 7, 3, 2, 147, 92, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 8, 3, 2, 301, 71, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 9, 3, 2, 160, 199, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 10, 3, 2, 315, 177, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 11, 3, 2, 118, 330, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 12, 3, 2, 271, 308, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 13, 3, 2, 131, 437, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
        addPhotoSlot(landscapeSlots, 14, 3, 2, 286, 415, 187, 125, 1, new int[]{0, 22, -33, 0, -22, -22, 11, 0});
    }

    /**
     * The slot is named "photo_slot_" plus index, so indexes must be unique within a list for
     * name-keyed lookups to stay distinct. slotW and slotH are stored as given, unlike the
     * position and mask size.
     */
    public void addPhotoSlot(ArrayList<PhotoSlot> slots, int index, float slotW, float slotH, float slotX, float slotY, float slotMaskWidth, float slotMaskHeight, float slotRotation, int[] slotCornerRadius) {
        PhotoSlot slot = new PhotoSlot();
        slot.name = "photo_slot_" + index;
        slot.width = slotW;
        slot.height = slotH;
        // For example, portrait slot 0 gets x = 62 / 1125 ≈ 0.0551 and maskWidth = 434 / 1125 ≈
        // 0.3858.
        slot.x = slotX / width;
        slot.y = slotY / height;
        slot.maskWidth = slotMaskWidth / width;
        slot.maskHeight = slotMaskHeight / height;
        slot.rotation = slotRotation;
        // [topLeftXOffset, topLeftYOffset, topRightXOffset, topRightYOffset, bottomRightXOffset, bottomRightYOffset, bottomLeftXOffset, bottomLeftYOffset]
        slot.cornerOffsets = slotCornerRadius;
        // The mask rect keeps the mask size before division, with its origin at 0,0.
        slot.maskRect = new RectF(0, 0, slotMaskWidth, slotMaskHeight);
        slots.add(slot);
    }

    /**
     * Matching ignores case and returns null for empty, null or unrecognized input. Each returned
     * name is the lowest-index portrait slot whose slotW and slotH equal the string's two numbers;
     * for example, "5x7" gives photo_slot_1. The landscape slot with the same name lists those two
     * numbers the other way round.
     */
    public String getPhotoSlotNameBySize(String slotSize) {
        if(TextUtils.isEmpty(slotSize)) {
            return null;
        }

        if("8x10".equalsIgnoreCase(slotSize)) {
            return "photo_slot_0";
        } else if("5x7".equalsIgnoreCase(slotSize)) {
            return "photo_slot_1";
        } else if("4x6".equalsIgnoreCase(slotSize)) {
            return "photo_slot_3";
        } else if("2x3".equalsIgnoreCase(slotSize)) {
            return "photo_slot_7";
        }

        return null;
    }

    /**
     * isLandscape is true only for Landscape, so getPhotoSlots returns the portrait list for
     * Portrait.
     */
    public enum Orientation {
        Portrait,
        Landscape;

        public boolean isLandscape() {
            return this == Landscape;
        }
    }
}
