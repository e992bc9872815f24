/*
 * Turns the photo book's sheets by touch. Gestures run on the UI thread: the fold is kept in view
 * pixels, mapped to world x through the renderer and handed to curlPage, while leftPage and
 * rightPage show the sheets that lie still. updatePages picks which sheet goes into which mesh
 * from currentIndex and curlState, so curlState must be set before it runs. A turn ends through
 * animationStep and finishCurl, which move currentIndex and tell the listener. Nothing is loaded
 * until the renderer reports a page bitmap size.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Page turning view of the photo book. The provider supplies the sheets of the spreads around the
 * current one (front and back of each, see CurlPage). Sheets with an index below currentIndex lie
 * on the left, the others on the right: the left page shows the back of sheet currentIndex - 1 and
 * the right page the front of sheet currentIndex.
 * <p>
 * Dragging the right page turns sheet currentIndex forward, dragging the left page turns sheet
 * currentIndex - 1 back; upright, where only one page is in view, a drag to the left turns forward and
 * one to the right back. On release the sheet finishes the turn when it was flung toward the spine
 * or dragged a third of a page toward it, else it falls back. The listener hears when a turn starts
 * (direction 2 forward, 1 back), when its animation starts, the step of the book index, and the
 * book index once the turn is over. A touch that stays within the touch slop is a tap: the listener
 * hears the book index as after a turn that fell back (its pages come back over this view), and the
 * tap goes on to the view that then lies under it. Touches are read in view pixels from the margins
 * and view mode; the fold moves on the UI thread and GL only draws it.
 */
public class CurlView extends GLSurfaceView implements PageCurlRenderer.RendererListener {

    public interface CurlPageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface CurlSizeListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * The curl state doubles as the direction passed to onCurlPageStartCurl: CURL_RIGHT turns
     * forward, CURL_LEFT back.
     */
    private static final int CURL_NONE = 0;
    private static final int CURL_LEFT = 1;
    private static final int CURL_RIGHT = 2;
    /**
     * Length of the release animation in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;

    private final PageCurlRenderer renderer;
    private final CurlMesh leftPage = new CurlMesh();
    private final CurlMesh rightPage = new CurlMesh();
    private final CurlMesh curlPage = new CurlMesh();

    private CurlPageProvider pageProvider;
    private CurlPageListener curlPageListener;
    private CurlSizeListener sizeListener;
    private DisplayMetrics displayMetrics;

    /**
     * Number of sheets lying on the left. It is kept between 0 and the provider's page count, and
     * equal to the count when every sheet is on the left.
     */
    private int currentIndex = 0;
    private int indexOfBook = 0;
    private int countOfBook = 0;
    /**
     * -1 until onPageSizeChanged; updatePages loads nothing while either value is not positive.
     */
    private int pageBitmapWidth = -1;
    private int pageBitmapHeight = -1;
    private boolean enableTouch = true;
    private boolean drawNeighbourPage = true;

    private final RectF margins = new RectF();
    private int viewMode = 1;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    /**
     * Set only inside handOverTap's try block.
     */
    private boolean handingOverTap = false;

    private int curlState = CURL_NONE;
    // fold position in view pixels
    private float foldX;
    private boolean animating = false;
    /**
     * Start time, the fold's start and end in view pixels, and whether currentIndex moves when the
     * animation ends.
     */
    private long animationStart;
    private float animationFrom;
    private float animationTo;
    private boolean animationCompletes;

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new PageCurlRenderer(this);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, which is why every change here asks for one.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setPageProvider(CurlPageProvider pageProvider) {
        this.pageProvider = pageProvider;
        updatePages();
    }

    public void setCurlPageListener(CurlPageListener listener) {
        this.curlPageListener = listener;
    }

    public void setSizeChangedObserver(CurlSizeListener listener) {
        this.sizeListener = listener;
    }

    public void setDisplayMetrix(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setClearColor(int color) {
        renderer.setBackgroundColor(color);
        requestRender();
    }

    public void setMargins(float left, float top, float right, float bottom) {
        margins.set(left, top, right, bottom);
        renderer.setMargins(left, top, right, bottom);
        requestRender();
    }

    public void setViewMode(int mode) {
        // Only 1 and 2 change the layout that touches are read with; the renderer gets the mode as
        // given.
        if (mode == 1 || mode == 2) {
            viewMode = mode;
        }
        renderer.setViewMode(mode);
        requestRender();
    }

    public void setPageTitles(String left, String right) {
        renderer.setPageTitles(left, right);
        requestRender();
    }

    public void setEnableTouch(boolean enableTouch) {
        this.enableTouch = enableTouch;
    }

    /**
     * False leaves the page under the turning sheet empty for the current turn.
     */
    public void setDrawNeighbourPageFlag(boolean draw) {
        this.drawNeighbourPage = draw;
    }

    public void setIndexOfBook(int index) {
        this.indexOfBook = index;
    }

    public void setCountOfBook(int count) {
        this.countOfBook = count;
    }

    public void setCurrentIndex(int index) {
        setCurrentIndexNotRender(index);
        updatePages();
    }

    public void setCurrentIndexNotRender(int index) {
        int count = pageProvider == null ? 0 : pageProvider.getPageCount();
        // With 5 sheets, 7 becomes 5 and -1 becomes 0; without a provider the index is always 0.
        currentIndex = Math.max(0, Math.min(index, count));
    }

    public void Render() {
        requestRender();
    }

    /**
     * Turns the sheet left of the spine back to the right, as a drag back would.
     */
    public void prevPage() {
        // No sheet lies on the left at index 0, and a running animation is not interrupted.
        if (currentIndex <= 0 || animating) {
            return;
        }
        startCurl(CURL_LEFT);
        // startCurl puts the fold at the outer left edge. Animating it to the spine with completes
        // true makes finishCurl step currentIndex down.
        startAnimation(rightPageOnView().left, true);
    }

    /**
     * Asks the provider again for the sheets around currentIndex and redraws.
     */
    public synchronized void updatePages() {
        // Until both the provider and the page size are known, only a redraw is asked for.
        if (pageProvider == null || pageBitmapWidth <= 0 || pageBitmapHeight <= 0) {
            requestRender();
            return;
        }
        int count = pageProvider.getPageCount();
        leftPage.resetCurl();
        rightPage.resetCurl();
        curlPage.resetCurl();
        leftPage.setFlipped(true);
        rightPage.setFlipped(false);
        int leftIndex = currentIndex - 1;
        int rightIndex = currentIndex;
        // The turning sheet leaves its side, so the neighbour shown under it is one sheet further
        // out. At currentIndex 3 turning forward, curlPage gets sheet 3, the left page sheet 2 and
        // the right page sheet 4.
        if (curlState == CURL_RIGHT) {
            loadSheet(curlPage, rightIndex, false);
            rightIndex++;
        } else if (curlState == CURL_LEFT) {
            loadSheet(curlPage, leftIndex, true);
            leftIndex--;
        }
        // Only the page under the turning sheet can be hidden; the page on the other side always
        // shows.
        boolean neighbourLeft = curlState != CURL_LEFT || drawNeighbourPage;
        boolean neighbourRight = curlState != CURL_RIGHT || drawNeighbourPage;
        // An index outside the book, such as -1 at currentIndex 0, removes the mesh instead of
        // loading it.
        if (leftIndex >= 0 && leftIndex < count && neighbourLeft) {
            loadSheet(leftPage, leftIndex, true);
            renderer.addCurlMesh(leftPage);
        } else {
            renderer.removeCurlMesh(leftPage);
        }
        if (rightIndex >= 0 && rightIndex < count && neighbourRight) {
            loadSheet(rightPage, rightIndex, false);
            renderer.addCurlMesh(rightPage);
        } else {
            renderer.removeCurlMesh(rightPage);
        }
        if (curlState != CURL_NONE) {
            // The turning sheet is drawn last, over both pages.
            renderer.addCurlMesh(curlPage);
        } else {
            renderer.removeCurlMesh(curlPage);
        }
        requestRender();
    }

    private void loadSheet(CurlMesh mesh, int index, boolean flipped) {
        // Reset first, so a provider that sets only some sides leaves the others white and without
        // a picture.
        mesh.getPage().reset();
        pageProvider.updatePage(mesh.getPage(), pageBitmapWidth, pageBitmapHeight, index);
        // Every mesh gets the right page rect, and a flipped mesh mirrors it at the spine itself.
        // While the renderer has no rect, the mesh keeps the one it had.
        RectF right = renderer.getPageRect(2);
        if (right != null) {
            mesh.setRect(right);
        }
        mesh.setFlipped(flipped);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onSizeChanged(w, h);
        }
    }

    /**
     * The right page in view pixels, laid out as the renderer lays it out from the margins and view
     * mode; its left edge is the spine.
     */
    private RectF rightPageOnView() {
        // A 1000 pixel wide view with zero margins gives 0 to 1000 in mode 1 and 500 to 1000 in
        // mode 2, so the spine is at 0 or at 500.
        RectF right = new RectF(margins.left, margins.top, getWidth() - margins.right, getHeight() - margins.bottom);
        if (viewMode == 2) {
            right.left = right.centerX();
        }
        return right;
    }

    private float toWorldX(float x) {
        PointF point = new PointF(x, 0);
        // Only x matters: the point is mapped by the renderer and its y is dropped.
        renderer.translate(point);
        return point.x;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go elsewhere while touch is disabled, without a provider,
        // or during an animation.
        if (!enableTouch || pageProvider == null || animating) {
            return false;
        }
        float x = event.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // One tracker serves each gesture and is recycled on up or cancel.
        velocityTracker.addMovement(event);
        RectF right = rightPageOnView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = event.getY();
                // A new gesture starts idle; no turn is chosen until the finger moves past the
                // slop.
                curlState = CURL_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (curlState == CURL_NONE) {
                    // Only horizontal movement counts here, so a vertical drag never starts a
                    // turn.
                    if (Math.abs(x - downX) <= touchSlop) {
                        return true;
                    }
                    // The page under the finger's first touch is the one that turns; upright, where
                    // one page lies off the view (a negative margin), the way the finger goes.
                    boolean back = margins.left < 0 || margins.right < 0 ? x > downX : downX < right.left;
                    // Without a sheet in that direction the gesture stays idle, and the next move
                    // tries again.
                    if (!back && currentIndex < pageProvider.getPageCount()) {
                        startCurl(CURL_RIGHT);
                    } else if (back && currentIndex > 0) {
                        startCurl(CURL_LEFT);
                    } else {
                        return true;
                    }
                }
                // Once a turn is chosen, every move, this first one included, moves the fold.
                moveFold(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second; negative means to the left.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (curlState == CURL_NONE) {
                    // A tap needs an up within the slop on both axes; a cancel is never a tap.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(x - downX) <= touchSlop
                            && Math.abs(event.getY() - downY) <= touchSlop) {
                        onTap(x, event.getY());
                    }
                    return true;
                }
                // A fling decides by its direction, else the way dragged toward the spine.
                float towardSpine = curlState == CURL_RIGHT ? downX - x : x - downX;
                boolean completes;
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    completes = false;
                } else if (Math.abs(velocity) >= minFlingVelocity) {
                    // A forward turn completes on a leftward fling and a back turn on a rightward
                    // one, however short the drag was.
                    completes = curlState == CURL_RIGHT ? velocity < 0 : velocity > 0;
                } else {
                    // A page 600 pixels wide completes when dragged more than 200 pixels toward
                    // the spine.
                    completes = towardSpine > right.width() / 3;
                }
                float target;
                if (curlState == CURL_RIGHT) {
                    // With the fold at the spine the sheet lies wholly on the other side; with it
                    // at the outer edge the sheet lies flat where it started.
                    target = completes ? right.left : right.right;
                } else {
                    target = completes ? right.left : right.left - right.width();
                }
                startAnimation(target, completes);
                return true;
            default:
                return true;
        }
    }

    /**
     * The listener brings its pages back over this view as after a turn that fell back; the tap is
     * then handed to the view lying at that point. A tap that comes back here is dropped.
     */
    private void onTap(final float x, final float y) {
        if (handingOverTap) {
            return;
        }
        // Reports a click for accessibility before the listener is told.
        performClick();
        if (curlPageListener != null) {
            curlPageListener.onCurlPageChanged(indexOfBook);
        }
        // After the next layout pass, so that the pages shown again are laid out.
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Adding the view's left and top turns view coordinates into the parent's.
                        handOverTap(x + getLeft(), y + getTop());
                    }
                });
            }
        });
    }

    private void handOverTap(float x, float y) {
        // Without a View parent there is nothing to hand the tap to.
        if (!(getParent() instanceof View)) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and have no meta state, so they read as an instant tap.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        handingOverTap = true;
        try {
            ((View) getParent()).dispatchTouchEvent(down);
            ((View) getParent()).dispatchTouchEvent(up);
        } finally {
            // The finally block clears the flag and recycles both events even when dispatch
            // throws.
            handingOverTap = false;
            down.recycle();
            up.recycle();
        }
    }

    private void startCurl(int state) {
        curlState = state;
        if (curlPageListener != null) {
            // The listener hears about the turn before the pages are reloaded for it.
            curlPageListener.onCurlPageStartCurl(state, currentIndex);
        }
        // Loads the turning sheet into curlPage and the next sheet beneath it.
        updatePages();
        RectF right = rightPageOnView();
        // The fold starts at the outer edge of the turning side, so nothing is turned yet.
        moveFold(state == CURL_RIGHT ? right.right : right.left - right.width());
    }

    private void moveFold(float x) {
        RectF right = rightPageOnView();
        if (curlState == CURL_RIGHT) {
            // The fold sits halfway between the finger and the outer edge, which puts the folded
            // outer edge right under the finger. With the page at 500 to 1000 and the finger at
            // 700, the fold is at 850, clamped to the page.
            foldX = Math.max(right.left, Math.min(right.right, (x + right.right) / 2));
        } else {
            float outer = right.left - right.width();
            // The same rule applies to a back turn, with the outer left edge at the spine minus
            // the page width.
            foldX = Math.max(outer, Math.min(right.left, (x + outer) / 2));
        }
        curlPage.setCurl(toWorldX(foldX));
        requestRender();
    }

    private void startAnimation(float target, boolean completes) {
        animating = true;
        animationCompletes = completes;
        // Starts from wherever the drag left the fold.
        animationFrom = foldX;
        animationTo = target;
        animationStart = SystemClock.uptimeMillis();
        if (curlPageListener != null) {
            curlPageListener.onCurlPageStartCurlAnimation(currentIndex);
        }
        postOnAnimation(animationStep);
    }

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            // Linear in time: 150 ms into the 300 ms run gives t 0.5 and the fold halfway; t stops
            // at 1.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) ANIMATION_DURATION);
            foldX = animationFrom + (animationTo - animationFrom) * t;
            curlPage.setCurl(toWorldX(foldX));
            requestRender();
            if (t < 1f) {
                postOnAnimation(this);
                return;
            }
            // From here on, touches and prevPage are accepted again.
            animating = false;
            finishCurl();
        }
    };

    @Override
    public void onDrawFrame() {
        // The fold is moved on the UI thread (animationStep); a frame only draws it.
    }

    private void finishCurl() {
        // curlState is cleared before updatePages so that all sheets go back to the still meshes
        // and curlPage is removed.
        int state = curlState;
        curlState = CURL_NONE;
        // Hiding the neighbour page lasts for one turn only.
        drawNeighbourPage = true;
        // A turn that fell back leaves currentIndex as it was.
        if (animationCompletes) {
            if (state == CURL_RIGHT) {
                currentIndex++;
                if (curlPageListener != null) {
                    curlPageListener.onCurlPageIndexPlus();
                }
            } else if (state == CURL_LEFT) {
                currentIndex--;
                if (curlPageListener != null) {
                    curlPageListener.onCurlPageIndexMinus();
                }
            }
        }
        updatePages();
        if (curlPageListener != null) {
            // Reports the book index last given through setIndexOfBook, after the step callbacks.
            curlPageListener.onCurlPageChanged(indexOfBook);
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Posted to the UI thread, where touches also change curlState and the meshes.
        post(new Runnable() {
            @Override
            public void run() {
                updatePages();
            }
        });
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        pageBitmapWidth = width;
        // The size is stored before posting, so the posted updatePages finds it set.
        pageBitmapHeight = height;
        post(new Runnable() {
            @Override
            public void run() {
                updatePages();
            }
        });
    }
}
