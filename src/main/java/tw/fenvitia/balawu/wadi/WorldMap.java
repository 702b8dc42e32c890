/*
 * Lists offline map regions from a bundled comma-separated file and turns a chosen row into a
 * download, copy or browse action. importRawMapUrl parses the file into parallel lists filtered by
 * region. WorldMapAdapter shows the display names and narrows them by the search text.
 * mapSelectAction and getWholeUrl then rebuild a full URL from the row's type and file name,
 * choosing the site from the WEB extra. The chosen region (selArea) and the search text are shared
 * state: they are restored from default preferences in onCreate, and saved on submit, on region
 * change and in onDestroy. For download choices the URL is handed back to the caller through
 * setResult.
 */
package tw.fenvitia.balawu.wadi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.MyConstant;
import tw.fenvitia.balawu.toolbox.UnZipUtils;

public class WorldMap extends AppCompatActivity {

    /**
     * The two arrays are index-aligned: entry i of the Chinese labels corresponds to entry i of
     * the region codes, which match the type column of the data file.
     */
    private static final String[] lstRegionC = {"全部","亞洲","大洋洲","非洲","歐洲","加拿大","美國","中南美洲","德國","俄羅斯","中國"};
    private static final String[] lstRegionE = {"All","asia","oceania","africa","europe","canada","usa","southamerica","germany","russia","china"};
    /**
     * lstArea, lstWhole, lstUrl and lstType are filled together, one entry per accepted row.
     * lstArea also becomes the adapter's backing list, so filtering rewrites it. lstWhole keeps
     * the full set so a name can be matched back to its index in lstType and lstUrl.
     */
    ArrayList<String> lstArea,lstUrl,lstType,lstWhole;
    WorldMapAdapter adapter;
    SearchView searchView;
    String searchText = "";
    BalaTool tool = new BalaTool(this);
    /**
     * Can hold either a Chinese label (the default "全部" or the AREA extra) or an English code
     * saved by setListFilter. RegionC2RegionE handles both forms.
     */
    String selArea = "全部";  //內部儲存用
    TextView txtSelectArea;
    String selWeb = "OAM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_world_map, R.id.toolbarWorldMap, false);
        // Preferences are read first so that a non-empty AREA extra overrides the saved region.
        // The saved search text is then put back into the SearchView before the list is built.
        readCookies();
        Intent intent = getIntent();
        String area = intent.getStringExtra("AREA");
        if(tool.isNotEmptyString(area)) selArea = area;
        selWeb = intent.getStringExtra("WEB");
        txtSelectArea = findViewById(R.id.lblCurrentArea);
        txtSelectArea.setText(selArea);
        searchView = findViewById(R.id.searchView);
        searchView.setQuery(searchText, false);
        setSearchViewListener();

        // Example: a saved "亞洲" becomes "asia". A saved "asia" has no Chinese match, so it passes
        // through unchanged. "全部" becomes "All".
        importRawMapUrl(RegionC2RegionE(selArea));

    }

    @Override
    protected void onDestroy() {
        // Normalises whatever BalaTool treats as empty to "", so saveCookies stores an empty
        // query.
        if (tool.isEmptyString(searchText)) searchText = "";
        saveCookies();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_world_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.webOAM:
                webBrowserIntent("https://www.openandromaps.org/en/downloads");
                break;
            case R.id.chooseArea:
                selListFilter(null);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
          }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds all four lists from scratch on every call, then replaces the adapter and reapplies
     * the current search text, so switching regions keeps the query. The click listener is
     * attached again to the same ListView.
     */
    public void importRawMapUrl(String selType){
        InputStream is = this.getResources().openRawResource(R.raw.downloadmapurlwadi);
        lstArea = new ArrayList<>();
        lstWhole = new ArrayList<>();
        lstUrl = new ArrayList<>();
        lstType = new ArrayList<>();
        String line;
        BufferedReader reader;

        try {
            // The raw file is decoded as Big5. If that charset is unsupported, the stream is
            // closed and the list stays empty.
            reader = new BufferedReader(new InputStreamReader(is,"Big5"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            tool.showMessage("編碼不支援!匯入失敗!");
            UnZipUtils.closeQuietly(is);
            return;
        }

        // An empty code is treated as "全部". "全部" and "All" both accept every row, and any other
        // value keeps only rows whose third column equals it.
        if(selType.length()<=0) selType = "全部";
        try {
            while ((line = reader.readLine()) != null) {
                // Each row needs at least five comma-separated fields: English area, Chinese area,
                // region type, file path and a status field. Shorter rows are skipped. The display
                // text is "Chinese, English", for example "日本, japan".
                String[] tokens = line.split(",");
                if (tokens.length >= 5) {
                    String area = tokens[0];
                    String areaChinese = tokens[1];
                    String type = tokens[2];
                    String url = tokens[3];
                    String btnStatus = tokens[4];
                    if(!selType.equals("全部") && !selType.equals("All") && !type.equals(selType))  //區分大陸
                        continue ;
                    lstArea.add(areaChinese+", "+area);  //area前面是國家中文，後面是國家英文
                    lstWhole.add(areaChinese+", "+area);
                    lstType.add(type);
                    lstUrl.add(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            UnZipUtils.closeQuietly(reader);
        }

        ListView listView = findViewById(R.id.listView);
        adapter = new WorldMapAdapter(this,android.R.layout.simple_list_item_1,android.R.id.text1, lstArea);
        listView.setAdapter(adapter);
        // Calls getFilter directly, because the adapter's filter is only attached here and in the
        // query listener.
        adapter.getFilter().filter(searchText);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                mapSelectAction(position);
            }
        });

    }

    /**
     * Shows six actions for the tapped row. The row text is read from lstArea at tap time, which
     * holds the filtered rows in display order, so position matches what the user saw. Every
     * action requires a non-empty MAP URL, which is empty only when the name is not found in
     * lstWhole.
     */
    public void mapSelectAction(int position) {
        final String[] items = {"下載 離線地圖", "下載 興趣點(POI)", "複製 離線地圖下載網址","複製 興趣點下載網址" ,"跳到 離線地圖下載網頁","跳到 興趣點下載網頁"};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selArea = lstArea.get(position);
                        String wholeUrlMAP = getWholeUrl(selArea,"MAP",false);
                        // This intent names DownloadActivity but is never started. It only carries
                        // the URL back to the caller as result data before finish.
                        Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
                        //跳到DownloadActivity下載
                        switch (which) {
                            case 0:
                                if(tool.isNotEmptyString(wholeUrlMAP)) {
                                    intent.putExtra("URL", wholeUrlMAP);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                                break;
                            case 1: //跳到DownloadActivity下載
                                if(tool.isNotEmptyString(wholeUrlMAP)) {
                                    String wholeUrlPOI = getWholeUrl(selArea, "POI",false);
                                    intent.putExtra("URL", wholeUrlPOI);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                                break;
                            case 2: //複製網址
                                if(tool.isNotEmptyString(wholeUrlMAP)) {
                                    String url = getWholeUrl(selArea, "MAP",false);
                                    tool.showMessage("已複製下載連結\n"+selArea);
                                    copyToClipboard(url);
                                }
                                break;
                            case 3: //複製網址
                                if(tool.isNotEmptyString(wholeUrlMAP)) {
                                    String url = getWholeUrl(selArea, "POI",false);
                                    tool.showMessage("已複製下載連結\n"+selArea);
                                    copyToClipboard(url);
                                }
                                break;
                            case 4: //跳到網頁下載
                                if(tool.isNotEmptyString(wholeUrlMAP)) {
                                    String url = getWholeUrl(selArea, "MAP",true);
                                    webBrowserIntent(url);
                                }
                                break;
                            case 5:
                                if(tool.isNotEmptyString(wholeUrlMAP)) {
                                    String url = getWholeUrl(selArea, "POI",true);
                                    webBrowserIntent(url);
                                }
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * The first lstWhole entry equal to selArea decides the result. If there is no match, it
     * returns "". The web version is site + "/" + type. MAP appends "/" + type + "/" + file. For
     * OAM, POI swaps "/mapsV5" for "/pois/mapsforge" in the site and ".zip" for ".Poi.zip" in the
     * result. For any other site, POI leaves just the bare site constant. Example: OAM, type
     * "asia", file "japan.zip" gives MAP site/asia/japan.zip and POI poisSite/asia/japan.Poi.zip.
     */
    public String getWholeUrl(String selArea,String mapPoi,boolean isWebVersion){
        String url="";
        for(int i=0;i<lstWhole.size() ;i++) {
            if(lstWhole.get(i).equals(selArea)) {

                if(selWeb.equals("OAM")){
                    url = MyConstant.WEB_SITE_OAM;
                } else {
                    url = MyConstant.WEB_SITE_MAPSFORGE;
                }
                //isWebVersion = 提供跳網頁
                if(isWebVersion)
                    url = url + File.separator + lstType.get(i);
                else{
                    if (mapPoi.equals("MAP")) {
                        url = url + File.separator + lstType.get(i) + File.separator + lstUrl.get(i);
                    } else if (mapPoi.equals("POI") ) {
                        if (selWeb.equals("OAM")) {
                            url = url.replace("/mapsV5", "/pois/mapsforge");
                            url = url + File.separator + lstType.get(i) + File.separator + lstUrl.get(i);
                            url = url.replace(".zip", ".Poi.zip");
                        }
                    }
                }
                break;
            }
        }
        return url;
    }

    public void setSearchViewListener() {
        searchView.setIconifiedByDefault(false);  //點空白就會下拉
        searchView.setFocusable(false);

        // An alpha of 0x22 is 34 out of 255, roughly 13% opacity, so the tint stays faint over the
        // list area.
        int color = Color.argb(0x22, 0x00, 0x85, 0x77);  //透明度, R, G, B
        searchView.setBackgroundColor(color);
        // Each keystroke refilters the list and updates searchText. Only submit saves the
        // preferences, hides the keyboard and clears focus.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit事件
                if(searchView != null){
                    saveCookies();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null)
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(),0);
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                //查詢文字改變時
                if(s.length()>0){
                    searchText = s;
                } else {
                    searchText = "";
                }
                adapter.getFilter().filter(searchText);

                return true;
            }
        });
    }

    /**
     * A null or empty URI is ignored. Anything else is passed to whichever app handles ACTION_VIEW
     * for it.
     */
    public void webBrowserIntent(String uri) {
        if (uri == null || uri.length() < 1)
              return;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    private void copyToClipboard(String url) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text label", url);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The view parameter is unused; it lets the method be called from the menu with null. The
     * bounds check keeps out-of-range dialog indexes away from setListFilter.
     */
    public void selListFilter(View view) {
        new AlertDialog.Builder(this)
                .setItems(lstRegionC, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which>=0 && which<lstRegionC.length)
                            setListFilter(which);
                    }
                })
                .setTitle("設定查詢區域？")
                .setIcon(R.drawable.ic_menu_checklist)
                .show();
    }


    /**
     * Stores the English code in selArea while the label shows the Chinese name. Example: index 1
     * sets selArea to "asia", shows "亞洲" and loads only asia rows. Index 0 gives "All", which
     * importRawMapUrl treats like "全部".
     */
    public void setListFilter(int which){
        if(which<0  || which>lstRegionE.length-1) return ;
        String region = lstRegionE[which];
        selArea = tool.isEmptyString(region) ? lstRegionE[0] : region;
        if(which<lstRegionC.length) {
            txtSelectArea.setText(lstRegionC[which]);
            importRawMapUrl(region);
        }
        saveCookies();  //儲存設定檔
    }

    /**
     * Maps a Chinese label to its code by position. Input that matches no label is returned
     * unchanged, which is how stored English codes survive the conversion.
     */
    public String RegionC2RegionE(String regionC){
        for(int i=0 ; i<lstRegionC.length && i<lstRegionE.length ;i++){
            if(lstRegionC[i].equals(regionC))
                return lstRegionE[i];
        }
        return regionC;
    }

    public void saveCookies(){
        SharedPreferences setting1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = setting1.edit();
        prefEditor.putString("SELECT_AREA", selArea);    //全部或各國key值
        prefEditor.putString("SEARCH_COUNTRY",searchText);   //查詢key值
        // commit writes synchronously, so the values are on disk before onDestroy continues.
        prefEditor.commit();
    }

    public void readCookies(){
        SharedPreferences setting1 = PreferenceManager.getDefaultSharedPreferences(this);
        selArea = setting1.getString("SELECT_AREA", "全部");
        searchText = setting1.getString("SEARCH_COUNTRY","");
    }

    /**
     * ArrayAdapter keeps the passed list as its contents, so clear and add in publishResults
     * change lstArea itself. lstShow is a private copy taken at construction, so every filter
     * starts from the full list for the current region.
     */
    public class  WorldMapAdapter extends ArrayAdapter<String> {
        private ArrayList<String> lstShow;
        private Filter filter;

        public WorldMapAdapter(Context context, int itemResource, int textResourceId, ArrayList<String> lstShow){
            super(context, itemResource, textResourceId, lstShow);
            this.lstShow = new ArrayList<>(lstShow);
        }

        /**
         * A new Filter object is returned on each call. It holds no state of its own and reads
         * only lstShow.
         */
        public Filter getFilter() {  // 覆寫自定義Filter
            return new WorldMapFilter();
        }

        private class WorldMapFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<String> filterList = new ArrayList<>();
                String pattern = constraint.toString().toLowerCase();  //統一
                if (pattern.length() == 0) {
                    filterList = new ArrayList<String>(lstShow); //需要new
                } else {
                    for (int i = 0; i < lstShow.size(); i++) {
                        String item = lstShow.get(i).toLowerCase();
                        if (item.contains(pattern))
                            filterList.add(lstShow.get(i));
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
                return results;
            }

            /**
             * Replaces the adapter's rows with the filtered result in the same order, and then
             * redraws the list.
             */
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<String> tmpList = (ArrayList<String>) results.values;
                clear();
                for(int i=0 ; i<tmpList.size(); i++){
                    add(tmpList.get(i));
                }
                notifyDataSetChanged();
            }
        }
    }
}
