/*
 * Checks HttpRequestClient against the local music service. setUp adds a "fail" JSON module that
 * throws, which the service answers with status 500, and points CachePolicies at the service. Each
 * test sends a Request built from a cache policy and params to the shared client instance. Both
 * the Handler and the network Callback append to events, so the order of calls can be checked as a
 * single string, along with the body the Handler was given and any exception thrown.
 */
package com.zaltatro.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.option.ResponseCheckOption;
import com.zaltatro.common.network.protocol.BaseRequest;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.network.type.ResponseType;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.music.MusicService;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestClientTest {

	private MusicService service;

	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		service = MusicService.start();
		// A module that throws gives the 500 answer used by the error tests.
		service.json("fail", new MusicService.Module() {
			public String answer(Map<String, String> query) throws Exception {
				throw new IllegalStateException("broken");
			}
		});
		CachePolicies.setBaseUrl(service.getBaseUrl());
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void sendsParamsToThePolicyPathAndHandsOnTheBody() throws Exception {
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("keyword", "night");
		params.put("page", 2);
		Handler handler = new Handler();
		HttpRequestClient client = HttpRequestClient.getInstance();
		client.setNetworkCallback(new Callback());
		// The request completes within the call, so the body can be read as soon as it returns.
		client.request(new Request(CachePolicies.SEARCH_SONG, params), handler);
		JSONObject data = new JSONObject(new String(handler.body, "UTF-8")).getJSONObject("data");
		assertEquals(24, data.getInt("total"));
		assertEquals(4, data.getJSONArray("info").length());
		assertEquals("[request, response 200, readStart, readEnd, stop]", events.toString());
		assertEquals(200, client.getRequestTiming().getStatusCode());
		// the callback served one request only
		client.request(new Request(CachePolicies.SEARCH_SONG, params), new Handler());
		assertEquals(5, events.size());
	}

	@Test
	public void errorStatusCallsHeaderExceptionAndThrows() throws Exception {
		Handler handler = new Handler();
		try {
			// The 500 reaches onHeaderException with the code and request type, then
			// StatusException is thrown; setContext is never called, so body stays null.
			HttpRequestClient.getInstance().request(new Request(new CachePolicy("fail"), null), handler);
			fail();
		} catch (HttpRequestClient.StatusException e) {
			assertEquals(500, NetworkExceptionUtil.getExceptionCode(e));
		}
		assertEquals("[header 500 GET]", events.toString());
		assertNull(handler.body);
	}

	@Test
	public void checkOptionMayAcceptAnErrorStatus() throws Exception {
		// Because checkResponseCode returns true, the 500 is accepted. No header exception is
		// raised, and the error body containing the module's message reaches setContext.
		CheckingHandler handler = new CheckingHandler();
		HttpRequestClient.getInstance().request(new Request(new CachePolicy("fail"), null), handler);
		assertEquals("[check 500]", events.toString());
		assertTrue(new String(handler.body, "UTF-8").contains("broken"));
	}

	@Test
	public void refusedConnectionThrows() throws Exception {
		// Binding port 0 takes a free port; closing the socket leaves nothing listening there, so
		// connecting to it is refused.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		CachePolicies.setBaseUrl("http://127.0.0.1:" + port);
		HttpRequestClient client = HttpRequestClient.getInstance();
		client.setNetworkCallback(new Callback());
		try {
			client.request(new Request(CachePolicies.SEARCH_SONG, null), new Handler());
			fail();
		} catch (ConnectException e) {
			assertEquals(1, NetworkExceptionUtil.getExceptionCode(e));
		}
		assertEquals("[request, stop]", events.toString());
		// No response arrives, so the recorded status code stays 0.
		assertEquals(0, client.getRequestTiming().getStatusCode());
	}

	/**
	 * Sends a GET to the path of its policy with no POST entity; params may be null, as several
	 * tests pass.
	 */
	private static class Request extends BaseRequest {

		private final CachePolicy policy;

		Request(CachePolicy policy, Hashtable<String, Object> params) {
			this.policy = policy;
			this.params = params;
		}

		public String getRequestType() {
			return "GET";
		}

		public String getRequestModuleName() {
			return "Test";
		}

		public CachePolicy getCachePolicy() {
			return policy;
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}
	}

	/**
	 * Records header and content exceptions in events, keeps whatever body setContext receives,
	 * and asks for a TEXT response.
	 */
	private class Handler implements ResponseHandler<Object> {

		byte[] body;

		public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {
			events.add("header " + errCode + " " + requestType);
		}

		public void onContentException(int errCode, String errorInfo, int statusCode, byte[] body) {
			events.add("content " + errCode);
		}

		public void setContext(byte[] body) {
			this.body = body;
		}

		public ResponseType getResponseType() {
			return ResponseType.TEXT;
		}

		public void getResponseData(Object out) {
		}
	}

	/**
	 * Accepts every content type, status code and header set, logging each status code it is asked
	 * about.
	 */
	private class CheckingHandler extends Handler implements ResponseCheckOption {

		public boolean checkContentType(String contentType) {
			return true;
		}

		public boolean checkResponseCode(int code) {
			events.add("check " + code);
			return true;
		}

		public boolean checkHeaders(Header[] headers) {
			return true;
		}
	}

	/**
	 * Logs each stage of a request, in call order, into events.
	 */
	private class Callback implements NetworkCallback {

		public void onRequest() {
			events.add("request");
		}

		public void onResponse(int stateCode) {
			events.add("response " + stateCode);
		}

		public void onReadStart() {
			events.add("readStart");
		}

		public void onReadEnd() {
			events.add("readEnd");
		}

		public void onStop() {
			events.add("stop");
		}
	}
}
