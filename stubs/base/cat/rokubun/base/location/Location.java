/*
 * Stand-in for the location class of the maker's base library, which is not published: only the
 * members that this project calls.
 */
package cat.rokubun.base.location;

public class Location {
    private final double longitude;
    private final double latitude;
    private final double height;

    public Location(double longitude, double latitude, double height, double accuracy) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.height = height;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getHeight() {
        return height;
    }
}
