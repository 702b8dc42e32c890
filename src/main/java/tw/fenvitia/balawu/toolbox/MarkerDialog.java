/*
 * Builds and shows an information dialog for one map point, showing its coordinates (with an
 * optional second-datum line picked from a stored setting), altitude, notes, the distance and
 * vertical drop from the current position, an optional link and picture, and a row of action
 * buttons. show() returns early with a message when geoPoint is null. Every action button except
 * the map-center one, which is hidden, dismisses the dialog and passes the point, or text built
 * from it, to a BalaTool method. The HgtFile built in the constructor is used only by the poster
 * button, to look up an elevation when none was passed in.
 */
package tw.fenvitia.balawu.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.mapsforge.core.model.LatLong;

import tw.fenvitia.balawu.wadi.R;

public class MarkerDialog {
    BalaTool tool;
    Context mContext;
    /**
     * Elevation source, read only by the poster button and only when the altitude passed to show()
     * was 0.
     */
    HgtFile hgtFile;

    public MarkerDialog(BalaTool tool) {
        this.tool = tool;
        this.mContext = tool.mContext;
        hgtFile = new HgtFile(mContext);
    }

    /**
     * 顯示當前MARKER點資訊的對話框
     * @param name         標題&名稱
     * @param geoPoint     經緯度
     * @param altitude     海拔高度(m)
     * @param InfoMessage   備註
     * @param pictureUri   圖片
     * @param distance     距離
     * @param vertDrop        海拔落差
     * @param link         URI超連結
     */
    public void show(final String name, final LatLong geoPoint, double altitude, String InfoMessage, final String pictureUri,
                     double distance, double vertDrop, String link) {
        String infoMessage, imageUri, googleUri, message;
        final String shareText;
        double height = altitude;

        if (geoPoint == null) {
            tool.showMessage("座標不可為空!!");
            return;
        }

        // Any stored value other than "TWD67" or "TWD97", including the default "WGS84", adds no
        // second coordinate line.
        String secondDatum = tool.readCookies("SECOND_DATUM_SYSTEM", "WGS84");
        googleUri = tool.getGoogleUri(geoPoint.latitude, geoPoint.longitude);
        imageUri = pictureUri;
        // Six decimals, so a point at 23.5, 121 shows as "座標: 23.500000, 121.000000".
        infoMessage = String.format("座標: %.6f, %.6f", geoPoint.latitude, geoPoint.longitude);

        switch (secondDatum) {
            case "TWD67":
                infoMessage += "\n" + tool.wgs2twd67(geoPoint.latitude, geoPoint.longitude);
                break;
            case "TWD97":
                infoMessage += "\n" + tool.wgs2twd97(geoPoint.latitude, geoPoint.longitude);
                break;
        }

        // An altitude of exactly 0 counts as unknown and is left out; otherwise %,.1f groups
        // thousands, so 3952.37 becomes "海拔: 3,952.4" on its own line before the notes.
        message = (height == 0 ? "": String.format("海拔: %,.1f\n", height)) + InfoMessage;
        // Captured before the distance block is appended, so shared text never includes the
        // distance or drop from the current position.
        shareText = String.format("名稱: %s\n%s\n%s\n",name, infoMessage, message);

        // The section appears only for a positive distance or a non-zero drop; a distance of 0 or
        // below is skipped even when the drop is shown.
        if (distance > 0 || vertDrop != 0) {
            message += "\n===  與[目前位置]距離 ===\n";
            if (distance > 0) {
                message += String.format("直線距離: %s\n", tool.distanceFormat(distance));
            }
            if (vertDrop != 0) {
                message += String.format("垂直落差: %.1f 公尺\n", vertDrop);
            }
        }
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewDialog = inflater.inflate(R.layout.dialog_marker_info, null);
        TextView txtPosition = (TextView) viewDialog.findViewById(R.id.txtPosition);
        TextView txtDetail = (TextView) viewDialog.findViewById(R.id.txtDetail);
        TextView txtUri = (TextView) viewDialog.findViewById(R.id.txtUri);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(name)
                .setView(viewDialog);
        txtPosition.setText(infoMessage);
        txtDetail.setText(message);
        if (tool.isNotEmptyString(link)) {
            // A bare address is wrapped in an anchor tag whose text is the address itself, so
            // Html.fromHtml makes it clickable; text already holding an anchor is kept as is.
            if (link.indexOf("<a href=") < 0) {
                link  = "<a href=\""+ link +"\">"+ link + "</a>";
            }
            // Without LinkMovementMethod the anchor renders but does not respond to taps.
            txtUri.setMovementMethod(LinkMovementMethod.getInstance());
            // API 24 and later need the flag argument; older releases only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtUri.setText(Html.fromHtml(link, Html.FROM_HTML_MODE_LEGACY));
            } else {
                txtUri.setText(Html.fromHtml(link));
            }
            txtUri.setVisibility(View.VISIBLE);
        }
        // The dialog must exist before the listeners below, because each of them dismisses it;
        // they still find their views because viewDialog is the same inflated view the dialog
        // shows.
        final AlertDialog dialog = builder.show();
        // A picture is shown only for a URI longer than one character; the preview is loaded with
        // arguments 256, 256 and true, while a tap hands the unchanged pictureUri to the picture
        // viewer.
        if (imageUri != null && imageUri.length() > 1) {
            Bitmap bm = tool.UriString2Bitmap(imageUri, 256, 256, true);
            ImageView imgView = (ImageView) viewDialog.findViewById(R.id.imgPicture);
            imgView.setVisibility(View.VISIBLE);
            imgView.setImageBitmap(bm);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tool.callPictureViewer(pictureUri);
                }
            });
        }

        ImageButton btnGoogleMap, btnWindy, btnOpenWeather, btnSunRiseSet, btnMapcenter, btnGpsTrans, btnShare, btnPoster;
        btnGoogleMap = (ImageButton) viewDialog.findViewById(R.id.btnGoogleMap);
        btnWindy = (ImageButton) viewDialog.findViewById(R.id.btnWindy);
        btnOpenWeather = (ImageButton) viewDialog.findViewById(R.id.btnOpenWeahter);
        btnSunRiseSet = (ImageButton) viewDialog.findViewById(R.id.btnSunriseSunset);
        btnGpsTrans = (ImageButton) viewDialog.findViewById(R.id.btnGpsTrans);
        btnMapcenter = (ImageButton) viewDialog.findViewById(R.id.btnMapCenter);
        btnShare = (ImageButton) viewDialog.findViewById(R.id.btnShare);
        btnPoster = (ImageButton) viewDialog.findViewById(R.id.btnPoster);

        btnGoogleMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tool.callWebBrowser(googleUri);
            }
        });
        btnWindy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tool.callWindy(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        });
        btnOpenWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tool.callOpenWeather(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        });
        btnSunRiseSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tool.callSunriseSunset(geoPoint.getLatitude(), geoPoint.getLongitude());
                dialog.dismiss();
            }
        });
        btnGpsTrans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tool.gotoGPSTrans(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        });
        btnMapcenter.setVisibility(View.GONE);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The shared text is the greeting, then the name, coordinates, altitude and notes
                // from shareText, then the map link on its own line.
                String msg = "與您分享此座標:\n";
                msg += shareText;
                msg += "\n請點選以下連結,開啟座標地圖:\n ";
                msg += googleUri;
                tool.callShareMessage(msg);
            }
        });
        btnPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Uses the altitude given to show() when it is non-zero; for 0 it asks hgtFile for
                // an elevation from the hill-shading path, passing 0 as the third argument.
                double hgt = height;
                if (height == 0) hgt = hgtFile.getElevation(tool.getHillShadingPath(), geoPoint, height);
                tool.callPoster("MARKER", name, hgt, "");
            }
        });
    }
}
