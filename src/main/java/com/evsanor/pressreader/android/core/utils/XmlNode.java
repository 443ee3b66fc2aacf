package com.evsanor.pressreader.android.core.utils;

import android.text.TextUtils;
import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

/**
 * One element of a parsed XML document: its name, attributes, text and child elements. After
 * parse, this node is the document's root element.
 */
public class XmlNode {

    private String mName;
    private final HashMap<String, String> mAttributes = new HashMap<String, String>();
    private final List<XmlNode> mChildren = new ArrayList<XmlNode>();
    private final StringBuilder mValue = new StringBuilder();

    public XmlNode() {
    }

    /**
     * Parses the UTF-8 XML file.
     */
    public XmlNode(File file) throws IOException, SAXException {
        InputStream is = new FileInputStream(file);
        try {
            parse(is);
        } finally {
            FileUtil.closeStream(is);
        }
    }

    public void parse(String xml) throws SAXException {
        clear();
        Xml.parse(xml, new TreeBuilder());
    }

    /**
     * Reads the stream as UTF-8. The stream is not closed.
     */
    public void parse(InputStream is) throws IOException, SAXException {
        clear();
        Xml.parse(is, Xml.Encoding.UTF_8, new TreeBuilder());
    }

    public String getName() {
        return mName;
    }

    /**
     * Null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    public List<XmlNode> getChildren() {
        return mChildren;
    }

    public XmlNode getChild(int index) {
        return mChildren.get(index);
    }

    /**
     * The first child element of that name, or null.
     */
    public XmlNode getChild(String name) {
        for (XmlNode child : mChildren) {
            if (name.equals(child.mName)) {
                return child;
            }
        }
        return null;
    }

    public boolean hasChild(String name) {
        return getChild(name) != null;
    }

    /**
     * The text directly inside this element, empty when there is none.
     */
    public String getValue() {
        return mValue.toString();
    }

    /**
     * The text of the first child element of that name, empty when there is no such child.
     */
    public String getChildValue(String name) {
        XmlNode child = getChild(name);
        return child != null ? child.getValue() : "";
    }

    /**
     * Drops the name, attributes, text and children.
     */
    public void clear() {
        mName = null;
        mAttributes.clear();
        mChildren.clear();
        mValue.setLength(0);
    }

    /**
     * Builds the tree under this node from SAX events; the root element fills this node itself.
     */
    private class TreeBuilder extends DefaultHandler {

        private final Deque<XmlNode> mOpen = new ArrayDeque<XmlNode>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            XmlNode node;
            if (mOpen.isEmpty()) {
                node = XmlNode.this;
            } else {
                node = new XmlNode();
                mOpen.peek().mChildren.add(node);
            }
            node.mName = TextUtils.isEmpty(localName) ? qName : localName;
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrName = attributes.getLocalName(i);
                if (TextUtils.isEmpty(attrName)) {
                    attrName = attributes.getQName(i);
                }
                node.mAttributes.put(attrName, attributes.getValue(i));
            }
            mOpen.push(node);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            mOpen.peek().mValue.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            mOpen.pop();
        }
    }
}
