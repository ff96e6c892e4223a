package com.zaltatro.common.useraccount.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The text form of a QR code's payload: the UTF-8 bytes in Base64, so any text fits the code's
 * alphanumeric and byte modes alike; decode reverses it.
 */
public class StringEncoder {

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String payload) {
		return new String(Base64.decode(payload, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
