package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON online services under /online/, the online-view URL that get-base-urls hands out.
 * auth/?ticket= turns a ticket of get-auth-ticket into an access token; every other call carries
 * it as the accessToken parameter (pictures excepted). With useContentProxy=true the answer is
 * the envelope {Status, Data}, a refusal {Status: "failure", Data: {StatusText}}; without it a
 * refusal is an HTTP error with {Message}. This class answers the session, article, search,
 * sharing, catalog, search history, hot spot, sign-in and reading statistics calls and builds the
 * JSON shapes shared with {@link OnlineSocial} (comments, bookmarks, collections, opinions,
 * profiles). One call is handled at a time, on the {@link OnlineState}.
 */
public class OnlineService {

    static final String PREFIX = "/online/";

    /** A refused call: HTTP status and message. */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON answer (pictures, 204). */
    static class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** One call as the handlers see it. */
    static class Call {
        final StubServer.Request http;
        final List<String> seg = new ArrayList<>();
        State.Session session;
        State.Account account;

        Call(StubServer.Request http) {
            this.http = http;
            for (String s : http.path.substring(PREFIX.length()).split("/")) {
                if (!s.isEmpty()) {
                    seg.add(s);
                }
            }
        }

        /** Path segment i after /online/, "" when absent. */
        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }

        boolean is(int i, String name) {
            return seg(i).equalsIgnoreCase(name);
        }

        boolean method(String m) {
            return http.method.equalsIgnoreCase(m);
        }

        /** A query parameter, "" when absent. */
        String param(String name) {
            String v = http.param(name);
            return v == null ? "" : v.trim();
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Double doubleParam(String name) {
            try {
                return Double.valueOf(param(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        String body() {
            return new String(http.body, StandardCharsets.UTF_8);
        }

        /** The body as JSON, read leniently ("{OpinionId: 42}"); an empty object when there is none. */
        JsonObject json() {
            JsonElement e = body().trim().isEmpty() ? null : JsonParser.parseString(body());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /**
         * The app's form bodies ("issueId=..&text=..") are not URL-encoded, so a piece that does
         * not start with a plain key belongs to the previous value ("Tom & Jerry"). As a web
         * server, it reads form fields only from a body sent as a form.
         */
        Map<String, List<String>> form() {
            String type = http.header("Content-Type");
            if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
                throw new Failure(415, "Not a form.");
            }
            Map<String, List<String>> map = new LinkedHashMap<>();
            String last = null;
            for (String piece : body().split("&")) {
                int eq = piece.indexOf('=');
                String key = eq > 0 ? piece.substring(0, eq) : "";
                if (key.matches("[A-Za-z\\[\\]]+")) {
                    map.computeIfAbsent(key, k -> new ArrayList<>()).add(piece.substring(eq + 1));
                    last = key;
                } else if (last != null) {
                    List<String> values = map.get(last);
                    values.set(values.size() - 1, values.get(values.size() - 1) + "&" + piece);
                }
            }
            return map;
        }
    }

    final State mState;
    final OnlineState mOnline;
    final String mBase;
    private final OnlineSocial mSocial;

    public OnlineService(State state, String baseUrl) throws IOException {
        mState = state;
        mOnline = new OnlineState(state);
        mBase = baseUrl;
        mSocial = new OnlineSocial(this);
    }

    public OnlineState getState() {
        return mOnline;
    }

    /** The route for /online/: answers every call under it. */
    public boolean handle(StubServer.Request r) throws IOException {
        Call c = new Call(r);
        Object result;
        synchronized (mOnline) {
            try {
                result = dispatch(c);
            } catch (Failure f) {
                result = f;
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = new Failure(400, "Bad request: " + e);
            }
        }
        if (result instanceof Raw) {
            Raw raw = (Raw) result;
            StubServer.send(r.exchange, raw.status, raw.type, raw.body);
            return true;
        }
        boolean proxy = "true".equalsIgnoreCase(c.param("useContentProxy"));
        int status = 200;
        JsonElement out;
        if (result instanceof Failure) {
            Failure f = (Failure) result;
            if (proxy) {
                out = obj("Status", "failure", "Data", obj("StatusText", f.getMessage()));
            } else {
                status = f.status;
                out = obj("Message", f.getMessage());
            }
        } else {
            out = proxy ? obj("Status", "success", "Data", result) : json(result);
        }
        StubServer.send(r.exchange, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private Object dispatch(Call c) throws IOException {
        String s0 = c.seg(0).toLowerCase();
        String s1 = c.seg(1).toLowerCase();
        // Without an access token: the token itself and the pictures.
        if (s0.equals("auth") && s1.isEmpty()) {
            return token(c);
        }
        if (s0.equals("images")) {
            return image(c);
        }
        if (s0.equals("opinions") && c.is(2, "map")) {
            return mSocial.opinionMap(c);
        }
        if (s0.equals("social") && s1.equals("getusercontent")) {
            return mSocial.userContent(c);
        }
        c.session = mOnline.session(c.http.param("accessToken"));
        if (c.session == null || mState.session(c.session.activationNumber) != c.session) {
            throw new Failure(401, "Unknown access token");
        }
        c.account = c.session.account;
        switch (s0) {
            case "auth":
                if (s1.equals("recoverpassword")) {
                    return recoverPassword(c);
                }
                break;
            case "config": return config();
            case "preload": return obj("Profile", mSocial.currentProfile(c), "Settings", settings(c), "Config", config().get("config"));
            case "user":
                if (s1.equals("settings")) {
                    return settings(c);
                }
                if (s1.equals("getlatestreadissues")) {
                    return latestReadIssues(c);
                }
                if (c.is(2, "collections")) {
                    return mSocial.userCollections(c, c.seg(1));
                }
                break;
            case "users": return mSocial.collectionItems(c);
            case "pagesmetadata": return pagesMetadata(c);
            case "articles":
                if (s1.equals("getitems")) {
                    return items(c);
                }
                if (s1.equals("getarticle")) {
                    return article(c, findArticle(c.param("key")), c.param("language").isEmpty() ? c.param("lng") : c.param("language"), false);
                }
                if (s1.equals("getarticleinfo")) {
                    return articleInfo(c, findArticle(c.param("articleid")));
                }
                break;
            case "search":
                if (s1.equals("getarticles")) {
                    return search(c);
                }
                break;
            case "contentrestrictions": return restrictions(c);
            case "sharing":
                if (s1.equals("checkaccessforemailsharing")) {
                    return checkAccess(c);
                }
                if (s1.equals("getcopylinksinfo")) {
                    return copyLinks(c);
                }
                break;
            case "articlecomments":
            case "social":
            case "bookmarks":
            case "collections":
            case "opinions":
                return mSocial.dispatch(c, s0, s1);
            case "topnewsfeed": return feed(c);
            case "catalog": return publications(c);
            case "fts": return fts(c, s1);
            case "sponsorshipmanager": return hotspots(c, s1);
            case "externalauth":
                if (s1.equals("getsocialnetworks")) {
                    return socialNetworks();
                }
                throw new Failure(403, "Social sign-in is not available on this server.");
            case "readarticles":
                if (s1.equals("add")) {
                    return readArticles(c);
                }
                break;
            default:
                break;
        }
        throw new Failure(404, "No such service: " + c.http.path);
    }

    // -------------------------------------------------------------------------------------------
    // JSON helpers
    // -------------------------------------------------------------------------------------------

    /** An object from key/value pairs; values are strings, numbers, booleans, JSON or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], json(kv[i + 1]));
        }
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            a.add(json(o));
        }
        return a;
    }

    static <T> List<T> page(List<T> list, int skip, int take) {
        int from = Math.max(0, Math.min(skip, list.size()));
        int to = take <= 0 ? list.size() : Math.min(list.size(), from + take);
        return new ArrayList<>(list.subList(from, to));
    }

    static Set<String> set(String commaList) {
        Set<String> s = new HashSet<>();
        for (String v : commaList.split(",")) {
            if (!v.trim().isEmpty()) {
                s.add(v.trim().toLowerCase());
            }
        }
        return s;
    }

    State.IssueArticle findArticle(String id) {
        State.IssueArticle a = mState.article(id);
        if (a == null) {
            throw new Failure(404, "ArticleNotFound");
        }
        return a;
    }

    /** Free and ordered issues, and every issue with an active unlimited plan, are read in full. */
    boolean canRead(State.Account a, State.Issue issue) {
        State.Plan plan = a.planId != null ? mState.plan(a.planId) : null;
        return mState.hasIssue(a, issue) || (plan != null && plan.unlimited && mState.planActive(a));
    }

    /** The avatar picture; it carries a query so that the app can append "&width=..". */
    String photoUrl(State.Account a) {
        return mBase + "/images/avatar/" + a.number + ".png?id=" + a.number;
    }

    /** A member as the profile, comment, follower and leader lists show one. */
    JsonObject user(State.Account a) {
        OnlineState.Member m = mOnline.member(a);
        String id = OnlineState.profileId(a);
        int recruited = 0;
        JsonArray trends = new JsonArray();
        for (OnlineState.Opinion o : mOnline.opinions.values()) {
            if (o.author == a) {
                trends.add(obj("Text", o.text));
                recruited += o.followers.size() - (o.followers.contains(a) ? 1 : 0);
            }
        }
        return obj("ProfileId", id, "ProfileName", id, "EnAccountNumber", id, "AccountNumber", a.number,
                "Nickname", OnlineState.nickname(a), "PhotoUrl", photoUrl(a), "PhotoId", a.number,
                "UserLocation", m.data.location, "Location", m.data.location,
                "NumberOfRecruitedPeople", recruited, "Trends", trends);
    }

    JsonObject opinion(Call c, OnlineState.Opinion o) {
        int posts = 0;
        for (OnlineState.Post p : mOnline.posts.values()) {
            posts += p.opinion == o && !p.deleted ? 1 : 0;
        }
        return obj("OpinionId", o.id, "Text", o.text, "WebName", o.webName, "NumberOfFollowers", o.followers.size(),
                "NumberOfVisibleFollowers", o.followers.size(), "FollowedByCurrentUser", o.followers.contains(c.account),
                "Rating", o.followers.size() + posts);
    }

    /** A comment; a deleted one keeps only its ids. */
    JsonObject post(Call c, OnlineState.Post p) {
        JsonObject o = obj("PostId", String.valueOf(p.id), "ParentPostId", String.valueOf(p.parentId), "IsDeleted", p.deleted,
                "RawText", p.deleted ? "" : p.text, "UserAccountNumber", p.author.number, "CommentKey", p.commentKey);
        if (!p.deleted) {
            Integer vote = p.votes.get(c.account.number);
            JsonArray artifacts = new JsonArray();
            for (OnlineState.Artifact a : p.artifacts) {
                artifacts.add(mSocial.artifact(a));
            }
            o.add("UserProfile", user(p.author));
            o.addProperty("PostTimeStamp", p.time);
            o.addProperty("LikeItVotes", p.count(1));
            o.addProperty("HateItVotes", p.count(-1));
            o.addProperty("CurrentVote", vote == null ? 0 : vote);
            o.add("Artifacts", artifacts);
            o.add("Opinion", p.opinion != null ? opinion(c, p.opinion) : JsonNull.INSTANCE);
        }
        return o;
    }

    JsonObject image(State.IssueArticle a) {
        return obj("Id", UUID.nameUUIDFromBytes(("image:" + a.key).getBytes(StandardCharsets.UTF_8)).toString(),
                "Url", mBase + PREFIX + "images/article/" + a.key + ".jpg", "Width", 480, "Height", 180,
                "Text", a.data.image.caption, "Byline", null);
    }

    /**
     * An article as the flow and article views read it. Without access to the issue it is a
     * preview (first paragraph, ArticleType 1) that is not potentially allowed, so the app offers
     * the issue. With a language other than the title's, the texts are marked "[lng] ".
     */
    JsonObject article(Call c, State.IssueArticle a, String lng, boolean social) {
        State.Issue issue = a.page.issue;
        String original = issue.title.language;
        boolean translate = lng != null && !lng.isEmpty() && !lng.equalsIgnoreCase(original);
        String mark = translate ? "[" + lng + "] " : "";
        boolean full = canRead(c.account, issue);
        JsonArray blocks = new JsonArray();
        for (String para : a.data.text) {
            blocks.add(obj("Text", mark + para));
            if (!full) {
                break;
            }
        }
        JsonArray images = new JsonArray();
        if (a.data.image != null) {
            images.add(image(a));
        }
        int[] votes = mState.votes(c.account, a.key);
        OnlineState.Bookmark bookmark = mOnline.bookmarkOf(c.account, a.key);
        JsonObject o = obj("Id", a.key, "ArticleId", a.key, "Uid", a.uid, "ArticleType", full ? 0 : 1,
                "PotentiallyAllowedToRead", full, "Title", mark + a.data.title,
                "Subtitle", a.data.subtitle != null ? mark + a.data.subtitle : null, "Byline", a.data.byline,
                "Blocks", blocks, "Images", images, "Rate", 3.5, "LikeItVotes", votes[1], "HateItVotes", votes[2],
                "CurrentUserVote", votes[0], "PostsCount", mOnline.postCount(a.key),
                "BookmarkId", bookmark != null ? String.valueOf(bookmark.id) : null,
                "PageName", a.page.name, "Page", a.page.number, "Section", a.page.section,
                "Issue", obj("Id", issue.id, "Title", issue.title.title, "Language", original, "Date", issue.date.format(State.DAY)),
                "Language", translate ? lng : original, "OriginalLanguage", original);
        if (social) {
            o.add("SocialInfo", socialInfo(c, a, !c.param("comment").isEmpty()));
        }
        return o;
    }

    /** The caller's comments, bookmark and vote on the article, and (when asked) the others' latest comments. */
    private JsonObject socialInfo(Call c, State.IssueArticle a, boolean others) {
        JsonArray mine = new JsonArray();
        JsonArray theirs = new JsonArray();
        List<OnlineState.Post> posts = mOnline.posts(a.key);
        for (int i = posts.size() - 1; i >= 0; i--) {
            OnlineState.Post p = posts.get(i);
            if (!p.deleted && p.author == c.account) {
                mine.add(post(c, p));
            } else if (!p.deleted && others) {
                theirs.add(post(c, p));
            }
        }
        JsonArray bookmarks = new JsonArray();
        OnlineState.Bookmark b = mOnline.bookmarkOf(c.account, a.key);
        if (b != null) {
            JsonArray labels = new JsonArray();
            for (OnlineState.Collection col : mOnline.collections(c.account, true)) {
                if (col.bookmarks.contains(b.id)) {
                    labels.add(obj("Name", col.name));
                }
            }
            bookmarks.add(obj("Id", String.valueOf(b.id), "Labels", labels, "Comment", null, "UserProfile", user(c.account)));
        }
        int vote = mState.votes(c.account, a.key)[0];
        JsonArray votes = new JsonArray();
        if (vote != 0) {
            votes.add(obj("Vote", vote, "UserProfile", user(c.account)));
        }
        return obj("UserPosts", mine, "Bookmarks", bookmarks, "Votes", votes, "OtherUserPosts", theirs);
    }

    // -------------------------------------------------------------------------------------------
    // Session, settings, articles
    // -------------------------------------------------------------------------------------------

    private JsonObject token(Call c) {
        State.Session s = mState.sessionByTicket(c.param("ticket"));
        if (s == null) {
            throw new Failure(401, "Unknown ticket");
        }
        return obj("Token", mOnline.newToken(s), "ExpiresIn", 3600);
    }

    private JsonObject recoverPassword(Call c) {
        JsonElement name = c.json().get("logonName");
        State.Account a = name != null && !name.isJsonNull() ? mState.account(name.getAsString()) : null;
        if (a == null || a.device) {
            throw new Failure(404, "There is no account with this user name.");
        }
        return obj("Sent", true, "Email", a.userName);
    }

    /** The get-config strings of config.json plus the translation languages. */
    private JsonObject config() {
        JsonObject config = new JsonObject();
        for (Map.Entry<String, String> e : mState.config.config.entrySet()) {
            config.addProperty(e.getKey(), e.getValue());
        }
        JsonObject translation = new JsonObject();
        for (Map.Entry<String, List<String>> e : mOnline.data.translation.entrySet()) {
            translation.add(e.getKey(), arr(e.getValue()));
        }
        config.add("translation", translation);
        return obj("config", config);
    }

    private JsonObject settings(Call c) {
        List<String> locales = mOnline.member(c.account).data.locales;
        return obj("DefaultLocales", arr(locales.isEmpty() ? List.of("en") : locales),
                "ProfileId", OnlineState.profileId(c.account), "Nickname", OnlineState.nickname(c.account),
                "HotzonesEnabled", c.account.hotzonesEnabled);
    }

    /** Issues of the reading statistics (newest first), then the account's delivered issues (latest first). */
    private JsonArray latestReadIssues(Call c) {
        List<String> ids = new ArrayList<>(mOnline.member(c.account).readIssues);
        List<String> ordered = new ArrayList<>(c.account.ordered);
        for (int i = ordered.size() - 1; i >= 0; i--) {
            if (!ids.contains(ordered.get(i))) {
                ids.add(ordered.get(i));
            }
        }
        JsonArray a = new JsonArray();
        for (String id : page(ids, 0, 20)) {
            State.Issue issue = mState.issue(id);
            if (issue != null) {
                a.add(obj("cid", issue.title.cid, "w", FileService.Layout.PAGE_W, "h", FileService.Layout.PAGE_H,
                        "d", issue.date.format(State.DAY)));
            }
        }
        return a;
    }

    /** Comment counts, votes and the caller's bookmarks of the articles on the pages (region ids of the layout). */
    private JsonArray pagesMetadata(Call c) {
        State.Issue issue = mState.issue(c.param("issue"));
        if (issue == null) {
            throw new Failure(404, "IssueNotFound");
        }
        JsonArray pages = new JsonArray();
        for (String n : c.param("pagenumbers").split(",")) {
            int number;
            try {
                number = Integer.parseInt(n.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (number < 1 || number > issue.pages.size()) {
                continue;
            }
            JsonArray articles = new JsonArray();
            for (State.IssueArticle a : issue.pages.get(number - 1).articles) {
                int[] votes = mState.votes(c.account, a.key);
                OnlineState.Bookmark b = mOnline.bookmarkOf(c.account, a.key);
                articles.add(obj("RegionId", a.regionId, "ArticleId", a.key, "Comments", mOnline.postCount(a.key),
                        "LikeIt", votes[1], "HateIt", votes[2], "BookmarkId", b != null ? String.valueOf(b.id) : null));
            }
            pages.add(obj("PageNumber", number, "Articles", articles));
        }
        return pages;
    }

    /** articles/GetItems: the listed articles (keys or uids, comma-separated) with their social info. */
    JsonObject items(Call c) {
        JsonArray list = new JsonArray();
        for (String id : c.param("articles").split(",")) {
            State.IssueArticle a = id.trim().isEmpty() ? null : mState.article(id.trim());
            if (a != null) {
                list.add(article(c, a, c.param("language"), true));
            }
        }
        return obj("Articles", list);
    }

    private JsonObject articleInfo(Call c, State.IssueArticle a) {
        State.Issue issue = a.page.issue;
        int[] votes = mState.votes(c.account, a.key);
        return obj("ArticleId", a.key, "Uid", a.uid, "IssueId", issue.id, "Cid", issue.title.cid,
                "IssueDate", issue.date.format(State.DAY), "NewspaperName", issue.title.title, "Title", a.data.title,
                "Page", a.page.number, "PageName", a.page.name, "Section", a.page.section, "Language", issue.title.language,
                "PostsCount", mOnline.postCount(a.key), "LikeItVotes", votes[1], "HateItVotes", votes[2], "CurrentUserVote", votes[0]);
    }

    /** The top news: the front page articles of each title's newest issue, favourites first, up to maxItems. */
    private JsonObject feed(Call c) {
        List<State.Title> titles = new ArrayList<>();
        for (State.Title t : mState.titles()) {
            if (c.account.favorites.contains(t.cid)) {
                titles.add(t);
            }
        }
        for (State.Title t : mState.titles()) {
            if (!titles.contains(t)) {
                titles.add(t);
            }
        }
        JsonArray list = new JsonArray();
        int max = c.intParam("maxItems", 0);
        for (State.Title t : titles) {
            List<State.Issue> issues = mState.issues(t.cid);
            if (issues.isEmpty() || issues.get(0).pages.isEmpty()) {
                continue;
            }
            for (State.IssueArticle a : issues.get(0).pages.get(0).articles) {
                if (max <= 0 || list.size() < max) {
                    list.add(article(c, a, null, true));
                }
            }
        }
        return obj("Articles", list);
    }

    // -------------------------------------------------------------------------------------------
    // Search
    // -------------------------------------------------------------------------------------------

    /**
     * search/GetArticles: the articles holding every word of SearchText (in the title, the
     * byline or everywhere, by SearchIn), filtered by author, languages, newspapers, countries
     * and dates, best first (title hits count more); a first page goes into the search history.
     */
    private JsonObject search(Call c) {
        List<String> words = new ArrayList<>();
        for (String w : c.param("SearchText").toLowerCase().split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        String in = c.param("SearchIn").toLowerCase();
        String author = c.param("searchAuthor").toLowerCase();
        Set<String> languages = set(c.param("Languages"));
        Set<String> newspapers = set(c.param("Newspapers"));
        Set<String> countries = set(c.param("Countries"));
        LocalDate from;
        LocalDate to = null;
        if (!c.param("StartDate").isEmpty() || !c.param("StopDate").isEmpty()) {
            from = date(c.param("StartDate"));
            to = date(c.param("StopDate"));
        } else {
            from = rangeStart(c.param("Range"));
        }
        boolean hideSame = "true".equalsIgnoreCase(c.param("HideSame"));
        List<Object[]> hits = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (State.Title t : mState.titles()) {
            if ((!languages.isEmpty() && !languages.contains(t.language.toLowerCase()))
                    || (!newspapers.isEmpty() && !newspapers.contains(t.cid.toLowerCase()))
                    || (!countries.isEmpty() && (t.country == null || !countries.contains(t.country.toLowerCase())))) {
                continue;
            }
            for (State.Issue issue : mState.issues(t.cid)) {
                if ((from != null && issue.date.isBefore(from)) || (to != null && issue.date.isAfter(to))) {
                    continue;
                }
                for (State.IssuePage p : issue.pages) {
                    for (State.IssueArticle a : p.articles) {
                        String title = (a.data.title + " " + (a.data.subtitle != null ? a.data.subtitle : "")).toLowerCase();
                        String byline = a.data.byline != null ? a.data.byline.toLowerCase() : "";
                        String text = in.contains("head") || in.contains("title") ? title
                                : in.contains("author") || in.contains("byline") ? byline
                                : title + " " + byline + " " + String.join(" ", a.data.text).toLowerCase();
                        if ((words.isEmpty() && author.isEmpty()) || !byline.contains(author)) {
                            continue;
                        }
                        int score = 0;
                        for (String w : words) {
                            int n = count(text, w);
                            score = n == 0 || score < 0 ? -1 : score + n + (title.contains(w) ? 5 : 0);
                        }
                        if (score >= 0 && (!hideSame || seen.add(t.cid + "/" + a.data.title))) {
                            hits.add(new Object[]{score, a});
                        }
                    }
                }
            }
        }
        hits.sort((x, y) -> {
            int s = Integer.compare((Integer) y[0], (Integer) x[0]);
            return s != 0 ? s : ((State.IssueArticle) y[1]).page.issue.date.compareTo(((State.IssueArticle) x[1]).page.issue.date);
        });
        int row = c.intParam("RowNumber", 0);
        if (row == 0) {
            mOnline.addHistory(c.account, OnlineState.AREA_OTHER, c.param("SearchText"));
        }
        JsonArray items = new JsonArray();
        for (Object[] hit : page(hits, row, c.intParam("PageSize", 20))) {
            State.IssueArticle a = (State.IssueArticle) hit[1];
            items.add(obj("RegionId", a.key, "ArticleId", a.key, "IssueId", a.page.issue.id, "Title", a.data.title, "Score", hit[0]));
        }
        return obj("Items", items, "TotalCount", hits.size());
    }

    private static int count(String text, String word) {
        int n = 0;
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + word.length())) {
            n++;
        }
        return n;
    }

    private static LocalDate date(String s) {
        try {
            return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10)) : null;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "Today", "Last3Days", "LastWeek", "Last6Months", "LastYear"...; null (any date) otherwise. */
    private LocalDate rangeStart(String range) {
        if (range.equalsIgnoreCase("today")) {
            return mState.today;
        }
        Matcher m = Pattern.compile("last(\\d*)(day|week|month|year)s?").matcher(range.toLowerCase());
        if (!m.matches()) {
            return null;
        }
        int n = m.group(1).isEmpty() ? 1 : Integer.parseInt(m.group(1));
        switch (m.group(2)) {
            case "day": return mState.today.minusDays(n);
            case "week": return mState.today.minusWeeks(n);
            case "month": return mState.today.minusMonths(n);
            default: return mState.today.minusYears(n);
        }
    }

    /** catalog/publications: titles whose name or cid holds q, by rate, up to limit. */
    private JsonObject publications(Call c) {
        String q = c.param("q").toLowerCase();
        List<State.Title> titles = new ArrayList<>();
        for (State.Title t : mState.titles()) {
            if (t.title.toLowerCase().contains(q) || t.cid.toLowerCase().contains(q)) {
                titles.add(t);
            }
        }
        titles.sort((x, y) -> Integer.compare(y.rate, x.rate));
        JsonArray items = new JsonArray();
        for (State.Title t : page(titles, 0, c.intParam("limit", 0))) {
            items.add(obj("name", t.title, "cid", t.cid, "rank", t.rate, "latestIssue",
                    t.dates.isEmpty() ? null : obj("issueDate", t.dates.get(0).format(State.DAY) + "T00:00:00")));
        }
        return obj("items", items);
    }

    /** fts/GetHistory, RemoveHistory (per SearchArea) and GetRecommendation (words of the articles). */
    private Object fts(Call c, String op) {
        int area = c.intParam("SearchArea", OnlineState.AREA_OTHER);
        List<String> history = mOnline.member(c.account).history.computeIfAbsent(area, k -> new ArrayList<>());
        String pattern = c.param("pattern").toLowerCase();
        switch (op) {
            case "gethistory": {
                List<String> list = new ArrayList<>();
                for (String q : history) {
                    if (q.toLowerCase().contains(pattern)) {
                        list.add(q);
                    }
                }
                return arr(page(list, 0, c.intParam("rowCount", 0)));
            }
            case "removehistory": {
                int n = history.size();
                history.clear();
                return obj("Removed", n);
            }
            case "getrecommendation":
                return arr(page(recommendations(pattern), 0, c.intParam("rowCount", 0)));
            default:
                throw new Failure(404, "No such service: " + c.http.path);
        }
    }

    /** Words of three letters or more in the titles' newest issues that start with the pattern, most frequent first. */
    private List<String> recommendations(String pattern) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (State.Title t : mState.titles()) {
            List<State.Issue> issues = mState.issues(t.cid);
            if (issues.isEmpty()) {
                continue;
            }
            for (State.IssuePage p : issues.get(0).pages) {
                for (State.IssueArticle a : p.articles) {
                    String all = a.data.title + " " + String.join(" ", a.data.text);
                    for (String w : all.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                        if (w.length() >= 3 && w.startsWith(pattern)) {
                            counts.merge(w, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        List<String> words = new ArrayList<>(counts.keySet());
        words.sort((x, y) -> {
            int n = Integer.compare(counts.get(y), counts.get(x));
            return n != 0 ? n : x.compareTo(y);
        });
        return words;
    }

    // -------------------------------------------------------------------------------------------
    // Restrictions, sharing
    // -------------------------------------------------------------------------------------------

    private JsonArray restrictions(Call c) {
        JsonArray list = new JsonArray();
        for (String id : c.param("issues").split(",")) {
            State.Issue issue = mState.issue(id.trim());
            if (issue == null) {
                continue;
            }
            List<String> r = mOnline.data.restrictions.getOrDefault(issue.title.cid, List.of());
            JsonObject flags = new JsonObject();
            for (String action : new String[]{"emailSharing", "translation", "sound", "comments", "blogging"}) {
                flags.addProperty(action, r.contains(action));
            }
            list.add(obj("issue", issue.id, "restrictions", flags));
        }
        return list;
    }

    /** Allowed when the caller reads the issue in full or names a comment of the article (commentKey). */
    private JsonObject checkAccess(Call c) {
        State.IssueArticle a = findArticle(c.param("articleId"));
        boolean allowed = canRead(c.account, a.page.issue);
        for (OnlineState.Post p : mOnline.posts(a.key)) {
            allowed |= !p.deleted && p.commentKey.equals(c.param("commentKey"));
        }
        if (!allowed) {
            throw new Failure(403, "NoAccess");
        }
        return obj("ArticleId", a.key, "Allowed", true);
    }

    /**
     * The share links: the article's /bookmark/ page (with "#comment-<key>" for a comment), the
     * issue's first page and the page picture.
     */
    private JsonObject copyLinks(Call c) {
        State.IssueArticle a = c.param("contentType").equalsIgnoreCase("page") ? null : findArticle(c.param("articleId"));
        State.Issue issue = a != null ? a.page.issue : mState.issue(c.param("issue"));
        if (issue == null) {
            throw new Failure(404, "IssueNotFound");
        }
        int page = a != null ? a.page.number : Math.max(1, Math.min(issue.pages.size(), c.intParam("page", 1)));
        String pages = mBase + "/radio/page?issue=" + issue.id + "&page=";
        String articleUrl = pages + page;
        if (a != null) {
            articleUrl = mBase + "/bookmark/" + mOnline.shareLink(a)
                    + (c.param("commentKey").isEmpty() ? "" : "#comment-" + c.param("commentKey"));
        }
        return obj("ArticleUrl", articleUrl, "IssueUrl", pages + 1, "PageUrl", pages + page, "Article", a != null);
    }

    // -------------------------------------------------------------------------------------------
    // Hot spots (the hot zones of config.json that have coordinates)
    // -------------------------------------------------------------------------------------------

    private Object hotspots(Call c, String op) {
        Double myLat = c.doubleParam("myLat");
        Double myLng = c.doubleParam("myLng");
        String pattern = c.param("pattern").toLowerCase();
        List<State.Hotzone> matching = new ArrayList<>();
        for (State.Hotzone h : mState.config.hotzones) {
            String all = String.join(" ", h.name, Objects.toString(h.address, ""), Objects.toString(h.description, "")).toLowerCase();
            if (h.lat != null && h.lng != null && all.contains(pattern)) {
                matching.add(h);
            }
        }
        matching.sort((x, y) -> Long.compare(distance(x, myLat, myLng), distance(y, myLat, myLng)));
        switch (op) {
            case "searchhotzonelocations": {
                JsonArray list = new JsonArray();
                for (State.Hotzone h : page(matching, 0, c.intParam("rowCount", 0))) {
                    list.add(spot(h, myLat, myLng));
                }
                return list;
            }
            case "searchhotzoneclusters":
                return clusters(c, matching, myLat, myLng);
            case "searchhotzoneclusterswithbounds": {
                mOnline.addHistory(c.account, OnlineState.AREA_HOTSPOT, c.param("pattern"));
                double[] b = {0, 0, 0, 0};
                JsonArray list = new JsonArray();
                for (State.Hotzone h : matching) {
                    b = list.size() == 0 ? new double[]{h.lat, h.lng, h.lat, h.lng}
                            : new double[]{Math.max(b[0], h.lat), Math.max(b[1], h.lng), Math.min(b[2], h.lat), Math.min(b[3], h.lng)};
                    list.add(spot(h, myLat, myLng));
                }
                double pad = list.size() == 0 ? 0 : 0.01;
                return obj("NELat", b[0] + pad, "NELng", b[1] + pad, "SWLat", b[2] - pad, "SWLng", b[3] - pad, "Locations", list);
            }
            case "getgeofencinghotzonelocations": {
                JsonArray list = new JsonArray();
                for (State.Hotzone h : matching) {
                    if (h.radius > 0 && inBounds(c, h.lat, h.lng)) {
                        list.add(spot(h, null, null));
                    }
                }
                return list;
            }
            case "sethotzonestatus": {
                JsonElement enabled = c.json().get("enabled");
                c.account.hotzonesEnabled = enabled == null || enabled.getAsBoolean();
                return obj("Enabled", c.account.hotzonesEnabled);
            }
            default:
                throw new Failure(404, "No such service: " + c.http.path);
        }
    }

    /** The hot spots in the bounds, grouped in grid cells of a quarter tile at the zoom level. */
    private JsonArray clusters(Call c, List<State.Hotzone> spots, Double myLat, Double myLng) {
        double cell = 360.0 / Math.pow(2, Math.max(0, Math.min(21, c.intParam("zoomLevel", 10)))) / 4;
        Map<String, List<State.Hotzone>> cells = new LinkedHashMap<>();
        for (State.Hotzone h : spots) {
            if (inBounds(c, h.lat, h.lng)) {
                cells.computeIfAbsent(Math.floor(h.lat / cell) + ":" + Math.floor(h.lng / cell), k -> new ArrayList<>()).add(h);
            }
        }
        JsonArray list = new JsonArray();
        for (List<State.Hotzone> group : cells.values()) {
            JsonObject first = spot(group.get(0), myLat, myLng);
            JsonArray more = new JsonArray();
            for (State.Hotzone h : group.subList(1, group.size())) {
                more.add(spot(h, myLat, myLng));
            }
            first.addProperty("LocationsTotal", group.size());
            first.add("MoreLocations", more);
            list.add(first);
        }
        return list;
    }

    /** Whether the point lies between the northEast/southWest parameters (either corner order). */
    boolean inBounds(Call c, Double lat, Double lng) {
        Double nLat = c.doubleParam("northEastLat");
        Double nLng = c.doubleParam("northEastLng");
        Double sLat = c.doubleParam("southWestLat");
        Double sLng = c.doubleParam("southWestLng");
        if (lat == null || lng == null || nLat == null || nLng == null || sLat == null || sLng == null) {
            return false;
        }
        return lat >= Math.min(nLat, sLat) && lat <= Math.max(nLat, sLat) && lng >= Math.min(nLng, sLng) && lng <= Math.max(nLng, sLng);
    }

    private JsonObject spot(State.Hotzone h, Double myLat, Double myLng) {
        return obj("Id", h.id, "Title", h.name, "Lat", h.lat, "Lng", h.lng, "Address", h.address,
                "Description", h.description != null ? h.description : h.message, "Distance", distance(h, myLat, myLng),
                "Enable", h.sponsorship == 1, "Restricted", h.restricted, "Radius", h.radius, "Phone", h.phone,
                "Url", h.url, "LocationsTotal", 1);
    }

    /** Metres from the caller's position (0 when it is not known). */
    private static long distance(State.Hotzone h, Double lat, Double lng) {
        if (lat == null || lng == null) {
            return 0;
        }
        double dLat = Math.toRadians(h.lat - lat);
        double dLng = Math.toRadians(h.lng - lng);
        double s = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(h.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(s), Math.sqrt(1 - s)));
    }

    // -------------------------------------------------------------------------------------------
    // Sign-in providers, reading statistics, pictures
    // -------------------------------------------------------------------------------------------

    private JsonObject socialNetworks() {
        JsonArray list = new JsonArray();
        for (OnlineState.NetworkData n : mOnline.data.socialNetworks) {
            list.add(obj("Id", n.id, "DisplayName", n.name, "IconUrl", mBase + PREFIX + "images/network/" + n.id + ".png"));
        }
        return obj("Networks", list);
    }

    /** Keeps the statistics and notes the issues read (from the frames' IssueId and ArticleIds); 204. */
    private Raw readArticles(Call c) {
        OnlineState.Member m = mOnline.member(c.account);
        m.readStatistics.add(c.body());
        JsonElement frames = c.json().get("Frames");
        for (JsonElement f : frames != null && frames.isJsonArray() ? frames.getAsJsonArray() : new JsonArray()) {
            List<String> ids = new ArrayList<>();
            JsonObject frame = f.getAsJsonObject();
            if (frame.has("IssueId")) {
                ids.add(frame.get("IssueId").getAsString());
            }
            for (JsonElement a : frame.has("Articles") ? frame.getAsJsonArray("Articles") : new JsonArray()) {
                State.IssueArticle article = mState.article(a.getAsJsonObject().get("ArticleId").getAsString());
                if (article != null) {
                    ids.add(article.page.issue.id);
                }
            }
            for (String id : ids) {
                if (mState.issue(id) != null) {
                    m.readIssues.remove(id);
                    m.readIssues.add(0, id);
                }
            }
        }
        return new Raw(204, "application/json", new byte[0]);
    }

    /** /online/images/article/<key>.jpg (an article picture with its caption), /online/images/network/<id>.png. */
    private Raw image(Call c) throws IOException {
        String name = c.seg(2).replaceAll("\\.(jpg|png)$", "");
        if (c.is(1, "article") && mState.article(name) != null) {
            State.IssueArticle a = mState.article(name);
            String text = a.data.image != null && a.data.image.caption != null ? a.data.image.caption : a.data.title;
            return new Raw(200, "image/jpeg", FileService.jpeg(FileService.label(480, 180, text, new Color(0x5D6D7E))));
        }
        if (c.is(1, "network")) {
            return new Raw(200, "image/png", FileService.png(FileService.label(48, 48, name.substring(0, 1).toUpperCase(), new Color(0x34495E))));
        }
        throw new Failure(404, "Not found: " + c.http.path);
    }
}
