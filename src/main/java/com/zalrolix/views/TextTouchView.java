/*
 * Lets the user drag, pinch-zoom and rotate an editable caption drawn by this MDTextView, keeping
 * an MDMultiBaseCaption model in step with the view. Touch events enter through
 * TouchListener.onTouch once addTouchSupport has installed it. Each event is first fed to a
 * RotationGestureDetector, and a mode (NONE, DRAG, ZOOM, ROTATE) is then chosen from the pointer
 * count and how far the fingers have moved. Each mode calls dragWithBounds, zoomView or
 * rotateView. These update editCaption first and then copy its location and size into the view's
 * margin layout params, so setEditCaption must be called before any gesture. The TextFitter
 * helpers at the end size the font to the caption's area.
 */
package com.zalrolix.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.gesture.RotationGestureDetector;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.TextFitter;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

/**
 * Silences the deprecation warning for the single-argument Resources.getDrawable calls in the
 * constructors.
 */
@SuppressWarnings("deprecation")
public class TextTouchView extends MDTextView {

	private static final String	TAG	= TextTouchView.class.getSimpleName();

	/**
	 * Told on every setMode call whether a gesture is now active, meaning the mode is anything but
	 * NONE.
	 */
	protected GestureStateListener	gestureListener				= null;
	/**
	 * Set on ACTION_DOWN; an ACTION_UP that follows a move counts as a click only within 200 ms of
	 * this time.
	 */
	long							lastTapTime					= 0;
	private RotationGestureDetector	gestureDetector;
	/**
	 * Scaled per device in initialize; the drag and zoom thresholds are built from it.
	 */
	private int						touchSlop					= 0;

	/**
	 * Model that every move, zoom and rotation is applied to; the gesture code dereferences it
	 * without a null check.
	 */
	protected MDMultiBaseCaption		    editCaption;
	/**
	 * Raw screen position of the latest event, updated before any case is handled; applyPaint
	 * compares it with the down position.
	 */
	private int							lastRawX;
	private int							lastRawY;
	/**
	 * Raw screen position of the first finger at ACTION_DOWN.
	 */
	private int							downRawX;
	private int							downRawY;
	private TouchActionListener			touchActionListener;

	public interface GestureStateListener {
		void onTextGestureChanged(boolean enable);
	}

	public TextTouchView(Context context) {
		super(context);
		// A system drawable is preloaded here; prepareText later sizes it and attaches it on the
		// right when the icon is shown.
		compoundDrawable = this.getResources().getDrawable(android.R.drawable.presence_offline);
		initialize(context);
	}

	public TextTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		compoundDrawable = this.getResources().getDrawable(android.R.drawable.presence_offline);
		initialize(context);
	}

	public TextTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		compoundDrawable = this.getResources().getDrawable(android.R.drawable.presence_offline);
		initialize(context);
	}

	public void setLimitOutOfBounds(boolean value) {
		limitOutOfBounds = value;
	}
	/**
	 * When true and the caption has a max area, drag, zoom and rotation are checked against that
	 * area.
	 */
	private boolean	              limitOutOfBounds= false;
	public void setRotateEnable(boolean value){
		rotateEnabled = value;
	}
	/**
	 * Only gates the rotation itself; the listener can still switch into ROTATE mode while this is
	 * false.
	 */
	private boolean rotateEnabled = true;
	public void     setZoomEnable(boolean value)			{zoomEnabled = value;		}
	private boolean zoomEnabled = true;

	public void setEditCaption(MDMultiBaseCaption caption) {editCaption = caption;		}

	/**
	 * RotationListener accumulates the detector's angle changes into rotationDelta, which onTouch
	 * compares with a threshold.
	 */
	private void initialize(Context context) {
		final ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		gestureDetector = new RotationGestureDetector(context, new RotationListener());
	}

	/**
	 * Gestures only take effect after this call; it installs the single TouchListener instance
	 * held by this view.
	 */
	public void addTouchSupport() {
		setOnTouchListener(touchListener);
	}

	/**
	 * Whether the finger has moved beyond the touch slop since touch-down. This
	 * is checked on both x and y axis.
	 * 
	 * @return true if the movement is beyond the touch threshold.
	 */
	private boolean applyPaint() {
		int x = downRawX - lastRawX;
		int y = downRawY - lastRawY;
		// The comparison is strict: with a slop of 8, a move of exactly 8 px does not count, while
		// 9 px on either axis does.
		boolean apply = Math.abs(x) > touchSlop || Math.abs(y) > touchSlop;
		return apply;
	}

	public void setGestureListener(GestureStateListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	public void setTextChangeListener(TextChangeListener listener) {
		textChangeListener = listener;
	}

	public interface ClickListener {
		void onClick(View v);

		void onClickCompoundDrawable(View v);
	}
	protected ClickListener clickListener = null;

    /**
     * This overload takes a ClickListener, not View.OnClickListener; onTouch calls it itself on
     * ACTION_UP.
     */
    public void setOnClickListener(ClickListener listener) {
        clickListener = listener;
    }
    
    public interface TouchBoundsListener {
    	void onTouchedRectBounds();
    }
    /**
     * Called whenever a drag, zoom or rotation is blocked by the caption's max area.
     */
    protected TouchBoundsListener touchBoundsListener = null;
    
    public void setTouchBoundsListener(TouchBoundsListener listener) {
    	touchBoundsListener = listener;
    }
    
    /**
     * Accumulated rotation in degrees since the last reset; only its magnitude is tested, against
     * 5 degrees, to enter ROTATE.
     */
    private float	rotationDelta	= 0;

	private class RotationListener extends RotationGestureDetector.OnRotationListener {

		@Override
		public boolean onRotate(RotationGestureDetector detector) {
			// Subtracting flips the detector's sign, which is harmless because only the absolute
			// value is compared.
			rotationDelta -= detector.getRotationDegreesDelta();
			return true;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Per-gesture state machine: the DOWN, POINTER_DOWN and POINTER_UP events set up state, MOVE
	 * picks and applies a mode, and UP decides whether a click happened.
	 */
	public class TouchListener implements View.OnTouchListener {

		/**
		 * Set once a zoom has spread well past initialSpacing; while it is set in ZOOM mode,
		 * rotation cannot take over the gesture.
		 */
		private boolean	moved	= false;
		/**
		 * Masked action of the previous handled event, used to tell a tap from a quick drag on UP
		 * and to skip the first drag step after a finger lifts.
		 */
		int lastAction;
		/**
		 * Holds the same object as lastPoint after ACTION_DOWN. It keeps the down position only
		 * once a move in DRAG, ROTATE or NONE mode gives lastPoint a new object.
		 */
		private PointF   downPoint = null;

	    protected int	mode	= NONE;

	    protected static final int	NONE	= 0;
	    protected static final int	DRAG	= 1;
	    protected static final int	ZOOM	= 2;
	    protected static final int	ROTATE	= 3;

	    /**
	     * Angle between the first two fingers when the second one went down; ROTATE adds the
	     * change since then to the view's rotation.
	     */
	    private float	               startRotation;
	    protected PointF			   lastPoint			= new PointF();
	    protected PointF			   midPoint				= new PointF();
	    /**
	     * Finger distance when the last zoom step was applied; each ZOOM step scales by the ratio
	     * to it and then stores the new distance.
	     */
	    protected float				   spacing				= 1f;
	    /**
	     * Finger distance when the second finger went down; zero means unset, and resetGesture
	     * clears it.
	     */
	    private float				   initialSpacing;

	    private float					zoomScale;
	    private float					dragX;
	    private float					dragY;
	    private float					lastDownRawX;
	    private float					lastDownRawY;
	    
	    /**
	     * Requires at least two pointers. For example, dx = 10 and dy = 10 gives atan2 = 45
	     * degrees.
	     */
	    private float rotationAngle(MotionEvent event) {
	    	float dx = event.getX(0) - event.getX(1);
	    	float dy = event.getY(0) - event.getY(1);
	    	double radians = Math.atan2(dy, dx);
	    	float degrees = (float) Math.toDegrees(radians);
	    	return degrees;
	    }

	    /**
	     * With fewer than two fingers it returns 1 rather than 0, so the result is always safe to
	     * divide by. Pointers at (0,0) and (30,40) give 50.
	     */
	    protected float getSpacing(MotionEvent event) {
	    	if (event.getPointerCount() < 2) {
	    		return 1f;
	    	} else {
	    		float x = event.getX(0) - event.getX(1);
	    		float y = event.getY(0) - event.getY(1);
	    		return (float) Math.sqrt(x * x + y * y);
	    	}
	    }

	    private void setPointFromEvent(PointF point, MotionEvent event) {
	    	point.set(event.getX(), event.getY());
	    }

	    /**
	     * With two fingers it sums their coordinates, subtracts the view's position in its parent
	     * and halves. For example, (100,50) and (200,150) with the view at (40,20) give (130,90).
	     */
	    protected void setMidPoint(PointF point, MotionEvent event) {
	    	if (event.getPointerCount() < 2) {
	    		point.set(event.getX(0) / 2, event.getY(0) / 2);
	    	} else {
	    		float x = event.getX(0) + event.getX(1) - TextTouchView.this.getX();
	    		float y = event.getY(0) + event.getY(1) - TextTouchView.this.getY();
	    		point.set(x / 2, y / 2);
	    	}
	    }

	    /**
	     * The spacing is always stored, but the midpoint is only updated when the fingers are more
	     * than 10 px apart.
	     */
	    private void startZoom(MotionEvent event) {
	    	spacing = getSpacing(event);
	    	if (spacing > 10f) {
	    		setMidPoint(midPoint, event);
	    	}
	    }

	    protected void setMode(int gestureMode) {
	    	mode = gestureMode;
	    	if (gestureListener != null) {
	    		gestureListener.onTextGestureChanged(mode != NONE);
	    	}
	    }

	    /**
	     * Clearing initialSpacing lets the next two-finger POINTER_DOWN record a fresh starting
	     * distance.
	     */
	    private void resetGesture() {
	    	moved = false;
	    	initialSpacing = 0.0f;
	    }

	    @Override
		public boolean onTouch(View v, MotionEvent event) {
	    	// The detector must see every event first so that rotationDelta is current when MOVE
	    	// tests it.
	    	gestureDetector.onTouchEvent(event);
	    	lastRawX = (int) event.getRawX();
	    	lastRawY = (int) event.getRawY();
	    	int action = event.getAction();
	    	switch (action & MotionEvent.ACTION_MASK) {
	    		case MotionEvent.ACTION_DOWN:
	    			Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
	    			downRawX = (int) event.getRawX();
	    			downRawY = (int) event.getRawY();
	    			lastDownRawX = event.getRawX();
	    			lastDownRawY = event.getRawY();
	    			lastPoint.set(event.getX(), event.getY());
	    			if (event.getPointerCount() > 1) {
	    				setMode(DRAG);
	    			}
	    			lastTapTime = System.currentTimeMillis();
	    			// Shares the lastPoint object instead of copying it.
	    			downPoint = lastPoint;
	    			break;

	    		case MotionEvent.ACTION_CANCEL:
	    			resetGesture();
					Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
	    			break;

	    		case MotionEvent.ACTION_UP:
	    			resetGesture();
	    			// The last finger is lifting after a multi-finger gesture. The method returns
	    			// before setMode(NONE) and the click logic, so ending a pinch or rotation
	    			// never fires a click.
	    			if (lastAction == MotionEvent.ACTION_POINTER_UP) {
						Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
	    				lastAction = MotionEvent.ACTION_UP;
	    				setPointFromEvent(lastPoint, event);
	    				return true;
	    			}

					Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_UP count = " + event.getPointerCount());
	    			
	    			setMode(NONE);
	    			if (clickListener != null) {
			    		// DOWN directly before UP is a plain tap. MOVE counts only within 200 ms
			    		// and 80 px: down at (10,10) and last point at (60,40) gives
			    		// sqrt(2500+900) ≈ 58.3, so it fires a click.
			    		switch (lastAction) {
			    		case MotionEvent.ACTION_DOWN :
			    			// A tap on the right-side icon also reports a text change; a plain
			    			// click does not.
			    			if (isCompoundDrawableTouched(event)) {
			    				clickListener.onClickCompoundDrawable(v);
			    				if (textChangeListener != null) {
			    					textChangeListener.textChanged(v);
			    				}
			    			} else {
			    				clickListener.onClick(v);
			    			}
			    			break;
			    		case MotionEvent.ACTION_MOVE :
			    			long t = System.currentTimeMillis();
			    			if ((t - lastTapTime) <= 200) {
			    				float dx = downPoint.x - lastPoint.x;
			    				float dy = downPoint.y - lastPoint.y;
			    				float d = (float) Math.sqrt(dx * dx + dy * dy);
			    				if (d <= 80) {
									if (isCompoundDrawableTouched(event)) {
										clickListener.onClickCompoundDrawable(v);
										if (textChangeListener != null) {
											textChangeListener.textChanged(v);
										}
									} else {
										clickListener.onClick(v);
									}
								}
			    			}
			    			break;
			    		default :
			    			break;
			    		}
	    			}
	    			break;
	    		case MotionEvent.ACTION_POINTER_UP:
					// Reached when a secondary pointer lifts. With more than two pointers it ends
					// in DRAG mode and returns early.
					Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
	    			
	    			// During POINTER_UP the count still includes the finger that is lifting, so 2
	    			// means one finger remains. The rotation sum and zoom state are cleared so
	    			// that the remaining finger starts clean.
	    			if (event.getPointerCount() == 2) {
	    				rotationDelta = 0;
	    				setMode(ZOOM);
	    				resetGesture();
	    			} else {
	    				setMode(DRAG);
	    				setPointFromEvent(lastPoint, event);
	    				return true;
	    			}

	    			// Recording POINTER_UP makes the next DRAG move only re-base its anchors, and
	    			// makes the final UP skip the click.
	    			lastAction = action & MotionEvent.ACTION_MASK;
		    		setPointFromEvent(lastPoint, event);
	    			return true;

	    	// The second finger records its start angle and, only if unset, the initial spacing.
	    	// Mode goes back to NONE so that the following moves decide between zoom and rotation.
	    	case MotionEvent.ACTION_POINTER_DOWN:
				Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_POINTER_DOWN count = " + event.getPointerCount());
	    		startRotation = rotationAngle(event);
	    		if (event.getPointerCount() == 2 && initialSpacing == 0.0f) {
	    			initialSpacing = getSpacing(event);
	    		}
	    		startZoom(event);
	    		setMode(NONE);
	    		break;

	    		case MotionEvent.ACTION_MOVE:
	    			// One finger past the slop drags. Several fingers whose spacing has changed by
	    			// more than the slop zoom, unless already rotating. For example, with slop 8,
	    			// spacing 200 and space 212, the change of 12 selects ZOOM.
	    			float space = getSpacing(event);
	    			if (applyPaint() && event.getPointerCount() == 1) {
	    				setMode(DRAG);
	    			} else if (mode != ROTATE && event.getPointerCount() > 1 && Math.abs(spacing - space) > touchSlop) {
	    				setMode(ZOOM);
	    			}

	    			// The pinch is locked as a zoom once it has spread more than 1.5 slops from
	    			// the start, which is 12 px for a slop of 8.
	    			if (mode == ZOOM && Math.abs(initialSpacing - space) > touchSlop * 1.5f) {
	    				moved = true;
	    			}

	    			// A rotation of more than 5 degrees takes over unless the zoom lock is already
	    			// set.
	    			if (event.getPointerCount() > 1 && Math.abs(rotationDelta) > 5f && !(moved && mode == ZOOM)) {
	    				moved = false;
	    				setMode(ROTATE);
	    			}

	    			switch (mode) {
	    			case DRAG:
	    				// The first move after a finger lifted only re-bases the raw anchors, so
	    				// the drag does not jump by the distance to the remaining finger.
	    				if (lastAction == MotionEvent.ACTION_POINTER_UP) {
	    					lastAction = MotionEvent.ACTION_UP;
	    					setPointFromEvent(lastPoint, event);
	    					lastDownRawX = event.getRawX();
	    					lastDownRawY = event.getRawY();
							Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
	    					return true;
	    				}
						Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + event.getPointerCount());
	    				// Uses view-local coordinates; a finger leaving the view's own bounds ends
	    				// the drag.
	    				if (event.getX() <= 0 || event.getY() <= 0 || event.getX() > getWidth() || event.getY() > getHeight()) {
	    					setMode(NONE);
	    					return true;
	    				} else {
	    					// Raw screen coordinates are used because the view moves under the
	    					// finger, which would shift view-local coordinates.
	    					dragX = dragX + event.getRawX() - lastDownRawX;
	    					dragY = dragY + event.getRawY() - lastDownRawY;
	    					PointF delta = new PointF(event.getRawX() - lastDownRawX, event.getRawY() - lastDownRawY);
							dragWithBounds(new PointF(dragX, dragY), delta);
	    					lastDownRawX = event.getRawX();
	    					lastDownRawY = event.getRawY();
	    					
	    					if (textChangeListener != null) {
								textChangeListener.textChanged(v);
	    					}
	    					// A new object replaces lastPoint here, which ends its sharing with
	    					// downPoint.
	    					lastPoint = new PointF(event.getX(), event.getY());
	    				}
	    				break;
	    			case ZOOM:
						Logger.debug(TAG, "TextTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + event.getPointerCount());
	    				if (zoomEnabled) {
	    					float newSpacing = getSpacing(event);
	    					// Ratio to the last applied spacing, for example 120 / 100 = 1.2. It
	    					// is applied only for steps larger than 1 px, and spacing is then
	    					// updated so that each step is incremental.
	    					zoomScale = newSpacing / spacing;
	    					if (newSpacing > 10f) {
	    						if (newSpacing > spacing + 1f || newSpacing < spacing - 1f) {
									zoomView(zoomScale);
	    							if (textChangeListener != null) {
										textChangeListener.textChanged(v);
	    							}
	    							spacing = newSpacing;
	    						}
	    						setMidPoint(midPoint, event);
	    					}
	    				}
	    				break;
	    			case ROTATE:
	    				if (rotateEnabled) {
	    					// Adds the finger angle change since POINTER_DOWN to the current
	    					// rotation and wraps by one turn outside ±360, so 370 becomes 10.
	    					// rotateView then rejects jumps of more than 30 degrees.
	    					float ang = TextTouchView.this.getRotation() + rotationAngle(event) - startRotation;
	    					if (ang > 360) {
	    						ang -= 360;
	    					}
	    					if (ang < -360) {
	    						ang += 360;
	    					}
							rotateView(ang);
	    					if (textChangeListener != null) {
								textChangeListener.textChanged(v);
	    					}
	    					setMidPoint(midPoint, event);
	    					lastPoint = new PointF(event.getX(), event.getY());
	    				}
	    				break;
	    			case NONE:
	    				lastPoint = new PointF(event.getX(), event.getY());
	    				break;
	    			}
	    			break;
	    		}
		    // Reached by every event that does not return early, so lastAction always describes
		    // the previous handled event.
		    lastAction = event.getAction() & MotionEvent.ACTION_MASK;

		    setPointFromEvent(lastPoint, event);
		    return true;
	    }
	}
	
	/**
	 * newPoint may be null when called from pullBackInside. onMoved is reported even if the move
	 * is then blocked. The delta may be modified: its smaller axis is zeroed when the caption is
	 * outside the area.
	 */
	private void dragWithBounds(PointF newPoint, PointF delta) {
		if (null != touchActionListener) {
			touchActionListener.onMoved();
		}
		// Needs a non-null editCaption; only the max area itself may be null.
		RectF mask = editCaption.getMaxArea();
		if (limitOutOfBounds && null != mask) {
			RectF text = new RectF(editCaption.getViewRect());
			Matrix moveM = new Matrix();
			moveM.postTranslate(delta.x, delta.y);
			// The projected rectangle is the caption rect translated by the delta and then rotated
			// about its centre by the view's rotation.
			moveM.postRotate(TextTouchView.this.getRotation(), text.centerX(), text.centerY());
			moveM.mapRect(text);
			if (!mask.contains(text)) {
				// Outside the area, only moves along the dominant axis that head back inward are
				// allowed. With the area spanning 0..500 and the text at -20..180, a move of +5 on
				// x passes because the text sticks out on the left and moves right. Equal x and y
				// magnitudes take the vertical branch.
				if (Math.abs(delta.x) > Math.abs(delta.y)) {
					delta.y = 0;
					if (delta.x > 0) {
						if (text.left < mask.left && text.right < mask.right) {
							TextTouchView.this.moveView(delta);
						} else {
							if (null != touchBoundsListener) {
								touchBoundsListener.onTouchedRectBounds();
							}
						}
					} else {
						if (text.right > mask.right && text.left > mask.left) {
							moveView(delta);
						} else {
							if (null != touchBoundsListener) touchBoundsListener.onTouchedRectBounds();
						}
					}
				} else {
					delta.x = 0;
					if (delta.y > 0) {
						if (text.top < mask.top && text.bottom < mask.bottom) {
							moveView(delta);
						} else {
							if (null != touchBoundsListener) {
								touchBoundsListener.onTouchedRectBounds();
							}
						}
					} else {
						if (text.bottom > mask.bottom && text.top > mask.top) {
							moveView(delta);
						} else {
							if (null != touchBoundsListener) {
								touchBoundsListener.onTouchedRectBounds();
							}
						}
					}
				}
			} else {
				moveView(delta);
			}
		} else {
			moveView(delta);
		}
	}

	/**
	 * The caption model moves first. The margins are then set to its location minus the view's
	 * translation, so the translated view lands exactly on the caption. The layout params must be
	 * MarginLayoutParams.
	 */
	private void moveView(PointF delta) {
		editCaption.move(delta.x, delta.y);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
		layoutParams.leftMargin = Math.round(editCaption.getViewLocation().x - getTranslationX());
		layoutParams.topMargin = Math.round(editCaption.getViewLocation().y - getTranslationY());
		setLayoutParams(layoutParams);
	}

	/**
	 * A zoom is refused when the resulting slot scale would be at or below this value; for
	 * example, 0.4 × 0.8 = 0.32 is refused.
	 */
	private final float	minScale			= 0.35f;

	/**
	 * onZoomed is reported before any limit check, so it also fires for refused zoom steps.
	 */
	private void zoomView(float scale) {
		if (null != touchActionListener) {
			touchActionListener.onZoomed();
		}
		float targetScale = editCaption.getSlotScale() * scale;
		if (targetScale <= minScale) return;
		if (limitOutOfBounds && editCaption.getMaxArea() != null) {
			RectF zoomRect = new RectF(editCaption.getViewRect());
			Matrix m = new Matrix();
			m.postScale(scale, scale, zoomRect.centerX(), zoomRect.centerY());
			m.postRotate(TextTouchView.this.getRotation(), zoomRect.centerX(), zoomRect.centerY());
			m.mapRect(zoomRect);
			// shrinking is always allowed, growing only while inside the area
			if (!editCaption.getMaxArea().contains(zoomRect) && targetScale >= editCaption.getSlotScale()) {
				if (null != touchBoundsListener) {
					touchBoundsListener.onTouchedRectBounds();
				}
				// Instead of growing, the caption is nudged back toward the inside of the area.
				pullBackInside(zoomRect);
				return;
			}
		}
		// After the model is scaled, line and slot heights are copied back so the text metrics
		// match the new scale.
		editCaption.zoom(scale);
		setLineHeight(editCaption.getCaptionRealLineHeight());
		setSlotHeight(editCaption.getRealDefaultSlotHeight());
		
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
		layoutParams.width = editCaption.getViewSize().x;
		layoutParams.height = editCaption.getViewSize().y;
		layoutParams.leftMargin = Math.round(editCaption.getViewLocation().x - getTranslationX());
		layoutParams.topMargin = Math.round(editCaption.getViewLocation().y - getTranslationY());
		setLayoutParams(layoutParams);

		// Single-line captions refit their text and font size; multi-line captions only recompute
		// the largest font that fits one line.
		if (!getSlot().isMultiLine()) {
			refreshContentAndFontSize();
		} else {
			this.refreshMultiLineFontSize();
		}
		// The width was just reset from the caption, so the icon's space is added once per zoom
		// step.
		if (isShowCompoundDrawable()) {
			prepareText();
		}
	}
	
	/**
	 * Steps of more than 30 degrees from the current rotation are ignored, for example going from
	 * 10 to 45. Unlike a move or zoom, onRotated only fires after this check.
	 */
	private void rotateView(float degrees) {
		if (Math.abs(degrees - this.getRotation()) > 30) return;
		if (null != touchActionListener) {
			touchActionListener.onRotated();
		}
		if (limitOutOfBounds && null != editCaption.getMaxArea()) {
			RectF rotateRect = new RectF(editCaption.getViewRect());
			Matrix m = new Matrix();
			m.postRotate(degrees, rotateRect.centerX(), rotateRect.centerY());
			m.mapRect(rotateRect);
			if (!editCaption.getMaxArea().contains(rotateRect)) {
				if (null != touchBoundsListener) touchBoundsListener.onTouchedRectBounds();
				pullBackInside(rotateRect);
				return;
			}
		}
		setRotation(degrees);
		editCaption.rotation(degrees);
	}

	/**
	 * Does nothing when the area is empty or the rectangle is not smaller than it in both
	 * dimensions. Otherwise it checks the left, top, right and bottom edges in that order and
	 * shifts at most 4 px away from the first one touched, through the usual drag bounds check.
	 */
	private void pullBackInside(RectF reverted) {
		RectF mask = editCaption.getMaxArea();
		if (mask.isEmpty()) {
			return;
		}
		if (reverted.width() >= mask.width() || reverted.height() >= mask.height()) {
			return;
		} else if (reverted.left <= mask.left) {
			float drag = Math.min(4, mask.right - reverted.right);
			dragWithBounds(null, new PointF(drag, 0));
		} else if (reverted.top <= mask.top) {
			float drag = Math.min(4, mask.bottom - reverted.bottom);
			dragWithBounds(null, new PointF(0, drag));
		} else if (reverted.right >= mask.right) {
			float drag = Math.min(4, reverted.left - mask.left);
			dragWithBounds(null, new PointF(-drag, 0));
		} else if (reverted.bottom >= mask.bottom) {
			float drag = Math.min(4, reverted.top - mask.top);
			dragWithBounds(null, new PointF(0, -drag));
		}
	}

	protected TextChangeListener	textChangeListener	= null;

	/**
	 * One shared listener instance keeps gesture state across events; addTouchSupport installs it.
	 */
	protected TouchListener			touchListener		= new TouchListener();

	/**
	 * The icon is a quarter of the caption height, so a height of 80 gives a 20 px icon. The
	 * layout width grows by that size so the icon fits beside the text.
	 */
	private void prepareText() {
		int size = (int)(editCaption.getCaptionSize().y * 0.25f);
		getLayoutParams().width += size;
		compoundDrawable.setBounds(0, 0, size, size);
		setCompoundDrawables(null, null, compoundDrawable, null);
	}

	public interface TextChangeListener {
		void textChanged(View view);
	}

	private boolean compoundDrawableShown = false;
	private Drawable compoundDrawable;
	/**
	 * Only an ACTION_UP counts, and only when the icon is shown and set in the right slot, which
	 * is index 2 in Android's left, top, right, bottom order. The hit strip is the drawable's
	 * intrinsic width just inside the right padding.
	 */
	private boolean isCompoundDrawableTouched(MotionEvent event) {
		if (!isShowCompoundDrawable()) return false;
		Drawable[] drawables = getCompoundDrawables();
		if (drawables[2] == null) {
			return false;
		}
		
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (event.getX() > getWidth() - getPaddingRight() - compoundDrawable.getIntrinsicWidth()) {
            return true;
        }

        return false;
	}

	public boolean isShowCompoundDrawable() {
		return compoundDrawableShown;
	}

	/**
	 * Hiding only clears the flag, which turns off the hit test and stops the icon from being
	 * re-added after a zoom.
	 */
	public void setShowCompoundDrawable(boolean show) {
		this.compoundDrawableShown = show;
		if (show) {
			prepareText();
		}
	}

	/**
	 * onMoved and onZoomed fire when a step is attempted; onRotated fires only for steps within
	 * the 30 degree limit.
	 */
	public interface TouchActionListener {
		void onMoved();
		
		void onZoomed();
		
		void onRotated();
	}

	public void setTouchActionListener(TouchActionListener listener) {
		touchActionListener = listener;
	}
	
	/**
	 * Created lazily and reused, so every method overwrites the fields it needs before calling
	 * run.
	 */
	private TextFitter layoutCalculator = null;
	
	/**
	 * Returns null when the slot, caption or content is null, and leaves the view untouched. With
	 * maxLine set, the height is capped at maxLine × lineHeight: a row height of 40 with line
	 * factor 1.5 gives 60, so three lines cap the height at 180. trimToFit lets the fitter cut
	 * text that does not fit.
	 */
	public TextFitter.FitResult refreshCaptionContentAndFontSize(MDMultiBaseCaption caption, String content, FontStyle style) {
		CaptionSlot mask = getSlot();
		if (null == mask || null == caption || null == content) return null;
		if (null == layoutCalculator) layoutCalculator = new TextFitter();
		layoutCalculator.style = style;
		layoutCalculator.text = content;
		float width = caption.getMaxArea().width() - caption.getHorizonPadding() * 2;
		if (mask.isMultiLine()) {
			float rowHeight = caption.getRealDefaultSlotHeight();
			float lineHeight = rowHeight * caption.getSlotLineHeight();
			
			float padding = rowHeight * mask.topSpacing2 * 2;
			float height = caption.getMaxArea().height() - padding;
			
			if (mask.maxLine <= 0) {
				layoutCalculator.lineSpacing = (mask.lineSpacing + (null != layoutCalculator.style ? layoutCalculator.style.getMultiline_leading_and() : 0)) * lineHeight;
			} else {
				layoutCalculator.lineSpacing = 0;
				height = Math.min(mask.maxLine * lineHeight, height);
			}
			layoutCalculator.maxHeight = lineHeight;
			layoutCalculator.area = new RectF(0, 0, width, height);
		} else {
			layoutCalculator.lineSpacing = 0;
			layoutCalculator.area = new RectF(0, 0, width, caption.getCaptionRect().height());
		}
		layoutCalculator.mask = mask;
		layoutCalculator.letterSpacing = getMyLetterSpacing();

		layoutCalculator.trimToFit = true;
		
		return layoutCalculator.run();
	}
	
	/**
	 * Returns null only when both caption dimensions are negative. When the caption has not been
	 * edited locally and its content is empty, the slot's default text is shown. The fitted font
	 * size is applied in pixels.
	 */
	public TextFitter.FitResult refreshContentAndFontSize() {
		if (null == layoutCalculator) layoutCalculator = new TextFitter();
		
		PointF size = editCaption.getCaptionSize();
		if (size.x < 0 && size.y < 0) return null;
		layoutCalculator.maxHeight = editCaption.getCaptionRealLineHeight();
		layoutCalculator.mask = getSlot();
		layoutCalculator.style = getWdFont();
		String content = (!editCaption.isLocalEdited() && TextUtils.isEmpty(editCaption.getContent())) ? layoutCalculator.mask.defaultText
				: editCaption.getContent();
		layoutCalculator.text = content;
		layoutCalculator.letterSpacing = getMyLetterSpacing();
		layoutCalculator.area = new RectF(0, 0, size.x, size.y);
		layoutCalculator.trimToFit = false;
		
		TextFitter.FitResult result = layoutCalculator.run();
		setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
		setText(content);
		return result;
	}
	
	/**
	 * Uses the same inputs as above, but fits against the max area width minus padding on both
	 * sides, and does not change the view.
	 */
	public TextFitter.FitResult getDefaultCaptionWidth() {
		if (null == layoutCalculator) layoutCalculator = new TextFitter();
		
		PointF size = editCaption.getCaptionSize();
		if (size.x < 0 && size.y < 0) return null;
		layoutCalculator.maxHeight = editCaption.getCaptionRealLineHeight();
		layoutCalculator.mask = getSlot();
		layoutCalculator.style = getWdFont();
		String content = (!editCaption.isLocalEdited() && TextUtils.isEmpty(editCaption.getContent())) ? layoutCalculator.mask.defaultText
				: editCaption.getContent();
		layoutCalculator.text = content;
		layoutCalculator.letterSpacing = getMyLetterSpacing();
		layoutCalculator.area = new RectF(0, 0, editCaption.getMaxArea().width() - editCaption.getHorizonPadding() * 2, size.y);
		layoutCalculator.trimToFit = false;
		
		return layoutCalculator.run();
	}
	
	private void refreshMultiLineFontSize() {
		if (null == layoutCalculator) layoutCalculator = new TextFitter();
		layoutCalculator.letterSpacing = getMyLetterSpacing();
		// Single-line captions use the slot's lineHeight2 ratio of the caption height, falling
		// back to a fixed ratio when lineHeight2 is within 0.01 of zero.
		float height = getSlot().isMultiLine() ? editCaption.getCaptionRealLineHeight() : (editCaption.getCaptionSize().y * (Math.abs(getSlot().lineHeight2-0)<0.01f?0.73394495f:getSlot().lineHeight2));
		FontStyle ts=getWdFont();
		// The reference text is computed from the font on the first call and reused afterwards.
		if (null == referenceText) referenceText = TextFitter.getRefText(ts);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutCalculator.getMaxFontSize(ts!=null?ts.getTypeface():null,referenceText,height));
	}

}
