package me.branelia.util;

/**
 * Turns topic and message text into HTML for Html.fromHtml: line breaks become <br>, each #tag#
 * becomes a link whose URL is the tag, and the $topic$ marker is dropped.
 */
public class TBWordUtil {
	public static String getString(String str) {
		if (str == null)
			return "";
		return str.replace("$topic$", "").replace("\n", "<br>")
				.replaceAll("#([^#\\s<>\"]+)#", "<a href=\"$1\">#$1#</a>");
	}
}
