package com.zaltatro.framework.netmusic.search.request;

import com.zaltatro.android.netmusic.search.cache.SearchCache;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.network.type.ResponseType;

import org.apache.http.Header;

/**
 * Takes a response as raw bytes and hands them to SearchCache.
 */
public class SearchCacheCallback implements ResponseHandler<byte[]> {

    private byte[] cacheData;

    @Override
    public void getResponseData(Object arg0) {
        saveToCache((byte[]) arg0);
    }

    /**
     * The data argument is ignored. What gets saved is the array from the last setContext call,
     * and nothing is saved if setContext never ran.
     */
    public void saveToCache(byte[] data) {
        if (cacheData != null)
            SearchCache.save(cacheData);

    }

    @Override
    public void setContext(byte[] arg0) {
        this.cacheData = arg0;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.BYTES;
    }

    @Override
    public void onHeaderException(int arg0, String arg1, int arg2, Header[] arg3) {

    }

    @Override
    public void onContentException(int arg0, String arg1, int arg2, byte[] arg3) {

    }

}
