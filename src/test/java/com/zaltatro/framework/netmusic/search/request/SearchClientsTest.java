/*
 * Feeds fixed JSON bodies straight into the song, lyric and MV response handlers and checks what
 * each parse puts into a fresh response object. A last test points all three clients at a closed
 * local port. Each handler is an inner class built through a client instance. It gets the body as
 * UTF-8 bytes through setContext and then parses into a response the test created.
 */
package com.zaltatro.framework.netmusic.search.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.framework.netmusic.search.entity.LyricSearchResponse;
import com.zaltatro.framework.netmusic.search.entity.MvSearchResponse;
import com.zaltatro.framework.netmusic.search.entity.SongSearchResponse;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers' branches on answers of the music service, and the clients on a failed request. */
@RunWith(RobolectricTestRunner.class)
public class SearchClientsTest {

	/**
	 * One song object with its closing brace left off, so each test can append its own fields and
	 * close it; its hashes are upper case so lowercasing can be seen.
	 */
	private static final String SONG = "{\"filename\":\"A - B\",\"filesize\":10,\"hash\":\"H1\",\"bitrate\":128,"
			+ "\"extname\":\"wav\",\"duration\":3,\"isnew\":0,\"m4afilesize\":0,\"320hash\":\"\",\"320filesize\":0,"
			+ "\"mvhash\":\"M1\"";

	@Test
	public void songParserAddsTheTitleRowAndCorrectionToAFirstPageOnly() throws Exception {
		String body = "{\"status\":1,\"correction\":\"night\",\"header\":[{\"filename\":\"S\",\"hash\":\"h0\"}],"
				+ "\"data\":{\"total\":21,\"info\":[" + SONG + ",\"sqhash\":\"\"}]}}";
		// On page 1 the list starts with a title row, so the first real song sits at index 1.
		SongSearchResponse first = parseSong(body, 1);
		assertTrue(first.isSuccess());
		assertEquals("网络歌曲", first.getSongs().get(0).getDisplayName());
		KGSong song = first.getSongs().get(1);
		assertEquals("H1", song.getHashValue());
		// The body's duration of 3 is expected back as 3000.
		assertEquals(3000, song.getDuration());
		// The body's m4afilesize is 0, yet the expected size is 3 * 4096 = 12288, which is 4096
		// per unit of the duration of 3.
		assertEquals(3 * 4096, song.getM4aSize());
		assertEquals("night", first.getCorrection());
		assertEquals("h0", first.getHeaderItems().get(0).getHashValue());

		// The same body on page 2 gives only the one song, with neither a correction nor header
		// items.
		SongSearchResponse second = parseSong(body, 2);
		assertEquals(1, second.getSongs().size());
		assertNull(second.getCorrection());
		assertTrue(second.getHeaderItems().isEmpty());

		assertFalse(parseSong("{\"status\":0}", 1).isSuccess());
		// A status other than 1 and a body that is not JSON both end in a failed response rather
		// than an exception.
		assertFalse(parseSong("not json", 1).isSuccess());
		// a song lacking a required field fails the page, as it does in the lyric list
		String lacking = "{\"status\":1,\"data\":{\"total\":1,\"timestamp\":5,\"info\":[{\"filename\":\"A\"}]}}";
		assertFalse(parseSong(lacking, 1).isSuccess());
		LyricSearchClient.LyricResponseHandler lyric = new LyricSearchClient().new LyricResponseHandler(1);
		lyric.setContext(lacking.getBytes("UTF-8"));
		LyricSearchResponse response = new LyricSearchResponse();
		lyric.parseLyricResponse(response);
		assertFalse(response.isSuccess());
	}

	@Test
	public void lyricParserLowercasesHashesAndKeepsTheLyricAddress() throws Exception {
		LyricSearchClient client = new LyricSearchClient();
		LyricSearchClient.LyricResponseHandler handler = client.new LyricResponseHandler(1);
		handler.setContext(("{\"status\":1,\"errcode\":0,\"data\":{\"total\":1,\"timestamp\":5,\"info\":[" + SONG
				+ ",\"singername\":\"A\",\"lyric\":\"http://x/l\"}]}}").getBytes("UTF-8"));
		LyricSearchResponse response = new LyricSearchResponse();
		handler.parseLyricResponse(response);
		assertTrue(response.isSuccess());
		assertEquals(1, response.getTotalCount());
		LyricSearchResponse.LyricInfo info = response.getResult().getLyricInfos().get(0);
		// Both hashes come back lower case (H1 to h1, M1 to m1), while the MV parser below keeps
		// M1 as sent.
		assertEquals("h1", info.getHash());
		assertEquals("m1", info.getMvHash());
		assertEquals("http://x/l", info.getLyricUrl());
		assertEquals(3 * 4096, info.getM4aFileSize());

		// The handler is reused with a new body; on a failed status the error code and message are
		// copied into the response.
		handler.setContext("{\"status\":2,\"errcode\":7,\"error\":\"busy\"}".getBytes("UTF-8"));
		response = new LyricSearchResponse();
		handler.parseLyricResponse(response);
		assertFalse(response.isSuccess());
		assertEquals(7, response.getErrorCode());
		assertEquals("busy", response.getErrorMessage());
	}

	@Test
	public void mvParserNeedsStatusOne() throws Exception {
		MvSearchClient.MvResponseHandler handler = new MvSearchClient().new MvResponseHandler(1, "s");
		handler.setContext(("{\"status\":1,\"data\":{\"total\":1,\"info\":[{\"filename\":\"A - B\","
				+ "\"singername\":\"A\",\"hash\":\"M1\",\"imgurl\":\"http://x/i\"}]}}").getBytes("UTF-8"));
		MvSearchResponse response = new MvSearchResponse();
		handler.parseMvResponse(response);
		assertEquals("M1", response.getMvList().get(0).getMvHash());
		assertEquals("A - B", response.getMvList().get(0).getMvName());
		// Status 0 fails the parse even though a data object is present.
		handler.setContext("{\"status\":0,\"data\":{\"total\":0}}".getBytes("UTF-8"));
		response = new MvSearchResponse();
		handler.parseMvResponse(response);
		assertFalse(response.isSuccess());
	}

	@Test
	public void aFailedRequestGivesNoSuccess() throws Exception {
		// Port 0 makes the system pick a free port; its number is taken before the socket closes,
		// which leaves an address where nothing listens.
		ServerSocket socket = new ServerSocket(0);
		CachePolicies.setBaseUrl("http://127.0.0.1:" + socket.getLocalPort());
		socket.close();
		// Each client must report the failed connection in its response rather than throw.
		assertFalse(new SongSearchClient(KugouApplication.getContext()).searchSong("a", 1, "s", true).isSuccess());
		assertFalse(new MvSearchClient().searchMv("a", 1, "s").isSuccess());
		assertFalse(new LyricSearchClient().searchLyric(KugouApplication.getContext(), "a", 1, 20).isSuccess());
	}

	/**
	 * Builds a song handler for the given page with keyword s, so one body can be parsed as page 1
	 * and as a later page.
	 */
	private static SongSearchResponse parseSong(String body, int page) throws Exception {
		SongSearchClient.SongResponseHandler handler = new SongSearchClient(KugouApplication.getContext()).new SongResponseHandler(page, "s");
		handler.setContext(body.getBytes("UTF-8"));
		SongSearchResponse response = new SongSearchResponse();
		handler.parseSongResponse(response);
		return response;
	}
}
