/*
 * Drives the Hikam plug-in through the Capacitor bridge's JavaScript interface and checks the JSON
 * answer from the last evaluated JavaScript. Set-up launches MainActivity through
 * MainActivityTest.mulai, turns location on with GPS enabled and network disabled, and grants both
 * location permissions. kirim numbers each call with a rising callbackId. jawaban runs the loopers
 * and returns an answer only if it belongs to the latest call, so a missing or stale answer reads
 * as null. The tests cover device info, the accuracy wait, the permission dialog, location being
 * off, the timeout fallbacks and the mock flag.
 */
package com.symeto.kantorvirtual.pegawai;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Calls the plug-in as the page does: a message to the bridge, the answer from fromNative. */
@RunWith(RobolectricTestRunner.class)
public class HikamPluginTest {

    /**
     * The order matters: assertArrayEquals compares it with the requested permissions in order.
     */
    private static final String[] IZIN = { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION };
    private MainActivity activity;
    private ShadowLocationManager lokasi;
    /**
     * Incremented before each message, so the first call is "1"; jawaban matches answers against
     * the current value.
     */
    private int callbackId;

    @Before
    public void mulai() {
        activity = MainActivityTest.mulai();
        lokasi = shadowOf(activity.getSystemService(LocationManager.class));
        lokasi.setLocationEnabled(true);
        lokasi.setProviderEnabled(GPS_PROVIDER, true);
        // With network off, GPS is the only provider, so disabling GPS later leaves none.
        lokasi.setProviderEnabled(NETWORK_PROVIDER, false);
        shadowOf(activity.getApplication()).grantPermissions(IZIN);
    }

    /**
     * Builds the bridge message as a JavaScript object literal with unquoted keys and empty
     * options.
     */
    private void kirim(String metode) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{callbackId: '" + ++callbackId + "', pluginId: 'Hikam', methodName: '" + metode + "', options: {}}");
    }

    /** Runs the app for the given seconds; then the answer to the last call, or null. */
    private JSONObject jawaban(int detik) throws Exception {
        // Other loopers are drained first so work posted from them reaches the main looper. The
        // main clock then advances by detik seconds, which fires delayed tasks such as timeouts.
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(detik));
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the final character, so "f({...})" becomes
        // "{...}"; this assumes the call ends in ')'.
        JSONObject r = js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        return r != null && r.getString("callbackId").equals("" + callbackId) ? r : null;
    }

    /**
     * If no matching answer arrived, jawaban returns null and this throws NullPointerException,
     * which fails the test.
     */
    private JSONObject data(int detik) throws Exception { return jawaban(detik).getJSONObject("data"); }

    private String tolakan(int detik) throws Exception { return jawaban(detik).getJSONObject("error").getString("message"); }

    /**
     * Only manufacturer and model change between calls; the device answer comes at once, so no
     * time is advanced.
     */
    private JSONObject perangkat(String merek, String model) throws Exception {
        ShadowBuild.setManufacturer(merek);
        ShadowBuild.setModel(model);
        kirim("perangkat");
        return data(0);
    }

    private static Location fix(String provider, float akurasi, long umurMs) {
        Location l = new Location(provider);
        l.setLatitude(-6.2);
        l.setLongitude(106.8);
        // Passing 0 leaves the fix with no accuracy at all, which tests the 999 fallback.
        if (akurasi > 0) l.setAccuracy(akurasi);
        // Back-dates the wall-clock time; for example, 6 * 60_000 makes the fix six minutes old.
        l.setTime(System.currentTimeMillis() - umurMs);
        return l;
    }

    /** A live fix, a second after the one before. */
    private Location kirimFix(Location l) throws Exception {
        // Advances the clock one second and discards any answer, so successive fixes are one
        // second apart.
        jawaban(1);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lokasi.simulateLocation(l);
        return l;
    }

    @Test
    public void perangkat() throws Exception {
        // Fixes ANDROID_ID so the "id" field is predictable.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("{\"id\":\"a1b2c3\",\"nama\":\"Samsung SM-A125F\",\"versi\":1,\"android\":\"" + Build.VERSION.RELEASE + "\"}",
            perangkat("Samsung", "SM-A125F").toString());
    }

    @Test
    public void namaTidakMenggandakanMerek() throws Exception {
        // Lowercase "xiaomi" is not prepended to "Xiaomi 13", and an empty manufacturer leaves
        // just the model.
        assertEquals("Xiaomi 13", perangkat("xiaomi", "Xiaomi 13").get("nama"));
        assertEquals("SM-A125F", perangkat("", "SM-A125F").get("nama"));
    }

    @Test
    public void lokasiAkuratLangsungTerkirim() throws Exception {
        kirim("lokasi");
        // No answer exists until a fix arrives.
        assertNull(jawaban(0));
        Location l = kirimFix(fix(GPS_PROVIDER, 12, 0));
        // A 12 m fix is within the 20 m threshold, so the answer comes at once with its time, and
        // akurasi serializes as 12.
        assertEquals("{\"lat\":-6.2,\"lon\":106.8,\"akurasi\":12,\"palsu\":false,\"waktu\":" + l.getTime() + "}", data(0).toString());
        // The listener is removed once the answer is sent.
        assertTrue(lokasi.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void izinLokasiDimintaLaluDiteruskanAtauDitolak() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(IZIN);
        // The first round denies the permissions and the second grants them.
        for (int hasil : new int[] { PERMISSION_DENIED, PERMISSION_GRANTED }) {
            kirim("lokasi");
            jawaban(0);
            ShadowActivity.PermissionsRequest minta = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(IZIN, minta.requestedPermissions);
            // The grant happens before the result is dispatched, so a recheck of the permission
            // sees it granted.
            if (hasil == PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(IZIN);
            // As the system answers the permission dialog
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", minta.requestCode, Activity.RESULT_OK,
                new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, IZIN)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { hasil, hasil }));
            if (hasil == PERMISSION_DENIED) assertTrue(tolakan(0).contains("Aplikasi → Hikam Pegawai → Izin → Lokasi"));
        }
        // The granted round gives no answer yet because it is still waiting for a fix.
        assertNull(jawaban(0));
        kirimFix(fix(GPS_PROVIDER, 5, 0));
        assertEquals(5, data(0).getDouble("akurasi"), 0);
    }

    @Test
    public void lokasiMatiAtauTanpaProviderMenolak() throws Exception {
        // A cached fix does not stop the rejection when location is off.
        lokasi.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 5, 60_000));
        lokasi.setLocationEnabled(false);
        kirim("lokasi");
        assertTrue(tolakan(0).startsWith("Lokasi HP mati — "));
        lokasi.setLocationEnabled(true);
        lokasi.setProviderEnabled(GPS_PROVIDER, false);
        kirim("lokasi");
        assertTrue(tolakan(0).startsWith("Lokasi HP mati — "));
    }

    @Test
    public void tanpaFixAkuratMenungguBatasWaktu() throws Exception {
        // Live fixes, none within 20 m: the most accurate one after 40 s
        kirim("lokasi");
        // Three fixes take 3 s and the wait takes 36 s, so at 39 s there is no answer. One more
        // second reaches 40 s, and the best fix (30 m) is sent.
        for (float akurasi : new float[] { 50, 30, 40 }) kirimFix(fix(GPS_PROVIDER, akurasi, 0));
        assertNull(jawaban(36));
        assertEquals(30, data(1).getDouble("akurasi"), 0);
        // Only a last-known fix 6 minutes old
        lokasi.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 5, 6 * 60_000));
        kirim("lokasi");
        assertTrue(tolakan(40).startsWith("sinyal GPS lemah — "));
        // No live fix: the newest last-known fix at most 5 minutes old
        Location baru = fix(GPS_PROVIDER, 50, 2 * 60_000);
        lokasi.setLastKnownLocation(GPS_PROVIDER, baru);
        // The network fix is more accurate but older; the newer GPS fix at 2 minutes is the one
        // expected.
        lokasi.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 10, 4 * 60_000));
        kirim("lokasi");
        assertEquals(baru.getTime(), data(40).getLong("waktu"));
    }

    @Test
    public void fixPalsuTerlihatDanAkurasiKosong() throws Exception {
        // A mock fix seen during the wait marks the answer even when the fix sent is real
        Location palsu = fix(GPS_PROVIDER, 50, 0);
        palsu.setMock(true);
        kirim("lokasi");
        kirimFix(palsu);
        // The 10 m real fix ends the wait, yet palsu stays true because a mock fix was seen
        // earlier.
        kirimFix(fix(GPS_PROVIDER, 10, 0));
        assertTrue(data(0).getBoolean("palsu"));
        // A fix without accuracy is sent as 999
        kirim("lokasi");
        // A fix with no accuracy does not end the wait, so it is sent only after the timeout, with
        // akurasi 999. The earlier mock does not carry over into this call.
        kirimFix(fix(GPS_PROVIDER, 0, 0));
        JSONObject d = data(40);
        assertEquals("999 false", d.get("akurasi") + " " + d.get("palsu"));
    }
}
