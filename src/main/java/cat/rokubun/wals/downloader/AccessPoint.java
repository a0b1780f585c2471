/*
 * Holds one downloaded access point: its BSSID, a Location and an accuracy value.
 */
package cat.rokubun.wals.downloader;

import cat.rokubun.base.location.Location;

public class AccessPoint{
    // Coordinates
    private Location coordinates;
    // Accuracy
    private double accuracy;
    // bssid
    private String bssid;

    /**
     * Accuracy is not a constructor argument and stays 0.0 until setAccuracy is called; the
     * provider does not set it.
     */
    public AccessPoint(Location coordinates, String bssid) {
        this.coordinates = coordinates;
        this.bssid = bssid;
    }

    public Location getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Location coordinates) {
        this.coordinates = coordinates;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
