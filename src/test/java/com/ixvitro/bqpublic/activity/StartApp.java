/*
 * Launches MainActivity, starts its tab's page with the test helper and prints the tab label, the
 * title bar text and the URL the WebView holds. It then draws the page's decor view into an ARGB
 * bitmap and writes it as PNG.
 */
package com.ixvitro.bqpublic.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does under Robolectric what Android does for the launcher icon, and no more. It launches
 * MainActivity and starts its tab's content with MainActivity as parent, since Robolectric's TabHost starts no tab.
 * Robolectric's WebView loads no page; the screen is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BqPublicWebActivity page = BqPublicWebActivityTest.startTab(main).get();
        System.out.println("tab: " + shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getIndicatorLabel());
        System.out.println("title bar: " + page.titleTv.getText());
        System.out.println("WebView given: " + page.webView.getUrl());
        // NATIVE graphics mode lets draw and compress produce real pixels.
        View screen = page.getWindow().getDecorView();
        // createBitmap throws if the decor view's width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist; each run overwrites the file.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
