/*
 * Loads highlightable words from an XML file and answers which of them match a search filter. The
 * constructor reads a words root: each word element adds an entry from its text attribute, and
 * each nested rect element attaches an x, y, w, h box to the word added last. findMatched caches
 * the last filter and its result, and clear drops that cache along with the words.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class WordHighlightList extends ArrayList<WordHighlight> {
    private static final long serialVersionUID = 1L;
    /**
     * Result of the last findMatched call, returned as the same list while the filter is
     * unchanged.
     */
    private List<WordHighlight> listFounded;
    private String foundedText;

    @Override
    public void clear() {
        // Resetting the cache here keeps a later findMatched from returning words that are no
        // longer in the list.
        listFounded = null;

        foundedText = null;
        super.clear();
    }

    public WordHighlightList(File file) {
        if (!file.exists()) {
            // A missing file leaves the list empty and raises nothing.
            return;
        }

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));

            RootElement xml = new RootElement("words");

            xml.getChild("word").setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    final WordHighlight word = new WordHighlight(attributes.getValue("text"));
                    WordHighlightList.this.add(word);
                }
            });

            xml.getChild("word").getChild("rect").setStartElementListener(new StartElementListener() {
                public void start(Attributes attributes) {
                    // A rect only occurs inside a word, whose start handler has already added it,
                    // so the last entry is its owner.
                    Integer lastIndex = WordHighlightList.this.size() - 1;
                    final WordHighlight word;
                    word = WordHighlightList.this.get(lastIndex);

                    int x = Integer.parseInt(attributes.getValue("x"));
                    int y = Integer.parseInt(attributes.getValue("y"));
                    int w = Integer.parseInt(attributes.getValue("w"));
                    int h = Integer.parseInt(attributes.getValue("h"));
                    // Width and height become edges: x 10, y 20, w 30, h 5 give left 10, top 20,
                    // right 40, bottom 25.
                    Rect rect = new Rect(x, y, x + w, y + h);
                    word.addRectList(rect);
                }
            });

            Xml.parse(in, Xml.Encoding.UTF_8, xml.getContentHandler());
        } catch (Throwable t) {
            // Any failure, such as a missing or non-numeric coordinate, stops parsing; words read
            // before it stay in the list.
            t.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    public List<WordHighlight> findMatched(String filterText) {
        // A null or empty filter gives a fresh empty list and leaves the cache untouched.
        if (TextUtils.isEmpty(filterText)) {
            return new ArrayList<>();
        }

        // Filters differing only in case share the cached result, in line with the
        // case-insensitive test in WordHighlight.matched.
        if (listFounded != null && foundedText != null && foundedText.equalsIgnoreCase(filterText)) {
            return listFounded;
        }

        foundedText = filterText;
        listFounded = new ArrayList<>();
        for (WordHighlight word : this) {
            if (word.matched(filterText)) {
                listFounded.add(word);
            }
        }
        return listFounded;
    }
}
