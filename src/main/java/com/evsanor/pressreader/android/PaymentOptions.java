/*
 * Activity that offers ways to pay for one issue, described by the GetIssuesResponse passed in its
 * intent: a single-issue purchase, Google Play in-app products, a regular subscription, a plan
 * comparison and a free hotspot entry. On creation it loads subscription plans, user info and SKU
 * details in parallel, zips them into a PaymentData and builds the product rows from it. A tap on
 * an option records its kind in mLastRequestedAction; if the service is not registered,
 * registration runs first and continueWithLastAction replays the choice afterwards. Confirmation,
 * purchase and registration screens report back through onActivityResult, which orders the issue,
 * posts an order-complete event and may open it. Billing goes through a bound in-app billing
 * service, and a CountDownLatch makes background SKU lookups wait until that connection exists.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.Inventory;
import com.evsanor.pressreader.android.iap.SkuDetails;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.mylibrary.OrderHelper2;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.subscriptions.CompositeSubscription;

public class PaymentOptions extends BaseDialogActivity {

    /**
     * Output format for issue dates shown to the user; Locale.US keeps month abbreviations in
     * English whatever the device locale is.
     */
    private final static SimpleDateFormat sDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    /**
     * Input format of issue dates as they arrive in GetIssuesResponse; the same parser feeds the
     * display text and the date passed to openNewspaper.
     */
    private final static SimpleDateFormat sStringDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Request codes handed to the private startActivity(Intent, int) wrapper and matched again in
     * onActivityResult to decide the next step.
     */
    public final static int REQUEST_SELECT_SUBSCRIPTION = 2001;
    public final static int REQUEST_CONFIRM_PAYMENT = 2000;
    public final static int REQUEST_CREATE_ACCOUNT = 2002;
    public final static int REQUEST_SELECT_SUBSCRIPTION_CREATE_ACCOUNT = 2003;
    /**
     * Values held in mLastRequestedAction; continueWithLastAction switches on them to replay a
     * choice that was interrupted by registration or authorization.
     */
    public final static int MSG_COMPARE_PLANS = 1;
    public final static int MSG_SELECT_REGULAR_SUBSCRIPTION = 2;
    public final static int MSG_SELECT_SINGLE_ISSUE = 3;
    /**
     * Sentinel that makes the startActivity wrapper call plain startActivity, so no result comes
     * back for that launch.
     */
    public final static int NO_REQUEST_CODE = -1000;

    /**
     * Gap in dp above each inserted Play product row; it is multiplied by GlobalConfiguration.DPI,
     * so with a DPI of 2.0 the top margin is 20 pixels.
     */
    public final static int IAP_PRODUCTS_GAP = 10;

    /**
     * Action and package of the Play Store billing service; setPackage turns the bind intent into
     * an explicit one, which bindService requires from Android 5.0 on.
     */
    private static final String PACKAGE_VENDING = "com.android.vending";
    private static final String BILLING_SERVICE_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Bundle keys of the in-app billing API: the response code read from every reply, the SKU
     * detail JSON list and the SKU list sent in a query.
     */
    private static final String REQUEST_INFO_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String REQUEST_INFO_DETAILS_LIST = "DETAILS_LIST";
    private static final String REQUEST_INFO_ITEM_SKUS = "ITEM_ID_LIST";

    /**
     * Keys for the buy PendingIntent, the single purchase JSON returned to onActivityResult and
     * the purchase JSON list from getPurchases.
     */
    private static final String PURCHASE_BUY_INFO = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    /**
     * Request code of the Play purchase flow; it must differ from the other request codes because
     * onActivityResult routes on it alone.
     */
    private final static int PURCHASE_REQUEST_CODE = 1001;

    /**
     * Starts at 0, which matches no MSG_* case, so continueWithLastAction does nothing until the
     * user has tapped an option.
     */
    private int mLastRequestedAction;
    /**
     * Filled lazily by getOrderHelper; onDestroy releases it only when it was created.
     */
    private OrderHelper2 mOrderHelper;

    private View mProductList;
    private ViewGroup mProductView;

    private GetIssuesResponse mGetIssuesResponse;
    /**
     * Extracted from the user data each time PaymentData arrives and passed to the confirmation
     * screens; it is null again after an account is created until data is reloaded.
     */
    private RegistrationViewAnalyser.BillingInfoUiData mBillingData;
    private SubscriptionPlan mLastSelectedSubscriptionPlan;
    private PaymentData mPaymentData;

    private MyLibraryController mMyLibraryController;

    /**
     * Set in onActivityResult just before continueWithLastAction may launch another screen;
     * onResume, which runs right after, clears it and skips the tablet restore once so the hidden
     * window stays hidden behind that new screen.
     */
    private boolean mContinueAfterAccountCreated;

    private IInAppBillingService mInAppBillingService;
    /**
     * Count of one, released once in onServiceConnected; getSkuInfo awaits it so a SKU query made
     * before the bind completes blocks instead of calling a null service.
     */
    private final CountDownLatch mBillingServiceInitialized = new CountDownLatch(1);
    /**
     * Bridges the asynchronous bind of the billing service to the rest of the class; both
     * callbacks run on the main thread.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mInAppBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
            // Releases any I/O thread blocked in getSkuInfo; the field is assigned first so the
            // released thread sees the connected service.
            mBillingServiceInitialized.countDown();

            // Hook for subclasses; the default implementation is empty.
            onBillingServiceInitialized();
        }
    };

    /**
     * Collects every data subscription so onDestroy can cancel them and no callback touches views
     * after the activity is gone.
     */
    private CompositeSubscription mFetchDataSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_options);
        setTitle(getString(R.string.select_product));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProductList = findViewById(R.id.products_items_view);
        mProductView = (ViewGroup) mProductList.findViewById(R.id.products_view);

        mFetchDataSubscription = new CompositeSubscription();

        // Every later step dereferences mGetIssuesResponse, so the "get_issues_result" extra has
        // to be present for this screen to work.
        mGetIssuesResponse = (GetIssuesResponse) getIntent().getParcelableExtra("get_issues_result");
        // The SKU part of initData blocks on the billing latch on an I/O thread, so the data
        // request can be issued before the billing bind has even started.
        initData();

        initInAppBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Consumes the flag from an account-creation result: the window was hidden for the
        // activity launched by continueWithLastAction and must not be shown again yet.
        if (mContinueAfterAccountCreated) {
            mContinueAfterAccountCreated = false;
            return;
        }

        // Undoes what the startActivity wrapper does on tablets, putting back the root alpha and a
        // window background taken from the theme's windowBackground color.
        if (GlobalConfiguration.isTablet()) {
            int color = Color.WHITE;
            try {
                TypedValue tv = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
                int windowBackground = tv.resourceId;
                // Works only when windowBackground is a color resource; any failure here keeps the
                // white fallback.
                color = getResources().getColor(windowBackground);
            } catch (Exception ignored) {
            }
            findViewById(R.id.root_view).setAlpha(1);
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an intent carrying "user_authorized" as true is handled; other new intents are
        // ignored.
        if (intent.getBooleanExtra("user_authorized", false)) {
            final List<Service> mAllServices = ServiceManager.getServices();
            // With a single service the picker is skipped and that service is used directly.
            if (mAllServices.size() == 1) {
                Service service = mAllServices.get(0);
                processWithAuthorizedService(service);
            } else {
                // Names are filled in list order, so the dialog's index "which" maps straight back
                // into mAllServices.
                String[] servicesNames = new String[mAllServices.size()];
                int index = 0;
                for (Service curService : mAllServices) {
                    servicesNames[index++] = curService.getDisplayName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.authorization_select_service)
                        .setItems(servicesNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Service service = mAllServices.get(which);
                                processWithAuthorizedService(service);
                            }
                        });
                builder.create().show();
            }
        }
    }

    /**
     * Shows the loader, fetches the subscription status of the chosen service on an I/O thread
     * and, back on the main thread, hands it to handleAuthorizationResult, waiting first for a
     * catalog that is still updating.
     */
    private void processWithAuthorizedService(final Service preferredService) {
        startLoading();
        final Subscription fetchDataSub = Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<UserSubscriptionStatus>() {
            @Override
            public void call(final Subscriber<? super UserSubscriptionStatus> subscriber) {
                // The source emits exactly one status and never calls onCompleted; only the single
                // onNext is consumed here.
                UserSubscriptionStatus statusResult = PRRequests.getSubscriptionStatus(preferredService);
                subscriber.onNext(statusResult);
            }
        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UserSubscriptionStatus>() {
                    @Override
                    public void call(final UserSubscriptionStatus userSubscriptionStatus) {
                        Catalog catalog = Catalog.getCatalog(preferredService);
                        // The newspaper query in handleAuthorizationResult should see the finished
                        // catalog, so an update in progress defers the handling to
                        // onCatalogLoaded; with no catalog or an idle one it runs at once.
                        if (catalog != null && catalog.isUpdating()) {
                            // Wait for the catalog update to finish before handling the result
                            catalog.addListener(new Catalog.CatalogListener() {
                                @Override
                                public void onCatalogLoaded(Catalog catalog, boolean b, List<Newspaper> list) {
                                    handleAuthorizationResult(userSubscriptionStatus, preferredService);
                                }

                                @Override
                                public void onCatalogReady(Catalog catalog, List<Newspaper> list) {
                                }
                            });
                        } else {
                            handleAuthorizationResult(userSubscriptionStatus, preferredService);
                        }
                    }
                });
        mFetchDataSubscription.add(fetchDataSub);
    }

    /**
     * Decides between ordering straight away, reloading payment data for the new service, or going
     * to registration, and does the UI part on the main thread whichever thread the catalog
     * listener calls from.
     */
    private void handleAuthorizationResult(final UserSubscriptionStatus userSubscriptionStatus, final Service preferredService) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.setService(preferredService);
        // Only the cid and latest-date columns are read; the list is used just to check that the
        // service has any newspaper at all.
        filter.columns = new String[]{"cid", "date_latest"};
        final List<Newspaper> newspaperList = GApp.sInstance.getNewspaperProvider().filter(filter);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopLoading();
                if (preferredService.isPressDisplay()) {
                    // An unlimited subscriber with at least one newspaper gets the issue ordered
                    // directly, with a null purchase item and no payment screen.
                    if (newspaperList != null && newspaperList.size() > 0 && userSubscriptionStatus != null && userSubscriptionStatus.isUnlimited()) {
                        if (userSubscriptionStatus.isUnlimited()) {
                            orderAndOpenNewspaper(preferredService, null);
                            return;
                        }
                    }
                    // Otherwise the plans, user data and SKU details are reloaded for this
                    // service, the rows are rebuilt and the action the user chose earlier is
                    // replayed.
                    Subscription subscription = requestAllData(preferredService)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<PaymentData>() {
                                @Override
                                public void call(PaymentData data) {
                                    mBillingData = RegistrationViewAnalyser.extractBillingData(data.userData);
                                    mPaymentData = data;
                                    stopLoading();
                                    initProductsView(data);
                                    continueWithLastAction();
                                }
                            });
                    mFetchDataSubscription.add(subscription);
                } else {
                    // Services without isPressDisplay go to registration, with extras that mark
                    // the return to payment, the other-host authorization and the service name.
                    Intent i = GApp.sInstance.getPageController().getRegistration(mGetIssuesResponse)
                            .putExtra("return_to_payment", true)
                            .putExtra("authorized_on_other_host", true)
                            .putExtra("preferred_service", preferredService.getName());
                    startActivity(i, NO_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Initial load for the response's own service; unlike the authorization path it replays no
     * action, since the user has not chosen one yet.
     */
    private void initData() {
        Subscription fetchDataSub = requestAllData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PaymentData>() {
                    @Override
                    public void call(PaymentData data) {
                        mBillingData = RegistrationViewAnalyser.extractBillingData(data.userData);
                        mPaymentData = data;
                        stopLoading();
                        initProductsView(data);
                    }
                });
        mFetchDataSubscription.add(fetchDataSub);
    }

    private Observable<PaymentData> requestAllData() {
        final Service service = mGetIssuesResponse.getService();
        return requestAllData(service);
    }

    private Observable<PaymentData> requestAllData(final Service service) {
        // zip emits one PaymentData only after all three I/O sources have each emitted one item.
        // The SKU list always comes from mGetIssuesResponse, whatever service is passed in.
        return Observable.zip(Extensions.asyncIo(SubscriptionPlan.getListObservable(service)), Extensions.asyncIo(PRRequests.getUserInfoObservable(service)), Extensions.asyncIo(requestSkuInfo(mGetIssuesResponse.getIapProductSkus())), new Func3<List<SubscriptionPlan>, SparseArray<RegistrationFieldData>, Map<String, SkuDetails>, PaymentData>() {
            @Override
            public PaymentData call(List<SubscriptionPlan> subscriptionPlans, SparseArray<RegistrationFieldData> userData, Map<String, SkuDetails> skuInfoMap) {
                // Stores the SKU details on the response before PaymentData is built, so
                // initProductsView finds the Play prices in place when it reads the products.
                mGetIssuesResponse.setIapData(skuInfoMap);
                return new PaymentData(subscriptionPlans, userData);
            }
        });
    }

    /**
     * Fills the static rows of the layout and inserts one row for each Play product, wiring each
     * click to its purchase or navigation path.
     */
    private void initProductsView(final PaymentData data) {
        final ItemViewHolder issuePurchaseItem = new ItemViewHolder(findViewById(R.id.product_pay_as_you_go));
        issuePurchaseItem.title.setText(mGetIssuesResponse.getIssueTitle());
        // formatDateString falls back to the raw string, so an unparsable date is still shown as
        // it came.
        issuePurchaseItem.details.setText(formatDateString(mGetIssuesResponse.getIssueDate()));
        issuePurchaseItem.price.setText(mGetIssuesResponse.getIssuePrice());
        issuePurchaseItem.price.setVisibility(View.VISIBLE);
        issuePurchaseItem.details.setVisibility(View.VISIBLE);
        issuePurchaseItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is recorded before checkTrialUser so that, if registration is
                // launched instead, continueWithLastAction can resume the single-issue purchase
                // later.
                mLastRequestedAction = MSG_SELECT_SINGLE_ISSUE;
                if (checkTrialUser()) {
                    selectSingleIssue();
                }
            }
        });

        final List<IapProduct> iapProducts = mGetIssuesResponse.getIapProducts();

        // Inserted rows start at child position 2 of mProductView and keep the list order, so two
        // products land at positions 2 and 3, after the first two children of the layout.
        int index = 2;
        if (iapProducts != null && iapProducts.size() > 0) {
            for (final IapProduct product : iapProducts) {
                final ItemViewHolder softIssuePurchaseItem = new ItemViewHolder(LayoutInflater.from(mProductView.getContext()).inflate(R.layout.payment_product_info, mProductView, false));
                ((LinearLayout.LayoutParams) softIssuePurchaseItem.root.getLayoutParams()).setMargins(0, (int) (IAP_PRODUCTS_GAP * GlobalConfiguration.DPI), 0, 0);
                softIssuePurchaseItem.title.setText(R.string.product_buy_with_play);
                softIssuePurchaseItem.details.setText(product.getName());
                softIssuePurchaseItem.price.setText(product.getProductPrice());
                softIssuePurchaseItem.details.setVisibility(View.VISIBLE);
                softIssuePurchaseItem.icon.setVisibility(View.VISIBLE);
                softIssuePurchaseItem.price.setVisibility(View.VISIBLE);
                softIssuePurchaseItem.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any exception from the billing calls is printed, and the tap then
                            // has no further effect.
                            purchaseProduct(product.getSku());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mProductView.addView(softIssuePurchaseItem.root, index++);
            }
        }

        final ItemViewHolder regularSubscriptionItem = new ItemViewHolder(findViewById(R.id.product_personal));
        // A PaymentData without a regular plan hides the whole subscription row.
        if (data.regularPlan == null) {
            regularSubscriptionItem.root.setVisibility(View.GONE);
        } else {
            regularSubscriptionItem.title.setText(data.regularPlan.getName());
            regularSubscriptionItem.details.setText(R.string.product_unlimited_issues);
            regularSubscriptionItem.price.setText(data.regularPlan.getPrice());
            regularSubscriptionItem.details.setVisibility(View.VISIBLE);
            regularSubscriptionItem.price.setVisibility(View.VISIBLE);
            regularSubscriptionItem.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The plan is stored so selectRegularSubscription, which may run later through
                    // continueWithLastAction, still knows which plan was tapped.
                    mLastSelectedSubscriptionPlan = data.regularPlan;
                    mLastRequestedAction = MSG_SELECT_REGULAR_SUBSCRIPTION;
                    if (checkTrialUser()) {
                        selectRegularSubscription();
                    }
                }
            });
        }
        ItemViewHolder comparePlanItem = new ItemViewHolder(findViewById(R.id.product_compare_pans));
        comparePlanItem.title.setText(R.string.product_compare);
        comparePlanItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing plans needs no registration check here; compareSubscriptionPlans picks
                // a request code that leads to registration after a plan is chosen.
                mLastRequestedAction = MSG_COMPARE_PLANS;
                compareSubscriptionPlans();
            }
        });

        final ItemViewHolder unlockTrialUserItem = new ItemViewHolder(findViewById(R.id.product_find_access));
        unlockTrialUserItem.icon.setVisibility(View.VISIBLE);
        unlockTrialUserItem.price.setVisibility(View.VISIBLE);
        unlockTrialUserItem.title.setText(R.string.product_find_access);
        unlockTrialUserItem.icon.setImageResource(R.drawable.i_hotspot);
        unlockTrialUserItem.icon.setColorFilter(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green));
        unlockTrialUserItem.price.setText(GApp.sInstance.getResources().getString(R.string.ribbon_free).toUpperCase());
        unlockTrialUserItem.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the hotspot map without a result and closes this screen, so nothing
                // returns here from that path.
                startActivity(GApp.sInstance.getPageController().getHotSpotMap(), NO_REQUEST_CODE);
                finish();
            }
        });

        final TextView footer = (TextView) findViewById(R.id.product_footer);
        // The footer string resource is formatted with the OS release and app version, parsed as
        // HTML, and its link spans are replaced so the links show no underline.
        footer.setText(URLSpanNoUnderline.format((Spannable) Html.fromHtml(GApp.sInstance.getString(R.string.product_footer, Build.VERSION.RELEASE, GApp.sInstance.getGeneralInfo().getAppVersion()))));
        // LinkMovementMethod is what makes the spans in the footer react to taps.
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        footer.setLinkTextColor(GApp.sInstance.getResources().getColorStateList(R.color.pressreader_main_green)); // otherwise the default light blue color used;
        requestDialogAdjustment();
    }

    @Override
    public void onLayout(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        // Target height is the product list plus the toolbar; it is used only when the screen has
        // at least 50 dp to spare. With density 2 and 1200 pixels, h = 900 gives 900 because 1000
        // < 1200, while h = 1150 gives WRAP_CONTENT because 1250 > 1200.
        int h = mProductView.getHeight() + getToolbarHeight();
        params.height = metrics.heightPixels > h + (metrics.density * 50) ? h : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    /**
     * Loader and product list are shown in turn, never both at once.
     */
    private void startLoading() {
        findViewById(R.id.products_loading_view).setVisibility(View.VISIBLE);
        mProductList.setVisibility(View.GONE);
    }

    private void stopLoading() {
        findViewById(R.id.products_loading_view).setVisibility(View.GONE);
        mProductList.setVisibility(View.VISIBLE);
    }

    /**
     * Relies on mLastSelectedSubscriptionPlan set by the row click or a comparison result;
     * mBillingData can be null at this point after an account was created.
     */
    private void selectRegularSubscription() {
        Intent i = GApp.sInstance.getPageController()
                .getPaymentConfirmation(mLastSelectedSubscriptionPlan, mBillingData, mGetIssuesResponse.getService());
        startActivity(i, REQUEST_CONFIRM_PAYMENT);
    }

    private void selectSingleIssue() {
        Intent i = GApp.sInstance.getPageController()
                .getPaymentConfirmation(mGetIssuesResponse, mBillingData);
        startActivity(i, REQUEST_CONFIRM_PAYMENT);
    }

    private void compareSubscriptionPlans() {
        // A registered user's comparison result goes straight to payment confirmation, while an
        // unregistered user's result goes through registration first in onActivityResult.
        int requestCode = isRegisteredService() ? REQUEST_SELECT_SUBSCRIPTION : REQUEST_SELECT_SUBSCRIPTION_CREATE_ACCOUNT;
        // The cast requires the plan list in mPaymentData to be an ArrayList, and mPaymentData
        // must already be loaded.
        Intent i = GApp.sInstance.getPageController()
                .getSubscriptionPlans(mGetIssuesResponse.getService(),
                        (ArrayList<SubscriptionPlan>) mPaymentData.subscriptionPlans,
                        mGetIssuesResponse.getSubscriptionPlanId());
        startActivity(i, requestCode);
    }

    /**
     * Created on first use, so a screen that never opens a newspaper never builds a controller.
     */
    private MyLibraryController getMyLibraryController() {
        if (mMyLibraryController == null) {
            mMyLibraryController = MyLibraryController.createLightWeightController(this);
        }
        return mMyLibraryController;
    }

    private OrderHelper2 getOrderHelper() {
        if (mOrderHelper == null) {
            mOrderHelper = GApp.sInstance.getOrderService();
        }
        return mOrderHelper;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A plan picked in the comparison screen by a registered user goes on to payment
        // confirmation.
        if (requestCode == REQUEST_SELECT_SUBSCRIPTION && resultCode == RESULT_OK) {
            SubscriptionPlan plan = data.getParcelableExtra("selected_subscription");
            Intent i = GApp.sInstance.getPageController().getPaymentConfirmation(plan, mBillingData, mGetIssuesResponse.getService());
            startActivity(i, REQUEST_CONFIRM_PAYMENT);
        } else if (requestCode == REQUEST_CONFIRM_PAYMENT && resultCode == RESULT_OK) {
            openNewspaperIfNeeded();
            finish();
        } else if (requestCode == PURCHASE_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // The purchase JSON from the Play result is parsed into an InventoryItem; a parse
                // or order failure is printed and the screen stays open.
                Inventory.InventoryItem purchaseItem = new Inventory.InventoryItem(data.getStringExtra(INAPP_PURCHASE_DATA));
                onInAppPurchase(purchaseItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CREATE_ACCOUNT && resultCode == RESULT_OK) {
            // Billing data extracted for the old account state is dropped, and a newly created
            // service replaces the response's service so isRegisteredService and later requests
            // use it.
            mBillingData = null;
            if (data != null) {
                Service createdService = data.getParcelableExtra("extra_created_service");
                if (createdService != null) {
                    mGetIssuesResponse.setService(createdService);
                }
            }
            mContinueAfterAccountCreated = true;
            continueWithLastAction();
        } else if (requestCode == REQUEST_SELECT_SUBSCRIPTION_CREATE_ACCOUNT && resultCode == RESULT_OK) {
            SubscriptionPlan plan = data.getParcelableExtra("selected_subscription");
            mLastSelectedSubscriptionPlan = plan;
            mLastRequestedAction = MSG_SELECT_REGULAR_SUBSCRIPTION;
            // Stores the plan and action and then calls checkTrialUser, whose result is ignored
            // here; the subscription flow resumes from the REQUEST_CREATE_ACCOUNT result through
            // continueWithLastAction.
            checkTrialUser();
        }
    }

    /**
     * Orders the issue through the order helper with a purchase item for Play purchases or null
     * for unlimited subscribers; only a successful order opens the issue and closes the screen.
     */
    private void orderAndOpenNewspaper(Service orderService, Inventory.InventoryItem purchaseItem) {
        getOrderHelper().orderNewspaper(this, mGetIssuesResponse.getIssueCid(), mGetIssuesResponse.getIssueDate(), purchaseItem, orderService, mGetIssuesResponse.isIncludeSupplements(), mGetIssuesResponse.isOpenOnReady(), true, mGetIssuesResponse.isSkipDownload(), new OrderHelper.OnOrderCompleteListener() {
            @Override
            public void onOrderComplete(boolean success) {
                if (success) {
                    Timber.d("Payment", "item purchased: " + mGetIssuesResponse.getIssueTitle() + " " + mGetIssuesResponse.getIssueDate());
                    openNewspaperIfNeeded();
                    finish();
                }
            }
        });
    }

    private void openNewspaperIfNeeded() {
        // The order-complete event is posted every time, even when the issue is not opened.
        GApp.sInstance.getBus().postEvent(new OrderHelper.OrderCompleteEvent(mGetIssuesResponse.getIssueCid(), true));
        if (mGetIssuesResponse.isOpenOnReady()) {
            try {
                // An issue date that does not match the input format skips opening without any
                // message.
                getMyLibraryController().openNewspaper(mGetIssuesResponse.getIssueCid(), sStringDateFormat.parse(mGetIssuesResponse.getIssueDate()));
            } catch (ParseException ignored) {

            }
        }
    }

    /**
     * Replays the recorded choice; the default case covers 0, so a screen where nothing was tapped
     * does nothing.
     */
    private void continueWithLastAction() {
        switch (mLastRequestedAction) {
            case MSG_COMPARE_PLANS:
                compareSubscriptionPlans();
                break;
            case MSG_SELECT_REGULAR_SUBSCRIPTION:
                selectRegularSubscription();
                break;
            case MSG_SELECT_SINGLE_ISSUE:
                selectSingleIssue();
                break;
            default:
                break;
        }
    }

    public static String formatDate(Date date) {
        return sDateFormat.format(date);
    }

    /**
     * Turns an issue date in the input pattern into the display pattern; a null or unparsable
     * value is returned unchanged.
     */
    public static String formatDateString(String date) {
        try {
            return sDateFormat.format(sStringDateFormat.parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mInAppBillingService is set only after a bind connects, so unbinding is skipped when
        // none was made.
        if (mInAppBillingService != null) {
            unbindService(mServiceConnection);
        }
        // Cancels pending data requests so none of their callbacks runs on a destroyed activity.
        mFetchDataSubscription.unsubscribe();
        if (mOrderHelper != null) {
            mOrderHelper.onDestroy();
        }
    }

    /**
     * Every launch from this screen goes through here. On tablets the dialog window is hidden
     * before the new screen opens, and onResume shows it again on return.
     */
    private void startActivity(Intent i, int requestCode) {
        if (GlobalConfiguration.isTablet()) {
            findViewById(R.id.root_view).setAlpha(0);
            getWindow().setBackgroundDrawable(null);
        }
        if (requestCode == NO_REQUEST_CODE) {
            startActivity(i);
        } else {
            startActivityForResult(i, requestCode);
        }
    }

    /**
     * Returns true for a registered service. Otherwise it launches the intermediate registration
     * for REQUEST_CREATE_ACCOUNT and returns false, so a caller must record mLastRequestedAction
     * first for the choice to be replayed.
     */
    public boolean checkTrialUser() {
        if (isRegisteredService()) {
            return true;
        }
        Intent registrationIntent = GApp.sInstance.getPageController().getIntermediateRegistration(mGetIssuesResponse);
        startActivity(registrationIntent, REQUEST_CREATE_ACCOUNT);
        return false;
    }

    private boolean isRegisteredService() {
        // Prefers the instance held in ServiceManager under the same name, falling back to the
        // response's own copy when none exists.
        Service service = ServiceManager.getByName(mGetIssuesResponse.getService().getName());
        if (service == null) {
            service = mGetIssuesResponse.getService();
        }
        return service.isRegisteredUser();
    }

    /**
     * Starts the asynchronous bind; BIND_AUTO_CREATE creates the billing service if needed, and
     * onServiceConnected later releases the latch.
     */
    protected void initInAppBilling() {
        if (GApp.sInstance.getAppConfiguration().isGooglePlayEnabled()) {
            Intent serviceIntent = new Intent(BILLING_SERVICE_BIND);
            serviceIntent.setPackage(PACKAGE_VENDING);
            bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
    }

    protected Map<String, SkuDetails> getSkuInfo(String... skus) throws Exception {
        Map<String, SkuDetails> result = new HashMap<>();
        // An empty SKU list returns at once without waiting on the latch, and so does a device
        // without Google Play, where initInAppBilling binds no billing service. Without this early
        // return, the products would wait for a billing connection that is never made.
        if (skus.length == 0 || !GApp.sInstance.getAppConfiguration().isGooglePlayEnabled()) {
            return result;
        }

        // Blocks until the service connects, so this method must only run off the main thread;
        // requestAllData calls it through asyncIo.
        mBillingServiceInitialized.await();
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(REQUEST_INFO_ITEM_SKUS, new ArrayList<>(Arrays.asList(skus)));
        // In-app billing API version 3 query for "inapp" products; a response code of 0 means
        // success, and any other code leaves the result map empty.
        Bundle skuDetails = mInAppBillingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
        if (skuDetails.getInt(REQUEST_INFO_RESPONSE_CODE) == 0) {
            for (String json : skuDetails.getStringArrayList(REQUEST_INFO_DETAILS_LIST)) {
                SkuDetails sku = new SkuDetails(json);
                // The map is keyed by SKU id, so a duplicate entry in the reply keeps only the
                // last one.
                result.put(sku.getSku(), sku);
            }
        }
        return result;
    }

    /**
     * Any failure becomes an empty map, so the zip in requestAllData still emits and the page
     * shows without Play products.
     */
    protected Observable<Map<String, SkuDetails>> requestSkuInfo(final String... skus) {
        return Observable.create(new Observable.OnSubscribe<Map<String, SkuDetails>>() {
            @Override
            public void call(Subscriber<? super Map<String, SkuDetails>> subscriber) {
                try {
                    Map<String, SkuDetails> result = getSkuInfo(skus);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onNext(new HashMap<String, SkuDetails>());
                    subscriber.onCompleted();
                }
            }
        });
    }

    protected void purchaseProduct(String sku) throws Exception {
        // Asks Play for a buy intent for one "inapp" SKU, with no developer payload.
        Bundle buyIntentBundle = mInAppBillingService.getBuyIntent(3, getPackageName(), sku, "inapp",
                null);
        if (buyIntentBundle.getInt(REQUEST_INFO_RESPONSE_CODE) == 0) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(PURCHASE_BUY_INFO);
            // Opens the Play purchase UI; its result comes back to onActivityResult under
            // PURCHASE_REQUEST_CODE.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } else if (buyIntentBundle.getInt(REQUEST_INFO_RESPONSE_CODE) == 7) {
            // Item already owned: consume it and retry the purchase
            Inventory purchases = getPurchases();
            Inventory.InventoryItem item = purchases.getItem(sku);
            if (item != null) {
                // Only a consume result of 0 starts a new attempt; if consuming fails, the tap
                // ends without a purchase.
                int consumeResult = consumeProduct(item.getPurchaseToken());
                if (consumeResult == 0) {
                    purchaseProduct(sku);
                }
            }
        }
    }

    /**
     * Returns null when the billing reply's response code is not 0; otherwise it returns an
     * Inventory filled from each purchase JSON string.
     */
    protected Inventory getPurchases() throws Exception {
        Inventory result = null;

        Bundle getPurchasesBundle = mInAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
        if (getPurchasesBundle.getInt(REQUEST_INFO_RESPONSE_CODE) == 0) {
            result = new Inventory();
            ArrayList<String> data = getPurchasesBundle.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            for (int i = 0; i < data.size(); i++) {
                result.processPurchaseItem(data.get(i));
            }
        }

        return result;
    }

    /**
     * Unlike requestSkuInfo, failures reach the subscriber's onError instead of being turned into
     * an empty result.
     */
    protected Observable<Inventory> requestPurchases() {
        return Observable.create(new Observable.OnSubscribe<Inventory>() {
            @Override
            public void call(Subscriber<? super Inventory> subscriber) {
                try {
                    Inventory result = getPurchases();
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns the raw billing response code, where 0 means the purchase token was consumed.
     */
    protected int consumeProduct(String purchaseToken) throws Exception {
        return mInAppBillingService.consumePurchase(3, getPackageName(), purchaseToken);
    }

    /**
     * Wraps consumeProduct in an Observable that emits its response code, or an error if the
     * billing call throws.
     */
    protected Observable<Integer> requestСonsumeProduct(final String purchaseToken) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    int result = consumeProduct(purchaseToken);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    protected void onBillingServiceInitialized() {
    }

    /**
     * Logs the product and orders the issue on the response's service with the Play purchase
     * attached.
     */
    protected void onInAppPurchase(Inventory.InventoryItem item) {
        Timber.d("IAP", "purchased product: " + item.getProductId());
        orderAndOpenNewspaper(mGetIssuesResponse.getService(), item);
    }

    /**
     * Inner class so its constructor can read mGetIssuesResponse; it picks the plan shown in the
     * regular subscription row when it is built.
     */
    private class PaymentData {
        public List<SubscriptionPlan> subscriptionPlans;
        public SparseArray<RegistrationFieldData> userData;
        public SubscriptionPlan regularPlan;

        public PaymentData(List<SubscriptionPlan> subscriptionPlans, SparseArray<RegistrationFieldData> userData) {
            this.subscriptionPlans = subscriptionPlans;
            this.userData = userData;
            if (mGetIssuesResponse.getService().isPressDisplay()) {
                // Observable.from runs synchronously here, so regularPlan is set before the
                // constructor returns; if no plan is the default personal one, it stays null and
                // the row is hidden.
                Observable.from(subscriptionPlans)
                        .takeFirst(new Func1<SubscriptionPlan, Boolean>() {
                            @Override
                            public Boolean call(SubscriptionPlan subscriptionPlan) {
                                return subscriptionPlan.isDefaultPersonalSubscription();
                            }
                        })
                        .subscribe(new Action1<SubscriptionPlan>() {
                            @Override
                            public void call(SubscriptionPlan subscriptionPlan) {
                                regularPlan = subscriptionPlan;
                            }
                        });
            } else {
                // First paid plan, otherwise the first plan in the list
                if (subscriptionPlans.size() >= 1) {
                    for (SubscriptionPlan plan : subscriptionPlans) {
                        if (!plan.isFreeSubscription()) {
                            regularPlan = plan;
                            return;
                        }
                    }
                    regularPlan = subscriptionPlans.get(0);
                }
            }
        }
    }

    /**
     * Holds the title, description, price and logo views of one product row; any row that lacks a
     * view with one of these ids gets a null field.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView title;
        TextView details;
        TextView price;
        ImageView icon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // root and itemView refer to the same view; the layout params and insertion use root,
            // while click listeners go on itemView.
            root = itemView;
            title = ((TextView) itemView.findViewById(R.id.product_title));
            details = ((TextView) itemView.findViewById(R.id.product_description));
            price = ((TextView) itemView.findViewById(R.id.product_price));
            icon = ((ImageView) itemView.findViewById(R.id.product_logo));
        }
    }
}
