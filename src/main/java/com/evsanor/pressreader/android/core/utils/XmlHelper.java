package com.evsanor.pressreader.android.core.utils;

/**
 * Helpers for building the XML request bodies by hand.
 */
public class XmlHelper {

    private XmlHelper() {
    }

    /**
     * Escapes the five XML special characters so the text can go into element content or a quoted
     * attribute. Null gives an empty string.
     */
    public static String XmlEncode(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
