/*
 * Robolectric tests that drive MainActivity through the TestSupport helpers and check what its
 * WebView loads or which activity it starts. Each test starts the activity with an intent or none,
 * then reads the outcome from Robolectric shadows: the last loaded URL, the next started activity,
 * window flags and the requested orientation. Bridge methods are called through
 * TestSupport.bridge. Page links go through TestSupport.tap, whose boolean the tests treat as
 * whether the app took the link away from the WebView. Site links return false and start nothing,
 * while outside links return true and start an intent. A cookie set through CookieManager within a
 * test is seen by later starts in that test.
 */
package com.belvarex.top.twa;

import static com.belvarex.top.twa.TestSupport.bridge;
import static com.belvarex.top.twa.TestSupport.find;
import static com.belvarex.top.twa.TestSupport.launch;
import static com.belvarex.top.twa.TestSupport.startMain;
import static com.belvarex.top.twa.TestSupport.tap;
import static com.belvarex.top.twa.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin every expected URL is built from. Links on this host or its m. subdomain stay in the
     * app, while a host that merely begins with this text is treated as foreign.
     */
    private static final String SITE = "https://streamhub.example";

    /**
     * Reads the URL most recently handed to the activity's WebView, as recorded by its shadow.
     */
    private static String loaded(Activity a) {
        return shadowOf(webView(a)).getLastLoadedUrl();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void coldStartOpensLoginUntilThereIsASession() throws Exception {
        // With no site cookie, a start without an intent lands on login with the tracking and
        // version query. Once ci_session is set, the same start opens the home page with only the
        // version query, so the session is checked from the cookie at each start.
        assertEquals(SITE + "/login?utm_source=apk&apk_v=14", loaded(startMain(null)));
        CookieManager.getInstance().setCookie(SITE, "ci_session=abc");
        assertEquals(SITE + "/?apk_v=14", loaded(startMain(null)));
    }

    @Test
    public void linksFromIntentsOpenInTheApp() throws Exception {
        // A VIEW intent for a site URL loads it unchanged. force_web_url loads even a play URL
        // marked native_fail. type=chat maps to the member chat page, and a relative url extra is
        // resolved against SITE.
        assertEquals(SITE + "/play/dramabox/1001/2", loaded(startMain(view(SITE + "/play/dramabox/1001/2"))));
        assertEquals(SITE + "/drama/1001?native_fail=1",
                loaded(startMain(new Intent().putExtra("force_web_url", SITE + "/drama/1001?native_fail=1"))));
        assertEquals(SITE + "/member/chat", loaded(startMain(new Intent().putExtra("type", "chat"))));
        assertEquals(SITE + "/drama/1001", loaded(startMain(new Intent().putExtra("url", "/drama/1001"))));
        // A url extra on another host, or on a host that only begins with the site's text, is
        // replaced by the notifications page instead of being loaded.
        assertEquals(SITE + "/notifikasi", loaded(startMain(new Intent().putExtra("url", "https://other.example/x"))));
        assertEquals(SITE + "/notifikasi", loaded(startMain(new Intent().putExtra("url", SITE + ".other.example/x"))));
        // A foreign VIEW intent at launch is ignored and the normal cold start runs, which here is
        // login because no session cookie exists in this test.
        ActivityController<MainActivity> controller = launch(view("https://other.example/x"));
        assertEquals(SITE + "/login?utm_source=apk&apk_v=14", loaded(controller.get()));

        // newIntent on the running activity loads a site URL but leaves the current page in place
        // for a foreign one. A player_error message is sent to the admin member chat page whatever
        // URL it carries.
        controller.newIntent(view(SITE + "/riwayat"));
        assertEquals(SITE + "/riwayat", loaded(controller.get()));
        controller.newIntent(view("https://other.example/y"));
        assertEquals(SITE + "/riwayat", loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("type", "player_error").putExtra("url", SITE + "/admin/x"));
        assertEquals(SITE + "/admin/member-chat", loaded(controller.get()));
    }

    @Test
    public void pullToRefreshReloadsWithAFreshCacheBuster() throws Exception {
        // The starting URL already carries a _r cache buster, so the test can tell that a refresh
        // replaces it rather than adding a second one.
        MainActivity a = startMain(view(SITE + "/riwayat?tab=2&_r=5"));
        SwipeRefreshLayout swipe = find(a.getWindow().getDecorView(), SwipeRefreshLayout.class);
        // SwipeRefreshLayout keeps its listener in the private mListener field with no getter, so
        // reflection reads it and calls onRefresh directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The path and the other query parameter survive the reload, exactly one _r remains, and
        // its value is no longer 5.
        Uri reloaded = Uri.parse(loaded(a));
        assertEquals("/riwayat", reloaded.getPath());
        assertEquals("2", reloaded.getQueryParameter("tab"));
        assertEquals(1, reloaded.getQueryParameters("_r").size());
        assertNotEquals("5", reloaded.getQueryParameter("_r"));
    }

    @Test
    public void pageLinksAreRouted() throws Exception {
        MainActivity a = startMain(null);
        ShadowActivity shadow = shadowOf(a);
        // Site links return false and are left to the WebView. This covers the m. subdomain, a
        // play link for a platform the player does not take, and a play link marked native_fail.
        // No activity is started for any of them.
        assertFalse(tap(a, SITE + "/drama/1001"));
        assertFalse(tap(a, "https://m.streamhub.example/drama/1001"));
        assertFalse(tap(a, SITE + "/play/melolo/4004/1"));
        assertFalse(tap(a, SITE + "/play/dramabox/1001/1?native_fail=1"));
        assertNull(shadow.getNextStartedActivity());

        // The platform segment is matched without regard to case and passed lower-cased. The book
        // id and the episode number are parsed from the path into the player's extras.
        assertTrue(tap(a, SITE + "/play/DramaBox/1001/3"));
        Intent player = shadow.getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("dramabox", player.getStringExtra("platform"));
        assertEquals("1001", player.getStringExtra("book_id"));
        assertEquals(3, player.getIntExtra("episode", 0));

        // Other hosts and non-web schemes are handed to the system as VIEW intents carrying the
        // exact URL.
        for (String outside : new String[]{"https://example.org/promo", "tel:+6281234", "googlechrome://navigate?url=x"}) {
            assertTrue(tap(a, outside));
            Intent opened = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(outside, opened.getDataString());
        }
        assertTrue(tap(a, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Hidden;end"));
        Intent scanner = shadow.getNextStartedActivity();
        assertEquals("com.example.scanner", scanner.getPackage());
        // Opened as a browser opens it: browsable activities only, never a component the page names.
        assertNull(scanner.getComponent());
        assertTrue(scanner.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An intent that can't be read falls back to its browser_fallback_url.
        assertTrue(tap(a, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;X.bad=1;end"));
        // The fallback URL is percent-decoded and started as a plain VIEW intent in place of the
        // intent: URI.
        assertEquals("https://example.org/scan", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void fileChooserGetsThePickedUriOrNullWhenCancelled() throws Exception {
        MainActivity a = startMain(null);
        WebView web = webView(a);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Minimal FileChooserParams whose createIntent asks for images, and the activity starts
        // that intent for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true means the app has taken the callback and must answer it exactly once.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // An OK result with a data URI is passed to the page as a one-element array.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, answers.get(0));

        // A cancelled chooser must still answer the callback, with null, or the page's file input
        // would be left waiting.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void webFullscreenVideoIsShownAndBackHidesItThenWalksHistory() throws Exception {
        MainActivity a = startMain(view(SITE + "/drama/1001"));
        WebView web = webView(a);
        // Two history entries are pushed so that, after the video closes, one back step has a page
        // to return to.
        shadowOf(web).pushEntryToHistory(SITE + "/drama/1001");
        shadowOf(web).pushEntryToHistory(SITE + "/play/dramabox/1001/1?native_fail=1");
        View video = new View(a);
        boolean[] hidden = {false};
        // Showing the custom view attaches it over the page and hides the WebView. It also keeps
        // the screen on and hands orientation to the sensor.
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.getParent() != null);
        assertEquals(View.GONE, web.getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());

        // The first back only leaves fullscreen. It runs the page's hide callback, detaches the
        // view, shows the WebView again and locks portrait.
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        // The second back walks WebView history from the native_fail play entry back to the drama
        // page.
        a.onBackPressed();
        assertEquals(SITE + "/drama/1001", web.getUrl());
    }

    @Test
    public void bridgeControlsTheScreen() throws Exception {
        MainActivity a = startMain(null);
        // rgb components above 255 are clamped, so 300 becomes 255. An unparsable colour is
        // ignored and the previous colour stays.
        bridge(a, "setThemeColor", "rgb(0, 128, 300)");
        assertEquals(Color.rgb(0, 128, 255), a.getWindow().getStatusBarColor());
        bridge(a, "setThemeColor", "not a colour");
        assertEquals(Color.rgb(0, 128, 255), a.getWindow().getStatusBarColor());
        bridge(a, "setKeepScreenOn", true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge(a, "setScreenOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Brightness below 0.05 is raised to 0.05, while a negative value clears the override back
        // to BRIGHTNESS_OVERRIDE_NONE.
        bridge(a, "setScreenBrightness", 0.01f);
        assertEquals(0.05f, a.getWindow().getAttributes().screenBrightness, 0f);
        bridge(a, "setScreenBrightness", -1f);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0f);
        SwipeRefreshLayout swipe = find(a.getWindow().getDecorView(), SwipeRefreshLayout.class);
        bridge(a, "setPullRefreshEnabled", false);
        assertFalse(swipe.isEnabled());
        bridge(a, "setPullRefreshEnabled", true);
        assertTrue(swipe.isEnabled());
        // Immersive fullscreen also disables pull-to-refresh, overriding the enable just before,
        // and paints the status bar black.
        bridge(a, "setImmersiveFullscreen", true);
        assertFalse(swipe.isEnabled());
        assertEquals(Color.BLACK, a.getWindow().getStatusBarColor());
    }

    @Test
    public void statusBarFollowsThePageThemeColor() throws Exception {
        MainActivity a = startMain(null);
        WebView web = webView(a);
        // A finished page makes the activity inject a script. The test finds the __…SyncThemeBar
        // name by pattern instead of fixing it, and requires exactly one such name, defined in the
        // script, reporting through BelvarexNative.setThemeColor.
        shadowOf(web).getWebViewClient().onPageFinished(web, SITE + "/");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        Set<String> syncNames = new HashSet<>();
        Matcher m = Pattern.compile("window\\.(__\\w+SyncThemeBar)").matcher(js);
        while (m.find()) syncNames.add(m.group(1));
        assertEquals("the script calls the function it defines", 1, syncNames.size());
        assertTrue(js.contains("window." + syncNames.iterator().next() + "=function"));
        assertTrue(js.contains("BelvarexNative.setThemeColor"));
        // Three-digit hex shorthand is accepted, so #fff gives white.
        bridge(a, "setThemeColor", "#fff");
        assertEquals(Color.WHITE, a.getWindow().getStatusBarColor());
    }

    @Test
    public void bridgeOpensTheNativePlayer() throws Exception {
        MainActivity a = startMain(null);
        // The platform argument is trimmed and lower-cased, and play_url is built on the /watch/
        // path. melolo starts nothing, matching the page-link routing above.
        bridge(a, "openNativePlayer", " iDrama ", "3003", 2);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(NativePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(SITE + "/watch/idrama/3003/2", player.getStringExtra("play_url"));
        bridge(a, "openNativePlayer", "melolo", "4004", 1);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void bridgeSharesText() throws Exception {
        MainActivity a = startMain(null);
        // Surrounding spaces are trimmed, and the text is sent as ACTION_SEND wrapped in a
        // chooser.
        bridge(a, "shareText", "  Tonton Cinta di Ujung Senja ");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tonton Cinta di Ujung Senja", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backFromTheNativePlayerPrunesPlayAndDuplicateHistory() throws Exception {
        MainActivity a = startMain(view(SITE + "/drama/1001"));
        WebView web = webView(a);
        // History holds the drama page, the same page with a query, and a play page. The looper
        // runs for 400 ms before the player started for a result is read.
        for (String page : new String[]{"/drama/1001", "/drama/1001?from=list", "/play/dramabox/1001/1"}) {
            shadowOf(web).pushEntryToHistory(SITE + page);
        }
        assertTrue(tap(a, SITE + "/play/dramabox/1001/2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowActivity.IntentForResult player = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, player.intent.getIntExtra("episode", 0));

        // On return the activity steps back past play entries and the query-only duplicate of the
        // drama page. It ends on the drama page with nothing left behind it in history.
        shadowOf(a).receiveResult(player.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SITE + "/drama/1001", web.getUrl());
        assertFalse(web.canGoBack());
    }
}
