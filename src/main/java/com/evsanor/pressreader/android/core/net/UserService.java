/*
 * Sends follow, unfollow and settings requests to the primary service and returns each reply as an
 * Observable; follow and unfollow share one POST helper that narrows the reply to its info member.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.ServiceManager;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserService {

	public static Observable<JsonElement> follow(String publisherId) {
		return sendSimpleRequest("social/profiles/"+publisherId+"/follow");
	}

	public static Observable<JsonElement> unfollow(String publisherId) {
		return sendSimpleRequest("social/profiles/" + publisherId + "/unfollow");
	}


	/**
	 * The map runs on the computation scheduler and yields the reply's info member, or null if it
	 * is absent; a reply that is not an object makes it throw.
	 */
	private static Observable<JsonElement> sendSimpleRequest(String operation) {
		JsonRequestHelper followRequest = new JsonRequestHelper(
				ServiceManager.getPrimaryService(), operation).setHttpMethod("POST");
		return followRequest
				.sendRequestAsync()
				.observeOn(Schedulers.computation())
				.map(new Func1<JsonElement, JsonElement>() {
					@Override
					public JsonElement call(JsonElement response) {
						return response.getAsJsonObject().get("info");
					}
				});
	}

	/**
	 * Returns the reply unchanged, with no HTTP method set here.
	 */
	public static Observable<JsonElement> userSettings() {
		JsonRequestHelper request = new JsonRequestHelper(
				ServiceManager.getPrimaryService(), "user/settings");
		return request.sendRequestAsync();
	}
}
