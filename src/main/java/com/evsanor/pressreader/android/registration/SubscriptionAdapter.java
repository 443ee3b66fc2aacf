/*
 * Binds a list of subscription plans to list rows. Each row is inflated from the plan layout and
 * filled from one plan: its name, a fee with a raised asterisk, the additional-issue price,
 * back-issue access, auto-download and alert limits, and a yes/no reading-map label.
 */
package com.evsanor.pressreader.android.registration;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

public class SubscriptionAdapter extends BaseAdapter {
    protected final Context mContext;
    protected final LayoutInflater mInflater;
    /**
     * Held as passed, not copied; getCount, isEnabled and getItem read its current size on every
     * call.
     */
    protected final List<SubscriptionPlan> mPlanList;

    public SubscriptionAdapter(Context context, List<SubscriptionPlan> planList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPlanList = planList;
    }

    @Override
    public int getCount() {
        return mPlanList.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Because areAllItemsEnabled returns false, the list asks this method for each position;
        // every position inside the list is enabled.
        return position < (mPlanList.size());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public SubscriptionPlan getItem(int position) {
        // A position past the end yields null rather than throwing.
        if (position < mPlanList.size()) {
            return mPlanList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell plans apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getSubscriptionView(getItem(position));
    }

    protected View getSubscriptionView(SubscriptionPlan plan) {
        // Every call inflates a fresh row with no parent, so the parent's layout params are not
        // applied to the row's root.
        View view = mInflater.inflate(R.layout.registration_plan_item, null);

        // The check is an exact string match on the balance; any other value, such as "100", keeps
        // the additional-issues row visible.
        if (plan.getIssueBalance().equals("10000")) {
            // It is unlimited package
            view.findViewById(R.id.reg_plan_additional_issues_row).setVisibility(View.GONE);
        }

        TextView name = (TextView) view.findViewById(R.id.reg_plan_item_name);
        TextView fee = (TextView) view.findViewById(R.id.reg_plan_item_fee);
        TextView additional = (TextView) view.findViewById(R.id.reg_plan_item_additional);
        TextView backIssues = (TextView) view.findViewById(R.id.reg_plan_item_back_issues);
        TextView autoDownloads = (TextView) view.findViewById(R.id.reg_plan_item_auto_downloads);
        TextView advalueReport = (TextView) view.findViewById(R.id.reg_plan_advalue_report);
        TextView alerts = (TextView) view.findViewById(R.id.reg_plan_item_alerts);

        name.setText(plan.getName());
        // The price string is shown unchanged, followed by an asterisk parsed from HTML as
        // superscript; for example, "9.99" displays as 9.99 with a raised *.
        fee.setText(TextUtils.concat(String.valueOf(plan.getPrice()), Html.fromHtml("<sup>*</sup>")));
        additional.setText(plan.getAdditionalIssuesPrice());
        // The plan's back-issue value is passed as the argument to a format string resource.
        backIssues.setText(mContext.getString(R.string.registration_plan_access_to_back_issues_format, plan.getBackIssues()));
        autoDownloads.setText(plan.getAutoDownloads());
        // Only the exact string "1" selects the yes label; any other value selects the no label.
        advalueReport.setText(plan.getReadingMap().equals("1") ? R.string.btn_yes : R.string.btn_no);
        alerts.setText(plan.getAlerts());

        return view;
    }
}
