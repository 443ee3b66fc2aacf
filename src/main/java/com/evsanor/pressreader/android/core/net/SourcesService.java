/*
 * Searches the primary service's publication catalog, ranked highest first, and maps each item to
 * a Newspaper with its title, cid and, when present, its latest issue date. JsonRequestHelper
 * sends the request only when the Observable is subscribed.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Func1;

public class SourcesService {

    /**
     * For example, getSources("times", 10) sends orderBy="rank desc", q="times" and limit=10, with
     * the space encoded by the Uri builder.
     */
    public static Observable<List<Newspaper>> getSources(String srsSearchQuery, int maxQty) {
        String methodName = "catalog/publications";
        String srsOrderByParameter = "rank desc";
        JsonRequestHelper catalogRequest = new JsonRequestHelper(ServiceManager.getPrimaryService(), methodName);
        catalogRequest
                .appendQueryParameter("orderBy", srsOrderByParameter)
                .appendQueryParameter("q", srsSearchQuery)
                .appendQueryParameter("limit", String.valueOf(maxQty))
        ;

        return catalogRequest.sendRequestAsync().map(new Func1<JsonElement, List<Newspaper>>() {
            @Override
            public List<Newspaper> call(JsonElement jsonElement) {
                List<Newspaper> res = new ArrayList<>();
                // A null reply, or one whose items are missing or JSON null, gives an empty list.
                if (jsonElement == null)
                    return res;

                JsonObject json = jsonElement.getAsJsonObject();
                if (json.has("items") && !json.get("items").isJsonNull()) {
                    JsonArray items = json.get("items").getAsJsonArray();
                    if (!items.isJsonNull()) {
                        // One formatter is created per reply. The pattern has no zone, so issue
                        // dates are read in the device's default time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                        for (int i = 0; i < items.size(); i++) {
                            json = items.get(i).getAsJsonObject();
                            Newspaper newspaper = new Newspaper();

                            // name and cid are required for every item; a missing one throws and
                            // the whole mapping fails.
                            JsonElement jsonElement1 = json.getAsJsonPrimitive("name");
                            String title = jsonElement1.getAsString();
                            newspaper.setTitle(title);

                            jsonElement1 = json.getAsJsonPrimitive("cid");
                            String cid = jsonElement1.getAsString();
                            newspaper.setCid(cid);

                            // The latest issue is optional: a missing latestIssue or issueDate, or
                            // unparsable text, is caught and printed, latestIssueDate stays unset,
                            // and the newspaper is still added.
                            try {
                                jsonElement1 = json.getAsJsonObject("latestIssue")
                                        .getAsJsonPrimitive("issueDate");

                                newspaper.latestIssueDate = dateFormat.parse(jsonElement1.getAsString());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            res.add(newspaper);
                        }
                    }
                }
                return res;
            }
        });
    }
}
