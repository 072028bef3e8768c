/*
 * Robolectric tests for BelvarexFirebaseMessagingService, called directly as Firebase would, and
 * for MainActivity's side of the token and the notification permission. Each message goes in
 * through onMessageReceived and must come out as exactly one notification on the service's
 * channel. That notification's saved content intent then starts MainActivity, and the test reads
 * the URL it loads. The token from onNewToken is read back through the bridge and from the scripts
 * given to the page. RecordingWebView is installed for the whole class because the stock shadow
 * keeps only the last evaluated script.
 */
package com.belvarex.top.twa;

import static com.belvarex.top.twa.TestSupport.bridge;
import static com.belvarex.top.twa.TestSupport.startMain;
import static com.belvarex.top.twa.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The push service as Firebase calls it, and MainActivity's side of the token and the permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.RecordingWebView.class)
public class PushTest {
    private static final String SITE = "https://streamhub.example";

    /** Keeps every script the app runs in the page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single test; the token test clears it before its page load.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calls through so that the stock shadow still records the last script and its
            // callback.
            super.evaluateJavascript(script, callback);
        }
    }

    private static BelvarexFirebaseMessagingService service() {
        // Builds and creates the service without binding it; its methods are then called directly.
        return Robolectric.buildService(BelvarexFirebaseMessagingService.class).create().get();
    }

    private static Notification onlyNotification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(BelvarexFirebaseMessagingService.CHANNEL_ID, posted.get(0).getChannelId());
        return posted.get(0);
    }

    private static String loadedOnTap(Notification n) throws Exception {
        // The intent saved in the PendingIntent is started as MainActivity, so the test sees the
        // page a tap would open.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        return shadowOf(webView(startMain(open))).getLastLoadedUrl();
    }

    @Test
    public void newTokenIsSavedAndHandedToThePage() throws Exception {
        // A token saved before any activity exists is still returned by getFcmToken, so it is kept
        // outside the service.
        service().onNewToken("tok-123");
        MainActivity a = startMain(null);
        assertEquals("tok-123", bridge(a, "getFcmToken"));
        WebView web = webView(a);
        RecordingWebView.scripts.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, SITE + "/");
        // One of the scripts injected after the page finishes assigns the token to
        // __BELVAREX_FCM_TOKEN__ as a quoted string.
        assertTrue(RecordingWebView.scripts.stream().anyMatch(s -> s.contains("__BELVAREX_FCM_TOKEN__=\"tok-123\"")));
    }

    @Test
    public void chatMessageNotificationOpensTheChat() throws Exception {
        // A data-only chat message takes its title from the data, and a tap opens the member chat
        // page.
        service().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("type", "chat").addData("title", "Pesan baru").addData("body", "Halo").build());
        Notification n = onlyNotification();
        assertEquals("Pesan baru", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SITE + "/member/chat", loadedOnTap(n));
    }

    @Test
    public void siteUrlMessageOpensThatPage() throws Exception {
        // A relative url in the data is resolved against SITE.
        service().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("type", "order").addData("url", "/drama/1001?ep=2").build());
        assertEquals(SITE + "/drama/1001?ep=2", loadedOnTap(onlyNotification()));
    }

    @Test
    public void emptyDataTitleKeepsTheNotificationTitle() {
        Bundle bundle = new Bundle();
        // The gcm.n keys give the message a notification part with its own title and body, beside
        // its data fields.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Promo");
        bundle.putString("gcm.n.body", "Diskon VIP");
        bundle.putString("title", "");
        bundle.putString("url", SITE + ".other.example/x");
        // The empty data title does not replace the notification title. A url on a host that only
        // begins with the site's text becomes the notifications page in the intent's url extra.
        service().onMessageReceived(new RemoteMessage(bundle));
        Notification n = onlyNotification();
        assertEquals("Promo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SITE + "/notifikasi", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void permissionIsAskedOnceAfterTheFirstStart() throws Exception {
        MainActivity first = startMain(null);
        // The prompt is posted with a delay: nothing has started by 2.7 s, and the permission
        // activity has started by 2.8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2700));
        assertNull(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent prompt = shadowOf(first).getNextStartedActivity();
        assertEquals(RequestNotificationPermissionActivity.class.getName(), prompt.getComponent().getClassName());

        // A second start asks nothing, so the first ask is remembered across starts.
        MainActivity second = startMain(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(second).getNextStartedActivity());

        RequestNotificationPermissionActivity asking =
                Robolectric.buildActivity(RequestNotificationPermissionActivity.class, prompt).setup().get();
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(asking.isFinishing());
        // A denied result (-1, PackageManager.PERMISSION_DENIED) still finishes the prompt
        // activity.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        assertTrue(asking.isFinishing());
    }

    @Test
    public void bridgeTellsAndOpensTheNotificationState() throws Exception {
        MainActivity a = startMain(null);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // With notifications off, areNotificationsEnabled is false and notificationPermission
        // reports denied; turning them on gives granted.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(false, bridge(a, "areNotificationsEnabled"));
        assertEquals("denied", bridge(a, "notificationPermission"));
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals("granted", bridge(a, "notificationPermission"));

        // requestNotificationPermission starts the prompt activity at once.
        // openNotificationSettings opens the app's notification settings page for this package.
        bridge(a, "requestNotificationPermission");
        assertEquals(RequestNotificationPermissionActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        bridge(a, "openNotificationSettings");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.belvarex.top.twa", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
