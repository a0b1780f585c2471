/*
 * Retrofit interface that sends GET ap/, relative to URL, with the sample count, box string and
 * fixed flag as query parameters, and delivers the parsed list as an Observable.
 */
package cat.rokubun.wals.downloader;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AccessPointService {

    String URL = "https://api.example/wals/api/";

    @GET("ap/")
    public Observable<List<AccessPointResults>> getAccessPoints(@Query("n_samples") int nSamples, @Query("bbox") String bbox, @Query("fixed") boolean apFixed);


}
