/*
 * Holds one article of an issue layout and builds it from three kinds of input: an android.sax
 * element tree for layout XML, org.json objects, and Gson objects from feature, update and article
 * responses. The XML Loader registers listeners that share one current Article, so child elements
 * only fill in the article their parent element started. Text for XML-built articles arrives later
 * through loadText from the issue zip, which can also produce a copy with soft hyphens from a
 * companion offsets entry. Articles joined by cross-article links form a chain, and text, images,
 * titles and the radio region are gathered by walking that chain.
 */
package com.evsanor.pressreader.android.core.layout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Article {

    /**
     * Layout rectangles for this article's region, appended in document order by the XML rect
     * listener and combined by getRectArea.
     */
    private final List<LayoutRect> mRects = new ArrayList<>();
    private String mRegionId;
    private Issue mIssue;
    private IssueLayout mIssueLayout;
    private TextBlock mTitle;
    /**
     * Cache for the first non-empty title found along the linked chain; getTitle fills it and
     * fillWith clears it.
     */
    private TextBlock mParentTitle;
    private TextBlock mSubtitle;
    private TextBlock mCopyright;
    private TextBlock mByline;
    private TextBlock mSubsection;
    private TextBlock mAnnotation;
    private Page mPage;
    private String mArticleUId;
    private List<Image> mImages = new ArrayList<Image>();
    private String mTextFileName;
    /**
     * Volatile so the double-checked lock in loadText publishes the finished list; null means text
     * has not been loaded yet.
     */
    private volatile List<String> mTextLines;
    /**
     * Hyphenated copy of the text; it stays null when loading fails or the text file name is
     * empty, and getTextLines then falls back to mTextLines.
     */
    private volatile List<String> mTextLinesHyphenated;
    private CrossArticleLink mArticleLinkFrom;
    private CrossArticleLink mArticleLinkTo;
    private CrossPageLink mPageLinkTo;
    /**
     * Cached total character count of the chain's text; a value of zero counts as not computed, so
     * an empty chain is summed again on every call.
     */
    private float mFullArticleTextLength;
    private double mRate;
    private int mVoteLikeCount;
    private int mVoteHateCount;
    private int mVoteUser;
    private int mCommentsCount;
    private String mLongArticleId;
    /**
     * Position of the article in XML load order, or the JSON "Idx" value.
     */
    private int mIdx;
    private String mBookmarkId;
    /**
     * Page that the article continues from, set only by the Gson parse when ContinuedFromPage is
     * positive.
     */
    private Page mContinuedFrom;
    private String mPreviewText;
    private String mLanguageIso;
    private String mOriginalLanguageIso;

    private boolean mRadioEnabled = true;
    private boolean mRadioFound;

    private Image mTopImage;
    private boolean mIsPreview;
    /**
     * Defaults to true and is changed only when the Gson parse finds PotentiallyAllowedToRead.
     */
    private boolean mPotentiallyAllowedToRead = true;

    /**
     * Private, so instances come only from the nested Loader and its static parse methods.
     */
    private Article() {
    }

    public String getBaseLongArticleId() {
        Article article = getBaseArticle();
        if (article != null) {
            return article.getLongArticleId();
        } else {
            return getLongArticleId();
        }
    }

    /**
     * The chain always starts with this article, so element 0 is the earliest predecessor
     * reachable through from-links, or this article when it has none.
     */
    private Article getBaseArticle() {
        List<Article> chain = buildLinkedArticlesList(true);
        return chain.get(0);
    }

    /**
     * Builds articles either by hooking listeners onto a SAX element tree or from a single JSON
     * object; the collected list is read through getArticles.
     */
    public static class Loader {

        /**
         * Stays null until the first article is completed, so getArticles returns null before that
         * or after reset.
         */
        private List<Article> mArticles = null;

        private Article mArticle;
        private Page mPage;
        /**
         * Running counter that gives XML articles their mIdx; it keeps counting across pages until
         * reset.
         */
        private int mIdx = 0;

        /**
         * Only registers listeners; articles are produced later, while the parser walks the XML.
         * The text-block and image loaders are shared by every article element, which is why the
         * end listener reads and then resets each of them.
         */
        public Loader(IssueLayout issueLayout, Element articleElement) {
            final TextBlock.Loader titleLoader = new TextBlock.Loader(articleElement.getChild("title"));
            final TextBlock.Loader subtitleLoader = new TextBlock.Loader(articleElement.getChild("subtitle"));
            final TextBlock.Loader copyrightLoader = new TextBlock.Loader(articleElement.getChild("copyright"));
            final TextBlock.Loader bylineLoader = new TextBlock.Loader(articleElement.getChild("byline"));
            final TextBlock.Loader subsectionLoader = new TextBlock.Loader(articleElement.getChild("subsection"));
            final TextBlock.Loader annotationLoader = new TextBlock.Loader(articleElement.getChild("annotation"));
            final Image.Loader imagesLoader = new Image.Loader(articleElement.getChild("image"));

            articleElement.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    // A new current article is created on each article start tag, and every child
                    // listener below writes into it, so they rely on this start firing first.
                    mArticle = new Article();
                    mArticle.mIdx = mIdx++;
                    mArticle.mIssueLayout = issueLayout;
                    // Takes whatever page was last given to setPage, so the caller must set the
                    // page before that page's articles are parsed.
                    mArticle.mPage = mPage;
                    mArticle.mArticleUId = attributes.getValue("AID");
                    mArticle.mRegionId = attributes.getValue("region-id");
                    mArticle.mLongArticleId = attributes.getValue("article-key");
                    mArticle.mIssue = issueLayout.getMyLibraryItem().getIssue();

                    // The rate is parsed with the Canadian number format, which uses a dot as the
                    // decimal separator, so "3.5" gives 3.5; on a parse error the rate stays 0.
                    String rate = attributes.getValue("article-rate");
                    if (rate != null && rate.length() > 0) {
                        try {
                            mArticle.mRate = NumberFormat.getInstance(Locale.CANADA).parse(rate).doubleValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The article is registered with the layout at its start tag, before its
                    // title, images and text have been filled in.
                    issueLayout.addArticle(mArticle);

                    // Points the image loader at the current article so images parsed inside this
                    // element belong to it.
                    imagesLoader.setArticle(mArticle);
                }
            });

            Element textElement = articleElement.getChild("text");
            textElement.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    // Only the file name is recorded here; the lines themselves are read later by
                    // loadText.
                    mArticle.mTextFileName = attributes.getValue("file");
                }
            });

            Element rectElement = articleElement.getChild("rect");
            rectElement.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // A body that LayoutRect.create cannot turn into a rect is skipped.
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null) {
                        mArticle.mRects.add(rect);
                    }
                }
            });

            Element toCrossLinkArticleElement = articleElement.getChild("toCrossLinkArticle");
            toCrossLinkArticleElement.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    // The AID attribute must be a valid UUID string, or UUID.fromString throws and
                    // parsing stops.
                    mArticle.mArticleLinkTo = new CrossArticleLink(mArticle, UUID.fromString(attributes
                            .getValue("AID")));
                }
            });
            Element toCrossLinkArticleRectElement = toCrossLinkArticleElement.getChild("rect");
            // The rect child can only fire after its parent's start listener, so mArticleLinkTo is
            // already set when this runs.
            toCrossLinkArticleRectElement.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null) {
                        mArticle.mArticleLinkTo.setRect(rect);
                    }
                }
            });

            Element fromCrossLinkArticleElement = articleElement.getChild("fromCrossLinkArticle");
            fromCrossLinkArticleElement.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    mArticle.mArticleLinkFrom = new CrossArticleLink(mArticle, UUID.fromString(attributes
                            .getValue("AID")));
                }
            });
            Element fromCrossLinkArticleRectElement = fromCrossLinkArticleElement.getChild("rect");
            fromCrossLinkArticleRectElement.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null) {
                        mArticle.mArticleLinkFrom.setRect(rect);
                    }
                }
            });

            Element toCrossPageLinkElement = articleElement.getChild("toCrossLinkPage");
            toCrossPageLinkElement.setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    // PageNo must be a decimal integer, or Integer.parseInt throws.
                    mArticle.mPageLinkTo = new CrossPageLink(mArticle, Integer.parseInt(attributes.getValue("PageNo")));
                }
            });
            Element toCrossPageLinkElementRectElement = toCrossPageLinkElement.getChild("rect");
            toCrossPageLinkElementRectElement.setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null) {
                        mArticle.mPageLinkTo.setRect(rect);
                    }
                }
            });

            // Finishes the current article: it collects each sub-loader's result, then resets that
            // loader so the next article starts empty.
            articleElement.setEndElementListener(new EndElementListener() {
                public void end() {
                    mArticle.mTitle = titleLoader.getTextBlock();
                    titleLoader.reset();

                    mArticle.mSubtitle = subtitleLoader.getTextBlock();
                    subtitleLoader.reset();

                    mArticle.mCopyright = copyrightLoader.getTextBlock();
                    copyrightLoader.reset();

                    mArticle.mByline = bylineLoader.getTextBlock();
                    bylineLoader.reset();

                    mArticle.mSubsection = subsectionLoader.getTextBlock();
                    subsectionLoader.reset();

                    mArticle.mAnnotation = annotationLoader.getTextBlock();
                    annotationLoader.reset();

                    mArticle.mImages = imagesLoader.getImages();
                    imagesLoader.reset();

                    if (mArticles == null) {
                        mArticles = new ArrayList<Article>();
                    }

                    // A missing title element is replaced by an empty TextBlock, so XML-built
                    // articles never have a null mTitle.
                    if (mArticle.mTitle == null) {
                        mArticle.mTitle = new TextBlock();
                    }

                    // Both language fields take the library item's language, because the XML
                    // carries no separate original language.
                    mArticle.mLanguageIso = issueLayout.getMyLibraryItem().getLanguageIso();
                    mArticle.mOriginalLanguageIso = issueLayout.getMyLibraryItem().getLanguageIso();

                    mArticles.add(mArticle);
                }
            });
        }

        /**
         * Builds exactly one article from an org.json object. In org.json, isNull is true both for
         * a missing key and for JSON null, so the optional fields below are skipped in either
         * case. This article has no layout and is not given to any IssueLayout.
         */
        public Loader(JSONObject object, Issue issue, Page page) {
            mArticle = new Article();
            mArticle.mRegionId = object.optString("Id");

            if (!object.isNull("Title")) {
                mArticle.mTitle = new TextBlock(object.optString("Title"));
            }

            if (!object.isNull("Byline")) {
                mArticle.mByline = new TextBlock(object.optString("Byline"));
            }

            // ArticleIdUUID is preferred over Uid when both are present.
            if (!object.isNull("ArticleIdUUID")) {
                mArticle.mArticleUId = object.optString("ArticleIdUUID");
            } else if (!object.isNull("Uid")) {
                mArticle.mArticleUId = object.optString("Uid");
            }

            mArticle.mIdx = object.optInt("Idx");
            mArticle.mPage = page;
            mArticle.mIssue = issue;
            // The text is set here, so loadText later leaves this article alone. Blocks wins over
            // fullText, and fullText wins over Text. For example, fullText "a\nb" becomes the
            // lines "a" and "b", while a missing Text adds a single empty string, because
            // optString returns "".
            mArticle.mTextLines = new ArrayList<>();
            JSONArray blocksArray = object.optJSONArray("Blocks");
            if (blocksArray != null) {
                for (int i = 0; i < blocksArray.length(); i++) {
                    JSONObject ob = blocksArray.optJSONObject(i);

                    mArticle.mTextLines.add(ob.optString("Text"));
                }
            } else {
                if (object.isNull("fullText")) {
                    mArticle.mTextLines.add(object.optString("Text"));
                } else {
                    mArticle.mTextLines.addAll(Arrays.asList(object.optString("fullText").split("\n")));
                }
            }

            if (!object.isNull("Subtitle")) {
                mArticle.mSubtitle = new TextBlock(object.optString("Subtitle"));
            }

            if (!object.isNull("copyright")) {
                mArticle.mCopyright = new TextBlock(object.optString("copyright"));
            }

            if (!object.isNull("annotation")) {
                mArticle.mAnnotation = new TextBlock(object.optString("annotation"));
            }

            // Both spellings are checked; when both are present, the capitalised "Annotation" is
            // applied last and wins.
            if (!object.isNull("Annotation")) {
                mArticle.mAnnotation = new TextBlock(object.optString("Annotation"));
            }

            // In org.json, optDouble returns NaN for a missing or non-numeric Rate, so the rate
            // can be NaN here.
            mArticle.mRate = object.optDouble("Rate");

            if (mArticles == null) {
                mArticles = new ArrayList<>();
            }
            mArticles.add(mArticle);
        }

        /**
         * Builds a preview-only article from a featured-content Gson object; ArticleId and Title
         * must both be present, though Title may be JSON null.
         */
        public static Article parseArticleFromFeatured(JsonObject object) {
            Article article = new Article();
            article.mLongArticleId = object.get("ArticleId").getAsString();

            JsonElement title = object.get("Title");
            if (!title.isJsonNull()) {
                article.mTitle = new TextBlock(title.getAsString());
            }
            article.mIsPreview = true;

            return article;
        }

        /**
         * Builds a preview-only article from an updates Gson object; ArticleKey, ArticleTitle,
         * ArticleSubtitle and Issue must be present. IssueTitle is needed only when Issue is not
         * null.
         */
        public static Article parseArticleFromUpdates(JsonObject object) {
            Article article = new Article();
            article.mLongArticleId = object.get("ArticleKey").getAsString();

            JsonElement title = object.get("ArticleTitle");
            if (!title.isJsonNull()) {
                article.mTitle = new TextBlock(title.getAsString());
            }

            JsonElement subtitle = object.get("ArticleSubtitle");
            if (!subtitle.isJsonNull()) {
                article.mSubtitle = new TextBlock(subtitle.getAsString());
            }

            if (!object.get("Issue").isJsonNull()) {
                article.mIssue = Issue.create(object.get("Issue").getAsString(), object.get("IssueTitle").getAsString());
            }
            article.mIsPreview = true;

            return article;
        }

        /**
         * Builds a full article from a Gson object. Id, ArticleId, Blocks, Rate, HateItVotes,
         * LikeItVotes, CurrentUserVote and PostsCount are read without any presence check, so each
         * of them must exist.
         */
        public static Article parse(JsonObject object) {
            Article article = new Article();

            article.mRegionId = object.get("Id").getAsString();
            article.mLongArticleId = object.get("ArticleId").getAsString();

            if (object.has("ArticleType")) {
                // ArticleType 1 marks a preview; any other value clears the flag, and an absent
                // key leaves it false.
                article.mIsPreview = object.get("ArticleType").getAsInt() == 1;
            }

            if (object.has("PotentiallyAllowedToRead")) {
                article.mPotentiallyAllowedToRead = object.get("PotentiallyAllowedToRead").getAsBoolean();
            }

            JsonElement titleElement = object.get("Title");
            if (titleElement != null && !titleElement.isJsonNull()) {
                article.mTitle = new TextBlock(titleElement.getAsString());
            }

            JsonElement byLineElement = object.get("Byline");
            if (byLineElement != null && !byLineElement.isJsonNull()) {
                article.mByline = new TextBlock(byLineElement.getAsString());
            }

            JsonElement uidElement = object.get("Uid");
            if (uidElement != null && !uidElement.isJsonNull()) {
                article.mArticleUId = uidElement.getAsString();
            }

            JsonElement issueElement = object.get("Issue");
            if (issueElement != null && !issueElement.isJsonNull()) {
                article.mIssue = Issue.create(object.get("Issue").getAsJsonObject());
            }

            article.mTextLines = new ArrayList<>();
            JsonElement blocks = object.get("Blocks");

            // Each block may be a bare string or an object with a Text field, and both forms add
            // one line. A non-array Blocks value is rejected with an exception.
            if (blocks.isJsonArray()) {
                for (JsonElement jsonElement : blocks.getAsJsonArray()) {
                    if (jsonElement.isJsonPrimitive()) {
                        article.mTextLines.add(jsonElement.getAsString());
                    } else {
                        JsonObject jo = jsonElement.getAsJsonObject();
                        article.mTextLines.add(jo.get("Text").getAsString());
                    }
                }
            } else {
                throw new RuntimeException("Article without text not supported!");
            }

            JsonElement images = object.get("Images");

            if (images != null && images.isJsonArray()) {
                for (JsonElement jsonElement : images.getAsJsonArray()) {
                    Image img = Image.Loader.parse(jsonElement.getAsJsonObject());
                    article.mImages.add(img);
                }
            }


            JsonElement subtitleElement = object.get("Subtitle");
            if (subtitleElement != null && !subtitleElement.isJsonNull()) {
                article.mSubtitle = new TextBlock(subtitleElement.getAsString());
            }

            JsonElement annotationElement = object.get("Annotation");
            if (annotationElement != null && !annotationElement.isJsonNull()) {
                article.mAnnotation = new TextBlock(annotationElement.getAsString());
            }


            article.mRate = object.get("Rate").getAsDouble();

            article.mVoteHateCount = object.get("HateItVotes").getAsInt();
            article.mVoteLikeCount = object.get("LikeItVotes").getAsInt();
            article.mVoteUser = object.get("CurrentUserVote").getAsInt();
            article.mCommentsCount = object.get("PostsCount").getAsInt();


            if (object.has("BookmarkId") && !object.get("BookmarkId").isJsonNull()) {
                article.mBookmarkId = object.get("BookmarkId").getAsString();
            }

            JsonElement pageNameJson = object.get("PageName");
            if (pageNameJson != null && !pageNameJson.isJsonNull()) {
                // A page is created only when PageName is present. Its number comes from Page
                // first, then PageNumber, and its section from Section first, then SectionName.
                article.mPage = new Page();
                article.mPage.setName(pageNameJson.getAsString());

                if (object.has("Page")) {
                    article.mPage.setNumber(object.get("Page").getAsInt());
                } else if (object.has("PageNumber")) {
                    article.mPage.setNumber(object.get("PageNumber").getAsInt());
                }
                if (object.has("Section")) {
                    article.mPage.setSection(object.get("Section").getAsString());
                } else if (object.has("SectionName")) {
                    article.mPage.setSection(object.get("SectionName").getAsString());
                }
            }

            // Only positive values create a continued-from page, and in that case
            // ContinuedFromPageName must also be present.
            if (object.has("ContinuedFromPage") && object.get("ContinuedFromPage").getAsInt() > 0) {
                article.mContinuedFrom = new Page();
                article.mContinuedFrom.setNumber(object.get("ContinuedFromPage").getAsInt());
                article.mContinuedFrom.setName(object.get("ContinuedFromPageName").getAsString());
            }

            // Language sets both language fields, and OriginalLanguage, when present, then
            // overrides only the original.
            if (object.has("Language") && object.get("Language").isJsonPrimitive()) {
                article.mLanguageIso = object.get("Language").getAsString();
                article.mOriginalLanguageIso = article.mLanguageIso;
            }

            if (object.has("OriginalLanguage") && object.get("OriginalLanguage").isJsonPrimitive()) {
                article.mOriginalLanguageIso = object.get("OriginalLanguage").getAsString();
            }
            return article;
        }

        /**
         * Must be called before the XML articles of a page are parsed, because the start listener
         * copies this value into each new article.
         */
        public void setPage(Page page) {
            this.mPage = page;
        }

        /**
         * Clears the collected articles and restarts the index counter at 0; the listeners and the
         * current article are left as they are.
         */
        public void reset() {
            mArticles = null;
            mIdx = 0;
        }

        public List<Article> getArticles() {
            return mArticles;
        }
    }

    /**
     * Sums line lengths over the whole chain in both directions, using the unhyphenated text and
     * leaving out line breaks. For example, lines "abc" and "de" give 5.
     */
    public float getTextLength() {
        if (mFullArticleTextLength == 0) {
            try {
                for (String s : getTextLines()) {
                    mFullArticleTextLength += s.length();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mFullArticleTextLength;
    }

    /**
     * Follows only the to-links, so earlier parts of a continued article are left out, and uses
     * unhyphenated text. The length is checked before each line is added, so the result can exceed
     * 700: two 400-character lines give 802 characters, newlines included. The result is cached
     * until fillWith clears it.
     */
    public String getPreviewText() {
        if (mPreviewText == null) {
            List<String> textLines = getTextLines(false, true, false);
            StringBuilder previewStringBuilder = new StringBuilder();
            for (int i = 0; previewStringBuilder.length() < 700 && i < textLines.size(); i++) {
                previewStringBuilder.append(textLines.get(i));
                previewStringBuilder.append("\n");
            }
            mPreviewText = previewStringBuilder.toString();
        }
        return mPreviewText;
    }

    public int getIdx() {
        return mIdx;
    }

    public IssueLayout getLayout() {
        return mIssueLayout;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public Page getPage() {
        return mPage;
    }

    public String getArticleUID() {
        return mArticleUId;
    }

    public String getRegionId() {
        return mRegionId;
    }

    /**
     * Returns this article's own title when it has text, or whenever searchLinked is false, even
     * if that title is null or empty. Otherwise it searches the chain from its earliest
     * predecessor and caches the first non-empty title. When no article has one, it returns null
     * and searches again on the next call.
     */
    public TextBlock getTitle(boolean searchLinked) {
        if ((mTitle != null && !TextUtils.isEmpty(mTitle.getText())) || !searchLinked) {
            return mTitle;
        }
        if (mParentTitle == null) {
            List<Article> articles = buildLinkedArticlesList(true, true);
            for (Article article : articles) {
                if (article.mTitle != null && !TextUtils.isEmpty(article.mTitle.getText())) {
                    mParentTitle = article.mTitle;
                    break;
                }
            }
        }
        return mParentTitle;
    }

    public TextBlock getTitle() {
        return getTitle(true);
    }

    public TextBlock getSubtitle() {
        return mSubtitle;
    }

    public TextBlock getCopyright() {
        return mCopyright;
    }

    public TextBlock getByline() {
        return mByline;
    }

    public TextBlock getSubsection() {
        return mSubsection;
    }

    public TextBlock getAnnotation() {
        return mAnnotation;
    }

    public CrossArticleLink getArticleLinkFrom() {
        return mArticleLinkFrom;
    }

    public CrossArticleLink getArticleLinkTo() {
        return mArticleLinkTo;
    }

    public CrossPageLink getPageLinkTo() {
        return mPageLinkTo;
    }

    public List<String> getTextLines() throws IOException {
        return getTextLines(true, false);
    }

    public double getRate() {
        return mRate;
    }

    /**
     * Follows links in both directions or in neither, depending on linked.
     */
    public List<String> getTextLines(boolean linked, boolean hyphenated) {
        return getTextLines(linked, linked, hyphenated);
    }

    /**
     * Joins the text lines of each chain member in chain order, earliest predecessor first. Each
     * member uses its hyphenated lines when they were asked for and exist, and its plain lines
     * otherwise. Members whose text is not loaded add nothing.
     */
    public List<String> getTextLines(boolean followLinkedFrom, boolean followLinkedTo, boolean hyphenated) {
        List<String> textLines = new ArrayList<>();
        for (Article a : buildLinkedArticlesList(followLinkedFrom, followLinkedTo)) {
            final boolean notEmptyHyphenPhrases = hyphenated && a.mTextLinesHyphenated != null;
            List<String> list = notEmptyHyphenPhrases ? a.mTextLinesHyphenated : a.mTextLines;
            if (list != null) {
                textLines.addAll(list);
            }
        }
        return textLines;
    }


    /**
     * Loads the text at most once, using double-checked locking on this article; articles whose
     * text was set by a JSON loader are left unchanged. mTextLines is assigned in the outer
     * finally, after any hyphenated list, so a thread that sees non-null text through the volatile
     * read also sees the hyphenated list. Lines that are blank after trimming are dropped.
     */
    public void loadText(ZipFile file) {
        if (mTextLines == null) {
            synchronized (this) {
                if (mTextLines == null) {
                    List<String> lines = new ArrayList<>();

                    // An empty or missing file name gives an empty text and no hyphenated list.
                    if (mTextFileName == null || mTextFileName.length() == 0) {
                        mTextLines = lines;
                        return;
                    }

                    try {
                        InputStream fin = file.getInputStream(file.getEntry(mTextFileName));
                        InputStreamReader ir = new InputStreamReader(fin);
                        BufferedReader br = new BufferedReader(ir);

                        try {
                            String s;

                            while ((s = br.readLine()) != null) {
                                if (!TextUtils.isEmpty(s.trim())) {
                                    lines.add(s);
                                }
                            }
                        } finally {
                            FileUtil.closeStream(br);
                            FileUtil.closeStream(ir);
                            FileUtil.closeStream(fin);
                        }

                        // Load hyphenated text
                        DataInputStream hisp = null;
                        ZipEntry hyphenatedPhrasesEntry = file.getEntry(mTextFileName + ".h");
                        // Without a companion ".h" entry, the hyphenated view is the same list
                        // object as the plain text.
                        if (hyphenatedPhrasesEntry == null) {
                            mTextLinesHyphenated = lines;
                        } else {
                            try {
                                // The kept lines are rejoined with "\n", so the offsets index into
                                // this joined string, including the newline after each line.
                                StringBuilder textLinesSB = new StringBuilder();
                                for (String s : lines) {
                                    textLinesSB.append(s).append("\n");
                                }
                                String textLines = textLinesSB.toString();

                                hisp = new DataInputStream(new BufferedInputStream(file
                                        .getInputStream(hyphenatedPhrasesEntry)));
                                // The entry holds little-endian 16-bit offsets where soft hyphens are inserted
                                long pointsCount = hyphenatedPhrasesEntry.getSize() / 2;

                                // ZipEntry.getSize returns -1 when the size is unknown; -1 / 2 is
                                // 0 in integer division, so no offsets are read and all of the
                                // text is appended after the loop.
                                StringBuilder hyphenatedTextLines = new StringBuilder();

                                int startPhraseIndex = 0;
                                int phraseIndex;
                                for (int i = 0; i < pointsCount; i++) {
                                    // readShort reads big-endian, so the bytes are swapped to get
                                    // the stored little-endian value, and the mask makes it
                                    // unsigned (0 to 65535). Example: for "hello\n" with offsets 2
                                    // and 4, the output is "he", soft hyphen, "ll", soft hyphen,
                                    // "o\n". An offset below the previous one or past the end is
                                    // skipped. A repeated offset adds another soft hyphen with no
                                    // text before it.
                                    phraseIndex = Short.reverseBytes(hisp.readShort()) & 0xFFFF;
                                    if (phraseIndex >= startPhraseIndex &&
                                            phraseIndex <= textLines.length()) {
                                        hyphenatedTextLines.append(textLines.substring(startPhraseIndex, phraseIndex));
                                        hyphenatedTextLines.append((char) 0xAD);
                                    } else {
                                        continue;
                                    }
                                    startPhraseIndex = phraseIndex;
                                }
                                if (startPhraseIndex < textLines.length()) {
                                    hyphenatedTextLines.append(textLines.substring(startPhraseIndex));
                                }

                                BufferedReader hbr = null;
                                List<String> hyphenatedLines = new ArrayList<>();
                                try {
                                    // The hyphenated string is split back into lines and blank
                                    // lines are dropped again, so it lines up with the plain list
                                    // line for line.
                                    hbr = new BufferedReader(new StringReader(hyphenatedTextLines.toString()));
                                    String s;
                                    while ((s = hbr.readLine()) != null) {
                                        if (!TextUtils.isEmpty(s.trim())) {
                                            hyphenatedLines.add(s);
                                        }
                                    }
                                    mTextLinesHyphenated = hyphenatedLines;

                                } finally {
                                    FileUtil.closeStream(hbr);
                                }
                            } finally {
                                FileUtil.closeStream(hisp);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        mTextLines = lines;
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list. Otherwise the first rect is used as the starting area
     * and is then widened by the others. For example, if the area is 0 to 10 on both axes and the
     * next rect has x=5, y=5, width=10, height=10, the result spans 0 to 15 on both axes.
     */
    public Rect getRectArea(List<LayoutRect> list) {
        Rect area = null;

        if ((list != null) && (!list.isEmpty())) {
            for (LayoutRect lrect : list) {
                if (area == null) {
                    area = lrect.getRect();
                } else {
                    area.left = Math.min(area.left, lrect.x);
                    area.top = Math.min(area.top, lrect.y);
                    area.bottom = Math.max(area.bottom, lrect.y + lrect.height);
                    area.right = Math.max(area.right, lrect.x + lrect.width);
                }
            }
        }

        return area;
    }

    public List<LayoutRect> getRects() {
        return mRects;
    }

    /**
     * Collects images from every article in the chain, in both directions and in chain order.
     */
    public List<Image> getImages() {
        List<Article> articles = buildLinkedArticlesList(true);

        List<Image> images = new ArrayList<>();

        for (Article article : articles) {
            if ((article.mImages != null) && (article.mImages.size() != 0)) {

                for (Image image : article.mImages) {
                    images.add(image);
                }
            }
        }

        return images;
    }

    public List<Article> buildLinkedArticlesList(boolean followLinked) {
        return buildLinkedArticlesList(followLinked, followLinked);
    }

    /**
     * Walks from-links backwards, putting each predecessor at the front, then walks to-links
     * forwards, adding each successor at the end. For A→B→C, calling this on B gives [A, B, C]. A
     * walk stops at a null link, a null target, or an article already in the list, so a cycle ends
     * after one pass: for A→B→A, calling this on A gives [A, B]. The list always contains this
     * article.
     */
    private List<Article> buildLinkedArticlesList(boolean followLinkedFrom, boolean followLinkedTo) {
        List<Article> chain = new ArrayList<>();
        chain.add(this);

        Article article;
        if (followLinkedFrom) {
            article = this;
            while (true) {
                CrossArticleLink prevLink = article.mArticleLinkFrom;

                if (prevLink != null) {
                    article = prevLink.getArticle();

                    if ((article != null) && (!chain.contains(article))) {
                        chain.add(0, article);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        if (followLinkedTo) {
            article = this;
            while (true) {
                CrossArticleLink nextLink = article.mArticleLinkTo;

                if (nextLink != null) {
                    article = nextLink.getArticle();

                    if ((article != null) && (!chain.contains(article))) {
                        chain.add(article);
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        return chain;
    }

    public int getVoteUser() {
        return mVoteUser;
    }

    public int getVoteLikeCount() {
        return mVoteLikeCount;
    }

    public int getVoteHateCount() {
        return mVoteHateCount;
    }

    /**
     * Replaces all three vote values together, overwriting the ones read by the Gson parse.
     */
    public void updateVoteData(int vote, int like, int hate) {
        mVoteUser = vote;
        mVoteLikeCount = like;
        mVoteHateCount = hate;
    }

    /**
     * Returns the region id of the first article in the chain marked as radio-found; when none is
     * marked, it returns the id of the chain's first article.
     */
    public String getRadioBaseRegionId() {
        List<Article> articlesList = buildLinkedArticlesList(true);

        for (Article article : articlesList) {
            if (article.isRadioFound()) {
                return article.getRegionId();
            }
        }
        return articlesList.get(0).getRegionId();
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    /**
     * Falls back to the region id when the long id is null or empty.
     */
    public String getLongArticleId() {
        return !TextUtils.isEmpty(mLongArticleId) ? mLongArticleId : mRegionId;
    }

    public void setLongArticleId(String longArticleId) {
        mLongArticleId = longArticleId;
    }

    /**
     * regionId must not be null; it is compared with the string form of each image's region GUID
     * across the whole chain, and the first match is returned.
     */
    public Image getImageByRegionId(String regionId) {
        for (Image image : getImages()) {
            if (regionId.equals(image.getRegionGuid().toString())) {
                return image;
            }
        }
        return null;
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }

    public void setBookmarkId(String bookmarkId) {
        mBookmarkId = bookmarkId;
    }

    public boolean isRadioEnabled() {
        return mRadioEnabled;
    }

    public void setRadioEnabled(boolean radioEnabled) {
        this.mRadioEnabled = radioEnabled;
    }

    public boolean isRadioFound() {
        return mRadioFound;
    }

    public void setRadioFound(boolean radioFound) {
        mRadioFound = radioFound;
    }

    @Nullable
    public Image getTopImage() {
        return mTopImage;
    }

    public void setTopImage(Image topImage) {
        mTopImage = topImage;
    }

    public boolean isPreview() {
        return mIsPreview;
    }

    public boolean isPotentiallyAllowedToRead() {
        return mPotentiallyAllowedToRead;
    }

    /**
     * Copies the content fields from the other article into this one, sharing the same list and
     * block objects rather than copying them. Identity fields, links, rects, votes, the index and
     * the bookmark keep their current values. The three caches are cleared so that text length,
     * preview text and parent title are worked out again from the new content.
     */
    public void fillWith(Article article) {
        mFullArticleTextLength = 0;
        mPreviewText = null;
        mParentTitle = null;
        mTitle = article.mTitle;
        mIssueLayout = article.mIssueLayout;
        mPage = article.mPage;
        mSubtitle = article.mSubtitle;
        mCopyright = article.mCopyright;
        mByline = article.mByline;
        mSubsection = article.mSubsection;
        mAnnotation = article.mAnnotation;
        mImages = article.mImages;
        mTextLines = article.mTextLines;
        mTextLinesHyphenated = article.mTextLinesHyphenated;
        mIsPreview = article.mIsPreview;
        mPotentiallyAllowedToRead = article.mPotentiallyAllowedToRead;
        mLanguageIso = article.mLanguageIso;
        mOriginalLanguageIso = article.mOriginalLanguageIso;
    }

    public String getLanguageIso() {
        return mLanguageIso;
    }

    public String getOriginalLanguageIso() {
        return mOriginalLanguageIso;
    }

    /**
     * Returns the first image in the chain that has a rect, a non-zero aspect ratio no larger than
     * 7, and a height, when scaled to the screen width, of at least a quarter of the screen
     * height; otherwise it returns null.
     */
    public Image searchTopImage(Context context) {
        final float MAX_IMG_ASPECT_RATIO = 7.0f;
        final float MIN_SMART_WIDTH_PERCENT = 0.25f;
        Point screenSize = GlobalConfiguration.getRealScreenSize(context);
        for (Image image : getImages()) {
            if (image.getRect() != null) {
                float imageAspectRatio = image.getMaxImageAspectRatio();
                // Height of the image when scaled to the screen width
                int scaledHeight = (int) (image.getRect().height * 1.0f * screenSize.x / image.getRect().width);
                // Example: a 400x300 rect on a 1080x1920 screen scales to a height of 810, which
                // is at least 480 (0.25 × 1920), so the image qualifies if its aspect ratio
                // passes.
                if (imageAspectRatio != 0 &&
                        !(imageAspectRatio > MAX_IMG_ASPECT_RATIO) &&
                        scaledHeight >= screenSize.y * MIN_SMART_WIDTH_PERCENT) {
                    return image;
                }
            }
        }
        return null;
    }
}
