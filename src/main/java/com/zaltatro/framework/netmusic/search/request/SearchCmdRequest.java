/*
 * GET request for the Search module under the SEARCH_CMD cache policy, built from a fixed cmd
 * value plus the device platform taken from the given context.
 */
package com.zaltatro.framework.netmusic.search.request;

import android.content.Context;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.utils.DeviceInfo;

import org.apache.http.HttpEntity;

public class SearchCmdRequest extends com.zaltatro.common.network.protocol.BaseRequest
        implements com.zaltatro.common.network.option.RequestOption {
    private Context mContext = null;

    public SearchCmdRequest(Context context) {
        mContext = context;
    }

    /**
     * Builds the query string "?cmd=301&plat=" followed by the platform for mContext. The platform
     * value is appended as is, without URL encoding.
     */
    public String getGetRequestParams() {
        StringBuffer sb = new StringBuffer();
        sb.append("?cmd=301");
        sb.append("&plat=" + DeviceInfo.getPlatform(mContext));
        return sb.toString();
    }

    public HttpEntity getPostRequestEntity() {
        return null;
    }

    public String getRequestType() {
        return "GET";
    }

    public String getRequestModuleName() {
        return "Search";
    }

    public CachePolicy getCachePolicy() {
        return CachePolicies.SEARCH_CMD;
    }

}
