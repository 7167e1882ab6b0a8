/*
 * Stand-in for the app engine's page window (host program, not served by any registry): a plain
 * RelativeLayout that the host puts in its Activity. Modules made on it insert their views here,
 * and each gets onClean() when the page's Activity is destroyed.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class UZWebView extends RelativeLayout {

    private final List<Runnable> cleaners = new ArrayList<>();

    public UZWebView(final Activity activity) {
        super(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity destroyed) {
                if (destroyed != activity) return;
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                for (Runnable cleaner : new ArrayList<>(cleaners)) cleaner.run();
                cleaners.clear();
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }

    /** Runs the given teardown when the page goes away; UZModule registers its onClean here. */
    public void addCleaner(Runnable cleaner) {
        cleaners.add(cleaner);
    }
}
