/*
 * Lists the sections a local store main page can show and turns configured numeric ids into them.
 * Each id string is parsed as an integer and mapped by an explicit switch, so the ids stay tied to
 * the numbers written beside the constants even if the enum is reordered; unknown numbers are
 * dropped.
 */
package com.evsanor.pressreader.android.localstore;

import java.util.ArrayList;
import java.util.List;

public enum LocalStoreMainSectionsEnum {
    FEATURED,               // 0
    FILTER_BUTTONS,         // 1
    FAVORITES,              // 2
    FREE_MAGAZINES,         // 3
    FREE_NEWSPAPERS,        // 4
    RECENTLY,               // 5
    LINKED_SERVICE,         // 6
    DOWNLOADED,             // 7
    ALL_PUBLICATIONS,       // 8
    PURCHASE_ADVICE,        // 9
    FREE_TOP;               // 10


    /**
     * Keeps input order and duplicates: {"8","0","42","8"} gives ALL_PUBLICATIONS, FEATURED,
     * ALL_PUBLICATIONS. An empty array gives an empty list.
     */
    public static List<LocalStoreMainSectionsEnum> parseSections(final String[] sectionIds) {
        final ArrayList<LocalStoreMainSectionsEnum> result = new ArrayList<>(sectionIds.length);
        for (String id : sectionIds) {
            LocalStoreMainSectionsEnum section = parseSection(id);
            if (section != null) {
                result.add(section);
            }
        }
        return result;
    }

    private static LocalStoreMainSectionsEnum parseSection(final String sectionId) {
        // A string that is not an integer, or null, makes Integer.valueOf throw
        // NumberFormatException, which also leaves parseSections.
        switch (Integer.valueOf(sectionId)) {
            case 0: {
                return FEATURED;
            }
            case 1: {
                return FILTER_BUTTONS;
            }
            case 2: {
                return FAVORITES;
            }
            case 3: {
                return FREE_MAGAZINES;
            }
            case 4: {
                return FREE_NEWSPAPERS;
            }
            case 5: {
                return RECENTLY;
            }
            case 6: {
                return LINKED_SERVICE;
            }
            case 7: {
                return DOWNLOADED;
            }
            case 8: {
                return ALL_PUBLICATIONS;
            }
            case 9: {
                return PURCHASE_ADVICE;
            }
            case 10: {
                return FREE_TOP;
            }
            // Other numbers return null, so parseSections skips them.
            default:
                return null;
        }
    }
}
