package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * GPX/KML templates, the choice lists of the screens, and the save/import of the settings as
 * wadi.ini. Every template is written by the exporters in a fixed order (GpxExporter, GpxFile,
 * SDwriter, WadiDBHelper); the %-conversions of each one take the arguments its callers pass,
 * in that order and type.
 */
public class MyConstant {
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String WADI_PATH = ROOT + File.separator + "wadi" + File.separator;
    private static final String INI_FILE_NAME = "wadi.ini";

    //region GPX 1.1
    /**
     * [0] xml declaration, [1] gpx root (version), [2] metadata head, then the name
     * (GPX_TRK_TAG[1] or GPX_WPT_TAG[3]), [3] metadata tail, then wpt and trk, [4] gpx tail.
     */
    public static final String[] GPX_HEADER_TAG = {
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n",
            "<gpx version=\"1.1\" creator=\"wadi %s\" xmlns=\"http://www.topografix.com/GPX/1/1\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n",
            "<metadata>\n",
            "</metadata>\n",
            "</gpx>\n"
    };

    /**
     * [0] lat, lon; [1] ele; [2] time without its trailing Z (the callers strip it); [3] name;
     * [4] remark, already CDATA or plain text; [5] Garmin symbol name; [6] tail.
     */
    public static final String[] GPX_WPT_TAG = {
            "<wpt lat=\"%.6f\" lon=\"%.6f\">\n",
            "  <ele>%.1f</ele>\n",
            "  <time>%sZ</time>\n",
            "  <name>%s</name>\n",
            "  <desc>%s</desc>\n",
            "  <sym>%s</sym>\n",
            "</wpt>\n"
    };

    /**
     * [0] trk head, [1] name, [2] trkseg head, then per point [3] lat, lon, [4] ele, [5] time
     * (UTC text without zone), [6] trkpt tail; [7] trkseg tail, [8] trk tail.
     */
    public static final String[] GPX_TRK_TAG = {
            "<trk>\n",
            "  <name>%s</name>\n",
            "  <trkseg>\n",
            "    <trkpt lat=\"%.6f\" lon=\"%.6f\">\n",
            "      <ele>%.1f</ele>\n",
            "      <time>%sZ</time>\n",
            "    </trkpt>\n",
            "  </trkseg>\n",
            "</trk>\n"
    };
    //endregion

    //region KML 2.2
    /**
     * [0] xml declaration, [1] kml root with the gx namespace, [2] comment (version), [3] Document
     * head, [4] name (document, folder and tour), [5] description, [6] after the description,
     * [7] Folder head, [8] Folder tail, [9] Document tail, [10] kml tail.
     */
    public static final String[] KML_DOCUMENT_TAG = {
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n",
            "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n",
            "<!-- wadi %s -->\n",
            "<Document>\n",
            "  <name>%s</name>\n",
            "  <description>%s</description>\n",
            "\n",
            "<Folder>\n",
            "</Folder>\n",
            "</Document>\n",
            "</kml>\n"
    };

    /**
     * [0] the plain marker style (#marker_normal), [1] point mark, [2] yellow point mark, [3] the
     * tour styles #man (icon href), #route and #path with the ids the tour updates (man_s,
     * o_route, path_w).
     */
    public static final String[] KML_STYLE_TAG = {
            "<Style id=\"marker_normal\"><IconStyle><scale>1.0</scale><Icon><href>http://maps.google.com/mapfiles/kml/paddle/red-circle.png</href></Icon>"
                    + "<hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\" /></IconStyle><LabelStyle><scale>1.0</scale></LabelStyle></Style>\n",
            "<Style id=\"marker_point\"><IconStyle><scale>0.8</scale><Icon><href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href></Icon></IconStyle>"
                    + "<LabelStyle><scale>0.8</scale></LabelStyle></Style>\n",
            "<Style id=\"marker_yellow\"><IconStyle><scale>1.0</scale><Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>"
                    + "<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\" /></IconStyle><LabelStyle><scale>1.0</scale></LabelStyle></Style>\n",
            "<Style id=\"man\"><IconStyle id=\"man_s\"><scale>1.0</scale><Icon><href>%s</href></Icon></IconStyle><LabelStyle><scale>0</scale></LabelStyle></Style>\n"
                    + "<Style id=\"route\"><LineStyle id=\"o_route\"><color>ffdfdfdf</color><width>4</width></LineStyle></Style>\n"
                    + "<Style id=\"path\"><LineStyle id=\"path_w\"><color>ff0000ff</color><width>3</width></LineStyle></Style>\n"
    };

    /**
     * Placemark pieces: [0] head (id attribute with its leading space, or ""), [1] name,
     * [2] description wrapped in CDATA, [3] styleUrl, [4] Point (id attribute with its leading
     * space, lon, lat, ele), [5] tour Point (id attribute, lon, lat, height above ground),
     * [6] TimeStamp, [7] visibility, [8] tail.
     */
    public static final String[] KML_WPT_TAG = {
            "<Placemark%s>\n",
            "  <name>%s</name>\n",
            "  <description><![CDATA[%s]]></description>\n",
            "  <styleUrl>#%s</styleUrl>\n",
            "  <Point%s><coordinates>%.6f,%.6f,%.1f</coordinates></Point>\n",
            "  <Point %s><altitudeMode>relativeToGround</altitudeMode><coordinates>%.6f,%.6f,%.0f</coordinates></Point>\n",
            "  <TimeStamp><when>%s</when></TimeStamp>\n",
            "  <visibility>%d</visibility>\n",
            "</Placemark>\n"
    };

    /**
     * A plain-KML track as gx:Track: [0] line style (its color ff0000ff is replaced per track),
     * [1] head, [2] one when per point, [3] one gx:coord per point (lon lat ele, space
     * separated), [4] tail. All when elements are written before all gx:coord elements.
     */
    public static final String[] KML_TRK_TAG = {
            "  <Style><LineStyle><color>ff0000ff</color><width>4</width></LineStyle></Style>\n",
            "  <gx:Track>\n",
            "    <when>%s</when>\n",
            "    <gx:coord>%.6f %.6f %.1f</gx:coord>\n",
            "  </gx:Track>\n"
    };

    /**
     * Marker description: lat, lon, the second-datum line (empty or ending in a break), ele,
     * remark.
     */
    public static final String KML_REMARK_FORMAT = "WGS84：%.6f, %.6f<br />%s高度：%.0f公尺<br />%s";

    /**
     * Track and background colours (ARGB). [3] is the default track, marker and title colour.
     */
    public static final int[] KMLLineColor = {
            0xffff0000,
            0xff0000ff,
            0xff00a000,
            0xffff00ff,
            0xffff8000,
            0xff00a0a0,
            0xff8000ff,
            0xffa05000
    };
    //endregion

    //region symbols
    /**
     * Symbol codes stored with the markers. lstMarkerSymbolChinese and lstKMLurl are read at the
     * same index, so the three lists keep one order. [0] is the plain marker.
     */
    public static final String[] lstMarkerSymbolName = {
            "MARKER",
            "ACCOMMODATION",
            "SURVEYPOINT",
            "CAMPGROUND",
            "TRAILHEAD",
            "CAMERA",
            "INFORMATION",
            "TOILETS",
            "WATER",
            "PHONE",
            "REST",
            "MILESTONE",
            "BUS",
            "DANGER",
            "FOOD",
            "PEAK"
    };

    public static final String[] lstMarkerSymbolChinese = {
            "標記",
            "住宿",
            "測量點",
            "露營",
            "登山口",
            "照相點",
            "資訊服務",
            "公用廁所",
            "飲水",
            "電話",
            "休息點",
            "標誌",
            "交通",
            "醫療",
            "餐飲",
            "高峰"
    };

    /**
     * KML icon of each symbol, at the index of lstMarkerSymbolName.
     */
    public static final String[] lstKMLurl = {
            "http://maps.google.com/mapfiles/kml/paddle/red-circle.png",
            "http://maps.google.com/mapfiles/kml/shapes/lodging.png",
            "http://maps.google.com/mapfiles/kml/shapes/triangle.png",
            "http://maps.google.com/mapfiles/kml/shapes/campground.png",
            "http://maps.google.com/mapfiles/kml/shapes/trail.png",
            "http://maps.google.com/mapfiles/kml/shapes/camera.png",
            "http://maps.google.com/mapfiles/kml/shapes/info-i.png",
            "http://maps.google.com/mapfiles/kml/shapes/toilets.png",
            "http://maps.google.com/mapfiles/kml/shapes/water.png",
            "http://maps.google.com/mapfiles/kml/shapes/phone.png",
            "http://maps.google.com/mapfiles/kml/shapes/picnic.png",
            "http://maps.google.com/mapfiles/kml/shapes/flag.png",
            "http://maps.google.com/mapfiles/kml/shapes/bus.png",
            "http://maps.google.com/mapfiles/kml/shapes/hospitals.png",
            "http://maps.google.com/mapfiles/kml/shapes/dining.png",
            "http://maps.google.com/mapfiles/kml/shapes/mountains.png"
    };
    //endregion

    //region Google Earth tour choices
    /**
     * The moving icon of the tour; lstMovingIconUrl holds its href at the same index. 圓點 is
     * tinted with the track colour, 自訂 is the user's indicator copied into the KMZ.
     */
    public static final String[] lstMovingIconName = {"小綠人", "圓點", "單車", "汽車", "自訂"};

    public static final String[] lstMovingIconUrl = {
            "http://maps.google.com/mapfiles/kml/shapes/hiker.png",
            "http://maps.google.com/mapfiles/kml/shapes/shaded_dot.png",
            "http://maps.google.com/mapfiles/kml/shapes/cycling.png",
            "http://maps.google.com/mapfiles/kml/shapes/cabs.png",
            "files/indicator.png"
    };

    /**
     * Text of the marker tip: none, time + elevation, date time + elevation, elevation. [1] is
     * the default.
     */
    public static final String[] lstMarkerTip = {"無", "時高", "日時高", "高"};

    /**
     * Where the tip goes: beside the marker ([0], the default), at the bottom centre, right or
     * left, or on the elevation chart.
     */
    public static final String[] lstMarkerTipLoc = {"標記右側", "底中", "底右", "底左", "落差圖"};

    public static final String[] lstPictureFileType = {"png", "jpeg"};

    /**
     * A title wider than the screen is scaled down or wrapped.
     */
    public static final String[] lstTitleOverWidth = {"縮小", "換行"};
    //endregion

    /**
     * [0] comma separated, [1] "|" separated.
     */
    public static final String[] lstCSVdelimiter = {"逗號 ,", "直線 |"};

    public static final String FORMATTER_DIALOG_TITLE = "<font color='#000000'>%s</font>";

    public static final String WEB_SITE_MAPSFORGE = "https://download.mapsforge.org/maps/v5";
    public static final String WEB_SITE_OAM = "https://ftp.gwdg.de/pub/misc/openstreetmap/openandromaps/mapsV5";

    Context mContext;

    /**
     * Created as a field of SetupActivity, before the activity has its base context, so the
     * context is only kept here.
     */
    public MyConstant(Context context) {
        this.mContext = context;
    }

    /**
     * Writes every setting of the default SharedPreferences to WADI_PATH/wadi.ini, in the
     * shared_prefs XML form: {@code <map><string name="K">v</string><int name="K" value="1" />...}.
     */
    public void saveWadiIniXML() {
        BalaTool tool = new BalaTool(mContext);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        File iniFile = new File(WADI_PATH + INI_FILE_NAME);
        Writer out = null;
        try {
            iniFile.getParentFile().mkdirs();
            out = new OutputStreamWriter(new FileOutputStream(iniFile), "UTF-8");
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            xml.startDocument("UTF-8", true);
            xml.text("\n");
            xml.startTag(null, "map");
            xml.text("\n");
            Map<String, ?> all = new TreeMap<>(preferences.getAll());
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Object value = entry.getValue();
                if (value == null) continue;
                String tag;
                if (value instanceof String) tag = "string";
                else if (value instanceof Integer) tag = "int";
                else if (value instanceof Long) tag = "long";
                else if (value instanceof Float) tag = "float";
                else if (value instanceof Boolean) tag = "boolean";
                else if (value instanceof Set) tag = "set";
                else continue;
                xml.text("    ");
                xml.startTag(null, tag);
                xml.attribute(null, "name", entry.getKey());
                if (tag.equals("string")) {
                    xml.text((String) value);
                } else if (tag.equals("set")) {
                    for (Object item : (Set<?>) value) {
                        xml.startTag(null, "string");
                        xml.text(String.valueOf(item));
                        xml.endTag(null, "string");
                    }
                } else {
                    xml.attribute(null, "value", String.valueOf(value));
                }
                xml.endTag(null, tag);
                xml.text("\n");
            }
            xml.endTag(null, "map");
            xml.text("\n");
            xml.endDocument();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            UnZipUtils.closeQuietly(out);
            tool.showMessage("儲存設定失敗!!\n" + e.getMessage());
            return;
        }
        tool.scanFile(iniFile.getAbsolutePath());
        tool.showDialogMessage("儲存設定", "目前設定已存成:\n" + iniFile.getAbsolutePath());
    }

    /**
     * Reads a file written by saveWadiIniXML and puts each entry, with its type, into the
     * default SharedPreferences. Settings the file does not hold keep their values.
     */
    public void importWadiIniXML(String iniPath) {
        BalaTool tool = new BalaTool(mContext);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        int count = 0;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(iniPath));
            NodeList items = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                Element item = (Element) node;
                String name = item.getAttribute("name");
                String value = item.getAttribute("value");
                if (name.length() < 1) continue;
                switch (item.getTagName()) {
                    case "string":
                        editor.putString(name, item.getTextContent());
                        break;
                    case "int":
                        editor.putInt(name, Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(name, Long.parseLong(value));
                        break;
                    case "float":
                        editor.putFloat(name, Float.parseFloat(value));
                        break;
                    case "boolean":
                        editor.putBoolean(name, Boolean.parseBoolean(value));
                        break;
                    case "set":
                        Set<String> set = new HashSet<>();
                        NodeList strings = item.getElementsByTagName("string");
                        for (int j = 0; j < strings.getLength(); j++) {
                            set.add(strings.item(j).getTextContent());
                        }
                        editor.putStringSet(name, set);
                        break;
                    default:
                        continue;
                }
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tool.showMessage("設定檔格式錯誤, 無法匯入!!\n" + iniPath);
            return;
        }
        editor.commit();
        tool.showMessage(String.format("已匯入 %d 項設定", count));
    }
}
