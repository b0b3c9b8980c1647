/*
 * Hosts a single full-screen BackdropView, passing this activity as both its context and its
 * second argument, and keeps the live activity in a static field so other code can close it
 * through finishInstance.
 */
package ru.obnotec.split;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;

import unnamed.BackdropView;

public class BackdropActivity extends Activity {
    public static BackdropActivity instance;

    public BackdropView view;
    public final Paint paint = new Paint();
    public int leftColor = 0xff000000;
    public int rightColor = 0xff000000;
    public int lineX = -1;

    /**
     * Does nothing when no activity is alive; overriding the transition with zeros after finish
     * suppresses the closing animation.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
            instance.overridePendingTransition(0, 0);
        }
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        instance = this;
        view = new BackdropView(this, this);
        setContentView(view);
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        // The static field is cleared only if it still points here, so a newer instance created
        // before this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
