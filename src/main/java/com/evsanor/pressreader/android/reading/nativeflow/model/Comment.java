/*
 * Builds one reader comment from a JSON post object and links it into a reply tree. The
 * constructor reads the ids, text and account number for every post, but reads author, votes,
 * attachments and opinion only when the post is not deleted. Attachments come from two sources:
 * the Artifacts array, which is split into video and image lists, and img tags inside the raw
 * text, which become image attachments and are then stripped from the text. addChildComment gives
 * a child its parent's level plus one, so a parent's level must be set before its replies are
 * added. The attachment and child lists stay null until their first item is added, so callers
 * should use the has... checks.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.opinion.Opinion;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Comment {

    private List<Comment> mChildren;
    private List<CommentAttachment> mAttachments;
    private List<CommentAttachment> mImageAttachments;
    private List<CommentAttachment> mVideoAttachments;
    private boolean mIsDeleted;
    private String mPostId;
    private String mParentPostId;
    private String mCommentText;
    private long mUserAccountNumber;
    private String mCommentKey;
    private String mAuthor;
    private String mAuthorProfileName;
    private String mAvatarUrl;
    private long mPostTime;
    private int mLikeItVotes;
    private int mHateItVotes;
    private int mCurrentVote;

    private int mDefaultColor;
    private int mLevel;
    private Comment mParentComment;
    private Opinion mOpinion;
    /**
     * The lookbehind consumes nothing, so group() is only the characters after `<img src="` up to
     * the next double quote, i.e. the bare URL; tags with single quotes or another attribute
     * before src do not match.
     */
    private static final Pattern sImgPattern = Pattern.compile("(?<=<img src=\\\")[^\\\"]*");

    public Comment(JsonObject post) {
        mIsDeleted = post.get("IsDeleted").getAsBoolean();
        mPostId = post.get("PostId").getAsString();
        mParentPostId = post.get("ParentPostId").getAsString();
        mCommentText = post.get("RawText").getAsString();
        mUserAccountNumber = post.get("UserAccountNumber").getAsLong();
        // A JSON null CommentKey is stored as a Java null.
        mCommentKey = post.get("CommentKey").isJsonNull() ? null : post.get("CommentKey").getAsString();

        // Deleted posts keep author, avatar, votes, attachments and opinion at their defaults
        // (null or 0), and getColorOnView shows them grey regardless of votes.
        if (!mIsDeleted) {
            JsonObject userProfile = post.get("UserProfile").getAsJsonObject();
            mAuthor = userProfile.get("Nickname").getAsString().trim();
            mAvatarUrl = userProfile.get("PhotoUrl").getAsString().trim();
            // ProfileName is optional: a missing key or JSON null throws here, the exception is
            // swallowed and mAuthorProfileName stays null.
            try {
                mAuthorProfileName = userProfile.get("ProfileName").getAsString().trim();
            } catch(Exception ex) {}

            mPostTime = post.get("PostTimeStamp").getAsLong();
            mLikeItVotes = post.get("LikeItVotes").getAsInt();
            mHateItVotes = post.get("HateItVotes").getAsInt();
            // A JSON null vote is treated as 0, the same as no vote.
            mCurrentVote = post.get("CurrentVote").isJsonNull() ? 0 : post.get("CurrentVote").getAsInt();

            if (post.has("Artifacts") && post.get("Artifacts").isJsonArray()) {
                JsonArray artifactsJsonArray = post.get("Artifacts").getAsJsonArray();
                int artifactsCount = artifactsJsonArray.size();
                // An empty Artifacts array leaves mAttachments null rather than an empty list.
                if (artifactsCount > 0) {
                    mAttachments = new ArrayList<CommentAttachment>(artifactsCount);
                    CommentAttachment attachment;
                    for (int i = 0; i < artifactsCount; i++) {
                        attachment = CommentAttachment.parseEmbedded(artifactsJsonArray.get(i).getAsJsonObject());
                        mAttachments.add(attachment);

                        // parseEmbedded returns a CommentVideoAttachment exactly when the artifact
                        // has VideoMeta, so this check routes videos to the video list and
                        // everything else to the image list; every artifact is also kept in
                        // mAttachments.
                        if (attachment instanceof CommentVideoAttachment) {
                            addVideoAttachment(attachment);
                        } else {
                            addImageAttachment(attachment);
                        }
                    }
                }
            }

            if (post.has("Opinion") && post.get("Opinion").isJsonObject()) {
                mOpinion = new Opinion(post.get("Opinion").getAsJsonObject());
            }

            // Runs after the Artifacts loop, so inline images are appended after the embedded
            // ones. Each match goes through createFromUrl, which calls
            // ArticleImageUtils.downloadImageFromOnline and decodes the file to get its size, so
            // the cost grows with the number of tags.
            if (mCommentText.contains("<img")) {
                final Matcher matcher = sImgPattern.matcher(mCommentText);

                // If no Artifacts list was built, one is created here; when the pattern finds
                // nothing it stays empty, so getAttachments is non-null while hasAttachments is
                // false.
                if (mAttachments == null) {
                    mAttachments = new ArrayList<CommentAttachment>();
                }

                CommentAttachment attachment;
                while (matcher.find()) {
                    attachment = CommentAttachment.createFromUrl(matcher.group());
                    mAttachments.add(attachment);
                    addImageAttachment(attachment);
                }

                // Tags are removed only after their URLs are extracted. The lazy `.+?` ends each
                // removal at the first `>`, so "Hi <img src=\"a.png\"> there" becomes "Hi  there";
                // since `.` does not match a line break, a tag split across lines is left in
                // place.
                mCommentText = mCommentText.replaceAll("<img.+?>", "");
            }
        }

        // A color resource id, not a color value; getColorOnView returns it when likes and hates
        // are equal, and setDefaultColor can replace it.
        mDefaultColor = R.color.white;
    }

    private void addImageAttachment(CommentAttachment attachment) {
        if (mImageAttachments == null) {
            mImageAttachments = new LinkedList<CommentAttachment>();
        }

        mImageAttachments.add(attachment);
    }

    private void addVideoAttachment(CommentAttachment attachment) {
        if (mVideoAttachments == null) {
            mVideoAttachments = new LinkedList<CommentAttachment>();
        }

        mVideoAttachments.add(attachment);
    }

    public String getPostId() {
        return mPostId;
    }

    public String getParentPostId() {
        return mParentPostId;
    }

    public String getCommentText() {
        return mCommentText;
    }

    public String getAuthor() {
        return mAuthor;
    }

    /**
     * Uses the trimmed author name read in the constructor; for deleted posts mAuthor is null and
     * this returns "".
     */
    public String getAuthorShortNickName() {
       return getAuthorShortNickName(mAuthor);
    }

    /**
     * Returns the uppercased first letters of the first two whitespace-separated words, e.g. "jane
     * doe smith" gives "JD" and "alice" gives "A". With leading whitespace, such as " bob lee",
     * the first chunk is empty, substring throws, the catch falls through, and the first character
     * " " is returned.
     */
    public static String getAuthorShortNickName(String mAuthor) {
        if (TextUtils.isEmpty(mAuthor)) {
            return "";
        }

        try {
            String[] nameChunks = mAuthor.split("\\s+");
            int len = nameChunks.length;
            if (len >  1) {
                String name = String.format("%s%s",
                        nameChunks[0].substring(0, 1).toUpperCase(),
                        nameChunks[1].substring(0, 1).toUpperCase());
                return name;
            }
        } catch (Exception ex) {}

        return mAuthor.substring(0, 1).toUpperCase();
    }

    public long getPostTime() {
        return mPostTime;
    }

    public int getLikeItVotes() {
        return mLikeItVotes;
    }

    public int getHateItVotes() {
        return mHateItVotes;
    }

    public int getCurrentVote() {
        return mCurrentVote;
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    /**
     * The checks run in priority order: deleted comes first, then a tie, then likes against hates.
     * For example, 3 likes and 3 hates returns mDefaultColor, and 5 likes and 2 hates returns
     * comment_like.
     */
    public int getColorOnView() {
        if (mIsDeleted) {
            return R.color.grey_9;
        }

        if (mLikeItVotes == mHateItVotes) {
            return mDefaultColor;
        }

        if (mLikeItVotes > mHateItVotes) {
            return R.color.comment_like;
        }

        return R.color.comment_hate;
    }

    /**
     * Only the two counts are read from the post; the caller's vote is stored as given. The color
     * follows on the next getColorOnView call.
     */
    public void updateVotes(JsonObject post, int currentVote) {
        mLikeItVotes = post.get("LikeItVotes").getAsInt();
        mHateItVotes = post.get("HateItVotes").getAsInt();
        mCurrentVote = currentVote;
    }

    public List<Comment> getChildren() {
        return mChildren;
    }

    public boolean hasChildComments() {
        return mChildren != null && mChildren.size() > 0;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    /**
     * The child's level is computed once, when it is added. A later setLevel on this comment does
     * not reach children already attached, and children keep the order they were added in.
     */
    public void addChildComment(Comment child) {
        if (mChildren == null) {
            mChildren = new ArrayList<Comment>();
        }

        child.setLevel(mLevel + 1);
        child.setParentComment(this);

        mChildren.add(child);
    }

    public List<CommentAttachment> getAttachments() {
        return mAttachments;
    }

    public List<CommentAttachment> getImageAttachments() {
        return mImageAttachments;
    }

    public List<CommentAttachment> getVideoAttachments() {
        return mVideoAttachments;
    }

    /**
     * Scans mAttachments in order and returns true on the first attachment whose getFileId equals
     * fileId; returns false when the list was never created.
     */
    public boolean hasAttachment(String fileId) {
        if (mAttachments != null) {
            for (CommentAttachment a : mAttachments) {
                if (a.getFileId().equals(fileId))
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 when the list was never created.
     */
    public int getAttachmentCount() {
        return mAttachments != null ? mAttachments.size() : 0;
    }

    public boolean hasAttachedImages() {
        return mImageAttachments != null && mImageAttachments.size() > 0;
    }

    public boolean hasAttachedVideos() {
        return mVideoAttachments != null && mVideoAttachments.size() > 0;
    }

    public boolean hasAttachments() {
        return mAttachments != null && mAttachments.size() > 0;
    }

    public long getUserAccountNumber() {
        return mUserAccountNumber;
    }

    public String getCommentKey() {
        return mCommentKey;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * The URL was trimmed in the constructor, so a whitespace-only PhotoUrl counts as no avatar.
     */
    public boolean hasAvatar() {
        return !Extensions.isNullOrEmpty(mAvatarUrl);
    }

    public void setParentComment(Comment parentComment) {
        mParentComment = parentComment;
    }

    public Comment getParentComment() {
        return mParentComment;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public String getAuthorProfileName() {
        return mAuthorProfileName;
    }

    public Opinion getOpinion() {
        return mOpinion;
    }
}
