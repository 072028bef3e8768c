package com.belvarex.top.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the routing, the push links and the player's source choice rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void siteUrlsAndHosts() {
        assertEquals("", AppSite.normalizeOpenUrl(null));
        assertEquals("", AppSite.normalizeOpenUrl("  "));
        assertEquals("https://streamhub.example/notifikasi", AppSite.normalizeOpenUrl(" /notifikasi "));
        assertEquals("https://other.example/a", AppSite.normalizeOpenUrl(" https://other.example/a "));
        assertTrue(AppSite.isInAppHost("streamhub.example"));
        assertTrue(AppSite.isInAppHost("CDN.Streamhub.Example"));
        assertFalse(AppSite.isInAppHost("evilstreamhub.example"));
        assertFalse(AppSite.isInAppHost("streamhub.example.evil.test"));
        assertFalse(AppSite.isInAppHost(null));
        assertTrue(AppSite.isInAppUri(Uri.parse("http://streamhub.example/x")));
        assertFalse(AppSite.isInAppUri(Uri.parse("ftp://streamhub.example/x")));
    }

    @Test
    public void playRoutes() {
        PlayRoute play = PlayRoute.parse(Uri.parse("https://streamhub.example/play/DramaBox/1001/2?x=1"));
        assertEquals("dramabox", play.platform);
        assertEquals("1001", play.bookId);
        assertEquals(2, play.episode);
        assertEquals(1, PlayRoute.parse(Uri.parse("https://streamhub.example/watch/idrama/3003/1")).episode);
        assertNull(PlayRoute.parse(Uri.parse("https://streamhub.example/play/dramabox/1001/0")));
        assertNull(PlayRoute.parse(Uri.parse("https://streamhub.example/play/dramabox/1001/dua")));
        assertNull(PlayRoute.parse(Uri.parse("https://streamhub.example/play/dramabox/1001")));
        assertNull(PlayRoute.parse(Uri.parse("https://streamhub.example/drama/dramabox/1001/2")));
        assertNull(PlayRoute.parse(Uri.parse("https://other.example/play/dramabox/1001/2")));
    }

    @Test
    public void webPlayerIsNeededForMeloloAndNoResponse() throws Exception {
        assertTrue(BelvarexApiClient.needsWebPlayer(null));
        assertTrue(BelvarexApiClient.needsWebPlayer(new JSONObject("{\"category\":\" Melolo \"}")));
        assertTrue(BelvarexApiClient.needsWebPlayer(new JSONObject("{\"playback_mode\":\"MELOLO_FAST\"}")));
        assertFalse(BelvarexApiClient.needsWebPlayer(new JSONObject("{\"category\":\"dramabox\"}")));
    }

    @Test
    public void nativePlayerNeedsAnUnlockedPlayableSource() throws Exception {
        assertFalse(BelvarexApiClient.needsNativeExoPlayer(null));
        assertFalse(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"video_url\":\"u\",\"error\":\"premium_locked\"}")));
        assertFalse(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"video_url\":\"u\",\"hard_locked\":true}")));
        assertFalse(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"video_url\":\"u\",\"error\":\"apk_required\"}")));
        assertFalse(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"video_url\":\"\"}")));
        assertTrue(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"video_url\":\"u\"}")));
        assertTrue(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"dash\":\"\"}")));
        assertTrue(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"quality_list\":[{}]}")));
        assertTrue(BelvarexApiClient.needsNativeExoPlayer(new JSONObject("{\"mp4_fallback_url\":\"m\"}")));
    }

    @Test
    public void streamTypes() throws Exception {
        assertTrue(BelvarexApiClient.looksLikeHls("https://cdn.test/a/INDEX.M3U8?t=1"));
        assertTrue(BelvarexApiClient.looksLikeHls("https://streamhub.example/proxy-hls?u=x"));
        assertTrue(BelvarexApiClient.looksLikeHls("https://cdn.test/hls/ep1"));
        assertFalse(BelvarexApiClient.looksLikeHls("https://cdn.test/ep1.mp4"));
        assertFalse(BelvarexApiClient.looksLikeHls(null));
        assertTrue(BelvarexApiClient.looksLikeDash(new JSONObject("{\"dash\":{}}"), "https://cdn.test/ep1.mp4"));
        assertTrue(BelvarexApiClient.looksLikeDash(null, "https://cdn.test/MANIFEST.MPD"));
        assertFalse(BelvarexApiClient.looksLikeDash(new JSONObject(), null));
        assertTrue(BelvarexApiClient.playbackModeIsHls(new JSONObject("{\"playback_mode\":\"Shortwave_HEVC_HLS\"}")));
        assertTrue(BelvarexApiClient.playbackModeIsHls(new JSONObject("{\"playback_mode\":\"idrama_hevc_mp4\"}")));
        assertFalse(BelvarexApiClient.playbackModeIsHls(new JSONObject("{\"playback_mode\":\"mp4\"}")));
        assertFalse(BelvarexApiClient.playbackModeIsHls(null));
    }
}
