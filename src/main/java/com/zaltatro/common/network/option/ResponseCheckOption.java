package com.zaltatro.common.network.option;

import org.apache.http.Header;

/**
 * Optional checks of a response handler, asked before the body is read: a false answer makes the
 * request fail with a header exception.
 */
public interface ResponseCheckOption {

	boolean checkContentType(String contentType);

	boolean checkResponseCode(int code);

	boolean checkHeaders(Header[] headers);
}
