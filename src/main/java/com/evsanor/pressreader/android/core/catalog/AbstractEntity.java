package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Base of the catalog entities: the id of the service they belong to and the helpers that turn
 * catalog attribute text into values.
 */
public abstract class AbstractEntity {

    protected long mServiceId;

    /**
     * Date forms read by getDateAttrValue: the server's "yyyy-MM-dd" (a time part after it is
     * ignored) and the Date.toString() text that BundleDbAdapter stores.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd",
            "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    public long getServiceId() {
        return mServiceId;
    }

    public void setServiceId(long serviceId) {
        mServiceId = serviceId;
    }

    /**
     * "true" in any case, or "1", is true; anything else, null included, is false.
     */
    protected static boolean getBoolAttrValue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Parses value in the given radix. Eight hex digits (an ARGB colour) keep their sign bit.
     * A null or unparsable value gives defaultValue.
     */
    protected static int getIntAttrValue(String value, int radix, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return (int) Long.parseLong(value.trim(), radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * A null or unparsable value gives defaultValue.
     */
    protected static float getFloatAttrValue(String value, float defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns null when value is empty or matches none of DATE_FORMATS.
     */
    protected static Date getDateAttrValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * The attribute's value, or defaultValue when it is missing or empty.
     */
    protected static String optGetValue(Attributes attributes, String name, String defaultValue) {
        String value = attributes.getValue(name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * The node's attribute, or defaultValue when it is missing or empty.
     */
    protected static String optGetValue(XmlNode xmlNode, String name, String defaultValue) {
        String value = xmlNode.getAttribute(name);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
