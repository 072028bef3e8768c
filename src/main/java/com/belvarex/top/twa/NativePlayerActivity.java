/*
 * Plays a series episode by episode in a full-screen media3 ExoPlayer. Each episode's stream
 * description is fetched as JSON on the single-thread io executor, then handled on the UI thread
 * by handleVideoResponse, which picks a URL and calls startPlayback. The episode grid, the
 * next/previous transport buttons and auto-advance at the natural end all go through playEpisode,
 * which resets per-episode state first. Near the end of the buffer, a delayed check on mainHandler
 * fetches the next episode's JSON into a cache that playEpisode takes once. When playback fails,
 * the code tries an mp4 URL, then idrama retries, then an on-screen notice or MainActivity's web
 * player.
 */
package com.belvarex.top.twa;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native ExoPlayer HLS + subtitle + grid episode drawer (Layar penuh). */
public class NativePlayerActivity extends AppCompatActivity {

    /**
     * These are the intent extra keys. EXTRA_FORCE_WEB is also the key this activity puts on the
     * intent it sends to MainActivity when it falls back to the web player.
     */
    public static final String EXTRA_PLATFORM = "platform";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_EPISODE = "episode";
    public static final String EXTRA_PLAY_URL = "play_url";
    public static final String EXTRA_FORCE_WEB = "force_web_url";

    /**
     * platform is trimmed and lowercased in onCreate. playUrl is rebuilt by every playEpisode call
     * and is the URL handed to the web fallback. titleText is replaced from the detail response
     * and used in the drawer title and in the share text.
     */
    private String platform, bookId, playUrl = "", titleText = "Belvarex";

    private BelvarexApiClient api;
    private ExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progress;
    private TextView txtEpisode, txtEpBadge, txtDrawerTitle, txtMuteLabel;
    private TextView txtPlaybackNotice;
    private ImageView imgMute;

    private View overlay, episodeDrawer, shareDrawer;
    private View playerTopBar;
    private View playerSideControls;
    private LinearLayout shareOptions;
    private EpisodeGridAdapter epAdapter;

    /**
     * Episode numbers in the order the detail response lists them. The list is empty until
     * loadDetailEpisodes delivers it; while it is empty, navigation falls back to the open-ended
     * and empty-list rules in hasAdjacentEpisode and resolveAdjacentEpisode.
     */
    private final List<Integer> episodes = new ArrayList<>();
    /**
     * lastVideoUrl is the URL most recently given to startPlayback. mp4Fallback comes from each
     * handled response and is cleared after one use in onPlayerError, so the alternate URL is
     * tried at most once per response.
     */
    private String lastVideoUrl = "", mp4Fallback = "";
    private int currentEp = 1;
    /**
     * Set the first time an open-ended next episode turns out unavailable. After that,
     * next-episode navigation is limited to the loaded list; nothing in this activity clears it
     * again.
     */
    private boolean unboundedNextBlocked = false;
    /** Total episode dari detail; dipakai untuk pesan "Video sudah selesai." di luar batas. */
    private int totalEpisodeHint = 0;
    /**
     * Bottom system-bar inset in pixels, written by the insets listener and added to the side
     * controls' bottom margin.
     */
    private int navInsetBottomPx = 0;
    private boolean videoIsLandscape = false;
    /**
     * Blocks a second episode switch while one is pending. It is set by manual next/previous and
     * by auto-advance, and cleared when a response is handled or a failure path runs.
     */
    private boolean autoNextBusy = false;
    /**
     * Counts idrama error retries for the current episode, from 0 up to 3; playEpisode resets it.
     */
    private int idramaPlaybackRetryStage = 0;

    /**
     * Furthest position seen in the current episode, so a STATE_ENDED can be judged against how
     * far playback really got. autoNextHandledForEp records which episode last started an
     * auto-advance. playEpisode resets both.
     */
    private long maxPlaybackPositionMs = 0L;
    private int autoNextHandledForEp = -1;

    /**
     * A single thread, so detail, video and prefetch requests run one at a time in the order they
     * were submitted. It is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_player);

        playerView = findViewById(R.id.playerView);
        progress = findViewById(R.id.progress);
        txtEpisode = findViewById(R.id.txtEpisode);
        txtEpBadge = findViewById(R.id.txtEpBadge);
        txtDrawerTitle = findViewById(R.id.txtDrawerTitle);
        txtMuteLabel = findViewById(R.id.txtMuteLabel);
        txtPlaybackNotice = findViewById(R.id.txtPlaybackNotice);
        imgMute = findViewById(R.id.imgMute);
        overlay = findViewById(R.id.playerSheetOverlay);
        episodeDrawer = findViewById(R.id.episodeDrawer);
        shareDrawer = findViewById(R.id.shareDrawer);
        playerTopBar = findViewById(R.id.playerTopBar);
        playerSideControls = findViewById(R.id.playerSideControls);
        shareOptions = findViewById(R.id.shareOptions);

        // The platform is normalised so that string comparisons such as the idrama check ignore
        // case and surrounding spaces. It stays null if the extra is missing.
        platform = getIntent().getStringExtra(EXTRA_PLATFORM);
        if (platform != null) {
            platform = platform.trim().toLowerCase(Locale.ROOT);
        }
        bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        // Episode numbers start at 1; a missing, zero or negative extra becomes 1.
        currentEp = Math.max(1, getIntent().getIntExtra(EXTRA_EPISODE, 1));
        playUrl = getIntent().getStringExtra(EXTRA_PLAY_URL);
        if (playUrl == null) {
            playUrl = "";
        }

        applyWindowInsets();
        hideExoFullscreenButton();
        setupExoTransportButtons();
        api = new BelvarexApiClient();

        // Every media request uses the API client's user agent, and redirects between http and
        // https are followed. Connects time out after 20 s and reads after 90 s.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(BelvarexApiClient.USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20000)
                .setReadTimeoutMs(90000);

        // Keeps at least 32 s and at most 90 s buffered. Playback starts once 750 ms is buffered
        // and resumes after a rebuffer at 1.8 s. Prioritising time over size lets these durations
        // win over the byte target.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(32_000, 90_000, 750, 1_800)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // Text tracks default to three Indonesian language codes, and tracks with no declared
        // language may also be chosen. preferIndonesianTextTrack later sets an explicit override
        // on each track change.
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setPreferredTextLanguages("id", "in", "ind")
                        .setSelectUndeterminedTextLanguage(true)
                        .build());

        // The media source factory receives the configured HTTP factory, so HLS, DASH and
        // progressive loads all share its timeouts and user agent.
        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .build();
        player.setVolume(1f);

        playerView.setPlayer(player);
        // Starts in zoom (crop to fill) until the first real video size arrives;
        // onVideoSizeChanged switches landscape videos to fit.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

        configureExoSubtitleView(playerView.getSubtitleView());

        findViewById(R.id.btnBack).setOnClickListener(v -> goBackToSynopsis());
        findViewById(R.id.btnEpisodes).setOnClickListener(v -> openEpisodeSheet());
        findViewById(R.id.btnShare).setOnClickListener(v -> openShareSheet());
        findViewById(R.id.btnMute).setOnClickListener(v -> toggleMute());
        findViewById(R.id.btnCloseEpisode).setOnClickListener(v -> closeSheets());
        findViewById(R.id.btnCloseShare).setOnClickListener(v -> closeSheets());
        overlay.setOnClickListener(v -> closeSheets());

        RecyclerView rv = findViewById(R.id.recyclerEpisodeGrid);
        // Tapping a grid cell closes the drawer and plays that episode directly. It skips the
        // autoNextBusy check that the transport buttons make.
        epAdapter = new EpisodeGridAdapter(ep -> {
            closeSheets();
            playEpisode(ep);
        });
        // Five episode cells per row.
        rv.setLayoutManager(new GridLayoutManager(this, 5));
        rv.setAdapter(epAdapter);

        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // A zero width or height means no video size is known yet. Returning early keeps
                // the current resize mode.
                if (videoSize.width <= 0 || videoSize.height <= 0) {
                    return;
                }
                // A wider-than-tall frame gets fit, so nothing is cropped; a portrait or square
                // frame stays zoomed to fill the screen.
                videoIsLandscape = videoSize.width > videoSize.height;
                playerView.setResizeMode(videoIsLandscape
                        ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                        : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            }

            @Override
            public void onTracksChanged(@NonNull Tracks tracks) {
                preferIndonesianTextTrack(tracks);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_ENDED is not taken at face value; handlePlaybackEnded first checks how far
                // playback actually got.
                if (state == Player.STATE_ENDED) {
                    handlePlaybackEnded();
                }
            }

            @Override
            public void onEvents(@NonNull Player p, @NonNull Player.Events events) {
                // maxPlaybackPositionMs is sampled only on position discontinuities, timeline
                // changes and state changes, not continuously during playback.
                if (events.contains(Player.EVENT_POSITION_DISCONTINUITY)
                        || events.contains(Player.EVENT_TIMELINE_CHANGED)
                        || events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                    updateMaxPlaybackPosition();
                }
                // Each state or loading change restarts the 1.2 s prefetch-check timer.
                if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)
                        || events.contains(Player.EVENT_IS_LOADING_CHANGED)) {
                    scheduleBufferPrefetchChecks();
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // First fallback: if the response carried an mp4 URL that is not the one that just
                // failed, play it once as progressive media without subtitles. mp4Fallback is then
                // cleared, so a second error moves on to the next branch.
                if (mp4Fallback != null && !mp4Fallback.isEmpty() && lastVideoUrl != null
                        && !mp4Fallback.equals(lastVideoUrl)) {
                    Toast.makeText(NativePlayerActivity.this, "Mencoba kualitas alternatif…",
                            Toast.LENGTH_SHORT).show();
                    startPlayback(mp4Fallback, false, false, "", "", "");
                    mp4Fallback = "";
                    return;
                }
                // For idrama the web player is never used. The code tries up to three retry
                // stages, then leaves the activity with a message.
                if (isIdramaPlatform()) {
                    if (retryIdramaPlaybackAfterError()) {
                        return;
                    }
                    failPlaybackNoWeb("Gagal memutar iDrama.");
                    return;
                }
                Toast.makeText(NativePlayerActivity.this, "Gagal putar — buka player web…", Toast.LENGTH_LONG).show();
                // Other platforms hand over to the web player. native_fail=1 is appended after '&'
                // if playUrl already has a query, otherwise after '?'.
                fallbackToWebView(playUrl + (playUrl.contains("?") ? "&" : "?") + "native_fail=1");
            }
        });

        // Both loadDetailEpisodes and playEpisode queue work on the single io thread, so the
        // detail request runs before the first video request.
        updateEpisodeLabel(currentEp);
        syncMuteUi();
        loadDetailEpisodes();
        playEpisode(currentEp);
    }

    /** Teks subtitle besar, rapi di bagian bawah (mode horizontal & vertikal). */
    private void configureExoSubtitleView(SubtitleView sv) {
        if (sv == null) {
            return;
        }
        // This is also called after every startPlayback. Embedded styles and font sizes are
        // ignored, so every cue renders at a fixed 26 sp, lifted a quarter of the view height from
        // the bottom.
        sv.setVisibility(View.VISIBLE);
        sv.setApplyEmbeddedStyles(false);
        sv.setApplyEmbeddedFontSizes(false);
        sv.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        sv.setBottomPaddingFraction(0.25f);
    }

    private void applyWindowInsets() {
        View root = findViewById(R.id.playerRoot);
        // Runs on every insets change. The top bar gets the status-bar height plus 6 dp as top
        // padding, and the side controls' bottom margin is recomputed from the stored navigation
        // inset.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            navInsetBottomPx = bars.bottom;
            if (playerTopBar != null) {
                playerTopBar.setPadding(
                        playerTopBar.getPaddingLeft(),
                        bars.top + dp(6),
                        playerTopBar.getPaddingRight(),
                        playerTopBar.getPaddingBottom());
            }
            updateSideControlsMargin();
            return insets;
        });
        // Requests an insets pass now, so the padding is set without waiting for a later change.
        ViewCompat.requestApplyInsets(root);
    }

    private void updateSideControlsMargin() {
        if (playerSideControls == null) {
            return;
        }
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) playerSideControls.getLayoutParams();
        // 72 dp above the navigation bar. For example, at density 2 with a 96 px bar, the margin
        // is 144 + 96 = 240 px.
        lp.bottomMargin = dp(72) + navInsetBottomPx;
        playerSideControls.setLayoutParams(lp);
    }

    private void setupExoTransportButtons() {
        // Wired once after the view has been laid out, and again each time the controller becomes
        // visible. This keeps the episode click listeners on the buttons whenever they can be
        // tapped.
        playerView.post(this::wireExoTransportButtons);
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    if (visibility == View.VISIBLE) {
                        wireExoTransportButtons();
                    }
                });
    }

    private void wireExoTransportButtons() {
        // The controller's next/previous buttons are taken over for episode navigation.
        // bringToFront lifts the buttons and the bottom bar above sibling views in their parents'
        // drawing order.
        View nextBtn = playerView.findViewById(
                androidx.media3.ui.R.id.exo_next);
        View prevBtn = playerView.findViewById(
                androidx.media3.ui.R.id.exo_prev);
        if (nextBtn != null) {
            nextBtn.setClickable(true);
            nextBtn.setFocusable(true);
            nextBtn.setOnClickListener(v -> playNextEpisodeManual());
            nextBtn.bringToFront();
        }
        if (prevBtn != null) {
            prevBtn.setClickable(true);
            prevBtn.setFocusable(true);
            prevBtn.setOnClickListener(v -> playPrevEpisodeManual());
            prevBtn.bringToFront();
        }
        View btmBar = playerView.findViewById(
                androidx.media3.ui.R.id.exo_bottom_bar);
        if (btmBar != null) {
            btmBar.bringToFront();
        }
        syncExoTransportButtons();
    }

    private void syncExoTransportButtons() {
        // Posted to the view's queue so it runs on the UI thread. Disabled buttons are dimmed to
        // 35% opacity.
        playerView.post(() -> {
            View nextBtn = playerView.findViewById(
                    androidx.media3.ui.R.id.exo_next);
            View prevBtn = playerView.findViewById(
                    androidx.media3.ui.R.id.exo_prev);
            boolean canNext = hasAdjacentEpisode(+1);
            boolean canPrev = hasAdjacentEpisode(-1);
            if (nextBtn != null) {
                nextBtn.setEnabled(canNext);
                nextBtn.setAlpha(canNext ? 1f : 0.35f);
            }
            if (prevBtn != null) {
                prevBtn.setEnabled(canPrev);
                prevBtn.setAlpha(canPrev ? 1f : 0.35f);
            }
        });
    }

    /**
     * Open-ended next is allowed only while a platform is known and no episode has yet been
     * reported unavailable.
     */
    private boolean allowsUnboundedEpisodeNext() {
        return !unboundedNextBlocked && platform != null;
    }

    /**
     * For next under open-ended rules with currentEp below 600, the loaded list is treated as
     * possibly stale. An empty list, or a current episode found in the list, allows next; an
     * episode missing from the list allows it only below the list's last number. Otherwise a move
     * is allowed only to a list neighbour, or, for an episode not in the list, while it lies
     * inside the first-to-last range. Example: list [1,2,3] and currentEp 3 gives true when
     * open-ended and false once blocked.
     */
    private boolean hasAdjacentEpisode(int delta) {
        if (delta > 0 && allowsUnboundedEpisodeNext() && currentEp < 600) {
            /* Daftar dari detail bisa ketinggalan — tetap izinkan EP berikutnya sampai backend menolak. */
            if (episodes.isEmpty()) {
                return true;
            }
            int cur = episodes.indexOf(currentEp);
            if (cur < 0) {
                return currentEp < episodes.get(episodes.size() - 1);
            }
            return true;
        }
        if (episodes.isEmpty()) {
            return false;
        }
        int cur = episodes.indexOf(currentEp);
        if (cur < 0) {
            return delta > 0
                    ? currentEp < episodes.get(episodes.size() - 1)
                    : currentEp > episodes.get(0);
        }
        int next = cur + delta;
        return next >= 0 && next < episodes.size();
    }

    /**
     * Picks the target that hasAdjacentEpisode allowed. Under open-ended next, an empty list gives
     * currentEp+1 capped at 600; otherwise it gives the list neighbour, or currentEp+1 capped at
     * 600 past the list's end. Under bounded rules it gives the list neighbour, or currentEp±1 (at
     * least 1) for an episode not in the list. It returns currentEp itself when no neighbour
     * exists. Example: list [1,2,5], currentEp 5, open-ended: index 2+1 is out of range and 5 is
     * last, so the result is 6.
     */
    private int resolveAdjacentEpisode(int delta) {
        if (delta > 0 && allowsUnboundedEpisodeNext()) {
            if (episodes.isEmpty()) {
                return Math.min(600, Math.max(1, currentEp + 1));
            }
            int cur = episodes.indexOf(currentEp);
            if (cur < 0) {
                return Math.max(1, currentEp + delta);
            }
            int next = cur + delta;
            if (next >= 0 && next < episodes.size()) {
                return episodes.get(next);
            }
            if (delta > 0 && cur >= episodes.size() - 1) {
                return Math.min(600, currentEp + 1);
            }
        }
        if (episodes.isEmpty()) {
            return currentEp;
        }
        int cur = episodes.indexOf(currentEp);
        if (cur < 0) {
            return Math.max(1, currentEp + delta);
        }
        int next = cur + delta;
        if (next < 0 || next >= episodes.size()) {
            return currentEp;
        }
        return episodes.get(next);
    }

    private void playNextEpisodeManual() {
        // Ignored while a switch is pending. The flag is cleared when the new episode's response
        // is handled, or by a failure path.
        if (autoNextBusy || !hasAdjacentEpisode(+1)) {
            return;
        }
        autoNextBusy = true;
        playEpisode(resolveAdjacentEpisode(+1));
    }

    private void playPrevEpisodeManual() {
        if (autoNextBusy || !hasAdjacentEpisode(-1)) {
            return;
        }
        autoNextBusy = true;
        playEpisode(resolveAdjacentEpisode(-1));
    }

    private void hideExoFullscreenButton() {
        // Posted so it runs after the controller views exist; the fullscreen button is removed
        // from the layout, not just hidden.
        playerView.post(() -> {
            View fs = playerView.findViewById(
                    androidx.media3.ui.R.id.exo_fullscreen);
            if (fs != null) {
                fs.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The volume restored on unmute; it starts at full volume.
     */
    private float savedVolume = 1f;

    private void toggleMute() {
        if (player == null) {
            return;
        }
        // A volume at or below 0.01 counts as muted. Unmuting restores the saved volume, or 1 if
        // the saved value is zero.
        if (player.getVolume() <= 0.01f) {
            player.setVolume(savedVolume > 0f ? savedVolume : 1f);
        } else {
            savedVolume = player.getVolume();
            player.setVolume(0f);
        }
        syncMuteUi();
    }

    private void syncMuteUi() {
        if (player == null || imgMute == null) {
            return;
        }
        boolean muted = player.getVolume() <= 0.01f;
        imgMute.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        if (txtMuteLabel != null) {
            txtMuteLabel.setText(muted ? "Mute" : "Suara");
            txtMuteLabel.setTextColor(muted ? 0xFFEF4444 : 0xFFFFFFFF);
        }
    }

    private void updateEpisodeLabel(int ep) {
        if (txtEpisode != null) {
            txtEpisode.setText("EP " + ep);
        }
    }

    private void goBackToSynopsis() {
        // RESULT_OK is set on every exit through this method, including failures reported by
        // failPlaybackNoWeb.
        setResult(RESULT_OK);
        finish();
    }

    private boolean isIdramaPlatform() {
        return "idrama".equals(platform);
    }

    private void failPlaybackNoWeb(String message) {
        // Ends the activity with a toast instead of opening the web player; a blank message is
        // replaced with a generic one.
        progress.setVisibility(View.GONE);
        autoNextBusy = false;
        Toast.makeText(this,
                message != null && !message.trim().isEmpty()
                        ? message.trim()
                        : "Gagal memutar video.",
                Toast.LENGTH_LONG).show();
        goBackToSynopsis();
    }

    private void hidePlaybackNotice() {
        if (txtPlaybackNotice != null) {
            txtPlaybackNotice.setVisibility(View.GONE);
        }
    }

    /** Stop ExoPlayer, tampilkan pesan di layar player — jangan buka WebView. */
    private void showPlaybackNotice(String message) {
        progress.setVisibility(View.GONE);
        autoNextBusy = false;
        // Stopping and clearing the item keeps a previous episode from playing behind the notice.
        // Exceptions here are swallowed, so the notice is still shown.
        if (player != null) {
            try {
                player.stop();
                player.clearMediaItems();
            } catch (Exception ignored) {
            }
        }
        String text = message != null && !message.trim().isEmpty()
                ? message.trim()
                : "Video belum tersedia.";
        if (txtPlaybackNotice != null) {
            txtPlaybackNotice.setText(text);
            txtPlaybackNotice.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        // The buttons are re-synced because showUnavailableStayOnExo may have just set
        // unboundedNextBlocked.
        syncExoTransportButtons();
    }

    private boolean isBeyondTotalEpisode(int ep) {
        // With no known total (0), no episode counts as beyond it.
        return totalEpisodeHint > 0 && ep > totalEpisodeHint;
    }

    /**
     * Chooses the notice text in this order. A server message matching "video sudah selesai" (any
     * case, optional final dot) is normalised. An episode past the known total whose response is
     * an unavailable-type error, missing, or has no playable URL also reads as finished. Otherwise
     * any server message is shown except the two generic ones, and the default covers the rest.
     * Example: total 20, episode 21, error not_found gives the finished text.
     */
    private String resolveUnavailableNotice(int ep, JSONObject json) {
        String msg = "";
        if (json != null) {
            msg = json.optString("message", "").trim();
        }
        String err = "";
        if (json != null) {
            err = json.optString("error", "").trim().toLowerCase(Locale.ROOT);
        }
        if (msg.matches("(?i)^video sudah selesai\\.?$")) {
            return "Video sudah selesai.";
        }
        boolean apiSaysUnavailable = err.equals("video_unavailable")
                || err.equals("episode_not_found")
                || err.equals("not_found")
                || json == null
                || !jsonHasPlayableUrl(json);
        if (isBeyondTotalEpisode(ep) && apiSaysUnavailable) {
            return "Video sudah selesai.";
        }
        if (!msg.isEmpty() && !msg.equalsIgnoreCase("URL video kosong")
                && !msg.equalsIgnoreCase("Video tidak tersedia")) {
            return msg;
        }
        return "Video belum tersedia.";
    }

    private void showUnavailableStayOnExo(int ep, JSONObject json) {
        // The player stays open instead of closing. The first unavailable episode also turns off
        // open-ended next, so the next button can no longer step past the loaded list.
        if (allowsUnboundedEpisodeNext()) {
            unboundedNextBlocked = true;
        }
        showPlaybackNotice(resolveUnavailableNotice(ep, json));
    }

    private void fallbackToWebView(String url) {
        // idrama never opens the web player.
        if (isIdramaPlatform()) {
            failPlaybackNoWeb("Gagal memutar iDrama. Coba lagi nanti.");
            return;
        }
        // An empty URL simply closes the player.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(EXTRA_FORCE_WEB, url);
        // MainActivity is brought forward with the URL under EXTRA_FORCE_WEB. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instance in the task, closing activities
        // above it, instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void closeSheets() {
        overlay.setVisibility(View.GONE);
        episodeDrawer.setVisibility(View.GONE);
        shareDrawer.setVisibility(View.GONE);
    }

    private void openEpisodeSheet() {
        // The drawer does not open until the detail list has arrived; the cells are refreshed with
        // the current episode each time it opens.
        if (episodes.isEmpty()) {
            Toast.makeText(this, "Daftar episode belum siap", Toast.LENGTH_SHORT).show();
            return;
        }
        shareDrawer.setVisibility(View.GONE);
        if (txtDrawerTitle != null) {
            txtDrawerTitle.setText(titleText);
        }
        epAdapter.setData(episodes, currentEp);
        overlay.setVisibility(View.VISIBLE);
        episodeDrawer.setVisibility(View.VISIBLE);
        applyEpisodeDrawerHeight();
        episodeDrawer.bringToFront();
    }

    private void applyEpisodeDrawerHeight() {
        if (episodeDrawer == null) {
            return;
        }
        // The drawer takes 52% of the screen height; the grid gets that minus an 88 dp header, but
        // at least 120 dp. Example: a 2000 px screen at density 2 gives a 1040 px drawer and a
        // 1040 - 176 = 864 px grid.
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int drawerH = (int) (screenH * 0.52f);
        ViewGroup.LayoutParams lp = episodeDrawer.getLayoutParams();
        lp.height = drawerH;
        episodeDrawer.setLayoutParams(lp);

        RecyclerView rv = findViewById(R.id.recyclerEpisodeGrid);
        if (rv != null) {
            int headerPx = dp(88);
            ViewGroup.LayoutParams rvLp = rv.getLayoutParams();
            rvLp.height = Math.max(dp(120), drawerH - headerPx);
            rv.setLayoutParams(rvLp);
        }
    }

    private void openShareSheet() {
        episodeDrawer.setVisibility(View.GONE);
        buildShareOptions();
        overlay.setVisibility(View.VISIBLE);
        shareDrawer.setVisibility(View.VISIBLE);
        shareDrawer.bringToFront();
    }

    private void buildShareOptions() {
        // The rows are rebuilt each time the sheet opens. Each messaging row targets its app by
        // package name and supplies a web share URL for when that app is not installed.
        shareOptions.removeAllViews();
        addShareRow("WhatsApp", () -> shareToPackage("com.whatsapp", "https://wa.me/?text="));
        addShareRow("Telegram", () -> shareToPackage("org.telegram.messenger", "https://t.me/share/url?url="));
        addShareRow("Bagikan lewat aplikasi…", this::shareSystemChooser);
        addShareRow("Salin link", this::copyShareLink);
    }

    private void addShareRow(String label, Runnable action) {
        TextView row = new TextView(this);
        row.setText(label + "  ›");
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(16);
        row.setPadding(dp(16), dp(18), dp(16), dp(18));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        // Closing the sheets before running the action means the chooser, browser or toast appears
        // over the bare player.
        row.setOnClickListener(v -> {
            closeSheets();
            action.run();
        });
        shareOptions.addView(row);
    }

    private int dp(int v) {
        // Converts dp to rounded pixels. Example: 72 dp at density 2.75 gives 198 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private String sharePayloadText() {
        // The share text is the title, the current episode and a link. The link itself comes from
        // resolveShareUrl, which always asks for episode 1.
        return titleText + " · Ep " + currentEp + "\n" + resolveShareUrl();
    }

    /** Link pendek base64url (tanpa padding); tanpa platform/bookId jatuh ke /play/. */
    private String buildShareUrl(int episode) {
        // The token is platform, bookId and episode joined by newlines, UTF-8 encoded and
        // base64url-encoded on one line, with trailing '=' removed. Example: "p\nb\n1" is 5 bytes,
        // which encode to "cApiCjE=" and become "cApiCjE".
        if (platform != null && !platform.isEmpty() && bookId != null && !bookId.isEmpty()) {
            int ep = Math.max(1, episode);
            String payload = platform + "\n" + bookId + "\n" + ep;
            String token = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP);
            while (token.endsWith("=")) {
                token = token.substring(0, token.length() - 1);
            }
            return AppSite.BASE + "/s/" + token;
        }
        // Without both platform and bookId, the /play/ path is used, and its episode comes from
        // currentEp.
        return AppSite.BASE + "/play/" + platform + "/" + bookId + "/" + Math.max(1, currentEp);
    }

    private String resolveShareUrl() {
        return buildShareUrl(1);
    }

    private void shareSystemChooser() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharePayloadText());
        startActivity(Intent.createChooser(sendIntent, "Bagikan"));
    }

    private void shareToPackage(String packageName, @Nullable String webUrl) {
        // Sends straight to the app when it is installed. If the app is missing, or a send finds
        // no handler, the web URL is opened instead. The first row's URL gets the whole encoded
        // share text; other rows get the encoded link plus a text parameter carrying the title.
        String text = sharePayloadText();
        String url = resolveShareUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        try {
            if (isPackageInstalled(packageName)) {
                startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException ignored) {
        }
        if (webUrl != null) {
            String toOpen = webUrl.contains("wa.me")
                    ? webUrl + Uri.encode(text)
                    : webUrl + Uri.encode(url) + "&text=" + Uri.encode(titleText);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(toOpen)));
        } else {
            shareSystemChooser();
        }
    }

    /**
     * Only NameNotFoundException is treated as not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void copyShareLink() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Belvarex", resolveShareUrl()));
            Toast.makeText(this, "Link disalin", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadDetailEpisodes() {
        // Runs on io. Accepts either of two key names for the video object and the episode array.
        // Each episode number comes from serial_number, then episode_order, then episode, then its
        // 1-based position, and is clamped to at least 1. Without an array, episodes 1 to
        // total_episodes (or total_episode) are generated, or just [1]. Any exception is swallowed
        // and leaves the list unchanged.
        io.execute(() -> {
            try {
                JSONObject detail = api.fetchDetail(platform, bookId);
                // Filled here and handed to the UI thread, which alone reads and replaces episodes.
                List<Integer> loaded = new ArrayList<>();
                JSONObject video = detail.optJSONObject("video");
                if (video == null) {
                    video = detail.optJSONObject("video_item");
                }
                if (video != null) {
                    titleText = video.optString("title", "Belvarex");
                }

                JSONArray arr = detail.optJSONArray("episodes");
                if (arr == null) {
                    arr = detail.optJSONArray("episodes_list");
                }
                if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject ep = arr.optJSONObject(i);
                        if (ep != null) {
                            int n = ep.optInt("serial_number", ep.optInt("episode_order", ep.optInt("episode", i + 1)));
                            loaded.add(Math.max(1, n));
                        }
                    }
                } else {
                    int total = video != null ? video.optInt("total_episodes", video.optInt("total_episode", 0)) : 0;
                    if (total <= 0) {
                        total = 1;
                    }
                    for (int i = 1; i <= total; i++) {
                        loaded.add(i);
                    }
                }

                // totalEpisodeHint prefers the declared total; without one it uses the last listed
                // number. Example: episodes [1,2,3,7] with no total give a hint of 7.
                int totalFromDetail = video != null
                        ? video.optInt("total_episodes", video.optInt("total_episode", 0)) : 0;
                if (totalFromDetail <= 0 && !loaded.isEmpty()) {
                    totalFromDetail = loaded.get(loaded.size() - 1);
                }
                int totalHint = Math.max(0, totalFromDetail);
                runOnUiThread(() -> {
                    episodes.clear();
                    episodes.addAll(loaded);
                    totalEpisodeHint = totalHint;
                    // The badge shows how many episodes are listed, not the total hint.
                    if (!episodes.isEmpty() && txtEpBadge != null) {
                        txtEpBadge.setVisibility(View.VISIBLE);
                        txtEpBadge.setText(String.valueOf(episodes.size()));
                    }
                    if (txtDrawerTitle != null) {
                        txtDrawerTitle.setText(titleText);
                    }
                    epAdapter.setData(episodes, currentEp);
                    syncExoTransportButtons();
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void playEpisode(int ep) {
        // All per-episode state is reset and playUrl rebuilt first, using /watch/ for idrama and
        // /play/ otherwise, so the web fallback and the retries refer to the new episode.
        currentEp = ep;
        idramaPlaybackRetryStage = 0;
        maxPlaybackPositionMs = 0L;
        autoNextHandledForEp = -1;
        hidePlaybackNotice();
        playUrl = AppSite.BASE
                + (isIdramaPlatform() ? "/watch/" : "/play/")
                + platform + "/" + bookId + "/" + ep;
        updateEpisodeLabel(ep);
        syncExoTransportButtons();

        boolean hasPrefetch = hasValidPrefetch(ep);
        // The spinner is skipped when a valid prefetch exists, because its JSON is already in
        // hand.
        progress.setVisibility(hasPrefetch ? View.GONE : View.VISIBLE);

        if (player != null) {
            // The previous media is stopped synchronously, before the request for the new episode
            // is queued.
            player.stop();
            player.clearMediaItems();
        }

        io.execute(() -> {
            try {
                // A cached prefetch is consumed if valid; otherwise the episode is fetched from
                // the network.
                JSONObject json = takeValidPrefetch(ep);
                if (json == null) {
                    json = fetchVideoWithIdramaFallback(ep, false);
                }
                JSONObject finalJson = json;
                runOnUiThread(() -> handleVideoResponse(finalJson));
            } catch (Exception e) {
                // Exceptions whose message mentions vvip, premium, terkunci or upgrade go to the
                // web player. Others are wrapped in a synthetic video_unavailable JSON, so
                // resolveUnavailableNotice can show the exception message.
                String msg = e.getMessage() != null ? e.getMessage() : "Gagal memuat video";
                runOnUiThread(() -> {
                    JSONObject synthetic = new JSONObject();
                    try {
                        synthetic.put("error", "video_unavailable");
                        synthetic.put("message", msg);
                    } catch (Exception ignored) {
                    }
                    String lower = msg.toLowerCase(Locale.ROOT);
                    if (lower.contains("vvip") || lower.contains("premium")
                            || lower.contains("terkunci") || lower.contains("upgrade")) {
                        Toast.makeText(NativePlayerActivity.this, msg, Toast.LENGTH_LONG).show();
                        fallbackToWebView(playUrl);
                    } else {
                        showUnavailableStayOnExo(ep, synthetic);
                    }
                });
            }
        });
    }

    private void handleVideoResponse(JSONObject json) {
        if (player == null) {
            // The player was closed (and released) while the fetch ran.
            return;
        }
        progress.setVisibility(View.GONE);
        // Clearing the busy flag re-enables next/previous and auto-advance for the episode just
        // loaded.
        autoNextBusy = false;

        if (json == null) {
            showUnavailableStayOnExo(currentEp, null);
            return;
        }
        // Checks run in a fixed order: the web-player flag, the lock flags, the app-only error,
        // then explicit unavailable codes. Only after all of these does URL selection start.
        if (BelvarexApiClient.needsWebPlayer(json)) {
            fallbackToWebView(playUrl);
            return;
        }
        if ("premium_locked".equals(json.optString("error"))
                || "vvip_locked".equals(json.optString("error"))
                || json.optBoolean("locked")
                || json.optBoolean("hard_locked")) {
            Toast.makeText(this, json.optString("message", "Konten terkunci"), Toast.LENGTH_LONG).show();
            fallbackToWebView(playUrl);
            return;
        }
        if ("apk_required".equals(json.optString("error"))) {
            Toast.makeText(this, json.optString("message", "Hanya via app"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String errCode = json.optString("error", "").trim().toLowerCase(Locale.ROOT);
        if (errCode.equals("video_unavailable")
                || errCode.equals("episode_not_found")
                || errCode.equals("not_found")) {
            showUnavailableStayOnExo(currentEp, json);
            return;
        }

        // URL choice order: video_url; then, in idrama_hevc_mp4 mode, idrama_hls_url when
        // video_url is empty; then the first non-empty url, play_url or video_url in quality_list;
        // then mp4_fallback_url as progressive media.
        String videoUrl = json.optString("video_url");
        // Stored for onPlayerError even when it is not used below.
        mp4Fallback = json.optString("mp4_fallback_url");
        String playbackMode = json.optString("playback_mode", "").toLowerCase(Locale.ROOT);
        if ("idrama_hevc_mp4".equals(playbackMode)) {
            String idramaHls = json.optString("idrama_hls_url", "");
            if ((videoUrl == null || videoUrl.isEmpty())
                    && idramaHls != null && !idramaHls.isEmpty()) {
                videoUrl = idramaHls;
            }
        }
        // Stream type is decided from the URL chosen so far. A URL taken from quality_list
        // afterwards keeps these flags, and startPlayback also checks the URL itself for HLS.
        boolean isDash = BelvarexApiClient.looksLikeDash(json, videoUrl);
        boolean isHls = BelvarexApiClient.playbackModeIsHls(json)
                || "idrama_hevc_mp4".equals(playbackMode)
                || BelvarexApiClient.looksLikeHls(videoUrl);

        if ((videoUrl == null || videoUrl.isEmpty()) && json.has("quality_list")) {
            JSONArray ql = json.optJSONArray("quality_list");
            if (ql != null) {
                for (int i = 0; i < ql.length(); i++) {
                    JSONObject q = ql.optJSONObject(i);
                    if (q == null) {
                        continue;
                    }
                    String u = q.optString("url");
                    if (u.isEmpty()) {
                        u = q.optString("play_url");
                    }
                    if (u.isEmpty()) {
                        u = q.optString("video_url");
                    }
                    if (!u.isEmpty()) {
                        videoUrl = u;
                        break;
                    }
                }
            }
        }
        if ((videoUrl == null || videoUrl.isEmpty()) && mp4Fallback != null && !mp4Fallback.isEmpty()) {
            videoUrl = mp4Fallback;
            // The mp4 fallback is played as plain progressive media, so both stream flags are
            // cleared.
            isHls = false;
            isDash = false;
        }
        if (videoUrl == null || videoUrl.isEmpty()) {
            showUnavailableStayOnExo(currentEp, json);
            return;
        }

        hidePlaybackNotice();
        // idrama subtitle fields take priority over sub_url, which takes priority over subtitle;
        // the same order applies to the type.
        String subUrl = json.optString("idrama_sub_url", "");
        if (subUrl == null || subUrl.isEmpty()) {
            subUrl = json.optString("sub_url", json.optString("subtitle", ""));
        }
        String subType = json.optString("idrama_sub_type", "");
        if (subType == null || subType.isEmpty()) {
            subType = json.optString("sub_type", "");
        }

        startPlayback(
                videoUrl,
                isHls,
                isDash,
                subUrl,
                subType,
                playbackMode
        );
        // The first prefetch check runs 1.2 s after playback starts.
        scheduleBufferPrefetchChecks();
    }

    private void scheduleBufferPrefetchChecks() {
        // Removing before posting leaves at most one pending check, so a burst of player events
        // collapses into one run 1.2 s after the last.
        mainHandler.removeCallbacks(bufferPrefetchRunnable);
        mainHandler.postDelayed(bufferPrefetchRunnable, 1_200L);
    }

    private void checkBufferAndPrefetchNext() {
        // Prefetches the next episode's JSON once the buffer reaches the last 2.5 s of the video
        // while the playhead is still before that point. An unknown duration retries in 2 s. If
        // the tail is not yet buffered, or the playhead is already in it, the check retries in 2.5
        // s unless within 4 s of the end or ended. Example: duration 60 000 ms, buffered 58 000,
        // position 30 000: the tail starts at 57 500, so prefetch runs.
        if (player == null || autoNextBusy) {
            return;
        }
        if (!hasAdjacentEpisode(+1)) {
            return;
        }
        int nextEp = resolveAdjacentEpisode(+1);
        if (nextEp <= 0 || nextEp == currentEp) {
            return;
        }
        // Skips when this watching episode already triggered a prefetch that is still cached and
        // valid.
        if (prefetchScheduledForWatchingEp == currentEp && hasValidPrefetch(nextEp)) {
            return;
        }

        long duration = player.getDuration();
        if (duration <= 0 || duration == C.TIME_UNSET) {
            mainHandler.postDelayed(bufferPrefetchRunnable, 2_000L);
            return;
        }

        long bufferedAhead = player.getBufferedPosition();
        long pos = player.getCurrentPosition();
        long lastStableMs = duration - PREFETCH_BUFFER_TAIL_MS;
        boolean bufferedTail = bufferedAhead >= lastStableMs;
        boolean posNearEnd = pos >= lastStableMs;

        if (!bufferedTail || posNearEnd) {
            if (pos >= duration - 4_000L || player.getPlaybackState() == Player.STATE_ENDED) {
                return;
            }
            mainHandler.postDelayed(bufferPrefetchRunnable, 2_500L);
            return;
        }

        prefetchScheduledForWatchingEp = currentEp;
        prefetchEpisodeStream(nextEp);
    }

    private boolean jsonHasPlayableUrl(JSONObject json) {
        // An error key or the locked flag disqualifies the response. Otherwise a non-blank
        // video_url or mp4 fallback, a non-empty quality_list, or a dash object with a non-empty
        // qualities array qualifies. This decides what gets cached and whether an episode past the
        // total counts as finished.
        if (json == null || json.optBoolean("locked") || json.has("error")) {
            return false;
        }
        String videoUrl = json.optString("video_url", "");
        if (videoUrl != null && !videoUrl.trim().isEmpty()) {
            return true;
        }
        if (!json.optString("mp4_fallback_url", "").trim().isEmpty()) {
            return true;
        }
        JSONArray qualities = json.optJSONArray("quality_list");
        if (qualities != null && qualities.length() > 0) {
            return true;
        }
        JSONObject dash = json.optJSONObject("dash");
        return dash != null && dash.optJSONArray("qualities") != null
                && dash.optJSONArray("qualities").length() > 0;
    }

    private boolean hasValidPrefetch(int ep) {
        // Both maps are guarded by the lock on prefetchedEpisodeJson. An entry older than 180 s is
        // evicted on read and treated as missing.
        synchronized (prefetchedEpisodeJson) {
            Long savedAt = prefetchedEpisodeAt.get(ep);
            JSONObject cached = prefetchedEpisodeJson.get(ep);
            if (savedAt == null || cached == null) {
                return false;
            }
            if (System.currentTimeMillis() - savedAt > EPISODE_PREFETCH_TTL_MS) {
                prefetchedEpisodeJson.remove(ep);
                prefetchedEpisodeAt.remove(ep);
                return false;
            }
            return jsonHasPlayableUrl(cached);
        }
    }

    /** Ambil prefetch dan hapus dari cache (dipakai sekali saat pindah episode). */
    private JSONObject takeValidPrefetch(int ep) {
        // The lock is reentrant, so the validity check and the removal happen together with
        // respect to the writer on io.
        synchronized (prefetchedEpisodeJson) {
            if (!hasValidPrefetch(ep)) {
                return null;
            }
            JSONObject cached = prefetchedEpisodeJson.remove(ep);
            prefetchedEpisodeAt.remove(ep);
            return cached;
        }
    }

    private void prefetchEpisodeStream(int ep) {
        // prefetchInFlightEp keeps a second fetch for the same episode from being queued while one
        // is pending or running.
        if (prefetchInFlightEp == ep || hasValidPrefetch(ep)) {
            return;
        }
        prefetchInFlightEp = ep;
        io.execute(() -> {
            try {
                JSONObject json = fetchVideoWithIdramaFallback(ep, false);
                // Only responses with a playable URL are cached, stamped with the time for the
                // TTL.
                if (!jsonHasPlayableUrl(json)) {
                    return;
                }
                synchronized (prefetchedEpisodeJson) {
                    prefetchedEpisodeJson.put(ep, json);
                    prefetchedEpisodeAt.put(ep, System.currentTimeMillis());
                }
            } catch (IOException ignored) {
                /* Prefetch tidak fatal */
            } finally {
                // Resets only if the marker still names this episode, so a marker set by a later
                // prefetch is left in place.
                if (prefetchInFlightEp == ep) {
                    prefetchInFlightEp = -1;
                }
            }
        });
    }

    private JSONObject fetchVideoWithIdramaFallback(int ep, boolean forceRefresh) throws IOException {
        // For idrama, an empty video_url on a normal request triggers one more request with
        // forceRefresh. Other platforms return the first response unchanged.
        JSONObject json = api.fetchVideo(platform, bookId, ep, forceRefresh);
        if (isIdramaPlatform()) {
            String videoUrl = json.optString("video_url", "");
            if ((videoUrl == null || videoUrl.trim().isEmpty()) && !forceRefresh) {
                json = api.fetchVideo(platform, bookId, ep, true);
            }
        }
        return json;
    }

    private boolean retryIdramaPlaybackAfterError() {
        // Stage 1 replays lastVideoUrl forced as HLS in idrama_hevc_mp4 mode; with no last URL it
        // refetches instead. Stage 2 refetches normally and stage 3 with forceRefresh. A refetch
        // result goes through handleVideoResponse, so a later player error can reach the next
        // stage, while a fetch exception tries the next stage directly. Returns false once stage 3
        // is used.
        if (idramaPlaybackRetryStage >= 3) {
            return false;
        }
        idramaPlaybackRetryStage++;
        progress.setVisibility(View.VISIBLE);
        if (idramaPlaybackRetryStage == 1 && lastVideoUrl != null && !lastVideoUrl.isEmpty()) {
            startPlayback(lastVideoUrl, true, false, "", "", "idrama_hevc_mp4");
            // The spinner is hidden again at once, because this stage replays locally without
            // waiting for a fetch.
            progress.setVisibility(View.GONE);
            return true;
        }
        boolean forceRefresh = idramaPlaybackRetryStage >= 3;
        io.execute(() -> {
            try {
                JSONObject json = fetchVideoWithIdramaFallback(currentEp, forceRefresh);
                runOnUiThread(() -> handleVideoResponse(json));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!retryIdramaPlaybackAfterError()) {
                        failPlaybackNoWeb("Gagal memutar iDrama.");
                    }
                });
            }
        });
        return true;
    }

    private void startPlayback(String videoUrl, boolean isHls, boolean isDash,
                               String subUrl, String subType, String playbackMode) {
        // Resets the bitrate limits for this URL. DASH and HLS get an explicit MIME type, so the
        // source factory does not have to infer it from the URL; other URLs are left for the
        // factory to detect.
        lastVideoUrl = videoUrl;
        applyProxyLowestVideoBitrateCap(videoUrl, playbackMode);
        MediaItem.Builder builder = new MediaItem.Builder().setUri(videoUrl);
        if (isDash) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if (isHls || BelvarexApiClient.looksLikeHls(videoUrl)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }

        // A sidecar subtitle, when present, is attached to the media item as the default
        // Indonesian track.
        MediaItem.SubtitleConfiguration sub = buildSubtitleConfiguration(subUrl, subType);
        if (sub != null) {
            builder.setSubtitleConfigurations(List.of(sub));
        }

        player.setMediaItem(builder.build());
        player.prepare();
        player.play();
        // After each start, the subtitle view is configured again and the mute UI resynced.
        configureExoSubtitleView(playerView.getSubtitleView());
        syncMuteUi();
    }

    @Nullable
    private MediaItem.SubtitleConfiguration buildSubtitleConfiguration(String subUrl, String subType) {
        if (subUrl == null || subUrl.trim().isEmpty()) {
            return null;
        }
        String url = subUrl.trim();
        String mimeType = subtitleMimeType(subType, url);
        return new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(mimeType)
                .setLanguage("id")
                .setLabel("Indonesia")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build();
    }

    private static String subtitleMimeType(@Nullable String subType, String subUrl) {
        String type = subType != null ? subType.toLowerCase(Locale.ROOT) : "";
        String url = subUrl != null ? subUrl.toLowerCase(Locale.ROOT) : "";
        // Proxy and stream subtitle endpoints are always WebVTT, whatever subType says. Otherwise
        // "srt" in the type or the URL means SubRip, and everything else defaults to WebVTT.
        // Example: type "srt" with a /proxy-sub URL gives WebVTT.
        if (url.contains("/proxy-sub")
                || url.contains("/stream-sub")
                || url.contains("/subtitle?")
                || url.contains("/subtitle&")
                || url.endsWith("/subtitle")) {
            return MimeTypes.TEXT_VTT;
        }
        if (type.contains("srt") || url.contains(".srt")) {
            return MimeTypes.APPLICATION_SUBRIP;
        }
        return MimeTypes.TEXT_VTT;
    }

    private void applyProxyLowestVideoBitrateCap(String videoUrl, String playbackMode) {
        if (trackSelector == null) {
            return;
        }
        String mode = playbackMode != null ? playbackMode.toLowerCase(Locale.ROOT) : "";
        // Any earlier cap is cleared first, so a previous episode's limit never carries over.
        // idrama_hevc_mp4 mode and a null URL stop here, uncapped.
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setMaxVideoBitrate(Integer.MAX_VALUE)
                        .setForceLowestBitrate(false)
                        .build());
        if ("idrama_hevc_mp4".equals(mode) || videoUrl == null) {
            return;
        }
        String url = videoUrl.toLowerCase(Locale.ROOT);
        /* HLS lewat proxy (bukan iDrama): paksa bitrate terendah. */
        if (!url.contains("idrama.video") && !url.contains("idrama.video%2f")
                && (url.contains("/proxy-hls") || url.contains("/stream-hls"))) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                            .setMaxVideoBitrate(800_000)
                            .setForceLowestBitrate(true)
                            .build());
        }
    }

    private void preferIndonesianTextTrack(Tracks tracks) {
        // Called on every track change. The text groups are scanned for the first supported
        // Indonesian track, matched by the id, in or ind code or by a label containing
        // "indonesia", and the text selection is overridden to it. If none is found, the first
        // supported text track of any language is used; with no text tracks nothing changes.
        if (trackSelector == null || tracks == null) {
            return;
        }
        Tracks.Group firstSupportedGroup = null;
        int firstSupportedTrack = -1;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) {
                    continue;
                }
                if (firstSupportedGroup == null) {
                    firstSupportedGroup = group;
                    firstSupportedTrack = i;
                }
                Format format = group.getTrackFormat(i);
                if (isIndonesianTextFormat(format)) {
                    trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                    .setOverrideForType(
                                            new TrackSelectionOverride(group.getMediaTrackGroup(), i))
                                    .build());
                    return;
                }
            }
        }
        if (firstSupportedGroup != null && firstSupportedTrack >= 0) {
            trackSelector.setParameters(
                    trackSelector.buildUponParameters()
                            .setOverrideForType(
                                    new TrackSelectionOverride(firstSupportedGroup.getMediaTrackGroup(),
                                            firstSupportedTrack))
                            .build());
        }
    }

    private static boolean isIndonesianTextFormat(Format format) {
        if (format == null) {
            return false;
        }
        String lang = format.language != null ? format.language.toLowerCase(Locale.ROOT) : "";
        String label = format.label != null ? format.label.toLowerCase(Locale.ROOT) : "";
        if ("id".equals(lang) || "in".equals(lang) || "ind".equals(lang)) {
            return true;
        }
        return label.contains("indonesia");
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sheet first; only a second press leaves the player.
        if (episodeDrawer.getVisibility() == View.VISIBLE || shareDrawer.getVisibility() == View.VISIBLE) {
            closeSheets();
            return;
        }
        goBackToSynopsis();
    }

    private void updateMaxPlaybackPosition() {
        if (player == null) {
            return;
        }
        long pos = player.getCurrentPosition();
        if (pos > maxPlaybackPositionMs) {
            maxPlaybackPositionMs = pos;
        }
    }

    private void handlePlaybackEnded() {
        if (player == null) {
            return;
        }
        // A STATE_ENDED that is not near the natural end is treated as a premature stop. For
        // idrama, if more than 1.5 s had played, playback resumes 400 ms before the furthest
        // point; other platforms stay ended. Example: furthest 30 000 ms gives a seek to 29 600.
        updateMaxPlaybackPosition();
        if (isPlaybackNearNaturalEnd()) {
            onVideoEnded();
            return;
        }
        if (isIdramaPlatform() && maxPlaybackPositionMs > 1_500L) {
            long resume = Math.max(0L, maxPlaybackPositionMs - 400L);
            player.seekTo(resume);
            player.play();
        }
    }

    private boolean isPlaybackNearNaturalEnd() {
        if (player == null) {
            return false;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // Uses the larger of the current and furthest positions. An unknown duration counts as
        // ended after 45 s. Videos under 15 s count within 400 ms of the end. Longer ones need
        // max(12 s, 88% of duration) played, then the playhead within 2.5 s or the furthest point
        // within 1.5 s of the end. Example: a 100 s video with furthest point 98.6 s meets 88 s
        // and 98.5 s, so it has ended.
        long effective = Math.max(position, maxPlaybackPositionMs);

        if (duration <= 0 || duration == C.TIME_UNSET) {
            return effective >= 45_000L;
        }
        if (duration < VIDEO_END_MIN_DURATION_MS) {
            return effective >= duration - 400L;
        }

        long minPlaybackForEnd = Math.max(VIDEO_END_MIN_POSITION_MS, (long) (duration * VIDEO_END_MIN_FRACTION));
        if (effective < minPlaybackForEnd) {
            return false;
        }
        return position >= duration - 2_500L
                || effective >= duration - 1_500L;
    }

    private void onVideoEnded() {
        // Nothing happens while a switch is pending, or when there is no list and open-ended next
        // is off.
        if (autoNextBusy || (episodes.isEmpty() && !allowsUnboundedEpisodeNext())) {
            return;
        }
        if (autoNextHandledForEp == currentEp) {
            return;
        }
        int index = -1;
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i) == currentEp) {
                index = i;
                break;
            }
        }
        // The next episode is the list neighbour. Past the list's end, or for an episode not in
        // the list, open-ended navigation moves to currentEp+1 while below 600.
        int nextEp = -1;
        if (index >= 0 && index < episodes.size() - 1) {
            nextEp = episodes.get(index + 1);
        } else if (allowsUnboundedEpisodeNext() && currentEp < 600) {
            nextEp = currentEp + 1;
        }
        if (nextEp < 1) {
            return;
        }
        // Marks the switch as busy before playEpisode, so buffer prefetch checks and the transport
        // buttons do nothing until the new response is handled.
        autoNextBusy = true;
        autoNextHandledForEp = currentEp;
        Toast.makeText(this, "Episode berikutnya…", Toast.LENGTH_SHORT).show();
        playEpisode(nextEp);
    }

    /**
     * Runs the delayed prefetch checks on the UI thread; all of its callbacks are removed in
     * onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Prefetched video JSON and the time each entry was stored, keyed by episode. Every read and
     * write of both maps holds the lock on prefetchedEpisodeJson.
     */
    private final Map<Integer, JSONObject> prefetchedEpisodeJson = new HashMap<>();
    private final Map<Integer, Long> prefetchedEpisodeAt = new HashMap<>();
    /**
     * The episode whose prefetch is queued or running, or -1 when there is none.
     */
    private int prefetchInFlightEp = -1;
    /** Satu kali per EP yang sedang ditonton menjelang akhir buffer. */
    private int prefetchScheduledForWatchingEp = -1;
    private final Runnable bufferPrefetchRunnable = this::checkBufferAndPrefetchNext;

    /**
     * The prefetch tail window, the cache lifetime, and the thresholds isPlaybackNearNaturalEnd
     * uses to accept an end.
     */
    private static final long PREFETCH_BUFFER_TAIL_MS = 2_500L;
    private static final long EPISODE_PREFETCH_TTL_MS = 180_000L;
    private static final long VIDEO_END_MIN_POSITION_MS = 12_000L;
    private static final long VIDEO_END_MIN_DURATION_MS = 15_000L;
    private static final double VIDEO_END_MIN_FRACTION = 0.88d;

    private DefaultTrackSelector trackSelector;

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses only; the media item and position stay loaded.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending checks are dropped and io is interrupted before release. The null player then
        // makes any handleVideoResponse callback that still arrives return at once.
        mainHandler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * A grid of episode numbers. setData copies the list, so later changes to episodes are not
     * shown until setData runs again. The cell equal to active gets the highlighted background and
     * white text.
     */
    static class EpisodeGridAdapter extends RecyclerView.Adapter<EpisodeGridAdapter.VH> {
        interface Listener {
            void onClick(int ep);
        }

        private final List<Integer> data = new ArrayList<>();
        private int active = 1;
        private final Listener listener;

        EpisodeGridAdapter(Listener listener) {
            this.listener = listener;
        }

        void setData(List<Integer> eps, int activeNum) {
            data.clear();
            data.addAll(eps);
            active = activeNum;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode_cell, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            int num = data.get(pos);
            h.txt.setText(String.valueOf(num));
            boolean on = num == active;
            h.txt.setBackgroundResource(on ? R.drawable.bg_episode_cell_active : R.drawable.bg_episode_cell);
            h.txt.setTextColor(on ? 0xFFFFFFFF : 0xFFE4E4E7);
            // The listener receives the episode number, not the adapter position.
            h.itemView.setOnClickListener(v -> listener.onClick(num));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            TextView txt;

            VH(@NonNull View v) {
                super(v);
                txt = v.findViewById(R.id.txtEpNum);
            }
        }
    }
}
