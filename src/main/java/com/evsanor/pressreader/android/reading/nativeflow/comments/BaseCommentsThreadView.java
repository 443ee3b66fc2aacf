/*
 * Base view for an article's comment thread. It loads the thread, switches between pages in a
 * ViewFlipper (the thread, an add-comment page and an add-opinion page), and turns messages from
 * child views and adapters into server calls. Adapters and child views post message codes to
 * mHandler, and handleIncomingMessage dispatches them to voting, link copying, deletion, progress
 * display or returning an added opinion. Subclasses supply the layout and react when the thread
 * loads, a comment is deleted or an item changes. mToolbarTitle, mAddComment, mAddCommentView and
 * mAddOpinionView are not set here and must be assigned before updateTitle or the messages that
 * use them run. All network requests are collected in one CompositeSubscription that is cancelled
 * on detach.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.net.CommentsService;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CopyUrlDialog;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentsThread;
import com.evsanor.pressreader.android.reading.nativeflow.model.CopyLinksInfo;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.CommentThreadAdapter;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseCommentsThreadView extends FrameLayout
{
    /**
     * Codes carried in Message.what and posted to mHandler. handleIncomingMessage here acts on
     * MSG_POST_VOTED, MSG_COPY_URL_LINK, MSG_POST_DELETE, MSG_OPINION_ADDED, MSG_SHOW_PROGRESS,
     * MSG_HIDE_PROGRESS and MSG_ERROR; any other code passes through it untouched.
     */
    public static final int MSG_ARTICLE_VOTED = 100000;
    public static final int MSG_POST_VOTED = 100001;
    public static final int MSG_POST_DELETE = 100002;
    public static final int MSG_POST_REPLY = 100003;
    public static final int MSG_POST_EDIT = 100004;
    public static final int MSG_COPY_URL_LINK = 100005;
    public static final int MSG_OPINION_ADDED = 100006;
    public static final int MSG_OPINION_REMOVED = 100007;

    public static final int MSG_REQUEST_PICK_PHOTO = 200000;
    public static final int MSG_COMMENT_POSTED = 200001;
    public static final int MSG_COMMENT_POST_ENABLED = 200002;
    public static final int MSG_COMMENT_POST_DISABLED = 200003;
    public static final int MSG_SHOW_PROGRESS = 200004;
    public static final int MSG_HIDE_PROGRESS = 200005;
    public static final int MSG_OPEN_USERCHANNEL = 200006;
    public static final int MSG_OPEN_OPINION = 200007;
    public static final int MSG_ADD_OPINION = 200008;

    /**
     * Its Message.obj must be an Exception, whose message is shown in an alert.
     */
    public static final int MSG_ERROR = 500001;

    protected Article mArticle;
    protected String mJumpToPostId;
    protected ViewFlipper mViewSwitcher;
    /**
     * Holds every request started here so that onDetachedFromWindow can cancel them together; it
     * is null after detach.
     */
    private CompositeSubscription mSubscipritons = new CompositeSubscription();
    protected CommentsThread mCommentsThread;
    protected Handler mHandler;
    protected View mProgress;
    /**
     * Null while no dialog is up; set by initProgressDialog and cleared on dismiss or cancel.
     */
    protected volatile Dialog mProgressDialog;
    protected CommentThreadAdapter mCommentThreadAdapter;
    protected AddCommentView mAddCommentView;
    protected TextView mToolbarTitle;
    protected AddOpinionView mAddOpinionView;
    protected TextView mAddComment;

    protected Animation mSlideRightInAnimation;
    protected Animation mSlideRightOutAnimation;
    protected Animation mSlideLeftInAnimation;
    protected Animation mSlideLeftOutAnimation;

    public BaseCommentsThreadView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getContentView runs inside the superclass constructor, before any subclass field
        // initializers, so implementations must return a layout id that does not depend on
        // subclass fields.
        LayoutInflater.from(context).inflate(getContentView(), this);
        mProgress = findViewById(R.id.progressMessage);
        mViewSwitcher = (ViewFlipper) findViewById(R.id.comments__view_switcher);

        // A no-argument Handler binds to the constructing thread's Looper, so every dispatched
        // message runs on the thread that built this view.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleIncomingMessage(msg);
                super.handleMessage(msg);
            }
        };

        mSlideRightInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        mSlideRightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
        mSlideLeftInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        mSlideLeftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the adapter and cancels outstanding requests so that no callback touches this
        // view once it is detached.
        if (mCommentThreadAdapter != null)
            mCommentThreadAdapter.destroy();

        mSubscipritons.unsubscribe();
        mSubscipritons = null;

        super.onDetachedFromWindow();
    }

    /**
     * Layout resource that the constructor inflates into this view.
     */
    protected abstract int getContentView();

    protected abstract void onArticleInit();

    public abstract boolean handleBackClick();

    /**
     * Remembers the article and an optional post to jump to, lets the subclass prepare its UI,
     * then loads the comment thread asynchronously.
     */
    public void showArticle(Article article , String jumpToPostId) {
        mArticle = article;
        mJumpToPostId = jumpToPostId;
        // Runs before the request starts, so the subclass can set up with mArticle already
        // assigned.
        onArticleInit();

        mSubscipritons.add(CommentsService.getArticleThread(article.getBaseLongArticleId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<CommentsThread>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    mProgress.setVisibility(View.GONE);

                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onNext(CommentsThread commentsThread) {
                    // Ends the request after the single thread result it delivers.
                    unsubscribe();

                    mProgress.setVisibility(View.GONE);
                    mCommentsThread = commentsThread;
                    // The adapter receives mHandler so that its rows can post votes, deletes and
                    // link requests back to this view.
                    mCommentThreadAdapter = new CommentThreadAdapter(mCommentsThread, mHandler,
                        ServiceManager.getPrimaryService());
                    // Runs only once mCommentsThread and the adapter both exist. On error neither
                    // is set; the progress view is hidden and a toast is shown instead.
                    onCommentsThreadReady();
                }
        }));
    }

    protected abstract void onCommentsThreadReady();

    /**
     * Posting to mHandler defers the work to the handler's thread. The check skips creation while
     * a dialog is already showing, so repeated calls do not stack dialogs.
     */
    protected void initProgressDialog()
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    return;

                mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(getContext(), "",
                    GApp.sInstance.getResources().getString(R.string.dlg_processing),
                    true, true, null);

                mProgressDialog.setCanceledOnTouchOutside(true);

                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clearing the field after a user cancel lets the next initProgressDialog
                        // build a fresh dialog.
                        mProgressDialog = null;
                    }
                });
            }
        });
    }

    /**
     * Sends the vote stored in the CommentInfo for its post, then updates the comment's counts
     * from the response and has the subclass refresh that row.
     */
    private void voteForPost(final CommentThreadAdapter.CommentInfo comment)
    {
        initProgressDialog();
        mSubscipritons.add(CommentsService.voteForPost(mCommentsThread.getIssueId(), comment.comment.getPostId(), comment.vote)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<JsonElement>() {
                @Override
                public void onCompleted() {
                    dismissProgressDialog();
                }

                @Override
                public void onError(Throwable e) {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onNext(JsonElement jsonElement) {
                    unsubscribe();

                    dismissProgressDialog();
                    // Updates the comment in place from the server JSON; the screen changes only
                    // through notifyItemChanged.
                    comment.comment.updateVotes(jsonElement.getAsJsonObject(), comment.vote);
                    notifyItemChanged(comment);
                }
            }));
    }

    /**
     * Works in two steps: it first checks that this comment may be shared, and only if that
     * succeeds fetches its links and shows the article URL in a copy dialog.
     */
    private void copyLink(final Comment comment) {
        initProgressDialog();
        mSubscipritons.add(CommentsService.checkAccessForSharing(mCommentsThread.getArticleId(), comment.getCommentKey(), comment.getUserAccountNumber())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<JsonElement>() {
                @Override
                public void onCompleted() {
                    dismissProgressDialog();
                }

                @Override
                public void onError(Throwable e) {
                    dismissProgressDialog();

                    String error = e.getMessage();
                    // Maps this one server error code to a localized message; any other error text
                    // is shown as received.
                    if ("BookmarkLimitPerIssueExceeded".equals(error))
                        error = GApp.sInstance.getResources().getString(R.string.error_bookmark_limit_per_issue_exceeded);
                    Toast.makeText(GApp.sInstance.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onNext(JsonElement jsonElement) {
                    // Progress ends once access is granted, and the second request runs without a
                    // dialog.
                    dismissProgressDialog();

                    // Added to the same container so that it is also cancelled on detach.
                    mSubscipritons.add(CommentsService.getCopyLinks(mCommentsThread.getArticleId(), comment.getCommentKey(), comment.getUserAccountNumber())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<JsonElement>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(GApp.sInstance.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onNext(JsonElement jsonElement) {
                                unsubscribe();

                                CopyLinksInfo result = new CopyLinksInfo(jsonElement.getAsJsonObject());
                                new CopyUrlDialog(getContext(), result.getArticleUrl()).show();
                            }
                        }));
                }
            }));
    }

    /**
     * Deletion runs only after the user taps Yes; No just closes the dialog.
     */
    private void confirmDeletePost(final CommentThreadAdapter.CommentInfo commentInfo)
    {
        new AlertDialog.Builder(getContext())
            .setTitle(R.string.confirmation)
            .setMessage(R.string.dialogs_dlg_confirm_delete_comment)
            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int which)
                {
                    dlg.dismiss();
                }
            })
            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int which)
                {
                    dlg.dismiss();
                    deletePost(commentInfo);
                }
            }).show();
    }

    private void deletePost(final CommentThreadAdapter.CommentInfo commentInfo)
    {
        initProgressDialog();
        // The request needs the thread's issue id and article id as well as the post id.
        mSubscipritons.add(CommentsService.deletePost(mCommentsThread.getIssueId(), mCommentsThread.getArticleId(), commentInfo.comment.getPostId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<JsonElement>() {
                @Override
                public void onCompleted() {
                    dismissProgressDialog();
                }

                @Override
                public void onError(Throwable e) {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onNext(JsonElement jsonElement) {
                    unsubscribe();

                    dismissProgressDialog();
                    // The thread and count change only when the response is non-null and its "ok"
                    // field is true; otherwise nothing is removed and no message is shown.
                    if (jsonElement != null) {
                        JsonObject json = jsonElement.getAsJsonObject();
                        if (json.get("ok").getAsBoolean()) {
                            mCommentsThread.removeComment(commentInfo.comment);
                            // Keeps the article's count in step with the thread after the removal;
                            // for example, 5 comments become 4.
                            mArticle.setCommentsCount(mCommentsThread.commentCount());

                            onCommentDeleted(commentInfo);
                        }
                    }
                }
            }));
    }

    /**
     * Uses the slide-right animations, opposite to showNext's slide-left pair, then refreshes the
     * toolbar for the page now shown.
     */
    protected void showPrevious() {
        mViewSwitcher.setInAnimation(mSlideRightInAnimation);
        mViewSwitcher.setOutAnimation(mSlideRightOutAnimation);
        mViewSwitcher.showPrevious();
        updateTitle();
    }

    protected void showNext() {
        mViewSwitcher.setInAnimation(mSlideLeftInAnimation);
        mViewSwitcher.setOutAnimation(mSlideLeftOutAnimation);
        mViewSwitcher.showNext();
        updateTitle();

        // Entering the add-opinion page fetches suggestions for whatever text it already holds.
        if (isOnAddOpinionPage())
            mAddOpinionView.initOpinionView();
    }

    /**
     * Sets the toolbar title and action button for the current page. The add-comment page shows a
     * post label and the add-opinion page a create label, each enabled only when its page reports
     * content. The thread page shows the comment count and always allows a new comment.
     */
    protected void updateTitle() {
        Resources res = GApp.sInstance.getResources();
        if (isOnAddCommentPage()) {
            mToolbarTitle.setText(R.string.new_comment);
            mAddComment.setText(res.getString(R.string.comment_post).toUpperCase());
            mAddComment.setEnabled(mAddCommentView.isPostEnabled());
        }
        else if (isOnAddOpinionPage()) {
            mToolbarTitle.setText(R.string.add_opinion);
            mAddComment.setText(res.getString(R.string.create).toUpperCase());
            mAddComment.setEnabled(mAddOpinionView.isPostEnabled());
        }
        else {
            // Before the thread has loaded, the title is left as it was.
            if (mCommentsThread != null)
                mToolbarTitle.setText(res.getString(R.string.article_comments, String.valueOf(mCommentsThread.commentCount())));
            mAddComment.setText(res.getString(R.string.new_comment).toUpperCase());
            mAddComment.setEnabled(true);
        }
    }

    /**
     * Returns true when the add-comment page has unsaved changes; a confirmation dialog is then
     * shown, and actionOnConfirm runs only if the user taps Yes. Returns false when nothing would
     * be lost, and the caller must then carry out the action itself.
     */
    public boolean checkCommentChanged(final Runnable actionOnConfirm) {
        if ((mViewSwitcher.getCurrentView() instanceof AddCommentView) && ((AddCommentView)mViewSwitcher.getCurrentView()).isCommentChanged()) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.dialogs_dlg_discard_changes)
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            dlg.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            dlg.dismiss();
                            actionOnConfirm.run();
                        }
                    }).show();
            return true;
        }
        return false;
    }

    protected boolean isOnAddOpinionPage() {
        return (mViewSwitcher.getCurrentView() instanceof AddOpinionView);
    }

    protected boolean isOnAddCommentPage() {
        return (mViewSwitcher.getCurrentView() instanceof AddCommentView);
    }

    /**
     * Clears the field even when the dialog is no longer showing, so the next initProgressDialog
     * creates a new one.
     */
    protected void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            if (mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Returns true for most handled codes. MSG_ERROR and MSG_OPINION_ADDED are acted on but still
     * return false, as do codes not listed. mHandler ignores the result.
     */
    protected boolean handleIncomingMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_ERROR:
                Exception exception = (Exception) msg.obj;
                showErrorAlert(exception);
                break;

            case MSG_POST_VOTED:
                // Here obj is a CommentInfo, which also carries the vote to send.
                voteForPost((CommentThreadAdapter.CommentInfo) msg.obj);
                return true;

            case MSG_COPY_URL_LINK:
                // Here obj is a plain Comment, not a CommentInfo.
                copyLink((Comment)msg.obj);
                return true;

            case MSG_POST_DELETE:
                confirmDeletePost((CommentThreadAdapter.CommentInfo) msg.obj);
                return true;

            case MSG_SHOW_PROGRESS:
                initProgressDialog();
                return true;

            case MSG_HIDE_PROGRESS:
                dismissProgressDialog();
                return true;

            case MSG_OPINION_ADDED:
                // Puts the new opinion into the add-comment page and slides back to the previous
                // page.
                mAddCommentView.setOpinion((Opinion) msg.obj);
                showPrevious();
                break;
        }

        return false;
    }

    private void showErrorAlert(Exception exception)
    {
        GApp.sInstance.getUserNotification().createAlertDialog(getContext(),
            getContext().getString(R.string.error_dialog_title), exception.getMessage()).show();
    }

    /**
     * Hands a photo picked for the comment being written (request 10001) to the add-comment page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is used only when it carries a URI and the add-comment page is current;
        // otherwise it is dropped.
        if (requestCode == 10001 && data != null && data.getData() != null && isOnAddCommentPage()) {
            mAddCommentView.uploadImage(data.getData());
        }
    }

    /**
     * Called after a confirmed deletion has already removed the comment from mCommentsThread and
     * updated the article count.
     */
    protected abstract void onCommentDeleted(CommentThreadAdapter.CommentInfo commentInfo);

    /**
     * Called after a vote response has updated the comment's counts, so that its row can be
     * redrawn.
     */
    protected abstract void notifyItemChanged(CommentThreadAdapter.CommentInfo commentInfo);

}
