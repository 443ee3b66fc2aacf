/*
 * Writes a three-word index to a temporary folder and loads it with WordHighlightList. It then
 * checks the list's size, matching against a search filter, reuse of the result, and loading from
 * a missing file.
 */
package com.evsanor.pressreader.android.core.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The word index of a page (<issueId>_p<N>.words.xml) that the page view highlights search words from. */
@RunWith(RobolectricTestRunner.class)
public class WordHighlightListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsWordsOfTheFilterIgnoringCaseAndSkipsWordsWithoutRects() throws Exception {
        File file = tmp.newFile("1_p1.words.xml");
        Files.write(file.toPath(), ("<words>"
                + "<word text='harbour'><rect x='10' y='20' w='70' h='12'/><rect x='10' y='40' w='70' h='12'/></word>"
                + "<word text='council'><rect x='90' y='20' w='60' h='12'/></word>"
                + "<word text='harbourmaster'/>"
                + "</words>").getBytes(StandardCharsets.UTF_8));

        WordHighlightList words = new WordHighlightList(file);

        assertEquals(3, words.size());
        // Only harbour matches, because budget is not a word in the file and harbourmaster has no
        // rects.
        List<WordHighlight> found = words.findMatched("HARBOUR budget");
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).getRectList("harbour").size());
        // assertSame checks that the same words in another case give back the very same list
        // object, not an equal copy.
        assertSame(found, words.findMatched("harbour BUDGET"));
        assertTrue(words.findMatched("").isEmpty());
        // A missing file gives an empty list rather than an exception.
        assertTrue(new WordHighlightList(new File(tmp.getRoot(), "missing.xml")).isEmpty());
    }
}
