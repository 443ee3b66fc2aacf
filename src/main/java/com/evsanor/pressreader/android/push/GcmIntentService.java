/*
 * Handles an incoming push intent: if its payload has a content-available flag equal to "1" it
 * starts an asynchronous fetch of the library catalog's messages. If content-available is absent,
 * a do-get-messages-only flag equal to "1" does the same. Every other extra is ignored here. The
 * wakeful broadcast that delivered the intent is completed whatever happens.
 */
package com.evsanor.pressreader.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.evsanor.pressreader.android.GApp;

public class GcmIntentService extends IntentService {
	
    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    public static final String RELOAD_CATALOG = "reloadCatalog";

    public static final String COMMAND_CHANNEL = "channel";
    public static final String COMMAND_OPEN = "open";
    public static final String COMMAND_SHARED_MODE = "shared";
    public static final String COMMAND_SIGN_IN = "sign-in";
    public static final String COMMAND_DOWNLOAD = "download";
    public static final String COMMAND_HOTSPOT_MAP = "hotspot_map";
    public static final String COMMAND_OPINION = "opinion";
    public static final String COMMAND_OPINION_TRENDS = "opinion_trends";
    public static final String COMMAND_ORDER = "order";
    public static final String COMMAND_REGISTER_OFFLINE_SERVER = "register-offline-server";
	public static final String COMMAND_REGISTER_GIFTED_ACCESS = "register-gifted-access";
    public static final String COMMAND_PUBLICATIONS = "publications";
    
    private static final String COMMAND = "command";
    public static final String DO_GET_MESSAGES_ONLY = "do-get-messages-only";
    
    public static final String CONTENT_AVAILABLE = "content-available";

    private static final String CONTENT_TEXT = "content_text";
    private static final String CONTENT_TITLE = "content_title";
    public static final int START_SCREEN_NOTIFICATION = 11031982;
	
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Payloads with an "aps" entry are unwrapped to that nested bundle, and the flags are read
        // from inside it. If that entry is not a bundle, getBundle returns null and nothing is
        // done.
        if (bundle != null && bundle.containsKey("aps"))
        	bundle = bundle.getBundle("aps");
        try {
            if (bundle != null && !bundle.isEmpty()) {
            	Object val = null;
            	
            	// When both keys are present, content-available wins. The value is compared by its
            	// string form, so an Integer 1 and a String "1" both start the fetch, while "true"
            	// or 2 do not.
            	if (bundle.containsKey(CONTENT_AVAILABLE))
            		val = bundle.get(CONTENT_AVAILABLE);
            	else if (bundle.containsKey(DO_GET_MESSAGES_ONLY))
            		val = bundle.get(DO_GET_MESSAGES_ONLY);
            	
            	if (val != null && "1".equals(val.toString()))
                	GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();
            }
        } finally {
            // This sits in finally so the wake lock held for this intent is released even if the
            // fetch call throws.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
