/*
 * Sends one JSON web-service call to the online view URL of a Service and parses the reply into a
 * Gson JsonElement. Callers configure the request with the chained setters and then call
 * sendRequestAsync, which runs the blocking sendRequest on the Rx io scheduler and turns the
 * stored mException into onError. sendRequest does not throw: it records failures in mException
 * and returns null, so the error must be read after each send. The Uri builder is shared, mutable
 * state: query parameters accumulate in call order, and getUrl appends the access token only once.
 */
package com.evsanor.pressreader.android.core.net;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class JsonRequestHelper {

    /**
     * Marks String fields and parameters that are meant to hold one of the four HTTP method
     * constants below; with SOURCE retention it has no members and no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HTTP_METHOD {
    }

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_DELETE = "DELETE";

    private final Service mService;
    /**
     * Set by either setRequestBody overload; when non-empty it is written as the request body with
     * mContentType.
     */
    private String mRequestBodyString;
    private final String mRequestType;
    /**
     * Starts as the service's online view URL plus the requestType path; appendQueryParameter and
     * getUrl add to it in place.
     */
    private Uri.Builder mUri;
    /**
     * Stays false until the first send has written its request, then stays true for the life of
     * this instance.
     */
    private boolean retry;

    private boolean mUsePost;
    private String mContentType = "application/json; charset=utf-8";

    /**
     * Holds the last failure recorded by sendRequest or getUrl; only sendRequestAsync clears it,
     * before each send.
     */
    private Exception mException;

    /**
     * Set once the token is appended, so repeated getUrl calls (for example getRequestHash
     * followed by a send) add accessToken only once.
     */
    private boolean tokenAdded;

    /**
     * GET by default; either setRequestBody overload switches this to POST.
     */
    @HTTP_METHOD
    private String mHttpMethod = HTTP_GET;

    /**
     * requestType is appended as an already-encoded path, so a value such as "Opinions/search"
     * becomes two path segments with no further escaping.
     */
    public JsonRequestHelper(Service service, String requestType) {
        mUri = Uri.parse(ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(service)).buildUpon()
                .appendEncodedPath(requestType);
        mRequestType = requestType;
        mService = service;
    }

    /**
     * @deprecated Use  sendRequestAsync() instead.
     */
    @Deprecated
    public JsonElement sendRequest() {
        // The network check comes first, so an offline call fails before any token is fetched or
        // URL is built.
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            mException = new IOException("No network connection");
            return null;
        }
        // getUrl returns null when no token is available, and it has already set mException in
        // that case.
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL urlVal = new URL(url);
            connection = (HttpURLConnection) urlVal.openConnection();
            // Allows 5 seconds to connect and 60 seconds to read the response.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            // After the first attempt on this helper, later sends skip the User-Agent.
            if (!retry) {
                connection.setRequestProperty("User-Agent", String.format("PressReader/%s (Android; %s; %s)",
                        GApp.sInstance.getGeneralInfo().getCodeVersion(),
                        GApp.sInstance.getGeneralInfo().getPackageName(),
                        GApp.sInstance.getGeneralInfo().getAppVersion()));
            }
            connection.setRequestMethod(mHttpMethod);
            // A body is written only when non-empty; setHttpMethod called after setRequestBody can
            // replace the POST that the body set, for example to send a PUT with a body.
            if (!TextUtils.isEmpty(mRequestBodyString)) {
                connection.setRequestProperty("Content-Type", mContentType);
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                writer.write(mRequestBodyString);
                // Closing the writer flushes the body to the connection before the response code
                // is requested.
                writer.close();
                outputStream.close();
            }

            // the access token is masked so it does not end up in the log
            Timber.d("JSON Web-Services", mRequestType + " [RQ]:\n " + mHttpMethod + " "
                    + url.replaceAll("accessToken=[^&]*", "accessToken=***")
                    + '\n' + mRequestBodyString);
            retry = true;
            long startTime = System.currentTimeMillis();

            // Blocks until the server answers; any code from 200 to 299 takes the success path.
            int responseCode = connection.getResponseCode();

            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300) {
                InputStreamReader in;
                in = new InputStreamReader(connection.getInputStream());
                try {
                    JsonParser jsonParser = new JsonParser();
                    JsonElement retVal = jsonParser.parse(in);
                    Timber.d("JSON Web-Services", mRequestType
                            + " [RS]: Code:" + responseCode
                            + "(ws:" + connection.getHeaderFields().get("ws") + ")"
                            + ", " + (System.currentTimeMillis() - startTime) + "ms\n"
                            + " Content: " + retVal.toString());

                    // When the URL carries useContentProxy and the reply is an object, it is read
                    // as an envelope with Status and Data. A "success" status (any case) returns
                    // Data alone; any other status returns the whole envelope but sets mException
                    // from Data.StatusText, or from Data's JSON text, so sendRequestAsync emits
                    // onError.
                    if (url.contains("useContentProxy") && retVal.isJsonObject()) {
                        JsonObject response = retVal.getAsJsonObject();

                        String status = response.get("Status").getAsString();
                        JsonElement contentJson = response.get("Data");
                        if (!"success".equalsIgnoreCase(status)) {
                            JsonObject json = contentJson.getAsJsonObject();
                            if (json.get("StatusText") != null) {
                                mException = new RuntimeException(json.get("StatusText").getAsString());
                            } else {
                                mException = new RuntimeException(contentJson.toString());
                            }
                            return retVal;
                        }

                        return contentJson;
                    }

                    return retVal;
                } finally {
                    FileUtil.closeStream(in);
                }
            }

            // On a non-2xx code the error body is read into one string with line breaks dropped; a
            // missing error stream is replaced by an empty one, so error becomes "".
            BufferedReader in = null;
            String error = "";
            try {
                InputStream errorStream = connection.getErrorStream();
                in = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
                StringBuilder strBuilder = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    strBuilder.append(inputLine);
                }
                error = strBuilder.toString();
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            Timber.w("JSON Web-Services", mRequestType + " [RS]: " + responseCode + ": " + error);

            // If the error body is a JSON object with a Message field, that text becomes the
            // IOException message; otherwise the raw body, possibly empty, is used.
            if (error.startsWith("{")) {
                JsonElement errElement = new JsonParser().parse(error);

                if (errElement.isJsonObject() && errElement.getAsJsonObject().has("Message")) {
                    mException = new IOException(errElement.getAsJsonObject().get("Message").getAsString());
                    return null;
                }
            }
            mException = new IOException(error);
        } catch (Exception ex) {
            ex.printStackTrace();
            mException = ex;
        } finally {
            // Releases the connection on every path, including the early returns from inside the
            // try.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns the error from the most recent send or getUrl call; after a successful send through
     * sendRequestAsync it is null.
     */
    public Exception getError() {
        return mException;
    }

    protected String getUrl() {
        // If the token is empty, tokenAdded stays false, so the next call fetches the token again.
        if (!tokenAdded) {
            String token = PRRequests.getOnlineToken(mService);
            if (TextUtils.isEmpty(token)) {
                mException = new IOException("Online token is null");
                return null;
            }
            mUri.appendQueryParameter("accessToken", token);
            tokenAdded = true;
        }

        return mUri.build().toString();
    }

    public JsonRequestHelper setRequestBody(String bodyJson) {
        mRequestBodyString = bodyJson;
        mHttpMethod = HTTP_POST;
        return this;
    }

    /**
     * Serialises the element with toString and, like the String overload, forces POST.
     */
    public JsonRequestHelper setRequestBody(JsonElement requestBody) {
        mRequestBodyString = requestBody.toString();
        mHttpMethod = HTTP_POST;
        return this;
    }

    public JsonRequestHelper setHttpMethod(@HTTP_METHOD String httpMethod) {
        mHttpMethod = httpMethod;
        return this;
    }

    /**
     * Used as the Content-Type header only when a non-empty body is sent.
     */
    public JsonRequestHelper setContentType(String contentType) {
        mContentType = contentType;
        return this;
    }

    public JsonRequestHelper appendQueryParameter(String name, String value) {
        // A null value is sent as an empty string, so the parameter is still present as "name=".
        mUri.appendQueryParameter(name, value == null ? "" : value);
        return this;
    }

    /**
     * Builds a key from the full URL, which includes the token, plus the String hashCode of the
     * body when there is one. Calling it appends the token early, and the later send reuses that
     * URL because tokenAdded is already set.
     */
    public String getRequestHash() {
        if (mRequestBodyString == null)
            return getUrl();
        return getUrl() + mRequestBodyString.hashCode();
    }

    public Observable<JsonElement> sendRequestAsync() {
        // Nothing is sent until subscription. Each subscription clears mException and sends again
        // on the io scheduler, so resubscribing repeats the HTTP call.
        return Observable.create(new Observable.OnSubscribe<JsonElement>() {
            @Override
            public void call(Subscriber<? super JsonElement> subscriber) {
                mException = null;
                JsonElement res = sendRequest();
                // If the subscriber unsubscribed while the blocking call ran, the result is
                // dropped without any signal.
                if (!subscriber.isUnsubscribed()) {
                    if (mException != null) {
                        subscriber.onError(mException);
                    } else {
                        subscriber.onNext(res);
                    }
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
