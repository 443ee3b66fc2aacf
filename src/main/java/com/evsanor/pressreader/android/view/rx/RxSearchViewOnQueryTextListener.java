package com.evsanor.pressreader.android.view.rx;

import com.evsanor.pressreader.android.search.SearchView;

/**
 * Query text listener that hands each change and submit on to a listener set later, e.g. by an
 * Observable that turns the changes into a stream. Either listener may be null.
 */
public class RxSearchViewOnQueryTextListener extends SearchView.OnQueryTextListener {

    public interface OnQueryTextChangeListener {
        void onQueryTextChange(String newText);
    }

    public interface OnQueryTextSubmitListener {
        void onQueryTextSubmit(String query);
    }

    private OnQueryTextChangeListener mOnQueryTextChangeListener;
    private OnQueryTextSubmitListener mOnQueryTextSubmitListener;

    public void setOnQueryTextChangedListener(OnQueryTextChangeListener listener) {
        mOnQueryTextChangeListener = listener;
    }

    public void setOnQueryTextSubmitListener(OnQueryTextSubmitListener listener) {
        mOnQueryTextSubmitListener = listener;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mOnQueryTextSubmitListener != null) {
            mOnQueryTextSubmitListener.onQueryTextSubmit(query);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mOnQueryTextChangeListener != null) {
            mOnQueryTextChangeListener.onQueryTextChange(newText);
            return true;
        }
        return false;
    }
}
