/*
 * Builds XML and JSON requests to the content service, sends them through HttpRequestHelper or
 * JsonRequestHelper, and turns the responses into app objects such as auth tickets, issue dates,
 * bundle statuses, user profiles and advertisements. Most methods follow one pattern: build a
 * request body string, register android.sax listeners on the helper's response element that write
 * into final local holders or lists, call sendRequest, then read those holders. A static expiring
 * cache is shared by auth tickets, online tokens, preload data and both user-profile calls, keyed
 * by request hash or activation number. Two lock-guarded maps memoize thumbnail and image base
 * URLs per server. Some calls chain: getOnlineToken first obtains an auth ticket, getUserBundles
 * first fetches bundle statuses, and updateAccount may first call updateCreditCard.
 */
package com.evsanor.pressreader.android.core.net;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Cache;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.UserSocialProfile;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.BundleStatus;
import com.evsanor.pressreader.android.core.catalog.FlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.NonFlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.XmlHelper;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.registration.NotValidCCException;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.UpdateSubscriptionException;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;
import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PRRequests 
{
	/**
	 * Compared case-insensitively with the result-full-description attribute in
	 * requestConfirmedBackIssueCcHandle; a match there is raised as NotValidCCException.
	 */
	private static final String ERROR_ARCHIVED_ISSUE_BUYING = "Archived issue buying required";

	/**
	 * Argument 1 is the tag name, used for both the opening and closing tag, and argument 2 is the
	 * content, so format(XML_TAG_PATTERN, "status", "ok") gives "<status>ok</status>". The pattern
	 * escapes nothing, so callers pass values through XmlHelper.XmlEncode where they need
	 * escaping.
	 */
	private static final String XML_TAG_PATTERN = "<%1$s>%2$s</%1$s>";

	/**
	 * Thumbnail URL lists keyed by server URL, or by "DEFAULT" when there is none. Only non-empty
	 * lists are stored, so an empty or failed fetch is tried again on the next call. Access goes
	 * through the map's own monitor.
	 */
	private static final HashMap<String, List<String>> THUMBNAIL_URLS = new HashMap<String, List<String>>();
	/**
	 * Image base URL keyed by server URL, or by service name when the server URL is empty. Unlike
	 * thumbnails, an entry is stored even when the request fails, holding the built-in default, so
	 * a failed fetch is not retried for that key.
	 */
	private static final HashMap<String, String> IMAGES_URLS = new HashMap<String, String>();
	/**
	 * Entries are added with an absolute expiry time in epoch milliseconds (now plus a lifetime),
	 * and lookups are made by request hash or activation number.
	 */
	private static final Cache<Object> CACHE = new Cache<Object>(10);

	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Lock for getPreloadData. A second concurrent caller waits here and then finds the first
	 * caller's result in the cache instead of sending its own preload request.
	 */
	private static final Object mPreloadDataLoading = new Object();

	/**
	 * Static members only; the private constructor keeps the class from being instantiated.
	 */
	private PRRequests() { }

	/**
	 * @return Date Format "yyyy-MM-dd" (Locale.US)
	 */
	private static SimpleDateFormat getDateFormat()
	{
		// Returns a new instance on every call, so no two threads ever share one SimpleDateFormat,
		// which holds mutable parse state and is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	/**
	 * Reads under the map's monitor. This is the same lock the fill paths in getThumbnailUrls and
	 * getImagesUrls hold while writing, so a reader never sees a HashMap in the middle of an
	 * update.
	 */
	private static <V> V getLocked(HashMap<String, V> map, String key)
	{
		synchronized (map)
		{
			return map.get(key);
		}
	}
	
	/**
	 * clear memory cache
	 */
	public static void clearCache()
	{ 
		// Empties only the expiring cache; the thumbnail and image URL maps keep their entries.
		CACHE.clear();
	}

	public static String getAuthTicket(Service service)
	{
		// Passes ignoreCache as false, so a ticket that is still valid is returned without a
		// network call.
		return getAuthTicket(false, service);
	}
	/**
	 * @return authTicket string
	 */
	public static synchronized String getAuthTicket(boolean ignoreCache, Service service)
	{
		// The method is static synchronized, so it holds the class lock that getOnlineToken also
		// takes. These holders are written by the parse listeners during sendRequest and read once
		// it returns.
		final NDWrapper<String> resultValue = new NDWrapper<String>();
		// Default expiry is one hour from now (3600 * 1000 = 3,600,000 ms). It stays in force when
		// the response has no expiration-date or one that cannot be parsed.
		final NDWrapper<Long> resultExpires = new NDWrapper<Long>(new Date().getTime() + 3600 * 1000);

		final HttpRequestHelper helper = new HttpRequestHelper("get-auth-ticket");
		// The cache key is the helper's request hash for this service, so tickets are cached per
		// service.
		final String requestHash = helper.getRequestHash(service); 
		// With ignoreCache true the lookup is skipped, but a freshly fetched ticket still replaces
		// the cached one below.
		if (!ignoreCache)
		{
			String cachedAuthTicket = (String) CACHE.get(requestHash);
			if (cachedAuthTicket != null)
				return cachedAuthTicket;
		}

		try 
		{
			helper.getResponseElement().getChild("auth-ticket").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					resultValue.value = body;
				}
			});
			helper.getResponseElement().getChild("expiration-date").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					try
					{
						// expiration-date is read as "yyyy-MM-dd HH:mm:ss" in GMT, and its epoch
						// milliseconds become the cache expiry. If parsing fails, the one-hour
						// default is kept.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						df.setTimeZone(TimeZone.getTimeZone("GMT"));
						resultExpires.value = df.parse(body).getTime();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
			});
			// Any failure, network or parse, is only printed. The method then returns whatever
			// ticket the listeners captured, which may be null.
			helper.sendRequest(service);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// Only a non-empty ticket is cached, so an empty response leads to a fresh request on the
		// next call.
		if (resultValue.value != null && resultValue.value.length() > 0)
		{
			CACHE.add(requestHash, resultExpires.value, resultValue.value);
		}
		
		return resultValue.value;
	}

	public static String getOnlineToken(Service service)
	{
		// Takes the same class monitor as the static synchronized getAuthTicket, so the nested
		// ticket call re-enters the lock, and token fetches from different threads run one at a
		// time.
		synchronized (PRRequests.class)
		{
			// A null service gives null before the cache is consulted. Tokens are cached under the
			// service's activation number rather than a request hash, and a hit returns without
			// any network call.
			if (service == null)
				return null;

			// Got from cache?
			
			String cachedToken = (String) CACHE.get(service.getActivationNumber());
			if (cachedToken != null)
				return cachedToken;

			// A ticket is required first because the token URL is built from it. An empty ticket
			// or an empty URL ends the call with null.
			final String authTicket = getAuthTicket(service);		
			if (TextUtils.isEmpty(authTicket))
				return null;
			final String urlString = ResourceUrl.ONLINE_SERVICES.getTokenUrl(service, authTicket);
			if (TextUtils.isEmpty(urlString))
				return null;
			
			// Sending request
			
			String result = null;
			BufferedReader reader = null;
			HttpURLConnection conn = null;
			try
			{
				// GET request
				URL url = new URL(urlString);
				conn = (HttpURLConnection)url.openConnection();			
				// The User-Agent carries the code version, package name and app version taken from
				// the application's general info.
				conn.setRequestProperty("User-Agent", 
						String.format("PressReader/%s (Android; %s; %s)",
								GApp.sInstance.getGeneralInfo().getCodeVersion(),
								GApp.sInstance.getGeneralInfo().getPackageName(),
								GApp.sInstance.getGeneralInfo().getAppVersion()));

				Timber.d("JSON Web-Services", "auth [RQ]");
				
				// 200 status code means OK
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)  
					return null;
	
				// Any status other than HTTP 200 returns null before the body is read; the finally
				// block still runs and disconnects. Lines are concatenated without separators,
				// which leaves a JSON body intact.
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder buffer = new StringBuilder();
				String keepLine;
	
				// Reading response
				while ((keepLine = reader.readLine()) != null)
					buffer.append(keepLine);
	
				// Parsing response
				String jsonData = buffer.toString();
				JSONObject jsonObj = new JSONObject(jsonData);
				
				// optString gives an empty string when Token is missing, which the length check
				// below then excludes.
				String token = jsonObj.optString("Token");
				
				// Expiry is now plus ExpiresIn seconds times 1000; for example, ExpiresIn 1800
				// keeps the token for 1,800,000 ms (30 minutes). A missing ExpiresIn reads as 0,
				// so such an entry is already expired when stored.
				if (token != null && token.length() > 0)
					CACHE.add(service.getActivationNumber(), new Date().getTime() + jsonObj.optInt("ExpiresIn") * 1000, token);
				
				Timber.d("JSON Web-Services", "auth [RS]");
				
				// An empty Token is returned as an empty string but is not cached. Any exception
				// leaves result null.
				result = token;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}			
			finally
			{
				// Failures while closing are only printed; they do not replace the result.
				try
				{
					if (reader != null)
						reader.close();
					if (conn != null)
						conn.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return result;
		}
	}

	public static String getThumbnailUrl(Service service)
	{
		List<String> arr = getThumbnailUrls(service);

		// Picks a uniformly random entry; with three URLs, nextInt(3) yields an index from 0 to 2.
		// Null or empty lists give null.
		if (arr != null && arr.size() > 0)
			return arr.get(new Random().nextInt(arr.size()));

		return null;
	}

	public static List<String> getThumbnailUrls(final Service service)
	{
		// The "DEFAULT" key groups a null service with services whose server URL is empty.
		String serverUrl = "DEFAULT";
		if (service != null && !TextUtils.isEmpty(service.getServerUrl()))
			serverUrl = service.getServerUrl();

		// The first check is a cheap locked read. The containsKey re-check inside the lock lets
		// only one thread fetch a given key. The lock is held across the network call, so lookups
		// for any key wait meanwhile.
		if (getLocked(THUMBNAIL_URLS, serverUrl) == null)
		{
			synchronized (THUMBNAIL_URLS)
			{
				if (!THUMBNAIL_URLS.containsKey(serverUrl))
				{
					try
					{
						// A fetch is made only when the reachability helper reports the service
						// reachable. Otherwise nothing is stored, and the final read returns null.
						if (GApp.sInstance.getServiceReachability().isReachable(service))
						{
							final List<String> items = new ArrayList<String>();
							HttpRequestHelper helper = new HttpRequestHelper("get-thumbnail-urls").setAppendAuthInfo(false);
							// Each thumbnailUrl text under thumbnailUrls is appended in document
							// order. No auth info is added to this request.
							helper.getResponseElement().getChild("thumbnailUrls").getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener()
							{
								@Override
								public void end(String body)
								{
									items.add(body);
								}
							});

							helper.sendRequest(service);
							// An empty result is not stored, so the key stays absent and the next
							// call fetches again.
							if (!items.isEmpty())
								THUMBNAIL_URLS.put(serverUrl, items);
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return getLocked(THUMBNAIL_URLS, serverUrl);
	}

	public static String getImagesUrls(Service service)
	{
		// A null service falls back to the primary service before the key is chosen.
		if (service == null)
			service = ServiceManager.getPrimaryService();

		String serverUrl = service.getServerUrl();
		if (TextUtils.isEmpty(serverUrl))
			serverUrl = service.getName();

		if (getLocked(IMAGES_URLS, serverUrl) == null)
		{
			synchronized (IMAGES_URLS)
			{
				if (!IMAGES_URLS.containsKey(serverUrl))
				{
					// Starts with a built-in default that the images-url listener overwrites when
					// the response carries that element.
					final NDWrapper<String> result = new NDWrapper<String>("http://cache-styles.example/res/v480/images/");
					try
					{
						HttpRequestHelper helper = new HttpRequestHelper("get-images-url");
						helper.getResponseElement().getChild("images-url").setEndTextElementListener(new EndTextElementListener()
						{
							@Override
							public void end(String data)
							{
								result.value = data;
							}
						});

						helper.sendRequest(service);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Stored even after a failure, so this key keeps the default until the process
					// ends.
					IMAGES_URLS.put(serverUrl, result.value);
				}
			}
		}

		return getLocked(IMAGES_URLS, serverUrl);
	}

	public static List<IssueDateInfo> getIssueDates(String cid, Service service) throws Exception
	{
		String xmlWrapper = "<CID>" + cid + "</CID>";

		final List<IssueDateInfo> result = new ArrayList<IssueDateInfo>();
		final NDWrapper<IssueDateInfo> current = new NDWrapper<IssueDateInfo>();

		result.clear();

		// Sending request
		HttpRequestHelper helper = new HttpRequestHelper("get-issue-dates");
		helper.setRequestBody(xmlWrapper);
		Element ddElement = helper.getResponseElement().getChild("date");
		// Each date element starts a new IssueDateInfo and appends it at once. Its date is filled
		// later by the end-text listener on the same element, through the shared current holder.
		// The expunge-id attribute is preferred over expunge-version.
		ddElement.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				current.value = new IssueDateInfo();
				if (attr.getIndex("expunge-id") != -1)
					current.value.expungeVersion = attr.getValue("expunge-id");
				else if (attr.getIndex("expunge-version") != -1)
					current.value.expungeVersion = attr.getValue("expunge-version");
				// A missing or non-numeric issue-version makes parseInt throw
				// NumberFormatException (parseInt(null) included), which leaves issueVersion at
				// its default.
				try
				{
					current.value.issueVersion = Integer.parseInt(attr.getValue("issue-version"));
				}
				catch (NumberFormatException e)
				{
				}
				result.add(current.value);
			}
		});
		ddElement.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String data)
			{
				try
				{
					// A date that cannot be parsed is printed and leaves that entry's date unset.
					current.value.date = PRRequests.getDateFormat().parse(data);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		});

		helper.sendRequest(service);

		// Sorting data
		Collections.sort(result, new Comparator<IssueDateInfo>()
		{
			public int compare(IssueDateInfo object1, IssueDateInfo object2)
			{
				return object2.date.compareTo(object1.date);
			}
		});
		return result;
	}

	public static GetIssuesResponse requestIssue(String cid, Date date, boolean includeSupplements, Service service, IapData purchaseData, boolean willRetryAfterOauth) throws Exception
	{
		// Collects every attribute of each issue element by local name. If several issue elements
		// arrive, later values overwrite earlier ones under the same name.
		final HashMap<String, String> result = new HashMap<String, String>();

		// For cid "abc" the body starts "<CID>abc</CID><issueDate>yyyy-MM-dd</issueDate>", and
		// "<include-supplements>1</include-supplements>" is added only when includeSupplements is
		// true.
		String xmlWrapper = "<CID>" + cid + "</CID>" + "<issueDate>" + getDateFormat().format(date) + "</issueDate>"
				+ (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

		String sku = null;
		String token = null;

		// Store tags are added only when Google Play is enabled. sku and token are sent only when
		// both came from purchaseData, and userid only alongside them and only when it is
		// non-empty.
		if (GApp.sInstance.getAppConfiguration().isGooglePlayEnabled())
		{
			xmlWrapper += "<google-store>1</google-store>";

			if (purchaseData != null)
			{
				sku = purchaseData.getSku();
				token = purchaseData.getToken();
			}

			if (sku != null && token != null)
			{
				xmlWrapper += String.format("<sku>%s</sku>", sku);
				xmlWrapper += String.format("<token>%s</token>", token);

				if (!TextUtils.isEmpty(purchaseData.getUserId()))
					xmlWrapper += String.format("<userid>%s</userid>", purchaseData.getUserId());
			}
		}

		// The skip-message-queue flag is set when the caller will retry after OAuth.
		if (willRetryAfterOauth)
		{
			//Instructs server to skip notification message in message queue
			xmlWrapper += "<skip-message-queue>1</skip-message-queue>";
		}

		HttpRequestHelper helper = new HttpRequestHelper("get-issues");
		helper.setRequestBody(xmlWrapper);
		helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				for (int i = 0; i < attr.getLength(); i++)
				{
					result.put(attr.getLocalName(i), attr.getValue(i));
				}
			}
		});

		final List<IapProduct> iapProducts = new LinkedList<IapProduct>();

		helper.getResponseElement().getChild("products").getChild("product-id").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				// The boolean flags are true only for the exact attribute value "1"; anything
				// else, including absence, is false.
				IapProduct product = new IapProduct(attr.getValue("product-name"),
						attr.getValue("sku"),
						"1".equals(attr.getValue("is-subscription")),
						"1".equals(attr.getValue("non-consumable")),
						"1".equals(attr.getValue("is-renewable")),
						attr.getValue("back-issues"));

				Date startDate = product.getSubscriptionStartDate();
				// Keeps non-subscriptions, subscriptions without a start date, and subscriptions
				// starting strictly before the requested issue date. Because after() is strict, a
				// subscription whose start equals the issue date is dropped.
				if (!product.isSubscription() || startDate == null || date.after(startDate))
					iapProducts.add(product);
			}
		});

		helper.sendRequest(service);

		// The product list is passed on only when it is non-empty and no purchase sku and token
		// were sent; otherwise the response gets null.
		return new GetIssuesResponse(result,
				iapProducts.size() > 0 && sku == null && token == null ? iapProducts : null,
				service, includeSupplements, willRetryAfterOauth);
	}

	public static boolean requestConfirmedBackIssueCcHandle(String cid, Date date, boolean includeSupplements, final NDWrapper<String> message, Service service, boolean willRetryAfterOauth)
	{
		String xmlWrapper = "<CID>" + cid + "</CID>" + "<issueDate>" + getDateFormat().format(date) + "</issueDate><enable-purchase-confirmed>1</enable-purchase-confirmed>" + (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

		if (willRetryAfterOauth)
		{
			//Instructs server to skip notification message in message queue
			xmlWrapper += "<skip-message-queue>1</skip-message-queue>";
		}

		// Stays true unless an issue element reports result "7". The message holder is the
		// caller's and receives text chosen from the response attributes.
		final NDWrapper<Boolean> result = new NDWrapper<Boolean>(true);

		HttpRequestHelper helper = new HttpRequestHelper("get-issues").setRequestBody(xmlWrapper);
		helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				// Codes "102" and "103" map to localized strings. With "102", NotValidCCException
				// is thrown from inside the listener; it is unchecked because start() declares no
				// exceptions.
				if ("7".equals(attr.getValue("result")))
					result.value = false;
				if ("102".equals(attr.getValue("request-access-result")))
				{
					message.value = GApp.sInstance.getString(R.string.error_request_access_result_102);
					throw new NotValidCCException(attr.getValue("result-full-description"));
				}
				if ("103".equals(attr.getValue("request-access-result")))
				{
					message.value = GApp.sInstance.getString(R.string.error_request_access_result_103);
				}
				else
				{
					message.value = attr.getValue("result-full-description");
					// Any other code takes the server's result-full-description. If that equals
					// the archived-issue constant, ignoring case, it is also raised as
					// NotValidCCException.
					if (message.value.equalsIgnoreCase(ERROR_ARCHIVED_ISSUE_BUYING))
						throw new NotValidCCException(message.value);
				}
			}
		});

		// A NotValidCCException coming out of sendRequest is rethrown to the caller.
		// AssertionError and other exceptions are only printed, and the result reached so far is
		// returned.
		try
		{
			helper.sendRequest(service);
		}
		catch (NotValidCCException e)
		{
			throw e;
		}
		catch (AssertionError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result.value;
	}

	public static boolean requestConfirmedBackIssue(String cid, Date date, boolean includeSupplements, final NDWrapper<String> message, Service service, boolean willRetryAfterOauth)
	{
		String xmlWrapper = "<CID>" + cid + "</CID>" + "<issueDate>" + getDateFormat().format(date) + "</issueDate><enable-purchase-confirmed>1</enable-purchase-confirmed>" + (includeSupplements ? "<include-supplements>1</include-supplements>" : "");

		if (willRetryAfterOauth)
		{
			//Instructs server to skip notification message in message queue
			xmlWrapper += "<skip-message-queue>1</skip-message-queue>";
		}

		final NDWrapper<Boolean> result = new NDWrapper<Boolean>(true);

		HttpRequestHelper helper = new HttpRequestHelper("get-issues").setRequestBody(xmlWrapper);
		helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				// Same request and message mapping as requestConfirmedBackIssueCcHandle, but no
				// code throws. Every failure is printed and the current result returned.
				if ("7".equals(attr.getValue("result")))
					result.value = false;
				if ("102".equals(attr.getValue("request-access-result")))
					message.value = GApp.sInstance.getString(R.string.error_request_access_result_102);
				else if ("103".equals(attr.getValue("request-access-result")))
					message.value = GApp.sInstance.getString(R.string.error_request_access_result_103);
				else
					message.value = attr.getValue("result-full-description");
			}
		});

		try
		{
			helper.sendRequest(service);
		}
		catch (AssertionError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result.value;
	}

	public static void deleteMessages(Service service, List<Long> ids) throws Exception
	{
		// A null or empty id list returns without any request.
		if (ids == null || ids.size() == 0)
			return;

		StringBuilder sb = new StringBuilder();

		// For ids [5, 9] the body is "<message id='5'/><message id='9'/>". Request failures
		// propagate to the caller.
		for (Long id : ids)
			sb.append("<message id='").append(id).append("'/>");

		new HttpRequestHelper("delete-messages").setRequestBody(sb.toString()).sendRequest(service);
	}

	public static BundlePurchaseStatus purchaseBundle(int bundleId, List<Pair<String, Date>> titles, String mainTitle, String promocode) throws Exception
	{
		// Both purchaseBundle overloads send confirmed as 1; lookupBundle sends 0 and no main
		// title.
		return generalPurchaseBundle(bundleId, true, titles, mainTitle, promocode);
	}

	public static BundlePurchaseStatus purchaseBundle(int bundleId, List<Pair<String, Date>> titles, String mainTitle) throws Exception
	{
		return generalPurchaseBundle(bundleId, true, titles, mainTitle, null);
	}

	public static BundlePurchaseStatus lookupBundle(int bundleId, List<Pair<String, Date>> titles) throws Exception
	{
		return generalPurchaseBundle(bundleId, false, titles, null);
	}

	private static BundlePurchaseStatus generalPurchaseBundle(int bundleId, boolean confirmed, List<Pair<String, Date>> titles, String mainTitle, String promocode) throws Exception
	{
		HttpRequestHelper helper = new HttpRequestHelper("purchase-bundle");
		StringBuilder requestBuilder = new StringBuilder();

		requestBuilder.append("<product-id>").append(bundleId).append("</product-id>");
		requestBuilder.append("<confirmed>").append(confirmed ? 1 : 0).append("</confirmed>");

		// The promocode tag is sent only when the code is non-empty.
		if (!Extensions.isNullOrEmpty(promocode))
			requestBuilder.append("<promocode>").append(promocode).append("</promocode>");

		boolean isFlexible = false;

		// A non-null titles list, even an empty one, makes the bundle flexible and selects
		// FlexibleBundlePurchaseStatus.
		if (titles != null)
		{
			isFlexible = true;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			for (Pair<String, Date> p : titles)
			{
				String cid = p.first;
				Date date = p.second;

				// The main-title flag is set only on a confirmed purchase and only for the cid
				// equal to mainTitle. For cid "a" with a date that gives "<cid main-title='1'
				// issue-date=\"yyyy-MM-dd\">a</cid>"; without a date, "<cid
				// main-title='1'>a</cid>".
				boolean isMain = confirmed && mainTitle != null && mainTitle.equals(cid);

				String cidTag = "<cid " + (isMain ? "main-title='1'" : "");
				if (date != null)
					requestBuilder.append(cidTag).append(" issue-date=\"").append(df.format(date)).append("\">").append(cid).append("</cid>");
				else
					requestBuilder.append(cidTag).append(">").append(cid).append("</cid>");
			}
		}

		final BundlePurchaseStatus status = isFlexible ? new FlexibleBundlePurchaseStatus() : new NonFlexibleBundlePurchaseStatus();

		Element element = helper.getResponseElement();
		element.getChild("status").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				status.setStatus(body);
			}
		});

		element.getChild("full-price").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				((FlexibleBundlePurchaseStatus)status).setFullPrice(body);
			}
		});

		element.getChild("discount").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				((FlexibleBundlePurchaseStatus)status).setDiscount(body);
			}
		});

		element.getChild("adjusted-price").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				((FlexibleBundlePurchaseStatus)status).setAdjustedPrice(body);
			}
		});

		element.getChild("price").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// price is routed by the status type: it becomes the price of a non-flexible
				// status and the full price of a flexible one.
				if (status instanceof NonFlexibleBundlePurchaseStatus)
					((NonFlexibleBundlePurchaseStatus)status).setPrice(body);
				else
					((FlexibleBundlePurchaseStatus)status).setFullPrice(body);
			}
		});

		// Always sent to the primary service. The body goes through setExtendedAuthRequestBody
		// with that service rather than through setRequestBody.
		final Service service = ServiceManager.getPrimaryService();
		helper.setExtendedAuthRequestBody(service, requestBuilder.toString());

		helper.sendRequest(service);
		return status;
	}

	private static BundlePurchaseStatus generalPurchaseBundle(int bundleId, boolean confirmed, List<Pair<String, Date>> titles, String mainTitle) throws Exception
	{
		return generalPurchaseBundle(bundleId, confirmed, titles, mainTitle, null);
	}

	public static HashMap<String, ArrayList<PurchasedBundleCid>> getUserBundles(Service service)
	{
		// Results are keyed by product-id in a LinkedHashMap, so iteration follows response order.
		// That order matters for the index pairing after the parse.
		final HttpRequestHelper helper = new HttpRequestHelper("get-user-bundles");
		final Element root = helper.getResponseElement().getChild("bundle-products");

		final LinkedHashMap<String, ArrayList<PurchasedBundleCid>> BundleProducts = new LinkedHashMap<String, ArrayList<PurchasedBundleCid>>();
		final ArrayList<String> userProductIds = new ArrayList<String>();

		// These holders keep the most recent product, user product, name, status and renew date
		// seen. A later cid or flexible-issue is attributed to whichever product fields came
		// before it in the document.
		final NDWrapper<String> productId = new NDWrapper<String>();
		final NDWrapper<String> status = new NDWrapper<String>();
		final NDWrapper<Date> renewDate = new NDWrapper<Date>();
		final NDWrapper<String> userProductId = new NDWrapper<String>();
		final NDWrapper<String> productName = new NDWrapper<String>();
		// Bundle statuses come from a separate request made before this one is parsed, because the
		// cid listener and the fallback both match against them.
		final List<BundleStatus> bundles = getUserBundleStatuses(service);
		
		root.getChild("user-product-id").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				userProductId.value = body;
				userProductIds.add(body);
			}
		});

		// Creates an empty list the first time a product id appears, so a repeated id keeps adding
		// to the same list.
		root.getChild("product-id").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (!BundleProducts.containsKey(body))
					BundleProducts.put(body, new ArrayList<PurchasedBundleCid>());

				productId.value = body;
			}
		});
		
		root.getChild("product-name").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				productName.value = body;
			}
		});

		root.getChild("status").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				status.value = body;
			}
		});

		root.getChild("renew-date").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				try
				{
					renewDate.value = getDateFormat().parse(body);
				}
				catch (ParseException e)
				{
					// An unparsable renew date falls back to the current time.
					renewDate.value = new Date();
					e.printStackTrace();
				}
			}
		});

		Element cidElement = root.getChild("flexible-cids");
		
		cidElement.getChild("cid").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				ArrayList<PurchasedBundleCid> bundleCids = BundleProducts.get(productId.value);
				if (bundleCids != null)
				{
					// Adds one PurchasedBundleCid per status matching the current product and user
					// product id, using that status's issue start and end dates. A cid whose
					// product has no list is skipped.
					for (BundleStatus s : BundleStatus.find(bundles, productId.value, userProductId.value))
					{
						PurchasedBundleCid cid = new PurchasedBundleCid(body,  status.value);
						cid.setProductName(productName.value);
						cid.setIssueDates(s.getIssueStarDate(), s.getIssueEndDate());
						bundleCids.add(cid);
					}
				}
			}
		});

		// Each flexible-issue adds one entry whose start and end dates are both its issue-date.
		// Any exception, such as a missing product list, is logged and that element skipped.
		root.getChild("flexible-issues").getChild("flexible-issue").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				try
				{
					final ArrayList<PurchasedBundleCid> bundleCids = BundleProducts.get(productId.value);
					final String cid = attr.getValue("cid");
					final String issueDate = attr.getValue("issue-date");
					
					final PurchasedBundleCid bundleCid = new PurchasedBundleCid(cid,  status.value);
					bundleCid.setIssueDates(issueDate, issueDate);
					bundleCid.setProductName(productName.value);
					bundleCids.add(bundleCid);
				}
				catch (Exception e)
				{
					Timber.e("PRRequests :::  ", "Unable to process flexible-issues info");
				}
			}
		});

		// A failed request is only printed, and whatever was parsed so far is still returned.
		try
		{
			helper.sendRequest(service);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		
		// index walks userProductIds in step with the map keys, pairing the n-th product id with
		// the n-th user-product-id in response order.
		int index = 0;
		// Downloaded XML does not contain flexible bundle's information. Assume under the below circumstances
		// that all titles in a flexible bundle are purchased by a user.
		
		for (String id : BundleProducts.keySet()) 
		{
			ArrayList<PurchasedBundleCid> bundleCids = BundleProducts.get(id);
    		if (bundleCids != null && bundleCids.size() == 0)
    		{    			
    			// Products that got no cids from the response are filled from the locally known
    			// Bundle: every newspaper id gets one entry per matching status, using that
    			// status's dates.
    			for (BundleStatus s : BundleStatus.find(bundles, id, userProductIds.get(index)))
    			{
    				Bundle bundle = Bundle.getBundle(service.getId(), id);
    				if (bundle != null)
    				{
    					List<String> titles = bundle.getNewspaperIds();
    			        for (String issueId : titles)
    			        {
    			        	PurchasedBundleCid cid = new PurchasedBundleCid(issueId, status.value);
    			        	cid.setProductName(productName.value);
    			        	cid.setIssueDates(s.getIssueStarDate(), s.getIssueEndDate());
    			        	bundleCids.add(cid);
    			        }
    				}
    			}
    		}
    		
    		index++;
		}
		
		return BundleProducts;
	}

	public static ArrayList<String> getAllowedCreditCards(Service service) throws Exception
	{
		// Each name element's text is added in document order. Failures propagate to the caller.
		HttpRequestHelper helper = new HttpRequestHelper("get-allowed-credit-cards");

		final ArrayList<String> result = new ArrayList<String>();
		helper.getResponseElement().getChild("name").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				result.add(body);
			}
		});

		helper.sendRequest(service);

		return result;
	}
	
	public static Integer[] ArticleSendVote(String issueCid, Service service, Date issueDate, String articleId, int vote)
	{
		// Slots 0, 1 and 2 hold user-vote, like-it-votes and hate-it-votes. A slot stays null when
		// its element is absent.
		final Integer[] result = new Integer[3];
		
		HttpRequestHelper helper = new HttpRequestHelper("vote");
		helper.setRequestBody(String.format(Locale.US, "<articleid>%s</articleid><vote>%s</vote><cid>%s</cid><issue-date>%s</issue-date>", articleId, vote, issueCid, getDateFormat().format(issueDate)));
		helper.getResponseElement().getChild("user-vote").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				result[0] = Integer.parseInt(body);
			}
		});
		helper.getResponseElement().getChild("like-it-votes").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				result[1] = Integer.parseInt(body);
			}
		});
		helper.getResponseElement().getChild("hate-it-votes").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				result[2] = Integer.parseInt(body);
			}
		});
		
		// Any exception, including a NumberFormatException from a vote count, makes the method
		// return null instead of a partly filled array.
		try
		{
			helper.sendRequest(service);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return result;
	}
	
	// gets one specific Url from the original get-base-url method
	public static String getOnlineViewUrl(Service service) throws Exception
	{
		// A fresh OnlineServices entry is the only one in the map, so only that service's URLs are
		// captured and the shared ResourceUrl registry is not touched.
		ResourceUrl resourceUrl = new ResourceUrl.OnlineServices();
		
		Map<String, ResourceUrl> hash = new HashMap<String, ResourceUrl>();		
		hash.put(resourceUrl.service, resourceUrl);		
		
		HttpRequestHelper helper = new HttpRequestHelper("get-base-urls").setAppendAuthInfo(false);
		getResourceUrlInternal(hash, helper.getResponseElement());
		helper.sendRequest(service);
		
		// Returns the first URL listed for the service, or null when none came back. Request
		// failures propagate.
		return !resourceUrl.url.isEmpty() ? resourceUrl.url.get(0) : null;
	}

	public static boolean getResourceUrl(boolean ignoreOnlineService) throws Exception
	{
        InputStream stream = null;	
        Throwable requestException = null;
        
        // The network path is taken only when online services are not ignored and a network is
        // available. Services the reachability helper reports online are tried first.
        if (!ignoreOnlineService && NetworkConnectionManager.isNetworkAvailable())
		{
			List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices(true);
			List<Service> collection = onlineServices;
			// With no online service, every known service is tried, in the order the reachability
			// helper sorts them relative to the primary service.
			if (onlineServices.isEmpty())
			{
				collection = GApp.sInstance.getServiceReachability().sortServices(
						new ArrayList<Service>(ServiceManager.getServices()),
						ServiceManager.getPrimaryService());
			}

			// The first service that answers wins. Later services are tried only after an
			// exception, and the last exception is kept.
			for (Service service : collection)
			{
				try
				{
					HttpRequestHelper helper = new HttpRequestHelper("get-base-urls").setAppendAuthInfo(false);
					getResourceUrlInternal(ResourceUrl.SERVICES, helper.getResponseElement());
					helper.sendRequest(service);
					
					// Checking and updates onlineview url for current service
					
					ResourceUrl ru = ResourceUrl.ONLINE_SERVICES;
					// Persists the service's online view URL only when the first online-services
					// URL differs from the stored one.
					if (ru != null && !ru.url.isEmpty() && !ru.url.get(0).equals(service.getOnlineViewUrl()))
					{
						service.setOnlineViewUrl(ru.url.get(0));
						ServiceDbAdapter.update(service);
					}
					
					return true;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					requestException = e;
				}
			}
		}

		// Reached when the network path was skipped or every service failed. The bundled asset is
		// parsed with the same listeners, so the registry still gets URLs. Errors here are
		// swallowed.
		try
		{
			stream = GApp.sInstance.getAssets().open("resources/get-base-urls.xml");

			RootElement root = new RootElement("nd");
			Element responseElement = root.getChild("response");
            Element serviceElement = responseElement;

            getResourceUrlInternal(ResourceUrl.SERVICES, serviceElement);
            
            Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (Throwable e)
		{}
		finally
		{
			FileUtil.closeStream(stream);
		}
		
		// After the asset fallback, an earlier network failure is still rethrown wrapped in
		// RuntimeException. A skipped network path just returns false.
		if (requestException != null)
			throw new RuntimeException(requestException);

		return false;
	}
	
	public static void getResourceUrlInternal(final Map<String, ResourceUrl> hash, Element serviceElement)
	{
		// Holds the entry for the service element being parsed, so the url listener knows where to
		// append.
		final NDWrapper<ResourceUrl> lastService = new NDWrapper<ResourceUrl>();
		
		serviceElement.getChild("service").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				String service = attr.getValue("name");
				String version = attr.getValue("version");

				// An unknown service name sets the holder to null, and its url children are then
				// ignored.
				lastService.value = hash.get(service);
				if (lastService.value != null)
				{
					// A known service gets its version (empty when the attribute is missing), and
					// its URL list is cleared, so a response replaces old URLs instead of adding
					// to them.
					lastService.value.onlineVersion = (version == null) ? "" : version;
					lastService.value.url.clear();
				}
			}
		});
		serviceElement.getChild("service").getChild("url").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Empty url bodies are skipped.
				if (!TextUtils.isEmpty(body) && lastService.value != null)
					lastService.value.url.add(body);
			}
		});
	}
	
	public static String createBookmark(final Article article) throws Exception
	{
		// The first and last pages use their own number for both sides. Otherwise the spread is
		// built around the page: page 5 as a right page gives left 4, right 5; page 6 as a left
		// page gives left 6, right 7.
		int leftPageNumber;
		int rightPageNumber;
		if (article.getPage().isFirstPage() || article.getPage().isLastPage())
		{
			int pageNumber = article.getPage().getNumber();
			leftPageNumber = pageNumber;
			rightPageNumber = pageNumber;
		}
		else
		{
			leftPageNumber = article.getPage().isLeftPage() ? article.getPage().getNumber() : article.getPage().getNumber() - 1;
			rightPageNumber = leftPageNumber + 1;
		}
		// which-pages is 2 for a right page and 1 otherwise; with the examples above, page 5 sends
		// 2 and page 6 sends 1.
		int which = article.getPage().isRightPage() ? 2 : 1;
		
		final Issue issue = article.getIssue();
		final NDWrapper<String> result = new NDWrapper<String>();
	
		HttpRequestHelper helper = new HttpRequestHelper("create-bookmark");
		helper.setRequestBody("<cid>" + issue.getCid() + "</cid>" +
								"<current-page-number>" + article.getPage().getNumber() + "</current-page-number>" +
								"<left-page-number>" + leftPageNumber + "</left-page-number>" +
								"<right-page-number>" + rightPageNumber + "</right-page-number>" +
								"<which-pages>" + which + "</which-pages>" +
								"<article-id>" + article.getArticleUID() + "</article-id>" +
								"<issue-date>" + issue.getDateString("yyyy-MM-dd") + "</issue-date>"
							);
		helper.getResponseElement().getChild("bookmark-link").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				if (TextUtils.isEmpty(body))
					return;

				result.value = body;
			}
		});
		
		// The service is resolved from the service name stored on the article's library item. The
		// bookmark link stays null when the element is absent or empty.
		final Service s = ServiceManager.getByNameOrDefault(article.getLayout().getMyLibraryItem().getServiceName());
		helper.sendRequest(s);
		return result.value;
	}

	public static boolean isServerReachable(Service service, int timeout)
	{
		try
		{
			// Sends a ping without auth or client info, under the caller's timeout.
			new HttpRequestHelper("ping").setAppendAuthInfo(false).setAppendClientInfo(false).sendRequest(service, timeout);
			return true;
		}
		catch (HttpRequestHelper.ResponseException e)
		{
			e.printStackTrace();
			// A ResponseException still counts as reachable; any other exception gives false.
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("unused")
	private static String getHostName(String string)
	{
		try
		{
			if (!TextUtils.isEmpty(string))
			{
				URL url = new URL(string);
				return url.getHost();
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return string;
	}

	public static void setUserSettings(android.os.Bundle options, Service service) throws Exception
	{
		HttpRequestHelper helper = new HttpRequestHelper("set-user-settings");
		// The body is built from the Android Bundle of options. Failures propagate to the caller.
		helper.setRequestBody(options);
		helper.sendRequest(service);
	}
	
	public static JsonElement getPreloadData(boolean forceRefresh, Service service)
	{
		// An offline service or a missing request hash gives null without any request.
		if (service.isOffline())
			return null;
		
		JsonRequestHelper helper = new JsonRequestHelper(service, "preload"); 
		String requestHash = helper.getRequestHash(); 
		if (requestHash == null)
			return null;
		
		JsonElement result = null; 
		
		// forceRefresh skips the cache lookup but still stores the new result. Entries live 15 *
		// 60 * 1000 = 900,000 ms (15 minutes). A null response is not cached.
		synchronized (mPreloadDataLoading)
		{
			if (!forceRefresh)
				result = (JsonElement) CACHE.get(requestHash);

			if (result == null)
			{
				result = helper.sendRequest();
				if (result != null)
					CACHE.add(requestHash, new Date().getTime() + 15 * 60 * 1000, result);
			}
		}
		
		return result;
	}
	
	public static Observable<JsonElement> getNewsFeedData(int type, boolean forceRefresh, boolean historicalFlow, Service service)
	{
		// maxItems takes the type value, cleaned the forceRefresh flag, and reset the
		// historicalFlow flag, each sent as text such as "true".
		return new JsonRequestHelper(service, "TopNewsFeed/GetFeed")
			.appendQueryParameter("maxItems", String.valueOf(type))
			.appendQueryParameter("cleaned", String.valueOf(forceRefresh))
			.appendQueryParameter("reset", String.valueOf(historicalFlow))
			.sendRequestAsync();
	}
	
	public static List<BundleStatus> getUserBundleStatuses(Service service)
	{
		final HttpRequestHelper helper = new HttpRequestHelper("get-subscription-status");
		
		// Never null: a failure is logged and the list holds whatever bundles were parsed before
		// it. Each bundle element adds one BundleStatus with its ids and issue date range.
		final List<BundleStatus> result = new ArrayList<BundleStatus>();
		try
		{
			Element responseElement = helper.getResponseElement();
			Element bundlesElement = responseElement.getChild("bundles");		
			Element bundleElement = bundlesElement.getChild("bundle");
			
			bundleElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attr)
				{			
					final String bundleId = attr.getValue("bundle-id");
					final String myBundleId = attr.getValue("user-bundle-id"); 
					final String issueStartDate = attr.getValue("issue-start-date");
					final String issueFinishDate = attr.getValue("issue-finish-date");
					
					BundleStatus status = new BundleStatus(bundleId, myBundleId, issueStartDate, issueFinishDate);
					result.add(status);
				}
			});

			helper.sendRequest(service);
		}
		catch (Exception e)
		{
			Timber.e(PRRequests.class.getSimpleName(), "Unable to process bundle info");
		}   

		return result;
	}

	public static Observable<UserSubscriptionStatus> getSubscriptionStatusObservable(final Service service)
	{
		// Emits the blocking result, which may be null, then completes; the request runs on the
		// thread that subscribes.
		return Observable.create(new Observable.OnSubscribe<UserSubscriptionStatus>()
		{
			@Override
			public void call(Subscriber<? super UserSubscriptionStatus> subscriber)
			{
				UserSubscriptionStatus userSubscriptionStatus = getSubscriptionStatus(service);
				subscriber.onNext(userSubscriptionStatus);
				subscriber.onCompleted();
			}
		});
	}

	public static UserSubscriptionStatus getSubscriptionStatus(Service service)
	{
		final UserSubscriptionStatus result = new UserSubscriptionStatus();
		HttpRequestHelper helper = new HttpRequestHelper("get-subscription-status");

		try
		{
			Element responseElement = helper.getResponseElement();
			Element accountStatusElement = responseElement.getChild("account-status");
			// Each numeric attribute is parsed in its own try, so a bad subscription-status does
			// not stop remaining-free-credits or the later fields from being read.
			accountStatusElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attr)
				{
					result.setSubscriptionPlan(attr.getValue("subscription-plan"));
					result.setSubscriptionPlanId(attr.getValue("subscription-id"));

					try
					{
						result.setSubscriptionStatus(Integer.parseInt(attr.getValue("subscription-status")));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					try
					{
						result.setRemainingCredits(Integer.parseInt(attr.getValue("remaining-free-credits")));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					final String trialAttr = attr.getValue("trial");
					// trial and is-unlimited-account are true only for the value "1".
					result.setIsTrial("1".equals(trialAttr));

					try
					{
						final String expirationDate = attr.getValue("expiration-date");

						// The expiration date is parsed only when present, and a failure is
						// printed without dropping the other fields.
						if (!TextUtils.isEmpty(expirationDate))
						{
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							result.setExpirationDate(df.parse(expirationDate));
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}

					result.setUnlimited("1".equals(attr.getValue("is-unlimited-account")));
				}
			});

			Element bundlesElement = responseElement.getChild("bundles");
			Element bundleElement = bundlesElement.getChild("bundle");
			bundleElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attr)
				{
					try
					{
						final String bundleId = attr.getValue("bundle-id");
						final boolean isFreeTrialBundle = "1".equals(attr.getValue("is-free-trial-bundle"));
						BundleStatus bundleStatus = new BundleStatus(bundleId, isFreeTrialBundle);

						String finishDate = attr.getValue("finish-date");
						String currentServerTime = attr.getValue("current-server-time");
						// Both times are parsed as GMT, and the finish date is shifted by the
						// device-minus-server offset, so it can be compared with device time. If
						// the device clock is 120,000 ms ahead of current-server-time, the end
						// date moves 120,000 ms later.
						if (finishDate != null && currentServerTime != null)
						{
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
							try
							{
								long deltaOnServer = System.currentTimeMillis() - sdf.parse(currentServerTime.toString() + " GMT").getTime();
								long endDate = sdf.parse(finishDate.toString() + " GMT").getTime() + deltaOnServer;
								bundleStatus.setEndDate(endDate );
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						// The bundle list is created on the first bundle, so it stays null when
						// the response has none.
						if (result.getAccountBundles() == null)
							result.setAccountBundles(new ArrayList<BundleStatus>());
						result.getAccountBundles().add(bundleStatus);
					}
					catch (Exception e)
					{
						Timber.e(PRRequests.class.getSimpleName(), "Unable to process bundle info");
					}
				}
			});

			helper.sendRequest(service);

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any failure during setup or sending gives null rather than a partly filled status.
		return null;

	}
	
	public static SparseArray<RegistrationFieldData> getUserInfo(Service service, boolean ignoreCache)
	{
		HttpRequestHelper helper = new HttpRequestHelper("get-user-profile");
		helper.setRequestBody("<get-additional-info>1</get-additional-info>");
		
		// The hash is taken after the body is set, so the cache key covers this request body.
		String requestHash = helper.getRequestHash(service);
		
		if (!ignoreCache)
		{
			@SuppressWarnings("unchecked")
			SparseArray<RegistrationFieldData> result = (SparseArray<RegistrationFieldData>) CACHE.get(requestHash);
			if (result != null)
				return result;
		}
		
		final SparseArray<RegistrationFieldData> result = new SparseArray<RegistrationFieldData>();
		
		try
		{
			// Fields come from the base raw config first, then from the app's registration_config
			// resource, looked up by name.
			RegistrationUtils.readConfig(result, R.raw.registration_config_base);
			RegistrationUtils.readConfig(result, GApp.sInstance.getResources().getIdentifier("registration_config", "raw", GApp.sInstance.getPackageName()));
	
			final Element responseElement = helper.getResponseElement();
			
			final NDWrapper<String> personalCountryCode = new NDWrapper<String>();
			final NDWrapper<String> countryCode = new NDWrapper<String>();
			
			// Registers an end-text listener for each field's XML entry name. A registration
			// failure is printed and only that field is skipped.
			for (int i = 0; i < result.size(); ++i)
			{
				final RegistrationFieldData data = result.valueAt(i);
				try
				{
					responseElement.getChild(data.getXmlEntryName()).setEndTextElementListener(new EndTextElementListener()
					{
						@Override
						public void end(String body)
						{
							data.setXmlEntryValue(body);
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			responseElement.getChild("personal-country-code").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					personalCountryCode.value = body;
				}
			});
			
			responseElement.getChild("country-code").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String body)
				{
					countryCode.value = body;
				}
			});
			
			// The account-status attributes fill first name, last name and email, when those
			// fields exist in the config.
			responseElement.getChild("account-status").setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attr)
				{
					RegistrationFieldData data = result.get(R.id.user_first_name);
					if (data != null)
						data.setXmlEntryValue(attr.getValue("first-name"));

					data = result.get(R.id.user_last_name);
					if (data != null)
						data.setXmlEntryValue(attr.getValue("last-name"));

					data = result.get(R.id.user_email);
					if (data != null)
						data.setXmlEntryValue(attr.getValue("user-name"));
				}
			});

			helper.sendRequest(service);
			
			// Fill Missing Data
			
			final RegistrationFieldData paymentCcCountryField = result.get(R.id.payment_credit_card_country);
			// A non-empty payment card country gets ";" and a country code appended, preferring
			// country-code over personal-country-code. For value X and country-code Y it becomes
			// "X;Y".
			if (paymentCcCountryField != null && !Extensions.isNullOrEmpty(paymentCcCountryField.getXmlEntryValue()))
			{
				paymentCcCountryField.setXmlEntryValue(paymentCcCountryField.getXmlEntryValue() + ";" + (!Extensions.isNullOrEmpty(countryCode.value) ? countryCode.value : personalCountryCode.value));
			}
			
			// The subscription card country uses the opposite preference: personal-country-code
			// first, then country-code.
			final RegistrationFieldData subsCcCountryField = result.get(R.id.user_credit_card_country);
			if (subsCcCountryField != null && !Extensions.isNullOrEmpty(subsCcCountryField.getXmlEntryValue()))
			{
				subsCcCountryField.setXmlEntryValue(subsCcCountryField.getXmlEntryValue() + ";" + (!Extensions.isNullOrEmpty(personalCountryCode.value) ? personalCountryCode.value : countryCode.value));
			}
			
			// Cached for 900,000 ms (15 minutes). Any exception gives null and nothing is cached.
			CACHE.add(requestHash, new Date().getTime() + 15 * 60 * 1000, result);
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static Observable<SparseArray<RegistrationFieldData>> getUserInfoObservable(final Service service)
	{
		return Observable.create(new Observable.OnSubscribe<SparseArray<RegistrationFieldData>>()
		{
			@Override
			public void call(Subscriber<? super SparseArray<RegistrationFieldData>> subscriber)
			{
				// Always fetches afresh, skipping the cached copy, but the new result is still
				// stored for later cached reads.
				SparseArray<RegistrationFieldData> userInfo = getUserInfo(service, true);
				subscriber.onNext(userInfo);
				subscriber.onCompleted();
			}
		});
	}

	public static void updateSubscription(String productId) throws UpdateSubscriptionException
	{
		updateSubscription(ServiceManager.getPrimaryService(), productId);
	}

	public static void updateSubscription(Service service, String productId) throws UpdateSubscriptionException
	{
		RegistrationViewAnalyser.AccountUpdateData data = new RegistrationViewAnalyser.AccountUpdateData();
		// The product id is sent as a product-id entry under the subscriptions view.
		data.add(R.id.subscriptions_view, "product-id", productId);
		
		UpdateAccountStatus status = PRRequests.updateAccount(service, data);
		// When error codes exist, only code 607 throws, with its message, and other codes pass
		// silently. With no codes, a status other than "ok", ignoring case, throws; a null status
		// passes.
		if (status.errorCodes.size() > 0)
		{
			for (Pair<Integer, String> p: status.errorCodes)
			{
				if (p.first == 607)
					throw new UpdateSubscriptionException(p.second);
			}
		}
		else if (status.status != null && !"ok".equals(status.status.toLowerCase()))
		{
			throw new UpdateSubscriptionException(status.status);
		}
	}

	public static class UpdateAccountStatus
	{
		/**
		 * status is the server's status text; errorCodes holds pairs of numeric code and message,
		 * with an empty list meaning no errors.
		 */
		public String status;
		public List<Pair<Integer, String>> errorCodes;
	}
	
	public static UpdateAccountStatus updateAccount(Service service, RegistrationViewAnalyser.AccountUpdateData data)
	{	
		// Update credit card. There is separated call to server involved.
		
		final NDWrapper<Boolean> billingInfoSuccessfullyUpdated = new NDWrapper<Boolean>(false);
		// Billing changes go first through the separate credit-card call. Any error there is
		// returned at once, and the account request is not sent.
		if (data.isBillingAddressUpdate() || data.onlyBillingInfoUpdate())
		{
			UpdateAccountStatus result = updateCreditCard(service, data);
			if (result.errorCodes != null && result.errorCodes.size() > 0)
				return result;
			
			billingInfoSuccessfullyUpdated.value = true;
			// Billing entries are removed after a successful card update, so they are not sent
			// again. If nothing else is left, the card result, with status "ok", is returned.
			data.removeBillingInfo();
			if (!data.hasDataToUpdate())
				return result;
		}
		
		// Update all other user data at once
		
		final HttpRequestHelper helper = new HttpRequestHelper("update-account", true);
		// Auth info is not appended; the authentication element below carries the client identity
		// instead.
		helper.setAppendAuthInfo(false);

		StringBuilder sb = new StringBuilder();

		// Device user name and carrier are XML-encoded; client and activation numbers are inserted
		// as they are.
		sb.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())));
		sb.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getNetworkOperatorName())));
		sb.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo().getClientNumber()));
		sb.append(String.format(XML_TAG_PATTERN, "activation-number", service.getActivationNumber()));
		
		for (Pair<String, String> p : data.getUpdateData())
			sb.append(String.format(XML_TAG_PATTERN, p.first, p.second == null ? null : XmlHelper.XmlEncode(p.second)));

		String body = String.format(XML_TAG_PATTERN, "authentication", sb.toString());
		// not-for-free is a sibling of the authentication element, not part of it.
		body += String.format(XML_TAG_PATTERN, "not-for-free", "1");			
		
		final UpdateAccountStatus result = new UpdateAccountStatus();		
		final List<Pair<Integer, String>> errorCodes = new ArrayList<Pair<Integer, String>>();
		final NDWrapper<Integer> currentErrorCode = new NDWrapper<Integer>();
		
		helper.getResponseElement().getChild("error-code").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// A non-numeric error-code parses to 0, and its message is then ignored.
				currentErrorCode.value = Extensions.tryParse(body, 0);
			}
		});
		
		helper.getResponseElement().getChild("error-message").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// Each error-message is paired with the code just before it, and the code is reset
				// to 0. This keeps one entry per code and drops messages with no preceding code.
				if (currentErrorCode.value != 0)
				{
					// Code 606 is dropped when the credit card was updated successfully earlier in
					// this call.
					if (currentErrorCode.value == 606 && billingInfoSuccessfullyUpdated.value)
					{
						currentErrorCode.value = 0;
						return;
					}
					
					errorCodes.add(new Pair<Integer, String>(currentErrorCode.value, body));
					currentErrorCode.value = 0;
				}
			}
		});

		helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				result.status = body;
			}
		});

		helper.setRequestBody(body);

		// A send failure is only printed; the result then has the codes and status parsed so far.
		try
		{
			helper.sendRequest(service);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		result.errorCodes = errorCodes;
		
		return result;
	}	
	
	public static UpdateAccountStatus updateCreditCard(Service service, RegistrationViewAnalyser.AccountUpdateData data)
	{
		final NDWrapper<String> status = new NDWrapper<String>();
		
		// Sends the same authentication block as updateAccount, without not-for-free.
		final HttpRequestHelper helper = new HttpRequestHelper("update-credit-card");
		helper.setAppendAuthInfo(false);

		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())));
		sb.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getNetworkOperatorName())));
		sb.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo().getClientNumber()));
		sb.append(String.format(XML_TAG_PATTERN, "activation-number", service.getActivationNumber()));
		
		for (Pair<String, String> p : data.getUpdateData())
			sb.append(String.format(XML_TAG_PATTERN, p.first, p.second == null ? null : XmlHelper.XmlEncode(p.second)));

		String body = String.format(XML_TAG_PATTERN, "authentication", sb.toString());
		
		helper.setRequestBody(body);

		helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				status.value = body;
			}
		});
		
		UpdateAccountStatus result = new UpdateAccountStatus();
		result.errorCodes = new ArrayList<Pair<Integer,String>>();
		
		try
		{
			helper.sendRequest(service);
		}
		catch (Exception e)
		{
			// A send failure becomes a single 606 entry carrying the exception message, and status
			// is left null.
			result.errorCodes.add(new Pair<Integer, String>(606, e.getMessage()));
			return result;
		}
		
		// A missing status, or one not starting with "OK" in any case, adds a 606 entry. status is
		// still set to "ok", so callers must check errorCodes.
		if (status.value == null || !status.value.toUpperCase().startsWith("OK"))
			result.errorCodes.add(new Pair<Integer, String>(606, "Unable to update credit info"));
		
		result.status = "ok";
		return result;
	}
	
	
	public static Observable<Boolean> ArticleVote(final Article article, int voteType, Service service)
	{
		// Sends the article's base long id and the vote type. The JSON reply is handled on the
		// computation scheduler.
		return new JsonRequestHelper(service, "social/vote")
			.appendQueryParameter("id", article.getBaseLongArticleId())
			.appendQueryParameter("vote", String.valueOf(voteType))
			.sendRequestAsync().observeOn(Schedulers.computation()).map(new Func1<JsonElement, Boolean>() 
			{				
				@Override
				public Boolean call(JsonElement jsonElement)
				{
					// The article's vote, like and hate counts are updated from Vote, LikeItVotes
					// and HateItVotes before true is emitted. An exception in this map reaches
					// subscribers as onError.
					JsonObject obj = jsonElement.getAsJsonObject();
					article.updateVoteData(obj.get("Vote").getAsInt(), obj.get("LikeItVotes").getAsInt(), obj.get("HateItVotes").getAsInt());
					return true;
				}
			});
	}
	
	public static UserSocialProfile getUserSocialProfile(final Service service, boolean forceRefresh)
	{
		final HttpRequestHelper helper = new HttpRequestHelper("get-user-profile");
		// Shares the expiring cache with the other profile call; entries here live 60 * 60 * 1000
		// = 3,600,000 ms (one hour).
		String requestHash = helper.getRequestHash(service);

		if (!forceRefresh)
		{
			final UserSocialProfile result = (UserSocialProfile) CACHE.get(requestHash);
			if (result != null)
				return result;
		}
		
		final UserSocialProfile result = new UserSocialProfile();
		try
		{
			Element mainElement = helper.getResponseElement();
			Element accountStatusElement = mainElement.getChild("account-status");
			accountStatusElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attr)
				{
					result.setFullName(attr.getValue("first-name"), attr.getValue("last-name"));
					result.setUserName(attr.getValue("user-name"));
					result.setLogonName(attr.getValue("logon-name"));
					result.setProfilePhotoUrl(attr.getValue("profile-photo-url"));
					result.setUserRegisteredCountry(attr.getValue("user-registered-country"));
					result.setNickname(attr.getValue("nickname"));

					// Parsing also updates the service's print-subscriber phone settings, whether
					// or not the profile is later saved.
					service.setShowPrintSubscriberPhone("1".equals(attr.getValue("show-print-subscriber-phone")));
					service.setPrintSubscriberPhoneName(attr.getValue("print-subscriber-phone-name"));
				}
			});
			
			helper.sendRequest(service);
			
			// The service is saved only when the full name or photo URL changed. The logon name is
			// copied at the same time, but a change in logon name alone does not trigger a save.
			if (!Extensions.areEqual(service.getUserFullName(),  result.getFullName()) || !Extensions.areEqual(service.getProfilePhotoUrl(), result.getProfilePhotoUrl()))
			{
				service.setLogonName(result.getLogonName());
				service.setUserFullName(result.getFullName());
				service.setProfilePhotoUrl(result.getProfilePhotoUrl());
				
				ServiceDbAdapter.update(service);
			}

			CACHE.add(requestHash, new Date().getTime() + 60 * 60 * 1000, result);
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static List<AdvertisementItem> getSplashScreenAdvertisement(Service service) throws Exception
	{
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-ad-splash-screen");
		// Splash and order-screen ads use AdvertisementItem, keep only items reporting isValid,
		// and propagate failures.
		httpRequestHelper.setRequestBody(getScreenCharacteristicsTag());
		List<AdvertisementItem> result = new ArrayList<AdvertisementItem>();
		addAdvertisementItemListener(httpRequestHelper, result);
		httpRequestHelper.sendRequest(service);

		return result;
	}

	public static List<AdvertisementItem> getOrderAdvertisement(Service service, String cid) throws Exception
	{
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-order-screen-ad");
		httpRequestHelper.setRequestBody(getScreenCharacteristicsTag() + "<cid>" + cid + "</cid>");
		List<AdvertisementItem> result = new ArrayList<AdvertisementItem>();
		addAdvertisementItemListener(httpRequestHelper, result);
		httpRequestHelper.sendRequest(service);

		return result;
	}

	public static List<AdvertisementPopupItem> getAdvertisementPopupBanners(Service service) throws Exception
	{
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-ad-popup-banners");
		// Popup banners use AdvertisementPopupItem without any validity filter.
		httpRequestHelper.setRequestBody(getScreenCharacteristicsTag());
		List<AdvertisementPopupItem> result = new ArrayList<AdvertisementPopupItem>();
		addAdvertisementPopupItemListener(httpRequestHelper, result);
		httpRequestHelper.sendRequest(service);

		return result;
	}

	public static List<AdvertisementPopupItem> getTextViewAd(Service service, MyLibraryItem item)
	{
		final HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-text-view-ad");
		httpRequestHelper.setRequestBody(getScreenCharacteristicsTag() +
				String.format("<item cid=\"%1$s\" date=\"%2$s\"/>",
						item.getCid(),
						AdvertisementPlasticBag.sDateFormat.format(item.getIssueDate())));
		final List<AdvertisementPopupItem> result = new ArrayList<AdvertisementPopupItem>();
		addAdvertisementPopupItemListener(httpRequestHelper, result);
		// Unlike the other ad calls, failures here are only printed, and the list parsed so far,
		// possibly empty, is returned.
		try
		{
			httpRequestHelper.sendRequest(service);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	public static List<AdvertisementPlasticBag> getAdvertisementPlasticBags(Service service, List<MyLibraryItem> issues) throws Exception
	{
		final HttpRequestHelper httpRequestHelper = new HttpRequestHelper("get-ad-plastic-bag");
		final List<AdvertisementPlasticBag> result = new ArrayList<AdvertisementPlasticBag>();
		final StringBuilder sb = new StringBuilder();
		sb.append(getScreenCharacteristicsTag());
		// Sends one item tag per library issue, formatted with the shared plastic-bag date format.
		// Each item element in the reply adds one plastic bag.
		for (MyLibraryItem issue : issues)
			sb.append(String.format("<item cid=\"%1$s\" date=\"%2$s\"/>",
					issue.getCid(),
					AdvertisementPlasticBag.sDateFormat.format(issue.getIssueDate())));
		httpRequestHelper.setRequestBody(sb.toString());
		httpRequestHelper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				AdvertisementPlasticBag advert = new AdvertisementPlasticBag(attr);
				result.add(advert);
			}
		});
		httpRequestHelper.sendRequest(service);

		return result;
	}

	private static void addAdvertisementPopupItemListener(HttpRequestHelper httpRequestHelper, final List<AdvertisementPopupItem> result)
	{
		httpRequestHelper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				AdvertisementPopupItem advert = new AdvertisementPopupItem(attr);
				result.add(advert);
			}
		});
	}

	private static void addAdvertisementItemListener(HttpRequestHelper httpRequestHelper, final List<AdvertisementItem> result)
	{
		httpRequestHelper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attr)
			{
				AdvertisementItem advert = new AdvertisementItem(attr);
				if (advert.isValid())
					result.add(advert);
			}
		});
	}

	private static String getScreenCharacteristicsTag()
	{
		// For a 1080 by 1920 screen this gives <screenSize width="1080" height="1920" scale="1"/>;
		// scale is always 1.
		Pair<Integer, Integer> screenSize = ViewUtils.getScreenSize();
		return String.format("<screenSize width=\"%1$s\" height=\"%2$s\" scale=\"1\"/>",
				screenSize.first,
				screenSize.second);
	}

	public static void manageGiftedAccess(String commandTag, String gift)
	{
		HttpRequestHelper helper = new HttpRequestHelper("manage-gifted-access");
		// The gift is wrapped in an element named by commandTag, so tag X and gift G give
		// "<X>G</X>". It is sent to the primary service, and failures are only printed.
		helper.setRequestBody(String.format("<%s>", commandTag) + gift + String.format("</%s>", commandTag));
		try
		{
			helper.sendRequest(ServiceManager.getPrimaryService());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static XmlNode registerAccount(SparseArray<RegistrationFieldData> values) throws Exception
	{
		HttpRequestHelper helper = new HttpRequestHelper("register-account", false, true);
		helper.setAppendAuthInfo(false);

		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())));
		sb.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getNetworkOperatorName())));
		sb.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo().getClientNumber()));
		sb.append(String.format(XML_TAG_PATTERN, "activation-number", ServiceManager.getPrimaryService().getActivationNumber()));
		
		// Only fields with a non-empty value are sent, each XML-encoded under its entry name.
		for (int i = 0; i < values .size(); ++i)
		{
			RegistrationFieldData data = values.valueAt(i);
			String value = data.getXmlEntryValue();
			if (value != null && !Extensions.isNullOrEmpty(value))
				sb.append(String.format(XML_TAG_PATTERN, data.getXmlEntryName(), XmlHelper.XmlEncode(value)));
		}
		
		String body = String.format(XML_TAG_PATTERN, "authentication", sb.toString());
		
		helper.setRequestBody(body);
		helper.sendRequest((ServiceManager.getPrimaryService()));
		
		// Returns the parsed response node from the helper. Request failures propagate to the
		// caller.
		return helper.getResponseNode();
	}
}
