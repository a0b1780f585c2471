/*
 * Writes access points as space-separated text lines into a timestamped .csv file under an "aps"
 * folder of the app's external files directory. The constructor resolves the folder and tries to
 * create it. createFile opens a new file and writes the header. appendAccessPoint then writes and
 * flushes one line per point, and cleanUp flushes and closes. Both methods use the writer last
 * opened by createFile, so they must follow it, and appending after cleanUp fails on the closed
 * stream.
 */
package cat.rokubun.wals.downloader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccessPointFileWriter {
    private static final String FILE_PREFIX = "aps";
    private static final String HEADER = "# bssid lon[deg] lat[deg] height[m]";

    /**
     * Only createFolder synchronizes on this lock.
     */
    private final Object mFileLock = new Object();
    private BufferedWriter mFileWriter;
    private String absoluteFilePath;
    private File baseDirectory;
    private BufferedWriter currentFileWriter;

    private final Context context;

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public void setAbsoluteFilePath(String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }

    public AccessPointFileWriter(Context context) {
        this.context = context;
        this.baseDirectory = createFolder();
    }

    /**
     * Must run before appendAccessPoint or cleanUp, since those use the writer opened here. Each
     * call replaces the path and writer of the previous file, and throws if the new file cannot be
     * opened.
     */
    public String createFile() throws IOException
    {
        File currentFile = createFile(baseDirectory);
        absoluteFilePath = currentFile.getAbsolutePath();
        mFileWriter = createFileWriter(absoluteFilePath);
        return absoluteFilePath;
    }

    /**
     * Names have one-second resolution, so two calls within the same second give the same name;
     * FileWriter opened without append then truncates the earlier file.
     */
    private File createFile(File baseDirectory) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH);
        String currentFileName = String.format("%s_%s.csv", FILE_PREFIX, sdf.format(new Date()));
        return new File(baseDirectory, currentFileName);
    }

    private File createFolder() {
        synchronized (mFileLock) {
            String state = Environment.getExternalStorageState();
            baseDirectory = new File(context.getExternalFilesDir(null), FILE_PREFIX);
            // When storage is not mounted, this only logs and still returns the path, so opening a
            // file there can later throw in createFileWriter.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (!baseDirectory.exists()) {
                    boolean result = baseDirectory.mkdirs();
                    if (result) {
                        Log.d("Success : ", "Directory created successfully");
                    } else {
                        Log.e("Error: : ", "Couldn\u2019t created successfully");
                    }
                }
            } else {
                if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    Log.e("Error: ", "Cannot write to external storage.");
                } else {
                    Log.e("Error: ", "Cannot read external storage.");
                }
            }
            return baseDirectory;
        }
    }


    private BufferedWriter createFileWriter(String absoluteFileName) throws IOException {
        // A failure to open is logged and rethrown to createFile's caller, but a failure to write
        // the header is only logged and the writer is still returned.
        try {
            currentFileWriter = new BufferedWriter(new FileWriter(absoluteFileName));
        } catch (IOException ex) {
            Log.e("ERROR :", "Could not open file: " + absoluteFileName, ex);
            throw ex;
        }
        // Initialize file
        try {
            currentFileWriter.write(HEADER);
            currentFileWriter.newLine();
        } catch (IOException ex) {
            Log.e("Error: ", "Count not initialize file: " + absoluteFileName, ex);
        }
        return currentFileWriter;
    }

    public void appendAccessPoint(AccessPoint ap) throws IOException {
        // Locale.ENGLISH keeps a dot as the decimal separator on any device, which the
        // space-separated format needs; %f gives six decimals, so a longitude of 2.1734 is written
        // as 2.173400.
        String output = String.format(Locale.ENGLISH, "%s %f %f %f", ap.getBssid(), ap.getCoordinates().getLongitude(), ap.getCoordinates().getLatitude(), ap.getCoordinates().getHeight());
        Log.d("Writting:", ap.getBssid()+ap.getCoordinates().getLatitude());
        currentFileWriter.write(output);
        currentFileWriter.newLine();
        // Flushing after each line puts every point on disk even if cleanUp never runs.
        currentFileWriter.flush();
    }

    public void cleanUp() throws IOException {

        Log.d("Close:", "Close Stream");
        currentFileWriter.flush();
        currentFileWriter.close();

    }
}
