/*
 * Holds one link region: a type, a target and its rectangles, read from a link element by
 * android.sax listeners. Loader attaches to that element and collects each finished link into a
 * list. The list is created at the first finished link, returned by getLinks and cleared by reset.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Link {

    private String mType;
    private String mTarget;
    private final List<LayoutRect> mRects = new ArrayList<>();

    private Link() {
    }

    public String getType() {
        return mType;
    }

    public String getTarget() {
        return mTarget;
    }

    public List<LayoutRect> getRects() {
        return mRects;
    }

    public static class Loader {

        private List<Link> mLinks = null;
        private Link mLink;

        public Loader(Element linkElement) {

            linkElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // Each link start replaces the current link, so rect bodies are added to the
                    // link being parsed.
                    mLink = new Link();
                    mLink.mType = attributes.getValue("type");
                    mLink.mTarget = attributes.getValue("target");
                }
            });

            linkElement.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {

                    // Bodies that do not parse into four parts are skipped.
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null) {
                        mLink.mRects.add(rect);
                    }
                }
            });

            linkElement.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // getLinks returns null, not an empty list, until the first link ends.
                    if (mLinks == null) {
                        mLinks = new ArrayList<>();
                    }
                    mLinks.add(mLink);
                }
            });

        }

        public void reset() {
            // Clears the collected links so the next collection starts from null. The listeners
            // stay attached to the element.
            mLinks = null;
        }

        public List<Link> getLinks() {
            return mLinks;
        }
    }
}
