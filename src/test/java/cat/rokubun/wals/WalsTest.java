/*
 * Exercises logging, status, upload and download end to end against a new Phone per test, so each
 * test gets its own WalsServer and upload folder; tearDown stops that server. Outcomes are read
 * back from files on disk, from what the server stored and from ShadowLog messages. ShadowLog is
 * also how status() is checked, since its text goes to the log. Waits on background work poll with
 * Phone.waitFor.
 */
package cat.rokubun.wals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cat.rokubun.base.location.Location;
import cat.rokubun.wals.downloader.AccessPointFileWriter;
import cat.rokubun.wals.downloader.AccessPointProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WalsTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /**
     * Gives "" when the tag has no logs yet, so callers can match on the result without a null
     * check.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void loggingWritesScansAfterTheFirstFixIntoOneFinishedFile() throws Exception {
        Wals wals = new Wals(phone.context);
        wals.start();
        // Starting twice must still leave one file, as checked below.
        wals.start();
        // This scan comes before any fix, so it must not appear. The three expected lines are the
        // header plus the two APs of the second scan.
        phone.scan("00:00:00:00:00:01", "-40");
        phone.fix(2.11, 41.39, 33);
        phone.scan("00:00:00:00:00:02", "-50", "00:00:00:00:00:03", "-60");
        wals.stop();

        File[] files = phone.walsFolder().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("wals_\\d{4}(_\\d\\d){5}\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("# epoch[ms] bssid rssi[dBm] lon[deg] lat[deg] height[m]", lines.get(0));
        assertEquals(3, lines.size());
        // \d{13} matches an epoch in milliseconds of thirteen digits.
        assertTrue(lines.get(1).matches("\\d{13} 00:00:00:00:00:02 -50 2.110000 41.390000 33.000000"));
        assertTrue(lines.get(2).matches("\\d{13} 00:00:00:00:00:03 -60 2.110000 41.390000 33.000000"));
    }

    @Test
    public void stopWithNothingStartedDoesNoHarmAndStatusTellsWhetherLogging() throws Exception {
        Wals wals = new Wals(phone.context);
        wals.stop();
        wals.status();
        assertEquals("WALS not logging", lastLog("WalsFileManager"));
        wals.startLogging();
        phone.fix(2.11, 41.39, 33);
        phone.scan("00:00:00:00:00:02", "-50");
        wals.status();
        // One line for the single AP, and the name still ends in .part because logging is open.
        assertTrue(lastLog("WalsFileManager").matches("WALS logging to .*/wals/wals_.*\\.csv\\.part, 1 lines written"));
        wals.stop();
    }

    @Test
    public void uploadingSendsAndDeletesOnlyFinishedFiles() throws Exception {
        phone.walsFolder().mkdirs();
        File finished = new File(phone.walsFolder(), "wals_a.csv");
        // Named like a log still being written, so the uploader must leave it alone.
        File open = new File(phone.walsFolder(), "wals_b.csv.part");
        Files.writeString(finished.toPath(), "finished");
        Files.writeString(open.toPath(), "open");
        Wals wals = new Wals(phone.context);
        wals.startUploading();
        Phone.waitFor(() -> !finished.exists());
        wals.stop();
        assertArrayEquals(new String[] {"wals_a.csv"}, phone.received.list());
        assertEquals("finished", Files.readString(new File(phone.received, "wals_a.csv").toPath()));
        assertTrue(open.exists());
    }

    @Test
    public void refusedOrFailedUploadKeepsTheFile() throws Exception {
        phone.walsFolder().mkdirs();
        File finished = new File(phone.walsFolder(), "wals_a.csv");
        Files.writeString(finished.toPath(), "finished");
        Wals wals = new Wals(phone.context);
        // Set after construction but before startUploading, which is when the manager reads the
        // URL. The server has no handler for that path, so HttpServer answers 404.
        phone.setServiceUrl(phone.server.url() + "missing/");
        wals.startUploading();
        Phone.waitFor(() -> lastLog("WalsUploadManager").endsWith("refused: 404"));
        wals.stopUploading();
        phone.server.stop();
        // Same URL as before, but the server is stopped, so the POST fails with an IOException
        // rather than a refusal.
        phone.setServiceUrl(phone.server.url());
        wals.startUploading();
        Phone.waitFor(() -> lastLog("WalsUploadManager").endsWith("failed"));
        wals.stopUploading();
        assertTrue(finished.exists());
    }

    /** The BSSIDs of the file that the callback is handed, which is the path the request returned. */
    private List<String> download(boolean fixedAps) throws Exception {
        String[] downloaded = new String[1];
        AccessPointProvider provider = new AccessPointProvider(new AccessPointFileWriter(phone.context),
                path -> downloaded[0] = path);
        provider.setWalsServiceUrl(phone.server.url());
        provider.setFixedAps(fixedAps);
        String path = provider.requestAccessPoints(new Location(2.11, 41.39, 33, 0));
        Phone.waitFor(() -> downloaded[0] != null);
        assertEquals(path, downloaded[0]);
        List<String> lines = Files.readAllLines(new File(path).toPath());
        assertEquals("# bssid lon[deg] lat[deg] height[m]", lines.get(0));
        assertEquals("00:1a:2b:3c:4d:01 2.110050 41.389950 32.000000", lines.get(1));
        List<String> bssids = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // substring(15) keeps the last two hex digits of a 17-character BSSID, so
            // 00:1a:2b:3c:4d:01 gives 01.
            bssids.add(line.split(" ")[0].substring(15));
        }
        return bssids;
    }

    @Test
    public void downloadWritesTheAccessPointsInTheBox() throws Exception {
        assertEquals(List.of("01", "02", "03", "04", "05", "06", "07", "08"), download(false));
        // With fixedAps set, only access points flagged fixed come back.
        assertEquals(List.of("01", "03", "06", "08"), download(true));
    }

    @Test
    public void downloadFailuresReachTheCallerNotTheCrashHandler() throws Exception {
        AccessPointFileWriter writer = new AccessPointFileWriter(phone.context);
        AccessPointProvider provider = new AccessPointProvider(writer, path -> path);
        provider.setWalsServiceUrl(phone.server.url());
        // Stopping the server first makes the download fail, and the failure must surface as the
        // logged "Download failed" message.
        phone.server.stop();
        provider.requestAccessPoints(new Location(2.11, 41.39, 33, 0));
        Phone.waitFor(() -> ShadowLog.getLogsForTag("AccessPointProvider").stream()
                .anyMatch(log -> log.msg.equals("Download failed")));

        File file = new File(writer.getAbsoluteFilePath());
        // Removing the written file and then its now-empty folder leaves nowhere to write. The
        // next request is therefore expected to throw IOException to the caller.
        assertTrue(file.delete() && file.getParentFile().delete());
        assertThrows(IOException.class, () -> provider.requestAccessPoints(new Location(2.11, 41.39, 33, 0)));
    }
}
