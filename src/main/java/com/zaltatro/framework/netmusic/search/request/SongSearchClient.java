/*
 * Runs a paged song search, parses the JSON into KGSong entries and reports failures to search
 * statistics. searchSong stores the keyword in a field that parseSongResponse reads for spelling
 * correction on page 1, and builds a SongRequest from the context given to the constructor. One
 * SongResponseHandler acts as network callback, response handler and response-check option, and it
 * records the HTTP status while accepting every response. If the client throws, a NETWORK_ERROR
 * record carrying the exception code and text is sent. If parsing then fails, a PARSE_ERROR record
 * carrying the body and status code is sent. Statistics data, elapsed time and request timing are
 * copied into the response on both paths.
 */
package com.zaltatro.framework.netmusic.search.request;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.android.app.KugouApplication;
import com.zaltatro.android.app.config.CachePolicies;
import com.zaltatro.android.common.entity.KGSong;
import com.zaltatro.android.netmusic.search.BaseSearchDelegate;
import com.zaltatro.android.netmusic.search.adapter.SongAdapter;
import com.zaltatro.common.config.CachePolicy;
import com.zaltatro.common.network.NetworkExceptionUtil;
import com.zaltatro.common.network.option.ResponseCheckOption;
import com.zaltatro.common.statistics.StatisSender;
import com.zaltatro.common.utils.DeviceIdUtil;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.utils.UrlEncodeUtil;
import com.zaltatro.framework.netmusic.search.entity.SongSearchResponse;
import com.zaltatro.framework.scan.ScanUtil;
import com.zaltatro.framework.statistics.kpi.SearchKpiTask;
import com.zaltatro.framework.statistics.search.SearchErrorType;
import com.zaltatro.framework.statistics.search.SearchStatisticsSender;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongSearchClient {
    /**
     * Set by searchSong before each request and read by parseSongResponse when it parses the
     * correction.
     */
    private String keyword;
    /**
     * Fixed at construction and used for the plat parameter and the statistics sender.
     */
    private Context mContext;

    public SongSearchClient(Context context) {
        mContext = context;
    }

    public class SongRequest extends com.zaltatro.common.network.protocol.BaseRequest implements com.zaltatro.common.network.option.RequestOption {
        /**
         * isNeedCorrect chooses between two parameter sets: true sends showtype 14 and iscorrect
         * 1, and false sends showtype 10 and iscorrect 0.
         */
        public SongRequest(String kwd, int page, boolean isNeedCorrect) {
            params = new Hashtable(4);
            params.put("keyword", UrlEncodeUtil.encode(kwd, "UTF-8"));
            params.put("pagesize", BaseSearchDelegate.PAGE_SIZE);
            params.put("page", page);
            params.put("sver", 3);
            // Reads the outer client's context, so the request must be built from a client that
            // was given one.
            params.put("plat", DeviceInfo.getPlatform(mContext));
            if (!isNeedCorrect) {
                params.put("showtype", 10);
                params.put("iscorrect", 0);
            } else {
                params.put("showtype", 14);
                params.put("iscorrect", 1);
            }
        }

        public String getRequestType() {
            return "GET";
        }

        public String getRequestModuleName() {
            return "SearchSong";
        }

        public CachePolicy getCachePolicy() {
            return CachePolicies.SEARCH_SONG;
        }

        @Override
        public HttpEntity getPostRequestEntity() {
            return null;
        }
    }

    public class SongResponseHandler implements com.zaltatro.common.network.protocol.ResponseHandler<SongSearchResponse>, com.zaltatro.common.network.NetworkCallback, ResponseCheckOption {
        private String responseBody;
        /**
         * HTTP status recorded by checkResponseCode, and sent with a PARSE_ERROR record.
         */
        private int statusCode;
        public long requestTime;
        public long responseTime;
        private int page;
        private String source;

        /**
         * Raw reply text used as the content of a parse-error report, or null if no body was
         * decoded.
         */
        public String getResponseBody() {
            return responseBody;
        }

        public SongResponseHandler(int page, String source) {
            this.page = page;
            this.source = source;
        }

        public void onHeaderException(int errCode, String requestType, int statusCode, Header[] headers) {

        }

        public void onContentException(int errCode, String errorInfo, int statusCode, byte[] body) {
            // Reports a content failure as a SearchKpiTask with code 2, while setContext sends
            // code 1 for a received body.
            StatisSender.send(new SearchKpiTask(KugouApplication.getContext(), 2));
        }

        public void onRequest() {
            this.requestTime = System.currentTimeMillis();
        }

        @Override
        public void onResponse(int stateCode) {
            // Only 200 and 206 record a response time, and searchSong fills in any missing one.
            if (stateCode == HttpStatus.SC_OK || stateCode == HttpStatus.SC_PARTIAL_CONTENT) {
                this.responseTime = System.currentTimeMillis();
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

        public void setContext(byte[] body) {
            try {
                // A decoding failure is ignored and leaves the body null, so parsing fails and a
                // parse error is reported.
                responseBody = new String(body, HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
            }
            StatisSender.send(new SearchKpiTask(KugouApplication.getContext(), 1));
        }

        public com.zaltatro.common.network.type.ResponseType getResponseType() {
            return com.zaltatro.common.network.type.ResponseType.TEXT;
        }

        @Override
        public void getResponseData(Object out) {
            parseSongResponse((SongSearchResponse) out);
        }

        /**
         * success is false for an empty body, unreadable JSON, a status other than 1, or an
         * exception inside the list, which sets no songs.
         */
        public void parseSongResponse(SongSearchResponse response) {
            if (response == null || TextUtils.isEmpty(responseBody)) {
                response.setSuccess(false);
                return;
            }
            JSONObject jsonrs = null;
            try {
                jsonrs = new JSONObject(responseBody);
                // Status must be exactly 1. Any other value, or a missing status, sets success
                // false before any songs are read.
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
                JSONObject jsonObject = new JSONObject(responseBody);
                if (1 == jsonObject.getInt("status")) {
                    long t1 = System.currentTimeMillis();

                    if (page == 1) {
                        response.getHeaderItems().addAll(BaseSearchDelegate.parseHeaderItems(jsonObject, source));
                        // Correction and extras are read only for the first page, and the
                        // correction uses the keyword field set by searchSong.
                        response.setCorrection(BaseSearchDelegate.parseCorrection(jsonObject, keyword));
                        response.setSearchExtras(BaseSearchDelegate.parseSearchExtras(jsonObject));
                    }
                    ArrayList<KGSong> netAudios = new ArrayList<KGSong>();

                    // data and total are required, and a missing value falls to the outer catch
                    // with success false.
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    response.setTotal(dataJson.getInt("total"));
                    if (!dataJson.isNull("info")) {
                        JSONArray jsonArray = dataJson.getJSONArray("info");

                        int length = jsonArray.length();
                        // the first page starts with a title row
                        if (page == 1 && length > 0) {
                            KGSong netsongTitle = new KGSong(source);
                            netsongTitle.setDisplayName("网络歌曲");
                            // The title row is only a marker of type ITEM_TITLE. For example, page
                            // 1 with 20 info items yields 21 entries, while page 2 with 20 yields
                            // 20.
                            netsongTitle.setItemType(SongAdapter.ITEM_TITLE);
                            netAudios.add(netsongTitle);
                        }

                        for (int i = 0; i < length; i++) {
                            KGSong netAudio = new KGSong(source);
                            netAudio.setSourceType("8");

                            JSONObject json = jsonArray.getJSONObject(i);

                            // filename, filesize, hash, bitrate, extname, duration, isnew,
                            // m4afilesize, 320hash, 320filesize and mvhash are required. One
                            // missing key aborts the loop, no songs are set and the page fails.
                            netAudio.setDisplayName(DeviceIdUtil.truncateName(json.getString("filename")));
                            netAudio.setSize(json.getLong("filesize"));
                            String hash = json.getString("hash");
                            if (hash != null) {
                                netAudio.setHashValue(hash);
                                netAudio.setFrequency(300);
                            }
                            netAudio.setBitrate(json.getInt("bitrate"));
                            netAudio.setExtName(json.getString("extname"));
                            long duration = json.getLong("duration");
                            // Seconds become milliseconds, so 200 is stored as 200000.
                            netAudio.setDuration(duration * 1000L);

                            netAudio.setIsNew(json.getInt("isnew"));

                            int m4afilesize = json.getInt("m4afilesize");

                            // without an m4a size from the server, estimate it from the duration
                            if (m4afilesize > 0) {
                                netAudio.setM4aSize(m4afilesize);
                            } else if (duration > 0) {
                                // For example, duration 200 with m4afilesize 0 gives 200 × 1024 ×
                                // 4 = 819200.
                                netAudio.setM4aSize((int) duration * 1024 * 4);
                            }

                            // m4ahash is optional, and a missing or null value leaves the song's
                            // m4a hash unset.
                            if (!json.isNull("m4ahash")) {
                                netAudio.setM4aHash(json.getString("m4ahash"));
                            }
                            netAudio.setHash320(json.getString("320hash"));
                            netAudio.setSize320(json.getInt("320filesize"));
                            netAudio.setNetType(1);
                            netAudio.setOnlineFlag(1);

                            netAudio.setMvHash(json.getString("mvhash"));


                            // These four values are optional as a group. The first one missing
                            // stops the rest silently, the ones read before it stay set, and the
                            // song is still added.
                            try {
                                netAudio.setSqHash(json.getString("sqhash"));
                                netAudio.setSqFileSize(json.getInt("sqfilesize"));
                                netAudio.setFeeType(json.getInt("feetype"));
                                netAudio.setSrcType(json.getInt("srctype"));
                            } catch (Exception e) {
                            }

                            netAudios.add(netAudio);
                        }
                        // Runs on the whole list, including the page 1 title row, and only when
                        // info was present.
                        ScanUtil.setupLocalMarkByNetSong(netAudios);
                    }
                    // When info is absent or null, the stored list is empty, not null.
                    response.setSongs(netAudios);

                    long t2 = System.currentTimeMillis();
                    Logger.debug("search", "数据解析：" + (t2 - t1));
                } else {
                    response.setSuccess(false);
                }
            } catch (Exception e) {
                // A failure anywhere in the list leaves the songs unset, and searchSong then
                // reports a parse error.
                response.setSuccess(false);
            }
        }

        @Override
        public boolean checkContentType(String contentType) {
            return true;
        }

        @Override
        public boolean checkResponseCode(int code) {
            setStatusCode(code);
            return true;
        }

        @Override
        public boolean checkHeaders(Header[] headers) {
            return true;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

    }

    /**
     * Performs one song search and always returns a response. On a client exception it reports a
     * network error and returns unparsed. Otherwise it parses the reply and reports a parse error
     * when success ends up false.
     */
    public SongSearchResponse searchSong(String keyword, int page, String source, boolean isNeedCorrect) {
        this.keyword = keyword;
        SongRequest songRequest = new SongRequest(keyword, page, isNeedCorrect);
        SongResponseHandler handler = new SongResponseHandler(page, source);
        SongSearchResponse searchSongResponse = new SongSearchResponse();
        SearchStatisticsSender sender = new SearchStatisticsSender(mContext);
        com.zaltatro.common.network.HttpRequestClient client = com.zaltatro.common.network.HttpRequestClient.getInstance();
        try {
            client.setNetworkCallback(handler);
            // The client writes its measurements into the sender's recorder, and that recorder's
            // result is sent in both error reports.
            client.setStatisticsRecorder(sender.getRecorder());
            client.request(songRequest, handler);
        } catch (Exception e) {
            try {
                sender.setErrorType(SearchErrorType.NETWORK_ERROR);

                // The error report carries the exception code and its text as JSON. If building it
                // throws a JSONException, the error is printed and the method goes on to parse
                // whatever body arrived.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ExpCode", NetworkExceptionUtil.getExceptionCode(e));
                jsonObject.put("ExpContent", e.toString());
                sender.setContent(jsonObject.toString());
                sender.setRecordResult(sender.getRecorder().buildResult(null));
                sender.send();
                searchSongResponse.setSuccess(false);
                return searchSongResponse;
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } finally {
            // The finally block runs on the early return too, so statistics data, elapsed time and
            // the client's request timing are always copied into the response.
            if (handler.responseTime == 0) {
                handler.responseTime = System.currentTimeMillis();
            }
            searchSongResponse.setStatisticsData(sender.getStatisticsData());
            searchSongResponse.setElapsedTime(handler.responseTime - handler.requestTime);
            Logger.debug("devuser", "手机乐听歌曲搜索");
            searchSongResponse.setRequestDelay(client.getRequestTiming());
        }
        handler.parseSongResponse(searchSongResponse);
        // success is false after any parse failure, including an empty body or a status other than
        // 1, and each such case sends one PARSE_ERROR record.
        if (searchSongResponse.isSuccess() == false) {
            sender.setErrorType(SearchErrorType.PARSE_ERROR);
            sender.setContent(handler.getResponseBody());
            sender.setStatusCode(handler.getStatusCode());
            sender.setRecordResult(sender.getRecorder().buildResult(null));
            sender.send();
        }
        return searchSongResponse;
    }

}
