/*
 * Hosts the Capacitor web app, registers HikamPlugin, and passes WebView downloads to the system
 * DownloadManager. It replaces the back button: on the portal home or login page a second press
 * within 2 s exits. Elsewhere it steps back through WebView history, unless the previous entry is
 * the login page or a /k/ page, in which case it loads the configured server URL.
 */
package com.symeto.kantorvirtual.pegawai;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private long backTerakhir = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is created inside super.onCreate, so plugins must be registered before it.
        registerPlugin(HikamPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                String namaBerkas = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // Forwards the WebView's cookies and user agent so the download is made with the
                // same session.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    req.addRequestHeader("Cookie", cookie);
                }
                req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mimetype);
                req.setTitle(namaBerkas);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads folder under the name guessed from the URL and
                // headers.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, namaBerkas);
                ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
                Toast.makeText(this, "Mengunduh " + namaBerkas + "…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Gagal mengunduh berkas.", Toast.LENGTH_LONG).show();
            }
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                kembali();
            }
        });
    }

    private static String jalur(String url) {
        if (url == null) return "";
        String path = Uri.parse(url).getPath();
        if (path == null) return "";
        return path.replaceAll("/+$", "");
    }

    private void kembali() {
        WebView wv = bridge.getWebView();
        String sekarang = jalur(wv.getUrl());
        // On the portal home or login page, back needs a second press within 2 s to exit
        if (sekarang.equals("/portal") || sekarang.equals("/portal/masuk")) {
            long now = System.currentTimeMillis();
            // backTerakhir starts at 0, so the first press only shows the toast.
            if (now - backTerakhir < 2000) {
                finish();
                return;
            }
            backTerakhir = now;
            Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
            return;
        }
        WebBackForwardList list = wv.copyBackForwardList();
        int idx = list.getCurrentIndex();
        // Path of the previous history entry, or "" when the current entry is the first.
        String sebelumnya = idx > 0 ? jalur(list.getItemAtIndex(idx - 1).getUrl()) : "";
        // Never go back into the login page or a /k/ page; return to the start URL instead
        if (wv.canGoBack() && !sebelumnya.equals("/portal/masuk") && !sebelumnya.startsWith("/k/")) {
            wv.goBack();
            return;
        }
        // Reached when there is no history or the previous entry is blocked.
        wv.loadUrl(bridge.getConfig().getServerUrl());
    }
}
