/*
 * Builds the in-memory layout of one library issue: its pages, articles, expunges, media content
 * and an optional translation. load is the entry point. It parses layout.xml from the item's zip
 * with android.sax listeners, then loads article text so that articles with too little text or no
 * title can be dropped. If the file yields no pages it falls back to database pages, then renames
 * sections and attaches expunges from the database. The flat article list and its parallel
 * long-key list are built lazily from the pages and cached. Translated articles and pages are kept
 * beside the originals and overlay them through getDisplayArticles and getArticleTranslated.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.xml.sax.Attributes;

public class IssueLayout {

    private static final String LAYOUT_XML_FILE_NAME = "layout.xml";

    /**
     * Supplies the layout zip path, the data directory and the right-to-left flag. The root
     * listener in loadFromFile also sets its Issue.
     */
    private MyLibraryItem mMyLibraryItem;
    private boolean mIsRightToLeft;
    protected List<Page> mPages;
    private List<Page> mTranslatedPages;
    /**
     * Filled only through addArticle and keyed by the string form of the article UID. Its size is
     * also the initial capacity of the flat article lists.
     */
    private final HashMap<String, Article> mArticlesUUIDMap = new HashMap<>();
    /**
     * Built together with mArticleLongKeys by getFlatArticles and never rebuilt, so both keep the
     * pages' order and content as they were at first use.
     */
    private List<Article> mArticles;
    private List<String> mArticleLongKeys;
    private List<Article> mTranslatedArticles;
    /**
     * Keyed by the raw getArticleUID value, unlike mArticlesUUIDMap, which uses its string form.
     */
    private HashMap<String, Article> mTranslatedArticlesUUIDMap;
    private TranslationLanguages.Translation mLanguage;

    /**
     * Batch size used by getLongKeysPortion.
     */
    public static final int ARTICLE_KEYS_PORTION = 40;

    private IssueLayout() {
    }

    protected IssueLayout(MyLibraryItem myLibraryItem) {
        mMyLibraryItem = myLibraryItem;
    }

    public List<Page> getPages() {
        return getPages(false);
    }

    /**
     * Null or empty lists are returned as they are. The reversed list is a new copy, but the
     * unreversed result is the live list, so changing it changes the layout.
     */
    public List<Page> getPages(boolean reverseListIfRightToLeft) {
        if (mPages == null || mPages.isEmpty()) {
            return mPages;
        }

        if (reverseListIfRightToLeft && isRightToLeft()) {
            List<Page> reversed = new ArrayList<>();
            for (int i = mPages.size() - 1; i >= 0; i--) {
                Page page = mPages.get(i);
                reversed.add(page);
            }

            return reversed;
        }

        return mPages;
    }

    public boolean isRightToLeft() {
        return mIsRightToLeft;
    }

    public void setRightToLeft(boolean isRightToLeft) {
        mIsRightToLeft = isRightToLeft;
    }

    public Page getPage(int number) {
        // Page numbers are 1-based; 0, negatives and numbers past the last page give null. Pages
        // must already be loaded, because a null mPages throws.
        if (number <= mPages.size() && number > 0) {
            return mPages.get(number - 1);
        }

        return null;
    }

    public File getLayoutFile() {
        return mMyLibraryItem.getLayoutFile();
    }

    public MyLibraryItem getMyLibraryItem() {
        return mMyLibraryItem;
    }

    public void addArticle(Article article) {
        mArticlesUUIDMap.put(String.valueOf(article.getArticleUID()), article);
    }

    public Article getArticle(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return mArticlesUUIDMap.get(String.valueOf(uuid));
    }

    public Article getArticle(String id) {

        if (TextUtils.isEmpty(id)) {
            return null;
        }

        // Returns the first match in flat order, which is reversed for right-to-left issues.
        for (Article article : getFlatArticles()) {
            if (article.getLongArticleId().equals(id) || article.getRegionId().equals(id) || id.equals(article.getArticleUID())) {
                return article;
            }
        }
        return null;
    }

    public List<Article> getAllArticlesById(String id) {
        List<Article> res = new LinkedList<>();
        if (!TextUtils.isEmpty(id)) {
            for (Article article : getFlatArticles()) {
                // Puts id on the left of each comparison, so articles with null ids are skipped
                // instead of throwing. An empty id gives an empty list.
                if (id.equals(article.getLongArticleId()) || id.equals(article.getRegionId()) || id.equals(article.getArticleUID())) {
                    res.add(article);
                }
            }
        }
        return res;
    }

    public static IssueLayout load(MyLibraryItem myLibraryItem) {

        IssueLayout layout = new IssueLayout(myLibraryItem);
        layout.setRightToLeft(myLibraryItem.isRightToLeft());

        // If parsing fails, mPages stays null and the database path below is tried instead.
        if (myLibraryItem.hasLayout() && myLibraryItem.checkLayoutFileConsistency()) {
            layout.loadFromFile();
            // The text filter runs before the title filter. Each one replaces a page's article
            // list only when it dropped something.
            layout.removeItemsWithEmptyTextLines();
            layout.removeItemsWithoutTitles();
        }

        if (layout.mPages == null) {
            layout.loadPagesFromDb();
            if (layout.mPages == null) {
                return null;
            }
        }

        layout.fixSectionNames();

        // Each expunge's page number is 1-based and indexes mPages directly, so a number outside 1
        // to the page count throws.
        List<Expunge> expunges = Expunge.loadFromDb(layout);

        if (expunges != null && !expunges.isEmpty()) {
            for (Expunge expunge : expunges) {
                int page_num = expunge.getPageNumber();

                Page page = layout.mPages.get(page_num - 1);
                if (page.mExpunges == null) {
                    page.mExpunges = new ArrayList<>();
                }

                page.mExpunges.add(expunge);
            }
        }

        return layout.mPages != null ? layout : null;
    }

    private void fixSectionNames() {
        // When getSections merges several pages into one entry, every page's section is set to its
        // own name, so each page gets its own section entry.
        if (getSections().size() == 1 && getPages().size() > 1) {
            for (Page page : mPages) {
                page.setSection(page.getName());
            }
        }
    }

    public static Page.LoaderFromLicenseXml getPagesLoaderFromLicenseXml(MyLibraryItem myLibraryItem, String rurl, Element element) {
        // The new layout can be reached only through the returned loader.
        IssueLayout layout = new IssueLayout(myLibraryItem);
        Page.LoaderFromLicenseXml loader = new Page.LoaderFromLicenseXml(layout, rurl, element);
        return loader;
    }

    public void loadPagesFromDb() {
        Page.LoaderFromDatabase loader = new Page.LoaderFromDatabase(this);

        mPages = loader.getPages();
    }

    private void loadFromFile() {
        ZipFile zipfile = null;
        InputStream is = null;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        RootElement xml = new RootElement("issue");

        File mediaContentFile = new File(mMyLibraryItem.getDataDir(true), "media_content");
        boolean isMediaContentCached = mediaContentFile.exists();
        // The loader is told whether media content is already cached in the media_content file
        // under the item's data directory.
        final Page.Loader loader = new Page.Loader(this, xml.getChild("page"), isMediaContentCached);

        xml.setStartElementListener(new StartElementListener() {

            public void start(Attributes attributes) {
                String id = attributes.getValue("ID");
                String title = attributes.getValue("title");
                String lang = attributes.getValue("language");
                // A missing or non-numeric version throws NumberFormatException, which the catch
                // below prints. mPages then stays null and load falls back to the database.
                int version = Integer.parseInt(attributes.getValue("version"));
                mMyLibraryItem.setIssue(new Issue(id, title, lang, version));
            }
        });

        xml.setEndElementListener(new EndElementListener() {
            public void end() {
                // Pages are taken at the end of the root element, and the loader is then reset.
                mPages = loader.getPages();
                loader.reset();

                // On first load, the parsed media content is saved as a JSON array of JSON
                // strings. Later loads read that file instead, attach each item to its 1-based
                // page, and wrap video items in VideoContent.
                if (!isMediaContentCached) {
                    if (loader.getMediaContent() != null && loader.getMediaContent().size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (MediaContent mediaContent : loader.getMediaContent()) {
                            jsonArray.put(mediaContent.getJsonString());
                        }
                        FileUtil.writeToFile(jsonArray.toString(), mediaContentFile);
                    }
                } else {
                    try {
                        JsonParser parser = new JsonParser();
                        InputStream fis = new FileInputStream(mediaContentFile);
                        JsonArray mArray = parser.parse(FileUtil.readStream(fis).toString()).getAsJsonArray();
                        for (JsonElement j : mArray) {
                            // Each array element is itself a JSON string, so it is parsed a second
                            // time into an object.
                            MediaContent mediaContent = new MediaContent(parser.parse(j.getAsString()).getAsJsonObject());
                            Page page = mPages.get(mediaContent.getPageNumber() - 1);
                            if (page.getMediaContent() == null) {
                                page.setMediaContent(new ArrayList<MediaContent>());
                            }
                            if (mediaContent.isVideoContent()) {
                                VideoContent videoContent = new VideoContent(mediaContent);
                                page.getMediaContent().add(videoContent);
                            } else {
                                page.getMediaContent().add(mediaContent);
                            }
                        }
                    } catch (Exception e) {
                        // An error stops reading the remaining items, but items already added to
                        // pages stay there.
                        e.printStackTrace();
                    }

                }
            }
        });

        try {
            zipfile = new ZipFile(mMyLibraryItem.getLayoutFile());
            ZipEntry ze = zipfile.getEntry(LAYOUT_XML_FILE_NAME);
            // Without a layout.xml entry nothing is parsed, and mPages stays null.
            if (ze != null) {
                is = zipfile.getInputStream(ze);
                Xml.parse(is, Xml.Encoding.UTF_8, xml.getContentHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }

            try {
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    public List<Page> getSections() {
        // Makes one entry per run of consecutive pages with the same section, plus one for every
        // page without a section. For right-to-left issues each entry is prepended, which reverses
        // the result. For sections A, A, B, empty, B the result is pages 1, 3 and 4: the empty
        // page leaves lastSection at B, so page 5 is skipped.
        List<Page> sections = new LinkedList<>();
        String lastSection = "";
        for (Page page : getPages(false)) {
            String section = page.getSection();
            if (section == null || section.length() == 0) {
                if (isRightToLeft())
                    sections.add(0, page);
                else
                    sections.add(page);
                continue;
            }

            if (lastSection.equals(page.getSection())) {
                continue;
            }

            lastSection = page.getSection();
            if (isRightToLeft())
                sections.add(0, page);
            else
                sections.add(page);
        }
        return sections;
    }

    public boolean containsArticles() {
        return !mArticlesUUIDMap.isEmpty();
    }

    public int getArticleCount() {
        return mArticlesUUIDMap.size();
    }

    public List<Article> getFlatArticles() {
        if (mArticles == null) {
            // Articles are collected page by page, in each page's order. For right-to-left issues
            // each article is prepended, so the last article of the last page comes first. Long
            // keys are added at the same index, which keeps both lists parallel.
            mArticles = new ArrayList<>(getArticleCount());
            mArticleLongKeys = new ArrayList<>(getArticleCount());
            if (getPages() != null) {
                for (Page page : getPages()) {
                    if (page.getArticles() != null) {
                        for (Article article : page.getArticles()) {
                            if (mIsRightToLeft) {
                                mArticles.add(0, article);
                                mArticleLongKeys.add(0, article.getLongArticleId());
                            } else {
                                mArticles.add(article);
                                mArticleLongKeys.add(article.getLongArticleId());
                            }
                        }
                    }
                }
            }
        }
        return mArticles;
    }

    public List<Article> getDisplayArticles() {
        // Once a translation is set, it replaces the flat list until deleteTranslation is called.
        return mTranslatedArticles != null ? mTranslatedArticles : getFlatArticles();
    }

    public Article getArticleTranslated(Article article) {
        if (mTranslatedArticles == null || article == null) {
            return article;
        }
        // Falls back to the original article when the translation has no article with the same
        // UID.
        return mTranslatedArticlesUUIDMap.containsKey(article.getArticleUID()) ? mTranslatedArticlesUUIDMap.get(article.getArticleUID()) : article;
    }

    public List<String> getArticleLongKeys() {
        if (mArticleLongKeys == null) {
            getFlatArticles();
        }

        return mArticleLongKeys;
    }

    public List<String> getLongKeysPortion(int from) {
        if (mArticleLongKeys == null) {
            getFlatArticles();
        }
        // The end is clipped to the list size: with 95 keys, from 80 gives keys 80 to 94. A from
        // value past the size throws. The result is a view backed by the cached list.
        int to = from + ARTICLE_KEYS_PORTION;

        if (to > mArticleLongKeys.size()) {
            to = mArticleLongKeys.size();
        }
        return mArticleLongKeys.subList(from, to);
    }

    public String joinKeys(List<String> list) {

        // For example, ["a", "b"] gives "a,b", and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s);
            sb.append(",");
        }
        // drop the trailing separator, if any
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public void setTranslatedArticles(List<Article> articles, TranslationLanguages.Translation language) {
        mTranslatedArticles = articles;
        mTranslatedArticlesUUIDMap = new HashMap<>();
        mTranslatedPages = new ArrayList<>();
        mLanguage = language;

        Page prevPage = null;
        for (Article article : articles) {
            mTranslatedArticlesUUIDMap.put(article.getArticleUID(), article);

            Page page = article.getPage();
            // A page is appended whenever it differs from the previous article's page, so a page
            // that comes back after another page is listed twice.
            if (prevPage == null || prevPage.getNumber() != page.getNumber()) {
                mTranslatedPages.add(page);
            }

            prevPage = page;
        }
    }

    public void deleteTranslation() {
        // mLanguage is left as it was.
        mTranslatedArticles = null;
        mTranslatedArticlesUUIDMap = null;
        mTranslatedPages = null;
    }

    private void removeItemsWithoutTitles() {
        if (getPages() == null) {
            return;
        }
        for (Page page : getPages()) {

            List<Article> articles = page.getArticles();
            List<Article> newArticleList = new ArrayList<>();

            if (articles == null || articles.isEmpty()) {
                continue;
            }

            for (Article article : articles) {
                // Only a null title drops an article; an empty title keeps it.
                if (article.getTitle() != null) {
                    newArticleList.add(article);
                }
            }
            if (newArticleList.size() != articles.size()) {
                page.setArticles(newArticleList);
            }
        }
    }

    private void removeItemsWithEmptyTextLines() {
        if (getPages() == null) {
            return;
        }

        ZipFile zipfile = null;

        try {
            // One zip is opened for all articles. The first failure stops loading the rest, but
            // the filter below still runs on whatever text was loaded.
            zipfile = new ZipFile(getLayoutFile());
            for (Page page : getPages()) {
                List<Article> articles = page.getArticles();
                if (articles == null || articles.isEmpty()) {
                    continue;
                }
                for (Article article : articles) {
                    article.loadText(zipfile);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeStream(zipfile);
        }

        for (Page page : getPages()) {

            List<Article> articles = page.getArticles();
            List<Article> newArticleList = new ArrayList<>();

            if (articles == null || articles.isEmpty()) {
                continue;
            }

            for (Article article : articles) {
                // Keeps an article as soon as the summed length of its non-empty lines exceeds the
                // configured minimum article width. Articles with no lines, or whose total never
                // exceeds it, are dropped. With a minimum of 50 and lines of 30 and 25, the total
                // reaches 55 after the second line, so the article is kept.
                int textLength = 0;
                for (String line : article.getTextLines(true, true, false)) {
                    if (!TextUtils.isEmpty(line)) {
                        textLength += line.length();
                    }
                    if (textLength > GApp.sInstance.getAppConfiguration().getMinArticleWidth()) {
                        newArticleList.add(article);
                        break;
                    }
                }
            }
            if (newArticleList.size() != articles.size()) {
                page.setArticles(newArticleList);
            }
        }
    }

    public boolean containsSmartInfo() {

        // Pages must already be loaded, because a null mPages throws.
        for (Page page : mPages) {
            if (page.containsSmartInfo()) {
                return true;
            }
        }
        return false;
    }

    public List<File> getIndexFileList() {
        List<File> indexFiles = new ArrayList<>();
        // Makes one entry per page, in page order.
        for (Page page : getPages()) {
            indexFiles.add(page.getIndexFile());
        }
        return indexFiles;
    }
}
