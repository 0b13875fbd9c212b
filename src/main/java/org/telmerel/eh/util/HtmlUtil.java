package org.telmerel.eh.util;

/**
 * Escapes text for HTML. BBCode characters such as [ ] / = * are left alone, so HtmlCreator can
 * still turn the markup into HTML afterwards.
 */
public class HtmlUtil {

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
