/*
 * Base for the module's Robolectric tests. Each test gets an Activity showing a UZWebView with a
 * MeisheVideoModule on it, and the module's events are logged by eventType into events. Tests
 * drive the module through call, which invokes a jsmethod_ by reflection and runs due main-looper
 * work before returning what its callback got. Teardown closes the shared streaming context and
 * resets the MediaPlayer shadow, so nothing carries into the next test.
 */
package com.dorrobex.meisheVideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.meicam.sdk.NvsStreamingContext;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Does the app engine's part for the tests: a page in an Activity with the module on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleHost {

    ActivityController<Activity> activity;
    UZWebView webView;
    MeisheVideoModule module;
    final List<String> events = new ArrayList<>();

    @Before
    public void startPage() throws Exception {
        // Any data source reports 60000 ms of length and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // As on a device, a player used before it has music reports an error instead of failing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        activity = Robolectric.buildActivity(Activity.class).setup();
        webView = new UZWebView(activity.get());
        activity.get().setContentView(webView);
        module = new MeisheVideoModule(webView);
        module.jsmethod_addEventListener(new UZModuleContext(null,
                (ret, del) -> events.add(ret.optString("eventType"))));
    }

    @After
    public void closeEngine() {
        // Clears the stub's singleton, so the next test's init builds a fresh context with no old
        // callbacks.
        NvsStreamingContext.close();
        ShadowMediaPlayer.resetStaticState();
    }

    /** Calls jsmethod_NAME as the engine does; returns what its callback got. */
    List<JSONObject> call(String name, String params) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        // Throws NoSuchMethodException for an unknown name and wraps the method's own failure in
        // InvocationTargetException; params must be valid JSON.
        MeisheVideoModule.class.getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module,
                new UZModuleContext(new JSONObject(params), (ret, del) -> results.add(ret)));
        idle();
        return results;
    }

    static void idle() {
        // Runs only what falls due within 20 ms. The stub's EOF for 1 s of playback is posted 1000
        // ms ahead, so it stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets real time pass for the module's Timer, then runs what it posted. */
    static void waitMs(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static NvsStreamingContext engine() {
        return NvsStreamingContext.getInstance();
    }
}
