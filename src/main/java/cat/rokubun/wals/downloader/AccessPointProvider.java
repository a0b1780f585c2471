/*
 * Fetches access points around a location from a REST service and saves them to a file.
 * requestAccessPoints turns the location into a bounding-box string, opens a new file through the
 * writer and subscribes to a Retrofit Observable. Each returned result becomes an AccessPoint, is
 * appended to the file and is pushed into a LiveData. On completion the file is closed and the
 * callback receives its path; on error the file is only closed. The path is returned at once,
 * before the download finishes.
 */
package cat.rokubun.wals.downloader;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import cat.rokubun.base.location.Location;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AccessPointProvider {

    public static final int N_SAMPLES = 1000;
    /**
     * Half-width of the box in degrees, so the box spans 0.002 degrees across, centred on the
     * location.
     */
    private static final double BBOX_AREA_IN_DEGREES = 0.001;
    private MutableLiveData<AccessPoint> accessPointMutableLiveData = new MutableLiveData<>();
    private boolean fixedAps = false;
    private String walsServiceUrl;

    /**
     * Builds a fresh OkHttp client on each call, logging full request and response bodies, with
     * RxJava2 call adaptation and Gson JSON conversion.
     */
    private <T> T createService(Class<T> serviceClass, String baseUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);


        builder.addInterceptor(interceptor);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create()).client(builder.build())
                .build();

        return retrofit.create(serviceClass);

    }

    public AccessPointProvider(AccessPointFileWriter accessPointFileWriter,
                               Function<String, String> callback) {
        this.accessPointFileWriter = accessPointFileWriter;
        this.callback = callback;
        walsServiceUrl = AccessPointService.URL;
    }


    private Observable<AccessPoint> downloadAccessPointsFromApi(int n_samples, String bbox) throws IOException {
        Log.d(TAG, "Creating service " + bbox);
        // The service is rebuilt for every download, so a URL given to setWalsServiceUrl applies
        // from the next request.
        accessPointService = createService(AccessPointService.class, walsServiceUrl);
        Log.d(TAG, "Getting APs at " + walsServiceUrl);
        // subscribeOn(io) keeps the network call off the main thread, while observeOn(mainThread)
        // runs the mapping, the file writes and the LiveData setValue on the main thread, which
        // setValue requires.
        return accessPointService.getAccessPoints(n_samples, bbox, fixedAps).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .flatMap(accessPoints ->
                        Observable.fromIterable(accessPoints)
                                .map(accessPointResults -> {
                                    // The coordinates list needs at least three entries; otherwise
                                    // get throws, the stream errors and doOnError closes the file
                                    // without calling the callback.
                                    List<Double> coordinates = accessPointResults.getGeometry().getCoordinates();
                                    Location location = new Location(coordinates.get(0), coordinates.get(1), coordinates.get(2), 0.);
                                    AccessPoint ap = new AccessPoint(location, accessPointResults.getBssid());
                                    Log.d(TAG, "Writing ap" + ap);
                                    accessPointFileWriter.appendAccessPoint(ap);
                                    return ap;
                                }))
                .doOnComplete(() -> {
                    accessPointFileWriter.cleanUp();
                    // The callback's return value is ignored.
                    callback.apply(accessPointFileWriter.getAbsoluteFilePath());
                })
                .doOnError(error -> accessPointFileWriter.cleanUp())
                .doFinally(() -> {
                    Log.d(TAG, "Finally");

                });
    }

    public void setFixedAps(boolean fixedAps) {
        this.fixedAps = fixedAps;
    }

    /**
     * Returns north, west, south and east edges in that order; for latitude 41.0 and longitude 2.0
     * this gives values near 41.001,1.999,40.999,2.001, and double arithmetic can add trailing
     * digits.
     */
    private String getBboxFromLocation(Location location) {
        double latNorth = location.getLatitude() + BBOX_AREA_IN_DEGREES;
        double lonWest = location.getLongitude() - BBOX_AREA_IN_DEGREES;
        double latSouth = location.getLatitude() - BBOX_AREA_IN_DEGREES;
        double lonEast = location.getLongitude() + BBOX_AREA_IN_DEGREES;
        return latNorth + "," +
                lonWest + "," +
                latSouth + "," +
                lonEast;
    }

    private static final String TAG = AccessPointProvider.class.getSimpleName();
    private AccessPointService accessPointService;
    private AccessPointFileWriter accessPointFileWriter;
    private final Function<String, String> callback;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();


    public void setWalsServiceUrl(String walsServiceUrl) {
        this.walsServiceUrl = walsServiceUrl;
    }

    /**
     * createFile can throw IOException here, before any request is made.
     */
    public String requestAccessPoints(Location location) throws IOException {
        String bbox = getBboxFromLocation(location);
        accessPointFileWriter.createFile();
        Log.d(TAG, "Requesting APs for " + bbox);
        downloadAccessPointsFromApi(N_SAMPLES, bbox);
        // Only this subscribed Observable runs; each mapped access point is also pushed into the
        // LiveData through setValue, and a failed download is logged without calling the callback.
        compositeDisposable.add(downloadAccessPointsFromApi(N_SAMPLES, bbox).subscribe(accessPointMutableLiveData::setValue,
                error -> Log.e(TAG, "Download failed", error)));
        return accessPointFileWriter.getAbsoluteFilePath();
    }
}
