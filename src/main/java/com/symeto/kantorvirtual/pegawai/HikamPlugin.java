/*
 * Serves the web layer a device description and a single location fix, with a flag that marks mock
 * locations. A location call first checks the "lokasi" permission alias. If it is not granted,
 * Capacitor asks the user and resumes in izinLokasi. ambil registers one listener on each present
 * and enabled provider and keeps a recent last-known fix as a fallback. It resolves the call once:
 * when a fix reaches 20 m accuracy or when the 40 s timeout fires.
 */
package com.symeto.kantorvirtual.pegawai;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Hikam",
    permissions = { @Permission(alias = "lokasi", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }) }
)
public class HikamPlugin extends Plugin {

    // Timeout after which kirim sends whatever it holds.
    private static final long BATAS_MS = 40_000;
    // Last-known fixes older than five minutes are not used as a fallback.
    private static final long TERAKHIR_MAKS_MS = 5 * 60_000;
    // A live fix at or under this radius in metres ends the wait early.
    private static final float AKURASI_CUKUP_M = 20f;

    @PluginMethod
    public void perangkat(PluginCall call) {
        JSObject r = new JSObject();
        r.put("id", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        String merek = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Avoids repeating the brand: manufacturer "Acme" with model "Acme X1" stays "Acme X1",
        // and model "X1" becomes "Acme X1". An empty manufacturer matches every model, so the
        // model alone is used.
        String nama = model.toLowerCase().startsWith(merek.toLowerCase())
            ? model : (merek + " " + model).trim();
        r.put("nama", nama);
        r.put("versi", 1);
        r.put("android", Build.VERSION.RELEASE);
        call.resolve(r);
    }

    @PluginMethod
    public void lokasi(PluginCall call) {
        if (getPermissionState("lokasi") != PermissionState.GRANTED) {
            // Capacitor holds the call and runs izinLokasi after the user answers, so ambil must
            // not run here.
            requestPermissionForAlias("lokasi", call, "izinLokasi");
            return;
        }
        ambil(call);
    }

    @PermissionCallback
    private void izinLokasi(PluginCall call) {
        // The state is checked again because the user may have refused.
        if (getPermissionState("lokasi") == PermissionState.GRANTED) {
            ambil(call);
        } else {
            call.reject("izin lokasi ditolak — buka Pengaturan HP → Aplikasi → Hikam Pegawai → Izin → Lokasi, pilih \"Hanya saat aplikasi digunakan\"");
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean palsu(Location l) {
        // isMock exists from API 31, and older versions fall back to the deprecated check.
        return Build.VERSION.SDK_INT >= 31 ? l.isMock() : l.isFromMockProvider();
    }

    private void ambil(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Rejects before any listener is registered when the device-wide location switch is off.
        if (lm == null || !LocationManagerCompat.isLocationEnabled(lm)) {
            call.reject("Lokasi HP mati — nyalakan Lokasi/GPS dari panel atas HP");
            return;
        }
        // The listener runs on the main looper and kirim is posted to it, so all this state is
        // touched on one thread. The locals are single-element arrays so the lambda and the
        // anonymous class can change them.
        Handler h = new Handler(Looper.getMainLooper());
        final Location[] terbaik = {null};
        final Location[] terakhir = {null};
        final boolean[] adaPalsu = {false};
        final boolean[] selesai = {false};
        final LocationListenerCompat[] listener = new LocationListenerCompat[1];

        // Sends the best fix (or a recent last-known one) once, then stops listening
        final Runnable kirim = () -> {
            // Both the timeout and each accurate fix post kirim, so only the first run resolves
            // and the later ones return here.
            if (selesai[0]) return;
            selesai[0] = true;
            lm.removeUpdates(listener[0]);
            Location hasil = terbaik[0] != null ? terbaik[0] : terakhir[0];
            if (hasil == null) {
                call.reject("sinyal GPS lemah — coba di tempat terbuka");
                return;
            }
            // adaPalsu also holds mock flags from earlier fixes, so the result is marked even when
            // the chosen fix is genuine.
            if (palsu(hasil)) adaPalsu[0] = true;
            JSObject r = new JSObject();
            r.put("lat", hasil.getLatitude());
            r.put("lon", hasil.getLongitude());
            // A fix without accuracy is reported as 999.0 rather than left out.
            r.put("akurasi", hasil.hasAccuracy() ? hasil.getAccuracy() : 999.0);
            r.put("palsu", adaPalsu[0]);
            r.put("waktu", hasil.getTime());
            call.resolve(r);
        };

        listener[0] = new LocationListenerCompat() {
            @Override
            public void onLocationChanged(Location l) {
                if (palsu(l)) adaPalsu[0] = true;
                // Keeps the most accurate fix seen so far, sent at the timeout if none reaches the
                // 20 m threshold. A fix with no accuracy reads 0, so it counts as the worst.
                if (terbaik[0] == null || !terbaik[0].hasAccuracy()
                        || l.hasAccuracy() && l.getAccuracy() < terbaik[0].getAccuracy()) {
                    terbaik[0] = l;
                }
                // Posting defers kirim, and with it removeUpdates, until this callback has
                // returned. Repeated posts are absorbed by selesai.
                if (l.hasAccuracy() && l.getAccuracy() <= AKURASI_CUKUP_M) {
                    h.post(kirim);
                }
            }
        };

        // Providers missing from getAllProviders or disabled are skipped, and each remaining one
        // gets the same listener.
        final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };
        boolean tanpaProvider = true;
        for (String provider : PROVIDERS) {
            if (!lm.getAllProviders().contains(provider))
                continue;
            if (!lm.isProviderEnabled(provider))
                continue;
            // Asks for an update every 1000 ms with no minimum distance, delivered on the main
            // looper.
            lm.requestLocationUpdates(provider, 1000, 0, listener[0], Looper.getMainLooper());
            tanpaProvider = false;
        }
        for (String provider : PROVIDERS) {
            Location l = lm.getAllProviders().contains(provider) ? lm.getLastKnownLocation(provider) : null;
            // Keeps the newest last-known fix under five minutes old, even from a disabled
            // provider. For example, a 7-minute GPS fix is skipped and a 2-minute network fix is
            // kept.
            if (l != null && System.currentTimeMillis() - l.getTime() <= TERAKHIR_MAKS_MS
                    && (terakhir[0] == null || l.getTime() > terakhir[0].getTime())) {
                terakhir[0] = l;
            }
        }
        // With no listener registered, no fix could arrive, so the call is rejected and no timeout
        // is scheduled.
        if (tanpaProvider) {
            selesai[0] = true;
            call.reject("Lokasi HP mati — nyalakan Lokasi/GPS dari panel atas HP");
            return;
        }
        // If an accurate fix resolves the call first, this delayed run finds selesai set and does
        // nothing.
        h.postDelayed(kirim, BATAS_MS);
    }
}
