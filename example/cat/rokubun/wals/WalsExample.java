/*
 * Runs the whole cycle once and prints each stage. It logs a GPS fix and a three-AP scan into a
 * log file. A second start then uploads that file to the local WalsServer and deletes it, and the
 * file the server stored is printed. Finally it downloads the access points around the same point
 * and prints the resulting file.
 */
package cat.rokubun.wals;

import java.io.File;
import java.nio.file.Files;

import cat.rokubun.base.location.Location;
import cat.rokubun.wals.downloader.AccessPointFileWriter;
import cat.rokubun.wals.downloader.AccessPointProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's example: an app logs, uploads and downloads access points against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class WalsExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Phone phone = new Phone();

        Wals wals = new Wals(phone.context);
        wals.start();
        // The fix must come before the scan, since scans that arrive with no fix yet are dropped.
        phone.fix(2.11, 41.39, 33);
        phone.scan("00:1a:2b:3c:4d:01", "-48", "00:1a:2b:3c:4d:05", "-63", "66:77:88:99:aa:bb", "-80");
        wals.status();
        wals.stop();
        // After stop, the single log file has already lost its .part suffix.
        File logged = phone.walsFolder().listFiles()[0];
        System.out.println("Logged " + logged + ":\n" + Files.readString(logged.toPath()));

        wals.start();
        // The file disappears only once the uploader's first tick has had its POST accepted.
        Phone.waitFor(() -> !logged.exists());
        wals.stop();
        for (File file : phone.received.listFiles()) {
            System.out.println("The service received " + file.getName() + ":\n" + Files.readString(file.toPath()));
        }

        String[] downloaded = new String[1];
        AccessPointProvider provider = new AccessPointProvider(new AccessPointFileWriter(phone.context),
                path -> downloaded[0] = path);
        provider.setWalsServiceUrl(phone.server.url());
        provider.requestAccessPoints(new Location(2.11, 41.39, 33, 0));
        Phone.waitFor(() -> downloaded[0] != null);
        System.out.println("Downloaded " + downloaded[0] + ":\n" + Files.readString(new File(downloaded[0]).toPath()));
        phone.server.stop();
    }
}
