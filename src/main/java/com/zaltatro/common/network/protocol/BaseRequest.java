package com.zaltatro.common.network.protocol;

import com.zaltatro.common.network.option.RequestOption;

import java.util.Hashtable;
import java.util.Map;

/**
 * One request for HttpRequestClient. A subclass names its method, module and CachePolicies key
 * (RequestOption) and fills params; the client sends GET to base address + the key's path +
 * getGetRequestParams(). Values go into the query as they are: a caller encodes text first
 * (UrlEncodeUtil.encode).
 */
public abstract class BaseRequest implements RequestOption {

	protected Hashtable<String, Object> params;

	public void setParams(Hashtable<String, Object> params) {
		this.params = params;
	}

	/** The query string with its leading "?", or "" without params. */
	public String getGetRequestParams() {
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			sb.append(sb.length() == 0 ? '?' : '&').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
