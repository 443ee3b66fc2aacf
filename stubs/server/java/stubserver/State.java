package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stub server's state: the catalog, issue content, accounts, plans, ads and hot zones read
 * from the data folder (catalog.json, accounts.json, config.json, content/<cid>.json), plus what
 * requests change in memory (device and user activations, orders, credits, library messages,
 * favourites, auto-delivery orders, votes, bookmarks, tickets, licence tokens). Nothing is
 * written back to the data files. Every public method that reads or changes the mutable part is
 * synchronized on this object.
 */
public class State {

    public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter DAY_COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd");

    // ---------------------------------------------------------------------------------------
    // Data file shapes (read with gson)
    // ---------------------------------------------------------------------------------------

    /** catalog.json */
    public static class CatalogData {
        public String serviceDisplayName;
        public List<CountryData> countries = new ArrayList<>();
        public List<CategoryData> categories = new ArrayList<>();
        public int groupsMinItems = 2;
        public List<GroupData> groups = new ArrayList<>();
        public List<String> featured = new ArrayList<>();
        public List<Title> titles = new ArrayList<>();
    }

    public static class CountryData {
        public String iso;
        public String name;
        public List<CategoryData> regions = new ArrayList<>();
    }

    public static class CategoryData {
        public String name;
        public String displayName;
        public List<CategoryData> children = new ArrayList<>();
    }

    public static class GroupData {
        public String name;
        public List<String> cids = new ArrayList<>();
    }

    /** One catalog title; schedule is "SMTWTFS" with '-' for days without an issue, or "monthly". */
    public static class Title {
        public String cid;
        public String title;
        public String type = "Newspaper";
        public String language = "en";
        public String languageName;
        public String country;
        public String region;
        public List<String> categories = new ArrayList<>();
        public String schedule = "SMTWTFS";
        public int issues = 1;
        public boolean free;
        public String price;
        public String currency = "$";
        public String sku;
        public String parentCid;
        public String parentName;
        public String supplementName;
        public boolean rightToLeft;
        public int rate;
        public String backgroundColor;
        public String content;

        /** Issue dates, newest first, computed at start. */
        public transient List<LocalDate> dates = new ArrayList<>();
    }

    /** accounts.json */
    public static class AccountsData {
        public int deviceAccountCredits;
        public int newAccountCredits;
        public List<AccountData> accounts = new ArrayList<>();
        public List<KeyData> keys = new ArrayList<>();
        public List<GiftData> gifts = new ArrayList<>();
        public List<Plan> plans = new ArrayList<>();
        public List<PromoData> promocodes = new ArrayList<>();
    }

    public static class AccountData {
        public String userName;
        public String password;
        public String firstName;
        public String lastName;
        public String nickname;
        public String country;
        public String plan;
        public int planDays = 365;
        public int credits;
        public boolean trial;
        public List<String> favorites = new ArrayList<>();
        public List<String> subscriptions = new ArrayList<>();
    }

    public static class KeyData {
        public String key;
        public String userName;
    }

    public static class GiftData {
        public String token;
        public int credits;
    }

    /** A subscription plan (get-subscriptions-list); price is as shown, e.g. "$9.99". */
    public static class Plan {
        public String id;
        public String name;
        public String price;
        public boolean unlimited;
        public boolean trial;
        public int credits;
        public String issueBalance;
        public String additionalIssuePrice;
        public String archiveIssuePrice;
        public String offlineStorageDays;
        public String alerts;
        public String backIssues;
        public String autoDownloads;
        public String readingMap;

        public boolean isFree() {
            return parsePrice(price) == 0d;
        }
    }

    public static class PromoData {
        public String code;
        public boolean free;
        public List<PromoProduct> products = new ArrayList<>();
    }

    public static class PromoProduct {
        public String id;
        public String name;
        public String type;
        public String price;
        public String discount;
        public String adjustedPrice;
        public String currency;
    }

    /** config.json */
    public static class ConfigData {
        public Map<String, String> config = new LinkedHashMap<>();
        public AdsData ads = new AdsData();
        public List<Hotzone> hotzones = new ArrayList<>();
        public int hotzoneCallInterval = 300;
    }

    public static class AdsData {
        public List<Ad> splash = new ArrayList<>();
        public List<Ad> order = new ArrayList<>();
        public List<Ad> popup = new ArrayList<>();
        public List<Ad> bags = new ArrayList<>();
    }

    public static class Ad {
        public String name;
        public String cid;
        public int duration;
        public String openFrom;
        public int timeOpening;
        public int sideLength;
        public String text;
    }

    /** A hot zone; lat/lng (and the details below) place it on the online services' hot spot map. */
    public static class Hotzone {
        public String id;
        public String name;
        public String message;
        public String country;
        public int sponsorship = 1;
        public List<String> macs = new ArrayList<>();
        public Double lat;
        public Double lng;
        public long radius;
        public String address;
        public String description;
        public String phone;
        public String url;
        public boolean restricted;
    }

    /** content/<cid>.json */
    public static class ContentData {
        public List<PageData> pages = new ArrayList<>();
    }

    public static class PageData {
        public String name;
        public String section;
        public List<ArticleData> articles = new ArrayList<>();
        public List<LinkData> links = new ArrayList<>();
        public List<MediaData> media = new ArrayList<>();
    }

    public static class ArticleData {
        public String title;
        public String subtitle;
        public String byline;
        public List<String> text = new ArrayList<>();
        public ImageData image;
    }

    public static class ImageData {
        public String caption;
    }

    public static class LinkData {
        public String type;
        public String target;
        public String text;
    }

    public static class MediaData {
        public String type;
        public String url;
        public String text;
    }

    // ---------------------------------------------------------------------------------------
    // Issues, built from a title, a date and its content
    // ---------------------------------------------------------------------------------------

    /** One issue: id is cid (4) + yyyyMMdd + "000000" + two-digit version. */
    public static class Issue {
        public final String id;
        public final Title title;
        public final LocalDate date;
        public final int version;
        public final List<IssuePage> pages = new ArrayList<>();

        Issue(Title title, LocalDate date, int version, ContentData content) {
            this.title = title;
            this.date = date;
            this.version = version;
            this.id = title.cid + date.format(DAY_COMPACT) + "000000" + String.format("%02d", version);
            int number = 0;
            for (PageData pd : content.pages) {
                IssuePage page = new IssuePage(this, ++number, pd);
                pages.add(page);
            }
        }

        public IssueArticle article(String keyOrUid) {
            for (IssuePage p : pages) {
                for (IssueArticle a : p.articles) {
                    if (a.key.equals(keyOrUid) || a.uid.equals(keyOrUid)) {
                        return a;
                    }
                }
            }
            return null;
        }
    }

    public static class IssuePage {
        public final Issue issue;
        public final int number;
        public final String name;
        public final String section;
        public final List<IssueArticle> articles = new ArrayList<>();
        public final List<LinkData> links;
        public final List<MediaData> media;

        IssuePage(Issue issue, int number, PageData data) {
            this.issue = issue;
            this.number = number;
            this.name = data.name != null ? data.name : String.valueOf(number);
            this.section = data.section;
            this.links = data.links;
            this.media = data.media;
            int idx = 0;
            for (ArticleData ad : data.articles) {
                articles.add(new IssueArticle(this, ++idx, ad));
            }
        }
    }

    /**
     * One article of an issue page. key is the long article id ("article-key"), uid the article
     * UUID ("AID"), regionId the region id; all three are stable for an issue id, page and index.
     */
    public static class IssueArticle {
        public final IssuePage page;
        public final int index;
        public final String key;
        public final String uid;
        public final String regionId;
        public final ArticleData data;

        IssueArticle(IssuePage page, int index, ArticleData data) {
            this.page = page;
            this.index = index;
            this.data = data;
            Issue issue = page.issue;
            this.key = issue.date.format(DAY_COMPACT) + issue.title.cid + String.format("%02d%02d", page.number, index);
            this.uid = UUID.nameUUIDFromBytes(("article:" + key).getBytes(StandardCharsets.UTF_8)).toString();
            this.regionId = "p" + page.number + "a" + index;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Mutable state
    // ---------------------------------------------------------------------------------------

    /** A user or device account. Device accounts are keyed by the device user name. */
    public static class Account {
        public final long number;
        public String userName;
        public String password;
        public final boolean device;
        public String firstName;
        public String lastName;
        public String nickname;
        public String country;
        public String planId;
        public LocalDate planExpires;
        public int credits;
        public boolean trial;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Set<String> favorites = new LinkedHashSet<>();
        public final Set<String> ordered = new LinkedHashSet<>();
        public final Map<Long, AutoOrder> autoOrders = new LinkedHashMap<>();
        public final Set<String> giftsUsed = new LinkedHashSet<>();
        public final Map<String, Integer> votes = new HashMap<>();
        public int catalogVersion;
        /** The "hot spots for sponsors" setting (SponsorshipManager/SetHotzoneStatus). */
        public boolean hotzonesEnabled = true;

        Account(long number, String userName, boolean device) {
            this.number = number;
            this.userName = userName;
            this.device = device;
        }
    }

    /** An auto-delivery order (create-order2 / get-subscriptions). */
    public static class AutoOrder {
        public final long itemId;
        public final String cid;
        public final boolean includeSupplements;

        AutoOrder(long itemId, String cid, boolean includeSupplements) {
            this.itemId = itemId;
            this.cid = cid;
            this.includeSupplements = includeSupplements;
        }
    }

    /** One activation of one client on one service. */
    public static class Session {
        public final String activationNumber;
        public final String activationId;
        public final String serviceName;
        public final Account account;
        public final String clientName;
        public final Map<Long, Message> messages = new LinkedHashMap<>();
        public int seenCatalogVersion;
        public String hotzoneId;

        Session(String activationNumber, String activationId, String serviceName, Account account, String clientName) {
            this.activationNumber = activationNumber;
            this.activationId = activationId;
            this.serviceName = serviceName;
            this.account = account;
            this.clientName = clientName;
        }
    }

    /** A library message: an issue delivered to one session, kept until delete-messages. */
    public static class Message {
        public final long id;
        public final String issueId;
        public final long sentTime;

        Message(long id, String issueId, long sentTime) {
            this.id = id;
            this.issueId = issueId;
            this.sentTime = sentTime;
        }
    }

    /** The outcome of get-issues for one issue. */
    public static class OrderResult {
        public String result;
        public String description;
        public String fullDescription;
        public String requestAccessResult;
        public boolean products;
        public Issue issue;
    }

    public final Path dataDir;
    public final LocalDate today;
    public final CatalogData catalog;
    public final AccountsData accountsData;
    public final ConfigData config;

    private final Map<String, Title> mTitles = new LinkedHashMap<>();
    private final Map<String, ContentData> mContent = new HashMap<>();
    private final Map<String, Issue> mIssues = new LinkedHashMap<>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new LinkedHashMap<>();
    private final Map<String, Session> mTickets = new HashMap<>();
    private final Map<String, String> mLicenceTokens = new HashMap<>();
    private final Map<String, int[]> mVoteTotals = new HashMap<>();
    private final Map<Long, String> mBookmarks = new HashMap<>();
    private final List<String> mShares = new ArrayList<>();
    private final AtomicLong mIds = new AtomicLong(1000);

    public State(Path dataDir, LocalDate today) throws IOException {
        this.dataDir = dataDir;
        this.today = today;
        Gson gson = new Gson();
        catalog = read(gson, dataDir.resolve("catalog.json"), CatalogData.class);
        accountsData = read(gson, dataDir.resolve("accounts.json"), AccountsData.class);
        config = read(gson, dataDir.resolve("config.json"), ConfigData.class);

        for (Title t : catalog.titles) {
            mTitles.put(t.cid, t);
            String contentId = t.content != null ? t.content : t.cid;
            ContentData content = mContent.get(contentId);
            if (content == null) {
                content = read(gson, dataDir.resolve("content").resolve(contentId + ".json"), ContentData.class);
                mContent.put(contentId, content);
            }
            t.dates = issueDates(t, today);
            for (LocalDate d : t.dates) {
                Issue issue = new Issue(t, d, 1, content);
                mIssues.put(issue.id, issue);
            }
        }

        for (AccountData ad : accountsData.accounts) {
            Account a = new Account(mIds.incrementAndGet(), ad.userName, false);
            a.password = ad.password;
            a.firstName = ad.firstName;
            a.lastName = ad.lastName;
            a.nickname = ad.nickname;
            a.country = ad.country;
            a.credits = ad.credits;
            a.trial = ad.trial;
            if (ad.plan != null && plan(ad.plan) != null) {
                a.planId = ad.plan;
                a.planExpires = today.plusDays(ad.planDays);
            }
            a.favorites.addAll(ad.favorites);
            for (String cid : ad.subscriptions) {
                long id = mIds.incrementAndGet();
                a.autoOrders.put(id, new AutoOrder(id, cid, false));
            }
            mAccounts.put(key(a.userName), a);
        }
    }

    private static <T> T read(Gson gson, Path file, Class<T> type) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return gson.fromJson(r, type);
        }
    }

    private static String key(String userName) {
        return userName == null ? "" : userName.trim().toLowerCase();
    }

    /**
     * The last title.issues dates on or before today that match the schedule: "SMTWTFS" style
     * (Sunday first, '-' for no issue), or "monthly" (the first day of each month).
     */
    static List<LocalDate> issueDates(Title t, LocalDate today) {
        List<LocalDate> dates = new ArrayList<>();
        String schedule = t.schedule == null ? "SMTWTFS" : t.schedule;
        if (schedule.equalsIgnoreCase("monthly")) {
            LocalDate d = today.withDayOfMonth(1);
            while (dates.size() < t.issues) {
                dates.add(d);
                d = d.minusMonths(1);
            }
        } else {
            LocalDate d = today;
            for (int guard = 0; dates.size() < t.issues && guard < 3660; guard++, d = d.minusDays(1)) {
                int idx = d.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : d.getDayOfWeek().getValue();
                if (idx < schedule.length() && schedule.charAt(idx) != '-') {
                    dates.add(d);
                }
            }
        }
        return dates;
    }

    static double parsePrice(String price) {
        if (price == null) {
            return 0d;
        }
        String digits = price.replaceAll("[^0-9.]", "");
        try {
            return digits.isEmpty() ? 0d : Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    public long nextId() {
        return mIds.incrementAndGet();
    }

    // ---------------------------------------------------------------------------------------
    // Catalog
    // ---------------------------------------------------------------------------------------

    public List<Title> titles() {
        return new ArrayList<>(mTitles.values());
    }

    public Title title(String cid) {
        return cid == null ? null : mTitles.get(cid.trim());
    }

    public List<Title> supplements(String cid) {
        List<Title> list = new ArrayList<>();
        for (Title t : mTitles.values()) {
            if (cid.equals(t.parentCid)) {
                list.add(t);
            }
        }
        return list;
    }

    public Issue issue(String issueId) {
        return issueId == null ? null : mIssues.get(issueId);
    }

    public Issue issue(String cid, LocalDate date) {
        for (Issue i : mIssues.values()) {
            if (i.title.cid.equals(cid) && i.date.equals(date)) {
                return i;
            }
        }
        return null;
    }

    /** Issues of a title, newest first. */
    public List<Issue> issues(String cid) {
        List<Issue> list = new ArrayList<>();
        for (Issue i : mIssues.values()) {
            if (i.title.cid.equals(cid)) {
                list.add(i);
            }
        }
        return list;
    }

    /** The article with this key or uid in any issue, or null. */
    public IssueArticle article(String keyOrUid) {
        if (keyOrUid == null) {
            return null;
        }
        for (Issue i : mIssues.values()) {
            IssueArticle a = i.article(keyOrUid);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    public Plan plan(String id) {
        for (Plan p : accountsData.plans) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Activation
    // ---------------------------------------------------------------------------------------

    public synchronized Session session(String activationNumber) {
        return activationNumber == null ? null : mSessions.get(activationNumber.trim());
    }

    /** A device account is created on first registration and found again by its user name. */
    public synchronized Session registerDevice(String serviceName, String deviceUserName, String clientName) {
        Account a = mAccounts.get(key(deviceUserName));
        if (a == null) {
            a = new Account(mIds.incrementAndGet(), deviceUserName, true);
            a.credits = accountsData.deviceAccountCredits;
            a.trial = true;
            mAccounts.put(key(deviceUserName), a);
        }
        return newSession(serviceName, a, clientName);
    }

    /** Null unless the user name is known and the password matches. */
    public synchronized Account login(String userName, String password) {
        Account a = mAccounts.get(key(userName));
        if (a == null || a.device || a.password == null || !a.password.equals(password)) {
            return null;
        }
        return a;
    }

    public synchronized Account accountByKey(String ticketKey) {
        for (KeyData k : accountsData.keys) {
            if (k.key.equals(ticketKey)) {
                return mAccounts.get(key(k.userName));
            }
        }
        return null;
    }

    public synchronized Session registerUser(String serviceName, Account account, String clientName) {
        return newSession(serviceName, account, clientName);
    }

    private Session newSession(String serviceName, Account account, String clientName) {
        String number = String.valueOf(mIds.incrementAndGet()) + Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 100000);
        Session s = new Session(number, UUID.randomUUID().toString(), serviceName, account, clientName);
        s.seenCatalogVersion = account.catalogVersion;
        mSessions.put(number, s);
        return s;
    }

    public synchronized void unregister(Session s) {
        mSessions.remove(s.activationNumber);
        mTickets.values().removeIf(v -> v == s);
    }

    /** A new ticket for the session; part 2 (JSON services) resolves it with sessionByTicket. */
    public synchronized String newTicket(Session s) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        mTickets.put(ticket, s);
        return ticket;
    }

    public synchronized Session sessionByTicket(String ticket) {
        return ticket == null ? null : mTickets.get(ticket);
    }

    /** The reload_catalog command is due when the account's catalog changed since the session last loaded it. */
    public synchronized boolean catalogChanged(Session s) {
        return s.seenCatalogVersion < s.account.catalogVersion;
    }

    public synchronized void catalogSeen(Session s) {
        s.seenCatalogVersion = s.account.catalogVersion;
    }

    // ---------------------------------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------------------------------

    public synchronized Account account(String userName) {
        return mAccounts.get(key(userName));
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<>(mAccounts.values());
    }

    public synchronized boolean accountExists(String userName) {
        return mAccounts.containsKey(key(userName));
    }

    /** Creates a registered account; the caller has checked that it does not exist yet. */
    public synchronized Account createAccount(String userName, String password, Map<String, String> fields, Plan plan) {
        Account a = new Account(mIds.incrementAndGet(), userName.trim(), false);
        a.password = password;
        applyFields(a, fields);
        if (plan != null) {
            setPlan(a, plan);
        } else {
            a.credits = accountsData.newAccountCredits;
            a.trial = a.credits > 0;
        }
        mAccounts.put(key(a.userName), a);
        return a;
    }

    public synchronized void setPlan(Account a, Plan plan) {
        a.planId = plan.id;
        a.planExpires = today.plusDays(plan.trial ? 30 : 365);
        a.credits += plan.credits;
        a.trial = plan.trial;
    }

    /**
     * Stores profile fields by element name (as in the app's registration config). Names holding
     * "first"/"last" + "name" set the names; a name holding "pass" or "pwd" sets the password;
     * "user-name" changes the login when the new name is free; the country fields set the
     * country. Card fields ("cc-...") are not kept: no card is taken.
     */
    public synchronized void applyFields(Account a, Map<String, String> fields) {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String name = e.getKey().toLowerCase();
            String value = e.getValue();
            if (name.contains("pass") || name.contains("pwd")) {
                if (value != null && !value.isEmpty()) {
                    a.password = value;
                }
                continue;
            }
            if (name.startsWith("cc-")) {
                continue;
            }
            if (name.equals("user-name")) {
                if (!a.device && value != null && !value.trim().isEmpty() && !mAccounts.containsKey(key(value))) {
                    mAccounts.remove(key(a.userName));
                    a.userName = value.trim();
                    mAccounts.put(key(a.userName), a);
                }
                continue;
            }
            a.fields.put(e.getKey(), value);
            if (name.contains("first") && name.contains("name")) {
                a.firstName = value;
            } else if (name.contains("last") && name.contains("name")) {
                a.lastName = value;
            } else if (name.contains("nick")) {
                a.nickname = value;
            } else if (name.equals("country") || name.equals("personal-country") || name.equals("country-code")
                    || name.equals("personal-country-code")) {
                a.country = value;
            }
        }
    }

    public synchronized boolean planActive(Account a) {
        return a.planId != null && a.planExpires != null && !a.planExpires.isBefore(today);
    }

    public synchronized PromoData promo(String code) {
        if (code == null) {
            return null;
        }
        for (PromoData p : accountsData.promocodes) {
            if (p.code.equalsIgnoreCase(code.trim())) {
                return p;
            }
        }
        return null;
    }

    /** Applies a gift from the data once per account; false for an unknown or used gift. */
    public synchronized boolean applyGift(Account a, String token) {
        for (GiftData g : accountsData.gifts) {
            if (g.token.equals(token) && !a.giftsUsed.contains(token)) {
                a.giftsUsed.add(token);
                a.credits += g.credits;
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Orders and library
    // ---------------------------------------------------------------------------------------

    /**
     * get-issues for one title and date. Free titles, issues already ordered, an active
     * unlimited plan, the session's active sponsored hot zone and credits give the issue (result 0; credits go down by one). Otherwise
     * nothing is charged: a confirmed purchase or a store receipt is declined (7 / 102), a
     * device account gets end of trial (10), a user account gets the price and products (3).
     */
    public synchronized OrderResult order(Session s, String cid, LocalDate date, boolean includeSupplements,
                                          boolean purchaseConfirmed, boolean receipt, boolean skipQueue) {
        OrderResult r = new OrderResult();
        Title t = title(cid);
        Issue issue = t == null || date == null ? null : issue(t.cid, date);
        if (issue == null) {
            r.result = "7";
            r.description = "IssueNotFound";
            r.fullDescription = "This issue is not available.";
            return r;
        }
        r.issue = issue;
        Account a = s.account;
        boolean granted = t.free || a.ordered.contains(issue.id);
        if (!granted) {
            Plan plan = a.planId != null ? plan(a.planId) : null;
            Hotzone zone = s.hotzoneId != null ? hotzone(s.hotzoneId) : null;
            if (plan != null && plan.unlimited && planActive(a)) {
                granted = true;
            } else if (zone != null && zone.sponsorship == 1) {
                // Reading inside an active sponsored hot zone costs nothing.
                granted = true;
            } else if (a.credits > 0) {
                a.credits--;
                granted = true;
            }
        }
        if (!granted) {
            if (purchaseConfirmed || receipt) {
                r.result = "7";
                r.description = "PaymentDeclined";
                r.requestAccessResult = "102";
                r.fullDescription = "Payment declined: this server takes no payments.";
            } else if (a.device) {
                r.result = "10";
                r.description = "EndOfTrial";
                r.fullDescription = "Your free issues have been used.";
                r.products = true;
            } else {
                r.result = "3";
                r.description = "PaymentRequired";
                r.fullDescription = "This issue must be purchased.";
                r.products = true;
            }
            return r;
        }
        r.result = "0";
        r.description = "Ok";
        deliver(s, issue, skipQueue);
        if (includeSupplements) {
            for (Title sup : supplements(t.cid)) {
                Issue si = issue(sup.cid, date);
                if (si != null) {
                    deliver(s, si, skipQueue);
                }
            }
        }
        return r;
    }

    /** Records the order and queues a library message for every session of the account. */
    private void deliver(Session s, Issue issue, boolean skipQueue) {
        Account a = s.account;
        a.ordered.add(issue.id);
        if (skipQueue) {
            return;
        }
        for (Session other : mSessions.values()) {
            if (other.account == a) {
                boolean queued = false;
                for (Message m : other.messages.values()) {
                    queued |= m.issueId.equals(issue.id);
                }
                if (!queued) {
                    long id = mIds.incrementAndGet();
                    other.messages.put(id, new Message(id, issue.id, System.currentTimeMillis()));
                }
            }
        }
    }

    public synchronized List<Message> messages(Session s) {
        return new ArrayList<>(s.messages.values());
    }

    public synchronized void deleteMessages(Session s, List<Long> ids) {
        for (Long id : ids) {
            s.messages.remove(id);
        }
    }

    public synchronized boolean hasIssue(Account a, Issue issue) {
        return issue.title.free || a.ordered.contains(issue.id);
    }

    /** A download token for the issue's files, handed out in the licence. */
    public synchronized String licenceToken(Session s, Issue issue) {
        String token = UUID.nameUUIDFromBytes((s.activationNumber + "/" + issue.id).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        mLicenceTokens.put(token, issue.id);
        return token;
    }

    public synchronized boolean tokenAllows(String token, String issueId) {
        return token != null && issueId != null && issueId.equals(mLicenceTokens.get(token));
    }

    public synchronized List<String> favorites(Account a) {
        return new ArrayList<>(a.favorites);
    }

    public synchronized void setFavorite(Session s, String cid, boolean favorite) {
        boolean changed = favorite ? s.account.favorites.add(cid) : s.account.favorites.remove(cid);
        if (changed) {
            s.account.catalogVersion++;
            // The asking client already shows the change; the account's other clients reload.
            s.seenCatalogVersion = s.account.catalogVersion;
        }
    }

    public synchronized List<AutoOrder> autoOrders(Account a) {
        return new ArrayList<>(a.autoOrders.values());
    }

    public synchronized boolean subscribed(Account a, String cid) {
        for (AutoOrder o : a.autoOrders.values()) {
            if (o.cid.equals(cid)) {
                return true;
            }
        }
        return false;
    }

    /** Orders the title's new issues; with its supplements, an order for each supplement too. */
    public synchronized AutoOrder addAutoOrder(Account a, String cid, boolean includeSupplements) {
        AutoOrder o = putAutoOrder(a, cid, includeSupplements);
        if (includeSupplements) {
            for (Title t : supplements(cid)) {
                putAutoOrder(a, t.cid, false);
            }
        }
        a.catalogVersion++;
        return o;
    }

    /** One order per title: an earlier order of the title gives way to the new one. */
    private AutoOrder putAutoOrder(Account a, String cid, boolean includeSupplements) {
        a.autoOrders.values().removeIf(o -> o.cid.equals(cid));
        long id = mIds.incrementAndGet();
        AutoOrder o = new AutoOrder(id, cid, includeSupplements);
        a.autoOrders.put(id, o);
        return o;
    }

    /** Removes the order; with a cid and supplements also the supplements' orders; keepParent keeps the item itself. */
    public synchronized boolean deleteAutoOrder(Account a, long itemId, String cid, boolean supplements, boolean keepParent) {
        boolean found = a.autoOrders.containsKey(itemId);
        if (!keepParent) {
            a.autoOrders.remove(itemId);
        }
        if (cid != null && supplements) {
            List<String> supCids = new ArrayList<>();
            for (Title t : supplements(cid)) {
                supCids.add(t.cid);
            }
            a.autoOrders.values().removeIf(o -> supCids.contains(o.cid));
        }
        a.catalogVersion++;
        return found;
    }

    /** Stores the account's vote (positive like, negative dislike, 0 none); returns {user vote, likes, dislikes}. */
    public synchronized int[] vote(Account a, String articleKey, int vote) {
        int v = Integer.signum(vote);
        int[] totals = mVoteTotals.computeIfAbsent(articleKey, k -> new int[2]);
        Integer old = a.votes.get(articleKey);
        if (old != null && old > 0) {
            totals[0]--;
        } else if (old != null && old < 0) {
            totals[1]--;
        }
        if (v > 0) {
            totals[0]++;
        } else if (v < 0) {
            totals[1]++;
        }
        a.votes.put(articleKey, v);
        return new int[]{v, totals[0], totals[1]};
    }

    public synchronized int[] votes(Account a, String articleKey) {
        int[] totals = mVoteTotals.getOrDefault(articleKey, new int[2]);
        Integer v = a.votes.get(articleKey);
        return new int[]{v == null ? 0 : v, totals[0], totals[1]};
    }

    public synchronized long addBookmark(String issueId, String articleUid) {
        long id = mIds.incrementAndGet();
        mBookmarks.put(id, issueId + "/" + articleUid);
        return id;
    }

    /** "issueId/articleUid" of a bookmark, or null. */
    public synchronized String bookmark(long id) {
        return mBookmarks.get(id);
    }

    public synchronized void addShare(String record) {
        mShares.add(record);
    }

    public synchronized List<String> shares() {
        return Collections.unmodifiableList(new ArrayList<>(mShares));
    }

    // ---------------------------------------------------------------------------------------
    // Hot zones
    // ---------------------------------------------------------------------------------------

    /** The hot zone holding one of the MAC addresses (decimal numbers as the app sends them). */
    public Hotzone hotzoneFor(List<String> macNumbers) {
        for (Hotzone h : config.hotzones) {
            for (String mac : h.macs) {
                if (macNumbers.contains(macToNumber(mac))) {
                    return h;
                }
            }
        }
        return null;
    }

    public Hotzone hotzone(String id) {
        for (Hotzone h : config.hotzones) {
            if (h.id.equals(id)) {
                return h;
            }
        }
        return null;
    }

    /** "00:11:22:33:44:55" as the decimal number the app sends for it. */
    public static String macToNumber(String mac) {
        return new java.math.BigInteger(mac.replace(":", ""), 16).toString();
    }
}
