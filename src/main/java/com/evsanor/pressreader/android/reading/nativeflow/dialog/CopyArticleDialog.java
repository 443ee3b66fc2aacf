/*
 * Dialog that shows one article in a CopyArticleView, sized to at least 90 percent of the screen
 * width. It closes when that view reports a dismiss.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.evsanor.pressreader.android.core.layout.Article;

public class CopyArticleDialog extends BaseSmartFlowDialog {

    private Article mArticle;

    public CopyArticleDialog(Context context, Article article) {
        super(context);
        mArticle = article;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view is built in code and given a callback that closes this dialog when the view
        // asks to be dismissed.
        final CopyArticleView v = new CopyArticleView(getContext(), new CopyArticleView.DismissListener() {
            @Override
            public void onDismiss() {
                dismiss();
            }
        });
        v.showArticle(mArticle);
        setRootViewSize(v);
        setContentView(v);
    }

}
