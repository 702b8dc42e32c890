package tw.fenvitia.balawu.toolbox;

import org.mapsforge.core.model.LatLong;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset of one place, in the given time zone, by the sunrise/sunset algorithm of
 * the Almanac for Computers (US Naval Observatory): the sun's mean anomaly, true longitude and
 * declination for the day, then the hour angle at which its centre reaches the zenith distance of
 * the event (official 90°50', civil 96°, nautical 102°). Accurate to about a minute.
 */
public class SunriseSunsetCalculator {
    private static final double ZENITH_OFFICIAL = 90.8333;
    private static final double ZENITH_CIVIL = 96.0;
    private static final double ZENITH_NAUTICAL = 102.0;
    /**
     * Shown when the sun does not reach the zenith that day (polar day or night).
     */
    private static final String NO_TIME = "--:--";

    private final LatLong location;
    private final TimeZone timeZone;

    public SunriseSunsetCalculator(LatLong location, String timeZoneId) {
        this.location = location;
        this.timeZone = TimeZone.getTimeZone(timeZoneId);
    }

    public String getOfficialSunriseForDate(Calendar date) {
        return getLocalTimeAsString(computeLocalTime(ZENITH_OFFICIAL, date, true));
    }

    public String getOfficialSunsetForDate(Calendar date) {
        return getLocalTimeAsString(computeLocalTime(ZENITH_OFFICIAL, date, false));
    }

    public String getCivilSunriseForDate(Calendar date) {
        return getLocalTimeAsString(computeLocalTime(ZENITH_CIVIL, date, true));
    }

    public String getCivilSunsetForDate(Calendar date) {
        return getLocalTimeAsString(computeLocalTime(ZENITH_CIVIL, date, false));
    }

    public String getNauticalSunriseForDate(Calendar date) {
        return getLocalTimeAsString(computeLocalTime(ZENITH_NAUTICAL, date, true));
    }

    public String getNauticalSunsetForDate(Calendar date) {
        return getLocalTimeAsString(computeLocalTime(ZENITH_NAUTICAL, date, false));
    }

    /**
     * The sunrise of that day as a Calendar in the time zone. Without a sunrise that day, the
     * day itself at 00:00, so the caller can still print the date.
     */
    public Calendar getOfficialSunriseCalendarForDate(Calendar date) {
        double localTime = computeLocalTime(ZENITH_OFFICIAL, date, true);
        Calendar result = Calendar.getInstance(timeZone);
        result.clear();
        result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (!Double.isNaN(localTime)) {
            int minutes = (int) Math.round(localTime * 60);
            result.add(Calendar.MINUTE, minutes);
        }
        return result;
    }

    /**
     * Local clock time of the event in hours (0 to 24), or NaN when it does not happen that day.
     */
    private double computeLocalTime(double zenith, Calendar date, boolean isSunrise) {
        double latitude = location.latitude;
        double longitude = location.longitude;
        int dayOfYear = date.get(Calendar.DAY_OF_YEAR);

        // approximate time of the event, in days
        double lngHour = longitude / 15.0;
        double t = dayOfYear + ((isSunrise ? 6.0 : 18.0) - lngHour) / 24.0;

        // sun's mean anomaly and true longitude
        double meanAnomaly = 0.9856 * t - 3.289;
        double sunLongitude = meanAnomaly + 1.916 * sinDeg(meanAnomaly)
                + 0.020 * sinDeg(2 * meanAnomaly) + 282.634;
        sunLongitude = normalize(sunLongitude, 360.0);

        // right ascension, in the same quadrant as the longitude, in hours
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * tanDeg(sunLongitude))), 360.0);
        double lQuadrant = Math.floor(sunLongitude / 90.0) * 90.0;
        double raQuadrant = Math.floor(rightAscension / 90.0) * 90.0;
        rightAscension = (rightAscension + lQuadrant - raQuadrant) / 15.0;

        // declination
        double sinDec = 0.39782 * sinDeg(sunLongitude);
        double cosDec = Math.cos(Math.asin(sinDec));

        // local hour angle
        double cosH = (cosDeg(zenith) - sinDec * sinDeg(latitude)) / (cosDec * cosDeg(latitude));
        if (cosH > 1.0 || cosH < -1.0) return Double.NaN;
        double hourAngle = Math.toDegrees(Math.acos(cosH));
        if (isSunrise) hourAngle = 360.0 - hourAngle;
        hourAngle = hourAngle / 15.0;

        // local mean time of the event, then UTC, then the zone's clock time that day
        double localMeanTime = hourAngle + rightAscension - 0.06571 * t - 6.622;
        double utcTime = normalize(localMeanTime - lngHour, 24.0);
        Calendar day = Calendar.getInstance(timeZone);
        day.clear();
        day.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 12, 0);
        double offsetHours = timeZone.getOffset(day.getTimeInMillis()) / 3600000.0;
        return normalize(utcTime + offsetHours, 24.0);
    }

    private String getLocalTimeAsString(double localTime) {
        if (Double.isNaN(localTime)) return NO_TIME;
        int minutes = (int) Math.round(localTime * 60);
        if (minutes >= 24 * 60) minutes -= 24 * 60;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private static double normalize(double value, double range) {
        double result = value % range;
        if (result < 0) result += range;
        return result;
    }

    private static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cosDeg(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double tanDeg(double degrees) {
        return Math.tan(Math.toRadians(degrees));
    }
}
