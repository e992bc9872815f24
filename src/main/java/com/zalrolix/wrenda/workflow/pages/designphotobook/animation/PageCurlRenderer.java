/*
 * Draws a page-curl scene with OpenGL ES 1.x: an optional title under each page, then every
 * registered CurlMesh on top. onSurfaceCreated sets the fixed GL state. onSurfaceChanged sets the
 * viewport and a world rectangle that is 2 units tall with width scaled by the aspect ratio. It
 * then lays out the left and right page rectangles and sets an orthographic projection. setMargins
 * and setViewMode lay the pages out again, and each layout reports the page size in pixels through
 * RendererListener. The mesh list, margins and view mode are guarded by this object's monitor. The
 * page rectangles stay empty until an onSurfaceChanged call whose surface shape matches the
 * display orientation.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the curled page.
 */
public class PageCurlRenderer implements GLSurfaceView.Renderer
{
	// Rectangles for left and right page in OpenGL world coordinates that is
	// View coordinates [-1,1]x[1,-1]
	private RectF leftPageRect;
	/**
	 * In one-page mode this is the single visible page, and leftPageRect is the same rectangle
	 * moved one full page width to the left. In two-page mode it is the right half of the
	 * margin-inset area.
	 */
	private RectF rightPageRect;

	private static final String TAG = PageCurlRenderer.class.getSimpleName();

	/**
	 * Called without null checks for frame, surface-creation and page-size events, so it must be
	 * non-null.
	 */
	private RendererListener	listener;
	/**
	 * Margins are in view pixels; updatePageRects converts them into world units in proportion to
	 * the view size.
	 */
	private RectF	margins			= new RectF();
	/**
	 * Drawn in list order each frame; addCurlMesh keeps each mesh in the list at most once.
	 */
	private Vector<CurlMesh>	curlMeshes;
	/**
	 * Only 1 (one page) or 2 (two pages) is ever stored; see setViewMode.
	 */
	private int				    viewMode		 = 1;

	/**
	 * World bounds of the surface: top is 1 and bottom is -1, so RectF.height() is negative (-2).
	 * The rectangle is empty until the first accepted onSurfaceChanged.
	 */
	private RectF				surfaceRect			= new RectF();
	private int				   viewWidth;
	private int				   viewHeight;

	private int				   backgroundColor;
	/**
	 * Size in sp, converted to pixels with sp2px each time a title is drawn.
	 */
	private float		       titleTextSize 		= 13;
	private String             leftTitle;
	private String             rightTitle;

	public PageCurlRenderer(RendererListener listener) {
		this.listener = listener;

		curlMeshes = new Vector<CurlMesh>();
		leftPageRect = new RectF();
		rightPageRect = new RectF();
	}

	/**
	 * Removing every existing copy first moves a re-added mesh to the end of the list, so it is
	 * drawn last.
	 */
	public synchronized void addCurlMesh(CurlMesh mesh) {
		removeCurlMesh(mesh);
		curlMeshes.add(mesh);
	}

	/**
	 * 1 selects the left page and 2 the right; any other value gives null. The returned object is
	 * the live rectangle, which later layouts change in place.
	 */
	public RectF getPageRect(int index) {
		if (index == 1) {
			return leftPageRect;
		} else if (index == 2) {
			return rightPageRect;
		}
		return null;
	}

	// /////////////////////////////////////////////////////////////////////////
	// / GLSurfaceView.Renderer //
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
        // Memory is queried every frame only so it can be written to the debug log.
        ActivityManager actManager = (ActivityManager) PurpleRainApp.getLastInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        Logger.debug("Sys memory free", memInfo.availMem/1024/1024 + " M");

		// The listener runs before clearing and drawing, so any changes it makes to the meshes
		// show in this frame.
		listener.onDrawFrame();

		// Each 0–255 channel is scaled into 0–1 for GL; for example, 0x80 becomes about 0.502.
		gl.glClearColor(Color.red(backgroundColor) / 255.0f, Color.green(backgroundColor) / 255.0f,
						Color.blue(backgroundColor) / 255.0f, Color.alpha(backgroundColor) / 255.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		// Resets the modelview matrix only; the orthographic projection set in onSurfaceChanged
		// stays in effect.
		gl.glLoadIdentity();

        // Titles are drawn before the meshes, so a mesh covers a title wherever the two overlap.
        if (leftTitle != null && leftTitle.length() > 0) {
            drawPageTitle(gl, leftTitle, 1);
        }
        if (rightTitle != null && rightTitle.length() > 0) {
            drawPageTitle(gl, rightTitle, 2);
        }

		// The method is synchronized like addCurlMesh and removeCurlMesh, so the list cannot
		// change during this loop.
		for (int i = 0; i < curlMeshes.size(); i++) {
			curlMeshes.get(i).onDrawFrame(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Skips a surface whose shape disagrees with the display orientation, for example a
		// 1080x1920 surface while the display reports 1920x1080. The previous viewport and page
		// rectangles are kept.
		if ((isLandscape() && width < height)|| (!isLandscape() && width > height)) {
			Logger.error(TAG, "onSurfaceChanged--->Filtered, cause it is not real landscape");
			return;
		}
		
		gl.glViewport(0, 0, width, height);

		viewWidth = width;
		viewHeight = height;

		// Example: 1920x1080 gives a ratio of about 1.778, so x spans -1.778 to 1.778 and y spans
		// -1 to 1, and one world unit is the same length on both axes.
		float ratio = (float) width / height;
		surfaceRect.top = 1.0f;
		surfaceRect.bottom = -1.0f;
		surfaceRect.left = -ratio;
		surfaceRect.right = ratio;

		// Runs after viewWidth, viewHeight and surfaceRect are updated, because the layout reads
		// all three.
		updatePageRects();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The bottom is passed as -1 and the top as 1, so world y increases upward, the opposite
		// of screen pixels.
		GLU.gluOrtho2D(gl, surfaceRect.left, surfaceRect.right, surfaceRect.bottom, surfaceRect.top);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Only the initial value; onDrawFrame sets the clear colour from backgroundColor on every
		// frame.
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		// polygon smooth hint
		gl.glHint(3155, GL10.GL_NICEST);
		gl.glEnable(GL10.GL_LINE_SMOOTH);
		// Depth testing and face culling are off, so drawing order alone decides what is on top
		// and triangles of either winding are drawn.
		gl.glDisable(GL10.GL_DEPTH_TEST);

		gl.glDisable(GL10.GL_CULL_FACE);

		listener.onSurfaceCreated();
	}

	/**
	 * remove drops only one occurrence per call, so the loop repeats until none is left.
	 */
	public synchronized void removeCurlMesh(CurlMesh mesh) {
		while (curlMeshes.remove(mesh)) ;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * Sets the page margins.
	 * 
	 * @param left
	 *            Left margin
	 * @param top
	 *            Top margin
	 * @param right
	 *            Right margin
	 * @param bottom
	 *            Bottom margin
	 */
	public synchronized void setMargins(float left, float top, float right, float bottom) {
		// Values are stored without clamping and applied to the page rectangles straight away.
		margins.left = left;
		margins.top = top;
		margins.right = right;
		margins.bottom = bottom;

		updatePageRects();
	}

	/**
	 * Sets view mode. Can be 1 (one page) or 2 (two pages); other values
	 * are ignored.
	 * 
	 * @param mode
	 *            New view mode.
	 */
	public synchronized void setViewMode(int mode) {
		// Any value other than 1 or 2 leaves the mode and rectangles unchanged.
		if (mode == 1) {
		    viewMode = mode;
			updatePageRects();
		} else if (mode == 2) {
			viewMode = mode;
			updatePageRects();
		}
	}

	/**
	 * Translates screen coordinles into view coordinates.
	 */
	public void translate(PointF pt) {
		// Maps a pixel position (origin top-left, y down) into world units. Example: a
		// 1920-pixel-wide view with world width 3.556 maps x=960 to -1.778 + 1.778 = 0. Since
		// -height() is 2, y becomes 1 - 2·y/viewHeight, so row 0 maps to 1 and the last row to -1.
		// The result is only meaningful after onSurfaceChanged has set viewWidth and viewHeight.
		pt.x = surfaceRect.left + (surfaceRect.width() * pt.x / viewWidth);
		pt.y = surfaceRect.top - (-surfaceRect.height() * pt.y / viewHeight);
	}

	private synchronized void updatePageRects() {
		// Before the first accepted surface change, surfaceRect is all zeros and there is nothing
		// to lay out.
		if (surfaceRect.width() == 0 || surfaceRect.height() == 0) {
			return;
		}

		// 验证实际屏幕方向，与声明的方向是否一致，如果一致，则正常设定，如果不一致，则不予设定。
		if ((isLandscape() && viewWidth < viewHeight)|| (!isLandscape() && viewWidth > viewHeight)) {
			Logger.error(TAG, "updatePageRects--->Filtered, cause it is not real landscape");
			return;
		}
		
		// Margins shrink the surface proportionally. Example: with a 1920-pixel view and world
		// width 3.556, a 96-pixel left margin moves left by 0.178. Because height() is negative,
		// adding to top moves it down and subtracting from bottom moves it up, so both margins
		// inset the page.
		if (viewMode == 1) {
			rightPageRect.set(surfaceRect);
			rightPageRect.left += (surfaceRect.width() * (margins.left / viewWidth));
			rightPageRect.right -= (surfaceRect.width() * (margins.right / viewWidth));
			rightPageRect.top += (surfaceRect.height() * (margins.top / viewHeight));
			rightPageRect.bottom -= (surfaceRect.height() * (margins.bottom / viewHeight));

			leftPageRect.set(rightPageRect);
			// The left page matches the right page in size and sits one full page width to its
			// left.
			leftPageRect.offset(-leftPageRect.width(), 0);
			
			// Page size in view pixels
			int curPageWidthOnView = (int) (rightPageRect.width() * viewWidth / surfaceRect.width());
			int curPageHeightOnView = (int) (rightPageRect.height() * viewHeight / surfaceRect.height());
			
			listener.onPageSizeChanged(curPageWidthOnView, curPageHeightOnView);
		} else if (viewMode == 2) {
			// The two-page layout starts from the same margin-inset rectangle and then splits it
			// at its centre. Example: -1.6..1.6 becomes a left page of -1.6..0 and a right page of
			// 0..1.6.
			rightPageRect.set(surfaceRect);
			rightPageRect.left += surfaceRect.width() * (margins.left / viewWidth);
			rightPageRect.right -= surfaceRect.width() * (margins.right / viewWidth);
			rightPageRect.top += surfaceRect.height() * (margins.top / viewHeight);
			rightPageRect.bottom -= surfaceRect.height() * (margins.bottom / viewHeight);

			leftPageRect.set(rightPageRect);
			leftPageRect.right = (leftPageRect.right + leftPageRect.left) / 2;
			rightPageRect.left = leftPageRect.right;

			// Both halves are equal, so the right page's size stands for each page.
			int curPageWidthOnView = (int) (rightPageRect.width() * viewWidth / surfaceRect.width());
			int curPageHeightOnView = (int) (rightPageRect.height() * viewHeight / surfaceRect.height());
			
			listener.onPageSizeChanged(curPageWidthOnView, curPageHeightOnView);
		}
	}

	public interface RendererListener
	{
		/**
		 * Called before onDrawFrame is called.
		 */
		void onDrawFrame();

		/**
		 * Called at the end of onSurfaceCreated, after the GL state is set.
		 */
		void onSurfaceCreated();

		/**
		 * Called when page size changes.
		 *
         * @param width
         *            The new page width.
         * @param height
         *            The new page height.
         */
		void onPageSizeChanged(int width, int height);
	}

	/**
	 * Reads the display metrics on every call, so the result follows the device orientation, not
	 * the surface size.
	 */
	public boolean isLandscape()
	{
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(dm);
		
		return (dm.widthPixels > dm.heightPixels);
	}
    
    /**
     * Holds the single GL texture name used for the most recently drawn title.
     */
    private int[] textureIds = null;
    
    /**
     * Renders text to a bitmap, uploads it as a texture and draws it as a quad centred under the
     * given page. This happens on every call, so each frame rasterises and uploads each non-empty
     * title again.
     */
    private void drawPageTitle (GL10 gl, String text, int pageIndex) {
        gl.glEnable (GL10.GL_TEXTURE_2D);
        gl.glEnableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        // Deletes the previous title texture before making a new one, so only one title texture
        // exists between calls.
        if (textureIds != null) {
            gl.glDeleteTextures (1, textureIds, 0);
        }

        gl.glGenTextures (1, textureIds = new int [1], 0);
        gl.glBindTexture (GL10.GL_TEXTURE_2D, textureIds[0]);

        // Nearest filtering with edge clamping; the quad is sized from the bitmap's pixel
        // dimensions.
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        Bitmap pageTitle = AppUtils.getFontBitmap(PurpleRainApp.getLastInstance(), CommonUtils.sp2px(PurpleRainApp.getLastInstance(), titleTextSize), text, Color.WHITE, Color.parseColor("#424545"));
        // Uploads the bitmap to mip level 0 of the bound texture.
        GLUtils.texImage2D (GL10.GL_TEXTURE_2D, 0, pageTitle, 0);
        
        int width = pageTitle.getWidth();
        // Bitmap width in world units. Example: 200 pixels in a 1920-pixel view with world width
        // 3.556 gives about 0.370.
        float textureBottomInView = ((float)width / viewWidth) * surfaceRect.width();
        
        int height = pageTitle.getHeight();
        // The gap is 30dp in pixels minus the bitmap height. Scaling it by the negative surface
        // height makes the offset negative, which puts the quad below the page. Example: with
        // viewHeight 1080, 30dp = 60px and a 40px bitmap, the gap is 20px, about -0.037 in world
        // units. The bitmap height becomes about -0.074, so the quad spans page bottom -0.037 down
        // to -0.111.
        float diff = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30.0f) - (float)height;
        
        float textureBottomInViewY = (diff / viewHeight) * surfaceRect.height();
       	float textureHeightInViewY = ((float)height / viewHeight) * surfaceRect.height();
        
        // The pixels are already in the texture, so the bitmap is released now.
        pageTitle.recycle();

        // t=0 goes with the first two vertices, which form the upper edge of the quad, so the
        // bitmap's top row appears at the top and the text reads upright.
        float[] texture = { // Mapping coordinates for the vertices
                            0.0f, 0.0f,
                            1.0f, 0.0f,
                            0.0f, 1.0f,
                            1.0f, 1.0f
        };
        
		// The x range is centred on the page: each side is inset by half of (page width - text
		// width). The y range starts at the bottom edge and adds the two negative offsets.
		float[] pageTitleRect = null;
        if (pageIndex == 1) {
        	pageTitleRect = new float[] {
            						  // Mapping coordinates for the vertices
    				  leftPageRect.left + ((leftPageRect.width() - textureBottomInView) / 2), leftPageRect.bottom + textureBottomInViewY,
    				  leftPageRect.right - ((leftPageRect.width() - textureBottomInView) / 2), leftPageRect.bottom + textureBottomInViewY,
    				  leftPageRect.left + ((leftPageRect.width() - textureBottomInView) / 2), leftPageRect.bottom + textureHeightInViewY + textureBottomInViewY,
    				  leftPageRect.right - ((leftPageRect.width() - textureBottomInView) / 2), leftPageRect.bottom + textureHeightInViewY + textureBottomInViewY,
        	};
        } else if (pageIndex == 2) {
        	pageTitleRect = new float[] { // Mapping coordinates for the vertices
    				  rightPageRect.left + ((rightPageRect.width() - textureBottomInView) / 2), rightPageRect.bottom + textureBottomInViewY,
    				  rightPageRect.right - ((rightPageRect.width() - textureBottomInView) / 2), rightPageRect.bottom + textureBottomInViewY,
    				  rightPageRect.left + ((rightPageRect.width() - textureBottomInView) / 2), rightPageRect.bottom + textureHeightInViewY + textureBottomInViewY,
    				  rightPageRect.right - ((rightPageRect.width() - textureBottomInView) / 2), rightPageRect.bottom + textureHeightInViewY + textureBottomInViewY,
        	};
        }
        
        FloatBuffer pageTitleBuffer = bufferUtil(texture);
        gl.glTexCoordPointer (2, GL10.GL_FLOAT, 0, pageTitleBuffer);
        
        FloatBuffer rectBuffer = bufferUtil(pageTitleRect);
        gl.glVertexPointer (2, GL10.GL_FLOAT, 0, rectBuffer);
        
        // The four vertices run lower-left... in strip order: first edge left, first edge right,
        // far edge left, far edge right. As a triangle strip they form two triangles that fill the
        // rectangle.
        gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
        
        // Turns the enabled states back off, so the mesh drawing that follows starts with them
        // disabled.
        gl.glDisableClientState (GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable (GL10.GL_TEXTURE_2D);
    }
    
    /**
     * Wraps the array in a direct, native-order buffer that GL pointer calls can read; each float
     * takes 4 bytes.
     */
    public FloatBuffer bufferUtil(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer mBuffer = bb.asFloatBuffer();
		// put leaves the position at the end, so it is rewound to 0 so that GL reads from the
		// first element.
		mBuffer.put(arr);
		((Buffer) mBuffer).position(0);
		return mBuffer;
	}
    
    /**
     * Titles are only stored here and are used on the next frame; a null or empty title is
     * skipped.
     */
    public void setPageTitles (String left, String right) {
        Logger.debug(TAG, "setPageTitles--->left = " + left + ", right = " + right);
        leftTitle = left;
        rightTitle = right;
    }
}
