/*
 * Shows the photo being edited and lets the user drag, pinch-zoom and twist it. Each gesture is
 * written into the FrameFitPhotoEditHelper's current meta, and the view's image matrix is rebuilt
 * from that helper's getMatrix. TouchListener turns touch events into helper calls (offset, zoom,
 * rotateCCW90, applyNoBlankLimit). On release, animateToMatrix eases the shown matrix to the
 * corrected one, and the shared animating flag blocks touches meanwhile. Filters are rebuilt from
 * originalDrawable, which setImageBitmap stores, so setImageBitmap must run before
 * setInitialMaskHelper or filterEffectBitmap; setImageMatrix also recomputes face rectangles that
 * onDraw outlines when a stored preference is on.
 */
package com.alnoro.freeprints.workflow.pages.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase.ImageMeta;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.fplib.workflow.edit.gesture.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Image view whose matrix is driven by maskHelper; touches do nothing useful until a helper is
 * attached through setInitialMaskHelper, since onTouch returns false while maskHelper is null.
 */
public class ImageTouchView extends AppCompatImageView {
    private static final String TAG = ImageTouchView.class.getSimpleName();
    
    /**
     * Holds the image's position, zoom, rotation and filter; gestures change it first and the
     * view's matrix is then read back from getMatrix(getCurrentMeta()).
     */
    protected FrameFitPhotoEditHelper maskHelper;
    /**
     * Created on the first flipBitmapH call and reused afterwards, so its listener, interpolator
     * and 500 ms duration are set only once.
     */
    protected com.alnoro.freeprints.workflow.pages.edit.ImageTouchView.FlipAnimation flipAnimation;

    /**
     * True from the start of animateToMatrix until its final frame; while set, onTouch consumes
     * events without acting on them, so gestures cannot change the helper mid-animation.
     */
    protected boolean animating = false;
    /**
     * Unfiltered drawable captured by setImageBitmap; the filter methods reset the view to it
     * before building gray or sepia, so effects are not stacked on an already filtered image.
     */
    protected BitmapDrawable originalDrawable = null;
    /**
     * Gates feeding touch events to the RotateGestureDetector, which is what changes
     * rotationDegrees.
     */
    private boolean gestureDetectorEnabled = false;
    /**
     * Accumulated twist in degrees; ACTION_MOVE switches to ROTATE once its magnitude passes 5,
     * and the pointer-up handler snaps it to quarter turns and then resets it to 0.
     */
    private float rotationDegrees = 0;
    /**
     * Time of the last ACTION_DOWN; ACTION_UP treats a touch lifted within 200 ms of it as a
     * possible click.
     */
    long lastTapTime = 0;

    
    private RotateGestureDetector gestureDetector;

    /**
     * Installed as the View touch listener only by addTouchSupport, but dispatchTouchEvent also
     * calls it directly for multi-pointer events.
     */
    protected TouchListener touchListener = new TouchListener();
    protected OnImageGestureListener gestureListener = null;
    
    
    /**
     * Both stay -1 until the first onSizeChanged; onDraw uses them as the destination corners of
     * its perspective mapping.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Source quadrilateral for the perspective mapping in onDraw, read only while srcRectEnabled
     * is true.
     */
    private RectF srcRect;
    /**
     * Eight offsets added to the view's corner coordinates in onDraw, as x,y pairs for top-left,
     * top-right, bottom-right and bottom-left; it must hold at least eight values when the mapping
     * is used.
     */
    private float[] dstMargins;
    private boolean srcRectEnabled = false;
    protected OnImageChangeListener imageChangeListener = null;
    protected OnImageClickListener imageClickListener = null;
    /**
     * Scaled touch slop in pixels from ViewConfiguration: a single finger moving past it starts a
     * drag, and a finger spacing change past it starts a zoom.
     */
    private int touchSlop = 0;
    /**
     * Screen-space coordinates of the latest ACTION_DOWN and of the current event, compared by
     * hasMovedBeyondSlop.
     */
    private int downRawX;
    private int downRawY;
    private int currentRawX;
    private int currentRawY;
    /**
     * Stored by setCustomPhotoViewMode, which also sets the background from it.
     */
    private CustomPhotoView.PhotoViewMode photoViewMode;

    /**
     * Told through setMode whether a gesture is active: true on entering DRAG, ZOOM or ROTATE,
     * false on returning to NONE.
     */
    public interface OnImageGestureListener {
        void onImageGestureChanged(boolean zooming);
    }

    /**
     * Called after finger lifts that end a touch, so the listener can read the helper's updated
     * state.
     */
    public interface OnImageChangeListener {
        void imageChanged(View view);
    }

    /**
     * Invoked on ACTION_UP when the touch counts as a tap.
     */
    public interface OnImageClickListener {
        void onClick(View view);
    }

    /**
     * Sets the gesture-state listener that setMode notifies; it does not install a View touch
     * listener, which addTouchSupport does.
     */
    public void setTouchListener(OnImageGestureListener listener) {
        gestureListener = listener;
    }

    public ImageTouchView(Context context, AttributeSet atts) {
        super(context, atts);
        init(context);
    }

    public ImageTouchView(Context context, AttributeSet atts, int defStyleAttr) {
        super(context, atts, defStyleAttr);
        init(context);
    }

    /**
     * Records the new drawable as the unfiltered original; the cast relies on the framework
     * wrapping the bitmap in a BitmapDrawable.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        originalDrawable = (BitmapDrawable)getDrawable();
    }

    /**
     * Combined face region from the helper and its view-space rectangle, outlined in red by
     * onDraw; cleared by resetFaceInfo and at the start of each getFaceRect pass.
     */
    private WDFace totalFace = null;
    private RectF totalFaceRect = null;
    
    /**
     * Shared by both constructors: builds the rotate detector whose listener updates
     * rotationDegrees, reads the touch slop and prepares the 1dp stroke paint for face outlines.
     */
    private void init(Context context) {
        gestureDetector = new RotateGestureDetector(context, new RotateListener());
        
    	ViewConfiguration vc = ViewConfiguration.get(context);
    	touchSlop = vc.getScaledTouchSlop();
    	
		facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setColor(0xFFFFFF00);
		facePaint.setStrokeWidth(AppUtils.dipToPixels(1));
    	
    }
    
    
    // for debug
	private Paint facePaint;
    /**
     * View-space rectangles computed by getFaceRect and drawn by onDraw; null means nothing to
     * draw.
     */
    private List<RectF> faceRects = null; // for debug
    /**
     * Face rectangles are recomputed before the matrix is applied, so every gesture step and
     * animation frame refreshes them; they are mapped with the helper's current matrix rather than
     * the argument, so during an animation they sit at the target position.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
    	getFaceRect();
    	
        super.setImageMatrix(matrix);
    }

    
	/**
	 * Rebuilds faceRects and totalFaceRect in view coordinates by mapping bitmap-space boxes
	 * through the helper's current matrix; with no helper or no bitmap it returns at once and
	 * leaves the previous rectangles in place.
	 */
	private void getFaceRect() {
		// for debug, face detection
		if(maskHelper!=null && maskHelper.getBitmap()!=null){
			

			Matrix matrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
			
			// Both outputs are cleared first, so a pass that finds no faces leaves nothing to
			// draw.
			faceRects = null;
			totalFaceRect = null;
			
			// Without a usable eye position, a marker a tenth of the bitmap's size is drawn at the
			// top-left corner: red fill when a coordinate is -2, yellow fill when both are -1 or
			// the eye center is unknown.
			if(maskHelper.getEyeCenter() == null || !maskHelper.hasEyePosition()){
				
				faceRects = new ArrayList<RectF>();
				
				PointF eye = maskHelper.getEyeCenter();
				int bitmapW = maskHelper.getBitmap().getWidth();
				int bitmapH = maskHelper.getBitmap().getHeight();

				// The else branch runs when the eye is null or either coordinate is -1; a center
				// that has neither -1 nor -2 adds no marker and leaves faceRects empty.
				if(eye != null && eye.x != -1f && eye.y != -1f)
				{
					if(eye.x == -2f || eye.y == -2f)
					{
						facePaint.setColor(0xffFF0000);	
						facePaint.setStyle(Paint.Style.FILL);
						// Example: for a 1000x800 bitmap the marker spans (0,0) to (100,80) in
						// bitmap space before mapping to the view.
						RectF faceRect = new RectF(0f, 0f,bitmapW*.1f,bitmapH*.1f);
						matrix.mapRect(faceRect);
						faceRects.add(faceRect);
					}						
				}
				else 
				{
					facePaint.setColor(0xFFFFFF00);	
					facePaint.setStyle(Paint.Style.FILL);
					RectF faceRect = new RectF(0f, 0f,bitmapW*.1f,bitmapH*.1f);
					matrix.mapRect(faceRect);
					faceRects.add(faceRect);
				}
			}
			else {
				// With a known eye position, faces are outlined instead of filled.
				facePaint.setStyle(Paint.Style.STROKE);
				if(maskHelper.getFaces()!=null && maskHelper.getFaces().size()>0){
				faceRects = new ArrayList<RectF>();
				for(WDFace face : maskHelper.getFaces())
				{
					int bitmapW = maskHelper.getBitmap().getWidth();
					int bitmapH = maskHelper.getBitmap().getHeight();
					// Face boxes are stored as fractions of the bitmap; for example relativeX 0.25
					// and relativeWidth 0.5 on a 1000-pixel-wide bitmap give a left edge of 250
					// and a right edge of 750.
					RectF faceRect = new RectF((float)face.relativeX*bitmapW,  
							(float)face.relativeY*bitmapH,
							(float)(face.relativeX*bitmapW + face.relativeWidth*bitmapW), 
							(float)(face.relativeY*bitmapH + face.relativeHeight*bitmapH));
					matrix.mapRect(faceRect);
					
					
				faceRects.add(faceRect);
				}
				facePaint.setColor(0xFFFFFF00);
				}	
			
			
				// The combined face box is padded by 1dp plus one pixel on every side and clamped
				// to the bitmap bounds before mapping, so its outline sits just outside the faces
				// without leaving the image.
				if(maskHelper.getTotalFace()!=null){
					
					totalFace = maskHelper.getTotalFace();
				
				int bitmapW = maskHelper.getBitmap().getWidth();
				int bitmapH = maskHelper.getBitmap().getHeight();
				totalFaceRect = new RectF(
						Math.max((float)totalFace.relativeX*bitmapW-AppUtils.dipToPixels(1)-1,0),  
						Math.max((float)totalFace.relativeY*bitmapH-AppUtils.dipToPixels(1)-1,0),
						Math.min((float)(totalFace.relativeX*bitmapW + totalFace.relativeWidth*bitmapW+AppUtils.dipToPixels(1)+1.0), bitmapW), 
						Math.min((float)(totalFace.relativeY*bitmapH + totalFace.relativeHeight*bitmapH+AppUtils.dipToPixels(1)+1.0), bitmapH));
				matrix.mapRect(totalFaceRect);
				
			}
			}
		}
	}

    /**
     * The reference is kept as given, so onDraw reads whatever the rectangle holds at draw time.
     */
    public void setSrcRect (RectF r)
    {
    	this.srcRect = r;
    }
    
    public void setDstMargins (float[] margins) {
    	this.dstMargins = margins;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Recorded for onDraw, which maps the source quad onto these dimensions.
    	this.viewWidth = w;
    	this.viewHeight = h;
    }

    /**
     * With srcRectEnabled, maps srcRect's corners onto the view's corners shifted by dstMargins
     * and draws the image through that perspective, or draws nothing while the size or drawable is
     * missing; otherwise draws normally. Face overlays are drawn afterwards on the same canvas, so
     * they take on any perspective applied above.
     */
    @Override 
    protected void onDraw (Canvas canvas) {
        if (srcRectEnabled) {
	    	if (viewWidth!=1 && viewHeight!=-1 && getDrawable()!=null) {
	    	
	        // Corners are listed clockwise from top-left, in the same order as dst, so
	        // setPolyToPoly pairs them one to one.
	        float[] src = new float[8];
	        src[0] = srcRect.left;
	        src[1] = srcRect.top;
	        src[2] = srcRect.right;
	        src[3] = srcRect.top;
	        src[4] = srcRect.right;
	        src[5] = srcRect.bottom;
	        src[6] = srcRect.left;
	        src[7] = srcRect.bottom;
	        
	
	        float[] dst = new float[8];
	        dst[0] = 0;     dst[1] = 0;
	        dst[2] = viewWidth;  dst[3] = 0;
	        dst[4] = viewWidth;  dst[5] = viewHeight;
	        dst[6] = 0;     dst[7] = viewHeight;
	    	
	        float newDst[] = new float[8];
	        // Example: a value of 10 in slot 0 moves the destination top-left corner 10 pixels to
	        // the right.
	        for (int i = 0; i < 8; i++) newDst[i] = dst[i] + dstMargins[i];
	
	        Matrix skewMatrix = new Matrix();
	        // Four point pairs give a full perspective transform rather than only an affine one.
	        skewMatrix.setPolyToPoly(src, 0, newDst, 0, 4);
	
	        if (canvas.getMatrix()==null) canvas.setMatrix(skewMatrix);
	        else canvas.concat(skewMatrix);
	        
	        super.onDraw(canvas);
	    	}
        }
        else
        	super.onDraw(canvas);

        // Overlays are drawn only when the ShowFaceRectOption preference is true; it defaults to
        // false.
        if (SecurePreferenceManager.instance().getBoolean("ShowFaceRectOption", false)){
		if(faceRects!=null && faceRects.size()>0){
	
			// A FILL style marks the red or yellow corner marker from getFaceRect, whose color is
			// kept; outlines are set back to yellow because drawing the combined box below leaves
			// the paint red.
			if(facePaint.getStyle() != Paint.Style.FILL)
				facePaint.setColor(0xFFFFFF00);
			for(RectF faceRect : faceRects)
				canvas.drawRect(faceRect, facePaint);
		}
	
		// Empty or zero-size boxes are skipped.
		if (totalFaceRect!=null && totalFaceRect.width()>0 && totalFaceRect.height()>0){
			facePaint.setColor(0xffFF0000);	
			canvas.drawRect(totalFaceRect, facePaint);
		}	
        }
    }
            
    public void setImageChangeListener (OnImageChangeListener listener) {
    	this.imageChangeListener = listener;
    }
    
    public void setImageOnClickListener (OnImageClickListener listener) {
    	this.imageClickListener = listener;
    }
    
    
    /**
     * Attaches a helper and shows its current state: face info is cleared, the unfiltered image
     * and helper matrix are shown, and a gray or sepia drawable is built only when the meta asks
     * for something other than color.
     */
    public void setInitialMaskHelper (FrameFitPhotoEditHelper helper) {
    	
    	resetFaceInfo();
    	
        maskHelper = helper;
        
        ImageMeta meta = helper.getCurrentMeta();
        
        // The original drawable and matrix are restored first, so the filter is built from the
        // unfiltered image, and the image shown is now in color.
        setImageDrawable(originalDrawable);
        currentFilter = ImageMeta.filterEffect_Color;
        setImageMatrix(maskHelper.getMatrix(meta));
        
        
        
        // currentFilter was just set to color, so color metas skip filter work here; any other
        // value is recorded, even one that matches neither branch.
        if(meta.filterEffect != currentFilter)
        {
        	if(meta.filterEffect == ImageMeta.filterEffect_Gray)
	        {
	        	BitmapDrawable drawable = (BitmapDrawable)getDrawable();
	        	drawable = FrameFitPhotoEditHelper.grayBitmap(getResources(), drawable);
	        	this.setImageDrawable(drawable);
	        }
	        else if(meta.filterEffect == ImageMeta.filterEffect_Sepia)
	        {
	        	BitmapDrawable drawable = (BitmapDrawable)getDrawable();
	        	drawable = FrameFitPhotoEditHelper.sepiaBitmap(getResources(), drawable);
	        	this.setImageDrawable(drawable);
	        }
        	currentFilter = meta.filterEffect;
        }
    }

    /**
     * Clears the face overlays; the next setImageMatrix recomputes them once a helper is set.
     */
    public void resetFaceInfo() {
    	totalFace = null;
    	totalFaceRect = null;
    	faceRects = null;
    }
    
    /**
     * Same as setInitialMaskHelper but without the color pre-check; a color meta builds no filter
     * and leaves currentFilter set to color.
     */
    public void setInitialMaskHelper_AlwaysApplyFilter (FrameFitPhotoEditHelper helper) {
    	
    	resetFaceInfo();
    	
        maskHelper = helper;
        
        ImageMeta meta = helper.getCurrentMeta();
        
        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(meta));
        

        
        if(meta.filterEffect == ImageMeta.filterEffect_Gray)
        {
        	BitmapDrawable drawable = (BitmapDrawable)getDrawable();
        	drawable = FrameFitPhotoEditHelper.grayBitmap(getResources(), drawable);
        	this.setImageDrawable(drawable);
        }
        else if(meta.filterEffect == ImageMeta.filterEffect_Sepia)
        {
        	BitmapDrawable drawable = (BitmapDrawable)getDrawable();
        	drawable = FrameFitPhotoEditHelper.sepiaBitmap(getResources(), drawable);
        	this.setImageDrawable(drawable);
        }
        
        currentFilter = meta.filterEffect;
    }
    
    public FrameFitPhotoEditHelper getMaskHelper () {
    	return maskHelper;
    }
    
    /**
     * Turns the image a quarter counterclockwise in the helper, re-fits it so no blank area shows,
     * then animates from the shown matrix to the new one; false makes the turn run
     * counterclockwise, since the two-argument animateToMatrix recovers only the size of the
     * angle.
     */
    public void rotateCCW90 () {
    	
    	if(maskHelper == null)
    		return;
    	
    	maskHelper.rotateCCW90();

    	maskHelper.applyNoBlankLimit();

    	
    	Matrix newMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
    	
    	animateToMatrix(newMatrix, false);
    }

    /**
     * Filter effect currently shown; filterEffectBitmap toggles it between color and gray.
     */
    int currentFilter = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
    /**
     * Toggles between color and gray: the view is reset to originalDrawable, the new effect is
     * built from it, saved to the helper and displayed; any non-color state, sepia included,
     * toggles to color.
     */
    public void filterEffectBitmap () {
    	if(maskHelper == null)
    		return;
    	
    	ImageMeta meta = maskHelper.getCurrentMeta();
    	
    	BitmapDrawable drawable;
        setImageDrawable(originalDrawable);
        setImageMatrix(maskHelper.getMatrix(meta));
                
        drawable = (BitmapDrawable)getDrawable();
        if(currentFilter == PhotoEditHelperBase.ImageMeta.filterEffect_Color)
        {
        	currentFilter = PhotoEditHelperBase.ImageMeta.filterEffect_Gray;
        	drawable = FrameFitPhotoEditHelper.grayBitmap(getResources(), drawable);
        }
        else
        {
        	currentFilter = PhotoEditHelperBase.ImageMeta.filterEffect_Color;
        	drawable = FrameFitPhotoEditHelper.colorBitmap(getResources(), drawable);
        }
        maskHelper.filterEffect(currentFilter);
        this.setImageDrawable(drawable);
       
    }
    
    /**
     * Mirrors the image in the helper and plays a 3D flip whose axis is chosen from the rotation
     * held before the flip.
     */
    public void flipBitmapH () {
    	if(maskHelper == null)
    		return;
    	

    	
    	// Read before the flip, so the axis choice below uses the pre-flip rotation.
    	ImageMeta meta = maskHelper.getRelativeMeta();
    	
    	maskHelper.flipBitmapH();
    	maskHelper.applyNoBlankLimit();
    	
    	if (flipAnimation==null) {
    		flipAnimation = new FlipAnimation();
    		flipAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {} 
				// Reapplies the helper's current matrix when the flip ends, so the view matches
				// the helper after the animation.
				@Override public void onAnimationEnd(Animation animation) {
					setImageMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
				}
			});
    		flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    		flipAnimation.setDuration(500);
    	}
    	// FlipAnimation swaps this matrix in at the halfway point, when the image is edge-on and
    	// the change cannot be seen.
    	flipAnimation.setMatrix(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
    	boolean flipY = true;
    	// Within 0.5 radians of a quarter or three-quarter turn the image is sideways, so the flip
    	// runs about the X axis; example: rotate 1.6 differs from pi/2 by about 0.03, so flipY
    	// becomes false.
    	if (Math.abs(meta.rotate - Math.PI/2) < 0.5 || Math.abs(meta.rotate - Math.PI/2*3) < 0.5)
    		flipY = false;
    	if (flipY) flipAnimation.setRotateXYZ(false, true, false);
    	else flipAnimation.setRotateXYZ(true, false, false);
    	startAnimation(flipAnimation);
    }
    
    public void addTouchSupport() {
        setOnTouchListener(touchListener);
    }

	/**
	 * When true, dispatchTouchEvent does not ask the parent to stop intercepting touches.
	 */
	private boolean forceInterceptTouch = false;
    
    public void setParentForceInterceptTouchEvent(boolean force) {
    	forceInterceptTouch  = force;
    }

    
    /**
     * Unless forced, asks the parent not to intercept, so drags and pinches stay with this view.
     * Multi-pointer events go straight to touchListener and skip normal dispatch, so pinches are
     * handled even without addTouchSupport; single-pointer events take the normal path.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		if(getParent()!=null && !forceInterceptTouch)
			getParent().requestDisallowInterceptTouchEvent(true);
    	
        if (ev.getPointerCount() > 1)
            return touchListener.onTouch(this, ev);
        else
            return super.dispatchTouchEvent(ev);
    }
    
    
    /**
     * Animates over 300 ms from the shown matrix to finalMatrix by splitting the change into a
     * move of the view center, a uniform scale from the change matrix and an explicit angle in
     * degrees, with -1 and 0 both meaning no turn; frames are posted to the view's queue until
     * done, then finalMatrix is set exactly and the listener, if any, is called with a null
     * animation.
     */
    private void animateToMatrix (final Matrix finalMatrix, final boolean scaleUp, final Animation.AnimationListener listener, final int rotate) {
    	final Matrix oldMatrix = new Matrix(getImageMatrix());
    	int w = getWidth();
    	int h = getHeight();
    	final PointF center = new PointF(w/2f, h/2f);
    	Matrix inverseOld = new Matrix();
    	Matrix difference = new Matrix(finalMatrix);
    	oldMatrix.invert(inverseOld);
    	// difference is final times old inverse: the change that carries the currently shown
    	// mapping to the target one.
    	difference.preConcat(inverseOld);
    	
    	// get matrix offset
    	float[] src = { 0, 0, 1, 0, 0, 1 };
    	float[] dst = new float[6];
    	difference.mapPoints(dst, src);
    	// Scale is the mapped length of the unit vector from (0,0) to (1,0); example: if
    	// difference maps them to (0,0) and (2,0) the scale is 2, and the source length in the
    	// divisor is 1.
    	final float scale = (float)(Math.sqrt((dst[2]-dst[0])*(dst[2]-dst[0])+(dst[3]-dst[1])*(dst[3]-dst[1])) / Math.sqrt((src[2]-src[0])*(src[2]-src[0])+(src[3]-src[1])*(src[3]-src[1])));
    	final float rotateAngle = (rotate==-1 ? 0 : rotate);
    	float[] center2 = { center.x, center.y };
    	difference.mapPoints(center2);
    	// How far the view center moves under the change; the scale and rotation pivot follows
    	// this moving center frame by frame.
    	final float dx = center2[0] - center.x;
    	final float dy = center2[1] - center.y;
    	
    	final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    	final long startTime = System.currentTimeMillis();
    	final float duration = 300;
    	animating = true;
    	
    	post(new Runnable() {
    		public void run() {
    			// Progress runs from 0 to 1 over the duration and is clamped, so a late frame
    			// lands exactly on the end.
    			float t = (System.currentTimeMillis()-startTime)/duration;
    			if (t>1) t = 1;
    			float delta = interpolator.getInterpolation(t);
    			Matrix deltaMatrix = new Matrix();
    			deltaMatrix.postTranslate(dx * delta, dy * delta);
    			// Example: with scale 2 and delta 0.5 this frame scales by 1.5.
    			deltaMatrix.postScale((scale-1)*delta+1, (scale-1)*delta+1, center.x+dx*delta, center.y+dy*delta);
    			if (rotateAngle!=0) deltaMatrix.postRotate(rotateAngle*delta, center.x+dx*delta, center.y+dy*delta);
    			// The partial change is applied on top of the starting matrix, so each frame is
    			// computed from the start rather than accumulated.
    			deltaMatrix.preConcat(oldMatrix);
    			if (t < 1) {
    				setImageMatrix(deltaMatrix);
    				post(this);
    			} else {
    				// The last frame uses finalMatrix itself, so interpolation rounding leaves no
    				// drift.
    				setImageMatrix(finalMatrix);
    				invalidate();
    				animating = false;
    			}
    	    	float[] srcp = {0,0};
    	    	float[] dstp = {0,0};
    	    	deltaMatrix.mapPoints(dstp, srcp);
    	    	Logger.d("adjust-top", dstp[0]+","+dstp[1]);
    			// Reached with animating false on the frame that just finished the animation.
    			if (animating==false && listener!=null) listener.onAnimationEnd(null);
    		}
    	});
    }
    
    
    /**
     * Same interpolation over 500 ms, but the angle is recovered from the change matrix: acos of
     * the mapped unit vector's x part gives its size in 0 to 180 degrees, and scaleUp picks the
     * sign, positive (clockwise on screen) when true. It takes no listener.
     */
    private void animateToMatrix (final Matrix finalMatrix, final boolean scaleUp) {
    	final Matrix oldMatrix = new Matrix(getImageMatrix());
    	int w = getWidth();
    	int h = getHeight();
    	final PointF center = new PointF(w/2f, h/2f);
    	Matrix inverseOld = new Matrix();
    	Matrix difference = new Matrix(finalMatrix);
    	oldMatrix.invert(inverseOld);
    	difference.preConcat(inverseOld);
    	
    	// get matrix offset
    	float[] src = { 0, 0, 1, 0, 0, 1 };
    	float[] dst = new float[6];
    	difference.mapPoints(dst, src);
    	final float scale = (float)(Math.sqrt((dst[2]-dst[0])*(dst[2]-dst[0])+(dst[3]-dst[1])*(dst[3]-dst[1])) / Math.sqrt((src[2]-src[0])*(src[2]-src[0])+(src[3]-src[1])*(src[3]-src[1])));
    	// Example: a quarter turn maps (1,0) to a vector along the y axis, so cos is 0 and the
    	// angle is 90 degrees.
    	double cos = (dst[2]-dst[0])/Math.sqrt((dst[2]-dst[0])*(dst[2]-dst[0])+(dst[3]-dst[1])*(dst[3]-dst[1]));
    	// Rounding can push cos past 1, which would make acos return NaN; a NaN cos, as from a
    	// zero-length vector, is also replaced by 1.
    	if (!(cos<1)) cos = 1;
    	final float angle = (scaleUp ? (float)(Math.acos(cos)/Math.PI*180) : -(float)(Math.acos(cos)/Math.PI*180));
    	float[] center2 = { center.x, center.y };
    	difference.mapPoints(center2);
    	final float dx = center2[0] - center.x;
    	final float dy = center2[1] - center.y;
    	
    	final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    	final long startTime = System.currentTimeMillis();
    	final float duration = 500;
    	animating = true;
    	
    	post(new Runnable() {
    		public void run() {
    			float t = (System.currentTimeMillis()-startTime)/duration;
    			if (t>1) t = 1;
    			float delta = interpolator.getInterpolation(t);
    			Matrix deltaMatrix = new Matrix();
    			deltaMatrix.postTranslate(dx * delta, dy * delta);
    			deltaMatrix.postScale((scale-1)*delta+1, (scale-1)*delta+1, center.x+dx*delta, center.y+dy*delta);
    			deltaMatrix.postRotate(angle*delta, center.x+dx*delta, center.y+dy*delta);
    			deltaMatrix.preConcat(oldMatrix);
    			if (t < 1) {
    				setImageMatrix(deltaMatrix);
    				post(this);
    			} else {
    				setImageMatrix(finalMatrix);
    				animating = false;
    			}
    	    	float[] srcp = {0,0};
    	    	float[] dstp = {0,0};
    	    	deltaMatrix.mapPoints(dstp, srcp);
    	    	Logger.d("adjust-top", dstp[0]+","+dstp[1]);
    	    	Logger.d("adjust", dx*delta+","+dy*delta);
    		}
    	});
    }

    /**
     * Exceptions from the base handling are printed and the event is reported as unhandled instead
     * of propagating.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	try{
    		return super.onTouchEvent(event);
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    

    /**
     * Caps zoom at three times the origin zoom by zooming about the view center and re-fitting;
     * example: origin zoom 1 and current zoom 4 give a ratio of 4, so zoom is called with 3/4 =
     * 0.75.
     */
    private void limitZoom () {
        ImageMeta orig = maskHelper.getOriginMeta();
        ImageMeta cur  = maskHelper.getCurrentMeta();
        float zoom = cur.zoom/orig.zoom;        
        float centerX = getWidth()/2;
        float centerY = getHeight()/2;
        if (zoom >= 3) {
        	maskHelper.zoom(new PointF(centerX, centerY), orig.zoom*3/cur.zoom);
        	maskHelper.applyNoBlankLimit();
        }
    }

    /**
     * Subtracts each detector delta, so rotationDegrees carries the opposite sign to the
     * detector's.
     */
    private class RotateListener extends RotateGestureDetector.RotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
        	rotationDegrees = rotationDegrees - detector.getRotationDegreesDelta();
            return true;
        }
    }
    
    /**
     * State machine over NONE, DRAG, ZOOM and ROTATE: ACTION_DOWN snapshots the helper matrix,
     * moves apply offsets, pinch factors or a live twist, and lifting fingers snaps the helper to
     * a valid state and animates to it. Events that reach the end of onTouch display savedMatrix.
     */
    public class TouchListener implements OnTouchListener {
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        private static final int ROTATE = 3;

    	/**
    	 * Matrix shown at the end of each event; in ROTATE it is the helper's matrix with the live
    	 * twist added, which the helper does not hold until the fingers lift.
    	 */
    	protected Matrix savedMatrix = new Matrix();
        protected int mode = NONE;
        protected PointF lastPoint = new PointF();
        protected PointF midPoint = new PointF();
        /**
         * Finger distance at the previous zoom step; each ZOOM move zooms by new over old spacing,
         * so the steps chain to the whole pinch ratio.
         */
        protected float oldSpacing = 1f;
    	/**
    	 * Masked action of the previous event; ACTION_UP reads it to tell a tap from a quick short
    	 * move, and a recorded POINTER_UP makes the next drag move or up only re-anchor the point.
    	 */
    	int pointerState;
		boolean dragged = false;
		/**
		 * Finger distance when the second finger landed; once the spacing moves 1.5 slops away
		 * from it during ZOOM, rotateStarted is set and a twist no longer switches the zoom to
		 * ROTATE.
		 */
		private float initialSpacing = 0f;
		private boolean rotateStarted = false;
		/**
		 * Taken from lastPoint on ACTION_DOWN and compared with lastPoint on ACTION_UP to measure
		 * how far a quick touch moved.
		 */
		private PointF downPoint = null;

		@Override 
		public boolean onTouch(View v, MotionEvent e) {
    		// Without a helper only the last point is tracked, and the event is left for other
    		// handlers.
    		if(maskHelper == null){
                setPointFromEvent(lastPoint, e);
    			return false;
    		}
    		
    		// Events are consumed but not acted on while an animation runs.
    		if (animating) {
                setPointFromEvent(lastPoint, e);
                return true;
            }

    		if (gestureDetectorEnabled) {
    			gestureDetector.onTouchEvent(e);
	        }    		
    		
    		currentRawX = (int) e.getRawX();
    		currentRawY = (int) e.getRawY();
            ImageTouchView view = (ImageTouchView) v;
            int action = e.getAction();
            // Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (action&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + e.getPointerCount());

				downRawX = (int) e.getRawX();
				downRawY = (int) e.getRawY();
                // Snapshot of the helper's matrix, shown by the setImageMatrix call at the end of
                // this event.
                savedMatrix.set(maskHelper.getMatrix(maskHelper.getCurrentMeta()));
                lastPoint.set(e.getX(), e.getY());
                // A down reporting more than one pointer starts in DRAG; a lone finger enters DRAG
                // only after moving past the slop.
                if (e.getPointerCount()>1) setMode(DRAG);
				lastTapTime = System.currentTimeMillis();
				downPoint = lastPoint;
                break;
                
            case MotionEvent.ACTION_MOVE:

                float newSpacing = spacing(e);
				// The mode is chosen first: one finger past the slop drags; several fingers whose
				// spacing changed by more than the slop since the last zoom step start ZOOM unless
				// rotating; a twist over 5 degrees starts ROTATE unless an established pinch is in
				// progress.
				if (hasMovedBeyondSlop() && e.getPointerCount() == 1) {
					setMode(DRAG);
				} else if (mode != ROTATE && e.getPointerCount() > 1 && Math.abs(oldSpacing - newSpacing) > touchSlop) {
					beginZoom(e);
				}
				if (mode == ZOOM && Math.abs(initialSpacing - newSpacing) > touchSlop * 1.5f) {
					rotateStarted = true;
				}
				if (e.getPointerCount() > 1 && Math.abs(rotationDegrees) > 5 && (!rotateStarted || mode != ZOOM)) {
				    rotateStarted = false;
                    beginRotate();
                }

                if (mode == DRAG) {
					// The first drag move after a finger lifts only re-anchors lastPoint, so the
					// jump to the remaining finger's position is not applied as a drag.
					if(pointerState == MotionEvent.ACTION_POINTER_UP) {
						pointerState = MotionEvent.ACTION_UP;
						setPointFromEvent(lastPoint, e);
						Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + e.getPointerCount());
						return true;
					}
				    
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + e.getPointerCount());
                    // Offsets are deltas from the previous event, not from the down point, so each
                    // move adds only its own motion.
                    maskHelper.offset(e.getX()-lastPoint.x, e.getY()-lastPoint.y);
                    savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
                    lastPoint = new PointF(e.getX(), e.getY());
                } else if (mode == ZOOM) {
                	Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + e.getPointerCount());
                	
                    float newDist2 = spacing(e);
                    // Spacings of 10 pixels or less are skipped to avoid extreme factors from
                    // near-touching fingers; example: spacing going from 200 to 220 zooms by 1.1
                    // about midPoint.
                    if (newDist2 > 10f) {
                        float scale = newDist2/oldSpacing;
                        maskHelper.zoom(new PointF(midPoint.x, midPoint.y), scale);
                    	// midPoint is updated after zooming, so the next step pivots on where the
                    	// fingers are now.
                    	setMidPoint(midPoint, e);
                        savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());                        
                        oldSpacing = newDist2;
                    }
                } else if (mode == ROTATE) {
					setMidPoint(midPoint, e);
					savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
					lastPoint = new PointF(e.getX(), e.getY());
					// The live twist is previewed about the view center on top of the helper's
					// matrix; the helper changes only when the fingers lift.
					float centerX = getWidth() / 2;
					float centerY = getHeight() / 2;

					savedMatrix.postRotate(rotationDegrees,centerX,centerY);
					view.setImageMatrix(savedMatrix);
				} else if (mode == NONE) {
					// With no gesture, the snapshot and last point still track the helper and
					// finger, so a later mode starts from fresh values.
					savedMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
					lastPoint = new PointF(e.getX(), e.getY());
                }                
                break;
            case MotionEvent.ACTION_UP:
				// A single lift re-fits the helper, animates if that changed what is shown,
				// decides whether the touch was a click, then continues into the pointer-up code.
				resetTapState();

				if(pointerState == MotionEvent.ACTION_POINTER_UP) 
                {
                    pointerState = MotionEvent.ACTION_UP;
                    setPointFromEvent(lastPoint, e);
                    Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + e.getPointerCount());
                    return true;
                }
				
			    // apply no blank limit
                Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = " + e.getPointerCount());
    	        // The matrix on screen before re-fitting, compared below to decide whether an
    	        // animation is needed.
    	        Matrix matrix = view.getImageMatrix();
    	        
    	        ImageMeta meta = maskHelper.getCurrentMeta();
    	        if(meta != null)
    	        	maskHelper.applyNoBlankLimit();
    	        Matrix newMatrix = maskHelper.getMatrix(maskHelper.getCurrentMeta());
    	        if (!newMatrix.equals(matrix)) {
    	        	animateToMatrix(newMatrix, true);
    	        }
    	        setMode(NONE);

				// A click is either a down followed directly by up, or an up within 200 ms of the
				// down after a move whose last point lies within 80 pixels of the down point;
				// example: lifting after 150 ms, 30 pixels from the start, counts as a click.
				if(imageClickListener != null) {
					switch(pointerState) {
						case MotionEvent.ACTION_DOWN:
							imageClickListener.onClick(v);
							break;
						case MotionEvent.ACTION_MOVE:
							if(System.currentTimeMillis() - lastTapTime <= 200) {
								float dx = downPoint.x - lastPoint.x;
								float dy = downPoint.y - lastPoint.y;
								float moved = (float) Math.sqrt(dx * dx + dy * dy);
								boolean notMoved = moved <= 80;
								if(notMoved) {
									imageClickListener.onClick(v);
								}
							}
							break;
					}
				}
				// falls through: finishes like a pointer up
            case MotionEvent.ACTION_POINTER_UP:
				// Unless the event has exactly two pointers, this only records the point and
				// notifies the change listener; a plain ACTION_UP, with one pointer, ends here.
				if(e.getPointerCount() != 2) {
					setPointFromEvent(lastPoint, e);
					if(imageChangeListener != null) {
						imageChangeListener.imageChanged(v);
					}
					return true;
				}
				resetTapState();

    	        Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + e.getPointerCount());
    	        // The mode is read before the reset so a twist can be snapped below.
    	        int lastMode = mode;
    	        setMode(NONE);
    	        
    	        matrix = view.getImageMatrix();
    	        
    	        int rotate = 0;
    	    	boolean scaleUp = true;
    	        
    	    	Logger.d(TAG, "ACTION_POINTER_UP - rotate before--->>> " + String.valueOf(rotate));
				if(lastMode == ROTATE)
				{

					// Normalizes the twist to the range -359 to 0; example: 100 gives (100 - 360)
					// % 360 = -260, and -30 gives (-30 - 360) % 360 = -30.
					int newRotate = ((int)(rotationDegrees) % 360 - 360) % 360;
					
					rotate = newRotate;
					
					// Each band turns the helper counterclockwise by a whole number of quarter
					// turns and leaves in rotate the extra angle passed to the animation; example:
					// -30 keeps the helper and gives 30, while -70 turns it once and gives -20.
					if(rotate > -50 && rotate <= 0)
					{

						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
						rotate *= -1;
					}
					else if(rotate > -90 && rotate <= -50)
					{

						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
						scaleUp = false;

						maskHelper.rotateCCW90();
						
						rotate += 90;
						rotate *= -1;
					}
					else if(rotate > -135 && rotate <= -90)
					{
						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
						scaleUp = true;
						
						maskHelper.rotateCCW90();
						
						
						rotate += 135;
					}
					else if(rotate > -180 && rotate <= -135)
					{
						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
						scaleUp = false;
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						
						rotate += 270;
						rotate *= -1;
					}
					else if(rotate > -225 && rotate <= -180)
					{
						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
						scaleUp = true;
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();

						rotate += 180;
						rotate *= -1;
					}
					else if(rotate > -270 && rotate <= -225)
					{
						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
						
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						
						
						rotate += 270;
						rotate *= -1;
						
					}
					else if(rotate > -315 && rotate <= -270)
					{
						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
						scaleUp = true;
						
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						maskHelper.rotateCCW90();
						
						
						rotate += 270;
						rotate *= -1;
						
					}
					else if(rotate > -360 && rotate <= -315)
					{
						Logger.d(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
						scaleUp = false;

						rotate += 360;
						rotate *= -1;
						
					}
				}
				Logger.d(TAG, "ACTION_POINTER_UP - rotate after--->>> " + String.valueOf(rotate));

				// apply no blank limit
                
    	        maskHelper.applyNoBlankLimit();
    	        // Re-fitting and the zoom cap run after any snap, so the helper is valid before
    	        // its matrix is read.
    	        limitZoom();

				Matrix matrixAfterOperations = maskHelper.getMatrix(maskHelper.getCurrentMeta());
				// The twist is cleared so the next gesture starts from zero.
				rotationDegrees = 0;
				// Animates only if the result differs from what is shown; the snapped angle is
				// passed along as rotate.
				if (!matrixAfterOperations.equals(matrix)) {
					animateToMatrix(matrixAfterOperations,scaleUp,null,rotate);
                }
                dragged = false;
				// Recording POINTER_UP here makes the next single-finger drag move only re-anchor.
				pointerState = e.getAction() & MotionEvent.ACTION_MASK;
				setPointFromEvent(lastPoint, e);
				if(imageChangeListener != null) {
					imageChangeListener.imageChanged(v);
				}
				return true;

            case MotionEvent.ACTION_CANCEL:
                Logger.d(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = " + e.getPointerCount());
				resetTapState();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
				if (e.getPointerCount() == 2) {
					// Taken only once per gesture, when the second finger lands; resetTapState
					// clears it for the next gesture.
					if (initialSpacing == 0) {
						initialSpacing = spacing(e);
					}
				}

				// A new finger resets the mode to NONE and takes a fresh spacing and midpoint, so
				// the following moves choose the mode again.
				startZoom(e);
                setMode(NONE);
                break;
            }
                  
    	    view.setImageMatrix(savedMatrix);
    	    pointerState = e.getAction() & MotionEvent.ACTION_MASK;
    	    setPointFromEvent(lastPoint, e);
            
            return true;
        }

		private void setPointFromEvent(PointF point, MotionEvent e) {
			point.set(e.getX(), e.getY());
		}
        
        /**
         * Distance between the first two pointers, or 1 with a single pointer, so a one-pointer
         * event never yields 0 for use as a divisor.
         */
        protected float spacing(MotionEvent event) {
            if (event.getPointerCount()<2) return 1f;
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x*x + y*y);
        }

        /**
         * Midpoint of the first two pointers, shifted by half the view's own x and y position;
         * with one pointer it is half that pointer's coordinates.
         */
        protected void setMidPoint(PointF point, MotionEvent event) {
            if (event.getPointerCount()<2) point.set( event.getX(0) / 2, event.getY(0) / 2 );
            else point.set((event.getX(0)+event.getX(1)-getX())/2, (event.getY(0)+event.getY(1)-getY())/2);
        }

        private void startZoom (MotionEvent event) {
            oldSpacing = spacing(event);
            // midPoint moves only when the fingers are more than 10 pixels apart, the same
            // threshold the zoom step uses.
            if (oldSpacing > 10f) setMidPoint(midPoint, event);
        }

        private void beginZoom (MotionEvent event) {
          setMode(ZOOM);
        }


		private void beginRotate() {
			setMode(ROTATE);
		}

		/**
		 * Every mode change is reported to the gesture listener, including repeated sets of the
		 * same mode.
		 */
		protected void setMode(int mode) {
            this.mode = mode;
            if (gestureListener != null) gestureListener.onImageGestureChanged(mode != NONE);
        }

		/**
		 * Clears the pinch-versus-twist tracking at the end or cancel of a gesture.
		 */
		private void resetTapState() {
			rotateStarted = false;
			initialSpacing = 0;
		}
    }

	/**
	 * True once the finger has moved more than the slop on either axis since the last down, in
	 * screen coordinates; example: with slop 8, moving 5 right and 9 down returns true.
	 */
	private boolean hasMovedBeyondSlop() {
		return Math.abs(downRawX - currentRawX) > touchSlop || Math.abs(downRawY - currentRawY) > touchSlop;
	}





	/**
	 * Half-turn 3D flip about the view center: the image spins through 180 degrees on the chosen
	 * axis while moving in depth, and at the halfway point, when edge-on, the view's matrix is
	 * swapped for the target so the second half shows the flipped image.
	 */
	public class FlipAnimation extends Animation
    {
		private float centerY;
		private float centerX;
		private Camera camera;
		private boolean rotateX = false;
		private boolean rotateY = true;
		private boolean rotateZ = false;
		
		/**
		 * When true, the angle runs the other way and the second-half correction adds 180 instead
		 * of subtracting it.
		 */
		private boolean reversed = false; 
		
		private Matrix targetMatrix; // animate to rotated
		/**
		 * Makes sure the target matrix is set only once per run; setMatrix re-arms it.
		 */
		private boolean matrixApplied;
		
		public FlipAnimation()
        {
            setFillAfter(true); // keep changes
        }
		
		public void setMatrix (Matrix m) {
			targetMatrix = m;
			matrixApplied = false;
		}
		
		public void setRotateXYZ(boolean x, boolean y, boolean z) {
			rotateX = x;
			rotateY = y;
			rotateZ = z;
		}
		
		/**
		 * The pivot is the animated view's center, computed from its size when the animation is
		 * initialized; integer division drops the half pixel for odd sizes.
		 */
		@Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.camera = new Camera();
            this.centerX = width/2;
            this.centerY = height/2;
        }

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
	        double currentAngle = Math.PI*interpolatedTime ;  //we will rotate 180°
	        double maxAngleInDegree = 180.0;
	        double maxAngleInRadian = Math.PI;
	        float degree = (float) (currentAngle * maxAngleInDegree / maxAngleInRadian);
	        if(reversed) degree = -degree;
	        // From the midpoint on, the angle is shifted by 180 so it runs from -90 back to 0,
	        // showing the image face-on instead of mirrored; example: at time 0.75 the angle is
	        // 135 - 180 = -45.
	        if(interpolatedTime >= 0.5f){
	        	if(reversed) degree += maxAngleInDegree;
	        	else degree -= maxAngleInDegree;
	        	// apply matrix at the halfway point
	        	if(!matrixApplied) {
	        		setImageMatrix(targetMatrix);
	        		matrixApplied = true;
	        	}
	        }

	        Matrix matrix = transformation.getMatrix();
            camera.save();
            // The depth offset follows the sine of the angle: 0 at start and end, 150 at the
            // midpoint.
            camera.translate(0, 0, (float) (150 * Math.sin(currentAngle)));
            camera.rotateX(rotateX ? degree : 0);	// rotate on X axis
            camera.rotateY(rotateY ? degree : 0);	// rotate on Y axis
            camera.rotateZ(rotateZ ? degree : 0);	// rotate on Z axis
            camera.getMatrix(matrix);
            camera.restore();
            // Translating before and after makes the camera rotation pivot on the view center
            // instead of its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
		}
    
    }
	

    
	/**
	 * Normal mode paints the configured space color behind the image; easel, frame and any other
	 * mode leave the background transparent.
	 */
	public void setCustomPhotoViewMode(CustomPhotoView.PhotoViewMode mode) {
		this.photoViewMode = mode;

		switch(mode) {
			case NORMAL_MODE:
				setBackgroundColor(Color.parseColor(AppConfig.getSpaceColor()));
				break;
			case EASEL_MODE:
			case FRAME_MODE:
				setBackgroundColor(Color.TRANSPARENT);
				break;
			default:
				setBackgroundColor(Color.TRANSPARENT);
				break;
		}
	}
}
