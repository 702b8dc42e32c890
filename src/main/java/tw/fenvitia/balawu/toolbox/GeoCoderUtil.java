/*
 * Wraps Android's Geocoder for forward lookup, from a query to coordinates, and reverse lookup,
 * from coordinates to a display name. Results go to the single listener set through setListener. A
 * successful forward lookup calls onOKdo(lat, lon) and then runs the reverse lookup at once, which
 * calls onOKdo(name). Errors are reported through onNGdo, and the last coordinates and name stay
 * in fields for getLatLong and getName. Geocoder calls are synchronous, so the caller's thread
 * waits for them.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;

public class GeoCoderUtil {
    Context mContext;
    Geocoder geocoder;
    List<Address> addresses;
    double lat, lon;
    public String action = "";
    public String desc = "";
    String errMsg = "", qryText, name= "";

    /**
     * Success comes through one of two onOKdo overloads, for coordinates or for a name, and
     * failure through onNGdo.
     */
    public interface NewListener{
        //implementation Interface 可以不只一個 method
        void onOKdo(double lat,double lon);
        void onOKdo(String name);
        void onNGdo(String errMsg);
    }

    private NewListener mListener;

    public GeoCoderUtil(Context context){
        mContext = context;
    }

    public void getGeoCoder(String _qryText, String _action){
        // isPresent is false when the device has no geocoding backend, and then only onNGdo is
        // called.
        if(!Geocoder.isPresent()){
            errMsg = "無法取得地點資訊!!" + _qryText;
            doNG(errMsg);
            return;
        }

        qryText = _qryText;
        action = _action;
        geocoder = new Geocoder(mContext, Locale.getDefault());
        try{
            // Asks for at most one result and uses the first.
            List<Address> geoCoderResults = geocoder.getFromLocationName(qryText, 1);
            if (geoCoderResults==null || geoCoderResults.size() < 1){
                errMsg = "無此地址:" + qryText;
                doNG(errMsg);
                return;
            }
            Address addr = geoCoderResults.get(0);
            // A null first result ends the call with no callback at all.
            if (addr == null) return;
            lat = addr.getLatitude();
            lon = addr.getLongitude();
            // An empty message means both coordinates are in range.
            errMsg = checkLatLon(lat,lon);
            if (errMsg.length() > 0) {
                doNG(errMsg);
                return;
            } else {
                doOK(lat,lon);
                // The reverse lookup that follows reports a name for the same point and uses the
                // same action.
                getGeoCoder(lat,lon,action);
            }
        } catch(IOException e){
            e.printStackTrace();
            errMsg = "網路連線失敗!!";
            doNG(errMsg);
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = "Geocoder 失敗!!";
            doNG(errMsg);
        }
    }

    /**
     * Builds the display name. If the feature name is missing, or is numeric after removing the 號,
     * 樓 and 之 characters, the first address line is used. Otherwise the feature name is used,
     * followed by "(locality)" when a locality exists. Example: feature "12號" gives "12", which is
     * numeric, so the address line is used; feature "Park" with locality "Town" gives
     * "Park(Town)". When there are no results, onOKdo("") is still called.
     */
    public void getGeoCoder(double _lat,double _lon,String _action){
        lat = _lat;
        lon = _lon;
        action = _action;
        geocoder = new Geocoder(mContext, Locale.getDefault());
        String strName = "";
        try{
            addresses = geocoder.getFromLocation(lat, lon, 1);
            if( addresses !=null && addresses.size() >0 ) {
                Address addr = addresses.get(0);
                if (addr != null) {
                    String address = addr.getAddressLine(0);
                    String locality = addr.getLocality();
                    String adminArea = addr.getAdminArea();
                    String country = addr.getCountryName();
                    String postalCode = addr.getPostalCode();
                    String feature =  addr.getFeatureName();
                    if ( feature == null || feature.length() < 1
                            || isNumeric(feature.replace("號", "").replace("樓", "").replace("之", ""))){
                        if ( address == null || address.length() < 1){
                            strName = "";
                        } else {
                            strName = address;
                        }
                    } else if (locality == null || locality.length() < 1){
                        strName = String.format("%s",feature);
                    } else {
                        strName = String.format("%s(%s)",feature,locality);
                    }
                }
            }
            name = strName;
            doOK(name);
        } catch(IOException e){
            e.printStackTrace();
            errMsg = "網路連線失敗!!";
            doNG(errMsg);
        }
    }

    public void doNG(String msg){
        if(mListener != null) {
            mListener.onNGdo(msg);
        }
    }

    public void doOK(double _lat, double _lon){
        if(mListener != null) {
            mListener.onOKdo(_lat,_lon);
        }
    }

    public void doOK(String str){
        if(mListener != null) {
            mListener.onOKdo(str);
        }
    }

    public String getName(){
        return name;
    }

    public LatLong getLatLong(){
        return new LatLong(lat, lon);
    }

    /**
     * Uses Double.parseDouble, so "12" and "1.5" count as numeric, while "" and whitespace-only
     * strings return false.
     */
    public boolean isNumeric(String str) {
        if (str == null || str.trim().equals("")) return false;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public boolean isEmptyString(String str){
        if (str == null || str.length() < 1) return true;
        return false;
    }

    /**
     * Returns 0 for null, empty or unparseable input, so 0 cannot be told apart from a failed
     * parse.
     */
    public double string2Double(String _dstr){
        if (isEmptyString(_dstr)) return 0d;
        double dd = 0d;
        try{
            dd = Double.parseDouble(_dstr);
        }  catch (NumberFormatException e) {
            dd = 0d;
        }
        return dd;
    }

    /**
     * Returns one message line for each coordinate out of range, and an empty string when both are
     * valid. The limits are inclusive, so 90 and -180 pass.
     */
    public String checkLatLon(double lat, double lon){
        String errMsg = "";
        if (lat > 90d || lat < -90d) errMsg += "緯度必需大於-90 或 小於90!!\n";
        if (lon > 180d|| lon < -180d) errMsg += "經度必需大於-180 或 小於180!!\n";
        return errMsg;
    }

    /**
     * A null listener turns all callbacks off, because each do method checks for null.
     */
    public void setListener(NewListener listener){
        //implementation 的初始設定
        this.mListener = listener;
    }

}
