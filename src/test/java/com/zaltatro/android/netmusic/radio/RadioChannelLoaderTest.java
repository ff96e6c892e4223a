/*
 * Checks where the radio channel loader gets its channels: from the bundled files on a first run,
 * and from the cached channel list and songs files when they exist. It also checks that
 * recommended channels come only from their own cache file. A fresh loader is built for each call,
 * so every check reads the files as they were written just before it.
 */
package com.zaltatro.android.netmusic.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.DeviceInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelLoaderTest extends RadioTestBase {

	/**
	 * One channel with fmid 9, in the shape of the cached channel list.
	 */
	private static final String ONE_CHANNEL = "{\"status\":1,\"data\":[{\"addtime\":\"t\",\"classname\":\"c\","
			+ "\"fmname\":\"Cached\",\"isnew\":0,\"fmtype\":0,\"heat\":0,\"fmid\":9,\"imgurl\":\"i\",\"classid\":4}]}";

	private RadioChannelLoader loader() {
		// The three-argument form used by most checks; the two-argument form below is the one
		// shown returning the bundled channels while a cache exists.
		return new RadioChannelLoader(RuntimeEnvironment.getApplication(), false, "src");
	}

	@Test
	public void firstRunReadsTheBundledFilesWithTheirSongs() {
		ArrayList<Channel> channels = loader().getChannels();
		assertEquals(6, channels.size());
		Channel first = channels.get(0);
		assertEquals("清晨电台", first.getFmName());
		// Each bundled channel comes with its songs; this one has two.
		assertEquals(2, first.getSongs().size());
		assertEquals("Aria Vale - Night Train", first.getSongs().get(0).getDisplayName());
		// the channel keeps the first song's name and the last song's file
		assertEquals("Aria Vale", first.getArtistName());
		assertEquals(first.getSongs().get(1).getHashValue(), first.getHashValue());
		// The offset is expected as "2" for this channel.
		assertEquals("2", first.getOffset());
	}

	@Test
	public void cachedListWinsAndItsSongsComeFromTheSongsCache() throws Exception {
		DeviceInfo.writeFile(Constants.CHANNEL_LIST_FILE, ONE_CHANNEL, "UTF-8");
		DeviceInfo.writeFile(Constants.CHANNEL_SONGS_FILE, "{\"status\":1,\"data\":[{\"offset\":\"7\",\"songs\":"
				+ "[{\"name\":\"A-B\",\"hash\":\"ABC\",\"ext\":\"wav\",\"time\":3,\"bitrate\":8,\"size\":9}]}]}", "UTF-8");
		ArrayList<Channel> channels = loader().getChannels();
		assertEquals(1, channels.size());
		assertEquals("Cached", channels.get(0).getFmName());
		// The song hash is expected in lower case.
		assertEquals("abc", channels.get(0).getSongs().get(0).getHashValue());
		assertEquals("7", channels.get(0).getOffset());
		// the bundled files are used when the loader is told to start from them
		assertEquals(6, new RadioChannelLoader(RuntimeEnvironment.getApplication(), "src").getLocalChannels().size());
	}

	@Test
	public void failedStatusOrMissingFieldsGiveWhatWasReadBefore() throws Exception {
		// A status of "0" yields an empty list.
		DeviceInfo.writeFile(Constants.CHANNEL_LIST_FILE, "{\"status\":\"0\",\"data\":[]}", "UTF-8");
		assertTrue(loader().getLocalChannels().isEmpty());
		DeviceInfo.writeFile(Constants.CHANNEL_LIST_FILE,
				ONE_CHANNEL.replace("]}", ",{\"fmname\":\"no id\"},{\"addtime\":\"t\"}]}"), "UTF-8");
		assertEquals(1, loader().getLocalChannels().size());
	}

	@Test
	public void recommendationsComeOnlyFromTheirCache() throws Exception {
		assertTrue(loader().getRecommendChannels().isEmpty());
		// A position field is added to the recommended entry.
		DeviceInfo.writeFile(Constants.RECOMMEND_CHANNEL_FILE, ONE_CHANNEL.replace("\"fmid\":9", "\"fmid\":9,\"position\":2"), "UTF-8");
		ArrayList<Channel> rec = loader().getRecommendChannels();
		assertEquals(1, rec.size());
		assertEquals(9, rec.get(0).getFmId());
		// Recommended channels carry no songs.
		assertTrue(rec.get(0).getSongs().isEmpty());
	}
}
