/*
 * Receives push messages, stores each new FCM registration token in shared preferences, and turns
 * each message into a high-priority notification that opens MainActivity at a URL. Title, body,
 * type and URL start from defaults, are overridden by the notification payload and then by
 * non-empty data fields, and the URL is normalized and then limited by resolvePushOpenUrl.
 * ensureChannel runs before each notification is built, so the channel exists on Android 8 and
 * later.
 */
package com.belvarex.top.twa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BelvarexFirebaseMessagingService extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "belvarex_push";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each new token overwrites fcm_token, so the preference always holds the newest token;
        // apply() writes in the background.
        SharedPreferences prefs = getSharedPreferences("belvarex_webview_prefs", MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        ensureChannel();

        String title = "Streamhub";
        String body = "";
        String type = "info";
        String openUrl = AppSite.absoluteUrl("/notifikasi");

        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody() != null) body = message.getNotification().getBody();
        }
        Map<String, String> data = message.getData();
        if (data != null) {
            // Data fields override the notification payload, and empty values are skipped so they
            // don't blank out the defaults.
            if (data.containsKey("title") && !data.get("title").isEmpty()) title = data.get("title");
            if (data.containsKey("body") && !data.get("body").isEmpty()) body = data.get("body");
            if (data.containsKey("type") && !data.get("type").isEmpty()) type = data.get("type");
            if (data.containsKey("url") && !data.get("url").isEmpty()) {
                openUrl = data.get("url");
            }
        }
        openUrl = resolvePushOpenUrl(type, AppSite.normalizeOpenUrl(openUrl));

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.setData(Uri.parse(openUrl));
        openIntent.putExtra("url", openUrl);
        openIntent.putExtra("type", type);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack instead of
        // stacking a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A time-based request code keeps each PendingIntent distinct; with FLAG_UPDATE_CURRENT, a
        // shared request code would replace the URL extras of earlier notifications.
        PendingIntent pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending);

        try {
            // The id comes from the current time modulo Integer.MAX_VALUE, so messages don't
            // replace each other unless they arrive in the same millisecond; a SecurityException
            // from posting is swallowed so the service doesn't crash.
            NotificationManagerCompat.from(this).notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), nb.build());
        } catch (SecurityException ignored) {
        }
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26, and creating a channel that already exists
        // only updates its name and description, so calling this for every message is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID,
                        getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH
                );
                ch.setDescription("Order, chat, dan info Belvarex");
                nm.createNotificationChannel(ch);
            }
        }
    }

    private static String resolvePushOpenUrl(String type, String rawUrl) {
        String t = type == null ? "" : type.trim().toLowerCase();
        String u = rawUrl == null ? "" : rawUrl.trim();
        // Chat and player-error pushes ignore the given path: a URL containing /admin/ opens the
        // admin member chat, and any other URL opens the member chat.
        if ("chat".equals(t) || "player_error".equals(t)) {
            if (u.contains("/admin/")) {
                return AppSite.absoluteUrl("/admin/member-chat");
            }
            return AppSite.absoluteUrl("/member/chat");
        }
        // Other types keep the URL only when it starts with the site base and AppSite accepts it
        // as in-app; for example, a URL on another host falls back to /notifikasi.
        return u.startsWith(AppSite.BASE) && AppSite.isInAppUri(Uri.parse(u)) ? u : AppSite.absoluteUrl("/notifikasi");
    }
}
