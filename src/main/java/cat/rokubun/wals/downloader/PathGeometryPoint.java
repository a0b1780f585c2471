package cat.rokubun.wals.downloader;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the GeoJSON point of one item in the service response: longitude, latitude, height.
 */
public class PathGeometryPoint {
    /**
     * GeoJSON order: longitude, latitude, height. Stays null when the item has no coordinates.
     */
    @SerializedName("coordinates")
    private List<Double> coordinates;

    public List<Double> getCoordinates() {
        return coordinates;
    }
}
