/*
 * Checks the web viewer against the shadow WebView: the page named by the caller's URI extra, the
 * name label, and the jump, reload and home menu items. The info dialog's three buttons share,
 * copy or open the URL elsewhere. Download links from the page are handed to another app only for
 * some schemes.
 */
package tw.fenvitia.balawu.wadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import tw.fenvitia.balawu.TestKit;

/** WebViewer: the page its caller gives, home/jump/reload, info and its buttons, download links. */
public class WebViewerTest extends TestKit {
    /**
     * A local address, so no test reaches the network.
     */
    static final String CAM = "http://127.0.0.1/cctv/TYC-1";

    WebViewer open() {
        // The extras match what a caller passes: a name for the label, the URI to load, a remark
        // for the info dialog and a type used in the shared text.
        return start(WebViewer.class, "NAME", "TYC路口1", "URI", CAM, "REMARK", "桃園市", "TYPE", "CCTV");
    }

    static WebView web(WebViewer w) {
        return w.findViewById(R.id.webView);
    }

    @Test
    public void showsThePageItsCallerGives() {
        WebViewer w = open();
        assertEquals(CAM, shadowOf(web(w)).getLastLoadedUrl());
        assertEquals("TYC路口1", ((TextView) w.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void jumpsReloadsAndGoesHome() {
        WebViewer w = open();
        shadowOf(w).clickMenuItem(R.id.jumpTo);
        type("https://www.windy.com/?25.0,121.5,10");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // A jumped-to address is loaded and also replaces the name label.
        assertEquals("https://www.windy.com/?25.0,121.5,10", shadowOf(web(w)).getLastLoadedUrl());
        assertEquals("https://www.windy.com/?25.0,121.5,10", ((TextView) w.findViewById(R.id.txtName)).getText().toString());
        shadowOf(w).clickMenuItem(R.id.refreshUrl);
        assertEquals(1, shadowOf(web(w)).getReloadInvocations());
        shadowOf(w).clickMenuItem(R.id.goHome);
        assertEquals(CAM, shadowOf(web(w)).getLastLoadedUrl());
        // Home loads the caller's URI again and clears the history, so Back cannot return to pages
        // opened by jumps.
        assertTrue(shadowOf(web(w)).wasClearHistoryCalled());
    }

    /** 資訊: the remark and URL; 分享網址 shares them, 複製網址 copies the URL, 開啟網頁 hands it to the browser. */
    @Test
    public void infoSharesCopiesAndOpensTheUrl() {
        WebViewer w = open();
        shadowOf(w).clickMenuItem(R.id.showInfo);
        // The info message is the remark, a blank line, then the URL.
        assertEquals("桃園市\n\n" + CAM, dialogMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent share = next(w).getParcelableExtra(Intent.EXTRA_INTENT);
        // The positive button shares through a chooser, with a text that names the TYPE extra, the
        // page name and the URL.
        assertEquals("與您分享此CCTV:\nTYC路口1\n請點選以下連結\n" + CAM, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(w).clickMenuItem(R.id.showInfo);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The negative button copies the bare URL to the clipboard.
        assertEquals(CAM, clip.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(w).clickMenuItem(R.id.showInfo);
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        Intent view = next(w);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(CAM, view.getDataString());
    }

    /** A download link of the page goes out to another app as ACTION_VIEW; other schemes are dropped. */
    @Test
    public void downloadLinksGoOutAsView() {
        WebViewer w = open();
        // The arguments follow DownloadListener: URL, user agent, content disposition, MIME type
        // and length. An https link starts an ACTION_VIEW on that URL.
        shadowOf(web(w)).getDownloadListener().onDownloadStart("https://example.org/track.gpx", "", "", "application/gpx+xml", 10);
        Intent view = next(w);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/track.gpx", view.getDataString());
        shadowOf(web(w)).getDownloadListener().onDownloadStart("blob:https://example.org/1", "", "", "", 10);
        // A blob link starts no activity, so next returns null.
        assertNull(next(w));
    }
}
