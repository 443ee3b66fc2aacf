/*
 * Delivers reading-map statistics to the primary service's "ReadArticles/Add" endpoint, or keeps
 * them in a local database while there is no network. Each process call checks network
 * availability once. When online, the data is serialized and posted on the app thread pool;
 * otherwise it is inserted through ReadingMapDbAdapter on the pool. sendOfflineStatistics later
 * reads the stored rows, rebuilds each body with a fresh date and posts them one by one, deleting
 * the stored data only when every post succeeded. A post counts as delivered only on HTTP 204, and
 * pushes started by the process calls do not check that result.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap;

import android.database.Cursor;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.NetworkUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadingMapService {
    private final static String TAG = "ReadingMapService";
    private final static int RESPONSE_CODE_NO_CONTENT = 204;

    public ReadingMapService() {

    }

    /**
     * The single statistics string is wrapped in a list and the entity made for type builds the
     * request body. Offline, the raw string is stored with its type so sendOfflineStatistics can
     * rebuild the body later.
     */
    public void processStatisticsAsync(int type, final String statistics) {
        if (NetworkConnectionManager.isNetworkAvailable()) {
            ReadingMapEntity statisticslequest = ReadingMapEntity.createEntity(type);

            // The date is updated just before serializing, so the body carries the push time
            // rather than the time the entity was made.
            statisticslequest.updateDateBeforePush();
            ArrayList<String> list = new ArrayList<String>() {{
                add(statistics);
            }};
            pushStatisticsAsync(statisticslequest.serialize(list));
        } else {
            storeStatisticsAsync(type, statistics);
        }
    }

    public void processStatisticsAsync(ReadingMapEntity statisticsRequest) {
        // Invalid entities are neither sent nor stored; they are only logged, and only in debug
        // mode.
        if (statisticsRequest.isValid()) {
            if (NetworkConnectionManager.isNetworkAvailable()) {
                pushStatisticsAsync(statisticsRequest);
            } else {
                // Stored through serializeFrames, so the row keeps the frames that are later
                // rebuilt into a full body on resend.
                storeStatisticsAsync(statisticsRequest);
            }
        } else {
            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                Timber.w(TAG, "Not valid " + statisticsRequest.serialize());
            }
        }
    }

    public void sendOfflineStatistics() {
        // With no network the stored rows are left as they are for a later call.
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            return;
        }

        ThreadPool.TagedRunnable task = new ThreadPool.TagedRunnable(ReadingMapService.TAG) {
            @Override
            public void run() {
                Cursor cursor = ReadingMapDbAdapter.getData();
                if (cursor != null) {
                    int typeColumnIndex = cursor.getColumnIndex("type");
                    int jsonColumnIndex = cursor.getColumnIndex("message");

                    // The loop stops at the first post that returns false, so the remaining rows
                    // are not tried in this run.
                    boolean allSent = true;
                    while (allSent && cursor.moveToNext()) {
                        try {
                            ReadingMapEntity entity = ReadingMapEntity.createEntity(cursor.getInt(typeColumnIndex));
                            entity.updateDateBeforePush();
                            // The message column is parsed as a JSON array and handed to the
                            // entity for that row's type, with a fresh date.
                            String body = entity.serialize(new JSONArray(cursor.getString(jsonColumnIndex)));

                            allSent = pushStatistics(body);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    cursor.close();
                    // The delete happens only if every attempted post succeeded. After a failure,
                    // rows posted before it are also kept and are posted again on the next call.
                    if (allSent) {
                        ReadingMapDbAdapter.delete();
                    }
                }
            }
        };
        // The method returns before any row is read or sent.
        GApp.sInstance.getThreadPool().execute(task);
    }

    /**
     * An invalid entity returns false before its date is touched.
     */
    private boolean pushStatistics(ReadingMapEntity entity) {
        if (!entity.isValid()) {
            return false;
        }
        entity.updateDateBeforePush();
        String strData = entity.serialize();
        return pushStatistics(strData);
    }

    private void pushStatisticsAsync(ReadingMapEntity entity) {
        ThreadPool threadPool = GApp.sInstance.getThreadPool();
        threadPool.execute(pushStatisticsTask(entity));
    }

    private ThreadPool.TagedRunnable pushStatisticsTask(final ReadingMapEntity entity) {
        return new ThreadPool.TagedRunnable(TAG) {
            @Override
            public void run() {
                pushStatistics(entity);
            }
        };
    }

    private void pushStatisticsAsync(String statistics) {
        ThreadPool threadPool = GApp.sInstance.getThreadPool();
        threadPool.execute(pushStatisticsTask(statistics));
    }

    private ThreadPool.TagedRunnable pushStatisticsTask(final String statistics) {
        return new ThreadPool.TagedRunnable(TAG) {
            @Override
            public void run() {
                pushStatistics(statistics);
            }
        };
    }

    /**
     * Performs a blocking HTTP POST. Every caller here runs it on a thread-pool task rather than
     * the calling thread.
     */
    private boolean pushStatistics(String statistics) {
        if (TextUtils.isEmpty(statistics)) {
            return false;
        }

        Service service = ServiceManager.getPrimaryService();
        // With no primary service, or one that is not reachable, nothing is sent and false is
        // returned.
        if (service == null || !GApp.sInstance.getServiceReachability().isReachable(service)) {
            return false;
        }

        // The online token is needed to build the service URL below, so an empty token ends the
        // attempt.
        String userToken = PRRequests.getOnlineToken(service);

        if (TextUtils.isEmpty(userToken)) {
            return false;
        }

        String serviceUrl = ResourceUrl.ONLINE_SERVICES.getServiceUrl(
                service,
                userToken,
                "ReadArticles/Add");

        if (TextUtils.isEmpty(serviceUrl)) {
            return false;
        }

        HttpURLConnection conn = null;
        OutputStreamWriter writer = null;

        try {
            conn = NetworkUtils.createConnectionInstance(serviceUrl, "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The body is written as UTF-8, matching the JSON content type set above.
            writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                Timber.d(TAG, serviceUrl + " \n " + statistics);
            }

            writer.write(statistics);
            // Closing the writer finishes the request body before getResponseCode waits for the
            // reply.
            writer.close();

            int statusCode = conn.getResponseCode();

            // Only 204 No Content counts as success; for example, a 200 reply returns false and
            // leaves stored rows in place.
            return statusCode == RESPONSE_CODE_NO_CONTENT;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The finally block disconnects on both success and failure. A successful return value
            // is already fixed before it runs.
            if (conn != null) {
                conn.disconnect();
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    private void storeStatisticsAsync(ReadingMapEntity entity) {
        ThreadPool threadPool = GApp.sInstance.getThreadPool();
        threadPool.execute(storeStatisticsTask(entity));
    }

    private ThreadPool.TagedRunnable storeStatisticsTask(final ReadingMapEntity entity) {
        return new ThreadPool.TagedRunnable(TAG) {
            @Override
            public void run() {
                storeStatistics(entity);
            }
        };
    }

    private void storeStatistics(ReadingMapEntity entity) {
        // Only the frames are stored, not the full body, so the date and envelope are rebuilt when
        // the row is resent.
        ReadingMapDbAdapter.insert(entity.getType(), entity.serializeFrames());
    }

    private void storeStatisticsAsync(final int type, final String message) {
        ThreadPool threadPool = GApp.sInstance.getThreadPool();
        threadPool.execute(storeStatisticsTask(type, message));
    }

    private ThreadPool.TagedRunnable storeStatisticsTask(final int type, final String message) {
        return new ThreadPool.TagedRunnable(TAG) {
            @Override
            public void run() {
                storeStatistics(type, message);
            }
        };
    }

    /**
     * The message is stored unchanged under its type, to be parsed as a JSON array when it is
     * resent.
     */
    private void storeStatistics(int type, String message) {
        ReadingMapDbAdapter.insert(type, message);
    }}
