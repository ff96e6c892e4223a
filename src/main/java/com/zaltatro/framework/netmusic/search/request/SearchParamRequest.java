/*
 * GET request for the Search module under the SEARCH_PARAM cache policy, whose parameters are
 * exactly the table the caller supplies.
 */
package com.zaltatro.framework.netmusic.search.request;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.common.config.CachePolicy;

import java.util.Hashtable;

import org.apache.http.HttpEntity;

public class SearchParamRequest extends com.zaltatro.common.network.protocol.BaseRequest
		implements com.zaltatro.common.network.option.RequestOption {
	public SearchParamRequest(Hashtable<String, Object> mParams) {
		super();
		// The caller's table is kept by reference, not copied, so the caller decides every
		// parameter and its encoding.
		this.params = mParams;
	}

	@Override
	public String getRequestType() {
		return "GET";
	}

	@Override
	public String getRequestModuleName() {
		return "Search";
	}

	@Override
	public CachePolicy getCachePolicy() {
		return CachePolicies.SEARCH_PARAM;
	}

	@Override
	public HttpEntity getPostRequestEntity() {
		return null;
	}

}
