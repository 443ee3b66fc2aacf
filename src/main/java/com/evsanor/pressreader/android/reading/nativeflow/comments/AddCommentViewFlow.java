package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.R;

/**
 * Comment editor page that NativeSmartFlow pushes above an article's details: a toolbar and a
 * flipper with the add-comment page first and the add-opinion page second. The
 * RawCommentsThreadView that builds it binds those views, and back is handled by it too.
 */
@SuppressLint("ViewConstructor")
public class AddCommentViewFlow extends FrameLayout {

    private final RawCommentsThreadView mCommentsThreadView;

    public AddCommentViewFlow(Context context, RawCommentsThreadView commentsThreadView) {
        super(context);
        mCommentsThreadView = commentsThreadView;
        LayoutInflater.from(context).inflate(R.layout.article_comments_add_flow, this);
        // The page covers the article below it, so touches must not fall through.
        setClickable(true);
    }

    /**
     * True when back was used up here (a discard confirmation or a step back to the add-comment
     * page); false means the page itself should close.
     */
    public boolean handleBackClick() {
        return mCommentsThreadView.handleBackClick();
    }
}
