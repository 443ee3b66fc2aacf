/*
 * Shows a vertical list of subscription plan cards, built either from a list the caller passes in
 * or from plans loaded in the background for a service, and tracks which plan is selected.
 * initData sets both the selected and the pre-selected plan id, then onDataIsReady inflates one
 * card per plan into the container and paints the selected card. A click on a card goes to the
 * registered listener if there is one, and otherwise selects the card through selectSubscription.
 * During an account update, fillChangedValues reports the selected id under "product-id" only when
 * it differs from the pre-selected one. A listener must be set before the data is ready, or it
 * misses onViewReady.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.util.LinkedList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SubscriptionPlansView extends LinearLayout implements BaseAccountView
{
    public static final int SUBSCRIPTION_PLANS_GAP = 10; //dp
    /**
     * Id of the plan painted as selected; may be null, in which case no card matches it.
     */
    private String mSelectedSubscriptionId;
    /**
     * Id given to initData, kept as the baseline that fillChangedValues compares the current
     * selection against.
     */
    private String mPreSelectedSubscriptionId;
    private LinearLayout mSubscriptionList;
    /**
     * Card holders in display order; null until onDataIsReady runs, so an earlier
     * selectSubscription only stores the id.
     */
    private List<SubscriptionViewHolder> mSubscriptionViews;
    private SubscriptionPlansViewListener mListener;

    public SubscriptionPlansView(Context context) {
        super(context);
        initView(context, null);
    }

    public SubscriptionPlansView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SubscriptionPlansView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }


    /**
     * Inflates the layout with this view as its parent and caches the container that cards are
     * inserted into; attrs is not read.
     */
    private void initView(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subscriptions_plans_view, this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        this.mSubscriptionList = (LinearLayout) findViewById(R.id.subscriptions_view);
    }

    public void initData(Service selectedService, List<SubscriptionPlan> subscriptions, String preSelectedSubscriptionId) {
        initData(selectedService, subscriptions, preSelectedSubscriptionId, false);
    }

    /**
     * The id is stored even before the cards exist, so onDataIsReady paints it later. Once cards
     * exist, every holder is repainted, and only those whose plan id equals the argument are
     * selected; a null id deselects all of them.
     */
    public void selectSubscription(String subscriptionId) {
        mSelectedSubscriptionId = subscriptionId;
        if (mSubscriptionViews != null) {
            for (SubscriptionViewHolder v : mSubscriptionViews) {
                setSelection(v, v.subscriptionPlan.getId().equals(subscriptionId));
            }
        }
    }

    /**
     * Both ids are reset to the given pre-selection, so any earlier selection is dropped. A null
     * or empty list starts a load for the service; otherwise the cards are built right away on
     * this call.
     */
    public void initData(Service selectedService, List<SubscriptionPlan> subscriptions, String preSelectedSubscriptionId, boolean removeContainerPadding) {
        mSelectedSubscriptionId = preSelectedSubscriptionId;
        mPreSelectedSubscriptionId = preSelectedSubscriptionId;
        if (subscriptions != null && subscriptions.size() > 0) {
            onDataIsReady(subscriptions);
        } else {
            loadSubscriptions(selectedService);
        }

        // Applied at once, whether or not the plans have loaded yet.
        if (removeContainerPadding) {
            View root = findViewById(R.id.root_view);
            root.setPadding(0, 0, 0, 0);
            View productsHeader = findViewById(R.id.products_header);
            productsHeader.setVisibility(GONE);
        }
    }

    public void setSubscriptionPlansViewListener(SubscriptionPlansViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Reached either directly from initData or from the load callback, which is observed on the
     * main thread, so view changes here run on the UI thread.
     */
    private void onDataIsReady(List<SubscriptionPlan> subscriptions) {
        findViewById(R.id.subscriptions_loading_view).setVisibility(GONE);
        this.mSubscriptionList.setVisibility(VISIBLE);

        TextView footer = (TextView) findViewById(R.id.products_footer);
        // The cast relies on Html.fromHtml returning a Spannable; LinkMovementMethod on the next
        // lines makes the footer links respond to taps.
        Spannable spannable = URLSpanNoUnderline.format((Spannable) Html.fromHtml(GApp.sInstance.getString(R.string.subscriptions_footer)));
        footer.setText(spannable);
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        footer.setLinkTextColor(GApp.sInstance.getResources().getColorStateList(R.color.pressreader_main_green));

        mSubscriptionViews = new LinkedList<>();
        for (final SubscriptionPlan plan : subscriptions) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.subscription_plan, this.mSubscriptionList, false);
            final SubscriptionViewHolder viewHolder = new SubscriptionViewHolder(itemView, plan);

            viewHolder.name.setText(plan.getName());
            viewHolder.backIssues.setText(GApp.sInstance.getString(R.string.registration_plan_access_to_back_issues_format, plan.getBackIssues()));
            viewHolder.autoDownloads.setText(plan.getAutoDownloads());
            viewHolder.price.setText(plan.getPrice());
            viewHolder.popularChoice.setVisibility(plan.isDefaultPersonalSubscription() ? VISIBLE : GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
            params.setMargins(0, (int)(SUBSCRIPTION_PLANS_GAP * GlobalConfiguration.DPI), 0, 0);

            // Initial paint compares against mSelectedSubscriptionId, so a pre-selection or an
            // earlier selectSubscription call shows up on the new cards.
            setSelection(viewHolder, plan.getId().equals(mSelectedSubscriptionId));
            // With a listener, selection is left to it (it can call selectSubscription); without
            // one, the tapped card selects itself.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSubscriptionSelected(plan);
                    } else {
                        selectSubscription(plan.getId());
                    }
                }
            });

            mSubscriptionViews.add(viewHolder);
            // Inserts before the container's last child, keeping that child at the end; with one
            // trailing child and three plans, the cards take indexes 0 to 2 and the trailing child
            // ends at 3.
            mSubscriptionList.addView(itemView, mSubscriptionList.getChildCount() - 1);
        }

        if (!GlobalConfiguration.isTablet()) {
            View productsHeader = findViewById(R.id.products_header);
            productsHeader.setVisibility(GONE);
        }

        // Fired only after all cards are built and added.
        if (mListener != null) {
            mListener.onViewReady();
        }
    }

    /**
     * Before the text is made white, each TextView's own color is saved in its tag so that
     * deselecting can restore it. Restoring runs only when the name view already has a tag,
     * meaning the card was selected at least once; a card never selected keeps its inflated
     * colors.
     */
    private void setSelection(SubscriptionViewHolder holder, boolean isSelected) {
        holder.root.setBackgroundResource(isSelected ? R.drawable.payment_product_selected_bg : R.drawable.payment_product_bg);
        if (isSelected) {
            saveColor(holder.name);
            saveColor(holder.backIssues);
            saveColor(holder.autoDownloads);
            saveColor(holder.price);
            saveColor(holder.autoDownloadsLabel);
            saveColor(holder.backIssuesLabel);
            holder.name.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.backIssues.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.autoDownloads.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.price.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.autoDownloadsLabel.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
            holder.backIssuesLabel.setTextColor(GApp.sInstance.getResources().getColor(R.color.white));
        } else if (holder.name.getTag() != null)
        {
            holder.name.setTextColor((Integer) holder.name.getTag());
            holder.backIssues.setTextColor((Integer) holder.backIssues.getTag());
            holder.autoDownloads.setTextColor((Integer) holder.autoDownloads.getTag());
            holder.price.setTextColor((Integer) holder.price.getTag());
            holder.autoDownloadsLabel.setTextColor((Integer) holder.autoDownloadsLabel.getTag());
            holder.backIssuesLabel.setTextColor((Integer) holder.backIssuesLabel.getTag());
        }
    }

    /**
     * Skips saving when the text is already white, so selecting twice keeps the original; gray
     * text is saved as gray on the first selection, then turned white, and the second selection
     * leaves the gray tag in place.
     */
    private void saveColor(TextView view) {
        int white = GApp.sInstance.getResources().getColor(R.color.white);
        if (view.getCurrentTextColor() != white) {
            view.setTag(view.getCurrentTextColor());
        }
    }

    /**
     * Fetches the plans on the io scheduler and delivers them on the main thread, where
     * onDataIsReady builds the cards.
     */
    private void loadSubscriptions(Service service)
    {
        SubscriptionPlan.getListObservable(service)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<List<SubscriptionPlan>>()
        {
            @Override
            public void onNext(List<SubscriptionPlan> subscriptionPlanList) {
                onDataIsReady(subscriptionPlanList);
            }

            @Override public void onCompleted() { }

            @Override public void onError(Throwable e) { }
        });
    }

    /**
     * Height of the card container, which is the same view that getContentHeight looks up by id.
     */
    public int getViewHeight() {
        return mSubscriptionList.getHeight();
    }

    @Override
    public int getContentHeight() {
        return findViewById(R.id.subscriptions_view).getHeight();
    }

    @Override
    public String getViewTitle() {
        return getContext().getString(R.string.subscription_plans);
    }

    @Override
    public void saveViewValues(SparseArray<RegistrationFieldData> fieldsData) {

    }

    /**
     * With pre-selected "A" and selected "B", this adds product-id "B" and returns true; when the
     * selection is still "A", or is null, nothing is added and it returns false.
     */
    @Override
    public boolean fillChangedValues(
            SparseArray<RegistrationFieldData> oldValuesMap,
            SparseArray<RegistrationFieldData> newValuesMap,
            RegistrationViewAnalyser.AccountUpdateData updateData)
    {
        if (mSelectedSubscriptionId != null && !mSelectedSubscriptionId.equals(mPreSelectedSubscriptionId)) {
            updateData.add(R.id.subscriptions_view, "product-id", mSelectedSubscriptionId);
            return true;
        }
        return false;
    }

    @Override
    public boolean validate(Activity activityContext, SparseArray<RegistrationFieldData> fieldsData, RegistrationViewAnalyser registrationViewAnalyser)
    {
        return true;
    }

    /**
     * Holds the views of one card, looked up once at inflation, together with the plan that the
     * card shows.
     */
    public static class SubscriptionViewHolder
    {
        View root;
        TextView name;
        TextView backIssues;
        TextView autoDownloads;
        TextView price;
        TextView popularChoice;
        TextView backIssuesLabel;
        TextView autoDownloadsLabel;
        SubscriptionPlan subscriptionPlan;

        public SubscriptionViewHolder(View itemView, SubscriptionPlan subscriptionPlan)
        {
            root = itemView.findViewById(R.id.root_view);
            name = (TextView)itemView.findViewById(R.id.subscription_title);
            backIssues = (TextView)itemView.findViewById(R.id.subscription_back_issues);
            autoDownloads = (TextView)itemView.findViewById(R.id.subscription_auto_downloads);
            price = (TextView)itemView.findViewById(R.id.subscription_price);
            popularChoice = (TextView)itemView.findViewById(R.id.subscription_popular);
            backIssuesLabel = (TextView)itemView.findViewById(R.id.subscription_back_issues_label);
            autoDownloadsLabel = (TextView)itemView.findViewById(R.id.subscription_auto_downloads_label);

            this.subscriptionPlan = subscriptionPlan;
        }
    }

    public interface SubscriptionPlansViewListener {
        void onViewReady();
        void onSubscriptionSelected(SubscriptionPlan plan);
    }
}
