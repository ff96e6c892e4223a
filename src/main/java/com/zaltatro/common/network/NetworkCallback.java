package com.zaltatro.common.network;

/**
 * Follows one request of HttpRequestClient through its steps, on the calling thread.
 */
public interface NetworkCallback {

	void onRequest();

	void onResponse(int stateCode);

	void onReadStart();

	void onReadEnd();

	void onStop();
}
