/*
 * Calls the comment, vote, opinion and sharing endpoints, always through the primary service from
 * ServiceManager rather than one passed in. Most methods return the helper's Observable, some
 * mapped into CommentsThread or SuggestedOpinions models. uploadImage is the exception: it runs a
 * blocking multipart upload and returns the parsed JSON or null. Comment bodies are built by hand
 * as form-encoded strings. A video link counts as Vimeo if it contains the Vimeo host and as
 * YouTube otherwise, and the id taken from the link feeds both the upload request and the preview
 * image URL.
 */
package com.evsanor.pressreader.android.core.net;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.multipart.MultipartUtility;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentAttachment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentsThread;
import com.evsanor.pressreader.android.reading.nativeflow.model.SuggestedOpinions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

public class CommentsService {
    /**
     * Values sent as videoMetaType by uploadVideo.
     */
    public final static String TYPE_YOU_TUBE = "YouTube";
    public static final String TYPE_VIMEO = "Vimeo";

    /**
     * Substring test that marks a link as Vimeo; any other link is treated as YouTube.
     */
    public static final String VIMEO = "vimeo.com";
    public final static String VIMEO_PREVIEW_TEMPLATE = "https://i.vimeocdn.com/video/%s_640.jpg";
    public final static String YOU_TUBE_PREVIEW_TEMPLATE = "http://img.youtube.com/vi/%s/0.jpg";
    /**
     * Group 7 captures the candidate YouTube id. It is the text after a marker such as youtu.be/,
     * embed/ or watch?, past an optional ?, v and =, and it stops at #, & or ?.
     */
    public static final String YOUTUBE_EXTRACT_PATTERN = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";

    /**
     * Action names that postComment appends to "articlecomments/" to choose which endpoint handles
     * the body.
     */
    public final static String EDIT_COMMENT = "EditComment";
    public final static String POST_COMMENT = "PostComment";

    private static Observable<JsonElement> getArticleThreadJson(String pageId) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "articlecomments/GetArticleThread")
                .appendQueryParameter("articleid", pageId)
                .appendQueryParameter("useContentProxy",  "true")
                .sendRequestAsync();
    }

    /**
     * Builds a new CommentsThread from the response object; a response that is not an object fails
     * inside the map.
     */
    public static Observable<CommentsThread> getArticleThread(String pageId) {
        return getArticleThreadJson(pageId).map(new Func1<JsonElement, CommentsThread>() {
            @Override
            public CommentsThread call(JsonElement jsonElement) {
                CommentsThread commentsThread = new CommentsThread();
                commentsThread.init(jsonElement.getAsJsonObject());
                return commentsThread;
            }
        });
    }

    /**
     * The vote is sent as its decimal string.
     */
    public static Observable<JsonElement> voteForArticle(String articleId, int vote) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "social/vote")
                .appendQueryParameter("id", articleId)
                .appendQueryParameter("vote", String.valueOf(vote))
                .sendRequestAsync();
    }

    public static Observable<JsonElement> voteForPost(String issueId, String postId, int vote) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "articlecomments/VoteForPost")
                .appendQueryParameter("issueId", issueId)
                .appendQueryParameter("postId", postId)
                .appendQueryParameter("vote", String.valueOf(vote))
                .sendRequestAsync();
    }

    public static Observable<JsonElement> deletePost(String issueId, String articleId, String postId) {
        // Values are inserted as they stand, with no URL encoding, into a body sent as form data.
        String requestBody = String.format(Locale.US, "issueId=%s&articleId=%s&postId=%s", issueId, articleId, postId);
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "articlecomments/DeleteComment")
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .setRequestBody(requestBody)
                .sendRequestAsync();
    }

    public static Observable<JsonElement> loadSuggestedOpinions(String searchQuery) {
        // Requests the first 40 matches (skip 0, take 40), including the user's own opinions.
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/suggested")
                .appendQueryParameter("text", searchQuery)
                .appendQueryParameter("skip", "0")
                .appendQueryParameter("take", "40")
                .appendQueryParameter("excludeMyOpinions", "false")
                .appendQueryParameter("orderby", "0")
                .sendRequestAsync();
    }

    public static Observable<SuggestedOpinions> getSuggestedOpinions(String searchQuery) {
        return loadSuggestedOpinions(searchQuery).map(new Func1<JsonElement, SuggestedOpinions>() {
            @Override
            public SuggestedOpinions call(JsonElement jsonElement) {
                return new SuggestedOpinions(jsonElement.getAsJsonObject());
            }
        });
    }

    /**
     * Sends a new or edited comment, with action choosing the endpoint, and emits the thread
     * parsed from the response. The body holds issueId, articleId, subject and text, then an
     * optional parentPostId, one fileIds pair per attachment, then opinionText and opinionId.
     * attachments must not be null; an empty list adds nothing, and two attachments add
     * &fileIds=a&fileIds=b.
     */
    public static Observable<CommentsThread> postComment(String action, String issueId, Comment parentPost, String articleId, String subject, String text, Opinion opinion, ArrayList<CommentAttachment> attachments) {
        String requestBody = String.format(Locale.US, "issueId=%s&articleId=%s&subject=%s&text=%s", issueId, articleId, subject, text);
        // A parent post makes this comment a reply to that post.
        if (parentPost != null) {
            String postId = parentPost.getPostId();
            requestBody +="&parentPostId=" + postId;
        }

        for (CommentAttachment commentAttachment : attachments) {
            requestBody += ("&fileIds=" + commentAttachment.getArtifactId());
        }

        /* Opinions */
        if (opinion != null) {
            requestBody += "&opinionText=" + opinion.text + "&opinionId=" + opinion.id;
        }

        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "articlecomments/" + action)
                .setRequestBody(requestBody)
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .sendRequestAsync()
                .map(new Func1<JsonElement, CommentsThread>() {
                    @Override
                    public CommentsThread call(JsonElement jsonElement) {
                        CommentsThread commentsThread = new CommentsThread();
                        commentsThread.init(jsonElement.getAsJsonObject());
                        return commentsThread;
                    }
                });
    }

    /**
     * Uploads an image on the calling thread and returns the parsed JSON object. A status other
     * than 200, or any exception (printed via printStackTrace), returns null, so callers must
     * check for it. Once the multipart writer is created, the finally block closes it on every
     * path.
     */
    public static JsonObject uploadImage(InputStream imageData, MultipartUtility.UploadListener uploadListener) {
        MultipartUtility multipart = null;
        try {
            // The upload path is appended to the primary service's online-view base URL.
            URL url = new URL(Uri.parse(ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(ServiceManager.getPrimaryService())) + "Social/UploadCommentImage");
            multipart = new MultipartUtility(url, true);
            // Each upload gets a file name stamped with the current time in milliseconds.
            multipart.addFilePart("fileToUpload", "photo" + System.currentTimeMillis() + ".jpg", imageData, uploadListener);

            HttpURLConnection connection = multipart.getConnection();
            // Reading the status code completes the request; only 200 leads to parsing the body.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String responseText = FileUtil.readStream(connection.getInputStream()).toString();
                return new JsonParser().parse(responseText).getAsJsonObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (multipart != null) {
                multipart.close();
            }
        }

        return null;
    }

    /**
     * Registers a video link with the comment service. For a Vimeo link the id is everything after
     * the last slash; any other link goes through extractId, which can return an empty id. The
     * preview URL is built from the same id.
     */
    public static Observable<JsonElement> uploadVideo(String url) {

        boolean isVimeo = url.contains(VIMEO);
        String id = isVimeo ? url.substring(url.lastIndexOf("/") + 1) : extractId(url);
        // url and previewUrl go into the form body without URL encoding.
        String requestBody = String.format(Locale.US, "videoUrl=%s&videoId=%s&videoMetaType=%s&previewUrl=%s",
                url, id, isVimeo ? TYPE_VIMEO : TYPE_YOU_TUBE, getVideoPreview(isVimeo, id));

        return new JsonRequestHelper(ServiceManager.getPrimaryService(),"social/addcommentvideo")
                .setContentType("application/x-www-form-urlencoded; charset=UTF-8")
                .setRequestBody(requestBody)
                .sendRequestAsync();

    }

    /**
     * Sends the same query as getCopyLinks plus useContentProxy; the comment key and author id tie
     * the check to one comment.
     */
    public static Observable<JsonElement> checkAccessForSharing(String articleId, String key, long userId) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "sharing/CheckAccessForEmailSharing")
                .appendQueryParameter("articleId", articleId)
                .appendQueryParameter("contentType", "article")
                .appendQueryParameter("commentKey", key)
                .appendQueryParameter("commentAuthorId", String.valueOf(userId))
                .appendQueryParameter("useContentProxy", "true")
                .sendRequestAsync();
    }

    public static Observable<JsonElement> getCopyLinks(String articleId, String key, long userId) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "sharing/GetCopyLinksInfo")
                .appendQueryParameter("articleId", articleId)
                .appendQueryParameter("contentType", "article")
                .appendQueryParameter("commentKey", key)
                .appendQueryParameter("commentAuthorId", String.valueOf(userId))
                .sendRequestAsync();
    }


    /**
     * For id 42, width 300, height 200 and name a.jpg, the path appended to the base is
     * social/getusercontent/42/w300-h200/a.jpg.
     */
    public static String getContentLink(String name, long id, int width, int height) {
        return ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(ServiceManager.getPrimaryService())
                + String.format(Locale.US, "social/getusercontent/%s/w%s-h%s/%s", id, width, height, name);
    }

    /**
     * Chooses the id the same way as uploadVideo and returns only the preview image URL, without
     * making a request.
     */
    public static String getVideoPreview(String url) {
        boolean isVimeo = url.contains(VIMEO);
        String id = isVimeo ? url.substring(url.lastIndexOf("/") + 1) : extractId(url);
        return getVideoPreview(isVimeo, id);
    }

    /**
     * Returns the YouTube id, or an empty string unless four things hold: the url is not blank, it
     * starts with "http", it matches the whole pattern, and group 7 is exactly 11 characters. For
     * example, a watch?v= link followed by 11 id characters and then &t=10 yields just those 11
     * characters.
     */
    public static String extractId(String url) {
        String id = "";
        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {
            // The pattern is compiled on every call and matches case-insensitively.
            Pattern compiledPattern = Pattern.compile(YOUTUBE_EXTRACT_PATTERN, Pattern.CASE_INSENSITIVE);
            Matcher matchedPattern = compiledPattern.matcher(url);
            if (matchedPattern.matches()) {
                String group = matchedPattern.group(7);
                if (group != null && group.length() == 11) {
                    id = group;
                }
            }
        }

        return id;
    }

    private static String getVideoPreview(boolean isVimeo, String id) {
        // Puts the id into the Vimeo or YouTube preview template.
        return String.format(Locale.US, isVimeo ? VIMEO_PREVIEW_TEMPLATE : YOU_TUBE_PREVIEW_TEMPLATE, id);
    }
}
