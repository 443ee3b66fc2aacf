package com.evsanor.pressreader.android.search;

/**
 * Result of one SearchFilter query: the query text and the data found for it.
 */
public class SearchFilterDataBase<T> {
    public String searchText;
    public T data;
}
