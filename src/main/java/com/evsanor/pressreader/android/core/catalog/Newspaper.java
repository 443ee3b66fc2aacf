/*
 * Holds one catalog title and is built by one of three factories: from SAX attributes, from an
 * XmlNode, or from a library item, then adjusted through setters. The two XML factories read the
 * same attribute names, but only the XmlNode one also reads alternative-names. Two kinds of
 * related titles are kept apart: merged items feed the latest-issue, service-union and date
 * checks, while group items feed the group rate and group latest date. Search helpers derive a
 * simplified title, cached on first use, and a diacritic-free alternative name string.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class Newspaper extends AbstractEntity implements Cloneable {

    /**
     * Seven positions, each either a day initial (either case) or '-', then any text; DOTALL lets
     * the tail span line breaks, so "SMTWTFS" and "-M-W-F-\nextra" both match; used only by
     * showFullDate.
     */
    private static final Pattern sSchedulePattern = Pattern.compile("[Ss-][Mm-][Tt-][Ww-][Tt-][Ff-][Ss-].*", Pattern.DOTALL);
    /**
     * Matches single combining marks that NFKD splits off, so "é" becomes "e" plus a combining
     * acute accent and then just "e" once these are removed.
     */
    static final Pattern sDiacriticalMarks = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]");
    private String mCid;
    private String mTitle;
    /**
     * Cache for getTitleSimplified; setTitle does not clear it, so a value computed before a title
     * change stays.
     */
    private String mTitleSimplied;
    private String mSupplementName;

    private String mParentName;

    private String mRegionalParentName;

    private String mRegionalParentCid;

    private boolean mReadingAllowed;
    private boolean mPrintingAllowed;
    private boolean mExportAllowed;
    private boolean mEnableSmart;
    /**
     * The XML factories parse this in base 16, passing -1 as the fallback.
     */
    private int mBackgroundColor;
    private String mMedia;
    private boolean mIsRightToLeft;
    private int mRate;
    private String mSchedule;
    private boolean mSubscribed;
    private String mCountryISOCode;
    private Language mLanguage;
    private String mLanguageIso;
    private boolean mIsFavorite;
    private boolean mIsFree;
    private String mParentCid;
    private boolean mIsLanguageSupported;
    private Country mCountry;
    private NewspaperType mType = NewspaperType.Newspaper;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mSupplementsCount;
    /**
     * Left null until getMergedItems is called; the other methods read the field directly so that
     * they do not allocate it.
     */
    private List<Newspaper> mMergedItems;
    private long mOrder;
    public List<Country> countries;
    public List<Category> categories;
    public List<Category> regions;
    public Date latestIssueDate;
    public Date latestIssueActivationDate;
    public String mExpungeVersion = "";
    public int mLayoutVersion;
    public int mIssueVersion;
    public List<String> parentCidList;
    private boolean mIsFeatured;
    private Integer mFeaturedOrder;
    private boolean mIsGroup;
    /**
     * Starts empty, has no setter, and getGroupItems returns this same list, so callers fill it in
     * place.
     */
    private List<Newspaper> mGroupItems = new ArrayList<Newspaper>();
    /**
     * Only the value 1 counts as disabled in isRadioDisabled; any other number reads as enabled.
     */
    public int mRadioDisabled;

    /**
     * Stays true except in the MyLibraryItem factory, which clears it for advice items.
     */
    public boolean mFilterCompliant = true;
    private String mAlternativeNames;

    /**
     * Missing string attributes stay null; rate and preview sizes are parsed in base 10 with 0 as
     * the fallback, and the colour in base 16 with -1. Alternative names are not read here, so
     * getAlternativeNames can only draw on the title.
     */
    public static Newspaper create(final long serviceId, final Attributes attrs) {
        Newspaper np = new Newspaper();
        np.mServiceId = serviceId;
        np.mCid = attrs.getValue("cid");
        np.mTitle = attrs.getValue("title");
        np.mParentName = attrs.getValue("parent-name");
        np.mReadingAllowed = getBoolAttrValue(attrs.getValue("reading-allowed"));
        np.mPrintingAllowed = getBoolAttrValue(attrs.getValue("printing-allowed"));
        np.mExportAllowed = getBoolAttrValue(attrs.getValue("export-allowed"));
        np.mEnableSmart = getBoolAttrValue(attrs.getValue("enable-smart"));
        np.mBackgroundColor = getIntAttrValue(attrs.getValue("image-background-color"), 0x10, -1);
        np.mMedia = attrs.getValue("media");
        np.mIsRightToLeft = getBoolAttrValue(attrs.getValue("is-right-to-left"));
        np.mRate = getIntAttrValue(attrs.getValue("rate"), 0xA, 0);
        np.mSupplementName = attrs.getValue("supplement-name");
        np.mSchedule = attrs.getValue("schedule");
        np.mSubscribed = getBoolAttrValue(attrs.getValue("subscribed"));
        np.mCountryISOCode = attrs.getValue("countryISOCode");
        // The ISO code goes both into the Language and, on the next line, into mLanguageIso; the
        // setters can later change the two independently.
        np.mLanguage = new Language(attrs.getValue("language"), attrs.getValue("languageISOCode"));
        np.mLanguageIso = attrs.getValue("languageISOCode");
        np.mIsFavorite = getBoolAttrValue(attrs.getValue("is-favorite"));
        np.mIsFree = getBoolAttrValue(attrs.getValue("is-free"));
        np.mParentCid = attrs.getValue("parent-cid");
        np.mIsLanguageSupported = getBoolAttrValue(attrs.getValue("is-language-supported"));
        // The type falls back to "Newspaper" when absent, and parse maps anything other than
        // "Magazine" (in any case) to Newspaper as well.
        np.mType = NewspaperType.parse(optGetValue(attrs, "type", NewspaperType.Newspaper.name()));
        np.mPreviewWidth = getIntAttrValue(attrs.getValue("preview-width"), 0xA, 0);
        np.mPreviewHeight = getIntAttrValue(attrs.getValue("preview-height"), 0xA, 0);
        np.mRegionalParentCid = attrs.getValue("regional-parent-cid");
        np.mRegionalParentName = attrs.getValue("regional-parent-name");
        return np;
    }
    
    public static Newspaper create(final long serviceId, final XmlNode xmlNode) {
        Newspaper np = new Newspaper();
        np.mServiceId = serviceId;
        np.mCid = xmlNode.getAttribute("cid");
        np.mTitle = xmlNode.getAttribute("title");
        np.mParentName = xmlNode.getAttribute("parent-name");
        np.mReadingAllowed = getBoolAttrValue(xmlNode.getAttribute("reading-allowed"));
        np.mPrintingAllowed = getBoolAttrValue(xmlNode.getAttribute("printing-allowed"));
        np.mExportAllowed = getBoolAttrValue(xmlNode.getAttribute("export-allowed"));
        np.mEnableSmart = getBoolAttrValue(xmlNode.getAttribute("enable-smart"));
        np.mBackgroundColor = getIntAttrValue(xmlNode.getAttribute("image-background-color"), 0x10, -1);
        np.mMedia = xmlNode.getAttribute("media");
        np.mIsRightToLeft = getBoolAttrValue(xmlNode.getAttribute("is-right-to-left"));
        np.mRate = getIntAttrValue(xmlNode.getAttribute("rate"), 0xA, 0);
        np.mSupplementName = xmlNode.getAttribute("supplement-name");
        np.mSchedule = xmlNode.getAttribute("schedule");
        np.mSubscribed = getBoolAttrValue(xmlNode.getAttribute("subscribed"));
        np.mCountryISOCode = xmlNode.getAttribute("countryISOCode");
        np.mLanguage = new Language(xmlNode.getAttribute("language"), xmlNode.getAttribute("languageISOCode"));
        np.mLanguageIso = xmlNode.getAttribute("languageISOCode");
        np.mIsFavorite = getBoolAttrValue(xmlNode.getAttribute("is-favorite"));
        np.mIsFree = getBoolAttrValue(xmlNode.getAttribute("is-free"));
        np.mParentCid = xmlNode.getAttribute("parent-cid");
        np.mIsLanguageSupported = getBoolAttrValue(xmlNode.getAttribute("is-language-supported"));
        np.mType = NewspaperType.parse(optGetValue(xmlNode, "type", NewspaperType.Newspaper.name()));
        np.mPreviewWidth = getIntAttrValue(xmlNode.getAttribute("preview-width"), 0xA, 0);
        np.mPreviewHeight = getIntAttrValue(xmlNode.getAttribute("preview-height"), 0xA, 0);
        np.mRegionalParentCid = xmlNode.getAttribute("regional-parent-cid");
        np.mRegionalParentName = xmlNode.getAttribute("regional-parent-name");
        // This is the only factory that fills mAlternativeNames.
        np.mAlternativeNames = xmlNode.getAttribute("alternative-names");
        return np;
    }

    /**
     * Fills only service, cid, title, latest issue date and the filter flag; every other field
     * keeps its default (false, 0, null, type Newspaper). The item's service name must resolve
     * through ServiceManager.getByName, because getId is called on the result directly.
     */
    public static Newspaper create(MyLibraryItem myItem){
        Newspaper np = new Newspaper();
        np.mServiceId = ServiceManager.getByName(myItem.getServiceName()).getId();
        np.mCid = myItem.getCid();
        np.mTitle = myItem.getTitle();
        np.latestIssueDate = myItem.getIssueDate();
        np.mFilterCompliant = !myItem.isAdvice();
        return np;
    }

    /**
     * When cloning is refused, prints the stack trace and returns null rather than throwing, so
     * callers must handle a null result.
     */
    @Override
    public Object clone(){
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static enum NewspaperType {
        Newspaper, Magazine;

        public static NewspaperType parse(String value){
            if ("Magazine".equalsIgnoreCase(value))
                return Magazine;
            return Newspaper;
        }

        /**
         * Reads from GApp.sInstance resources, so the application instance must already be set.
         */
        public String getLocalizedName(){
            switch (this){
                case Magazine:
                    return GApp.sInstance.getResources().getString(R.string.magazines);
                case Newspaper:
                default:
                    return GApp.sInstance.getResources().getString(R.string.newspapers);
            }

        }
    }

    public void setOrder(long order){
        mOrder = order;
    }

    public long getOrder(){
        return mOrder;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * While the title is null or empty, nothing is cached and null is returned; otherwise the
     * first result is kept for later calls.
     */
    public String getTitleSimplified() {
        if (mTitleSimplied == null && !TextUtils.isEmpty(mTitle)) {
            mTitleSimplied = simplifyTitle(mTitle);
        }
        return mTitleSimplied;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSupplementName() {
        return mSupplementName;
    }

    public void setSupplementName(String supplementName) {
        mSupplementName = supplementName;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public boolean getReadingAllowed() {
        return mReadingAllowed;
    }

    public void setReadingAllowed(boolean readingAllowed) {
        mReadingAllowed = readingAllowed;
    }

    public boolean getPrintingAllowed() {
        return mPrintingAllowed;
    }

    public void setPrintingAllowed(boolean printingAllowed) {
        mPrintingAllowed = printingAllowed;
    }

    public boolean getExportAllowed() {
        return mExportAllowed;
    }

    public void setExportAllowed(boolean exportAllowed) {
        mExportAllowed = exportAllowed;
    }

    public boolean getEnableSmart() {
        return mEnableSmart;
    }

    public void setEnableSmart(boolean enableSmart) {
        mEnableSmart = enableSmart;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public String getMedia() {
        return mMedia;
    }

    public boolean getIsRightToLeft() {
        return mIsRightToLeft;
    }

    public int getRate() {
        return mRate;
    }
    
    /**
     * Takes the highest rate among this title and its group items; with own rate 2 and items rated
     * 5 and 3 it returns 5, and with no items it returns the own rate.
     */
    public int getGroupRate() {
        int maxRate = mRate;
        for (Newspaper np : getGroupItems()) {
            maxRate = Math.max(maxRate, np.getRate());
        }
        return maxRate;
    }

    /**
     * A later date replaces the current one, and a null current date is replaced by the next
     * item's date, even if that is null too; so own null with items 1 May and 3 May gives 3 May,
     * and the result is null only when every date is null.
     */
    public Date getGroupLatestIssueDate() {
        Date groupDate = latestIssueDate;
        for (Newspaper np : getGroupItems()) {
            if (groupDate == null || (np.latestIssueDate != null && np.latestIssueDate.compareTo(groupDate) > 0))
                groupDate = np.latestIssueDate;
        }
        return groupDate;
    }

    public String getSchedule() {
        return mSchedule;
    }

    public void setSchedule(String schedule) {
        mSchedule = schedule;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    public boolean getSubscribed() {
        return mSubscribed;
    }

    public String getParentCid() {
        return mParentCid;
    }

    public void setParentCid(String parentCid) {
        mParentCid = parentCid;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        mIsFavorite = isFavorite;
    }

    public boolean isFree() {
        return mIsFree;
    }

    /**
     * Never returns null; a missing code comes back as an empty string.
     */
    public String getCountryISOCode() {
        return mCountryISOCode == null ? "" : mCountryISOCode;
    }

    public void setCountryISOCode(String countryISOCode) {
        mCountryISOCode = countryISOCode;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public NewspaperType getType() {
        return mType;
    }

    public String getRegionalParentName() {
        return mRegionalParentName;
    }

    public String getRegionalParentCid() {
        return mRegionalParentCid;
    }

    public void setRegionalParentName(String regionalParentName) {
        mRegionalParentName = regionalParentName;
    }

    public void setRegionalParentCid(String regionalParentCid) {
        mRegionalParentCid = regionalParentCid;
    }

    /**
     * With no parent cid it is not a supplement; otherwise it is one only when its cid differs
     * from the parent cid, so a title that names itself as parent counts as the main title. mCid
     * must be set whenever a parent cid is.
     */
    public boolean isSupplement() {
        if (TextUtils.isEmpty(mParentCid)) return false;
        return !mCid.equals(mParentCid);
    }

    public boolean isLanguageSupported() {
        return mIsLanguageSupported;
    }

    public String getLanguageIso() {
        return mLanguageIso;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public void setCountry(Country country) {
        mCountry = country;
    }

    public Country getCountry() {
        return mCountry;
    }

    public void setMedia(String media) {
        mMedia = media;
    }

    public void setIsRightToLeft(boolean isRightToLeft) {
        mIsRightToLeft = isRightToLeft;
    }

    public void setRate(int rate) {
        mRate = rate;
    }

    public void setIsFree(boolean isFree) {
        mIsFree = isFree;
    }

    public void setType(NewspaperType type) {
        mType = type;
    }

    public void setIsLanguageSupported(boolean isLanguageSupported) {
        mIsLanguageSupported = isLanguageSupported;
    }

    public void setLanguageIso(String languageIso) {
        mLanguageIso = languageIso;
    }

    public int getSupplementsCount() {
        return mSupplementsCount;
    }

    public void setSupplementsCount(int supplementsCount) {
        mSupplementsCount = supplementsCount;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        mPreviewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        mPreviewHeight = previewHeight;
    }

    /**
     * Asks the app-wide newspaper provider by cid, unlike getServices, which works from this
     * object's service id and merged items.
     */
    public List<Service> getAvailableServices() {
        return GApp.sInstance.getNewspaperProvider().getServices(mCid);
    }

    /**
     * Removes one leading "The " (case-sensitive, space included) and then trims: "The Times"
     * gives "Times", "Theatre" stays as it is, and " The X" only loses its leading space, because
     * the anchor is checked before trimming.
     */
    public static String simplifyTitle(String title) {
        return title.replaceFirst("^The ", "").trim();
    }

    public List<Newspaper> getMergedItems() {
        if (mMergedItems == null) {
            mMergedItems = new ArrayList<Newspaper>();
        }
        return mMergedItems;
    }

    public void setMergedItems(List<Newspaper> mergedItems) {
        mMergedItems = mergedItems;
    }

    /**
     * Starts from this title and moves to a merged item only when that item has a date that is
     * strictly later, or when the current pick has no date; ties keep the earlier pick, so this
     * title wins ties and the result is never null.
     */
    public Newspaper getNewspaperMaxIssueDate() {
        Newspaper maxNews = this;
        if (mMergedItems != null) {
            for (Newspaper item : mMergedItems) {
                if (item.latestIssueDate != null &&
                        (maxNews.latestIssueDate == null || maxNews.latestIssueDate.getTime() < item.latestIssueDate.getTime())) {
                    maxNews = item;
                }
            }
        }

        return maxNews;
    }

    /**
     * Yields the latest date among this title and its merged items, or null when none of them has
     * one.
     */
    public Date getMaxIssueDate() {
        Newspaper maxNews = getNewspaperMaxIssueDate();
        return maxNews == null ? null : maxNews.latestIssueDate;
    }

    /**
     * Collects services keyed by name, so a later entry with the same name overwrites an earlier
     * one. Recursing through paper.getServices also pulls in merged items of merged items. The
     * result follows Hashtable order, not insertion order, and the own service is left out when
     * getById finds nothing.
     */
    public List<Service> getServices() {
        Hashtable<String, Service> services = new Hashtable<String, Service>();
        Service originService = ServiceManager.getById(getServiceId());
        if (originService != null) {
            services.put(originService.getName(), originService);
        }

        if (mMergedItems != null && !mMergedItems.isEmpty()) {
            for (Newspaper paper : mMergedItems) {
                List<Service> pServices = paper.getServices();
                for (Service service : pServices) {
                    services.put(service.getName(), service);
                }
            }
        }

        return new ArrayList<Service>(services.values());
    }

    /**
     * Checks whether specified service contains newspaper published *on*
     * specified date.
     * <p>
     * Examines services and publishing dates of newspaper itself and all merged
     * versions (see {@link #getMergedItems()}).
     */
    public boolean serviceContainsDate(Service service, Date date) {
        if (date == null || service == null) {
            return false;
        }

        // examine newspaper and all its merged versions
        List<Newspaper> newspapers = new ArrayList<Newspaper>();
        newspapers.add(this);
        if (mMergedItems != null && !mMergedItems.isEmpty()) {
            newspapers.addAll(mMergedItems);
        }

        for (Newspaper paper : newspapers) {
            // Date.equals compares exact millisecond values, so the issue date must match to the
            // millisecond, and only each paper's latestIssueDate is checked. Unlike getServices,
            // merged items of merged items are not examined.
            if (date.equals(paper.latestIssueDate) && service.getId() == paper.getServiceId()) {
                return true;
            }
        }

        return false;
    }

    public boolean isRadioDisabled() {
        return mRadioDisabled == 1;
    }

    @Override
    public String toString() {
        // Gives the title followed by a trailing space, or the superclass string when there is no
        // title.
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(mTitle)) {
            stringBuilder.append(mTitle + " ");
        }
        if (stringBuilder.length() > 0) {
            return stringBuilder.toString();
        } else {
            return super.toString();
        }
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    public void setIsFeatured(boolean isFeatured) {
        this.mIsFeatured = isFeatured;
    }

    public Integer getFeaturedOrder() {
        return mFeaturedOrder;
    }

    public void setFeaturedOrder(Integer featuredOrder) {
        this.mFeaturedOrder = featuredOrder;
    }

    public void setGroup(boolean isGroup) {
        mIsGroup = isGroup;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public List<Newspaper> getGroupItems() {
        return mGroupItems;
    }

    /**
     * True for a null or empty schedule or one matching the seven-position pattern: "SMTWTFS"
     * gives true, "Daily" gives false.
     */
    public static boolean showFullDate(String schedule) {
        return TextUtils.isEmpty(schedule) || (sSchedulePattern.matcher(schedule).matches());
    }

    /**
     * Builds a space-separated search string: the title with combining marks removed, added only
     * when NFKD changes it, then the raw alternative names, then their stripped form if NFKD
     * changes them. For title "Café" and names "Kafé" this gives "Cafe Kafé Kafe"; for a title
     * NFKD leaves unchanged, nothing is added from it. NFKD also rewrites compatibility characters
     * such as ligatures, so a change is not always an accent. mTitle must be non-null, since
     * Normalizer.normalize rejects null.
     */
    public String getAlternativeNames() {
        StringBuilder sb = new StringBuilder();
        String normalizedTitle = Normalizer.normalize(mTitle, Normalizer.Form.NFKD);
        if (!mTitle.equals(normalizedTitle)) {
            normalizedTitle = sDiacriticalMarks.matcher(normalizedTitle).
                    replaceAll("");
            sb.append(normalizedTitle);
        }
        if (!TextUtils.isEmpty(mAlternativeNames)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(mAlternativeNames);
            String altNamesNorm = Normalizer.normalize(mAlternativeNames, Normalizer.Form.NFKD);
            if (!mAlternativeNames.equals(altNamesNorm)) {
                sb.append(" ");
                altNamesNorm = sDiacriticalMarks.matcher(altNamesNorm).replaceAll("");
                sb.append(altNamesNorm);
            }
        }
        return sb.toString();
    }
}
