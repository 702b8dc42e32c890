package tw.fenvitia.balawu.toolbox;

import com.luckycatlabs.sunrisesunset.dto.Location;

import org.mapsforge.core.model.LatLong;

/**
 * Sunrise and sunset of one place in the given time zone: the official, civil and nautical getters
 * that SunriseSunset calls come from com.luckycatlabs' SunriseSunsetCalculator, taking the map's LatLong.
 */
public class SunriseSunsetCalculator extends com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator {
    public SunriseSunsetCalculator(LatLong location, String timeZoneId) {
        super(new Location(location.latitude, location.longitude), timeZoneId);
    }
}
