/*
 * Models one subscription plan read from a get-subscriptions-list XML response and lets it travel
 * between components through a Parcel. getList registers SAX listeners on the response before
 * sending the request. The start listener for each subscription element creates a plan and appends
 * it to the result. Each child's end-text listener then fills one field of the plan held in a
 * shared wrapper, so child elements only land in the subscription that encloses them. Parsing also
 * updates two static values shared by all plans: the last currency seen in a price, and a count of
 * print-subscription entries that sortSubscriptions uses to decide whether to reorder. Prices stay
 * strings, and the helpers below strip them to numbers only when a comparison needs one.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;

public class SubscriptionPlan implements Parcelable {

	private String mId;
	private String mName;
	private String mPrice;
	private String mAdditionalIssuesPrice;
	private String mIssueBalance;
	private String mArchivedIssuesPrice;
	private String mOffineStorageDays;
	private String mAlerts;
	private String mBackIssues;
	private String mAutoDownloads;
	private String mReadingMap;
	private boolean mIsPrintSubscription;
	/**
	 * Incremented once for each is-print-subscription element parsed while print subscriptions are
	 * enabled, whatever the element's value. Nothing in this class resets it, so it accumulates
	 * across getList calls.
	 */
	public static int sPrintSubscriptionCount;


	/**
	 * The currency text taken from the most recently parsed price. Being static, it is shared by
	 * all plans and all lists.
	 */
	private static String sCurrency;

	public static final Parcelable.Creator<SubscriptionPlan> CREATOR = new Parcelable.Creator<SubscriptionPlan>() {
		public SubscriptionPlan createFromParcel(Parcel in) {
			return new SubscriptionPlan(in);
		}

		public SubscriptionPlan[] newArray(int size) {
			return new SubscriptionPlan[size];
		}
	};

	/**
	 * Orders non-print plans before print plans and treats plans of the same kind as equal.
	 * Because Collections.sort is stable, the server's order is kept inside each group; for
	 * example, [print A, web B, print C] becomes [web B, print A, print C].
	 */
	private static Comparator<SubscriptionPlan> sComparator = new Comparator<SubscriptionPlan>() {
		@Override
		public int compare(SubscriptionPlan lhs, SubscriptionPlan rhs) {
            boolean lhsIsPrint = lhs.isPrintSubscription();

            if (lhsIsPrint == rhs.isPrintSubscription()) {
                return 0;
            }

			return lhsIsPrint ? 1 : -1;
		}
	};

	/**
	 * Only the parser and the Parcel constructor create plans.
	 */
	private SubscriptionPlan() {
	}

	public static List<SubscriptionPlan> getList() {
		final Service lastService = ServiceManager.getLastService();
		return getList(lastService);
	}

	/**
	 * Runs the request synchronously on the calling thread. Fields are filled by the listeners
	 * while the response is parsed inside sendRequest, so the list is complete only after that
	 * call returns.
	 */
	public static List<SubscriptionPlan> getList(final Service service) {
		final List<SubscriptionPlan> result = new ArrayList<>();

		HttpRequestHelper helper = new HttpRequestHelper("get-subscriptions-list");
		// The anonymous listeners need a final reference, so the plan currently being parsed is
		// swapped inside this wrapper instead.
		final NDWrapper<SubscriptionPlan> plan = new NDWrapper<>();

		Element e = helper.getResponseElement().getChild("subscription");
		e.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes arg0) {
				// The plan is added before its children are read; the end listeners below then
				// fill it in place.
				plan.value = new SubscriptionPlan();
				result.add(plan.value);
			}
		});

		e.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mId = v;
			}
		});

		e.getChild("price").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mPrice = v;

				// For example, "$12.99" yields "$" and "12,99 €" yields " €". A price made only of
				// digits yields an empty string, which still replaces the stored currency.
				final String currency = extractCurrency(v);

				if (currency != null && !currency.equals(sCurrency)) {
					sCurrency = currency;
				}
			}
		});

		e.getChild("additional-issue-price").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mAdditionalIssuesPrice = v;
			}
		});

		e.getChild("archive-issue-price").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mArchivedIssuesPrice = v;
			}
		});

		e.getChild("issue-balance").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mIssueBalance = v;
			}
		});


		e.getChild("subscription-name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mName = v;
			}
		});

		e.getChild("offline-storage-days").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mOffineStorageDays = v;
			}
		});

		e.getChild("max-monitoring-alerts").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mAlerts = v;
			}
		});

		e.getChild("back-issues").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mBackIssues = v;
			}
		});

		e.getChild("max-auto-downloads").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mAutoDownloads = v;
			}
		});

		e.getChild("reading-map-option").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				plan.value.mReadingMap = v;
			}
		});

		e.getChild("is-print-subscription").setEndTextElementListener(new EndTextElementListener() {
			public void end(String v) {
				// With print subscriptions disabled in the app configuration, the plan just
				// created is dropped from the result. A plan whose response lacks this element is
				// kept either way.
				if (GApp.sInstance.getAppConfiguration().isEnablePrintSubscriptions()) {
                    plan.value.mIsPrintSubscription = "1".equals(v);
                    sPrintSubscriptionCount++;
                } else {
                    result.remove(plan.value);
                }
			}
		});

		// Exceptions from the request are printed and swallowed, so a failure returns whatever
		// plans were parsed before it, possibly none.
		try {
			helper.sendRequest(service);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public static Observable<List<SubscriptionPlan>> getListObservable(final Service service) {
		// The request runs anew for each subscriber, on that subscriber's thread. Because getList
		// catches request exceptions, a failed request arrives through onNext as an empty or
		// partial list, not through onError.
		return Observable.create(new Observable.OnSubscribe<List<SubscriptionPlan>>() {
			@Override
			public void call(Subscriber<? super List<SubscriptionPlan>> subscriber) {
				subscriber.onNext(getList(service));
				subscriber.onCompleted();
			}
		});
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getIssueBalance() {
		return mIssueBalance;
	}

	public String getAdditionalIssuesPrice() {
		return mAdditionalIssuesPrice;
	}

	public String getArchivedIssuesPrice() {
		return mArchivedIssuesPrice;
	}

	public String getOffineStorageDays() {
		return mOffineStorageDays;
	}

	public String getAlerts() {
		return mAlerts;
	}

	public String getBackIssues() {
		return mBackIssues;
	}

	public String getAutoDownloads() {
		return mAutoDownloads;
	}

	public String getReadingMap() {
		return mReadingMap;
	}

	public static String extractCurrency(String formattedPrice) {
		// Strips every run of digits, dots and commas and keeps the rest; for example,
		// "US$1,299.00" gives "US$".
		return formattedPrice.replaceAll("[\\d.,]+", "");
	}

	public static String getCurrency() {
		return sCurrency;
	}

    public boolean isPrintSubscription() {
        return mIsPrintSubscription;
    }

    public boolean isFreeSubscription() {
		// For example, "$0.00" reduces to "0.00", which parses to 0, so the plan counts as free.
		return parsePrice(mPrice) == 0;
    }

    public boolean isPayAsYouGo() {
		// A plan with a zero base price but a positive per-issue price; for example, a price of
		// "$0" with an additional-issue price of "$1.99" returns true.
		return isFreeSubscription() && parsePrice(mAdditionalIssuesPrice) > 0;
	}

	public boolean isDefaultPersonalSubscription() {
		return mId.equals("pressdisplay_personal_201208(Subscriptions)");
	}

	private double parsePrice(String price) {
		// Keeps only digits and dots, so "$1,299.00" becomes "1299.00".
		String amount = price.replaceAll("[^\\d.]+", "");
		// -1 is passed as the fallback value. It is neither zero nor positive, so the checks above
		// treat it as neither free nor pay-as-you-go.
		return Extensions.tryParse(amount, -1d);
	}

	public static int getsPrintSubscriptionCount() {
		return sPrintSubscriptionCount;
	}

	public static List<SubscriptionPlan> sortSubscriptions(List<SubscriptionPlan> plans) {
        // When no print entries were counted, the list is returned untouched. Otherwise it is
        // sorted in place and the same list is returned.
        if (sPrintSubscriptionCount == 0) {
            return plans;
        }

        Collections.sort(plans, sComparator);
		return plans;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in the Parcel constructor field by field. The
		// boolean is stored as an int, and the static currency and count are not written.
		out.writeString(mId);
		out.writeString(mName);
		out.writeString(mPrice);
		out.writeString(mAdditionalIssuesPrice);
		out.writeString(mIssueBalance);
		out.writeString(mArchivedIssuesPrice);
		out.writeString(mOffineStorageDays);
		out.writeString(mAlerts);
		out.writeString(mBackIssues);
		out.writeString(mAutoDownloads);
		out.writeString(mReadingMap);
		out.writeInt(mIsPrintSubscription ? 1 : 0);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; any nonzero int restores the
	 * print flag as true.
	 */
	private SubscriptionPlan(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mPrice = in.readString();
		mAdditionalIssuesPrice = in.readString();
		mIssueBalance = in.readString();
		mArchivedIssuesPrice = in.readString();
		mOffineStorageDays = in.readString();
		mAlerts = in.readString();
		mBackIssues = in.readString();
		mAutoDownloads = in.readString();
		mReadingMap = in.readString();
		mIsPrintSubscription = in.readInt() != 0;
	}
}
