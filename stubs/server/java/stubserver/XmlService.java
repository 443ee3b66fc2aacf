package stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The XML "DeliveryQueue" service: the request is {@code <nd><client-info/><request type='T'>
 * [service-name + authentication] body</request></nd>}, the answer
 * {@code <nd>[<command name='reload_catalog'><data/></command>]<response>...</response></nd>},
 * with {@code <error-code>}/{@code <error-message>} in the response on failure. Each request type
 * answers the elements and attributes that the app's parser for it reads, from the state.
 */
public class XmlService {

    /** Unknown or missing activation: the app marks the service invalid. */
    static final int ERR_ACTIVATION = 203;
    /** The app's InvalidUserNamePassword (HttpResponseCodes). */
    static final int ERR_LOGIN = 401;
    static final int ERR_BAD_REQUEST = 400;
    static final int ERR_UNKNOWN_TYPE = 501;

    private static final Set<String> NO_SESSION = Set.of("ping", "get-service-info", "register-device",
            "universal-register", "register-by-key", "get-base-urls", "get-thumbnail-urls", "get-bloom-filter",
            "register-account", "check-promocode");

    private final State mState;
    private final String mBase;

    public XmlService(State state, String baseUrl) {
        mState = state;
        mBase = baseUrl;
    }

    /** One request as the handlers see it. */
    static class Call {
        StubServer.Request http;
        Element clientInfo;
        Element request;
        String type;
        State.Session session;
        final Out out = new Out();
        int errorCode;
        String errorMessage;

        String text(String... path) {
            return XmlService.text(request, path);
        }

        void error(int code, String message) {
            errorCode = code;
            errorMessage = message;
        }

        String defaultServiceName() {
            String name = XmlService.text(clientInfo, "default-service-name");
            return name == null || name.isEmpty() ? "default" : name;
        }
    }

    public byte[] handle(StubServer.Request http) {
        Call c = new Call();
        c.http = http;
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(new ByteArrayInputStream(http.body));
        } catch (Exception e) {
            c.error(ERR_BAD_REQUEST, "Malformed request: " + e.getMessage());
            return envelope(c, null);
        }
        Element root = doc.getDocumentElement();
        c.clientInfo = child(root, "client-info");
        c.request = child(root, "request");
        if (c.request == null) {
            c.error(ERR_BAD_REQUEST, "No request element");
            return envelope(c, null);
        }
        c.type = c.request.getAttribute("type");

        String activation = c.text("authentication", "activation-number");
        c.session = mState.session(activation);
        if (c.session == null && !NO_SESSION.contains(c.type)) {
            c.error(ERR_ACTIVATION, "Unknown activation");
            return envelope(c, null);
        }
        try {
            dispatch(c);
        } catch (RuntimeException e) {
            e.printStackTrace();
            c.error(ERR_BAD_REQUEST, "Bad request: " + e);
        }
        String command = null;
        if (c.session != null && !"unregister".equals(c.type) && mState.catalogChanged(c.session)) {
            mState.catalogSeen(c.session);
            if (!"get-titles".equals(c.type)) {
                command = "reload_catalog";
            }
        }
        return envelope(c, command);
    }

    private byte[] envelope(Call c, String command) {
        Out o = new Out();
        o.raw("<?xml version=\"1.0\" encoding=\"utf-8\"?><nd>");
        if (command != null) {
            o.open("command", "name", command).leaf("data", "").close("command");
        }
        o.open("response");
        if (c.errorCode != 0) {
            o.leaf("error-code", String.valueOf(c.errorCode)).leaf("error-message", c.errorMessage);
        } else {
            o.raw(c.out.toString());
        }
        o.close("response").raw("</nd>");
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void dispatch(Call c) {
        switch (c.type) {
            case "ping": return;
            case "get-service-info": serviceInfo(c); return;
            case "register-device": registerDevice(c); return;
            case "universal-register": universalRegister(c); return;
            case "register-by-key": registerByKey(c); return;
            case "unregister": mState.unregister(c.session); return;
            case "get-auth-ticket": authTicket(c); return;
            case "get-base-urls": baseUrls(c); return;
            case "get-thumbnail-urls":
                c.out.open("thumbnailUrls").leaf("thumbnailUrl", mBase + "/thumbnail").close("thumbnailUrls");
                return;
            case "get-images-url": c.out.leaf("images-url", mBase + "/images/"); return;
            case "get-config": config(c); return;
            case "get-user-profile": userProfile(c); return;
            case "register-account": registerAccount(c); return;
            case "check-promocode": checkPromocode(c); return;
            case "update-account": updateAccount(c); return;
            case "update-credit-card":
                c.out.leaf("status", "Declined: this server takes no card payments");
                return;
            case "get-subscriptions-list": subscriptionsList(c); return;
            case "get-subscription-status": subscriptionStatus(c); return;
            case "manage-gifted-access": giftedAccess(c); return;
            case "get-titles": titles(c); return;
            case "get-latest-issue-info": latestIssueInfo(c); return;
            case "get-issues-dates-for-catalog": issuesDatesForCatalog(c); return;
            case "get-issue-dates": issueDates(c); return;
            case "manage-favorites": favorites(c); return;
            case "get-issues": issues(c); return;
            case "get-messages": messages(c); return;
            case "delete-messages": deleteMessages(c); return;
            case "get-subscriptions": subscriptions(c); return;
            case "create-order2": createOrder(c); return;
            case "delete-order": deleteOrder(c); return;
            case "vote": vote(c); return;
            case "create-bookmark": bookmark(c); return;
            case "share": share(c); return;
            case "get-ad-splash-screen": ads(c, mState.config.ads.splash, null); return;
            case "get-order-screen-ad": ads(c, mState.config.ads.order, c.text("cid")); return;
            case "get-ad-popup-banners": popupAds(c); return;
            case "get-ad-plastic-bag": plasticBags(c); return;
            case "get-hotspot-status": hotspotStatus(c); return;
            case "get-hotzone-logo": hotzoneLogo(c); return;
            case "get-bloom-filter": bloomFilter(c); return;
            case "get-newspaper-radio": radio(c); return;
            default: c.error(ERR_UNKNOWN_TYPE, "Unknown request type " + c.type);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Activation and accounts
    // -------------------------------------------------------------------------------------------

    private void serviceInfo(Call c) {
        c.out.leaf("servicename", c.defaultServiceName()).leaf("authorizedRequire", "0");
    }

    private String serviceName(Call c) {
        String name = c.text("service-name");
        return name == null || name.isEmpty() ? c.defaultServiceName() : name;
    }

    private void registerDevice(Call c) {
        String deviceUser = c.text("authentication", "user-name");
        if (deviceUser == null || deviceUser.isEmpty()) {
            c.error(ERR_BAD_REQUEST, "No device user name");
            return;
        }
        State.Session s = mState.registerDevice(serviceName(c), deviceUser, c.text("client-name"));
        activation(c, s);
    }

    private void universalRegister(Call c) {
        State.Account a = mState.login(c.text("authentication", "user-name"), c.text("authentication", "user-password"));
        if (a == null) {
            c.error(ERR_LOGIN, "Invalid user name or password");
            return;
        }
        String name = c.text("service-name");
        if (name == null || name.isEmpty()) {
            // Step one of sign-in: the services this account may use.
            c.out.open("service-name", "display-service-name", mState.catalog.serviceDisplayName)
                    .text(c.defaultServiceName()).close("service-name");
            return;
        }
        activation(c, mState.registerUser(name, a, c.text("client-name")));
    }

    private void registerByKey(Call c) {
        State.Account a = mState.accountByKey(c.text("authentication", "ticket-key"));
        if (a == null) {
            c.error(ERR_LOGIN, "Invalid key");
            return;
        }
        activation(c, mState.registerUser(serviceName(c), a, c.text("client-name")));
    }

    private void activation(Call c, State.Session s) {
        State.Account a = s.account;
        c.out.leaf("activation-number", s.activationNumber)
                .leaf("activation-id", s.activationId)
                .leaf("service-url", c.http.requestUrl())
                .leaf("baseapplication-url", mBase + "/")
                .leaf("service-name", s.serviceName)
                .leaf("display-service-name", mState.catalog.serviceDisplayName)
                .leaf("user-name", a.userName);
        c.out.open("user-profile")
                .leaf("account-number", String.valueOf(a.number))
                .leaf("user-name", a.userName);
        if (!a.device) {
            c.out.leaf("first-name", a.firstName).leaf("last-name", a.lastName)
                    .leaf("logon-name", a.userName).leaf("profile-photo-url", avatarUrl(a));
        }
        c.out.close("user-profile");
    }

    private String avatarUrl(State.Account a) {
        return a.device ? null : mBase + "/images/avatar/" + a.number + ".png";
    }

    private void authTicket(Call c) {
        String ticket = mState.newTicket(c.session);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.out.leaf("auth-ticket", ticket).leaf("expiration-date", df.format(new Date(System.currentTimeMillis() + 3600_000L)));
    }

    private void baseUrls(Call c) {
        c.out.open("service", "name", "online-view", "version", "1").leaf("url", mBase + "/online/").close("service");
    }

    private void config(Call c) {
        for (Map.Entry<String, String> e : mState.config.config.entrySet()) {
            c.out.open("string", "name", e.getKey()).text(e.getValue()).close("string");
        }
    }

    private void accountStatus(Call c, State.Account a) {
        c.out.empty("account-status",
                "first-name", a.firstName, "last-name", a.lastName, "user-name", a.userName,
                "logon-name", a.userName, "nickname", a.nickname, "profile-photo-url", avatarUrl(a),
                "user-registered-country", a.country, "show-print-subscriber-phone", "0");
    }

    private void userProfile(Call c) {
        State.Account a = c.session.account;
        accountStatus(c, a);
        for (Map.Entry<String, String> e : a.fields.entrySet()) {
            if (!e.getKey().equals("account-status") && !e.getKey().equals("user-name")) {
                c.out.leaf(e.getKey(), e.getValue());
            }
        }
        if (a.firstName != null && !a.fields.containsKey("first-name")) {
            c.out.leaf("first-name", a.firstName);
        }
        if (a.lastName != null && !a.fields.containsKey("last-name")) {
            c.out.leaf("last-name", a.lastName);
        }
        if (!a.device) {
            c.out.leaf("user-name", a.userName);
        }
        if (a.country != null) {
            c.out.leaf("personal-country-code", a.country.toUpperCase()).leaf("country-code", a.country.toUpperCase());
        }
    }

    /** The children of request/authentication that are not the client's own identity. */
    private static Map<String, String> fields(Call c) {
        Map<String, String> map = new LinkedHashMap<>();
        Element auth = child(c.request, "authentication");
        if (auth == null) {
            return map;
        }
        for (Element e : children(auth)) {
            String name = e.getTagName();
            if (!Set.of("device-username", "carrier-id", "client-number", "activation-number").contains(name)) {
                map.put(name, e.getTextContent());
            }
        }
        return map;
    }

    /** The first non-empty value whose element name holds a hint; "@" looks for an email address in the values. */
    private static String findField(Map<String, String> fields, String... hints) {
        for (String hint : hints) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                String v = e.getValue();
                boolean match = hint.equals("@") ? v != null && v.contains("@") : e.getKey().toLowerCase().contains(hint);
                if (match && v != null && !v.isEmpty()) {
                    return v;
                }
            }
        }
        return null;
    }

    private void registerAccount(Call c) {
        Map<String, String> fields = fields(c);
        String planId = fields.remove("product-id");
        String promoProduct = fields.remove("selected-promocode-product-id");
        String promoCode = fields.remove("promocode");
        String email = fields.get("user-name");
        if (email == null || email.isEmpty()) {
            email = findField(fields, "@");
        }
        String password = findField(fields, "pass", "pwd");
        if (email == null || password == null) {
            c.out.leaf("status", "An email address and a password are required");
            return;
        }
        if (mState.accountExists(email)) {
            c.out.leaf("status", "An account with this email address already exists");
            return;
        }
        State.Plan plan = planId == null || planId.isEmpty() ? null : mState.plan(planId);
        boolean free = plan == null || plan.isFree();
        if (!free && promoProduct != null) {
            // A promo product chosen at check-promocode may bring the price down to nothing.
            for (State.PromoData p : mState.accountsData.promocodes) {
                for (State.PromoProduct pp : p.products) {
                    if (pp.id.equals(promoProduct) && pp.id.equals(plan.id) && State.parsePrice(pp.adjustedPrice) == 0d) {
                        free = true;
                    }
                }
            }
        }
        if (!free && promoCode != null) {
            State.PromoData p = mState.promo(promoCode);
            free = p != null && p.free;
        }
        if (!free) {
            c.out.leaf("status", "Payment declined: this server takes no payments");
            return;
        }
        fields.remove(keyOf(fields, email));
        mState.createAccount(email, password, fields, plan);
        c.out.leaf("status", "ok");
    }

    private static String keyOf(Map<String, String> map, String value) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (value.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }

    private void checkPromocode(Call c) {
        State.PromoData p = mState.promo(c.text("promocode"));
        if (p == null) {
            c.out.leaf("status", "Invalid promo code");
            return;
        }
        c.out.leaf("status", "ok");
        if (p.free) {
            c.out.leaf("is-promo-code-subscription-free", "1");
        }
        c.out.empty("billingInfoRequiredIfPriceZero", "value", "false");
        for (State.PromoProduct pp : p.products) {
            c.out.empty("productItem", "id", pp.id, "name", pp.name, "type", pp.type, "price", pp.price,
                    "discount", pp.discount, "adjusted-price", pp.adjustedPrice, "currency", pp.currency);
        }
    }

    private void updateAccount(Call c) {
        State.Account a = c.session.account;
        Map<String, String> fields = fields(c);
        String planId = fields.remove("product-id");
        if (planId != null && !planId.isEmpty()) {
            State.Plan plan = mState.plan(planId);
            if (plan == null || !plan.isFree()) {
                // Read by the app's own error-code/error-message listeners (the request ignores errors).
                c.out.leaf("error-code", "607").leaf("error-message", plan == null ? "Unknown subscription plan"
                        : "Payment declined: this server takes no payments");
                return;
            }
            mState.setPlan(a, plan);
        }
        mState.applyFields(a, fields);
        c.out.leaf("status", "ok");
    }

    private void subscriptionsList(Call c) {
        for (State.Plan p : mState.accountsData.plans) {
            c.out.open("subscription")
                    .leaf("product-id", p.id).leaf("price", p.price)
                    .leaf("additional-issue-price", p.additionalIssuePrice).leaf("archive-issue-price", p.archiveIssuePrice)
                    .leaf("issue-balance", p.issueBalance).leaf("subscription-name", p.name)
                    .leaf("offline-storage-days", p.offlineStorageDays).leaf("max-monitoring-alerts", p.alerts)
                    .leaf("back-issues", p.backIssues).leaf("max-auto-downloads", p.autoDownloads)
                    .leaf("reading-map-option", p.readingMap)
                    .close("subscription");
        }
    }

    private void subscriptionStatus(Call c) {
        State.Account a = c.session.account;
        State.Plan plan = a.planId != null ? mState.plan(a.planId) : null;
        boolean active = plan != null && mState.planActive(a);
        boolean status = active || (a.trial && a.credits > 0) || a.credits > 0;
        c.out.empty("account-status",
                "subscription-plan", plan != null ? plan.name : (a.trial ? "Trial" : null),
                "subscription-id", plan != null ? plan.id : null,
                "subscription-status", status ? "1" : "0",
                "remaining-free-credits", String.valueOf(a.credits),
                "trial", a.trial ? "1" : "0",
                "expiration-date", active ? a.planExpires.format(State.DAY) : null,
                "is-unlimited-account", active && plan.unlimited ? "1" : "0");
        c.out.open("bundles").close("bundles");
    }

    private void giftedAccess(Call c) {
        String jwt = c.text("jwt");
        if (jwt != null) {
            if (!mState.applyGift(c.session.account, jwt.trim())) {
                c.error(110, "Unknown or used gift");
                return;
            }
        }
        c.out.leaf("status", "ok");
    }

    // -------------------------------------------------------------------------------------------
    // Catalog
    // -------------------------------------------------------------------------------------------

    private void titles(Call c) {
        State.Account a = c.session.account;
        State.CatalogData cat = mState.catalog;
        Out o = c.out;
        o.open("groups", "min-items", String.valueOf(cat.groupsMinItems));
        for (State.GroupData g : cat.groups) {
            o.open("group", "name", g.name);
            for (String cid : g.cids) {
                o.empty("item", "cid", cid);
            }
            o.close("group");
        }
        o.close("groups");
        for (State.Title t : mState.titles()) {
            State.CountryData country = country(t.country);
            // a main title is its own parent: the app tells supplements and main titles apart so
            o.open("newspaper", "cid", t.cid, "title", t.title, "type", t.type,
                    "language", t.languageName != null ? t.languageName : t.language, "languageISOCode", t.language,
                    "countryISOCode", t.country, "schedule", t.schedule, "rate", String.valueOf(t.rate),
                    "reading-allowed", "1", "printing-allowed", "1", "export-allowed", "0", "enable-smart", "1",
                    "is-right-to-left", t.rightToLeft ? "1" : "0", "is-language-supported", "1",
                    "is-free", t.free ? "1" : "0", "is-favorite", a.favorites.contains(t.cid) ? "1" : "0",
                    "subscribed", mState.subscribed(a, t.cid) ? "1" : "0",
                    "parent-cid", t.parentCid != null ? t.parentCid : t.cid, "parent-name", t.parentName, "supplement-name", t.supplementName,
                    "image-background-color", t.backgroundColor, "alternative-names", t.cid, "media", "print");
            if (country != null) {
                o.open("countries").open("country", "ISOCode", country.iso, "name", country.name);
                for (State.CategoryData r : country.regions) {
                    if (r.name.equals(t.region)) {
                        o.empty("region", "name", r.name, "display-name", r.displayName);
                    }
                }
                o.close("country").close("countries");
            }
            o.open("basecontent-categories");
            for (String name : t.categories) {
                State.CategoryData cd = category(cat.categories, name);
                o.empty("category", "name", name, "display-name", cd != null ? cd.displayName : name);
            }
            o.close("basecontent-categories");
            if (t.parentCid != null) {
                o.open("parents").empty("parent", "cid", t.parentCid).close("parents");
            }
            o.close("newspaper");
        }
        // After the titles: regions attach only to countries already seen in them.
        o.open("basecontent-countries");
        for (State.CountryData country : cat.countries) {
            o.open("country", "iso", country.iso, "name", country.name);
            for (State.CategoryData r : country.regions) {
                o.empty("region", "name", r.name, "display-name", r.displayName);
            }
            o.close("country");
        }
        o.close("basecontent-countries");
        o.open("basecontent-categories");
        categories(o, cat.categories);
        o.close("basecontent-categories");
        o.leaf("FeaturedTitles", String.join(",", cat.featured));
    }

    private static void categories(Out o, List<State.CategoryData> list) {
        for (State.CategoryData cd : list) {
            o.open("category", "name", cd.name, "display-name", cd.displayName);
            categories(o, cd.children);
            o.close("category");
        }
    }

    private State.CountryData country(String iso) {
        for (State.CountryData c : mState.catalog.countries) {
            if (c.iso.equals(iso)) {
                return c;
            }
        }
        return null;
    }

    private static State.CategoryData category(List<State.CategoryData> list, String name) {
        for (State.CategoryData cd : list) {
            if (cd.name.equals(name)) {
                return cd;
            }
            State.CategoryData sub = category(cd.children, name);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private void latestIssueInfo(Call c) {
        List<String> cids = texts(c.request, "cid");
        c.out.open("cids");
        for (State.Title t : mState.titles()) {
            if ((cids.isEmpty() || cids.contains(t.cid)) && !t.dates.isEmpty()) {
                State.Issue latest = mState.issues(t.cid).get(0);
                c.out.empty("item", "cid", t.cid, "date", latest.date.format(State.DAY),
                        "activated", latest.date.format(State.DAY) + " 05:00:00",
                        "layout-version", "1", "expunge-version", "0",
                        "issue-version", String.valueOf(latest.version), "sound-disabled", "0");
            }
        }
        c.out.close("cids");
    }

    private void issuesDatesForCatalog(Call c) {
        int backDays = 1;
        try {
            String b = c.text("back-days");
            backDays = b == null ? 1 : Math.max(1, Integer.parseInt(b.trim()));
        } catch (NumberFormatException ignored) {
            // one date per title
        }
        for (State.Title t : mState.titles()) {
            List<State.Issue> issues = mState.issues(t.cid);
            for (int i = 0; i < Math.min(backDays, issues.size()); i++) {
                State.Issue is = issues.get(i);
                c.out.empty("item", "cid", t.cid, "date", is.date.format(State.DAY), "layout-version", "1",
                        "expunge-version", "0", "issue-version", String.valueOf(is.version));
            }
        }
    }

    private void issueDates(Call c) {
        for (State.Issue is : mState.issues(c.text("CID"))) {
            c.out.open("date", "issue-version", String.valueOf(is.version), "expunge-version", "0")
                    .text(is.date.format(State.DAY)).close("date");
        }
    }

    private void favorites(Call c) {
        String cid = c.text("CID");
        if (mState.title(cid) == null) {
            c.error(ERR_BAD_REQUEST, "Unknown title " + cid);
            return;
        }
        mState.setFavorite(c.session, cid, "1".equals(c.text("add-favorites")));
        for (String fav : mState.favorites(c.session.account)) {
            c.out.leaf("cid", fav);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Orders and library
    // -------------------------------------------------------------------------------------------

    private static LocalDate date(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim(), State.DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private void issues(Call c) {
        String cid = c.text("CID");
        LocalDate date = date(c.text("issueDate"));
        boolean receipt = c.text("sku") != null && c.text("token") != null;
        State.OrderResult r = mState.order(c.session, cid, date, "1".equals(c.text("include-supplements")),
                "1".equals(c.text("enable-purchase-confirmed")), receipt, "1".equals(c.text("skip-message-queue")));
        State.Title t = mState.title(cid);
        String price = t == null || t.free || t.price == null ? null : t.price;
        c.out.empty("issue", "result", r.result, "result-description", r.description,
                "result-full-description", r.fullDescription, "request-access-result", r.requestAccessResult,
                "cid", cid, "date", date != null ? date.format(State.DAY) : null,
                "issue-id", r.issue != null ? r.issue.id : null,
                "issue-title", t != null ? t.title : null,
                "price", price, "price-formatted", price != null ? t.currency + price : null);
        if (r.products && t != null) {
            c.out.open("products");
            if (t.sku != null) {
                c.out.empty("product-id", "product-name", t.title + ", single issue", "sku", t.sku,
                        "is-subscription", "0", "non-consumable", "0", "is-renewable", "0");
            }
            for (State.Plan p : mState.accountsData.plans) {
                if (!p.isFree()) {
                    c.out.empty("product-id", "product-name", p.name, "sku", "plan." + p.id,
                            "is-subscription", "1", "non-consumable", "0", "is-renewable", "1", "back-issues", p.backIssues);
                }
            }
            c.out.close("products");
        }
    }

    private void messages(Call c) {
        Element reports = child(c.request, "print-reports");
        if (reports != null) {
            c.out.open("open-reports-result");
            for (Element open : children(reports)) {
                c.out.empty("open", "guid", open.getAttribute("guid"), "status", "1");
            }
            c.out.close("open-reports-result");
        }
        SimpleDateFormat sent = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        for (State.Message m : mState.messages(c.session)) {
            State.Issue is = mState.issue(m.issueId);
            State.Title t = is.title;
            c.out.open("message", "id", String.valueOf(m.id), "type", "newspaper", "sent-time", sent.format(new Date(m.sentTime)))
                    .leaf("issue-id", is.id).leaf("title", t.title).leaf("pages", String.valueOf(is.pages.size()))
                    .leaf("enable-smart", "true");
            if (t.parentCid != null) {
                c.out.leaf("parent-name", t.parentName).leaf("supplement-name", t.supplementName).leaf("parent-cid", t.parentCid);
            }
            c.out.leaf("country", t.country).leaf("language", t.language).leaf("sound-disabled", "0")
                    .leaf("smartflow-disabled", "0").leaf("bookmarks-restricted", "0")
                    .leaf("page-printing-disabled", "0").leaf("article-printing-disabled", "0")
                    .leaf("comments-disabled", "0").leaf("article-email-sharing-disabled", "0")
                    .leaf("translation-disabled", "0").leaf("copy-article-disabled", "0").leaf("vote", "0")
                    .leaf("get-license-url3", licenceUrl(c.session, is))
                    .close("message");
        }
    }

    /**
     * The app appends "&clientVer=...&activationNumber=...&optionalParameters=true||...|1..." to
     * this URL. The JDK server refuses '|' in a request line, so the URL ends in '#': what the app
     * appends becomes the fragment, which is not sent; the activation is in the URL itself.
     */
    private String licenceUrl(State.Session s, State.Issue is) {
        return mBase + "/license?issue=" + is.id + "&activation=" + s.activationNumber + "#";
    }

    private void deleteMessages(Call c) {
        List<Long> ids = new ArrayList<>();
        for (Element m : children(c.request)) {
            if (m.getTagName().equals("message")) {
                try {
                    ids.add(Long.parseLong(m.getAttribute("id").trim()));
                } catch (NumberFormatException ignored) {
                    // not a message id
                }
            }
        }
        mState.deleteMessages(c.session, ids);
    }

    private void subscriptions(Call c) {
        for (State.AutoOrder o : mState.autoOrders(c.session.account)) {
            State.Title t = mState.title(o.cid);
            c.out.empty("subscription", "item-id", String.valueOf(o.itemId), "cid", o.cid,
                    "title", t != null ? t.title : o.cid, "country", t != null ? t.country : null,
                    "language", t != null ? t.language : null);
        }
    }

    private void createOrder(Call c) {
        String cid = c.text("CID");
        if (mState.title(cid) == null) {
            c.out.leaf("status", "Unknown title");
            return;
        }
        mState.addAutoOrder(c.session.account, cid, "1".equals(c.text("include-supplements")));
        c.out.leaf("status", "AddOrder OK");
    }

    private void deleteOrder(Call c) {
        long itemId;
        try {
            itemId = Long.parseLong(c.text("item-id").trim());
        } catch (RuntimeException e) {
            c.error(ERR_BAD_REQUEST, "Bad item-id");
            return;
        }
        if (!mState.deleteAutoOrder(c.session.account, itemId, c.text("CID"), "1".equals(c.text("include-supplements")),
                "1".equals(c.text("keep-parent")))) {
            c.error(ERR_BAD_REQUEST, "No such order");
            return;
        }
        c.out.leaf("status", "DeleteOrder OK");
    }

    private void vote(Call c) {
        int vote;
        try {
            vote = Integer.parseInt(c.text("vote").trim());
        } catch (RuntimeException e) {
            c.error(ERR_BAD_REQUEST, "Bad vote");
            return;
        }
        int[] r = mState.vote(c.session.account, c.text("articleid"), vote);
        c.out.leaf("user-vote", String.valueOf(r[0])).leaf("like-it-votes", String.valueOf(r[1]))
                .leaf("hate-it-votes", String.valueOf(r[2]));
    }

    private void bookmark(Call c) {
        State.Issue is = mState.issue(c.text("cid"), date(c.text("issue-date")));
        String articleId = c.text("article-id");
        if (is == null || is.article(articleId) == null) {
            c.error(ERR_BAD_REQUEST, "Unknown article");
            return;
        }
        long id = mState.addBookmark(is.id, articleId);
        c.out.leaf("bookmark-link", mBase + "/bookmark/" + id);
    }

    /**
     * Posting goes to a social network that is not here: without an access token the app is
     * asked to authorize (code 1); with one the share is recorded and reported sent (0).
     */
    private void share(Call c) {
        String token = c.text("access-token");
        if (token == null || token.isEmpty()) {
            c.out.leaf("result-code", "1");
            return;
        }
        mState.addShare(c.text("share-type") + " " + c.text("cid") + " " + c.text("article-id") + ": " + c.text("message"));
        c.out.leaf("result-code", "0");
    }

    // -------------------------------------------------------------------------------------------
    // Ads, hot zones, radio
    // -------------------------------------------------------------------------------------------

    private void ads(Call c, List<State.Ad> ads, String cid) {
        for (State.Ad ad : ads) {
            if (cid == null || cid.equals(ad.cid)) {
                c.out.empty("item", "url", mBase + "/ads/" + ad.name + ".html", "duration", String.valueOf(ad.duration));
            }
        }
    }

    private void popupAds(Call c) {
        for (State.Ad ad : mState.config.ads.popup) {
            String url = mBase + "/ads/" + ad.name + ".html";
            c.out.empty("item", "openFrom", ad.openFrom, "duration", String.valueOf(ad.duration),
                    "timeOpening", String.valueOf(ad.timeOpening), "sideLength", String.valueOf(ad.sideLength),
                    "landscapeUrl", url, "portraitUrl", url);
        }
    }

    private void plasticBags(Call c) {
        for (Element item : children(c.request)) {
            if (!item.getTagName().equals("item")) {
                continue;
            }
            String cid = item.getAttribute("cid");
            for (State.Ad bag : mState.config.ads.bags) {
                if (cid.equals(bag.cid)) {
                    String url = mBase + "/ads/bag/" + cid + ".png";
                    c.out.empty("item", "cid", cid, "date", item.getAttribute("date"), "url", url + "?state=read",
                            "unreadUrl", url + "?state=unread", "adviseUrl", url + "?state=advice",
                            "urlNewstand", url + "?state=read", "unreadUrlNewstand", url + "?state=unread",
                            "adviceUrlNewstand", url + "?state=advice", "stretchingNewstand", "width");
                }
            }
        }
    }

    private void hotspotStatus(Call c) {
        List<String> macs = new ArrayList<>();
        String current = c.text("CurrentMACAddress");
        if (current != null && !current.isEmpty()) {
            macs.add(current.trim());
        }
        String others = c.text("HotSpotMACAddresses");
        if (others != null) {
            for (String m : others.split(",")) {
                if (!m.trim().isEmpty()) {
                    macs.add(m.trim());
                }
            }
        }
        // hotzone-enabled is the account's hot spot setting (SponsorshipManager/SetHotzoneStatus).
        boolean enabled = c.session.account.hotzonesEnabled;
        State.Hotzone h = enabled ? mState.hotzoneFor(macs) : null;
        c.session.hotzoneId = h != null ? h.id : null;
        String country = c.session.account.country;
        if (h != null) {
            c.out.empty("account-status", "sponsorship", String.valueOf(h.sponsorship), "hotzone-enabled", "1",
                    "current-country", h.country, "hotzone-name", h.name, "hotzone-message", h.message,
                    "hotzone-id", h.id, "radiant-expiration", "0");
        } else {
            c.out.empty("account-status", "sponsorship", "0", "hotzone-enabled", enabled ? "1" : "0",
                    "current-country", country != null ? country : "ca");
        }
        c.out.leaf("call-interval", String.valueOf(mState.config.hotzoneCallInterval));
    }

    private void hotzoneLogo(Call c) {
        State.Hotzone h = c.session.hotzoneId != null ? mState.hotzone(c.session.hotzoneId) : null;
        c.out.leaf("sponsorship", h != null ? String.valueOf(h.sponsorship) : "0");
        if (h != null) {
            // HTML, as the order screen shows it in a web view
            c.out.leaf("hotzone-logo", "<img src=\"" + mBase + "/images/hotzone/" + h.id + ".png\" alt=\"" + h.name + "\"/>");
        }
    }

    private void bloomFilter(Call c) {
        List<String> members = new ArrayList<>();
        for (State.Hotzone h : mState.config.hotzones) {
            for (String mac : h.macs) {
                members.add(State.macToNumber(mac));
            }
        }
        c.out.leaf("bf", Bloom.hex(members));
    }

    private void radio(Call c) {
        State.Issue is = mState.issue(c.text("cid"), date(c.text("issueDate")));
        if (is == null) {
            c.error(ERR_BAD_REQUEST, "Unknown issue");
            return;
        }
        boolean full = mState.hasIssue(c.session.account, is);
        c.out.empty("issue", "free-play-duration", full ? "0" : "60", "free-articles", full ? "0" : "2", "vote-disabled", "0");
        c.out.leaf("page-image-url", mBase + "/radio/page?issue=" + is.id);
        c.out.open("pages");
        for (State.IssuePage p : is.pages) {
            c.out.empty("page", "page-number", String.valueOf(p.number), "page-name", p.name,
                    "page-width", String.valueOf(FileService.Layout.PAGE_W), "page-height", String.valueOf(FileService.Layout.PAGE_H));
        }
        c.out.close("pages");
        c.out.open("sections");
        String section = null;
        for (State.IssuePage p : is.pages) {
            String name = p.section != null ? p.section : p.name;
            if (!name.equals(section)) {
                if (section != null) {
                    c.out.close("articles").close("section");
                }
                section = name;
                c.out.open("section", "name", name).open("articles");
            }
            FileService.Layout.PageLayout pl = FileService.Layout.of(is).page(p.number);
            for (State.IssueArticle a : p.articles) {
                FileService.Layout.ArticleBox box = pl.box(a);
                int[] v = mState.votes(c.session.account, a.uid);
                c.out.empty("article", "article-id", a.uid, "article-id-long", a.key, "article-key", a.key,
                        "title", a.data.title, "article-x", String.valueOf(box.x), "article-y", String.valueOf(box.y),
                        "article-width", String.valueOf(box.w), "article-height", String.valueOf(box.h),
                        "article-audio-url", mBase + "/radio/audio?issue=" + is.id + "&article=" + a.key,
                        "picture-url", mBase + "/radio/page?issue=" + is.id + "&height=" + FileService.Layout.PAGE_H + "&page=" + p.number,
                        "picture-width", String.valueOf(FileService.Layout.PAGE_W), "picture-height", String.valueOf(FileService.Layout.PAGE_H),
                        "user-vote", String.valueOf(v[0]), "like-it-votes", String.valueOf(v[1]),
                        "hate-it-votes", String.valueOf(v[2]), "page-number", String.valueOf(p.number));
            }
        }
        if (section != null) {
            c.out.close("articles").close("section");
        }
        c.out.close("sections");
    }

    /**
     * The bloom filter of get-bloom-filter, as the app's BloomFilter.load reads it: big-endian
     * int32 hash count k, int32 bit count m, then m bits (bit i in byte i / 8, mask 1 << i % 8).
     * An item (UTF-8) sets bits (h1 + j * h2) % m for j < k, h1 and h2 being the first and last
     * 8 bytes of its MD5 read as unsigned numbers, each taken modulo m.
     */
    static class Bloom {
        static final int K = 4;
        static final int M = 1024;

        static String hex(List<String> items) {
            byte[] bits = new byte[(M + 7) / 8];
            for (String item : items) {
                try {
                    java.nio.ByteBuffer d = java.nio.ByteBuffer.wrap(java.security.MessageDigest.getInstance("MD5")
                            .digest(item.getBytes(StandardCharsets.UTF_8)));
                    long h1 = Long.remainderUnsigned(d.getLong(), M);
                    long h2 = Long.remainderUnsigned(d.getLong(), M);
                    for (int j = 0; j < K; j++) {
                        int bit = (int) ((h1 + j * h2) % M);
                        bits[bit / 8] |= (byte) (1 << (bit % 8));
                    }
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            }
            java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(8 + bits.length);
            out.putInt(K).putInt(M).put(bits);
            StringBuilder sb = new StringBuilder();
            for (byte b : out.array()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
    }

    // -------------------------------------------------------------------------------------------
    // XML helpers
    // -------------------------------------------------------------------------------------------

    static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element) {
                list.add((Element) nl.item(i));
            }
        }
        return list;
    }

    /** Text of the element at the path of child names, or null. */
    static String text(Element parent, String... path) {
        Element e = parent;
        for (String name : path) {
            e = child(e, name);
            if (e == null) {
                return null;
            }
        }
        return e.getTextContent();
    }

    static List<String> texts(Element parent, String name) {
        List<String> list = new ArrayList<>();
        for (Element e : children(parent)) {
            if (e.getTagName().equals(name)) {
                list.add(e.getTextContent().trim());
            }
        }
        return list;
    }

    /** A small XML writer; attributes come as name/value pairs and null values are left out. */
    static class Out {
        private final StringBuilder sb = new StringBuilder();

        Out raw(String s) {
            sb.append(s);
            return this;
        }

        Out open(String name, String... attrs) {
            sb.append('<').append(name);
            attrs(attrs);
            sb.append('>');
            return this;
        }

        Out empty(String name, String... attrs) {
            sb.append('<').append(name);
            attrs(attrs);
            sb.append("/>");
            return this;
        }

        Out close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        Out text(String text) {
            sb.append(escape(text));
            return this;
        }

        /** An element with text; left out when the text is null. */
        Out leaf(String name, String text) {
            if (text != null) {
                open(name).text(text).close(name);
            }
            return this;
        }

        private void attrs(String[] attrs) {
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                if (attrs[i + 1] != null) {
                    sb.append(' ').append(attrs[i]).append("=\"").append(escape(attrs[i + 1])).append('"');
                }
            }
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\n': sb.append("&#10;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
