package com.belvarex.top.twa;

import android.net.Uri;

import java.util.List;
import java.util.Locale;

/** Rute pemutar di situs: /play/{platform}/{bookId}/{episode} atau /watch/... */
public final class PlayRoute {
    public final String platform;
    public final String bookId;
    public final int episode;

    private PlayRoute(String platform, String bookId, int episode) {
        this.platform = platform;
        this.bookId = bookId;
        this.episode = episode;
    }

    public static PlayRoute of(String platform, String bookId, int episode) {
        return new PlayRoute(platform.toLowerCase(Locale.ROOT), bookId, Math.max(1, episode));
    }

    public static PlayRoute parse(Uri uri) {
        if (!AppSite.isInAppUri(uri)) return null;
        List<String> seg = uri.getPathSegments();
        if (seg.size() != 4 || !("play".equals(seg.get(0)) || "watch".equals(seg.get(0)))) return null;
        try {
            int episode = Integer.parseInt(seg.get(3));
            return episode >= 1 ? of(seg.get(1), seg.get(2), episode) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
