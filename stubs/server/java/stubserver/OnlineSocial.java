package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubserver.OnlineService.Failure;
import static stubserver.OnlineService.Raw;
import static stubserver.OnlineService.arr;
import static stubserver.OnlineService.obj;
import static stubserver.OnlineService.page;

/**
 * The social part of the online services: article comments (threads, posting, editing,
 * deleting, votes, picture uploads, videos) and article votes, bookmarks and collections,
 * opinions (profiles, search, suggestions, creation, following, their articles, followers and
 * leaders, the map lists) and member profiles (full profile, feed, opinions, followers, follows,
 * following). Registered accounts only may comment, create or follow; a device account reads.
 */
class OnlineSocial {

    private final OnlineService mSvc;
    private final State mState;
    private final OnlineState mOnline;
    private final String mBase;

    OnlineSocial(OnlineService svc) {
        mSvc = svc;
        mState = svc.mState;
        mOnline = svc.mOnline;
        mBase = svc.mBase;
    }

    Object dispatch(OnlineService.Call c, String s0, String s1) throws IOException {
        switch (s0) {
            case "articlecomments":
                switch (s1) {
                    case "getarticlethread": return thread(c, mSvc.findArticle(c.param("articleid")));
                    case "postcomment": return postComment(c, false);
                    case "editcomment": return postComment(c, true);
                    case "deletecomment": return deleteComment(c);
                    case "voteforpost": return voteForPost(c);
                    default: break;
                }
                break;
            case "social":
                switch (s1) {
                    case "uploadcommentimage": return uploadImage(c);
                    case "addcommentvideo": return addVideo(c);
                    case "vote": {
                        State.IssueArticle a = mSvc.findArticle(c.param("id"));
                        int[] v = mState.vote(c.account, a.key, c.intParam("vote", 0));
                        return obj("Vote", v[0], "LikeItVotes", v[1], "HateItVotes", v[2]);
                    }
                    case "searchuserssocialinfo": return searchUsers(c);
                    case "profiles": return profiles(c);
                    default: break;
                }
                break;
            case "bookmarks": return bookmarks(c);
            case "collections": return collections(c);
            case "opinions": return opinions(c, s1);
            default: break;
        }
        throw new Failure(404, "No such service: " + c.http.path);
    }

    private static void registered(OnlineService.Call c) {
        if (c.account.device) {
            throw new Failure(403, "Sign in to use this feature.");
        }
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> v = form.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    // -------------------------------------------------------------------------------------------
    // Comments
    // -------------------------------------------------------------------------------------------

    /**
     * The article's thread: the article votes and every comment, parents before their replies.
     * PostsCount is the number of posts listed (a deleted comment that keeps its replies
     * included): the app shows that many of them.
     */
    private JsonObject thread(OnlineService.Call c, State.IssueArticle a) {
        int[] votes = mState.votes(c.account, a.key);
        JsonArray posts = new JsonArray();
        for (OnlineState.Post p : mOnline.posts(a.key)) {
            posts.add(mSvc.post(c, p));
        }
        return obj("ArticleId", a.key, "ArticleTitle", a.data.title, "ArticleSubtitle", a.data.subtitle != null ? a.data.subtitle : "",
                "IssueId", a.page.issue.id, "LikeItVotes", votes[1], "HateItVotes", votes[2], "CurrentArticleVote", votes[0],
                "PostsCount", posts.size(), "Posts", posts);
    }

    /**
     * PostComment (a reply when parentPostId is given) and EditComment (parentPostId is the
     * caller's comment to change): text, attachments (fileIds) and opinion (opinionId, or a new
     * one from opinionText, which the poster then follows). Answers the thread.
     */
    private JsonObject postComment(OnlineService.Call c, boolean edit) {
        registered(c);
        Map<String, List<String>> form = c.form();
        State.IssueArticle a = mSvc.findArticle(first(form, "articleId"));
        String text = form.containsKey("text") ? form.get("text").get(0) : "";
        if (text.trim().isEmpty()) {
            throw new Failure(400, "The comment is empty.");
        }
        long parentId = Math.max(0, number(first(form, "parentPostId")));
        OnlineState.Post parent = mOnline.posts.get(parentId);
        OnlineState.Post p;
        if (edit) {
            p = parent;
            if (p == null || p.author != c.account || p.deleted) {
                throw new Failure(403, "Only your own comments can be edited.");
            }
            p.text = text;
            p.artifacts.clear();
        } else {
            if (parentId != 0 && (parent == null || !parent.articleKey.equals(a.key))) {
                throw new Failure(404, "PostNotFound");
            }
            p = mOnline.addPost(a.key, parentId, c.account, text);
        }
        for (String id : form.getOrDefault("fileIds", List.of())) {
            OnlineState.Artifact art = mOnline.artifacts.get(number(id));
            if (art != null) {
                p.artifacts.add(art);
            }
        }
        OnlineState.Opinion o = mOnline.opinions.get(number(first(form, "opinionId")));
        if (o == null && !first(form, "opinionText").isEmpty()) {
            o = mOnline.addOpinion(c.account, first(form, "opinionText"), null);
        }
        if (o != null) {
            o.followers.add(c.account);
        }
        mOnline.tagPost(p, o);
        return thread(c, a);
    }

    private JsonObject deleteComment(OnlineService.Call c) {
        OnlineState.Post p = mOnline.posts.get(number(first(c.form(), "postId")));
        if (p == null || p.author != c.account) {
            throw new Failure(403, "Only your own comments can be deleted.");
        }
        mOnline.deletePost(p);
        return obj("ok", true);
    }

    private JsonObject voteForPost(OnlineService.Call c) {
        OnlineState.Post p = mOnline.posts.get(number(c.param("postId")));
        if (p == null || p.deleted) {
            throw new Failure(404, "PostNotFound");
        }
        int vote = Integer.signum(c.intParam("vote", 0));
        if (vote == 0) {
            p.votes.remove(c.account.number);
        } else {
            p.votes.put(c.account.number, vote);
        }
        return obj("Vote", vote, "LikeItVotes", p.count(1), "HateItVotes", p.count(-1));
    }

    JsonObject artifact(OnlineState.Artifact a) {
        JsonObject o = obj("ArtifactId", a.id, "ObjectId", a.fileId, "PreviewUrl", a.videoUrl != null ? a.previewUrl : contentUrl(a),
                "PreviewMeta", obj("Width", a.width, "Height", a.height));
        if (a.videoUrl != null) {
            o.add("VideoMeta", obj("VideoMetaType", "Vimeo".equalsIgnoreCase(a.videoType) ? 2 : 1, "VideoId", a.videoId, "VideoUrl", a.videoUrl));
        }
        return o;
    }

    private String contentUrl(OnlineState.Artifact a) {
        return mBase + OnlineService.PREFIX + "social/getusercontent/" + a.id + "/w" + a.width + "-h" + a.height + "/" + a.name;
    }

    /** Social/UploadCommentImage: the multipart part "fileToUpload" becomes an attachment. */
    private JsonObject uploadImage(OnlineService.Call c) throws IOException {
        registered(c);
        String type = c.http.header("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type != null ? type : "");
        String body = new String(c.http.body, StandardCharsets.ISO_8859_1);
        int part = m.find() ? body.indexOf("name=\"fileToUpload\"") : -1;
        int start = part < 0 ? -1 : body.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : body.indexOf("\r\n--" + m.group(1), start + 4);
        if (end < 0) {
            throw new Failure(400, "No file in the upload.");
        }
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body.substring(part, start));
        OnlineState.Artifact a = mOnline.addArtifact();
        a.name = name.find() && !name.group(1).isEmpty() ? name.group(1).replaceAll("[^A-Za-z0-9._-]", "_") : "photo.jpg";
        a.data = Arrays.copyOfRange(c.http.body, start + 4, end);
        a.contentType = a.name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(a.data));
        a.width = img != null ? img.getWidth() : 0;
        a.height = img != null ? img.getHeight() : 0;
        return obj("ArtifactId", a.id, "FileId", a.fileId, "Uri", contentUrl(a));
    }

    /** social/addcommentvideo: videoUrl, videoId, videoMetaType, previewUrl. */
    private JsonObject addVideo(OnlineService.Call c) {
        registered(c);
        Map<String, List<String>> form = c.form();
        if (first(form, "videoUrl").isEmpty()) {
            throw new Failure(400, "No video address.");
        }
        OnlineState.Artifact a = mOnline.addArtifact();
        a.videoUrl = first(form, "videoUrl");
        a.videoId = first(form, "videoId");
        a.videoType = first(form, "videoMetaType");
        a.previewUrl = first(form, "previewUrl");
        a.width = 640;
        a.height = 360;
        return obj("ArtifactId", a.id, "FileId", a.fileId, "Uri", a.videoUrl);
    }

    /** social/getusercontent/<artifact>/w..-h../<name>: the uploaded picture. */
    Raw userContent(OnlineService.Call c) {
        OnlineState.Artifact a = mOnline.artifacts.get(number(c.seg(2)));
        if (a == null || a.data == null) {
            throw new Failure(404, "Not found: " + c.http.path);
        }
        return new Raw(200, a.contentType, a.data);
    }

    // -------------------------------------------------------------------------------------------
    // Bookmarks and collections
    // -------------------------------------------------------------------------------------------

    private OnlineState.Bookmark bookmark(OnlineService.Call c, String id) {
        OnlineState.Bookmark b = mOnline.bookmarks.get(number(id));
        if (b == null || b.owner != c.account) {
            throw new Failure(404, "BookmarkNotFound");
        }
        return b;
    }

    /**
     * POST bookmarks/ ({"bookmarkType":"1","articleIds":[key]} or {"bookmarkType":"2","issue",
     * "pageNumbers":[n]}), bookmarks/<id>/url, bookmarks/<id>/collections/, DELETE bookmarks/<id>.
     */
    private Object bookmarks(OnlineService.Call c) {
        if (c.seg(1).isEmpty() && c.method("POST")) {
            JsonObject body = c.json();
            if (body.has("articleIds") && body.getAsJsonArray("articleIds").size() > 0) {
                State.IssueArticle a = mSvc.findArticle(body.getAsJsonArray("articleIds").get(0).getAsString());
                return obj("id", String.valueOf(mOnline.articleBookmark(c.account, a.key).id));
            }
            State.Issue issue = mState.issue(body.has("issue") ? body.get("issue").getAsString() : null);
            JsonArray pages = body.has("pageNumbers") ? body.getAsJsonArray("pageNumbers") : new JsonArray();
            int page = pages.size() > 0 ? pages.get(0).getAsInt() : 0;
            if (issue == null || page < 1 || page > issue.pages.size()) {
                throw new Failure(404, "PageNotFound");
            }
            return obj("id", String.valueOf(mOnline.pageBookmark(c.account, issue.id, page).id));
        }
        OnlineState.Bookmark b = bookmark(c, c.seg(1));
        if (c.is(2, "url")) {
            State.IssueArticle a = mState.article(b.articleKey);
            return obj("url", a != null ? mBase + "/bookmark/" + mOnline.shareLink(a)
                    : mBase + "/radio/page?issue=" + b.issueId + "&page=" + b.page);
        }
        if (c.is(2, "collections")) {
            JsonArray ids = new JsonArray();
            for (OnlineState.Collection col : mOnline.collections(c.account, true)) {
                if (col.bookmarks.contains(b.id)) {
                    ids.add(String.valueOf(col.id));
                }
            }
            return ids;
        }
        if (c.method("DELETE") && c.seg(2).isEmpty()) {
            mOnline.deleteBookmark(b);
            return obj("id", String.valueOf(b.id), "deleted", true);
        }
        throw new Failure(404, "No such service: " + c.http.path);
    }

    private static JsonObject label(OnlineState.Collection col) {
        return obj("id", String.valueOf(col.id), "name", col.name, "isPublic", col.isPublic,
                "contentCount", col.bookmarks.size(), "type", 2);
    }

    /**
     * collections/ (GET the caller's, POST {"name","isPublic"}), collections/<id>/ (PUT, DELETE),
     * collections/<id>/bookmarks/ (PUT {"bookmarkId"}), DELETE collections/<id>/bookmarks/<bookmark>.
     */
    private Object collections(OnlineService.Call c) {
        if (c.seg(1).isEmpty()) {
            if (c.method("POST")) {
                registered(c);
                JsonObject body = c.json();
                String name = body.has("name") ? body.get("name").getAsString().trim() : "";
                if (name.isEmpty()) {
                    throw new Failure(400, "The collection needs a name.");
                }
                return label(mOnline.addCollection(c.account, name, body.has("isPublic") && body.get("isPublic").getAsBoolean()));
            }
            JsonArray items = new JsonArray();
            for (OnlineState.Collection col : mOnline.collections(c.account, true)) {
                items.add(label(col));
            }
            return obj("items", items);
        }
        OnlineState.Collection col = mOnline.collections.get(number(c.seg(1)));
        if (col == null || col.owner != c.account) {
            throw new Failure(404, "CollectionNotFound");
        }
        if (c.is(2, "bookmarks")) {
            if (c.method("DELETE")) {
                col.bookmarks.remove((Long) bookmark(c, c.seg(3)).id);
            } else {
                JsonElement id = c.json().get("bookmarkId");
                OnlineState.Bookmark b = bookmark(c, id != null ? id.getAsString() : "");
                if (!col.bookmarks.contains(b.id)) {
                    col.bookmarks.add(0, b.id);
                }
            }
            return label(col);
        }
        if (c.method("DELETE")) {
            mOnline.collections.remove(col.id);
            return obj("id", String.valueOf(col.id), "deleted", true);
        }
        JsonObject body = c.json();
        if (body.has("name") && !body.get("name").getAsString().trim().isEmpty()) {
            col.name = body.get("name").getAsString().trim();
        }
        if (body.has("isPublic")) {
            col.isPublic = body.get("isPublic").getAsBoolean();
        }
        return label(col);
    }

    /** user/<profile>/collections: all of the caller's own, the public ones of another member. */
    JsonObject userCollections(OnlineService.Call c, String profileId) {
        State.Account owner = member(c, profileId);
        JsonArray items = new JsonArray();
        for (OnlineState.Collection col : mOnline.collections(owner, owner == c.account)) {
            items.add(label(col));
        }
        return obj("items", items);
    }

    /** users/<profile>/collections/<id>/items?startToken=&limit=: the bookmarks, newest first; LastToken pages on. */
    JsonObject collectionItems(OnlineService.Call c) {
        State.Account owner = member(c, c.seg(1));
        OnlineState.Collection col = mOnline.collections.get(number(c.seg(3)));
        if (!c.is(2, "collections") || !c.is(4, "items") || col == null || col.owner != owner || (!col.isPublic && owner != c.account)) {
            throw new Failure(404, "CollectionNotFound");
        }
        int start = Math.max(0, c.intParam("startToken", 0));
        List<Long> ids = page(col.bookmarks, start, c.intParam("limit", 20));
        JsonArray items = new JsonArray();
        for (Long id : ids) {
            OnlineState.Bookmark b = mOnline.bookmarks.get(id);
            items.add(b.articleKey != null ? obj("Id", b.articleKey, "Type", 1) : obj("Id", b.issueId + "/" + b.page, "Type", 2));
        }
        return obj("Items", items, "Meta", obj("AccessToken", "collection-" + col.id, "LastToken", String.valueOf(start + ids.size())));
    }

    // -------------------------------------------------------------------------------------------
    // Opinions
    // -------------------------------------------------------------------------------------------

    private OnlineState.Opinion opinion(String id) {
        OnlineState.Opinion o = mOnline.opinions.get(number(id));
        if (o == null) {
            throw new Failure(404, "OpinionNotFound");
        }
        return o;
    }

    private JsonArray opinionList(OnlineService.Call c, List<OnlineState.Opinion> list) {
        JsonArray a = new JsonArray();
        for (OnlineState.Opinion o : list) {
            a.add(mSvc.opinion(c, o));
        }
        return a;
    }

    private static boolean matches(OnlineState.Opinion o, String text) {
        String t = text.toLowerCase();
        if (o.text.toLowerCase().contains(t)) {
            return true;
        }
        for (String tag : o.tags) {
            if (tag.toLowerCase().contains(t)) {
                return true;
            }
        }
        return false;
    }

    /** Opinions sorted by followers, most first. */
    private List<OnlineState.Opinion> byFollowers(List<OnlineState.Opinion> list) {
        list.sort((x, y) -> Integer.compare(y.followers.size(), x.followers.size()));
        return list;
    }

    private Object opinions(OnlineService.Call c, String op) {
        switch (op) {
            case "":
                if (c.method("POST")) {
                    return createOpinion(c);
                }
                OnlineState.Opinion byName = mOnline.opinionByWebName(c.param("webname"));
                if (byName == null) {
                    throw new Failure(404, "OpinionNotFound");
                }
                return opinionProfile(c, byName);
            case "search": {
                String pattern = c.param("pattern");
                List<OnlineState.Opinion> found = new ArrayList<>();
                Set<String> trends = new LinkedHashSet<>();
                for (OnlineState.Opinion o : mOnline.opinions.values()) {
                    if (matches(o, pattern)) {
                        found.add(o);
                    }
                    for (String tag : o.tags) {
                        if (tag.toLowerCase().contains(pattern.toLowerCase())) {
                            trends.add(tag);
                        }
                    }
                }
                JsonArray trendList = new JsonArray();
                for (String t : page(new ArrayList<>(trends), 0, c.intParam("rowCount", 0))) {
                    trendList.add(obj("Text", t));
                }
                return obj("Opinions", opinionList(c, page(byFollowers(found), 0, c.intParam("rowCount", 0))), "Trends", trendList);
            }
            case "suggested": {
                List<OnlineState.Opinion> mine = new ArrayList<>();
                List<OnlineState.Opinion> others = new ArrayList<>();
                for (OnlineState.Opinion o : mOnline.opinions.values()) {
                    if (matches(o, c.param("text"))) {
                        (o.followers.contains(c.account) ? mine : others).add(o);
                    }
                }
                return obj("MyOpinions", opinionList(c, byFollowers(mine)),
                        "Opinions", opinionList(c, page(byFollowers(others), c.intParam("skip", 0), c.intParam("take", 0))));
            }
            case "followopinionasync":
            case "unfollowopinionasync": {
                registered(c);
                JsonElement id = c.json().get("OpinionId");
                OnlineState.Opinion o = opinion(id != null ? id.getAsString() : "");
                boolean deleted = false;
                if (op.startsWith("follow")) {
                    o.followers.add(c.account);
                } else {
                    o.followers.remove(c.account);
                    deleted = o.followers.isEmpty();
                    for (OnlineState.Post p : mOnline.posts.values()) {
                        deleted &= p.opinion != o;
                    }
                    if (deleted) {
                        mOnline.deleteOpinion(o);
                    }
                }
                return obj("Opinion", mSvc.opinion(c, o), "Deleted", deleted);
            }
            case "getleadersbycoordinates": return leadersByCoordinates(c);
            case "gettrendingopinions": return trendingOpinions(c);
            default:
                break;
        }
        OnlineState.Opinion o = opinion(c.seg(1));
        if (c.is(2, "articles")) {
            int start = Math.max(1, c.intParam("startIndex", 1));
            return obj("ArticleIds", arr(page(o.articles, start - 1, c.intParam("pageSize", 20))), "AccessToken", "opinion-" + o.id);
        }
        if (c.is(2, "followers") || c.is(2, "leaders")) {
            List<State.Account> users = c.is(2, "leaders") ? List.of(o.author) : new ArrayList<>(o.followers);
            if (c.is(2, "followers")) {
                Collections.reverse(users);
            }
            return users(c, users);
        }
        throw new Failure(404, "No such service: " + c.http.path);
    }

    /** Opinions/ with "text=..&context[articleId]=..": a new opinion (or the one with that text), followed by the caller. */
    private JsonObject createOpinion(OnlineService.Call c) {
        registered(c);
        Map<String, List<String>> form = c.form();
        String text = first(form, "text");
        if (text.isEmpty()) {
            throw new Failure(400, "The opinion is empty.");
        }
        OnlineState.Opinion o = null;
        for (OnlineState.Opinion other : mOnline.opinions.values()) {
            if (other.text.equalsIgnoreCase(text)) {
                o = other;
            }
        }
        if (o == null) {
            o = mOnline.addOpinion(c.account, text, null);
        }
        o.followers.add(c.account);
        State.IssueArticle a = mState.article(first(form, "context[articleId]"));
        if (a != null && !o.articles.contains(a.key)) {
            o.articles.add(0, a.key);
        }
        return mSvc.opinion(c, o);
    }

    /** The opinion page: the opinion, its comments, articles, related opinions, supporters and leader. */
    private JsonObject opinionProfile(OnlineService.Call c, OnlineState.Opinion o) {
        List<OnlineState.Post> posts = new ArrayList<>();
        for (OnlineState.Post p : mOnline.posts.values()) {
            if (p.opinion == o && !p.deleted) {
                posts.add(0, p);
            }
        }
        OnlineState.Post featured = null;
        for (OnlineState.Post p : posts) {
            featured = featured == null || p.count(1) > featured.count(1) ? p : featured;
        }
        JsonArray popular = new JsonArray();
        List<String> keys = new ArrayList<>(o.articles);
        keys.sort((x, y) -> Integer.compare(countPosts(posts, y), countPosts(posts, x)));
        for (String key : page(keys, 0, 5)) {
            State.IssueArticle a = mState.article(key);
            if (a != null) {
                popular.add(obj("ArticleId", a.key, "Title", a.data.title, "NewspaperName", a.page.issue.title.title,
                        "IssueDate", a.page.issue.date.format(State.DAY), "NumberOfRecruitedPeople", countPosts(posts, key),
                        "Image", a.data.image != null ? mSvc.image(a) : null));
            }
        }
        JsonArray updates = new JsonArray();
        for (OnlineState.Post p : page(posts, 0, 5)) {
            State.IssueArticle a = mState.article(p.articleKey);
            JsonObject post = mSvc.post(c, p);
            post.addProperty("PostsInArticle", mOnline.postCount(p.articleKey));
            updates.add(obj("ArticleKey", p.articleKey, "ArticleTitle", a.data.title, "ArticleSubtitle", a.data.subtitle,
                    "Issue", a.page.issue.id, "IssueTitle", a.page.issue.title.title, "Post", post));
        }
        List<OnlineState.Opinion> related = new ArrayList<>();
        for (OnlineState.Opinion other : mOnline.opinions.values()) {
            for (String tag : o.tags) {
                if (other != o && !related.contains(other) && other.tags.contains(tag)) {
                    related.add(other);
                }
            }
        }
        JsonArray joined = new JsonArray();
        List<State.Account> followers = new ArrayList<>(o.followers);
        for (int i = followers.size() - 1; i >= 0 && joined.size() < 5; i--) {
            joined.add(mSvc.user(followers.get(i)));
        }
        JsonArray leaders = new JsonArray();
        leaders.add(mSvc.user(o.author));
        JsonObject profile = mSvc.opinion(c, o);
        profile.add("Tags", arr(o.tags));
        profile.add("FeaturedComment", featured != null ? mSvc.post(c, featured) : null);
        profile.addProperty("AccessToken", "opinion-" + o.id);
        profile.add("Articles", arr(page(o.articles, 0, 20)));
        profile.add("MostPopularArticles", popular);
        profile.add("RecentUpdates", updates);
        profile.add("RelatedOpinions", obj("Total", related.size(), "Items", opinionList(c, page(byFollowers(related), 0, 10))));
        profile.add("RecentlyJoined", joined);
        profile.add("Leaders", leaders);
        return profile;
    }

    private static int countPosts(List<OnlineState.Post> posts, String articleKey) {
        int n = 0;
        for (OnlineState.Post p : posts) {
            n += p.articleKey.equals(articleKey) ? 1 : 0;
        }
        return n;
    }

    /** Opinions/<id>/map: a picture of the opinion for the header. */
    Raw opinionMap(OnlineService.Call c) throws IOException {
        OnlineState.Opinion o = opinion(c.seg(1));
        int w = Math.max(16, Math.min(1024, c.intParam("width", 400)));
        int h = Math.max(16, Math.min(1024, c.intParam("height", 200)));
        return new Raw(200, "image/png", FileService.png(FileService.label(w, h, o.text, new Color(0x2E86C1))));
    }

    private boolean located(OnlineService.Call c, State.Account a) {
        OnlineState.ProfileData d = mOnline.member(a).data;
        return mSvc.inBounds(c, d.lat, d.lng);
    }

    /** Filtered by the opinion text (opinionsFilter/opinionFilter), else by a trend (trendsFilter/trendFilter). */
    private boolean filtered(OnlineService.Call c, OnlineState.Opinion o, String opinionKey, String trendKey) {
        if (!c.param(opinionKey).isEmpty()) {
            return o.text.toLowerCase().contains(c.param(opinionKey).toLowerCase());
        }
        return c.param(trendKey).isEmpty() || matches(o, c.param(trendKey));
    }

    /** The authors of opinions who live in the map's bounds, most recruited people first. */
    private JsonObject leadersByCoordinates(OnlineService.Call c) {
        mOnline.addHistory(c.account, OnlineState.AREA_OPINIONS, c.param("opinionsFilter"));
        Set<State.Account> leaders = new LinkedHashSet<>();
        for (OnlineState.Opinion o : mOnline.opinions.values()) {
            if (located(c, o.author) && filtered(c, o, "opinionsFilter", "trendsFilter")) {
                leaders.add(o.author);
            }
        }
        List<JsonObject> items = new ArrayList<>();
        for (State.Account a : leaders) {
            items.add(mSvc.user(a));
        }
        items.sort((x, y) -> Integer.compare(y.get("NumberOfRecruitedPeople").getAsInt(), x.get("NumberOfRecruitedPeople").getAsInt()));
        return obj("Total", items.size(), "Items", arr(page(items, c.intParam("skip", 0), c.intParam("take", 20))));
    }

    /** The opinions whose author or a follower lives in the map's bounds, most followed first. */
    private JsonObject trendingOpinions(OnlineService.Call c) {
        mOnline.addHistory(c.account, OnlineState.AREA_OPINIONS, c.param("opinionFilter"));
        List<OnlineState.Opinion> list = new ArrayList<>();
        for (OnlineState.Opinion o : mOnline.opinions.values()) {
            boolean near = false;
            for (State.Account a : o.followers) {
                near |= located(c, a);
            }
            if ((near || located(c, o.author)) && filtered(c, o, "opinionFilter", "trendFilter")) {
                list.add(o);
            }
        }
        return obj("Total", list.size(), "Items", opinionList(c, page(byFollowers(list), c.intParam("skip", 0), c.intParam("take", 20))));
    }

    // -------------------------------------------------------------------------------------------
    // Profiles
    // -------------------------------------------------------------------------------------------

    /** The member with this profile id; "current" and the caller's own id give the caller. */
    private State.Account member(OnlineService.Call c, String profileId) {
        if (profileId.equalsIgnoreCase("current") || profileId.equalsIgnoreCase(OnlineState.profileId(c.account))) {
            return c.account;
        }
        State.Account a = mOnline.accountByProfile(profileId);
        if (a == null) {
            throw new Failure(404, "ProfileNotFound");
        }
        return a;
    }

    JsonObject currentProfile(OnlineService.Call c) {
        return obj("ProfileId", OnlineState.profileId(c.account), "AccountNumber", c.account.number,
                "Nickname", OnlineState.nickname(c.account), "PhotoUrl", mSvc.photoUrl(c.account));
    }

    /** {Total, Items} of the users, paged by skip/take and filtered by nickname (filter). */
    private JsonObject users(OnlineService.Call c, List<State.Account> accounts) {
        List<JsonObject> items = new ArrayList<>();
        for (State.Account a : accounts) {
            if (OnlineState.nickname(a).toLowerCase().contains(c.param("filter").toLowerCase())) {
                items.add(mSvc.user(a));
            }
        }
        return obj("Total", items.size(), "Items", arr(page(items, c.intParam("skip", 0), c.intParam("take", 0))));
    }

    private JsonObject followersInfo(OnlineService.Call c, State.Account a) {
        List<State.Account> followers = mOnline.followers(a);
        List<State.Account> follows = new ArrayList<>(mOnline.member(a).follows);
        JsonArray followerList = new JsonArray();
        for (State.Account f : page(followers, 0, 20)) {
            followerList.add(mSvc.user(f));
        }
        JsonArray followList = new JsonArray();
        for (State.Account f : page(follows, 0, 20)) {
            followList.add(mSvc.user(f));
        }
        return obj("FollowsTotal", follows.size(), "FollowersTotal", followers.size(),
                "IsFollowing", mOnline.member(c.account).follows.contains(a), "Followers", followerList, "Follows", followList);
    }

    /** The opinions the member follows (their own included). */
    private List<OnlineState.Opinion> followed(State.Account a) {
        List<OnlineState.Opinion> list = new ArrayList<>();
        for (OnlineState.Opinion o : mOnline.opinions.values()) {
            if (o.followers.contains(a)) {
                list.add(o);
            }
        }
        return byFollowers(list);
    }

    /**
     * social/profiles/current and social/profiles/<id>/ full, feed, opinions, Followers, Follows,
     * follow, unfollow.
     */
    private JsonObject profiles(OnlineService.Call c) {
        if (c.is(3, "") && c.is(2, "current")) {
            return currentProfile(c);
        }
        State.Account a = member(c, c.seg(2));
        OnlineState.Member m = mOnline.member(a);
        switch (c.seg(3).toLowerCase()) {
            case "full": {
                OnlineState.ProfileData d = m.data;
                JsonObject info = obj("ProfileId", OnlineState.profileId(a), "AccountNumber", a.number,
                        "Nickname", OnlineState.nickname(a), "PhotoUrl", mSvc.photoUrl(a), "Location", d.location,
                        "PublicInfo", obj("Title", d.title, "Company", d.company, "Facebook", d.facebook, "Email", d.email,
                                "Google", d.google, "Tel", d.tel, "Twitter", d.twitter, "Website", d.website));
                List<OnlineState.Opinion> opinions = followed(a);
                JsonArray trends = new JsonArray();
                for (OnlineState.Opinion o : mOnline.opinions.values()) {
                    if (o.author == a) {
                        trends.add(obj("Text", o.text));
                    }
                }
                return obj("SocialInfo", info, "Opinions", obj("Total", opinions.size(), "Items", opinionList(c, opinions)),
                        "TrendsWhereUserIsLeader", obj("Items", trends), "UserFollowers", followersInfo(c, a));
            }
            case "feed": return feed(c, a);
            case "opinions": {
                List<OnlineState.Opinion> opinions = followed(a);
                return obj("Total", opinions.size(), "Opinions", opinionList(c, opinions));
            }
            case "followers": return users(c, mOnline.followers(a));
            case "follows": return users(c, new ArrayList<>(m.follows));
            case "follow":
            case "unfollow":
                registered(c);
                if (a == c.account) {
                    throw new Failure(400, "You cannot follow yourself.");
                }
                if (c.is(3, "follow")) {
                    mOnline.member(c.account).follows.add(a);
                } else {
                    mOnline.member(c.account).follows.remove(a);
                }
                return obj("info", followersInfo(c, a));
            default:
                throw new Failure(404, "No such service: " + c.http.path);
        }
    }

    /**
     * The member's feed: the articles they commented on (newest first), then those of their
     * public collections (all of them for the member), paged from token (an offset) by pageSize.
     */
    private JsonObject feed(OnlineService.Call c, State.Account a) {
        List<String> keys = new ArrayList<>();
        List<OnlineState.Post> posts = new ArrayList<>(mOnline.posts.values());
        for (int i = posts.size() - 1; i >= 0; i--) {
            OnlineState.Post p = posts.get(i);
            if (p.author == a && !p.deleted && !keys.contains(p.articleKey)) {
                keys.add(p.articleKey);
            }
        }
        for (OnlineState.Collection col : mOnline.collections(a, a == c.account)) {
            for (Long id : col.bookmarks) {
                String key = mOnline.bookmarks.get(id).articleKey;
                if (key != null && !keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        int start = Math.max(0, c.intParam("token", 0));
        List<String> part = page(keys, start, c.intParam("pageSize", 20));
        JsonArray items = new JsonArray();
        for (String key : part) {
            items.add(obj("Id", key, "Type", 1));
        }
        return obj("FeedItems", items, "Token", String.valueOf(start + part.size()), "AccessToken", "profile-" + a.number);
    }

    /** social/searchUsersSocialInfo: registered members whose nickname or profile id holds ProfileName. */
    private JsonArray searchUsers(OnlineService.Call c) {
        String name = c.param("ProfileName").toLowerCase();
        JsonArray list = new JsonArray();
        for (State.Account a : mState.accounts()) {
            boolean match = OnlineState.nickname(a).toLowerCase().contains(name) || OnlineState.profileId(a).contains(name);
            if (!a.device && match && (c.intParam("MaxQty", 0) <= 0 || list.size() < c.intParam("MaxQty", 0))) {
                list.add(mSvc.user(a));
            }
        }
        return list;
    }
}
