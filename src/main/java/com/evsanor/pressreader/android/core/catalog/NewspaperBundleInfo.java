/*
 * Holds one bundle entry parsed from SAX attributes: a title's cid, price, whether the entry
 * applies to sections, whether it excludes the title, and the issue date and weekdays it covers.
 * The constructor is the only parser, and the setters adjust values afterwards.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

import org.xml.sax.Attributes;

public class NewspaperBundleInfo extends AbstractEntity {
    private String mCid;
    private float mPrice;
    private boolean mApplyToSections;
    private boolean mIsExclude;
    private Date mIssueDate;
    private DaysOfWeek mIssueWeekDays;

    public enum DaysOfWeek{
        Empty, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, AllDays
    }

    public NewspaperBundleInfo(final Attributes attrs){
        mCid = attrs.getValue("cid");
        // 0 is passed as the fallback for a missing price.
        mPrice = getFloatAttrValue(attrs.getValue("price"), 0);
        mApplyToSections = getBoolAttrValue(attrs.getValue("apply-to-sections"));
        mIsExclude = getBoolAttrValue(attrs.getValue("is-exclude"));
        mIssueDate = getDateAttrValue(attrs.getValue("issue-date"));
        try{
            // valueOf needs the exact constant name with the same case, so "monday" falls back to
            // Empty; a missing attribute makes valueOf throw NullPointerException, which is caught
            // the same way.
            mIssueWeekDays = DaysOfWeek.valueOf(attrs.getValue("issue-weekdays"));
        }catch (IllegalArgumentException | NullPointerException e){
            // unknown or missing value
            mIssueWeekDays = DaysOfWeek.Empty;
        }
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public float getPrice() {
        return mPrice;
    }

    /**
     * Accepts only whole numbers, which are widened to the float field.
     */
    public void setPrice(int price) {
        mPrice = price;
    }

    public boolean isApplyToSections() {
        return mApplyToSections;
    }

    public void setApplyToSections(boolean applyToSections) {
        mApplyToSections = applyToSections;
    }

    public boolean isExclude() {
        return mIsExclude;
    }

    public void setIsExclude(boolean mIsExclude) {
        this.mIsExclude = mIsExclude;
    }

    public Date getIssueDate() {
        return mIssueDate;
    }

    public void setIssueDate(Date issueDate) {
        mIssueDate = issueDate;
    }

    public DaysOfWeek getIssueWeekDays() {
        return mIssueWeekDays;
    }

    public void setIssueWeekDays(DaysOfWeek issueWeekDays) {
        mIssueWeekDays = issueWeekDays;
    }
}
