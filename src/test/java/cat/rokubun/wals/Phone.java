/*
 * Drives the app under Robolectric as a phone would. The constructor marks external storage
 * mounted and starts a WalsServer. That server answers from stubs/aps.txt, a path relative to the
 * working directory, and stores uploads in a new temp folder. The constructor then points the
 * "wals_service_url" preference at it. fix and scan push a GPS location or scan results through
 * Robolectric shadows and then idle the main looper, so listeners and receivers registered there
 * have run before they return.
 */
package cat.rokubun.wals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Plays the phone under Robolectric: storage, the stand-in service, GPS fixes and WiFi scans. */
public class Phone {
    public final Context context = RuntimeEnvironment.getApplication();
    public final File received;
    public final WalsServer server;

    public Phone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        received = Files.createTempDirectory("received").toFile();
        server = new WalsServer(new File("stubs/aps.txt"), received);
        setServiceUrl(server.url());
    }

    public void setServiceUrl(String url) {
        // commit writes synchronously, so the URL is stored before any manager reads it.
        context.getSharedPreferences("wals", Context.MODE_PRIVATE).edit().putString("wals_service_url", url).commit();
    }

    public File walsFolder() {
        return new File(context.getExternalFilesDir(null), "wals");
    }

    public void fix(double longitude, double latitude, double height) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(height);
        location.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Broadcasts a scan of the given BSSIDs, each heard at the given level in dBm. */
    public void scan(String... bssidAndLevel) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in BSSID, level pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last pair.
        for (int i = 0; i < bssidAndLevel.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = bssidAndLevel[i];
            result.level = Integer.parseInt(bssidAndLevel[i + 1]);
            results.add(result);
        }
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds. Each round idles the main looper so that
        // callbacks posted there from background threads can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
