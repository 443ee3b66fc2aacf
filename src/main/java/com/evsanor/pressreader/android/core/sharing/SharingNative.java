/*
 * Shares an article or issue link through a chosen service, and builds an email that includes the
 * article text and its images. The JSON entry point sends users who are not registered to the
 * authorization screen. It reads the article, issue and page from the JSON, then either uses a
 * supplied link or first creates a starred bookmark and uses the link string that comes back.
 * callIntent tries a service-specific screen and falls back to the system share chooser whenever
 * that attempt did not succeed. shareEmail downloads each article image into the cache directory
 * and attaches the ones that now exist.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.net.BookmarksService;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SharingNative {
    public static void share(final Activity activity, final Service service, Sharing.ShareService shareType, String json) {
        // A null service or a user who is not registered gets the authorization screen instead,
        // and nothing is shared.
        if (service != null && service.isRegisteredUser()) {
            // A null type becomes Unspecified, which matches no branch in callIntent, so the
            // system chooser is used.
            if (shareType == null) {
                shareType = Sharing.ShareService.Unspecified;
            }

            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
            Article article = null;
            Issue issue = null;
            // Page defaults to 1 when there is no issue or when the issue has no page key; "page"
            // is tried before "Page".
            int page = 1;

            if (jsonObject.get("article") != null && !jsonObject.get("article").isJsonNull()) {
                JsonObject articleJson = jsonObject.getAsJsonObject("article");
                article = Article.Loader.parse(articleJson);

            }
            if (jsonObject.get("issue") != null && !jsonObject.get("issue").isJsonNull()) {
                JsonObject issueJson = jsonObject.get("issue").getAsJsonObject();
                issue = Issue.create(issueJson);
                if (issueJson.has("page")) {
                    page = issueJson.get("page").getAsInt();
                } else if (issueJson.has("Page")) {
                    page = issueJson.get("Page").getAsInt();
                }
            }

            // A supplied link is shared directly, with no bookmark created.
            if (jsonObject.has("link")) {
                callIntent(activity, service, shareType, article, issue, jsonObject.getAsJsonPrimitive("link").getAsString());
            } else {
                share(activity, service, shareType, article, issue, page);
            }
        } else {
            activity.startActivity(GApp.sInstance.getPageController().getAuthorization());
        }
    }

    public static void share(final Activity activity, final Service service, final Sharing.ShareService shareType, final Article article, final Issue issue, int page) {
        // The link passed to the action is the string the bookmark service emits.
        createBookmarkAndPerformAction(activity, service, article, issue, page, new Func1<String, Void>() {
            @Override
            public Void call(String link) {
                callIntent(activity, service, shareType, article, issue, link);
                return null;
            }
        });
    }

    private static void callIntent(Activity activity, Service service, Sharing.ShareService shareType, Article article, final Issue issue, String link) {
        boolean proceeded = false;
        String title;
        // The title is the article's title text, or "" if it has none; with no article it is the
        // issue title followed by the date as abbreviated month, day and four-digit year, so an
        // issue is required in that case.
        if (article != null) {
            title = article.getTitle() != null ? article.getTitle().getText() : "";
        } else {
            SimpleDateFormat issueFormat = new SimpleDateFormat("MMM d yyyy");
            title = String.format("%s %s", issue.getTitle(), issueFormat.format(issue.getDate()));
        }

        // Each branch sets proceeded only after its screen starts; any Throwable leaves it false,
        // so the chooser at the end runs instead.
        if (shareType.equals(Sharing.ShareService.Facebook)) {
            try {
                // The SDK is initialised before the share dialog is built.
                FacebookSdk.sdkInitialize(GApp.sInstance);
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(link)
                        .setContentUrl(Uri.parse(link))
                        .build();
                ShareDialog dialog = new ShareDialog(activity);
                dialog.show(content);
                proceeded = true;
            } catch (Throwable error) {
                error.printStackTrace();
            }
        } else if (shareType.equals(Sharing.ShareService.Twitter)) {
            try {
                // getPackageInfo throws when the Twitter app is not installed, which skips
                // straight to the generic application/twitter send below.
                activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                tweetIntent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                tweetIntent.setType("text/plain");
                tweetIntent.putExtra(Intent.EXTRA_TEXT, link);
                activity.startActivity(tweetIntent);
                proceeded = true;
            } catch (Throwable error) {
                error.printStackTrace();
            }
            if (!proceeded) {
                try {
                    Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                    twitterIntent.putExtra(Intent.EXTRA_TEXT, link);
                    twitterIntent.setType("application/twitter");
                    activity.startActivity(twitterIntent);
                    proceeded = true;
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }

        } else if (shareType.equals(Sharing.ShareService.Google)) {
            // Unlike the other branches, this one has no try, so a failure here propagates to the
            // caller instead of falling back to the chooser.
            activity.startActivity(new PlusShare.Builder(activity)
                    .setType("text/plain")
                    .setText(link)
                    .setContentUrl(Uri.parse(link))
                    .getIntent());
            proceeded = true;
        } else if (shareType.equals(Sharing.ShareService.Email)) {
            try {
                // ACTION_SENDTO with a bare "mailto:" limits the handlers to email apps; the body
                // is the title, a space, then the link.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                emailIntent.putExtra(Intent.EXTRA_TEXT, title + " " + link);
                activity.startActivity(emailIntent);
                proceeded = true;
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }

        // Reached for Unspecified or any type with no branch, and after any branch that failed.
        if (!proceeded) {
            ShareCompat.IntentBuilder.from(activity)
                    .setText(link)
                    .setSubject(title)
                    .setType("text/plain")
                    .setChooserTitle(activity.getString(R.string.system_sharing))
                    .startChooser();
        }
    }

    /**
     * Needs an "article" object in controllerData; without it, getJSONObject throws, the outer
     * catch logs the error, and no email is started.
     */
    public static void shareEmail(Activity activity, JSONObject controllerData) {
        try {
            final JSONObject article = controllerData.getJSONObject("article");
            String link = controllerData.optString("link");

            Article _article = new Article.Loader(article, Issue.create(article), null).getArticles().get(0);
            JSONArray images = article.optJSONArray("Images");
            ArrayList<Uri> uris = new ArrayList<>();
            if (images != null) {
                // Counts the images named after the article title, so the names stay distinct.
                int idx = 0;
                File directory = DataStorageHelper.getCacheDir(null);
                for (int i = 0; i < images.length(); i++) {
                    try {
                        JSONObject jsonImage = images.getJSONObject(i);
                        String title = jsonImage.optString("Title");
                        if (TextUtils.isEmpty(title)) {
                            JSONObject jsonText = jsonImage.optJSONObject("Text");
                            if (jsonText != null) {
                                title = jsonText.optString("Text");
                            }
                        }

                        if (TextUtils.isEmpty(title) && _article.getTitle() != null && !TextUtils.isEmpty(_article.getTitle().getText())) {
                            // The first untitled image uses the bare title and later ones add the
                            // counter; for title "News", the names are "News.jpg", "News1.jpg",
                            // "News2.jpg".
                            title = _article.getTitle().getText() + (idx == 0 ? "" : (idx));
                            idx++;
                        }

                        if (TextUtils.isEmpty(title)) {
                            // With no image title and no article title, the current time in
                            // milliseconds is used as the name.
                            title = "" + System.currentTimeMillis();
                        }

                        File target = new File(directory, title + ".jpg");
                        // The title comes from the JSON and may contain path separators or "..";
                        // if the resolved file would land outside the cache directory, a timestamp
                        // name is used instead.
                        if (!isInsideDirectory(directory, target)) {
                            target = new File(directory, System.currentTimeMillis() + ".jpg");
                        }
                        // Deleting and then creating the file checks that the name can be created
                        // at all, falling back to a timestamp name otherwise; it is deleted again
                        // so a file left over from an earlier run is not mistaken for this
                        // download.
                        target.delete();
                        if (!target.createNewFile()) {
                            target = new File(directory, System.currentTimeMillis() + ".jpg");
                        }
                        target.delete();
                        HttpRequestHelper.downloadContent(images.optJSONObject(i).optString("Url"), target);
                        if (target.exists()) {
                            uris.add(Uri.fromFile(target));
                        }
                    } catch (Throwable error) {
                        // A failure on one image is logged and skipped; the remaining images are
                        // still processed.
                        error.printStackTrace();
                    }
                }
            }

            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

            String to = controllerData.optString("to");
            if (!TextUtils.isEmpty(to)) {
                to = to.replace("[", " ")
                        .replace("]", " ")
                        .trim();
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            }
            emailIntent.setType("plain/text");
            String comment = controllerData.optString("comment");
            if (!TextUtils.isEmpty(comment)) {
                // A non-empty comment is separated from the article text by a line break.
                comment = comment + " <br></br>";
            }
            if (comment == null) {
                comment = "";
            }
            String subject = controllerData.optString("subject");
            // Newlines in the comment and the article text become <br> tags before Html.fromHtml
            // turns the markup into styled text.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body>" + (comment + ArticleUtils.generatePlainArticleText(_article, link)).replace("\n", "<br></br>") + "</body><html>"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The list may be empty when there are no images or every download failed.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            try {
                activity.startActivity(Intent.createChooser(emailIntent, "Email:"));
            } catch (Throwable error) {
                error.printStackTrace();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check;
     * a null directory means the current working directory.
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
        // The trailing separator stops a sibling such as "/cache2/x" from matching the base
        // "/cache".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Creates a starred bookmark for the article or issue page, shows progress while it is being
     * created, and calls the action with the returned string on the main thread.
     */
    private static void createBookmarkAndPerformAction(final Activity activity, Service service, Article article, final Issue issue, int page, final Func1<String, Void> action) {
        final ProgressDialog progressDialog = GApp.sInstance.getUserNotification().showProgressDialog(
                activity,
                GApp.sInstance.getResources().getString(R.string.creating_bookmark));
        progressDialog.show();
        BookmarksService.addStarredBookmark(service,
                article,
                issue != null ? issue.getId() : null,
                page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        // Completion only releases the subscription; the action runs from onNext.
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        String error = e.getMessage();
                        // An empty message is shown as a network error, and the two bookmark-limit
                        // codes are shown as their own messages; any other message is shown as it
                        // was received.
                        if (TextUtils.isEmpty(error))
                            error = GApp.sInstance.getResources().getString(R.string.error_network_error);
                        else if (error.equals("BookmarkLimitPerIssueExceeded"))
                            error = GApp.sInstance.getResources().getString(R.string.error_bookmark_limit_per_issue_exceeded);
                        else if (error.equals("BookmarkLimitExceeded"))
                            error = GApp.sInstance.getResources().getString(R.string.error_bookmark_limit_exceeded);
                        GApp.sInstance.getUserNotification().createAlertDialog(activity, activity.getString(R.string.error_dialog_title), error).show();
                    }

                    @Override
                    public void onNext(String bmkName) {
                        // Progress is hidden and the subscription released before the action runs,
                        // so any screen the action starts appears without the progress dialog.
                        progressDialog.dismiss();
                        unsubscribe();
                        action.call(bmkName);
                    }
                });
    }

}
