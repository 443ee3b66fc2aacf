/*
 * Runs device authorization and user sign-in for an activity on background AsyncTasks and reports
 * the outcome through the OnAuthorization callback. check() looks for a known service and, if one
 * exists, only settles the storage choice; if none exists it either reports an offline state or
 * runs authorize(), which may query the server's service info, reuse a known service, redirect to
 * sign-in or authorize the device, then starts catalog loading. Sign-in goes through
 * authorize(username, ..., Bundle) to fetch the services on offer, handleServices to narrow them
 * to one, and authorize(..., serviceName) to log in; authorizeByAuthKey logs in with a key
 * instead. Every flow stores its task in mTask, so cancel() and check() act only on the most
 * recent one. Each dialog keeps a one-shot flag so only the first button press or cancel acts.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.HttpResponseCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceAuthorizationChecker extends BaseChecker {

    /**
     * Id of the activity-managed progress dialog that the sign-in methods show with showDialog and
     * hideProgressDialog closes with dismissDialog.
     */
    private final static int DLG_PROGRESS = 1;

    /**
     * Read by the tasks when they run, not when they start; empty or null selects the primary
     * service and the no-URL branches, otherwise the URL is used for service lookup and every
     * server call.
     */
    private String mServerUrl;
    /**
     * May stay null, in which case authorized() does nothing.
     */
    private OnAuthorization mOnAuthorization;
    /**
     * Used only when no service is known and the network is down: true just notifies
     * mOnDialogDisplayed, false shows the NetworkConnectionChecker failure flow.
     */
    private final boolean showWebDialogOnFailed;
    /**
     * The task most recently started by any flow; each new flow overwrites it, so an older task
     * that is still running can no longer be reached by cancel().
     */
    private AsyncTask<Void, Void, ?> mTask = null;

    /**
     * Offline failures go through NetworkConnectionChecker rather than mOnDialogDisplayed.
     */
    public DeviceAuthorizationChecker(Activity activity) {
        this(activity, false);
    }

    public DeviceAuthorizationChecker(Activity activity, boolean showWebDialogOnFailed) {
        super(activity);
        this.showWebDialogOnFailed = showWebDialogOnFailed;
    }

    /**
     * Returns this so the callback can be set while the checker is being built.
     */
    public DeviceAuthorizationChecker setAuthorization(OnAuthorization authorization) {
        mOnAuthorization = authorization;
        return this;
    }

    /**
     * Set this before check() or any authorize call, because the background code reads the field
     * only when it runs.
     */
    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    /**
     * Interrupts the current task; its onPostExecute checks isCancelled() and returns, so no
     * dialog or callback follows.
     */
    @Override
    public void cancel() {
        if (mTask != null && (!mTask.isCancelled())) {
            mTask.cancel(true);
        }
    }

    /**
     * A task that is still pending or running makes this a no-op, so repeated calls do not start a
     * second lookup; a finished or cancelled task is replaced.
     */
    @Override
    public void check() {
        if (mTask != null && (mTask.getStatus() == AsyncTask.Status.PENDING || mTask.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }
        mTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // With no server URL the primary service is used; otherwise the service registered
                // for that URL.
                Service service = TextUtils.isEmpty(mServerUrl) ? ServiceManager.getPrimaryService() : ServiceManager.getByUrl(mServerUrl);
                if (service == null) {
                    // Only an offline device whose activity is still alive gets the failure UI; if
                    // the network is up, or the activity is already finishing, device
                    // authorization starts.
                    if (!NetworkConnectionManager.isNetworkAvailable() && !mActivity.isFinishing()) {
                        // The failure UI touches views, so it is posted to the main thread from
                        // the worker.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A subclass that returns true takes over the failure and no
                                // dialog or notification follows.
                                if (onNetworkCheckFailed())
                                    return;
                                // With the flag off, a NetworkConnectionChecker is built here and
                                // onCheckFailed() is called on it right away; its positive result
                                // retries device authorization, and the negative handler and
                                // message are passed through from this checker.
                                if (showWebDialogOnFailed) {
                                    if (mOnDialogDisplayed != null)
                                        mOnDialogDisplayed.onDialogDisplayed();
                                } else {
                                    ((NetworkConnectionChecker) new NetworkConnectionChecker(mActivity)
                                            .setPositiveResult(new OnPositiveResult() {
                                                @Override
                                                public void onPositiveResult() {
                                                    // Runs the full device authorization flow, including
                                                    // the service-info query when a URL is set.
                                                    authorize();
                                                }
                                            })
                                            .setNegativeResult(mOnNegativeResult)
                                            .setNegativeResultMessage(mNegativeResultMessage)).onCheckFailed();
                                }
                            }
                        });
                    } else {
                        authorize();
                    }
                } else {
                    // A known service needs no network work: only the storage choice is made, and
                    // the callback later gets false.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            defineStoragePolicy(false);
                        }
                    });
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hook for subclasses; the default false lets the standard offline handling run.
     */
    protected boolean onNetworkCheckFailed() {
        return false;
    }

    /**
     * Blocking call, so it runs only inside doInBackground. Listeners are attached to the
     * servicename and authorizedRequire child elements before sendRequest, which parses the reply
     * and fires them to fill the holder. A missing element leaves its field at null or false.
     */
    private ServiceInfoResponse getServiceInfo() throws Exception {
        final ServiceInfoResponse value = new ServiceInfoResponse();

        HttpRequestHelper helper = new HttpRequestHelper("get-service-info");

        helper.getResponseElement().getChild("servicename").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                value.mServiceName = body;
            }
        });

        helper.getResponseElement().getChild("authorizedRequire").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {

                // Only the exact text "1" sets the flag; "0", an empty body or any other text
                // leave it false.
                value.authorization = "1".equals(body);
            }
        });

        helper.sendRequest(null, mServerUrl);
        return value;
    }

    private void authorize() {
        mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

            // Lives on the task so both threads see it: doInBackground may replace it and
            // onPostExecute reads its authorization flag; the empty default means no redirect when
            // no URL is set.
            private ServiceInfoResponse serviceInfoResponse = new ServiceInfoResponse();

            @Override
            protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
                try {
                    // With a custom URL the server is asked first which service it runs and
                    // whether sign-in is required.
                    if (!TextUtils.isEmpty(mServerUrl)) {
                        try {
                            serviceInfoResponse = getServiceInfo();
                            if (!TextUtils.isEmpty(serviceInfoResponse.mServiceName)) {
                                // An already known service is reused with the new server URL
                                Service existServise = ServiceManager.getByName(serviceInfoResponse.mServiceName);
                                // Reusing the local service avoids a new device registration: it
                                // gets the new URL and is marked valid.
                                if (existServise != null) {
                                    existServise.setServerUrl(mServerUrl);
                                    existServise.setValid(true);
                                    // Cleared so onPostExecute goes to the success path instead of
                                    // redirecting to sign-in.
                                    serviceInfoResponse.authorization = false;
                                    return new NDAsyncTaskResult<Service>(existServise);
                                }
                            }
                        } catch (Throwable e) {
                            // Any failure here, even an Error, ends as a null result, which
                            // onPostExecute reports with the device authorization error dialog
                            // offering sign-in. The cast picks the T constructor, since a bare
                            // null would fit the Exception constructor too.
                            e.printStackTrace();
                            return new NDAsyncTaskResult<Service>((Service) null);
                        }
                    }
                    // No URL authorizes with the defaults. With a URL, a missing service name or
                    // no sign-in requirement authorizes against that URL, using the reported name
                    // or else the app's general service name. A name plus a sign-in requirement
                    // gives null and onPostExecute redirects. Example: servicename "X" unknown
                    // locally with authorizedRequire "1" redirects, with "0" calls authorize(url,
                    // "X"). An empty name with the flag set still authorizes here and then
                    // redirects.
                    return new NDAsyncTaskResult<Service>(TextUtils.isEmpty(mServerUrl)
                            ? DeviceAuthorizationManager.authorize()
                            : ((TextUtils.isEmpty(serviceInfoResponse.mServiceName) || !serviceInfoResponse.authorization)
                            ? DeviceAuthorizationManager.authorize(mServerUrl,
                            TextUtils.isEmpty(serviceInfoResponse.mServiceName) ? GApp.sInstance.getGeneralInfo().getServiceName() : serviceInfoResponse.mServiceName)
                            : null));
                } catch (Exception e) {
                    // The exception travels in the result and is rethrown by getResult() on the
                    // main thread, where the catch blocks below sort it by type.
                    return new NDAsyncTaskResult<Service>(e);
                }
            }

            @Override
            protected void onPostExecute(NDAsyncTaskResult<Service> result) {
                // A closing activity or a cancelled task must not get dialogs or callbacks.
                if (mActivity.isFinishing() || isCancelled())
                    return;
                // The sign-in redirect is checked before the result, so it wins even when a
                // service came back.
                if (serviceInfoResponse.authorization) {
                    onAuthorizationRedirect(mServerUrl);
                    return;
                }
                try {
                    // getResult() rethrows any stored exception; a null service with no exception
                    // is the plain failure case.
                    if (result.getResult() != null) {
                        // The storage choice may wait on a dialog before calling the callback,
                        // while catalog loading starts at once for the new service.
                        defineStoragePolicy(true);
                        startCatalogLoading(result.getResult());
                    } else {
                        showDeviceAuthorizationErrorDialog(true, mActivity.getString(R.string.error_device_authorization));
                    }
                } catch (IOException e) {
                    // Connection failures get the dialog without the sign-in button.
                    e.printStackTrace();
                    showDeviceAuthorizationErrorDialog(false, mActivity.getString(R.string.error_connection));
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    if (TextUtils.isEmpty(message))
                        message = mActivity.getString(R.string.error_device_authorization);
                    // The server's error code is put in front of the text, e.g. code 5 with
                    // message "Denied" becomes "5: Denied".
                    message = e.getResponseErrorCode() + ": " + message;
                    showDeviceAuthorizationErrorDialog(true, message);
                } catch (Exception e) {
                    e.printStackTrace();
                    showDeviceAuthorizationErrorDialog(true, mActivity.getString(R.string.error_device_authorization));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the device authorization failure dialog; nothing is shown once the activity is
     * finishing. Retry runs authorize() again, Cancel or Back cancels the current task, and Sign
     * in, when present, calls onAuthorizationRedirect(null). Errors from building or showing the
     * dialog are printed and swallowed.
     */
    protected void showDeviceAuthorizationErrorDialog(final boolean showSignIn, final String message) {
        if (mActivity.isFinishing())
            return;
        // One flag for every button and for cancel, so only the first action runs even if events
        // arrive twice.
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error_device_authorization)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mActivity.isFinishing())
                                return;
                            if (flag.value)
                                return;
                            flag.value = true;
                            dialog.dismiss();
                            // Cancels this checker's current task, not just the dialog.
                            cancel();
                        }
                    })
                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mActivity.isFinishing())
                                return;
                            if (flag.value)
                                return;
                            flag.value = true;
                            dialog.dismiss();
                            authorize();
                        }
                    })
                    .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mActivity.isFinishing())
                                return;
                            if (flag.value)
                                return;
                            flag.value = true;
                            dialog.dismiss();
                            cancel();
                        }
                    });
            // Sign-in failures add the sign-in button and put the sign-in explanation in front of
            // the given message.
            if (showSignIn) {
                builder.setNeutralButton(R.string.sing_in, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mActivity.isFinishing())
                            return;
                        if (flag.value)
                            return;
                        flag.value = true;
                        dialog.dismiss();
                        // null marks a redirect from the button, as opposed to the server URL
                        // passed when the server requires sign-in.
                        onAuthorizationRedirect(null);
                    }
                });
                builder.setMessage(mActivity.getString(R.string.error_device_authorization_signin) + "\n" + message);
            } else {
                builder.setMessage(message);
            }
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses; the default does nothing, so without an override both the sign-in
     * redirect and the sign-in button end the flow silently.
     */
    protected void onAuthorizationRedirect(String serverUrl) {

    }

    /**
     * dismissDialog throws IllegalArgumentException for an id that was never shown with
     * showDialog; catching it lets callers close the progress dialog without checking whether it
     * was opened.
     */
    private void hideProgressDialog() {
        try {
            mActivity.dismissDialog(DLG_PROGRESS);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog first, then posts the alert to the main thread so either thread
     * can call it; OK only closes the alert and starts nothing.
     */
    private void showAlertDialog(final String msg) {
        hideProgressDialog();
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title).setMessage(msg)
                        .setPositiveButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mActivity.isFinishing())
                                    return;
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * Single exit point to the callback; a null listener makes the result go nowhere.
     */
    protected void authorized(boolean deviceAuthorized) {
        if (mOnAuthorization != null) {
            mOnAuthorization.onAuthorization(deviceAuthorized);
        }
    }

    /**
     * First step of credential sign-in: shows progress and fetches the services the account can
     * use, as a map from service name to the label shown in the picker. args is only carried into
     * the retry call.
     */
    public void authorize(final String username, final String password, final String customServiceName, final Bundle args) {
        if (mActivity.isFinishing()) return;
        // Stays open until handleServices, a failure dialog or hideProgressDialog closes it.
        mActivity.showDialog(DLG_PROGRESS);
        mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<HashMap<String, String>>>() {

            @Override
            protected NDAsyncTaskResult<HashMap<String, String>> doInBackground(Void... params) {
                try {
                    return new NDAsyncTaskResult<HashMap<String, String>>(DeviceAuthorizationManager.getAvailableServices(mServerUrl,
                            username, password, customServiceName));
                } catch (Exception e) {
                    return new NDAsyncTaskResult<HashMap<String, String>>(e);
                }
            }

            @Override
            protected void onPostExecute(NDAsyncTaskResult<HashMap<String, String>> result) {
                if (mActivity.isFinishing() || isCancelled())
                    return;
                // Stays null on any failure, and handleServices then just closes the progress
                // dialog.
                HashMap<String, String> map = null;
                // Shared by both buttons of the connection dialog so only one of them acts.
                final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                try {
                    map = result.getResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The progress dialog is closed before the non-cancelable retry dialog so the
                    // two do not stack.
                    hideProgressDialog();
                    new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.error_connection))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    // Retry repeats the whole lookup with the same arguments.
                                    authorize(username, password, customServiceName, args);
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.cancel();
                                    // Cancel also stops this checker's current task.
                                    DeviceAuthorizationChecker.this.cancel();
                                }
                            }).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialog(mActivity.getString(R.string.error_user_authorization));
                    // Failed credential lookups are logged as an analytics page view.
                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button/unsuccessful");
                }
                // After cancel() from the dialog above, or a closing activity, service handling is
                // skipped.
                if (mActivity.isFinishing() || isCancelled()) {
                    return;
                }
                // Also runs after a failure, with a null map, which only closes the progress
                // dialog.
                handleServices(username, password, customServiceName, map);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the service to sign in to. A null map only closes progress. Services where this user
     * name, compared case-insensitively, is already a valid registered user are dropped. If all
     * are dropped an alert says so, one left signs in directly, several open a picker. Example:
     * map {A: "Alpha", B: "Beta"} with the user already active on A leaves [B], and sign-in to B
     * starts at once.
     */
    public void handleServices(final String username, final String password, final String customServiceName, final HashMap<String, String> map) {
        if (map == null) {
            hideProgressDialog();
            return;
        }
        final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
        // Holds keys, not labels, so the picked index can be mapped back to a service name.
        final ArrayList<String> availableServices = new ArrayList<String>();
        for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext(); ) {
            String serviceName = iter.next();
            Service service = ServiceManager.getByName(serviceName);
            if (service != null && service.isRegisteredUser() && service.getUserName().equalsIgnoreCase(username) && service.isValid()) {
                continue;
            }
            availableServices.add(serviceName);
        }
        // Checked after the loop and before any dialog work.
        if (mActivity.isFinishing())
            return;
        hideProgressDialog();
        // The map must be non-empty for this alert, so it fires only when every offered service
        // was filtered out.
        if (map.size() > 0 && availableServices.isEmpty()) {
            hideProgressDialog();
            showAlertDialog(mActivity.getString(R.string.error_user_name_is_already_activated));
        } else {
            if (availableServices.size() == 1) {
                authorize(username, password, customServiceName, availableServices.get(0));
            } else {
                hideProgressDialog();
                // Labels come from the map values in the same order as availableServices, so the
                // picker index selects the matching key.
                String[] serviceList = new String[availableServices.size()];
                for (int i = 0; i < availableServices.size(); i++) {
                    serviceList[i] = map.get(availableServices.get(i));
                }
                new AlertDialog.Builder(mActivity)
                        .setTitle(mActivity.getString(R.string.authorization_select_service))
                        .setItems(serviceList, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mActivity.isFinishing()) return;
                                // Only the first tap starts a sign-in.
                                if (flag.value) return;
                                flag.value = true;
                                dialog.dismiss();
                                authorize(username, password, customServiceName, availableServices.get(which));
                            }
                        }).show();
            }
        }
    }

    /**
     * Second step of credential sign-in: any local service with this name is deauthorized first,
     * then a fresh authorization is made with the credentials. Success with a registered user
     * loads the catalog and calls the callback with true; any other result gets no callback.
     */
    public void authorize(final String username, final String password, final String customServiceName, final String serviceName) {
        if (mActivity.isFinishing()) return;
        mActivity.showDialog(DLG_PROGRESS);
        mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

            @Override
            protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
                try {
                    Service service = ServiceManager.getByName(serviceName);
                    if (service != null) {
                        DeviceAuthorizationManager.deauthorize(service, false);
                    }
                    // The server URL, service name, credentials and customServiceName all go to a
                    // single authorization call.
                    return new NDAsyncTaskResult<Service>(DeviceAuthorizationManager.authorize(mServerUrl,
                            serviceName, username, password, customServiceName));
                } catch (Exception e) {
                    return new NDAsyncTaskResult<Service>(e);
                }
            }

            @Override
            protected void onPostExecute(NDAsyncTaskResult<Service> result) {
                if (mActivity.isFinishing() || isCancelled())
                    return;
                Service service = null;
                final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                try {
                    // getResult() rethrows the exception from the worker, which the catches below
                    // handle by type.
                    service = result.getResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Connection failures offer a retry that reruns this sign-in with the same
                    // arguments.
                    new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.error_connection))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    // Retry runs the full step again, including the
                                    // deauthorization.
                                    authorize(username, password, customServiceName, serviceName);
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.cancel();
                                    DeviceAuthorizationChecker.this.cancel();
                                }
                            }).show();
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    // Codes 200 and 201 from the server each have their own alert text; every
                    // other code falls to the default dialog.
                    switch (e.getResponseErrorCode()) {
                        case 200: {
                            showAlertDialog(mActivity.getString(R.string.error_response_200));
                        }
                        break;
                        case 201: {
                            showAlertDialog(mActivity.getString(R.string.error_response_201));
                        }
                        break;
                        default: {
                            // The server's own message is shown only if it is non-empty and
                            // HttpResponseCodes flags the code as unknown; otherwise the generic
                            // sign-in error text is used.
                            new AlertDialog.Builder(mActivity)
                                    .setMessage((!TextUtils.isEmpty(e.getMessage()) && HttpResponseCodes.isUnknownError(e.getResponseErrorCode()))
                                            ? e.getMessage() : mActivity.getString(R.string.error_user_authorization))
                                    .setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (mActivity.isFinishing())
                                                return;
                                            if (flag.value)
                                                return;
                                            flag.value = true;
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (mActivity.isFinishing())
                                                return;
                                            if (flag.value)
                                                return;
                                            flag.value = true;
                                            dialog.cancel();
                                            DeviceAuthorizationChecker.this.cancel();
                                        }
                                    }).show();
                            // Failed sign-ins with an unhandled response code are logged as an
                            // analytics page view.
                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/unsuccessful");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.error_user_authorization))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.cancel();
                                    DeviceAuthorizationChecker.this.cancel();
                                }
                            }).show();
                }
                // Runs after every branch, error or success, so the progress dialog is always
                // closed; a second close after showAlertDialog is harmless.
                hideProgressDialog();
                // Only a registered user counts as signed in; a null service or one without a
                // registered user ends without a callback.
                if (service != null && service.isRegisteredUser()) {
                    // Its return value is not used here.
                    Catalog.getCatalog(service);
                    authorized(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Key-based sign-in: deauthorizes the primary service, then authorizes with the key under the
     * app's general service name. It mirrors the credential sign-in step, and authProvider appears
     * only in the analytics paths and the retry call.
     */
    public void authorizeByAuthKey(final String authKey, final String customServiceName, final String authProvider) {
        if (mActivity.isFinishing()) return;
        mActivity.showDialog(DLG_PROGRESS);
        mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

            @Override
            protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
                try {
                    // The primary service is replaced here, not one chosen by name.
                    Service service = ServiceManager.getPrimaryService();
                    if (service != null) {
                        DeviceAuthorizationManager.deauthorize(service, false);
                    }
                    return new NDAsyncTaskResult<Service>(DeviceAuthorizationManager.authorizeByKey(mServerUrl,
                            GApp.sInstance.getGeneralInfo().getServiceName(),
                            authKey, customServiceName));
                } catch (Exception e) {
                    return new NDAsyncTaskResult<Service>(e);
                }
            }

            @Override
            protected void onPostExecute(NDAsyncTaskResult<Service> result) {
                if (mActivity.isFinishing() || isCancelled())
                    return;
                Service service = null;
                final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
                try {
                    // getResult() rethrows the worker's exception for the catches below.
                    service = result.getResult();
                } catch (IOException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.error_connection))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    // Retry repeats the key sign-in with the same key, service
                                    // name and provider.
                                    authorizeByAuthKey(authKey, customServiceName, authProvider);
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.cancel();
                                    DeviceAuthorizationChecker.this.cancel();
                                }
                            }).show();
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    // Same response-code handling as the credential sign-in step.
                    switch (e.getResponseErrorCode()) {
                        case 200: {
                            showAlertDialog(mActivity.getString(R.string.error_response_200));
                        }
                        break;
                        case 201: {
                            showAlertDialog(mActivity.getString(R.string.error_response_201));
                        }
                        break;
                        default: {
                            new AlertDialog.Builder(mActivity)
                                    .setMessage((!TextUtils.isEmpty(e.getMessage()) && HttpResponseCodes.isUnknownError(e.getResponseErrorCode()))
                                            ? e.getMessage() : mActivity.getString(R.string.error_user_authorization))
                                    .setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (mActivity.isFinishing())
                                                return;
                                            if (flag.value)
                                                return;
                                            flag.value = true;
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (mActivity.isFinishing())
                                                return;
                                            if (flag.value)
                                                return;
                                            flag.value = true;
                                            dialog.cancel();
                                            DeviceAuthorizationChecker.this.cancel();
                                        }
                                    }).show();
                            // The provider is part of the analytics path, e.g. provider "p" gives
                            // "/pressreader/authorize/social/p/unsuccessful".
                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + authProvider + "/unsuccessful");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(mActivity)
                            .setMessage(mActivity.getString(R.string.error_user_authorization))
                            .setCancelable(false)
                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (mActivity.isFinishing())
                                        return;
                                    if (flag.value)
                                        return;
                                    flag.value = true;
                                    dialog.cancel();
                                    DeviceAuthorizationChecker.this.cancel();
                                }
                            }).show();
                    // Unexpected errors are logged under the same provider path as unhandled
                    // response codes.
                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + authProvider + "/unsuccessful");
                }
                // Runs after every branch, so the progress dialog is closed whatever the outcome.
                hideProgressDialog();
                // Success means a registered user; only then does the catalog load and the
                // callback get true.
                if (service != null && service.isRegisteredUser()) {
                    Catalog.getCatalog(service);
                    authorized(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Settles where data is stored, then calls the callback with the given flag. If external
     * storage is writable, or internal storage was already allowed, the callback runs at once;
     * otherwise a non-cancelable dialog asks first and either answer saves the choice and calls
     * the callback.
     */
    private void defineStoragePolicy(final boolean deviceAuthorized) {
        boolean externalStorage = DataStorageHelper.isExternalStorageWriteable();
        // A saved "no" stores false, so the question comes up again on the next pass.
        if (!externalStorage && !GApp.sInstance.getUserSettings().isInternalStorageAvailable()) {
            // Free space in whole megabytes, rounded down: 157286400 bytes / 1048576 = 150, shown
            // as "150".
            String internalSize = Long.toString(DataStorageHelper.getAvailableSpaceBytes(DataStorageHelper.getInternalDir()) / (1024 * 1024));
            String message = mActivity.getString(R.string.dlg_confirm_use_internal_memory, internalSize);
            final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
            Activity activity = mActivity;
            // An activity embedded as a child uses its parent as the dialog's context.
            if (activity.isChild()) {
                activity = mActivity.getParent();
            }
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mActivity.isFinishing())
                                return;
                            if (flag.value)
                                return;
                            flag.value = true;
                            dialog.cancel();
                            // The stored answer is what the check above reads on later passes.
                            GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
                            authorized(deviceAuthorized);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mActivity.isFinishing())
                                return;
                            if (flag.value)
                                return;
                            flag.value = true;
                            dialog.cancel();
                            GApp.sInstance.getUserSettings().setInternalStorageAvailable(false);
                            authorized(deviceAuthorized);
                        }
                    })
                    .show();
        } else {
            // No question needed, so the callback runs directly.
            authorized(deviceAuthorized);
        }
    }

    /**
     * Starts a catalog update only when the catalog exists, is empty and is not already updating,
     * so a second concurrent update is not started.
     */
    private void startCatalogLoading(Service service) {
        Catalog catalog = Catalog.getCatalog(service);
        if (catalog != null && catalog.isEmpty() && !catalog.isUpdating()) {
            catalog.update();
        }
    }

    /**
     * Gets false when check() found an existing service and true after device authorization or a
     * sign-in that succeeded.
     */
    public interface OnAuthorization {
        void onAuthorization(boolean deviceAuthorized);
    }

    /**
     * Filled by the SAX listeners in getServiceInfo; a missing element leaves null or false.
     */
    private static class ServiceInfoResponse {
        public String mServiceName;
        public boolean authorization;
    }

    /**
     * Carries either a value or an exception from doInBackground to onPostExecute. Each
     * constructor sets one field and leaves the other null.
     */
    public static class NDAsyncTaskResult<T> {

        private T mResult;

        private Exception mException;

        /**
         * A stored exception wins and is rethrown as is, so callers must catch Exception;
         * otherwise the value, possibly null, is returned.
         */
        public T getResult() throws Exception {
            if (mException != null) {
                throw mException;
            }
            return mResult;
        }

        /**
         * Wraps a value, which may be null; getResult() then returns it.
         */
        public NDAsyncTaskResult(T result) {
            mResult = result;
        }

        /**
         * Wraps a failure; getResult() will rethrow it.
         */
        public NDAsyncTaskResult(Exception exception) {
            mException = exception;
        }
    }
}
