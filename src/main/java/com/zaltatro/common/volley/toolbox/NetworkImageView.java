package com.zaltatro.common.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a default image until its url's image is loaded by an ImageLoader.
 */
public class NetworkImageView extends ImageView {

	private int defaultImageResId;

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResId(int resId) {
		defaultImageResId = resId;
	}

	public void setImageUrl(String url, ImageLoader loader) {
		setTag(url);
		setImageResource(defaultImageResId);
		if (!TextUtils.isEmpty(url) && loader != null) {
			loader.get(url, this);
		}
	}
}
