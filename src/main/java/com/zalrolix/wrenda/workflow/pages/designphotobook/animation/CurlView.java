package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Page turning view of the photo book. The provider supplies the sheets of the spreads around the
 * current one (front and back of each, see CurlPage). Sheets with an index below currentIndex lie
 * on the left, the others on the right: the left page shows the back of sheet currentIndex - 1 and
 * the right page the front of sheet currentIndex.
 * <p>
 * Dragging the right page turns sheet currentIndex forward, dragging the left page turns sheet
 * currentIndex - 1 back. On release the sheet finishes the turn when it passed the spine, else it
 * falls back. The listener hears when a turn starts (direction 2 forward, 1 back), when its
 * animation starts, the step of the book index, and the book index once the turn is over.
 */
public class CurlView extends GLSurfaceView implements PageCurlRenderer.RendererListener {

    public interface CurlPageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface CurlSizeListener {
        void onSizeChanged(int width, int height);
    }

    private static final int CURL_NONE = 0;
    private static final int CURL_LEFT = 1;
    private static final int CURL_RIGHT = 2;
    private static final long ANIMATION_DURATION = 300;

    private final PageCurlRenderer renderer;
    private final CurlMesh leftPage = new CurlMesh();
    private final CurlMesh rightPage = new CurlMesh();
    private final CurlMesh curlPage = new CurlMesh();

    private CurlPageProvider pageProvider;
    private CurlPageListener curlPageListener;
    private CurlSizeListener sizeListener;
    private DisplayMetrics displayMetrics;

    private int currentIndex = 0;
    private int indexOfBook = 0;
    private int countOfBook = 0;
    private int pageBitmapWidth = -1;
    private int pageBitmapHeight = -1;
    private boolean enableTouch = true;
    private boolean drawNeighbourPage = true;

    private int curlState = CURL_NONE;
    private float foldX;
    private boolean animating = false;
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
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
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
        renderer.setMargins(left, top, right, bottom);
        requestRender();
    }

    public void setViewMode(int mode) {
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
        currentIndex = Math.max(0, Math.min(index, count));
    }

    public void Render() {
        requestRender();
    }

    /**
     * Turns the sheet left of the spine back to the right, as a drag back would.
     */
    public void prevPage() {
        if (currentIndex <= 0 || animating) {
            return;
        }
        startCurl(CURL_LEFT);
        RectF right = renderer.getPageRect(2);
        startAnimation(right.left - right.width(), true);
    }

    /**
     * Asks the provider again for the sheets around currentIndex and redraws.
     */
    public synchronized void updatePages() {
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
        if (curlState == CURL_RIGHT) {
            loadSheet(curlPage, rightIndex, false);
            rightIndex++;
        } else if (curlState == CURL_LEFT) {
            loadSheet(curlPage, leftIndex, true);
            leftIndex--;
        }
        boolean neighbourLeft = curlState != CURL_LEFT || drawNeighbourPage;
        boolean neighbourRight = curlState != CURL_RIGHT || drawNeighbourPage;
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
        mesh.getPage().reset();
        pageProvider.updatePage(mesh.getPage(), pageBitmapWidth, pageBitmapHeight, index);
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableTouch || pageProvider == null || animating) {
            return false;
        }
        PointF point = new PointF(event.getX(), event.getY());
        renderer.translate(point);
        RectF right = renderer.getPageRect(2);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (point.x >= right.left && currentIndex < pageProvider.getPageCount()) {
                    startCurl(CURL_RIGHT);
                } else if (point.x < right.left && currentIndex > 0) {
                    startCurl(CURL_LEFT);
                } else {
                    return false;
                }
                moveFold(point.x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (curlState != CURL_NONE) {
                    moveFold(point.x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (curlState != CURL_NONE) {
                    // A turn completes when the fold has passed the spine.
                    boolean completes;
                    float target;
                    if (curlState == CURL_RIGHT) {
                        completes = foldX < right.left + right.width() / 2;
                        target = completes ? right.left : right.right;
                    } else {
                        completes = foldX > right.left - right.width() / 2;
                        target = completes ? right.left : right.left - right.width();
                    }
                    startAnimation(target, completes);
                }
                return true;
            default:
                return true;
        }
    }

    private void startCurl(int state) {
        curlState = state;
        if (curlPageListener != null) {
            curlPageListener.onCurlPageStartCurl(state, currentIndex);
        }
        updatePages();
        RectF right = renderer.getPageRect(2);
        moveFold(state == CURL_RIGHT ? right.right : right.left - right.width());
    }

    private void moveFold(float x) {
        RectF right = renderer.getPageRect(2);
        if (curlState == CURL_RIGHT) {
            foldX = Math.max(right.left, Math.min(right.right, (x + right.right) / 2));
        } else {
            float outer = right.left - right.width();
            foldX = Math.max(outer, Math.min(right.left, (x + outer) / 2));
        }
        curlPage.setCurl(foldX);
        requestRender();
    }

    private void startAnimation(float target, boolean completes) {
        animating = true;
        animationCompletes = completes;
        animationFrom = foldX;
        animationTo = target;
        animationStart = SystemClock.uptimeMillis();
        if (curlPageListener != null) {
            curlPageListener.onCurlPageStartCurlAnimation(currentIndex);
        }
        requestRender();
    }

    @Override
    public void onDrawFrame() {
        if (!animating) {
            return;
        }
        float t = Math.min(1f, (SystemClock.uptimeMillis() - animationStart) / (float) ANIMATION_DURATION);
        foldX = animationFrom + (animationTo - animationFrom) * t;
        curlPage.setCurl(foldX);
        if (t < 1f) {
            requestRender();
            return;
        }
        animating = false;
        post(new Runnable() {
            @Override
            public void run() {
                finishCurl();
            }
        });
    }

    private void finishCurl() {
        int state = curlState;
        curlState = CURL_NONE;
        drawNeighbourPage = true;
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
            curlPageListener.onCurlPageChanged(indexOfBook);
        }
    }

    @Override
    public void onSurfaceCreated() {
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
        pageBitmapHeight = height;
        post(new Runnable() {
            @Override
            public void run() {
                updatePages();
            }
        });
    }
}
