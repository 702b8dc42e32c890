/*
 * Shows one web page inside the app, given a name, address, remark and type in the launching
 * intent. onCreate configures the WebView and its clients, reads the extras into the in* fields,
 * and loads the address. The menu, the back key and the info dialog all work from those fields
 * afterwards. The keep-screen-on flag is re-read from preferences in every onStart.
 */
package tw.fenvitia.balawu.wadi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tw.fenvitia.balawu.toolbox.BalaTool;
import tw.fenvitia.balawu.toolbox.DialogEditText;

/**
 * The in* fields hold the launch extras unchanged for the activity's lifetime, so home, info and
 * share always refer to the starting page, not to whatever the user has navigated to.
 */
public class WebViewer extends AppCompatActivity {

    WebView web;
    BalaTool tool = new BalaTool(this);
    String inName, inUri, inRemark, inType;
    /**
     * Defaults to true and is overwritten by readCookies before it is used in onStart.
     */
    boolean isAlwaysOn = true;
    TextView txtName;
    ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tool.setNormalMode(R.layout.activity_webview, R.id.toolbarWeb, false);

        web = findViewById(R.id.webView);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setJavaScriptEnabled(true);
        // Each dialog button answers the SSL handler once: proceed lets this load continue, and
        // cancel stops it. The load waits until one of them is tapped; dismissing the dialog
        // without a button also cancels it.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                error.getCertificate();

                // 由使用者決定是否繼續載入憑證有誤的網頁
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewer.this);
                alertDialog.setTitle("SSL 憑證錯誤");
                alertDialog.setMessage("無法驗證伺服器SSL憑證。\n仍要繼續嗎?");
                alertDialog.setPositiveButton("繼續", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
                final AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });

        // pb is looked up further down, but progress callbacks only arrive after loadUrl runs at
        // the end of onCreate, by which time pb is set. The bar stays visible below 100 and is
        // hidden at 100.
        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                pb.setProgress(progress);
                pb.setVisibility(progress<100 ? View.VISIBLE: View.GONE);
            }
        });
          // Downloads are not handled in the WebView. Only URLs starting with "http" (which
          // includes https) are passed to another app through ACTION_VIEW, and any other scheme is
          // ignored.
          web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(@Nullable String url, @Nullable String userAgent,
                                        @Nullable String contentDisposition, @Nullable String mimetype,
                                        long contentLength) {
                if(url == null) return;
                if(url.startsWith("http"))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        txtName = findViewById(R.id.txtName);
        pb = findViewById(R.id.pb);

        // TYPE falls back to "網址" because it is inserted into the share text in showInfo. NAME and
        // URI have no default, so nothing is loaded or titled when they are missing or the URI is
        // empty.
        Intent intent = getIntent();
        inName = intent.getStringExtra("NAME");
        inUri = intent.getStringExtra("URI");
        inRemark = intent.getStringExtra("REMARK");
        inType = intent.getStringExtra("TYPE");
        if(inType == null) inType = "網址";

        if(inUri != null && inUri.length() >0)
            web.loadUrl(inUri);
        if(inName !=null)
            txtName.setText(inName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preferences are read here rather than in onCreate so that a change made in settings
        // takes effect when the user returns to this screen.
        readCookies();
        if (isAlwaysOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // The back key first walks back through the WebView's own history, and only closes the
        // activity once there is no earlier page.
        if(web.canGoBack())
            web.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloads the launch address and clears the WebView history, so earlier pages are
            // dropped from the back list that onBackPressed consults.
            case R.id.goHome:
                web.loadUrl(inUri);
                web.clearHistory();
                break;
            case android.R.id.home:
                finish();
                break;
            case R.id.jumpTo:
                jumpTo();
                break;
            case R.id.showInfo:
                showInfo();
                break;
            case R.id.refreshUrl:
                web.reload();
                break;
            default:
                break;
        }
        // Every branch falls through to the superclass call, so its return value is what gets
        // reported for handled items too.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens an input dialog and loads whatever address is typed. An empty entry does nothing. The
     * typed address replaces the title text, but inUri is not changed, so home and info still use
     * the launch address.
     */
    public void jumpTo(){
        final DialogEditText dialogEdit  = new DialogEditText(this,"請輸入網址","",inUri);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setView(dialogEdit)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uri = dialogEdit.getInputText();
                        if(uri.length()>0){
                            txtName.setText(uri);
                            web.loadUrl(uri);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    /**
     * The info dialog shows the remark above the address. Its three buttons share the address,
     * copy it to the clipboard, or open it in an external browser via BalaTool.
     */
    public void showInfo(){
        String message = inRemark+"\n\n"+inUri;
        new AlertDialog.Builder(this)
                .setTitle(inName)
                .setMessage(message)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton("分享網址", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inUri == null) {
                            tool.showMessage("無網址可分享");
                            return;
                        }
                        // Example: with type "網址", the share text fills in the type, then the
                        // name, then the address, in that order, following the format string.
                        String shareMessage = String.format("與您分享此%s:\n%s\n請點選以下連結\n%s", inType, inName, inUri);
                        tool.callShareMessage(shareMessage);
                    }
                })
                .setNegativeButton("複製網址", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Label", inUri);
                        clipboard.setPrimaryClip(clip);
                    }
                })
                .setNeutralButton("開啟網頁", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (inUri == null) {
                            tool.showMessage("無網址可分享");
                            return;
                        }
                        tool.callWebBrowser(inUri);
                    }
                })
                .show();
    }

    /**
     * Only the keep-screen-on flag is read. A missing "saveAlwaysOn" key counts as on.
     */
    public void readCookies(){
        SharedPreferences setting1 = PreferenceManager.getDefaultSharedPreferences(this);
        isAlwaysOn = setting1.getBoolean("saveAlwaysOn", true);
    }

}
