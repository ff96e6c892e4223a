/*
 * Runs a paged MV search and turns the JSON reply into an MvSearchResponse holding a total and a
 * list of MV entries. searchMv builds an MvRequest and uses one MvResponseHandler as both network
 * callback and response handler. It then records the elapsed time from the handler's timestamps
 * and parses the stored body. The handler also sends a search KPI task: code 1 when a body arrives
 * and code 2 on a content exception. The source string is passed through to every MV entry and to
 * header parsing on page 1.
 */
package com.zaltatro.framework.netmusic.search.request;

import android.text.TextUtils;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.MV;
import com.zaltatro.android.netmusic.search.BaseSearchDelegate;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.utils.UrlEncodeUtil;
import com.zaltatro.framework.netmusic.search.entity.MvSearchResponse;
import com.zaltatro.framework.statistics.kpi.SearchKpiTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class MvSearchClient {

    /**
     * Collects timing and the body of one MV search. parseMvResponse fills an MvSearchResponse
     * from them after the request.
     */
    public class MvResponseHandler implements com.zaltatro.common.network.protocol.ResponseHandler<MvSearchResponse>, com.zaltatro.common.network.NetworkCallback {

        private String responseBody;
        /**
         * Public so that searchMv can read these times and fill in a missing response time.
         */
        public long requestTime;
        public long responseTime;
        private int page;
        /**
         * Passed to every MV it creates and to header parsing.
         */
        private String source;

        public MvResponseHandler(int page, String source) {
            this.page = page;
            this.source = source;
        }

        @Override
        public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {

        }

        @Override
        public void onContentException(int errCode, String errorInfo, int statusCode, byte[] body) {
            // Reports a content failure as a SearchKpiTask with code 2 against the application
            // context.
            StatisSender.send(new SearchKpiTask(KugouApplication.getContext(), 2));
        }

        @Override
        public void onRequest() {
            this.requestTime = System.currentTimeMillis();
        }

        @Override
        public void onResponse(int stateCode) {
            // Only 200 and 206 record a response time. Otherwise searchMv substitutes the time it
            // finishes.
            if (stateCode == HttpStatus.SC_OK || stateCode == HttpStatus.SC_PARTIAL_CONTENT) {
                this.responseTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onReadStart() {

        }

        @Override
        public void onReadEnd() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void setContext(byte[] body) {
            try {
                // A decoding failure is ignored and the body stays null, which makes parsing fail,
                // yet the code 1 KPI task below is still sent.
                responseBody = new String(body, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
            }
            StatisSender.send(new SearchKpiTask(KugouApplication.getContext(), 1));
        }

        @Override
        public com.zaltatro.common.network.type.ResponseType getResponseType() {
            return com.zaltatro.common.network.type.ResponseType.TEXT;
        }

        @Override
        public void getResponseData(Object out) {
            // The cast requires the client to pass an MvSearchResponse.
            parseMvResponse((MvSearchResponse) out);
        }

        /**
         * success is false for an empty body, unreadable JSON, a status other than 1, or an
         * exception inside the list, which is printed and sets no MV list.
         */
        public void parseMvResponse(MvSearchResponse response) {
            if (response == null || TextUtils.isEmpty(responseBody)) {
                response.setSuccess(false);
                return;
            }
            JSONObject jsonrs = null;
            try {
                jsonrs = new JSONObject(responseBody);
                // A status of anything but 1 returns at once with success false. A missing status
                // throws to the catch, which does the same.
                if (1 == jsonrs.getInt("status")) {
                    response.setSuccess(true);
                } else {
                    response.setSuccess(false);
                    return;
                }
                if (jsonrs == null) {
                    return;
                }
            } catch (Exception e1) {
                response.setSuccess(false);
                return;
            }

            try {
                // The body is parsed again into a new object, and this second parse is the one
                // that fills the response.
                JSONObject jsonObject = new JSONObject(responseBody);
                if (1 == jsonObject.getInt("status")) {
                    long t1 = System.currentTimeMillis();

                    // Header items come only with the first page and are tagged with this search's
                    // source.
                    if (this.page == 1) {
                        response.getHeaderItems().addAll(BaseSearchDelegate.parseHeaderItems(jsonObject, source));
                    }
                    // The list starts empty, so when info is absent or null an empty list is
                    // stored, not null.
                    ArrayList<MV> results = new ArrayList<MV>(0);

                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    // total is required, and a missing value sends control to the catch, which
                    // prints the error and sets success false.
                    response.setTotal(dataJson.getInt("total"));
                    if (!dataJson.isNull("info")) {
                        JSONArray jsonArray = dataJson.getJSONArray("info");
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            // Each MV carries the source given to searchMv.
                            MV netMV = new MV(source);
                            JSONObject json = jsonArray.getJSONObject(i);
                            // filename, singername, hash and imgurl are required. One missing key
                            // aborts the loop before setMvList, so no partial list is stored and
                            // the page fails.
                            netMV.setMvName(json.getString("filename"));
                            netMV.setSingerName(json.getString("singername"));
                            netMV.setMvHash(json.getString("hash"));
                            netMV.setImageUrl(json.getString("imgurl"));
                            results.add(netMV);
                        }
                    }
                    response.setMvList(results);

                    long t2 = System.currentTimeMillis();
                    // Logs the parse time in milliseconds under the search tag.
                    Logger.debug("search", "数据解析：" + (t2 - t1));
                } else {
                    response.setSuccess(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.setSuccess(false);
            }
        }

    }

    /**
     * GET request for the SearchMV module under the SEARCH_MV cache policy. It sends the keyword
     * URL-encoded as UTF-8, the shared page size, the page and sver 2, and unlike the song and
     * lyric requests it has no plat parameter.
     */
    public class MvRequest extends com.zaltatro.common.network.protocol.BaseRequest implements com.zaltatro.common.network.option.RequestOption {
        public MvRequest(String keyword, int page) {
            params = new Hashtable(3);
            params.put("keyword", UrlEncodeUtil.encode(keyword, "UTF-8"));
            params.put("pagesize", BaseSearchDelegate.PAGE_SIZE);
            params.put("page", page);
            params.put("sver", 2);
        }

        public HttpEntity getPostRequestEntity() {
            return null;
        }

        public String getRequestType() {
            return "GET";
        }

        public String getRequestModuleName() {
            return "SearchMV";
        }

        public CachePolicy getCachePolicy() {
            return CachePolicies.SEARCH_MV;
        }
    }

    /**
     * Performs one MV search and always returns a response object. An exception from the client
     * gives success false without parsing, and otherwise the result depends on parseMvResponse.
     */
    public MvSearchResponse searchMv(String keyword, int page, String source) {
        MvRequest request = new MvRequest(keyword, page);
        MvResponseHandler handler = new MvResponseHandler(page, source);
        MvSearchResponse searchMVResponse = new MvSearchResponse();
        com.zaltatro.common.network.HttpRequestClient client = com.zaltatro.common.network.HttpRequestClient.getInstance();
        try {
            client.setNetworkCallback(handler);
            client.request(request, handler);
        } catch (Exception e) {
            searchMVResponse.setSuccess(false);
            return searchMVResponse;
        } finally {
            // The finally block also runs when the catch returns. A missing response time is
            // replaced by the current time, so the elapsed time covers the whole attempt.
            if (handler.responseTime == 0) {
                handler.responseTime = System.currentTimeMillis();
            }
            searchMVResponse.setElapsedTime(handler.responseTime - handler.requestTime);
        }
        handler.parseMvResponse(searchMVResponse);
        return searchMVResponse;
    }

}
