/*
 * Lays out a page of photo slots inside a parent ViewGroup and handles touch for it. Slot geometry
 * is stored as page fractions (x2, y2, width2, height2) and scaled by viewWidth and viewHeight,
 * which init() sets from the page size before building the border view. Every gesture from
 * GestureTouchListener arrives here and is either handled as swap, edge drag or tap, or forwarded
 * to the WDImageTouchView under the finger. In change-layout mode, slots are copied into
 * photoSlotsCache, edge drags resize the cached copies, and on release overlaps are corrected and
 * the cache is handed to the drag listener. Slot views registered before init() get their tag and
 * slot set during init().
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.helper.ViewHelper;
import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.views.ImageTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements GestureTouchListener.GestureListener, so onEasyTouch and the tap, long-press and
 * swipe callbacks all run here; each one resolves or reuses currentImageView before acting.
 */
public class PhotoPageView implements GestureTouchListener.GestureListener {

	private final static String TAG = PhotoPageView.class.getSimpleName();
	
    // touch
    public float handleRadius;
    /**
     * Like handleRadius, these border widths start as plain dp conversions in the constructor and
     * are then rescaled to the page width by calculateSize.
     */
    public float thinBorderWidth;
    public float thickBorderWidth;
    
    /**
     * Gate flags tested at the start of the gesture callbacks; when touchEnabled is false,
     * onEasyTouch still returns true, so events are consumed and ignored.
     */
    protected boolean touchEnabled = true;
    protected boolean swipeEnabled = false;
    protected boolean singleTapEnabled = true;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    /**
     * When false, touch events are still consumed but never dispatched to the image view;
     * forbidAllTouch and setPhotoEditable change it.
     */
    protected boolean photoEditEnabled = true; 
    
	/**
	 * Set by forbidAllTouch; while it is true, setPhotoEditable logs and leaves photoEditEnabled
	 * unchanged.
	 */
	protected boolean touchForbidden = false;
	
	/**
	 * Position of the last ACTION_DOWN in parent coordinates; doDynamicChangelayout measures each
	 * drag offset from here.
	 */
	protected int swipeDownX;
	protected int swipeDownY;

	/**
	 * The border view is added to this parent with FrameLayout.LayoutParams, and hit tests walk
	 * its direct children.
	 */
	private ViewGroup photosParent;
	/**
	 * Page size in px; init passes it to calculateSize, which sets viewWidth and viewHeight.
	 */
	private Size pageSize;
	/**
	 * Live slot list. Several methods pair it with photoSlotsCache by index, so both lists must
	 * hold the same slots in the same order.
	 */
	private List<PhotoSlot> photoSlots;
	/**
	 * Name of the slot whose border was last drawn; showSelectedBorder updates it and resets
	 * handleState when it changes.
	 */
	protected String selectedSlotName;
	
	protected int viewWidth, viewHeight;
	/**
	 * Maps slot name to its image view, filled by addPhotoSlotView. internalRefresh casts each
	 * entry to WDImageTouchView, so every registered view must be of that type.
	 */
	protected HashMap<String, ImageView> photoSlotViews = new HashMap<>();
	
	/**
	 * Keyed by slot name and read only by showWarningBtn.
	 */
	protected HashMap<String, ImageView> warningViews = new HashMap<String, ImageView>();

	/**
	 * Created lazily by internalRefresh once at least one slot exists, and sized to the whole
	 * page.
	 */
	protected SlotBorderView borderView;
	protected PageSettings pageSettings;
	
	protected boolean showWarnBtn = false;
	protected boolean featureFlag = false;
	protected boolean showTextBorder = false;
	protected boolean changeLayoutEditMode = false;
	/**
	 * When true, a single tap on a slot that has a photo only refreshes the cache and redraws the
	 * page.
	 */
	protected boolean drawFocusBorder = false;
	/**
	 * True from an ACTION_DOWN that grabs a slot edge until UP or CANCEL; while it is set,
	 * ACTION_MOVE resizes slots instead of forwarding the event.
	 */
	protected boolean isDragHandle = false;
	protected boolean isDragging = false;
	
	/**
	 * -1 means unset; the first swap-mode MOVE records the start point, and UP or CANCEL clears it
	 * again.
	 */
	protected int swapStartX = -1;
	protected int swapStartY = -1;
	protected boolean isSwapMode = false;
    /**
     * Image view targeted by the current gesture; nearly every callback reassigns it through
     * getImageViewByXY.
     */
    WDImageTouchView currentImageView= null;
	
	/**
	 * Static, so all instances share it. It is computed on the first ACTION_DOWN that hits a photo
	 * and is used as the minimum size a slot keeps during an edge drag.
	 */
	protected static int handleMarginX = 0;
	protected static int handleMarginY = 0;
	
	protected PhotosDragListener dragListener;
	/**
	 * Which edges of the selected slot show handles; created lazily in showSelectedBorder and
	 * reset when the selected slot changes.
	 */
	protected SlotBorderDrawer.EdgeFlags handleState;
	/**
	 * Selected slot captured by isClickDownOnHandle; doDynamicChangelayout does nothing while it
	 * is null.
	 */
	PhotoSlot currentSlot = null;
	/**
	 * Bounds picked by prepareMiniumSlots from the cache's drag flags; they limit how far a linked
	 * edge may travel so neighbours keep at least the handle margin.
	 */
	PhotoSlot minLeftSlot = null;
	PhotoSlot minTopSlot = null;
	PhotoSlot maxRightSlot = null;
	PhotoSlot maxBottomSlot = null;
	/**
	 * In swap mode, if this names an existing slot, showSelectedBorder draws that slot's border
	 * instead of the selected one.
	 */
	protected String swapSlotName = null;
	/**
	 * Working copy of slot geometry for layout edits. savePhotoSlotReal2Cache fills it, edge drags
	 * change it, and ACTION_UP passes it to the drag listener.
	 */
	protected ArrayList<PhotoSlot> photoSlotsCache = new ArrayList<>();

	/**
	 * Only stores references; calculateSize, the border view and the slot refresh all wait for
	 * init().
	 */
	public PhotoPageView(ViewGroup photosParent, List<PhotoSlot> photoSlots, Size pageSize) {
		// Provisional values; calculateSize in init overwrites all three with page-scaled
		// versions.
		this.handleRadius = CommonUtils.dipToPixels(AppConfig.getApplication(), 5);
		this.thinBorderWidth = CommonUtils.dipToPixels(AppConfig.getApplication(), 1.5f);
		this.thickBorderWidth = CommonUtils.dipToPixels(AppConfig.getApplication(), 2.5f);
		
		this.photosParent = photosParent;
		this.pageSize = pageSize;
		this.photoSlots = photoSlots;

	}

	/**
	 * Must be called once after construction. It sets the view size first because internalRefresh
	 * sizes the border view from viewWidth and viewHeight.
	 */
	public void init() {
		// 根据页面尺寸初始化边框的size和radius
		this.calculateSize(this.pageSize.getWidth(), this.pageSize.getHeight());

		// A new PageSettings has needWarnBtn false, so showWarnBtn ends up false here.
		this.pageSettings = new PageSettings();
		if (this.pageSettings != null) {
			this.showWarnBtn = this.pageSettings.isNeedShowWarnBtn();
			// Read from app preferences, defaulting to false.
			this.showTextBorder = AppPreferences.instance().getBoolean("ShowTextBorder", false);
		}

		// refresh slot views and border view
		this.internalRefresh(false);
	}
	
	public ViewGroup getPhotosParentFrameLayout() {
		return this.photosParent;
	}
	
	/**
	 * Taken from the parent ViewGroup; used to create the border view.
	 */
	private Context getContext() {
		return this.photosParent.getContext();
	}
	
    public List<PhotoSlot> getPhotoSlots() {
        return this.photoSlots;
    }
	
	/**
	 * 根據width與height初始化边框的size和radius
	 */
	protected void calculateSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		// Scales the dp value by viewWidth/839. For example, on a 1678 px-wide page the radius is
		// exactly twice its dp conversion, and on a 419.5 px-wide page it is half.
		this.handleRadius = CommonUtils.dipToPixels(AppConfig.getApplication(), 5) / 839f * this.viewWidth;
		this.thinBorderWidth = CommonUtils.dipToPixels(AppConfig.getApplication(), 1.5f) / 839f * this.viewWidth;
		this.thickBorderWidth = CommonUtils.dipToPixels(AppConfig.getApplication(), 2.5f) / 839f * this.viewWidth;
	}

	/**
	 * 登记slot对应的ImageView
     *
	 * @param tag  slot名称
	 * @param imageView slot对应的ImageView
	 */
	public void addPhotoSlotView(String tag, ImageView imageView) {
        // A second call with the same tag replaces the earlier view, because the map keeps one
        // view per name.
        this.photoSlotViews.put(tag, imageView);
	}
	
	/**
	 * Same as the two-argument form with forceShowBorder false.
	 */
	protected void internalRefresh(boolean notifyDataSetChanged) {
		this.internalRefresh(notifyDataSetChanged, false);
	}
	
	/**
	 * refresh slot views and place borderView.
	 */
	protected void internalRefresh(boolean notifyDataSetChanged, boolean forceShowBorder) {

		// refresh every slot view
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		// Tags each registered view with its slot name. Later lookups cast getTag() back to String
		// and compare it to slot names, so the tag must stay the name.
		if (photoSlots != null) {
			for (PhotoSlot slot : photoSlots) {
			    ImageView imageView = this.photoSlotViews.get(slot.slotName); //一个slot对应一个ImageView
			    if (imageView != null) {
                    imageView.setTag(slot.slotName);
                    // Throws ClassCastException if a registered view is not a WDImageTouchView.
                    WDImageTouchView wdImageView = (WDImageTouchView) imageView;
                    wdImageView.setPhotoSlot(slot);
                }
            }
		}

		// refresh and place borderView
        if (photoSlots != null && photoSlots.size() > 0) {
            // The border view covers the whole page at viewWidth x viewHeight, so it has zero size
            // unless calculateSize ran first.
            if (this.borderView == null) {
                this.borderView = new SlotBorderView(this.getContext());
                this.borderView.init(viewWidth, viewHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
                this.getPhotosParentFrameLayout().addView(this.borderView, layoutParams);
            } else {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
                this.getPhotosParentFrameLayout().addView(this.borderView, layoutParams);
            }
        }

		this.bringViewsToFront();
		
		// Redraws the parent so new tags and the border take effect.
		this.getPhotosParentFrameLayout().invalidate();
	}

	/**
	 * 根据photoSlot，刷新imageTouchView的尺寸，显示window对齐
	 */
	protected void doRefreshImageTouchView(WDImageTouchView imageTouchView, PhotoSlot slot, boolean isforceRefresh) {
		// Nothing can be rebuilt without an existing mask helper; a null slot also returns early.
		if (imageTouchView.getMaskHelper() == null || slot == null) {
			return;
		}
		// 实际的布局信息
		FrameLayout.LayoutParams updatedLayoutParam = this.getLayoutParamsBySlot(slot);
		
		// A forced refresh returns after computing the layout params and leaves the mask helper as
		// it is.
		if (isforceRefresh) { // 强制刷新时不处理
			return;
		}
				
		Log.i(TAG, "doRefreshImageTouchView: " + slot.slotName + ".getOriginMeta=" + imageTouchView.getMaskHelper().getOriginMeta());
		Log.i(TAG, "doRefreshImageTouchView: " + slot.slotName + ".getCurrentMeta=" + imageTouchView.getMaskHelper().getCurrentMeta());
		Log.i(TAG, "doRefreshImageTouchView: " + slot.slotName + ".getRelativeMeta=" + imageTouchView.getMaskHelper().getRelativeMeta());
		
		// Assumes the image view and its parent both carry FrameLayout.LayoutParams; these values
		// are only logged.
		FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageTouchView.getLayoutParams();
		View imageParent = (View) imageTouchView.getParent();
		FrameLayout.LayoutParams parentLayoutParams = (FrameLayout.LayoutParams) imageParent.getLayoutParams();
		Log.i(TAG, "doRefreshImageTouchView: " + slot.slotName + ".imageLayoutParams =" + imageLayoutParams.width + "," + imageLayoutParams.height + "," + imageLayoutParams.leftMargin + "," + imageLayoutParams.topMargin);
		Log.i(TAG, "doRefreshImageTouchView: " + slot.slotName + ".parentLayoutParams =" + parentLayoutParams.width + "," + parentLayoutParams.height + "," + parentLayoutParams.leftMargin + "," + parentLayoutParams.topMargin);
		Log.i(TAG, "doRefreshImageTouchView: " + slot.slotName + ".updatedLayoutParam   =" + updatedLayoutParam.width + "," + updatedLayoutParam.height + "," + updatedLayoutParam.leftMargin + "," + updatedLayoutParam.topMargin);
		
		// 根據photo slot重新設置maskhelper的window meta
		this.updateImageMaskHelper(imageTouchView, updatedLayoutParam);
	}
	
	/**
	 * rebuild the imageTouchView's mask helper according to layout parameters
	 */
    protected void updateImageMaskHelper(WDImageTouchView imageTouchView, FrameLayout.LayoutParams layoutParams) {
        //set init mask helper
    	MDPhotoEditHelper curMaskHelper = imageTouchView.getMaskHelper();
    	
        // The new helper has zero bleeding, and its view and frame sizes both equal the slot's
        // pixel rectangle.
        MDPhotoEditHelper initMaskHelper;
        initMaskHelper = new MDPhotoEditHelper();
        initMaskHelper.setBleeding(new RectF(0, 0, 0, 0));
        initMaskHelper.setViewSize(new SizeF(layoutParams.width, layoutParams.height)); //根据SlotData 计算出的外框信息
        initMaskHelper.setFrameSize(new SizeF(layoutParams.width, layoutParams.height));
        
        // Requires the drawable to be a BitmapDrawable; the bitmap's pixel size becomes both the
        // working and the original bitmap size.
        Bitmap bm = ((BitmapDrawable) imageTouchView.getDrawable()).getBitmap();
        initMaskHelper.setBitmap(new MDPhotoEditHelper.BitmapSize(bm.getWidth(), bm.getHeight()));
        initMaskHelper.setBitmapOrgSize(new SizeF(bm.getWidth(), bm.getHeight()));
        
        // Reusing the old relative meta keeps the photo's placement relative to the frame across a
        // resize; ResetMeta is called only when there is none.
        if (curMaskHelper != null && curMaskHelper.getRelativeMeta() != null) {
        	initMaskHelper.setRelativeMeta(curMaskHelper.getRelativeMeta()); //直接使用原本的relative meta
		} else {
			initMaskHelper.ResetMeta();
		}
        // Runs after the meta has been chosen; the finished helper is then installed on the view.
        initMaskHelper.applyNoBlankLimit();
        imageTouchView.setInitialMaskHelper_AlwaysApplyFilter(initMaskHelper);
    }

    /**
     * 根據快取的ImageTouchView Slot資訊刷新
     */
    protected void refreshImageTouchViewByCache(WDImageTouchView imageTouchView, boolean isforceRefresh) {
        // The slot was attached to the view by internalRefresh; without one, nothing can be
        // matched.
        PhotoSlot slot = imageTouchView.getPhotoSlot();
        if (slot == null) {
            Log.e(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }
        //根據slotName從cache裏取得最新slot，若沒有就不刷新
        for (int n = 0; n < this.photoSlotsCache.size(); ++n) {
            PhotoSlot cacheSlot = this.photoSlotsCache.get(n);
            if (cacheSlot.slotName.equalsIgnoreCase(slot.slotName)) {
                this.doRefreshImageTouchView(imageTouchView, cacheSlot, isforceRefresh);
                break;
            }
        }
    }

	/**
	 * 把名称为空的slot view移到最前面
	 */
	protected void bringViewsToFront() {
		if (photoSlotViews != null && photoSlotViews.get("") != null) {
			photoSlotViews.get("").bringToFront();
		}

	}

	/**
	 * 【供外部调用】禁用所有的touch处理
	 * @param forbid true表示禁用所有touch处理
	 */
	public void forbidAllTouch(boolean forbid) {
		// Recorded first so that the setPhotoEditable call below sees the new value.
		this.touchForbidden = forbid;

		// Forbidding clears the parent's OnTouchListener and makes each image view's parent
		// force-intercept touches.
		if (forbid) {
			this.photoEditEnabled = false;
			this.getPhotosParentFrameLayout().setOnTouchListener(null);
			if (this.photoSlotViews != null) {
				for (ImageView imageView : this.photoSlotViews.values()) {
					if (imageView instanceof WDImageTouchView) {
						WDImageTouchView imageTouchView = (WDImageTouchView) imageView;
						imageTouchView.setParentForceInterceptTouchEvent(true);
					}
				}
			}
		} else {
			// Sets photoEditEnabled directly; setPhotoEditable then repeats it now that
			// touchForbidden is false.
			this.photoEditEnabled = true;
			this.setPhotoEditable(true);
			if (this.photoSlotViews != null) {
				for (ImageView imageView : this.photoSlotViews.values()) {
					if (imageView instanceof WDImageTouchView) {
						WDImageTouchView imageTouchView = (WDImageTouchView) imageView;
                        // Parent interception stays set to true; touch handling on each view comes
                        // back through addTouchSupport.
                        imageTouchView.setParentForceInterceptTouchEvent(true);
                        imageTouchView.addTouchSupport();
					}
				}
			}
		}
	}

	/**
	 * 判断是否点击在警告按钮上
	 *
	 * @param p_x	点击位置x
	 * @param p_y	点击位置y
	 * @return		first表示是否点击在警告按钮上，second为警告按钮的view
	 */
	public Pair<Boolean, View> isClickOnWarningButton(int p_x, int p_y) {

		// getX is relative to each view's own parent, so the button's page position is the sum of
		// three offsets. For example, a child at 100, a container at 10 and a button at 5 give x =
		// 115.
		boolean isOnWarnBtn = false;
		View warnBtnImage = null;

		int size = this.getPhotosParentFrameLayout().getChildCount();
		for (int i = 0; i < size; i++) {
			View child = this.getPhotosParentFrameLayout().getChildAt(i);
			if (child instanceof PCUPhotoView) { //Find the PCUPhotoView
				LinearLayout warningView = ((PCUPhotoView) child).getWarningView();
				warnBtnImage = warningView.findViewById(AppResources.Id.warning_view_image);
				if (warningView != null && warnBtnImage != null) {
					float x = child.getX() + warningView.getX() + warnBtnImage.getX();
					float y = child.getY() + warningView.getY() + warnBtnImage.getY();
					float w = warnBtnImage.getWidth();
					float h = warnBtnImage.getHeight();

					// Edges are inclusive. On a miss, second still holds the button of the last
					// PCUPhotoView checked, so callers must test first before using second.
					if (p_x >= x && p_x <= (x + w) && p_y >= y && p_y <= (y + h)) {
						isOnWarnBtn = true;
						break;
					}
				}
			}
		}
        return new Pair<Boolean, View>(isOnWarnBtn, warnBtnImage);
	}

	/**
	 * 判断页面上的文字是否被点击
	 */
	public boolean isClickOnCaption(int p_x, int p_y) {
	    
	    // Hit-tests only direct children of the page with inclusive edges; any TextView child
	    // covering the point counts as a caption.
	    boolean isOnCaption = false;
        
        int size = this.getPhotosParentFrameLayout().getChildCount();
        for (int i = 0; i < size; i++) {
            View child = this.getPhotosParentFrameLayout().getChildAt(i);
            float x = child.getX();
            float y = child.getY();
            float w = child.getWidth();
            float h = child.getHeight();
            
            if (p_x >= x && p_x <= (x + w) && p_y >= y && p_y <= (y + h)) {
                if (child instanceof TextView) {
                	isOnCaption = true;
                    break;
                }
            }
        }
        
        return isOnCaption;
	}
	
	/**
	 * 判断页面上的照片是否被点击
	 */
	public boolean isClickOnPhotos(int p_x, int p_y) {
	    
	    // Same inclusive hit test with no slack, but only PCUPhotoView children count.
	    boolean isSelectImageView = false;
        
        int size = this.getPhotosParentFrameLayout().getChildCount();
        for (int i = 0; i < size; i++) {
            View child = this.getPhotosParentFrameLayout().getChildAt(i);
            float x = child.getX();
            float y = child.getY();
            float w = child.getWidth();
            float h = child.getHeight();
            
            if (p_x >= x && p_x <= (x + w) && p_y >= y && p_y <= (y + h)) {
                if (child instanceof PCUPhotoView) {
                	isSelectImageView = true;
                    break;
                }
            }
        }
        
        return isSelectImageView;
	}
	
	/**
	 * Walks the children in order and returns the image view of the first PCUPhotoView whose
	 * bounds, grown by the gap, contain the point; returns null if none does.
	 */
	public WDImageTouchView getImageViewByXY(int x, int y) {
        WDImageTouchView imageView = null;
        
        int size = this.getPhotosParentFrameLayout().getChildCount();
        for (int i = 0; i < size; i++) {
            
            View child = this.getPhotosParentFrameLayout().getChildAt(i);
            float vx = child.getX();
            float vy = child.getY();
            float vw = child.getWidth();
            float vh = child.getHeight();
            // Slack of 20 px on each side. For example, a child at x = 100 with width 200 accepts
            // x from 80 to 320, so near-edge touches still find a photo.
            final int gap = 20;
            RectF rect = new RectF(vx - gap, vy - gap, vx + vw + gap, vy + vh + gap);
            
            if (rect.contains(x, y)) {
                if (child instanceof PCUPhotoView) {
                    PCUPhotoView pcuPhotoView = (PCUPhotoView) child;
                    // Assumes the PCUPhotoView holds a WDImageTouchView.
                    imageView = (WDImageTouchView) pcuPhotoView.getImageTouchView(); 
                    break;
                }
            }
        }
        
        return imageView;
	}
	
	/**
	 * Leave edit status: refreshes the warning buttons when they are enabled.<br/>
	 * Please call this function when you finish editing a page.
	 */
	public void leaveEditStatus() {
		// refresh warn btn
        if (this.showWarnBtn) this.refreshWarningBtn();
	}
	
	public boolean isSwapPhoto() {
		return this.isSwapMode;
	}
	
	/**
	 * With no current view, falls back to the view of the first cached slot, then the first live
	 * slot. With one, it looks up the view by the photo's slot name and switches to that view when
	 * it holds a different photo.
	 */
	public WDImageTouchView getM_gesture_imageView() {
		if (this.currentImageView == null) {
            if (this.photoSlotsCache.size() > 0) {
                this.currentImageView = (WDImageTouchView) this.getImageViewByPhotoSlot(this.photoSlotsCache.get(0));
            } else {
                List<PhotoSlot> photoSlots = this.getPhotoSlots();
                if (photoSlots != null && photoSlots.size() > 0) {
                    this.currentImageView = (WDImageTouchView) this.getImageViewByPhotoSlot(photoSlots.get(0));
                }
            }
		} else {
			// Any exception, for example a missing photo or view, is printed and the previous view
			// is kept.
			try {
				DynamicPhoto photo = this.currentImageView.getPhoto();
				WDImageTouchView slotImageView = (WDImageTouchView) this.getImageViewByPhotoSlotName(photo.getSlotName());
                if (!photo.equals(slotImageView.getPhoto())) { //Photo changed, need to update the current image view.
                    this.currentImageView = slotImageView;
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.currentImageView;
	}
	
	public void setPhotoEditable(boolean isEditable) {
		// Refused while forbidAllTouch(true) is in effect, so only forbidAllTouch(false) can
		// re-enable editing.
		if (touchForbidden) {
			Log.e(TAG, "addGestureListener failed, because forbidAllTouch is true ");
			return;
		}
		this.photoEditEnabled = isEditable;
	}
	/**
	 * Assumes the image view's direct parent is a PCUPhotoView.
	 */
	private PCUPhotoView getPageView(ImageTouchView imageTouchView) {
        return (PCUPhotoView)imageTouchView.getParent();
    }
	/**
	 * Always returns true, consuming every event. Coordinates are in the photos parent's space;
	 * transformEvent maps them into the target PCUPhotoView before dispatch.
	 */
	@Override
	public boolean onEasyTouch(View v, MotionEvent event) {
		Log.d("test touch", " onEasyTouch "+event );
		if (!touchEnabled) {
			return true;
		}

		if (event == null) {
			Log.e(TAG, "onEasyTouch: event == null");
			return true;
		}

		System.out.println("PageView - onEasyTouch--->>> count = " + event.getPointerCount());
		int touchX;
		int touchY;
		// Masking the action sends multi-pointer down and up actions to the default branch.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Stored so doDynamicChangelayout can measure each move from the press point.
			swipeDownX = (int) event.getX();
			swipeDownY = (int) event.getY();
			
			this.currentImageView = getImageViewByXY((int)event.getX(), (int)event.getY());
			if (this.currentImageView != null) {
				
	    		// Marks the gesture as a drag and draws the border for the touched slot before the
	    		// edge test.
	    		this.isDragging = true;
	    		this.showBorderView(true);
				if (this.isDragging) {
					// Set once per process. Both margins are 19% of viewHeight (a 1000 px-high
					// page gives 190 for each); the zero RectF adds nothing.
					if (handleMarginX <= 0 || handleMarginY <= 0) {
						RectF m_handle = new RectF(0, 0, 0, 0);
						handleMarginX = (int)((this.viewHeight) * 0.19f + m_handle.left);
						handleMarginY = (int)((this.viewHeight) * 0.19f + m_handle.top);
					}
					
					// Only a single-pointer press can grab an edge; multi-touch presses go to the
					// image view.
					this.isDragHandle = event.getPointerCount() == 1 ? this.isClickDownOnHandle(this.swipeDownX, this.swipeDownY) : false;
					this.currentImageView = getImageViewByXY((int)event.getX(), (int)event.getY());
					if (this.isDragHandle) {
						Log.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
						// hide warn btn, 拖拉切版時不顯示警告。
			            if (this.showWarnBtn) this.showWarningBtn(false);
						break;
					}
				}
				
	            // In change-layout mode, touching a slot other than the selected one triggers a
	            // redraw.
	            boolean isSameImageView = isClickSelectedSlot();
				if (!isSameImageView && this.isChangeLayoutEditMode()) {
					this.getPhotosParentFrameLayout().invalidate();
				}
				
				// Touch support is added again on every DOWN because a long press removes it in
				// onLongPress_S.
				if (this.photoEditEnabled) {
					this.currentImageView.enableGesture(this.photoEditEnabled);

					// 手动加上touch support
					this.currentImageView.addTouchSupport();
					this.currentImageView.dispatchTouchEvent(this.transformEvent(event));
				}
			} else {
				System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			
			if (this.currentImageView != null) {
				//是否开启了swapmode，若开启则不传递事件
				if (this.isSwapPhoto() && this.isMultiPhotoSlot() && event.getPointerCount() == 1) {
					if (this.swapStartX == -1)
						this.swapStartX = touchX;
					if (this.swapStartY == -1)
						this.swapStartY = touchY;
					int offset = 5;
					if (Math.abs(touchX - this.swapStartX) < offset && Math.abs(touchY - this.swapStartY) < offset) {
						break;
					}
					// 移动超过范围时隐藏图片
					this.currentImageView.setVisibility(View.INVISIBLE);
					break;
				} // end if(isSwapPhoto()){

				this.isDragging = true;
				Log.d("doDynamicChangelayout", this.isDragHandle+"--"+this.isDragging+"--"+event.getPointerCount()+"--"+this.currentImageView.isInMovingAnimation());
				// Slots are resized only for a single pointer and when the image is not animating;
				// in other cases the move falls through to the image view.
				if (this.isDragHandle && this.isDragging && event.getPointerCount() == 1 && !this.currentImageView.isInMovingAnimation()) {
					this.doDynamicChangelayout(touchX, touchY);
					break;
				}

				if (this.photoEditEnabled) {
					this.currentImageView.dispatchTouchEvent(this.transformEvent(event));
				}
			} else {
				System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (this.currentImageView != null) {
				// Ends the swap: clears the start point, shows the source view again and makes the
				// view under the finger current, which may be null if the finger left all photos.
				if (this.isSwapMode && this.isMultiPhotoSlot()) { // swap模式下不传递事件

					WDImageTouchView targetImageView = getImageViewByXY((int) event.getX(), (int) event.getY());

					this.swapStartX = -1;
					this.swapStartY = -1;
					
					if (this.showWarnBtn) this.refreshWarningBtn();

					if (this.photoEditEnabled) {
						this.leaveEditStatus();
					} else {
						System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
					}
				
					Log.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
					this.isSwapMode = false;
					this.currentImageView.setVisibility(View.VISIBLE);
					this.currentImageView = targetImageView;

                    this.getPhotosParentFrameLayout().invalidate();
                    this.showBorderView(true);
					break;
				}

				// Ends an edge drag: overlaps are corrected in the cache, then the cache goes to
				// the drag listener; this path does not copy it back into photoSlots.
				if (this.isDragHandle && this.isDragging) {
					Log.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
					this.isDragHandle = false;
					
					// 校正slot相交问题
					this.validSlotData();
					this.savePhotoSlotCache2Real();
					
					if (this.showWarnBtn) this.refreshWarningBtn();
					
					break;
				}
				
				// An ordinary UP is forwarded so the image view can finish its own gesture.
				if (this.photoEditEnabled) {
					this.currentImageView.dispatchTouchEvent(this.transformEvent(event));
					this.leaveEditStatus();
				}
			}else {
				System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
			}

			break;
		case MotionEvent.ACTION_CANCEL:

			System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
			// CANCEL drops any edge drag and undoes swap mode without choosing a target, then
			// forwards the cancel to the image view.
			this.isDragHandle = false;
			if (this.currentImageView != null) {
				if (this.isSwapMode && this.isMultiPhotoSlot()) {// 还原swap
					this.swapStartX = -1;
					this.swapStartY = -1;
					this.isSwapMode = false;
					this.currentImageView.setVisibility(View.VISIBLE);
					
					this.getPhotosParentFrameLayout().invalidate();
				}

				if (this.photoEditEnabled) {
					this.currentImageView.dispatchTouchEvent(this.transformEvent(event));
				}
			} else {
				System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
			}
			break;
		default:
			// Other actions, such as a second pointer going down, target the view under the event
			// if none is set, then enable its gestures and dispatch.
			if (this.currentImageView == null) {
				this.currentImageView = getImageViewByXY((int) event.getX(), (int) event.getY());
			}
			if (this.currentImageView != null && this.photoEditEnabled) {
				this.currentImageView.enableGesture(this.photoEditEnabled);
				this.currentImageView.dispatchTouchEvent(this.transformEvent(event));
				break;
			}
			System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
			break;
		}
		return true;
	}
	
	@Override
	public void onSingleTap(MotionEvent e) {
	    
		int p_x = (int) e.getX();
		int p_y = (int) e.getY();
		Log.d("test touch", "onSigleTap-" + p_x + "-" + p_y);
        if (!this.singleTapEnabled) {
        	Log.e(TAG, "onSingleTap--->return, singleTapEnable = " + this.singleTapEnabled);
            return;
        }

		if (!this.touchEnabled) {
			Log.e(TAG, "onSingleTap--->return, touchEnable = " + this.touchEnabled);
			return;
		}

        //点击在照片上
        this.currentImageView = this.getImageViewByXY(p_x, p_y);
		
		if (this.currentImageView == null) {
			System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
			return;
		}

		// The tag is the slot name set in internalRefresh.
		String selectedSlot = (String) this.currentImageView.getTag();
		// In focus-border mode with a photo in the slot, the tap only refreshes the cache and
		// redraws; otherwise the warning, caption and photo checks run.
		if (this.drawFocusBorder && isSelectedPhotoSlotAdded(selectedSlot)) {
			this.savePhotoSlotReal2Cache();
			this.getPhotosParentFrameLayout().invalidate();
		} else {
			this.pcuPhotoViewOnSingleTaped(p_x, p_y);
		}
	}

    /**
     * 处理照片上的单击：点击警告按钮时触发它的click，否则交给onImageSingleTapped
     */
    protected void pcuPhotoViewOnSingleTaped(int p_x, int p_y) {
        // The caption hit is computed before the warning check and passed along; a warning button
        // hit is handled by its own click instead.
        boolean clickOnCaption = isClickOnCaption(p_x, p_y);
        
        //判断是否点击在警告按钮上
        Pair<Boolean, View> warningProcess = isClickOnWarningButton(p_x, p_y);
        boolean isOnWarnBtn = warningProcess.first;
        if (isOnWarnBtn) {
            warningProcess.second.performClick();
        } else {
        	boolean isClickOnImageView = isClickOnPhotos(p_x, p_y);
        	onImageSingleTapped(this.currentImageView, clickOnCaption, isClickOnImageView);
        }
    }
    
	/**
	 * Only retargets currentImageView; there is no other double-tap action.
	 */
	@Override
	public void onDoubleTap(int p_x, int p_y) {
		Log.d("test touch", " onDoubleTouch "+p_x+"--"+p_y );

        if (!this.doubleTapEnabled) {
        	Log.e(TAG, "onDoubleTap--->return, doubleTapEnable = " + this.doubleTapEnabled);
            return;
        }
        
		if (!this.touchEnabled) {
			Log.e(TAG, "onDoubleTap--->return, touchEnable = " + this.touchEnabled);
			return;
		}
		this.currentImageView = getImageViewByXY(p_x, p_y);
	}

	/**
	 * Removes touch support from the view so its own gestures stop during the press; onLongPressUp
	 * restores it. In change-layout mode it refreshes the cache and, unless an edge is grabbed or
	 * the view is animating, enters swap mode when the view holds a photo.
	 */
	@Override
	public void onLongPress_S(MotionEvent e) {
		int p_x = (int) e.getX();
		int p_y = (int) e.getY();
		Log.d("test touch", " onLongPress_S "+p_x+"--"+p_y );
        if (!this.longTapEnabled) {
        	Log.d(TAG, "onLongPress_S--->return, longTapEnable = " + this.longTapEnabled);
        	Log.e(TAG, "onLongPress_S--->return, longTapEnable = " + this.longTapEnabled);
            return;
        }
        
		if (!this.touchEnabled) {
			Log.e(TAG, "onLongPress_S--->return, touchEnable = " + this.touchEnabled);
			return;
		}
		this.currentImageView = getImageViewByXY(p_x, p_y);
		this.showBorderView(true);
		
		if (this.currentImageView != null) {
			this.currentImageView.removeTouchSupport();
			
			// Swap mode starts only in change-layout mode, and this branch returns without further
			// handling either way.
			if (this.changeLayoutEditMode) {
			    this.savePhotoSlotReal2Cache();
                this.getPhotosParentFrameLayout().invalidate();

			    if (this.isMultiPhotoSlot()) {
			    	if (this.isDragHandle || this.currentImageView.isInMovingAnimation()) {
			    		return;
			    	}
			    	if (this.currentImageView != null && this.currentImageView.getPhoto() != null)	{
			    		this.isSwapMode = true;
			    	} else {
			    		Log.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
			    	}
				}
			    return;
			}
		} else {
			System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
		}
	}
	
	/**
	 * Handled exactly like the short long press.
	 */
	@Override
	public void onLongPress_L(MotionEvent e) {
		Log.d("test touch", " onLongPress_L "+(int)e.getX()+"--"+(int)e.getY() );
		Log.d(TAG, "onLongPress_L--->longTapEnable = " + this.longTapEnabled);
        this.onLongPress_S(e);
	}
	
	@Override
	public void onLongPressUp(MotionEvent event) {
		Log.d("test touch", " onLongPressUp "+event );

		// when long press is up, must add touch support again
		if (this.currentImageView != null) {
			this.currentImageView.addTouchSupport();
		}
	}

	/**
	 * Left and right swipes only run the gate checks; no page action follows.
	 */
	@Override
	public void onPageLeftSwipe() {
		if (!this.swipeEnabled) {
			Log.e(TAG, "onPageLeftSwipe--->return, swipeEnable = " + this.swipeEnabled);
			return;
		}
		
		if (!this.touchEnabled) {
			Log.e(TAG, "onPageLeftSwipe--->return, touchEnable = " + this.touchEnabled);
			return;
		}
	}

	@Override
	public void onPageRightSwipe() {
		if (!this.swipeEnabled) {
			Log.e(TAG, "onPageRightSwipe--->return, swipeEnable = " + this.swipeEnabled);
			return;
		}
		
		if (!this.touchEnabled) {
			Log.e(TAG, "onPageRightSwipe--->return, touchEnable = " + this.touchEnabled);
			return;
		}
	}
	
	/**
	 * <p>Call when ImageTouchView is onSingleTapped. You can override this
	 * method to do your own magic.</p><br/>
	 *
	 * <p>If the tapped image is the selected one and the border is visible, the click is performed directly.
	 * Otherwise the border is shown first, and the click is performed only if no photo is added.</p>
	 *
	 * @param imageTouchView 照片
	 * @param clickOnCaption 点击在标题上
	 * @param clickOnPhoto 点击在照片上
	 * @return 总是返回true
	 */
	public boolean onImageSingleTapped(View imageTouchView, boolean clickOnCaption, boolean clickOnPhoto) {
        // The cast fails for views that are not ImageTouchView. The selected view is compared with
        // currentImageView, not with the tapped view passed in.
        ImageTouchView imgView = (ImageTouchView)imageTouchView;
        if (imgView != null) {
            ImageView selectedImageView = null;
            
            // 1. check the selected ImageTouchView
            if (!TextUtils.isEmpty(this.selectedSlotName)) {
            	selectedImageView = this.photoSlotViews.get(this.selectedSlotName);
            }
            
            if (selectedImageView == this.currentImageView && this.isBorderVisible()) { // 2. border must be visible
                // simulate click to consume this single tap event
                imgView.performClick();
            } else {
                // show ImageView border
                this.showBorderView(true);

                // getPageView assumes currentImageView's parent is a PCUPhotoView. A slot that
                // already has a photo needs two taps: the first selects it and shows its border,
                // the second clicks it.
                if (!getPageView(this.currentImageView).isPhotoAdded()){
                    imgView.performClick();
                }
            }
        }
        
        return true;
    }
	
	/**
	 * 【供外部调用】判断是否已经添加照片.<br>
	 * @param slotName
	 * @return 是否已添加
	 */
	public boolean isSelectedPhotoSlotAdded(String slotName) {
		// A null name is never treated as added.
		if (slotName == null)
			return false;

		boolean isAdded = false;
		
		List<WDPhoto> photos = new ArrayList<WDPhoto>();
		for (WDPhoto p : photos) {
			if (p.getSlotName() != null && p.getSlotName().compareToIgnoreCase(slotName) == 0) {
				isAdded = true;
				break;
			}
		}
		
		return isAdded;
	}
	
	/**
	 * Returns true unconditionally, so the multi-slot checks in the swap and long-press paths
	 * always pass.
	 */
	public boolean isMultiPhotoSlot() {
	    return true;
	}
	
	/* Change Layout Mode START */
	public boolean isChangeLayoutEditMode() {
		return this.changeLayoutEditMode;
	}
	
	protected void setIsChangeLayoutEditMode(boolean isChangeLayoutEditMode) {
		this.changeLayoutEditMode = isChangeLayoutEditMode;
	}
	
	public void setIsDrawFocusBorder(boolean isDrawFocusBorder) {
		this.drawFocusBorder = isDrawFocusBorder;
	}
	
	/**
	 * Matches ignoring case; an empty or null name, or no match, returns null.
	 */
	public PhotoSlot getPhotoSlotBySlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			Log.e(TAG, "getPhotoSlotBySlotName--->slotName==null!");
			return null;
		}
		PhotoSlot result = null;
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		if (photoSlots != null) {
			for (PhotoSlot slot : photoSlots) {
				if (slot.slotName.equalsIgnoreCase(slotName)) {
					result = slot;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Finds the slot from currentImageView's tag, falling back to getM_gesture_imageView when no
	 * view is current; returns null if there is still no view or no slot matches.
	 */
	public PhotoSlot getSelectedPhotoSlot() {
		PhotoSlot result = null;
		if (this.currentImageView == null) {
			this.currentImageView = this.getM_gesture_imageView();
			Log.e(TAG, "getSelectedPhotoSlot--->slot==null!");
			if (this.currentImageView == null) return null;
		}
		
		String slotName = (String) this.currentImageView.getTag();
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		if (photoSlots != null && !photoSlots.isEmpty()) {
			for (PhotoSlot slot : photoSlots) {
				if (slot.slotName.equalsIgnoreCase(slotName)) {
					result = slot;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same lookup, but in photoSlotsCache, so it finds nothing until the cache has been filled.
	 */
	public PhotoSlot getSelectedPhotoSlotCache() {
		if (this.currentImageView == null) {
			this.currentImageView = this.getM_gesture_imageView();
			Log.e(TAG, "getSelectedPhotoSlot--->slot==null!");
		}
		
		PhotoSlot result = null;
		String slotName = (String) this.currentImageView.getTag();
		for (PhotoSlot slot : this.photoSlotsCache) {
			if (slot.slotName.equalsIgnoreCase(slotName)) {
				result = slot;
				break;
			}
		}
		return result;
	}
	
	/**
	 * A direct map lookup, so it is case-sensitive, unlike the list searches, which ignore case.
	 */
	public ImageView getImageViewByPhotoSlot(PhotoSlot photoSlot) {
		if (photoSlot == null) {
			Log.e(TAG, "getImageViewByPhotoSlot--->slot==null!");
			return null;
		}
		
		if (this.photoSlotViews == null) {
			Log.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}
        return this.photoSlotViews.get(photoSlot.slotName);
	}
	
	public ImageView getImageViewByPhotoSlotName(String slotName) {
		if (TextUtils.isEmpty(slotName)) {
			Log.e(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
			return null;
		}
		
		if (this.photoSlotViews == null) {
			Log.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
			return null;
		}
        return this.photoSlotViews.get(slotName);
	}
	
	/**
	 * False before internalRefresh has created the border view.
	 */
	private boolean isBorderVisible() {
        boolean isBorderVisible = this.borderView != null
                && this.borderView.getVisibility() == View.VISIBLE;
        
        return isBorderVisible;
	}
	
    /**
     * Does nothing until internalRefresh has created the border view.
     */
    public void showBorderView(boolean show) {
    	
    	if (this.borderView != null) {
    		if (show) {
    			showSelectedBorder();
    		} else {
    			hideBorderView();
    		}
    	}
    	
    }
    
    /**
     * Border geometry comes from the cached slot, so during a drag it follows the edited rectangle
     * rather than the live one.
     */
    private void showSelectedBorder() {
        PhotoSlot imageSlot = getSelectedPhotoSlotCache();
        
    	if (isSwapPhoto() && this.swapSlotName != null && this.getPhotoSlotBySlotName(this.swapSlotName) != null) {
			imageSlot = this.getPhotoSlotBySlotName(this.swapSlotName);
		}

		if (this.handleState == null) {
			this.handleState = new SlotBorderDrawer.EdgeFlags();
		}
		// Changing the selection clears the edge flags. checkHandle only sets flags and never
		// clears them, so flags for the same slot build up across calls.
		if (TextUtils.isEmpty(this.selectedSlotName) || !this.selectedSlotName.equalsIgnoreCase(imageSlot.slotName)) {
			this.handleState.reset();
			this.selectedSlotName = imageSlot.slotName;
		}
		this.checkHandle(imageSlot, this.handleState);
    	
        if (this.borderView != null) {
            this.borderView.setVisibility(View.VISIBLE);
            this.borderView.invalidate(imageSlot, this.viewWidth, this.viewHeight, this.handleState);
        }
    }
    
    private void hideBorderView() {
    	
        if (this.borderView != null) {
            this.borderView.setVisibility(View.GONE);
        }
    }
	
	/**
	 * 检查refSlot的各边是否与其他slot的边相距30以内，
	 * 若是则设置对应需显示的Handle
	 * @param refSlot
	 * @param edgeFlags
	 */
	protected void checkHandle(PhotoSlot refSlot, SlotBorderDrawer.EdgeFlags edgeFlags) {
		
		// An edge gets a handle when it lies within 30 px of the facing edge of any other slot.
		// For example, with pw 1000, a ref slot at x2 0.5 (left 500) and another slot ending at
		// 0.2 + 0.28 (right 480) differ by 20, so showLeft is set.
		if (refSlot == null) {
			Log.e(TAG, "checkHandle--->slot==null!");
			return;
		}
		if (edgeFlags == null) {
			Log.e(TAG, "checkHandle--->param==null!");
			return;
		}
		int pw = this.viewWidth, ph = this.viewHeight; 
		// Small sizes are multiplied by 100 before the 30 px test; for example, a width of 8
		// becomes 800.
		if (pw < 100) pw *= 100;
		if (ph < 100) ph *= 100;
		
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		for (PhotoSlot slot:photoSlots) {
			if (refSlot.slotName.equalsIgnoreCase(slot.slotName)) continue;
			if (!edgeFlags.showLeft) {
				float left = refSlot.x2 * pw;
				float right = slot.x2 * pw + slot.width2 * pw;
				float offset = Math.abs(left-right);
				if (offset <= 30f) {
					edgeFlags.showLeft = true;
				}
			}
			if (!edgeFlags.showTop) {
				float top = refSlot.y2 * ph;
				float bottom = slot.y2 * ph + slot.height2 * ph;
				float offset = Math.abs(top-bottom);
				if (offset <= 30f) {
					edgeFlags.showTop = true;
				}
			}
			if (!edgeFlags.showRight) {
				float left = refSlot.x2 * pw + refSlot.width2 * pw;
				float right = slot.x2 * pw;
				float offset = Math.abs(left-right);
				if (offset <= 30f) {
					edgeFlags.showRight = true;
				}
			}
			if (!edgeFlags.showBottom) {
				float top = refSlot.y2 * ph + refSlot.height2 * ph;
				float bottom = slot.y2 * ph;
				float offset = Math.abs(top-bottom);
				if (offset <= 30f) {
					edgeFlags.showBottom = true;
				}
			}
		}
	}

	/**
	 * 判断当前触摸的图片是否就是已选中的slot
	 * @return 不同slot时返回false
	 */
	protected boolean isClickSelectedSlot() {
	    // Also returns true when either view is missing, so only a confirmed name mismatch counts
	    // as a different slot.
	    ImageView selectedImageView = this.getImageViewByPhotoSlotName(this.selectedSlotName);
	    boolean isSameImageView = true;
        if (this.currentImageView != null && selectedImageView != null) {
	        String first = (String)this.currentImageView.getTag();
	        String second = (String)selectedImageView.getTag();
            if (!first.equalsIgnoreCase(second)) {
                Log.e(TAG, "isClickDownOnHandle--->different slot!");
                isSameImageView = false;
            }
        }
	    return isSameImageView;
	}
	
	/**
	 * Decides whether the press grabs an edge of the selected slot, and marks which edges on the
	 * selected slot and on its neighbours move together. It returns false outside change-layout
	 * mode or while the cache is empty.
	 */
	protected synchronized boolean isClickDownOnHandle(int d_x, int d_y) {

		// 未進入調整外框下，拖拉不改變外框大小
		if (!this.changeLayoutEditMode) return false;
				
		if (this.photoSlotsCache == null || this.photoSlotsCache.size() <= 0) {
			Log.e(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
			return false;
		}
		
		// A 40 px tolerance around the press point for the selected slot's own edges.
		int DRAG_MARGIN = 40;
		
		// 先取得当前选定的slot
        isClickSelectedSlot();
		// currentSlot is the live slot object, so the flags below are written into photoSlots
		// directly.
		this.currentSlot = this.getSelectedPhotoSlot();

		RectF m_handle = new RectF(0, 0, 0, 0);
		Rect rect_x = new Rect(d_x-DRAG_MARGIN, 0, d_x+DRAG_MARGIN, this.viewHeight);
		// With the zero RectF, this compares d_x with 0 and viewWidth, so a press within 40 px of
		// the page's side never grabs a vertical edge. Otherwise, with viewWidth 1000 and a slot
		// from 300 to 700, a press at 320 sets dragStarted (left edge) only.
		if (Math.abs(d_x - m_handle.left*this.viewWidth) <= DRAG_MARGIN || Math.abs(d_x - (this.viewWidth - m_handle.right*this.viewWidth)) <= DRAG_MARGIN) {
			this.currentSlot.dragStarted = false;
			this.currentSlot.dragEnded = false;
		} else {
			// Passing y = 1 makes the test horizontal only, as long as viewHeight is above 1.
			this.currentSlot.dragStarted = rect_x.contains((int)(this.currentSlot.x2*this.viewWidth), 1);
			this.currentSlot.dragEnded = rect_x.contains((int)(this.currentSlot.x2*this.viewWidth+this.currentSlot.width2*this.viewWidth), 1);
		}
		
		// Same test for rows: dragMoved marks the top edge and dragLocked the bottom edge; a press
		// within 40 px of the page's top or bottom grabs neither.
		Rect rect_y = new Rect(0, d_y - DRAG_MARGIN, this.viewWidth, d_y+DRAG_MARGIN);
		if (Math.abs(d_y - m_handle.top*this.viewHeight) <= DRAG_MARGIN || Math.abs(d_y - (this.viewHeight - m_handle.bottom*this.viewHeight)) <= DRAG_MARGIN) {
			this.currentSlot.dragMoved = false;
			this.currentSlot.dragLocked = false;
		} else {
			this.currentSlot.dragMoved = rect_y.contains(1, (int)(this.currentSlot.y2*this.viewHeight));
			this.currentSlot.dragLocked = rect_y.contains(1, (int)(this.currentSlot.y2*this.viewHeight+this.currentSlot.height2*this.viewHeight));
		}
		
		// 记录各个边，之后拖拽时处理非绑定slot边框相对大小
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		// Live and cached slots are paired by index, so the two lists must match in order and
		// length.
		for (int i = 0; photoSlots != null && i < photoSlots.size(); ++i) {
			PhotoSlot slot = photoSlots.get(i);
			PhotoSlot cacheSlot = this.photoSlotsCache.get(i);
			// 当前选定照片
			if (this.currentSlot.slotName.equalsIgnoreCase(slot.slotName)) {
				// The selected slot's flags are mirrored into its cached copy.
				slot.copy(this.currentSlot);
				cacheSlot.copy(this.currentSlot);
			} else {// 记录各个边是否在容差范围内
				// A neighbour's right edge is linked if it is within 30 px of the selected left
				// edge (adjacent) or the selected right edge (aligned). For example, a selected
				// left edge at 300 and a neighbour ending at 290 link, so dragging the divider
				// moves both.
				slot.resetDragHandle();
				if(this.currentSlot.dragStarted || this.currentSlot.dragEnded){
					if (this.currentSlot.dragStarted) {
						slot.dragEnded = Math.abs(this.currentSlot.x2 * this.viewWidth - (slot.x2 * this.viewWidth + slot.width2 * this.viewWidth)) <= 30.0f;
					}	
					if (this.currentSlot.dragEnded && !slot.dragEnded) {
						slot.dragEnded = Math.abs((this.currentSlot.x2 * this.viewWidth + this.currentSlot.width2 * this.viewWidth) - (slot.x2 * this.viewWidth + slot.width2 * this.viewWidth)) <= 30.0f;
					}
					// Flags are copied into the cache as well, because prepareMiniumSlots reads
					// them from there.
					cacheSlot.dragEnded = slot.dragEnded;
					
					if (this.currentSlot.dragEnded) {
						slot.dragStarted = Math.abs((this.currentSlot.x2 * this.viewWidth + this.currentSlot.width2 * this.viewWidth) - slot.x2 * this.viewWidth) <= 30.0f;
					}
					if (this.currentSlot.dragStarted && !slot.dragStarted) {
						slot.dragStarted = Math.abs(this.currentSlot.x2 * this.viewWidth - slot.x2 * this.viewWidth) <= 30.0f;
					}
					cacheSlot.dragStarted = slot.dragStarted;
				}
				//上下边同理
				if(this.currentSlot.dragMoved || this.currentSlot.dragLocked){
					if (this.currentSlot.dragMoved) {
						slot.dragLocked = Math.abs(this.currentSlot.y2 * this.viewHeight - (slot.y2 * this.viewHeight + slot.height2 * this.viewHeight)) <= 30.0f;
					}	
					if (this.currentSlot.dragLocked && !slot.dragLocked) {
						slot.dragLocked = Math.abs((this.currentSlot.y2 * this.viewHeight + this.currentSlot.height2 * this.viewHeight) - (slot.y2 * this.viewHeight+ slot.height2 * this.viewHeight)) <= 30.0f;
					}
					cacheSlot.dragLocked = slot.dragLocked;
					
					if (this.currentSlot.dragLocked) {
						slot.dragMoved = Math.abs((this.currentSlot.y2 * this.viewHeight + this.currentSlot.height2 * this.viewHeight) - slot.y2 * this.viewHeight) <= 30.0f;
					}
					if (this.currentSlot.dragMoved && !slot.dragMoved) {
						slot.dragMoved = Math.abs(this.currentSlot.y2 * this.viewHeight - slot.y2 * this.viewHeight) <= 30.0f;
					}
					cacheSlot.dragMoved = slot.dragMoved;
				}
			}
		} // end of for()

		// 计算non-bind slot中的最小左、上、最大右、下边slot
		this.prepareMiniumSlots();
		
		// 只要有按下四边之一，就返回true
		return this.currentSlot.dragStarted||this.currentSlot.dragEnded||this.currentSlot.dragMoved||this.currentSlot.dragLocked;
	} // end of isClickDown()

	/**
	 * For each cached flag, picks one linked live slot: the largest x2 among right-linked slots,
	 * the largest y2 among bottom-linked, the smallest width2 among left-linked, and the smallest
	 * height2 among top-linked. The selected slot's own flags are cached too, so it can be picked
	 * as well.
	 */
	protected synchronized void prepareMiniumSlots() {
		this.minLeftSlot = null;
		this.minTopSlot = null;
		this.maxRightSlot = null;
		this.maxBottomSlot = null;
		
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		for (int i = 0; i < this.photoSlotsCache.size(); ++i) {
			// Indexes photoSlots by the cache's size, so the live list must be at least as long as
			// the cache.
			PhotoSlot slot = photoSlots.get(i);
			PhotoSlot cacheSlot = this.photoSlotsCache.get(i);
			if (cacheSlot.dragEnded) {
				if (this.minLeftSlot != null) {
					if (this.minLeftSlot.x2 < slot.x2) {
						this.minLeftSlot = slot;
					}
				} else {
					this.minLeftSlot = slot;
				}
			}
			if (cacheSlot.dragLocked) {
				if (this.minTopSlot != null) {
					if (this.minTopSlot.y2 < slot.y2) {
						this.minTopSlot = slot;
					}
				} else {
					this.minTopSlot = slot;
				}
			}
			if (cacheSlot.dragStarted) {
				if (this.maxRightSlot != null) {
					if (this.maxRightSlot.width2 > slot.width2) {
						this.maxRightSlot = slot;
					}
				} else {
					this.maxRightSlot = slot;
				}
			}
			if (cacheSlot.dragMoved) {
				if (this.maxBottomSlot != null) {
					if (this.maxBottomSlot.height2 > slot.height2) {
						this.maxBottomSlot = slot;
					}
				} else {
					this.maxBottomSlot = slot;
				}
			}
		} // end of for()
	} // end of prepareMiniumSlots()

	/**
	 * Resizes every flagged slot by the finger's offset and writes the result, as fractions, into
	 * the cached slot; the live slots keep their geometry. Offsets are clamped so no slot becomes
	 * narrower or shorter than the handle margin.
	 */
	protected synchronized void doDynamicChangelayout(int p_x, int p_y) {
		if (this.currentSlot == null) {
			Log.e(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
			return;
		}

		if (this.photoSlotsCache == null || this.photoSlotsCache.size() <= 0) {
			Log.e(TAG, "doDynamicChangelayout--->m_photoSlotsCache==null!");
			return;
		}
		
		// 相对按下位置的位移
		int new_x = p_x-this.swipeDownX;
		int new_y = p_y-this.swipeDownY;
		
		Log.d(TAG, "doDynamicChangelayout--->new_x = " + new_x + ", new_y = " + new_y);

        List<PhotoSlot> photoSlots = this.getPhotoSlots();
        int handleMarginX_diff = handleMarginX; 
		int handleMarginY_diff = handleMarginY;
		for (int i = 0; photoSlots != null && i < photoSlots.size(); ++i) {
			PhotoSlot slot = photoSlots.get(i);
			if (slot.dragStarted) {
			} else if (slot.dragEnded) {
			}
				
			if (slot.dragMoved) {
			} else if (slot.dragLocked) {
			}
		}
		

		Log.d(TAG, "doDynamicChangelayout--->p_x = " + p_x + ", p_y = " + p_y);

		for (int i = 0; i < photoSlots.size(); ++i) {
            PhotoSlot slot = photoSlots.get(i);
            PhotoSlot cacheSlot = this.photoSlotsCache.get(i);
            ImageView view = getImageViewByPhotoSlot(slot);
            if (view == null) {
                Log.e(TAG, "doDynamicChangelayout--->imageView = null! slot = " + slot.slotName);
                continue;
            }
            
            // Slots with no edge flag keep their size.
            if (!slot.dragStarted && !slot.dragMoved && !slot.dragEnded && !slot.dragLocked) {
                Log.d(TAG, "doDynamicChangelayout--->no need to move! slot = " + slot.slotName);
                continue;
            }
			
			
			// Starts from the live slot in px; for example, viewWidth 1000 with x2 0.3 and width2
			// 0.4 gives leftMargin 300 and width 400.
			FrameLayout.LayoutParams parentLp = new FrameLayout.LayoutParams(CommonUtils.mathRound2Int(slot.width2 * this.viewWidth), CommonUtils.mathRound2Int(slot.height2 * this.viewHeight));
		    parentLp.gravity = Gravity.TOP | Gravity.LEFT;
		    parentLp.leftMargin = CommonUtils.mathRound2Int(slot.x2 * this.viewWidth);
		    parentLp.topMargin = CommonUtils.mathRound2Int(slot.y2 * this.viewHeight);
		    
			// The left edge moves with the margin while the width shrinks by the same amount,
			// keeping the right edge fixed. For example, width 400, margin 190 and new_x 250 leave
			// 150 < 190, so new_x becomes 210, giving leftMargin 510 and width 190.
			if (slot.dragStarted) {//拉动左边小三角
				Log.d(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = " + slot.slotName);
				
				// new_x is overwritten by the clamp, and the clamped value carries over to the
				// remaining slots in this loop, so all linked edges move by the same amount.
				if (new_x >= 0) { // 向右拉
					if ((slot.width2*this.viewWidth - Math.abs(new_x)) < handleMarginX_diff) {
						new_x = (int)(slot.width2*this.viewWidth - handleMarginX_diff);
					}
					if (this.maxRightSlot != null && slot.width2 > this.maxRightSlot.width2 && (this.maxRightSlot.width2*this.viewWidth - Math.abs(new_x)) < handleMarginX_diff) {
						new_x = (int)(this.maxRightSlot.width2*this.viewWidth - handleMarginX_diff);
					}
				} else if (this.minLeftSlot != null) { // 向左拉
					if ((this.minLeftSlot.width2*this.viewWidth - Math.abs(new_x)) < handleMarginX_diff) {
						new_x = (int)(this.minLeftSlot.width2*this.viewWidth - handleMarginX_diff) * -1;
					}
				}
				
				parentLp.leftMargin += new_x;
				parentLp.width -= new_x;
			}
			// The right edge changes only the width. Moving right is capped by maxRightSlot;
			// moving left is capped by this slot's own width and by minLeftSlot when this slot is
			// wider.
			if (slot.dragEnded) {//拉动右边小三角
				Log.d(TAG, "doDynamicChangelayout--->isHandleOnRight: name = " + slot.slotName);

				if (new_x >= 0) { // 向右拉
					if (this.maxRightSlot != null && (this.maxRightSlot.width2*this.viewWidth - Math.abs(new_x)) < handleMarginX_diff) {
						new_x = (int)(this.maxRightSlot.width2*this.viewWidth - handleMarginX_diff);
					}
				} else {
					if ((slot.width2*this.viewWidth - Math.abs(new_x)) < handleMarginX_diff) {
						new_x = (int)(slot.width2*this.viewWidth - handleMarginX_diff) * -1;
					}
					if (this.minLeftSlot != null && slot.width2 > this.minLeftSlot.width2 && (this.minLeftSlot.width2*this.viewWidth - Math.abs(new_x)) < handleMarginX_diff) {
						new_x = (int)(this.minLeftSlot.width2*this.viewWidth - handleMarginX_diff) * -1;
					}
				}
				
				parentLp.width += new_x;
			}
			// The top edge works like the left edge, using new_y, handleMarginY, maxBottomSlot and
			// minTopSlot.
			if (slot.dragMoved) {//拉动上边小三角
				Log.d(TAG, "doDynamicChangelayout--->isHandleOnTop: name = " + slot.slotName);

				if (new_y >= 0) { // 向下拉
					if ((slot.height2*this.viewHeight - Math.abs(new_y)) < handleMarginY_diff) {
						new_y = (int)(slot.height2*this.viewHeight - handleMarginY_diff);
					}
					if (this.maxBottomSlot != null && slot.height2 > this.maxBottomSlot.height2 && (this.maxBottomSlot.height2*this.viewHeight - Math.abs(new_y)) < handleMarginY_diff) {
						new_y = (int)(this.maxBottomSlot.height2*this.viewHeight - handleMarginY_diff);
					}
				} else if (this.minTopSlot != null) {
					if ((this.minTopSlot.height2*this.viewHeight - Math.abs(new_y)) < handleMarginY_diff) {
						new_y = (int)(this.minTopSlot.height2*this.viewHeight - handleMarginY_diff) * -1;
					}
				}
				parentLp.topMargin += new_y;
				parentLp.height -= new_y;
			}
			// The bottom edge works like the right edge: moving down is capped by maxBottomSlot,
			// moving up by the slot's own height and minTopSlot.
			if (slot.dragLocked) {//拉动下边小三角
				Log.d(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = " + slot.slotName);

				if (new_y >= 0) { // 向下拉
					if (this.maxBottomSlot != null && (this.maxBottomSlot.height2*this.viewHeight - Math.abs(new_y)) < handleMarginY_diff) {
						new_y = (int)(this.maxBottomSlot.height2*this.viewHeight - handleMarginY_diff);
					}
				} else {
					if ((slot.height2*this.viewHeight - Math.abs(new_y)) < handleMarginY_diff) {
						new_y = (int)(slot.height2*this.viewHeight - handleMarginY_diff) * -1;
					}
					if (this.minTopSlot != null && slot.height2 > this.minTopSlot.height2 && (this.minTopSlot.height2*this.viewHeight - Math.abs(new_y)) < handleMarginY_diff) {
						new_y = (int)(this.minTopSlot.height2*this.viewHeight - handleMarginY_diff) * -1;
					}
				}
				parentLp.height += new_y;
			}   
			
			// Converts back to page fractions; for example, leftMargin 510 over 1000 gives x2
			// 0.51.
			cacheSlot.x2 = ((float) parentLp.leftMargin) / this.viewWidth;
			cacheSlot.y2 = ((float) parentLp.topMargin) / this.viewHeight;
			cacheSlot.width2 = ((float) parentLp.width) / this.viewWidth;
			cacheSlot.height2 = ((float) parentLp.height) / this.viewHeight;

			this.getPhotosParentFrameLayout().invalidate();
			
            // The tips view receives the new rectangle; the image view's own layout params are not
            // set here.
            ViewParent _parent = view.getParent();
            if (_parent instanceof PCUPhotoView) {
                ((PCUPhotoView) _parent).refreshTipsView(parentLp);
            }
            WDImageTouchView imgTouchView = (WDImageTouchView) view;

            // Rebuilds the image mask from the cached geometry, then redraws the border at the
            // cached rectangle.
            this.refreshImageTouchViewByCache(imgTouchView, false);
            this.showBorderView(true);
		} // end for
	}
	
	/**
	 * For each pair i < j in the cache, shrinks slot i where its bottom or right edge reaches into
	 * slot j, leaving a gap of 1% of viewWidth. Only slot i changes, so a slot is trimmed only
	 * against slots that come after it.
	 */
	protected synchronized void validSlotData() {
		for (int i = 0; i < this.photoSlotsCache.size(); ++i) {
			PhotoSlot slot =  this.photoSlotsCache.get(i);
			RectF m_rect_i = new RectF(slot.x2 * this.viewWidth, slot.y2 * this.viewHeight
					, slot.x2 * this.viewWidth + slot.width2 * this.viewWidth, slot.y2 * this.viewHeight + slot.height2 * this.viewHeight);
			for (int j = i+1; j < this.photoSlotsCache.size(); ++j) {
				PhotoSlot slot2 =  this.photoSlotsCache.get(j);
				RectF m_rect_j = new RectF(slot2.x2 * this.viewWidth, slot2.y2 * this.viewHeight,
						slot2.x2 * this.viewWidth + slot2.width2 * this.viewWidth, slot2.y2 * this.viewHeight + slot2.height2 * this.viewHeight);
				// RectF.intersects is strict, so slots whose edges merely touch are left alone.
				if (RectF.intersects(m_rect_i, m_rect_j)) {
					// 相交
					if (m_rect_i.bottom > m_rect_j.top && m_rect_i.bottom < m_rect_j.bottom) {
						// 垂直
						Log.e(TAG, "validSlotData - vertical");
						// 减去重叠部分，再多留1%宽度的间隙
						slot.height2 -= ((m_rect_i.bottom - m_rect_j.top + this.viewWidth*0.01f)/this.viewHeight);
					}
					// For example, viewWidth 1000 with i's right edge at 520 and j's left edge at
					// 500 reduces width2 by (20 + 10) / 1000 = 0.03. The vertical case divides by
					// viewHeight but still uses 1% of viewWidth.
					if (m_rect_i.right > m_rect_j.left && m_rect_i.right < m_rect_j.right) {
						// 水平
						Log.e(TAG, "validSlotData - horizontal");
						slot.width2 -= ((m_rect_i.right - m_rect_j.left + this.viewWidth*0.01f)/this.viewWidth);
					}
				}
			}
			
			// 宽为负数时
			if (slot.width2 < 0) { // 与其他对齐
				// A negative width is replaced by the space up to 0.01 before the nearest slot to
				// the right in the same row (y2 within 0.01). For example, x2 0.3 with row
				// neighbours at 0.5 and 0.7 gives 0.19; with no such neighbour, the width stays
				// negative.
				for (int j = 0; j < this.photoSlotsCache.size(); ++j) {
					PhotoSlot slot2 =  this.photoSlotsCache.get(j);
					if(!slot.slotName.equalsIgnoreCase(slot2.slotName)){
						if(Math.abs(slot.y2-slot2.y2) <=0.01f && slot.x2 < slot2.x2){
							//1%误差解决小数计算误差问题
							float tempwidth2 = slot2.x2-0.01f-slot.x2;
							if((tempwidth2 < slot.width2 && slot.width2 > 0) || slot.width2 < 0){
								slot.width2 = tempwidth2;
							}
						}
					}
				}
			}
			// 高为负数时
			if (slot.height2 < 0) { // 与其他对齐
				// Same repair for height, using slots in the same column (x2 within 0.01) below
				// this one.
				for (int j = 0; j < this.photoSlotsCache.size(); ++j) {
					PhotoSlot slot2 =  this.photoSlotsCache.get(j);
					if(!slot.slotName.equalsIgnoreCase(slot2.slotName)){
						if(Math.abs(slot.x2-slot2.x2) <=0.01f && slot.y2 < slot2.y2){
							float tempheight2 = slot2.y2-0.01f-slot.y2;
							if((tempheight2 < slot.height2 && slot.height2 > 0) || slot.height2 < 0){
								slot.height2 = slot2.y2-0.01f-slot.y2;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 把缓存的slot数据通知给drag监听
	 */
	public synchronized void savePhotoSlotCache2Real() {
		PhotoSlot temp = null;
		for (int i = 0; i < this.photoSlotsCache.size(); ++i) {
			temp = this.photoSlotsCache.get(i);
			temp = new PhotoSlot();
			temp.copy(this.photoSlotsCache.get(i));
		}
		// The listener receives the cache list itself, so later edits to the cache are visible
		// through any reference it keeps.
		if (this.dragListener != null) {
			this.dragListener.onDrag(this.photoSlotsCache);
		}
	}
	
	/**
	 * 根据当前的slot数据刷新缓存
	 */
	protected void savePhotoSlotReal2Cache() {
		// Rebuilds the cache from scratch with new PhotoSlot objects, so drag edits change only
		// the cache. If photoSlots is null, the cache stays empty.
		if (this.photoSlotsCache.size() > 0) {
			this.photoSlotsCache.clear();
		}
		List<PhotoSlot> photoSlots = this.getPhotoSlots();
		if(photoSlots == null){
			Log.e(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
			return;
		}
		for(PhotoSlot slot:photoSlots){
			PhotoSlot tempPhotoSlot = new PhotoSlot(slot);
			this.photoSlotsCache.add(tempPhotoSlot);
		}
	}
	
    /**
     * Iterates the cache, so warnings for slots not yet cached are left unchanged.
     */
    protected void showWarningBtn(boolean show) {
        for (int i = 0; i < this.photoSlotsCache.size(); ++i) {
            PhotoSlot slot = this.photoSlotsCache.get(i);
            ImageView imageView = this.warningViews.get(slot.slotName);
            if (imageView != null) {
                imageView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    /**
     * Turns on edge editing and the focus border, then fills the cache; if no image view can be
     * found, the cache is left as it is.
     */
    public void enterCropOrientationMode() {
    	this.setIsChangeLayoutEditMode(true);
        this.setIsDrawFocusBorder(true);
        if (this.currentImageView == null) {
        	this.currentImageView = this.getM_gesture_imageView();
        }
        
        if (this.currentImageView != null) {
        	this.savePhotoSlotReal2Cache();
            this.getPhotosParentFrameLayout().invalidate();
        }
    }
    
    /**
     * Rounds position and size separately, then adds a pixel when the two remainders sum to 0.5 or
     * more. If mathRound2Int rounds to nearest, x 10.4 and width 20.4 give 10 and 20 with
     * remainders 0.8, so width becomes 21 and the right edge 31, close to the exact 30.8.
     */
    @SuppressWarnings("ResourceType")
	protected FrameLayout.LayoutParams getLayoutParamsBySlot(PhotoSlot slot) {
    	float newWidth = slot.width2 * this.viewWidth;
    	int newWidth_int = CommonUtils.mathRound2Int(newWidth);
    	float newX = slot.x2 * this.viewWidth;
    	int newX_int = CommonUtils.mathRound2Int(newX);
    	if ((newWidth - newWidth_int + (newX - newX_int)) >= 0.5f) newWidth_int++;
    	
    	float newHeight = slot.height2 * this.viewHeight;
    	int newHeight_int = CommonUtils.mathRound2Int(newHeight);
    	float newY = slot.y2 * this.viewHeight;
        int newY_int = CommonUtils.mathRound2Int(newY);
        if ((newHeight - newHeight_int + (newY - newY_int)) >= 0.5f) newHeight_int++;
        
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth_int, newHeight_int);
		lp.leftMargin = newX_int;
		lp.topMargin = newY_int;
		return lp;
    }

    /**
     * Maps an event from the photos parent into the PCUPhotoView that holds currentImageView;
     * onEasyTouch calls it only after checking that currentImageView is non-null.
     */
    MotionEvent transformEvent(MotionEvent event){
        return ViewHelper.transformEventForChildren(event, this.photosParent, this.getPageView(currentImageView));
    }
	/* Change Layout Mode END */

	/* 设置外框拖动后的监听 */
	public void setOnPhotosDragListener(PhotosDragListener listener) {
		// Holds a single listener; a new call replaces the previous one.
		this.dragListener = listener;
	}

	/**
	 * Empty here; subclasses can override it, since the warning paths in onEasyTouch and
	 * leaveEditStatus call it.
	 */
	protected void refreshWarningBtn() {}
	
	/**
	 * needWarnBtn starts false and nothing here sets it, so isNeedShowWarnBtn returns false.
	 */
	public static class PageSettings {
		
        private boolean needWarnBtn = false;
        private boolean secondaryOption = false;
        private boolean tertiaryOption = false;
		
		public boolean isNeedShowWarnBtn() {
            return this.needWarnBtn;
        }
	}
}
