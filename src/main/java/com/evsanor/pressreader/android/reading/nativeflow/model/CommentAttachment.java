/*
 * Describes one file attached to a comment, either an image or a video, built from one of several
 * JSON shapes or from a bare image URL. parseEmbedded reads the embedded artifact format, chooses
 * the subclass by whether VideoMeta is present, and calls the extraParse hook to fill video-only
 * fields. createFromUrl builds an image attachment for an inline URL and learns the preview size
 * by downloading and decoding the image. getAdjustedPreviewImageUrl rewrites the size token in the
 * preview URL from the stored preview size.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.view.utils.JSONUtil;

import java.io.File;

public class CommentAttachment {

    /**
     * getType returns one of these two codes.
     */
    public static final int COMMENT_ATTACHMENT_IMAGE = 0;
    public static final int COMMENT_ATTACHMENT_VIDEO = 1;

    private long mArtifactId;
    private String mFileId;
    private String mWebUri;
    private Uri mLocalUri;
    private String mPreviewImageUrl;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mType;

    /**
     * Computed once, when the class is first initialized, from the x (width) of the real screen
     * size; GApp.sInstance must already exist by then.
     */
    public static final int MAX_PREVIEW_IMAGE_SIZE = GlobalConfiguration.getRealScreenSize(GApp.sInstance.getApplicationContext()).x;

    protected CommentAttachment() {
        mType = COMMENT_ATTACHMENT_IMAGE;
    }

    /**
     * Builds an image attachment from the ArtifactId, FileId and Uri keys; the preview URL and
     * size stay null and 0. super() here runs Object's constructor, not the protected one, so
     * mType is set explicitly.
     */
    public CommentAttachment(JsonObject attachmentJsonObject, Uri localUri) {
        super();
        mType = COMMENT_ATTACHMENT_IMAGE;
        mArtifactId = attachmentJsonObject.get("ArtifactId").getAsLong();
        mFileId = attachmentJsonObject.get("FileId").getAsString();
        mWebUri = attachmentJsonObject.get("Uri").getAsString();
        mLocalUri = localUri;
    }

    /**
     * Reads the same keys but marks the attachment as a video while it stays a plain
     * CommentAttachment, so instanceof CommentVideoAttachment is false for it and getType must be
     * checked instead.
     */
    public CommentAttachment(JsonObject attachmentJsonObject) {
        super();
        mType = COMMENT_ATTACHMENT_VIDEO;
        mArtifactId = attachmentJsonObject.get("ArtifactId").getAsLong();
        mFileId = attachmentJsonObject.get("FileId").getAsString();
        mWebUri = attachmentJsonObject.get("Uri").getAsString();
    }

    /**
     * The argument is one artifact object, not a comment. Without PreviewMeta the preview width
     * and height stay 0.
     */
    public static CommentAttachment parseEmbedded(JsonObject comment) {
        JsonObject videoMeta = JSONUtil.getAsJSonObject(comment, "VideoMeta");
        int type = videoMeta != null ? COMMENT_ATTACHMENT_VIDEO : COMMENT_ATTACHMENT_IMAGE;
        CommentAttachment res = type == COMMENT_ATTACHMENT_VIDEO ? new CommentVideoAttachment() : new CommentAttachment();
        // Reassigned because the protected constructor always sets the image type, including for
        // the video subclass.
        res.mType = type;

        res.mFileId = JSONUtil.getAsString(comment, "ObjectId");
        res.mArtifactId = JSONUtil.getAsLong(comment, "ArtifactId");
        res.mPreviewImageUrl = JSONUtil.getAsString(comment, "PreviewUrl");

        JsonObject previewMeta = JSONUtil.getAsJSonObject(comment, "PreviewMeta");
        if (previewMeta != null) {
            res.mPreviewWidth = JSONUtil.getAsInt(previewMeta, "Width");
            res.mPreviewHeight = JSONUtil.getAsInt(previewMeta, "Height");
        }

        // Only videos get the extra parse; the base extraParse does nothing.
        if (type == COMMENT_ATTACHMENT_VIDEO) {
            res.extraParse(videoMeta);
        }

        return res;
    }

    /**
     * Runs the download and decode on the calling thread. The file id stays null and the artifact
     * id 0, and the preview size stays 0 when no file comes back or decoding fails.
     */
    public static CommentAttachment createFromUrl(String url) {
        CommentAttachment ca = new CommentAttachment();
        ca.mPreviewImageUrl = url;
        ca.mWebUri = url;

        CommentImage ci = new CommentImage(url);
        File f = ArticleImageUtils.downloadImageFromOnline(ci, 0, false);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which skips the
        // size step.
        Bitmap bmp = f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        if (bmp != null) {
            ca.mPreviewWidth = bmp.getWidth();
            ca.mPreviewHeight = bmp.getHeight();
        }

        return ca;
    }

    public long getArtifactId() {
        return mArtifactId;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getWebUri() {
        return mWebUri;
    }

    public Uri getLocalUri() {
        return mLocalUri;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    // Caps the width and height parameters in the preview URL at the screen width.
    public String getAdjustedPreviewImageUrl() {
        // Every "w<digits>-h<digits>" token is replaced, and each side is capped on its own, so
        // the aspect ratio is not kept. For example, with a preview of 1200x800 and a cap of 1080,
        // "img_w1200-h800.jpg" becomes "img_w1080-h800.jpg".
        return mPreviewImageUrl.replaceAll("w[0-9]+-h[0-9]+",
                String.format("w%s-h%s",
                        mPreviewWidth > MAX_PREVIEW_IMAGE_SIZE ? MAX_PREVIEW_IMAGE_SIZE : mPreviewWidth,
                        mPreviewHeight > MAX_PREVIEW_IMAGE_SIZE ? MAX_PREVIEW_IMAGE_SIZE : mPreviewHeight));
    }

    public int getType() {
        return mType;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    /**
     * A hook that parseEmbedded calls only for videos, after the base fields are set; it is empty
     * here and overridden by the video subclass.
     */
    protected void extraParse(JsonObject meta) {
    }
}
