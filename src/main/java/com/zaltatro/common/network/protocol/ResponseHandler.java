package com.zaltatro.common.network.protocol;

import com.zaltatro.common.network.type.ResponseType;

import org.apache.http.Header;

/**
 * Receives one response from HttpRequestClient.request: setContext gets the whole body; a status
 * outside 2xx or a failed check goes to onHeaderException, a failed read to onContentException (the
 * request then throws). getResponseData(out) is the handler's own parse into out: the client does not
 * call it, the caller does after the request returns.
 */
public interface ResponseHandler<T> {

	void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers);

	void onContentException(int errCode, String errorInfo, int statusCode, byte[] body);

	void setContext(byte[] body);

	ResponseType getResponseType();

	void getResponseData(Object out);
}
