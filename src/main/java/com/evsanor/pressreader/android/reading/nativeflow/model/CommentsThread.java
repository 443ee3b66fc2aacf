/*
 * Holds article-level comment data and flattens the article's posts into display order.
 * init(JsonObject) builds every Comment, indexes them by post id in arrival order, attaches each
 * reply to a parent seen earlier, and then walks each thread depth-first to fill the sorted list
 * that get and findPostPosition use. The article id, title, subtitle and issue id are set only
 * while empty, so a later init keeps them while votes, count and lists are replaced.
 * init(CommentsThread) shares the other thread's collections by reference.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CommentsThread {

    private String mArticleId;
    private String mArticleSubtitle;
    private String mArticleTitle;
    private String mIssueId;
    private int mLikeItVotes;
    private int mHateItVotes;
    private int mCurrentArticleVote;
    private int mCommentsCount;
    private LinkedHashMap<String, Comment> mAllComments;
    private ArrayList<Comment> mSortedComments;

    public void init(JsonObject jcomments) {
        // Accepts either a response wrapped under "comments" or the inner object itself.
        if (jcomments.has("comments")) {
            jcomments = jcomments.get("comments").getAsJsonObject();
        }

        if (Extensions.isNullOrEmpty(mArticleId)) {
            mArticleId = jcomments.get("ArticleId").getAsString();
        }

        if (Extensions.isNullOrEmpty(mArticleSubtitle)) {
            mArticleSubtitle = jcomments.get("ArticleSubtitle").getAsString();
        }

        if (Extensions.isNullOrEmpty(mArticleTitle)) {
            mArticleTitle = jcomments.get("ArticleTitle").getAsString();
        }

        if (Extensions.isNullOrEmpty(mIssueId)) {
            mIssueId = jcomments.get("IssueId").getAsString();
        }

        mLikeItVotes = jcomments.get("LikeItVotes").getAsInt();
        mHateItVotes = jcomments.get("HateItVotes").getAsInt();
        mCurrentArticleVote = jcomments.get("CurrentArticleVote").isJsonNull() ? 0 : jcomments.get("CurrentArticleVote").getAsInt();
        mCommentsCount = jcomments.get("PostsCount").getAsInt();

        JsonArray posts = jcomments.get("Posts").getAsJsonArray();
        mAllComments = new LinkedHashMap<String, Comment>();

        for (int i = 0; i < posts.size(); i++) {
            final JsonObject post = posts.get(i).getAsJsonObject();
            Comment c = new Comment(post);
            mAllComments.put(c.getPostId(), c);

            String pid = c.getParentPostId();
            // Empty or "0" marks a top-level post. A parent is linked only if it was already read,
            // so a reply that arrives before its parent stays unlinked and is listed as a root.
            if (!TextUtils.isEmpty(pid) && !"0".equals(pid) && mAllComments.containsKey(pid)) {
                mAllComments.get(pid).addChildComment(c);
            }
        }

        // Walks the comments in arrival order; replies already added by their parent's walk are
        // skipped by contains. For posts A, B (a reply to A) and C, A adds A and B, B is skipped,
        // and C is added, giving [A, B, C]; contains is a linear scan, so this is quadratic in the
        // post count.
        mSortedComments = new ArrayList<Comment>(mAllComments.size());
        for (Comment c : mAllComments.values()) {
            if (!mSortedComments.contains(c)) {
                fillComments(c);
            }
        }
    }

    public void init(CommentsThread from) {
        if (Extensions.isNullOrEmpty(mArticleId)) {
            mArticleId = from.mArticleId;
        }

        if (Extensions.isNullOrEmpty(mArticleSubtitle)) {
            mArticleSubtitle = from.mArticleSubtitle;
        }

        if (Extensions.isNullOrEmpty(mArticleTitle)) {
            mArticleTitle = from.mArticleTitle;
        }

        if (Extensions.isNullOrEmpty(mIssueId)) {
            mIssueId = from.mIssueId;
        }

        mLikeItVotes = from.mLikeItVotes;
        mHateItVotes = from.mHateItVotes;
        mCurrentArticleVote = from.mCurrentArticleVote;
        mCommentsCount = from.mCommentsCount;
        // Both threads now share the same map and list, so removeComment on either one changes
        // both.
        mAllComments = from.mAllComments;
        mSortedComments = from.mSortedComments;
    }

    /**
     * Pre-order: a comment is listed before its replies, and each subtree is finished before its
     * next sibling.
     */
    private void fillComments(Comment comment) {
        mSortedComments.add(comment);
        if (comment.hasChildComments()) {
            for (Comment c : comment.getChildren()) {
                fillComments(c);
            }
        }
    }

    /**
     * Removes only this entry; its replies stay in both collections, and the count drops by one
     * whether or not the comment was present.
     */
    public void removeComment(Comment comment) {
        mSortedComments.remove(comment);
        mAllComments.remove(comment.getPostId());
        mCommentsCount--;
    }

    public void updateVotes(JsonObject root) {
        mLikeItVotes = root.get("LikeItVotes").getAsInt();
        mHateItVotes = root.get("HateItVotes").getAsInt();
        // The current vote is read from a key named "Vote" here, not "CurrentArticleVote" as in
        // init.
        mCurrentArticleVote = root.get("Vote").getAsInt();
    }

    /**
     * The server's PostsCount, adjusted only by removeComment; it is not the size of the sorted
     * list.
     */
    public int commentCount() {
        return mCommentsCount;
    }

    /**
     * pos indexes the depth-first order; a value outside the list throws
     * IndexOutOfBoundsException.
     */
    public Comment get(int pos) {
        return mSortedComments.get(pos);
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getArticleSubtitle() {
        return mArticleSubtitle;
    }

    public String getArticleTitle() {
        return mArticleTitle;
    }

    public String getIssueId() {
        return mIssueId;
    }

    public int getLikeItVotes() {
        return mLikeItVotes;
    }

    public int getHateItVotes() {
        return mHateItVotes;
    }

    public int getCurrentArticleVote() {
        return mCurrentArticleVote;
    }

    /**
     * A linear scan of the sorted list; returns -1 for a null or unknown id.
     */
    public int findPostPosition(String postId) {
        if (postId != null) {
            for (int i = 0; i < mSortedComments.size(); i++) {
                if (postId.equals(mSortedComments.get(i).getPostId())) {
                    return i;
                }
            }
        }

        return -1;
    }
}
