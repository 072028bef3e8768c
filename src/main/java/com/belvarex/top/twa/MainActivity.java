/*
 * Hosts the web app in one full-screen WebView inside a pull-to-refresh container, with a thin
 * progress bar on top, and sends every navigation either into that WebView or out to native
 * handlers. Launch intents and new intents pick the first page from a force-web extra, a push
 * payload, a deep link or the cold-start URL. After that, handleExternalUrl decides each link,
 * sending APK links, QRIS image paths, play routes and foreign hosts elsewhere. After each page
 * finishes, the FCM token and a theme-color hook are injected, and the page calls back through the
 * BelvarexNative bridge to control system bars, orientation, downloads and the native player.
 * State shared across these paths lives in fields such as customView, pullRefreshBlockedByWeb,
 * lastStatusBarColor and the pending native-launch pair.
 */
package com.belvarex.top.twa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * SharedPreferences file that holds both the one-time notification prompt flag and the last
     * FCM token across launches.
     */
    private static final String PREFS = "belvarex_webview_prefs";
    /**
     * Only checked on API 33 and above, because scheduleNotificationPermission returns before
     * using it on earlier versions.
     */
    private static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Once true, the automatic prompt is never scheduled again, even if the permission is later
     * revoked; the bridge's requestNotificationPermission ignores this flag.
     */
    private static final String KEY_NOTIF_ASKED = "notif_permission_asked_v1";
    private static final String KEY_FCM_TOKEN        = "fcm_token";
    /**
     * Request code that onActivityResult uses to route a result to the pending file chooser
     * callback; it must differ from REQ_NATIVE_PLAYER.
     */
    private static final int FILE_CHOOSER_REQ = 2001;
    /**
     * Gap between onCreate and the automatic notification prompt; the runnable re-checks
     * permission and the asked flag when it fires, because either can change during this gap.
     */
    private static final long NOTIF_PROMPT_DELAY_MS = 2800L;
    // Warna latar root, indikator refresh, dan bar sistem default (#0f0f0f).
    private static final int CINEMATIC_BAR = 0xFF0F0F0F;
    /**
     * Appended to the default user agent in setupWebView, but not when the agent already contains
     * either app marker, so it is never added twice.
     */
    private static final String UA_TOKEN = "RasioApp/com.rasio.site.twa apk_v/14";

    /**
     * Created in onCreate and set to null in onDestroy, which is why posted runnables and bridge
     * calls null-check it before use.
     */
    private WebView webView;
    /**
     * Non-null while the page shows a fullscreen custom view; pull-to-refresh, back handling and
     * immersive mode all depend on this field.
     */
    private View customView;
    /**
     * Paired with customView; it must receive onCustomViewHidden when the view is removed, so the
     * page leaves its fullscreen state.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    // Diatur lewat bridge setPullRefreshEnabled. Default false: pull-to-refresh aktif.
    private volatile boolean pullRefreshBlockedByWeb = false;
    private FrameLayout rootLayout;
    /**
     * At most one chooser is pending; each callback must receive exactly one onReceiveValue call,
     * with null on cancel or failure.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Main-looper handler; bridge methods run off the UI thread and post their view, window and
     * activity work through it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can cancel the delayed prompt if the activity goes away before it fires.
     */
    private Runnable pendingNotifPrompt;
    /**
     * Deferred native-player start that waits for the WebView to leave a /play/ page after goBack;
     * flushPendingNativeLaunch or the fallback timer runs it, whichever comes first.
     */
    private Runnable pendingNativeLaunch;
    /**
     * Timer runnable scheduled for NATIVE_LAUNCH_FALLBACK_MS; clearPendingNativeLaunch removes it
     * so the launch cannot run twice.
     */
    private Runnable pendingNativeLaunchFallback;
    /**
     * Volatile because the JS bridge reads it on a WebView thread; empty means no token is known
     * yet, and that empty string is still injected into pages.
     */
    private volatile String fcmToken = "";
    /**
     * Always stored opaque by applySystemBarColors; setImmersiveFullscreen(false) restores the
     * bars to this color after fullscreen paints them black, and setThemeColor uses it as the
     * parse fallback.
     */
    private int lastStatusBarColor = CINEMATIC_BAR;

    /**
     * Upper bound on waiting for onPageFinished after goBack; after this the native player starts
     * anyway.
     */
    private static final long NATIVE_LAUNCH_FALLBACK_MS = 400L;
    /**
     * Request code for NativePlayerActivity; a RESULT_OK with it triggers history pruning instead
     * of the file chooser path.
     */
    private static final int REQ_NATIVE_PLAYER = 9002;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock and dark bars are applied before any content view is set, so the first
        // frame already uses them.
        setScreenOrientationMode("portrait");
        applySystemBarColors(CINEMATIC_BAR, true);

        // View tree: rootLayout holds swipeRefresh, which wraps the WebView, and then the progress
        // bar; a fullscreen custom view is later added on top of both as a third child.
        rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(CINEMATIC_BAR);

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The spinner arrow cycles between the two given colors over a CINEMATIC_BAR disc.
        swipeRefresh.setColorSchemeColors(0xFFE50914, 0xFFFFFFFF);
        swipeRefresh.setProgressBackgroundColorSchemeColor(CINEMATIC_BAR);
        swipeRefresh.addView(webView);
        // A pull reloads the current page with a cache-buster; the spinner stops in
        // onPageFinished, or at once if the WebView is gone.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWebViewHard();
            }
        });
        // Returning true tells SwipeRefreshLayout the child can still scroll up, which suppresses
        // the refresh gesture. That is forced during fullscreen video and while the page has
        // disabled pull-to-refresh. Otherwise the gesture is allowed only when the WebView's own
        // scroll offset is 0.
        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                if (customView != null || pullRefreshBlockedByWeb) return true;
                return webView != null && webView.getScrollY() > 0;
            }
        });
        rootLayout.addView(swipeRefresh);

        // A horizontal bar 3 dp tall, added after swipeRefresh so it draws over the top edge of
        // the page; onProgressChanged and the page callbacks drive it.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
        progressBar.setLayoutParams(progressParams);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        rootLayout.addView(progressBar);

        setContentView(rootLayout);
        // Channel push Android: dibuat lebih awal supaya FCM tidak jatuh ke default channel.
        ensureNotificationChannel();
        // Restore token lama dari prefs kalau ada (biar reload cepat).
        fcmToken = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FCM_TOKEN, "");
        // Must run before any loadUrl below, so the clients, user agent, download listener and
        // bridge are in place for the first page.
        setupWebView();

        // Ambil FCM token 5 detik setelah start, lalu inject ke halaman WebView.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed fetch may finish after the first page has loaded;
                // injectFcmTokenToPage then pushes the fresh token into the page already shown.
                refreshFcmToken();
            }
        }, 5 * 1000L);

        // Computed on every launch even when another URL wins below; it turns the configured start
        // URL into the login page when no session cookie exists.
        String startUrl = resolveColdStartUrl(getString(R.string.start_url));
        // Start page priority: a valid in-app force-web extra, then a push payload, then a deep
        // link that is a play route or an in-app URI, and otherwise the cold-start URL. For
        // example, an intent with both a push url extra and a data URI loads the push target.
        Uri launchUri = getIntent() != null ? getIntent().getData() : null;
        String forceWebUrl = getIntent() != null ? getIntent().getStringExtra(NativePlayerActivity.EXTRA_FORCE_WEB) : null;
        String pushUrl = resolvePushUrlFromIntent(getIntent());
        if (isInAppWebUrl(forceWebUrl)) {
            webView.loadUrl(forceWebUrl);
        } else if (pushUrl != null) {
            // Rute dari notifikasi push.
            webView.loadUrl(pushUrl);
        } else if (launchUri != null) {
            // A play-route deep link is loaded into the WebView as a page here.
            if (PlayRoute.parse(launchUri) != null) {
                webView.loadUrl(launchUri.toString());
            } else if (AppSite.isInAppUri(launchUri)) {
                webView.loadUrl(launchUri.toString());
            } else {
                webView.loadUrl(startUrl);
            }
        } else {
            webView.loadUrl(startUrl);
        }
        // Runs after the first load is issued; the prompt itself waits NOTIF_PROMPT_DELAY_MS.
        scheduleNotificationPermission();

        // Handled last, after the WebView already has its first URL.
        ApkInstaller.handleInstallIntent(this, getIntent());
    }

    /**
     * Hard refresh WebView supaya update konten segera terasa.
     * Strategy:
     *  1. Force server-side reload via cache-buster query param (_r=timestamp).
     *  2. Kalau URL kosong / about:blank, reload root start_url.
     *  3. Cache mode LOAD_NO_CACHE untuk muatan ini, lalu pas onPageFinished balik ke LOAD_DEFAULT.
     */
    private void refreshWebViewHard() {
        // With no WebView nothing will load, and onPageFinished will never fire, so the spinner is
        // stopped here.
        if (webView == null) {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }
        String currentUrl = webView.getUrl();
        String targetUrl;
        // A blank or missing URL reloads the configured start URL directly, without the cold-start
        // login redirect.
        if (currentUrl == null || currentUrl.isEmpty() || "about:blank".equals(currentUrl)) {
            targetUrl = getString(R.string.start_url);
        } else {
            // Strip cache busters lama supaya gak numpuk, lalu append baru.
            targetUrl = stripRefreshBuster(currentUrl);
        }
        // Cache mode: paksa fresh untuk 1 muatan, lalu onPageFinished balik ke LOAD_DEFAULT.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String separator = targetUrl.contains("?") ? "&" : "?";
        String finalUrl = targetUrl + separator + "_r=" + System.currentTimeMillis();
        webView.loadUrl(finalUrl);
    }

    private String resolveColdStartUrl(String startUrl) {
        if (startUrl == null || startUrl.isEmpty()) return startUrl;
        try {
            Uri u = Uri.parse(startUrl);
            String host = u.getHost();
            if (host == null || host.isEmpty()) return startUrl;
            String scheme = u.getScheme();
            // A scheme-less URL is checked for cookies as https.
            if (scheme == null || scheme.isEmpty()) scheme = "https";
            String cookies = CookieManager.getInstance().getCookie(scheme + "://" + host);
            if (cookies != null && cookies.contains("ci_session=")) {
                return startUrl;
            }
            Uri.Builder loginUri = new Uri.Builder()
                    .scheme(scheme)
                    .authority(host)
                    .path("/login")
                    .appendQueryParameter("utm_source", "apk");
            // Only apk_v is carried over from the start URL; every other query parameter is
            // dropped from the login URL.
            String apkV = u.getQueryParameter("apk_v");
            if (apkV != null && !apkV.isEmpty()) {
                loginUri.appendQueryParameter("apk_v", apkV);
            }
            return loginUri.build().toString();
        } catch (Exception e) {
            return startUrl;
        }
    }

    /**
     * Hapus query param _r= dari URL supaya refresh-loop-nya gak numpuk param banyak.
     */
    private static String stripRefreshBuster(String url) {
        // Rebuilds the query without any _r value and keeps the other parameters, including
        // repeated values; a parse failure returns the input as is. Example: "?a=1&_r=9&a=2"
        // becomes "?a=1&a=2".
        if (url == null || url.isEmpty()) return url;
        try {
            Uri u = Uri.parse(url);
            Uri.Builder b = u.buildUpon().clearQuery();
            for (String name : u.getQueryParameterNames()) {
                if ("_r".equals(name)) continue;
                for (String v : u.getQueryParameters(name)) {
                    b.appendQueryParameter(name, v);
                }
            }
            return b.build().toString();
        } catch (Exception e) {
            return url;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // CookieManager is a singleton, so setAcceptCookie applies to every WebView in the app;
        // third-party cookies are enabled for this WebView only.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        // JavaScript must stay on for the evaluateJavascript injections and the BelvarexNative
        // bridge to work; media may start without a user tap.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Viewport lebar; zoom dimatikan untuk UI aplikasi.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Tandai WebView sebagai aplikasi lewat token user agent.
        String ua = settings.getUserAgentString();
        if (ua == null) ua = "";
        // Checking for either marker keeps the token from being appended twice.
        if (!ua.contains("RasioApp") && !ua.contains("BelvarexApp")) {
            settings.setUserAgentString(ua.trim() + " " + UA_TOKEN);
        }
        // JS bridge: folder download gambar + status notifikasi ke halaman web.
        webView.addJavascriptInterface(new BelvarexNativeBridge(), "BelvarexNative");

        // Downloads are routed by kind. APK URLs or package mime types go to ApkInstaller, video
        // downloads go to VideoDownloader with a derived file name, and everything else goes to
        // WebDownloadHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (ApkInstaller.looksLikeApkUrl(url) || (mimetype != null && mimetype.contains("android.package"))) {
                    ApkInstaller.downloadAndInstall(MainActivity.this, url);
                } else if (VideoDownloader.looksLikeVideoDownload(url, mimetype)) {
                    // This default is used when neither the Content-Disposition header nor the URL
                    // provides a name.
                    String filename = "belvarex-video.mp4";
                    if (contentDisposition != null && contentDisposition.contains("filename=")) {
                        // Takes everything after the 9 characters of "filename=" and removes the
                        // quotes. Example: attachment; filename="ep1.mp4" gives ep1.mp4.
                        int start = contentDisposition.indexOf("filename=") + 9;
                        String parsed = contentDisposition.substring(start).replace("\"", "").trim();
                        if (!parsed.isEmpty()) filename = parsed;
                    } else if (url != null && url.contains(".mp4")) {
                        // Example: ".../v/ep2.mp4?t=1" gives the text between the last '/' and the
                        // next '?', "ep2.mp4"; with no '?', everything after the slash is used.
                        int slash = url.lastIndexOf('/');
                        int end = url.indexOf('?', slash > 0 ? slash : 0);
                        String part = end > slash ? url.substring(slash + 1, end) : url.substring(slash + 1);
                        if (!part.isEmpty()) filename = part;
                    }
                    VideoDownloader.downloadFromUrl(MainActivity.this, webView, url, filename);
                } else {
                    WebDownloadHelper.enqueue(MainActivity.this, url, userAgent, contentDisposition, mimetype);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through handleExternalUrl: true cancels the WebView load and
                // false lets it proceed; a missing URL always proceeds.
                Uri uri = request != null ? request.getUrl() : null;
                if (uri == null) return false;
                return handleExternalUrl(uri);
            }

            // The string overload is kept alongside the request-based one, which only newer
            // WebViews call.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                return handleExternalUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // Shows 10% at once, so the bar appears before the first progress callback.
                progressBar.setProgress(10);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Stop refresh indicator — halaman selesai load (entah berhasil atau error fallback).
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                // Setelah fresh load dari refresh, restore cache default supaya page berikutnya lebih cepat.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                // Flush cookies sukses login supaya ke disk; restart APK gak logout shared session.
                CookieManager.getInstance().flush();
                // Sync FCM token ke WebView lagi supaya website bisa simpan ke fcm_token user yang sedang login.
                injectFcmTokenToPage();
                // Runs on every finished page; the script itself skips reinstalling when the
                // document already carries its hook.
                injectThemeColorSync();
                // If a native launch is waiting for goBack to leave a /play/ page, this is the
                // event that releases it.
                flushPendingNativeLaunch(url);
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reaching 100 hides the bar, and any lower value shows it again.
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A show request while one view is already up tears down the current view and
                // returns without showing the new one.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                // With nothing to show, the callback is told at once that the view is hidden, so
                // the page does not stay in a fullscreen state.
                if (view == null || rootLayout == null) {
                    if (callback != null) callback.onCustomViewHidden();
                    return;
                }

                // Entering fullscreen hides the WebView and progress bar and lays the custom view
                // over the whole rootLayout. It also keeps the screen on, turns pull-to-refresh
                // off and lets orientation follow the sensor.
                customView = view;
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                rootLayout.addView(customView, lp);
                // Layar tetap menyala selama mode video fullscreen.
                customView.setKeepScreenOn(true);
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception ignored) {}

                if (swipeRefresh != null) {
                    swipeRefresh.setEnabled(false);
                    swipeRefresh.setRefreshing(false);
                }
                setImmersiveFullscreen(true);
                setScreenOrientationMode("sensor");
            }

            @Override
            public void onHideCustomView() {
                // Does nothing when no custom view is up, so repeated calls from back handling and
                // the page have no effect.
                if (customView == null) return;

                // This runs while customView is still set, so setImmersiveFullscreen does not
                // re-enable pull-to-refresh itself; the line after does that explicitly.
                setImmersiveFullscreen(false);
                setScreenOrientationMode("portrait");
                if (swipeRefresh != null) swipeRefresh.setEnabled(true);
                rootLayout.removeView(customView);
                customView = null;

                if (customViewCallback != null) {
                    try {
                        customViewCallback.onCustomViewHidden();
                    } catch (Exception ignored) {}
                    customViewCallback = null;
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackValue, FileChooserParams fileChooserParams) {
                // A chooser that is still pending is answered with null first, because each
                // callback must receive exactly one value.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePathCallbackValue;
                Intent intent;
                try {
                    // If the parameters cannot produce an intent, it falls back to a generic
                    // picker for openable documents of any type.
                    intent = fileChooserParams.createIntent();
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                }
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQ);
                    return true;
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    return false;
                }
            }
        });
    }

    /**
     * @return true kalau APK mengambil alih navigasi; false kalau biar WebView memuat (host /in-app).
     */
    private boolean handleExternalUrl(Uri uri) {
        // Checks run in a fixed order and the first match wins: APK link, QRIS image path,
        // intent:, Chrome schemes, native_fail fallback, play route, in-app host, then external
        // schemes and hosts. Example: an in-app https link whose path parses as a play route goes
        // to the native player, not the WebView.
        if (uri == null) return false;
        String url = uri.toString();

        if (ApkInstaller.looksLikeApkUrl(url)) {
            ApkInstaller.downloadAndInstall(this, url);
            return true;
        }

        // The path is lowercased, so the derived file name is lowercase too.
        String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
        boolean isQrisRequest = path.contains("/wallet/qris/") || path.contains("/uploads/payment_wallet/qris");
        if (isQrisRequest) {
            String fileName = "QRIS_Belvarex.png";
            // Characters other than letters, digits, dot, underscore and hyphen become '_'.
            // Example: "/wallet/qris/inv-12" gives "QRIS_inv-12.png",
            // "/uploads/payment_wallet/qris_a.jpg" keeps "qris_a.jpg", and a path ending in '/'
            // keeps the default name.
            int slash = path.lastIndexOf('/');
            if (slash >= 0 && slash < path.length() - 1) {
                fileName = path.substring(slash + 1).replaceAll("[^a-zA-Z0-9._-]", "_");
                if (fileName.isEmpty()) fileName = "QRIS_Belvarex.png";
                if (!fileName.startsWith("qris") && !fileName.startsWith("QRIS")) {
                    fileName = "QRIS_" + fileName;
                }
                if (!fileName.toLowerCase().endsWith(".png") && !fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".jpeg")) {
                    fileName += ".png";
                }
            }
            WebDownloadHelper.downloadFromUrl(this, webView, url, fileName);
            return true;
        }

        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        String uriHost = uri.getHost() != null ? uri.getHost().toLowerCase() : "";

        // intent: URLs always return true, so the WebView never tries to load them, whether or not
        // an app or a fallback was opened.
        if ("intent".equals(scheme)) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Seperti browser: hanya activity BROWSABLE, tanpa komponen/selector dari halaman.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // If parsing or launching fails, the browser_fallback_url is taken from the query,
                // or from the S. extra inside the intent fragment, and opened with ACTION_VIEW.
                try {
                    String fallback = uri.getQueryParameter("browser_fallback_url");
                    if (fallback == null || fallback.isEmpty()) {
                        fallback = extractIntentFallback(url);
                    }
                    if (fallback != null && !fallback.isEmpty()) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browser);
                    }
                } catch (Exception ignored) {}
            }
            return true;
        }

        if ("googlechrome".equals(scheme) || "googlechromes".equals(scheme)) {
            // Skema Chrome: serahkan ke aplikasi yang menangani.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) {}
            return true;
        }

        // Checked before the play route, so a play URL carrying native_fail=1 or native_fail=true
        // loads as a web page instead of relaunching the native player.
        if (isNativeFailWebFallback(uri)) {
            // native_fail: player native gagal, biarkan WebView memuat halaman web.
            return false;
        }

        PlayRoute playRoute = PlayRoute.parse(uri);
        if (playRoute != null) {
            if ("melolo".equals(playRoute.platform)) {
                // Melolo: biarkan SPA di WebView.
                return false;
            }
            launchNativePlayer(playRoute, url);
            return true;
        }

        // In-app hosts reaching this point are not play routes or special paths, so they stay in
        // the WebView.
        if (AppSite.isInAppHost(uriHost)) {
            return false;
        }

        boolean webScheme = "http".equals(scheme) || "https".equals(scheme);
        boolean appScheme = "market".equals(scheme) || "whatsapp".equals(scheme) || "tel".equals(scheme)
                || "mailto".equals(scheme) || "sms".equals(scheme);
        boolean knownHost = uriHost.contains("wa.me") || uriHost.contains("api.whatsapp.com")
                || uriHost.contains("play.google.com") || uriHost.contains("whatsapp.com");
        // Skema aplikasi, atau URL web dengan host di luar situs aplikasi — buka lewat ACTION_VIEW.
        boolean shouldOpenExternally = appScheme
                || webScheme && (knownHost || !uriHost.isEmpty() && !AppSite.isInAppHost(uriHost));

        // A launch failure is swallowed but still returns true, so the WebView does not load the
        // link either.
        if (shouldOpenExternally) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) {}
            return true;
        }

        // Skema lain atau URL web tanpa host — muat di WebView.
        return false;
    }

    private static String extractIntentFallback(String url) {
        if (url == null) return null;
        String marker = "S.browser_fallback_url=";
        int start = url.indexOf(marker);
        if (start < 0) return null;
        start += marker.length();
        int end = url.indexOf(';', start);
        if (end < 0) end = url.length();
        try {
            return Uri.decode(url.substring(start, end));
        } catch (Exception e) {
            return null;
        }
    }

    private void scheduleNotificationPermission() {
        // Only API 33 and above have a runtime notification permission; earlier versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_NOTIF_ASKED, false)) return;
        // A permission already granted marks the prompt as done, so it is never shown later.
        if (ContextCompat.checkSelfPermission(this, PERMISSION_POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean(KEY_NOTIF_ASKED, true).apply();
            return;
        }

        // The runnable re-checks both conditions because they can change during the delay. It sets
        // the flag before starting the trampoline, so a failed start is not retried.
        pendingNotifPrompt = new Runnable() {
            @Override
            public void run() {
                SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
                if (p.getBoolean(KEY_NOTIF_ASKED, false)) return;
                if (ContextCompat.checkSelfPermission(MainActivity.this, PERMISSION_POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    p.edit().putBoolean(KEY_NOTIF_ASKED, true).apply();
                    return;
                }
                p.edit().putBoolean(KEY_NOTIF_ASKED, true).apply();
                // Minta izin lewat activity trampoline; status terbaru bisa dicek dari WebView
                // via BelvarexNative.areNotificationsEnabled().
                try {
                    Intent i = new Intent(MainActivity.this, RequestNotificationPermissionActivity.class);
                    startActivity(i);
                } catch (Exception ignored) {
                }
            }
        };
        // onDestroy removes this callback if it has not fired yet.
        mainHandler.postDelayed(pendingNotifPrompt, NOTIF_PROMPT_DELAY_MS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // History pruning is posted to run after this callback returns; other result codes from
        // the player are ignored.
        if (requestCode == REQ_NATIVE_PLAYER && resultCode == Activity.RESULT_OK) {
            mainHandler.post(this::pruneHistoryAfterNativePlayer);
            return;
        }
        // Results for other request codes, or with no pending chooser, are dropped.
        if (requestCode != FILE_CHOOSER_REQ || filePathCallback == null) return;
        Uri[] results = null;
        // A single pick comes back as the data URI, and a multi-pick as ClipData with one URI per
        // item. Cancel or missing data leaves results null, which the page sees as nothing chosen.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            } else if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            }
        }
        filePathCallback.onReceiveValue(results);
        // Cleared so the next onShowFileChooser does not answer this already-used callback.
        filePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video, then walks WebView history, and only then closes the
        // activity.
        if (customView != null) {
            WebChromeClient chrome = webView != null ? webView.getWebChromeClient() : null;
            if (chrome != null) {
                chrome.onHideCustomView();
            } else {
                setImmersiveFullscreen(false);
                if (rootLayout != null && customView != null) rootLayout.removeView(customView);
                customView = null;
                customViewCallback = null;
                if (webView != null) webView.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        if (intent == null) return;
        // Priority follows onCreate, except that install intents are handled before push and
        // deep-link routing here. A force-web URL returns first, and foreign deep links are
        // ignored instead of reloading the start page.
        String forceWebUrl = intent.getStringExtra(NativePlayerActivity.EXTRA_FORCE_WEB);
        if (isInAppWebUrl(forceWebUrl) && webView != null) {
            webView.loadUrl(forceWebUrl);
            return;
        }
        ApkInstaller.handleInstallIntent(this, intent);
        String pushUrl = resolvePushUrlFromIntent(intent);
        if (pushUrl != null && webView != null) {
            webView.loadUrl(pushUrl);
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) return;
        if (PlayRoute.parse(uri) != null && webView != null) {
            webView.loadUrl(uri.toString());
        } else if (webView != null && AppSite.isInAppUri(uri)) {
            webView.loadUrl(uri.toString());
        }
    }

    /** Drama APK: putar langsung; platform SPA-only turun ke WebView. */
    private void launchNativePlayer(PlayRoute route, String playUrl) {
        // Platforms that need the web player are simply loaded in the WebView.
        if (BelvarexApiClient.platformRequiresWebPlayer(route.platform)) {
            if (webView != null && playUrl != null && !playUrl.isEmpty()) {
                webView.loadUrl(playUrl);
            }
            return;
        }
        Runnable launch = () -> startNativePlayerActivity(route, playUrl);
        String currentUrl = webView != null ? webView.getUrl() : null;
        // When a /play/ page is showing and history allows, the WebView goes back first, so the
        // play page does not stay underneath the native player. The launch then waits for
        // onPageFinished on a non-play URL or for the 400 ms fallback, whichever comes first.
        if (webView != null && isPlayUrl(currentUrl) && webView.canGoBack()) {
            // Drops any earlier waiting launch, so only the newest route starts.
            clearPendingNativeLaunch();
            pendingNativeLaunch = launch;
            webView.goBack();
            // Whichever path runs first calls clearPendingNativeLaunch, which nulls the task and
            // cancels this timer, so the player starts only once.
            pendingNativeLaunchFallback = () -> {
                if (pendingNativeLaunch != null) {
                    Runnable task = pendingNativeLaunch;
                    clearPendingNativeLaunch();
                    task.run();
                }
            };
            mainHandler.postDelayed(pendingNativeLaunchFallback, NATIVE_LAUNCH_FALLBACK_MS);
        } else {
            launch.run();
        }
    }

    private void startNativePlayerActivity(PlayRoute route, String playUrl) {
        // The play URL is passed along with platform, book id and episode; a RESULT_OK back
        // triggers history pruning.
        Intent intent = new Intent(this, NativePlayerActivity.class);
        intent.putExtra(NativePlayerActivity.EXTRA_PLATFORM, route.platform);
        intent.putExtra(NativePlayerActivity.EXTRA_BOOK_ID, route.bookId);
        intent.putExtra(NativePlayerActivity.EXTRA_EPISODE, route.episode);
        intent.putExtra(NativePlayerActivity.EXTRA_PLAY_URL, playUrl);
        startActivityForResult(intent, REQ_NATIVE_PLAYER);
    }

    /**
     * Both fields are reset together, and the timer is also removed from the handler.
     */
    private void clearPendingNativeLaunch() {
        pendingNativeLaunch = null;
        if (pendingNativeLaunchFallback != null) {
            mainHandler.removeCallbacks(pendingNativeLaunchFallback);
            pendingNativeLaunchFallback = null;
        }
    }

    /**
     * Only a finished page that is not a /play/ URL releases the launch; the task is posted
     * instead of run inside the WebView callback.
     */
    private void flushPendingNativeLaunch(String pageUrl) {
        if (pendingNativeLaunch == null) return;
        if (!isPlayUrl(pageUrl)) {
            Runnable task = pendingNativeLaunch;
            clearPendingNativeLaunch();
            mainHandler.post(task);
        }
    }

    /** Buang entri /play/ berulang di riwayat WebView setelah pakai APK. */
    private void pruneHistoryAfterNativePlayer() {
        // Steps back once every 120 ms while the current page is a /play/ URL and history allows,
        // then collapses adjacent duplicates. Example: history [home, /play/a/1/1, /play/a/1/2]
        // takes two steps back to home.
        if (webView == null) return;
        if (isPlayUrl(webView.getUrl()) && webView.canGoBack()) {
            webView.goBack();
            mainHandler.postDelayed(this::pruneHistoryAfterNativePlayer, 120L);
            return;
        }
        collapseDuplicateHistoryEntries();
    }

    /**
     * Repeats while the entry just behind the current one has the same lowercased path, ignoring
     * host and query. Example: [/list, /drama/1?x=1, /drama/1] goes back once to /drama/1?x=1,
     * then stops because /list differs.
     */
    private void collapseDuplicateHistoryEntries() {
        if (webView == null || !webView.canGoBack()) return;
        String currentUrl = webView.getUrl();
        WebBackForwardList history = webView.copyBackForwardList();
        int currentIndex = history.getCurrentIndex();
        if (currentIndex <= 0 || currentUrl == null) return;
        WebHistoryItem previous = history.getItemAtIndex(currentIndex - 1);
        String previousUrl = previous != null ? previous.getUrl() : null;
        if (previousUrl != null && normalizeHistoryPath(previousUrl).equals(normalizeHistoryPath(currentUrl))) {
            webView.goBack();
            mainHandler.postDelayed(this::collapseDuplicateHistoryEntries, 120L);
        }
    }

    /**
     * A plain substring test, so /play/ anywhere in the URL matches, including in a query string.
     */
    private static boolean isPlayUrl(String url) {
        return url != null && url.contains("/play/");
    }

    /**
     * Only http or https URLs that AppSite accepts as in-app count; null, empty, other schemes and
     * parse errors all give false.
     */
    private static boolean isInAppWebUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() != null ? u.getScheme().toLowerCase(Locale.ROOT) : "";
            if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
            return AppSite.isInAppUri(u);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNativeFailWebFallback(Uri uri) {
        // Opaque URIs such as mailto: are rejected first, because Uri.getQueryParameter throws on
        // them. Only "1", or "true" in any case, enables the fallback.
        if (uri == null || uri.isOpaque()) return false;
        String flag = uri.getQueryParameter("native_fail");
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    private static String normalizeHistoryPath(String url) {
        if (url == null || url.isEmpty()) return "";
        try {
            String path = Uri.parse(url).getPath();
            return path != null ? path.toLowerCase(Locale.ROOT) : "";
        } catch (Exception e) {
            return url.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Ketuk notifikasi push → URL tujuan WebView.
     * chat / player_error ke halaman chat member atau admin.
     */
    private static String resolvePushUrlFromIntent(Intent intent) {
        if (intent == null) return null;
        // Tries string extras first, then any extra under the same key stored with another type,
        // converted with String.valueOf.
        String type = intent.getStringExtra("type");
        String url = intent.getStringExtra("url");
        if (intent.getExtras() != null) {
            if (type == null || type.isEmpty()) {
                Object t = intent.getExtras().get("type");
                if (t != null) type = String.valueOf(t);
            }
            if (url == null || url.isEmpty()) {
                Object u = intent.getExtras().get("url");
                if (u != null) url = String.valueOf(u);
            }
        }
        // An intent with neither type nor url is not a push, so null lets the caller go on to
        // deep-link handling; any intent carrying either extra is treated as a push.
        if ((type == null || type.isEmpty()) && (url == null || url.isEmpty())) {
            return null;
        }
        String normalizedType = type != null ? type.trim().toLowerCase() : "";
        String normalizedUrl = AppSite.normalizeOpenUrl(url);
        // Chat-type pushes ignore the exact URL and land on a fixed chat page: the admin page when
        // the URL contains "/admin/", and the member page otherwise. Example: type "player_error"
        // with no URL opens /member/chat.
        if ("chat".equals(normalizedType)
                || "player_error".equals(normalizedType)
                || normalizedUrl.contains("/member/chat")
                || normalizedUrl.contains("/admin/member-chat")) {
            if (normalizedUrl.contains("/admin/")) {
                return AppSite.absoluteUrl("/admin/member-chat");
            }
            return AppSite.absoluteUrl("/member/chat");
        }
        // Other in-app URLs under AppSite.BASE open as given; anything else, including foreign
        // URLs, falls back to /notifikasi.
        if (normalizedUrl.startsWith(AppSite.BASE) && isInAppWebUrl(normalizedUrl)) {
            return normalizedUrl;
        }
        return AppSite.absoluteUrl("/notifikasi");
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // Pauses this WebView's work while the activity is in the background; onResume resumes
            // it.
            webView.onPause();
        }
        // Pastikan cookies login sudah fully persisted sebelum app ke background / di-swipe-kill.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Called on every resume, so an install left unfinished gets another try each time the
        // activity returns.
        ApkInstaller.retryPendingInstall(this);
    }

    @Override
    protected void onDestroy() {
        // The prompt is removed so it cannot start an activity after destruction.
        if (pendingNotifPrompt != null) {
            mainHandler.removeCallbacks(pendingNotifPrompt);
            pendingNotifPrompt = null;
        }
        if (webView != null) {
            // The page is unloaded and the clients detached before destroy, then the field is
            // nulled so later posted runnables see the WebView as gone.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Example: dp(3) at density 2.75 is 8.25, which rounds to 8 px.
        return Math.round(value * density);
    }

    private void ensureNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Re-creating a channel with an existing id does not duplicate it, so this can run on
        // every start; the id is shared with BelvarexFirebaseMessagingService.
        NotificationChannel channel = new NotificationChannel(
                BelvarexFirebaseMessagingService.CHANNEL_ID,
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Order, chat, dan info Belvarex");
        nm.createNotificationChannel(channel);
    }

    /**
     * Ambil FCM registration token, simpan ke prefs, lalu suntik ke WebView.
     */
    private void refreshFcmToken() {
        // A failed or empty task leaves the previous token in place, which onCreate restored from
        // prefs.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            String token = task.getResult();
                            this.fcmToken = token;
                            SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                            sp.edit().putString(KEY_FCM_TOKEN, token).apply();
                            // Injection goes through the main handler because evaluateJavascript
                            // must run on the UI thread.
                            mainHandler.post(MainActivity.this::injectFcmTokenToPage);
                        }
                    });
        } catch (Exception ignored) {
            // Firebase belum siap — APK tetap jalan.
        }
    }

    /**
     * Runs after every page finish and after each token fetch, so pages that loaded before the
     * token arrived still receive it. The token is JSON-quoted into a JS string literal. The page
     * gets it as a global, as a belvarex-fcm-token event, and through a call to
     * belvarexRegisterFcmToken when that function exists.
     */
    private void injectFcmTokenToPage() {
        if (webView == null) return;
        String safe = jsonQuote(fcmToken != null ? fcmToken : "");
        String js = "(function(){try{window.__BELVAREX_FCM_TOKEN__=" + safe
                + ";window.dispatchEvent(new CustomEvent('belvarex-fcm-token',{detail:{token:window.__BELVAREX_FCM_TOKEN__}}));"
                + "if(typeof window.belvarexRegisterFcmToken==='function'){window.belvarexRegisterFcmToken(window.__BELVAREX_FCM_TOKEN__);}"
                + "}catch(e){}})();";
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    /** Sinkronkan warna status bar dengan meta theme-color halaman lewat BelvarexNative.setThemeColor. */
    private void injectThemeColorSync() {
        // The script installs its hook once per document; later calls on the same document only
        // re-run the sync. Non-player pages always push #0f0f0f. Pages whose body or html carries
        // a player class push their theme-color meta, or #0f0f0f when it is empty. A
        // MutationObserver re-syncs on meta content, html and body class changes, and head child
        // changes, so a meta swap updates the bar without a reload.
        if (webView == null) return;
        String js =
                "(function(){"
                        + "if(window.__belvarexThemeBarHook){try{window.__belvarexSyncThemeBar&&window.__belvarexSyncThemeBar();}catch(e){}return;}"
                        + "window.__belvarexThemeBarHook=1;"
                        + "function push(c){try{if(c&&window.BelvarexNative&&typeof window.BelvarexNative.setThemeColor==='function'){window.BelvarexNative.setThemeColor(String(c));}}catch(e){}}"
                        + "function isPlayer(){var b=document.body,h=document.documentElement;return!!(b&&(b.classList.contains('player-page-mode')||b.classList.contains('sp-player-page')))||!!(h&&(h.classList.contains('player-page-mode')||h.classList.contains('sp-player-page')));}"
                        + "function read(){var m=document.querySelector('meta[name=\"theme-color\"]');return m?m.getAttribute('content'):'';}"
                        + "window.__belvarexSyncThemeBar=function(){if(!isPlayer()){push('#0f0f0f');return;}push(read()||'#0f0f0f');};"
                        + "window.__belvarexSyncThemeBar();"
                        + "try{var obs=new MutationObserver(function(){window.__belvarexSyncThemeBar();});"
                        + "var meta=document.querySelector('meta[name=\"theme-color\"]');"
                        + "if(meta){obs.observe(meta,{attributes:true,attributeFilter:['content']});}"
                        + "if(document.documentElement){obs.observe(document.documentElement,{attributes:true,attributeFilter:['class'],subtree:false});}"
                        + "if(document.body){obs.observe(document.body,{attributes:true,attributeFilter:['class']});}"
                        + "if(document.head){obs.observe(document.head,{childList:true,subtree:true});}"
                        + "}catch(e){}"
                        + "})();";
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    /** Lebar layar Android besar (tablet): biarkan landscape, bukan portrait locked. */
    private boolean isTabletDevice() {
        // A smallest width of 600 dp or more counts as a tablet; any error counts as a phone.
        try {
            return getResources().getConfiguration().smallestScreenWidthDp >= 600;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Also reachable from the page through the bridge, so it repeats the orientation and
     * pull-to-refresh changes that onShowCustomView makes.
     */
    private void setImmersiveFullscreen(boolean enabled) {
        try {
            if (enabled) {
                setScreenOrientationMode("sensor");
                if (swipeRefresh != null) {
                    swipeRefresh.setEnabled(false);
                    swipeRefresh.setRefreshing(false);
                }
            } else {
                setScreenOrientationMode("portrait");
                // Pull-to-refresh is only re-enabled when no custom view is up; canChildScrollUp
                // still blocks the gesture while the page has it disabled.
                if (swipeRefresh != null && customView == null) swipeRefresh.setEnabled(true);
            }
            Window window = getWindow();
            if (window == null) return;
            View decor = window.getDecorView();
            if (enabled) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Fullscreen total tanpa bar atas di WebView web player.
                WindowCompat.setDecorFitsSystemWindows(window, false);
                // Edge-to-edge with black bars, then the bars are hidden; a swipe shows them only
                // briefly.
                window.setStatusBarColor(0xFF000000);
                window.setNavigationBarColor(0xFF000000);
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(window, decor);
                if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                    controller.setSystemBarsBehavior(
                            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    // Legacy visibility flags, used only when no insets controller is available.
                    decor.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(window, decor);
                if (controller != null) {
                    controller.show(WindowInsetsCompat.Type.systemBars());
                } else {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                // Forced, so the status color, navigation color and decor fitting are restored
                // even when lastStatusBarColor has not changed.
                applySystemBarColors(lastStatusBarColor, true);
            }
        } catch (Exception ignored) {
            // window belum siap — abaikan
        }
    }

    private void setScreenOrientationMode(String mode) {
        // Null maps to portrait, and the value is trimmed and lowercased, so " Landscape " selects
        // sensor landscape. Unknown strings fall to the portrait branch, which leaves orientation
        // unspecified on tablets.
        String key = mode == null ? "portrait" : mode.trim().toLowerCase();
        try {
            int orientation;
            if ("landscape".equals(key) || "landscape-primary".equals(key)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else if ("sensor".equals(key) || "fullsensor".equals(key) || "user".equals(key)) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            } else {
                // Portrait: HP dikunci portrait; tablet dibiarkan bebas (unspecified).
                if (isTabletDevice()) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
            setRequestedOrientation(orientation);
        } catch (Exception ignored) {
            // orientation optional — abaikan kalau activity finishing
        }
    }

    private void applySystemBarColors(int color, boolean force) {
        // Alpha is forced to full, so 0x00123456 becomes 0xFF123456. Without force, an unchanged
        // color returns early, which makes repeated setThemeColor calls cheap.
        int opaque = color | 0xFF000000;
        if (opaque == lastStatusBarColor && !force) return;
        lastStatusBarColor = opaque;
        try {
            Window window = getWindow();
            if (window == null) return;
            // Bar atas tampil solid + region di bawah icon; gak transparan.
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.setStatusBarColor(opaque);
            // Only forced calls reset the navigation bar to CINEMATIC_BAR; page theme colors
            // change the status bar alone.
            if (force) {
                window.setNavigationBarColor(CINEMATIC_BAR);
            }
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (controller != null) {
                // "light" is true for dark colors: luminance under 0.45 gives light icons,
                // otherwise dark icons. Example: CINEMATIC_BAR has luminance of about 0.005, so
                // its icons are light. Navigation bar icons are always light.
                boolean light = ColorUtils.calculateLuminance(opaque) < 0.45;
                controller.setAppearanceLightStatusBars(!light);
                controller.setAppearanceLightNavigationBars(false);
            }
        } catch (Exception ignored) {
            // window belum siap / API tidak mendukung
        }
    }

    /**
     * Accepts #hex forms that Color.parseColor understands, with #RGB expanded first, and rgb() or
     * rgba() with at least three numbers. Anything else, including named colors, returns the
     * fallback. Example: "#abc" becomes "#aabbcc", and "rgb(300, -5, 12.6)" clamps to (255, 0,
     * 13); an rgba alpha part is ignored.
     */
    private static int parseCssColor(String raw, int fallback) {
        if (raw == null) return fallback;
        String s = raw.trim();
        if (s.isEmpty()) return fallback;
        try {
            if (s.startsWith("#")) {
                if (s.length() == 4) {
                    // #RGB
                    char r = s.charAt(1);
                    char g = s.charAt(2);
                    char b = s.charAt(3);
                    s = "#" + r + r + g + g + b + b;
                }
                return Color.parseColor(s);
            }
            if (s.regionMatches(true, 0, "rgb", 0, 3)) {
                int o = s.indexOf('(');
                int c = s.indexOf(')');
                if (o >= 0 && c > o) {
                    String[] parts = s.substring(o + 1, c).split(",");
                    if (parts.length >= 3) {
                        int red = Math.round(Float.parseFloat(parts[0].trim()));
                        int green = Math.round(Float.parseFloat(parts[1].trim()));
                        int blue = Math.round(Float.parseFloat(parts[2].trim()));
                        return Color.rgb(
                                Math.max(0, Math.min(255, red)),
                                Math.max(0, Math.min(255, green)),
                                Math.max(0, Math.min(255, blue)));
                    }
                }
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled. Example: a"b becomes "a\"b" with the outer quotes included.
     */
    private static String jsonQuote(String value) {
        if (value == null) return "\"\"";
        return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                + "\"";
    }

    private final class BelvarexNativeBridge {
        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            try {
                return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public String notificationPermission() {
            // Reports only "granted" or "denied", based on whether notifications are enabled for
            // the app.
            if (areNotificationsEnabled()) return "granted";
            return "denied";
        }

        @JavascriptInterface
        public String getFcmToken() {
            // Reads the volatile field directly, so the page sees the latest token even before the
            // next injection.
            return fcmToken != null ? fcmToken : "";
        }

        @JavascriptInterface
        public int getApkVersionCode() {
            try {
                // Uses the int versionCode field; 0 signals that the lookup failed.
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }

        /** Di-post ke UI thread karena JS interface jalan di thread WebView binder. */
        @JavascriptInterface
        public void installApkFromUrl(String url) {
            if (url == null || url.trim().isEmpty()) return;
            // Hanya APK dari situs aplikasi sendiri.
            if (!isInAppWebUrl(url.trim())) return;
            final String target = url.trim();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ApkInstaller.downloadAndInstall(MainActivity.this, target);
                }
            });
        }

        /** Unduh MP4 dari URL lewat VideoDownloader. */
        @JavascriptInterface
        public void downloadVideoFromUrl(String url, String filename) {
            if (url == null || url.trim().isEmpty()) return;
            final String target = url.trim();
            // A null name falls back to the default; a non-null name is passed trimmed.
            final String name = filename != null ? filename.trim() : "belvarex-video.mp4";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    VideoDownloader.downloadFromUrl(MainActivity.this, webView, target, name);
                }
            });
        }

        @JavascriptInterface
        public void downloadFileFromUrl(String url, String filename) {
            if (url == null || url.trim().isEmpty()) return;
            final String target = url.trim();
            // A null or blank name falls back to the QRIS default name.
            final String name = filename != null && !filename.trim().isEmpty() ? filename.trim() : "QRIS_Belvarex.png";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebDownloadHelper.downloadFromUrl(MainActivity.this, webView, target, name);
                }
            });
        }

        @JavascriptInterface
        public void downloadFileFromBase64(String base64, String filename) {
            if (base64 == null || base64.trim().isEmpty()) return;
            final String b64 = base64.trim();
            final String name = filename != null && !filename.trim().isEmpty() ? filename.trim() : "QRIS_Belvarex.png";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebDownloadHelper.downloadFromBase64(MainActivity.this, b64, name);
                }
            });
        }

        /** Player web fallback: JS kirim video per chunk → disimpan lewat VideoDownloader. */
        @JavascriptInterface
        public void beginVideoSave(String meta) {
            // The page saves a video in three calls: begin with metadata, append chunks, then
            // finish. These run on the bridge thread without posting. A begin failure is reported
            // back to the page with the exception message, or "gagal" when there is none. Chunk
            // failures are dropped silently.
            try {
                VideoDownloader.beginVideoSave(meta);
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : "gagal";
                VideoDownloader.notifyFailure(webView, message);
            }
        }

        @JavascriptInterface
        public void appendVideoChunk(String chunk) {
            try {
                VideoDownloader.appendVideoChunk(chunk);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void finishVideoSave() {
            VideoDownloader.finishVideoSave(MainActivity.this, webView);
        }

        @JavascriptInterface
        public boolean canDownloadFile() {
            // Always answers true.
            return true;
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            // Unlike the automatic prompt, this ignores KEY_NOTIF_ASKED and opens the trampoline
            // every time the page asks.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent i = new Intent(MainActivity.this, RequestNotificationPermissionActivity.class);
                        startActivity(i);
                    } catch (Exception ignored) {}
                }
            });
        }

        /**
         * Warna status bar dari CSS halaman; ikon terang/gelap dari luminance.
         */
        @JavascriptInterface
        public void setThemeColor(final String cssColor) {
            final String parsed = cssColor != null ? cssColor.trim() : "";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Parsed on the main thread with the current color as fallback, so an
                    // unparsable value leaves the bar unchanged.
                    applySystemBarColors(parseCssColor(parsed, lastStatusBarColor), false);
                }
            });
        }

        /**
         * Toggle pull-to-refresh per halaman. false → nonaktif,
         * true → aktif lagi (kecuali sedang video fullscreen).
         */
        @JavascriptInterface
        public void setPullRefreshEnabled(final boolean on) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the null check, so canChildScrollUp honors it even
                    // without the layout; re-enabling is skipped while a custom view is up.
                    pullRefreshBlockedByWeb = !on;
                    if (swipeRefresh == null) return;
                    if (!on) {
                        // Langsung matikan supaya gak ada indicator yang kerasa nyangkut di UI player.
                        swipeRefresh.setRefreshing(false);
                        swipeRefresh.setEnabled(false);
                    } else if (customView == null) {
                        swipeRefresh.setEnabled(true);
                    }
                }
            });
        }

        /**
         * Toggle FLAG_KEEP_SCREEN_ON dari halaman web.
         */
        @JavascriptInterface
        public void setKeepScreenOn(final boolean keepOn) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (keepOn) {
                            // Independent of fullscreen mode; onShowCustomView and
                            // setImmersiveFullscreen also add or clear this same flag.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

        /** Player fullscreen web: sembunyikan / tampilkan system bar. */
        @JavascriptInterface
        public void setImmersiveFullscreen(final boolean enabled) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Qualified with MainActivity.this because this bridge method has the same
                    // name and would otherwise call itself.
                    MainActivity.this.setImmersiveFullscreen(enabled);
                }
            });
        }

        @JavascriptInterface
        public void setScreenOrientation(final String mode) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setScreenOrientationMode(mode);
                }
            });
        }

        /**
         * Brightness slider di web player fullscreen. Nilai 0.0-1.0, atau <0 untuk reset ke system default.
         */
        @JavascriptInterface
        public void setScreenBrightness(final float value) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        if (value < 0f) {
                            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        } else {
                            // Clamped to 0.05..1, so 0.0 becomes 0.05 and 1.7 becomes 1.0; a
                            // negative value hands brightness back to the system setting.
                            lp.screenBrightness = Math.max(0.05f, Math.min(1f, value));
                        }
                        getWindow().setAttributes(lp);
                    } catch (Exception ignored) {}
                }
            });
        }

        /**
         * Buka halaman setting notifikasi aplikasi (untuk user yang udah denied permission POST_NOTIFICATIONS).
         * Fallback ke App Info kalau intent APP_NOTIFICATION_SETTINGS gak ke-handle.
         */
        @JavascriptInterface
        public void openNotificationSettings() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Tries the app notification settings screen first and, if that throws,
                        // the app details screen.
                        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception e) {
                        try {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception ignored) {}
                    }
                }
            });
        }


        @JavascriptInterface
        public void openNativePlayer(final String platform, final String bookId, final int episode) {
            // Validation and URL building happen on the bridge thread, and only the launch is
            // posted. The platform is trimmed and lowercased; a blank platform or book id, or a
            // web-only platform, is ignored.
            if (platform == null || platform.trim().isEmpty() || bookId == null || bookId.trim().isEmpty()) return;
            final String p = platform.trim().toLowerCase(Locale.ROOT);
            if (BelvarexApiClient.platformRequiresWebPlayer(p)) return;
            final PlayRoute route = PlayRoute.of(p, bookId.trim(), episode);
            // "idrama" routes use /watch/ and every other platform uses /play/; the URL is built
            // from the fields of the route that PlayRoute.of returns.
            final String playUrl = AppSite.BASE + ("idrama".equals(p) ? "/watch/" : "/play/") + route.platform + "/" + route.bookId + "/" + route.episode;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    launchNativePlayer(route, playUrl);
                }
            });
        }

        @JavascriptInterface
        public void shareText(final String text) {
            // Blank text is dropped before posting; the share sheet title is "Bagikan".
            final String msg = text != null ? text.trim() : "";
            if (msg.isEmpty()) return;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, msg);
                        startActivity(Intent.createChooser(send, "Bagikan"));
                    } catch (Exception ignored) {}
                }
            });
        }
    }
}
