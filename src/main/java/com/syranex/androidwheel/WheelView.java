package com.syranex.androidwheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.syranex.androidwheel.adapters.WheelViewAdapter;

/**
 * Vertical wheel picker.
 * <p>The adapter's item views are drawn stacked vertically; the item under the centre
 * (value) band is the current item. A drag or a fling moves the items and, when released,
 * the wheel settles on the nearest item. Scrolling listeners are told when a scroll starts
 * and when it has settled.
 * <p>Animations step on the main looper.
 */
public class WheelView extends View {

	/** Visible items used to size a wheel whose height is not given exactly */
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/** Item height used while nothing can be measured */
	private static final int DEFAULT_ITEM_HEIGHT_DP = 36;
	/** Time between two animation steps, ms */
	private static final int FRAME_MS = 16;
	/** Time the wheel takes to settle on the nearest item after a plain release, ms */
	private static final int SETTLE_MS = 200;
	/** A fling coasts as far as its speed would carry it in this many seconds */
	private static final float FLING_COAST_S = 0.3f;

	private WheelViewAdapter viewAdapter;
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	/** Wheel position in items: the item at the centre band is round(position) */
	private float position;
	private int currentItem;
	private int itemHeight;

	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private Drawable background;
	private Drawable valueBand;

	/** Parent handed to the adapter; item views are drawn by this view, never attached */
	private LinearLayout itemsParent;
	/** Item views kept for reuse, one per drawn row */
	private final List<View> cachedViews = new ArrayList<View>();

	private boolean scrolling;

	// touch state
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	private float downY;
	private boolean dragging;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	// animation state
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean animating;
	private float animFrom;
	private float animTo;
	private long animStart;
	private long animDuration;
	private final Runnable animStep = new Runnable() {
		@Override
		public void run() {
			stepAnimation();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		background = context.getResources().getDrawable(R.drawable.wheel_background, context.getTheme());
		valueBand = context.getResources().getDrawable(R.drawable.wheel_value, context.getTheme());
	}

	/**
	 * Sets the adapter. The current item is kept (clamped to the new items count when
	 * there are items).
	 * @param viewAdapter the adapter, may be null
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		cachedViews.clear();
		onDataChanged();
	}

	/**
	 * Gets the current item: the one under the centre band
	 * @return the current item index
	 */
	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Adds a listener told when scrolling starts and when it finishes
	 * @param listener the listener
	 */
	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/**
	 * Scrolls the wheel to the item of the given index (an absolute index, clamped to the
	 * items), animated over the given time. onScrollingStarted is fired at once (unless a
	 * scroll is already going on) and onScrollingFinished when the wheel has arrived, that is
	 * when the main looper has advanced by time ms; getCurrentItem() then returns the item.
	 * Both are fired even when the wheel already sits on the item.
	 * @param item the item index to scroll to
	 * @param time the scroll duration, ms
	 */
	public void scroll(int item, int time) {
		dragging = false;
		startScrolling();
		animateTo(clampTarget(item), time);
	}

	// ---------------------------------------------------------------- state

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int clampTarget(int item) {
		int max = Math.max(getItemsCount() - 1, 0);
		return Math.max(0, Math.min(item, max));
	}

	private void onDataChanged() {
		int count = getItemsCount();
		if (count > 0 && !animating) {
			float max = count - 1;
			if (position > max) {
				position = max;
			} else if (position < 0) {
				position = 0;
			}
		}
		updateCurrentItem();
		itemHeight = 0;
		requestLayout();
		invalidate();
	}

	private void setPosition(float newPosition) {
		position = newPosition;
		updateCurrentItem();
		invalidate();
	}

	private void updateCurrentItem() {
		int count = getItemsCount();
		int item = Math.max(0, Math.round(position));
		if (count > 0) {
			item = Math.min(item, count - 1);
		}
		currentItem = item;
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	// ---------------------------------------------------------------- animation

	private void animateTo(float target, int time) {
		handler.removeCallbacks(animStep);
		animFrom = position;
		animTo = target;
		animStart = SystemClock.uptimeMillis();
		animDuration = Math.max(time, 0);
		animating = true;
		if (animDuration == 0) {
			stepAnimation();
			return;
		}
		// every frame, the last one at the end time, is queued now: the scroll ends once
		// the main looper has run its queued tasks up to that time
		for (long t = FRAME_MS; t < animDuration; t += FRAME_MS) {
			handler.postAtTime(animStep, animStart + t);
		}
		handler.postAtTime(animStep, animStart + animDuration);
	}

	private void stepAnimation() {
		if (!animating) {
			return;
		}
		long elapsed = SystemClock.uptimeMillis() - animStart;
		if (elapsed >= animDuration) {
			animating = false;
			setPosition(animTo);
			finishScrolling();
			return;
		}
		float t = (float) elapsed / animDuration;
		float eased = 1f - (1f - t) * (1f - t);
		setPosition(animFrom + (animTo - animFrom) * eased);
	}

	private void stopAnimation() {
		animating = false;
		handler.removeCallbacks(animStep);
	}

	private void settle(float velocityItemsPerS) {
		int count = getItemsCount();
		float target = position + velocityItemsPerS * FLING_COAST_S;
		int item = Math.round(target);
		item = Math.max(0, Math.min(item, Math.max(count - 1, 0)));
		float distance = Math.abs(item - position);
		int time = (int) Math.min(SETTLE_MS + distance * 40, 1200);
		animateTo(item, time);
	}

	// ---------------------------------------------------------------- touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return false;
		}
		int step = getItemHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			} else {
				velocityTracker.clear();
			}
			velocityTracker.addMovement(event);
			lastTouchY = downY = event.getY();
			dragging = false;
			if (animating) {
				// caught by the finger: it goes on as a drag
				stopAnimation();
				dragging = true;
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
			}
			float y = event.getY();
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				lastTouchY = y;
			}
			if (dragging) {
				startScrolling();
				float dy = y - lastTouchY;
				lastTouchY = y;
				float max = Math.max(getItemsCount() - 1, 0);
				float p = position - dy / step;
				setPosition(Math.max(0, Math.min(p, max)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
			}
			if (dragging || scrolling) {
				float velocity = 0;
				if (velocityTracker != null) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					float vy = velocityTracker.getYVelocity();
					if (Math.abs(vy) >= minFlingVelocity) {
						velocity = -vy / step;
					}
				}
				startScrolling();
				settle(velocity);
			} else {
				performClick();
			}
			dragging = false;
			recycleTracker();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging || scrolling) {
				startScrolling();
				settle(0);
			}
			dragging = false;
			recycleTracker();
			return true;
		default:
			return true;
		}
	}

	private void recycleTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	// ---------------------------------------------------------------- measure and draw

	private int itemWidthSpec() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0) {
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		return MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
	}

	private int getItemHeight() {
		if (itemHeight > 0) {
			return itemHeight;
		}
		View view = null;
		if (viewAdapter != null) {
			view = getItemsCount() > 0 ? viewAdapter.getItem(0, null, itemsParent)
					: viewAdapter.getEmptyItem(null, itemsParent);
		}
		if (view != null) {
			view.measure(itemWidthSpec(), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = view.getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			itemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		}
		return itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		itemHeight = 0;
		int step = getItemHeight();
		int width = 0;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && viewAdapter != null) {
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			View cached = null;
			for (int i = 0; i < getItemsCount(); i++) {
				View view = viewAdapter.getItem(i, cached, itemsParent);
				if (view != null) {
					view.measure(unspecified, unspecified);
					width = Math.max(width, view.getMeasuredWidth());
					cached = view;
				}
			}
		}
		width += getPaddingLeft() + getPaddingRight();
		int height = step * DEFAULT_VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		itemHeight = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (background != null) {
			background.setBounds(0, 0, width, height);
			background.draw(canvas);
		}
		int step = getItemHeight();
		float centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;
		if (viewAdapter != null) {
			int count = getItemsCount();
			int half = (int) Math.ceil(centerY / step) + 1;
			int first = (int) Math.floor(position) - half;
			int last = (int) Math.ceil(position) + half;
			int widthSpec = itemWidthSpec();
			int left = getPaddingLeft();
			int slot = 0;
			canvas.save();
			canvas.clipRect(left, getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
			for (int i = first; i <= last; i++, slot++) {
				View cached = slot < cachedViews.size() ? cachedViews.get(slot) : null;
				View view = (i >= 0 && i < count) ? viewAdapter.getItem(i, cached, itemsParent)
						: viewAdapter.getEmptyItem(cached, itemsParent);
				if (slot < cachedViews.size()) {
					cachedViews.set(slot, view);
				} else {
					cachedViews.add(view);
				}
				if (view == null) {
					continue;
				}
				view.measure(widthSpec, MeasureSpec.makeMeasureSpec(step, MeasureSpec.EXACTLY));
				view.layout(0, 0, view.getMeasuredWidth(), step);
				float top = centerY + (i - position) * step - step / 2f;
				canvas.save();
				canvas.translate(left, top);
				view.draw(canvas);
				canvas.restore();
			}
			canvas.restore();
		}
		if (valueBand != null) {
			valueBand.setBounds(0, (int) (centerY - step / 2f), width, (int) (centerY + step / 2f));
			valueBand.draw(canvas);
		}
	}
}
