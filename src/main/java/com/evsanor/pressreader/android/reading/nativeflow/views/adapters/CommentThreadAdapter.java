/*
 * Adapts a comment thread for a RecyclerView: position 0 is a header with the article title and
 * the article's vote tally, and every later position shows one comment from the CommentsThread,
 * offset by one. Views never change the data themselves; each tap becomes a Message with a fixed
 * code on the Handler given to the constructor, and vote and delete taps carry a CommentInfo with
 * the adapter position. Comment rows have a full bind that fills in content, click handlers and
 * per-user actions, and a content-only bind that can skip all listeners. All comment rows share
 * one bitmap cache, which destroy() empties. Static helpers turn a post time into either a
 * relative age or a date and time.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.opinion.OpinionHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentAttachment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentImage;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentVideoAttachment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentsThread;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleFontSizeManager;
import com.evsanor.pressreader.android.reading.simple.ArticleGallery;
import com.evsanor.pressreader.android.reading.simple.ArticleImages;
import com.evsanor.pressreader.android.reading.simple.CommentsImages;
import com.evsanor.pressreader.android.view.ContextActionPopupDialog;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The item count is the number of comments plus one for the header, so adapter position p holds
 * the comment at index p - 1.
 */
public class CommentThreadAdapter extends RecyclerViewAdapter {

    /**
     * Both formats are built once, when the class is initialized, from the application instance,
     * and every formatPostDate call reuses them.
     */
    private static final java.text.DateFormat sDateFormat = DateFormat.getMediumDateFormat(GApp.sInstance);
    private static final java.text.DateFormat sTimeFormat = DateFormat.getTimeFormat(GApp.sInstance);

    /**
     * Every user action in the header and in comment rows is sent here as a Message; destroy()
     * sets it to null.
     */
    private Handler mHandler;
    private LayoutInflater mInflater;
    /**
     * LruCache counts entries by default, so this holds up to 20 bitmaps whatever their size; one
     * instance is handed to every comment row's image strip.
     */
    private LruCache<Image, Bitmap> mImageCache = new LruCache<Image, Bitmap>(20);
    private CommentsThread mCommentsThread;
    private Service mCurrentService;

    /**
     * Only position 0 gets TYPE_HEADER; every other position is TYPE_COMMENT.
     */
    public static final int TYPE_COMMENT = 0;
    public static final int TYPE_HEADER = 1;

    public CommentThreadAdapter(CommentsThread thread, Handler handler, Service currentService) {
        mCommentsThread = thread;

        mHandler = handler;
        mCurrentService = currentService;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is taken again from the parent's context on every call, so it always
        // matches the RecyclerView currently creating holders.
        mInflater  = LayoutInflater.from(parent.getContext());
        return  (viewType != TYPE_HEADER)
                ? new CommentViewHolder(mInflater.inflate(R.layout.article_comments_comment, parent, false))
                : new HeaderViewHolder(mInflater.inflate(R.layout.article_comments_header, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The header gets the whole thread. A comment row gets the index minus one both as the
        // item to show and as its position, so adapter position 3 binds comment 2 and bindHandlers
        // later adds one to report 3 again.
        if(viewHolder.getItemViewType() == TYPE_HEADER)
            ((HeaderViewHolder)viewHolder).bind(mCommentsThread);
        else{
            // Position 0 is the header, so comments are shifted by one
            ((CommentViewHolder)viewHolder).bind(position - 1, mCommentsThread.get(position - 1), mHandler, mCurrentService, mImageCache);
        }
    }



    @Override
    public int getItemCount() {
        // An empty thread still gives one item, the header alone.
        return  mCommentsThread.commentCount() + 1;
    }

    /**
     * Non-static inner class, so it reads the adapter's mCommentsThread and mHandler directly
     * instead of through bind parameters.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mArticleTitle;
        private TextView mVoteUpCount;
        private TextView mVoteDownCount;
        private ImageView mVoteUp;
        private ImageView mVoteDown;
        private ImageView mVoteBarUp;
        private ImageView mVoteBarDown;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            mArticleTitle = (TextView) itemView.findViewById(R.id.article_title);

            mVoteUpCount = (TextView) itemView.findViewById(R.id.vote_up_count);
            mVoteDownCount = (TextView) itemView.findViewById(R.id.vote_down_count);

            mVoteUp = (ImageView) itemView.findViewById(R.id.vote_up_image);
            mVoteDown = (ImageView) itemView.findViewById(R.id.vote_down_image);

            mVoteBarUp = (ImageView) itemView.findViewById(R.id.vote_bar_up);
            mVoteBarDown = (ImageView) itemView.findViewById(R.id.vote_bar_down);
        }

        /**
         * Title and counters come from the thread parameter, but the bar weights and click checks
         * read mCommentsThread; from onBindViewHolder both refer to the same object.
         */
        public void bind(CommentsThread thread) {
            mArticleTitle.setText(thread.getArticleTitle());
            setupVoteButtons(thread.getCurrentArticleVote(), thread.getLikeItVotes(), thread.getHateItVotes(), mVoteUp, mVoteDown, mVoteUpCount, mVoteDownCount, R.color.black);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mVoteBarUp.getLayoutParams();
            // LinearLayout hands out spare space in proportion to weight, so 30 likes and 10
            // dislikes split it 3:1 between the up and down bars.
            params.weight =  mCommentsThread.getLikeItVotes();
            mVoteBarUp.setLayoutParams(params);

            params = (LinearLayout.LayoutParams)mVoteBarDown.getLayoutParams();
            params.weight =  mCommentsThread.getHateItVotes();
            mVoteBarDown.setLayoutParams(params);

            ((ViewGroup)mVoteUp.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener sits on the icon's parent, so the whole group is the touch
                    // target; an up vote that is already cast sends nothing, and any other state
                    // sends code 100000 with arg1 = 1.
                    if (mCommentsThread.getCurrentArticleVote() != 1) {
                        mHandler.sendMessage(mHandler.obtainMessage(100000, 1, 0));
                    }
                }
            });

            ((ViewGroup)mVoteDown.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the up vote, with arg1 = -1, skipped when the article is already
                    // voted down.
                    if (mCommentsThread.getCurrentArticleVote() != -1) {
                        mHandler.sendMessage(mHandler.obtainMessage(100000, -1, 0));
                    }
                }
            });
        }
    }

    /**
     * Shared by the header and the comment rows: it fills both counters from format strings and
     * tints the two icons. A vote of 1 makes the up icon green and -1 makes the down icon red; any
     * other value, such as 0, leaves both in idDefaultColor. mutate() gives each icon its own
     * drawable state, so the tint does not spread to other views that use the same drawable.
     */
    private static void setupVoteButtons(int currentVote, int totalUpVote, int totalDownVote, ImageView voteUpImageView, ImageView voteDownImageView, TextView voteUpCount, TextView voteDownCount, int idDefaultColor) {
        final Resources resources = GApp.sInstance.getResources();

        voteUpCount.setText(resources.getString(R.string.bump_it_counter, totalUpVote));
        voteDownCount.setText(resources.getString(R.string.dump_it_counter, totalDownVote));

        voteDownImageView.getDrawable().mutate().
                setColorFilter(
                        currentVote == -1 ? resources.getColor(R.color.red) : resources.getColor(idDefaultColor),
                        PorterDuff.Mode.SRC_IN);

        voteUpImageView.getDrawable().mutate().
                setColorFilter(
                        currentVote == 1 ? resources.getColor(R.color.green) : resources.getColor(idDefaultColor),
                        PorterDuff.Mode.SRC_IN);
    }

    /**
     * Static and public, so it can be bound outside this adapter. Its layout may lack the divider,
     * action frame or opinion container, and each of those is checked for null before use.
     */
    public static class CommentViewHolder extends RecyclerViewAdapter.ViewHolderEx {
        private final View mActionFrame;
        private TextView mPostDate;
        private TextView mText;
        private ImageView mAvatar;
        private TextView mAvatarPlaceholder;
        private TextView mUsername;
        private View mDelete;
        private View mReply;
        private View mEdit;

        private ImageView mVoteUp;
        private ImageView mVoteDown;
        private TextView mVoteUpCount;
        private TextView mVoteDownCount;
        private final View mHeader;
        private View mCommentFrame;

        private CommentsImages mCommentImages;
        private CommentsImages mCommentVideos;

        /**
         * Prefix for avatar URLs that do not start with "http".
         */
        private final String mBaseImageUrl;
        private final TextView mTextMore;
        private final View mContextMenu;
        private final ViewGroup mOpinionContainer;
        private OpinionHolder mOpinionHolder;

        private View mDivider;

        public CommentViewHolder(View v) {
            super(v);

            mDivider = v.findViewById(R.id.divider);
            mHeader = v.findViewById(R.id.comment_layout_header);
            mCommentFrame = v.findViewById(R.id.comment_layout);
            mCommentImages = (CommentsImages) v.findViewById(R.id.comment_images);
            mCommentVideos = (CommentsImages) v.findViewById(R.id.comment_videos);
            mAvatarPlaceholder = ((TextView)v.findViewById(R.id.avatar_placeholder));
            mAvatar = ((ImageView)v.findViewById(R.id.avatar));
            mUsername = ((TextView)v.findViewById(R.id.username));
            mPostDate = ((TextView)v.findViewById(R.id.post_date));
            mContextMenu = v.findViewById(R.id.context_menu);
            mText = (TextView) v.findViewById(R.id.text);
            mTextMore = ((TextView)v.findViewById(R.id.text_more));
            mOpinionContainer = (ViewGroup) v.findViewById(R.id.opinion_root_container);


            // The delete, reply, edit and vote views are looked up only when the action frame
            // exists. Without it they stay null, and only the content-only bind may be used,
            // because setupActions and bindHandlers use them without checks.
            mActionFrame = v.findViewById(R.id.comment_action_frame);
            if(mActionFrame != null) {
                // The parents of these views are kept, so visibility changes and clicks apply to
                // each whole button group rather than only its inner view.
                mDelete = (View) v.findViewById(R.id.delete).getParent();
                mReply = (View) v.findViewById(R.id.reply).getParent();
                mEdit = (View) v.findViewById(R.id.edit).getParent();

                mVoteUp = (ImageView) v.findViewById(R.id.vote_up);
                mVoteDown = (ImageView) v.findViewById(R.id.vote_down);

                mVoteUpCount = (TextView) v.findViewById(R.id.vote_up_count);
                mVoteDownCount = (TextView) v.findViewById(R.id.vote_down_count);
            }

            mBaseImageUrl = GApp.sInstance.getResources().getString(R.string.base_image_url);;
        }

        /**
         * Cancelling the avatar's Glide request before the base cleanup stops a pending load from
         * landing in a holder that now shows another comment.
         */
        @Override
        public void clean() {
            Glide.clear(mAvatar);
            super.clean();
        }

        public View getItemView(){
            return itemView;
        }

        /**
         * The order matters: the content bind creates mOpinionHolder, bindHandlers attaches a
         * controller to it only if it exists, and setupActions then sets the vote tints and the
         * visibility of the author-only buttons.
         */
        public void bind(int position, Comment comment, Handler handler, Service currentService, LruCache<Image, Bitmap> imageCache){
            bind(position, comment, imageCache, false);
            bindHandlers(position, comment, handler);
            setupActions(comment, currentService);
        }

        /**
         * With isGareedy true, no listeners are set for expanding text, opening images or playing
         * videos. A null imageCache is replaced by a new 20-entry cache that only this call uses.
         */
        public void bind(int position, Comment comment, LruCache<Image, Bitmap> imageCache, boolean isGareedy){
            // INVISIBLE rather than GONE keeps the first comment's divider space while hiding the
            // line.
            if(mDivider != null)
                mDivider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

            applyFonts();
            String author = comment.getAuthor();
            long posted = comment.getPostTime();

            mUsername.setText(author);
            mPostDate.setText(CommentThreadAdapter.formatPostDate(posted));

            // The avatar and its placeholder are set to opposite visibilities from the same
            // hasAvatar() check, so exactly one of them shows.
            mAvatarPlaceholder.setVisibility(comment.hasAvatar() ? View.GONE : View.VISIBLE);
            mAvatar.setVisibility(comment.hasAvatar() ? View.VISIBLE : View.GONE);
            if(comment.hasAvatar()){
                String url = comment.getAvatarUrl();
                // Protocol-relative URL
                if(url.startsWith("//"))
                    url = "http:" + url;
                url = String.format("%s&width=%s&height=%s", url.startsWith("http") ? url : mBaseImageUrl + url, GlobalConfiguration.getDimensionSize(24), GlobalConfiguration.getDimensionSize(24));
                Glide.with(GApp.sInstance).load(url).into(mAvatar);
            } else {
                // Clearing stops a recycled row from keeping or later receiving the avatar of the
                // comment it showed before.
                Glide.clear(mAvatar);
                mAvatarPlaceholder.setText(comment.getAuthorShortNickName());
            }

            // A deleted comment keeps its text area, which formatTextBody fills with the deleted
            // notice, but loses its author header and action buttons.
            mHeader.setVisibility(comment.isDeleted() ? View.GONE : View.VISIBLE);
            if(mActionFrame != null)
                mActionFrame.setVisibility(comment.isDeleted() ? View.GONE : View.VISIBLE);

            // Reset on every bind because holders are recycled; the "more" link is shown again
            // only by the layout check below.
            mTextMore.setVisibility(View.GONE);

            // Comments start collapsed to 10 lines, with an ellipsis at the end of the last one.
            mText.setEllipsize(TextUtils.TruncateAt.END);
            mText.setMaxLines(10);

            mText.setText(Html.fromHtml(formatTextBody(comment)));

            if(!isGareedy) {
                // The listener removes itself on its first call, so it runs once per bind. The
                // link appears only when the layout has exactly 10 lines and the last one (index
                // 9) was cut: a 14-line comment shows it, while a comment of exactly 10 lines has
                // no ellipsis and does not.
                mText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        Layout layout = mText.getLayout();
                        if (layout != null && layout.getLineCount() == 10 && layout.getEllipsisCount(9) > 0) {
                            mTextMore.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // A tap on either the text or the link lifts the line limit and hides the link;
                // the next bind collapses the text to 10 lines again.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mText.setMaxLines(Integer.MAX_VALUE);
                        mTextMore.setVisibility(View.GONE);
                    }
                };
                mTextMore.setOnClickListener(listener);
                mText.setOnClickListener(listener);
            }


            mCommentFrame.setBackgroundResource(comment.getColorOnView());
            // The cast applies to the whole product, so DPI is not truncated before it is
            // multiplied. With DPI 2.75 a top-level comment gets 2.75 * 20 = 55 px of left padding
            // and a reply gets 2.75 * 40 = 110 px.
            mCommentFrame.setPadding((int) (GlobalConfiguration.DPI * 20 * (comment.getParentComment() == null ? 1 : 2)), mCommentFrame.getPaddingTop(), mCommentFrame.getPaddingRight(), mCommentFrame.getPaddingBottom());

            // Computed after the left padding is set. On a 1080 px screen, a reply with 110 px
            // left padding and right padding R leaves 970 - R px for attachments.
            int availableWidth = GlobalConfiguration.getRealScreenSize(GApp.sInstance).x - mCommentFrame.getPaddingLeft() - mCommentFrame.getPaddingRight();

            // Both strips are emptied on every bind, even for comments with no attachments, so a
            // recycled row never keeps the previous comment's thumbnails.
            mCommentImages.removeAllViews();
            mCommentVideos.removeAllViews();
            if(comment.hasAttachments()){
                if(comment.hasAttachedImages()){
                    // Each attachment is wrapped in a CommentImage so the strip and the gallery
                    // can handle it as an Image.
                    final List<Image> images = new ArrayList<Image>(comment.getImageAttachments().size());
                    for(CommentAttachment imageAttachment : comment.getImageAttachments()){
                        images.add(new CommentImage(imageAttachment));
                    }
                    if(imageCache == null)
                        imageCache = new LruCache<Image, Bitmap>(20);
                    mCommentImages.setImageCache(imageCache);
                    if(!isGareedy) {
                        // imageCache is reassigned above, so the anonymous listener needs this
                        // final copy.
                        final LruCache<Image, Bitmap> finalImageCache = imageCache;
                        mCommentImages.setListener(new ArticleImages.Listener() {
                            @Override
                            public void onImageClick(Image image) {
                                CommentViewHolder.this.onImageClick(image, images, finalImageCache);
                            }
                        });
                    }

                    mCommentImages.loadImages(images, null, null, availableWidth);
                }

                if(comment.hasAttachedVideos()){
                    final List<Image> videos = new ArrayList<Image>();
                    for(CommentAttachment imageAttachment : comment.getVideoAttachments()){
                        videos.add(new CommentImage(imageAttachment));
                    }
                    if(!isGareedy) {
                        mCommentVideos.setListener(new ArticleImages.Listener() {
                            @Override
                            public void onImageClick(Image image) {
                                // The cast expects every video attachment to be a
                                // CommentVideoAttachment. The activity is started from the
                                // application context, which Android allows only with
                                // FLAG_ACTIVITY_NEW_TASK.
                                CommentVideoAttachment video = (CommentVideoAttachment) ((CommentImage) image).getCommentAttachment();
                                GApp.sInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoUrl())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        });
                    }

                    mCommentVideos.loadImages(videos, null, null, availableWidth);
                }
            }

            // A new OpinionHolder is built on every bind that has an opinion. When there is none,
            // hiding is posted to the view's queue rather than done at once, and mOpinionHolder is
            // cleared so bindHandlers attaches no controller.
            if(mOpinionContainer != null) {
                if (comment.getOpinion() != null) {
                    mOpinionContainer.setVisibility(View.VISIBLE);
                    mOpinionHolder = new OpinionHolder(mOpinionContainer);
                    mOpinionHolder.setOpinion(comment.getOpinion());
                } else {
                    mOpinionContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            mOpinionContainer.setVisibility(View.GONE);
                        }
                    });
                    mOpinionHolder = null;
                }
            }
        }

        /**
         * Runs on every bind, so a font size change reaches recycled rows when they are bound
         * again.
         */
        private void applyFonts() {
            ArticleFontSizeManager.setFontSizeAuthor(mUsername);
            ArticleFontSizeManager.setFontSizeAuthor(mPostDate);
            ArticleFontSizeManager.setFontSizeText(mText);
            ArticleFontSizeManager.setFontSizeText(mTextMore);
        }

        /**
         * Opens a full-screen dialog whose gallery starts at the tapped image and can browse all
         * of the comment's images through the shared cache; dismissing the dialog clears the
         * gallery. A null image opens nothing.
         */
        private void onImageClick(Image image, List<Image> images, LruCache<Image, Bitmap> imageCache) {
            if (image == null)
                return;

            final Dialog dialog = new Dialog(itemView.getContext(), android.R.style.Theme_Black_NoTitleBar);

            final ArticleGallery articleGallery = new ArticleGallery(itemView.getContext(), null);
            dialog.setContentView(articleGallery);

            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            articleGallery.clear();
                        }
                    }
            );


            articleGallery.showImages(images, image, imageCache, null, false);
            dialog.show();
        }

        /**
         * Comment rows use grey as the default tint and also color the counter text to match the
         * vote. Whether the comment is the user's own is decided by comparing account numbers: on
         * the user's own comment the vote buttons are hidden and edit and delete are shown, on
         * anyone else's it is the other way round; reply is never changed here.
         */
        private void setupActions(Comment comment, final Service currentService) {
            setupVoteButtons(comment.getCurrentVote(), comment.getLikeItVotes(), comment.getHateItVotes(), mVoteUp, mVoteDown, mVoteUpCount, mVoteDownCount, R.color.grey_1);

            mVoteUpCount.setTextColor(itemView.getResources().getColor(comment.getCurrentVote() == 1 ? R.color.green : R.color.grey_1));
            mVoteDownCount.setTextColor(itemView.getResources().getColor(comment.getCurrentVote() == -1 ? R.color.red : R.color.grey_1));

            boolean isCurrentUserComment = currentService.getAccountNumber() == comment.getUserAccountNumber();
            ((View)mVoteUp.getParent()).setVisibility(isCurrentUserComment ? View.GONE : View.VISIBLE);
            ((View)mVoteDown.getParent()).setVisibility(isCurrentUserComment ? View.GONE : View.VISIBLE);

            mEdit.setVisibility(isCurrentUserComment ? View.VISIBLE : View.GONE);
            mDelete.setVisibility(isCurrentUserComment ? View.VISIBLE : View.GONE);
        }

        /**
         * Message codes sent: 200006 to open the author, 100001 to vote, 100002 to delete, 100003
         * to reply, 100004 to edit, 100005 to share and 200007 to open an opinion. CommentInfo
         * carries position + 1, the adapter position including the header, so comment index 2 is
         * reported as 3.
         */
        private void bindHandlers(final int position, final Comment comment, final Handler msgHandler) {
            mUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The username opens the author only when a profile name exists, while the
                    // placeholder below sends the message in every case.
                    if(!TextUtils.isEmpty(comment.getAuthorProfileName()))
                        msgHandler.sendMessage(msgHandler.obtainMessage(200006, comment));
                }
            });
            mAvatarPlaceholder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgHandler.sendMessage(msgHandler.obtainMessage(200006, comment));
                }
            });
            ((View)mVoteUp.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-casting the vote already held does nothing; the receiver gets the
                    // comment, the direction and the adapter position.
                    if (comment.getCurrentVote() != 1) {
                        msgHandler.sendMessage(msgHandler.obtainMessage(100001, new CommentInfo(comment, 1, position + 1)));
                    }
                }
            });

            ((View)mVoteDown.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.getCurrentVote() != -1) {
                        msgHandler.sendMessage(msgHandler.obtainMessage(100001, new CommentInfo(comment, -1, position + 1)));
                    }
                }
            });

            mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete reuses CommentInfo with a vote of 0, as it carries no direction.
                    msgHandler.sendMessage(msgHandler.obtainMessage(100002, new CommentInfo(comment, 0, position + 1)));
                }
            });
            mReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgHandler.sendMessage(msgHandler.obtainMessage(100003, comment));
                }
            });
            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgHandler.sendMessage(msgHandler.obtainMessage(100004, comment));
                }
            });
            mContextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu has a single entry, so only index 0 is handled, and it sends a
                    // share request.
                    CharSequence[] options = new CharSequence[]{v.getResources().getString(R.string.share_comment)};
                    ContextActionPopupDialog dialog = new ContextActionPopupDialog(v.getContext(), options);
                    dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                            if (which == 0)
                                msgHandler.sendMessage(msgHandler.obtainMessage(100005, comment));
                        }
                    });
                    dialog.show(mContextMenu);
                }
            });
            // A holder exists only if the content bind just found an opinion on this comment.
            if(mOpinionHolder != null)
                OpinionController.takeControfOf(mOpinionHolder, new OpinionController.Listener() {
                    @Override
                    public void open(Opinion opinion) {
                        msgHandler.sendMessage(msgHandler.obtainMessage(200007, opinion));
                    }

                    @Override
                    public void notifyDataSetChanged() {
                    }
                });

        }

        private String formatTextBody(Comment comment) {
            if(comment.isDeleted())
                return String.format("<i>%s</i>", itemView.getResources().getString(R.string.deleted_comment));

            if(comment.getParentComment() == null || comment.getParentComment().isDeleted())
                return comment.getCommentText();

            return String.format("<b>@%s</b> %s", comment.getParentComment().getAuthor(), comment.getCommentText());
        }

        /**
         * This overrides the background chosen in bind only until the row is bound again.
         */
        public void setCommentFrameBackgroundResource(@DrawableRes int backgroundRes){
            mCommentFrame.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * Payload for the vote and delete messages: vote is 1 or -1 for votes and 0 for delete, and
     * position is the adapter position including the header.
     */
    public static class CommentInfo {
        public Comment comment;
        public int vote;
        public int position;

        public CommentInfo(Comment comment, int vote, int position) {
            this.comment = comment;
            this.vote = vote;
            this.position = position;
        }
    }

    /**
     * Empties the shared bitmap cache and drops the handler, so no later message reaches it
     * through this adapter.
     */
    public void destroy() {
        ViewUtils.clearCache(mImageCache);
        mHandler = null;
    }


    /**
     * hoursDifference truncates, so 90 minutes ago counts as 1 hour and gives the hours-ago text,
     * 45 minutes gives 0 hours and the minutes-ago text with 45, and 30 hours gives a bullet, the
     * date, a non-breaking space and the time. A post time 30 minutes in the future also truncates
     * to 0 hours and so shows -30 minutes.
     */
    public static String formatPostDate(long posted) {
        int hours = hoursDifference(System.currentTimeMillis(), posted);
        return hours > 23
                ? String.format("\u2022 %s\u00a0%s", sDateFormat.format(posted), sTimeFormat.format(posted))
                : hours > 0
                ? GApp.sInstance.getResources().getString(R.string.hours_ago, Integer.toString(hours))
                : GApp.sInstance.getResources().getString(R.string.minutes_ago, Integer.toString(minsDifference(System.currentTimeMillis(), posted)));
    }

    /**
     * Integer division truncates toward zero, and the result is cast to int.
     */
    private static  int minsDifference(long d1, long d2) {
        return (int) ((d1 - d2) / (60 * 1000));
    }

    /**
     * Truncates toward zero like minsDifference, so a difference of 23 h 59 min is still 23.
     */
    private static  int hoursDifference(long d1, long d2) {
        return (int) ((d1 - d2) / (60 * 60 * 1000));
    }
}
