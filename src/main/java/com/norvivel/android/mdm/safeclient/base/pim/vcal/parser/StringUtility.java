/*
 * Wraps String.replaceAll, so the pattern is read as a regular expression, not literal text.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

class StringUtility {
	public static String replaceAll(String source, String pattern, String replacement) {
		return source.replaceAll(pattern, replacement);
	}
}
