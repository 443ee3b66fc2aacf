/*
 * Bridges Android's Filter to an RxJava Observable: subclasses supply doFilter to produce results
 * and displayData to show them, while both standard Filter callbacks throw.
 */
package com.evsanor.pressreader.android.search;

import android.widget.Filter;

import rx.Observable;

public abstract class SearchFilter<T extends SearchFilterDataBase> extends Filter {

    public abstract void displayData(T data);

    public abstract Observable<T> doFilter(String constraint);

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        throw new RuntimeException("Not implemented");
    }
}
