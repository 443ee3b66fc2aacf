package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Date;

/**
 * One row of the library lists: the library item it shows and whether the row is selected in
 * edit mode.
 */
public class MyLibraryGroup {
    public final MyLibraryItem item;
    public boolean isSelected;

    public MyLibraryGroup(MyLibraryItem item) {
        this.item = item;
    }

    /**
     * The date rows are ordered by in issue-date mode: the item's issue date.
     */
    public Date getSortIssueDate() {
        return item.getIssueDate();
    }
}
