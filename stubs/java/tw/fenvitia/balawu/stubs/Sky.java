/*
 * Builds the JSON of the weather and time-zone services for a point. zone() picks the zone that
 * both timezone() and weather() use, and sun() gives the sunrise and sunset that Sample and
 * timezone() report. weather() makes one Sample for each reported time, and every Sample field
 * comes from one cloud value, so cloud, rain, humidity, pressure, visibility and chance of rain
 * move together. Answers depend on the current clock, so repeated calls differ.
 */
package tw.fenvitia.balawu.stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Answers of the weather API (OpenWeather: forecast, onecall, weather) and the time-zone API
 * (GeoNames timezoneJSON), computed from the requested point and the clock: sun times by the
 * sunrise equation, the zone from a small table (else the longitude's Etc/GMT zone), and weather
 * from a smooth function of place, time and hour of day.
 */
final class Sky {
    /** Rough boxes (lat min, lat max, lon min, lon max), first match wins. */
    private static final Object[][] ZONES = {
            {21.5, 26.5, 119.0, 122.5, "Asia/Taipei", "TW", "Taiwan"},
            {33.0, 38.6, 124.5, 129.6, "Asia/Seoul", "KR", "South Korea"},
            {24.0, 46.0, 129.6, 146.0, "Asia/Tokyo", "JP", "Japan"},
            {18.0, 54.0, 73.0, 135.0, "Asia/Shanghai", "CN", "China"}};

    private Sky() {
    }

    /** {zone id, country code, country name}; elsewhere the longitude's Etc/GMT zone and no country. */
    static String[] zone(double lat, double lon) {
        // Zones come from four rough boxes, so a point near a border can get its neighbour's zone,
        // unlike GeoNames, which looks the point up against real borders.
        for (Object[] z : ZONES) {
            if (lat >= (double) z[0] && lat < (double) z[1] && lon >= (double) z[2] && lon < (double) z[3]) {
                return new String[]{(String) z[4], (String) z[5], (String) z[6]};
            }
        }
        int n = (int) Math.round(lon / 15);
        return new String[]{n == 0 ? "Etc/GMT" : String.format("Etc/GMT%+d", -n), null, null};
    }

    /** Sunrise and sunset (epoch seconds) of a local date at a point; null in polar day or night. */
    static long[] sun(double lat, double lon, LocalDate date) {
        double noon = date.toEpochDay() + 2440588.0 - 2451545.0 - lon / 360; // mean solar noon, days since J2000
        double m = Math.toRadians((357.5291 + 0.98560028 * noon) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = noon + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double decl = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(Math.toRadians(lat)) * Math.sin(decl))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(decl));
        if (Math.abs(cosW) > 1) return null;
        double w = Math.toDegrees(Math.acos(cosW)) / 360;
        return new long[]{Math.round((transit - w + 10957.5) * 86400), Math.round((transit + w + 10957.5) * 86400)};
    }

    /** GeoNames timezoneJSON for lat, lng and an optional date (yyyy-MM-dd). */
    static String timezone(Map<String, String> q) {
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lng"));
        } catch (RuntimeException e) {
            return "{\"status\":{\"message\":\"invalid lat/lng\",\"value\":14}}";
        }
        String[] z = zone(lat, lon);
        ZoneId id = ZoneId.of(z[0]);
        Instant now = Instant.now();
        LocalDate day = q.containsKey("date") ? LocalDate.parse(q.get("date")) : now.atZone(id).toLocalDate();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(id);
        long[] sun = sun(lat, lon, day);
        int year = day.getYear();
        StringBuilder j = new StringBuilder("{");
        if (sun != null) {
            j.append("\"sunrise\":\"").append(f.format(Instant.ofEpochSecond(sun[0])))
                    .append("\",\"sunset\":\"").append(f.format(Instant.ofEpochSecond(sun[1]))).append("\",");
        }
        if (z[1] != null) j.append("\"countryCode\":\"").append(z[1]).append("\",\"countryName\":\"").append(z[2]).append("\",");
        return j.append("\"lng\":").append(num(lon, 4)).append(",\"lat\":").append(num(lat, 4))
                .append(",\"gmtOffset\":").append(hours(id, LocalDate.of(year, 1, 1)))
                .append(",\"dstOffset\":").append(hours(id, LocalDate.of(year, 7, 1)))
                .append(",\"rawOffset\":").append(num(id.getRules().getStandardOffset(now).getTotalSeconds() / 3600.0))
                .append(",\"timezoneId\":\"").append(z[0]).append("\",\"time\":\"").append(f.format(now)).append("\"}").toString();
    }

    private static String hours(ZoneId id, LocalDate day) {
        return num(id.getRules().getOffset(day.atStartOfDay(id).toInstant()).getTotalSeconds() / 3600.0);
    }

    /**
     * OpenWeather's answer for path (/data/2.5/forecast, /data/3.0/onecall or /data/2.5/weather);
     * null for another path. Temperatures follow units (metric °C, imperial °F, else kelvin).
     */
    static String weather(String path, Map<String, String> q, double lat, double lon) {
        long now = Instant.now().getEpochSecond();
        // Only units and exclude are read from q; lang is ignored, unlike OpenWeather, where it
        // sets the language of the descriptions.
        String units = q.getOrDefault("units", "");
        String[] z = zone(lat, lon);
        ZoneId id = ZoneId.of(z[0]);
        int offset = id.getRules().getOffset(Instant.ofEpochSecond(now)).getTotalSeconds();
        StringBuilder j = new StringBuilder("{");
        if (path.endsWith("/data/2.5/weather")) {
            Sample s = new Sample(lat, lon, now, id);
            j.append("\"coord\":{\"lon\":").append(num(lon, 4)).append(",\"lat\":").append(num(lat, 4)).append("},\"weather\":")
                    .append(s.weather()).append(",\"base\":\"stations\",\"main\":").append(s.main(units))
                    .append(",\"visibility\":").append(s.visibility).append(",\"wind\":{\"speed\":").append(num(s.wind))
                    .append(",\"deg\":").append(s.windDeg).append("},\"clouds\":{\"all\":").append(s.cloud).append("},");
            if (s.rain > 0) j.append("\"rain\":{\"1h\":").append(num(s.rain)).append("},");
            j.append("\"dt\":").append(now).append(",\"sys\":{");
            if (z[1] != null) j.append("\"country\":\"").append(z[1]).append("\",");
            // The name is always empty and the id 0 here, where OpenWeather gives the nearest
            // city's name and id.
            j.append("\"sunrise\":").append(s.sunrise).append(",\"sunset\":").append(s.sunset).append("},\"timezone\":")
                    .append(offset).append(",\"id\":0,\"name\":\"\",\"cod\":200}");
        } else if (path.endsWith("/data/2.5/forecast")) { // 5 days every 3 hours
            j.append("\"cod\":\"200\",\"message\":0,\"cnt\":40,\"list\":[");
            long t0 = now - now % 10800 + 10800;
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"));
            for (int i = 0; i < 40; i++) {
                Sample s = new Sample(lat, lon, t0 + i * 10800L, id);
                j.append(i == 0 ? "" : ",").append("{\"dt\":").append(s.t).append(",\"main\":").append(s.main(units))
                        .append(",\"weather\":").append(s.weather()).append(",\"clouds\":{\"all\":").append(s.cloud)
                        .append("},\"wind\":{\"speed\":").append(num(s.wind)).append(",\"deg\":").append(s.windDeg)
                        .append("},\"visibility\":").append(s.visibility).append(",\"pop\":").append(num(s.pop));
                if (s.rain > 0) j.append(",\"rain\":{\"3h\":").append(num(s.rain * 3)).append("}");
                j.append(",\"sys\":{\"pod\":\"").append(s.day ? "d" : "n").append("\"},\"dt_txt\":\"")
                        .append(f.format(Instant.ofEpochSecond(s.t))).append("\"}");
            }
            Sample s = new Sample(lat, lon, now, id);
            j.append("],\"city\":{\"id\":0,\"name\":\"\",\"coord\":{\"lat\":").append(num(lat, 4)).append(",\"lon\":").append(num(lon, 4))
                    .append("},\"country\":\"").append(z[1] == null ? "" : z[1]).append("\",\"timezone\":").append(offset)
                    .append(",\"sunrise\":").append(s.sunrise).append(",\"sunset\":").append(s.sunset).append("}}");
        } else if (path.endsWith("/data/3.0/onecall")) {
            String exclude = q.getOrDefault("exclude", "");
            j.append("\"lat\":").append(num(lat, 4)).append(",\"lon\":").append(num(lon, 4)).append(",\"timezone\":\"")
                    .append(z[0]).append("\",\"timezone_offset\":").append(offset);
            // Only current, hourly and daily are ever produced; this stub never returns minutely
            // or alerts, which OpenWeather's onecall can include.
            if (!exclude.contains("current")) {
                Sample s = new Sample(lat, lon, now, id);
                j.append(",\"current\":{\"dt\":").append(now).append(",\"sunrise\":").append(s.sunrise).append(",\"sunset\":")
                        .append(s.sunset).append(s.values(units)).append("}");
            }
            if (!exclude.contains("hourly")) {
                j.append(",\"hourly\":[");
                for (int i = 0; i < 48; i++) {
                    Sample s = new Sample(lat, lon, now - now % 3600 + i * 3600L, id);
                    j.append(i == 0 ? "" : ",").append("{\"dt\":").append(s.t).append(s.values(units))
                            .append(",\"pop\":").append(num(s.pop)).append("}");
                }
                j.append("]");
            }
            if (!exclude.contains("daily")) {
                j.append(",\"daily\":[");
                LocalDate today = Instant.ofEpochSecond(now).atZone(id).toLocalDate();
                for (int i = 0; i < 8; i++) {
                    long noon = today.plusDays(i).atTime(12, 0).atZone(id).toEpochSecond();
                    Sample s = new Sample(lat, lon, noon, id);
                    double min = 999, max = -999, rain = 0;
                    for (int h = -12; h < 12; h++) {
                        Sample hour = new Sample(lat, lon, noon + h * 3600L, id);
                        min = Math.min(min, hour.temp);
                        max = Math.max(max, hour.temp);
                        rain += hour.rain;
                    }
                    j.append(i == 0 ? "" : ",").append("{\"dt\":").append(noon).append(",\"sunrise\":").append(s.sunrise)
                            .append(",\"sunset\":").append(s.sunset).append(",\"temp\":{\"day\":").append(temp(s.temp, units))
                            .append(",\"min\":").append(temp(min, units)).append(",\"max\":").append(temp(max, units))
                            .append("},\"pressure\":").append(s.pressure).append(",\"humidity\":").append(s.humidity)
                            .append(",\"wind_speed\":").append(num(s.wind)).append(",\"wind_deg\":").append(s.windDeg)
                            .append(",\"weather\":").append(s.weather()).append(",\"clouds\":").append(s.cloud)
                            .append(",\"pop\":").append(num(s.pop)).append(",\"uvi\":").append(num(s.uvi));
                    if (rain > 0) j.append(",\"rain\":").append(num(rain));
                    j.append("}");
                }
                j.append("]");
            }
            j.append("}");
        } else {
            return null;
        }
        return j.toString();
    }

    private static String temp(double celsius, String units) {
        return num(units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15);
    }

    /** At most two decimals, no trailing zeros. */
    static String num(double d) {
        return num(d, 2);
    }

    static String num(double d, int decimals) {
        return BigDecimal.valueOf(d).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** The weather at one place and time. */
    private static final class Sample {
        final long t, sunrise, sunset;
        final boolean day;
        final int cloud, humidity, pressure, visibility, windDeg;
        final double temp, rain, wind, pop, uvi;

        Sample(double lat, double lon, long t, ZoneId zone) {
            this.t = t;
            ZonedDateTime local = Instant.ofEpochSecond(t).atZone(zone);
            long[] sun = sun(lat, lon, local.toLocalDate());
            sunrise = sun == null ? 0 : sun[0];
            sunset = sun == null ? 0 : sun[1];
            day = sun == null ? (lat > 0) == (local.getMonthValue() >= 4 && local.getMonthValue() <= 9) : t > sunrise && t < sunset;
            double hour = local.getHour() + local.getMinute() / 60.0;
            double c = 50 + 50 * Math.sin(lat * 0.7 + lon * 0.3 + t / 21600.0);
            cloud = (int) Math.round(c);
            temp = 27 - 0.45 * Math.max(0, Math.abs(lat) - 15) + 4 * Math.sin(2 * Math.PI * (hour - 9) / 24) - c / 25;
            rain = c > 80 ? (c - 80) / 4 : 0;
            humidity = (int) Math.round(55 + c * 0.4);
            pressure = (int) Math.round(1018 - c / 8);
            visibility = (int) Math.round(10000 - c * 50);
            wind = 2 + 3 * Math.abs(Math.sin(lon + t / 43200.0));
            windDeg = Math.floorMod((long) (lat * 10 + lon * 10 + t / 3600), 360);
            pop = c > 60 ? (c - 60) / 40 : 0;
            uvi = day && sunset > sunrise ? 11 * Math.sin(Math.PI * (t - sunrise) / (sunset - sunrise)) * (1 - c / 200) : 0;
        }

        /** [{"id","main","description","icon"}], descriptions as OpenWeather gives them for lang=zh_tw. */
        String weather() {
            String[] w = cloud < 20 ? new String[]{"800", "Clear", "晴", "01"} : cloud < 40 ? new String[]{"801", "Clouds", "晴，少雲", "02"}
                    : cloud < 60 ? new String[]{"802", "Clouds", "多雲", "03"} : cloud <= 80 ? new String[]{"804", "Clouds", "陰，多雲", "04"}
                    : new String[]{"500", "Rain", "小雨", "10"};
            return "[{\"id\":" + w[0] + ",\"main\":\"" + w[1] + "\",\"description\":\"" + w[2] + "\",\"icon\":\"" + w[3] + (day ? "d" : "n") + "\"}]";
        }

        String main(String units) {
            return "{\"temp\":" + temp(temp, units) + ",\"feels_like\":" + temp(temp + humidity / 40.0, units) + ",\"temp_min\":"
                    + temp(temp - 1, units) + ",\"temp_max\":" + temp(temp + 1, units) + ",\"pressure\":" + pressure
                    + ",\"humidity\":" + humidity + "}";
        }

        /** The onecall fields of current and hourly. */
        String values(String units) {
            return ",\"temp\":" + temp(temp, units) + ",\"feels_like\":" + temp(temp + humidity / 40.0, units) + ",\"pressure\":"
                    + pressure + ",\"humidity\":" + humidity + ",\"uvi\":" + num(uvi) + ",\"clouds\":" + cloud
                    + ",\"visibility\":" + visibility + ",\"wind_speed\":" + num(wind) + ",\"wind_deg\":" + windDeg
                    + ",\"weather\":" + weather() + (rain > 0 ? ",\"rain\":{\"1h\":" + num(rain) + "}" : "");
        }
    }
}
