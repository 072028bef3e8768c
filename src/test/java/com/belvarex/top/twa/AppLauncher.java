package com.belvarex.top.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The app's start (README): MainActivity launched as Android launches it, under Robolectric, with the
 * site's stand-in answering. -Durl=... is the launch intent's data; -Dtap=... is a link tapped in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The device's setting: this app may install APKs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        String url = System.getProperty("url", "");
        MainActivity main = TestSupport.startMain(url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("WebView loaded: " + shadowOf(TestSupport.webView(main)).getLastLoadedUrl());

        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            System.out.println("Tapped " + tap + (TestSupport.tap(main, tap) ? ": the app took it" : ": left to the WebView"));
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            System.out.println("WebView loaded: " + shadowOf(TestSupport.webView(main)).getLastLoadedUrl());
        }
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            System.out.println("Started: " + started + " " + started.getExtras());
            if (started.getComponent() != null && started.getComponent().getClassName().equals(NativePlayerActivity.class.getName())) {
                showPlayer(started);
            }
        }
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        for (File f : downloads != null ? downloads : new File[0]) {
            System.out.println("Downloads: " + f.getName() + " (" + f.length() + " bytes)");
        }
        System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
    }

    private static void showPlayer(Intent intent) throws Exception {
        NativePlayerActivity player = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup().get();
        PlayerView view = player.findViewById(R.id.playerView);
        TextView notice = player.findViewById(R.id.txtPlaybackNotice);
        for (int i = 0; i < 100 && view.getPlayer().getCurrentMediaItem() == null && !notice.isShown() && !player.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        MediaItem item = view.getPlayer().getCurrentMediaItem();
        System.out.println("Player: " + ((TextView) player.findViewById(R.id.txtEpisode)).getText()
                + ", stream " + (item != null ? item.localConfiguration.uri : "none")
                + (notice.isShown() ? ", notice: " + notice.getText() : "")
                + (player.isFinishing() ? ", closed" : ""));
    }
}
