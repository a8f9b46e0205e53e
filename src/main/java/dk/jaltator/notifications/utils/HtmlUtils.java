package dk.jaltator.notifications.utils;

import android.text.Html;

public class HtmlUtils {

    /**
     * Returns the plain text of an HTML string: entities decoded, tags dropped.
     */
    public static String fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
