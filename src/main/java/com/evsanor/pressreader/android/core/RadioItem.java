/*
 * Builds the audio view of one issue: an ordered list of sections, each holding articles, plus a
 * map of pages by page number. Load fills it in one of two ways. The network overload registers
 * SAX listeners on a request and lets them fill the result while the response is read. The library
 * overload groups the stored layout's articles by their page's section name. Both overloads then
 * restore the saved reading position and the opened-article list from RadioItemDbAdapter, and
 * saveCurrentState writes that state back.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.trx.RadioItemDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class RadioItem {

	/**
	 * Kept in parse order; sections that end up with no articles are removed, so every section
	 * stored has at least one article.
	 */
	private final List<Section> mSections = new ArrayList<Section>();
	/**
	 * Keyed by page number; getPage returns null for a number that has no entry.
	 */
	private final SparseArray<RadioPage> mPages = new SparseArray<RadioPage>();
	private String mIssueId;
	/**
	 * A format string whose two placeholders take the height first and the page number second; in
	 * the library overload it is set to an empty string.
	 */
	private String mBasePageImageUrl;
	public String mNotificationTitle;
	private int mFreePlayDuration;
	private int mFreeArticles;
	private boolean mVoteDisabled;

	/**
	 * Restored from the database by Load and read back by RadioItemDbAdapter when saving.
	 */
	public int mCurrentArticle = 0;
	public int mCurrentSection = 0;
	/**
	 * Holds the trimmed ids parsed from the stored opened_articles text.
	 */
	public final List<String> mLicenseOpenedArticles = new ArrayList<String>();

	/**
	 * Private, so instances come only from the two Load overloads.
	 */
	private RadioItem() {

	}

	/**
	 * The library overload sets mFreeArticles to 0, so items built that way are never limited.
	 */
	public boolean isLimited() {
		return mFreeArticles > 0;
	}

	public int getFreePlayDuration() {
		return mFreePlayDuration;
	}

	public int getFreeArticlesCount() {
		return mFreeArticles;
	}

	public boolean isVoteDisabled() {
		return mVoteDisabled;
	}

	public Section getSection(int position) {
		return mSections.get(position);
	}

	/**
	 * Out-of-range indices print a stack trace and yield null instead of throwing.
	 */
	public RadioArticle getArticle(int section, int position) {
		try {
			return mSections.get(section).mArticles.get(position);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return null;
	}

	public RadioPage getPage(Integer pageNumber) {
		return mPages.get(pageNumber);
	}

	/**
	 * Returns the last valid index, not the count: with 3 sections this returns 2.
	 */
	public int getSectionsCount() {
		return mSections.size() - 1;
	}

	/**
	 * Also returns the last valid index; 4 articles in the section gives 3.
	 */
	public int getArticlesCount(int section) {
		return mSections.get(section).mArticles.size() - 1;
	}

	/**
	 * With a base of "u" plus the appended suffix, calling (800, 3) yields "u&height=800&page=3".
	 * Locale.US keeps the digits ASCII; an empty base yields an empty string.
	 */
	public String getPageImageUrl(int height, int pageNumber) {
		return String.format(Locale.US, mBasePageImageUrl, height, pageNumber);
	}

	public String getIssueId() {
		return mIssueId;
	}

	public String getNotificationTitle() {
		return mNotificationTitle;
	}

	public void initNotificationTitle(String title, Date date) {
		// MMM under Locale.US gives an English month abbreviation, independent of the device
		// locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy",
				Locale.US);
		mNotificationTitle = String.format("%1$s (%2$s)", title,
				dateFormat.format(date));
	}

	/**
	 * The issue id is cid followed by the date as yyyyMMdd, while the request body sends the date
	 * as yyyy-MM-dd. Returns null if sendRequest throws or no non-empty section is parsed.
	 */
	public static RadioItem Load(String cid, Date date, Service service) {
		final RadioItem result = new RadioItem();
		result.mIssueId = cid
				+ new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);

		HttpRequestHelper httpRequest = new HttpRequestHelper(
				"get-newspaper-radio");
		httpRequest.setRequestBody(String.format(
				"<cid>%s</cid><issueDate>%s</issueDate>", cid,
				new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)));

		httpRequest.getResponseElement().getChild("issue")
				.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// Integer.parseInt throws NumberFormatException when an attribute is
						// missing or not numeric.
						result.mFreePlayDuration = Integer.parseInt(attributes
								.getValue("free-play-duration"));
						result.mFreeArticles = Integer.parseInt(attributes
								.getValue("free-articles"));
						result.mVoteDisabled = "1".equals(attributes
								.getValue("vote-disabled"));
					}
				});
		httpRequest.getResponseElement().getChild("page-image-url")
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						// Turns the server URL into a format string for getPageImageUrl.
						result.mBasePageImageUrl = body + "&height=%s&page=%s";
					}
				});
		httpRequest.getResponseElement().getChild("pages").getChild("page")
				.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// A later page with the same number replaces the earlier entry.
						result.mPages.put(Integer.parseInt(attributes
								.getValue("page-number")),
								new RadioPage(attributes));
					}
				});
		// A mutable holder is needed because the anonymous listeners cannot reassign a captured
		// local; it always points at the section currently receiving articles.
		final NDWrapper<Section> lastSection = new NDWrapper<Section>();
		Element sectionElement = httpRequest.getResponseElement()
				.getChild("sections").getChild("section");
		sectionElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// check if last section is empty, if yes, delete it.
				if (lastSection.value != null
						&& lastSection.value.mArticles.size() == 0) {
					// The previous section is always the last element of the list, so removing the
					// last index removes it.
					result.mSections.remove(result.mSections.size() - 1);
				}

				lastSection.value = new Section(attributes);
				result.mSections.add(lastSection.value);
			}
		});

		sectionElement.getChild("articles").getChild("article")
				.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// Articles attach to the most recently started section; the element path
						// nests article under section, so a section has always started first.
						lastSection.value.mArticles.add(new RadioArticle(
								attributes));
					}
				});

		try {
			httpRequest.sendRequest(service);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// check if last section is empty, if yes, delete it.
		if (lastSection.value != null && lastSection.value.mArticles.size() == 0) {
			result.mSections.remove(result.mSections.size() - 1);
		}

		if (result.mSections.size() == 0) {
			return null;
		}

		// Read current section position and article position of selected issue
		// from database and init in current parameters from result object
		Cursor cursor = RadioItemDbAdapter.getData(service.getId(), result);
		if (cursor != null) {
			try {
				int currentArticle = cursor
						.getColumnIndex("current_article");
				int currentSection = cursor
						.getColumnIndex("current_section");
				int openedArticles = cursor
						.getColumnIndex("opened_articles");

				while (cursor.moveToNext()) {
					// If value exist

					result.mCurrentArticle = cursor.getInt(currentArticle);
					result.mCurrentSection = cursor.getInt(currentSection);
					String openedArticlesString = cursor
							.getString(openedArticles);
					// Strips the first and last characters and splits on commas: "[a, b]" gives
					// "a" and "b". The length check skips two-character values such as "[]".
					if (!TextUtils.isEmpty(openedArticlesString)
							&& openedArticlesString.length() > 2) {
						openedArticlesString = openedArticlesString.substring(
								1, openedArticlesString.length() - 1);
						String[] array = openedArticlesString.split(",");
						for (String article : array) {
							result.mLicenseOpenedArticles.add(article.trim());
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Leaves the image URL base empty, the free limits at 0 and the free play duration at 0.
	 */
	public static RadioItem Load(MyLibraryItem item) {
		final RadioItem result = new RadioItem();

		result.mIssueId = item.getIssueId();
		result.mFreePlayDuration = 0;
		result.mFreeArticles = 0;
		result.mVoteDisabled = item.isVoteDisabled();
		result.mBasePageImageUrl = "";
		// LinkedHashMap keeps sections in the order their names first appear across the pages.
		final Map<String, Section> sectionMap = new LinkedHashMap<String, RadioItem.Section>();
		Observable.from(item.getLayout().getPages())
				.filter(new Func1<Page, Boolean>() {
					@Override
					public Boolean call(Page page) {
						// The page is registered inside filter, before the test, so pages without
						// articles still get a RadioPage entry.
						result.mPages.put(
								page.getNumber(),
								new RadioPage(String.valueOf(page.getNumber()),
										page.getName(), page.getRect().width,
										page.getRect().height));
						return page.getArticles() != null
								&& !page.getArticles().isEmpty();
					}
				}).forEach(new Action1<Page>() {
					@Override
					public void call(Page page) {
						List<RadioArticle> articles = new ArrayList<RadioItem.RadioArticle>();
						for (Article article : page.getArticles()) {
							articles.add(new RadioArticle(article));
						}
						if (articles.size() > 0) {
							Section section = sectionMap
									.get(page.getSection());
							if (section == null) {
								// The first page of a section creates it; later pages with the
								// same section name append their articles to it.
								sectionMap.put(page.getSection(), new Section(
										page.getSection(), articles));
							} else {
								section.mArticles.addAll(articles);
							}
						}
					}
				});

		result.mSections.addAll(sectionMap.values());

		if (result.mSections.size() == 0) {
			return null;
		}

		// Read current section position and article position of selected issue
		// from database and init in add parameters from result object
		Service service = ServiceManager.getByName(item.getServiceName());
		if (service != null) {
			Cursor cursor = RadioItemDbAdapter.getData(service.getId(), result);
			if (cursor != null) {
				try {
					int currentArticle = cursor
							.getColumnIndex("current_article");
					int currentSection = cursor
							.getColumnIndex("current_section");
					int openedArticles = cursor
							.getColumnIndex("opened_articles");

					while (cursor.moveToNext()) {
						// If value exist
						result.mCurrentArticle = cursor.getInt(currentArticle);
						result.mCurrentSection = cursor.getInt(currentSection);
						String openedArticlesString = cursor
								.getString(openedArticles);
						if (!TextUtils.isEmpty(openedArticlesString)
								&& openedArticlesString.length() > 2) {
							openedArticlesString = openedArticlesString
									.substring(1,
											openedArticlesString.length() - 1);
							String[] array = openedArticlesString.split(",");
							for (String article : array) {
								result.mLicenseOpenedArticles
										.add(article.trim());
							}
						}
					}
				} finally {
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * Save current section position and article position of selected issue to
	 * database
	 */
	public void saveCurrentState() {
		// Does nothing until setService has been called, since Load does not set mService.
		if (mService != null) {
			saveCurrentState(mService.getId());
		}
	}

	/**
	 * Save current section position and article position of selected issue to
	 * database
	 */
	public void saveCurrentState(long serviceId) {
		// Only the row count is read: more than zero rows means update, otherwise insert; a null
		// cursor saves nothing.
		Cursor cursor = RadioItemDbAdapter.getData(serviceId, this);
		if (cursor != null) {
			// If value exist update current section and current article
			if (cursor.getCount() > 0) {
				RadioItemDbAdapter.update(serviceId, this);
			} else {
				// else insert current item state in database
				RadioItemDbAdapter.insert(serviceId, this);
			}
			cursor.close();
		}
	}

	/**
	 * Built either from SAX attributes of the network response or from a stored layout Article.
	 */
	public static class RadioArticle {

		private final String mId;
		private final String mTitle;
		private final String mAudioUrl;
		private final String mImageUrl;
		private final String mLongId;
		private final String mKey;
		private Rect mPictureBounds;
		private final LayoutRect mLayout;
		private final int mPage;
		private int mVoteUser;
		private int mVoteLikeCount;
		private int mVoteHateCount;
		private final String mRegionId;

		/**
		 * Both mLongId and mRegionId come from article-id-long. The vote counts and the page
		 * number go through Integer.parseInt and throw if absent.
		 */
		public RadioArticle(Attributes attributes) {
			mId = attributes.getValue("article-id");
			mLongId = attributes.getValue("article-id-long");
			mKey = attributes.getValue("article-key");
			mTitle = attributes.getValue("title");

			mLayout = new LayoutRect(attributes.getValue("article-x"),
					attributes.getValue("article-y"),
					attributes.getValue("article-width"),
					attributes.getValue("article-height"));
			mAudioUrl = attributes.getValue("article-audio-url");
			mImageUrl = attributes.getValue("picture-url");
			// mPictureBounds stays null unless both picture dimensions are present.
			if (attributes.getValue("picture-width") != null
					&& attributes.getValue("picture-height") != null) {
				mPictureBounds = new Rect(0, 0,
						Integer.parseInt(attributes.getValue("picture-width")),
						Integer.parseInt(attributes
								.getValue("picture-height")));
			}

			mVoteUser = Integer.parseInt(attributes.getValue("user-vote"));
			mVoteLikeCount = Integer.parseInt(attributes
					.getValue("like-it-votes"));
			mVoteHateCount = Integer.parseInt(attributes
					.getValue("hate-it-votes"));
			mPage = Integer.parseInt(attributes.getValue("page-number"));
			mRegionId = attributes.getValue("article-id-long");
		}

		/**
		 * The key reuses the long id, and the audio and image URLs are empty strings.
		 */
		public RadioArticle(Article article) {
			mId = article.getArticleUID();
			mLongId = article.getLongArticleId();
			mKey = mLongId;
			mTitle = article.getTitle() != null ? article.getTitle().getText() : null;

			Rect rect = article.getRectArea(article.getRects());
			// Without an area rect the layout is all zeros and mPictureBounds stays null.
			if (rect != null) {
				mLayout = new LayoutRect(rect.left, rect.top, rect.width(),
						rect.height());
				mPictureBounds = new Rect(0, 0, rect.width(), rect.height());
			} else {
				mLayout = new LayoutRect(0, 0, 0, 0);
			}
			mAudioUrl = "";
			mImageUrl = "";

			mVoteUser = article.getVoteUser();
			mVoteLikeCount = article.getVoteLikeCount();
			mVoteHateCount = article.getVoteHateCount();
			mPage = article.getPage().getNumber();
			mRegionId = article.getRegionId();
		}

		public String getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}

		public LayoutRect getLayout() {
			return mLayout;
		}

		public String getAudioUrl() {
			return mAudioUrl;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public Rect getImageBounds() {
			return mPictureBounds;
		}

		public int getPage() {
			return mPage;
		}

		public int getVoteUser() {
			return mVoteUser;
		}

		/**
		 * Replaces all three vote values together, for example after the user votes.
		 */
		public void updateVoteData(int vote, int likeCount, int hateCount) {
			mVoteUser = vote;
			mVoteLikeCount = likeCount;
			mVoteHateCount = hateCount;
		}

		public int getVoteLikeCount() {
			return mVoteLikeCount;
		}

		public int getVoteHateCount() {
			return mVoteHateCount;
		}

		public String getRegionId() {
			return mRegionId;
		}

		public String getLongId() {
			return mLongId;
		}

		public String getKey() {
			return mKey;
		}
	}

	public static class Section {

		private final String mTitle;
		/**
		 * Filled either by the constructor's copy or, for parsed sections, by the article listener
		 * in Load.
		 */
		private final List<RadioArticle> mArticles = new ArrayList<RadioArticle>();

		public Section(String title, List<RadioArticle> articles) {
			mTitle = title;
			// The articles are copied into this section's own list, so later changes to the
			// caller's list do not show here.
			mArticles.addAll(articles);
		}

		public Section(Attributes attributes) {
			// Starts empty; articles are added as the parser reaches them.
			mTitle = attributes.getValue("name");
		}

		public String getTitle() {
			return mTitle;
		}
	}

	public static class RadioPage {
		/**
		 * The page number is kept as text, unlike the int key it is stored under in mPages.
		 */
		private final String mNumber;
		private final String mTitle;
		private final int mWidth;
		private final int mHeight;

		public RadioPage(Attributes attributes) {
			mNumber = attributes.getValue("page-number");
			mTitle = attributes.getValue("page-name");
			// The width and height go through Integer.parseInt and throw if missing or
			// non-numeric.
			mWidth = Integer.parseInt(attributes.getValue("page-width"));
			mHeight = Integer.parseInt(attributes.getValue("page-height"));
		}

		public RadioPage(String pageNumber, String pageName, int pageWidth,
				int pageHeight) {
			mNumber = pageNumber;
			mTitle = pageName;
			mWidth = pageWidth;
			mHeight = pageHeight;
		}

		public String getNumber() {
			return mNumber;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}

	}

	/**
	 * Assigned only through setService; the no-argument saveCurrentState depends on it.
	 */
	private Service mService;
	private String mLanguage;
	private String mLanguageIso;

	public Service getService() {
		return mService;
	}

	public void setService(Service service) {
		mService = service;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public String getLanguageIso() {
		return mLanguageIso;
	}

	public void setLanguageIso(String isoLanguage) {
		mLanguageIso = isoLanguage;
	}
}
