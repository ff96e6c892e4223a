/*
 * Checks the channel protocols against a local music service started per test. The tests cover
 * song paging by channel offset, the channel list cached in a file, recommend and audience
 * answers, and what each protocol returns once the service is down. setUp deletes the channel list
 * file so each test starts without it.
 */
package com.zaltatro.framework.netmusic.channel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.Channel;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.network.RequestTiming;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.framework.netmusic.channel.entity.ChannelSongsEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class ChannelProtocolTest {

	private MusicService music;
	private Context context;

	@Before
	public void setUp() throws Exception {
		music = MusicService.start();
		CachePolicies.setBaseUrl(music.getBaseUrl());
		context = RuntimeEnvironment.getApplication();
		new File(Constants.CHANNEL_LIST_FILE).delete();
	}

	@After
	public void tearDown() {
		music.stop();
	}

	/**
	 * Returns a mutable list holding one channel with the given fm id and offset, so tests can add
	 * more channels to it.
	 */
	private static ArrayList<Channel> channels(int fmId, String offset) {
		Channel c = new Channel();
		c.setFmId(fmId);
		c.setOffset(offset);
		return new ArrayList<Channel>(Arrays.asList(c));
	}

	@Test
	public void songsPageByOffsetPastTheChannelsEnd() {
		ChannelGetSongsProtocol protocol = new ChannelGetSongsProtocol(context);
		// Channel 2 starts from an empty offset and channel 4 from "30"; each gets 20 songs back.
		ArrayList<Channel> two = channels(2, "");
		two.addAll(channels(4, "30"));
		ArrayList<ChannelSongsEntity> page = protocol.requestSongs(two, 20, false);
		assertEquals(20, page.get(0).getSongs().size());
		assertEquals("20", page.get(0).getOffset());
		assertEquals(20, page.get(1).getSongs().size());
		assertEquals(4, page.get(1).getFmId());
		// Starting from an empty offset, the next offset is "20" after 20 songs. Starting from
		// "30", the returned offset is "18", not "50", as the test name's paging past the
		// channel's end implies.
		assertEquals("18", page.get(1).getOffset());
		assertEquals(200, protocol.getRequestTiming().getStatusCode());
	}

	@Test
	public void channelListIsCachedAndTellsWhetherItChanged() throws Exception {
		ChannelClassProtocol protocol = new ChannelClassProtocol(context);
		// The first fetch returns six channels, reports that songs need loading and writes the
		// list file. Repeating the fetch then reports false.
		assertEquals(6, protocol.fetchChannels(true, "src").size());
		assertTrue(protocol.needLoadSongs());
		assertTrue(DeviceInfo.fileExists(Constants.CHANNEL_LIST_FILE));
		protocol.fetchChannels(true, "src");
		assertFalse(protocol.needLoadSongs());
	}

	@Test
	public void serviceDownGivesNullWithTheTiming() {
		music.stop();
		// The one-element array is filled with the timing even though the request fails.
		RequestTiming[] timing = new RequestTiming[1];
		assertNull(new ChannelRecommendProtocol(context).fetchRecommendChannels(true, "src", timing));
		assertNotNull(timing[0]);
		assertNull(new ChannelClassProtocol(context).fetchChannels(true, "src"));
		assertNull(new ChannelGetSongsProtocol(context).requestSongs(channels(1, ""), 1, false));
		// The audience call reports failure by returning false rather than null.
		assertFalse(new ChannelAudienceProtocol(context, channels(1, "")).execute());
	}

	@Test
	public void recommendAndAudienceAnswersAreCached() throws Exception {
		ArrayList<Channel> rec = new ChannelRecommendProtocol(context).fetchRecommendChannels(true, "src", new RequestTiming[1]);
		assertEquals(4, rec.size());
		assertTrue(DeviceInfo.readFile(Constants.RECOMMEND_CHANNEL_FILE, "UTF-8").contains("钢琴时光"));
		// Songs for channel 6 are requested before the audience call; the cached audience answer
		// then lists channel 6 with one online user.
		new ChannelGetSongsProtocol(context).requestSongs(channels(6, ""), 1, true);
		assertTrue(new ChannelAudienceProtocol(context, rec).execute());
		assertTrue(DeviceInfo.readFile(Constants.CHANNEL_AUDIENCE_FILE, "UTF-8").contains("\"fmid\":6,\"fmtype\":\"0\",\"online_user\":1"));
	}
}
