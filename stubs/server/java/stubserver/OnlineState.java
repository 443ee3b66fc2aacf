package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The JSON online services' state: what online.json seeds (translation languages, sign-in
 * providers, content restrictions, member profiles, opinions, comments, collections) and what the
 * services change in memory (access tokens, follows, opinions, comments and their votes, uploads,
 * bookmarks, collections, search history, reading statistics). Accounts, issues and articles are
 * {@link State}'s. Not synchronized itself: {@link OnlineService} handles one call at a time on
 * this object.
 */
public class OnlineState {

    public static final int AREA_HOTSPOT = 2;
    public static final int AREA_OPINIONS = 3;
    public static final int AREA_OTHER = 4;

    // ---------------------------------------------------------------------------------------
    // online.json
    // ---------------------------------------------------------------------------------------

    public static class OnlineData {
        /** Source language ISO code to the codes it can be translated into. */
        public Map<String, List<String>> translation = new LinkedHashMap<>();
        public List<NetworkData> socialNetworks = new ArrayList<>();
        /** cid to the restricted actions: emailSharing, translation, sound, comments, blogging. */
        public Map<String, List<String>> restrictions = new LinkedHashMap<>();
        public List<ProfileData> profiles = new ArrayList<>();
        public List<OpinionData> opinions = new ArrayList<>();
        public List<CommentData> comments = new ArrayList<>();
        public List<CollectionData> collections = new ArrayList<>();
    }

    public static class NetworkData {
        public String id;
        public String name;
    }

    /** The social profile of an account (by user name); follows are user names. */
    public static class ProfileData {
        public String userName;
        public String location;
        public Double lat;
        public Double lng;
        public String title;
        public String company;
        public String email;
        public String website;
        public String twitter;
        public String facebook;
        public String google;
        public String tel;
        public List<String> locales = new ArrayList<>();
        public List<String> follows = new ArrayList<>();
    }

    /** Articles are "cid/page/index" in the title's newest issue; author and followers are user names. */
    public static class OpinionData {
        public String text;
        public String webName;
        public String author;
        public List<String> tags = new ArrayList<>();
        public List<String> followers = new ArrayList<>();
        public List<String> articles = new ArrayList<>();
    }

    /** A comment on an article ("cid/page/index"), with an opinion (its text or web name) and replies. */
    public static class CommentData {
        public String article;
        public String author;
        public String text;
        public String opinion;
        public int hoursAgo;
        public List<String> likes = new ArrayList<>();
        public List<CommentData> replies = new ArrayList<>();
    }

    public static class CollectionData {
        public String owner;
        public String name;
        public boolean isPublic = true;
        public List<String> articles = new ArrayList<>();
    }

    // ---------------------------------------------------------------------------------------
    // Mutable state
    // ---------------------------------------------------------------------------------------

    /** What the online services keep per account. */
    public static class Member {
        public final State.Account account;
        public ProfileData data = new ProfileData();
        public final Set<State.Account> follows = new LinkedHashSet<>();
        /** Search history by search area, newest first. */
        public final Map<Integer, List<String>> history = new HashMap<>();
        /** Issue ids from the reading statistics, newest first. */
        public final List<String> readIssues = new ArrayList<>();
        /** The ReadArticles/Add bodies as received. */
        public final List<String> readStatistics = new ArrayList<>();

        Member(State.Account account) {
            this.account = account;
        }
    }

    public static class Opinion {
        public final long id;
        public final String text;
        public final String webName;
        public final List<String> tags = new ArrayList<>();
        public final State.Account author;
        /** In the order they joined. */
        public final Set<State.Account> followers = new LinkedHashSet<>();
        /** Article keys, newest first. */
        public final List<String> articles = new ArrayList<>();

        Opinion(long id, String text, String webName, State.Account author) {
            this.id = id;
            this.text = text;
            this.webName = webName;
            this.author = author;
        }
    }

    /** A comment; parentId 0 for a top-level one. Votes are by account number. */
    public static class Post {
        public final long id;
        public final String articleKey;
        public final long parentId;
        public final State.Account author;
        public final String commentKey = UUID.randomUUID().toString();
        public String text;
        public long time;
        public boolean deleted;
        public Opinion opinion;
        public final List<Artifact> artifacts = new ArrayList<>();
        public final Map<Long, Integer> votes = new HashMap<>();

        Post(long id, String articleKey, long parentId, State.Account author) {
            this.id = id;
            this.articleKey = articleKey;
            this.parentId = parentId;
            this.author = author;
        }

        public int count(int sign) {
            int n = 0;
            for (int v : votes.values()) {
                n += Integer.signum(v) == sign ? 1 : 0;
            }
            return n;
        }
    }

    /** An uploaded comment picture (data) or an added video (videoUrl). */
    public static class Artifact {
        public final long id;
        public final String fileId = UUID.randomUUID().toString();
        public String name;
        public byte[] data;
        public String contentType;
        public int width;
        public int height;
        public String videoUrl;
        public String videoId;
        public String videoType;
        public String previewUrl;

        Artifact(long id) {
            this.id = id;
        }
    }

    /** An article bookmark (articleKey) or a page bookmark (issueId and page). */
    public static class Bookmark {
        public final long id;
        public final State.Account owner;
        public String articleKey;
        public String issueId;
        public int page;

        Bookmark(long id, State.Account owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static class Collection {
        public final long id;
        public final State.Account owner;
        public String name;
        public boolean isPublic;
        /** Bookmark ids, newest first. */
        public final List<Long> bookmarks = new ArrayList<>();

        Collection(long id, State.Account owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public final State state;
    public final OnlineData data;

    private final Map<String, State.Session> mTokens = new HashMap<>();
    private final Map<State.Account, Member> mMembers = new HashMap<>();
    public final Map<Long, Opinion> opinions = new LinkedHashMap<>();
    public final Map<Long, Post> posts = new LinkedHashMap<>();
    public final Map<Long, Artifact> artifacts = new HashMap<>();
    public final Map<Long, Bookmark> bookmarks = new LinkedHashMap<>();
    public final Map<Long, Collection> collections = new LinkedHashMap<>();
    /** Article key to the State bookmark whose page is the article's share link. */
    private final Map<String, Long> mShareLinks = new HashMap<>();

    /** Reads online.json from the data folder (no file: nothing seeded) and seeds the state. */
    public OnlineState(State state) throws IOException {
        this.state = state;
        Path file = state.dataDir.resolve("online.json");
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = new Gson().fromJson(r, OnlineData.class);
            }
        } else {
            data = new OnlineData();
        }
        seed();
    }

    private void seed() {
        for (ProfileData p : data.profiles) {
            State.Account a = state.account(p.userName);
            if (a != null) {
                member(a).data = p;
            }
        }
        for (ProfileData p : data.profiles) {
            State.Account a = state.account(p.userName);
            for (String f : p.follows) {
                State.Account other = state.account(f);
                if (a != null && other != null && other != a) {
                    member(a).follows.add(other);
                }
            }
        }
        for (OpinionData od : data.opinions) {
            State.Account author = state.account(od.author);
            if (author == null) {
                continue;
            }
            Opinion o = addOpinion(author, od.text, od.webName);
            o.tags.addAll(od.tags);
            for (String f : od.followers) {
                State.Account a = state.account(f);
                if (a != null) {
                    o.followers.add(a);
                }
            }
            for (String ref : od.articles) {
                String key = articleRef(ref);
                if (key != null && !o.articles.contains(key)) {
                    o.articles.add(key);
                }
            }
        }
        for (CommentData cd : data.comments) {
            seedComment(cd, null);
        }
        for (CollectionData cd : data.collections) {
            State.Account owner = state.account(cd.owner);
            if (owner == null) {
                continue;
            }
            Collection c = addCollection(owner, cd.name, cd.isPublic);
            for (String ref : cd.articles) {
                String key = articleRef(ref);
                if (key != null) {
                    c.bookmarks.add(0, articleBookmark(owner, key).id);
                }
            }
        }
    }

    private void seedComment(CommentData cd, Post parent) {
        State.Account author = state.account(cd.author);
        String key = parent != null ? parent.articleKey : articleRef(cd.article);
        if (author == null || key == null) {
            return;
        }
        Post p = addPost(key, parent != null ? parent.id : 0, author, cd.text);
        p.time = System.currentTimeMillis() - cd.hoursAgo * 3600_000L;
        if (cd.opinion != null) {
            for (Opinion o : opinions.values()) {
                if (cd.opinion.equalsIgnoreCase(o.text) || cd.opinion.equalsIgnoreCase(o.webName)) {
                    tagPost(p, o);
                }
            }
        }
        for (String like : cd.likes) {
            State.Account a = state.account(like);
            if (a != null) {
                p.votes.put(a.number, 1);
            }
        }
        for (CommentData reply : cd.replies) {
            seedComment(reply, p);
        }
    }

    /** "cid/page/index" to the key of that article in the title's newest issue, or null. */
    String articleRef(String ref) {
        String[] parts = ref == null ? new String[0] : ref.split("/");
        List<State.Issue> issues = parts.length == 3 ? state.issues(parts[0]) : new ArrayList<>();
        try {
            State.IssuePage page = issues.get(0).pages.get(Integer.parseInt(parts[1]) - 1);
            return page.articles.get(Integer.parseInt(parts[2]) - 1).key;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tokens and members
    // ---------------------------------------------------------------------------------------

    public String newToken(State.Session s) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, s);
        return token;
    }

    public State.Session session(String token) {
        return token == null ? null : mTokens.get(token);
    }

    public Member member(State.Account a) {
        return mMembers.computeIfAbsent(a, Member::new);
    }

    /** The id of the account's social profile: its nickname when that is a plain word, else "u" + number. */
    public static String profileId(State.Account a) {
        if (a.nickname != null && a.nickname.matches("[A-Za-z0-9._-]+")) {
            return a.nickname.toLowerCase();
        }
        return "u" + a.number;
    }

    public static String nickname(State.Account a) {
        if (a.nickname != null && !a.nickname.trim().isEmpty()) {
            return a.nickname.trim();
        }
        if (a.device) {
            return "Reader " + a.number;
        }
        if (a.firstName != null && !a.firstName.trim().isEmpty()) {
            return (a.firstName.trim() + " " + (a.lastName != null ? a.lastName.trim() : "")).trim();
        }
        int at = a.userName.indexOf('@');
        return at > 0 ? a.userName.substring(0, at) : a.userName;
    }

    /** The registered account with this profile id, or null. */
    public State.Account accountByProfile(String profileId) {
        for (State.Account a : state.accounts()) {
            if (!a.device && profileId(a).equalsIgnoreCase(profileId)) {
                return a;
            }
        }
        return null;
    }

    /** The accounts that follow this one, in account order. */
    public List<State.Account> followers(State.Account a) {
        List<State.Account> list = new ArrayList<>();
        for (Member m : mMembers.values()) {
            if (m.follows.contains(a)) {
                list.add(m.account);
            }
        }
        list.sort((x, y) -> Long.compare(x.number, y.number));
        return list;
    }

    public void addHistory(State.Account a, int area, String query) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        List<String> list = member(a).history.computeIfAbsent(area, k -> new ArrayList<>());
        list.removeIf(q -> q.equalsIgnoreCase(query.trim()));
        list.add(0, query.trim());
    }

    // ---------------------------------------------------------------------------------------
    // Opinions and comments
    // ---------------------------------------------------------------------------------------

    /** A new opinion of the author, who follows it; the web name is made from the text when not given and kept unique. */
    public Opinion addOpinion(State.Account author, String text, String webName) {
        long id = state.nextId();
        String name = webName != null && !webName.isEmpty() ? webName
                : text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (name.isEmpty() || opinionByWebName(name) != null) {
            name = (name.isEmpty() ? "opinion" : name) + "-" + id;
        }
        Opinion o = new Opinion(id, text, name, author);
        o.followers.add(author);
        opinions.put(id, o);
        return o;
    }

    public Opinion opinionByWebName(String webName) {
        for (Opinion o : opinions.values()) {
            if (o.webName.equalsIgnoreCase(webName)) {
                return o;
            }
        }
        return null;
    }

    /** Removes the opinion; posts that carried it keep their text. */
    public void deleteOpinion(Opinion o) {
        opinions.remove(o.id);
        for (Post p : posts.values()) {
            if (p.opinion == o) {
                p.opinion = null;
            }
        }
    }

    public Post addPost(String articleKey, long parentId, State.Account author, String text) {
        Post p = new Post(state.nextId(), articleKey, parentId, author);
        p.text = text;
        p.time = System.currentTimeMillis();
        posts.put(p.id, p);
        return p;
    }

    /** Puts the opinion on the post and the post's article first among the opinion's articles. */
    public void tagPost(Post p, Opinion o) {
        p.opinion = o;
        if (o != null) {
            o.articles.remove(p.articleKey);
            o.articles.add(0, p.articleKey);
        }
    }

    /** The article's comments, oldest first (parents before their replies). */
    public List<Post> posts(String articleKey) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.articleKey.equals(articleKey)) {
                list.add(p);
            }
        }
        return list;
    }

    public int postCount(String articleKey) {
        int n = 0;
        for (Post p : posts(articleKey)) {
            n += p.deleted ? 0 : 1;
        }
        return n;
    }

    /** A comment with replies is marked deleted and stays in the thread; one without is removed. */
    public void deletePost(Post p) {
        for (Post other : posts.values()) {
            if (other.parentId == p.id) {
                p.deleted = true;
                return;
            }
        }
        posts.remove(p.id);
    }

    public Artifact addArtifact() {
        Artifact a = new Artifact(state.nextId());
        artifacts.put(a.id, a);
        return a;
    }

    // ---------------------------------------------------------------------------------------
    // Bookmarks and collections
    // ---------------------------------------------------------------------------------------

    /** The owner's bookmark of the article, made on first use. */
    public Bookmark articleBookmark(State.Account owner, String articleKey) {
        Bookmark b = bookmarkOf(owner, articleKey);
        if (b == null) {
            b = new Bookmark(state.nextId(), owner);
            b.articleKey = articleKey;
            bookmarks.put(b.id, b);
        }
        return b;
    }

    public Bookmark bookmarkOf(State.Account owner, String articleKey) {
        for (Bookmark b : bookmarks.values()) {
            if (b.owner == owner && articleKey.equals(b.articleKey)) {
                return b;
            }
        }
        return null;
    }

    public Bookmark pageBookmark(State.Account owner, String issueId, int page) {
        Bookmark b = new Bookmark(state.nextId(), owner);
        b.issueId = issueId;
        b.page = page;
        bookmarks.put(b.id, b);
        return b;
    }

    public void deleteBookmark(Bookmark b) {
        bookmarks.remove(b.id);
        for (Collection c : collections.values()) {
            c.bookmarks.remove(b.id);
        }
    }

    public Collection addCollection(State.Account owner, String name, boolean isPublic) {
        Collection c = new Collection(state.nextId(), owner);
        c.name = name;
        c.isPublic = isPublic;
        collections.put(c.id, c);
        return c;
    }

    /** The account's collections, all of them for the owner, the public ones for others. */
    public List<Collection> collections(State.Account owner, boolean all) {
        List<Collection> list = new ArrayList<>();
        for (Collection c : collections.values()) {
            if (c.owner == owner && (all || c.isPublic)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The State bookmark whose /bookmark/ page shares the article, one per article. */
    public long shareLink(State.IssueArticle a) {
        return mShareLinks.computeIfAbsent(a.key, k -> state.addBookmark(a.page.issue.id, a.uid));
    }
}
