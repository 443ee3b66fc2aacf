/*
 * Registers this device or a user with the remote service and turns the XML reply into a Service
 * record. Each authorize variant first returns an existing matching Service from ServiceManager.
 * Otherwise it builds an XML request body and passes it to processRequest. processRequest attaches
 * SAX listeners to the expected response elements, sends the request and creates the Service from
 * the captured values. The shared lock makes the existence check and the registration run as one
 * step per caller. Deauthorization sends an unregister request and always deletes the local
 * service.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.XmlHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.Attributes;

public class DeviceAuthorizationManager {

	private static final String CLIENT_NAME = "My Phone";
	/**
	 * Held by all three authorize variants for their whole duration. Concurrent registrations
	 * therefore run one at a time.
	 */
	private static final Object mLock = new Object(); 
	
	private DeviceAuthorizationManager() {}
	
	/**
	 * Registers the device account for the service name stored in general info, using the default
	 * service URL (null).
	 */
	public static Service authorize() throws Exception {
		return authorize(null, GApp.sInstance.getGeneralInfo().getServiceName());
	}
	
	@SuppressWarnings("serial")
	public static Service authorize(String serviceUrl, String serviceName) throws Exception {
		synchronized (mLock) {
			Service accessService = ServiceManager.getByName(serviceName);
			// Only an existing service of the device-account type short-circuits. A
			// registered-user service with the same name still goes through device registration.
			if (accessService != null && accessService.isDeviceAccount())
				return accessService;

			HttpRequestHelper contentRequest = new HttpRequestHelper("register-device");
			
			// The stored activation device id is read once and removed from settings before any
			// request is sent. It is therefore included only in this call's attempts, even if they
			// all fail.
			String activationDeviceId = GApp.sInstance.getUserSettings().getCustom().getString("activationDeviceId", null);
			if (!TextUtils.isEmpty(activationDeviceId))
				GApp.sInstance.getUserSettings().getCustom().edit().remove("activationDeviceId").apply();
			
			int retryCount = 0;
			// The body is rebuilt on each pass, so a device id regenerated after a 206 response is
			// sent on the next attempt.
			while (retryCount < 5) {
				StringBuilder body = new StringBuilder();
				body.append("<service-name>").append(XmlHelper.XmlEncode(serviceName)).append("</service-name>");
				body.append("<authentication>")
				.append("<user-name>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())).append("</user-name>")
				.append("<user-password>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDevicePassword())).append("</user-password>")
				.append("<client-number>").append(GApp.sInstance.getGeneralInfo().getClientNumber()).append("</client-number>")
				.append("<device-id>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceId())).append("</device-id>");
				if (!TextUtils.isEmpty(activationDeviceId))
					body.append("<activation-device-id>").append(XmlHelper.XmlEncode(activationDeviceId)).append("</activation-device-id>");
				body.append("</authentication>");
				body.append("<client-name>").append(CLIENT_NAME).append("</client-name>");
				body.append("<resend-issues>0</resend-issues>");
				contentRequest.setRequestBody(body.toString());

				try {
					return processRequest(serviceUrl, CLIENT_NAME, contentRequest, Service.ActivationTypes.DeviceAccount);
				} catch (HttpRequestHelper.ResponseException e) {
					// On error code 206 the device id is reinitialised and the loop counter takes
					// the value returned by initDeviceId. The loop repeats while that value is
					// below 5, and any other error code is rethrown.
					if (e.getResponseErrorCode() == 206)
						retryCount = GApp.sInstance.getGeneralInfo().initDeviceId();
					else
						throw e;
				}
			}
			
			// Reached only when the retry loop ends without a successful response.
			throw new HttpRequestHelper.InvalidResponseException();
		}
	}
	
	/**
	 * The user name is trimmed and the password is sent unchanged. The client-name element follows
	 * the authentication block, so callers append further elements after it.
	 */
	private static String createAuthenticationBlock(String userName, String password, String clientName) {
		StringBuilder body = new StringBuilder();
		body.append("<authentication>")
		.append("<user-name>").append(XmlHelper.XmlEncode(userName.trim())).append("</user-name>")
		.append("<user-password>").append(XmlHelper.XmlEncode(password)).append("</user-password>")
		.append("<client-number>").append(GApp.sInstance.getGeneralInfo().getClientNumber()).append("</client-number>")
		.append("<device-username>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())).append("</device-username>")
		.append("</authentication>");
		body.append("<client-name>").append(XmlHelper.XmlEncode(clientName)).append("</client-name>");
		return body.toString();
	}
	
	@SuppressWarnings("serial")
	public static HashMap<String, String> getAvailableServices(String serviceUrl, String userName, String password, String clientName) throws Exception {
		// Maps each service name to its display name.
		final HashMap<String, String> services = new HashMap<String, String>(1);

		HttpRequestHelper contentRequest = new HttpRequestHelper("universal-register");
		contentRequest.setAppendAuthInfo(false);
		String body = createAuthenticationBlock(userName, password, clientName) + "<resend-issues>0</resend-issues>";
		contentRequest.setRequestBody(body);

		final NDWrapper<String> service_display_name = new NDWrapper<String>();					
		Element response = contentRequest.getResponseElement();
		Element NodeLogin = response.getChild("service-name");
		// The start listener captures the display-name attribute of the current service-name
		// element before its text arrives. Each element overwrites the previous value, so one
		// element's display name is never reused for the next.
		NodeLogin.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				service_display_name.value = attributes.getValue("display-service-name");
			}
		});
		
		NodeLogin.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Falls back to the service name when no display name is given. For example,
				// <service-name>abc</service-name> with no attribute stores abc→abc. A repeated
				// service name keeps the last display name seen.
				services.put(body, TextUtils.isEmpty(service_display_name.value) ? body : service_display_name.value);
			}
		});
		
		contentRequest.sendRequest(null, serviceUrl);	

		// No service-name elements in the reply gives null, not an empty map.
		if (services.isEmpty())
			return null;
		
		if (services.size() == 1)
			return services;
		
		LinkedList<Map.Entry<String, String>> list = new LinkedList<Map.Entry<String, String>>(services.entrySet());

		// Sorts by display name, ignoring case, so "alpha", "Beta" and "gamma" come out in that
		// order. The sorted entries are then copied into a LinkedHashMap to keep that order.
		Collections.sort(list, new Comparator<Map.Entry<String, String>>() { 
			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) { 
				return (o1.getValue()).compareToIgnoreCase(o2.getValue()); 
			}
		});

		Map<String,String> result = new LinkedHashMap<String,String>();
		for (Map.Entry<String, String> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}

		// LinkedHashMap is a subclass of HashMap, so the cast succeeds and the sorted iteration
		// order is kept for the caller.
		return (HashMap<String, String>)result;
	}

	/**
	 * Logs in with a user name and password for one named service. It returns at once if a
	 * registered-user service with that name already exists.
	 */
	public static Service authorize(String serviceUrl, String serviceName, String userName, String password, String clientName) throws Exception {
		synchronized (mLock) {
			Service accessService = ServiceManager.getByName(serviceName);
			
			if (accessService != null && accessService.isRegisteredUser())
				return accessService;
			
			String body = "<service-name>" + XmlHelper.XmlEncode(serviceName) + "</service-name>"
						+ createAuthenticationBlock(userName, password, clientName)
						+ "<resend-issues>0</resend-issues>";

			HttpRequestHelper contentRequest = new HttpRequestHelper("universal-register");
			// The body already carries its own authentication block, so the helper is told not to
			// add auth info.
			contentRequest.setAppendAuthInfo(false);
			contentRequest.setRequestBody(body);
			
			return processRequest(serviceUrl, clientName, contentRequest, Service.ActivationTypes.RegisteredUser);
		}
	}
	
	/**
	 * Each holder is filled by a SAX end-text listener while sendRequest parses the reply. A field
	 * whose element is absent stays null.
	 */
	private static Service processRequest(String serviceUrl, String clientName, HttpRequestHelper contentRequest, Service.ActivationTypes activationType) throws Exception {
		final NDWrapper<String> activationNumber = new NDWrapper<String>();	
		final NDWrapper<String> activationId = new NDWrapper<String>();	
		final NDWrapper<String> serviceServerUrl = new NDWrapper<String>();	
		final NDWrapper<String> applicationServerUrl = new NDWrapper<String>();	
		final NDWrapper<String> service_name = new NDWrapper<String>();
		final NDWrapper<String> display_service_name = new NDWrapper<String>();
		final NDWrapper<String> username = new NDWrapper<String>();
		final NDWrapper<String> first_name = new NDWrapper<String>();
		final NDWrapper<String> last_name = new NDWrapper<String>();
		final NDWrapper<String> logon_name = new NDWrapper<String>();
		final NDWrapper<String> profile_photo_url = new NDWrapper<String>();
		final NDWrapper<String> account_number = new NDWrapper<String>();
		Element rootNode = contentRequest.getResponseElement();
		
		Element NodeActivationNumber = rootNode.getChild("activation-number");	
		NodeActivationNumber.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				activationNumber.value = body;
			}
		});	

		Element NodeActivationId = rootNode.getChild("activation-id");	
		NodeActivationId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				activationId.value = body;
			}
		});	

		Element NodeServiceServerUrl = rootNode.getChild("service-url");	
		NodeServiceServerUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				serviceServerUrl.value = body;
			}
		});	

		Element NodeApplicationServerUrl = rootNode.getChild("baseapplication-url");	
		NodeApplicationServerUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				applicationServerUrl.value = body;
			}
		});	

		Element NodeServiceName = rootNode.getChild("service-name");	
		NodeServiceName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				service_name.value = body;
			}
		});	

		Element NodeDisplayServiceName = rootNode.getChild("display-service-name");	
		NodeDisplayServiceName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				display_service_name.value = body;
			}
		});	

		// Both this root-level element and the user-profile child of the same name write into one
		// holder. Whichever is parsed last wins.
		Element NodeUserName = rootNode.getChild("user-name");	
		NodeUserName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				username.value = body;
			}
		});	

		// Profile fields are read only when they are nested inside a user-profile element.
		Element NodeUserProfile = rootNode.getChild("user-profile");
		Element NodeFirstName = NodeUserProfile.getChild("first-name");	
		NodeFirstName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				first_name.value = body;
			}
		});	

		Element NodeLastName = NodeUserProfile.getChild("last-name");	
		NodeLastName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				last_name.value = body;
			}
		});	

		Element NodeUserName2 = NodeUserProfile.getChild("user-name");	
		NodeUserName2.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				username.value = body;
			}
		});	

		Element LogonName = NodeUserProfile.getChild("logon-name");	
		LogonName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				logon_name.value = body;
			}
		});	

		Element ProfilePhotoUrl = NodeUserProfile.getChild("profile-photo-url");	
		ProfilePhotoUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				profile_photo_url.value = body;
			}
		});	

		Element NodeAccountNumber = NodeUserProfile.getChild("account-number");	
		NodeAccountNumber.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				account_number.value = body;
			}
		});	

	
		contentRequest.sendRequest(null, serviceUrl);	

		// Activation number and service URL are the only required fields. If either is missing, no
		// Service is created.
		if (activationNumber.value == null || serviceServerUrl.value == null)
			throw new HttpRequestHelper.InvalidResponseException();

		return Service.create(
				Extensions.tryParse(account_number.value, -1L),
				service_name.value,
				display_service_name.value,
				clientName,
				serviceServerUrl.value,
				applicationServerUrl.value,
				username.value,
				activationNumber.value,
				activationType,
				activationId.value,
				serviceUrl,
				logon_name.value,
				first_name.value,
				last_name.value, 
				profile_photo_url.value);
	}
	
	public static void deauthorize(Service service) {
		deauthorize(service, true);
	}
	
	/**
	 * Null is a no-op. Network or server errors from the unregister call are printed and
	 * swallowed. The finally block deletes the local service, removing its content when
	 * deleteContent is true, whether or not the server call succeeded.
	 */
	public static void deauthorize(Service service, boolean deleteContent) {
		if (service != null) {
			try {
				HttpRequestHelper request = new HttpRequestHelper("unregister");
				request.sendRequest(service);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				service.delete(deleteContent);
			}
		}
	}
	
	/**
	 * True if at least one service is a registered user and not marked offline. Device-account
	 * services do not count.
	 */
	public static boolean isAuthorized() {
		for (Service service: ServiceManager.getServices()) {
			if (service.isRegisteredUser() && !service.isOffline())
				return true;
		}
		return false;
	}

	/**
	 * Same flow as the password login, but the authentication block carries a ticket key instead
	 * of a user name and password, and the request goes to register-by-key.
	 */
	public static Service authorizeByKey(String serviceUrl, String serviceName, String ticketKey, String clientName) throws Exception {
		synchronized (mLock) {
			Service accessService = ServiceManager.getByName(serviceName);
			
			if (accessService != null && accessService.isRegisteredUser())
				return accessService;
			
			String body = "<service-name>" + XmlHelper.XmlEncode(serviceName) + "</service-name>";
	
			StringBuilder bodyBuilder = new StringBuilder();
			bodyBuilder.append("<authentication>")
					.append("<ticket-key>").append(XmlHelper.XmlEncode(ticketKey)).append("</ticket-key>")
					.append("<client-number>").append(GApp.sInstance.getGeneralInfo().getClientNumber()).append("</client-number>")
					.append("<device-username>").append(XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())).append("</device-username>")
					.append("</authentication>");
			bodyBuilder.append("<client-name>").append(XmlHelper.XmlEncode(clientName)).append("</client-name>");
			body += bodyBuilder.toString();
	
			HttpRequestHelper contentRequest = new HttpRequestHelper("register-by-key");
			contentRequest.setAppendAuthInfo(false);
			contentRequest.setRequestBody(body);
		
			return processRequest(serviceUrl, clientName, contentRequest, Service.ActivationTypes.RegisteredUser);
		}
	}
}
