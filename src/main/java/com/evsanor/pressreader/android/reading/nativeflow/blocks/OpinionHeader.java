/*
 * Binds an opinion's header card in the native reading flow: the title, a server-rendered map
 * sized to the view, tag labels, an optional featured comment, a follower count with follow and
 * unfollow buttons, and sections for leaders, supporters, related opinions, recent discussions and
 * popular articles. The constructor captures the opinion, tags, featured comment and the full JSON
 * response, and bindViewHolder reads them to fill the views cached by the nested ViewHolder, which
 * createViewHolder inflates. Most section binders hide their block first and rebuild it only when
 * the response holds data, so a recycled holder does not keep old rows. The "see all" links open a
 * paged dialog through showUsers, which fetches further pages on demand.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.net.OpinionService;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.opinion.OpinionHolder;
import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.RecyclerViewBuilder;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.SimpleUserViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleFontSizeManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.CommentThreadAdapter;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.paging.PaginationAdapter;
import com.evsanor.pressreader.android.view.paging.PaginationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * A flow item that turns one opinion response into the header card; its id and type come from
 * getItemId and getType below.
 */
public class OpinionHeader implements FlowObject {
    /**
     * Tag strings shown as labels; each element is read with getAsString, so the array is expected
     * to hold primitives.
     */
    private final JsonArray tags;
    /**
     * Optional comment shown under the title; when null the featured comment container is left
     * untouched.
     */
    private final Comment featureComment;
    /**
     * The whole opinion response; the section binders read the keys MostPopularArticles,
     * RecentUpdates, RelatedOpinions, NumberOfFollowers, RecentlyJoined and Leaders from it, and
     * the see-all dialogs reuse RecentlyJoined and Leaders as their first page.
     */
    private final JsonObject fullJsonObject;

    /**
     * Source of the id, title, follower count and followed flag; setButtonAndCounter reads its
     * count and flag each time it runs.
     */
    private Opinion opinion;
    /**
     * Replaced with a fresh holder on every bind that has a featured comment; only the most recent
     * one is kept.
     */
    private CommentThreadAdapter.CommentViewHolder featuredCommentViewHolder;

    public OpinionHeader(Opinion opinion, JsonArray tags, Comment featureComment, JsonObject respons) {
        this.opinion = opinion;
        this.tags = tags;
        this.featureComment = featureComment;
        this.fullJsonObject = respons;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, final FlowListener listener, FlowArticleView.IssueImageCacheManager issueImageCacheManager, ArticlePreviewLayoutManager mArticlePreviewLayoutManager, ArticleHtmlController.Mode mode) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        // Headline font size is applied before the text is set so the title is measured at the
        // user's chosen size.
        ArticleFontSizeManager.setFontSizeHeadline(holder.opinion_title);
        holder.opinion_title.setText(opinion.text);

        // Posting defers the work until after layout, since getWidth and getHeight return 0 on a
        // view that has not been measured yet.
        holder.opinion_map.post(new Runnable() {
            @Override
            public void run() {
                int glideViewWidth = holder.opinion_map.getWidth();
                int glideViewHeight = holder.opinion_map.getHeight();
                // Builds the map request from the measured size, e.g. a 1080 by 540 view for
                // opinion 42 gives "opinions/42/map?width=1080&height=540&visibleWidth=1080" after
                // the online view base URL; Locale.US keeps the digits ASCII whatever the device
                // locale.
                String url = String.format(Locale.US, "%sopinions/%d/map?width=%d&height=%d&visibleWidth=%d",
                        ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(ServiceManager.getPrimaryService()),
                        opinion.id,
                        glideViewWidth,
                        glideViewHeight,
                        glideViewWidth);
                Glide.with(viewHolder.itemView.getContext())
                        .load(url)
                        .into(holder.opinion_map);
            }
        });

        // Labels are only rebuilt when there is at least one tag; removeAllViews first so a rebind
        // does not append a second set.
        if (tags.size() > 0) {
            holder.opinion_tags.setVisibility(View.VISIBLE);
            holder.opinion_tags.removeAllViews();
            for (JsonElement element : tags) {
                // Inflated with attachToRoot false so the label keeps the layout params of the
                // tags container, then added by hand.
                View labelView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.opinion_trend_label, holder.opinion_tags, false);
                holder.opinion_tags.addView(labelView);
                TextView textView = (TextView) labelView.findViewById(R.id.title);
                textView.setText(element.getAsString());
                // Forces each label onto one line so long tags are cut instead of wrapping.
                textView.setSingleLine();
            }
        }

        if (featureComment != null) {
            holder.opinion_featured_comment_container.setVisibility(View.VISIBLE);
            // The container keeps its first child and holds the comment view at index 1; dropping
            // that child before adding a new one stops repeated binds from stacking comments.
            if (holder.opinion_featured_comment_container.getChildCount() > 1) {
                holder.opinion_featured_comment_container.removeViewAt(1);
            }
            featuredCommentViewHolder = new CommentThreadAdapter.CommentViewHolder(
                    LayoutInflater.from(holder.opinion_featured_comment_container.getContext()).inflate(R.layout.article_comments_comment_preview, holder.opinion_featured_comment_container, false));
            holder.opinion_featured_comment_container.addView(featuredCommentViewHolder.getItemView());
            // Bound at position 0 with no listener; the trailing flag is passed as true for this
            // preview layout.
            featuredCommentViewHolder.bind(0, featureComment, null, true);
            // A transparent frame and a hidden triangle make the comment sit flat inside the
            // header instead of looking like a reply bubble; INVISIBLE keeps the triangle's space
            // so the layout does not shift.
            featuredCommentViewHolder.setCommentFrameBackgroundResource(R.color.transparent);
            featuredCommentViewHolder.getItemView().findViewById(R.id.comment_triangle).setVisibility(View.INVISIBLE);
        }

        // Sets the count and the visible button before the click handlers are attached, so the
        // card first shows the state held in the opinion.
        setButtonAndCounter(holder);

        holder.opinion_btn_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button until the request finishes blocks a second tap from sending
                // a duplicate follow request.
                holder.opinion_btn_support.setEnabled(false);
                OpinionService.follow(opinion)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Opinion>() {
                            @Override
                            public void onCompleted() {
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the button is re-enabled so the user can retry; the
                                // count and buttons are not redrawn.
                                unsubscribe();
                                holder.opinion_btn_support.setEnabled(true);
                            }

                            @Override
                            public void onNext(Opinion opinionRes) {
                                holder.opinion_btn_support.setEnabled(true);
                                // Redraws the count and buttons from the held opinion, then
                                // broadcasts the returned opinion so other screens showing it can
                                // update.
                                setButtonAndCounter(holder);
                                GApp.sInstance.getBus().postEvent(new OpinionController.OpinionFollowChangedEvent(opinionRes));
                            }
                        });
            }
        });

        holder.opinion_btn_supporting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the support button, for unfollow: disabled during the request,
                // re-enabled on success or error.
                holder.opinion_btn_supporting.setEnabled(false);
                OpinionService.unfollow(opinion)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Opinion>() {
                            @Override
                            public void onCompleted() {
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                unsubscribe();
                                holder.opinion_btn_supporting.setEnabled(true);
                            }

                            @Override
                            public void onNext(Opinion opinionRes) {
                                holder.opinion_btn_supporting.setEnabled(true);
                                setButtonAndCounter(holder);
                                GApp.sInstance.getBus().postEvent(new OpinionController.OpinionFollowChangedEvent(opinionRes));
                            }
                        });
            }
        });

        // Each section binder works on its own block, so their order only affects which request to
        // the response fails first if a key is missing.
        bindLeaders(holder, listener);
        bindSupporters(holder, listener);
        bindRelatedOpinions(holder, listener);
        bindJoinDiscuss(holder, listener);
        bindFeaturedArticles(holder, listener);
    }

    private void bindFeaturedArticles(ViewHolder holder, FlowListener listener) {
        // The list's parent is treated as the whole section block, so hiding it hides the heading
        // too.
        ViewGroup featuredList = (ViewGroup) holder.itemView.findViewById(R.id.featured_list);
        View featuredBlock = (View) featuredList.getParent();
        featuredBlock.setVisibility(View.GONE);

        // Articles are shown only when this array is non-empty; otherwise the block stays hidden
        // from the line above.
        JsonArray articles = fullJsonObject.getAsJsonArray("MostPopularArticles");
        if (articles.size() > 0) {
            featuredBlock.setVisibility(View.VISIBLE);
            featuredList.removeAllViews();
            // At most two articles are shown, with a separator before every one after the first;
            // e.g. five articles give article, separator, article.
            for (int i = 0; i < articles.size() && i < 2; i++) {
                if (i > 0) {
                    featuredList.addView(ViewUtils.createItemSeparator(holder.itemView.getContext()));
                }
                final JsonObject item = articles.get(i).getAsJsonObject();
                final Article article = Article.Loader.parseArticleFromFeatured(item);
                View featuredArticleView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.opinion_featured_article_item, featuredList, false);

                TextView title = (TextView) featuredArticleView.findViewById(R.id.title);
                TextView status = (TextView) featuredArticleView.findViewById(R.id.status);
                TextView count = (TextView) featuredArticleView.findViewById(R.id.count);
                // Typography and font size are applied to the title and status only; the count
                // keeps its layout style.
                ArticleFontSizeManager.setTypography(title, null, status, null);
                ArticleFontSizeManager.updateFontSize(title, null, status, null);

                // A missing title yields null text rather than an exception.
                title.setText(article.getTitle() != null ? article.getTitle().getText() : null);
                // Status is the newspaper name and issue date joined by three spaces, e.g. "Daily
                // News   2 March"; both keys are read with getAsString, so they must be present.
                status.setText(String.format("%s   %s",
                        item.get("NewspaperName").getAsString(),
                        item.get("IssueDate").getAsString()));
                // The recruited count gets a leading plus sign, e.g. 12 shows as "+12".
                count.setText(String.format("+%d", item.get("NumberOfRecruitedPeople").getAsInt()));

                // Kept final so the click handler can choose whether to pass a parsed image.
                final JsonElement image = item.get("Image");
                // The image view is made visible and loaded only when the Image value is not JSON
                // null; otherwise it keeps its layout visibility.
                if (!image.isJsonNull()) {
                    ImageView imageView = (ImageView) featuredArticleView.findViewById(R.id.image);
                    imageView.setVisibility(View.VISIBLE);

                    // Loaded against the application context rather than the view's context.
                    Glide.with(GApp.sInstance)
                            .load(image.getAsJsonObject().get("Url").getAsString())
                            .into(imageView);
                }

                featuredArticleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The article opens with its parsed image, or null when the entry had
                            // none.
                            listener.showArticle(article, image.isJsonNull() ? null : Image.Loader.parse(image.getAsJsonObject()));
                        }
                    }
                });

                featuredList.addView(featuredArticleView);
            }
        }

    }

    private void bindJoinDiscuss(ViewHolder holder, FlowListener listener) {
        ViewGroup joinDiscussionList = (ViewGroup) holder.itemView.findViewById(R.id.join_discussion_list);
        View joinDiscussionBlock = (View) joinDiscussionList.getParent();
        // Hidden first so a holder rebound with no recent updates shows no section.
        joinDiscussionBlock.setVisibility(View.GONE);

        JsonArray updatesJArray = fullJsonObject.getAsJsonArray("RecentUpdates");
        if (updatesJArray.size() > 0) {
            joinDiscussionBlock.setVisibility(View.VISIBLE);
            joinDiscussionList.removeAllViews();
            // Shows up to two recent updates, each as a full article row with its bumped comment
            // underneath.
            for (int i = 0; i < updatesJArray.size() && i < 2; i++) {
                final JsonObject object = updatesJArray.get(i).getAsJsonObject();

                View joinDiscussionItem = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.opinion_join_discussuion_item, joinDiscussionList, false);
                // Reuses the flow's article holder so these rows look and behave like ordinary
                // article items.
                FlowArticleView.ArticleViewHolder articleViewHolder = new FlowArticleView.ArticleViewHolder(joinDiscussionItem);

                final Article article = Article.Loader.parseArticleFromUpdates(object);
                JsonObject post = object.getAsJsonObject("Post");
                // Vote and comment counts come from the Post object, not from the article JSON, so
                // they are copied onto the parsed article before binding.
                article.updateVoteData(0, post.get("LikeItVotes").getAsInt(), post.get("HateItVotes").getAsInt());
                article.setCommentsCount(post.get("PostsInArticle").getAsInt());
                // The same Post object also supplies the comment shown under the article.
                Comment comment = new Comment(post);

                // Binds in Opinion mode, then appends the comment block; the social area gets a
                // light grey background to set it apart from the header.
                articleViewHolder.bindBase(article, listener, ArticleHtmlController.Mode.Opinion);
                articleViewHolder.addBumpedCommentBlock(comment, listener, null);
                articleViewHolder.socialBody.setBackgroundResource(R.color.grey_light_5);

                joinDiscussionList.addView(articleViewHolder.itemView);
            }
        }
    }

    private void bindRelatedOpinions(ViewHolder holder, FlowListener listener) {
        ViewGroup relatedList = (ViewGroup) holder.itemView.findViewById(R.id.related_list);
        View relatedBlock = (View) relatedList.getParent();
        relatedBlock.setVisibility(View.GONE);
        // Total is read before the items so the count can show the full number even though at most
        // three rows are drawn.
        JsonObject related = fullJsonObject.getAsJsonObject("RelatedOpinions");
        final int relatedTotal = related.get("Total").getAsInt();
        if (relatedTotal > 0) {
            TextView relatedCount = (TextView) holder.itemView.findViewById(R.id.related_count);
            // Count shows the server total, e.g. Total 8 with three items shows "(8)" above three
            // rows.
            relatedCount.setText(String.format("(%d)", relatedTotal));
            relatedBlock.setVisibility(View.VISIBLE);
            relatedList.removeAllViews();
            JsonArray items = related.getAsJsonArray("Items");
            for (int i = 0; i < items.size() && i < 3; i++) {
                if (i > 0) {
                    relatedList.addView(ViewUtils.createItemSeparator(holder.itemView.getContext()));
                }
                // This local opinion shadows the header's opinion field, so inside the loop and
                // its listener "opinion" is the related one.
                final Opinion opinion = new Opinion(items.get(i).getAsJsonObject());
                // Inflated with no parent, so the row uses default layout params when added to the
                // list.
                final OpinionHolder opinionViewHolder = new OpinionHolder(LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.opinion_listview_item, null));
                opinionViewHolder.setOpinion(opinion);
                // OpinionController takes over the row's controls; open switches the flow to the
                // tapped opinion by its web name, and notifyDataSetChanged rebinds the row from
                // the same local opinion object.
                OpinionController.takeControfOf(opinionViewHolder, new OpinionController.Listener() {
                    @Override
                    public void open(Opinion opinion) {
                        listener.showOpinion(opinion.webName);
                    }

                    @Override
                    public void notifyDataSetChanged() {
                        opinionViewHolder.setOpinion(opinion);
                    }
                });
                // Text size follows the reader's font setting like the rest of the article text.
                ArticleFontSizeManager.setFontSizeText(opinionViewHolder.title);
                relatedList.addView(opinionViewHolder.itemView);
            }
        }
    }

    private void bindSupporters(final ViewHolder holder, final FlowListener listener) {
        // The follower count drives the count label, the see-all link and how many avatar slots
        // are built.
        JsonElement numberOfFollowersJ = fullJsonObject.get("NumberOfFollowers");
        int numberOfFollowers = numberOfFollowersJ.getAsInt();
        ViewGroup supporterListView = (ViewGroup) holder.itemView.findViewById(R.id.supporter_list);
        // List, see-all link and count text are reset up front so a holder rebound with zero
        // followers shows none of the previous values.
        supporterListView.setVisibility(View.GONE);
        holder.itemView.findViewById(R.id.supporter_see_all).setVisibility(View.GONE);
        ((TextView) holder.itemView.findViewById(R.id.supporter_count)).setText(null);
        if (numberOfFollowers > 0) {
            View seeAll = holder.itemView.findViewById(R.id.supporter_see_all);
            // The see-all link appears only when there are more than five followers, the number of
            // avatars drawn inline.
            seeAll.setVisibility(numberOfFollowers > 5 ? View.VISIBLE : View.GONE);
            // Copied into a final local so the click listener can capture it.
            final int finalNumberOfFollowers = numberOfFollowers;
            seeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllSupporters(v.getContext(), listener, finalNumberOfFollowers);
                }
            });
            TextView supporterCount = (TextView) holder.itemView.findViewById(R.id.supporter_count);
            supporterCount.setText(String.format("(%d)", finalNumberOfFollowers));

            supporterListView.setVisibility(View.VISIBLE);
            supporterListView.removeAllViews();
            JsonArray recentlyJoined = fullJsonObject.getAsJsonArray("RecentlyJoined");
            // Draws at most five avatars, reading entry i of RecentlyJoined for each; a weighted
            // Space goes before every avatar after the first, e.g. three followers give avatar,
            // space, avatar, space, avatar.
            for (int i = 0; i < numberOfFollowers && i < 5; i++) {
                if (i > 0) {
                    Space space = new Space(holder.itemView.getContext());
                    // Zero width with weight 1 lets the spaces share the leftover row width
                    // equally, spreading the avatars across the row.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, GlobalConfiguration.getDimensionSize(1));
                    lp.weight = 1;
                    space.setLayoutParams(lp);
                    supporterListView.addView(space);
                }

                View supporterItem = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.opinion_header_supporter_item, supporterListView, false);
                supporterListView.addView(supporterItem);

                final JsonObject object = recentlyJoined.get(i).getAsJsonObject();

                String nickName = object.get("Nickname").getAsString();
                final String userName = object.get("ProfileName").getAsString();
                TextView avatarPlaceholder = (TextView) supporterItem.findViewById(R.id.avatar_placeholder);
                // Placeholder text from the nickname stays under the avatar image, so it shows
                // while the image loads or when there is no photo.
                avatarPlaceholder
                        .setText(Comment.getAuthorShortNickName(nickName));

                String avatarPath = object.get("PhotoUrl").getAsString();
                // A photo is requested only for a non-empty path.
                if (!TextUtils.isEmpty(avatarPath)) {
                    int size = GlobalConfiguration.getDimensionSize(42);
                    // Appends width and height with "&", so the path is expected to carry a query
                    // already; the same size is used for both, e.g. a size of 84 gives
                    // "path&width=84&height=84".
                    String requestUrl = String.format("%s&width=%s&height=%s", avatarPath, size, size);
                    Glide.with(GApp.sInstance)
                            .load(requestUrl)
                            .crossFade()
                            .into((ImageView) supporterItem.findViewById(R.id.avatar));
                }

                // Tapping an avatar opens that user's profile by profile name; nothing happens if
                // no listener was given.
                supporterItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.showUser(userName);
                        }
                    }
                });
            }
        }
    }

    private void bindLeaders(ViewHolder holder, final FlowListener listener) {
        ViewGroup leaderListView = (ViewGroup) holder.itemView.findViewById(R.id.leader_list);
        View leaderBlock = (View) leaderListView.getParent();
        // Hidden first; shown only when Leaders is a non-empty array, so a null or other value
        // keeps the block hidden.
        leaderBlock.setVisibility(View.GONE);

        JsonElement leadersJ = fullJsonObject.get("Leaders");
        if (leadersJ.isJsonArray()) {
            final JsonArray leaders = leadersJ.getAsJsonArray();
            if (leaders.size() > 0) {
                leaderBlock.setVisibility(View.VISIBLE);

                View seeAll = holder.itemView.findViewById(R.id.leader_see_all);
                // See-all appears only when there are more than three leaders, the number of rows
                // drawn inline.
                seeAll.setVisibility(leaders.size() > 3 ? View.VISIBLE : View.GONE);
                seeAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's total is the local array size, unlike supporters which uses
                        // the server follower count.
                        showAllLeaders(v.getContext(), listener, leaders.size());
                    }
                });

                TextView leadersCount = (TextView) holder.itemView.findViewById(R.id.leader_count);
                // Count is the size of the returned array, e.g. five leaders show "(5)" above
                // three rows with two separators.
                leadersCount.setText(String.format("(%d)", leaders.size()));
                leaderListView.removeAllViews();
                for (int i = 0; i < leaders.size() && i < 3; i++) {
                    if (i > 0) {
                        leaderListView.addView(ViewUtils.createItemSeparator(holder.itemView.getContext()));
                    }
                    View leaderView = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.opinion_header_leader_item, leaderListView, false);
                    leaderListView.addView(leaderView);

                    final JsonObject object = leaders.get(i).getAsJsonObject();

                    // Nickname fills both the avatar placeholder and the title; the profile name
                    // is kept for the click handler.
                    String nickName = object.get("Nickname").getAsString();
                    final String userName = object.get("ProfileName").getAsString();

                    TextView avatarPlaceholder = (TextView) leaderView.findViewById(R.id.avatar_placeholder);
                    avatarPlaceholder
                            .setText(Comment.getAuthorShortNickName(nickName));

                    String avatarPath = object.get("PhotoUrl").getAsString();
                    if (!TextUtils.isEmpty(avatarPath)) {
                        int size = GlobalConfiguration.getDimensionSize(42);
                        String requestUrl = String.format("%s&width=%s&height=%s", avatarPath, size, size);
                        Glide.with(GApp.sInstance)
                                .load(requestUrl)
                                .crossFade()
                                .into((ImageView) leaderView.findViewById(R.id.avatar));
                    }

                    ((TextView) leaderView.findViewById(R.id.title)).setText(nickName);
                    // Location text is shown only when the value is a primitive; a JSON null or
                    // object hides the location view.
                    JsonElement locationJ = object.get("UserLocation");
                    TextView location = (TextView) leaderView.findViewById(R.id.location);
                    if (locationJ.isJsonPrimitive()) {
                        location.setText(locationJ.getAsString());
                    } else {
                        location.setVisibility(View.GONE);
                    }
                    ((TextView) leaderView.findViewById(R.id.count)).setText(String.format("+%d", object.get("NumberOfRecruitedPeople").getAsLong()));

                    leaderView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.showUser(userName);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the supporters dialog seeded with RecentlyJoined; the total is the follower count, so
     * paging continues past the preloaded entries.
     */
    private void showAllSupporters(Context context, FlowListener listener, int finalNumberOfFollowers) {
        showUsers(context, R.string.supporters, opinion.id, listener, fullJsonObject.getAsJsonArray("RecentlyJoined"), finalNumberOfFollowers, "followers");
    }

    /**
     * Opens the leaders dialog seeded with the Leaders array, paging against the "leaders"
     * endpoint.
     */
    private void showAllLeaders(Context context, final FlowListener listener, int total) {
        showUsers(context, R.string.opinion_leaders, opinion.id, listener, fullJsonObject.getAsJsonArray("Leaders"), total, "leaders");
    }

    /**
     * Builds and shows a dialog listing users for one opinion: the given array is the first page,
     * and the provider loads further pages from "Opinions/{id}/{reqest}" until the total is
     * reached.
     */
    private void showUsers(Context context, @StringRes int titleRes, final long opinionId, final FlowListener listener, JsonArray resentlyJoined, int total, final String reqest) {
        final RecyclerViewBuilder builder = new RecyclerViewBuilder(context);
        builder.setTitle(titleRes);

        // Copies the JSON array into a list so the provider can append later pages to it.
        List<JsonElement> list = new ArrayList<>(resentlyJoined.size());
        for (JsonElement e : resentlyJoined) {
            list.add(e);
        }
        PaginationProvider provider = new PaginationProvider("Opinions/" + opinionId + "/" + reqest, total, list) {
            @Override
            public Observable<Boolean> loadMore() {
                // Pages by offset: skip is the number of items already held, e.g. with five
                // preloaded users the first call sends skip=5 and take=PAGE_SIZE.
                return new JsonRequestHelper(ServiceManager.getPrimaryService(), mRequest)
                        .appendQueryParameter("useContentProxy", "true")
                        .appendQueryParameter("skip", String.valueOf(mItems.size()))
                        .appendQueryParameter("take", String.valueOf(PAGE_SIZE))
                        .appendQueryParameter("opinionId", String.valueOf(opinionId))
                        .appendQueryParameter("orderBy", "2")
                        .sendRequestAsync()
                        .map(new Func1<JsonElement, Boolean>() {
                            @Override
                            public Boolean call(JsonElement jsonElement) {
                                JsonObject result = jsonElement.getAsJsonObject();
                                // Each page refreshes the total from the response, then appends
                                // its Items, so the adapter's end depends on the latest server
                                // count.
                                totalItemCount = result.get("Total").getAsInt();

                                JsonArray jArray = result.getAsJsonArray("Items");
                                for (JsonElement jsonElementItem : jArray) {
                                    mItems.add(jsonElementItem);
                                }

                                return true;
                            }
                        });
            }
        };
        // Selecting a user closes the dialog before opening the profile, so the dialog does not
        // stay behind the user screen.
        SimpleUserViewHolder.OnUserListener localCloseDialog = new SimpleUserViewHolder.OnUserListener() {
            @Override
            public void showUser(String userName) {
                builder.dismisDialog();
                listener.showUser(userName);
            }
        };
        // The adapter pages through the provider and binds each JSON user into a simple user row.
        builder.setAdapter(new PaginationAdapter<JsonElement, SimpleUserViewHolder>(provider) {
            @Override
            protected SimpleUserViewHolder createViewHolderInstance(ViewGroup parent, int viewType) {
                return new SimpleUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_user_layout, parent, false));
            }

            @Override
            protected void bindViewHolderInstance(JsonElement item, SimpleUserViewHolder holder, int position) {
                holder.bind(item, localCloseDialog);
            }
        });

        builder.show();
    }

    /**
     * Exactly one of the two buttons is visible: support when the current user does not follow the
     * opinion, supporting when they do.
     */
    private void setButtonAndCounter(ViewHolder holder) {
        holder.opinion_count.setText(String.valueOf(opinion.numberOfFollowers));
        holder.opinion_btn_support.setVisibility(opinion.followedByCurrentUser ? View.GONE : View.VISIBLE);
        holder.opinion_btn_supporting.setVisibility(opinion.followedByCurrentUser ? View.VISIBLE : View.GONE);
    }

    @Override
    public long getItemId() {
        // The stable item id is the opinion id.
        return opinion.id;
    }

    @Override
    public int getType() {
        return 4;
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_header, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Caches the header's fixed views once per inflated layout so each bind avoids repeated
     * lookups.
     */
    public static class ViewHolder extends RecyclerViewAdapter.ViewHolderEx {
        private final ImageView opinion_map;
        private final TextView opinion_title;
        private final TextView opinion_count;
        private final Button opinion_btn_support;
        private final Button opinion_btn_supporting;
        private final ViewGroup opinion_tags;
        private final ViewGroup opinion_featured_comment_container;

        public ViewHolder(View itemView) {
            super(itemView);
            opinion_map = (ImageView) itemView.findViewById(R.id.opinion_map);
            opinion_title = (TextView) itemView.findViewById(R.id.opinion_title);
            opinion_count = (TextView) itemView.findViewById(R.id.opinion_count);
            opinion_btn_support = (Button) itemView.findViewById(R.id.opinion_btn_support);
            opinion_btn_supporting = (Button) itemView.findViewById(R.id.opinion_btn_supporting);
            opinion_tags = (ViewGroup) itemView.findViewById(R.id.opinion_tags);
            opinion_featured_comment_container = (ViewGroup) itemView.findViewById(R.id.opinion_featured_comment_container);
        }

        @Override
        public void clean() {
            // Cancels any pending map load before the base cleanup, so a recycled holder does not
            // receive a late image for a previous opinion.
            Glide.clear(opinion_map);
            super.clean();
        }
    }
}
