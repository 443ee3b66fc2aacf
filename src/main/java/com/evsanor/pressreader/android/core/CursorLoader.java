/*
 * Turns the rows of a Cursor into a list of entities through the subclass's readCursor. load walks
 * from the first row and skips null items. It stops at the max count, when canceled is set, or at
 * the end. The cursor is closed and dropped in every case, so an instance loads only once, and
 * later calls return an empty list.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorLoader<E> {
    private Cursor cursor;
    protected boolean canceled;

    public CursorLoader(Cursor cursor) {
        this.cursor = cursor;
    }

    public List<E> load() {
        return load(null);
    }

    public E loadFirst() {
        // Asking for a limit of 1 returns at most one entity, so an empty result maps to null.
        List<E> entries = load(1);
        if (entries.isEmpty()) {
            return null;
        }
        return entries.get(0);
    }

    protected List<E> createList() {
        return new ArrayList<E>();
    }

    public List<E> load(Integer maxCounter) {
        // Null means no limit. Zero or a negative value, for example load(0), throws.
        if (maxCounter != null && maxCounter <= 0)
            throw new RuntimeException("Maxcount is incorrect. Expected null or >0");

        List<E> result = createList();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    beforeStartRead(cursor);
                    do {
                        E item = readCursor(cursor);
                        if (item != null) {
                            addItem(result, item);
                            // Only non-null items count toward the limit. With a limit of 2 and
                            // rows [a, null, b, c], the result is [a, b].
                            if (maxCounter != null && result.size() >= maxCounter)
                                break;
                        }
                    } while (!canceled && cursor.moveToNext());
                }
            } finally {
                // The close happens in finally, so an exception from readCursor still closes the
                // cursor.
                cursor.close();
                cursor = null;
            }
        }
        return result;
    }

    protected void addItem(List<E> target, E data) {
        target.add(data);
    }

    protected void beforeStartRead(Cursor cursor) {
    }

    protected abstract E readCursor(Cursor cursor);
}
