/*
 * Runs the module once under Robolectric, outside any app engine, and prints whatever it reports.
 * The event listener is registered before the chosen method is invoked, so events raised during
 * that call reach the console. The method is looked up by name through reflection, and its
 * callback prints the result. The main looper is drained last so that work the call posted runs
 * before the test ends.
 */
package com.dorrobex.meisheVideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the app engine's part and no more. An Activity shows a page (UZWebView), a
 * MeisheVideoModule is made on it, every event is printed, then the jsmethod_ named by
 * -Dmethod (default open) runs with the JSON of -Dparams (default: open filling the window), and
 * what its callback gets is printed. Run: mvn -B test -Dtest=MeisheVideoExample -Dmethod=... -Dparams='{...}'
 */
@RunWith(RobolectricTestRunner.class)
public class MeisheVideoExample {

    @Test
    public void run() throws Exception {
        // Robolectric is the host: its MediaPlayer plays any music source for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity);
        activity.setContentView(webView);
        MeisheVideoModule module = new MeisheVideoModule(webView);
        module.jsmethod_addEventListener(new UZModuleContext(null, (ret, del) -> System.out.println("event: " + ret)));

        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        String method = System.getProperty("method", "open");
        // The default rect uses the activity's own display metrics, so without -Dparams the screen
        // covers the whole window.
        String params = System.getProperty("params", "{\"rect\":{\"x\":0,\"y\":0,\"w\":" + screen.widthPixels
                + ",\"h\":" + screen.heightPixels + "}}");
        System.out.println("calling " + method + " " + params);
        // Only public methods named "jsmethod_" plus the given name and taking one UZModuleContext
        // are found. Any other name throws NoSuchMethodException before anything is printed.
        MeisheVideoModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module,
                new UZModuleContext(new JSONObject(params), (ret, del) -> System.out.println(method + " callback: " + ret)));
        // Without this idle, runnables the call posted to the main thread would never run, and
        // their callbacks and events would not print.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
