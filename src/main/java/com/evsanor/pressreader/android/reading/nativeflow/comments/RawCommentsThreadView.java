/*
 * Shows an article's comments inline as plain rows in a LinearLayout, not in a scrolling list. Row
 * views are made with the base class's adapter and bound by hand, one per comment, in thread
 * order. A full load creates holders on a computation thread and adds them on the main thread,
 * while edits and deletions replace or remove single child views. Writing, replying and editing
 * happen in a separate flow view from initAddCommentView, which repoints the base switcher, form
 * and button fields at that view. The host requests that view through the Listener and closes it
 * on hidePostComment.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.CommentThreadAdapter;
import com.evsanor.pressreader.android.view.BezelImageView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RawCommentsThreadView extends BaseCommentsThreadView {

    private TextView mCommentsTitle;
    private LinearLayout mCommentsList;
    private Listener mListener;

    private BezelImageView avatar;
    /**
     * Holds the running row-building subscription, so a new load can cancel the old one and
     * detaching cancels it.
     */
    private CompositeSubscription onCommentsReady = new CompositeSubscription();

    /**
     * Beyond the first page it steps back; on the first page it asks the host to hide the posting
     * flow. After initAddCommentView, mViewSwitcher refers to the flow's switcher.
     */
    private Runnable mBackAction = new Runnable() {
        @Override
        public void run() {
            if (mViewSwitcher.getDisplayedChild() > 0) {
                showPrevious();
            } else {
                mListener.hidePostComment();
            }
        }
    };

    @SuppressWarnings("ResourceType")
    public RawCommentsThreadView(Context context, AttributeSet attrs, Listener listener) {
        super(context, attrs);
        mListener = listener;

        mCommentsTitle = (TextView) findViewById(R.id.raw_comments_title);
        mCommentsList = (LinearLayout) findViewById(R.id.comments_list);

        TextView avatarPlaceHolder = (TextView) findViewById(R.id.avatar_placeholder);
        avatar = (BezelImageView) findViewById(R.id.avatar);
        // With a profile photo URL, the photo is loaded into the avatar and the placeholder is
        // hidden. Otherwise the placeholder shows a short nickname built from the full name, or
        // from the logon name when the full name is empty, or from an empty name when there is no
        // primary service.
        Service service = ServiceManager.getPrimaryService();
        if (service != null && !TextUtils.isEmpty(service.getProfilePhotoUrl())) {
            avatarPlaceHolder.setVisibility(GONE);
            Glide.with(avatar.getContext()).load(service.getProfilePhotoUrl())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(avatar);
        } else {
            String name = "";
            if (service != null) {
                name = TextUtils.isEmpty(service.getUserFullName()) ? service.getLogonName() : service.getUserFullName();
            }
            avatarPlaceHolder.setText(Comment.getAuthorShortNickName(name));
            avatar.setVisibility(GONE);
        }

        findViewById(R.id.write_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing needs smart actions enabled for the article; otherwise authorization is
                // started. A null comment with action 0 matches neither edit nor reply in
                // initAddCommentView, so when passed on it yields a blank form.
                if (!ArticleUtils.isSmartActionEnabled(mArticle)) {
                    getContext().startActivity(GApp.sInstance.getPageController().getAuthorization());
                    return;
                }
                mListener.requestPostComment(null, 0);
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.article_comments_layout_raw;
    }

    @Override
    protected void onDetachedFromWindow() {
        // unsubscribe(), unlike clear(), also makes the composite unsubscribe anything added
        // later. Glide.clear cancels a pending avatar load.
        onCommentsReady.unsubscribe();
        Glide.clear(avatar);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCommentsThreadReady() {
        ((LinearLayout) findViewById(R.id.comments_view)).setVisibility(VISIBLE);

        updateCommentsCount();

        // Cancels a build still running from an earlier call before the rows are emptied, so two
        // builds never add rows to the same list. For example, after a post (message 200001) the
        // old rows are replaced, not appended to.
        onCommentsReady.clear();
        mCommentsList.removeAllViews();

        onCommentsReady.add(Observable.create(new Observable.OnSubscribe<Pair<Integer, CommentThreadAdapter.CommentViewHolder>>() {
            @Override
            public void call(Subscriber<? super Pair<Integer, CommentThreadAdapter.CommentViewHolder>> subscriber) {
                // Holders are created off the main thread. The loop re-reads the count on each
                // pass and stops once the subscription has been cleared or unsubscribed.
                for (int i = 0; i < mCommentsThread.commentCount(); i++) {
                    subscriber.onNext(new Pair<>(i, createCommentViewHolderIntance()));
                    if (subscriber.isUnsubscribed()) {
                        break;
                    }
                }
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<Pair<Integer, CommentThreadAdapter.CommentViewHolder>>() {
                    @Override
                    public void call(Pair<Integer, CommentThreadAdapter.CommentViewHolder> data) {
                        // Binding and adding happen on the main thread in emission order, so child
                        // i shows comment i.
                        bindCommentToHolder(data.first, data.second);
                        mCommentsList.addView(data.second.getItemView());
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure ends the build and is only printed; rows already added stay in
                        // place.
                        throwable.printStackTrace();
                    }
                }));
    }

    @Override
    public boolean handleBackClick() {
        if (checkCommentChanged(mBackAction)) {
            return true;
        }
        // Unlike the list view, stepping back always consumes the key here.
        if (mViewSwitcher.getDisplayedChild() > 0) {
            showPrevious();
            return true;
        } else {
            return false;
        }
    }

    private void updateCommentsCount() {
        // The count is passed as text. For example, a thread with 12 comments fills
        // article_comments with "12".
        mCommentsTitle.setText(getResources().getString(R.string.article_comments,
                String.valueOf(mCommentsThread.commentCount())));
    }

    @Override
    protected void notifyItemChanged(CommentThreadAdapter.CommentInfo commentInfo) {
        // commentInfo.position counts adapter rows, which run one ahead of thread indexes, so the
        // child index is one less. For example, position 3 rebuilds comment 2 and puts its new
        // view at child 2.
        int index = commentInfo.position - 1;
        CommentThreadAdapter.CommentViewHolder holder = createCommentViewHolder(index);

        // Holders are not kept after binding, so a new one is built and swapped in instead of
        // rebinding the old view.
        mCommentsList.removeViewAt(index);
        mCommentsList.addView(holder.getItemView(), index);
    }

    @Override
    protected void onCommentDeleted(CommentThreadAdapter.CommentInfo commentInfo) {
        // The transition is installed only for this removal, so the deleted row animates out while
        // later adds, such as a full rebuild, do not.
        mCommentsList.setLayoutTransition(new LayoutTransition());
        mCommentsList.removeViewAt(commentInfo.position - 1);
        mCommentsList.setLayoutTransition(null);
        updateCommentsCount();
        mListener.onCommentDeleted();
    }

    @NonNull
    private CommentThreadAdapter.CommentViewHolder createCommentViewHolder(int index) {
        // Creates and binds in one step on the calling thread; used for single-row replacement.
        CommentThreadAdapter.CommentViewHolder holder = createCommentViewHolderIntance();
        bindCommentToHolder(index, holder);
        return holder;
    }

    private void bindCommentToHolder(int index, CommentThreadAdapter.CommentViewHolder commentHolder) {
        Comment comment = mCommentsThread.get(index);
        // Every comment bound here is given grey_2 as its default colour before binding.
        comment.setDefaultColor(R.color.grey_2);
        commentHolder.bind(index, comment, mHandler, ServiceManager.getPrimaryService(), null);
    }

    @NonNull
    private CommentThreadAdapter.CommentViewHolder createCommentViewHolderIntance() {
        // Uses the adapter only as a factory, with view type 0 and mCommentsList as parent, and
        // casts the result to the comment holder type.
        return (CommentThreadAdapter.CommentViewHolder) mCommentThreadAdapter.onCreateViewHolder(mCommentsList, 0);
    }

    public interface Listener {
        void requestPickPhoto();

        void requestPostComment(Comment comment, int messageWhat);

        void hidePostComment();

        void onCommentDeleted();

        void openUserChannel(String userChannel);

        void openOpinion(String opinionId);
    }

    @Override
    protected boolean handleIncomingMessage(Message msg) {
        if (super.handleIncomingMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            // reply to a comment
            case 100003:
                // The host receives the comment and this same code, which initAddCommentView
                // accepts as its action.
                mListener.requestPostComment((Comment) msg.obj, 100003);
                break;
            // edit a comment
            case 100004:
                mListener.requestPostComment((Comment) msg.obj, 100004);
                break;
            // pick an image to attach
            case 200000:
                mListener.requestPickPhoto();
                break;
            // comment posted, rebuild the list
            case 200001:
                // A post rebuilds every row from the thread, syncs the article's own count, then
                // closes the flow.
                onCommentsThreadReady();
                mArticle.setCommentsCount(mCommentsThread.commentCount());
                mListener.hidePostComment();
                break;
            case 200002:
                mAddComment.setEnabled(true);
                break;
            case 200003:
                mAddComment.setEnabled(false);
                break;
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

    @SuppressWarnings("ResourceType")
    public AddCommentViewFlow initAddCommentView(Comment comment, int action) {
        final AddCommentViewFlow view = new AddCommentViewFlow(getContext(), this);

        // From here on, the base fields for the switcher, both forms, the post button and the
        // title point into the new flow view. Base methods such as showNext and isOnAddCommentPage
        // therefore act on the flow.
        mViewSwitcher = (ViewFlipper) view.findViewById(R.id.comments__view_switcher);

        mAddOpinionView = (AddOpinionView) view.findViewById(R.id.add_opinion_view);
        mAddOpinionView.init(mHandler);

        mAddCommentView = (AddCommentView) view.findViewById(R.id.add_comment_view);
        mAddCommentView.init(mHandler);
        mAddCommentView.setCommentsThread(mCommentsThread);

        view.findViewById(R.id.dialog_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkCommentChanged(mBackAction)) {
                    return;
                }
                mBackAction.run();
            }
        });

        mAddComment = (TextView) view.findViewById(R.id.add_comment);
        mAddComment.setText(getResources().getString(R.string.comment_post).toUpperCase());
        // Post starts disabled; messages 200002 and 200003 later enable and disable it.
        mAddComment.setEnabled(false);

        mToolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(getResources().getString(R.string.new_comment));

        // Unlike the list view, the button does nothing on the first page.
        mAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnAddCommentPage()) {
                    mAddCommentView.postComment();
                } else if (isOnAddOpinionPage()) {
                    mAddOpinionView.createOpinion(mCommentsThread.getArticleId());
                }
            }
        });

        // Any other action, such as 0, leaves a blank form, and a null comment skips both
        // branches.
        if (comment != null) {
            // 100004 edits the comment, 100003 replies to it
            if (action == 100004) {
                mAddCommentView.prepareEditPostView(comment);
            } else if (action == 100003) {
                mAddCommentView.preparePostView(comment);
            }
        }

        // The translation is applied before the animator starts, so the view sits one real screen
        // height down before its first frame and then slides up over 350 ms.
        float translation = GlobalConfiguration.getRealScreenSize(getContext()).y;
        view.setTranslationY(translation);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", translation, 0f);
        translationY.setDuration(350).setInterpolator(new AccelerateInterpolator());
        translationY.start();

        return view;
    }

    /**
     * Nothing is prepared when the article is set; the forms are wired in initAddCommentView
     * instead.
     */
    @Override
    protected void onArticleInit() {
    }

}
