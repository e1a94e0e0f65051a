/*
 * FunActivity is started through HostTest and checked through what can be observed from outside:
 * the Batch runtime state, the log lines written by the Chartboost and FlurryAgent stubs, the
 * offer dialog and preference, and the intents it starts. Each test starts the game, acts on it,
 * and reads these back.
 */
package com.quatarex.brickroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.quatarex.brickroll.host.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FunActivityTest extends HostTest {

    /**
     * The state is read from the run callback; if run does not call it before returning, this
     * gives null and the assertion fails.
     */
    private static State runtimeState() {
        AtomicReference<State> state = new AtomicReference<>();
        RuntimeManager.getInstance().run(state::set);
        return state.get();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        // Only message texts are kept, so tests can check whole stub log lines such as "onStop".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void startThenStopRunsAndEndsTheSessions() {
        ActivityController<FunActivity> game = startGame();

        // Setup through resume should leave the runtime READY and bound to the application
        // context, not the activity.
        assertEquals(State.READY, runtimeState());
        assertSame(RuntimeEnvironment.getApplication(), RuntimeManager.getInstance().getContext());
        assertTrue(logs("Chartboost").contains("startWithAppId YOUR_CHARTBOOST_APP_ID"));
        assertTrue(logs("Chartboost").contains("onStart"));
        assertTrue(logs("FlurryAgent").contains("session start YOUR_FLURRY_API_KEY"));

        game.pause().stop();

        // Pausing and stopping should turn the runtime OFF and end both stub sessions.
        assertEquals(State.OFF, runtimeState());
        assertTrue(logs("Chartboost").contains("onStop"));
        assertTrue(logs("FlurryAgent").contains("session end"));
    }

    @Test
    public void automaticOfferIsRedeemedOnce() throws Exception {
        ActivityController<FunActivity> game = startGame();

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congratulations!", shadowOf(dialog).getTitle().toString());
        assertEquals("No more ads!", shadowOf(dialog).getMessage().toString());
        // Redeeming the offer stores NO_ADS = 1 in the activity's private preferences.
        assertEquals(1, game.get().getPreferences(0).getInt("NO_ADS", 0));

        dialog.dismiss();
        ShadowAlertDialog.reset();
        int starts = StandInServer.received("start").size();
        game.pause().stop().restart().start().resume();
        waitUntil(() -> StandInServer.received("start").size() > starts);
        settle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openUrlViewsTheUrl() {
        FunActivity game = startGame().get();

        game.open_url("http://example.org/x");

        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://example.org/x"), view.getData());
    }

    @Test
    public void backClosesTheInterstitialThenLeaves() {
        FunActivity game = startGame().get();

        game.show_interstitial();
        // The Chartboost stub reports a closed interstitial, so this first back press is consumed
        // and the activity stays open.
        game.onBackPressed();
        assertFalse(game.isFinishing());

        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void tagEventLogsItsPairs() {
        FunActivity game = startGame().get();

        game.tag_event("level", "score,10,time,3");
        // Values alternate with keys, so "a,1,b" gives only {a=1} and the unpaired "b" is dropped;
        // an empty string logs the event without parameters.
        game.tag_event("bonus", "a,1,b");
        game.tag_event("menu", "");

        List<String> events = logs("FlurryAgent");
        // The FlurryAgent stub logs parameters through a TreeMap, so keys appear sorted whatever
        // their order in the string.
        assertTrue(events.contains("event level {score=10, time=3}"));
        assertTrue(events.contains("event bonus {a=1}"));
        assertTrue(events.contains("event menu"));
    }
}
