/*
 * Loads CCTV camera records from XML, JSON and CSV downloads and from a bundled raw-resource list,
 * and stores each usable record through the shared WadiDBHelper. Each file importer picks an area
 * label from dataType, parses its source, drops records it cannot use, calls CCTVinsert once per
 * kept record, and stores a message with the imported count in resultText for the caller to read
 * afterwards. showMessage reports a missing file as a Toast, or to the log when no Context is
 * held. isLatLon is the coordinate range check used by the raw-resource importer.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tw.fenvitia.balawu.wadi.WadiDBHelper;

public class WadiTool {

    SQLiteDatabase wadiDB;
    /**
     * Obtained once in the constructor; every importer inserts through its CCTVinsert.
     */
    WadiDBHelper wadiDBHelper;
    /**
     * Overwritten by the import calls with their imported-count message; callers read it after the
     * call returns.
     */
    public String resultText;
    /**
     * Used for Toasts and for opening raw resources; showMessage checks it for null before use.
     */
    Context wContext;

    public WadiTool(Context context) {
        wContext = context;
        wadiDBHelper = WadiDBHelper.getInstance(wContext, null, 3);
    }

    /**
     * Null or empty names return at once; a path that does not exist is left alone.
     */
    public void deleteFile(String fileName) {
        if (fileName == null || fileName.length() < 1) return;

        File file = new File(fileName);
        if (file.exists()) file.delete();
    }

    // Imports CCTV records from an XML file; dataType selects the area name stored with each record.
    public void importCCTVfromXMLfile(String fileName, String dataType) {
        // Default label kept for any dataType that the switch below does not match.
        String area = "CCTV";

        switch (dataType) {
            case "tw.fenvitia.balawu.download.getCCTV.highway":
                area = "高速公路";
                break;
            case "tw.fenvitia.balawu.download.getCCTV.publicway":
                area = "公路總局";
                break;
            case "tw.fenvitia.balawu.download.getCCTV.country.chiayi":
                area = "嘉義市";
                break;
            case "tw.fenvitia.balawu.download.getCCTV.country.chiayihsien":
                area = "嘉義縣";
                break;
            case "tw.fenvitia.balawu.download.getCCTV.country.keelung":
                area = "基隆市";
                break;
        }

        File file = new File(fileName);

        // Reporting a missing file does not return; the parse below then throws an IOException,
        // which is caught, so the count stays 0.
        if(!file.exists()) {
            showMessage("無此檔案" + fileName);
        }

        // INPUT data structure:
        //  1. VideoStreamURL
        //  2. PositionLat
        //  3. PositionLon
        //  (option)
        //  4. CCTVID  -> String CctvId;
        //  5. LinkID -> String LinkId
        //  6. RoadName -> String Road
        //  7. LocationMile -> String StakeNumber
        //  8. SurveillanceDescription -> String Name
        int importCount=0;

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            Document document = documentBuilder.parse(file);

            Element element = document.getDocumentElement();

            // getElementsByTagName matches CCTV elements at any depth under the root, in document
            // order.
            NodeList nCCTVList = element.getElementsByTagName("CCTV");

            int nCCTV = nCCTVList.getLength();

            double lat, lon;
            String url, CctvId, LinkId, Road, StakeNumber, Name;
            for (int i=0; i<nCCTV; i++) {
                Element itemCCTV = (Element)nCCTVList.item(i);

                NodeList listCCTV = itemCCTV.getChildNodes();

                // -999 marks a coordinate that was not found; the record is dropped if either one
                // keeps this value.
                lat = lon = -999;
                // Reset for every CCTV element so values from the previous record never carry
                // over.
                url = CctvId = LinkId = Road = StakeNumber = Name = "";
                for (int j=0; j<listCCTV.getLength(); j++) {
                    // Whitespace text and comments between child tags are skipped; only element
                    // children carry fields.
                    if (listCCTV.item(j).getNodeType() != Node.ELEMENT_NODE) continue;

                    Element itemType = (Element)listCCTV.item(j);
                    String nodeName=itemType.getNodeName();
                    String nodeValue="";
                    // An empty tag has no child node, so its value stays the empty string.
                    if (itemType.getFirstChild() != null)
                        nodeValue = itemType.getFirstChild().getNodeValue();

                    // Tag names not listed fall through and are ignored.
                    switch (nodeName) {
                        case "CCTVID" :
                            CctvId = nodeValue;
                            break;
                        case "LinkID" :
                            LinkId = nodeValue;
                            break;
                        case "VideoStreamURL" :
                            url = nodeValue;
                            break;
                        case "RoadName" :
                            Road = nodeValue;
                            break;
                        case "LocationMile" :
                            StakeNumber = nodeValue;
                            break;
                        case "SurveillanceDescription" :
                            Name = nodeValue;
                            break;
                        case "PositionLat" :
                            lat = Double.parseDouble(nodeValue);
                            break;
                        case "PositionLon" :
                            lon = Double.parseDouble(nodeValue);
                            break;
                    }
                } // for j, list CCTV item

                // set title
                String title = Name;
                // Without a description the title is road and stake number joined by a dot, e.g.
                // RoadName "A" and LocationMile "12K" give "A.12K"; if both are empty it is just
                // ".".
                if (title.length() <= 0) {
                    title = Road + "." + StakeNumber;
                }

                // Checked before the insert, so a record missing either coordinate is neither
                // stored nor counted.
                if (lat == -999. || lon == -999.) continue;


                // Name is passed both as the title source and separately, so title and description
                // differ only when the fallback above was used.
                wadiDBHelper.CCTVinsert(CctvId, title, url, lat, lon, area, Name, Road, LinkId);
                importCount++;
            }

        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }


        // Also runs after a caught parse error, reporting the count reached before the failure.
        resultText = String.format("共計匯入%d筆CCTV", importCount);
    }

    public void importCCTVfromJSONFile(String fileName, String dataType) {
        // Only the "country" dataType gets its own label; it becomes fileArea, the fallback for
        // URLs that match no prefix below.
        String area = "CCTV";

        switch (dataType) {
            case "tw.fenvitia.balawu.download.getCCTV.country":
                area = "縣市";
                break;
        }

        File file = new File(fileName);

        // Not returning here means FileReader throws, the catch leaves jsonString empty, new
        // JSONArray("") throws a JSONException, and the reported count is 0.
        if(!file.exists()) {
            showMessage("無此檔案" + fileName);
        }

        String line = "";
        String jsonString = line;

        try {
            FileReader fileReader = new FileReader(fileName);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // Lines are concatenated without line breaks before parsing.
            while( (line = bufferedReader.readLine()) != null ) {
                jsonString += line;
            }
            bufferedReader.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int importCount = 0;
        // area is overwritten for each record below, so the dataType label is kept here for the
        // fallback branch.
        final String fileArea = area;
        try {
            // convert data from string to JSONArray
            JSONArray jsonArray = new JSONArray(jsonString);

            // step 2: read record from JSONArray
            String id, stakeNumber, url;
            double lat, lon;
            for (int i=0; i<jsonArray.length(); i++) {
                // getJSONObject, getString and getDouble throw JSONException on a missing key or
                // wrong type; that ends the whole loop, keeping the inserts already made and
                // counting them in resultText.
                JSONObject jsonRecord = jsonArray.getJSONObject(i);

                id = jsonRecord.getString("id");
                stakeNumber = jsonRecord.getString("stakenumber");
                url = jsonRecord.getString("html");
                lat = jsonRecord.getDouble("gisy");  // gisy: latitude
                lon = jsonRecord.getDouble("gisx");  // gisx: longitude

                // 00.bypass empty url
                if (url == null || url.length()<5) continue;

                // 01.check indicator
                boolean isGood=false;

                // The URL prefix picks the area label; the first matching prefix wins.
                if (url.startsWith("https://cctv.bote.gov.taipei")) {
                    isGood=true;
                    area="台北市";
                }
                else if (url.startsWith("http://atis.ntpc.gov.tw")) {
                    isGood=true;
                    area="新北市";
                }
                else if (url.startsWith("http://61.60.10.66")) {
                    isGood=true;
                    area="桃園市";
                }
                else if (url.startsWith("http://e-traffic.taichung.gov.tw")) {
                    isGood=true;
                    area="台中市";
                }
                else if (url.startsWith("http://traffic.kctmc.nat.gov.tw/")) {
                    isGood=true;
                    area="高雄市";
                }
                else if (url.startsWith("http://117.56.45.197")) {
                    // not imported
                    area="基隆市";
                }
                else if (url.startsWith("http://117.56.103.69")) {
                    // not imported
                    area="嘉義市";
                }
                else if (url.startsWith("http://117.56.220.4")) {
                    isGood=true;
                    area="彰化縣";
                }
                else if (url.startsWith("http://223.200.249.22")) {
                    isGood=true;
                    area="台南市";
                }
                else if (url.startsWith("http://59.120.122.53")) {
                    isGood=true;
                    area="屏東縣";
                }
                else {
                    // other sources go under the file's own area
                    isGood=true;
                    area=fileArea;
                }

                // Only the two branches that leave isGood false skip a record, so the area they
                // assign is never stored.
                if (!isGood) continue;

                // The stake number serves as the title; description, road and link id are stored
                // empty.
                wadiDBHelper.CCTVinsert(id, stakeNumber, url, lat, lon, area, "", "", "");
                importCount++;
            } // for loop

        }
        catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("JSONException", ex.toString());
        }

        resultText = String.format("共計匯入%d筆CCTV", importCount);
    }

    public void importCCTVfromCSVFile(String fileName, String dataType) {
        String area = "CCTV";

        // This is also the only dataType whose columns are read from each row below.
        switch (dataType) {
            case "tw.fenvitia.balawu.download.getCCTV.country.chiayihsien":
                area = "嘉義縣";
                break;
        }

        File file = new File(fileName);

        if(!file.exists()) {
            showMessage("無此檔案" + fileName);
        }

        /*---------------------------------------------------------------------------------
            CSV columns used:
                 3: id
                 4: link id
                 5: stream url
                 7: longitude
                 8: latitude
                10: title / road
        -----------------------------------------------------------------------------------*/

        int importCount=0;
        try {
            String line, id, linkID, area2, road, url;
            double lat, lon;

            BufferedReader bufferedReader;


            FileReader fileReader = new FileReader(fileName);
            // That dataType's file is decoded as Big5; any other uses FileReader with the platform
            // default charset.
            if (dataType.equals("tw.fenvitia.balawu.download.getCCTV.country.chiayihsien")) {
                // file format: Big5 coding
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "Big5"));
            }
            else
                bufferedReader = new BufferedReader(fileReader);


            // Set once before the loop; only the Big5 dataType branch assigns them per row.
            id = linkID = area2 = road = url = "";
            lat = lon = 0.;

            while((line = bufferedReader.readLine()) != null) {
                String[] list;

                // skip header line
                if (importCount==0) {
                    importCount++;
                    continue;
                }


                // split drops trailing empty fields, so a row yielding fewer than 11 fields throws
                // ArrayIndexOutOfBoundsException, which the catch below turns into the end of the
                // import.
                list = line.split(",");

                if (dataType.equals("tw.fenvitia.balawu.download.getCCTV.country.chiayihsien")) {
                    id = list[3];
                    linkID = list[4];
                    url = list[5];
                    // Column 8 is read as latitude and column 7 as longitude.
                    lat = Double.parseDouble( list[8]);
                    lon = Double.parseDouble( list[7]);
                    road = area2 = list[10];
                }

                // Only rows whose file value is exactly -999 are filtered here.
                if (lat == -999. || lon == -999.) continue;


                // The column-10 value is stored both as title and as road.
                wadiDBHelper.CCTVinsert(id, area2, url, lat, lon, area, "", road, linkID);
                importCount++;
            } // end of line
            bufferedReader.close();
            fileReader.close();

            resultText = String.format("共計匯入%d筆CCTV", (importCount>0)?importCount-1:importCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any exception still reports the count reached so far, minus the header.
            resultText = String.format("共計匯入%d筆CCTV", (importCount>0)?importCount-1:importCount);
        }
    }

    /*=====================================================================================================
        WADI format (columns used):
            0 id, 1 link id, 2 title, 3 url, 4 location, 5 latitude, 6 longitude, 7 road name (optional)
    =====================================================================================================*/
    public void importCCTVfromWADIFile(int resId) {
        // Reads a bundled raw resource rather than a file path; the reader below decodes it with
        // the platform default charset.
        InputStream inputStream = wContext.getResources().openRawResource(resId);

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        int importCount=0;
        try {
            String id, title, url, location, linkID, rName;
            double lat, lon;

            while( (line = bufferedReader.readLine()) != null ) {
                String[] recordList;

                // skip header line
                if (importCount == 0) {
                    // Same header handling as the CSV importer: the first line sets the count to 1
                    // and is skipped.
                    importCount++;
                    continue;
                }


                // String.split drops trailing empty fields, which affects the length checks below.
                recordList = line.split(",");

                // step 2:  bypass short record
                if (recordList.length <7) continue;


                // step 3:  parse out
                id = recordList[0];
                linkID = recordList[1];
                title = recordList[2];
                location = recordList[4];
                // A non-numeric coordinate throws NumberFormatException, which ends the whole
                // import in the catch below; resultText is not assigned on that path.
                lat = Double.parseDouble(recordList[5]);
                lon = Double.parseDouble(recordList[6]);
                // The location column is passed in the argument position the other importers use
                // for area.
                url = recordList[3];

                // get rName, falling back to the title
                if (recordList.length < 8 || (rName = recordList[7]) == null)
                    rName = title;


                // Rows with coordinates outside the valid ranges are skipped and not counted.
                if (!isLatLon(lat, lon)) continue;


                // step 4: insert record
                wadiDBHelper.CCTVinsert(id, title, url, lat, lon, location, "", rName, linkID);
                // Counted only after the insert, so the total minus the header equals the rows
                // stored.
                importCount++;
            } // while (line)
            bufferedReader.close();

            // Subtracts the header line counted above.
            resultText = String.format("共計匯入%d筆CCTV", (importCount>0)?importCount-1:importCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Shows the text as a short Toast when a Context is held, otherwise writes it to the error
     * log.
     */
    public void showMessage(String message) {
        if (wContext != null)
            Toast.makeText(wContext, message, Toast.LENGTH_SHORT).show();
        else
            Log.e("showMessage", message);
    }

    /**
     * Bounds are inclusive: (90, 180) passes, (90.1, 0) and (0, -180.5) fail.
     */
    public boolean isLatLon(double lat, double lon) {
        // 1: good latitude
        if (lat > 90) return false;

        // 2: good latitude
        if (lat < -90) return false;


        // 3: good longitude
        if (lon > 180) return false;

        // 4: good longitude
        if (lon < -180) return false;


        return true;
    }

}
