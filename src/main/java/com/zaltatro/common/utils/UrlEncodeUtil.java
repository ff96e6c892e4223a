package com.zaltatro.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of query values.
 */
public class UrlEncodeUtil {

	/** The text encoded in charset ("" for null; the text as it is for an unknown charset). */
	public static String encode(String text, String charset) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, charset);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
