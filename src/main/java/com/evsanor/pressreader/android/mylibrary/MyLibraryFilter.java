/*
 * Holds a sort mode for My Library groups and sorts lists in place with one of three comparators:
 * by simplified title, by sort issue date, or by sent time and message ids. Filters compare equal
 * by mode alone, and clone gives a shallow copy.
 */
package com.evsanor.pressreader.android.mylibrary;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyLibraryFilter implements Cloneable {
    public String cid;
    public Mode mode = Mode.OrderDate;

    public enum Mode {
        IssueDate,
        OrderDate,
        Alphabet;
    }

    public MyLibraryFilter(Mode mode) {
        this.mode = mode;
    }

    /**
     * cid is ignored, so two filters with the same mode but different cids are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MyLibraryFilter)) {
            return false;
        }

        MyLibraryFilter oFilter = ((MyLibraryFilter) obj);
        return mode.equals(oFilter.mode);
    }

    /**
     * Shallow copy through Object.clone. On failure the trace is printed, and throw null raises a
     * NullPointerException.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Throwable tr) {
            tr.printStackTrace();
            throw null;
        }
    }

    public void sort(List<MyLibraryGroup> items) {
        sortBy(mode, items);
    }

    /**
     * Sorts in place; a null or empty list, or a null mode, leaves the list unchanged.
     */
    public static void sortBy(Mode mode, List<MyLibraryGroup> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        if (Mode.Alphabet.equals(mode)) {
            Collections.sort(items, new ByTitleComparator());
        } else if (Mode.IssueDate.equals(mode)) {
            Collections.sort(items, new ByIssueDateComparator());
        } else if (Mode.OrderDate.equals(mode)) {
            Collections.sort(items, new MessageIdComparator());
        }
    }

    public boolean isFilterPanelSupported() {
        return true;
    }

    /**
     * Ascending by simplified title; for equal titles, the newer issue comes first.
     */
    private static final class ByTitleComparator implements Comparator<MyLibraryGroup> {
        @Override
        public int compare(MyLibraryGroup o1, MyLibraryGroup o2) {
            int c = o1.item.getTitleSimplified().compareTo(o2.item.getTitleSimplified());
            if (c == 0) {
                return o2.item.getIssueDate().compareTo(o1.item.getIssueDate());
            }
            return c;
        }
    }

    /**
     * Newest sort issue date first.
     */
    private static final class ByIssueDateComparator implements Comparator<MyLibraryGroup> {
        @Override
        public int compare(MyLibraryGroup o1, MyLibraryGroup o2) {
            int i = o2.getSortIssueDate().compareTo(o1.getSortIssueDate());
            return i == 0 ? o1.getSortIssueDate().compareTo(o2.getSortIssueDate()) : i;
        }
    }

    /**
     * Sent time descending; equal nonzero sent times fall back to message id, descending. If still
     * tied, for example when both sent times are zero, the key from getMessageId decides, newest
     * first. Issue date, newest first, breaks any remaining tie.
     */
    private static final class MessageIdComparator implements Comparator<MyLibraryGroup> {
        @Override
        public int compare(MyLibraryGroup o1, MyLibraryGroup o2) {
            int i = 0;

            Long l1 = o1.item.getSentTime();
            Long l2 = o2.item.getSentTime();

            i = l2.compareTo(l1);
            if (i == 0 && !(l1 == 0 && l2 == 0)) {
                i = o2.item.getMessageId().compareTo(o1.item.getMessageId());
            }

            if (i == 0) {
                Date issueDate1 = o1.item.getIssueDate();
                Long messageId1 = getMessageId(o1);
                Date issueDate2 = o2.item.getIssueDate();

                i = getMessageId(o2).compareTo(messageId1);
                if (i == 0) {
                    i = issueDate2.compareTo(issueDate1);
                }
            }

            return i;
        }

        /**
         * Returns the message date when it is positive and the message id otherwise, so the two
         * compare as one key.
         */
        private Long getMessageId(MyLibraryGroup o) {
            Long messageDate = o.item.getMessageDate();
            if (messageDate > 0) {
                return messageDate;
            }

            return o.item.getMessageId();
        }
    }
}
