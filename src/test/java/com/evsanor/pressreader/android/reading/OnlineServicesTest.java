/*
 * Calls the app's request classes directly against the stub server, blocking on each Observable,
 * and checks that every answer follows from the seeded data and from the calls made before it. The
 * chain covers the news feed, translations and article info, comments with attachments, votes and
 * deletion, sharing links, bookmarks and collections, opinions with their followers and map areas,
 * and profiles. Values are carried forward: the park and snow ids read from the feed are used by
 * nearly every later call, the comments thread is reassigned after each post, and opinions created
 * or followed here change later counts. The calls therefore cannot be reordered without changing
 * the expected numbers.
 */
package com.evsanor.pressreader.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.net.BookmarksService;
import com.evsanor.pressreader.android.core.net.CollectionsService;
import com.evsanor.pressreader.android.core.net.CommentsService;
import com.evsanor.pressreader.android.core.net.OpinionService;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.net.SocialService;
import com.evsanor.pressreader.android.core.net.UserService;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentAttachment;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentsThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import stubserver.StubServer;

/**
 * The JSON online services of the stub server through the app's own request classes;
 * each answer follows from the data and from the calls made before it.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
    /**
     * A single test keeps one server session, so each expected value depends on the calls above
     * it.
     */
    @Test
    public void answersFollowTheDataAndEarlierCalls() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Reader.startSignedIn("reader@example.com", "reader123");
            // Every service-scoped request below goes to the primary service of the signed-in
            // account.
            Service service = ServiceManager.getPrimaryService();

            // the top news: front pages of the newest issues, the favourite title (1001) first
            JsonArray top = get(PRRequests.getNewsFeedData(0, false, false, service)).getAsJsonObject().getAsJsonArray("Articles");
            // Maps each front-page title to its article id so later steps can look up articles by
            // headline.
            Map<String, String> keys = new HashMap<>();
            for (JsonElement a : top) {
                keys.put(a.getAsJsonObject().get("Title").getAsString(), a.getAsJsonObject().get("Id").getAsString());
            }
            String park = keys.get("City council approves new waterfront park");
            String snow = keys.get("Snowfall warning for the weekend");
            // The park article must be first because its title (1001) is the favourite and is
            // placed ahead of the others.
            assertEquals(park, top.get(0).getAsJsonObject().get("Id").getAsString());

            // an article, translated, and its info
            Article article = get(ArticleUtils.getTranslatedArticle(service, park, "de"));
            // The stub marks a translation by prefixing the title with the language code in
            // brackets.
            assertEquals("[de] City council approves new waterfront park", article.getTitle().getText());
            // Several articles are requested as one comma-separated id list, and the answer keeps
            // that order, so index 1 is snow.
            JsonObject items = get(ArticleUtils.getTranslatedArticles(service, park + "," + snow, "fr")).getAsJsonObject();
            assertEquals(2, items.getAsJsonArray("Articles").size());
            assertEquals("[fr] Snowfall warning for the weekend", items.getAsJsonArray("Articles").get(1).getAsJsonObject().get("Title").getAsString());
            // The park article starts with two posts, the same two comments CommentsTest reads.
            assertEquals(2, ArticleUtils.requestArticleInfo(service, park).getAsJsonObject().get("PostsCount").getAsInt());

            // comments: a post with a picture and a video, a refused edit of another's comment,
            // a vote, and a comment with replies that stays marked deleted
            CommentsThread thread = get(CommentsService.getArticleThread(park));
            // The first post in the thread is morgan's; it is kept for the refused edit and the
            // vote below.
            String morgans = thread.get(0).getPostId();
            // uploadImage returns a JsonObject directly rather than an Observable; the progress
            // callback ignores its counts.
            JsonObject picture = CommentsService.uploadImage(new ByteArrayInputStream(png()), (bytes, total) -> { });
            JsonObject video = get(CommentsService.uploadVideo("https://www.youtube.com/watch?v=abcdefghijk")).getAsJsonObject();
            ArrayList<CommentAttachment> attachments = new ArrayList<>();
            attachments.add(new CommentAttachment(picture, null));
            attachments.add(new CommentAttachment(video));
            // A null parent posts a top-level comment, and the answer is the whole updated thread.
            thread = get(CommentsService.postComment(CommentsService.POST_COMMENT, thread.getIssueId(), null, park,
                    thread.getArticleTitle(), "Worth it & more", null, attachments));
            // Two seeded comments plus this one make 3, and the new one sits at index 2.
            assertEquals(3, thread.commentCount());
            String mine = thread.get(2).getPostId();
            assertEquals("Worth it & more", thread.get(2).getCommentText());
            assertEquals(1, thread.get(2).getImageAttachments().size());
            assertEquals(1, thread.get(2).getVideoAttachments().size());
            // The article info count follows the thread, going from 2 to 3.
            assertEquals(3, ArticleUtils.requestArticleInfo(service, park).getAsJsonObject().get("PostsCount").getAsInt());
            // Editing morgan's comment as the reader is refused, and the refusal message mentions
            // "own".
            assertTrue(failure(CommentsService.postComment(CommentsService.EDIT_COMMENT, thread.getIssueId(), thread.get(0), park, "", "Mine now", null, new ArrayList<>())).contains("own"));
            // A vote of -1 counts as a dislike, so HateItVotes becomes 1.
            assertEquals(1, get(CommentsService.voteForPost(thread.getIssueId(), morgans, -1)).getAsJsonObject().get("HateItVotes").getAsInt());
            // Passing the reader's own comment as parent makes this a reply to it, which keeps
            // that comment in the thread after deletion.
            thread = get(CommentsService.postComment(CommentsService.POST_COMMENT, thread.getIssueId(), thread.get(2), park, "", "A reply to myself", null, new ArrayList<>()));
            assertTrue(get(CommentsService.deletePost(thread.getIssueId(), park, mine)).getAsJsonObject().get("ok").getAsBoolean());
            thread = get(CommentsService.getArticleThread(park));
            // Because the deleted comment has a reply, it stays in the thread marked deleted, so
            // the count is 4 rather than 3: two seeded comments, the deleted one at index 2, and
            // the reply at index 3.
            assertEquals(4, thread.commentCount());
            assertTrue(thread.get(2).isDeleted());
            assertEquals("A reply to myself", thread.get(3).getCommentText());
            // An article vote of 1 is a like, counted on the snow article, which had none before.
            assertEquals(1, get(CommentsService.voteForArticle(snow, 1)).getAsJsonObject().get("LikeItVotes").getAsInt());

            // sharing: access by the reader's plan, the links of the article
            assertTrue(get(CommentsService.checkAccessForSharing(park, "", 0)).getAsJsonObject().get("Allowed").getAsBoolean());
            assertTrue(get(CommentsService.getCopyLinks(park, "", 0)).getAsJsonObject().get("ArticleUrl").getAsString().startsWith(server.getBaseUrl() + "/bookmark/"));

            // bookmarks and collections: one bookmark per article, in a new collection
            String bookmark = get(BookmarksService.createBookmark(service, null, park.substring(8, 12) + park.substring(0, 8) + "00000001", 1));
            String again = get(BookmarksService.createBookmark(service, article, null, 0));
            // The translated article and the freshly fetched one both yield the same bookmark id,
            // since there is one bookmark per article.
            assertEquals(again, get(BookmarksService.createBookmark(service, get(ArticleUtils.getArticle(service, park)), null, 0)));
            String collection = get(CollectionsService.createCollection(service, "Council", false)).getAsJsonObject().get("id").getAsString();
            get(CollectionsService.addBookmarkToCollection(service, collection, again));
            // After adding the bookmark to "Council", that collection is the first one the
            // bookmark belongs to.
            assertEquals(collection, get(BookmarksService.getBookmarkCollections(service, again)).getAsJsonArray().get(0).getAsString());
            // robin is the signed-in account, as the refused self-follow at the end shows.
            assertEquals(3, get(CollectionsService.getCollections("robin")).getAsJsonArray().size());
            // A name with double quotes comes back unchanged, so quoting survives the JSON round
            // trip.
            assertEquals("Say \"hi\"", get(CollectionsService.createCollection(service, "Say \"hi\"", false)).getAsJsonObject().get("name").getAsString());
            // The bookmark made from an id differs from the one made from the article object.
            assertFalse(bookmark.equals(again));

            // opinions: search, suggestions, a new one supported by a follower; unfollowed by all it goes
            assertEquals("parking", get(OpinionService.search("parking", 10)).trends.get(0).text);
            assertEquals("Keep parking cheap for families", get(CommentsService.getSuggestedOpinions("parking")).getAllOpinions().get(0).text);
            Opinion ferries = new Opinion(get(OpinionService.createOpinion("Ferries all night", park)).getAsJsonObject());
            // The creator counts as the first follower of a new opinion.
            assertEquals(1, ferries.numberOfFollowers);
            Opinion shops = get(OpinionService.search("shops", 10)).opinions.get(0);
            // Following the shops opinion raises its followers from 1 to 2.
            assertEquals(2, get(OpinionService.follow(shops)).numberOfFollowers);
            // When its only follower unfollows, the opinion is deleted, so searching for it finds
            // nothing.
            assertTrue(get(OpinionService.unfollow(ferries)).deleted);
            assertTrue(get(OpinionService.search("ferries", 10)).opinions.isEmpty());
            // Bounds from 42 to 44 north and 81 to 78 west.
            VisibleRegion ontario = region(42, -81, 44, -78);
            assertEquals(2, get(OpinionService.getLeadersByCoordinates(8, ontario, null, null, null, 0)).total);
            // Filtering the same area by "parking" leaves one leader out of two.
            assertEquals(1, get(OpinionService.getLeadersByCoordinates(8, ontario, null, null, "parking", 0)).total);
            assertEquals(2, get(OpinionService.getTrendingOpinions(8, region(50, -1, 52, 1), null, null, null, 0)).total);

            // profiles: following Sam adds a follower; search by name
            JsonObject followers = get(UserService.follow("sam")).getAsJsonObject();
            assertTrue(followers.get("IsFollowing").getAsBoolean());
            // Following sam raises sam's follower total to 2.
            assertEquals(2, followers.get("FollowersTotal").getAsInt());
            assertEquals("morgan", get(SocialService.searchUsersSocialInfo("morg", 5)).get(0).nickname);
            assertTrue(failure(UserService.follow("robin")).contains("yourself"));
        }
    }

    /**
     * single() throws if the request fails or does not emit exactly one item, so any failed call
     * ends the test.
     */
    private static <T> T get(Observable<T> request) {
        return request.toBlocking().single();
    }

    /** The message of a refused request. */
    private static String failure(Observable<?> request) {
        // Errors surface from toBlocking() as RuntimeExceptions that may wrap the server's error
        // as their cause.
        try {
            request.toBlocking().single();
        } catch (RuntimeException e) {
            // The cause's message is preferred when there is one; String.valueOf turns a null
            // message into "null" rather than throwing.
            return String.valueOf(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
        // A request that succeeds fails the test, since a refusal was expected.
        throw new AssertionError("not refused");
    }

    /**
     * Builds a VisibleRegion whose near corners are on the south edge and far corners on the north
     * edge, with the bounds spanning south-west to north-east; region(42, -81, 44, -78) puts
     * nearLeft at (42, -81) and farRight at (44, -78).
     */
    private static VisibleRegion region(double south, double west, double north, double east) {
        LatLngBounds b = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new VisibleRegion(b.southwest, new LatLng(south, east), new LatLng(north, west), b.northeast, b);
    }

    /**
     * A small 32x24 image encoded as PNG, used only as the body of the picture upload.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
