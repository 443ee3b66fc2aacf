package com.evsanor.pressreader.android.core.analytics.readingmap.model;

import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reading statistics of one reading view: the frames read (what was on screen and for how long)
 * under the view's type. Serialized as the JSON body of the "ReadArticles/Add" service:
 * {"Type": int, "Date": "yyyy-MM-ddTHH:mm:ssZ" (UTC, the send time), "Frames": [frame, ...]},
 * each frame being an object made by its Frame class with its reading time in "Duration" (ms).
 */
public class ReadingMapEntity {

    /**
     * Pages of an issue in the page view.
     */
    public static final int TYPE_NEWSPAPER = 1;
    /**
     * One article in the article view.
     */
    public static final int TYPE_ARTICLE = 2;
    /**
     * The article flow of an issue.
     */
    public static final int TYPE_SMART_FLOW = 3;
    /**
     * An article flow that is not an issue's: top news, search results, bookmarks, profiles,
     * opinions, monitors.
     */
    public static final int TYPE_FEED = 4;

    /**
     * What was on screen during one stretch of reading.
     */
    public abstract static class Frame {
        protected abstract boolean isEmpty();

        protected abstract JSONObject toJson() throws JSONException;
    }

    private final int mType;
    private String mDate;
    private final JSONArray mFrames = new JSONArray();

    private ReadingMapEntity(int type) {
        mType = type;
    }

    public static ReadingMapEntity createEntity(int type) {
        return new ReadingMapEntity(type);
    }

    public static ReadingMapEntity createNewspaperEntity() {
        return new ReadingMapEntity(TYPE_NEWSPAPER);
    }

    public static ReadingMapEntity createArticleEntity() {
        return new ReadingMapEntity(TYPE_ARTICLE);
    }

    public static ReadingMapEntity createNativeFlowEntity(ArticleHtmlController.Mode mode) {
        return new ReadingMapEntity(mode == ArticleHtmlController.Mode.SmartFlow ? TYPE_SMART_FLOW : TYPE_FEED);
    }

    public int getType() {
        return mType;
    }

    /**
     * Records the frame as it is now, read for readingTime milliseconds; later changes to the
     * frame object do not reach this entity. Empty frames and frames not read at all are skipped,
     * as is a frame whose numbers JSON cannot hold (NaN or infinite).
     */
    public void addFrame(Frame frame, long readingTime) {
        if (frame.isEmpty() || readingTime <= 0) {
            return;
        }
        try {
            JSONObject json = frame.toJson();
            json.put("Duration", readingTime);
            mFrames.put(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Valid once at least one frame has been recorded.
     */
    public boolean isValid() {
        return mFrames.length() > 0;
    }

    public void updateDateBeforePush() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDate = format.format(new Date());
    }

    public String serialize() {
        return serialize(mFrames);
    }

    /**
     * Serializes this entity's type and date with the frames of the given JSON arrays (each as
     * made by serializeFrames), in order. A string that is no JSON array is skipped.
     */
    public String serialize(List<String> frames) {
        JSONArray all = new JSONArray();
        for (String array : frames) {
            try {
                JSONArray items = new JSONArray(array);
                for (int i = 0; i < items.length(); i++) {
                    all.put(items.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serialize(all);
    }

    /**
     * Serializes this entity's type and date with the given frames.
     */
    public String serialize(JSONArray frames) {
        try {
            JSONObject json = new JSONObject();
            json.put("Type", mType);
            json.put("Date", mDate);
            json.put("Frames", frames);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The recorded frames alone, as a JSON array; what is stored while offline.
     */
    public String serializeFrames() {
        return mFrames.toString();
    }
}
