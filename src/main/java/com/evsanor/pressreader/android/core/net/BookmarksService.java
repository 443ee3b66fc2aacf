/*
 * Wraps the bookmark endpoints in Rx observables built with JsonRequestHelper. A bookmark points
 * either at an article, when an Article is given, or at one page of an issue, when the article is
 * null; createBookmark and getCopyLinksInfo make this choice the same way. addStarredBookmark
 * feeds the id from createBookmark into a URL lookup and writes that id back onto the Article, so
 * later calls for the same article reuse it instead of posting again. Collection membership calls
 * are passed on to CollectionsService.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Article;

import rx.Observable;
import rx.functions.Func1;

public class BookmarksService {


	/**
	 * Emits the shareable URL of the bookmark. The id from createBookmark is stored on the article
	 * first, so a repeat call for the same article takes createBookmark's cached-id branch and
	 * only makes the URL request.
	 */
	public static Observable<String> addStarredBookmark(final Service service, final Article article, String issueId, int page) {
		
		return createBookmark(service, article, issueId, page).flatMap(new Func1<String, Observable<String>>() {
			@Override
			public Observable<String> call(String id) {
				
				if (article != null) {
					article.setBookmarkId(id);
				}
				
				return getFullUrl(id, service);
			}
		});
	}

	private static Observable<String> getFullUrl(final String id, Service service) {
		// Reads the "url" string from the response object; a response without that field fails
		// inside the map and reaches the subscriber as an error.
		String request = String.format("bookmarks/%s/url", id);
		return new JsonRequestHelper(service, request).sendRequestAsync().map(new Func1<JsonElement, String>() {
			@Override
			public String call(JsonElement jsonElement) {
				return jsonElement.getAsJsonObject().get("url").getAsString();
			}
		});

	}
	
	/**
	 * Emits the bookmark id in one of three ways. An article that already holds an id emits it at
	 * once, with no request. An article without one posts type "1" with its base long id. A null
	 * article posts type "2" for the given issue and page.
	 */
	public static Observable<String> createBookmark(Service service, Article article,String issueId, int page) {
		if(article != null) {
			
			 String bookmarkId = article.getBookmarkId();
			 if(bookmarkId != null) {
				 return Observable.just(bookmarkId);
			 } else {
			
				// The article id goes into the JSON array without quotes; for example, id 123
				// gives {"bookmarkType":"1","articleIds":[123]}.
				String bookmarkRequestBody = String.format("{\"bookmarkType\":\"1\",\"articleIds\":[%s]}", article.getBaseLongArticleId() );
				return new JsonRequestHelper(service, "bookmarks/")
							.setRequestBody(bookmarkRequestBody)
				 			.sendRequestAsync().map(new Func1<JsonElement, String>() {
		 				@Override
		 				public String call(JsonElement jsonElement) {
		 					return jsonElement.getAsJsonObject().get("id").getAsString();
		 				}
		 			});
			 } 
		} else {
			// Only this branch uses issueId and page; issue "x" and page 5 give
			// {"bookmarkType":"2","issue":"x","pageNumbers":[5]}.
			String bookmarkRequestBody = String.format("{\"bookmarkType\":\"2\",\"issue\":\"%s\",\"pageNumbers\":[%s]}", issueId, page);
			return new JsonRequestHelper(service, "bookmarks/")
			 			.setRequestBody(bookmarkRequestBody)
			 			.sendRequestAsync().map(new Func1<JsonElement, String>() {
			 				@Override
			 				public String call(JsonElement jsonElement) {
			 					return jsonElement.getAsJsonObject().get("id").getAsString();
			 				}
			 			});
		}
	}

	
	public static Observable<JsonElement> getCopyLinksInfo(Service service, Article article, String issueId, int page) {
		if (article != null) {
			// Copy links for an article
			return new JsonRequestHelper(service, "sharing/GetCopyLinksInfo")
		            .appendQueryParameter("useContentProxy", "true")
		            .appendQueryParameter("articleId", article.getBaseLongArticleId())
		            .appendQueryParameter("contentType", "Article")
		            .sendRequestAsync();
			
		} 
		// Without an article the links describe a single page, so the request names the issue and
		// page instead of an article id.
		return new JsonRequestHelper(service, "sharing/GetCopyLinksInfo")
		            .appendQueryParameter("useContentProxy", "true")
		            .appendQueryParameter("contentType", "Page")
		            .appendQueryParameter("issue", issueId)
		            .appendQueryParameter("page", String.valueOf(page))
		            .sendRequestAsync();
	}
	
	public static Observable<JsonElement> deleteBookmark(Service service, String bookmarkId) {
		return new JsonRequestHelper(service, String.format("bookmarks/%s", bookmarkId))
				.setHttpMethod("DELETE")
				.sendRequestAsync();
	}
	
	/**
	 * Picks the add or the remove call on CollectionsService by the flag; both return the raw
	 * response.
	 */
	public static Observable<JsonElement> switchAddBookmarkToLabel(boolean add, Service service, String collectionId, String bookmarkId) {
		if (add) {
			return CollectionsService.addBookmarkToCollection(service, collectionId, bookmarkId);
		} 
		
		return CollectionsService.deleteBookmarkFromCollection(service, collectionId, bookmarkId);
	}

	/**
	 * Lists the collections that contain the given bookmark.
	 */
	public static Observable<JsonElement> getBookmarkCollections(Service service, String bookmarkId) {
	    return new JsonRequestHelper(service, String.format("bookmarks/%s/collections/", bookmarkId))
	            .appendQueryParameter("useContentProxy", "true")
	            .sendRequestAsync();
	}
	
}
