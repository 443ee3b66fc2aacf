/*
 * Builds and binds the feed card for a single article in a RecyclerView: title, byline line,
 * preview text, a scaled top image and an optional social block built from a JSON object.
 * FlowArticleView holds the article and social data, and on bind it hands them to an
 * ArticleViewHolder, first through bind and then extendWithSocialInfo. Top images are rendered to
 * a file from the issue's PdfDocumentController on an IO thread and decoded there. The resulting
 * bitmaps go into an IssueImageCacheManager that is passed into every bind, so holders bound with
 * the same manager reuse them. The holder's ImageView tag and the social body's tag record what is
 * already shown, so that rebinding the same content does no repeated work.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.core.utils.RetryWithDelay;
import com.evsanor.pressreader.android.newspaperview.CommentsBubble;
import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleFontSizeManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.SocialInfoBookmark;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.CommentThreadAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.utils.JSONUtil;
import com.evsanor.pressreader.android.view.utils.No2TapOnClickListener;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FlowArticleView implements FlowObject {
    private Article mArticle;
    /**
     * Optional and may stay null; extendWithSocialInfo treats null as no social data and clears
     * the social block.
     */
    private JsonObject mSocialInfo;

    public FlowArticleView(Article article) {
        mArticle = article;
    }

    public FlowArticleView(Article article, JsonObject socialInfo){
        this(article);
        mSocialInfo = socialInfo;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, FlowListener listener, IssueImageCacheManager imageCacheManager, ArticlePreviewLayoutManager layoutManager, ArticleHtmlController.Mode mode) {
        // The cast assumes the adapter built this holder through createViewHolder.
        ArticleViewHolder viewHolder = (ArticleViewHolder) holder;
        // Order matters: bind sets mArticle on the holder, and extendWithSocialInfo's click
        // handlers read that field later.
        viewHolder.bind(mArticle, listener, imageCacheManager, layoutManager, mode);
        viewHolder.extendWithSocialInfo(mSocialInfo, listener, imageCacheManager.imageLoaderManager);
    }

    @Override
    public int getType() {
        // A fixed value that must stay distinct from the values returned by other FlowObject
        // implementations sharing the same adapter.
        return 2;
    }

    @Override
    public long getItemId() {
        // Derived only from the article id, so two FlowArticleView objects for the same article
        // report the same item id.
        return mArticle.getLongArticleId().hashCode();
    }

    public int getPageNumber() {
        return mArticle.getPage().getNumber();
    }

    public Article getArticle() {
        return mArticle;
    }

    /**
     * Shared bitmap cache for rendered top images, keyed by image and target size. One instance is
     * passed to every bind, so holders reuse each other's decoded results.
     */
    public static class IssueImageCacheManager {
        /**
         * Source the page images are rendered from in getBitmapObservable; it is public so the
         * loader can reach it from the IO thread.
         */
        public PdfDocumentController mPdf;

        /**
         * Without an overridden sizeOf, androidx LruCache counts entries, so this holds at most 20
         * bitmaps whatever their byte size. Its methods are synchronized, which lets the IO-thread
         * loader and main-thread binds share it.
         */
        private LruCache<String, Bitmap> mCache = new LruCache<>(20);
        public ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance();

        /**
         * For example, an image whose hashCode is 17 requested at 600x400 gives the key "17
         * width=600 height=400". The same image at another size therefore occupies a separate
         * entry.
         */
        private String getKey(Image image, int width, int height) {
            return image.hashCode() + " width=" + width + " height=" + height;
        }

        public Bitmap getImage(Image image, int width, int height) {
            return mCache.get(getKey(image, width, height));
        }

        public void putImage(Bitmap bitmap, Image image, int width, int height) {
            mCache.put(getKey(image, width, height), bitmap);
        }

        public IssueImageCacheManager(PdfDocumentController pdf) {
            mPdf = pdf;
        }
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_flow_article, parent, false);
        return new ArticleViewHolder(v);
    }

    @NonNull
    private static Rect getDisplayRectangle(Context context) {
        // Filled by getWindowVisibleDisplayFrame with the window area not covered by system
        // decorations; GApp.getActivity must resolve the context to an Activity.
        Rect r = new Rect();
        Window window = GApp.getActivity(context).getWindow();
        View view = window.getDecorView();
        view.getWindowVisibleDisplayFrame(r);
        return r;
    }

    private static int getImageMaxHeight(Context context) {
        int imageMaxHeight = getDisplayRectangle(context).height();
        // A zero height means the visible frame was not available, so the full display height from
        // the resources is used as the cap instead.
        if (imageMaxHeight == 0) {
            imageMaxHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        return imageMaxHeight;
    }

    public static class ArticleViewHolder extends RecyclerViewAdapter.ViewHolderEx {

        /**
         * Pending top-image load. It is kept so clean() or a rebind can unsubscribe it before a
         * stale bitmap lands in a recycled view.
         */
        private Subscription loadImageTask;

        /**
         * Stored as the top ImageView's tag to record which image and size were last requested. An
         * identical rebind then skips the reload.
         */
        private static class ImageLoaderInfo {
            public Image image;
            public int width;
            public int height;

            public ImageLoaderInfo(Image image, int width, int height) {
                this.image = image;
                this.width = width;
                this.height = height;
            }
        }
        public Article mArticle;
        public final TextView title;
        public final TextView description;
        public final TextView status;

        public final ImageView image;

        private final ImageView contextMenu;

        public final ViewGroup socialBody;
        private final View socialInfo;
        private final ImageView social_info_icon_bumped;
        private final ImageView social_info_icon_bookmarked;
        private final TextView social_info_title;
        private final View socialInfo_green;
        private final ImageView social_info_icon_green;
        private final TextView social_info_title_green;
        private final CommentThreadAdapter.CommentViewHolder bumpedComment;
        private final CommentThreadAdapter.CommentViewHolder commentView;
        private final SocialInfoBookmark bookmarkedComment;
        /**
         * Rebuilt on every bind whose article has comments; it supplies the bubble bitmap drawn at
         * the end of the title.
         */
        private CommentsBubble mCommentBubble;

        /**
         * Per-holder cache of up to 20 comment images. It is handed to both comment holders so
         * their bind calls can reuse avatars across rebinds.
         */
        private LruCache<Image, Bitmap> mCommentImageCache = new LruCache<>(20);

        public ArticleViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            status = (TextView) itemView.findViewById(R.id.status);
            image = (ImageView) itemView.findViewById(R.id.image);
            contextMenu = (ImageView) itemView.findViewById(R.id.image_contextMenu);
            socialBody = (ViewGroup) itemView.findViewById(R.id.social_info_body);
            socialInfo = itemView.findViewById(R.id.social_info_info);
            social_info_icon_bumped = (ImageView) itemView.findViewById(R.id.social_info_icon_bumped);
            social_info_icon_bookmarked = (ImageView) itemView.findViewById(R.id.social_info_icon_bookmarked);
            social_info_title = (TextView) itemView.findViewById(R.id.social_info_text);
            socialInfo_green = itemView.findViewById(R.id.social_info_info_green);
            social_info_icon_green = (ImageView) itemView.findViewById(R.id.social_info_icon_green);
            social_info_title_green = (TextView) itemView.findViewById(R.id.social_info_text_green);
            // Applies typography once at creation; bindBase later refreshes only the font size on
            // each bind.
            ArticleFontSizeManager.setTypography(title, null, status, description);
            // The three social sub-views are created once per holder and re-added to socialBody on
            // each social bind, rather than inflated every time.
            bookmarkedComment = new SocialInfoBookmark(socialBody.getContext());
            bumpedComment = new CommentThreadAdapter.CommentViewHolder(LayoutInflater.from(socialBody.getContext()).inflate(R.layout.article_comments_comment_preview, socialBody, false));
            // The own-comment preview is inflated through a Theme_Pressreader wrapper, so its
            // styling comes from that theme instead of the list's context.
            commentView = new CommentThreadAdapter.CommentViewHolder(LayoutInflater.from(new ContextThemeWrapper(socialBody.getContext(), R.style.Theme_Pressreader)).inflate(R.layout.article_comments_comment_preview, socialBody, false));
        }

        @Override
        public void clean() {
            // Stops any running image load and drops the ImageView tag before the base cleanup. A
            // later bind therefore always starts a fresh load.
            clearImageLoader();
            super.clean();
        }

        private void clearImageLoader() {
            if (loadImageTask != null) {
                if (!loadImageTask.isUnsubscribed()) {
                    loadImageTask.unsubscribe();
                }
                loadImageTask = null;
            }

            // Clearing the tag forces the next bind to treat the image as not yet requested, even
            // if it is the same image and size.
            image.setTag(null);
        }

        private void setImage(Bitmap bitmap, float width, boolean animate) {
            if (bitmap != null) {
                // The bitmap is fitted to the target width only. For example, a target of 1080 and
                // a bitmap width of 540 give a scale of 2.0.
                float scale = width * 1.0f / bitmap.getWidth();
                Matrix matrix = new Matrix();

                // Only a change of more than 10% switches to MATRIX scaling. A 1000 px bitmap for
                // a 1080 px slot gives 1.08, so an identity matrix is set and the scale type is
                // left as it was.
                if (Math.abs(scale - 1.0f) > 0.1) {
                    image.setScaleType(ImageView.ScaleType.MATRIX);
                    matrix.preScale(scale, scale);
                }

                image.setImageMatrix(matrix);
                image.setImageBitmap(bitmap);

                // Freshly loaded bitmaps fade in over 300 ms; cache hits pass false and appear at
                // once.
                if (animate) {
                    image.setAlpha(0);
                    image.animate().alpha(1).setInterpolator(new LinearInterpolator()).setDuration(300);
                }
            }
        }

        public void bindBase(final Article article, final FlowListener listener, ArticleHtmlController.Mode mode) {
            // Font size is refreshed on every bind so that recycled holders follow the current
            // setting.
            ArticleFontSizeManager.updateFontSize(title, null, status, description);

            mArticle = article;
            String text = article.getTitle() != null ? article.getTitle().getText() : null;

            // The plain title path also clears the movement method, so a recycled holder that used
            // to show a bubble no longer intercepts taps as link clicks.
            if (text == null || article.getCommentsCount() <= 0) {
                title.setText(text);
                title.setMovementMethod(null);
            } else {
                mCommentBubble = new CommentsBubble(article);

                // Bubble size follows the title's line height, divided by GlobalConfiguration.DPI
                // and by 20. For example, a 60 px line height with DPI 3 gives a ratio of 1.0.
                float iconRatio = title.getLineHeight() * 1.0f / GlobalConfiguration.DPI / 20.0f;
                Bitmap bubbleBitmap = mCommentBubble.getBitmap(iconRatio);

                if (bubbleBitmap != null) {
                    // The no-break space keeps the bubble on the same line as the last word. The
                    // trailing "!" is only a placeholder character that the ImageSpan replaces, at
                    // index text.length()+1.
                    SpannableString ss = new SpannableString(text + "\u00A0!");
                    ss.setSpan(new ImageSpan(itemView.getContext(), bubbleBitmap, ImageSpan.ALIGN_BOTTOM), text.length()+1, text.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Tapping the bubble character opens the article's comments with no specific
                    // comment selected.
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            listener.showArticleComments(article, null);
                        }
                    }, text.length()+1, text.length()+2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    // Covers the title text itself, so tapping the title still opens the article
                    // once LinkMovementMethod takes over touch handling from the item's click
                    // listener.
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            listener.showArticle(article, article.getTopImage());
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Stops the clickable title from being drawn underlined like a link.
                            ds.setUnderlineText(false);
                        }
                    }, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    title.setText(ss);
                    // ClickableSpans only receive taps when a movement method such as
                    // LinkMovementMethod is set.
                    title.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // When the bubble bitmap cannot be produced, the title falls back to plain
                    // text with no spans.
                    title.setText(text);
                    title.setMovementMethod(null);
                }
            }

            // The status line is hidden only when there is no byline and the issue line would not
            // be shown either, that is in SmartFlow mode or when the article has no issue.
            if (article.getByline() == null && (mode == ArticleHtmlController.Mode.SmartFlow || article.getIssue() == null)) {
                status.setText(null);
                status.setVisibility(View.GONE);
            } else {
                // Outside SmartFlow with an issue, the line reads as issue title, medium-format
                // date and byline, separated by three spaces. A null or empty byline leaves an
                // empty last part.
                if(mode != ArticleHtmlController.Mode.SmartFlow && article.getIssue() != null) {
                    status.setText(String.format("%s   %s   %s", article.getIssue().getTitle(),
                            DateFormat.getMediumDateFormat(GApp.sInstance).format(article.getIssue().getDate()),
                            article.getByline() == null || article.getByline().isEmpty() ? "" : article.getByline().getText()));
                } else {
                    // Reaching this branch means the byline is non-null. With a null byline,
                    // SmartFlow mode or a missing issue would already have hidden the status line
                    // above.
                    status.setText(article.getByline().getText());
                }
                status.setVisibility(View.VISIBLE);
            }
        }

        public void bind(final Article article, final FlowListener listener, final IssueImageCacheManager imageCacheManager, final ArticlePreviewLayoutManager layoutManager, ArticleHtmlController.Mode mode) {

            // Cancels any fade-in left over from the previous item bound to this recycled view.
            image.clearAnimation();
            bindBase(article, listener, mode);

            // The context menu is offered only for articles with an issue; otherwise the button is
            // hidden.
            if (article.getIssue() == null) {
                contextMenu.setVisibility(View.GONE);
            }
            else {
                contextMenu.setVisibility(View.VISIBLE);
                contextMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.showContextMenu(article, v);
                    }
                });
            }

            // The whole card opens the article on a single click, using the same target as the
            // title span.
            itemView.setOnClickListener(new No2TapOnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    listener.showArticle(article, article.getTopImage());
                }
            });

            description.setText(article.getPreviewText());
            description.setVisibility(View.VISIBLE);

            // setBestImage is always called first because || evaluates it before the null check.
            // Its false result, or a missing top image, skips the image.
            boolean skipImage = !layoutManager.setBestImage(this) || article.getTopImage() == null;
            if (!skipImage && article.getTopImage() != null) {
                float aspectRatio = article.getTopImage().getMaxImageAspectRatio();
                // An aspect ratio of 0, meaning unknown, or one above 7 also skips the image, so
                // extreme strips are never shown in the card.
                skipImage = aspectRatio == 0 || aspectRatio > 7f;
            }

            if (skipImage) {
                this.image.setVisibility(View.GONE);
                clearImageLoader();
            } else {
                final Image topImage = article.getTopImage();
                // The image width is taken from the layout manager's maxWidth, which setBestImage
                // may have just set for this holder.
                final int imageWidth = layoutManager.maxWidth;

                // Height keeps the source rectangle's proportions at the target width, capped at
                // the visible window height. For example, width 1000 and a 500x300 rect give 600,
                // but with a 500 px window the result is 500.
                int imageheight = (int)Math.min(1.0f * imageWidth / topImage.getRect().width * topImage.getRect().height, getImageMaxHeight(itemView.getContext()));

                final int imageHeight = imageheight;

                ImageLoaderInfo info = (ImageLoaderInfo) this.image.getTag();
                // A reload happens only when no request is recorded, or the recorded image, width
                // or height differs. An identical rebind keeps the current bitmap and any pending
                // load.
                if (info == null || info.image == null || info.width != imageWidth || info.height != imageHeight || !info.image.equals(topImage)) {

                    // Cancels the previous request before a new one is recorded, so an older load
                    // cannot overwrite the new image.
                    clearImageLoader();

                    this.image.setTag(new ImageLoaderInfo(topImage, imageWidth, imageHeight));
                    this.image.setVisibility(View.VISIBLE);

                    Bitmap cachedImage = imageCacheManager.getImage(topImage, imageWidth, imageHeight);
                    if (cachedImage != null) {
                        // A cache hit is shown synchronously without the fade, which avoids a
                        // flash when items scroll back into view.
                        setImage(cachedImage, imageWidth, false);
                    } else {
                        // Clears the previous article's bitmap so it is not shown while the new
                        // one loads.
                        this.image.setImageDrawable(null);
                        // The 200 ms timer postpones the rendering work. If the holder is cleaned
                        // or rebound within that time, unsubscribing cancels the load before any
                        // file is rendered.
                        loadImageTask = Observable.timer(200, TimeUnit.MILLISECONDS)
                                .flatMap(new Func1<Long, Observable<Bitmap>>() {
                                    @Override
                                    public Observable<Bitmap> call(Long aLong) {
                                        return getBitmapObservable(imageCacheManager,
                                                topImage,
                                                imageWidth,
                                                imageHeight);
                                    }
                                })
                                .retryWhen(new RetryWithDelay(3, 500))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Bitmap>() {
                                    @Override
                                    public void onCompleted() { unsubscribe(); }

                                    @Override
                                    public void onError(Throwable e) {
                                        unsubscribe();
                                    }

                                    @Override
                                    public void onNext(Bitmap bitmap) {
                                        // The bitmap may be null when rendering or decoding
                                        // failed; setImage ignores null, so the view stays empty
                                        // in that case.
                                        setImage(bitmap, imageWidth, true);
                                    }
                                });
                    }
                }
            }

            // This only logs articles that may not be readable; it does not affect what is shown.
            if(!article.isPotentiallyAllowedToRead()) {
                Timber.w("!!!!!!", "potentialy buy:" + article.getTitle());
            }
        }

        @NonNull
        private Observable<Bitmap> getBitmapObservable(final IssueImageCacheManager imageCacheManager,
                                                       final Image image,
                                                       final int imageWidth,
                                                       final int height) {
            return Observable.create(new Observable.OnSubscribe<Bitmap>() {
                @Override
                public void call(Subscriber<? super Bitmap> subscriber) {

                    // The cache is checked again on the IO thread because another holder may have
                    // stored the same image and size during the 200 ms delay.
                    Bitmap result = imageCacheManager.getImage(image, imageWidth, height);

                    if (result == null) {
                        // Renders the image region from the PDF controller into a file at the
                        // requested size. A null or missing file leaves the result null.
                        File file = ArticleImageUtils.createImageBySize(imageCacheManager.mPdf, image, imageWidth, height);
                        // Skips decoding when the subscriber has already gone away, which avoids
                        // decoding a bitmap nobody will display.
                        if (!subscriber.isUnsubscribed() && file != null && file.exists()) {
                            try {
                                result = BitmapFactory.decodeFile(file.getAbsolutePath());
                            } catch (Exception | OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            // Only bitmaps for still-live requests are cached.
                            if (result != null && !subscriber.isUnsubscribed()) {
                                imageCacheManager.putImage(result, image, imageWidth, height);
                            }
                        }
                    }

                    // A null result is still emitted and then completed, so the retry logic sees
                    // success rather than an error when decoding yields nothing.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }
                }
            });
        }

        public void extendWithSocialInfo(JsonObject socialInfoObj, final FlowListener listener, ImageLoaderManager imageLoaderManager) {
            // The tag holds the last bound social object. An equal JsonObject means the block is
            // already built, but null never matches, so a null object always clears the block.
            if (socialInfoObj != null && socialInfoObj.equals(socialBody.getTag()))
                return;

            socialBody.setTag(socialInfoObj);
            // Removing all views detaches the reused comment and bookmark views, so they can be
            // added again below without already having a parent.
            socialBody.removeAllViews();
            socialInfo.setVisibility(View.GONE);
            socialInfo_green.setVisibility(View.GONE);

            // A JSON null is handled like a missing object: everything stays hidden.
            if (socialInfoObj == null || socialInfoObj.isJsonNull())
                return;

            // Each of these keys may be absent or a JSON array. Gson's getAsJsonArray throws
            // IllegalStateException if a present, non-null value is not an array.
            JsonElement userPosts = socialInfoObj.get("UserPosts");
            JsonElement bookmarks = socialInfoObj.get("Bookmarks");
            JsonElement votes = socialInfoObj.get("Votes");
            JsonElement otherUserPosts = socialInfoObj.get("OtherUserPosts");

            socialBody.setBackgroundResource(R.color.white);
            socialInfo.setBackgroundResource(R.color.white);

            boolean hasSocialInfo = false;
            // The user's own post takes priority. When present, the green header and the first own
            // comment are shown, and bookmarks, votes and other users' posts are ignored.
            if (userPosts != null && !userPosts.isJsonNull() && userPosts.getAsJsonArray().size() > 0) {
                socialBody.setBackgroundResource(R.color.pressreader_main_green);
                socialInfo_green.setVisibility(View.VISIBLE);
                addCommentBlock(new Comment(userPosts.getAsJsonArray().get(0).getAsJsonObject()), listener, imageLoaderManager);
            } else {
                // A mutable flag that addBookmarkBlock sets when it has shown a bookmarked
                // comment. The other users' comment below is then skipped, so at most one comment
                // block appears.
                NDWrapper<Boolean> profileAdded = new NDWrapper<>(false);

                if (bookmarks != null && !bookmarks.isJsonNull() && bookmarks.getAsJsonArray().size() > 0) {
                    socialInfo.setVisibility(View.VISIBLE);
                    hasSocialInfo = true;
                    social_info_icon_bookmarked.setVisibility(View.VISIBLE);
                    social_info_icon_bumped.setVisibility(View.GONE);
                    social_info_title.setText(R.string.bookmarked);
                    addBookmarkBlock(bookmarks, profileAdded);
                } else if (votes != null && !votes.isJsonNull() && votes.getAsJsonArray().size() > 0) {
                    socialInfo.setVisibility(View.VISIBLE);
                    hasSocialInfo = true;
                    social_info_icon_bookmarked.setVisibility(View.GONE);
                    social_info_icon_bumped.setVisibility(View.VISIBLE);
                    social_info_title.setText(R.string.bumped);
                }

                // Another user's first post is shown only when no bookmark comment was added. If
                // neither bookmarks nor votes set a header, the bumped header is set here as well.
                if (!profileAdded.value
                        && otherUserPosts != null && !otherUserPosts.isJsonNull() && otherUserPosts.getAsJsonArray().size() > 0) {
                    socialInfo.setVisibility(View.VISIBLE);
                    socialInfo.setBackgroundResource(R.color.comment_like);
                    if (!hasSocialInfo) {
                        social_info_icon_bookmarked.setVisibility(View.GONE);
                        social_info_icon_bumped.setVisibility(View.VISIBLE);
                        social_info_title.setText(R.string.bumped);
                    }

                    addBumpedCommentBlock(new Comment(otherUserPosts.getAsJsonArray().get(0).getAsJsonObject()), listener, imageLoaderManager);
                }
            }
        }

        public void addBumpedCommentBlock(final Comment comment, final FlowListener listener, final ImageLoaderManager imageLoaderManager) {
            // Only one bumped-comment view exists per holder; it is rebound here instead of
            // inflated.
            View bumpedCommentItemView = bumpedComment.getItemView();
            socialBody.addView(bumpedCommentItemView);
            bumpedCommentItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showArticleComments(mArticle, comment.getPostId());
                }
            });
            // Reuses the holder's comment image cache so rebinding the same comment does not fetch
            // its images again.
            bumpedComment.bind(0, comment, mCommentImageCache, true);
            // Replaces the white background set earlier in extendWithSocialInfo; the comment frame
            // is made transparent so this colour shows through.
            socialBody.setBackgroundResource(R.color.comment_like);
            bumpedComment.setCommentFrameBackgroundResource(R.color.transparent);
        }

        public void addCommentBlock(final Comment comment, final FlowListener listener, final ImageLoaderManager imageLoaderManager) {
            View itemView = commentView.getItemView();
            socialBody.addView(itemView);
            // Binds into the themed view created in the constructor, with the same per-holder
            // image cache as the bumped comment.
            commentView.bind(0, comment, mCommentImageCache, true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showArticleComments(mArticle, comment.getPostId());
                }
            });
            int commentColor = this.itemView.getResources().getColor(R.color.white);
            // A transparent frame lets the green background set by extendWithSocialInfo show
            // behind the user's own comment.
            commentView.setCommentFrameBackgroundResource(R.color.transparent);
        }

        private void addBookmarkBlock(JsonElement labels, NDWrapper<Boolean> profileAdded) {
            long start = System.currentTimeMillis();
            List<String> labelNames = new ArrayList<String>();
            // Every bookmark contributes its label names, but only the first bookmark with a
            // non-null Comment is shown as a comment.
            for (JsonElement o : labels.getAsJsonArray()) {
                JsonObject bookmarkObject = o.getAsJsonObject();

                JsonElement postLabels = bookmarkObject.get("Labels");
                if (postLabels != null && postLabels.isJsonArray()) {
                    for (JsonElement labelEl : postLabels.getAsJsonArray()) {
                        JsonObject labelObject = labelEl.getAsJsonObject();
                        // Each label object must have a string Name; labels without one cause
                        // getAsString to fail.
                        labelNames.add(labelObject.get("Name").getAsString());
                    }
                }

                // Each bookmark object needs a Comment key, which may hold JSON null. Once
                // profileAdded is true, later bookmarks with comments are not shown.
                if (!profileAdded.value && !bookmarkObject.get("Comment").isJsonNull()) {
                    socialBody.addView(bookmarkedComment);
                    bindBookmarkedComment(bookmarkedComment, bookmarkObject);
                    profileAdded.value = true;
                }
            }

            // When any labels exist, they replace the "bookmarked" header text. For example,
            // labels Tech and Daily give "Tech, Daily", and with none the header stays as set.
            if (labelNames.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (String label : labelNames) {
                    if (builder.length() > 0)
                        builder.append(", ");
                    builder.append(label);
                }
                social_info_title.setText(builder.toString());
            }
        }

        private void bindBookmarkedComment(SocialInfoBookmark view, JsonObject bookmarkObject) {
            // The bookmark must carry a UserProfile object with a string Nickname; PhotoUrl is
            // optional and read via JSONUtil.
            JsonObject userProfile = bookmarkObject.get("UserProfile").getAsJsonObject();
            String author = userProfile.get("Nickname").getAsString();
            view.txtUsername.setText(author);
            ArticleFontSizeManager.updateFontSize(null, null, view.txtUsername, view.txtText);

            String avatarUrl = JSONUtil.getAsString(userProfile, "PhotoUrl");
            boolean avatarUrlExists = !TextUtils.isEmpty(avatarUrl);
            // Exactly one of avatar image and placeholder is visible, depending on whether a photo
            // URL is present.
            view.txtAvatarPlaceholder.setVisibility(avatarUrlExists ? View.GONE : View.VISIBLE);
            view.txtAvatar.setVisibility(avatarUrlExists ? View.VISIBLE : View.GONE);

            if (avatarUrlExists) {
                // The avatar URL is the configured base image URL with the photo path appended,
                // plus width and height query values taken from
                // GlobalConfiguration.getDimensionSize(24).
                avatarUrl = String.format("%s%s&width=%s&height=%s",
                        GApp.sInstance.getResources().getString(R.string.base_image_url),
                        avatarUrl,
                        GlobalConfiguration.getDimensionSize(24),
                        GlobalConfiguration.getDimensionSize(24));

                Glide
                        .with(view.getContext())
                        .load(avatarUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(view.txtAvatar);
            } else {
                // Clearing Glide's request stops an earlier avatar load on this reused view from
                // filling it after the placeholder is shown.
                Glide.clear(view.txtAvatar);
                view.txtAvatarPlaceholder.setText(Comment.getAuthorShortNickName(author));
            }

            // The bookmarked comment is shown quoted and cut to ten lines with an end ellipsis,
            // and the more link stays hidden.
            view.txtMore.setVisibility(View.GONE);
            view.txtText.setEllipsize(TextUtils.TruncateAt.END);
            view.txtText.setMaxLines(10);
            view.txtText.setText(String.format("\"%s\"", bookmarkObject.get("Comment").getAsString()));
        }
    }
}
