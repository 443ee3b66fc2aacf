package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.LayoutRect;

/**
 * A comment attachment (picture or video preview) shown as an Image, so the article image views
 * can load it from its web address. It has no article and no region.
 */
public class CommentImage extends Image {

    private final CommentAttachment mCommentAttachment;
    private final String mSrcUrl;
    private final LayoutRect mRect;

    /**
     * An image known only by its address; it has no size until it is downloaded.
     */
    public CommentImage(String url) {
        mCommentAttachment = null;
        mSrcUrl = url;
        mRect = null;
    }

    /**
     * The attachment's preview, capped to the screen width, with the preview's size as its rect.
     * An attachment without a preview falls back to its web address.
     */
    public CommentImage(CommentAttachment attachment) {
        mCommentAttachment = attachment;
        mSrcUrl = attachment.getPreviewImageUrl() != null ? attachment.getAdjustedPreviewImageUrl() : attachment.getWebUri();
        mRect = new LayoutRect(0, 0, attachment.getPreviewWidth(), attachment.getPreviewHeight());
    }

    /**
     * Null for an image made from an address only.
     */
    public CommentAttachment getCommentAttachment() {
        return mCommentAttachment;
    }

    @Override
    public String getSrcUrl() {
        return mSrcUrl;
    }

    @Override
    public LayoutRect getRect() {
        return mRect;
    }
}
