/*
 * Variant of the bookmark collections dialog for picking a collection from a list the caller
 * supplies instead of one loaded from the server. It reuses the parent's views and its flows for
 * creating, editing and deleting labels. It hides the bookmark delete and done buttons. When a
 * label is clicked, it dismisses itself and reports that label to an OnSelectedListener.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.CollectionsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionsDialog extends BookmarkCollectionsDialog {

    private final List<Label> mLabels;
    private OnSelectedListener mListener;

    public interface OnSelectedListener {
        void onSelected(Label label);
    }

    public CollectionsDialog(Context context, Service service, List<Label> labels) {
        // No bookmark id is passed, since this dialog works only with collections.
        super(context, service, null);
        mLabels = labels;
    }

    @Override
    protected void initView() {
        super.initView();
        mDeleteButton.setVisibility(View.GONE);
        mDoneButton.setVisibility(View.INVISIBLE);
        mTitle.setText(R.string.collections);
    }

    @Override
    protected void closeDialog() {
        dismiss();
    }

    @Override
    protected void loadLabels() {
        // Sorting a copy leaves the caller's list order unchanged. Labels go by ascending type,
        // then public before private, then by name. With equal types, for example, a public "Zeta"
        // comes before a private "Alpha".
        final List<Label> labels = new ArrayList<>(mLabels);
        Collections.sort(labels, new Comparator<Label>() {
            @Override
            public int compare(Label lhs, Label rhs) {
                if (lhs.getType() == rhs.getType()) {
                    if (lhs.isPublic() == rhs.isPublic()) {
                        return lhs.getName().compareTo(rhs.getName());
                    } else {
                        return (lhs.isPublic() ? -1 : 1);
                    }
                } else {
                    return (lhs.getType() < rhs.getType() ? -1 : 1);
                }
            }
        });

        mBookmarks.setVisibility(View.VISIBLE);
        mBookmarks.setAdapter(new CollectionsAdapter(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message passes through the parent's handler first, so edit and delete
                // still work. A label click also closes the dialog and reports the label.
                mHandler.handleMessage(msg);
                if (msg.what == MSG_LABEL_CLICKED) {
                    dismiss();
                    mListener.onSelected((Label) msg.obj);
                }
                super.handleMessage(msg);
            }
        }, labels));
    }

    @Override
    protected void changeView(int visibilityLabelList, int visibilityCreateLabel,
                              int visibilityDoneButton, int resIdTitleText) {
        super.changeView(visibilityLabelList, visibilityCreateLabel, visibilityDoneButton,
                resIdTitleText);
        // Keeps the done button hidden after every view switch, whatever visibility the parent
        // passes.
        mDoneButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void openLabelListView() {
        hideKeyboard();
        changeView(View.VISIBLE, View.GONE, View.VISIBLE, R.string.collections);
    }

    public BookmarkCollectionsDialog setOnSelected(OnSelectedListener listener) {
        mListener = listener;
        return this;
    }
}
