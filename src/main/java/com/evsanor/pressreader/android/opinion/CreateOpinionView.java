package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddOpinionView;
import com.evsanor.pressreader.android.reading.nativeflow.comments.BaseCommentsThreadView;

/**
 * Full-size editor that creates a new opinion. It is added on top of a parent view, writes the
 * opinion through the AddOpinionView page (OpinionService.createOpinion) and, once the opinion
 * exists, removes itself and sends the owner's handler MSG_OPINION_ADDED carrying the Opinion. A
 * suggested opinion picked from the list is handed back the same way.
 */
public class CreateOpinionView extends FrameLayout {

    private final AddOpinionView mAddOpinionView;
    private final TextView mPost;
    private final View mProgress;
    private ViewGroup mParentView;
    private Handler mOwnerHandler;

    /**
     * Receives the editor page's messages: post enabled or disabled, progress, and the opinion
     * that was created or picked.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BaseCommentsThreadView.MSG_COMMENT_POST_ENABLED:
                    mPost.setEnabled(mProgress.getVisibility() != View.VISIBLE);
                    break;

                case BaseCommentsThreadView.MSG_COMMENT_POST_DISABLED:
                    mPost.setEnabled(false);
                    break;

                case BaseCommentsThreadView.MSG_SHOW_PROGRESS:
                    mProgress.setVisibility(View.VISIBLE);
                    mPost.setEnabled(false);
                    break;

                case BaseCommentsThreadView.MSG_HIDE_PROGRESS:
                    mProgress.setVisibility(View.GONE);
                    mPost.setEnabled(mAddOpinionView.isPostEnabled());
                    break;

                case BaseCommentsThreadView.MSG_OPINION_ADDED:
                    if (msg.obj instanceof Opinion) {
                        close();
                        if (mOwnerHandler != null) {
                            mOwnerHandler.sendMessage(mOwnerHandler.obtainMessage(BaseCommentsThreadView.MSG_OPINION_ADDED, msg.obj));
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public CreateOpinionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.opinion_create_view, this);
        mAddOpinionView = (AddOpinionView) findViewById(R.id.add_opinion_view);
        mPost = (TextView) findViewById(R.id.opinion_create_post);
        mProgress = findViewById(R.id.opinion_create_progress);

        // The editor covers its whole parent, and taps must not reach the views underneath it.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        mPost.setEnabled(false);
        mPost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAddOpinionView.isPostEnabled()) {
                    // An opinion written here belongs to no article.
                    mAddOpinionView.createOpinion("");
                }
            }
        });

        findViewById(R.id.opinion_create_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Must be called before the view is shown. parentView is the view this editor is added to,
     * and handler gets MSG_OPINION_ADDED with the new or picked Opinion.
     */
    public void init(ViewGroup parentView, Handler handler) {
        mParentView = parentView;
        mOwnerHandler = handler;
        mAddOpinionView.init(mHandler);
        mAddOpinionView.initOpinionView();
    }

    /**
     * Removes the editor from the parent view it was added to.
     */
    private void close() {
        if (mParentView != null) {
            mParentView.removeView(this);
        }
    }
}
