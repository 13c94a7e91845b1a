package sat.terrafin.chartview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import sat.terrafin.chartview.scrollerproxy.PreGingerScroller;
import sat.terrafin.chartview.scrollerproxy.ScrollerProxy;

/**
 * Gives the chart's ImageView its gestures: pinch zoom, one- or two-finger drag, fling, and the
 * zoom steps of the zoom buttons. It keeps two matrices: the base matrix fits the drawable into
 * the view (centred, whole image visible) and the user matrix holds the zoom and pan on top of it.
 * The display matrix (base then user) is set as the ImageView's image matrix and is what
 * PhotoView draws its nodes with.
 *
 * <p>Touches reach the owner through {@link OnChartTouchListener} in drawable coordinates (pixels
 * of the drawable's intrinsic size). While the owner tracks the finger (the live cursor), one
 * finger reports its position instead of panning, and two fingers pan and zoom.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /** Scale 1 is the fitted chart. */
    public static final float MIN_SCALE = 1.0f;
    public static final float MAX_SCALE = 4.0f;
    /** One press of zoom in multiplies the scale by this, one press of zoom out divides by it. */
    public static final float ZOOM_STEP = 1.5f;

    /** What the owner of the view is told about touches. */
    public interface OnChartTouchListener {
        /** Asked at each first finger down: true makes one finger report its position (no pan). */
        boolean isTrackingFinger();

        /** One finger went down or moved while tracking; drawable coordinates. */
        void onFingerTrack(float drawableX, float drawableY);

        /**
         * The one finger was lifted: always while tracking, otherwise only for a tap (a touch that
         * did not move beyond the touch slop). A gesture that used two fingers reports nothing.
         */
        void onFingerRelease(float drawableX, float drawableY, boolean wasTap);
    }

    private final ImageView imageView;
    private final ScaleGestureDetector scaleGestureDetector;
    private final float touchSlop;
    private final float minimumFlingVelocity;
    private final float maximumFlingVelocity;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private OnChartTouchListener onChartTouchListener;
    private FlingRunnable currentFlingRunnable;
    private VelocityTracker velocityTracker;

    private int fittedWidth = -1;
    private int fittedHeight = -1;
    private Drawable fittedDrawable;

    private float downX, downY;
    private float lastFocusX, lastFocusY;
    private boolean isDragging;
    private boolean isMultiTouch;
    private boolean isTracking;
    private boolean isGestureActive;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        Context context = imageView.getContext();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                scaleBy(factor, detector.getFocusX() - PhotoViewAttacher.this.imageView.getPaddingLeft(),
                        detector.getFocusY() - PhotoViewAttacher.this.imageView.getPaddingTop());
                return true;
            }
        });
        // No double-tap-and-drag zoom: one finger only pans, taps or moves the cursor.
        scaleGestureDetector.setQuickScaleEnabled(false);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);

        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).setPhotoViewAttacher(this);
            onChartTouchListener = (PhotoView) imageView;
        }
        update();
    }

    // ---------------------------------------------------------------- scale

    /** The zoom over the fitted chart: 1 when fitted, up to {@link #MAX_SCALE}. */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    /** Sets the zoom (clamped to the bounds) about the centre of the view. */
    public void setScale(float scale) {
        setScale(scale, contentWidth() / 2f, contentHeight() / 2f);
    }

    /** Sets the zoom (clamped to the bounds) about a point of the view's content area. */
    public void setScale(float scale, float focusX, float focusY) {
        float target = clamp(scale);
        float current = getScale();
        if (current <= 0f) {
            return;
        }
        cancelFling();
        suppMatrix.postScale(target / current, target / current, focusX, focusY);
        checkAndDisplayMatrix();
    }

    /** One zoom step in, about the centre of the view, never beyond {@link #MAX_SCALE}. */
    public void zoomIn() {
        setScale(getScale() * ZOOM_STEP);
    }

    /** One zoom step out, about the centre of the view, never below {@link #MIN_SCALE}. */
    public void zoomOut() {
        setScale(getScale() / ZOOM_STEP);
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float current = getScale();
        float target = clamp(current * factor);
        if (current <= 0f || target == current) {
            return;
        }
        suppMatrix.postScale(target / current, target / current, focusX, focusY);
        checkAndDisplayMatrix();
    }

    private static float clamp(float scale) {
        if (Float.isNaN(scale)) {
            return MIN_SCALE;
        }
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    // ---------------------------------------------------------------- matrices and mapping

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /** Where the drawable lies in the view's content area, or null with no drawable. */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    /** View coordinates (as in a MotionEvent) to drawable coordinates. */
    public float[] viewToDrawable(float viewX, float viewY) {
        Matrix inverse = new Matrix();
        if (!getDrawMatrix().invert(inverse)) {
            return null;
        }
        float[] point = {viewX - imageView.getPaddingLeft(), viewY - imageView.getPaddingTop()};
        inverse.mapPoints(point);
        return point;
    }

    /** Drawable coordinates to view coordinates (as in a MotionEvent). */
    public float[] drawableToView(float drawableX, float drawableY) {
        float[] point = {drawableX, drawableY};
        getDrawMatrix().mapPoints(point);
        point[0] += imageView.getPaddingLeft();
        point[1] += imageView.getPaddingTop();
        return point;
    }

    private int contentWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int contentHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    /**
     * Fits the drawable into the view again and resets the zoom to 1. Called on a new drawable;
     * a change of the view's size refits the chart but keeps the zoom (see onLayoutChange).
     */
    public void update() {
        update(false);
    }

    private void update(boolean keepZoom) {
        cancelFling();
        Drawable drawable = imageView.getDrawable();
        int width = contentWidth();
        int height = contentHeight();
        baseMatrix.reset();
        if (!keepZoom) {
            suppMatrix.reset();
        }
        fittedDrawable = drawable;
        if (drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            fittedWidth = -1;
            fittedHeight = -1;
            imageView.setImageMatrix(getDrawMatrix());
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF destination = new RectF(0, 0, width, height);
        baseMatrix.setRectToRect(source, destination, Matrix.ScaleToFit.CENTER);
        fittedWidth = width;
        fittedHeight = height;
        checkAndDisplayMatrix();
        if (imageView instanceof PhotoView) {
            ((PhotoView) imageView).onChartFitted();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (imageView.getDrawable() != fittedDrawable) {
            update(false);
        } else if (contentWidth() != fittedWidth || contentHeight() != fittedHeight) {
            update(fittedWidth > 0);
        }
    }

    /** Keeps the image on screen (centred where it is smaller than the view) and shows it. */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = 0, dy = 0;
            int width = contentWidth();
            int height = contentHeight();
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(getDrawMatrix());
        imageView.invalidate();
    }

    private void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
    }

    // ---------------------------------------------------------------- touches

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView.getDrawable() == null || fittedWidth <= 0) {
            return false;
        }
        scaleGestureDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                cancelFling();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                downX = ev.getX();
                downY = ev.getY();
                lastFocusX = downX;
                lastFocusY = downY;
                isDragging = false;
                isMultiTouch = false;
                isGestureActive = true;
                isTracking = onChartTouchListener != null && onChartTouchListener.isTrackingFinger();
                if (isTracking) {
                    reportTrack(ev.getX(), ev.getY());
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                isMultiTouch = true;
                isDragging = true;
                float[] focus = focusOf(ev, -1);
                lastFocusX = focus[0];
                lastFocusY = focus[1];
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!isGestureActive) {
                    break;
                }
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                float[] focus = focusOf(ev, -1);
                if (isMultiTouch) {
                    panBy(focus[0] - lastFocusX, focus[1] - lastFocusY);
                } else {
                    if (!isDragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                        isDragging = true;
                    }
                    if (isTracking) {
                        reportTrack(ev.getX(), ev.getY());
                    } else if (isDragging) {
                        panBy(focus[0] - lastFocusX, focus[1] - lastFocusY);
                    }
                }
                lastFocusX = focus[0];
                lastFocusY = focus[1];
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                float[] focus = focusOf(ev, ev.getActionIndex());
                lastFocusX = focus[0];
                lastFocusY = focus[1];
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (!isGestureActive) {
                    break;
                }
                isGestureActive = false;
                if (!isMultiTouch) {
                    if (isTracking || !isDragging) {
                        if (onChartTouchListener != null) {
                            float[] point = viewToDrawable(ev.getX(), ev.getY());
                            if (point != null) {
                                onChartTouchListener.onFingerRelease(point[0], point[1], !isDragging);
                            }
                        }
                    } else if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                        velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                        float vx = velocityTracker.getXVelocity();
                        float vy = velocityTracker.getYVelocity();
                        if (Math.max(Math.abs(vx), Math.abs(vy)) >= minimumFlingVelocity) {
                            startFling(vx, vy);
                        }
                    }
                }
                recycleVelocityTracker();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                isGestureActive = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void reportTrack(float viewX, float viewY) {
        if (onChartTouchListener == null) {
            return;
        }
        float[] point = viewToDrawable(viewX, viewY);
        if (point != null) {
            onChartTouchListener.onFingerTrack(point[0], point[1]);
        }
    }

    /** The mean position of the pointers, leaving out the pointer at skipIndex (or none for -1). */
    private static float[] focusOf(MotionEvent ev, int skipIndex) {
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skipIndex) {
                continue;
            }
            sumX += ev.getX(i);
            sumY += ev.getY(i);
            count++;
        }
        if (count == 0) {
            return new float[]{ev.getX(), ev.getY()};
        }
        return new float[]{sumX / count, sumY / count};
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // ---------------------------------------------------------------- fling

    private void startFling(float velocityX, float velocityY) {
        cancelFling();
        currentFlingRunnable = new FlingRunnable(imageView.getContext());
        if (currentFlingRunnable.fling(contentWidth(), contentHeight(), (int) -velocityX, (int) -velocityY)) {
            imageView.postOnAnimation(currentFlingRunnable);
        }
    }

    private void cancelFling() {
        if (currentFlingRunnable != null) {
            currentFlingRunnable.cancel();
            currentFlingRunnable = null;
        }
    }

    /** Steps a fling through the ScrollerProxy, one frame at a time. */
    private class FlingRunnable implements Runnable {
        private final ScrollerProxy scroller;
        private int currentX, currentY;

        FlingRunnable(Context context) {
            scroller = new PreGingerScroller(context);
        }

        /** Scroll positions are the distance of the view's left/top edge into the image. */
        boolean fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) {
                return false;
            }
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int minX, maxX, minY, maxY;
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }
            currentX = startX;
            currentY = startY;
            if (minX == maxX && minY == maxY) {
                return false;
            }
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            return true;
        }

        void cancel() {
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                panBy(currentX - newX, currentY - newY);
                currentX = newX;
                currentY = newY;
                imageView.postOnAnimation(this);
            }
        }
    }
}
