/*
 * Turns a grid of page items into a drag-and-drop arranger: a long press lifts an item into a
 * floating image that follows the finger, and dropping it reorders pages, merges two pages or
 * deletes one on the trash item. Every touch passes first through dispatchTouchEvent. It records
 * the down point, schedules longPressRunnable, and uses touchHandler to replay delayed copies of
 * the events to the touched child, so a quick flick never reaches the child. While dragging,
 * onTouchEvent moves the image, handleSwap asks computeHitResult for swap or merge, and the
 * adapter is reordered with an animation after the next layout. On release, stopDrag merges,
 * deletes or animates the image back through finishDelete, sharing dragPosition, startItemView,
 * dragImageView and mergeItemIndexes with those earlier steps.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.view.VelocityTrackerCompat;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ViewAnimator;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.EasyTouchListener;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookUndoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.DragGridItemView.HitArea;
import com.zalrolix.wrendait.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * The adapter must implement ArrangeItemListener and is also cast to ArrangePageAdapter in several
 * methods, the parent must be a FrameLayout, and the context must be an Activity; otherwise the
 * casts in those methods throw.
 */
public class DragGridViewNew extends GridView{
	/**
	 * drag resource
	 */
	private final int                 baseOffset     = 0;
	/**
	 * Delay between ACTION_DOWN and longPressRunnable starting a drag; moving more than 30 px, a
	 * second pointer or lifting the finger within this time removes the pending runnable.
	 */
	private long                      dragResponseMs   = 500;

	/**
	 * constants
	 */
	private final int 		  tapThresholdMs = 150;
	
	/**
	 * draging flag for touch moving (dragging)
	 * */
	private boolean dragging = false;
	
	/**
	 * drag able control, 
	 * true->each item is dragable, 
	 * false->no item is dragable
	 * */
	private boolean dragable = true;

	/**
	 * point to down
	 */
	private int                       downX;
	private int                       downY;
	/**
	 * Wall-clock time of ACTION_DOWN; a move or release less than tapThresholdMs (150 ms) later
	 * with more than 30 px travel counts as a flick, and the delayed copy of the touch is then
	 * withdrawn before it reaches the child.
	 */
	private long                      downTime;
	
	/**
	 * Finger position inside the pressed item at ACTION_DOWN, subtracted from the finger position
	 * so the floating image keeps the same point of the page under the finger.
	 */
	private int 					  grabOffsetX;
	private int 					  grabOffsetY;
	
	/**
	 * raw offset
	 */
	private int                       rawOffsetX;
	/**
	 * With rawOffsetX, the difference between screen and grid coordinates at ACTION_DOWN; it is
	 * added to grid-local finger positions when placing the floating image and when computing the
	 * return animation in finishDelete.
	 */
	private int                       rawOffsetY;

	/**
	 * draging parameters
	 */
	private DragGridItemView		  startItemView = null;
	/**
	 * Only x, y, width, height and alpha are used; the values are copied into FrameLayout margins
	 * of dragImageView rather than added to a window.
	 */
	private WindowManager.LayoutParams dragLayoutParams;
	/**
	 * Bitmap made from the lifted item's drawing cache and recycled in removeDragImage;
	 * ACTION_MOVE and autoScrollRunnable also check it is non-null before hiding the lifted item.
	 */
	private Bitmap                    dragBitmap;
	/**
	 * Adapter position of the item being dragged; set from the down point, then moved to the new
	 * index inside the pre-draw listener after each reorder.
	 */
	private int                       dragPosition;
	/**
	 * Position at which the current drag started; finishDelete compares its column parity with the
	 * final dragPosition to correct the return animation.
	 */
	private int                       currentSelectPosition = -1;	
	
	/**
	 * Cleared for the 200 ms of a reorder animation so handleSwap starts no new swap or merge
	 * while items are still sliding.
	 */
	private boolean reorderAllowed = true;	

	/**
	 * [dragX, dragY] current drag position, updated in onTouchEvent()
	 *  [upX, upY] drag end position, updated in onTouchEvent()
	 *  */
	private int                       dragX, dragY, upX, upY;
	/**
	 * current index
	 * */
	private int 					  currentPosition = 0;
	
	
	/**
	 * Activity data and view info
	 */
	private DragListener              dragListener;
	/**
	 * Set only in setAdapter; beginDrag, setHideItem, reorderItems, mergeItems and endDrag are
	 * called on it during one drag.
	 */
	private ArrangeItemListener       adapter;
	/**
	 * These three are cached from the setters so onMeasure can work out the AUTO_FIT column count
	 * itself.
	 */
	private int                       columnWidth;
	private int                       horizontalSpacing;
	/**
	 * True once setNumColumns has run, so the constructor does not overwrite a count set from XML
	 * attributes with AUTO_FIT.
	 */
	private boolean                   numColumnsSet;

	/**
	 * drag screen parameters
	 */
	private int                       statusBarHeight;
	/**
	 * Taken lazily from getParent() on the first drag and reused; the floating image is added to
	 * and removed from it.
	 */
	private FrameLayout               parentLayout;
	/**
	 * Non-null from showDragImage until the runnable posted by removeDragImage runs; onTouchEvent
	 * consumes every event while it is set.
	 */
	private ImageView                 dragImageView;

	/** auto scroll thresholds, set on ACTION_DOWN */
	private int                       scrollUpThreshold;
	/**
	 * With scrollUpThreshold, the bounds of the top and bottom fifths of the grid; for a 1000 px
	 * tall grid they are 200 and 800, and a drag y below 200 or above 800 makes autoScrollRunnable
	 * scroll.
	 */
	private int                       scrollDownThreshold;	
	
	/**
	 * Column count used by animateReorder; AUTO_FIT until onMeasure resolves it, or the value
	 * given to setNumColumns.
	 */
	private int numColumns;
	/**
	 * long press check
	 * */
	private boolean longClickEnabled = true;
	
	/**
	 * onBeginDrag and onEndDrag bracket one drag; onDeleteByTrashBin is called when the item is
	 * dropped on the centre of the trash item.
	 */
	public interface DragListener {
		public void onBeginDrag(int pos);
		public void onEndDrag(int pos);
		public void onDeleteByTrashBin(int pos);
	}

	/**
	 * Bound to the looper of the thread that creates the view; it runs the long-press and
	 * auto-scroll runnables.
	 */
	private Handler handler = new Handler();

	/**
	 * Starts a drag dragResponseMs after ACTION_DOWN: it hides the pressed item and its title and
	 * warning, tells the listener and adapter, decides on the trash bin, snapshots the item and
	 * shows the floating image at the down point.
	 */
	private Runnable longPressRunnable = new Runnable() {
		public void run() {
			// Fixed positions (see canMovable) are never lifted; the touch then stays a plain
			// touch on the child.
			if( !canMovable(dragPosition) ) return;
			
			// Children are indexed from the first visible position, so adapter position 12 with
			// first visible 8 is child 4.
			startItemView = (DragGridItemView)getChildAt(dragPosition - getFirstVisiblePosition());
			if (startItemView == null) return;

			if (dragListener != null) {
				dragListener.onBeginDrag(dragPosition);
			}
			dragging = true;

			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			// Percentage opacity of the floating image, 75 by default; below 100 the original item
			// is hidden so only the translucent copy shows.
			int transparency = SecurePreferenceManager.instance().getInt("page_dragging_transparency", 75);
			if(transparency < 100){
				startItemView.setVisibility(View.INVISIBLE);
			}

			setPageControlsVisible(startItemView, View.INVISIBLE);

			adapter.beginDrag();
			if(transparency < 100){
				adapter.setHideItem(dragPosition);
			}
			// The trash bin appears only with more than 26 items and a current book that is not
			// self-service, the same count that stopDrag checks before allowing a delete.
			if(((ArrangePageAdapter)adapter).getCount() > 26 && PhotoBookManager.getInstance().getCurrentPhotoBook()!=null && ! PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()){
				adapter.showTrashBin(true);
			} else {
				adapter.showTrashBin(false);
			}
			// The bitmap is made from the cache before destroyDrawingCache; when the cache is
			// null, dragBitmap is not assigned here.
			startItemView.setDrawingCacheEnabled(true);
			Bitmap bm = startItemView.getDrawingCache();
			if(bm != null)
				dragBitmap = Bitmap.createBitmap(bm);
			startItemView.destroyDrawingCache();

			currentSelectPosition = dragPosition;
			
			showDragImage(dragBitmap, downX, downY);
		}
	};


	public DragGridViewNew(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Enables custom child drawing order and reads the status bar height once from the Activity
	 * context.
	 */
	public DragGridViewNew(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		setChildrenDrawingOrderEnabled(true);

		statusBarHeight = getStatusBarHeight(context);

		TypedArray actionbarSizeTypedArray = context.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
		actionbarSizeTypedArray.recycle();

		// GridView's constructor may already have called the overridden setNumColumns from XML
		// attributes; these fields have no initializers, so that value survives and only an unset
		// count falls back to AUTO_FIT.
		if (!numColumnsSet) {
			numColumns = AUTO_FIT;
		}
	}

	public void setDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setCurrentPosition(int pos){
		currentPosition = pos;
	}
	public void setIsDragable( boolean d ){
		dragable = d;
	}
	
	/**
	 * Adapters that do not implement ArrangeItemListener are rejected with IllegalStateException.
	 */
	@Override
	public void setAdapter(ListAdapter adapter ) {
		super.setAdapter(adapter);
		if( ! ( adapter instanceof ArrangeItemListener  ) ) {
			throw new IllegalStateException("the adapter must be implements DragGridAdapter");
		}

		this.adapter = (ArrangeItemListener )adapter;

	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		numColumnsSet = true;
		this.numColumns = numColumns;
	}
	
	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
		this.columnWidth = columnWidth;
	}

	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		super.setHorizontalSpacing(horizontalSpacing);
		this.horizontalSpacing = horizontalSpacing;
	}

	/* 
	 * Computes the column count for AUTO_FIT from the column width and spacing.
	 */  
	@Override  
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fits as many columns as the padded width allows, removing one at a time while columns
		// plus gaps overflow. With width 1000, columnWidth 300 and spacing 60: 1000/300 = 3, 900 +
		// 120 = 1020 > 1000, so 2 (600 + 60 = 660). A column width of 0 or less gives 2, a width
		// narrower than one column gives 1. Only the field used by animateReorder changes;
		// GridView's own count is not set here.
		if( numColumns == AUTO_FIT ) {
			int numFittedColumns;
			if( columnWidth > 0 ) {
				int gridWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
				numFittedColumns = gridWidth / columnWidth;
				if( numFittedColumns > 0 ) {
					while( numFittedColumns != 1 ) {
						if( numFittedColumns * columnWidth + (numFittedColumns - 1) * horizontalSpacing > gridWidth ) {
							numFittedColumns--;
						} else {
							break;
						}
					}
				} else {
					numFittedColumns = 1;
				}
			} else {
				numFittedColumns = 2;
			}
			numColumns = numFittedColumns;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setDragResponseMS(long dragResponseMs) {
		this.dragResponseMs = dragResponseMs;
	}
	
	/**
	 * Sees every touch before GridView. Besides passing events on to super, it drives the long
	 * press and replays touches to the pressed child through touchHandler after tapThresholdMs.
	 * Branches that return true hide the event from GridView completely.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) { 
	    // Masking strips the pointer index so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
	    // whichever finger caused them.
	    int action = ev.getAction() & MotionEvent.ACTION_MASK;
	    
	    switch (action) {
	    	case MotionEvent.ACTION_DOWN:{
	    		System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_DOWN");
	    		
	    		downX = (int) ev.getX();
	    		downY = (int) ev.getY();
	    		downTime = Calendar.getInstance().getTimeInMillis();
	    				
	    		dragPosition = pointToPosition(downX, downY);
	    		startItemView = (DragGridItemView)getChildAt(dragPosition - getFirstVisiblePosition());
	    		// A touch outside every item skips drag setup and goes straight to GridView;
	    		// startItemView is null then, because getChildAt returns null for a negative
	    		// index.
	    		if(dragPosition == AdapterView.INVALID_POSITION){
	    			return super.dispatchTouchEvent(ev);
	    		}
	    		
	    		if(longClickEnabled) {
	    			handler.postDelayed(longPressRunnable, dragResponseMs);
	    		}
	    		
	    		// Offsets are measured against the item's left and top in grid coordinates, e.g. a
	    		// press at y 340 on an item whose top is 300 gives grabOffsetY 40.
	    		grabOffsetY = downY - startItemView.getTop();
	    		grabOffsetX = downX - startItemView.getLeft();
	    		
	    		rawOffsetY = (int) (ev.getRawY() - downY);
	    		rawOffsetX = (int) (ev.getRawX() - downX);
	    		
	    		// Thresholds are taken from the height at touch-down, so a resize during a drag
	    		// does not move them.
	    		scrollUpThreshold = getHeight()/5;
	    		scrollDownThreshold = getHeight()*4/5;

				// Resets multi-touch state and queues a synthetic DOWN for the pressed child after
				// tapThresholdMs; a flick detected in ACTION_MOVE or ACTION_UP withdraws it before
				// delivery.
				multiTouching = false;
				touchHandler.removeMessages(MSG_DISPATCHMULTITOUCHEVENT);
	    	    touchDispatched = false;
	    	    MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), 0);
	    	    Message msg = Message.obtain(touchHandler, MSG_DISPATCHTOUCHEVENT, me);
	    	    touchHandler.sendMessageDelayed(msg, tapThresholdMs);				
	    		break;
	    	}
	    	case MotionEvent.ACTION_MOVE: {
				int posX = (int) ev.getX();
				int posY = (int) ev.getY();

				boolean bInItem = isTouchInItem(startItemView, posX, posY);
				System.out.println("DragGridView - isTouchInItem--->>>" + bInItem);
				// Leaving the item or moving more than 30 px on either axis cancels the pending
				// long press; a press at (100,100) moved to (131,100) no longer starts a drag.
				if(bInItem == false || Math.abs(posX - downX) > 30 || Math.abs(posY - downY) > 30){
					if(longClickEnabled) {
						handler.removeCallbacks(longPressRunnable);	
					}
				}
				
				// After 10 px of travel the lifted item is hidden, but only once a drag bitmap
				// exists, i.e. after the long press has fired.
				if(Math.abs(posX - downX) > 10 || Math.abs(posY - downY) > 10){
					if(startItemView != null && startItemView.getVisibility() == View.VISIBLE && dragBitmap != null){
						startItemView.setVisibility(View.INVISIBLE);
						adapter.setHideItem(dragPosition);
					}
				}
				
				long currentTime = Calendar.getInstance().getTimeInMillis();
				long lTime = currentTime - downTime;
				// Fast movement within 150 ms is treated as a scroll: the child's queued DOWN is
				// withdrawn and the event continues to GridView.
				if(lTime < tapThresholdMs 
						&& (Math.abs(posX - downX) > 30 || Math.abs(posY - downY) > 30)){
					touchHandler.removeMessages(MSG_DISPATCHTOUCHEVENT);
					
					System.out.println("DragGridView - ACTION_MOVE--->>>moved!");
				}
				else{
					// With two fingers down, each move is converted and sent to the child at once
					// and consumed, so GridView does not scroll.
					if(multiTouching){
						System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_POINTER_MOVE count = " + ev.getPointerCount());
						
						MotionEvent eEvent = EasyTouchListener.generateMutliTouchEvent(ev);
						
						Message msg = Message.obtain(touchHandler, MSG_DISPATCHMULTITOUCHEVENT, eEvent);
						touchHandler.sendMessageDelayed(msg, 0);
						return true;
					}
					else{
						System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_MOVE count = " + ev.getPointerCount());
						
						// Once the delayed DOWN has reached the child and no drag is active, moves
						// are replayed to the child with the same delay and consumed so the grid
						// does not scroll.
						if(touchDispatched){
							if(!dragging){
								MotionEvent eEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, ev.getX(), ev.getY(), 0);
								Message msg = Message.obtain(touchHandler, MSG_DISPATCHTOUCHEVENT, eEvent);
								touchHandler.sendMessageDelayed(msg, tapThresholdMs);
								return true;
							}
						}
						
					}
					
				}
				
	    		break;
	    	}
	    	case MotionEvent.ACTION_UP:{
				System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_UP");
				
	    		int posX = (int) ev.getX();
	    		int posY = (int) ev.getY();
	    		long currentTime = Calendar.getInstance().getTimeInMillis();
	    		
	    		long lTime = currentTime - downTime;
	    		// Same flick test as in ACTION_MOVE; otherwise the child gets a delayed UP and the
	    		// long press and auto-scroll are stopped.
	    		if(lTime < tapThresholdMs 
	    				&& (Math.abs(posX - downX) > 30 || Math.abs(posY - downY) > 30)){
	    			touchHandler.removeMessages(MSG_DISPATCHTOUCHEVENT);
	    		}
	    		else{
	    			MotionEvent eEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0);
	    			Message msg = Message.obtain(touchHandler, MSG_DISPATCHTOUCHEVENT, eEvent);
	    			touchHandler.sendMessageDelayed(msg, tapThresholdMs);
	    			
	    			if(longClickEnabled) {
	    				handler.removeCallbacks(longPressRunnable);
	    			}
	    			handler.removeCallbacks(autoScrollRunnable);		
	    		}				
	    		
	    	}
	    	break;
	    	// Only logged; the event goes on to GridView.
	    	case MotionEvent.ACTION_CANCEL:{
	    		System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_CANCEL count = " + ev.getPointerCount());
	    		break;
	    	}
	    	// A second finger ends any long press and single-touch replay and switches to
	    	// forwarding converted multi-touch events immediately.
	    	case MotionEvent.ACTION_POINTER_DOWN:{
	    		System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_POINTER_DOWN count = " + ev.getPointerCount());
	    		if(longClickEnabled) {
	    			handler.removeCallbacks(longPressRunnable);
	    		}
	    		touchHandler.removeMessages(MSG_DISPATCHTOUCHEVENT);
	    		multiTouching = true;
	    		MotionEvent eEvent = EasyTouchListener.generateMutliTouchEvent(ev);
	    		Message msg = Message.obtain(touchHandler, MSG_DISPATCHMULTITOUCHEVENT, eEvent);
	    		touchHandler.sendMessageDelayed(msg, 0);
	    		break;
	    	}
	    	// Forwards the pointer-up to the child at once and leaves multi-touch mode.
	    	case MotionEvent.ACTION_POINTER_UP:{
	    		System.out.println("DragGridView - dispatchTouchEvent--->>>ACTION_POINTER_UP count = " + ev.getPointerCount());
	    		multiTouching = false;
	    		MotionEvent eEvent = EasyTouchListener.generateMutliTouchEvent(ev);
	    		Message msg = Message.obtain(touchHandler, MSG_DISPATCHMULTITOUCHEVENT, eEvent);
	    		touchHandler.sendMessageDelayed(msg, 0);
	    		break;
	    	}
	    	default:
	    		break;
	    	
	    }
	    
	    // Events that reach super are all intercepted by onInterceptTouchEvent, so GridView
	    // handles them in onTouchEvent rather than passing them to children.
	    return super.dispatchTouchEvent(ev); 
	 }
	
	/**
	 * Hit test in the grid's coordinates with inclusive edges; a null view counts as not hit.
	 */
	private boolean isTouchInItem(View p_oView, int p_pX, int p_pY){
		if(p_oView == null)
			return false;
		
		int viewX = p_oView.getLeft();
		int viewY = p_oView.getTop();
		
		boolean bInView = false;
		if(p_pX >= viewX && p_pX <= viewX + p_oView.getWidth()
				&& p_pY >= viewY && p_pY <= viewY + p_oView.getHeight()){
			bInView = true;
		}
		
		return bInView;
	}
	
	/**
	 * Returns true for every event, so children never receive touches through normal dispatch;
	 * they only get the copies replayed by touchHandler, and all events reach onTouchEvent.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev){
		System.out.println("DragGridView - onInterceptTouchEvent---------------->>>" + touchIntercepting);
		return true;
	}

	/**
	 * Tracks finger speed during a drag; computeHitResult refuses direction-based swaps while
	 * velocity is 400 px/s or more.
	 */
	private VelocityTracker velocityTracker = null;
	private float velocity = 0;
    private boolean pendingFlag = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The try covers only velocity tracking, so an exception there is printed and the drag
		// handling below still runs.
		try {
			final int index = event.getActionIndex();
			final int action = event.getActionMasked();
			final int id = event.getPointerId(index);
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				if(velocityTracker == null) {
					// Retrieve a new VelocityTracker object to watch the
					// velocity of a motion.
					velocityTracker = VelocityTracker.obtain();
				}
				else {
					// Reset the velocity tracker back to its initial state.
					velocityTracker.clear();
				}
				velocityTracker.addMovement(event);
				break;
			case MotionEvent.ACTION_MOVE:
				velocityTracker.addMovement(event);
				// When you want to determine the velocity, call
				// computeCurrentVelocity(). Then call getXVelocity() and
				// getYVelocity() to retrieve the velocity for each pointer ID.
				velocityTracker.computeCurrentVelocity(1000);
				
				final float vX = VelocityTrackerCompat.getXVelocity(velocityTracker, id);
				final float vY = VelocityTrackerCompat.getYVelocity(velocityTracker, id);
				// Speed is the vector length: vX 300 and vY 300 give about 424 px/s, above the 400
				// limit for direction-based swaps.
				velocity = (float) Math.sqrt(vX * vX + vY * vY);
				Logger.debug("", "velocity: " + velocity);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Recycled on UP and CANCEL and recreated on the next DOWN.
				if(velocityTracker != null) {
					// Return a VelocityTracker object back to be re-used by others.
					velocityTracker.recycle();
					velocityTracker = null;
				}
				velocity = 0;
				break;
			default:
				break;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		
		// Compares the unmasked action, so only single-pointer MOVE and UP are handled here; other
		// actions are still consumed.
		if(dragging && dragImageView != null){
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				dragX = (int) event.getX();
				dragY = (int) event.getY();
				
				onDragMoved(dragX, dragY);
				break;
			case MotionEvent.ACTION_UP:
				upX = (int) event.getX();
				upY = (int) event.getY();
				stopDrag();
				dragging = false;
				break;
			}
			return true;
		}

		// dragImageView is cleared only in a runnable posted after the end animation, so for a
		// while after a drag it is set while dragging is false; events then are consumed, and an
		// UP calls stopDrag.
		if( ! dragging && dragImageView != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				upX = (int) event.getX();
				upY = (int) event.getY();
				stopDrag();
				dragging = false;
				break;
			}

			return true;
		}
		boolean bRet = super.onTouchEvent(event);
		System.out.println("DragGridView - onTouchEvent--->>>bRet = " + bRet);
		return bRet;
		
	}
	
	/**
	 * Places a new ImageView with the bitmap over the grid inside parentLayout, using the same
	 * placement formula as onDragMoved, and starts a 200 ms grow by 0.08.
	 */
	private void showDragImage(Bitmap bitmap, int x, int y) {
		int[] location = new int[] { 0, 0 };
		getLocationInWindow(location);
		// Saved for onDragMoved, which reuses it on every move.
		windowOffsetY = location[1];

		dragLayoutParams = new WindowManager.LayoutParams();

		dragLayoutParams.x = x - grabOffsetX + rawOffsetX + AppUtils.getViewLocation(this);
		if( getNumColumns() == 4) {
			// e.g. finger y 300, grabOffsetY 40, rawOffsetY 200 and windowOffsetY 150 give a top
			// margin of 300 - 40 + 200 - 150 = 310.
			dragLayoutParams.y = y - grabOffsetY + rawOffsetY - windowOffsetY;
		}else {
			dragLayoutParams.y = y - grabOffsetY + rawOffsetY - windowOffsetY;		
		}
		dragLayoutParams.width = startItemView.getMeasuredWidth();
		dragLayoutParams.height = startItemView.getMeasuredHeight();
		int transparency = SecurePreferenceManager.instance().getInt("page_dragging_transparency", 75);
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		// The stored percentage becomes an alpha fraction, e.g. 75 gives 0.75.
		dragLayoutParams.alpha = transparency/100f;

		dragImageView = new ImageView( getContext() );

		FrameLayout.LayoutParams dragLayoutPrams = new FrameLayout.LayoutParams(dragLayoutParams.width, dragLayoutParams.height);
		dragLayoutPrams.gravity = Gravity.LEFT | Gravity.TOP;
		dragLayoutPrams.leftMargin = dragLayoutParams.x;
		dragLayoutPrams.topMargin = dragLayoutParams.y;
		dragImageView.setAlpha(dragLayoutParams.alpha);
		dragImageView.setImageBitmap( bitmap );

		// getParent() is cast to FrameLayout, so the grid must sit directly in one.
		if( parentLayout == null ) {
			parentLayout = (FrameLayout ) getParent();
		}

		parentLayout.addView(dragImageView, dragLayoutPrams);
		// ViewPropertyAnimator starts without an explicit start call; finishDelete later shrinks
		// by the same 0.08.
		dragImageView.animate().scaleXBy(0.08f).scaleYBy(0.08f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200);
	}

	/**
	 * Cleanup is posted, so it runs after the current callback, such as an animation end listener,
	 * has returned; it recycles the bitmap and then detaches and forgets the image view.
	 */
	private void removeDragImage() {
		if( dragImageView != null ) {
			Handler handler=new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					try{
						if(dragBitmap!=null){
							dragBitmap.recycle();
							dragBitmap= null;
						}
						dragImageView.setVisibility(GONE);
						parentLayout.removeView(dragImageView);
						dragImageView = null;
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Grid top in window coordinates, recorded in showDragImage.
	 */
	private int windowOffsetY = 0;
	/**
	 * Moves the floating image to follow the finger, then tests for a swap or merge under the
	 * finger and schedules auto-scroll.
	 */
	private void onDragMoved(int eventX, int eventY) {
		dragLayoutParams.x = eventX - grabOffsetX + rawOffsetX + AppUtils.getViewLocation(this);
		if( getNumColumns() == 4)
			dragLayoutParams.y = eventY - grabOffsetY + rawOffsetY - windowOffsetY;
		else
			dragLayoutParams.y = eventY - grabOffsetY + rawOffsetY - windowOffsetY;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dragImageView.getLayoutParams();

		layoutParams.leftMargin = dragLayoutParams.x;
		layoutParams.topMargin = dragLayoutParams.y;

		parentLayout.updateViewLayout(dragImageView, layoutParams);

		if(startItemView == null){
			Logger.error("DragGridViewNew", "onDragItem--->mStartDragItemView == null!");
			return;
		}

		Logger.debug( "drag_log", "onSwapItem");
		// The swap test uses y shifted up by the status bar height, except with 4 columns; e.g. a
		// height of 60 turns y 500 into 440.
		int offset = statusBarHeight;
		if(getNumColumns() == 4)
			offset = 0;
		handleSwap(eventX, eventY - offset);
		// Posted on each move; the runnable keeps reposting itself every 25 ms only while dragY
		// stays in an edge zone.
		handler.post(autoScrollRunnable);
	}

	/**
	 * Decides what the item under the point becomes: a merge target, a swap target, or nothing.
	 * Positions 1 and count-2 can only be merge targets, because canMovable rejects them before
	 * any reorder.
	 */
	private void handleSwap(int x, int y) {
		int index = pointToPosition(x, y);
		Logger.debug("DragGridViewNew", "onSwapItem--->index = " + index + ", mDragPosition = " + dragPosition);
		// Leaving every item removes any merge highlight.
		if (index == -1) {
			clearMergingItems();
			return;
		}

		// Skips repeating the result just applied for the same drag position, so moving inside one
		// item does not reorder again.
		if(index == lastResultIndex && dragPosition == lastDragPosition){
			Logger.debug("DragGridViewNew", "reorderItems--->filtered! from = " + dragPosition + ", to = " + index);
			return;
		}

		// Border items with a photo never become merge targets; an empty one can, depending on
		// computeHitResult.
		if (index == 1 || index == getCount() - 2)
		{
			DragGridItemView itemView = (DragGridItemView)getChildAt( index - getFirstVisiblePosition() );
			if (itemView == null || itemView.hasPhotoAdded())
			{
				clearMergingItems();
			}
			else if (index == dragPosition)
			{} // don't need to do anything: dragging over myself
			else if (index != AdapterView.INVALID_POSITION && reorderAllowed) {
				Logger.debug("DragGridViewNew1", "onSwapItem_Merge--->index = " + index + ", mDragPosition = " + dragPosition);
				HitResult hitResult = computeHitResult(index, x, y);

				if (hitResult.getHitMode() == HitMode.HITMODE_MERGE) {
					mergeItemAt(index);
					return;
				}
				else {
					clearMergingItems();
					if (hitResult.getHitMode() == HitMode.HITMODE_NONE) {
						Logger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = None! index = " + index);
						return;
					}
					else {
						Logger.debug("DragGridViewNew1", "onSwapItem_Merge--->Hit Mode = Swap!");
					}
				}

				lastResultIndex = hitResult.getResultIndex();
				lastDragPosition = dragPosition;
			}
		}
		
		// Fixed positions, the last three items and the add-new page pair stop here, so nothing is
		// reordered onto them.
		if(!canMovable(index)){
			return;
		}
		
		if (index == dragPosition)
		{
			// don't need to do anything: dragging over myself
		}
		else if (index != AdapterView.INVALID_POSITION && reorderAllowed){
			Logger.debug("DragGridViewNew", "onSwapItem_Merge--->index = " + index + ", mDragPosition = " + dragPosition);
			HitResult hitResult = computeHitResult(index, x, y);

			if(hitResult.getHitMode() == HitMode.HITMODE_MERGE){
				mergeItemAt(index);
			}
			else{
				clearMergingItems();
				if(hitResult.getHitMode() == HitMode.HITMODE_NONE){
					Logger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = None! index = " + index);
				} else {
					Logger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = Swap!");

					lastResultIndex = hitResult.getResultIndex();
					lastDragPosition = dragPosition;
					// The adapter moves the item, and the hidden slot follows it to the new index
					// so the lifted page stays blank where it now sits.
					adapter.reorderItems(dragPosition, hitResult.getResultIndex());
					adapter.setHideItem(hitResult.getResultIndex());

					// delay move view until reorderItems received message
					final int resultIndex = hitResult.getResultIndex();
					// Waits for the next draw so the grid has laid out the reordered data; the
					// listener removes itself, runs the slide animation from the old to the new
					// slot and only then updates dragPosition.
					ViewTreeObserver observer = getViewTreeObserver();
					observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							Logger.debug("DragGridViewNew", "addOnPreDrawListener--->index = " + resultIndex + ", mDragPosition = " + dragPosition);
							observer.removeOnPreDrawListener(this);
							animateReorder(dragPosition, resultIndex);
							dragPosition = resultIndex;
							return true;
						}
					});

				}

			}
		}
	}

	/**
	 * Highlights a single merge target: earlier targets are cleared first, and an item already
	 * merging is left alone so its animation is not restarted.
	 */
	private void mergeItemAt(int index){
		DragGridItemView itemView = (DragGridItemView)getChildAt( index - getFirstVisiblePosition() );
		if(itemView == null || itemView.isMerging()){
			return;
		}
		Logger.debug("DragGridViewNew", "onSwapItem_Merge--->Hit Mode = Merge! index = " + index);
		clearMergingItems();
		itemView.setMerging(true);
		mergeItemIndexes.add(index);
		animateMergeScale(itemView, true, null);

	}

	/**
	 * Indexes are adapter positions; items scrolled out of view are skipped, and the list is
	 * emptied in every case.
	 */
	private void clearMergingItems(){
		for(int i=0 ; i<mergeItemIndexes.size() ; i++){
			DragGridItemView itemView = (DragGridItemView)getChildAt( mergeItemIndexes.get(i) - getFirstVisiblePosition() );
			if( itemView == null ){
				continue;
			}
			itemView.setMerging(false);
			final DragGridItemView item = itemView;
			animateMergeScale(itemView, false, new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					animator.cancel();
					item.clearAnimation();
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
		}
		mergeItemIndexes.clear();
	}

	/**
	 * Scales the item about its centre over 200 ms, from 1 to 1.08 when highlighting and back to 1
	 * when clearing.
	 */
	private void animateMergeScale(DragGridItemView itemView, boolean bMerge, Animator.AnimatorListener listener) {
		float beginScale;
		float endScale;
		if(bMerge) {
			beginScale = 1f;
			endScale = 1.08f;
		}
		else {
			beginScale = 1.08f;
			endScale = 1f;
		}
		ViewAnimator.doScaleAnimation(itemView, 200, true, beginScale, endScale, beginScale, endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Chooses NONE, SWAP or MERGE for dropping the dragged item on index, starting from NONE with
	 * index as result. Incompatible pages swap at once. Mergeable ones depend on which part of the
	 * target is hit and the drag direction, and a right or left hit can shift the result by one so
	 * the item lands beside the target.
	 */
	private HitResult computeHitResult(int index, int x, int y) {
		HitResult hitResult = new HitResult();
		hitResult.setResultIndex(index);

		Logger.debug("DragGridViewNew", "onSwapItem_Merge--->index = " + index + ", mDragPosition = " + dragPosition + ", [" + x + ", " + y + "]");
		DragGridItemView viewHit = (DragGridItemView) getChildAt(index - getFirstVisiblePosition());
		DragGridItemView viewDrag = (DragGridItemView) getChildAt(dragPosition - getFirstVisiblePosition());
		Logger.debug("DragGridViewNew", "onSwapItem_Merge--->" + index + ": [" + viewHit.getLeft() + ", " + viewHit.getTop() + ", " + viewHit.getWidth() + ", " + viewHit.getHeight() + "]" );
		if (viewHit == null) {
			Logger.error("DragGridViewNew", "onSwapItem_Merge--->viewHit==null!");
			return hitResult;
		}
		// The target's hit rectangle is refreshed before any checkHitArea call below.
		viewHit.updateHitRect(index);

		if (viewDrag == null) {
			Logger.error("DragGridViewNew", "onSwapItem_Merge--->viewDrag==null!");
			// When the dragged item's original slot is scrolled off screen, the view captured at
			// the long press stands in for it.
			viewDrag = startItemView;
		}
			
		if (viewDrag == null) {
			Logger.error("DragGridViewNew", "onSwapItem_Merge--->mStartDragItemView==null!");
			return hitResult;
		}

		// A border target with a photo, or a dragged page that is empty, has more than one slot or
		// belongs to a self-service book, gives NONE.
		if ((index == 1 || index == getCount() - 2) && (viewHit.hasPhotoAdded() || ( !viewDrag.hasPhotoAdded() || viewDrag.getPhotoSlotCount() > 1 || PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) ))
		{
			// border items only take a single-slot photo page onto an empty page
			return hitResult;
		}

		// Pages can merge when the target is an empty border item, or when both have photos, their
		// slot counts total 6 or less (e.g. 4 + 2), and the book is not self-service.
		boolean mergeable = (index == 1 && ! viewHit.hasPhotoAdded())
				|| (index == getCount() - 2 && ! viewHit.hasPhotoAdded())
				|| (viewHit.hasPhotoAdded() && viewDrag.hasPhotoAdded() && viewHit.getPhotoSlotCount() + viewDrag.getPhotoSlotCount() <= 6 && ! PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook());
		// These swaps return before the velocity check, so they happen at any speed.
		if (!mergeable)
		{
			hitResult.setHitMode(HitMode.HITMODE_SWAP);
			return hitResult;
		}

		if (index != 1 && index != getCount() - 2 && (viewHit.isTextOnly() || viewDrag.isTextOnly()))
		{
			hitResult.setHitMode(HitMode.HITMODE_SWAP);
			return hitResult;
		}

		// Dragging backwards onto an earlier item: in the same row a left hit swaps and a centre
		// hit merges, while a right hit leaves NONE.
		if (dragPosition > index) {
			if (Math.abs(index - dragPosition) < getNumColumns()
					&& index / getNumColumns() == dragPosition / getNumColumns() ) {
				// same row
				if (viewHit.checkHitArea(x, y) == HitArea.HIT_LEFT) {
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
				} else if (viewHit.checkHitArea(x, y) == HitArea.HIT_CENTER) {
					hitResult.setHitMode(HitMode.HITMODE_MERGE);
				}
			}
			else if( index % getNumColumns() == getNumColumns() - 1) {
				// in last column
				if ((viewHit.checkHitArea(x, y) == HitArea.HIT_RIGHT) || (viewHit.checkHitArea(x, y) == HitArea.HIT_LEFT)) {
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
				} else if (viewHit.checkHitArea(x, y) == HitArea.HIT_CENTER) {
					hitResult.setHitMode(HitMode.HITMODE_MERGE);
				}
			}
			// not in last column
			else if( index % getNumColumns() < (getNumColumns() - 1)) {
				if (viewHit.checkHitArea(x, y) == HitArea.HIT_RIGHT) {
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
					hitResult.setResultIndex( index + 1 );
				} else if(viewHit.checkHitArea(x, y) == HitArea.HIT_LEFT){
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
				} else if(viewHit.checkHitArea(x, y) == HitArea.HIT_CENTER){
					hitResult.setHitMode(HitMode.HITMODE_MERGE);
				}
			}
		} else if (dragPosition < index) {
			if( Math.abs(index - dragPosition) < getNumColumns() 
					&& index / getNumColumns() == dragPosition / getNumColumns()) {
				// same row
				if (viewHit.checkHitArea(x, y) == HitArea.HIT_RIGHT) {
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
				} else if (viewHit.checkHitArea(x, y) == HitArea.HIT_CENTER) {
					hitResult.setHitMode(HitMode.HITMODE_MERGE);
				}
			} else if( index % getNumColumns() == 0) {
				// in first column
				if (viewHit.checkHitArea(x, y) == HitArea.HIT_RIGHT || viewHit.checkHitArea(x, y) == HitArea.HIT_LEFT) {
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
				} else if (viewHit.checkHitArea(x, y) == HitArea.HIT_CENTER) {
					hitResult.setHitMode(HitMode.HITMODE_MERGE);
				}
			} else if( index % getNumColumns() > 0 ) {
				if (viewHit.checkHitArea(x, y) == HitArea.HIT_LEFT) {
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
					hitResult.setResultIndex( index - 1 );
				} else if(viewHit.checkHitArea(x, y) == HitArea.HIT_RIGHT){
					hitResult.setHitMode(HitMode.HITMODE_SWAP);
				} else if(viewHit.checkHitArea(x, y) == HitArea.HIT_CENTER){
					hitResult.setHitMode(HitMode.HITMODE_MERGE);
				}
			}
		}

		// no swap while the finger moves fast
		if( velocityTracker != null && velocity >= 400 && hitResult.getHitMode() == HitMode.HITMODE_SWAP ) {
			hitResult.setHitMode(HitMode.HITMODE_NONE);
		}

		return hitResult;
	}

	
	/**
	 * Both axes run together from the start to the end value; the caller sets duration and
	 * interpolator.
	 */
	private AnimatorSet createScaleAnimator(View view, float fromScaleX, float toScaleX, float fromScaleY, float toScaleY) {
		ObjectAnimator scaleXAnim  =ObjectAnimator.ofFloat(view, "scaleX", fromScaleX, toScaleX);
		ObjectAnimator scaleYAnim =ObjectAnimator.ofFloat(view, "scaleY", fromScaleY, toScaleY);
		AnimatorSet animatorSet=new AnimatorSet();
		animatorSet.playTogether(scaleXAnim, scaleYAnim);
		
		return animatorSet;
	}
	
	/**
	 * Used so moved items start at their previous place and slide to translation 0.
	 */
	private AnimatorSet createTranslateAnimator(View view, float fromTransX, float toTransX, float fromTransY, float toTransY){
		ObjectAnimator translateXAnim  =ObjectAnimator.ofFloat(view, "translationX", fromTransX, toTransX);
		ObjectAnimator translateYAnim =ObjectAnimator.ofFloat(view, "translationY", fromTransY, toTransY);
		
		AnimatorSet animatorSet=new AnimatorSet();
		animatorSet.playTogether(translateXAnim, translateYAnim);
		
		return animatorSet;
	}
	
	/**
	 * After the adapter has moved an item, each item between the old and new slot sits one place
	 * over; each starts translated back to its old place and slides home in 200 ms. With 4
	 * columns, moving 1 to 5 shifts positions 1, 2 and 4 in from one width to the right, while
	 * position 3 starts three widths left and one row down, where position 4 was.
	 */
	private void animateReorder(int oldPos, int newPos) {
		boolean isForward = newPos > oldPos;
		List<Animator> resultList = new LinkedList<Animator>();
		if (isForward) {
			for (int pos = oldPos; pos < newPos; pos++) {
				View view = getChildAt(pos - getFirstVisiblePosition());
				System.out.println(pos);
				if( view == null ) {
					Logger.error("DragGridView", "animateReorder--->view==null!");
					continue;
				}
				if ((pos + 1) % numColumns == 0) {
					resultList.add(createTranslateAnimator(view, -view.getWidth() * (numColumns - 1), 0, view.getHeight(), 0));
				} else {
					resultList.add(createTranslateAnimator(view, view.getWidth(), 0, 0, 0));
				}
			}
		} else {
			for (int pos = oldPos; pos > newPos; pos--) {
				View view = getChildAt(pos - getFirstVisiblePosition());
				if( view == null  ){
					Logger.error("DragGridView", "animateReorder--->view==null!");
					continue;
				}
				// For non-negative positions this equals pos % numColumns, so first-column items
				// come from the end of the row above.
				if ((pos + numColumns) % numColumns == 0) {
					resultList.add(createTranslateAnimator(view, view.getWidth() * (numColumns - 1), 0, -view.getHeight(), 0));
				} else {
					resultList.add(createTranslateAnimator(view, -view.getWidth(), 0, 0, 0));
				}
			}
		}
		AnimatorSet resultSet = new AnimatorSet();
		resultSet.playTogether(resultList);
		resultSet.setDuration(200);
		resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
		resultSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Blocks new swaps while items slide; cleared again when the set ends.
				reorderAllowed = false;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				reorderAllowed = true;
			}
		});
		resultSet.start();
	}
	
	/**
	 * Lets callers end an active drag from outside touch handling; it does nothing when no drag is
	 * active.
	 */
	public void forceStopDrag() {
		if (dragging) {
			stopDrag();
			dragging = false;
		}
	}

	/**
	 * Ends a drag in one of three ways: merge with the highlighted item, delete on the trash item
	 * when there are more than 26 items, or animate the image back to its slot.
	 */
	private void stopDrag() {
		// mergeItemAt clears older entries before adding, so the list holds at most one index and
		// the loop runs once.
		boolean mergeItems = mergeItemIndexes.size() > 0;
		if(mergeItems){
			Logger.debug("DragGridViewNew", "onStopDrag--->mergeItems, m_ary_ZoomedIndex size = " + mergeItemIndexes.size());
			for(int i=0 ; i<mergeItemIndexes.size() ; i++){
				Logger.debug("DragGridViewNew", "onStopDrag--->mergeItems, index = " + String.valueOf(mergeItemIndexes.get(i)) + ", mDragPosition = " + dragPosition);
				View newView = getChildAt(dragPosition - getFirstVisiblePosition());
				if(newView != null){
					newView.setVisibility(View.VISIBLE);

					setPageControlsVisible(newView, View.VISIBLE);
				}

				int iFirstIdx = getFirstVisiblePosition();
				int iLastIdx = getLastVisiblePosition()-1;
				// Restores hidden visible children from the first visible position up to two
				// before the last visible one (idx < last - 1).
				for(int idx=iFirstIdx ; idx<iLastIdx ; idx++){
					View oView = getChildAt(idx-iFirstIdx);
					if(oView != null && oView.getVisibility() != View.VISIBLE){
						oView.setVisibility(View.VISIBLE);

						setPageControlsVisible(oView, View.VISIBLE);
					}
				}

				adapter.mergeItems(dragPosition, mergeItemIndexes.get(i));
				adapter.setHideItem(-1);
				removeDragImage();
				adapter.showTrashBin(false);
				if (dragListener != null) {
					dragListener.onEndDrag(dragPosition);
				}
				adapter.endDrag();
			}
			clearMergingItems();
		}
		else if( ((ArrangePageAdapter)adapter).getCount() > 26 ) {
			Logger.debug("DragGridViewNew", "onStopDrag--->index = " + (dragPosition - getFirstVisiblePosition()));
			if (dragListener != null) {
				// dragX and dragY are raw grid coordinates, without the status bar shift used by
				// handleSwap.
				int index = pointToPosition(dragX, dragY);
				// drag to the delete icon
				if(index == ((ArrangePageAdapter)adapter).getCount() - 1 && ! PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
					DragGridItemView viewHit = (DragGridItemView)getChildAt( index - getFirstVisiblePosition() );
					int top = dragY - viewHit.getTop();
					int left = dragX - viewHit.getLeft();
					int hitWidth = viewHit.getWidth();
					int hitHeight = viewHit.getHeight();
					// Only the middle third counts as a hit: for a 300 x 300 trash item, a drop at
					// left 120 and top 150 lies within 100..200 on both axes and deletes.
					boolean bLeft = (left >=hitWidth * 0.33333334f
										&& left <= hitWidth * 0.6666667f);
					boolean bTop = (top >=hitHeight *0.33333334f
										&& top <= hitHeight * 0.6666667f);
					if(  bLeft && bTop) {
						// The image shrinks to nothing over 300 ms before cleanup, while
						// onDeleteByTrashBin is called at once, before the fade ends.
						fadeOutDragImage(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								View newView = getChildAt(dragPosition - getFirstVisiblePosition());
								if(newView != null){
									newView.setVisibility(View.VISIBLE);

									setPageControlsVisible(newView, View.VISIBLE);
								}
								adapter.setHideItem(-1);
								removeDragImage();
								adapter.showTrashBin(false);
								if (dragListener != null) {
									dragListener.onEndDrag(dragPosition);
								}
								adapter.endDrag();
							}
						});

						dragListener.onDeleteByTrashBin(dragPosition);
						return;
					}
					Logger.debug("DragGridViewNew", "onStopDrag--->not in trashbin area");
					// Dropping on the trash item outside its centre, or anywhere else, returns the
					// image to its slot.
					finishDelete();
					adapter.endDrag();
				} else{
					finishDelete();
					adapter.endDrag();
				}
			} else{
				finishDelete();
				adapter.endDrag();
			}
		} else {
			// With 26 items or fewer, the return animation, the undo record and the page
			// background update are posted, while endDrag runs now, before them.
			Logger.error("DragGridViewNew", "onStopDrag--->count is minium! cannot delete page.");

			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					finishDelete();
					PhotoBookUndoManager.INSTANCE.bookHasChanged(dragPosition);
					PhotoBookManager.getInstance().getCurrentPhotoBook().updateAllPageBg();
				}
			});
			adapter.endDrag();
		}
	}

	/**
	 * Animates the floating image back onto the dragged item's current slot and then restores the
	 * item, clears the hidden slot, removes the image and notifies the listener. The shift is the
	 * distance between the item's centre in the window and the centre of the image where the
	 * finger was released.
	 */
	private void finishDelete(){
		Logger.debug("DragGridViewNew", "finishDelete--->mDragPosition = " + dragPosition + ", m_currentSelectPosition = " + currentSelectPosition);
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		int nTranslateX = 0, nTranslateY = 0;
		if( view == null ) {
			Logger.error("DragGridView", "finishDelete--->view==null!");

		}else{
			int[] location = new int[] { 0, 0 };
			view.getLocationInWindow(location);
			int ViewCenterX = (location[0] + view.getWidth() / 2);
			int ViewCenterY = (location[1] + view.getHeight() / 2);

			int dragPosX = upX - grabOffsetX + rawOffsetX;
			int dragPosY;
			if( getNumColumns() == 4 )
				dragPosY = upY - grabOffsetY + rawOffsetY;
			else
				dragPosY = upY - grabOffsetY + rawOffsetY;
			int dragViewWidth = view.getWidth();
			int dragViewHeight = view.getHeight();

			int DragViewCenterX = dragPosX + dragViewWidth / 2;
			int DragViewCenterY = dragPosY + dragViewHeight / 2;

			nTranslateX = ViewCenterX - DragViewCenterX;
			nTranslateY = ViewCenterY - DragViewCenterY;
			// The difference between the item width and the adapter's page width corrects the
			// shift when start and end columns differ in parity. e.g. with a difference of 40 in a
			// 2-column grid, a shift of 120 becomes 80 and -120 becomes -80; with 4 columns,
			// moving between columns 1 and 2 widens it instead.
			int width = view.getWidth() - adapter.getPageViewWidth();
			if( getNumColumns() == 4 ) {
				if ((currentSelectPosition % 4 == 1 && dragPosition % 4 == 2) || (currentSelectPosition % 4 == 2 && dragPosition % 4 == 1)) {
					if( nTranslateX > 0 ) {
						nTranslateX += width;
					} else if( nTranslateX < 0 ){
						nTranslateX -= width;
					}
				}else if( (currentSelectPosition % 2 == 1 && dragPosition % 2 == 0) || (currentSelectPosition %2 == 0 && dragPosition % 2 == 1)) {
					if( nTranslateX > 0 ) {
						nTranslateX -= width;
					}else if( nTranslateX < 0 ){
						nTranslateX += width;
					}
				}
			} else {
				if( (currentSelectPosition % 2 == 1 && dragPosition % 2 == 0) || (currentSelectPosition %2 == 0 && dragPosition % 2 == 1)) {
					if( nTranslateX > 0 ) {
						nTranslateX -= width;
					}else if( nTranslateX < 0 ){
						nTranslateX += width;
					}
				}
			}
		}

		// Resets the repeat filter of handleSwap so the next drag can reorder to any position.
		lastDragPosition = -1;
		lastResultIndex = -1;

		if(dragImageView == null){
			Logger.error("DragGridView", "finishDelete--->mDragImageView==null!");
		}
		else{
			int nDesTransX = nTranslateX;
			int nDesTransY = nTranslateY;

			// Translation is relative to the image's margin position; scaling by -0.08 undoes the
			// grow from showDragImage.
			dragImageView.animate().scaleXBy(-0.08f).scaleYBy(-0.08f).translationX(nDesTransX).translationY(nDesTransY)
					.setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(200).setListener( new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					View newView = getChildAt(dragPosition - getFirstVisiblePosition());
					if(newView != null){
						newView.setVisibility(View.VISIBLE);

						setPageControlsVisible(newView, View.VISIBLE);
					}
					adapter.setHideItem(-1);
					removeDragImage();
					adapter.showTrashBin(false);
					if (dragListener != null) {
						dragListener.onEndDrag(dragPosition);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
	}

	/**
	 * Shrinks the floating image from full size to nothing over 300 ms and reports to the given
	 * listener.
	 */
	private void fadeOutDragImage(AnimatorListenerAdapter listener){
		List<Animator> resultList = new LinkedList<Animator>();
		resultList.add(createScaleAnimator( dragImageView, 1, 0, 1, 0));
		AnimatorSet resultSet = new AnimatorSet();
		resultSet.playTogether(resultList);
		resultSet.setDuration(300);
		resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
		resultSet.addListener(listener);
		resultSet.start();
	}


	/**
	 * The context must be an Activity. The status bar height is taken from the top of the visible
	 * display frame; when that is 0 it is read through reflection from the framework dimension,
	 * and if that fails 0 is returned.
	 */
	private static int getStatusBarHeight(Context activityContext){
		Rect frame= new Rect();
		((Activity)activityContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight= frame.top;

		if( statusBarHeight == 0 ) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = activityContext.getResources().getDimensionPixelSize(x);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return statusBarHeight;
	}
	
	/**
	 * The observer is told before GridView processes the new size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(sizeChangedObserver != null){
			sizeChangedObserver.onSizeChanged(w, h, oldw, oldh);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Defaults to NONE with index -1; computeHitResult sets the index straight away.
	 */
	public class HitResult {
		private HitMode hitMode = HitMode.HITMODE_NONE;
		private int resultIndex = -1;

		public HitMode getHitMode() {
			return hitMode;
		}
		public void setHitMode(HitMode hitMode) {
			this.hitMode = hitMode;
		}

		public int getResultIndex() {
			return resultIndex;
		}
		public void setResultIndex(int resultIndex) {
			this.resultIndex = resultIndex;
		}

	}
	/**
	 * NONE leaves the order alone, SWAP reorders to the result index, MERGE highlights the target
	 * so stopDrag merges on release.
	 */
	public enum HitMode{
		HITMODE_NONE,
		HITMODE_SWAP,
		HITMODE_MERGE
	}

	
	/**
	 * Scrolls 30 px every 25 ms while the last drag y stays in the top or bottom fifth, even when
	 * the finger is still, and stops reposting once it is between them. Merge highlights are
	 * cleared while scrolling unless the list shows its first or last item.
	 */
	private Runnable autoScrollRunnable = new Runnable() {
		public void run() {
			int scroll = 0;
			if (dragY > scrollDownThreshold) {
				// scroll the list down a bit
				scroll = 30;
				Logger.debug("drag_log", "smoothScrollBy down, scrollY = " + scroll);
				handler.removeCallbacks(autoScrollRunnable);
				handler.postDelayed(autoScrollRunnable, 25);
				if(getFirstVisiblePosition() != 0 && getLastVisiblePosition() != getCount() - 1) {
					clearMergingItems();
				}
			} else if (dragY < scrollUpThreshold) {
				// scroll the list up a bit
				scroll = -30;
				Logger.debug("drag_log", "smoothScrollBy up, scrollY = " + scroll);
				handler.removeCallbacks(autoScrollRunnable);
				handler.postDelayed(autoScrollRunnable, 25);
				if(getFirstVisiblePosition() != 0 && getLastVisiblePosition() != getCount() - 1) {
					clearMergingItems();
				}
			}else {
				scroll = 0;
				handler.removeCallbacks(autoScrollRunnable);
			}

			// Hides the lifted item if it is still visible once scrolling starts, because the drag
			// bitmap is already showing it.
			if( (dragY > scrollDownThreshold || dragY < scrollUpThreshold )
					&& startItemView != null && startItemView.getVisibility() == View.VISIBLE && dragBitmap != null){
				startItemView.setVisibility(View.INVISIBLE);
				adapter.setHideItem(dragPosition);
			}

			Logger.debug("drag_log", "smoothScrollBy-----------------------------");
			smoothScrollBy(scroll, 10);
		}
	};
	
	// last swap, used to skip repeating it
	private int lastResultIndex = -1;
	/**
	 * With lastResultIndex, the last applied swap; finishDelete resets both to -1.
	 */
	private int lastDragPosition = -1;
	// merge:
	private ArrayList<Integer> mergeItemIndexes = new ArrayList<Integer>();

	/**
	 * Receives onSizeChanged of this grid.
	 */
	public interface SizeChangedObserver{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
	
	private Instrumentation instrumentation = new Instrumentation();
	
	/**
	 * Set once a delayed copy has reached the child; ACTION_MOVE then replays further moves
	 * instead of letting GridView scroll.
	 */
	private boolean touchDispatched = false;
	
	/**
	 * Message codes for touchHandler: delayed single-touch replay and immediate multi-touch
	 * forwarding.
	 */
	private final int MSG_DISPATCHTOUCHEVENT = 1101;
	private final int MSG_DISPATCHMULTITOUCHEVENT = 1102;
	/**
	 * Replays queued events to the pressed child, moved into its coordinates by subtracting its
	 * left and top. Single-touch copies are recycled after dispatch; the multi-touch copy is kept
	 * in multiTouchEvent.
	 */
	private Handler touchHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_DISPATCHTOUCHEVENT:{
					// When the touch began outside every item there is no child to receive it, and
					// the event is dropped.
					if(startItemView == null){
						Logger.error("DragGridView", "handleMessage--->mStartDragItemView==null!");
						return;
					}
					
					System.out.println("DragGridView - MSG_DISPATCHTOUCHEVENT--->>>");
					
					MotionEvent oEvent = (MotionEvent) msg.obj;
					MotionEvent eEvent = MotionEvent.obtain(oEvent);
					oEvent.recycle();
					eEvent.offsetLocation(-startItemView.getLeft(), -startItemView.getTop());
					
					touchDispatched = true;	
					
					startItemView.setDisallowInterrupt(true);
					startItemView.dispatchTouchEvent(eEvent);
					
					eEvent.recycle();
					break;							
				}
				case MSG_DISPATCHMULTITOUCHEVENT:{
					if(startItemView == null){
						Logger.error("DragGridView", "handleMessage--->mStartDragItemView==null!");
						return;
					}
					
					System.out.println("DragGridView - MSG_DISPATCHMULTITOUCHEVENT--->>>");						
					
					MotionEvent oEvent = (MotionEvent) msg.obj;			
					multiTouchEvent = MotionEvent.obtain(oEvent);
					multiTouchEvent.offsetLocation(-startItemView.getLeft(), -startItemView.getTop());
					
					startItemView.setDisallowInterrupt(true);
					startItemView.dispatchTouchEvent(multiTouchEvent);
					
					break;
				}					
			}
			super.handleMessage(msg);
		}
	
	};
	
	private boolean touchIntercepting = false;
	/**
	 * True from a second finger going down until one lifts or a new touch starts; it routes moves
	 * to the child.
	 */
	private boolean multiTouching = false;
	private MotionEvent multiTouchEvent;

	/**
	 * watch for size changes
	 * */
	private SizeChangedObserver sizeChangedObserver;

	public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
		this.sizeChangedObserver = sizeChangedObserver;
	}

	/**
	 * Positions 0, 1, 2, the last three and the add-new page with the one after it are fixed; any
	 * other position follows the dragable flag. With 30 items, 0, 1, 2, 27, 28 and 29 are fixed.
	 */
	public boolean canMovable( int pos ){
		// fixed positions and the add-new page cannot be dragged
		if( pos ==0 ||
				pos ==1 ||
				pos ==2 ||
				pos == ((ArrangePageAdapter)adapter).getCount()-2 ||
				pos == ((ArrangePageAdapter)adapter).getCount()-1 ||
				pos == ((ArrangePageAdapter)adapter).getCount()-3 ||
				pos == ((ArrangePageAdapter)adapter).getIndexOfAddNewPage() ||
				pos == ((ArrangePageAdapter)adapter).getIndexOfAddNewPage() + 1)
		{
			return false;
		} else {
			return dragable;
		}
	}

	/**
	 * When false, longPressRunnable is never posted, so no drag can start.
	 */
	public void enableLongClick(boolean bEnable) {
		longClickEnabled = bEnable;
	}

	public interface GridViewListener {
	}
	private GridViewListener gridViewListener;
	public void setGridViewListener(GridViewListener gridViewListener){
		this.gridViewListener = gridViewListener;
	}

	/**
	 * Shows or hides the page's title and warning views, skipping any the page lacks.
	 */
	private void setPageControlsVisible(View pageView, int visibility){
		if(pageView == null){
			Logger.error("DragGridViewNew", "setPageViewCtrlsVisible--->pageView==null!");
			return;
		}

		TextView txtPageTitle = (TextView)pageView.findViewById(R.id.item_text);
		if(txtPageTitle != null)
			txtPageTitle.setVisibility(visibility);

		ImageView imgPageWarning = (ImageView) pageView.findViewById(R.id.design_book_warning);
		if(imgPageWarning != null)
			imgPageWarning.setVisibility(visibility);
	}
}
