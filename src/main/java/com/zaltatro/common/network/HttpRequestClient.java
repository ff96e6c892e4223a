package com.zaltatro.common.network;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.common.network.option.ResponseCheckOption;
import com.zaltatro.common.network.protocol.BaseRequest;
import com.zaltatro.common.network.protocol.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * The app's one network client: sends a BaseRequest as real HTTP and hands the body to its
 * ResponseHandler. Blocking; call it off the UI thread.
 *
 * How a request names its address: getCachePolicy() returns a key of CachePolicies, the settings table
 * that maps each key to a path (add yours there, e.g. RADIO_LIST = new CachePolicy("radio/list")); the
 * URL is CachePolicies.getBaseUrl() (the one base-address setting) + "/" + that path +
 * getGetRequestParams() (the params table as "?k=v&..."). A request whose key is null goes to its module
 * name as the path (getRequestModuleName()). The music service stand-in (stubs/java/stubs/music) answers
 * each path; add a handler there for a new one.
 *
 * A file whose full address an answer names (a lyric, a cover, a song to download) is fetched with
 * get(url).
 *
 * A status outside 2xx (or a "no" of the handler's ResponseCheckOption) calls onHeaderException and
 * throws StatusException; a failed connection or read throws its IOException (a failed read calls
 * onContentException first). The network callback, the statistics recorder and the timing belong to
 * the calling thread: a callback set before request() serves that one request.
 */
public class HttpRequestClient {

	private static final int TIMEOUT = 15000;

	private static HttpRequestClient sInstance;

	private final ThreadLocal<NetworkCallback> mCallback = new ThreadLocal<NetworkCallback>();

	private final ThreadLocal<NetworkCallback> mRecorder = new ThreadLocal<NetworkCallback>();

	private final ThreadLocal<RequestTiming> mTiming = new ThreadLocal<RequestTiming>();

	public static synchronized HttpRequestClient getInstance() {
		if (sInstance == null) {
			sInstance = new HttpRequestClient();
		}
		return sInstance;
	}

	/** Follows the calling thread's next request. */
	public void setNetworkCallback(NetworkCallback callback) {
		mCallback.set(callback);
	}

	/** Records the calling thread's next request for statistics. */
	public void setStatisticsRecorder(NetworkCallback recorder) {
		mRecorder.set(recorder);
	}

	/** The timing of the calling thread's last request, or null before one. */
	public RequestTiming getRequestTiming() {
		return mTiming.get();
	}

	/** The URL the request goes to, query included. */
	public static String getUrl(BaseRequest request) {
		String path = request.getCachePolicy() != null ? request.getCachePolicy().getPath()
				: request.getRequestModuleName();
		return CachePolicies.getBaseUrl() + "/" + path + request.getGetRequestParams();
	}

	public void request(BaseRequest request, ResponseHandler<?> handler) throws Exception {
		NetworkCallback[] callbacks = { mCallback.get(), mRecorder.get() };
		mCallback.remove();
		mRecorder.remove();
		RequestTiming timing = new RequestTiming();
		mTiming.set(timing);
		timing.setStartTime(System.currentTimeMillis());
		for (NetworkCallback c : callbacks) {
			if (c != null) c.onRequest();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getUrl(request)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(request.getRequestType());
			HttpEntity entity = request.getPostRequestEntity();
			if ("POST".equals(request.getRequestType()) && entity != null) {
				conn.setDoOutput(true);
				if (entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				entity.writeTo(conn.getOutputStream());
			}
			conn.connect();
			timing.setConnectTime(System.currentTimeMillis());
			int code = conn.getResponseCode();
			timing.setResponse(code, System.currentTimeMillis());
			for (NetworkCallback c : callbacks) {
				if (c != null) c.onResponse(code);
			}
			Header[] headers = getHeaders(conn);
			boolean accepted = code >= 200 && code < 300;
			if (handler instanceof ResponseCheckOption) {
				ResponseCheckOption check = (ResponseCheckOption) handler;
				accepted = check.checkResponseCode(code) && check.checkContentType(conn.getContentType())
						&& check.checkHeaders(headers);
			}
			if (!accepted) {
				handler.onHeaderException(code, request.getRequestType(), code, headers);
				throw new StatusException(code);
			}
			for (NetworkCallback c : callbacks) {
				if (c != null) c.onReadStart();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if (in != null) {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1;) {
						body.write(buf, 0, n);
					}
					in.close();
				}
			} catch (IOException e) {
				handler.onContentException(NetworkExceptionUtil.getExceptionCode(e), e.toString(), code,
						body.toByteArray());
				throw e;
			}
			for (NetworkCallback c : callbacks) {
				if (c != null) c.onReadEnd();
			}
			handler.setContext(body.toByteArray());
		} finally {
			timing.setEndTime(System.currentTimeMillis());
			if (conn != null) {
				conn.disconnect();
			}
			for (NetworkCallback c : callbacks) {
				if (c != null) c.onStop();
			}
		}
	}

	/** The body of a GET of url; a status outside 2xx throws StatusException. */
	public byte[] get(String url) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		get(url, body, null);
		return body.toByteArray();
	}

	/** Writes the body of a GET of url to body; listener (when not null) hears of its start and each read. */
	public void get(String url, OutputStream body, ReadListener listener) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new StatusException(code);
			}
			InputStream in = conn.getInputStream();
			long length = conn.getContentLengthLong(), read = 0;
			byte[] buf = new byte[8192];
			// the first round reads nothing: it tells the listener the body starts
			for (int n = 0; n != -1; n = in.read(buf)) {
				body.write(buf, 0, n);
				if (listener != null) {
					listener.onRead(read += n, length);
				}
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}

	/** Hears of a GET's body: the bytes read so far of length (-1 when the answer gives none). */
	public interface ReadListener {
		void onRead(long read, long length);
	}

	private static Header[] getHeaders(HttpURLConnection conn) {
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			if (e.getKey() != null) {
				for (String value : e.getValue()) {
					headers.add(new BasicHeader(e.getKey(), value));
				}
			}
		}
		return headers.toArray(new Header[headers.size()]);
	}

	/** A response whose status the request did not accept. */
	public static class StatusException extends IOException {

		private final int statusCode;

		public StatusException(int statusCode) {
			super("HTTP status " + statusCode);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
