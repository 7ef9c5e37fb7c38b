/*
 * Starts the local congregation server with the shipped JSON, launches the main activity against
 * it and waits for the load to finish. It then prints the title, every visible non-empty text in
 * the window, and the drawer's texts, and saves the decor view as a PNG. The fixed screen
 * qualifiers and native graphics mode give the picture a known size and real rendering.
 */
package com.lorlazo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import congregation.CongregationServer;

/**
 * The README's start: the server stand-in, then the launcher activity pointed at it; prints what
 * the screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        CongregationServer server = AppRun.startServer(AppRun.congregationData());
        MainActivity activity = AppRun.launchAndLoad(server);
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), false);
        System.out.println("--- drawer ---");
        View list = activity.findViewById(com.lorlazo.app5968.R.id.listView1);
        // The drawer list is laid out 4000px tall so the ListView creates rows that lie below the
        // screen and they get printed.
        list.layout(0, 0, list.getWidth(), 4000);
        // Passing true lets the walk descend into views that are invisible but not gone, which is
        // how the closed drawer's contents appear.
        print(activity.findViewById(com.lorlazo.app5968.R.id.container_leftDrawer), true);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist, so the test assumes a
        // build output directory named target.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
        server.stop();
    }

    private static void print(View view, boolean closedDrawer) {
        // Gone views are always pruned; invisible ones are pruned only when the caller did not ask
        // for drawer contents.
        if (view.getVisibility() == View.GONE || (view.getVisibility() != View.VISIBLE && !closedDrawer)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), closedDrawer);
            }
        }
    }
}
