package com.syranex.androidwheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over an array: each item is shown as a centred text line holding
 * the item's toString().
 * @param <T> the item type
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	/** Default text size, sp */
	private static final int DEFAULT_TEXT_SIZE = 18;
	/** Item text colour */
	private static final int TEXT_COLOR = Color.rgb(0x10, 0x10, 0x10);
	/** Vertical padding of an item, dp */
	private static final int ITEM_PADDING_DP = 6;

	private final Context context;
	private final T[] items;
	private int textSize = DEFAULT_TEXT_SIZE;
	private final DataSetObservable observable = new DataSetObservable();

	/**
	 * Constructor
	 * @param context the current context
	 * @param items the items
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Sets the items' text size
	 * @param textSize the text size, sp
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		observable.notifyChanged();
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		return textView(cachedView, item == null ? "" : item.toString());
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		return textView(cachedView, "");
	}

	private TextView textView(View cachedView, CharSequence text) {
		TextView view;
		if (cachedView instanceof TextView) {
			view = (TextView) cachedView;
		} else {
			view = new TextView(context);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			// one line, cut at the end (a single-line, horizontally scrolling TextView draws
			// no centred text under Robolectric)
			view.setMaxLines(1);
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.setTextColor(TEXT_COLOR);
			int padding = (int) (ITEM_PADDING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
			view.setPadding(padding, padding, padding, padding);
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setText(text);
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
