/*
 * Wraps a file manager and an upload manager built from the same Context, and drives both through
 * start and stop. start launches logging or uploading only while the matching flag is false, so a
 * repeated start does not restart them; stop calls both stop methods unconditionally and clears
 * both flags. Each flag is set only after its manager call returns, so if that call throws, the
 * flag keeps its old value.
 */
package cat.rokubun.wals;

import android.content.Context;
import android.util.Log;

import cat.rokubun.wals.uploader.WalsUploadManager;
import cat.rokubun.wals.uploader.file.WalsFileManager;

public class Wals {

    private String TAG = Wals.class.getSimpleName();
    private Context mContext;

    private boolean isWalsLogging;
    private boolean isWalsUploading;

    public boolean isWalsLogging() {
        return isWalsLogging;
    }

    private void setWalsLogging(boolean walsLogging) {
        isWalsLogging = walsLogging;
    }

    public boolean isWalsUploading() {
        return isWalsUploading;
    }

    private void setWalsUploading(boolean walsUploading) {
        isWalsUploading = walsUploading;
    }

    private WalsFileManager walsFileManager;
    private WalsUploadManager walsUploadManager;

    public Wals(Context mContext) {
        Log.i(TAG, "Wals constructor");
        this.mContext = mContext;
        this.walsFileManager = new WalsFileManager(mContext);
        this.walsUploadManager = new WalsUploadManager(mContext);
    }

    public void start() {
        Log.i(TAG, "start Wals");
        if (!isWalsLogging) {
            startLogging();
        }
        if (!isWalsUploading) {
            startUploading();
        }

    }

    public void stop() {
        Log.i(TAG, "stop Wals");
        stopLogging();
        stopUploading();
    }

    public void status() {
        walsFileManager.getStatus();
    }

    public void upload() {

    }

    public void download() {
    }

    /**
     * Calling this directly skips the flag check in start, so the upload manager is started again
     * even if it is already uploading.
     */
    public void startUploading() {
        walsUploadManager.startWalsUploading();
        setWalsUploading(true);
    }

    public void startLogging() {
        walsFileManager.startWalsFiles();
        setWalsLogging(true);
    }

    public void stopUploading() {
        walsUploadManager.stopWalsUploader();
        setWalsUploading(false);
    }

    /**
     * Clears the logging flag whether or not logging was running.
     */
    public void stopLogging() {
        walsFileManager.stopWalsFiles();
        setWalsLogging(false);
    }

}
