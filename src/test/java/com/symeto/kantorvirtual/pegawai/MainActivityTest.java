/*
 * Tests MainActivity start-up, page downloads and the back button under Robolectric. mulai is
 * shared with HikamPluginTest. It registers an installed WebView package and fully starts the
 * activity. Downloads are fed straight to the WebView's DownloadListener, and the DownloadManager
 * request and toast are checked. The back tests push history entries and check the toast, the
 * resulting URL and whether the activity finishes.
 */
package com.symeto.kantorvirtual.pegawai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity is expected to load; it is also the base for the download and history
     * URLs.
     */
    static final String SERVER = "http://localhost:8080/portal";

    /** Launches MainActivity as the phone does, with an installed WebView. */
    static MainActivity mulai() {
        // Registers a WebView package and version before the activity is built, so start-up finds
        // an installed WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mulaiMemuatServerDenganPluginHikam() {
        // The second start finds the version stored by the first one.
        for (int i = 0; i < 2; i++) {
            MainActivity a = mulai();
            // Looping twice checks that the second start, which finds a stored version, still
            // loads the server with the plug-in.
            assertNotNull(a.getBridge().getPlugin("Hikam"));
            assertEquals(SERVER, shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        }
    }

    /** Starts a download in the page and returns what DownloadManager was handed, or null. */
    private static ShadowDownloadManager.ShadowRequest unduh(MainActivity a, String url) {
        // The Content-Disposition header supplies the file name slip.pdf; the length is 1024.
        shadowOf(a.getBridge().getWebView()).getDownloadListener()
            .onDownloadStart(url, "Mozilla/5.0 Hikam", "attachment; filename=\"slip.pdf\"", "application/pdf", 1024);
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        // Only the first request is inspected, and null means nothing was enqueued.
        return dm.getRequestCount() == 0 ? null : shadowOf(dm.getRequest(0));
    }

    @Test
    public void unduhanMasukKeDownloadManager() {
        MainActivity a = mulai();
        String url = SERVER + "/berkas/slip";
        // The cookie set for this URL is expected as a Cookie header, ahead of User-Agent.
        CookieManager.getInstance().setCookie(url, "sesi=abc");
        ShadowDownloadManager.ShadowRequest r = unduh(a, url);
        assertEquals("slip.pdf application/pdf " + DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            r.getTitle() + " " + r.getMimeType() + " " + r.getNotificationVisibility());
        assertTrue(r.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/slip.pdf"));
        assertEquals("[Pair{Cookie sesi=abc}, Pair{User-Agent Mozilla/5.0 Hikam}]", r.getRequestHeaders().toString());
        assertEquals("Mengunduh slip.pdf…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unduhanTanpaCookieAtauAlamatBuruk() {
        MainActivity a = mulai();
        // A non-HTTP URL is not enqueued and shows the failure toast instead.
        assertNull(unduh(a, "ftp://localhost/slip.pdf"));
        assertEquals("Gagal mengunduh berkas.", ShadowToast.getTextOfLatestToast());
        // No cookie is set for this URL, so only the User-Agent header is sent.
        assertEquals("[Pair{User-Agent Mozilla/5.0 Hikam}]", unduh(a, SERVER + "/slip").getRequestHeaders().toString());
    }

    private static void kembali(MainActivity a) { a.getOnBackPressedDispatcher().onBackPressed(); }

    @Test
    public void kembaliDiBerandaPerluDuaKali() {
        MainActivity a = mulai();
        // On the home page the first back press only shows a toast; a second press soon after
        // finishes the activity.
        kembali(a);
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        kembali(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tekanKeduaSetelahDuaDetikHanyaMemberiTahuLagi() throws Exception {
        MainActivity a = mulai();
        // A /masuk page, even with trailing slashes, behaves like home, so a back press shows the
        // toast.
        shadowOf(a.getBridge().getWebView()).pushEntryToHistory("http://localhost:8080/portal/masuk//");
        for (int i = 0; i < 2; i++) {
            // Real time passes beyond the two-second window, so the second press only shows the
            // toast again.
            if (i > 0) Thread.sleep(2100);
            ShadowToast.reset();
            kembali(a);
            assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void kembaliDiRiwayatKecualiKeMasukAtauK() {
        // Each row lists two pages pushed into history and the URL expected after one back press.
        // Going back to /masuk or to a /k page leads to SERVER instead. A single /cuti entry also
        // leads to SERVER.
        String[][] riwayat = {
            { SERVER + "/cuti", SERVER + "/cuti/baru", SERVER + "/cuti" },
            { SERVER + "/masuk", SERVER + "/cuti", SERVER },
            { "http://localhost:8080/k/token", SERVER + "/cuti", SERVER },
            { SERVER + "/cuti", null, SERVER },
        };
        for (String[] r : riwayat) {
            MainActivity a = mulai();
            WebView wv = a.getBridge().getWebView();
            // A null entry means only one page is pushed.
            for (int i = 0; i < 2; i++) if (r[i] != null) shadowOf(wv).pushEntryToHistory(r[i]);
            kembali(a);
            assertEquals(r[2], wv.getUrl());
            assertFalse(a.isFinishing());
        }
    }
}
