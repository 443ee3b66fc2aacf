/*
 * Video variant of an attachment, created only by parseEmbedded when the artifact has VideoMeta.
 * Its video type, id and URL are filled only through extraParse, which runs after the shared
 * fields are parsed.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.view.utils.JSONUtil;

public class CommentVideoAttachment extends CommentAttachment {

    private int mVideoType;
    private String mVideoId;
    private String mVideoUrl;

    protected CommentVideoAttachment() {
    }

    @Override
    protected void extraParse(JsonObject meta) {
        // Reads from the VideoMeta object, not from the artifact itself.
        mVideoType = JSONUtil.getAsInt(meta, "VideoMetaType");
        mVideoId = JSONUtil.getAsString(meta, "VideoId");
        mVideoUrl = JSONUtil.getAsString(meta, "VideoUrl");
    }

    public int getVideoType() {
        return mVideoType;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }
}
