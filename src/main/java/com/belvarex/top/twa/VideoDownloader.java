package com.belvarex.top.twa;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/** Simpan video MP4: unduhan URL dan simpan per chunk dari player web. */
public final class VideoDownloader {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static File saveFile;
    private static FileOutputStream saveOut;
    private static String saveName;

    private VideoDownloader() {}

    public static boolean looksLikeVideoDownload(String url, String mimetype) {
        if (mimetype != null && mimetype.toLowerCase(Locale.ROOT).startsWith("video/")) return true;
        String path = url != null ? Uri.parse(url).getPath() : null;
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    public static void downloadFromUrl(Activity activity, WebView webView, String url, String filename) {
        String name = withMp4(filename);
        String userAgent = webView != null ? webView.getSettings().getUserAgentString() : null;
        WebDownloadHelper.IO.execute(() -> {
            File temp = null;
            try {
                temp = File.createTempFile("video", ".part", activity.getCacheDir());
                WebDownloadHelper.fetchTo(url, userAgent, temp);
                saved(activity, webView, WebDownloadHelper.saveToDownloads(activity, name, temp));
            } catch (Exception e) {
                failed(activity, webView, e);
            } finally {
                if (temp != null) temp.delete();
            }
        });
    }

    /** meta: JSON halaman, {"filename": "..."}; save sebelumnya yang belum selesai dibuang. */
    public static synchronized void beginVideoSave(String meta) throws Exception {
        String name = withMp4(new JSONObject(meta).optString("filename", "belvarex-video.mp4"));
        discard();
        // java.io.tmpdir di Android = folder cache aplikasi.
        saveFile = File.createTempFile("video-save", ".part");
        saveOut = new FileOutputStream(saveFile);
        saveName = name;
    }

    public static synchronized void appendVideoChunk(String chunk) throws IOException {
        if (saveOut == null) throw new IOException("Penyimpanan video belum dimulai");
        saveOut.write(Base64.decode(chunk, Base64.DEFAULT));
    }

    public static synchronized void finishVideoSave(Activity activity, WebView webView) {
        if (saveOut == null) {
            failed(activity, webView, new IOException("Penyimpanan video belum dimulai"));
            return;
        }
        File temp = saveFile;
        String name = saveName;
        try {
            saveOut.close();
            saved(activity, webView, WebDownloadHelper.saveToDownloads(activity, name, temp));
        } catch (Exception e) {
            failed(activity, webView, e);
        } finally {
            saveOut = null;
            saveFile = null;
            temp.delete();
        }
    }

    public static void notifyFailure(WebView webView, String message) {
        dispatch(webView, false, "", message);
    }

    private static void discard() {
        if (saveOut == null) return;
        try {
            saveOut.close();
        } catch (IOException ignored) {}
        saveFile.delete();
        saveOut = null;
        saveFile = null;
    }

    private static String withMp4(String filename) {
        return filename.toLowerCase(Locale.ROOT).endsWith(".mp4") ? filename : filename + ".mp4";
    }

    private static void saved(Activity activity, WebView webView, File file) {
        dispatch(webView, true, file.getName(), "Video tersimpan di Download");
        WebDownloadHelper.toast(activity, "Video tersimpan: " + file.getName());
    }

    private static void failed(Activity activity, WebView webView, Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : "gagal";
        notifyFailure(webView, message);
        WebDownloadHelper.toast(activity, "Gagal menyimpan video: " + message);
    }

    /** Seperti injectFcmTokenToPage: CustomEvent 'belvarex-video-save' di window. */
    private static void dispatch(WebView webView, boolean ok, String filename, String message) {
        if (webView == null) return;
        String detail;
        try {
            detail = new JSONObject().put("ok", ok).put("filename", filename).put("message", message).toString();
        } catch (Exception e) {
            return;
        }
        String js = "(function(){try{window.dispatchEvent(new CustomEvent('belvarex-video-save',{detail:"
                + detail + "}));}catch(e){}})();";
        MAIN.post(() -> {
            try {
                webView.evaluateJavascript(js, null);
            } catch (Exception ignored) {}
        });
    }
}
