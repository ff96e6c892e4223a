/*
 * Runs a paged lyric search over HTTP and turns the JSON reply into a LyricSearchResponse.
 * searchLyric stores the caller's context in a field, and LyricRequest's constructor reads that
 * field for the platform parameter, so the field must be set before the request is built. One
 * LyricResponseHandler serves as both network callback and response handler. As a callback it
 * stamps the request time and the time of a 200 or 206 response, and as a handler it keeps the
 * body as UTF-8 text. After the request, searchLyric records the elapsed time and parses the kept
 * body into the response. The page number drives one branch: header items are parsed only for page
 * 1.
 */
package com.zaltatro.framework.netmusic.search.request;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.netmusic.search.BaseSearchDelegate;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.UrlEncodeUtil;
import com.zaltatro.framework.netmusic.search.entity.LyricSearchResponse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LyricSearchClient {

    /**
     * Set by searchLyric on every call and read by LyricRequest's constructor, so it holds the
     * context of the most recent search.
     */
    private Context mContext;

    /**
     * GET request for the SearchLyric module under the SEARCH_LYRIC cache policy. The keyword is
     * URL-encoded as UTF-8 here, before it goes into the parameter table.
     */
    public class LyricRequest extends com.zaltatro.common.network.protocol.BaseRequest implements com.zaltatro.common.network.option.RequestOption {
        public LyricRequest(String key, int page, int pagesize) {
            params = new Hashtable(4);
            params.put("keyword", UrlEncodeUtil.encode(key, "UTF-8"));
            params.put("page", page);
            params.put("pagesize", pagesize);
            // Reads the outer client's mContext, which searchLyric assigns just before
            // constructing this request.
            params.put("plat", DeviceInfo.getPlatform(mContext));
        }

        public HttpEntity getPostRequestEntity() {
            return null;
        }

        public String getRequestType() {
            return "GET";
        }

        public String getRequestModuleName() {
            return "SearchLyric";
        }

        public CachePolicy getCachePolicy() {
            return CachePolicies.SEARCH_LYRIC;
        }
    }

    /**
     * Both the network client's callback and the response handler for one lyric search. The
     * callbacks fill the timing fields and the body, and parseLyricResponse reads them afterwards.
     */
    public class LyricResponseHandler implements com.zaltatro.common.network.protocol.ResponseHandler<LyricSearchResponse>, com.zaltatro.common.network.NetworkCallback {
        /**
         * Decoded body text, null until setContext runs or if decoding fails.
         */
        private String responseBody;
        /**
         * Milliseconds since the epoch. Both times stay 0 until their callbacks fire, and
         * searchLyric subtracts them to get the elapsed time.
         */
        private long requestTime;
        private long responseTime;
        /**
         * Page requested. Page 1 also collects the header items from the reply.
         */
        private int page;

        public LyricResponseHandler(int page) {
            this.page = page;
        }

        public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {

        }

        public void onContentException(int errCode, String errorInfo, int statusCode, byte[] body) {

        }

        public void onRequest() {
            requestTime = System.currentTimeMillis();
        }

        public void onResponse(int stateCode) {
            // Only 200 and 206 record a response time. Any other code leaves it at 0, and
            // searchLyric then fills it with the time it finishes.
            if (stateCode == HttpStatus.SC_OK || stateCode == HttpStatus.SC_PARTIAL_CONTENT) {
                responseTime = System.currentTimeMillis();
            }
        }

        public void onReadStart() {

        }

        @Override
        public void onReadEnd() {

        }

        @Override
        public void onStop() {

        }

        /**
         * Keeps the body as UTF-8 text. If decoding throws, responseBody keeps its previous value,
         * which is null on a fresh handler, and parsing then marks the search as failed.
         */
        public void setContext(byte[] body) {
            try {
                responseBody = new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        public com.zaltatro.common.network.type.ResponseType getResponseType() {
            return com.zaltatro.common.network.type.ResponseType.TEXT;
        }

        @Override
        public void getResponseData(Object out) {
            // The client must pass a LyricSearchResponse here, because the cast throws on any
            // other type.
            parseLyricResponse((LyricSearchResponse) out);

        }

        /**
         * success is false when the body is empty, the JSON can't be read, status is missing,
         * status isn't 1, or reading the data block fails: that error is printed and lyric data
         * stays unset.
         */
        public void parseLyricResponse(LyricSearchResponse response) {
            if (response == null || TextUtils.isEmpty(responseBody)) {
                response.setSuccess(false);
                return;
            }
            JSONObject jsonrs = null;
            try {
                jsonrs = new JSONObject(responseBody);
                // getInt throws when status is missing or not numeric, and the catch below turns
                // that into success false. errcode and error are optional and default to 0 and an
                // empty string.
                response.setStatus(jsonrs.getInt("status"));
                response.setErrorCode(jsonrs.optInt("errcode"));
                response.setErrorMessage(jsonrs.optString("error"));
                if (response.getStatus() != 1) {
                    response.setSuccess(false);
                    return;
                } else
                    response.setSuccess(true);
                if (jsonrs == null) {
                    return;
                }
            } catch (Exception e1) {
                response.setSuccess(false);
                return;
            }
            try {
                // Header items are parsed only on the first page and with an empty source string.
                if (page == 1) {
                    response.getHeaderItems().addAll(BaseSearchDelegate.parseHeaderItems(jsonrs, ""));
                }
                // data, total and timestamp are required. A missing one throws to the catch below,
                // so no LyricData is set on the response.
                JSONObject dataJson = jsonrs.getJSONObject("data");
                LyricSearchResponse.LyricData aLyricData = response.new LyricData();
                aLyricData.setTotal(dataJson.getInt("total"));
                aLyricData.setTimestamp(dataJson.getLong("timestamp"));
                ArrayList<LyricSearchResponse.LyricInfo> data = null;
                // isNull is true both for an absent info key and for a JSON null. In that case
                // data stays null and the result carries null lyric infos instead of an empty
                // list.
                if (!dataJson.isNull("info")) {
                    data = new ArrayList<LyricSearchResponse.LyricInfo>();
                    JSONArray jsonArray = dataJson.getJSONArray("info");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LyricSearchResponse.LyricInfo aLyric = response.new LyricInfo();
                        JSONObject listItem = jsonArray.getJSONObject(i);
                        // All of these fields are optional and fall back to an empty string or 0.
                        // The hash strings are lowercased, so hashes from the server compare in
                        // one case.
                        aLyric.setFileName(DeviceIdUtil.truncateName(listItem.optString("filename")));
                        aLyric.setSingerName(listItem.optString("singername"));
                        aLyric.setFileSize(listItem.optInt("filesize"));
                        aLyric.setHash(listItem.optString("hash").toLowerCase());
                        aLyric.setBitrate(listItem.optInt("bitrate"));
                        aLyric.setExtName(listItem.optString("extname"));

                        // duration is required and arrives in seconds; it is stored in
                        // milliseconds, e.g. 245 becomes 245000. A missing value fails the whole
                        // page.
                        long duration = listItem.getLong("duration");
                        aLyric.setDuration(duration * 1000L);

                        aLyric.setMvHash(listItem.optString("mvhash").toLowerCase());
                        int m4afilesize = listItem.optInt("m4afilesize");
                        aLyric.setM4aFileSize(m4afilesize);

                        // without an m4a size from the server, estimate it from the duration
                        if (m4afilesize > 0) {
                            aLyric.setM4aFileSize(m4afilesize);
                        } else if (duration > 0) {
                            // For example, a 245 second track with no size from the server gets
                            // 245 × 1024 × 4 = 1003520.
                            aLyric.setM4aFileSize((int) duration * 1024 * 4);
                        }
                        aLyric.setHash320(listItem.optString("320hash").toLowerCase());
                        aLyric.setFileSize320(listItem.optInt("320filesize"));
                        aLyric.setSqHash(listItem.optString("sqhash").toLowerCase());
                        aLyric.setSqFileSize(listItem.optInt("sqfilesize"));
                        aLyric.setOwnerCount(listItem.optInt("ownercount"));
                        aLyric.setLyricUrl(listItem.optString("lyric"));

                        data.add(aLyric);
                    }
                }
                aLyricData.setLyricInfos(data);
                // The result is attached only after every item has parsed, so a failure on any
                // item leaves no partial list on the response.
                response.setResult(aLyricData);

            } catch (Exception e) {
                e.printStackTrace();
                response.setSuccess(false);
            }
        }

    }

    /**
     * Performs the whole search and returns a response that is never null. It fails without
     * parsing if the client throws. Otherwise the outcome depends on parseLyricResponse reading
     * the handler's body.
     */
    public LyricSearchResponse searchLyric(Context context, String key, int page, int pagesize) {
        mContext = context;
        LyricRequest lrequest = new LyricRequest(key, page, pagesize);
        LyricResponseHandler lhandler = new LyricResponseHandler(page);
        LyricSearchResponse lyricResponse = new LyricSearchResponse();
        com.zaltatro.common.network.HttpRequestClient client = com.zaltatro.common.network.HttpRequestClient.getInstance();
        try {
            // The same handler is both callback and response handler, so the timing and the body
            // end up on one object.
            client.setNetworkCallback(lhandler);
            client.request(lrequest, lhandler);
        } catch (Exception e) {
            lyricResponse.setSuccess(false);
            return lyricResponse;
        } finally {
            // The finally block runs on the exception path too, so even a failed response carries
            // an elapsed time. When no 200 or 206 was seen, the time is measured up to now.
            if (lhandler.responseTime == 0) {
                lhandler.responseTime = System.currentTimeMillis();
            }
            lyricResponse.setElapsedTime(lhandler.responseTime - lhandler.requestTime);
        }

        // Parsing happens here, after the request returns, using the body that setContext stored.
        lhandler.parseLyricResponse(lyricResponse);
        return lyricResponse;
    }
}
