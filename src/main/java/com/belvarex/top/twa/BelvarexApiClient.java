/*
 * Wraps one OkHttp client that sends GET requests for JSON to the fixed API base, attaching the
 * WebView's cookies for that base so the requests carry the site's login session. fetchVideo,
 * fetchDetail and fetchPlatforms build paths from URL-encoded values and all go through getJson.
 * getJson turns HTTP failures into IOExceptions, except lock responses, which come back as JSON
 * carrying an error code and http_status. The static helpers then sort a response:
 * needsNativeExoPlayer defers first to needsWebPlayer and then to the lock fields, while
 * looksLikeHls, playbackModeIsHls and looksLikeDash tell stream formats apart.
 */
package com.belvarex.top.twa;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BelvarexApiClient {

    public static final String API_BASE = "https://streamhub.example";
    public static final String USER_AGENT = "StreamhubApp/com.streamhub.example.twa NativeExoPlayer";

    /**
     * Shared by every call; reads get 60 seconds because a response can be slow, and
     * followSslRedirects also lets redirects switch between HTTP and HTTPS.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    public JSONObject getJson(String pathAndQuery) throws IOException {
        String url = API_BASE + pathAndQuery;
        Request.Builder b = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .header("Referer", API_BASE + "/")
                .header("Origin", API_BASE);
        // The cookie string comes from the WebView's CookieManager, so the native request sees the
        // same session as the site; getCookie returns null when there are no cookies.
        String cookie = CookieManager.getInstance().getCookie(API_BASE);
        if (cookie != null && !cookie.isEmpty()) b.header("Cookie", cookie);
        try (Response r = http.newCall(b.build()).execute()) {
            // A missing body parses as an empty object; a non-JSON body makes the JSONObject
            // constructor throw, and the catch below rewraps that as an IOException.
            String body = r.body() != null ? r.body().string() : "{}";
            JSONObject json = new JSONObject(body);
            if (!r.isSuccessful()) {
                // Locked responses are returned as JSON instead of failing.
                String err = json.optString("error", "");
                // Any one of the three lock error codes, or a locked or hard_locked flag, counts
                // as a lock and is handed back as data instead of thrown.
                if ("vvip_locked".equals(err) || "premium_locked".equals(err) || "apk_required".equals(err)
                        || json.optBoolean("locked") || json.optBoolean("hard_locked")) {
                    // A flag-only lock still gets an error code: a 403 with {"locked":true}
                    // becomes error premium_locked with http_status 403, and any other status
                    // becomes http_error.
                    if (!json.has("error") || err.isEmpty()) {
                        json.put("error", r.code() == 403 ? "premium_locked" : "http_error");
                    }
                    json.put("http_status", r.code());
                    return json;
                }
                // Message order is the message field, then the error code, then "HTTP <code>"; for
                // example a 500 with {} throws "HTTP 500", and an empty message field also falls
                // back to that.
                String msg = json.optString("message", err.isEmpty() ? "HTTP " + r.code() : err);
                throw new IOException(msg.isEmpty() ? "HTTP " + r.code() : msg);
            }
            return json;
        } catch (Exception e) {
            // Network IOExceptions pass through unchanged and JSON errors are rewrapped, so
            // callers only need to catch IOException.
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException(e.getMessage() != null ? e.getMessage() : "JSON error");
        }
    }

    public JSONObject fetchVideo(String category, String bookId, int episode) throws IOException {
        return fetchVideo(category, bookId, episode, false);
    }

    public JSONObject fetchVideo(String category, String bookId, int episode, boolean refresh) throws IOException {
        // For example, episode 3 with category "a b" and book "x" gives
        // /api/simple/video/3?cat=a%20b&book=x.
        String path = "/api/simple/video/" + episode
                + "?cat=" + urlEncode(category) + "&book=" + urlEncode(bookId);
        if (refresh) {
            path += "&refresh=1";
        }
        return getJson(path);
    }

    public JSONObject fetchDetail(String category, String bookId) throws IOException {
        return getJson("/api/simple/detail/" + urlEncode(category) + "/" + urlEncode(bookId));
    }

    public JSONArray fetchPlatforms() throws IOException {
        JSONObject j = getJson("/api/simple/platforms");
        JSONArray items = j.optJSONArray("items");
        // A response without an items array yields an empty array, never null.
        return items != null ? items : new JSONArray();
    }

    /** Whether the unlocked response has a source the in-app ExoPlayer can play. */
    public static boolean needsNativeExoPlayer(JSONObject data) {
        if (data == null) return false;
        // The web-player decision wins, so a category that needs the WebView never plays natively
        // even when it has sources.
        if (needsWebPlayer(data)) return false;
        if ("premium_locked".equals(data.optString("error"))
                || "vvip_locked".equals(data.optString("error"))
                || data.optBoolean("locked")
                || data.optBoolean("hard_locked")) {
            return false;
        }
        if ("apk_required".equals(data.optString("error"))) return false;
        String url = data.optString("video_url", "");
        // A single source field is enough: video_url, a dash key, a non-empty quality_list or
        // mp4_fallback_url.
        if (url != null && !url.isEmpty()) return true;
        if (data.has("dash")) return true;
        JSONArray qualityList = data.optJSONArray("quality_list");
        if (qualityList != null && qualityList.length() > 0) return true;
        String mp4 = data.optString("mp4_fallback_url", "");
        return mp4 != null && !mp4.isEmpty();
    }

    /** Extracts the lowercased stream URL from the u= parameter of a /stream-hls or /proxy-hls wrapper. */
    private static String unwrapShortwaveDeliveryUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        if (!url.contains("/stream-hls") && !url.contains("/proxy-hls")) return url;
        try {
            int ui = url.indexOf("u=");
            if (ui < 0) return url;
            String after = url.substring(ui + 2);
            int amp = after.indexOf('&');
            String enc = amp >= 0 ? after.substring(0, amp) : after;
            return URLDecoder.decode(enc, "UTF-8").toLowerCase(Locale.ROOT);
        } catch (Exception ignore) {
            return url;
        }
    }

    /** Whether playback must stay in the site WebView. */
    public static boolean needsWebPlayer(JSONObject data) {
        // Null data returns true here, which matches needsNativeExoPlayer returning false for
        // null.
        if (data == null) return true;
        String cat = data.optString("category", "").toLowerCase(Locale.ROOT);
        if (platformRequiresWebPlayer(cat)) return true;
        String mode = data.optString("playback_mode", "").toLowerCase(Locale.ROOT);
        if ("melolo_fast".equals(mode)) return true;
        // Melolo qualities that carry a key id are not played natively.
        if ("melolo".equals(cat) && data.has("quality_list")) {
            JSONArray ql = data.optJSONArray("quality_list");
            if (ql != null) {
                for (int i = 0; i < ql.length(); i++) {
                    JSONObject q = ql.optJSONObject(i);
                    if (q == null) continue;
                    // The key id is looked up as kid, then Kid, then key_id, and one quality that
                    // has any of them sends the whole response to the WebView.
                    String kid = q.optString("kid", q.optString("Kid", q.optString("key_id", "")));
                    if (kid != null && !kid.isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** Must stay in site WebView (not native ExoPlayer). */
    public static boolean platformRequiresWebPlayer(String category) {
        if (category == null) return false;
        // Trimming and lowercasing let padded or upper-case category values match the single
        // accepted value.
        String cat = category.trim().toLowerCase(Locale.ROOT);
        return "melolo".equals(cat);
    }

    public static boolean looksLikeHls(String url) {
        if (url == null || url.isEmpty()) return false;
        String u = url.toLowerCase(Locale.ROOT);
        // These are substring tests on the lowercased URL, so a marker in the host, the path or
        // the query all count.
        return u.contains(".m3u8")
                || u.contains("goodshort-m3u8")
                || u.contains("proxy-hls")
                || u.contains("stream-hls")
                || u.contains("/hls/")
                || u.contains("dramabos.online/video/")
                || u.contains("dramabos.video")
                || u.contains("kesbayar.sbs/video/");
    }

    public static boolean playbackModeIsHls(JSONObject data) {
        if (data == null) return false;
        String mode = data.optString("playback_mode", "").toLowerCase(Locale.ROOT);
        // Only these three playback_mode values, compared case-insensitively, return true.
        return "hls".equals(mode) || "shortwave_hevc_hls".equals(mode) || "idrama_hevc_mp4".equals(mode);
    }

    public static boolean looksLikeDash(JSONObject data, String url) {
        // A dash key in the data decides the result before the URL is looked at.
        if (data != null && data.has("dash")) {
            return true;
        }
        if (url == null) {
            return false;
        }
        String u = url.toLowerCase();
        return u.contains(".mpd") || u.contains("application/dash+xml");
    }

    private static String urlEncode(String s) {
        try {
            // URLEncoder writes spaces as "+", which a path does not read as a space, so they
            // become %20; a literal "+" is already encoded as %2B and stays intact.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }
}
