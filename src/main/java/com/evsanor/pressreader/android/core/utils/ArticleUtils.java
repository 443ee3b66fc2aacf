/*
 * Static helpers that turn an Article into shareable forms and fetch articles from a Service. Two
 * methods build clipboard text from the article, or from given text, with the app footer appended,
 * then show a toast. articleToJSON builds a JSON object holding metadata, text blocks from the
 * chain of linked articles, and image entries; generatePlainArticleText builds an HTML excerpt
 * with links to a given url. The request helpers wrap JsonRequestHelper calls, and the GetArticle
 * ones parse results into Article on the computation scheduler. UI and resource access goes
 * through the GApp.sInstance application object.
 */
package com.evsanor.pressreader.android.core.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ArticleUtils {

    /**
     * Fields whose wrapper object is missing are skipped, but the issue and its date are read
     * without checks, so the article must have an issue. The title, when present, is both the
     * first text line and the clip label; otherwise the label is empty.
     */
    public static void copyClipDataArticle(Article article) {
        StringBuilder builder = new StringBuilder();
        String title = "";
        if (article.getTitle() != null && article.getTitle().getText() != null) {
            title = article.getTitle().getText();
            builder.append(title).append("\n");
        }
        if (article.getByline() != null) {
            builder.append(article.getByline().getText()).append("\n");
        }

        if(article.getCopyright() != null) {
            builder.append(article.getCopyright().getText()).append("\n");
        }

        builder.append(article.getIssue().getTitle()).append("\n");

        // No locale is given, so month names follow the device default locale: day, full month
        // name, four-digit year.
        SimpleDateFormat articleDate = new SimpleDateFormat("d MMMM yyyy");
        builder.append(articleDate.format(article.getIssue().getDate())).append("\n").append("\n");

        if (article.getAnnotation() != null) {
            builder.append(article.getAnnotation().getText()).append(". ");
        }
        for (String line : article.getTextLines(true, false)) {
            builder.append(line).append("\n");
        }

        builder.append("\n\n")
                .append(GApp.sInstance.getFooter(
                        GApp.sInstance.getString(R.string.copyright_send_by_article),
                        GApp.sInstance.getString(R.string.copyright_receipt_article))
                );

        // API levels above GINGERBREAD_MR1 use the ClipData clipboard with the title as label;
        // older levels only take plain text through the deprecated text ClipboardManager.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            android.content.ClipboardManager clipManager =
                    (android.content.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(title, builder.toString());
            clipManager.setPrimaryClip(clip);
        } else {
            @SuppressWarnings("deprecation")
            android.text.ClipboardManager clipManager =
                    (android.text.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
            clipManager.setText(builder.toString());
        }
        Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }


    /**
     * Blocks hold the text of every linked article, while StartBlockIdx and CurrentTextLength
     * locate this article within them. A JSONException stops filling, and the partly built object
     * is still returned.
     */
    @SuppressLint("StringFormatInvalid")
    public static JSONObject articleToJSON(Article article, String imageBaseUrl) {
        JSONObject jb = new JSONObject();

        try {
            jb.put("Uid", article.getArticleUID());
            jb.put("Id", article.getLongArticleId());
            jb.put("ArticleId", article.getBaseLongArticleId());

            // article general properties
            if (article.getByline() != null) jb.put("Byline", article.getByline().getText());
            if (article.getSubtitle() != null) jb.put("Subtitle", article.getSubtitle().getText());
            if (article.getCopyright() != null) jb.put("Copyright", article.getCopyright().getText());
            if (article.getAnnotation() != null) jb.put("Annotation", article.getAnnotation().getText());
            jb.put("Rate", article.getRate());
            jb.put("PostsCount", article.getCommentsCount());
            jb.put("LikeItVotes", article.getVoteLikeCount());
            jb.put("HateItVotes", article.getVoteHateCount());
            jb.put("CurrentUserVote", article.getVoteUser());
            jb.put("BookmarkId", article.getBookmarkId());
            jb.put("Page", article.getPage().getNumber());
            jb.put("PageName", article.getPage().getName());
            jb.put("Section", article.getPage().getSection());

            // article parameters
            jb.put("Language", article.getIssue().getLanguageCode());
            jb.put("OriginalLanguage", article.getIssue().getLanguageCode());
            jb.put("isDetailed", 1);

            JSONObject issueJson = new JSONObject();
            issueJson.put("Id", article.getIssue().getId());
            issueJson.put("isRadioAvailable", article.getIssue().getMyLibraryItem().isRadioSupported() ? 1:0);
            issueJson.put("mid", article.getIssue().getMyLibraryItem().getMessageId());
            issueJson.put("Title", article.getIssue().getTitle());

            jb.put("Issue", issueJson);

            // A missing title or null title text is written as "", so "Title" is always present.
            String title = article.getTitle() != null ? article.getTitle().getText() : null;
            if (title != null) {
                jb.put("Title", title);
            } else {
                jb.put("Title", "");
            }

            JSONArray blocks = new JSONArray();
            int i = 0;
            int startBlockIndex = 0;
            int currentTextLength = 0;

            // Example: if the linked list is A with 3 lines, then this article with 2 lines,
            // blocks 0-2 come from A, StartBlockIdx becomes 3 and CurrentTextLength sums only this
            // article's two lines.
            for (Article linkArticle : article.buildLinkedArticlesList(true)) {
                // remember the block index where the current article starts
                if (linkArticle.getLongArticleId().equals(article.getLongArticleId()) && startBlockIndex == 0) {
                    startBlockIndex = i;
                }

                List<String> textLines = linkArticle.getTextLines(false, true);
                for (String line : textLines) {
                    blocks.put(line);
                    if (linkArticle.getLongArticleId().equals(article.getLongArticleId())) {
                        currentTextLength += line.length();
                    }
                    i++;
                }
            }

            if (GApp.sInstance.getAppConfiguration().isSmartEdition()) {
                blocks.put(String.format(
                        GApp.sInstance.getResources().getString(R.string.rss_copyright),
                        Calendar.getInstance().get(Calendar.YEAR)));
            }
            jb.put("Blocks", blocks);
            // Lengths under 10 characters are reported as 0, e.g. 7 gives 0 while 42 stays 42.
            jb.put("CurrentTextLength", currentTextLength < 10 ? 0 : currentTextLength);
            jb.put("StartBlockIdx", startBlockIndex);

            // Each link in this chain may be null, so the continuation page is written only when
            // the source article and its page both exist.
            if (article.getArticleLinkFrom() != null) {
                if (article.getArticleLinkFrom().getArticle() != null) {
                    if (article.getArticleLinkFrom().getArticle().getPage() != null) {
                        Page page = article.getArticleLinkFrom().getArticle().getPage();
                        jb.put("ContinuedFromPage", page.getNumber());
                        jb.put("ContinuedFromPageName", page.getName());
                    }
                }
            }

            // Without a base url, the primary service's thumbnail url is fetched only to check
            // that one exists; images then use their own source url.
            String thumbnailUrl = null;
            if (TextUtils.isEmpty(imageBaseUrl)) {
                thumbnailUrl = PRRequests.getThumbnailUrl(ServiceManager.getPrimaryService());
            }

            JSONArray images = new JSONArray();
            List<Image> articleImages = article.getImages();

            // The block counter i is reused here as the image index.
            for (i = 0; i < articleImages.size(); i++) {
                Image image = articleImages.get(i);
                // Images without a rectangle have no size to report and are dropped.
                if (image.getRect() == null) {
                    continue;
                }

                JSONObject jo = new JSONObject();
                if (!TextUtils.isEmpty(imageBaseUrl)) {
                    jo.put("Url", imageBaseUrl + "?" + ArticleImageUtils.formatUrl(image));
                } else {
                    // In offline mode or with no network, images that would need a download are
                    // skipped, so the Images array can end up empty.
                    if (!NetworkConnectionManager.isNetworkAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode()) {
                        continue;
                    }
                    if (TextUtils.isEmpty(thumbnailUrl)) {
                        continue;
                    }
                    jo.put("Url", image.getSrcUrl());
                }

                // Id follows the position in the original list, so skipped images leave gaps, e.g.
                // if image 0 has no rectangle the first entry gets Id 2.
                jo.put("Id", i + 1); // index-based id
                jo.put("Width", image.getRect().width);
                jo.put("Height", image.getRect().height);
                jo.put("Text", (image.getCaption() != null) ? image.getCaption().getText() : "");
                jo.put("Byline", (image.getByline() != null) ? image.getByline().getText() : "");

                images.put(jo);
            }

            jb.put("Images", images);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jb;
    }

    /**
     * Unlike copyClipDataArticle, this has no API level branch: it uses the ClipData clipboard and
     * labels the clip with the copied_to_clipboard string.
     */
    public static void copyClipData(String text) {
        String fullText = text +"\n\n"
                + GApp.sInstance.getFooter(
                GApp.sInstance.getString(R.string.copyright_send_by_article),
                GApp.sInstance.getString(R.string.copyright_receipt_article));
        android.content.ClipboardManager clipManager =
                (android.content.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(
                GApp.sInstance.getString(R.string.copied_to_clipboard), fullText);
        clipManager.setPrimaryClip(clip);

        Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the methods below, this calls sendRequest rather than sendRequestAsync and hands the
     * raw JSON element to the caller.
     */
    public static JsonElement requestArticleInfo(Service service, String articleInfo) {
        return new JsonRequestHelper(service, "articles/GetArticleInfo")
                .appendQueryParameter("articleid", articleInfo).sendRequest();
    }

    /**
     * observeOn moves Article.Loader.parse onto the computation scheduler; the response must be a
     * JSON object, or Gson's getAsJsonObject throws.
     */
    public static Observable<Article> getArticle(Service service, String articleKey) {
        return new JsonRequestHelper(service, "articles/GetArticle")
                .appendQueryParameter("key", articleKey)
                .appendQueryParameter("useContentProxy", "true")
                .sendRequestAsync()
                .observeOn(Schedulers.computation()).map(new Func1<JsonElement, Article>() {
                    @Override
                    public Article call(JsonElement jsonElement) {
                        return Article.Loader.parse(jsonElement.getAsJsonObject());

                    }
                });
    }
    /**
     * Same request as getArticle, plus the lng parameter that selects the translation language.
     */
    public static Observable<Article> getTranslatedArticle(Service service, String articleKey, String language) {
        return new JsonRequestHelper(service, "articles/GetArticle")
                .appendQueryParameter("key", articleKey)
                .appendQueryParameter("lng", language)
                .appendQueryParameter("useContentProxy", "true")
                .sendRequestAsync()
                .observeOn(Schedulers.computation()).map(new Func1<JsonElement, Article>() {
                    @Override
                    public Article call(JsonElement jsonElement) {
                        return Article.Loader.parse(jsonElement.getAsJsonObject());

                    }
                });
    }

    /**
     * Returns the raw GetItems response unparsed; keys goes as a single string and the pages
     * filter is sent empty.
     */
    public static Observable<JsonElement> getTranslatedArticles(Service service, String keys, String language) {
        return new JsonRequestHelper(service, "articles/GetItems")
                .appendQueryParameter("articles", keys)
                .appendQueryParameter("pages", "")
                .appendQueryParameter("comment", "LatestByAll")
                .appendQueryParameter("viewType", "text")
                .appendQueryParameter("language", language)
                .sendRequestAsync();
    }

    /**
     * True only when both positions equal their counts, e.g. with 3 sections and 5 articles in
     * section 3, section 3 and article 5 give true.
     */
    public static boolean isLastArticle(RadioItem item) {
        return item.mCurrentSection == item.getSectionsCount()
                && item.mCurrentArticle == item.getArticlesCount(item.mCurrentSection);
    }

    public static String generatePlainArticleText(Article article, String url) {
        StringBuilder builder;

        String text;
        builder = new StringBuilder();
        if (article.getAnnotation() != null && !TextUtils.isEmpty(article.getAnnotation().getText())) {
            builder.append(article.getAnnotation().getText()).append(". ");
        }

        try {
            List<String> textLines = article.getTextLines();
            if (textLines != null) {
                for (String t : textLines) {
                    builder.append(t);
                    // The length check runs after each append, so the excerpt can overshoot by a
                    // whole line, e.g. 200 characters plus a 100-character line gives 300 and then
                    // stops; lines are joined with no separator.
                    if (builder.length() > 255) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        StringBuilder builder2 = new StringBuilder();
        if (article.getTitle() != null && !TextUtils.isEmpty(article.getTitle().getText())) {
            builder2.append("<b>").append(article.getTitle().getText()).append("</b><br>");
        }

        builder2.append(article.getIssue().getTitle())
                .append(" | ")
                .append(new SimpleDateFormat("MMM d yyyy", Locale.US).format(article.getIssue().getDate()))
                .append("<br><br>");

        if (article.getByline() != null && !TextUtils.isEmpty(article.getByline().getText())) {
            builder2.append(article.getByline().getText()).append("<br>");
        }
        builder2.append("<br>");

        builder2.append(builder).append("...").append(
                String.format(" <a href=\"%s\">%s</a>", url, GApp.sInstance.getResources().getString(R.string.more)))
                .append("<br><br>")
                .append(String.format("<a href=\"%s\">%s</a>", url, url))
                .append("<br><br>")
                .append("&#8212&#8212&#8212")
                .append("<br><br>")
                .append(GApp.sInstance.getResources().getString(R.string.copyright));

        text = builder2.toString();
        return text;
    }
    /**
     * Uses the service named by the article's library item, and falls back to the primary service
     * when the article, issue, library item or named service is missing. Returns true only for a
     * registered user of the chosen service, and false if no service resolves.
     */
    public static boolean isSmartActionEnabled(Article article) {
        Service primaryService = ServiceManager.getPrimaryService();
        Service service;

        if (article == null || article.getIssue() == null || article.getIssue().getMyLibraryItem() == null) {
            service = primaryService;
        } else {
            service = ServiceManager.getByName(article.getIssue().getMyLibraryItem().getServiceName());
            if (service == null)
                service = primaryService;
        }
        return service != null && service.isRegisteredUser();

    }
}
