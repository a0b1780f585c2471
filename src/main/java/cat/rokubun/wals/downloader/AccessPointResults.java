/*
 * Gson model for one element of the service's list response, filled from the JSON keys named in
 * the annotations. The provider reads only geometry and bssid.
 */
package cat.rokubun.wals.downloader;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class AccessPointResults {
    @SerializedName("type")
    private String type;
    @SerializedName("properties")
    private Map<String, String> properties;
    /**
     * The provider reads at least three numbers from this point's coordinates list.
     */
    @SerializedName("geometry")
    private PathGeometryPoint geometry;
    @SerializedName("bssid")
    private String bssid;
    /**
     * The epoch is kept as the raw string from the JSON and is not parsed.
     */
    @SerializedName("epoch")
    private String epoch;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public PathGeometryPoint getGeometry() {
        return geometry;
    }

    public void setGeometry(PathGeometryPoint geometry) {
        this.geometry = geometry;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getEpoch() {
        return epoch;
    }

    public void setEpoch(String epoch) {
        this.epoch = epoch;
    }

}
