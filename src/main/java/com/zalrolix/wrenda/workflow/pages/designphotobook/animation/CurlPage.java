/*
 * Holds the two sides of a sheet, each with a bitmap and a fallback colour, plus a changed flag
 * that CurlMesh reads and clears before uploading. The provider fills it through setTexture and
 * setColor after reset. Every method is synchronized, because the view writes while the mesh
 * reads.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Content of one sheet of the curl: the picture or plain colour of its front (side 1, seen while
 * the sheet lies on the right) and of its back (side 2, seen once it is turned to the left). The
 * back picture is given mirrored, as the provider draws it.
 */
public class CurlPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;
    /**
     * SIDE_BOTH has both bits set, so setTexture and setColor given it change both front and back.
     */
    public static final int SIDE_BOTH = 3;

    private Bitmap textureFront;
    private Bitmap textureBack;
    private int colorFront = Color.WHITE;
    private int colorBack = Color.WHITE;
    private boolean texturesChanged = false;

    public synchronized void setTexture(Bitmap texture, int side) {
        if ((side & SIDE_FRONT) != 0) {
            textureFront = texture;
        }
        if ((side & SIDE_BACK) != 0) {
            textureBack = texture;
        }
        // Any call marks a change, even one that sets the same bitmap again.
        texturesChanged = true;
    }

    /**
     * A colour replaces the picture of that side.
     */
    public synchronized void setColor(int color, int side) {
        if ((side & SIDE_FRONT) != 0) {
            colorFront = color;
            textureFront = null;
        }
        if ((side & SIDE_BACK) != 0) {
            colorBack = color;
            textureBack = null;
        }
        texturesChanged = true;
    }

    public synchronized Bitmap getTexture(int side) {
        // Only SIDE_BACK selects the back; SIDE_FRONT and SIDE_BOTH both return the front.
        return side == SIDE_BACK ? textureBack : textureFront;
    }

    public synchronized int getColor(int side) {
        return side == SIDE_BACK ? colorBack : colorFront;
    }

    /**
     * True once after the content changed; the mesh then uploads it again.
     */
    public synchronized boolean takeTexturesChanged() {
        boolean changed = texturesChanged;
        // Reading clears the flag, so when there are two callers only the first sees the change.
        texturesChanged = false;
        return changed;
    }

    public synchronized void reset() {
        textureFront = null;
        textureBack = null;
        colorFront = Color.WHITE;
        colorBack = Color.WHITE;
        // Marks a change so that the next frame uploads again, even though no bitmap is left.
        texturesChanged = true;
    }
}
