/*
 * Provides the list operations used by My Library. filter first fills in a missing parent cid,
 * parent name and supplement name on each item from the newspaper catalog and saves them to the
 * database, then keeps only the items of the filter's cid. filterMainTitleOnly keeps main-title
 * items, and MessageIdComparator orders items newest first by sent time, message id and issue
 * date.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MyLibrarySorter {
    /**
     * Returns a new empty list for null or empty input. With an empty filter cid it returns the
     * same list it was given, already updated in place.
     */
    public static List<MyLibraryItem> filter(MyLibraryFilter filter, List<MyLibraryItem> items) {
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }

        fixMissingParentCid(items);

        return filterByCid(items, filter.cid);
    }

    public static List<MyLibraryItem> filterMainTitleOnly(List<MyLibraryItem> items) {
        final List<MyLibraryItem> result = new LinkedList<>();
        for (MyLibraryItem item : items) {
            if (item.isMainTitle()) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * For each item without a parent cid, copies parent data from the newspaper found by the
     * item's service id and cid; the service id is null when the service name is unknown. If there
     * is still no parent cid, the item becomes its own parent with no parent name. Every such item
     * is saved, so later calls skip it.
     */
    private static void fixMissingParentCid(List<MyLibraryItem> items) {
        for (MyLibraryItem item : items) {
            if (!TextUtils.isEmpty(item.getParentCid())) {
                continue;
            }

            final Service service = ServiceManager.getByName(item.getServiceName());
            final Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(service != null ? Long.valueOf(service.getId()) : null, item.getCid());
            if (newspaper != null) {
                item.setParentCid(newspaper.getParentCid());
                item.setSupplementName(newspaper.getSupplementName());
                item.setParentName(newspaper.getParentName());
            }

            if (TextUtils.isEmpty(item.getParentCid())) {
                item.setParentCid(item.getCid());
                item.setParentName(null);
            }

            MyLibraryItemDbAdapter.update(item);
        }
    }

    /**
     * Keeps exact cid matches in input order. An empty cid keeps every item.
     */
    private static List<MyLibraryItem> filterByCid(List<MyLibraryItem> items, String cid) {
        if (TextUtils.isEmpty(cid)) {
            return items;
        }

        final List<MyLibraryItem> result = new LinkedList<>();
        for (MyLibraryItem item : items) {
            if (item.getCid().equals(cid)) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Sorts in descending order at every step. Items compare by sent time first, and a tie on a
     * nonzero sent time falls to message id. Any remaining tie compares the message date, or the
     * message id when that date is not positive, and finally the issue date. Example: two items
     * with sent time 0 skip the message-id step and go straight to the message-date comparison.
     */
    public static final class MessageIdComparator implements Comparator<MyLibraryItem> {
        @Override
        public int compare(MyLibraryItem o1, MyLibraryItem o2) {
            Long messageId1 = o1.getSentTime();
            Long messageId2 = o2.getSentTime();
            int res = messageId2.compareTo(messageId1);

            if (res == 0 && (messageId1 != 0 || messageId2 != 0)) {
                res = o2.getMessageId().compareTo(o1.getMessageId());
            }

            if (res == 0) {
                Date issueDate1 = o1.getIssueDate();
                Long m1 = getMessageId(o1);
                Date issueDate2 = o2.getIssueDate();
                Long m2 = getMessageId(o2);
                res = m2.compareTo(m1);
                if (res == 0) {
                    res = issueDate2.compareTo(issueDate1);
                }
            }
            return res;
        }

        private Long getMessageId(MyLibraryItem item) {
            Long sentTime = item.getMessageDate();
            if (sentTime > 0) {
                return sentTime;
            }

            return item.getMessageId();
        }
    }
}
