/*
 * Describes one newspaper catalog query: the mode, the country, region, category, language and
 * type to match, a keyword, a sort order and the services to query. The constructor sets the sort
 * from user settings and a title for each mode, and callers then set the public fields directly.
 * toString builds a space-separated description that equals compares, so two filters match when
 * their described fields match. The whole object moves through a Parcel as one Gson JSON string,
 * and clone gives a copy whose service list can change without touching the original.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.List;

public class NewspaperFilter implements Cloneable, Parcelable {
    public Country country;
    public Category region;
    public Category category;
    public Language language;
    public Newspaper.NewspaperType type;
    public String filterKeyword;
    public String titleCategory;
    public int maxCount;

    public SortType sort;
    public Mode mode;
    public boolean groupData;
    public String group;
    public Newspaper parentItem;
    public String cid;

    public boolean allowDisplayFilterPanel = true;
    public boolean skipSupplements;
    public boolean filterSupplements;
    public boolean addSupplementCount;
    public boolean skipSupplementsSelection;
    public String title;
    public int expectedCount;

    public String[] columns;
    public Integer skipCount;
    public boolean fillCountries;
    public List<String> cidList;
    private List<Service> services = new ArrayList<Service>();

    public NewspaperFilter(Mode mode, int maxCount, Newspaper.NewspaperType type) {
        this.mode = mode;
        this.maxCount = maxCount;
        this.type = type;

        // The sort comes from user settings first, so every mode except Featured keeps the user's
        // chosen order.
        this.sort = GApp.sInstance.getUserSettings().getNewspaperSortType();

        switch (mode) {
            case Free: {
                title = GApp.sInstance.getString(R.string.top_free);
                break;
            }
            // Featured sets no title and always sorts by FeaturedOrder. Modes without a case here,
            // such as LinkedService or Downloaded, keep a null title and the user's sort.
            case Featured: {
                sort = SortType.FeaturedOrder;
                break;
            }
            case Recently: {
                title = GApp.sInstance.getString(R.string.recently_read);
                break;
            }
            case Favorites: {
                title = GApp.sInstance.getString(R.string.my_publications);
                break;
            }
            case All: {
                title = GApp.sInstance.getString(R.string.all);
                break;
            }
        }
    }

    public NewspaperFilter(Mode mode, int maxCount) {
        this(mode, maxCount, null);
    }

    public NewspaperFilter(Mode mode) {
        this(mode, 0);
    }

    public NewspaperFilter() {
        this(Mode.All, 0);
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    /**
     * A null service is ignored and the previous selection stays. Otherwise the list is cleared in
     * place, so a list handed to setServices is changed as well.
     */
    public void setService(Service service) {
        if (service == null) {
            return;
        }
        services.clear();
        services.add(service);
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Returns null rather than an empty array when there are no services. For two services with
     * ids 3 and 7 the result is {3, 7}, in list order.
     */
    public Long[] getServicesIds() {
        List<Service> services = getServices();
        if (services == null || services.isEmpty()) {
            return null;
        }

        Long[] servicesIds = new Long[services.size()];
        for (int i = 0; i < services.size(); i++) {
            servicesIds[i] = services.get(i).getId();
        }
        return servicesIds;
    }

    /**
     * Region and filterKeyword are not checked, so a Mode.All filter with only a keyword or a
     * region still counts as text-filtered only.
     */
    public boolean isTextFilteredOnly() {
        return mode.equals(Mode.All) &&
               category == null &&
               language == null &&
               country == null &&
               type == null;
    }

    public enum Mode {
        All, Favorites, Free, Recently, Featured, LinkedService, LinkedServiceWithDates, Downloaded, PurchaseAdvices
    }

    public enum SortType {
        Title, Rate, Date, FeaturedOrder;
    }

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nested country, category and service objects go into the same single JSON string, which
        // readFromParcel reads back as one string.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static NewspaperFilter readFromParcel(Parcel in) {
        Gson gson = new Gson();
        NewspaperFilter filter = gson.fromJson(in.readString(), NewspaperFilter.class);
        return filter;
    }

    public static final Parcelable.Creator<NewspaperFilter> CREATOR = new Parcelable.Creator<NewspaperFilter>() {
        public NewspaperFilter createFromParcel(Parcel in) {
            return NewspaperFilter.readFromParcel(in);
        }

        public NewspaperFilter[] newArray(int size) {
            return new NewspaperFilter[size];
        }
    };
    //endregion

    @Override
    public Object clone() {
        try {
            // The shallow copy shares country, category, parentItem, columns and cidList with the
            // original. Only the service list is copied, so setService on the clone leaves the
            // original untouched.
            NewspaperFilter cloned = (NewspaperFilter) super.clone();
            cloned.services = new ArrayList<>(services);
            return cloned;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof NewspaperFilter)) return false;
        if (obj == this) return true;
        // Fields that toString leaves out do not affect equality: title, titleCategory,
        // expectedCount, columns, skipCount, cidList and the skipSupplements flags. Nested objects
        // compare only by name or title.
        return obj.toString().equals(this.toString());
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Every part ends with a space, so the text always ends in one. GroupData and
        // LoadSupplements are always written, allowDisplayFilterPanel only when false, and
        // fillCountries only when true.
        str.append(mode).append(" ");
        if(country != null) {
            str.append("Country=").append(country.getName()).append(" ");
        }
        if(region != null) {
            str.append("Region=").append(region.getName()).append(" ");
        }
        if(language != null) {
            str.append("Language=").append(language.getName()).append(" ");
        }
        if(type != null) {
            str.append("Type=").append(type.name()).append(" ");        }
        if(category != null) {
            str.append("Category=").append(category.getName()).append(" ");
        }
        if(!TextUtils.isEmpty(group)) {
            str.append("Group=").append(group + " ");
        }
        str.append("GroupData=").append(groupData + " ");
        if(!TextUtils.isEmpty(filterKeyword)) {
            str.append("Title=").append(filterKeyword).append(" ");
        }
        if(parentItem != null) {
            str.append("Selected=").append(parentItem.getTitle()).append(" ");
        }
        if(!TextUtils.isEmpty(cid)) {
            str.append("SelectedCid=").append(cid).append(" ");
        }
        // A maxCount of zero or less is left out, so filters with 0 and -1 describe alike and
        // compare equal.
        if(maxCount > 0) {
            str.append("Max=").append(maxCount).append(" ");
        }
        if(sort != null) {
            str.append("Sort=").append(sort).append(" ");
        }
        if(!services.isEmpty()) {
            for(Service service : services) {
                str.append("Service=").append(service.getName()).append(" ");
            }
        }
        if(!allowDisplayFilterPanel) {
            str.append("allowDisplayFilterPanel=").append(allowDisplayFilterPanel).append(" ");
        }
        if(fillCountries) {
            str.append("fillCountries=").append(fillCountries).append(" ");
        }
        str.append("LoadSupplements=").append(addSupplementCount).append(" ");
        return str.toString();
    }

    /**
     * False for Favorites, Free, Recently and Featured, and whenever a keyword is set. All,
     * LinkedService, Downloaded and the remaining modes qualify when the keyword is empty.
     */
    public boolean supportsSupplements() {
        return !Mode.Favorites.equals(mode) && !Mode.Free.equals(mode) && !Mode.Recently.equals(mode) &&
               !Mode.Featured.equals(mode) && TextUtils.isEmpty(filterKeyword);
    }
}
