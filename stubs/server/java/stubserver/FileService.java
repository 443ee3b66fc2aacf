package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The licence and the issue files, all made from the issue content in the data when first asked
 * for (and kept in memory): the licence XML (namespace http://tempuri.org/) with the part URLs,
 * the pages zip (p<N>.jpg), small pages zip, zooms zip (p<N>_bg.jpg and its cells
 * p<N>_fg_<x>_<y>.png), layout zip (layout.xml plus one text file per article and the media
 * region files) and word index zip (<issueId>_p<N>.words.xml). Pages are plain pictures of the page's text. Also thumbnails,
 * flags, avatars, hot zone logos, ad pages and bags, radio page images and audio, bookmark pages
 * and the media service files that media regions point to.
 */
public class FileService {

    private static final String TEMPURI = "http://tempuri.org/";
    private static final double SMALL_SCALE = 0.25;
    private static final int ZOOM_PERCENT = 150;
    /** The side of a zoom cell, in zoom pixels. */
    private static final int ZOOM_CELL = 300;

    private final State mState;
    private final String mBase;
    private final Map<String, byte[]> mCache = new ConcurrentHashMap<>();

    public FileService(State state, String baseUrl) {
        mState = state;
        mBase = baseUrl;
    }

    /** False when the path is not one of the file paths. */
    public boolean handle(StubServer.Request r) throws IOException {
        String p = r.path;
        if (p.equals("/license")) {
            StubServer.send(r.exchange, 200, "text/xml; charset=utf-8", licence(r));
            return true;
        }
        if (p.startsWith("/files/")) {
            files(r);
            return true;
        }
        if (p.equals("/thumbnail")) {
            thumbnail(r);
            return true;
        }
        if (p.startsWith("/images/")) {
            images(r);
            return true;
        }
        if (p.startsWith("/radio/")) {
            radio(r);
            return true;
        }
        if (p.startsWith("/ads/")) {
            ads(r);
            return true;
        }
        if (p.startsWith("/bookmark/")) {
            bookmark(r);
            return true;
        }
        if (p.startsWith("/mediaservice/") || p.startsWith("/media/")) {
            media(r);
            return true;
        }
        return false;
    }

    private static void notFound(StubServer.Request r) throws IOException {
        StubServer.send(r.exchange, 404, "text/plain; charset=utf-8", ("Not found: " + r.path).getBytes(StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------------------------------------
    // Licence and parts
    // -------------------------------------------------------------------------------------------

    /**
     * The licence for the issue of the "issue" parameter and the activation of the "activation"
     * parameter (or the app's own "activationNumber"); ActivationFailed unless that account may
     * read the issue.
     */
    byte[] licence(StubServer.Request r) {
        XmlService.Out o = new XmlService.Out();
        o.raw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        o.open("ActivationResponse", "xmlns", TEMPURI);
        String activation = r.param("activationNumber") != null ? r.param("activationNumber") : r.param("activation");
        State.Session s = mState.session(activation);
        State.Issue issue = mState.issue(r.param("issue"));
        if (s == null || issue == null || !mState.hasIssue(s.account, issue)) {
            o.leaf("StatusCode", "ActivationFailed").close("ActivationResponse");
            return o.toString().getBytes(StandardCharsets.UTF_8);
        }
        String token = mState.licenceToken(s, issue);
        String files = mBase + "/files/" + issue.id + "/";
        o.leaf("StatusCode", "Success")
                .leaf("Issue", issue.id)
                .leaf("Certificate", token)
                .leaf("EncryptionType", "0")
                .leaf("ExpirationDate", mState.today.plusDays(365).format(State.DAY))
                .leaf("LayoutVersion", "1")
                .leaf("ExpungeVersion", "0");
        o.open("DocumentInfo").leaf("IsRightToLeft", issue.title.rightToLeft ? "true" : "false").open("Pages");
        for (State.IssuePage p : issue.pages) {
            o.empty("Page", "PageNumber", String.valueOf(p.number), "PageName", p.name, "Section", p.section,
                    "W", String.valueOf(Layout.PAGE_W), "H", String.valueOf(Layout.PAGE_H),
                    "ZoomScales", String.valueOf(ZOOM_PERCENT));
        }
        o.close("Pages").open("Expunges").close("Expunges").close("DocumentInfo");
        urls(o, "ThumbnailUrlsByWidth", files + "pages.zip?token=" + token);
        urls(o, "ThumbnailUrlsByHeight", files + "small.zip?token=" + token);
        urls(o, "ZoomUrls", files + "zooms.zip?token=" + token);
        urls(o, "SmartLayoutUrls", files + "layout.zip?token=" + token);
        urls(o, "WordIndexUrls", files + "index.zip?token=" + token);
        o.close("ActivationResponse");
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void urls(XmlService.Out o, String name, String url) {
        o.open(name).leaf("Url", url).close(name);
    }

    /** /files/<issueId>/<part>.zip?token=..., only with the token the licence handed out. */
    private void files(StubServer.Request r) throws IOException {
        String[] parts = r.path.split("/");
        if (parts.length != 4) {
            notFound(r);
            return;
        }
        State.Issue issue = mState.issue(parts[2]);
        String part = parts[3];
        if (issue == null) {
            notFound(r);
            return;
        }
        if (!mState.tokenAllows(r.param("token"), issue.id)) {
            StubServer.send(r.exchange, 403, "text/plain; charset=utf-8", "No licence for this issue".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = mCache.get(issue.id + "/" + part);
        if (body == null) {
            switch (part) {
                case "pages.zip": body = pagesZip(issue, 1.0, ""); break;
                case "small.zip": body = pagesZip(issue, SMALL_SCALE, ""); break;
                case "zooms.zip": body = zoomsZip(issue); break;
                case "layout.zip": body = layoutZip(issue); break;
                case "index.zip": body = indexZip(issue); break;
                default: notFound(r); return;
            }
            mCache.put(issue.id + "/" + part, body);
        }
        StubServer.sendRanged(r, "application/zip", body);
    }

    private byte[] pagesZip(State.Issue issue, double scale, String suffix) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Layout layout = Layout.of(issue);
        for (State.IssuePage p : issue.pages) {
            entries.put("p" + p.number + suffix + ".jpg", jpeg(layout.render(p.number, scale)));
        }
        return zip(entries);
    }

    /**
     * The zoom pictures: each page at its zoom scale as p&lt;N&gt;_bg.jpg, and the same picture cut
     * into sharp cells p&lt;N&gt;_fg_&lt;x&gt;_&lt;y&gt;.png (x, y: the cell's top-left corner in zoom pixels),
     * which the reader draws over the background once a page is zoomed in.
     */
    private byte[] zoomsZip(State.Issue issue) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Layout layout = Layout.of(issue);
        for (State.IssuePage p : issue.pages) {
            BufferedImage page = layout.render(p.number, ZOOM_PERCENT / 100.0);
            entries.put("p" + p.number + "_bg.jpg", jpeg(page));
            for (int y = 0; y < page.getHeight(); y += ZOOM_CELL) {
                for (int x = 0; x < page.getWidth(); x += ZOOM_CELL) {
                    entries.put("p" + p.number + "_fg_" + x + "_" + y + ".png", png(page.getSubimage(x, y,
                            Math.min(ZOOM_CELL, page.getWidth() - x), Math.min(ZOOM_CELL, page.getHeight() - y))));
                }
            }
        }
        return zip(entries);
    }

    private byte[] indexZip(State.Issue issue) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Layout layout = Layout.of(issue);
        for (State.IssuePage p : issue.pages) {
            XmlService.Out o = new XmlService.Out();
            o.raw("<?xml version=\"1.0\" encoding=\"utf-8\"?>").open("words");
            for (Layout.Word w : layout.page(p.number).words) {
                o.open("word", "text", w.text)
                        .empty("rect", "x", String.valueOf(w.x), "y", String.valueOf(w.y), "w", String.valueOf(w.w), "h", String.valueOf(w.h))
                        .close("word");
            }
            o.close("words");
            entries.put(issue.id + "_p" + p.number + ".words.xml", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        return zip(entries);
    }

    /** The media region's id in the layout; the media service answers for it. */
    static String mediaId(State.IssuePage p, int index) {
        return p.issue.title.cid + "-p" + p.number + "m" + index;
    }

    private byte[] layoutZip(State.Issue issue) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Layout layout = Layout.of(issue);
        XmlService.Out o = new XmlService.Out();
        o.raw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        o.open("issue", "ID", issue.id, "title", issue.title.title, "language", issue.title.language,
                "version", String.valueOf(issue.version));
        for (State.IssuePage p : issue.pages) {
            Layout.PageLayout pl = layout.page(p.number);
            o.open("page", "number", String.valueOf(p.number), "name", p.name, "section", p.section,
                    "rect", "0 0 " + Layout.PAGE_W + " " + Layout.PAGE_H, "zoom_scales", String.valueOf(ZOOM_PERCENT));
            for (Layout.LinkBox l : pl.links) {
                o.open("link", "type", l.link.type, "target", l.link.target).leaf("rect", l.rect()).close("link");
            }
            if (!pl.media.isEmpty()) {
                o.open("mediaRegions");
                for (Layout.MediaBox m : pl.media) {
                    String id = mediaId(p, m.index);
                    o.open("mediaRegion").leaf("rect", m.rect()).leaf("mediaObjectId", id).close("mediaRegion");
                    entries.put("media_" + id + ".xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root><view><mainPanel>"
                            + "<panel refType=\"MediaContent\" refId=\"" + id + "\"/></mainPanel></view></root>").getBytes(StandardCharsets.UTF_8));
                    String type = m.media.type != null ? m.media.type : "WebView";
                    entries.put("mediaContent_" + id + ".xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><mediaContent type=\""
                            + XmlService.escape(type) + "\" id=\"" + id + "\" version=\"1\"/>").getBytes(StandardCharsets.UTF_8));
                }
                o.close("mediaRegions");
            }
            for (State.IssueArticle a : p.articles) {
                Layout.ArticleBox b = pl.box(a);
                String textFile = a.regionId + ".txt";
                o.open("article", "AID", a.uid, "region-id", a.regionId, "article-key", a.key, "article-rate", "3.5");
                block(o, "title", a.data.title, b.title);
                block(o, "subtitle", a.data.subtitle, b.subtitle);
                block(o, "byline", a.data.byline, b.byline);
                o.empty("text", "file", textFile);
                for (int[] col : b.columns) {
                    o.leaf("rect", rect(col));
                }
                if (b.image != null) {
                    o.open("image", "region-id", java.util.UUID.nameUUIDFromBytes(("image:" + a.key).getBytes(StandardCharsets.UTF_8)).toString())
                            .leaf("rect", rect(b.image));
                    block(o, "caption", a.data.image.caption, b.caption);
                    o.close("image");
                }
                o.close("article");
                entries.put(textFile, String.join("\n", a.data.text).getBytes(StandardCharsets.UTF_8));
            }
            o.close("page");
        }
        o.close("issue");
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("layout.xml", o.toString().getBytes(StandardCharsets.UTF_8));
        all.putAll(entries);
        return zip(all);
    }

    private static void block(XmlService.Out o, String name, String text, int[] rect) {
        if (text == null) {
            return;
        }
        o.open(name).leaf("text", text);
        if (rect != null) {
            o.leaf("rect", rect(rect));
        }
        o.close(name);
    }

    static String rect(int[] r) {
        return r[0] + " " + r[1] + " " + r[2] + " " + r[3];
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // -------------------------------------------------------------------------------------------
    // Pictures
    // -------------------------------------------------------------------------------------------

    /** /thumbnail?cid=&date=yyyyMMdd&page=&width=&height= : the page scaled to the width or height. */
    private void thumbnail(StubServer.Request r) throws IOException {
        State.Title t = mState.title(r.param("cid"));
        String date = r.param("date");
        State.Issue issue = null;
        if (t != null && date != null) {
            for (State.Issue i : mState.issues(t.cid)) {
                if (i.date.format(State.DAY_COMPACT).equals(date)) {
                    issue = i;
                }
            }
        }
        if (issue == null) {
            notFound(r);
            return;
        }
        int page = intParam(r, "page", 1);
        if (page < 1 || page > issue.pages.size()) {
            page = 1;
        }
        StubServer.send(r.exchange, 200, "image/jpeg", jpeg(Layout.of(issue).render(page, scaleFor(r))));
    }

    /** Scale from the width or height parameter (150 wide when neither is given). */
    private static double scaleFor(StubServer.Request r) {
        int width = intParam(r, "width", 0);
        int height = intParam(r, "height", 0);
        if (width > 0) {
            return Math.min(3.0, width / (double) Layout.PAGE_W);
        }
        if (height > 0) {
            return Math.min(3.0, height / (double) Layout.PAGE_H);
        }
        return 150.0 / Layout.PAGE_W;
    }

    private static int intParam(StubServer.Request r, String name, int def) {
        try {
            String v = r.param(name);
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * /images/flags/countries/<size>/<iso>.png, /images/avatar/<account>.png,
     * /images/hotzone/<id>.png: labelled plain pictures.
     */
    private void images(StubServer.Request r) throws IOException {
        String[] parts = r.path.split("/");
        String file = parts[parts.length - 1];
        String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        if (r.path.startsWith("/images/flags/countries/") && parts.length == 6) {
            int size = 32;
            try {
                size = Math.max(8, Math.min(256, Integer.parseInt(parts[4])));
            } catch (NumberFormatException ignored) {
                // default size
            }
            StubServer.send(r.exchange, 200, "image/png", png(label(size, size * 2 / 3, name.toUpperCase(), new Color(0x2E5C8A))));
        } else if (r.path.startsWith("/images/avatar/")) {
            StubServer.send(r.exchange, 200, "image/png", png(label(96, 96, "#" + name, new Color(0x6A4C93))));
        } else if (r.path.startsWith("/images/hotzone/")) {
            State.Hotzone h = mState.hotzone(name);
            StubServer.send(r.exchange, 200, "image/png", png(label(240, 80, h != null ? h.name : name, new Color(0x1B7F5B))));
        } else {
            notFound(r);
        }
    }

    static BufferedImage label(int w, int h, String text, Color bg) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            int size = Math.max(6, Math.min(h / 2, w * 2 / Math.max(1, text.length() + 1)));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        } catch (Throwable noFonts) {
            // without fonts the picture stays a plain colour
        }
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // -------------------------------------------------------------------------------------------
    // Radio, ads, bookmarks, media
    // -------------------------------------------------------------------------------------------

    /** /radio/page?issue=&height=&page= (page picture) and /radio/audio?issue=&article= (WAV). */
    private void radio(StubServer.Request r) throws IOException {
        State.Issue issue = mState.issue(r.param("issue"));
        if (issue == null) {
            notFound(r);
            return;
        }
        if (r.path.equals("/radio/page")) {
            int page = Math.max(1, Math.min(issue.pages.size(), intParam(r, "page", 1)));
            StubServer.send(r.exchange, 200, "image/jpeg", jpeg(Layout.of(issue).render(page, scaleFor(r))));
        } else if (r.path.equals("/radio/audio")) {
            State.IssueArticle a = issue.article(r.param("article"));
            if (a == null) {
                notFound(r);
                return;
            }
            int words = 0;
            for (String para : a.data.text) {
                words += para.split("\\s+").length;
            }
            StubServer.sendRanged(r, "audio/wav", wav(Math.max(1, Math.min(30, words / 10))));
        } else {
            notFound(r);
        }
    }

    /** Silent 8 kHz mono 16-bit PCM of the given length: the stand-in for a read-out article. */
    static byte[] wav(int seconds) {
        int rate = 8000;
        int dataLen = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        return b.array();
    }

    /** /ads/<name>.html (the ad's text as a page) and /ads/bag/<cid>.png?state= (a bag picture). */
    private void ads(StubServer.Request r) throws IOException {
        if (r.path.startsWith("/ads/bag/")) {
            String cid = r.path.substring("/ads/bag/".length()).replace(".png", "");
            State.Title t = mState.title(cid);
            String state = r.param("state") != null ? r.param("state") : "read";
            Color c = "unread".equals(state) ? new Color(0xC0392B) : "advice".equals(state) ? new Color(0x7F8C8D) : new Color(0x2980B9);
            StubServer.send(r.exchange, 200, "image/png", png(label(300, 450, t != null ? t.title : cid, c)));
            return;
        }
        String name = r.path.substring("/ads/".length()).replace(".html", "");
        State.AdsData ads = mState.config.ads;
        List<State.Ad> all = new ArrayList<>(ads.splash);
        all.addAll(ads.order);
        all.addAll(ads.popup);
        for (State.Ad ad : all) {
            if (name.equals(ad.name)) {
                html(r, ad.text, "<p>" + XmlService.escape(ad.text) + "</p>");
                return;
            }
        }
        notFound(r);
    }

    private static void html(StubServer.Request r, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + XmlService.escape(title)
                + "</title></head><body>" + body + "</body></html>";
        StubServer.send(r.exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** /bookmark/<id>: the bookmarked article as a page. */
    private void bookmark(StubServer.Request r) throws IOException {
        String record = null;
        try {
            record = mState.bookmark(Long.parseLong(r.path.substring("/bookmark/".length())));
        } catch (NumberFormatException ignored) {
            // not a bookmark id
        }
        State.Issue issue = record == null ? null : mState.issue(record.substring(0, record.indexOf('/')));
        State.IssueArticle a = issue == null ? null : issue.article(record.substring(record.indexOf('/') + 1));
        if (a == null) {
            notFound(r);
            return;
        }
        StringBuilder body = new StringBuilder("<h1>").append(XmlService.escape(a.data.title)).append("</h1><p><i>")
                .append(XmlService.escape(issue.title.title)).append(", ").append(issue.date.format(State.DAY)).append("</i></p>");
        for (String para : a.data.text) {
            body.append("<p>").append(XmlService.escape(para)).append("</p>");
        }
        html(r, a.data.title, body.toString());
    }

    /**
     * /mediaservice/<id>_<version>.xml: the media description a media region's content points
     * to (the app asks its fixed media host, reached through the proxy); /media/<name>: the page
     * it shows.
     */
    private void media(StubServer.Request r) throws IOException {
        if (r.path.startsWith("/mediaservice/")) {
            String file = r.path.substring("/mediaservice/".length());
            int us = file.lastIndexOf('_');
            String id = us > 0 ? file.substring(0, us) : file;
            State.MediaData m = findMedia(id);
            if (m == null) {
                notFound(r);
                return;
            }
            String url = m.url != null && m.url.startsWith("/") ? mBase + m.url : m.url;
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><url>" + XmlService.escape(url) + "</url></root>";
            StubServer.send(r.exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            return;
        }
        State.MediaData m = findMedia(r.path);
        if (m == null) {
            notFound(r);
            return;
        }
        html(r, m.text, "<h1>" + XmlService.escape(m.text) + "</h1>");
    }

    /** The media region with this id (see mediaId) or this page path; every issue of a title has the same. */
    private State.MediaData findMedia(String idOrPath) {
        for (State.Title t : mState.titles()) {
            List<State.Issue> issues = mState.issues(t.cid);
            if (issues.isEmpty()) {
                continue;
            }
            for (State.IssuePage p : issues.get(0).pages) {
                for (int i = 0; i < p.media.size(); i++) {
                    State.MediaData m = p.media.get(i);
                    if (mediaId(p, i + 1).equals(idOrPath) || idOrPath.equals(m.url)) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------
    // Page layout and rendering
    // -------------------------------------------------------------------------------------------

    /**
     * Where everything sits on an issue's pages, in page units (PAGE_W x PAGE_H, the size of
     * the pages zip pictures): masthead, articles stacked down the page (title, subtitle, byline,
     * picture, text in two columns), media regions and links at the foot. The same layout gives
     * the pictures, layout.xml rects and the word index, so they agree.
     */
    public static class Layout {
        public static final int PAGE_W = 600;
        public static final int PAGE_H = 900;
        private static final int MARGIN = 24;
        private static final int GAP = 16;
        private static final Map<State.Issue, Layout> CACHE = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
        private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

        /** A run of text drawn at a baseline. */
        static class Run {
            final String text;
            final int x;
            final int baseline;
            final Font font;
            final Color color;

            Run(String text, int x, int baseline, Font font, Color color) {
                this.text = text;
                this.x = x;
                this.baseline = baseline;
                this.font = font;
                this.color = color;
            }
        }

        public static class Word {
            public final String text;
            public final int x;
            public final int y;
            public final int w;
            public final int h;

            Word(String text, int x, int y, int w, int h) {
                this.text = text;
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
            }
        }

        /** An article's rects as {x, y, w, h}; null where the article has no such part. */
        public static class ArticleBox {
            public int x;
            public int y;
            public int w;
            public int h;
            public int[] title;
            public int[] subtitle;
            public int[] byline;
            public int[] image;
            public int[] caption;
            public final List<int[]> columns = new ArrayList<>();
        }

        public static class LinkBox {
            final State.LinkData link;
            final int[] r;

            LinkBox(State.LinkData link, int[] r) {
                this.link = link;
                this.r = r;
            }

            String rect() {
                return FileService.rect(r);
            }
        }

        public static class MediaBox {
            final State.MediaData media;
            final int index;
            final int[] r;

            MediaBox(State.MediaData media, int index, int[] r) {
                this.media = media;
                this.index = index;
                this.r = r;
            }

            String rect() {
                return FileService.rect(r);
            }
        }

        public static class PageLayout {
            final List<Run> runs = new ArrayList<>();
            final List<int[]> pictures = new ArrayList<>();
            final List<int[]> rules = new ArrayList<>();
            public final List<Word> words = new ArrayList<>();
            final Map<String, ArticleBox> boxes = new LinkedHashMap<>();
            final List<LinkBox> links = new ArrayList<>();
            final List<MediaBox> media = new ArrayList<>();

            public ArticleBox box(State.IssueArticle a) {
                return boxes.get(a.uid);
            }
        }

        private final Map<Integer, PageLayout> mPages = new LinkedHashMap<>();

        public static Layout of(State.Issue issue) {
            return CACHE.computeIfAbsent(issue, k -> new Layout(issue));
        }

        public PageLayout page(int number) {
            return mPages.get(number);
        }

        private Layout(State.Issue issue) {
            for (State.IssuePage p : issue.pages) {
                mPages.put(p.number, layOut(issue, p));
            }
        }

        private static PageLayout layOut(State.Issue issue, State.IssuePage p) {
            PageLayout pl = new PageLayout();
            int width = PAGE_W - 2 * MARGIN;
            int y = MARGIN;
            String date = issue.date.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", java.util.Locale.ENGLISH));
            if (p.number == 1) {
                Font mast = new Font(Font.SERIF, Font.BOLD, 34);
                y = line(pl, issue.title.title, MARGIN, y, width, mast, Color.BLACK, false);
                Font small = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
                y = line(pl, date + (p.section != null ? "  \u00b7  " + p.section : ""), MARGIN, y + 4, width, small, Color.DARK_GRAY, false);
            } else {
                Font small = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
                y = line(pl, issue.title.title + "  \u00b7  " + (p.section != null ? p.section : "") + "  \u00b7  " + date,
                        MARGIN, y, width, small, Color.DARK_GRAY, false);
            }
            pl.rules.add(new int[]{MARGIN, y + 6, width, 2});
            y += 18;

            boolean first = true;
            for (State.IssueArticle a : p.articles) {
                ArticleBox b = new ArticleBox();
                b.x = MARGIN;
                b.y = y;
                b.w = width;
                Font titleFont = new Font(Font.SERIF, Font.BOLD, first && p.number == 1 ? 26 : 20);
                int top = y;
                y = para(pl, a.data.title, MARGIN, y, width, titleFont, Color.BLACK, true);
                b.title = new int[]{MARGIN, top, width, y - top};
                if (a.data.subtitle != null) {
                    top = y + 2;
                    y = para(pl, a.data.subtitle, MARGIN, top, width, new Font(Font.SERIF, Font.ITALIC, 14), Color.DARK_GRAY, true);
                    b.subtitle = new int[]{MARGIN, top, width, y - top};
                }
                if (a.data.byline != null) {
                    top = y + 2;
                    y = para(pl, a.data.byline, MARGIN, top, width, new Font(Font.SANS_SERIF, Font.BOLD, 10), Color.GRAY, true);
                    b.byline = new int[]{MARGIN, top, width, y - top};
                }
                y += 6;
                if (a.data.image != null) {
                    b.image = new int[]{MARGIN, y, width, 150};
                    pl.pictures.add(b.image);
                    y += 154;
                    if (a.data.image.caption != null) {
                        top = y;
                        y = para(pl, a.data.image.caption, MARGIN, top, width, new Font(Font.SANS_SERIF, Font.ITALIC, 10), Color.GRAY, true);
                        b.caption = new int[]{MARGIN, top, width, y - top};
                    }
                    y += 4;
                }
                y = columns(pl, a.data.text, y, width, b);
                b.h = y - b.y;
                pl.boxes.put(a.uid, b);
                pl.rules.add(new int[]{MARGIN, y + 6, width, 1});
                y += 16;
                first = false;
            }

            int mediaIndex = 0;
            for (State.MediaData m : p.media) {
                int[] r = new int[]{MARGIN, y, width, 40};
                pl.media.add(new MediaBox(m, ++mediaIndex, r));
                line(pl, "\u25b6 " + (m.text != null ? m.text : "Media"), MARGIN + 12, y + 10, width - 24,
                        new Font(Font.SANS_SERIF, Font.BOLD, 13), new Color(0x1F4E79), false);
                y += 48;
            }

            int footer = PAGE_H - MARGIN - 14;
            int linkY = footer - 26 * p.links.size();
            for (State.LinkData l : p.links) {
                int[] r = new int[]{MARGIN, linkY, width, 22};
                pl.links.add(new LinkBox(l, r));
                line(pl, (l.text != null ? l.text : l.target) + " \u203a", MARGIN + 8, linkY + 4, width - 16,
                        new Font(Font.SANS_SERIF, Font.BOLD, 12), new Color(0x1F4E79), false);
                linkY += 26;
            }
            line(pl, "Page " + p.name, MARGIN, footer, width, new Font(Font.SANS_SERIF, Font.PLAIN, 10), Color.GRAY, false);
            return pl;
        }

        /** Text in two balanced columns below y; the column rects go to the box. Returns the new y. */
        private static int columns(PageLayout pl, List<String> paragraphs, int y, int width, ArticleBox b) {
            Font body = new Font(Font.SERIF, Font.PLAIN, 11);
            int colW = (width - GAP) / 2;
            int lineH = lineHeight(body);
            List<List<String>> lines = new ArrayList<>();
            for (String para : paragraphs) {
                lines.addAll(wrap(para, colW, body));
                lines.add(null); // paragraph gap
            }
            if (!lines.isEmpty()) {
                lines.remove(lines.size() - 1);
            }
            int half = (lines.size() + 1) / 2;
            int bottom = y;
            for (int col = 0; col < 2; col++) {
                int x = MARGIN + col * (colW + GAP);
                int cy = y;
                for (int i = col * half; i < Math.min(lines.size(), (col + 1) * half); i++) {
                    List<String> words = lines.get(i);
                    if (words == null && cy == y) {
                        continue; // no paragraph gap at the top of a column
                    }
                    if (words != null) {
                        drawWords(pl, words, x, cy, body, Color.BLACK, lineH, true);
                    }
                    cy += words != null ? lineH : lineH / 2;
                }
                if (cy > y) {
                    b.columns.add(new int[]{x, y, colW, cy - y});
                }
                bottom = Math.max(bottom, cy);
            }
            return bottom;
        }

        /** A wrapped paragraph; returns the y below it. Words go to the index when indexed. */
        private static int para(PageLayout pl, String text, int x, int y, int width, Font font, Color color, boolean indexed) {
            int lineH = lineHeight(font);
            for (List<String> l : wrap(text, width, font)) {
                drawWords(pl, l, x, y, font, color, lineH, indexed);
                y += lineH;
            }
            return y;
        }

        /** One line, cut to the width. */
        private static int line(PageLayout pl, String text, int x, int y, int width, Font font, Color color, boolean indexed) {
            List<List<String>> lines = wrap(text, width, font);
            if (!lines.isEmpty()) {
                drawWords(pl, lines.get(0), x, y, font, color, lineHeight(font), indexed);
            }
            return y + lineHeight(font);
        }

        private static void drawWords(PageLayout pl, List<String> words, int x, int top, Font font, Color color, int lineH, boolean indexed) {
            int ascent = ascent(font);
            int space = width(" ", font);
            int cx = x;
            StringBuilder run = new StringBuilder();
            for (String w : words) {
                int ww = width(w, font);
                if (indexed) {
                    String clean = w.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
                    if (!clean.isEmpty()) {
                        pl.words.add(new Word(clean, cx, top, ww, lineH));
                    }
                }
                if (run.length() > 0) {
                    run.append(' ');
                }
                run.append(w);
                cx += ww + space;
            }
            pl.runs.add(new Run(run.toString(), x, top + ascent, font, color));
        }

        private static List<List<String>> wrap(String text, int width, Font font) {
            List<List<String>> lines = new ArrayList<>();
            List<String> cur = new ArrayList<>();
            int curW = 0;
            int space = width(" ", font);
            for (String word : text.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                int ww = width(word, font);
                if (!cur.isEmpty() && curW + space + ww > width) {
                    lines.add(cur);
                    cur = new ArrayList<>();
                    curW = 0;
                }
                curW += (cur.isEmpty() ? 0 : space) + ww;
                cur.add(word);
            }
            if (!cur.isEmpty()) {
                lines.add(cur);
            }
            return lines;
        }

        /** Text width from the font, or an estimate where no fonts can be loaded. */
        private static int width(String s, Font font) {
            try {
                return (int) Math.ceil(font.getStringBounds(s, FRC).getWidth());
            } catch (Throwable noFonts) {
                return (int) Math.ceil(s.length() * font.getSize() * 0.55);
            }
        }

        private static int ascent(Font font) {
            try {
                return (int) Math.ceil(font.getLineMetrics("Hg", FRC).getAscent());
            } catch (Throwable noFonts) {
                return (int) Math.ceil(font.getSize() * 0.8);
            }
        }

        private static int lineHeight(Font font) {
            return (int) Math.ceil(font.getSize() * 1.3);
        }

        /** The page as a picture at the scale (1.0 = PAGE_W x PAGE_H pixels). */
        public BufferedImage render(int number, double scale) {
            PageLayout pl = mPages.get(number);
            int w = Math.max(1, (int) Math.round(PAGE_W * scale));
            int h = Math.max(1, (int) Math.round(PAGE_H * scale));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The layout was measured with fractional metrics; drawing must use them too.
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.scale(scale, scale);
            g.setColor(new Color(0xFBFAF6));
            g.fillRect(0, 0, PAGE_W, PAGE_H);
            g.setColor(Color.LIGHT_GRAY);
            for (int[] r : pl.rules) {
                g.fillRect(r[0], r[1], r[2], r[3]);
            }
            for (int[] r : pl.pictures) {
                g.setPaint(new GradientPaint(r[0], r[1], new Color(0x9DB4C0), r[0] + r[2], r[1] + r[3], new Color(0x5C6B73)));
                g.fillRect(r[0], r[1], r[2], r[3]);
                g.setColor(new Color(0xE0E6EA));
                g.fillOval(r[0] + r[2] - 90, r[1] + 20, 50, 50);
                g.setColor(new Color(0x3D4A52));
                g.fillPolygon(new int[]{r[0], r[0] + r[2] / 3, r[0] + r[2] * 2 / 3, r[0] + r[2]},
                        new int[]{r[1] + r[3], r[1] + r[3] / 3, r[1] + r[3] * 3 / 4, r[1] + r[3]}, 4);
            }
            g.setStroke(new BasicStroke(1f));
            for (MediaBox m : pl.media) {
                g.setColor(new Color(0xE8F0F8));
                g.fillRect(m.r[0], m.r[1], m.r[2], m.r[3]);
                g.setColor(new Color(0x1F4E79));
                g.drawRect(m.r[0], m.r[1], m.r[2], m.r[3]);
            }
            for (LinkBox l : pl.links) {
                g.setColor(new Color(0xEAF2FB));
                g.fillRect(l.r[0], l.r[1], l.r[2], l.r[3]);
            }
            for (Run run : pl.runs) {
                g.setColor(run.color);
                try {
                    g.setFont(run.font);
                    g.drawString(run.text, run.x, run.baseline);
                } catch (Throwable noFonts) {
                    // no fonts: grey bars where the words are
                    g.fillRect(run.x, run.baseline - ascent(run.font) / 2, width(run.text, run.font), Math.max(1, ascent(run.font) / 2));
                }
            }
            g.dispose();
            return img;
        }
    }
}
