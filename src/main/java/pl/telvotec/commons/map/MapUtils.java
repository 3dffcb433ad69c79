/*
 * Builds Google Static Maps image URLs. staticMapImageUrl collects the query parameters in a
 * CallParams, appends them URL-encoded in UTF-8 to the API path, and takes the map style from
 * StaticMapType.
 */
package pl.telvotec.commons.map;

import java.util.Locale;

import org.apache.http.client.utils.URLEncodedUtils;

import pl.telvotec.commons.util.CallParams;

public class MapUtils {
    private static final String STATIC_MAPS_PATH = "http://maps.googleapis.com/maps/api/staticmap";


    /**
     * Latitude comes first in the center and marker values even though longitude is the first
     * argument. When withMarker is false, the map is only centered and no pin is drawn.
     */
    public static String staticMapImageUrl(double longitude, double latitude, int widthPx, int heightPx, int zoom,  StaticMapType mapType, boolean withMarker) {
        // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, so latitude
        // 52.2297 and longitude 21.0122 become "52.229700,21.012200".
        String latitudeLongitude = String.format(Locale.US, "%f,%f", latitude, longitude);
        String dimension = String.format(Locale.US, "%dx%d", widthPx, heightPx);
        CallParams params = new CallParams();
        params.add("center", latitudeLongitude);
        params.add("zoom", zoom);
        if (withMarker) {
            params.add("markers", latitudeLongitude);
        }
        params.add("sensor", false);
        params.add("size", dimension);
        // Scale 2 asks the API for an image with twice the pixel density of the requested size.
        params.add("scale", 2);
        params.add("maptype", mapType.getTypeName());

        return STATIC_MAPS_PATH + "?" + URLEncodedUtils.format( params, "UTF-8");
    }

    /**
     * Each constant carries the exact maptype value the API expects.
     */
    public enum StaticMapType {
        ROADMAP("roadmap"),
        SATELLITE("satellite"),
        HYBRID("hybrid"),
        TERRAIN("terrain"),
        ;

        private String mTypeName;

        private StaticMapType(String typeName) {
            mTypeName = typeName;
        }

        public String getTypeName() {
            return mTypeName;
        }
    }
}
