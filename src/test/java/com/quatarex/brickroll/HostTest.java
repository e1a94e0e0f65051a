package com.quatarex.brickroll;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchAdsListener;
import com.quatarex.brickroll.host.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the app as its host does: the stand-in webservice is up, and every activity a test starts
 * is destroyed after it, so the SDK's modules end with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    /**
     * Every controller a test tracks, destroyed in order after it.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        StandInServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void destroyActivities() throws Exception {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isFinishing()) {
                controller.get().onBackPressed();
            }
            // A test that already destroyed its activity is not taken through the lifecycle again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        StandInServer.start(RuntimeEnvironment.getApplication());
    }

    protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    protected ActivityController<FunActivity> startGame() {
        return track(Robolectric.buildActivity(FunActivity.class).setup());
    }

    /** Loads the placement's ad on demand: the placement when it is available, else the error. */
    protected static Object loadAd(String placement) throws Exception {
        // Holds the placement name (a String) or the BatchAdsError, so callers tell the outcome
        // apart by type.
        AtomicReference<Object> result = new AtomicReference<>();
        Batch.Ads.loadForPlacement(placement, new BatchAdsListener() {
            @Override
            public void onAdAvailableForPlacement(String available) {
                result.set(available);
            }

            @Override
            public void onFailToLoadAdForPlacement(String failed, BatchAdsError error) {
                result.set(error);
            }
        });
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs what background threads posted to the main looper, so the
            // condition sees it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so one met in the last round still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Sleeping gives background threads time to work between rounds.
            Thread.sleep(20);
        }
    }

    /** Lets background calls that were already sent finish, then runs what they posted. */
    protected static void settle() throws Exception {
        // A fixed pause: a call slower than 500 ms is not waited for.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the stand-in has received an event of this type, with this key's value. */
    protected static void waitForEvent(String type, String key, String value) throws Exception {
        waitUntil(() -> countEvents(type, key, value) > 0);
    }

    protected static int countEvents(String type, String key, String value) {
        int count = 0;
        for (JSONObject event : StandInServer.received("events")) {
            // optString gives an empty string for a missing field, so an empty value also counts
            // events without that key.
            if (type.equals(event.optString("type")) && value.equals(event.optString(key))) {
                count++;
            }
        }
        return count;
    }
}
