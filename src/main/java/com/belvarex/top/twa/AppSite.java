package com.belvarex.top.twa;

import android.net.Uri;

import java.util.Locale;

/** Situs yang dibuka aplikasi: host API_BASE dan subdomainnya. */
public final class AppSite {
    public static final String BASE = BelvarexApiClient.API_BASE;
    private static final String HOST = Uri.parse(BASE).getHost();

    private AppSite() {}

    /** path diawali "/". */
    public static String absoluteUrl(String path) {
        return BASE + path;
    }

    /** null/kosong → "", path → URL absolut di situs, selain itu dikembalikan apa adanya (trim). */
    public static String normalizeOpenUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        String u = url.trim();
        return u.startsWith("/") ? absoluteUrl(u) : u;
    }

    public static boolean isInAppHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(HOST) || h.endsWith("." + HOST);
    }

    public static boolean isInAppUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
        return ("http".equals(scheme) || "https".equals(scheme)) && isInAppHost(uri.getHost());
    }
}
