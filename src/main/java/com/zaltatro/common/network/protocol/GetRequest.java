package com.zaltatro.common.network.protocol;

import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.HttpRequestClient;
import com.zaltatro.common.network.type.ResponseType;

import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * A GET of a CachePolicies path (or, without a policy, of a path under the base address) that is its
 * own response handler: it keeps the answer's body as it came; the exception hooks add nothing, as
 * the client throws after them.
 */
public class GetRequest extends BaseRequest implements ResponseHandler<byte[]> {

	private final CachePolicy policy;
	private final String path;
	private byte[] body;

	public GetRequest(CachePolicy policy, Hashtable<String, Object> params) {
		this.policy = policy;
		this.path = policy.getPath();
		setParams(params);
	}

	public GetRequest(String path) {
		this.policy = null;
		this.path = path;
	}

	/** Sends the request and returns the answer's body; a failed request throws. */
	public byte[] fetch() throws Exception {
		HttpRequestClient.getInstance().request(this, this);
		return body;
	}

	/** The answer's body as UTF-8 text; a failed request throws. */
	public String fetchText() throws Exception {
		return new String(fetch(), "UTF-8");
	}

	public String getRequestType() {
		return "GET";
	}

	public String getRequestModuleName() {
		return path;
	}

	public CachePolicy getCachePolicy() {
		return policy;
	}

	public HttpEntity getPostRequestEntity() {
		return null;
	}

	public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {
	}

	public void onContentException(int errCode, String errorInfo, int statusCode, byte[] data) {
	}

	public void setContext(byte[] data) {
		body = data;
	}

	public ResponseType getResponseType() {
		return ResponseType.BYTES;
	}

	public void getResponseData(Object out) {
	}
}
