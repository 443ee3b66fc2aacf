/*
 * A label parsed from a JSON item through JSONUtil getters; parse is a static wrapper around the
 * constructor. Position and bookmark-assigned state are not read from JSON: they start at 0 and
 * false and change only through their setters.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.view.utils.JSONUtil;

public class Label {

    private String mId;
    /**
     * Holds contentCount as read with getAsString, so callers receive text, not a number.
     */
    private String mCount;
    private String mName;
    private boolean isPublic;
    private boolean mIsBookmarkAssigned;
    /**
     * A position set by callers with setPosition; nothing in this class reads it.
     */
    private int mPosition;
    private int mType;

    private Label() {}

    public Label(JsonObject jitem) {
        mId = JSONUtil.getAsString(jitem, "id");
        mCount = JSONUtil.getAsString(jitem, "contentCount");
        mName = JSONUtil.getAsString(jitem, "name");
        isPublic = JSONUtil.getAsBoolean(jitem, "isPublic");
        // A type code passed through unchanged; nothing in this class checks its values.
        mType = JSONUtil.getAsInt(jitem, "type");
    }

    public static Label parse(JsonObject jitem) {
        return new Label(jitem);
    }

    public String getId() {
        return mId;
    }

    public String getCount() {
        return mCount;
    }

    public String getName() {
        return mName;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isBookmarkAssigned() {
        return mIsBookmarkAssigned;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getType() {
        return mType;
    }

    public void setBookmarkAssigned(boolean isBookmarkAssigned) {
        mIsBookmarkAssigned = isBookmarkAssigned;
    }
}
