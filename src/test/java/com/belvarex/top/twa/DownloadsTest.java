package com.belvarex.top.twa;

import static com.belvarex.top.twa.TestSupport.bridge;
import static com.belvarex.top.twa.TestSupport.download;
import static com.belvarex.top.twa.TestSupport.launch;
import static com.belvarex.top.twa.TestSupport.siteFile;
import static com.belvarex.top.twa.TestSupport.startMain;
import static com.belvarex.top.twa.TestSupport.tap;
import static com.belvarex.top.twa.TestSupport.waitFor;
import static com.belvarex.top.twa.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;

/** APK installs, page downloads and video saves, against the files the site's stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String SITE = "https://streamhub.example";
    private static final String APK = SITE + "/download/belvarex-15.apk";

    private static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private static Intent nextStarted(MainActivity a) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertInstallerGetsTheServedApk(MainActivity a, Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = a.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(siteFile("/download/belvarex-15.apk"), in.readAllBytes());
        }
    }

    @Test
    public void apkLinksAndTheBridgeEndInTheInstaller() throws Exception {
        allowInstalls(true);
        MainActivity a = startMain(null);
        assertTrue(tap(a, APK + "?v=15"));
        assertInstallerGetsTheServedApk(a, nextStarted(a));
        bridge(a, "installApkFromUrl", "https://other.example/download/belvarex-15.apk");
        bridge(a, "installApkFromUrl", " " + APK + " ");
        assertInstallerGetsTheServedApk(a, nextStarted(a));
        assertNull("an APK from another site is not fetched", ShadowToast.getTextOfLatestToast());
        assertEquals(14, bridge(a, "getApkVersionCode"));
        assertFalse(tap(a, SITE + "/download/info"));
    }

    @Test
    public void installWaitsForPermissionThenFollowsOnResume() throws Exception {
        allowInstalls(false);
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("url", APK));
        MainActivity a = controller.get();
        Intent settings = nextStarted(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.belvarex.top.twa", settings.getDataString());
        controller.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());

        allowInstalls(true);
        controller.pause().resume();
        assertInstallerGetsTheServedApk(a, shadowOf(a).getNextStartedActivity());
        controller.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void qrisLinkSavesTheServedImageWithoutOverwriting() throws Exception {
        MainActivity a = startMain(null);
        assertTrue(tap(a, SITE + "/wallet/qris/merchant-001.png"));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Tersimpan"));
        assertArrayEquals(siteFile("/wallet/qris/merchant-001.png"),
                Files.readAllBytes(download("QRIS_merchant-001.png").toPath()));

        ShadowToast.reset();
        bridge(a, "downloadFileFromUrl", SITE + "/wallet/qris/merchant-001.png", "QRIS_merchant-001.png");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(download("QRIS_merchant-001 (1).png").isFile());
        assertTrue(bridge(a, "canDownloadFile").equals(true));
    }

    @Test
    public void base64FromTheBridgeIsSavedAndABlankOneRefused() throws Exception {
        MainActivity a = startMain(null);
        bridge(a, "downloadFileFromBase64", "data:image/png;base64,AAECAw==", "kode.png");
        assertArrayEquals(new byte[]{0, 1, 2, 3}, Files.readAllBytes(download("kode.png").toPath()));
        bridge(a, "downloadFileFromBase64", "BAUG", " ");
        assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(download("QRIS_Belvarex.png").toPath()));
        bridge(a, "downloadFileFromBase64", "  ", "kosong.png");
        assertFalse(download("kosong.png").exists());
    }

    @Test
    public void otherPageDownloadsGoToTheDownloadManagerWithTheSession() throws Exception {
        CookieManager.getInstance().setCookie(SITE, "ci_session=abc");
        MainActivity a = startMain(null);
        shadowOf(webView(a)).getDownloadListener().onDownloadStart(SITE + "/files/invoice?id=7", "UA/1",
                "attachment; filename=\"invoice-7.pdf\"", "application/pdf", 100);
        ShadowDownloadManager manager = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "ci_session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertTrue(request.getDestination().toString().endsWith("/invoice-7.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    @Test
    public void videoDownloadsFromThePageAndTheBridgeAreSaved() throws Exception {
        MainActivity a = startMain(null);
        DownloadListener listener = shadowOf(webView(a)).getDownloadListener();
        listener.onDownloadStart(SITE + "/media/1001/ep4.mp4", "UA/1",
                "attachment; filename=\"Cinta Ep4.mp4\"", "video/mp4", 26);
        waitFor(() -> lastScript(a).contains("Cinta Ep4.mp4"));
        assertTrue(lastScript(a).contains("\"ok\":true"));
        assertArrayEquals(siteFile("/media/1001/ep4.mp4"), Files.readAllBytes(download("Cinta Ep4.mp4").toPath()));

        bridge(a, "downloadVideoFromUrl", SITE + "/media/1001/ep4.mp4?dl=1", "ep4-bridge");
        byte[] served = siteFile("/media/1001/ep4.mp4");
        waitFor(() -> download("ep4-bridge.mp4").length() == served.length);
    }

    @Test
    public void chunkedVideoSaveJoinsTheChunks() throws Exception {
        MainActivity a = startMain(null);
        bridge(a, "beginVideoSave", "{\"filename\":\"Cinta Ep1\"}");
        for (String chunk : new String[]{"AAE=", "AgM=", "BA=="}) bridge(a, "appendVideoChunk", chunk);
        bridge(a, "finishVideoSave");
        waitFor(() -> lastScript(a).contains("belvarex-video-save"));
        assertTrue(lastScript(a).contains("\"ok\":true"));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, Files.readAllBytes(download("Cinta Ep1.mp4").toPath()));
    }

    @Test
    public void chunkedVideoSaveFailuresAreToldToThePage() throws Exception {
        MainActivity a = startMain(null);
        bridge(a, "finishVideoSave");
        assertTrue(lastScript(a).contains("\"ok\":false"));
        assertTrue(lastScript(a).contains("belum dimulai"));
        bridge(a, "beginVideoSave", "bukan json");
        assertTrue(lastScript(a).contains("\"ok\":false"));
        assertFalse(lastScript(a).contains("belum dimulai"));
    }

    private static String lastScript(MainActivity a) {
        return String.valueOf(shadowOf(webView(a)).getLastEvaluatedJavascript());
    }
}
