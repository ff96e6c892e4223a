/*
 * Builds a title-less dialog from a Bundle describing a singer or an album: name, optional publish
 * time, description text and a picture decoded from a local file, falling back to a default
 * drawable. The "type" entry picks the name key and the fallback image; the close button dismisses
 * it.
 */
package com.zaltatro.android.netmusic.bills.classfication;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.android.common.delegate.DelegateFragment;

/**
 * The biography of a singer or the information of an album: picture (the local file "path"), name
 * ("singer", or "mTitle" for an album), publish time and description, from the bundle.
 */
public class DescriptionDialog extends Dialog {

	/**
	 * Of these, only TYPE_SINGER changes anything here; every other value takes the album keys and
	 * album fallback image.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_FROM_LIST = 1;
	public static final int TYPE_SINGER = 2;

	public DescriptionDialog(DelegateFragment fragment, Bundle args, String sourcePath) {
		super(fragment.getContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.description_dialog);
		// A bundle without "type" is read as TYPE_DEFAULT, i.e. as an album.
		int type = args.getInt("type", TYPE_DEFAULT);
		String name = type == TYPE_SINGER ? args.getString("singer") : args.getString("mTitle");
		((TextView) findViewById(R.id.description_title)).setText(name);
		TextView time = (TextView) findViewById(R.id.description_time);
		// A missing or empty time hides its view entirely instead of showing an empty formatted
		// line.
		if (TextUtils.isEmpty(args.getString("time"))) {
			time.setVisibility(View.GONE);
		} else {
			time.setText(fragment.getString(R.string.album_time, args.getString("time")));
		}
		((TextView) findViewById(R.id.description_text)).setText(args.getString("description"));
		ImageView image = (ImageView) findViewById(R.id.description_image);
		// No path, or a file BitmapFactory cannot decode, leaves bitmap null and falls through to
		// the default image.
		Bitmap bitmap = TextUtils.isEmpty(args.getString("path")) ? null : BitmapFactory.decodeFile(args.getString("path"));
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(type == TYPE_SINGER ? R.drawable.singer_default_image : R.drawable.album_default);
		}
		findViewById(R.id.description_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
