/*
 * Represents a catalog category built from SAX attributes or an XmlNode, holding a name, a display
 * name, an optional parent category and an attached newspaper. The attribute and XmlNode factories
 * and the update methods all read the same two attributes, "name" and "display-name", and the
 * variants that take a parent delegate first and then set it. Equality and hashing use only the
 * name.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.core.utils.XmlNode;

import org.xml.sax.Attributes;

public class Category extends AbstractEntity {
    private String mDisplayName;
    private String mName;
    /**
     * Set only by the three-argument constructor; the factories built from attributes or an
     * XmlNode leave it at 0.
     */
    private int mNewspaperCount;
    /**
     * Stays null unless a factory or update overload that takes a parent sets it.
     */
    private Category mParent;

    private Newspaper mNewspaper;

    public static Category create(long serviceId, Attributes attributes) {
        Category category = new Category();
        category.mServiceId = serviceId;

        // The name just read is passed as the default for display-name, so the display name can
        // fall back to the name when that attribute is absent.
        category.mName = optGetValue(attributes, "name", null);
        category.mDisplayName = optGetValue(attributes, "display-name", category.mName);

        return category;
    }

    public static Category create(long serviceId, Attributes attributes, Category parent) {
        Category category = create(serviceId, attributes);
        category.mParent = parent;

        return category;
    }

    public static Category create(long serviceId, XmlNode xmlNode) {
        Category category = new Category();
        category.mServiceId = serviceId;

        category.mName = optGetValue(xmlNode, "name", null);
        category.mDisplayName = optGetValue(xmlNode, "display-name", category.mName);

        return category;
    }

    public static Category create(long serviceId, XmlNode xmlNode, Category parent) {
        Category category = create(serviceId, xmlNode);
        category.mParent = parent;
        return category;
    }

    public Category() {
    }

    public Category(String name, String displayName, int newspaperCount) {
        mName = name;
        mDisplayName = displayName;
        mNewspaperCount = newspaperCount;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getName() {
        return mName;
    }

    public Category getParent() {
        return mParent;
    }

    public int getNewspaperCount() {
        return mNewspaperCount;
    }

    /**
     * Two categories with the same name are equal whatever their display name, parent or service;
     * two null names also match, which agrees with hashCode returning 0 for a null name.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Category)) return false;

        String otherName = ((Category)obj).mName;
        return mName == null ? otherName == null : mName.equals(otherName);
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    /**
     * Leaves the parent untouched, unlike the overloads that take a parent and overwrite it.
     */
    public void update(Attributes attributes) {
        mName = optGetValue(attributes, "name", null);
        mDisplayName = optGetValue(attributes, "display-name", mName);
    }

    public void update(Attributes attributes, Category parent) {
        mName = optGetValue(attributes, "name", null);
        mDisplayName = optGetValue(attributes, "display-name", mName);

        mParent = parent;
    }

    public void update(XmlNode xmlNode, Category parent) {
        mName = optGetValue(xmlNode, "name", null);
        mDisplayName = optGetValue(xmlNode, "display-name", mName);

        mParent = parent;
    }

    public void setNewspaper(Newspaper newspaper) {
        mNewspaper = newspaper;
    }

    public Newspaper getNewspaper() {
        return mNewspaper;
    }
}
