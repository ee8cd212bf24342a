/*
 * Turns server text into styled text: unescapeHtml4 first turns "&lt;b&gt;" into "<b>", then
 * Html.fromHtml renders that as bold rather than as literal tags.
 */
package com.tormelio.algosoft.tormelio;

import android.text.Html;
import android.text.Spanned;

import org.apache.commons.lang3.StringEscapeUtils;

public class Helper {
    public static Spanned cleanHtml(String input) {
        String html = StringEscapeUtils.unescapeHtml4(input);
        return Html.fromHtml(html);
    }
}
