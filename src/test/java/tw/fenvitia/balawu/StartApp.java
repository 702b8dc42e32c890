package tw.fenvitia.balawu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import tw.fenvitia.balawu.stubs.StandInServer;
import tw.fenvitia.balawu.wadi.MapActivity;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the stand-in server and the launcher under Robolectric, with a small sample map at the
 * default map path, prints what the first screen shows into target/start.txt and saves a
 * screenshot as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestKit {
    @Test
    public void start() throws Exception {
        StandInServer.start(); // the outside servers the app calls
        writeMap(wadi("map/MOI_OSM_Taiwan_TOPO_Rudy.map"), 25.0478, 121.5170, "中山南路");
        MapActivity map = start(MapActivity.class);
        View screen = map.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // mapsforge renders its tiles on worker threads, and its layer manager draws the next frame only
        // after the last one was shown; Robolectric draws no view on its own, so show each frame here
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle();
            screen.draw(new Canvas(shot));
        }
        StringBuilder shown = new StringBuilder("title: " + map.getTitle() + "\n");
        texts(screen, shown);
        Files.write(new File("target/start.txt").toPath(), shown.toString().getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
