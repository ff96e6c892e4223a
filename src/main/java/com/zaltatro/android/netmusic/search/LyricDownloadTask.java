/*
 * Downloads one song's lyric, picks a line to show and stores it as a styled snippet in the shared
 * LyricCache map under the song's hash. The chosen line is the first one containing the keyword,
 * ignoring case, or else the first line that is not blank. A failed download leaves the cache
 * untouched.
 */
package com.zaltatro.android.netmusic.search;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;

import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.utils.Logger;

import java.util.Locale;

/**
 * Fetches one song's lyric and keeps in LyricCache the line that holds the keyword (the first line
 * without one), the keyword in colour and the text indented past the row's cover.
 */
public class LyricDownloadTask implements Runnable {

	private final String hash, lyricUrl, keyword;

	/**
	 * The snippet's left margin is coverSize + paddingPx; for example, 96 + 16 indents it by 112
	 * pixels.
	 */
	private final int coverSize, paddingPx;

	public LyricDownloadTask(String hash, String lyricUrl, String keyword, int coverSize, int paddingPx) {
		this.hash = hash;
		this.lyricUrl = lyricUrl;
		this.keyword = keyword;
		this.coverSize = coverSize;
		this.paddingPx = paddingPx;
	}

	public void run() {
		String lyric;
		try {
			lyric = new String(HttpRequestClient.getInstance().get(lyricUrl), "UTF-8");
		} catch (Exception e) {
			Logger.debug("lyric", "no lyric for " + hash + ": " + e);
			return;
		}
		// Both sides are lower-cased with Locale.ROOT, so matching does not depend on the device
		// language. A null keyword becomes empty, and then only the fallback line can be chosen.
		String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
		String line = null;
		for (String raw : lyric.split("\n")) {
			// Removes every bracketed tag, so "[00:12]Hello" becomes "Hello". Lines left blank by
			// this never become the fallback.
			String text = raw.replaceAll("\\[[^\\]]*\\]", "").trim();
			if (line == null && text.length() > 0) {
				line = text;
			}
			if (key.length() > 0 && text.toLowerCase(Locale.ROOT).contains(key)) {
				line = text;
				break;
			}
		}
		if (line == null) {
			return;
		}
		SpannableStringBuilder snippet = new SpannableStringBuilder(line);
		snippet.setSpan(new LeadingMarginSpan.Standard(coverSize + paddingPx), 0, line.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		int at = key.length() > 0 ? line.toLowerCase(Locale.ROOT).indexOf(key) : -1;
		if (at >= 0) {
			snippet.setSpan(new ForegroundColorSpan(Color.rgb(0x1E, 0x88, 0xE5)), at, at + key.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		LyricCache.getInstance().getCache().put(hash, snippet);
	}
}
