/*
 * Draws one sheet of the page curl with GL10 as one or two quads. CurlView sets the page rect, the
 * side the sheet lies on and the fold x, and onDrawFrame first uploads the CurlPage pictures when
 * they changed. It then draws the flat part and, while curling, the part beyond the fold, mirrored
 * over it. The setters and onDrawFrame are synchronized on the mesh, so a frame sees one
 * consistent rect, side and fold.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One sheet drawn by PageCurlRenderer. The sheet turns around the spine, the inner edge of the
 * right page rect. Lying on the right it shows its front; lying on the left (flipped) it shows its
 * back. While it turns, a vertical fold splits it: the part between the spine and the fold stays
 * flat and the rest is folded over the fold line, showing the other side.
 */
public class CurlMesh {

    private final CurlPage page = new CurlPage();
    // Rect of the right page in world coordinates (top > bottom); the left page mirrors it at
    // the spine.
    private final RectF rightRect = new RectF();
    private boolean flipped = false;
    private boolean curling = false;
    private float foldX;
    /**
     * Two GL texture names made on the first upload, with front at index 0 and back at index 1
     * (side - 1); null until then.
     */
    private int[] textureIds = null;

    public CurlPage getPage() {
        return page;
    }

    public synchronized void setRect(RectF rect) {
        rightRect.set(rect);
    }

    public synchronized void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Puts the fold at world x: between the spine and the outer right edge, it is the part of the
     * sheet that is still flat (a flat right sheet turns forward, a flipped sheet turns back).
     */
    public synchronized void setCurl(float foldX) {
        this.curling = true;
        this.foldX = foldX;
    }

    public synchronized void resetCurl() {
        curling = false;
    }

    public synchronized void onDrawFrame(GL10 gl) {
        // The rect stays empty until setRect, so nothing is drawn before the sheet has a place.
        if (rightRect.width() <= 0) {
            return;
        }
        // takeTexturesChanged runs first and clears its flag even while textureIds is still null,
        // so one upload covers both causes.
        if (page.takeTexturesChanged() || textureIds == null) {
            loadTextures(gl);
        }
        float spine = rightRect.left;
        float width = rightRect.width();
        if (!curling) {
            if (flipped) {
                // u runs from the outer edge (1) to the spine (0); the back picture is mirrored.
                drawQuad(gl, spine - width, spine, 1f, 0f, CurlPage.SIDE_BACK, 1f);
            } else {
                drawQuad(gl, spine, spine + width, 0f, 1f, CurlPage.SIDE_FRONT, 1f);
            }
            return;
        }
        if (!flipped) {
            // Turning forward: the fold runs from the outer edge (nothing turned) to the spine.
            float fold = Math.max(spine, Math.min(spine + width, foldX));
            // s is the texture u at the fold: spine 0, width 1 and fold 0.75 give s 0.75, so the
            // flat front shows u 0 to 0.75.
            float s = (fold - spine) / width;
            drawQuad(gl, spine, fold, 0f, s, CurlPage.SIDE_FRONT, 1f);
            // The part beyond the fold is mirrored over it, and the outer edge lands at 2 * fold -
            // outer. With the numbers above, the back is drawn from 0.5 to 0.75 with u 1 to 0.75,
            // darkened to 0.85.
            drawQuad(gl, 2 * fold - (spine + width), fold, 1f, s, CurlPage.SIDE_BACK, 0.85f);
        } else {
            // Turning back: the fold runs from the outer left edge to the spine.
            float fold = Math.max(spine - width, Math.min(spine, foldX));
            // In the mirrored case, spine 0, width 1 and fold -0.75 give s 0.75, and the flat back
            // spans -0.75 to 0 with u 0.75 to 0.
            float s = (spine - fold) / width;
            drawQuad(gl, fold, spine, s, 0f, CurlPage.SIDE_BACK, 1f);
            // Here the folded front spans -0.75 to -0.5 with u 0.75 to 1; at fold = spine it
            // covers the whole right page.
            drawQuad(gl, fold, 2 * fold - spine + width, s, 1f, CurlPage.SIDE_FRONT, 0.85f);
        }
    }

    private void loadTextures(GL10 gl) {
        if (textureIds == null) {
            textureIds = new int[2];
            gl.glGenTextures(2, textureIds, 0);
        }
        // A side without a usable bitmap is skipped and keeps whatever image its texture name
        // held. drawQuad checks the bitmap again and then paints the colour instead.
        for (int side = CurlPage.SIDE_FRONT; side <= CurlPage.SIDE_BACK; side++) {
            Bitmap bitmap = page.getTexture(side);
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[side - 1]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    /**
     * Draws the world span [x0, x1] of the page height with the given texture u at each end;
     * shade below 1 darkens the folded part.
     */
    private void drawQuad(GL10 gl, float x0, float x1, float u0, float u1, int side, float shade) {
        // A zero-width span happens at the ends of a turn, when either the flat or the folded part
        // has no width.
        if (x1 - x0 <= 0) {
            return;
        }
        float top = rightRect.top;
        float bottom = rightRect.bottom;
        // Corners are in triangle strip order: bottom left, bottom right, top left, top right.
        float[] vertices = {x0, bottom, x1, bottom, x0, top, x1, top};
        // Bitmap rows start at the top, so v is 1 at the bottom edge.
        float[] uv = {u0, 1f, u1, 1f, u0, 0f, u1, 0f};
        Bitmap bitmap = page.getTexture(side);
        // Without a live bitmap or texture names, the quad is filled with the side's colour,
        // scaled by shade, and with the colour's own alpha.
        boolean textured = bitmap != null && !bitmap.isRecycled() && textureIds != null;
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer(vertices));
        if (textured) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[side - 1]);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffer(uv));
            gl.glColor4f(shade, shade, shade, 1f);
        } else {
            int color = page.getColor(side);
            gl.glColor4f(shade * Color.red(color) / 255f, shade * Color.green(color) / 255f,
                    shade * Color.blue(color) / 255f, Color.alpha(color) / 255f);
        }
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        if (textured) {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // The colour is set back to white so that later drawing with the same GL state is not
        // tinted.
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private static FloatBuffer buffer(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, as the GL pointer calls read
        // it; position goes back to 0 so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
