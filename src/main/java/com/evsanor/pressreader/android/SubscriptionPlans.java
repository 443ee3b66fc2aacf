/*
 * Shows the subscription plans passed in the launching intent, lets the user pick one, and returns
 * the pick to the caller as the activity result. onCreate sets up the toolbar, attaches a listener
 * to the plans view, then hands the view the service, the plan list and the id of the currently
 * selected plan. When the view reports it is ready, the dialog is asked to adjust. onLayout then
 * sizes the window from the view's measured height plus the toolbar.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.SubscriptionPlansView;

import java.util.ArrayList;

public class SubscriptionPlans extends BaseDialogActivity {
    private SubscriptionPlansView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subscription_plans);
        setTitle(getString(R.string.subscription_plans));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButtonSupport();

        Service service = getIntent().getParcelableExtra("extra_service");

        mView = findViewById(R.id.subscription_plans_view);
        // The listener is attached before initData, so any callback the view fires while it takes
        // in the data already has a receiver.
        mView.setSubscriptionPlansViewListener(new SubscriptionPlansView.SubscriptionPlansViewListener() {
            @Override
            public void onSubscriptionSelected(SubscriptionPlan subscriptionPlan) {
                // The result reuses the "selected_subscription" key, but here it carries the
                // chosen SubscriptionPlan object instead of the incoming string.
                Intent data = new Intent().putExtra("selected_subscription", subscriptionPlan);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onViewReady() {
                requestDialogAdjustment();
            }
        });

        ArrayList<SubscriptionPlan> subscriptionPlanList = getIntent().getParcelableArrayListExtra("subscription_list");
        String selectedSubscription = getIntent().getStringExtra("selected_subscription");
        mView.initData(service, subscriptionPlanList, selectedSubscription);
    }

    @Override
    public void onLayout(WindowManager.LayoutParams lp, DisplayMetrics metrics) {
        final int toolbarHeight = getToolbarHeight();
        final int viewHeight = mView.getViewHeight() + toolbarHeight;
        // A 50 dp margin is converted to pixels, for example 100 px at density 2.
        final float imageHeight = metrics.density * 50;
        // Example: a view of 600 plus a toolbar of 112 gives 712, and 712 + 100 = 812. A 1920 px
        // screen fits, so the height becomes 712. An 800 px screen does not fit, so the height
        // falls back to WRAP_CONTENT.
        if (metrics.heightPixels > viewHeight + imageHeight) {
            lp.height = viewHeight;
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        getWindow().setAttributes(lp);
    }
}
