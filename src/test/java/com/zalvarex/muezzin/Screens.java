/*
 * Helpers that walk the view tree depth-first, a parent before its children. text joins every
 * TextView's text, buttons and switches included, each followed by a newline; find returns the
 * first TextView whose text contains the string, or null. tap and pick click and then idle the
 * main looper, so work the click posted runs before the next assertion.
 */
package com.zalvarex.muezzin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: start the app, read a screen's texts, tap the view whose text holds a string. */
class Screens {
    /**
     * setup takes the activity through create, start and resume and makes it visible.
     */
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static TextView find(View v, String part) {
        // Contains, not equals: a short string can match an earlier, longer label first.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    static void tap(MainActivity a, String part) {
        TextView t = find(a.getWindow().getDecorView(), part);
        // A missing label fails with the string it looked for.
        if (t == null) throw new AssertionError("no view with " + part);
        t.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks an item of the dialog just opened and lets its message run. */
    static void pick(int item) {
        // Uses the latest dialog, so it must follow the tap that opened it.
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }
}
