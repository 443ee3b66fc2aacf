/*
 * Implements the comment composer: a text field plus optional image, video and opinion
 * attachments, reporting its state to a host Handler through integer message codes. init must be
 * called with the Handler before any button is tapped or any upload or post runs, because those
 * paths use it without a null check. preparePostView or prepareEditPostView resets the fields for
 * a new comment or an edit. postComment then sends text, opinion and mAttachments through
 * CommentsService and refreshes the shared CommentsThread. isCommentChanged compares the current
 * input against the edited comment or against empty input.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.net.CommentsService;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.multipart.MultipartUtility;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentAttachment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentsThread;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddCommentView extends FrameLayout {
    /**
     * Set by init; only the text watcher tolerates it being null, so every other path requires
     * init to run first.
     */
    private Handler mHandler;
    /**
     * Kept in step with the child rows of mAttachmentList: each entry gets one preview row, and
     * tapping that row removes both together.
     */
    private ArrayList<CommentAttachment> mAttachments = new ArrayList<>();
    private ProgressBar mUploadProgress;
    private TextView mCommentText;
    private View mContent;
    private View mCommentAddPhoto;
    private View mCommentAddVideo;
    private View mCommentAddOpinion;
    private TextView mOpinionSupportCount;
    private TextView mOpinionText;
    private View mOpinionViewHolder;
    private LinearLayout mAttachmentList;
    private CommentsThread mCommentsThread;
    /**
     * In post mode this is the comment being replied to, or null for a top-level comment; in edit
     * mode it is the comment being edited.
     */
    private Comment mParentComment;
    private Opinion mOpinion;
    private boolean mIsEditMode;

    public AddCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.article_comments_add_view, this);
        mContent = findViewById(R.id.content_view);
        mCommentAddPhoto = findViewById(R.id.comment_add_photo);
        mCommentAddVideo = findViewById(R.id.comment_add_video);
        mCommentAddOpinion = findViewById(R.id.comment_add_opinion);
        mAttachmentList = findViewById(R.id.attachment_list);
        mOpinionText = findViewById(R.id.opinion_text);
        mOpinionSupportCount = findViewById(R.id.count);
        mOpinionViewHolder = findViewById(R.id.opinion_holder);
        mCommentText = findViewById(R.id.comment_text);
        mUploadProgress = findViewById(R.id.upload_progress);
        // The upload listener sets progress as a percentage, so the maximum is 100.
        mUploadProgress.setMax(100);
        mCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes can arrive before init, so the null check avoids a crash here.
                if (mHandler != null) {
                    // One code is sent when the field has text and another when it is empty, on
                    // every edit, so the host can track whether there is text.
                    mHandler.sendEmptyMessage(s.length() > 0 ? 200002 : 200003);
                }
            }
        });

        mCommentAddPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInternet returns true when offline, after showing a toast, so the tap is
                // ignored.
                if (checkInternet()) {
                    return;
                }
                mHandler.sendEmptyMessage(200000);
            }
        });
        mCommentAddVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternet()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(GApp.sInstance.getResources().getString(R.string.add_video));
                // The dialog layout takes params from mContent but is not attached to it; the
                // dialog owns the view.
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.article_comments_add_video_url, (ViewGroup) mContent, false);
                final EditText input = dialogView.findViewById(R.id.comments_video_url);
                builder.setView(dialogView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The URL is passed on exactly as typed; no check is made here before the
                        // request.
                        uploadVideo(input.getText().toString());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
        mCommentAddOpinion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternet()) {
                    return;
                }
                mHandler.sendEmptyMessage(200008);
            }
        });
        // An empty click listener still makes the panel consume taps, so they do not reach views
        // underneath.
        findViewById(R.id.bottom_panel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mOpinionViewHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.remove_opinion).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOpinion();
            }
        });
    }

    public void init(Handler h) {
        mHandler = h;
    }

    public void setCommentsThread(CommentsThread commentsThread) {
        mCommentsThread = commentsThread;
    }


    /**
     * Rebuilds every preview row from mAttachments, loading each image from the attachment's
     * adjusted preview URL rather than from a local file.
     */
    public void updateAttachmentList() {
        mAttachmentList.removeAllViews();
        mAttachmentList.setVisibility((mAttachments.size() > 0) ? View.VISIBLE : View.GONE);
        for (final CommentAttachment commentAttachment : mAttachments) {
            final ImageView preview = createPreview(commentAttachment);
            addAttachmentView(preview);
            Glide.with(preview.getContext()).load(commentAttachment.getAdjustedPreviewImageUrl()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(preview);
        }
    }

    public void preparePostView() {
        preparePostView(null);
    }

    /**
     * Starts a fresh comment: clears text, attachments and opinion; a null parent means a
     * top-level comment.
     */
    public void preparePostView(Comment parentComment) {
        mIsEditMode = false;
        mParentComment = parentComment;
        mAttachments.clear();
        mAttachmentList.removeAllViews();
        mCommentText.setText("");
        removeOpinion();
    }

    /**
     * Loads the comment's attachments into a separate list, so removing previews here does not
     * change the comment's own list until it is posted.
     */
    public void prepareEditPostView(Comment parentComment) {
        mParentComment = parentComment;
        mIsEditMode = true;

        mAttachments.clear();
        if (parentComment.getAttachments() != null) {
            mAttachments.addAll(parentComment.getAttachments());
        }
        updateAttachmentList();

        if (parentComment.getOpinion() != null) {
            setOpinion(parentComment.getOpinion());
        } else {
            removeOpinion();
        }

        // The stored text is HTML, so it is converted to styled text before editing;
        // isCommentChanged compares against the same conversion.
        mCommentText.setText(Html.fromHtml(parentComment.getCommentText()));
    }

    /**
     * Opens the content Uri and uploads it on the io scheduler, then handles the JSON response on
     * the main thread; the progress bar is shown until a response or an error arrives.
     */
    public void uploadImage(final Uri data) {
        mUploadProgress.setVisibility(VISIBLE);
        Observable.create(new Observable.OnSubscribe<JsonObject>() {
            @Override
            public void call(Subscriber<? super JsonObject> subscriber) {
                try {
                    subscriber.onNext(CommentsService.uploadImage(getContext().getContentResolver().openInputStream(data),
                            new MultipartUtility.UploadListener() {
                                private int mTransferred;

                                @Override
                                public void onProgress(int bytes, int total) {
                                    // Each callback adds its byte count to a running total; with a
                                    // total of 1000 and two chunks of 250, progress reads 25 then
                                    // 50.
                                    mTransferred += bytes;
                                    mUploadProgress.setProgress((int) (mTransferred * 100f / total));
                                }
                            }));
                } catch (Exception e) {
                    // A failure to open the stream or to upload reaches onError, which only hides
                    // the progress bar and adds nothing.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                mUploadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onNext(JsonObject response) {
                // Only the first response is used, so the subscription is dropped straight away.
                unsubscribe();
                mUploadProgress.setVisibility(View.GONE);
                if (response != null) {
                    CommentAttachment commentAttachment = new CommentAttachment(response, data);
                    mAttachments.add(commentAttachment);
                    mAttachmentList.setVisibility((mAttachments.size() > 0) ? View.VISIBLE : View.GONE);
                    ImageView preview = createPreview(commentAttachment);
                    addAttachmentView(preview);
                    // The preview shows the local image from the Uri instead of loading it back
                    // from the server.
                    preview.setImageURI(data);
                }
            }
        });
    }

    /**
     * The preview's parent is the row inflated in createPreview, so the whole row is added;
     * passing any other ImageView would add the wrong view.
     */
    private void addAttachmentView(ImageView preview) {
        mAttachmentList.addView((View) preview.getParent());
    }

    /**
     * Brackets the request with the same start and end codes that postComment sends; the end code
     * is sent on success, error and completion alike.
     */
    public void uploadVideo(final String videoUrl) {
        mHandler.sendEmptyMessage(200004);

        CommentsService.uploadVideo(videoUrl).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonElement>() {
            @Override
            public void onCompleted() {
                mHandler.sendEmptyMessage(200005);
            }

            @Override
            public void onError(Throwable e) {
                mHandler.sendEmptyMessage(200005);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                unsubscribe();
                mHandler.sendEmptyMessage(200005);
                CommentAttachment commentAttachment = new CommentAttachment(jsonElement.getAsJsonObject());
                mAttachments.add(commentAttachment);
                mAttachmentList.setVisibility((mAttachments.size() > 0) ? View.VISIBLE : View.GONE);

                ImageView preview = createPreview(commentAttachment);
                addAttachmentView(preview);
                // The thumbnail comes from the original video URL via getVideoPreview, not from
                // the server response.
                Glide.with(preview.getContext()).load(CommentsService.getVideoPreview(videoUrl)).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(preview);
            }
        });
    }


    /**
     * The opinion is kept for postComment and shown with its follower count and text.
     */
    public void setOpinion(Opinion opinion) {
        mOpinion = opinion;
        mOpinionViewHolder.setVisibility(View.VISIBLE);
        mOpinionSupportCount.setText(String.valueOf(opinion.numberOfFollowers));
        mOpinionText.setText(opinion.text);
    }

    public void removeOpinion() {
        mOpinion = null;
        mOpinionViewHolder.setVisibility(View.GONE);
    }

    private ImageView createPreview(final CommentAttachment commentAttachment) {
        // Inflated with no parent so the row stays detached until addAttachmentView adds it.
        final View attachmentView = LayoutInflater.from(mAttachmentList.getContext()).inflate(R.layout.add_comment_attachment_preview, null);
        final ImageView preview = attachmentView.findViewById(R.id.preview);

        // Tapping a preview removes the attachment
        preview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachmentList.removeView(attachmentView);
                mAttachments.remove(commentAttachment);
            }
        });
        return preview;
    }

    /**
     * The sense is inverted: true means there is no network and a toast has been shown.
     */
    private boolean checkInternet() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            Toast.makeText(getContext(), GApp.sInstance.getString(R.string.error_problem_internet_connection), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    public void postComment() {
        // The keyboard is hidden before the checks, so it closes even when nothing is posted.
        InputMethodManager imm = (InputMethodManager) GApp.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
        if (checkInternet() || mCommentsThread == null) {
            return;
        }

        mHandler.sendEmptyMessage(200004);

        // The action name follows the mode; in edit mode mParentComment is the comment being
        // replaced, not a reply target.
        CommentsService.postComment(mIsEditMode ? "EditComment" : "PostComment", mCommentsThread.getIssueId(), mParentComment, mCommentsThread.getArticleId(),
                mCommentsThread.getArticleTitle(), mCommentText.getText().toString(), mOpinion, mAttachments).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CommentsThread>() {
            @Override
            public void onCompleted() {
                mHandler.sendEmptyMessage(200005);
            }

            @Override
            public void onError(Throwable e) {
                mHandler.sendEmptyMessage(200005);
                // After the end code, a second message carries the Throwable in obj so the host
                // can report the error.
                Message m = new Message();
                m.what = 500001;
                m.obj = e;
                mHandler.sendMessage(m);
            }

            @Override
            public void onNext(CommentsThread commentsThread) {
                unsubscribe();
                mHandler.sendEmptyMessage(200005);
                // The existing thread is updated in place from the server's copy, so every holder
                // of that object sees the new comments before the host is told.
                mCommentsThread.init(commentsThread);
                mHandler.sendEmptyMessage(200001);
            }
        });
    }

    /**
     * With no parent, any attachment counts as a change. Otherwise a file id missing from the
     * parent or a differing count does; for a parent with A and B and a current list of only A,
     * the loop finds nothing but 1 differs from 2, so removals are caught.
     */
    private boolean isAttachmentsChanged() {
        if (mParentComment == null) {
            return !mAttachments.isEmpty();
        }

        for (CommentAttachment newAttachment : mAttachments) {
            if (!mParentComment.hasAttachment(newAttachment.getFileId())) {
                return true;
            }
        }

        return mAttachments.size() != mParentComment.getAttachmentCount();
    }

    /**
     * True when an opinion is added, removed or swapped for one with another id; the first clause
     * returns before the third can read a null parent opinion.
     */
    private boolean isOpinionChanged() {
        if (mParentComment == null) {
            return mOpinion != null;
        }

        return (mOpinion != null && mParentComment.getOpinion() == null)
                || (mOpinion == null && mParentComment.getOpinion() != null)
                || (mOpinion != null && mParentComment.getOpinion().id != mOpinion.id);
    }

    /**
     * In edit mode the comment has changed if its text, opinion or attachments differ from the
     * original; in post mode any text, opinion or attachment counts.
     */
    public boolean isCommentChanged() {
        if (mIsEditMode) {
            return !Html.fromHtml(mParentComment.getCommentText()).toString().equals(mCommentText.getText().toString()) || isOpinionChanged() || isAttachmentsChanged();
        } else {
            return !(mCommentText.getText().toString().isEmpty() && mOpinion == null && mAttachments.isEmpty());
        }
    }

    /**
     * Only text enables posting; an opinion or attachments alone do not.
     */
    public boolean isPostEnabled() {
        return !Extensions.isNullOrEmpty(mCommentText.getText().toString());
    }
}
