/*
 * Static wrappers over JsonRequestHelper for the opinion endpoints of the primary service. Each
 * method builds one request, sends it with sendRequestAsync and maps the JSON reply into Opinion,
 * Leader and Trend models or into the three result holders at the end. Nothing is sent until the
 * returned Observable is subscribed, and failures reach subscribers through onError. follow and
 * unfollow update the Opinion passed in and emit that same instance.
 */
package com.evsanor.pressreader.android.core.net;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.opinion.Leader;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.Trend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Func1;

public class OpinionService {

    /**
     * useContentProxy=true makes the helper unwrap the Status/Data envelope, so the mapper
     * receives Data; a null or JSON-null reply gives an empty OpinionsSearch, and the Opinions and
     * Trends arrays are each optional.
     */
    public static Observable<OpinionsSearch> search(String filter, int limit) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/search")
                .appendQueryParameter("useContentProxy", String.valueOf(true))
                .appendQueryParameter("pattern", filter)
                .appendQueryParameter("rowCount", String.valueOf(limit)).sendRequestAsync()
                .map(new Func1<JsonElement, OpinionsSearch>() {
                    @Override
                    public OpinionsSearch call(JsonElement jsonElement) {
                        OpinionsSearch res = new OpinionsSearch();
                        if (jsonElement != null && !jsonElement.isJsonNull()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            if (jsonObject.has("Opinions")) {
                                JsonArray array = jsonObject.get("Opinions").getAsJsonArray();
                                for (int i = 0; i < array.size(); i++)
                                    res.opinions.add(new Opinion(array.get(i).getAsJsonObject()));
                            }
                            if (jsonObject.has("Trends")) {
                                JsonArray array = jsonObject.get("Trends").getAsJsonArray();
                                for (int i = 0; i < array.size(); i++)
                                    res.trends.add(new Trend(array.get(i).getAsJsonObject()));
                            }
                        }
                        return res;
                    }
                });
    }

    public static Observable<Opinion> follow(final Opinion item) {
        JsonRequestHelper helper = new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/FollowOpinionAsync");
        // The body is the opinion id inserted into the JSON text by String.format, and setting it
        // turns the request into a POST.
        helper.setRequestBody(String.format(Locale.US, "{OpinionId: %s}", item.id));
        return helper.sendRequestAsync().map(new Func1<JsonElement, Opinion>() {
            @Override
            public Opinion call(JsonElement response) {
                // Both values come from the nested Opinion object of the reply; if that object is
                // absent, the exception thrown here becomes onError.
                item.numberOfFollowers = response.getAsJsonObject().getAsJsonObject("Opinion").get("NumberOfFollowers").getAsInt();
                item.followedByCurrentUser = response.getAsJsonObject().getAsJsonObject("Opinion").get("FollowedByCurrentUser").getAsBoolean();
                return item;
            }
        });
    }

    public static Observable<Opinion> unfollow(final Opinion item) {
        JsonRequestHelper helper = new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/UnFollowOpinionAsync");
        helper.setRequestBody(String.format(Locale.US, "{OpinionId: %s}", item.id));
        return helper.sendRequestAsync().map(new Func1<JsonElement, Opinion>() {
            @Override
            public Opinion call(JsonElement response) {
                item.numberOfFollowers = response.getAsJsonObject().getAsJsonObject("Opinion").get("NumberOfFollowers").getAsInt();
                // Unlike the other two fields, Deleted is read from the top level of the reply,
                // not from the nested Opinion.
                item.deleted = response.getAsJsonObject().get("Deleted").getAsBoolean();
                item.followedByCurrentUser = response.getAsJsonObject().getAsJsonObject("Opinion").get("FollowedByCurrentUser").getAsBoolean();
                return item;
            }
        });
    }

    public static Observable<JsonElement> createOpinion(String text, String articleId) {
        // The values are inserted as given, so text "hi" with articleId "a1" produces the body
        // "text=hi&context[articleId]=a1".
        String format = "text=%s&context[articleId]=%s";
        String s = String.format(Locale.US, format, text, articleId);

        JsonRequestHelper helper = new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/");
        helper.setRequestBody(s);
        // This must come after setRequestBody, which sets the method but keeps the JSON content
        // type by default.
        helper.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        return helper.sendRequestAsync();
    }

    public static Observable<Leaders> getLeadersByCoordinates(int zoomLevel, VisibleRegion region, Location currentLocation, String opinionFilter, String trendFilter, int skipQty) {
        JsonRequestHelper helper = new JsonRequestHelper(ServiceManager.getPrimaryService(), "opinions/GetLeadersByCoordinates");
        // The search box is the map's visible region, given as its north-east and south-west
        // corners; skip is used for paging.
        helper.appendQueryParameter("zoomLevel", String.valueOf(zoomLevel))
                .appendQueryParameter("northEastLat", String.valueOf(region.latLngBounds.northeast.latitude))
                .appendQueryParameter("northEastLng", String.valueOf(region.latLngBounds.northeast.longitude))
                .appendQueryParameter("southWestLat", String.valueOf(region.latLngBounds.southwest.latitude))
                .appendQueryParameter("southWestLng", String.valueOf(region.latLngBounds.southwest.longitude))
                .appendQueryParameter("skip", String.valueOf(skipQty))
                .appendQueryParameter("take", GlobalConfiguration.SCREEN_SIZE > 3 ? "21" : "20");

        // Without a location, the myLat and myLng parameters are omitted entirely.
        if (currentLocation != null) {
            helper.appendQueryParameter("myLat", String.valueOf(currentLocation.getLatitude()))
                    .appendQueryParameter("myLng", String.valueOf(currentLocation.getLongitude()));
        }

        // Only one filter is sent, and the opinion filter wins when both are non-empty; this
        // endpoint uses the plural names opinionsFilter and trendsFilter.
        if (!TextUtils.isEmpty(opinionFilter))
            helper.appendQueryParameter("opinionsFilter", opinionFilter);
        else if (!TextUtils.isEmpty(trendFilter))
            helper.appendQueryParameter("trendsFilter", trendFilter);

        return helper.sendRequestAsync().map(new Func1<JsonElement, Leaders>() {
            @Override
            public Leaders call(JsonElement response) {
                Leaders leaders = new Leaders();
                // A null reply yields an empty Leaders with total 0. Total is required, while
                // Items may be JSON null, which leaves the list empty.
                if (response != null) {
                    leaders.total = response.getAsJsonObject().get("Total").getAsInt();
                    JsonElement items = response.getAsJsonObject().get("Items");

                    if (!items.isJsonNull()) {
                        JsonArray arr = items.getAsJsonArray();
                        for (int i = 0; i < arr.size(); i++) {
                            leaders.items.add(new Leader(arr.get(i).getAsJsonObject()));
                        }
                    }
                }

                return leaders;
            }
        });
    }

    public static Observable<TrendingOpinions> getTrendingOpinions(int zoomLevel, VisibleRegion region, Location currentLocation, String opinionFilter, String trendFilter, int skipQty) {
        JsonRequestHelper helper = new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/GetTrendingOpinions");
        helper.appendQueryParameter("zoomLevel", String.valueOf(zoomLevel))
                .appendQueryParameter("orderBy", String.valueOf(GApp.sInstance.getUserSettings().getOpinionsSort().ordinal()))
                .appendQueryParameter("northEastLat", String.valueOf(region.latLngBounds.northeast.latitude))
                .appendQueryParameter("northEastLng", String.valueOf(region.latLngBounds.northeast.longitude))
                .appendQueryParameter("southWestLat", String.valueOf(region.latLngBounds.southwest.latitude))
                .appendQueryParameter("southWestLng", String.valueOf(region.latLngBounds.southwest.longitude))
                .appendQueryParameter("skip", String.valueOf(skipQty))
                .appendQueryParameter("take", String.valueOf(20));
        if (currentLocation != null) {
            helper.appendQueryParameter("myLat", String.valueOf(currentLocation.getLatitude()))
                    .appendQueryParameter("myLng", String.valueOf(currentLocation.getLongitude()));
        }

        // This endpoint takes the singular names opinionFilter and trendFilter, again with the
        // opinion filter taking precedence.
        if (!TextUtils.isEmpty(opinionFilter))
            helper.appendQueryParameter("opinionFilter", opinionFilter);
        else if (!TextUtils.isEmpty(trendFilter))
            helper.appendQueryParameter("trendFilter", trendFilter);

        return helper.sendRequestAsync().map(new Func1<JsonElement, TrendingOpinions>() {
            @Override
            public TrendingOpinions call(JsonElement response) {
                TrendingOpinions trendingOpinions = new TrendingOpinions();
                // Parsed the same way as in getLeadersByCoordinates, but each item becomes an
                // Opinion.
                if (response != null) {
                    trendingOpinions.total = response.getAsJsonObject().get("Total").getAsInt();
                    JsonElement items = response.getAsJsonObject().get("Items");

                    if (!items.isJsonNull()) {
                        JsonArray arr = items.getAsJsonArray();
                        for (int i = 0; i < arr.size(); i++) {
                            trendingOpinions.items.add(new Opinion(arr.get(i).getAsJsonObject()));
                        }
                    }
                }
                return trendingOpinions;
            }
        });
    }

    /**
     * The result holders below start with empty lists, never null, so callers can iterate without
     * checks.
     */
    public static class OpinionsSearch {
        public List<Opinion> opinions = new ArrayList<>();
        public List<Trend> trends = new ArrayList<>();
    }

    public static class Leaders {
        public List<Leader> items = new ArrayList<>();
        /**
         * The server's Total count, kept apart from the single page held in items.
         */
        public int total;
    }

    public static class TrendingOpinions {
        public List<Opinion> items = new ArrayList<>();
        public int total;
    }
}
