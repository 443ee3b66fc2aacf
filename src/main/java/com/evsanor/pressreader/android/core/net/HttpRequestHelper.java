/*
 * Builds XML POST requests for a delivery-queue service, sends them over HttpURLConnection and
 * parses the XML replies, either through android.sax element listeners or through an XmlNode tree.
 * An instance holds one request type and body and is set up with chained setters. sendRequest
 * wraps the body in a template that can carry client info, prepends an auth block when one
 * applies, posts it, parses the reply into error fields, then acts on the error code and on common
 * commands. Server URLs come from a static table chosen in the static initializer. Commands from
 * every reply pile up in one shared static list. Static GET helpers fetch content for a SAX
 * handler, as a string or into a file.
 */
package com.evsanor.pressreader.android.core.net;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.XmlHelper;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Each instance describes one request; its parser is chosen in the constructor and the error
 * fields it fills are read by sendRequest right after parsing.
 */
public class HttpRequestHelper {
    
    /**
     * A command element from a reply; Name comes from its name attribute and Data from the text of
     * its data child.
     */
    public static class NDCommand {
        
        /**
         * Constants must match the name attribute exactly, because valueOf is case-sensitive; an
         * unknown name throws IllegalArgumentException from inside the parser. reload_catalog and
         * ReloadCatalog are handled alike by processCommonCommands.
         */
        public enum Type {
            Alert,
            reload_catalog,
            ReloadCatalog,
            Action
        }
        
        public Type Name;
        public String Data;
        
    }
    
    public static class InvalidResponseException extends Exception {
        private static final long serialVersionUID = 9043270468169466092L;
    }
    
    /**
     * Carries the server's error code and message; sendRequest throws it for any nonzero code
     * except 204.
     */
    public static class ResponseException extends Exception {
        private static final long serialVersionUID = -8076145540163767885L;
        
        private final int mResponseErrorCode;
        private final String mResponseErrorMessage;
        
        public ResponseException(int responseErrorCode, String responseErrorMessage) {
            mResponseErrorCode = responseErrorCode;
            mResponseErrorMessage = responseErrorMessage;
        }
        
        public int getResponseErrorCode() {
            return mResponseErrorCode;
        }

        /**
         * Returns the server's message, which is null when the reply had an error-code but no
         * error-message.
         */
        @Override
        public String getMessage() {
            return mResponseErrorMessage;
        }
        
    }

    private static final String TAG = "HttpRequestHelper";
    
    /**
     * Milliseconds (30 seconds); used as both the connect and the read timeout unless a caller
     * passes its own.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 30 * 1000;
    /**
     * Maps server names to endpoint URLs; getServers returns these keys in HashMap order, which is
     * unspecified.
     */
    private static final HashMap<String, String> sServerList = new HashMap<String, String>();
    /**
     * Fallback endpoint used when a service has no URL of its own or a caller passes an empty URL.
     */
    private static String sServiceUrl;
    
    static {
        sServerList.put("Productive", "https://secure.queue-host.example/epaper/services/deliveryqueue.ashx");
        sServerList.put("test/dev1", "https://secure.queue-host.example/test/dev1/services/DeliveryQueue.ashx");
        sServerList.put("test/dev1_test", "https://secure.queue-host.example/test/dev1_test/services/DeliveryQueue.ashx");
        sServerList.put("test/21", "https://www.edition-host.example/test/site21/services/DeliveryQueue.ashx");
        sServerList.put("test/dev2", "http://www.edition-host.example/test/dev2-dq/services/deliveryqueue.ashx");
        sServerList.put("test/qa", "https://secure.queue-host.example/test/qa/services/DeliveryQueue.ashx");
        // Productive is set first so sServiceUrl has a value even if the debug server name below
        // is not in the table, since setCurrentServer ignores unknown names.
        setCurrentServer("Productive");
        
        if (GApp.sInstance.getUserSettings().isDebugMode()) {
            setCurrentServer(GApp.sInstance.getUserSettings().getDebugServerName());
        }
        
        // Shared by every instance and filled by whichever request parses a command; the
        // LinkedList has no synchronization of its own.
        mCommands = new LinkedList<HttpRequestHelper.NDCommand>();
    }
    
    // Member variables    
    private static final List<NDCommand> mCommands;
    
    private String mRequestBody = "";
    
    private String mRequestType;
    private RootElement mRootElement;
    /**
     * When true and a service is given, an auth block is prepended to the body, and sendRequest
     * also rejects a service that is not valid.
     */
    private boolean mAppendAuthInfo = true;
    private boolean mAppendClientInfo = true;
    private Element mResponseElement;
    /**
     * Stays 0 unless a parsed response element carries an error-code; sendRequest branches on it
     * after the connection is closed.
     */
    private int mResponseErrorCode;
    private String mResponseErrorMessage;
    
    private XmlNode mRootNode;
    private boolean mUseXmlNode;
    /**
     * Set only in XmlNode mode, to the last response element found at the top level.
     */
    private XmlNode mResponseNode;

    // Static methods
    public static void setCurrentServer(String serverName) {
        String serverUrl = sServerList.get(serverName);
        if (!TextUtils.isEmpty(serverUrl)) {
            sServiceUrl = serverUrl;
        }

    }
    
    /**
     * A service with its own non-empty URL wins; a null service, or one without a URL, falls back
     * to the current table entry.
     */
    public static String getServerUrl(Service service) {
        if (service == null || TextUtils.isEmpty(service.getServerUrl())) {
            return sServiceUrl;
        }
        return service.getServerUrl();
    }
    
    public static void restoreProductiveServer() {
        setCurrentServer("Productive");
    }
    
    public static String[] getServers() {
        int idx = 0;
        String[] lst = new String[sServerList.size()];
        for (String s : sServerList.keySet()) {
            lst[idx] = s;
            ++idx;
        }
        return lst;
    }
    
    public HttpRequestHelper(String requestType) {
        this(requestType, false, false);
    }
    
    public HttpRequestHelper(String requestType, boolean ignoreErrors) {
        this(requestType, ignoreErrors, false);
    }
    
    /**
     * A null or empty requestType throws NullPointerException. useXmlNode picks the parser.
     * ignoreErrors only matters in SAX mode; the XmlNode path always reads the error fields.
     */
    public HttpRequestHelper(String requestType, boolean ignoreErrors, boolean useXmlNode) {
        if (TextUtils.isEmpty(requestType)) {
            throw new NullPointerException();
        }
        
        mRequestType = requestType;
        mUseXmlNode = useXmlNode;
        
        if (mUseXmlNode) {
            mRootNode = new XmlNode();
        } else {
            mRootElement = new RootElement("nd");
            
            // The listeners follow nd/command and nd/command/data; the wrapper lets the start
            // listener and the data listener share the current command, because anonymous classes
            // can only capture effectively final locals.
            Element commandElement = mRootElement.getChild("command");
            final NDWrapper<NDCommand> wrapper = new NDWrapper<NDCommand>();
            commandElement.setStartElementListener(new StartElementListener() {
    
                @Override
                public void start(Attributes attributes) {
                    wrapper.value = new NDCommand();
                    wrapper.value.Name = NDCommand.Type.valueOf(attributes.getValue("name"));
                    // The command joins the shared list at its start tag, so Data stays null until
                    // a data child ends.
                    mCommands.add(wrapper.value);
                }
                
            });
            Element dataElement = commandElement.getChild("data");
            dataElement.setEndTextElementListener(new EndTextElementListener() {
        
                @Override
                public void end(String body) {
                    // Data goes to the most recently started command.
                    wrapper.value.Data = body;
                }
                
            });
    
            mResponseElement = mRootElement.getChild("response");
            // With ignoreErrors no listeners are attached, so mResponseErrorCode stays 0 and
            // sendRequest never throws ResponseException for server-reported errors.
            if (!ignoreErrors) {
                mResponseElement.setStartElementListener(new StartElementListener() {
    
                    @Override
                    public void start(Attributes attributes) {
                        // Reset at each response start tag, so a later response without an
                        // error-code clears an earlier one.
                        mResponseErrorCode = 0;
                        mResponseErrorMessage = null;
                    }
                });
                Element errorCodeElement = mResponseElement.getChild("error-code");
                errorCodeElement.setEndTextElementListener(new EndTextElementListener() {
        
                    @Override
                    public void end(String body) {
                        // Non-numeric text throws NumberFormatException and aborts the parse.
                        mResponseErrorCode = Integer.parseInt(body);
                    }
                    
                });
                Element errorMessageElement = mResponseElement.getChild("error-message");
                errorMessageElement.setEndTextElementListener(new EndTextElementListener() {
        
                    @Override
                    public void end(String body) {
                        mResponseErrorMessage = body;
                    }
                    
                });
            }
        }
        
        
    }
    
    /**
     * Returns a format string with two %s slots, request type then body. In the client-info branch
     * the client values are formatted in first and each %%s becomes %s, ready for the second
     * String.format in sendRequest and getRequestHash. Client values are XML-encoded here; the
     * type and body are inserted later without encoding.
     */
    private String getRequestTemplate() {
        String ds = GApp.sInstance.getGeneralInfo().getServiceName();
        String requestStr = "<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><request id='0' type='%s'>%s</request></nd>";
        if (mAppendClientInfo) {
            requestStr = String.format("<?xml version='1.0' encoding='UTF-8'?><nd version='1.0'><client-info>" +
                    "<software>PRAndroid</software><version>%s</version><app-version>%s</app-version>" +
                    "<client-type>PC</client-type><client-subtype>Tablet</client-subtype>" +
                    "<system-manufacturer>%s</system-manufacturer><system-model>%s</system-model>" + 
                    "<installkey1>%s</installkey1><client-locale-language>%s</client-locale-language>" +
                    "<client-locale-country>%s</client-locale-country><client-locale-variant>%s</client-locale-variant>" +
                    "<application-id>%s</application-id>" + 
                    "<default-service-name>%s</default-service-name>" + 
                    "<device-token>%s</device-token>" +
                    "</client-info>" +
                    "<request id='0' type='%%s'>%%s</request></nd>",
                    XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getCodeVersion()),
                    XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getAppVersion()),
                    XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getSystemManufacturer()),
                    XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getSystemModel()),
                    XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getAffiliation()),
                    XmlHelper.XmlEncode(Language.convertIsoJava2Net(Locale.getDefault().getLanguage())),
                    XmlHelper.XmlEncode(Locale.getDefault().getCountry()),
                    XmlHelper.XmlEncode(Locale.getDefault().getVariant()),
                    XmlHelper.XmlEncode(GApp.sInstance.getPackageName()),
                    XmlHelper.XmlEncode(ds),
                    XmlHelper.XmlEncode(GApp.sInstance.getUserSettings().getPushId()));
        }
        return requestStr;
    }
    
    public String getRequestType() {
        return mRequestType;
    }
    
    /**
     * The body is inserted into the request as raw XML, not encoded.
     */
    public HttpRequestHelper setRequestBody(String body) {
        mRequestBody = body;
        return this;
    }
    
    /**
     * Turns off automatic auth so the block is not added twice, and uses the auth block with extra
     * placed inside the authentication element as the whole body. service must be non-null, since
     * buildAuthInfo dereferences it. Turning off auth also skips the validity check in
     * sendRequest.
     */
    public HttpRequestHelper setExtendedAuthRequestBody(Service service, String extra) {
        mAppendAuthInfo = false;
        mRequestBody = buildAuthInfo(service, extra);
        return this;
    }

    /**
     * Each key becomes an element wrapping its value, rendered by %s (so a null value becomes
     * "null") and then XML-encoded; keys are not encoded. For example, key id with value 7 gives
     * <id>7</id>. Element order follows the Bundle's keySet.
     */
    public HttpRequestHelper setRequestBody(Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            sb.append(String.format("<%1$s>%2$s</%1$s>", key, XmlHelper.XmlEncode(String.format("%s", params.get(key)))));
        }
        mRequestBody = sb.toString();
        return this;
    }
    
    public HttpRequestHelper setAppendAuthInfo(boolean appendAuthInfo) {
        mAppendAuthInfo = appendAuthInfo;
        return this;
    }
    
    public HttpRequestHelper setAppendClientInfo(boolean appendClientInfo) {
        mAppendClientInfo = appendClientInfo;
        return this;
    }
    
    /**
     * Callers attach listeners to children of this element before sendRequest to read their own
     * results; it is null in XmlNode mode.
     */
    public Element getResponseElement() {
        return mResponseElement;
    }
    
    /**
     * Null until a response element has been parsed in XmlNode mode.
     */
    public XmlNode getResponseNode() {
        return mResponseNode;
    }
    
    /**
     * Returns the shared live list, not a copy, so changes by callers are seen by every instance.
     */
    public static List<NDCommand> getCommands() {
        return mCommands;
    }
    
    /**
     * CRC32 over the resolved URL plus the full request text, built the same way as the default
     * sendRequest path, so identical requests hash alike. Locale, push id and the other client
     * info are part of the text, so a change to any of them changes the hash.
     */
    public String getRequestHash(Service service) {
        String reqBody = String.format(getRequestTemplate(), mRequestType, getRequestBody(service));
        // The hash uses the same server URL that sendRequest resolves for the service.
        return FileUtil.computeCRC32(getServerUrl(service) + reqBody);
    }
    
    public void sendRequest(Service service) throws Exception {
        sendRequest(service, getServerUrl(service));
    }
    
    public void sendRequest(Service service, int customTimeout) throws Exception {
        sendRequest(service, getServerUrl(service), customTimeout);
    }
    
    public void sendRequest(Service service, String serverUrl) throws Exception {
        sendRequest(service, serverUrl, CONNECTION_CONNECT_TIMEOUT);
    }
    
    /**
     * Runs in this order: network check, validity check, POST of the body, marking the service
     * reachable, parsing, error-code handling, then common commands.
     */
    public void sendRequest(Service service, String serverUrl, int customTimeout) throws Exception {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            throw new IOException("No network connection");
        }
        
        // The check applies only when auth is appended; with a null service, or with auth off, an
        // invalid service is not rejected here.
        if (mAppendAuthInfo && service != null && !service.isValid()) {
            throw new IllegalArgumentException("Service is not valid");
        }
        
        // An empty URL falls back to sServiceUrl, not to the service's own URL.
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = sServiceUrl;
        }
        
        URL url = new URL(serverUrl);
        
        
        HttpURLConnection conn = null;
        InputStream is = null;
        
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setDoOutput(true);
            conn.setConnectTimeout(customTimeout);
            conn.setReadTimeout(customTimeout);
            
            conn.setRequestProperty("User-Agent", String.format("PressReader/%s (Android; %s; %s)", GApp.sInstance.getGeneralInfo().getCodeVersion(), GApp.sInstance.getGeneralInfo().getPackageName(), GApp.sInstance.getGeneralInfo().getAppVersion()));
            

            {
                // The body is written and both streams are closed before the response is
                // requested.
                OutputStream out = conn.getOutputStream();
                OutputStreamWriter osw = null;
                String reqBody;
                try {
                    osw = new OutputStreamWriter(out, "UTF-8");
                    reqBody = String.format(getRequestTemplate(), mRequestType, getRequestBody(service));
                    osw.write(reqBody);
                } finally {
                    if (osw != null)
                        osw.close();
                    out.close();
                }
            
                Timber.d("DeliveryQueue", mRequestType + "@" + serverUrl + " [RQ]: " + reqBody);
            }
            

            // The elapsed time logged in debug mode runs from after the body is written to after
            // the whole reply has been read.
            long nStartTime = System.currentTimeMillis();

            is = conn.getInputStream();
            // getInputStream throws IOException for HTTP error statuses, so reaching here means
            // HTTP success. The service is marked valid and reachable even if the XML later
            // carries an error code.
            if (service != null) {
                service.updateReachableTime();
                service.setValid(true);
            }
            
            // Debug mode reads the whole reply with readLine, which drops line breaks and uses the
            // platform default charset, logs it, then parses the string.
            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    String str = sb.toString();
                    Timber.d("DeliveryQueue", mRequestType + "@" + serverUrl + " (wc:" + conn.getHeaderFields().get("wc") + "), " + (System.currentTimeMillis() - nStartTime) + "ms, [RS]: " + str);
                    if (mUseXmlNode) {
                        mRootNode.parse(str);
                        processResponseNode();
                    } else {
                        Xml.parse(str, mRootElement.getContentHandler());
                    }
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }
            } else {
                if (mUseXmlNode) {
                    mRootNode.parse(is);
                    processResponseNode();
                } else {
                    // Outside debug mode the stream is parsed directly as UTF-8.
                    Xml.parse(is, Xml.Encoding.UTF_8, mRootElement.getContentHandler());
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        // Errors are handled after the connection is released, using whatever the parser left in
        // the error fields.
        if (mResponseErrorCode != 0) {
            Timber.e(TAG, mResponseErrorMessage + " (" + mResponseErrorCode + ") on " + mRequestType);
            if (service != null) {
                // Codes 203, 204 and 206 mark the service invalid and force a reachability check.
                if (mResponseErrorCode == 203 || mResponseErrorCode == 204 || mResponseErrorCode == 206) {
                    service.setValid(false);
                    GApp.sInstance.getServiceReachability().force();
                }
            }
            // For 204 no exception is thrown. If the device-id algorithm is above 5, the id is
            // reinitialized; when initDeviceId returns 5, the database, storage and service are
            // wiped and the device is authorized again. After a 500 ms pause the request is
            // retried with the default URL and timeout, not the serverUrl or customTimeout passed
            // in. If the algorithm is 5 or less, execution continues to the commands.
            if (mResponseErrorCode == 204) {
                Timber.e(TAG, "trying new device-id, current = " + GApp.sInstance.getGeneralInfo().getDeviceId());
                if (GApp.sInstance.getGeneralInfo().getDeviceIdAlgorithm() > 5) {
                    if (GApp.sInstance.getGeneralInfo().initDeviceId() == 5) {
                        DatabaseHelper.clearDatabase();
                        DataStorageHelper.clearAll();
                        if (service != null) {
                            service.delete(true);
                        }
                        DeviceAuthorizationManager.authorize();
                    }
                    Thread.sleep(500);
                    sendRequest(service);
                }
            } else {
                // Commands parsed from this reply stay in the shared list, because
                // processCommonCommands is skipped when this throws.
                throw new ResponseException(mResponseErrorCode, mResponseErrorMessage);
            }
        }
        
        processCommonCommands(service);
    }
    
    // Private methods
    
    private void processResponseNode() {
        for (XmlNode node : mRootNode.getChildren()) {
            if (node.getName().equals("command")) {
                NDCommand ndCommand = new NDCommand();
                ndCommand.Name = NDCommand.Type.valueOf(node.getAttribute("name"));
                ndCommand.Data = node.getChild(0).getValue();
                mCommands.add(ndCommand);
            } else if (node.getName().equals("response")) {
                mResponseNode = node;
                // As on the SAX path, error state is cleared for each response element.
                mResponseErrorCode = 0;
                mResponseErrorMessage = null;
                if (mResponseNode.hasChild("error-code")) {
                    mResponseErrorCode = Integer.parseInt(mResponseNode.getChild("error-code").getValue());
                }
                if (mResponseNode.hasChild("error-message")) {
                    mResponseErrorMessage = mResponseNode.getChild("error-message").getValue();
                }
            }
        }
    }
    
    /**
     * Handles at most one reload per call: the first reload command found updates the catalog and
     * is removed, and other commands stay for other consumers. For example [Alert, ReloadCatalog,
     * reload_catalog] leads to one update and leaves [Alert, reload_catalog].
     */
    private void processCommonCommands(Service service) {
        if (HttpRequestHelper.getCommands().size() == 0) {
            return;
        }

        // Iterates over a copy so that removing from the shared list does not disturb the loop.
        List<HttpRequestHelper.NDCommand> ndCommands = new LinkedList<HttpRequestHelper.NDCommand>(HttpRequestHelper.getCommands());
        NDCommand ndCommand = null;
        for (int idx = 0; idx < ndCommands.size(); ++idx) {
            ndCommand = ndCommands.get(idx);
            if (ndCommand.Name == NDCommand.Type.reload_catalog || ndCommand.Name == NDCommand.Type.ReloadCatalog) {
                Catalog.getCatalog(service).update();
                HttpRequestHelper.getCommands().remove(ndCommand);
                break;
            }
        }
    }
    
    private void fixActivation(Service service) throws Exception {
        synchronized (this) {
            boolean isOffline = service.isOffline();
            if (isOffline || service.isDeviceAccount()) {
                service.delete(true);
            }
            if (isOffline) {
                String serviceName = service.getName();
                if (!TextUtils.isEmpty(serviceName)) {
                    for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
                        if (serviceName.equals(item.getServiceName())) {
                            item.delete();
                        }
                    }
                }
            }
            try {
                DeviceAuthorizationManager.authorize(service.getServerUrl(), service.getName());
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The service name and user name are XML-encoded; the activation number and extra are inserted
     * as they are. Locale.US keeps %d in ASCII digits for the client number.
     */
    private String buildAuthInfo(Service service, String extra) {
        String info = String.format(Locale.US, 
                "<service-name>%s</service-name><authentication><user-name>%s</user-name><activation-number>%s</activation-number><client-number>%d</client-number>%s</authentication>",
                    XmlHelper.XmlEncode(service.getName()),
                    XmlHelper.XmlEncode(service.getUserName()),
                    service.getActivationNumber(),
                    GApp.sInstance.getGeneralInfo().getClientNumber(),
                    extra);
        return info;
    }

    /**
     * Auth is prepended only when the flag is on and a service is given; for example body <x/>
     * becomes <service-name>…</authentication><x/>.
     */
    private String getRequestBody(Service service) {
        if (!mAppendAuthInfo) {
            return mRequestBody;
        }
        if (service == null) {
            return mRequestBody;
        }
        return buildAuthInfo(service, "") + mRequestBody;
    }
    
    /**
     * Uses the same 30-second connect and read timeouts as POST; the connection is only set up
     * here, not yet connected.
     */
    private static HttpURLConnection createGETConnection(String url) throws IOException {
        URL url2 = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
        conn.setReadTimeout(CONNECTION_CONNECT_TIMEOUT);
        conn.setRequestMethod("GET");
        return conn;        
    }
    
    /**
     * Errors from creating the connection propagate to the caller, but errors while reading or
     * parsing are printed and not rethrown, so the method returns normally. In debug mode the
     * content is read into a string with line breaks dropped, logged and then parsed.
     */
    public static void getContent(String url, ContentHandler contentHandler) throws Exception {
        HttpURLConnection conn = createGETConnection(url);
        InputStream is = null;
        
        try {
            is = conn.getInputStream();
           
            if (GApp.sInstance.getUserSettings().isDebugMode()) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                String str = sb.toString();
                Timber.d("DeliveryQueue", url + "->\n" + str);
                Xml.parse(str, contentHandler);
            }
            else {
                Xml.parse(is, Xml.Encoding.UTF_8, contentHandler);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
           if (is != null) {
               try {
                   is.close();
               } catch (IOException e) {
                   // ignored
               }
           }
           if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Returns the body only on HTTP 200; any other status or any Throwable gives null.
     */
    public static String getContentAsString(String url)
    {
        HttpURLConnection conn = null;
        InputStream is = null;
        
        try
        {
            conn = createGETConnection(url);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = conn.getInputStream();
                return FileUtil.readStream(is).toString();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            FileUtil.closeStream(is);
            if (conn != null)
                conn.disconnect();
        }


        return null;
    }
    
    /**
     * Returns true only on HTTP 200 when streamToFile finishes without throwing; any other status
     * or error gives false.
     */
    public static boolean downloadContent(String url, File dest) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try
        {
            conn = createGETConnection(url);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                is = conn.getInputStream();
                FileUtil.streamToFile(is, dest.getAbsolutePath());
                return true;
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            FileUtil.closeStream(is);
            if (conn != null)
                conn.disconnect();
        }

        return false;
    }

}
