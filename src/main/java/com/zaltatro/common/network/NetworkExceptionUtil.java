package com.zaltatro.common.network;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A code for a failed request, for statistics: the HTTP status of a StatusException, else 1 refused
 * connection, 2 timeout, 3 unknown host, 4 other failure.
 */
public class NetworkExceptionUtil {

	public static int getExceptionCode(Exception e) {
		if (e instanceof HttpRequestClient.StatusException) {
			return ((HttpRequestClient.StatusException) e).getStatusCode();
		} else if (e instanceof ConnectException) {
			return 1;
		} else if (e instanceof SocketTimeoutException) {
			return 2;
		} else if (e instanceof UnknownHostException) {
			return 3;
		}
		return 4;
	}
}
