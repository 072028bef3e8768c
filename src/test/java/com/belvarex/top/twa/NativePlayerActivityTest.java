/*
 * Robolectric tests that reach NativePlayerActivity the way the app does: a play link is tapped in
 * MainActivity and the intent it starts is used to build the player. The player gets its episode
 * data in the background, so tests poll with waitFor. Where the Media3 player's own clock must
 * advance for load errors and retries, they use runPlayerUntil instead. Checks read the player's
 * current MediaItem, the activity's views, the intents it starts and its result code. The last
 * test calls BelvarexApiClient directly after starting site.SiteServer.
 */
package com.belvarex.top.twa;

import static com.belvarex.top.twa.TestSupport.startMain;
import static com.belvarex.top.twa.TestSupport.tap;
import static com.belvarex.top.twa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** The episode player as MainActivity starts it, with the site's stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    private static final String SITE = "https://streamhub.example";

    /** A play link tapped in the page, and the player started from the intent MainActivity sent. */
    private static ActivityController<NativePlayerActivity> start(String playPath) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        MainActivity main = startMain(null);
        assertTrue(tap(main, SITE + playPath));
        // The next started activity is the player intent MainActivity built from the tap, so the
        // player gets exactly the extras the app sends.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
    }

    private static NativePlayerActivity open(String playPath) throws Exception {
        return start(playPath).get();
    }

    private static Player player(Activity a) {
        return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    /** The stream the player was given once the site answered. */
    private static MediaItem.LocalConfiguration playing(Activity a, String url) throws Exception {
        // Waits until the current item's URI is exactly SITE plus the given path. It then returns
        // that item's local configuration for mime type and subtitle checks.
        waitFor(() -> player(a).getCurrentMediaItem() != null
                && player(a).getCurrentMediaItem().localConfiguration.uri.toString().equals(SITE + url));
        return player(a).getCurrentMediaItem().localConfiguration;
    }

    private static Intent webFallback(Activity a) throws Exception {
        Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it polled, because getNextStartedActivity
        // consumes it. A web fallback must target MainActivity, and the player finishes itself as
        // it hands off.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(a.isFinishing());
        return started[0];
    }

    /** Lets the player's clock run, so that its load errors and retries happen. */
    private static void runPlayerUntil(BooleanSupplier condition) throws Exception {
        // Runs at most 100 rounds of one simulated second each, and the short real sleep lets
        // background threads post their work between rounds. It returns quietly if the condition
        // never holds, so callers check afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    /**
     * Prev and next are Media3's own control buttons inside the PlayerView, so they are looked up
     * under it by the Media3 ids.
     */
    private static void clickExo(Activity a, int id) {
        a.findViewById(R.id.playerView).findViewById(id).performClick();
    }

    @Test
    public void episodePlaysItsStreamWithIndonesianSubtitles() throws Exception {
        // Episode 1's HLS stream gets the M3U8 mime type and a VTT subtitle tagged id and selected
        // by default, and the label reads EP 1.
        NativePlayerActivity a = open("/play/dramabox/1001/1");
        MediaItem.LocalConfiguration item = playing(a, "/media/1001/ep1.m3u8");
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType);
        MediaItem.SubtitleConfiguration sub = item.subtitleConfigurations.get(0);
        assertEquals(SITE + "/media/1001/ep1.vtt", sub.uri.toString());
        assertEquals(MimeTypes.TEXT_VTT, sub.mimeType);
        assertEquals("id", sub.language);
        assertEquals(C.SELECTION_FLAG_DEFAULT, sub.selectionFlags);
        assertEquals("EP 1", ((TextView) a.findViewById(R.id.txtEpisode)).getText().toString());
    }

    @Test
    public void iDramaPlaysItsHlsUrl() throws Exception {
        // A /watch/idrama link reaches the same player and also gets its HLS URL with a VTT
        // subtitle.
        NativePlayerActivity a = open("/watch/idrama/3003/1");
        MediaItem.LocalConfiguration item = playing(a, "/media/3003/ep1.m3u8");
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType);
        assertEquals(SITE + "/media/3003/ep1.vtt", item.subtitleConfigurations.get(0).uri.toString());
    }

    @Test
    public void detailFillsTheGridAndAPickedCellPlays() throws Exception {
        NativePlayerActivity a = open("/play/dramabox/1001/1");
        TextView badge = a.findViewById(R.id.txtEpBadge);
        // The badge becomes visible once the detail reply is in, and it shows the episode count,
        // 4.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("4", badge.getText().toString());
        a.findViewById(R.id.btnEpisodes).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.episodeDrawer).getVisibility());
        assertEquals("Cinta di Ujung Senja", ((TextView) a.findViewById(R.id.txtDrawerTitle)).getText().toString());
        RecyclerView grid = a.findViewById(R.id.recyclerEpisodeGrid);
        // Robolectric does no layout by itself, so the grid is measured and laid out by hand
        // before view holders exist. Adapter position 2 is episode 3.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        View cell = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("3", ((TextView) cell.findViewById(R.id.txtEpNum)).getText().toString());
        // Picking a cell closes the drawer and plays that episode; for episode 3 the stream is the
        // 720 variant.
        cell.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.episodeDrawer).getVisibility());
        assertEquals(MimeTypes.APPLICATION_M3U8, playing(a, "/media/1001/ep3-720.m3u8").mimeType);
    }

    @Test
    public void nextAndPreviousStepUntilTheSiteHasNoMore() throws Exception {
        NativePlayerActivity a = open("/play/dramabox/1001/2");
        // Episode 2's subtitle comes out as SubRip, so the subtitle mime type follows each episode
        // rather than always being VTT.
        assertEquals(MimeTypes.APPLICATION_SUBRIP, playing(a, "/media/1001/ep2.m3u8").subtitleConfigurations.get(0).mimeType);
        TextView badge = a.findViewById(R.id.txtEpBadge);
        // Waiting for the badge means the episode list has arrived before prev and next are
        // pressed.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // Prev from episode 2 plays episode 1, then next steps through 2, 3 and 4. Episode 3 plays
        // its 720 stream, and episode 4 has only an MP4, which gets no mime type.
        clickExo(a, androidx.media3.ui.R.id.exo_prev);
        playing(a, "/media/1001/ep1.m3u8");
        clickExo(a, androidx.media3.ui.R.id.exo_next);
        playing(a, "/media/1001/ep2.m3u8");
        clickExo(a, androidx.media3.ui.R.id.exo_next);
        playing(a, "/media/1001/ep3-720.m3u8");
        clickExo(a, androidx.media3.ui.R.id.exo_next);
        assertNull("the MP4 fallback is played as a file", playing(a, "/media/1001/ep4.mp4").mimeType);
        // Next past the last episode shows the finished notice and moves the label to EP 5, but
        // keeps the activity open.
        clickExo(a, androidx.media3.ui.R.id.exo_next);
        TextView notice = a.findViewById(R.id.txtPlaybackNotice);
        waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Video sudah selesai.", notice.getText().toString());
        assertEquals("EP 5", ((TextView) a.findViewById(R.id.txtEpisode)).getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void lockedAndWebOnlyEpisodesGoToTheWebPlayerAndApkOnlyCloses() throws Exception {
        // Episodes 2 and 3 of reelshort 2002 hand the plain play URL to MainActivity as
        // force_web_url. Episode 4 finishes the player without starting anything.
        assertEquals(SITE + "/play/reelshort/2002/2",
                webFallback(open("/play/reelshort/2002/2")).getStringExtra("force_web_url"));
        assertEquals(SITE + "/play/reelshort/2002/3",
                webFallback(open("/play/reelshort/2002/3")).getStringExtra("force_web_url"));
        NativePlayerActivity apkOnly = open("/play/reelshort/2002/4");
        waitFor(apkOnly::isFinishing);
        assertNull(shadowOf(apkOnly).getNextStartedActivity());
    }

    @Test
    public void muteTogglesTheIconAndLabel() throws Exception {
        // Playback starts unmuted. Each tap flips the volume between 0 and 1 and swaps the icon,
        // and the label reads Mute while muted and Suara otherwise.
        NativePlayerActivity a = open("/play/dramabox/1001/1");
        ImageView icon = a.findViewById(R.id.imgMute);
        TextView label = a.findViewById(R.id.txtMuteLabel);
        assertEquals(R.drawable.ic_volume_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.btnMute).performClick();
        assertEquals(0f, player(a).getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Mute", label.getText().toString());
        a.findViewById(R.id.btnMute).performClick();
        assertEquals(1f, player(a).getVolume(), 0f);
        assertEquals("Suara", label.getText().toString());
    }

    @Test
    public void eachShareRowStartsItsIntent() throws Exception {
        NativePlayerActivity a = open("/play/dramabox/1001/2");
        // The expected share link is SITE/s/ plus the URL-safe, unpadded Base64 of three
        // newline-separated fields.
        String link = SITE + "/s/" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("dramabox\n1001\n1".getBytes(StandardCharsets.UTF_8));
        // A package with Telegram's name is installed so that the second row can target it by
        // package.
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(a.getPackageManager()).installPackage(telegram);
        LinearLayout rows = a.findViewById(R.id.shareOptions);

        // The sheet is reopened before each row. After the copy row it is checked to be closed.
        a.findViewById(R.id.btnShare).performClick();
        // Row 0 opens a wa.me link whose text ends with the episode line followed by the link.
        rows.getChildAt(0).performClick();
        Intent whatsApp = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertTrue(whatsApp.getDataString().startsWith("https://wa.me/?text="));
        assertTrue(whatsApp.getData().getQueryParameter("text").endsWith("Ep 2\n" + link));

        a.findViewById(R.id.btnShare).performClick();
        rows.getChildAt(1).performClick();
        Intent tg = shadowOf(a).getNextStartedActivity();
        assertEquals("org.telegram.messenger", tg.getPackage());
        assertTrue(tg.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        a.findViewById(R.id.btnShare).performClick();
        // Row 2 starts the generic system chooser, and row 3 copies only the link to the
        // clipboard.
        rows.getChildAt(2).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        a.findViewById(R.id.btnShare).performClick();
        rows.getChildAt(3).performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.shareDrawer).getVisibility());
    }

    @Test
    public void playbackErrorTriesTheMp4ThenTheWebPlayer() throws Exception {
        // Episode 1 is given a broken HLS stream. After the player's errors it switches to the
        // MP4, and when that fails too it opens the web player with native_fail=1. MainActivity
        // keeps such a URL in the WebView rather than routing it back to the player.
        NativePlayerActivity a = open("/play/reelshort/2002/1");
        playing(a, "/media/2002/ep1-broken.m3u8");
        runPlayerUntil(() -> player(a).getCurrentMediaItem().localConfiguration.uri.toString().endsWith(".mp4"));
        playing(a, "/media/2002/ep1-broken.mp4");
        runPlayerUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SITE + "/play/reelshort/2002/1?native_fail=1", webFallback(a).getStringExtra("force_web_url"));
    }

    @Test
    public void iDramaErrorsRetryAndThenCloseWithoutTheWebPlayer() throws Exception {
        // An idrama episode's errors are retried, and then the activity finishes with RESULT_OK
        // and starts no web fallback.
        NativePlayerActivity a = open("/watch/idrama/3003/2");
        playing(a, "/media/3003/ep2-broken.m3u8");
        runPlayerUntil(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backClosesAnOpenSheetThenReturnsOk() throws Exception {
        ActivityController<NativePlayerActivity> controller = start("/play/dramabox/1001/1");
        NativePlayerActivity a = controller.get();
        // The first back closes the open share sheet without finishing. The second back finishes
        // with RESULT_OK.
        a.findViewById(R.id.btnShare).performClick();
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.shareDrawer).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Closed before the site's reply is handled: the reply then finds the player released.
        Field io = NativePlayerActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(a)).submit(() -> { }).get();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void apiClientReadsTheSite() throws Exception {
        BelvarexApiClient api = new BelvarexApiClient();
        // The client is used directly, so the server is started before its first request.
        site.SiteServer.start();
        // A locked episode comes back as a JSON body with error and http_status 403 rather than as
        // an exception. A missing episode instead throws IOException carrying the site's message.
        JSONObject locked = api.fetchVideo("reelshort", "2002", 2);
        assertEquals("premium_locked", locked.getString("error"));
        assertEquals(403, locked.getInt("http_status"));
        try {
            api.fetchVideo("dramabox", "1001", 9);
            fail();
        } catch (IOException e) {
            assertEquals("Episode tidak ditemukan", e.getMessage());
        }
        try {
            api.getJson("/media/1001/ep1.vtt");
            fail();
        } catch (IOException expected) {
            // not JSON
        }
        // The detail reply reports 4 episodes, and the platform list has 4 entries with idrama
        // third.
        assertEquals(4, api.fetchDetail("dramabox", "1001").getJSONObject("video").getInt("total_episodes"));
        JSONArray platforms = api.fetchPlatforms();
        assertEquals(4, platforms.length());
        assertEquals("idrama", platforms.getJSONObject(2).getString("id"));
    }
}
