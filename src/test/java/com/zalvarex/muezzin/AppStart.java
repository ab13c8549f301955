/*
 * Starts MainActivity, on the tab named by the tab system property, prints every non-empty text
 * view's text in tree order, then draws the window at 1080 by 2200 pixels into a PNG under
 * target/. It runs in Robolectric's native graphics mode, which renders real pixels; any failure
 * in layout, drawing or writing is printed instead of failing, so the text dump still stands.
 */
package com.zalvarex.muezzin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: MainActivity on tab -Dtab (home), its texts printed, a PNG under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String tab = System.getProperty("tab", "home");
        // Without the property the tab is home and showTab is skipped.
        if (!tab.equals("home")) a.showTab(tab);
        View root = a.getWindow().getDecorView();
        print(root);
        try {
            // EXACTLY specs force a 1080 by 2200 size whatever the content asks for; the layout
            // and bitmap use the same size.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 2200);
            Bitmap b = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream o = new FileOutputStream("target/screen-" + tab + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("PNG: target/screen-" + tab + ".png");
        } catch (Throwable t) { System.out.println("no PNG: " + t); }
    }

    /**
     * Depth-first: a view's own text comes before its children's.
     */
    static void print(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
