/*
 * Logs WiFi scans tagged with position. Start opens wals_<yyyy_MM_dd_HH_mm_ss>.csv.part with a
 * header, registers a receiver for scan-result broadcasts and for GPS updates on the main looper,
 * and asks for one scan. The location listener keeps only the newest fix, and each broadcast
 * writes one line per access point with the write time and that fix. Stop unregisters both, closes
 * the file and drops ".part" so the uploader's .csv filter picks it up. A non-null fileWriter is
 * the logging state that the methods check.
 */
package cat.rokubun.wals.uploader.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records every WiFi scan with the newest GPS fix into wals_<stamp>.csv.part while it runs; the
 * file is renamed to wals_<stamp>.csv, ready for upload, when logging stops.
 */
public class WalsFileManager {
    public static final String FOLDER = "wals";
    private static final String PART = ".part";
    private static final String HEADER = "# epoch[ms] bssid rssi[dBm] lon[deg] lat[deg] height[m]";
    private static final String TAG = WalsFileManager.class.getSimpleName();

    private final Context context;
    private final WifiManager wifiManager;
    private final LocationManager locationManager;
    private BufferedWriter fileWriter;
    private File currentFile;
    private Location lastLocation;
    /**
     * Counts the rows written since the last start; getStatus reports it.
     */
    private int lines;

    private final LocationListener locationListener = location -> lastLocation = location;
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appendScan();
        }
    };

    public WalsFileManager(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void startWalsFiles() {
        File folder = new File(context.getExternalFilesDir(null), FOLDER);
        folder.mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
        currentFile = new File(folder, String.format("%s_%s.csv%s", FOLDER, sdf.format(new Date()), PART));
        try {
            fileWriter = new BufferedWriter(new FileWriter(currentFile));
            fileWriter.write(HEADER);
            fileWriter.newLine();
            // Flushed so the header is on disk even if no scan ever arrives.
            fileWriter.flush();
        } catch (IOException ex) {
            Log.e(TAG, "Could not open file: " + currentFile, ex);
            // Cleared on failure so that stop and getStatus treat the manager as not logging.
            // Nothing has been registered yet, and stop relies on that.
            fileWriter = null;
            return;
        }
        lines = 0;
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        // Only this one scan is requested here; later lines come from whatever further scan
        // broadcasts arrive.
        wifiManager.startScan();
    }

    private void appendScan() {
        // Scans received before the first fix are dropped, not kept for later.
        if (fileWriter == null || lastLocation == null) {
            return;
        }
        try {
            for (ScanResult result : wifiManager.getScanResults()) {
                // Locale.ENGLISH forces "." as the decimal mark and %f gives six decimals, so
                // longitude 2.11 is written as 2.110000.
                fileWriter.write(String.format(Locale.ENGLISH, "%d %s %d %f %f %f", System.currentTimeMillis(),
                        result.BSSID, result.level, lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAltitude()));
                fileWriter.newLine();
                lines++;
            }
            fileWriter.flush();
        } catch (IOException ex) {
            Log.e(TAG, "Could not write to file: " + currentFile, ex);
        }
    }

    public void stopWalsFiles() {
        if (fileWriter == null) {
            return;
        }
        context.unregisterReceiver(scanReceiver);
        locationManager.removeUpdates(locationListener);
        try {
            fileWriter.close();
        } catch (IOException ex) {
            Log.e(TAG, "Could not close file: " + currentFile, ex);
        }
        fileWriter = null;
        String name = currentFile.getName();
        // Drops the suffix, so wals_x.csv.part becomes wals_x.csv.
        currentFile.renameTo(new File(currentFile.getParentFile(), name.substring(0, name.length() - PART.length())));
    }

    public String getStatus() {
        String status = fileWriter == null ? "WALS not logging"
                : String.format(Locale.ENGLISH, "WALS logging to %s, %d lines written", currentFile, lines);
        Log.i(TAG, status);
        return status;
    }
}
