/*
 * Stand-in for the app engine's module base class (host program, not served by any registry).
 * A module lives on one UZWebView: its views go into that page's window, and the page's teardown
 * reaches onClean().
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public abstract class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
        webView.addCleaner(this::onClean);
    }

    /** The Activity that holds the page. */
    public Context context() {
        return webView.getContext();
    }

    /** Adds view to the page's window; this stand-in has one window, so fixedOn and fixed only name where the real engine puts it. */
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        webView.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Called when the page that made this module goes away. */
    protected void onClean() {
    }
}
