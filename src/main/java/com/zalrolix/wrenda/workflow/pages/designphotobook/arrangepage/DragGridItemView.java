/*
 * A cell of a grid in which even indices are in the first column, holding per-item flags and
 * counts that callers set and read. After the cell is laid out, updateHitRect splits its bounds,
 * in the parent's coordinates, into three side-by-side zones: the left quarter, the middle half
 * and the right quarter. checkHitArea then reports which zone contains a point, and returns
 * HIT_NONE until updateHitRect has produced non-empty zones. The horizontal padding from
 * ArrangePageAdapter is taken off the column's outer side, then added back to the outer zone.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class DragGridItemView extends FrameLayout {
	private static final String TAG = DragGridItemView.class.getSimpleName();

	/**
	 * HIT_NONE means the point is in no zone, or the zones have not been computed yet.
	 */
	public enum HitArea {
		HIT_NONE,
		HIT_LEFT,
		HIT_CENTER,
		HIT_RIGHT
	}

	// The index of current item on GridView.
	private int    index 			  				         = -1;
	private boolean disallowInterrupt 		             = false;
	private boolean interactive       		             = false;
	private boolean animating		                     = false;
	/**
	 * Whether this item already holds a photo; it is only stored and returned here.
	 */
	private boolean photoAdded		                     = false;
	private boolean merging                              = false;
	private boolean textOnly                             = false;
	/**
	 * Stored and returned without checks; nothing in this class reads it.
	 */
	private int photoSlotCount                           = 0;
    
    /**
     * These rectangles use the parent's coordinates, since they are built from getLeft() and
     * getTop(). They stay zero-sized until updateHitRect runs.
     */
    private RectF itemRect       = new RectF();
	private RectF leftHitRect    = new RectF();
	private RectF centerHitRect  = new RectF();
	private RectF rightHitRect   = new RectF();
	
	public DragGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		observeLayout();
	}

	public DragGridItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		observeLayout();
	}
	
	private void observeLayout() {
		// The listener removes itself on its first callback, so it runs once per view and only
		// logs the laid-out size.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
		    getViewTreeObserver().removeOnGlobalLayoutListener(this);

		    Logger.debug(TAG, "init--->index: " + index + ", w = " + getWidth() + ", h = " + getHeight());
			}});
	}
	
	 /**
	  * Recomputes the left, center and right hit areas of this item.
	  * 
	  * @param modifiedIndex
	  *            Item index; even indices are in the first column.
	  */
    public void updateHitRect(int modifiedIndex) {
        // Example: with a left edge of 0, a right edge of 400, padding 20 and an even index, the
        // item spans 20..400 and is 380 wide. The zones are left 20..115, centre 115..305 and
        // right 305..400, and the left zone is then widened to start at 0.
        float left = 0, top = 0, right = 0, bottom = 0;
        
        // Even indices are treated as the first column, so the padding is taken off their left
        // side. Odd indices lose it on their right side.
        boolean isCol1st = ((modifiedIndex % 2) == 0 ? true : false);
        
        left = (isCol1st ? ArrangePageAdapter.horizontalPadding : 0);
        top = 0;
        right = -(isCol1st ? 0 : ArrangePageAdapter.horizontalPadding);
        bottom = 0;
        itemRect = new RectF(getLeft() + left, getTop() + top, getRight() + right, getBottom() + bottom);
        // 3 regions in the fixed area
        leftHitRect    = new RectF(itemRect.left,
        				  		   itemRect.top,
        				  		   itemRect.left + (itemRect.width() * 0.25f),
        				  		   itemRect.bottom);
        centerHitRect  = new RectF(itemRect.left + (itemRect.width() * 0.25f),
		  							itemRect.top,
		  							itemRect.left + (itemRect.width() * 0.75f),
		  							itemRect.bottom);
        rightHitRect   = new RectF(itemRect.left + (itemRect.width() * 0.75f),
		  		itemRect.top,
		  		itemRect.left + (itemRect.width()),
		  		itemRect.bottom);
        
        left = (isCol1st ? ArrangePageAdapter.horizontalPadding : 0);
        top = 0;
        right = -(isCol1st ? 0 : ArrangePageAdapter.horizontalPadding);
        bottom = 0;

        itemRect = new RectF(getLeft() + left, getTop() + top, getRight() + right, getBottom() + bottom);
        // 3 regions in the fixed area
        leftHitRect    = new RectF(itemRect.left,
        						   itemRect.top,
        						   itemRect.left + (itemRect.width() * 0.25f),
        						   itemRect.bottom);
        centerHitRect  = new RectF(itemRect.left + (itemRect.width() * 0.25f),
        							itemRect.top,
        							itemRect.left + (itemRect.width() * 0.75f),
        							itemRect.bottom);
        rightHitRect   = new RectF(itemRect.left + (itemRect.width() * 0.75f),
		  		itemRect.top,
		  		itemRect.left + (itemRect.width()),
		  		itemRect.bottom);
        
        // Extend the outer hit area to the item's edge
        if (isCol1st) {
        	// The zone starts again at the raw view edge, so a point inside the padding strip
        	// counts as an outer hit instead of no hit.
        	leftHitRect.left = getLeft();
        } else {
        	rightHitRect.right = getRight();
        }
        
        Logger.debug(TAG, "updateHitRect--->index: " + index + ", m_rt_left = " + leftHitRect);
    }
	
	/**
	 * Returns which hit area of this item contains the given point.
	 */
	public HitArea checkHitArea(int x, int y) {
		// The point must use the same parent coordinates as the zones. RectF.contains includes the
		// left and top edges and excludes the right and bottom. A shared boundary therefore
		// belongs to the zone on its right: x=115 gives HIT_CENTER, while x=400 is in no zone.
		HitArea ret = HitArea.HIT_NONE;
		// All three zones are empty before the first updateHitRect, and also when the view has
		// zero width or height.
		if (leftHitRect.isEmpty() || centerHitRect.isEmpty() || rightHitRect.isEmpty()) {
        	Logger.error(TAG, "checkHitArea--->rect is null!");
        	return ret;
        }
        
        if (centerHitRect.contains(x, y)) {
        	ret = HitArea.HIT_CENTER;
        } else if (leftHitRect.contains(x, y)) {
        	ret = HitArea.HIT_LEFT;
        } else if (rightHitRect.contains(x, y)) {
        	ret = HitArea.HIT_RIGHT;
        }
        
        Logger.error("DragGridViewNew", "onSwapItem_Merge--->ret = " + ret);
        return ret;
	}
	
	public void setDisallowInterrupt(boolean disallowInterrupt) {
		this.disallowInterrupt = disallowInterrupt;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * The index is only stored here; updateHitRect takes its column from its own argument, not
	 * from this field.
	 */
	public void setIndex(int index) {
		Logger.debug(TAG, "setIndex--->index: " + index + ", w = " + getWidth() + ", h = " + getHeight());
		this.index = index;
	}
	
	public boolean hasPhotoAdded () {
		return this.photoAdded;
	}
	
	public void setHasPhotoAdded (boolean value) {
		this.photoAdded = value;
	}
	
	public int getPhotoSlotCount () {
	    return photoSlotCount;
	}
	
	public void setPhotoSlotCount (int value) {
	    photoSlotCount = value;
	}
	
	public boolean isMerging() {
		return merging;
	}

	public void setMerging(boolean merging) {
		this.merging = merging;
	}
    
    public boolean isTextOnly () {
        return textOnly;
    }
    
    public void setIsTextOnly (boolean value) {
        textOnly = value;
    }

}
