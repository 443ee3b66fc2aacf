package com.evsanor.pressreader.android.search;

/**
 * One earlier search query from the search history.
 */
public class SearchHistory {

    public final String value;

    public SearchHistory(String value) {
        this.value = value;
    }
}
