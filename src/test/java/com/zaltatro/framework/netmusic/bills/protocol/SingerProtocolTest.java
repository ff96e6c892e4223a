/*
 * Checks SingerProtocol's and AlbumProtocol's static calls against a local music service started
 * per test, with CachePolicies pointed at it. Singer ids are never written into the tests: each
 * test first finds a singer by name and feeds the returned id to the info, song, album and MV
 * calls. Stopping the service shows how a failed call behaves.
 */
package com.zaltatro.framework.netmusic.bills.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.netmusic.bills.classfication.protocol.AlbumProtocol;
import com.zaltatro.framework.netmusic.bills.entity.BillsResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class SingerProtocolTest {

	private MusicService service;

	@Before
	public void setUp() throws Exception {
		service = MusicService.start();
		CachePolicies.setBaseUrl(service.getBaseUrl());
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void findsASingerByNameAndById() throws Exception {
		SingerProtocol.SingerInfoResult byName = SingerProtocol.searchSinger("Mira Sol");
		assertTrue(byName.success);
		// A lookup by the id found through the name search must return the same name and the
		// counts given.
		SingerProtocol.SingerInfoResult byId = SingerProtocol.getSingerInfo(byName.info.singerId);
		assertEquals("Mira Sol", byId.info.singerName);
		assertEquals(6, byId.info.songCount);
		assertEquals(1, byId.info.albumCount);
		assertEquals(5, byId.info.mvCount);
		// getLastRequest keeps the most recent request, whose URL must carry the singerid
		// parameter.
		assertTrue(SingerProtocol.getLastRequest().getUrl().contains("singerid=" + byName.info.singerId));
		// An unknown name gives success false rather than an exception.
		assertFalse(SingerProtocol.searchSinger("Nobody Here").success);
	}

	@Test
	public void pagesSongsAlbumsAndMvs() throws Exception {
		int id = SingerProtocol.searchSinger("Aria Vale").info.singerId;
		SingerProtocol.SongResult songs = SingerProtocol.getSongs(RuntimeEnvironment.getApplication(), id, "Aria Vale", 1,
				"src", "2");
		// Seven songs in total all fit on page 1, so page 2, asked for with a null context, comes
		// back empty.
		assertEquals(7, songs.total);
		assertEquals("Aria Vale - Night Train", songs.songs.get(0).getDisplayName());
		assertEquals(150000L, songs.songs.get(0).getDuration());
		assertEquals(0, SingerProtocol.getSongs(null, id, "Aria Vale", 2, "src", "2").songs.size());
		SingerProtocol.AlbumResult albums = SingerProtocol.getAlbums(id, 1);
		assertEquals("Blue Hours", albums.albums.get(0).albumName);
		SingerProtocol.MvResult mvs = SingerProtocol.getMvs(id, "Aria Vale", 1);
		assertEquals(6, mvs.total);
		assertEquals("Night Train", mvs.mvs.get(0).mvName);
	}

	@Test
	public void albumSongsAndItsMissingAlbum() throws Exception {
		int albumId = SingerProtocol.getAlbums(SingerProtocol.searchSinger("Lena Fox").info.singerId, 1).albums
				.get(0).albumId;
		// The album id comes from the singer's first album, and the request reports status 200 in
		// its timing.
		BillsResult album = new AlbumProtocol(null).request(AlbumProtocol.Type.album, albumId, -1, 1, "src", "4");
		assertEquals(6, album.getSongs().size());
		assertEquals(200, album.getRequestTiming().getStatusCode());
		// An album id the service does not know yields null rather than an exception.
		assertNull(new AlbumProtocol(null).request(AlbumProtocol.Type.album, 999, -1, 1, "src", "4"));
	}

	@Test
	public void aFailedRequestThrowsAndIsRecorded() throws Exception {
		service.stop();
		try {
			SingerProtocol.getMvs(1, "x", 1);
			fail();
		} catch (Exception e) {
			// Even though the call fails, the last request is still recorded with the singer MV
			// URL.
			assertTrue(SingerProtocol.getLastRequest().getUrl().contains("singer/mv?"));
		}
	}
}
