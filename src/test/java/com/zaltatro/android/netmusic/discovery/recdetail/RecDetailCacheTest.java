/*
 * Exercises the cache that keeps the recommendation detail response on disk, against a stub music
 * service started before each test. The cache file holds an 8-byte millisecond stamp followed by
 * the UTF-8 response body. The helpers write that layout with a backdated stamp and read the stamp
 * back, so each test can set the cache's age before calling getRecDetail or cacheRecDetail. The
 * base URL is pointed at the stub before the cache object is built.
 */
package com.zaltatro.android.netmusic.discovery.recdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.netmusic.discovery.RecEntity;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.utils.ByteUtil;
import com.zaltatro.common.utils.FileUtil;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class RecDetailCacheTest {

	/**
	 * One hour in milliseconds, the unit for the cache ages below.
	 */
	static final long HOUR = 3600 * 1000L;

	/**
	 * A valid cached body whose data timestamp is 5, with one song named Old marked isfirst.
	 */
	static final String OLD = "{\"status\":1,\"errcode\":0,\"error\":\"\",\"data\":{\"timestamp\":5,\"info\":{"
			+ "\"song\":[{\"songname\":\"Old\",\"hash\":\"h\",\"isfirst\":1}]}}}";

	private MusicService service;

	private RecDetailCache cache;

	@Before
	public void setUp() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
		cache = new RecDetailCache(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		service.stop();
	}

	private static void writeCache(long age, String body) throws Exception {
		FileUtil.prepareFile(Constants.DISCOVERY_REC_CACHE_PATH, 0);
		// The stamp is now minus age, so writeCache(25 * HOUR, ...) makes a cache that is 25 hours
		// old by the clock the cache reads.
		FileUtil.writeBytes(Constants.DISCOVERY_REC_CACHE_PATH, ByteUtil.longToBytes(now() - age));
		FileUtil.appendBytes(Constants.DISCOVERY_REC_CACHE_PATH, body.getBytes("UTF-8"));
	}

	/** The clock the cache reads (Robolectric's, for the framework's Time). */
	private static long now() {
		Time t = new Time();
		t.setToNow();
		return t.toMillis(true);
	}

	private static long cachedTime() {
		// Reads the first 8 bytes, the stamp written when the cache was last stored.
		return ByteUtil.bytesToLong(FileUtil.readBytes(Constants.DISCOVERY_REC_CACHE_PATH, 0, 8));
	}

	@Test
	public void aSecondReadWithin24HoursComesFromTheCacheEvenWithTheServiceDown() throws Exception {
		RecEntity first = cache.getRecDetail(false, null, "发现");
		assertEquals(6, first.songs.size());
		assertEquals("发现/推荐/新歌首发", first.songs.get(0).source);
		assertTrue(new File(Constants.DISCOVERY_REC_CACHE_PATH).length() > 8);
		// Once the stub is stopped, the second result can only come from the file written by the
		// first read.
		service.stop();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		RecEntity second = cache.getRecDetail(false, null, "发现");
		assertEquals(6, second.songs.size());
		assertEquals(first.timestamp, second.timestamp);
		assertEquals("热门歌单", second.firstCustomTitle);
	}

	@Test
	public void aStaleOrUnreadableCacheGoesToTheNetwork() throws Exception {
		writeCache(25 * HOUR, OLD);
		// A 25-hour-old cache is fetched again and rewritten, so its stamp falls within the last
		// hour.
		assertEquals(6, cache.getRecDetail(false, null, null).songs.size());
		assertTrue(now() - cachedTime() < HOUR);

		// A fresh stamp does not save a body with no info block: it is still replaced from the
		// network.
		writeCache(HOUR, "{\"status\":1,\"data\":{\"timestamp\":9}}");
		assertEquals(6, cache.getRecDetail(false, null, null).songs.size());

		writeCache(25 * HOUR, OLD);
		service.stop();
		// A stale cache with the service down gives null rather than the old body.
		assertNull(cache.getRecDetail(false, null, null));
	}

	@Test
	public void theBackgroundRefreshWaitsTwoHoursAndKeepsANewerCache() throws Exception {
		writeCache(HOUR, OLD);
		// A one-hour-old cache is left alone, so the next read still shows Old.
		assertTrue(cache.cacheRecDetail(false));
		assertEquals("Old", cache.getRecDetail(false, null, null).songs.get(0).songName);

		writeCache(3 * HOUR, OLD);
		assertTrue(cache.cacheRecDetail(false));
		assertTrue(now() - cachedTime() < HOUR);
		assertEquals(6, cache.getRecDetail(false, null, null).songs.size());

		// With a cached data timestamp of 2000000000, the refresh still reports true but leaves
		// the file's stamp more than two hours old.
		writeCache(3 * HOUR, OLD.replace("\"timestamp\":5", "\"timestamp\":2000000000"));
		assertTrue(cache.cacheRecDetail(false));
		assertTrue(now() - cachedTime() > 2 * HOUR);

		service.stop();
		// With the service stopped, cacheRecDetail(true) reports false.
		assertFalse(cache.cacheRecDetail(true));
	}

	@Test
	public void aBodyThatDoesNotParseIsNotCached() throws Exception {
		RecDetailCache.RecDetailResponse response = new RecDetailCache.RecDetailResponse();
		// setContext with a body whose info block is empty leaves the cache file empty; this check
		// assumes the file has no content before the call.
		response.setContext("{\"status\":1,\"data\":{\"timestamp\":7,\"info\":{}}}".getBytes("UTF-8"));
		assertEquals(0, new File(Constants.DISCOVERY_REC_CACHE_PATH).length());
		response.setContext(OLD.getBytes("UTF-8"));
		// A body that parses is written after the 8-byte stamp, and its data timestamp of 5 reads
		// back.
		assertEquals(5, new RecDetailCache.RecDetailParser().parseTimestamp(
				new String(FileUtil.readBytesFrom(Constants.DISCOVERY_REC_CACHE_PATH, 8), "UTF-8")));
	}

	@Test
	public void parserBranches() throws Exception {
		RecDetailCache.RecDetailParser parser = new RecDetailCache.RecDetailParser();
		RecEntity rec = new RecEntity();
		// A failed status returns false without setting songs, and parseTimestamp gives -1 for the
		// same kind of body.
		assertFalse(parser.parseRecDetail("{\"status\":0,\"errcode\":1,\"error\":\"x\"}", rec, "s"));
		assertNull(rec.songs);
		assertEquals(-1, parser.parseTimestamp("{\"status\":0}"));

		// An empty custom_special array leaves firstCustomPlaylists null, and an empty source
		// argument leaves each song's source null.
		assertTrue(parser.parseRecDetail(OLD.replace("\"song\"", "\"custom_special\":[],\"song\""), rec, ""));
		assertNull(rec.firstCustomPlaylists);
		assertTrue(rec.songs.get(0).isFirst);
		assertNull(rec.songs.get(0).source);

		String custom = "\"custom_special\":[{\"icon\":\"i\",\"title\":\"Hot\",\"special\":[{\"specialname\":\"A\","
				+ "\"songs\":[{\"songname\":\"x\"}],\"play_count\":3}]}],\"song\"";
		assertTrue(parser.parseRecDetail(OLD.replace("\"song\"", custom), rec, ""));
		assertEquals("Hot", rec.firstCustomPlaylists.get(0).customTitle);
		// The only custom group is expected with index 1 and its play_count of 3 copied, while the
		// second list is empty and has no title.
		assertEquals(1, rec.firstCustomPlaylists.get(0).customIndex);
		assertEquals(3, rec.firstCustomPlaylists.get(0).playCount);
		assertEquals(0, rec.secondCustomPlaylists.size());
		assertNull(rec.secondCustomTitle);
	}
}
