package com.syranex.androidwheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
    /**
     * Register an observer to get notified about data changes
     * @param observer data observer
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister observer
     * @param observer data observer
     */
    public void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Returns view for specified item.
     * @param index the item index
     * @param cachedView the previous view
     * @param parent the parent containing the view
     * @return item view or null
     */
    public View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * Returns basic empty item view of the specified size.
     * @param cachedView the previous view
     * @param parent the parent containing the view
     * @return empty item view or null
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * Returns items count
     * @return the items count
     */
    public int getItemsCount();
}
