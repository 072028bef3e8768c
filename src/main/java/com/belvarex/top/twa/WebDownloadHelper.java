package com.belvarex.top.twa;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Unduhan dari halaman web (DownloadManager, QRIS, base64) ke folder Download publik. */
public final class WebDownloadHelper {
    static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final OkHttpClient HTTP = new OkHttpClient();

    private WebDownloadHelper() {}

    public static void enqueue(Activity activity, String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null && !userAgent.isEmpty()) request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(activity, "Mengunduh " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Gagal mengunduh file", Toast.LENGTH_LONG).show();
        }
    }

    public static void downloadFromUrl(Activity activity, WebView webView, String url, String fileName) {
        String userAgent = webView != null ? webView.getSettings().getUserAgentString() : null;
        IO.execute(() -> {
            File temp = null;
            try {
                temp = File.createTempFile("download", ".part", activity.getCacheDir());
                fetchTo(url, userAgent, temp);
                File saved = saveToDownloads(activity, fileName, temp);
                toast(activity, "Tersimpan di Download: " + saved.getName());
            } catch (Exception e) {
                toast(activity, "Gagal mengunduh file");
            } finally {
                if (temp != null) temp.delete();
            }
        });
    }

    /** data:...;base64,xxx atau base64 polos. */
    public static void downloadFromBase64(Activity activity, String base64, String fileName) {
        try {
            int comma = base64.startsWith("data:") ? base64.indexOf(',') : -1;
            byte[] bytes = Base64.decode(base64.substring(comma + 1), Base64.DEFAULT);
            File saved = saveToDownloads(activity, fileName, new ByteArrayInputStream(bytes));
            Toast.makeText(activity, "Tersimpan di Download: " + saved.getName(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Gagal menyimpan file", Toast.LENGTH_LONG).show();
        }
    }

    /** GET dengan cookie WebView (dan user agent-nya), isi body ditulis ke dest. */
    static void fetchTo(String url, String userAgent, File dest) throws IOException {
        Request.Builder b = new Request.Builder().url(url).get();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isEmpty()) b.header("Cookie", cookie);
        if (userAgent != null && !userAgent.isEmpty()) b.header("User-Agent", userAgent);
        try (Response r = HTTP.newCall(b.build()).execute()) {
            if (!r.isSuccessful() || r.body() == null) throw new IOException("HTTP " + r.code());
            copy(r.body().byteStream(), dest);
        }
    }

    static File saveToDownloads(Context context, String fileName, File source) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            return saveToDownloads(context, fileName, in);
        }
    }

    /**
     * Android 11+ mengizinkan file milik app sendiri di Download lewat path langsung; nama yang
     * sudah ada diberi nomor, bukan ditimpa. MediaScanner supaya file langsung muncul.
     */
    static File saveToDownloads(Context context, String fileName, InputStream in) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Folder Download tidak tersedia");
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        File out = new File(dir, fileName);
        for (int n = 1; out.exists(); n++) {
            out = new File(dir, base + " (" + n + ")" + ext);
        }
        copy(in, out);
        MediaScannerConnection.scanFile(context, new String[]{out.getAbsolutePath()}, null, null);
        return out;
    }

    private static void copy(InputStream in, File dest) throws IOException {
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    static void toast(Activity activity, String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
