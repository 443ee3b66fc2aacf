/*
 * Fetches content restrictions for issues and turns the restrictions of one issue into a
 * SmartPopupActionsConfig. On the way, getWebConfigForIssue writes that issue's restrictions JSON
 * to its own file in the "restrictions" cache directory.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.reading.SmartPopupActionsConfig;

import java.io.File;
import java.io.IOException;

import rx.Observable;

public class IssueService {

    public static Observable<JsonElement> getContentRestrictions(String issues) {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "contentRestrictions/issues")
                .appendQueryParameter("issues", issues)
                .sendRequestAsync();
    }

    /**
     * Requests restrictions for one issue and reads only the first array entry; if that entry's
     * "issue" differs from the requested id, the observable emits null instead of a config.
     */
    public static Observable<SmartPopupActionsConfig> getWebConfigForIssue(final String issue, final MyLibraryItem myLibraryItem, Service service) {

        return getContentRestrictions(issue)
                .map(jsonElement -> {
                    JsonObject issue1 = jsonElement.getAsJsonArray().get(0).getAsJsonObject();
                    if (issue1.get("issue").getAsString().equals(issue)) {
                        JsonObject restrictionsObject = issue1.get("restrictions").getAsJsonObject();
                        //Caching restrictions
                        try {
                            // The file is named after the issue id. createNewFile returns false
                            // when the file already exists, so an existing cached copy is never
                            // overwritten. An IOException skips the caching but the config is
                            // still built.
                            File file = new File(DataStorageHelper.getCacheDir("restrictions"), issue);
                            if (file.createNewFile()) {
                                FileUtil.writeToFile(restrictionsObject.toString(), file);
                            }
                        } catch (IOException e) {
                        }

                        return SmartPopupActionsConfig.createInstance(restrictionsObject, myLibraryItem, service);
                    }

                    return null;
                });
    }
}
