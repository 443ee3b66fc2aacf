package com.evsanor.pressreader.android.mylibrary;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of library rows with look-ups by publication cid.
 */
public class MyLibraryGroupList extends ArrayList<MyLibraryGroup> {

    /**
     * Counts the rows whose item has the given cid. With onlyNew set, only rows whose item still
     * shows the "new" label are counted.
     */
    public int getCount(String cid, boolean onlyNew) {
        int count = 0;
        for (MyLibraryGroup group : this) {
            if (group.item != null && cid != null && cid.equals(group.item.getCid())
                    && (!onlyNew || group.item.needShowNewLabel())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes every row whose item has the given cid.
     */
    public void removeByCid(String cid) {
        Iterator<MyLibraryGroup> iterator = iterator();
        while (iterator.hasNext()) {
            MyLibraryGroup group = iterator.next();
            if (group.item != null && cid != null && cid.equals(group.item.getCid())) {
                iterator.remove();
            }
        }
    }
}
