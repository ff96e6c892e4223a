/*
 * Response handler that takes a response as raw bytes and hands them to SearchCache when asked for
 * the response data. setContext must run first, because saveToCache writes the bytes kept by
 * setContext and writes nothing while they are null.
 */
package com.zaltatro.framework.netmusic.search.request;

import com.zaltatro.android.netmusic.search.cache.SearchCache;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.network.type.ResponseType;

import org.apache.http.Header;

public class SearchCacheCallback implements ResponseHandler<byte[]> {

    /**
     * Body kept by setContext, and null until it runs.
     */
    private byte[] cacheData;

    @Override
    public void getResponseData(Object out) {
        // The argument must be a byte array, since it is cast to one.
        saveToCache((byte[]) out);
    }

    public void saveToCache(byte[] data) {
        // Writes the stored body only when setContext has supplied one.
        if (cacheData != null)
            SearchCache.save(cacheData);

    }

    @Override
    public void setContext(byte[] body) {
        this.cacheData = body;
    }

    @Override
    public ResponseType getResponseType() {
        // BYTES asks the client for the body as raw bytes rather than text.
        return ResponseType.BYTES;
    }

    @Override
    public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {

    }

    @Override
    public void onContentException(int errCode, String errorInfo, int statusCode, byte[] body) {

    }

}
