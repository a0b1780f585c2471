/*
 * Uploads finished WALS log files from a timer on the RxJava io scheduler that fires at once and
 * then every UPLOAD_PERIOD minutes. Each tick lists the .csv files in the wals folder of external
 * files storage, so .part files still being written are skipped. It POSTs each one as text/csv. A
 * 2xx reply deletes the file, while a refused reply or an IOException only logs and keeps the file
 * for the next tick.
 */
package cat.rokubun.wals.uploader;

import android.content.Context;
import android.util.Log;

import cat.rokubun.wals.downloader.AccessPointService;
import cat.rokubun.wals.uploader.file.WalsFileManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends each finished log file to the service's upload/ at once and then every UPLOAD_PERIOD
 * minutes; a file is deleted once the service accepts it.
 */
public class WalsUploadManager {
    public static final long UPLOAD_PERIOD = 10;
    private static final String TAG = WalsUploadManager.class.getSimpleName();

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private Disposable uploader;

    public WalsUploadManager(Context context) {
        this.context = context;
    }

    public void startWalsUploading() {
        // The URL is read once per start, so a changed preference applies only after stop and
        // start. It must end in "/", because "upload/" is appended directly.
        String url = context.getSharedPreferences("wals", Context.MODE_PRIVATE)
                .getString("wals_service_url", AccessPointService.URL);
        uploader = Observable.interval(0, UPLOAD_PERIOD, TimeUnit.MINUTES, Schedulers.io())
                .subscribe(tick -> uploadFiles(url));
    }

    private void uploadFiles(String url) {
        File[] files = new File(context.getExternalFilesDir(null), WalsFileManager.FOLDER)
                .listFiles((dir, name) -> name.endsWith(".csv"));
        // A null listing means the folder does not exist yet, so there is nothing to send.
        if (files == null) {
            return;
        }
        for (File file : files) {
            Request request = new Request.Builder().url(url + "upload/?name=" + file.getName())
                    .post(RequestBody.create(MediaType.get("text/csv"), file)).build();
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    file.delete();
                    Log.i(TAG, "Uploaded " + file.getName());
                } else {
                    Log.e(TAG, "Upload of " + file.getName() + " refused: " + response.code());
                }
            } catch (IOException ex) {
                Log.e(TAG, "Upload of " + file.getName() + " failed", ex);
            }
        }
    }

    public void stopWalsUploader() {
        if (uploader != null) {
            uploader.dispose();
        }
    }
}
