package com.zaltatro.android.common.helper;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;

/**
 * The address of an image the music service names: a path under the service's base address, or a
 * whole URL as it is.
 */
public class ImageUrlHelper {

	public static String buildUrl(Context context, String url, int size, boolean original) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return CachePolicies.getBaseUrl() + "/" + url;
	}
}
