/*
 * Shows an article's comment thread in a full-screen panel: the list page lists comments in a
 * RecyclerView fed by the base class's adapter, and later pages of the base view switcher hold the
 * add-comment and add-opinion forms. Adapter rows and forms report user actions as Message codes,
 * and handleIncomingMessage turns these into page changes, article votes or Listener calls. The
 * top back button and the back key share one back action, which steps back a page or, from the
 * list page, dismisses the panel. A Listener must be set through setListener before back clicks or
 * messages arrive, because these paths call it without a null check.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.net.CommentsService;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.CommentThreadAdapter;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@SuppressLint("ViewConstructor")
public class CommentsThreadView extends BaseCommentsThreadView {
    /**
     * The panel whose translation and alpha show() animates.
     */
    private final View mContent;
    private RecyclerViewEx mRecyclerView;
    private Listener mListener;
    private View mBackButton;
    /**
     * Used by the back button and handed to checkCommentChanged. On a form page it steps back, and
     * if that lands on the list page it hides the soft keyboard using the list's window token. On
     * the list page it asks the listener to dismiss the panel.
     */
    private Runnable mBackAction = new Runnable() {
        @Override
        public void run() {
            if (mViewSwitcher.getDisplayedChild() > 0) {
                showPrevious();
                if (isOnCommentsListPage()) {
                    InputMethodManager imm = (InputMethodManager) GApp.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRecyclerView.getWindowToken(), 0);
                }
            } else {
                mListener.dismiss();
            }
        }
    };

    public CommentsThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContent = findViewById(R.id.content);

        mRecyclerView = (RecyclerViewEx) findViewById(R.id.scroll_container);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mAddCommentView = (AddCommentView) findViewById(R.id.add_comment_view);
        mAddOpinionView = (AddOpinionView) findViewById(R.id.add_opinion_view);
        mAddComment = (TextView) findViewById(R.id.add_comment);
        // One post button serves every page. On the comment form it posts, on the opinion form it
        // creates an opinion for the thread's article, and on the list page it opens a blank
        // comment form.
        mAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnAddCommentPage()) {
                    mAddCommentView.postComment();
                } else if (isOnAddOpinionPage()) {
                    mAddOpinionView.createOpinion(mCommentsThread.getArticleId());
                } else {
                    showPostView();
                }
            }
        });

        mBackButton = findViewById(R.id.dialog_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkCommentChanged returns true, the back action is not run here, because
                // it was handed mBackAction instead.
                if (checkCommentChanged(mBackAction)) {
                    return;
                }
                mBackAction.run();
            }
        });

        // Sets the title before any thread is loaded; onCommentsThreadReady and onCommentDeleted
        // set it again later.
        updateTitle();
    }

    @Override
    public boolean handleBackClick() {
        if (checkCommentChanged(mBackAction)) {
            return true;
        }
        // Stepping back from a form normally consumes the key. If that lands on the list page with
        // no thread or zero comments, it returns false so the caller also handles the key. For
        // example, an article with 0 comments opens straight on the form, and one back press both
        // leaves the form and reaches the caller.
        if (mViewSwitcher.getDisplayedChild() > 0) {
            showPrevious();
            return mViewSwitcher.getDisplayedChild() == 0 && (mCommentsThread == null || mCommentsThread.commentCount() == 0)
                    ? false
                    : true;
        } else {
            // On the list page the key is never consumed here.
            return false;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.article_comments_layout;
    }

    private boolean isOnCommentsListPage() {
        return mViewSwitcher.getDisplayedChild() == 0;
    }

    /**
     * A blank comment needs smart actions enabled for the article. Otherwise the authorization
     * screen is started and the page does not change.
     */
    private void showPostView() {
        if (!ArticleUtils.isSmartActionEnabled(mArticle)) {
            getContext().startActivity(GApp.sInstance.getPageController().getAuthorization());
            return;
        }
        mAddCommentView.preparePostView();
        showNext();
    }

    /**
     * The reply form, unlike the blank form, skips the smart-action check.
     */
    private void showPostView(Comment comment) {
        mAddCommentView.preparePostView(comment);
        showNext();
    }

    private void showPostViewEdit(Comment comment) {
        mAddCommentView.prepareEditPostView(comment);
        showNext();
    }

    public void show() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mContent, "alpha", 0f, 1.0f);
        alpha.setDuration(350).setInterpolator(new LinearInterpolator());

        // Before the first layout, getHeight() is 0, so the display height is used to start the
        // panel one screen below its resting place. Both animators then run together for 350 ms.
        int height = getHeight();
        if (height == 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            height = display.getHeight();
        }

        ObjectAnimator translationY = ObjectAnimator.ofFloat(mContent, "translationY", height, 0f);
        translationY.setDuration(350).setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet set = new AnimatorSet();
        set.play(translationY).with(alpha);
        set.start();
    }

    @Override
    protected void onArticleInit() {
        // An article with no comments opens straight on the comment form, with the back button
        // hidden until message 200001 shows it again after a post.
        if (mArticle.getCommentsCount() == 0) {
            showPostView();
            mBackButton.setVisibility(View.GONE);
        }
        mAddCommentView.init(mHandler);
        mAddOpinionView.init(mHandler);
    }

    @Override
    protected void onCommentsThreadReady() {
        mAddCommentView.setCommentsThread(mCommentsThread);

        updateTitle();

        mRecyclerView.setVisibility(VISIBLE);

        mRecyclerView.setAdapter(mCommentThreadAdapter);

        // Adapter row 0 is the votes row (voteForArticle refreshes row 0 after updating votes), so
        // a thread position maps to adapter row position + 1. For example, the post at thread
        // position 4 is scrolled to row 5.
        mRecyclerView.scrollToPosition(mCommentsThread.findPostPosition(mJumpToPostId) + 1);
    }

    @Override
    protected void notifyItemChanged(CommentThreadAdapter.CommentInfo commentInfo) {
        // commentInfo.position is already an adapter row, so it is passed on unchanged.
        mRecyclerView.getAdapter().notifyItemChanged(commentInfo.position);
    }

    @Override
    protected void onCommentDeleted(CommentThreadAdapter.CommentInfo commentInfo) {
        mRecyclerView.getAdapter().notifyItemRemoved(commentInfo.position);
        // The listener and the title pick up the reduced count after the row is removed.
        mListener.updateCommentsCount(mArticle);
        updateTitle();
    }

    public interface Listener {
        void dismiss();

        void requestPickPhoto();

        void updateCommentsCount(Article article);

        void openUserChannel(String userChannel);

        void openOpinion(String opinionId);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void uploadImage(Uri uri) {
        mAddCommentView.uploadImage(uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 is handled, and only when the result carries a URI and the
        // comment form is still showing. Other codes and empty results are ignored.
        switch (requestCode) {
            // photo picked for the comment being written
            case 10001:
                if (data != null && data.getData() != null && isOnAddCommentPage()) {
                    mAddCommentView.uploadImage(data.getData());
                }
                break;
        }
    }

    /**
     * Sends the vote for the thread's article, with a progress dialog shown until the service
     * answers. The result is observed on the main thread because onNext updates the thread model
     * and the list.
     */
    private void voteForArticle(int vote) {
        initProgressDialog();

        final Subscriber<JsonElement> subscriber = new Subscriber<JsonElement>() {

            @Override
            public void onCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                // Unsubscribing after the first answer stops onCompleted from following. The
                // dialog is therefore dismissed here, and the votes row (adapter row 0) is
                // refreshed from the returned object.
                unsubscribe();
                dismissProgressDialog();
                mCommentsThread.updateVotes(jsonElement.getAsJsonObject());
                mRecyclerView.getAdapter().notifyItemChanged(0);
            }
        };

        CommentsService.voteForArticle(mCommentsThread.getArticleId(), vote).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    @Override
    protected boolean handleIncomingMessage(Message msg) {
        // Messages the base class handles return true at once; codes handled below, and unknown
        // codes, return false.
        if (super.handleIncomingMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            // reply to a comment
            case 100003:
                showPostView((Comment) msg.obj);
                break;
            // edit a comment
            case 100004:
                showPostViewEdit((Comment) msg.obj);
                break;
            // pick an image to attach
            case 200000:
                mListener.requestPickPhoto();
                break;
            // comment posted, back to the list
            case 200001:
                mBackButton.setVisibility(View.VISIBLE);
                showPrevious();
                // The thread may have gained a row, so the whole list, votes row included, is
                // refreshed.
                mRecyclerView.getAdapter().notifyDataSetChanged();
                // The article keeps its own count, which is copied from the thread so the listener
                // sees the new total.
                mArticle.setCommentsCount(mCommentsThread.commentCount());
                mListener.updateCommentsCount(mArticle);
                break;
            case 200002:
                mAddComment.setEnabled(true);
                break;
            case 200003:
                mAddComment.setEnabled(false);
                break;
            // vote for the article
            case 100000: {
                // arg1 carries the vote value that is passed to the service.
                voteForArticle(msg.arg1);
                break;
            }
            // open the author's channel
            case 200006: {
                mListener.openUserChannel(((Comment) msg.obj).getAuthorProfileName());
                break;
            }
            // open opinion details
            case 200007: {
                mListener.openOpinion(((Opinion) msg.obj).webName);
                break;
            }
            // new opinion page
            case 200008: {
                showNext();
                break;
            }
        }
        return false;
    }
}
