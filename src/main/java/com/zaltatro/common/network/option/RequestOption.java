package com.zaltatro.common.network.option;

import com.zaltatro.common.config.CachePolicy;

import org.apache.http.HttpEntity;

/**
 * What a request tells the client: method ("GET" or "POST"), module name, the CachePolicies key that
 * names its address, and the body of a POST.
 */
public interface RequestOption {

	String getRequestType();

	String getRequestModuleName();

	/** The key of the request's path in CachePolicies; null sends it to the module name's path. */
	CachePolicy getCachePolicy();

	HttpEntity getPostRequestEntity();
}
