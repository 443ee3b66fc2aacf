/*
 * Builds page models for an issue layout from a single JSON page object, a Gson layout with a
 * "Pages" array, SAX callbacks on the layout XML, the license XML, or the page table read through
 * PageDbAdapter. It then answers navigation, spread-side and hit-test questions about a page. A
 * Page keeps a reference to its IssueLayout, and the navigation methods index that layout's page
 * list by page number, so they expect pages numbered from 1 and stored in that order. The XML
 * loaders fill their lists only as the SAX parser fires the listeners they register, so their
 * getPages returns null until a page element has been parsed.
 */
package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Page {
	/**
	 * Collects parsed pages into mPages; page is the page being built, shared by the XML start and
	 * end listeners across one page element.
	 */
	public static class Loader {
		private Page page;
		private List<Page> mPages = null;
		
		private List<MediaContent> mMediaContentList = null;

		/**
		 * Builds exactly one page from one JSON object, with its articles taken from an
		 * Article.Loader given the same object; mIssueLayout is left unset here and setIssue
		 * assigns it.
		 */
		public Loader(JSONObject issueLayoutJsonObject, Issue parentIssue) {
			page = new Page();
			page.mNumber = issueLayoutJsonObject.optInt("PageNumber");
			page.mSection = issueLayoutJsonObject.optString("SectionName");

			Article.Loader articleLoader = new Article.Loader(issueLayoutJsonObject, parentIssue, page);
			articleLoader.setPage(page);
			page.mArticles = articleLoader.getArticles();

			if (mPages == null)
				mPages = new ArrayList<Page>();
			mPages.add(page);
		}
		
		public Loader(JsonObject issueLayoutJsonObject, IssueLayout parentIssueLayout) {
			// Gson's get returns null for an absent key, so a missing "Pages", "PageNumber",
			// "SectionName" or "Articles" entry ends in a NullPointerException.
			final JsonArray pages = issueLayoutJsonObject.get("Pages").getAsJsonArray();
			
			for (JsonElement pageElement : pages) {
				final JsonObject jsonPage = pageElement.getAsJsonObject();
				page = new Page();

				page.mIssueLayout = parentIssueLayout;
				page.mNumber = jsonPage.get("PageNumber").getAsInt();
				page.mSection = jsonPage.get("SectionName").getAsString();
				
				final JsonArray articles = jsonPage.get("Articles").getAsJsonArray();
				
				for (JsonElement item : articles) {
					// The list is created on the first article, so a page with an empty "Articles"
					// array keeps mArticles null; containsSmartInfo treats that the same as an
					// empty list.
					if (page.mArticles == null)
						page.mArticles = new ArrayList<Article>(articles.size());

					page.mArticles.add(Article.Loader.parse(item.getAsJsonObject()));
				}
				
				if (mPages == null)
					mPages = new ArrayList<Page>();
				mPages.add(page);
			}
		}
		
		/**
		 * Constructor for layout XML
		 */
		public Loader(final IssueLayout issueLayout, Element issueLayoutElement, final boolean isMediaContentCached) {
			// Child loaders for links, media regions and articles register their own listeners on
			// child elements and gather state while a page element is open; the end listener below
			// takes that state for the page and resets each loader before the next page.
			final Link.Loader links = new Link.Loader(issueLayoutElement.getChild("link"));
			
			// Media content is loaded only when it isn't cached
			final NDWrapper<MediaContent.Loader> mediaRegions = new NDWrapper<MediaContent.Loader>();
			// The wrapper lets the anonymous end listener read the media loader; if building it
			// throws, the exception is printed, value is not assigned, and pages get no media
			// content.
			if( !isMediaContentCached ){
				try {
					mediaRegions.value = new MediaContent.Loader(issueLayout.getLayoutFile(), issueLayoutElement.getChild("mediaRegions").getChild("mediaRegion"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			final Article.Loader articles = new Article.Loader(issueLayout, issueLayoutElement.getChild("article"));
			issueLayoutElement.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					page = new Page();
					page.mIssueLayout = issueLayout;
					// A missing attribute makes SAX getValue return null, so parseInt or split
					// fails; "zoom_scales" of "100,150,200" yields {100, 150, 200}.
					page.mNumber = Integer.parseInt(attributes.getValue("number"));
					page.mName = attributes.getValue("name");
					page.mSection = attributes.getValue("section");
					page.mRect = LayoutRect.create(attributes.getValue("rect"));
					String[] scaleStrings = attributes.getValue("zoom_scales").split(",");
					int[] scales = new int[scaleStrings.length];
					for (int i = 0; i < scaleStrings.length; i++) {
						scales[i] = Integer.parseInt(scaleStrings[i]);
					}
					page.mZoomScales = scales;
					
					// The article loader is pointed at this page before the page's child article
					// elements are parsed.
					articles.setPage(page);
				}
			});
			issueLayoutElement.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// Links gathered while this page element was open go to the page, and the
					// loader is reset so the next page starts fresh.
					page.mLinks = links.getLinks();
					links.reset();
					
					// Media content is loaded only when it isn't cached
					if( !isMediaContentCached ){
						if(mediaRegions.value != null && mediaRegions.value.hasContent()){
							// The page and the issue-wide list share the same MediaContent
							// objects; each one is stamped with this page's number so entries in
							// the flat list can be traced back to their page.
							page.mMediaContent = mediaRegions.value.getContent();
							
							if(mMediaContentList == null)
								mMediaContentList = new LinkedList<MediaContent>();
							for ( MediaContent mediaContent : mediaRegions.value.getContent() ) {
								
								mediaContent.setPageNumber(page.getNumber());// Link each media region to the page it is located on
								
								mMediaContentList.add(mediaContent);// Fill the list of media regions for all pages
							} 
							mediaRegions.value.reset();
						}
					}
					
					// Articles are handed over and the loader reset in the same way as links.
					page.mArticles = articles.getArticles();
					articles.reset();
					
					if (mPages == null)
						mPages = new ArrayList<Page>();
					mPages.add(page);
				}
			});
		}

		/**
		 * Clears only the page list; mMediaContentList is kept and goes on growing.
		 */
		public void reset() {
			mPages = null;
		}

		public List<Page> getPages() {
			return mPages;
		}

		// Media regions of all pages of the issue
		public List<MediaContent> getMediaContent() {
			// Null when media content was cached or no page had media, since the list is created
			// only in that case.
			return mMediaContentList;
		}
	}

	/*
	 * Loads pages from license XML
	 */
	public static class LoaderFromLicenseXml {
		/**
		 * Null until the first Page element starts, which getCount reports as 0.
		 */
		private List<Page> mPages;

		/**
		 * path is passed as the namespace URI of android.sax getChild(uri, localName) when
		 * locating the Page elements.
		 */
		public LoaderFromLicenseXml(final IssueLayout issueLayout, String path, Element root) {
			root.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					// When the root element closes, all collected pages go to the database in one
					// insert; nothing is written if no Page element was seen.
					if (mPages != null)
						PageDbAdapter.insert(mPages);
				}
			});
			root.getChild(path, "Page").setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					if (mPages == null)
						mPages = new ArrayList<Page>();
					Page page = new Page();
					page.mIssueLayout = issueLayout;
					page.mNumber = Integer.parseInt(attributes.getValue("PageNumber"));
					page.mName = attributes.getValue("PageName");
					page.mSection = attributes.getValue("Section");
					// Only width and height are given, so the rectangle string starts at 0 0, e.g.
					// W=800, H=1200 gives "0 0 800 1200".
					page.mRect = LayoutRect.create("0 0 " + attributes.getValue("W") + " " + attributes.getValue("H"));
					String[] scaleStrngs = attributes.getValue("ZoomScales").split(",");
					int[] scales = new int[scaleStrngs.length];
					for (int i = 0; i < scaleStrngs.length; i++) {
						scales[i] = Integer.parseInt(scaleStrngs[i]);
					}
					page.mZoomScales = scales;
					mPages.add(page);
				}
			});
		}

		public int getCount() {
			return mPages == null ? 0 : mPages.size();
		}

		public List<Page> getPages() {
			return mPages;
		}
	}

	/**
	 * Rebuilds pages of a layout from the stored page rows, filling the same fields as the license
	 * XML loader, with no links, articles or media.
	 */
	public static class LoaderFromDatabase {
		private final IssueLayout issueLayout;

		public LoaderFromDatabase(IssueLayout issueLayout) {
			this.issueLayout = issueLayout;
		}

		/**
		 * Always returns a list, empty when the layout or the cursor is null or there are no rows.
		 */
		public List<Page> getPages() {
			List<Page> result = new ArrayList<Page>();

			if (issueLayout == null)
				return result;

			Cursor pagesCursor = PageDbAdapter.getPages(issueLayout.getMyLibraryItem());

			if (pagesCursor == null)
				return result;

			// The cursor is closed in finally, even when a row fails to parse.
			try {
				int pageNumberIndex = pagesCursor.getColumnIndex("page_number");
				int pageNameIndex = pagesCursor.getColumnIndex("page_name");
				int sectionNameIndex = pagesCursor.getColumnIndex("section_name");
				int widthIndex = pagesCursor.getColumnIndex("width");
				int heightIndex = pagesCursor.getColumnIndex("height");
				int zoomScalesIndex = pagesCursor.getColumnIndex("zoom_scales");
				while (pagesCursor.moveToNext()) {
					Page page = new Page();
					page.mIssueLayout = issueLayout;
					page.mNumber = pagesCursor.getInt(pageNumberIndex);
					page.mName = pagesCursor.getString(pageNameIndex);
					page.mSection = pagesCursor.getString(sectionNameIndex);
					page.mRect = LayoutRect.create("0 0 " + pagesCursor.getInt(widthIndex) + " " + pagesCursor.getInt(heightIndex));
					// Zoom scales are stored as one comma-separated string and split just as the
					// XML attribute is.
					String[] scaleStrngs = pagesCursor.getString(zoomScalesIndex).split(",");
					int[] scales = new int[scaleStrngs.length];
					for (int i = 0; i < scaleStrngs.length; i++) {
						scales[i] = Integer.parseInt(scaleStrngs[i]);
					}
					page.mZoomScales = scales;
					result.add(page);
				}
			} finally {
				pagesCursor.close();
			}
			return result;
		}
	}

	private IssueLayout mIssueLayout;
	private int mNumber;
	private String mName;
	private String mSection;
	private LayoutRect mRect;
	private int[] mZoomScales;
	private List<Link> mLinks;
	private List<Article> mArticles;
	private List<MediaContent> mMediaContent;
	
	public ArrayList<Expunge>  mExpunges;
	
	public IssueLayout getLayout() {
		return mIssueLayout;
	}

	public int getNumber() {
		return mNumber;
	}

	public String getName() {
		return mName;
	}

	public String getSection() {
		return mSection;
	}

	public LayoutRect getRect() {
		return mRect;
	}

	public int[] getZoomScales() {
		return mZoomScales;
	}

	/**
	 * Joins scales with commas and no trailing separator: {100, 150} gives "100,150" and an empty
	 * array gives "".
	 */
	public String getZoomScalesString() {
		StringBuilder scales = new StringBuilder();
		boolean first = true;
		for (int scale : mZoomScales) {
			if (first)
				first = false;
			else
				scales.append(',');
			scales.append(scale);
		}

		return scales.toString();
	}

	public List<Link> getLinks() {
		return mLinks;
	}

	public List<Article> getArticles() {
		return mArticles;
	}

	public List<MediaContent> getMediaContent() {
		return mMediaContent;
	}

	public void setMediaContent(List<MediaContent> mediaContent) {
		mMediaContent = mediaContent;
	}

	/**
	 * mNumber is 1-based while the page list is 0-based, so index mNumber is the following page:
	 * page 3 gives index 3, page 4; right-to-left subtracts 2, giving index 1, page 2.
	 */
	public Page getNextPage() {
		int index = mNumber;
		if (mIssueLayout.isRightToLeft()) {
			index -= 2;
		}
		return getPage(index);
	}

	private Page getPage(int number) {
		// Out-of-range indexes give null, so the pages at both ends report no neighbour.
		if (number < 0 || number >= mIssueLayout.getPages().size()) {
			return null;
		}
		return mIssueLayout.getPages().get(number);
	}

	public Page getPrevPage() {
		// Mirror of getNextPage: for page 3, left-to-right uses index 1 (page 2), right-to-left
		// uses index 3 (page 4).
		int index = mNumber;
		if (!mIssueLayout.isRightToLeft()) {
			index -= 2;
		}
		return getPage(index);
	}

	public boolean isFirstPage() {
		// In right-to-left layouts the highest-numbered page counts as the first.
		if (mIssueLayout.isRightToLeft()) {
			return mNumber == mIssueLayout.getPages().size();
		} else {
			return mNumber == 1;
		}
	}

	public boolean isLastPages() {

		// With an odd page count in left-to-right order, either of the last two pages counts, e.g.
		// with 9 pages both 8 and 9 are true; with 10 pages only 10 is. Right-to-left always
		// checks page 1.
		if (mIssueLayout.getPages().size() % 2 == 0) {
			if (mIssueLayout.isRightToLeft()) {
				return mNumber == 1;
			} else {
				return mNumber == mIssueLayout.getPages().size();
			}
		} else {
			if (mIssueLayout.isRightToLeft()) {
				return mNumber == 1;
			} else {
				return mNumber == mIssueLayout.getPages().size()
						|| mNumber + 1 == mIssueLayout.getPages().size();
			}
		}
	}

	public boolean isLastPage() {
		if (mIssueLayout.isRightToLeft()) {
			return mNumber == 1;
		} else {
			return mNumber == mIssueLayout.getPages().size();
		}
	}

	public boolean isLeftPage() {
		return !isRightPage();
	}

	/**
	 * Left-to-right: odd pages are on the right (1 right, 2 left, 3 right). Right-to-left: even
	 * pages are on the right and page 1 is on the left; isLeftPage is the complement.
	 */
	public boolean isRightPage() {
		if (!mIssueLayout.isRightToLeft()) {
			return mNumber == 1 || mNumber % 2 != 0;
		} else {
			return mNumber != 1 && mNumber % 2 == 0;
		}
	}

	public void setAsCurrent() {
		mIssueLayout.getMyLibraryItem().setCurrentPageNumber(mNumber);
	}

	/**
	 * Reads only the first row of the page table for the item; null when the item or cursor is
	 * null or there are no rows.
	 */
	public static LayoutRect getFirstPageRect(MyLibraryItem myLibraryItem) {
		LayoutRect rect = null;
		if (myLibraryItem == null)
			return rect;

		Cursor pagesCursor = PageDbAdapter.getPages(myLibraryItem);
		if (pagesCursor != null)
			try {
				int widthIndex = pagesCursor.getColumnIndex("width");
				int heightIndex = pagesCursor.getColumnIndex("height");
				if (pagesCursor.moveToNext()) {
					rect = LayoutRect.create("0 0 " + pagesCursor.getInt(widthIndex) + " " + pagesCursor.getInt(heightIndex));
				}
			} finally {
				pagesCursor.close();
			}

		return rect;
	}

	public void setArticles(List<Article> articles) {
		// The old list is cleared before it is replaced, so anyone still holding it from
		// getArticles sees it empty.
		if (mArticles != null)
			mArticles.clear();
		mArticles = articles;
	}

	public void setIssue(IssueLayout issue) {
		mIssueLayout = issue;
	}

	public void setNumber(int number) {
		mNumber = number;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setSection(String section) {
		mSection = section;
	}

	public void setRect(LayoutRect rect) {
		mRect = rect;
	}

	public void setZoomScales(int[] zoomScales) {
		mZoomScales = zoomScales;
	}
	
	public List<Expunge> getExpunges(){
		return mExpunges;
	}
	
	/**
	 * @param x
	 * @param y
	 * @return article containing the point
	 */
	public Article getArticle(float x, float y) {
		// Coordinates are truncated to int; the first article in list order with a containing
		// rectangle wins, and null means no article covers the point.
		if (getArticles() != null) {
			for (Article article : getArticles()) {
				List<LayoutRect> rects = article.getRects();
				if (rects != null && !rects.isEmpty()) {
					for (LayoutRect rect : rects) {
						if (rect.contains((int) x, (int) y)) {
							return article;
						}
					}			
				}
			}		
		}
		return null;
	}
	
	/**
	 * @param currentPoint
	 * @return article point
	 */
	public PointF moveToArticle(PointF currentPoint) {
		// Looks up the article under currentPoint and moves to it.
		return moveToArticle(null, currentPoint);
	}

	/**
	 * @param currentArticle
	 * @param currentPoint
	 * @return article point
	 */
	public PointF moveToArticle(Article currentArticle, PointF currentPoint) {
		
		// Returns currentPoint unchanged when no article is found, or the article has no title or
		// no title rectangles. Otherwise it takes the top and the leading edge (left, or right in
		// right-to-left) over the title and body rectangles, and returns a point just outside that
		// corner.
		if (currentArticle == null && currentPoint != null) {
			currentArticle = getArticle(currentPoint.x, currentPoint.y);
		}
		if (currentArticle == null) {
			return currentPoint;
		}
		if (currentArticle.getTitle(false) != null) {
			if (currentArticle.getTitle(false).getRects() != null && !currentArticle.getTitle(false).getRects().isEmpty()) {
				
				Rect currentArticleRects = currentArticle.getTitle(false).getRects().get(0).getRect();				
				List<LayoutRect> listsRectArea = new ArrayList<LayoutRect>(currentArticle.getTitle(false).getRects());
				if (currentArticle.getRects() != null) {
					listsRectArea.addAll(currentArticle.getRects());	
				}				
				Rect rectArea = currentArticle.getRectArea(currentArticle.getRects());
				Rect rectTitleArea = currentArticle.getRectArea(currentArticle.getTitle(false).getRects());
				// When the title's bottom reaches the body's top (e.g. title bottom 150, body top
				// 140), the title rectangles are dropped and only the body's bounding area is
				// used.
				if (rectArea != null && rectTitleArea != null && rectTitleArea.bottom >= rectArea.top) {
					listsRectArea.clear();	
					currentArticleRects = rectArea;
				} 
				
				// Only the top and leading edge are widened, because the target point depends on
				// nothing else.
				for (LayoutRect layoutRect : listsRectArea) {					
					Rect rect = layoutRect.getRect();
					currentArticleRects.top = Math.min(currentArticleRects.top, rect.top);
					if (getLayout().isRightToLeft()) {
						currentArticleRects.right = Math.max(currentArticleRects.right, rect.right);
					} else {
						currentArticleRects.left = Math.min(currentArticleRects.left, rect.left);
					}
				}
				PointF newPoint = new PointF(currentPoint.x, currentPoint.y);				
				
				// Margins keep the point 10 units off the article, or snap it to the page edge
				// when too close: left-to-right with left 120 and top 200 gives (110, 190), left
				// 20 gives x 0; right-to-left needs 70 units of room past the right edge.
				if (getLayout().isRightToLeft()) {
					if ((getRect().width - currentArticleRects.right) >= 70) {
						newPoint.x = currentArticleRects.right + 10;
					} else {
						newPoint.x = getRect().width;
					}					
				} else {
					if (currentArticleRects.left >= 35) {
						newPoint.x = currentArticleRects.left - 10;
					} else {
						newPoint.x = 0;
					}
					
				}
				if (currentArticleRects.top >= 30) {
					newPoint.y = currentArticleRects.top - 10;
				} else {
					newPoint.y = 0;
				}

				return newPoint;
			}
		} 
		return currentPoint;
	}

	public LayoutRect getNearLayout(View view, float scale, float startX,
			float startY) {

		// Gathers every article rectangle on the page and picks the nearest visible one.
		List<LayoutRect> listLayout = new ArrayList<LayoutRect>();
		if (getArticles() != null) {
			for (Article article : getArticles()) {
				List<LayoutRect> rects = article.getRects();
				if ((rects != null) && !rects.isEmpty()) {
					listLayout.addAll(rects);
				}
			}			
		}
		return getNearLayout(view, listLayout, scale, startX, startY);
	}

	public LayoutRect getNearLayout(View view, List<LayoutRect> listLayout,
			float scale, float startX, float startY) {

		LayoutRect currentLayout = null;
		float dist;
		float distPrev;

		// The visible window in page coordinates runs from (startX, startY) across view size
		// divided by scale, e.g. view width 1000, scale 2, startX 100 gives x 100 to 600;
		// rectangles fully outside it are skipped.
		for (LayoutRect rect : listLayout) {
			//check the area of the screen			
			if (!((rect.y + rect.height < startY) || (rect.y > startY + view.getHeight() 
					/ scale) || (rect.x + rect.width < startX || rect.x >= startX
					+ view.getWidth() / scale))) {

				if (currentLayout == null) {
					currentLayout = rect;
				} else {
					// Left-to-right compares left edges with startX; right-to-left compares right
					// edges with the window's right edge. On a tie the earlier rectangle stays,
					// and null means nothing is visible.
					if (getLayout().isRightToLeft()) {
						float screenEndLine = view.getWidth()/scale;
						dist = Math
								.abs(rect.x + rect.width - startX - screenEndLine );

						distPrev = Math.abs(currentLayout.x + currentLayout.width
								- startX - screenEndLine );
					} else {
						dist = Math
								.abs(rect.x - startX);
						distPrev = Math.abs(currentLayout.x
								- startX);
					}
					if (dist < distPrev) {
						currentLayout = rect;
					}
				}
			}

		}
		return currentLayout;
	}
	
	public boolean isSameSection(Page other) {
		// True when this page has a non-empty section equal to the other's, or when both have the
		// same number.
		return (getSection() != null && getSection().length() != 0 && other.getSection().equals(getSection())) || getNumber() == other.getNumber();
	}
	
	public File getIndexFile() {
		File folder = getIndexUnpackDirectory();
		// Each page's word index file is "<issueId>_p<number>.words.xml" in one shared cache
		// folder, which clearIndex deletes for all pages at once.
		return new File(folder, String.format(Locale.US, "%s_p%s.words.xml", getLayout().getMyLibraryItem().getIssueId(), getNumber()));
	}
	
	public static File getIndexUnpackDirectory() {
		return DataStorageHelper.getCacheDir("temp/index_word_highlight");
	}
	
	public static void clearIndex() {
		FileUtil.deleteDirectory(getIndexUnpackDirectory());
	}

	public boolean containsSmartInfo() {
		List<Article> articles = getArticles();
		return articles != null && !articles.isEmpty();
	}

	@Override
	public String toString() {
		String number = "";
		// The number is appended again only when mName is non-empty and differs from it: number 5
		// with name "A5" gives "Page 5 5", with name "5" gives "Page 5 ", plus " Section=News"
		// when a section is set.
		boolean noNumberProvidedByR2 = TextUtils.isEmpty(mName)
				|| String.valueOf(mNumber).equals(mName);
		if (!noNumberProvidedByR2) {
			number = String.valueOf(mNumber);
		}
		return "Page " + mNumber + " " + number
				+ (!TextUtils.isEmpty(mSection) ? " Section=" + mSection : "");
	}

	/**
	 * A run of pages: the start page is fixed, and EndPage begins equal to it and can be moved
	 * forward.
	 */
	public static class Section {
		public final Page StartPage;
		public Page EndPage;
		
		public Section(Page startPage) {
			StartPage = startPage;
			EndPage = startPage;
		}
	}

}
